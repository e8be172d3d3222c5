/*
 * Keeps the device's report definitions (at most 20) and the email and SMS recipient lists, shows
 * them as an editable list, and turns enabled reports into byte-encoded format records. Values
 * read from the device arrive through analysePGN and fill reportsList, pgn_email_list,
 * pgn_sms_list and pgn_list_reports. User edits come from the row buttons, the report editor
 * dialog, the value-list dialogs and loaded profile files. Each report edit is written back
 * through updateReportsInProfile as 20 report slots plus the report list. reportsList and
 * reportsRawDataFlags are parallel lists that must keep the same length and order, because both
 * are read by index. getReportsText walks the enabled reports and calls setReportText for each
 * delivery channel that has a recipient.
 */
package com.zalretec.activity.fragments_FMs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.DB_S6;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.database.DBParameters;
import com.zalretec.dialogs.FileSelector;
import com.zalretec.dialogs.ListValuesDialogFragment;
import com.zalretec.dialogs.ReportRedactorDialogFragment;
import com.zalretec.myclasses.Profile;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.ViewHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import static com.zalretec.data.DB_S6.PGN.PGN_ATTRIBUTES_REPORT_01;
import static com.zalretec.data.DB_S6.PGN.PGN_ATTRIBUTES_REPORT_20;
import static com.zalretec.data.DB_S6.PGN.PGN_EMAIL_LIST;
import static com.zalretec.data.DB_S6.PGN.PGN_LIST_REPORTS;
import static com.zalretec.data.DB_S6.PGN.PGN_SMS_LIST;

/**
 * As the report editor's listener, this fragment receives finished edits in onReportEditFinished,
 * together with the list position that showReportEditDialog passed in.
 */
public class Fr_RepGenerator extends FrBase implements ReportRedactorDialogFragment.OnReportRedactorEditListener
{
    /**
     * Written into TPGN_REPORT_FORMAT.delivery_method and compared again in setReportText to
     * choose between the email and SMS line layouts.
     */
    private static final byte DELIVERY_EMAIL = 0;
    private static final byte DELIVERY_SMS = 1;

    /**
     * Type codes returned by getSpnType; setReportText maps them to the format letter and decides
     * whether distance scaling and the unit are applied.
     */
    private static final byte SPN_DIGIT = 0;
    private static final byte SPN_FLOAT = 1;
    private static final byte SPN_TIME_HMS = 2;
    private static final byte SPN_DISTANCE = 3;
    private static final byte SPN_ERROR = -1;

    /**
     * Compared with spn_view_format, which setReportText sets to 1 for converted output and 0 for
     * raw output.
     */
    private static final byte CONVERTED_DATA = 1;

    private final MyType.TPGN_EMAIL_LIST pgn_email_list;
    private final MyType.TPGN_SMS_LIST pgn_sms_list;

    /**
     * Holds the slot PGN of each active report; updateReportsInProfile rewrites its pgn table and
     * num, and setReportText reads pgn[report_position] as the record's pgn_report.
     */
    private final MyType.TPGN_LIST_REPORTS pgn_list_reports;
    /**
     * Also the backing list of listAdapter, so any change here is shown after notifyDataSetChanged
     * without copying data into the adapter.
     */
    private final ArrayList<MyType.TPGN_ATTRIBUTES_REPORT> reportsList;
    /**
     * One entry per reportsList entry at the same index, holding the raw/converted view choice for
     * email and SMS; every add or remove on reportsList is matched here.
     */
    private final ArrayList<RawDataFlags> reportsRawDataFlags;

    /**
     * Built once and reused when the view is recreated, so the expanded-row state in the adapter
     * survives.
     */
    private ReportsListAdapter listAdapter;
    /**
     * Maps an event SPN number to its display text for the list rows; it is empty when no database
     * manager is available.
     */
    private LinkedHashMap<Integer, String> eventsList;

    private ListView lV_reports;
    private TextView tV_noReports;
    private TextView tV_reportsList;

    /**
     * Points to the open editor dialog, if any; it is set again on each new edit and looked up by
     * tag when the view is rebuilt.
     */
    private ReportRedactorDialogFragment reportRedactor;

    //**********************************************************************************************
    public Fr_RepGenerator()
    {
        navItemID = R.id.nav_rep_generator;
        layout = R.layout.frag_rep_generator;
        title = R.string.FM_RepGenerator;
        pgn_email_list = new MyType.TPGN_EMAIL_LIST();
        pgn_sms_list = new MyType.TPGN_SMS_LIST();
        pgn_list_reports = new MyType.TPGN_LIST_REPORTS();
        reportsList = new ArrayList<>();
        reportsRawDataFlags = new ArrayList<>();
    }

    //**********************************************************************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reloaded on each view creation, so event names follow the current database.
        eventsList = getSpnEventList();
        if (listAdapter == null) listAdapter = new ReportsListAdapter(getActivity());
        // Picks up an editor dialog that is already shown under the shared tag, for example one
        // restored by the fragment manager.
        reportRedactor = (ReportRedactorDialogFragment) getParentFragmentManager().findFragmentByTag(ReportRedactorDialogFragment.REPORT_DIALOG_TAG);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //**********************************************************************************************
    @Override
    public void analysePGN(MyType.TMessage pgnRequest)
    {
        // Only read replies are handled; other commands are ignored here.
        if (pgnRequest.cmd == MyConst.Const.CMD_READ_PGN)
        {
            // PGN -2411..-2392 - данные отчётов 0..19
            if ((pgnRequest.pgn >= PGN_ATTRIBUTES_REPORT_01) && (pgnRequest.pgn <= PGN_ATTRIBUTES_REPORT_20))
            {
                // A first byte of 0xFF (-1 as a signed byte) marks an empty report slot, which is
                // not stored.
                if (pgnRequest.data[0] != -1)
                {
                    // Offset of the slot inside the 20-PGN range; for the first report PGN this is
                    // 0.
                    int index = pgnRequest.pgn - PGN_ATTRIBUTES_REPORT_01;
                    // A slot past the current end is appended, not placed at its index, so
                    // reportsList stays dense even when earlier slots were empty; a new entry also
                    // gets default raw flags to keep both lists aligned.
                    if (index >= reportsList.size())
                    {
                        reportsList.add(new MyType.TPGN_ATTRIBUTES_REPORT());
                        reportsList.get(reportsList.size() - 1).setPGNDataBytes(pgnRequest.data);
                        reportsRawDataFlags.add(new RawDataFlags());
                    } else reportsList.get(index).setPGNDataBytes(pgnRequest.data);
                }
                // Runs for every report PGN, including skipped ones, so the count in the header
                // always matches reportsList. Without a view (MainActivity fills the list before
                // writing the profile) only the list is kept.
                if (getView() != null) {
                    listAdapter.notifyDataSetChanged();
                    ViewHandler.textViewSetText(tV_reportsList, String.format(Locale.US,
                            "%s (%d)", getString(R.string.repGenerator_reportsList), reportsList.size()));
                }
            }
            else if (pgnRequest.pgn == PGN_EMAIL_LIST) pgn_email_list
                    .setPGNDataBytes(pgnRequest.data);
            else if (pgnRequest.pgn == PGN_SMS_LIST) pgn_sms_list
                    .setPGNDataBytes(pgnRequest.data);
            else if (pgnRequest.pgn == PGN_LIST_REPORTS)
            {
                // A true return from setPGNDataBytes empties both report lists, so report slots
                // that are read afterwards are appended from index 0; initPGNProfileList puts this
                // PGN ahead of the 20 report PGNs.
                if (pgn_list_reports.setPGNDataBytes(pgnRequest.data))
                {
                    // Получен новый список отчётов (PGN -2413) - очищаем текущие отчёты
                    reportsList.clear();
                    reportsRawDataFlags.clear();
                }
            }
        }
    }

    //**********************************************************************************************
    @Override
    public void setLocaleText(View view) {}

    //**********************************************************************************************
    @Override
    protected void initViews(View view)
    {
        lV_reports = view.findViewById(R.id.lV_repGen_reports);
        lV_reports.setAdapter(listAdapter);                     // Список Reports

        tV_noReports = view.findViewById(R.id.tV_repGen_noReports);
        tV_reportsList = view.findViewById(R.id.tV_repGen_reports);

        // Opens the list editor with up to 3 addresses, each limited to the email field's length;
        // on confirm the strings are packed back into the PGN and written to the profile.
        view.findViewById(R.id.but_repGen_emailList).setOnClickListener(e ->
                showValuesListFragment(DBParameters.getPgnName(getDBManager(), PGN_EMAIL_LIST), 3,
                pgn_email_list.length, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                pgn_email_list.getStringsList(), values ->
        {
            pgn_email_list.setStringsList(values);
            setProfilePGNData(PGN_EMAIL_LIST, pgn_email_list.getPGNDataBytes());
        }));

        // Same flow as the email list, with a phone input type and the SMS list's field length.
        view.findViewById(R.id.but_repGen_smsList).setOnClickListener(e ->
                showValuesListFragment(DBParameters.getPgnName(getDBManager(), PGN_SMS_LIST), 3,
                pgn_sms_list.length, InputType.TYPE_CLASS_PHONE,
                pgn_sms_list.getStringsList(), values ->
        {
            pgn_sms_list.setStringsList(values);
            setProfilePGNData(PGN_SMS_LIST, pgn_sms_list.getPGNDataBytes());
        }));

        // At most 20 reports, as for the copy button.
        view.findViewById(R.id.but_repGen_newReport).setOnClickListener(e -> { if (reportsList.size() < 20) showReportEditDialog(-1); });

        view.findViewById(R.id.but_repGen_loadReport).setOnClickListener(v ->
        {
            FileSelector.OnHandleFileListener onHandleFileListener = path ->
            {
                Profile profile = new Profile();
                // A return value of 0 is treated as a successful load; on any other value nothing
                // changes.
                if (profile.loadFromFile(getActivity(), path, true) == 0) loadReports(profile);
            };
            // Opens a load dialog in the app's file location, filtered to the profile file
            // extension.
            FileSelector fileSelector = new FileSelector(getActivity(), FileSelector.FileOperation.LOAD,
                    onHandleFileListener, Common.getFileLocation(getActivity()), "", ".prf");
            fileSelector.show();
        });
    }

    //**********************************************************************************************
    @Override
    protected void initPGNProfileList(Unit unit)
    {
        // The list is cleared first so repeated calls do not add duplicates; the report list PGN
        // comes before the 20 consecutive report slot PGNs, followed by the email and SMS lists.
        pgnProfileList.clear();
        pgnProfileList.add(PGN_LIST_REPORTS);
        for (short i = PGN_ATTRIBUTES_REPORT_01; i <= PGN_ATTRIBUTES_REPORT_20; i++) pgnProfileList.add(i);
        pgnProfileList.add(PGN_EMAIL_LIST);
        pgnProfileList.add(PGN_SMS_LIST);
    }

    //**********************************************************************************************
    @Override
    public void addPGN2Queue()
    {
    }

    //**********************************************************************************************
    private LinkedHashMap<Integer, String> getSpnEventList()
    {
        // Without a database manager an empty map is returned, so row building still works, only
        // without event names.
        DBManager DBManager = getDBManager();
        if (DBManager != null) return DBManager.getUnitSpnEvent();
        else return new LinkedHashMap<>();
    }

    //**********************************************************************************************
    // Обновляет список отчётов в текущем профиле
    private void updateReportsInProfile(ArrayList<MyType.TPGN_ATTRIBUTES_REPORT> list)
    {
        // 21 entries: indexes 0..19 carry the report slots and index 20 the report list PGN.
        MyType.ProfilePgnData[] profilePgnDataList = new MyType.ProfilePgnData[21];
        // Its default bytes are written into every slot beyond the list, so deleted reports are
        // overwritten instead of left in the profile.
        MyType.TPGN_ATTRIBUTES_REPORT emptyReport = new MyType.TPGN_ATTRIBUTES_REPORT();
        // it walks the report PGN numbers upward from the first slot, one per loop step.
        int it = PGN_ATTRIBUTES_REPORT_01;
        MyType.ProfilePgnData profilePgnData;
        for (short i = 0; i < 20; i++, it++)
        {
            profilePgnData = new MyType.ProfilePgnData((short) it, i < list.size() ?
                    list.get(i).getPGNDataBytes() : emptyReport.getPGNDataBytes());
            profilePgnDataList[i] = profilePgnData;
            // Example with 3 reports: pgn[0..2] hold the first three slot PGNs and pgn[3..19] hold
            // 0, and num becomes 3.
            pgn_list_reports.pgn[i] = (short) (i < list.size() ? it : 0);
        }
        pgn_list_reports.num = (byte) list.size();
        profilePgnData = new MyType.ProfilePgnData(PGN_LIST_REPORTS,
                pgn_list_reports.getPGNDataBytes());
        profilePgnDataList[20] = profilePgnData;
        // All 21 entries are passed in one call; the raw view flags are not part of these bytes
        // and stay only in memory.
        setProfilePGNData(profilePgnDataList);
    }

    //**********************************************************************************************
    private void showValuesListFragment(String name, int length, int maxVal, int inputType,
                                        String[] values,
                                        ListValuesDialogFragment.OnValuesEditedListener listener)
    {
        // The bundle keys are the argument names the list dialog reads; length is the maximum
        // number of values and maxVal the maximum characters of each value.
        ListValuesDialogFragment dialog = new ListValuesDialogFragment();
        Bundle b = new Bundle();
        b.putString("Name", name);                  // Имя
        b.putInt("Max count", length);              // Количество
        b.putInt("Max length", maxVal);             // Кол-во символов каждого значения
        b.putInt("Input type", inputType);          // Тип поля ввода для каждого значения
        b.putStringArray("Values", values);         // Массив значений
        dialog.setArguments(b);
        dialog.setListener(listener);
        dialog.show(getParentFragmentManager(), "List values dialog");
    }

    //**********************************************************************************************
    // Если position = -1 то "New Report"
    private void showReportEditDialog(int position)
    {
        // A new dialog is made for each edit, with this fragment as listener so the result comes
        // back to onReportEditFinished.
        reportRedactor = new ReportRedactorDialogFragment(getDBManager());
        Bundle bundle = new Bundle();

        // -1, or any index outside the list, starts a new report.
        boolean isPositionValid = (position >= 0) && (position < reportsList.size());

        // A new report is built from a default SPN number and that SPN's name from the database.
        MyType.TPGN_ATTRIBUTES_REPORT report = isPositionValid ?
                reportsList.get(position) : new MyType.TPGN_ATTRIBUTES_REPORT(521244,
                        DBParameters.getSpnName(getDBManager(), 521244));

        bundle.putByteArray("REP_REDACTOR Report", report.getPGNDataBytes());
        bundle.putByteArray("REP_REDACTOR Email list", pgn_email_list.getPGNDataBytes());
        // New reports always start with both raw views off; existing ones reuse their stored flags
        // at the same index.
        bundle.putBoolean("REP_REDACTOR Email raw view", isPositionValid && reportsRawDataFlags.get(position).emailRaw);
        bundle.putByteArray("REP_REDACTOR sms list", pgn_sms_list.getPGNDataBytes());
        bundle.putBoolean("REP_REDACTOR sms raw view", isPositionValid && reportsRawDataFlags.get(position).smsRaw);
        // The unit's own source address is passed so the editor can show it.
        bundle.putByte("REP_REDACTOR SA", unit.ads_S6);
        // Passed unchanged and returned in onReportEditFinished, which uses it to choose between
        // replacing and appending.
        bundle.putInt("REP_REDACTOR position", position);

        reportRedactor.setArguments(bundle);
        reportRedactor.setListener(this);
        if (getActivity() != null) reportRedactor.show(getActivity().getSupportFragmentManager(),
                ReportRedactorDialogFragment.REPORT_DIALOG_TAG);
    }

    //**********************************************************************************************
    @Override
    public void onReportEditFinished(MyType.TPGN_ATTRIBUTES_REPORT atrReport, boolean emailRawView,
                                     boolean smsRawView, int position)
    {
        // A valid position overwrites the stored report by copying its bytes, so the existing
        // object stays in reportsList; its flags are updated in place.
        if ((position >= 0) && (position < reportsList.size()))
        {
            reportsList.get(position).setPGNDataBytes(atrReport.getPGNDataBytes());
            reportsRawDataFlags.get(position).emailRaw = emailRawView;
            reportsRawDataFlags.get(position).smsRaw = smsRawView;
        }
        else
        {
            // Any other position appends the edited object and a flag entry, keeping both lists
            // the same length.
            reportsList.add(atrReport);
            reportsRawDataFlags.add(new RawDataFlags(emailRawView, smsRawView));
        }
        // The whole list is rewritten to the profile after each edit, not just the changed slot.
        updateReportsInProfile(reportsList);
    }

    //**********************************************************************************************
    private void loadReports(Profile profile)
    {
        // Collected separately from reportsList; this method writes them only to the profile
        // through updateReportsInProfile.
        ArrayList<MyType.TPGN_ATTRIBUTES_REPORT> loadedReports = new ArrayList<>();
        byte[] loadedData;
        for (short i = PGN_ATTRIBUTES_REPORT_01; i <= PGN_ATTRIBUTES_REPORT_20; i++)
        {
            // Each of the 20 slot PGNs is looked up in the loaded profile; a slot with no data
            // returns null and is skipped.
            loadedData = profile.getPGNData(i);
            if (loadedData != null)
            {
                MyType.TPGN_ATTRIBUTES_REPORT report = new MyType.TPGN_ATTRIBUTES_REPORT();
                // Entries whose bytes setPGNDataBytes rejects and empty slots (byte 0 = 0xFF) are
                // left out, and the remaining ones are packed toward slot 0.
                if (report.setPGNDataBytes(loadedData) && loadedData[0] != -1) loadedReports.add(report);
            }
        }
        // If no slot survives, only a toast is shown and the current profile is left unchanged.
        if (loadedReports.size() == 0)
        {
            Common.showToast(getActivity(), R.string.toast_noReportsFound, Toast.LENGTH_SHORT);
        }
        else updateReportsInProfile(loadedReports);
    }

    /**
     * List rows for reportsList, each with a name line, event and SPN count, and enable, edit,
     * delete and copy buttons; every button keeps its row index in its view tag.
     */
    private class ReportsListAdapter extends ArrayAdapter<MyType.TPGN_ATTRIBUTES_REPORT>
    {
        /**
         * Index of the only expanded row, or -1 when all rows are collapsed.
         */
        private int visiblePosition;

        private ReportsListAdapter(Context context)
        {
            // The fragment's reportsList is passed as the adapter's data, so the adapter and the
            // fragment share one list.
            super(context, R.layout.item_dtc_list, reportsList);
            visiblePosition = -1;
            setNotifyOnChange(true);
        }

        // *****************************************************************************************
        // Показывает или скрывает лейаут с полями отчёта
        private final View.OnClickListener showButtonListener = v ->
        {
            // The tag set in getView gives the row index; tapping the expanded row collapses it,
            // tapping another row moves the expansion there.
            int pos = (int) v.getTag();
            visiblePosition = (pos == visiblePosition) ? -1 : pos;
            notifyDataSetChanged();
        };

        // *****************************************************************************************
        // Слушатель на кнопку удаления Report
        private final View.OnClickListener reportDeleteListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final int position = (int) v.getTag();
                // The index is checked against the current size because the tag could be older
                // than the list.
                if(position < reportsList.size())
                {
                    AlertDialog.Builder bilder = new AlertDialog.Builder(getActivity());
                    bilder.setTitle(getString(R.string.ad_title_removeReport));
                    bilder.setMessage(getString(R.string.ad_message_removeReport));
                    bilder.setPositiveButton(getString(R.string.default_buttonYes), (dialog, id) ->
                    {
                        // Удаляем паттерн
                        reportsList.remove(position);
                        // The flag entry is removed at the same index so the two lists stay
                        // aligned; the expanded row is reset because indexes after the removed one
                        // shift down by one.
                        if (position < reportsRawDataFlags.size()) reportsRawDataFlags.remove(position);
                        visiblePosition = -1;
                        updateReportsInProfile(reportsList);
                    });
                    bilder.setNegativeButton(getString(R.string.default_buttonNo), null);
                    bilder.setCancelable(true);
                    bilder.show();
                }
            }
        };

        // *****************************************************************************************
        private final View.OnClickListener reportCopyListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final int position = (int) v.getTag();
                if(position < reportsList.size())
                {
                    // Copying stops at 20 reports, the number of report slots in the profile.
                    if(reportsList.size() < 20)
                    {
                        MyType.TPGN_ATTRIBUTES_REPORT report = new MyType.TPGN_ATTRIBUTES_REPORT();
                        // The copy is built from bytes, so editing it later does not change the
                        // source report; its raw view flags start off.
                        report.setPGNDataBytes(reportsList.get(position).getPGNDataBytes());
                        reportsList.add(report);
                        reportsRawDataFlags.add(new RawDataFlags());
                        updateReportsInProfile(reportsList);
                        // Scrolls to the new last row, where the copy was appended.
                        lV_reports.smoothScrollToPosition(reportsList.size() - 1);
                    }
                }
            }
        };

        // *****************************************************************************************
        private final View.OnClickListener reportEnableListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final int position = (int) v.getTag();
                if(position < reportsList.size())
                {
                    // Toggles between 0 and 1; any value other than 0 becomes 0.
                    reportsList.get(position).reportEnable =
                            reportsList.get(position).reportEnable == 0 ? (byte) 1 : (byte) 0;
                    updateReportsInProfile(reportsList);
                }
            }
        };

        // *****************************************************************************************
        // Класс-обёртка для контроллеров каждого item списка
        class ViewHolder
        {
            TextView tV_repName;
            TextView tV_spnEvent;
            TextView tV_spnNum;
            View tL_report;
            ImageButton iB_repEnable;
            ImageButton iB_repEdit;
            ImageButton iB_repDelete;
            ImageButton iB_repCopy;
        }

        // *****************************************************************************************
        @Override
        @NonNull
        public View getView(final int position, View convertView, @NonNull ViewGroup parent)
        {
            ViewHolder holder;
            MyType.TPGN_ATTRIBUTES_REPORT report;
            if (convertView == null)
            {   // Инициализируем view
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_report, parent, false);
                holder = new ViewHolder();
                holder.tV_repName = convertView.findViewById(R.id.tV_repGen_repName);
                holder.tV_spnEvent = convertView.findViewById(R.id.tV_repGen_spnEvent);
                holder.tV_spnNum = convertView.findViewById(R.id.tV_repGen_spnNum);
                holder.tL_report = convertView.findViewById(R.id.tL_repGen_report);
                holder.iB_repEnable = convertView.findViewById(R.id.iB_repGen_onOff);
                holder.iB_repEdit = convertView.findViewById(R.id.iB_repGen_editReport);
                holder.iB_repDelete = convertView.findViewById(R.id.iB_repGen_deleteReport);
                holder.iB_repCopy = convertView.findViewById(R.id.iB_repGen_copyReport);
                convertView.setTag(holder);
            }
            else holder = (ViewHolder) convertView.getTag();

            // Reads from reportsList at this index, since it is the adapter's backing list.
            report = getItem(position);
            if (report != null)
            {
                // Нажатие на название Report скрывает, или показывает настройки шаблона
                holder.tV_repName.setText(Common.getStringFromByteArray(report.name));
                // The row index is stored in each clickable view's tag, because the recycled views
                // and shared listeners are reused across rows.
                holder.tV_repName.setTag(position);
                holder.tV_repName.setOnClickListener(showButtonListener);

                holder.tV_spnEvent.setText(String.format(Locale.US, "%s: %d - %s",
                        DBParameters.getSpnName(getDBManager(), 521166), report.spn,
                        eventsList.get(report.spn)));
                holder.tV_spnNum.setText(String.format(Locale.US, "%s: %d",
                        DBParameters.getSpnName(getDBManager(), 521253), report.num_spn));

                // Only the row matching visiblePosition shows its details layout.
                ViewHandler.setVisibility(holder.tL_report, position == visiblePosition);

                // Включение/отключение отчёта
                holder.iB_repEnable.setImageDrawable(ContextCompat.getDrawable(getContext(), report.reportEnable == 1 ?
                        R.drawable.ic_checked : R.drawable.ic_unchecked));
                holder.iB_repEnable.setTag(position);
                holder.iB_repEnable.setOnClickListener(reportEnableListener);

                // Удаление шаблона
                holder.iB_repDelete.setTag(position);
                holder.iB_repDelete.setOnClickListener(reportDeleteListener);

                // Копирование шаблона (добавляется в конец списка)
                holder.iB_repCopy.setTag(position);
                // Disabled at 20 reports, matching the limit checked in the copy listener.
                holder.iB_repCopy.setEnabled(reportsList.size() < 20);
                holder.iB_repCopy.setOnClickListener(reportCopyListener);

                // Редактирование шаблона (открывает диалоговое меню с полями)
                holder.iB_repEdit.setOnClickListener((v) -> showReportEditDialog(position));
            }
            return convertView;
        }

        // *****************************************************************************************
        @Override
        public void notifyDataSetChanged()
        {
            // After the base refresh, the empty label and the list are shown in turn: with no
            // reports only the label is visible.
            super.notifyDataSetChanged();
            // Если список отчётов пуст, вместо списка выводим надпись
            ViewHandler.setVisibility(tV_noReports, isEmpty());
            ViewHandler.setVisibility(lV_reports, !isEmpty());
        }
    }

    // *********************************************************************************************
    private static class RawDataFlags
    {
        /**
         * True means that channel's output is raw: getReportsText passes the negation as
         * convertedData.
         */
        boolean emailRaw;
        boolean smsRaw;

        RawDataFlags() { this(false, false); }
        RawDataFlags(boolean emailRaw, boolean smsRaw)
        {
            this.emailRaw = emailRaw;
            this.smsRaw = smsRaw;
        }
    }

    // *********************************************************************************************
    // Класс, содержащий максимально допустимое количество символов поля
    private static class TLengthLimit
    {
        /**
         * Column widths used by setReportText: sa, spn and specifier together give the first
         * column (4 + 7 + 6 = 17 characters), name and measure plus 4 give the second (32 + 5 + 4
         * = 41).
         */
        byte sa;
        byte spn;
        byte specifier;
        byte name;
        byte measure;
    }

    // *********************************************************************************************
    public ArrayList<MyType.TPGN_REPORT_FORMAT> getReportsText(DBManager DBManager)
    {
        // Produces up to two records per report: one for email and one for SMS.
        ArrayList<MyType.TPGN_REPORT_FORMAT> reportFormat = new ArrayList<>();
        for (int i = 0; i < reportsList.size(); i++)
        {
            // Disabled reports (any value other than 1) give no record.
            if(reportsList.get(i).reportEnable == 1)
            {
                // The channel flag must be 1 and at least one of the three recipient ids must be
                // set (not 0xFF); otherwise that channel is skipped.
                if (reportsList.get(i).reportSendEMAIL == 1 &&
                        (reportsList.get(i).email_id[0] != -1 ||
                        reportsList.get(i).email_id[1] != -1 ||
                        reportsList.get(i).email_id[2] != -1))
                {
                    // convertedData is the negation of the stored raw flag for this report index.
                    reportFormat.add(setReportText(DBManager, i, DELIVERY_EMAIL,
                            !reportsRawDataFlags.get(i).emailRaw));
                }
                if (reportsList.get(i).reportSendSMS == 1 &&
                        (reportsList.get(i).sms_id[0] != -1 ||
                        reportsList.get(i).sms_id[1] != -1 ||
                        reportsList.get(i).sms_id[2] != -1))
                {
                    reportFormat.add(setReportText(DBManager, i, DELIVERY_SMS,
                            !reportsRawDataFlags.get(i).smsRaw));
                }
            }
        }
        return reportFormat;
    }

    // *********************************************************************************************
    /**
     * @param DBManager - база данных сигналов
     * @param report_position - номер отчёта
     * @param delivery_method - метод в который отправляется строка
     * @param convertedData - конвертировать каждый сигнал или нет
     * @return сформированный формат отчёта
     */
    private MyType.TPGN_REPORT_FORMAT setReportText(DBManager DBManager, final int report_position,
                                                    final byte delivery_method, boolean convertedData)
    {
        // Each resolved SPN adds one block to text: the UTF-8 format line, the factor and the
        // offset as two 4-byte little-endian floats, then CRLF.
        MyType.TPGN_REPORT_FORMAT reportFormat = new MyType.TPGN_REPORT_FORMAT();
        StringBuilder formatLine = new StringBuilder(); // Строка формата одного сигнала
        StringBuilder currentSpn = new StringBuilder(); // Часть строки, добавляемая в formatLine
        ArrayList<Byte> text = new ArrayList<>();       // Информация, которая попадает в text

        // Fixed field widths that shape the converted email layout.
        TLengthLimit limit = new TLengthLimit();
        limit.sa = 4;
        limit.spn = 7;
        limit.specifier = 6;
        limit.name = 32;
        limit.measure = 5;

        // Uses the slot PGN stored for this index by updateReportsInProfile.
        reportFormat.pgn_report = (pgn_list_reports.pgn[report_position]);
        reportFormat.delivery_method = delivery_method;
        reportFormat.spn_view_format = (byte) (convertedData ? 1 : 0);

        int lastPos;
        // Starts as SPN_DIGIT and is only recomputed in the converted email branch, so SMS and raw
        // lines keep SPN_DIGIT and their factor is not divided.
        byte spnType = SPN_DIGIT;
        // Only the first num_spn entries of spn_pgn are used.
        for (int spn_pos = 0; spn_pos < reportsList.get(report_position).num_spn; spn_pos++)
        {
            MyType.TSpnPgn spnPgn = (reportsList.get(report_position).spn_pgn[spn_pos]);
            DBManager.TSPN_DB spn = (DBManager.getSpn(spnPgn.spn));

            // SPNs unknown to the database are skipped and add no bytes.
            if (spn != null)
            {
                // Получение специфайера
                String spn_specifier = DBManager.getSpecifierName(
                        spnPgn.qualifier_group, spnPgn.qualifier, "en");

                // The English unit is cut to 5 characters, e.g. a 7-character unit keeps its first
                // 5.
                String measure = spn.measure.en;
                if (measure.length() > limit.measure)
                {
                    measure = measure.substring(0, limit.measure);
                }

                // Both builders are reused for every SPN and so are emptied first.
                formatLine.setLength(0);
                currentSpn.setLength(0);

                // Сборка строки из номера СА
                currentSpn.append((spnPgn.sa == MyConst.Const.S6_ADDR_LOCAL ? unit.ads_S6 : spnPgn.sa) & 0xFF);
                // The SA is printed unsigned through & 0xFF, with the local address replaced by
                // the unit's own one; SA 37 and SPN 190 give "37_190".
                currentSpn.append("_");
                currentSpn.append(spnPgn.spn);

                // Если у СПН есть специфайер,(не "-1"), то он добавляется через точку
                if (spnPgn.qualifier_group != -1 &&
                    spnPgn.qualifier != -1)
                {
                    // With qualifier group 2 and qualifier 5 this gives "37_190_2.5".
                    currentSpn.append("_");
                    currentSpn.append(spnPgn.qualifier_group);
                    currentSpn.append(".");
                    currentSpn.append(spnPgn.qualifier);
                }

                // Сборка строки в соответствии с лимитами
                if (reportFormat.delivery_method == DELIVERY_EMAIL &&
                    reportFormat.spn_view_format == CONVERTED_DATA)
                {
                    // Pads the id to 17 characters, so "37_190" (6 characters) gets 11 spaces;
                    // longer ids are not cut.
                    lastPos = limit.sa + limit.spn + limit.specifier;
                    while (currentSpn.length() < lastPos) currentSpn.append(" ");
                }

                formatLine.append(currentSpn);

                // Дополняем строку именем СПНа, который взят из БД
                if (reportFormat.delivery_method == DELIVERY_EMAIL &&
                    reportFormat.spn_view_format == CONVERTED_DATA)
                {
                    // Second column: short name cut to 32 characters, then "/specifier" when one
                    // exists, then ", unit", then ": ".
                    String name = DBManager.getSpnShortNameEn(spnPgn.spn);

                    if (name.length() > limit.name)
                    {
                        name = name.substring(0, limit.name);
                    }

                    // Тип данных и обозначение для функции %d или %f
                    spnType = getSpnType(spnPgn.spn, spn.data_type);
                    // (char) 100, 116 and 102 are 'd', 't' and 'f', the letter written after '%';
                    // SPN_ERROR and unknown types fall back to 'd'.
                    char data;
                    switch (spnType)
                    {
                        case SPN_DIGIT:
                            data = (char) 100;
                            break;
                        case SPN_ERROR:
                        default:
                            data = (char) 100;
                            break;
                        case SPN_TIME_HMS:
                            data = (char) 116;
                            break;
                        case SPN_FLOAT:
                            data = (char) 102;
                            break;
                        case SPN_DISTANCE:
                            data = (char) 102;
                            break;
                    }

                    currentSpn = new StringBuilder(name);
                    if (!spn_specifier.isEmpty())
                    {
                        currentSpn.append("/");
                        currentSpn.append(spn_specifier);
                    }
                    // Time values get no unit, and measure is cleared so the SMS step below adds
                    // nothing either.
                    if (!measure.isEmpty() && data != 't')
                    {
                        currentSpn.append(", ");
                        // Distance values always show "km" instead of the database unit.
                        measure = spnType == SPN_DISTANCE ? "km" : measure;
                        currentSpn.append(measure);
                    }
                    else measure = "";
                    currentSpn.append(": ");

                    // Pads to 41 characters; a name, specifier and unit that are already longer
                    // are kept in full.
                    lastPos = limit.name + limit.measure + 4;
                    while (currentSpn.length() < lastPos) currentSpn.append(" ");

                    formatLine.append(currentSpn);

                    // A converted email line therefore ends with "%d", "%f" or "%t"; all other
                    // cases use "=%d" right after the id.
                    formatLine.append('%').append(data);
                }
                else formatLine.append('=').append('%').append('d');

                // Converted SMS lines append the unit, cut to 5 characters, after the "%d".
                if (reportFormat.delivery_method == DELIVERY_SMS &&
                    reportFormat.spn_view_format == CONVERTED_DATA && !measure.isEmpty())
                {
                    formatLine.append(measure);
                }

                // A converted email line takes at least 17 + 41 + 2 = 60 bytes plus 10 for the
                // floats and CRLF, so 14 such SPNs (980 bytes) fit the 1024 limit but 15 (1050) do
                // not.
                text.addAll(
                        Common.bytesAsList(formatLine.toString().getBytes(StandardCharsets.UTF_8)));

                // Коэффициент, офсет
                float factor = spn.factor;
                float offset = spn.offset;
                // For distance SPNs the factor is divided by 1000, e.g. 1.0 becomes 0.001.
                factor = spnType == SPN_DISTANCE ? (float) (factor / 1000.0) : factor;
                text.addAll(Common.bytesAsList(ByteBuffer.allocate(Float.BYTES).order
                        (ByteOrder.LITTLE_ENDIAN).putFloat(factor).array()));
                text.addAll(Common.bytesAsList(ByteBuffer.allocate(Float.BYTES).order
                        (ByteOrder.LITTLE_ENDIAN).putFloat(offset).array()));

                // CRLF ends each SPN block.
                text.addAll(Common.bytesAsList("\r\n".getBytes(StandardCharsets.UTF_8)));
            }
        }

        // Above 1024 bytes the whole text is dropped: text_size becomes 0 and nothing is copied,
        // e.g. 1025 bytes gives 0.
        int m = text.size() <= 1024 ? text.size() : 0;
        reportFormat.text_size = m;
        if(m > 0) System.arraycopy(Common.bytesToArray(text), 0, reportFormat.text, 0, m);

        return reportFormat;
    }

    // *********************************************************************************************
    // Возвращает тип СПНа: цифровой, десятичное число, время или дистанция
    private byte getSpnType(int spn, byte dataType)
    {
        // Order matters: data type 3 wins over the time and distance checks, time is checked
        // before distance, and data type 2 is only used when neither matches.
        if(dataType == 3) return SPN_FLOAT;
        if(DB_S6.SPN.isTimeSpn(spn)) return SPN_TIME_HMS;
        if(DB_S6.SPN.isDistanceSpn(spn)) return SPN_DISTANCE;
        if(dataType == 2) return SPN_DIGIT;
        return SPN_ERROR;
    }
}
