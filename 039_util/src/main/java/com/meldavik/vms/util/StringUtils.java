package com.meldavik.vms.util;

import com.google.common.base.Strings;

import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class StringUtils {

	private static final String HEX_PREFIX = "0x";

	private StringUtils() { }

	// Different options for a delimiter
	public enum HexByteStringDelimiterEnum {
		SPACE (""),
		COLON (":");

		private final String delimiter;

		private HexByteStringDelimiterEnum(String delimiter) { this.delimiter = delimiter; }

		@Override
		public String toString() {
			return this.delimiter;
		}
	}

	/**
	 * This method converts a byte into a two character hex string
	 */
	public static String byteToHex(byte byteValue) {
		char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		// The mask is needed because the byte sign-extends. For example, -1 gives 15 for both
		// nibbles, so the result is "ff".
		byte highByte = (byte) (byteValue >> 4 & 0xf);
		byte lowByte = (byte) (byteValue & 0xf);

		char[] array = new char[]{hexDigit[highByte], hexDigit[lowByte]};
		return new String(array);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// Method:       getHexStringFromByteArray()
	//
	// Description: converts a byte array to a human readable hex string using the
	//              delimiter and hex prefix settings from arguments.
	//
	// Arguments:
	//				 byteArray 		 - The byte array that is to be converted
	//
	//				 useHexPrefix	 - When set to "true", the hex string that is returned
	//				 				   will include the "0x" for each byte
	//
	//				 delimiterEnum - The specific delimiter enum which will be inserted between
	//				                 each byte of the hex string
	//
	//////////////////////////////////////////////////////////////////////////////////////////
	public static String getHexStringFromByteArray( byte[] byteArray,
			boolean useHexPrefix,
			HexByteStringDelimiterEnum delimiterEnum) {

		// Initialize the return string buffer
		StringBuffer result = new StringBuffer();

		// Verify that a byte array was provided
		if( byteArray != null )
		{
			// For a null array the result is "". The delimiter is only read between bytes; for
			// {0x0a, 0xff}, with the prefix and COLON, the result is "0x0a:0xff".
			int lastArrayElementIndex = byteArray.length - 1;

			// Process each byte within the array
			for (int i = 0; i<= lastArrayElementIndex; i++) {

				// Insert the hex prefix if the flag is set
				if( useHexPrefix ) {
					result.append(HEX_PREFIX);
				}

				// Now insert the hex string value for the byte
				result.append(byteToHex(byteArray[i]));

				// Check if a delimiter is needed i.e. as long as we are not at the array end
				if( i < lastArrayElementIndex ) {
					result.append(delimiterEnum.toString());
				}
			}
		}

		return result.toString();
	}

	public static List<String> parseDelimitedList(String raw, String delimiter) {

		if (Strings.isNullOrEmpty(raw)) {
			return Collections.emptyList();
		}

		// The delimiter is a regex for String.split, so "." or "|" need escaping. Trailing empty
		// fields are dropped. For example, "a, b ,c" split on "," gives [a, b, c].
		return Arrays
				.stream(raw.split(delimiter))
				.map(s -> s.trim())
				.collect(Collectors.toList());

	}

	/**
	 * Simply uses the Base64 codec to decode the provided string
	 */
	public static String base64Decode(String string) {

		if (string == null) {
			return null;
		}

		// Malformed Base64 throws IllegalArgumentException. The decoded bytes are read as UTF-8.
		return new String(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

	}

	/**
	 * Simply uses the Base64 codec to encode the provided string
	 */
	public static String base64Encode(String string) {

		if (string == null) {
			return null;
		}

		return new String(Base64.getEncoder().encode(string.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

	}

	/**
	 * This is a utility method that can be used to print the provided bytes
	 * using their hex value, inserting the provided delimiter after every
	 * columnSize / 2 bytes.
	 */
	public static String printHex(byte[] bytes, int columnSize, char columnDelimiter) {

		// No bytes to print so return now
		if (bytes == null || bytes.length == 0) {
			return "";
		}

		// columnSize must be at least 2, or the modulo below divides by zero. For example,
		// columnSize 8 groups 4 bytes, so 6 bytes print as "00112233 4455".
		int columnBytes = columnSize / 2;

		StringWriter writer = new StringWriter((bytes.length * 2) + (bytes.length / columnBytes));

		writer.append(StringUtils.byteToHex(bytes[0]));
		for (int i = 1; i < bytes.length; ++i) {
			if (i % columnBytes == 0) {
				writer.append(columnDelimiter);
			}
			writer.append(StringUtils.byteToHex(bytes[i]));
		}

		return writer.toString();

	}

	/**
	 * This utility method can be used to print the remaining bytes within the provided byte
	 * buffer, one line per lineLength * 7 / 16 bytes, grouped in columns of four bytes.
	 * The buffer position is left unchanged.
	 */
	public static String hexDump(ByteBuffer bin, int lineLength) {

		// mark and reset leave the position where it started.
		bin.mark();

		StringWriter writer = new StringWriter((bin.remaining() * 2) + (bin.remaining() / lineLength));

		// number of bytes printed on each line
		int bytesAtATime = ((lineLength * 7) / (16));

		while (bin.hasRemaining()) {
			int len = Math.min(bytesAtATime, bin.remaining());
			byte[] arr = new byte[len];
			bin.get(arr);
			writer.write(StringUtils.printHex(arr, 8, ' '));
			if (bin.hasRemaining()) {
				writer.append('\n');
			}
		}

		bin.reset();

		return writer.toString();

	}

}
