package com.meldavik.vms.nativeutil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Loads a native library that is packed inside a jar: the library is copied out to a temporary
 * file, which is loaded and deleted when the JVM exits.
 */
public class NativeUtils {

    private NativeUtils() {
    }

    /**
     * @param path the absolute resource path of the library in the jar, e.g. /native-libs/x.dll
     * @param source a class whose class loader finds the resource
     * @throws FileNotFoundException if the jar holds no such resource
     * @throws UnsatisfiedLinkError if the copied library can't be loaded
     */
    public static void loadLibraryFromJar(String path, Class<?> source) throws IOException {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("The path has to be absolute: " + path);
        }
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        String prefix = dot > 0 ? fileName.substring(0, dot) : fileName;
        String suffix = dot > 0 ? fileName.substring(dot) : null;

        try (InputStream in = source.getResourceAsStream(path)) {
            if (in == null) {
                throw new FileNotFoundException("File " + path + " was not found inside the jar");
            }
            Path temp = Files.createTempFile(prefix + "-", suffix);
            temp.toFile().deleteOnExit();
            Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            System.load(temp.toAbsolutePath().toString());
        }
    }
}
