/*
 * Builds AES/CBC/PKCS5Padding ciphers for encrypting or decrypting from a password given as bytes.
 * Both factory methods derive the key through the same private helper and use the same fixed IV,
 * so a decrypting cipher reverses an encrypting one only when both get identical password bytes.
 */
package com.meldavik.vms.exports;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CryptoUtils {
    private static final int BITS_IN_BYTE = 8;
    private static final String SALT = "SALT_PLACEHOLDER";
    /**
     * The IV must encode to exactly 16 bytes in UTF-8, the AES block size, or cipher
     * initialisation throws InvalidAlgorithmParameterException.
     */
    private static final String IV = "0#-'[}/.?mnAAA&^";
    /**
     * 128 bits gives 128 / 8 = 16 key bytes, selecting AES-128.
     */
    private static final int KEY_LENGTH_BITS = 128;

    private static final String KEY_HASH_ALGORITHM = "SHA-1";

    private static final String ENCRYPTION_CIPHER = "AES/CBC/PKCS5Padding";
    private static final String ENCRYPTION_ALGORITHM = "AES";

    private CryptoUtils() {
    }

    public static Cipher getCipherEncrypt(byte[] passwordBytes)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] key = getKeyFromPassword(passwordBytes);
        // Each call builds and initialises a new Cipher, so callers never share cipher state.
        Cipher cipher = Cipher.getInstance(ENCRYPTION_CIPHER);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, ENCRYPTION_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    public static Cipher getCipherDecrypt(byte[] passwordBytes)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] key = getKeyFromPassword(passwordBytes);
        Cipher cipher = Cipher.getInstance(ENCRYPTION_CIPHER);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, ENCRYPTION_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    // NOTE: This does not produce an industry standard PBE algorithm; the key is the truncated SHA-1 digest of
    // salt followed by password.
    private static byte[] getKeyFromPassword(byte[] passwordBytes) throws NoSuchAlgorithmException {
        byte[] saltBytes = SALT.getBytes(StandardCharsets.UTF_8);

        // With an empty password the buffer holds only the salt bytes, so the key is still
        // derived.
        byte[] key = new byte[saltBytes.length + passwordBytes.length];
        System.arraycopy(saltBytes, 0, key, 0, saltBytes.length);
        System.arraycopy(passwordBytes, 0, key, saltBytes.length, passwordBytes.length);
        MessageDigest sha = MessageDigest.getInstance(KEY_HASH_ALGORITHM);
        key = sha.digest(key);
        // SHA-1 yields a 20-byte digest, and copyOf keeps its first 16 bytes.
        key = Arrays.copyOf(key, KEY_LENGTH_BITS / BITS_IN_BYTE);

        return key;
    }
}
