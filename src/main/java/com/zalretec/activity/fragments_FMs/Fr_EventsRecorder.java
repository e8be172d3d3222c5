/*
 * Shows three event tables (emergency, important, information) filled from event PGN replies, with
 * times shifted by a local offset taken from the time-origin PGN. addPGN2Queue uses a call counter
 * to spread the reads out, and analysePGN maps each reply to a table index. A reply whose first
 * four bytes are all 0xFF clears that table; any other reply is parsed and redrawn only if it
 * differs from the stored list. The stored lists live in the fragment, so onCreateView redraws all
 * three from them.
 */
package com.zalretec.activity.fragments_FMs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBParameters;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.EventTableView;

import static com.zalretec.data.DB_S6.PGN.PGN_EMERGENCY_EVENT;
import static com.zalretec.data.DB_S6.PGN.PGN_IMPORTANT_EVENT;
import static com.zalretec.data.DB_S6.PGN.PGN_INFORMATION_EVENT;
import static com.zalretec.data.DB_S6.PGN.PGN_TIME_ORIGIN_SETTINGS;

public class Fr_EventsRecorder extends FrBase{
	/**
	 * Indices into both eventTableViews and eventsList.
	 */
	private static final byte EVENTS_EMERGENCY = 0;
	private static final byte EVENTS_IMPORTANT = 1;
	private static final byte EVENTS_INFORMATION = 2;
	private static final byte EVENTS_TYPES_COUNT = 3;

	private EventTableView[] eventTableViews;
	
	/**
	 * Stays -1 until a time-origin reply arrives and is passed to getEventInfo unchanged until
	 * then.
	 */
	private long locOffset;
	private final MyType.TEventsList[] eventsList = {
			new MyType.TEventsList(),
			new MyType.TEventsList(),
			new MyType.TEventsList()
	};
	/**
	 * Counts calls to addPGN2Queue and only grows.
	 */
	private int divider;
	
	public Fr_EventsRecorder() {
		super();
			
		navItemID = R.id.nav_eventRecorder;
		title = R.string.FM_EventsRecorder;
		layout = R.layout.frag_event_recorder;
		
		locOffset = -1;
		divider = 0;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		
		for(byte i = 0; i < EVENTS_TYPES_COUNT; ++i){
			showEventsList(i);
		}
		
		return v;
	}

	@Override
	public void addPGN2Queue() {
		// Calls 0, 10, 20, … read the information events, and calls 5, 15, 25, … read the
		// important and emergency events, so each group is requested once per ten calls, five
		// calls apart.
		if(divider % 10 == 0){
			if(!unit.isAFLiteRelease()){
				readPGN(PGN_TIME_ORIGIN_SETTINGS);
			}
			readPGN(PGN_INFORMATION_EVENT);
		}
		
		if(divider % 10 == 5){
			readPGN(PGN_IMPORTANT_EVENT);
			
			if(MyConst.Const.USE_EMERGENCY_EVENTS){
				readPGN(PGN_EMERGENCY_EVENT);
			}
		}
		
		++divider;
	}

	@Override
	public void analysePGN(final MyType.TMessage msg) {
		if(msg.cmd != MyConst.Const.CMD_READ_PGN){
			return;
		}
		
		// Stays -1 for the time-origin PGN and unknown PGNs, so the list handling below is skipped
		// for them.
		int eventsIndex = -1;
		switch(msg.pgn){
		case PGN_TIME_ORIGIN_SETTINGS:{
			locOffset = DBParameters.getLocalOffsetMillis(getDBManager(), msg.data);
		} break;
		
		case PGN_INFORMATION_EVENT:{
			eventsIndex = EVENTS_INFORMATION;
		} break;

		case PGN_IMPORTANT_EVENT:{
			eventsIndex = EVENTS_IMPORTANT;
		} break;

		case PGN_EMERGENCY_EVENT:{
			eventsIndex = EVENTS_EMERGENCY;
		} break;

		default:
			break;
		}
		
		if(eventsIndex >= 0){
			// All four leading bytes 0xFF (signed -1) mean an empty list; the table and the stored
			// copy are cleared.
			if(msg.data[0] == -1 && msg.data[1] == -1
					&& msg.data[2] == -1 && msg.data[3] == -1){
				eventTableViews[eventsIndex].clear();
				eventsList[eventsIndex].eventCount = 0;
			} else{
				final MyType.TEventsList list = Common.parseEventsList(getDBManager(), msg.data);
				
				// The parsed list is copied into the stored object rather than replacing it, and
				// the table is redrawn only when the contents differ.
				if(!list.equals(eventsList[eventsIndex])){
					eventsList[eventsIndex].copy(list);
					showEventsList((byte)eventsIndex);
				}
			}
		}
	}
	
	@Override
	public void setLocaleText(final View v){
		eventTableViews[EVENTS_EMERGENCY].setName(
				DBParameters.getPgnName(getDBManager(), PGN_EMERGENCY_EVENT));

		eventTableViews[EVENTS_IMPORTANT].setName(
				DBParameters.getPgnName(getDBManager(), PGN_IMPORTANT_EVENT));
		
		eventTableViews[EVENTS_INFORMATION].setName(
				DBParameters.getPgnName(getDBManager(), PGN_INFORMATION_EVENT));
	}

	@Override
	protected void initPGNProfileList(final Unit pUnit){}
	
	@Override
	public void initViews(final View v){		
		initButton(v.findViewById(R.id.but_eventRecorder_clear), (view) -> {
			// Only writes four zero bytes to the information-event PGN; the visible table changes
			// when a later read reply arrives.
			writePGNFirst(PGN_INFORMATION_EVENT, new byte[]{0, 0, 0, 0}); 
		});
		
		// The emergency table is only hidden, and it is still stored in the array, so
		// setLocaleText and showEventsList still reach it.
		v.findViewById(R.id.tL_eventRecorder_emergencyEvents)
				.setVisibility(MyConst.Const.USE_EMERGENCY_EVENTS ? View.VISIBLE : View.GONE);
		
		eventTableViews = new EventTableView[EVENTS_TYPES_COUNT];
		eventTableViews[EVENTS_EMERGENCY] = v.findViewById(R.id.tL_eventRecorder_emergencyEvents);
		eventTableViews[EVENTS_IMPORTANT] = v.findViewById(R.id.tL_eventRecorder_importantEvents);
		eventTableViews[EVENTS_INFORMATION] = v.findViewById(R.id.tL_eventRecorder_informationEvents);
	}
	
	private void showEventsList(final byte eventsIndex){
		// With no activity nothing is drawn, but eventsList has already been updated, so
		// onCreateView redraws it later.
		if(getActivity() != null){
			eventTableViews[eventsIndex].clear();
			eventTableViews[eventsIndex].addEvents(
					Common.getEventInfo(getDBManager(), getActivity(), eventsList[eventsIndex], locOffset));
		}
	}
}
