/*
 * An immutable value holding one stored account in the form the DAO reads and writes it. Every
 * field is set once in the constructor and exposed only through a getter. A change is therefore
 * made through a DAO save or update query, and a fresh Account is read afterwards.
 */
package com.quasatro.sparklogin.database.model;

import com.quasatro.sparklogin.migration.AuthMeHashType;

import java.util.UUID;

/**
 * One row of the accounts table. Times are epoch milliseconds; a null password hash or session token
 * means none is stored.
 */
public class Account {

    private final UUID uuid;
    private final String username;
    /**
     * Null after an administrator reset; AuthService's verification then returns false for any
     * password.
     */
    private final String passwordHash;
    private final long registeredAt;
    private final long lastLogin;
    private final String sessionToken;
    /**
     * Zero after a reset, and a session counts as valid only while this time lies in the future.
     */
    private final long sessionExpiry;
    /**
     * Set by resetPassword; on the next join the player sees the reset dialog instead of the login
     * dialog.
     */
    private final boolean requiresRegistration;
    private final String registrationIp;
    private final String lastLoginIp;
    /**
     * Selects the verifier for passwordHash; registration and password changes always store
     * BCRYPT.
     */
    private final AuthMeHashType hashType;

    public Account(UUID uuid, String username, String passwordHash, long registeredAt, long lastLogin,
                   String sessionToken, long sessionExpiry, boolean requiresRegistration,
                   String registrationIp, String lastLoginIp, AuthMeHashType hashType) {
        this.uuid = uuid;
        this.username = username;
        this.passwordHash = passwordHash;
        this.registeredAt = registeredAt;
        this.lastLogin = lastLogin;
        this.sessionToken = sessionToken;
        this.sessionExpiry = sessionExpiry;
        this.requiresRegistration = requiresRegistration;
        this.registrationIp = registrationIp;
        this.lastLoginIp = lastLoginIp;
        this.hashType = hashType;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public long getRegisteredAt() {
        return registeredAt;
    }

    public long getLastLogin() {
        return lastLogin;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public long getSessionExpiry() {
        return sessionExpiry;
    }

    public boolean isRequiresRegistration() {
        return requiresRegistration;
    }

    public String getRegistrationIp() {
        return registrationIp;
    }

    public String getLastLoginIp() {
        return lastLoginIp;
    }

    public AuthMeHashType getHashType() {
        return hashType;
    }
}
