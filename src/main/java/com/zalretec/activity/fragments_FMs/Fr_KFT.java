/*
 * Shows a screen where the user picks which of eight slave tanks are summed into one volume, and
 * edits fuelling-detection settings. Device replies enter through analysePGN, which fills the
 * three holder objects and their widgets; addPGN2Queue polls the summed volume. User edits go the
 * other way: a checkbox change or an edit field losing focus updates a field in the matching
 * holder, then sends the holder's whole byte block through setProfilePGNData. The unit decides
 * what is configurable: old GSM units get only the summator config, and the accelerometer flag
 * controls the second fuelling block, the second tab and the edit listeners.
 */
package com.zalretec.activity.fragments_FMs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBParameters;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.AnimatedTabHostListener;
import com.zalretec.views.ViewHandler;

import java.util.Locale;

import static com.zalretec.data.DB_S6.PGN.PGN_CFG_FUELLING;
import static com.zalretec.data.DB_S6.PGN.PGN_CFG_FUELLING2;
import static com.zalretec.data.DB_S6.PGN.PGN_KFT_SUM_CFG;
import static com.zalretec.data.DB_S6.PGN.PGN_KFT_SUM_VOL;

public class Fr_KFT extends FrBase implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

	/**
	 * The holders keep the last values read or edited, and each edit sends the full block, so an
	 * edit before any read sends whatever the other fields hold at that point.
	 */
	private final MyType.TPGN_KFT_SUM_CFG pgn_kft_sum_cfg = new MyType.TPGN_KFT_SUM_CFG();
	private final MyType.TPGN_CFG_FUELLING pgn_cfg_fuelling = new MyType.TPGN_CFG_FUELLING();
	private final MyType.TPGN_CFG_FUELLING2 pgn_cfg_fuelling2 = new MyType.TPGN_CFG_FUELLING2();

	private TextView tV_valSum;
	private CheckBox[] checkBoxes;
	private CheckBox chB_fuellingDischarge;
	private EditText eT_valThreshold, eT_valMinAngle, eT_valMinDose;
	/**
	 * Index of the selected tab. It starts at 0, the summator tab, and is kept on the fragment so
	 * initTabs can restore it when the view is rebuilt.
	 */
	private byte currentTab;

	// one bit per slave tank checkbox
	private final byte[] SLAVE_BIT = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, (byte) 0x80};

	public Fr_KFT() {
		navItemID = R.id.nav_ktf;
		title = R.string.FM_KTF;
		layout = R.layout.frag_ktf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		initCheckBoxes(view);
		initTabs(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Null-checked because this field is set only by initViews.
		if (chB_fuellingDischarge != null) chB_fuellingDischarge.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() != R.id.chB_kft_fuellingDischarge) {
			for (byte i = 0; i < checkBoxes.length; i++) {
				if (checkBoxes[i].getId() == buttonView.getId()) {
					// Index i pairs checkBoxes[i] with SLAVE_BIT[i]. For example, with slaves
					// 0x05, unchecking tank 3 (i=2, bit 0x04) gives 0x01, and then checking tank 8
					// (i=7) gives 0x81, which is stored as a negative byte with the same bits.
					pgn_kft_sum_cfg.slaves = (byte) (isChecked ? (pgn_kft_sum_cfg.slaves | SLAVE_BIT[i]) : (pgn_kft_sum_cfg.slaves & ~SLAVE_BIT[i]));
					// The whole summator config is sent after every single toggle.
					setProfilePGNData(PGN_KFT_SUM_CFG, pgn_kft_sum_cfg.getPGNDataBytes());
					break;
				}
			}
		} else {
			chB_fuellingDischarge_CheckedChange(isChecked);
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Values are committed only when a field loses focus, not while the user types.
		if (!hasFocus) {
			if (view.getId() == R.id.eT_ktf_valThreshold) {
				eT_threshold_FocusChange(view);
			} else if (view.getId() == R.id.eT_ktf_valMinAngle) {
				eT_minAngle_FocusChange(view);
			} else if (view.getId() == R.id.eT_ktf_valMinDose) {
				eT_minDose_FocusChange(view);
			}
		}
	}

	@Override
	public void addPGN2Queue() {
		// Only the summed volume is queued here; the config PGNs are listed in pgnProfileList.
		readPGN(PGN_KFT_SUM_VOL);
	}

	@Override
	public void analysePGN(MyType.TMessage msg) {
		if (msg.cmd == MyConst.Const.CMD_READ_PGN) {
			switch (msg.pgn) {
				case PGN_KFT_SUM_CFG:
					// The widgets are updated only when setPGNDataBytes returns true for the
					// received bytes.
					if (pgn_kft_sum_cfg.setPGNDataBytes(msg.data)) {
						int k = 0;
						for (CheckBox cb : checkBoxes) {
							// k steps through SLAVE_BIT in the same order as checkBoxes, so tank1
							// reads bit 0x01 and tank8 reads bit 0x80.
							ViewHandler.checkBoxSetChecked(cb, (pgn_kft_sum_cfg.slaves & SLAVE_BIT[k++]) != 0);
						}
					}
					break;

				case PGN_CFG_FUELLING:
					if (pgn_cfg_fuelling.setPGNDataBytes(msg.data)) {
						ViewHandler.textViewSetText(eT_valThreshold, DBParameters.getSpnValueString(getDBManager(), msg.pgn, 521030, 1, msg.data));
						ViewHandler.checkBoxSetChecked(chB_fuellingDischarge, getBooleanSpnValue(msg.pgn, 521031, 2, msg.data));
					}
					break;

				case PGN_CFG_FUELLING2:
					if (pgn_cfg_fuelling2.setPGNDataBytes(msg.data)) {
						ViewHandler.textViewSetText(eT_valMinAngle, DBParameters.getSpnValueString(getDBManager(), msg.pgn, 521426, 5, msg.data));
						ViewHandler.textViewSetText(eT_valMinDose, DBParameters.getSpnValueString(getDBManager(), msg.pgn, 521423, 2, msg.data));
					}
					break;

				case PGN_KFT_SUM_VOL:
					// When no slave bit is set, "0.0" is shown whatever the reply holds. The mask
					// is the one last read or edited.
					String sum = (pgn_kft_sum_cfg.slaves != 0) ? DBParameters.getSpnValueString(getDBManager(), msg.pgn, 521024, 0, msg.data, -1, false) : "0.0";
					ViewHandler.textViewSetText(tV_valSum, sum);
					break;
			}
		}
	}

	@Override
	public void setLocaleText(View view) {
		// Only the sum label gets a specifier from the database; the other three labels pass an
		// empty string.
		setSPNTextViewName(521024, view.findViewById(R.id.tV_ktf_spnSum), DBParameters.getSpnSpecifier(getDBManager(), PGN_KFT_SUM_VOL, 521024, 0), true);
		setSPNTextViewName(521030, view.findViewById(R.id.tV_ktf_spnThreshold), "", true);
		setSPNTextViewName(521426, view.findViewById(R.id.tV_ktf_spnMinAngle), "", true);
		setSPNTextViewName(521423, view.findViewById(R.id.tV_ktf_spnMinDose), "", true);
	}

	@Override
	public void initViews(View view) {
		tV_valSum = view.findViewById(R.id.tV_ktf_valSum);
		chB_fuellingDischarge = view.findViewById(R.id.chB_kft_fuellingDischarge);

		eT_valThreshold = view.findViewById(R.id.eT_ktf_valThreshold);
		eT_valMinAngle = view.findViewById(R.id.eT_ktf_valMinAngle);
		eT_valMinDose = view.findViewById(R.id.eT_ktf_valMinDose);

		// Without the accelerometer, the min-angle and min-dose rows are disabled and none of the
		// three edit fields gets a focus listener, so edits to them are never sent.
		ViewHandler.viewSetEnable(view.findViewById(R.id.tR_ktf_minAngle), unit.fl_useAccelerometer);
		ViewHandler.viewSetEnable(view.findViewById(R.id.tR_ktf_minDose), unit.fl_useAccelerometer);

		if (unit.fl_useAccelerometer) {
			eT_valThreshold.setOnFocusChangeListener(this);
			eT_valMinAngle.setOnFocusChangeListener(this);
			eT_valMinDose.setOnFocusChangeListener(this);
		}

	}

	@Override
	protected void initPGNProfileList(Unit unit) {
		pgnProfileList.clear();
		pgnProfileList.add(PGN_KFT_SUM_CFG);
		// Old GSM units list only the summator config. Other units add the fuelling config, and
		// add the second fuelling block only with the accelerometer.
		if (!unit.isOldGSM()) {
			pgnProfileList.add(PGN_CFG_FUELLING);
			if (unit.fl_useAccelerometer) {
				pgnProfileList.add(PGN_CFG_FUELLING2);
			}
		}
	}

	private void initCheckBoxes(View view) {
		checkBoxes = new CheckBox[]{
				view.findViewById(R.id.chB_ktf_tank1),
				view.findViewById(R.id.chB_ktf_tank2),
				view.findViewById(R.id.chB_ktf_tank3),
				view.findViewById(R.id.chB_ktf_tank4),
				view.findViewById(R.id.chB_ktf_tank5),
				view.findViewById(R.id.chB_ktf_tank6),
				view.findViewById(R.id.chB_ktf_tank7),
				view.findViewById(R.id.chB_ktf_tank8)
		};
		int i = 1;
		for (CheckBox cb : checkBoxes) {
			// The tank number fills both format arguments of the label string.
			cb.setText(String.format(Locale.US, getString(R.string.ktf_tank), i, i));
			cb.setOnCheckedChangeListener(this);
			i++;
		}
	}

	private void initTabs(View view) {
		final TabHost tabHost = view.findViewById(R.id.tH_KFT);
		// Without the accelerometer the TabHost is not set up and the fuelling/discharge table is
		// hidden, leaving only the slaves table.
		if (unit.fl_useAccelerometer) {
			tabHost.setup();
			TabHost.TabSpec tabSpec;

			tabSpec = tabHost.newTabSpec("tag1");
			tabSpec.setIndicator(getString(R.string.ktf_tab_summator));
			tabSpec.setContent(R.id.tL_ktf_slaves);
			tabHost.addTab(tabSpec);

			tabSpec = tabHost.newTabSpec("tag2");
			tabSpec.setIndicator(getString(R.string.ktf_tab_fuellingDischarge));
			tabSpec.setContent(R.id.tL_ktf_fuellingDischarge);
			tabHost.addTab(tabSpec);

			// Restores the tab chosen before the view was recreated.
			tabHost.setCurrentTab(currentTab);
			tabHost.setOnTabChangedListener(new AnimatedTabHostListener(tabHost) {
				@Override
				public void onTabChanged(String tabId) {
					super.onTabChanged(tabId);
					// Records the new tab so that a later initTabs reopens it.
					currentTab = (byte) tabHost.getCurrentTab();
				}
			});

			ViewHandler.setTabWidgetTextSize(tabHost, getResources().getDimension(R.dimen.little_text_size));
		} else {
			ViewHandler.setVisibility(view.findViewById(R.id.tL_ktf_fuellingDischarge), false);
		}
	}

	private void chB_fuellingDischarge_CheckedChange(boolean checked) {
		// The flag is stored as 1 or 0 and the whole fuelling block is resent.
		pgn_cfg_fuelling.fillingDetectFlag = checked ? (byte) 1 : 0;
		setProfilePGNData(PGN_CFG_FUELLING, pgn_cfg_fuelling.getPGNDataBytes());
	}

	private void eT_threshold_FocusChange(View view) {
		// The typed value is parsed against SPN 521030 with the current consumption and the bounds
		// 1 to 320. The block is sent only when the result differs, so leaving the field without
		// changing it sends nothing.
		short newValue = (short) getNewEditTextValue((EditText) view, 521030, pgn_cfg_fuelling.consumption, 1.0F, 320.0F, 0);
		if (pgn_cfg_fuelling.consumption != newValue) {
			pgn_cfg_fuelling.consumption = newValue;
			setProfilePGNData(PGN_CFG_FUELLING, pgn_cfg_fuelling.getPGNDataBytes());
		}
	}

	private void eT_minAngle_FocusChange(View view) {
		// Same pattern with bounds 1 to 60 for scale_border, and only a changed value resends the
		// second fuelling block.
		int newValue = (int) getNewEditTextValue((EditText) view, 521426, pgn_cfg_fuelling2.scale_border, 1.0F, 60.0F, 0);
		if (pgn_cfg_fuelling2.scale_border != newValue) {
			pgn_cfg_fuelling2.scale_border = newValue;
			setProfilePGNData(PGN_CFG_FUELLING2, pgn_cfg_fuelling2.getPGNDataBytes());
		}
	}

	private void eT_minDose_FocusChange(View view) {
		// Same pattern with bounds 1 to 999 for fuellingMinDoze, sharing the second fuelling block
		// with scale_border.
		int newValue = (int) getNewEditTextValue((EditText) view, 521423, pgn_cfg_fuelling2.fuellingMinDoze, 1.0F, 999.0F, 0);
		if (pgn_cfg_fuelling2.fuellingMinDoze != newValue) {
			pgn_cfg_fuelling2.fuellingMinDoze = newValue;
			setProfilePGNData(PGN_CFG_FUELLING2, pgn_cfg_fuelling2.getPGNDataBytes());
		}
	}

}
