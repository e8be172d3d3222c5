/*
 * Keeps the last shown tab's view and index, so each change can animate both views in the
 * direction of travel.
 */
package com.zalretec.views;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

import com.zalretec.R;

/**
 * Slides the content of the newly selected tab in and the previous one out, from the side of the
 * tab that was chosen.
 */
public class AnimatedTabHostListener implements TabHost.OnTabChangeListener {
    private final TabHost tabHost;
    private View previousView;
    private int previousTab;

    public AnimatedTabHostListener(TabHost tabHost) {
        this.tabHost = tabHost;
        previousView = tabHost.getCurrentView();
        // Capturing the current tab here gives the first change a view and an index to compare
        // with.
        previousTab = tabHost.getCurrentTab();
    }

    @Override
    public void onTabChanged(String tabId) {
        View currentView = tabHost.getCurrentView();
        // A higher index means forward: going from tab 0 to tab 2, the old view leaves to the left
        // and the new one enters from the right.
        boolean forward = tabHost.getCurrentTab() > previousTab;
        if (previousView != null)
            previousView.startAnimation(AnimationUtils.loadAnimation(tabHost.getContext(), forward ? R.anim.slide_out_to_left : R.anim.slide_out_to_right));
        if (currentView != null)
            currentView.startAnimation(AnimationUtils.loadAnimation(tabHost.getContext(), forward ? R.anim.slide_in_from_right : R.anim.slide_in_from_left));
        previousView = currentView;
        previousTab = tabHost.getCurrentTab();
    }
}
