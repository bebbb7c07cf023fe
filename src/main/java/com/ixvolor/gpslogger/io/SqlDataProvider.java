/*
 * Loads recorded path stubs from the database in the background and turns them into a flat display
 * list of header items, each followed by its path items. Stubs are first bucketed by year and
 * month, newest first. Then, within each year, months are merged into groups whose keys hold the
 * year and the months covered, such as "2023@05_04". Each group gives a header naming the year and
 * month span and an item count. An optional bundle flag is passed to the database query as a
 * filter. Any error stops the build and the list made so far is returned.
 */
package com.ixvolor.gpslogger.io;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.db.LoggerDatabase;
import com.ixvolor.gpslogger.data.db.PathDao;
import com.ixvolor.gpslogger.gui.ListItemWithImgAndSubline;
import com.ixvolor.gpslogger.gui.PathStub;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * This is the main data provider for recorded paths, intended to be used via an AsyncTaskLoader.
 * The paths are grouped by year and month into header items followed by their path items.
 */
public class SqlDataProvider extends AsyncTaskLoader<ArrayList<ListItemWithImgAndSubline>> {


    /**
     * Used only to turn a month index into its name; only day and month are set, so the year it
     * holds does not matter.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * "MMMM" gives the full month name in the default locale, e.g. "April".
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM");
    private Context mContext = null;
    private Bundle args = null;

    /**
     * the preparsedBundle may contain FILTER_ARG_ONLY_IMPORTED
     */
    public SqlDataProvider(Context context, Bundle preparsedBundle) {
        super(context);
        mContext = context;
        args = preparsedBundle;
    }


    public static final String FILTER_ARG_ONLY_IMPORTED = "ONLY-IMPORTED";
    @Override
    public ArrayList<ListItemWithImgAndSubline> loadInBackground() {
        long start = System.currentTimeMillis();
        ArrayList<ListItemWithImgAndSubline> data = new ArrayList<>();
        try {

            // load with the given filter

            Boolean filter = null;
            // The filter stays null when the key is absent; otherwise the stored boolean goes to
            // retrieveAllPath.
            if (args != null && args.containsKey(FILTER_ARG_ONLY_IMPORTED)) {
                filter = args.getBoolean(FILTER_ARG_ONLY_IMPORTED);
            }
            Map<String, PathStub> allPathStubs = new PathDao(LoggerDatabase.getInstance(BaseApp.getAppContext())).retrieveAllPath(filter);

            // sort into groups
            Map<Integer, TreeMap<Integer, ArrayList<PathStub>>> pathsByYear = new TreeMap<>(Collections.reverseOrder());
            // Date.getYear is the year minus 1900 and getMonth is 0 to 11; both maps sort in
            // reverse, so the newest year and month come first.
            for (PathStub pathStub : allPathStubs.values()) {
                Date date = new Date(pathStub.fdate);
                TreeMap<Integer, ArrayList<PathStub>> tMap = pathsByYear.get(date.getYear());
                if (tMap == null) {
                    tMap = new TreeMap<>(Collections.reverseOrder());
                    pathsByYear.put(date.getYear(), tMap);
                }
                ArrayList<PathStub> list = tMap.get(date.getMonth());
                if (list == null) {
                    list = new ArrayList<>();
                    tMap.put(date.getMonth(), list);
                }
                list.add(pathStub);
            }

            // sort groups by month + year and agglomerate according to following rules
            //  - a month with at least 15 elements forms a group of its own
            //  - smaller months are collected into a pending group
            //  - a pending group with at least 20 elements is closed before the next month
            //  - a pending group with at most 10 elements is merged into a following month
            //    that has exactly 15 elements
            //  - a group never spans more than one year

            Map<String, ArrayList<PathStub>> consolPathGroups = new TreeMap<>(Collections.reverseOrder());
            for (Integer year : pathsByYear.keySet()) {
                TreeMap<Integer, ArrayList<PathStub>> tMap = pathsByYear.get(year);
                ArrayList<PathStub> currentGroup = null;
                // Turns the year back into calendar form, e.g. 123 becomes 2023.
                int year_old = year + 1900;
                // The pending group's key starts as "2023@", and each month added to the group is
                // appended to it.
                String gKey = year_old + "@";
                for (Integer month : tMap.keySet()) {
                    ArrayList<PathStub> pathStubs = tMap.get(month);
                    // Months 0 to 11 become "01" to "12"; two digits keep the string keys sorting
                    // by month.
                    String monthStr = String.valueOf(month + 1);
                    if (monthStr.length() == 1) {
                        monthStr = "0" + monthStr;
                    }
                    // A pending group that already holds 20 or more is stored before the next
                    // month is looked at.
                    if (currentGroup != null && currentGroup.size() >= 20) {
                        consolPathGroups.put(gKey, currentGroup);
                        currentGroup = null;
                        gKey = year_old + "@"; // new group
                    }

                    // Months arrive newest first. Example: May has 5 items and April has 12, so
                    // pending is "2023@05_04" with 17. If March then has 15, the 17 are more than
                    // 10, so the pending group is stored as is and March gets "2023@03".
                    if (pathStubs.size() >= 15) {
                        String gKey_copy = year_old + "@" + monthStr;
                        if (currentGroup != null) {
                            // [ ... ] build new group
                            if (currentGroup.size() <= 10 && pathStubs.size() <= 15) {
                                // [ OK ] merge the pending group into this month
                                gKey_copy = gKey + "_" + monthStr;
                                // The pending group holds newer months, so it goes in front to
                                // keep newest-first order.
                                pathStubs.addAll(0, currentGroup);
                            } else {
                                // [ ERR ] previous group to big
                                consolPathGroups.put(gKey, currentGroup);
                            }
                            gKey = year_old + "@";
                            currentGroup = null;
                        }
                        consolPathGroups.put(gKey_copy, pathStubs);
                    } else {
                        // new group or add current
                        if (currentGroup != null) {
                            // Extends the key, e.g. "2023@05" becomes "2023@05_04".
                            gKey = gKey + "_" + monthStr;
                            currentGroup.addAll(pathStubs);
                        } else {
                            gKey = year_old + "@" + monthStr;
                            currentGroup = pathStubs;
                        }
                    }
                }
                // flush the current
                if (currentGroup != null) {
                    // The last pending group is flushed at the end of each year, so no group spans
                    // two years.
                    consolPathGroups.put(gKey, currentGroup);
                }
            }

            // prepare the list
            for (String keyGroup : consolPathGroups.keySet()) {
                // Keys come in descending string order, year first and then the newest month, e.g.
                // "2023@05_04", then "2023@03", then "2022@12".
                ArrayList<PathStub> list = consolPathGroups.get(keyGroup);
                ListItemWithImgAndSubline headItem = new ListItemWithImgAndSubline();
                int sepIdx = keyGroup.indexOf('@');
                String year = keyGroup.substring(0, sepIdx);
                String[] getMonthTxt = keyGroup.substring(sepIdx + 1).split("_");
                // The first month in the key is the newest; "05" gives index 4, May.
                int monthStart = Integer.parseInt(getMonthTxt[0]) - 1;
                // The day is set to 1 before the month so that a date like the 31st does not roll
                // over into the next month when a short month is set.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, monthStart);
                String monthStartStr = simpleDateFormat.format(calendar.getTime());
                if (getMonthTxt.length > 1) {
                    int monthEnd = Integer.parseInt(getMonthTxt[getMonthTxt.length - 1]) - 1;
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.MONTH, monthEnd);
                    String monthEndStr = simpleDateFormat.format(calendar.getTime());
                    // Two adjacent months read "2023  April & May"; any other span, such as
                    // "06_04" or three months, reads "April - June".
                    if (getMonthTxt.length == 2 && monthStart - monthEnd == 1) {
                        headItem.name = year + "  " + monthEndStr + " & " + monthStartStr;
                    } else {
                        headItem.name = year + "  " + monthEndStr + " - " + monthStartStr;
                    }
                } else {
                    headItem.name = year + "  " + monthStartStr;
                }
                // The item count is passed as a string to the pm_items format resource.
                headItem.subLine = String.format(mContext.getString(R.string.pm_items), String.valueOf(list.size()));
                headItem.isHeader = true;
                headItem.subitemcount = list.size();
                data.add(headItem);

                for (PathStub pathStub : list) {
                    ListItemWithImgAndSubline item = new ListItemWithImgAndSubline();
                    // Items start hidden; the header's subitemcount tells how many items follow
                    // it.
                    item.isVisible = false;
                    item.name = pathStub.title;
                    item.subLine = pathStub.genSubline(mContext);
                    item.fPath = new File(pathStub.fPath);
                    item.stub = pathStub;
                    data.add(item);
                }
            }
        } catch (Throwable t) {
            // errors leave the list as built so far
            Log.e("SQLDataProv", "loading paths failed", t);
        }
        // Logged even after a failure, with the time spent up to that point.
        Log.d("SQLDataProv", "loading took: " + (System.currentTimeMillis()-start)+"ms");
        return data;
    }
}
