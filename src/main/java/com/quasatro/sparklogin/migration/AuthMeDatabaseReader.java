/*
 * Reads user accounts out of an AuthMe installation's database without writing to it. initialize
 * parses AuthMe's config.yml under the server plugins folder, records the backend and table name,
 * and opens one JDBC connection to either a SQLite file or a MySQL/MariaDB server, keeping it in a
 * field. That connection must be opened by initialize before getAvailableColumns or
 * readAllAccounts can return anything; without it both return empty lists. readAllAccounts asks
 * getAvailableColumns which columns exist, selects only the known ones that are present and maps
 * each row into an AuthMeAccount. close releases the connection.
 */
package com.quasatro.sparklogin.migration;

import com.quasatro.sparklogin.SparkLoginPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads AuthMe database schema and accounts
 * WARNING: This class reads AuthMe data but NEVER writes or modifies it
 */
public class AuthMeDatabaseReader {
    
    /**
     * Supplies the server plugins folder and the logger used for every error report.
     */
    private final SparkLoginPlugin plugin;
    /**
     * Set by initialize to the upper-cased DataSource.backend value; the query methods branch on
     * it to pick SQLite or MySQL syntax.
     */
    private String backend;
    /**
     * Concatenated directly into the query text by getAvailableColumns and readAllAccounts.
     */
    private String tableName;
    /**
     * Stays null until a backend initializer succeeds, which is how the query methods tell that no
     * database is open.
     */
    private Connection connection;
    
    public AuthMeDatabaseReader(SparkLoginPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Initialize connection based on AuthMe config
     */
    public boolean initialize() {
        // Resolved against the server's plugins folder, e.g. plugins/AuthMe/config.yml.
        File authMeConfigFile = new File(plugin.getServer().getPluginsFolder(), "AuthMe/config.yml");
        if (!authMeConfigFile.exists()) {
            plugin.getLogger().severe("AuthMe configuration file not found at: " + authMeConfigFile.getAbsolutePath());
            return false;
        }
        
        FileConfiguration authMeConfig = YamlConfiguration.loadConfiguration(authMeConfigFile);
        // Defaults to SQLITE when the key is absent, and upper-casing lets "sqlite" or "MySQL" in
        // the config match the checks below.
        backend = authMeConfig.getString("DataSource.backend", "SQLITE").toUpperCase();
        // The same key supplies the table name for SQLite as well as MySQL/MariaDB.
        tableName = authMeConfig.getString("DataSource.mySQLTablename", "authme");
        
        plugin.getLogger().info("Detected AuthMe backend: " + backend);
        plugin.getLogger().info("AuthMe table name: " + tableName);
        
        try {
            // Each initializer returns true only after a connection is open; a SQLException thrown
            // by either is logged in the catch below and turned into false.
            if (backend.equals("SQLITE")) {
                return initializeSQLite(authMeConfig);
            } else if (backend.equals("MYSQL") || backend.equals("MARIADB")) {
                return initializeMySQL(authMeConfig);
            } else {
                plugin.getLogger().severe("Unsupported AuthMe backend: " + backend);
                return false;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to connect to AuthMe database: " + e.getMessage());
            return false;
        }
    }
    
    private boolean initializeSQLite(FileConfiguration authMeConfig) throws SQLException {
        // AuthMe names its SQLite file after the database name, resolved relative to the AuthMe
        // folder, e.g. the default gives plugins/AuthMe/authme.db.
        String dbFile = authMeConfig.getString("DataSource.mySQLDatabase", "authme") + ".db";
        File authMeFolder = new File(plugin.getServer().getPluginsFolder(), "AuthMe");
        File databaseFile = new File(authMeFolder, dbFile);
        
        // Returning here leaves the connection null, so later reads yield empty lists.
        if (!databaseFile.exists()) {
            plugin.getLogger().severe("AuthMe SQLite database not found at: " + databaseFile.getAbsolutePath());
            return false;
        }
        
        // The absolute path keeps the JDBC URL independent of the server's working directory.
        String url = "jdbc:sqlite:" + databaseFile.getAbsolutePath();
        connection = DriverManager.getConnection(url);
        plugin.getLogger().info("Connected to AuthMe SQLite database: " + databaseFile.getAbsolutePath());
        return true;
    }
    
    private boolean initializeMySQL(FileConfiguration authMeConfig) throws SQLException {
        String host = authMeConfig.getString("DataSource.mySQLHost", "localhost");
        int port = authMeConfig.getInt("DataSource.mySQLPort", 3306);
        String database = authMeConfig.getString("DataSource.mySQLDatabase", "authme");
        String username = authMeConfig.getString("DataSource.mySQLUsername", "root");
        String password = authMeConfig.getString("DataSource.mySQLPassword", "");
        
        String url;
        if (backend.equals("MARIADB")) {
            url = "jdbc:mariadb://" + host + ":" + port + "/" + database;
        } else {
            url = "jdbc:mysql://" + host + ":" + port + "/" + database;
        }
        
        // A refused or failed login throws SQLException up to initialize, which reports false.
        connection = DriverManager.getConnection(url, username, password);
        plugin.getLogger().info("Connected to AuthMe MySQL/MariaDB database: " + database);
        return true;
    }
    
    /**
     * Returns available columns in the AuthMe table
     */
    public List<String> getAvailableColumns() {
        List<String> columns = new ArrayList<>();
        
        if (connection == null) return columns;
        
        String sql = "PRAGMA table_info(" + tableName + ");";
        if (backend.equals("MYSQL") || backend.equals("MARIADB")) {
            sql = "SHOW COLUMNS FROM " + tableName + ";";
        }
        
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String columnName;
                if (backend.equals("SQLITE")) {
                    columnName = rs.getString("name");
                } else {
                    columnName = rs.getString("Field");
                }
                // Lower-casing lets readAllAccounts match columns regardless of how the schema
                // capitalises them.
                columns.add(columnName.toLowerCase());
            }
        } catch (SQLException e) {
            // On failure the columns gathered so far are returned, possibly none.
            plugin.getLogger().severe("Failed to read AuthMe table columns: " + e.getMessage());
        }
        
        return columns;
    }
    
    /**
     * Reads all accounts from AuthMe
     */
    public List<AuthMeAccount> readAllAccounts() {
        List<AuthMeAccount> accounts = new ArrayList<>();
        
        if (connection == null) return accounts;
        
        // Columns are re-read on every call, so only columns that exist are selected and read
        // back.
        List<String> availableColumns = getAvailableColumns();
        
        StringBuilder sql = new StringBuilder("SELECT ");
        if (availableColumns.contains("id")) sql.append("id, ");
        if (availableColumns.contains("username")) sql.append("username, ");
        if (availableColumns.contains("realname")) sql.append("realname, ");
        if (availableColumns.contains("password")) sql.append("password, ");
        if (availableColumns.contains("ip")) sql.append("ip, ");
        if (availableColumns.contains("lastlogin")) sql.append("lastlogin, ");
        if (availableColumns.contains("regdate")) sql.append("regdate, ");
        if (availableColumns.contains("email")) sql.append("email, ");
        
        // Remove trailing comma and space
        if (sql.toString().endsWith(", ")) {
            // E.g. with only username and password present the builder holds "SELECT username,
            // password, ", which is cut to "SELECT username, password" before " FROM authme" is
            // appended.
            sql.setLength(sql.length() - 2);
        }
        
        sql.append(" FROM ").append(tableName);
        
        try (PreparedStatement ps = connection.prepareStatement(sql.toString());
             ResultSet rs = ps.executeQuery()) {
            
            while (rs.next()) {
                AuthMeAccount account = new AuthMeAccount();
                
                // A column that is absent leaves its field at the Java default: 0 for id,
                // lastLogin and regDate, null for the strings.
                if (availableColumns.contains("id")) account.id = rs.getInt("id");
                if (availableColumns.contains("username")) account.username = rs.getString("username");
                if (availableColumns.contains("realname")) account.realname = rs.getString("realname");
                if (availableColumns.contains("password")) account.password = rs.getString("password");
                if (availableColumns.contains("ip")) account.ip = rs.getString("ip");
                if (availableColumns.contains("lastlogin")) account.lastLogin = rs.getLong("lastlogin");
                if (availableColumns.contains("regdate")) account.regDate = rs.getLong("regdate");
                if (availableColumns.contains("email")) account.email = rs.getString("email");
                
                accounts.add(account);
            }
        } catch (SQLException e) {
            // A failure part-way through returns the accounts already read rather than nothing.
            plugin.getLogger().severe("Failed to read AuthMe accounts: " + e.getMessage());
        }
        
        return accounts;
    }
    
    /**
     * Close the database connection
     */
    public void close() {
        // Does nothing when initialize never opened a connection.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to close AuthMe database connection: " + e.getMessage());
            }
        }
    }
    
    /**
     * Represents an AuthMe account
     */
    public static class AuthMeAccount {
        /**
         * Plain holder filled by readAllAccounts; timestamps are copied as stored, and 0 means
         * either a stored zero or a missing column.
         */
        public int id;
        public String username;
        public String realname;
        public String password;
        public String ip;
        public long lastLogin;
        public long regDate;
        public String email;
    }
}
