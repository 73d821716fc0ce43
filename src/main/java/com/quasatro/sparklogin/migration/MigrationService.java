/*
 * Imports AuthMe accounts into this plugin's own account store, doing all work on Bukkit
 * asynchronous tasks. migrateAuthMe first copies the plugin's database.db into a backups folder,
 * then reads every AuthMe row through AuthMeDatabaseReader and hands the rows in batches of 100 to
 * processAccount. processAccount resolves a UUID from the name, skips names that already have an
 * account, rejects missing or unrecognised password hashes and saves a new Account; each outcome
 * bumps one of four shared AtomicIntegers and writes one line to a shared log file. Each batch is
 * joined before the next starts, and progress is reported at 0, 5, 10, then up to 90 across the
 * batches, and 100.
 */
package com.quasatro.sparklogin.migration;

import com.quasatro.sparklogin.SparkLoginPlugin;
import com.quasatro.sparklogin.database.AccountDAO;
import com.quasatro.sparklogin.database.DatabaseManager;
import com.quasatro.sparklogin.database.model.Account;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Main migration service for importing AuthMe accounts
 * Backs up the database before importing; existing accounts are skipped
 */
public class MigrationService {
    
    private final SparkLoginPlugin plugin;
    /**
     * Held but not read anywhere in this class; all reads and writes go through accountDAO.
     */
    private final DatabaseManager dbManager;
    /**
     * Used to look up existing accounts and save new ones; its futures are joined so processing
     * stays sequential within a batch.
     */
    private final AccountDAO accountDAO;
    
    public MigrationService(SparkLoginPlugin plugin, DatabaseManager dbManager, AccountDAO accountDAO) {
        this.plugin = plugin;
        this.dbManager = dbManager;
        this.accountDAO = accountDAO;
    }
    
    /**
     * Migration result statistics
     */
    public static class MigrationResult {
        /**
         * Filled only when the whole run completes; an early abort or exception returns every
         * field at zero. Exceptions inside processAccount are logged but not counted, so the four
         * outcome counts can sum to less than totalAuthMeAccounts.
         */
        public int totalAuthMeAccounts;
        public int imported;
        public int skippedExisting;
        public int unsupportedHashes;
        public int failedImports;
        public long durationMs;
    }
    
    /**
     * Callback for migration progress
     */
    public interface ProgressCallback {
        /**
         * Invoked from an asynchronous task, not the server main thread, with a percentage from 0
         * to 100.
         */
        void onProgress(int percentage, String status);
    }
    
    /**
     * Starts the AuthMe migration process
     */
    public CompletableFuture<MigrationResult> migrateAuthMe(ProgressCallback progressCallback) {
        // The executor lambda hands the work to the Bukkit scheduler as an async task, so the
        // whole migration runs off the main thread.
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            MigrationResult result = new MigrationResult();
            
            try {
                // Backup database
                progressCallback.onProgress(0, "Creating backup...");
                // A failed copy aborts before AuthMe is touched and returns the all-zero result.
                if (!createBackup()) {
                    progressCallback.onProgress(0, "Backup failed - aborting migration");
                    return result;
                }
                
                // Read AuthMe accounts
                progressCallback.onProgress(5, "Reading AuthMe database...");
                AuthMeDatabaseReader reader = new AuthMeDatabaseReader(plugin);
                if (!reader.initialize()) {
                    progressCallback.onProgress(5, "Failed to connect to AuthMe database");
                    return result;
                }
                
                List<AuthMeDatabaseReader.AuthMeAccount> authMeAccounts = reader.readAllAccounts();
                // The connection is closed right after reading; all rows are held in memory from
                // here on.
                reader.close();
                result.totalAuthMeAccounts = authMeAccounts.size();
                
                progressCallback.onProgress(10, "Found " + authMeAccounts.size() + " AuthMe accounts");
                
                // Create log file
                File logFile = createLogFile();
                FileWriter logWriter = new FileWriter(logFile);
                
                int batchSize = 100;
                int processed = 0;
                
                // Process accounts in batches
                AtomicInteger importedCount = new AtomicInteger(0);
                AtomicInteger skippedCount = new AtomicInteger(0);
                AtomicInteger unsupportedCount = new AtomicInteger(0);
                AtomicInteger failedCount = new AtomicInteger(0);
                
                // E.g. 250 accounts give batches [0,100), [100,200) and [200,250); an empty list
                // skips the loop entirely.
                for (int i = 0; i < authMeAccounts.size(); i += batchSize) {
                    int end = Math.min(i + batchSize, authMeAccounts.size());
                    List<AuthMeDatabaseReader.AuthMeAccount> batch = authMeAccounts.subList(i, end);
                    
                    // Each batch runs as its own async scheduler task, and the join below blocks
                    // this task, so batches run strictly one after another and each batch's counts
                    // and log lines finish before the next starts.
                    CompletableFuture<Void> batchFuture = CompletableFuture.runAsync(() -> {
                        for (AuthMeDatabaseReader.AuthMeAccount authMeAccount : batch) {
                            try {
                                processAccount(authMeAccount, importedCount, skippedCount, 
                                             unsupportedCount, failedCount, logWriter);
                            } catch (Exception e) {
                                plugin.getLogger().warning("Error processing account " + authMeAccount.username + ": " + e.getMessage());
                            }
                        }
                    }, command -> plugin.getServer().getScheduler().runTaskAsynchronously(plugin, command));
                    
                    batchFuture.join();
                    
                    processed = end;
                    // Maps progress onto 10–90: with 250 accounts, after the second batch
                    // processed is 200, giving 10 + 200 * 80 / 250 = 74.
                    double percentage = 10 + (processed * 80.0 / authMeAccounts.size());
                    progressCallback.onProgress((int) percentage, 
                        "Processing accounts: " + processed + "/" + authMeAccounts.size());
                }
                
                logWriter.close();
                
                result.imported = importedCount.get();
                result.skippedExisting = skippedCount.get();
                result.unsupportedHashes = unsupportedCount.get();
                result.failedImports = failedCount.get();
                result.durationMs = System.currentTimeMillis() - startTime;
                
                progressCallback.onProgress(100, "Migration completed");
                
            } catch (Exception e) {
                // Counts are copied into the result only after the loop, so an exception here
                // returns zeros even if accounts were already imported.
                plugin.getLogger().severe("Migration failed: " + e.getMessage());
                e.printStackTrace();
            }
            
            return result;
        }, command -> plugin.getServer().getScheduler().runTaskAsynchronously(plugin, command));
    }
    
    private void processAccount(AuthMeDatabaseReader.AuthMeAccount authMeAccount,
                               AtomicInteger importedCount,
                               AtomicInteger skippedCount,
                               AtomicInteger unsupportedCount,
                               AtomicInteger failedCount,
                               FileWriter logWriter) throws IOException {
        
        // The display-cased realname is preferred, with username as the fallback; if both are null
        // the log line reads "null -> FAILED_NO_USERNAME".
        String username = authMeAccount.realname != null ? authMeAccount.realname : authMeAccount.username;
        if (username == null || username.isEmpty()) {
            failedCount.incrementAndGet();
            logWriter.write(username + " -> FAILED_NO_USERNAME\n");
            return;
        }
        
        // Get UUID for the username
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(username);
        // The UUID comes from the server's own name lookup, so it matches whatever UUID the server
        // would give that player name.
        if (offlinePlayer == null || offlinePlayer.getUniqueId() == null) {
            failedCount.incrementAndGet();
            logWriter.write(username + " -> FAILED_NO_UUID\n");
            return;
        }
        
        UUID uuid = offlinePlayer.getUniqueId();
        
        // Check if account already exists
        Account existingAccount = accountDAO.getAccount(uuid).join();
        // Checked by UUID, not name, so an existing account is never overwritten by the import.
        if (existingAccount != null) {
            skippedCount.incrementAndGet();
            logWriter.write(username + " -> SKIPPED_ALREADY_EXISTS\n");
            return;
        }
        
        // Process password hash
        String passwordHash = authMeAccount.password;
        if (passwordHash == null || passwordHash.isEmpty()) {
            failedCount.incrementAndGet();
            logWriter.write(username + " -> FAILED_NO_PASSWORD\n");
            return;
        }
        
        // Detect and validate hash type
        AuthMeHashType hashType = AuthMeHashVerifier.detectHashType(passwordHash);
        
        // A null type means the stored hash format was not recognised; this is counted separately
        // from failures so it can be reported apart.
        if (hashType == null) {
            unsupportedCount.incrementAndGet();
            logWriter.write(username + " -> UNSUPPORTED_HASH\n");
            return;
        }
        
        // Map hash type to SparkLogin hash type
        AuthMeHashType sparkHashType;
        // Both AuthMe-specific formats keep their own type so the stored hash can still be checked
        // against them; any other detected type is stored as BCRYPT.
        if (hashType == AuthMeHashType.AUTHME_SHA256) {
            // SHA256 hashes are maintained as-is for compatibility
            sparkHashType = AuthMeHashType.AUTHME_SHA256;
        } else if (hashType == AuthMeHashType.AUTHME_BCRYPT) {
            // AuthMe BCrypt hashes maintained for compatibility
            sparkHashType = AuthMeHashType.AUTHME_BCRYPT;
        } else {
            sparkHashType = AuthMeHashType.BCRYPT;
        }
        
        // Create account
        long registeredAt = authMeAccount.regDate > 0 ? authMeAccount.regDate : System.currentTimeMillis();
        // A zero or negative value, including one left by a missing column, is replaced with the
        // import time; positive values are kept as read.
        long lastLogin = authMeAccount.lastLogin > 0 ? authMeAccount.lastLogin : System.currentTimeMillis();
        
        String ip = authMeAccount.ip;
        
        // The single AuthMe IP is passed in both IP positions of the new account.
        Account newAccount = new Account(uuid, username, passwordHash, registeredAt, lastLogin, null, 
                                       0L, false, ip, ip, sparkHashType);
        
        // Save account
        accountDAO.saveAccount(newAccount).join();
        // Counted only after the save completes; if the join throws, the batch loop logs the error
        // and no counter moves.
        importedCount.incrementAndGet();
        
        logWriter.write(username + " -> IMPORTED\n");
    }
    
    /**
     * A missing database.db returns true, so migration goes ahead with no backup. The name carries
     * a timestamp to the second, e.g. pre-authme-migration-20240101-120000.db, and a second run in
     * the same second replaces that file.
     */
    private boolean createBackup() {
        try {
            File dbFile = new File(plugin.getDataFolder(), "database.db");
            if (!dbFile.exists()) {
                plugin.getLogger().warning("No database file found to backup");
                return true; // Continue anyway
            }
            
            File backupsDir = new File(plugin.getDataFolder(), "backups");
            if (!backupsDir.exists()) {
                backupsDir.mkdirs();
            }
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String timestamp = sdf.format(new Date());
            File backupFile = new File(backupsDir, "pre-authme-migration-" + timestamp + ".db");
            
            Files.copy(dbFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            
            plugin.getLogger().info("Backup created: " + backupFile.getAbsolutePath());
            return true;
            
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to create backup: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * The fixed-name log is deleted and recreated, so each run starts with an empty log and the
     * previous run's log is lost.
     */
    private File createLogFile() throws IOException {
        File logsDir = new File(plugin.getDataFolder(), "logs");
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }
        
        File logFile = new File(logsDir, "authme-migration.log");
        if (logFile.exists()) {
            logFile.delete();
        }
        
        logFile.createNewFile();
        return logFile;
    }
}
