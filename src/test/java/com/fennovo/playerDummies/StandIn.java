package com.fennovo.playerDummies;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the plug-in from target/classes in the stand-in server and feeds it console lines.
 */
final class StandIn implements AutoCloseable {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final PipedWriter input = new PipedWriter();
    private final Thread thread;
    private int mark;

    StandIn(File dir, String... leaveOut) {
        StandInServer server = new StandInServer(dir, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        server.addPlugin(new File("target/classes"));
        for (String name : leaveOut) server.leaveOut(name);
        try {
            BufferedReader reader = new BufferedReader(new PipedReader(input, 1 << 16));
            thread = new Thread(() -> server.run(reader), "stand-in server");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        thread.start();
    }

    /** Sends the lines and waits until the server has read them all. */
    StandIn send(String... lines) {
        try {
            for (String line : lines) input.write(line + "\n");
            String token = "echo-" + System.nanoTime();
            input.write("say " + token + "\n");
            input.flush();
            waitFor(token);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Waits until the output holds the text, then returns everything printed since the last call. */
    String await(String text) {
        waitFor(text);
        return since();
    }

    private void waitFor(String text) {
        long end = System.currentTimeMillis() + 20_000;
        while (!output().contains(text)) {
            if (System.currentTimeMillis() > end) fail("no \"" + text + "\" in:\n" + output());
            sleep();
        }
    }

    /** Everything printed since the last await or since call. */
    String since() {
        String all = output();
        String fresh = all.substring(Math.min(mark, all.length()));
        mark = all.length();
        return fresh;
    }

    String output() {
        synchronized (bytes) {
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** The number that `entities` shows for the first entity whose line holds the text. */
    int entity(String text) {
        for (String line : send("entities").since().split("\n")) {
            Matcher m = Pattern.compile("#(\\d+)").matcher(line);
            if (line.contains(text) && m.find()) return Integer.parseInt(m.group(1));
        }
        fail("no entity with " + text + " in:\n" + output());
        return -1;
    }

    /** An op Alex joins and places a dummy on block 2 63 0, two blocks east of the spawn. */
    StandIn placed() {
        return send("op Alex", "@Alex join", "dummies give Alex 1", "@Alex rightclick 2 63 0");
    }

    /** Writes config.yml into the plug-in's folder before start, with one setting replaced. */
    static void config(File dir, String from, String to) {
        try {
            File file = new File(dir, "plugins/PlayerDummies/config.yml");
            file.getParentFile().mkdirs();
            String text = Files.readString(new File("src/main/resources/config.yml").toPath());
            Files.writeString(file.toPath(), text.replace(from, to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the server as at the end of its input and returns all its output. */
    @Override
    public void close() {
        try {
            input.close();
            thread.join(30_000);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
