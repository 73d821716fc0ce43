package com.quasatro.sparklogin.migration;

import at.favre.lib.crypto.bcrypt.BCrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Recognises the password hashes that AuthMe stores and checks passwords against them.
 */
public final class AuthMeHashVerifier {

    /**
     * No instances; every member is static.
     */
    private AuthMeHashVerifier() {
    }

    /**
     * AUTHME_SHA256 for "$SHA$salt$hash", AUTHME_BCRYPT for bcrypt's $2a$, $2b$ and $2y$, null for
     * anything else.
     */
    public static AuthMeHashType detectHashType(String hash) {
        // Splitting "$SHA$salt$hash" on '$' gives four parts: an empty first part, "SHA", the salt
        // and the hash. A value with no salt, such as "$SHA$nosalt", gives three parts and returns
        // null.
        if (hash.startsWith("$SHA$") && hash.split("\\$").length == 4) {
            return AuthMeHashType.AUTHME_SHA256;
        }
        if (hash.startsWith("$2a$") || hash.startsWith("$2b$") || hash.startsWith("$2y$")) {
            return AuthMeHashType.AUTHME_BCRYPT;
        }
        return null;
    }

    /** AuthMe's SHA256: hex(sha256(hex(sha256(password)) + salt)). */
    public static boolean verifySha256(String password, String hash) {
        String[] parts = hash.split("\\$");
        if (parts.length != 4) {
            return false;
        }
        // The salt is appended to the hex text of the inner digest, not to the raw password.
        byte[] expected = sha256Hex(sha256Hex(password) + parts[2]).getBytes(StandardCharsets.UTF_8);
        // The stored hash is lowercased because HexFormat.of() emits lowercase. isEqual compares
        // every byte rather than stopping at the first mismatch.
        return MessageDigest.isEqual(expected, parts[3].toLowerCase().getBytes(StandardCharsets.UTF_8));
    }

    /** Bcrypt of any version; a malformed hash never matches. */
    public static boolean verifyBcrypt(String password, String hash) {
        try {
            return BCrypt.verifyer().verify(password.toCharArray(), hash.toCharArray()).verified;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String sha256Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
