/*
 * Starts the plug-in in a fresh temporary folder through StandIn, drives it with scripted console
 * and player lines, and checks the text that since() returns. Each test opens StandIn in a
 * try-with-resources block, so close() runs even when an assertion fails. The output checks pass
 * the whole output as their message, so a failure shows what was printed. The tests cover startup,
 * a missing Citizens plug-in, reloading both YAML files, and the update notice for operators. For
 * the update notice, the version text comes from a local HTTP server.
 */
package com.fennovo.playerDummies;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {

    /**
     * JUnit gives each test its own empty folder, so files written by one test never carry into
     * the next.
     */
    @TempDir
    File dir;

    @Test
    void startWritesFilesAndRegistersEverything() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            String out = server.send("dummies list").since();
            assertTrue(out.contains("Running version v1.0.0, no updates available"), out);
            assertTrue(out.contains("NPC Provider: Citizens"), out);
            assertTrue(out.contains("Stored dummies: §f0"), out);
            assertTrue(new File(dir, "plugins/PlayerDummies/config.yml").isFile());
            assertTrue(new File(dir, "plugins/PlayerDummies/messages.yml").isFile());
            // Metrics fills in its own settings beside the stand-in's "enabled: false".
            assertTrue(Files.readString(new File(dir, "plugins/bStats/config.yml").toPath()).contains("serverUuid"));
        }
    }

    @Test
    void withoutCitizensThePluginDisablesItself() {
        // The plug-in is expected to log the Citizens error and disable itself, so the list
        // command must print no dummy count.
        try (StandIn server = new StandIn(dir, "Citizens")) {
            String out = server.send("dummies list").since();
            assertTrue(out.contains("[SEVERE] [PlayerDummies] Citizens is required for PlayerDummies. Disabling plugin."), out);
            assertTrue(out.contains("Disabling PlayerDummies"), out);
            assertFalse(out.contains("Stored dummies"), out);
        }
    }

    @Test
    void reloadRereadsBothFiles() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            server.send("@Bob join");
            File folder = new File(dir, "plugins/PlayerDummies");
            // config.yml is cut down to just debug: true, so after reload the provider debug line
            // checked below is expected.
            Files.writeString(new File(folder, "config.yml").toPath(), "debug: true\n");
            File messages = new File(folder, "messages.yml");
            Files.writeString(messages.toPath(), Files.readString(messages.toPath()).replace("Configuration reloaded.", "Reread."));
            // Bob runs the command as a player and is refused, while the console's run prints the
            // edited reload text, which shows messages.yml was read again.
            String out = server.send("@Bob /dummies reload", "dummies reload").since();
            assertTrue(out.contains("[to Bob] §8[§ePlayerDummies§8] §cYou do not have permission"), out);
            assertTrue(out.contains("[to console] §8[§ePlayerDummies§8] §aReread."), out);
            assertTrue(out.contains("[PlayerDummies] provider -> Citizens"), out);
        }
    }

    @Test
    void opsAreToldOfANewerVersionOnly() throws Exception {
        // Port 0 lets the system pick a free port; getAddress().getPort() then gives the real one
        // for the config URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda see the answer changed between the two
        // server runs.
        String[] answer = {"v1.2\n"};
        http.createContext("/version", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            StandIn.config(dir, "update-check-url: ''", "update-check-url: 'http://127.0.0.1:" + http.getAddress().getPort() + "/version'");
            try (StandIn server = new StandIn(dir)) {
                // The local server answers v1.2, which is expected to show as v1.2.0 against
                // v1.0.0, and only the operator Alex is told.
                String out = server.send("op Alex", "wait 20", "@Alex join", "@Bob join").since();
                assertTrue(out.contains("[to Alex] §8[§ePlayerDummies§8] §eAn update is available: v1.0.0 -> v1.2.0"), out);
                assertFalse(out.contains("[to Bob] §8[§ePlayerDummies§8] §eAn update"), out);
            }
            // The second run answers with the running version, 1.0.0, so no notice may appear when
            // Alex joins.
            answer[0] = "1.0.0";
            try (StandIn server = new StandIn(dir)) {
                String out = server.send("wait 20", "@Alex join").since();
                assertFalse(out.contains("An update is available"), out);
            }
        } finally {
            // Stops the HTTP server with no delay, even after a failed assertion.
            http.stop(0);
        }
    }
}
