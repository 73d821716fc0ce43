/*
 * Tests the player commands changepassword and accounts through a StandIn server. The tests cover
 * argument and length checks, checking the old password, logging in with the new password from a
 * fresh IP, refusing console and unauthenticated senders, and listing accounts per IP.
 */
package com.quasatro.sparklogin;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerCommandsTest {

    @Test
    void changesThePasswordUsedAtLogin(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.register("Bob", "127.0.0.2", "secret1");
            // A single argument is too few, so the command prints its usage.
            server.send("as Bob changepassword secret1");
            server.await("Bob <- Usage: /changepassword <old password> <new password>");
            server.send("as Bob changepassword nope123 newpass9");
            server.await("Bob <- Your current password is incorrect.");
            // "abc" has 3 characters, below the minimum of 6.
            server.send("as Bob changepassword secret1 abc");
            server.await("Bob <- Your password is too short or too long! Use 6 to 64 characters.");
            server.send("as Bob changepassword secret1 newpass9");
            server.await("Bob <- Your password has been changed.");

            server.send("quit Bob", "connect Bob 127.0.0.9", "click Bob sparklogin:login_submit password=secret1");
            server.await("Bob <- Incorrect password! (1/3)");
            server.await("Bob sees dialog \"Login\"");
            // The login succeeds only with the changed password.
            server.send("click Bob sparklogin:login_submit password=newpass9");
            server.await("Bob joined the game");
        }
    }

    @Test
    void onlyAuthenticatedPlayersMayUseThem(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Both commands refuse the console, so the same line is awaited twice, once for each.
            server.send("changepassword a b", "accounts");
            server.await("Only players can use this command.");
            server.await("Only players can use this command.");
            // Carl has joined but never registered or logged in, so changepassword tells him to
            // log in first.
            server.send("join Carl", "as Carl changepassword secret1 newpass9");
            server.await("Carl <- You must log in first.");
        }
    }

    @Test
    void listsTheAccountsOfTheCurrentIp(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.register("Ben", "127.0.0.5", "secret1").register("Ann", "127.0.0.5", "secret1");
            server.register("Cy", "127.0.0.6", "secret1");
            server.send("as Ann accounts");
            // Only the two accounts from Ann's IP are listed, Cy's is not. The names appear as
            // Ann, Ben, not in registration order. The 3 matches the per-IP limit that three
            // accounts reach in PreJoinAuthTest.
            server.await("Ann <- Accounts registered from your IP (2/3): Ann, Ben");
        }
    }
}
