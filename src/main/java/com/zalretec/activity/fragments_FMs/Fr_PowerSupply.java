/*
 * Shows a vehicle power supply's live status, its hour counters and its editable voltage border
 * settings, and writes changed settings back. addPGN2Queue requests the status and counter PGNs,
 * and analysePGN fills the matching views when read replies arrive. The borders PGN's bytes are
 * kept in pgn_power_supply_borders, which is shared state: analysePGN loads it, the focus-loss
 * handlers change its fields, and setProfilePGNData receives its whole byte block after each
 * accepted change. Counter values can only be shown after setLocaleText has built the SPN-keyed
 * view arrays, and all view fields are set by initViews.
 */
package com.zalretec.activity.fragments_FMs;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.database.DBParameters;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.ViewHandler;

import java.util.Locale;

import static com.zalretec.data.DB_S6.PGN.PGN_POWER_SUPPLY_BORDERS;
import static com.zalretec.data.DB_S6.PGN.PGN_POWER_SUPPLY_COUNTERS;
import static com.zalretec.data.DB_S6.PGN.PGN_VEHICLE_POWER_SUPPLY_STATUS;

public class Fr_PowerSupply extends FrBase implements View.OnFocusChangeListener{

    /**
     * Both arrays are keyed by counter SPN number and filled by initTextViewArrays; the spn array
     * holds the name labels and the val array holds the value views for the same keys.
     */
    private SparseArray<TextView> spnPowerCountersTextViewArray,valPowerCountersTextViewArray;
    private TextView tV_valVoltage, tV_valVoltageAvr, tV_valStatus, tV_valPresence,
            tV_highVoltageLevel, tV_generatorVoltageLevel, tV_engineStarterVoltageLevel, tV_lowVoltageLevel, tV_batteryOffLevel;
    private EditText eT_valNominalBatteryVoltage,
            eT_valHighVoltageLevel, eT_valGeneratorVoltageLevel, eT_valEngineStarterVoltageLevel, eT_valLowVoltageLevel, eT_valBatteryOffLevel,
            eT_valEnStConWorTimeLimit;

    /**
     * Holds the last borders data that setPGNDataBytes accepted; updateVoltageModeValues decodes
     * from its bytes, and the edit handlers change its fields before sending them.
     */
    private final MyType.TPGN_POWER_SUPPLY_BORDERS pgn_power_supply_borders = new MyType.TPGN_POWER_SUPPLY_BORDERS();

    /**
     * Sets the menu item, title string and layout resource of this fragment.
     */
    public Fr_PowerSupply() {
        navItemID =  R.id.nav_powerSupply;
        title = R.string.FM_PowerSupply;
        layout = R.layout.frag_powersuplly;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Acts only when a field loses focus, so a value is taken once editing of that field ends.
     * Nominal voltage and the time limit each have their own handler, while leaving any of the
     * five level fields runs setChangeSettings, which re-checks all five.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (v.getId() == R.id.eT_powerSupply_valNominalBatteryVoltage){
                eT_nominalBatteryVoltage_FocusChange();
            } else if (v.getId() == R.id.eT_powerSupply_valEnStConWorTimeLimit) {
                eT_enStConWorTimeLimit_FocusChange();
            }
            // A separate if rather than else if is harmless here, because the two IDs above are
            // not in this list.
            if (v.getId() == R.id.eT_powerSupply_valHighVoltageLevel ||
                 v.getId() == R.id.eT_powerSupply_valGeneratorVoltageLevel ||
                 v.getId() == R.id.eT_powerSupply_valEngineStarterVoltageLevel ||
                 v.getId() == R.id.eT_powerSupply_valLowVoltageLevel ||
                 v.getId() == R.id.eT_powerSupply_valBatteryOffLevel) {
                setChangeSettings();
            }
        }
    }

    /**
     * Only status and counters are requested here; the borders PGN appears only in the profile
     * list from initPGNProfileList.
     */
    @Override
    public void addPGN2Queue(){
        readPGN(PGN_VEHICLE_POWER_SUPPLY_STATUS);
        readPGN(PGN_POWER_SUPPLY_COUNTERS);
    }

    @Override
    public void analysePGN(MyType.TMessage message) {
        // Fetched for every message, before the command is checked; it is the fallback text put
        // into a borders field when that SPN cannot be decoded.
        String sDefaultValue = getDBManager().getSpnSlotValue(521076, 2);
        // Only read replies are handled; any other command falls through with no effect.
        switch (message.cmd) {
            case MyConst.Const.CMD_READ_PGN:
                switch (message.pgn) {
                    case PGN_VEHICLE_POWER_SUPPLY_STATUS:
                        // Voltage and average voltage come from the same SPN 521055, at indexes 0
                        // and 1 of the message data.
                        ViewHandler.textViewSetText(tV_valVoltage, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521055, 0, message.data, 2));
                        ViewHandler.textViewSetText(tV_valVoltageAvr, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521055, 1, message.data, 2));
                        // Status and presence are shown as slot strings looked up from SPNs 521056
                        // and 521076 at indexes 2 and 3.
                        ViewHandler.textViewSetText(tV_valStatus, DBParameters.getSpnSlotValueString(getDBManager(), message.pgn, 521056, 2, message.data));
                        ViewHandler.textViewSetText(tV_valPresence, DBParameters.getSpnSlotValueString(getDBManager(), message.pgn, 521076, 3, message.data));
                        break;
                    case PGN_POWER_SUPPLY_COUNTERS: {
                        // i counts the position within the PGN's SPN vector and is passed as the
                        // SPN index, so the vector order has to match the data layout. Each value
                        // goes to the view stored under its SPN in valPowerCountersTextViewArray.
                        int i = 0;
                        for (DBManager.TSPN_PGN_DB spn_pgn_db : getSPNVector(message.pgn)) {
                            ViewHandler.textViewSetText(valPowerCountersTextViewArray.get(spn_pgn_db.spn), DBParameters.getTimeStringSPNValue(getDBManager(), getActivity(), message.pgn, spn_pgn_db.spn, i++, message.data));
                        }
                        break;
                    }
                    case PGN_POWER_SUPPLY_BORDERS:
                        // Fields are updated only when setPGNDataBytes accepts the bytes;
                        // otherwise nothing on screen changes for this message.
                        if (pgn_power_supply_borders.setPGNDataBytes(message.data)) {
                            int i = 0;
                            double value = 0.0;
                            boolean valueOk;
                            for (DBManager.TSPN_PGN_DB spn_pgn_db : getSPNVector(message.pgn)) {
                                try {
                                    // When decoding fails, value keeps the previous SPN's number,
                                    // but valueOk is false, so the default text is shown instead.
                                    value = getDBManager().getSpnValFloat(message.pgn, spn_pgn_db.spn, i++, message.data);
                                    valueOk = true;
                                } catch (DBManager.PgnSpnException e) {
                                    valueOk = false;
                                }
                                String v;
                                // 521074 is shown as a whole number and 521075 with one decimal;
                                // every other SPN is a level scaled to two decimals, for example
                                // raw 135 becomes 1.35.
                                if (spn_pgn_db.spn == 521074) {
                                    v = String.format(Locale.US,"%d", (int) value);
                                } else if (spn_pgn_db.spn == 521075) {
                                    v = String.format(Locale.US,"%.1f", value);
                                } else {
                                    // voltage levels are stored in hundredths
                                    value *= 0.01F;
                                    v = String.format(Locale.US,"%.2f", value);
                                }
                                switch (spn_pgn_db.spn) {
                                    case 521074:
                                        ViewHandler.textViewSetText(eT_valEnStConWorTimeLimit, valueOk ? v : sDefaultValue);
                                        break;
                                    case 521075:
                                        ViewHandler.textViewSetText(eT_valNominalBatteryVoltage, valueOk ? v : sDefaultValue);
                                        break;
                                    case 521063:
                                        ViewHandler.textViewSetText(eT_valHighVoltageLevel, valueOk ? v : sDefaultValue);
                                        break;
                                    case 521064:
                                        ViewHandler.textViewSetText(eT_valGeneratorVoltageLevel, valueOk ? v : sDefaultValue);
                                        break;
                                    case 521065:
                                        ViewHandler.textViewSetText(eT_valEngineStarterVoltageLevel, valueOk ? v : sDefaultValue);
                                        break;
                                    case 521067:
                                        ViewHandler.textViewSetText(eT_valLowVoltageLevel, valueOk ? v : sDefaultValue);
                                        break;
                                    case 521068:
                                        ViewHandler.textViewSetText(eT_valBatteryOffLevel, valueOk ? v : sDefaultValue);
                                        break;
                                }
                                // Runs once per SPN in the loop; each call recomputes every level
                                // label from the already stored bytes, so later calls give the
                                // same text.
                                updateVoltageModeValues();
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void setLocaleText(View view) {
        // Puts the PGN names above the three sections of the screen.
        setPGNTextViewName(PGN_VEHICLE_POWER_SUPPLY_STATUS, ((TextView) view.findViewById(R.id.tV_powerSupply_pgnVehiclePowerSupplyStatus)));
        setPGNTextViewName(PGN_POWER_SUPPLY_COUNTERS, ((TextView) view.findViewById(R.id.tV_powerSupply_pgnVehiclePowerSupplyCounts)));
        setPGNTextViewName(PGN_POWER_SUPPLY_BORDERS, ((TextView) view.findViewById(R.id.tV_powerSupply_pgnPowerSupplyBorders)));

        setSPNTextViewName(521055, ((TextView) view.findViewById(R.id.tV_powerSupply_spnVoltage)), "", true);
        // The average voltage label reuses SPN 521055's name and adds the specifier returned by
        // getSpnSpecifier for this PGN.
        setSPNTextViewName(521055, ((TextView) view.findViewById(R.id.tV_powerSupply_spnVoltageAvr)),
                DBParameters.getSpnSpecifier(getDBManager(), PGN_VEHICLE_POWER_SUPPLY_STATUS, 521055, 16), true);
        setSPNTextViewName(521056, ((TextView) view.findViewById(R.id.tV_powerSupply_spnPresence)), "", false);
        setSPNTextViewName(521076, ((TextView) view.findViewById(R.id.tV_powerSupply_spnStatus)), "", false);

        // Builds the counter arrays here, so the loop below and any later counter reply in
        // analysePGN rely on setLocaleText having run.
        initTextViewArrays(view);
        // A byte counter suffices for the four counter entries.
        byte i = 0;
        while (i < spnPowerCountersTextViewArray.size()) {
            setSPNTextViewName(spnPowerCountersTextViewArray.keyAt(i), spnPowerCountersTextViewArray.valueAt(i), "", false);
            i++;
        }

        setSPNTextViewName(521075, ((TextView) view.findViewById(R.id.tV_powerSupply_spnNominalBatteryVoltage)), "", true);
        setSPNTextViewName(521063, ((TextView) view.findViewById(R.id.tV_powerSupply_spnHighVoltageLevel)), "", false);
        setSPNTextViewName(521064, ((TextView) view.findViewById(R.id.tV_powerSupply_spnGeneratorVoltageLevel)), "", false);
        setSPNTextViewName(521065, ((TextView) view.findViewById(R.id.tV_powerSupply_spnEngineStarterVoltageLevel)), "", false);
        setSPNTextViewName(521067, ((TextView) view.findViewById(R.id.tV_powerSupply_spnLowVoltageLevel)), "", false);
        setSPNTextViewName(521068, ((TextView) view.findViewById(R.id.tV_powerSupply_spnBatteryOffLevel)), "", false);
        setSPNTextViewName(521074, ((TextView) view.findViewById(R.id.tV_powerSupply_spnEnStConWorTimeLimit)), "", true);
    }


    @Override
    public void initViews(View view) {
        // Each edit field registers this fragment as its focus listener, so onFocusChange saves a
        // value when the user leaves that field.
        tV_valVoltage = view.findViewById(R.id.tV_powerSupply_valVoltage);
        tV_valVoltageAvr = view.findViewById(R.id.tV_powerSupply_valVoltageAvr);
        tV_valStatus = view.findViewById(R.id.tV_powerSupply_valStatus);
        tV_valPresence = view.findViewById(R.id.tV_powerSupply_valPresence);

        eT_valNominalBatteryVoltage = view.findViewById(R.id.eT_powerSupply_valNominalBatteryVoltage);
        eT_valNominalBatteryVoltage.setOnFocusChangeListener(this);

        eT_valHighVoltageLevel = view.findViewById(R.id.eT_powerSupply_valHighVoltageLevel);
        eT_valHighVoltageLevel.setOnFocusChangeListener(this);
        eT_valGeneratorVoltageLevel = view.findViewById(R.id.eT_powerSupply_valGeneratorVoltageLevel);
        eT_valGeneratorVoltageLevel.setOnFocusChangeListener(this);
        eT_valEngineStarterVoltageLevel = view.findViewById(R.id.eT_powerSupply_valEngineStarterVoltageLevel);
        eT_valEngineStarterVoltageLevel.setOnFocusChangeListener(this);
        eT_valLowVoltageLevel = view.findViewById(R.id.eT_powerSupply_valLowVoltageLevel);
        eT_valLowVoltageLevel.setOnFocusChangeListener(this);
        eT_valBatteryOffLevel = view.findViewById(R.id.eT_powerSupply_valBatteryOffLevel);
        eT_valBatteryOffLevel.setOnFocusChangeListener(this);
        eT_valEnStConWorTimeLimit = view.findViewById(R.id.eT_powerSupply_valEnStConWorTimeLimit);
        eT_valEnStConWorTimeLimit.setOnFocusChangeListener(this);

        // These labels show each level as an absolute voltage, written by updateVoltageModeValues.
        tV_highVoltageLevel = view.findViewById(R.id.tV_powerSupply_highVoltageLevel);
        tV_generatorVoltageLevel = view.findViewById(R.id.tV_powerSupply_generatorVoltageLevel);
        tV_engineStarterVoltageLevel = view.findViewById(R.id.tV_powerSupply_engineStarterVoltageLevel);
        tV_lowVoltageLevel = view.findViewById(R.id.tV_powerSupply_lowVoltageLevel);
        tV_batteryOffLevel = view.findViewById(R.id.tV_powerSupply_batteryOffLevel);
    }

    /**
     * Only the borders PGN belongs to the profile list; the unit argument is not used.
     */
    @Override
    protected void initPGNProfileList(Unit unit) {
        pgnProfileList.clear();
        pgnProfileList.add(PGN_POWER_SUPPLY_BORDERS);
    }

    /**
     * Both arrays use the same four SPN keys, so a counter's name label and value view line up.
     */
    private void initTextViewArrays(View view){
        spnPowerCountersTextViewArray = new SparseArray<>();
        spnPowerCountersTextViewArray.put(521170, ((TextView) view.findViewById(R.id.tV_powerSupply_spnCountHoursStarter)));
        spnPowerCountersTextViewArray.put(521171, ((TextView) view.findViewById(R.id.tV_powerSupply_spnCountHoursEngine)));
        spnPowerCountersTextViewArray.put(521173, ((TextView) view.findViewById(R.id.tV_powerSupply_spnCountHoursPowerSupply)));
        spnPowerCountersTextViewArray.put(521172, ((TextView) view.findViewById(R.id.tV_powerSupply_spnCountHoursButtery)));

        valPowerCountersTextViewArray = new SparseArray<>();
        valPowerCountersTextViewArray.put(521170, ((TextView) view.findViewById(R.id.tV_powerSupply_valCountHoursStarter)));
        valPowerCountersTextViewArray.put(521171, ((TextView) view.findViewById(R.id.tV_powerSupply_valCountHoursEngine)));
        valPowerCountersTextViewArray.put(521173, ((TextView) view.findViewById(R.id.tV_powerSupply_valCountHoursPowerSupply)));
        valPowerCountersTextViewArray.put(521172, ((TextView) view.findViewById(R.id.tV_powerSupply_valCountHoursButtery)));
    }

    // Shows each voltage level as an absolute value: level ratio times nominal battery voltage
    private void updateVoltageModeValues() {
        // Walks the borders PGN's SPN vector in order, decoding from the stored bytes. d is set
        // only when 521075 is reached, so levels listed before it multiply by 0. For example,
        // nominal 24.0 and raw level 115 give 1.15 × 24 = "= 27.60" followed by the volt string.
        if (getDBManager() != null) {
            DBManager.TPGN_DB pgn_db = getDBManager().getPgn(PGN_POWER_SUPPLY_BORDERS);
            if (pgn_db != null) {
                boolean valueOk = false;
                double value = 0.0;
                double d = 0.0;
                int i = 0;
                String v = "";
                for (DBManager.TSPN_PGN_DB spn_pgn_db : pgn_db.vectorSpn) {
                    try {
                        value = getDBManager().getSpnValFloat(PGN_POWER_SUPPLY_BORDERS, spn_pgn_db.spn, i++, pgn_power_supply_borders.getPGNDataBytes());
                        valueOk = true;
                    } catch (DBManager.PgnSpnException e) {
                        valueOk = false;
                    }
                    if (valueOk) {
                        if (spn_pgn_db.spn == 521074) {
                            v = "";
                        } else {
                            if (spn_pgn_db.spn == 521075) {
                                d = value;
                                v = "";
                            } else {
                                value *= 0.01;
                                v = String.format(Locale.US,"= %.2f", value * d) + getResources().getString(R.string.powersupply_volt);
                            }
                        }
                    } else {
                        // A level that cannot be decoded clears its label.
                        v = "";
                    }
                    // The time limit and nominal voltage have no absolute label, so those cases do
                    // nothing.
                    switch (spn_pgn_db.spn) {
                        case 521074:
                            break;
                        case 521075:
                            break;
                        case 521063:
                            ViewHandler.textViewSetText(tV_highVoltageLevel, v);
                            break;
                        case 521064:
                            ViewHandler.textViewSetText(tV_generatorVoltageLevel, v);
                            break;
                        case 521065:
                            ViewHandler.textViewSetText(tV_engineStarterVoltageLevel, v);
                            break;
                        case 521067:
                            ViewHandler.textViewSetText(tV_lowVoltageLevel, v);
                            break;
                        case 521068:
                            ViewHandler.textViewSetText(tV_batteryOffLevel, v);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Passes the current nominal voltage and the limits 0.0 and 60.0 to getNewEditTextValue and
     * narrows the result to short. Only a changed value is stored and sent, as the full borders
     * byte block.
     */
    private void eT_nominalBatteryVoltage_FocusChange(){
        short value = (short) getNewEditTextValue(eT_valNominalBatteryVoltage, 521075,
                pgn_power_supply_borders.nominal_voltage, 0.0f, 60.0f, 1);
        if (pgn_power_supply_borders.nominal_voltage != value) {
            pgn_power_supply_borders.nominal_voltage = value;
            setProfilePGNData(PGN_POWER_SUPPLY_BORDERS, pgn_power_supply_borders.getPGNDataBytes());
        }
    }

    /**
     * Same pattern as the nominal voltage, with limits 5.0 and 30.0 and the result narrowed to
     * byte.
     */
    private void eT_enStConWorTimeLimit_FocusChange(){
        byte value = (byte) getNewEditTextValue(eT_valEnStConWorTimeLimit, 521074,
                pgn_power_supply_borders.permissible_time, 5.0f, 30.0f, 0);
        if (pgn_power_supply_borders.permissible_time != value) {
            pgn_power_supply_borders.permissible_time = value;
            setProfilePGNData(PGN_POWER_SUPPLY_BORDERS, pgn_power_supply_borders.getPGNDataBytes());
        }
    }

    /**
     * Checks all five level fields in a fixed order. Each parsed value is scaled by 100 and
     * rounded, for example "1.15" becomes 115. Stored levels are signed bytes read back with &
     * 0xFF, so 1.99 is kept as byte -57 and still reads as 199. The first field that fails to
     * parse, such as an empty one, skips the remaining fields and goes to the catch.
     */
    private void setChangeSettings(){
        try{
            boolean changes;
            float f = Float.parseFloat(eT_valHighVoltageLevel.getText().toString());
            int b = Math.round(f * 100.0F);
            changes = false;
            // A value is rejected when it is not below 2.0, which also covers NaN, or when it
            // equals the stored level. The field is then rewritten from the stored byte, so "2.10"
            // reverts to the previous value.
            if (!(f < 2.0f) || ((pgn_power_supply_borders.high_level & 0xFF) == b)) {
                eT_valHighVoltageLevel.setText(String.format(Locale.US,"%.2f", 0.01F * (pgn_power_supply_borders.high_level & 0xFF)));
            } else {
                pgn_power_supply_borders.high_level = (byte) b;
                // Refreshes the absolute labels at once, so they reflect the newly stored level.
                updateVoltageModeValues();
                changes = true;
            }

            f = Float.parseFloat(eT_valGeneratorVoltageLevel.getText().toString());
            b = Math.round(f * 100.0F);
            if (!(f < 2.0f) || ((pgn_power_supply_borders.generator & 0xFF) == b)) {
                eT_valGeneratorVoltageLevel.setText(String.format(Locale.US,"%.2f", 0.01F * (pgn_power_supply_borders.generator & 0xFF)));
            } else {
                pgn_power_supply_borders.generator = (byte) b;
                updateVoltageModeValues();
                changes = true;
            }

            f = Float.parseFloat(eT_valEngineStarterVoltageLevel.getText().toString());
            b = Math.round(f * 100.0F);
            if (!(f < 2.0f) || ((pgn_power_supply_borders.starter & 0xFF) == b)) {
                eT_valEngineStarterVoltageLevel.setText(String.format(Locale.US,"%.2f", 0.01F * (pgn_power_supply_borders.starter & 0xFF)));
            } else {
                pgn_power_supply_borders.starter = (byte) b;
                updateVoltageModeValues();
                changes = true;
            }

            f = Float.parseFloat(eT_valLowVoltageLevel.getText().toString());
            b = Math.round(f * 100.0F);
            if (!(f < 2.0f) || ((pgn_power_supply_borders.low_level & 0xFF) == b)) {
                eT_valLowVoltageLevel.setText(String.format(Locale.US,"%.2f", 0.01F * (pgn_power_supply_borders.low_level & 0xFF)));
            } else {
                pgn_power_supply_borders.low_level = (byte) b;
                updateVoltageModeValues();
                changes = true;
            }

            f = Float.parseFloat(eT_valBatteryOffLevel.getText().toString());
            b = Math.round(f * 100.0F);
            if (!(f < 2.0f) || ((pgn_power_supply_borders.battery_fail & 0xFF) == b)) {
                eT_valBatteryOffLevel.setText(String.format(Locale.US,"%.2f", 0.01F * (pgn_power_supply_borders.battery_fail & 0xFF)));
            } else {
                pgn_power_supply_borders.battery_fail = (byte) b;
                updateVoltageModeValues();
                changes = true;
            }
            // Sends one message after all five checks, and only if at least one level changed.
            if (changes) {
                setProfilePGNData(PGN_POWER_SUPPLY_BORDERS, pgn_power_supply_borders.getPGNDataBytes());
            }
        } catch (NumberFormatException e){
            // On a parse failure nothing is sent; showProfileData is called instead.
            showProfileData();
        }
    }
}
