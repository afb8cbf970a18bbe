package com.meldavik.vms.shell;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

/**
 * Converts a word typed at the console into the type a command's parameter asks for.
 */
public final class ConversionUtil {

    /**
     * Thrown when a word can't be converted; its message is shown to the user.
     */
    public static class ConversionException extends Exception {
        public ConversionException(String message) {
            super(message);
        }
    }

    private static final Map<Class<?>, Function<String, Object>> CONVERTERS = ImmutableMap.<Class<?>, Function<String, Object>>builder()
            .put(String.class, s -> s)
            .put(CharSequence.class, s -> s)
            .put(Object.class, s -> s)
            .put(int.class, Integer::valueOf)
            .put(Integer.class, Integer::valueOf)
            .put(long.class, Long::valueOf)
            .put(Long.class, Long::valueOf)
            .put(short.class, Short::valueOf)
            .put(Short.class, Short::valueOf)
            .put(byte.class, Byte::valueOf)
            .put(Byte.class, Byte::valueOf)
            .put(double.class, Double::valueOf)
            .put(Double.class, Double::valueOf)
            .put(float.class, Float::valueOf)
            .put(Float.class, Float::valueOf)
            .put(boolean.class, ConversionUtil::toBoolean)
            .put(Boolean.class, ConversionUtil::toBoolean)
            .put(char.class, ConversionUtil::toCharacter)
            .put(Character.class, ConversionUtil::toCharacter)
            .build();

    private ConversionUtil() {
    }

    /**
     * Numbers, booleans (true or false) and characters convert directly; an enum constant is
     * matched by name, ignoring case; any other type through its static valueOf(String) or
     * fromString(String), or else its constructor taking a String.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(String value, Class<T> type) throws ConversionException {
        try {
            Function<String, Object> converter = CONVERTERS.get(type);
            if (converter != null) {
                return (T) converter.apply(value);
            }
            if (type.isEnum()) {
                return Arrays.stream(type.getEnumConstants())
                        .filter(c -> ((Enum<?>) c).name().equalsIgnoreCase(value))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("one of " + Arrays.toString(type.getEnumConstants())));
            }
            for (String factory : new String[] { "valueOf", "fromString" }) {
                try {
                    Method method = type.getMethod(factory, String.class);
                    if (Modifier.isStatic(method.getModifiers()) && type.isAssignableFrom(method.getReturnType())) {
                        return (T) method.invoke(null, value);
                    }
                } catch (NoSuchMethodException ex) {
                    // try the next way
                }
            }
            try {
                Constructor<T> constructor = type.getConstructor(String.class);
                return constructor.newInstance(value);
            } catch (NoSuchMethodException ex) {
                throw new ConversionException("Can't convert a word to " + type.getName());
            }
        } catch (InvocationTargetException ex) {
            throw new ConversionException("Can't convert '" + value + "' to " + type.getSimpleName() + ": " + ex.getCause());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new ConversionException("Can't convert '" + value + "' to " + type.getSimpleName() + ": " + ex.getMessage());
        }
    }

    private static Object toBoolean(String value) {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.valueOf(value);
        }
        throw new IllegalArgumentException("true or false");
    }

    private static Object toCharacter(String value) {
        if (value.length() != 1) {
            throw new IllegalArgumentException("one character");
        }
        return value.charAt(0);
    }
}
