/*
 * Describes each licensing feature with five flags fixed at construction, and converts between the
 * constants and their dashed string names. Most string-based helpers compare against toString, so
 * callers must pass names such as "E2-1C-SUP1" rather than the underscore spelling of the
 * constant. The static lists and sets group constants by role: aggregation-enabling, evaluation,
 * hidden and supervision (SUP1/SUP3) features. Several checks come as an instance method paired
 * with a static overload that takes a feature name string.
 */
package com.meldavik.vms.business.api;

import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Enumeration of the different VX licensing and feature types the system keeps
 * track of. The string form of a name uses '-' in place of '_'.
 */
public enum FeatureName {

    /* E2 */
    E2_1C_ADD(true, false, true, false),
    E2_1C_SUP1(false, true, true, false),
    E2_1C_SUP3(false, true, true, false),
    E2_AGG_1CP(true, false, true, true),
    E2_AGG_1C(true, false, true, false),
    E2_AGG_1P(true, false, true, false),
    E2_COR_SVR(true, false, true, false),
    E2_COR_SW(true, false, true, false),
    E2_DSS_1UP(true, false, true, false),
    E2_MGW_SVR(true, false, true, false),
    E2_MGW_SW(true, false, true, false),
    E2_NSM_1UP(true, false, true, false),
    E2_VSM_SVR(true, false, true, false),
    E2_VXS_SVR(true, false, true, false),
    E2_VXS_SW(true, false, true, false),
    E2_EVAL(true, true, false, true),
    /**
     * Uses the five-argument constructor, whose last flag sets requiresExpirationBeforeInstall to
     * true; TRAFX_V1_LIC and TRAFX_V1_RENEW do the same.
     */
    E2_EVAL_EXT(false, true, false, false, true),
    E2_SUP_EXT_1C1D(false, false, true, false),
    VX_CORE_SVR_EXT(false, false, true, false),

    /* P2 */
    P2_1C_ADD(true, false, true, false),
    P2_1C_SUP1(false, true, true, false),
    P2_1C_SUP3(false, true, true, false),
    P2_PRO_SVR(true, false, true, false),
    P2_PRO_SW(true, false, true, false),
    P2_EVAL(true, true, false, true),
    P2_LITE_EXT(false, false, false, false),
    P2_SUP_EXT_1C1D(false, false, true, false),

    /**
     * The leading underscore also becomes a dash, so this constant's string form is
     * "-TRAFX-V1-LIC-ABSTRACT" and fromString needs that exact text to find it.
     */
    TRAFX_V1_LIC(false, true, true, false, true), _TRAFX_V1_LIC_ABSTRACT(false, true, true, true),
    TRAFX_V1_RENEW(false, true, true, false, true);

    public static final String ENTERPRISE_FEATURE_PREFIX = "E2";
    public static final String PRO_FEATURE_PREFIX = "P2";
    
    /**
     * Enum constants are constructed before the remaining static fields, so the toString calls
     * made while building this list already see every constant.
     */
    public static final ImmutableList<String> AGGREGATION_ENABLING_FEATURES = makeAggregationEnablingFeatures();
    /**
     * Holds the dashed string forms, so membership is tested with feature name strings rather than
     * with constants.
     */
    public static final ImmutableList<String> HIDDEN_FEATURES = ImmutableList.of(TRAFX_V1_LIC.toString(),
                                                                                 TRAFX_V1_RENEW.toString());

    private static class Const {
        private static final boolean COMMISSIONS_DEVICES = true;
        private static final boolean REQUIRES_EXPIRATION_BEFORE_INSTALL = true;
        private static final boolean REQUIRES_EXPIRATION_AFTER_INSTALL = true;
        private static final boolean REQUIRES_COUNT = true;
        private static final boolean ONLY_INTERNALLY_GENERATED = true;
    }

    private boolean isDeviceCommissioningFeature;
    private boolean requiresExpirationBeforeInstall;
    private boolean requiresExpirationAfterInstall;
    private boolean requiresCount;
    private boolean onlyInternallyGenerated;

    /**
     * Private constructor:
     *
     * @param isDeviceCommissioningFeature       whether or not activations on this feature should create installations.
     * @param requiresExpirationAfterInstall    whether or not an expiration should be provided whenever this feature is recorded.
     * @param requiresCount                     whether or not a count should be provided whenever this feature is recorded.
     * @param onlyInternallyGenerated           whether or not this feature name can be provided as part of a license creation request.
     */
    FeatureName(boolean isDeviceCommissioningFeature, boolean requiresExpirationAfterInstall,
                boolean requiresCount, boolean onlyInternallyGenerated) {
            // The four-argument form leaves requiresExpirationBeforeInstall false. The argument
            // order differs from the field order: after-install comes second and before-install
            // comes last.
            this(isDeviceCommissioningFeature, requiresExpirationAfterInstall, requiresCount, onlyInternallyGenerated, false );
    }

    FeatureName(boolean isDeviceCommissioningFeature, boolean requiresExpirationAfterInstall,
            boolean requiresCount, boolean onlyInternallyGenerated, boolean requiresExpirationBeforeInstall) {
                this.isDeviceCommissioningFeature = isDeviceCommissioningFeature;
                this.requiresExpirationAfterInstall = requiresExpirationAfterInstall;
                this.requiresCount = requiresCount;
                this.onlyInternallyGenerated = onlyInternallyGenerated;
                this.requiresExpirationBeforeInstall = requiresExpirationBeforeInstall;
    }

    @Override
    public String toString() {
        // replaceAll treats "_" as a regular expression, and every underscore is replaced, e.g.
        // P2_LITE_EXT gives "P2-LITE-EXT".
        return super.toString().replaceAll("_", "-");
    }

    /**
     * Linear scan over all constants comparing dashed names; a null argument or the underscore
     * spelling such as "E2_EVAL" finds nothing and yields empty.
     */
    public static Optional<FeatureName> fromString(String name) {

        for (FeatureName featureName : FeatureName.values()) {
            if (featureName.toString().equals(name)) {
                return Optional.of(featureName);
            }
        }

        return Optional.empty();
    }

    /**
     * Builds a new mutable HashSet on each call, so a caller that changes the result does not
     * affect later callers.
     */
    public static Set<FeatureName> getProSupFeatureNames() {
        Set<FeatureName> sups = new HashSet<>();
        sups.add(P2_1C_SUP1);
        sups.add(P2_1C_SUP3);
        return sups;
    }

    public static Set<FeatureName> getEntSupFeatureNames() {
        Set<FeatureName> sups = new HashSet<>();
        sups.add(E2_1C_SUP1);
        sups.add(E2_1C_SUP3);
        return sups;
    }

    public static Set<String> getAllSupFeatureNames() {
        Set<String> sups = new HashSet<>();
        sups.add(E2_1C_SUP1.toString());
        sups.add(E2_1C_SUP3.toString());
        sups.add(P2_1C_SUP1.toString());
        sups.add(P2_1C_SUP3.toString());
        return sups;
    }

    /**
     * s must be non-null, since equals is called on it; the comparison uses the dashed form.
     */
    public boolean is(String s) {
        return s.equals(this.toString());
    }

    /**
     * Getter for 'isDeviceCommissioningFeature'.
     *
     * @return a boolean value.
     */
    public boolean isDeviceCommissioningFeature() {
        return this.isDeviceCommissioningFeature;
    }

    public boolean requiresExpirationBeforeInstall() {
        return requiresExpirationBeforeInstall;
    }

    /**
     * Getter for 'requiresExpirationAfterInstall'.
     *
     * @return a boolean value.
     */
    public boolean requiresExpirationAfterInstall() {
        return this.requiresExpirationAfterInstall;
    }

    /**
     * Getter for 'requiresCount'.
     *
     * @return a boolean value.
     */
    public boolean requiresCount() {
        return this.requiresCount;
    }

    /**
     * Getter for 'onlyInternallyGenerated'.
     *
     * @return a boolean value.
     */
    public boolean isOnlyInternallyGenerated() {
        return this.onlyInternallyGenerated;
    }

    /**
     * True only for "P2-SUP-EXT-1C1D" or "E2-SUP-EXT-1C1D"; the instance form below delegates here
     * through toString.
     */
    public static boolean isSupExtension(String featureName) {
        return P2_SUP_EXT_1C1D.is(featureName) || E2_SUP_EXT_1C1D.is(featureName);
    }

    private static ImmutableList<String> makeAggregationEnablingFeatures() {
        return ImmutableList.of(FeatureName.E2_AGG_1C.toString(),
                                FeatureName.E2_AGG_1P.toString(),
                                FeatureName.E2_AGG_1CP.toString(),
                                FeatureName.E2_EVAL.toString());
    }

    public boolean isSupExtension() {
        return isSupExtension(this.toString());
    }

    /**
     * Matches the same three names that getEvalFeatures returns; note that E2_EVAL_EXT is not
     * among the aggregation-enabling features.
     */
    public static boolean isEvalType(String featureName) {
        return FeatureName.E2_EVAL.is(featureName) || FeatureName.E2_EVAL_EXT.is(featureName)
            || FeatureName.P2_EVAL.is(featureName);
    }

    public boolean isSup1() {
        return this == E2_1C_SUP1 || this == P2_1C_SUP1;
    }

    public boolean isSup3() {
        return this == E2_1C_SUP3 || this == P2_1C_SUP3;
    }
    
    
    public static boolean isSup3(String f) {

        return  E2_1C_SUP3.is(f) || P2_1C_SUP3.is(f);

    }

    public static ImmutableList<String> getEvalFeatures() {
        return ImmutableList.of(FeatureName.E2_EVAL.toString(),
                                FeatureName.E2_EVAL_EXT.toString(),
                                FeatureName.P2_EVAL.toString());
    }

    /**
     * A plain prefix test on the string; no constant in this enum has a string form that starts
     * with "VX-SKU-", so fromString returns empty for any name this accepts.
     */
    public static boolean isVxSku(String featureName) {
        return featureName.startsWith("VX-SKU-");
    }

    /**
     * String counterpart of the instance isSup1, matching either edition's SUP1 dashed name;
     * isSup3(String) above works the same way for SUP3.
     */
    public static boolean isSup1(String f){
		return E2_1C_SUP1.is(f) || P2_1C_SUP1.is(f);
	}
}
