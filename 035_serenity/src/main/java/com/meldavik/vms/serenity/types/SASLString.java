package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.text.Normalizer;

/**
 * A user name or password prepared with SASLprep (RFC 4013), so that strings a user would take to
 * be the same compare equal: non-ASCII spaces become a plain space, characters that map to nothing
 * (soft hyphen, zero-width joiners, variation selectors ...) are dropped, and the result is in
 * Unicode normal form KC. Strings holding characters SASLprep prohibits (control characters,
 * private use, surrogates, non-characters, tagging and display-changing characters) are refused.
 */
public final class SASLString {

    private final String value;

    /**
     * @throws IllegalArgumentException if the prepared string holds a prohibited character
     */
    @JsonCreator
    public SASLString(String raw) {
        Preconditions.checkNotNull(raw);
        this.value = prepare(raw);
    }

    private static String prepare(String raw) {
        StringBuilder mapped = new StringBuilder(raw.length());
        raw.codePoints().forEach(cp -> {
            if (isNonAsciiSpace(cp)) {
                mapped.append(' ');
            } else if (!isMappedToNothing(cp)) {
                mapped.appendCodePoint(cp);
            }
        });
        String normalized = Normalizer.normalize(mapped, Normalizer.Form.NFKC);
        normalized.codePoints().forEach(cp -> Preconditions.checkArgument(!isProhibited(cp),
                "Prohibited character U+%s in SASL string", Integer.toHexString(cp).toUpperCase()));
        return normalized;
    }

    /**
     * RFC 3454 table C.1.2.
     */
    private static boolean isNonAsciiSpace(int cp) {
        return cp == 0x00A0 || cp == 0x1680 || (cp >= 0x2000 && cp <= 0x200B)
                || cp == 0x202F || cp == 0x205F || cp == 0x3000;
    }

    /**
     * RFC 3454 table B.1.
     */
    private static boolean isMappedToNothing(int cp) {
        return cp == 0x00AD || cp == 0x034F || cp == 0x1806 || (cp >= 0x180B && cp <= 0x180D)
                || (cp >= 0x200B && cp <= 0x200D) || cp == 0x2060 || (cp >= 0xFE00 && cp <= 0xFE0F)
                || cp == 0xFEFF;
    }

    /**
     * RFC 4013 section 2.3: RFC 3454 tables C.1.2 to C.9.
     */
    private static boolean isProhibited(int cp) {
        return isNonAsciiSpace(cp)
                || cp < 0x20 || cp == 0x7F                                   // C.2.1
                || (cp >= 0x80 && cp <= 0x9F) || cp == 0x06DD || cp == 0x070F // C.2.2
                || cp == 0x180E || (cp >= 0x200C && cp <= 0x200D) || cp == 0x2028 || cp == 0x2029
                || (cp >= 0x2060 && cp <= 0x2063) || (cp >= 0x206A && cp <= 0x206F) || cp == 0xFEFF
                || (cp >= 0xFFF9 && cp <= 0xFFFC) || (cp >= 0x1D173 && cp <= 0x1D17A)
                || (cp >= 0xE000 && cp <= 0xF8FF) || cp >= 0xF0000                 // C.3
                || (cp >= 0xFDD0 && cp <= 0xFDEF) || (cp & 0xFFFE) == 0xFFFE       // C.4
                || (cp >= 0xD800 && cp <= 0xDFFF)                                // C.5
                || (cp >= 0xFFF9 && cp <= 0xFFFD)                                // C.6
                || (cp >= 0x2FF0 && cp <= 0x2FFB)                                // C.7
                || (cp >= 0x0340 && cp <= 0x0341) || (cp >= 0x200E && cp <= 0x200F)
                || (cp >= 0x202A && cp <= 0x202E) || (cp >= 0x206A && cp <= 0x206F) // C.8
                || cp == 0xE0001 || (cp >= 0xE0020 && cp <= 0xE007F);             // C.9
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof SASLString && value.equals(((SASLString) other).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
