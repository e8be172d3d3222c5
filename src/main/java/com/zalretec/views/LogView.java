/*
 * A compound view that shows logged rows as a table and appends each row as a numbered text line
 * to a file. Logging starts when the log checkbox is turned on, which creates a new file. After
 * that, each writeLog call adds a row to the in-memory list, to the table and to the file, keeping
 * at most MAX_LOG_LINES rows on screen. setValueNames supplies the column titles, and
 * updateLogTable rebuilds the whole table from the list. The list, the file and both counters are
 * saved and restored through SavedState, and the table is rebuilt after a restore.
 */
package com.zalretec.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.myclasses.FileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LogView extends LinearLayout {
    private TableLayout tableLog;
    private ScrollView sV_log;
    private CheckBox chB_logOn;
    private CheckBox chB_autoScroll;
    private String[] valueNames;
    /**
     * Rows shown below the title, oldest first; writeLog drops the oldest once there are more than
     * MAX_LOG_LINES.
     */
    private ArrayList<LogRow> logTableArray = new ArrayList<>(0);
    private boolean isLogging;
    private File logFile;
    /**
     * Number printed at the start of each file line; reset to 1 whenever a new file is started.
     */
    private int fileCounter = 1;
    /**
     * Index shown in the first table column for the next row; the clear button resets it to 1, but
     * dropping old rows does not.
     */
    private int logCounter = 1;
    private static final int MAX_LOG_LINES = 200;

    public LogView(Context context) {
        super(context);
    }

    @SuppressLint("SuspiciousIndentation")
    public LogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.log_layout, this, true);
        // Without this the framework does not call onSaveInstanceState for this view.
        setSaveEnabled(true);
        setOrientation(VERTICAL);

        chB_logOn = findViewById(R.id.chB_log_on);
        chB_logOn.setOnCheckedChangeListener((buttonView, isChecked) -> chB_logOn_CheckedChange(isChecked));

        chB_autoScroll = findViewById(R.id.chB_log_autoscroll);

        tableLog = findViewById(R.id.tL_log);
        sV_log = findViewById(R.id.sV_log);

        View but_clear = findViewById(R.id.but_log_clear);
        but_clear.setOnClickListener(this::but_clear_Click);

        // Empty until setValueNames is called, so until then the title row has only the blank
        // index cell.
        valueNames = new String[0];
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.logRows = logTableArray;
        ss.isLoggingFlag = isLogging;
        ss.file = logFile;
        ss.fileCounter = fileCounter;
        ss.logCounter = logCounter;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // The restored list replaces the current one, and the table is rebuilt from it below.
        logTableArray = ss.logRows;
        isLogging = ss.isLoggingFlag;
        logFile = ss.file;
        fileCounter = ss.fileCounter;
        logCounter = ss.logCounter;

        updateLogTable();
    }

    private static class SavedState extends BaseSavedState {
        ArrayList<LogRow> logRows;
        boolean isLoggingFlag;
        File file;
        int fileCounter;
        int logCounter;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields must be read in the same order writeToParcel writes them: count, rows, flag,
         * file, then both counters.
         */
        private SavedState(Parcel in) {
            super(in);
            int length = in.readInt();
            logRows = new ArrayList<>();
            for (int i = 0; i < length; i++)
                logRows.add(in.readParcelable(LogRow.class.getClassLoader()));
            // The boolean travels as an int, 1 for true and 0 for false.
            isLoggingFlag = in.readInt() > 0;
            file = (File) in.readSerializable();
            fileCounter = in.readInt();
            logCounter = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(logRows.size());
            for (LogRow logRow: logRows) out.writeParcelable(logRow, flags);
            out.writeInt(isLoggingFlag ? 1 : 0);
            out.writeSerializable(file);
            out.writeInt(fileCounter);
            out.writeInt(logCounter);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * One logged row of cell texts. The array is cloned, so later changes to the caller's array do
     * not alter the stored row.
     */
    private static class LogRow implements Parcelable {
        String[] values;

        private LogRow(String[] values) {
            this.values = values.clone();
        }

        private LogRow(Parcel in) {
            int length = in.readInt();
            values = new String[length];
            for (int i = 0; i < length; i++)
                values[i] = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(values.length);
            for (String value : values) out.writeString(value);
        }

        public static final Creator<LogRow> CREATOR = new Creator<LogRow>() {
            public LogRow createFromParcel(Parcel in) {
                return new LogRow(in);
            }
            public LogRow[] newArray(int size) {
                return new LogRow[size];
            }
        };
    }

    @SuppressLint("SimpleDateFormat")
    private void chB_logOn_CheckedChange(boolean isChecked) {
        // Guard so that a change to the same value does not start a second file.
        if (isChecked != isLogging) {
            isLogging = isChecked;
            if (isLogging) {
                // The file name is the current time plus ".txt", placed in a Logs folder under
                // Common.getFileLocation.
                String date = Common.getTimeString("yyy.MM.dd_kk:mm:ss ", new Date()) + ".txt";
                File folder = new File(Common.getFileLocation(getContext()), "/Logs/");
                // mkdirs also creates any missing parent folders.
                if (!folder.exists())
                    folder.mkdirs();
                logFile = new File(folder, date);

                // Line numbering restarts for each new file.
                fileCounter = 1;
            }
        }
    }

    /**
     * Clears the screen and the list only; the log file keeps what was already written.
     */
    private void but_clear_Click(View sender) {
        tableLog.removeAllViews();
        logTableArray.clear();
        logCounter = 1;
        updateLogTable();
    }

    @SuppressLint("SetTextI18n")
    public void updateLogTable() {
        tableLog.removeAllViews();
        // add title row
        LogRow titleRow = new LogRow(valueNames);
        // The title row uses index 0, so its first cell is blank, and data rows are numbered from
        // 1.
        addLogRow(0, titleRow);

        for (int i = 0; i < logTableArray.size(); i++) {
            addLogRow(i + 1, logTableArray.get(i));
        }
    }

    /**
     * Builds the first cell from the index, blank for 0, then adds one cell per value. The add is
     * posted so it runs on the UI thread after earlier posted changes.
     */
    private void addLogRow(int index, LogRow row) {
        TableRow tableRow = new TableRow(getContext());
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        tableRow.addView(createLogCell(index == 0 ? "" : String.valueOf(index)));
        for (String value: row.values)
            tableRow.addView(createLogCell(value));

        tableRow.setLayoutParams(params);
        if (tableLog != null)
            tableLog.post(() -> tableLog.addView(tableRow));
    }

    private TextView createLogCell(String value) {
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The margin comes from a dimension resource and is applied on the left and right only.
        int marginInPixels = (int) getResources().getDimension(R.dimen.lay_mar);
        rowParams.setMargins(marginInPixels, 0, marginInPixels, 0);

        TextView cell = new TextView(getContext());
        cell.setText(value);
        cell.setGravity(Gravity.CENTER);
        // getDimension already returns pixels, so the size is set in pixel units.
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_text_size));
        cell.setLayoutParams(rowParams);

        return cell;
    }

    @SuppressLint({"WrongThread", "SimpleDateFormat", "SetTextI18n"})
    public void writeLog(String... row) {
        // While the checkbox is off, rows are discarded rather than queued.
        if (chB_logOn.isChecked()) {
            LogRow logRow = new LogRow(row);

            logTableArray.add(logRow);

            // The post-increment gives the first row index 1 and advances the counter for the next
            // row.
            addLogRow(logCounter++, logRow);
            // When row 201 arrives, the oldest list entry is removed. Child 1 is removed from the
            // table, because child 0 is the title row; that removal is posted after the add.
            if (logTableArray.size() > MAX_LOG_LINES) {
                logTableArray.remove(0);
                // index 0 is the title row
                if (tableLog != null) tableLog.post(() -> tableLog.removeViewAt(1));
            }

            // The line number is right-aligned in six characters. For example, fileCounter 7 with
            // values "a" and "b" gives "     7    a  b  " followed by a newline.
            StringBuilder builder = new StringBuilder(String.format(Locale.US, "%6d  ", fileCounter++));

            builder.append("  ");
            for (String value: logRow.values)
                builder.append(value).append("  ");
            String message = builder.append('\n').toString();

            // The write runs on the UI thread. The true flag appends, so earlier lines are kept.
            if (chB_logOn != null)
                chB_logOn.post(() -> {
                    new FileHandler().writeStringToFile(logFile , message , true );

                    // The view scrolls to the table's bottom only while auto-scroll is checked.
                    if (chB_autoScroll.isChecked())
                        //noinspection DataFlowIssue
                        sV_log.smoothScrollTo(0, tableLog.getBottom());
                });
        }
    }

    /**
     * Column 0, the index, keeps its width, while column 1 and columns 2 through length+1 stretch.
     * The titles are not shown until updateLogTable rebuilds the table.
     */
    public void setValueNames(String... valueNames) {
        this.valueNames = valueNames.clone();

        tableLog.setColumnStretchable(1, true);
        for (int i = 0; i < this.valueNames.length; i++)
            tableLog.setColumnStretchable(i + 2, true);
    }
}
