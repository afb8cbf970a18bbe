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
    private final static String VERSION_PROP_KEY = "meldavik.software.version";
    private static final Logger LOG = LoggerFactory.getLogger (VersionUtil.class);

    public static String getVersion() {
        // we try to find the version number in the following ways:
        // - read meldavik.software.version from system properties
        // - read meldavik.software.version from the build-info configuration
        // - read com/meldavik/version/version.properties from the classloader

        Optional<String> verOpt = getVersionFromSystemProperties();
        if (verOpt.isPresent())
            return verOpt.get();

        // Runs only when the system property is unset, so a -D setting always wins over the
        // build-info configuration.
        verOpt = getVersionFromConfig();
        if (verOpt.isPresent())
            return verOpt.get();

        verOpt = getVersionFromClassloader (Thread.currentThread().getContextClassLoader());
        // Last resort when no source supplies a version, so this method never returns null.
        return verOpt.orElse ("3.7.42.1337");
    }


    public static Optional<String> getVersionFromSystemProperties() {
        return Optional.ofNullable (System.getProperty (VERSION_PROP_KEY));
    }

    @SuppressWarnings("unchecked")
    public static Optional<String> getVersionFromConfig() {
        // An absent configuration yields an empty map, so the lookup below gives an empty Optional
        // instead of failing.
        Map<?, ?> props = ConfigUtil.readConfig ("com.meldavik.vms.build-info", Map.class, Collections.EMPTY_MAP);
        return Optional.ofNullable (props.get ("meldavik.software.version"))
                       .map (Object::toString);
    }

    public static Optional<String> getVersionFromClassloader (ClassLoader cl) {
        // The name has no leading slash; the shown code passes it straight to the context
        // classloader and treats a null stream as no version.
        try (InputStream is = cl.getResourceAsStream ("com/meldavik/version/version.properties")) {
            if (is != null) {
                Properties props = new Properties();
                props.load (is);
                return Optional.ofNullable (props.getProperty ("version"));
            }
        } catch (IOException e) {
            // A read failure is logged at debug and falls through to the same empty result as a
            // missing resource.
            LOG.debug ("Failed to get version from classloader", e);
        }

        return Optional.empty();
    }
}
