/*
 * Holds string key/value settings parsed from one delimited string and offers typed lookups over
 * them. parse splits the input into trimmed elements and hands them to a key/value parser, storing
 * the resulting immutable map. The getters read that map, optionally splitting a value into a list
 * or converting it with a static valueOf(String) method or a caller-supplied function.
 */
package com.meldavik.camera.driver.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.stargate.media.util.KeyValueParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Parameters {
    private ImmutableMap<String, String> items;

    private Parameters() {}

    public static Parameters parse(final String str, CharMatcher splitOn) {
        Preconditions.checkNotNull(str);
        Parameters params = new Parameters();
        params.items = KeyValueParser.parse(
                Splitter.on(splitOn)
                        .omitEmptyStrings()
                        .trimResults()
                        .split(str)
        );
        return params;
    }

    /**
     * Unlike the other parse, this one keeps empty elements, so the supplied elementParser
     * receives them and decides how to treat them.
     */
    public static Parameters parse(final String str,
                                   Function<Iterable<String>, ImmutableMap<String, String>> elementParser,
                                   CharMatcher splitOn) {
        Preconditions.checkNotNull(str);
        Preconditions.checkNotNull(elementParser);
        Parameters params = new Parameters();
        params.items = elementParser.apply(
                Splitter.on(splitOn)
                        .trimResults()
                        .split(str)
        );

        return params;
    }

    /**
     * A missing key yields empty rather than null.
     */
    public Optional<String> get(String key) {
        return Optional.ofNullable(items.get(key));
    }

    public String getOrDefault(String key, String def) {
        Optional<String> value = get(key);
        return value.isPresent() ? value.get() : def;
    }

    public <T> T getOrDefault(String key, Class<T> clazz, T def) {
        Optional<T> value = get(key, clazz);
        return value.isPresent() ? value.get() : def;
    }

    public <T> T getOrDefault(String key, Function<String, T> valueOf, T def) {
        Optional<T> value = get(key, valueOf);
        return value.isPresent() ? value.get() : def;
    }

    /**
     * Example: a value "a, b,,c" split on ',' gives [a, b, c], since blanks are dropped and each
     * part is trimmed; a missing key gives an empty list.
     */
    public ImmutableList<String> getValues(String key, char splitOn) {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        Optional<String> items = get(key);

        if (items.isPresent()) {
            builder.addAll(
                Splitter.on(splitOn)
                        .omitEmptyStrings()
                        .trimResults()
                        .split(items.get())
            );
        }

        return builder.build();
    }

    /**
     * valueOf is looked up again for each element; a missing method or a failing conversion
     * surfaces as UnsupportedOperationException.
     */
    public <T> ImmutableList<T> getValues(String key, char splitOn, Class<T> clazz) {
        Function<String, T> map = new Function<String, T>() {
            @Override
            public T apply(String s) {
                try {
                    final Method valueOf = clazz.getMethod("valueOf", String.class);
                    return (T) valueOf.invoke(null, s);
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                        | IllegalArgumentException | InvocationTargetException e) {
                    throw new UnsupportedOperationException(
                            String.format("Unable to convert to '%s'", clazz.getName()));
                }
            }
        };
        // ImmutableList.copyOf rejects null elements, so a conversion returning null throws here.
        return ImmutableList.copyOf(getValues(key, splitOn).stream()
                .map(map)
                .collect(Collectors.toList()));
    }

    /**
     * A mapping that returns null makes copyOf throw, as in the reflective variant.
     */
    public <T> ImmutableList<T> getValues(String key, char splitOn, Function<String, T> valueOf) {

        return ImmutableList.copyOf(getValues(key, splitOn).stream()
                .map(valueOf)
                .collect(Collectors.toList()));
    }

    /**
     * Calls a static valueOf(String) on clazz; for example, Integer.class with "42" returns
     * Optional.of(42). The method lookup runs before the key check, so a class without valueOf
     * throws even when the key is absent.
     */
    public <T> Optional<T> get(String key, Class<T> clazz) {
        try {
            final Method valueOf = clazz.getMethod("valueOf", String.class);
            String s = items.get(key);
            // An empty string counts as absent, so conversions such as Integer.valueOf("") are
            // never attempted.
            if (s == null || s.isEmpty()) {
                return Optional.empty();
            }
            return Optional.ofNullable((T) valueOf.invoke(null, s));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException e) {
            // Exceptions thrown inside valueOf, such as a NumberFormatException for "abc", arrive
            // wrapped in InvocationTargetException and are reported here as an unsupported
            // conversion.
            throw new UnsupportedOperationException(
                    String.format("Unable to convert to '%s'", clazz.getName()));
        }
    }

    public <T> Optional<T> get(String key, Function<String, T> valueOf) {
        Optional<String> s = get(key);

        // A function that returns null gives empty; unlike the reflective get, an empty string is
        // still passed to the function.
        return s.isPresent() ? Optional.ofNullable(valueOf.apply(s.get())) : Optional.empty();
    }
}
