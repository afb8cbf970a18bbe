package com.meldavik.vms.common.util;

public class StringUtils {

    private StringUtils() {}

    // prefix for hex strings
    private static final String HEX_PREFIX = "0x";

    // delimiter for formatting a sequence of bytes into a string. Used
    // to create a found line of bytes for a hexadecimal dump.
    public static enum HexByteStringDelimiterEnum {
        /**
         * SPACE maps to an empty string, so bytes are joined with no separator at all.
         */
        SPACE(""),
        COLON(":");

        private final String delimiter;

        private HexByteStringDelimiterEnum(String delimiter) {
            this.delimiter = delimiter;
        }

        /**
         * Returns the delimiter text itself, which getHexStringFromByteArray appends directly.
         */
        @Override
        public String toString() {
            return this.delimiter;
        }
    }


    /**
     * Convert a byte to a hex string.
     *
     * @param byteValue The value to convert.
     *
     * @return A String with the hex representation of the passed value.
     */
    public static String byteToHex(byte byteValue) {
        final char[] hexDigit = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };

        // The mask runs after the shift, so sign extension of negative bytes is removed. For
        // example, (byte)0xAB gives highByte 10 and lowByte 11, producing "ab".
        byte highByte = (byte) ((byteValue >> 4) & 0xf);
        byte lowByte = (byte) (byteValue & 0xf);
        char[] array = {hexDigit[highByte], hexDigit[lowByte]};

        return new String(array);
    }



    /**
     * This method will return a String representation of a byte array in hex.
     *      NOTE:  an empty string will be returned if the passed byte array is null.
     *
     * @param byteArray An array of bytes.
     * @param useHexPrefix If true, then a "0x" will be inserted before each byte.
     * @param delimiterEnum The desired delimiter for the output string.
     *
     * @return The Hex string representation.
     */
    public static String getHexStringFromByteArray(byte[] byteArray, boolean useHexPrefix, HexByteStringDelimiterEnum delimiterEnum) {
        StringBuffer result = new StringBuffer();

        // A null array yields an empty string. An empty array does too, because the loop never
        // runs.
        if (byteArray != null) {
            int lastArrayElementIndex = byteArray.length -1;
            // Add the Hex equivalent of each byte in the array to the result
            for (int i = 0; i <= lastArrayElementIndex; i++) {
                // If "0x", use it as the prefix.
                if (useHexPrefix) {
                    result.append(HEX_PREFIX);
                }

                result.append(byteToHex(byteArray[i]));

                // Add the specified delimiter unless this is the last byte.
                if (i < lastArrayElementIndex) {
                    // delimiterEnum is only dereferenced between bytes, so a null delimiter fails
                    // only for arrays of two or more bytes.
                    result.append(delimiterEnum.toString());
                }
            }
        }

        return result.toString();
    }
}
