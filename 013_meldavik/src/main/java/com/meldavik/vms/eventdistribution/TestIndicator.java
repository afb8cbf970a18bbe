package com.meldavik.vms.eventdistribution;

/**
 * Helper class to tell us we are running in a testing environment
 */
class TestIndicator {

    private TestIndicator() {}

    /**
     * Only the exact value "true" of the system property counts; absent or any other value is
     * false.
     */
    static boolean isRunningTests() {
        return "true".equals(System.getProperty("pristine.it"));
    }
}
