/*
 * Renders every data view of the main screen's tab pager to offscreen bitmaps, once before and
 * once during a simulated recording, and requires each view to change. The test first fills the
 * active view list with all 22 types and pages through the tabs so that each fragment exists. It
 * then feeds the core a navigation path, location fixes and sensor readings stamped with the
 * fixes' times, idling the main looper after each step. drawAll produces both snapshots keyed by
 * view type, so the two maps are compared type by type.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordBtLeUUID;
import com.ixvolor.gpslogger.pager.FragmentViewWrapper;
import com.ixvolor.gpslogger.pager.MyViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class DataViewsTest {

    /** Each view of the main screen's tabs, drawn on a bitmap of a phone's size, by its type. */
    private static TreeMap<Integer, Bitmap> drawAll(GPSLoggerActivity main) {
        // A TreeMap keeps the types in order. A second fragment of the same type would replace the
        // first one's bitmap.
        TreeMap<Integer, Bitmap> drawn = new TreeMap<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Fragments that are not wrappers, or whose base view is null, are skipped. Their type
            // is then missing from the map, and the size check below fails.
            View v = f instanceof FragmentViewWrapper ? (View) ((FragmentViewWrapper) f).getBaseView() : null;
            if (v == null) continue;
            // An exact 480 × 800 measure and layout are needed because the views are drawn off
            // screen, with no window pass to size them.
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 480, 800);
            Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            drawn.put(((FragmentViewWrapper) f).fragmentViewType, b);
        }
        return drawn;
    }

    /**
     * With all 22 views in the tab list, a short recording along a climbing navigation path, with
     * heart rate, cadence, power, gears, pressure and a beacon: every view finishes drawing, and
     * draws otherwise than before the recording.
     */
    @Test
    public void everyViewDrawsTheRecording() {
        Set<String> all = new HashSet<>();
        // View types are stored as their decimal strings, "0" through "21".
        for (int i = 0; i <= 21; i++) all.add("" + i);
        Preferences.getInstance().setUserActiveViews(all);
        Preferences.getInstance().setBoolean(RuntimeEnvironment.getApplication().getString(R.string.PKEY_USEVTMMAP), false);
        GPSLoggerActivity main = AppHost.start().get();
        MyViewPager pager = AppHost.find(main.getWindow().getDecorView(), MyViewPager.class);
        // Showing each page and idling lets its fragment be created and attached before anything
        // is drawn.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {   // the user swipes through the tabs
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
        }
        TreeMap<Integer, Bitmap> before = drawAll(main);
        // All 22 types must be drawn, so a fragment that was never created fails here instead of
        // being left out of the comparison.
        assertEquals(22, before.size());

        GPSLoggerCore core = GPSLoggerCore.getInstance();
        Fixes fixes = new Fixes();
        Path route = new Path("climb");
        // Timestamps run in whole seconds from 0. The route starts at 52° N 8° E, the same point
        // where the recorded fixes begin.
        for (int i = 0; i <= 100; i++)                  // 1 km north at 6 %
            route.addNewRecordGPS(new Record(null, i * 1000L, 52 + i * 10 * Fixes.DEG_PER_M, 8, 100 + i * 0.6f, 0, 0, 0, 0, 8, 3), false);
        // The route is post-processed before it is handed to the core as the navigation path.
        route.postProcessAfterStopRecording();
        core.setNavigationPath(route);
        core.startRec(false, null, null, null);
        for (int i = 0; i < 20; i++) {
            // Fixes are 3 m apart at 3 m/s. An altitude of 100 + i × 0.18 climbs 0.18 m per 3 m,
            // the same 6 % as the route.
            Record r = fixes.fix(i * 3, 3f);
            r.setAltGpsWgs84ForImporterOnly(100 + i * 0.18f);
            core.newLocationRecordReceived(r, true, false);
            // Every sensor reading uses fixes.ts, the time of the fix just sent, so the readings
            // line up with it. Heart rate, cadence and power each rise by one per step.
            core.newHRInfoReceived(fixes.ts, 120 + i);
            core.newCADInfoReceived(fixes.ts, 80 + i);
            core.newPowerInfoReceived(fixes.ts, 0, 200 + i, 50);
            core.newGearInfoReceived(fixes.ts, new int[]{2, 5});
            core.newPSIInfoReceived(fixes.ts, 1000.5f);
            core.newBtLeUUIDReceived(new RecordBtLeUUID(fixes.ts, new byte[16], RecordBtLeUUID.TYPE_ENF, "00:11:22:33:44:55", -60, SystemClock.elapsedRealtimeNanos(), 3));
            // Idling lets each step's queued UI work run before the next step starts.
            ShadowLooper.idleMainLooper();
        }
        TreeMap<Integer, Bitmap> during = drawAll(main);
        List<Integer> unchanged = new ArrayList<>();
        // sameAs compares pixels, and any type whose bitmap is unchanged is collected. Asserting
        // against an empty list prints those types when the test fails.
        for (int type : before.keySet()) if (before.get(type).sameAs(during.get(type))) unchanged.add(type);
        assertEquals(new ArrayList<Integer>(), unchanged);
    }
}
