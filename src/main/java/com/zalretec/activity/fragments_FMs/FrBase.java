/*
 * Base fragment for screens that read and write parameter groups (PGNs) of a connected unit
 * through the hosting MainActivity. Subclasses supply the layout, title, the list of PGNs they
 * show and analysePGN, and this class replays cached PGN data into analysePGN on resume. It also
 * queues read and write requests on the activity and builds command frames, with a local
 * CommandQueue that releases one command at a time. SPN values, names and limits are looked up
 * through the activity's DBManager. It also loads and saves level/volume tables as text files.
 * initUnit must run before any queuing or initButton call, because those read unit.isOffline.
 */
package com.zalretec.activity.fragments_FMs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jjoe64.graphview.GraphView;
import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.activity.MainActivity;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.database.DBParameters;
import com.zalretec.myclasses.CommandQueue;
import com.zalretec.myclasses.FileHandler;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.ViewHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import static com.zalretec.data.DB_S6.PGN.PGN_CMD;
import static com.zalretec.data.DB_S6.PGN.PGN_CMD_ANSWER_TESTING;

public abstract class FrBase extends Fragment implements View.OnTouchListener {
    public int navItemID;
    protected Unit unit;
    protected int title;
    protected int layout;
    protected byte requestCounter = 0;
    /**
     * Filled by the subclass in initPGNProfileList and walked by showProfileData to replay cached
     * data.
     */
    protected ArrayList<Short> pgnProfileList = new ArrayList<>(0);
    /**
     * Local command buffer, drained by processCmdQueue and separate from the activity's message
     * queue.
     */
    protected final CommandQueue cmdQueue = new CommandQueue();

    /**
     * Return codes of loadTableFromFile.
     */
    protected static final byte LOAD_TT_FAIL = 0;
    protected static final byte LOAD_TT_SUCCESS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so unit, pgnProfileList and cmdQueue
        // survive activity recreation.
        setRetainInstance(true); // Propriedade muito importante!!
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses must assign title and layout before the view is created; both are resource
        // ids used here.
        Log.d(Common.TAG, "onCreateView " + getString(title));
        setTitle(title);
        View root = inflater.inflate(layout, container, false); // Nunca usar attachToRoot a true!!!
        // Views are bound before the localized text is applied, so setLocaleText can rely on
        // fields set in initViews.
        initViews(root);
        setLocaleText(root);
        root.setOnTouchListener(this);
        return root;
    }

    protected abstract void initViews(View root);

    public abstract void setLocaleText(View root);

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen becomes visible, it is redrawn from the activity's cached profile
        // data before any new answers arrive.
        showProfileData();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {  // necessario para fechar o keyboard e libertar campos editaveis
        // Only ACTION_DOWN on non-EditText views is handled, so touching an edit field still opens
        // the keyboard. GraphView takes focus to pull it away from any edit field, while other
        // views just drop focus. The event is then consumed.
        if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN) && (getActivity() != null) && !((view instanceof EditText))) {
            if (view instanceof GraphView) view.requestFocus();
            else view.clearFocus();
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.performClick();
            return true;
        }
        return false;
    }

    public void initUnit(Unit pUnit) {
        unit = pUnit;
        // The subclass builds its PGN list from the unit here, so the list matches the unit that
        // was set.
        initPGNProfileList(pUnit);
    }

    protected abstract void initPGNProfileList(Unit pUnit);

    public abstract void analysePGN(MyType.TMessage pMsg);

    public abstract void addPGN2Queue();

    public ArrayList<Short> getPGNProfileList() {
        return pgnProfileList;
    }

    protected void setProfilePGNData(short pgn, byte[] data) {
        MainActivity activity = ((MainActivity) getActivity());
        if (activity != null) activity.updateProfilePGNData(pgn, data);
    }

    protected void setProfilePGNData(MyType.ProfilePgnData[] profilePgnData) {
        MainActivity activity = ((MainActivity) getActivity());
        if (activity != null) activity.updateProfilePGNData(profilePgnData);
    }

    /**
     * Returns Common.emptyData when the fragment is detached, which showProfileData then skips.
     */
    protected byte[] getProfilePGNData(short pgn) {
        MainActivity activity = ((MainActivity) getActivity());
        if (activity != null) return activity.getProfilePGNData(pgn);
        else return Common.emptyData;
    }

    protected void analysePGN(short idx, byte status, byte[] pData) {  // Envia a mensagem do frame para o analysePGN
        analysePGN(new MyType.TMessage(idx, status, pData));
    }

    public void showProfileData() { // envia todas as mensagens do frame para o analysePGN
        if (getActivity() != null)
            for (short pgn : pgnProfileList) {
                byte[] data = getProfilePGNData(pgn); // Buscar mensagens a profileData
                // Cached data is passed on with status 1, the same status a read request uses.
                // Null or empty entries are skipped.
                if ((data != null) && (data.length > 0)) analysePGN(pgn, (byte) 1, data);
            }
    }

    protected void readPGN(short pPGN) {
        addPGNToQueue(pPGN, Common.emptyData, false);
    }

    protected void writePGN(short pPGN, byte[] data) {
        addPGNToQueue(pPGN, data, false);
    }

    protected void readPGNFirst(short pPGN) {
        addPGNToQueue(pPGN, Common.emptyData, true);
    }

    protected void writePGNFirst(short pPGN, byte[] data) {
        addPGNToQueue(pPGN, data, true);
    }

    private void addPGNToQueue(short pPGN, byte[] data, boolean isFirst) {
        // Offline units never queue anything, so reads and writes do nothing without a connection.
        if (!unit.isOffline) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                // A "first" request clears the activity's whole pending queue, so it goes out
                // before any older request.
                if (isFirst) activity.clearQueue();
                // 1 = leitura, 2 = escrita
                byte status = data.length == 0 ? (byte) 1 : (byte) 2;
                activity.addMessageToQueue(pPGN, status, data);
            }
        }
    }

    protected void sendCMD(byte pCmd, byte pPriority) {
        sendCMD(pCmd, new byte[0], pPriority);
    }

    protected void sendCMD(byte pCmd, byte[] pData, byte pPriority) {
        // A positive priority clears the activity queue before the command is written. Either way,
        // a read of the answer PGN is queued right after it, so each command is followed by its
        // answer.
        if (pPriority > 0) writePGNFirst(PGN_CMD, getCmdData(pCmd, pData));
        else writePGN(PGN_CMD, getCmdData(pCmd, pData));
        readPGN(PGN_CMD_ANSWER_TESTING);
    }

    private byte[] getCmdData(byte pCmd, byte[] pCmdData) {
        // Frame layout: command byte, then the payload length as 16 bits low byte first, then the
        // payload. Example: command 5 with 300 bytes gives [5, 0x2C, 0x01, ...payload], since 300
        // = 0x012C.
        byte[] lData = new byte[3 + pCmdData.length];
        lData[0] = pCmd;
        lData[1] = (byte) pCmdData.length;
        lData[2] = (byte) (pCmdData.length >> 8);
        System.arraycopy(pCmdData, 0, lData, 3, pCmdData.length);
        return lData;
    }

    protected void putCmdQueue(byte pCmd, byte pPriority) {
        putCmdQueue(pCmd, Common.emptyData, pPriority);
    }

    protected void putCmdQueue(byte pCmd, byte[] pCmdData, byte pPriority) {
        // A positive priority drops all commands still waiting locally before adding this one.
        if (pPriority > 0) cmdQueue.clearQueue();
        cmdQueue.add(pCmd, pCmdData, pPriority);
    }

    /**
     * Sends at most one command per call, and only when the CommandQueue reports it is available,
     * so callers must call this repeatedly to drain it.
     */
    protected void processCmdQueue() {
        if (cmdQueue.getSize() > 0) {
            if (cmdQueue.isQueueAvailable()) {
                MyType.OutputCommand cmd = cmdQueue.getNextCmd();
                if (cmd != null) sendCMD(cmd.cmd, cmd.data, cmd.priority);
            }
        }
    }

    protected DBManager getDBManager() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) return activity.getDbManager();
        return null;
    }

    /**
     * Returns 0 when no database is reachable or the lookup throws, so callers cannot tell a
     * missing value from a real zero.
     */
    protected long getSPNValueInt(short pPGN, int pID, int pPos, byte[] pData) {
        DBManager db = getDBManager();
        long value = 0;
        if (db != null) try {
            value = db.getSpnValInt(pPGN, pID, pPos, pData);
        } catch (DBManager.PgnSpnException ignored) {
        }
        return value;
    }

    protected double getSPNValueFloat(short pPGN, int pID, int pPos, byte[] pData) {
        DBManager db = getDBManager();
        double value = 0;
        if (db != null) try {
            value = db.getSpnValFloat(pPGN, pID, pPos, pData);
        } catch (DBManager.PgnSpnException ignored) {
        }
        return value;
    }

    protected ArrayList<DBManager.TSPN_PGN_DB> getSPNVector(short pPGN) {
        DBManager db = getDBManager();
        if (db != null) {
            DBManager.TPGN_DB pgn = db.getPgn(pPGN);
            if (pgn != null) return pgn.vectorSpn;
            return new ArrayList<>(0);
        }
        return new ArrayList<>(0);
    }

    /**
     * The name comes from DBParameters with whatever getDBManager returns, which may be null when
     * detached.
     */
    protected void setPGNTextViewName(short pPGN, TextView pTv) {
        ViewHandler.textViewSetText(pTv, DBParameters.getPgnName(getDBManager(), pPGN));
    }

    /**
     * Builds "name (unit), dbUnits:" with each part optional. Example: name "Speed", pUnit "km/h",
     * showUnits false on a plain TextView gives "Speed (km/h):". A CheckBox gets no trailing
     * colon.
     */
    protected void setSPNTextViewName(int pSPN, TextView pTv, String pUnit, boolean showUnits) {
        StringBuilder text = new StringBuilder().append(DBParameters.getSpnName(getDBManager(), pSPN));
        if (!pUnit.isEmpty()) text.append(" (").append(pUnit).append(")");
        if (showUnits) {
            String dbUnits = DBParameters.getSpnUnits(getDBManager(), pSPN);
            if (!dbUnits.isEmpty()) text.append(", ").append(dbUnits);
        }
        if (!(pTv instanceof CheckBox)) text.append(":");
        ViewHandler.textViewSetText(pTv, text.toString());
    }

    protected void setSPNTextViewName(int pSPN, TextView pTv, boolean showUnits) {
        setSPNTextViewName(pSPN, pTv, "", showUnits);
    }

    protected void setSPNTextViewName(int pSPN, TextView pTv) {
        setSPNTextViewName(pSPN, pTv, false);
    }

    /**
     * Returns the localized names of the SPN's link-table items in order, or an empty array when
     * the database or SPN is not found.
     */
    protected String[] getDBLocaleSlotNames(int pSPN) {
        String[] slotNames = new String[0];
        DBManager db = getDBManager();
        if (db != null) {
            DBManager.TSPN_DB spnDB = db.getSpn(pSPN);
            if (spnDB != null) {
                slotNames = new String[spnDB.listLinkTable.items.size()];
                for (int i = 0; i < slotNames.length; i++)
                    slotNames[i] = spnDB.listLinkTable.items.get(i).name.local;
            }
        }
        return slotNames;
    }

    /**
     * Validates an engineering value typed by the user and converts it to a raw value with
     * round((value - offset) / factor). Example: factor 0.1, offset -40, input 25.0 gives round(65
     * / 0.1) = 650. On a bad or out-of-range input, the field is reset to lastValue * factor +
     * offset, formatted with pNbDec decimals, and lastValue is returned.
     */
    protected long getNewEditTextValue(EditText editText, long lastValue, double pMin, double pMax, double pFactor, double pOffset, int pNbDec) {
        String descFormat = "%." + pNbDec + "f";
        // The toast text is formatted twice: first the decimal pattern is inserted into the
        // resource string, then the result receives pMin and pMax below.
        String invalidValue = String.format(getString(R.string.toast_invalidValue), descFormat, descFormat);
        try {
            double newValue = Double.parseDouble(editText.getText().toString());
            if ((newValue >= pMin) && (newValue <= pMax)) return Math.round((newValue - pOffset) / pFactor);
        } catch (NumberFormatException ignore) {
        }
        editText.setText(String.format(Locale.US, descFormat, lastValue * pFactor + pOffset));
        Common.showToast(getActivity(), String.format(invalidValue, pMin, pMax), Toast.LENGTH_LONG);
        return lastValue;
    }

    protected long getNewEditTextValue(EditText editText, int pSPN, long lastValue, float pMin, float pMax, int nbDec) {
        DBManager db = getDBManager();
        if (db != null) {
            DBManager.TSPN_DB spnDB = db.getSpn(pSPN);
            // Passing equal pMin and pMax means "use the database limits". Example: 0 and 0 use
            // spnDB.min and spnDB.max. An unknown SPN leaves the value unchanged.
            return spnDB == null ? lastValue :
                    getNewEditTextValue(editText, lastValue, pMin == pMax ? spnDB.min : pMin, pMin == pMax ? spnDB.max : pMax, spnDB.factor, spnDB.offset, nbDec);
        }
        return lastValue;
    }

    protected boolean getBooleanSpnValue(short pPGN, int pID, int pPos, byte[] pData) {
        DBManager db = getDBManager();
        if (db != null) try {
            // True only for a raw value of exactly 1, and false on any lookup failure.
            return db.getSpnValInt(pPGN, pID, pPos, pData) == 1;
        } catch (DBManager.PgnSpnException ignored) {
        }
        return false;
    }

    protected boolean getBooleanSpn521465Value(short pPGN, int pPos, byte[] pData) {
        DBManager db = getDBManager();
        if (db != null) try {
            // Unlike getBooleanSpnValue, any positive raw value counts as true.
            return db.getSpnValInt(pPGN, 521465, pPos, pData) > 0;
        } catch (DBManager.PgnSpnException ignored) {
        }
        return false;
    }

    protected void saveTableToFile(ArrayList<MyType.localTTar> TT, String fileName) {
        File file = new File(fileName);
        FileHandler fileHandler = new FileHandler();
        StringBuilder buffer = new StringBuilder();
        // File format: a "[TABLE]" header, "Count=N", then one line per row such as
        // "Level_03=@Point(120 4500)", with a two-digit index.
        buffer.append("[TABLE]").append("\n");
        buffer.append(String.format(Locale.US, "Count=%d\n", TT.size()));
        int i = 0;
        for (MyType.localTTar row : TT) {
            buffer.append(String.format(Locale.US, "Level_%02d=@Point(%d %d)\n", i, row.level, row.volume));
            i++;
        }
        fileHandler.writeStringToFile(file, buffer.toString(), false);
        Common.showToast(getContext(), R.string.toast_fileSaved, Toast.LENGTH_LONG);
    }

    protected byte loadTableFromFile(ArrayList<MyType.localTTar> TT, String fileName) {
        FileHandler fileHandler = new FileHandler();
        StringBuffer buffer = fileHandler.readAllFile(fileName);
        try {
            int cutPos = buffer.indexOf("\n");
            if (buffer.substring(0, cutPos).equals("[TABLE]")) {
                ArrayList<MyType.localTTar> newTT = new ArrayList<>();
                buffer.delete(0, cutPos + 1);
                cutPos = buffer.indexOf("\n");
                // "Count=" is six characters, so the number starts at index 6.
                int numLevels = Integer.parseInt(buffer.substring(6, cutPos));
                // Tables with more than 60 rows are rejected before any row is parsed.
                if (numLevels <= 60) {
                    buffer.delete(0, cutPos + 1);
                    for (int i = 0; i < numLevels; i++) {
                        cutPos = buffer.indexOf("\n");
                        // "Level_NN=@Point(" is 16 characters, and cutPos - 1 drops the closing
                        // parenthesis, leaving "level volume" split at the space. This depends on
                        // the two-digit index written by saveTableToFile.
                        String pointDescription = buffer.substring(16, cutPos - 1);
                        int level2Start = pointDescription.indexOf(" ");
                        MyType.localTTar newPoint = new MyType.localTTar(Integer.valueOf(pointDescription.substring(0, level2Start)),
                                Integer.valueOf(pointDescription.substring(level2Start + 1)));
                        newTT.add(newPoint);
                        buffer.delete(0, cutPos + 1);
                    }
                    // The caller's list is replaced only after every row has parsed, so a
                    // malformed file leaves it untouched.
                    TT.clear();
                    TT.addAll(newTT);
                    Common.showToast(getActivity(), R.string.toast_fileLoaded, Toast.LENGTH_LONG);
                    return LOAD_TT_SUCCESS;
                } else Common.showToast(getActivity(), R.string.toast_largeTable, Toast.LENGTH_LONG);
            } else Common.showToast(getActivity(), R.string.toast_fileIncorrect, Toast.LENGTH_LONG);
        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
            Common.showToast(getActivity(), R.string.toast_fileIncorrect, Toast.LENGTH_LONG);
        } catch (Exception e) {
            Common.showToast(getActivity(), R.string.toast_fileLoadFailed, Toast.LENGTH_LONG);
        }
        return LOAD_TT_FAIL;
    }

    protected void setTitle(int pStrTitle) {
        if (getActivity() != null) {
            ((TextView) getActivity().findViewById(R.id.tV_title)).setText(pStrTitle);
            // The title is marked selected, which a marquee-ellipsized TextView needs in order to
            // scroll.
            getActivity().findViewById(R.id.tV_title).setSelected(true);
        }
    }

    protected void initButton(Button btn, View.OnClickListener listener) {
        // For offline units the button is disabled and gets no listener, so it cannot trigger
        // queue writes.
        ViewHandler.viewSetEnable(btn, !unit.isOffline);
        if (!unit.isOffline) btn.setOnClickListener(listener);
    }
}
