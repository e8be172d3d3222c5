/*
 * Checks the app from launch up to the unit list: the started window, the Bluetooth scan and its
 * list rows, what ends the scan, the language reload and the retained help dialog. Each test
 * begins with TestApp.start, which grants permissions, turns Bluetooth and location on unless told
 * otherwise, and waits for the database; start also saves a PNG of the drawn window.
 */
package com.zalretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalretec.activity.Fr_DeviceList;
import com.zalretec.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The start: also the README's run command, which writes a picture of the window. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        // NATIVE graphics mode makes Robolectric draw real pixels, so the bitmap below holds the
        // window as it looks.
        MainActivity activity = TestApp.start();
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.tV_title)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fL_content) instanceof Fr_DeviceList);
        // A positive group count shows the database has been loaded, not only opened.
        assertTrue(activity.getDbManager().getPgnCount() > 0);
        Dialog overlay = ShadowDialog.getShownDialogs().get(0);   // first the overlay, while the database opens
        // The overlay exists and is hidden again, so the load has finished.
        assertTrue(overlay.findViewById(R.id.tV_dbDots) != null && !overlay.isShowing());
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Resolved against the working directory and printed as an absolute path so the picture is
        // easy to find.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window of the started app: " + png);
    }

    @Test
    public void searchListsUnitsAndUpdatesTheirSignal() {
        MainActivity activity = TestApp.start();
        TestApp.found("S6 BOX v2.1", "00:11:22:33:44:55", -70);
        TestApp.found("ATS-1", "00:11:22:33:44:66", -50);
        TestApp.found("Headset", "00:11:22:33:44:77", -40);
        // The same address again with a stronger signal: its row is updated, not added, so -70
        // becomes -45.
        TestApp.found("S6 BOX v2.1", "00:11:22:33:44:55", -45);
        ListView list = activity.findViewById(android.R.id.list);
        // Two rows: the headset is left out and the repeated address counts once.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        // The advertised name S6 BOX v2.1 is listed as S6 BT Adapter with firmware version 2.1.
        assertEquals("S6 BT Adapter", text(row, R.id.tV_listItemName));
        assertEquals(activity.getString(R.string.selfDiag_unitPass_FWVersion) + " 2.1", text(row, R.id.tV_listItemVersion));
        assertEquals(String.format(activity.getString(R.string.rssi_val), -45), text(row, R.id.tV_listItemRSSI));
        assertEquals("ATS-1", text(list.getChildAt(1), R.id.tV_listItemName));
    }

    @Test
    public void leavingTheListStopsTheSearch() {
        MainActivity activity = TestApp.start();
        // A registered scan callback means the search is running; after a new profile opens, none
        // may remain.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ProfileTest.newProfile(activity, 7);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothLeftOffStopsTheSearch() {
        MainActivity activity = TestApp.start(false);
        // With Bluetooth off the app asks to turn it on; refusing must bring the toast and hide
        // the searching indicator.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        TestApp.idle();
        assertEquals(activity.getString(R.string.bt_toast_notEnabled), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.rL_searching).isShown());
    }

    @Test
    public void languageChangeReloadsTheDatabase() {
        MainActivity activity = TestApp.start();
        // Name of group -2541 in the first language, kept to see the reload change it.
        String english = activity.getDbManager().getPgn((short) -2541).name.local;
        TestApp.drawer(activity, R.string.menu_language);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Language")).getDialog();
        ((RadioButton) dialog.findViewById(R.id.rB_languageRu)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reload runs after the positive button, so the test waits until the name differs.
        TestApp.waitFor(() -> !english.equals(activity.getDbManager().getPgn((short) -2541).name.local));
        // The choice is also saved in the app settings under the Language key.
        assertEquals("ru", Common.loadAppSettings(activity, "Language", ""));
    }

    @Test
    public void helpOpensOnTheFrameworkFragmentManager() {
        MainActivity activity = TestApp.start();
        TestApp.drawer(activity, R.string.menu_help);
        // Help is a framework DialogFragment, so it is found on getFragmentManager, not the
        // support manager.
        android.app.DialogFragment help = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("Help");
        assertTrue(help.getDialog().isShowing());
        assertFalse(activity.isFinishing());
        activity.recreate(); // the activity is made anew, as on a change of theme: the retained help stays shown
        TestApp.idle();
        // help.getActivity now returns the new MainActivity; waiting for its database shows the
        // recreation has finished.
        TestApp.waitFor(() -> ((MainActivity) help.getActivity()).getDbManager() != null);
        assertTrue(help.isAdded() && help.getDialog().isShowing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
