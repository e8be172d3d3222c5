/*
 * Shows a DatePickerDialog opened at the date given in the arguments and reports the chosen date
 * to the listener set by setCallBack.
 */
package com.zalretec.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Framework DialogFragment; year, month (0-based) and day come from the "year", "month" and "day"
 * arguments.
 */
public class DatePickerFragment extends DialogFragment {
    private int year, month, day;
    DatePickerDialog.OnDateSetListener onDateSet;

    public void setCallBack(DatePickerDialog.OnDateSetListener onDateSet) {
        this.onDateSet = onDateSet;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must not be null; keys left out read as 0.
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is read only here, so setCallBack must run before the dialog is created.
        return new DatePickerDialog(getActivity(), onDateSet, year, month, day);
    }
}
