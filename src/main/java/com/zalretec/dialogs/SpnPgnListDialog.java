/*
 * Lets the user pick an SPN/PGN pair from the database. The list loads on a background thread, and
 * results are handed to the main thread. The rows are expandable: each SPN row toggles a table of
 * its PGNs. A search field filters by SPN number when the text parses as an integer, and by SPN
 * name otherwise. Clicking a PGN builds a `MyType.TSpnPgn` from several database lookups,
 * dismisses the dialog, and passes the pair with the stored `position` to the listener. The
 * listener must be set with `setListener` first.
 */
package com.zalretec.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.database.DBParameters;
import com.zalretec.views.ViewHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SpnPgnListDialog extends DialogFragment {
    /**
     * Argument key for a caller-supplied position, which is returned unchanged to the listener.
     */
    public static final String SPN_PGN_DIALOG_KEY_POSITION = "SPN_PGN_DIALOG position";

    /**
     * Called from a PGN row click; `setListener` must have been called before any row can be
     * clicked.
     */
    private SpnSelectedListener listener;

    public static String SPN_PGN_DIALOG_TAG = "Spn Pgn List Dialog";

    /**
     * Null after a system restore through the no-argument constructor. In that case nothing is
     * loaded and the overlay stays hidden.
     */
    private final DBManager dbManager;
    /**
     * The full loaded list. The filter rebuilds `spnPgnListFiltered` from it each time the search
     * text changes.
     */
    private final ArrayList<SpnPgnListItem> spnPgnList;
    /**
     * The adapter is built on this list, so filter results show after `notifyDataSetChanged`.
     */
    private final ArrayList<SpnPgnListItem> spnPgnListFiltered;

    private SpnPgnListAdapter spnPgnListAdapter;

    private LinearLayout loadingLayout;
    /**
     * Null until loading starts. While alive, it keeps the loading overlay visible when the view
     * is rebuilt.
     */
    private Thread spnThread;

    private int position;

    public SpnPgnListDialog(DBManager dbManager){
        this.dbManager = dbManager;
        spnPgnList = new ArrayList<>();
        spnPgnListFiltered = new ArrayList<>();
    }

    /**
     * Used when the system restores the dialog. Without a database the list stays empty.
     */
    public SpnPgnListDialog(){
        this(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps both lists, the adapter and the load thread across
        // configuration changes, so loading is not repeated.
        setRetainInstance(true);
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_spn_pgn_list,container,false);
        loadingLayout = view.findViewById(R.id.lL_spnPgnList_loading);
        // The overlay shows while the list is loading.
        loadingLayout.setVisibility(dbManager != null && (spnThread == null || spnThread.isAlive()) ? View.VISIBLE : View.GONE);

        // The adapter and the position argument are set up only on the first view creation; later
        // inflations reuse them.
        if (spnPgnListAdapter == null){
            spnPgnListAdapter = new SpnPgnListAdapter(requireActivity());

            if (getArguments() != null){
                position = getArguments().getInt(SPN_PGN_DIALOG_KEY_POSITION);
            }
        }
        ListView spnPgnListView = view.findViewById(R.id.lV_spnPgnList_spnPgnList);
        spnPgnListView.setAdapter(spnPgnListAdapter);

        view.findViewById(R.id.iB_spnPgnList_close).setOnClickListener(v -> dismiss());

        EditText eT_filter = view.findViewById(R.id.eT_spnPgnList_search);
        eT_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The filtered list is always rebuilt from `spnPgnList`. Empty text restores every
                // item.
                spnPgnListFiltered.clear();

                if (s.length() == 0){
                    spnPgnListFiltered.addAll(spnPgnList);
                } else {
                    try {
                        // Text that parses as an int matches SPNs whose decimal form contains it.
                        // For example, "12" matches 512 and 1203. Anything else, including a
                        // number too large for int, falls through to a case-insensitive name
                        // match.
                        Integer.parseInt(s.toString());

                        for (SpnPgnListItem spnPgnListItem : spnPgnList){

                            if (String.valueOf(spnPgnListItem.spn).contains(s.toString())){
                                spnPgnListFiltered.add(spnPgnListItem);
                            }
                        }

                    } catch (NumberFormatException e) {

                        for (SpnPgnListItem spnPgnListItem : spnPgnList){

                            if (DBParameters.getSpnName(dbManager, spnPgnListItem.spn).toLowerCase(Locale.ROOT).contains(s.toString().toLowerCase(Locale.ROOT))){
                                spnPgnListFiltered.add(spnPgnListItem);
                            }
                        }
                    }
                }

                spnPgnListAdapter.notifyDataSetChanged();
            }
        });

        // Loading runs off the main thread, once per instance, so a rebuilt view keeps the loaded
        // lists; results reach the lists and the adapter only through the main-thread posts in
        // loadSpnList().
        if (dbManager != null && spnThread == null) {
            spnThread = new Thread(this::loadSpnList);
            spnThread.start();
        }

        return view;
    }

    private void loadSpnList(){

        // Wall-clock start, used only for the debug log of load duration.
        long start = new Date().getTime();

        ArrayList<SpnPgnListItem> loaded = new ArrayList<>();
        for (int spn : dbManager.getReportSpnList()){
            ArrayList<MyType.PgnSpn> pgnList = dbManager.getPgnListBySpn(spn);
            // SPNs with no PGN are left out, so every row has at least one PGN to pick.
            if (pgnList.size() > 0){
                loaded.add(new SpnPgnListItem(spn, pgnList));
            }
        }

        // Both lists and the adapter are changed only on the main thread, where the filter and the
        // ListView read them.
        new Handler(Looper.getMainLooper()).post(() -> {
            spnPgnList.addAll(loaded);
            spnPgnListFiltered.addAll(spnPgnList);
            spnPgnListAdapter.notifyDataSetChanged();
        });

        // Taken after the post is queued, so the logged time covers the database queries, not the
        // list update.
        long end = new Date().getTime();

        Log.d(Common.TAG, "Load spnList: " + (end-start) + "ms");

        // Posted after the list update on the same main looper, so the overlay hides only once the
        // rows are in place.
        new Handler(Looper.getMainLooper()).post(() -> loadingLayout.setVisibility(View.GONE));
    }

    private class SpnPgnListAdapter extends ArrayAdapter<SpnPgnListItem> {

        /**
         * One parameters object is shared by every PGN text view. Its margins are set again in
         * each `getView` call.
         */
        private final LayoutParams layoutParams;
        private final int layMar;

        public SpnPgnListAdapter(@NonNull Context context) {
            super(context, R.layout.item_spn_pgn, spnPgnListFiltered);
            setNotifyOnChange(true);
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layMar = (int)getResources().getDimension(R.dimen.lay_mar);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.item_spn_pgn, parent, false);
            }
            SpnPgnListItem item = getItem(position);
            if (item != null) {
                TextView tV_spn = convertView.findViewById(R.id.tV_spnPgnList_spn);
                tV_spn.setText(String.format(Locale.US, "%d %s", item.spn, DBParameters.getSpnName(dbManager, item.spn)));

                TableLayout tL_pgnList = convertView.findViewById(R.id.tL_spnPgnList_pgnList);

                // The expanded state lives in the item, so a recycled row view shows the right
                // state for whichever item it now displays.
                ViewHandler.setVisibility(tL_pgnList, item.isOpen);
                tV_spn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), item.isOpen ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_right), null, null, null);
                // A click flips the item's state and updates only this row's table and arrow icon,
                // without notifying the adapter.
                tV_spn.setOnClickListener(v ->{
                    item.isOpen = !item.isOpen;
                    ViewHandler.setVisibility(tL_pgnList, item.isOpen);
                    tV_spn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), item.isOpen ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_right), null, null, null);
                });
                // A reused row still holds the previous item's PGN views, so they are removed
                // before this item's rows are added.
                tL_pgnList.removeAllViews();
                layoutParams.setMargins(layMar, layMar, layMar, layMar);

                for (MyType.PgnSpn pgnSpn : item.pgnList){

                    TextView tV_pgn = new TextView(getContext());
                    tV_pgn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.little_text_size));
                    // Masking prints the low 16 bits of the PGN as an unsigned value.
                    String text = String.format(Locale.US, "PGN %d - %s", pgnSpn.pgn & 0xffff, DBParameters.getPgnName(dbManager, pgnSpn.pgn));
                    String specifier = DBParameters.getSpnSpecifier(dbManager, pgnSpn.pgn, item.spn, pgnSpn.start_bit);
                    // The specifier line is added only when the database returns a non-empty text.
                    if (specifier.length() > 0){
                        text += String.format(Locale.ROOT, "\n(%s: \"%s\")", getContext().getString(R.string.spnList_specifier), specifier);
                    }

                    tV_pgn.setText(text);

                    int padding = (int)getResources().getDimension(R.dimen.lay_mar);
                    tV_pgn.setPadding(0,padding,0,padding);
                    // The selection combines the SPN's start bit in the PGN, the PGN byte size and
                    // the SPN length from the database with fixed bus and source-address values.
                    tV_pgn.setOnClickListener(v ->{
                        MyType.TSpnPgn tSpnPgn = new MyType.TSpnPgn(item.spn, pgnSpn.pgn);
                        tSpnPgn.spnStartBit = pgnSpn.start_bit;
                        tSpnPgn.pgnSize =  dbManager.getPgn(pgnSpn.pgn).size_byte;
                        tSpnPgn.spnLength = (short)dbManager.getSpn(item.spn).length;
                        tSpnPgn.bus = 3;
                        tSpnPgn.sa = MyConst.Const.S6_ADDR_LOCAL;

                        DBManager.TSPN_PGN_DB spnPgnDB = dbManager.getSpnFromPgnPosition(tSpnPgn.pgn, tSpnPgn.spn, tSpnPgn.spnStartBit);
                        // Qualifier fields are filled only when a database row exists for this SPN
                        // at this start bit.
                        if (spnPgnDB != null){
                            tSpnPgn.qualifier_group = (byte)spnPgnDB.specifiers.group_num;
                            tSpnPgn.qualifier = (byte) spnPgnDB.specifiers.value;
                        }
                        // The dialog is dismissed before the listener runs, then `position` from
                        // the arguments is passed back with the pair.
                        dismiss();
                        listener.onSpnSelected(tSpnPgn, SpnPgnListDialog.this.position);
                    });

                    tV_pgn.setLayoutParams(layoutParams);
                    tV_pgn.setClickable(true);
                    tL_pgnList.addView(tV_pgn);
                }
            }
            return convertView;
        }
    }

    private static class SpnPgnListItem{
        final int spn;
        final ArrayList<MyType.PgnSpn> pgnList;
        /**
         * Starts collapsed, and the row click toggles it.
         */
        boolean isOpen;

        SpnPgnListItem(int spn, ArrayList<MyType.PgnSpn> pgnList){
            this.spn = spn;
            this.pgnList = pgnList;
            this.isOpen = false;
        }
    }

    public void setListener(SpnSelectedListener listener){
        this.listener = listener;
    }

    public interface SpnSelectedListener{
        void onSpnSelected(MyType.TSpnPgn spnPgnItem, int position);
    }
}
