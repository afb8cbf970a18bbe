package com.meldavik.vms.util.smb;

import com.google.common.base.Preconditions;
import com.hierynomus.security.jce.JceSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.meldavik.vms.util.crypto.CryptoUtil;

import java.util.concurrent.TimeUnit;

/**
 * Helpers for UNC paths of the form {@code \\server\share\dir\file}, and the SMB client that
 * reaches them.
 */
public class RemoteFileUtils {

    private RemoteFileUtils() {
    }

    /**
     * The parts of a UNC path: the server, the share and the share-relative path (backslash
     * separated, empty for the root of the share).
     */
    public static class UrlParts {
        public final String server;
        public final String share;
        public final String path;

        UrlParts(String server, String share, String path) {
            this.server = server;
            this.share = share;
            this.path = path;
        }
    }

    /**
     * Turns every forward slash into a backslash, so "//server/share/a" becomes
     * "\\server\share\a". Local paths keep their meaning: "/var/a" becomes "\var\a", which does
     * not start with two backslashes.
     */
    public static String toUncFormat(String path) {
        return path.replace('/', '\\');
    }

    /**
     * Splits "\\server\share\a\b" into server "server", share "share" and path "a\b". A trailing
     * backslash is dropped from the path; a path with no share is rejected.
     */
    public static UrlParts parseUrl(String url) {
        String unc = toUncFormat(url);
        Preconditions.checkArgument(unc.startsWith("\\\\"), "Not a UNC path: %s", url);
        String[] parts = unc.substring(2).split("\\\\", 3);
        Preconditions.checkArgument(parts.length >= 2 && !parts[0].isEmpty() && !parts[1].isEmpty(),
                "UNC path needs a server and a share: %s", url);
        String path = parts.length == 3 ? parts[2] : "";
        while (path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
        }
        return new UrlParts(parts[0], parts[1], path);
    }

    /**
     * An SMB client whose cryptography (NTLM, signing) goes through the JCE providers, after
     * CryptoUtil has installed the BouncyCastle ones (SMB 3 signing needs AES-CMAC, which the JDK
     * lacks). A timeout of zero or more seconds applies to connecting and to each request; a
     * negative one keeps the client's defaults.
     */
    public static SMBClient newSmbClient(int timeoutInSeconds) {
        CryptoUtil.initializeCrypto();
        SmbConfig.Builder config = SmbConfig.builder().withSecurityProvider(new JceSecurityProvider());
        if (timeoutInSeconds >= 0) {
            config.withTimeout(timeoutInSeconds, TimeUnit.SECONDS).withSoTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        }
        return new SMBClient(config.build());
    }
}
