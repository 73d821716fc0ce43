package com.quasatro.sparklogin.auth;

import com.quasatro.sparklogin.SparkLoginPlugin;
import com.quasatro.sparklogin.database.model.Account;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Login sessions: a random token stored with the account, valid until its expiry.
 */
public class SessionManager {

    private final SparkLoginPlugin plugin;

    public SessionManager(SparkLoginPlugin plugin) {
        this.plugin = plugin;
    }

    /** Stores a new token expiring session.timeout-minutes from now, and completes with it. */
    public CompletableFuture<String> createSession(UUID uuid) {
        String token = UUID.randomUUID().toString();
        // With the default of 30 minutes, expiry is now + 1,800,000 ms.
        long expiry = System.currentTimeMillis() + plugin.getConfig().getLong("session.timeout-minutes", 30) * 60_000L;
        return plugin.getAccountDAO().updateSession(uuid, token, expiry).thenApply(stored -> token);
    }

    public boolean isSessionValid(Account account) {
        // An expiry equal to now already counts as expired. A reset account has a null token and
        // is never valid.
        return account.getSessionToken() != null && account.getSessionExpiry() > System.currentTimeMillis();
    }
}
