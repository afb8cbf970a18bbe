/*
 * Encrypts and decrypts strings with AES-128 in CBC mode with PKCS5 padding, and registers the
 * Bouncy Castle provider once when the class loads. Each key is derived from a secret string by
 * hashing, and each encryption draws a fresh random IV. That IV is prepended to the ciphertext
 * before Base64 encoding so that decryptString can split it off again. Overloads without a secret
 * use DEFAULT_KEY, and every checked failure is rethrown as RuntimeException.
 */
package com.meldavik.vms.util.crypto;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a 16 byte iv and combines that with string
 * encrypted using AES/CBC cipher transformer and returns the string
 * base 64 encoded.
 */
public class CryptoUtil {
    /**
     * Secret used by the one-argument overloads; text encrypted with it can be read by
     * decryptString(String) only while this value stays the same.
     */
    public static final String DEFAULT_KEY = "REPLACE_WITH_DEFAULT_KEY";
    private static final Logger LOG = LoggerFactory.getLogger(CryptoUtil.class);
    private static final AtomicBoolean providerSet = new AtomicBoolean(false);
    private static final String CIPHER_TRANSFORM = "AES/CBC/PKCS5Padding";
    private static final String KEY_ALGORITHM = "AES";
    private static final String KEY_HASH_ALGORITHM = "SHA-1";
    private static final int KEY_SIZE_BITS = 128;
    private static final int IV_SIZE_BYTES = 16;
    static {
        LOG.info("Initializing Crypto");
        initializeCrypto();
    }
    private CryptoUtil() { /* NOOP */ }

    public static void initializeCrypto() {
        // compareAndSet lets only the first caller register the provider, whether that is this
        // class's static initializer or PublicKeyInfrastructureUtil's.
        if (providerSet.compareAndSet(false, true)) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static String encryptString(String s) {
        return encryptString(s, DEFAULT_KEY);
    }

    public static String encryptString(String s, String secret) {
        try {
            SecretKeySpec secretKey = getKeyFromSecret(secret);
            IvParameterSpec iv = getInitVector(IV_SIZE_BYTES);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

            // The output is Base64 of the IV followed by the ciphertext, and the random IV makes
            // two encryptions of the same text differ. For 5 bytes of UTF-8 input the padded
            // ciphertext is 16 bytes, so 32 bytes encode to 44 characters.
            return new String(Base64.encode(Bytes.concat(iv.getIV(), cipher.doFinal(s.getBytes(Charsets.UTF_8)))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String decryptString(String s) {
        return decryptString(s, DEFAULT_KEY);
    }

    public static String decryptString(String s, String secret) {
        try {
            SecretKeySpec secretKey = getKeyFromSecret(secret);
            byte[] encodedBytes = Base64.decode(s.getBytes(Charsets.UTF_8));
            // Requires at least one byte after the 16-byte IV; shorter input fails with
            // IllegalStateException, which is wrapped below like every other failure.
            Preconditions.checkState(encodedBytes.length > IV_SIZE_BYTES);
            byte[] ivBytes = Arrays.copyOfRange(encodedBytes, 0, IV_SIZE_BYTES);

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
            return new String(cipher.doFinal(Arrays.copyOfRange(encodedBytes, IV_SIZE_BYTES, encodedBytes.length)),
                    Charsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static IvParameterSpec getInitVector(int size) {
        byte[] randomBytes = new byte[size];
        SecureRandom random = new SecureRandom();
        random.nextBytes(randomBytes);
        return new IvParameterSpec(randomBytes);
    }


    private static SecretKeySpec getKeyFromSecret(String secret) throws NoSuchAlgorithmException {
        if (secret == null) {
            throw new RuntimeException("Null secrets are not allowed");
        }

        MessageDigest sha = MessageDigest.getInstance(KEY_HASH_ALGORITHM);
        // SHA-1 yields 20 bytes and copyOf keeps the first 16 to fit the 128-bit key size, so the
        // same secret always gives the same key.
        byte[] key = Arrays.copyOf(sha.digest(secret.getBytes(Charsets.UTF_8)), KEY_SIZE_BITS / 8);
        return new SecretKeySpec(key, KEY_ALGORITHM);
    }


}
