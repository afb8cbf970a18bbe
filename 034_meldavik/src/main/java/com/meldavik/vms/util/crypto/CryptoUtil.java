/*
 * Configures the security providers once per class load and offers AES-CBC string encryption plus
 * the TLS cipher-suite and protocol settings. The static initializer runs in a fixed order: it
 * sets the RSA property, decides FIPS mode from an environment variable or the Windows registry,
 * installs the Bouncy Castle providers, and checks the JCE key-length policy. It then derives the
 * allowed suites. encryptString and decryptString share one format: a random 16-byte IV followed
 * by the ciphertext, Base64-encoded, with the AES key cut from a hash of the secret.
 */
package com.meldavik.vms.util.crypto;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;
import com.meldavik.vms.util.platform.SystemUtils;
import com.meldavik.vms.util.platform.WinRegistry;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoUtil {

  public static final String DEFAULT_KEY = "DEFAULT_KEY_PLACEHOLDER";
  private static final Logger LOG = LoggerFactory.getLogger(CryptoUtil.class);
  /**
   * Makes initializeCrypto install providers only once, even when it is called again from outside
   * after the static initializer.
   */
  private static final AtomicBoolean providerSet = new AtomicBoolean(false);
  private static final String CIPHER_TRANSFORM = "AES/CBC/PKCS5Padding";
  private static final String KEY_ALGORITHM = "AES";
  private static final String KEY_HASH_ALGORITHM = "SHA-1";
  private static final String SHA_256_KEY_HASH_ALGORITHM = "SHA-256";
  /**
   * 128 bits means the first 16 digest bytes are kept: SHA-1 gives 20 bytes and SHA-256 gives 32,
   * and both are truncated to 16.
   */
  private static final int KEY_SIZE_BITS = 128;
  private static final int IV_SIZE_BYTES = 16;
  private static final String ENABLED_PROTOCOL = "TLSv1.2";
  private static final boolean fipsEnabled;
  private static final boolean isRestrictedPolicy;

  /**
   * In FIPS mode this list is used as is, without checking it against supportedCipherSuites.
   */
  private static final String[] ALWAYS_ALLOWED_FIPS_CIPHER_SUITES = new String[] {
      "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
      "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
      "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
      "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
      "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
      "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
      "TLS_RSA_WITH_AES_128_CBC_SHA256",
      "TLS_RSA_WITH_AES_128_CCM",
      "TLS_RSA_WITH_AES_128_GCM_SHA256"
  };

  /**
   * These AES-256 suites are added only when the JCE policy allows 256-bit keys.
   */
  private static final String[] UNRESTRICTED_ONLY_FIPS_CIPHER_SUITES = new String[] {
      "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
      "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
      "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
      "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
      "TLS_RSA_WITH_AES_256_CBC_SHA256",
      "TLS_RSA_WITH_AES_256_CCM",
      "TLS_RSA_WITH_AES_256_GCM_SHA384",
  };

  private static final String[] supportedCipherSuites;
  /**
   * Although not final, it is assigned only in the static initializer.
   */
  private static String[] allowedCipherSuites;

  static {
    LOG.info("Initializing Crypto");

    // The property is set before initializeCrypto constructs the Bouncy Castle providers.
    enableRsaMultiUse();

    // fipsEnabled must be assigned before initializeCrypto, which reads it to decide where the
    // providers go.
    fipsEnabled = isFipsEnabled();
    LOG.info("FIPS enabled is {}", fipsEnabled);

    initializeCrypto();

    try {
      // A restricted JCE policy caps the AES key length below 256 bits.
      isRestrictedPolicy = Cipher.getMaxAllowedKeyLength("AES") < 256;
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Cannot check if JRE has unrestricted policy", e);
    }
    LOG.info("Java restricted security policy is {}", isRestrictedPolicy);

    supportedCipherSuites = ((SSLSocketFactory) SSLSocketFactory.getDefault()).getSupportedCipherSuites();

    // FIPS mode uses the fixed suite lists; otherwise the JVM's supported suites are filtered.
    if (fipsEnabled) {
      if (isRestrictedPolicy) {
        allowedCipherSuites = ALWAYS_ALLOWED_FIPS_CIPHER_SUITES;
      } else {
        allowedCipherSuites = ArrayUtils.addAll(
            ALWAYS_ALLOWED_FIPS_CIPHER_SUITES, UNRESTRICTED_ONLY_FIPS_CIPHER_SUITES);
      }
    } else {
      List<String> allowedCiphers = new ArrayList<>();
      // The whole name must match and the test is case-sensitive. For example
      // TLS_RSA_WITH_RC4_128_SHA is dropped and TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is kept.
      Pattern excludeCipherPattern = Pattern.compile(".*RC4.*|.*anon.*|.*NULL.*");
      for (String supportedCipher : supportedCipherSuites) {
        Matcher m = excludeCipherPattern.matcher(supportedCipher);
        if (!m.matches()) {
          allowedCiphers.add(supportedCipher);
        }
      }
      allowedCipherSuites = allowedCiphers.toArray(new String[0]);
    }

    LOG.info("Successfully intialized Crypto");
  }

  private static void enableRsaMultiUse() {
    System.setProperty("org.bouncycastle.rsa.allow_multi_use", "true");
  }

  private CryptoUtil() {
    // Do nothing
  }

  public static void initializeCrypto() {
    // Only the first caller flips the flag; later calls do nothing, even after
    // disableFipsForMigrationOnly has removed the providers.
    if (providerSet.compareAndSet(false, true)) {
      if (fipsEnabled) {
        // Positions 1 and 2 put these providers ahead of the JDK's own in lookups such as
        // Cipher.getInstance.
        Security.insertProviderAt(new BouncyCastleFipsProvider(), 1);
        Security.insertProviderAt(new BouncyCastleJsseProvider("fips:BCFIPS"), 2);

        Security.setProperty("ssl.KeyManagerFactory.algorithm", "PKIX");

        Security.setProperty("keystore.type", "PKCS12");
      } else {
        // Appended at the end of the provider list, so JDK providers still win for the algorithms
        // they implement.
        Security.addProvider(new BouncyCastleFipsProvider());
        Security.addProvider(new BouncyCastleJsseProvider("fips:BCFIPS"));
      }
    }
  }

  private static boolean isFipsEnabled() {
    // parseBoolean is true only for "true" in any case; an unset variable gives null and so false.
    if (Boolean.parseBoolean(System.getenv("VMSFIPS"))) {
      return true;
    } else if (SystemUtils.IS_WINDOWS) {
      // -2147483646 is HKEY_LOCAL_MACHINE
      return WinRegistry.readDWORD(-2147483646,
              "System\\CurrentControlSet\\Control\\Lsa\\FipsAlgorithmPolicy", "Enabled")
              .map(l -> l == 1L).orElse(false);
    }
    return false;
  }

  public static void disableFipsForMigrationOnly() {
    // Removes both providers by name; providerSet stays true, so initializeCrypto will not add
    // them back.
    Security.removeProvider("BCJSSE");
    Security.removeProvider("BCFIPS");
  }

  public static String encryptString(String s) {
    return encryptString(s, DEFAULT_KEY);
  }

  public static String encryptString(String s, String secret) {
    // Defaults to the SHA-1 key hash, so decryption must use the same flag.
    return encryptString(s, secret, false);
  }

  public static String encryptString(String s, String secret, boolean useSHA256ToHashSecret) {
    try {
      SecretKeySpec secretKey = getKeyFromSecret(secret, useSHA256ToHashSecret);
      IvParameterSpec iv = getInitVector(IV_SIZE_BYTES);
      Cipher cipher = getCipherEncrypt(secretKey, iv);
      // Output bytes 0-15 are the IV and the rest is ciphertext. For example, 5 input bytes pad to
      // one 16-byte block, giving 32 bytes and 44 Base64 characters.
      return new String(Base64.encode(Bytes.concat(iv.getIV(), cipher.doFinal(s.getBytes(Charsets.UTF_8)))));
    } catch (Exception e) {
      // Checked exceptions from the key, cipher and encoding steps are rethrown as
      // RuntimeException.
      throw new RuntimeException(e);
    }
  }

  public static String decryptString(String s) {
    return decryptString(s, DEFAULT_KEY);
  }

  public static String decryptString(String s, String secret) {
    return decryptString(s, secret, false);
  }

  public static String decryptString(String s, String secret, boolean useSHA256ToHashSecret) {
    try {
      SecretKeySpec secretKey = getKeyFromSecret(secret, useSHA256ToHashSecret);
      byte[] encodedBytes = Base64.decode(s.getBytes(Charsets.UTF_8));
      // At 16 bytes or fewer there is no ciphertext after the IV; the resulting
      // IllegalStateException is wrapped by the catch below.
      Preconditions.checkState(encodedBytes.length > IV_SIZE_BYTES);
      byte[] ivBytes = Arrays.copyOfRange(encodedBytes, 0, IV_SIZE_BYTES);
      Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
      // A wrong secret or hash flag usually fails here on padding and surfaces as a wrapped
      // RuntimeException.
      return new String(cipher.doFinal(Arrays.copyOfRange(encodedBytes, IV_SIZE_BYTES, encodedBytes.length)),
          Charsets.UTF_8);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static IvParameterSpec getInitVector(int size) {
    byte[] randomBytes = new byte[size];
    // A fresh SecureRandom fills the IV on each call, so two encryptions of the same text differ.
    SecureRandom random = new SecureRandom();
    random.nextBytes(randomBytes);
    return new IvParameterSpec(randomBytes);
  }

  private static SecretKeySpec getKeyFromSecret(String secret, boolean useSHA256ToHashKey)
      throws NoSuchAlgorithmException {
    if (secret == null) {
      throw new RuntimeException("Null secrets are not allowed");
    }
    return getKeyFromSecret(secret.getBytes(Charsets.UTF_8), useSHA256ToHashKey);
  }

  private static SecretKeySpec getKeyFromSecret(byte[] secretBytes, boolean useSHA256ToHashKey)
      throws NoSuchAlgorithmException {
    MessageDigest sha =
        MessageDigest.getInstance(useSHA256ToHashKey ? SHA_256_KEY_HASH_ALGORITHM : KEY_HASH_ALGORITHM);
    // Keeps the first KEY_SIZE_BITS / Byte.SIZE = 16 bytes of the digest.
    byte[] key = Arrays.copyOf(sha.digest(secretBytes), KEY_SIZE_BITS / Byte.SIZE);
    return new SecretKeySpec(key, KEY_ALGORITHM);
  }

  /**
   * Always derives the key with SHA-1, as encryptString does by default; the caller keeps the IV,
   * since it is not prepended to the output.
   */
  public static Cipher getCipherEncrypt(byte[] passwordBytes, byte[] iv)
      throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
    SecretKeySpec secretKeySpec = getKeyFromSecret(passwordBytes, false);
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    return getCipherEncrypt(secretKeySpec, ivSpec);
  }

  public static Cipher getCipherDecrypt(byte[] passwordBytes, byte[] iv)
      throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
    // Uses the same SHA-1 key derivation as getCipherEncrypt, so a cipher pair built from the same
    // password bytes and IV round-trips.
    SecretKeySpec secretKeySpec = getKeyFromSecret(passwordBytes, false);
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
    return cipher;
  }

  private static Cipher getCipherEncrypt(SecretKeySpec secretKeySpec, IvParameterSpec ivSpec)
      throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
    Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);
    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
    return cipher;
  }

  public static String[] getAllowedCipherSuites() {
    // Returns the shared array itself, not a copy.
    return allowedCipherSuites;
  }

  public static String[] getSupportedCipherSuites() {
    // This is the JVM default socket factory's list, read once in the static initializer.
    return supportedCipherSuites;
  }

  public static boolean isRestrictedPolicy() {
    return isRestrictedPolicy;
  }

  public static String getEnabledProtocol() {
    return ENABLED_PROTOCOL;
  }
}
