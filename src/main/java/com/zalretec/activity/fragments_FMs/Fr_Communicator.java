/*
 * Drives a two-tab Android screen that shows a communication module's live state and edits its
 * network, AVL, FTP, e-mail and SIM settings. Periodic polls and resume-time reads request PGNs,
 * and analysePGN dispatches each reply by command and PGN into text views, spinners and the holder
 * objects declared as fields. Edits are committed when a text field loses focus or a spinner item
 * is picked: the matching holder is changed and its bytes are passed to setProfilePGNData, while
 * SIM ID, SIM PIN and counter resets go out through writePGNFirst. Spinner listeners are removed
 * while replies fill the spinners and are added back afterwards. Two flags carry the SIM PIN
 * editing state between analysePGN and the checkbox handler.
 */
package com.zalretec.activity.fragments_FMs;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.database.DBParameters;
import com.zalretec.dialogs.NetworksListDialogFragment;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.AnimatedTabHostListener;
import com.zalretec.views.ViewHandler;

import java.util.Arrays;
import java.util.Locale;

import static com.zalretec.data.DB_S6.PGN.PGN_AUTHENTICATION_AVL_SERV;
import static com.zalretec.data.DB_S6.PGN.PGN_AVL_SETTINGS;
import static com.zalretec.data.DB_S6.PGN.PGN_CMD_ANSWER_TESTING;
import static com.zalretec.data.DB_S6.PGN.PGN_DM1;
import static com.zalretec.data.DB_S6.PGN.PGN_FTP_SERVER;
import static com.zalretec.data.DB_S6.PGN.PGN_GPRS_SETTINGS;
import static com.zalretec.data.DB_S6.PGN.PGN_GSM_NETWORK_PARAMETERS;
import static com.zalretec.data.DB_S6.PGN.PGN_GSM_NETWORK_SETTINGS;
import static com.zalretec.data.DB_S6.PGN.PGN_MODEM_ID;
import static com.zalretec.data.DB_S6.PGN.PGN_SENDER_EMAIL;
import static com.zalretec.data.DB_S6.PGN.PGN_SEND_EMAIL_COUNTERS;
import static com.zalretec.data.DB_S6.PGN.PGN_SIM_ID;
import static com.zalretec.data.DB_S6.PGN.PGN_SIM_SETTINGS;
import static com.zalretec.data.DB_S6.PGN.PGN_TERMINAL;
import static com.zalretec.data.DB_S6.PGN.PGN_UNIT_PASSPORT;

/**
 * Acts as the item-selected listener for all four spinners; onItemSelected tells them apart by
 * view id.
 */
public class Fr_Communicator extends FrBase implements AdapterView.OnItemSelectedListener {
    private TextView tV_SN;

    /**
     * Indexed only by AVL_SERVER_ORF4 and AVL_SERVER_ORF5. Position AVL_SERVER_OTHER has no entry,
     * so getAvlServerIndex and onItemSelected only index it after checking for positions 0 or 1.
     */
    private static final String avlAddresses[] = new String[]{"avl-server1.example", "avl-server2.example"};
    /**
     * Kept as text so getAvlServerIndex can compare it with the port string shown from the device.
     * onItemSelected parses it to an int before storing it in the holder.
     */
    private static final String AVL_DEFAULT_PORT = "20332";
    /**
     * These three values serve as positions in spinner_valAVLServer: 0 and 1 stand for the fixed
     * addresses and 2 for a user-entered address, whose IP and port fields are the only case left
     * editable.
     */
    private static final int AVL_SERVER_ORF4 = 0;
    private static final int AVL_SERVER_ORF5 = 1;
    private static final int AVL_SERVER_OTHER = 2;

    /**
     * Built from unit passport fields in the e-mail sender branch and shown when the device
     * reports an empty sender name. It keeps its last value, "" at first, whenever the passport
     * data is not 77 bytes long.
     */
    private String emailSenderName = "";

    private LinearLayout lL_simId, lL_simSettings;
    private TableRow tR_simSettingsPin;

    private TextView tV_valPowerStatus, tV_valRegistrationStatus, tV_valInternetConnectionStatus, tV_valAvlConnectionStatus;
    private TextView tV_valAvlSentMessageCounter, tV_valInternetConnectionCounter, tV_valInternetConnectionCounterFail, tV_valInternetDisconnectionCounter, tV_valAvlConnectionCounter, tV_valAvlConnectionCounterFail,
            tV_valAvlDisconnectionCounter, tV_valSentSMSCounter, tV_valSentSMSCounterFail, tV_valModemResetCounter, tV_valRssi;

    private TextView tV_valAuthAvlStatus, tV_valAuthAvlCounter, tV_valAuthAvlCounterFail;
    private TextView tV_valEmailCounterSend, tV_valEmailCounterSendFail;

    private TextView tV_valIMEI, tV_valSoftwareVersion;

    private EditText eT_valAVLSettingsIP, eT_valAVLSettingsPort, eT_valAVLSettingsID, eT_valAVLSettingsPassword;
    private Spinner spinner_valAVLServer;

    private EditText eT_valGPRSSettingsAPN, eT_valGPRSSettingsUser, eT_valGPRSSettingsPassword;
    private EditText eT_valFTPServerAddress, eT_valFTPServerPort, eT_valFTPServerLogin;
    private Spinner spinner_valFTPServerMode;

    private EditText eT_valEmailSenderName, eT_valEmailSenderSMPTServer, eT_valEmailSenderPort, eT_valEmailSenderAddress, eT_valEmailSenderPassword;
    private Spinner spinner_valEmailSenderSSLEncryption;

    private Spinner spinner_valGSMNetworkSettingsMode;
    private TextView tV_valGSMNetworkParametersMode;

    private CheckBox chB_valSimSettingsCardLock;
    private EditText eT_valSimSettingsPin;
    private TextView tV_simBlocked, tV_pinEnterRemainedTimes, tV_pinRequired;

    private EditText eT_valSimIdPhoneNumber;
    private TextView tV_valSimIdIccid, tV_valSimIdImsi;
    private ImageButton but_savePhoneNumber;

    private Button but_readSimId, but_readModemID, but_unlockSIM;

    private NetworksListDialogFragment networksListFragment;


    /**
     * Each holder keeps the last reply accepted by setPGNDataBytes. Edits change its fields, and
     * getPGNDataBytes turns the whole holder back into bytes, so fields the user did not touch are
     * sent as last read.
     */
    private final MyType.TPGN_GPRS_SETTINGS pgn_gprs_settings = new MyType.TPGN_GPRS_SETTINGS();
    private final MyType.TPGN_AVL_SETTINGS pgn_avl_settings = new MyType.TPGN_AVL_SETTINGS();
    private final MyType.TPGN_FTP_SERVER pgn_ftp_server = new MyType.TPGN_FTP_SERVER();
    private final MyType.TPGN_SENDER_EMAIL pgn_sender_email = new MyType.TPGN_SENDER_EMAIL();
    private final MyType.TPGN_GSM_NETWORK_SETTINGS pgn_gsm_network_settings = new MyType.TPGN_GSM_NETWORK_SETTINGS();
    private final MyType.TPGN_SIM_ID pgn_sim_id = new MyType.TPGN_SIM_ID();
    private final MyType.TPGN_SIM_SETTINGS pgn_sim_settings = new MyType.TPGN_SIM_SETTINGS();

    /**
     * flPinEditing keeps polled SIM settings replies from overwriting a PIN being typed.
     * flSetSimManual tells the checkbox handler whether the user or analysePGN is calling it.
     */
    private boolean flPinEditing, flSetSimManual;


    /**
     * Fills in the navigation item, layout and title fields that the base class works with.
     */
    public Fr_Communicator() {
        navItemID = R.id.nav_communicator;
        layout = R.layout.frag_communicator;
        title = R.string.FM_Communicator;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Tabs are built on the view that the base class returns.
        initTabs(v);
        // Looks the dialog up under the same tag that the networks-list button uses with show().
        // This way a dialog that is still attached when the view is created again is found, and
        // addPGN2Queue keeps feeding it.
        networksListFragment = (NetworksListDialogFragment) getParentFragmentManager().findFragmentByTag("Network list dialog");
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Modem and SIM IDs are read on every resume only when the unit allows reading the IMEI.
        // SIM settings are read only for GSM units.
        if (unit.readIMEIEnabled()) {
            readPGN(PGN_MODEM_ID);
            readPGN(PGN_SIM_ID);
        }
        if (unit.isGSM())
            readPGN(PGN_SIM_SETTINGS);
    }


    @Override
    public void addPGN2Queue() {
        // The counter rises on every poll, and the modulo-10 tests below make some requests run
        // only on every tenth call. For example, calls 10 and 20 qualify, while 11 to 19 do not.
        requestCounter++;
        // While the networks dialog is hidden, the status PGNs are polled. While it is shown,
        // status polling stops completely and only the network-list command is queued, once every
        // tenth call.
        if (networksListFragment == null || !networksListFragment.isAdded()) {
            readPGN(PGN_TERMINAL);
            readPGN(PGN_AUTHENTICATION_AVL_SERV);
            // E-mail counters, 3G network parameters and the DM1 fault list are requested only for
            // units where isNewGSM is true. DM1 additionally needs isGSM and every tenth call.
            if (unit.isNewGSM()) {
                readPGN(PGN_SEND_EMAIL_COUNTERS);
                if (unit.isUnitType_3G()) {
                    readPGN(PGN_GSM_NETWORK_PARAMETERS);
                }
                if (requestCounter % 10 == 0 && unit.isGSM()) {
                    readPGN(PGN_DM1);
                }
            }
        } else if (requestCounter % 10 == 0) {
            // network list dialog is open: only poll the network list
            putCmdQueue((byte) 115, (byte) 0);
            processCmdQueue();
        }
    }


    @Override
    public void analysePGN(MyType.TMessage message) {
        // dbManager may be null. The DBParameters helpers receive it as it is, while the FTP,
        // e-mail and GSM spinner code checks it before use.
        DBManager dbManager = getDBManager();

        // Read replies fill the screen. A write acknowledgement only triggers a re-read for the
        // two SIM PGNs.
        if (message.cmd == MyConst.Const.CMD_READ_PGN) {
            if (message.pgn == PGN_TERMINAL) {
                // modem state
                ViewHandler.textViewSetText(tV_valPowerStatus, DBParameters.getSpnSlotValueString(dbManager, message.pgn, 521130, 0, message.data));
                ViewHandler.textViewSetText(tV_valRegistrationStatus, DBParameters.getSpnSlotValueString(dbManager, message.pgn, 521131, 1, message.data));
                ViewHandler.textViewSetText(tV_valInternetConnectionStatus, DBParameters.getSpnSlotValueString(dbManager, message.pgn, 521132, 2, message.data));
                ViewHandler.textViewSetText(tV_valAvlConnectionStatus, DBParameters.getSpnSlotValueString(dbManager, message.pgn, 521133, 3, message.data));

                ViewHandler.textViewSetText(tV_valAvlSentMessageCounter, DBParameters.getSpnValueString(dbManager, message.pgn, 521140, 4, message.data));
                ViewHandler.textViewSetText(tV_valInternetConnectionCounter, DBParameters.getSpnValueString(dbManager, message.pgn, 521141, 5, message.data));
                ViewHandler.textViewSetText(tV_valInternetConnectionCounterFail, DBParameters.getSpnValueString(dbManager, message.pgn, 521142, 6, message.data));
                ViewHandler.textViewSetText(tV_valInternetDisconnectionCounter, DBParameters.getSpnValueString(dbManager, message.pgn, 521143, 7, message.data));
                ViewHandler.textViewSetText(tV_valAvlConnectionCounter, DBParameters.getSpnValueString(dbManager, message.pgn, 521144, 8, message.data));
                ViewHandler.textViewSetText(tV_valAvlConnectionCounterFail, DBParameters.getSpnValueString(dbManager, message.pgn, 521145, 9, message.data));
                ViewHandler.textViewSetText(tV_valAvlDisconnectionCounter, DBParameters.getSpnValueString(dbManager, message.pgn, 521146, 10, message.data));
                ViewHandler.textViewSetText(tV_valSentSMSCounter, DBParameters.getSpnValueString(dbManager, message.pgn, 521147, 11, message.data));
                ViewHandler.textViewSetText(tV_valSentSMSCounterFail, DBParameters.getSpnValueString(dbManager, message.pgn, 521148, 12, message.data));
                ViewHandler.textViewSetText(tV_valModemResetCounter, DBParameters.getSpnValueString(dbManager, message.pgn, 521149, 13, message.data));
                ViewHandler.textViewSetText(tV_valRssi, DBParameters.getSpnValueString(dbManager, message.pgn, 521178, 14, message.data));

            } else if (message.pgn == PGN_AUTHENTICATION_AVL_SERV) {
                // AVL authorization
                ViewHandler.textViewSetText(tV_valAuthAvlStatus, DBParameters.getSpnSlotValueString(dbManager, message.pgn, 521175, 0,message.data));
                ViewHandler.textViewSetText(tV_valAuthAvlCounter, DBParameters.getSpnValueString(dbManager, message.pgn, 521176, 1,message.data));
                ViewHandler.textViewSetText(tV_valAuthAvlCounterFail, DBParameters.getSpnValueString(dbManager, message.pgn, 521177, 2, message.data));

            } else if (message.pgn == PGN_SEND_EMAIL_COUNTERS) {
                // e-mail send counters
                ViewHandler.textViewSetText(tV_valEmailCounterSend, DBParameters.getSpnValueString(dbManager, message.pgn, 521240, 0,message.data));
                ViewHandler.textViewSetText(tV_valEmailCounterSendFail, DBParameters.getSpnValueString(dbManager, message.pgn, 521241, 1, message.data));

            } else if (message.pgn == PGN_MODEM_ID) {
                // modem ID
                String imei = DBParameters.getSpnTextValueString(dbManager, message.pgn, 521281, 0, message.data);
                // An empty IMEI or software version text is replaced by the default_value string
                // rather than leaving the field blank.
                ViewHandler.textViewSetText(tV_valIMEI, (imei.length() == 0 ? getString(R.string.default_value) : imei));
                String softwareVersion = DBParameters.getSpnTextValueString(dbManager, message.pgn, 521282, 1, message.data);
                ViewHandler.textViewSetText(tV_valSoftwareVersion, (softwareVersion.length() == 0 ? getString(R.string.default_value) : softwareVersion));
                // Re-enables the button that the read-modem-ID handler disables, so a new read can
                // only start once a reply has arrived.
                but_readModemID.setEnabled(true);

            } else if (message.pgn == PGN_GPRS_SETTINGS) {
                // GPRS settings
                if (pgn_gprs_settings.setPGNDataBytes(message.data)) {
                    ViewHandler.textViewSetText(eT_valGPRSSettingsAPN, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521619, 0,message.data));
                    ViewHandler.textViewSetText(eT_valGPRSSettingsUser, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521620, 1, message.data));
                    ViewHandler.textViewSetText(eT_valGPRSSettingsPassword, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521621, 2, message.data));
                }

            } else if (message.pgn == PGN_AVL_SETTINGS) {
                // AVL settings
                if (pgn_avl_settings.setPGNDataBytes(message.data)) {
                    String ip = DBParameters.getSpnTextValueString(dbManager, message.pgn, 521622, 0, message.data);
                    String port = DBParameters.getSpnValueString(dbManager, message.pgn, 521623, 1, message.data);
                    ViewHandler.textViewSetText(eT_valAVLSettingsIP, ip);
                    ViewHandler.textViewSetText(eT_valAVLSettingsPort, port);

                    // The spinner position is worked out from the received IP and port. The
                    // listener is removed around setSelection so this selection is not handled as
                    // a user choice, which for positions 0 and 1 would rewrite the address and
                    // port and store the profile.
                    int ind = getAvlServerIndex(ip, port);
                    spinner_valAVLServer.setOnItemSelectedListener(null);
                    spinner_valAVLServer.setSelection(ind);
                    spinner_valAVLServer.setOnItemSelectedListener(this);

                    // The IP and port fields stay editable only when the address matches neither
                    // fixed server.
                    ViewHandler.viewSetEnable(eT_valAVLSettingsIP, ind == AVL_SERVER_OTHER);
                    ViewHandler.viewSetEnable(eT_valAVLSettingsPort, ind == AVL_SERVER_OTHER);

                    // The password is read with SPN 521621 at position 3, the same SPN number the
                    // GPRS and e-mail passwords use.
                    ViewHandler.textViewSetText(eT_valAVLSettingsPassword, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521621, 3, message.data));
                    byte[] dataID = getProfilePGNData(PGN_UNIT_PASSPORT);
                    // The serial number label and the ID length limit are updated only when the
                    // stored passport data is exactly 77 bytes. Otherwise both keep their earlier
                    // state.
                    if (dataID.length == 77) {
                        String sn = "";
                        if (dbManager != null) {
                            sn = DBParameters.getSpnTextValueString(dbManager, PGN_UNIT_PASSPORT, 521120, 0, dataID);
                            DBManager.TSPN_DB spn = dbManager.getSpn(521620);
                            if (spn != null) {
                                if (!sn.equals("--")) {
                                    // the ID field gets the room left after the serial number
                                    int maxIdLength = (spn.length / 8);
                                    if (maxIdLength >= sn.length()) {
                                        eT_valAVLSettingsID.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxIdLength - sn.length())});
                                    }
                                }
                            }
                        }
                        ViewHandler.textViewSetText(tV_SN, getString(R.string.communicator_serialNumber) + sn);
                    }
                    // The ID is set after the filter is installed. Because TextView applies its
                    // input filters to setText as well, a device ID longer than the computed room
                    // is shown cut short.
                    ViewHandler.textViewSetText(eT_valAVLSettingsID, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521080, 2,message.data));
                }

            } else if (message.pgn == PGN_CMD_ANSWER_TESTING) {
                // command answer
                if (message.data[1] == 3) {
                    readPGNFirst(PGN_CMD_ANSWER_TESTING);
                } else {
                    // Accepts only an answer to command 115 whose byte 1 is 0 and whose 16-bit
                    // little-endian length in bytes 2–3 is at least 253. For example, bytes 0x00
                    // and 0x01 give 256. Bytes 4 to 256, 253 in all, then go to the dialog, but
                    // only while it is attached.
                    if (message.data[0] == 115 && message.data[1] == 0
                            && ((message.data[2] | message.data[3] << 8) & 0xffff) >= 253) {
                        if (networksListFragment != null && networksListFragment.isAdded()) {
                            networksListFragment.setNetworkList(Arrays.copyOfRange(message.data, 4, 257));
                        }
                    }
                    // Reached for every answer except the repeat case, so the next queued command
                    // is released even when the payload was not used.
                    cmdQueue.enableNextCmd();
                }

            } else if (message.pgn == PGN_FTP_SERVER) {
                // FTP server
                if (pgn_ftp_server.setPGNDataBytes(message.data)) {
                    ViewHandler.textViewSetText(eT_valFTPServerAddress, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521624, 0,message.data));
                    // The login uses SPN 521620 at position 1, the same SPN number as the GPRS
                    // user name.
                    ViewHandler.textViewSetText(eT_valFTPServerLogin, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521620, 1, message.data));
                    String port = "";
                    // ind first holds the port number, then the mode. If the port read throws, the
                    // port field is set to "" and ind stays 0.
                    int ind = 0;
                    if (dbManager != null) {
                        try {
                            ind = (int) dbManager.getSpnValInt(message.pgn, 521623, 0, message.data);
                            port = String.valueOf(ind);
                        } catch (DBManager.PgnSpnException ignored) {
                        }
                    }
                    ViewHandler.textViewSetText(eT_valFTPServerPort, port);

                    // The listener is removed even when dbManager is null, and it is always added
                    // back afterwards.
                    spinner_valFTPServerMode.setOnItemSelectedListener(null);
                    if (dbManager != null) {
                        boolean simpleFTPMode = true;
                        // Starts with a one-item list holding slot 3's text. A mode of 0 or 1
                        // swaps in the two-item list of slots 0 and 1, for example mode 1 selects
                        // the second item. Any other mode, or a failed read, keeps the single item
                        // and passes simpleFTPMode as false to initSpinner.
                        String[] ftpServerModes = new String[]{dbManager.getSpnSlotValue(521629, 3)};
                        try {
                            // a failed read leaves the index from the port read
                            ind = (int) dbManager.getSpnValInt(message.pgn, 521629, 0, message.data);
                            if (ind == 0 || ind == 1) {
                                ftpServerModes = new String[]{
                                        dbManager.getSpnSlotValue(521629, 0),
                                        dbManager.getSpnSlotValue(521629, 1)
                                };
                            } else
                                simpleFTPMode =  false;
                        } catch (DBManager.PgnSpnException ignored) {
                            simpleFTPMode =  false;
                        }
                        ViewHandler.initSpinner(spinner_valFTPServerMode, new ArrayAdapter<>(getActivity(), R.layout.spinner_item, ftpServerModes), simpleFTPMode, ind);
                    }
                    spinner_valFTPServerMode.setOnItemSelectedListener(this);
                }

            } else if (message.pgn == PGN_SENDER_EMAIL) {
                // e-mail sender
                if (pgn_sender_email.setPGNDataBytes(message.data)) {
                    ViewHandler.textViewSetText(eT_valEmailSenderSMPTServer, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521618, 0,message.data));
                    // The SMTP port is read with SPN 521623 at position 1, the same SPN number
                    // used for the AVL and FTP ports.
                    ViewHandler.textViewSetText(eT_valEmailSenderPort, DBParameters.getSpnValueString(dbManager, message.pgn, 521623, 1,message.data));

                    spinner_valEmailSenderSSLEncryption.setOnItemSelectedListener(null);
                    if (dbManager != null) {
                        // Follows the FTP mode pattern: slot 3's text alone by default, and the
                        // two texts of slots 0 and 1 when position 2 holds 0 or 1. An exception or
                        // any other value leaves selected as read, or 0, and sets the flag to
                        // false.
                        String[] sslEncryption = new String[]{dbManager.getSpnSlotValue(521617, 3)};
                        boolean simpleSslEncryption = true;
                        int selected = 0;
                        try {
                            selected = (int) dbManager.getSpnValInt(message.pgn, 521617, 2, message.data);
                            if (selected == 0 || selected == 1) {
                                sslEncryption = new String[]{
                                        dbManager.getSpnSlotValue(521617, 0),
                                        dbManager.getSpnSlotValue(521617, 1)
                                };
                            } else
                                simpleSslEncryption = false;
                        } catch (DBManager.PgnSpnException ignored) {
                            simpleSslEncryption = false;
                        }
                        ViewHandler.initSpinner(spinner_valEmailSenderSSLEncryption, new ArrayAdapter<>(getActivity(), R.layout.spinner_item, sslEncryption), simpleSslEncryption, selected);
                    }
                    spinner_valEmailSenderSSLEncryption.setOnItemSelectedListener(this);

                    ViewHandler.textViewSetText(eT_valEmailSenderAddress, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521242, 3,message.data));
                    ViewHandler.textViewSetText(eT_valEmailSenderPassword, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521621, 4,message.data));
                    String senderName = DBParameters.getSpnTextValueString(dbManager, message.pgn, 521616, 5, message.data);
                    byte[] dataID = getProfilePGNData(PGN_UNIT_PASSPORT);
                    if (dataID.length == 77) {
                        // Formats three passport fields as "first second.third" with Locale.US.
                        // For example, fields "A", "B" and "C" give "A B.C". The value is rebuilt
                        // on each sender reply that finds 77 bytes of passport data.
                        emailSenderName = String.format(Locale.US, "%s %s.%s",
                                DBParameters.getSpnTextValueString(dbManager, PGN_UNIT_PASSPORT, 521123, 0, dataID),
                                DBParameters.getSpnTextValueString(dbManager, PGN_UNIT_PASSPORT, 521345, 2, dataID),
                                DBParameters.getSpnTextValueString(dbManager, PGN_UNIT_PASSPORT, 521120, 3, dataID));
                    }
                    // The fallback only fills the text field, not pgn_sender_email.name. Because
                    // the field then differs from the holder's empty name, the next focus loss on
                    // the field stores the fallback into the profile.
                    if (senderName.isEmpty())
                        senderName = emailSenderName;
                    ViewHandler.textViewSetText(eT_valEmailSenderName, senderName);
                }

            } else if (message.pgn == PGN_DM1) {
                // active faults: hide the SIM sections while the SIM fault is present
                boolean simIsOk = true;
                // The first two bytes of the message are skipped before the list is parsed. The
                // search stops at the first entry with sid 2852 and fmi 2.
                for (MyType.DTC dtc : Common.parseDtcList(Arrays.copyOfRange(message.data, 2, message.data.length))) {
                    if (dtc.sid == 2852 && dtc.fmi == 2) {
                        simIsOk = false;
                        break;
                    }
                }
                // Runs on every DM1 reply and overrides the visibility set up in initViews. A
                // layout hidden there, for example for an offline unit, is shown again here when
                // no matching entry is found.
                ViewHandler.setVisibility(lL_simId, simIsOk);
                ViewHandler.setVisibility(lL_simSettings, simIsOk);

            } else if (message.pgn == PGN_GSM_NETWORK_PARAMETERS) {
                // GSM network parameters
                ViewHandler.textViewSetText(tV_valGSMNetworkParametersMode, DBParameters.getSpnSlotValueString(dbManager, message.pgn, 521334, 0,message.data));

            } else if (message.pgn == PGN_GSM_NETWORK_SETTINGS) {
                // GSM network settings
                if (pgn_gsm_network_settings.setPGNDataBytes(message.data)) {
                    spinner_valGSMNetworkSettingsMode.setOnItemSelectedListener(null);
                    if (dbManager != null) {
                        int selected = 0;
                        boolean simpleGSMNetwork = true;
                        // "--" is shown as the only item unless the device value is 0, 1 or 2,
                        // which selects among the three slot texts. An out-of-range value or a
                        // failed read sets simpleGSMNetwork to false.
                        String[] gsmNetModes = new String[]{"--"};
                        try {
                            selected = (int) dbManager.getSpnValInt(message.pgn, 521335, 0, message.data);
                            if (selected >= 0 && selected <= 2) {
                                gsmNetModes = new String[]{
                                        dbManager.getSpnSlotValue(521335, 0),
                                        dbManager.getSpnSlotValue(521335, 1),
                                        dbManager.getSpnSlotValue(521335, 2)
                                };
                            } else
                                simpleGSMNetwork = false;
                        } catch (DBManager.PgnSpnException ignored) {
                            simpleGSMNetwork = false;
                        }
                        ViewHandler.initSpinner(spinner_valGSMNetworkSettingsMode, new ArrayAdapter<>(getActivity(), R.layout.spinner_item, gsmNetModes), simpleGSMNetwork, selected);
                    }
                    spinner_valGSMNetworkSettingsMode.setOnItemSelectedListener(this);
                }

            } else if (message.pgn == PGN_SIM_ID) {
                // SIM ID
                if (pgn_sim_id.setPGNDataBytes(message.data)) {
                    ViewHandler.textViewSetText(tV_valSimIdIccid, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521283, 0, message.data));
                    ViewHandler.textViewSetText(tV_valSimIdImsi, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521284, 1, message.data));
                    // Setting the phone number also runs the field's TextWatcher, which may enable
                    // the save button.
                    ViewHandler.textViewSetText(eT_valSimIdPhoneNumber, DBParameters.getSpnTextValueString(dbManager, message.pgn, 521020, 2, message.data));
                }
                // The read button is re-enabled even when the data is rejected. The save button is
                // disabled after the text is set, so the watcher's reaction to the received number
                // is overridden and saving needs a new user edit.
                but_readSimId.setEnabled(true);
                but_savePhoneNumber.setEnabled(false);

            } else if (message.pgn == PGN_SIM_SETTINGS) {
                // SIM settings
                if (pgn_sim_settings.setPGNDataBytes(message.data)) {
                    // The three SIM values are read as bytes, so a raw value of 0xFF compares
                    // equal to (byte) 0xFF below.
                    byte repeatCount = (byte) getSPNValueInt(message.pgn, 521628, 1, message.data);
                    byte simStatus = (byte) getSPNValueInt(message.pgn, 521626, 2, message.data);
                    byte simPinLockEnabled = (byte) getSPNValueInt(message.pgn, 521627, 3, message.data);

                    // 0x10 is shown as 3 and leaves the blocked label as it was. 0xFF is shown as
                    // 0 with the blocked label visible. Any other count is shown as received, with
                    // the label hidden.
                    if (repeatCount == 0x10) {
                        repeatCount = 3;
                    } else {
                        tV_simBlocked.setVisibility(View.INVISIBLE);
                        if (repeatCount == (byte) 0xFF) {
                            repeatCount = 0;
                            tV_simBlocked.setVisibility(View.VISIBLE);
                        }
                    }
                    tV_pinEnterRemainedTimes.setText(String.format(Locale.US, "%s: %d",
                            DBParameters.getSpnName(dbManager, 521628),
                            repeatCount));

                    // The checkbox is first set from the raw lock value. Both branches below set
                    // it again from the byte form of the same value.
                    chB_valSimSettingsCardLock.setChecked(getSPNValueInt(message.pgn, 521627, 3, message.data) == 1);

                    // While flPinEditing is set, polled replies leave the typed PIN in place. The
                    // flag is cleared again by the unlock button.
                    if (!flPinEditing)
                        eT_valSimSettingsPin.setText(DBParameters.getSpnTextValueString(dbManager, message.pgn, 521625, 0, message.data));

                    // flSetSimManual is cleared before each handler call so the handler treats it
                    // as coming from the code and does not mark the PIN as edited. The handler
                    // then sets the flag back to true.
                    if (simPinLockEnabled == 1 || simStatus == 0) {
                        flSetSimManual = false;
                        on_chBox_SIMLockStatus_clicked(true);
                        chB_valSimSettingsCardLock.setChecked(simPinLockEnabled == 1);
                        chB_valSimSettingsCardLock.setEnabled(true);

                        tV_pinRequired.setVisibility(View.INVISIBLE);
                        // With status 0 and an empty PIN, the required hint is shown and unlock
                        // stays disabled. With a PIN already present, the field turns red and
                        // unlock is enabled.
                        if (simStatus == 0) {
                            if (eT_valSimSettingsPin.getText().length() == 0) {
                                tV_pinRequired.setVisibility(View.VISIBLE);
                                but_unlockSIM.setEnabled(false);
                            } else {
                                eT_valSimSettingsPin.setBackgroundColor(Color.rgb(255, 0, 0));
                                but_unlockSIM.setEnabled(true);
                            }
                        } else {
                            eT_valSimSettingsPin.setBackgroundColor(0);
                            but_unlockSIM.setEnabled(false);
                        }
                    } else {
                        flSetSimManual = false;
                        on_chBox_SIMLockStatus_clicked(false);
                        chB_valSimSettingsCardLock.setChecked(false);
                        chB_valSimSettingsCardLock.setEnabled(false);
                        tV_pinRequired.setVisibility(View.INVISIBLE);
                    }
                    // The PIN field is locked while the SIM status is 1 and editable for every
                    // other status.
                    eT_valSimSettingsPin.setEnabled(simStatus != 1);
                }
            }

        } else if (message.cmd == MyConst.Const.CMD_WRITE_PGN) {
            // After a SIM ID or SIM settings write is acknowledged, the same PGN is read back so
            // the screen shows what the device stored.
            if (message.pgn == PGN_SIM_ID || message.pgn == PGN_SIM_SETTINGS) {
                readPGN(message.pgn);
            }
        }
    }

    /**
     * Labels each section and field with PGN and SPN names. SPNs 521620, 521621 and 521623 label
     * several sections each.
     */
    @Override
    public void setLocaleText(View view) {
        setPGNTextViewName(PGN_TERMINAL, view.findViewById(R.id.tV_communicator_pgnModemState));
        setSPNTextViewName(521130, view.findViewById(R.id.tV_communicator_spnPowerStatus));
        setSPNTextViewName(521131, view.findViewById(R.id.tV_communicator_spnRegistrationStatus));
        setSPNTextViewName(521132, view.findViewById(R.id.tV_communicator_spnInternetConnectionStatus));
        setSPNTextViewName(521133, view.findViewById(R.id.tV_communicator_spnAvlConnectionStatus));
        setSPNTextViewName(521140, view.findViewById(R.id.tV_communicator_spnAvlSentMessageCounter));
        setSPNTextViewName(521141, view.findViewById(R.id.tV_communicator_spnInternetConnectionCounter));
        setSPNTextViewName(521142, view.findViewById(R.id.tV_communicator_spnInternetConnectionCounterFail));
        setSPNTextViewName(521143, view.findViewById(R.id.tV_communicator_spnInternetDisconnectionCounter));
        setSPNTextViewName(521144, view.findViewById(R.id.tV_communicator_spnAvlConnectionCounters));
        setSPNTextViewName(521145, view.findViewById(R.id.tV_communicator_spnAvlConnectionCounterFail));
        setSPNTextViewName(521146, view.findViewById(R.id.tV_communicator_spnAvlDisconnectionCounter));
        setSPNTextViewName(521147, view.findViewById(R.id.tV_communicator_spnSentSMSCounter));
        setSPNTextViewName(521148, view.findViewById(R.id.tV_communicator_spnSentSMSCounterFail));
        setSPNTextViewName(521149, view.findViewById(R.id.tV_communicator_spnModemResetCounter));
        setSPNTextViewName(521178, view.findViewById(R.id.tV_communicator_spnRssi));

        setPGNTextViewName(PGN_AUTHENTICATION_AVL_SERV, view.findViewById(R.id.tV_communicator_pgnAuthAvlServer));
        setSPNTextViewName(521175, view.findViewById(R.id.tV_communicator_spnAuthAvlStatus));
        setSPNTextViewName(521176, view.findViewById(R.id.tV_communicator_spnAuthAvlCounter));
        setSPNTextViewName(521177, view.findViewById(R.id.tV_communicator_spnAuthAvlCounterFail));

        setPGNTextViewName(PGN_SEND_EMAIL_COUNTERS, view.findViewById(R.id.tV_communicator_pgnSendEmailCounter));
        setSPNTextViewName(521240, view.findViewById(R.id.tV_communicator_spnEmailCounterSend));
        setSPNTextViewName(521241, view.findViewById(R.id.tV_communicator_spnEmailCounterSendFail));

        setPGNTextViewName(PGN_MODEM_ID, view.findViewById(R.id.tV_communicator_pgnModemID));
        setSPNTextViewName(521281, view.findViewById(R.id.tV_communicator_spnIMEI));
        setSPNTextViewName(521282, view.findViewById(R.id.tV_communicator_spnSoftwareVersion));

        setPGNTextViewName(PGN_GPRS_SETTINGS, view.findViewById(R.id.tV_communicator_pgnGPRSSettings));
        setSPNTextViewName(521619, view.findViewById(R.id.tV_communicator_spnGPRSSettingsAPN));
        setSPNTextViewName(521620, view.findViewById(R.id.tV_communicator_spnGPRSSettingsUser));
        setSPNTextViewName(521621, view.findViewById(R.id.tV_communicator_spnGPRSSettingsPassword));

        setPGNTextViewName(PGN_AVL_SETTINGS, view.findViewById(R.id.tV_communicator_pgnAVLSettings));
        setSPNTextViewName(521622, view.findViewById(R.id.tV_communicator_spnAVLSettingsIP));
        setSPNTextViewName(521623, view.findViewById(R.id.tV_communicator_spnAVLSettingsPort));
        setSPNTextViewName(521080, view.findViewById(R.id.tV_communicator_spnAVLSettingsID));
        setSPNTextViewName(521621, view.findViewById(R.id.tV_communicator_spnAVLSettingsPassword));

        setPGNTextViewName(PGN_FTP_SERVER, view.findViewById(R.id.tV_communicator_pgnFTPServer));
        setSPNTextViewName(521624, view.findViewById(R.id.tV_communicator_spnFTPServerAddress));
        setSPNTextViewName(521623, view.findViewById(R.id.tV_communicator_spnFTPServerPort));
        setSPNTextViewName(521620, view.findViewById(R.id.tV_communicator_spnFTPServerLogin));
        setSPNTextViewName(521629, view.findViewById(R.id.tV_communicator_spnFTPServerMode));

        setPGNTextViewName(PGN_SENDER_EMAIL, view.findViewById(R.id.tV_communicator_pgnEmailSender));
        setSPNTextViewName(521618, view.findViewById(R.id.tV_communicator_spnEmailSenderSMPTServer));
        setSPNTextViewName(521623, view.findViewById(R.id.tV_communicator_spnEmailSenderPort));
        setSPNTextViewName(521617, view.findViewById(R.id.tV_communicator_spnEmailSenderSSLEncryption));
        setSPNTextViewName(521242, view.findViewById(R.id.tV_communicator_spnEmailSenderAddress));
        setSPNTextViewName(521621, view.findViewById(R.id.tV_communicator_spnEmailSenderPassword));
        setSPNTextViewName(521616, view.findViewById(R.id.tV_communicator_spnEmailSenderName));

        setPGNTextViewName(PGN_GSM_NETWORK_SETTINGS, view.findViewById(R.id.tV_communicator_pgnGSMNetworkSettings));
        setSPNTextViewName(521335, view.findViewById(R.id.tV_communicator_spnGSMNetworkSettingsMode));

        setPGNTextViewName(PGN_GSM_NETWORK_PARAMETERS, view.findViewById(R.id.tV_communicator_pgnGSMNetworkParameters));
        setSPNTextViewName(521334, view.findViewById(R.id.tV_communicator_spnGSMNetworkParametersMode));

        setPGNTextViewName(PGN_SIM_ID, view.findViewById(R.id.tV_communicator_pgnSimId));
        setSPNTextViewName(521283, view.findViewById(R.id.tV_communicator_spnSimIdIccid));
        setSPNTextViewName(521284, view.findViewById(R.id.tV_communicator_spnSimIdImsi));
        setSPNTextViewName(521020, view.findViewById(R.id.tV_communicator_spnSimIdPhoneNumber));

        setPGNTextViewName(PGN_SIM_SETTINGS, view.findViewById(R.id.tV_communicator_pgnSimSettings));
        // Uses the checkbox field assigned in initViews instead of looking up a label view.
        setSPNTextViewName(521627, chB_valSimSettingsCardLock);
    }


    @Override
    public void initViews(View v) {
        // Views for optional sections are looked up only when the unit shows them. Otherwise those
        // fields stay null.
        tV_valPowerStatus = v.findViewById(R.id.tV_communicator_valPowerStatus);
        tV_valRegistrationStatus = v.findViewById(R.id.tV_communicator_valRegistrationStatus);
        tV_valInternetConnectionStatus = v.findViewById(R.id.tV_communicator_valInternetConnectionStatus);
        tV_valAvlConnectionStatus = v.findViewById(R.id.tV_communicator_valAvlConnectionStatus);

        tV_valAvlSentMessageCounter = v.findViewById(R.id.tV_communicator_valAvlSentMessageCounter);
        tV_valInternetConnectionCounter = v.findViewById(R.id.tV_communicator_valInternetConnectionCounter);
        tV_valInternetConnectionCounterFail = v.findViewById(R.id.tV_communicator_valInternetConnectionCounterFail);
        tV_valInternetDisconnectionCounter = v.findViewById(R.id.tV_communicator_valInternetDisconnectionCounter);
        tV_valAvlConnectionCounter = v.findViewById(R.id.tV_communicator_valAvlConnectionCounter);
        tV_valAvlConnectionCounterFail = v.findViewById(R.id.tV_communicator_valAvlConnectionCounterFail);
        tV_valAvlDisconnectionCounter = v.findViewById(R.id.tV_communicator_valAvlDisconnectionCounter);
        tV_valSentSMSCounter = v.findViewById(R.id.tV_communicator_valSentSMSCounter);
        tV_valSentSMSCounterFail = v.findViewById(R.id.tV_communicator_valSentSMSCounterFail);
        tV_valModemResetCounter = v.findViewById(R.id.tV_communicator_valModemResetCounter);
        tV_valRssi = v.findViewById(R.id.tV_communicator_valRssi);
        // Clearing the counters writes an all-zero body of 42 bytes to PGN_TERMINAL at the front
        // of the queue. The authentication and e-mail buttons below do the same with 9 and 8
        // bytes.
        initButton(v.findViewById(R.id.but_communicator_clearCounters), button -> writePGNFirst(PGN_TERMINAL, new byte[42]));

        tV_valAuthAvlStatus = v.findViewById(R.id.tV_communicator_valAuthAvlStatus);
        tV_valAuthAvlCounter = v.findViewById(R.id.tV_communicator_valAuthAvlCounter);
        tV_valAuthAvlCounterFail = v.findViewById(R.id.tV_communicator_valAuthAvlCounterFail);
        initButton(v.findViewById(R.id.but_communicator_clearAuthCounters), button -> writePGNFirst(PGN_AUTHENTICATION_AVL_SERV, new byte[9]));

        // The e-mail counter table is shown and wired only for units where isNewGSM is true, which
        // is the same condition addPGN2Queue uses before requesting those counters.
        ViewHandler.setVisibility(v.findViewById(R.id.tL_communicator_sendEmailCounter), unit.isNewGSM());
        if (unit.isNewGSM()) {
            tV_valEmailCounterSend = v.findViewById(R.id.tV_communicator_valEmailCounterSend);
            tV_valEmailCounterSendFail = v.findViewById(R.id.tV_communicator_valEmailCounterSendFail);
            initButton(v.findViewById(R.id.but_communicator_clearEmailCounters), button -> writePGNFirst(PGN_SEND_EMAIL_COUNTERS, new byte[8]));
        }

        // The modem ID section needs IMEI reading enabled and an online unit. onResume checks only
        // the first condition when requesting PGN_MODEM_ID.
        ViewHandler.setVisibility(v.findViewById(R.id.tL_communicator_modemID), unit.readIMEIEnabled() && !unit.isOffline);
        if (unit.readIMEIEnabled() && !unit.isOffline) {
            tV_valIMEI = v.findViewById(R.id.tV_communicator_valIMEI);
            tV_valSoftwareVersion = v.findViewById(R.id.tV_communicator_valSoftwareVersion);
            but_readModemID = v.findViewById(R.id.but_communicator_readModemID);
            // Clears both fields and disables the button until the modem ID reply re-enables it,
            // then requests the PGN at the front of the queue.
            initButton(but_readModemID, button -> {
                ViewHandler.textViewSetText(tV_valIMEI, "");
                ViewHandler.textViewSetText(tV_valSoftwareVersion, "");
                but_readModemID.setEnabled(false);
                readPGNFirst(PGN_MODEM_ID);
            });
        }

        eT_valAVLSettingsIP = v.findViewById(R.id.eT_communicator_valAVLSettingsIP);
        // All four AVL fields share one focus handler, which commits a change when the field loses
        // focus.
        eT_valAVLSettingsIP.setOnFocusChangeListener(this::onAVLSettingsChanged);
        eT_valAVLSettingsPort = v.findViewById(R.id.eT_communicator_valAVLSettingsPort);
        eT_valAVLSettingsPort.setOnFocusChangeListener(this::onAVLSettingsChanged);
        eT_valAVLSettingsID = v.findViewById(R.id.eT_communicator_valAVLSettingsID);
        eT_valAVLSettingsID.setOnFocusChangeListener(this::onAVLSettingsChanged);
        eT_valAVLSettingsPassword = v.findViewById(R.id.eT_communicator_valAVLSettingsPassword);
        eT_valAVLSettingsPassword.setOnFocusChangeListener(this::onAVLSettingsChanged);
        // No item listener is attached here. It is first set in the AVL settings branch of
        // analysePGN, so spinner picks before the first AVL reply are not handled.
        spinner_valAVLServer = v.findViewById(R.id.spinner_communicator_valAVLServer);
        String[] avlServerModes = getResources().getStringArray(R.array.avlServer);
        // Starts on the first fixed server until AVL settings arrive from the device. The adapter is
        // set at once, so a later posted reset cannot override the selection made from the profile.
        spinner_valAVLServer.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item, avlServerModes));


        eT_valGPRSSettingsAPN = v.findViewById(R.id.eT_communicator_valGPRSSettingsAPN);
        eT_valGPRSSettingsAPN.setOnFocusChangeListener(this::onGPRSSettingsChanged);
        eT_valGPRSSettingsUser = v.findViewById(R.id.eT_communicator_valGPRSSettingsUser);
        eT_valGPRSSettingsUser.setOnFocusChangeListener(this::onGPRSSettingsChanged);
        eT_valGPRSSettingsPassword = v.findViewById(R.id.eT_communicator_valGPRSSettingsPassword);
        eT_valGPRSSettingsPassword.setOnFocusChangeListener(this::onGPRSSettingsChanged);

        eT_valFTPServerAddress = v.findViewById(R.id.eT_communicator_valFTPServerAddress);
        eT_valFTPServerAddress.setOnFocusChangeListener(this::onFTPSettingsChanged);
        eT_valFTPServerPort = v.findViewById(R.id.eT_communicator_valFTPServerPort);
        eT_valFTPServerPort.setOnFocusChangeListener(this::onFTPSettingsChanged);
        eT_valFTPServerLogin = v.findViewById(R.id.eT_communicator_valFTPServerLogin);
        eT_valFTPServerLogin.setOnFocusChangeListener(this::onFTPSettingsChanged);
        spinner_valFTPServerMode = v.findViewById(R.id.spinner_communicator_valFTPServerMode);
        // The FTP mode listener is attached now, but the spinner's adapter is only supplied when
        // an FTP server reply arrives.
        spinner_valFTPServerMode.setOnItemSelectedListener(this);

        // Shows the serial number text built in the AVL settings branch.
        tV_SN = v.findViewById(R.id.tV_communicator_valSerialNumber);

        // The e-mail sender fields exist only for units where isNewGSM is true, which matches the
        // condition under which initPGNProfileList includes PGN_SENDER_EMAIL.
        ViewHandler.setVisibility(v.findViewById(R.id.tL_communicator_emailSender), unit.isNewGSM());
        if (unit.isNewGSM()) {
            eT_valEmailSenderSMPTServer = v.findViewById(R.id.eT_communicator_valEmailSenderSMPTServer);
            eT_valEmailSenderSMPTServer.setOnFocusChangeListener(this::onEmailSenderSettingsChanged);
            eT_valEmailSenderPort = v.findViewById(R.id.eT_communicator_valEmailSenderPort);
            eT_valEmailSenderPort.setOnFocusChangeListener(this::onEmailSenderSettingsChanged);
            eT_valEmailSenderAddress = v.findViewById(R.id.eT_communicator_valEmailSenderAddress);
            eT_valEmailSenderAddress.setOnFocusChangeListener(this::onEmailSenderSettingsChanged);
            eT_valEmailSenderPassword = v.findViewById(R.id.eT_communicator_valEmailSenderPassword);
            eT_valEmailSenderPassword.setOnFocusChangeListener(this::onEmailSenderSettingsChanged);
            eT_valEmailSenderName = v.findViewById(R.id.eT_communicator_valEmailSenderName);
            eT_valEmailSenderName.setOnFocusChangeListener(this::onEmailSenderSettingsChanged);
            spinner_valEmailSenderSSLEncryption = v.findViewById(R.id.spinner_communicator_valEmailSenderSSLEncryption);
            spinner_valEmailSenderSSLEncryption.setOnItemSelectedListener(this);
        }

        // The GSM network settings spinner is wired for 3G units. The parameters view below is
        // found for all 3G units but hidden when the unit is offline.
        ViewHandler.setVisibility(v.findViewById(R.id.tL_communicator_GSMNetworkSettings), unit.isUnitType_3G());
        if (unit.isUnitType_3G()) {
            spinner_valGSMNetworkSettingsMode = v.findViewById(R.id.spinner_communicator_valGSMNetworkSettingsMode);
            spinner_valGSMNetworkSettingsMode.setOnItemSelectedListener(this);
        }

        ViewHandler.setVisibility(v.findViewById(R.id.tL_communicator_GSMNetworkParameters), unit.isUnitType_3G() && !unit.isOffline);
        if (unit.isUnitType_3G()) {
            tV_valGSMNetworkParametersMode = v.findViewById(R.id.tV_communicator_valGSMNetworkParametersMode);
        }

        // lL_simId is assigned for every unit, because the DM1 branch toggles it. Its child views
        // are only looked up when IMEI reading is enabled.
        ViewHandler.setVisibility(lL_simId = v.findViewById(R.id.lL_communicator_simId), unit.readIMEIEnabled() && !unit.isOffline);
        if (unit.readIMEIEnabled()) {
            tV_valSimIdIccid = v.findViewById(R.id.tV_communicator_valSimIdIccid);
            tV_valSimIdImsi = v.findViewById(R.id.tV_communicator_valSimIdImsi);
            but_savePhoneNumber = v.findViewById(R.id.but_communicator_savePhoneNumber);
            // Copies the typed number into the holder and writes the whole SIM ID PGN at the front
            // of the queue. The write acknowledgement then triggers a re-read.
            but_savePhoneNumber.setOnClickListener(button -> {
                stringParameterChanged(eT_valSimIdPhoneNumber.getText().toString(), pgn_sim_id.phone_number);
                writePGNFirst(PGN_SIM_ID, pgn_sim_id.getPGNDataBytes());
            });
            TextView tV_incorrectPhoneNumber = v.findViewById(R.id.tV_communicator_incorrectPhoneNumber);
            eT_valSimIdPhoneNumber = v.findViewById(R.id.eT_communicator_valSimIdPhoneNumber);
            eT_valSimIdPhoneNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty field counts as valid, so the number can be cleared. Any other text
                    // must pass Common.isPhoneNumber, otherwise the save button is disabled and
                    // the warning is shown.
                    boolean res = Common.isPhoneNumber(s.toString()) || s.toString().isEmpty();
                    but_savePhoneNumber.setEnabled(res);
                    tV_incorrectPhoneNumber.setVisibility(res ? View.INVISIBLE : View.VISIBLE);
                }
            });
            but_readSimId = v.findViewById(R.id.but_communicator_readSimId);
            initButton(but_readSimId, button -> {
                ViewHandler.textViewSetText(tV_valSimIdIccid, "");
                ViewHandler.textViewSetText(tV_valSimIdImsi, "");
                but_readSimId.setEnabled(false);
                readPGNFirst(PGN_SIM_ID);
            });
            // The dialog is created on the first press and shown under the tag used for lookup in
            // onCreateView. The first list command is queued right away, and later requests come
            // from addPGN2Queue every tenth call while the dialog is open.
            initButton(v.findViewById(R.id.but_communicator_networksList), button -> {
                if (networksListFragment == null) {
                    networksListFragment = new NetworksListDialogFragment();
                }
                networksListFragment.show(getParentFragmentManager(), "Network list dialog");

                putCmdQueue((byte) 115, (byte) 0);
            });
        }

        // lL_simSettings is assigned for every unit because the DM1 branch toggles it, but it
        // starts visible only for online GSM units.
        ViewHandler.setVisibility(lL_simSettings = v.findViewById(R.id.lL_communicator_simSettings), !unit.isOffline && unit.isGSM());
        if (!unit.isOffline && unit.isGSM()) {
            tV_simBlocked = v.findViewById(R.id.tV_communicator_simBlocked);
            tV_pinEnterRemainedTimes = v.findViewById(R.id.tV_communicator_valSimSettingsPinEnterRemainedTimes);
            chB_valSimSettingsCardLock = v.findViewById(R.id.chB_communicator_valSimSettingsCardLock);
            // A click passes the new checked state to the handler. Since flSetSimManual is left
            // true after every handler call, the click counts as a user edit.
            chB_valSimSettingsCardLock.setOnClickListener(button -> on_chBox_SIMLockStatus_clicked(chB_valSimSettingsCardLock.isChecked()));
            eT_valSimSettingsPin = v.findViewById(R.id.eT_communicator_valSimSettingsPin);
            tV_pinRequired = v.findViewById(R.id.tV_communicator_pinRequired);
            but_unlockSIM = v.findViewById(R.id.but_communicator_unlockSIM);
            // Clears the red marking, copies the PIN and the checkbox state into the holder, and
            // writes SIM settings at the front of the queue. Clearing flPinEditing lets the next
            // reply refresh the PIN field again.
            but_unlockSIM.setOnClickListener(button -> {
                eT_valSimSettingsPin.setBackgroundColor(0);
                stringParameterChanged(eT_valSimSettingsPin.getText().toString(), pgn_sim_settings.pinCode);
                pgn_sim_settings.pinLockStatus = (byte) (chB_valSimSettingsCardLock.isChecked() ? 1 : 0);
                writePGNFirst(PGN_SIM_SETTINGS, pgn_sim_settings.getPGNDataBytes());
                flPinEditing = false;
            });
            tR_simSettingsPin = v.findViewById(R.id.tR_communicator_simSettingsPin);
        }
    }


    @Override
    protected void initPGNProfileList(Unit unit) {
        // The list is cleared first, so repeated calls for the same unit do not add duplicates.
        // Only the editable settings PGNs are listed here, while status PGNs are polled in
        // addPGN2Queue.
        pgnProfileList.clear();
        pgnProfileList.add(PGN_GPRS_SETTINGS);
        pgnProfileList.add(PGN_AVL_SETTINGS);
        pgnProfileList.add(PGN_FTP_SERVER);

        // E-mail sender settings need isNewGSM, and GSM network settings additionally need a 3G
        // unit.
        if (unit.isNewGSM()) {
            pgnProfileList.add(PGN_SENDER_EMAIL);
            if (unit.isUnitType_3G())
                pgnProfileList.add(PGN_GSM_NETWORK_SETTINGS);
        }
    }


    /**
     * Builds a parameters tab and a settings tab from the scroll views in the layout. The fragment
     * itself is passed as touch listener for the settings scroll view.
     */
    private void initTabs(View v) {
        TabHost tH_communicator = v.findViewById(R.id.tH_communicator);
        tH_communicator.setup();
        TabHost.TabSpec spec1 = tH_communicator.newTabSpec("tag1");
        spec1.setIndicator(getResources().getString(R.string.dut_tab_parameters));
        spec1.setContent(R.id.sV_communicator_parameters);
        tH_communicator.addTab(spec1);
        TabHost.TabSpec spec2 = tH_communicator.newTabSpec("tag2");
        spec2.setIndicator(getResources().getString(R.string.setting));
        spec2.setContent(R.id.sV_communicator_settings);
        tH_communicator.addTab(spec2);
        v.findViewById(R.id.sV_communicator_settings).setOnTouchListener(this);
        // The anonymous listener only forwards to AnimatedTabHostListener.onTabChanged.
        tH_communicator.setOnTabChangedListener(new AnimatedTabHostListener(tH_communicator) {
            @Override
            public void onTabChanged(String tabId) {
                super.onTabChanged(tabId);
            }
        });
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // For FTP mode, SSL encryption and GSM mode, the profile is stored only when the position
        // differs from the holder's value. This also swallows the callback fired when a reply sets
        // a matching selection.
        if (parent.getId() == R.id.spinner_communicator_valFTPServerMode) {
            if (position != pgn_ftp_server.mode) {
                pgn_ftp_server.mode = (byte) position;
                setProfilePGNData(PGN_FTP_SERVER, pgn_ftp_server.getPGNDataBytes());
            }
        } else if (parent.getId() == R.id.spinner_communicator_valEmailSenderSSLEncryption) {
            if (position != pgn_sender_email.ssl_encryption) {
                pgn_sender_email.ssl_encryption = (byte) position;
                setProfilePGNData(PGN_SENDER_EMAIL, pgn_sender_email.getPGNDataBytes());
            }
        } else if (parent.getId() == R.id.spinner_communicator_valGSMNetworkSettingsMode) {
            if (position != pgn_gsm_network_settings.preferred_gsm_net_mode) {
                pgn_gsm_network_settings.preferred_gsm_net_mode = (byte) position;
                setProfilePGNData(PGN_GSM_NETWORK_SETTINGS, pgn_gsm_network_settings.getPGNDataBytes());
            }
        } else if (parent.getId() == R.id.spinner_communicator_valAVLServer) {
            // Unlike the other spinners, this branch has no equality check. Picking position 1,
            // for example, always stores avlAddresses[1] with port 20332 in the profile, even when
            // they are already set.
            if (position >= AVL_SERVER_ORF4 && position <= AVL_SERVER_ORF5) {
                stringParameterChanged(avlAddresses[position], pgn_avl_settings.ip);
                pgn_avl_settings.port = Integer.parseInt(AVL_DEFAULT_PORT);
                setProfilePGNData(PGN_AVL_SETTINGS, pgn_avl_settings.getPGNDataBytes());
            }
            ViewHandler.viewSetEnable(eT_valAVLSettingsIP, position == AVL_SERVER_OTHER);
            ViewHandler.viewSetEnable(eT_valAVLSettingsPort, position == AVL_SERVER_OTHER);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    /**
     * Runs only when the field loses focus, and picks the changed field by its view id. The
     * profile is stored only when the holder actually changed.
     */
    private void onFTPSettingsChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            boolean pgnChanged = false;
            int id = v.getId();
            if (id == R.id.eT_communicator_valFTPServerAddress) {
                pgnChanged = stringParameterChanged(eT_valFTPServerAddress.getText().toString(), pgn_ftp_server.ftp_addr);
            } else if (id == R.id.eT_communicator_valFTPServerLogin) {
                pgnChanged = stringParameterChanged(eT_valFTPServerLogin.getText().toString(), pgn_ftp_server.login);
            } else if (id == R.id.eT_communicator_valFTPServerPort) {
                // The port text is converted through getNewEditTextValue with SPN 521623 and the
                // holder's current port. The holder is updated only when the result differs.
                int newValue = (int) getNewEditTextValue(eT_valFTPServerPort, 521623, pgn_ftp_server.ftp_port, 0, 0, 0);
                if (pgn_ftp_server.ftp_port != newValue) {
                    pgn_ftp_server.ftp_port = newValue;
                    pgnChanged = true;
                }
            }
            if (pgnChanged)
                setProfilePGNData(PGN_FTP_SERVER, pgn_ftp_server.getPGNDataBytes());
        }
    }


    /**
     * Same commit-on-focus-loss pattern for the AVL address, ID, password and port.
     */
    private void onAVLSettingsChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            boolean pgnChanged = false;
            int id = v.getId();
            if (id == R.id.eT_communicator_valAVLSettingsIP) {
                pgnChanged = stringParameterChanged(eT_valAVLSettingsIP.getText().toString(), pgn_avl_settings.ip);
            } else if (id == R.id.eT_communicator_valAVLSettingsID) {
                pgnChanged = stringParameterChanged(eT_valAVLSettingsID.getText().toString(), pgn_avl_settings.id);
            } else if (id == R.id.eT_communicator_valAVLSettingsPassword) {
                pgnChanged = stringParameterChanged(eT_valAVLSettingsPassword.getText().toString(), pgn_avl_settings.password);
            } else if (id == R.id.eT_communicator_valAVLSettingsPort) {
                int newValue = (int) getNewEditTextValue(eT_valAVLSettingsPort, 521623, pgn_avl_settings.port, 0, 0, 0);
                if (pgn_avl_settings.port != newValue) {
                    pgn_avl_settings.port = newValue;
                    pgnChanged = true;
                }
            }
            if (pgnChanged)
                setProfilePGNData(PGN_AVL_SETTINGS, pgn_avl_settings.getPGNDataBytes());
        }
    }


    /**
     * Same pattern for the GPRS APN, user and password, which are all text fields.
     */
    private void onGPRSSettingsChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            boolean pgnChanged = false;
            int id = v.getId();
            if (id == R.id.eT_communicator_valGPRSSettingsAPN) {
                pgnChanged = stringParameterChanged(eT_valGPRSSettingsAPN.getText().toString(), pgn_gprs_settings.apn);
            } else if (id == R.id.eT_communicator_valGPRSSettingsUser) {
                pgnChanged = stringParameterChanged(eT_valGPRSSettingsUser.getText().toString(), pgn_gprs_settings.user);
            } else if (id == R.id.eT_communicator_valGPRSSettingsPassword) {
                pgnChanged = stringParameterChanged(eT_valGPRSSettingsPassword.getText().toString(), pgn_gprs_settings.pass);
            }
            if (pgnChanged)
                setProfilePGNData(PGN_GPRS_SETTINGS, pgn_gprs_settings.getPGNDataBytes());
        }
    }


    /**
     * Same pattern for the five e-mail sender fields. Only the port is numeric.
     */
    private void onEmailSenderSettingsChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            boolean pgnChanged = false;

            int id = v.getId();
            if (id == R.id.eT_communicator_valEmailSenderSMPTServer) {
                pgnChanged = stringParameterChanged(eT_valEmailSenderSMPTServer.getText().toString(), pgn_sender_email.smtp_server);
            } else if (id == R.id.eT_communicator_valEmailSenderPort) {
                int newValue = (int) getNewEditTextValue(eT_valEmailSenderPort, 521623, pgn_sender_email.smtp_port, 0, 0, 0);
                if (pgn_sender_email.smtp_port != newValue) {
                    pgn_sender_email.smtp_port = newValue;
                    pgnChanged = true;
                }
            } else if (id == R.id.eT_communicator_valEmailSenderAddress) {
                pgnChanged = stringParameterChanged(eT_valEmailSenderAddress.getText().toString(), pgn_sender_email.email_address);
            } else if (id == R.id.eT_communicator_valEmailSenderPassword) {
                pgnChanged = stringParameterChanged(eT_valEmailSenderPassword.getText().toString(), pgn_sender_email.email_password);
            } else if (id == R.id.eT_communicator_valEmailSenderName) {
                pgnChanged = stringParameterChanged(eT_valEmailSenderName.getText().toString(), pgn_sender_email.name);
            }
            if (pgnChanged)
                setProfilePGNData(PGN_SENDER_EMAIL, pgn_sender_email.getPGNDataBytes());
        }
    }


    /**
     * The whole target array is zero-filled before the copy, so a shorter new string leaves no
     * trailing bytes of the old one. For example, "internet" replaced by "web" leaves 'w','e','b'
     * followed by zeros. getBytes uses the platform default charset, UTF-8 on Android, so a
     * non-ASCII character takes more than one byte. A string longer than the array is cut to its
     * length, as the fields' length filters cut typed text.
     */
    private boolean stringParameterChanged(String newStr, byte[] oldStr) {
        // When the decoded bytes already equal the text, the array is left untouched and false
        // tells the caller that nothing needs storing.
        if (!Common.getStringFromByteArray(oldStr).equals(newStr)) {
            Arrays.fill(oldStr, (byte) 0);
            byte[] b = newStr.getBytes();
            System.arraycopy(b, 0, oldStr, 0, Math.min(b.length, oldStr.length));
            return true;
        }
        return false;
    }


    /**
     * Both values must match for a fixed server. For example, avlAddresses[1] with "20332" gives
     * 1, the same address with "20333" gives 2, and empty strings give 2.
     */
    private int getAvlServerIndex(String ip, String port) {
        if (port.equals(AVL_DEFAULT_PORT)) {
            if (ip.equals(avlAddresses[AVL_SERVER_ORF4]))
                return AVL_SERVER_ORF4;
            if (ip.equals(avlAddresses[AVL_SERVER_ORF5]))
                return AVL_SERVER_ORF5;
        }
        return AVL_SERVER_OTHER;
    }


    /**
     * In a user-driven call, this marks the PIN as being edited. Unlock is enabled only with a
     * PIN in the field, and only when the box is unchecked or the field is enabled. The PIN row
     * shows when the box is checked or an edit is pending.
     */
    private void on_chBox_SIMLockStatus_clicked(boolean pinIsChecked) {
        if (flSetSimManual) {
            flPinEditing = true;
            // Example: with the box checked, the PIN field disabled and "1234" typed, unlock stays
            // off. Unchecking the box turns it on, as long as the PIN field is not empty.
            but_unlockSIM.setEnabled((!pinIsChecked || eT_valSimSettingsPin.isEnabled()) && eT_valSimSettingsPin.getText().length() != 0);
        }
        // Also runs for calls coming from analysePGN, so a pending edit keeps the PIN row visible
        // even after a reply unchecks the box.
        tR_simSettingsPin.setVisibility((pinIsChecked || flPinEditing) ? View.VISIBLE : View.GONE);
        // The button reads Apply when the box is checked and Unlock when it is not.
        but_unlockSIM.setText(getString(pinIsChecked ? R.string.default_buttonApply : R.string.default_buttonUnlock));
        // Set at the end of every call, so the next checkbox click is taken as user-driven unless
        // analysePGN clears the flag first.
        flSetSimManual = true;
    }
}
