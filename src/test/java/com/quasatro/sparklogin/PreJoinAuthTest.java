/*
 * Tests authentication before a player joins ("connect"), where the dialog blocks entry.
 * Registration checks blank, too-short and mismatched passwords. Other tests cover the per-IP
 * account limit with and without a kick, the three-attempt login limit, session restore only from
 * the same IP and only within the timeout, registering again after a reset, cancelling, and the
 * inclusive password length bounds.
 */
package com.quasatro.sparklogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quasatro.sparklogin.auth.AuthService;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreJoinAuthTest {

    /**
     * The trailing space lets each test append its form fields.
     */
    private static final String REGISTER = "click Bob sparklogin:register_submit ";

    @Test
    void registersAfterRejectingBadPasswords(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.send("connect Bob 127.0.0.2");
            server.await("Bob sees dialog \"Register\"");
            // Empty fields give the blank-password message, and the Register dialog is shown
            // again.
            server.send(REGISTER + "password= confirm_password=");
            server.await("Bob <- Password must not be blank.");
            server.await("Bob sees dialog \"Register\"");
            // Both fields match, but "abc" has 3 characters, under the minimum of 6.
            server.send(REGISTER + "password=abc confirm_password=abc");
            server.await("Bob <- Your password is too short or too long! Use 6 to 64 characters.");
            server.send(REGISTER + "password=secret1 confirm_password=secret2");
            server.await("Bob <- Passwords do not match!");
            server.send(REGISTER + "password=secret1 confirm_password=secret1");
            server.await("Bob <- Registration complete!");
            server.await("Bob joined the game");
        }
    }

    @Test
    void refusesANewAccountOverTheIpLimit(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.register("Ann", "127.0.0.7", "secret1").register("Ben", "127.0.0.7", "secret1")
                    .register("Cid", "127.0.0.7", "secret1");
            server.send("connect Dan 127.0.0.7");
            server.await("Dan disconnected: Too many accounts are registered from your IP address.");
            // With kick-on-limit false, Eve enters the game, gets the limit message and stays
            // pending post-join authentication.
            server.edit("config.yml", "kick-on-limit: true", "kick-on-limit: false");
            server.send("connect Eve 127.0.0.7");
            server.await("Eve joined the game");
            server.await("Eve <- Too many accounts are registered from your IP address.");
            assertTrue(server.plugin().getPostJoinAuthManager().isPending(StandIn.uuid("Eve")));
        }
    }

    @Test
    void logsInWithinTheAttemptLimit(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.register("Bob", "127.0.0.2", "secret1").send("quit Bob", "connect Bob 127.0.0.3");
            server.await("Bob sees dialog \"Login\"");
            // Two wrong passwords show counters 1/3 and 2/3, and the dialog is reshown each time.
            for (int attempt = 1; attempt <= 2; attempt++) {
                server.send("click Bob sparklogin:login_submit password=wrong");
                server.await("Bob <- Incorrect password! (" + attempt + "/3)");
                server.await("Bob sees dialog \"Login\"");
            }
            // The third try is correct and succeeds, and the counter does not carry over: the next
            // connection again needs three failures.
            server.send("click Bob sparklogin:login_submit password=secret1");
            server.await("Bob <- Successfully authenticated. Welcome to the server!");
            server.await("Bob joined the game");

            server.send("quit Bob", "connect Bob 127.0.0.4");
            server.await("Bob sees dialog \"Login\"");
            for (int attempt = 1; attempt <= 3; attempt++) {
                server.send("click Bob sparklogin:login_submit password=wrong");
                // Attempts 1 and 2 reshow the dialog, and attempt 3 disconnects.
                server.await(attempt < 3 ? "Bob sees dialog \"Login\"" : "Bob disconnected: Too many incorrect login attempts!");
            }
        }
    }

    @Test
    void restoresTheSessionOnlyFromTheSameIp(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.register("Bob", "127.0.0.3", "secret1").send("quit Bob", "connect Bob 127.0.0.3");
            server.await("Bob <- Your login session was restored automatically.");
            assertFalse(server.await("Bob joined the game").contains("sees dialog"));
            server.send("quit Bob", "connect Bob 127.0.0.5");
            server.await("Bob sees dialog \"Login\"");
        }
    }

    @Test
    void asksForLoginOnceTheSessionExpired(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // With a timeout of 0 minutes, the session has already expired on reconnect, even from
            // the same IP.
            server.edit("config.yml", "timeout-minutes: 30", "timeout-minutes: 0");
            server.register("Bob", "127.0.0.3", "secret1").send("quit Bob", "connect Bob 127.0.0.3");
            server.await("Bob sees dialog \"Login\"");
        }
    }

    @Test
    void reregistersAfterAReset(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.register("Bob", "127.0.0.2", "secret1").send("sparklogin resetpassword Bob");
            server.await("Bob was kicked");
            server.send("connect Bob");
            server.await("Bob sees dialog \"Account reset\"");
            // Continuing from the reset dialog leads to the Register dialog.
            server.send("click Bob sparklogin:reset_continue");
            server.await("Bob sees dialog \"Register\"");
            server.send(REGISTER + "password=fresh99 confirm_password=fresh99");
            server.await("Bob joined the game");
            // A different IP forces a login, which the new password passes.
            server.send("quit Bob", "connect Bob 127.0.0.8", "click Bob sparklogin:login_submit password=fresh99");
            server.await("Bob joined the game");
        }
    }

    @Test
    void cancelDisconnects(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.register("Bob", "127.0.0.2", "secret1").send("quit Bob", "connect Bob 127.0.0.3");
            server.await("Bob sees dialog \"Login\"");
            server.send("click Bob sparklogin:login_cancel");
            // Before joining, cancel sends a message and disconnects.
            server.await("Bob <- Authentication process canceled. Connection terminated.");
            server.await("Bob disconnected");
        }
    }

    @Test
    void passwordLengthBoundsAreInclusive(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            AuthService auth = server.plugin().getAuthService();
            // The bounds are 6 to 64 inclusive: 5 fails, 6 and 64 pass, 65 fails.
            assertFalse(auth.isPasswordLengthValid("12345"));
            assertTrue(auth.isPasswordLengthValid("123456"));
            assertTrue(auth.isPasswordLengthValid("x".repeat(64)));
            assertFalse(auth.isPasswordLengthValid("x".repeat(65)));
        }
    }
}
