/*
 * Maps a LanguageEnum value to a Locale. Some languages map to language-only constants and others
 * to explicit language-region tags. Every value not listed maps to English.
 */
package com.meldavik.vms.domain.experts;

import com.meldavik.vms.serenity.types.LanguageEnum;

import java.util.Locale;

public class LanguageToLocale {
  private LanguageToLocale() {}
  public static Locale convert(LanguageEnum language) {
    // Switching on a null language throws a NullPointerException.
    switch(language) {
      case ARABIC:
        return Locale.forLanguageTag("ar-SA");
      case BULGARIAN:
        return Locale.forLanguageTag("bg-BG");
      case CHINESE:
        // Language-only locale with no region, like the other Locale constants returned here.
        return Locale.CHINESE;
      case CROATIAN:
        return Locale.forLanguageTag("hr-HR");
      case CZECH:
        return Locale.forLanguageTag("cs-CZ");
      case GERMAN:
        return Locale.GERMAN;
      case FRENCH:
        return Locale.FRENCH;
      case HUNGARIAN:
        return Locale.forLanguageTag("hu-HU");
      case ITALIAN:
        return Locale.ITALIAN;
      case JAPANESE:
        return Locale.JAPANESE;
      case KOREAN:
        return Locale.KOREAN;
      case POLISH:
        return Locale.forLanguageTag("pl-PL");
      case PORTUGUESE:
        // Portuguese resolves to the Brazilian region rather than Portugal.
        return Locale.forLanguageTag("pt-BR");
      case ROMANIAN:
        return Locale.forLanguageTag("ro-RO");
      case RUSSIAN:
        return Locale.forLanguageTag("ru-RU");
      case SPANISH:
        return Locale.forLanguageTag("es-ES");
      case TURKISH:
        return Locale.forLanguageTag("tr-TR");
      default:
        // Also covers any enum value added later without its own case.
        return Locale.ENGLISH;
    }
  }
}
