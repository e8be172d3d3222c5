/*
 * Static helpers that change views by posting each change to the view's message queue, so callers
 * on any thread can use them. Most of the helpers return without effect when the view is null, but
 * initSpinner does not check for null. setTabWidgetTextSize changes the views directly, without
 * posting.
 */
package com.zalretec.views;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class ViewHandler {
    public static void textViewSetText(TextView textView, String text) {
        if (textView != null)
            textView.post(() -> textView.setText(text));
    }

    public static void viewSetEnable(View view, boolean enabled) {
        if (view != null) {
            // A spinner is itself a ViewGroup, so it is checked first and enabled as a whole
            // instead of through its children.
            if (view instanceof AbsSpinner)
                view.post(() -> view.setEnabled(enabled));
            else if (view instanceof ViewGroup) {
                // For any other group, only the leaf views are changed, by recursion; the group's
                // own enabled flag is left as it is.
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++)
                    viewSetEnable(viewGroup.getChildAt(i), enabled);
            }
            else
                view.post(() -> view.setEnabled(enabled));
        }
    }

    public static void checkBoxSetChecked(CheckBox checkBox, boolean checked) {
        if (checkBox != null)
            checkBox.post(() -> checkBox.setChecked(checked));
    }

    public static void initSpinner(Spinner spinner, ArrayAdapter<String> adapter, boolean doEnable, int selection) {
        spinner.post(() -> {
            spinner.setAdapter(adapter);
            // A disabled spinner is always set to item 0, whatever selection is passed.
            spinner.setSelection(doEnable ? selection : 0);
            spinner.setEnabled(doEnable);
        });
    }

    public static void setVisibility(View view, boolean shown) {
        if (view != null)
            view.post(() -> view.setVisibility(shown ? View.VISIBLE : View.GONE));
    }

    public static void setVisibility(View view, int value) {
        if (view != null)
            view.post(() -> view.setVisibility(value));
    }

    public static void setProgress(ProgressBar progressBar, int progress) {
        if (progressBar != null)
            progressBar.post(() -> progressBar.setProgress(progress));
    }

    public static void setTabWidgetTextSize(TabHost tabHost, float textSize) {
        TabWidget tabWidget = tabHost.getTabWidget();
        for (byte i = 0; i < tabWidget.getChildCount(); i++) {
            // Each tab's title TextView is found by the platform's title id; all-caps is turned
            // off and the size is given in pixels.
            TextView title = tabWidget.getChildAt(i).findViewById(android.R.id.title);
            title.setAllCaps(false);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize); }
    }

    public static void imageViewSetDrawable(ImageView imageView, Drawable drawable) {
        // A null drawable is skipped, so this cannot clear an image.
        if (imageView != null && drawable != null)
            imageView.post(() -> imageView.setImageDrawable(drawable));
    }
}
