package com.meldavik.vms.util.osgi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VersionUtil provides methods for discovering the version of VMS running in the
 * current thread/classloader context.
 */
public abstract class VersionUtil {
    private static final String VERSION_PROP_KEY = "meldavik.software.version";
    private static final Logger LOG = LoggerFactory.getLogger(VersionUtil.class);

    /**
     * Get the version of VMS using a set of heuristics.  They're in order of preference:
     *  - Check the system property "meldavik.software.version"
     *  - Check the com.meldavik.vms.build-info configuration, "meldavik.software.version" key
     *  - Check the classloader (SPECIFICALLY IN THE CONTEXT OF THE CURRENT CALLER)
     *    for a resource "com/meldavik/version/version.properties".  If that resource is
     *    found, the "version" key will be read and returned.
     *
     *  If all of those fail, "UNKNOWN" is returned.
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

        // Uses the context class loader of the calling thread, so the result depends on which
        // thread calls this.
        verOpt = getVersionFromClassloader(Thread.currentThread().getContextClassLoader());

        return verOpt.orElse("UNKNOWN");
    }

    /**
     * Get the bundle context's "meldavik.software.version" property, if it exists.
     */
    public static Optional<String> getVersionFromBundleContext(final BundleContext ctx) {
        return Optional.ofNullable(ctx.getProperty(VERSION_PROP_KEY));
    }

    /**
     * If set, get the "meldavik.software.version" System property
     */
    public static Optional<String> getVersionFromSystemProperties() {
        return Optional.ofNullable(System.getProperty(VERSION_PROP_KEY));
    }

    /**
     * Return the version number from the configuration map
     */
    public static Optional<String> getVersionFromConfig() {
        Map<?,?> props = ConfigUtil.readConfig("com.meldavik.vms.build-info", Map.class, Collections.emptyMap());
        // A missing configuration reads as an empty map, so the result is then empty instead of an
        // exception.
        return Optional.ofNullable(props.get(VERSION_PROP_KEY)).map(Object::toString);
    }

    /**
     * Attempts to load the "com/meldavik/version/version.properties" resource from a given classloader,
     * if present.  Returns the value of the "version" key in the properties from this file.
     */
    public static Optional<String> getVersionFromClassloader(final ClassLoader cl) {
        // ClassLoader resource names are never absolute, so no leading '/'
        InputStream is = cl.getResourceAsStream("com/meldavik/version/version.properties");

        if (is != null) {
            // Closing the alias also closes is, even when load fails.
            try (InputStream autoclose = is) {
                Properties props = new Properties();
                props.load(is);
                return Optional.ofNullable(props.getProperty("version"));

            } catch (IOException e) {
                LOG.debug("Failed to get version from classloader", e);
            }
        }

        return Optional.empty();
    }
}
