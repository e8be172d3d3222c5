/*
 * Edits a short list of text values, one numbered EditText per row, and returns the non-empty
 * ones. The arguments Bundle sets the start values, row count, length limit, input type and
 * header. Without arguments, three empty text rows of at most 64 characters are shown. OK packs
 * the filled fields in row order and passes them to the listener set by setListener. For email or
 * phone input, a text watcher disables OK while any filled field fails Common's check.
 */
package com.zalretec.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalretec.Common;
import com.zalretec.R;

import java.util.Arrays;

public class ListValuesDialogFragment extends DialogFragment {

    public static final String LIST_VALUES_DIALOG_TAG = "List values dialog";

    public static final String LIST_VALUES_VALUES_KEY = "Values";
    public static final String LIST_VALUES_MAX_COUNT_KEY = "Max count";
    public static final String LIST_VALUES_MAX_LENGTH_KEY = "Max length";
    public static final String LIST_VALUES_NAME_KEY = "Name";
    public static final String LIST_VALUES_INPUT_TYPE_KEY = "Input type";

    /**
     * Row count; stays 3 unless arguments supply it, and also sizes the buffer that OK fills.
     */
    private int maxCount = 3;

    private EditText[] editTexts;
    private Button buttonOk;

    private OnValuesEditedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_list_values, container, false);

        String[] lastTexts = {"", "", ""};
        int maxLength = 64;
        int inputType = InputType.TYPE_CLASS_TEXT;
        // With arguments, every key is read, and an int key missing from the Bundle reads as 0. So
        // a missing max count gives no rows, and a missing max length lets no text into any field.
        if (getArguments() != null){
            lastTexts = getArguments().getStringArray(LIST_VALUES_VALUES_KEY);
            maxCount = getArguments().getInt(LIST_VALUES_MAX_COUNT_KEY);
            maxLength = getArguments().getInt(LIST_VALUES_MAX_LENGTH_KEY);
            inputType = getArguments().getInt(LIST_VALUES_INPUT_TYPE_KEY);
            TextView textView = view.findViewById(R.id.tV_dialogList_header);
            textView.setText(getArguments().getString(LIST_VALUES_NAME_KEY));
        }

        TableLayout layout = view.findViewById(R.id.tL_dialogList_list);
        editTexts = new EditText[maxCount];
        for (int i= 0; i < maxCount; ++i){
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            // The same params give the counter and the field equal side margins.
            int margin = (int)getResources().getDimension(R.dimen.lay_mar);
            params.setMargins(margin, 0, margin, 0);

            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);

            TableRow row = new TableRow(getActivity());

            TextView textCounter = new TextView(getActivity());
            textCounter.setText(String.valueOf(i+1));
            textCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_text_size));
            textCounter.setLayoutParams(params);

            EditText editText = new EditText(getActivity());
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_text_size));
            editText.setInputType(inputType);
            editText.setLayoutParams(params);
            editText.setSelectAllOnFocus(true);
            editText.setFilters(filterArray);
            // Start values fill rows in order; fewer values leave later rows empty, and extra
            // values are ignored.
            if (i < lastTexts.length){
                // Text is set before any watcher is added, so prefilled values skip the check and
                // OK starts enabled.
                editText.setText(lastTexts[i]);
            }

            // Watchers attach only when inputType equals one of these two constants exactly; a
            // combined value, such as TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            // matches neither.
            if (inputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS){
                editText.addTextChangedListener(emailTextWatcher);
            } else if (inputType == InputType.TYPE_CLASS_PHONE){
                editText.addTextChangedListener(phoneTextWatcher);
            }

            row.addView(textCounter);
            row.addView(editText);
            // Inserting at index i puts the numbered rows in order ahead of any rows the layout
            // already holds.
            layout.addView(row, i);
            editTexts[i] = editText;
        }

        buttonOk = view.findViewById(R.id.but_dialogList_ok);
        buttonOk.setOnClickListener(v -> {
            // Without a listener the button does nothing and the dialog stays open.
            if (listener != null){
                String buf[] = new String[maxCount];
                int len = 0;

                // Empty fields are skipped. For example, "a", "", "c" fill buf with "a", "c" and
                // len 2, so copyOf passes exactly ["a", "c"]; all fields empty gives an empty
                // array.
                for (EditText editText: editTexts){
                    String text = editText.getText().toString();
                    if (!text.isEmpty()){
                        buf[len] = text;
                        ++len;
                    }
                }
                // The dialog is dismissed before the listener runs.
                dismiss();
                listener.onValuesEditedFinished(Arrays.copyOf(buf, len));
            }
        });

        Button buttonCancel = view.findViewById(R.id.but_dialogList_cancel);
        // Cancel closes without calling the listener.
        buttonCancel.setOnClickListener(v -> dismiss());

        return view;
    }

    public void setListener(OnValuesEditedListener listener){
        this.listener = listener;
    }

    public interface OnValuesEditedListener{
        void onValuesEditedFinished(String[] values);
    }

    private final TextWatcher emailTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Rechecks every field, not only the edited one, so fixing or clearing the last bad
            // field re-enables OK; empty fields count as valid.
            boolean success = true;
            for (EditText editText: editTexts){
                String currentText = editText.getText().toString();
                if (!currentText.isEmpty() && !Common.isValidEmail(currentText)){
                    success = false;
                    break;
                }
            }
            buttonOk.setEnabled(success);
        }
    };

    private final TextWatcher phoneTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Same rule as the email watcher, using Common.isPhoneNumber.
            boolean success = true;
            for (EditText editText: editTexts){
                String currentText = editText.getText().toString();
                if (!currentText.isEmpty() && !Common.isPhoneNumber(currentText)){
                    success = false;
                    break;
                }
            }
            buttonOk.setEnabled(success);
        }
    };
}
