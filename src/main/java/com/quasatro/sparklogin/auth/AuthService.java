package com.quasatro.sparklogin.auth;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.quasatro.sparklogin.SparkLoginPlugin;
import com.quasatro.sparklogin.database.model.Account;
import com.quasatro.sparklogin.migration.AuthMeHashType;
import com.quasatro.sparklogin.migration.AuthMeHashVerifier;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Password rules, hashing and checking, and the failed-login count of each UUID. Hashing and checking
 * run off the caller's thread.
 */
public class AuthService {

    /**
     * Only new hashes use this cost. Each bcrypt hash records its own cost, so raising this value
     * leaves stored hashes checkable.
     */
    private static final int BCRYPT_COST = 10;

    private final SparkLoginPlugin plugin;
    /**
     * A UUID with no failures has no entry. resetAttempts removes the entry rather than storing
     * zero.
     */
    private final Map<UUID, Integer> attempts = new ConcurrentHashMap<>();

    public AuthService(SparkLoginPlugin plugin) {
        this.plugin = plugin;
    }

    public void resetAttempts(UUID uuid) {
        attempts.remove(uuid);
    }

    /** Returns the count after this failure. */
    public int incrementAttempts(UUID uuid) {
        // merge is atomic on a ConcurrentHashMap, so failures that arrive at the same time are all
        // counted. The first failure stores 1, and the third returns 3.
        return attempts.merge(uuid, 1, Integer::sum);
    }

    /** Both configured bounds are inclusive. */
    public boolean isPasswordLengthValid(String password) {
        int min = plugin.getConfig().getInt("registration.min-password-length", 6);
        int max = plugin.getConfig().getInt("registration.max-password-length", 64);
        // With the defaults 6 and 64, lengths 6 and 64 pass and 5 and 65 fail. If min is set above
        // max, no password passes.
        return password.length() >= min && password.length() <= max;
    }

    /** Checks the password by the account's hash type; an account without a hash never matches. */
    public CompletableFuture<Boolean> verifyPassword(String password, Account account) {
        // Without an executor this runs on the common pool, not on the database thread.
        return CompletableFuture.supplyAsync(() -> {
            String hash = account.getPasswordHash();
            if (hash == null) {
                return false;
            }
            // Every type other than AUTHME_SHA256 is checked as bcrypt.
            return account.getHashType() == AuthMeHashType.AUTHME_SHA256
                    ? AuthMeHashVerifier.verifySha256(password, hash)
                    : AuthMeHashVerifier.verifyBcrypt(password, hash);
        });
    }

    /** Stores a new account (replacing a reset one) with a bcrypt hash, registered and logged in now. */
    public CompletableFuture<Account> registerNewAccount(UUID uuid, String name, String password, String ip) {
        // Hashing runs on the common pool. The save then runs on the database thread, and the
        // future completes only after the row is written.
        return CompletableFuture.supplyAsync(() -> hash(password)).thenCompose(hash -> {
            long now = System.currentTimeMillis();
            // The account starts with no session (token null, expiry 0) and does not require
            // registration. Both registration and last-login IP are the current ip.
            Account account = new Account(uuid, name, hash, now, now, null, 0L, false, ip, ip, AuthMeHashType.BCRYPT);
            return plugin.getAccountDAO().saveAccount(account).thenApply(saved -> account);
        });
    }

    /** Replaces an imported AuthMe hash by a bcrypt one, once the password is known to be right. */
    public CompletableFuture<Void> autoUpgradeHash(Account account, String password) {
        // An account that is already bcrypt is not written again.
        if (account.getHashType() == AuthMeHashType.BCRYPT) {
            return CompletableFuture.completedFuture(null);
        }
        return changePassword(account.getUuid(), password);
    }

    /** Stores a bcrypt hash of the password, of type BCRYPT. */
    public CompletableFuture<Void> changePassword(UUID uuid, String password) {
        return CompletableFuture.supplyAsync(() -> hash(password))
                .thenCompose(hash -> plugin.getAccountDAO().updatePassword(uuid, hash, AuthMeHashType.BCRYPT));
    }

    private static String hash(String password) {
        return BCrypt.withDefaults().hashToString(BCRYPT_COST, password.toCharArray());
    }
}
