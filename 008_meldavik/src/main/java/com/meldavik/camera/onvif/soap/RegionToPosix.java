/*
 * Maps region-style time-zone identifiers such as Europe/Berlin to POSIX TZ rule strings such as
 * CET-1CEST,M3.5.0,M10.5.0/3, the compact form that gives a UTC offset and any daylight-saving
 * rule in one line. A static initializer fills one shared HashMap once, when the enum class is
 * first initialized. After that, getPosix on the single INSTANCE only reads from the map. Lookups
 * are exact, case-sensitive string matches. Any identifier not in the table yields null, so each
 * caller decides what to do when no rule is known.
 */
package com.meldavik.camera.onvif.soap;

import java.util.HashMap;
import java.util.Map;

/**
 * An enum with one constant gives a single instance that the JVM creates once and that
 * serialization and reflection cannot duplicate. The table itself is static, so the instance
 * carries no state of its own and only gives callers the form
 * RegionToPosix.INSTANCE.getPosix(zone).
 */
public enum RegionToPosix {

    /**
     * The only constant; every lookup goes through it because getPosix is an instance method
     * rather than a static one.
     */
    INSTANCE;

    /**
     * Shared by all callers and filled once by the static block below, which the JVM runs during
     * class initialization. The locking around that initialization makes the finished map visible
     * to every thread that later reaches getPosix, and no shown code writes to it after that
     * point.
     */
    private static Map<String, String> posixList = new HashMap<>();
    static {
        // Each value follows POSIX TZ syntax: a zone name of three or more letters, then the
        // offset to add to local time to reach UTC. GMT0 is the simplest case: name GMT, zero
        // offset and no second name, so the rule has no daylight-saving part and local time equals
        // UTC all year.
        posixList.put("Africa/Abidjan", "GMT0");
        posixList.put("Africa/Accra", "GMT0");
        // POSIX offsets carry the opposite sign to the usual UTC+n notation. Here -3 means 3 hours
        // are subtracted from local time to reach UTC, so EAT-3 is UTC+3. Zones west of Greenwich
        // therefore get positive numbers, as in the America entries below.
        posixList.put("Africa/Addis_Ababa", "EAT-3");
        posixList.put("Africa/Algiers", "CET-1");
        posixList.put("Africa/Asmara", "EAT-3");
        posixList.put("Africa/Bamako", "GMT0");
        posixList.put("Africa/Bangui", "WAT-1");
        posixList.put("Africa/Banjul", "GMT0");
        posixList.put("Africa/Bissau", "GMT0");
        posixList.put("Africa/Blantyre", "CAT-2");
        posixList.put("Africa/Brazzaville", "WAT-1");
        posixList.put("Africa/Bujumbura", "CAT-2");
        posixList.put("Africa/Cairo", "EET-2");
        // A second name adds a daylight-saving rule. WET is at offset 0, and WEST, with no offset
        // of its own, defaults to one hour ahead of standard, that is UTC+1. Each M rule reads
        // month.week.day, where week 5 means the last such weekday and day 0 means Sunday. Here
        // the switch comes on the last Sunday of April at the default 02:00 local and back on the
        // last Sunday of September at 03:00 local.
        posixList.put("Africa/Casablanca", "WET0WEST,M4.5.0,M9.5.0/3");
        posixList.put("Africa/Ceuta", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Africa/Conakry", "GMT0");
        posixList.put("Africa/Dakar", "GMT0");
        posixList.put("Africa/Dar_es_Salaam", "EAT-3");
        posixList.put("Africa/Djibouti", "EAT-3");
        posixList.put("Africa/Douala", "WAT-1");
        posixList.put("Africa/El_Aaiun", "WET0");
        posixList.put("Africa/Freetown", "GMT0");
        posixList.put("Africa/Gaborone", "CAT-2");
        posixList.put("Africa/Harare", "CAT-2");
        posixList.put("Africa/Johannesburg", "SAST-2");
        posixList.put("Africa/Juba", "EAT-3");
        posixList.put("Africa/Kampala", "EAT-3");
        posixList.put("Africa/Khartoum", "EAT-3");
        posixList.put("Africa/Kigali", "CAT-2");
        posixList.put("Africa/Kinshasa", "WAT-1");
        posixList.put("Africa/Lagos", "WAT-1");
        posixList.put("Africa/Libreville", "WAT-1");
        posixList.put("Africa/Lome", "GMT0");
        posixList.put("Africa/Luanda", "WAT-1");
        posixList.put("Africa/Lubumbashi", "CAT-2");
        posixList.put("Africa/Lusaka", "CAT-2");
        posixList.put("Africa/Malabo", "WAT-1");
        posixList.put("Africa/Maputo", "CAT-2");
        posixList.put("Africa/Maseru", "SAST-2");
        posixList.put("Africa/Mbabane", "SAST-2");
        posixList.put("Africa/Mogadishu", "EAT-3");
        posixList.put("Africa/Monrovia", "GMT0");
        posixList.put("Africa/Nairobi", "EAT-3");
        posixList.put("Africa/Ndjamena", "WAT-1");
        posixList.put("Africa/Niamey", "WAT-1");
        posixList.put("Africa/Nouakchott", "GMT0");
        posixList.put("Africa/Ouagadougou", "GMT0");
        posixList.put("Africa/Porto-Novo", "WAT-1");
        posixList.put("Africa/Sao_Tome", "GMT0");
        // Day 5 is Friday, so both switches fall on the last Friday of the month: into daylight
        // time in March at 01:00 local, and back in October at the default 02:00.
        posixList.put("Africa/Tripoli", "CET-1CEST,M3.5.5/1,M10.5.5");
        posixList.put("Africa/Tunis", "CET-1");
        // The start month, 9, comes after the end month, 4, so daylight time spans the year
        // boundary: from the first Sunday of September to the first Sunday of April, both at 02:00
        // local. POSIX rules allow this order. Swapping the two rules would invert which part of
        // the year counts as daylight time.
        posixList.put("Africa/Windhoek", "WAT-1WAST,M9.1.0,M4.1.0");
        // Positive offsets mark zones west of UTC. HAST10 is UTC−10, and HADT, one hour less
        // behind, is UTC−9. Daylight time runs from the second Sunday of March to the first Sunday
        // of November, at 02:00 local both times.
        posixList.put("America/Adak", "HAST10HADT,M3.2.0,M11.1.0");
        posixList.put("America/Anchorage", "AKST9AKDT,M3.2.0,M11.1.0");
        posixList.put("America/Anguilla", "AST4");
        posixList.put("America/Antigua", "AST4");
        // The /0 suffix moves a switch from the default 02:00 to midnight. Daylight time runs from
        // 00:00 on the third Sunday of October to 00:00 on the third Sunday of February, again
        // spanning the year end.
        posixList.put("America/Araguaina", "BRT3BRST,M10.3.0/0,M2.3.0/0");
        posixList.put("America/Argentina/Buenos_Aires", "ART3");
        posixList.put("America/Argentina/Catamarca", "ART3");
        posixList.put("America/Argentina/Cordoba", "ART3");
        posixList.put("America/Argentina/Jujuy", "ART3");
        posixList.put("America/Argentina/La_Rioja", "ART3");
        posixList.put("America/Argentina/Mendoza", "ART3");
        posixList.put("America/Argentina/Rio_Gallegos", "ART3");
        posixList.put("America/Argentina/Salta", "ART3");
        posixList.put("America/Argentina/San_Juan", "ART3");
        // <0>0 uses the angle-bracket quoting that POSIX allows for names that are not plain
        // letters. It names the zone 0, with offset 0 and no daylight part, so a lookup of this
        // key returns a rule equal in effect to GMT0. Several other keys in the table map to this
        // same string.
        posixList.put("America/Argentina/San_Luis", "<0>0");
        posixList.put("America/Argentina/Tucuman", "ART3");
        posixList.put("America/Argentina/Ushuaia", "ART3");
        posixList.put("America/Aruba", "AST4");
        posixList.put("America/Asuncion", "PYT4PYST,M10.1.0/0,M4.2.0/0");
        posixList.put("America/Atikokan", "EST5");
        posixList.put("America/Bahia", "BRT3");
        posixList.put("America/Bahia_Banderas", "CST6CDT,M4.1.0,M10.5.0");
        posixList.put("America/Barbados", "AST4");
        posixList.put("America/Belem", "BRT3");
        posixList.put("America/Belize", "CST6");
        posixList.put("America/Blanc-Sablon", "AST4");
        posixList.put("America/Boa_Vista", "AMT4");
        posixList.put("America/Bogota", "COT5");
        posixList.put("America/Boise", "MST7MDT,M3.2.0,M11.1.0");
        posixList.put("America/Cambridge_Bay", "MST7MDT,M3.2.0,M11.1.0");
        posixList.put("America/Campo_Grande", "AMT4AMST,M10.3.0/0,M2.3.0/0");
        posixList.put("America/Cancun", "CST6CDT,M4.1.0,M10.5.0");
        // Offsets may carry minutes after a colon: VET4:30 puts local time 4 hours 30 minutes
        // behind UTC.
        posixList.put("America/Caracas", "VET4:30");
        posixList.put("America/Cayenne", "GFT3");
        posixList.put("America/Cayman", "EST5");
        posixList.put("America/Chicago", "CST6CDT,M3.2.0,M11.1.0");
        posixList.put("America/Chihuahua", "MST7MDT,M4.1.0,M10.5.0");
        posixList.put("America/Costa_Rica", "CST6");
        posixList.put("America/Creston", "MST7");
        posixList.put("America/Cuiaba", "AMT4AMST,M10.3.0/0,M2.3.0/0");
        posixList.put("America/Curacao", "AST4");
        posixList.put("America/Danmarkshavn", "GMT0");
        posixList.put("America/Dawson", "PST8PDT,M3.2.0,M11.1.0");
        posixList.put("America/Dawson_Creek", "MST7");
        posixList.put("America/Denver", "MST7MDT,M3.2.0,M11.1.0");
        posixList.put("America/Detroit", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Dominica", "AST4");
        posixList.put("America/Edmonton", "MST7MDT,M3.2.0,M11.1.0");
        posixList.put("America/Eirunepe", "AMT4");
        posixList.put("America/El_Salvador", "CST6");
        posixList.put("America/Fortaleza", "BRT3");
        posixList.put("America/Glace_Bay", "AST4ADT,M3.2.0,M11.1.0");
        posixList.put("America/Godthab", "<0>0");
        posixList.put("America/Goose_Bay", "AST4ADT,M3.2.0,M11.1.0");
        posixList.put("America/Grand_Turk", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Grenada", "AST4");
        posixList.put("America/Guadeloupe", "AST4");
        posixList.put("America/Guatemala", "CST6");
        posixList.put("America/Guayaquil", "ECT5");
        posixList.put("America/Guyana", "GYT4");
        posixList.put("America/Halifax", "AST4ADT,M3.2.0,M11.1.0");
        // The zone name is only a label: CST5 here means UTC−5, and CDT means UTC−4. The explicit
        // times shift the switches, into daylight time at 00:00 on the second Sunday of March and
        // out at 01:00 daylight time on the first Sunday of November.
        posixList.put("America/Havana", "CST5CDT,M3.2.0/0,M11.1.0/1");
        posixList.put("America/Hermosillo", "MST7");
        posixList.put("America/Indiana/Indianapolis", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Indiana/Knox", "CST6CDT,M3.2.0,M11.1.0");
        posixList.put("America/Indiana/Marengo", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Indiana/Petersburg", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Indiana/Tell_City", "CST6CDT,M3.2.0,M11.1.0");
        posixList.put("America/Indiana/Vevay", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Indiana/Vincennes", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Indiana/Winamac", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Inuvik", "MST7MDT,M3.2.0,M11.1.0");
        posixList.put("America/Iqaluit", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Jamaica", "EST5");
        posixList.put("America/Juneau", "AKST9AKDT,M3.2.0,M11.1.0");
        posixList.put("America/Kentucky/Louisville", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Kentucky/Monticello", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Kralendijk", "AST4");
        posixList.put("America/La_Paz", "BOT4");
        posixList.put("America/Lima", "PET5");
        posixList.put("America/Los_Angeles", "PST8PDT,M3.2.0,M11.1.0");
        posixList.put("America/Lower_Princes", "AST4");
        posixList.put("America/Maceio", "BRT3");
        posixList.put("America/Managua", "CST6");
        posixList.put("America/Manaus", "AMT4");
        posixList.put("America/Marigot", "AST4");
        posixList.put("America/Martinique", "AST4");
        posixList.put("America/Matamoros", "CST6CDT,M3.2.0,M11.1.0");
        posixList.put("America/Mazatlan", "MST7MDT,M4.1.0,M10.5.0");
        posixList.put("America/Menominee", "CST6CDT,M3.2.0,M11.1.0");
        posixList.put("America/Merida", "CST6CDT,M4.1.0,M10.5.0");
        posixList.put("America/Metlakatla", "MeST8");
        // Same offsets as the Chicago entry but different switch days: daylight time runs from the
        // first Sunday of April to the last Sunday of October.
        posixList.put("America/Mexico_City", "CST6CDT,M4.1.0,M10.5.0");
        posixList.put("America/Miquelon", "PMST3PMDT,M3.2.0,M11.1.0");
        posixList.put("America/Moncton", "AST4ADT,M3.2.0,M11.1.0");
        posixList.put("America/Monterrey", "CST6CDT,M4.1.0,M10.5.0");
        posixList.put("America/Montevideo", "UYT3UYST,M10.1.0,M3.2.0");
        posixList.put("America/Montreal", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Montserrat", "AST4");
        posixList.put("America/Nassau", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/New_York", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Nipigon", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Nome", "AKST9AKDT,M3.2.0,M11.1.0");
        posixList.put("America/Noronha", "FNT2");
        posixList.put("America/North_Dakota/Beulah", "CST6CDT,M3.2.0,M11.1.0");
        posixList.put("America/North_Dakota/Center", "CST6CDT,M3.2.0,M11.1.0");
        posixList.put("America/North_Dakota/New_Salem", "CST6CDT,M3.2.0,M11.1.0");
        posixList.put("America/Ojinaga", "MST7MDT,M3.2.0,M11.1.0");
        posixList.put("America/Panama", "EST5");
        posixList.put("America/Pangnirtung", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Paramaribo", "SRT3");
        posixList.put("America/Phoenix", "MST7");
        posixList.put("America/Port-au-Prince", "EST5");
        posixList.put("America/Port_of_Spain", "AST4");
        posixList.put("America/Porto_Velho", "AMT4");
        posixList.put("America/Puerto_Rico", "AST4");
        posixList.put("America/Rainy_River", "CST6CDT,M3.2.0,M11.1.0");
        posixList.put("America/Rankin_Inlet", "CST6CDT,M3.2.0,M11.1.0");
        posixList.put("America/Recife", "BRT3");
        posixList.put("America/Regina", "CST6");
        posixList.put("America/Resolute", "CST6CDT,M3.2.0,M11.1.0");
        posixList.put("America/Rio_Branco", "AMT4");
        posixList.put("America/Santa_Isabel", "PST8PDT,M4.1.0,M10.5.0");
        posixList.put("America/Santarem", "BRT3");
        posixList.put("America/Santiago", "<0>0");
        posixList.put("America/Santo_Domingo", "AST4");
        posixList.put("America/Sao_Paulo", "BRT3BRST,M10.3.0/0,M2.3.0/0");
        posixList.put("America/Scoresbysund", "EGT1EGST,M3.5.0/0,M10.5.0/1");
        posixList.put("America/Shiprock", "MST7MDT,M3.2.0,M11.1.0");
        posixList.put("America/Sitka", "AKST9AKDT,M3.2.0,M11.1.0");
        posixList.put("America/St_Barthelemy", "AST4");
        // A half-hour standard offset with the default one-hour daylight step: NST is UTC−3:30 and
        // NDT is UTC−2:30.
        posixList.put("America/St_Johns", "NST3:30NDT,M3.2.0,M11.1.0");
        posixList.put("America/St_Kitts", "AST4");
        posixList.put("America/St_Lucia", "AST4");
        posixList.put("America/St_Thomas", "AST4");
        posixList.put("America/St_Vincent", "AST4");
        posixList.put("America/Swift_Current", "CST6");
        posixList.put("America/Tegucigalpa", "CST6");
        posixList.put("America/Thule", "AST4ADT,M3.2.0,M11.1.0");
        posixList.put("America/Thunder_Bay", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Tijuana", "PST8PDT,M3.2.0,M11.1.0");
        posixList.put("America/Toronto", "EST5EDT,M3.2.0,M11.1.0");
        posixList.put("America/Tortola", "AST4");
        posixList.put("America/Vancouver", "PST8PDT,M3.2.0,M11.1.0");
        posixList.put("America/Whitehorse", "PST8PDT,M3.2.0,M11.1.0");
        posixList.put("America/Winnipeg", "CST6CDT,M3.2.0,M11.1.0");
        posixList.put("America/Yakutat", "AKST9AKDT,M3.2.0,M11.1.0");
        posixList.put("America/Yellowknife", "MST7MDT,M3.2.0,M11.1.0");
        posixList.put("Antarctica/Casey", "WST-8");
        posixList.put("Antarctica/Davis", "DAVT-7");
        posixList.put("Antarctica/DumontDUrville", "DDUT-10");
        posixList.put("Antarctica/Macquarie", "MIST-11");
        posixList.put("Antarctica/Mawson", "MAWT-5");
        posixList.put("Antarctica/McMurdo", "NZST-12NZDT,M9.5.0,M4.1.0/3");
        posixList.put("Antarctica/Palmer", "<0>0");
        posixList.put("Antarctica/Rothera", "ROTT3");
        posixList.put("Antarctica/South_Pole", "NZST-12NZDT,M9.5.0,M4.1.0/3");
        posixList.put("Antarctica/Syowa", "SYOT-3");
        posixList.put("Antarctica/Vostok", "VOST-6");
        posixList.put("Arctic/Longyearbyen", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Asia/Aden", "AST-3");
        posixList.put("Asia/Almaty", "ALMT-6");
        // A transition hour of 24 means the end of the named day. M3.5.4/24 is midnight at the
        // close of the last Thursday in March, the first instant of the following Friday. The end
        // rule, M10.5.5/1, is 01:00 on the last Friday of October.
        posixList.put("Asia/Amman", "EET-2EEST,M3.5.4/24,M10.5.5/1");
        posixList.put("Asia/Anadyr", "ANAT-12");
        posixList.put("Asia/Aqtau", "AQTT-5");
        posixList.put("Asia/Aqtobe", "AQTT-5");
        posixList.put("Asia/Ashgabat", "TMT-5");
        posixList.put("Asia/Baghdad", "AST-3");
        posixList.put("Asia/Bahrain", "AST-3");
        // Switch times need not be the default. Here they are 04:00 on the last Sunday of March
        // and 05:00 on the last Sunday of October, with AZT at UTC+4 and AZST at UTC+5.
        posixList.put("Asia/Baku", "AZT-4AZST,M3.5.0/4,M10.5.0/5");
        posixList.put("Asia/Bangkok", "ICT-7");
        posixList.put("Asia/Beirut", "EET-2EEST,M3.5.0/0,M10.5.0/0");
        posixList.put("Asia/Bishkek", "KGT-6");
        posixList.put("Asia/Brunei", "BNT-8");
        posixList.put("Asia/Choibalsan", "CHOT-8");
        posixList.put("Asia/Chongqing", "CST-8");
        posixList.put("Asia/Colombo", "IST-5:30");
        posixList.put("Asia/Damascus", "EET-2EEST,M3.5.5/0,M10.5.5/0");
        posixList.put("Asia/Dhaka", "BDT-6");
        posixList.put("Asia/Dili", "TLT-9");
        posixList.put("Asia/Dubai", "GST-4");
        posixList.put("Asia/Dushanbe", "TJT-5");
        posixList.put("Asia/Gaza", "EET-2");
        posixList.put("Asia/Harbin", "CST-8");
        posixList.put("Asia/Hebron", "EET-2");
        posixList.put("Asia/Ho_Chi_Minh", "ICT-7");
        posixList.put("Asia/Hong_Kong", "HKT-8");
        posixList.put("Asia/Hovd", "HOVT-7");
        posixList.put("Asia/Irkutsk", "IRKT-9");
        posixList.put("Asia/Jakarta", "WIT-7");
        posixList.put("Asia/Jayapura", "EIT-9");
        posixList.put("Asia/Jerusalem", "<0>0");
        posixList.put("Asia/Kabul", "AFT-4:30");
        posixList.put("Asia/Kamchatka", "PETT-12");
        posixList.put("Asia/Karachi", "PKT-5");
        posixList.put("Asia/Kashgar", "CST-8");
        posixList.put("Asia/Kathmandu", "NPT-5:45");
        posixList.put("Asia/Kolkata", "IST-5:30");
        posixList.put("Asia/Krasnoyarsk", "KRAT-8");
        posixList.put("Asia/Kuala_Lumpur", "MYT-8");
        posixList.put("Asia/Kuching", "MYT-8");
        posixList.put("Asia/Kuwait", "AST-3");
        posixList.put("Asia/Macau", "CST-8");
        posixList.put("Asia/Magadan", "MAGT-12");
        posixList.put("Asia/Makassar", "CIT-8");
        posixList.put("Asia/Manila", "PHT-8");
        posixList.put("Asia/Muscat", "GST-4");
        posixList.put("Asia/Nicosia", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Asia/Novokuznetsk", "NOVT-7");
        posixList.put("Asia/Novosibirsk", "NOVT-7");
        posixList.put("Asia/Omsk", "OMST-7");
        posixList.put("Asia/Oral", "ORAT-5");
        posixList.put("Asia/Phnom_Penh", "ICT-7");
        posixList.put("Asia/Pontianak", "WIT-7");
        posixList.put("Asia/Pyongyang", "KST-9");
        posixList.put("Asia/Qatar", "AST-3");
        posixList.put("Asia/Qyzylorda", "QYZT-6");
        posixList.put("Asia/Rangoon", "MMT-6:30");
        posixList.put("Asia/Riyadh", "AST-3");
        posixList.put("Asia/Sakhalin", "SAKT-11");
        posixList.put("Asia/Samarkand", "UZT-5");
        posixList.put("Asia/Seoul", "KST-9");
        posixList.put("Asia/Shanghai", "CST-8");
        posixList.put("Asia/Singapore", "SGT-8");
        posixList.put("Asia/Taipei", "CST-8");
        posixList.put("Asia/Tashkent", "UZT-5");
        posixList.put("Asia/Tbilisi", "GET-4");
        posixList.put("Asia/Tehran", "<0>0");
        posixList.put("Asia/Thimphu", "BTT-6");
        posixList.put("Asia/Tokyo", "JST-9");
        posixList.put("Asia/Ulaanbaatar", "ULAT-8");
        posixList.put("Asia/Urumqi", "CST-8");
        posixList.put("Asia/Vientiane", "ICT-7");
        posixList.put("Asia/Vladivostok", "VLAT-11");
        posixList.put("Asia/Yakutsk", "YAKT-10");
        posixList.put("Asia/Yekaterinburg", "YEKT-6");
        posixList.put("Asia/Yerevan", "AMT-4");
        posixList.put("Atlantic/Azores", "AZOT1AZOST,M3.5.0/0,M10.5.0/1");
        posixList.put("Atlantic/Bermuda", "AST4ADT,M3.2.0,M11.1.0");
        posixList.put("Atlantic/Canary", "WET0WEST,M3.5.0/1,M10.5.0");
        posixList.put("Atlantic/Cape_Verde", "CVT1");
        posixList.put("Atlantic/Faroe", "WET0WEST,M3.5.0/1,M10.5.0");
        posixList.put("Atlantic/Madeira", "WET0WEST,M3.5.0/1,M10.5.0");
        posixList.put("Atlantic/Reykjavik", "GMT0");
        posixList.put("Atlantic/South_Georgia", "GST2");
        posixList.put("Atlantic/St_Helena", "GMT0");
        posixList.put("Atlantic/Stanley", "FKST3");
        // Standard and daylight names may repeat, because only their position matters. The first
        // CST is UTC+9:30. The second, with no offset given, is one hour further ahead at
        // UTC+10:30, from 02:00 on the first Sunday of October until 03:00 local on the first
        // Sunday of April.
        posixList.put("Australia/Adelaide", "CST-9:30CST,M10.1.0,M4.1.0/3");
        posixList.put("Australia/Brisbane", "EST-10");
        posixList.put("Australia/Broken_Hill", "CST-9:30CST,M10.1.0,M4.1.0/3");
        posixList.put("Australia/Currie", "EST-10EST,M10.1.0,M4.1.0/3");
        posixList.put("Australia/Darwin", "CST-9:30");
        posixList.put("Australia/Eucla", "CWST-8:45");
        posixList.put("Australia/Hobart", "EST-10EST,M10.1.0,M4.1.0/3");
        posixList.put("Australia/Lindeman", "EST-10");
        // An explicit daylight offset overrides the one-hour default. Standard time is LHST-10:30
        // and daylight time is LHST-11, so the clocks move only 30 minutes, at 02:00 local on the
        // first Sunday of October and the first Sunday of April.
        posixList.put("Australia/Lord_Howe", "LHST-10:30LHST-11,M10.1.0,M4.1.0");
        posixList.put("Australia/Melbourne", "EST-10EST,M10.1.0,M4.1.0/3");
        posixList.put("Australia/Perth", "WST-8");
        posixList.put("Australia/Sydney", "EST-10EST,M10.1.0,M4.1.0/3");
        // A rule shared by many Europe entries: CET at UTC+1 and CEST at UTC+2, from 02:00 on the
        // last Sunday of March to 03:00 on the last Sunday of October. Each time is read in the
        // local time in force just before that switch.
        posixList.put("Europe/Amsterdam", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Andorra", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Athens", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Belgrade", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Berlin", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Bratislava", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Brussels", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Bucharest", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Budapest", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Chisinau", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Copenhagen", "CET-1CEST,M3.5.0,M10.5.0/3");
        // Standard time is GMT at UTC, and daylight time IST is UTC+1. Daylight time starts at
        // 01:00 on the last Sunday of March and ends at the default 02:00 on the last Sunday of
        // October.
        posixList.put("Europe/Dublin", "GMT0IST,M3.5.0/1,M10.5.0");
        posixList.put("Europe/Gibraltar", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Guernsey", "GMT0BST,M3.5.0/1,M10.5.0");
        posixList.put("Europe/Helsinki", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Isle_of_Man", "GMT0BST,M3.5.0/1,M10.5.0");
        posixList.put("Europe/Istanbul", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Jersey", "GMT0BST,M3.5.0/1,M10.5.0");
        posixList.put("Europe/Kaliningrad", "FET-3");
        posixList.put("Europe/Kiev", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Lisbon", "WET0WEST,M3.5.0/1,M10.5.0");
        posixList.put("Europe/Ljubljana", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/London", "GMT0BST,M3.5.0/1,M10.5.0");
        posixList.put("Europe/Luxembourg", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Madrid", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Malta", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Mariehamn", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Minsk", "FET-3");
        posixList.put("Europe/Monaco", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Moscow", "MSK-3");
        posixList.put("Europe/Oslo", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Paris", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Podgorica", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Prague", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Riga", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Rome", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Samara", "SAMT-4");
        posixList.put("Europe/San_Marino", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Sarajevo", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Simferopol", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Skopje", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Sofia", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Stockholm", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Tallinn", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Tirane", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Uzhgorod", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Vaduz", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Vatican", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Vienna", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Vilnius", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Volgograd", "VOLT-4");
        posixList.put("Europe/Warsaw", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Zagreb", "CET-1CEST,M3.5.0,M10.5.0/3");
        posixList.put("Europe/Zaporozhye", "EET-2EEST,M3.5.0/3,M10.5.0/4");
        posixList.put("Europe/Zurich", "CET-1CEST,M3.5.0,M10.5.0/3");
        // Start of a family of fixed-offset keys with no daylight part. Each value here follows
        // mechanically from its key: the key's decimal hours become hours:minutes and the sign
        // flips, so an entry can be checked by that rule alone.
        posixList.put("Greenwich/GMT", "GMT0");
        // Names containing + or digits must sit inside angle brackets, or POSIX parsing would read
        // them as part of the offset. Worked example: key GMT+0.5 is 0.5 hours east of UTC, that
        // is 30 minutes. Flipping the sign for POSIX gives -0:30, written after the quoted name
        // <GMT+0.5>.
        posixList.put("Greenwich/GMT+0.5", "<GMT+0.5>-0:30");
        posixList.put("Greenwich/GMT+1", "<GMT+1>-1");
        posixList.put("Greenwich/GMT+1.5", "<GMT+1.5>-1:30");
        posixList.put("Greenwich/GMT+10", "<GMT+10>-10");
        posixList.put("Greenwich/GMT+10.5", "<GMT+10.5>-10:30");
        posixList.put("Greenwich/GMT+11", "<GMT+11>-11");
        posixList.put("Greenwich/GMT+11.5", "<GMT+11.5>-11:30");
        posixList.put("Greenwich/GMT+12", "<GMT+12>-12");
        posixList.put("Greenwich/GMT+12.5", "<GMT+12.5>-12:30");
        // Fractions other than halves convert the same way: .75 of an hour is 45 minutes, so
        // GMT+12.75 becomes -12:45.
        posixList.put("Greenwich/GMT+12.75", "<GMT+12.75>-12:45");
        posixList.put("Greenwich/GMT+13", "<GMT+13>-13");
        posixList.put("Greenwich/GMT+13.75", "<GMT+13.75>-13:45");
        posixList.put("Greenwich/GMT+14", "<GMT+14>-14");
        posixList.put("Greenwich/GMT+2", "<GMT+2>-2");
        posixList.put("Greenwich/GMT+2.5", "<GMT+2.5>-2:30");
        posixList.put("Greenwich/GMT+3", "<GMT+3>-3");
        posixList.put("Greenwich/GMT+3.5", "<GMT+3.5>-3:30");
        posixList.put("Greenwich/GMT+4", "<GMT+4>-4");
        posixList.put("Greenwich/GMT+4.5", "<GMT+4.5>-4:30");
        posixList.put("Greenwich/GMT+5", "<GMT+5>-5");
        posixList.put("Greenwich/GMT+5.5", "<GMT+5.5>-5:30");
        posixList.put("Greenwich/GMT+6", "<GMT+6>-6");
        posixList.put("Greenwich/GMT+6.5", "<GMT+6.5>-6:30");
        posixList.put("Greenwich/GMT+7", "<GMT+7>-7");
        posixList.put("Greenwich/GMT+7.5", "<GMT+7.5>-7:30");
        posixList.put("Greenwich/GMT+8", "<GMT+8>-8");
        posixList.put("Greenwich/GMT+8.5", "<GMT+8.5>-8:30");
        posixList.put("Greenwich/GMT+9", "<GMT+9>-9");
        posixList.put("Greenwich/GMT+9.5", "<GMT+9.5>-9:30");
        // Keys west of UTC flip to positive offsets: GMT-0.5 becomes 0:30, and below, GMT-5
        // becomes 5. No leading + is written, because POSIX treats an unsigned offset as positive.
        posixList.put("Greenwich/GMT-0.5", "<GMT-0.5>0:30");
        posixList.put("Greenwich/GMT-1", "<GMT-1>1");
        posixList.put("Greenwich/GMT-1.5", "<GMT-1.5>1:30");
        posixList.put("Greenwich/GMT-10", "<GMT-10>10");
        posixList.put("Greenwich/GMT-10.5", "<GMT-10.5>10:30");
        posixList.put("Greenwich/GMT-11", "<GMT-11>11");
        posixList.put("Greenwich/GMT-11.5", "<GMT-11.5>11:30");
        posixList.put("Greenwich/GMT-12", "<GMT-12>12");
        posixList.put("Greenwich/GMT-2", "<GMT-2>2");
        posixList.put("Greenwich/GMT-2.5", "<GMT-2.5>2:30");
        posixList.put("Greenwich/GMT-3", "<GMT-3>3");
        posixList.put("Greenwich/GMT-3.5", "<GMT-3.5>3:30");
        posixList.put("Greenwich/GMT-4", "<GMT-4>4");
        posixList.put("Greenwich/GMT-4.5", "<GMT-4.5>4:30");
        posixList.put("Greenwich/GMT-5", "<GMT-5>5");
        posixList.put("Greenwich/GMT-5.5", "<GMT-5.5>5:30");
        posixList.put("Greenwich/GMT-6", "<GMT-6>6");
        posixList.put("Greenwich/GMT-6.5", "<GMT-6.5>6:30");
        posixList.put("Greenwich/GMT-7", "<GMT-7>7");
        posixList.put("Greenwich/GMT-7.5", "<GMT-7.5>7:30");
        posixList.put("Greenwich/GMT-8", "<GMT-8>8");
        posixList.put("Greenwich/GMT-8.5", "<GMT-8.5>8:30");
        posixList.put("Greenwich/GMT-9", "<GMT-9>9");
        posixList.put("Greenwich/GMT-9.5", "<GMT-9.5>9:30");
        posixList.put("Indian/Antananarivo", "EAT-3");
        posixList.put("Indian/Chagos", "IOT-6");
        posixList.put("Indian/Christmas", "CXT-7");
        posixList.put("Indian/Cocos", "CCT-6:30");
        posixList.put("Indian/Comoro", "EAT-3");
        posixList.put("Indian/Kerguelen", "TFT-5");
        posixList.put("Indian/Mahe", "SCT-4");
        posixList.put("Indian/Maldives", "MVT-5");
        posixList.put("Indian/Mauritius", "MUT-4");
        posixList.put("Indian/Mayotte", "EAT-3");
        posixList.put("Indian/Reunion", "RET-4");
        // A zone east of UTC whose daylight time crosses the year end. WST is UTC+13 and WSDT is
        // one hour further at UTC+14, from 03:00 on the last Sunday of September to 04:00 on the
        // first Sunday of April.
        posixList.put("Pacific/Apia", "WST-13WSDT,M9.5.0/3,M4.1.0/4");
        posixList.put("Pacific/Auckland", "NZST-12NZDT,M9.5.0,M4.1.0/3");
        // Both offsets and switch times may carry minutes. CHAST is UTC+12:45 and CHADT is
        // UTC+13:45, with changes at 02:45 and 03:45 local.
        posixList.put("Pacific/Chatham", "CHAST-12:45CHADT,M9.5.0/2:45,M4.1.0/3:45");
        posixList.put("Pacific/Chuuk", "CHUT-10");
        posixList.put("Pacific/Easter", "<0>0");
        posixList.put("Pacific/Efate", "VUT-11");
        posixList.put("Pacific/Enderbury", "PHOT-13");
        posixList.put("Pacific/Fakaofo", "TKT-13");
        posixList.put("Pacific/Fiji", "<0>0");
        posixList.put("Pacific/Funafuti", "TVT-12");
        posixList.put("Pacific/Galapagos", "GALT6");
        posixList.put("Pacific/Gambier", "GAMT9");
        posixList.put("Pacific/Guadalcanal", "SBT-11");
        posixList.put("Pacific/Guam", "ChST-10");
        posixList.put("Pacific/Honolulu", "HST10");
        posixList.put("Pacific/Johnston", "HST10");
        posixList.put("Pacific/Kiritimati", "LINT-14");
        posixList.put("Pacific/Kosrae", "KOST-11");
        posixList.put("Pacific/Kwajalein", "MHT-12");
        posixList.put("Pacific/Majuro", "MHT-12");
        // Minutes on a west-of-UTC offset: MART9:30 is 9 hours 30 minutes behind UTC.
        posixList.put("Pacific/Marquesas", "MART9:30");
        posixList.put("Pacific/Midway", "SST11");
        posixList.put("Pacific/Nauru", "NRT-12");
        posixList.put("Pacific/Niue", "NUT11");
        posixList.put("Pacific/Norfolk", "NFT-11:30");
        posixList.put("Pacific/Noumea", "NCT-11");
        posixList.put("Pacific/Pago_Pago", "SST11");
        posixList.put("Pacific/Palau", "PWT-9");
        posixList.put("Pacific/Pitcairn", "PST8");
        posixList.put("Pacific/Pohnpei", "PONT-11");
        posixList.put("Pacific/Port_Moresby", "PGT-10");
        posixList.put("Pacific/Rarotonga", "CKT10");
        posixList.put("Pacific/Saipan", "ChST-10");
        posixList.put("Pacific/Tahiti", "TAHT10");
        posixList.put("Pacific/Tarawa", "GILT-12");
        posixList.put("Pacific/Tongatapu", "TOT-13");
        posixList.put("Pacific/Wake", "WAKT-12");
        // Insertion order does not matter, because HashMap keeps none. Keeping the block
        // alphabetical only helps a reader find an existing key before adding it again, since a
        // second put with the same key would silently replace the first value.
        posixList.put("Pacific/Wallis", "WFT-12");
    }

    /**
     * Returns the POSIX rule for an exact, case-sensitive key. For example, Europe/London gives
     * GMT0BST,M3.5.0/1,M10.5.0, and Greenwich/GMT-3 gives <GMT-3>3. The input is not trimmed or
     * normalized, so callers must pass the identifier exactly as it is spelled in the static
     * block.
     */
    public String getPosix(String timeZone) {
        // containsKey and get are two separate lookups that agree because the map is not changed
        // after the static block has run.
        if (posixList.containsKey(timeZone)) {
            return posixList.get(timeZone);
        } else {
            // Null, rather than an exception or a default rule, signals an unknown zone. A null
            // timeZone also ends up here, because no null key was ever put. So does a near miss
            // such as europe/berlin or a key with a trailing space, since matching is exact.
            return null;
        }
    }
}
