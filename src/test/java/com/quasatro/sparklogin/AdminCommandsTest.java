/*
 * Drives the /sparklogin admin command through a StandIn server built in a JUnit temporary folder.
 * Each test sends console or player command lines with send, then awaits the output text it
 * expects. The tests cover the help listing and its permission gate, account lookup with info,
 * password reset, unregistering, reloading edited files and tab completion. Every StandIn is
 * opened in try-with-resources, so it is closed even when an await fails.
 */
package com.quasatro.sparklogin;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandsTest {

    @Test
    void listsSubcommandsOnlyForAdmins(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // A line without an "as" prefix runs from the console, which may use the bare command
            // and gets the help listing.
            server.send("sparklogin");
            server.await("Commands:");
            server.await("/sparklogin info <name/uuid>");
            // "as Bob" runs the command as the joined player Bob; text prefixed "Bob <-" is a
            // message sent to him, here the refusal for a non-op.
            server.send("join Bob", "as Bob sparklogin reload");
            server.await("Bob <- You do not have permission to execute this command.");
            // The same reload succeeds once Bob is op, so operator status is the only thing that
            // differs between the two attempts.
            server.send("op Bob", "as Bob sparklogin reload");
            server.await("Bob <- Configuration and localization properties successfully reloaded!");
        }
    }

    @Test
    void infoShowsTheAccount(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.register("Alice", "127.0.0.2", "secret1");
            server.send("sparklogin info Alice");
            server.await("UUID: " + StandIn.uuid("Alice"));
            server.await("Username: Alice");
            server.await("Registration IP: 127.0.0.2");
            server.await("Last Login IP: 127.0.0.2");
            server.await("Has Password: true");
            server.await("Session Active: true");
            // send takes several lines: info with no argument prints the usage, and an unknown
            // name prints "Player not found".
            server.send("sparklogin info", "sparklogin info Nobody");
            server.await("Usage: /sparklogin info <player_name_or_uuid>");
            server.await("Player not found: Nobody");
        }
    }

    @Test
    void resetPasswordKicksAndAsksForANewRegistration(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.register("Alice", "127.0.0.2", "secret1");
            server.send("sparklogin resetpassword Alice");
            server.await("Alice was kicked: Your password has been reset by an administrator.");
            // Reconnecting after a reset shows the "Account reset" dialog instead of the Login
            // dialog.
            server.send("connect Alice 127.0.0.2");
            server.await("Alice sees dialog \"Account reset\"");
        }
    }

    @Test
    void unregisterDeletesOnce(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.register("Alice", "127.0.0.2", "secret1");
            server.send("sparklogin unregister Alice");
            server.await("Successfully unregistered profile uuid");
            server.await("Alice was kicked: Your account has been removed by an administrator.");
            // The first unregister removed the record, so a second call finds nothing and reports
            // that instead of succeeding again.
            server.send("sparklogin unregister Alice");
            server.await("No profile registration record found for uuid");
        }
    }

    @Test
    void reloadRereadsMessagesAndConfig(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // No reload command is sent between the edit and the await, so edit itself must cause
            // the reload that prints the edited message.
            server.edit("messages.yml", "Configuration and localization properties successfully reloaded!",
                    "Files reloaded anew.");
            server.await("Files reloaded anew.");
            server.edit("config.yml", "require-confirmation-field: true", "require-confirmation-field: false");
            // The second reload still prints the edited message, so the messages.yml change
            // survives a later config.yml reload.
            server.await("Files reloaded anew.");
            server.send("connect Amy");
            // With the confirmation field turned off, the Register dialog lists only the password
            // input, and one field is enough to register.
            server.await("Amy sees dialog \"Register\": Welcome, Amy! Choose a password for your account. | inputs: password |");
            server.send("click Amy sparklogin:register_submit password=secret1");
            server.await("Amy joined the game");
        }
    }

    @Test
    void tabCompletesSubcommandsAndNames(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.register("Alice", "127.0.0.2", "secret1");
            // "tab" lines request completions: "re" matches reload and resetpassword, and "A"
            // matches the registered player Alice.
            server.send("tab sparklogin re", "tab sparklogin info A");
            server.await("Tab: reload, resetpassword");
            server.await("Tab: Alice");
        }
    }
}
