/*
 * Displays a non-cancelable progress dialog whose title depends on the work state passed to
 * `show`. Callers advance it one step at a time through `incrementProgress`, which shows percent
 * of `max`. In firmware-update state it also shows an abort button and starts a `ProgressTime`
 * thread. That thread reports elapsed time and estimates the remaining time from the bar's
 * progress. `progressStatus` is shared between `dismiss()` and that thread so the timer stops when
 * the dialog closes.
 */
package com.zalretec.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.myclasses.WorkState;
import com.zalretec.views.ViewHandler;

import java.util.Date;

public class ProgressDialogFragment extends DialogFragment {

    public static final String PROGRESS_DIALOG_TAG = "Progress dialog";

    /**
     * True only after the max-value constructor runs. `dismiss()` clears it and `ProgressTime`
     * polls it.
     */
    private volatile boolean progressStatus;
    private int progressCurrent;
    private int max;
    private TextView progressValue;
    private ProgressBar progressBar;

    private TextView timeRemain;
    private TextView timePass;

    private byte workState;

    public ProgressDialogFragment(){
    }

    public ProgressDialogFragment(int maxValue){
        this.max = maxValue;
        progressStatus = true;
        progressCurrent = 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps `max`, `progressCurrent` and `workState` across
        // configuration changes, so the re-inflated bar resumes at the same point.
        setRetainInstance(true);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progress, container, false);

        initProgressDialogGUI(view);

        progressBar.setMax(max);
        progressBar.setProgress(progressCurrent);

        // The timer thread starts only for firmware updates on a first creation, not when the view
        // is rebuilt from saved state.
        if (workState == WorkState.WS_FW_UPDATING && savedInstanceState == null){
            fwUpdateTimeStart();
        }

        return view;
    }

    private void initProgressDialogGUI(View view) {
        TextView title = view.findViewById(R.id.progress_title);
        if (getActivity() != null){
            switch (workState){
                // Work state 0 is titled as database loading. Unknown states hide the title.
                case 0:
                    title.setText(getActivity().getString(R.string.db_loading));
                    break;

                case WorkState.WS_LOADING_PROFILE:
                    title.setText(getActivity().getString(R.string.toast_profileLoading));
                    break;

                case WorkState.WS_SAVING_PROFILE:
                case WorkState.WS_SAVING_PROFILE_QUIT:
                    title.setText(getActivity().getString(R.string.toast_profileSaving));
                    break;

                case WorkState.WS_FW_UPDATING:
                    title.setText(getActivity().getString(R.string.fw_updating));
                    break;

                default:
                    title.setVisibility(View.GONE);
                    break;
            }

            progressBar = view.findViewById(R.id.progressBar);
            progressValue = view.findViewById(R.id.progress_value);

            // Only firmware updates get the abort button, which dismisses the dialog, and the time
            // row. Other states hide both.
            if (workState == WorkState.WS_FW_UPDATING){
                timeRemain = view.findViewById(R.id.progress_timeRemain);
                timePass = view.findViewById(R.id.progress_timePass);

                View abort = view.findViewById(R.id.progress_abort);
                abort.setOnClickListener(v -> dismiss());
            } else {
                View abort = view.findViewById(R.id.progress_abort);
                abort.setVisibility(View.GONE);

                View timeLayout = view.findViewById(R.id.tL_progress_time);
                timeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The percentage uses integer division and truncates. For example, step 50 of max 200 gives
     * 5000/200 = "25%", and step 1 of 3 gives "33%".
     */
    public void incrementProgress(){
        progressCurrent++;
        ViewHandler.setProgress(progressBar, progressCurrent);
        ViewHandler.textViewSetText(progressValue, (progressCurrent*100)/max + "%");
    }

    /**
     * `workState` must be set before `show`, because `onCreateView` reads it to pick the title and
     * the controls.
     */
    public void show(FragmentManager manager, byte workState, String tag) {
        this.workState = workState;
        show(manager, tag);
    }

    @Override
    public void dismiss() {
        progressStatus = false;
        super.dismiss();
    }

    public int getProgress(){
        return progressCurrent;
    }

    public boolean getProgressStatus() {
        return progressStatus;
    }

    private void fwUpdateTimeStart(){
        new ProgressTime().start();
    }

    // Shows elapsed and estimated remaining time until the progress bar is full or the dialog is dismissed
    private class ProgressTime extends Thread{
        /**
         * Start time in whole seconds since the epoch, taken when the thread object is built.
         */
        private final long start;

        public ProgressTime(){
            Date currentTime = new Date();
            start = currentTime.getTime()/1000L;
        }

        @Override
        public void run() {
            Log.d(Common.TAG, "ProgressTime thread start");
            int progress;
            // `max` is read once. Later changes to the bar's maximum do not affect the loop
            // condition or the estimate.
            int max = progressBar.getMax();

            do {
                progress = progressBar.getProgress();

                Date currentTime = new Date();
                long now = currentTime.getTime() /1000L;

                ViewHandler.textViewSetText(timePass, sec2h_m_s(now - start));
                // The estimate waits until progress exceeds 10 and refreshes only on multiples of
                // 5. For example, 60 s elapsed at 20 of 100 gives 60 × (100/20 − 1) = 240 s
                // remaining.
                if (progress > 10) {
                    if (progress % 5 == 0){
                        int estRemainTime = (int) ((now - start) * ((float)max / progress - 1));
                        ViewHandler.textViewSetText(timeRemain, sec2h_m_s(estRemainTime));
                    }
                }

                Common.delay(500);

            } while (progress < max && progressStatus);

            Log.d(Common.TAG, "ProgressTime thread finished");
        }
    }

    // Formats seconds as [h:]mm:ss
    private String sec2h_m_s(long totalSeconds){
        String result = "";

        short hours = (short)(totalSeconds / 3600);
        if (hours > 0)
            result += hours + ":";

        long sec = totalSeconds % 3600;


        short minutes = (short)(sec / 60);
        result += ((minutes > 9) ? "" : "0") + minutes + ":";

        sec %= 60;
        if (result.length() == 0){
            result += sec;
        } else {
            result += ((sec > 9) ? "" : "0") + sec;
        }

        return result;
    }
}
