package com.meldavik.vms.inject;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Conditions on the optional features named in the comma-separated system property
 * {@code features}.
 */
public class ConditionUtil {

    private ConditionUtil() {
    }

    private static Set<String> features() {
        return Arrays.stream(System.getProperty("features", "").split(","))
                .map(String::trim)
                .filter(feature -> !feature.isEmpty())
                .collect(Collectors.toSet());
    }

    public static boolean hasFeature(String feature) {
        return features().contains(feature);
    }

    public static boolean doesNotHaveFeature(String feature) {
        return !hasFeature(feature);
    }

    public static boolean hasAtLeastOneFeature(String... features) {
        return Arrays.stream(features).anyMatch(ConditionUtil::hasFeature);
    }
}
