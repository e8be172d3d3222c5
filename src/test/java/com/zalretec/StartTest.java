package com.zalretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import android.app.AlertDialog;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.app.Activity;
import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import com.zalretec.activity.Fr_DeviceList;
import com.zalretec.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The start: also the README's run command, which writes a picture of the window. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        MainActivity activity = TestApp.start();
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.tV_title)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fL_content) instanceof Fr_DeviceList);
        assertTrue(activity.getDbManager().getPgnCount() > 0);
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window of the started app: " + png);
    }

    @Test
    public void searchListsUnitsAndUpdatesTheirSignal() {
        MainActivity activity = TestApp.start();
        found("S6 BOX v2.1", "00:11:22:33:44:55", -70);
        found("ATS-1", "00:11:22:33:44:66", -50);
        found("Headset", "00:11:22:33:44:77", -40);
        found("S6 BOX v2.1", "00:11:22:33:44:55", -45);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("S6 BT Adapter", text(row, R.id.tV_listItemName));
        assertEquals(activity.getString(R.string.selfDiag_unitPass_FWVersion) + " 2.1", text(row, R.id.tV_listItemVersion));
        assertEquals(String.format(activity.getString(R.string.rssi_val), -45), text(row, R.id.tV_listItemRSSI));
        assertEquals("ATS-1", text(list.getChildAt(1), R.id.tV_listItemName));
    }

    @Test
    public void bluetoothLeftOffStopsTheSearch() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = TestApp.start();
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
        String english = activity.getDbManager().getPgn((short) -2541).name.local;
        TestApp.drawer(activity, R.string.menu_language);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Language")).getDialog();
        ((RadioButton) dialog.findViewById(R.id.rB_languageRu)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> !english.equals(activity.getDbManager().getPgn((short) -2541).name.local));
        assertEquals("ru", Common.loadAppSettings(activity, "Language", ""));
    }

    @Test
    public void helpOpensOnTheFrameworkFragmentManager() {
        MainActivity activity = TestApp.start();
        TestApp.drawer(activity, R.string.menu_help);
        android.app.DialogFragment help = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("Help");
        assertTrue(help.getDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    private static void found(String name, String address, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
        TestApp.idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
