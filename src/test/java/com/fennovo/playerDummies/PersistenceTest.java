package com.fennovo.playerDummies;

import java.io.File;
import java.nio.file.Files;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersistenceTest {

    @TempDir
    File dir;

    @Test
    void dummiesComeBackAfterARestartWithTheirNameAndSkin() throws Exception {
        String out;
        try (StandIn server = new StandIn(dir)) {
            int dummy = server.placed().send("@Alex sneak on").entity("playerdummies:dummy");
            server.send("@Alex interact " + dummy, "@Alex click 11", "@Alex chat &bTom", "wait 2",
                    "@Alex interact " + dummy, "@Alex click 13", "@Alex chat Notch", "wait 2");
        }
        File data = new File(dir, "plugins/PlayerDummies/data");
        // Read once the first server has closed, showing what it stored.
        out = Files.readString(Objects.requireNonNull(data.listFiles())[0].toPath());
        // A neighbour on the next block, placed afterwards, is restored beside it and keeps its own NPC.
        try (StandIn server = new StandIn(dir)) {
            server.send("@Alex join", "dummies give Alex 1", "@Alex rightclick 2 63 1");
        }
        assertTrue(out.contains("customName: '&bTom'") && out.contains("skinName: Notch"), out);
        // A record with only position keys, in world_nether; list counts it, but no entity is
        // spawned for it.
        Files.writeString(new File(data, "6f1c2d3e-4b5a-4c6d-8e7f-8091a2b3c4d5.yml").toPath(),
                "uuid: 6f1c2d3e-4b5a-4c6d-8e7f-8091a2b3c4d5\nworld: world_nether\nx: 1.5\ny: 70.0\nz: 1.5\n");

        try (StandIn server = new StandIn(dir)) {
            // Nothing is spawned by wait 60; after a further wait 50, both dummies are back.
            out = server.send("wait 60", "entities").since();
            assertFalse(out.contains("playerdummies:dummy"), out);
            out = server.send("wait 50", "entities", "dummies list").since();
            assertTrue(out.contains("PLAYER name=\"§bTom\" at=2.50,64.00,0.50 yaw=90.0 playerdummies:dummy=1"), out);
            assertTrue(out.contains("skin=Notch"), out);
            assertTrue(out.contains("at=2.50,64.00,1.50"), out);
            assertEquals(2, out.split("playerdummies:dummy=1", -1).length - 1, out);
            assertTrue(out.contains("Stored dummies: §f3"), out);
        }
    }
}
