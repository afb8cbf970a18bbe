package com.meldavik.vms.util.osgi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Sets.difference;
import static com.google.common.collect.Sets.intersection;

/**
 * Configuration utility class.
 */
public class ConfigUtil {
    public static final Path STATIC_CONFIG_DIRECTORY = Paths.get(System.getProperty("config.static", "load"));
    public static final Path RW_CONFIG_DIRECTORY = Paths.get(System.getProperty("config.rw", "config-rw"));

    private static final Logger LOG = LoggerFactory.getLogger(ConfigUtil.class);
    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

    private ConfigUtil() {

    }

    /**
     * Read a configuration from the load directory into the specified class. Will merge any differences
     * between the class and configuration entries. Will check the rw directory first.
     *
     * @param name Name of the configuration (equivalent to the file sans extension)
     * @param clazz Class to load config into
     * @return A configured object
     */
    public static <T> T readConfig(String name, Class<T> clazz, T defaultConfig) {
        // Rejects names that sanitising would change, so a name cannot reach outside the config
        // directories.
        checkArgument(FileNameUtil.sanitize(name).equals(name), "Illegal character in name");

        // Lookup order is rw before static and .json before .cfg; the first existing file wins and
        // the others are ignored.
        final Optional<Path> path = Stream.of(RW_CONFIG_DIRECTORY.resolve(name + ".json"), RW_CONFIG_DIRECTORY.resolve(name + ".cfg"), STATIC_CONFIG_DIRECTORY.resolve(name + ".json"), STATIC_CONFIG_DIRECTORY.resolve(name + ".cfg")).filter(p -> {
            boolean ret = p.toFile().exists();
            LOG.trace("{} exists? {}", p, ret);
            return ret;
        }).findFirst();

        if (!path.isPresent()) {
            LOG.info("No such config in {} {}", RW_CONFIG_DIRECTORY, STATIC_CONFIG_DIRECTORY);
            return defaultConfig;
        }

        try {
            Map<?, ?> props = readConfig(path.get());
            LOG.trace("Read from {}: {}", path, props);
            // File values win over defaults; keys missing from the file come from defaultConfig.
            // Any read or mapping failure returns defaultConfig unchanged.
            Map<?, ?> defaults = mapper.convertValue(defaultConfig, Map.class);
            Map<?, ?> merged = merge(props, defaults);
            T result = mapper.convertValue(merged, clazz);
            LOG.trace("Merged result: {} ({})", merged, result);
            return result;
        } catch (Exception ex) {
            LOG.warn("Failed to read or map configuration, using defaults", ex);
            return defaultConfig;
        }
    }

    /**
     * Reads the configuration at the specified path. This routine is synchronized.
     *
     * @param file Path to file
     * @return Config mapping
     * @throws IOException Thrown if there is an error such that a properties file couldn't be parsed
     */
    @SuppressWarnings(("unchecked"))
    private synchronized static Map<?, ?> readConfig(Path file) throws IOException {
        checkState(file.toFile().exists(), "File does not exist");

        // Anything not ending in .json is parsed as a UTF-8 properties file, so every value
        // arrives as a string.
        if (file.toString().endsWith(".json")) {
            return mapper.readValue(file.toFile(), Map.class);
        } else {
            Properties props = new Properties();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            }

            return props;
        }
    }

    /**
     * Merge two string-object mappings. If there any differences, left takes precedence.
     *
     * @param left Left mapping
     * @param right Right mapping
     * @return A merged mapping
     */
    private @SuppressWarnings("unchecked")
    static Map<?, ?> merge(Map<?, ?> left, Map<?, ?> right) {
        // Left wins on plain values, nested maps merge recursively and collections concatenate.
        // For example left {a:1, l:[1]} with right {a:2, b:3, l:[2]} gives {a:1, b:3, l:[1,2]}.
        Map<Object, Object> merged = new HashMap<>(left);

        difference(right.keySet(), left.keySet())
                .forEach(key -> merged.put(key, right.get(key)));

        intersection(left.keySet(), right.keySet())
                .forEach(key -> {
                    Object vl = left.get(key);
                    Object vr = right.get(key);
                    LOG.trace("Merging {} and {}", vl, vr);
                    // Equal values are kept from left untouched; a null left value under a shared
                    // key throws here.
                    if (!vl.equals(vr))
                        merged.put(key, mergeEntry(vl, vr));
                });

        return merged;
    }

    private static Object mergeEntry(Object vl, Object vr) {
        if (vl instanceof Map && vr instanceof Map) {
            return merge((Map) vl, (Map) vr);
        }

        // Concatenation keeps duplicates, so a list present in both file and defaults holds both
        // sets of elements.
        if (vl instanceof Collection && vr instanceof Collection) {
            List<Object> mergedList = new ArrayList<>();
            mergedList.addAll((Collection) vl);
            mergedList.addAll((Collection) vr);

            LOG.debug("Merged {} and {}", vl, vr);
            return mergedList;
        }

        LOG.debug("Returning left {}, not {}", vl, vr);

        return vl;
    }

    /**
     * Delete a config from the RW directory. This operation is synchronized.
     *
     * @param name Name of the configuration.
     */
    public synchronized static void deleteConfig(String name) {
        // Only the rw copies are removed, so a later read falls back to the static directory or
        // the defaults.
        Stream.of(RW_CONFIG_DIRECTORY.resolve(name + ".json"), RW_CONFIG_DIRECTORY.resolve(name + ".cfg"))
                .map(Path::toFile)
                .filter(File::exists)
                .forEach(FileUtils::deleteQuietly);
    }

    /**
     * Write the current config to the RW config directory. This operation is synchronized.
     * This will create the RW directory if it does not exist.
     *
     * @param name Name of the configuration.
     * @param config Configuration to be written.
     */
    public synchronized static void writeConfig(String name, Object config) {
        try {
            if (!RW_CONFIG_DIRECTORY.toFile().exists()) {
                RW_CONFIG_DIRECTORY.toFile().mkdirs();
            }

            // Always writes .json, which readConfig prefers over a .cfg of the same name in the rw
            // directory.
            File file = RW_CONFIG_DIRECTORY.resolve(name + ".json").toFile();
            mapper.writeValue(file, config);
        } catch (IOException ex) {
            LOG.warn("Failed to write config {}", name, ex);
        }
    }
}
