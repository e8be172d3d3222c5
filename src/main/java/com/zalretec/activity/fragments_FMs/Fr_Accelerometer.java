/*
 * Shows accelerometer axis readings and slope angles decoded from two PGN replies, lets the user
 * edit a motion-sensitivity value held in movement-detection profile data, and runs a zero-point
 * calibration command. addPGN2Queue asks for the accelerometer and slope PGNs, and analysePGN
 * writes each decoded SPN slot into its view through DBParameters. A movement-detection reply
 * fills pgn_movement_detection, which the sensitivity field edits and sends back through
 * setProfilePGNData. calibrate writes the command and asks for the answer PGN; the answer's
 * handler shows the result and re-enables the button that calibrate disabled.
 */
package com.zalretec.activity.fragments_FMs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBParameters;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.AnimatedTabHostListener;
import com.zalretec.views.ViewHandler;

import static com.zalretec.data.DB_S6.PGN.PGN_ACCELEROMETER;
import static com.zalretec.data.DB_S6.PGN.PGN_CMD;
import static com.zalretec.data.DB_S6.PGN.PGN_CMD_ANSWER_TESTING;
import static com.zalretec.data.DB_S6.PGN.PGN_MOVEMENT_DETECTION;
import static com.zalretec.data.DB_S6.PGN.PGN_SLOPE_SENSOR_INFORMATION;

public class Fr_Accelerometer extends FrBase{
	/**
	 * Combined with 0x01 into the second calibration byte, which is therefore 0x01 while this
	 * stays 0.
	 */
	private static final byte CALIBR_00 = 0;
	
	private TextView tV_valXAxis;
	private TextView tV_valYAxis;
	private TextView tV_valZAxis;
	private TextView tV_valXAxisSD;
	private TextView tV_valYAxisSD;
	private TextView tV_valZAxisSD;
	private TextView tV_valXAxisFOM;
	private TextView tV_valYAxisFOM;
	private TextView tV_valZAxisFOM;
	private TextView tV_valAccModule;
	private TextView tV_valMotion;
	private TextView tV_valXAxisAngles;
	private TextView tV_valYAxisAngles;
	private TextView tV_valXAxisFOMAngles;
	private TextView tV_valYAxisFOMAngles;
	private EditText eT_valMotionSensitivity;
	private Button but_set0;
	
	/**
	 * Shared between analysePGN, which fills it from a reply, and the sensitivity focus handler,
	 * which changes filtLevel and serialises it back.
	 */
	private final MyType.TPGN_MOVEMENT_DETECTION pgn_movement_detection = 
			new MyType.TPGN_MOVEMENT_DETECTION();
	/**
	 * Written by the tab listener and read in initTabs, so a recreated view reopens on the last
	 * tab while this fragment instance lives.
	 */
	private byte currentTab;
	
	public Fr_Accelerometer() {
		super();
		
		navItemID = R.id.nav_accelerometer;
		layout = R.layout.frag_accelerometer;
		title = R.string.FM_Accelerometer;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		
		initTabs(v);
		
		return v;
	}

	@Override
	public void addPGN2Queue() {
		readPGN(PGN_ACCELEROMETER);
		readPGN(PGN_SLOPE_SENSOR_INFORMATION);
	}

	@Override
	public void analysePGN(final MyType.TMessage msg) {
		// Only read-PGN replies are decoded; any other command type leaves every view unchanged.
		if(msg.cmd != MyConst.Const.CMD_READ_PGN){
			return;
		}
		
		switch(msg.pgn){
		case PGN_ACCELEROMETER:{
			// Each value is picked by SPN number plus slot index in msg.data: slots 0 to 2 are the
			// axes, and slots 3 to 5 reuse SPNs 5347 to 5349 for the SD views.
			ViewHandler.textViewSetText(tV_valXAxis, 
					DBParameters.getSpnValueString(getDBManager(), msg.pgn, 5347, 
					0, msg.data, 2));
						
			ViewHandler.textViewSetText(tV_valYAxis, 
					DBParameters.getSpnValueString(getDBManager(), msg.pgn, 5348, 
					1, msg.data, 2));

			ViewHandler.textViewSetText(tV_valZAxis, 
					DBParameters.getSpnValueString(getDBManager(), msg.pgn, 5349, 
					2, msg.data, 2));
			
			ViewHandler.textViewSetText(tV_valXAxisSD, 
					DBParameters.getSpnValueString(getDBManager(), msg.pgn, 5347, 
					3, msg.data, 2));
			
			ViewHandler.textViewSetText(tV_valYAxisSD, 
					DBParameters.getSpnValueString(getDBManager(), msg.pgn, 5348, 
					4, msg.data, 2));
			
			ViewHandler.textViewSetText(tV_valZAxisSD, 
					DBParameters.getSpnValueString(getDBManager(), msg.pgn, 5349, 
					5, msg.data, 2));
			
			// FOM and motion slots go through getSpnSlotValueString, which takes no trailing
			// arguments.
			ViewHandler.textViewSetText(tV_valXAxisFOM, 
					DBParameters.getSpnSlotValueString(getDBManager(), msg.pgn, 5350, 
					6, msg.data));

			ViewHandler.textViewSetText(tV_valYAxisFOM, 
					DBParameters.getSpnSlotValueString(getDBManager(), msg.pgn, 5351, 
					7, msg.data));

			ViewHandler.textViewSetText(tV_valZAxisFOM, 
					DBParameters.getSpnSlotValueString(getDBManager(), msg.pgn, 5352, 
					8, msg.data));
			
			ViewHandler.textViewSetText(tV_valMotion, 
					DBParameters.getSpnSlotValueString(getDBManager(), msg.pgn, 1611,
					9, msg.data));

			ViewHandler.textViewSetText(tV_valAccModule, 
					DBParameters.getSpnValueString(getDBManager(), msg.pgn, 521384, 
					10, msg.data, 2, false));
			
		} break;

		case PGN_SLOPE_SENSOR_INFORMATION:{			
			ViewHandler.textViewSetText(tV_valXAxisAngles, 
					DBParameters.getSpnValueString(getDBManager(), msg.pgn, 3318, 
					0, msg.data, 1, false));
			
			ViewHandler.textViewSetText(tV_valYAxisAngles, 
					DBParameters.getSpnValueString(getDBManager(), msg.pgn, 3319, 
					1, msg.data, 1, false));
			
			// Slots 3 and 4 hold the angle FOMs; slot 2 of this PGN is not shown.
			ViewHandler.textViewSetText(tV_valXAxisFOMAngles, 
					DBParameters.getSpnSlotValueString(getDBManager(), msg.pgn, 3323, 
					3, msg.data));
			
			ViewHandler.textViewSetText(tV_valYAxisFOMAngles, 
					DBParameters.getSpnSlotValueString(getDBManager(), msg.pgn, 3324, 
					4, msg.data));
		} break;

		case PGN_MOVEMENT_DETECTION:{			
			// The sensitivity field is rewritten only when setPGNDataBytes returns true; otherwise
			// it keeps its current text.
			if(pgn_movement_detection.setPGNDataBytes(msg.data)){
				ViewHandler.textViewSetText(eT_valMotionSensitivity, 
						DBParameters.getSpnValueString(getDBManager(), msg.pgn, 521341, 
						0, msg.data, 1, false));
			}
		} break;

		case PGN_CMD_ANSWER_TESTING:{
			// calibration reply: command echo with zero status bytes means success
			final boolean isGood = (msg.data[0] == 0x51
					&& msg.data[1] == 0x00
					&& msg.data[4] == 0x00);
			// The toast and re-enabling happen for any answer, good or bad, so the button disabled
			// in calibrate comes back as soon as a reply is decoded; 0x51 matches the first byte
			// calibrate sends.
			Common.showToast(getActivity(), 
					isGood ? R.string.toast_calComplete : R.string.toast_calFail, Toast.LENGTH_SHORT);
			but_set0.setEnabled(true);
		} break;
		
		default:
			break;
		}
	}
	
	@Override
	public void setLocaleText(final View v){
		setPGNTextViewName(PGN_ACCELEROMETER, v.findViewById(R.id.tV_acc_pgnAccelerometer));
		// split on the first dot keeps only the text before it, so a name such as "X axis.
		// Acceleration" becomes "X axis:"; a name without a dot is kept whole.
		ViewHandler.textViewSetText(v.findViewById(R.id.tV_acc_spnXAxis), 
				DBParameters.getSpnName(getDBManager(), 5347).split("\\.")[0] + ":");
		
		ViewHandler.textViewSetText(v.findViewById(R.id.tV_acc_spnYAxis), 
				DBParameters.getSpnName(getDBManager(), 5348).split("\\.")[0] + ":");
		ViewHandler.textViewSetText(v.findViewById(R.id.tV_acc_spnZAxis), 
				DBParameters.getSpnName(getDBManager(), 5349).split("\\.")[0] + ":");
		
		setSPNTextViewName(1611, v.findViewById(R.id.tV_acc_spnMotion), 
					"", false);
		
		setSPNTextViewName(521384, v.findViewById(R.id.tV_acc_spnAccModule), 
				"", false);

		setPGNTextViewName(PGN_SLOPE_SENSOR_INFORMATION, v.findViewById(R.id.tV_acc_pgnAngles));
		
		setSPNTextViewName(3318, v.findViewById(R.id.tV_acc_spnXAxisAngles), 
					"", false);
		
		setSPNTextViewName(3319, v.findViewById(R.id.tV_acc_spnYAxisAngles), 
					"", false);

		setSPNTextViewName(521341, v.findViewById(R.id.tV_acc_spnMotionSensitivity), 
				"", true);
		
	}

	@Override
	protected void initViews(final View v){
		tV_valXAxis = v.findViewById(R.id.tV_acc_valXAxis);
		tV_valYAxis = v.findViewById(R.id.tV_acc_valYAxis);
		tV_valZAxis = v.findViewById(R.id.tV_acc_valZAxis);
		tV_valXAxisSD = v.findViewById(R.id.tV_acc_valXAxisSD);
		tV_valYAxisSD = v.findViewById(R.id.tV_acc_valYAxisSD);
		tV_valZAxisSD = v.findViewById(R.id.tV_acc_valZAxisSD);
		tV_valXAxisFOM = v.findViewById(R.id.tV_acc_valXAxisFOM);
		tV_valYAxisFOM = v.findViewById(R.id.tV_acc_valYAxisFOM);
		tV_valZAxisFOM = v.findViewById(R.id.tV_acc_valZAxisFOM);
		tV_valAccModule = v.findViewById(R.id.tV_acc_valAccModule);
		tV_valMotion = v.findViewById(R.id.tV_acc_valMotion);
		tV_valXAxisAngles = v.findViewById(R.id.tV_acc_valXAxisAngles);
		tV_valYAxisAngles = v.findViewById(R.id.tV_acc_valYAxisAngles);
		tV_valXAxisFOMAngles = v.findViewById(R.id.tV_acc_valXAxisFOMAngles);
		tV_valYAxisFOMAngles = v.findViewById(R.id.tV_acc_valYAxisFOMAngles);

		eT_valMotionSensitivity = v.findViewById(R.id.eT_acc_valMotionSensitivity);
		// The new value is committed only when the field loses focus, not on each keystroke.
		eT_valMotionSensitivity.setOnFocusChangeListener(
				(view, hasFocus) -> {
					if(!hasFocus){
						switch(view.getId()){
						case R.id.eT_acc_valMotionSensitivity:{
							eT_ValMotionSensitivity_FocusChange(view);
						} break;

						default:
							break;
						}
					}
				});

		but_set0 = v.findViewById(R.id.but_acc_set0);
		// When the unit is offline the button is disabled and gets no click listener at all.
		ViewHandler.viewSetEnable(but_set0, !unit.isOffline);
		if(!unit.isOffline){
			but_set0.setOnClickListener((view) -> {
				calibrate();
			});
		}
	}
	
	@Override
	protected void initPGNProfileList(final Unit pUnit){
		// Cleared first so repeated calls leave exactly one entry.
		pgnProfileList.clear();
		pgnProfileList.add(PGN_MOVEMENT_DETECTION);
	}
	
	private void initTabs(final View v){
		final TabHost tabHost = v.findViewById(R.id.tH_Accelerometer);
		final HorizontalScrollView tabScroll = v.findViewById(R.id.tabScroll_acc);
		// setup() must run before addTab on a TabHost obtained with findViewById.
		tabHost.setup();
		
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1");
		tabSpec.setIndicator(getResources().getString(R.string.acc_tab_acceleration));
		tabSpec.setContent(R.id.sV_acc_acc);
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("tag2");
		tabSpec.setIndicator(getResources().getString(R.string.acc_tab_angles));
		tabSpec.setContent(R.id.sV_acc_angles);
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec("tag3");
		tabSpec.setIndicator(getResources().getString(R.string.acc_tab_settings));
		tabSpec.setContent(R.id.lL_acc_settings);
		tabHost.addTab(tabSpec);
		
		// The saved tab is restored before the listener is attached, so the restore does not
		// trigger the scroll logic.
		tabHost.setCurrentTab(currentTab);
		tabHost.setOnTabChangedListener(new AnimatedTabHostListener(tabHost){
			@Override
            public void onTabChanged(String tabId) {
               super.onTabChanged(tabId);
               currentTab = (byte)tabHost.getCurrentTab();
               // With width 900 and 3 tabs, strip is 300; tab 2 is above 3/2 = 1, so x = 600 + 300
               // = 900; tab 0 gives x = -300; tab 1 equals the midpoint and stays at 300. The
               // strip is truncated to int before multiplying.
               final float strip = (float)tabHost.getWidth() / tabHost.getTabWidget().getTabCount();
       			int x = (int)strip * currentTab;
       			
                // keep a neighbouring tab visible next to the selected one
                if(currentTab > tabHost.getTabWidget().getTabCount() / 2){
                	x += strip;
                } else if(currentTab < tabHost.getTabWidget().getTabCount() / 2){
                	x -= strip;
                }
                tabScroll.smoothScrollTo(x, 0);
            }
		});
	}
	
	private void calibrate(){
		// Bytes 4 to 10 stay 0 from Java's array initialisation.
		final byte b[] = new byte[11];
		b[0] = 0x51;
		b[1] = CALIBR_00 | 0x01;
		b[2] = 0x00;
		b[3] = 0x00;
		
		// Command first, then the answer read, then the button is disabled so no second
		// calibration starts before the answer handler re-enables it.
		writePGNFirst(PGN_CMD, b);
		readPGN(PGN_CMD_ANSWER_TESTING);
		but_set0.setEnabled(false);
	}
	
	private void eT_ValMotionSensitivity_FocusChange(final View v){
		// Bounds 0.0 and 12.5 and precision 1 go to getNewEditTextValue. Its result is narrowed
		// to short.
		final short val =						
				(short)getNewEditTextValue(
						(EditText)v, 521341, 
						pgn_movement_detection.filtLevel, 0.0f, 12.5f, 1);
		// The profile data is sent only when the value actually changed, so leaving the field
		// without editing writes nothing.
		if(pgn_movement_detection.filtLevel != val){
			pgn_movement_detection.filtLevel = val;
			setProfilePGNData(PGN_MOVEMENT_DETECTION, pgn_movement_detection.getPGNDataBytes());
		}
	}
}
