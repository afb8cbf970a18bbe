package com.meldavik.vms.util.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class CryptoTest {

    @Test
    void passwordKeysAreTheSameForTheSamePasswordOnly() {
        String key = HashUtil.getPBKDF2Hash("admin123");
        assertEquals(key, HashUtil.getPBKDF2Hash("admin123"));
        assertNotEquals(key, HashUtil.getPBKDF2Hash("admin124"));
        assertEquals(64, Base64.getDecoder().decode(key).length);
    }

    @Test
    void exportSigningCertificateSignsOnlyAndSurvivesPkcs12() {
        CertificateAndKey certAndKey = PublicKeyInfrastructureUtil
                .generateSelfSignedCertForSigningFiles("sys-1 Exports", "VMS", "Example Co");
        X509Certificate cert = (X509Certificate) certAndKey.getCertificateChain()[0];
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=sys-1 Exports"));
        // digitalSignature and nonRepudiation set, keyEncipherment and certificate signing not.
        boolean[] usage = cert.getKeyUsage();
        assertTrue(usage[0] && usage[1] && !usage[2] && !usage[5]);

        byte[] pkcs12 = PublicKeyInfrastructureUtil.getCertAsPkcs12(certAndKey, "secret");
        CertificateAndKey read = PublicKeyInfrastructureUtil
                .readCertificateFromPkcs12(new ByteArrayInputStream(pkcs12), "secret").get();
        assertEquals(cert, read.getCertificateChain()[0]);
        assertArrayEquals(certAndKey.getKey().getEncoded(), read.getKey().getEncoded());
    }
}
