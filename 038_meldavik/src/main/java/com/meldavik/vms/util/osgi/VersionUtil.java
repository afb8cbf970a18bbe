package com.meldavik.vms.util.osgi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VersionUtil {
    private static final String VERSION_PROP_KEY = "meldavik.software.version";
    private static final Logger LOG = LoggerFactory.getLogger(VersionUtil.class);

    /**
     * Returns the version of this app. Version discovery is performed via the following series
     * of checks. If at any point a value is found, the search is terminated and that value is returned.
     * 1. System properties
     * 2. Osgi config
     * 3. Jar version properties
     * If no version can be found then 3.11.42.1337 is returned.
     */
    public static String getVersion() {
        Optional<String> verOpt = getVersionFromSystemProperties();
        if (verOpt.isPresent()) {
            return verOpt.get();
        }
        verOpt = getVersionFromConfig();
        if (verOpt.isPresent()) {
            return verOpt.get();
        }
        // Uses the calling thread's context class loader, so the result depends on which loader
        // that thread carries.
        verOpt = getVersionFromClassloader(Thread.currentThread().getContextClassLoader());
        return verOpt.orElse("3.11.42.1337");
    }

    /**
     * Empty when the property is unset.
     */
    public static Optional<String> getVersionFromSystemProperties() {
        return Optional.ofNullable(System.getProperty(VERSION_PROP_KEY));
    }

    public static Optional<String> getVersionFromConfig() {
        // The empty-map default makes a missing config yield an empty Optional instead of failing;
        // non-string values are turned into strings with toString.
        Map<?, ?> props = ConfigUtil.readConfig("com.meldavik.vms.build-info", Map.class, Collections.emptyMap());
        return Optional.ofNullable(props.get(VERSION_PROP_KEY)).map(Object::toString);
    }

    public static Optional<String> getVersionFromClassloader(ClassLoader cl) {
        InputStream is = cl.getResourceAsStream("com/meldavik/version/version.properties");

        if (is != null) {
            // Closes the stream whether loading succeeds or throws; a read failure is logged at
            // debug level and ends in an empty result.
            try (InputStream autoclose = is) {
                Properties props = new Properties();
                props.load(is);
                // Empty when the file has no "version" key.
                return Optional.ofNullable(props.getProperty("version"));
            } catch (IOException e) {
                LOG.debug("Failed to get version from classloader", e);
            }
        }
        return Optional.empty();
    }
}
