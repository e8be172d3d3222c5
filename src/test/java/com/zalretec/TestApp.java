package com.zalretec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.zalretec.activity.MainActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app as a user would and drives its main looper.
 */
public final class TestApp {
    private TestApp() {
    }

    /** Starts MainActivity and waits until the parameter database is loaded and the unit list shows. */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.getDbManager() != null);
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Clicks the drawer entry with this title (R.string.menu_* or a screen's R.string.FM_*). */
    public static void drawer(MainActivity activity, int title) {
        ListView list = activity.findViewById(R.id.lV_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (activity.getString(title).equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no drawer entry " + activity.getString(title));
    }
}
