/*
 * Tracks the session's current work-state code together with the one before it, and calls a single
 * registered listener whenever the current code changes. setPreviousWorkState steps back to the
 * earlier code. Both codes survive parceling, but the listener is not restored, so it must be set
 * again afterwards.
 */
package com.zalretec.myclasses;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zalretec.Common;

public class WorkState implements Parcelable {

    public static final byte WS_END_OF_WORK = -1;
    public static final byte WS_DISCONNECT_COMMUNICATION = 0;
    public static final byte WS_DISCONNECT_UNIT = 1;
    public static final byte WS_BT_ADAPTER_CONNECT = 2;
    public static final byte WS_UNIT_SEARCHING = 3;
    public static final byte WS_AUTHORIZATION_START = 4;
    public static final byte WS_START_COMM = 6;
    public static final byte WS_LOADING_PROFILE = 7;
    public static final byte WS_LOADING_PROFILE_FINISHED = 8;
    public static final byte WS_COMMUNICATION = 9;
    public static final byte WS_SAVING_PROFILE = 10;
    public static final byte WS_SAVING_PROFILE_FINISHED = 11;
    public static final byte WS_SAVING_PROFILE_QUIT = 12;
    public static final byte WS_SAVING_PROFILE_FINISHED_QUIT = 13;
    public static final byte WS_FW_UPDATING = 14;
    public static final byte WS_FW_UPDATE_ABORT = 15;
    public static final byte WS_RECONNECT = 17;
    public static final byte WS_INTERNET_CONNECT = 18;
    public static final byte WS_PROFILE = 19;
    public static final byte WS_PRINT_PROFILE = 20;

    private byte previousWorkState;

    private byte currentWorkState;

    /**
     * A fresh instance starts disconnected, with WS_END_OF_WORK as its previous state.
     */
    public WorkState() {
        this.currentWorkState = WS_DISCONNECT_COMMUNICATION;
        this.previousWorkState = WS_END_OF_WORK;
    }

    protected WorkState(Parcel in) {
        currentWorkState = in.readByte();
        previousWorkState = in.readByte();
    }

    public static final Creator<WorkState> CREATOR = new Creator<WorkState>() {
        @Override
        public WorkState createFromParcel(Parcel in) {
            return new WorkState(in);
        }

        @Override
        public WorkState[] newArray(int size) {
            return new WorkState[size];
        }
    };

    private OnWorkStateChangeListener listener;

    /**
     * Setting the current value again is ignored, so previousWorkState is kept and the listener is
     * not called. The listener runs only after both fields are updated.
     */
    public void setWorkState(byte value) {
        if (value != this.currentWorkState) {
            Log.d(Common.TAG, "WorkState changed to " + value);
            previousWorkState = currentWorkState;
            currentWorkState = value;
            if (listener != null)
                listener.onWorkStateChanged();
        }
    }

    public byte getWorkState() {
        return this.currentWorkState;
    }

    public boolean checkWorkState(byte workState) {
        return this.currentWorkState == workState;
    }

    public byte getPreviousWorkState() {
        return previousWorkState;
    }

    /**
     * Goes through setWorkState, so the two codes swap. With current 9 and previous 7, a call
     * leaves current 7 and previous 9, and a second call swaps them back.
     */
    public void setPreviousWorkState() {
        setWorkState(previousWorkState);
    }

    public void setListener(OnWorkStateChangeListener listener) {
        this.listener = listener;
    }

    public interface OnWorkStateChangeListener {
        void onWorkStateChanged();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Current is written before previous, matching the read order in the Parcel constructor.
        dest.writeByte(currentWorkState);
        dest.writeByte(previousWorkState);
    }
}
