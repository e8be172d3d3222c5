/*
 * Edits one numbered fuel-type entry, made of a name, a minimum and a maximum limit, and a
 * checkbox. Text fields commit when they lose focus. A limit edit is either stored and reported to
 * the listener with the row index, or reverted to the last stored value with a toast. setValues
 * and setName fill the fields and the stored values without calling the listener.
 */
package com.zalretec.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretec.Common;
import com.zalretec.R;

import java.util.Locale;

public class FuelTypeRow extends TableRow implements View.OnFocusChangeListener {

    /**
     * Exclusive upper bound for both limits; values from 0 up to just below it are accepted.
     */
    private static final double MAX_VALUE = 4.29497E+06;

    private double minValue;
    private double maxValue;
    private String name;
    private byte index;

    private FuelTypeRowValueChangedListener listener;

    private EditText eT_name;
    private EditText eT_min;
    private EditText eT_max;
    private CheckBox checkBox;

    /**
     * Three-decimal pattern used both to show the limits and inside the range toast.
     */
    final String format = "%.3f";

    public FuelTypeRow(Context context) {
        super(context);
    }

    public FuelTypeRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.fuel_type_row, this, true);
        this.setSaveEnabled(true);
        this.setOrientation(VERTICAL);
        eT_name = findViewById(R.id.eT_fuelType_name);
        eT_name.setOnFocusChangeListener(this);
        eT_min  = findViewById(R.id.eT_fuelType_min);
        eT_min.setOnFocusChangeListener(this);
        eT_max  = findViewById(R.id.eT_fuelType_max);
        eT_max.setOnFocusChangeListener(this);
        checkBox  = findViewById(R.id.chB_fuelType);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Work happens only when a field loses focus; the view id picks the handler.
        if (!hasFocus) {
            if (v.getId() == R.id.eT_fuelType_name) {
                onEditTextNameValueChanged();
            } else if (v.getId() == R.id.eT_fuelType_min) {
                onEditTextLimitsValueChanged((EditText)v, true);
            } else if (v.getId() == R.id.eT_fuelType_max) {
                onEditTextLimitsValueChanged((EditText)v, false);
            }
        }
    }

    /**
     * Accepts values in [0, MAX_VALUE). Out-of-range or unparsable input, and any input while no
     * listener is set, restores the stored value and shows the toast. Example: typing 5 into min
     * stores 5.0 and calls onMinValueChanged(index, 5.0), while typing -1 puts the old minimum
     * back.
     */
    private void onEditTextLimitsValueChanged(EditText editText, boolean isMin) {
        double oldValue  = isMin ? this.minValue : maxValue;
        double newValue;
        // Formatted in two passes: the %.3f pattern is first put into the resource text, then 0.0
        // and MAX_VALUE fill the resulting template.
        String toastMsg = String.format(getContext().getString(R.string.toast_invalidValue), format, format);
        try {
            newValue = Double.parseDouble(editText.getText().toString());
            if (newValue < 0 || newValue >= MAX_VALUE) {
                // Locale.US keeps '.' as the decimal separator, so the text parses again with
                // Double.parseDouble.
                editText.setText(String.format(Locale.US, format, oldValue));
                Common.showToast(getContext(),
                        String.format(toastMsg, 0.0, MAX_VALUE),
                        Toast.LENGTH_LONG);
                return;
            }
            if (listener != null) {
                if (isMin) {
                    this.minValue = newValue;
                    listener.onMinValueChanged(index, this.minValue);
                } else {
                    this.maxValue = newValue;
                    listener.onMaxValueChanged(index, this.maxValue);
                }
            } else {
                editText.setText(String.format(Locale.US, format, oldValue));
                Common.showToast(getContext(),
                        String.format(toastMsg, 0.0, MAX_VALUE),
                        Toast.LENGTH_LONG);
            }
        } catch (NumberFormatException e) {
            editText.setText(String.format(Locale.US, format, oldValue));
            Common.showToast(getContext(),
                    String.format(toastMsg, 0.0, MAX_VALUE),
                    Toast.LENGTH_LONG);
        }
    }

    private void onEditTextNameValueChanged() {
        String newValue = eT_name.getText().toString();
        // Only a name that differs from the stored one is reported. setName updates the stored
        // name, so a name set in code is not reported again on focus loss.
        if (!newValue.equals(this.name)) {
            this.name = newValue;
            if (listener != null) {
                listener.onNameValueChanged(index, name);
            }
        }
    }

    /**
     * The stored limits change along with the text, so a later invalid edit reverts to these
     * values.
     */
    public void setValues(double min, double max) {
        this.minValue = min;
        this.maxValue = max;
        ViewHandler.textViewSetText(eT_min, String.format(Locale.US, format, min));
        ViewHandler.textViewSetText(eT_max, String.format(Locale.US, format, max));
    }

    public void setName(String name) {
        this.name = name;
        ViewHandler.textViewSetText(eT_name, name);
    }

    public void setChecked(boolean checked) {
        ViewHandler.checkBoxSetChecked(checkBox, checked);
        // The listener is attached after the state is set, so the first call's state is not
        // reported. The lambda reads index and listener only when it fires.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (listener != null)
                listener.onCheckTypeChanged(index, isChecked);
        });
    }

    public void mark(boolean mark) {
        this.setBackgroundColor(mark ? getResources().getColor(R.color.colorMark) : getResources().getColor(R.color.colorPrimary));
    }

    public void setListener(FuelTypeRowValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The shown number is 1-based, while listener calls pass the 0-based index.
     */
    public void setIndex(byte index) {
        this.index = index;
        ((TextView)findViewById(R.id.tV_fuelType_number)).setText(String.valueOf(index + 1));
    }

    public interface FuelTypeRowValueChangedListener {
        void onNameValueChanged(byte nameIndex, String newValue);
        void onMinValueChanged(byte minIndex, double newValue);
        void onMaxValueChanged(byte maxIndex, double newValue);
        void onCheckTypeChanged(byte checkIndex, boolean checked);
    }
}
