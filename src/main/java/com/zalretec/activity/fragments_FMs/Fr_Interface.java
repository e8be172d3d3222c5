/*
 * Shows and edits a unit's output interface settings, with one layout per interface type: 6 fills
 * the protocol table labelled CAN, 7 and 8 the RS protocol, operational-mode and DUT E COM tables,
 * and 9 the analog output table. initPGNProfileList picks which PGNs the screen reads. analysePGN
 * decodes each read reply into a local PGN structure and fills spinners and fields from it. The
 * listener callbacks write each user change back into that structure and pass the re-serialized
 * bytes to setProfilePGNData. Views are bound in initViews before setLocaleText makes the matching
 * table visible. Edit boxes commit only on focus loss, and spinner events count only while the
 * spinner is enabled.
 */
package com.zalretec.activity.fragments_FMs;

import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.database.DBParameters;
import com.zalretec.myclasses.Unit;
import com.zalretec.views.ViewHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static com.zalretec.data.DB_S6.PGN.PGN_CAN_SETTINGS;
import static com.zalretec.data.DB_S6.PGN.PGN_CFG_DAC;
import static com.zalretec.data.DB_S6.PGN.PGN_DUT_E_COM_SETTINGS;
import static com.zalretec.data.DB_S6.PGN.PGN_RS_SETTINGS;
import static com.zalretec.data.DB_S6.PGN.PGN_UNIT_PASSPORT;

/**
 * Acts as the listener for its own spinners, edit boxes and checkbox; each callback routes by view
 * id to a private handler named after the widget.
 */
public class Fr_Interface
   extends FrBase
   implements
             View.OnTouchListener,
             AdapterView.OnItemSelectedListener,
             View.OnFocusChangeListener,
             CompoundButton.OnCheckedChangeListener
{

   /**
    * Localized interface messages: entries 0, 1 and 2 title the interface for other types, types 7
    * and 8, and type 9. The last entry is the placeholder shown in a locked spinner when a read
    * value has no offered choice.
    */
   private String[] fmInterfaceMes;

   private TextView tV_interface;
   /**
    * Shows "CAN" for type 6 or an rsInterfaceTypeList name for types 7 and 8; untouched for other
    * types.
    */
   private TextView tV_interfaceType;

   // ---- Protocol settings ----
   private TableLayout tL_protocolSettings;
   /**
    * Rows of the protocol table. Type 6 shows all of them, while types 7 and 8 show only protocol,
    * address and baudrate.
    */
   private TableRow tR_protocol;
   private TableRow tR_address;
   private TableRow tR_baudrate;
   private TableRow tR_resistor;
   private TableRow tR_canMode;
   private TableRow tR_receiveTimeout;

   /**
    * Shared by CAN and RS. analysePGN fills it from either PGN_CAN_SETTINGS or PGN_RS_SETTINGS,
    * and its handler checks unit.isCAN() before unit.isRS().
    */
   private Spinner spinner_valProtocol;
   /**
    * Shows the CAN address from the passport PGN or the RS address byte, depending on the unit.
    */
   private EditText eT_valAddress;
   private Spinner spinner_valBaudrate;
   private Spinner spinner_valResistor;
   private Spinner spinner_valCANMode;
   private EditText eT_valReceiveTimeout;

   /**
    * Local copies of the device PGNs. analysePGN loads each one from read bytes, and every edit
    * handler changes one field and sends the whole re-serialized PGN, so each must hold the last
    * read state before the user edits it.
    */
   private final MyType.TPGN_RS_SETTINGS pgn_rs_settings = new MyType.TPGN_RS_SETTINGS();
   private final MyType.TPGN_CAN_SETTINGS pgn_can_settings = new MyType.TPGN_CAN_SETTINGS();
   private final MyType.TPGN_DUT_E_COM_SETTINGS pgn_dut_e_com_settings = new MyType.TPGN_DUT_E_COM_SETTINGS();
   private final MyType.TPGN_CFG_DAC pgn_cfg_dac = new MyType.TPGN_CFG_DAC();

   /**
    * Localized slot names for the CAN SPNs, loaded in setLocaleText for interface type 6 only and
    * indexed directly by analysePGN.
    */
   private String[] canProtocolList;
   private String[] canBaudrateList;
   private String[] canModeList;
   private String[] canResList;

   // ---- Operational modes ----
   private TableLayout tL_operationalModes;
   private Spinner spinner_valTransmissionMode;
   private EditText eT_valMessageInterval;
   private EditText eT_valPrefix;
   private EditText eT_valPostfix;

   /**
    * Localized slot names for the RS SPNs, loaded in setLocaleText for interface types 7 and 8
    * only.
    */
   private String[] rsProtocolList;
   private String[] rsBaudrateList;
   private String[] rsInterfaceTypeList;
   private String[] rsOutputParameterTypeMeasure;


   // ---- DUT E COM Settings ----
   private TableLayout tL_DUTECOMSettings;
   /**
    * Its position is used directly as type_measure in PGN_DUT_E_COM_SETTINGS.
    */
   private Spinner spinner_valOutputParameterTypeMeasure;

   // ---- Analog output parameters ----
   private TableLayout tL_analogOutputSettings;

   /**
    * Its entries come from ioTypesCurrent, so its position indexes that list to get the output
    * type.
    */
   private Spinner spinner_valPhysOutputType;
   private EditText eT_valSignalOutputValueMin;
   private EditText eT_valSignalOutputValueMax;

   /**
    * Only the first two names are offered as choices; read values above 1 show the placeholder
    * instead.
    */
   private String[] analogCorrespondenceList;
   private Spinner spinner_valCorrespondence;
   /**
    * Mirrors diout_faults in PGN_CFG_DAC: checked writes 1, unchecked writes 0.
    */
   private CheckBox chB_errorSendingInOutputInterface;

   /**
    * Fixed signal ranges keyed by output-type value. They bound the min and max fields and are
    * shown as fixed texts when those fields are locked. The map is static and filled once, so
    * every instance shares it.
    */
   private static final SparseArray<TLimit> ioLimits = new SparseArray<>();

   /**
    * Output types from SPN 521431, keyed by slot value and holding the localized name. A key is
    * offered for a unit only when it shares a bit with pgn_cfg_dac.out_cfg.
    */
   private SparseArray<String> ioTypes;
   /**
    * Keys of ioTypes offered in the physical-output spinner, in the same order as its entries, so
    * a spinner position maps straight to an output type. Rebuilt on every PGN_CFG_DAC read.
    */
   private ArrayList<Byte> ioTypesCurrent;

   /**
    * Names for the transmission-mode spinner; the read mode value is used directly as an index
    * into this list.
    */
   private String[] rsAutomaticModeList;

   /**
    * Ranges: type 0x02 spans 4 to 20, 0x04 spans 1 to 9, 0x10 spans 500 to 1500.
    */
   static
   {
      ioLimits.put(0x02, new TLimit(4, 20));
      ioLimits.put(0x04, new TLimit(1, 9));
      ioLimits.put(0x10, new TLimit(500, 1500));
   }

   /**
    * Sets the navigation item, title string and layout resource for this screen on the FrBase
    * fields.
    */
   public Fr_Interface()
   {
      this.navItemID = R.id.nav_interface;
      this.title = R.string.FM_Interface;
      this.layout = R.layout.frag_interface;
   }

   /**
    * Events from disabled spinners are ignored, so filling a locked spinner from read data never
    * writes its position back into a PGN. Otherwise the event is dispatched by view id, and
    * unknown ids do nothing.
    */
   @Override
   public void onItemSelected(AdapterView<?> adapterView,
                              View view,
                              int position,
                              long id)
   {
      if (adapterView.isEnabled())
      {
         if (adapterView.getId() == R.id.spinner_interface_valTransmissionMode)
         {
            spinner_valTransmissionMode_ItemSelected(position);
         }
         else if (adapterView.getId() == R.id.spinner_interface_valBaudrate)
         {
            spinner_valBaudrate_ItemSelected(position);
         }
         else if (adapterView.getId() == R.id.spinner_interface_valProtocol)
         {
            spinner_valProtocol_ItemSelected(position);
         }
         else if (adapterView.getId() == R.id.spinner_interface_valResistor)
         {
            spinner_valResistor_ItemSelected(position);
         }
         else if (adapterView.getId() == R.id.spinner_interface_valCanMode)
         {
            spinner_valCANMode_ItemSelected(position);
         }
         else if (adapterView.getId() == R.id.spinner_interface_DUTECOMSettings_valOutputParameterTypeMeasure)
         {
            spinner_valOutputParameterTypeMeasure_ItemSelected(position);
         }
         else if (adapterView.getId() == R.id.spinner_interface_analogOutputSettings_ValPhysOutputType)
         {
            spinner_valPhysOutputType_ItemSelected(position);
         }
         else if (adapterView.getId() == R.id.spinner_interface_analogOutputSettings_ValCorrespondence)
         {
            spinner_valCorrespondence_ItemSelected(position);
         }
      }
   }

   @Override
   public void onNothingSelected(AdapterView<?> adapterView)
   {

   }

   /**
    * Commits only when a field loses focus (b false), and gaining focus does nothing. Each handler
    * validates the text and then either writes the PGN or redraws the stored value.
    */
   @Override
   public void onFocusChange(View view, boolean b)
   {
      if (!b)
      {
         if (view.getId() == R.id.eT_interface_valAddress)
         {
            eT_valAddress_FocusChange();
         }
         else if (view.getId() == R.id.eT_interface_valMessageInterval)
         {
            eT_valMessageInterval_FocusChange();
         }
         else if (view.getId() == R.id.eT_interface_valPGNReceiveTimeout)
         {
            eT_valPGNReceiveTimeout_FocusChange();
         }
         else if (view.getId() == R.id.eT_interface_valPostfix)
         {
            eT_valPostfix_FocusChange();
         }
         else if (view.getId() == R.id.eT_interface_valPrefix)
         {
            eT_valPrefix_FocusChange();
         }
         else if (view.getId() == R.id.eT_interface_analogOutputSettings_ValSignalOutputValueMin)
         {
            eT_valSignalOutputValueMin_FocusChange();
         }
         else if (view.getId() == R.id.eT_interface_analogOutputSettings_ValSignalOutputValueMax)
         {
            eT_valSignalOutputValueMax_FocusChange();
         }
      }
   }

   /**
    * Only the error-sending checkbox is handled; its new state goes straight into PGN_CFG_DAC.
    */
   @Override
   public void onCheckedChanged(CompoundButton compoundButton, boolean b)
   {
      if (compoundButton.getId() == R.id.chB_interface_errorSendingInOutputInterface)
      {
         chB_errorSendingInOutputInterface_CheckedChange(b);
      }
   }

   @Override
   public void addPGN2Queue()
   {
   }

   /**
    * Handles only read-PGN replies. Each case loads the bytes into the local PGN structure and
    * touches views only when setPGNDataBytes returns true.
    */
   @Override
   public void analysePGN(MyType.TMessage msg)
   {
      if (msg.cmd == MyConst.Const.CMD_READ_PGN)
      {
         switch (msg.pgn)
         {
            case PGN_DUT_E_COM_SETTINGS:
               if (pgn_dut_e_com_settings.setPGNDataBytes(msg.data))
               {
                  if (getActivity() != null)
                  {
                     ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                                       rsOutputParameterTypeMeasure);

                     // Position comes from SPN 521449 at offset 0 of the same payload and is used
                     // directly as the spinner index.
                     int pos = (int) getSPNValueInt(msg.pgn, 521449, 0, msg.data);

                     ViewHandler.initSpinner(spinner_valOutputParameterTypeMeasure, adapter, true, (byte) pos);

                  }
               }
               break;

            // Rebuilds the offered output types from out_cfg, then sets the type, correspondence
            // and fault checkbox from the read values.
            case PGN_CFG_DAC:
               if (pgn_cfg_dac.setPGNDataBytes(msg.data))
               {
                  ArrayList<String> list = new ArrayList<>();

                  ioTypesCurrent = new ArrayList<>(0);

                  // Bitmask filter: with out_cfg 0x06, keys 0x02 and 0x04 pass and 0x10 does not.
                  // Both lists are filled together, so they stay index-aligned.
                  for (byte i = 0; i < ioTypes.size(); i++)
                  {
                     if ((ioTypes.keyAt(i) & pgn_cfg_dac.out_cfg) > 0)
                     {
                        ioTypesCurrent.add((byte) ioTypes.keyAt(i));
                        list.add(ioTypes.valueAt(i));
                     }
                  }
                  if (getActivity() != null)
                  {
                     ArrayAdapter<String> adapter;
                     byte selected;
                     boolean enabled;
                     // No offered type: shows the ioTypes entry keyed 0, locks the spinner and
                     // disables the whole analog output table.
                     if (ioTypesCurrent.isEmpty())
                     {
                        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, new String[]{ioTypes.get(0)});
                        enabled = false;
                        selected = 0;
                        ViewHandler.viewSetEnable(tL_analogOutputSettings, false);
                     }
                     else
                     {
                        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, list);
                        enabled = true;
                        // The spinner starts on out_mode's position within ioTypesCurrent.
                        selected = (byte) ioTypesCurrent.indexOf(pgn_cfg_dac.out_mode);
                     }
                     ViewHandler.initSpinner(spinner_valPhysOutputType, adapter, enabled, selected);

                     // Correspondence values beyond the two offered names show the last
                     // fmInterfaceMes entry, locked. Otherwise only the first two names are offered.
                     if (pgn_cfg_dac.out_data > 1)
                     {
                        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                     new String[]{fmInterfaceMes[fmInterfaceMes.length - 1]});
                        enabled = false;
                        selected = 0;
                     }
                     else
                     {
                        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                     new String[]{analogCorrespondenceList[0],
                                                                  analogCorrespondenceList[1]});
                        enabled = true;
                        selected = pgn_cfg_dac.out_data;
                     }
                     ViewHandler.initSpinner(spinner_valCorrespondence, adapter, enabled, selected);
                  }
                  // diout_faults of 1 ticks the checkbox, any value above 1 locks it, and 0 leaves
                  // it as it is.
                  if (pgn_cfg_dac.diout_faults > 0)
                  {
                     if (pgn_cfg_dac.diout_faults == 1)
                     {
                        ViewHandler.checkBoxSetChecked(chB_errorSendingInOutputInterface, true);
                     }
                     else
                     {
                        ViewHandler.viewSetEnable(chB_errorSendingInOutputInterface, false);
                     }
                  }
               }
               break;

            case PGN_RS_SETTINGS:
               if (pgn_rs_settings.setPGNDataBytes(msg.data))
               {
                  // Protocol is SPN 521315 at offset 3 of the payload.
                  long protocol = getSPNValueInt(msg.pgn, 521315, 3, msg.data);

                  ArrayAdapter<String> adapter;
                  byte selected;
                  boolean enabled;
                  if (getActivity() != null)
                  {
                     // Above 250 the value has no offered choice and the placeholder is shown
                     // locked. Otherwise entries 0 and 2 of rsProtocolList are offered: protocol 0
                     // selects position 0 and any other value position 1. This matches the
                     // handler, which writes 2 for any non-zero position.
                     if (protocol > 250)
                     {
                        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                     new String[]{fmInterfaceMes[fmInterfaceMes.length - 1]});
                        enabled = false;
                        selected = 0;
                     }
                     else
                     {
                        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                     new String[]{rsProtocolList[0],
                                                                  rsProtocolList[2]});
                        enabled = true;
                        selected = (byte) (protocol == 0 ? 0 : 1);
                     }
                     ViewHandler.initSpinner(spinner_valProtocol, adapter, enabled, selected);
                  }
                  // The address is one byte shown unsigned, so a stored 0xC8 reads as 200.
                  ViewHandler.textViewSetText(eT_valAddress, String.valueOf(pgn_rs_settings.addr & 0xFF));
                  // A baudrate without a choice shows the last name, locked. Otherwise the last
                  // name is dropped and the baudrate is used directly as the index. For example, 6
                  // names give 5 choices, indices 0 to 4.
                  if ((pgn_rs_settings.baudrate & 0xFF) >= rsBaudrateList.length - 1)
                  {
                     adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                  new String[]{rsBaudrateList[rsBaudrateList.length - 1]});
                     enabled = false;
                     selected = (byte) (rsBaudrateList.length - 1);
                  }
                  else
                  {
                     adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                  Arrays.copyOfRange(rsBaudrateList, 0, rsBaudrateList.length - 1));
                     enabled = true;
                     selected = pgn_rs_settings.baudrate;
                  }
                  ViewHandler.initSpinner(spinner_valBaudrate, adapter, enabled, selected);

                  // Transmission mode is SPN 521329 at offset 4 and selects its entry in
                  // rsAutomaticModeList.
                  int pos = (int) getSPNValueInt(msg.pgn, 521329, 4, msg.data);

                  adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, rsAutomaticModeList);

                  ViewHandler.initSpinner(spinner_valTransmissionMode, adapter, true, (byte) pos);

               }
               break;

            case PGN_CAN_SETTINGS:
               if (pgn_can_settings.setPGNDataBytes(msg.data))
               {
                  if (getActivity() != null)
                  {
                     // Protocol from SPN 521530: 0 selects the first name and any other value the
                     // last. The spinner is locked when unit.isCANLiteRelease() is true.
                     long pos = getSPNValueInt(msg.pgn, 521530, 0, msg.data);

                     ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                                       new String[]{canProtocolList[0],
                                                                                    canProtocolList[canProtocolList.length
                                                                                                    - 1]});

                     ViewHandler.initSpinner(spinner_valProtocol, adapter, !unit.isCANLiteRelease(),
                                             (byte) (pos == 0 ? 0 : 1));

                  }
                  if (getActivity() != null)
                  {
                     ArrayAdapter<String> adapter;

                     byte selected;
                     boolean enabled;
                     // Baudrates 0 to 4 select among the first five canBaudrateList names. Five or
                     // more shows the placeholder, locked.
                     if (pgn_can_settings.baudrate >= 5)
                     {
                        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                     new String[]{fmInterfaceMes[fmInterfaceMes.length - 1]});
                        enabled = false;
                        selected = 0;
                     }
                     else
                     {
                        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                     Arrays.copyOfRange(canBaudrateList, 0, 0 + 5));
                        enabled = true;
                        selected = pgn_can_settings.baudrate;
                     }
                     ViewHandler.initSpinner(spinner_valBaudrate, adapter, enabled, selected);
                  }

                  // Values below 2 offer the first two resistor names. Higher values show only the
                  // name at that index and lock the spinner, so canResList needs an entry at every
                  // such index.
                  if (canResList.length > 0)
                  {
                     // Resistor setting is SPN 521533 at offset 2.
                     long pos = getSPNValueInt(msg.pgn, 521533, 2, msg.data);

                     ArrayAdapter<String> adapter;
                     boolean enabled;
                     byte selected;

                     if (pos < 2)
                     {
                        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                     new String[]{canResList[0],
                                                                  canResList[1]});
                        enabled = true;
                        selected = (byte) pos;
                     }
                     else
                     {
                        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                     new String[]{canResList[(int) pos]});
                        enabled = false;
                        selected = 0;
                     }

                     ViewHandler.initSpinner(spinner_valResistor, adapter, enabled, selected);
                  }

                  if (canModeList.length > 0)
                  {
                     // CAN mode is SPN 521289 at offset 3.
                     long pos = getSPNValueInt(msg.pgn, 521289, 3, msg.data);

                     ArrayAdapter<String> adapter;
                     boolean enabled = true;
                     byte selected;

                     // Modes 0 to 2 offer three names only when unit.isNewGSM() and
                     // unit.checkFwVersion(6, 7) both hold; otherwise only the first name is
                     // shown, locked. Mode 3 or more shows canModeList[3], locked.
                     if (pos < 3)
                     {
                        if (unit.isNewGSM() && (unit.checkFwVersion(6, 7)))
                        {
                           adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                        new String[]{canModeList[0],
                                                                     canModeList[1],
                                                                     canModeList[2]});
                           selected = (byte) pos;
                        }
                        else
                        {
                           adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                        new String[]{canModeList[0]});
                           selected = (byte) pos;
                           enabled = false;
                        }
                     }
                     else
                     {
                        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                                                     new String[]{canModeList[3]});
                        enabled = false;
                        selected = 0;
                     }
                     ViewHandler.initSpinner(spinner_valCANMode, adapter, enabled, selected);
                  }

                  ViewHandler.textViewSetText(eT_valReceiveTimeout, canResList[canResList.length - 1]);
                  ViewHandler.viewSetEnable(eT_valReceiveTimeout, false);

                  // The CAN address is not part of PGN_CAN_SETTINGS. It is read from the profile
                  // copy of PGN_UNIT_PASSPORT, SPN 521188 at offset 6, and
                  // eT_valAddress_FocusChange edits that same profile PGN at byte 0x4C.
                  short val = (short) getSPNValueInt(PGN_UNIT_PASSPORT, 521188, 6,
                                                     getProfilePGNData(PGN_UNIT_PASSPORT));

                  ViewHandler.textViewSetText(eT_valAddress, String.valueOf(val));
               }
               break;
         }
      }
   }

   /**
    * Reloads the interface messages, labels the fields with SPN and PGN names for the unit's
    * interface type, and loads the slot-name lists that analysePGN indexes. Other types load no
    * lists. interfaceEnable runs last because it reads fmInterfaceMes and, for types 7 and 8,
    * rsInterfaceTypeList.
    */
   @Override
   public void setLocaleText(final View view)
   {
      fmInterfaceMes = getResources().getStringArray(R.array.interface_mes);

      switch (unit.getInterfaceType())
      {
         case 6:
            setSPNTextViewName(521530, (TextView) view.findViewById(R.id.tV_interface_spnProtocol), "", false);
            setSPNTextViewName(521188, (TextView) view.findViewById(R.id.tV_interface_spnAddress), "", false);
            setSPNTextViewName(521531, (TextView) view.findViewById(R.id.tV_interface_spnBaudrate), "", false);
            setSPNTextViewName(521289, (TextView) view.findViewById(R.id.tV_interface_spnCanMode), "", false);
            setSPNTextViewName(521533, (TextView) view.findViewById(R.id.tV_interface_spnResistor), "", false);
            setSPNTextViewName(521532, (TextView) view.findViewById(R.id.tV_interface_spnPGNReceiveTimeout), "", true);
            canProtocolList = getDBLocaleSlotNames(521530);
            canBaudrateList = getDBLocaleSlotNames(521531);
            canModeList = getDBLocaleSlotNames(521289);
            canResList = getDBLocaleSlotNames(521533);
            break;

         case 7:
         case 8:
            setSPNTextViewName(521315, (TextView) view.findViewById(R.id.tV_interface_spnProtocol), "", false);
            setSPNTextViewName(521318, (TextView) view.findViewById(R.id.tV_interface_spnAddress), "", false);
            setSPNTextViewName(521326, (TextView) view.findViewById(R.id.tV_interface_spnBaudrate), "", false);
            setPGNTextViewName(PGN_RS_SETTINGS, (TextView) view.findViewById(R.id.tV_interface_pgnOperationModes));
            setPGNTextViewName(PGN_DUT_E_COM_SETTINGS, (TextView) view.findViewById(R.id.tV_interface_pgnDUTECOMSettings));
            setSPNTextViewName(521329, (TextView) view.findViewById(R.id.tV_interface_spnAutomaticTransmissionMode),
                                "", false);
            setSPNTextViewName(521330, (TextView) view.findViewById(R.id.tV_interface_spnMessageInterval), "", true);
            setSPNTextViewName(521322, (TextView) view.findViewById(R.id.tV_interface_spnPrefix), "", false);
            setSPNTextViewName(521323, (TextView) view.findViewById(R.id.tV_interface_spnPostfix), "", false);
            setSPNTextViewName(521449, (TextView) view.findViewById(R.id.tV_interface_DUTECOMSettings_spnOutputParameterTypeMeasure), "", false);

            rsProtocolList = getDBLocaleSlotNames(521315);
            rsBaudrateList = getDBLocaleSlotNames(521326);
            rsAutomaticModeList = getDBLocaleSlotNames(521329);
            rsInterfaceTypeList = getDBLocaleSlotNames(521437);
            rsOutputParameterTypeMeasure = getDBLocaleSlotNames(521449);
            break;
         case 9:
            setPGNTextViewName(PGN_CFG_DAC, (TextView) view.findViewById(R.id.tV_interface_pgnAnalogOutputSettings));
            setSPNTextViewName(521430, (TextView) view.findViewById(R.id.tV_interface_analogOutputSettings_SPNPhysOutputType), "", false);
            // The min and max labels share SPN 521348 and differ only in the specifier fetched
            // with 16 and 48.
            setSPNTextViewName(521348, (TextView) view.findViewById(R.id.tV_interface_analogOutputSettings_SPNSignalOutputValueMin), DBParameters.getSpnSpecifier(getDBManager(), PGN_CFG_DAC, 521348, 16), true);
            setSPNTextViewName(521348, (TextView) view.findViewById(R.id.tV_interface_analogOutputSettings_SPNSignalOutputValueMax), DBParameters.getSpnSpecifier(getDBManager(), PGN_CFG_DAC, 521348, 48), true);
            setSPNTextViewName(521369, (TextView) view.findViewById(R.id.tV_interface_analogOutputSettings_SPNCorrespondence), "", false);

            // ioTypes must be loaded before a PGN_CFG_DAC reply arrives, since analysePGN filters
            // it by out_cfg.
            ioTypes = getDBLocaleSlotValuesNames(521431);
            analogCorrespondenceList = getDBLocaleSlotNames(521369);

            // The checkbox text is the name of SPN 521370.
            ViewHandler.textViewSetText(chB_errorSendingInOutputInterface, DBParameters.getSpnName(getDBManager(), 521370));
            break;
      }
      interfaceEnable();
   }

   /**
    * Binds views and registers listeners only for the groups the unit uses: protocol rows for CAN
    * or RS, operational modes and DUT E COM for RS, and analog output for interface type 9. Views
    * of the other groups stay null.
    */
   @Override
   protected void initViews(View view)
   {
      tV_interface = view.findViewById(R.id.tV_interface_interface);
      tV_interfaceType = view.findViewById(R.id.tV_interface_interfaceType);

      if (unit.isCAN() || unit.isRS())
      {
         tL_protocolSettings = view.findViewById(R.id.tL_interface_protocolSettings);
         tR_protocol = view.findViewById(R.id.tR_interface_protocol);
         tR_address = view.findViewById(R.id.tR_interface_address);
         tR_baudrate = view.findViewById(R.id.tR_interface_baudrate);
         tR_resistor = view.findViewById(R.id.tR_interface_resistor);
         tR_canMode = view.findViewById(R.id.tR_interface_canMode);
         tR_receiveTimeout = view.findViewById(R.id.tR_interface_receiveTimeout);

         spinner_valProtocol = view.findViewById(R.id.spinner_interface_valProtocol);
         spinner_valProtocol.setOnItemSelectedListener(this);
         eT_valAddress = view.findViewById(R.id.eT_interface_valAddress);
         eT_valAddress.setOnFocusChangeListener(this);
         spinner_valBaudrate = view.findViewById(R.id.spinner_interface_valBaudrate);
         spinner_valBaudrate.setOnItemSelectedListener(this);
         spinner_valResistor = view.findViewById(R.id.spinner_interface_valResistor);
         spinner_valResistor.setOnItemSelectedListener(this);
         spinner_valCANMode = view.findViewById(R.id.spinner_interface_valCanMode);
         spinner_valCANMode.setOnItemSelectedListener(this);
         eT_valReceiveTimeout = view.findViewById(R.id.eT_interface_valPGNReceiveTimeout);
         eT_valReceiveTimeout.setOnFocusChangeListener(this);
      }
      if (unit.isRS())
      {
         tL_operationalModes = view.findViewById(R.id.tL_interface_operationalModes);
         spinner_valTransmissionMode = view.findViewById(R.id.spinner_interface_valTransmissionMode);
         spinner_valTransmissionMode.setOnItemSelectedListener(this);
         eT_valMessageInterval = view.findViewById(R.id.eT_interface_valMessageInterval);
         eT_valMessageInterval.setOnFocusChangeListener(this);
         eT_valPrefix = view.findViewById(R.id.eT_interface_valPrefix);
         eT_valPrefix.setOnFocusChangeListener(this);
         eT_valPostfix = view.findViewById(R.id.eT_interface_valPostfix);
         eT_valPostfix.setOnFocusChangeListener(this);

         tL_DUTECOMSettings = view.findViewById(R.id.tL_interface_DUTECOMSettings);
         spinner_valOutputParameterTypeMeasure = view.findViewById(R.id.spinner_interface_DUTECOMSettings_valOutputParameterTypeMeasure);
         spinner_valOutputParameterTypeMeasure.setOnItemSelectedListener(this);

      }
      else if (unit.getInterfaceType() == 9)
      {
         tL_analogOutputSettings = view.findViewById(R.id.tL_interface_analogOutputSettings);

         spinner_valPhysOutputType = view.findViewById(R.id.spinner_interface_analogOutputSettings_ValPhysOutputType);
         spinner_valPhysOutputType.setOnItemSelectedListener(this);
         eT_valSignalOutputValueMin = view.findViewById(R.id.eT_interface_analogOutputSettings_ValSignalOutputValueMin);
         eT_valSignalOutputValueMin.setOnFocusChangeListener(this);
         eT_valSignalOutputValueMax = view.findViewById(R.id.eT_interface_analogOutputSettings_ValSignalOutputValueMax);
         eT_valSignalOutputValueMax.setOnFocusChangeListener(this);
         spinner_valCorrespondence = view.findViewById(R.id.spinner_interface_analogOutputSettings_ValCorrespondence);
         spinner_valCorrespondence.setOnItemSelectedListener(this);

         chB_errorSendingInOutputInterface = view.findViewById(R.id.chB_interface_errorSendingInOutputInterface);
         chB_errorSendingInOutputInterface.setOnCheckedChangeListener(this);
      }

   }

   /**
    * Chooses the PGNs this screen reads for the unit's interface type. The list is cleared first,
    * so a new unit replaces the previous list rather than adding to it. Other types get an empty
    * list.
    */
   @Override
   protected void initPGNProfileList(Unit un)
   {
      pgnProfileList.clear();
      switch (un.getInterfaceType())
      {
         case 6:
            pgnProfileList.add(PGN_CAN_SETTINGS);
            break;

         case 7:
         case 8:
            pgnProfileList.add(PGN_RS_SETTINGS);
            pgnProfileList.add(PGN_DUT_E_COM_SETTINGS);
            break;

         case 9:
            pgnProfileList.add(PGN_CFG_DAC);
            break;
      }
   }

   /**
    * Shows the tables for the interface type and sets the titles and address hints. The hints
    * match the ranges checked in eT_valAddress_FocusChange: 101 to 108 for CAN and 0 to 255 for
    * RS.
    */
   private void interfaceEnable()
   {
      switch (unit.getInterfaceType())
      {
         case 6:
            ViewHandler.setVisibility(tL_protocolSettings, true);
            ViewHandler.setVisibility(tR_protocol, true);
            ViewHandler.setVisibility(tR_address, true);
            ViewHandler.setVisibility(tR_baudrate, true);
            ViewHandler.setVisibility(tR_resistor, true);
            ViewHandler.setVisibility(tR_canMode, true);
            ViewHandler.setVisibility(tR_receiveTimeout, true);
            eT_valAddress.setHint("101 ... 108");
            ViewHandler.textViewSetText(tV_interfaceType, "CAN");
            break;

         case 7:
         case 8:
            ViewHandler.setVisibility(tL_protocolSettings, true);
            ViewHandler.setVisibility(tR_protocol, true);
            ViewHandler.setVisibility(tR_address, true);
            ViewHandler.setVisibility(tR_baudrate, true);
            ViewHandler.setVisibility(tL_operationalModes, true);

            ViewHandler.setVisibility(tL_DUTECOMSettings, true);

            eT_valAddress.setHint("0 ... 255");
            ViewHandler.textViewSetText(tV_interface, fmInterfaceMes[1]);
            // Type 8 shows the first interface-type name and type 7 the second.
            ViewHandler.textViewSetText(tV_interfaceType, unit.getInterfaceType() == 8
                           ? rsInterfaceTypeList[0]
                           : rsInterfaceTypeList[1]);
            break;

         case 9:
            ViewHandler.setVisibility(tL_analogOutputSettings, true);
            ViewHandler.textViewSetText(tV_interface, fmInterfaceMes[2]);
            break;

         // Any other type only gets the generic title from fmInterfaceMes[0]; no table is made
         // visible.
         default:
            ViewHandler.textViewSetText(tV_interface, fmInterfaceMes[0]);
            break;
      }
   }

   /**
    * For CAN, position 0 stores protocol 0x00 and enables the address, baudrate, resistor and mode
    * rows, while any other position stores 0x0F and disables them. For RS the sense is reversed:
    * position 0 stores 0 and disables the operational and DUT E COM tables, and other positions
    * store 2 and enable them.
    */
   private void spinner_valProtocol_ItemSelected(int pos)
   {
      boolean enabled;

      if (unit.isCAN())
      {
         enabled = pos == 0;
         pgn_can_settings.protocol_type = (byte) (enabled ? 0x00 : 0x0F);
         setProfilePGNData(PGN_CAN_SETTINGS, pgn_can_settings.getPGNDataBytes());

         ViewHandler.viewSetEnable(tR_address, enabled);
         ViewHandler.viewSetEnable(tR_baudrate, enabled);
         ViewHandler.viewSetEnable(tR_resistor, enabled);
         ViewHandler.viewSetEnable(tR_canMode, enabled);
      }
      else if (unit.isRS())
      {
         enabled = pos != 0;
         ViewHandler.viewSetEnable(tL_DUTECOMSettings, enabled);
         ViewHandler.viewSetEnable(tL_operationalModes, enabled);

         // Re-applies the stored transmission mode so the interval, prefix and postfix fields
         // match it once the tables are enabled. That call also sends PGN_RS_SETTINGS, which is
         // sent again below with the new protocol.
         if (enabled)
         {
            spinner_valTransmissionMode_ItemSelected(pgn_rs_settings.mode);
         }
         pgn_rs_settings.protocol_type = enabled ? (byte) 2 : 0;
         setProfilePGNData(PGN_RS_SETTINGS, pgn_rs_settings.getPGNDataBytes());
      }
   }

   /**
    * The position is stored as the baudrate code. This holds because both analysePGN lists start
    * at the first name, so position n is code n.
    */
   private void spinner_valBaudrate_ItemSelected(int pos)
   {
      if (unit.isCAN())
      {
         pgn_can_settings.baudrate = (byte) pos;
         setProfilePGNData(PGN_CAN_SETTINGS, pgn_can_settings.getPGNDataBytes());
      }
      else if (unit.isRS())
      {
         pgn_rs_settings.baudrate = (byte) pos;
         setProfilePGNData(PGN_RS_SETTINGS, pgn_rs_settings.getPGNDataBytes());
      }
   }

   /**
    * Position 0 disables and clears the interval, and any other position shows interval_auto. Only
    * position 3 enables prefix and postfix, filled from the stored bytes; every other position
    * empties those fields on screen. The position is then stored as mode and the PGN is sent.
    */
   private void spinner_valTransmissionMode_ItemSelected(int pos)
   {
      ViewHandler.viewSetEnable(eT_valMessageInterval, pos != 0);

      ViewHandler.textViewSetText(eT_valMessageInterval, pos != 0 ? String.valueOf(pgn_rs_settings.interval_auto & 0xFF)
                                                                  : "");

      ViewHandler.viewSetEnable(eT_valPrefix, pos == 3);

      ViewHandler.textViewSetText(eT_valPrefix, pos == 3 ? Common.getStringFromByteArray(pgn_rs_settings.prefix)
                                                         : "");

      ViewHandler.viewSetEnable(eT_valPostfix, pos == 3);

      ViewHandler.textViewSetText(eT_valPostfix, pos == 3 ? Common.getStringFromByteArray(pgn_rs_settings.postfix)
                                                          : "");
      pgn_rs_settings.mode = (byte) pos;
      setProfilePGNData(PGN_RS_SETTINGS, pgn_rs_settings.getPGNDataBytes());
   }

   private void spinner_valResistor_ItemSelected(int pos)
   {
      // The position is stored as the resistor code, matching the two-name list analysePGN offers
      // for values 0 and 1.
      pgn_can_settings.resistor = (byte) pos;
      setProfilePGNData(PGN_CAN_SETTINGS, pgn_can_settings.getPGNDataBytes());
   }

   private void spinner_valCANMode_ItemSelected(int pos)
   {
      // The position is stored directly as the CAN mode code.
      pgn_can_settings.mode = (byte) pos;
      setProfilePGNData(PGN_CAN_SETTINGS, pgn_can_settings.getPGNDataBytes());
   }

   private void spinner_valOutputParameterTypeMeasure_ItemSelected(int pos)
   {
      pgn_dut_e_com_settings.type_measure = (byte) pos;
      setProfilePGNData(PGN_DUT_E_COM_SETTINGS, pgn_dut_e_com_settings.getPGNDataBytes());
   }

   /**
    * Maps the spinner position through ioTypesCurrent to an output type. The min and max fields
    * are editable only for type 0x04, where they show u_low and u_high in thousandths, so 1500
    * shows as 1.500. Other types show that type's fixed ioLimits range, for example 4 and 20 for
    * 0x02. The type is then stored as out_mode and the PGN is sent.
    */
   private void spinner_valPhysOutputType_ItemSelected(int pos)
   {
      byte type = ioTypesCurrent.get(pos);
      boolean enabled = type != 0x02 && type == 0x04 && type != 0x10;
      ViewHandler.viewSetEnable(eT_valSignalOutputValueMin, enabled);
      ViewHandler.viewSetEnable(eT_valSignalOutputValueMax, enabled);
      if (enabled)
      {
         ViewHandler.textViewSetText(eT_valSignalOutputValueMin,
                                     String.format(Locale.US, "%.3f", pgn_cfg_dac.u_low / 1000f));
         ViewHandler.textViewSetText(eT_valSignalOutputValueMax,
                                     String.format(Locale.US, "%.3f", pgn_cfg_dac.u_high / 1000f));
      }
      else
      {
         ViewHandler.textViewSetText(eT_valSignalOutputValueMin,
                                     String.format(Locale.US, "%.0f", ioLimits.get(type).min));
         ViewHandler.textViewSetText(eT_valSignalOutputValueMax,
                                     String.format(Locale.US, "%.0f", ioLimits.get(type).max));
      }
      pgn_cfg_dac.out_mode = type;
      setProfilePGNData(PGN_CFG_DAC, pgn_cfg_dac.getPGNDataBytes());
   }

   private void spinner_valCorrespondence_ItemSelected(int pos)
   {
      // The position is stored directly as out_data.
      pgn_cfg_dac.out_data = (byte) pos;
      setProfilePGNData(PGN_CFG_DAC, pgn_cfg_dac.getPGNDataBytes());
   }

   /**
    * CAN addresses live in the passport PGN at byte 0x4C, and RS addresses in
    * pgn_rs_settings.addr. Each has its own accepted range, and rejected input redraws the stored
    * value.
    */
   private void eT_valAddress_FocusChange()
   {
      byte[] data = getProfilePGNData(PGN_UNIT_PASSPORT);

      try
      {
         // Parse failures, including an empty field, fall through to the catch, which redraws the
         // stored address.
         int val = Integer.parseInt(eT_valAddress.getText().toString());
         if (unit.isCAN())
         {
            if (val >= 101 && val <= 108)
            {
               // Writes the passport only when the byte changes. An equal value is redrawn from
               // the stored byte, so an entry such as 0105 is shown again as 105.
               if (data[0x4C] != val)
               {
                  data[0x4C] = (byte) val;
                  setProfilePGNData(PGN_UNIT_PASSPORT, data);
               }
               else
               {
                  ViewHandler.textViewSetText(eT_valAddress, String.valueOf(data[0x4C]));
               }
            }
            else
            {
               ViewHandler.textViewSetText(eT_valAddress, String.valueOf(data[0x4C]));
            }
         }
         else if (unit.isRS())
         {
            if (val >= 0 && val <= 255)
            {
               // Compares as a byte, so 200 matches a stored 0xC8. An equal value redraws the
               // field in canonical form.
               if (pgn_rs_settings.addr != (byte) val)
               {
                  pgn_rs_settings.addr = (byte) val;
                  setProfilePGNData(PGN_RS_SETTINGS, pgn_rs_settings.getPGNDataBytes());
               }
               else
               {
                  ViewHandler.textViewSetText(eT_valAddress, String.valueOf(pgn_rs_settings.addr & 0xFF));
               }
            }
            else
            {
               ViewHandler.textViewSetText(eT_valAddress, String.valueOf(pgn_rs_settings.addr & 0xFF));
            }
         }
      }
      catch (NumberFormatException e)
      {
         if (unit.isCAN())
         {
            ViewHandler.textViewSetText(eT_valAddress, String.valueOf(data[0x4C]));
         }
         else if (unit.isRS())
         {
            ViewHandler.textViewSetText(eT_valAddress, String.valueOf(pgn_rs_settings.addr & 0xFF));
         }
      }
   }

   /**
    * Converts the shown value to the stored one as (val + offset) / multiplier, in int arithmetic,
    * using the DB factor and offset of SPN 521532. For example, factor 10, offset 0 and input 250
    * store 25. The range check compares the shown value with the SPN's min and max. Out-of-range,
    * unchanged or unparsable input redraws timeout * multiplier - offset; with no SPN entry,
    * multiplier 1 and offset 0 are used.
    */
   private void eT_valPGNReceiveTimeout_FocusChange()
   {
      int multiplier = 1;
      int offset = 0;
      String timeStr = eT_valReceiveTimeout.getText().toString();
      boolean enable = false;

      try
      {
         int val = Integer.parseInt(timeStr);
         DBManager.TSPN_DB sub = getDBManager().getSpn(521532);
         if (sub != null)
         {
            multiplier = (int) sub.factor;
            offset = (int) sub.offset;

            if ((val >= sub.min) && (val <= sub.max))
            {
               if (pgn_can_settings.timeout != ((val + offset) / multiplier))
               {
                  enable = true;
               }
            }
         }
         if (enable)
         {
            pgn_can_settings.timeout = (val + offset) / multiplier;
            setProfilePGNData(PGN_CAN_SETTINGS, pgn_can_settings.getPGNDataBytes());
         }
         else
         {
            ViewHandler.textViewSetText(eT_valReceiveTimeout, String.valueOf(pgn_can_settings.timeout * multiplier
                                                                             - offset));
         }
      }
      catch (NumberFormatException e)
      {
         ViewHandler.textViewSetText(eT_valReceiveTimeout, String.valueOf(pgn_can_settings.timeout * multiplier
                                                                          - offset));
      }
   }

   /**
    * Accepts values below 256 that differ from the stored byte. The value is kept in one byte and
    * shown unsigned.
    */
   private void eT_valMessageInterval_FocusChange()
   {
      try
      {
         int val = Integer.parseInt(eT_valMessageInterval.getText().toString());

         if ((val < 256) && (pgn_rs_settings.interval_auto != (byte) val))
         {
            pgn_rs_settings.interval_auto = (byte) val;
            setProfilePGNData(PGN_RS_SETTINGS, pgn_rs_settings.getPGNDataBytes());
         }
         else
         {
            ViewHandler.textViewSetText(eT_valMessageInterval, String.valueOf(pgn_rs_settings.interval_auto & 0xFF));
         }
      }
      catch (NumberFormatException e)
      {
         ViewHandler.textViewSetText(eT_valMessageInterval, String.valueOf(pgn_rs_settings.interval_auto & 0xFF));
      }
   }

   /**
    * Compares the text with the decoded stored prefix and writes nothing when they match.
    */
   private void eT_valPrefix_FocusChange()
   {
      String storedPrefix = Common.getStringFromByteArray(pgn_rs_settings.prefix);
      String val = eT_valPrefix.getText().toString();

      if (val.getBytes().length > 32)
      {
         ViewHandler.textViewSetText(eT_valPrefix, storedPrefix);
      }
      else if (!storedPrefix.equals(val))
      {
         // A fresh 32-byte zeroed buffer ensures shorter text leaves no old tail bytes. A text
         // longer than 32 bytes in the default charset (UTF-8 on Android) is refused above, and
         // the stored prefix is redrawn.
         pgn_rs_settings.prefix = new byte[32];
         byte[] src = val.getBytes();
         System.arraycopy(src, 0, pgn_rs_settings.prefix, 0, src.length);
         setProfilePGNData(PGN_RS_SETTINGS, pgn_rs_settings.getPGNDataBytes());
      }
   }

   /**
    * Compares the text with the decoded stored postfix and writes nothing when they match.
    */
   private void eT_valPostfix_FocusChange()
   {
      String storedPostfix = Common.getStringFromByteArray(pgn_rs_settings.postfix);
      String val = eT_valPostfix.getText().toString();

      if (val.getBytes().length > 32)
      {
         ViewHandler.textViewSetText(eT_valPostfix, storedPostfix);
      }
      else if (!storedPostfix.equals(val))
      {
         // Same 32-byte rule as the prefix: fresh zeroed buffer, longer text refused above.
         pgn_rs_settings.postfix = new byte[32];
         byte[] src = val.getBytes();
         System.arraycopy(src, 0, pgn_rs_settings.postfix, 0, src.length);
         setProfilePGNData(PGN_RS_SETTINGS, pgn_rs_settings.getPGNDataBytes());
      }
   }

   /**
    * The value is in display units and is stored as thousandths, so 2.5 becomes 2500. It is
    * accepted only inside the ioLimits range of the current out_mode, when it differs from the
    * current low value and is strictly below the high value, which keeps min under max.
    */
   private void eT_valSignalOutputValueMin_FocusChange()
   {
      try
      {
         float val = Float.parseFloat(eT_valSignalOutputValueMin.getText().toString());

         if (val >= ioLimits.get(pgn_cfg_dac.out_mode).min
             && val <= ioLimits.get(pgn_cfg_dac.out_mode).max
             && val != pgn_cfg_dac.u_low / 1000f
             && val < pgn_cfg_dac.u_high / 1000f)
         {
            pgn_cfg_dac.u_low = (long) (val * 1000L);
            setProfilePGNData(PGN_CFG_DAC, pgn_cfg_dac.getPGNDataBytes());
         }
         else
         {
            ViewHandler.textViewSetText(eT_valSignalOutputValueMin,
                                        String.format(Locale.US, "%.3f", pgn_cfg_dac.u_low / 1000f));
         }
      }
      catch (NumberFormatException e)
      {
         ViewHandler.textViewSetText(eT_valSignalOutputValueMin,
                                     String.format(Locale.US, "%.3f", pgn_cfg_dac.u_low / 1000f));
      }
   }

  /**
   * Same rule as the minimum, mirrored: the new value must lie strictly above u_low / 1000, so
   * with u_low 1000 an entry of 1.0 is refused and redrawn.
   */
  private void eT_valSignalOutputValueMax_FocusChange()
  {
      try
      {
         float val = Float.parseFloat(eT_valSignalOutputValueMax.getText().toString());

         if (val >= ioLimits.get(pgn_cfg_dac.out_mode).min
             && val <= ioLimits.get(pgn_cfg_dac.out_mode).max
             && val != pgn_cfg_dac.u_high / 1000f
             && val > pgn_cfg_dac.u_low / 1000f)
         {
            pgn_cfg_dac.u_high = (long) (val * 1000L);
            setProfilePGNData(PGN_CFG_DAC, pgn_cfg_dac.getPGNDataBytes());
         }
         else
         {
            ViewHandler.textViewSetText(eT_valSignalOutputValueMax,
                                        String.format(Locale.US, "%.3f", pgn_cfg_dac.u_high / 1000f));
         }
      }
      catch (NumberFormatException e)
      {
         ViewHandler.textViewSetText(eT_valSignalOutputValueMax,
                                     String.format(Locale.US, "%.3f", pgn_cfg_dac.u_high / 1000f));
      }

   }

   /**
    * analysePGN locks the checkbox when the device reports a value above 1; while it is enabled
    * only 0 or 1 are written back.
    */
   private void chB_errorSendingInOutputInterface_CheckedChange(boolean isChecked)
   {
      pgn_cfg_dac.diout_faults = (byte) (isChecked ? 1 : 0);
      setProfilePGNData(PGN_CFG_DAC, pgn_cfg_dac.getPGNDataBytes());
   }

   /**
    * Builds a value-to-name map from the SPN's link table, using localized names. Returns an empty
    * map when the DB manager or the SPN is missing. A repeated value keeps the last name, since
    * SparseArray.put replaces the earlier entry.
    */
   private SparseArray<String> getDBLocaleSlotValuesNames(int id)
   {
      SparseArray<String> list = new SparseArray<>(0);
      DBManager dbm = getDBManager();
      if (dbm != null)
      {
         DBManager.TSPN_DB sub = dbm.getSpn(id);
         if (sub != null)
         {
            for (int i = 0; i < sub.listLinkTable.items.size(); i++)
            {
               list.put(sub.listLinkTable.items.get(i).value, sub.listLinkTable.items.get(i).name.local);
            }
         }
      }
      return list;
   }


   /**
    * Inclusive min/max pair in display units, used as the fixed range of an output type.
    */
   private static class TLimit
   {
      float min;
      float max;

      TLimit(float min, float max)
      {
         this.min = min;
         this.max = max;
      }
   }
}
