package com.zalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zalretec.activity.MainActivity;
import com.zalretec.data.MyConst;
import com.zalretec.dialogs.ProgressDialogFragment;
import com.zalretec.stubs.UnitStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    @Test
    public void firmwareReachesTheUnitByteForByte() throws Exception {
        MainActivity activity = TestApp.start();
        UnitStandIn unit = TestApp.connect(activity, "stubs/unit.prf", "S6 BOX v2.1");
        byte[] image = image(activity, "fw.bin", 3000);
        ProgressDialogFragment progress = update(activity, "fw");
        TestApp.waitFor(() -> activity.getString(R.string.mes_fwUpgradeSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(24, progress.getProgress());
        assertArrayEquals(image, unit.getFirmware());
        unit.setPGN((short) -2542, new byte[unit.getPGN((short) -2542).length]);
        TestApp.waitFor(() -> TestApp.text(activity, R.id.tV_selfDiag_valResetCounter).equals("0"));
    }

    @Test
    public void abortStopsTheTransfer() throws Exception {
        MainActivity activity = TestApp.start();
        UnitStandIn unit = TestApp.connect(activity, "stubs/unit.prf", "S6 BOX v2.1");
        // Four million bytes keep the transfer running long enough for the abort click below to
        // land before it ends.
        image(activity, "big.bin", 4_000_000);
        ProgressDialogFragment progress = update(activity, "big");
        progress.getView().findViewById(R.id.progress_abort).performClick();
        TestApp.waitFor(() -> activity.getString(R.string.mes_fwUpdateInterrupted).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(unit.getFirmware().length < 4_000_000);
    }

    @Test
    public void badFilesSendNothing() throws Exception {
        MainActivity activity = TestApp.start();
        UnitStandIn unit = TestApp.connect(activity, "stubs/unit.prf", "S6 BOX v2.1");
        // A zero-length image: Random fills nothing and the file is empty.
        image(activity, "empty.bin", 0);
        // No progress dialog is expected here, so the returned value is ignored and the looper is
        // idled instead.
        update(activity, "empty");
        TestApp.idle();
        assertEquals(activity.getString(R.string.err_fwNothingUpgrade), ShadowToast.getTextOfLatestToast());
        assertEquals(0, unit.getFirmware().length);
    }

    @Test
    public void aRefusedStepEndsTheUpdate() throws Exception {
        MainActivity activity = TestApp.start();
        UnitStandIn unit = new UnitStandIn("stubs/unit.prf") {
            /** this unit takes no firmware: a write step is answered as an unknown step, refused */
            @Override
            public synchronized byte[] answer(byte[] request) {
                if (request.length > 7 && request[5] == 0x36 && request[6] == MyConst.Const.FW_WRITE) {
                    // The frame is cut to nine bytes: seven of header and step, then the two
                    // checksum bytes written below.
                    request = Arrays.copyOf(request, 9);
                    request[3] = 2;
                    request[6] = 9;
                    // The checksum is recomputed from 0xFFFF over the first seven bytes and stored
                    // low byte first, so it matches the changed content.
                    short crc = Common.Crc16(Arrays.copyOf(request, 7), (short) 0xFFFF);
                    request[7] = (byte) crc;
                    request[8] = (byte) (crc >> 8);
                }
                return super.answer(request);
            }
        };
        TestApp.connect(activity, unit, "S6 BOX v2.1");
        image(activity, "fw.bin", 300);
        update(activity, "fw");
        TestApp.waitFor(() -> activity.getString(R.string.err_fwRefused).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static byte[] image(MainActivity activity, String name, int size) throws Exception {
        byte[] image = new byte[size];
        // Seeding with the size makes the content repeatable for each size; update later picks the
        // file by its name without extension.
        new Random(size).nextBytes(image);
        Files.write(new File(Common.getFileLocation(activity), name).toPath(), image);
        return image;
    }

    /** Drawer entry, file, confirmation; gives the progress dialog, if one opens. */
    private static ProgressDialogFragment update(MainActivity activity, String name) {
        TestApp.drawer(activity, R.string.menu_fwUpdate);
        TestApp.chooseFile(name);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Up to 100 tasks; if the dialog has not appeared by then, null is returned.
        for (int i = 0; i < 100; i++) {   // task by task, to see the dialog before the transfer's end closes it
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Runs committed fragment transactions now, so a dialog fragment that was just shown
            // can be found by its tag.
            activity.getSupportFragmentManager().executePendingTransactions();
            Fragment progress = activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.PROGRESS_DIALOG_TAG);
            if (progress != null) return (ProgressDialogFragment) progress;
        }
        return null;
    }
}
