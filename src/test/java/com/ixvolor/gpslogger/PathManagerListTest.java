/*
 * Saves path stubs for chosen months directly through PathDao, then loads the path list twice with
 * SqlDataProvider: once without a filter and once with the only-imported flag. It compares the
 * month headers each load produces, together with their item counts. The add helper numbers every
 * stub from the shared counter n, so file names stay distinct across calls. The headers helper
 * reduces a loaded list to its header rows.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.ixvolor.gpslogger.data.db.LoggerDatabase;
import com.ixvolor.gpslogger.data.db.PathDao;
import com.ixvolor.gpslogger.gui.ListItemWithImgAndSubline;
import com.ixvolor.gpslogger.gui.PathStub;
import com.ixvolor.gpslogger.io.SqlDataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/** The path list groups the paths by month, newest first, and can show the imported ones alone. */
@RunWith(RobolectricTestRunner.class)
public class PathManagerListTest {

    /**
     * Running index across all add calls. It gives each stub its own file name and file path, so
     * stubs from different batches never share a path.
     */
    private int n = 0;

    private void add(PathDao dao, int year, int month, int count, boolean imported) {
        for (int i = 0; i < count; i++, n++) {
            PathStub stub = new PathStub();
            stub.fname = "p" + n + ".gpl";
            stub.fPath = "/paths/" + stub.fname;
            stub.title = "path " + n;
            // GregorianCalendar months are zero-based, so month 2 is March. The i-th stub of a
            // batch falls on day 1 + i, which keeps a batch of 16 inside one month.
            stub.fdate = new GregorianCalendar(year, month, 1 + i).getTimeInMillis();
            stub.imported = imported;
            dao.saveOrUpdatePath(stub);
        }
    }

    private static ArrayList<String> headers(ArrayList<ListItemWithImgAndSubline> items) {
        ArrayList<String> h = new ArrayList<>();
        // Each header becomes its name plus its subitemcount, for example "2023  March 16". Plain
        // path rows are skipped.
        for (ListItemWithImgAndSubline item : items) if (item.isHeader) h.add(item.name + " " + item.subitemcount);
        return h;
    }

    @Test
    public void groupsByMonthAndFiltersTheImported() {
        PathDao dao = new PathDao(LoggerDatabase.getInstance(RuntimeEnvironment.getApplication()));
        add(dao, 2023, 2, 16, false);   // March: 15 or more form a group of their own
        add(dao, 2023, 1, 2, false);    // February and January: too few, joined
        add(dao, 2023, 0, 1, true);
        add(dao, 2022, 11, 3, true);    // a group never spans two years
        ArrayList<ListItemWithImgAndSubline> all = new SqlDataProvider(RuntimeEnvironment.getApplication(), null).loadInBackground();
        ArrayList<String> expected = new ArrayList<>();
        expected.add("2023  March 16");
        expected.add("2023  January & February 3");
        expected.add("2022  December 3");
        assertEquals(expected, headers(all));
        // Every stub is a row and every header adds one more row: 22 stubs plus 3 headers give 25,
        // written here as 4 + 22 - 1.
        assertEquals(4 + 22 - 1, all.size());

        Bundle onlyImported = new Bundle();
        // With this flag only the four imported stubs remain, so January's single stub no longer
        // joins February's two and gets a header of its own.
        onlyImported.putBoolean(SqlDataProvider.FILTER_ARG_ONLY_IMPORTED, true);
        ArrayList<ListItemWithImgAndSubline> imported = new SqlDataProvider(RuntimeEnvironment.getApplication(), onlyImported).loadInBackground();
        expected.clear();
        expected.add("2023  January 1");
        expected.add("2022  December 3");
        assertEquals(expected, headers(imported));
    }
}
