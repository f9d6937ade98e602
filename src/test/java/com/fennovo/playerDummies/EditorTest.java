/*
 * Drives the menu a sneaking owner opens on a dummy: renaming and setting the skin through chat,
 * picking the dummy up, and the armor editor. The dummy wears the pieces saved in the editor, and
 * unsaved changes go back to the player. Each test starts from StandIn.placed and clicks menu
 * slots by number: 11 renames, 13 sets the skin, 15 picks up and 22 opens the armor editor. In the
 * editor, 10 and 16 take helmet and boots, 22 saves and 26 goes back. record reads the single data
 * file to check what was stored.
 */
package com.fennovo.playerDummies;

import java.io.File;
import java.nio.file.Files;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EditorTest {

    /**
     * Start of the plugin's own messages, used to build the expected lines.
     */
    private static final String PREFIX = "§8[§ePlayerDummies§8] ";

    @TempDir
    File dir;

    @Test
    void onlyTheSneakingOwnerOpensTheMenu() {
        try (StandIn server = new StandIn(dir)) {
            int dummy = server.placed().entity("playerdummies:dummy");
            // Alex owns the dummy and sneaks, so his menu opens. Bob sneaks but is refused as not
            // the owner. Carl does not sneak and gets no menu.
            String out = server.send("@Bob join", "@Carl join", "@Alex sneak on", "@Alex interact " + dummy,
                    "@Bob sneak on", "@Bob interact " + dummy, "@Carl interact " + dummy, "inv Bob", "inv Carl").since();
            assertTrue(out.contains("[menu Alex] opened \"§8Dummy Manager\""), out);
            assertTrue(out.contains("[to Bob] " + PREFIX + "§cYou do not own this dummy."), out);
            assertTrue(out.contains("[inv Bob] menu: none") && out.contains("[inv Carl] menu: none"), out);
        }
    }

    @Test
    void renameSetsTheNameAndStoresIt() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Sneaking is switched on once and stays on for each later interaction.
            int dummy = server.placed().send("@Alex sneak on").entity("playerdummies:dummy");
            String open = "@Alex interact " + dummy;
            // Three rounds: a name with an & colour code, a blank name, and cancel. Each reply is
            // followed by wait 2 before the menu is reopened.
            String out = server.send(open, "@Alex click 11", "@Alex chat &cBob", "wait 2", open, "@Alex click 11", "@Alex chat ",
                    "wait 2", open, "@Alex click 11", "@Alex chat cancel", "wait 2", "entities").since();
            assertTrue(out.contains("[to Alex] " + PREFIX + "§eType the new name in chat"), out);
            assertTrue(out.contains("[to Alex] " + PREFIX + "§aDummy renamed to §cBob§a."), out);
            assertTrue(out.contains("[to Alex] " + PREFIX + "§cThe name must not be blank."), out);
            assertTrue(out.contains("[to Alex] " + PREFIX + "§7Cancelled."), out);
            // The blank and cancelled rounds leave the first name in place, shown with § colour
            // codes.
            assertTrue(out.contains("[entity #" + dummy + "] PLAYER name=\"§cBob\""), out);
            // The record keeps the name as typed, with the & code.
            assertTrue(record().contains("customName: '&cBob'"), record());
        }
    }

    @Test
    void skinSetsTheCitizensSkinAndStoresIt() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            int dummy = server.placed().send("@Alex sneak on").entity("playerdummies:dummy");
            String open = "@Alex interact " + dummy;
            // A valid name first, then a-b, whose hyphen breaks the 3 to 16 letters rule, so the
            // skin set first stays.
            String out = server.send(open, "@Alex click 13", "@Alex chat Notch", "wait 2", open, "@Alex click 13",
                    "@Alex chat a-b", "wait 2", "entities").since();
            assertTrue(out.contains("[to Alex] " + PREFIX + "§aDummy skin set to Notch."), out);
            assertTrue(out.contains("[to Alex] " + PREFIX + "§cA skin name is 3 to 16 letters"), out);
            assertTrue(out.contains("skin=Notch"), out);
            assertTrue(record().contains("skinName: Notch"), record());
        }
    }

    @Test
    void pickUpRemovesTheDummyAndGivesTheItemBack() {
        try (StandIn server = new StandIn(dir)) {
            int dummy = server.placed().entity("playerdummies:dummy");
            String out = server.send("@Alex sneak on", "@Alex interact " + dummy, "@Alex click 15", "entities", "inv Alex").since();
            assertTrue(out.contains("[to Alex] " + PREFIX + "§aDummy picked up."), out);
            assertFalse(out.contains("[entity #" + dummy + "]"), out);
            // The dummy item comes back to the empty first slot.
            assertTrue(out.contains("[inv Alex] slot 0: PLAYER_HEAD x1 name=\"§ePlayer Dummy\""), out);
            // Picking up also deletes the dummy's data file, leaving the folder empty.
            assertEquals(0, Objects.requireNonNull(new File(dir, "plugins/PlayerDummies/data").list()).length);
        }
    }

    @Test
    void savedArmorIsWornCountsAgainstHitsAndComesBackOnPickUp() {
        try (StandIn server = new StandIn(dir)) {
            // Helmet, sword and boots land in hotbar slots 0, 1 and 2. In the editor the
            // shift-clicked sword is refused and the helmet goes in. The boots are refused on slot
            // 10, then go to slot 16, and 22 saves. Hotbar slot 3 is empty, so the hit is
            // bare-handed.
            int dummy = server.placed().entity("playerdummies:dummy");
            // Hotbar slots 0, 1 and 2 are raw slots 54, 55 and 56 below the 27-slot editor.
            String out = server.send("give Alex DIAMOND_HELMET", "give Alex DIAMOND_SWORD", "give Alex IRON_BOOTS",
                    "@Alex sneak on", "@Alex interact " + dummy, "@Alex click 22", "@Alex click 55 shift",
                    "@Alex click 54 shift", "@Alex click 56", "@Alex click 10", "@Alex click 16", "@Alex click 22",
                    "@Alex slot 3", "@Alex attack " + dummy, "entities").since();
            assertTrue(out.contains("[menu Alex] opened \"§8Armor Editor\""), out);
            // Two refusals: the shift-clicked sword, and the boots put on the helmet slot.
            assertEquals(2, out.split("That item does not fit this slot.", -1).length - 1, out);
            assertTrue(out.contains("[to Alex] " + PREFIX + "§aArmor saved."), out);
            // The listing shows the diamond helmet and iron boots together giving 5 armor and 2
            // toughness.
            assertTrue(out.contains("helmet=DIAMOND_HELMET chestplate=- leggings=- boots=IRON_BOOTS armor=5.0 toughness=2.0"), out);
            // 1 damage against 5 armor and 2 toughness: 1 x (1 - 4.6 / 25) = 0.816.
            assertTrue(out.contains("[actionbar Alex] §c0.8 damage"), out);

            // On pick-up the dummy item takes the free slot 0, and the worn helmet and boots fill
            // slots 2 and 3 around the sword still in slot 1.
            out = server.send("@Alex interact " + dummy, "@Alex click 15", "inv Alex").since();
            assertTrue(out.contains("slot 0: PLAYER_HEAD x1"), out);
            assertTrue(out.contains("slot 2: DIAMOND_HELMET x1") && out.contains("slot 3: IRON_BOOTS x1"), out);
        }
    }

    @Test
    void closingOrGoingBackReturnsUnsavedPiecesAndTakenOriginalsLeaveTheDummy() {
        try (StandIn server = new StandIn(dir)) {
            int dummy = server.placed().entity("playerdummies:dummy");
            String open = "@Alex interact " + dummy;
            // Saves the diamond helmet on the dummy; the leather boots stay in hotbar slot 1.
            server.send("give Alex DIAMOND_HELMET", "give Alex LEATHER_BOOTS", "@Alex sneak on", open,
                    "@Alex click 22", "@Alex click 54 shift", "@Alex click 22");
            // Boots put in without saving come back on close, to the now empty slot 0, and the
            // dummy wears none.
            String out = server.send(open, "@Alex click 22", "@Alex click 55 shift", "@Alex close", "entities", "inv Alex").since();
            assertTrue(out.contains("[to Alex] " + PREFIX + "§eUnsaved armor was returned to you."), out);
            assertTrue(out.contains("[inv Alex] slot 0: LEATHER_BOOTS x1") && out.contains("boots=-"), out);

            // Lifting the saved helmet onto the cursor and going back, still without saving,
            // removes it from the dummy; the output holds no armor_editor text.
            out = server.send(open, "@Alex click 22", "@Alex click 10", "@Alex click 26", "entities", "inv Alex").since();
            assertTrue(out.contains("[menu Alex] opened \"§8Dummy Manager\""), out);
            assertTrue(out.contains("helmet=- chestplate=-"), out);
            assertTrue(out.contains("[inv Alex] cursor: DIAMOND_HELMET x1") && !out.contains("armor_editor"), out);

            // The original taken out and swapped for another piece leaves the dummy as well.
            server.send("@Alex close", "give Alex IRON_HELMET", open, "@Alex click 22", "@Alex click 10", "@Alex click 22");
            // The saved diamond helmet is lifted onto the cursor, and the iron helmet from slot 1
            // is shift-clicked into its place without saving. Closing returns the iron helmet and
            // leaves the dummy bare-headed.
            out = server.send(open, "@Alex click 22", "@Alex click 10", "@Alex click 55 shift", "@Alex close", "entities", "inv Alex").since();
            assertTrue(out.contains("skin=- health=20.0 helmet=- chestplate=-") && out.contains("slot 1: IRON_HELMET x1"), out);
            assertTrue(out.contains("[inv Alex] cursor: DIAMOND_HELMET x1"), out);
        }
    }

    /**
     * Reads the first data file; each test that calls this places one dummy, so there is only one.
     */
    private String record() throws Exception {
        File[] records = Objects.requireNonNull(new File(dir, "plugins/PlayerDummies/data").listFiles());
        return Files.readString(records[0].toPath());
    }
}
