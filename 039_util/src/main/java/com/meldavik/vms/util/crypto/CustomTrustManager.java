package com.meldavik.vms.util.crypto;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trusts every certificate chain, for talking to devices and servers that present self-signed
 * certificates; the chain is only logged.
 */
public class CustomTrustManager implements X509TrustManager {

    private static final Logger LOG = LoggerFactory.getLogger(CustomTrustManager.class);

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        logAccepted("client", chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        logAccepted("server", chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    private static void logAccepted(String side, X509Certificate[] chain) {
        if (LOG.isTraceEnabled() && chain != null && chain.length > 0) {
            LOG.trace("Accepting {} certificate {}", side, chain[0].getSubjectX500Principal());
        }
    }
}
