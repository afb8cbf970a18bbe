package com.meldavik.vms.util.platform;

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

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JNI bindings for the MeldavikNative library.
 */
public class MeldavikNative {
    private static final Logger LOG = LoggerFactory.getLogger(MeldavikNative.class);

    private static final String NATIVE_LIBRARY_NAME = "MeldavikNative";
    private static final String NATIVE_LIBRARY_WINDOWS_EXTENSION = ".dll";
    private static final byte[] NATIVE_LIBRARY_WINDOWS_HASH = DatatypeConverter.parseHexBinary("D30A24A0ED4E3C23DB34D7BD0703158C");

    private static boolean successfullyInitialized = false;

    static {
        // Any failure, including a missing library path property or an UnsatisfiedLinkError from
        // loading, is only logged, so class initialization never fails and the flag stays false.
        try {
            if (validateNativeLibrary()) {
                System.loadLibrary(NATIVE_LIBRARY_NAME);
                // Set only after the library has been both validated and loaded; the wrapper
                // relies on this to avoid calling an unbound native method.
                successfullyInitialized = true;
            }
            else {
                LOG.warn("Unable to validate native library [{}]", NATIVE_LIBRARY_NAME);
            }
        }
        catch (final Throwable ex) {
            LOG.warn("Caught exception while validating native library [{}]", NATIVE_LIBRARY_NAME, ex);
        }
    }

    private MeldavikNative() {
        // Utility class should not be instantiable
    }

    /**
     * Checks the MD5 digest of the first library file found on the library path
     * against the expected hash. Only supported on Windows.
     */
    private static boolean validateNativeLibrary() throws IOException, NoSuchAlgorithmException {
        if (SystemUtils.IS_WINDOWS) {
            // The library path is split on the platform separator, and each entry is searched in
            // order; the first entry holding the file decides the result, even if a later entry
            // has a matching copy.
            final String[] libraryPaths = System.getProperty("java.library.path").split(Pattern.quote(File.pathSeparator));
            for (final String libraryPath : libraryPaths) {
                final Path libraryPathPath = Paths.get(libraryPath, NATIVE_LIBRARY_NAME + NATIVE_LIBRARY_WINDOWS_EXTENSION);
                if (!Files.exists(libraryPathPath)) {
                    continue;
                }
                try (final InputStream inputStream = Files.newInputStream(libraryPathPath)) {
                    final MessageDigest digest = MessageDigest.getInstance("MD5");

                    final int bufferSize = 4096;
                    final byte[] buffer = new byte[bufferSize];
                    int bytesRead = 0;
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        digest.update(buffer, 0, bytesRead);
                    }

                    final byte[] digestBytes = digest.digest();
                    // The whole file is hashed before comparing, so a file of any size is accepted
                    // only when its digest equals the expected bytes exactly.
                    return Arrays.equals(digestBytes, NATIVE_LIBRARY_WINDOWS_HASH);
                }
            }
        }

        // Off Windows, or when no entry holds the file, validation fails and the library is never
        // loaded.
        return false;
    }

    /**
     * Checks whether the native library has been initialized before calling {@link MeldavikNative#getHardwareManufacturer()}.
     *
     * @return the hardware manufacturer (only on Windows)
     * @throws MeldavikNativeException if the native library is not initialized
     */
    public static String getHardwareManufacturerWrapper() {
        String hardwareManufacturer = null;
        // Without this check, calling the native method on an unloaded library would throw
        // UnsatisfiedLinkError instead of MeldavikNativeException.
        if (successfullyInitialized) {
            hardwareManufacturer = getHardwareManufacturer();
        }
        else {
            throw new MeldavikNativeException("Native library " + NATIVE_LIBRARY_NAME + " not initialized");
        }

        return hardwareManufacturer;
    }

    /**
     * Retrieves the hardware manufacturer at the system level.
     *
     * @return the hardware manufacturer (only on Windows)
     * @throws MeldavikNativeException
     */
    private static native String getHardwareManufacturer() throws MeldavikNativeException;

}
