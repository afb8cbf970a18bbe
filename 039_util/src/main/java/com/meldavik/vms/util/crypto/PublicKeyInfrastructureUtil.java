/*
 * Creates self-signed RSA certificates and moves certificates and private keys between KeyStore
 * objects, files, streams and PKCS#12 bytes. generateCert builds a CertificateAndKey,
 * addCertificateAndKey stores it under an alias, writeKeyStore persists it, and loadKeyStore or
 * getKeyStoreFromStream read it back. getCertificateAndKey and readCertificateFromPkcs12 pull the
 * pair out again, while getCertAsPkcs12 encodes it directly. Most failures surface as
 * RuntimeException.
 */
package com.meldavik.vms.util.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublicKeyInfrastructureUtil {

    private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000L;
    /**
     * Both bounds are fixed once at class load, so every certificate made in a process shares
     * them: valid from 365 days before load until 200 years of 365 days after it.
     */
    private static final Date DONT_EXPIRE = new Date(System.currentTimeMillis() + 200L * 365L * MILLIS_IN_DAY);
    private static final Date LAST_YEAR = new Date(System.currentTimeMillis() - 365L * MILLIS_IN_DAY);
    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_LENGTH = 4096;
    private static final String SIGNATURE_ALGORITHM = "SHA256WithRSA";
    private static final Logger LOG = LoggerFactory.getLogger(PublicKeyInfrastructureUtil.class);

    static {
        // Makes sure the Bouncy Castle provider is registered; calling this again after
        // CryptoUtil's own initializer has no further effect.
        CryptoUtil.initializeCrypto();
    }

    private PublicKeyInfrastructureUtil() {}

    /**
     * Generates a certificate without a key usage extension and puts it, with its private key,
     * into a new in-memory keystore of the default type. The password protects the key entry, and
     * nothing is written to disk.
     */
    public static KeyStore generateCertWithKeyStore(String commonName, String organizationalUnit, String organization,
                                                    String alias, String password) {
        CertificateAndKey certAndKey = generateCert(commonName, organizationalUnit, organization);
        KeyStore keyStore = newEmptyKeyStore();
        addCertificateAndKey(keyStore, certAndKey, alias, password);
        return keyStore;
    }

    public static CertificateAndKey generateCert(String commonName, String organizationalUnit, String organization) {
        return generateCert(commonName, organizationalUnit, organization, null);
    }

    /**
     * A self-signed certificate whose key may only sign (digital signature, non-repudiation), for
     * signing files such as exports.
     */
    public static CertificateAndKey generateSelfSignedCertForSigningFiles(String commonName, String organizationalUnit,
                                                                          String organization) {
        return generateCert(commonName, organizationalUnit, organization,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
    }

    /**
     * Issuer and subject are the same name, so the certificate is self-signed with its own private
     * key. It is then checked against the current time and its own public key before being
     * returned as a one-element chain. A null keyUsage leaves that extension out; otherwise it is
     * added as critical.
     */
    private static CertificateAndKey generateCert(String commonName, String organizationalUnit, String organization,
                                                  KeyUsage keyUsage) {
        KeyPair keyPair = generateRsaKeyPair();
        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        // RDNs appear in the order they are added: CN, then O, then OU.
        nameBuilder.addRDN(BCStyle.CN, commonName);
        nameBuilder.addRDN(BCStyle.O, organization);
        nameBuilder.addRDN(BCStyle.OU, organizationalUnit);
        X500Name issuerName = nameBuilder.build();
        X500Name ownerName = issuerName;
        // nextInt yields 0 to Integer.MAX_VALUE - 1, so adding 1 gives a positive serial from 1 to
        // 2147483647.
        BigInteger serial = BigInteger.valueOf(new Random().nextInt(Integer.MAX_VALUE) + 1L);
        X509v3CertificateBuilder certBuilder =
                new JcaX509v3CertificateBuilder(issuerName, serial, LAST_YEAR, DONT_EXPIRE, ownerName, keyPair.getPublic());
        try {
            // This is the same identifier that getCertAsPkcs12 later uses as the local key id,
            // since both come from createSubjectKeyIdentifier on the public key.
            certBuilder.addExtension(Extension.subjectKeyIdentifier, false, createSubjectKeyIdentifier(keyPair.getPublic()));
            if (keyUsage != null) {
                certBuilder.addExtension(Extension.keyUsage, true, keyUsage);
            }
            ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certBuilder.build(signer));
            // checkValidity throws if now lies outside the validity window, and verify throws if
            // the signature does not match; either is wrapped and rethrown.
            cert.checkValidity(new Date());
            cert.verify(keyPair.getPublic());
            return new CertificateAndKey(new Certificate[]{ cert }, keyPair.getPrivate());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static KeyStore newEmptyKeyStore() {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password sets up an empty store, and a KeyStore must
            // be loaded before entries can be added.
            ks.load(null, null);
            return ks;
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    public static void writeKeyStore(File file, KeyStore keyStore, String password, boolean overwrite) {
        // With overwrite false, an existing file is left untouched and the call returns silently.
        if (!file.exists() || overwrite) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                keyStore.store(fos, password.toCharArray());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static boolean canLoadKeyStore(File file, String password) {
        try {
            // Any exception from loading, such as a missing file or a failed password check, makes
            // this return false.
            loadKeyStore(file, password);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static KeyStore loadKeyStore(File file, String password) {
        try (FileInputStream fis = new FileInputStream(file)) {
            // Uses the JVM's default keystore type, the same one newEmptyKeyStore uses, so a file
            // written from such a store by writeKeyStore loads here.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(fis, password.toCharArray());
            return ks;
        } catch (IOException| KeyStoreException | CertificateException |
                NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static SubjectKeyIdentifier createSubjectKeyIdentifier(Key key) throws IOException, NoSuchAlgorithmException {
        // A public key's encoded form is the DER SubjectPublicKeyInfo structure; it is parsed
        // here, and the identifier is derived from it.
        try (ASN1InputStream is = new ASN1InputStream(new ByteArrayInputStream(key.getEncoded()))) {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(is.readObject());
            return new JcaX509ExtensionUtils().createSubjectKeyIdentifier(info);
        }
    }

    private static KeyPair generateRsaKeyPair() {
        KeyPairGenerator keyPairGenerator;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            // 4096-bit modulus, seeded by a fresh SecureRandom for each key pair.
            keyPairGenerator.initialize(KEY_LENGTH, new SecureRandom());
            return keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a PKCS#12 blob. chain[0] becomes a cert bag with a friendly name and local key id,
     * the other chain entries become plain bags, and the private key goes into a bag encrypted
     * under the password with PBE SHA and triple DES. The key bag and the first cert bag share the
     * local key id, so readers can pair them. The chain must hold at least one X509Certificate and
     * the key must be a PrivateKey; otherwise the resulting exception is wrapped.
     */
    public static byte[] getCertAsPkcs12(CertificateAndKey certAndKey, String password) {
        try {
            Certificate[] chain = certAndKey.getCertificateChain();
            PKCS12SafeBag[] certs = new PKCS12SafeBag[chain.length];
            // Fills indexes from the end down to 1, and index 0 is filled below; for a
            // two-certificate chain only certs[1] is built here.
            for (int i = certs.length - 1; i > 0; i--) {
                PKCS12SafeBagBuilder caBagBuilder = new JcaPKCS12SafeBagBuilder((X509Certificate) chain[i]);
                certs[i] = caBagBuilder.build();
            }
            PKCS12SafeBagBuilder certBagBuilder = new JcaPKCS12SafeBagBuilder((X509Certificate) chain[0]);
            certBagBuilder.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute,
                    new DERBMPString("User Certificate"));

            SubjectKeyIdentifier subjectKeyId = createSubjectKeyIdentifier(chain[0].getPublicKey());
            certBagBuilder.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, subjectKeyId);
            certs[0] = certBagBuilder.build();

            OutputEncryptor encOut = new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
                    .build(password.toCharArray());

            PKCS12SafeBagBuilder keyBagBuilder = new JcaPKCS12SafeBagBuilder((PrivateKey) certAndKey.getKey(), encOut);
            keyBagBuilder.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute,
                    new DERBMPString("User Key"));
            keyBagBuilder.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, subjectKeyId);

            PKCS12PfxPduBuilder pfxPduBuilder = new PKCS12PfxPduBuilder();
            // The key bag, already encrypted on its own, goes into a plain data section, while the
            // cert bags go into a password-encrypted section.
            pfxPduBuilder.addData(keyBagBuilder.build());
            pfxPduBuilder.addEncryptedData(new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
                            .build(password.toCharArray()), certs);
            // Adds a password-based integrity MAC over the content; "DL" asks for definite-length
            // encoding.
            PKCS12PfxPdu pfx = pfxPduBuilder.build(new JcePKCS12MacCalculatorBuilder(), password.toCharArray());
            return pfx.getEncoded("DL");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the store as PKCS#12, using the same password for the store and the key. It returns
     * the entry of the first alias, in enumeration order, that reads without a KeyStoreException.
     * getCertificateChain and getKey return null for an alias that is not a key entry, and those
     * nulls are passed to CertificateAndKey. Any other failure stops the scan and is rethrown, and
     * an empty store gives an empty Optional.
     */
    public static Optional<CertificateAndKey> readCertificateFromPkcs12(InputStream pkcs12InputStream, String password) {
        try {
            KeyStore ks = KeyStore.getInstance("pkcs12");
            ks.load(pkcs12InputStream, password.toCharArray());
            List<String> aliases = Collections.list(ks.aliases());
            for(String alias  : aliases) {
                try {
                    Certificate[] chain = ks.getCertificateChain(alias);
                    Key key = ks.getKey(alias, password.toCharArray());
                    return Optional.of(new CertificateAndKey(chain, key));
                } catch (KeyStoreException e) {
                    LOG.warn("Failed to read entry from alias {}", alias);
                }
            }
            return Optional.empty();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Optional<CertificateAndKey> getCertificateAndKey(KeyStore keyStore, String password) {
        try {
            // Returns the first alias's entry; unlike readCertificateFromPkcs12, a failure on that
            // entry is rethrown rather than skipped, and later aliases are never examined.
            List<String> aliases = Collections.list(keyStore.aliases());
            for (String alias : aliases) {
                try {
                    Key key = keyStore.getKey(alias, password.toCharArray());
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    CertificateAndKey certAndKey = new CertificateAndKey(chain, key);
                    return Optional.of(certAndKey);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return Optional.empty();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Optional<CertificateAndKey> getCertificateAndKey(KeyStore keyStore, String alias, String password) {
        try {
            // An absent alias gives an empty Optional; for a certificate-only alias getKey returns
            // null, and that null is passed on as the key.
            if (!keyStore.containsAlias(alias)) {
                return Optional.empty();
            }
            Certificate[] chain = keyStore.getCertificateChain(alias);
            Key key = keyStore.getKey(alias, password.toCharArray());
            CertificateAndKey certAndKey = new CertificateAndKey(chain, key);
            return Optional.of(certAndKey);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void addCertificateAndKey(KeyStore keyStore, CertificateAndKey certAndKey, String alias,
                                            String password) {
        try {
            // setKeyEntry replaces any entry already under the alias, and the password protects
            // this entry, not the store.
            keyStore.setKeyEntry(alias, certAndKey.getKey(), password.toCharArray(), certAndKey.getCertificateChain());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static KeyStore getKeyStoreFromStream(InputStream inputStream, String password) {
        // Defaults the store type to PKCS#12.
        return getKeyStoreFromStream(inputStream, "pkcs12", password);
    }

    public static KeyStore getKeyStoreFromStream(InputStream inputStream, String type, String password) {
        try {
            // type is a KeyStore type name; an unknown name or a failed load is wrapped as
            // RuntimeException.
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(inputStream, password.toCharArray());
            return ks;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
