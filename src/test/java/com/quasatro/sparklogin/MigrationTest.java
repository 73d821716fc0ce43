/*
 * Builds an AuthMe installation next to a StandIn server, runs "/sparklogin migrate authme" and
 * checks the summary counts, the backup and log files, and that imported players can log in with
 * their old passwords. authMe writes AuthMe's config.yml around the given DataSource block, then
 * recreates an authme table with three rows, either in SQLite under plugins/AuthMe or through the
 * connection passed in. The SQLite test also checks that a second run skips accounts that already
 * exist. The MariaDB test runs only when a server accepts the authme credentials.
 * detectsAndChecksAuthMeHashes calls AuthMeHashVerifier directly, with no server.
 */
package com.quasatro.sparklogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.quasatro.sparklogin.migration.AuthMeHashType;
import com.quasatro.sparklogin.migration.AuthMeHashVerifier;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationTest {

    /** AuthMe's SHA256 of "shapass1" and a $2y$ bcrypt of "bcryptpass". */
    private static final String SHA = "$SHA$a1b2c3d4e5f6a7b8$fa1c1381ae319d616c35c5c6c1257241ac511b4b6a29d78fe106daed69c6d885";
    /**
     * The 04 after $2y$ is the bcrypt cost, the lowest the format allows, which keeps verification
     * fast.
     */
    private static final String BCRYPT = "$2y$04$UOhGd6GaXwhGyh5izBRKVe/ref.mNUaBP8t5zlFKL3iqoXRWG1DJm";
    /** The MariaDB server that .ci/run starts, with its database and user authme. */
    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/authme";

    /** Writes AuthMe's config.yml and fills its accounts table: one SHA256, one bcrypt, one unknown hash. */
    private static void authMe(File server, String config, Connection db) throws Exception {
        // createDirectories also creates the server folder itself, which does not exist yet for
        // the per-backend folders in the MariaDB test.
        Path folder = Files.createDirectories(server.toPath().resolve("plugins/AuthMe"));
        // The config text is nested under "DataSource:", so every caller indents its keys by two
        // spaces.
        Files.writeString(folder.resolve("config.yml"), "DataSource:\n" + config);
        // When db is null, SQLite's authme.db opens beside config.yml. In either case
        // try-with-resources closes the connection, including one the caller passed in.
        try (Connection connection = db != null ? db : DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("authme.db"));
             Statement statement = connection.createStatement()) {
            // Dropping first makes the MARIADB and MYSQL rounds, which share one database, both
            // start from the same three rows.
            statement.executeUpdate("DROP TABLE IF EXISTS authme");
            statement.executeUpdate("CREATE TABLE authme (id INTEGER PRIMARY KEY, username VARCHAR(255), "
                    + "realname VARCHAR(255), password VARCHAR(255), ip VARCHAR(40), lastlogin BIGINT, regdate BIGINT)");
            // The third hash starts with neither "$SHA$" nor a bcrypt prefix, so detectHashType
            // returns null for it and it is counted as unsupported.
            String[][] rows = {{"sam", "Sam", SHA}, {"bea", "Bea", BCRYPT}, {"uno", "Uno", "5f4dcc3b5aa765d61d8327deb882cf99"}};
            for (int i = 0; i < rows.length; i++) {
                // Ids run 1 to 3 from i + 1. The IP and both timestamps are the same for every
                // row.
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO authme VALUES (?, ?, ?, ?, '127.0.0.1', 1700000000000, 1600000000000)")) {
                    insert.setInt(1, i + 1);
                    insert.setString(2, rows[i][0]);
                    insert.setString(3, rows[i][1]);
                    insert.setString(4, rows[i][2]);
                    insert.executeUpdate();
                }
            }
        }
    }

    @Test
    void importsFromSqliteThenLogsInWithEachHashKind(@TempDir File folder) throws Exception {
        // Passing null for the connection selects the SQLite file, which matches the SQLITE
        // backend in the config.
        authMe(folder, "  backend: SQLITE\n", null);
        try (StandIn server = new StandIn(folder)) {
            server.send("sparklogin migrate authme");
            server.await("[100%] Migration completed");
            // The counts add up to the 3 rows: Sam and Bea import, Uno is unsupported, and nothing
            // is skipped or fails, so 2 + 0 + 1 + 0 = 3.
            server.await("total 3, imported 2, skipped 0 existing, unsupported 1 hashes, failed 0");
            // Files.list holds the directory open, so its stream is closed by the try.
            try (var backups = Files.list(server.dataFolder().resolve("backups"))) {
                assertTrue(backups.anyMatch(file -> file.getFileName().toString().startsWith("pre-authme-migration-")));
            }
            // The migration log names the rejected row by its realname, Uno.
            assertTrue(Files.readString(server.dataFolder().resolve("logs/authme-migration.log")).contains("Uno -> UNSUPPORTED_HASH"));
            server.send("sparklogin migrate authme");
            // Both accounts imported by the first run now exist, so the rerun imports 0 and skips
            // 2.
            server.await("imported 0, skipped 2 existing");

            for (String[] login : new String[][] {{"Sam", "shapass1"}, {"Bea", "bcryptpass"}}) {
                server.send("connect " + login[0]);
                server.await(login[0] + " sees dialog \"Login\"");
                server.send("click " + login[0] + " sparklogin:login_submit password=" + login[1]);
                server.await(login[0] + " joined the game");
                server.send("sparklogin info " + login[0]);
                server.await("Username: " + login[0]);
                // The stored hash type must read BCRYPT after login for both players, including
                // Sam, whose AuthMe hash was SHA256.
                assertEquals(AuthMeHashType.BCRYPT,
                        server.plugin().getAccountDAO().getAccount(StandIn.uuid(login[0])).join().getHashType());
            }
        }
    }

    @Test
    void importsFromMariaDbAsMariaDbAndAsMySql(@TempDir File folder) throws Exception {
        // A missing server skips the test through the assumption instead of failing it.
        assumeTrue(mariaDbReachable(), "no MariaDB server on 127.0.0.1 (.ci/run starts one)");
        for (String backend : new String[] {"MARIADB", "MYSQL"}) {
            // Each backend gets its own server folder, so the two rounds do not share plugin
            // files.
            File server = new File(folder, backend);
            authMe(server, "  backend: " + backend + "\n  mySQLHost: 127.0.0.1\n  mySQLDatabase: authme\n"
                    + "  mySQLUsername: authme\n  mySQLPassword: authme\n", DriverManager.getConnection(MARIADB, "authme", "authme"));
            try (StandIn standIn = new StandIn(server)) {
                standIn.send("sparklogin migrate authme");
                standIn.await("imported 2, skipped 0 existing, unsupported 1");
            }
        }
    }

    @Test
    void reportsAMissingAuthMeAndTheUsage(@TempDir File folder) throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.send("sparklogin migrate authme");
            // With no AuthMe folder written, the migration stops at the connection step, reported
            // at 5%.
            server.await("[5%] Failed to connect to AuthMe database");
            server.send("sparklogin migrate");
            // migrate without a source name prints its usage.
            server.await("Usage: /sparklogin migrate authme");
        }
    }

    @Test
    void detectsAndChecksAuthMeHashes() {
        assertEquals(AuthMeHashType.AUTHME_SHA256, AuthMeHashVerifier.detectHashType(SHA));
        for (String version : new String[] {"$2a$", "$2b$", "$2y$"}) {
            // substring(4) drops the "$2y$" prefix, so the same hash body is checked under each of
            // the three version prefixes.
            assertEquals(AuthMeHashType.AUTHME_BCRYPT, AuthMeHashVerifier.detectHashType(version + BCRYPT.substring(4)));
        }
        // "$SHA$nosalt" splits on "$" into "", "SHA" and "nosalt", which is 3 parts instead of 4,
        // so it is not detected.
        assertNull(AuthMeHashVerifier.detectHashType("$SHA$nosalt"));
        assertNull(AuthMeHashVerifier.detectHashType("5f4dcc3b5aa765d61d8327deb882cf99"));
        assertTrue(AuthMeHashVerifier.verifySha256("shapass1", SHA));
        assertFalse(AuthMeHashVerifier.verifySha256("shapass2", SHA));
        assertTrue(AuthMeHashVerifier.verifyBcrypt("bcryptpass", BCRYPT));
        // A truncated bcrypt string gives false instead of throwing.
        assertFalse(AuthMeHashVerifier.verifyBcrypt("bcryptpass", "$2y$04$tooshort"));
    }

    /**
     * Any SQLException, whether refused, unknown host or bad credentials, counts as unreachable.
     */
    private static boolean mariaDbReachable() {
        try (Connection ignored = DriverManager.getConnection(MARIADB, "authme", "authme")) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }
}
