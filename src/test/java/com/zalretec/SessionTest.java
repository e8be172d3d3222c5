package com.zalretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zalretec.activity.Fr_DeviceList;
import com.zalretec.activity.MainActivity;
import com.zalretec.activity.fragments_FMs.Fr_SelfDiagnostic;
import com.zalretec.stubs.UnitStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test
    public void connectOverBluetoothShowsTheUnitsPassport() {
        MainActivity activity = TestApp.start();
        // connect returns once a unit screen has a view, so the self-diagnostic screen can be
        // checked at once; its serial number may arrive later, hence the wait below.
        TestApp.connect(activity, "stubs/unit.prf", "S6 BOX v2.1");
        assertTrue(TestApp.shown(activity) instanceof Fr_SelfDiagnostic);
        TestApp.waitFor(() -> TestApp.text(activity, R.id.tV_selfDiag_valSerialNumber).contains("45000123"));
    }

    @Test
    public void aModelTextWithoutItsAccelerometerDigitsConnects() {
        MainActivity activity = TestApp.start();
        UnitStandIn unit = new UnitStandIn("stubs/unit.prf");
        unit.getPGN((short) -2541)[34] = 0;   // model text "45" instead of "45002"
        TestApp.connect(activity, unit, "S6 BOX v2.1");
        // Passes only if the drawer lists the accelerometer screen and it opens: drawer throws
        // when the entry is missing, and show times out otherwise.
        TestApp.show(activity, R.string.FM_Accelerometer);   // firmware 6.12 turns it on
    }

    @Test
    public void connectRemotelyServesTheSameSession() throws IOException {
        MainActivity activity = TestApp.start();
        connectRemotely(activity);
        TestApp.waitFor(() -> TestApp.text(activity, R.id.tV_selfDiag_valSerialNumber).contains("45000123"));
    }

    @Test
    public void aUnitThatStopsAnsweringIsALostLink() throws IOException {
        MainActivity activity = TestApp.start();
        connectRemotely(activity).close();
        TestApp.waitFor(() -> TestApp.shown(activity) instanceof Fr_DeviceList, 60);
        assertEquals(activity.getString(R.string.mes_linkLost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchButtonOnAUnitsScreenLeavesTheSession() {
        MainActivity activity = TestApp.start();
        UnitStandIn unit = TestApp.connect(activity, "stubs/unit.prf", "S6 BOX v2.1");
        activity.findViewById(R.id.button_search).performClick();
        TestApp.waitFor(() -> TestApp.shown(activity) instanceof Fr_DeviceList && !unit.isCommunicating());
    }

    @Test
    public void watchingTheScreensWritesNothing() {
        MainActivity activity = TestApp.start();
        Set<Short> written = ConcurrentHashMap.newKeySet();
        UnitStandIn unit = new UnitStandIn("stubs/unit.prf") {
            @Override
            public synchronized byte[] answer(byte[] request) {
                // Requests longer than nine bytes with 0x3B at byte 5 are recorded by the
                // little-endian 16-bit number in bytes 7 and 8; for example 0x68 and 0xF6 give
                // 0xF668, the short -2456 removed below.
                if (request.length > 9 && request[5] == 0x3B) written.add((short) ((request[7] & 0xFF) | (request[8] << 8)));
                return super.answer(request);
            }
        };
        TestApp.connect(activity, unit, "S6 BOX v2.1");
        for (int screen : new int[]{R.string.FM_DUT, R.string.FM_Interface, R.string.FM_PowerSupply, R.string.FM_OnboardClock,
                R.string.FM_GNSS, R.string.FM_Communicator, R.string.FM_RepGenerator, R.string.FM_EventsRecorder,
                R.string.FM_SimpleReportRecorder, R.string.FM_KTF, R.string.FM_Accelerometer, R.string.FM_SelfDiagnostic}) {
            TestApp.drawer(activity, screen);
            long end = System.currentTimeMillis() + 1000;
            TestApp.waitFor(() -> System.currentTimeMillis() > end);
        }
        written.remove((short) -2456);   // commands are requests to the unit, not settings
        assertEquals(Collections.emptySet(), written);
    }

    @Test
    public void badPortStartsNothing() throws IOException {
        MainActivity activity = TestApp.start();
        // An empty port, a non-number, and 70000, which is above the 65535 limit of TCP ports.
        for (String port : new String[]{"", "port", "70000"}) {
            AlertDialog dialog = remoteDialog(activity, port);
            assertEquals(activity.getString(R.string.err_incorrInput), ShadowToast.getTextOfLatestToast());
            // The dialog staying open shows the input was refused; dismissing it lets the next
            // round open a fresh one.
            assertTrue(dialog.isShowing());
            dialog.dismiss();
        }
    }

    @Test
    public void disconnectBringsBackTheUnitList() {
        MainActivity activity = TestApp.start();
        UnitStandIn unit = TestApp.connect(activity, "stubs/unit.prf", "S6 BOX v2.1");
        assertTrue(unit.isCommunicating());
        TestApp.drawer(activity, R.string.menu_disconnect);
        TestApp.waitFor(() -> TestApp.shown(activity) instanceof Fr_DeviceList && !unit.isCommunicating());
    }

    @Test
    public void lostLinkIsReportedAndTheUnitListComesBack() {
        MainActivity activity = TestApp.start();
        TestApp.connect(activity, "stubs/unit.prf", "S6 BOX v2.1");
        BleGlue.dropLink(TestApp.ADDRESS);
        // 30 seconds, three times waitFor's default, for the app to notice the dropped link.
        TestApp.waitFor(() -> TestApp.shown(activity) instanceof Fr_DeviceList, 30);
        assertEquals(activity.getString(R.string.mes_linkLost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedServiceDiscoveryIsReported() {
        MainActivity activity = TestApp.start();
        BleGlue.attach(TestApp.ADDRESS, new UnitStandIn("stubs/unit.prf"));
        // Set after attach and before the tap, so the discovery of this connect is the one that
        // fails.
        BleGlue.discoveryFails = true;
        TestApp.found("S6 BOX v2.1", TestApp.ADDRESS, -50);
        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestApp.waitFor(() -> activity.getString(R.string.mes_linkLost).equals(ShadowToast.getTextOfLatestToast()));
        // Checked after the toast, so the app must have gone back to the list rather than staying
        // on a unit screen.
        assertTrue(TestApp.shown(activity) instanceof Fr_DeviceList);
    }

    /**
     * Opens the remote dialog from the drawer, types the port and presses the positive button; the
     * dialog is returned so callers can check it still shows.
     */
    private static AlertDialog remoteDialog(MainActivity activity, String port) {
        TestApp.drawer(activity, R.string.menu_remote);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.eT_remotePort)).setText(port);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        return dialog;
    }

    /** The remote-connection dialog with a free port, and the stand-in connecting to it; returns once the unit's first screen shows. */
    private static UnitStandIn connectRemotely(MainActivity activity) throws IOException {
        int port = freePort();
        remoteDialog(activity, String.valueOf(port));
        UnitStandIn unit = new UnitStandIn("stubs/unit.prf");
        unit.connectTcp(port);
        // The view check makes sure the screen has been laid out, not only placed; up to 60
        // seconds are allowed.
        TestApp.waitFor(() -> TestApp.shown(activity) instanceof Fr_SelfDiagnostic && TestApp.shown(activity).getView() != null, 60);
        return unit;
    }

    /**
     * Port 0 lets the system choose a free port; the socket closes on leaving the try, so the port
     * is free again when the app is given it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
