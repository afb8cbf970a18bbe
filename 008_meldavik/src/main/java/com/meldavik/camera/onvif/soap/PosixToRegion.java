/*
 * Translates a POSIX TZ rule string, such as a device might report over ONVIF SOAP, into a
 * region-style zone name by exact lookup in a fixed table. The table is a static map filled once
 * by the static initializer when the enum class is first used, and is not written anywhere else in
 * this code. Callers reach the lookup through the single enum constant, so every caller shares the
 * same table. A string not in the table, including one that differs only in case, spacing or rule
 * details, yields null rather than a best guess.
 */
package com.meldavik.camera.onvif.soap;

import java.util.HashMap;
import java.util.Map;

/**
 * A single-constant enum gives one shared instance; the instance holds no fields of its own and
 * only reads the static map.
 */
public enum PosixToRegion {
    INSTANCE;

    /**
     * Keyed by the whole POSIX TZ string, so the name, offset and any DST rule must all match
     * exactly; several keys may share one value.
     */
    private static Map<String, String> timeZoneList = new HashMap<>();

    static {
        // Keys with a quoted name in angle brackets use the POSIX sign convention, where a
        // negative offset means east of UTC: "<GMT+5>-5" has offset -5, so the zone is five hours
        // ahead of UTC, which matches the "+5" in the value. Fractional labels pair with minute
        // offsets, so ".5" appears as ":30" and ".75" as ":45".
        timeZoneList.put("<GMT+0.5>-0:30", "Greenwich/GMT+0.5");
        timeZoneList.put("<GMT+1.5>-1:30", "Greenwich/GMT+1.5");
        timeZoneList.put("<GMT+10.5>-10:30", "Greenwich/GMT+10.5");
        timeZoneList.put("<GMT+10>-10", "Greenwich/GMT+10");
        timeZoneList.put("<GMT+11.5>-11:30", "Greenwich/GMT+11.5");
        timeZoneList.put("<GMT+11>-11", "Greenwich/GMT+11");
        timeZoneList.put("<GMT+12.5>-12:30", "Greenwich/GMT+12.5");
        timeZoneList.put("<GMT+12.75>-12:45", "Greenwich/GMT+12.75");
        timeZoneList.put("<GMT+12>-12", "Greenwich/GMT+12");
        timeZoneList.put("<GMT+13.75>-13:45", "Greenwich/GMT+13.75");
        timeZoneList.put("<GMT+13>-13", "Greenwich/GMT+13");
        timeZoneList.put("<GMT+14>-14", "Greenwich/GMT+14");
        timeZoneList.put("<GMT+1>-1", "Greenwich/GMT+1");
        timeZoneList.put("<GMT+2.5>-2:30", "Greenwich/GMT+2.5");
        timeZoneList.put("<GMT+2>-2", "Greenwich/GMT+2");
        timeZoneList.put("<GMT+3.5>-3:30", "Greenwich/GMT+3.5");
        timeZoneList.put("<GMT+3>-3", "Greenwich/GMT+3");
        timeZoneList.put("<GMT+4.5>-4:30", "Greenwich/GMT+4.5");
        timeZoneList.put("<GMT+4>-4", "Greenwich/GMT+4");
        timeZoneList.put("<GMT+5.5>-5:30", "Greenwich/GMT+5.5");
        timeZoneList.put("<GMT+5>-5", "Greenwich/GMT+5");
        timeZoneList.put("<GMT+6.5>-6:30", "Greenwich/GMT+6.5");
        timeZoneList.put("<GMT+6>-6", "Greenwich/GMT+6");
        timeZoneList.put("<GMT+7.5>-7:30", "Greenwich/GMT+7.5");
        timeZoneList.put("<GMT+7>-7", "Greenwich/GMT+7");
        timeZoneList.put("<GMT+8.5>-8:30", "Greenwich/GMT+8.5");
        timeZoneList.put("<GMT+8>-8", "Greenwich/GMT+8");
        timeZoneList.put("<GMT+9.5>-9:30", "Greenwich/GMT+9.5");
        timeZoneList.put("<GMT+9>-9", "Greenwich/GMT+9");
        // From here the sign flips: "<GMT-3>3" has a positive POSIX offset, meaning three hours
        // behind UTC.
        timeZoneList.put("<GMT-0.5>0:30", "Greenwich/GMT-0.5");
        timeZoneList.put("<GMT-1.5>1:30", "Greenwich/GMT-1.5");
        timeZoneList.put("<GMT-10.5>10:30", "Greenwich/GMT-10.5");
        timeZoneList.put("<GMT-10>10", "Greenwich/GMT-10");
        timeZoneList.put("<GMT-11.5>11:30", "Greenwich/GMT-11.5");
        timeZoneList.put("<GMT-11>11", "Greenwich/GMT-11");
        timeZoneList.put("<GMT-12>12", "Greenwich/GMT-12");
        timeZoneList.put("<GMT-1>1", "Greenwich/GMT-1");
        timeZoneList.put("<GMT-2.5>2:30", "Greenwich/GMT-2.5");
        timeZoneList.put("<GMT-2>2", "Greenwich/GMT-2");
        timeZoneList.put("<GMT-3.5>3:30", "Greenwich/GMT-3.5");
        timeZoneList.put("<GMT-3>3", "Greenwich/GMT-3");
        timeZoneList.put("<GMT-4.5>4:30", "Greenwich/GMT-4.5");
        timeZoneList.put("<GMT-4>4", "Greenwich/GMT-4");
        timeZoneList.put("<GMT-5.5>5:30", "Greenwich/GMT-5.5");
        timeZoneList.put("<GMT-5>5", "Greenwich/GMT-5");
        timeZoneList.put("<GMT-6.5>6:30", "Greenwich/GMT-6.5");
        timeZoneList.put("<GMT-6>6", "Greenwich/GMT-6");
        timeZoneList.put("<GMT-7.5>7:30", "Greenwich/GMT-7.5");
        timeZoneList.put("<GMT-7>7", "Greenwich/GMT-7");
        timeZoneList.put("<GMT-8.5>8:30", "Greenwich/GMT-8.5");
        timeZoneList.put("<GMT-8>8", "Greenwich/GMT-8");
        timeZoneList.put("<GMT-9.5>9:30", "Greenwich/GMT-9.5");
        timeZoneList.put("<GMT-9>9", "Greenwich/GMT-9");
        // Plain-abbreviation keys; an entry with no comma has a fixed offset, while one with a
        // comma adds a DST name and its start and end rules.
        timeZoneList.put("AFT-4:30", "Asia/Kabul");
        // Worked example of a rule: AKST is 9 hours west of UTC; AKDT, with no explicit offset, is
        // one hour ahead of that; M3.2.0 starts it on the second Sunday (day 0) of March and
        // M11.1.0 ends it on the first Sunday of November, both at the default 02:00 since no
        // "/time" is given.
        timeZoneList.put("AKST9AKDT,M3.2.0,M11.1.0", "America/Anchorage");
        timeZoneList.put("ALMT-6", "Asia/Almaty");
        timeZoneList.put("AMT-4", "Asia/Yerevan");
        // "AMT-4" and "AMT4" differ only in sign yet map to different regions, so an abbreviation
        // alone never selects a zone here.
        timeZoneList.put("AMT4", "America/Porto_Velho");
        // Start month 10 and end month 2 describe a southern-hemisphere summer that spans the new
        // year; "/0" moves each change to 00:00 local time.
        timeZoneList.put("AMT4AMST,M10.3.0/0,M2.3.0/0", "America/Campo_Grande");
        timeZoneList.put("ANAT-12", "Asia/Anadyr");
        timeZoneList.put("AQTT-5", "Asia/Aqtobe");
        timeZoneList.put("ART3", "America/Argentina/Buenos_Aires");
        timeZoneList.put("AST-3", "Asia/Bahrain");
        timeZoneList.put("AST4", "America/Antigua");
        timeZoneList.put("AST4ADT,M3.2.0,M11.1.0", "Atlantic/Bermuda");
        timeZoneList.put("AZOT1AZOST,M3.5.0/0,M10.5.0/1", "Atlantic/Azores");
        timeZoneList.put("AZT-4AZST,M3.5.0/4,M10.5.0/5", "Asia/Baku");
        timeZoneList.put("BDT-6", "Asia/Dhaka");
        timeZoneList.put("BNT-8", "Asia/Brunei");
        timeZoneList.put("BOT4", "America/La_Paz");
        timeZoneList.put("BRT3", "America/Belem");
        timeZoneList.put("BRT3BRST,M10.3.0/0,M2.3.0/0", "America/Araguaina");
        timeZoneList.put("BTT-6", "Asia/Thimphu");
        timeZoneList.put("CAT-2", "Africa/Bujumbura");
        timeZoneList.put("CCT-6:30", "Indian/Cocos");
        timeZoneList.put("CET-1", "Africa/Algiers");
        timeZoneList.put("CET-1CEST,M3.5.0,M10.5.0/3", "Europe/Andorra");
        timeZoneList.put("CET-1CEST,M3.5.5/1,M10.5.5", "Africa/Tripoli");
        // A 12:45 offset east of UTC, with transitions at 2:45 and 3:45 local time instead of the
        // default 02:00.
        timeZoneList.put("CHAST-12:45CHADT,M9.5.0/2:45,M4.1.0/3:45", "Pacific/Chatham");
        timeZoneList.put("CHOT-8", "Asia/Choibalsan");
        timeZoneList.put("CHUT-10", "Pacific/Chuuk");
        timeZoneList.put("CIT-8", "Asia/Makassar");
        timeZoneList.put("CKT10", "Pacific/Rarotonga");
        timeZoneList.put("COT5", "America/Bogota");
        timeZoneList.put("CST-8", "Asia/Shanghai");
        timeZoneList.put("CST-9:30", "Australia/Darwin");
        // The standard and DST names are both "CST", so only the rule part tells this key apart
        // from the one above.
        timeZoneList.put("CST-9:30CST,M10.1.0,M4.1.0/3", "Australia/Broken_Hill");
        timeZoneList.put("CST5CDT,M3.2.0/0,M11.1.0/1", "America/Havana");
        timeZoneList.put("CST6", "America/Belize");
        timeZoneList.put("CST6CDT,M3.2.0,M11.1.0", "America/Chicago");
        timeZoneList.put("CST6CDT,M4.1.0,M10.5.0", "America/Mexico_City");
        timeZoneList.put("CVT1", "Atlantic/Cape_Verde");
        timeZoneList.put("CWST-8:45", "Australia/Eucla");
        timeZoneList.put("CXT-7", "Indian/Christmas");
        // Lookup uses String equality, so this mixed-case key matches "ChST-10" but not "CHST-10".
        timeZoneList.put("ChST-10", "Pacific/Guam");
        timeZoneList.put("DAVT-7", "Antarctica/Davis");
        timeZoneList.put("DDUT-10", "Antarctica/DumontDUrville");
        timeZoneList.put("EAT-3", "Africa/Djibouti");
        timeZoneList.put("ECT5", "America/Guayaquil");
        timeZoneList.put("EET-2", "Africa/Cairo");
        timeZoneList.put("EET-2EEST,M3.5.0/0,M10.5.0/0", "Asia/Beirut");
        timeZoneList.put("EET-2EEST,M3.5.0/3,M10.5.0/4", "Europe/Mariehamn");
        // "/24" places the start at the end of the rule day, the last Thursday (day 4) of March.
        timeZoneList.put("EET-2EEST,M3.5.4/24,M10.5.5/1", "Asia/Amman");
        timeZoneList.put("EET-2EEST,M3.5.5/0,M10.5.5/0", "Asia/Damascus");
        timeZoneList.put("EGT1EGST,M3.5.0/0,M10.5.0/1", "America/Scoresbysund");
        timeZoneList.put("EIT-9", "Asia/Jayapura");
        timeZoneList.put("EST-10", "Australia/Brisbane");
        timeZoneList.put("EST-10EST,M10.1.0,M4.1.0/3", "Australia/Hobart");
        timeZoneList.put("EST5", "America/Atikokan");
        timeZoneList.put("EST5EDT,M3.2.0,M11.1.0", "America/New_York");
        timeZoneList.put("FET-3", "Europe/Minsk");
        timeZoneList.put("FKST3", "Atlantic/Stanley");
        timeZoneList.put("FNT2", "America/Noronha");
        timeZoneList.put("GALT6", "Pacific/Galapagos");
        timeZoneList.put("GAMT9", "Pacific/Gambier");
        timeZoneList.put("GET-4", "Asia/Tbilisi");
        timeZoneList.put("GFT3", "America/Cayenne");
        timeZoneList.put("GILT-12", "Pacific/Tarawa");
        // Zero offset with no DST rule; the London and Dublin keys below share the GMT0 prefix but
        // match only when their full rules are present.
        timeZoneList.put("GMT0", "Greenwich/GMT");
        timeZoneList.put("GMT0BST,M3.5.0/1,M10.5.0", "Europe/London");
        timeZoneList.put("GMT0IST,M3.5.0/1,M10.5.0", "Europe/Dublin");
        timeZoneList.put("GST-4", "Asia/Dubai");
        timeZoneList.put("GST2", "Atlantic/South_Georgia");
        timeZoneList.put("GYT4", "America/Guyana");
        timeZoneList.put("HAST10HADT,M3.2.0,M11.1.0", "America/Adak");
        timeZoneList.put("HKT-8", "Asia/Hong_Kong");
        timeZoneList.put("HOVT-7", "Asia/Hovd");
        timeZoneList.put("HST10", "Pacific/Johnston");
        timeZoneList.put("ICT-7", "Asia/Phnom_Penh");
        timeZoneList.put("IOT-6", "Indian/Chagos");
        timeZoneList.put("IRKT-9", "Asia/Irkutsk");
        timeZoneList.put("IST-5:30", "Asia/Kolkata");
        timeZoneList.put("JST-9", "Asia/Tokyo");
        timeZoneList.put("KGT-6", "Asia/Bishkek");
        timeZoneList.put("KOST-11", "Pacific/Kosrae");
        timeZoneList.put("KRAT-8", "Asia/Krasnoyarsk");
        timeZoneList.put("KST-9", "Asia/Pyongyang");
        // The DST part carries its own offset, -11, so summer time is only 30 minutes ahead of
        // standard rather than the default hour.
        timeZoneList.put("LHST-10:30LHST-11,M10.1.0,M4.1.0", "Australia/Lord_Howe");
        timeZoneList.put("LINT-14", "Pacific/Kiritimati");
        timeZoneList.put("MAGT-12", "Asia/Magadan");
        // A positive offset with minutes: 9 hours 30 minutes west of UTC.
        timeZoneList.put("MART9:30", "Pacific/Marquesas");
        timeZoneList.put("MAWT-5", "Antarctica/Mawson");
        timeZoneList.put("MHT-12", "Pacific/Majuro");
        timeZoneList.put("MIST-11", "Antarctica/Macquarie");
        timeZoneList.put("MMT-6:30", "Asia/Rangoon");
        timeZoneList.put("MSK-3", "Europe/Moscow");
        // Both Moscow keys, with and without a DST rule, yield the same value, so the key cannot
        // be recovered from the result.
        timeZoneList.put("MSK-3MSD,M3.5.0,M10.5.0/3", "Europe/Moscow");
        timeZoneList.put("MST7", "America/Creston");
        timeZoneList.put("MST7MDT,M3.2.0,M11.1.0", "America/Denver");
        timeZoneList.put("MST7MDT,M4.1.0,M10.5.0", "America/Mazatlan");
        timeZoneList.put("MUT-4", "Indian/Mauritius");
        timeZoneList.put("MVT-5", "Indian/Maldives");
        timeZoneList.put("MYT-8", "Asia/Kuala_Lumpur");
        timeZoneList.put("MeST8", "America/Metlakatla");
        timeZoneList.put("NCT-11", "Pacific/Noumea");
        timeZoneList.put("NFT-11:30", "Pacific/Norfolk");
        timeZoneList.put("NOVT-7", "Asia/Novosibirsk");
        timeZoneList.put("NPT-5:45", "Asia/Kathmandu");
        timeZoneList.put("NRT-12", "Pacific/Nauru");
        timeZoneList.put("NST3:30NDT,M3.2.0,M11.1.0", "America/St_Johns");
        timeZoneList.put("NUT11", "Pacific/Niue");
        timeZoneList.put("NZST-12NZDT,M9.5.0,M4.1.0/3", "Pacific/Auckland");
        timeZoneList.put("OMST-7", "Asia/Omsk");
        timeZoneList.put("ORAT-5", "Asia/Oral");
        timeZoneList.put("PET5", "America/Lima");
        timeZoneList.put("PETT-12", "Asia/Kamchatka");
        timeZoneList.put("PGT-10", "Pacific/Port_Moresby");
        timeZoneList.put("PHOT-13", "Pacific/Enderbury");
        timeZoneList.put("PHT-8", "Asia/Manila");
        timeZoneList.put("PKT-5", "Asia/Karachi");
        timeZoneList.put("PMST3PMDT,M3.2.0,M11.1.0", "America/Miquelon");
        timeZoneList.put("PONT-11", "Pacific/Pohnpei");
        timeZoneList.put("PST8", "Pacific/Pitcairn");
        timeZoneList.put("PST8PDT,M3.2.0,M11.1.0", "America/Los_Angeles");
        timeZoneList.put("PST8PDT,M4.1.0,M10.5.0", "America/Santa_Isabel");
        timeZoneList.put("PWT-9", "Pacific/Palau");
        timeZoneList.put("PYT4PYST,M10.1.0/0,M4.2.0/0", "America/Asuncion");
        timeZoneList.put("QYZT-6", "Asia/Qyzylorda");
        timeZoneList.put("RET-4", "Indian/Reunion");
        timeZoneList.put("ROTT3", "Antarctica/Rothera");
        timeZoneList.put("SAKT-11", "Asia/Sakhalin");
        timeZoneList.put("SAMT-4", "Europe/Samara");
        timeZoneList.put("SAST-2", "Africa/Maseru");
        timeZoneList.put("SBT-11", "Pacific/Guadalcanal");
        timeZoneList.put("SCT-4", "Indian/Mahe");
        timeZoneList.put("SGT-8", "Asia/Singapore");
        timeZoneList.put("SRT3", "America/Paramaribo");
        timeZoneList.put("SST11", "Pacific/Pago_Pago");
        timeZoneList.put("SYOT-3", "Antarctica/Syowa");
        timeZoneList.put("TAHT10", "Pacific/Tahiti");
        timeZoneList.put("TFT-5", "Indian/Kerguelen");
        timeZoneList.put("TJT-5", "Asia/Dushanbe");
        timeZoneList.put("TKT-13", "Pacific/Fakaofo");
        timeZoneList.put("TLT-9", "Asia/Dili");
        timeZoneList.put("TMT-5", "Asia/Ashgabat");
        timeZoneList.put("TOT-13", "Pacific/Tongatapu");
        timeZoneList.put("TVT-12", "Pacific/Funafuti");
        timeZoneList.put("ULAT-8", "Asia/Ulaanbaatar");
        timeZoneList.put("UYT3UYST,M10.1.0,M3.2.0", "America/Montevideo");
        timeZoneList.put("UZT-5", "Asia/Samarkand");
        timeZoneList.put("VET4:30", "America/Caracas");
        timeZoneList.put("VLAT-11", "Asia/Vladivostok");
        timeZoneList.put("VOLT-4", "Europe/Volgograd");
        timeZoneList.put("VOST-6", "Antarctica/Vostok");
        timeZoneList.put("VUT-11", "Pacific/Efate");
        timeZoneList.put("WAKT-12", "Pacific/Wake");
        timeZoneList.put("WAT-1", "Africa/Luanda");
        timeZoneList.put("WAT-1WAST,M9.1.0,M4.1.0", "Africa/Windhoek");
        timeZoneList.put("WET0", "Africa/El_Aaiun");
        timeZoneList.put("WET0WEST,M3.5.0/1,M10.5.0", "Atlantic/Canary");
        timeZoneList.put("WET0WEST,M4.5.0,M9.5.0/3", "Africa/Casablanca");
        timeZoneList.put("WFT-12", "Pacific/Wallis");
        timeZoneList.put("WIT-7", "Asia/Jakarta");
        timeZoneList.put("WST-13WSDT,M9.5.0/3,M4.1.0/4", "Pacific/Apia");
        timeZoneList.put("WST-8", "Antarctica/Casey");
        timeZoneList.put("YAKT-10", "Asia/Yakutsk");
        timeZoneList.put("YEKT-6", "Asia/Yekaterinburg");
    }

    /**
     * Returns the region name mapped to the exact input string, or null when there is no such key;
     * a null argument also gives null because no null key is ever put.
     */
    public String getTimeZone(String posixTZ)
    {
        // Checking first keeps a missing key on the explicit null path; callers must handle null,
        // since nothing is parsed or approximated for an unknown rule, e.g. "EST5EDT" without its
        // ",M3.2.0,M11.1.0" suffix finds no entry.
        if (timeZoneList.containsKey(posixTZ)) {
            return timeZoneList.get(posixTZ);
        }
        return null;
    }
}
