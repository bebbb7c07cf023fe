/*
 * Stand-in for Tasker's TaskerIntent helper (not served by a registry), with the member the app
 * calls. It reads the task names from Tasker's tasks content provider; without Tasker that
 * provider is absent and the answer is null.
 */
package net.dinglisch.android.tasker;

import android.database.Cursor;
import android.net.Uri;

import com.ixvolor.BaseApp;

import java.util.ArrayList;

public class TaskerIntent {
    private static final Uri TASKS_URI = Uri.parse("content://net.dinglisch.android.tasker/tasks");

    /** Element 0: the names to show, element 1: the values to store; both start with a "none" entry. */
    public static Object[] getTaskTasksNames() {
        ArrayList<String> names = new ArrayList<>();
        try (Cursor c = BaseApp.getAppContext().getContentResolver().query(TASKS_URI, null, null, null, null)) {
            if (c == null)
                return null;
            int col = c.getColumnIndex("name");
            while (c.moveToNext())
                names.add(c.getString(col));
        } catch (RuntimeException e) {
            return null;
        }
        names.add(0, "");
        String[] values = names.toArray(new String[0]);
        String[] labels = values.clone();
        labels[0] = "-";
        return new Object[]{labels, values};
    }
}
