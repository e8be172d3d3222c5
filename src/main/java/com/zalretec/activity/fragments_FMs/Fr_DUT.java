/*
 * Drives one device screen: it polls live sensor readings, shows them, sends calibration commands
 * and lets the user edit a calibration table of up to 60 level/volume points, along with settings
 * and five fuel-type ranges. Replies come in through analysePGN, which decodes each PGN into views
 * and into the local PGN structures. User edits change those structures and are stored with
 * setProfilePGNData. The table lives in tarTableArray (values in tenths, unique levels). It is
 * mirrored into pgn_dut_tt_current for writing, and compared with pgn_dut_tt_original (the last
 * table read) to enable Cancel. Every table edit runs the same order: rebuild or modify the list,
 * sort by level, refresh the rows and graph, then save.
 */
package com.zalretec.activity.fragments_FMs;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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
import com.zalretec.myclasses.Unit;
import com.zalretec.views.AnimatedTabHostListener;
import com.zalretec.views.FuelTypeRow;
import com.zalretec.views.LogView;
import com.zalretec.views.ViewHandler;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import static com.zalretec.data.DB_S6.PGN.PGN_CMD;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_CALIBR;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_CALIBR3;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_DASHBOARD;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_EP_RANGE;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_LEVEL_VOLUME_FUEL_TANK;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_LEVEL_VOLUME_FUEL_TANK_NF;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_LEVEL_YE;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_SETTINGS_BASE;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_TT;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_TYPE_OF_FUEL;
import static com.zalretec.data.DB_S6.PGN.PGN_TEMPERATURE_3EL_SETTING;
import static com.zalretec.data.DB_S6.PGN.PGN_TEST_DUT;

public class Fr_DUT extends FrBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        FuelTypeRow.FuelTypeRowValueChangedListener {

    /**
     * Extension passed to FileSelector for both saving and loading calibration table files.
     */
    final String fileFilter = ".ttr";
    /**
     * Holds the last settings read from the device; checkbox and edit-field handlers overwrite
     * single fields and then serialize the whole structure, so its other fields come from the most
     * recent PGN_DUT_SETTINGS_BASE reply.
     */
    private final MyType.TPGN_DUT_SETTINGS_BASE pgn_settings_base = new MyType.TPGN_DUT_SETTINGS_BASE();
    /**
     * current is what gets written to the profile, original is the table last received;
     * isDifferentTables compares the two to decide whether Cancel is enabled.
     */
    private final MyType.TPGN_DUT_TT pgn_dut_tt_current = new MyType.TPGN_DUT_TT(), pgn_dut_tt_original = new MyType.TPGN_DUT_TT();
    private final MyType.TPGN_TEMPERATURE_3EL_SETTING pgn_temperature_3EL_setting = new MyType.TPGN_TEMPERATURE_3EL_SETTING();
    private final MyType.TPGN_DUT_EP_RANGE pgn_dut_ep_range = new MyType.TPGN_DUT_EP_RANGE();
    /**
     * When any table cell loses focus, the whole list is rebuilt from all 60 rows rather than
     * patched. It is sorted before updateTable so rows show ascending levels, then saved.
     */
    private final View.OnFocusChangeListener tarTableChListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                getTableData();
                Collections.sort(tarTableArray, comp);
                updateTable();
                saveTableToPgn();
            }
        }
    };
    /**
     * Reacts only when a field loses focus, so a value is validated and stored once the user
     * leaves it, not on every keystroke.
     */
    private final View.OnFocusChangeListener editTextChListener = (View v, boolean hasFocus) -> {
        if (!hasFocus) {
            // Both sensor-length fields go to the same handler, which then writes the accepted
            // value back into both fields.
            if (v.getId() == R.id.eT_dut_valFLSLength1) {
                eT_flsLength_FocusChange(v);
            } else if (v.getId() == R.id.eT_dut_valFLSLength2) {
                eT_flsLength_FocusChange(v);
            } else if (v.getId() == R.id.eT_dut_valFiltInt) {
                eT_filteringInterval_FocusChange(v);
            } else if (v.getId() == R.id.eT_dut_valTCorCoeff) {
                eT_tempCorrCoefficient_FocusChange(v);
            }
        }
    };
    /**
     * Working table, values in tenths (12.3 is held as 123); addPointToTable keeps it at no more
     * than 60 entries with no repeated level.
     */
    private final ArrayList<MyType.localTTar> tarTableArray = new ArrayList<>(0);
    /**
     * Orders points ascending by level; the callers sort after every change, so row i of the table
     * matches list entry i.
     */
    private final Comparator<MyType.localTTar> comp = (first, second) -> first.level.compareTo(second.level);
    /**
     * Only a load reported as LOAD_TT_SUCCESS replaces what is shown and saved; otherwise the list
     * is left as loadTableFromFile left it, without a refresh.
     */
    private final FileSelector.OnHandleFileListener loadFileListener = (String localFullFileName) -> {
        if (loadTableFromFile(tarTableArray, localFullFileName) == LOAD_TT_SUCCESS) {
            Collections.sort(tarTableArray, comp);
            updateTable();
            saveTableToPgn();
        }
    };
    private final FileSelector.OnHandleFileListener saveFileListener = (String localFullFileName) ->
            saveTableToFile(tarTableArray, localFullFileName);
    /**
     * Only assigned when the unit has fuel-type support; otherwise it stays null, which is why
     * onResume checks isFuelTypeEnabled before looping over it.
     */
    private FuelTypeRow[] fuelTypeRows;
    private Button but_level, but_cancel;
    private TextView
            tV_valFuelTankLevel1,
            tV_valFuelTankVolume1,
            tV_valFuelLevel1,
            tV_valFuelTankLevel2,
            tV_valFuelTankVolume2,
            tV_valFuelLevel2,
            tV_valFuelLevelUE,
            tV_valFelTemp,
            tV_valFreq,
            tV_val3rdElectrodeFrequency,
            tV_valFuelTankLevel3,
            tV_valFreqEmpty,
            tV_valFreqFull, tV_valPermittivity;
    private EditText eT_valFilteringInterval, eT_valFLSLength1, eT_valFLSLength2, eT_valTempCorrCoeff;
    private CheckBox chB_fuelTypeCor, chB_tempCor, chB_fuelTempMeasureEnable;
    private GraphView graph;
    private TableLayout tarTableLayout;
    private LogView logView;
    /**
     * Index of the selected tab, kept in the object so initTabs can restore it when the view is
     * rebuilt.
     */
    private byte currentTab = 0;

    /**
     * Sets the navigation id, title and layout resource that the base class uses to present this
     * screen.
     */
    public Fr_DUT() {
        super();
        navItemID = R.id.nav_dut;
        title = R.string.FM_DUT;
        layout = R.layout.frag_dut;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Tabs and the 60 fixed table rows are built on the inflated root; the log table is
        // refreshed only on a fresh creation, not when restoring from saved state.
        View rootView = super.onCreateView(inflater, container, state);
        initTabs(rootView);
        initTable(rootView);
        if (state == null)
            logView.updateLogTable();
        return rootView;
    }

    public void onResume() {
        super.onResume();
        // Rows exist only for fuel-type units, so listeners are attached only then; the
        // calibration frequencies are requested each time the screen resumes.
        if (unit.isFuelTypeEnabled()) {
            for (FuelTypeRow row : fuelTypeRows) {
                row.setListener(this);
            }
        }
        readPGN(PGN_DUT_CALIBR);
        // The third-electrode calibration is requested only for units where is2Bio is true,
        // matching the visibility of that block in initViews.
        if (unit.is2Bio()) {
            readPGN(PGN_DUT_CALIBR3);
        }
    }

    public void onClick(View v) {
        // Dispatches by view id; each calibration button sends its own command code, and the same
        // codes (0x00, 0x01, 0x28–0x2B) are matched again in analysePGN when the reply arrives.
        if (v.getId() == R.id.but_dut_delete) {
            but_delete_Click();
        } else if (v.getId() == R.id.but_dut_deleteAll) {
            but_deleteAll_Click();
        } else if (v.getId() == R.id.but_dut_level) {
            try {
                // The new point's level is parsed from the level button's label, which analysePGN
                // fills with the unfiltered tank level, and its volume from default_level. Both
                // are scaled to tenths and truncated: a label of "12.3" gives level 123. A label
                // that does not parse shows a toast instead.
                if (addPointToTable((int) (Float.parseFloat(but_level.getText().toString()) * 10), (int) (Float.parseFloat(getString(R.string.default_level)) * 10))) {
                    Collections.sort(tarTableArray, comp);
                    updateTable();
                    saveTableToPgn();
                }
            } catch (NumberFormatException ex) {
                Common.showToast(getActivity(), R.string.toast_invalidLevel, Toast.LENGTH_SHORT);
            }
        } else if (v.getId() == R.id.but_dut_save) {
            but_save_Click();
        } else if (v.getId() == R.id.but_dut_load) {
            but_load_Click();
        } else if (v.getId() == R.id.but_dut_cancel) {
            but_cancel_Click();
        } else if (v.getId() == R.id.but_dut_full) {
            calibrate((byte) 1);
        } else if (v.getId() == R.id.but_dut_empty) {
            calibrate((byte) 0);
        } else if (v.getId() == R.id.but_dut_3rdElectrodeEmpty) {
            calibrate((byte) 42);
        } else if (v.getId() == R.id.but_dut_3rdElectrodeFull) {
            calibrate((byte) 43);
        } else if (v.getId() == R.id.but_dut_fuelTypeEmpty) {
            calibrate((byte) 40);
        } else if (v.getId() == R.id.but_dut_fuelTypeFull) {
            calibrate((byte) 41);
        }
    }

    /**
     * The three checks are independent ifs, so each checkbox id reaches only its own handler.
     */
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        if (v.getId() == R.id.chB_dut_fuelTypeCorrection) {
            chB_fuelTypeCor_CheckedChange(isChecked);
        }
        if (v.getId() == R.id.chB_tcor_on) {
            chB_tempCor_CheckedChange(isChecked);
        }
        if (v.getId() == R.id.chB_dut_fuelTempMeasurEnable) {
            chB_fuelTempMeasureEnable_CheckedChange(isChecked);
        }
    }

    /**
     * Builds the repeated poll list: the unfiltered and filtered level/volume PGNs, the test
     * readings and dashboard every time, plus the RS-only level and the fuel-type reading when the
     * unit supports them.
     */
    public void addPGN2Queue() {
        readPGN(PGN_DUT_LEVEL_VOLUME_FUEL_TANK_NF);
        readPGN(PGN_DUT_LEVEL_VOLUME_FUEL_TANK);
        if (unit.isRS()) {
            readPGN(PGN_DUT_LEVEL_YE);
        }
        readPGN(PGN_TEST_DUT);
        readPGN(PGN_DUT_DASHBOARD);
        if (unit.isFuelTypeEnabled()) {
            readPGN(PGN_DUT_TYPE_OF_FUEL);
        }
    }

    /**
     * Read replies are decoded straight into views or into a local structure; write replies only
     * produce a toast for calibration commands.
     */
    public void analysePGN(final MyType.TMessage mes) {
        if (mes.cmd == MyConst.Const.CMD_READ_PGN) {
            switch (mes.pgn) {
                case PGN_DUT_LEVEL_VOLUME_FUEL_TANK: {
                    ViewHandler.textViewSetText(tV_valFuelTankLevel1, DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521023, 0, mes.data, 1, false));
                    ViewHandler.textViewSetText(tV_valFuelTankVolume1, DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521024, 1, mes.data, 1, false));
                    break;
                }
                case PGN_DUT_LEVEL_VOLUME_FUEL_TANK_NF: {
                    final String strFuelTankLevel;
                    strFuelTankLevel = DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521023, 0, mes.data, 1, false);
                    ViewHandler.textViewSetText(tV_valFuelTankLevel2, strFuelTankLevel);
                    ViewHandler.textViewSetText(tV_valFuelTankLevel3, strFuelTankLevel);
                    // The unfiltered level also becomes the level button's text, so tapping that
                    // button adds a table point at the current measured level.
                    ViewHandler.textViewSetText(but_level, strFuelTankLevel);
                    ViewHandler.textViewSetText(tV_valFuelTankVolume2, DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521024, 1, mes.data, 1, false));
                    ViewHandler.textViewSetText(tV_valFuelLevel2, DBParameters.getSpnValueString(getDBManager(), mes.pgn, 96, 2, mes.data, 1, false));
                    break;
                }
                case PGN_DUT_LEVEL_YE: {
                    ViewHandler.textViewSetText(tV_valFuelLevelUE, DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521448, 0, mes.data, 0, false));
                    break;
                }
                case PGN_DUT_CALIBR: {
                    ViewHandler.textViewSetText(tV_valFreqEmpty, DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521440, 0, mes.data, 1, false));
                    ViewHandler.textViewSetText(tV_valFreqFull, DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521440, 1, mes.data, 1, false));
                    break;
                }
                case PGN_DUT_EP_RANGE: {
                    // Fields are shown only if the structure accepts the bytes; the accepted bytes
                    // are then stored back into the profile, so the profile matches what the
                    // device reported.
                    if (pgn_dut_ep_range.setPGNDataBytes(mes.data)) {
                        // Five rows: min comes from SPN index i, max from i+5, the active flag
                        // from i+10 and the name from i+17 of SPN 521466.
                        for (byte i = 0; i < 5; i++) {
                            fuelTypeRows[i].setValues(getSPNValueFloat(mes.pgn, 521464, i, mes.data), getSPNValueFloat(mes.pgn, 521464, (byte) (i + 5), mes.data));
                            fuelTypeRows[i].setChecked(getBooleanSpn521465Value(mes.pgn, (byte) (i + 10), mes.data));
                            fuelTypeRows[i].setName(DBParameters.getSpnW1251ValueString(getDBManager(), mes.pgn, 521466, (byte) (i + 17), mes.data));
                        }
                        setProfilePGNData(PGN_DUT_EP_RANGE, pgn_dut_ep_range.getPGNDataBytes());
                    }
                    break;
                }
                case PGN_TEMPERATURE_3EL_SETTING: {
                    if (pgn_temperature_3EL_setting.setPGNDataBytes(mes.data))
                        ViewHandler.checkBoxSetChecked(chB_fuelTempMeasureEnable, getBooleanSpnValue(mes.pgn, 521349, 0, mes.data));
                    break;
                }
                case PGN_DUT_TYPE_OF_FUEL: {
                    ViewHandler.textViewSetText(tV_valPermittivity, DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521464, 1, mes.data, 3, false));
                    // Bit i of the mask marks row i. Shift binds tighter than &, so a mask of 5
                    // (binary 101) marks rows 0 and 2 only.
                    final short cfgMask = (short) getSPNValueInt(mes.pgn, 521467, 0, mes.data);
                    for (byte i = 0; i < 5; i++) fuelTypeRows[i].mark((1 << i & cfgMask) > 0);
                    break;
                }
                case PGN_DUT_TT: {
                    // Only a table the structure accepts replaces the original copy, and the
                    // working list is then rebuilt from it.
                    if (pgn_dut_tt_original.setPGNDataBytes(mes.data)) {
                        getOriginalTable();
                    }
                    break;
                }
                case PGN_DUT_SETTINGS_BASE: {
                    if (pgn_settings_base.setPGNDataBytes(mes.data)) {
                        ViewHandler.textViewSetText(eT_valTempCorrCoeff, DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521433, 0, mes.data, 3, false));
                        ViewHandler.textViewSetText(eT_valFilteringInterval, DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521444, 1, mes.data, 0, false));
                        // One length string feeds both length fields, which show the same setting
                        // on two tabs.
                        final String strLength = DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521093, 2, mes.data, 0, false);
                        ViewHandler.textViewSetText(eT_valFLSLength1, strLength);
                        ViewHandler.textViewSetText(eT_valFLSLength2, strLength);
                        ViewHandler.checkBoxSetChecked(chB_tempCor, getBooleanSpnValue(mes.pgn, 521311, 3, mes.data));
                        ViewHandler.checkBoxSetChecked(chB_fuelTypeCor, getBooleanSpnValue(mes.pgn, 521312, 4, mes.data));
                    }
                    break;
                }
                case PGN_TEST_DUT: {
                    // The same four strings go to the log, in the order given to setValueNames,
                    // and three of them also go to the live views.
                    final String
                            temperatureStr = DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521442, 2, mes.data, 1, false),
                            freqStr = DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521440, 0, mes.data, 1, false),
                            freq3elStr = DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521443, 1, mes.data, 1, false),
                            levelMStr = DBParameters.getSpnValueString(getDBManager(), mes.pgn, 521023, 3, mes.data, 1, false);
                    logView.writeLog(temperatureStr, freqStr, freq3elStr, levelMStr);
                    ViewHandler.textViewSetText(tV_valFelTemp, temperatureStr);
                    ViewHandler.textViewSetText(tV_valFreq, freqStr);
                    ViewHandler.textViewSetText(tV_val3rdElectrodeFrequency, freq3elStr);
                    break;
                }
            }
        }
        // ответы на команды
        else if (mes.cmd == MyConst.Const.CMD_WRITE_PGN) {
            // ответ на команду калибровки
            if (mes.pgn == PGN_CMD) {
                // Only replies to the six codes that calibrate sends produce a toast; other
                // PGN_CMD replies are ignored.
                if (mes.data[0] == 0x00 || mes.data[0] == 0x01 || mes.data[0] == 0x2A || mes.data[0] == 0x2B || mes.data[0] == 0x28 || mes.data[0] == 0x29)  // диапозон корректный
                {
                    final int str;
                    if (mes.cmdStatus == 0)    // калибровка успешна
                        str = R.string.toast_calComplete;
                    else
                        str = R.string.toast_calFail;
                    Common.showToast(getActivity(), str, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    public void setLocaleText(View view) {
        // Label texts are SPN names taken from the parameter database. The empty- and
        // full-frequency labels share SPN 521440 and are told apart by the specifier looked up
        // with 0 and 32. Labels for optional features are set only when the unit has them.
        setSPNTextViewName(521442, view.findViewById(R.id.tV_dut_spnFuelTemperature), "", true);
        setSPNTextViewName(521440, view.findViewById(R.id.tV_dut_spnFrequency), "", true);
        setSPNTextViewName(521023, view.findViewById(R.id.tV_dut_spnFuelTankLevel3), "", true);
        setSPNTextViewName(521440, view.findViewById(R.id.tV_dut_spnFrequencyEmpty), DBParameters.getSpnSpecifier(getDBManager(), PGN_DUT_CALIBR, 521440, 0), true);
        setSPNTextViewName(521440, view.findViewById(R.id.tV_dut_spnFrequencyFull), DBParameters.getSpnSpecifier(getDBManager(), PGN_DUT_CALIBR, 521440, 32), true);
        setSPNTextViewName(521023, view.findViewById(R.id.tV_dut_spnFuelTankLevel1), "", true);
        setSPNTextViewName(521023, view.findViewById(R.id.tV_dut_spnFuelTankLevel2), "", true);
        setSPNTextViewName(521024, view.findViewById(R.id.tV_dut_spnFuelTankVolume1), "", true);
        setSPNTextViewName(521024, view.findViewById(R.id.tV_dut_spnFuelTankVolume2), "", true);
        setSPNTextViewName(96, view.findViewById(R.id.tV_dut_spnFuelLevel1), "", true);
        setSPNTextViewName(96, view.findViewById(R.id.tV_dut_spnFuelLevel2), "", true);
        setSPNTextViewName(521433, view.findViewById(R.id.tV_dut_spnTCorCoeff), "", true);
        setSPNTextViewName(521093, view.findViewById(R.id.tV_dut_spnFLSLength1), "", true);
        setSPNTextViewName(521093, view.findViewById(R.id.tV_dut_spnFLSLength2), "", true);
        setSPNTextViewName(521444, view.findViewById(R.id.tV_dut_spnFiltInt), "", true);
        setSPNTextViewName(521312, view.findViewById(R.id.tV_dut_spnFuelTypeCorrection), "", false);
        setSPNTextViewName(521349, view.findViewById(R.id.tV_dut_spnFuelTempMeasureEnable), "", false);
        if (unit.is2Bio()) {
            setSPNTextViewName(521443, view.findViewById(R.id.tV_dut_spn3rdElectrodeFrequency), "", true);
        }
        if (unit.isFuelTypeEnabled()) {
            setPGNTextViewName(PGN_DUT_EP_RANGE, view.findViewById(R.id.tV_dut_pgnFuelTypeSettings));
            setSPNTextViewName(521464, view.findViewById(R.id.tV_dut_spnPermittivity), "", false);
        }
        if (unit.isRS()) {
            setSPNTextViewName(521448, view.findViewById(R.id.tV_dut_spnFuelLevelUE), "", true);
        }
    }

    /**
     * Looks up and wires every view. Optional blocks (third electrode, fuel types, RS level) are
     * bound only when the unit supports them, so their fields are not assigned otherwise.
     */
    public void initViews(View view) {
        graph = view.findViewById(R.id.gV_calibrGraph);
        graph.setOnTouchListener(this);
        but_level = view.findViewById(R.id.but_dut_level);
        but_level.setOnClickListener(this);
        view.findViewById(R.id.but_dut_delete).setOnClickListener(this);
        view.findViewById(R.id.but_dut_deleteAll).setOnClickListener(this);
        but_cancel = view.findViewById(R.id.but_dut_cancel);
        but_cancel.setOnClickListener(this);
        view.findViewById(R.id.but_dut_load).setOnClickListener(this);
        view.findViewById(R.id.but_dut_save).setOnClickListener(this);
        initButton(view.findViewById(R.id.but_dut_empty), this);
        initButton(view.findViewById(R.id.but_dut_full), this);

        tV_valFuelTankLevel1 = view.findViewById(R.id.tV_dut_valFuelTankLevel1);
        tV_valFuelTankVolume1 = view.findViewById(R.id.tV_dut_valFuelTankVolume1);
        tV_valFuelLevel1 = view.findViewById(R.id.tV_dut_valFuelLevel1);
        tV_valFuelTankLevel2 = view.findViewById(R.id.tV_dut_valFuelTankLevel2);
        tV_valFuelTankVolume2 = view.findViewById(R.id.tV_dut_valFuelTankVolume2);
        tV_valFuelLevel2 = view.findViewById(R.id.tV_dut_valFuelLevel2);

        tV_valFelTemp = view.findViewById(R.id.tV_dut_valFuelTemperature);
        tV_valFreq = view.findViewById(R.id.tV_dut_valFrequency);
        tV_valFuelTankLevel3 = view.findViewById(R.id.tV_dut_valFuelTankLevel3);
        tV_valFreqEmpty = view.findViewById(R.id.tV_dut_valFrequencyEmpty);
        tV_valFreqFull = view.findViewById(R.id.tV_dut_valFrequencyFull);
        // These two labels follow is2Bio, while the matching checkboxes below follow
        // isTemp3elEnabled.
        ViewHandler.viewSetEnable(view.findViewById(R.id.tV_dut_spnFuelTypeCorrection), unit.is2Bio());
        ViewHandler.viewSetEnable(view.findViewById(R.id.tV_dut_spnFuelTempMeasureEnable), unit.is2Bio());

        eT_valFilteringInterval = view.findViewById(R.id.eT_dut_valFiltInt);
        eT_valFilteringInterval.setOnFocusChangeListener(editTextChListener);

        // Both length fields are read, written and handled identically, so which field binds to
        // which id makes no difference to behaviour.
        eT_valFLSLength1 = view.findViewById(R.id.eT_dut_valFLSLength2);
        eT_valFLSLength1.setOnFocusChangeListener(editTextChListener);
        eT_valFLSLength2 = view.findViewById(R.id.eT_dut_valFLSLength1);
        eT_valFLSLength2.setOnFocusChangeListener(editTextChListener);
        eT_valTempCorrCoeff = view.findViewById(R.id.eT_dut_valTCorCoeff);
        eT_valTempCorrCoeff.setOnFocusChangeListener(editTextChListener);

        chB_fuelTypeCor = view.findViewById(R.id.chB_dut_fuelTypeCorrection);
        chB_fuelTypeCor.setOnCheckedChangeListener(this);
        ViewHandler.viewSetEnable(chB_fuelTypeCor, unit.isTemp3elEnabled());
        chB_fuelTempMeasureEnable = view.findViewById(R.id.chB_dut_fuelTempMeasurEnable);
        chB_fuelTempMeasureEnable.setOnCheckedChangeListener(this);
        ViewHandler.viewSetEnable(chB_fuelTempMeasureEnable, unit.isTemp3elEnabled());
        chB_tempCor = view.findViewById(R.id.chB_tcor_on);
        chB_tempCor.setOnCheckedChangeListener(this);

        logView = view.findViewById(R.id.logView);
        logView.setValueNames(new String[]{
                getString(R.string.dut_log_temperature),
                getString(R.string.dut_log_frequency),
                getString(R.string.dut_log_frequency3El),
                getString(R.string.dut_levelmm)
        });
        if (unit.is2Bio()) {
            tV_val3rdElectrodeFrequency = view.findViewById(R.id.tV_dut_val3rdElectrodeFrequency);
            initButton(view.findViewById(R.id.but_dut_3rdElectrodeEmpty), this);
            initButton(view.findViewById(R.id.but_dut_3rdElectrodeFull), this);
        }

        // The third-electrode block is hidden entirely when is2Bio is false, so its unbound views
        // are never shown.
        view.findViewById(R.id.lL_dut_3rdElectrode).setVisibility(unit.is2Bio() ? View.VISIBLE : View.GONE);

        if (unit.isFuelTypeEnabled()) {
            fuelTypeRows = new FuelTypeRow[]{
                    view.findViewById(R.id.fuelType0),
                    view.findViewById(R.id.fuelType1),
                    view.findViewById(R.id.fuelType2),
                    view.findViewById(R.id.fuelType3),
                    view.findViewById(R.id.fuelType4)};
            // Numbers the rows 0 to 4 in array order, matching the positions the fuel-type
            // callbacks use in pgn_dut_ep_range.
            for (byte i = 0; i < 5; i++) {
                fuelTypeRows[i].setIndex(i);
            }
            tV_valPermittivity = view.findViewById(R.id.tV_dut_valPermittivity);
            initButton(view.findViewById(R.id.but_dut_fuelTypeEmpty), this);
            initButton(view.findViewById(R.id.but_dut_fuelTypeFull), this);
        }
        // The RS-only level row is hidden on other units, and its value view is bound only when
        // shown.
        ViewHandler.setVisibility(view.findViewById(R.id.tR_dut_fuelLevelUE), unit.isRS());
        if (unit.isRS()) {
            tV_valFuelLevelUE = view.findViewById(R.id.tV_dut_valFuelLevelUE);
        }
    }

    /**
     * Lists the PGNs that make up this screen's profile data. Base settings come first and the
     * table last in every case; the third-electrode and fuel-type settings are included only when
     * the unit supports them.
     */
    protected void initPGNProfileList(final Unit unit) {
        pgnProfileList.clear();
        pgnProfileList.add(PGN_DUT_SETTINGS_BASE);
        if (unit.isTemp3elEnabled()) {
            pgnProfileList.add(PGN_TEMPERATURE_3EL_SETTING);
        }
        if (unit.isFuelTypeEnabled()) {
            pgnProfileList.add(PGN_DUT_EP_RANGE);
        }
        pgnProfileList.add(PGN_DUT_TT);
    }

    /**
     * Tabs init
     *
     * @param rootView a parent view of TabHost
     */
    private void initTabs(View rootView) {
        final TabHost tabHost = rootView.findViewById(R.id.tH_DUT);
        final HorizontalScrollView tabScroll = rootView.findViewById(R.id.tabScroll_dut);
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("tag1");
        spec.setIndicator(getString(R.string.dut_tab_parameters));
        spec.setContent(R.id.sV_dut_parameters);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tag2");
        spec.setIndicator(getString(R.string.dut_tab_calibration));
        spec.setContent(R.id.sV_dut_calibration);
        tabHost.addTab(spec);
        rootView.findViewById(R.id.sV_dut_calibration).setOnTouchListener(this);

        spec = tabHost.newTabSpec("tag3");
        spec.setIndicator(getString(R.string.dut_tab_caltable));
        spec.setContent(R.id.lL_dut_caltable);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tag4");
        spec.setIndicator(getString(R.string.dut_tab_settings));
        spec.setContent(R.id.sV_dut_settings);
        tabHost.addTab(spec);
        rootView.findViewById(R.id.sV_dut_settings).setOnTouchListener(this);

        // Without fuel-type support the tab is not added and its content is hidden, so the log
        // tab's index drops from 5 to 4.
        if (unit.isFuelTypeEnabled()) {
            spec = tabHost.newTabSpec("tag5");
            spec.setIndicator(getString(R.string.dut_tab_fuelType));
            spec.setContent(R.id.lL_dut_fuelType);
            tabHost.addTab(spec);
        } else {
            rootView.findViewById(R.id.lL_dut_fuelType).setVisibility(View.GONE);
        }

        spec = tabHost.newTabSpec("tag6");
        spec.setIndicator(getString(R.string.dut_tab_log));
        spec.setContent(R.id.logView);
        tabHost.addTab(spec);

        // Restores the tab that was selected before the view was rebuilt.
        tabHost.setCurrentTab(currentTab);

        // Scrolls the tab strip so the selected tab stays in view, with one extra tab of space
        // beyond it. With a width of 600 and 6 tabs (100 each), tab 4 scrolls to 500, tab 3
        // (exactly half the count) to 300, and tab 1 to 0.
        tabHost.setOnTabChangedListener(new AnimatedTabHostListener(tabHost) {
            public void onTabChanged(String tabId) {
                super.onTabChanged(tabId);
                currentTab = (byte) tabHost.getCurrentTab();
                float tabWwidth = ((float) tabHost.getWidth()) / tabHost.getTabWidget().getTabCount();
                int shift = (int) tabWwidth * currentTab;
                if (currentTab > tabHost.getTabWidget().getTabCount() / 2) {
                    shift += tabWwidth;
                } else if (currentTab < tabHost.getTabWidget().getTabCount() / 2) {
                    shift -= tabWwidth;
                }
                tabScroll.smoothScrollTo(shift, 0);
            }
        });
        ViewHandler.setTabWidgetTextSize(tabHost, getResources().getDimension(R.dimen.little_text_size));
    }

    /**
     * Creates 60 rows, each a 1-based row number and two numeric edit cells for level and volume.
     * Each cell is limited to 6 characters, and both cells lose focus into tarTableChListener.
     */
    private void initTable(View rootView) {
        tarTableLayout = rootView.findViewById(R.id.tL_calibrationTable);
        EditText eT;
        TextView tV;
        TableRow tR;
        TableRow.LayoutParams layPar;
        for (int i = 1; i <= 60; i++) {
            layPar = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            int mar = (int) getResources().getDimension(R.dimen.lay_mar);
            layPar.setMargins(mar, 0, mar, 0);
            InputFilter[] arrayOfInputFilter = new InputFilter[1];
            arrayOfInputFilter[0] = new InputFilter.LengthFilter(6);

            tR = new TableRow(getActivity());
            tV = new TextView(getActivity());
            tV.setText(String.valueOf(i));
            tV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_text_size));
            tV.setLayoutParams(layPar);

            eT = new EditText(getActivity());
            eT.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_text_size));
            eT.setInputType(8194);
            eT.setLayoutParams(layPar);
            eT.setGravity(17);
            eT.setOnFocusChangeListener(tarTableChListener);
            eT.setSelectAllOnFocus(true);
            eT.setFilters(arrayOfInputFilter);

            EditText eT2 = new EditText(getActivity());
            eT2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_text_size));
            eT2.setInputType(8194);
            eT2.setLayoutParams(layPar);
            eT2.setGravity(17);
            eT2.setOnFocusChangeListener(tarTableChListener);
            eT2.setSelectAllOnFocus(true);
            eT2.setFilters(arrayOfInputFilter);

            tR.addView(tV);
            tR.addView(eT);
            tR.addView(eT2);
            tarTableLayout.addView(tR, i - 1);
        }
    }

    /**
     * Fills row i from list entry i, turning tenths back into one decimal (123 becomes "12.3"),
     * and empties the rows beyond the list. It then redraws the graph and posts a focus request to
     * the graph, which runs after the current event.
     */
    private void updateTable() {
        TableRow row;
        EditText eText;
        Object[] objArr;
        String s;
        for (int i = 0; i < tarTableLayout.getChildCount(); i++) {
            row = (TableRow) tarTableLayout.getChildAt(i);
            s = "";
            if (i < tarTableArray.size()) {
                objArr = new Object[1];
                objArr[0] = ((double) tarTableArray.get(i).level) * 0.1d;
                // Locale.US keeps the decimal separator a dot, so getTableData can parse the text
                // back with Float.parseFloat.
                s = String.format(Locale.US, "%.1f", objArr);
            }
            String str = "";
            if (i < tarTableArray.size()) {
                objArr = new Object[1];
                objArr[0] = ((double) tarTableArray.get(i).volume) * 0.1d;
                str = String.format(Locale.US, "%.1f", objArr);
            }
            eText = (EditText) row.getChildAt(1);
            ViewHandler.textViewSetText(eText, s);
            eText = (EditText) row.getChildAt(2);
            ViewHandler.textViewSetText(eText, str);
        }
        drawCurve();
        graph.post(new Runnable() {
            public void run() {
                graph.requestFocus();
            }
        });
    }

    /**
     * Rebuilds tarTableArray from the visible rows, top to bottom, with values held in tenths. A
     * row with an empty level, or with a cell that is not a number such as ".", is skipped. An
     * empty volume takes default_level. If a level repeats, the first row wins and addPointToTable
     * shows a toast for the later one.
     */
    private void getTableData() {
        String levelStr, volumeStr;
        TableRow row;
        tarTableArray.clear();
        for (int i = 0; i < tarTableLayout.getChildCount(); i++) {
            row = (TableRow) tarTableLayout.getChildAt(i);
            levelStr = ((EditText) row.getChildAt(1)).getText().toString();
            volumeStr = ((EditText) row.getChildAt(2)).getText().toString();
            if (!levelStr.equals("")) {
                if (volumeStr.equals("")) {
                    volumeStr = getString(R.string.default_level);
                }
                try {
                    // The cast truncates toward zero after scaling, so "7.25" gives 72.
                    addPointToTable((int) (Float.parseFloat(levelStr) * 10), (int) (Float.parseFloat(volumeStr) * 10));
                } catch (NumberFormatException ignored) {
                }
            } else if (!volumeStr.equals("")) {    // заполнено поле volume a level пустое
                ((EditText) row.getChildAt(2)).setText("");
            }
        }
    }

    // ascending runs of levels are drawn as lines, the points that break the order as red dots
    private void drawCurve() {
        int index = 0, index2 = 0, countP;
        DataPoint[] point;
        try {
            graph.removeAllSeries();
            // With levels 10, 20, 15, 30, the first run covers 10 and 20 as a line, 15 becomes a
            // red dot because it is not above 20, and 30 then starts a new single-point line. The
            // list is not always sorted here, because getOriginalTable adds points in device
            // order.
            while (index < tarTableArray.size()) {
                while (index < tarTableArray.size() - 1 && tarTableArray.get(index).level < tarTableArray.get(index + 1).level)
                    index++;
                countP = index - index2 + 1;
                point = new DataPoint[countP];
                for (int j = 0; j < countP; j++) {
                    point[j] = new DataPoint(0.1 * this.tarTableArray.get(index2).level, 0.1 * this.tarTableArray.get(index2).volume);
                    index2++;
                }
                LineGraphSeries<DataPoint> series = new LineGraphSeries<>(point);
                graph.addSeries(series);
                while (index2 < tarTableArray.size() && tarTableArray.get(index2).level <= tarTableArray.get(index).level) {
                    point = new DataPoint[1];
                    point[0] = new DataPoint(0.1d * this.tarTableArray.get(index2).level, 0.1d * this.tarTableArray.get(index2).volume);
                    PointsGraphSeries<DataPoint> seriesPoint = new PointsGraphSeries<>(point);
                    seriesPoint.setShape(PointsGraphSeries.Shape.POINT);
                    seriesPoint.setSize(5.0f);
                    seriesPoint.setColor(Color.RED);
                    graph.addSeries(seriesPoint);
                    index2++;
                }
                index = index2;
            }
        } catch (Exception ex) {
            graph.removeAllSeries();
        }
        // Axis bounds are set only when something was drawn. X runs from the first level minus 0.1
        // to the last plus 0.1; Y runs from the first volume minus 1.0 to the last plus 0.1, all
        // in display units.
        if (index > 0) {
            graph.getViewport().setXAxisBoundsManual(true);
            graph.getViewport().setMinX(((double) tarTableArray.get(0).level) * 0.1d - 0.1d);
            graph.getViewport().setMaxX((((double) tarTableArray.get(tarTableArray.size() - 1).level) * 0.1d) + 0.1d);

            graph.getViewport().setYAxisBoundsManual(true);
            graph.getViewport().setMinY(((double) tarTableArray.get(0).volume) * 0.1d - 1.0d);
            graph.getViewport().setMaxY((((double) tarTableArray.get(tarTableArray.size() - 1).volume) * 0.1d) + 0.1d);
        }
    }

    /**
     * Only a list of 1 to 60 points is written. Slots past the count are zeroed so no entries
     * remain from an older, longer table. An empty list leaves the profile data as it was, but the
     * Cancel state is still recomputed.
     */
    private void saveTableToPgn() {
        if (tarTableArray.size() > 0 && tarTableArray.size() <= 60) {
            pgn_dut_tt_current.count = (byte) tarTableArray.size();
            for (int i = 0; i < 60; i++) {
                pgn_dut_tt_current.Table[i].level = (i < pgn_dut_tt_current.count) ? tarTableArray.get(i).level : 0;
                pgn_dut_tt_current.Table[i].volume = (i < pgn_dut_tt_current.count) ? tarTableArray.get(i).volume : 0;
            }
            setProfilePGNData(PGN_DUT_TT, pgn_dut_tt_current.getPGNDataBytes());
        }
        ViewHandler.viewSetEnable(but_cancel, isDifferentTables());
    }

    /**
     * Copies all 60 slots of the received table into the current copy and rebuilds the list from
     * the first count slots, in device order. A level repeated in the device table is dropped with
     * a toast. A count outside 1–60 leaves the list unchanged, but the rows are still refreshed.
     */
    private void getOriginalTable() {
        if (pgn_dut_tt_original.count > 0 && pgn_dut_tt_original.count <= 60) {
            tarTableArray.clear();
            pgn_dut_tt_current.count = pgn_dut_tt_original.count;
            for (int i = 0; i < 60; i++) {
                pgn_dut_tt_current.Table[i].level = pgn_dut_tt_original.Table[i].level;
                pgn_dut_tt_current.Table[i].volume = pgn_dut_tt_original.Table[i].volume;
                if (i < pgn_dut_tt_current.count)
                    addPointToTable(pgn_dut_tt_current.Table[i].level, pgn_dut_tt_current.Table[i].volume);
            }
        }
        ViewHandler.viewSetEnable(but_cancel, isDifferentTables());
        updateTable();
    }

    /**
     * Only the first count slots are compared, so differences past the count are not seen.
     */
    private boolean isDifferentTables() {
        try {
            if (pgn_dut_tt_original.count != pgn_dut_tt_current.count) return true;
            for (int i = 0; i < pgn_dut_tt_original.count; i++) {
                if (pgn_dut_tt_original.Table[i].volume != pgn_dut_tt_current.Table[i].volume)
                    return true;
                if (pgn_dut_tt_original.Table[i].level != pgn_dut_tt_current.Table[i].level)
                    return true;
            }
        } catch (NullPointerException ex) {
            // таблица пуста
        }
        return false;
    }

    /**
     * Scans the list linearly for the same level. A full list refuses silently and returns false,
     * while a repeated level also shows a toast. The toast is posted to the UI thread and only
     * while the screen is attached to an activity.
     */
    private boolean addPointToTable(int level, int volume) {
        boolean success = false;
        // The add is refused once the list holds 60 points.
        if (tarTableArray.size() < 60) {
            success = true;
            for (MyType.localTTar tT : tarTableArray) {
                if (tT.level == level) {
                    success = false;
                    break;
                }
            }
            if (success)
                tarTableArray.add(new MyType.localTTar(level, volume));
            else if (getActivity() != null)
                getActivity().runOnUiThread(() -> Common.showToast(getActivity(), R.string.toast_levelExists, Toast.LENGTH_LONG));
        }
        return success;
    }

    private void but_delete_Click() {
        // Rows mirror list entries by index, so the focused row's index is the entry removed. A
        // focused row below the last entry removes nothing, and only the first focused row counts.
        for (int i = 0; i < tarTableLayout.getChildCount(); i++) {
            TableRow tR = (TableRow) tarTableLayout.getChildAt(i);
            if (tR.getChildAt(1).hasFocus() || tR.getChildAt(2).hasFocus()) {
                if (i < tarTableArray.size()) {
                    tarTableArray.remove(i);
                    break;
                }
            }
        }
        updateTable();
        saveTableToPgn();
    }

    /**
     * After clearing, saveTableToPgn writes nothing because it skips empty lists; only the rows,
     * graph and Cancel state change.
     */
    private void but_deleteAll_Click() {
        tarTableArray.clear();
        updateTable();
        saveTableToPgn();
    }

    private void but_save_Click() {
        // A table needs at least two points before the save dialog opens.
        if (tarTableArray.size() > 1) {
            final FileSelector fileSelector = new FileSelector(getActivity(), FileSelector.FileOperation.SAVE, saveFileListener,
                    Common.getFileLocation(getActivity()), "", fileFilter);
            fileSelector.show();
        } else {
            Common.showToast(getActivity(), R.string.toast_shortTable, Toast.LENGTH_LONG);
        }
    }

    private void but_load_Click() {
        final FileSelector fileSelector = new FileSelector(getActivity(), FileSelector.FileOperation.LOAD, loadFileListener,
                Common.getFileLocation(getActivity()), "", fileFilter);
        fileSelector.show();
    }

    /**
     * Restores the last received table, writes it back and disables Cancel explicitly. This also
     * covers the case where getOriginalTable left the list alone because the count was out of
     * range.
     */
    private void but_cancel_Click() {
        getOriginalTable();
        saveTableToPgn();
        ViewHandler.viewSetEnable(but_cancel, false);
    }

    /**
     * Sends an 11-byte command whose first byte is the calibration code and the rest zero. It then
     * queues a read of the PGN that code affects, so the shown values refresh: 0 and 1 refresh the
     * frequencies, 0x28/0x29 the fuel-type ranges, and 0x2a/0x2b the third electrode.
     */
    private void calibrate(byte calNum) {
        byte[] bytes = new byte[11];
        bytes[0] = calNum;
        writePGNFirst(PGN_CMD, bytes);
        switch (calNum) {
            case 0:
            case 1:
                readPGN(PGN_DUT_CALIBR);
                break;
            case 0x28:
            case 0x29:
                if (unit.isFuelTypeEnabled()) readPGN(PGN_DUT_EP_RANGE);
                break;
            case 0x2a:
            case 0x2b:
                if (unit.is2Bio()) readPGN(PGN_DUT_CALIBR3);
                break;
        }
    }

    /**
     * Ticking fuel correction also enables the temperature correction coefficient field; the whole
     * settings structure is stored on each toggle.
     */
    private void chB_fuelTypeCor_CheckedChange(boolean isChecked) {
        pgn_settings_base.fuelCorrectionFlag = isChecked ? (byte) 1 : (byte) 0;
        ViewHandler.viewSetEnable(eT_valTempCorrCoeff, isChecked);
        setProfilePGNData(PGN_DUT_SETTINGS_BASE, pgn_settings_base.getPGNDataBytes());
    }

    private void chB_tempCor_CheckedChange(boolean isChecked) {
        pgn_settings_base.termoCorrectionFlag = isChecked ? (byte) 1 : (byte) 0;
        setProfilePGNData(PGN_DUT_SETTINGS_BASE, pgn_settings_base.getPGNDataBytes());
    }

    private void chB_fuelTempMeasureEnable_CheckedChange(boolean isChecked) {
        pgn_temperature_3EL_setting.measurementEnable = isChecked ? (byte) 1 : (byte) 0;
        setProfilePGNData(PGN_TEMPERATURE_3EL_SETTING, pgn_temperature_3EL_setting.getPGNDataBytes());
    }

    /**
     * The entered value is accepted within 100 to 64254 with no decimals. The profile is written,
     * and both length fields re-synced, only when the stored value actually changed.
     */
    private void eT_flsLength_FocusChange(View v) {
        int oldValue = pgn_settings_base.sensorLength;
        pgn_settings_base.sensorLength = (int) getNewEditTextValue((EditText) v, 521093, pgn_settings_base.sensorLength, 100f, 64254f, 0);     // пишем
        if (oldValue != pgn_settings_base.sensorLength) {
            setProfilePGNData(PGN_DUT_SETTINGS_BASE, pgn_settings_base.getPGNDataBytes());
            eT_valFLSLength1.setText(String.valueOf(pgn_settings_base.sensorLength));
            eT_valFLSLength2.setText(String.valueOf(pgn_settings_base.sensorLength));
        }
    }

    /**
     * The filtering interval is accepted within 0 to 300 with no decimals, and stored only when it
     * changed.
     */
    private void eT_filteringInterval_FocusChange(View v) {
        int oldValue = pgn_settings_base.filtrInterval;
        pgn_settings_base.filtrInterval = (int) getNewEditTextValue((EditText) v, 521444, pgn_settings_base.filtrInterval, 0f, 300f, 0);
        if (oldValue != pgn_settings_base.filtrInterval) {
            setProfilePGNData(PGN_DUT_SETTINGS_BASE, pgn_settings_base.getPGNDataBytes());
        }
    }

    private void eT_tempCorrCoefficient_FocusChange(View v) {
        int oldValue = pgn_settings_base.koefTermocor;
        // The coefficient is accepted within -3 to 3 with 3 decimals and narrowed to short; it is
        // stored only when the resulting value changed.
        pgn_settings_base.koefTermocor = (short) getNewEditTextValue((EditText) v, 521433, pgn_settings_base.koefTermocor, -3f, 3f, 3);
        if (oldValue != pgn_settings_base.koefTermocor) {
            setProfilePGNData(PGN_DUT_SETTINGS_BASE, pgn_settings_base.getPGNDataBytes());
        }
    }

    @Override
    public void onCheckTypeChanged(byte index, boolean isChecked) {
        // A checked row is stored as 2 and an unchecked one as 0, and the whole fuel-type
        // structure is stored again.
        pgn_dut_ep_range.active[index] = isChecked ? (byte) 2 : (byte) 0;
        setProfilePGNData(PGN_DUT_EP_RANGE, pgn_dut_ep_range.getPGNDataBytes());
    }

    @Override
    public void onNameValueChanged(byte index, String value) {
        // The name is encoded as cp1251, and the slot is zero-filled first so a shorter name
        // leaves none of the old bytes. Encoded bytes longer than the slot make arraycopy throw
        // IndexOutOfBoundsException.
        byte[] bytes = value.getBytes(Charset.forName("cp1251"));
        Arrays.fill(pgn_dut_ep_range.name[index], (byte) 0);
        System.arraycopy(bytes, 0, pgn_dut_ep_range.name[index], 0, bytes.length);
        setProfilePGNData(PGN_DUT_EP_RANGE, pgn_dut_ep_range.getPGNDataBytes());
    }

    @Override
    public void onMinValueChanged(byte index, double value) {
        // Bounds are stored in thousandths and truncated: 1.5 becomes 1500, matching the 3
        // decimals used when permittivity is displayed.
        pgn_dut_ep_range.min[index] = (long) (value * 1000);
        setProfilePGNData(PGN_DUT_EP_RANGE, pgn_dut_ep_range.getPGNDataBytes());
    }

    @Override
    public void onMaxValueChanged(byte index, double value) {
        pgn_dut_ep_range.max[index] = (long) (value * 1000);
        setProfilePGNData(PGN_DUT_EP_RANGE, pgn_dut_ep_range.getPGNDataBytes());
    }
}
