/*
 * Lets the user pick the app language, "ru" or "en", with radio buttons in a themed AlertDialog.
 * onCreateDialog reads the stored setting into lang and checks the matching button.
 * languageChangeListener records a new pick in newLang. The OK handler stores it and calls
 * mainActivity.loadDataBase(true) only when it differs from lang.
 */
package com.zalretec.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.activity.MainActivity;

public class LanguageDialogFragment extends DialogFragment{

	private AlertDialog alertDialogLanguage;
	private MainActivity mainActivity;
	private String lang;
	private String newLang;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mainActivity = (MainActivity)getActivity();
		
		// Falls back to Common.getDefaultLang() when no "Language" setting is stored; a value
		// other than "ru" or "en" leaves both buttons unchecked.
		lang = Common.loadAppSettings(mainActivity, "Language", Common.getDefaultLang());
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mainActivity, R.style.MyAlertDialogStyle));
		alertDialogBuilder.setTitle(getString(R.string.language_title));
		alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), onClickListener);
		alertDialogBuilder.setCancelable(true);

		LayoutInflater inflater = LayoutInflater.from(mainActivity);
		View view = inflater.inflate(R.layout.dialog_language, null);
		alertDialogBuilder.setView(view);
		if (lang.equals("ru"))
			((RadioButton) view.findViewById(R.id.rB_languageRu)).setChecked(true);
		if (lang.equals("en"))
			((RadioButton) view.findViewById(R.id.rB_languageEn)).setChecked(true);
		alertDialogLanguage = alertDialogBuilder.create();
		((RadioGroup) view.findViewById(R.id.rG_language)).setOnCheckedChangeListener(languageChangeListener);
		return alertDialogLanguage;
	}

	RadioGroup.OnCheckedChangeListener languageChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Ids other than the two buttons leave newLang unchanged.
			if (checkedId == R.id.rB_languageEn)
				newLang = "en";
			else if (checkedId == R.id.rB_languageRu)
				newLang = "ru";
		}
	};

	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// newLang stays null when no other language was picked
			if (newLang != null && !lang.equals(newLang)) {
				// The new value is stored before the dialog closes and loadDataBase(true) is
				// called.
				Common.saveAppSettings(mainActivity, "Language", newLang);
				alertDialogLanguage.dismiss();
				mainActivity.loadDataBase(true);
			}
		}
	};
}
