/*
 * Defines fixed binary layouts for device settings blocks, plus the plain records that carry
 * messages, events and fault codes. Most TPGN subclasses set the inherited dataSize in their
 * constructor and build a new array of that size in getPGNDataBytes. In setPGNDataBytes they
 * return false, touching no field, when the input length is wrong. Multi-byte numbers always go
 * through Common.toBytes and Common.fromByteArray, so byte order is decided there, not here. Many
 * small fields share one byte as 2-bit or 4-bit groups, and reserve fields are kept so that a
 * parsed block can be sent back with the same bits.
 */
package com.zalretec.data;

import com.zalretec.Common;
import com.zalretec.myclasses.TPGN;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import static com.zalretec.Common.fromByteArray;
import static com.zalretec.Common.getStringFromByteArray;
import static com.zalretec.Common.toBytes;

/**
 * Outer class used only as a namespace for the nested types; it has no fields or methods of its
 * own.
 */
public class MyType {
    /**
     * Eight-byte block: byte 0 carries resetEnable in bits 0-1 and reserve1 above them, bytes 1-4
     * hold the timeout and bytes 5-7 the reserve bytes.
     */
    public static class TPGN_UNIT_RESET extends TPGN {
        public byte resetEnable;
        /**
         * Holds the upper six bits of byte 0 as last parsed, so re-encoding writes them back
         * unchanged.
         */
        private byte reserve1;
        public long timeout;
        private final byte[] reserve;

        public TPGN_UNIT_RESET() {
            dataSize = 8;
            reserve = new byte[3];
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            // & binds tighter than |, so this is (reserve1 << 2) | (resetEnable & 0x03). Example:
            // resetEnable 1 and reserve1 0x3F give 0xFC | 0x01 = 0xFD. resetEnable is masked but
            // reserve1 is not, so reserve1 bits above bit 5 are lost in the byte cast.
            d[0] = (byte) (reserve1 << 2 | resetEnable & 0x03);
            System.arraycopy(toBytes(timeout, 4), 0, d, 1, 4);
            System.arraycopy(reserve, 0, d, 5, reserve.length);
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            resetEnable = (byte) (dat[0] & 0x03);
            // The shift works on the byte widened to int with its sign, so 0xFD (-3) becomes -1,
            // stored as 0xFF; shifting that left by 2 in getPGNDataBytes yields 0xFC again, so the
            // upper six bits survive a round trip.
            reserve1 = (byte) (dat[0] >> 2);
            timeout = fromByteArray(dat, 1, 1 + 4);
            System.arraycopy(dat, 5, reserve, 0, reserve.length);
            return true;
        }
    }

    /**
     * Parses one count byte followed by NETWORK_LIST_LENGTH items of NetworkItem.size bytes each.
     */
    public static class AvailableGsmList {
        /**
         * One byte for count plus 21 bytes per item; a list length of 10 would make this 211
         * bytes.
         */
        public static final int size = NetworkItem.size * MyConst.Const.NETWORK_LIST_LENGTH + 1;
        public byte count;
        /**
         * Filled with empty items by the constructor, so setData can update each item in place.
         */
        public final NetworkItem[] gsmList = new NetworkItem[MyConst.Const.NETWORK_LIST_LENGTH];

        public AvailableGsmList() {
            for (int i = 0; i < gsmList.length; i++) {
                gsmList[i] = new NetworkItem();
            }
        }

        /**
         * Input of any other length is ignored with no signal, leaving count and every item as
         * they were. All item slots are parsed whether or not count says they are in use.
         */
        public void setData(byte[] d) {
            if (d.length != size)
                return;
            int index = 0;
            count = d[index];
            index += 1;
            for (NetworkItem item : gsmList) {
                // Each slice is exactly NetworkItem.size long, so the length check inside
                // NetworkItem.setData always passes here.
                item.setData(Arrays.copyOfRange(d, index, index + NetworkItem.size));
                index += NetworkItem.size;
            }
        }
    }

    /**
     * 21-byte entry: status at byte 0, the short name from byte 1, and the code in the four bytes
     * from offset 17.
     */
    public static class NetworkItem {
        public static final int size = 21;
        public byte status;
        public final byte[] networkShortName = new byte[MyConst.Const.NETWORK_SHORT_NAME_LENGTH];
        public long code;

        /**
         * A slice of the wrong length is ignored and the item keeps its old values.
         */
        public void setData(byte[] d) {
            if (d.length != size)
                return;
            status = d[0];
            System.arraycopy(d, 1, networkShortName, 0, networkShortName.length);
            // The code sits at fixed offset 17 whatever the name constant is, so the layout needs
            // the name to fit in bytes 1 to 16.
            code = fromByteArray(d, 17, 17 + 4);
        }

        public byte[] getData() {
            byte[] d = new byte[size];
            d[0] = status;
            System.arraycopy(networkShortName, 0, d, 1, networkShortName.length);
            System.arraycopy(toBytes(code, 4), 0, d, 17, 4);
            return d;
        }
    }

    /**
     * 18-byte block: 16 PIN bytes, the remaining-tries byte at 16, and byte 17 packing
     * pinCorrectStatus in bits 0-1, pinLockStatus in bits 2-3 and reserved1 in bits 4-7.
     */
    public static class TPGN_SIM_SETTINGS extends TPGN {
        /**
         * Raw PIN bytes, copied as they are in both directions with no text conversion.
         */
        public final byte[] pinCode = new byte[16];
        public byte pinRemainedTimes;
        public byte pinCorrectStatus;
        public byte pinLockStatus;
        byte reserved1;

        public TPGN_SIM_SETTINGS() {
            super();
            dataSize = 18;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            System.arraycopy(pinCode, 0, d, 0, pinCode.length);
            d[16] = pinRemainedTimes;
            // Example: correct 2, lock 1 and reserved1 -7 (0xF9) give 0x...90 | 0x04 | 0x02, cast
            // to 0x96. reserved1 is not masked, and only its low four bits land in the byte.
            d[17] = (byte) (reserved1 << 4 | (pinLockStatus & 0x03) << 2 | pinCorrectStatus & 0x03);
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            System.arraycopy(dat, 0, pinCode, 0, pinCode.length);
            pinRemainedTimes = dat[16];
            pinCorrectStatus = (byte) (dat[17] & 0x03);
            // Decoding 0x96: bits 0-1 give 2, (0x96 >> 2) & 3 gives 1, and 0x96 >> 4 sign-extends
            // to -7, which getPGNDataBytes shifts back to the same upper nibble.
            pinLockStatus = (byte) (dat[17] >> 2 & 0x03);
            reserved1 = (byte) (dat[17] >> 4);
            return true;
        }
    }

    /**
     * 64-byte block of three fixed-width byte fields laid end to end: ICCID at 0-23, IMSI at
     * 24-39, phone number at 40-63. Contents are copied raw, with no text conversion or padding.
     */
    public static class TPGN_SIM_ID extends TPGN {
        public final byte[] ICCID = new byte[24];
        public final byte[] IMSI = new byte[16];
        public final byte[] phone_number = new byte[24];

        public TPGN_SIM_ID() {
            super();
            dataSize = 64;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            System.arraycopy(ICCID, 0, d, 0, 24);
            System.arraycopy(IMSI, 0, d, 24, 16);
            System.arraycopy(phone_number, 0, d, 40, 24);
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            System.arraycopy(dat, 0, ICCID, 0, 24);
            System.arraycopy(dat, 24, IMSI, 0, 16);
            System.arraycopy(dat, 40, phone_number, 0, 24);
            return true;
        }
    }

    /**
     * Eight-byte block whose only named value is the mode in bits 0-1 of byte 0; the rest of byte
     * 0 and bytes 1-7 are carried through as reserve.
     */
    public static class TPGN_GSM_NETWORK_SETTINGS extends TPGN {
        public byte preferred_gsm_net_mode;
        private byte res6;
        private final byte[] res;

        public TPGN_GSM_NETWORK_SETTINGS() {
            dataSize = 8;
            res = new byte[7];
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            // res6 holds the sign-extended upper six bits from the last parse, so shifting it left
            // by 2 restores them.
            d[0] = (byte) ((preferred_gsm_net_mode & 0x03) | (res6 << 2));
            System.arraycopy(res, 0, d, 1, res.length);
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            preferred_gsm_net_mode = (byte) (dat[0] & 0x03);
            res6 = (byte) (dat[0] >> 2);
            System.arraycopy(dat, 1, res, 0, res.length);
            return true;
        }
    }

    /**
     * 163-byte block: server 32 bytes, port 2, a flags byte with ssl_encryption in bits 0-1, then
     * address 64, password 16 and name 48; 32 + 2 + 1 + 64 + 16 + 48 = 163.
     */
    public static class TPGN_SENDER_EMAIL extends TPGN {
        public final byte[] smtp_server = new byte[32];
        public int smtp_port;
        public byte ssl_encryption;
        private byte reserved;
        public final byte[] email_address = new byte[64];
        public final byte[] email_password = new byte[16];
        public final byte[] name = new byte[48];

        public TPGN_SENDER_EMAIL() {
            super();
            dataSize = 163;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            // index walks the fields in wire order; adding a field means moving every later offset
            // and raising dataSize by the same amount, in both methods.
            int index = 0;
            System.arraycopy(smtp_server, 0, d, index, smtp_server.length);
            index += smtp_server.length;
            System.arraycopy(toBytes(smtp_port, 2), 0, d, index, 2);
            index += 2;
            d[index] = (byte) (reserved << 2 | ssl_encryption & 0x03);
            index += 1;
            System.arraycopy(email_address, 0, d, index, email_address.length);
            index += email_address.length;
            System.arraycopy(email_password, 0, d, index, email_password.length);
            index += email_password.length;
            System.arraycopy(name, 0, d, index, name.length);
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;

            int index = 0;
            System.arraycopy(dat, index, smtp_server, 0, smtp_server.length);
            index += smtp_server.length;
            // The two port bytes at offsets 32-33, narrowed to int.
            smtp_port = (int) fromByteArray(dat, index, index + 2);
            index += 2;
            ssl_encryption = (byte) (dat[index] & 0x03);
            // Keeps the upper six bits of the flags byte at offset 34 so getPGNDataBytes can write
            // them back.
            reserved = (byte) (dat[index] >> 2);
            index += 1;
            System.arraycopy(dat, index, email_address, 0, email_address.length);
            index += email_address.length;
            System.arraycopy(dat, index, email_password, 0, email_password.length);
            index += email_password.length;
            System.arraycopy(dat, index, name, 0, name.length);

            return true;
        }
    }

    public static class TPGN_REPORT_FORMAT extends TPGN {
        public short pgn_report;
        public byte delivery_method;
        public byte spn_view_format;
        public int text_size;
        /**
         * Capacity for the text; text_size must be between 0 and 1024, since a larger or negative
         * value makes the allocation or the copy in getPGNDataBytes throw.
         */
        public byte[] text = new byte[1024];

        // variable length: 5-byte header followed by text_size bytes of text
        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[5 + text_size];
            System.arraycopy(toBytes(pgn_report, 2), 0, d, 0, 2);
            // Byte 2 carries delivery_method in bits 0-1 and spn_view_format in bits 2-3; both are
            // masked, so bits 4-7 are always 0. Example: delivery 3 and view format 1 give 0x03 |
            // 0x04 = 0x07.
            d[2] = (byte) (delivery_method & 0x03 | (spn_view_format & 0x03) << 2);
            // Storing text_size as two header bytes makes the length on the wire equal the number
            // of text bytes copied after the header.
            System.arraycopy(toBytes(text_size, 2), 0, d, 3, 2);
            System.arraycopy(text, 0, d, 5, text_size);
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            return false;
        }
    }


    /**
     * Block with a count byte and then two bytes per pgn slot; both loops cover 1 + 2 * pgn.length
     * bytes, which fills dataSize 41 exactly when MAX_REPORTS_COUNT is 20.
     */
    public static class TPGN_LIST_REPORTS extends TPGN {
        public byte num;
        public short[] pgn = new short[MyConst.Const.MAX_REPORTS_COUNT];

        public TPGN_LIST_REPORTS() {
            dataSize = 41;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            int index = 0;
            d[index] = num;
            index += 1;
            // Every slot is written, not only the first num, so unused entries go out with
            // whatever they hold.
            for (int i = 0; i < pgn.length; i++) {
                System.arraycopy(toBytes(pgn[i], 2), 0, d, index, 2);
                index += 2;
            }
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            int index = 0;
            num = dat[index];
            index += 1;
            for (int i = 0; i < pgn.length; i++) {
                pgn[i] = (short) fromByteArray(dat, index, index + 2);
                index += 2;
            }
            return true;
        }
    }

    /**
     * maxCount and length must be set before init(), because init sizes the slots and dataSize
     * from them; 24-byte slots give maxCount * 24 + 1 bytes.
     */
    public static class TPGN_SMS_LIST extends TPGN_LIST {
        public TPGN_SMS_LIST() {
            maxCount = MyConst.Const.MAX_SMS_LIST_SIZE;
            length = 24;
            init();
        }
    }

    /**
     * Same constructor order as the SMS list, with 64-byte slots.
     */
    public static class TPGN_EMAIL_LIST extends TPGN_LIST {
        public TPGN_EMAIL_LIST() {
            maxCount = MyConst.Const.MAX_EMAIL_LIST_SIZE;
            length = 64;
            init();
        }
    }

    /**
     * Base for fixed-slot text lists: a count byte followed by maxCount slots of length bytes
     * each, slot i starting at offset i * length + 1. Subclasses set maxCount and length and then
     * call init(); until then name is null.
     */
    public static abstract class TPGN_LIST extends TPGN {
        public byte count;
        public byte[][] name;
        protected byte maxCount;
        public int length;

        /**
         * Allocates zero-filled slots and fixes dataSize; calling it again replaces every slot and
         * discards the stored names.
         */
        protected void init() {
            name = new byte[maxCount][];
            for (int i = 0; i < maxCount; i++) {
                name[i] = new byte[length];
            }
            dataSize = maxCount * length + 1;
        }

        /**
         * Returns only the first count slots; trim() drops leading and trailing characters at or
         * below U+0020.
         */
        public String[] getStringsList() {
            String[] list = new String[count];
            for (int i = 0; i < count; i++) {
                list[i] = getStringFromByteArray(name[i]).trim();
            }
            return list;
        }

        /**
         * Strings beyond maxCount are dropped. Each used slot is zeroed first so a shorter string
         * leaves no bytes of an earlier one, and text longer than the slot is cut at length bytes.
         * getBytes() uses the platform default charset, so the bytes per character depend on it.
         * Slots from count upward keep their old content.
         */
        public void setStringsList(String[] list) {
            count = (byte) list.length;
            if (count > maxCount) count = maxCount;
            for (int i = 0; i < count; i++) {
                Arrays.fill(name[i], (byte) 0);
                byte[] str = list[i].getBytes();
                System.arraycopy(str, 0, name[i], 0, Math.min(str.length, name[i].length));
            }
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            // Count goes first, then all maxCount slots, used or not; with 64-byte slots, slot 2
            // starts at offset 129.
            d[0] = count;
            for (int i = 0; i < maxCount; i++) {
                System.arraycopy(name[i], 0, d, i * length + 1, length);
            }
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;

            count = dat[0];
            // Caps a count above maxCount; every slot is still copied, so unused slots carry
            // whatever the input held.
            if (count > maxCount) count = maxCount;
            for (int i = 0; i < maxCount; i++) {
                System.arraycopy(dat, i * length + 1, name[i], 0, length);
            }
            return true;
        }
    }

    /**
     * 15-byte entry: pgn in bytes 0-1, sa at 2, bus at 3, pgnSize at 4-5, spn at 6-9, spnStartBit
     * at 10-11, spnLength at 12, qualifier_group at 13 and qualifier at 14.
     */
    public static class TSpnPgn {
        public short pgn;
        public byte sa;
        public byte bus;
        public int pgnSize;
        public int spn;
        public int spnStartBit;
        public short spnLength;
        public byte qualifier_group;
        public byte qualifier;

        public TSpnPgn() {
        }

        /**
         * Both qualifier bytes start at 0xFF here, while the no-argument constructor leaves them
         * 0.
         */
        public TSpnPgn(int spn, short pgn) {
            this.spn = spn;
            this.pgn = pgn;
            qualifier_group = (byte) 0xFF;
            qualifier = qualifier_group;
        }

        /**
         * Checks against this class's own static dataSize of 15, not a TPGN field; input of any
         * other length is ignored and the entry keeps its values.
         */
        public void setData(byte[] dat) {
            if (dat.length != dataSize) return;
            pgn = (short) fromByteArray(dat, 0, 2);
            sa = dat[2];
            bus = dat[3];
            pgnSize = (int) fromByteArray(dat, 4, 6);
            spn = (int) fromByteArray(dat, 6, 10);
            spnStartBit = (int) fromByteArray(dat, 10, 12);
            // Masking reads byte 12 as unsigned, so spnLength ranges 0-255, and getData writes
            // back its low byte.
            spnLength = (short) (dat[12] & 0xFF);
            qualifier_group = dat[13];
            qualifier = dat[14];
        }

        public byte[] getData() {
            byte[] d = new byte[dataSize];

            System.arraycopy(toBytes(pgn, 2), 0, d, 0, 2);
            d[2] = sa;
            d[3] = bus;
            System.arraycopy(toBytes(pgnSize, 2), 0, d, 4, 2);
            System.arraycopy(toBytes(spn, 4), 0, d, 6, 4);
            System.arraycopy(toBytes(spnStartBit, 2), 0, d, 10, 2);
            d[12] = (byte) spnLength;
            d[13] = qualifier_group;
            d[14] = qualifier;

            return d;
        }

        static final public int dataSize = 15;
    }

    /**
     * Holds a 32-byte name, spn, two bytes of 2-bit flags, three email ids, three SMS ids, num_spn
     * and ten 15-byte TSpnPgn entries. Both methods cover 32 + 4 + 2 + 3 + 3 + 1 + 150 = 195
     * bytes, so REPORT_SIZE must be at least 195 for the copies to stay in bounds.
     */
    public static class TPGN_ATTRIBUTES_REPORT extends TPGN {
        private final static byte MAX_PGN_LOG = 10;
        public final byte[] name;
        public int spn;
        public byte reportEnable;
        public byte reportEnableIgnitionOFF;
        public byte reportEnableStopped;
        public byte reportEnableRoaming;
        public byte reportSendAVL;
        public byte reportSendEMAIL;
        public byte reportSendSMS;
        public byte reserved1;
        public byte[] email_id;
        public byte[] sms_id;
        public byte num_spn;
        public final TSpnPgn[] spn_pgn;

        /**
         * name[0] starts as 0xFF and the id arrays as zeros; the second constructor overwrites the
         * start of the name and fills both id arrays with 0xFF.
         */
        public TPGN_ATTRIBUTES_REPORT() {
            dataSize = MyConst.Const.REPORT_SIZE;
            name = new byte[32];
            name[0] = (byte)0xff;
            email_id = new byte[3];
            sms_id = new byte[3];
            spn_pgn = new TSpnPgn[MAX_PGN_LOG];
            clearSpnList();
        }

        /**
         * Encodes the name in cp1251 and copies name.length() bytes of the result. The name must
         * fit the 32-byte field or arraycopy throws IndexOutOfBoundsException. Bytes after the
         * name stay 0, and for an empty name byte 0 keeps its 0xFF.
         */
        public TPGN_ATTRIBUTES_REPORT(int spn, String name) {
            this();
            this.spn = spn;
            byte[] b = name.getBytes(Charset.forName("cp1251"));
            System.arraycopy(b, 0, this.name, 0, name.length());
            Arrays.fill(email_id, (byte) 0xFF);
            Arrays.fill(sms_id, (byte) 0xFF);
        }

        /**
         * Replaces all ten entries with new zeroed TSpnPgn objects rather than clearing them, so
         * references taken earlier keep their old data.
         */
        public void clearSpnList() {
            num_spn = 0;
            for (byte i = 0; i < spn_pgn.length; i++) {
                spn_pgn[i] = new TSpnPgn();
            }
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            int index;

            index = 0;
            System.arraycopy(name, 0, d, index, name.length);
            index += name.length;
            System.arraycopy(toBytes(spn, 4), 0, d, index, 4);
            index += 4;
            // Four 2-bit fields, low to high. Example: reportEnable 1, IgnitionOFF 2, Stopped 0
            // and Roaming 3 give 0x01 | 0x08 | 0x00 | 0xC0 = 0xC9. The values are not masked, so a
            // value above 3 spills into the next field.
            d[index] = (byte) (reportEnable | (reportEnableIgnitionOFF << 2) | (reportEnableStopped << 4) | (reportEnableRoaming << 6));

            // Same packing for the three send flags and reserved1.
            d[index + 1] = (byte) (reportSendAVL | (reportSendEMAIL << 2) | (reportSendSMS << 4) | (reserved1 << 6));
            index += 2;
            System.arraycopy(email_id, 0, d, index, 3);
            index += 3;
            System.arraycopy(sms_id, 0, d, index, 3);
            index += 3;
            d[index] = num_spn;
            index += 1;

            // All ten entries are written whatever num_spn says.
            for (byte i = 0; i < spn_pgn.length; i++) {
                System.arraycopy(spn_pgn[i].getData(), 0, d, index, TSpnPgn.dataSize);
                index += TSpnPgn.dataSize;
            }
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;

            int index = 0;
            System.arraycopy(dat, index, name, 0, name.length);
            index += name.length;
            spn = (int) fromByteArray(dat, index, index + 4);
            index += 4;

            // Decoding 0xC9 gives 1, 2, 0 and 3 again; the & 0x03 after each shift removes the
            // sign bits that >> brings in for bytes above 0x7F.
            reportEnable = (byte) (dat[index] & 0x03);
            reportEnableIgnitionOFF = (byte) ((dat[index] >> 2) & 0x03);
            reportEnableStopped = (byte) ((dat[index] >> 4) & 0x03);
            reportEnableRoaming = (byte) ((dat[index] >> 6) & 0x03);
            reportSendAVL = (byte) (dat[index + 1] & 0x03);
            reportSendEMAIL = (byte) ((dat[index + 1] >> 2) & 0x03);
            reportSendSMS = (byte) ((dat[index + 1] >> 4) & 0x03);
            reserved1 = (byte) ((dat[index + 1] >> 6) & 0x03);

            index += 2;
            System.arraycopy(dat, index, email_id, 0, 3);
            index += 3;
            System.arraycopy(dat, index, sms_id, 0, 3);
            index += 3;
            num_spn = dat[index];
            index += 1;
            for (byte i = 0; i < spn_pgn.length; i++) {
                // Each slice is exactly 15 bytes, so TSpnPgn.setData always accepts it; all ten
                // entries are read regardless of num_spn.
                spn_pgn[i].setData(Arrays.copyOfRange(dat, index, index + TSpnPgn.dataSize));
                index += TSpnPgn.dataSize;
            }
            return true;
        }
    }

    /**
     * Eight-byte block: typeBuffer in bits 0-1 of byte 0 and seven reserve bytes after it. Bits
     * 2-7 of byte 0 are dropped on parse and sent as 0.
     */
    public static class TPGN_RECORDER_SETTINGS extends TPGN {
        public byte typeBuffer;
        private final byte[] reserve;

        public TPGN_RECORDER_SETTINGS() {
            super();
            dataSize = 8;
            reserve = new byte[7];
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            d[0] = (byte) (typeBuffer & 0x03);
            System.arraycopy(reserve, 0, d, 1, reserve.length);
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            typeBuffer = (byte) (dat[0] & 0x03);
            System.arraycopy(dat, 1, reserve, 0, reserve.length);
            return true;
        }
    }

    /**
     * Eight-byte block: min_distance in bytes 0-3, angle_change_course in 4-5 and two reserve
     * bytes at 6-7.
     */
    public static class TPGN_CHANGE_LOCATION_SETTINGS extends TPGN {
        public long min_distance;
        public int angle_change_course;
        private final byte[] reserve;

        public TPGN_CHANGE_LOCATION_SETTINGS() {
            super();
            dataSize = 8;
            reserve = new byte[2];
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            System.arraycopy(toBytes(min_distance, 4), 0, d, 0, 4);
            System.arraycopy(toBytes(angle_change_course, 2), 0, d, 4, 2);
            System.arraycopy(reserve, 0, d, 6, 2);
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            min_distance = fromByteArray(dat, 0, 4);
            angle_change_course = (int) fromByteArray(dat, 4, 6);
            System.arraycopy(dat, 6, reserve, 0, 2);
            return true;
        }
    }

    /**
     * Eight-byte block: hdop_max at 0-1, satel_min at 2, byte 3 packing gps_stop_filter_status in
     * bits 0-1 with move_speed_min above, stop_time at 4-5 and parking_distance at 6-7.
     */
    public static class TPGN_GPS_SETTINGS extends TPGN {
        public int hdop_max;
        public byte satel_min;
        public byte move_speed_min;
        public byte gps_stop_filter_status;
        public int stop_time;
        public int parking_distance;


        public TPGN_GPS_SETTINGS() {
            super();
            dataSize = 8;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            System.arraycopy(toBytes(hdop_max, 2), 0, d, 0, 2);
            d[2] = satel_min;
            // Neither value is masked, so gps_stop_filter_status must stay within 0-3 or it
            // overwrites move_speed_min bits. Example: status 1 and speed 10 give 0x01 | 0x28 =
            // 0x29.
            d[3] = (byte) (gps_stop_filter_status | move_speed_min << 2);
            System.arraycopy(toBytes(stop_time, 2), 0, d, 4, 2);
            System.arraycopy(toBytes(parking_distance, 2), 0, d, 6, 2);

            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            hdop_max = (int) fromByteArray(dat, 0, 2);
            satel_min = dat[2];
            gps_stop_filter_status = (byte) (dat[3] & 0x03);
            // Decoding 0x29 gives status 1 and speed 10. A byte with bit 7 set, such as 0x85,
            // yields a speed of -31 through sign extension, and (-31 << 2) | 1 writes 0x85 back.
            move_speed_min = (byte) (dat[3] >> 2);
            stop_time = (int) fromByteArray(dat, 4, 6);
            parking_distance = (int) fromByteArray(dat, 6, 8);
            return true;
        }
    }

    /**
     * Eight-byte block: filtLevel as one unsigned byte at offset 0, then seven reserve bytes.
     */
    public static class TPGN_MOVEMENT_DETECTION extends TPGN {
        public short filtLevel;
        private final byte[] reserve;

        public TPGN_MOVEMENT_DETECTION() {
            super();
            dataSize = 8;
            reserve = new byte[7];
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            // Only the low 8 bits of filtLevel are sent; parsing yields 0-255.
            d[0] = (byte) filtLevel;
            System.arraycopy(reserve, 0, d, 1, 7);
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            filtLevel = (short) (dat[0] & 0xFF);
            System.arraycopy(dat, 1, reserve, 0, 7);
            return true;
        }
    }

    /**
     * 141-byte table for five tanks: five 4-byte min values at 0-19, five max values at 20-39,
     * five active bytes at 40-44, calibrEmpty at 45-48, calibrFull at 49-52, five 16-byte names at
     * 53-132 and reserve at 133-140.
     */
    public static class TPGN_DUT_EP_RANGE extends TPGN {
        /**
         * Every loop and offset depends on this count, while dataSize is set separately as 141, so
         * the two must change together.
         */
        private final static int MAX_COUNT_TANK = 5;
        public long[] min;
        public long[] max;
        public byte[] active;
        public long calibrEmpty;
        public long calibrFull;
        public byte[][] name;
        public byte[] reserve;

        public TPGN_DUT_EP_RANGE() {
            super();
            dataSize = 141;
            min = new long[MAX_COUNT_TANK];
            max = new long[MAX_COUNT_TANK];
            active = new byte[MAX_COUNT_TANK];
            name = new byte[MAX_COUNT_TANK][16];
            reserve = new byte[8];
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            int index = 0;
            for (byte i = 0; i < MAX_COUNT_TANK; i++) {
                System.arraycopy(toBytes(min[i], 4), 0, d, index, 4);
                index += 4;
            }
            for (byte i = 0; i < MAX_COUNT_TANK; i++) {
                System.arraycopy(toBytes(max[i], 4), 0, d, index, 4);
                index += 4;
            }
            System.arraycopy(active, 0, d, index, MAX_COUNT_TANK);
            index += MAX_COUNT_TANK;

            System.arraycopy(toBytes(calibrEmpty, 4), 0, d, index, 4);
            index += 4;
            System.arraycopy(toBytes(calibrFull, 4), 0, d, index, 4);
            index += 4;
            for (byte i = 0; i < MAX_COUNT_TANK; i++) {
                System.arraycopy(name[i], 0, d, index, 16);
                index += 16;
            }
            System.arraycopy(reserve, 0, d, index, 8);
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            int index = 0;
            for (byte i = 0; i < MAX_COUNT_TANK; i++) {
                min[i] = fromByteArray(dat, index, index + 4);
                index += 4;
            }
            for (byte i = 0; i < MAX_COUNT_TANK; i++) {
                max[i] = fromByteArray(dat, index, index + 4);
                index += 4;
            }
            // active is replaced with a new array here, while names and reserve are filled in
            // place, so a reference to the old active array stops following the block.
            active = Arrays.copyOfRange(dat, index, index + MAX_COUNT_TANK);
            index += MAX_COUNT_TANK;

            calibrEmpty = fromByteArray(dat, index, index + 4);
            index += 4;
            calibrFull = fromByteArray(dat, index, index + 4);
            index += 4;
            for (byte i = 0; i < MAX_COUNT_TANK; i++) {
                System.arraycopy(dat, index, name[i], 0, 16);
                index += 16;
            }
            System.arraycopy(dat, index, reserve, 0, 8);

            return true;
        }
    }

    /**
     * 139-byte block: address 32, login 24, password 16, file path 64, port 2 and a mode byte; 32
     * + 24 + 16 + 64 + 2 + 1 = 139 puts the mode byte at offset 138.
     */
    public static class TPGN_FTP_SERVER extends TPGN {
        public final byte[] ftp_addr;
        public final byte[] login;
        public final byte[] pass;
        public final byte[] file_path;
        public int ftp_port;
        public byte mode;

        public TPGN_FTP_SERVER() {
            super();
            dataSize = 139;
            ftp_addr = new byte[32];
            login = new byte[24];
            pass = new byte[16];
            file_path = new byte[64];
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            int index = 0;
            System.arraycopy(dat, 0, ftp_addr, 0, 32);
            index += 32;
            System.arraycopy(dat, index, login, 0, 24);
            index += 24;
            System.arraycopy(dat, index, pass, 0, 16);
            index += 16;
            System.arraycopy(dat, index, file_path, 0, 64);
            index += 64;
            ftp_port = (int) fromByteArray(dat, index, index + 2);
            index += 2;
            // Only bits 0-1 of the mode byte are kept, and the upper bits are not stored. Example:
            // mode 2 goes out as 0xFC | 0x02 = 0xFE.
            mode = (byte) (dat[index] & 0x03);

            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            int index = 0;
            System.arraycopy(ftp_addr, 0, d, index, 32);
            index += 32;
            System.arraycopy(login, 0, d, index, 24);
            index += 24;
            System.arraycopy(pass, 0, d, index, 16);
            index += 16;
            System.arraycopy(file_path, 0, d, index, 64);
            index += 64;
            System.arraycopy(toBytes(ftp_port, 2), 0, d, index, 2);
            index += 2;
            // upper six bits of the mode byte are always sent set
            d[index] = (byte) (((byte) 0xfc) | (mode & 0x03));

            return d;
        }
    }

    /**
     * 66-byte block: ip bytes 0-23, port 24-25, id 26-49, password 50-65.
     */
    public static class TPGN_AVL_SETTINGS extends TPGN {
        public final byte[] ip;
        public int port;
        public final byte[] id;
        public final byte[] password;

        public TPGN_AVL_SETTINGS() {
            super();
            dataSize = 66;
            ip = new byte[24];
            id = new byte[24];
            password = new byte[16];
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            System.arraycopy(dat, 0, ip, 0, 24);
            port = (int) fromByteArray(dat, 24, 24+2);
            System.arraycopy(dat, 26, id, 0, 24);
            System.arraycopy(dat, 50, password, 0, 16);

            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            System.arraycopy(ip, 0, d, 0, 24);
            System.arraycopy(toBytes(port, 2), 0, d, 24, 2);
            System.arraycopy(id, 0, d, 26, 24);
            System.arraycopy(password, 0, d, 50, 16);

            return d;
        }
    }

    /**
     * 64-byte block of three raw byte fields: apn 0-23, user 24-47, password 48-63.
     */
    public static class TPGN_GPRS_SETTINGS extends TPGN {
        public final byte[] apn;
        public final byte[] user;
        public final byte[] pass;

        public TPGN_GPRS_SETTINGS() {
            super();
            dataSize = 64;
            apn = new byte[24];
            user = new byte[24];
            pass = new byte[16];
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            System.arraycopy(dat, 0, apn, 0, 24);
            System.arraycopy(dat, 24, user, 0, 24);
            System.arraycopy(dat, 48, pass, 0, 16);

            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];

            System.arraycopy(apn, 0, d, 0, 24);
            System.arraycopy(user, 0, d, 24, 24);
            System.arraycopy(pass, 0, d, 48, 16);

            return d;
        }
    }

    /**
     * 11-byte block: out_cfg at 0, out_mode at 1, u_low at 2-5, u_high at 6-9, and byte 10 packing
     * out_data in bits 0-1, diout_faults in bits 2-3 and reserve in bits 4-7.
     */
    public static class TPGN_CFG_DAC extends TPGN {
        public byte out_cfg;
        public byte out_mode;
        public long u_low;
        public long u_high;
        public byte out_data;
        public byte diout_faults;
        public byte reserve;

        public TPGN_CFG_DAC() {
            super();
            dataSize = 11;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            out_cfg = dat[0];
            out_mode = dat[1];
            u_low = fromByteArray(dat, 2, 2 + 4);
            u_high = fromByteArray(dat, 6, 6 + 4);
            out_data = (byte) (dat[10] & 0x03);
            diout_faults = (byte) ((dat[10] >> 2) & 0x03);
            // Sign-extended upper nibble; shifting it left by 4 in getPGNDataBytes restores the
            // same bits.
            reserve = (byte) ((dat[10] >> 4));

            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            d[0] = out_cfg;
            d[1] = out_mode;
            System.arraycopy(toBytes(u_low, 4), 0, d, 2, 4);
            System.arraycopy(toBytes(u_high, 4), 0, d, 6, 4);
            // No field is masked, so out_data and diout_faults must stay within 0-3. Example:
            // reserve 0, faults 1 and data 2 give 0x04 | 0x02 = 0x06.
            d[10] = (byte) (reserve << 4 | diout_faults << 2 | out_data);

            return d;
        }
    }

    /**
     * Eight-byte block: type_measure in bits 0-1 of byte 0, res1 in the rest of that byte, and
     * seven reserve bytes in res2.
     */
    public static class TPGN_DUT_E_COM_SETTINGS extends TPGN {
        public byte type_measure;
        private byte res1;
        private byte[] res2;

        public TPGN_DUT_E_COM_SETTINGS() {
            super();
            dataSize = 8;
            res2 = new byte[7];
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            type_measure = (byte) (dat[0] & 0x03);
            res1 = (byte) (dat[0] >> 2);
            // Replaces res2 with a new 7-byte copy, which getPGNDataBytes writes back at offsets
            // 1-7.
            res2 = Arrays.copyOfRange(dat, 1, 8);

            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            // type_measure is not masked here, so a value above 3 would overwrite res1 bits.
            d[0] = (byte) (res1 << 2 | type_measure);
            System.arraycopy(res2, 0, d, 1, 7);

            return d;
        }
    }

    /**
     * Eight-byte block: byte 0 holds protocol_type in bits 0-3 and res in bits 4-7; byte 1 holds
     * baudrate in bits 0-2, resistor in bits 3-4 and mode in bits 5-6; timeout is at 2-3 and four
     * reserve bytes at 4-7.
     */
    public static class TPGN_CAN_SETTINGS extends TPGN {
        public byte protocol_type, res;
        public byte baudrate, resistor, mode;
        public int timeout;
        private byte[] reserve;

        public TPGN_CAN_SETTINGS() {
            super();
            dataSize = 8;
            reserve = new byte[4];
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            protocol_type = (byte) (dat[0] & 0x0F);
            res = (byte) (dat[0] >> 4);
            baudrate = (byte) (dat[1] & 0x07);
            resistor = (byte) ((dat[1] >> 3) & 0x03);
            // mode is masked after the shift, so bit 7 of byte 1 is dropped on parse and sent as 0
            // afterwards.
            mode = (byte) ((dat[1] >> 5) & 0x03);
            timeout = (int) fromByteArray(dat, 2, 2 + 2);
            reserve = Arrays.copyOfRange(dat, 4, 8);

            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            d[0] = (byte) (res << 4 | protocol_type);
            // Example: baudrate 5, resistor 1 and mode 2 give 0x40 | 0x08 | 0x05 = 0x4D, and
            // parsing 0x4D returns the same three values. No field is masked here, so each must
            // fit its bit width.
            d[1] = (byte) (mode << 5 | resistor << 3 | baudrate);
            System.arraycopy(toBytes(timeout, 2), 0, d, 2, 2);
            System.arraycopy(reserve, 0, d, 4, 4);

            return d;
        }
    }

    /**
     * 70-byte block: byte 0 packs type in bits 0-1 with res0 above; addr, baudrate and
     * protocol_type sit at 1-3; byte 4 packs mode in bits 0-1 with res4 above; interval_auto is at
     * 5; then come 32 prefix and 32 postfix bytes, 6 + 32 + 32 = 70.
     */
    public static class TPGN_RS_SETTINGS extends TPGN {
        public byte protocol_type;
        private byte res0, res4;
        public byte type, addr, baudrate, mode, interval_auto;
        public byte[] prefix, postfix;

        public TPGN_RS_SETTINGS() {
            super();
            dataSize = 70;
            prefix = new byte[32];
            postfix = new byte[32];
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            type = (byte) (dat[0] & 0x03);
            res0 = (byte) (dat[0] >> 2);
            addr = dat[1];
            baudrate = dat[2];
            protocol_type = dat[3];
            mode = (byte) (dat[4] & 0x03);
            res4 = (byte) (dat[4] >> 2);
            interval_auto = dat[5];
            // Both arrays are replaced with new 32-byte copies on each parse.
            prefix = Arrays.copyOfRange(dat, 6, 6 + 32);
            postfix = Arrays.copyOfRange(dat, 6 + 32, 6 + 32 * 2);

            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            d[0] = (byte) (res0 << 2 | type);
            d[1] = addr;
            d[2] = baudrate;
            d[3] = protocol_type;
            d[4] = (byte) (res4 << 2 | mode);
            d[5] = interval_auto;
            System.arraycopy(prefix, 0, d, 6, 32);
            System.arraycopy(postfix, 0, d, 6 + 32, 32);

            return d;
        }
    }

    /**
     * Eight-byte block: nominal_voltage in bytes 0-1 followed by six single-byte values at 2-7,
     * copied without any bit packing.
     */
    public static class TPGN_POWER_SUPPLY_BORDERS extends TPGN {
        public short nominal_voltage;
        public byte high_level;
        public byte generator;
        public byte starter;
        public byte low_level;
        public byte battery_fail;
        public byte permissible_time;

        public TPGN_POWER_SUPPLY_BORDERS() {
            super();
            dataSize = 8;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            nominal_voltage = (short) fromByteArray(dat, 0, 2);
            high_level = dat[2];
            generator = dat[3];
            starter = dat[4];
            low_level = dat[5];
            battery_fail = dat[6];
            permissible_time = dat[7];

            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            System.arraycopy(toBytes(nominal_voltage, 2), 0, d, 0, 2);
            d[2] = high_level;
            d[3] = generator;
            d[4] = starter;
            d[5] = low_level;
            d[6] = battery_fail;
            d[7] = permissible_time;

            return d;
        }
    }

    /**
     * Eight-byte block: byte 0 packs auto_daylight_saving_time in bits 0-1, hemisphere in bits 2-3
     * and reserve1 in bits 4-7; synchro_period_gps is at 1-4, and the minute offset, hour offset
     * and reserve2 are at 5-7.
     */
    public static class TPGN_TIME_ORIGIN_SETTINGS extends TPGN {
        public byte auto_daylight_saving_time;
        byte hemisphere;
        byte reserve1;
        public long synchro_period_gps;
        public byte local_minute_offset;
        public byte local_hour_offset;
        byte reserve2;

        public TPGN_TIME_ORIGIN_SETTINGS() {
            super();
            dataSize = 8;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            // Nothing is masked, so auto_daylight_saving_time and hemisphere must stay within 0-3
            // to keep to their bits.
            d[0] = (byte) (reserve1 << 4 | hemisphere << 2 | auto_daylight_saving_time);
            System.arraycopy(toBytes(synchro_period_gps, 4), 0, d, 1, 4);
            d[5] = local_minute_offset;
            d[6] = local_hour_offset;
            d[7] = reserve2;
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            auto_daylight_saving_time = (byte) (dat[0] & 0x03);
            hemisphere = (byte) ((dat[0] >> 2) & 0x03);
            reserve1 = (byte) (dat[0] >> 4);
            synchro_period_gps = (int) fromByteArray(dat, 1, 1 + 4);
            local_minute_offset = dat[5];
            local_hour_offset = dat[6];
            reserve2 = dat[7];
            return true;
        }
    }

    /**
     * Eight-byte block: slaves at 0, master_flag at 1 and six reserve bytes at 2-7.
     */
    public static class TPGN_KFT_SUM_CFG extends TPGN {
        public byte slaves;
        public byte master_flag;
        private final byte[] reserve = new byte[6];

        public TPGN_KFT_SUM_CFG() {
            super();
            dataSize = 8;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            slaves = dat[0];
            master_flag = dat[1];
            System.arraycopy(dat, 2, reserve, 0, 6);

            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            d[0] = slaves;
            d[1] = master_flag;
            System.arraycopy(reserve, 0, d, 2, 6);

            return d;
        }
    }

    /**
     * Eight-byte block: measurementEnable in bits 0-1 of byte 0, timeout at 1-4 and three reserve
     * bytes at 5-7. Bits 2-7 of byte 0 are dropped and sent as 0.
     */
    public static class TPGN_TEMPERATURE_3EL_SETTING extends TPGN {
        public byte measurementEnable;
        private int timeout;
        private final byte[] reserve;

        public TPGN_TEMPERATURE_3EL_SETTING() {
            super();
            dataSize = 8;
            reserve = new byte[3];
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            measurementEnable = (byte) (dat[0] & 0x03);
            timeout = (int) fromByteArray(dat, 1, 1 + 4);
            System.arraycopy(dat, 5, reserve, 0, 3);
            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            d[0] = (byte) (measurementEnable & 0x03);
            System.arraycopy(toBytes(timeout, 4), 0, d, 1, 4);
            System.arraycopy(reserve, 0, d, 5, 3);
            return d;
        }
    }

    /**
     * 18-byte block of six two-byte values and six reserve bytes. On the wire, flowDischarge,
     * flowFuelling, fuellingMinDoze, pitch_border, roll_border and scale_border sit at offsets 0,
     * 2, 4, 6, 8 and 10. That order differs from the declaration order, so encoder and decoder
     * must change together.
     */
    public static class TPGN_CFG_FUELLING2 extends TPGN {
        public int fuellingMinDoze, flowFuelling, flowDischarge;
        public int roll_border;
        public int pitch_border;
        public int scale_border;
        private final byte[] reserve;

        public TPGN_CFG_FUELLING2() {
            super();
            dataSize = 18;
            reserve = new byte[6];
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];

            System.arraycopy(toBytes(flowDischarge, 2), 0, d, 0, 2);
            System.arraycopy(toBytes(flowFuelling, 2), 0, d, 2, 2);
            System.arraycopy(toBytes(fuellingMinDoze, 2), 0, d, 4, 2);
            System.arraycopy(toBytes(pitch_border, 2), 0, d, 6, 2);
            System.arraycopy(toBytes(roll_border, 2), 0, d, 8, 2);
            System.arraycopy(toBytes(scale_border, 2), 0, d, 10, 2);
            System.arraycopy(reserve, 0, d, 12, 6);
            return d;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;

            flowDischarge = (int) fromByteArray(dat, 0, 2);
            flowFuelling = (int) fromByteArray(dat, 2, 4);
            fuellingMinDoze = (int) fromByteArray(dat, 4, 6);
            pitch_border = (int) fromByteArray(dat, 6, 8);
            roll_border = (int) fromByteArray(dat, 8, 10);
            scale_border = (int) fromByteArray(dat, 10, 12);
            System.arraycopy(dat, 12, reserve, 0, 6);
            return true;
        }
    }

    /**
     * Accepted as 8 or 5 bytes and always written as 8: window at 0-1, consumption at 2-3, byte 4
     * packing fillingDetectFlag in bits 0-1 with reserve above, then reserve1 at 5-7.
     */
    public static class TPGN_CFG_FUELLING extends TPGN {
        public int consumption;
        public byte fillingDetectFlag;
        private byte reserve;
        private int window;
        // shorter payload without reserve1 is accepted as well
        private final int oldDataSize = 5;
        private final byte[] reserve1;

        public TPGN_CFG_FUELLING() {
            super();
            dataSize = 8;
            reserve1 = new byte[3];
            // reserve1 starts as 0xFF bytes and a 5-byte parse leaves it untouched, so those are
            // the bytes sent at 5-7 after such a parse.
            Arrays.fill(reserve1, (byte) 0xFF);
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            // Both lengths read the first five bytes the same way; only the trailing reserve1 copy
            // depends on which length arrived.
            if (dat.length != dataSize && dat.length != oldDataSize) return false;
            window = (int) fromByteArray(dat, 0, 2);
            consumption = (int) fromByteArray(dat, 2, 4);
            fillingDetectFlag = (byte) (dat[4] & 0x03);
            reserve = (byte) (dat[4] >> 2);
            if (dat.length == dataSize)
                System.arraycopy(dat, 5, reserve1, 0, reserve1.length);
            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            System.arraycopy(toBytes(window, 2), 0, d, 0, 2);
            System.arraycopy(toBytes(consumption, 2), 0, d, 2, 2);
            // fillingDetectFlag is not masked, so a value above 3 spills into the reserve bits.
            d[4] = (byte) (fillingDetectFlag | (reserve << 2));
            System.arraycopy(reserve1, 0, d, 5, reserve1.length);
            return d;
        }
    }

    /**
     * One table point pairing a level with a volume; the no-argument constructor is
     * package-private and lets tables be pre-filled with zeros.
     */
    public static class TTar {
        public int level, volume;

        TTar() {
            level = 0;
            volume = 0;
        }

        public TTar(int lev, int vol) {
            level = lev;
            volume = vol;
        }
    }

    /**
     * The same pair held as Integer objects, so either value may be null.
     */
    public static class localTTar {
        public Integer level, volume;

        public localTTar(Integer lev, Integer vol) {
            level = lev;
            volume = vol;
        }
    }

    /**
     * Level and volume table: a count byte followed by 60 pairs of two-byte values, 4 * 60 + 1 =
     * 241 bytes.
     */
    public static class TPGN_DUT_TT extends TPGN {
        private final byte TAR_TABLE_ITEMS = 60;
        public final TTar[] Table;
        public byte count;

        public TPGN_DUT_TT() {
            super();
            dataSize = 4 * TAR_TABLE_ITEMS + 1;
            Table = new TTar[TAR_TABLE_ITEMS];
            for (int i = 0; i < TAR_TABLE_ITEMS; i++) {
                Table[i] = new TTar();
            }
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            int index = 0;
            // count is stored but does not limit the loops; all 60 pairs are always read and
            // written.
            count = dat[index];
            index += 1;
            for (int i = 0; i < TAR_TABLE_ITEMS; i++) {
                Table[i].level = (int) fromByteArray(dat, index, index + 2);
                index += 2;
                Table[i].volume = (int) fromByteArray(dat, index, index + 2);
                index += 2;
            }
            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            d[0] = count;
            for (int i = 0; i < TAR_TABLE_ITEMS; i++) {
                // Pair i starts at offset 1 + 4i; for example, pair 2 puts its level at 9 and its
                // volume at 11. The mask keeps the low 16 bits, so -1 is sent as 0xFFFF (65535).
                System.arraycopy(toBytes(Table[i].level & 0xFFFF, 2), 0, d, 1 + i * 4, 2);
                System.arraycopy(toBytes(Table[i].volume & 0xFFFF, 2), 0, d, 1 + i * 4 + 2, 2);
            }

            return d;
        }
    }

    /**
     * Accepted as 8 or 7 bytes and always written as 8: koefTermocor at 0-1, filtrInterval at 2-3,
     * sensorLength at 4-5, byte 6 packing termoCorrectionFlag in bits 0-1, fuelCorrectionFlag in
     * bits 2-3 and reserve in bits 4-7, and reserve1 at 7.
     */
    public static class TPGN_DUT_SETTINGS_BASE extends TPGN {
        public int koefTermocor, filtrInterval, sensorLength;
        public byte termoCorrectionFlag;
        public byte fuelCorrectionFlag;
        private byte reserve;
        // shorter payload without reserve1 is accepted as well
        private final int oldDataSize = 7;
        /**
         * Starts as 0xFF and is only overwritten by an 8-byte parse, so after a 7-byte parse byte
         * 7 goes out with whatever value it held before.
         */
        private byte reserve1 = (byte) 0xFF;

        public TPGN_DUT_SETTINGS_BASE() {
            super();
            dataSize = 8;
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            // Both lengths read bytes 0-6 the same way; only reserve1 depends on which length
            // arrived.
            if (dat.length != dataSize && dat.length != oldDataSize) return false;
            koefTermocor = (int) fromByteArray(dat, 0, 2);
            filtrInterval = (int) fromByteArray(dat, 2, 4);
            sensorLength = (int) fromByteArray(dat, 4, 6);
            termoCorrectionFlag = (byte) (dat[6] & 0x03);
            fuelCorrectionFlag = (byte) ((dat[6] >> 2) & 0x03);
            reserve = (byte) (dat[6] >> 4);
            if (dat.length == dataSize)
                reserve1 = dat[7];
            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            System.arraycopy(toBytes(koefTermocor, 2), 0, d, 0, 2);
            System.arraycopy(toBytes(filtrInterval, 2), 0, d, 2, 2);
            System.arraycopy(toBytes(sensorLength, 2), 0, d, 4, 2);
            // The flags are not masked, so each must fit its two bits.
            d[6] = (byte) (termoCorrectionFlag | fuelCorrectionFlag << 2 | reserve << 4);
            d[7] = reserve1;
            return d;
        }
    }

    /**
     * 77-byte block: four 16-byte fields, an 8-byte firmware version, a four-byte manufacture date
     * and a one-byte address; 16 * 4 + 8 + 4 + 1 = 77.
     */
    public static class TPGN_UNIT_PASSPORT extends TPGN {
        /**
         * Static copy of the length the constructor assigns to dataSize; the two expressions must
         * change together.
         */
        public final static int size = 16 * 4 + 8 + 4 + 1;

        public byte[] line;
        public byte[] brand;
        public byte[] model;
        public byte[] serial_number;
        public byte[] firmware_version;
        public int manufacture_date;
        public byte S6_unit_address;


        public TPGN_UNIT_PASSPORT() {
            super();
            dataSize = 16 * 4 + 8 + 4 + 1;
            line = new byte[16];
            brand = new byte[16];
            model = new byte[16];
            serial_number = new byte[16];
            firmware_version = new byte[8];
        }

        @Override
        public boolean setPGNDataBytes(byte[] dat) {
            if (dat.length != dataSize) return false;
            int index = 0;
            // Arguments are evaluated left to right, so the start is the current index and the end
            // is the index after adding 16. This call copies bytes 0-15 and leaves index at 16.
            // Each byte array is replaced with a new copy.
            line = Arrays.copyOfRange(dat, index, index += 16);
            brand = Arrays.copyOfRange(dat, index, index += 16);
            model = Arrays.copyOfRange(dat, index, index += 16);
            serial_number = Arrays.copyOfRange(dat, index, index += 16);
            firmware_version = Arrays.copyOfRange(dat, index, index += 8);
            // Reads offsets 72-75, after which index is 76, the address byte.
            manufacture_date = (int) fromByteArray(dat, index, index += 4);
            S6_unit_address = dat[index];
            return true;
        }

        @Override
        public byte[] getPGNDataBytes() {
            byte[] d = new byte[dataSize];
            int index = 0;
            System.arraycopy(line, 0, d, index, 16);
            index += 16;
            System.arraycopy(brand, 0, d, index, 16);
            index += 16;
            System.arraycopy(model, 0, d, index, 16);
            index += 16;
            System.arraycopy(serial_number, 0, d, index, 16);
            index += 16;
            System.arraycopy(firmware_version, 0, d, index, 8);
            index += 8;
            System.arraycopy(toBytes(manufacture_date, 4), 0, d, index, 4);
            index += 4;
            d[index] = S6_unit_address;
            return d;
        }
    }

    public static class ProfileFileName {
        public String file, modelName;

        public ProfileFileName(String file, String name) {
            this.file = file;
            this.modelName = name;
        }
    }

    /**
     * Command byte, payload and priority; the data array is kept by reference, so later changes by
     * the caller show through.
     */
    public static class OutputCommand {
        public byte cmd;
        public byte[] data;
        public byte priority;

        public OutputCommand(byte cmd, byte[] data, byte priority) {
            this.cmd = cmd;
            this.data = data;
            this.priority = priority;
        }
    }

    /**
     * Pairs a pgn with a start bit; the constructor's beg argument becomes start_bit.
     */
    public static class PgnSpn {
        public short pgn;
        public int start_bit;

        public PgnSpn(short pgn, int beg) {
            this.pgn = pgn;
            this.start_bit = beg;
        }
    }

    /**
     * Fixed pool of EVENTS_COUNT_MAX event slots, all allocated up front; eventCount says how many
     * slots from the start are in use.
     */
    public static class TEventsList {
        public int eventCount;
        public final TEvent[] events;

        public TEventsList() {
            eventCount = 0;
            events = new TEvent[ MyConst.Const.EVENTS_COUNT_MAX ];
            for( int i = 0; i < events.length; i++ ){
                events[ i ] = new TEvent();
            }
        }

        /**
         * Copies the first eventCount entries of eventsList. dataList gets a new ArrayList, but
         * the TEventData objects inside are shared. Slots past eventCount keep their old content,
         * and eventCount must not exceed EVENTS_COUNT_MAX.
         */
        public void copy( TEventsList eventsList ){
            this.eventCount = eventsList.eventCount;
            for( int i = 0; i < eventCount; i++ ){
                this.events[ i ].spnEvent = eventsList.events[ i ].spnEvent;
                this.events[ i ].dataList = new ArrayList<>( eventsList.events[ i ].dataList );
            }
        }

        /**
         * Overloads rather than overrides Object.equals, so collections and callers holding an
         * Object reference get identity comparison. Only the first eventCount entries are
         * compared. TEventData does not override equals, so two data lists match only when they
         * hold the same TEventData objects.
         */
        public boolean equals( TEventsList eventsList ){
            if( eventsList == null ) return false;
            if( this.eventCount != eventsList.eventCount ) return false;
            for( int i = 0; i < this.eventCount; i++ ){
                if( this.events[ i ].spnEvent != eventsList.events[ i ].spnEvent ) return false;
                if( !this.events[ i ].dataList.equals( eventsList.events[ i ].dataList ) ) return false;
            }
            return true;
        }
    }

    /**
     * One event: its spnEvent number and the list of data items attached to it.
     */
    public static class TEvent {
        public int spnEvent;
        public ArrayList< TEventData > dataList = new ArrayList<>();
    }

    /**
     * On a new object, name and valueStr are empty strings, not null.
     */
    public static class TEventData {
        public String name = "";
        public byte type;
        public long value;
        public String valueStr = "";
        public int spnData;
    }

    /**
     * Fault code with sid and fmi already turned into text, plus a count.
     */
    public static class DTCString {
        public final String sid, fmi;
        public final int count;

        public DTCString( String sid, String fmi, int count ) {
            this.sid = sid;
            this.fmi = fmi;
            this.count = count;
        }
    }

    /**
     * Numeric form of a fault code: sid, fmi and count, all fixed at construction.
     */
    public static class DTC {
        public final int sid, fmi, count;

        public DTC( int sid, int fmi, int count ) {
            this.sid = sid;
            this.fmi = fmi;
            this.count = count;
        }
    }

    public static class EventInfo {
        public String event = "";
        public String dateTime = "";
        public ArrayList< String > data = new ArrayList<>();
    }

    /**
     * Keeps its own copy of the data through clone(), so later changes to the caller's array do
     * not reach it; a null array throws NullPointerException.
     */
    public static class ProfilePgnData {
        public short pgn;
        public byte[] data;

        public ProfilePgnData( short p, byte[] d ) {
            pgn = p;
            data = d.clone();
        }
    }

    /**
     * Starts as flag false and errorCode -1 until a result is filled in.
     */
    public static class FWUpdateResult {
        public boolean flag = false;
        public short errorCode = -1;
    }

    /**
     * Fields default to -1 and Common.emptyData. Messages built with the no-argument or the
     * two-argument constructor keep pgn -1, and only the last two constructors store a caller's
     * data array, by reference.
     */
    public static class TMessage {
        public short pgn = -1;
        public byte cmd = -1;
        public byte[] data = Common.emptyData;
        public byte cmdStatus = -1;

        public TMessage(){
        }

        public TMessage( byte cmd, byte cmdStatus ) {
            this.cmd = cmd;
            this.data = Common.emptyData;
            this.cmdStatus = cmdStatus;
        }

        public TMessage( short pgn, byte cmd, byte[] data, byte cmdStatus ) {
            this.pgn = pgn;
            this.cmd = cmd;
            this.data = data;
            this.cmdStatus = cmdStatus;
        }

        public TMessage( short pgn, byte cmd, byte[] data ) {
            this.pgn = pgn;
            this.cmd = cmd;
            this.data = data;
            this.cmdStatus = -1;
        }
    }

    /**
     * Reply holder whose data starts as the same Common.emptyData array that TMessage uses by
     * default.
     */
    public static class InputResponse {
        public short pgn;
        public byte result;
        public byte[] data = Common.emptyData;
    }
}
