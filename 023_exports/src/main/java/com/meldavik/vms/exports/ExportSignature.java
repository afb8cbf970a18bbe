package com.meldavik.vms.exports;

import com.google.common.base.Preconditions;
import com.meldavik.vms.exports.viewmodel.ExportSignatureException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Signs the content of an export with the export private key: the clip bytes that pass through
 * {@link #signStream(OutputStream)} and the files given to {@link #sign(Path...)}, in that order.
 * The signature is written to a temp file by {@link #writeSignature()}.
 */
class ExportSignature {

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private final Signature signature;
    private Path destination;

    ExportSignature(PrivateKey privateKey) throws ExportSignatureException {
        Preconditions.checkNotNull(privateKey);
        try {
            signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(privateKey);
        } catch (GeneralSecurityException ex) {
            throw new ExportSignatureException("Could not initialize the export signature", ex);
        }
    }

    /**
     * Wraps the stream so that every byte written through it is also signed.
     */
    OutputStream signStream(OutputStream out) {
        return new FilterOutputStream(out) {
            @Override
            public void write(int b) throws IOException {
                update(new byte[] {(byte) b}, 0, 1);
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                update(b, off, len);
                out.write(b, off, len);
            }
        };
    }

    /**
     * Adds the content of each file to the signature.
     */
    void sign(Path... files) throws IOException {
        byte[] buffer = new byte[8192];
        for (Path file : files) {
            try (InputStream in = Files.newInputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    update(buffer, 0, read);
                }
            }
        }
    }

    /**
     * The temp file the signature is written to, created on the first call.
     */
    Path getDestination() throws IOException {
        if (destination == null) {
            destination = Files.createTempFile("clips", ".signature");
        }
        return destination;
    }

    /**
     * Writes the signature of everything signed so far to the destination file.
     */
    void writeSignature() throws ExportSignatureException, IOException {
        try {
            Files.write(getDestination(), signature.sign());
        } catch (SignatureException ex) {
            throw new ExportSignatureException("Could not sign the export", ex);
        }
    }

    private void update(byte[] b, int off, int len) throws IOException {
        try {
            signature.update(b, off, len);
        } catch (SignatureException ex) {
            throw new IOException("Could not sign the export content", ex);
        }
    }
}
