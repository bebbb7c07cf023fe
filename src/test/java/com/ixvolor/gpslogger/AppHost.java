package com.ixvolor.gpslogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.ixvolor.gpslogger.pager.FragmentViewWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: starts it from the launcher intent, creates
 * the services it starts or binds and hands their binders to the client, runs the commands the
 * services are started with, and brings up the activities the app starts.
 */
public final class AppHost {

    static final HashMap<String, ServiceController<? extends Service>> services = new HashMap<>();

    static ActivityController<GPSLoggerActivity> start() {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<DataLogger> dataLogger = Robolectric.buildService(DataLogger.class).create();
        services.put(DataLogger.class.getName(), dataLogger);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataLogger.class),
                dataLogger.get().onBind(new Intent(app, DataLogger.class)));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app.getPackageName(), GPSLoggerActivity.class.getName());
        ActivityController<GPSLoggerActivity> main = Robolectric.buildActivity(GPSLoggerActivity.class, launcher).setup();
        runServices();
        return main;
    }

    /** Delivers the intents that services were started with, then runs the main looper. */
    @SuppressWarnings("unchecked")
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Brings up the activity that the given one started last. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity next = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return next;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a profile of the given name to the profile list and opens its settings screen. */
    static SettingsProfileActivity newProfile(String name) {
        Preferences prefs = Preferences.getInstance();
        ArrayList<String> profiles = prefs.getPrefProfileList();
        profiles.add(name);
        prefs.setPrefProfileList(profiles);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsProfileActivity.class).putExtra("profileName", name);
        return Robolectric.buildActivity(SettingsProfileActivity.class, intent).setup().get();
    }

    /** The row of the path or location manager's list that shows name, once the list has loaded. */
    static int row(PathManagerActivity manager, String name) {
        RecordTrackJobTest.waitFor(() -> findRow(manager, name) >= 0);
        int row = findRow(manager, name);
        if (row < 0) throw new AssertionError(name + " is not in the list");
        return row;
    }

    private static int findRow(PathManagerActivity manager, String name) {
        for (int r = 0; manager.listFragmemnt.mAdapter != null && r < manager.listFragmemnt.mAdapter.getCount(); r++)
            if (name.equals(manager.listFragmemnt.mAdapter.getItem(r).name)) return r;
        return -1;
    }

    /** Opens the menu of a row of the path or location manager and picks an item of it. */
    static void rowMenu(PathManagerActivity manager, int row, int itemId) {
        ListView list = manager.listFragmemnt.getListView();
        manager.showSubMenu(manager.listFragmemnt.mAdapter.getView(row, null, list));
        pick(itemId);
    }

    /** Picks an item of the popup menu shown last. */
    static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /** The main screen's first view, the map. */
    static View map(GPSLoggerActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentViewWrapper && ((FragmentViewWrapper) f).fragmentViewType == 0)
                return (View) ((FragmentViewWrapper) f).getBaseView();
        return null;
    }

    /** Lays the map out on a 480 x 800 screen and draws it, as the screen asks for its tiles, until done. */
    static void drawUntil(View map, BooleanSupplier done) {
        map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 480, 800);
        RecordTrackJobTest.waitFor(() -> {
            map.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            return done.getAsBoolean();
        });
    }

    /** The text of the first toast that the app shows after action. */
    static String toastAfter(Runnable action) {
        ShadowToast.reset();
        action.run();
        RecordTrackJobTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first view of the type in the tree under root, as a user finds a dialog's input field. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
