/*
 * Maps a phone number, given as its leading digits, to a region code. It uses two prefix tables
 * built once in a lazily created shared instance. Numbers starting with 1 are resolved through a
 * table keyed by 1 plus a three-digit area code, falling back to US. Other numbers try a two-digit
 * international prefix first, then a three-digit one, and end as "--" when neither matches.
 * getCountryCode needs both tables filled, which getInstance does on its first call; an instance
 * made with new has null tables until both init methods have run.
 */
package com.welnelin.app.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Class Information: object that can represent country code based on phone number
 */
public class PhoneCountryLookup {

    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    public static PhoneCountryLookup instance = null;

    /**
     * Keys are 1 followed by a three-digit area code, matching the four characters getCountryCode
     * takes.
     */
    public Map<String, String> nanpRegions;
    /**
     * Keys are two or three digits with no leading plus.
     */
    public Map<String, String> countryCodes;

    /**
     * Both tables are built on the first call only. Later calls return the same object, so any
     * change to its maps is seen by every caller.
     */
    public static PhoneCountryLookup getInstance() {
        if (instance == null) {
            instance = new PhoneCountryLookup();
            // Filling both maps before returning means getCountryCode finds them set on the
            // returned instance.
            instance.initNanpRegions();
            instance.initCountryCodes();
        }
        return instance;
    }

    /**
     * @param number used to match against country codes
     * @return country code
     * For a number starting with 1 and longer than 4 digits, the 1 and the 3 digits following it
     * are used to determine the NANP region, defaulting to US.
     * Otherwise, if the length is at least 2, check the first 2 digits;
     * if no 2-digit match is found, check a length-3 prefix.
     */
    public String getCountryCode(String number) {
        // Stays empty for a one-character number such as "5" or "1", because neither branch below
        // applies to it.
        String country = "";
        // The number must be non-empty bare digits: an empty string makes substring(0, 1) throw,
        // and "+44..." matches nothing and ends as "--". A 1-prefixed number needs at least five
        // characters to reach this branch; "1242" alone falls to the branch below and gives "--".
        if (number.substring(0, 1).equals("1") && number.length() > 4) {
            // For example, "12425551234" gives the key "1242" and so "BS".
            String substring = number.substring(0, 4);
            if (nanpRegions.containsKey(substring)) {
                country = nanpRegions.get(substring);
            } else {
                // Any area code missing from the table, for example the key "1212" from
                // "12125551234", is taken as US.
                country = "US";
            }
        } else if (number.length() >= 2) {
            // Two digits are tried first, so "77..." gives KZ while "79..." gives RU. A
            // three-digit key is reached only when its first two digits are not themselves a key.
            String substring = number.substring(0, 2);
            if (countryCodes.containsKey(substring)) {
                country = countryCodes.get(substring);
            } else {    // 3 digit country prefixes.
                // A two-character number takes only its two characters here, which already missed
                // above, so it ends as "--". "35312345" misses "35" and
                // matches "353", giving "IE".
                substring = number.substring(0, Math.min(3, number.length()));
                if (countryCodes.containsKey(substring)) {
                    country = countryCodes.get(substring);
                } else {
                    // "--" marks a number long enough to test but with no known prefix, as
                    // distinct from the empty result for a single character.
                    country = "--";
                }
            }
        }
        return country;

    }

    /**
     * @return nanpRegions nanp region prefix-keyed hashmap to 2 letter countryCodes
     */
    public Map<String, String> initNanpRegions() {
        // A fresh map replaces any previous one on each call, and the method returns the same map
        // it stores in the field.
        nanpRegions = new HashMap<>(); // 1 + prefix
        nanpRegions.put("1242", "BS");
        nanpRegions.put("1246", "BB");
        nanpRegions.put("1264", "AI");
        nanpRegions.put("1268", "AG");
        nanpRegions.put("1284", "VG");
        nanpRegions.put("1340", "VI");
        nanpRegions.put("1345", "KY");
        nanpRegions.put("1441", "BM");
        nanpRegions.put("1473", "GD");
        nanpRegions.put("1649", "TC");
        nanpRegions.put("1664", "MS");
        nanpRegions.put("1670", "MP");
        nanpRegions.put("1671", "GU");
        nanpRegions.put("1684", "AS");
        nanpRegions.put("1721", "SX");
        nanpRegions.put("1758", "LC");
        nanpRegions.put("1767", "DM");
        nanpRegions.put("1784", "VC");
        nanpRegions.put("1787", "PR");
        // Several area codes can give one region: 1809, 1829 and 1849 all give DO.
        nanpRegions.put("1809", "DO");
        nanpRegions.put("1829", "DO");
        nanpRegions.put("1849", "DO");
        nanpRegions.put("1868", "TT");
        nanpRegions.put("1869", "KN");
        nanpRegions.put("1876", "JM");
        nanpRegions.put("1939", "PR"); // 1 + area code

        // Canadian prefixes
        nanpRegions.put("1204", "CA");
        // A Canadian area code absent from this list resolves to US through the fallback in
        // getCountryCode.
        nanpRegions.put("1226", "CA");
        nanpRegions.put("1236", "CA");
        nanpRegions.put("1249", "CA");
        nanpRegions.put("1250", "CA");
        nanpRegions.put("1289", "CA");
        nanpRegions.put("1306", "CA");
        nanpRegions.put("1343", "CA");
        nanpRegions.put("1365", "CA");
        nanpRegions.put("1403", "CA");
        nanpRegions.put("1416", "CA");
        nanpRegions.put("1418", "CA");
        nanpRegions.put("1431", "CA");
        nanpRegions.put("1437", "CA");
        nanpRegions.put("1438", "CA");
        nanpRegions.put("1450", "CA");
        nanpRegions.put("1506", "CA");
        nanpRegions.put("1514", "CA");
        nanpRegions.put("1519", "CA");
        nanpRegions.put("1579", "CA");
        nanpRegions.put("1581", "CA");
        nanpRegions.put("1587", "CA");
        nanpRegions.put("1604", "CA");
        nanpRegions.put("1613", "CA");
        nanpRegions.put("1639", "CA");
        nanpRegions.put("1647", "CA");
        nanpRegions.put("1705", "CA");
        nanpRegions.put("1709", "CA");
        nanpRegions.put("1778", "CA");
        nanpRegions.put("1780", "CA");
        nanpRegions.put("1807", "CA");
        nanpRegions.put("1819", "CA");
        nanpRegions.put("1867", "CA");
        nanpRegions.put("1873", "CA");
        nanpRegions.put("1902", "CA");
        nanpRegions.put("1905", "CA");
        return nanpRegions;
    }

    /**
     * @return countryPrefixes international prefix-keyed hashmap to 2-3 letter countryCodes
     */
    public Map<String, String> initCountryCodes() {

        // Like initNanpRegions, this replaces the map on each call and returns the map now held in
        // the field.
        countryCodes = new HashMap<>();

        // getCountryCode reads only a number's first two characters and then its first three. A
        // two-digit key here therefore shadows every three-digit key that starts with the same
        // digits, and a key longer than three digits could never match. For example, "2012345"
        // resolves to EG at the two-digit step, while "2125551234" misses "21" and reaches "212".
        countryCodes.put("20", "EG");
        countryCodes.put("211", "SS");
        countryCodes.put("212", "MA");
        countryCodes.put("213", "DZ");
        countryCodes.put("216", "TN");
        countryCodes.put("218", "LY");
        countryCodes.put("220", "GM");
        countryCodes.put("221", "SN");
        countryCodes.put("222", "MR");
        countryCodes.put("223", "ML");
        countryCodes.put("224", "GN");
        countryCodes.put("225", "CI");
        countryCodes.put("226", "BF");
        countryCodes.put("227", "NE");
        countryCodes.put("228", "TG");
        countryCodes.put("229", "BJ");
        countryCodes.put("230", "MU");
        countryCodes.put("231", "LR");
        countryCodes.put("232", "SL");
        countryCodes.put("233", "GH");
        countryCodes.put("234", "NG");
        countryCodes.put("235", "TD");
        countryCodes.put("236", "CF");
        countryCodes.put("237", "CM");
        countryCodes.put("238", "CV");
        countryCodes.put("239", "ST");
        countryCodes.put("240", "GQ");
        countryCodes.put("241", "GA");
        countryCodes.put("242", "CG");
        countryCodes.put("243", "CD");
        countryCodes.put("244", "AO");
        countryCodes.put("245", "GW");
        countryCodes.put("246", "IO");
        countryCodes.put("247", "SH");
        countryCodes.put("248", "SC");
        countryCodes.put("249", "SD");
        countryCodes.put("250", "RW");
        countryCodes.put("251", "ET");
        countryCodes.put("252", "SO");
        countryCodes.put("253", "DJ");
        countryCodes.put("254", "KE");
        countryCodes.put("255", "TZ");
        countryCodes.put("256", "UG");
        countryCodes.put("257", "BI");
        countryCodes.put("258", "MZ");
        countryCodes.put("260", "ZM");
        countryCodes.put("261", "MG");
        countryCodes.put("262", "RE");
        countryCodes.put("263", "ZW");
        countryCodes.put("264", "NA");
        countryCodes.put("265", "MW");
        countryCodes.put("266", "LS");
        countryCodes.put("267", "BW");
        countryCodes.put("268", "SZ");
        countryCodes.put("269", "KM");
        countryCodes.put("27", "ZA");
        countryCodes.put("290", "SH");
        countryCodes.put("291", "ER");
        countryCodes.put("297", "AW");
        countryCodes.put("298", "FO");
        countryCodes.put("299", "GL");
        countryCodes.put("30", "GR");
        countryCodes.put("31", "NL");
        countryCodes.put("32", "BE");
        countryCodes.put("33", "FR");
        countryCodes.put("34", "ES");
        countryCodes.put("350", "GI");
        countryCodes.put("351", "PT");
        countryCodes.put("352", "LU");
        countryCodes.put("353", "IE");
        countryCodes.put("354", "IS");
        countryCodes.put("355", "AL");
        countryCodes.put("356", "MT");
        countryCodes.put("357", "CY");
        countryCodes.put("358", "FI");
        countryCodes.put("359", "BG");
        countryCodes.put("36", "HU");
        countryCodes.put("370", "LT");
        countryCodes.put("371", "LV");
        countryCodes.put("372", "EE");
        countryCodes.put("373", "MD");
        countryCodes.put("374", "AM");
        countryCodes.put("375", "BY");
        countryCodes.put("376", "AD");
        countryCodes.put("377", "MC");
        countryCodes.put("378", "SM");
        countryCodes.put("379", "VA");
        countryCodes.put("380", "UA");
        countryCodes.put("381", "RS");
        countryCodes.put("382", "ME");
        countryCodes.put("383", "KS");
        countryCodes.put("385", "HR");
        countryCodes.put("386", "SI");
        countryCodes.put("387", "BA");
        countryCodes.put("388", "EU");
        countryCodes.put("389", "MK");
        countryCodes.put("39", "IT");
        countryCodes.put("40", "RO");
        countryCodes.put("41", "CH");
        countryCodes.put("420", "CZ");
        countryCodes.put("421", "SK");
        countryCodes.put("423", "LI");
        countryCodes.put("43", "AT");
        countryCodes.put("44", "GB");
        countryCodes.put("45", "DK");
        countryCodes.put("46", "SE");
        countryCodes.put("47", "NO");
        countryCodes.put("48", "PL");
        countryCodes.put("49", "DE");
        countryCodes.put("500", "FK");
        countryCodes.put("501", "BZ");
        countryCodes.put("502", "GT");
        countryCodes.put("503", "SV");
        countryCodes.put("504", "HN");
        countryCodes.put("505", "NI");
        countryCodes.put("506", "CR");
        countryCodes.put("507", "PA");
        countryCodes.put("508", "PM");
        countryCodes.put("509", "HT");
        countryCodes.put("51", "PE");
        countryCodes.put("52", "MX");
        countryCodes.put("53", "CU");
        countryCodes.put("54", "AR");
        countryCodes.put("55", "BR");
        countryCodes.put("56", "CL");
        countryCodes.put("57", "CO");
        countryCodes.put("58", "VE");
        countryCodes.put("590", "GP");
        countryCodes.put("591", "BO");
        countryCodes.put("592", "GY");
        countryCodes.put("593", "EC");
        countryCodes.put("594", "GF");
        countryCodes.put("595", "PY");
        countryCodes.put("596", "MQ");
        countryCodes.put("597", "SR");
        countryCodes.put("598", "UY");
        countryCodes.put("599", "BQ");
        countryCodes.put("60", "MY");
        countryCodes.put("61", "AU");
        countryCodes.put("62", "ID");
        countryCodes.put("63", "PH");
        countryCodes.put("64", "NZ");
        countryCodes.put("65", "SG");
        countryCodes.put("66", "TH");
        countryCodes.put("670", "TL");
        countryCodes.put("672", "NF");
        countryCodes.put("673", "BN");
        countryCodes.put("674", "NR");
        countryCodes.put("675", "PG");
        countryCodes.put("676", "TO");
        countryCodes.put("677", "SB");
        countryCodes.put("678", "VU");
        countryCodes.put("679", "FJ");
        countryCodes.put("680", "PW");
        countryCodes.put("681", "WF");
        countryCodes.put("682", "CK");
        countryCodes.put("683", "NU");
        countryCodes.put("685", "WS");
        countryCodes.put("686", "KI");
        countryCodes.put("687", "NC");
        countryCodes.put("688", "TV");
        countryCodes.put("689", "PF");
        countryCodes.put("690", "TK");
        countryCodes.put("691", "FM");
        countryCodes.put("692", "MH");
        // All ten keys from 70 to 79 are present, so a number starting with 7 always resolves at
        // the two-digit step and never reaches the three-digit lookup.
        countryCodes.put("70", "RU");
        countryCodes.put("71", "RU");
        countryCodes.put("72", "RU");
        countryCodes.put("73", "RU");
        countryCodes.put("74", "RU");
        countryCodes.put("75", "RU");
        countryCodes.put("76", "RU");
        countryCodes.put("77", "KZ");
        countryCodes.put("78", "RU");
        countryCodes.put("79", "RU");
        countryCodes.put("800", "XT"); // International Freephone
        countryCodes.put("808", "XS");
        countryCodes.put("81", "JP");
        countryCodes.put("82", "KR");
        countryCodes.put("84", "VN");
        countryCodes.put("850", "KP");
        countryCodes.put("852", "HK");
        countryCodes.put("853", "MO");
        countryCodes.put("855", "KH");
        countryCodes.put("856", "LA");
        countryCodes.put("86", "CN");
        countryCodes.put("870", "XN"); // Inmarsat SNAC
        countryCodes.put("878", "XP"); // Universal Personal Telecommunications
        countryCodes.put("880", "BD");
        countryCodes.put("881", "XG"); // Global Mobile Satellite System
        countryCodes.put("882", "XV"); // International Networks exclusive of XC, XD, XP, XR
        countryCodes.put("883", "XV"); // International Networks exclusive of XC, XD, XP, XR
        countryCodes.put("886", "TW");
        countryCodes.put("888", "XD"); // International Premium Rate Service (IPRS)
        countryCodes.put("90", "TR");
        countryCodes.put("91", "IN");
        countryCodes.put("92", "PK");
        countryCodes.put("93", "AF");
        countryCodes.put("94", "LK");
        countryCodes.put("95", "MM");
        countryCodes.put("960", "MV");
        countryCodes.put("961", "LB");
        countryCodes.put("962", "JO");
        countryCodes.put("963", "SY");
        countryCodes.put("964", "IQ");
        countryCodes.put("965", "KW");
        countryCodes.put("966", "SA");
        countryCodes.put("967", "YE");
        countryCodes.put("968", "OM");
        countryCodes.put("970", "PS");
        countryCodes.put("971", "AE");
        countryCodes.put("972", "IL");
        countryCodes.put("973", "BH");
        countryCodes.put("974", "QA");
        countryCodes.put("975", "BT");
        countryCodes.put("976", "MN");
        countryCodes.put("977", "NP");
        countryCodes.put("979", "XR");  // Universal NDC not part of ITU-T
        countryCodes.put("98", "IR");
        countryCodes.put("991", "XC");  // International Telecommunications Public Correspondence Service (ITPCS)
        countryCodes.put("992", "TJ");
        countryCodes.put("993", "TM");
        countryCodes.put("994", "AZ");
        countryCodes.put("995", "GE");
        countryCodes.put("996", "KG");
        countryCodes.put("998", "UZ");
        countryCodes.put("388", "EU");
        return countryCodes;
    }
}
