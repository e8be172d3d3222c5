/*
 * Shows a unit's passport, work counters, bootloader version, password, reset settings, two
 * trouble-code lists and output interface mask, and lets the user change the unit address, reset
 * flag and password. initViews builds the views and the address spinner, initPGNProfileList picks
 * the PGNs of the profile, onResume and showProfileData issue one-off reads, and addPGN2Queue
 * polls counters and the two code lists. Every read reply comes back through analysePGN, which
 * dispatches on the PGN to the matching views. The passport record and the two code lists persist
 * between replies: the record is written back when the address changes, and the lists are kept so
 * a panel is redrawn only when its content changes.
 */
package com.zalretec.activity.fragments_FMs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.database.DBParameters;
import com.zalretec.dialogs.ChangePasswordDialogFragment;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.ViewHandler;

import java.util.ArrayList;
import java.util.Arrays;

import static com.zalretec.data.DB_S6.PGN.PGN_BOOTLOADER_VERSION;
import static com.zalretec.data.DB_S6.PGN.PGN_DM1;
import static com.zalretec.data.DB_S6.PGN.PGN_DM2;
import static com.zalretec.data.DB_S6.PGN.PGN_OUTPUT_INTERFACE_UNIT;
import static com.zalretec.data.DB_S6.PGN.PGN_PASSWORDS;
import static com.zalretec.data.DB_S6.PGN.PGN_UNIT_PASSPORT;
import static com.zalretec.data.DB_S6.PGN.PGN_UNIT_RESET;
import static com.zalretec.data.DB_S6.PGN.PGN_UNIT_WORK_COUNTERS;

/**
 * Vytvori fragment Self Diagnostic.
 */
public class Fr_SelfDiagnostic extends FrBase {

    /**
     * Passing true to updateDTC selects the active-code panel; its negation selects the
     * previous-code panel, as setLocaleText does.
     */
    private static final Boolean ACTIVE_DTC = true;

    /**
     * Holds the last passport the unit accepted; addressChangeListener edits only S6_unit_address
     * and writes the whole record back, so the other fields go out as last read.
     */
    private final MyType.TPGN_UNIT_PASSPORT pgn_UPassport = new MyType.TPGN_UNIT_PASSPORT();
    /**
     * Filled from read data in analysePGN; the reset checkbox listener overwrites resetEnable with
     * 1 or 0.
     */
    private final MyType.TPGN_UNIT_RESET pgn_unit_reset = new MyType.TPGN_UNIT_RESET();

    /**
     * Both lists start empty, so the first updateDTC calls show the no-faults text until a reply
     * arrives.
     */
    private ArrayList<MyType.DTC> activeDTC = new ArrayList<>(0);
    private ArrayList<MyType.DTC> previousDTC = new ArrayList<>(0);

    private TextView tV_valProductLine, tV_valBrand, tV_valSerialNumber, tV_valModel, tV_valFWVersion, tV_valManufDate, tV_valResetCounters, tV_valPowerOffCounter, tV_valTimeWorked,
            tV_valTimeWorkedBatt, tV_valBLVersion, tV_valActDTC, tV_valPrevActDTC, tV_valUnitPassword;
    /**
     * Null for old GSM or unknown models, because initViews builds the array only otherwise;
     * analysePGN and setLocaleText check for null. Index 0 stands for a zero mask, index i ≥ 1 for
     * mask bit i-1.
     */
    private CheckBox[] chB_interfaces;
    private Spinner spinner_valS6Address;

    /**
     * Maps the spinner position back to an address through the same list initViews used to fill
     * the adapter, so a position means the same address in both places.
     */
    private final AdapterView.OnItemSelectedListener addressChangeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            byte valAddress;
            if (unit.extendedAddressList()) valAddress = MyConst.Const.unitSAListExt[position];
            else valAddress = MyConst.Const.unitSAList[position];
            // Re-selecting the address already in the passport sends nothing; only a different
            // value is stored and written.
            if (valAddress != pgn_UPassport.S6_unit_address) {
                pgn_UPassport.S6_unit_address = valAddress;
                setProfilePGNData(PGN_UNIT_PASSPORT, pgn_UPassport.getPGNDataBytes());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private EditText eT_valUnitResetInterval;
    private CheckBox chB_resetEnable;


    /**
     * Konstruktor.
     * @param isBootloader priznak, ci sa jedna o Bootloader
     */
    public Fr_SelfDiagnostic(boolean isBootloader) {
        // The base class uses these three values; a bootloader unit only gets a different title
        // here, the rest of the differences are decided from unit flags later.
        navItemID = R.id.nav_selfDiagnostic;
        title = isBootloader ? R.string.bootloader : R.string.FM_SelfDiagnostic;
        layout = R.layout.frag_selfdiagnostic;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The passport is read again on every resume, which also re-syncs the address spinner.
        readPGN(PGN_UNIT_PASSPORT);
    }

    @Override
    public void showProfileData() {
        super.showProfileData();

        // Reset data is read only where initViews wired the reset views, and the password only
        // outside bootloader mode.
        if (unit.canResetUnit()) readPGN(PGN_UNIT_RESET);
        if (!unit.isBootloader) readPGN(PGN_PASSWORDS);
    }

    @Override
    public void addPGN2Queue() {
        if (!unit.isBootloader) {
            readPGN(PGN_UNIT_WORK_COUNTERS);

            // The remainder of requestCounter by 10 picks DM1 on 0, DM2 on 1 and neither on 2 to
            // 9; e.g. counters 20, 21, 22 ask DM1, DM2, nothing. Work counters go out on every
            // call.
            if (requestCounter % 10 == 0) readPGN(PGN_DM1);
            else if (requestCounter % 10 == 1) readPGN(PGN_DM2);
        }
        // The counter advances in bootloader mode too, though nothing is queued there.
        requestCounter++;
    }

    @Override
    public void analysePGN(MyType.TMessage msg) {
        DBManager dbManager = getDBManager();

        // Only replies to read commands are handled; other commands and PGNs not listed leave
        // every view unchanged.
        if (msg.cmd == MyConst.Const.CMD_READ_PGN) switch (msg.pgn) {
            case PGN_UNIT_PASSPORT:
                // The views change only when the record accepts the data; a rejected reply keeps
                // the previous values on screen.
                if (pgn_UPassport.setPGNDataBytes(msg.data)) {
                    ViewHandler.textViewSetText(tV_valProductLine, DBParameters.getSpnTextValueString(dbManager, msg.pgn, 521123, 0, msg.data));
                    ViewHandler.textViewSetText(tV_valBrand, DBParameters.getSpnTextValueString(dbManager, msg.pgn, 521344, 1, msg.data));
                    ViewHandler.textViewSetText(tV_valModel, DBParameters.getSpnTextValueString(dbManager, msg.pgn, 521345, 2, msg.data));
                    ViewHandler.textViewSetText(tV_valSerialNumber, DBParameters.getSpnTextValueString(dbManager, msg.pgn, 521120, 3, msg.data));
                    ViewHandler.textViewSetText(tV_valFWVersion, DBParameters.getSpnTextValueString(dbManager, msg.pgn, 521121, 4, msg.data));
                    ViewHandler.textViewSetText(tV_valManufDate, DBParameters.getSpnDateValueString(dbManager, msg.pgn, 521125, 5, msg.data));

                    short S6_address_read = (short) getSPNValueInt(msg.pgn, 521188, 6, msg.data);
                    byte[] addList;
                    if (unit.extendedAddressList()) addList = MyConst.Const.unitSAListExt;
                    else addList = MyConst.Const.unitSAList;
                    int position = 0;
                    // Linear search for the read address; e.g. with a three-entry list, a match on
                    // the second entry gives position 1, and no match leaves position at 3, the
                    // list length.
                    for (byte b : addList) {
                        if (b == S6_address_read) break;
                        position++;
                    }
                    // The listener is detached first and the selection is laid out at once (no
                    // animation), so setting it from a received value does not trigger
                    // addressChangeListener, now or at a later layout, and write an address back.
                    spinner_valS6Address.setOnItemSelectedListener(null);
                    spinner_valS6Address.setSelection(position < addList.length ? position : 0, false);   // adresa nemusi byt v zozname
                    // The listener is reattached only outside bootloader mode, so in bootloader
                    // mode the spinner never writes even if selected.
                    if (!unit.isBootloader) spinner_valS6Address.setOnItemSelectedListener(addressChangeListener);
                }
                break;
            case PGN_UNIT_WORK_COUNTERS:
                    // Both times come from SPN 521116, at indexes 0 and 1; setLocaleText gives the
                    // second a separate specifier in its label.
                    ViewHandler.textViewSetText(tV_valTimeWorked, DBParameters.getTimeStringSPNValue(dbManager, getActivity(), msg.pgn, 521116, 0, msg.data));
                    ViewHandler.textViewSetText(tV_valTimeWorkedBatt, DBParameters.getTimeStringSPNValue(dbManager, getActivity(), msg.pgn, 521116, 1, msg.data));
                    ViewHandler.textViewSetText(tV_valResetCounters, DBParameters.getSpnValueString(dbManager, msg.pgn, 521118, 2, msg.data));
                    ViewHandler.textViewSetText(tV_valPowerOffCounter, DBParameters.getSpnValueString(dbManager, msg.pgn, 521119, 3, msg.data));
                break;
            case PGN_BOOTLOADER_VERSION:
                ViewHandler.textViewSetText(tV_valBLVersion, DBParameters.getSpnTextValueString(dbManager, msg.pgn, 521122, 0, msg.data));
                break;
            case PGN_PASSWORDS:
                // The password is taken from SPN index 3 and formatted by Common.getPasswordString
                // before display.
                int password = (int) getSPNValueInt(msg.pgn, 521593, 3, msg.data);
                ViewHandler.textViewSetText(tV_valUnitPassword, Common.getPasswordString(password));
                break;
            case PGN_UNIT_RESET:
                // As with the passport, the checkbox and interval field change only when the
                // record accepts the data.
                if (pgn_unit_reset.setPGNDataBytes(msg.data)) {
                    ViewHandler.checkBoxSetChecked(chB_resetEnable,
                            getBooleanSpnValue(msg.pgn, 521272, 0, msg.data));
                    ViewHandler.textViewSetText(eT_valUnitResetInterval,
                            DBParameters.getSpnValueString(dbManager, msg.pgn, 521273, 1, msg.data));
                }
                break;
            case PGN_DM1:
            case PGN_DM2:
                // DM1 feeds the active list and panel, DM2 the previous list and panel.
                boolean activeDtc = msg.pgn == PGN_DM1;
                // Replies shorter than 8 bytes are ignored, so both lists and panels keep their
                // last state.
                if (msg.data.length >= 8) {
                    // Bytes 2 to 5 all zero mean no codes: the list is emptied and the panel
                    // redrawn with the no-faults text, without parsing.
                    if ((msg.data[2] == 0) && (msg.data[3] == 0) && (msg.data[4] == 0) && (msg.data[5] == 0)) {
                        if (activeDtc) activeDTC.clear();
                        else previousDTC.clear();
                        updateDTC(activeDtc);
                    } else {
                        // Parsing starts at byte 2 and runs to the end; an 8-byte reply passes 6
                        // bytes.
                        ArrayList<MyType.DTC> dtcList = Common.parseDtcList(Arrays.copyOfRange(msg.data, 2, msg.data.length));
                        if (activeDtc) {
                            if (!isEqualDTCLists(dtcList, activeDTC)) { // updatovat iba ked su rozdielne zoznamy DTC
                                // The list field is replaced before updateDTC, which reads the
                                // field at call time.
                                activeDTC = dtcList;
                                updateDTC(true);
                            }
                        } else {
                            if (!isEqualDTCLists(dtcList, previousDTC)) {
                                previousDTC = dtcList;
                                updateDTC(false);
                            }
                        }
                    }
                }
                break;
            case PGN_OUTPUT_INTERFACE_UNIT:
                if (chB_interfaces != null) {
                    // Clearing every box first makes bits absent from the new mask end unchecked.
                    for (CheckBox item : chB_interfaces) item.setChecked(false);  // reset zvoleni
                    int dataBitMask = (int) (getSPNValueInt(msg.pgn, 521438, 0, msg.data));
                    // A zero mask checks only box 0; break leaves the whole switch and skips the
                    // bit loop.
                    if (dataBitMask == 0) {
                        // pri nulovej maske je zvoleny iba interny GSM modul
                        chB_interfaces[0].setChecked(true);
                        break;
                    }
                    // Bit i-1 drives box i; e.g. mask 5 (binary 101) checks boxes 1 and 3 and
                    // leaves box 2 unchecked. With ten boxes only bits 0 to 8 are shown.
                    for (int i = 1; i < chB_interfaces.length; i++) {
                        chB_interfaces[i].setChecked(((dataBitMask >> (i - 1)) & 1) > 0);
                    }
                }
                break;
        }
    }

    /**
     * Labels come from the database by PGN and SPN, so they follow the current language; the
     * trouble-code panels are redrawn here for the same reason.
     */
    @Override
    public void setLocaleText(View v) {
        // texty
        setPGNTextViewName(PGN_UNIT_PASSPORT, (TextView) v.findViewById(R.id.tV_selfDiag_pgnUnitPassport));
        setSPNTextViewName(521120, (TextView) v.findViewById(R.id.tV_selfDiag_spnSerialNumber));
        setSPNTextViewName(521345, (TextView) v.findViewById(R.id.tV_selfDiag_spnModel));
        setSPNTextViewName(521123, (TextView) v.findViewById(R.id.tV_selfDiag_spnProductLine));
        setSPNTextViewName(521344, (TextView) v.findViewById(R.id.tV_selfDiag_spnBrand));
        setSPNTextViewName(521121, (TextView) v.findViewById(R.id.tV_selfDiag_spnFWVersion));
        setSPNTextViewName(521125, (TextView) v.findViewById(R.id.tV_selfDiag_spnManufDate));
        setSPNTextViewName(521188, (TextView) v.findViewById(R.id.tV_selfDiag_spnS6Address));

        setPGNTextViewName(PGN_UNIT_WORK_COUNTERS, (TextView) v.findViewById(R.id.tV_selfDiag_pgnUnitWorkCounters));
        setSPNTextViewName(521116, (TextView) v.findViewById(R.id.tV_selfDiag_spnTimeWorked));
        // Same SPN as the first time label, told apart by a specifier taken from the database.
        setSPNTextViewName(521116, (TextView) v.findViewById(R.id.tV_selfDiag_spnTimeWorkedBatt), DBParameters.getSpnSpecifier(getDBManager(), PGN_UNIT_WORK_COUNTERS, 521116, 32), false);
        setSPNTextViewName(521118, (TextView) v.findViewById(R.id.tV_selfDiag_spnResetCounter));
        setSPNTextViewName(521119, (TextView) v.findViewById(R.id.tV_selfDiag_spnPowerOffCounter));

        setPGNTextViewName(PGN_UNIT_RESET, (TextView) v.findViewById(R.id.tV_selfDiag_pgnUnitReset));
        setSPNTextViewName(521272, (TextView) v.findViewById(R.id.chB_selfDiag_resetEnable));
        setSPNTextViewName(521273, (TextView) v.findViewById(R.id.tV_selfDiag_spnUnitResetInterval), true);

        setPGNTextViewName(PGN_BOOTLOADER_VERSION, (TextView) v.findViewById(R.id.tV_selfDiag_pgnBLVersion));
        setSPNTextViewName(521122, (TextView) v.findViewById(R.id.tV_selfDiag_spnBLVersion));

        setPGNTextViewName(PGN_PASSWORDS, (TextView) v.findViewById(R.id.tV_selfDiag_pgnPassword));
        setSPNTextViewName(521593, (TextView) v.findViewById(R.id.tV_selfDiag_spnUnitPassword));

        setPGNTextViewName(PGN_DM1, (TextView) v.findViewById(R.id.tV_selfDiag_pgnActDTC));
        setPGNTextViewName(PGN_DM2, (TextView) v.findViewById(R.id.tV_selfDiag_pgnPrevActDTC));
        updateDTC(ACTIVE_DTC);
        updateDTC(!ACTIVE_DTC);

        setPGNTextViewName(PGN_OUTPUT_INTERFACE_UNIT, (TextView) v.findViewById(R.id.tV_selfDiag_pgnUnitOutputInterface));
        setSPNTextViewName(521438, (TextView) v.findViewById(R.id.tV_selfDiag_spnInterfaceTypeMask));
        if (chB_interfaces != null) {
            // nastavenie textov CHecKB
            chB_interfaces[0].setText(getDBManager().getSpnSlotValue(521438, 0));   // interny GSM modul
            // Box labels use the same values analysePGN tests: box 0 gets slot 0, box i slot 1 <<
            // (i-1), e.g. box 3 gets slot 4.
            for (int i = 1; i < chB_interfaces.length; i++) chB_interfaces[i].setText(getDBManager().getSpnSlotValue(521438, 1 << (i - 1)));
        }
    }

    @Override
    public void initViews(View view) {
        tV_valSerialNumber = view.findViewById(R.id.tV_selfDiag_valSerialNumber);
        tV_valModel = view.findViewById(R.id.tV_selfDiag_valModel);
        tV_valProductLine = view.findViewById(R.id.tV_selfDiag_valProductLine);
        tV_valBrand = view.findViewById(R.id.tV_selfDiag_valBrand);
        tV_valFWVersion = view.findViewById(R.id.tV_selfDiag_valFWVersion);
        tV_valManufDate = view.findViewById(R.id.tV_selfDiag_valManufDate);

        spinner_valS6Address = view.findViewById(R.id.spinner_selfDiag_valS6Address);
        // Same list choice as the listener and analysePGN, so spinner positions agree everywhere.
        byte[] list;
        if (unit.extendedAddressList()) list = MyConst.Const.unitSAListExt;
        else list = MyConst.Const.unitSAList;

        String[] addrStrings = new String[list.length];
        for (int i = 0; i < addrStrings.length; i++) addrStrings[i] = String.valueOf(list[i]);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, addrStrings);
        spinner_valS6Address.setAdapter(spinnerAdapter);
        // In bootloader mode the address can be shown but not changed.
        spinner_valS6Address.setEnabled(!unit.isBootloader);

        // Bootloader mode hides every section this fragment does not poll or read there.
        if (unit.isBootloader) {
            view.findViewById(R.id.tL_workCounters).setVisibility(View.GONE);
            view.findViewById(R.id.tL_bootloaderInfo).setVisibility(View.GONE);
            view.findViewById(R.id.tL_password).setVisibility(View.GONE);
            view.findViewById(R.id.tL_activeDTC).setVisibility(View.GONE);
            view.findViewById(R.id.tL_prevDTC).setVisibility(View.GONE);
            view.findViewById(R.id.tL_selfDiag_unitOutputInterface).setVisibility(View.GONE);
        }

        tV_valTimeWorked = view.findViewById(R.id.tV_selfDiag_valTimeWorked);
        tV_valResetCounters = view.findViewById(R.id.tV_selfDiag_valResetCounter);
        tV_valPowerOffCounter = view.findViewById(R.id.tV_selfDiag_valPowerOffCounter);
        tV_valTimeWorkedBatt = view.findViewById(R.id.tV_selfDiag_valTimeWorkedBatt);

        // tlacidlo a pole pre reset jednotky
        View linLay = view.findViewById(R.id.tL_selfDiag_unitReset);
        // The reset views are looked up only when the unit supports reset; showProfileData reads
        // PGN_UNIT_RESET under the same condition.
        ViewHandler.setVisibility(linLay, unit.canResetUnit());
        if (unit.canResetUnit()) {
            chB_resetEnable = view.findViewById(R.id.chB_selfDiag_resetEnable);
            // The checkbox only changes the local record; nothing is sent from here.
            chB_resetEnable.setOnCheckedChangeListener((compoundButton, checked) -> pgn_unit_reset.resetEnable = (checked ? (byte) 1 : 0));

            eT_valUnitResetInterval = view.findViewById(R.id.eT_selfDiag_valUnitResetInterval);
            initButton((Button) view.findViewById(R.id.but_selfDiag_resetUnit), button -> {
                // Both branches send command 114; old GSM units get an 11-byte zero payload,
                // others Common.emptyData.
                if (unit.isOldGSM()) sendCMD((byte) 114, new byte[11], (byte) 0);
                else sendCMD((byte) 114, Common.emptyData, (byte) 0);
            });
        }

        // Same model condition under which initPGNProfileList adds PGN_BOOTLOADER_VERSION, with
        // bootloader mode also excluded.
        ViewHandler.setVisibility(view.findViewById(R.id.tL_bootloaderInfo), !unit.isBootloader && !unit.isOldGSM() && !unit.isUnknownModel());
        tV_valBLVersion = view.findViewById(R.id.tV_selfDiag_valBLVersion);
        tV_valActDTC = view.findViewById(R.id.tV_selfDiag_valActDTC);
        tV_valPrevActDTC = view.findViewById(R.id.tV_selfDiag_valPrevActDTC);
        tV_valUnitPassword = view.findViewById(R.id.tV_selfDiag_valUnitPassword);

        // nastavenie hesla
        Button but_changePasswd = view.findViewById(R.id.but_selfDiag_changePassword);
        // Offline units get a disabled button and no click listener.
        ViewHandler.viewSetEnable(but_changePasswd, !unit.isOffline);
        if (!unit.isOffline) {
            but_changePasswd.setOnClickListener(v -> {
                // The dialog starts from the password text currently shown and reports the result
                // to passwordChanged.
                ChangePasswordDialogFragment dialogPasswordChange = new ChangePasswordDialogFragment(tV_valUnitPassword.getText().toString());
                dialogPasswordChange.setListener(newPassword -> passwordChanged(newPassword));
                dialogPasswordChange.show(getParentFragmentManager(), "ChangePasswordDialogFragment");
            });
        }

        // Visibility follows the profile condition for PGN_OUTPUT_INTERFACE_UNIT plus the
        // bootloader check.
        ViewHandler.setVisibility(view.findViewById(R.id.tL_selfDiag_unitOutputInterface), !unit.isBootloader && !unit.isOldGSM() && !unit.isUnknownModel());
        // The array is built for eligible models even in bootloader mode, where its row is hidden.
        if (!unit.isOldGSM() && !unit.isUnknownModel()) {
            // moznost definovat interface
            chB_interfaces = new CheckBox[]{view.findViewById(R.id.chB_selfDiag_interface0), view.findViewById(R.id.chB_selfDiag_interface1), view.findViewById(R.id.chB_selfDiag_interface2),
                    view.findViewById(R.id.chB_selfDiag_interface3), view.findViewById(R.id.chB_selfDiag_interface4), view.findViewById(R.id.chB_selfDiag_interface5),
                    view.findViewById(R.id.chB_selfDiag_interface6), view.findViewById(R.id.chB_selfDiag_interface7), view.findViewById(R.id.chB_selfDiag_interface8),
                    view.findViewById(R.id.chB_selfDiag_interface9)};
        }
    }

    @Override
    protected void initPGNProfileList(Unit unit) {
        // Passport and counters are always in the profile; bootloader version and output interface
        // only for models that are neither old GSM nor unknown.
        pgnProfileList.add(PGN_UNIT_PASSPORT);    // pre citanie I ZAPIS S6 adresy
        pgnProfileList.add(PGN_UNIT_WORK_COUNTERS);
        if (!unit.isOldGSM() && !unit.isUnknownModel()) {
            pgnProfileList.add(PGN_BOOTLOADER_VERSION);
            pgnProfileList.add(PGN_OUTPUT_INTERFACE_UNIT);
        }
    }

    /**
     * Spracuje zmenu hesla.
     * @param newPassword nove (neovereny a neformatovany) heslo ako retazec
     */
    private void passwordChanged(String newPassword) {
        // reset hesla pre s6dute
        char[] newPassChars = newPassword.toCharArray();
        // Each of the first four characters keeps only its low 4 bits; e.g. '7' (0x37) becomes 7,
        // so a digit yields its value.
        byte[] data = new byte[4];  // novy kod ako byte[]
        for (int i = 0; i < 4; i++) data[i] = (byte) (newPassChars[i] & 0x0f);

        // The written record is 16 bytes: bytes 0 to 11 set to 0xFF and bytes 12 to 15 holding the
        // new code.
        byte[] bytesPD = new byte[16];
        Arrays.fill(bytesPD, 0, 12, (byte) 0xFF);
        System.arraycopy(data, 0, bytesPD, 12, 4);
        writePGNFirst(PGN_PASSWORDS, bytesPD);
        // The label is set locally at once, without waiting for a read of PGN_PASSWORDS.
        tV_valUnitPassword.setText(newPassword);
    }

    /**
     * Skontroluje, ci 2 zoznamy DTC obsahuju rovnake DTC alebo nie.
     * @param list nacitany zoznam DTC pre porovnanie
     * @param act zoznam DTC v aktivach (aktualne) zobrazenych
     * @return true, ak su zoznamy rovnake (vratane poctu vyskytov), inak false
     */
    private boolean isEqualDTCLists(ArrayList<MyType.DTC> list, ArrayList<MyType.DTC> act) {
        // Lists differ on size alone; otherwise elements are compared pairwise, so the same codes
        // in another order count as different and cause a redraw.
        if (list.size() != act.size()) return false;
        for (int i = 0; i < list.size(); i++) {
            if ((list.get(i).sid != act.get(i).sid) || (list.get(i).fmi != act.get(i).fmi) || (list.get(i).count != act.get(i).count)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Aktualizuje panel aktivnych DTC.
     * @param activeDtcPanel ak true, tak sa jedna o panel s nastavnymi DTC
     */
    private void updateDTC(boolean activeDtcPanel) {
        // Each line is sid, a colon and fmi; the previous panel adds the count in parentheses,
        // e.g. "x: y (3)", and every line ends with a newline.
        StringBuilder text = new StringBuilder();
        TextView tv = (activeDtcPanel ? tV_valActDTC : tV_valPrevActDTC);
        ArrayList<MyType.DTC> actDTC = activeDtcPanel ? activeDTC : previousDTC;
        // Without an activity there are no strings or resources to use, so the panel is left
        // unchanged.
        if (getActivity() == null) return;

        ViewHandler.textViewSetText(tv, "");
        ArrayList<MyType.DTCString> dtcStrings = Common.getDTCStrings(getActivity(), getDBManager(), actDTC);
        // An empty list, or one with no strings produced, shows the no-faults text instead of an
        // empty panel.
        if (dtcStrings.size() == 0) {
            ViewHandler.textViewSetText(tv, getResources().getString(R.string.selfDiag_mes_noFaults));
        } else {
            for (MyType.DTCString item : dtcStrings) {
                text.append(item.sid).append(": ").append(item.fmi);
                if (!activeDtcPanel) text.append(" (").append(item.count).append(")"); // zobrazit PC pre previous actice DTC
                text.append("\n");
            }
            ViewHandler.textViewSetText(tv, text.toString());
        }
    }
}
