/*
 * Maps Account objects to and from rows of the accounts table through the one connection
 * DatabaseManager owns. submit runs every public query on a single daemon thread, so statements
 * never overlap on the shared connection and run in the order they were submitted. Callers chain
 * on the returned futures. resolveUuid is the exception: it works synchronously against the
 * server's player cache and reports failure to the command sender.
 */
package com.quasatro.sparklogin.database;

import com.quasatro.sparklogin.SparkLoginPlugin;
import com.quasatro.sparklogin.database.model.Account;
import com.quasatro.sparklogin.migration.AuthMeHashType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * Account queries. Each one runs on a single database thread, off the caller's thread, and an SQL
 * failure completes its future exceptionally.
 */
public class AccountDAO {

    /**
     * This column order must match both the values getAccount reads and the placeholder order in
     * saveAccount.
     */
    private static final String COLUMNS = "uuid, username, password_hash, registered_at, last_login, session_token, "
            + "session_expiry, requires_registration, registration_ip, last_login_ip, hash_type";

    private final SparkLoginPlugin plugin;
    private final DatabaseManager databaseManager;
    /**
     * One thread serialises all use of the shared JDBC connection; as a daemon thread, it does not
     * keep the JVM running at shutdown.
     */
    private final ExecutorService databaseThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "SparkLogin-Database");
        thread.setDaemon(true);
        return thread;
    });

    public AccountDAO(SparkLoginPlugin plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    /**
     * Like a Supplier, but allowed to throw SQLException, so query bodies can use JDBC directly.
     */
    private interface Query<T> {
        T run() throws SQLException;
    }

    /**
     * The checked SQLException is wrapped in CompletionException, so the future completes
     * exceptionally with it as the cause; unchecked exceptions pass through as they are.
     */
    private <T> CompletableFuture<T> submit(Query<T> query) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return query.run();
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, databaseThread);
    }

    /** Runs one statement with its parameters bound in order, and returns the changed row count. */
    private int update(String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = databaseManager.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters are numbered from 1, hence i + 1; setObject picks the SQL type
                // from each Java value, such as a long for a time or a boolean for
                // requires_registration.
                statement.setObject(i + 1, parameters[i]);
            }
            return statement.executeUpdate();
        }
    }

    /** Completes with null when the UUID has no account. */
    public CompletableFuture<Account> getAccount(UUID uuid) {
        return submit(() -> {
            try (PreparedStatement statement = databaseManager.getConnection()
                    .prepareStatement("SELECT " + COLUMNS + " FROM accounts WHERE uuid = ?")) {
                // UUIDs are stored in their text form, so the lookup compares strings.
                statement.setString(1, uuid.toString());
                try (ResultSet rs = statement.executeQuery()) {
                    // uuid is the primary key, so at most one row can match.
                    if (!rs.next()) {
                        return null;
                    }
                    // getLong returns 0 for a NULL column, and the stored hash-type text is turned
                    // back into the enum by AuthMeHashType.fromString.
                    return new Account(UUID.fromString(rs.getString("uuid")), rs.getString("username"),
                            rs.getString("password_hash"), rs.getLong("registered_at"), rs.getLong("last_login"),
                            rs.getString("session_token"), rs.getLong("session_expiry"),
                            rs.getBoolean("requires_registration"), rs.getString("registration_ip"),
                            rs.getString("last_login_ip"), AuthMeHashType.fromString(rs.getString("hash_type")));
                }
            }
        });
    }

    /** Inserts the account, or replaces the row of its UUID. */
    public CompletableFuture<Void> saveAccount(Account account) {
        return submit(() -> {
            // INSERT OR REPLACE is SQLite syntax: an existing row with the same uuid is replaced,
            // so every column is overwritten from the Account.
            update("INSERT OR REPLACE INTO accounts (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    account.getUuid().toString(), account.getUsername(), account.getPasswordHash(),
                    account.getRegisteredAt(), account.getLastLogin(), account.getSessionToken(),
                    account.getSessionExpiry(), account.isRequiresRegistration(), account.getRegistrationIp(),
                    account.getLastLoginIp(), account.getHashType().toDatabaseString());
            return null;
        });
    }

    /** Completes with true when a row was deleted. */
    public CompletableFuture<Boolean> deleteAccount(UUID uuid) {
        // For an unknown UUID no row is deleted, and the result is false.
        return submit(() -> update("DELETE FROM accounts WHERE uuid = ?", uuid.toString()) > 0);
    }

    /** Makes the account require registration again, with its password hash and session cleared. */
    public CompletableFuture<Void> resetPassword(UUID uuid) {
        return submit(() -> {
            // session_expiry becomes 0, which is in the past, so a session check fails as well as
            // the cleared token.
            update("UPDATE accounts SET requires_registration = 1, password_hash = NULL, session_token = NULL, "
                    + "session_expiry = 0 WHERE uuid = ?", uuid.toString());
            return null;
        });
    }

    public CompletableFuture<Void> updateLastLogin(UUID uuid, long time, String ip) {
        // As with the other updates, a UUID without a row changes nothing and the future still
        // completes normally.
        return submit(() -> {
            update("UPDATE accounts SET last_login = ?, last_login_ip = ? WHERE uuid = ?", time, ip, uuid.toString());
            return null;
        });
    }

    public CompletableFuture<Void> updateSession(UUID uuid, String token, long expiry) {
        return submit(() -> {
            update("UPDATE accounts SET session_token = ?, session_expiry = ? WHERE uuid = ?",
                    token, expiry, uuid.toString());
            return null;
        });
    }

    /**
     * The hash type is written in the same statement as the hash, so verification always uses the
     * algorithm that matches the stored hash.
     */
    public CompletableFuture<Void> updatePassword(UUID uuid, String passwordHash, AuthMeHashType hashType) {
        return submit(() -> {
            update("UPDATE accounts SET password_hash = ?, hash_type = ? WHERE uuid = ?",
                    passwordHash, hashType.toDatabaseString(), uuid.toString());
            return null;
        });
    }

    /** The names of the accounts whose registration IP is ip. */
    public CompletableFuture<List<String>> getUsernamesForIp(String ip) {
        return submit(() -> {
            try (PreparedStatement statement = databaseManager.getConnection()
                    .prepareStatement("SELECT username FROM accounts WHERE registration_ip = ? ORDER BY username")) {
                statement.setString(1, ip);
                List<String> names = new ArrayList<>();
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        names.add(rs.getString("username"));
                    }
                }
                return names;
            }
        });
    }

    public CompletableFuture<Integer> countAccountsForIp(String ip) {
        // The count comes from the full name list, so it costs the same query as listing the
        // names.
        return getUsernamesForIp(ip).thenApply(List::size);
    }

    /**
     * A UUID string is taken as it is; anything else is looked up as a name the server knows. When
     * neither works the sender is told so and null is returned.
     */
    public UUID resolveUuid(CommandSender sender, String target) {
        // UUID.fromString throws IllegalArgumentException for any text that is not a UUID, and
        // that exception switches to the name lookup.
        try {
            return UUID.fromString(target);
        } catch (IllegalArgumentException notUuid) {
            // getOfflinePlayerIfCached returns null instead of fetching a profile when the server
            // has no cached player by that name.
            OfflinePlayer player = Bukkit.getOfflinePlayerIfCached(target);
            if (player == null) {
                sender.sendMessage(Component.text("§cPlayer not found: " + target));
                return null;
            }
            return player.getUniqueId();
        }
    }
}
