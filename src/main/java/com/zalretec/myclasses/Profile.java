/*
 * Keeps a device profile as a map from PGN keys to byte arrays, tracks whether it differs from
 * what was last saved, and tells an optional listener when data changes. A PGN only accepts data
 * once it is registered through addPGNToProfile or brought in by a load into an empty profile.
 * Loads read a "[General]" text format from a file or an asset and merge it into the map, and
 * saveToFile writes the same format back. The Parcelable constructor and writeToParcel must keep
 * the same field order.
 */
package com.zalretec.myclasses;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.widget.Toast;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.DB_S6;
import com.zalretec.data.MyType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Profile implements Parcelable {
    /**
     * Result codes returned by loadFromFile, which also picks the toast shown from them.
     */
    public static final byte PROF_LOAD_SUCCESS = 0;
    public static final byte PROF_LOAD_INCORRECT = -1;
    public static final byte PROF_LOAD_FAILED = -2;
    /**
     * Must be the whole first line of a loaded text, otherwise parsing returns false and nothing
     * is loaded.
     */
    private static final String SECTION_NAME = "[General]";
    /**
     * Four characters long, which is why the parser reads the five-digit PGN from offsets 4 to 9.
     */
    private static final String VAR_PREFIX = "PGN_";
    public static final Parcelable.Creator<Profile> CREATOR =
            new Parcelable.Creator<Profile>() {
                public Profile createFromParcel(Parcel in) {
                    return new Profile(in);
                }

                public Profile[] newArray(int size) {
                    return new Profile[size];
                }
            };
    /**
     * Only carried through the parcel; nothing else in this class reads or sets it.
     */
    private String serial;
    /**
     * Set by edits made with resend, by batch edits and by loads without doNotChange; cleared by
     * saveToFile and reset.
     */
    private boolean isChanged;
    /**
     * The key set decides which PGNs the setters accept; a value may still be the shared
     * Common.emptyData placeholder until real data arrives.
     */
    private final ArrayMap<Short, byte[]> profileMap;
    private volatile ChangeProfileListener listener;

    public Profile() {
        isChanged = false;
        profileMap = new ArrayMap<>(0);
    }

    /**
     * Reads in exactly the order writeToParcel writes. A key is written as a sign-extended int, so
     * masking to 16 bits and casting back restores it, e.g. -1 goes to 65535 and back to -1.
     */
    public Profile(Parcel parcel) {
        serial = parcel.readString();
        isChanged = (parcel.readInt() != 0);
        final int count = parcel.readInt();
        profileMap = new ArrayMap<>(0);
        for (int i = 0; i < count; i++) {
            Short key = (short) (parcel.readInt() & 0xFFFF);
            byte[] data = new byte[parcel.readInt()];
            parcel.readByteArray(data);
            profileMap.put(key, data);
        }
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean changed) {
        this.isChanged = changed;
    }

    public void reset() {
        profileMap.clear();
        isChanged = false;
    }

    public boolean isEmpty() {
        return profileMap.isEmpty();
    }

    public void addPGNsToProfile(ArrayList<Short> pgns) {
        for (Short pgn : pgns)
            addPGNToProfile(pgn);
    }

    /**
     * Registering an already present PGN replaces its data with the placeholder.
     */
    public void addPGNToProfile(short pgn) {
        profileMap.put(pgn, Common.emptyData);
    }

    /**
     * Returns null for a PGN that was never registered.
     */
    public byte[] getPGNData(short pgn) {
        return profileMap.get(pgn);
    }

    public Set<Short> getPGNList() {
        return profileMap.keySet();
    }

    /**
     * Stores only into registered PGNs and neither notifies the listener nor marks the profile
     * changed.
     */
    public void setPGNData(short pgn, byte[] data) {
        if (null != profileMap.get(pgn))
            profileMap.put(pgn, data);
    }

    /**
     * Ignores unregistered PGNs and identical content. The listener runs before isChanged is set,
     * so at that moment it still sees the old flag; only a resend edit marks the profile changed.
     */
    public void setPGNData(short pgn, byte[] data, boolean resend) {
        if (null != profileMap.get(pgn) && !Arrays.equals(profileMap.get(pgn), data)) {
            profileMap.put(pgn, data);
            if (listener != null)
                listener.onProfileChanged(resend);
            if (resend)
                isChanged = true;
        }
    }

    /**
     * Each item follows the same rules as the single setter, but the listener is called at most
     * once, with resend true, and only if some item actually differed.
     */
    public void setPGNData(MyType.ProfilePgnData[] profilePgnDataList) {
        boolean changed = false;
        for (MyType.ProfilePgnData item : profilePgnDataList) {
            if (null != profileMap.get(item.pgn) && !Arrays.equals(profileMap.get(item.pgn), item.data)) {
                profileMap.put(item.pgn, item.data);
                isChanged = true;
                changed = true;
            }
        }
        if (changed) {
            if (listener != null)
                listener.onProfileChanged(true);
        }
    }

    /**
     * One "PGN_nnnnn=..." line per non-null entry follows the header. isChanged is cleared without
     * checking the outcome of the write.
     */
    public void saveToFile(String path) {
        final File file = new File(path);
        final FileHandler fileHandler = new FileHandler();
        final StringBuilder str = new StringBuilder();
        str.append(SECTION_NAME + '\n');
        for (Short key : profileMap.keySet()) {
            final byte[] data = profileMap.get(key);
            if (data != null) {
                str.append(getSavingProfileStringFromData(key, data));
                str.append("\n");
            }
        }
        fileHandler.writeStringToFile(file, str.toString(), false);
        isChanged = false;
    }

    /**
     * result starts as FAILED, so an exception other than a format error keeps it. A missing final
     * newline or a non-numeric PGN field throws one of the caught format exceptions and yields
     * INCORRECT.
     */
    public byte loadFromFile(Context context, String filepath, boolean doNotChange) {
        final ArrayMap<Short, byte[]> profileMapDataFromFile = new ArrayMap<>(0);
        final FileHandler fileHandler = new FileHandler();
        final StringBuffer fileStr = fileHandler.readAllFile(filepath);
        byte result = PROF_LOAD_FAILED;
        try {
            if (parseProfileFile(fileStr, profileMapDataFromFile)) {
                updateProfileFromFile(profileMapDataFromFile, doNotChange);
                result = PROF_LOAD_SUCCESS;
            } else
                result = PROF_LOAD_INCORRECT;
        } catch (StringIndexOutOfBoundsException | NumberFormatException ignored) {
            result = PROF_LOAD_INCORRECT;
        } catch (Exception ignored) {
        }
        switch (result) {
            case PROF_LOAD_SUCCESS:
                Common.showToast(context, R.string.toast_fileLoaded, Toast.LENGTH_SHORT);
                break;
            case PROF_LOAD_INCORRECT:
                Common.showToast(context, R.string.toast_fileIncorrect, Toast.LENGTH_SHORT);
                break;
            case PROF_LOAD_FAILED:
            default:
                Common.showToast(context, R.string.toast_fileLoadFailed, Toast.LENGTH_SHORT);
        }
        return result;
    }

    /**
     * Unlike loadFromFile, shows no toast and catches only IOException, so a badly formed asset
     * can throw out of this method.
     */
    public boolean loadDefault(AssetManager assetManager, String filename, boolean doNotChange) {
        try {
            final InputStream inputStream = assetManager.open(filename);
            final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            final FileHandler fileHandler = new FileHandler();
            final StringBuffer fileStr = fileHandler.readAllFile(inputStreamReader);
            final ArrayMap<Short, byte[]> profileMapDataFromFile = new ArrayMap<>(0);
            if (parseProfileFile(fileStr, profileMapDataFromFile)) {
                updateProfileFromFile(profileMapDataFromFile, doNotChange);
                return true;
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * Consumes fileStr as it goes. Every line, the last one too, must end with '\n', since indexOf
     * returns -1 otherwise and substring(0, -1) throws. Lines without the PGN_ prefix are skipped.
     */
    private boolean parseProfileFile(StringBuffer fileStr, ArrayMap<Short, byte[]> profileMapDataFromFile) {
        final int indexEndOfLine = fileStr.indexOf("\n");
        String line = fileStr.substring(0, indexEndOfLine);
        if (line.equals(SECTION_NAME)) {
            fileStr.delete(0, indexEndOfLine + 1); // delete "[General]\n"
            while (fileStr.length() > 0) {
                final int indexEndOfLine1 = fileStr.indexOf("\n");
                line = fileStr.substring(0, indexEndOfLine1);
                fileStr.delete(0, indexEndOfLine1 + 1); // delete line + \n
                if (line.startsWith(VAR_PREFIX)) {
                    // E.g. "PGN_00123=@ByteArray(ab)" gives "00123", so PGN 123; values above
                    // 32767 wrap in the cast, e.g. 65535 becomes -1, matching the unsigned form
                    // written on save.
                    final Short pgn = (short) Integer.parseInt(line.substring(4, 9));
                    // Taking the text between the first '(' and the last ')' also drops the double
                    // quotes the saver puts around the whole value.
                    line = line.substring(line.indexOf("(") + 1, line.lastIndexOf(")"));
                    final byte[] data = getLoadingProfileDataFromString(line);
                    profileMapDataFromFile.put(pgn, data);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A profile that is not empty only takes PGNs it already holds; extra PGNs in the file are
     * dropped, and PGN_OUTPUT_INTERFACE_UNIT keeps its stored value.
     */
    private void updateProfileFromFile(ArrayMap<Short, byte[]> profileMapDataFromFile, boolean doNotChange) {
        // if profile is empty, just copy from profileMapDataFromFile
        final boolean copy = profileMap.isEmpty();
        if (!profileMapDataFromFile.isEmpty()) {
            for (Short pgn : profileMapDataFromFile.keySet()) {
                if (copy)
                    profileMap.put(pgn, profileMapDataFromFile.get(pgn));
                else if (profileMap.containsKey(pgn)) {
                    // For this PGN only byte 76 is taken from the file, and only when the stored
                    // array and the file's are 77 bytes long. The stored array is changed in place
                    // rather than replaced.
                    if (pgn == DB_S6.PGN.PGN_UNIT_PASSPORT) {
                        final byte[] data = profileMap.get(DB_S6.PGN.PGN_UNIT_PASSPORT);
                        if (data.length == 77) {
                            final byte[] dataFromFile = Objects.requireNonNull(profileMapDataFromFile.get(DB_S6.PGN.PGN_UNIT_PASSPORT));
                            if (dataFromFile.length == 77) data[76] = dataFromFile[76];
                        }
                    } else if (pgn != DB_S6.PGN.PGN_OUTPUT_INTERFACE_UNIT)
                        profileMap.put(pgn, profileMapDataFromFile.get(pgn));
                }
            }

            // Runs whenever the file had at least one entry, even if nothing in the map actually
            // changed.
            if (listener != null)
                listener.onProfileChanged(false);
            // doNotChange lets a load leave the profile counted as unchanged, as for loading
            // defaults.
            isChanged = !doNotChange;
        }
    }

    public void setListener(ChangeProfileListener listener) {
        this.listener = listener;
    }

    /**
     * Order must match the Parcel constructor: serial, changed flag, count, then key, length and
     * bytes for each entry.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(serial);
        parcel.writeInt((isChanged) ? 1 : 0);
        parcel.writeInt(profileMap.size());
        for (Map.Entry<Short, byte[]> entry : profileMap.entrySet()) {
            parcel.writeInt(entry.getKey());
            parcel.writeInt(entry.getValue().length);
            parcel.writeByteArray(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the key as five unsigned decimal digits, e.g. -1 gives "PGN_65535=". Each byte is
     * escaped so the text reads back through getLoadingProfileDataFromString.
     */
    private String getSavingProfileStringFromData(short pgn, byte[] data) {
        StringBuilder dataStr = new StringBuilder();
        StringBuilder lineStr = new StringBuilder();
        lineStr.append(VAR_PREFIX + String.format(Locale.US, "%05d", pgn & 0xFFFF) + '=');
        int prev = -1;
        boolean surroundedByQuotation = false;
        for (byte d : data) {
            // The byte is handled as unsigned, so 0xC8 falls in the 0x7F to 0xFF range and is
            // written as "\xc8".
            final int cur = d & 0xFF;

            // A comma, semicolon or '=' anywhere in the data causes the whole @ByteArray(...)
            // value to be wrapped in double quotes.
            if ((cur == 0x2C) || (cur == 0x3B) || (cur == 0x3D))
                surroundedByQuotation = true;

            // Control bytes get C-style escapes. 0x01 to 0x06, 0x0E and 0x0F are written with a
            // single hex digit, e.g. 0x05 as "\x5", and other bytes from 0x10 to 0x1F and from
            // 0x7F up get two digits.
            if (cur == 0x00)
                dataStr.append("\\0");
            else if (((cur >= 0x01) && (cur <= 0x06)) || ((cur == 0x0E) || (cur == 0x0F)))
                dataStr.append("\\x" + String.format("%01x", d));
            else if (cur == 0x07)
                dataStr.append("\\a");
            else if (cur == 0x08)
                dataStr.append("\\b");
            else if (cur == 0x09)
                dataStr.append("\\t");
            else if (cur == 0x0A)
                dataStr.append("\\n");
            else if (cur == 0x0B)
                dataStr.append("\\v");
            else if (cur == 0x0C)
                dataStr.append("\\f");
            else if (cur == 0x0D)
                dataStr.append("\\r");
            else if ((cur == 0x10) || ((cur >= 0x1C) && (cur <= 0x1F)))
                dataStr.append("\\x" + String.format("%02x", d));
            else if (cur == 0x22)
                dataStr.append("\\\"");
            else if (cur == 0x5C)
                dataStr.append("\\\\");
            else if (((cur >= 0x30) && (cur <= 0x39)) || ((cur >= 0x41) && (cur <= 0x46)) || ((cur >= 0x61) && (cur <= 0x66))) {
                // a hex digit is written as is only after these bytes, otherwise it is escaped
                if (((prev >= 0x07) && (prev <= 0x0D)) || ((prev >= 0x20) && (prev <= 0x2F)) || ((prev >= 0x3A) && (prev <= 0x40)) ||
                        ((prev >= 0x47) && (prev <= 0x60)) || ((prev >= 0x67) && (prev <= 0x7F)) || (prev == -1))
                    dataStr.append((char) d);
                else
                    dataStr.append("\\x" + String.format("%02x", d));
            } else if (((cur >= 0x10) && (cur <= 0x1F)) || ((cur >= 0x7F) && (cur <= 0xFF)))
                dataStr.append("\\x" + String.format("%02x", d));
            else
                dataStr.append((char) d);

            // A hex-digit byte after a byte outside the listed ranges, such as a single-digit \x
            // escape, is escaped itself so the loader cannot read it as part of that escape. E.g.
            // bytes 0x05, '1' become "\x5\x31".
            prev = cur;
        }
        // The quotes go outside "@ByteArray(...)", so the parser, which keeps only the text
        // between the parentheses, never sees them.
        if (surroundedByQuotation)
            lineStr.append('\"');
        lineStr.append("@ByteArray(").append(dataStr).append(")");
        if (surroundedByQuotation)
            lineStr.append('\"');

        return lineStr.toString();
    }

    /**
     * Plain characters are kept as their low eight bits. After a backslash, \x takes two digits if
     * the character after the first one is 0-9 or a-f, otherwise one. E.g. "\x5\x31": at "\x5" the
     * next character is '\', so only "5" is passed to Common.getByteFromString; "\x31" takes "31".
     */
    private byte[] getLoadingProfileDataFromString(String str_data) {
        final ArrayList<Byte> buffer = new ArrayList<>(0);
        int i = 0;
        while (i < str_data.length()) {
            if (str_data.charAt(i) == '\\') {
                char escape = str_data.charAt(++i);
                switch (escape) {
                    case '0':
                        buffer.add((byte) 0x00);
                        break;

                    case 'a':
                        buffer.add((byte) 0x07);
                        break;

                    case 'b':
                        buffer.add((byte) 0x08);
                        break;

                    case 't':
                        buffer.add((byte) 0x09);
                        break;

                    case 'n':
                        buffer.add((byte) 0x0A);
                        break;

                    case 'v':
                        buffer.add((byte) 0x0B);
                        break;

                    case 'f':
                        buffer.add((byte) 0x0C);
                        break;

                    case 'r':
                        buffer.add((byte) 0x0D);
                        break;

                    case '\\':
                        buffer.add((byte) 0x5C);
                        break;

                    case '"':
                        buffer.add((byte) 0x22);
                        break;

                    case 'x':
                        try {
                            byte secondDigit = (byte) str_data.charAt(i + 2);
                            if (((secondDigit >= '0') && (secondDigit <= '9')) || ((secondDigit >= 'a') && (secondDigit <= 'f'))) {
                                buffer.add(Common.getByteFromString(str_data, i + 1, i + 3));
                                i += 2;
                            } else {
                                buffer.add(Common.getByteFromString(str_data, i + 1, i + 2));
                                i++;
                            }
                        } catch (IndexOutOfBoundsException iobe) {
                            buffer.add(Common.getByteFromString(str_data, i + 1, i + 2));
                            i++;
                        }
                        break;
                }
                // Steps past the escape letter or the last hex digit consumed, to the next unread
                // character.
                i++;
            } else
                buffer.add((byte) str_data.charAt(i++));
        }
        return Common.bytesToArray(buffer);
    }

    /**
     * resend is false for loads and for edits made without resend, and true for batch edits and
     * single edits made with resend.
     */
    public interface ChangeProfileListener {
        void onProfileChanged(boolean resend);
    }
}
