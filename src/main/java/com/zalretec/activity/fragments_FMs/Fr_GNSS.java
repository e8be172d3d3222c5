/*
 * Shows live GNSS readings for a unit and lets the user edit its GNSS settings, all through PGN
 * read and write requests. Each addPGN2Queue call queues read requests, and analysePGN takes the
 * answers, picks out SPN values through DBParameters or DBManager and writes them into the views
 * found in initViews. Two settings buffers hold the last settings data accepted from the unit.
 * When an edit field loses focus, or the stop filter checkbox is toggled, one buffer field changes
 * and the whole block is sent with setProfilePGNData. Location settings views, and their profile
 * entry, exist only for units where isNewGSM() is true. The selected tab is kept in currentTab so
 * a rebuilt view opens on the same tab.
 */
package com.zalretec.activity.fragments_FMs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.database.DBParameters;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.AnimatedTabHostListener;
import com.zalretec.views.ViewHandler;

import java.util.Locale;
import java.util.Objects;

import static com.zalretec.data.DB_S6.PGN.PGN_CHANGE_LOCATION_SETTINGS;
import static com.zalretec.data.DB_S6.PGN.PGN_GNSS_ID;
import static com.zalretec.data.DB_S6.PGN.PGN_GPS_COUNTERS;
import static com.zalretec.data.DB_S6.PGN.PGN_GPS_GLONASS_PARAMS;
import static com.zalretec.data.DB_S6.PGN.PGN_GPS_SETTINGS;
import static com.zalretec.data.DB_S6.PGN.PGN_GPS_TIME;
import static com.zalretec.data.DB_S6.PGN.PGN_GPS_VEHICLE_POSITION;

public class Fr_GNSS extends FrBase {

    /**
     * Filled only by setPGNDataBytes in analysePGN. The edit handlers change single fields here
     * and send the whole buffer, so fields not yet received go out with whatever values the new
     * object holds.
     */
    private final MyType.TPGN_GPS_SETTINGS pgn_gps_settings = new MyType.TPGN_GPS_SETTINGS();
    /**
     * Same role as pgn_gps_settings but for PGN_CHANGE_LOCATION_SETTINGS. Its edit fields are
     * wired only when unit.isNewGSM() is true.
     */
    private final MyType.TPGN_CHANGE_LOCATION_SETTINGS pgn_change_location_settings = new MyType.TPGN_CHANGE_LOCATION_SETTINGS();

    private TextView tV_valUTCTime,
            tV_valLatitude,
            tV_valLongitude,
            tV_valHDOP,
            tV_valCompassBearing,
            tV_valAltitude,
            tV_valVehicleSpeed,
            tV_valVehicleSpeedMean,
            tV_valReceiverStatus,
            tV_valAntennaStatus,
            tV_valSatellitesQuantity,
            tV_valDistance,
            tV_valMovementTime,
            tV_valSoftVersion;
    private Button but_readVersion;
    private EditText eT_valToleranceHDOP,
            eT_valMinSatellites,
            eT_valMaximumStopTime,
            eT_valParkingArea,
            eT_valMovementMinSpeedThreshold,
            eT_valMinDistance,
            eT_valAngleCourse;
    private CheckBox chB_stopFilterEnable;
    /**
     * Index of the selected tab, written by the tab listener and read back in initTabs, so a view
     * rebuilt for this same fragment instance reopens on that tab. Starts at 0, the first tab.
     */
    private byte currentTab;

    /**
     * Only sets the navigation item, layout and title ids held in FrBase. Views are looked up
     * later, not here.
     */
    public Fr_GNSS() {
        super();
        navItemID = R.id.nav_gnss;
        layout = R.layout.frag_gnss;
        title = R.string.FM_GNSS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tabs are set up after the base view exists because initTabs looks up the TabHost
        // inside it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initTabs(view);
        return view;
    }

    @Override
    public void addPGN2Queue() {
        // UTC time is requested on every call. The remaining PGNs alternate on the pre-incremented
        // counter: even counts fetch PGN_GPS_GLONASS_PARAMS and PGN_GPS_COUNTERS, odd counts fetch
        // PGN_GPS_VEHICLE_POSITION. Each of those groups therefore refreshes only every second call.
        readPGN(PGN_GPS_TIME);
        // If requestCounter starts at 0, the first call makes it 1, which is odd, so vehicle
        // position is read before the parameter and counter PGNs.
        if (++requestCounter % 2 == 0) {
            readPGN(PGN_GPS_GLONASS_PARAMS);
            readPGN(PGN_GPS_COUNTERS);
        } else
            readPGN(PGN_GPS_VEHICLE_POSITION);
    }

    @Override
    public void analysePGN(MyType.TMessage message) {
        // Messages with any other cmd are ignored, and so are read answers for PGNs not listed in
        // the switch.
        if (message.cmd == MyConst.Const.CMD_READ_PGN) {
            switch (message.pgn) {
                // The PGN constants are shorts, as pgn is, so values above 0x7FFF, such as
                // PGN_GPS_VEHICLE_POSITION (0xFEF3), are held as negative numbers.
                case PGN_GPS_VEHICLE_POSITION:
                    // Latitude and longitude use SPNs 584 and 585 at positions 0 and 1 with the
                    // same trailing arguments, so they are formatted alike.
                    ViewHandler.textViewSetText(tV_valLatitude, DBParameters.getSpnValueString(getDBManager(), message.pgn, 584, 0, message.data, 7, true));
                    ViewHandler.textViewSetText(tV_valLongitude, DBParameters.getSpnValueString(getDBManager(), message.pgn, 585, 1, message.data, 7, true));
                    break;
                case PGN_GNSS_ID:
                    // An empty text result shows "--", so the version field is never left blank
                    // after an answer.
                    String unknownStr = "--";
                    String text = DBParameters.getSpnTextValueString(getDBManager(), message.pgn, 521282, 0, message.data);
                    ViewHandler.textViewSetText(tV_valSoftVersion, text.length() != 0 ? text : unknownStr);
                    // Re-enables the button that its click handler disabled, so another version
                    // request can start only after this answer. If no answer arrives, the button
                    // stays disabled.
                    but_readVersion.setEnabled(true);
                    break;
                case PGN_GPS_GLONASS_PARAMS:
                    ViewHandler.textViewSetText(tV_valCompassBearing, DBParameters.getSpnValueString(getDBManager(), message.pgn, 165, 4, message.data, 7, true));
                    ViewHandler.textViewSetText(tV_valAltitude, DBParameters.getSpnValueString(getDBManager(), message.pgn, 580, 5, message.data, 3, true));
                    ViewHandler.textViewSetText(tV_valVehicleSpeed, DBParameters.getSpnValueString(getDBManager(), message.pgn, 517, 6, message.data, 3, true));
                    ViewHandler.textViewSetText(tV_valReceiverStatus, DBParameters.getSpnSlotValueString(getDBManager(), message.pgn, 521134, 8, message.data));
                    ViewHandler.textViewSetText(tV_valAntennaStatus, DBParameters.getSpnSlotValueString(getDBManager(), message.pgn, 521135, 9, message.data));
                    ViewHandler.textViewSetText(tV_valSatellitesQuantity, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521128, 10, message.data));
                    // HDOP passes 2 as its last argument, the same as the HDOP tolerance display
                    // in the PGN_GPS_SETTINGS branch.
                    ViewHandler.textViewSetText(tV_valHDOP, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521090, 3, message.data, 2));

                    // Mean speed reuses SPN 517 but reads it from position 7 instead of 6. Its
                    // label is told apart by its start bit, 160, in setLocaleText.
                    ViewHandler.textViewSetText(tV_valVehicleSpeedMean, DBParameters.getSpnValueString(getDBManager(), message.pgn, 517, 7, message.data, 3, true));
                    break;
                case PGN_GPS_COUNTERS:
                    ViewHandler.textViewSetText(tV_valDistance, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521126, 0, message.data, 0, true));
                    // Movement time goes through getTimeStringSPNValue, which also takes the
                    // Activity, unlike the other counter value.
                    ViewHandler.textViewSetText(tV_valMovementTime, DBParameters.getTimeStringSPNValue(getDBManager(), getActivity(), message.pgn, 521127, 1, message.data));
                    break;
                case PGN_GPS_TIME:
                    // Only this branch reads raw integers with getSpnValInt, which can throw
                    // PgnSpnException. A failure on any one field turns the whole time display
                    // into "--" rather than a partly filled value.
                    try {
                        // requireNonNull throws NullPointerException when getDBManager() returns
                        // null. That exception is not caught by the catch below.
                        int second = (int) Objects.requireNonNull(getDBManager()).getSpnValInt(message.pgn, 959, 0, message.data);
                        int minutes = (int) getDBManager().getSpnValInt(message.pgn, 960, 1, message.data);
                        int hour = (int) getDBManager().getSpnValInt(message.pgn, 961, 2, message.data);
                        // Month is read from position 3 and day from position 4, yet the output
                        // below prints day first.
                        int month = (int) getDBManager().getSpnValInt(message.pgn, 963, 3, message.data);
                        int day = (int) getDBManager().getSpnValInt(message.pgn, 962, 4, message.data);
                        int year = (int) getDBManager().getSpnValInt(message.pgn, 964, 5, message.data);
                        // Day, month and the time parts are zero-padded to two digits, so 7
                        // becomes "07". The year is space-padded to four, so 999 becomes " 999".
                        // Locale.US keeps the digits ASCII whatever the device locale is.
                        ViewHandler.textViewSetText(tV_valUTCTime, String.format(Locale.US, "%02d.%02d.%4d %02d:%02d:%02d", day, month, year, hour, minutes, second));
                    } catch (DBManager.PgnSpnException e) {
                        ViewHandler.textViewSetText(tV_valUTCTime, "--");
                    }
                    break;
                case PGN_GPS_SETTINGS:
                    // When setPGNDataBytes returns false, none of the edit fields or the checkbox
                    // below are changed.
                    if (pgn_gps_settings.setPGNDataBytes(message.data)) {
                        ViewHandler.textViewSetText(eT_valToleranceHDOP, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521097, 0, message.data, 2));
                        ViewHandler.textViewSetText(eT_valMinSatellites, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521098, 1, message.data));
                        ViewHandler.textViewSetText(eT_valMovementMinSpeedThreshold, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521266, 3, message.data));
                        ViewHandler.textViewSetText(eT_valMaximumStopTime, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521102, 4, message.data));
                        ViewHandler.textViewSetText(eT_valParkingArea, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521103, 5, message.data));
                        // If checkBoxSetChecked changes the state through setChecked, the checkbox
                        // listener in initViews also runs and sends PGN_GPS_SETTINGS back.
                        boolean checkedStopFilterEnable = getBooleanSpnValue(message.pgn, 521101, 2, message.data);
                        ViewHandler.checkBoxSetChecked(chB_stopFilterEnable, checkedStopFilterEnable);
                    }
                    break;
                case PGN_CHANGE_LOCATION_SETTINGS:
                    // The same rule as PGN_GPS_SETTINGS applies here: views are updated only when
                    // setPGNDataBytes accepts the data.
                    if (pgn_change_location_settings.setPGNDataBytes(message.data)) {
                        // The last arguments 0 and 2 match those that onLocationSettingsChanged
                        // passes to getNewEditTextValue for the same SPNs.
                        ViewHandler.textViewSetText(eT_valMinDistance, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521078, 0, message.data, 0));
                        ViewHandler.textViewSetText(eT_valAngleCourse, DBParameters.getSpnValueString(getDBManager(), message.pgn, 521079, 1, message.data, 2));
                    }
                    break;
            }
        }
    }

    /*
     * Установка текстовых переводов для отображаемых ПГН и СПН.
     * */
    @Override
    public void setLocaleText(View view) {
// Basic Data Block
        setPGNTextViewName(PGN_GPS_GLONASS_PARAMS, view.findViewById(R.id.tV_gnss_pgnGNSSParameters));
        // The UTC label uses SPN 521155. The value itself is assembled in analysePGN from SPNs 959
        // to 964.
        setSPNTextViewName(521155, view.findViewById(R.id.tV_gnss_spnUTCTime), "", false);
        setSPNTextViewName(584, view.findViewById(R.id.tV_gnss_spnLatitude), "", false);
        setSPNTextViewName(585, view.findViewById(R.id.tV_gnss_spnLongitude), "", false);
        setSPNTextViewName(521090, view.findViewById(R.id.tV_gnss_spnHDOP), "", false);
        setSPNTextViewName(165, view.findViewById(R.id.tV_gnss_spnCompassBearing), "", false);
        setSPNTextViewName(580, view.findViewById(R.id.tV_gnss_spnAltitude), "", false);
        setSPNTextViewName(517, view.findViewById(R.id.tV_gnss_spnVehicleSpeed), "", false);
        // Only this label passes a non-empty specifier, so it reads differently from the plain SPN
        // 517 label above it.
        setSPNTextViewName(517, view.findViewById(R.id.tV_gnss_spnVehicleSpeedMean), DBParameters.getSpnSpecifier(getDBManager(), PGN_GPS_GLONASS_PARAMS, 517, 160), false);
        setSPNTextViewName(521134, view.findViewById(R.id.tV_gnss_spnReceiverStatus), "", false);
        setSPNTextViewName(521135, view.findViewById(R.id.tV_gnss_spnAntennaStatus), "", false);
        setSPNTextViewName(521128, view.findViewById(R.id.tV_gnss_spnSatellitesQuantity), "", false);
// Counters Data Block
        setPGNTextViewName(PGN_GPS_COUNTERS, view.findViewById(R.id.tV_gnss_pgnGNSSCounters));
        setSPNTextViewName(521126, view.findViewById(R.id.tV_gnss_spnDistance), "", false);
        setSPNTextViewName(521127, view.findViewById(R.id.tV_gnss_spnMovementTime), "", false);
// GPS ID Data Block
        setPGNTextViewName(PGN_GNSS_ID, view.findViewById(R.id.tV_gnss_pgnGNSSID));
        setSPNTextViewName(521282, view.findViewById(R.id.tV_gnss_spnSoftVersion), "", false);
// Settings Data Block
        setPGNTextViewName(PGN_GPS_SETTINGS, view.findViewById(R.id.tV_gnss_pgnGNSSSettings));
        setSPNTextViewName(521098, view.findViewById(R.id.tV_gnss_spnMinSatellites), "", false);
        setSPNTextViewName(521097, view.findViewById(R.id.tV_gnss_spnToleranceHDOP), "", false);
        setSPNTextViewName(521102, view.findViewById(R.id.tV_gnss_spnMaximumStopTime), "", true);
        setSPNTextViewName(521103, view.findViewById(R.id.tV_gnss_spnParkingArea), "", true);
        setSPNTextViewName(521266, view.findViewById(R.id.tV_gnss_spnMovementMinSpeedThreshold), "", false);
        // The checkbox is both the label and the input for SPN 521101.
        setSPNTextViewName(521101, view.findViewById(R.id.chB_gnss_spnStopFilterEnable), "", false);
// Параметры управления отправкой координат устройства.
        setPGNTextViewName(PGN_CHANGE_LOCATION_SETTINGS, view.findViewById(R.id.tV_gnss_pgnLocationSettings));
        // These labels are set even on units where initViews hides the location settings table.
        setSPNTextViewName(521078, view.findViewById(R.id.tV_gnss_spnMinDistance), "", true);
        setSPNTextViewName(521079, view.findViewById(R.id.tV_gnss_spnAngleCourse), "", true);
    }

    @Override
    protected void initViews(View view) {
// Basic Data Block
        tV_valUTCTime = view.findViewById(R.id.tV_gnss_valUTCTime);
        tV_valLatitude = view.findViewById(R.id.tV_gnss_valLatitude);
        tV_valLongitude = view.findViewById(R.id.tV_gnss_valLongitude);
        tV_valHDOP = view.findViewById(R.id.tV_gnss_valHDOP);
        tV_valCompassBearing = view.findViewById(R.id.tV_gnss_valCompassBearing);
        tV_valAltitude = view.findViewById(R.id.tV_gnss_valAltitude);
        tV_valVehicleSpeed = view.findViewById(R.id.tV_gnss_valVehicleSpeed);
        tV_valVehicleSpeedMean = view.findViewById(R.id.tV_gnss_valVehicleSpeedMean);
        tV_valReceiverStatus = view.findViewById(R.id.tV_gnss_valReceiverStatus);
        tV_valAntennaStatus = view.findViewById(R.id.tV_gnss_valAntennaStatus);
        tV_valSatellitesQuantity = view.findViewById(R.id.tV_gnss_valSatellitesQuantity);
// Counters Data Block
        tV_valDistance = view.findViewById(R.id.tV_gnss_valDistance);
        tV_valMovementTime = view.findViewById(R.id.tV_gnss_valMovementTime);
// GPS ID Data Block
        ViewHandler.setVisibility(view.findViewById(R.id.tL_gnss_id), !unit.isOffline && unit.gnssVersionEnabled());
        tV_valSoftVersion = view.findViewById(R.id.tV_gnss_valSoftVersion);
        but_readVersion = view.findViewById(R.id.but_gnss_readVersion);
        // The button stays disabled until the PGN_GNSS_ID answer arrives in analysePGN. The old version
        // text is replaced with "--" while waiting.
        initButton(but_readVersion, v -> {
            but_readVersion.setEnabled(false);
            readPGNFirst(PGN_GNSS_ID);
            tV_valSoftVersion.setText("--");
        });
// Settings Data Block
        View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
            if (!hasFocus) onGPSSettingsChanged(v);
        };
        eT_valToleranceHDOP = view.findViewById(R.id.eT_gnss_valToleranceHDOP);
        eT_valToleranceHDOP.setOnFocusChangeListener(focusChangeListener);
        eT_valMinSatellites = view.findViewById(R.id.eT_gnss_valMinSatellites);
        eT_valMinSatellites.setOnFocusChangeListener(focusChangeListener);
        eT_valMaximumStopTime = view.findViewById(R.id.eT_gnss_valMaximumStopTime);
        eT_valMaximumStopTime.setOnFocusChangeListener(focusChangeListener);
        eT_valParkingArea = view.findViewById(R.id.eT_gnss_valParkingArea);
        eT_valParkingArea.setOnFocusChangeListener(focusChangeListener);
        eT_valMovementMinSpeedThreshold = view.findViewById(R.id.eT_gnss_valMovementMinSpeedThreshold);
        eT_valMovementMinSpeedThreshold.setOnFocusChangeListener(focusChangeListener);
        chB_stopFilterEnable = view.findViewById(R.id.chB_gnss_spnStopFilterEnable);
        TableLayout tL_stopFilterEnable = view.findViewById(R.id.tL_gnss_stopFilterEnable);
        // The stop filter table starts disabled and is enabled only by the checkbox listener
        // below.
        ViewHandler.viewSetEnable(tL_stopFilterEnable, false);
        // This local has the same name and id as the field set two lines above, so both refer to
        // one CheckBox.
        CheckBox chB_stopFilterEnable = view.findViewById(R.id.chB_gnss_spnStopFilterEnable);
        chB_stopFilterEnable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ViewHandler.viewSetEnable(tL_stopFilterEnable, isChecked);
            // Every toggle writes the full PGN_GPS_SETTINGS data with the new filter status, not just the
            // single flag.
            pgn_gps_settings.gps_stop_filter_status = isChecked ? (byte) 1 : 0;
            setProfilePGNData(PGN_GPS_SETTINGS, pgn_gps_settings.getPGNDataBytes());
        });
// Параметры управления отправкой координат устройства.
        ViewHandler.setVisibility(view.findViewById(R.id.tL_gnss_locationSettings), unit.isNewGSM());
        if (unit.isNewGSM()) {
            eT_valMinDistance = view.findViewById(R.id.eT_gnss_valMinDistance);
            eT_valAngleCourse = view.findViewById(R.id.eT_gnss_valAngleCourse);
            View.OnFocusChangeListener locationChangeListener = (v, hasFocus) -> {
                if (!hasFocus) onLocationSettingsChanged(v);
            };
            eT_valMinDistance.setOnFocusChangeListener(locationChangeListener);
            eT_valAngleCourse.setOnFocusChangeListener(locationChangeListener);
        }
    }

    @Override
    protected void initPGNProfileList(Unit unit) {
        // The list is cleared first so that a repeated call for a different unit does not keep
        // PGN_CHANGE_LOCATION_SETTINGS from an earlier one.
        pgnProfileList.clear();
        // PGN_GPS_SETTINGS is listed for every unit and always comes first.
        pgnProfileList.add(PGN_GPS_SETTINGS);
        // Параметры управления отправкой координат устройства.
        if (unit.isNewGSM()) {
            // This matches initViews, where the PGN_CHANGE_LOCATION_SETTINGS edit fields are set up
            // only for units where isNewGSM() is true.
            pgnProfileList.add(PGN_CHANGE_LOCATION_SETTINGS);
        }
    }

    private void initTabs(View view) {
        TabHost host = view.findViewById(R.id.tH_GNSS);
        // setup() has to run before tabs are added, because this TabHost comes from an inflated
        // layout rather than a TabActivity.
        host.setup();

//Tab 1
        TabHost.TabSpec spec = host.newTabSpec("tag1");
        spec.setIndicator(getResources().getString(R.string.dut_tab_parameters));
        spec.setContent(R.id.sV_gnss_parameters);
        host.addTab(spec);

//Tab 2
        spec = host.newTabSpec("tag2");
        spec.setIndicator(getResources().getString(R.string.setting));
        spec.setContent(R.id.sV_gnss_settings);
        host.addTab(spec);

        // The saved tab is restored before the listener is attached, so this call does not go
        // through AnimatedTabHostListener or rewrite currentTab.
        host.setCurrentTab(currentTab);
        host.setOnTabChangedListener(new AnimatedTabHostListener(host) {
            @Override
            public void onTabChanged(String tabId) {
                super.onTabChanged(tabId);
                // Stores 0 or 1 for the two tabs, so the byte cast cannot overflow.
                Fr_GNSS.this.currentTab = (byte) host.getCurrentTab();
            }
        });
    }

    /**
     * Compares the value from getNewEditTextValue with the matching buffer field and returns early
     * when they are equal, so leaving a field without editing sends nothing.
     */
    private void onGPSSettingsChanged(View view) {
        int i_value;
        int viewID = view.getId();
        if (viewID == R.id.eT_gnss_valMinSatellites) {
            i_value = (int) getNewEditTextValue((EditText) view, 521098, pgn_gps_settings.satel_min, 0, 24, 0);
            if (i_value == pgn_gps_settings.satel_min) return;
            // The cast fits satel_min's byte type. hdop_max, stop_time and parking_distance take
            // the int directly, and move_speed_min is cast like this one.
            pgn_gps_settings.satel_min = (byte) i_value;
        } else if (viewID == R.id.eT_gnss_valToleranceHDOP) {
            // The last argument 2 is the same one analysePGN uses when it shows the HDOP
            // tolerance.
            i_value = (int) getNewEditTextValue((EditText) view, 521097, pgn_gps_settings.hdop_max, 0, 99, 2);
            if (i_value == pgn_gps_settings.hdop_max) return;
            pgn_gps_settings.hdop_max = i_value;
        } else if (viewID == R.id.eT_gnss_valMaximumStopTime) {
            i_value = (int) getNewEditTextValue((EditText) view, 521102, pgn_gps_settings.stop_time, 0, 0, 0);
            if (i_value == pgn_gps_settings.stop_time) return;
            pgn_gps_settings.stop_time = i_value;
        } else if (viewID == R.id.eT_gnss_valParkingArea) {
            i_value = (int) getNewEditTextValue((EditText) view, 521103, pgn_gps_settings.parking_distance, 0, 0, 0);
            if (i_value == pgn_gps_settings.parking_distance) return;
            pgn_gps_settings.parking_distance = i_value;
        } else if (viewID == R.id.eT_gnss_valMovementMinSpeedThreshold) {
            i_value = (int) getNewEditTextValue((EditText) view, 521266, pgn_gps_settings.move_speed_min, 0, 0, 0);
            if (i_value == pgn_gps_settings.move_speed_min) return;
            pgn_gps_settings.move_speed_min = (byte) i_value;
        } else
            return;
        // The whole PGN_GPS_SETTINGS data block is written, built from the current pgn_gps_settings, not
        // just the edited field.
        setProfilePGNData(PGN_GPS_SETTINGS, pgn_gps_settings.getPGNDataBytes());
    }

    /**
     * Unlike onGPSSettingsChanged this method has no final else, so a view with any other id still
     * sends the current buffer unchanged.
     */
    private void onLocationSettingsChanged(View view) {
        long value;
        int viewID = view.getId();
        if (viewID == R.id.eT_gnss_valMinDistance) {
            // min_distance is compared and stored as a long without a cast. The angle below is
            // cast to int before it is compared and stored.
            value = getNewEditTextValue((EditText) view, 521078, pgn_change_location_settings.min_distance, 0, 0, 0);
            if (value == pgn_change_location_settings.min_distance) return;
            pgn_change_location_settings.min_distance = value;
        } else if (viewID == R.id.eT_gnss_valAngleCourse) {
            value = (int) getNewEditTextValue((EditText) view, 521079, pgn_change_location_settings.angle_change_course, 0, 0, 2);
            if (value == pgn_change_location_settings.angle_change_course) return;
            pgn_change_location_settings.angle_change_course = (int) value;
        }
        // Sends the whole location settings block built from the buffer, not just the edited
        // field.
        setProfilePGNData(PGN_CHANGE_LOCATION_SETTINGS, pgn_change_location_settings.getPGNDataBytes());
    }
}
