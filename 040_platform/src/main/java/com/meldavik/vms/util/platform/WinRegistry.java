package com.meldavik.vms.util.platform;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reads and writes the Windows registry through the Win32 API (JNA). Roots are given as their
 * numeric handle values; only works on Windows, where any other failure of the API is thrown as
 * com.sun.jna.platform.win32.Win32Exception.
 */
public class WinRegistry {

    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    private WinRegistry() {
    }

    /**
     * The string value valueName of key, or null when the key or value does not exist or the value
     * is not a string.
     */
    public static String readString(int hkey, String key, String valueName) {
        WinReg.HKEY root = root(hkey);
        if (!Advapi32Util.registryValueExists(root, key, valueName)) {
            return null;
        }
        Object value = Advapi32Util.registryGetValue(root, key, valueName);
        return value instanceof String ? (String) value : null;
    }

    /**
     * The DWORD value valueName of key (read as unsigned), empty when the key or value does not
     * exist or the value is of another type.
     */
    public static Optional<Long> readDWORD(int hkey, String key, String valueName) {
        WinReg.HKEY root = root(hkey);
        if (!Advapi32Util.registryValueExists(root, key, valueName)) {
            return Optional.empty();
        }
        Object value = Advapi32Util.registryGetValue(root, key, valueName);
        return value instanceof Integer ? Optional.of(Integer.toUnsignedLong((Integer) value)) : Optional.empty();
    }

    /**
     * The string values of key by name; values of other types are left out. Empty when the key
     * does not exist.
     */
    public static Map<String, String> readStringValues(int hkey, String key) {
        WinReg.HKEY root = root(hkey);
        if (!Advapi32Util.registryKeyExists(root, key)) {
            return Collections.emptyMap();
        }
        Map<String, String> strings = new LinkedHashMap<>();
        Advapi32Util.registryGetValues(root, key).forEach((name, value) -> {
            if (value instanceof String) {
                strings.put(name, (String) value);
            }
        });
        return strings;
    }

    /**
     * The names of the sub keys of key; empty when the key does not exist.
     */
    public static List<String> readStringSubKeys(int hkey, String key) {
        WinReg.HKEY root = root(hkey);
        if (!Advapi32Util.registryKeyExists(root, key)) {
            return Collections.emptyList();
        }
        return Arrays.asList(Advapi32Util.registryGetKeys(root, key));
    }

    /**
     * Creates key, with any missing parents; an existing key is left as it is.
     */
    public static void createKey(int hkey, String key) {
        WinReg.HKEY root = root(hkey);
        StringBuilder path = new StringBuilder();
        for (String part : key.split("\\\\")) {
            if (path.length() > 0) {
                path.append('\\');
            }
            path.append(part);
            if (!Advapi32Util.registryKeyExists(root, path.toString())) {
                Advapi32Util.registryCreateKey(root, path.toString());
            }
        }
    }

    /**
     * Sets the string value valueName of key, which must exist.
     */
    public static void writeStringValue(int hkey, String key, String valueName, String value) {
        Advapi32Util.registrySetStringValue(root(hkey), key, valueName, value);
    }

    /**
     * A host without the registry fails each call with UnsupportedOperationException, as an
     * exception its callers handle, before the Win32 library is looked for.
     */
    private static WinReg.HKEY root(int hkey) {
        if (!SystemUtils.IS_WINDOWS) {
            throw new UnsupportedOperationException("No Windows registry on this host");
        }
        return new WinReg.HKEY(hkey);
    }
}
