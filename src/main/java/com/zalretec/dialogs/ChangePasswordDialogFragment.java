/*
 * Dialog that asks for the current password, a new one and its confirmation, and passes the new
 * one on only when every check passes. OK runs validateEnteredPassValue, which reads the three
 * fields, shows a toast for each failed check and stores the typed new value in newPassword; on
 * success the listener receives that value and the dialog closes. Cancel just dismisses. The
 * expected current password comes in through the constructor and is compared with plain String
 * equality.
 */
package com.zalretec.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zalretec.Common;
import com.zalretec.R;

public class ChangePasswordDialogFragment extends DialogFragment {

    private final String unitPassword;
    private String newPassword;
    /**
     * Optional and set through setListener; when it is null, a valid OK press only closes the
     * dialog.
     */
    private OnPasswordChangedListener listener;
    public static final String TAG_NEW_PASSWORD = "New password";
    private EditText eT_currentPassword, eT_newPassword, eT_confirmPassword;

    public interface OnPasswordChangedListener{
        void onPasswordChanged(String newPassword);
    }


    public ChangePasswordDialogFragment(String correctPassValue) {
        this.unitPassword = correctPassValue;
    }

    /**
     * Used when the system recreates the dialog. Without a stored password no entry passes.
     */
    public ChangePasswordDialogFragment() {
        this(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_password, container, false);

        view.findViewById(R.id.button_changePassword_cancel).setOnClickListener(v -> dismiss());
        // On failure the dialog stays open with its fields intact so the user can correct the
        // entry.
        view.findViewById(R.id.button_changePassword_ok).setOnClickListener(v -> {
            if (validateEnteredPassValue()){
                if (listener != null) listener.onPasswordChanged(newPassword);
                dismiss();
            }
        });

        eT_currentPassword = view.findViewById(R.id.eT_changePass_currentPassword);
        eT_newPassword = view.findViewById(R.id.eT_changePass_newPassword);
        eT_confirmPassword = view.findViewById(R.id.eT_changePass_confirmPassword);

        return view;
    }

    private boolean validateEnteredPassValue(){
        boolean ret = true;
        String currentPassword = eT_currentPassword.getText().toString();
        newPassword = eT_newPassword.getText().toString();
        String confirmPassword = eT_confirmPassword.getText().toString();

        // The length checks run independently, so one press can queue up to three toasts; every
        // field must be exactly 4 characters.
        if (currentPassword.length() != 4) {
            showStatusMessage((short) 271);
            ret = false;
        }
        if (newPassword.length() != 4) {
            showStatusMessage((short) 272);
            ret = false;
        }
        if (confirmPassword.length() != 4) {
            showStatusMessage((short) 273);
            ret = false;
        }

        // Matching runs only when all lengths pass, and a new/confirm mismatch is reported before
        // a wrong current password, so at most one of these two toasts appears.
        if (ret) {
            if (!newPassword.equals(confirmPassword)) {
                showStatusMessage((short) 275);
                ret = false;
            } else if (!currentPassword.equals(unitPassword)) {
                showStatusMessage((short) 274);
                ret = false;
            }
        }

        return ret;
    }

    public void setListener(OnPasswordChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Maps a status code to its error text; codes without their own case show msg_08.
     */
    private void showStatusMessage(short status){
        String msg;
        switch (status){
            case 271:
                msg = getResources().getString(R.string.selfDiag_password_error_msg_01);
                break;
            case 272:
                msg = getResources().getString(R.string.selfDiag_password_error_msg_02);
                break;
            case 273:
                msg = getResources().getString(R.string.selfDiag_password_error_msg_03);
                break;
            case 274:
                msg = getResources().getString(R.string.selfDiag_password_error_msg_04);
                break;
            case 275:
                msg = getResources().getString(R.string.selfDiag_password_error_msg_05);
                break;
            case 268:
                msg = getResources().getString(R.string.selfDiag_password_error_msg_00);
                break;
            case 276:
                msg = getResources().getString(R.string.selfDiag_password_error_msg_07);
                break;
            default:
                msg = getResources().getString(R.string.selfDiag_password_error_msg_08);
        }
        Common.showToast(getActivity(), msg, 1);
    }
}
