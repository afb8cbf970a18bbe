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

    /**
     * System property key for storing SW version information.
     */
    private static final String VERSION_PROP_KEY = "meldavik.software.version";

    private static final Logger LOG = LoggerFactory.getLogger(VersionUtil.class);

    /**
     * Provide current version of SW. Method will try to derive the correct
     * version from (in order):
     * <ol>
     * <li>System properties
     * <li>Configuration derived with {@link ConfigUtil}
     * <li>Current Thread's classloader's resources
     * <li>Fallback to a default version
     * </ol>
     *
     * @return current version of SW
     */
    public static String getVersion() {
        // Sources are tried in a fixed order and the first present value wins, so a system
        // property overrides a config file and a packaged resource.
        Optional<String> verOpt;
        verOpt = getVersionFromSystemProperties();
        if (verOpt.isPresent()) {
            return verOpt.get();
        }

        verOpt = getVersionFromConfig();
        if (verOpt.isPresent()) {
            return verOpt.get();
        }

        verOpt = getVersionFromClassloader(Thread.currentThread().getContextClassLoader());
        if (verOpt.isPresent()) {
            return verOpt.get();
        }

        // Returned only when every source comes back empty.
        return "3.29.42.1337";
    }

    /**
     * Attempt to determine system version from system properties.
     *
     * @return version, identified by the {@value #VERSION_PROP_KEY} key.
     */
    public static Optional<String> getVersionFromSystemProperties() {
        return Optional.ofNullable(System.getProperty(VERSION_PROP_KEY));
    }

    /**
     * Attempt to get version from the build-info configuration file.
     *
     * @return version, identified by the {@value #VERSION_PROP_KEY} key.
     */
    public static Optional<String> getVersionFromConfig() {
        // readConfig returns the empty default map when the file is missing or unreadable, so this
        // yields empty instead of throwing.
        Map<?, ?> props = ConfigUtil.readConfig("com.meldavik.vms.build-info", Map.class, Collections.emptyMap());
        return Optional.ofNullable(props.get(VERSION_PROP_KEY)).map(Object::toString);
    }

    /**
     * Attempt to open version.properties through the provided classloader.
     *
     * @param cl classloader to load resource from.
     * @return the "version" property obtained from the classloader's resource.
     */
    public static Optional<String> getVersionFromClassloader(ClassLoader cl) {
        // ClassLoader resource names do not take a leading slash, unlike
        // Class.getResourceAsStream.
        InputStream is = cl.getResourceAsStream("com/meldavik/version/version.properties");
        if (is != null) {
            // The try-with-resources closes the stream on both success and IOException; a load
            // failure ends up as empty.
            try (InputStream autoclose = is) {
                Properties props = new Properties();
                props.load(is);
                return Optional.ofNullable(props.getProperty("version"));
            }
            catch (IOException e) {
                LOG.debug("Failed to get version from classloader", e);
            }
        }
        return Optional.empty();
    }
}
