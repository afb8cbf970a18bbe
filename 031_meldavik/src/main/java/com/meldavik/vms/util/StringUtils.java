package com.meldavik.vms.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.meldavik.vms.util.debug.LazyString;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class StringUtils {

    private StringUtils() {}

    public static final String ONE_BACKSLASH = "\\"; // single backslash
    public static final String TWO_BACKSLASHES = "\\\\"; // double backslashes (each escaped with its own backslash!)
    public static final String REGEX_ONE_BACKSLASH = "\\\\"; // single regex literal backslash that is escaped!
    public static final String FOUR_BACKSLASHES = "\\\\\\\\"; // 4 literal backslashes; in a regex, that's 2 escaped backslashes
    public static final String REGEX_TWO_BACKSLASHES = "\\\\\\\\"; // 2 regex literal backslashes (each literal backslash is escaped with its own double backslash!)

    /**
     * Convert byte to a 2 digit Hex String.
     *
     * @param byteValue byte value to convert
     * @return the converted hexadecimal string value
     */
    public static String byteToHex(final byte byteValue) {

        // Always returns two lowercase digits. For example, (byte)0xAB gives "ab". The 0x0F masks
        // keep both indexes in 0..15 even though >> sign-extends negative bytes.
        final char[] hexDigit = {'0', '1', '2', '3', '4',
                '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e',
                'f'};

        // Get hi 4 bits and lo 4 bits
        final byte highByte = (byte) (byteValue >> 4 & 0x0F);
        final byte lowByte = (byte) (byteValue & 0x0F);

        // Construct the value string
        final char[] array = new char[]{hexDigit[highByte], hexDigit[lowByte]};

        return new String(array);
    }

    /**
     * What delimiters we can use to parse out the hex bytes.
     */
    public enum HexByteStringDelimiterEnum{
        SPACE (""),
        COLON (":");

        /**
         * This is the text placed between two hex bytes; toString() returns it so it can be
         * appended directly.
         */
        private final String delimiter;

        HexByteStringDelimiterEnum(final String delimiter)
        {
            this.delimiter = delimiter;
        }

        @Override
        public String toString() {
            return delimiter;
        }
    }

    /**
     * Convert a byte[] to a Hex String.
     *
     * @param byteArray byte[] value to be converted
     * @param useHexPrefix if true each byte will be prefixed with 0x
     * @param delimiterEnum what delimiter to use to parse out the hex bytes.
     * @return a hexadecimal String
     */
    public static String getHexStringFromByteArray(final byte[] byteArray, final boolean useHexPrefix, final HexByteStringDelimiterEnum delimiterEnum) {

        // A null array gives "". The delimiter goes only between bytes, never after the last one.
        // For example, {0x01, (byte)0xFF} with the prefix and COLON gives "0x01:0xff".
        final StringBuffer result = new StringBuffer();
        if (byteArray != null) {
            final int lastArrayElementIndex = byteArray.length-1;
            for (int i = 0; i <= lastArrayElementIndex; i++) {
                if(useHexPrefix) {
                    result.append("0x");
                }
                result.append(StringUtils.byteToHex(byteArray[i]));
                if(i < lastArrayElementIndex){
                    result.append(delimiterEnum.toString());
                }
            }
        }
        return result.toString();
    }
    
    
    /**
     * Parse a string containing a delimited list of values, trimming whitespace around the values
     * @param raw the raw list
     * @param delimiter the delimiter (split argument is a regex pattern)
     * @return a potentially empty list of trimmed values
     */
    public static List<String> parseDelimitedList(String raw, String delimiter) {
        // Null or "" gives an empty list. The delimiter is a regex, so "|" or "." must be escaped.
        // String.split drops trailing empty pieces but keeps leading ones: "a,b," gives [a, b],
        // and ",a" gives ["", a].
        if (Strings.isNullOrEmpty(raw)) {
            return Collections.emptyList();
        }

        return Arrays.stream(raw.split(delimiter))
            .map(s -> s.trim())
            .collect(Collectors.toList());
    }
    
    /**
     * True for null, "" and text made only of whitespace.
     */
    public static boolean isNullOrEmptyOrWhitespace(final String string) {
        return string == null || string.trim().isEmpty();
    }

    /**
     * A double-quoted span yields its content without the quotes; any other run of non-whitespace
     * is one token. For example, `a "b c" d` gives [a, b c, d]. A quote inside a token, or an
     * unclosed quote, stays part of that token.
     */
    public static List<String> splitOnWhitespaceExceptingQuotes(String raw) {
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)")
                .matcher(raw);
        List<String> ret = new ArrayList<>();
        while (m.find()) {
            if (m.group(1) != null) {
                ret.add(m.group(1));
            } else {
                ret.add(m.group(2));
            }
        }
        return ret;
    }

    /**
     * Null passes through unchanged; input that is not valid Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    public static String base64Decode(final String string) {
        if (string == null) return null;
        return new String(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
    }

    public static String base64Encode(final String string) {
        if (string == null) return null;
        return new String(Base64.getEncoder().encode(string.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
    }

    public static String base64Encode(final byte[] bytes) {
        if (bytes == null) return null;
        return new String(Base64.getEncoder().encode(bytes),
                StandardCharsets.UTF_8);
    }

    /**
     * columnSize counts hex characters, so it is halved into bytes per group and must be at least
     * 2. For example, five bytes with columnSize 4 and ' ' give "0102 0304 05", with no leading or
     * trailing delimiter.
     */
    public static String printHex(final byte[] bytes, final int columnSize, final char columnDelimiter) {
        if(bytes == null || bytes.length == 0){
            return "";
        }

        final int columnBytes = columnSize / 2; // 2 chars per byte

        final StringWriter writer = new StringWriter(bytes.length * 2 + (bytes.length / columnBytes));
        writer.append(byteToHex(bytes[0]));
        for(int i = 1; i < bytes.length; i++) {
            if(i % columnBytes == 0) {
                writer.append(columnDelimiter);
            }
            writer.append(byteToHex(bytes[i]));
        }
        return writer.toString();
    }

    public static String hexDump(ByteBuffer bin, int lineLength) {
        // mark/reset puts the buffer back at its starting position, so the caller's read position
        // is unchanged afterwards.
        bin.mark();
        StringWriter writer = new StringWriter(bin.remaining() * 2 + (bin.remaining() / lineLength));
        // This is the number of bytes per output line, grouped four bytes at a time. For example,
        // lineLength 80 gives 35 bytes, which is 70 hex characters plus 8 spaces, or 78.
        // lineLength must be at least 3 so that each pass consumes at least one byte.
        final int bytesAtATime = lineLength * 7 / 16;
        while (bin.hasRemaining()) {
            int len = Math.min(bytesAtATime, bin.remaining());
            byte[] arr = new byte[len];
            bin.get(arr);
            writer.write(printHex(arr, 8, ' '));
            if (bin.hasRemaining()) {
                writer.append('\n');
            }
        }
        bin.reset();
        return writer.toString();
    }

    public static String toStringViaReflection(Object object) {
        if (object == null) {
            return "null";
        }

        // Identity-based, so cycles are detected by reference and equal but distinct objects are
        // each printed in full.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        return toStringViaReflection(object, visited);
    }

    private static String toStringViaReflection(Object object, Set<Object> visited) {

        if (object == null) {
            return "null";
        }

        // Arrays, primitive ones included, are boxed into a List so they take the Collection path.
        if (object.getClass().isArray()) {
            int length = Array.getLength(object);
            List<Object> arrAsList = IntStream.range(0, length).mapToObj(idx -> Array.get(object, idx))
                    .collect(Collectors.toList());
            return toStringViaReflection(arrAsList, visited);
        }

        if (object instanceof Collection) {
            return Lists.transform(ImmutableList.copyOf((Collection) object),
                    value -> toStringViaReflection(value, visited)).toString();
        }

        if (object instanceof Map) {
            // Only the values are walked reflectively; keys are printed with their own toString().
            return Maps.transformValues((Map<? extends Object, ? extends Object>) object,
                    value -> toStringViaReflection(value, visited)).toString();
        }

        // Classes whose name starts with "java" (javax too) use their own toString(); those whose
        // name contains "xml.bind" are walked instead.
        if (object.getClass().getName().startsWith("java") && !object.getClass().getName().contains("xml.bind")) {
            return object.toString();
        }

        // visited is never cleared, so any object reached a second time prints "recurse". That
        // covers a cycle and also a second reference to the same object from a sibling field.
        if (!visited.add(object)) {
            return "recurse";
        }

        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(object.getClass());

        // Only fields declared on the runtime class itself are listed, not inherited ones. Static
        // fields are skipped.
        Suppressor.start().doSuppressedForEach(Arrays.asList(object.getClass().getDeclaredFields()),
                field -> {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                toStringHelper.add(field.getName(), toStringViaReflection(field.get(object), visited));
            }
        }).suppress();

        return toStringHelper.toString();
    }

    public static Object toLazyStringViaReflection(Object object) {
        if (object == null) {
            return "null";
        }
        // The reflective walk runs inside the supplier handed to LazyString, not here. Null yields
        // the plain string "null" instead.
        return LazyString.of(() -> toStringViaReflection(object));
    }
}
