/*
 * Edits one report definition held as a byte-backed report object: its event SPN, name, enable and
 * delivery flags, up to three email and three SMS recipient slots, and a list of SPN/PGN entries.
 * The constructor that takes a DBManager creates empty report, email and SMS objects, and
 * onCreateView fills them from the argument bundle on the first creation only. After that the init
 * methods bind each view straight to a field of pgn_attributes_report, so edits land in that
 * object as they happen. The SPN entries are kept apart in spnList; pressing OK copies them into
 * the report and passes everything to the listener, while Cancel and Close only dismiss.
 */
package com.zalretec.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.DB_S6;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.database.DBParameters;
import com.zalretec.views.ViewHandler;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Shows a framed-off, retained dialog and acts as the SpnPgnListDialog callback, so entries picked
 * there come back through onSpnSelected with the list position they were opened for.
 */
public class ReportRedactorDialogFragment extends DialogFragment implements SpnPgnListDialog.SpnSelectedListener {

    /**
     * Bundle keys read in onCreateView; the caller must put the report, email and SMS lists as
     * byte arrays, the raw-view flags as booleans, the source address as a byte and the position
     * as an int.
     */
    public static final String REP_REDACTOR_KEY_REPORT = "REP_REDACTOR Report";
    public static final String REP_REDACTOR_KEY_EMAIL = "REP_REDACTOR Email list";
    public static final String REP_REDACTOR_KEY_EMAIL_RAW_VIEW = "REP_REDACTOR Email raw view";
    public static final String REP_REDACTOR_KEY_SMS = "REP_REDACTOR sms list";
    public static final String REP_REDACTOR_KEY_SMS_RAW_VIEW = "REP_REDACTOR sms raw view";
    public static final String REP_REDACTOR_KEY_SA = "REP_REDACTOR SA";
    public static final String REP_REDACTOR_KEY_POSITION = "REP_REDACTOR position";
    /**
     * Tag under which callers are expected to show this dialog.
     */
    public static String REPORT_DIALOG_TAG = "Report redactor dialog";

    /**
     * Called only from the OK button; when null, OK still copies the SPN list into the report and
     * dismisses.
     */
    private OnReportRedactorEditListener listener;
    private EditText eT_reportName;
    private TextView tV_spnDataTab;
    private TableLayout tL_spnList;
    private TableRow tR_addSpn;

    /**
     * Raw-view flags are not part of the report bytes, so they are kept here and handed back
     * separately through the listener.
     */
    private boolean emailRawView, smsRawView;
    /**
     * Copied from the arguments and returned unchanged to the listener so the caller knows which
     * report was edited.
     */
    private int reportPosition = 0;
    /**
     * Dialog-wide source address, shown in place of any entry whose sa equals S6_ADDR_LOCAL.
     */
    private byte sa;

    /**
     * Working copy of the report's SPN entries; it is written back to pgn_attributes_report only
     * when OK is pressed, so removals and changes made here are lost on Cancel.
     */
    private final ArrayList<MyType.TSpnPgn> spnList = new ArrayList<>();

    private DBManager dbManager;
    private SpnPgnListDialog spnPgnListDialog;

    /**
     * Only created by the DBManager constructor; with the no-argument constructor these stay null
     * and every init method is skipped.
     */
    private MyType.TPGN_ATTRIBUTES_REPORT pgn_attributes_report;
    private MyType.TPGN_EMAIL_LIST pgn_email_list;
    private MyType.TPGN_SMS_LIST pgn_sms_list;

    /**
     * Bus choices listed by createBusChangeDialog; choosing 3 also resets the entry's source
     * address to the local marker.
     */
    private static final byte[] busValues = {0, 3};

    /**
     * Used when the system recreates the fragment; dbManager and the report objects stay null, so
     * the view is shown unbound and OK only dismisses.
     */
    public ReportRedactorDialogFragment(){

    }

    /**
     * The three report objects are created empty here and filled in onCreateView from the argument
     * bytes.
     */
    public ReportRedactorDialogFragment(DBManager dbManager){
        this.dbManager = dbManager;
        pgn_attributes_report = new MyType.TPGN_ATTRIBUTES_REPORT();
        pgn_email_list = new MyType.TPGN_EMAIL_LIST();
        pgn_sms_list = new MyType.TPGN_SMS_LIST();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
        // Keeping the instance across configuration changes preserves dbManager, spnList and the
        // edited report, which the savedInstanceState check below relies on.
        setRetainInstance(true);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.dialog_report_redactor, container, false);

        v.findViewById(R.id.but_repRedactor_ok).setOnClickListener(button -> {
            // Restored by the system, the dialog has no database and no report: OK only closes it.
            if(dbManager == null){
                dismiss();
                return;
            }
            // Reads the name field again because the focus listener only saves the name when the
            // field loses focus, which may not have happened before OK.
            getNewName();
            //Clear report spn list and fill it:
            pgn_attributes_report.clearSpnList();
            // The add row hides at 10 entries, so the list cannot grow past 10 through the add
            // button.
            pgn_attributes_report.num_spn = (byte)spnList.size();

            int i = 0;
            // Entries are copied by reference in list order into slots 0 to num_spn-1 after the
            // report's old list was cleared.
            for(MyType.TSpnPgn spnPgn : spnList){
                pgn_attributes_report.spn_pgn[i] = spnPgn;
                i++;
            }

            // Dismissing before the callback means the listener runs with this dialog already
            // closing.
            dismiss();
            if(listener != null) listener.onReportEditFinished(pgn_attributes_report, emailRawView, smsRawView, reportPosition);
        });

        // Cancel leaves the caller's data untouched because the listener is not called, even
        // though pgn_attributes_report has already taken the edits.
        v.findViewById(R.id.but_repRedactor_cancel).setOnClickListener(button -> {
            dismiss();
        });

        v.findViewById(R.id.but_repRedactor_close).setOnClickListener(button -> {
            dismiss();
        });

        // Arguments are read only on the first creation; on recreation the retained fields already
        // hold the user's edits and re-reading would overwrite them.
        if(getArguments() != null && savedInstanceState == null){
            pgn_attributes_report.setPGNDataBytes(getArguments().getByteArray(REP_REDACTOR_KEY_REPORT));
            pgn_email_list.setPGNDataBytes(getArguments().getByteArray(REP_REDACTOR_KEY_EMAIL));
            pgn_sms_list.setPGNDataBytes(getArguments().getByteArray(REP_REDACTOR_KEY_SMS));
            // A missing key yields 0 for the byte, false for the flags and 0 for the position.
            sa = getArguments().getByte(REP_REDACTOR_KEY_SA);
            //rawView:
            emailRawView = getArguments().getBoolean(REP_REDACTOR_KEY_EMAIL_RAW_VIEW);
            smsRawView = getArguments().getBoolean(REP_REDACTOR_KEY_SMS_RAW_VIEW);
            reportPosition = getArguments().getInt(REP_REDACTOR_KEY_POSITION);
        }

        // Every init method reads dbManager and the report objects, so without them the layout is
        // shown with no content or listeners.
        if(dbManager != null){
            initTabs(v);
            initEventsList(v);
            initReportNameViews(v);
            initEmailLists(v);
            initSmsLists(v);
            initCheckBoxes(v);
            initSpnList(v);
        }

        // After recreation an open SPN picker is found again by its tag so this field refers to
        // the live instance.
        spnPgnListDialog = (SpnPgnListDialog) getParentFragmentManager().findFragmentByTag(SpnPgnListDialog.SPN_PGN_DIALOG_TAG);

        return v;
    }
    //------------------------------------------------
    private void initTabs(View v){
        // Builds two tabs: settings and the SPN data list; the second tab's title is later
        // rewritten with the entry count.
        TabHost tabHost = v.findViewById(R.id.tH_repRedactor);
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1");
        tabSpec.setIndicator(getString(R.string.setting));
        tabSpec.setContent(R.id.sV_repRedactor_settings);
        tabHost.addTab(tabSpec);
        ((TextView)tabHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.little_text_size));
        tabSpec = tabHost.newTabSpec("tag2");
        tabSpec.setIndicator(getString(R.string.repRedactor_reportData));
        tabSpec.setContent(R.id.lL_repRedactor_spnList);
        tabHost.addTab(tabSpec);
        ((TextView)tabHost.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.little_text_size));
        // Applies the small text size to the whole tab widget after both tabs exist.
        ViewHandler.setTabWidgetTextSize(tabHost, getResources().getDimension(R.dimen.little_text_size));

        // Kept so updateSpnList can show the number of entries in the second tab's title.
        tV_spnDataTab = tabHost.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title);
    }
    //------------------------------------------------
    private void initEventsList(View v){
        ((TextView)v.findViewById(R.id.tV_repRedactor_spnSPNEvent)).setText(String.format(Locale.US, "%s:", DBParameters.getSpnName(dbManager, 521166)));
        // Fills the event spinner with "key - name" items and writes the picked key back to
        // pgn_attributes_report.spn.
        Spinner spinnerSPNEvent = v.findViewById(R.id.spinner_repRedactor_valSPNEvent);
        //Fill array list for all Spn events:
        //noinspection KotlinInternalInJava
        LinkedHashMap<Integer, String> spn_list = dbManager.getUnitSpnEvent();

        int currentSpnPos = 0, i = 0;
        // True when the report's current SPN has no entry in the unit's event map; it then gets
        // its own extra item.
        boolean spnIsMissing = spn_list.get(pgn_attributes_report.spn) == null;

        //--Skip 2 unsupportable spn--
        String[] strings;
        //noinspection ConstantConditions,KotlinInternalInJava
        if(spnIsMissing) strings = new String[spn_list.size() -1];
        else strings = new String[spn_list.size() - 2]; //without not supportable spn
        // The array size above assumes both alarm clock keys are in the map; skipping them leaves
        // size-2 items, plus one spare slot when the current SPN is missing.
        for (int key : spn_list.keySet()) {
            if(key != DB_S6.SPN.SPN_ALARM_CLOCK1 && key != DB_S6.SPN.SPN_ALARM_CLOCK2){
                if (key == pgn_attributes_report.spn) currentSpnPos = i;
                strings[i] = String.format(Locale.US, "%d - %s", key, spn_list.get(key));
                i++;
            }
        }
        // For example with 12 map entries and a missing SPN the array has 11 slots; 10 are filled
        // by the loop and slot 10 gets the raw SPN and is selected.
        if(spnIsMissing){//unknown SPN is shown as the last item
            currentSpnPos = strings.length - 1;
            // The trailing space keeps the format parsable by the listener, which reads the number
            // up to the first space.
            strings[currentSpnPos] = String.format(Locale.US, "%d ", pgn_attributes_report.spn);
        }

        if(getActivity() != null){
            // Without an activity no adapter is set, so the spinner stays empty and spn is left as
            // it was.
            spinnerSPNEvent.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item, strings));
            spinnerSPNEvent.setSelection(currentSpnPos);
        }

        spinnerSPNEvent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String s = adapterView.getItemAtPosition(i).toString();
                // Parses the key back from the text, e.g. "1234 - Name" gives 1234; this also runs
                // once for the initial selection and writes the same value.
                pgn_attributes_report.spn = Integer.parseInt(s.substring(0, s.indexOf(" ")));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
    //------------------------------------------------
    private void initCheckBoxes(View v){
        CheckBox cB_reportEnable = v.findViewById(R.id.chB_repRedactor_reportEnable);
        cB_reportEnable.setText(DBParameters.getSpnName(dbManager, 521151));
        //noinspection ConstantConditions
        cB_reportEnable.setChecked(pgn_attributes_report.reportEnable == 1);
        // Each report flag is a byte stored as 1 for checked and 0 for unchecked; only a stored 1
        // shows as checked.
        cB_reportEnable.setOnCheckedChangeListener((compoundButton, checked) -> pgn_attributes_report.reportEnable = (byte)(checked ? 1 : 0));

        CheckBox cB_generatorOFF = v.findViewById(R.id.chB_repRedactor_generationPowerOff);
        //noinspection ConstantConditions
        cB_generatorOFF.setText(DBParameters.getSpnSpecifier(dbManager, DB_S6.PGN.PGN_ATTRIBUTES_REPORT_01, 521151, 290));
        cB_generatorOFF.setChecked(pgn_attributes_report.reportEnableIgnitionOFF == 1);
        cB_generatorOFF.setOnCheckedChangeListener((compoundButton, checked) -> pgn_attributes_report.reportEnableIgnitionOFF = (byte)(checked ? 1 : 0));

        CheckBox cB_generatorON = v.findViewById(R.id.chB_repRedactor_generationPowerOnStopped);
        //noinspection ConstantConditions
        cB_generatorON.setText(DBParameters.getSpnSpecifier(dbManager, DB_S6.PGN.PGN_ATTRIBUTES_REPORT_01, 521151, 292));
        cB_generatorON.setChecked(pgn_attributes_report.reportEnableStopped == 1);
        cB_generatorON.setOnCheckedChangeListener((compoundButton, checked) -> pgn_attributes_report.reportEnableStopped = (byte)(checked ? 1 : 0));

        CheckBox cB_roaming = v.findViewById(R.id.chB_repRedactor_roaming);
        cB_roaming.setChecked(pgn_attributes_report.reportEnableRoaming == 1);
        cB_roaming.setOnCheckedChangeListener((compoundButton, checked) -> pgn_attributes_report.reportEnableRoaming = (byte)(checked ? 1 : 0));

        CheckBox cB_avl = v.findViewById(R.id.chB_repRedactor_avl);
        cB_avl.setChecked(pgn_attributes_report.reportSendAVL == 1);
        cB_avl.setOnCheckedChangeListener((compoundButton, checked) -> pgn_attributes_report.reportSendAVL = (byte)(checked ? 1 : 0));

        final CheckBox cB_email = v.findViewById(R.id.chB_repRedactor_email);
        cB_email.setChecked(pgn_attributes_report.reportSendEMAIL == 1);
        // The email recipient table is enabled only while email sending is on, both at start and
        // whenever the box changes; the SMS box below works the same way.
        ViewHandler.viewSetEnable(v.findViewById(R.id.tL_repRedactor_email), pgn_attributes_report.reportSendEMAIL == 1);
        cB_email.setOnCheckedChangeListener((compoundButton, b) -> {
            pgn_attributes_report.reportSendEMAIL = (byte)(b ? 1 : 0);
            ViewHandler.viewSetEnable(v.findViewById(R.id.tL_repRedactor_email), b);
        });

        CheckBox cB_emailRawView = v.findViewById(R.id.chB_repRedactor_emailRawView);
        cB_emailRawView.setChecked(emailRawView);
        // Raw-view choices only change the local flags returned to the listener, not the report
        // bytes.
        cB_emailRawView.setOnCheckedChangeListener((compoundButton, checked) -> emailRawView = checked);

        final CheckBox cB_sms = v.findViewById(R.id.chB_repRedactor_sms);
        cB_sms.setChecked(pgn_attributes_report.reportSendSMS == 1);
        ViewHandler.viewSetEnable(v.findViewById(R.id.tL_repRedactor_sms), pgn_attributes_report.reportSendSMS == 1);
        cB_sms.setOnCheckedChangeListener((compoundButton, b) -> {
            pgn_attributes_report.reportSendSMS = (byte)(b ? 1 : 0);
            ViewHandler.viewSetEnable(v.findViewById(R.id.tL_repRedactor_sms), b);
        });

        CheckBox cB_smsRawView = v.findViewById(R.id.chB_repRedactor_smsRawView);
        cB_smsRawView.setChecked(smsRawView);
        cB_smsRawView.setOnCheckedChangeListener((compoundButton, checked) -> smsRawView = checked);
    }
    //------------------------------------------------
    private void initReportNameViews(View v){
        final TextView textView_reportName = v.findViewById(R.id.tV_repRedactor_SPNReportName);
        textView_reportName.setText(String.format(Locale.US, "%s:", DBParameters.getSpnName(dbManager, 521250)));

        eT_reportName = v.findViewById(R.id.eT_repRedactor_ValReportName);
        // The name is decoded from the report's byte array and trimmed before it is shown.
        eT_reportName.setText(Common.getStringFromByteArray(pgn_attributes_report.name).trim());
        // Saving on focus loss keeps the byte array current while the user moves to other fields;
        // OK saves it again.
        eT_reportName.setOnFocusChangeListener((view, focused) -> {
            if(!focused){
                getNewName();
            }
        });
    }
    //------------------------------------------------
    private void initSpnList(View v){
        // Only the first view fills spnList from the report. The instance is retained, so after a
        // configuration change spnList already holds the user's edits.
        boolean firstView = tL_spnList == null;
        // These views are replaced on each new view, so updateSpnList always draws into the
        // current layout.
        tL_spnList = v.findViewById(R.id.tL_repRedactor_spnList);
        tR_addSpn = v.findViewById(R.id.tR_repRedactor_addSpn);

        View iB_addSpn = v.findViewById(R.id.iB_repRedactor_addSpn);
        // Position -1 tells onSpnSelected to append rather than replace.
        iB_addSpn.setOnClickListener(view -> showSpnPgnListDialog(-1));

        //noinspection ConstantConditions
        if(firstView) spnList.addAll(Arrays.asList(pgn_attributes_report.spn_pgn).subList(0, pgn_attributes_report.num_spn));

        // On the first view spnList is filled from the first num_spn entries of the report before
        // the rows are built.
        updateSpnList();
    }
    //------------------------------------------------
    private void initEmailLists(View v){
        // Three spinners share one list of addresses followed by a final "disabled" item; each
        // spinner's slot in email_id is found from its view id.
        final Spinner[] spinners = new Spinner[] {v.findViewById(R.id.spinner_repRedactor_valEmail1),
                                                v.findViewById(R.id.spinner_repRedactor_valEmail2),
                                                v.findViewById(R.id.spinner_repRedactor_valEmail3)};

        // One listener serves all three spinners and refuses to pick an address already held by
        // another slot.
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int curId;
                if (adapterView.getId() == R.id.spinner_repRedactor_valEmail1) curId = 0;
                else if (adapterView.getId() == R.id.spinner_repRedactor_valEmail2) curId = 1;
                else if (adapterView.getId() == R.id.spinner_repRedactor_valEmail3) curId = 2;
                else return;

                // Indexes past the last address mean disabled and are stored as -1; e.g. with 2
                // addresses the list has 3 items and index 2 stores -1.
                byte pos = (byte) (i >= pgn_email_list.count ? -1 : i);

                //An entry may not be selected twice:
                if (pos != -1)
                    for (int j = 0; j < spinners.length; j++) {
                        // Compares against the stored ids of the other slots, so two slots can
                        // both be -1 but never share a real address.
                        if (j != curId && pos == pgn_attributes_report.email_id[j]) {
                            Common.showToast(getActivity(), R.string.toast_emailAlreadySelected, Toast.LENGTH_SHORT);
                            // Reverts the spinner to its stored id, or to the final disabled item
                            // when that slot was -1, and leaves email_id unchanged.
                            adapterView.setSelection(pgn_attributes_report.email_id[curId] != -1 ?
                            pgn_attributes_report.email_id[curId] : adapterView.getCount() - 1);
                            return;
                        }
                    }
                pgn_attributes_report.email_id[curId] = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

        // The extra slot holds the disabled label, so item count equals count+1 and the last index
        // maps to -1.
        String[] strings = new String[pgn_email_list.count + 1];
        System.arraycopy(pgn_email_list.getStringsList(), 0, strings, 0, pgn_email_list.count);
        strings[strings.length - 1] = getString(R.string.default_disabled);

        for(int i = 0; i < spinners.length; i++){
            // A stored -1 selects the disabled item; any other id selects that address.
            int currentPos = pgn_attributes_report.email_id[i] != -1 ? pgn_attributes_report.email_id[i] : strings.length - 1;
            spinners[i].setOnItemSelectedListener(onItemSelectedListener);

            ViewHandler.initSpinner(spinners[i], new ArrayAdapter<>(getActivity(), R.layout.spinner_item, strings), true, currentPos);
        }
    }
    //------------------------------------------------
    private void initSmsLists(View v){
        // Same scheme as the email spinners, applied to the SMS list and sms_id.
        final Spinner[] spinners = new Spinner[] {v.findViewById(R.id.spinner_repRedactor_valSms1),
                                                v.findViewById(R.id.spinner_repRedactor_valSms2),
                                                v.findViewById(R.id.spinner_repRedactor_valSms3)};

        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int curId;
                if (adapterView.getId() == R.id.spinner_repRedactor_valSms1) curId = 0;
                else if (adapterView.getId() == R.id.spinner_repRedactor_valSms2) curId = 1;
                else if (adapterView.getId() == R.id.spinner_repRedactor_valSms3) curId = 2;
                else return;

                byte pos = (byte) (i >= pgn_sms_list.count ? -1 : i);

                //An entry may not be selected twice:
                if (pos != -1)
                    for (int j = 0; j < spinners.length; j++) {
                        if (j != curId && pos == pgn_attributes_report.sms_id[j]) {
                            Common.showToast(getActivity(), R.string.toast_smsAlreadySelected, Toast.LENGTH_SHORT);
                            adapterView.setSelection(pgn_attributes_report.sms_id[curId] != -1 ?
                            pgn_attributes_report.sms_id[curId] : adapterView.getCount() - 1);
                            return;
                        }
                    }
                pgn_attributes_report.sms_id[curId] = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        String[] strings = new String[pgn_sms_list.count + 1];
        System.arraycopy(pgn_sms_list.getStringsList(), 0, strings, 0, pgn_sms_list.count);
        strings[strings.length - 1] = getString(R.string.default_disabled);

        for(int i = 0; i < spinners.length; i++){
            int currentPos = pgn_attributes_report.sms_id[i] != -1 ? pgn_attributes_report.sms_id[i] : strings.length - 1;
            spinners[i].setOnItemSelectedListener(onItemSelectedListener);

            ViewHandler.initSpinner(spinners[i], new ArrayAdapter<>(getActivity(), R.layout.spinner_item, strings), true, currentPos);
        }
    }
    //------------------------------------------------
    private void getNewName(){
        //noinspection ConstantConditions
        Arrays.fill(pgn_attributes_report.name, (byte) 0);
        String str = eT_reportName.getText().toString();
        // Encodes the name as cp1251; the earlier zero fill clears any bytes a longer previous
        // name left behind, and System.arraycopy requires the encoded bytes to fit the name array.
        byte[] bytes = str.getBytes(Charset.forName("cp1251"));
        System.arraycopy(bytes, 0, pgn_attributes_report.name, 0, bytes.length);
    }
    //------------------------------------------------
    public void setListener(OnReportRedactorEditListener l){
        listener = l;
    }
    //------------------------------------------------
    private void showSpnPgnListDialog(int selectedSpnListPosition){
        // A new picker is created per request; the position travels in its arguments so the result
        // can be routed back to the right entry.
        spnPgnListDialog = new SpnPgnListDialog(dbManager);

        Bundle args = new Bundle();
        // Passes -1 to add a new entry or the row index to change an existing one.
        args.putInt(SpnPgnListDialog.SPN_PGN_DIALOG_KEY_POSITION, selectedSpnListPosition);
        spnPgnListDialog.setArguments(args);

        spnPgnListDialog.setListener(this);

        spnPgnListDialog.show(getParentFragmentManager(), SpnPgnListDialog.SPN_PGN_DIALOG_TAG);
    }
    //------------------------------------------------
    @Override
    public void onSpnSelected(MyType.TSpnPgn spnPgn, int selectedSpnListPosition) {
        // An in-range position replaces that entry; anything else, including -1, appends.
        if(selectedSpnListPosition >= 0 && selectedSpnListPosition < spnList.size()){
            // The replacement keeps the old entry's source address and bus, so only the SPN/PGN
            // choice changes.
            spnPgn.sa = spnList.get(selectedSpnListPosition).sa;
            spnPgn.bus = spnList.get(selectedSpnListPosition).bus;

            spnList.set(selectedSpnListPosition, spnPgn);
        }else{
            spnList.add(spnPgn);
        }

        updateSpnList();
    }
    //------------------------------------------------
    private void updateSpnList(){
        // Without an activity nothing is redrawn, but spnList already holds the change and is
        // drawn on the next call.
        if(getActivity() != null){
            // Rows are rebuilt from scratch each time so their click indexes always match spnList
            // after removals.
            tL_spnList.removeAllViews();
            for(int i = 0; i < spnList.size(); i++){
                View v = getActivity().getLayoutInflater().inflate(R.layout.item_spn, tL_spnList, false);

                //Optical corrections:
                DBManager.TSPN_DB tspnDb = dbManager.getSpn(spnList.get(i).spn);

                // Unknown SPNs get no name suffix rather than failing.
                String spnName = tspnDb == null ? "" : " - " + dbManager.getSpn(spnList.get(i).spn).name;
                String qualifierText = "";
                // A qualifier is shown only when both the qualifier and its group are set, -1
                // meaning unset.
                if(spnList.get(i).qualifier != -1 && spnList.get(i).qualifier_group != -1){
                    qualifierText += " (" + dbManager.getSpecifierName(spnList.get(i).qualifier_group, spnList.get(i).qualifier, null);
                    qualifierText += ")";
                }

                ((TextView)v.findViewById(R.id.tV_spnList_spn)).setText(String.format(Locale.US, "SPN %d%s%s", spnList.get(i).spn, spnName, qualifierText));
                ((TextView)v.findViewById(R.id.tV_spnList_pgn)).setText(String.format(Locale.US, "PGN: %d", spnList.get(i).pgn & 0xffff));
                ((TextView)v.findViewById(R.id.tV_spnList_bus)).setText(String.format(Locale.US, "%s: %s", DBParameters.getSpnName(dbManager, 521254), dbManager.getSpnSlotValue(521254, spnList.get(i).bus)));

                // The source address is dimmed for bus 3 entries, matching the disabled menu item
                // in showPopupEditSpn.
                TextView tV_sa = v.findViewById(R.id.tV_spnList_sa);
                tV_sa.setEnabled(spnList.get(i).bus != 3);
                // An entry holding S6_ADDR_LOCAL shows the dialog's own sa instead; the mask
                // prints the byte unsigned, e.g. a stored -56 shows as 200.
                tV_sa.setText(String.format(Locale.US, "%s: %d", DBParameters.getSpnName(dbManager, 521188), (spnList.get(i).sa != MyConst.Const.S6_ADDR_LOCAL ? spnList.get(i).sa : sa) & 0xff));

                // Each row captures its own index for the popup menu.
                int finalI = i;
                v.setOnClickListener(view -> showPopupEditSpn(view, finalI));
                tL_spnList.addView(v);
            }

            tV_spnDataTab.setText(String.format(Locale.US, "%s (%d)", getString(R.string.repRedactor_reportData), spnList.size()));
            // The add row is shown only while there are fewer than 10 entries, which caps the list
            // through the UI.
            ViewHandler.setVisibility(tR_addSpn, spnList.size() < 10);
        }
    }
    //------------------------------------------------
    private void showPopupEditSpn(View anchorView, int selectedSpnListPosition){
        // Offers change, delete, bus and source address actions for the entry at the given
        // position.
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
        popupMenu.inflate(R.menu.menu_edit_spn);
        popupMenu.setOnMenuItemClickListener(item -> {
            if(item.getItemId() == R.id.menu_editSpn_changeSpn){
                showSpnPgnListDialog(selectedSpnListPosition);
                return true;
            }
            else if(item.getItemId() == R.id.menu_editSpn_deleteSpn){
                //noinspection ConstantConditions
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.ad_message_removeSpn));
                builder.setPositiveButton(getString(R.string.default_buttonYes), (dialogInterface, i) -> {
                    // Removal shifts later entries down; the rebuild that follows rebinds every
                    // row to its new index.
                    spnList.remove(selectedSpnListPosition);
                    updateSpnList();
                });
                builder.setNegativeButton(getString(R.string.default_buttonNo), null);
                builder.setCancelable(true);
                builder.show();
                return true;
            }
            else if(item.getItemId() == R.id.menu_editSpn_busMarker){
                createBusChangeDialog(selectedSpnListPosition);
                return true;
            }
            else if(item.getItemId() == R.id.menu_editSpn_sa){
                createSaChangeDialog(selectedSpnListPosition);
                return true;
            }
            return false;
        });

        //for accurate view source address:
        popupMenu.getMenu().findItem(R.id.menu_editSpn_sa).setEnabled(spnList.get(selectedSpnListPosition).bus != 3);

        popupMenu.show();
    }
    //------------------------------------------------
    private void createBusChangeDialog(int selectedSpnListPosition){
        //noinspection ConstantConditions
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        // Lists one clickable row per value in busValues, labelled with that bus's slot text from
        // the database.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int)(getResources().getDimension(R.dimen.lay_mar));
        // Each row captures its own bus value for its click listener.
        for (byte bus : busValues) {
            TextView textView = new TextView(getActivity());
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
            textView.setText(dbManager.getSpnSlotValue(521254, bus));
            textView.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            TableRow tableRow = new TableRow(getActivity());
            tableRow.setGravity(Gravity.CENTER);
            tableRow.setOnClickListener(view -> {
                spnList.get(selectedSpnListPosition).bus = bus;
                // Choosing bus 3 resets the source address to the local marker, so the dialog's
                // own sa is shown for that entry.
                if(bus == 3) spnList.get(selectedSpnListPosition).sa = MyConst.Const.S6_ADDR_LOCAL;
                updateSpnList();
                alertDialog.dismiss();
            });
            tableRow.addView(textView);

            linearLayout.addView(tableRow);
        }
        // The window size is set after show because the dialog window only gets its final layout
        // once shown.
        alertDialog.setView(linearLayout);
        alertDialog.show();
        //noinspection ConstantConditions
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    //------------------------------------------------
    private void createSaChangeDialog(int selectedSpnListPosition){
        //noinspection ConstantConditions
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        int padding = (int)(getResources().getDimension(R.dimen.lay_mar));
        TextView title = new TextView(getActivity());
        title.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setText(R.string.ad_title_enterSa);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
        title.setPadding(padding, padding, padding, padding);
        builder.setCustomTitle(title);

        EditText editText = new EditText(getActivity());
        editText.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));

        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // At most three digits and number-only input, so the text is empty or a value from 0 to
        // 999.
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
        // Prefills the effective address: the dialog's own sa when the entry holds the local
        // marker.
        int currentSaText = spnList.get(selectedSpnListPosition).sa != MyConst.Const.S6_ADDR_LOCAL ? spnList.get(selectedSpnListPosition).sa : sa;
        editText.setText(String.valueOf(currentSaText & 0xff));
        editText.setPadding(padding, padding, padding, padding);

        editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        builder.setPositiveButton(getString(android.R.string.ok), (dialogInterface, i) -> {
            // Values 0 to 255 are stored as a signed byte, e.g. 200 becomes -56 and is shown back
            // as 200.
            spnList.get(selectedSpnListPosition).sa = (byte) Integer.parseInt(editText.getText().toString());
            updateSpnList();
        });
        builder.setNegativeButton(getString(R.string.default_buttonCancel), null);

        AlertDialog alertDialog = builder.create();
        // The watcher is added on show because the positive button exists only once the dialog is
        // shown.
        alertDialog.setOnShowListener(dialogInterface -> {
            Button buttonOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try{
                        int value = Integer.parseInt(editable.toString());
                        // OK is enabled only for 0 to 255; empty text fails to parse and also
                        // disables it.
                        buttonOk.setEnabled(value >= 0 && value <= 255);
                    }
                    catch (NumberFormatException nE){
                        buttonOk.setEnabled(false);
                    }
                }
            });
        });
        alertDialog.setView(editText);
        alertDialog.show();
    }
    //------------------------------------------------
    public interface OnReportRedactorEditListener{
        /**
         * Receives the edited report with its rebuilt SPN list, the two raw-view flags and the
         * position from the arguments.
         */
        void onReportEditFinished(MyType.TPGN_ATTRIBUTES_REPORT pgn_attributes_report, boolean emailRawView, boolean smsRawView, int position);
    }
}
