/*
 * Shows a titled list of event records and switches between the list and a no-items text as
 * records are added or cleared. An inner ArrayAdapter renders each record as a numbered row with
 * an optional date-time and optional detail lines. Its notifyDataSetChanged override keeps the
 * empty-state view in step with the adapter's contents.
 */
package com.zalretec.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalretec.R;
import com.zalretec.data.MyType;

import java.util.ArrayList;

public class EventTableView extends LinearLayout {

    private EventsListItemAdapter eventsListAdapter;

    private ListView listViewEvents;
    private TextView tV_noEvents;

    public EventTableView(Context context) {
        super(context);
    }

    public EventTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates list_table into this view, which then starts in the empty state until events
        // arrive.
        LayoutInflater.from(context).inflate(R.layout.list_table, this, true);
        setOrientation(VERTICAL);
        listViewEvents = findViewById(R.id.lV_listList);
        tV_noEvents = findViewById(R.id.tV_listNoItems);

        if (eventsListAdapter == null)
            eventsListAdapter = new EventsListItemAdapter(context);
        listViewEvents.setAdapter(eventsListAdapter);
        showEmptyList(true);
    }

    public void showEmptyList(boolean showEmptyList) {
        ViewHandler.setVisibility(listViewEvents, !showEmptyList);
        ViewHandler.setVisibility(tV_noEvents, showEmptyList);
    }

    public void setName(String name) {
        TextView tV_name = findViewById(R.id.tV_listName);
        tV_name.setText(name);
    }

    /**
     * Events are added one at a time; with notify-on-change on, each add refreshes both the list
     * and the empty-state view.
     */
    public void addEvents(ArrayList<MyType.EventInfo> list) {
        for (MyType.EventInfo event : list) {
            eventsListAdapter.add(event);
        }
    }

    /**
     * Clearing notifies the adapter as well, which brings the no-items text back.
     */
    public void clear() {
        eventsListAdapter.clear();
    }

    private class EventsListItemAdapter extends ArrayAdapter<MyType.EventInfo> {

        private EventsListItemAdapter(Context context) {
            super(context, R.layout.item_events_list);
            // Makes add and clear call notifyDataSetChanged, which in turn drives showEmptyList.
            this.setNotifyOnChange(true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its previous contents, so each field below must be set or
            // hidden for every position.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(this.getContext());
                view = inflater.inflate(R.layout.item_events_list, parent, false);
            }

            MyType.EventInfo event = this.getItem(position);
            if (event != null) {
                TextView tV_eventsListNumber = view.findViewById(R.id.tV_eventsListNumber);
                // Row numbers are 1-based adapter positions, not data from the event.
                tV_eventsListNumber.setText(String.valueOf(position + 1));

                TextView tV_eventsListDateTime = view.findViewById(R.id.tV_eventsListDateTime);
                tV_eventsListDateTime.setText(event.dateTime);
                // A date-time of "--" hides the field.
                tV_eventsListDateTime.setVisibility(event.dateTime.equals("--") ? GONE :VISIBLE);

                TextView tV_eventsListEventName = view.findViewById(R.id.tV_eventsListName);
                tV_eventsListEventName.setText(event.event);

                TextView tV_eventsListInfo = view.findViewById(R.id.tV_eventsListInfo);
                if (event.data.isEmpty()) {
                    tV_eventsListInfo.setVisibility(GONE);
                } else {
                    // a recycled row may have been hidden before
                    tV_eventsListInfo.setVisibility(VISIBLE);
                    // Clearing first stops a recycled row's appended lines from piling up; lines
                    // are joined by newlines, with none after the last.
                    tV_eventsListInfo.setText("");
                    for (int i = 0; i < event.data.size(); i++) {
                        tV_eventsListInfo.append(event.data.get(i));
                        if (i < event.data.size() - 1)
                            tV_eventsListInfo.append("\n");
                    }
                }
            }
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // The empty-state view is updated before the list redraws.
            showEmptyList(this.isEmpty());
            super.notifyDataSetChanged();
        }
    }
}
