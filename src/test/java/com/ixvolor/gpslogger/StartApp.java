/*
 * Starts the app under Robolectric and prints a text dump of the start. The dump holds the log,
 * the visible view tree of the main window, any dialog still showing, and the titles of the
 * visible action bar items. It asserts nothing, so it fails only if the start itself throws.
 */
package com.ixvolor.gpslogger;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start on its host: Robolectric runs GPSLoggerApp.onCreate, then GPSLoggerActivity
 * from the launcher intent, and this prints the app's log and what the main screen shows.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Sends the shadowed android.util.Log output to stdout, so the app's log lines appear
        // alongside the dump.
        ShadowLog.stream = System.out;
        GPSLoggerActivity activity = AppHost.start().get();
        System.out.println("=== main screen ===");
        print(activity.getWindow().getDecorView(), "");
        // getLatestDialog is null when no dialog was ever created. A dialog that was dismissed is
        // still returned, so isShowing filters it out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            print(dialog.getWindow().getDecorView(), "");
        }
        System.out.println("=== action bar menu ===");
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        // The options menu can be null when no menu was created, and the loop checks this before
        // it calls size().
        for (int i = 0; menu != null && i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) System.out.println(menu.getItem(i).getTitle());
    }

    /**
     * Prints a view and its children depth first, adding two spaces of indent per level. A hidden
     * or gone view returns at once, which skips its whole subtree. A TextView inside a layout
     * prints as the layout's class name, then a line with two spaces, the TextView's class name
     * and its text in quotes.
     */
    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
