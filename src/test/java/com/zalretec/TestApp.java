package com.zalretec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalretec.activity.fragments_FMs.FrBase;
import com.zalretec.stubs.UnitStandIn;
import android.widget.ListView;

import com.zalretec.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app as a user would and drives its main looper.
 */
public final class TestApp {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static MainActivity last;
    private static ActivityController<MainActivity> controller;

    private TestApp() {
    }

    /** Starts MainActivity, Bluetooth and location on and allowed, and waits for the database and the unit list. */
    public static MainActivity start() {
        return start(true);
    }

    public static MainActivity start(boolean bluetoothOn) {
        if (last != null) last.disconnect();   // ends the session of the test before
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        last = activity;
        waitFor(() -> activity.getDbManager() != null);
        idle();
        return activity;
    }

    /** The user turns the screen of the activity started last. */
    public static void turn() {
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10);
    }

    public static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** A device the running scan finds. */
    public static void found(String name, String address, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
        idle();
    }

    /**
     * The user taps a found device whose link leads to the stand-in with this data file; returns once the
     * unit's first screen shows.
     */
    public static UnitStandIn connect(MainActivity activity, String dataFile, String name) {
        return connect(activity, new UnitStandIn(dataFile), name);
    }

    public static UnitStandIn connect(MainActivity activity, UnitStandIn unit, String name) {
        BleGlue.attach(ADDRESS, unit);
        found(name, ADDRESS, -50);
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (ADDRESS.equals(((TextView) list.getChildAt(i).findViewById(R.id.tV_listItemAddress)).getText().toString()))
                list.performItemClick(list.getChildAt(i), i, i);
        waitFor(() -> shown(activity) instanceof FrBase && shown(activity).getView() != null);
        return unit;
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fL_content);
    }

    /** Robolectric's own TabHost shadows make no tab views and find no TabWidget outside an activity: the real ones run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** In the shown FileSelector, types the name to save or taps the listed file to load, then presses save/load. */
    public static void chooseFile(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView files = dialog.findViewById(R.id.fileList);
        if (dialog.findViewById(R.id.eT_fileName).getVisibility() == View.VISIBLE)
            ((TextView) dialog.findViewById(R.id.eT_fileName)).setText(name);
        else
            for (int i = 0; i < files.getAdapter().getCount(); i++)
                if (name.equals(shadowOf(files.getAdapter().getView(i, null, files)).innerText().trim()))
                    files.performItemClick(null, i, files.getAdapter().getItemId(i));
        dialog.findViewById(R.id.fileSaveLoad).performClick();
        idle();
    }

    /** Clicks the drawer entry with this title (R.string.menu_* or a screen's R.string.FM_*). */
    public static void drawer(MainActivity activity, int title) {
        ListView list = activity.findViewById(R.id.lV_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (activity.getString(title).equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no drawer entry " + activity.getString(title));
    }

    /** Opens the screen with this drawer title and waits until it shows. */
    public static void show(MainActivity activity, int title) {
        drawer(activity, title);
        waitFor(() -> shown(activity).getView() != null && activity.getString(title).equals(text(activity, R.id.tV_title)));
    }

    /** Joins the stand-in with this data file as a found "S6 BOX v2.1" and opens the screen with this drawer title. */
    public static UnitStandIn open(MainActivity activity, String dataFile, int title) {
        UnitStandIn unit = connect(activity, dataFile, "S6 BOX v2.1");
        show(activity, title);
        return unit;
    }

    /** Clicks the view with this id in the activity started last. */
    public static void click(int id) {
        last.findViewById(id).performClick();
        idle();
    }

    /** Types into a field and leaves it, which commits the field. */
    public static void type(android.widget.EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
        idle();
    }

    /** Types into the field with this id in the activity started last and leaves it. */
    public static void enter(int id, String text) {
        type(last.findViewById(id), text);
    }

    /** Shows the tab with this index of the TabHost with this id in the activity started last. */
    public static void tab(int host, int index) {
        ((TabHost) last.findViewById(host)).setCurrentTab(index);
        idle();
    }
}
