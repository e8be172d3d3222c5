/*
 * Checks profile handling through the drawer. The cases are creating a profile for a unit type
 * offline, saving and reopening .prf files, rejecting a file under another section header, writing
 * a changed profile to a UnitStandIn, the prompt on disconnect with unsaved changes, and PDF
 * printing. A byte-exact file round trip is checked on Profile directly. Files are changed in
 * place by edit, which rewrites one PGN_ line in the @ByteArray form. changedPowerSettings uses
 * edit to leave the app holding a profile that differs from the unit in one bit.
 */
package com.zalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.zalretec.activity.Fr_DeviceList;
import com.zalretec.activity.MainActivity;
import com.zalretec.activity.fragments_FMs.Fr_SelfDiagnostic;
import com.zalretec.myclasses.Profile;
import com.zalretec.stubs.UnitStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * PGN keys are kept as signed shorts; edit turns them into the unsigned number of the file's
     * key, so -2469 becomes PGN_63067.
     */
    private static final short PGN_POWER_SETTINGS = -2469;
    private static final short PGN_REPORT_FORMAT = -2322;

    @Test
    public void newProfileShowsTheUnitTypesScreensOffline() {
        MainActivity activity = TestApp.start();
        // Index 7 of the unit type list; its self-diagnostic, accelerometer and events recorder
        // screens are opened below with no unit connected.
        newProfile(activity, 7);
        assertTrue(TestApp.shown(activity) instanceof Fr_SelfDiagnostic);
        TestApp.drawer(activity, R.string.FM_Accelerometer);
        TestApp.drawer(activity, R.string.FM_EventsRecorder);
        // With no unit connected, the events recorder's clear button stays disabled.
        TestApp.waitFor(() -> !activity.findViewById(R.id.but_eventRecorder_clear).isEnabled());
        // Choosing index 0 replaces the first profile, and the self-diagnostic screen then shows
        // that type's values.
        newProfile(activity, 0);
        assertEquals("232", TestApp.text(activity, R.id.tV_selfDiag_valBrand));
        assertEquals("0", TestApp.text(activity, R.id.tV_selfDiag_valResetCounter));
    }

    @Test
    public void savedProfileReloadsToTheSameBytes() throws Exception {
        MainActivity activity = TestApp.start();
        newProfile(activity, 7);
        TestApp.drawer(activity, R.string.menu_saveProfile);
        TestApp.chooseFile("first");
        TestApp.drawer(activity, R.string.menu_openProfile);
        TestApp.chooseFile("first");
        assertEquals(activity.getString(R.string.toast_fileLoaded), ShadowToast.getTextOfLatestToast());
        TestApp.drawer(activity, R.string.menu_saveProfile);
        TestApp.chooseFile("second");
        // Save, open and save again must give identical files, so a load followed by a save
        // neither drops nor changes any entry.
        assertArrayEquals(Files.readAllBytes(file(activity, "first").toPath()), Files.readAllBytes(file(activity, "second").toPath()));
        // a file whose extension is in capitals opens too
        Files.copy(file(activity, "first").toPath(), new File(Common.getFileLocation(activity), "THIRD.PRF").toPath());
        TestApp.drawer(activity, R.string.menu_openProfile);
        TestApp.chooseFile("THIRD");
        assertEquals(activity.getString(R.string.toast_fileLoaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileWithAWrongHeaderIsIncorrect() throws Exception {
        MainActivity activity = TestApp.start();
        // The same PGN line as the short-passport test, but under [Other] instead of [General];
        // the header alone makes the file incorrect, and the device list stays shown.
        Files.write(file(activity, "other").toPath(), "[Other]\nPGN_62995=@ByteArray(\\x01)\n".getBytes());
        TestApp.drawer(activity, R.string.menu_openProfile);
        TestApp.chooseFile("other");
        assertEquals(activity.getString(R.string.toast_fileIncorrect), ShadowToast.getTextOfLatestToast());
        assertTrue(TestApp.shown(activity) instanceof Fr_DeviceList);
    }

    @Test
    public void aFileWithAShortPassportLoads() throws Exception {
        MainActivity activity = TestApp.start();
        newProfile(activity, 7);
        // A single byte for this PGN is enough for the file to load under a [General] header.
        Files.write(file(activity, "short").toPath(), "[General]\nPGN_62995=@ByteArray(\\x01)\n".getBytes());
        TestApp.drawer(activity, R.string.menu_openProfile);
        TestApp.chooseFile("short");
        assertEquals(activity.getString(R.string.toast_fileLoaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeProfileToTheUnit() throws Exception {
        MainActivity activity = TestApp.start();
        UnitStandIn unit = TestApp.connect(activity, "stubs/unit.prf", "S6 BOX v2.1");
        // Returns the power settings now held in the app's opened profile but not yet on the unit.
        byte[] settings = changedPowerSettings(activity, unit);
        byte[] report = unit.getPGN((short) -2410).clone();
        report[36] = 1;      // the file's second report is enabled, sent by SMS only; the first goes by e-mail
        report[37] = 0x10;
        // The report change goes into the same file that changedPowerSettings wrote, before that
        // file is opened again.
        edit(file(activity, "changed"), (short) -2410, report);
        TestApp.drawer(activity, R.string.menu_openProfile);
        TestApp.chooseFile("changed");
        TestApp.drawer(activity, R.string.menu_writeProfile);
        TestApp.waitFor(() -> activity.getString(R.string.mes_writeSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(settings, unit.getPGN(PGN_POWER_SETTINGS));
        assertArrayEquals(report, unit.getPGN((short) -2410));
        byte[] format = unit.getPGN(PGN_REPORT_FORMAT);   // the last text written: the SMS report's
        assertArrayEquals(new byte[]{(byte) 0x96, (byte) 0xF6}, java.util.Arrays.copyOf(format, 2));
        // Only the low two bits of the third byte are compared; the rest of that byte is not fixed
        // by this test.
        assertEquals(1, format[2] & 3);
    }

    @Test
    public void leavingWithUnsavedChangesAsksToWriteThem() throws Exception {
        MainActivity activity = TestApp.start();
        UnitStandIn unit = TestApp.connect(activity, "stubs/unit.prf", "S6 BOX v2.1");
        byte[] settings = changedPowerSettings(activity, unit);
        // Disconnecting while the opened profile differs from the unit raises a dialog; its
        // positive button writes the profile before the device list is shown.
        TestApp.drawer(activity, R.string.menu_disconnect);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> TestApp.shown(activity) instanceof Fr_DeviceList);
        assertArrayEquals(settings, unit.getPGN(PGN_POWER_SETTINGS));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printOfflineAndOnlineWritesAPdf() {
        MainActivity activity = TestApp.start();
        newProfile(activity, 7);
        TestApp.drawer(activity, R.string.menu_printProfile);
        // The offline print finishes at once, so the toast is checked without waiting.
        assertEquals(activity.getString(R.string.toast_profilePrinted), ShadowToast.getTextOfLatestToast());
        TestApp.drawer(activity, R.string.menu_disconnect);
        TestApp.connect(activity, "stubs/unit.prf", "S6 BOX v2.1");
        TestApp.drawer(activity, R.string.menu_printProfile);
        // One PDF from the offline print and one from the online print, so the Profile_reports
        // folder must hold two files.
        TestApp.waitFor(() -> new File(Common.getFileLocation(activity), "Profile_reports").list().length == 2);
        assertEquals(activity.getString(R.string.toast_profilePrinted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printWithoutAnEventListWritesAPdf() {
        MainActivity activity = TestApp.start();
        UnitStandIn unit = new UnitStandIn("stubs/unit.prf");
        unit.setPGN((short) -2481, new byte[0]);   // the important events cannot be read
        TestApp.connect(activity, unit, "S6 BOX v2.1");
        TestApp.drawer(activity, R.string.menu_printProfile);
        // Printing must still end with the success toast.
        TestApp.waitFor(() -> activity.getString(R.string.toast_profilePrinted).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDatabaseRowOfAnUnknownSpnLoadsAndPrints() {
        MainActivity first = TestApp.start();
        // Opens the database file the first activity created, at the path built here, to add one
        // row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(first.getDatabasePath("S6_v1.db").getPath() + "S6_v1.db", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO pgn_spn(pgn_number, spn_number, spn_start_bit) VALUES (63011, 999999, 64)");   // no SPN 999999
        db.close();
        // A second activity is started after the insert, so the database is read with the extra
        // row present.
        MainActivity activity = TestApp.start();
        newProfile(activity, 7);
        TestApp.drawer(activity, R.string.menu_printProfile);
        assertEquals(activity.getString(R.string.toast_profilePrinted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileFileKeepsEveryByteValue() {
        Profile profile = new Profile();
        profile.addPGNToProfile((short) -2469);
        byte[] all = new byte[512];
        // i * 7 mod 256 runs through all 256 byte values because 7 is odd, so the 512 bytes hold
        // each value twice, negative bytes included.
        for (int i = 0; i < all.length; i++) all[i] = (byte) (i * 7);
        profile.setPGNData((short) -2469, all);
        String path = new File(Common.getFileLocation(RuntimeEnvironment.getApplication()), "awkward.prf").getPath();
        profile.saveToFile(path);
        Profile loaded = new Profile();
        // The load must succeed and give back identical data, and a profile that was just loaded
        // counts as unchanged.
        assertEquals(Profile.PROF_LOAD_SUCCESS, loaded.loadFromFile(RuntimeEnvironment.getApplication(), path, true));
        assertArrayEquals(all, loaded.getPGNData((short) -2469));
        assertFalse(loaded.isChanged());
    }

    /** Chooses the i-th unit type of the new-profile list. */
    static void newProfile(MainActivity activity, int type) {
        TestApp.drawer(activity, R.string.menu_newProfile);
        ListView types = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Clicks the child view at that index, with position and id both set to the index, then
        // idles so the choice takes effect.
        types.performItemClick(types.getChildAt(type), type, type);
        TestApp.idle();
    }

    /** Saves the unit's profile with other power supply settings and opens it: the profile is changed. */
    private static byte[] changedPowerSettings(MainActivity activity, UnitStandIn unit) throws Exception {
        TestApp.drawer(activity, R.string.menu_saveProfile);
        TestApp.chooseFile("changed");
        byte[] settings = unit.getPGN(PGN_POWER_SETTINGS).clone();
        // Flips the lowest bit of the last byte, so the value differs from the unit's whatever it
        // was.
        settings[settings.length - 1] ^= 1;
        edit(file(activity, "changed"), PGN_POWER_SETTINGS, settings);
        TestApp.drawer(activity, R.string.menu_openProfile);
        TestApp.chooseFile("changed");
        assertNotEquals(settings[settings.length - 1], unit.getPGN(PGN_POWER_SETTINGS)[settings.length - 1]);
        return settings;
    }

    /** Puts other bytes for the PGN in a profile file. */
    private static void edit(File file, short pgn, byte[] data) throws Exception {
        // Unsigned key: (short) -2469 & 0xFFFF gives 63067, the number written after PGN_.
        StringBuilder line = new StringBuilder("PGN_" + (pgn & 0xFFFF) + "=@ByteArray(");
        // Each byte is written as \x followed by two lowercase hex digits of its 0..255 value.
        for (byte b : data) line.append(String.format("\\x%02x", b & 0xFF));
        // The regex replaces from the key to the end of its line, since . stops at a newline, and
        // quoteReplacement keeps the backslashes of the escapes literal; if the key is absent, the
        // file is written back unchanged.
        String text = new String(Files.readAllBytes(file.toPath())).replaceAll("PGN_" + (pgn & 0xFFFF) + "=.*", java.util.regex.Matcher.quoteReplacement(line + ")"));
        Files.write(file.toPath(), text.getBytes());
    }

    private static File file(MainActivity activity, String name) {
        // Profile files sit in the app's file folder, with .prf added to the given name.
        return new File(Common.getFileLocation(activity), name + ".prf");
    }
}
