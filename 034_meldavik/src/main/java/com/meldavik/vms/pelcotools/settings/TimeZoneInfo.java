/*
 * Groups time zones by region and translates between three forms of the same zone: a localization
 * key, the text StringLocalization returns for that key, and a short zone value such as "Chicago"
 * or "GMT+5". The static block fills two shared maps once, when the class is initialized. The
 * first, timeZoneList, is keyed by localized region text and lists localized zone text. The second
 * is a Guava BiMap from localization keys to zone values, and it also carries the region keys.
 * getTimeRegions, getDefaultRegion and getTimeZoneWithRegions work only on localized text, while
 * getLocalizedTimeZoneValue and getPosixTimeZoneValue cross between localized text and zone values
 * through the BiMap.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.meldavik.vms.util.StringLocalization;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enum with one constant, used as a singleton holder. Its methods are instance methods but read
 * only the static maps, so calls through timeZoneInfo see the same data that the static block
 * built. Callers write TimeZoneInfo.timeZoneInfo followed by a method name.
 */
public enum TimeZoneInfo {
    /**
     * Java creates enum constants before it runs the static block below. A constructor added here
     * that read timeZoneList or the BiMap would therefore see null. In the shown code, methods
     * that read the maps only run once class initialization has finished.
     */
    timeZoneInfo;

    /**
     * Maps localized region text to the localized zone texts of that region, in the order they are
     * written below. Keys and list items are whatever StringLocalization.getString returned at
     * class initialization, so lookups must pass text in that same form. A localization key or a
     * zone value such as "Paris" will not match here. Because this is a HashMap, iterating over
     * its regions follows no fixed order.
     */
    protected static Map<String, List<String>> timeZoneList;

    /**
     * Links localization keys to zone values, for example TIME_ZONE_EUROPE_PARIS to "Paris" and
     * TIME_ZONE_REGION_EUROPE to "Europe". A BiMap keeps both directions unique: HashBiMap.put
     * throws IllegalArgumentException when a value is already bound to a different key. Inside the
     * static block that exception would abort class initialization, so a new entry needs a value
     * used nowhere else in this map, region values included.
     */
    protected static BiMap<String, String> localizationKeyToPosixTimeZoneMap;

    static {
        // Both fields are static and non-final, and this static block is the only code in the
        // class that assigns them. The JVM runs the block once, under the class-initialization
        // lock, before any method here can read the fields. Translations are fetched at that
        // moment and never rebuilt afterwards by the shown code.
        timeZoneList = new HashMap<>();
        // HashBiMap.create returns an empty, growable map. Zone entries go in before region
        // entries, but the order of puts does not affect lookups, because both directions are
        // hashed.
        localizationKeyToPosixTimeZoneMap = HashBiMap.create();

        // Each put stores a fixed-size list from Arrays.asList: items can be replaced with set,
        // but add or remove throws UnsupportedOperationException. The region name and the zone
        // items are all translated at this point, so the Africa list holds 51 localized strings
        // keyed by the localized Africa name. If two region names translated to the same text, the
        // later put would replace the earlier list.
        timeZoneList.put(StringLocalization.getString("TIME_ZONE_REGION_AFRICA"), Arrays.asList(
                StringLocalization.getString("TIME_ZONE_AFRICA_ABIDJAN"),
                StringLocalization.getString("TIME_ZONE_AFRICA_ACCRA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_ADDIS_ABABA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_ALGIERS"),
                StringLocalization.getString("TIME_ZONE_AFRICA_ASMARA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_BAMAKO"),
                StringLocalization.getString("TIME_ZONE_AFRICA_BANGUI"),
                StringLocalization.getString("TIME_ZONE_AFRICA_BANJUL"),
                StringLocalization.getString("TIME_ZONE_AFRICA_BISSAU"),
                StringLocalization.getString("TIME_ZONE_AFRICA_BLANTYRE"),
                StringLocalization.getString("TIME_ZONE_AFRICA_BRAZZAVILLE"),
                StringLocalization.getString("TIME_ZONE_AFRICA_BUJUMBURA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_CAIRO"),
                StringLocalization.getString("TIME_ZONE_AFRICA_CASABLANCA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_CEUTA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_CONAKRY"),
                StringLocalization.getString("TIME_ZONE_AFRICA_DAKAR"),
                StringLocalization.getString("TIME_ZONE_AFRICA_DAR_ES_SALAAM"),
                StringLocalization.getString("TIME_ZONE_AFRICA_DJIBOUTI"),
                StringLocalization.getString("TIME_ZONE_AFRICA_DOUALA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_EL_AAIUN"),
                StringLocalization.getString("TIME_ZONE_AFRICA_FREETOWN"),
                StringLocalization.getString("TIME_ZONE_AFRICA_GABORONE"),
                StringLocalization.getString("TIME_ZONE_AFRICA_HARARE"),
                StringLocalization.getString("TIME_ZONE_AFRICA_JOHANNESBURG"),
                StringLocalization.getString("TIME_ZONE_AFRICA_JUBA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_KAMPALA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_KHARTOUM"),
                StringLocalization.getString("TIME_ZONE_AFRICA_KIGALI"),
                StringLocalization.getString("TIME_ZONE_AFRICA_KINSHASA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_LAGOS"),
                StringLocalization.getString("TIME_ZONE_AFRICA_LIBREVILLE"),
                StringLocalization.getString("TIME_ZONE_AFRICA_LOME"),
                StringLocalization.getString("TIME_ZONE_AFRICA_LUANDA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_LUBUMBASHI"),
                StringLocalization.getString("TIME_ZONE_AFRICA_LUSAKA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_MALABO"),
                StringLocalization.getString("TIME_ZONE_AFRICA_MAPUTO"),
                StringLocalization.getString("TIME_ZONE_AFRICA_MASERU"),
                StringLocalization.getString("TIME_ZONE_AFRICA_MOGADISHU"),
                StringLocalization.getString("TIME_ZONE_AFRICA_MONROVIA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_NAIROBI"),
                StringLocalization.getString("TIME_ZONE_AFRICA_NDJAMENA"),
                StringLocalization.getString("TIME_ZONE_AFRICA_NIAMEY"),
                StringLocalization.getString("TIME_ZONE_AFRICA_NOUAKCHOTT"),
                StringLocalization.getString("TIME_ZONE_AFRICA_OUAGADOUGOU"),
                StringLocalization.getString("TIME_ZONE_AFRICA_PORTO-NOVO"),
                StringLocalization.getString("TIME_ZONE_AFRICA_SAO_TOME"),
                StringLocalization.getString("TIME_ZONE_AFRICA_TRIPOLI"),
                StringLocalization.getString("TIME_ZONE_AFRICA_TUNIS"),
                StringLocalization.getString("TIME_ZONE_AFRICA_WINDHOEK")));
        // The America list is the longest, at 148 entries. Several keys carry a subregion step,
        // such as the Argentina, Indiana, Kentucky and North Dakota ones, yet their translations
        // sit flat in this one list beside the rest. Only the BiMap values below keep the
        // subregion, as a slash-separated prefix.
        timeZoneList.put(StringLocalization.getString("TIME_ZONE_REGION_AMERICA"), Arrays.asList(
                StringLocalization.getString("TIME_ZONE_AMERICA_ADAK"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ANCHORAGE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ANGUILLA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ANTIGUA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARAGUAINA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARGENTINA_BUENOS_AIRES"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARGENTINA_CATAMARCA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARGENTINA_CORDOBA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARGENTINA_JUJUY"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARGENTINA_LA_RIOJA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARGENTINA_MENDOZA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARGENTINA_RIO_GALLEGOS"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARGENTINA_SALTA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARGENTINA_SAN_JUAN"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARGENTINA_SAN_LUIS"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARGENTINA_TUCUMAN"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARGENTINA_USHUAIA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ARUBA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ASUNCION"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ATIKOKAN"),
                StringLocalization.getString("TIME_ZONE_AMERICA_BAHIA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_BAHIA_BANDERAS"),
                StringLocalization.getString("TIME_ZONE_AMERICA_BARBADOS"),
                StringLocalization.getString("TIME_ZONE_AMERICA_BELEM"),
                StringLocalization.getString("TIME_ZONE_AMERICA_BELIZE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_BLANC-SABLON"),
                StringLocalization.getString("TIME_ZONE_AMERICA_BOA_VISTA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_BOGOTA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_BOISE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_CAMBRIDGE_BAY"),
                StringLocalization.getString("TIME_ZONE_AMERICA_CAMPO_GRANDE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_CANCUN"),
                StringLocalization.getString("TIME_ZONE_AMERICA_CARACAS"),
                StringLocalization.getString("TIME_ZONE_AMERICA_CAYENNE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_CAYMAN"),
                StringLocalization.getString("TIME_ZONE_AMERICA_CHICAGO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_CHIHUAHUA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_COSTA_RICA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_CRESTON"),
                StringLocalization.getString("TIME_ZONE_AMERICA_CUIABA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_CURACAO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_DANMARKSHAVN"),
                StringLocalization.getString("TIME_ZONE_AMERICA_DAWSON"),
                StringLocalization.getString("TIME_ZONE_AMERICA_DAWSON_CREEK"),
                StringLocalization.getString("TIME_ZONE_AMERICA_DENVER"),
                StringLocalization.getString("TIME_ZONE_AMERICA_DETROIT"),
                StringLocalization.getString("TIME_ZONE_AMERICA_DOMINICA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_EDMONTON"),
                StringLocalization.getString("TIME_ZONE_AMERICA_EIRUNEPE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_EL_SALVADOR"),
                StringLocalization.getString("TIME_ZONE_AMERICA_FORTALEZA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_GLACE_BAY"),
                StringLocalization.getString("TIME_ZONE_AMERICA_GODTHAB"),
                StringLocalization.getString("TIME_ZONE_AMERICA_GOOSE_BAY"),
                StringLocalization.getString("TIME_ZONE_AMERICA_GRAND_TURK"),
                StringLocalization.getString("TIME_ZONE_AMERICA_GRENADA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_GUADELOUPE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_GUATEMALA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_GUAYAQUIL"),
                StringLocalization.getString("TIME_ZONE_AMERICA_GUYANA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_HALIFAX"),
                StringLocalization.getString("TIME_ZONE_AMERICA_HAVANA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_HERMOSILLO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_INDIANA_INDIANAPOLIS"),
                StringLocalization.getString("TIME_ZONE_AMERICA_INDIANA_KNOX"),
                StringLocalization.getString("TIME_ZONE_AMERICA_INDIANA_MARENGO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_INDIANA_PETERSBURG"),
                StringLocalization.getString("TIME_ZONE_AMERICA_INDIANA_TELL_CITY"),
                StringLocalization.getString("TIME_ZONE_AMERICA_INDIANA_VEVAY"),
                StringLocalization.getString("TIME_ZONE_AMERICA_INDIANA_VINCENNES"),
                StringLocalization.getString("TIME_ZONE_AMERICA_INDIANA_WINAMAC"),
                StringLocalization.getString("TIME_ZONE_AMERICA_INUVIK"),
                StringLocalization.getString("TIME_ZONE_AMERICA_IQALUIT"),
                StringLocalization.getString("TIME_ZONE_AMERICA_JAMAICA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_JUNEAU"),
                StringLocalization.getString("TIME_ZONE_AMERICA_KENTUCKY_LOUISVILLE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_KENTUCKY_MONTICELLO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_KRALENDIJK"),
                StringLocalization.getString("TIME_ZONE_AMERICA_LA_PAZ"),
                StringLocalization.getString("TIME_ZONE_AMERICA_LIMA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_LOS_ANGELES"),
                StringLocalization.getString("TIME_ZONE_AMERICA_LOWER_PRINCES"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MACEIO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MANAGUA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MANAUS"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MARIGOT"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MARTINIQUE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MATAMOROS"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MAZATLAN"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MENOMINEE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MERIDA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_METLAKATLA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MEXICO_CITY"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MIQUELON"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MONCTON"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MONTERREY"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MONTEVIDEO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MONTREAL"),
                StringLocalization.getString("TIME_ZONE_AMERICA_MONTSERRAT"),
                StringLocalization.getString("TIME_ZONE_AMERICA_NASSAU"),
                StringLocalization.getString("TIME_ZONE_AMERICA_NEW_YORK"),
                StringLocalization.getString("TIME_ZONE_AMERICA_NIPIGON"),
                StringLocalization.getString("TIME_ZONE_AMERICA_NOME"),
                StringLocalization.getString("TIME_ZONE_AMERICA_NORONHA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_NORTH_DAKOTA_BEULAH"),
                StringLocalization.getString("TIME_ZONE_AMERICA_NORTH_DAKOTA_CENTER"),
                StringLocalization.getString("TIME_ZONE_AMERICA_NORTH_DAKOTA_NEW_SALEM"),
                StringLocalization.getString("TIME_ZONE_AMERICA_OJINAGA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_PANAMA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_PANGNIRTUNG"),
                StringLocalization.getString("TIME_ZONE_AMERICA_PARAMARIBO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_PHOENIX"),
                StringLocalization.getString("TIME_ZONE_AMERICA_PORT-AU-PRINCE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_PORT_OF_SPAIN"),
                StringLocalization.getString("TIME_ZONE_AMERICA_PORTO_VELHO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_PUERTO_RICO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_RAINY_RIVER"),
                StringLocalization.getString("TIME_ZONE_AMERICA_RANKIN_INLET"),
                StringLocalization.getString("TIME_ZONE_AMERICA_RECIFE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_REGINA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_RESOLUTE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_RIO_BRANCO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_SANTA_ISABEL"),
                StringLocalization.getString("TIME_ZONE_AMERICA_SANTAREM"),
                StringLocalization.getString("TIME_ZONE_AMERICA_SANTIAGO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_SANTO_DOMINGO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_SAO_PAULO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_SCORESBYSUND"),
                StringLocalization.getString("TIME_ZONE_AMERICA_SHIPROCK"),
                StringLocalization.getString("TIME_ZONE_AMERICA_SITKA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ST_BARTHELEMY"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ST_JOHNS"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ST_KITTS"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ST_LUCIA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ST_THOMAS"),
                StringLocalization.getString("TIME_ZONE_AMERICA_ST_VINCENT"),
                StringLocalization.getString("TIME_ZONE_AMERICA_SWIFT_CURRENT"),
                StringLocalization.getString("TIME_ZONE_AMERICA_TEGUCIGALPA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_THULE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_THUNDER_BAY"),
                StringLocalization.getString("TIME_ZONE_AMERICA_TIJUANA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_TORONTO"),
                StringLocalization.getString("TIME_ZONE_AMERICA_TORTOLA"),
                StringLocalization.getString("TIME_ZONE_AMERICA_VANCOUVER"),
                StringLocalization.getString("TIME_ZONE_AMERICA_WHITEHORSE"),
                StringLocalization.getString("TIME_ZONE_AMERICA_WINNIPEG"),
                StringLocalization.getString("TIME_ZONE_AMERICA_YAKUTAT"),
                StringLocalization.getString("TIME_ZONE_AMERICA_YELLOWKNIFE")));
        // Antarctica holds 11 zones. The written order is the list order, and it matters:
        // getDefaultRegion and getTimeZoneWithRegions both fall back to index 0, so the
        // translation of TIME_ZONE_ANTARCTICA_CASEY is the default for this region.
        timeZoneList.put(StringLocalization.getString("TIME_ZONE_REGION_ANTARCTICA"), Arrays.asList(
                StringLocalization.getString("TIME_ZONE_ANTARCTICA_CASEY"),
                StringLocalization.getString("TIME_ZONE_ANTARCTICA_DAVIS"),
                StringLocalization.getString("TIME_ZONE_ANTARCTICA_DUMONTDURVILLE"),
                StringLocalization.getString("TIME_ZONE_ANTARCTICA_MACQUARIE"),
                StringLocalization.getString("TIME_ZONE_ANTARCTICA_MAWSON"),
                StringLocalization.getString("TIME_ZONE_ANTARCTICA_MCMURDO"),
                StringLocalization.getString("TIME_ZONE_ANTARCTICA_PALMER"),
                StringLocalization.getString("TIME_ZONE_ANTARCTICA_ROTHERA"),
                StringLocalization.getString("TIME_ZONE_ANTARCTICA_SOUTH_POLE"),
                StringLocalization.getString("TIME_ZONE_ANTARCTICA_SYOWA"),
                StringLocalization.getString("TIME_ZONE_ANTARCTICA_VOSTOK")));
        // Arctic is the only region with a single zone. getDefaultRegion for this region, and
        // getTimeZoneWithRegions for it with any region argument, both return the translation of
        // TIME_ZONE_ARCTIC_LONGYEARBYEN: either the argument matches that one item, or the
        // fallback picks index 0, which is the same item.
        timeZoneList.put(StringLocalization.getString("TIME_ZONE_REGION_ARCTIC"), Arrays.asList(
                StringLocalization.getString("TIME_ZONE_ARCTIC_LONGYEARBYEN")));
        // Asia holds 77 zones. The key for Aden comes first, so its translation is the fallback
        // when getTimeZoneWithRegions receives Asia with a zone text that is not in this list.
        timeZoneList.put(StringLocalization.getString("TIME_ZONE_REGION_ASIA"), Arrays.asList(
                StringLocalization.getString("TIME_ZONE_ASIA_ADEN"),
                StringLocalization.getString("TIME_ZONE_ASIA_ALMATY"),
                StringLocalization.getString("TIME_ZONE_ASIA_AMMAN"),
                StringLocalization.getString("TIME_ZONE_ASIA_ANADYR"),
                StringLocalization.getString("TIME_ZONE_ASIA_AQTAU"),
                StringLocalization.getString("TIME_ZONE_ASIA_AQTOBE"),
                StringLocalization.getString("TIME_ZONE_ASIA_ASHGABAT"),
                StringLocalization.getString("TIME_ZONE_ASIA_BAGHDAD"),
                StringLocalization.getString("TIME_ZONE_ASIA_BAHRAIN"),
                StringLocalization.getString("TIME_ZONE_ASIA_BAKU"),
                StringLocalization.getString("TIME_ZONE_ASIA_BANGKOK"),
                StringLocalization.getString("TIME_ZONE_ASIA_BEIRUT"),
                StringLocalization.getString("TIME_ZONE_ASIA_BISHKEK"),
                StringLocalization.getString("TIME_ZONE_ASIA_BRUNEI"),
                StringLocalization.getString("TIME_ZONE_ASIA_CHOIBALSAN"),
                StringLocalization.getString("TIME_ZONE_ASIA_CHONGQING"),
                StringLocalization.getString("TIME_ZONE_ASIA_COLOMBO"),
                StringLocalization.getString("TIME_ZONE_ASIA_DAMASCUS"),
                StringLocalization.getString("TIME_ZONE_ASIA_DHAKA"),
                StringLocalization.getString("TIME_ZONE_ASIA_DILI"),
                StringLocalization.getString("TIME_ZONE_ASIA_DUBAI"),
                StringLocalization.getString("TIME_ZONE_ASIA_DUSHANBE"),
                StringLocalization.getString("TIME_ZONE_ASIA_GAZA"),
                StringLocalization.getString("TIME_ZONE_ASIA_HARBIN"),
                StringLocalization.getString("TIME_ZONE_ASIA_HEBRON"),
                StringLocalization.getString("TIME_ZONE_ASIA_HO_CHI_MINH"),
                StringLocalization.getString("TIME_ZONE_ASIA_HONG_KONG"),
                StringLocalization.getString("TIME_ZONE_ASIA_HOVD"),
                StringLocalization.getString("TIME_ZONE_ASIA_IRKUTSK"),
                StringLocalization.getString("TIME_ZONE_ASIA_JAKARTA"),
                StringLocalization.getString("TIME_ZONE_ASIA_JAYAPURA"),
                StringLocalization.getString("TIME_ZONE_ASIA_JERUSALEM"),
                StringLocalization.getString("TIME_ZONE_ASIA_KABUL"),
                StringLocalization.getString("TIME_ZONE_ASIA_KAMCHATKA"),
                StringLocalization.getString("TIME_ZONE_ASIA_KARACHI"),
                StringLocalization.getString("TIME_ZONE_ASIA_KASHGAR"),
                StringLocalization.getString("TIME_ZONE_ASIA_KATHMANDU"),
                StringLocalization.getString("TIME_ZONE_ASIA_KOLKATA"),
                StringLocalization.getString("TIME_ZONE_ASIA_KRASNOYARSK"),
                StringLocalization.getString("TIME_ZONE_ASIA_KUALA_LUMPUR"),
                StringLocalization.getString("TIME_ZONE_ASIA_KUCHING"),
                StringLocalization.getString("TIME_ZONE_ASIA_KUWAIT"),
                StringLocalization.getString("TIME_ZONE_ASIA_MACAU"),
                StringLocalization.getString("TIME_ZONE_ASIA_MAGADAN"),
                StringLocalization.getString("TIME_ZONE_ASIA_MAKASSAR"),
                StringLocalization.getString("TIME_ZONE_ASIA_MANILA"),
                StringLocalization.getString("TIME_ZONE_ASIA_MUSCAT"),
                StringLocalization.getString("TIME_ZONE_ASIA_NICOSIA"),
                StringLocalization.getString("TIME_ZONE_ASIA_NOVOKUZNETSK"),
                StringLocalization.getString("TIME_ZONE_ASIA_NOVOSIBIRSK"),
                StringLocalization.getString("TIME_ZONE_ASIA_OMSK"),
                StringLocalization.getString("TIME_ZONE_ASIA_ORAL"),
                StringLocalization.getString("TIME_ZONE_ASIA_PHNOM_PENH"),
                StringLocalization.getString("TIME_ZONE_ASIA_PONTIANAK"),
                StringLocalization.getString("TIME_ZONE_ASIA_PYONGYANG"),
                StringLocalization.getString("TIME_ZONE_ASIA_QATAR"),
                StringLocalization.getString("TIME_ZONE_ASIA_QYZYLORDA"),
                StringLocalization.getString("TIME_ZONE_ASIA_RANGOON"),
                StringLocalization.getString("TIME_ZONE_ASIA_RIYADH"),
                StringLocalization.getString("TIME_ZONE_ASIA_SAKHALIN"),
                StringLocalization.getString("TIME_ZONE_ASIA_SAMARKAND"),
                StringLocalization.getString("TIME_ZONE_ASIA_SEOUL"),
                StringLocalization.getString("TIME_ZONE_ASIA_SHANGHAI"),
                StringLocalization.getString("TIME_ZONE_ASIA_SINGAPORE"),
                StringLocalization.getString("TIME_ZONE_ASIA_TAIPEI"),
                StringLocalization.getString("TIME_ZONE_ASIA_TASHKENT"),
                StringLocalization.getString("TIME_ZONE_ASIA_TBILISI"),
                StringLocalization.getString("TIME_ZONE_ASIA_TEHRAN"),
                StringLocalization.getString("TIME_ZONE_ASIA_THIMPHU"),
                StringLocalization.getString("TIME_ZONE_ASIA_TOKYO"),
                StringLocalization.getString("TIME_ZONE_ASIA_ULAANBAATAR"),
                StringLocalization.getString("TIME_ZONE_ASIA_URUMQI"),
                StringLocalization.getString("TIME_ZONE_ASIA_VIENTIANE"),
                StringLocalization.getString("TIME_ZONE_ASIA_VLADIVOSTOK"),
                StringLocalization.getString("TIME_ZONE_ASIA_YAKUTSK"),
                StringLocalization.getString("TIME_ZONE_ASIA_YEKATERINBURG"),
                StringLocalization.getString("TIME_ZONE_ASIA_YEREVAN")));
        // Atlantic holds 10 zones, with the Azores key first and therefore used as this region's
        // default.
        timeZoneList.put(StringLocalization.getString("TIME_ZONE_REGION_ATLANTIC"), Arrays.asList(
                StringLocalization.getString("TIME_ZONE_ATLANTIC_AZORES"),
                StringLocalization.getString("TIME_ZONE_ATLANTIC_BERMUDA"),
                StringLocalization.getString("TIME_ZONE_ATLANTIC_CANARY"),
                StringLocalization.getString("TIME_ZONE_ATLANTIC_CAPE_VERDE"),
                StringLocalization.getString("TIME_ZONE_ATLANTIC_FAROE"),
                StringLocalization.getString("TIME_ZONE_ATLANTIC_MADEIRA"),
                StringLocalization.getString("TIME_ZONE_ATLANTIC_REYKJAVIK"),
                StringLocalization.getString("TIME_ZONE_ATLANTIC_SOUTH_GEORGIA"),
                StringLocalization.getString("TIME_ZONE_ATLANTIC_ST_HELENA"),
                StringLocalization.getString("TIME_ZONE_ATLANTIC_STANLEY")));
        // Australia holds 12 zones. The key for Adelaide comes first, so its translation is what
        // getDefaultRegion returns for the localized Australia name.
        timeZoneList.put(StringLocalization.getString("TIME_ZONE_REGION_AUSTRALIA"), Arrays.asList(
                StringLocalization.getString("TIME_ZONE_AUSTRALIA_ADELAIDE"),
                StringLocalization.getString("TIME_ZONE_AUSTRALIA_BRISBANE"),
                StringLocalization.getString("TIME_ZONE_AUSTRALIA_BROKEN_HILL"),
                StringLocalization.getString("TIME_ZONE_AUSTRALIA_CURRIE"),
                StringLocalization.getString("TIME_ZONE_AUSTRALIA_DARWIN"),
                StringLocalization.getString("TIME_ZONE_AUSTRALIA_EUCLA"),
                StringLocalization.getString("TIME_ZONE_AUSTRALIA_HOBART"),
                StringLocalization.getString("TIME_ZONE_AUSTRALIA_LINDEMAN"),
                StringLocalization.getString("TIME_ZONE_AUSTRALIA_LORD_HOWE"),
                StringLocalization.getString("TIME_ZONE_AUSTRALIA_MELBOURNE"),
                StringLocalization.getString("TIME_ZONE_AUSTRALIA_PERTH"),
                StringLocalization.getString("TIME_ZONE_AUSTRALIA_SYDNEY")));
        // Europe holds 55 zones. For example, passing the localized Europe name and the localized
        // Tokyo text to getTimeZoneWithRegions finds no Tokyo in this list, so it returns index 0:
        // the translation of TIME_ZONE_EUROPE_AMSTERDAM.
        timeZoneList.put(StringLocalization.getString("TIME_ZONE_REGION_EUROPE"), Arrays.asList(
                StringLocalization.getString("TIME_ZONE_EUROPE_AMSTERDAM"),
                StringLocalization.getString("TIME_ZONE_EUROPE_ANDORRA"),
                StringLocalization.getString("TIME_ZONE_EUROPE_ATHENS"),
                StringLocalization.getString("TIME_ZONE_EUROPE_BELGRADE"),
                StringLocalization.getString("TIME_ZONE_EUROPE_BERLIN"),
                StringLocalization.getString("TIME_ZONE_EUROPE_BRATISLAVA"),
                StringLocalization.getString("TIME_ZONE_EUROPE_BRUSSELS"),
                StringLocalization.getString("TIME_ZONE_EUROPE_BUCHAREST"),
                StringLocalization.getString("TIME_ZONE_EUROPE_BUDAPEST"),
                StringLocalization.getString("TIME_ZONE_EUROPE_CHISINAU"),
                StringLocalization.getString("TIME_ZONE_EUROPE_COPENHAGEN"),
                StringLocalization.getString("TIME_ZONE_EUROPE_DUBLIN"),
                StringLocalization.getString("TIME_ZONE_EUROPE_GIBRALTAR"),
                StringLocalization.getString("TIME_ZONE_EUROPE_GUERNSEY"),
                StringLocalization.getString("TIME_ZONE_EUROPE_HELSINKI"),
                StringLocalization.getString("TIME_ZONE_EUROPE_ISLE_OF_MAN"),
                StringLocalization.getString("TIME_ZONE_EUROPE_ISTANBUL"),
                StringLocalization.getString("TIME_ZONE_EUROPE_JERSEY"),
                StringLocalization.getString("TIME_ZONE_EUROPE_KALININGRAD"),
                StringLocalization.getString("TIME_ZONE_EUROPE_KIEV"),
                StringLocalization.getString("TIME_ZONE_EUROPE_LISBON"),
                StringLocalization.getString("TIME_ZONE_EUROPE_LJUBLJANA"),
                StringLocalization.getString("TIME_ZONE_EUROPE_LONDON"),
                StringLocalization.getString("TIME_ZONE_EUROPE_LUXEMBOURG"),
                StringLocalization.getString("TIME_ZONE_EUROPE_MADRID"),
                StringLocalization.getString("TIME_ZONE_EUROPE_MALTA"),
                StringLocalization.getString("TIME_ZONE_EUROPE_MARIEHAMN"),
                StringLocalization.getString("TIME_ZONE_EUROPE_MINSK"),
                StringLocalization.getString("TIME_ZONE_EUROPE_MONACO"),
                StringLocalization.getString("TIME_ZONE_EUROPE_MOSCOW"),
                StringLocalization.getString("TIME_ZONE_EUROPE_OSLO"),
                StringLocalization.getString("TIME_ZONE_EUROPE_PARIS"),
                StringLocalization.getString("TIME_ZONE_EUROPE_PODGORICA"),
                StringLocalization.getString("TIME_ZONE_EUROPE_PRAGUE"),
                StringLocalization.getString("TIME_ZONE_EUROPE_RIGA"),
                StringLocalization.getString("TIME_ZONE_EUROPE_ROME"),
                StringLocalization.getString("TIME_ZONE_EUROPE_SAMARA"),
                StringLocalization.getString("TIME_ZONE_EUROPE_SAN_MARINO"),
                StringLocalization.getString("TIME_ZONE_EUROPE_SARAJEVO"),
                StringLocalization.getString("TIME_ZONE_EUROPE_SIMFEROPOL"),
                StringLocalization.getString("TIME_ZONE_EUROPE_SKOPJE"),
                StringLocalization.getString("TIME_ZONE_EUROPE_SOFIA"),
                StringLocalization.getString("TIME_ZONE_EUROPE_STOCKHOLM"),
                StringLocalization.getString("TIME_ZONE_EUROPE_TALLINN"),
                StringLocalization.getString("TIME_ZONE_EUROPE_TIRANE"),
                StringLocalization.getString("TIME_ZONE_EUROPE_UZHGOROD"),
                StringLocalization.getString("TIME_ZONE_EUROPE_VADUZ"),
                StringLocalization.getString("TIME_ZONE_EUROPE_VATICAN"),
                StringLocalization.getString("TIME_ZONE_EUROPE_VIENNA"),
                StringLocalization.getString("TIME_ZONE_EUROPE_VILNIUS"),
                StringLocalization.getString("TIME_ZONE_EUROPE_VOLGOGRAD"),
                StringLocalization.getString("TIME_ZONE_EUROPE_WARSAW"),
                StringLocalization.getString("TIME_ZONE_EUROPE_ZAGREB"),
                StringLocalization.getString("TIME_ZONE_EUROPE_ZAPOROZHYE"),
                StringLocalization.getString("TIME_ZONE_EUROPE_ZURICH")));
        // Indian holds 11 zones, and its index 0 comes from TIME_ZONE_INDIAN_ANTANANARIVO. The key
        // prefix repeats the region word, as in the other lists, but nothing in this class parses
        // keys, so the prefix is only a naming pattern.
        timeZoneList.put(StringLocalization.getString("TIME_ZONE_REGION_INDIAN"), Arrays.asList(
                StringLocalization.getString("TIME_ZONE_INDIAN_ANTANANARIVO"),
                StringLocalization.getString("TIME_ZONE_INDIAN_CHAGOS"),
                StringLocalization.getString("TIME_ZONE_INDIAN_CHRISTMAS"),
                StringLocalization.getString("TIME_ZONE_INDIAN_COCOS"),
                StringLocalization.getString("TIME_ZONE_INDIAN_COMORO"),
                StringLocalization.getString("TIME_ZONE_INDIAN_KERGUELEN"),
                StringLocalization.getString("TIME_ZONE_INDIAN_MAHE"),
                StringLocalization.getString("TIME_ZONE_INDIAN_MALDIVES"),
                StringLocalization.getString("TIME_ZONE_INDIAN_MAURITIUS"),
                StringLocalization.getString("TIME_ZONE_INDIAN_MAYOTTE"),
                StringLocalization.getString("TIME_ZONE_INDIAN_REUNION")));
        // Pacific holds 38 zones; its first item, and so its default, comes from
        // TIME_ZONE_PACIFIC_APIA.
        timeZoneList.put(StringLocalization.getString("TIME_ZONE_REGION_PACIFIC"), Arrays.asList(
                StringLocalization.getString("TIME_ZONE_PACIFIC_APIA"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_AUCKLAND"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_CHATHAM"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_CHUUK"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_EASTER"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_EFATE"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_ENDERBURY"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_FAKAOFO"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_FIJI"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_FUNAFUTI"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_GALAPAGOS"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_GAMBIER"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_GUADALCANAL"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_GUAM"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_HONOLULU"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_JOHNSTON"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_KIRITIMATI"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_KOSRAE"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_KWAJALEIN"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_MAJURO"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_MARQUESAS"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_MIDWAY"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_NAURU"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_NIUE"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_NORFOLK"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_NOUMEA"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_PAGO_PAGO"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_PALAU"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_PITCAIRN"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_POHNPEI"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_PORT_MORESBY"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_RAROTONGA"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_SAIPAN"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_TAHITI"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_TARAWA"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_TONGATAPU"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_WAKE"),
                StringLocalization.getString("TIME_ZONE_PACIFIC_WALLIS")));
        // Greenwich holds 54 entries: the plain GMT key, then 29 keys with a plus sign, then 24
        // with a minus sign. Because the plain GMT key is written first, its translation is the
        // default for this region. The offsets are only part of each key string; nothing here
        // turns them into numbers or sorts them.
        timeZoneList.put(StringLocalization.getString("TIME_ZONE_REGION_GREENWICH"), Arrays.asList(
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+0.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+1"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+1.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+2"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+2.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+3"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+3.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+4"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+4.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+5.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+6"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+6.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+7"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+7.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+8"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+8.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+9"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+9.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+10"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+10.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+11"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+11.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+12"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+12.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+12.75"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+13"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+13.75"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT+14"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-0.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-1"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-1.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-2"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-2.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-3"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-3.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-4"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-4.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-5.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-6"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-6.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-7"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-7.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-8"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-8.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-9"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-9.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-10"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-10.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-11"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-11.5"),
                StringLocalization.getString("TIME_ZONE_GREENWICH_GMT-12")));

        // From here on, the BiMap receives one entry per zone, grouped in the same region order as
        // the lists above. The key is the exact string passed to getString for the matching list
        // item. That lets getPosixTimeZoneValue get from localized text back to a value, provided
        // reverseLookup yields this key. A zone added to a list but not given a put here has no
        // value, and getPosixTimeZoneValue then returns null for it.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_ABIDJAN",  "Abidjan");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_ACCRA",  "Accra");
        // Values spell the place name in mixed case, with underscores between words and without
        // the region part. TIME_ZONE_AFRICA_ADDIS_ABABA therefore pairs with Addis_Ababa, and the
        // string "Africa" appears only in the separate region entry further down.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_ADDIS_ABABA",  "Addis_Ababa");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_ALGIERS",  "Algiers");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_ASMARA",  "Asmara");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_BAMAKO",  "Bamako");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_BANGUI",  "Bangui");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_BANJUL",  "Banjul");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_BISSAU",  "Bissau");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_BLANTYRE",  "Blantyre");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_BRAZZAVILLE",  "Brazzaville");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_BUJUMBURA",  "Bujumbura");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_CAIRO",  "Cairo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_CASABLANCA",  "Casablanca");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_CEUTA",  "Ceuta");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_CONAKRY",  "Conakry");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_DAKAR",  "Dakar");
        // A value cannot be computed mechanically from its key. The key is all upper case, while
        // the value keeps the lower-case "es" inside Dar_es_Salaam. New entries must be written
        // exactly as the consumer of these values expects, since inverse lookups compare strings
        // exactly.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_DAR_ES_SALAAM",  "Dar_es_Salaam");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_DJIBOUTI",  "Djibouti");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_DOUALA",  "Douala");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_EL_AAIUN",  "El_Aaiun");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_FREETOWN",  "Freetown");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_GABORONE",  "Gaborone");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_HARARE",  "Harare");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_JOHANNESBURG",  "Johannesburg");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_JUBA",  "Juba");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_KAMPALA",  "Kampala");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_KHARTOUM",  "Khartoum");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_KIGALI",  "Kigali");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_KINSHASA",  "Kinshasa");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_LAGOS",  "Lagos");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_LIBREVILLE",  "Libreville");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_LOME",  "Lome");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_LUANDA",  "Luanda");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_LUBUMBASHI",  "Lubumbashi");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_LUSAKA",  "Lusaka");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_MALABO",  "Malabo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_MAPUTO",  "Maputo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_MASERU",  "Maseru");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_MOGADISHU",  "Mogadishu");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_MONROVIA",  "Monrovia");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_NAIROBI",  "Nairobi");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_NDJAMENA",  "Ndjamena");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_NIAMEY",  "Niamey");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_NOUAKCHOTT",  "Nouakchott");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_OUAGADOUGOU",  "Ouagadougou");
        // Hyphens are kept in both key and value, while spaces become underscores.
        // getLocalizedTimeZoneValue finds this key only for "Porto-Novo" written with the hyphen;
        // "Porto_Novo" would give a null key.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_PORTO-NOVO",  "Porto-Novo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_SAO_TOME",  "Sao_Tome");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_TRIPOLI",  "Tripoli");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_TUNIS",  "Tunis");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AFRICA_WINDHOEK",  "Windhoek");

        // America entries, 148 of them, matching the size of the America list. Values here are
        // short names such as Chicago or New_York, with no America part, so the region name and
        // the zone value reach callers as two separate strings.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ADAK",  "Adak");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ANCHORAGE",  "Anchorage");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ANGUILLA",  "Anguilla");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ANTIGUA",  "Antigua");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARAGUAINA",  "Araguaina");
        // Under a subregion, the value keeps the subregion followed by a slash, as in
        // Argentina/Buenos_Aires, while the key joins every part with underscores. The inverse
        // lookup in getLocalizedTimeZoneValue therefore needs the slash form to find this key;
        // "Buenos_Aires" alone maps to nothing.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARGENTINA_BUENOS_AIRES",  "Argentina/Buenos_Aires");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARGENTINA_CATAMARCA",  "Argentina/Catamarca");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARGENTINA_CORDOBA",  "Argentina/Cordoba");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARGENTINA_JUJUY",  "Argentina/Jujuy");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARGENTINA_LA_RIOJA",  "Argentina/La_Rioja");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARGENTINA_MENDOZA",  "Argentina/Mendoza");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARGENTINA_RIO_GALLEGOS",  "Argentina/Rio_Gallegos");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARGENTINA_SALTA",  "Argentina/Salta");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARGENTINA_SAN_JUAN",  "Argentina/San_Juan");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARGENTINA_SAN_LUIS",  "Argentina/San_Luis");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARGENTINA_TUCUMAN",  "Argentina/Tucuman");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARGENTINA_USHUAIA",  "Argentina/Ushuaia");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ARUBA",  "Aruba");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ASUNCION",  "Asuncion");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ATIKOKAN",  "Atikokan");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_BAHIA",  "Bahia");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_BAHIA_BANDERAS",  "Bahia_Banderas");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_BARBADOS",  "Barbados");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_BELEM",  "Belem");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_BELIZE",  "Belize");
        // Another key with a hyphen, carried over unchanged into the value Blanc-Sablon. As with
        // Porto-Novo, the hyphen is part of the string that inverse lookups must match.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_BLANC-SABLON",  "Blanc-Sablon");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_BOA_VISTA",  "Boa_Vista");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_BOGOTA",  "Bogota");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_BOISE",  "Boise");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_CAMBRIDGE_BAY",  "Cambridge_Bay");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_CAMPO_GRANDE",  "Campo_Grande");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_CANCUN",  "Cancun");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_CARACAS",  "Caracas");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_CAYENNE",  "Cayenne");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_CAYMAN",  "Cayman");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_CHICAGO",  "Chicago");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_CHIHUAHUA",  "Chihuahua");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_COSTA_RICA",  "Costa_Rica");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_CRESTON",  "Creston");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_CUIABA",  "Cuiaba");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_CURACAO",  "Curacao");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_DANMARKSHAVN",  "Danmarkshavn");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_DAWSON",  "Dawson");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_DAWSON_CREEK",  "Dawson_Creek");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_DENVER",  "Denver");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_DETROIT",  "Detroit");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_DOMINICA",  "Dominica");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_EDMONTON",  "Edmonton");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_EIRUNEPE",  "Eirunepe");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_EL_SALVADOR",  "El_Salvador");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_FORTALEZA",  "Fortaleza");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_GLACE_BAY",  "Glace_Bay");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_GODTHAB",  "Godthab");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_GOOSE_BAY",  "Goose_Bay");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_GRAND_TURK",  "Grand_Turk");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_GRENADA",  "Grenada");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_GUADELOUPE",  "Guadeloupe");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_GUATEMALA",  "Guatemala");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_GUAYAQUIL",  "Guayaquil");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_GUYANA",  "Guyana");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_HALIFAX",  "Halifax");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_HAVANA",  "Havana");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_HERMOSILLO",  "Hermosillo");
        // The eight Indiana entries share the Indiana/ prefix but end in different place names.
        // Their values are distinct strings, so the BiMap accepts all of them even though they
        // belong to one subregion.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_INDIANA_INDIANAPOLIS",  "Indiana/Indianapolis");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_INDIANA_KNOX",  "Indiana/Knox");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_INDIANA_MARENGO",  "Indiana/Marengo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_INDIANA_PETERSBURG",  "Indiana/Petersburg");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_INDIANA_TELL_CITY",  "Indiana/Tell_City");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_INDIANA_VEVAY",  "Indiana/Vevay");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_INDIANA_VINCENNES",  "Indiana/Vincennes");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_INDIANA_WINAMAC",  "Indiana/Winamac");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_INUVIK",  "Inuvik");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_IQALUIT",  "Iqaluit");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_JAMAICA",  "Jamaica");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_JUNEAU",  "Juneau");
        // The Kentucky entries follow the same subregion pattern: two values, Kentucky/Louisville
        // and Kentucky/Monticello, each unique in the map.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_KENTUCKY_LOUISVILLE",  "Kentucky/Louisville");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_KENTUCKY_MONTICELLO",  "Kentucky/Monticello");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_KRALENDIJK",  "Kralendijk");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_LA_PAZ",  "La_Paz");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_LIMA",  "Lima");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_LOS_ANGELES",  "Los_Angeles");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_LOWER_PRINCES",  "Lower_Princes");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MACEIO",  "Maceio");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MANAGUA",  "Managua");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MANAUS",  "Manaus");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MARIGOT",  "Marigot");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MARTINIQUE",  "Martinique");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MATAMOROS",  "Matamoros");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MAZATLAN",  "Mazatlan");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MENOMINEE",  "Menominee");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MERIDA",  "Merida");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_METLAKATLA",  "Metlakatla");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MEXICO_CITY",  "Mexico_City");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MIQUELON",  "Miquelon");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MONCTON",  "Moncton");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MONTERREY",  "Monterrey");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MONTEVIDEO",  "Montevideo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MONTREAL",  "Montreal");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_MONTSERRAT",  "Montserrat");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_NASSAU",  "Nassau");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_NEW_YORK",  "New_York");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_NIPIGON",  "Nipigon");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_NOME",  "Nome");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_NORONHA",  "Noronha");
        // A subregion name with a space keeps an underscore before the slash, giving
        // North_Dakota/Beulah. The key has no marker for where the subregion ends, which is one
        // more reason values are spelled out here rather than derived.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_NORTH_DAKOTA_BEULAH",  "North_Dakota/Beulah");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_NORTH_DAKOTA_CENTER",  "North_Dakota/Center");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_NORTH_DAKOTA_NEW_SALEM",  "North_Dakota/New_Salem");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_OJINAGA",  "Ojinaga");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_PANAMA",  "Panama");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_PANGNIRTUNG",  "Pangnirtung");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_PARAMARIBO",  "Paramaribo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_PHOENIX",  "Phoenix");
        // This value mixes hyphens with lower-case words (Port-au-Prince). The next entry,
        // Port_of_Spain, uses underscores with a lower-case "of". Both are matched only byte for
        // byte by the inverse map.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_PORT-AU-PRINCE",  "Port-au-Prince");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_PORT_OF_SPAIN",  "Port_of_Spain");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_PORTO_VELHO",  "Porto_Velho");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_PUERTO_RICO",  "Puerto_Rico");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_RAINY_RIVER",  "Rainy_River");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_RANKIN_INLET",  "Rankin_Inlet");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_RECIFE",  "Recife");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_REGINA",  "Regina");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_RESOLUTE",  "Resolute");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_RIO_BRANCO",  "Rio_Branco");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_SANTA_ISABEL",  "Santa_Isabel");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_SANTAREM",  "Santarem");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_SANTIAGO",  "Santiago");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_SANTO_DOMINGO",  "Santo_Domingo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_SAO_PAULO",  "Sao_Paulo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_SCORESBYSUND",  "Scoresbysund");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_SHIPROCK",  "Shiprock");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_SITKA",  "Sitka");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ST_BARTHELEMY",  "St_Barthelemy");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ST_JOHNS",  "St_Johns");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ST_KITTS",  "St_Kitts");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ST_LUCIA",  "St_Lucia");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ST_THOMAS",  "St_Thomas");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_ST_VINCENT",  "St_Vincent");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_SWIFT_CURRENT",  "Swift_Current");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_TEGUCIGALPA",  "Tegucigalpa");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_THULE",  "Thule");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_THUNDER_BAY",  "Thunder_Bay");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_TIJUANA",  "Tijuana");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_TORONTO",  "Toronto");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_TORTOLA",  "Tortola");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_VANCOUVER",  "Vancouver");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_WHITEHORSE",  "Whitehorse");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_WINNIPEG",  "Winnipeg");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_YAKUTAT",  "Yakutat");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AMERICA_YELLOWKNIFE",  "Yellowknife");

        // Antarctica entries, 11 in all, one for each Antarctica list item above.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ANTARCTICA_CASEY",  "Casey");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ANTARCTICA_DAVIS",  "Davis");
        // The key has no separator inside DUMONTDURVILLE, yet the value DumontDUrville has
        // capitals in the middle. Like McMurdo a few lines down, it shows that the casing of
        // values is fixed text and not a rule applied to keys.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ANTARCTICA_DUMONTDURVILLE",  "DumontDUrville");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ANTARCTICA_MACQUARIE",  "Macquarie");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ANTARCTICA_MAWSON",  "Mawson");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ANTARCTICA_MCMURDO",  "McMurdo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ANTARCTICA_PALMER",  "Palmer");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ANTARCTICA_ROTHERA",  "Rothera");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ANTARCTICA_SOUTH_POLE",  "South_Pole");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ANTARCTICA_SYOWA",  "Syowa");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ANTARCTICA_VOSTOK",  "Vostok");

        // The Arctic region's only zone entry. The value Longyearbyen is unique, so the inverse
        // map sends it back to this key alone.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ARCTIC_LONGYEARBYEN",  "Longyearbyen");

        // Asia entries, 77 of them. Their values are distinct from the European ones, for example
        // Nicosia here and Istanbul in Europe, as the BiMap requires. Reusing a value across
        // regions would make HashBiMap.put throw while the class is being initialized.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_ADEN",  "Aden");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_ALMATY",  "Almaty");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_AMMAN",  "Amman");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_ANADYR",  "Anadyr");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_AQTAU",  "Aqtau");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_AQTOBE",  "Aqtobe");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_ASHGABAT",  "Ashgabat");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_BAGHDAD",  "Baghdad");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_BAHRAIN",  "Bahrain");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_BAKU",  "Baku");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_BANGKOK",  "Bangkok");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_BEIRUT",  "Beirut");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_BISHKEK",  "Bishkek");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_BRUNEI",  "Brunei");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_CHOIBALSAN",  "Choibalsan");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_CHONGQING",  "Chongqing");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_COLOMBO",  "Colombo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_DAMASCUS",  "Damascus");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_DHAKA",  "Dhaka");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_DILI",  "Dili");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_DUBAI",  "Dubai");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_DUSHANBE",  "Dushanbe");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_GAZA",  "Gaza");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_HARBIN",  "Harbin");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_HEBRON",  "Hebron");
        // Multi-word names join with underscores and keep title case on each word (Ho_Chi_Minh).
        // Hong_Kong on the next line follows the same pattern.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_HO_CHI_MINH",  "Ho_Chi_Minh");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_HONG_KONG",  "Hong_Kong");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_HOVD",  "Hovd");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_IRKUTSK",  "Irkutsk");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_JAKARTA",  "Jakarta");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_JAYAPURA",  "Jayapura");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_JERUSALEM",  "Jerusalem");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_KABUL",  "Kabul");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_KAMCHATKA",  "Kamchatka");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_KARACHI",  "Karachi");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_KASHGAR",  "Kashgar");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_KATHMANDU",  "Kathmandu");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_KOLKATA",  "Kolkata");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_KRASNOYARSK",  "Krasnoyarsk");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_KUALA_LUMPUR",  "Kuala_Lumpur");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_KUCHING",  "Kuching");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_KUWAIT",  "Kuwait");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_MACAU",  "Macau");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_MAGADAN",  "Magadan");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_MAKASSAR",  "Makassar");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_MANILA",  "Manila");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_MUSCAT",  "Muscat");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_NICOSIA",  "Nicosia");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_NOVOKUZNETSK",  "Novokuznetsk");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_NOVOSIBIRSK",  "Novosibirsk");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_OMSK",  "Omsk");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_ORAL",  "Oral");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_PHNOM_PENH",  "Phnom_Penh");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_PONTIANAK",  "Pontianak");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_PYONGYANG",  "Pyongyang");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_QATAR",  "Qatar");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_QYZYLORDA",  "Qyzylorda");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_RANGOON",  "Rangoon");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_RIYADH",  "Riyadh");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_SAKHALIN",  "Sakhalin");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_SAMARKAND",  "Samarkand");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_SEOUL",  "Seoul");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_SHANGHAI",  "Shanghai");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_SINGAPORE",  "Singapore");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_TAIPEI",  "Taipei");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_TASHKENT",  "Tashkent");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_TBILISI",  "Tbilisi");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_TEHRAN",  "Tehran");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_THIMPHU",  "Thimphu");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_TOKYO",  "Tokyo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_ULAANBAATAR",  "Ulaanbaatar");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_URUMQI",  "Urumqi");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_VIENTIANE",  "Vientiane");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_VLADIVOSTOK",  "Vladivostok");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_YAKUTSK",  "Yakutsk");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_YEKATERINBURG",  "Yekaterinburg");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ASIA_YEREVAN",  "Yerevan");

        // Atlantic entries, 10 in all. Values such as Cape_Verde and St_Helena keep the underscore
        // form used elsewhere.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ATLANTIC_AZORES",  "Azores");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ATLANTIC_BERMUDA",  "Bermuda");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ATLANTIC_CANARY",  "Canary");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ATLANTIC_CAPE_VERDE",  "Cape_Verde");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ATLANTIC_FAROE",  "Faroe");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ATLANTIC_MADEIRA",  "Madeira");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ATLANTIC_REYKJAVIK",  "Reykjavik");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ATLANTIC_SOUTH_GEORGIA",  "South_Georgia");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ATLANTIC_ST_HELENA",  "St_Helena");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_ATLANTIC_STANLEY",  "Stanley");

        // Australia entries, 12 in all. Values such as Broken_Hill and Lord_Howe again carry no
        // Australia part.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AUSTRALIA_ADELAIDE",  "Adelaide");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AUSTRALIA_BRISBANE",  "Brisbane");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AUSTRALIA_BROKEN_HILL",  "Broken_Hill");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AUSTRALIA_CURRIE",  "Currie");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AUSTRALIA_DARWIN",  "Darwin");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AUSTRALIA_EUCLA",  "Eucla");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AUSTRALIA_HOBART",  "Hobart");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AUSTRALIA_LINDEMAN",  "Lindeman");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AUSTRALIA_LORD_HOWE",  "Lord_Howe");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AUSTRALIA_MELBOURNE",  "Melbourne");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AUSTRALIA_PERTH",  "Perth");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_AUSTRALIA_SYDNEY",  "Sydney");

        // Europe entries, 55 in all, matching the Europe list. Given "Paris", the inverse map
        // returns TIME_ZONE_EUROPE_PARIS, whose translation getLocalizedTimeZoneValue then
        // returns.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_AMSTERDAM",  "Amsterdam");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_ANDORRA",  "Andorra");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_ATHENS",  "Athens");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_BELGRADE",  "Belgrade");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_BERLIN",  "Berlin");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_BRATISLAVA",  "Bratislava");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_BRUSSELS",  "Brussels");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_BUCHAREST",  "Bucharest");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_BUDAPEST",  "Budapest");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_CHISINAU",  "Chisinau");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_COPENHAGEN",  "Copenhagen");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_DUBLIN",  "Dublin");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_GIBRALTAR",  "Gibraltar");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_GUERNSEY",  "Guernsey");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_HELSINKI",  "Helsinki");
        // A lower-case word inside a value again (Isle_of_Man), so copying a value by upper-casing
        // or lower-casing its key would produce a different string.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_ISLE_OF_MAN",  "Isle_of_Man");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_ISTANBUL",  "Istanbul");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_JERSEY",  "Jersey");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_KALININGRAD",  "Kaliningrad");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_KIEV",  "Kiev");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_LISBON",  "Lisbon");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_LJUBLJANA",  "Ljubljana");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_LONDON",  "London");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_LUXEMBOURG",  "Luxembourg");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_MADRID",  "Madrid");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_MALTA",  "Malta");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_MARIEHAMN",  "Mariehamn");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_MINSK",  "Minsk");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_MONACO",  "Monaco");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_MOSCOW",  "Moscow");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_OSLO",  "Oslo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_PARIS",  "Paris");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_PODGORICA",  "Podgorica");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_PRAGUE",  "Prague");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_RIGA",  "Riga");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_ROME",  "Rome");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_SAMARA",  "Samara");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_SAN_MARINO",  "San_Marino");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_SARAJEVO",  "Sarajevo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_SIMFEROPOL",  "Simferopol");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_SKOPJE",  "Skopje");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_SOFIA",  "Sofia");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_STOCKHOLM",  "Stockholm");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_TALLINN",  "Tallinn");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_TIRANE",  "Tirane");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_UZHGOROD",  "Uzhgorod");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_VADUZ",  "Vaduz");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_VATICAN",  "Vatican");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_VIENNA",  "Vienna");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_VILNIUS",  "Vilnius");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_VOLGOGRAD",  "Volgograd");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_WARSAW",  "Warsaw");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_ZAGREB",  "Zagreb");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_ZAPOROZHYE",  "Zaporozhye");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_EUROPE_ZURICH",  "Zurich");

        // Indian entries, 11 in all. Their values are short island or place names, unique across
        // the whole map.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_INDIAN_ANTANANARIVO",  "Antananarivo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_INDIAN_CHAGOS",  "Chagos");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_INDIAN_CHRISTMAS",  "Christmas");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_INDIAN_COCOS",  "Cocos");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_INDIAN_COMORO",  "Comoro");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_INDIAN_KERGUELEN",  "Kerguelen");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_INDIAN_MAHE",  "Mahe");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_INDIAN_MALDIVES",  "Maldives");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_INDIAN_MAURITIUS",  "Mauritius");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_INDIAN_MAYOTTE",  "Mayotte");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_INDIAN_REUNION",  "Reunion");

        // Pacific entries, 38 in all. Values such as Pago_Pago and Port_Moresby follow the
        // underscore form.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_APIA",  "Apia");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_AUCKLAND",  "Auckland");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_CHATHAM",  "Chatham");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_CHUUK",  "Chuuk");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_EASTER",  "Easter");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_EFATE",  "Efate");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_ENDERBURY",  "Enderbury");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_FAKAOFO",  "Fakaofo");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_FIJI",  "Fiji");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_FUNAFUTI",  "Funafuti");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_GALAPAGOS",  "Galapagos");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_GAMBIER",  "Gambier");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_GUADALCANAL",  "Guadalcanal");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_GUAM",  "Guam");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_HONOLULU",  "Honolulu");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_JOHNSTON",  "Johnston");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_KIRITIMATI",  "Kiritimati");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_KOSRAE",  "Kosrae");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_KWAJALEIN",  "Kwajalein");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_MAJURO",  "Majuro");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_MARQUESAS",  "Marquesas");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_MIDWAY",  "Midway");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_NAURU",  "Nauru");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_NIUE",  "Niue");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_NORFOLK",  "Norfolk");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_NOUMEA",  "Noumea");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_PAGO_PAGO",  "Pago_Pago");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_PALAU",  "Palau");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_PITCAIRN",  "Pitcairn");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_POHNPEI",  "Pohnpei");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_PORT_MORESBY",  "Port_Moresby");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_RAROTONGA",  "Rarotonga");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_SAIPAN",  "Saipan");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_TAHITI",  "Tahiti");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_TARAWA",  "Tarawa");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_TONGATAPU",  "Tongatapu");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_WAKE",  "Wake");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_PACIFIC_WALLIS",  "Wallis");

        // For Greenwich entries, the value is the whole suffix of the key after
        // TIME_ZONE_GREENWICH_, including the letters GMT. For example, TIME_ZONE_GREENWICH_GMT+5
        // pairs with "GMT+5". The plain entry pairs TIME_ZONE_GREENWICH_GMT with "GMT".
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT",  "GMT");
        // The fraction is written with a dot in both key and value, and no number is parsed
        // anywhere in this class. Only the exact text "GMT+0.5" finds this key; another spelling
        // such as "GMT+.5" gives a null key from the inverse map.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+0.5",  "GMT+0.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+1",  "GMT+1");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+1.5",  "GMT+1.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+2",  "GMT+2");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+2.5",  "GMT+2.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+3",  "GMT+3");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+3.5",  "GMT+3.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+4",  "GMT+4");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+4.5",  "GMT+4.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+5",  "GMT+5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+5.5",  "GMT+5.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+6",  "GMT+6");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+6.5",  "GMT+6.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+7",  "GMT+7");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+7.5",  "GMT+7.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+8",  "GMT+8");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+8.5",  "GMT+8.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+9",  "GMT+9");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+9.5",  "GMT+9.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+10",  "GMT+10");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+10.5",  "GMT+10.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+11",  "GMT+11");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+11.5",  "GMT+11.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+12",  "GMT+12");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+12.5",  "GMT+12.5");
        // Quarter steps appear in the plus list as GMT+12.75 and GMT+13.75. They are plain strings
        // too, so they sort and compare as text, not as numbers.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+12.75",  "GMT+12.75");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+13",  "GMT+13");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+13.75",  "GMT+13.75");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT+14",  "GMT+14");
        // The minus entries come after the plus ones and mirror them from 0.5 up to 12. "GMT-0.5"
        // and "GMT+0.5" differ only in the sign character, which is enough for the BiMap to treat
        // them as distinct values.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-0.5",  "GMT-0.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-1",  "GMT-1");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-1.5",  "GMT-1.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-2",  "GMT-2");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-2.5",  "GMT-2.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-3",  "GMT-3");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-3.5",  "GMT-3.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-4",  "GMT-4");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-4.5",  "GMT-4.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-5",  "GMT-5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-5.5",  "GMT-5.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-6",  "GMT-6");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-6.5",  "GMT-6.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-7",  "GMT-7");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-7.5",  "GMT-7.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-8",  "GMT-8");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-8.5",  "GMT-8.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-9",  "GMT-9");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-9.5",  "GMT-9.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-10",  "GMT-10");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-10.5",  "GMT-10.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-11",  "GMT-11");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-11.5",  "GMT-11.5");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_GREENWICH_GMT-12",  "GMT-12");

        // Regions
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_REGION_AFRICA",  "Africa");
        // Region keys share the BiMap with the zones. That lets getPosixTimeZoneValue and
        // getLocalizedTimeZoneValue handle region names as well: for example, "America" maps back
        // to TIME_ZONE_REGION_AMERICA. The Africa region entry sits directly above this one.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_REGION_AMERICA",  "America");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_REGION_ANTARCTICA",  "Antarctica");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_REGION_ARCTIC",  "Arctic");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_REGION_ASIA",  "Asia");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_REGION_ATLANTIC",  "Atlantic");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_REGION_AUSTRALIA",  "Australia");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_REGION_EUROPE",  "Europe");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_REGION_INDIAN",  "Indian");
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_REGION_PACIFIC",  "Pacific");
        // The region value "Greenwich" differs from the zone value "GMT", so both can live in the
        // map. Reusing "GMT" here would make put throw, because that value is already bound to
        // TIME_ZONE_GREENWICH_GMT.
        localizationKeyToPosixTimeZoneMap.put("TIME_ZONE_REGION_GREENWICH",  "Greenwich");
    }

    /**
     * Returns the region map built by the static block: localized region text to the list of
     * localized zone texts.
     */
    public Map<String, List<String>> getTimeRegions() {
        // The field itself is returned, not a copy, so a caller that puts or removes a region
        // changes what getDefaultRegion and getTimeZoneWithRegions see afterwards. Iteration order
        // over the returned map is that of a HashMap and is not fixed.
        return timeZoneList;
    }

    /**
     * Returns the first zone of the region whose localized name equals continent. For example, the
     * localized Arctic name yields the translation of TIME_ZONE_ARCTIC_LONGYEARBYEN. It returns
     * null when no region key equals the argument, including when continent is null.
     */
    public String getDefaultRegion(String continent) {
        // null stays the result unless the loop finds a matching region.
        String region = null;
        // Scans all entries and compares keys one by one, instead of a direct get. The result is
        // the same as timeZoneList.get(continent) followed by get(0), but it costs time
        // proportional to the number of regions.
        for(Map.Entry<String, List<String>> entry : timeZoneList.entrySet()) {
            // The comparison is entry.getKey().equals(continent), so a null continent never
            // matches and falls through to the final return. The comparison is also
            // case-sensitive, so text must equal the translation exactly.
            if (entry.getKey().equals(continent)) {
                // Index 0 is the first item written for that region in the static block. A region
                // list left empty would make this get throw IndexOutOfBoundsException.
                region = entry.getValue().get(0);
                // Returns as soon as the match is found. Keys in a HashMap are unique, so no later
                // entry could match as well.
                return region;
            }
        }
        // Reached only when the loop found no matching key, so region is still null here.
        return region;
    }

    /**
     * Checks that region is one of the zones listed under continent and returns it. If it is not
     * listed, returns that continent's first zone instead; if continent is not a known localized
     * region, returns null. Matching uses exact localized text for both arguments.
     */
    public String getTimeZoneWithRegions(String continent, String region) {
        // Stays null when continent is unknown, which is the only case where this method returns
        // null.
        String verifiedRegion = null;
        // HashMap.containsKey accepts null and returns false for it here, since the static block
        // puts no null key.
        if (timeZoneList.containsKey(continent)) {
            // Gets the fixed-size list that the static block stored for this region.
            List<String> regions = timeZoneList.get(continent);
            // contains compares with equals against each localized item. A zone value such as
            // "Chicago" or a localization key will not match, unless the translation happens to be
            // identical to it.
            if (regions.contains(region)) {
                verifiedRegion = region;
            }
            else {
                // Fallback when the zone is not in this region: index 0, the same item
                // getDefaultRegion returns. For example, Europe with the localized Tokyo text
                // gives the translation of TIME_ZONE_EUROPE_AMSTERDAM.
                verifiedRegion = regions.get(0);
            }
        }
        // Returns the confirmed zone, the region's first zone, or null, depending on the branches
        // above.
        return verifiedRegion;
    }

    /**
     * Turns a zone or region value into its localized text by two steps: the inverse BiMap finds
     * the localization key, then StringLocalization.getString translates it. For example,
     * "Argentina/Cordoba" yields the translation of TIME_ZONE_AMERICA_ARGENTINA_CORDOBA, and
     * "Europe" the translation of TIME_ZONE_REGION_EUROPE.
     */
    public String getLocalizedTimeZoneValue(String posixValue) {
        // inverse() gives the value-to-key direction of the same BiMap. A value not put in the
        // static block, such as "Cordoba" without its Argentina/ prefix, makes get return null.
        String localizationKey = localizationKeyToPosixTimeZoneMap.inverse().get(posixValue);
        // The key is passed to getString as found, so a null key from the line above goes to
        // getString as null.
        return StringLocalization.getString(localizationKey);
    }

    /**
     * Turns localized text back into a value in two steps: StringLocalization.reverseLookup
     * produces a key, and the BiMap maps that key forward. Despite the parameter name, zone text
     * works as well as region text, because the map holds both kinds of key.
     */
    public String getPosixTimeZoneValue(String localizedContinent) {
        // The returned key is used as it is; this method does no check of its own on it.
        String posixKey = StringLocalization.reverseLookup(localizedContinent);
        // Forward lookup in the BiMap. If the key from reverseLookup is TIME_ZONE_REGION_EUROPE,
        // the result is "Europe"; if it is TIME_ZONE_AMERICA_NEW_YORK, the result is "New_York". A
        // key that is null or not one of those put in the static block gives null.
        return localizationKeyToPosixTimeZoneMap.get(posixKey);
    }
}
