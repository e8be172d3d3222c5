/*
 * Describes one connected device and decides which features it supports. init reads a type code
 * and a firmware version text. getModel then maps the type to a model family, and the is…/…Enabled
 * checks combine the model, the type code and checkFwVersion thresholds. The object travels
 * between Android components as a Parcelable, so the field order in writeToParcel and in the
 * Parcel constructor must match.
 */
package com.zalretec.myclasses;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalretec.Common;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyConst.InterfaceType;
import com.zalretec.data.MyConst.modelDUT_E;
import com.zalretec.data.MyConst.unitTypes;

public class Unit implements Parcelable {

    /**
     * Device address set by the constructor; isATS compares it with MyConst.Const.S6_ADDR_ATS.
     */
    public byte ads_S6;

    /**
     * Type code that getModel and every type check derive from; it is 0 before init and after a
     * failed parse.
     */
    public byte type;

    public int fwID;

    public volatile boolean isBootloader;
    public boolean fl_useAccelerometer;

    public short accessLevel;

    public boolean isOffline;

    /**
     * Dotted version text such as "6.10". While it is empty, checkFwVersion reads it as 0.0.
     */
    public String fwVersion;

    /**
     * Builds an offline placeholder at the default target address; isOffline is set after the
     * delegated constructor has set it to false.
     */
    public Unit() {
        this(MyConst.Const.TARG_ADDR);
        this.isOffline = true;
    }

    public Unit(byte ads_S6) {
        this.ads_S6 = ads_S6;
        this.type = 0;
        this.fwID = 0xFBFF;
        this.isBootloader = false;
        this.fl_useAccelerometer = false;
        this.accessLevel = MyConst.AccessLevel.ACCESS_NO_CONNECT;
        this.isOffline = false;
        this.fwVersion = "";
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; booleans arrive as int 0/1,
     * and accessLevel arrives as an int narrowed back to short.
     */
    public Unit(Parcel in) {
        ads_S6 = in.readByte();
        type = in.readByte();
        fwID = in.readInt();
        isBootloader = in.readInt() != 0;
        fl_useAccelerometer = in.readInt() != 0;
        accessLevel = (short) in.readInt();
        isOffline = in.readInt() != 0;
        fwVersion = in.readString();
    }

    public static final Creator<Unit> CREATOR = new Creator<Unit>() {
        @Override
        public Unit createFromParcel(Parcel in) {
            return new Unit(in);
        }

        @Override
        public Unit[] newArray(int size) {
            return new Unit[size];
        }
    };

    /**
     * The type comes from the first two characters. A non-numeric or too-short string gives 0, and
     * a code at or past the length of modelUnitList becomes UTYPE_UNKNOWN. fwVersion must be
     * assigned before the accelerometer decision because checkFwVersion reads it.
     */
    public void init(String txUnitInfo, String fwVer) {
        try {
            this.type = (byte) Integer.parseInt(txUnitInfo.substring(0, 2));
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            this.type = 0;
        }
        if (this.type >= MyConst.Const.modelUnitList.length) {
            this.type = unitTypes.UTYPE_UNKNOWN;
        }
        this.fwVersion = fwVer;
        // For GSM_2, characters 2 to 4 parsed as a byte and equal to 2 turn the accelerometer on
        // directly. Otherwise the firmware decides: 8.10 or newer for 3G types, 6.10 or newer for
        // the rest.
        if (this.getModel() == modelDUT_E.DUT_E_GSM_2) {
            try {
                this.fl_useAccelerometer = Byte.parseByte(txUnitInfo.substring(2, 5)) == 2;
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                this.fl_useAccelerometer = false;
            }
            if (!this.fl_useAccelerometer) {
                if (this.isUnitType_3G()) {
                    this.fl_useAccelerometer = this.checkFwVersion(8, 10);
                } else {
                    this.fl_useAccelerometer = this.checkFwVersion(6, 10);
                }
            }
        } else if (this.getModel() == modelDUT_E.DUT_E_CAN && !this.isCANLiteRelease()) {
            // Non-lite CAN units need firmware 7.19 or newer; all other models get no
            // accelerometer.
            this.fl_useAccelerometer = this.checkFwVersion(7, 19);
        } else {
            this.fl_useAccelerometer = false;
        }
    }

    public byte getModel() {
        return Common.getDutModel(this.type);
    }

    public byte getInterfaceType() {
        byte model = this.getModel();
        switch (model) {
            case modelDUT_E.DUT_E_CAN:
            case modelDUT_E.DUT_E_GSM_2:    return InterfaceType.INTERFACE_TYPE_CAN;
            case modelDUT_E.DUT_E_232:      return InterfaceType.INTERFACE_TYPE_RS_232;
            case modelDUT_E.DUT_E_485:      return InterfaceType.INTERFACE_TYPE_RS_485;
            case modelDUT_E.DUT_E_AF:
            case modelDUT_E.DUT_E_I:        return InterfaceType.INTERFACE_TYPE_PULSED;
            default: return InterfaceType.INTERFACE_TYPE_UNKNOWN;
        }
    }

    /**
     * Only the five listed model and type pairs are on the 2Bio line; every other combination,
     * unknown models included, falls to DUT.
     */
    public byte getLine() {
        byte model = this.getModel();
        if ((model == modelDUT_E.DUT_E_CAN && this.type == unitTypes.UTYPE_27_2BioCAN) ||
                (model == modelDUT_E.DUT_E_232 && this.type == unitTypes.UTYPE_17_2Bio232) ||
                (model == modelDUT_E.DUT_E_485 && this.type == unitTypes.UTYPE_20_2Bio485) ||
                (model == modelDUT_E.DUT_E_AF && this.type == unitTypes.UTYPE_34_2BioAF) ||
                (model == modelDUT_E.DUT_E_I && this.type == unitTypes.UTYPE_35_2BioI)) {
            return MyConst.Const.E_Line.DUT2BIO;
        }
        return MyConst.Const.E_Line.DUT;
    }

    public boolean is2Bio() {
        return getLine() == MyConst.Const.E_Line.DUT2BIO;
    }

    public boolean isTemp3elEnabled() {
        byte model = this.getModel();
        boolean isEnabled = (model == modelDUT_E.DUT_E_GSM_2) ? this.isUnitType_3G() ? this.checkFwVersion(8, 7) : this.checkFwVersion(6, 7):
                (model == modelDUT_E.DUT_E_CAN && !this.isCANLiteRelease()) ? this.checkFwVersion(7, 6) :
                        (model == modelDUT_E.DUT_E_232 || model == modelDUT_E.DUT_E_485 || model == modelDUT_E.DUT_E_AF || model == modelDUT_E.DUT_E_I);
        return is2Bio() && isEnabled;
    }

    public boolean isFuelTypeEnabled() {
        // Only non-lite CAN units with firmware 7.8 or newer, and only on the 2Bio line.
        boolean isEnabled = this.getModel() == modelDUT_E.DUT_E_CAN && checkFwVersion(7, 8) && !this.isCANLiteRelease();
        return is2Bio() && isEnabled;
    }

    public boolean canResetUnit() {
        // Needs an online GSM_2 unit with firmware 8.7 for 3G types or 6.7 otherwise.
        if (this.isNewGSM() && !this.isOffline) {
            return this.isUnitType_3G() ? this.checkFwVersion(8, 7) : this.checkFwVersion(6, 7);
        }
        return false;
    }

    public boolean isRS() {
        return this.getInterfaceType() == InterfaceType.INTERFACE_TYPE_RS_232 || this.getInterfaceType() == InterfaceType.INTERFACE_TYPE_RS_485;
    }

    public boolean isCAN() {
        return this.getInterfaceType() == InterfaceType.INTERFACE_TYPE_CAN;
    }

    public boolean isATS() {
        return this.ads_S6 == MyConst.Const.S6_ADDR_ATS;
    }

    public boolean isUnitType_3G() {
        return this.type == unitTypes.UTYPE_51_GSM_3G || this.type == unitTypes.UTYPE_53_GSM_3G;
    }

    public boolean isCANLiteRelease() {
        return this.type == unitTypes.UTYPE_54_CAN_LITE || this.type == unitTypes.UTYPE_55_CAN_LITE;
    }

    public boolean isAFLiteRelease() {
        return this.type == unitTypes.UTYPE_05_AF_LITE;
    }

    public boolean isNewGSM() {
        return this.getModel() == modelDUT_E.DUT_E_GSM_2;
    }

    public boolean isOldGSM() {
        return this.getModel() == modelDUT_E.DUT_E_GSM;
    }

    public boolean isGSM() {
        return isNewGSM() || isOldGSM();
    }

    public boolean isUnknownModel() {
        return this.getModel() == modelDUT_E.DUT_E_UNKNOWN;
    }

    /**
     * True when fwVersion is at least checkMajor.checkMinor. Only the first two dot parts are
     * read, and non-digits are stripped from the minor, so "6.10b" reads as 6.10; with fewer than
     * two parts both stay 0. Example: "6.9" against (6, 10) fails on the minor, while "7.0" passes
     * on the major alone.
     */
    public boolean checkFwVersion(int checkMajor, int checkMinor) {
        int major = 0;
        int minor = 0;
        boolean check = true;

        String[] parts = this.fwVersion.split("\\.");

        if (parts.length >= 2) {
            for (int i = 0; i < 2; i++) {
                switch (i) {
                    case 0:
                        try {
                            major = Integer.parseInt(parts[i]);
                        } catch (NumberFormatException e) {
                            // An unparsable major counts as unsupported rather than as version 0.
                            return false;
                        }
                        break;
                    case 1:
                        try {
                            minor = Integer.parseInt(parts[i].replaceAll("\\D+",""));
                        } catch (NumberFormatException e) {
                            return false;
                        }
                        break;
                }
            }
        }
        if (major < checkMajor) {
            check = false;
        } else if (major <= checkMajor) {
            if (minor < checkMinor) check = false;
        }
        return check;
    }

    /**
     * GSM_2 needs 8.7 for 3G types or 6.7 otherwise, the older GSM model needs 2.13, and other
     * models return false.
     */
    public boolean gnssVersionEnabled() {
        if (this.isNewGSM())
            return this.isUnitType_3G() ? this.checkFwVersion(8, 7) : this.checkFwVersion(6, 7);
        else if (this.isOldGSM())
            return this.checkFwVersion(2, 13);
        else
            return false;
    }

    /**
     * Same thresholds as gnssVersionEnabled, except that non-3G GSM_2 units need only 6.6.
     */
    public boolean readIMEIEnabled() {
        if (this.isNewGSM())
            return this.isUnitType_3G() ? this.checkFwVersion(8, 7) : this.checkFwVersion(6, 6);
        else if (this.isOldGSM())
            return this.checkFwVersion(2, 13);
        else
            return false;
    }

    public boolean extendedAddressList() {
        if (this.getModel() == modelDUT_E.DUT_E_CAN) {
            // && binds tighter than ||, so non-lite CAN units need 7.16 and lite CAN releases need
            // 10.2.
            return !this.isCANLiteRelease() && this.checkFwVersion(7, 16) || (this.isCANLiteRelease() && this.checkFwVersion(10, 2));
        } else {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order; changing one side alone
        // shifts every field that follows.
        dest.writeByte(ads_S6);
        dest.writeByte(type);
        dest.writeInt(fwID);
        dest.writeInt(isBootloader ? 1 : 0);
        dest.writeInt(fl_useAccelerometer ? 1 : 0);
        dest.writeInt(accessLevel);
        dest.writeInt(isOffline ? 1 : 0);
        dest.writeString(fwVersion);
    }
}
