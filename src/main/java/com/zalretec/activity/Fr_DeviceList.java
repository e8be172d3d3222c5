/*
 * Lists nearby Bluetooth LE devices whose advertised names match, scans for a fixed period, and
 * passes the address and name of a tapped row to the hosting MainActivity. A search starts from
 * the activity's search button or from a swipe refresh: initScanning clears the list and calls
 * initBluetooth. initBluetooth checks, in order, the adapter, the Android 12 BLE permissions,
 * whether Bluetooth is on, location permission and the GPS provider. Each check that needs the
 * user's answer stops scanning and re-enters the chain from a launcher or dialog callback.
 * changeScanningStatus is the one switch that flips isScanning, the indicators and the scanner.
 * Scan callbacks post results to the UI thread, where ListItemAdapter removes duplicates by
 * address.
 */
package com.zalretec.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.views.ViewHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Fr_DeviceList extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Requested at runtime from API 23 on; once it is granted, checkLocationEnabled also requires
     * the GPS provider to be on before scanning starts.
     */
    private final String LOCATION_ACCESS = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Both callbacks are created lazily and kept, so the stop call receives the same object that
     * started the scan; the platform matches a running scan by its callback instance.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    /**
     * Mirrors both the running scan and the two indicators. It is set only by
     * changeScanningStatus, except that onCreateView resets it when it builds a new adapter.
     */
    private boolean isScanning;
    /**
     * Carries stopScanRunnable so a scan ends after SEARCH_PERIOD. A manual stop removes the
     * pending runnable, so an old timer cannot cut short a later scan.
     */
    private final Handler stopScanHandler;
    private RelativeLayout search;
    private SwipeRefreshLayout swRL;
    private ListItemAdapter bTUnitNameArrayAdapter;
    /**
     * Backing store of ListItemAdapter; ArrayAdapter's clear and add change this list directly.
     */
    private final ArrayList<ScannedResult> devicesList = new ArrayList<>(0);

    public Fr_DeviceList() {
        stopScanHandler = new Handler();
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fields, the adapter and the scan state across configuration changes.
        // onCreateView depends on this because it builds the adapter only when there is none yet.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // A scan still running when the list leaves the screen is stopped with it.
        changeScanningStatus(false);
        super.onDestroy();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);

        // The title and the search button belong to the activity's layout, not to this view, so
        // they are looked up through the activity. The listener is set again on every view
        // creation.
        if (getActivity() != null) {
            ((TextView) getActivity().findViewById(R.id.tV_title)).setText(R.string.app_name);
            getActivity().findViewById(R.id.tV_title).setSelected(true);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            ImageButton searchButton = getActivity().findViewById(R.id.button_search);
            searchButton.setOnClickListener(v -> initScanning());
        }

        search = view.findViewById(R.id.rL_searching);
        swRL = view.findViewById(R.id.swRL_unitList);
        swRL.setOnRefreshListener(this);

        // Only on first creation, or after the process was restarted. After recreation the kept
        // adapter and isScanning are reused, and the two lines below restore the indicators from them.
        if (bTUnitNameArrayAdapter == null) {
            bTUnitNameArrayAdapter = new ListItemAdapter(getActivity());
            setListAdapter(bTUnitNameArrayAdapter);
            isScanning = false;
            initBluetooth();
        }

        search.setVisibility(isScanning ? View.VISIBLE : View.GONE);
        swRL.setRefreshing(isScanning);

        ((DrawerLayout) requireActivity().findViewById(R.id.dL_main)).closeDrawer(Gravity.START);

        return view;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh takes the same path as the search button; initScanning ignores it while
        // a scan is already running.
        initScanning();
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // When Bluetooth is off, a tap only asks to turn it on and selects nothing.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, MyConst.btConstants.REQUEST_ENABLE_BT);
        } else {
            // Stops the scan before handing over the selection, so later results no longer change
            // the list.
            if (isScanning) changeScanningStatus(false);
            if (bTUnitNameArrayAdapter.getItem(position) != null) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    // Hands over the address and name stored in the row, not the live device
                    // object.
                    mainActivity.deviceSelected(bTUnitNameArrayAdapter.getItem(position).address,
                            bTUnitNameArrayAdapter.getItem(position).name);
                }
            }
        }
    }

    /**
     * Each step that cannot go on yet turns scanning off and returns; the user's answer re-enters
     * here. Example: Bluetooth is off, so the enable request is launched and scanning stops;
     * RESULT_OK calls initBluetooth again, this check passes, and the location check follows.
     */
    private void initBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Is Bluetooth supported on this device?
        if (mBluetoothAdapter == null) {
            // Without a Bluetooth adapter nothing in this screen can work, so the hosting activity
            // is finished.
            Common.showToast(getActivity(), R.string.bt_notAvailable, Toast.LENGTH_LONG);
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        // Permissions for BLE
        if (!checkBle12Permissions()) {
            // checkBle12Permissions has already opened a dialog or a request; its answer either
            // calls initBluetooth again or shows the denial dialog.
            changeScanningStatus(false);
            return;
        }
        // Is Bluetooth turned on?
        if (!mBluetoothAdapter.isEnabled()) {
            // Scanning stays off until bluetoothOnLauncher receives the result.
            bluetoothOnLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            changeScanningStatus(false);
        } else {
            // Location permission is checked before the search starts
            if (Build.VERSION.SDK_INT >= 23)
                checkLocationPermission();
            else
                changeScanningStatus(true);
        }
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created. RESULT_OK restarts the check chain; any other code shows a toast
     * and leaves scanning off.
     */
    private final ActivityResultLauncher<Intent> bluetoothOnLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != AppCompatActivity.RESULT_OK) {
                    Common.showToast(getActivity(), R.string.bt_toast_notEnabled, Toast.LENGTH_LONG);
                    changeScanningStatus(false);
                } else {
                    initBluetooth();
                }
            });

    /**
     * The guard keeps a second tap during a scan from clearing the list mid-scan. Otherwise the
     * host is asked to disconnect and old rows, with their stale RSSI, are removed before the new
     * search. The cast assumes the host is MainActivity.
     */
    private void initScanning() {
        if (!isScanning) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).disconnect();

            // clear data
            bTUnitNameArrayAdapter.clear();
            // setup bT search
            initBluetooth();
        }
    }

    /**
     * Acts only on a real change. Calling it with false while idle does nothing, so the many false
     * calls in the checks never stop a scan that was never started. Calling it with true twice
     * neither posts a second timer nor starts a second scan.
     */
    private void changeScanningStatus(boolean isSearchingEnabled) {
        if (isScanning != isSearchingEnabled) {
            isScanning = isSearchingEnabled;
            search.setVisibility(isSearchingEnabled ? View.VISIBLE : View.GONE);
            swRL.setRefreshing(isSearchingEnabled);

            scanLeDevice(isScanning);
        }
    }

    /**
     * Fires after SEARCH_PERIOD and does nothing when the fragment is no longer attached to an
     * activity.
     */
    private final Runnable stopScanRunnable = () -> {
        if (getActivity() != null) {
            changeScanningStatus(false);
        }
    };

    /**
     * LOLLIPOP is API 21: from there on BluetoothLeScanner is used, and below it the deprecated
     * adapter-level scan is used.
     */
    private void scanLeDevice(final boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            scanLeDevice21(enable);
        else
            scanLeDevice18(enable);
    }

    @SuppressWarnings("deprecation")
    private void scanLeDevice18(final boolean enable) {
        // When Common.checkScanPermission fails, no scan is started or stopped, although
        // changeScanningStatus has already switched the flag and the indicators.
        if (Common.checkScanPermission(getActivity())) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                stopScanHandler.postDelayed(stopScanRunnable, MyConst.Const.SEARCH_PERIOD);
                mBluetoothAdapter.startLeScan(getLeScanCallback());
            } else {
                // Cancels the timer first, then stops with the same cached callback.
                stopScanHandler.removeCallbacks(stopScanRunnable);
                mBluetoothAdapter.stopLeScan(getLeScanCallback());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scanLeDevice21(final boolean enable) {
        if (Common.checkScanPermission(getActivity())) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Starting and stopping both go through getScanCallback, which returns one cached
            // instance.
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                stopScanHandler.postDelayed(stopScanRunnable, MyConst.Const.SEARCH_PERIOD);
                // Scan without any service filter
                mBluetoothAdapter.getBluetoothLeScanner().startScan(getScanCallback());
            } else {
                // getBluetoothLeScanner returns null while Bluetooth is off. The stop, and the
                // removal of the timer, happen only when a scanner is available.
                if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    stopScanHandler.removeCallbacks(stopScanRunnable);
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(getScanCallback());
                }
            }
        }
    }

    /**
     * Does nothing when detached. When permission is missing, scanning is turned off first,
     * because the answer arrives later through the launcher or the rationale dialog.
     */
    private void checkLocationPermission() {
        Activity act = getActivity();
        if (act != null) {
            if (ContextCompat.checkSelfPermission(act, LOCATION_ACCESS) == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                checkLocationEnabled();
            } else {
                // true when the system advises explaining the request first, so the rationale
                // dialog is shown before the request.
                if (shouldShowRequestPermissionRationale(LOCATION_ACCESS)) {
                    changeScanningStatus(false);
                    createDialogLocationPermission();
                } else {
                    changeScanningStatus(false);
                    requestLocationPermissionLauncher.launch(LOCATION_ACCESS);
                }
            }
        }
    }

    /**
     * Returns true below Android 12 (S) or when detached. From S on, it returns true only when
     * both SCAN and CONNECT are granted. Otherwise it opens a rationale dialog or a request and
     * returns false, so callers treat false as waiting for the user's answer.
     */
    private boolean checkBle12Permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getActivity() != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // both permissions were granted
                return true;
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                    createDialogConnectPermission();
                } else {
                    // request permissions
                    requestBlePermissionsLauncher.launch(Common.ANDROID_12_BLE_PERMISSIONS);
                }
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Scanning starts only when the GPS provider is enabled. Otherwise a dialog offers the
     * location settings, and neither answer starts scanning from here.
     */
    private void checkLocationEnabled() {
        if (getActivity() != null) {
            LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (locManager != null) {
                if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    changeScanningStatus(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.gps_disabled));
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            getString(R.string.default_buttonYes),
                            (dialog, id) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
                    builder.setNegativeButton(
                            getString(R.string.default_buttonNo),
                            (dialog, id) -> {
                                Common.showToast(getActivity(), R.string.gps_toast_notEnabled, Toast.LENGTH_LONG);
                                dialog.cancel();
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    changeScanningStatus(true);
                }
            }
        }
    }

    /**
     * Granted leads on to the GPS check; denied shows the denial dialog, whose dismissal keeps
     * scanning off.
     */
    private final ActivityResultLauncher<String> requestLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    checkLocationEnabled();
                } else {
                    createDialogLocationPermissionDeny();
                }
            });

    /**
     * A single false value in the permission map counts as denial. An empty map leaves
     * isAllGranted true, so initBluetooth runs and checks both permissions again itself.
     */
    private final ActivityResultLauncher<String[]> requestBlePermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> {
                boolean isAllGranted = true;
                for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                    if (!entry.getValue()) {
                        isAllGranted = false;
                        break;
                    }
                }
                if (isAllGranted) {
                    initBluetooth();
                } else {
                    createDialogBle12PermissionsDeny();
                }
            });

    /**
     * Handles the older requestPermissions callback for PERMISSION_REQUEST_LOCATION. An empty
     * grantResults array, as from a cancelled request, is treated as denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MyConst.Const.PERMISSION_REQUEST_LOCATION) {
            // check if request is cancelled
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationEnabled();
            } else {
                createDialogLocationPermissionDeny();
            }
        }
    }

    /**
     * Built once and cached. Each result is posted with runOnUiThread, so the adapter and its
     * backing list change only on the main thread.
     */
    private ScanCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    final BluetoothDevice device = result.getDevice();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> bTUnitNameArrayAdapter.add(device, result.getRssi()));
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Each result in a batch is added separately; repeated addresses merge into
                    // one row in add.
                    for (ScanResult result : results) {
                        final BluetoothDevice device = result.getDevice();
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> bTUnitNameArrayAdapter.add(device, result.getRssi()));
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> changeScanningStatus(false));
                }
            };
        }
        return scanCallback;
    }

    @SuppressWarnings("deprecation")
    private BluetoothAdapter.LeScanCallback getLeScanCallback() {
        // The lambda is stored, so stopLeScan receives the same instance that startLeScan used.
        if (leScanCallback == null) {
            leScanCallback = (device, rssi, scanRecord) -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> bTUnitNameArrayAdapter.add(device, rssi));
                }
            };
        }
        return leScanCallback;
    }

    /**
     * OK sends the location permission request; Cancel goes straight to the denial dialog.
     */
    private void createDialogLocationPermission() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
            builder.setTitle(getString(R.string.gps_permission_dialog_title));
            builder.setMessage(getString(R.string.gps_permission_dialog_message));
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();
                requestLocationPermissionLauncher.launch(LOCATION_ACCESS);
            });
            builder.setNegativeButton(R.string.default_buttonCancel, (dialog, which) -> {
                dialog.dismiss();
                createDialogLocationPermissionDeny();
            });
            builder.show();
        }
    }

    /**
     * Every way of closing this dialog ends in changeScanningStatus(false); the OK button has no
     * listener of its own and only closes it.
     */
    private void createDialogLocationPermissionDeny() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
            builder.setTitle(getString(R.string.permissionNotGranted));
            builder.setMessage(getString(R.string.gps_permission_dialog_message_deny));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(dialog -> changeScanningStatus(false));
            // show dialog
            builder.show();
        }
    }

    /**
     * Same flow as the location rationale, but for both Android 12 BLE permissions at once.
     */
    private void createDialogConnectPermission() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
            builder.setTitle(getString(R.string.ble_permission_dialog_title));
            builder.setMessage(getString(R.string.ble_permission_dialog_message));
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();
                requestBlePermissionsLauncher.launch(Common.ANDROID_12_BLE_PERMISSIONS);
            });
            builder.setNegativeButton(R.string.default_buttonCancel, (dialog, which) -> {
                dialog.dismiss();
                createDialogBle12PermissionsDeny();
            });
            builder.show();
        }
    }

    /**
     * Closing the dialog, by OK or otherwise, turns scanning off.
     */
    private void createDialogBle12PermissionsDeny() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
            builder.setTitle(getString(R.string.permissionNotGranted));
            builder.setMessage(getString(R.string.ble_permission_dialog_message_deny));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(dialog -> changeScanningStatus(false));
            // show dialog
            builder.show();
        }
    }

    /**
     * One row: the advertised name, the address that identifies the device when duplicates are
     * merged, and the latest RSSI, which add overwrites in place.
     */
    private static class ScannedResult {
        String name;
        String address;
        int rssi;

        private ScannedResult(String name, String address, int rssi) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
        }
    }

    /**
     * An inner class, so it can use getActivity, checkBle12Permissions and devicesList as its
     * storage.
     */
    private class ListItemAdapter extends ArrayAdapter<ScannedResult> {
        private ListItemAdapter(Context context) {
            super(context, R.layout.item_device_list, devicesList);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            // Reuses a recycled row and inflates a new one only when none is given.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_device_list, parent, false);

            ScannedResult item = getItem(position);
            // A row is filled only for an item with a non-empty name while the fragment is
            // attached.
            if (item != null && getActivity() != null && item.name != null && item.name.length() > 0) {
                //check if it is adapter or S6 unit
                if (item.name.contains("S6 BOX")) {
                    //Adapter attached to unit
                    ViewHandler.textViewSetText(convertView.findViewById(R.id.tV_listItemName), "S6 BT Adapter");
                    // parse FW version
                    String fwVersion = item.name.equals("S6 BOX") ? "1.6" : item.name.replace("S6 BOX", "").replace("v", "").replace(" ", "");
                    ViewHandler.textViewSetText(convertView.findViewById(R.id.tV_listItemVersion),
                            String.format(Locale.US, "%s %s", getActivity().getResources().
                                    getString(R.string.selfDiag_unitPass_FWVersion), fwVersion));
                    ViewHandler.setVisibility(convertView.findViewById(R.id.tV_listItemVersion), true);
                } else {
                    //S6 unit without adapter
                    ViewHandler.textViewSetText(convertView.findViewById(R.id.tV_listItemName), item.name);
                    // Other names are shown as they are, and the version line is hidden because a
                    // recycled row may still show one.
                    ViewHandler.setVisibility(convertView.findViewById(R.id.tV_listItemVersion), false);
                }
                ViewHandler.textViewSetText(convertView.findViewById(R.id.tV_listItemAddress), item.address);
                // rssi_val is formatted in the default locale with the integer RSSI.
                ViewHandler.textViewSetText(convertView.findViewById(R.id.tV_listItemRSSI),
                        String.format(getContext().getString(R.string.rssi_val), item.rssi));
            }
            return convertView;
        }

        /**
         * Inserts a new row or updates an existing one. Example: "S6 BOX v1.7" seen at -60 and
         * then at -55 leaves one row showing -55. "ATS-12" is rejected because "ATS-1" must match
         * the whole name.
         */
        public void add(BluetoothDevice device, int rssi) {
            // do this only if the BLE permissions are granted
            if (checkBle12Permissions()) {
                //Adds only devices named "S6 BOX..." (adapter) or "ATS-1" (unit)
                String deviceName = device.getName();
                if (deviceName != null && (deviceName.contains("S6 BOX") || deviceName.equals("ATS-1"))) {
                    // check if device is already in list, if not add it
                    boolean wasNotInList = true;
                    // Linear search by address. A match updates the RSSI in place and needs
                    // notifyDataSetChanged to redraw, since no add takes place.
                    for (int i = 0; i < getCount(); i++) {
                        ScannedResult item = getItem(i);
                        if (device.getAddress().equals(item.address)) {
                            item.rssi = rssi;
                            notifyDataSetChanged();
                            wasNotInList = false;
                            break;
                        }
                    }
                    if (wasNotInList) {
                        // ArrayAdapter.add appends to devicesList and refreshes the list by
                        // itself.
                        super.add(new ScannedResult(device.getName(), device.getAddress(), rssi));
                    }
                }
            }
        }
    }
}
