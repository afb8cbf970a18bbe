package com.meldavik.vms.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Display text for the keys the settings and report screens use (for example
 * "DEVICE_SETTINGS_SYSTEM_GROUP_NAME"), read from the resource bundle
 * com/meldavik/vms/util/StringLocalization*.properties for the default locale. A key the bundle
 * lacks, or every key when there is no bundle, is shown as the key itself.
 */
public final class StringLocalization {
    private static final Logger LOG = LoggerFactory.getLogger(StringLocalization.class);

    private static final String BUNDLE_NAME = StringLocalization.class.getName();

    private static final Optional<ResourceBundle> BUNDLE = loadBundle();

    private StringLocalization() {
    }

    private static Optional<ResourceBundle> loadBundle() {
        try {
            return Optional.of(ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
                    StringLocalization.class.getClassLoader()));
        } catch (MissingResourceException ex) {
            LOG.debug("No localization bundle {}; keys are shown as they are", BUNDLE_NAME);
            return Optional.empty();
        }
    }

    /**
     * The text for the key, or the key when there is none; null for a null key.
     */
    public static String getString(String key) {
        if (key == null) {
            return null;
        }
        return BUNDLE.filter(b -> b.containsKey(key)).map(b -> b.getString(key)).orElse(key);
    }

    /**
     * The key whose text is the given one, so getString(reverseLookup(text)) gives the text back;
     * text that no key has is returned as it is (it may already be a key).
     */
    public static String reverseLookup(String localized) {
        if (localized == null || !BUNDLE.isPresent()) {
            return localized;
        }
        ResourceBundle bundle = BUNDLE.get();
        return bundle.keySet().stream()
                .filter(k -> localized.equals(bundle.getString(k)))
                .findFirst()
                .orElse(localized);
    }
}
