package com.meldavik.vms.serenity.client.api;

import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.util.Comparables;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience methods for Serenity clients.
 */
public class SerenityUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SerenityUtils.class);

    private SerenityUtils() {
        // No instances.
    }

    /**
     * Sets the version on the {@link SerenityClient} based on client and VMS
     * supported versions.
     *
     * @param client A client used as context for the negotiated version
     * @return the negotiated version
     */
    public static String negotiateVersion(final SerenityClient client) {
        // Needs a client that already has a target and credentials, since the supported versions
        // are read from the VMS itself.
        final Versions versions = client.requestUri("/system/versions").get(Versions.class);
        String versionPicked = versions.getCurrentVersion();
        // 5.5 is preferred whenever offered, even over higher versions the server lists.
        if (versions.getSupportedVersions().contains("5.5")) {
            versionPicked = "5.5";
        } else {
            // Picks the highest version SerenityVersion can parse; the strings are sorted as text,
            // so "10.0" sorts below "9.0". With none parsable, the server's current version is
            // kept.
            versionPicked = versions.getSupportedVersions().stream()
                .sorted(Comparator.reverseOrder())
                .filter(ver -> SerenityVersion.fromString(ver).isPresent())
                .findFirst()
                .orElse(versionPicked);
        }

        // Only a warning: the picked version is still set and returned even outside 4.0 to 5.5.
        if (Comparables.greaterThan(versionPicked, "5.5")) {
            LOG.warn("Negotiated version {} greater than what is implemented {}", versionPicked, "5.5");
        } else if (Comparables.lessThan(versionPicked, SerenityVersion.V4_0.toString())) {
            LOG.warn("Negotiated version {} older than 4.0, compatibility not guaranteed", versionPicked);
        }
        // Applied to the same client that was queried, so its later requests use the negotiated
        // version.
        client.setVersion(versionPicked);
        return versionPicked;
    }
}
