/*
 * Shows a connected unit's onboard clock beside the phone's own date and time, and lets the user
 * set the unit's clock. Each addPGN2Queue call refreshes the phone clock and requests the
 * date-time PGN unless the user is editing. analysePGN decodes the unit's date, time and local
 * offset into the views, and decodes the time-origin-settings PGN into the GNSS sync period and
 * daylight-saving controls. Writes go two ways: setUnitTime sends an eight-field date-time
 * payload, and setTimeSettings re-sends the shared pgn_time_origin_settings block with new offset
 * bytes. The user-time checkbox controls the flow: while it is checked the unit fields become
 * editable pickers and reading stops, and sending a time unchecks it again.
 */
package com.zalretec.activity.fragments_FMs;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.dialogs.DatePickerFragment;
import com.zalretec.dialogs.TimePickerFragment;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.ViewHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.zalretec.data.DB_S6.PGN.PGN_DATE_TIME;
import static com.zalretec.data.DB_S6.PGN.PGN_TIME_ORIGIN_SETTINGS;

public class Fr_OnboardClock extends FrBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnFocusChangeListener {
    /**
     * Holds the last settings block accepted from the unit. Each edit to daylight saving, GNSS
     * period or offset changes one member and re-sends the whole block, so the other members keep
     * what the unit last reported.
     */
    private final MyType.TPGN_TIME_ORIGIN_SETTINGS pgn_time_origin_settings = new MyType.TPGN_TIME_ORIGIN_SETTINGS();
    private CheckBox chB_localHourOffset, chB_setUserTime, chB_winterTime;
    private TextView tV_deviceTime, tV_deviceDate, tV_unitTime, tV_unitDate;
    private EditText eT_localHourOffset, eT_gnssTimeSyncPeriod;
    private Button but_setDateTime;

    public Fr_OnboardClock() {
        navItemID = R.id.nav_onboardClock;
        title = R.string.FM_OnboardClock;
        layout = R.layout.frag_onboardclock;
    }

    @Override
    public void onClick(View v) {
        // The unit date and time views only carry this listener while the user-time box is
        // checked, so their branches fire only in edit mode.
        if (v.getId() == R.id.tV_onboardClock_unitDate) tV_unitDate_Click();
        else if (v.getId() == R.id.tV_onboardClock_unitTime) tV_unitTime_Click();
        else if (v.getId() == R.id.but_onboardClock_syncWithDevice) but_syncWithDevice_Click();
        else if (v.getId() == R.id.but_onboardClock_setDateTime) but_setDateTime_Click();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.chB_onboardClock_setUserTime)
            chB_setUserTime_CheckedChange(isChecked);
        else if (buttonView.getId() == R.id.chB_onboardClock_localHourOffset)
            chB_localHourOffset_CheckedChange(isChecked);
        else if (buttonView.getId() == R.id.chB_onboardClock_winterTime)
            chB_winterTime_CheckedChange(isChecked);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The picker's month is zero-based, hence month + 1. The dotted text is what
        // but_setDateTime_Click later joins with the time and parses.
        String tV_text = String.format(Locale.getDefault(), "%02d", dayOfMonth) + "."; //00.01.2017
        tV_text += String.format(Locale.getDefault(), "%02d", month + 1) + ".";
        tV_text += String.format(Locale.getDefault(), "%04d", year);
        ViewHandler.textViewSetText(tV_unitDate, tV_text);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Seconds are fixed at 00 because the time picker offers only hours and minutes.
        String tV_text = String.format(Locale.getDefault(), "%02d", hourOfDay) + ":"; //00:00:00
        tV_text += String.format(Locale.getDefault(), "%02d", minute) + ":";
        tV_text += "00";
        ViewHandler.textViewSetText(tV_unitTime, tV_text);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Offset and sync-period edits are validated and sent only when focus leaves the field,
        // not on each keystroke.
        if (!hasFocus)
            if (v.getId() == R.id.eT_onboardClock_localHourOffset)
                eT_localHourOffsetFocusChange();
            else if (v.getId() == R.id.eT_onboardClock_gnssTimeSyncPeriod)
                eT_GNSSTimeSyncPeriod_FocusChange();
    }

    @Override
    public void addPGN2Queue() {
        // The views stay null until initViews has run, so nothing is requested or shown before
        // then.
        if (chB_setUserTime == null) return;
        // While the user is editing, the date-time PGN is not requested, so analysePGN cannot
        // overwrite the edited unit date and time.
        if (!chB_setUserTime.isChecked()) readPGN(PGN_DATE_TIME);
        String time = new SimpleDateFormat(getResources().getString(R.string.default_timeFormat), Locale.getDefault()).format(new Date());
        String date = new SimpleDateFormat(getResources().getString(R.string.default_dateFormat), Locale.getDefault()).format(new Date());
        ViewHandler.textViewSetText(tV_deviceTime, time);
        ViewHandler.textViewSetText(tV_deviceDate, date);
    }

    @Override
    public void analysePGN(MyType.TMessage message) {
        DBManager dbManager = getDBManager();
        // Only read replies are handled; any other command is ignored.
        if (message.cmd == MyConst.Const.CMD_READ_PGN) switch (message.pgn) {
            case PGN_DATE_TIME:
                if (dbManager == null) break;
                int sec = 0, min = 0, hr = 0, mon = 0, day = 0, year = 0;
                boolean isTimeValued;
                // If any of the six SPNs fails, the whole time counts as invalid. Month comes from
                // index 3 and day from index 4, the same order setUnitTime writes them.
                try {
                    sec = (int) dbManager.getSpnValInt(message.pgn, 959, 0, message.data);
                    min = (int) dbManager.getSpnValInt(message.pgn, 960, 1, message.data);
                    hr = (int) dbManager.getSpnValInt(message.pgn, 961, 2, message.data);
                    mon = (int) dbManager.getSpnValInt(message.pgn, 963, 3, message.data);
                    day = (int) dbManager.getSpnValInt(message.pgn, 962, 4, message.data);
                    year = (int) dbManager.getSpnValInt(message.pgn, 964, 5, message.data);
                    isTimeValued = true;
                } catch (DBManager.PgnSpnException e) {
                    isTimeValued = false;
                }
                // 99 marks no offset. It stays when either offset SPN fails, and it is forced when
                // the hour is outside -23..23; for example, hour 40 sets both values to 99.
                int localMin = 99, localHr = 99;
                try {
                    localMin = (int) dbManager.getSpnValInt(message.pgn, 1601, 6, message.data);
                    localHr = (int) dbManager.getSpnValInt(message.pgn, 1602, 7, message.data);
                } catch (DBManager.PgnSpnException e) {
                }
                if (localHr < -23 || localHr > 23) localHr = localMin = 99;
                if (isTimeValued) {
                    try {
                        // The text is built with dots, a space and colons like the picker texts so
                        // the resource pattern can parse it. millis holds seconds, not
                        // milliseconds, until it is multiplied back on creating the Date.
                        String dateS = String.format(Locale.US, "%d.%d.%d %d:%d:%d", day, mon, year, hr, min, sec);
                        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.default_dateTimeFormat), Locale.getDefault());
                        long millis = dateFormat.parse(dateS).getTime() / 1000;
                        // The offset's sign comes from the hour only. For hour -3 and minute 30,
                        // 3*3600 + 30*60 = 12600 seconds are subtracted.
                        if (localHr != 99 && localMin != 99) {
                            int addTime = Math.abs(localHr) * 3600 + Math.abs(localMin) * 60;
                            if (localHr < 0) millis -= addTime;
                            else millis += addTime;
                        }
                        Date date = new Date(millis * 1000);
                        dateFormat = new SimpleDateFormat(getString(R.string.default_dateFormat), Locale.getDefault());
                        ViewHandler.textViewSetText(tV_unitDate, dateFormat.format(date));
                        dateFormat = new SimpleDateFormat(getString(R.string.default_timeFormat), Locale.getDefault());
                        ViewHandler.textViewSetText(tV_unitTime, dateFormat.format(date));
                    } catch (ParseException e) {
                        ViewHandler.textViewSetText(tV_unitTime, getString(R.string.default_time));
                        ViewHandler.textViewSetText(tV_unitDate, getString(R.string.default_date));
                    }
                    // With the 99 sentinel this yields "+99:99", the same text
                    // chB_localHourOffset_CheckedChange writes when unchecked. The box is ticked
                    // only for a real offset.
                    String localOffset = String.format(Locale.US, "%c%02d:%02d", localHr < 0 ? '-' : '+', Math.abs(localHr), Math.abs(localMin));
                    ViewHandler.checkBoxSetChecked(chB_localHourOffset, localHr != 99);
                    ViewHandler.textViewSetText(eT_localHourOffset, localOffset);
                } else {
                    // With an invalid time both fields fall back to the default texts. The offset
                    // text is left as it was, and the box is cleared only if no offset was
                    // decoded.
                    ViewHandler.textViewSetText(tV_unitTime, getResources().getString(R.string.default_time));
                    ViewHandler.textViewSetText(tV_unitDate, getResources().getString(R.string.default_date));
                    if (localHr == 99) ViewHandler.checkBoxSetChecked(chB_localHourOffset, false);
                }
                break;
            case PGN_TIME_ORIGIN_SETTINGS:
                // A rejected data block leaves the stored settings unchanged and skips every view
                // update for this PGN.
                if (!pgn_time_origin_settings.setPGNDataBytes(message.data) || dbManager == null)
                    break;
                String eT_text;
                boolean t_enabled;
                try {
                    // The sync period is shown with two decimals. If it cannot be read, the field
                    // shows the text from getSpnSlotValue and is disabled for editing.
                    double f_time_synch_gps = dbManager.getSpnValFloat(message.pgn, 521353, 2, message.data);
                    eT_text = String.format(Locale.US, "%.2f", f_time_synch_gps);
                    t_enabled = true;
                } catch (DBManager.PgnSpnException e) {
                    eT_text = dbManager.getSpnSlotValue(521351, 3);
                    t_enabled = false;
                }
                ViewHandler.viewSetEnable(eT_gnssTimeSyncPeriod, t_enabled);
                ViewHandler.textViewSetText(eT_gnssTimeSyncPeriod, eT_text);
                try {
                    // A flag of 1 ticks the daylight-saving box and any other readable value
                    // clears it. An unreadable flag both clears and disables the box.
                    int auto_dst_flag = (int) dbManager.getSpnValInt(message.pgn, 521350, 0, message.data);
                    t_enabled = true;
                    ViewHandler.viewSetEnable(chB_winterTime, t_enabled);
                    ViewHandler.checkBoxSetChecked(chB_winterTime, auto_dst_flag == 1);
                } catch (DBManager.PgnSpnException e) {
                    t_enabled = false;
                    ViewHandler.viewSetEnable(chB_winterTime, t_enabled);
                    ViewHandler.checkBoxSetChecked(chB_winterTime, false);
                }
                break;
        }
    }

    @Override
    public void setLocaleText(View view) {
        TextView tv = view.findViewById(R.id.tV_onboardClock_pgnTimeDate);
        setPGNTextViewName(PGN_DATE_TIME, tv);
        tv = view.findViewById(R.id.tV_onboardClock_pgnTimeSettings);
        setPGNTextViewName(PGN_TIME_ORIGIN_SETTINGS, tv);
        tv = view.findViewById(R.id.tV_onboardClock_gnssTimeSyncPeriod);
        // Labels the PGN headers and the sync-period row with names looked up by PGN and SPN
        // instead of fixed strings.
        setSPNTextViewName(521353, tv, "", true);
    }

    @Override
    public void initViews(View view) {
        chB_localHourOffset = view.findViewById(R.id.chB_onboardClock_localHourOffset);
        chB_localHourOffset.setOnCheckedChangeListener(this);
        chB_setUserTime = view.findViewById(R.id.chB_onboardClock_setUserTime);
        chB_setUserTime.setOnCheckedChangeListener(this);
        chB_winterTime = view.findViewById(R.id.chB_onboardClock_winterTime);
        chB_winterTime.setOnCheckedChangeListener(this);
        tV_deviceTime = view.findViewById(R.id.tV_onboardClock_deviceTime);
        tV_deviceDate = view.findViewById(R.id.tV_onboardClock_deviceDate);
        tV_unitTime = view.findViewById(R.id.tV_onboardClock_unitTime);
        tV_unitDate = view.findViewById(R.id.tV_onboardClock_unitDate);
        Button but_syncWithDevice = view.findViewById(R.id.but_onboardClock_syncWithDevice);
        but_syncWithDevice.setOnClickListener(this);
        but_setDateTime = view.findViewById(R.id.but_onboardClock_setDateTime);
        but_setDateTime.setOnClickListener(this);
        eT_localHourOffset = view.findViewById(R.id.eT_onboardClock_localHourOffset);
        eT_localHourOffset.setOnFocusChangeListener(this);
        //table row
        View tR_gnssTimeSyncPeriod = view.findViewById(R.id.tR_onboardclock_gnssTimeSyncPeriod);
        // Reads the base class's unit field, so unit must be set before initViews runs. Otherwise
        // the sync-period row's visibility cannot be decided.
        ViewHandler.setVisibility(tR_gnssTimeSyncPeriod, unit.isGSM());
        eT_gnssTimeSyncPeriod = view.findViewById(R.id.eT_onboardClock_gnssTimeSyncPeriod);
        eT_gnssTimeSyncPeriod.setOnFocusChangeListener(this);
    }

    @Override
    protected void initPGNProfileList(Unit unit) {
        // Only the settings PGN is in the profile list. The date-time PGN is requested from
        // addPGN2Queue instead, so its reading can be paused.
        pgnProfileList.clear();
        pgnProfileList.add(PGN_TIME_ORIGIN_SETTINGS);
    }

    public void tV_unitDate_Click() {
        // The picker starts at the phone's current date, not at the date shown for the unit. Month
        // is passed zero-based, as Calendar gives it.
        DatePickerFragment dateFragment = new DatePickerFragment();
        Calendar calendar = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        dateFragment.setArguments(args);
        dateFragment.setCallBack(this);
        if (getActivity() != null) dateFragment.show(getActivity().getFragmentManager(), "Date Picker");
    }

    private void tV_unitTime_Click() {
        // The picker starts at the phone's current time, with the hour on the 24-hour scale.
        TimePickerFragment timeFragment = new TimePickerFragment();
        Calendar calendar = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("hours", calendar.get(Calendar.HOUR_OF_DAY));
        args.putInt("minutes", calendar.get(Calendar.MINUTE));
        timeFragment.setArguments(args);
        timeFragment.setCallBack(this);
        if (getActivity() != null) timeFragment.show(getActivity().getFragmentManager(), "Date Picker");
    }

    private void but_syncWithDevice_Click() {
        // Both flags are 1, so the date-time payload and the settings block each carry the phone's
        // offset.
        short lo_min_offs = 1;
        short lo_hr_offs = 1;
        // The calendar is in UTC, so the written date and time fields are UTC and the local offset
        // travels separately.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar devCalendar = Calendar.getInstance(); //offset includes daylight saving time
        TimeZone timeZone = devCalendar.getTimeZone();
        // The offset is in milliseconds at the current instant. For example, a zone two hours
        // ahead gives 7200000, which is passed on as 7200 seconds.
        int offset = timeZone.getOffset(devCalendar.getTime().getTime());
        setUnitTime(calendar, lo_min_offs, offset / 1000);
        setTimeSettings(lo_hr_offs, offset / 1000);
    }

    private void but_setDateTime_Click() {
        String str_date = tV_unitDate.getText().toString();
        String str_time = tV_unitTime.getText().toString();
        int offset = 0;
        if (chB_localHourOffset.isChecked()) {
            // Normalises the offset text first so the fixed positions below are the sign, two hour
            // digits, a colon and two minute digits. For example, "-03:30" gives 12600, then
            // -12600.
            eT_localHourOffsetFocusChange();
            String offset_str = eT_localHourOffset.getText().toString();
            char sign = offset_str.charAt(0);
            int hrs = Integer.parseInt(offset_str.substring(1, 3));
            int mins = Integer.parseInt(offset_str.substring(4, 6));
            offset = hrs * 3600 + mins * 60;
            if (sign == '-') offset *= -1;
        }
        // If the date or time text does not parse, nothing is sent and no message is shown.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.default_dateTimeFormat), Locale.getDefault());
            String str_dateTime = str_date + ' ' + str_time;
            Date date = dateFormat.parse(str_dateTime);
            if (date != null) {
                // Subtracts the offset from the entered local time: 12:00 with +02:00 gives fields
                // of 10:00. Parsing and the new Calendar both use the phone's zone, so that zone
                // cancels out.
                long millis = date.getTime() / 1000 - offset;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(millis * 1000));
                // When the offset box is unchecked, both flags are 0 and offset is 0, so both
                // writes carry the -6 no-offset bytes.
                int lo_min_offs = chB_localHourOffset.isChecked() ? 1 : 0;
                setUnitTime(calendar, lo_min_offs, offset);
                int lo_hr_offs = chB_localHourOffset.isChecked() ? 1 : 0;
                setTimeSettings(lo_hr_offs, offset);
            }
        } catch (ParseException e) {
        }
    }

    //==========checkBox============
    private void chB_setUserTime_CheckedChange(boolean checked) {
        Resources res = getResources();
        // Edit mode is shown by colour. The click listeners that open the pickers, the send button
        // and the offset controls are active only while the box is checked.
        tV_unitDate.setBackgroundColor(checked ? res.getColor(R.color.colorPrimary) : res.getColor(R.color.colorPrimaryDark));
        tV_unitDate.setOnClickListener(checked ? this : null);
        tV_unitTime.setBackgroundColor(checked ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorPrimaryDark));
        tV_unitTime.setOnClickListener(checked ? this : null);
        but_setDateTime.setEnabled(checked);
        chB_localHourOffset.setEnabled(checked);
        eT_localHourOffset.setEnabled(checked);
    }

    private void chB_localHourOffset_CheckedChange(boolean checked) {
        if (chB_setUserTime.isChecked())
            ViewHandler.viewSetEnable(eT_localHourOffset, checked);
        // Unchecking writes "+99:99", the same text analysePGN shows when the unit reports no
        // offset.
        String offset_str = checked ? getResources().getString(R.string.default_localOffset) : "+99:99";
        ViewHandler.textViewSetText(eT_localHourOffset, offset_str);
    }

    private void chB_winterTime_CheckedChange(boolean value) {
        // Nothing is sent while the stored flag equals 0x03. Otherwise 1 or 0 is stored and the
        // whole settings block is re-sent.
        if (pgn_time_origin_settings.auto_daylight_saving_time != 0x03) {
            pgn_time_origin_settings.auto_daylight_saving_time = (byte) ((value) ? 1 : 0);
            setProfilePGNData(PGN_TIME_ORIGIN_SETTINGS, pgn_time_origin_settings.getPGNDataBytes());
        }
    }

    private void eT_GNSSTimeSyncPeriod_FocusChange() {
        // Editing is skipped while the stored period equals this constant. Otherwise the entry is
        // handled within 0..8760 for SPN 521353, and only a value that differs from the stored one
        // is written back.
        if (pgn_time_origin_settings.synchro_period_gps != 4211081215L) {
            final float min = 0.00f, max = 8760.0f;
            final int devID = 2;
            final int spn = 521353;
            long gnssTimeSyncPeriod = getNewEditTextValue(eT_gnssTimeSyncPeriod, spn, pgn_time_origin_settings.synchro_period_gps, min, max, devID);
            if (gnssTimeSyncPeriod != pgn_time_origin_settings.synchro_period_gps) {
                pgn_time_origin_settings.synchro_period_gps = gnssTimeSyncPeriod;
                setProfilePGNData(PGN_TIME_ORIGIN_SETTINGS, pgn_time_origin_settings.getPGNDataBytes());
            }
        }
    }

    private void eT_localHourOffsetFocusChange() {
        int offs_hrs, offs_min;
        char sign;
        String str_offset = eT_localHourOffset.getText().toString();
        String text;
        // Only six-character text in the form sign, two digits, colon, two digits is accepted. Any
        // other text is replaced by default_localOffset and a toast is shown.
        if (str_offset.length() == 6) { //sign hr:min
            sign = str_offset.charAt(0);
            if ((sign == '+') || (sign == '-')) {
                if (str_offset.charAt(3) == ':') {
                    try {
                        // Hours above 23 and minutes above 59 wrap around; for example, "+25:70"
                        // becomes "+01:10".
                        offs_hrs = Integer.parseInt(str_offset.substring(1, 3));
                        offs_min = Integer.parseInt(str_offset.substring(4, 6));
                        while (offs_hrs > 23) offs_hrs -= 24;
                        while (offs_min > 59) offs_min -= 60;
                        text = sign + String.format(Locale.getDefault(), "%02d:%02d", offs_hrs, offs_min);
                    } catch (NumberFormatException e) {
                        text = getResources().getString(R.string.default_localOffset);
                        Common.showToast(getActivity(), R.string.toast_incorrectOffset, Toast.LENGTH_LONG);
                    }
                } else {
                    text = getResources().getString(R.string.default_localOffset);
                    Common.showToast(getActivity(), R.string.toast_incorrectOffset, Toast.LENGTH_LONG);
                }
            } else {
                text = getResources().getString(R.string.default_localOffset);
                Common.showToast(getActivity(), getResources().getString(R.string.toast_incorrectOffset), Toast.LENGTH_LONG);
            }
        } else {
            text = getResources().getString(R.string.default_localOffset);
            Common.showToast(getActivity(), getResources().getString(R.string.toast_incorrectOffset), Toast.LENGTH_LONG);
        }
        // but_setDateTime_Click cuts this text at fixed positions, so the result, including
        // default_localOffset, must keep the sign-HH:MM form.
        eT_localHourOffset.setText(text);
    }

    private void setTimeSettings(int lo_local_hr_offs, int offset) {
        // -6 is stored when no offset applies. Otherwise each byte is 125 plus the signed part:
        // -12600 s gives a minute byte of 125 + (-1800 / 60) = 95 and an hour byte of 125 + (-3) =
        // 122, because Java's % and / keep the sign.
        byte lo_min_offs = -6;
        byte lo_hr_offs = -6;
        if (lo_local_hr_offs != 0) {
            lo_min_offs = (byte) (125 + (offset % 3600) / 60);
            lo_hr_offs = (byte) (125 + offset / 3600);
        }
        pgn_time_origin_settings.local_minute_offset = lo_min_offs;
        pgn_time_origin_settings.local_hour_offset = lo_hr_offs;
        setProfilePGNData(PGN_TIME_ORIGIN_SETTINGS, pgn_time_origin_settings.getPGNDataBytes());
    }

    private void setUnitTime(Calendar calendar, int lo_local_hr_offs, int offset) {
        List<Byte> data = new ArrayList<>();
        byte lo_min_offs = -6;
        byte lo_hr_offs = -6;
        // Fields are read in the calendar's own zone: UTC for the sync button and the phone's zone
        // for a typed time.
        int sec = calendar.get(Calendar.SECOND);
        int min = calendar.get(Calendar.MINUTE);
        int hr = calendar.get(Calendar.HOUR_OF_DAY);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int mon = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        // The offset bytes use the same 125 bias and -6 no-offset value as setTimeSettings.
        if (lo_local_hr_offs != 0) {
            lo_min_offs = (byte) (125 + (offset % 3600) / 60);
            lo_hr_offs = (byte) (125 + offset / 3600);
        }
        // The fields go in the order seconds, minute, hour, month, day, year, local minute, local
        // hour, matching the indices analysePGN reads. Seconds are sent as (sec+1)*4, day as day*4
        // and year as year-2000+15; for example, 30 s gives 124, day 15 gives 60 and 2024 gives
        // 39.
        data.addAll(Common.toBytesList((sec + 1) * 4, 1));
        data.addAll(Common.toBytesList(min, 1));
        data.addAll(Common.toBytesList(hr, 1));
        data.addAll(Common.toBytesList(mon, 1));
        data.addAll(Common.toBytesList(day * 4, 1));
        data.addAll(Common.toBytesList(year - 2000 + 15, 1));
        data.addAll(Common.toBytesList(lo_min_offs, 1));
        data.addAll(Common.toBytesList(lo_hr_offs, 1));
        writePGNFirst(PGN_DATE_TIME, Common.bytesToArray(data));
        // Unchecking the user-time box ends edit mode through chB_setUserTime_CheckedChange and
        // lets addPGN2Queue request the date-time PGN again.
        chB_setUserTime.setChecked(false);
    }
}
