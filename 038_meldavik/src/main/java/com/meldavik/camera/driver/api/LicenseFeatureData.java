/*
 * Holds the version number of a license file together with the set of features it licenses, as a
 * value object whose equality and hash code are built from both fields. A shared default holds
 * version 1 and no features.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

public class LicenseFeatureData {

// --------------------------- STATIC FIELDS ---------------------------

    public static final LicenseFeatureData DEFAULT_INSTANCE = new LicenseFeatureData(1, ImmutableSet.<LicenseFeature>of());

// --------------------------- CONSTRUCTORS ---------------------------

    public LicenseFeatureData(int licenseFileVersionNumber, ImmutableSet<LicenseFeature> licensedFeatures) {
        this.licenseFileVersionNumber = licenseFileVersionNumber;
        this.licensedFeatures = licensedFeatures;
    }

// --------------------- GETTER / SETTER METHODS ---------------------

    public int getLicenseFileVersionNumber() {
        return licenseFileVersionNumber;
    }

    public ImmutableSet<LicenseFeature> getLicensedFeatures() {
        return licensedFeatures;
    }

// -------------------------- OTHER METHODS --------------------------

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) return false;
        LicenseFeatureData that = (LicenseFeatureData) obj;
        // Set equality ignores order, so {A, B} and {B, A} with the same version number compare
        // equal.
        return licenseFileVersionNumber == that.licenseFileVersionNumber &&
                licensedFeatures.equals(that.licensedFeatures);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, so equal instances always produce
        // equal hash codes.
        return Objects.hashCode(licenseFileVersionNumber, licensedFeatures);
    }

// -------------------------- INSTANCE FIELDS --------------------------

    private final int licenseFileVersionNumber;
    private final ImmutableSet<LicenseFeature> licensedFeatures;
}
