package com.quasatro.sparklogin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PostJoinAuthTest {

    /** Joins Carol without the configuration phase and registers her through the dialog. */
    private static StandIn registered(File folder) throws Exception {
        StandIn server = new StandIn(folder);
        server.send("join Carol 127.0.0.4");
        server.await("Carol sees dialog \"Register\"");
        server.send("click Carol sparklogin:register_submit password=secret1 confirm_password=secret1");
        // Carol is already in the game, so registration closes the dialog and messages her instead
        // of producing a join line.
        server.await("Carol's dialog closed");
        server.await("Carol <- Registration complete!");
        // After registration, Carol is no longer pending in the post-join manager.
        assertFalse(server.plugin().getPostJoinAuthManager().isPending(StandIn.uuid("Carol")));
        return server;
    }

    @Test
    void registersAfterJoining(@TempDir File folder) throws Exception {
        registered(folder).close();
    }

    @Test
    void logsInAfterJoiningWithinTheAttemptLimit(@TempDir File folder) throws Exception {
        try (StandIn server = registered(folder)) {
            server.send("quit Carol", "join Carol 127.0.0.5");
            server.await("Carol sees dialog \"Login\"");
            server.send("click Carol sparklogin:login_submit password=wrong");
            server.await("Carol <- Incorrect password! (1/3)");
            server.await("Carol sees dialog \"Login\"");
            server.send("click Carol sparklogin:login_submit password=secret1");
            server.await("Carol <- Successfully authenticated.");

            // A new IP again; the loop awaits the reshown dialog before each wrong click, and the
            // third wrong password kicks Carol.
            server.send("quit Carol", "join Carol 127.0.0.6");
            for (int attempt = 1; attempt <= 3; attempt++) {
                server.await("Carol sees dialog \"Login\"");
                server.send("click Carol sparklogin:login_submit password=wrong");
            }
            server.await("Carol was kicked: Too many incorrect login attempts!");
        }
    }

    @Test
    void restoresTheSessionAfterJoining(@TempDir File folder) throws Exception {
        try (StandIn server = registered(folder)) {
            server.send("quit Carol", "join Carol 127.0.0.4");
            // Rejoining from the registration IP restores the session, and the awaited line must
            // not include a dialog.
            assertFalse(server.await("Carol <- Your login session was restored automatically.").contains("sees dialog"));
        }
    }

    @Test
    void cancelKicks(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.send("join Carol");
            server.await("Carol sees dialog \"Register\"");
            server.send("click Carol sparklogin:register_cancel");
            // After joining, cancel kicks the player, while cancel before joining disconnects in
            // PreJoinAuthTest.
            server.await("Carol was kicked: Authentication process canceled.");
        }
    }

    @Test
    void quittingReleasesTheWaitingConnection(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // "connect" keeps Dave at the dialog before joining, on a thread named "Configure
            // Dave".
            server.send("connect Dave");
            server.await("Dave sees dialog \"Register\"");
            server.send("quit Dave");
            // Polls up to 100 times, 20 ms apart, which is about 2 seconds, for that thread to end
            // after the quit.
            for (int wait = 0; configuring("Dave") && wait < 100; wait++) {
                Thread.sleep(20);
            }
            assertFalse(configuring("Dave"));
            // The plugin must also stop tracking Dave as connecting.
            assertFalse(server.plugin().isPlayerConnecting(StandIn.uuid("Dave")));
        }
    }

    @Test
    void noSecondDialogAfterAPreJoinLogin(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // register logs Erin in before she joins, so she gets no second dialog, is not
            // pending, and is no longer marked as handled before joining.
            server.register("Erin", "127.0.0.2", "secret1");
            server.send("sparklogin info Erin");
            assertFalse(server.await("Session Active: true").contains("sees dialog"));
            assertFalse(server.plugin().getPostJoinAuthManager().isPending(StandIn.uuid("Erin")));
            assertFalse(server.plugin().wasHandledByPreJoin(StandIn.uuid("Erin")));
        }
    }

    @Test
    void kicksWhenTheSessionCannotBeStored(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // The SQLite trigger aborts any update of session_token on accounts, so every attempt
            // to store a session fails.
            try (Statement statement = server.plugin().getDatabaseManager().getConnection().createStatement()) {
                statement.execute("CREATE TRIGGER no_session BEFORE UPDATE OF session_token ON accounts "
                        + "BEGIN SELECT RAISE(ABORT, 'disk full'); END");
            }
            server.send("join Carol 127.0.0.4");
            server.await("Carol sees dialog \"Register\"");
            server.send("click Carol sparklogin:register_submit password=secret1 confirm_password=secret1");
            // Registration is kicked, yet the next join shows Login, so the account row was
            // created before storing the session failed.
            server.await("Carol was kicked: Registration failed.");
            server.send("join Carol 127.0.0.4");
            server.await("Carol sees dialog \"Login\"");
            server.send("click Carol sparklogin:login_submit password=secret1");
            // Logging in also stores a session, and that failure kicks with a different message.
            server.await("Carol was kicked: Data loading failed.");
        }
    }

    /**
     * True while any live thread has the name "Configure " followed by the player name.
     */
    private static boolean configuring(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("Configure " + name));
    }
}
