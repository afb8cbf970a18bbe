package com.meldavik.vms.auth.api;

/**
 * How a user's password is stored. Local users keep a salted PBKDF2 digest (HMAC-SHA512, 512-bit
 * key, 100 iterations, as the name says); internal users whose password the system itself must
 * present elsewhere keep it AES-128 encrypted. The name is what the database holds.
 */
public enum PasswordType {
    HASH_PBKDF2_512_100(false),
    AES_128(false);

    private final boolean needsMigration;

    PasswordType(boolean needsMigration) {
        this.needsMigration = needsMigration;
    }

    /**
     * @return whether a password stored this way is to be stored again the current way at the next
     *         successful login, when the cleartext is at hand
     */
    public boolean needsMigration() {
        return needsMigration;
    }
}
