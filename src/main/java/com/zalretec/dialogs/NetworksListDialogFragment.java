/*
 * Shows the available GSM networks in a list, with a progress bar until data arrives.
 * `setNetworkList` decodes a raw message into `networkItemList`, which is the same list the
 * adapter was built on. It then calls the adapter's `notifyDataSetChanged`, which redraws the rows
 * and swaps between the list and a "no networks" label. It must run after `onCreateView`, because
 * it uses the inflated progress bar and the adapter.
 */
package com.zalretec.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.MyType;
import com.zalretec.views.ViewHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class NetworksListDialogFragment extends DialogFragment {
    /**
     * Shared backing list of the adapter. It is changed in place, never replaced, so the adapter
     * always sees the current items.
     */
    private final ArrayList<MyType.NetworkItem> networkItemList;
    private ListView lV_networks;
    private TextView tV_noNetworks;
    private ProgressBar progressBar;
    private NetworkListAdapter networkListAdapter;

    public static final String NETWORK_LIST_DIALOG_TAG = "Network list dialog";

    public NetworksListDialogFragment() {
        networkItemList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_networks_list,container,false);

        // The adapter is built once and reused when the view is re-inflated. Without an activity
        // it stays null and the ListView gets no adapter.
        if (networkListAdapter == null && getActivity() != null){
            networkListAdapter = new NetworkListAdapter(getActivity());
        }

        lV_networks = view.findViewById(R.id.lV_networksList_list);
        lV_networks.setAdapter(networkListAdapter);

        tV_noNetworks = view.findViewById(R.id.tV_networksList_noNetworks);
        progressBar = view.findViewById(R.id.progress_networksList_loading);

        view.findViewById(R.id.but_networksList_ok).setOnClickListener(v -> dismiss());

        return view;
    }

    /**
     * The progress bar is hidden and the list is rebuilt from scratch on each call, so repeated
     * messages replace rather than append.
     */
    public void setNetworkList(byte [] msgData){
        progressBar.setVisibility(View.GONE);
        networkItemList.clear();
        MyType.AvailableGsmList availableGsmList = new MyType.AvailableGsmList();
        availableGsmList.setData(msgData);
        // Only the first `count` entries of the decoded array are valid. For example, a count of 3
        // with a larger array keeps entries 0 to 2.
        networkItemList.addAll(Arrays.asList(availableGsmList.gsmList).subList(0,availableGsmList.count));

        networkListAdapter.notifyDataSetChanged();
    }

    private class NetworkListAdapter extends ArrayAdapter<MyType.NetworkItem> {

        public NetworkListAdapter(@NonNull Context context) {
            super(context, R.layout.item_network_list, networkItemList);
            setNotifyOnChange(true);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.item_network_list, parent, false);
            }
            MyType.NetworkItem item = getItem(position);
            if (item != null) {
                TextView name = convertView.findViewById(R.id.tV_networkList_name);
                name.setText(Common.getStringFromByteArray(item.networkShortName));
                // A status beyond the string array's range falls back to printing the raw number.
                // For example, status 7 with a five-entry array shows "7".
                String[] networkStatusList = getResources().getStringArray(R.array.networkStatus);
                TextView status = convertView.findViewById(R.id.tV_networkList_status);
                status.setText(String.format(Locale.US, getString(R.string.communicator_simId_networksListStatus),
                        networkStatusList != null && item.status < networkStatusList.length ? networkStatusList[item.status] : String.valueOf(item.status)));
                TextView code = convertView.findViewById(R.id.tV_networkList_code);
                // Code 0 is shown as "--" instead of a number.
                code.setText(String.format(Locale.US, getString(R.string.communicator_simId_networksListNetworkCode),
                        item.code != 0 ? String.valueOf(item.code) : "--"));
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            ViewHandler.setVisibility(tV_noNetworks,isEmpty());
            ViewHandler.setVisibility(lV_networks,!isEmpty());
        }
    }
}
