package com.quasatro.sparklogin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import standin.StandInServer;

/** The stand-in server with the plugin, in a fresh folder, driven by console lines as the README's start command is. */
final class StandIn implements AutoCloseable {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final StandInServer server;
    /**
     * Index in the printed text just past the last match; await never searches before it, so each
     * printed line can satisfy only one await.
     */
    private int matched;

    StandIn(File folder) throws Exception {
        server = new StandInServer(folder, new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
    }

    SparkLoginPlugin plugin() {
        return (SparkLoginPlugin) server.getPlugin();
    }

    Path dataFolder() {
        return plugin().getDataFolder().toPath();
    }

    StandIn send(String... lines) throws Exception {
        for (String line : lines) {
            if (line.startsWith("click ")) {
                Thread.sleep(100); // a person clicks after the dialog has appeared
            }
            server.handle(line);
        }
        return this;
    }

    /** Waits until text is printed after the last match, and returns what was printed up to it. */
    String await(String text) throws InterruptedException {
        // Polls every 20 ms for up to 10 s; fail throws, so the loop ends only by a match or by
        // failing the test.
        for (long deadline = System.currentTimeMillis() + 10_000; ; Thread.sleep(20)) {
            String output = printed.toString(StandardCharsets.UTF_8);
            int at = output.indexOf(text, matched);
            if (at >= 0) {
                // For example, with matched at 10 and the text "ok" found at 15, this returns
                // characters 10 to 16 and the next search starts at 17.
                String seen = output.substring(matched, at + text.length());
                matched = at + text.length();
                return seen;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Not printed: " + text + "\n--- printed since the last match:\n" + output.substring(matched));
            }
        }
    }

    /** Registers and joins through the configuration-phase dialog. */
    StandIn register(String name, String ip, String password) throws Exception {
        send("connect " + name + " " + ip);
        await(name + " sees dialog \"Register\"");
        // The field names must be the input keys of the Register dialog.
        send("click " + name + " sparklogin:register_submit password=" + password + " confirm_password=" + password);
        await(name + " joined the game");
        return this;
    }

    /** Replaces text in a file of the data folder, then runs /sparklogin reload. */
    StandIn edit(String file, String from, String to) throws Exception {
        Path path = dataFolder().resolve(file);
        String content = Files.readString(path);
        // A test fails here rather than going on after an edit that changed nothing.
        if (!content.contains(from)) {
            throw new IOException(file + " lacks " + from);
        }
        Files.writeString(path, content.replace(from, to));
        return send("sparklogin reload");
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
