package com.fennovo.playerDummies;

import java.io.File;
import java.nio.file.Files;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DummyTest {

    /**
     * Full refusal line with its prefix; the WorldGuard test escapes its brackets so it can be
     * used as a regex.
     */
    private static final String NO_PERMISSION = "§8[§ePlayerDummies§8] §cYou do not have permission to do that.";

    @TempDir
    File dir;

    @Test
    void placingSpawnsAStoredNpcFacingThePlayer() throws Exception {
        // The shipped config has an empty npc-skin; naming one lets the test check the skin on the
        // NPC and in its record.
        StandIn.config(dir, "npc-skin: ''", "npc-skin: 'Steve'");
        try (StandIn server = new StandIn(dir)) {
            // Two items are given. Block 40 63 0 is out of reach, so that placement is refused and
            // one item stays.
            String out = server.send("op Alex", "@Alex join", "dummies give Alex 2", "@Alex rightclick 2 63 0",
                    "@Alex rightclick 40 63 0", "wait 2", "entities", "inv Alex").since();
            // The dummy stands centred on top of block 2 63 0, and yaw 90 turns it toward the
            // player, who is two blocks west at spawn.
            assertTrue(out.contains("PLAYER name=\"§ePlayer Dummy\" at=2.50,64.00,0.50 yaw=90.0 playerdummies:dummy=1"), out);
            assertTrue(out.contains("skin=Steve"), out);
            assertTrue(out.contains("[to Alex] §8[§ePlayerDummies§8] §cLook at a block within reach to place a dummy."), out);
            assertTrue(out.contains("[inv Alex] slot 0: PLAYER_HEAD x1 "), out);
            File[] records = new File(dir, "plugins/PlayerDummies/data").listFiles();
            // One placement means exactly one record file.
            assertEquals(1, Objects.requireNonNull(records).length);
            String record = Files.readString(records[0].toPath());
            assertTrue(record.contains("skinName: Steve") && record.contains("Player Dummy"), record);
        }
    }

    @Test
    void hitsShowTheDamageToEveryoneWhoHitTheDummy() {
        try (StandIn server = new StandIn(dir)) {
            int dummy = server.placed().entity("playerdummies:dummy");
            // The placeholder is read before any hit; then Bob hits bare-handed, Alex hits with a
            // sword in melee and by shooting, and the placeholder is read again.
            String out = server.send("@Bob join", "papi parse Alex %playerdummies_last_damage%", "@Bob attack " + dummy,
                    "give Alex DIAMOND_SWORD", "@Alex attack " + dummy, "@Alex shoot " + dummy,
                    "papi parse Alex %playerdummies_last_damage%", "entities").since();
            // With no hit recorded, the placeholder prints 0.
            assertTrue(out.contains("[to console] 0\n"), out);
            // The heart figure is half the damage: 1.0 damage shows 0.5.
            assertTrue(out.contains("[actionbar Bob] §c1.0 damage §7(§c0.5 ❤§7)"), out);
            // Bob hit first, so he also sees both of Alex's 7.0 hits; the count must be exactly
            // two.
            assertEquals(2, out.split("\\[actionbar Bob] §c7.0 damage §7\\(§c3.5 ❤§7\\)", -1).length - 1, out);
            assertEquals(2, out.split("\\[actionbar Alex] §c7.0 damage", -1).length - 1, out);
            assertTrue(out.contains("[to console] 7.0\n"), out);
            // The dummy's health is still 20.0 after all three hits.
            assertTrue(out.contains("[entity #" + dummy + "] PLAYER name=\"§ePlayer Dummy\"") && out.contains("health=20.0 helmet"), out);
        }
    }

    @Test
    void chatCarriesTheDamageWhenConfigured() {
        // Switches the read-out from the action bar to chat.
        StandIn.config(dir, "use-chat-for-messages: false", "use-chat-for-messages: true");
        try (StandIn server = new StandIn(dir)) {
            int dummy = server.placed().entity("playerdummies:dummy");
            String out = server.send("@Alex attack " + dummy).since();
            assertTrue(out.contains("[to Alex] §c1.0 damage"), out);
            assertFalse(out.contains("[actionbar Alex]"), out);
        }
    }

    @Test
    void swingingAtADummyCountsAsAHit() {
        try (StandIn server = new StandIn(dir)) {
            server.placed();
            // Only the first swing, in survival and facing the dummy, may count. The swing in
            // creative must not count, nor the last one after a teleport to yaw 90, facing away
            // from the dummy east of the player.
            String out = server.send("@Alex swing", "wait 6", "gamemode creative Alex", "@Alex swing", "wait 6",
                    "gamemode survival Alex", "tp Alex 0.5 64 0.5 90 0", "@Alex swing").since();
            assertEquals(1, out.split("\\[actionbar Alex] §c1.0 damage", -1).length - 1, out);
        }
    }

    @Test
    void withoutWorldGuardDummiesArePlacedHitAndPickedUp() {
        // Leaving WorldGuard out of the server must not stop placing, hitting or picking up.
        try (StandIn server = new StandIn(dir, "WorldGuard")) {
            int dummy = server.placed().entity("playerdummies:dummy");
            // Sneaking and interacting opens the owner's menu, where slot 15 picks the dummy up.
            String out = server.send("@Alex attack " + dummy, "@Alex sneak on", "@Alex interact " + dummy, "@Alex click 15", "entities").since();
            assertTrue(out.contains("[actionbar Alex] §c1.0 damage"), out);
            assertTrue(out.contains("§aDummy picked up."), out);
            assertFalse(out.contains("[entity #" + dummy + "]"), out);
        }
    }

    @Test
    void worldGuardFlagsRefusePlacingHittingAndPickingUp() {
        try (StandIn server = new StandIn(dir)) {
            // With placement denied on the global region, the right-click is refused and no dummy
            // appears.
            String out = server.send("op Alex", "@Alex join", "dummies give Alex 2", "rg flag __global__ use-dummy-place deny",
                    "@Alex rightclick 2 63 0", "entities").since();
            assertTrue(out.contains("[to Alex] " + NO_PERMISSION), out);
            assertFalse(out.contains("playerdummies:dummy"), out);

            // Placement is allowed again, so a dummy exists to test the damage and break flags.
            int dummy = server.send("rg flag __global__ use-dummy-place allow", "@Alex rightclick 2 63 0").entity("playerdummies:dummy");
            out = server.send("rg flag __global__ use-dummy-damage deny", "@Alex attack " + dummy,
                    "rg flag __global__ use-dummy-break deny", "@Alex sneak on", "@Alex interact " + dummy, "@Alex click 15", "entities").since();
            // Exactly two refusals, one for the hit and one for the pick-up; brackets are escaped
            // because split takes a regex.
            assertEquals(2, out.split("\\[to Alex] " + NO_PERMISSION.replace("[", "\\[").replace("]", "\\]"), -1).length - 1, out);
            assertFalse(out.contains("damage §7("), out);
            // The refused pick-up leaves the dummy in the listing.
            assertTrue(out.contains("[entity #" + dummy + "]"), out);
        }
    }
}
