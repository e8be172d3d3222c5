package com.zalretec.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Click listener that holds the activity, four text fields, a checkbox and the dialog. On click it
 * passes all of them, plus the clicked view, to MainActivity's
 * createDialogGetRemoteConnectionParams handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda29 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ CheckBox f$5;
    public final /* synthetic */ AlertDialog f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda29(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, CheckBox checkBox, AlertDialog alertDialog) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = checkBox;
        this.f$6 = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$createDialogGetRemoteConnectionParams$16$com_zalretec_activity_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
