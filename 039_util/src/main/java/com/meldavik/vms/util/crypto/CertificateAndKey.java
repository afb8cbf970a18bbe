package com.meldavik.vms.util.crypto;

import java.security.Key;
import java.security.cert.Certificate;

/**
 * A certificate chain (the subject's certificate first) together with the private key of its
 * first certificate, as stored under one key store alias.
 */
public class CertificateAndKey {

    private final Certificate[] certificateChain;
    private final Key key;

    public CertificateAndKey(Certificate[] certificateChain, Key key) {
        this.certificateChain = certificateChain;
        this.key = key;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public Key getKey() {
        return key;
    }
}
