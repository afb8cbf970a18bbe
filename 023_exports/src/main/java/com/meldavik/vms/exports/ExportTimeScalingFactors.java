/*
 * Supplies one of two fixed, shared factor sets, chosen by whether network storage is enabled;
 * they split export progress between download and archive building and convert export seconds into
 * estimated wall-clock seconds.
 */
package com.meldavik.vms.exports;

/**
 * Portions and scale factors of time taken to export.
 *
 */
class ExportTimeScalingFactors {

    private static final ExportTimeScalingFactors NETWORK_FACTORS = new ExportTimeScalingFactors(true);
    private static final ExportTimeScalingFactors NON_NETWORK_FACTORS = new ExportTimeScalingFactors(false);

    private final double proportionForDownload;
    private final double proportionForArchiveCreation;
    private final double secondsPerExportSecond;

    /**
     * Each pair of shares sums to 1, so the two phases together reach 100%; network storage gives
     * archive building 35% against 10% locally.
     */
    private ExportTimeScalingFactors(boolean networkStorageEnabled) {
        if (networkStorageEnabled) {
            this.proportionForDownload = 0.65;
            this.proportionForArchiveCreation = 0.35;

            this.secondsPerExportSecond = 0.7;
        } else {
            this.proportionForDownload = 0.9;
            this.proportionForArchiveCreation = 0.1;

            this.secondsPerExportSecond = 0.5;
        }
    }

    public static ExportTimeScalingFactors getInstance(boolean networkStorageEnabled) {
        if (networkStorageEnabled) {
            return NETWORK_FACTORS;
        } else {
            return NON_NETWORK_FACTORS;
        }

    }

    public double getProportionForDownload() {
        return proportionForDownload;
    }

    public double getProportionForArchiveCreation() {
        return proportionForArchiveCreation;
    }

    public double getSecondsPerExportSecond() {
        return secondsPerExportSecond;
    }

}
