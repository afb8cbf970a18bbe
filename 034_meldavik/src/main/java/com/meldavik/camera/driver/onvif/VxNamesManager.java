/*
 * Builds profile names from a fixed prefix, a counter and a one-character suffix, and tracks the
 * highest counter used for each suffix so that new names don't reuse an index. register reads
 * existing names in either the legacy underscore form or the compact form and raises the stored
 * maximum. create then issues the next index for a suffix and records it. Names should be
 * registered before create is called, or a new name can repeat an existing one. The static
 * predicates classify a name without touching the shared map.
 */
package com.meldavik.camera.driver.onvif;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VxNamesManager {

    private static final Logger LOG = LoggerFactory.getLogger(VxNamesManager.class);

    private static final String NAME_PREFIX = "VideoXpert";

    /**
     * Legacy form is prefix, underscore, digits, underscore, one character; with no end anchor,
     * text may follow, so "VideoXpert_3_P_main" gives index 3 and suffix "P".
     */
    private static final Pattern LEGACY_NAME_REGEX = Pattern.compile("^VideoXpert_(\\d+)_(.)");
    /**
     * Compact form must cover the whole name, as in "VideoXpert12S", which gives index 12 and
     * suffix "S".
     */
    private static final Pattern NAME_REGEX = Pattern.compile("^VideoXpert(\\d+)(.)$");

    private static final Optional<String> PRIMARY_SUFFIX = Optional.of("P");
    private static final Optional<String> SECONDARY_SUFFIX = Optional.of("S");

    /**
     * Maps each suffix to the highest index seen or issued; a missing key makes the next create
     * for that suffix start at 0.
     */
    private Map<String, Integer> lastNameIndices = new HashMap<>();

    /**
     * Null names and names matching neither form are ignored, and a lower or equal index leaves
     * the stored maximum unchanged.
     */
    public void register(String profileName) {
        Optional<Pair<String, Integer>> vxGeneratedProfile = matches(profileName, Optional.empty());
        if (vxGeneratedProfile.isPresent()) {
            String suffix = vxGeneratedProfile.get().getLeft();
            Integer thisIndex = vxGeneratedProfile.get().getRight();
            Integer currentHighestIndex = lastNameIndices.get(suffix);
            if (currentHighestIndex == null || currentHighestIndex < thisIndex) {
                lastNameIndices.put(suffix, thisIndex);
            }
        }
    }

    public String createPrimary() {
        return create(PRIMARY_SUFFIX.get());
    }

    public String createSecondary() {
        return create(SECONDARY_SUFFIX.get());
    }

    public String create(boolean isPrimary) {
        return create(isPrimary ? PRIMARY_SUFFIX.get() : SECONDARY_SUFFIX.get());
    }

    public static boolean isPrimary(String profileName) {
        return matches(profileName, PRIMARY_SUFFIX).isPresent();
    }

    public static boolean isSecondary(String profileName) {
        return matches(profileName, SECONDARY_SUFFIX).isPresent();
    }

    /**
     * Checks only the prefix, so it accepts names that isPrimary and isSecondary reject, such as
     * one with no digits.
     */
    public static boolean isCreated(String profileName) {
        return profileName != null && profileName.startsWith(NAME_PREFIX);
    }

    /**
     * The legacy form is tried first, and the compact form only if that fails.
     */
    private static Optional<Pair<String, Integer>> matches(String profileName, Optional<String> suffix) {
        Optional<Pair<String, Integer>> ret = Optional.empty();
        if (profileName != null) {
            ret = matches(profileName, suffix, LEGACY_NAME_REGEX.matcher(profileName));
            if (!ret.isPresent()) {
                ret = matches(profileName, suffix, NAME_REGEX.matcher(profileName));
            }
        }
        return ret;
    }

    private static Optional<Pair<String, Integer>> matches(String profileName, Optional<String> suffix, Matcher match) {
        Optional<Pair<String, Integer>> ret = Optional.empty();
        // lookingAt anchors at the start without requiring a full match; an empty suffix filter
        // accepts any suffix.
        if (match.lookingAt() && (!suffix.isPresent() || suffix.get().equals(match.group(2)))) {
            try {
                ret = Optional.of(Pair.of(match.group(2), Integer.valueOf(match.group(1))));
            } catch (NumberFormatException ex) {
                LOG.debug("Profile name '{}' has unparsable index", profileName);
            }
        }
        return ret;
    }

    private synchronized String create(String suffix) {
        // Example: after register("VideoXpert4P"), the stored 4 becomes 5 and createPrimary
        // returns "VideoXpert5P"; with nothing stored, -1 becomes 0.
        int index = Optional.ofNullable(lastNameIndices.get(suffix)).orElse(-1);
        lastNameIndices.put(suffix, ++index);

        StringBuilder sbld = new StringBuilder();
        sbld.append(NAME_PREFIX).append(index).append(suffix);
        return sbld.toString();
    }

}
