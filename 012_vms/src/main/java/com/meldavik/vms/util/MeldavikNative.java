/*
 * Loads the MeldavikNative library once, at class initialization, but only on Windows and only
 * after the first MeldavikNative.dll found on java.library.path has an MD5 digest equal to the
 * stored hash; otherwise it logs a warning and leaves the library unloaded. The static flag
 * records the outcome, and the public wrapper checks it before each native call, so callers get a
 * MeldavikNativeException instead of a link error.
 */
package com.meldavik.vms.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeldavikNative {
    private static final Logger LOG = LoggerFactory.getLogger(MeldavikNative.class);

    private static final String NATIVE_LIBRARY_NAME = "MeldavikNative";

    private static final String NATIVE_LIBRARY_WINDOWS_EXTENSION = ".dll";

    // only used on windows
    private static final byte[] NATIVE_LIBRARY_WINDOWS_HASH = { 0x1b, (byte) 0xfe, 0x54, (byte) 0xa2, (byte) 0x89, 0x55,
    0x25, (byte) 0xf3, 0x2e, (byte) 0xca, 0x0e, 0x39, 0x03, (byte) 0x92, 0x47, 0x64 };

    /**
     * Set only by the static initializer after loadLibrary returns; stays false on non-Windows
     * systems, on a missing file or hash mismatch, or when validation throws an Exception.
     */
    private static boolean successfullyInitialized = false;

    static {
        try {
            if (validateNativeLibrary()) {
                System.loadLibrary(NATIVE_LIBRARY_NAME);
                successfullyInitialized = true;
            } else {
                LOG.warn("Unable to validate native library [{}]", NATIVE_LIBRARY_NAME);
            }
        } catch (Exception ex) {
            String errorMessage = String.format("Caught exception while validating native library [%s]", NATIVE_LIBRARY_NAME);
            LOG.warn(errorMessage, ex);
        }
    }

    private MeldavikNative() {
    }

    private static boolean validateNativeLibrary() throws IOException, NoSuchAlgorithmException {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return false;
        }

        // The path list is split on the platform separator, quoted so it is matched literally
        // rather than read as a regex.
        String[] libraryPaths = System.getProperty("java.library.path").split(Pattern.quote(File.pathSeparator));
        for (String libraryPath : libraryPaths) {
            Path libraryPathPath = Paths.get(libraryPath, NATIVE_LIBRARY_NAME + NATIVE_LIBRARY_WINDOWS_EXTENSION);

            // Only the first directory holding the file is checked: its verdict is returned at
            // once, and later directories are never examined.
            if (Files.exists(libraryPathPath)) {
                try (InputStream inputStream = Files.newInputStream(libraryPathPath)) {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    int bufferSize = 4096;
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = 0;
                    // read returns -1 at end of stream, which ends the loop; each chunk of up to
                    // 4096 bytes is fed to the digest.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        digest.update(buffer, 0, bytesRead);
                    }
                    byte[] digestBytes = digest.digest();

                    return Arrays.equals(digestBytes, NATIVE_LIBRARY_WINDOWS_HASH);
                }
            }
        }

        return false;
    }

    /**
     * Throws MeldavikNativeException instead of UnsatisfiedLinkError when the library was not
     * validated or loaded.
     */
    public static String getHardwareManufacturerWrapper() {
        if (successfullyInitialized) {
            return getHardwareManufacturer();
        } else {
            throw new MeldavikNativeException("Native library " + NATIVE_LIBRARY_NAME + " not initialized");
        }
    }

    private static native String getHardwareManufacturer() throws MeldavikNativeException;
}
