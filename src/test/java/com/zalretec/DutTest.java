/*
 * Covers the fuel-level sensor and fuel-sum screens of MainActivity under Robolectric, with a
 * UnitStandIn built from stubs/unit.prf or from a patched copy of it. Most tests go through open,
 * which keeps the activity in a field the view helpers read, then switch tabs, click and type
 * through TestApp. Results are checked in three places: view texts, the profile bytes from
 * getProfilePGNData, and the unit's PGN bytes. The unit's bytes are polled with TestApp.waitFor
 * because they arrive later. Multi-byte fields are read little-endian by u16.
 */
package com.zalretec;

import static com.zalretec.TestApp.click;
import static com.zalretec.TestApp.tab;
import static com.zalretec.TestApp.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalretec.activity.MainActivity;
import com.zalretec.stubs.UnitStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** Fuel level sensor (Fr_DUT) and fuel consumption sum (Fr_KFT) screens, against the unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DutTest {
    /**
     * Calibration table PGN: byte 0 holds the point count and point i starts at byte 1 + i × 4
     * with its level in tenths, so level 100.0 is stored as 1000.
     */
    private static final short PGN_TABLE = -2500;
    /**
     * Set by open or directly by a test; text, cell, levels and folder read it, so it must be set
     * first.
     */
    private MainActivity activity;

    // ------------------------------------------------------------------ Fr_DUT

    @Test
    public void watchTheSensor() {
        UnitStandIn unit = open("stubs/unit.prf", R.string.FM_DUT);
        // Tank level 2 is awaited as the sign of first data; the level button repeats the current
        // level, which a click later adds to the table.
        TestApp.waitFor(() -> text(R.id.tV_dut_valFuelTankLevel2).equals("123.6"));
        assertEquals("123.4", text(R.id.tV_dut_valFuelTankLevel1));
        assertEquals("56.9", text(R.id.tV_dut_valFuelTankVolume2));
        assertEquals("45.2", text(R.id.tV_dut_valFuelLevel2));
        assertEquals("123.6", text(R.id.but_dut_level));
        TestApp.waitFor(() -> text(R.id.tV_dut_valFrequency).equals("20000.0"));
        assertEquals("21.5", text(R.id.tV_dut_valFuelTemperature));
        // Changing this record in the unit must move tank level 2 from 123.6 to 129.6 on a later
        // poll.
        unit.setPGN((short) -2449, new byte[]{(byte) 0x10, 0x05, 0x40, 0x02, 100, -1, -1, -1});
        TestApp.waitFor(() -> text(R.id.tV_dut_valFuelTankLevel2).equals("129.6"));
        assertEquals("Sensor frequency (empty), Hz:", text(R.id.tV_dut_spnFrequencyEmpty));
    }

    @Test
    public void calibrateEmptyAndFull() {
        UnitStandIn unit = open("stubs/unit.prf", R.string.FM_DUT);
        tab(R.id.tH_DUT, 1);
        TestApp.waitFor(() -> text(R.id.tV_dut_valFrequencyEmpty).equals("31250.0"));
        // The empty point takes the current frequency 20000.0 in place of the stored 31250.0 and
        // reports it with the calibration-complete toast.
        click(R.id.but_dut_empty);
        TestApp.waitFor(() -> text(R.id.tV_dut_valFrequencyEmpty).equals("20000.0"));
        assertEquals(activity.getString(R.string.toast_calComplete), ShadowToast.getTextOfLatestToast());
        // New bytes in PGN -2047 change what the full point reads, 40000.0 here.
        unit.setPGN((short) -2047, new byte[]{0x00, 0x5a, 0x62, 0x02, 0, 0, 0, 0, 0, 0, 0, 0});
        click(R.id.but_dut_full);
        TestApp.waitFor(() -> text(R.id.tV_dut_valFrequencyFull).equals("40000.0"));
        // The pair in PGN -2460 holds the empty value's bytes first, then in its last four bytes
        // the four just placed in -2047.
        assertArrayEquals(new byte[]{0x00, 0x2d, 0x31, 0x01, 0x00, 0x5a, 0x62, 0x02}, unit.getPGN((short) -2460));
    }

    @Test
    public void editTheCalibrationTable() {
        UnitStandIn unit = open("stubs/unit.prf", R.string.FM_DUT);
        tab(R.id.tH_DUT, 2);
        // Row 4 showing 400.0 means the five stored points are loaded; the level button is awaited
        // separately because it fills from live data.
        TestApp.waitFor(() -> cell(4, 1).getText().toString().equals("400.0"));
        TestApp.waitFor(() -> text(R.id.but_dut_level).equals("123.6"));
        click(R.id.but_dut_level);
        // The current level 123.6 is inserted between 100.0 and 200.0, so rows stay sorted by
        // level.
        assertEquals(Arrays.asList("0.0", "100.0", "123.6", "200.0", "300.0", "400.0"), levels());
        type(cell(6, 1), "500");
        type(cell(6, 2), "300");
        assertEquals("500.0", cell(6, 1).getText().toString());
        assertEquals("300.0", cell(6, 2).getText().toString());
        // Five stored points, 123.6 and the new 500 row give a count of 7 in the unit's table.
        TestApp.waitFor(() -> unit.getPGN(PGN_TABLE)[0] == 7);
        type(cell(7, 1), "."); // not a number: the row is dropped
        assertEquals("", cell(7, 1).getText().toString());
        // The focused cell picks the row the delete button removes, here row 0 with level 0.0.
        cell(0, 1).requestFocus();
        click(R.id.but_dut_delete);
        assertEquals(Arrays.asList("100.0", "123.6", "200.0", "300.0", "400.0", "500.0"), levels());
        TestApp.waitFor(() -> unit.getPGN(PGN_TABLE)[0] == 6);
        // After deleting 0.0 the first point is 100.0, stored as 1000.
        assertEquals(1000, u16(unit.getPGN(PGN_TABLE), 1));
        click(R.id.but_dut_deleteAll);
        assertEquals(Arrays.asList(), levels());
        // Delete-all empties the rows on screen while the profile still holds 6 points.
        assertEquals(6, activity.getProfilePGNData(PGN_TABLE)[0]);
    }

    @Test
    public void cancelBringsBackTheUnitsTable() {
        open("stubs/unit.prf", R.string.FM_DUT);
        tab(R.id.tH_DUT, 2);
        TestApp.waitFor(() -> cell(4, 1).getText().toString().equals("400.0"));
        // Profile bytes before the edit, compared whole after cancel.
        byte[] original = activity.getProfilePGNData(PGN_TABLE);
        type(cell(5, 1), "500");
        // Typing in row 5 reaches the profile at once, raising the count from 5 to 6 and enabling
        // cancel.
        assertEquals(6, activity.getProfilePGNData(PGN_TABLE)[0]);
        assertTrue(activity.findViewById(R.id.but_dut_cancel).isEnabled());
        click(R.id.but_dut_cancel);
        assertEquals(Arrays.asList("0.0", "100.0", "200.0", "300.0", "400.0"), levels());
        assertArrayEquals(original, activity.getProfilePGNData(PGN_TABLE));
    }

    @Test
    public void saveAndLoadTableFiles() throws IOException {
        open("stubs/unit.prf", R.string.FM_DUT);
        tab(R.id.tH_DUT, 2);
        TestApp.waitFor(() -> cell(4, 1).getText().toString().equals("400.0"));
        click(R.id.but_dut_save);
        // The name is given without extension; the file read next shows .ttr appended.
        TestApp.chooseFile("table");
        List<String> lines = Files.readAllLines(new File(folder(), "table.ttr").toPath());
        // Levels are written in tenths as in the PGN, so 100.0 appears as 1000.
        assertEquals(Arrays.asList("[TABLE]", "Count=5", "Level_00=@Point(0 0)", "Level_01=@Point(1000 500)"), lines.subList(0, 4));

        // A file with the wrong section header is refused with the incorrect-file toast.
        write("wrong.ttr", "[TABLES]\nCount=1\nLevel_00=@Point(10 10)\n");
        load("wrong");
        assertEquals(activity.getString(R.string.toast_fileIncorrect), ShadowToast.getTextOfLatestToast());
        // A count of 61 is one more than the 60 rows the table takes and is refused with the
        // large-table toast.
        write("large.ttr", "[TABLE]\nCount=61\n");
        load("large");
        assertEquals(activity.getString(R.string.toast_largeTable), ShadowToast.getTextOfLatestToast());

        StringBuilder full = new StringBuilder("[TABLE]\nCount=60\n");
        // Sixty points with levels 100 to 6000 in file units, so row 59 shows 600.0.
        for (int i = 0; i < 60; i++) full.append(String.format("Level_%02d=@Point(%d %d)\n", i, (i + 1) * 100, i * 10));
        write("full.ttr", full.toString());
        load("full");
        assertEquals(activity.getString(R.string.toast_fileLoaded), ShadowToast.getTextOfLatestToast());
        assertEquals("600.0", cell(59, 1).getText().toString());
        assertEquals(60, activity.getProfilePGNData(PGN_TABLE)[0]);
        // a 61st point (the current level 123.6) is refused: the highest point stays in the table
        TestApp.waitFor(() -> text(R.id.but_dut_level).equals("123.6"));
        click(R.id.but_dut_level);
        assertEquals("600.0", cell(59, 1).getText().toString());
        // Point 59 starts at byte 1 + 59 × 4 = 237 and still holds 6000.
        assertEquals(6000, u16(activity.getProfilePGNData(PGN_TABLE), 1 + 59 * 4));
    }

    @Test
    public void settingsGoIntoTheProfile() {
        UnitStandIn unit = open("stubs/unit.prf", R.string.FM_DUT);
        tab(R.id.tH_DUT, 3);
        EditText interval = activity.findViewById(R.id.eT_dut_valFiltInt);
        // The filter interval is awaited as the sign that the settings arrived before the plain
        // asserts.
        TestApp.waitFor(() -> interval.getText().toString().equals("20"));
        assertEquals("0.500", text(R.id.eT_dut_valTCorCoeff));
        assertEquals("700", text(R.id.eT_dut_valFLSLength1));
        type(interval, "25");
        // The interval is expected as a 16-bit value in bytes 2 and 3 of PGN -2507.
        assertEquals(25, u16(activity.getProfilePGNData((short) -2507), 2));
        type(interval, "301");
        // 301 lies outside 0 to 300, so the toast names that range and the field keeps 25.
        assertEquals(activity.getString(R.string.toast_invalidValue, "0", "300"), ShadowToast.getTextOfLatestToast());
        assertEquals("25", interval.getText().toString());
        type(activity.findViewById(R.id.eT_dut_valFLSLength1), "800");
        // Entering the first sensor length also sets the second.
        assertEquals("800", text(R.id.eT_dut_valFLSLength2));
        type(activity.findViewById(R.id.eT_dut_valTCorCoeff), "-1.25");
        // Clicking the temperature-correction box is expected to clear the low two bits of byte 6.
        click(R.id.chB_tcor_on);
        byte[] settings = activity.getProfilePGNData((short) -2507);
        // The entered -1.25 is expected as 1750 in bytes 0 and 1, and the length 800 in bytes 4
        // and 5.
        assertEquals(1750, u16(settings, 0));
        assertEquals(800, u16(settings, 4));
        assertEquals(0, settings[6] & 3);
        // The bytes come from the profile; the unit must later hold exactly the same bytes.
        TestApp.waitFor(() -> Arrays.equals(settings, unit.getPGN((short) -2507)));
    }

    @Test
    public void editTheFuelTypes() throws IOException {
        UnitStandIn unit = open(fuelTypeUnit(), R.string.FM_DUT);
        tab(R.id.tH_DUT, 4);
        View row = activity.findViewById(R.id.fuelType0);
        EditText min = row.findViewById(R.id.eT_fuelType_min);
        // Row 0 is awaited with min 2.050, together with the measured permittivity 2.150, before
        // its mark-colour background is checked.
        TestApp.waitFor(() -> min.getText().toString().equals("2.050"));
        TestApp.waitFor(() -> text(R.id.tV_dut_valPermittivity).equals("2.150"));
        assertEquals(activity.getColor(R.color.colorMark), ((ColorDrawable) row.getBackground()).getColor());
        type(row.findViewById(R.id.eT_fuelType_name), "Gasoil");
        type(min, "2.1");
        byte[] range = activity.getProfilePGNData((short) -2245);
        // The name is expected as six bytes from byte 53, followed by a zero byte.
        assertEquals("Gasoil", new String(range, 45 + 8, 6));
        assertEquals(0, range[45 + 8 + 6]);
        // The minimum is stored in thousandths, so 2.1 becomes 2100.
        assertEquals(2100, u16(range, 0));
        type(row.findViewById(R.id.eT_fuelType_max), "");
        // An empty maximum is refused; the toast names 0.000 to 4294970.000 and the field shows
        // 2.250 again.
        assertEquals(activity.getString(R.string.toast_invalidValue, "0.000", "4294970.000"), ShadowToast.getTextOfLatestToast());
        assertEquals("2.250", ((TextView) row.findViewById(R.id.eT_fuelType_max)).getText().toString());
        ((CheckBox) row.findViewById(R.id.chB_fuelType)).performClick();
        TestApp.idle();
        // Unchecking the row's box clears byte 40 in the profile first and in the unit later.
        assertEquals(0, activity.getProfilePGNData((short) -2245)[40]);
        TestApp.waitFor(() -> unit.getPGN((short) -2245)[40] == 0);
        click(R.id.but_dut_fuelTypeEmpty);
        // The empty-fuel calibration is awaited through bytes 45 and 47 of the unit's record.
        TestApp.waitFor(() -> unit.getPGN((short) -2245)[45] == (byte) 0x00 && unit.getPGN((short) -2245)[47] == (byte) 0xab);
        assertEquals(activity.getString(R.string.toast_calComplete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logLiveValues() throws IOException {
        open("stubs/unit.prf", R.string.FM_DUT);
        tab(R.id.tH_DUT, 5);
        TableLayout log = activity.findViewById(R.id.tL_log);
        click(R.id.chB_log_on);
        // The first entry is child 1, so more than two children means at least two entries have
        // been logged.
        TestApp.waitFor(() -> log.getChildCount() > 2);
        TableRow first = (TableRow) log.getChildAt(1);
        assertEquals("21.5", ((TextView) first.getChildAt(1)).getText().toString());
        assertEquals("20000.0", ((TextView) first.getChildAt(2)).getText().toString());
        File[] files = new File(folder(), "Logs").listFiles();
        // Logging wrote exactly one file under Logs in the app folder.
        assertEquals(1, files.length);
        String line = Files.readAllLines(files[0].toPath()).get(0);
        // Columns are fixed-width, so the spaces are part of the expected line.
        assertEquals("     1    21.5  20000.0  28000.0  123.6  ", line);
    }

    // ------------------------------------------------------------------ Fr_KFT

    @Test
    public void watchTheSummedVolume() {
        open("stubs/unit.prf", R.string.FM_KTF);
        TestApp.waitFor(() -> text(R.id.tV_ktf_valSum).equals("1134.0"));
        assertEquals("Tank 3", text(R.id.chB_ktf_tank3));
        click(R.id.chB_ktf_tank1);
        click(R.id.chB_ktf_tank2);
        // With tanks 1 and 2 unchecked the sum falls to 0.0, so tank 3 adds nothing to this sum.
        TestApp.waitFor(() -> text(R.id.tV_ktf_valSum).equals("0.0"));
    }

    @Test
    public void chooseTheTanksOffline() throws IOException {
        // No unit is connected here: the profile is copied into the app folder and opened from the
        // drawer.
        activity = TestApp.start();
        Files.copy(Paths.get("stubs/unit.prf"), new File(folder(), "unit.prf").toPath());
        TestApp.drawer(activity, R.string.menu_openProfile);
        TestApp.chooseFile("unit");
        TestApp.drawer(activity, R.string.FM_KTF);
        TestApp.waitFor(() -> ((CheckBox) activity.findViewById(R.id.chB_ktf_tank2)).isChecked());
        click(R.id.chB_ktf_tank3);
        // One bit per tank in byte 0 of PGN -2387: checking tank 3 gives 0x07, then unchecking
        // tank 1 clears bit 0, leaving 0x06.
        assertEquals(0x07, activity.getProfilePGNData((short) -2387)[0]);
        click(R.id.chB_ktf_tank1);
        assertEquals(0x06, activity.getProfilePGNData((short) -2387)[0]);
    }

    @Test
    public void fuellingAndDischargeDetection() {
        UnitStandIn unit = open("stubs/unit.prf", R.string.FM_KTF);
        tab(R.id.tH_KFT, 1);
        EditText threshold = activity.findViewById(R.id.eT_ktf_valThreshold);
        TestApp.waitFor(() -> threshold.getText().toString().equals("20"));
        assertTrue(((CheckBox) activity.findViewById(R.id.chB_kft_fuellingDischarge)).isChecked());
        type(threshold, "321");
        // The threshold range is 1 to 320; the refused 321 leaves the field at 20.
        assertEquals(activity.getString(R.string.toast_invalidValue, "1", "320"), ShadowToast.getTextOfLatestToast());
        assertEquals("20", threshold.getText().toString());
        type(threshold, "30");
        click(R.id.chB_kft_fuellingDischarge);
        type(activity.findViewById(R.id.eT_ktf_valMinAngle), "12");
        type(activity.findViewById(R.id.eT_ktf_valMinDose), "40");
        // Both records are read after all edits: -2433 holds the threshold and the switched-off
        // flag, -2268 the angle and the dose.
        byte[] fuelling = activity.getProfilePGNData((short) -2433), fuelling2 = activity.getProfilePGNData((short) -2268);
        assertEquals(30, u16(fuelling, 2));
        assertEquals(0, fuelling[4]);
        assertEquals(12, u16(fuelling2, 10));
        assertEquals(40, u16(fuelling2, 4));
        // Only the second record is compared with the unit.
        TestApp.waitFor(() -> Arrays.equals(fuelling2, unit.getPGN((short) -2268)));
    }

    // ------------------------------------------------------------------ helpers

    private UnitStandIn open(String dataFile, int screen) {
        // Starts a new activity on each call and lets TestApp.open connect it to the data file and
        // open the screen.
        activity = TestApp.start();
        return TestApp.open(activity, dataFile, screen);
    }

    /** unit.prf with the passport of a 2Bio CAN sensor (type 27) with fuel types (firmware 7.20). */
    private static String fuelTypeUnit() throws IOException {
        // Copies stubs/unit.prf line by line into a temporary file, changing only the PGN_62995
        // line.
        File file = File.createTempFile("fueltype", ".prf");
        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("stubs/unit.prf"))) {
            if (line.startsWith("PGN_62995=")) {
                // Skips "(" and the first "\x" after it and drops the closing ")", then splits on
                // a literal "\x", so bytes[i] is the hex text of byte i.
                String[] bytes = line.substring(line.indexOf('(') + 3, line.length() - 1).split("\\\\x");
                bytes[32] = "32";
                bytes[33] = "37";
                bytes[34] = bytes[35] = bytes[36] = "00";
                bytes[64] = "37";
                bytes[66] = "32";
                bytes[67] = "30";
                // Rebuilt in the same @ByteArray form, so the rest of the file loads as before.
                line = "PGN_62995=@ByteArray(\\x" + String.join("\\x", bytes) + ")";
            }
            out.append(line).append('\n');
        }
        Files.write(file.toPath(), out.toString().getBytes());
        return file.getPath();
    }

    private String text(int id) {
        return TestApp.text(activity, id);
    }

    private EditText cell(int row, int column) {
        // Rows and columns count from zero within tL_calibrationTable; column 1 holds the level.
        return (EditText) ((TableRow) ((TableLayout) activity.findViewById(R.id.tL_calibrationTable)).getChildAt(row)).getChildAt(column);
    }

    private List<String> levels() {
        List<String> levels = new java.util.ArrayList<>();
        // Reads levels down to the first empty row, at most 60, giving the filled part of the
        // table in screen order.
        for (int i = 0; i < 60 && cell(i, 1).getText().length() > 0; i++) levels.add(cell(i, 1).getText().toString());
        return levels;
    }

    private static int u16(byte[] data, int index) {
        // Little-endian: bytes 0xE8 and 0x03 give 1000.
        return (data[index] & 0xFF) | (data[index + 1] & 0xFF) << 8;
    }

    private File folder() {
        // App file folder from Common; table files and the Logs folder are looked up there.
        return new File(Common.getFileLocation(activity));
    }

    private void write(String name, String text) throws IOException {
        // A file of the same name is overwritten.
        try (FileWriter writer = new FileWriter(new File(folder(), name))) {
            writer.write(text);
        }
    }

    private void load(String name) {
        // The name is passed without extension, as for saving.
        click(R.id.but_dut_load);
        TestApp.chooseFile(name);
    }
}
