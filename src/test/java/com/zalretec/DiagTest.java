/*
 * Drives four screens of MainActivity under Robolectric against a UnitStandIn loaded from
 * stubs/unit.prf. It checks both what the screens show and which bytes end up in the unit's PGN
 * records. Each test calls open first, which starts the activity, connects, navigates and stores
 * the activity and unit in the fields the helpers read. Values that arrive asynchronously are
 * polled through TestApp.waitFor. Edits go through views, dialogs and TestApp.enter and are then
 * read back with pgn.
 */
package com.zalretec;

import static com.zalretec.TestApp.enter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.zalretec.activity.MainActivity;
import com.zalretec.stubs.UnitStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** Self-diagnostic, power supply, onboard clock and accelerometer screens against the unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiagTest {
    /**
     * Activity of the current test, set by open; waitText and the tests read it, so open must run
     * before them.
     */
    private MainActivity a;
    private UnitStandIn unit;

    /**
     * The self-diagnostic screen is opened without the drawer, so the tests rely on it being the
     * screen shown right after connecting; every other screen id is picked from the drawer.
     */
    private void open(int screen) {
        a = TestApp.start();
        unit = TestApp.connect(a, "stubs/unit.prf", "S6 BOX v2.1");
        if (screen != R.string.FM_SelfDiagnostic) TestApp.drawer(a, screen);
    }

    /**
     * Polls through TestApp.waitFor until the view's text equals the expected string exactly, so
     * trailing newlines in multi-line texts must match too.
     */
    private void waitText(int id, String text) {
        TestApp.waitFor(() -> TestApp.text(a, id).equals(text));
    }

    /**
     * Takes an int so tests can write PGN numbers such as -2519 without casts; narrowing to short
     * keeps these negative values unchanged. The result can be null, as the check in the address
     * test allows for.
     */
    private byte[] pgn(int pgn) {
        return unit.getPGN((short) pgn);
    }

    /**
     * Runs TestApp.idle first so pending work, such as a toast posted by the last click or entry,
     * has happened before the latest toast text is read.
     */
    private String toast() {
        TestApp.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    // ---------------------------------------------------------------- self-diagnostic

    @Test
    public void selfDiagnosticShowsPassportCountersFaultsAndPassword() {
        open(R.string.FM_SelfDiagnostic);
        // This view filling is taken as the sign that the screen's data has arrived; the plain
        // asserts below assume the other views were filled by then.
        waitText(R.id.tV_selfDiag_valPrevActDTC, "Backup battery: 1 (3)\nGSM antenna: 5 (2)\n");
        assertEquals("45002", TestApp.text(a, R.id.tV_selfDiag_valModel));
        assertEquals("6.12", TestApp.text(a, R.id.tV_selfDiag_valFWVersion));
        assertEquals("1508:55:00", TestApp.text(a, R.id.tV_selfDiag_valTimeWorked));
        assertEquals("Operating time (on battery):", TestApp.text(a, R.id.tV_selfDiag_spnTimeWorkedBatt));
        assertEquals("17", TestApp.text(a, R.id.tV_selfDiag_valResetCounter));
        assertEquals("GPRS connection: 2\n", TestApp.text(a, R.id.tV_selfDiag_valActDTC));
        assertEquals("1234", TestApp.text(a, R.id.tV_selfDiag_valUnitPassword));
        assertEquals("1.4", TestApp.text(a, R.id.tV_selfDiag_valBLVersion));
        TestApp.turn();   // the screen and its session stay
        // Awaited rather than asserted, so refilling the views after the turn may take time.
        waitText(R.id.tV_selfDiag_valActDTC, "GPRS connection: 2\n");
        assertEquals(a.getString(R.string.FM_SelfDiagnostic), TestApp.text(a, R.id.tV_title));
    }

    @Test
    public void changePasswordChecksTheInputAndWritesTheUnit() {
        open(R.string.FM_SelfDiagnostic);
        waitText(R.id.tV_selfDiag_valUnitPassword, "1234");
        a.findViewById(R.id.but_selfDiag_changePassword).performClick();
        TestApp.idle();
        // The dialog is found by its fragment tag in the support fragment manager, and its fields
        // are filled directly before OK is pressed.
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ChangePasswordDialogFragment");
        ((EditText) dialog.requireView().findViewById(R.id.eT_changePass_currentPassword)).setText("0000");
        ((EditText) dialog.requireView().findViewById(R.id.eT_changePass_newPassword)).setText("5678");
        ((EditText) dialog.requireView().findViewById(R.id.eT_changePass_confirmPassword)).setText("5678");
        dialog.requireView().findViewById(R.id.button_changePassword_ok).performClick();
        // The current password 0000 does not match the unit's 1234, so this error toast is
        // expected; the same dialog is then reused for the second try.
        assertEquals(a.getString(R.string.selfDiag_password_error_msg_04), toast());
        ((EditText) dialog.requireView().findViewById(R.id.eT_changePass_currentPassword)).setText("1234");
        dialog.requireView().findViewById(R.id.button_changePassword_ok).performClick();
        // The new password is expected one digit per byte in bytes 12 to 15 of PGN -2519, here 5,
        // 6, 7, 8 for "5678".
        TestApp.waitFor(() -> Arrays.equals(new byte[]{5, 6, 7, 8}, Arrays.copyOfRange(pgn(-2519), 12, 16)));
        assertEquals("5678", TestApp.text(a, R.id.tV_selfDiag_valUnitPassword));
    }

    @Test
    public void newAddressGoesToTheProfileAndTheUnitAndStays() {
        open(R.string.FM_SelfDiagnostic);
        Spinner spinner = a.findViewById(R.id.spinner_selfDiag_valS6Address);
        // Index 1 of the address list is expected to be 102; selecting it must write 102 into byte
        // 76 of passport PGN -2541.
        spinner.setSelection(1);
        TestApp.waitFor(() -> pgn(-2541)[76] == 102);
        // back on the screen the cached address is shown and nothing is written by itself
        TestApp.drawer(a, R.string.FM_PowerSupply);
        // Leaving and re-entering reloads the screen; waiting for the operating time confirms the
        // reload finished before the address byte is checked as unchanged.
        TestApp.drawer(a, R.string.FM_SelfDiagnostic);
        TestApp.waitFor(() -> "102".equals(((Spinner) a.findViewById(R.id.spinner_selfDiag_valS6Address)).getSelectedItem()));
        TestApp.waitFor(() -> pgn(-2542) != null && TestApp.text(a, R.id.tV_selfDiag_valTimeWorked).equals("1508:55:00"));
        assertEquals(102, pgn(-2541)[76]);
        // an address the list lacks shows the first entry, and that is not written to the unit
        byte[] passport = pgn(-2541);
        // Writing straight into the unit changes its value without going through the app; 110 is a
        // value absent from the spinner's list.
        passport[76] = 110;
        unit.setPGN((short) -2541, passport);
        TestApp.drawer(a, R.string.FM_PowerSupply);
        TestApp.drawer(a, R.string.FM_SelfDiagnostic);
        TestApp.waitFor(() -> "101".equals(((Spinner) a.findViewById(R.id.spinner_selfDiag_valS6Address)).getSelectedItem()));
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_selfDiag_valTimeWorked).equals("1508:55:00"));
        assertEquals(110, pgn(-2541)[76]);
    }

    @Test
    public void resetUnitSendsItsCommand() {
        open(R.string.FM_SelfDiagnostic);
        waitText(R.id.tV_selfDiag_valResetCounter, "17");
        a.findViewById(R.id.but_selfDiag_resetUnit).performClick();
        // The counter rising from 17 to 18 shows the unit handled the reset; the command itself is
        // expected as exactly these four bytes in PGN -2445.
        waitText(R.id.tV_selfDiag_valResetCounter, "18");
        assertArrayEquals(new byte[]{0x72, 0, 0, 0}, pgn(-2445));
    }

    // ---------------------------------------------------------------- power supply

    @Test
    public void powerSupplyShowsStatusAndCounters() {
        open(R.string.FM_PowerSupply);
        // Waiting for the starter hours makes sure the power-supply data has arrived before the
        // other views are read.
        waitText(R.id.tV_powerSupply_valCountHoursStarter, "1:30:00");
        assertEquals("12.46", TestApp.text(a, R.id.tV_powerSupply_valVoltage));
        assertEquals("Supply voltage (average), V:", TestApp.text(a, R.id.tV_powerSupply_spnVoltageAvr));
        assertEquals("12.38", TestApp.text(a, R.id.tV_powerSupply_valVoltageAvr));
        assertEquals("Normal", TestApp.text(a, R.id.tV_powerSupply_valStatus));
        assertEquals("Present", TestApp.text(a, R.id.tV_powerSupply_valPresence));
        assertEquals("1100:00:00", TestApp.text(a, R.id.tV_powerSupply_valCountHoursEngine));
    }

    @Test
    public void powerSupplySettingsGoToTheProfileAndTheUnit() {
        open(R.string.FM_PowerSupply);
        waitText(R.id.tV_powerSupply_highVoltageLevel, "= 15.60 V");
        enter(R.id.eT_powerSupply_valNominalBatteryVoltage, "24");
        // The nominal voltage is expected at byte 0 scaled by ten, so 24 V becomes 240, cast to
        // byte because it exceeds 127.
        TestApp.waitFor(() -> pgn(-2469)[0] == (byte) 240);
        ShadowToast.reset();
        // 70 is refused, so a toast must appear and the field must show the stored 24.0 again; the
        // reset above makes sure the toast read is a new one.
        enter(R.id.eT_powerSupply_valNominalBatteryVoltage, "70");
        assertNotNull(toast());
        assertEquals("24.0", TestApp.text(a, R.id.eT_powerSupply_valNominalBatteryVoltage));
        // a ratio of 2.0 or more is refused: the stored 1.30 comes back, not a negative number
        enter(R.id.eT_powerSupply_valHighVoltageLevel, "2.5");
        waitText(R.id.eT_powerSupply_valHighVoltageLevel, "1.30");
        // an empty level field is refilled from the profile and the next edit still works
        enter(R.id.eT_powerSupply_valGeneratorVoltageLevel, "");
        waitText(R.id.eT_powerSupply_valGeneratorVoltageLevel, "1.10");
        enter(R.id.eT_powerSupply_valLowVoltageLevel, "0.95");
        TestApp.waitFor(() -> pgn(-2469)[5] == 95);
        // Levels are stored in hundredths: 0.95 becomes 95 at byte 5, and the high level is still
        // 130 at byte 2, so the refused 2.5 never reached the profile.
        assertEquals((byte) 130, pgn(-2469)[2]);
    }

    // ---------------------------------------------------------------- onboard clock

    @Test
    public void clockShowsTheUnitTimeWithItsOffset() {
        open(R.string.FM_OnboardClock);
        // Only hour and minute are matched because the seconds of the unit's clock keep running.
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_onboardClock_unitTime).startsWith("13:30:"));
        assertEquals("14.05.2024", TestApp.text(a, R.id.tV_onboardClock_unitDate));
        // +03:00 with the box checked is the offset carried by the unit's clock record.
        waitText(R.id.eT_onboardClock_localHourOffset, "+03:00");
        assertTrue(((CheckBox) a.findViewById(R.id.chB_onboardClock_localHourOffset)).isChecked());
        // The phone's time view must have left its default text, showing it is updated as well.
        assertFalse(TestApp.text(a, R.id.tV_onboardClock_deviceTime).equals(a.getString(R.string.default_time)));
        // the unit's clock runs: a later poll shows it moved by the time that passed
        LocalTime shown = LocalTime.parse(TestApp.text(a, R.id.tV_onboardClock_unitTime));
        long start = System.currentTimeMillis();
        TestApp.waitFor(() -> LocalTime.parse(TestApp.text(a, R.id.tV_onboardClock_unitTime)).isAfter(shown.plusSeconds(1)));
        // Seconds the shown unit time advanced, compared with the wall-clock seconds since start
        // within 1.5 s; 3 s elapsed with 3 s moved passes, 5 s moved would fail.
        long moved = java.time.Duration.between(shown, LocalTime.parse(TestApp.text(a, R.id.tV_onboardClock_unitTime))).getSeconds();
        assertEquals((System.currentTimeMillis() - start) / 1000.0, moved, 1.5);
        // a unit without a local offset: the offset box is cleared
        unit.setPGN((short) -282, new byte[]{60, 30, 10, 5, 56, 39, (byte) 0xFA, (byte) 0xFA});
        // The new record is picked up by a later poll, which then shows 10:30 instead of 13:30.
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_onboardClock_unitTime).startsWith("10:30:"));
        assertFalse(((CheckBox) a.findViewById(R.id.chB_onboardClock_localHourOffset)).isChecked());
    }

    @Test
    public void syncWithPhoneWritesThePhoneTime() {
        open(R.string.FM_OnboardClock);
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_onboardClock_unitTime).startsWith("13:30:"));
        a.findViewById(R.id.but_onboardClock_syncWithDevice).performClick();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Default zone offset in seconds at this moment, daylight saving included; integer
        // division by 3600 drops part-hours, so +05:30 gives 5 and an expected byte of 130.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        // Expected layout of PGN -282: byte 5 is the year minus 1985, byte 3 the month from 1,
        // byte 4 the day times four read unsigned, byte 7 125 plus whole offset hours; 14 May 2024
        // at +03:00 gives 39, 5, 56 and 128.
        TestApp.waitFor(() -> pgn(-282)[5] == utc.get(Calendar.YEAR) - 1985);
        assertEquals(utc.get(Calendar.MONTH) + 1, pgn(-282)[3]);
        assertEquals(utc.get(Calendar.DAY_OF_MONTH) * 4, pgn(-282)[4] & 0xFF);
        assertEquals((byte) (125 + offset / 3600), pgn(-282)[7]);
        // The same offset byte must also reach byte 6 of the time-settings PGN -2525.
        TestApp.waitFor(() -> pgn(-2525)[6] == (byte) (125 + offset / 3600));
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_onboardClock_unitDate).equals(TestApp.text(a, R.id.tV_onboardClock_deviceDate)));
    }

    @Test
    public void setUserTimeWritesThePickedTimeAndOffset() {
        open(R.string.FM_OnboardClock);
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_onboardClock_unitTime).startsWith("13:30:"));
        // With this box checked, clicks on the date and time views open the pickers.
        a.findViewById(R.id.chB_onboardClock_setUserTime).performClick();
        a.findViewById(R.id.tV_onboardClock_unitDate).performClick();
        TestApp.idle();
        // Both pickers sit in the platform fragment manager, not the support one, under the same
        // tag "Date Picker", so the second lookup yields the time dialog.
        DatePickerDialog date = (DatePickerDialog) ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("Date Picker")).getDialog();
        // Picker months count from zero, so month 1 is February and the view shows 03.02.2025.
        date.updateDate(2025, 1, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        a.findViewById(R.id.tV_onboardClock_unitTime).performClick();
        TestApp.idle();
        TimePickerDialog time = (TimePickerDialog) ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("Date Picker")).getDialog();
        time.updateTime(8, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitText(R.id.tV_onboardClock_unitTime, "08:15:00");
        assertEquals("03.02.2025", TestApp.text(a, R.id.tV_onboardClock_unitDate));
        ((EditText) a.findViewById(R.id.eT_onboardClock_localHourOffset)).setText("+02:00");
        a.findViewById(R.id.but_onboardClock_setDateTime).performClick();
        // Traced with the sync test's layout: byte 5 is 2025 − 1985 = 40, byte 3 month 2, byte 4
        // day 3 × 4 = 12, and byte 7 is 125 + 2 = 127 for +02:00.
        TestApp.waitFor(() -> Arrays.equals(new byte[]{4, 15, 6, 2, 12, 40, 125, 127}, pgn(-282)));
        // a malformed offset gives the toast and the default offset +00:00
        waitText(R.id.eT_onboardClock_localHourOffset, "+02:00");
        // A second click unchecks the box again before the malformed offset is tried.
        a.findViewById(R.id.chB_onboardClock_setUserTime).performClick();
        ((EditText) a.findViewById(R.id.eT_onboardClock_localHourOffset)).setText("+3");
        a.findViewById(R.id.but_onboardClock_setDateTime).performClick();
        assertEquals(a.getString(R.string.toast_incorrectOffset), toast());
        // Both offset bytes are expected at 125, which is 125 plus zero hours for the +00:00
        // default.
        TestApp.waitFor(() -> pgn(-282)[6] == 125 && pgn(-282)[7] == 125);
    }

    @Test
    public void timeSettingsGoToTheProfileAndTheUnit() {
        open(R.string.FM_OnboardClock);
        // The sync period is shown in hours with two decimals; waiting for it confirms the
        // settings arrived.
        waitText(R.id.eT_onboardClock_gnssTimeSyncPeriod, "24.00");
        CheckBox dst = a.findViewById(R.id.chB_onboardClock_winterTime);
        assertTrue(dst.isChecked());
        dst.performClick();
        // Unchecking the box is expected to clear the low two bits of byte 0 in PGN -2525.
        TestApp.waitFor(() -> (pgn(-2525)[0] & 3) == 0);
        ShadowToast.reset();
        enter(R.id.eT_onboardClock_gnssTimeSyncPeriod, "9000");
        assertNotNull(toast());
        assertEquals("24.00", TestApp.text(a, R.id.eT_onboardClock_gnssTimeSyncPeriod));
        enter(R.id.eT_onboardClock_gnssTimeSyncPeriod, "48");
        // Bytes 1 to 4 read little-endian as 0x12C0 = 4800, a hundred times the 48 hours entered.
        TestApp.waitFor(() -> Arrays.equals(new byte[]{(byte) 0xC0, 0x12, 0, 0}, Arrays.copyOfRange(pgn(-2525), 1, 5)));
    }

    // ---------------------------------------------------------------- accelerometer

    @Test
    public void accelerometerShowsAccelerationAndAngles() {
        open(R.string.FM_Accelerometer);
        // The Y angle is awaited first as the sign that the accelerometer data has arrived.
        waitText(R.id.tV_acc_valYAxisAngles, "-0.7");
        assertEquals("X axis:", TestApp.text(a, R.id.tV_acc_spnXAxis));
        assertEquals("0.12", TestApp.text(a, R.id.tV_acc_valXAxis));
        assertEquals("-0.08", TestApp.text(a, R.id.tV_acc_valYAxis));
        assertEquals("0.04", TestApp.text(a, R.id.tV_acc_valZAxisSD));
        assertEquals("Fully functional", TestApp.text(a, R.id.tV_acc_valXAxisFOM));
        assertEquals("No motion", TestApp.text(a, R.id.tV_acc_valMotion));
        assertEquals("9.79", TestApp.text(a, R.id.tV_acc_valAccModule));
        assertEquals("1.5", TestApp.text(a, R.id.tV_acc_valXAxisAngles));
    }

    @Test
    public void setZeroCalibratesAndAnswers() {
        open(R.string.FM_Accelerometer);
        waitText(R.id.tV_acc_valXAxisAngles, "1.5");
        a.findViewById(R.id.but_acc_set0).performClick();
        // The button is disabled right after the click and enabled again once the
        // calibration-complete toast has appeared.
        assertFalse(a.findViewById(R.id.but_acc_set0).isEnabled());
        TestApp.waitFor(() -> a.getString(R.string.toast_calComplete).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.findViewById(R.id.but_acc_set0).isEnabled());
        // After calibration the unit reports zero angles, so the X angle drops from 1.5 to 0.0.
        waitText(R.id.tV_acc_valXAxisAngles, "0.0");
    }

    @Test
    public void motionSensitivityGoesToTheProfileAndTheUnit() {
        open(R.string.FM_Accelerometer);
        waitText(R.id.eT_acc_valMotionSensitivity, "2.5");
        ShadowToast.reset();
        // 20 is refused with a toast and the field shows the stored 2.5 again.
        enter(R.id.eT_acc_valMotionSensitivity, "20");
        assertNotNull(toast());
        assertEquals("2.5", TestApp.text(a, R.id.eT_acc_valMotionSensitivity));
        enter(R.id.eT_acc_valMotionSensitivity, "5");
        // Sensitivity is expected in tenths at byte 0, so 5 becomes 50.
        TestApp.waitFor(() -> pgn(-2289)[0] == 50);
    }
}
