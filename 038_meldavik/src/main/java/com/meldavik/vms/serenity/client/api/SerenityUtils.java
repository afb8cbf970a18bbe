/*
 * Negotiates the Serenity API version with a server and stores the result on the client through
 * setVersion. It prefers 5.9 when the server lists it. Otherwise it takes the highest listed
 * version that SerenityVersion recognises. Out-of-range picks only log a warning.
 */
package com.meldavik.vms.serenity.client.api;

import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.util.Comparables;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerenityUtils {
    private static final Logger LOG = LoggerFactory.getLogger(SerenityUtils.class);

    private SerenityUtils() {}

    /**
     * blocking -- call from own executor/agent or from non-threaded caller
     * use when initially creating client
     * @param client
     */
    public static String negotiateVersion(SerenityClient client) {
        Versions versions = client.requestUri("/system/versions").get(Versions.class);
        // The server's current version is kept as the fallback when no supported entry is
        // recognised.
        String versionPicked = versions.getCurrentVersion();

        // 5.9 wins even if the server also lists newer versions.
        if(versions.getSupportedVersions().contains("5.9")) {
            versionPicked = "5.9";
        }
        else {
            //pick most recent supported version
            versionPicked = versions.getSupportedVersions().stream()
                                    .sorted(Comparator.reverseOrder())
                                    .filter(ver -> SerenityVersion.fromString(ver).isPresent())
                                    .findFirst()
                                    .orElse(versionPicked);
        }

        // Both warnings are advisory only, because the picked version is still applied below.
        if (Comparables.greaterThan(versionPicked, "5.9")) {
            LOG.warn("Negotiated version {} greater than what is implemented {}", versionPicked, "5.9");
        }
        else if(Comparables.lessThan(versionPicked, SerenityVersion.V4_0.toString())){
            LOG.warn("Negotiated version {} older than 4.0, compatibility not guaranteed", versionPicked);
        }

        // Later requests built from this client use this version.
        client.setVersion(versionPicked);
        return versionPicked;
    }
}
