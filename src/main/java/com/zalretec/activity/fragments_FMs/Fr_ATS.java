/*
 * Shows live level, volume, frequency and fuel-rate readings of a connected sensor and drives a
 * calibration that builds level/volume tables. addPGN2Queue queues periodic reads, and analysePGN
 * decodes each reply into text views, status colours, button states and three tables. Button and
 * radio handlers write commands to PGN_CMD, and each such write is followed by a read of
 * PGN_CMD_ANSWER_TESTING, which is repeated while its status byte is 3 and then re-enables the
 * controls the command had locked. The atsMode and atsMask values taken from PGN_ATS frames are
 * shared state that setViewEnabled and the table-tab listener read to decide which buttons are
 * enabled. The tables live in tarTablesList across view recreation and are rendered by
 * updateTableLayout, validated by checkCalTable and plotted by drawCurve for the selected table
 * tab.
 */
package com.zalretec.activity.fragments_FMs;

import android.annotation.SuppressLint;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.widget.NestedScrollView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBParameters;
import com.zalretec.dialogs.FileSelector;
import com.zalretec.dialogs.ValueDialogFragment;
import com.zalretec.myclasses.Profile;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.ViewHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static com.zalretec.data.DB_S6.PGN.PGN_ATS;
import static com.zalretec.data.DB_S6.PGN.PGN_CMD;
import static com.zalretec.data.DB_S6.PGN.PGN_CMD_ANSWER_TESTING;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_CALIBR;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_LEVEL_VOLUME_FUEL_TANK_NF;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_SETTINGS_BASE;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_TT;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_TT_ATS;
import static com.zalretec.data.DB_S6.PGN.PGN_FLOW_PARAM_4K;
import static com.zalretec.data.DB_S6.PGN.PGN_KFT_VOL;
import static com.zalretec.data.DB_S6.PGN.PGN_TEST_DUT;
import static com.zalretec.data.DB_S6.PGN.PGN_UNIT_LIST;

/**
 * Fragment screen on top of FrBase that listens to its own buttons and radio buttons; data kept in
 * fields outlives a recreated view, and onCreateView rebuilds the tables and button states from
 * it.
 */
public class Fr_ATS extends FrBase implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes given to ValueDialogFragment through setTargetFragment; onActivityResult
     * receives them back as rq to tell the tank-volume dialog from the length dialog.
     */
    private static final byte REQUEST_TANK_VOLUME = 21;
    private static final byte REQUEST_DUT_LENGTH = 22;

    /**
     * Bit values tested against atsMask, which comes from byte 6 of PGN_ATS; a set DUT bit
     * disables the sensor-related buttons and a set DFM bit disables volume reset.
     */
    private static final int ATS_MASK_DFM_OFF = 1;
    private static final int ATS_MASK_DUT_OFF = 2;
    private static final int ATS_MASK_TT_INVALID = 8;

    /**
     * Scroll modes for scrollTable; only SCROLL_DOWN jumps to the bottom, so SCROLL_NONE and
     * SCROLL_UP both end at the top of the table.
     */
    private static final byte SCROLL_DOWN = -1;
    private static final byte SCROLL_NONE = 0;
    private static final byte SCROLL_UP = 1;

    /**
     * Indexes shared by tarTablesList, tableLayouts, nsW_calibrationTables and the tabs of
     * tabHostTable, which are added in this same order; TABLE_COUNT bounds loops and showChild.
     */
    private static final byte TABLE_DUTE = 0;
    private static final byte TABLE_ATS2 = 1;
    private static final byte TABLE_FILE = 2;
    private static final byte TABLE_COUNT = 3;

    /**
     * One list per table index, created up front so get(0..2) always succeeds; the lists are
     * cleared and refilled in place, so loadTableFromFile can be handed the file list itself to
     * fill.
     */
    private final ArrayList<ArrayList<MyType.localTTar>> tarTablesList = new ArrayList<ArrayList<MyType.localTTar>>() {{
        add(new ArrayList<>());
        add(new ArrayList<>());
        add(new ArrayList<>());
    }};
    /**
     * Resource arrays loaded in onCreateView; the two mask arrays give the text for a cleared and
     * a set status bit, and atsModeArray is indexed by the two-bit mode from PGN_ATS and also
     * labels the first tab.
     */
    private String[] atsMaskArrayNeg;
    private String[] atsMaskArrayPos;
    private String[] atsModeArray;
    /**
     * Holds the raw bytes of the PGNs registered in getPGNProfileList; analysePGN stores replies
     * here and showProfileData replays them.
     */
    private final Profile atsProfile = new Profile();
    private TabHost tabHostTable;
    private TableLayout[] tableLayouts;
    private NestedScrollView[] nsW_calibrationTables;
    private GraphView graph;
    /**
     * Selected tab indexes kept in fields so a recreated view reopens the same outer and table
     * tabs.
     */
    private byte currentTab = 0;
    private byte currentTabTable = 0;
    private ViewFlipper viewFlipper;
    /**
     * Starts at -1, meaning no PGN_ATS frame yet, so onCreateView must check it before indexing
     * atsModeArray, and the first frame always counts as a mode change.
     */
    private byte atsMode = -1; //calibration mode from PGN -2243
    private byte atsMask = 0; //status mask from PGN -2243
    private ScrollView sW_autoCalibration;
    private Button but_setFull;
    private Button but_setEmpty;
    private Button but_setLen;
    private TextView but_setTankVolume;
    private Button but_setPrepare;
    private Button but_setStart;
    private Button but_saveToUnit;
    private Button but_loadFile;
    private Button but_resetVolume;

    private ImageButton but_tableExpand;
    /**
     * While a full/empty calibration command awaits its answer, setViewEnabled leaves the full and
     * empty buttons disabled; answer code 0 or 1 clears it.
     */
    private boolean flDUTCalibr;
    /**
     * Same lock for the length button while command 4 awaits its answer.
     */
    private boolean flSetLen;
    /**
     * Set after a tank-volume write so PGN_ATS frames do not overwrite the entered value; cleared
     * when the write of PGN_KFT_VOL is reported back.
     */
    private boolean flSetTankVolume;
    /**
     * Last seen state of the DUT-off bit; a change in either direction triggers a reread of the
     * device data.
     */
    private boolean isDUTDisconnected;
    /**
     * Result of checkCalTable for the file table only; it gates uploading that table to the unit.
     */
    private boolean isTableCorrect;
    private TextView tV_valSerialNumber;
    private TextView tV_valModel;
    private TextView tV_valProductLine;
    private TextView tV_valFWVersion;
    private TextView tV_valS6Address;
    private TextView tV_level;
    private TextView tV_volume;
    private TextView tV_valFreq;
    private TextView tV_valFreqEmpty;
    private TextView tV_valFreqFull;
    private TextView tV_valFLSLength;
    private TextView tV_atsMode;
    private TextView tV_valTankVolume;
    private TextView tV_fuelUsed;
    private TextView tV_valFuelTankLevelNF;
    private TextView tV_valFuelTankVolumeNF;
    private TextView tV_valFuelLevelNF;
    private TextView tV_valFuelRate;
    private ProgressBar progressCalibration;
    private TextView[] tV_status;
    /**
     * Tar type from bits 2-3 of PGN_ATS byte 7. The start value 3 is not below the two radio
     * buttons, so the mode group stays hidden until a frame reports 0 or 1.
     */
    private byte tarType = 3;
    private LinearLayout lL_tarModes;
    private RadioButton[] rB_tarModes;
    /**
     * True between a user's radio choice and the answer to command 10; while set, incoming frames
     * do not check radio buttons.
     */
    private boolean flSetTarType;
    /**
     * Lets addPGN2Queue read the profile PGNs only on its first call for this instance.
     */
    private boolean isStartFirstTime = true;
    final String fileFilter;

    /**
     * Sets the file extension used by both file dialogs and the title and layout fields that
     * FrBase uses.
     */
    public Fr_ATS() {
        fileFilter = ".ttr";
        title = R.string.FM_ATS;
        layout = R.layout.fr_ats;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout; the fields set in initViews, such as tabHostTable,
        // must exist before initTabsCalTable runs below.
        View fr_ats = super.onCreateView(inflater, container, savedInstanceState);
        // Loaded before initTabs, which uses atsModeArray[0] as the first tab label.
        atsMaskArrayNeg = getResources().getStringArray(R.array.ats_atsMaskArrayNeg);
        atsMaskArrayPos = getResources().getStringArray(R.array.ats_atsMaskArrayPos);
        atsModeArray = getResources().getStringArray(R.array.ats_atsModeArray);

        initTabs(fr_ats);
        initTabsCalTable(fr_ats);

        // Rebuilds all three tables from data kept in fields; scroll is false so no invalid-table
        // toast appears just because the view was recreated.
        for (byte i = 0; i < TABLE_COUNT; i++) {
            updateTableLayout(i, false);
        }
        setViewEnabled();
        // Modes 1 and 2 show the progress bar and turn the prepare button into a finish button;
        // the same rule is applied in analysePGN when the mode changes.
        ViewHandler.setVisibility(progressCalibration, atsMode == 2 || atsMode == 1 ? View.VISIBLE : View.GONE);
        ViewHandler.textViewSetText(but_setPrepare, getString(atsMode == 2 || atsMode == 1 ? R.string.ats_finish : R.string.ats_setPrepare));
        if (atsModeArray != null && atsMode >= 0)
            ViewHandler.textViewSetText(tV_atsMode, atsModeArray[atsMode]);
        return fr_ats;
    }

    @Override
    public void addPGN2Queue() {

        // The profile PGNs are static device data, so they are queued once instead of on every
        // call.
        if (isStartFirstTime) {
            isStartFirstTime = false;

            for (short parameter : atsProfile.getPGNList()) {
                readPGN(parameter);
            }
        }
        readPGN(PGN_ATS);
        readPGN(PGN_FLOW_PARAM_4K);
        // In mode 1 only the ATS table is polled alongside status and flow. Otherwise the counter
        // staggers slower reads: values 1, 11, 21 queue calibration data and 9, 19, 29 queue the
        // DUT table, so each is read once per ten calls. The counter only advances outside mode 1.
        if (atsMode == 1)
            readPGN(PGN_DUT_TT_ATS);
        else {
            readPGN(PGN_TEST_DUT);
            readPGN(PGN_DUT_LEVEL_VOLUME_FUEL_TANK_NF);
            if (((requestCounter - 1) % 10) == 0)
                readPGN(PGN_DUT_CALIBR);
            else if (((requestCounter + 1) % 10) == 0)
                readPGN(PGN_DUT_TT);
            requestCounter++;
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void analysePGN(MyType.TMessage message) {

        // Only read replies are decoded; for writes, only the PGN_KFT_VOL confirmation is handled,
        // at the end. Most cases check the exact payload length first and leave the views
        // unchanged on any other length.
        if (message.cmd == MyConst.Const.CMD_READ_PGN) {
            switch (message.pgn) {
                case PGN_DUT_SETTINGS_BASE:
                    if (message.data.length == 7) {

                        // Bytes 4-5 hold the length; 0xFAFF and above mean no value and show as
                        // "--".
                        long flsLength = Common.fromByteArray(message.data, 4, 6);
                        String s = (flsLength < 0xFAFF) ? String.format(Locale.US, "%d", flsLength) : "--";
                        ViewHandler.textViewSetText(tV_valFLSLength, s);
                        atsProfile.setPGNData(message.pgn, message.data, false);
                        // The length becomes the progress maximum, which PGN_ATS fills with level
                        // / 10. For example, a length of 700 and a level of 3500 put the bar at
                        // 350 of 700, halfway.
                        if (progressCalibration.getMax() != flsLength) {
                            progressCalibration.setMax((int) flsLength);
                        }
                    }
                    break;
                case PGN_DUT_TT:
                case PGN_DUT_TT_ATS:
                    // 241 bytes are a row count plus 60 rows of 4 bytes. The count byte is signed,
                    // so counts of 128 and above read as negative and are rejected, like counts
                    // above 60.
                    if (message.data.length == 241 && (message.data[0] >= 0 && message.data[0] <= 60)) {

                        ArrayList<MyType.localTTar> localTable = new ArrayList<>(message.data[0]);
                        // Row i starts at offset 1 + 4i: two bytes of level, then two of volume;
                        // row 2, for example, uses bytes 9-10 and 11-12.
                        for (short i = 0, offset = 1; i < message.data[0]; i++, offset += 4) {
                            int level = (int) Common.fromByteArray(message.data, offset, offset + 2);
                            int volume = (int) Common.fromByteArray(message.data, offset + 2, offset + 4);
                            localTable.add(new MyType.localTTar(level, volume));
                        }
                        byte tabNum = (byte) (message.pgn == PGN_DUT_TT ? TABLE_DUTE : TABLE_ATS2);
                        // The table and its views are only rebuilt when the rows differ, so
                        // repeated identical frames cost nothing and do not move the scroll
                        // position.
                        if (!compareTables(tabNum, localTable)) {
                            byte scrollMode = SCROLL_NONE;
                            // When both old and new tables have rows and the last row of the ATS
                            // table changed, the view follows the newest point at the bottom;
                            // every other change scrolls to the top.
                            if (localTable.size() > 0 && tarTablesList.get(tabNum).size() > 0) {
                                float lastLengthOld = tarTablesList.get(tabNum).get(tarTablesList.get(tabNum).size() - 1).level;
                                float lastVolumeOld = tarTablesList.get(tabNum).get(tarTablesList.get(tabNum).size() - 1).volume;
                                float lastLengthNew = localTable.get(localTable.size() - 1).level;
                                float lastVolumeNew = localTable.get(localTable.size() - 1).volume;
                                if ((lastLengthNew != lastLengthOld || lastVolumeNew != lastVolumeOld) && tabNum == TABLE_ATS2)
                                    scrollMode = SCROLL_DOWN;
                                else
                                    scrollMode = SCROLL_UP;
                            }
                            tarTablesList.get(tabNum).clear();
                            tarTablesList.get(tabNum).addAll(localTable);
                            updateTableLayout(tabNum, true);
                            scrollTable(tabNum, scrollMode);
                        }
                        // Stored even when unchanged, so showProfileData always has the latest
                        // bytes.
                        atsProfile.setPGNData(message.pgn, message.data, false);
                    }
                    break;
                case PGN_DUT_CALIBR:
                    if (message.data.length == 8) {

                        // Frequencies arrive in thousandths and are shown with one decimal; a raw
                        // 123456 becomes "123.5". 0xFAFFFFFF and above mean no value.
                        long freqEmpty = Common.fromByteArray(message.data, 0, 4);
                        String s = (freqEmpty < 0xFAFFFFFFL) ? String.format(Locale.US, "%.1f", freqEmpty * 0.001f) : "--";
                        ViewHandler.textViewSetText(tV_valFreqEmpty, s);
                        long freqFull = Common.fromByteArray(message.data, 4, 8);
                        s = (freqFull < 0xFAFFFFFFL) ? String.format(Locale.US, "%.1f", freqFull * 0.001f) : "--";
                        ViewHandler.textViewSetText(tV_valFreqFull, s);
                        atsProfile.setPGNData(message.pgn, message.data, false);
                    }
                    break;
                case PGN_DUT_LEVEL_VOLUME_FUEL_TANK_NF:
                    if (message.data.length == 8) {

                        // The two 2-byte values are in tenths and the 1-byte value in steps of
                        // 0.4, with 0xFF meaning no value; a raw 250 shows as "100.0". These
                        // readings change often and are not stored in the profile.
                        long calFuelTankVolume = Common.fromByteArray(message.data, 0, 2);
                        String s = (calFuelTankVolume < 0xFAFF) ? String.format(Locale.US, "%.1f", calFuelTankVolume * 0.1f) : "--";
                        ViewHandler.textViewSetText(tV_valFuelTankLevelNF, s);
                        long fuelLevel_CompleteFuelTank = Common.fromByteArray(message.data, 2, 4);
                        s = (fuelLevel_CompleteFuelTank < 0xFAFF) ? String.format(Locale.US, "%.1f", fuelLevel_CompleteFuelTank * 0.1f) : "--";
                        ViewHandler.textViewSetText(tV_valFuelTankVolumeNF, s);
                        long fuelLevel_NotFiltered = Common.fromByteArray(message.data, 4, 5);
                        s = (fuelLevel_NotFiltered < 0xFF) ? String.format(Locale.US, "%.1f", fuelLevel_NotFiltered * 0.4f) : "--";
                        ViewHandler.textViewSetText(tV_valFuelLevelNF, s);
                    }
                    break;
                case PGN_CMD_ANSWER_TESTING:
                    // the command is still being processed, ask again
                    if (message.data[1] == 3) {
                        readPGN(PGN_CMD_ANSWER_TESTING);
                        break;
                    }
                    // Byte 0 echoes the command code and byte 1 the status; 0 is success and any
                    // other value except 3 is treated as failure. Codes 5, 6 and 9 have no case,
                    // so their answers only end the polling.
                    boolean flSuccess = message.data[1] == 0;
                    switch (message.data[0]) {
                        case 0:
                        case 1:
                            if (getActivity() != null)
                                Common.showToast(getActivity(), flSuccess ? R.string.toast_calComplete : R.string.toast_calFail, Toast.LENGTH_SHORT);
                            ViewHandler.viewSetEnable(but_setFull, true);
                            ViewHandler.viewSetEnable(but_setEmpty, true);
                            flDUTCalibr = false;
                            break;
                        case 4:
                            if (getActivity() != null)
                                Common.showToast(getActivity(), flSuccess ? R.string.toast_setLenSuccess : R.string.toast_setLenFail, Toast.LENGTH_SHORT);
                            // A successful length change is read back so the length text and
                            // progress maximum show what the device stored.
                            if (flSuccess)
                                readPGN(PGN_DUT_SETTINGS_BASE);
                            ViewHandler.viewSetEnable(but_setLen, true);
                            flSetLen = false;
                            break;
                        case 7:
                        case 8:
                            if (getActivity() != null)
                                Common.showToast(getActivity(), flSuccess ? R.string.toast_ttSaved : R.string.toast_ttSaveFail, Toast.LENGTH_SHORT);
                            break;
                        case 10:
                            if (getActivity() != null) {
                                Common.showToast(getActivity(), flSuccess ? R.string.toast_calModeChanged : R.string.toast_calModeChangeError, Toast.LENGTH_SHORT);
                            }
                            // Clearing the flag lets later -2243 frames drive
                            // the radio buttons again.
                            flSetTarType = false;
                            ViewHandler.viewSetEnable(lL_tarModes, true);
                            break;
                    }
                    break;
                case PGN_FLOW_PARAM_4K:
                    if (message.data.length == 8) {

                        // The rate is sent with an offset of 2147483647 and a scale of 0.01; a raw
                        // 2147483747 shows as "1.00".
                        long fuelRate = Common.fromByteArray(message.data, 0, 4);
                        String s = (fuelRate < 0xFAFFFFFFL) ? String.format(Locale.US, "%.2f", (float) (fuelRate - 2147483647) * 0.01f) : "--";
                        ViewHandler.textViewSetText(tV_valFuelRate, s);
                    }
                    break;
                case PGN_UNIT_LIST:
                    if (message.data.length == 60) {

                        // A zero first byte means no unit is listed, so all five fields show "--".
                        // The text fields sit at bytes 17-32, 33-48 and 49-56 (copyOfRange
                        // excludes its end), and the address is byte 57.
                        ViewHandler.textViewSetText(tV_valProductLine, message.data[0] == 0x00 ? "--" : DBParameters.getSpnTextValueString(getDBManager(), message.pgn, 521123, 1, message.data));
                        ViewHandler.textViewSetText(tV_valModel, message.data[0] == 0 ? "--" : Common.getStringFromByteArray(Arrays.copyOfRange(message.data, 17, 33)));
                        ViewHandler.textViewSetText(tV_valSerialNumber, message.data[0] == 0 ? "--" : Common.getStringFromByteArray(Arrays.copyOfRange(message.data, 33, 49)));
                        ViewHandler.textViewSetText(tV_valFWVersion, message.data[0] == 0 ? "--" : Common.getStringFromByteArray(Arrays.copyOfRange(message.data, 49, 57)));
                        ViewHandler.textViewSetText(tV_valS6Address, message.data[0] == 0 ? "--" : String.valueOf(message.data[57]));
                        atsProfile.setPGNData(message.pgn, message.data, false);
                    }
                    break;
                case PGN_ATS:
                    if (message.data.length == 8) {

                        long dutLevel = Common.fromByteArray(message.data, 0, 2);
                        // The progress bar works in the same units as the length from
                        // PGN_DUT_SETTINGS_BASE, hence the division by ten.
                        ViewHandler.setProgress(progressCalibration, (int) (dutLevel / 10));
                        String s = (dutLevel < 0xFAFF) ? String.format(Locale.US, "%.1f", dutLevel * 0.1f) : "--";
                        ViewHandler.textViewSetText(tV_level, s);
                        ViewHandler.textViewSetText(tV_level, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521023, 0, message.data, 1, false));
                        // The same volume string feeds both the volume and the fuel-used views.
                        String fuelVolumeS = DBParameters.getSpnValueString(getDBManager(), message.pgn, 521024, 1, message.data, 1, false);
                        ViewHandler.textViewSetText(tV_volume, fuelVolumeS);
                        ViewHandler.textViewSetText(tV_fuelUsed, fuelVolumeS);
                        if (!flSetTankVolume)
                            ViewHandler.textViewSetText(tV_valTankVolume, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521033, 2, message.data, 1, false));
                        // Bit i of this byte colours status line i in showMask.
                        atsMask = (byte) Common.fromByteArray(message.data, 6, 7);
                        showMask(atsMask);
                        boolean flDUT_dfm = (atsMask & ATS_MASK_DUT_OFF) > 0;
                        // The first frame with the DUT bit clear matches the initial false and
                        // triggers nothing.
                        if (isDUTDisconnected != flDUT_dfm) {
                            isDUTDisconnected = flDUT_dfm;
                            readPGN(PGN_UNIT_LIST);
                            readPGN(PGN_DUT_CALIBR);
                            readPGN(PGN_DUT_SETTINGS_BASE);
                            readPGN(PGN_DUT_TT);
                        }
                        // Byte 7 packs the mode in bits 0-1 and the tar type in bits 2-3; a value
                        // of 0x05 gives mode 1 and tar type 1.
                        byte newAtsMode = (byte) (message.data[7] & 0x03);
                        if (atsModeArray != null && atsMode != newAtsMode) {
                            ViewHandler.textViewSetText(tV_atsMode, atsModeArray[newAtsMode]);
                            Common.showToast(getActivity(), atsModeArray[newAtsMode], Toast.LENGTH_LONG);
                        }
                        // On any mode change, including the first frame after the -1 start, the
                        // ATS table is reread and the progress bar and prepare text follow the new
                        // mode.
                        if (atsMode != newAtsMode) {
                            readPGN(PGN_DUT_TT_ATS);
                            ViewHandler.setVisibility(progressCalibration, newAtsMode == 2 || newAtsMode == 1 ? View.VISIBLE : View.GONE);
                            ViewHandler.textViewSetText(but_setPrepare, getString(newAtsMode == 2 || newAtsMode == 1 ? R.string.ats_finish : R.string.ats_setPrepare));
                        }
                        atsMode = newAtsMode;
                        // Runs after atsMode is updated so button states match this frame.
                        setViewEnabled();
                        byte newTarType = (byte) ((message.data[7] >> 2) & 0x03);
                        // tarType is updated before setChecked, so the onCheckedChanged call it
                        // fires sees no difference and sends no command. Types 2 and 3 hide the
                        // radio group.
                        if (newTarType != tarType) {
                            tarType = newTarType;
                            ViewHandler.setVisibility(lL_tarModes, tarType < rB_tarModes.length);
                            if (tarType < rB_tarModes.length && !flSetTarType) {
                                rB_tarModes[tarType].setChecked(true);
                            }
                        }
                    }
                    break;
                case PGN_TEST_DUT:
                    if (message.data.length == 12) {

                        long freqCalibrationDUTValue = Common.fromByteArray(message.data, 0, 4);
                        String s = (freqCalibrationDUTValue < 0xFAFFFFFFL) ? String.format(Locale.US, "%.1f", freqCalibrationDUTValue * 0.001f) : "--";
                        ViewHandler.textViewSetText(tV_valFreq, s);
                    }
                    break;
            }
        } else if (message.cmd == MyConst.Const.CMD_WRITE_PGN && message.pgn == PGN_KFT_VOL) {
            // The unit has taken the new tank volume, so later PGN_ATS frames may show it again.
            flSetTankVolume = false;
        }
    }

    @Override
    public void setLocaleText(View view) {
        // Static data that comes over PGN -2282
        setSPNTextViewName(521120, view.findViewById(R.id.tV_ats_SPNSerialNumber), "", false);
        setSPNTextViewName(521345, view.findViewById(R.id.tV_ats_SPNModel), "", false);
        setSPNTextViewName(521123, view.findViewById(R.id.tV_ats_SPNProductLine), "", false);
        setSPNTextViewName(521121, view.findViewById(R.id.tV_ats_SPNFWVersion), "", false);
        setSPNTextViewName(521188, view.findViewById(R.id.tV_ats_SPNS6Address), "", false);

        // FLS length and tank volume
        setSPNTextViewName(521093, view.findViewById(R.id.tV_ats_SPNFLSLength), "", true);
        setSPNTextViewName(521033, view.findViewById(R.id.tV_ats_SPNTankVolume), "", true);

        // Data that comes over PGN -2449
        setPGNTextViewName(PGN_DUT_LEVEL_VOLUME_FUEL_TANK_NF, view.findViewById(R.id.tV_ats_PGNLevelVolumeFuelTank));
        setSPNTextViewName(521023, view.findViewById(R.id.tV_ats_SPNFuelTankLevelNF), "", true);
        setSPNTextViewName(521024, view.findViewById(R.id.tV_ats_SPNFuelTankVolumeNF), "", true);
        setSPNTextViewName(96, view.findViewById(R.id.tV_ats_SPNFuelLevelNF), "", true);

        // Frequency of DUT
        setSPNTextViewName(521440, view.findViewById(R.id.tV_ats_SPNFrequency), "", true);
        ViewHandler.textViewSetText(view.findViewById(R.id.tV_ats_SPNFrequencyEmpty), DBParameters.getSpnSpecifier(getDBManager(), PGN_DUT_CALIBR, 521440, 0) + ":");     // from PGN -2460
        ViewHandler.textViewSetText(view.findViewById(R.id.tV_ats_SPNFrequencyFull), DBParameters.getSpnSpecifier(getDBManager(), PGN_DUT_CALIBR, 521440, 32) + ":");     // from PGN -2460

        // Fuel rate, SPN 183
        setSPNTextViewName(183, view.findViewById(R.id.tV_ats_SPNFuelRate), "", true);

        setSPNTextViewName(521641, view.findViewById(R.id.tV_ats_SPNTarMode), "", false);
        // Radio labels come from the database slot names of the same SPN and are only applied when
        // there are enough names for both buttons; otherwise the layout texts stay.
        String[] sArr = getDBLocaleSlotNames(521641);
        if (sArr.length >= rB_tarModes.length)
            for (byte i = 0; i < rB_tarModes.length; i++) {
                rB_tarModes[i].setText(sArr[i]);
            }

    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void initViews(View view) {

        graph = view.findViewById(R.id.gV_ats_calibrGraph);
        // Array order matches TABLE_DUTE, TABLE_ATS2 and TABLE_FILE, the indexes every table
        // method uses.
        tableLayouts = new TableLayout[]{view.findViewById(R.id.tL_ats_calibrationTableDUT), view.findViewById(R.id.tL_ats_calibrationTableATS), view.findViewById(R.id.tL_ats_calibrationTableFile)};
        nsW_calibrationTables = new NestedScrollView[]{view.findViewById(R.id.nsW_ats_calibrationTableDUT), view.findViewById(R.id.nsW_ats_calibrationTableATS), view.findViewById(R.id.nsW_ats_calibrationTableFile)};
        tV_valSerialNumber = view.findViewById(R.id.tV_ats_ValSerialNumber);
        tV_valModel = view.findViewById(R.id.tV_ats_ValModel);
        tV_valProductLine = view.findViewById(R.id.tV_ats_ValProductLine);
        tV_valFWVersion = view.findViewById(R.id.tV_ats_ValFWVersion);
        tV_valS6Address = view.findViewById(R.id.tV_ats_ValS6Address);
        tV_level = view.findViewById(R.id.tV_ats_level);
        tV_volume = view.findViewById(R.id.tV_ats_volume);
        tV_valFreq = view.findViewById(R.id.tV_ats_ValFrequency);
        tV_valFreqEmpty = view.findViewById(R.id.tV_ats_ValFrequencyEmpty);
        tV_valFreqFull = view.findViewById(R.id.tV_ats_ValFrequencyFull);
        but_setFull = view.findViewById(R.id.but_ats_full);
        but_setFull.setOnClickListener(this);
        but_setEmpty = view.findViewById(R.id.but_ats_empty);
        but_setEmpty.setOnClickListener(this);
        but_setLen = view.findViewById(R.id.but_ats_setLen);
        but_setLen.setOnClickListener(this);
        tV_valFLSLength = view.findViewById(R.id.tV_ats_ValFLSLength);
        tV_atsMode = view.findViewById(R.id.tV_ats_calibrationStatusVal);
        tV_valTankVolume = view.findViewById(R.id.tV_ats_ValTankVolume);
        but_setTankVolume = view.findViewById(R.id.but_ats_setTankVolume);
        but_setTankVolume.setOnClickListener(this);
        but_setPrepare = view.findViewById(R.id.but_ats_setPrepare);
        but_setStart = view.findViewById(R.id.but_ats_setStart);
        but_saveToUnit = view.findViewById(R.id.but_ats_saveToUnit);
        but_setPrepare.setOnClickListener(this);
        but_setStart.setOnClickListener(this);
        but_saveToUnit.setOnClickListener(this);
        but_resetVolume = view.findViewById(R.id.but_ats_resetVolume);
        but_resetVolume.setOnClickListener(this);
        tV_fuelUsed = view.findViewById(R.id.tV_ats_ValFuelUsed);
        tV_valFuelTankLevelNF = view.findViewById(R.id.tV_ats_ValFuelTankLevelNF);
        tV_valFuelTankVolumeNF = view.findViewById(R.id.tV_ats_ValFuelTankVolumeNF);
        tV_valFuelLevelNF = view.findViewById(R.id.tV_ats_ValFuelLevelNF);
        but_loadFile = view.findViewById(R.id.but_ats_load);
        but_loadFile.setOnClickListener(this);
        view.findViewById(R.id.but_ats_save).setOnClickListener(this);
        but_tableExpand = view.findViewById(R.id.but_ats_tableExpand);
        but_tableExpand.setOnClickListener(this);
        sW_autoCalibration = view.findViewById(R.id.sW_ats_autoCalibration);
        tabHostTable = view.findViewById(R.id.tH_calTable);
        tV_valFuelRate = view.findViewById(R.id.tV_ats_ValFuelRate);
        progressCalibration = view.findViewById(R.id.progressBarCalibration);
        // The same green as showMask uses for a cleared status bit.
        progressCalibration.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF00E000"), PorterDuff.Mode.SRC_IN);
        // Element i shows bit i of atsMask, so the first two line up with ATS_MASK_DFM_OFF and
        // ATS_MASK_DUT_OFF; showMask only writes them when both mask arrays also have this length.
        tV_status = new TextView[]{view.findViewById(R.id.tV_ats_dfmStatus), view.findViewById(R.id.tV_ats_dutStatus), view.findViewById(R.id.tV_ats_voltagePumpStatus), view.findViewById(R.id.tV_ats_calibrationTableStatus), view.findViewById(R.id.tV_ats_pumpStatus)};
        lL_tarModes = view.findViewById(R.id.lL_ats_tarMode);
        // A button's index equals the tar type code it stands for, 0 or 1, which lets analysePGN
        // check rB_tarModes[tarType] directly.
        rB_tarModes = new RadioButton[]{view.findViewById(R.id.rB_ats_tarModeAutomatic), view.findViewById(R.id.rB_ats_tarModeSemiautomatic)};
        for (RadioButton radioButton : rB_tarModes)
            radioButton.setOnCheckedChangeListener(this);
        // Hidden at first because tarType starts at 3.
        ViewHandler.setVisibility(lL_tarModes, tarType < rB_tarModes.length);
    }

    @Override
    protected void initPGNProfileList(Unit unit) {
    }

    @Override
    public ArrayList<Short> getPGNProfileList() {
        // Registers the static PGNs in atsProfile, which addPGN2Queue reads once and
        // showProfileData replays; the list returned is always empty.
        atsProfile.addPGNToProfile(PGN_UNIT_LIST);
        atsProfile.addPGNToProfile(PGN_DUT_CALIBR);
        atsProfile.addPGNToProfile(PGN_DUT_SETTINGS_BASE);
        atsProfile.addPGNToProfile(PGN_DUT_TT);
        atsProfile.addPGNToProfile(PGN_DUT_TT_ATS);
        return new ArrayList<>(0);
    }

    @Override
    public void showProfileData() {
        // Feeds each cached PGN's bytes back through the three-argument analysePGN so the views
        // fill without waiting for the bus.
        for (Short t : atsProfile.getPGNList()) {
            analysePGN(t, (byte) 1, atsProfile.getPGNData(t));
        }
    }

    @Override
    public void onClick(View view) {
        // Code 1 is full and code 0 is empty; both buttons stay disabled until the answer to code
        // 0 or 1 arrives.
        if (view.getId() == R.id.but_ats_full) {
            ViewHandler.viewSetEnable(but_setEmpty, false);
            ViewHandler.viewSetEnable(but_setFull, false);
            flDUTCalibr = true;
            sendCMD((byte) 1);
        } else if (view.getId() == R.id.but_ats_empty) {
            ViewHandler.viewSetEnable(but_setEmpty, false);
            ViewHandler.viewSetEnable(but_setFull, false);
            flDUTCalibr = true;
            sendCMD((byte) 0);
        } else if (view.getId() == R.id.but_ats_setLen) {
            getNewValue(R.id.but_ats_setLen);
        } else if (view.getId() == R.id.but_ats_setTankVolume) {
            getNewValue(R.id.but_ats_setTankVolume);
        } else if (view.getId() == R.id.but_ats_setPrepare) {
            // The same button prepares in modes 0 and 3 and finishes in mode 2, as its label
            // shows; the unit decides what code 5 does in each mode.
            sendCMD((byte) 5);
        } else if (view.getId() == R.id.but_ats_setStart) {
            sendCMD((byte) 6);
        } else if (view.getId() == R.id.but_ats_saveToUnit) {
            // On the file tab the rows themselves are uploaded with code 8; on the ATS tab code 7
            // asks the unit to store its own table. The DUT tab never enables this button.
            if (currentTabTable == TABLE_FILE)
                saveTableToUnit();
            else
                sendCMD((byte) 7);
        } else if (view.getId() == R.id.but_ats_resetVolume) {
            sendCMD((byte) 9);
        } else if (view.getId() == R.id.but_ats_save) {
            but_save_Click();
        } else if (view.getId() == R.id.but_ats_load) {
            but_load_Click();
        } else if (view.getId() == R.id.but_ats_tableExpand) {
            expandTable();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking events are ignored, so only the newly selected button acts, and a choice
        // equal to the current type sends nothing.
        if (isChecked) {
            byte devType;
            if (buttonView.getId() == R.id.rB_ats_tarModeAutomatic)
                devType = 0;
            else if (buttonView.getId() == R.id.rB_ats_tarModeSemiautomatic)
                devType = 1;
            else
                return;
            if (devType != tarType) {
                // Command 0x0A carries the new type in byte 3; the group is disabled and
                // flSetTarType set until the answer to code 10 arrives.
                writePGNFirst(PGN_CMD,
                        new byte[]{
                                (byte) 0x0A,    //cmd
                                (byte) 0x01,
                                (byte) 0x00,
                                (byte) devType, //value
                                0, 0, 0, 0, 0, 0, 0
                        });
                readPGN(PGN_CMD_ANSWER_TESTING);
                ViewHandler.viewSetEnable(lL_tarModes, false);
                // Stored right away so the check in analysePGN does not treat the pending type as
                // a change.
                tarType = devType;
                flSetTarType = true;
            }
        }
    }

    /**
     * Two outer tabs; the listener saves the selected index so a recreated view reopens it.
     */
    private void initTabs(View v) {
        TabHost tabHost = v.findViewById(R.id.tH_ATS);
        tabHost.setup();
        TabHost.TabSpec tab1 = tabHost.newTabSpec("tag1");
        tab1.setIndicator(atsModeArray[0]);
        tab1.setContent(R.id.sW_ats_dutInfo);
        tabHost.addTab(tab1);
        TabHost.TabSpec tab2 = tabHost.newTabSpec("tag2");
        tab2.setIndicator(getString(R.string.tab_ats_calibration));
        tab2.setContent(R.id.sW_ats_autoCalibration);
        tabHost.addTab(tab2);
        tabHost.setCurrentTab(currentTab);
        tabHost.setOnTabChangedListener(s -> currentTab = (byte) tabHost.getCurrentTab());
    }

    /**
     * All three table tabs point at an empty view; the real table is shown by the ViewFlipper in
     * showChild, and the tab order matches the TABLE_ indexes.
     */
    private void initTabsCalTable(View fr_ats) {
        tabHostTable.setup();
        TabHost.TabSpec tab1c = tabHostTable.newTabSpec("tag11");
        tab1c.setIndicator(getString(R.string.tab_ats_calDUT));
        tab1c.setContent(R.id.emptySpace);
        tabHostTable.addTab(tab1c);
        TabHost.TabSpec tab2c = tabHostTable.newTabSpec("tag22");
        tab2c.setIndicator(getString(R.string.FM_ATS));
        tab2c.setContent(R.id.emptySpace);
        tabHostTable.addTab(tab2c);
        TabHost.TabSpec tab3c = tabHostTable.newTabSpec("tag33");
        tab3c.setIndicator(getString(R.string.tab_ats_calFile));
        tab3c.setContent(R.id.emptySpace);
        tabHostTable.addTab(tab3c);
        float tabWidgetTextSize = getResources().getDimension(R.dimen.main_text_size) - 1;
        ViewHandler.setTabWidgetTextSize(tabHostTable, tabWidgetTextSize);
        viewFlipper = fr_ats.findViewById(R.id.vF_ats_table);
        tabHostTable.setOnTabChangedListener(s -> {
            currentTabTable = (byte) tabHostTable.getCurrentTab();
            showChild(currentTabTable);
            drawCurve();
            // Loading is only offered on the file tab, since only that table is filled from files.
            ViewHandler.viewSetEnable(but_loadFile, currentTabTable == TABLE_FILE);
            // Mirrors the save rule in setViewEnabled: the ATS table needs more than one row, and
            // the file table must have passed checkCalTable, with the DUT on and mode 0 or 3.
            ViewHandler.viewSetEnable(but_saveToUnit, currentTabTable != TABLE_DUTE && (atsMask & ATS_MASK_DUT_OFF) == 0 && (atsMode == 0 || atsMode == 3)
                    && ((currentTabTable == TABLE_ATS2 && tarTablesList.get(TABLE_ATS2).size() > 1)
                    || (currentTabTable == TABLE_FILE && isTableCorrect)));
        });
        tabHostTable.setCurrentTab(currentTabTable);
    }

    /**
     * Rows hold a 1-based number, the level and the volume in tenths; a row with level 1234 and
     * volume 5678 shows "123.4" and "567.8". Child i of the layout is list row i, which
     * checkCalTable relies on.
     */
    private void updateTableLayout(byte tabNum, boolean scroll) {
        tableLayouts[tabNum].removeAllViews();
        for (int i = 0; i < tarTablesList.get(tabNum).size(); i++) {
            TableRow.LayoutParams textVievPar = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            int padH = (int) getResources().getDimension(R.dimen.lay_mar);
            textVievPar.setMargins(padH, 0, padH, 0);
            TableRow tempRow = new TableRow(getActivity()); // Create row

            TextView cell0 = new TextView(getActivity());
            cell0.setText(String.valueOf(i + 1));
            cell0.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
            cell0.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            cell0.setLayoutParams(textVievPar);

            TextView cell1 = new TextView(getActivity());
            cell1.setText(String.format(Locale.US, "%.1f", tarTablesList.get(tabNum).get(i).level * 0.1));
            cell1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
            cell1.setLayoutParams(textVievPar);
            cell1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            cell1.setGravity(Gravity.CENTER);

            TextView cell2 = new TextView(getActivity());
            cell2.setText(String.format(Locale.US, "%.1f", tarTablesList.get(tabNum).get(i).volume * 0.1));
            cell2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
            cell2.setLayoutParams(textVievPar);
            cell2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            cell2.setGravity(Gravity.CENTER);

            tempRow.addView(cell0);
            tempRow.addView(cell1);
            tempRow.addView(cell2);
            tableLayouts[tabNum].addView(tempRow, i);
        }
        // scroll is passed on so only real data changes or loads report an invalid table.
        checkCalTable(tabNum, scroll);
        // The graph only shows the selected table, so other tables are not plotted.
        if (tabNum == currentTabTable) {
            drawCurve();
        }
    }

    private void checkCalTable(byte tabNum, boolean scroll) {
        // Runs later on the UI thread via post. Colours are first reset to white (-1) so cells
        // fixed since the last check lose their red.
        tableLayouts[tabNum].post(() -> {

            // An empty table counts as invalid.
            boolean isValid = false;
            if (tarTablesList.get(tabNum).size() > 0) {
                isValid = true;
                for (int i = 0; i < tarTablesList.get(tabNum).size(); i++) {
                    ((TextView) ((TableRow) tableLayouts[tabNum].getChildAt(i)).getChildAt(1)).setTextColor(-1);
                    ((TextView) ((TableRow) tableLayouts[tabNum].getChildAt(i)).getChildAt(2)).setTextColor(-1);
                }
                // Each row is compared with the last accepted value, not with its neighbour, so
                // one bad row does not mark those after it. With volumes 10, 30, 20, 40, only 20
                // turns red, since 40 is still above 30.
                float lengthOld = tarTablesList.get(tabNum).get(0).level;
                float volumeOld = tarTablesList.get(tabNum).get(0).volume;
                // both level and volume have to grow strictly, wrong cells are marked red
                for (int i = 1; i < tarTablesList.get(tabNum).size(); i++) {
                    if (tarTablesList.get(tabNum).get(i).volume <= volumeOld) {
                        ((TextView) ((TableRow) tableLayouts[tabNum].getChildAt(i)).getChildAt(2)).setTextColor(Color.RED);
                        isValid = false;
                    } else
                        volumeOld = tarTablesList.get(tabNum).get(i).volume;

                    if (tarTablesList.get(tabNum).get(i).level <= lengthOld) {
                        ((TextView) ((TableRow) tableLayouts[tabNum].getChildAt(i)).getChildAt(1)).setTextColor(Color.RED);
                        isValid = false;
                    } else
                        lengthOld = tarTablesList.get(tabNum).get(i).level;
                }
            }
            // Only the file table's result is kept, since only it gates an upload.
            if (tabNum == TABLE_FILE) isTableCorrect = isValid;
            if (!isValid && scroll)
                Common.showToast(getActivity(), getString(R.string.toast_incorrectTable), Toast.LENGTH_SHORT);
        });
    }

    /**
     * Returns true only for the same number of rows with equal level and volume in each; the
     * values are compared with equals, not by reference.
     */
    private boolean compareTables(byte tabNum, ArrayList<MyType.localTTar> localTable) {

        if (tarTablesList.get(tabNum).size() != localTable.size())
            return false;
        for (int i = 0; i < tarTablesList.get(tabNum).size(); i++)
            if (!(localTable.get(i).level.equals(tarTablesList.get(tabNum).get(i).level)
                    && localTable.get(i).volume.equals(tarTablesList.get(tabNum).get(i).volume)))
                return false;
        return true;
    }

    private void scrollTable(byte tabNum, byte scrollMode) {
        // Posted so the scroll runs after the current pass that rebuilt the rows.
        nsW_calibrationTables[tabNum].post(() -> {
            if (scrollMode == SCROLL_DOWN)
                nsW_calibrationTables[tabNum].fullScroll(View.FOCUS_DOWN);
            else {
                nsW_calibrationTables[tabNum].fullScroll(View.FOCUS_UP);
            }
        });
    }

    private void drawCurve() {
        double lengthD, volumeD;
        int countSeries = 0;
        try {
            ArrayList<MyType.localTTar> temList = tarTablesList.get(currentTabTable);
            graph.removeAllSeries();
            int startSeries = 0;
            while (startSeries < temList.size()) {

                // a series lasts while the level keeps growing
                int endSeries = startSeries;
                while (endSeries < temList.size() - 1 && temList.get(endSeries).level < temList.get(endSeries + 1).level)
                    endSeries++;
                DataPoint[] dataPoints = new DataPoint[endSeries - startSeries + 1];
                for (int i = startSeries, j = 0; j < dataPoints.length; i++, j++) {
                    lengthD = temList.get(i).level;
                    lengthD *= 0.1;
                    volumeD = temList.get(i).volume;
                    volumeD *= 0.1;
                    dataPoints[j] = new DataPoint(lengthD, volumeD);
                }
                graph.addSeries(new LineGraphSeries<>(dataPoints));
                startSeries = endSeries + 1;
                countSeries++;
                // points not above the end of the series are drawn as single red points
                while (startSeries < temList.size() && temList.get(startSeries).level <= temList.get(endSeries).level) {
                    lengthD = temList.get(startSeries).level;
                    lengthD *= 0.1;
                    volumeD = temList.get(startSeries).volume;
                    volumeD *= 0.1;
                    PointsGraphSeries<DataPoint> serPoint = new PointsGraphSeries<>(new DataPoint[]{new DataPoint(lengthD, volumeD)});
                    serPoint.setShape(PointsGraphSeries.Shape.POINT);
                    serPoint.setSize(5);
                    serPoint.setColor(Color.RED);
                    graph.addSeries(serPoint);
                    startSeries++;
                }
            }
        } catch (Exception ignored) {
            graph.removeAllSeries();
        }
        // The axis bounds come from the first and last rows: with first level 10 and last 40 the x
        // range is 0.9 to 4.1. An empty table draws nothing and leaves the viewport as it was.
        if (countSeries > 0) {
            graph.getViewport().setXAxisBoundsManual(true);
            graph.getViewport().setMinX(tarTablesList.get(currentTabTable).get(0).level * 0.1 - 0.1);
            graph.getViewport().setMaxX(tarTablesList.get(currentTabTable).get(tarTablesList.get(currentTabTable).size() - 1).level * 0.1 + 0.1);
            graph.getViewport().setYAxisBoundsManual(true);
            graph.getViewport().setMinY(tarTablesList.get(currentTabTable).get(0).volume * 0.1 - 1);
            graph.getViewport().setMaxY(tarTablesList.get(currentTabTable).get(tarTablesList.get(currentTabTable).size() - 1).volume * 0.1 + 0.1);
        }
    }

    private void sendCMD(byte cmd) {
        // The code goes in byte 0 of an 11-byte payload, and the answer read then follows it until
        // the status is no longer 3.
        writePGNFirst(PGN_CMD,
                new byte[]{
                        cmd, //cmd
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                });
        readPGN(PGN_CMD_ANSWER_TESTING);
    }

    private void showMask(byte atsMask) {
        if (atsMaskArrayPos != null && atsMaskArrayNeg != null && tV_status != null
                && atsMaskArrayPos.length == atsMaskArrayNeg.length && tV_status.length == atsMaskArrayNeg.length) {
            for (int i = 0; i < tV_status.length; i++) {
                boolean flValue = ((1 << i) & atsMask) > 0;
                tV_status[i].setText(flValue ? atsMaskArrayNeg[i] : atsMaskArrayPos[i]);
                tV_status[i].setTextColor(flValue ? Color.RED : 0xFF00E000);
            }
        }
    }

    /**
     * Mode 1 locks the calibration, length, tank-volume and tar-mode controls; start and volume
     * reset need mode 0, prepare needs mode 2 or 3. Before any frame (mode -1, mask 0) the
     * controls not tied to a specific mode are enabled.
     */
    private void setViewEnabled() {
        boolean flCalibrationStatus = atsMode == 1;
        boolean flStartStatus = atsMode == 0;
        boolean flDUT_on = (atsMask & ATS_MASK_DUT_OFF) == 0;
        // Buttons waiting for a command answer are left as they are so a frame cannot re-enable
        // them early.
        if (!flDUTCalibr) {
            ViewHandler.viewSetEnable(but_setEmpty, !flCalibrationStatus && flDUT_on);
            ViewHandler.viewSetEnable(but_setFull, !flCalibrationStatus && flDUT_on);
        }
        if (!flSetLen) {
            ViewHandler.viewSetEnable(but_setLen, !flCalibrationStatus && flDUT_on);
        }
        ViewHandler.viewSetEnable(but_resetVolume, flStartStatus && (atsMask & ATS_MASK_DFM_OFF) == 0);
        ViewHandler.viewSetEnable(but_setTankVolume, !flCalibrationStatus);
        ViewHandler.viewSetEnable(but_setPrepare, atsMode == 2 || atsMode == 3);
        ViewHandler.viewSetEnable(but_setStart, flStartStatus);
        ViewHandler.viewSetEnable(but_saveToUnit, currentTabTable != TABLE_DUTE && flDUT_on && (flStartStatus || atsMode == 3)
                && ((currentTabTable == TABLE_ATS2 && tarTablesList.get(TABLE_ATS2).size() > 1)
                || (currentTabTable == TABLE_FILE && isTableCorrect)));
        ViewHandler.viewSetEnable(lL_tarModes, !flCalibrationStatus);
    }

    private void but_save_Click() {
        // Tables of one row or none are refused; the callback looks up the selected table when the
        // file is chosen, not when the dialog opens.
        if (tarTablesList.get(currentTabTable).size() > 1) {
            FileSelector.OnHandleFileListener callBack = s -> saveTableToFile(tarTablesList.get(currentTabTable), s);
            FileSelector reader = new FileSelector(getActivity(),
                    FileSelector.FileOperation.SAVE, callBack, Common.getFileLocation(getActivity()), "", fileFilter);
            reader.show();

        } else
            Common.showToast(getActivity(), R.string.toast_shortTable, Toast.LENGTH_LONG);
    }

    private void but_load_Click() {
        FileSelector.OnHandleFileListener callBack = selection -> {
            // Only the file table is filled from disk; on success it is redrawn with scroll true,
            // so an invalid file gets a toast, and it is shown from the top.
            if (loadTableFromFile(tarTablesList.get(TABLE_FILE), selection) == LOAD_TT_SUCCESS) {
                updateTableLayout(TABLE_FILE, true);
                scrollTable(TABLE_FILE, SCROLL_UP);
            }
        };
        FileSelector selector = new FileSelector(getActivity(),
                FileSelector.FileOperation.LOAD, callBack, Common.getFileLocation(getActivity()), "", fileFilter);
        selector.show();
    }

    private void saveTableToUnit() {
        // The 244-byte buffer is a 4-byte header with the row count in byte 3, then 60 rows of 4
        // bytes; row i puts its level at 4 + 4i and its volume at 6 + 4i.
        byte[] data = new byte[244];
        data[0] = 0x08;
        data[1] = (byte) 0xF1;
        data[2] = 0x00;
        data[3] = (byte) tarTablesList.get(TABLE_FILE).size();//rowCount
        for (int i = 0; i < tarTablesList.get(TABLE_FILE).size(); i++) { // for all rows do
            // Each value is already in tenths, as in -2500, and is cut to its low 16 bits. For
            // example, level 1234 is sent as 1234.
            byte[] lengthBlock = Common.toBytes(tarTablesList.get(TABLE_FILE).get(i).level & 0xFFFFL, 2);

            byte[] vBlock = Common.toBytes(tarTablesList.get(TABLE_FILE).get(i).volume & 0xFFFFL, 2);

            System.arraycopy(lengthBlock, 0, data, (i * 4) + 1 + 3, 2);
            System.arraycopy(vBlock, 0, data, (i * 4) + 3 + 3, 2);
        }
        // Answered with code 8, which shares the table-saved toast with code 7.
        writePGNFirst(PGN_CMD, data);
        readPGN(PGN_CMD_ANSWER_TESTING);
    }

    private void getNewValue(int viewId) {

        float oldValue;
        String units;
        byte requestID;
        ValueDialogFragment valueDialog = new ValueDialogFragment();
        Bundle setBundle = new Bundle();
        // When the shown text does not parse, for example "--", the dialog starts at 695 mm or 550
        // l instead.
        if (viewId == R.id.but_ats_setLen) {
            oldValue = 695;
            try {
                oldValue = Float.parseFloat(tV_valFLSLength.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            units = getString(R.string.units_mm);
            requestID = REQUEST_DUT_LENGTH;
        } else if (viewId == R.id.but_ats_setTankVolume) {
            oldValue = 550;
            try {
                oldValue = Float.parseFloat(tV_valTankVolume.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            units = getString(R.string.units_l);
            requestID = REQUEST_TANK_VOLUME;
        } else {
            return;
        }
        // The dialog reads these keys, and its result comes back through onActivityResult with
        // requestID as rq.
        setBundle.putFloat("Value", oldValue);
        setBundle.putString("Units", units);
        valueDialog.setTargetFragment(this, requestID);
        valueDialog.setArguments(setBundle);
        if (getFragmentManager() != null)
            valueDialog.show(getFragmentManager(), "TankVolumeDialogFragment");
    }

    @Override
    public void onActivityResult(int rq, int rs, Intent dt) {
        super.onActivityResult(rq, rs, dt);
        // Hides the soft keyboard the value dialog may have left open.
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (rs == Activity.RESULT_OK) {
            float newValue = dt.getFloatExtra("New Value", -1);
            switch (rq) {
                case REQUEST_TANK_VOLUME:
                    // Accepts 0 < value <= 6425.5, so the tenths stay below 0xFAFF. 550.0 becomes
                    // 5500 = 0x157C and is sent low byte first, 0x7C then 0x15, after four zero
                    // bytes.
                    if (newValue > 0 && newValue <= 0xFAFF / 10f) {
                        int value = (int) (newValue * 10);
                        writePGNFirst(PGN_KFT_VOL, new byte[]{
                                0, 0, 0, 0,
                                (byte) value, (byte) (value >> 8) //value
                        });
                        flSetTankVolume = true;
                        ViewHandler.textViewSetText(tV_valTankVolume, String.format(Locale.US, "%.1f", newValue));
                    }
                    break;
                case REQUEST_DUT_LENGTH:
                    // The length is cut to whole millimetres and sent low byte first in bytes 3-4;
                    // 700 gives 0xBC, 0x02. The length button stays locked until the answer to
                    // code 4.
                    int newLen = (int) newValue;
                    if (newLen < 0xFAFF) {
                        writePGNFirst(PGN_CMD, new byte[]{
                                0x04, //cmd
                                0x02, //pDest
                                0x00, //devType
                                (byte) newLen, (byte) (newLen >> 8), //value law order
                                0, 0, 0, 0, 0, 0
                        });
                        ViewHandler.viewSetEnable(but_setLen, false);
                        flSetLen = true;
                        readPGN(PGN_CMD_ANSWER_TESTING);
                        // Shows the requested length at once; a successful answer rereads the
                        // stored value.
                        ViewHandler.textViewSetText(tV_valFLSLength, String.format(Locale.US, "%d", newLen));
                    }
                    break;
            }
        }
    }

    private void expandTable() {

        // The table is treated as expanded when the visible scroll view is taller than
        // table_height, and the animation moves between that height and twice it.
        int oldHeight = (int) getResources().getDimension(R.dimen.table_height);
        boolean flSmallTable = nsW_calibrationTables[currentTabTable].getHeight() > oldHeight;
        ValueAnimator slideAnimator;
        if (flSmallTable)
            slideAnimator = ValueAnimator.ofInt(2 * oldHeight, oldHeight);
        else
            slideAnimator = ValueAnimator.ofInt(oldHeight, 2 * oldHeight);
        slideAnimator.setDuration(400);
        slideAnimator.addUpdateListener(valueAnimator -> {
            int value = (int) valueAnimator.getAnimatedValue();
            // All three scroll views are resized together so switching table tabs keeps the same
            // height.
            for (NestedScrollView nsV_calibrationTable : nsW_calibrationTables) {
                ViewGroup.LayoutParams layoutParams = nsV_calibrationTable.getLayoutParams();
                layoutParams.height = value;
                nsV_calibrationTable.requestLayout();
            }
        });
        slideAnimator.start();
        // Post a Runnable with the scroll action
        if (!flSmallTable)
            sW_autoCalibration.post(() -> sW_autoCalibration.fullScroll(View.FOCUS_DOWN));
        but_tableExpand.setImageDrawable(getResources().getDrawable(flSmallTable ? R.drawable.ic_table_full : R.drawable.ic_table_small));
    }

    /**
     * The slide direction follows whether the target index lies right or left of the child shown;
     * indexes of TABLE_COUNT or more are ignored.
     */
    private void showChild(int index) {
        if (index < TABLE_COUNT) {
            if (index > viewFlipper.getDisplayedChild()) {
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_left));
            } else {
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_left));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_right));
            }
            viewFlipper.setDisplayedChild(index);
        }
    }
}
