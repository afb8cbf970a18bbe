package com.meldavik.vms.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * One-way hashes.
 */
public class HashUtil {

    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA512";
    private static final int PBKDF2_ITERATIONS = 100;
    private static final int PBKDF2_KEY_BITS = 512;
    // Password keys are compared between servers to see whether a device password changed without
    // sending the password, so every server must derive the same key: the salt is fixed.
    private static final byte[] PBKDF2_SALT = "com.meldavik.vms.password-key".getBytes(StandardCharsets.UTF_8);

    private HashUtil() {
    }

    /**
     * The PBKDF2 (HMAC-SHA512) key of a password, Base64 encoded. Equal passwords give equal keys.
     */
    public static String getPBKDF2Hash(String password) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), PBKDF2_SALT, PBKDF2_ITERATIONS, PBKDF2_KEY_BITS);
        try {
            byte[] key = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(key);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        } finally {
            spec.clearPassword();
        }
    }
}
