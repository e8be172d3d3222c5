/*
 * Runs a session with a unit reached either over Bluetooth or through a TCP server that the unit
 * connects to, and edits the unit's configuration profile online or offline. A link result arrives
 * through linkCallback and starts a Protocol. The session result triggers a passport read,
 * initUnit builds the screens and the profile's PGN list, loadProfileFromUnit reads those PGNs,
 * and startWork shows the first screen. workState decides how each reply in onResponse is used,
 * and pendingReplies counts the replies still awaited by a load, write or print batch. Protocol
 * and link callbacks are posted to the main thread, and each posted block first checks protocol,
 * so replies that arrive after disconnect() has cleared it are dropped. Every state change
 * rebuilds the drawer through onWorkStateChanged.
 */
package com.zalretec.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.activity.fragments_FMs.FrBase;
import com.zalretec.activity.fragments_FMs.Fr_ATS;
import com.zalretec.activity.fragments_FMs.Fr_Accelerometer;
import com.zalretec.activity.fragments_FMs.Fr_Communicator;
import com.zalretec.activity.fragments_FMs.Fr_DUT;
import com.zalretec.activity.fragments_FMs.Fr_EventsRecorder;
import com.zalretec.activity.fragments_FMs.Fr_GNSS;
import com.zalretec.activity.fragments_FMs.Fr_Interface;
import com.zalretec.activity.fragments_FMs.Fr_KFT;
import com.zalretec.activity.fragments_FMs.Fr_OnboardClock;
import com.zalretec.activity.fragments_FMs.Fr_PowerSupply;
import com.zalretec.activity.fragments_FMs.Fr_RepGenerator;
import com.zalretec.activity.fragments_FMs.Fr_SelfDiagnostic;
import com.zalretec.activity.fragments_FMs.Fr_SimpleReportRecorder;
import com.zalretec.communication.BLECommunicator;
import com.zalretec.communication.CommunicationCallback;
import com.zalretec.communication.Communicator;
import com.zalretec.communication.InternetCommunicator;
import com.zalretec.communication.Protocol;
import com.zalretec.communication.ServiceConst;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.dialogs.FileSelector;
import com.zalretec.dialogs.HelpDialogFragment;
import com.zalretec.dialogs.LanguageDialogFragment;
import com.zalretec.dialogs.LoadingDialogFragment;
import com.zalretec.dialogs.ProgressDialogFragment;
import com.zalretec.myclasses.Profile;
import com.zalretec.myclasses.ProfilePrinter;
import com.zalretec.myclasses.Unit;
import com.zalretec.myclasses.WorkState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import static com.zalretec.data.DB_S6.PGN.PGN_REPORT_FORMAT;
import static com.zalretec.data.DB_S6.PGN.PGN_UNIT_PASSPORT;

/**
 * The hub: loads the parameter database, keeps the unit list, the session with a unit, the profile and
 * the drawer with the unit's screens.
 */
public class MainActivity extends AppCompatActivity implements WorkState.OnWorkStateChangeListener,
        Profile.ChangeProfileListener, Protocol.Listener {
    /**
     * Bytes sent per FW_WRITE step. A 300-byte image goes out in 3 blocks of 128, 128 and 44
     * bytes.
     */
    private static final int FW_BLOCK_SIZE = 128;

    /**
     * Null until loadDataBase's worker finishes. It is assigned only once loading is complete, so
     * other code never sees a half-loaded manager, and a language change replaces it as a whole.
     */
    private DBManager dbManager;
    /**
     * This activity is its listener, so every state change rebuilds the drawer.
     */
    private final WorkState workState = new WorkState();
    /**
     * The one profile kept for the activity's life. It is reset by disconnect and createScreens,
     * never replaced.
     */
    private final Profile profile = new Profile();
    /**
     * Set on successful authorization or in openOffline. Whenever screens is non-empty it has been
     * set, which updateDrawer and askToLeave rely on.
     */
    private Unit unit;
    private Communicator communicator;
    /**
     * Non-null only while a link is up. Most checks treat a null protocol as being offline or as a
     * closed session.
     */
    private Protocol protocol;
    /**
     * Addresses passed to Protocol.startSession: only the ATS address, one typed-in address, or
     * the whole search list.
     */
    private byte[] unitAddresses;
    /**
     * Fragments for the current unit, built in createScreens and reused when the drawer switches
     * between them. An empty list means no unit is open.
     */
    private final ArrayList<FrBase> screens = new ArrayList<>(0);
    private Fragment shownFragment;
    /**
     * Replaced by each showProgress. onResponse and the firmware worker increment whichever dialog
     * was current when their batch started.
     */
    private ProgressDialogFragment progressDialog;
    /**
     * Collects the data for printProfile: live reads first, then the profile's data in
     * finishPrint.
     */
    private ProfilePrinter printer;
    /**
     * Replies still awaited by the current load, write or print batch. Each reply in those states
     * decrements it, and the batch finishes at zero.
     */
    private int pendingReplies;
    /**
     * Set by any write reply that is not ok. One failure marks the whole batch as failed.
     */
    private boolean writeFailed;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private DrawerLayout drawer;
    /**
     * drawerIds[i] is the nav id of drawer row i. addDrawerItem keeps it in step with
     * drawerAdapter.
     */
    private final ArrayList<Integer> drawerIds = new ArrayList<>(0);
    private ArrayAdapter<String> drawerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Listeners are set before any state change, so the first change already reaches the
        // drawer and profile handlers.
        workState.setListener(this);
        profile.setListener(this);
        drawer = findViewById(R.id.dL_main);
        ListView drawerList = findViewById(R.id.lV_drawer);
        drawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener((parent, view, position, id) -> onDrawerItem(drawerIds.get(position)));
        findViewById(R.id.button_menu).setOnClickListener(v -> drawer.openDrawer(Gravity.START));
        // With no unit and no link this lists search, remote, new profile, open profile, language
        // and help.
        updateDrawer();
        // The first load ends by showing the device list.
        loadDataBase(false);
    }

    public DBManager getDbManager() {
        return dbManager;
    }

    /**
     * Loads the database on a worker thread with the saved language, or the device default. A
     * progress dialog sized by the PGN count tracks loadToMemPGN.
     */
    public void loadDataBase(boolean languageChanged) {
        final String lang = Common.loadAppSettings(this, "Language", Common.getDefaultLang());
        final LoadingDialogFragment loading = new LoadingDialogFragment();
        loading.show(getSupportFragmentManager(), LoadingDialogFragment.LOADING_DIALOG_TAG);
        new Thread(() -> {
            final DBManager m = new DBManager();
            m.startDataBaseLoading(getApplicationContext(), lang);
            m.initLinkTables();
            final int count = m.getPgnCount();
            // This post is queued before the one that follows the loading, so the dialog is shown
            // before it is dismissed.
            ui.post(() -> {
                loading.dismiss();
                progressDialog = new ProgressDialogFragment(count);
                progressDialog.show(getSupportFragmentManager(), (byte) 0, ProgressDialogFragment.PROGRESS_DIALOG_TAG);
            });
            // With a count of 0, loading is skipped and the dialog is simply dismissed.
            if (count > 0) m.loadToMemPGN(0, count, ui, () -> progressDialog.incrementProgress());
            ui.post(() -> {
                progressDialog.dismiss();
                dbManager = m;
                // The first load opens the device list. After a language change the current screen
                // stays and re-applies its texts and profile data, but only a unit screen whose
                // view exists.
                if (!languageChanged) showFragment(new Fr_DeviceList());
                else if (shownFragment instanceof FrBase && shownFragment.getView() != null) {
                    ((FrBase) shownFragment).setLocaleText(shownFragment.getView());
                    ((FrBase) shownFragment).showProfileData();
                }
            });
        }).start();
    }

    /**
     * Clearing the protocol queue drops requests that the previous screen queued but that were not
     * yet sent.
     */
    private void showFragment(Fragment fragment) {
        shownFragment = fragment;
        if (protocol != null) protocol.clearQueue();
        // On a unit's screen the title's search button leaves the session, as the drawer's entry does.
        if (fragment instanceof FrBase) findViewById(R.id.button_search).setOnClickListener(v -> askToLeave());
        // commitAllowingStateLoss lets posted callbacks swap fragments after the activity's state
        // is saved without an IllegalStateException.
        getSupportFragmentManager().beginTransaction().replace(R.id.fL_content, fragment).commitAllowingStateLoss();
    }

    /**
     * Rebuilds the whole menu. For a Bluetooth session with a non-ATS unit it lists the screens,
     * then search, open, save, print, write, firmware update, disconnect, language and help.
     */
    private void updateDrawer() {
        drawerIds.clear();
        drawerAdapter.clear();
        // ats is evaluated only when screens is non-empty, so unit is not null when isATS is
        // called.
        boolean online = protocol != null, open = !screens.isEmpty(), ats = open && unit.isATS();
        for (FrBase screen : screens)
            addDrawerItem(screen.navItemID, ats ? R.string.FM_ATS : screenTitle(screen.navItemID));
        addDrawerItem(R.id.nav_search, R.string.menu_search);
        if (!online) {
            addDrawerItem(R.id.nav_remote, R.string.menu_remote);
            addDrawerItem(R.id.nav_newProfile, R.string.menu_newProfile);
        }
        // ATS units never offer profile file operations.
        if (!ats) addDrawerItem(R.id.nav_openProfile, R.string.menu_openProfile);
        if (open && !ats) {
            addDrawerItem(R.id.nav_saveProfile, R.string.menu_saveProfile);
            addDrawerItem(R.id.nav_printProfile, R.string.menu_printProfile);
        }
        // Writing and firmware update need both an open unit and a live link.
        if (open && online) {
            if (!ats) addDrawerItem(R.id.nav_writeProfile, R.string.menu_writeProfile);
            addDrawerItem(R.id.nav_fwUpdate, R.string.menu_fwUpdate);
        }
        if (open || online) addDrawerItem(R.id.nav_disconnect, R.string.menu_disconnect);
        addDrawerItem(R.id.nav_language, R.string.menu_language);
        addDrawerItem(R.id.nav_help, R.string.menu_help);
    }

    private void addDrawerItem(int id, int title) {
        drawerIds.add(id);
        drawerAdapter.add(getString(title));
    }

    /**
     * Any id not matched above gets R.string.FM_Interface.
     */
    private int screenTitle(int navItemID) {
        if (navItemID == R.id.nav_selfDiagnostic) return R.string.FM_SelfDiagnostic;
        if (navItemID == R.id.nav_onboardClock) return R.string.FM_OnboardClock;
        if (navItemID == R.id.nav_dut) return R.string.FM_DUT;
        if (navItemID == R.id.nav_gnss) return R.string.FM_GNSS;
        if (navItemID == R.id.nav_communicator) return R.string.FM_Communicator;
        if (navItemID == R.id.nav_rep_generator) return R.string.FM_RepGenerator;
        if (navItemID == R.id.nav_powerSupply) return R.string.FM_PowerSupply;
        if (navItemID == R.id.nav_simpleReportRecorder) return R.string.FM_SimpleReportRecorder;
        if (navItemID == R.id.nav_ktf) return R.string.FM_KTF;
        if (navItemID == R.id.nav_eventRecorder) return R.string.FM_EventsRecorder;
        if (navItemID == R.id.nav_accelerometer) return R.string.FM_Accelerometer;
        return R.string.FM_Interface;
    }

    /**
     * Screen ids are checked first, so a screen row shows its stored fragment. Every other id
     * dispatches to an action, and search and disconnect both go through askToLeave.
     */
    private void onDrawerItem(int id) {
        drawer.closeDrawer(Gravity.START);
        for (FrBase screen : screens)
            if (screen.navItemID == id) {
                showFragment(screen);
                return;
            }
        if (id == R.id.nav_search || id == R.id.nav_disconnect) askToLeave();
        else if (id == R.id.nav_remote) createDialogGetRemoteConnectionParams();
        else if (id == R.id.nav_newProfile) createDialogNewProfile();
        else if (id == R.id.nav_openProfile) selectFile(FileSelector.FileOperation.LOAD, ".prf", this::openProfile);
        else if (id == R.id.nav_saveProfile) selectFile(FileSelector.FileOperation.SAVE, ".prf", this::saveProfile);
        else if (id == R.id.nav_writeProfile) writeProfile(WorkState.WS_SAVING_PROFILE);
        else if (id == R.id.nav_printProfile) printProfile();
        else if (id == R.id.nav_fwUpdate) selectFile(FileSelector.FileOperation.LOAD, ".bin", this::confirmFWUpdate);
        else if (id == R.id.nav_language) new LanguageDialogFragment().show(getSupportFragmentManager(), "Language");
        else if (id == R.id.nav_help) new HelpDialogFragment().show(getFragmentManager(), "Help");
    }

    /**
     * Opens a FileSelector in the app's external files directory. The listener receives the chosen
     * path.
     */
    private void selectFile(FileSelector.FileOperation operation, String filter, FileSelector.OnHandleFileListener listener) {
        new FileSelector(this, operation, listener, Common.getFileLocation(this), "", filter).show();
    }

    /**
     * Leaving a session with unsaved profile changes asks whether to write them to the unit first.
     */
    private void askToLeave() {
        // Asks only when a session is live, the profile has changed and the unit is not ATS.
        // Answering yes writes in the QUIT state, and profileWritten then closes the session.
        if (protocol != null && profile.isChanged() && !unit.isATS()) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle))
                    .setMessage(R.string.mes_saveProfileQuestion)
                    .setPositiveButton(R.string.default_buttonYes, (d, w) -> writeProfile(WorkState.WS_SAVING_PROFILE_QUIT))
                    .setNegativeButton(R.string.default_buttonNo, (d, w) -> closeSession())
                    .show();
        } else
            closeSession();
    }

    /**
     * Always disconnects, and replaces the shown fragment with the device list unless the list is
     * already shown.
     */
    private void closeSession() {
        disconnect();
        if (!(shownFragment instanceof Fr_DeviceList)) showFragment(new Fr_DeviceList());
    }

    /**
     * Any earlier session is closed first. A device named "ATS-1" limits the search to the ATS
     * address.
     */
    public void deviceSelected(String address, String name) {
        disconnect();
        unitAddresses = "ATS-1".equals(name) ? new byte[]{MyConst.Const.S6_ADDR_ATS} : unitSearchList();
        BLECommunicator ble = new BLECommunicator(this, linkCallback);
        communicator = ble;
        workState.setWorkState(WorkState.WS_BT_ADAPTER_CONNECT);
        // When connect returns false, the failure is handled at once. communicator is already set,
        // so linkLost shows a message and closes the session.
        if (!ble.connect(address)) onLinkResult(ServiceConst.RESULT_BLE_CONNECTION_FAILED);
    }

    /**
     * Returns unitSAList followed by unitSAListExt. Lists of 3 and 2 addresses give 5, with the
     * extension at indices 3 and 4.
     */
    private byte[] unitSearchList() {
        byte[] list = Arrays.copyOf(MyConst.Const.unitSAList, MyConst.Const.unitSAList.length + MyConst.Const.unitSAListExt.length);
        System.arraycopy(MyConst.Const.unitSAListExt, 0, list, MyConst.Const.unitSAList.length, MyConst.Const.unitSAListExt.length);
        return list;
    }

    private final CommunicationCallback linkCallback = new CommunicationCallback() {
        @Override
        public void onCommunicationResult(int the_status) {
            // Results are posted so that onLinkResult always runs on the main thread.
            ui.post(() -> onLinkResult(the_status));
        }
    };

    private void onLinkResult(int result) {
        switch (result) {
            case ServiceConst.RESULT_BLE_CHARACTERISTICS_FOUND:
            case ServiceConst.RESULT_INT_CONNECTED:
                // A ready Bluetooth link and an accepted TCP connection both start the protocol
                // session. The second argument is true only for the internet link.
                workState.setWorkState(WorkState.WS_UNIT_SEARCHING);
                protocol = new Protocol(communicator, communicator instanceof InternetCommunicator, this);
                protocol.startSession(unitAddresses);
                break;
            case ServiceConst.RESULT_BLE_RECONNECT:
                workState.setWorkState(WorkState.WS_RECONNECT);
                break;
            case ServiceConst.RESULT_BLE_RECONNECT_SUCCESS:
                // A successful reconnect returns to the state held before WS_RECONNECT.
                workState.setPreviousWorkState();
                break;
            case ServiceConst.RESULT_INT_WAITING_CONNECT:
                workState.setWorkState(WorkState.WS_INTERNET_CONNECT);
                Common.showToast(this, R.string.mes_waitingUnit, Toast.LENGTH_LONG);
                break;
            case ServiceConst.RESULT_INT_CONNECTION_TIMEOUT:
                linkLost(R.string.mes_connectionTimeout);
                break;
            case ServiceConst.RESULT_INT_CONNECTION_ERROR:
                linkLost(errorMessage(MyConst.errCodes.ERR_TCP_SERVER_START));
                break;
            case ServiceConst.RESULT_BLE_CONNECTION_FAILED:
            case ServiceConst.RESULT_BLE_DISCONNECTED:
                // When communicator is null, as after disconnect(), the event is ignored.
                if (communicator != null) linkLost(R.string.mes_linkLost);
                break;
        }
    }

    private void linkLost(int message) {
        Common.showToast(this, message, Toast.LENGTH_LONG);
        closeSession();
    }

    /**
     * References are captured so the worker stops the old session while the fields are cleared at
     * once on the main thread.
     */
    public void disconnect() {
        // The session ends with stop communication, then the link closes.
        final Protocol session = protocol;
        final Communicator link = communicator;
        new Thread(() -> {
            if (session != null) session.stopSession();
            if (link != null) link.disconnect();
        }).start();
        // From here on, posted callbacks see a null protocol and return without acting.
        protocol = null;
        communicator = null;
        screens.clear();
        profile.reset();
        // Only a dialog that is still showing is dismissed.
        if (progressDialog != null && progressDialog.getProgressStatus()) progressDialog.dismiss();
        workState.setWorkState(WorkState.WS_DISCONNECT_COMMUNICATION);
        updateDrawer();
    }

    /**
     * OK of the remote-connection dialog: the port starts the server that the unit connects to; the unit
     * address may be left empty to search the unit list. Login and password are kept with the port when the
     * box is ticked.
     */
    public void startRemoteConnection(EditText port, EditText address, EditText login, EditText password, CheckBox remember, AlertDialog dialog, View view) {
        // unitAddress stays 0 when the field is empty, and 0 means search the whole list.
        int serverPort, unitAddress = 0;
        try {
            serverPort = Integer.parseInt(port.getText().toString().trim());
            if (address.getText().length() > 0) unitAddress = Integer.parseInt(address.getText().toString().trim());
        } catch (NumberFormatException e) {
            // A bad number in either field sets the port to -1, which fails the range check below.
            // The port "abc" or the address "300" both end in the input-error toast.
            serverPort = -1;
        }
        if (serverPort < InternetCommunicator.SERVER_PORT_MIN || serverPort > InternetCommunicator.SERVER_PORT_MAX
                || unitAddress < 0 || unitAddress > 255) {
            Common.showToast(this, errorMessage(MyConst.errCodes.ERR_INCORR_INPUT), Toast.LENGTH_LONG);
            return;
        }
        // Login and password are stored only when the box is ticked.
        if (remember.isChecked()) {
            Common.saveAppSettings(this, "Port", String.valueOf(serverPort));
            Common.saveAppSettings(this, "Login", login.getText().toString());
            Common.saveAppSettings(this, "Password", password.getText().toString());
        }
        // The dialog closes only after valid input. On an error it stays open, because the
        // positive button's default listener was replaced.
        dialog.dismiss();
        disconnect();
        // A typed address of 0 also falls back to the search list.
        unitAddresses = unitAddress > 0 ? new byte[]{(byte) unitAddress} : unitSearchList();
        InternetCommunicator server = new InternetCommunicator(linkCallback);
        communicator = server;
        server.start(serverPort);
    }

    private void createDialogGetRemoteConnectionParams() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_remote_connection, null);
        EditText port = view.findViewById(R.id.eT_remotePort);
        EditText address = view.findViewById(R.id.eT_remoteAddress);
        EditText login = view.findViewById(R.id.eT_remoteLogin);
        EditText password = view.findViewById(R.id.eT_remotePassword);
        CheckBox remember = view.findViewById(R.id.cB_remoteRemember);
        // The fields are prefilled from saved settings, and the port defaults to
        // InternetCommunicator.SERVER_PORT.
        port.setText(Common.loadAppSettings(this, "Port", String.valueOf(InternetCommunicator.SERVER_PORT)));
        login.setText(Common.loadAppSettings(this, "Login", ""));
        password.setText(Common.loadAppSettings(this, "Password", ""));
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle))
                .setTitle(R.string.menu_remote)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.default_buttonCancel, null)
                .create();
        dialog.show();
        // getButton returns the button only after show(). Replacing its listener stops AlertDialog
        // from dismissing on every click, so the dialog can stay open for corrections.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new RemoteParamsOkListener(this, port, address, login, password, remember, dialog));
    }

    /**
     * Click listener that holds the activity, four text fields, a checkbox and the dialog. On click it
     * passes all of them, plus the clicked view, to MainActivity's
     * startRemoteConnection handler.
     */
    private static final class RemoteParamsOkListener implements View.OnClickListener {
        private final MainActivity activity;
        private final EditText port;
        private final EditText address;
        private final EditText login;
        private final EditText password;
        private final CheckBox remember;
        private final AlertDialog dialog;

        RemoteParamsOkListener(MainActivity activity, EditText port, EditText address, EditText login, EditText password, CheckBox remember, AlertDialog dialog) {
            this.activity = activity;
            this.port = port;
            this.address = address;
            this.login = login;
            this.password = password;
            this.remember = remember;
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View view) {
            this.activity.startRemoteConnection(this.port, this.address, this.login, this.password, this.remember, this.dialog, view);
        }
    }

    @Override
    public void onSessionResult(int result) {
        ui.post(() -> {
            // A result that arrives after the session closed is ignored.
            if (protocol == null) return;
            switch (result) {
                case ServiceConst.RESULT_STARTCOMM_SUCCESS:
                    workState.setWorkState(WorkState.WS_AUTHORIZATION_START);
                    break;
                case ServiceConst.RESULT_BLE_DISCONNECTED:
                    linkLost(R.string.mes_linkLost);
                    break;
                case ServiceConst.RESULT_STARTCOMM_FAILED:
                    linkLost(errorMessage(MyConst.errCodes.UNIT_NOT_FOUND));
                    break;
                case ServiceConst.RESULT_AUTH_FAIL:
                    linkLost(errorMessage(MyConst.errCodes.ERR_INCORR_LOGIN_OR_PASS));
                    break;
                case ServiceConst.RESULT_AUTH_SUCCESS:
                    // The unit takes the address and access level that the protocol found during
                    // startup and authorization.
                    unit = new Unit(protocol.unitAddress);
                    unit.accessLevel = protocol.accessLevel;
                    workState.setWorkState(WorkState.WS_START_COMM);
                    // The first request is the passport read, which is handled in the
                    // WS_START_COMM case of onResponse.
                    protocol.addMessage(PGN_UNIT_PASSPORT, MyConst.Const.CMD_READ_PGN, Common.emptyData);
                    break;
            }
        });
    }

    @Override
    public void onResponse(MyType.TMessage msg) {
        // A read is answered with the PGN's data, a write with status 0.
        final boolean ok = msg.cmd == MyConst.Const.CMD_READ_PGN ? msg.data.length > 0 : msg.cmdStatus == 0;
        ui.post(() -> {
            if (protocol == null) return;
            switch (workState.getWorkState()) {
                case WorkState.WS_START_COMM:
                    // Any other reply in this state is ignored. A failed or empty passport read
                    // leaves the state at WS_START_COMM.
                    if (msg.pgn == PGN_UNIT_PASSPORT && ok) {
                        initUnit(msg.data);
                        loadProfileFromUnit();
                    }
                    break;
                case WorkState.WS_LOADING_PROFILE:
                    // A failed read still counts toward the progress and pendingReplies, so the
                    // batch ends even if some PGNs fail. For those PGNs the profile keeps whatever
                    // it held.
                    if (ok) profile.setPGNData(msg.pgn, msg.data);
                    progressDialog.incrementProgress();
                    // With 12 PGNs requested, the 12th reply brings the count to 0 and the first
                    // screen opens.
                    if (--pendingReplies == 0) {
                        progressDialog.dismiss();
                        workState.setWorkState(WorkState.WS_LOADING_PROFILE_FINISHED);
                        startWork(WorkState.WS_COMMUNICATION);
                    }
                    break;
                case WorkState.WS_SAVING_PROFILE:
                case WorkState.WS_SAVING_PROFILE_QUIT:
                    progressDialog.incrementProgress();
                    if (!ok) writeFailed = true;
                    if (--pendingReplies == 0) profileWritten(!writeFailed);
                    break;
                case WorkState.WS_PRINT_PROFILE:
                    if (ok) printer.addPgnData(msg.pgn, msg.data);
                    if (--pendingReplies == 0) finishPrint();
                    break;
                case WorkState.WS_COMMUNICATION:
                    // Failed reads are dropped, but write replies are always forwarded, so the
                    // screen also sees writes that were refused.
                    if ((ok || msg.cmd == MyConst.Const.CMD_WRITE_PGN) && shownFragment instanceof FrBase && shownFragment.getView() != null)
                        ((FrBase) shownFragment).analysePGN(msg);
                    break;
            }
        });
    }

    @Override
    public void onQueueEmpty() {
        ui.post(() -> {
            // The queue size is checked again on the main thread, since messages may have been
            // added after the callback fired. Only then is the shown screen asked to refill the
            // queue.
            if (protocol != null && workState.checkWorkState(WorkState.WS_COMMUNICATION) && protocol.getQueueSize() == 0
                    && shownFragment instanceof FrBase && shownFragment.getView() != null)
                ((FrBase) shownFragment).addPGN2Queue();
        });
    }

    /**
     * The passport's model text carries the unit type, its firmware text the version.
     */
    private void initUnit(byte[] passport) {
        MyType.TPGN_UNIT_PASSPORT pass = new MyType.TPGN_UNIT_PASSPORT();
        pass.setPGNDataBytes(passport);
        // The model and firmware texts are cut at their first 0x00 and read as cp1251.
        unit.init(Common.getStringFromByteArray(pass.model), Common.getStringFromByteArray(pass.firmware_version));
        createScreens();
        // The passport is stored after createScreens, which resets the profile and would otherwise
        // drop it.
        profile.setPGNData(PGN_UNIT_PASSPORT, passport);
    }

    private void createScreens() {
        screens.clear();
        profile.reset();
        // ATS units get only Fr_ATS, and a bootloader gets only the self-diagnostic screen. Every
        // path adds at least one screen, which startWork's screens.get(0) relies on.
        if (unit.isATS()) screens.add(new Fr_ATS());
        else {
            screens.add(new Fr_SelfDiagnostic(unit.isBootloader));
            if (!unit.isBootloader) {
                screens.add(new Fr_DUT());
                screens.add(new Fr_Interface());
                screens.add(new Fr_PowerSupply());
                if (!unit.isCANLiteRelease()) screens.add(new Fr_OnboardClock());
                if (unit.isGSM()) {
                    screens.add(new Fr_GNSS());
                    screens.add(new Fr_Communicator());
                    screens.add(new Fr_RepGenerator());
                    screens.add(new Fr_EventsRecorder());
                }
                if (unit.isNewGSM()) screens.add(new Fr_SimpleReportRecorder());
                if (!unit.isOldGSM()) screens.add(new Fr_KFT());
                if (unit.fl_useAccelerometer) screens.add(new Fr_Accelerometer());
            }
        }
        // The profile's PGN list is the passport plus each screen's profile PGNs. Each screen gets
        // the unit before its list is taken.
        profile.addPGNToProfile(PGN_UNIT_PASSPORT);
        for (FrBase screen : screens) {
            screen.initUnit(unit);
            profile.addPGNsToProfile(screen.getPGNProfileList());
        }
    }

    private void loadProfileFromUnit() {
        ArrayList<Short> pgns = new ArrayList<>(profile.getPGNList());
        // The cast to Short selects remove(Object), not remove(int index). The passport is left
        // out because it has already been read.
        pgns.remove((Short) PGN_UNIT_PASSPORT);
        workState.setWorkState(WorkState.WS_LOADING_PROFILE);
        // With nothing to read, the progress dialog is skipped and work starts directly.
        if (pgns.isEmpty()) {
            workState.setWorkState(WorkState.WS_LOADING_PROFILE_FINISHED);
            startWork(WorkState.WS_COMMUNICATION);
            return;
        }
        // The count and the dialog are set before any request is queued, so no reply can arrive
        // before them.
        pendingReplies = pgns.size();
        showProgress(pgns.size(), WorkState.WS_LOADING_PROFILE);
        for (short pgn : pgns) protocol.addMessage(pgn, MyConst.Const.CMD_READ_PGN, Common.emptyData);
    }

    private void showProgress(int max, byte state) {
        progressDialog = new ProgressDialogFragment(max);
        progressDialog.show(getSupportFragmentManager(), state, ProgressDialogFragment.PROGRESS_DIALOG_TAG);
    }

    /**
     * Shows the unit's first screen and its drawer entries.
     */
    private void startWork(byte state) {
        workState.setWorkState(state);
        // A freshly loaded or opened profile counts as unchanged.
        profile.setChanged(false);
        updateDrawer();
        showFragment(screens.get(0));
    }

    public void addMessageToQueue(short pgn, byte status, byte[] data) {
        // Offline the message is dropped.
        if (protocol != null) protocol.addMessage(pgn, status, data);
    }

    public void clearQueue() {
        if (protocol != null) protocol.clearQueue();
    }

    public void updateProfilePGNData(short pgn, byte[] data) {
        // The data is compared before the profile is updated. The unit is written only when the
        // data differs and the session is in WS_COMMUNICATION, so offline edits stay in the
        // profile.
        boolean changed = !Arrays.equals(profile.getPGNData(pgn), data);
        profile.setPGNData(pgn, data, true);
        if (changed && protocol != null && workState.checkWorkState(WorkState.WS_COMMUNICATION))
            protocol.addMessage(pgn, MyConst.Const.CMD_WRITE_PGN, data);
    }

    /**
     * The batch form writes every item without comparing, and redraws the shown screen through
     * onProfileChanged(false).
     */
    public void updateProfilePGNData(MyType.ProfilePgnData[] list) {
        profile.setPGNData(list);
        onProfileChanged(false);
        if (protocol != null && workState.checkWorkState(WorkState.WS_COMMUNICATION))
            for (MyType.ProfilePgnData item : list) protocol.addMessage(item.pgn, MyConst.Const.CMD_WRITE_PGN, item.data);
    }

    public byte[] getProfilePGNData(short pgn) {
        byte[] data = profile.getPGNData(pgn);
        // Returns a copy, so a caller's edits do not touch the profile until updateProfilePGNData.
        // A missing PGN gives an empty array, not null.
        return data == null ? Common.emptyData : data.clone();
    }

    /**
     * A profile loaded from a file, or a batch of PGNs, is shown again; a screen's own edit is already on it.
     */
    @Override
    public void onProfileChanged(boolean resend) {
        // A resend request does nothing here. The redraw is posted and applies only to a unit
        // screen with a view.
        if (!resend) ui.post(() -> {
            if (shownFragment instanceof FrBase && shownFragment.getView() != null)
                ((FrBase) shownFragment).showProfileData();
        });
    }

    private void createDialogNewProfile() {
        String[] types = new String[MyConst.ProfileFiles.profileFilesList.length];
        for (int i = 0; i < types.length; i++)
            types[i] = MyConst.ProfileFiles.profileFilesList[i].replace("_default.prf", "");
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle))
                .setTitle(R.string.menu_newProfile)
                .setItems(types, (d, which) -> {
                    // Any session is closed before the default profile is loaded. If loading
                    // fails, nothing else happens.
                    disconnect();
                    Profile def = new Profile();
                    if (def.loadDefault(getAssets(), MyConst.ProfileFiles.profileFilesList[which], true))
                        openOffline(def);
                })
                .show();
    }

    /**
     * Opens a profile without a unit: its passport gives the unit type, and so the screens.
     */
    private void openOffline(Profile source) {
        byte[] passport = source.getPGNData(PGN_UNIT_PASSPORT);
        if (passport == null) {
            Common.showToast(this, errorMessage(MyConst.errCodes.ERR_UNKNOWN_UNIT_TYPE), Toast.LENGTH_LONG);
            return;
        }
        // An offline unit has no address. Its type comes from the passport in initUnit.
        unit = new Unit();
        initUnit(passport);
        // The source's PGNs, passport included, are copied after initUnit, because createScreens
        // resets the profile.
        for (short pgn : source.getPGNList()) profile.setPGNData(pgn, source.getPGNData(pgn));
        startWork(WorkState.WS_PROFILE);
    }

    private void openProfile(String path) {
        // With no unit open, the file starts a new offline unit. Otherwise it loads into the
        // current profile.
        if (screens.isEmpty()) {
            Profile file = new Profile();
            if (file.loadFromFile(this, path, true) == Profile.PROF_LOAD_SUCCESS) openOffline(file);
        } else
            profile.loadFromFile(this, path, protocol == null);
    }

    private void saveProfile(String path) {
        profile.saveToFile(path);
        Common.showToast(this, R.string.toast_fileSaved, Toast.LENGTH_SHORT);
    }

    /**
     * Writes every PGN of the profile, and the report format texts, to the unit.
     */
    private void writeProfile(byte state) {
        ArrayList<MyType.ProfilePgnData> list = new ArrayList<>(0);
        for (short pgn : profile.getPGNList()) {
            byte[] data = profile.getPGNData(pgn);
            // Empty PGNs are skipped and never written.
            if (data.length > 0) list.add(new MyType.ProfilePgnData(pgn, data));
        }
        for (FrBase screen : screens)
            if (screen instanceof Fr_RepGenerator) {
                // The report list is filled from the profile being written, whether or not the screen was shown.
                for (short pgn : screen.getPGNProfileList())
                    if (profile.getPGNData(pgn).length > 0) screen.analysePGN(new MyType.TMessage(pgn, MyConst.Const.CMD_READ_PGN, profile.getPGNData(pgn)));
                // The report format texts are appended after the profile's PGNs, each as its own
                // PGN_REPORT_FORMAT write.
                for (MyType.TPGN_REPORT_FORMAT format : ((Fr_RepGenerator) screen).getReportsText(dbManager))
                    list.add(new MyType.ProfilePgnData(PGN_REPORT_FORMAT, format.getPGNDataBytes()));
            }
        workState.setWorkState(state);
        // Clearing the queue keeps screen polling out of the batch. With 20 PGNs and 3 reports, 23
        // replies are awaited.
        protocol.clearQueue();
        pendingReplies = list.size();
        writeFailed = false;
        showProgress(list.size(), state == WorkState.WS_SAVING_PROFILE ? WorkState.WS_SAVING_PROFILE : WorkState.WS_SAVING_PROFILE_QUIT);
        for (MyType.ProfilePgnData item : list) protocol.addMessage(item.pgn, MyConst.Const.CMD_WRITE_PGN, item.data);
    }

    private void profileWritten(boolean success) {
        progressDialog.dismiss();
        boolean quit = workState.checkWorkState(WorkState.WS_SAVING_PROFILE_QUIT);
        // The finished state is set first. A quit then closes the session, and otherwise the state
        // returns to WS_COMMUNICATION.
        workState.setWorkState(quit ? WorkState.WS_SAVING_PROFILE_FINISHED_QUIT : WorkState.WS_SAVING_PROFILE_FINISHED);
        // The changed flag is cleared only on success, so a later leave asks again after a failed
        // write.
        if (success) profile.setChanged(false);
        Common.showToast(this, success ? errorMessage(MyConst.errCodes.WRITE_SUCCESS) : errorMessage(MyConst.errCodes.ERR_NOT_RESPONCE), Toast.LENGTH_LONG);
        if (quit) closeSession();
        else
            workState.setWorkState(WorkState.WS_COMMUNICATION);
    }

    private void printProfile() {
        printer = new ProfilePrinter();
        // Offline, only the profile's data is printed.
        if (protocol == null) {
            finishPrint();
            return;
        }
        // Holds the PGNs that the printer wants read live from the unit.
        ArrayList<Short> live = printer.initPgnList(unit);
        workState.setWorkState(WorkState.WS_PRINT_PROFILE);
        protocol.clearQueue();
        pendingReplies = live.size();
        for (short pgn : live) protocol.addMessage(pgn, MyConst.Const.CMD_READ_PGN, Common.emptyData);
        // With nothing to read, the print happens at once and the previous state is restored.
        if (live.isEmpty()) finishPrint();
    }

    private void finishPrint() {
        for (short pgn : profile.getPGNList()) {
            byte[] data = profile.getPGNData(pgn);
            if (data.length > 0) printer.addPgnData(pgn, data);
        }
        boolean ok = printer.print(dbManager, this);
        Common.showToast(this, ok ? R.string.toast_profilePrinted : R.string.toast_profilePrintFailed, Toast.LENGTH_LONG);
        // The previous state is restored only if a live print set WS_PRINT_PROFILE. The offline
        // path never sets it.
        if (workState.checkWorkState(WorkState.WS_PRINT_PROFILE)) workState.setPreviousWorkState();
    }

    private void confirmFWUpdate(String path) {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle))
                .setMessage(getString(R.string.mes_fwUpdateQuestion, new File(path).getName()))
                .setPositiveButton(R.string.default_buttonYes, (d, w) -> updateFirmware(path))
                .setNegativeButton(R.string.default_buttonNo, null)
                .show();
    }

    private void updateFirmware(String path) {
        byte[] image;
        try (FileInputStream in = new FileInputStream(path)) {
            // The buffer is sized to the file and filled by one read. A short read fails, except
            // for an empty file, which is reported separately below.
            image = new byte[(int) new File(path).length()];
            if (in.read(image) != image.length && image.length > 0) throw new IOException();
        } catch (IOException e) {
            Common.showToast(this, errorMessage(MyConst.errCodes.ERR_OPEN_FW_FILE), Toast.LENGTH_LONG);
            return;
        }
        if (image.length == 0) {
            Common.showToast(this, errorMessage(MyConst.errCodes.ERR_FW_NOTHING_UPGRADE), Toast.LENGTH_LONG);
            return;
        }
        // Ceiling division: 300 bytes give (300 + 127) / 128 = 3 blocks.
        final int blocks = (image.length + FW_BLOCK_SIZE - 1) / FW_BLOCK_SIZE;
        protocol.clearQueue();
        workState.setWorkState(WorkState.WS_FW_UPDATING);
        showProgress(blocks, WorkState.WS_FW_UPDATING);
        // Captured so the worker keeps this session's protocol and dialog even if the fields are
        // replaced meanwhile.
        final Protocol link = protocol;
        final ProgressDialogFragment progress = progressDialog;
        new Thread(() -> {
            MyType.FWUpdateResult result = new MyType.FWUpdateResult();
            // FW_START must succeed before any block is sent, and each later block needs the
            // previous step to return RESP_OK.
            byte step = link.fwStep(MyConst.Const.FW_START, Common.emptyData);
            for (int i = 0; step == MyConst.ResponseCode.RESP_OK && i < blocks; i++) {
                // A dialog the user has closed stops the update before the next block.
                if (!progress.getProgressStatus()) {
                    result.errorCode = MyConst.errCodes.FW_UPDATE_INTERRUPTED;
                    break;
                }
                // The last block is cut at the image end. For 300 bytes, block 2 covers bytes 256
                // to 299.
                byte[] block = Arrays.copyOfRange(image, i * FW_BLOCK_SIZE, Math.min(image.length, (i + 1) * FW_BLOCK_SIZE));
                step = link.fwStep(MyConst.Const.FW_WRITE, block);
                ui.post(progress::incrementProgress);
            }
            // errorCode -1 means no error was recorded yet, and FW_STOP is sent only after every
            // block succeeded.
            if (step == MyConst.ResponseCode.RESP_OK && result.errorCode == -1) step = link.fwStep(MyConst.Const.FW_STOP, Common.emptyData);
            result.flag = step == MyConst.ResponseCode.RESP_OK && result.errorCode == -1;
            // The unit refuses an image it cannot take (7F 36); no answer at all is a lost unit.
            if (result.flag) result.errorCode = MyConst.errCodes.FW_UPGRADE_SUCCESS;
            else if (result.errorCode == -1) result.errorCode = step < 0 ? MyConst.errCodes.ERR_FW_FILE_FORMAT : MyConst.errCodes.ERR_NOT_RESPONCE;
            ui.post(() -> {
                // If the user closed the dialog, the state becomes WS_FW_UPDATE_ABORT.
                if (progress.getProgressStatus()) progress.dismiss();
                else workState.setWorkState(WorkState.WS_FW_UPDATE_ABORT);
                Common.showToast(this, errorMessage(result.errorCode), Toast.LENGTH_LONG);
                // The state returns to communication only if the session the update ran on is
                // still the current one.
                if (protocol == link) workState.setWorkState(WorkState.WS_COMMUNICATION);
            });
        }).start();
    }

    /**
     * Unlisted codes, ERR_NOT_RESPONCE among them, map to err_notResponse.
     */
    private int errorMessage(short code) {
        switch (code) {
            case MyConst.errCodes.ERR_OPEN_FW_FILE: return R.string.err_openFWFile;
            case MyConst.errCodes.ERR_FW_NOTHING_UPGRADE: return R.string.err_fwNothingUpgrade;
            case MyConst.errCodes.FW_UPGRADE_SUCCESS: return R.string.mes_fwUpgradeSuccess;
            case MyConst.errCodes.FW_UPDATE_INTERRUPTED: return R.string.mes_fwUpdateInterrupted;
            case MyConst.errCodes.ERR_FW_FILE_FORMAT: return R.string.err_fwRefused;
            case MyConst.errCodes.ERR_INCORR_INPUT: return R.string.err_incorrInput;
            case MyConst.errCodes.ERR_TCP_SERVER_START: return R.string.err_tcpServerStart;
            case MyConst.errCodes.UNIT_NOT_FOUND: return R.string.err_unitNotFound;
            case MyConst.errCodes.ERR_INCORR_LOGIN_OR_PASS: return R.string.err_authFailed;
            case MyConst.errCodes.ERR_UNKNOWN_UNIT_TYPE: return R.string.err_unknownUnitType;
            case MyConst.errCodes.WRITE_SUCCESS: return R.string.mes_writeSuccess;
            default: return R.string.err_notResponse;
        }
    }

    @Override
    public void onWorkStateChanged() {
        // Rebuilding on every change keeps the menu in step with whether a link is up and a unit
        // is open.
        updateDrawer();
    }
}
