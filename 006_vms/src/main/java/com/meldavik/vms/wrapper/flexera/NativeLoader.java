package com.meldavik.vms.wrapper.flexera;

/**
 * Loads the Flexera licensing native library from the library path once, when the class is first
 * used, and remembers the outcome: licensing may start only when the library is loaded.
 */
public class NativeLoader {

    private static final String NATIVE_LIBRARY = "FlxCore64-2014.03.0";

    private static final Throwable cause;

    static {
        Throwable failure = null;
        try {
            System.loadLibrary(NATIVE_LIBRARY);
        } catch (Throwable t) {
            failure = t;
        }
        cause = failure;
    }

    private NativeLoader() {
    }

    public static boolean isLoaded() {
        return cause == null;
    }

    /**
     * Why the library could not be loaded; null when it was.
     */
    public static Throwable getCause() {
        return cause;
    }
}
