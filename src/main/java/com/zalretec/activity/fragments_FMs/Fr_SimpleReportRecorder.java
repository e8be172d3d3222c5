/*
 * Shows the report recorder's three status values and lets the user choose the order of the
 * recorder's memory buffer. addPGN2Queue asks for the status PGN. analysePGN then fills the three
 * status text views from status replies, and it checks the matching radio button when a settings
 * reply arrives. The radio group listener writes the chosen type into the shared settings object
 * and sends its bytes through setProfilePGNData. initViews must run before a settings reply is
 * analysed, because it builds the radio button array that analysePGN indexes.
 */
package com.zalretec.activity.fragments_FMs;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBParameters;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.ViewHandler;

import static com.zalretec.data.DB_S6.PGN.PGN_RECORDER_SETTINGS;
import static com.zalretec.data.DB_S6.PGN.PGN_RECORDER_STATUS;

public class Fr_SimpleReportRecorder extends FrBase {
    /**
     * Settings object shared by the reply handler and the radio listener. Its typeBuffer doubles
     * as the radio button index: 0 for LIFO and 1 for FIFO, matching the constants below and the
     * array order built in initViews.
     */
    private final MyType.TPGN_RECORDER_SETTINGS pgn_recorder_settings = new MyType.TPGN_RECORDER_SETTINGS();
    private TextView tV_valStatusInformation, tV_valStatusImportant, tV_valStatusEmergency;
    private RadioButton[] rB_memoryBufferType;
    private final static byte LIFO = 0;
    private final static byte FIFO = 1;
    public Fr_SimpleReportRecorder() {
        super();
        navItemID = R.id.nav_simpleReportRecorder;
        title = R.string.FM_SimpleReportRecorder;
        layout = R.layout.frag_simple_report_recorder;
    }
    @Override
    public void addPGN2Queue() {
        // Only the status PGN is requested here; settings replies are still handled by analysePGN
        // when they arrive.
        readPGN(PGN_RECORDER_STATUS);
    }
    @Override
    public void analysePGN(MyType.TMessage message) {
        if (message.cmd == MyConst.Const.CMD_READ_PGN) {
            switch (message.pgn) {
                // All three values are read from the same SPN in one reply and told apart by the
                // index argument: 0 fills the emergency view, 1 the important view and 2 the
                // information view.
                case PGN_RECORDER_STATUS:
                    // default status will be send and must be shown in the view ...
                    ViewHandler.textViewSetText(tV_valStatusEmergency,
                             DBParameters.getSpnValueString(getDBManager(), message.pgn, 521072, 0, message.data, 0, false));
                    ViewHandler.textViewSetText(tV_valStatusImportant,
                            DBParameters.getSpnValueString(getDBManager(), message.pgn, 521072, 1, message.data, 0, false));
                    ViewHandler.textViewSetText(tV_valStatusInformation,
                            DBParameters.getSpnValueString(getDBManager(), message.pgn, 521072, 2, message.data, 0, false));
                    break;
                case PGN_RECORDER_SETTINGS:
                    // The radio selection changes only when the settings object accepts the
                    // received bytes.
                    if (pgn_recorder_settings.setPGNDataBytes(message.data)) {
                        // An out-of-range buffer type falls back to index 0 (LIFO) so the
                        // two-element array is never indexed past its end; for example, a received
                        // 2 is stored as 0 and LIFO is checked.
                        if (pgn_recorder_settings.typeBuffer >= rB_memoryBufferType.length)
                            pgn_recorder_settings.typeBuffer = 0;
                        // If this checks a different button, the group listener from initViews
                        // fires and sends the same typeBuffer back through setProfilePGNData.
                        rB_memoryBufferType[pgn_recorder_settings.typeBuffer].setChecked(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void setLocaleText (View view) {
        setPGNTextViewName(PGN_RECORDER_STATUS, view.findViewById(R.id.tV_repRecorder_pgnReportRecorderStatus));
        // The three status labels name the same SPN and are told apart only by the specifier mask
        // passed for each.
        setSPNTextViewName( 521072, view.findViewById(R.id.tV_repRecorder_spnStatusInformation),
                DBParameters.getSpnSpecifier(getDBManager(), PGN_RECORDER_STATUS, 521072, 0b01000000), false);
        setSPNTextViewName( 521072, view.findViewById(R.id.tV_repRecorder_spnStatusImportant),
                DBParameters.getSpnSpecifier(getDBManager(), PGN_RECORDER_STATUS, 521072, 0b00100000), false);
        setSPNTextViewName( 521072, view.findViewById(R.id.tV_repRecorder_spnStatusEmergency),
                DBParameters.getSpnSpecifier(getDBManager(), PGN_RECORDER_STATUS, 521072, 0b00000000), false);

        setPGNTextViewName(PGN_RECORDER_SETTINGS, view.findViewById(R.id.tV_repRecorder_pgnMemoryBufferType));
        // memory buffer type slot texts
        TextView tV = view.findViewById(R.id.rB_repRecorder_fifo);
        ViewHandler.textViewSetText(tV, getDBManager().getSpnSlotValue(521489, FIFO));
        tV = view.findViewById(R.id.rB_repRecorder_lifo);
        ViewHandler.textViewSetText(tV, getDBManager().getSpnSlotValue(521489, LIFO));
    }

    @Override
    protected void initViews(View view) {
        tV_valStatusInformation = view.findViewById(R.id.tV_repRecorder_valStatusInformation);
        tV_valStatusImportant = view.findViewById(R.id.tV_repRecorder_valStatusImportant);
        tV_valStatusEmergency = view.findViewById(R.id.tV_repRecorder_valStatusEmergency);

        // Keep LIFO at index 0 and FIFO at index 1, because analysePGN checks
        // rB_memoryBufferType[typeBuffer] directly.
        rB_memoryBufferType = new RadioButton[2];
        rB_memoryBufferType[0] = view.findViewById(R.id.rB_repRecorder_lifo);
        rB_memoryBufferType[1] = view.findViewById(R.id.rB_repRecorder_fifo);
        RadioGroup rG_memoryBufferType = view.findViewById(R.id.rG_repRecorder_memoryBufferType);
        rG_memoryBufferType.setOnCheckedChangeListener((radioGroup, id) -> {
            if (id == R.id.rB_repRecorder_lifo) {
                pgn_recorder_settings.typeBuffer = Fr_SimpleReportRecorder.LIFO;
            } else if (id == R.id.rB_repRecorder_fifo) {
                pgn_recorder_settings.typeBuffer = Fr_SimpleReportRecorder.FIFO;
            } else return;
            setProfilePGNData(PGN_RECORDER_SETTINGS, pgn_recorder_settings.getPGNDataBytes());
        } );
    }
    @Override
    protected void initPGNProfileList(Unit unit) {
        // Clearing first keeps exactly one entry even if this runs again for another unit.
        pgnProfileList.clear();
        pgnProfileList.add(PGN_RECORDER_SETTINGS);
    }
}
