package com.meldavik.vms.util.osgi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtil {
    /**
     * Path to <b>static</b> configuration directory, taken from the
     * "config.static" system property (defaults to "load").
     */
    public static final Path STATIC_CONFIG_DIRECTORY = Paths.get(System.getProperty("config.static", "load"));

    /**
     * Path to <b>read-write</b> configuration directory, which is used to store
     * configuration that may change at runtime/over time.
     */
    public static final Path RW_CONFIG_DIRECTORY = Paths.get(System.getProperty("config.rw", "config-rw"));

    private static final Logger LOG = LoggerFactory.getLogger(ConfigUtil.class);

    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

    private ConfigUtil() {}

    /**
     * Check whether a given configuration exists.
     *
     * @param name name of configuration to search for
     * @return whether or not the configuration exists
     */
    public static boolean configExists(String name) {
        // Lookup order matches readConfig: read-write directory before static, and ".json" before
        // ".cfg" in each; any one match is enough.
        return Stream.of(
                RW_CONFIG_DIRECTORY.resolve(name + ".json"),
                RW_CONFIG_DIRECTORY.resolve(name + ".cfg"),
                STATIC_CONFIG_DIRECTORY.resolve(name + ".json"),
                STATIC_CONFIG_DIRECTORY.resolve(name + ".cfg")
                ).anyMatch(p -> p.toFile().exists());
    }

    /**
     * Read a given config to a config bean. The first config file found (in
     * {@link #RW_CONFIG_DIRECTORY}, then {@link #STATIC_CONFIG_DIRECTORY}) is
     * merged with the default config.
     *
     * @param name name of configuration to retrieve
     * @param clazz class to which config should be mapped
     * @param defaultConfig default config, to be returned if none can be found
     * @return configuration object
     */
    public static <T> T readConfig(String name, Class<T> clazz, T defaultConfig) {
        // The name must pass through FileNameUtil.sanitize unchanged, so a name it would alter is
        // rejected here with IllegalArgumentException rather than resolved against the config
        // directories.
        Preconditions.checkArgument(FileNameUtil.sanitize(name).equals(name), "Illegal character in name");

        // Only the first existing file is used; a ".cfg" in the read-write directory hides a
        // ".json" in the static directory, and files are never layered over each other.
        Optional<Path> path = Stream.of(
                RW_CONFIG_DIRECTORY.resolve(name + ".json"),
                RW_CONFIG_DIRECTORY.resolve(name + ".cfg"),
                STATIC_CONFIG_DIRECTORY.resolve(name + ".json"),
                STATIC_CONFIG_DIRECTORY.resolve(name + ".cfg")
                ).filter(p -> {
                    boolean ret = p.toFile().exists();
                    LOG.trace("{} exists? {}", p, ret);
                    return ret;
                })
                .findFirst();

        if (!path.isPresent()) {
            LOG.info("No such config {} in {} {}", name, RW_CONFIG_DIRECTORY, STATIC_CONFIG_DIRECTORY);
            return defaultConfig;
        }

        try {
            Map<?, ?> props = readConfig(path.get());
            LOG.trace("Read from {}: {}", path, props);

            // The default bean is turned into a map so it can be merged as the right side; values
            // read from the file win on overlap, and keys only in the defaults fill the gaps.
            Map<?, ?> defaults = mapper.convertValue(defaultConfig, Map.class);

            Map<?, ?> merged = merge(props, defaults);
            // A ".cfg" file yields only string values, so the mapper must coerce them into the
            // bean's field types here; a failure falls through to the catch and the defaults are
            // returned.
            T result = mapper.convertValue(merged, clazz);

            LOG.trace("Merged result: {} ({})", merged, result);
            return result;
        }
        catch (Exception ex) {
            LOG.warn("Failed to read or map configuration, using defaults", ex);
            return defaultConfig;
        }
    }

    /**
     * Read given required config file to a Map.
     *
     * @param file path of the configuration file
     * @return map of config
     * @throws IOException if the file cannot be read
     */
    @SuppressWarnings("unchecked")
    private static synchronized Map<?, ?> readConfig(Path file) throws IOException {
        // Callers look up the path with an existence check first; this guards against the file
        // vanishing in between.
        Preconditions.checkState(file.toFile().exists(), "File does not exist");
        // Any suffix other than ".json" is parsed as a Java properties file, read as UTF-8.
        if (file.toString().endsWith(".json")) {
            return mapper.readValue(file.toFile(), Map.class);
        }

        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        return props;
    }

    /**
     * Merge two maps into one. In case of overlap, the value from <i>left</i>
     * will be used.
     * <br>
     * The values associated with the entry keys can be maps, in which case
     * they're merged recursively. If the values are collections, the elements
     * of <i>left</i> and <i>right</i> are combined into a new list.
     *
     * @param left map one
     * @param right map two
     * @return merged maps.
     */
    public static Map<?, ?> merge(Map<?, ?> left, Map<?, ?> right) {
        // Starts from a copy of left, so neither input is modified and left's values win unless
        // merged below.
        Map<Object, Object> merged = new HashMap<>(left);

        // Keys only on the right are copied as they are, with no recursion into nested maps.
        Sets.difference(right.keySet(), left.keySet()).forEach(key ->
            merged.put(key, right.get(key))
        );

        Sets.intersection(left.keySet(), right.keySet()).forEach(key -> {
            Object vl = left.get(key);
            Object vr = right.get(key);

            LOG.trace("Merging {} and {}", vl, vr);

            // A null value under a shared key in left is kept as it is. Equal
            // values are already in the copy from left.
            if (!Objects.equals(vl, vr)) {
                merged.put(key, mergeEntry(vl, vr));
            }
        });

        return merged;
    }

    /**
     * Maps merge recursively; two collections are concatenated with left's elements first and
     * duplicates kept, e.g. [a, b] and [b, c] give [a, b, b, c]; any other pairing, including a
     * map against a list, keeps left.
     */
    @SuppressWarnings("unchecked")
    private static Object mergeEntry(Object vl, Object vr) {
        if (vl instanceof Map && vr instanceof Map) {
            return merge((Map<?, ?>) vl, (Map<?, ?>) vr);
        }

        if (vl instanceof Collection && vr instanceof Collection) {
            List<Object> mergedList = new ArrayList<>();
            mergedList.addAll((Collection<?>) vl);
            mergedList.addAll((Collection<?>) vr);
            LOG.debug("Merged {} and {}", vl, vr);
            return mergedList;
        }
        LOG.debug("Returning left {}, not {}", vl, vr);
        return vl;
    }

    /**
     * Creates a new map containing the differences between the two input maps.
     * <p>
     * Keys only present in <b>modified</b> are taken over as they are. Entries
     * with equal values are ignored. For keys present in both maps with
     * different values:
     * <ul>
     * <li>map values are diffed recursively;
     * <li>{@link Collection} values yield a new list of the elements of the
     * <b>modified</b> value <i>not</i> present in the <b>original</b> value;
     * <li>otherwise the <b>modified</b> value is used.
     * </ul>
     * Keys only present in <b>original</b> are not part of the result.
     *
     * @param original the original map
     * @param modified this is the modified map
     * @return the difference between the two maps
     */
    public static Map<?, ?> diff(Map<?, ?> original, Map<?, ?> modified) {
        // A key removed in modified never appears, so the result cannot express a deletion.
        Map<Object, Object> differences = new HashMap<>();

        Sets.difference(modified.keySet(), original.keySet()).forEach(key ->
                differences.put(key, modified.get(key)));

        Sets.intersection(original.keySet(), modified.keySet()).forEach(key -> {
            Object vl = original.get(key);
            Object vr = modified.get(key);
            LOG.trace("Diffing {} and {}", vl, vr);

            // A null value under a shared key in original throws NullPointerException here.
            if (!vl.equals(vr)) {
                differences.put(key, diffEntry(vl, vr));
            }
        });

        return differences;
    }

    /**
     * Diffs original and modified values. If both values are of the
     * {@link Map} type, then the map will be diffed recursively (see
     * {@link #diff(Map, Map)}). If the values are of the {@link Collection}
     * type, a list of the modified elements not present in the original is
     * returned. Otherwise, the modified value is returned.
     *
     * @param originalValue original entry's value
     * @param modifiedValue new modified entry's value
     * @return the difference for this entry
     */
    @SuppressWarnings("unchecked")
    private static Object diffEntry(Object originalValue, Object modifiedValue) {
        if (originalValue instanceof Map && modifiedValue instanceof Map) {
            return diff((Map<?, ?>) originalValue, (Map<?, ?>) modifiedValue);
        }

        // removeAll drops every copy of an element present in original, and ordering changes are
        // lost: [a, b] against [b, a, c] gives [c].
        if (originalValue instanceof Collection && modifiedValue instanceof Collection) {
            List<Object> diffedList = new ArrayList<>();
            diffedList.addAll((Collection<?>) modifiedValue);
            diffedList.removeAll((Collection<?>) originalValue);

            LOG.debug("Diffed {} and {}", originalValue, modifiedValue);
            return diffedList;
        }

        LOG.debug("Returning modified {}, not {}", modifiedValue, originalValue);
        return modifiedValue;
    }

    /**
     * Delete given config files in {@link #RW_CONFIG_DIRECTORY} and
     * {@link #STATIC_CONFIG_DIRECTORY}.
     * Non-existence of the given file will be silently ignored.
     *
     * @param name name of the config to delete.
     */
    public static synchronized void deleteConfig(String name) {
        Preconditions.checkArgument(FileNameUtil.sanitize(name).equals(name), "Illegal character in name");
        // Deletes matching files in both directories, the static one included, so afterwards
        // readConfig returns the caller's defaults.
        Stream.of(
                RW_CONFIG_DIRECTORY.resolve(name + ".json"),
                RW_CONFIG_DIRECTORY.resolve(name + ".cfg"),
                STATIC_CONFIG_DIRECTORY.resolve(name + ".json"),
                STATIC_CONFIG_DIRECTORY.resolve(name + ".cfg")
                )
                .map(Path::toFile)
                .filter(File::exists)
                .forEach(FileUtils::deleteQuietly);
    }


    /**
     * Write a configuration to the file system stored under the name provided.
     *
     * @param name          short name of configuration (e.g.
     *                      com.meldavik.vms.lib.device)
     * @param config        configuration object to write to disk
     */
    public static synchronized void writeConfig(String name, Object config) {

        try {
            // The mkdirs result is not checked; if it fails, the write below throws IOException
            // and is only logged.
            if (!(RW_CONFIG_DIRECTORY.toFile().exists())) {
                RW_CONFIG_DIRECTORY.toFile().mkdirs();
            }
            // Rejects names that could climb out of or into a subdirectory of the read-write
            // directory. The exception is caught below and logged, so callers get no signal that
            // nothing was written.
            if ((name.contains("..")) ||
                    (name.contains("/")) ||
                    (name.contains("\\"))) {
                throw new Exception("Invalid config name");
            }
            Path file = RW_CONFIG_DIRECTORY.resolve(name + ".json");
            Path cfgFile = RW_CONFIG_DIRECTORY.resolve(name + ".cfg");

            // An existing ".cfg" is rewritten in place only when no ".json" sits next to it; in
            // every other case JSON is written, and it then takes precedence on the next read.
            if (!Files.exists(file) && Files.exists(cfgFile)) {
                Map<?, ?> cfgMap = mapper.convertValue(config, Map.class);

                // Convert all config values to a string because the properties
                // file can only contain strings.
                Properties props = new Properties();
                // Nested maps and lists become their toString text, which readConfig later returns
                // as plain strings, so structured values do not survive a ".cfg" round trip.
                props.putAll(Maps.transformValues(cfgMap, Objects::toString));

                try (Writer writer = Files.newBufferedWriter(cfgFile, StandardCharsets.UTF_8)) {
                    props.store(writer, "Updated by VX");
                }
            }
            else {
                String cfgStr = mapper.writeValueAsString(config);
                Files.write(file, cfgStr.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            LOG.warn("Failed to write config {}", name, ex);
        } catch (Exception ex) {
            LOG.warn("Invalid file name");
        }
    }
}
