package com.zalretec.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalretec.R;

import java.util.Locale;

/**
 * Asks for a value in the given units and returns it to the target fragment through
 * onActivityResult with RESULT_OK and the TAG_NEW_VALUE extra. The caller checks the range.
 */
public class ValueDialogFragment extends DialogFragment {
        private EditText eT_tankVolume;

        public static final String TAG_VOLUME = "Value";
        public static final String TAG_VOLUME_UNITS = "Units";
        public static final String TAG_NEW_VALUE = "New Value";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tank_volume,null);

            builder.setView(view);

            builder.setMessage(R.string.ats_enterTankVolume)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.default_buttonCancel, null);

            eT_tankVolume = view.findViewById(R.id.eT_ats_tankVolume);
            // Without arguments the field starts at 0.0 and the units label keeps its layout text.
            float tankVolume = 0;
            if (getArguments() != null){
                tankVolume = getArguments().getFloat(TAG_VOLUME);
            }
            // Locale.US keeps the decimal separator a dot, which Float.parseFloat expects when the
            // text is read back.
            eT_tankVolume.setText(String.format(Locale.US, "%.1f", tankVolume));

            TextView tV_tankVolumeUnits = view.findViewById(R.id.tV_ats_tankVolumeUnits);
            if (getArguments() != null){
                tV_tankVolumeUnits.setText(getArguments().getString(TAG_VOLUME_UNITS));
            }

            AlertDialog dialog = builder.create();
            // The positive button's listener is replaced after showing so the click sends the
            // value before closing; the builder's listener would dismiss automatically.
            dialog.setOnShowListener(dialogInterface -> {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(button -> {
                    Intent result = new Intent();

                    float newTankVolume;
                    // A text that is not a number keeps the dialog open.
                    try {
                        newTankVolume = Float.parseFloat(eT_tankVolume.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    result.putExtra(TAG_NEW_VALUE,newTankVolume);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                    dismiss();
                });
            });

            return dialog;
        }
}
