/*
 * Each test starts MainActivity, connects the ats unit and drives Fr_ATS through clicks, tab
 * changes and the value dialog. It checks both sides: the texts, colours and enabled states of the
 * views, and the PGN byte arrays held by ats. The tests change the unit by writing into the arrays
 * that getPGN returns, then wait with TestApp.waitFor until a later poll shows the change.
 */
package com.zalretec;

import static com.zalretec.TestApp.click;
import static com.zalretec.TestApp.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.zalretec.activity.MainActivity;
import com.zalretec.activity.fragments_FMs.Fr_ATS;
import com.zalretec.stubs.UnitStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Fr_ATS against the stand-in as the ATS unit "ATS-1" (stubs/ats.prf), through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AtsTest {
    /**
     * The polled status PGN whose bytes the tests edit: the level in bytes 0-1, the sensor state
     * in byte 6, and the tarring state and mode in byte 7.
     */
    private static final short ATS = -2243;
    private UnitStandIn ats;
    private MainActivity activity;

    @Before
    public void connect() {
        activity = TestApp.start();
        ats = TestApp.connect(activity, "stubs/ats.prf", "ATS-1");
        // Waiting for the model text makes every test start only after a first poll has reached
        // the screen.
        TestApp.waitFor(() -> "FLS-700".equals(text(R.id.tV_ats_ValModel)));
    }

    @Test
    public void connectShowsTheAtsUnitAndPollsIt() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fL_content) instanceof Fr_ATS);
        TestApp.waitFor(() -> "12.50".equals(text(R.id.tV_ats_ValFuelRate)) && "29870.5".equals(text(R.id.tV_ats_ValFrequencyEmpty)));
        assertEquals("FLS", text(R.id.tV_ats_ValProductLine));
        assertEquals("Tank volume, l:", text(R.id.tV_ats_SPNTankVolume));
        assertEquals("23104517", text(R.id.tV_ats_ValSerialNumber));
        assertEquals("2.4", text(R.id.tV_ats_ValFWVersion));
        assertEquals("101", text(R.id.tV_ats_ValS6Address));
        assertEquals("700", text(R.id.tV_ats_ValFLSLength));
        assertEquals("18540.2", text(R.id.tV_ats_ValFrequencyFull));
        assertEquals("24512.3", text(R.id.tV_ats_ValFrequency));
        assertEquals("345.6", text(R.id.tV_ats_ValFuelTankLevelNF));
        assertEquals("49.2", text(R.id.tV_ats_ValFuelLevelNF));
        assertEquals("152.3", text(R.id.tV_ats_volume));
        assertEquals("550.0", text(R.id.tV_ats_ValTankVolume));
        assertEquals("Sensor connected", text(R.id.tV_ats_dutStatus));
        assertEquals("Sensor setup", text(R.id.tV_ats_calibrationStatusVal));
        ProgressBar progress = activity.findViewById(R.id.progressBarCalibration);
        assertEquals(700, progress.getMax());
        // the unit's level and status change: the next polls show them
        byte[] status = ats.getPGN(ATS);
        // Bytes 0-1 hold the level, low byte first: 0x0FA0 = 4000, which is shown in tenths as
        // 400.0 and set as progress 400.
        status[0] = (byte) 0xA0; // 400.0 mm
        status[1] = 0x0F;
        status[6] = 2;           // sensor off
        TestApp.waitFor(() -> "400.0".equals(text(R.id.tV_ats_level)));
        assertEquals(400, progress.getProgress());
        assertEquals("Sensor disconnected", text(R.id.tV_ats_dutStatus));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.tV_ats_dutStatus)).getCurrentTextColor());
        assertFalse(activity.findViewById(R.id.but_ats_full).isEnabled());
    }

    @Test
    public void tarringStartsStopsAndFinishesWithTheAtsTableShown() {
        tab(R.id.tH_calTable, 1);
        click(R.id.but_ats_setStart);
        TableLayout atsTable = activity.findViewById(R.id.tL_ats_calibrationTableATS);
        // the unit empties its table when it starts
        TestApp.waitFor(() -> "Tarring".equals(text(R.id.tV_ats_calibrationStatusVal)) && atsTable.getChildCount() == 0);
        assertTrue(ShadowToast.showedToast("Tarring"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarCalibration).getVisibility());
        // While tarring is running, the prepare button is relabelled Finish, and the same button
        // ends tarring below.
        assertEquals(activity.getString(R.string.ats_finish), text(R.id.but_ats_setPrepare));
        // the unit fills its table while tarring (polled in mode 1); the third point is out of order
        ShadowToast.reset();
        // Three points: (50, 0), (600, 228) and (500, 628); the level falls from 600 to 500, so
        // the third row must be flagged.
        ats.setPGN((short) -2239, table(new int[]{50, 0, 600, 228, 500, 628}));
        TestApp.waitFor(() -> atsTable.getChildCount() == 3);
        // Column 1 of the second row shows the level 600, in tenths, as 60.0.
        assertEquals("60.0", ((TextView) ((TableRow) atsTable.getChildAt(1)).getChildAt(1)).getText().toString());
        // The out-of-order point is coloured red and the incorrect-table toast appears.
        assertEquals(Color.RED, ((TextView) ((TableRow) atsTable.getChildAt(2)).getChildAt(1)).getCurrentTextColor());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_incorrectTable)));
        GraphView graph = activity.findViewById(R.id.gV_ats_calibrGraph);
        assertTrue(graph.getSeries().get(graph.getSeries().size() - 1) instanceof PointsGraphSeries);
        // the tank is full: the unit stops; Finish, then Prepare
        ats.getPGN(ATS)[7] = 2;
        TestApp.waitFor(() -> "Tarring stopped".equals(text(R.id.tV_ats_calibrationStatusVal)));
        // Only after the unit has stopped does the same button, labelled Finish, move the status
        // to finished.
        click(R.id.but_ats_setPrepare);
        TestApp.waitFor(() -> "Tarring finished".equals(text(R.id.tV_ats_calibrationStatusVal)));
        assertEquals(activity.getString(R.string.ats_setPrepare), text(R.id.but_ats_setPrepare));
        click(R.id.but_ats_setPrepare);
        TestApp.waitFor(() -> "Sensor setup".equals(text(R.id.tV_ats_calibrationStatusVal)));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarCalibration).getVisibility());
    }

    @Test
    public void volumeResetTankVolumeAndTarMode() {
        // Resetting the volume must zero both the shown fuel used and bytes 2-3 of the status PGN.
        click(R.id.but_ats_resetVolume);
        TestApp.waitFor(() -> "0.0".equals(text(R.id.tV_ats_ValFuelUsed)));
        // The OR of the two bytes is 0 only when both bytes are 0.
        assertEquals(0, ats.getPGN(ATS)[2] | ats.getPGN(ATS)[3]);

        click(R.id.but_ats_setTankVolume);
        AlertDialog dialog = valueDialog();
        // The dialog opens with the current 550.0 in one-decimal format and with the litre units
        // passed as arguments.
        assertEquals("550.0", ((EditText) dialog.findViewById(R.id.eT_ats_tankVolume)).getText().toString());
        assertEquals(activity.getString(R.string.units_l), ((TextView) dialog.findViewById(R.id.tV_ats_tankVolumeUnits)).getText().toString());
        ((EditText) dialog.findViewById(R.id.eT_ats_tankVolume)).setText("612.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("612.5", text(R.id.tV_ats_ValTankVolume));
        // 612.5 l reaches PGN -2388 in tenths, low byte first: 6125 = 0x17ED, so byte 4 is 0xED
        // and byte 5 is 0x17.
        TestApp.waitFor(() -> ats.getPGN((short) -2388)[4] == (byte) 0xED);
        assertArrayEquals(new byte[]{0, 0, 0, 0, (byte) 0xED, 0x17}, ats.getPGN((short) -2388));

        // The wait makes sure the tar-mode group is shown before its radio button is clicked.
        TestApp.waitFor(() -> activity.findViewById(R.id.lL_ats_tarMode).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.rB_ats_tarModeSemiautomatic).performClick();
        TestApp.waitFor(() -> activity.getString(R.string.toast_calModeChanged).equals(ShadowToast.getTextOfLatestToast()));
        // Semiautomatic mode is the value 1 in bits 2-3 of status byte 7, which the mask 0x0C
        // isolates: 1 << 2 = 4.
        assertEquals(1 << 2, ats.getPGN(ATS)[7] & 0x0C);
        assertTrue(activity.findViewById(R.id.lL_ats_tarMode).isEnabled());
    }

    @Test
    public void tooLargeATankVolumeIsNotSent() {
        // The value passes the dialog's own parse, but the range check in Fr_ATS stops it.
        click(R.id.but_ats_setTankVolume);
        AlertDialog dialog = valueDialog();
        ((EditText) dialog.findViewById(R.id.eT_ats_tankVolume)).setText(""); // an empty field keeps the dialog open
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Float.parseFloat fails on an empty string, so the positive button returns without
        // dismissing the dialog.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.eT_ats_tankVolume)).setText("6425.6");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // 6425.6 parses, so the dialog closes and sends it on; refusing it is left to the
        // receiving fragment.
        assertFalse(dialog.isShowing());
        // PGN -2388 still holds 0x157C = 5500, the old 550.0 in tenths, and the shown volume is
        // unchanged.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0x7C, 0x15}, ats.getPGN((short) -2388));
        assertEquals("550.0", text(R.id.tV_ats_ValTankVolume));
    }

    @Test
    public void sensorCalibrationFullEmptyAndLength() {
        // PGN -2047 carries the measured frequency; the test edits its first four bytes in place.
        byte[] test = ats.getPGN((short) -2047);
        // Low byte first, 0x01312D00 = 20000000, which is shown in thousandths as 20000.0.
        test[0] = 0x00; test[1] = 0x2D; test[2] = 0x31; test[3] = 0x01; // 20000.0 Hz
        TestApp.waitFor(() -> "20000.0".equals(text(R.id.tV_ats_ValFrequency)));
        click(R.id.but_ats_full);
        // The full button stays disabled while its command is pending and is enabled again after
        // the completion toast.
        assertFalse(activity.findViewById(R.id.but_ats_full).isEnabled());
        TestApp.waitFor(() -> activity.getString(R.string.toast_calComplete).equals(ShadowToast.getTextOfLatestToast()));
        // A full calibration stores the current frequency bytes in bytes 4-7 of PGN -2460; an
        // empty calibration stores them in bytes 0-3.
        assertArrayEquals(Arrays.copyOf(test, 4), Arrays.copyOfRange(ats.getPGN((short) -2460), 4, 8));
        assertTrue(activity.findViewById(R.id.but_ats_full).isEnabled());
        ShadowToast.reset();
        click(R.id.but_ats_empty);
        TestApp.waitFor(() -> activity.getString(R.string.toast_calComplete).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Arrays.copyOf(test, 4), Arrays.copyOf(ats.getPGN((short) -2460), 4));

        click(R.id.but_ats_setLen);
        AlertDialog dialog = valueDialog();
        assertEquals("700.0", ((EditText) dialog.findViewById(R.id.eT_ats_tankVolume)).getText().toString());
        assertEquals(activity.getString(R.string.units_mm), ((TextView) dialog.findViewById(R.id.tV_ats_tankVolumeUnits)).getText().toString());
        ((EditText) dialog.findViewById(R.id.eT_ats_tankVolume)).setText("650");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> activity.getString(R.string.toast_setLenSuccess).equals(ShadowToast.getTextOfLatestToast()));
        // The new length of 650 sits low byte first in bytes 4-5 of PGN -2507.
        assertEquals(650, (ats.getPGN((short) -2507)[4] & 0xFF) | (ats.getPGN((short) -2507)[5] & 0xFF) << 8);
        TestApp.waitFor(() -> ((ProgressBar) activity.findViewById(R.id.progressBarCalibration)).getMax() == 650);
        assertEquals("650", text(R.id.tV_ats_ValFLSLength));
    }

    @Test
    public void tablesGoToTheUnitAndToFiles() throws Exception {
        // ATS table -> sensor (command 7)
        tab(R.id.tH_calTable, 1);
        // The button may start disabled, so the click waits until it is enabled.
        TestApp.waitFor(() -> activity.findViewById(R.id.but_ats_saveToUnit).isEnabled());
        click(R.id.but_ats_saveToUnit);
        TestApp.waitFor(() -> activity.getString(R.string.toast_ttSaved).equals(ShadowToast.getTextOfLatestToast()));
        // Saving the ATS table copies the unit's -2239 table into its -2500 table, byte for byte.
        assertArrayEquals(ats.getPGN((short) -2239), ats.getPGN((short) -2500));
        // the shown table -> a file
        click(R.id.but_ats_save);
        TestApp.chooseFile("ats");
        File saved = new File(Common.getFileLocation(activity), "ats.ttr");
        // The file is INI-like text: a [TABLE] header, the point count, then one
        // Level_nn=@Point(level volume) line per point.
        assertTrue(Files.readString(saved.toPath()).startsWith("[TABLE]\nCount=12\nLevel_00=@Point(50 10)\n"));
        // a file -> the File tab, checked, then to the unit (command 8)
        write("good", "[TABLE]\nCount=3\nLevel_00=@Point(10 5)\nLevel_01=@Point(20 15)\nLevel_02=@Point(30 7000)\n");
        tab(R.id.tH_calTable, 2);
        load("good");
        TableLayout fileTable = activity.findViewById(R.id.tL_ats_calibrationTableFile);
        assertEquals(3, fileTable.getChildCount());
        TestApp.waitFor(() -> activity.findViewById(R.id.but_ats_saveToUnit).isEnabled());
        ShadowToast.reset();
        click(R.id.but_ats_saveToUnit);
        TestApp.waitFor(() -> activity.getString(R.string.toast_ttSaved).equals(ShadowToast.getTextOfLatestToast()));
        byte[] sensor = ats.getPGN((short) -2500);
        // The -2500 layout matches the table helper: the count in byte 0, then four bytes per
        // point, so the third point's level is in bytes 9-10 and its volume in bytes 11-12.
        assertEquals(3, sensor[0]);
        assertEquals(30, (sensor[9] & 0xFF) | (sensor[10] & 0xFF) << 8); // the last level, in tenths as in the file
        assertEquals(7000, (sensor[11] & 0xFF) | (sensor[12] & 0xFF) << 8); // 700.0 l
        // enlarge and shrink the table area
        View area = activity.findViewById(R.id.nsW_ats_calibrationTableFile);
        int height = (int) activity.getResources().getDimension(R.dimen.table_height);
        // The expand button doubles the height of the table area from the table_height dimension.
        click(R.id.but_ats_tableExpand);
        // Advancing the main looper by 500 ms lets the resize finish before the height is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2 * height, area.getLayoutParams().height);
    }

    @Test
    public void aFileTableThatFailsTheCheckIsMarkedAndCannotGoToTheUnit() throws Exception {
        // The volumes 5, 4, 40 fall between the first two points, so the check fails on the second
        // row.
        write("bad", "[TABLE]\nCount=3\nLevel_00=@Point(10 5)\nLevel_01=@Point(20 4)\nLevel_02=@Point(30 40)\n");
        tab(R.id.tH_calTable, 2);
        load("bad");
        TestApp.waitFor(() -> activity.getString(R.string.toast_incorrectTable).equals(ShadowToast.getTextOfLatestToast()));
        TableLayout fileTable = activity.findViewById(R.id.tL_ats_calibrationTableFile);
        assertEquals(Color.RED, ((TextView) ((TableRow) fileTable.getChildAt(1)).getChildAt(2)).getCurrentTextColor());
        ats.getPGN(ATS)[1] = 0x0F; // a further -2243 frame has come
        TestApp.waitFor(() -> text(R.id.tV_ats_level).startsWith("39"));
        assertFalse(activity.findViewById(R.id.but_ats_saveToUnit).isEnabled());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling first commits the dialog fragment transaction, so the fragment and its dialog exist
     * when they are looked up by tag.
     */
    private AlertDialog valueDialog() {
        TestApp.idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TankVolumeDialogFragment")).getDialog();
    }

    private void write(String name, String text) throws Exception {
        // Files go into the app's file location, where the chooser used by load finds them by
        // name.
        try (FileWriter out = new FileWriter(new File(Common.getFileLocation(activity), name + ".ttr"))) {
            out.write(text);
        }
    }

    /** Load on the File tab. */
    private void load(String name) {
        click(R.id.but_ats_load);
        TestApp.chooseFile(name);
    }

    /** A -2239/-2500 frame: count, then level/volume pairs in tenths. */
    private static byte[] table(int[] levelVolume) {
        // 241 bytes hold the count byte and up to 60 points of four bytes each; unused bytes stay
        // 0.
        byte[] data = new byte[241];
        data[0] = (byte) (levelVolume.length / 2);
        for (int i = 0; i < levelVolume.length; i++) {
            // Each value is written low byte first into two bytes, so values must fit in 16 bits.
            data[1 + 2 * i] = (byte) levelVolume[i];
            data[2 + 2 * i] = (byte) (levelVolume[i] >> 8);
        }
        return data;
    }
}
