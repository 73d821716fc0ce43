package com.quasatro.sparklogin.migration;

/**
 * Supported hash types for AuthMe migration
 */
public enum AuthMeHashType {
    BCRYPT,
    AUTHME_SHA256,
    AUTHME_BCRYPT;
    
    /**
     * Convert string to AuthMeHashType
     */
    public static AuthMeHashType fromString(String value) {
        // Null and unknown names both map to BCRYPT instead of failing.
        if (value == null) return BCRYPT;
        
        try {
            // The match is case-insensitive because the input is upper-cased before valueOf.
            return valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BCRYPT;
        }
    }
    
    /**
     * Convert to database string value
     */
    public String toDatabaseString() {
        // The stored value is the constant name, so renaming a constant changes what fromString
        // accepts back.
        return this.name();
    }
}
