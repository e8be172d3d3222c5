/*
 * Holds the numeric identifiers this program uses, grouped by kind into nested classes: PGN values
 * as shorts, and SPN, SID and FMI values as ints. Only SPN has logic: a set of static checks that
 * place an SPN in the distance, time, date-time, reserved or not-printed group by scanning its
 * arrays or testing a fixed range. None of the classes keeps state that changes, so the constants
 * and checks can be used from anywhere in any order.
 */
package com.zalretec.data;

/**
 * Only a namespace: it declares no fields or methods of its own, only the four nested constant
 * classes.
 */
public class DB_S6 {

    /**
     * Every PGN is a compile-time constant short, so it can serve as a case label in a switch over
     * a short without a cast.
     */
    public static final class PGN {
        /**
         * Marks a missing PGN; its 16 bits read unsigned give 65535, so the int to compare against
         * is -1, or a value cast to short first, since (short) 65535 == -1.
         */
        public static final short PGN_NOT_AVAILABLE = -1;

        /**
         * All PGN values are negative shorts. Java compares a short with an int by sign-extending
         * it, so -2245 equals an int of -2245 but not 63291, which has the same 16 bits read
         * unsigned.
         */
        public static final short PGN_DUT_EP_RANGE = -2245;
        public static final short PGN_DUT_CALIBR = -2460;
        public static final short PGN_DUT_CALIBR3 = -2462;
        public static final short PGN_DUT_SETTINGS_BASE = -2507;
        public static final short PGN_DUT_LEVEL_YE = -2380;
        public static final short PGN_DUT_TT = -2500;

        public static final short PGN_DUT_LEVEL_VOLUME_FUEL_TANK = -2554;
        public static final short PGN_DUT_LEVEL_VOLUME_FUEL_TANK_NF = -2449;
        public static final short PGN_DUT_E_COM_SETTINGS = -2378;
        public static final short PGN_IMPORTANT_EVENT = -2481;
        public static final short PGN_ATS = -2243;
        public static final short PGN_INFORMATION_EVENT = -2480;

        public static final short PGN_VOLTAGE_BORDERS = -2472;
        public static final short PGN_POWER_SUPPLY_BORDERS = -2469;


        public static final short PGN_RECORDER_SETTINGS = -2434;
        public static final short PGN_AVL_SETTINGS = -2468;
        public static final short PGN_CAN_SETTINGS = -2482;
        public static final short PGN_RS_SETTINGS = -2483;
        public static final short PGN_KFT_SUM_VOL = -2384;
        public static final short PGN_KFT_VOL = -2388;
        public static final short PGN_KFT_SUM_CFG = -2387;

        public static final short PGN_DUT_DASHBOARD = -260;
        public static final short PGN_GPS_VEHICLE_POSITION = -269;
        public static final short PGN_GPS_SETTINGS = -2478;
        public static final short PGN_DATE_TIME = -282;

        public static final short PGN_EMAIL_LIST = -2414;
        public static final short PGN_GSM_NETWORK_PARAMETERS = -2358;
        public static final short PGN_GSM_NETWORK_SETTINGS = -2357;

        public static final short PGN_SEND_EMAIL_COUNTERS = -2389;
        public static final short PGN_GPRS_DATA = -2191;

        public static final short PGN_SIM_ID = -2298;
        public static final short PGN_MODEM_ID = -2299;

        public static final short PGN_DM1 = -310;
        public static final short PGN_DM2 = -309;
        public static final short PGN_DM11 = -301;

        public static final short PGN_UNIT_WORK_COUNTERS = -2542;
        public static final short PGN_EMERGENCY_EVENT = -2485;
        public static final short PGN_CHANGE_LOCATION_SETTINGS = -2431;
        public static final short PGN_PERIODIC_REPORT_SETTINGS = -2517;
        public static final short PGN_NAVIGATION_REPORT_SETTINGS = -2523;
        public static final short PGN_POWER_SUPPLY_COUNTERS = -2560;
        public static final short PGN_FTP_SERVER = -2515;
        public static final short PGN_VEHICLE_POWER_SUPPLY_STATUS = -2447;
        public static final short PGN_VEHICLE_VOLTAGE = -2549;
        public static final short PGN_DUT_TP = -2446;
        public static final short PGN_TIME_ORIGIN_SETTINGS = -2525;
        public static final short PGN_UNIT_PASSPORT = -2541;
        public static final short PGN_GPRS_SETTINGS = -2516;
        public static final short PGN_GPS_COUNTERS = -2540;
        public static final short PGN_GPS_TIME = -2539;
        public static final short PGN_GPS_GLONASS_PARAMS = -2538;
        public static final short PGN_SLOPE_SENSOR_INFORMATION = -4077;
        public static final short PGN_GNSS_ID = -2292;
        public static final short PGN_MOVEMENT_DETECTION = -2289;
        public static final short PGN_RECORDER_STATUS = -2457;
        public static final short PGN_CMD = -2456;
        public static final short PGN_CMD_ANSWER = -2455;
        public static final short PGN_TERMINAL = -2529;
        public static final short PGN_BOOTLOADER_VERSION = -2527;
        public static final short PGN_AUTHENTICATION_AVL_SERV = -2437;
        public static final short PGN_CFG_FUELLING = -2433;
        public static final short PGN_PASSWORDS = -2519;
        public static final short PGN_CMD_ANSWER_TESTING = -2445;
        public static final short PGN_FIRMWARE_COMPATIBILITY = -2484;
        public static final short PGN_UNIT_LIST = -2282;
        public static final short PGN_SIM_SETTINGS = -2477;
        public static final short PGN_CFG_FUELLING2 = -2268;
        public static final short PGN_TEMPERATURE_3EL_SETTING = -2324;
        /**
         * The twenty report identifiers run up by one with no gaps: report n is -2412 + n, so 01
         * gives -2411 and 20 gives -2392.
         */
        public static final short PGN_ATTRIBUTES_REPORT_01 = -2411;
        public static final short PGN_ATTRIBUTES_REPORT_02 = -2410;
        public static final short PGN_ATTRIBUTES_REPORT_03 = -2409;
        public static final short PGN_ATTRIBUTES_REPORT_04 = -2408;
        public static final short PGN_ATTRIBUTES_REPORT_05 = -2407;
        public static final short PGN_ATTRIBUTES_REPORT_06 = -2406;
        public static final short PGN_ATTRIBUTES_REPORT_07 = -2405;
        public static final short PGN_ATTRIBUTES_REPORT_08 = -2404;
        public static final short PGN_ATTRIBUTES_REPORT_09 = -2403;
        public static final short PGN_ATTRIBUTES_REPORT_10 = -2402;
        public static final short PGN_ATTRIBUTES_REPORT_11 = -2401;
        public static final short PGN_ATTRIBUTES_REPORT_12 = -2400;
        public static final short PGN_ATTRIBUTES_REPORT_13 = -2399;
        public static final short PGN_ATTRIBUTES_REPORT_14 = -2398;
        public static final short PGN_ATTRIBUTES_REPORT_15 = -2397;
        public static final short PGN_ATTRIBUTES_REPORT_16 = -2396;
        public static final short PGN_ATTRIBUTES_REPORT_17 = -2395;
        public static final short PGN_ATTRIBUTES_REPORT_18 = -2394;
        public static final short PGN_ATTRIBUTES_REPORT_19 = -2393;
        public static final short PGN_ATTRIBUTES_REPORT_20 = -2392;

        /**
         * These two sit just below report 01, so the report block cannot grow downward without
         * reusing -2412 or -2413.
         */
        public static final short PGN_SMS_LIST = -2412;
        public static final short PGN_LIST_REPORTS = -2413;


        /**
         * This is the value right after report 20 (-2392), so a report 21 by the same rule would
         * take -2391 and match PGN_SENDER_EMAIL.
         */
        public static final short PGN_SENDER_EMAIL = -2391;
        public static final short PGN_REPORT_FORMAT = -2322;
        public static final short PGN_UNIT_RESET = -2330;
        public static final short PGN_OUTPUT_INTERFACE_UNIT = -2368;
        public static final short PGN_DUT_TYPE_OF_FUEL = -2244;
        public static final short PGN_DUT_TT_ATS = -2239;
        public static final short PGN_TEST_DUT = -2047;

        public static final short PGN_FLOW_PARAM_4K = -2377;
        public static final short PGN_ACCELEROMETER = -2381;
        public static final short PGN_CFG_DAC = -2372;
        public static final short PGN_FLOW_TOTAL_OPERATION_4K = -2379;
    }

    /**
     * SPN values are plain ints; the static checks at the end of this class test membership in the
     * arrays below or in the range of reserved values.
     */
    public static final class SPN
    {
        /**
         * isDistanceSpn scans only these two values, so an SPN added here is treated as a distance
         * SPN with no other change.
         */
        public static final int[] distanceSPN = {521004, 521126};

        /**
         * The only SPN isDateTimeSpn accepts; it is not in timeSPN, so isTimeSpn returns false for
         * it.
         */
        public static final int SPN_MANUFACTURING_DATE = 521125;

        public static final int SPN_NORMAL_START = 521234;
        public static final int SPN_FAIL_START = 521236;
        public static final int SPN_COLD_START = 521206;
        public static final int SPN_STOP_ENGINE = 521235;
        public static final int SPN_LATITUDE = 584;
        public static final int SPN_LONGITUDE = 585;
        public static final int SPN_GPRS_DETECTION = 521221;
        public static final int SPN_GPRS_MISSING = 521220;
        public static final int SPN_GNSS_MISSING = 521218;
        public static final int SPN_TIMER_30 = 521245;
        public static final int SPN_TIMER_60 = 521246;
        public static final int SPN_TIMER_43200 = 521265;
        public static final int SPN_TIMER_86400 = 521690;

        /**
         * The timer ids are not in name order: 521243 to 521248 are consecutive across this block
         * and the one above, 521263 to 521265 follow, and 521690 stands apart.
         */
        public static final int SPN_TIMER_1 = 521243;
        public static final int SPN_TIMER_10 = 521244;
        public static final int SPN_TIMER_3600 = 521248;
        public static final int SPN_TIMER_1800 = 521247;
        public static final int SPN_TIMER_10800 = 521263;
        public static final int SPN_TIMER_21600 = 521264;

        public static final int SPN_POWER_SUPPLY_VOLTAGE = 158;

        public static final int SPN_FUELLING = 521200;
        public static final int SPN_FUEL_DISCHARGE = 521201;
        public static final int SPN_IGNITION_ON = 521204;
        public static final int SPN_IGNITION_OFF = 521205;
        public static final int SPN_CHANGE_LOCATION = 521249;
        public static final int SPN_GNSS_DETECTION = 521219;
        public static final int SPN_HIGH_VOLTAGE = 521223;
        public static final int SPN_LOW_VOLTAGE = 521224;
        public static final int SPN_POWER_ON = 521202;
        public static final int SPN_POWER_OFF = 521203;
        public static final int SPN_EXCESS_PERMISSIBLE_TIME = 521237;
        public static final int SPN_FAULT_POWER_SUPPLY = 521238;
        public static final int SPN_FLOW_CHEATING = 521216;
        public static final int SPN_FLOW_INTERFERENSE_OPERATION = 521217;
        public static final int SPN_OVERLOAD = 521210;
        public static final int SPN_UNLOAD = 521209;
        public static final int SPN_LOAD = 521208;
        public static final int VEHICLE_MOVEMENT_START = 521451;
        public static final int VEHICLE_MOVEMENT_STOP = 521452;
        public static final int SPN_ALARM_CLOCK1 = 521409;
        public static final int SPN_ALARM_CLOCK2 = 521410;
        public static final int SPN_CHANGE_INPUT_STATE = 521501;
        public static final int SPN_FLOW_OVERLOAD = 521502;

        /**
         * notPrintingSpn scans this array first; an SPN listed here is excluded from printing even
         * if it falls outside the reserved range.
         */
        public static final int[] unusedSPN = {521049, 521002, 521003, 521239, 521007, 521006, 521001, 521025, 80, 95, 99, 169, 38, 7471, 521033, 521621, 521639, 521640};
        /**
         * isTimeSpn accepts only these nine values; SPN_DATE_TIME (521300) is not among them.
         */
        public static final int[] timeSPN = {521116, 521310, 521127, 521170, 521171, 521172, 521173, 521053, 521057};

        /**
         * These two are the inclusive bounds used by isReserved, so nine values count as reserved:
         * 524000 through 524008.
         */
        public static final int SPN_RESERVE_8 = 524000;
        public static final int SPN_RESERVE_32 = 524008;
        /**
         * Both names hold 521226, so a check against either matches the same SPN, and the two
         * cannot appear as separate case labels in one switch.
         */
        public static final int SPN_ALARM = 521226;
        public static final int SPN_ALARM_BUTTON = 521226;
        /**
         * Matched by none of the checks below: not in timeSPN, and isDateTimeSpn accepts only
         * SPN_MANUFACTURING_DATE.
         */
        public static final int SPN_DATE_TIME = 521300;

        // Unused and reserved SPNs are not printed
        public static boolean notPrintingSpn(int spn) {
            // Returns true to mean the SPN should be left out; the array scan is linear and stops
            // at the first match.
            for (int value : unusedSPN) {
                if (value == spn) {
                    return true;
                }
            }
            // An SPN missing from unusedSPN is still left out if it is reserved: 524004 gives true
            // here, while 524009 gives false.
            return isReserved(spn);
        }

        /**
         * Linear scan of timeSPN; any int outside the nine listed values, including negative ones,
         * returns false.
         */
        public static boolean isTimeSpn(int spn) {
            for (int value : timeSPN) {
                if (value == spn) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same linear scan as isTimeSpn, but over the two values in distanceSPN.
         */
        public static boolean isDistanceSpn(int spn) {
            for (int value : distanceSPN) {
                if (value == spn) {
                    return true;
                }
            }
            return false;
        }

        /**
         * An equality test against a single value, with no array behind it.
         */
        public static boolean isDateTimeSpn(int spn) {
            return spn == SPN_MANUFACTURING_DATE;
        }

        /**
         * Both bounds are inclusive: 524000 and 524008 return true, while 523999 and 524009 return
         * false.
         */
        public static boolean isReserved(int spn) {
            return spn >= SPN_RESERVE_8 && spn <= SPN_RESERVE_32;
        }
    }

    /**
     * Plain int constants with no checks; several of them fall in the same numeric ranges used by
     * SPN values.
     */
    public static final class SID
    {
        /**
         * SID_DUT through SID_KFM (apart from SID_TEMP) fill the run 523000 to 523008 with no
         * gaps, one value each.
         */
        public static final int SID_DUT = 523000;
        public static final int SID_TEMP = 174;
        public static final int SID_RTC = 523001;
        public static final int SID_KLINE = 523002;
        public static final int SID_DFM = 523003;
        public static final int SID_BATT = 523004;
        public static final int SID_RS = 523005;
        public static final int SID_EXT_MEM = 523006;
        public static final int SID_FRAM = 523007;
        /**
         * The values from 2850 to 2857 are used here except 2855, which no constant in this class
         * takes.
         */
        public static final int SID_GSM_ANT = 2850;
        public static final int SID_PIN = 2851;
        public static final int SID_SIM = 2852;
        public static final int SID_GPRS_CONNECTION = 2853;
        public static final int SID_GPRS_MODEM = 2854;
        public static final int SID_GPRS_UPLOAD = 2856;
        public static final int SID_GPRS_DOWNLOAD = 2857;
        public static final int SID_KFM = 523008;
        /**
         * Written in hex; its decimal value is 520192.
         */
        public static final int SID_ADC = 0x7F000;
        public static final int SID_CAN = 1231;
        public static final int SID_GPS = 841;
        public static final int SID_GPS_ANT = 7820;
    }

    /**
     * The digits in these names do not match their values, so a value cannot be read off a name:
     * FMI_006 holds 2 and FMI_002 holds 1.
     */
    public static final class FMI
    {
        public static final int FMI_000 = 0;
        /**
         * 0x19 is 25 and 0x18 (FMI_003) is 24, the two largest values here, though their names
         * suggest small numbers.
         */
        public static final int FMI_001 = 0x19;
        public static final int FMI_002 = 1;
        public static final int FMI_003 = 0x18;
        public static final int FMI_004 = 4;
        public static final int FMI_006 = 2;
        public static final int FMI_007 = 7;
        public static final int FMI_008 = 8;
        public static final int FMI_012 = 12;
        public static final int FMI_013 = 13;
        public static final int FMI_014 = 14;
        public static final int FMI_015 = 15;
        public static final int FMI_016 = 16;
        public static final int FMI_017 = 17;
        public static final int FMI_018 = 18;
        public static final int FMI_019 = 19;
        public static final int FMI_020 = 20;
        public static final int FMI_021 = 21;
        public static final int FMI_022 = 22;
        public static final int FMI_027 = 27;
        public static final int FMI_031 = 31;

    }
}
