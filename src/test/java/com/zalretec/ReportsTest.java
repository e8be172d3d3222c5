package com.zalretec;

import static com.zalretec.TestApp.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zalretec.activity.MainActivity;
import com.zalretec.activity.fragments_FMs.FrBase;
import com.zalretec.activity.fragments_FMs.Fr_RepGenerator;
import com.zalretec.data.MyType;
import com.zalretec.dialogs.ReportRedactorDialogFragment;
import com.zalretec.dialogs.SpnPgnListDialog;
import com.zalretec.stubs.UnitStandIn;
import com.zalretec.views.EventTableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Report generator (with its editor, SPN picker and list editor), events recorder and report recorder, through
 * MainActivity: online against the stand-in (stubs/unit.prf), offline on that file opened as a profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Replaced whenever a test starts, recreates or restores an activity; the helpers read this
     * field, so it must point at the current instance.
     */
    private MainActivity activity;
    /**
     * Set only by online; offline tests leave it null.
     */
    private UnitStandIn unit;

    // ------------------------------------------------------------------ report generator

    @Test
    public void reportsOfTheProfileShowWithTheirState() {
        online(R.string.FM_RepGenerator);
        assertEquals("Reports (2)", text(activity.findViewById(R.id.tV_repGen_reports)));
        View first = row(0);
        assertEquals("Tracking", text(first.findViewById(R.id.tV_repGen_repName)).trim());
        // The on/off button's image shows the state: the first report is on and the second is off.
        assertEquals(R.drawable.ic_checked, drawable(first));
        assertEquals(R.drawable.ic_unchecked, drawable(row(1)));
        assertEquals(View.GONE, first.findViewById(R.id.tL_repGen_report).getVisibility());
        first.findViewById(R.id.tV_repGen_repName).performClick();
        TestApp.idle();
        // Fetched again after the click, because the row's views change through posts.
        first = row(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.tL_repGen_report).getVisibility());
        assertEquals("Event: 521244 - Every 10 seconds", text(first.findViewById(R.id.tV_repGen_spnEvent)));
        assertEquals("Number of SPNs: 2", text(first.findViewById(R.id.tV_repGen_spnNum)));
    }

    @Test
    public void newReportFromTheEditorGoesIntoTheProfileAndTheUnit() {
        online(R.string.FM_RepGenerator);
        click(R.id.but_repGen_newReport);
        // A new report opens the editor with a default name and event, checked here before they
        // are changed.
        View editor = editor();
        EditText name = editor.findViewById(R.id.eT_repRedactor_ValReportName);
        assertEquals("Every 10 seconds", text(name));
        name.setText("Fuel watch");
        Spinner event = editor.findViewById(R.id.spinner_repRedactor_valSPNEvent);
        assertEquals("521244 - Every 10 seconds", event.getSelectedItem());
        // select also calls the listener, so the editor reacts to the event change within the
        // call.
        select(event, "521202 - Power on");
        ((CheckBox) editor.findViewById(R.id.chB_repRedactor_generationPowerOff)).setChecked(true);
        assertEquals("Generate at ignition off", text(editor.findViewById(R.id.chB_repRedactor_generationPowerOff)));
        ((CheckBox) editor.findViewById(R.id.chB_repRedactor_avl)).setChecked(true);
        ((CheckBox) editor.findViewById(R.id.chB_repRedactor_email)).setChecked(true);
        // The second entry of the e-mail list, which the stored report below keeps as id 1.
        select(editor.findViewById(R.id.spinner_repRedactor_valEmail1), "fleet.manager@example.com");
        // SPNs from the picker: one found by name, one by number; the first is removed again
        pick(editor, "records in", "PGN 63079 - Report recorder status\n(Specifier: \"important\")");
        pick(editor, "521489", "PGN 63102 - Report recorder settings");
        TableLayout spns = editor.findViewById(R.id.tL_repRedactor_spnList);
        // Each pick adds one SPN row to the editor.
        assertEquals(2, spns.getChildCount());
        assertEquals("SPN 521072 - Records in memory (important)", text(spns.getChildAt(0).findViewById(R.id.tV_spnList_spn)));
        spns.getChildAt(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item, and yes confirms the
        // dialog that follows.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_editSpn_deleteSpn));
        yes();
        assertEquals(1, spns.getChildCount());
        editor.findViewById(R.id.but_repRedactor_ok).performClick();
        TestApp.idle();
        assertEquals("Reports (3)", text(activity.findViewById(R.id.tV_repGen_reports)));
        MyType.TPGN_ATTRIBUTES_REPORT report = report(activity.getProfilePGNData((short) -2409));
        assertEquals("Fuel watch", Common.getStringFromByteArray(report.name));
        assertEquals(521202, report.spn);
        assertEquals(1, report.reportEnableIgnitionOFF);
        assertEquals(1, report.reportSendAVL);
        assertEquals(1, report.reportSendEMAIL);
        // Only the first e-mail id is set, to 1 for the second list entry; the unused ids read -1.
        assertArrayEquals(new byte[]{1, -1, -1}, report.email_id);
        assertEquals(1, report.num_spn);
        assertEquals(521489, report.spn_pgn[0].spn);
        // The remaining SPN keeps the PGN line it was picked from, with that PGN's size of 8.
        assertEquals((short) -2434, report.spn_pgn[0].pgn);
        assertEquals(8, report.spn_pgn[0].pgnSize);
        // The first byte of -2413 counts the reports: 3 after this one.
        assertEquals(3, activity.getProfilePGNData((short) -2413)[0]);
        TestApp.waitFor(() -> Arrays.equals(activity.getProfilePGNData((short) -2409), unit.getPGN((short) -2409)));
        row(2).findViewById(R.id.iB_repGen_onOff).performClick();   // switched on, it is the last format text written
        TestApp.drawer(activity, R.string.menu_writeProfile);
        TestApp.waitFor(() -> activity.getString(R.string.mes_writeSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new byte[]{(byte) 0x97, (byte) 0xF6}, Arrays.copyOf(unit.getPGN((short) -2322), 2));
    }

    @Test
    public void editorAndPickerOutliveATurnAndARestore() {
        online(R.string.FM_RepGenerator);
        row(0).findViewById(R.id.iB_repGen_editReport).performClick();
        editor().findViewById(R.id.iB_repRedactor_addSpn).performClick();
        TestApp.idle();
        // The picker is found by its tag, and waitFor lets its loading indicator disappear before
        // the SPN count is taken.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SpnPgnListDialog.SPN_PGN_DIALOG_TAG);
        TestApp.waitFor(() -> picker.requireView().findViewById(R.id.lL_spnPgnList_loading).getVisibility() == View.GONE);
        int spns = ((ListView) picker.requireView().findViewById(R.id.lV_spnPgnList_spnPgnList)).getAdapter().getCount();
        activity.recreate(); // the activity is made anew, as on a change of theme: both lists keep their entries once
        TestApp.idle();
        // recreate replaces the activity instance; the picker's own activity is the new one, so
        // the field moves to it before any helper runs.
        activity = (MainActivity) picker.requireActivity();
        // The new activity sets its database manager later, so the lists are read only after it is
        // set.
        TestApp.waitFor(() -> activity.getDbManager() != null);
        // Two SPN rows, as many as the first report lists.
        assertEquals(2, ((TableLayout) editor().findViewById(R.id.tL_repRedactor_spnList)).getChildCount());
        assertEquals(spns, ((ListView) picker.requireView().findViewById(R.id.lV_spnPgnList_spnPgnList)).getAdapter().getCount());
        // the process ends and the system restores both dialogs without their data: OK closes the editor
        Bundle state = new Bundle();
        // Saving the state into a bundle and building a new MainActivity from it stands for a
        // restart of the process.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        TestApp.waitFor(() -> activity.getDbManager() != null);
        // OK on the restored editor must close it, so its tag is gone afterwards.
        editor().findViewById(R.id.but_repRedactor_ok).performClick();
        TestApp.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ReportRedactorDialogFragment.REPORT_DIALOG_TAG));
    }

    @Test
    public void editCopySwitchAndDeleteReportsOffline() throws Exception {
        offline(R.string.FM_RepGenerator);
        // edit the second report's name
        row(1).findViewById(R.id.iB_repGen_editReport).performClick();
        TestApp.idle();
        View editor = editor();
        ((EditText) editor.findViewById(R.id.eT_repRedactor_ValReportName)).setText("Power");
        editor.findViewById(R.id.but_repRedactor_ok).performClick();
        TestApp.idle();
        // The second row is stored in -2410, so its new name is read back from there.
        assertEquals("Power", Common.getStringFromByteArray(report(activity.getProfilePGNData((short) -2410)).name));
        // switch it on
        row(1).findViewById(R.id.iB_repGen_onOff).performClick();
        TestApp.idle();
        assertEquals(1, report(activity.getProfilePGNData((short) -2410)).reportEnable);
        assertEquals(R.drawable.ic_checked, drawable(row(1)));
        // copy up to 20 reports; then copying stops
        ListView list = activity.findViewById(R.id.lV_repGen_reports);
        // n counts the reports: starting from the profile's two, eighteen copies of the first row
        // bring the total to 20.
        for (int n = 2; n < 20; n++) {
            row(0).findViewById(R.id.iB_repGen_copyReport).performClick();
            list.setSelection(0); // stops the scroll to the copy, which never ends under Robolectric's frames
            TestApp.idle();
        }
        assertEquals(20, activity.getProfilePGNData((short) -2413)[0]);
        // -2392, the last slot, now holds a copy of the first report, Tracking.
        assertEquals("Tracking", Common.getStringFromByteArray(report(activity.getProfilePGNData((short) -2392)).name));
        // With every slot taken, the copy button is disabled.
        assertFalse(row(0).findViewById(R.id.iB_repGen_copyReport).isEnabled());
        click(R.id.but_repGen_newReport); // nor is a new report begun
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ReportRedactorDialogFragment.REPORT_DIALOG_TAG));
        // delete asks first
        row(0).findViewById(R.id.iB_repGen_deleteReport).performClick();
        TestApp.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ad_message_removeReport), shadowOf(ask).getMessage());
        yes();
        // Deleting the first report moves each later one down a slot: Power, second before, now
        // sits in -2411, and the last slot is emptied with -1 in its first byte.
        assertEquals(19, activity.getProfilePGNData((short) -2413)[0]);
        assertEquals("Power", Common.getStringFromByteArray(report(activity.getProfilePGNData((short) -2411)).name));
        assertEquals(-1, activity.getProfilePGNData((short) -2392)[0]);
        assertEquals("Reports (19)", text(activity.findViewById(R.id.tV_repGen_reports)));
    }

    @Test
    public void recipientListsRefuseInvalidAndDuplicateEntries() throws Exception {
        offline(R.string.FM_RepGenerator);
        click(R.id.but_repGen_emailList);
        View list = listDialog();
        assertEquals("E-mail recipients", text(list.findViewById(R.id.tV_dialogList_header)));
        // Row index 2, the third recipient of the list.
        EditText third = field(list, 2);
        third.setText("not an address");
        // OK stays disabled while this entry is not an address.
        assertFalse(list.findViewById(R.id.but_dialogList_ok).isEnabled());
        third.setText("night@example.com");
        assertTrue(list.findViewById(R.id.but_dialogList_ok).isEnabled());
        list.findViewById(R.id.but_dialogList_ok).performClick();
        TestApp.idle();
        // The saved list is decoded from -2414 to check its order and content.
        MyType.TPGN_EMAIL_LIST mails = new MyType.TPGN_EMAIL_LIST();
        mails.setPGNDataBytes(activity.getProfilePGNData((short) -2414));
        assertArrayEquals(new String[]{"dispatch@example.com", "fleet.manager@example.com", "night@example.com"}, mails.getStringsList());
        click(R.id.but_repGen_smsList);
        list = listDialog();
        // Text like this disables OK in the SMS list too; cancel then closes the dialog.
        field(list, 1).setText("call me");
        assertFalse(list.findViewById(R.id.but_dialogList_ok).isEnabled());
        list.findViewById(R.id.but_dialogList_cancel).performClick();
        TestApp.idle();
        // a recipient chosen twice in one report
        row(0).findViewById(R.id.iB_repGen_editReport).performClick();
        TestApp.idle();
        View editor = editor();
        ((CheckBox) editor.findViewById(R.id.chB_repRedactor_email)).setChecked(true);
        Spinner second = editor.findViewById(R.id.spinner_repRedactor_valEmail2);
        // This address is already chosen in the report, so choosing it again is refused and the
        // spinner goes back to the disabled entry.
        select(second, "dispatch@example.com");
        assertEquals(activity.getString(R.string.toast_emailAlreadySelected), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.default_disabled), second.getSelectedItem());
    }

    @Test
    public void loadReportsFromAProfileFile() throws Exception {
        offline(R.string.FM_RepGenerator);
        // a file with one report, in slot 5
        MyType.TPGN_ATTRIBUTES_REPORT loaded = new MyType.TPGN_ATTRIBUTES_REPORT(521248, "Hourly");
        writeProfile("hourly", "PGN_63130=@ByteArray(" + escaped(loaded.getPGNDataBytes()) + ")\n");
        // Loading replaces the profile's reports: the count goes from two to one, and the report
        // read from key 63130 is stored in the first slot, -2411.
        load("hourly");
        assertEquals(1, activity.getProfilePGNData((short) -2413)[0]);
        assertEquals("Hourly", Common.getStringFromByteArray(report(activity.getProfilePGNData((short) -2411)).name));
        assertEquals("Reports (1)", text(activity.findViewById(R.id.tV_repGen_reports)));
        // a file whose report slots are all empty changes nothing
        StringBuilder empty = new StringBuilder();
        // Keys 63125 to 63144 are the twenty report slots, each filled with a default, empty
        // report.
        for (int pgn = 63125; pgn <= 63144; pgn++)
            empty.append("PGN_").append(pgn).append("=@ByteArray(").append(escaped(new MyType.TPGN_ATTRIBUTES_REPORT().getPGNDataBytes())).append(")\n");
        writeProfile("empty", empty.toString());
        load("empty");
        assertEquals(activity.getString(R.string.toast_noReportsFound), ShadowToast.getTextOfLatestToast());
        // The count is still 1, so the earlier load is kept.
        assertEquals(1, activity.getProfilePGNData((short) -2413)[0]);
    }

    @Test
    public void reportTextKeysPrintTheAddressUnsignedAndSmsLinesCarryTheUnit() {
        online(R.string.FM_RepGenerator);
        MyType.TPGN_ATTRIBUTES_REPORT report = new MyType.TPGN_ATTRIBUTES_REPORT(521244, "Voltage");
        report.reportEnable = 1;
        report.reportSendSMS = 1;
        // The first SMS recipient, id 0.
        report.sms_id[0] = 0;
        report.num_spn = 1;
        report.spn_pgn[0] = new MyType.TSpnPgn(158, (short) -2447);
        // (byte) 200 is stored as -56; the text key prints it unsigned as 200.
        report.spn_pgn[0].sa = (byte) 200;
        // Written straight into the first report slot, replacing the report that was there.
        activity.updateProfilePGNData(new MyType.ProfilePgnData[]{
                new MyType.ProfilePgnData((short) -2411, report.getPGNDataBytes())});
        TestApp.idle();
        // Texts are built by the shown report generator with the activity's database manager; this
        // profile yields exactly one text.
        ArrayList<MyType.TPGN_REPORT_FORMAT> texts = ((Fr_RepGenerator) TestApp.shown(activity)).getReportsText(activity.getDbManager());
        assertEquals(1, texts.size());
        String line = new String(texts.get(0).text, 0, texts.get(0).text_size, StandardCharsets.UTF_8);
        // The line starts with the address 200, an underscore and SPN 158, then the value format
        // with its unit V.
        assertTrue(line, line.startsWith("200_158=%dV"));
    }

    // ------------------------------------------------------------------ events recorder, report recorder

    @Test
    public void eventsShowWithNameLocalTimeAndData() {
        online(R.string.FM_EventsRecorder);
        EventTableView information = activity.findViewById(R.id.tL_eventRecorder_informationEvents);
        EventTableView important = activity.findViewById(R.id.tL_eventRecorder_importantEvents);
        TestApp.waitFor(() -> events(information).getAdapter().getCount() == 3 && events(important).getAdapter().getCount() == 2);
        assertEquals("Information events", text(information.findViewById(R.id.tV_listName)));
        // the unit's offset (-2525) is +3 h: 21:22:08 UTC shows as 00:22:08 next day
        View power = events(important).getAdapter().getView(0, null, events(important));
        assertEquals("Power on", text(power.findViewById(R.id.tV_eventsListName)));
        assertEquals("02.12.2023 00:22:08", text(power.findViewById(R.id.tV_eventsListDateTime)));
        assertEquals("Supply voltage: 14.00V", text(power.findViewById(R.id.tV_eventsListInfo)));
        View low = events(information).getAdapter().getView(2, null, events(information));
        assertEquals("Low supply voltage", text(low.findViewById(R.id.tV_eventsListName)));
        assertEquals("Supply voltage (minimum): 11.50V", text(low.findViewById(R.id.tV_eventsListInfo)));
        // The emergency table is hidden in this case.
        assertEquals(View.GONE, activity.findViewById(R.id.tL_eventRecorder_emergencyEvents).getVisibility());
        // the unit has no important events any more
        unit.setPGN((short) -2481, new byte[]{-1, -1, -1, -1});
        // Four 0xFF bytes at the start are an end mark, so the important list becomes empty and
        // its empty-list label appears.
        TestApp.waitFor(() -> events(important).getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, important.findViewById(R.id.tV_listNoItems).getVisibility());
    }

    @Test
    public void clearEmptiesTheInformationEvents() {
        online(R.string.FM_EventsRecorder);
        EventTableView information = activity.findViewById(R.id.tL_eventRecorder_informationEvents);
        TestApp.waitFor(() -> events(information).getAdapter().getCount() == 3);
        click(R.id.but_eventRecorder_clear);
        TestApp.waitFor(() -> events(information).getAdapter().getCount() == 0);
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, unit.getPGN((short) -2480));
        assertEquals(View.VISIBLE, information.findViewById(R.id.tV_listNoItems).getVisibility());
    }

    @Test
    public void recorderStatusAndBufferType() {
        online(R.string.FM_SimpleReportRecorder);
        // The status counts match the event lists: 3 information, 0 emergency and 2 important.
        TestApp.waitFor(() -> "3".equals(text(activity.findViewById(R.id.tV_repRecorder_valStatusInformation))));
        assertEquals("0", text(activity.findViewById(R.id.tV_repRecorder_valStatusEmergency)));
        assertEquals("2", text(activity.findViewById(R.id.tV_repRecorder_valStatusImportant)));
        assertEquals("Records in memory (important):", text(activity.findViewById(R.id.tV_repRecorder_spnStatusImportant)));
        assertTrue(((RadioButton) activity.findViewById(R.id.rB_repRecorder_lifo)).isChecked());
        ((RadioButton) activity.findViewById(R.id.rB_repRecorder_fifo)).performClick();
        TestApp.idle();
        assertEquals(1, activity.getProfilePGNData((short) -2434)[0]);
        TestApp.waitFor(() -> unit.getPGN((short) -2434)[0] == 1);
    }

    @Test
    public void bufferTypeIsChosenOfflineToo() throws Exception {
        offline(R.string.FM_SimpleReportRecorder);
        assertEquals("FIFO", text(activity.findViewById(R.id.rB_repRecorder_fifo)));
        ((RadioButton) activity.findViewById(R.id.rB_repRecorder_fifo)).performClick();
        TestApp.idle();
        assertEquals(1, activity.getProfilePGNData((short) -2434)[0]);
        // Offline there is no unit to read a status from, so the status fields stay empty.
        assertEquals("", text(activity.findViewById(R.id.tV_repRecorder_valStatusInformation)));
    }

    @Test
    public void eventRecordParsingRules() {
        // Only the activity's database manager is needed here: parsing is called directly, with no
        // screen opened.
        activity = TestApp.start();
        // 16 "Ignition on" records (event SPN + date): only 15 are kept
        byte[] many = new byte[16 * 8];
        // Each record is eight bytes, and sixteen copies of one record are parsed.
        for (int i = 0; i < 16; i++) System.arraycopy(new byte[]{(byte) 0xF4, (byte) 0xF3, 7, 0, 1, 0, 0, 0}, 0, many, i * 8, 8);
        assertEquals(15, Common.parseEventsList(activity.getDbManager(), many).eventCount);
        // an end mark stops the list; a record cut short is dropped
        byte[] marked = {(byte) 0xF4, (byte) 0xF3, 7, 0, 1, 0, 0, 0, -1, -1, -1, -1, (byte) 0xF4, (byte) 0xF3, 7, 0, 1, 0, 0, 0};
        // The four 0xFF bytes end the list, so the record after them is not counted.
        assertEquals(1, Common.parseEventsList(activity.getDbManager(), marked).eventCount);
        // Two eight-byte groups plus one byte yield one event, the first record's; the second
        // group is not kept.
        byte[] cut = {(byte) 0xF4, (byte) 0xF3, 7, 0, 1, 0, 0, 0, (byte) 0xF2, (byte) 0xF3, 7, 0, 1, 0, 0, 0, 0x18};
        MyType.TEventsList list = Common.parseEventsList(activity.getDbManager(), cut);
        assertEquals(1, list.eventCount);
        assertEquals(521204, list.events[0].spnEvent);
        // a date the unit does not have shows no time
        byte[] noDate = {(byte) 0xF4, (byte) 0xF3, 7, 0, -1, -1, -1, -1};
        assertEquals("--", Common.getEventInfo(activity.getDbManager(), activity,
                Common.parseEventsList(activity.getDbManager(), noDate), -1).get(0).dateTime);
    }

    // ------------------------------------------------------------------ helpers

    private void online(int screen) {
        activity = TestApp.start();
        unit = TestApp.open(activity, "stubs/unit.prf", screen);
    }

    /** stubs/unit.prf opened as a profile file: the GSM unit's screens without a unit. */
    private void offline(int screen) throws Exception {
        activity = TestApp.start();
        // REPLACE_EXISTING lets the copy overwrite a gsm.prf already in the folder.
        Files.copy(Paths.get("stubs/unit.prf"), new File(Common.getFileLocation(activity), "gsm.prf").toPath(), StandardCopyOption.REPLACE_EXISTING);
        TestApp.drawer(activity, R.string.menu_openProfile);
        TestApp.chooseFile("gsm");
        // Opening the file shows a screen of its own, so the requested one is shown only after
        // that screen has its view.
        TestApp.waitFor(() -> TestApp.shown(activity) instanceof FrBase && TestApp.shown(activity).getView() != null);
        TestApp.show(activity, screen);
    }

    /** The shown row (its views change through posts, which run only when attached), else a new one. */
    private View row(int position) {
        ListView list = activity.findViewById(R.id.lV_repGen_reports);
        // 100 ms of main-looper time let pending posts run before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The child index is the position minus the first visible one, since the list has children
        // only for the rows on screen.
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    private static int drawable(View row) {
        // The resource id the image was created from shows the on/off state.
        return shadowOf(((android.widget.ImageButton) row.findViewById(R.id.iB_repGen_onOff)).getDrawable()).getCreatedFromResId();
    }

    private View editor() {
        // Idles first, so an editor that was just committed is attached and its view exists.
        TestApp.idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ReportRedactorDialogFragment.REPORT_DIALOG_TAG)).getView();
    }

    private View listDialog() {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("List values dialog")).getView();
    }

    private static EditText field(View list, int row) {
        // The entry's text box is the second cell of its table row.
        return (EditText) ((TableRow) ((TableLayout) list.findViewById(R.id.tL_dialogList_list)).getChildAt(row)).getChildAt(1);
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                // setSelection is followed by a direct call of the listener, so the screen reacts
                // within this call; an item missing from the adapter fails the test.
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                TestApp.idle();
                return;
            }
        throw new AssertionError("no item " + item);
    }

    /** Add SPN: search in the picker, then tap the PGN line with this text. */
    private void pick(View editor, String search, String pgnLine) {
        editor.findViewById(R.id.iB_repRedactor_addSpn).performClick();
        TestApp.idle();
        View picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SpnPgnListDialog.SPN_PGN_DIALOG_TAG)).getView();
        TestApp.waitFor(() -> picker.findViewById(R.id.lL_spnPgnList_loading).getVisibility() == View.GONE);
        ((EditText) picker.findViewById(R.id.eT_spnPgnList_search)).setText(search);
        ListView spns = picker.findViewById(R.id.lV_spnPgnList_spnPgnList);
        // The search must narrow the list to exactly one SPN, whose PGN lines are then scanned.
        assertEquals(1, spns.getAdapter().getCount());
        TableLayout pgns = spns.getAdapter().getView(0, null, spns).findViewById(R.id.tL_spnPgnList_pgnList);
        for (int i = 0; i < pgns.getChildCount(); i++)
            if (pgnLine.equals(text(pgns.getChildAt(i)))) {
                pgns.getChildAt(i).performClick();
                TestApp.idle();
                return;
            }
        throw new AssertionError("no PGN line " + pgnLine);
    }

    private static void yes() {
        // Clicks the positive button of the latest alert dialog, then idles so its result is
        // applied.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private static ListView events(EventTableView table) {
        return table.findViewById(R.id.lV_listList);
    }

    private void writeProfile(String name, String lines) throws Exception {
        try (FileWriter out = new FileWriter(new File(Common.getFileLocation(activity), name + ".prf"))) {
            // Every file begins with the [General] header, which a profile file needs in order to
            // load.
            out.write("[General]\n" + lines);
        }
    }

    private void load(String name) {
        click(R.id.but_repGen_loadReport);
        TestApp.chooseFile(name);
    }

    private static String escaped(byte[] data) {
        StringBuilder s = new StringBuilder();
        // The same \x escape form that the profile files use inside @ByteArray lines.
        for (byte b : data) s.append(String.format("\\x%02x", b & 0xFF));
        return s.toString();
    }

    private static MyType.TPGN_ATTRIBUTES_REPORT report(byte[] data) {
        MyType.TPGN_ATTRIBUTES_REPORT report = new MyType.TPGN_ATTRIBUTES_REPORT();
        // Fails the test if the bytes cannot be decoded as a report.
        assertTrue(report.setPGNDataBytes(data));
        return report;
    }

    private static String text(View view) {
        // The view must be a TextView; its text is returned as a plain string.
        return ((TextView) view).getText().toString();
    }
}
