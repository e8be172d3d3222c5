/*
 * Shows the help as an AlertDialog built from the dialog_help1 layout with a close button, and
 * pages through help screens held in a ViewFlipper. The back and forward buttons (onClick) and
 * horizontal swipes (onTouch) both lead to showPreviousChild and showNextChild. These set the
 * slide animations, flip the page, and show or hide the buttons at either end.
 */
package com.zalretec.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.zalretec.R;
import com.zalretec.activity.MainActivity;

public class HelpDialogFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener {
	
	private AlertDialog alertDialogHelp;
	private ViewFlipper viewFlipper;
	private ImageButton buttonBack;
	private ImageButton buttonForward;
	/**
	 * X of the last ACTION_DOWN; compared with the ACTION_UP position to get the swipe direction.
	 */
	private float lastX;
	
	private Animation animationFlipInFromLeft;
	private Animation animationFlipInFromRight;
	private Animation animationFlipOutToLeft;
	private Animation animationFlipOutToRight;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // чтобы не пропадала всплывашка при смене ориентации экрана
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MainActivity mainActivity = (MainActivity)getActivity();
 		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setNegativeButton(getString(R.string.default_close), null);
		LayoutInflater inflater = LayoutInflater.from(mainActivity);
		View view = inflater.inflate(R.layout.dialog_help1, null);
		alertDialogBuilder.setView(view);
		alertDialogHelp = alertDialogBuilder.create();
		return alertDialogHelp;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {

    }

	@Override
    public void onDestroyView() {
		// The retained dialog's pending dismiss message would otherwise remove the fragment once
		// the view is rebuilt.
		if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.but_helpBack: // кнопка назад
			showPreviousChild();
			break;
		case R.id.but_helpForward: // кнопка вперед
			showNextChild();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A finger moving right (x grows) goes back and one moving left goes forward; equal
		// positions do nothing. Forward swipes stop once child 1 is shown, so swipes page only
		// between the first two screens, while the forward button goes on to the last.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastX = event.getX();
			break;
		}
		case MotionEvent.ACTION_UP: {
			float currentX = event.getX();
			// переход на предыдущий экран
			if (lastX < currentX) {
				if (viewFlipper.getDisplayedChild() == 0)
					break; // находимся на первом экране, перелистывать некуда

				showPreviousChild();
			}
			// переход на следующий экран
			if (lastX > currentX) {
				if (viewFlipper.getDisplayedChild() == 1)
					break;
				showNextChild();
			}
			break;
		}
		}
		// Returning false leaves the event unconsumed for the view's other handling.
		return false;
	}
	
	private void showNextChild() {
		// The new screen slides in from the right while the old one leaves to the left.
		viewFlipper.setInAnimation(animationFlipInFromRight);
		viewFlipper.setOutAnimation(animationFlipOutToLeft);
		viewFlipper.showNext();
		// Hides forward on the last screen, and shows back as soon as the second screen (index 1)
		// is reached.
		if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 1){
			buttonForward.setVisibility(View.INVISIBLE);
		}
		if (viewFlipper.getDisplayedChild() == 1){
			buttonBack.setVisibility(View.VISIBLE);
		}
	}
	
	private void showPreviousChild() {
		viewFlipper.setInAnimation(animationFlipInFromLeft);
		viewFlipper.setOutAnimation(animationFlipOutToRight);
		viewFlipper.showPrevious();
		// Hides back on the first screen, and shows forward again once exactly one screen remains
		// ahead.
		if (viewFlipper.getDisplayedChild() == 0){
			buttonBack.setVisibility(View.INVISIBLE);
		}
		 if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 2){
			buttonForward.setVisibility(View.VISIBLE);
		 }
	}
	
	
}
