package com.fennovo.playerDummies;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandTest {

    /**
     * Start of every plugin message; the expected texts are built from it, so it must follow any
     * change to the message prefix.
     */
    private static final String PREFIX = "§8[§ePlayerDummies§8] ";
    /**
     * Fixed id of the hand-written record; it names the data file and appears in the list, info
     * and remove output.
     */
    private static final UUID STORED = UUID.fromString("0b2f6a3e-5d1c-4a8e-9f10-2a3b4c5d6e7f");

    @TempDir
    File dir;

    @Test
    void giveHandsOutTheConfiguredItem() {
        try (StandIn server = new StandIn(dir)) {
            // Alex gets 3 from the console. When he, not being op, tries to give Bob one, he is
            // refused, so his inventory holds only the console's 3.
            String out = server.send("@Alex join", "@Bob join", "dummies give Alex 3", "@Alex /dummies give Bob 1", "inv Alex").since();
            assertTrue(out.contains("[to console] " + PREFIX + "§aGave 3 dummy item(s) to Alex."), out);
            assertTrue(out.contains("[to Alex] " + PREFIX + "§aYou received 3 dummy item(s)."), out);
            assertTrue(out.contains("[inv Alex] slot 0: PLAYER_HEAD x3 name=\"§ePlayer Dummy\" lore=[§7Right-click a block"), out);
            assertTrue(out.contains("[to Alex] " + PREFIX + "§cYou do not have permission to do that."), out);
        }
    }

    @Test
    void giveRejectsBadArguments() {
        try (StandIn server = new StandIn(dir)) {
            String out = server.send("@Alex join", "dummies give Alex", "dummies give Nobody 1", "dummies give Alex 0", "dummies give Alex x", "inv Alex").since();
            assertTrue(out.contains("§cWrong usage: /dummies give <player> <amount>"), out);
            assertTrue(out.contains("§cThat player is not online."), out);
            // Both 0 and x are rejected with the same text, so it must occur exactly twice; split
            // with limit -1 keeps trailing empty pieces, so pieces minus one is the count.
            assertEquals(2, out.split("The amount must be a whole number above 0.", -1).length - 1, out);
            // No bad command may hand out an item, so Alex's inventory lists no slot.
            assertFalse(out.contains("[inv Alex] slot"), out);
        }
    }

    @Test
    void listInfoAndRemoveWorkOnStoredDummies() throws Exception {
        storeRecord("ARMORSTAND");
        try (StandIn server = new StandIn(dir)) {
            // The stored dummy is not spawned at once, so the test waits before asking for its
            // entity number.
            server.send("wait 110");
            // entity sends its own entities listing and moves the since mark, so the next since
            // holds only the output of the following send.
            int dummy = server.entity("playerdummies:id=" + STORED);
            String out = server.send("@Alex join", "@Bob join", "@Bob /dummies list", "dummies list", "dummies info " + STORED,
                    "dummies info", "dummies info nope", "dummies info " + UUID.randomUUID()).since();
            assertTrue(out.contains("[to Bob] " + PREFIX + "§cYou do not have permission"), out);
            // The old ARMORSTAND record loads as a Citizens dummy.
            assertTrue(out.contains("§f" + STORED + " §7owner §eAlex §7type §eCITIZENS §7world §eworld"), out);
            // Coordinates come from the record's x, y and z and are printed with two decimals.
            assertTrue(out.contains("§7Location: §e3.50, 64.00, 5.50"), out);
            assertTrue(out.contains("§cWrong usage: /dummies info <uuid>"), out);
            assertTrue(out.contains("§cInvalid UUID. Use: /dummies info <uuid>"), out);
            assertTrue(out.contains("§cNo stored dummy with id"), out);

            out = server.send("dummies remove " + STORED, "dummies list", "entities").since();
            assertTrue(out.contains("§aRemoved dummy " + STORED), out);
            assertTrue(out.contains("Stored dummies: §f0"), out);
            // The entity number is gone from the listing, so remove despawns the dummy as well as
            // deleting its data file.
            assertFalse(out.contains("[entity #" + dummy + "]"), out);
            assertFalse(new File(dir, "plugins/PlayerDummies/data/" + STORED + ".yml").exists());
        }
    }

    @Test
    void tabCompletesWhatTheSenderMayUse() throws Exception {
        storeRecord("CITIZENS");
        try (StandIn server = new StandIn(dir)) {
            // Only Alex is made op; Bob's empty list shows that suggestions follow permission.
            // After give come online player names, then the single amount 1; after info come the
            // stored ids.
            String out = server.send("op Alex", "@Alex join", "@Bob join", "@Alex tab dummies ", "@Bob tab dummies ",
                    "@Alex tab dummies give ", "@Alex tab dummies give Bob ", "@Alex tab dummies info ").since();
            assertTrue(out.contains("[tab Alex] [give, reload, list, remove, info]"), out);
            assertTrue(out.contains("[tab Bob] []"), out);
            assertTrue(out.contains("[tab Alex] [Alex, Bob]"), out);
            assertTrue(out.contains("[tab Alex] [1]"), out);
            assertTrue(out.contains("[tab Alex] [" + STORED + "]"), out);
        }
    }

    private void storeRecord(String npcType) throws Exception {
        File data = new File(dir, "plugins/PlayerDummies/data");
        data.mkdirs();
        // Offline-mode player id derived from the name, so list can show the owner as Alex.
        UUID alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes());
        // Keys follow DummyRecord's components; the final empty string ends the file with a
        // newline.
        Files.writeString(new File(data, STORED + ".yml").toPath(), String.join("\n",
                "uuid: " + STORED, "owner: " + alex, "world: world", "x: 3.5", "y: 64.0", "z: 5.5",
                "yaw: 0.0", "pitch: 0.0", "chunkX: 0", "chunkZ: 0", "npcType: " + npcType,
                "skinName: ''", "customName: '&eStored'", ""));
    }
}
