/*
 * Shows a 24-hour time picker preset from the "hours" and "minutes" arguments and reports the
 * chosen time to the callback from `setCallBack`.
 */
package com.zalretec.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

public class TimePickerFragment extends DialogFragment {
    private int  hours, minutes;
    TimePickerDialog.OnTimeSetListener onTimeSet;
 
    public void setCallBack(TimePickerDialog.OnTimeSetListener onTimeSet) {
        this.onTimeSet = onTimeSet;
    }
 
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Missing keys read as 0.
        hours = args.getInt("hours");
        minutes = args.getInt("minutes");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The callback must be set before the dialog is created.
        return new TimePickerDialog(getActivity(), onTimeSet, hours, minutes, true);
    }
}
