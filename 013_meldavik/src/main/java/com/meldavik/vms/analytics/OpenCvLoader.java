package com.meldavik.vms.analytics;

import nu.pattern.OpenCV;

public class OpenCvLoader {

    /**
     * Exceptional status of native library loading
     *
     * null if successful
     */
    private static final Throwable problem;

    static {
        // Loads the native library once per class load; any failure is kept, not thrown.
        Throwable thrown = null;
        try {
            OpenCV.loadLocally();
        } catch (Throwable t) {
            thrown = t;
        }
        problem = thrown;
    }

    /**
     * Library loading status
     *
     * If false, error can be found using getLoadError
     */
    private static final boolean success = problem == null;

    private OpenCvLoader() {
        //Not instantiable.
    }

    /**
     * Checks if loading is successful
     * <code>
     * if ( isLoaded() ) {
     *     ...
     * }
     * </code>
     */
    public static boolean isLoaded() {
        return success;
    }

    /**
     * Gets the load error state
     * <code>
     * Throwable error = getLoadError();
     * if ( error != null ) {
     *     ...
     * }
     * </code>
     */
    public static Throwable getLoadError() {
        return problem;
    }
}
