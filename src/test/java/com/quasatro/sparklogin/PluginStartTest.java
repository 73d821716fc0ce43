/*
 * Starts the plugin once and checks the whole lifecycle: the startup log lines, the files it
 * creates, console commands, the Register dialog for a player who joins and one who connects, and
 * the disconnect and disable messages when the server closes.
 */
package com.quasatro.sparklogin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @Test
    void enablesWithListenersAndCommandsThenDisconnectsOnStop(@TempDir File folder) throws Exception {
        // The server is not in a try-with-resources block, because close is a test step and output
        // after it is still awaited.
        StandIn server = new StandIn(folder);
        server.await("Pre-join Dialog API supported: true");
        server.await("SparkLogin fully activated successfully!");
        // The data folder holds the config, the messages file and the SQLite database after
        // enabling.
        for (String file : new String[] {"config.yml", "messages.yml", "database.db"}) {
            assertTrue(Files.exists(server.dataFolder().resolve(file)), file);
        }

        server.send("sparklogin", "accounts");
        // The console help listing includes the migrate subcommand.
        server.await("/sparklogin migrate authme");
        server.await("Only players can use this command.");
        server.send("join Zed");
        server.await("Zed sees dialog \"Register\"");
        server.send("connect Alice");
        // Checks the dialog's full layout: two password inputs, Register and Cancel buttons with
        // their action ids, and that escape does not close it.
        server.await("Alice sees dialog \"Register\": Welcome, Alice! Choose a password for your account. "
                + "| inputs: password, confirm_password | buttons: [Register] sparklogin:register_submit, "
                + "[Cancel] sparklogin:register_cancel | escape does not close");

        server.close();
        // Alice, still at the dialog, is disconnected with the restart message while the plugin
        // shuts down.
        server.await("Alice disconnected: Server is performing a reload or restarting. Please reconnect shortly.");
        server.await("SparkLogin disabled successfully.");
    }
}
