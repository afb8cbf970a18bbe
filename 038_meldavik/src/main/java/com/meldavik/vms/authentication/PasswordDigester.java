package com.meldavik.vms.authentication;

import com.meldavik.vms.auth.api.PasswordType;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Stores and checks user passwords in the form their {@link PasswordType} names: a salted PBKDF2
 * digest, or the AES-128 encrypted password. Also keeps LDAP passwords in the login cache only as
 * salted digests.
 */
final class PasswordDigester {

    private static final PasswordType CURRENT_TYPE = PasswordType.HASH_PBKDF2_512_100;
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA512";
    private static final int KEY_BITS = 512;
    private static final int KEY_ITERATIONS = 100;
    private static final int SALT_BYTES = 16;
    private static final String CACHE_SEPARATOR = "$";

    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordDigester() {
    }

    /**
     * Whether the cleartext password is the user's. A user without a stored password matches none.
     */
    static boolean passwordMatches(UserInfo user, String password) {
        if (!user.getPassword().isPresent() || password == null) {
            return false;
        }
        String stored = user.getPassword().get();
        if (typeOf(user) == PasswordType.AES_128) {
            return constantTimeEquals(CryptoUtil.decryptString(stored), password);
        }
        return user.getPasswordSalt().isPresent()
                && constantTimeEquals(digest(password, user.getPasswordSalt().get()), stored);
    }

    /**
     * Stores the password the current way, for a user whose stored form needs migration.
     */
    static void migratePassword(UserInfo user, String password) {
        String salt = newSalt();
        user.setPasswordType(CURRENT_TYPE);
        user.setPasswordSalt(salt);
        user.setPassword(digest(password, salt));
    }

    static void setPasswordFields(UserInfo.Builder builder, String password, PasswordType passwordType) {
        if (passwordType == PasswordType.AES_128) {
            builder.passwordType(passwordType).passwordSalt(null).password(CryptoUtil.encryptString(password));
        } else {
            String salt = newSalt();
            builder.passwordType(passwordType).passwordSalt(salt).password(digest(password, salt));
        }
    }

    /**
     * Replaces the user's password, keeping the way it is stored.
     */
    static void setPasswordFields(UserInfo user, String password) {
        if (typeOf(user) == PasswordType.AES_128) {
            user.setPasswordSalt(null);
            user.setPassword(CryptoUtil.encryptString(password));
        } else {
            String salt = newSalt();
            user.setPasswordType(typeOf(user));
            user.setPasswordSalt(salt);
            user.setPassword(digest(password, salt));
        }
    }

    /**
     * @return a salted digest of the password to keep in a cache instead of the cleartext
     */
    static String getPasswordForCache(String password) {
        String salt = newSalt();
        return salt + CACHE_SEPARATOR + digest(password, salt);
    }

    static boolean matchesCachedPassword(String cachedPassword, String password) {
        int separator = cachedPassword.indexOf(CACHE_SEPARATOR);
        if (separator < 0 || password == null) {
            return false;
        }
        String salt = cachedPassword.substring(0, separator);
        return constantTimeEquals(digest(password, salt), cachedPassword.substring(separator + 1));
    }

    private static PasswordType typeOf(UserInfo user) {
        // Rows written before the type was stored hold a digest
        return user.getPasswordType() == null ? CURRENT_TYPE : user.getPasswordType();
    }

    private static String newSalt() {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        return Hex.encodeHexString(salt);
    }

    private static String digest(String password, String salt) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                KEY_ITERATIONS, KEY_BITS);
        try {
            return Hex.encodeHexString(SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot digest password", e);
        } finally {
            spec.clearPassword();
        }
    }

    private static boolean constantTimeEquals(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
