/*
 * Shows a frameless, non-cancelable overlay whose dots text grows while `isDBLoading` is true.
 * Background `DBLoadingThread` instances read that flag, and `dismiss()` clears it, so each
 * thread's loop ends after its current pass.
 */
package com.zalretec.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.views.ViewHandler;

public class LoadingDialogFragment extends DialogFragment {
    /**
     * Volatile because `dismiss()` writes it on the UI thread while `DBLoadingThread` loops read
     * it on their own threads.
     */
    private volatile boolean isDBLoading;

    private TextView textViewDots;

    public static String LOADING_DIALOG_TAG = "Loading dialog";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
        setCancelable(false);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.dialog_db_loading,container,false);

        textViewDots = view.findViewById(R.id.tV_dbDots);
        if (getDialog() != null){
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#60000000")));
            getDialog().setCanceledOnTouchOutside(false);
        }

        // Set only on a fresh creation; on recreation from saved state the field keeps whatever
        // value this instance already holds.
        if (savedInstanceState == null){
            isDBLoading = true;
        }

        new DBLoadingThread().start();

        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        new DBLoadingThread().start();
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        // Cleared before dismissing, so running dot threads exit their loops.
        isDBLoading = false;
        super.dismiss();
    }

    // Animates a growing row of dots while loading is in progress
    private class DBLoadingThread extends Thread{
        @Override
        public void run() {
            int progressStatus = 0;
            String dots = "";
            while (isDBLoading){
                ViewHandler.textViewSetText(textViewDots, dots);

                progressStatus++;
                // Every fifth pass adds a dot. At pass 25 a dot is added and then the string is
                // cleared, so the text cycles through 0 to 4 dots.
                if (progressStatus % 5 == 0){
                    dots = dots + ".";
                }

                if (progressStatus % 25 == 0){
                    dots = "";
                }
                Common.delay(100);
            }
        }
    }
}
