package com.quasatro.sparklogin.database;

import com.quasatro.sparklogin.SparkLoginPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Owns the connection to the SQLite file database.db in the plugin's data folder and the accounts
 * table in it.
 */
public class DatabaseManager {

    private final SparkLoginPlugin plugin;
    /**
     * This is null until initialize succeeds, and again after close.
     */
    private Connection connection;

    public DatabaseManager(SparkLoginPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the database and creates the accounts table when absent. A failure is logged and leaves no
     * connection, so every later query fails and the callers' error branches take over.
     */
    public void initialize() {
        File dataFolder = plugin.getDataFolder();
        // mkdirs does nothing when the folder already exists.
        dataFolder.mkdirs();
        try {
            // The absolute path keeps the file in the data folder whatever the working directory
            // is.
            connection = DriverManager.getConnection(
                    "jdbc:sqlite:" + new File(dataFolder, "database.db").getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                // An existing table is left untouched and keeps its current columns. The defaults
                // cover rows inserted without those columns.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS accounts ("
                        + "uuid TEXT PRIMARY KEY, "
                        + "username TEXT NOT NULL, "
                        + "password_hash TEXT, "
                        + "registered_at INTEGER NOT NULL, "
                        + "last_login INTEGER NOT NULL, "
                        + "session_token TEXT, "
                        + "session_expiry INTEGER NOT NULL DEFAULT 0, "
                        + "requires_registration INTEGER NOT NULL DEFAULT 0, "
                        + "registration_ip TEXT, "
                        + "last_login_ip TEXT, "
                        + "hash_type TEXT NOT NULL DEFAULT 'BCRYPT')");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not open the account database: " + e.getMessage());
        }
    }

    public Connection getConnection() throws SQLException {
        if (connection == null) {
            // A missing connection becomes an SQLException, so AccountDAO futures complete
            // exceptionally instead of throwing NullPointerException.
            throw new SQLException("The account database is not open");
        }
        return connection;
    }

    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to close the account database: " + e.getMessage());
            }
            // Clearing the field makes a second close do nothing, and later queries fail through
            // getConnection.
            connection = null;
        }
    }
}
