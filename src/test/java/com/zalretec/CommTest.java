/*
 * Drives the GNSS, communicator and output interface screens of MainActivity against a UnitStandIn
 * through TestApp helpers. Each test starts the activity, connects or opens a screen and waits
 * with TestApp.waitFor until polled values appear, because answers come only as the looper runs.
 * It then types into fields and checks both the profile (getProfilePGNData) and the unit's own PGN
 * records. Multi-byte numbers are read back as little-endian, and values that fail range checks
 * must leave the old text, profile and unit unchanged.
 */
package com.zalretec;

import static com.zalretec.TestApp.enter;
import static com.zalretec.TestApp.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.zalretec.activity.MainActivity;
import com.zalretec.data.MyType;
import com.zalretec.stubs.UnitStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * GNSS, communicator and output interface screens against the stand-in (stubs/unit.prf: a new GSM unit with a
 * CAN output).
 */
@RunWith(RobolectricTestRunner.class)
public class CommTest {
    /**
     * The activity under test, replaced at the start of each test and read by the waitFor lambdas.
     */
    private MainActivity a;

    // ------------------------------------------------------------------ GNSS

    @Test
    public void gnssShowsThePolledPosition() {
        open("stubs/unit.prf", R.string.FM_GNSS);
        // Waits on three fields filled from the unit, so the checks below run only once data has
        // arrived.
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_gnss_valLatitude).startsWith("55.7558")
                && !TestApp.text(a, R.id.tV_gnss_valHDOP).isEmpty() && !TestApp.text(a, R.id.tV_gnss_valDistance).isEmpty());
        assertEquals("14.05.2024 10:32:20", TestApp.text(a, R.id.tV_gnss_valUTCTime));
        assertTrue(TestApp.text(a, R.id.tV_gnss_valLongitude).startsWith("37.6173"));
        assertEquals("0.90", TestApp.text(a, R.id.tV_gnss_valHDOP));
        assertEquals("41.000km/h", TestApp.text(a, R.id.tV_gnss_valVehicleSpeedMean));
        assertTrue(TestApp.text(a, R.id.tV_gnss_spnVehicleSpeedMean).contains("(mean)"));
        assertEquals("3D fix", TestApp.text(a, R.id.tV_gnss_valReceiverStatus));
        assertEquals("11", TestApp.text(a, R.id.tV_gnss_valSatellitesQuantity));
        // Distance is shown in whole metres with the unit appended.
        assertEquals("125430m", TestApp.text(a, R.id.tV_gnss_valDistance));
    }

    @Test
    public void gnssReadsTheReceiverVersion() {
        open("stubs/unit.prf", R.string.FM_GNSS);
        a.findViewById(R.id.but_gnss_readVersion).performClick();
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_gnss_valSoftVersion).equals("3.02.7"));
        // The read button must be enabled again once the version answer has arrived.
        assertTrue(a.findViewById(R.id.but_gnss_readVersion).isEnabled());
    }

    /** Edits go into the profile and to the unit; an out-of-range HDOP keeps the old value with 2 decimals. */
    @Test
    public void gnssSettingsGoIntoTheProfile() {
        UnitStandIn unit = open("stubs/unit.prf", R.string.FM_GNSS);
        // Switches the GNSS tab host to its settings tab (index 1).
        tab(R.id.tH_GNSS, 1);
        TestApp.waitFor(() -> TestApp.text(a, R.id.eT_gnss_valToleranceHDOP).equals("2.50"));
        enter(R.id.eT_gnss_valToleranceHDOP, "3.5");
        enter(R.id.eT_gnss_valMinDistance, "750");
        // HDOP is stored in hundredths: 3.5 gives 350 = 0x015E, low byte 94. 750 = 0x02EE, low
        // byte 0xEE. Both must reach the unit.
        TestApp.waitFor(() -> unit.getPGN((short) -2478)[0] == 94 && unit.getPGN((short) -2431)[0] == (byte) 0xEE);
        // Rebuilds the 16-bit little-endian value from the profile: 94 | 1 << 8 = 350.
        assertEquals(350, a.getProfilePGNData((short) -2478)[0] & 0xFF | (a.getProfilePGNData((short) -2478)[1] & 0xFF) << 8);

        enter(R.id.eT_gnss_valToleranceHDOP, "120");
        // Formats twice: the first pass puts "%.2f" into the string's two slots, the second fills
        // in the bounds, so the toast shows the range with two decimals.
        assertEquals(String.format(String.format(a.getString(R.string.toast_invalidValue), "%.2f", "%.2f"), 0.0, 99.0),
                ShadowToast.getTextOfLatestToast());
        assertEquals("3.50", TestApp.text(a, R.id.eT_gnss_valToleranceHDOP));
        // Low byte still 94, so the refused value did not reach the profile.
        assertEquals(94, a.getProfilePGNData((short) -2478)[0]);
    }

    /** Offline (new GSM CAN profile): the settings come from the profile and edits go into it; no version read. */
    @Test
    public void gnssSettingsOffline() {
        a = TestApp.start();
        // Builds a new profile with no unit connected.
        ProfileTest.newProfile(a, 7);
        TestApp.show(a, R.string.FM_GNSS);
        tab(R.id.tH_GNSS, 1);
        assertEquals(View.GONE, a.findViewById(R.id.tL_gnss_id).getVisibility());
        // A new profile holds zero tolerance, shown as "0.00".
        TestApp.waitFor(() -> TestApp.text(a, R.id.eT_gnss_valToleranceHDOP).equals("0.00"));
        enter(R.id.eT_gnss_valToleranceHDOP, "4");
        // "4" becomes 400 hundredths = 0x0190: 0x90 | 0x01 << 8.
        assertEquals(400, a.getProfilePGNData((short) -2478)[0] & 0xFF | (a.getProfilePGNData((short) -2478)[1] & 0xFF) << 8);
    }

    // ------------------------------------------------------------------ communicator

    /** The polled modem values show; each "clear" zeroes its counters on the unit, not the states. */
    @Test
    public void communicatorWatchesAndClearsTheModemCounters() {
        UnitStandIn unit = open("stubs/unit.prf", R.string.FM_Communicator);
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_communicator_valRssi).equals("-71"));
        assertEquals("Registered, home network", TestApp.text(a, R.id.tV_communicator_valRegistrationStatus));
        assertEquals("15234", TestApp.text(a, R.id.tV_communicator_valAvlSentMessageCounter));
        assertEquals("Authorised", TestApp.text(a, R.id.tV_communicator_valAuthAvlStatus));
        assertEquals("12", TestApp.text(a, R.id.tV_communicator_valEmailCounterSend));

        // Clearing must zero only the counters; the power state and RSSI checked next stay as they
        // were.
        a.findViewById(R.id.but_communicator_clearCounters).performClick();
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_communicator_valAvlSentMessageCounter).equals("0"));
        assertEquals("On", TestApp.text(a, R.id.tV_communicator_valPowerStatus));
        assertEquals("-71", TestApp.text(a, R.id.tV_communicator_valRssi));
        a.findViewById(R.id.but_communicator_clearAuthCounters).performClick();
        // The auth counters are checked on the unit's record (byte 1) rather than on the screen.
        TestApp.waitFor(() -> unit.getPGN((short) -2437)[1] == 0);
        a.findViewById(R.id.but_communicator_clearEmailCounters).performClick();
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_communicator_valEmailCounterSend).equals("0"));
        // The auth status is a state, so clearing the e-mail counters leaves it shown.
        assertEquals("Authorised", TestApp.text(a, R.id.tV_communicator_valAuthAvlStatus));
    }

    /** IMEI and SIM identity show; an invalid phone number warns, a valid one is written to the SIM record. */
    @Test
    public void communicatorReadsTheIdentityAndSavesThePhoneNumber() {
        UnitStandIn unit = open("stubs/unit.prf", R.string.FM_Communicator);
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_communicator_valIMEI).equals("490154203237518"));
        assertEquals("MD 01.204", TestApp.text(a, R.id.tV_communicator_valSoftwareVersion));
        TestApp.waitFor(() -> TestApp.text(a, R.id.eT_communicator_valSimIdPhoneNumber).equals("+15550100123"));
        assertEquals("999010000012345", TestApp.text(a, R.id.tV_communicator_valSimIdImsi));

        EditText phone = a.findViewById(R.id.eT_communicator_valSimIdPhoneNumber);
        // setText runs the screen's validation at once, so no wait is needed before checking the
        // warning and the disabled button.
        phone.setText("12ab");
        assertEquals(View.VISIBLE, a.findViewById(R.id.tV_communicator_incorrectPhoneNumber).getVisibility());
        assertFalse(a.findViewById(R.id.but_communicator_savePhoneNumber).isEnabled());
        phone.setText("+15550100999");
        a.findViewById(R.id.but_communicator_savePhoneNumber).performClick();
        // The phone number sits at offset 40 of record -2298 as 12 ASCII bytes.
        TestApp.waitFor(() -> new String(unit.getPGN((short) -2298), 40, 12, StandardCharsets.US_ASCII).equals("+15550100999"));
    }

    /** A SIM waiting for its PIN: the typed PIN and the card lock are written to the unit. */
    @Test
    public void communicatorUnlocksTheSim() {
        // Connects without opening a screen, so the SIM record can be set on the unit before the
        // communicator screen first reads it.
        UnitStandIn unit = connect("stubs/unit.prf");
        // PIN "1111", 2 tries, state 0, lock 1, so byte 17 = 0 | 1 << 2 = 4.
        unit.setPGN((short) -2477, sim("1111", 2, 0, 1));
        TestApp.show(a, R.string.FM_Communicator);
        TestApp.waitFor(() -> TestApp.text(a, R.id.eT_communicator_valSimSettingsPin).equals("1111"));
        assertEquals("PIN attempts left: 2", TestApp.text(a, R.id.tV_communicator_valSimSettingsPinEnterRemainedTimes));
        // A locked SIM offers "Apply" for the typed PIN.
        assertEquals(a.getString(R.string.default_buttonApply), TestApp.text(a, R.id.but_communicator_unlockSIM));
        assertTrue(a.findViewById(R.id.but_communicator_unlockSIM).isEnabled());
        ((EditText) a.findViewById(R.id.eT_communicator_valSimSettingsPin)).setText("1234");
        a.findViewById(R.id.but_communicator_unlockSIM).performClick();
        // Checks the first and last characters of the new PIN "1234" in bytes 0 and 3.
        TestApp.waitFor(() -> unit.getPGN((short) -2477)[0] == '1' && unit.getPGN((short) -2477)[3] == '4');
        // Bits 2-3 of byte 17 still 1: the card lock was written as on.
        assertEquals(1, unit.getPGN((short) -2477)[17] >> 2 & 3);
    }

    /** An unlocked SIM with the card lock on: unticking the lock offers "Unlock", which turns the lock off on the unit. */
    @Test
    public void communicatorTurnsTheSimLockOff() {
        UnitStandIn unit = connect("stubs/unit.prf");
        // State 1 with lock 1: byte 17 = 1 | 1 << 2 = 5.
        unit.setPGN((short) -2477, sim("1234", 3, 1, 1));
        TestApp.show(a, R.string.FM_Communicator);
        TestApp.waitFor(() -> TestApp.text(a, R.id.eT_communicator_valSimSettingsPin).equals("1234"));
        // Unticking the lock switches the button label from Apply to Unlock.
        a.findViewById(R.id.chB_communicator_valSimSettingsCardLock).performClick();
        assertEquals(a.getString(R.string.default_buttonUnlock), TestApp.text(a, R.id.but_communicator_unlockSIM));
        assertTrue(a.findViewById(R.id.but_communicator_unlockSIM).isEnabled());
        a.findViewById(R.id.but_communicator_unlockSIM).performClick();
        // Bits 2-3 of byte 17 become 0, so the lock is off on the unit.
        TestApp.waitFor(() -> (unit.getPGN((short) -2477)[17] >> 2 & 3) == 0);
    }

    /** "PIN required" goes away once a later read finds the SIM unlocked. */
    @Test
    public void communicatorHidesPinRequiredOnceUnlocked() {
        UnitStandIn unit = connect("stubs/unit.prf");
        // Empty PIN (all zero bytes) with state 0, which the screen shows as "PIN required".
        unit.setPGN((short) -2477, sim("", 3, 0, 1));
        TestApp.show(a, R.string.FM_Communicator);
        TestApp.waitFor(() -> a.findViewById(R.id.tV_communicator_pinRequired).getVisibility() == View.VISIBLE);
        // Changes only the unit's record; the screen must read it again to see it.
        unit.setPGN((short) -2477, sim("1234", 3, 1, 1));
        Fragment screen = TestApp.shown(a);
        // Steps the fragment down to STARTED and back to RESUMED, a pause and resume; the wait
        // below relies on the screen rereading the SIM on resume.
        screen.getParentFragmentManager().beginTransaction().setMaxLifecycle(screen, Lifecycle.State.STARTED).commitNow();
        screen.getParentFragmentManager().beginTransaction().setMaxLifecycle(screen, Lifecycle.State.RESUMED).commitNow();
        TestApp.waitFor(() -> TestApp.text(a, R.id.eT_communicator_valSimSettingsPin).equals("1234"));
        // INVISIBLE rather than GONE, so the row keeps its place in the layout.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tV_communicator_pinRequired).getVisibility());
    }

    /** After another command (a unit reset), the networks dialog sends command 115 and lists the answer: name, status and code. */
    @Test
    public void communicatorListsTheNetworks() {
        connect("stubs/unit.prf");
        // 17 is the reset counter held by the unit's data file.
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_selfDiag_valResetCounter).equals("17"));
        a.findViewById(R.id.but_selfDiag_resetUnit).performClick();
        // Waiting for 18 makes sure the reset command has finished before the networks dialog
        // sends its own.
        TestApp.waitFor(() -> TestApp.text(a, R.id.tV_selfDiag_valResetCounter).equals("18"));
        TestApp.show(a, R.string.FM_Communicator);
        a.findViewById(R.id.but_communicator_networksList).performClick();
        // Lets the dialog fragment be added, so the lookup by tag finds it.
        TestApp.idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Network list dialog");
        ListView list = dialog.requireView().findViewById(R.id.lV_networksList_list);
        // The list fills only when the answer arrives; once it has three rows, the loading bar
        // must be gone.
        TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, dialog.requireView().findViewById(R.id.progress_networksList_loading).getVisibility());
        // A null convertView makes the adapter inflate a new row for position 0.
        View home = list.getAdapter().getView(0, null, list);
        assertEquals("Home Net", ((TextView) home.findViewById(R.id.tV_networkList_name)).getText().toString());
        assertEquals("Status: Current", ((TextView) home.findViewById(R.id.tV_networkList_status)).getText().toString());
        assertEquals("Network code: 99901", ((TextView) home.findViewById(R.id.tV_networkList_code)).getText().toString());
        View forbidden = list.getAdapter().getView(2, null, list);
        assertEquals("Status: Forbidden", ((TextView) forbidden.findViewById(R.id.tV_networkList_status)).getText().toString());
    }

    /**
     * The unit's AVL server 2 is shown as such and left as it is; GPRS, AVL port and e-mail sender name edits
     * reach the profile and the unit; a port out of range keeps the old one.
     */
    @Test
    public void communicatorSettingsGoIntoTheProfile() {
        UnitStandIn unit = open("stubs/unit.prf", R.string.FM_Communicator);
        // Copied before the screen runs, to prove below that showing AVL server 2 did not rewrite
        // the record.
        byte[] avl = unit.getPGN((short) -2468).clone();
        tab(R.id.tH_communicator, 1);
        Spinner server = a.findViewById(R.id.spinner_communicator_valAVLServer);
        // laidOut runs the looper on each poll, so the spinner's selection is reported before it
        // is read.
        TestApp.waitFor(() -> laidOut(server) && server.getSelectedItemPosition() == 1);
        // With the unit's second server selected, the port is not editable.
        assertFalse(a.findViewById(R.id.eT_communicator_valAVLSettingsPort).isEnabled());
        assertArrayEquals(avl, a.getProfilePGNData((short) -2468));

        enter(R.id.eT_communicator_valGPRSSettingsAPN, "web.example");
        enter(R.id.eT_communicator_valEmailSenderName, "Truck 7");
        enter(R.id.eT_communicator_valEmailSenderPassword, "s3cret");
        // APN at offset 0 of -2516 (11 bytes); in -2391 the password starts at 99 and the sender
        // name at 115.
        TestApp.waitFor(() -> new String(unit.getPGN((short) -2516), 0, 11, StandardCharsets.US_ASCII).equals("web.example")
                && new String(unit.getPGN((short) -2391), 115, 7, StandardCharsets.US_ASCII).equals("Truck 7")
                && new String(unit.getPGN((short) -2391), 99, 6, StandardCharsets.US_ASCII).equals("s3cret"));
        // a name of more bytes than the field holds (two-byte letters) is cut to the field
        enter(R.id.eT_communicator_valEmailSenderName, "Ж".repeat(25));
        // "Ж" takes 2 bytes in UTF-8, so 25 letters are 50 bytes; the field holds 48, which decode
        // to 24 whole letters.
        TestApp.waitFor(() -> new String(unit.getPGN((short) -2391), 115, 48, StandardCharsets.UTF_8).equals("Ж".repeat(24)));

        // Selecting position 2 makes the port editable, which the wait checks.
        server.setSelection(2);
        TestApp.waitFor(() -> laidOut(server) && a.findViewById(R.id.eT_communicator_valAVLSettingsPort).isEnabled());
        // 70000 is over 65535, so the old port "20332" stays and the toast shows the bounds with
        // no decimals.
        enter(R.id.eT_communicator_valAVLSettingsPort, "70000");
        assertEquals("20332", TestApp.text(a, R.id.eT_communicator_valAVLSettingsPort));
        assertEquals(String.format(String.format(a.getString(R.string.toast_invalidValue), "%.0f", "%.0f"), 0.0, 65535.0),
                ShadowToast.getTextOfLatestToast());
        enter(R.id.eT_communicator_valAVLSettingsPort, "20400");
        // 20400 = 0x4FB0, stored little-endian at bytes 24-25 as 0xB0, 0x4F.
        TestApp.waitFor(() -> (unit.getPGN((short) -2468)[24] & 0xFF | (unit.getPGN((short) -2468)[25] & 0xFF) << 8) == 20400);
    }

    // ------------------------------------------------------------------ output interface

    /** CAN: the CAN-mode row shows; the address goes into the passport, 101-108 only; protocol off locks the rows. */
    @Test
    public void interfaceCan() {
        UnitStandIn unit = open("stubs/unit.prf", R.string.FM_Interface);
        Spinner baud = a.findViewById(R.id.spinner_interface_valBaudrate);
        // The baud spinner's text is readable only after layout, hence laidOut in the wait.
        TestApp.waitFor(() -> laidOut(baud) && "250 kbit/s".equals(baud.getSelectedItem()));
        assertEquals("CAN", TestApp.text(a, R.id.tV_interface_interfaceType));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tR_interface_canMode).getVisibility());
        assertEquals(3, ((Spinner) a.findViewById(R.id.spinner_interface_valCanMode)).getCount());
        assertEquals("101", TestApp.text(a, R.id.eT_interface_valAddress));

        // 120 is outside 101-108, so the field keeps "101".
        enter(R.id.eT_interface_valAddress, "120");
        assertEquals("101", TestApp.text(a, R.id.eT_interface_valAddress));
        enter(R.id.eT_interface_valAddress, "105");
        // The profile holds the address at once; the unit gets it later, so only the unit check
        // waits.
        assertEquals(105, a.getProfilePGNData((short) -2541)[76]);
        TestApp.waitFor(() -> unit.getPGN((short) -2541)[76] == 105);

        // protocol off (0x0F) locks the rows; baud rate 5 and resistor 2 have no choice: their names show
        profile((short) -2482, new byte[]{0x0F, 5 | 2 << 3, (byte) 0xE8, 0x03, -1, -1, -1, -1});
        Spinner resistor = a.findViewById(R.id.spinner_interface_valResistor);
        // Both spinners must be disabled and laid out before their selected items are read.
        TestApp.waitFor(() -> !baud.isEnabled() && !resistor.isEnabled() && laidOut(baud) && laidOut(resistor));
        assertEquals("Not supported", baud.getSelectedItem());
        assertEquals("Error", resistor.getSelectedItem());
    }

    /** RS: address and interval 0-255 shown unsigned, others kept; a baud rate without a choice locks. */
    @Test
    public void interfaceRs() {
        // Same data file with the passport model swapped, so the screen shows the RS-232 layout.
        UnitStandIn unit = open(model("03000"), R.string.FM_Interface);
        Spinner baud = a.findViewById(R.id.spinner_interface_valBaudrate);
        TestApp.waitFor(() -> laidOut(baud) && "9600 bit/s".equals(baud.getSelectedItem()));
        assertEquals("RS-232", TestApp.text(a, R.id.tV_interface_interfaceType));
        assertEquals("200", TestApp.text(a, R.id.eT_interface_valAddress));
        assertEquals("$", TestApp.text(a, R.id.eT_interface_valPrefix));

        // 256 does not fit in the 0-255 range, so "200" stays.
        enter(R.id.eT_interface_valAddress, "256");
        assertEquals("200", TestApp.text(a, R.id.eT_interface_valAddress));
        enter(R.id.eT_interface_valMessageInterval, "300");
        // 300 is refused and the old interval 10 remains.
        assertEquals("10", TestApp.text(a, R.id.eT_interface_valMessageInterval));
        enter(R.id.eT_interface_valMessageInterval, "240");
        // 240 is stored as the byte 0xF0 (signed -16) and must still show as "240", read unsigned.
        TestApp.waitFor(() -> unit.getPGN((short) -2483)[5] == (byte) 240);
        assertEquals("240", TestApp.text(a, R.id.eT_interface_valMessageInterval));
        // a prefix or postfix of more than 32 bytes (two-byte letters) is refused
        enter(R.id.eT_interface_valPrefix, "Ж".repeat(17));
        // 17 two-byte letters make 34 bytes, over the 32-byte limit.
        enter(R.id.eT_interface_valPostfix, "Ж".repeat(17));
        assertEquals("$", TestApp.text(a, R.id.eT_interface_valPrefix));
        assertEquals("*", TestApp.text(a, R.id.eT_interface_valPostfix));

        byte[] rs = a.getProfilePGNData((short) -2483);
        // 0x80 in byte 2 is a baud value the spinner has no entry for.
        rs[2] = (byte) 0x80;
        profile((short) -2483, rs);
        TestApp.waitFor(() -> !baud.isEnabled() && laidOut(baud));
        assertEquals("Not supported", baud.getSelectedItem());
    }

    /** Analog: type, limits (1-9 V for voltage), correspondence; an unknown correspondence locks. */
    @Test
    public void interfaceAnalog() {
        UnitStandIn unit = open(model("05000"), R.string.FM_Interface);
        Spinner type = a.findViewById(R.id.spinner_interface_analogOutputSettings_ValPhysOutputType);
        // The analog model's output type spinner offers three types; this unit's is the 1-9 V
        // voltage one.
        TestApp.waitFor(() -> laidOut(type) && "Voltage, 1-9 V".equals(type.getSelectedItem()));
        assertEquals(3, type.getCount());
        // Limits are shown with three decimals.
        assertEquals("9.000", TestApp.text(a, R.id.eT_interface_analogOutputSettings_ValSignalOutputValueMax));
        assertTrue(((android.widget.CheckBox) a.findViewById(R.id.chB_interface_errorSendingInOutputInterface)).isChecked());

        enter(R.id.eT_interface_analogOutputSettings_ValSignalOutputValueMin, "2.5");
        // 2.5 V is stored in thousandths: 2500 = 0x09C4, bytes 2-3 = 0xC4, 0x09.
        TestApp.waitFor(() -> unit.getPGN((short) -2372)[2] == (byte) 0xC4 && unit.getPGN((short) -2372)[3] == 0x09);
        enter(R.id.eT_interface_analogOutputSettings_ValSignalOutputValueMin, "0.5");
        // 0.5 is below the 1 V floor of this type, so 2.500 is kept.
        assertEquals("2.500", TestApp.text(a, R.id.eT_interface_analogOutputSettings_ValSignalOutputValueMin));

        byte[] dac = a.getProfilePGNData((short) -2372);
        // 2 in byte 10 is a correspondence value the spinner has no entry for, so it must lock and
        // show "Not supported".
        dac[10] = 2;
        profile((short) -2372, dac);
        Spinner correspondence = a.findViewById(R.id.spinner_interface_analogOutputSettings_ValCorrespondence);
        TestApp.waitFor(() -> !correspondence.isEnabled() && laidOut(correspondence));
        assertEquals("Not supported", correspondence.getSelectedItem());
    }

    // ------------------------------------------------------------------ helpers

    private UnitStandIn connect(String dataFile) {
        a = TestApp.start();
        // Starts the connection under a fixed device name and returns the unit, without opening
        // any screen.
        return TestApp.connect(a, dataFile, "S6 BOX v2.1");
    }

    private UnitStandIn open(String dataFile, int title) {
        a = TestApp.start();
        // Starts the activity, connects to the unit and shows the screen whose title is given.
        return TestApp.open(a, dataFile, title);
    }

    /**
     * Runs 10 ms of the main looper's clock, so the layout frames of the Choreographer come (spinners make their
     * item views and report selections there); true once the spinner shows its selected item.
     */
    private static boolean laidOut(Spinner spinner) {
        // Each call advances the main looper's clock by 10 ms, so inside waitFor every poll moves
        // time on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return spinner.getSelectedView() != null;
    }

    /** A profile change from outside the screen (as from a profile file): the shown screen redraws from it. */
    private void profile(short pgn, byte[] data) {
        // Wraps the one record in the array updateProfilePGNData takes, then idles so the screen
        // redraws before the test checks it.
        a.updateProfilePGNData(new MyType.ProfilePgnData[]{new MyType.ProfilePgnData(pgn, data)});
        TestApp.idle();
    }

    /** -2477: 16-byte PIN, tries left, PIN state (bits 0-1) and card lock (bits 2-3). */
    private static byte[] sim(String pin, int tries, int state, int lock) {
        // copyOf pads the PIN with zero bytes to 18, so "1234" fills bytes 0-3 and leaves 4-15
        // zero.
        byte[] d = Arrays.copyOf(pin.getBytes(StandardCharsets.US_ASCII), 18);
        d[16] = (byte) tries;
        // Shift binds tighter than |: state 1, lock 1 gives 1 | 4 = 5.
        d[17] = (byte) (state | lock << 2);
        return d;
    }

    /** stubs/unit.prf with another model text in the passport (bytes 32-36): "03000" RS-232, "05000" analog. */
    private static String model(String model) {
        try {
            StringBuilder hex = new StringBuilder();
            // Writes each model character as a backslash-x two-digit hex escape, the form in which
            // the data file holds the passport bytes.
            for (char c : model.toCharArray()) hex.append(String.format("\\x%02x", (int) c));
            // Reads the whole file as text and swaps every copy of the escaped model; if none is
            // found, the file is written unchanged.
            String data = new String(Files.readAllBytes(new File("stubs/unit.prf").toPath()), StandardCharsets.US_ASCII)
                    .replace("\\x34\\x35\\x30\\x30\\x32", hex.toString());
            // The temp file lasts until the JVM exits, so the test can load it by path.
            File file = File.createTempFile("unit", ".prf");
            file.deleteOnExit();
            Files.write(file.toPath(), data.getBytes(StandardCharsets.US_ASCII));
            return file.getPath();
        } catch (java.io.IOException e) {
            // The IOException becomes an AssertionError, so the test fails without declaring a
            // checked exception.
            throw new AssertionError(e);
        }
    }
}
