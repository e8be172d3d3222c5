package com.zalretec.data;

public class MyConst {
  public static final class Const {

    //constants for "Show progress" purpose
    public static final byte CMD_DISABLE = -1;
    public static final byte CMD_READ_PGN = 1;
    public static final byte CMD_WRITE_PGN = 2;
    public static final byte CMD_SEND_TP = 4;

    //type of judgement each Firmware file
    public static final byte FW_START=1;
    public static final byte FW_WRITE=2;
    public static final byte FW_READ=3;
    public static final byte FW_STOP=4;
    /**
     * -128 is the lowest signed byte value (0x80), so it cannot clash with FR_HELP, FR_UNIT_LIST
     * or FR_ATS.
     */
    public static final byte FR_NA = -128;
    public static final byte FR_HELP=-2;
    public static final byte FR_UNIT_LIST=-1;
    public static final byte FR_ATS=0;
    public static final byte FM_SELFDIAGNOSTIC=0;
    public static final byte FM_DUT=1;
    /**
     * Alias of FR_ATS (0); changing FR_ATS moves this too.
     */
    public static final byte FR_FIRST = FR_ATS;

  //PGN code
    public static class FMNumber {
      private static final byte FM_NUM_SELF_DIAG = 1;
      private static final byte FM_NUM_ONBOARD_CLOCK = 3;
      private static final byte FM_NUM_DUT = 8;
      private static final byte FM_NUM_GNSS = 10;
      private static final byte FM_NUM_COMMUNICATOR = 11;
      private static final byte FM_NUM_REP_GENERATOR = 22;
      private static final byte FM_NUM_POWER_SUPPLY = 27;
      private static final byte FM_NUM_REP_RECORDER = 28;
      private static final byte FM_NUM_KTF = 31;
      private static final byte FM_NUM_EVENTS_RECORDER = 35;
      private static final byte FM_NUM_ACCELEROMETER = 38;
      /**
       * Order follows the private constants above it. Code that walks this array sees the values
       * 1, 3, 8, 10, 11, 22, 27, 28, 31, 35, 38 in that order. The array is public and not final,
       * so any caller can replace or change it.
       */
      public static byte [] fmNumbers = {FM_NUM_SELF_DIAG, FM_NUM_ONBOARD_CLOCK, FM_NUM_DUT, FM_NUM_GNSS, FM_NUM_COMMUNICATOR, FM_NUM_REP_GENERATOR, FM_NUM_POWER_SUPPLY, FM_NUM_REP_RECORDER, FM_NUM_KTF, FM_NUM_EVENTS_RECORDER, FM_NUM_ACCELEROMETER};

    }
    //    CPU address
    public static final byte SRC_ADDR = -15;
//    CPU address for flash
    public static final byte SERVICE_TOOL_ADDRESS = -15;

    //    device address
    public static final byte TARG_ADDR = 101;
//    Maximu size of RS data
    public static final int TEXT_MAX_SIZE = 1024;
    //    Maximum module address
    public static final byte GLOBAL_ADDR = -1;
    //    device address for RS sensors
    public static final short RS_ADDR_MIN = 0;
    /**
     * Kept as short because 255 does not fit in a signed byte, where 0xFF reads as -1.
     */
    public static final short RS_ADDR_MAX = 255;
//    device address for S6
  public static final byte S6_ADDR_MIN = 101;
    /**
     * Together with S6_ADDR_MIN this is 101..108 inclusive, eight addresses, matching the eight
     * entries of unitSAList.
     */
    public static final byte S6_ADDR_MAX = 108;
    
//    extended device address for S6
  public static final byte S6_ADDR_MIN_EXT = 91;
  public static final byte S6_ADDR_MAX_EXT = 98;

//    ATS addresses
  public static final byte S6_ADDR_ATS = 81;
  public static final byte S6_DFM_ADDR = 111; //address of DFM unit
  public static final byte S6_ADDR_LOCAL = -2; //local address
    //    list of S6 adresses
    public static final byte [] unitSAList = {TARG_ADDR,102,103,104,105,106,107,S6_ADDR_MAX};
    /**
     * Sixteen entries: the extended range 91..98 first, then the regular range 101..108, the same
     * values as unitSAList.
     */
    public static final byte [] unitSAListExt = {S6_ADDR_MIN_EXT,92,93,94,95,96,97,S6_ADDR_MAX_EXT,101,102,103,104,105,106,107,108};

//size of data in cmd packet
    public static final byte MAX_CMD_NUMBER = 5;// max commands number
    public static final byte MAX_CMD_DATA_SIZE = 8;// max data bytes
    public static final byte MAX_CMD_ANSWER_DATA_SIZE = 11;

      public static final short BLINK_TIME = 120;// milliseconds

//    size of email tables
      public static final byte MAX_EMAIL_LIST_SIZE = 3;
      public static final byte EMAIL_LIST_NUM = 1;

//    size of sms table
      public static final byte MAX_SMS_LIST_SIZE = 3;

    public static final byte TAR_TABLE_ITEMS = 60;
    /**
     * Each of the 60 items takes four bytes, plus one extra byte: 60 * 4 + 1 = 241, which still
     * fits in a short.
     */
    public static final short TAR_TABLE_SIZE = TAR_TABLE_ITEMS*4+1;//login+password

    public static final byte MAX_NAVIGATION_REPORT_NUM = 1;

//    network list
    public static final byte NETWORK_LIST_LENGTH = 12;
    public static final byte NETWORK_SHORT_NAME_LENGTH = 16;

    public static final int REPORT_SIZE = 195;

    public static final short MAX_LONG_PGN_SIZE = 512;

  //    fuel type
    public static final byte FUEL_TYPE_COUNT = 5;
    public static final byte FUEL_TYPE_NAME_SIZE = 16;

    public static final byte MAX_REPORTS_COUNT = 20;

    public static final byte EMAIL_PERIODIC_REPORT_NUM = 1;
    public static final byte EMAIL_EVENT_REPORT_NUM = 4;
    public static final byte NAVIGATION_REPORT_NUM = 1;
    public static final byte EVENTS_COUNT_MAX = 15;

    /**
     * Not final, so any code can change this flag at run time. Every reader sees the shared static
     * value.
     */
    public static boolean USE_EMERGENCY_EVENTS = false;

  //    model for each unit type
    public static final byte [] modelUnitList = {
          -1, /*UNKNOWN*/
          modelDUT_E.BASE_S7,    /*BTN*/
          modelDUT_E.BASE_S7,    /*MCU*/
          modelDUT_E.DUT_E_232,   /*232*/
          modelDUT_E.DUT_E_485,   /*485*/
          modelDUT_E.DUT_E_AF,    /*DUT-E-AF*/
          modelDUT_E.DUT_E_I,     /*2BIO*/
          modelDUT_E.DUT_E_S7,     /*включает зашитое в процессор ПО 706NXT*/
          modelDUT_E.DUT_E_S7,     /*включает зашитое в процессор ПО 717NXT*/
          modelDUT_E.DUT_E_S7,     /*включает зашитое в процессор ПО 727NXT*/
          modelDUT_E.DUT_E_S7,     /*включает зашитое в процессор ПО 736NXT*/
          -1,       /*FLASH LOADER*/
          -1, /*BOOT STRAP*/
          -1, /*SCALE PROG 706*/
          -1, /*SCALE PROG 717*/
          -1, /*SCALE PROG 727*/
          -1,  /*dev_modulesOfUnits.DEVICE_TYPE_SCALE_PROG1736 */
          modelDUT_E.DUT_E_232,/*UNIT_DUT_E_232_NXT=256Х - 256Е+0х100*/
          -1,
          -1,
          modelDUT_E.DUT_E_485,         /* UNIT_DUT_E_485_NXT= 256Х - 259N+0х100*/
          -1,
          modelDUT_E.DUT_E_AF,           /*DUT-E-AF NXT*/
          modelDUT_E.DUT_E_AF,           /*DUT-E-AF NXT2*/
          modelDUT_E.DUT_E_AF,           /*DUT-E-AF NXT3*/
          -1,
          modelDUT_E.DUT_E_CAN,          /*UNIT_DUT_E_CAN_SPN_NXT= 256Ц - 26C+0х100*/
          modelDUT_E.DUT_E_CAN,          /*UNIT_DUT_E_CAN_PGN_NXT= 256Ш - 2EC+0х100*/
          modelDUT_E.DUT_E_CAN,          /*UNIT_DUT_E_CAN_REP_NXT= 256Щ - 2E9+0х100*/
          -1,

          modelDUT_E.DUT_E_232,         /*UNIT_DUT_E_232= 263N - 107+0х100*/
          modelDUT_E.DUT_E_485,         /*UNIT_DUT_E_485= 267N - 10B+0х100*/
          modelDUT_E.DUT_E_AF,           /*DUT-E-AF       269E - 10D+0х100*/
          modelDUT_E.DUT_E_I,             /*2BIO           269N - 10D+0х100*/
          modelDUT_E.DUT_E_AF,            /*DUT-E-AF NXT   269E - 10D+0х100*/
          modelDUT_E.DUT_E_I,             /*2BIO NXT       269N - 10D+0х100*/
          -1,             /*2BIO B NXT    do not use    !*/
          -1,             /*ДУТ-Е AF CAN NXT do not use  !*/

          -1,
          -1,
          -1,
          modelDUT_E.DUT_E_GSM,
          modelDUT_E.DUT_E_GSM,
          modelDUT_E.DUT_E_GSM,
          modelDUT_E.DUT_E_GSM,
          modelDUT_E.DUT_E_GSM_2,
          modelDUT_E.DUT_E_GSM_2,
          modelDUT_E.DUT_E_GSM_2,
          -1,
          modelDUT_E.DUT_E_I,
          modelDUT_E.DUT_E_GSM,
          modelDUT_E.DUT_E_GSM_2,
          -1,
          -1,
          modelDUT_E.DUT_E_CAN,
          modelDUT_E.DUT_E_CAN
    };

//periodic reports and events
    public static final byte PERIODIC_REPORT_NUM = 3;
    public static final byte EVENT_REPORT_NUM = 4;
    public static final byte MAX_REPORT_SPN = 10;
    public static final byte MAX_PERIODIC_REPORT_NUM = 3;
    public static final byte MAX_EVENT_REPORT_NUM = 12;
//for forming email
    public static final byte MAX_EMAIL_PERIODIC_REPORT_NUM = 1;
    public static final byte MAX_EMAIL_EVENT_REPORT_NUM = 12;



//    constants used to test availability of calculated analog and other data
  public static final String sNOT_AVAILABLE = "--";
  /**
   * As a signed byte this equals -1. Compared with an int read as unsigned (0..255) it will not
   * match 255 unless the int is also cast to byte.
   */
  public static final byte NOT_VALID_BIT8 = (byte)0xFF;
  public static final int  NOT_AVAILABLE_BIT8 = 0x00FA;
  public static final int  NOT_AVAILABLE_BIT2 = 0x0003;
  public static final int  NOT_AVAILABLE_BIT3 = 0x0007;
  /**
   * For 16-bit fields the high byte is 0xFA and the low byte is 0xFF, giving 64255.
   */
  public static final int NOT_AVAILABLE_BIT16 = 0x0000FAFF;
  /**
   * Declared long because 0xFAFFFFFF is above Integer.MAX_VALUE and would be negative as an int.
   */
  public static final long NOT_AVAILABLE_BIT32 = 0xFAFFFFFFL;

    public static final byte MAX_SEND_ATTEMPTS = 3;

//    connection attempts
    public static final byte MAX_CONNECT_ATTEMPTS = 1;
    public static final byte RECONNECT_ATTEMPTS_COUNT = 5;
    public static final int SEARCH_PERIOD = 60000;

//    permission request codes
    public static final int PERMISSION_REQUEST_LOCATION = 1;
    /**
     * Request codes must differ from each other so a result callback can tell which request it
     * belongs to.
     */
    public static final int PERMISSION_REQUEST_WRITE_STORAGE = 2;
    public static final int PERMISSION_SEND_SMS = 3;

//  date constants
    public static final int SEC_IN_DAY = 86400;

    public static final class E_Line{
      /**
       * (byte)0xFF equals -1 in Java, the same value as GLOBAL_ADDR and CMD_DISABLE.
       */
      public static final byte LINE_DISABLE	= (byte)0xFF;//all communications are disabled
      public static final byte DFM=0x01;//my address - 111 + DFM answers
      public static final byte DUT=0x02;// answers of units to requests from my address - 102….108
      public static final byte CKPT=0x03;//transmission via low-speed mode
      public static final byte MASTERCAN=0x04; //transfer from CAN to CAN
      public static final byte MARINE = 0x05;//transferring data from CAN 7-27 sensors – 20 from their CAN network via 7-36 to CAN network of S6 module
      public static final byte CAN_UP = 0x06;
      public static final byte DUT2BIO = 0x07;
    }
  }

  /**
   * Values 0 and 1 are used as a byte flag; any other value matches neither constant.
   */
  public static final class typeUnitTime
  {
    public static final byte LOCAL_TIME = 0;
    public static final byte UTC_TIME = 1;
  }

  /**
   * Codes 0x0100..0x011C are unique but not listed in numeric order; check the whole list before
   * adding one.
   */
  public static final class errCodes
  {
//    from S6
    public static final short ERR_LOAD_DEF_PROFILE = 0x0100;
    public static final short ERR_DIFFERENT_INTERFACE = 0x0101;

//    added on the side of Android
    public static final short ERR_FW_FILE_FORMAT = 0x0103;
    public static final short ERR_OPEN_FW_FILE = 0x0102;
    public static final short ERR_END_OF_TIMEOUT = 0x011A;
    public static final short ERR_FW_INCORR_PASS = 0x0104;
    public static final short ERR_FW_NOTHING_UPGRADE = 0x0105;
    public static final short ERR_FW_DIFFERENCE_UNIT_TYPE = 0x0106;
    public static final short ERR_FW_NOT_SUITABLE_VERSION = 0x0107;
    public static final short ERR_FW_LOW_POWER_SUPPLY_VOLTAGE = 0x0108;
    public static final short ERR_INCORRECT_DATE = 0x010B;
    public static final short ERR_INCORR_INPUT = 0x010C;
    public static final short ERR_NOT_RESPONCE = 0x010A;
    public static final short ERR_INCORR_LOGIN_OR_PASS = 0x010D;
    public static final short ERR_FW_UNCKNOWN_POWER_SUPPLY_VOLTAGE=0x0109;
    public static final short ERR_INCCORECT_CURPASS=0x010F;
    public static final short ERR_DIFF_CURPASS = 0x0112;
    public static final short ERR_INCCORECT_NEWPASS=0x0110;
    public static final short ERR_DIFF_NEWPASS = 0x0113;
    public static final short ERR_INCCORECT_CONFIRMPASS=0x0111;
    public static final short ERR_NOT_CONNECTION = 0x010E;
    public static final short APPLY_UPDATE_DATA = 0x011C;


    public static final short PASSWORD_CHANGED = 0x0114;
    public static final short FW_UPGRADE_SUCCESS = 0x0115;

    public static final short WRITE_SUCCESS = 0x0116;
    public static final short PSW_CHANGED = 0x0117;
    public static final short ERR_TCP_SERVER_START = 0x011B;
    public static final short UNIT_NOT_FOUND = 0x0118;
    public static final short ERR_UNKNOWN_UNIT_TYPE = 0x0119;
    public static final short ERR_NO_ERROR = 0;

    /**
     * Written in decimal: 285 is 0x011D, the next value after APPLY_UPDATE_DATA (0x011C).
     */
    public static final short FW_UPDATE_INTERRUPTED = 285;
  }

  public static final class AccessLevel{
    public static final byte ACCESS_PROGRAMMER = 0x00;
    public static final byte ACCESS_MANUFACTERER = 0x01;
    public static final byte ACCESS_SERVICE_CENTER = 0x02;
    public static final byte ACCESS_INSTALLER = 0x03;
    public static final byte ACCESS_MANAGER = 0x04;

    /**
     * Kept as short so 0x00FF and 0x00FE stay positive (255 and 254), well clear of the access
     * levels 0..4 above.
     */
    public static final short ACCESS_NO_CONNECT = 0x00FF;
    public static final short ACCESS_AUTH_FAIL = 0x00FE;
  }

  public static final class ResponseCode {
    public static final byte RESP_IDENTIFIER = 0x00;
    public static final byte RESP_OK = 0x01;
    public static final byte RESP_RECONNECT_STATUS = 0x02;
    /**
     * Zero and positive values are the non-failure codes. Every negative value is a distinct
     * failure kind, from -1 down to -6.
     */
    public static final byte RESP_NEGATIVE = -1;
    public static final byte RESP_CRC = -2;
    public static final byte RESP_LENGHT = -3;
    public static final byte RESP_HEADER = -4;
    public static final byte RESP_SHORT = -5;
    public static final byte RESP_NO = -6;

  }



  /**
   * Names carry the decimal type number while values are in hex. For example 0x11 is 17, 0x1B is
   * 27, 0x33 is 51 and 0x37 is 55.
   */
  public static final class unitTypes {
    public static final byte UTYPE_01_BASE_S7 = 0x01;
    public static final byte UTYPE_05_AF_LITE = 0x05;
    public static final byte UTYPE_17_2Bio232 = 0x11;
    public static final byte UTYPE_20_2Bio485 = 0x14;
    public static final byte UTYPE_27_2BioCAN = 0x1B;
    public static final byte UTYPE_34_2BioAF = 0x22;
    public static final byte UTYPE_35_2BioI = 0x23;

    public static final byte UTYPE_51_GSM_3G = 0x33;
    public static final byte UTYPE_53_GSM_3G = 0x35;
    public static final byte UTYPE_54_CAN_LITE = 0x36;
    public static final byte UTYPE_55_CAN_LITE = 0x37;

    public static final byte UTYPE_DEFAULT = 0x00;
    /**
     * -1 is the same bit pattern as modelDUT_E.DUT_E_UNKNOWN ((byte)0xFF).
     */
    public static final byte UTYPE_UNKNOWN = -1;
  }

  public static final class modelDUT_E {
    public static final byte DUT_E_GSM = 0x05;
    public static final byte DUT_E_CAN = 0x06;
    public static final byte DUT_E_232 = 0x07;
    public static final byte DUT_E_485 = 0x08;
    public static final byte DUT_E_I = 0x0B;
    public static final byte DUT_E_AF = 0x09;
    public static final byte DUT_E_GSM_2 = 10;
    public static final byte DUT_E_S7 = 12;
    public static final byte BASE_S7 = 13;
    /**
     * Equal to -1, the filler used in modelUnitList for entries with no model.
     */
    public static final byte DUT_E_UNKNOWN = (byte)0xFF;
  }

//  codes for identifying messages for BTConnect activity
  public static final class btConstants {
    /**
     * 0x1E is 30; keep it distinct from the permission request codes 1..3 if both arrive at the
     * same result callback.
     */
    public static final byte REQUEST_ENABLE_BT = 0x1E;
  }

//  CMD codes
  public static final class E_COMMAND {

    public static final byte CMD_SET_EMPTY = 0x00;// Setting the "Empty" level
    public static final byte CMD_SET_FULL = 0x01;// Setting the "Full" level
    public static final byte CMD_SET_DUT_LENGTH = 0x04;// Sensor length adjust
    public static final byte CMD_SET_STATUS_PREPARE = 0x05;// Status setting to "preparing for testing" (stopping the entire inbound addr traffic)
    public static final byte CMD_SET_STATUS_WAIT = 0x06;//Sets the "Waiting for incoming files" status
    public static final byte CMD_SAVE_TT = 0x07;// "Save tar table to non-volatile memory" (command)
    public static final byte CMD_SAVE_TT_FILE = 0x08;// Request the transfer file table
    public static final byte CMD_RESET_VOLUME = 0x09;// Reset events counter fuel capacity
    public static final byte CMD_SET_TAR_TYPE = 0x0A;// "Set tank type"
    public static final byte CMD_ACC_CALIBR = 0x51; //«setting on the sensor sensitivity»
    public static final byte CMD_SET_EMPTY_EP = 0x28; // Set defuel detection profile for "Empty" condition
    public static final byte CMD_SET_FULL_EP = 0x29; // Set refueling detection profile for "Full" condition
    public static final byte CMD_SET_EMPTY_3RD = 0x2A; //Set Generator Mode for "Empty" condition
    public static final byte CMD_SET_FULL_3RD = 0x2B; //Set Generator Mode for "Full" condition
    public static final byte CMD_RESET_UNIT = 0x72; // software reboot
    public static final byte CMD_GET_NETWORKS_LIST = 0x73;
  }

  public static final class CommandStatus {
    public static final byte CMD_STAT_SUCCESS     =  0x00; // Successful initialization
    public static final byte CMD_STAT_FAIL        =  0x01; // Fail of command initialization
    public static final byte CMD_STAT_BUSY        =  0x02; // Busy
    public static final byte CMD_STAT_NOT_READY   =  0x03; // Device not ready now
    public static final byte CMD_STAT_ERROR       =  0x04; // Error
    /**
     * -1 is 0xFF as an unsigned byte, kept apart from the status codes 0..4 above.
     */
    public static final byte CMD_STAT_DISABLE     =  -1;   // Моудль не используется
  }

//  constants used for n000_setsource command
  public static final class srcConnected
  {
    public static final short ID_SRC_PROFILE = 0x00;
    public static final short ID_SRC_KLINE = 0x01;
    public static final short ID_SRC_DEFAULT = 0x02;
    /**
     * Short for the same reason: 0x00FF stays 255 here, while as a byte it would read as -1.
     */
    public static final short ID_SRC_DISCONNECTED = 0x00FF;
  }

//  constants for interfaces
  public static final class InterfaceType {
    public static final byte INTERFACE_TYPE_UNKNOWN = 0;
    /**
     * RS-232, RS-485 and CAN use the same numbers as DUT_E_232 (7), DUT_E_485 (8) and DUT_E_CAN
     * (6). PULSED (9) and A (10) share numbers with DUT_E_AF and DUT_E_GSM_2.
     */
    public static final byte INTERFACE_TYPE_RS_232 = 7;
    public static final byte INTERFACE_TYPE_RS_485 = 8;
    public static final byte INTERFACE_TYPE_PULSED = 9;
    public static final byte INTERFACE_TYPE_A = 10;
    public static final byte INTERFACE_TYPE_CAN = 6;
    public static final byte INTERFACE_TYPE_DISABLE = (byte)0xFF; //interface is absent on the board
  }

  public static class E_RS_PROTOCOL_TYPE {
    public static final byte RS_PROTOCOL_TYPE_NOT_SUPPORT  = (byte)0xFF ;// DRV_PROTOCOL_NOT_SUPPORT
    public static final byte RS_PROTOCOL_TYPE_MODBUS       = 0x00;  // S6
    public static final byte RS_PROTOCOL_TYPE_ASCII        = 0x01;  // ASCII Uzk5
    public static final byte RS_PROTOCOL_TYPE_DUT_E_COM   = 0x02;  //ДУТ приём
    public static final byte RS_PROTOCOL_TYPE_DFM_COM     = 0x03; //ДФМ приём
  }

  /**
   * Each type is a single bit, so values can be OR-ed into one mask. Note IO_COUNT (0x20) sits
   * below IO_DUTY_RATIO (0x40) despite the listing order.
   */
  public static class E_IO_TYPE {
    public static final byte IO_NOT_AVAILABLE         =   0x00;         //!< Not Available
    public static final byte IO_RESISTIVE             =   0x01;         //!< Resistance
    public static final byte IO_CURRENT               =   0x02;         //!< Current
    public static final byte IO_ANALOG               =   0x04;          //!< Analog
    public static final byte IO_DISCRETE              =   0x08;         //!< Discrete
    public static final byte IO_FREQUENCY             =   0x10;         //!< Input frequency
    public static final byte IO_DUTY_RATIO            =   0x40;         //!< Input duty ratio
    public static final byte IO_COUNT                 =   0x20;         //!< Input impulse count
    /**
     * 0x80 needs the cast because it exceeds Byte.MAX_VALUE. Stored, it reads as -128, so mask
     * with 0xFF before comparing against ints.
     */
    public static final byte IO_PULSED                =   (byte)0x80;         //!< Impulsed output
  }

//  default profile files
  public static final class ProfileFiles {

    /**
     * Same file name as PROFILE_GSM_CAN. It is not a separate entry in profileFilesList.
     */
    public final static String PROFILE_DEFAULT = "DUT-E_GSM_CAN_default.prf";
    public final static String PROFILE_GSM_CAN = "DUT-E_GSM_CAN_default.prf";
    public final static String PROFILE_GSM = "DUT-E_GSM_default.prf";
    public final static String PROFILE_GSM_3G = "DUT-E_GSM_3G_default.prf";
    public final static String PROFILE_CAN = "DUT-E_CAN_default.prf";
    public final static String PROFILE_CAN_DOOSAN = "DUT-E_CAN_Doosan_default.prf";
    public final static String PROFILE_CAN_LITE = "DUT-E_CAN_Lite_default.prf";
    public final static String PROFILE_232 = "DUT-E_232_default.prf";
    public final static String PROFILE_485 = "DUT-E_485_default.prf";
    public final static String PROFILE_I = "DUT-E_I_default.prf";
    public final static String PROFILE_AF = "DUT-E_AF_default.prf";

      /**
       * Ten distinct files. A lookup by index depends on this exact order.
       */
      public final static String[] profileFilesList = {PROFILE_232, PROFILE_485, PROFILE_AF, PROFILE_I, PROFILE_CAN, PROFILE_CAN_DOOSAN, PROFILE_CAN_LITE, PROFILE_GSM_CAN, PROFILE_GSM_3G, PROFILE_GSM};

  }

  /**
   * Modes are sequential 0..3.
   */
  public static final class ATS_MODE {
    public static final byte MODE_ATS_PREPARE = 0;
    public static final byte MODE_ATS_TARING = 1;
    public static final byte MODE_ATS_PAUSE = 2;
    public static final byte MODE_ATS_CHECKRESULT = 3;
  }
}
