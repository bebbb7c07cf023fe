/*
 * Shows the stored paths, or in location mode the stored single locations, as a sectioned list
 * hosted by PathManagerListFragment, and runs the actions picked from the options menu or from a
 * row's popup menu. Each row view carries its file, name, stub and row number as view tags; a
 * handler climbs from the clicked view to that row with getRowView and then loads the path or
 * record from the file. Slow work runs on AsyncTasks or CancelableThreads behind a progress dialog
 * and hands its result to GPSLoggerCore, often finishing the activity so the map can show it.
 * Navigation and clamping reduce a path to at most 50 waypoints, ask ORSGateway for a route and
 * may send one corrected second request. The static mInstance, set only while the activity is
 * resumed, lets the database sync and thumbnail tasks refresh the list while it is visible.
 */
package com.ixvolor.gpslogger;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolor.BaseActivity;
import com.ixvolor.BaseActivityLockCheckerApi26;
import com.ixvolor.BaseApp;
import com.ixvolor.CancelableThread;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Lap;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.db.LoggerDatabase;
import com.ixvolor.gpslogger.data.db.PathDao;
import com.ixvolor.gpslogger.data.projection.MGRSProjection;
import com.ixvolor.gpslogger.data.projection.UTMProjection;
import com.ixvolor.gpslogger.data.projection.ZonedUTMProjection;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.exporter.Exporter;
import com.ixvolor.gpslogger.exporter.Gpx1dot1Exporter;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.gui.GenericDialog;
import com.ixvolor.gpslogger.gui.GenericProgressSimple;
import com.ixvolor.gpslogger.gui.ListItemWithImgAndSubline;
import com.ixvolor.gpslogger.gui.PathStub;
import com.ixvolor.gpslogger.gui.TextLineViewProvider;
import com.ixvolor.gpslogger.gui.WhatsHipView;
import com.ixvolor.gpslogger.io.BackupRestoreService;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.MySimpleFileChooser;
import com.ixvolor.gpslogger.io.ORSGateway;
import com.ixvolor.gpslogger.io.OkHttpClientFactory;
import com.ixvolor.gpslogger.io.SqlDataProvider;
import com.ixvolor.gpslogger.io.mail.GMailGateway;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.parser.JSONPathConverter;
import com.ixvolor.gpslogger.tasks.ProgressableAsyncTask;
import com.ixvolor.gpslogger.tasks.UploadUtil;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the recorded and imported paths (or the saved locations) and offers
 * the actions that can be applied to them.
 */
public class PathManagerActivity extends BaseActivity {

    // ***************************************
    // Private statics
    // ***************************************
    private static final int MENU_IMPORT = Menu.FIRST + 9;
    /**
     * Options menu ids are offsets from Menu.FIRST. They only have to differ from each other,
     * because onOptionsItemSelected switches on them and the three filter ids share one submenu
     * with the other items.
     */
    private static final int MENU_IMPORT_PUSH = Menu.FIRST + 14;
    private static final int MENU_UPDATETHUMBS = Menu.FIRST + 19;
    private static final int MENU_SYNC = Menu.FIRST + 18;
    private static final int MENU_CREATELOCATION = Menu.FIRST + 4;
    private static final int MENU_FILTER_ALL = Menu.FIRST + 79;
    private static final int MENU_FILTER_IMPORTED = Menu.FIRST + 80;
    private static final int MENU_FILTER_LOGGED = Menu.FIRST + 81;
    private static final int MENU_BULKGPXEXPORT = Menu.FIRST + 98;
    private static final int MENU_SETTINGS = Menu.FIRST + 99;

    private static final String LOG_TAG = "PathManager";
    // ***************************************
    // Private fields
    // ***************************************
    private BroadcastReceiver mScreenStateReceiver;

    /**
     * Shared preferences singleton. It is read for confirmation flags, navigation profiles, clamp
     * settings, auto start lists and the location projection type.
     */
    private Preferences _prefs = Preferences.getInstance();
    /**
     * Assigned only when onCreate adds a new list fragment. Every use in this class checks it for
     * null first, because it is also reached from posted runnables and from the static sync and
     * thumbnail tasks.
     */
    protected PathManagerListFragment listFragmemnt = null;

    /**
     * Set in onCreate. onCreateOptionsMenu reads its current record and many handlers call into
     * it, so it must be assigned before the menu is built or any row action runs; the activity
     * lifecycle gives that order.
     */
    private GPSLoggerCore _logger = null;

    /**
     * Set on the UI thread when a thumbnail batch starts and cleared at the end of the background
     * work, so a second tap on the menu item while a batch runs returns at once instead of
     * starting a parallel batch.
     */
    private boolean thumbGenIsRunnung;

    /**
     * True when the launching intent has the locationManagerMode extra. It switches the title, the
     * menus, the fragment arguments and whether a row file is read as a single Record or as a
     * Path.
     */
    private boolean locManagerMode = false;

    /**
     * True between onResume and onPause. The static tasks read it through mInstance so that they
     * only reload or scroll a list the user can see.
     */
    private boolean isVisible = false;

    /**
     * Points at the resumed instance and is cleared in onPause. Static code such as
     * checkAllFilesInDb and the thumbnail task uses it to reach the list fragment without holding
     * on to a paused activity.
     */
    private static PathManagerActivity mInstance;

    /**
     * Delay in milliseconds before the second, header-seeking scroll in expandOrCollapseInt. It is
     * reset to 500 on every resume and lowered to 205 after the first delayed scroll has run.
     */
    private int mScrollDelay = 500;

    private final int EXPORT_GPX = 0;
    private final int EXPORT_KML = 1;
    private final int EXPORT_CSV = 2;
    private final int EXPORT_FIT = 3;
    private final int EXPORT_GPXALL = 4;
    private final int EXPORT_GPXFIXEDINTERVAL = 5;
    private final int EXPORT_GPL = 6;
    private final int EXPORT_UUIDCSV = 7;
    private final int EXPORT_JSON = 8;
    private final int EXPORT_NMEATXT = 9;

    // ***************************************
    // Public methods
    // ***************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The super result is returned unchanged. The items below are only added, and the two
        // branches never both run, so location mode shows just the create item.
        boolean toReturn = super.onCreateOptionsMenu(menu);
        if (locManagerMode) {
            menu.add(0, MENU_CREATELOCATION, 0,
                    getText(R.string.pm_menu_createLocation));
        } else {
            // Importing through the file chooser is left out on SDK30 builds as reported by
            // IOUtils.
            if(! IOUtils.isSDK30Build()) {
                menu.add(0, MENU_IMPORT, 0, getText(R.string.pm_menu_import));
            }
            // Importing from push needs a current record from the logger, so the item is only
            // added once the logger has one.
            if (_logger._currentRecord != null) {
                menu.add(0, MENU_IMPORT_PUSH, 0,
                        getText(R.string.pm_menu_import_push));
            }

            menu.add(0, MENU_UPDATETHUMBS, 0,
                    getText(R.string.pm_menu_generateThumbs));

            menu.add(0, MENU_SYNC, 0, getText(R.string.pm_menu_sync));

            menu.add(0, MENU_BULKGPXEXPORT, 0, getText(R.string.pm_menu_bulkexport));

            // The three filter entries lead to reloadAllData with null for all paths, Boolean.TRUE
            // for imported ones and Boolean.FALSE for recorded ones.
            SubMenu filterMenu = menu.addSubMenu(R.string.pm_menu_filter);
            filterMenu.add(0, MENU_FILTER_ALL, 0, R.string.pm_menu_filter_all);
            filterMenu.add(0, MENU_FILTER_IMPORTED, 0,
                    R.string.pm_menu_filter_imported);
            filterMenu.add(0, MENU_FILTER_LOGGED, 0,
                    R.string.pm_menu_filter_recorded);

            menu.add(0, MENU_SETTINGS, 0, getText(R.string.menu_settings));
        }

        return toReturn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true. An unknown id falls through to false, so the click is left
        // to other handlers.
        switch (item.getItemId()) {
            case MENU_IMPORT:
                importFileFromFs();
                return true;
            case MENU_IMPORT_PUSH:
                importFromPush();
                return true;
            case MENU_UPDATETHUMBS:
                updateAllThumbs();
                return true;
            case MENU_SYNC:
                // The sync runs on a thread pool AsyncTask. This toast marks the start, and the
                // task shows its own toast when it finishes.
                Toast.makeText(this, R.string.pm_syncdata_start,
                        Toast.LENGTH_SHORT).show();
                checkAllFilesInDb(_logger, this);
                return true;
            case MENU_FILTER_ALL:
                if (listFragmemnt != null) {
                    // The expanded section index goes back to 0 before the reload, so
                    // expandOnResume opens the first section of the newly filtered list once
                    // afterDataLoadedCompleted runs.
                    mExpandedHeaderIndex = 0;
                    listFragmemnt.reloadAllData(null);
                }
                return true;
            case MENU_FILTER_IMPORTED:
                if (listFragmemnt != null) {
                    mExpandedHeaderIndex = 0;
                    listFragmemnt.reloadAllData(Boolean.TRUE);
                }
                return true;
            case MENU_FILTER_LOGGED:
                if (listFragmemnt != null) {
                    mExpandedHeaderIndex = 0;
                    listFragmemnt.reloadAllData(Boolean.FALSE);
                }
                return true;
            case MENU_SETTINGS:
                // Opens the general settings fragment directly, without the header list. The
                // SCROLL_TO_BOTTOM extra is passed on for SettingsActivity to read.
                Intent intent2 = new Intent(this, SettingsActivity.class);
                intent2.setPackage(getPackageName());
                intent2.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        SettingsActivity.Settings01General02.class.getName());
                intent2.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                intent2.putExtra("SCROLL_TO_BOTTOM", true);
                startActivity(intent2);
                return true;
            case MENU_CREATELOCATION:
                createLocation();
                return true;
            case MENU_BULKGPXEXPORT:
                doBulkGpxExport();
                return true;
        }
        return false;
    }

    /**
     * Shows an info dialog first and runs the export only from its confirm callback. There the
     * storage permission check can still stop it; otherwise BackupRestoreService is started with
     * mode bulkexport and does the work outside this activity.
     */
    private void doBulkGpxExport() {
        GenericConfirm.getInstance().Info(this, R.string.backup_bulk,
                R.string.backup_bulk_start,
                () -> {
                    if (!BaseActivity.checkFileSystemAccessPermission(PathManagerActivity.this)) {
                        return;
                    }

                    Intent intent = new Intent(PathManagerActivity.this, BackupRestoreService.class);
                    intent.setPackage(getPackageName());
                    intent.putExtra("mode", "bulkexport");
                    PathManagerActivity.this.startService(intent);
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The logger must be fetched before anything else here, since menu creation and the row
        // handlers use it.
        _logger = GPSLoggerCore.getInstance();

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Only the presence of the extra matters; its value is never read.
        if (getIntent().hasExtra("locationManagerMode")) {
            setTitle(R.string.locManagerTitle);
            locManagerMode = true;
        } else {
            setTitle(R.string.pathManagerTitle);
        }

        FragmentManager fragmentManager = getFragmentManager();
        // A fragment is added only when the content slot is empty. After the activity is recreated
        // the existing fragment stays and no second list is stacked on top of it.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            listFragmemnt = new PathManagerListFragment();

            if (locManagerMode) {
                Bundle b = new Bundle();
                b.putBoolean("locationManagerMode", true);
                listFragmemnt.setArguments(b);
            }
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, listFragmemnt).commit();
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        // Reloads the full, unfiltered list on ACTION_USER_PRESENT, which the platform sends when
        // the user unlocks the device. Any exception inside onReceive is swallowed.
        mScreenStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                        if (listFragmemnt != null) {
                            listFragmemnt.reloadAllData(null);
                        }
                    }
                } catch (Throwable th) {
                }
            }
        };

        // On SDK 26 and later the receiver is registered with the RECEIVER_EXPORTED flag; older
        // versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiver(mScreenStateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mScreenStateReceiver, filter);
        }

        // Lock screen handling: SDK 26 and later delegate to BaseActivityLockCheckerApi26, SDK 16
        // to 25 set FLAG_DISMISS_KEYGUARD, and a failure there is ignored.
        if (Build.VERSION.SDK_INT >= 26) {
            BaseActivityLockCheckerApi26.checkLockedApi26(this, true);
        } else if (Build.VERSION.SDK_INT >= 16) {
            try {
                getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            } catch (Throwable th) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering is wrapped so that an error, for example a receiver that is no longer
        // registered, can never skip super.onDestroy.
        try {
            if (mScreenStateReceiver != null) {
                unregisterReceiver(mScreenStateReceiver);
            }
        } catch (Throwable th) {
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Publishes this instance for the static tasks. It is cleared again in onPause, so the
        // static code only ever reaches a resumed activity.
        mInstance = this;
        isVisible = true;

        if (listFragmemnt != null) {
            // The fragment's load flag is set before the reload. The fragment's reload is then
            // expected to end in afterDataLoadedCompleted, which restores the expanded section.
            listFragmemnt.mLoadCompled = true;
            listFragmemnt.reloadAllData(null);
        }

        // Each resume starts again with the longer first scroll delay.
        mScrollDelay = 500;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        mInstance = null;
    }

    /**
     * Runs once the list data is loaded. It first re-expands the remembered section, then rebuilds
     * rowCache from the adapter so the thumbnail task can find rows by file name, and finally
     * posts the hint sequence.
     */
    public void afterDataLoadedCompleted() {
        expandOnResume();
        updateRowCache();

        if (listFragmemnt != null && listFragmemnt.getListView() != null) {
            // The hints start 750 ms later so the list has time to lay out. The runnable checks
            // the fragment and list again, because either can be gone by then, and swallows all
            // exceptions.
            listFragmemnt.getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (listFragmemnt != null
                                && listFragmemnt.getListView() != null) {
                            View rootView = listFragmemnt.getView()
                                    .getRootView();
                            if (rootView != null) {
                                // The four arrays are read in parallel by index: view 0
                                // (list_image1) gets the info title, text and id, view 1
                                // (list_image0) the navigation ones, and view 2 (list_image2) the
                                // more ones.
                                View[] huBriefInfo = {
                                        rootView.findViewById(
                                                R.id.list_image1),
                                        rootView.findViewById(
                                                R.id.list_image0),
                                        rootView.findViewById(
                                                R.id.list_image2) };
                                String[] huTitle = { getString(R.string.pmttTitleInfo),
                                        getString(R.string.pmttTitleNav),
                                        getString(R.string.pmttTitleMore) };
                                String[] huText = { getString(R.string.pmttTextInfo),
                                        getString(R.string.pmttTextNav),
                                        getString(R.string.pmttTextMore) };
                                String[] huIds = { "PATHMANAGERINFO",
                                        "PATHMANAGERNAV", "PATHMANAGERMORE" };

                                // The sequence is attached to the fragment's root view as a
                                // ViewGroup and gets the preferences singleton.
                                WhatsHipView.WhatsHipViewSequence wh = new WhatsHipView.WhatsHipViewSequence(
                                        getApplicationContext(),
                                        (ViewGroup) listFragmemnt.getView()
                                                .getRootView(),
                                        Preferences.getInstance());
                                wh.setInfos(huBriefInfo, huTitle, huText, huIds)
                                        .showNext();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }, 750L);
        }
    }

    /**
     * Climbs from the clicked view through its parents until one carries the row-number tag, for
     * example from a button inside a row layout up to the row itself. It returns null when the
     * chain reaches a parent that is not a View, so every caller checks for null.
     */
    private View getRowView(View v) {
        while (v != null && v.getTag(R.id.pathman_list_rownumber) == null) {
            ViewParent parentView = v.getParent();
            v = parentView instanceof View ? (View) parentView : null;
        }
        return v;
    }

    /**
     * Builds a detail dialog for the row. The file is loaded and the content view is built in the
     * background, and the dialog opens in onPostExecute.
     */
    public void showInfo(View view) {
        final View rowView = getRowView(view);
        // Rows without a name tag, such as section headers, are ignored.
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }

        final GenericProgressSimple prog = new GenericProgressSimple(this);

        final File f = (File) rowView.getTag(R.id.pathman_file);
        final String name = (String) rowView.getTag(R.id.pathman_name);

        // The task returns a two-element array: a Boolean saying whether the data was usable, and
        // the detail view or null.
        AsyncTask<Void, Void, Object[]> aTask = new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... v) {
                boolean checkOk = false;
                View container = null;
                if (locManagerMode) {
                    Record r = _logger.loadRecord(f);
                    if (r != null) {
                        container = generateDetailView(r, f);
                        checkOk = true;
                    }
                } else {
                    Path a = Path.loadFromFs(f);
                    // A path is only usable if it loaded and holds at least one record; a location
                    // only has to load.
                    checkOk = a != null && a.getCount() > 0;
                    if (checkOk) {
                        container = generateDetailView(a, f);
                    }
                }
                return new Object[] { new Boolean(checkOk), container };
            }

            @Override
            protected void onPostExecute(Object[] args) {
                try {
                    prog.dismiss();
                    Object o = args[0];
                    // Anything other than Boolean.TRUE in slot 0 gives the empty toast that
                    // matches the mode, and no dialog is shown.
                    if (!(o instanceof Boolean) || ((Boolean) o) == false) {
                        if (locManagerMode) {
                            _logger.showToast(getText(R.string.locisempty), Toast.LENGTH_LONG);
                        } else {
                            _logger.showToast(getText(R.string.pathisempty), Toast.LENGTH_LONG);
                        }
                        return;
                    }

                    // The dialog title is the row name captured before the task started, and the
                    // body is the view built in doInBackground.
                    GenericConfirm.getInstance().Info(PathManagerActivity.this,
                            name, (View) args[1], null);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "" + e.getMessage());
                }
            }
        };
        // The task starts before the progress dialog is shown. This is still in order, because
        // onPostExecute runs on the UI thread only after this method returns, so dismiss always
        // comes after show.
        aTask.execute();
        prog.setCancelable(false);
        prog.setTitle(getText(R.string.loadingPathDetails));
        prog.setMessage(getText(R.string.loadingPathProgressMsg));
        prog.show();
    }

    /**
     * Asks for a new name, prefilled with the current one, and stores it either in the location
     * record or in the path header, then updates the row in place.
     */
    public void editPathOrLocationName(View view) {
        final View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }
        final File f = (File) rowView.getTag(R.id.pathman_file);
        String pText = (String) rowView.getTag(R.id.pathman_name);
        // The row number is kept so the adapter row can be updated without reloading the whole
        // list.
        final int row = ((Integer) rowView.getTag(R.id.pathman_list_rownumber))
                .intValue();

        CharSequence cTitle;
        CharSequence cMsg;
        if (locManagerMode) {
            cTitle = getText(R.string.pm_editLocQ);
            cMsg = getText(R.string.pm_editLocM);
        } else {
            cTitle = getText(R.string.pm_editPathQ);
            cMsg = getText(R.string.pm_editPathM);
        }

        GenericConfirm
                .getInstance()
                .Input(this,
                        cTitle,
                        cMsg,
                        new GenericConfirm.GenricConfirmInputConsumer() {
                            // setData keeps only String input. A dialog that delivers anything
                            // else leaves inputData null, and run then does nothing.
                            private String inputData = null;

                            @Override
                            public void setData(Object inputData) {
                                if (inputData instanceof String) {
                                    this.inputData = (String) inputData;
                                }
                            }

                            @Override
                            public void run() {
                                if (this.inputData != null) {
                                    if (locManagerMode) {
                                        // The old location file is deleted first and the renamed
                                        // record is then saved through saveRecord with a null
                                        // second argument.
                                        Record r = _logger.loadRecord(f);
                                        if (r != null) {
                                            r.setName(this.inputData);

                                            IOUtils.deleteFile(f);
                                            _logger.saveRecord(r, null);
                                        }
                                    } else {
                                        // Only the path header is loaded and renamed; saving
                                        // happens asynchronously in the logger, so the file can
                                        // still hold the old name for a moment after the row shows
                                        // the new one.
                                        Path pathHeader = Path.loadFromFs(f);
                                        if (pathHeader != null) {
                                            pathHeader.setName(this.inputData);
                                            _logger.savePathAfterEditPathNameOrNotesAsync(pathHeader);
                                        }
                                    }
                                    // The row is updated directly with the new text instead of
                                    // reloading all data.
                                    if (listFragmemnt != null
                                            && listFragmemnt.mAdapter != null) {
                                        listFragmemnt.mAdapter.updateRow(row,
                                                this.inputData);
                                    }
                                }
                            }
                        }, null, pText);
    }

    /**
     * Edits the multi-line note of a path. The path is loaded synchronously before the dialog
     * opens, and if it fails to load no dialog appears.
     */
    public void editPathNote(View view) {
        View row = getRowView(view);
        if (row == null || row.getTag(R.id.pathman_name) == null) {
            return;
        }
        final File f = (File) row.getTag(R.id.pathman_file);
        final PathStub pStub = (PathStub) row.getTag(R.id.pathman_stub);
        final int rowIndex = ((Integer) row.getTag(R.id.pathman_list_rownumber))
                .intValue();
        final Path thePathToEdit = Path.loadFromFs(f);
        if (thePathToEdit != null) {
            CharSequence cTitle;
            CharSequence cMsg;
            cTitle = getText(R.string.pm_editNoteQ);
            cMsg = getText(R.string.pm_editNoteM);
            GenericConfirm
                    .getInstance()
                    .InputMulti(this,
                            cTitle,
                            cMsg,
                            new GenericConfirm.GenricConfirmInputConsumer() {
                                private String inputData = null;

                                @Override
                                public void setData(Object inputData) {
                                    if (inputData instanceof String) {
                                        this.inputData = (String) inputData;
                                    }
                                }

                                @Override
                                public void run() {
                                    // Non-blank input becomes the new note and is saved. Blank or
                                    // whitespace-only input clears an existing note, and if there
                                    // was no note nothing is saved.
                                    if (this.inputData != null
                                            && this.inputData.trim().length() > 0) {
                                        thePathToEdit.setNote(this.inputData);

                                        _logger.savePathAfterEditPathNameOrNotesAsync(thePathToEdit);
                                    } else if(thePathToEdit.getNote() != null) { //cleanup inputData
                                        this.inputData = null;
                                        thePathToEdit.setNote( this.inputData );
                                        _logger.savePathAfterEditPathNameOrNotesAsync(thePathToEdit);
                                    }
                                    // The stub kept on the row gets the same value, so the updated
                                    // row shows the note without reloading the list.
                                    pStub.note = this.inputData;
                                    if (listFragmemnt != null
                                            && listFragmemnt.mAdapter != null) {
                                        listFragmemnt.mAdapter.updateRow(
                                                rowIndex, pStub);
                                    }
                                }

                            }, null, thePathToEdit.getNote());
        }
    }

    /**
     * Deletes the row's file, asking first when the confirm-delete preference is on.
     */
    public void delete(View view) {
        final View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }
        final File f = (File) rowView.getTag(R.id.pathman_file);
        String pText = (String) rowView.getTag(R.id.pathman_name);
        final PathStub stub = (PathStub) rowView.getTag(R.id.pathman_stub);
        final int row = ((Integer) rowView.getTag(R.id.pathman_list_rownumber))
                .intValue();

        // With the preference off, deletePath runs at once without any dialog.
        if (_prefs.getBoolean(R.string.PKEY_CONFIRMDELETE,
                R.string.DVAL_CONFIRMDELETE)) {
            String msg;
            if (locManagerMode) {
                // The row name is put into the localized question through String.format.
                msg = String.format(getText(R.string.pm_deleteLocQ)
                        .toString(), pText);
            } else {
                msg = String.format(getText(R.string.pm_deletePathQ)
                        .toString(), pText);
            }

            GenericConfirm.getInstance().Confirm(this, msg, new Runnable() {
                @Override
                public void run() {
                    deletePath(f, stub, row);
                }
            });
        } else {
            deletePath(f, stub, row);
        }
    }

    private void copy(Object[] src, Object[] dest, int pos) {
        System.arraycopy(src, 0, dest, 0, pos);
        System.arraycopy(src, pos + 1, dest, pos, src.length - pos - 1);
    }

    /**
     * Deletes in a fixed order: the file on storage, then the adapter row, then the database entry
     * when a stub exists. A row without a stub only loses its file and list row.
     */
    private void deletePath(File key, PathStub stub, int row) {
        IOUtils.deleteFile(key);

        if (listFragmemnt != null && listFragmemnt.mAdapter != null) {
            listFragmemnt.mAdapter.deleteRow(row);
        }
        if(stub != null) {
            PathDao.deletePath(this, stub);
        }
    }

    /**
     * Request code for the import chooser. It is checked first in onActivityResult, and because
     * 4712 is not a multiple of 42 it can never match a document-picker code built from
     * FILE_CHOOSER_SDK30.
     */
    private static final int FILE_CHOOSER = 4712;
    /**
     * Multiplier for the document-picker request codes: a key from SDK30_FILE_CHOOSER_CACHE times
     * 42.
     */
    private static final int FILE_CHOOSER_SDK30 = 0x2A;
    /**
     * Maps the random key of a pending document-picker request to the absolute path of the file to
     * copy. onActivityResult divides the request code by 42 to find the entry again.
     */
    private final HashMap<Integer,String> SDK30_FILE_CHOOSER_CACHE = new HashMap<>();

    private void copyFileToOtherLocation(File srcFile) {
        try {
            Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            createIntent.addCategory(Intent.CATEGORY_OPENABLE);
            createIntent.setType("application/octet-stream");
            createIntent.putExtra(Intent.EXTRA_TITLE, srcFile.getName());
            // the random key is encoded into the request code and resolved again in onActivityResult
            int rand = (int )(Math.random()*1560);
            SDK30_FILE_CHOOSER_CACHE.put( rand, srcFile.getAbsolutePath() );
            // The key is in 0..1559, so the largest request code is 1559 * 42 = 65478, which still
            // fits in 16 bits. For example key 37 gives request code 1554, and 1554 / 42 gives
            // back 37.
            startActivityForResult(createIntent, rand*FILE_CHOOSER_SDK30);
        } catch (Throwable ignore) {
            // If no document picker can be started, or anything else fails, the error is swallowed
            // and the export simply stays in its original place.
            if (ignore instanceof ActivityNotFoundException) {
            }
        }
    }

    /**
     * Exports the row's path in the given format and mails it as an attachment. Nothing happens
     * without file-system permission.
     */
    public void email(View view, int type) {
        if (BaseActivity.checkFileSystemAccessPermission(this)) {
            try {
                final View rowView = getRowView(view);
                if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
                    return;
                }

                String gMailUserBlackBerry = _prefs.getString(
                        R.string.PKEY_GMAILUSER_BB, "");
                String gMailUser = _prefs.getString(R.string.PKEY_GMAILUSER, "");
                // At least one of the two mail account preferences must be set; otherwise a toast
                // asks for the token and no export starts.
                if (TextUtils.isEmpty(gMailUserBlackBerry)
                        && TextUtils.isEmpty(gMailUser)) {
                    _logger.showToast(getText(R.string.needGMailToken), Toast.LENGTH_LONG);
                    return;
                }

                final File f = (File) rowView.getTag(R.id.pathman_file);
                String pName = (String) rowView.getTag(R.id.pathman_name);

                // The worker creates its progress dialog in its constructor; it is shown right
                // after execute, and the worker's onPostExecute hides it later.
                ExportEmailWorker t = new ExportEmailWorker(type, f, pName);
                t.execute();
                t.prog.show();
            } catch (Exception e) {
                Log.d(LOG_TAG, "", e);
            }
        }
    }

    /**
     * Exports the row's path to a file in the given format, using the same type numbers as
     * AbstractExportWorker. Nothing happens without file-system permission.
     */
    public void export(View view, int type) {
        if (BaseActivity.checkFileSystemAccessPermission(this)) {
            try {
                final View rowView = getRowView(view);
                if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
                    return;
                }

                final File f = (File) rowView.getTag(R.id.pathman_file);
                String pName = (String) rowView.getTag(R.id.pathman_name);

                ExportFileWorker t = new ExportFileWorker(type, f, pName);
                t.execute();
                t.prog.show();
            } catch (Exception e) {
                Log.d(LOG_TAG, "", e);
            }
        }
    }

    /**
     * Entry point for forward navigation along a row.
     */
    public void loadNaviPath(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }

        final File f = (File) rowView.getTag(R.id.pathman_file);
        if (f == null) {
            return;
        }
        // In location mode the profile menu always appears, since a location has no recorded path
        // of its own to follow.
        if (locManagerMode == true) {
            showNaviPathMenu(view, f, false);
            return;
        }

        PathStub stub = (PathStub) rowView.getTag(R.id.pathman_stub);
        if (stub != null) {
            // A path that already carries turn information, or any path while offline, is loaded
            // as recorded. Otherwise the profile menu lets the user pick a routing profile.
            if (stub.turnInfo || !isOnline()) {
                loadNaviPath(f, false, null);
            } else {
                showNaviPathMenu(view, f, false);
            }
        } else {
            loadNaviPath(f, false, null);
        }
    }

    /**
     * Reverse navigation. Unlike forward navigation the turn-info flag is not checked: with a stub
     * and a network the profile menu appears; otherwise the recorded path is inverted and loaded.
     */
    public void loadNaviPathReverse(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }

        final File f = (File) rowView.getTag(R.id.pathman_file);

        PathStub stub = (PathStub) rowView.getTag(R.id.pathman_stub);
        if (stub != null) {
            if (isOnline()) {
                showNaviPathMenu(rowView, f, true);
            } else {
                loadNaviPath(f, true, null);
            }
        } else {
            loadNaviPath(f, true, null);
        }
    }

    /**
     * Loads a path or location for navigation. A null profile means the recorded geometry is used
     * as is; a profile name sends it to routing. The method always returns true.
     */
    private boolean loadNaviPath(final File f, final boolean inverse,
                                 final String profile) {
        if (f == null) {
            return true;
        }
        if (locManagerMode == true) {
            final Record r = _logger.loadRecord(f);
            if (r != null) {
                // With a known current position, a route is requested from that position to the
                // location. The handler installs the route and finishes the activity.
                if (_logger._currentRecord != null) {
                    final ORSGateway.PathHandler l = new ORSGateway.PathHandler() {
                        @Override
                        public void handlePath(Path a) {
                            _logger.setNavigationPath(a);
                            finish();
                        }
                    };
                    ORSGateway.requestNavigationPath(
                            profile,
                            l,
                            (Runnable) null,
                            _logger._currentRecord.getLatitude(),
                            _logger._currentRecord.getLongitude(),
                            r.getLatitude(),
                            r.getLongitude());
                } else {
                    // Without a current position the location becomes the direction target instead
                    // of a route.
                    _logger.setCurrentDirectionRecord(r);
                    finish();
                }
            }
        } else {
            // The path is loaded off the UI thread. The progress dialog's cancel callback sets
            // canceled, which this thread and the route handler check.
            final CancelableThread t = new CancelableThread("" +
                    "NavPathLoadingThread [" + f.getName() + "]") {
                @Override
                public void run() {
                    try {
                        // Existing extra paths are cleared before the navigation path is loaded.
                        _logger.deleteAllExtraPaths();
                        // The two load flags depend on whether a routing profile is given.
                        Path a = Path.loadFromFs(f, profile != null, profile == null);
                        // An empty or unreadable path only hides the progress dialog; no message
                        // is shown here.
                        if (a == null || a.getCount() <= 0) {
                            hideProgress();
                            return;
                        }

                        if (profile == null) {
                            if (!canceled) {
                                if (a == null) {
                                    hideProgress();
                                } else {
                                    // For reverse navigation without routing, the loaded path is
                                    // inverted before it is handed to setLoadNaviPathInt.
                                    if (inverse) {
                                        a = a.invert();
                                    }
                                    setLoadNaviPathInt(a);
                                }
                            }
                            return;
                        } else {
                            // With a profile, the route request goes on from this worker thread;
                            // its handler later calls setLoadNaviPathInt or
                            // handleRouteRequestError.
                            requestRoute(a, profile, this, inverse, null);
                        }
                    } catch (Throwable th) {
                        hideProgress();
                    }

                }
            };
            showProgress(getText(R.string.loadingPathNaviProgressTitle),
                    getText(R.string.loadingPathProgressMsg),
                    new Runnable() {
                        @Override
                        public void run() {
                            t.canceled = true;
                        }
                    });
            t.start();
        }
        return true;
    }

    /**
     * Common end point for navigation loads. It hides progress first, shows the empty toast for a
     * null or empty path, and otherwise hands the path to the logger as the navigation path and
     * finishes.
     */
    private void setLoadNaviPathInt(Path p) {
        hideProgress();
        if (p == null || p.getCount() <= 0) {
            _logger.showToast(getText(R.string.pathisempty), Toast.LENGTH_LONG);
            return;
        }
        _logger.setNavigationPath(p);
        finish();
    }

    /**
     * Clamps the row's path onto a road route. The profile comes from the clamp preference, or
     * from the navigation profile when that preference is DEFAULT.
     */
    private void clamp(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }
        final File f = (File) rowView.getTag(R.id.pathman_file);
        String profile = _prefs.getString(R.string.PKEY_GPXEXPORTCLAMPNAVIPROFILE,
                R.string.DVAL_GPXEXPORTCLAMPNAVIPROFILE);
        if (profile.equals("DEFAULT")) {
            profile = _prefs.getStringFromProfile(R.string.PKEY_NAVIGATIONPROFILE,
                    R.string.DVAL_NAVIGATIONPROFILE);
        }
        clamp(f, profile);
    }

    /**
     * Runs the clamp on a CancelableThread: load the path, request a road route for a reduced set
     * of its points, then build, save and offer the clamped path through ClampResultRunnable.
     */
    private void clamp(final File f, final String profile) {
        if (f == null || profile == null) {
            return;
        }
        final CancelableThread t = new CancelableThread("" +
                "ClampPathLoadingThread [" + f.getName() + "]") {
            @Override
            public void run() {
                _logger.deleteAllExtraPaths();
                // The static smoothing flag is off only for this load, so the clamp input is read
                // without GPS elevation smoothing, and it is set back to true right after.
                Path.SMOOTHGPSELEVATION = false;
                Path a = Path.loadFromFs(f);
                Path.SMOOTHGPSELEVATION = true;
                if (a == null || a.getCount() <= 0) {
                    hideProgress();
                    return;
                }
                // The start time is captured here so the callback can log how long the route
                // request took.
                final long ts = System.currentTimeMillis();
                final ClampResultRunnable clampResultRunnable = new ClampResultRunnable() {
                    @Override
                    public void run(Path originalPath, Path r, String url) {
                        try {
                            Log.d("CLAMP", "route request took: "+(System.currentTimeMillis()-ts)+"ms");

                            File ff = null;
                            // The fixed-interval preference gives the averaging interval used both
                            // for grouping the original events and for clamping.
                            int avgInterval = Preferences.getInstance().getInt(R.string.PKEY_GPXEXPORTFIXEDINTERVAL, R.string.DVAL_GPXEXPORTFIXEDINTERVAL);
                            Path pathWithAllEINames = originalPath.getAllEventsGroupedAndAvgByIntervalPath(avgInterval);
                            Path clampedPath;
                            // Only the internal subset reads the extra shift, speed-adjust and
                            // speed-smooth settings; other builds clamp with 0 and false.
                            if (_prefs.isInternalSubSet()) {
                                double distShift = _prefs.getDouble(R.string.PKEY_GPXEXPORTCLAMPSHIFT, R.string.DVAL_GPXEXPORTCLAMPSHIFT);
                                if (distShift != 0) {
                                    // A non-zero shift moves the returned route by that distance
                                    // before clamping.
                                    r = r.shift(distShift);
                                }

                                double speedAdjust = _prefs.getDouble(R.string.PKEY_GPXEXPORTCLAMPSPEEDADJUST, R.string.DVAL_GPXEXPORTCLAMPSPEEDADJUST);
                                boolean speedSmooth = _prefs.getBoolean(R.string.PKEY_GPXEXPORTCLAMPSPEEDSMOOTH, R.string.DVAL_GPXEXPORTCLAMPSPEEDSMOOTH);
                                clampedPath = pathWithAllEINames.clampTo(r, speedAdjust, avgInterval, speedSmooth);

                                // The settings become part of the file name. For interval 5, speed
                                // adjust 1.0, smoothing on and shift 2.5 the suffix is
                                // _clamped_(5_1.0_true_2.5); with shift 0 it is
                                // _clamped_(5_1.0_true).
                                String suffix = "_clamped_("+avgInterval+"_"+speedAdjust+"_"+speedSmooth;
                                if(distShift != 0) {
                                    suffix += "_"+distShift+")";
                                } else {
                                    suffix+=")";
                                }

                                ff = saveClampedPath(clampedPath, suffix, url);
                            } else {
                                clampedPath = pathWithAllEINames.clampTo(r, 0, avgInterval, false);
                                ff = saveClampedPath(clampedPath, "_clamped_("+avgInterval+"_0.0_false)", url);
                            }
                            // Progress is hidden before the result dialog. When no file could be
                            // written the user sees no dialog.
                            hideProgress();

                            if (ff != null) {
                                postProcessClamping(clampedPath, pathWithAllEINames, ff);
                            }
                        } catch (Throwable th) {
                            hideProgress();
                        }
                    }

                    // Writes the path as GPX 1.1 to an export file named from the path name plus
                    // the given prefix argument, passing the route request string to the exporter.
                    // It returns the file even when writing failed, and null when no export file
                    // could be created.
                    private File saveClampedPath(Path pathToSave, String prefix, String route) {
                        OutputStream o = null;
                        File ff = null;
                        try {
                            ff = IOUtils.getInstance().getExportFile(pathToSave.getName()+prefix+".gpx");
                            if(ff!=null) {
                                o = IOUtils.getFOS(ff);
                                new Gpx1dot1Exporter().export(pathToSave, null, o, route, false);
                            }
                            if(o != null && ff != null) {
                                o.flush();
                            }
                        } catch (Exception e) {
                            Log.d("CLAMP", "" + e.getMessage(), e);
                        } finally {
                            if (o != null) {
                                try {
                                    o.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                        return ff;
                    }

                    // Reports the written file and offers to load the result: on confirm, the
                    // clamped path becomes the main path and the averaged original is added as an
                    // extra path for comparison.
                    private void postProcessClamping(final Path clampedAndAveragedPath, final Path pathWithAllEIs, final File exportFileGpx) {
                        try {
                            // On SDK30 builds or after the storage move, the confirm also copies
                            // the file through the document picker, unless BaseApp.isBlackBerry is
                            // set.
                            if (IOUtils.isSDK30BuildOrMoveCompleted(_prefs)) {
                                GenericConfirm.getInstance().Confirm(
                                        PathManagerActivity.this,
                                        getText(R.string.pm_exportOkTit),
                                        String.format(getText(R.string.pm_exportOkMsgSdk30).toString(),
                                                exportFileGpx.getAbsolutePath()),
                                        getText(android.R.string.yes),
                                        null,
                                        () -> {
                                            _logger.setPath(clampedAndAveragedPath);
                                            _logger.addExtraPath(pathWithAllEIs);

                                            if (!BaseApp.isBlackBerry) {
                                                copyFileToOtherLocation(exportFileGpx);
                                            }
                                        },
                                        null,
                                        true,
                                        false);
                            } else {
                                GenericConfirm.getInstance().Confirm(
                                        PathManagerActivity.this,
                                        getText(R.string.pm_exportOkTit),
                                        String.format(getText(R.string.pm_exportOkMsg).toString(),
                                                exportFileGpx.getAbsolutePath()),
                                        null,
                                        null,
                                        () -> {
                                            _logger.setPath(clampedAndAveragedPath);
                                            _logger.addExtraPath(pathWithAllEIs);
                                        },
                                        null,
                                        true,
                                        true);
                            }
                        } catch (Exception e) {
                            Log.d(LOG_TAG, "" + e.getMessage());
                        }
                    }
                };
                // The request runs on this worker thread. clampResultRunnable runs later, from the
                // route handler, once an acceptable route has arrived.
                requestClampRoute(clampResultRunnable, a, profile, this, null);
            }
        };
        // Cancelling the progress dialog only sets the flag; the route handler checks it and drops
        // the result.
        showProgress(getText(R.string.clampProgressTitle),
                getText(R.string.clampProgressMsg),
                () -> { t.canceled = true; });
        t.start();
    }

    /**
     * Reduces the path to at most 50 waypoints, requests a route through them and passes the
     * result to callback. orgOriginal is null on the first call and holds the first input path on
     * the one allowed retry.
     */
    private void requestClampRoute(final ClampResultRunnable callback, final Path originalPath,
                                   final String profile, final CancelableThread t, final Path orgOriginal) {
        if (originalPath == null) {
            return;
        }

        List<Point> originalPoints = originalPath.asPointList();
        double epsilon = 0.001;

        // Douglas-Peucker simplification in the point coordinates, starting with a tolerance of
        // 0.001.
        List<Point> simplifiedList = PolylineUtils.simplify(originalPoints, epsilon, true);
        int size = simplifiedList.size();
        int maxSize = 50;

        // The tolerance grows with how far the point count is over the limit. For example 200
        // points give 0.001 * 200 / 50 = 0.004; if that still leaves 80, the next tolerance is
        // 0.004 * 80 / 50 = 0.0064. If a pass does not reduce the count, the count is doubled so
        // the next tolerance grows twice as much and the loop cannot stall.
        while (size > maxSize) {
            epsilon *= (double) size / (double) maxSize;
            simplifiedList = PolylineUtils.simplify(originalPoints, epsilon, true);
            if (size == simplifiedList.size()) {
                size *= 2;
            } else {
                size = simplifiedList.size();
            }
        }

        if (size < maxSize) { //Fill simplified route upto 'maxSize' actual points with more simplified points to keep accuracy
            size = addPointsWhenPossible(originalPath, simplifiedList, size, 8000d);
        }
        // A second pass with a 4000 threshold in the units of Dist.distanceV1. Each pass inserts
        // at most one point, so together they add at most two.
        if (size < maxSize) {
            size = addPointsWhenPossible(originalPath, simplifiedList, size, 4000d);
        }

        List<Point> secondSimpList;
        // The first request corrects the points around sharp turns; the retry shifts points that
        // sit exactly on recorded positions a little along the track.
        if(orgOriginal!=null) {
            secondSimpList = checkSimplifiedList(simplifiedList, originalPath);
        } else {
            secondSimpList = checkForTurns(simplifiedList, originalPath);
        }

        // The request string is built only for the log line and is passed to the callback, which
        // stores it with the exported GPX.
        final StringBuffer urlToRequestAsString = new StringBuffer();
        urlToRequestAsString.append("https://routes.example/directions?a=");

        for(Point p : secondSimpList) {
            urlToRequestAsString.append(p.latitude()).append(",").append(p.longitude()).append(",");
        }

        // The last appended separator is dropped, so 48.1,11.5,48.2,11.6, becomes
        // 48.1,11.5,48.2,11.6.
        urlToRequestAsString.deleteCharAt(urlToRequestAsString.length()-1);

        ORSGateway.JsonRouteHandler l = new ORSGateway.JsonRouteHandler() {
            @Override
            public void handleRouteJson(JSONObject jso) {
                try {
                    // A response that converts to no path only hides the progress dialog.
                    Path a = JSONPathConverter.getPath(jso, false, false, true);
                    if (a == null) {
                        hideProgress();
                        return;
                    }
                    a.navProfileType = profile;
                    // A cancelled clamp stops here, after parsing and before any file is written.
                    if(t.canceled) {
                        return;
                    }
                    Log.d("PathManager_REQ", urlToRequestAsString.toString());
                    // The route is accepted when it has no redundant ways, or when this is already
                    // the retry. The callback then always gets the path the user picked:
                    // orgOriginal on the retry, originalPath on the first request.
                    if (!a.checkForRedundantWays() || orgOriginal != null) {
                        if(orgOriginal != null) {
                            callback.run(orgOriginal, a, urlToRequestAsString.toString());
                        } else {
                            callback.run(originalPath, a, urlToRequestAsString.toString());
                        }
                        return;
                    }
                    // Second and last attempt: the returned route becomes the input, and the
                    // user's path goes along as orgOriginal so the next response is accepted
                    // whatever it contains.
                    requestClampRoute(callback, a, profile, t, originalPath);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "onResponse", e);
                    // A parse failure is reported with no fallback paths, so
                    // handleRouteRequestError only shows the toast and hides progress.
                    handleRouteRequestError(false, null, null, e.getMessage());
                }
            }

            @Override
            public void handleNoRouteFound(String rawResponse) {
                _logger.showToast(getText(R.string.map_no_navi_found), Toast.LENGTH_LONG);
                handleRouteRequestError(false, null, null, rawResponse);
            }
        };

        // Both paths passed to the error handler are null, so a network error also ends with a
        // toast and hidden progress only.
        OkHttpClientFactory.ErrorHandler el = getREL(null, null);

        ORSGateway.requestNavigationPath(true, true,
                profile, l, secondSimpList, el);
    }

    /**
     * Inserts at most one extra waypoint when the list has fewer than 50 points: in the first gap
     * between neighbouring points longer than maxDiff, a record lying between the nearest original
     * records is added, and the new count is returned.
     */
    private int addPointsWhenPossible(Path a, List<Point> simplifiedList, int size, double maxDiff) {
        if(size<50) {
            Point lastPoint = simplifiedList.get(0);
            for(int i=1;i<size;i++) {
                Point simplifiedPoint = simplifiedList.get(i);
                // The gap is measured with Dist.distanceV1 between the previous simplified point
                // and the current one.
                if(Dist.distanceV1(simplifiedPoint.latitude(), simplifiedPoint.longitude(), lastPoint.latitude(),lastPoint.longitude()) > maxDiff) {
                    Record lastRecord = a.getClosestRecord(lastPoint.latitude(), lastPoint.longitude(), 0);
                    // The search for the second nearest record starts at the first record's index,
                    // so the two matches follow the path order.
                    Record simplRecord = a.getClosestRecord(simplifiedPoint.latitude(), simplifiedPoint.longitude(), lastRecord.pathIndex);
                    // A point is inserted only when the two nearest records differ; otherwise the
                    // gap holds no original record to add.
                    if(lastRecord!=null && simplRecord!=null && lastRecord.pathIndex!=simplRecord.pathIndex) {
                        Record between = a.getRecordBetween(lastRecord, simplRecord);
                        // Inserting at index i puts the new point between lastPoint and the point
                        // that was too far away.
                        simplifiedList.add(i, Point.fromLngLat(between.getLongitude(), between.getLatitude()));
                        size++;
                        // The loop stops after one insertion, which keeps the returned count in
                        // step with the list.
                        break;
                    }
                }
                lastPoint = simplifiedPoint;
            }
        }
        return size;
    }

    /**
     * Used on the retry. Interior points that sit exactly on an original record are moved a short
     * way toward the next record; the first and last points are always kept as they are.
     */
    private ArrayList<Point> checkSimplifiedList(List<Point> simplifiedList, Path originalPath) {
        ArrayList<Point> secondList = new ArrayList<>(simplifiedList.size());
        secondList.add(simplifiedList.get(0));
        for(int i=1,n=simplifiedList.size()-1; i<n; i++) {
            Point point = simplifiedList.get(i);
            Record rec = originalPath.getClosestRecord(point.latitude(), point.longitude(), 0);
            // The comparison is exact, so only points taken unchanged from the original path are
            // moved.
            if(rec!=null && point.longitude()==rec.getLongitude() && point.latitude()==rec.getLatitude()) {
                if(rec.pathIndex < originalPath.getCount()-1) {
                    Record nextAfterLast = originalPath.getRecords2().get(rec.pathIndex+1);
                    double brng = Dist.courseFromP1toP2V2(rec.getLatitude(),rec.getLongitude(),nextAfterLast.getLatitude(),nextAfterLast.getLongitude());
                    // The shift is half the next record's delta distance, capped at 5: a delta of
                    // 6 moves the point by 3, a delta of 30 moves it by 5.
                    double extrapolate = Math.min(nextAfterLast.getDeltaDistance()/2d, 5d);
                    double[] newPos = Dist.getLatLonV2(rec.getLatitude(), rec.getLongitude(), extrapolate, brng);
                    // getLatLonV2 returns latitude at index 0 and longitude at index 1, while
                    // Point.fromLngLat takes longitude first.
                    secondList.add(Point.fromLngLat(newPos[1], newPos[0]));
                    continue;
                }
            }
            secondList.add(point);
        }
        secondList.add(simplifiedList.get(simplifiedList.size()-1));
        return secondList;
    }

    /**
     * Requests a routed navigation path along a simplified path a. orgInputPath is null on the
     * first call and holds the first result on the one allowed retry. inverse reverses the
     * waypoints.
     */
    private void requestRoute(final Path a, final String profile,
                              final CancelableThread t, final boolean inverse, final Path orgInputPath) {
        if (a == null) {
            return;
        }

        try {
            List<Point> originalPoints = a.asPointList();
            double epsilon = 0.001;

            List<Point> simplifiedList = PolylineUtils.simplify(originalPoints, epsilon, true);
            int size = simplifiedList.size();
            int maxSize = 50;
            // Same tolerance growth as in requestClampRoute: the tolerance is scaled by the excess
            // factor until at most 50 points remain, and the count is doubled when a pass does not
            // shrink it.
            while (size > maxSize) {
                epsilon *= (double) size / (double) maxSize;
                simplifiedList = PolylineUtils.simplify(originalPoints, epsilon, true);
                if (size == simplifiedList.size()) {
                    size *= 2;
                } else {
                    size = simplifiedList.size();
                }
            }

            // Reversing the waypoints asks the router for the way back along the same path.
            if (inverse == true) {
                Collections.reverse(simplifiedList);
            }
            List<Point> secondSimpList = simplifiedList;
            // Points are corrected only on the retry, or on a reverse request for a path that
            // already holds turn-by-turn information.
            if (orgInputPath != null || (inverse == true && a.hasTurnByTurnNavInfo())) {
                secondSimpList = checkSimplifiedList(simplifiedList, a);
            }

            ORSGateway.JsonRouteHandler l = new ORSGateway.JsonRouteHandler() {
                @Override
                public void handleRouteJson(JSONObject jso) {
                    try {
                        Path route = JSONPathConverter.getPath(jso, false, false, true);
                        // A response that converts to no path returns silently, and the progress
                        // dialog stays until cancelled.
                        if (route == null) {
                            return;
                        }
                        route.navProfileType = profile;
                        if(t.canceled) {
                            return;
                        }

                        // Accepted when the route has no redundant ways, or on the retry. Unless
                        // the path uses MSL, the input path is also shown as a background extra
                        // path: the user's path on the first request, or the first route on the
                        // retry.
                        if (!route.checkForRedundantWays() || orgInputPath != null) {
                            if(!a.mUseMslForThisPath) {
                                if(orgInputPath==null) {
                                    _logger.addExtraPath( a );
                                }
                                else {
                                    _logger.addExtraPath( orgInputPath );
                                }
                            }
                            setLoadNaviPathInt(route);
                            return;
                        }
                        // The retry passes inverse false, because the first route's points already
                        // run in the reversed direction; a becomes orgInputPath.
                        requestRoute(route, profile, t, false/* inverse */, a);
                    } catch (Throwable th) {
                        Log.d(LOG_TAG, "onResponse", th);
                        // Errors fall back to the input path, inverted when requested, through
                        // handleRouteRequestError.
                        handleRouteRequestError(inverse, a, orgInputPath, th.getMessage());
                    }
                }

                @Override
                public void handleNoRouteFound(String rawResponse) {
                    _logger.showToast(getText(R.string.map_no_navi_found), Toast.LENGTH_LONG);
                    handleRouteRequestError(inverse, a, orgInputPath, rawResponse);
                }
            };

            // The error handler receives a and orgInputPath so a network failure can still show a
            // path.
            OkHttpClientFactory.ErrorHandler el = getREL(a, orgInputPath);

            ORSGateway.requestNavigationPath(profile, l, secondSimpList, el);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Used on the first clamp request. When an interior point sits on a recorded position at a
     * turn of more than 35 degrees, it is replaced by the record after the record 75 units further
     * on, provided the course there changes by less than 1 degree. The first and last points are
     * always kept.
     */
    private ArrayList<Point> checkForTurns(List<Point> simplifiedList, Path originalPath) {
        ArrayList<Point> secondList = new ArrayList<>(simplifiedList.size());
        secondList.add(simplifiedList.get(0));
        for(int i=1,n=simplifiedList.size()-1; i<n; i++) {
            Point point = simplifiedList.get(i);

            double latSimp = point.latitude();
            double lonSimp = point.longitude();

            Record rec = originalPath.getClosestRecord(latSimp, lonSimp, 0);
            if(rec!=null && point.longitude()==rec.getLongitude() && point.latitude()==rec.getLatitude()) {
                // The records 25 units before and after give the course change across the point;
                // both must exist and differ.
                Record recBefore = originalPath.getRecordBEFORE(rec, 25);
                Record recAfter = originalPath.getRecordAFTER(rec, 25);
                if(recBefore!=null && recAfter!=null && recBefore.pathIndex!=recAfter.pathIndex) {
                    if (Math.abs(getCourseDelta(recBefore, recAfter)) > 35) {
                        Record afterTurnRec = originalPath.getRecordAFTER(rec, 75);
                        Record afterTurnRecDir = afterTurnRec == null ? null : originalPath.getRecordAtIndex(Math.min(originalPath.getCount()-1, afterTurnRec.pathIndex+1) );
                        // The replacement needs a distinct following record and a nearly straight
                        // course between the two, so the waypoint lands on a straight stretch
                        // after the turn.
                        if(afterTurnRec!=null && afterTurnRecDir!=null && afterTurnRec.pathIndex!=afterTurnRecDir.pathIndex && Math.abs(getCourseDelta(afterTurnRec,afterTurnRecDir))<1) {
                            secondList.add(Point.fromLngLat(afterTurnRecDir.getLongitude(), afterTurnRecDir.getLatitude()));
                            continue;
                        }
                    }
                }
            }
            secondList.add(point);
        }
        secondList.add(simplifiedList.get(simplifiedList.size()-1));
        return secondList;
    }

    /**
     * Signed heading change from recBefore to recAfter in the range -180 to under 180 degrees.
     * Headings above 180 are first mapped to negative values. For example 170 and 190 become 170
     * and -170; the raw delta -340 is below -180 and becomes 20. Headings 350 and 20 become -10
     * and 20, giving 30.
     */
    private float getCourseDelta(Record recBefore, Record recAfter) {
        float course0 = recBefore.getHeading();
        course0 = course0 > 180 ? course0 -360f: course0;

        float course1 = recAfter.getHeading();
        course1 = course1 > 180 ? course1 -360f: course1;

        float delta = (course1 -course0) % 360f;
        if(((double)delta) < -180) {
            delta += 360f;
        }
        if(((double)delta) >= 180) {
            delta-= 360f;
        }
        return delta;
    }

    /**
     * Builds the network error handler for route requests. It pulls a readable message out of the
     * server response when there is one and then uses the shared error path.
     */
    private OkHttpClientFactory.ErrorHandler getREL(final Path orgInputPath, final Path orgInputPath2) {
        return (error) -> {
            Log.d(LOG_TAG, error.toString());
            String optServerResponse = null;
            // A message is extracted only when the response, its data and its text are all
            // present.
            if (error.networkResponse != null && error.networkResponse_data != null && error.networkResponse_text != null)
            {
                String serverResponse = error.networkResponse_text;
                try {
                    JSONObject jso = new JSONObject(serverResponse);
                    // Only a body shaped like an error object holding a message string yields
                    // text; other JSON leaves the message null and unparsable text is just
                    // printed.
                    if(jso.has("error")) {
                        jso = jso.getJSONObject("error");
                        if(jso.has("message")) {
                            optServerResponse = jso.getString("message");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(LOG_TAG, error.networkResponse_text);
            }
            // inverse is passed as false, so a fallback path from this handler is shown in its
            // stored direction.
            handleRouteRequestError(false, orgInputPath, orgInputPath2, optServerResponse);
        };
    }

    /**
     * Shows the no-route toast, with the server text appended when there is one, and then falls
     * back to orgInputpath, else to a, each inverted if requested. With neither, it only hides
     * progress. All errors are swallowed.
     */
    private void handleRouteRequestError(boolean inverse, Path a, Path orgInputpath, String serverResponse)
    {
        try {
            if(serverResponse!=null) {
                _logger.showToast(getText(R.string.map_no_navi_found)+"\n\n"+serverResponse, Toast.LENGTH_LONG);
            }
            else {
                _logger.showToast(getText(R.string.map_no_navi_found), Toast.LENGTH_LONG);
            }
            if(orgInputpath!=null) {
                if (inverse == true) {
                    setLoadNaviPathInt(orgInputpath.invert());
                } else {
                    setLoadNaviPathInt(orgInputpath);
                }
            }
            else if(a!=null) {
                if (inverse == true) {
                    setLoadNaviPathInt(a.invert());
                } else {
                    setLoadNaviPathInt(a);
                }
            } else {
                hideProgress();
            }
        } catch (Throwable t) {}
    }

    /**
     * Quick navigation to a location: offline it becomes the direction target, online a route with
     * the default navigation profile is requested from the current position.
     */
    public void startLocQuickNavi(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }
        final File f = (File) rowView.getTag(R.id.pathman_file);
        Record r = _logger.loadRecord(f);
        if (r != null) {
            if (!isOnline()) {

                _logger.setCurrentDirectionRecord(r);
                finish();
            } else {
                final String profile = _prefs.getStringFromProfile(R.string.PKEY_NAVIGATIONPROFILE, R.string.DVAL_NAVIGATIONPROFILE);
                loadNaviPath(f, false, profile);
            }
        }
    }

    /**
     * Makes the row's location the direction target and finishes. An unreadable file does nothing.
     */
    public void loadLocation(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }
        final File f = (File) rowView.getTag(R.id.pathman_file);
        Record r = _logger.loadRecord(f);
        if (r != null) {
            _logger.setCurrentDirectionRecord(r);
            finish();
        }
    }

    /**
     * The activity finishes only when the logger reports that the path loaded.
     */
    public void loadPath(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }

        final File f = (File) rowView.getTag(R.id.pathman_file);
        if (_logger.loadPath(f, this)) {
            finish();
        }
    }

    /**
     * Shows the routing profile menu at the given view. Each entry calls loadNaviPath with a fixed
     * profile name, and the default entry uses null to follow the recorded path.
     */
    public void showNaviPathMenu(View v, final File f, final boolean inverse) {
        PopupMenu popup = new PopupMenu(this, v);
        try {
            // PopupMenu hides icons by default. The private mPopup helper is reached by reflection
            // to call setForceShowIcon(true); any failure is logged and the menu shows without
            // icons.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class
                            .forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper
                            .getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }

            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "", e);
        }

        MenuInflater pInf = popup.getMenuInflater();
        Menu m = popup.getMenu();
        // SDK versions above 23 use one menu resource and older ones another.
        if (Build.VERSION.SDK_INT > 23) {
            pInf.inflate(R.menu.navi_context_menu, m);
        } else {
            pInf.inflate(R.menu.navi_context_menu_api20, m);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.map_menu_nav_default:
                            loadNaviPath(f, inverse, null);
                            return true;
                        case R.id.map_menu_nav_car:
                            loadNaviPath(f, inverse, "driving-car");
                            return true;
                        case R.id.map_menu_nav_bike:
                            loadNaviPath(f, inverse, "cycling-regular");
                            return true;
                        case R.id.map_menu_nav_mtb:
                            loadNaviPath(f, inverse, "cycling-mountain");
                            return true;
                        case R.id.map_menu_nav_roadbike:
                            loadNaviPath(f, inverse, "cycling-road");
                            return true;
                        case R.id.map_menu_nav_foot_walk:
                            loadNaviPath(f, inverse, "foot-walking");
                            return true;
                        case R.id.map_menu_nav_foot_hike:
                            loadNaviPath(f, inverse, "foot-hiking");
                            return true;
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "", e);
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Reads the network flag kept by GPSLoggerApp; it makes no network call.
     */
    private boolean isOnline() {
        GPSLoggerApp app = (GPSLoggerApp) getApplication();
        return app.isNetworkAvailable;
    }

    public void loadBackgroundPath(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }
        final File f = (File) rowView.getTag(R.id.pathman_file);
        loadBackgroundPath(f);
    }

    /**
     * Loads the path on a thread and adds it as an extra background path on the map, then
     * finishes. A cancelled load returns without a message.
     */
    private boolean loadBackgroundPath(final File f) {
        if (f == null) {
            return true;
        }
        final PathManagerActivity act = this;
        final CancelableThread t = new CancelableThread("" +
                "BackgroundPathLoadingThread [" + f.getName() + "]") {
            @Override
            public void run() {
                Path a = Path.loadFromFs(f);
                if (canceled) {
                    return;
                }
                // Progress is hidden before the empty check, so both outcomes leave no dialog
                // behind.
                hideProgress();
                if (a == null || a.getCount() <= 0) {
                    _logger.showToast(act.getText(R.string.pathisempty), Toast.LENGTH_LONG);
                    return;
                }
                _logger.addExtraPath(a);
                finish();
            }
        };
        showProgress(getText(R.string.loadingPathBackgroundProgressTitle),
                getText(R.string.loadingPathProgressMsg),
                new Runnable() {
                    @Override
                    public void run() {
                        t.canceled = true;
                    }
                });
        t.start();
        return true;
    }

    private void loadOMD(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }
        final File f = (File) rowView.getTag(R.id.pathman_file);
        loadOMD(f);
    }

    /**
     * Loads the path as the main path, asks the logger for open map data along it, then finishes.
     */
    private boolean loadOMD(final File f) {
        if (f == null) {
            return true;
        }
        final PathManagerActivity act = this;
        final CancelableThread t = new CancelableThread("" +
                "OMDPathLoadingThread [" + f.getName() + "]") {
            @Override
            public void run() {
                Path a = Path.loadFromFs(f);
                if (canceled) {
                    return;
                }
                hideProgress();
                if (a == null || a.getCount() <= 0) {
                    _logger.showToast(act.getText(R.string.pathisempty), Toast.LENGTH_LONG);
                    return;
                }
                _logger.setPath(a);
                // The worker thread is new for each call, so Looper.prepare runs once on it and
                // gives requestOpenMapData a looper on this thread.
                Looper.prepare();
                _logger.requestOpenMapData(f.getAbsolutePath());
                finish();
            }
        };
        showProgress(getText(R.string.loadingPathProgressTitle),
                getText(R.string.omdBulkDownloadMsg),
                new Runnable() {
                    @Override
                    public void run() {
                        t.canceled = true;
                    }
                });
        t.start();
        return true;
    }

    private void share(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }
        final File f = (File) rowView.getTag(R.id.pathman_file);
        sharePath(f);
    }

    /**
     * Uploads the path to get a share link. A path that is already shared just shows its existing
     * share.
     */
    private boolean sharePath(final File f) {
        if (f == null) {
            return true;
        }
        final PathManagerActivity pathManAct = this;
        final CancelableThread t = new CancelableThread("" +
                "SharePathLoadingThread [" + f.getName() + "]") {
            @Override
            public void run() {
                Path a = Path.loadFromFs(f);
                if (canceled) {
                    return;
                }
                // The already-shared case is checked before the empty check and needs no network.
                if (a != null && a.isShared()) {
                    hideProgress();
                    showShare(a.getUUID(), a);
                    return;
                }

                if (a == null || a.getCount() <= 0) {
                    hideProgress();
                    _logger.showToast(pathManAct
                            .getText(R.string.pathIsEmptyOrHaveNoUUID), 1);
                    return;
                }

                // A missing generated UUID is created and saved here, before the length check, so
                // a path that is too short still keeps its new UUID.
                if (!a.hasGenUUID()) {
                    a.getUUID();
                    _logger.savePathAfterNewUUIDWasSet(a);
                }

                // Sharing needs at least 20 records and a last record at least 100 from the start:
                // 25 records ending 80 from the start are rejected.
                if (a.getCount() < 20
                        || (a.getLastRecord().getDeltaDistanceFromStart() < 100)) {
                    hideProgress();
                    _logger.showToast(
                            pathManAct.getText(R.string.pathIsToShortForSharing),
                            1);
                    return;
                }

                GPSLoggerApp app = (GPSLoggerApp) getApplication();
                if (!app.isNetworkAvailable) {
                    hideProgress();
                    _logger.showToast(
                            pathManAct.getText(R.string.noNetworkAvailable), 1);
                    return;
                }

                // The progress dialog switches to sharing texts before the upload, which is handed
                // the activity for its own feedback.
                pathManAct
                        .updateProgressTitleAndMsg(
                                pathManAct
                                        .getText(R.string.sharingPathProgressTitle),
                                pathManAct
                                        .getText(R.string.sharingPathProgressMsg));
                UploadUtil
                        .uploadFile(a.getUUID(), f, a, pathManAct);
            }
        };
        showProgress(getText(R.string.loadingPathProgressTitle),
                getText(R.string.omdBulkDownloadMsg),
                () -> { t.canceled = true; });
        t.start();
        return true;
    }

    private void shareDelete(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }
        final File f = (File) rowView.getTag(R.id.pathman_file);
        sharePathDeletion(f);
    }

    /**
     * Removes the share link of a shared path. It loads the path with the flags true, false and
     * stops unless the path is marked shared.
     */
    private boolean sharePathDeletion(final File f) {
        if (f == null) {
            return true;
        }
        final PathManagerActivity pathManAct = this;
        final CancelableThread t = new CancelableThread("" +
                "ShareRemovePathLoadingThread [" + f.getName() + "]") {
            @Override
            public void run() {
                Path a = Path.loadFromFs(f, true, false);
                if (canceled) {
                    return;
                }
                if (a == null || !a.isShared()) {
                    hideProgress();
                    _logger.showToast(
                            pathManAct.getText(R.string.sharingPathNotShared),
                            1);
                    return;
                }
                GPSLoggerApp app = (GPSLoggerApp) getApplication();
                if (!app.isNetworkAvailable) {
                    hideProgress();
                    _logger.showToast(
                            pathManAct.getText(R.string.noNetworkAvailable), 1);
                    return;
                }
                pathManAct
                        .updateProgressTitleAndMsg(
                                pathManAct
                                        .getText(R.string.sharingPathProgressRemoveTitle),
                                pathManAct
                                        .getText(R.string.sharingPathProgressRemoveMsg));
                // The link is invalidated by UUID, and the activity is passed on for feedback.
                UploadUtil
                        .invalidateShareLink(a.getUUID(), a, pathManAct);
            }
        };
        showProgress(getText(R.string.loadingPathProgressTitle),
                getText(R.string.omdBulkDownloadMsg),
                () -> { t.canceled = true; });
        t.start();
        return true;
    }

    private void shareStrava(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }
        final File f = (File) rowView.getTag(R.id.pathman_file);
        shareStrava(f);
    }

    /**
     * Uploads the path to the external service used by UploadUtil. The path needs records with
     * timestamps, and the upload runs on the AsyncTask thread pool.
     */
    private boolean shareStrava(final File f) {
        if (f == null) {
            return true;
        }
        final PathManagerActivity act = this;
        final CancelableThread t = new CancelableThread("" +
                "SharePathLoadingThread [" + f.getName() + "]") {
            @Override
            public void run() {
                Path a = Path.loadFromFs(f);
                if (canceled) {
                    return;
                }
                if (a == null || a.getTsCount() <= 0) {
                    hideProgress();
                    _logger.showToast(act.getText(R.string.pathIsEmptyOrHaveNoUUID), Toast.LENGTH_LONG);
                    return;
                }
                // At least 50 timestamped records are always needed; paths with GPS data also need
                // at least 20 records and a final distance of at least 100 from the start. For
                // example 60 timestamped records without GPS pass, 40 do not.
                if ((a.hasGPSCount() && (a.getCount() < 20 || a.getLastRecord()
                        .getDeltaDistanceFromStart() < 100.0)) || a.getTsCount() < 50) {
                    hideProgress();
                    _logger.showToast(act.getText(R.string.pathIsToShortForSharing), Toast.LENGTH_LONG);
                    return;
                }
                GPSLoggerApp app = (GPSLoggerApp) getApplication();
                if (!app.isNetworkAvailable) {
                    hideProgress();
                    _logger.showToast(act.getText(R.string.noNetworkAvailable), Toast.LENGTH_LONG);
                    return;
                }
                UploadUtil.uploadFileStrava(a, act, AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        showProgress(getText(R.string.loadingPathProgressTitle),
                getText(R.string.omdBulkDownloadMsg),
                new Runnable() {
                    @Override
                    public void run() {
                        t.canceled = true;
                    }
                });
        t.start();
        return true;
    }

    /**
     * Adds the location to the auto start/stop list or removes it from there, then makes the
     * logger reload its auto locations.
     */
    private void setOrRemoveAutoStart(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }

        final File f = (File) rowView.getTag(R.id.pathman_file);
        Record r = _logger.loadRecord(f);
        if (r != null) {
            Double lat = r.getLatitude();
            Double lon = r.getLongitude();
            // Entries are latitude, longitude and name joined by colons, such as 48.1:11.5:Home.
            // Matching is exact on this string, so a renamed location no longer matches its old
            // entry.
            String entry = lat + ":" + lon + ":" + r.getName();

            ArrayList<String> station = _prefs.getAutoStartStopList();
            if (station.contains(entry)) {
                station.remove(entry);
            } else {
                station.add(entry);
            }
            _prefs.setAutoStartStopList(station);
            // Without this reset the logger would keep the list it read before the change.
            _logger.resetAutoStartStopLocations();
        }
    }

    /**
     * Same toggle as setOrRemoveAutoStart, applied to the auto commute list with the same entry
     * format.
     */
    private void setOrRemoveAutoCommute(View view) {
        View rowView = getRowView(view);
        if (rowView == null || rowView.getTag(R.id.pathman_name) == null) {
            return;
        }

        final File f = (File) rowView.getTag(R.id.pathman_file);
        Record r = _logger.loadRecord(f);
        if (r != null) {
            Double lat = r.getLatitude();
            Double lon = r.getLongitude();
            String entry = lat + ":" + lon + ":" + r.getName();

            ArrayList<String> commuteList = _prefs.getAutoCommuteList();
            if (commuteList.contains(entry)) {
                commuteList.remove(entry);
            } else {
                commuteList.add(entry);
            }
            _prefs.setAutoCommuteList(commuteList);
            _logger.resetAutoStartStopLocations();
        }
    }

    /**
     * Index of the header row whose section is open, or -1 when none is. expandOnResume treats -1
     * as 0.
     */
    private int mExpandedHeaderIndex = 0;

    /**
     * Opens the remembered section again after a reload, toggling the rows of the header at that
     * index. It is not a click, so no other section is collapsed.
     */
    private void expandOnResume() {
        int index = mExpandedHeaderIndex;
        if (index == -1) {
            index = 0;
        }
        if (listFragmemnt != null && listFragmemnt.mAdapter != null
                && listFragmemnt.mAdapter.getCount() > index) {
            ListItemWithImgAndSubline header = listFragmemnt.mAdapter
                    .getItem(index);
            expandOrCollapseInt(index, header.subitemcount, false);
        }
    }

    /**
     * Header rows carry their child count in header_tag. A click toggles that many rows below the
     * header.
     */
    public void expandOrCollapse(View view) {
        View rowView = getRowView(view);
        int rowNum = ((Integer) rowView.getTag(R.id.pathman_list_rownumber))
                .intValue();
        int subItemCount = ((Integer) rowView.getTag(R.id.header_tag))
                .intValue();
        if (listFragmemnt != null && listFragmemnt.mAdapter != null) {
            expandOrCollapseInt(rowNum, subItemCount, true);
        }

    }

    /**
     * Flips the visibility of the subItemCount rows after the header. If they became visible, it
     * loads their thumbnails and, for a click, collapses the section open until now. Then it
     * records the new open index, refreshes the adapter and scrolls.
     */
    private void expandOrCollapseInt(int rowNumberClicked, int subItemCount,
                                     boolean isOnclick) {
        if (listFragmemnt == null || listFragmemnt.mAdapter == null) {
            return;
        }
        PathManagerListFragment.MySimpleArrayAdapter adap = listFragmemnt.mAdapter;

        boolean newVisible = false;
        int listItemCount = adap.getCount();
        ArrayList<ListItemWithImgAndSubline> mToUpdate = new ArrayList<ListItemWithImgAndSubline>(
                subItemCount);
        // The bound check does not change during the loop, so a section running past the end of
        // the list ends through the caught IndexOutOfBoundsException.
        for (int i = 1; i <= subItemCount && listItemCount > rowNumberClicked + 1; i++) {
            try {
                ListItemWithImgAndSubline lii = adap.getItem(rowNumberClicked
                        + i);
                // Visibility is toggled, not set, so the same call opens a closed section and
                // closes an open one.
                lii.isVisible ^= true;

                newVisible = lii.isVisible;
                if (lii.isVisible) {
                    mToUpdate.add(lii);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();

                break;
            }
        }
        // newVisible holds the state of the last toggled row, which decides whether the section is
        // now open.
        if (newVisible) {
            if (mToUpdate.size() > 0) {
                if (listFragmemnt != null && listFragmemnt.mAdapter != null) {
                    loadThumbsFromDb(mToUpdate,
                            listFragmemnt.getSqlDataProvider(),
                            listFragmemnt.mAdapter);
                }
            }
            // Toggling the rows of the previously open header closes that section, so at most one
            // section stays open after a click.
            if (isOnclick == true && mExpandedHeaderIndex > -1) {
                ListItemWithImgAndSubline clickedHeaderLine = adap
                        .getItem(mExpandedHeaderIndex);
                for (int i = 1; i <= clickedHeaderLine.subitemcount
                        && listItemCount > mExpandedHeaderIndex + 1; i++) {
                    try {
                        ListItemWithImgAndSubline lii = adap
                                .getItem(mExpandedHeaderIndex + i);
                        lii.isVisible ^= true;
                        // The bitmaps of the closed rows are dropped; they are loaded again from
                        // the database the next time the section opens.
                        lii.bmp = null;
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();

                        break;
                    }
                }
            }
            mExpandedHeaderIndex = rowNumberClicked;
        } else {
            // Closing a section leaves no open section.
            mExpandedHeaderIndex = -1;
        }
        if (listFragmemnt != null && listFragmemnt.mAdapter != null) {
            listFragmemnt.mAdapter.notifyDataSetChanged();
        }
        // No scrolling for the first row.
        if (rowNumberClicked > 0 && listFragmemnt != null) {
            try {
                // The first scroll shows the clicked header and up to three of its rows: header 10
                // with 8 children scrolls to position 13.
                listFragmemnt.getListView().smoothScrollToPosition(
                        rowNumberClicked
                                + Math.min(3, subItemCount));

                // After the delay the list scrolls to the nearest header above the clicked row, if
                // there is one.
                mHandler.postDelayed(() -> {
                    if (adap.getCount() > 0) {
                        for (int j = rowNumberClicked - 1; j >= 0; j--) {
                            try {
                                ListItemWithImgAndSubline tmpLI = adap.getItem(j);
                                if (tmpLI.isHeader) {
                                    if (listFragmemnt != null) {
                                        listFragmemnt.getListView().smoothScrollToPosition(j);
                                        break;
                                    }
                                }
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                                break;
                            }
                        }

                        // Later delayed scrolls wait 205 ms instead of the 500 ms used after a
                        // resume.
                        mScrollDelay = 205;
                    }
                }, mScrollDelay);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Reads the stored thumbnails by the rows' absolute file paths in the background, decodes them
     * into the row items and refreshes the adapter afterwards. Rows without a file or without a
     * stored image keep no bitmap.
     */
    private void loadThumbsFromDb(final ArrayList<ListItemWithImgAndSubline> foo,
                                  final SqlDataProvider dao, final PathManagerListFragment.MySimpleArrayAdapter adapter) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for(ListItemWithImgAndSubline myRec : foo) {
                    if(myRec.fPath!=null) {
                        byte[] data = PathDao.getThumbImageStatic(myRec.fPath.getAbsolutePath());
                        if(data!=null) {
                            myRec.bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                adapter.notifyDataSetChanged();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the per-row popup menu. The entries depend on the mode and, in location mode, on
     * whether the location is in the auto lists; then the menu is shown with MyOnMenuItemListener.
     */
    public void showSubMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);

        // Same reflection step as in showNaviPathMenu, to force menu icons.
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class
                            .forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper
                            .getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }

            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "", e);
        }

        // The listener gets the row view found here, not the clicked button.
        View rowView = getRowView(v);

        MenuInflater pInf = popup.getMenuInflater();
        Menu m = popup.getMenu();
        if (locManagerMode == true) {
            pInf.inflate(R.menu.locmanager_context_menu, m);
            if (rowView != null) {
                File f = (File) rowView.getTag(R.id.pathman_file);
                Record r = _logger.loadRecord(f);
                if (r != null) {
                    Double lat = r.getLatitude();
                    Double lon = r.getLongitude();
                    String entry = lat + ":" + lon + ":" + r.getName();
                    ArrayList<String> station = _prefs.getAutoStartStopList();
                    // A location in the auto start list offers removal, and its commute item shows
                    // add or remove. Edit and delete are removed, because renaming or deleting
                    // would change or drop the name stored in the list entry.
                    if (station.contains(entry)) {
                        MenuItem mi = m.findItem(R.id.pm_menu_autostartstop);
                        mi.setTitle(R.string.pm_menu_remautostartstop);
                        ArrayList<String> commuteList = _prefs
                                .getAutoCommuteList();
                        if (commuteList.contains(entry)) {
                            mi = m.findItem(R.id.pm_menu_autocommute);
                            mi.setTitle(R.string.pm_menu_autocommute_del);
                        } else {
                            mi = m.findItem(R.id.pm_menu_autocommute);
                            mi.setTitle(R.string.pm_menu_autocommute);
                        }
                        m.removeItem(R.id.pm_menu_edit);
                        m.removeItem(R.id.pm_menu_delete);
                    } else {
                        MenuItem mi = m.findItem(R.id.pm_menu_autostartstop);
                        mi.setTitle(R.string.pm_menu_addautostartstop);
                        // Commute is only offered for locations already in the auto start list.
                        m.removeItem(R.id.pm_menu_autocommute);
                    }
                }
            }

            // Offline, the navigation entry is removed in location mode.
            if (!isOnline()) {
                m.removeItem(R.id.pm_menu_loadNaviPath);
            }
        } else {
            pInf.inflate(R.menu.pathmanager_context_menu, m);
            // The upload entry needs a stored access token.
            if (_prefs.getStravaAccessToken() == null) {
                m.removeItem(R.id.pm_menu_uploadStrava);
            }
            // The open map data entry is removed when the map tile provider renders through
            // Mapsforge.
            if (MapTileProviderFactory.getInstance().getMapTileProvider()
                    .doRenderViaMapsforge()) {
                m.removeItem(R.id.pm_menu_loadOMD);
            }
        }

        popup.setOnMenuItemClickListener(new MyOnMenuItemListener(rowView));
        popup.show();
    }

    /**
     * Dispatches popup menu choices for one row; the view it holds is the row view found in
     * showSubMenu.
     */
    private class MyOnMenuItemListener implements
            PopupMenu.OnMenuItemClickListener {
        private View view;

        public MyOnMenuItemListener(View view) {
            super();
            this.view = view;
        }

        /**
         * Set while one of the numeric-id items rewrites a file, and checked to skip starting a
         * second rewrite.
         */
        private boolean iRowPathPatchingIsRunning = false;

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.pm_menu_loadPath:
                        loadPath(view);
                        return true;
                    case R.id.pm_menu_loadNaviPath:
                        loadNaviPath(view);
                        return true;
                    case R.id.pm_menu_clamp:
                        clamp(view);
                        return true;
                    case R.id.pm_menu_refresh:
                        // Refresh rebuilds the row's thumbnail: the path is loaded, a thumbnail is
                        // drawn and both are saved in the database in the background.
                        final File f = (File) view.getTag(R.id.pathman_file);
                        final int row = ((Integer) view
                                .getTag(R.id.pathman_list_rownumber))
                                .intValue();
                        if (row > -1) {
                            Toast.makeText(PathManagerActivity.this,
                                    getString(R.string.loadingPathProgressMsg), Toast.LENGTH_SHORT).show();

                            final PathDao pdao = new PathDao(LoggerDatabase.getInstance(BaseApp.getAppContext()));
                            AsyncTask<Void, Void, byte[]> t = new AsyncTask<Void, Void, byte[]>() {
                                @Override
                                protected byte[] doInBackground(Void... arg0) {
                                    Path a = Path.loadFromFs(f);

                                    byte[] out = _logger.createThumb(a, false);
                                    pdao.saveOrUpdatePath(a, out);
                                    return out;
                                }

                                @Override
                                protected void onPostExecute(byte[] out) {
                                    // The row is updated only if the activity is still visible and
                                    // a thumbnail was made; it then scrolls to that row.
                                    if (isVisible && out != null
                                            && item.isVisible()
                                            && listFragmemnt != null
                                            && listFragmemnt.mAdapter != null) {

                                        listFragmemnt.mAdapter.updateRow(
                                                row,
                                                BitmapFactory.decodeByteArray(out, 0, out.length));
                                        listFragmemnt.getListView().smoothScrollToPosition(row);
                                    }
                                }
                            };
                            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        return true;
                    case R.id.pm_menu_autostartstop:
                        setOrRemoveAutoStart(view);
                        return true;
                    case R.id.pm_menu_autocommute:
                        setOrRemoveAutoCommute(view);
                        return true;
                    case R.id.pm_menu_note:
                        editPathNote(view);
                        return true;
                    case R.id.pm_menu_delete:
                        delete(view);
                        return true;
                    case R.id.pm_menu_edit:
                        editPathOrLocationName(view);
                        return true;
                    case R.id.pm_menu_info:
                        showInfo(view);
                        return true;
                    case R.id.pm_menu_loadBackgr:
                        loadBackgroundPath(view);
                        return true;
                    case R.id.pm_menu_loadRevNaviPath:
                        loadNaviPathReverse(view);
                        return true;
                    case R.id.pm_menu_loadLoc:
                        loadLocation(view);
                        return true;
                    case R.id.pm_menu_loadOMD:
                        loadOMD(view);
                        return true;
                    case R.id.pm_menu_startLocQuickNavi:
                        startLocQuickNavi(view);
                        return true;
                    case R.id.pm_menu_uploadStrava:
                        shareStrava(view);
                        return true;
                    case R.id.pm_menu_share:
                        share(view);
                        return true;
                    case R.id.pm_menu_share_delete:
                        shareDelete(view);
                        return true;
                    case R.id.pm_menu_replay:
                        playPath(view);
                        return true;
                    case R.id.pm_menu_emailGPX:
                        email(view, 0);
                        return true;
                    case R.id.pm_menu_emailGPXALL:
                        email(view, 4);
                        return true;
                    case R.id.pm_menu_emailGPXALL2:
                        email(view, 5);
                        return true;
                    case R.id.pm_menu_emailGPL:
                        email(view, 6);
                        return true;
                    case R.id.pm_menu_emailKML:
                        email(view, 1);
                        return true;
                    case R.id.pm_menu_emailFIT:
                        email(view, 3);
                        return true;
                    case R.id.pm_menu_emailJSON:
                        email(view, 8);
                        return true;
                    case R.id.pm_menu_exportGPX:
                        export(view, 0);
                        return true;
                    case R.id.pm_menu_exportGPXALL:
                        export(view, 4);
                        return true;
                    case R.id.pm_menu_exportGPXALL2:
                        export(view, 5);
                        return true;
                    case R.id.pm_menu_exportGPL:
                        export(view, 6);
                        return true;
                    case R.id.pm_menu_exportKML:
                        export(view, 1);
                        return true;
                    case R.id.pm_menu_exportFIT:
                        export(view, 3);
                        return true;
                    case R.id.pm_menu_exportJSON:
                        export(view, 8);
                        return true;
                    case R.id.pm_menu_exportCSV:
                        export(view, 2);
                        return true;
                    case R.id.pm_menu_exportNMEATXT:
                        export(view, 9);
                        return true;
                    case R.id.pm_menu_exportUUIDCSV:
                        export(view, 7);
                        return true;
                    case 2712:
                        // Item 2712 loads the row's path, calls removeX on it and writes it back
                        // through rewritePathFile.
                        if (!iRowPathPatchingIsRunning) {
                            View rowView = getRowView(view);
                            if (rowView != null && rowView.getTag(R.id.pathman_file) != null) {
                                iRowPathPatchingIsRunning = true;

                                File fPath = (File) rowView.getTag(R.id.pathman_file);
                                Path a = Path.loadFromFs(fPath);
                                a.removeX();

                                rewritePathFile(fPath, a);
                                iRowPathPatchingIsRunning = false;
                            }
                        }
                        return true;
                    case 2713:
                        // Item 2713 writes the path's positions to ems.raw in the export folder: a
                        // record count as int, then longitude and latitude as doubles per record.
                        // Three records give 4 + 3 * 16 = 52 bytes.
                        if (!iRowPathPatchingIsRunning) {
                            View rowView = getRowView(view);
                            if (rowView != null && rowView.getTag(R.id.pathman_file) != null) {
                                iRowPathPatchingIsRunning = true;

                                File fPath = (File) rowView.getTag(R.id.pathman_file);
                                Path a = Path.loadFromFs(fPath);

                                DataOutputStream eventExporterOutputStream = null;
                                try {
                                    eventExporterOutputStream = new DataOutputStream(IOUtils.getFOS(IOUtils.getInstance().getExportFile("ems.raw"), false));
                                    ArrayList<Record> records = a.getRecords2();
                                    eventExporterOutputStream.writeInt(records.size());
                                    for(Record rec : records) {
                                        eventExporterOutputStream.writeDouble(rec.getLongitude());
                                        eventExporterOutputStream.writeDouble(rec.getLatitude());
                                    }
                                    eventExporterOutputStream.flush();
                                } catch (Throwable ignored) {
                                } finally {
                                    if (eventExporterOutputStream != null) {
                                        try {
                                            eventExporterOutputStream.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                    try {
                                        // The path file's modification time is set to the path
                                        // date afterwards, as in rewritePathFile.
                                        fPath.setLastModified(a.getDate().getTime());
                                    } catch (Exception e) {
                                    }
                                }
                                iRowPathPatchingIsRunning = false;
                            }
                        }
                        return true;
                    case 2714:
                        // Item 2714 appends one fixed entry to the path's track metadata, calls
                        // removeX and rewrites the file.
                        if (!iRowPathPatchingIsRunning) {
                            View rowView = getRowView(view);
                            if (rowView != null && rowView.getTag(R.id.pathman_file) != null) {
                                iRowPathPatchingIsRunning = true;

                                File fPath = (File) rowView.getTag(R.id.pathman_file);
                                Path a = Path.loadFromFs(fPath);
                                String[] trackMetaData = a.trackMetaData;
                                // The metadata array is copied into one that is one entry longer,
                                // so the new entry comes last.
                                String[] newTrackLoadingMetaData = new String[trackMetaData.length+1];
                                for(int i=0;i<trackMetaData.length; i++) {
                                    newTrackLoadingMetaData[i] = trackMetaData[i];
                                }
                                newTrackLoadingMetaData[trackMetaData.length] = "ROWRESID_00000002EMS";
                                a.setTrackLoadingMetaData(newTrackLoadingMetaData);
                                a.removeX();

                                rewritePathFile(fPath, a);
                                iRowPathPatchingIsRunning = false;
                            }
                        }
                        return true;
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "", e);
            }
            return false;
        }

    }

    /**
     * The path is written to a temporary file, which then replaces the path file under the same
     * name; a failure leaves the path file as it was and is shown. Afterwards the modification
     * time is set back to the path date so the file keeps its date on the device.
     */
    private void rewritePathFile(File fPath, Path a) {
        DataOutputStream eventExporterOutputStream = null;
        File tmpFile = new File(fPath.getPath() + ".tmp");
        try {
            eventExporterOutputStream = new DataOutputStream(IOUtils.getFOS(tmpFile, false));
            a.write(eventExporterOutputStream, false);
            eventExporterOutputStream.flush();
            // The stream is closed before the rename and then set to null, so the finally block
            // does not close it a second time.
            eventExporterOutputStream.close();
            eventExporterOutputStream = null;
            // A failed rename is raised as an IOException, so the catch block deletes the
            // temporary file and shows the message.
            if (!tmpFile.renameTo(fPath)) {
                throw new IOException("rename failed");
            }
        } catch (Throwable th) {
            tmpFile.delete();
            _logger.showToast("" + th.getMessage(), Toast.LENGTH_LONG);
        } finally {
            if (eventExporterOutputStream != null) {
                try {
                    eventExporterOutputStream.close();
                } catch (IOException e) {
                }
            }
            try {
                fPath.setLastModified(a.getDate().getTime());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the detail view for a single location as label/value rows: name, record time, file
     * time, then position in the chosen projection, then speed, course and altitude.
     */
    public View generateDetailView(final Record a, final File fPath) {
        // The projection preference decides how the position is shown.
        final int projection = Preferences.getInstance().getLocationProjection();
        Formatter fmt = Formatter.getInstance();
        Localizer localizer = Preferences.getInstance().getLocalizer();
        ArrayList<String[]> manyInfos = new ArrayList<>(20);

        // Date and time are formatted with medium date and long time style.
        DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,
                SimpleDateFormat.LONG);

        manyInfos.add(new String[]{
                getString(R.string.pmEditPos_NameT),
                a.getName() });
        manyInfos.add(new String[]{
                getString(R.string.pm_recDetailsTs),
                df.format(a.getTimestamp()) });
        manyInfos.add(new String[]{
                getString(R.string.pm_pathDetails01file),
                df.format(fPath.lastModified()) });
        // A one-element row is a separator; two-element rows are label and value.
        manyInfos.add(new String[]{ "---" });
        // 2/3: (zoned) UTM, 4: MGRS
        if (projection == 2
                || projection == 3
                || projection == 4) {
            // The projection info is refreshed for the chosen type before getProjection is read.
            a.updateProjectionInfo(projection);
            UTMProjection utmProjection = a.getProjection();
            if (projection == 4) {
                manyInfos.add(new String[]{
                        getString(R.string.pmEditPos_ZoneT),
                        utmProjection.toString() });
            } else {
                String zone = utmProjection.getZone();
                String ea = utmProjection.getE();
                String no = utmProjection.getN();
                manyInfos.add(new String[]{
                        getString(R.string.pmEditPos_ZoneT), zone });
                manyInfos.add(new String[]{
                        getString(R.string.pmEditPos_EastT), ea });
                manyInfos.add(new String[]{
                        getString(R.string.pmEditPos_NorthT), no });
            }
        } else {
            // All other projection types show latitude and longitude through the formatter.
            String lat = fmt.lat2p(a.getLatitude(), false, false);
            String lon = fmt.lon2p(a.getLongitude(), false, false);
            manyInfos.add(new String[]{
                    getString(R.string.pmEditPos_Lat01T), lat });
            manyInfos.add(new String[]{
                    getString(R.string.pmEditPos_Lon01T), lon });
        }
        manyInfos.add(new String[]{ "---" });
        manyInfos.add(new String[]{
                getString(R.string.pm_recDetailsSpeed),
                localizer.speed2p(a.getSpeed()) });
        manyInfos.add(new String[]{
                getString(R.string.pm_recDetailsCourse),
                fmt.heading2p(a.getHeading())
                        + fmt.heading2NESWp(a.getHeading()) });
        manyInfos.add(new String[]{
                getString(R.string.pm_recDetailsAlt),
                localizer.alt2p(a.getAlt()) });
        // TextLineViewProvider turns the rows into a scrolling view; the padding is set here.
        ScrollView list = TextLineViewProvider.getView(this, manyInfos);
        list.setPadding(10, 0, 10, 0);
        return list;
    }

    /**
     * Builds the path detail view: times, distance, duration, speeds, elevations, waypoint count,
     * note, storage name, file time and laps when the path has a start/finish location.
     */
    public View generateDetailView(final Path a, final File f) {
        Formatter fmt = Formatter.getInstance();
        Localizer localizer = Preferences.getInstance().getLocalizer();
        String dist = localizer.distance2p(a.getTotalDistance());
        String time = fmt.duration2p(a.getTotalTime());
        String eleMax = localizer.alt2p(a.getMaxAlt());
        String eleMin = localizer.alt2p(a.getMinAlt());
        String speed = localizer.speed2p(a.getMaxV());
        String eleOverall;
        int len = a.getCount();
        // Average speed is computed only for recorded, not imported, paths with more than one
        // record.
        if (len > 1 && !a.isImported()) {
            Record lastRecord = a.getRecordAtIndex(a.getCount() - 1);

            long timeInMS = lastRecord.getDeltaTimeFromStart();
            double distInMeters = lastRecord.getDeltaDistanceFromStart();
            // It needs a positive distance and a duration in ms greater than the record count: a
            // last record at 3,600,000 ms and 10,000 from the start passes both.
            if (timeInMS > 0 && timeInMS > len && distInMeters > 0) {
                eleOverall = localizer.speed2p(timeInMS, distInMeters);
            } else {
                eleOverall = null;
            }
        } else {
            eleOverall = null;
        }
        float eleAsc = (float) a.mTotalAltGain;
        // The total loss is negated so the descent row shows a negative value.
        float eleDesc = (float) a.mTotalAltLoss * -1f;
        int wpNum = 0;
        // Records with a non-empty name count as waypoints.
        Iterator<Record> records = a.getRecords();
        while (records.hasNext()) {
            Record loc = records.next();
            if (loc.getName() != null && loc.getName().length() > 0) {
                wpNum++;
            }
        }

        DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,
                SimpleDateFormat.LONG);

        ArrayList<String[]> manyInfos = new ArrayList<>(20);
        // Start and end times need at least one record.
        if (len > 0) {
            manyInfos.add(new String[]{
                    getString(R.string.pm_pathDetails02start),
                    df.format(new Date(a
                            .getRecordAtIndexNoChecks(0).getTimestamp())) });
            manyInfos.add(new String[]{
                    getString(R.string.pm_pathDetails03end),
                    df.format(new Date(a.getLastRecord()
                            .getTimestamp())) });
        }
        manyInfos.add(new String[]{
                getString(R.string.pm_pathDetails04dist), dist });
        manyInfos.add(new String[]{
                getString(R.string.pm_pathDetails05time), time });
        // Maximum speed is hidden for imported paths.
        if (!a.isImported()) {
            manyInfos.add(new String[]{
                    getString(R.string.pm_pathDetails06speed),
                    speed });
        }
        if(eleOverall!=null) {
            manyInfos.add(new String[]{
                    getString(R.string.pm_pathDetails07avgspeed), eleOverall });
        }
        manyInfos.add(new String[]{
                getString(R.string.pm_pathDetails08maxEle),
                eleMax });
        manyInfos.add(new String[]{
                getString(R.string.pm_pathDetails09minEle),
                eleMin });
        manyInfos.add(new String[]{
                getString(R.string.pm_pathDetails10elePlus),
                localizer.alt2p(eleAsc) });
        manyInfos.add(new String[]{
                getString(R.string.pm_pathDetails11eleMinus),
                localizer.alt2p(eleDesc) });
        if (wpNum > 0) {
            manyInfos.add(new String[]{
                    getString(R.string.pm_pathDetails12wpnum),
                    Integer.toString(wpNum) });
        }
        // The note gets a heading row, a separator and then its full text as a one-element row.
        if (a.getNote() != null) {
            manyInfos.add(new String[]{
                    getString(R.string.pm_pathDetails14note)});
            manyInfos.add(new String[]{
                    "---" });
            manyInfos.add(new String[]{
                    a.getNote() });
        }
        manyInfos.add(new String[]{ "---" });
        manyInfos.add(new String[]{
                getString(R.string.pm_pathDetailsFS),
                a.getFileOnDeviceStorage().getName() });
        manyInfos.add(new String[]{
                getString(R.string.pm_pathDetails01file),
                df.format(f.lastModified()) });
        Record sf = a.getStartFinishLocation();
        if(sf!=null) {
            // Laps are calculated by the logger from the path and its start/finish location; null
            // means none.
            Vector<Lap> laps = _logger.calcLaps(a, sf);
            if(laps!=null) {
                manyInfos.add(new String[]{
                        "---" });
                int i = 0;
                for(Lap lap : laps) {
                    long time2 = lap.getTotalTime();
                    double dist2 = lap.getTotalDistance();
                    String myLap = fmt.duration2p(time2) + " "+localizer.distance2p(dist2);
                    if(time2>0 && dist2>0) {
                        // The average divides the distance by whole seconds, since time2 / 1000L
                        // drops the fraction: 125,999 ms over 1000 gives 125 s and 1000 / 125 =
                        // 8.0.
                        myLap+=" (Ø "+localizer.speed2p((float)(dist2/(time2/1000L)))+")";
                    }
                    manyInfos.add(new String[]{
                            getString(R.string.pm_pathDetails13lap)+""+(++i)+": ",
                            myLap });
                }
            }
        }
        ScrollView list = TextLineViewProvider.getView(this, manyInfos);
        list.setPadding(10, 0, 10, 0);
        return list;
    }

    /**
     * Opens the app's own file chooser on the import folder for the listed extensions. With no
     * import folder no chooser appears.
     */
    private void importFileFromFs() {
        if (!BaseActivity.checkFileSystemAccessPermission(this)) {
            return;
        }

        Intent i = new Intent(this, MySimpleFileChooser.class);
        i.setPackage(getPackageName());
        ArrayList<String> extensions = new ArrayList<String>(Arrays.asList(".gpl", ".gpx",
                ".kml", ".tcx", ".json"));
        i.putStringArrayListExtra("fileFilter", extensions);
        File dir = IOUtils.getInstance().getImportRootDir();
        if (dir != null) {
            i.putExtra("startDirectory", dir.getAbsolutePath());
            startActivityForResult(i, FILE_CHOOSER);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        // Success is one or two results, all granted, as only the missing permissions are asked
        // for. Any other result shows the storage error.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        BaseActivity.showPermissionError(this, R.string.permMsg_EXTERNAL_STORAGE_ERR);
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        // A chosen file is imported by its lower-cased name, and the activity finishes so the
        // result can be seen.
        if(req == FILE_CHOOSER && res == RESULT_OK) {
            if (data != null) {
                String path = data.getStringExtra("clickedFile");
                if (path != null) {
                    _logger.importDataFromKnownSuffix(path, path.toLowerCase(), new File(path).getName());
                    finish();
                }
            }
        } else {
            // Any other request code is divided by 42 to find the pending document-picker export.
            int newreq = req / FILE_CHOOSER_SDK30;
            if (SDK30_FILE_CHOOSER_CACHE.containsKey(newreq)) {
                File currentFile = new File(SDK30_FILE_CHOOSER_CACHE.get(newreq));
                // Without a returned document Uri the cached export is left untouched.
                if (data != null && data.getData() != null) {
                    DataOutputStream outputStream = null;
                    InputStream inputStream = null;
                    ParcelFileDescriptor pfd = null;
                    try {
                        // The chosen document is opened for writing and the cached export file is
                        // copied into it. All three handles are closed in the finally block,
                        // whatever happens.
                        pfd = BaseApp.getAppContext().getContentResolver().
                                openFileDescriptor(data.getData(), "w");
                        outputStream = new DataOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                        inputStream = new FileInputStream(currentFile);
                        IOUtils.copy(inputStream, outputStream);
                    } catch (IOException e) {
                        Log.d("PathManager", "" + e.getMessage());
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (pfd != null) {
                            try {
                                pfd.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }
        }
        super.onActivityResult(req, res, data);
    }

    /**
     * Starts an import from push with a null source and finishes.
     */
    public void importFromPush() {
        _logger.importKmlOrGpxOrTcxOrJson(null, true);
        finish();
    }

    /**
     * Result of parsing user coordinates. The values start as NaN; a non-null msg is an error
     * shown as is, and NaN values without a message give the generic failure toast.
     */
    private class ParseRep {
        Double latD = Double.NaN;
        Double lonD = Double.NaN;
        String msg = null;
    }

    private void createLocation() {
        // projection types: 0/1 degree based input, 2/3 (zoned) UTM, 4 MGRS, 5 raw values
        final int type = _prefs.getLocationProjection();
        LayoutInflater factory = LayoutInflater.from(this);
        View input;

        // Each projection type has its own input layout; types 0 and any unlisted value use
        // createloc00.
        if (type == 1) {
            input = factory.inflate(R.layout.createloc01, null);
        } else if (type == 2
                || type == 3
                || type == 4) {
            input = factory.inflate(R.layout.createloc020304, null);
        } else if (type == 5) {
            input = factory.inflate(R.layout.createloc05, null);
        } else {
            input = factory.inflate(R.layout.createloc00, null);
        }
        final View v = input;

        DialogInterface.OnClickListener okCancelDialog = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String nameText = ((TextView) v.findViewById(R.id.pmEditPos_Name))
                        .getText().toString();
                // An empty name is replaced by the current time in the path file-name format.
                if (TextUtils.isEmpty(nameText)) {
                    nameText = Path.fNameSdf.format(new Date());
                }

                String zoneS = null;

                String latS = null;
                String lonS = null;

                String latS2 = null;
                String lonS2 = null;

                String latS3 = null;
                String lonS3 = null;

                String latS4 = null;
                String lonS4 = null;

                String latS5 = null;
                String lonS5 = null;

                // Types 0 and 1 read the hemisphere from spinners as the selected position, so 0
                // or 1, and degrees and minutes from text fields. Only type 0 also reads seconds
                // and hundredths.
                if (type == 0 || type == 1) {
                    Spinner latD = ((Spinner) v.findViewById(R.id.pmEditPos_Lat01));
                    Spinner lonD = ((Spinner) v.findViewById(R.id.pmEditPos_Lon01));
                    latS = "" + latD.getSelectedItemPosition();
                    lonS = "" + lonD.getSelectedItemPosition();

                    TextView latDm2Tv = ((TextView) v.findViewById(R.id.pmEditPos_Lat02));
                    TextView lonDM2Tv = ((TextView) v.findViewById(R.id.pmEditPos_Lon02));
                    latS2 = (latDm2Tv.getText().toString());
                    lonS2 = (lonDM2Tv.getText().toString());

                    TextView latMm3Tv = ((TextView) v.findViewById(R.id.pmEditPos_Lat03));
                    TextView lonDMm3Tv = ((TextView) v.findViewById(R.id.pmEditPos_Lon03));
                    latS3 = (latMm3Tv.getText().toString());
                    lonS3 = (lonDMm3Tv.getText().toString());

                    // For type 1 the seconds and hundredths stay null, which makes getValue read
                    // the minutes as a decimal number.
                    if (type == 0) {
                        TextView latDmmm4Tv = ((TextView) v.findViewById(R.id.pmEditPos_Lat04));
                        TextView lonDMmm4Tv = ((TextView) v.findViewById(R.id.pmEditPos_Lon04));
                        latS4 = (latDmmm4Tv.getText().toString());
                        lonS4 = (lonDMmm4Tv.getText().toString());

                        TextView latDMmmmm5Tv = ((TextView) v.findViewById(R.id.pmEditPos_Lat05));
                        TextView lonDMmmmm5Tv = ((TextView) v.findViewById(R.id.pmEditPos_Lon05));
                        latS5 = (latDMmmmm5Tv.getText().toString());
                        lonS5 = (lonDMmmmm5Tv.getText().toString());
                    }
                } else {
                    TextView latTv = ((TextView) v.findViewById(R.id.pmEditPos_Lat01));
                    TextView lonTv = ((TextView) v.findViewById(R.id.pmEditPos_Lon01));
                    latS = (latTv.getText().toString());
                    lonS = (lonTv.getText().toString());
                    // For the UTM and MGRS types the two text fields hold easting and northing and
                    // a third one holds the zone.
                    if (type == 2 || type == 3 || type == 4) {
                        zoneS = ((TextView) v.findViewById(R.id.pmEditPos_Zone)).getText()
                                .toString();
                    }
                }

                // Nothing is created when either main field is empty; for UTM and MGRS an empty
                // zone leaves rep null and nothing happens.
                if (!TextUtils.isEmpty(latS) && !TextUtils.isEmpty(lonS)) {
                    ParseRep rep = null;
                    if (type == 0 || type == 1) {
                        rep = new ParseRep();
                        rep.latD = getValue(latS, latS2, latS3, latS4, latS5);
                        rep.lonD = getValue(lonS, lonS2, lonS3, lonS4, lonS5);
                    } else if (type == 2 || type == 3) {
                        if (!TextUtils.isEmpty(zoneS)) {
                            rep = parseUTM(type, zoneS, latS, lonS);
                        }
                    } else if (type == 4) {
                        if (!TextUtils.isEmpty(zoneS)) {
                            rep = parseMGRS(zoneS, latS, lonS);
                        }
                    } else if (type == 5) {
                        rep = parseRaw(latS, lonS);
                    }

                    // An error message wins over the NaN check, so a parse error shows its own
                    // text.
                    if (rep != null) {
                        if (rep.msg != null) {
                            _logger.showToast(rep.msg, Toast.LENGTH_LONG);
                        } else {
                            if (Double.isNaN(rep.latD) || Double.isNaN(rep.lonD)) {
                                _logger.showToast(getText(R.string.pmEditPosFailed), Toast.LENGTH_LONG);
                            } else {
                                // The record gets the current logger timestamp and zero or NaN for
                                // the remaining values, is saved under its name and the list is
                                // reloaded.
                                Record r = new Record(nameText,
                                        GPSLoggerCore.getCurrentTimestamp(), rep.latD, rep.lonD,
                                        0.0f, 0.0f, 0.0f, 0, Float.NaN);
                                _logger.saveRecord(r, nameText);
                                if (listFragmemnt != null) {
                                    listFragmemnt.reloadAllData(null);
                                }
                            }
                        }
                    }
                }
            }
        };

        // The dialog is not shown when the activity is finishing.
        if (v == null || isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        dialog.setTitle(getText(R.string.pmEditPos_CreateT));

        dialog.setView(v);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(android.R.string.ok),
                okCancelDialog);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setView(v);
        dialog.show();
    }

    /**
     * parOne: hemisphere selection ("1" makes the value negative), parTwo: degrees,
     * parThree: minutes (decimal minutes when parFour and parFive are null),
     * parFour: seconds, parFive: hundredths of seconds.
     */
    public double getValue(String parOne, String parTwo, String parThree,
                           String parFour, String parFive) {
        if (!TextUtils.isEmpty(parTwo)) {
            try {
                // Degrees are parsed as an integer, so 48.5 in the degree field throws and gives
                // NaN.
                double erg = Integer.parseInt(parTwo);

                // With seconds or hundredths fields present, all parts are whole numbers. For 48
                // degrees, 30 minutes, 15 seconds and 50 hundredths: 48 + 0.5 + 0.0041667 +
                // 0.0001389 = 48.5043056.
                if (parFour != null || parFive != null) {
                    if (!TextUtils.isEmpty(parThree)) {
                        int min = Integer.parseInt(parThree);

                        if (min > 0) {
                            erg += min / 60d;
                        }
                    }

                    if (!TextUtils.isEmpty(parFour)) {
                        int sec = Integer.parseInt(parFour);

                        if (sec > 0) {
                            erg += sec / 3600d;
                        }
                    }

                    if (!TextUtils.isEmpty(parFive)) {
                        int hundredth = Integer.parseInt(parFive);

                        if (hundredth > 0) {
                            erg += hundredth / 360000d;
                        }
                    }
                } else if (!TextUtils.isEmpty(parThree)) {
                    double min = Double.parseDouble(parThree);

                    if (min > 0) {
                        erg += min / 60d;
                    }
                }

                // A hemisphere selection of 1 makes the result negative, so 48.5 becomes -48.5.
                if (parOne != null) {
                    if (parOne.equals("1")) {
                        erg = -erg;
                    }
                }

                return erg;
            } catch (NumberFormatException e) {
                Log.d(LOG_TAG, "" + e.getMessage());
            }
        }

        // Empty degrees or any unparsable part return NaN, which createLocation reports as a
        // failure.
        return Double.NaN;
    }

    /**
     * Parses decimal latitude and longitude directly. An empty or malformed field sets msg and
     * returns.
     */
    private ParseRep parseRaw(String latS, String lonS) {
        ParseRep rep = new ParseRep();

        if (latS.length() <= 0 || lonS.length() <= 0) {
            rep.msg = "Latitude & Longitude have to be specified";
            rep.latD = (Double.NaN);

            return rep;
        }

        try {
            rep.latD = (Double.parseDouble(latS));
            rep.lonD = (Double.parseDouble(lonS));
        } catch (NumberFormatException nfe) {
            rep.msg = "Latitude & Longitude have to have the format (-)xx.xxxxx";
            rep.latD = (Double.NaN);

            return rep;
        }

        return rep;
    }

    /**
     * Joins zone, easting and northing into one MGRS string, for example 32U, 12345 and 67890 into
     * 32U1234567890, and converts it to latitude and longitude. Any exception becomes the message.
     */
    private ParseRep parseMGRS(String zoneS, String eastS, String northS) {
        ParseRep rep = new ParseRep();
        try {
            MGRSProjection utm = new MGRSProjection(zoneS + eastS + northS);
            Record r = UTMProjection.UTMtoLL(utm);
            if (r != null) {
                rep.latD = (r.getLatitude());
                rep.lonD = (r.getLongitude());
            } else {
                rep.msg = "Informaton could not be processed - unknown reason?!";
                rep.latD = (Double.NaN);
            }
        } catch (Exception e) {
            rep.msg = "" + e.getMessage();
            rep.latD = (Double.NaN);
        }

        return rep;
    }

    /**
     * Parses a UTM position: the zone's last character is the letter, the rest the zone number.
     * Easting and northing are parsed first and converted to latitude and longitude at the end.
     */
    private ParseRep parseUTM(int utmType, String zoneS, String eastS,
                              String northS) {
        ParseRep rep = new ParseRep();
        String noS = null;
        if (zoneS != null && zoneS.length() > 0) {
            // 32U splits into 32 and U; a one-character zone leaves an empty number, which fails
            // to parse below.
            noS = zoneS.substring(0, zoneS.length() - 1);
        }

        try {
            // Until the conversion, latD holds the easting and lonD the northing; they are passed
            // to the projection constructors in this order and replaced by the converted values.
            rep.latD = (Double.parseDouble(eastS));
            rep.lonD = (Double.parseDouble(northS));
        } catch (NumberFormatException nfe) {
            rep.msg = "Easting & Northing have to have the format xxxxxx";
            rep.latD = Double.NaN;

            return rep;
        }

        try {
            int zoneNumber = Integer.parseInt(noS);
            char zoneLetter = zoneS.charAt(zoneS.length() - 1);
            // A sign can stand for the hemisphere: 33+ is read as zone 33 N, 33- as zone 33 S.
            if (zoneLetter == '+') {
                zoneLetter = 'N';
            } else if (zoneLetter == '-') {
                zoneLetter = 'S';
            }

            // Zone numbers outside 0..60 are rejected with a message.
            if (zoneNumber < 0 || zoneNumber > 60) {
                rep.msg = "Zone Number have to be between '0' and '60'";
                rep.latD = Double.NaN;

                return rep;
            }

            try {
                UTMProjection utm;
                // Type 3 builds a ZonedUTMProjection and type 2 a plain UTMProjection; both are
                // converted through UTMProjection.UTMtoLL.
                if (utmType == 3) {
                    utm = new ZonedUTMProjection(rep.lonD, rep.latD,
                            zoneNumber, zoneLetter);
                } else {
                    utm = new UTMProjection(rep.lonD, rep.latD,
                            zoneNumber, zoneLetter);
                }
                Record r = UTMProjection.UTMtoLL(utm);
                if (r != null) {
                    rep.latD = (r.getLatitude());
                    rep.lonD = (r.getLongitude());
                } else {
                    rep.msg = "Informaton could not be processed - unknown reason?!";
                    rep.latD = (Double.NaN);
                }
            } catch (Exception e) {
                rep.msg = "" + e.getMessage();
                rep.latD = (Double.NaN);
            }
        } catch (NumberFormatException nfe) {
            rep.msg = "First part of zone ('" + noS
                    + "') is not a number";
            rep.latD = (Double.NaN);

            return rep;
        }

        return rep;
    }

    /**
     * Replays the path through the logger's simulation. Nothing happens while a simulation is
     * already running.
     */
    public void playPath(View v) {
        if (v != null && !_logger.isSimRunning()) {
            // The file tag is read from the given view itself, so it must be the row view, as
            // MyOnMenuItemListener passes it.
            final File f = (File) v.getTag(R.id.pathman_file);
            final GenericProgressSimple prog = new GenericProgressSimple(this);

            AsyncTask<Void, Void, Object[]> aTask = new AsyncTask<Void, Void, Object[]>() {
                @Override
                protected Object[] doInBackground(Void... v) {
                    boolean checkOk = false;
                    Path a = Path.loadFromFs(f);
                    if (a == null || a.getCount() <= 0) {
                    } else {
                        checkOk = true;
                    }
                    return new Object[]{new Boolean(checkOk), a};
                }

                @Override
                protected void onPostExecute(Object[] args) {
                    try {
                        Boolean check = (Boolean) args[0];
                        final Path a = (Path) args[1];

                        prog.dismiss();
                        // An empty or unreadable path shows a toast and keeps the activity open.
                        if (check == false) {
                            _logger.showToast(
                                    getText(R.string.pathisempty), 1);
                            return;
                        }
                        // The activity finishes first and the simulation starts 500 ms later from
                        // a posted runnable.
                        PathManagerActivity.this.finish();

                        mHandler.postDelayed(() -> _logger.simulate(a), 500);
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "" + e.getMessage());
                    }
                }
            };
            aTask.execute();
            prog.setCancelable(false);
            prog.setTitle(getText(R.string.loadingPathDetails));
            prog.setMessage(getText(R.string.loadingPathProgressMsg));
            prog.show();
        }
    }

    /**
     * Brings the path database in line with the files on storage. Each file is either found,
     * repointed when only its folder changed, or parsed into a new entry; empty files are deleted;
     * finally, entries whose file is gone are removed. task may be null; then no progress is
     * reported.
     */
    public static void checkAllFilesInDbInAsyncTask(final GPSLoggerCore _logger, final ProgressableAsyncTask<Void, Integer, Boolean> task) {
        try {
            PathDao pathdao = new PathDao(LoggerDatabase.getInstance(BaseApp.getAppContext()));
            // retrieveAllPath returns two maps: index 0 keyed by full file path, index 1 keyed by
            // file name.
            Object[] pathdaoInfo = pathdao.retrieveAllPath();
            Map<String, PathStub> dbRecords = (Map<String, PathStub>) pathdaoInfo[0];
            Map<String, PathStub> dbRecordsByFileName = (Map<String, PathStub>) pathdaoInfo[1];
            File[] files = IOUtils.getInstance().list(true);
            List<File> fileList = new ArrayList<File>(files.length);
            boolean somethingChanged = false;
            // A looper is prepared for this thread when it has none.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            if (task != null) {
                task.callInitProgress(files.length);
            }

            for (int i = 0; i < files.length; i++) {
                try {
                    fileList.add(files[i]);
                    String key = files[i].toString();
                    // A full-path match needs no work.
                    if (dbRecords.containsKey(key)) {
                        Log.d("PathManager", "[" + i + "/"
                                + files.length + "] check if file "
                                + files[i].getName()
                                + " is in DB -> found");
                    } else {
                        // maybe the file was only moved: look it up by its file name
                        if (dbRecordsByFileName.containsKey(files[i].getName())) {
                            PathStub stub = dbRecordsByFileName.get(files[i].getName());
                            // A moved file is taken over only when a thumbnail is stored for its
                            // old path, or when no logger is given; the stub then gets the new
                            // path, is saved, and its image is dropped again.
                            stub.image = pathdao.getThumbImage(stub.fPath);
                            if (stub.image != null || _logger == null) {
                                stub.fPath = key;
                                pathdao.saveOrUpdatePath(stub);
                                stub.image = null;
                                dbRecords.put(key, stub);
                                Log.d("PathManager", "[" + i + "/"
                                        + files.length + "] check if file "
                                        + files[i].getName()
                                        + " is in DB -> not found - but only need update path!");
                                if (task != null) {
                                    task.callPublishProgress(i);
                                }
                                continue;
                            }
                        }

                        Log.d("PathManager", "[" + i + "/"
                                + files.length + "] check if file "
                                + files[i].getName()
                                + " is in DB -> NOT FOUND! - create DatabaseObject " + files[i].length() + " bytes " + files[i]);


                        long x = System.currentTimeMillis();

                        somethingChanged = true;

                        // Otherwise the file is parsed without fallback, and a thumbnail is made
                        // when it has records and a logger is available.
                        Path aPath = Path.loadFromFsWithNoFallback(files[i], true, null, true);
                        if (aPath != null) {
                            byte[] img = null;
                            if (aPath.getCount() > 0 && _logger != null) {
                                img = _logger.createThumb(aPath, false);
                            }

                            // A path with no events at all is not added: its file is deleted from
                            // storage.
                            if (aPath.getAllEventCount() > 0) {
                                pathdao.saveOrUpdatePath(aPath, img);
                                x = System.currentTimeMillis() - x;
                                Log.d("PathManager", "[" + i + "/"
                                        + files.length + "] create DATA DONE in "
                                        + x + "ms");
                            } else {
                                x = System.currentTimeMillis() - x;
                                Log.d("PathManager", "[" + i + "/"
                                        + files.length + "] path contains no records - DELETE IT!"
                                        + x + "ms");
                                IOUtils.deleteFile(files[i]);
                            }
                        } else {
                            Log.d("PathManager", "[" + i + "/"
                                    + files.length + "] create DATA FAIL - aPath is NULL!");
                        }
                    }

                    if (task != null) {
                        task.callPublishProgress(i);
                    }
                } catch (Throwable th) {
                    // A failure on one file still publishes progress, so the counter keeps
                    // advancing and the loop goes on with the next file.
                    if (task != null) {
                        task.callPublishProgress(i);
                    }
                }

            }

            // Entries repointed or added in the loop are in dbRecords, so this pass only removes
            // entries whose file no longer exists.
            Iterator<PathStub> thumbIt = dbRecords.values().iterator();
            while (thumbIt.hasNext()) {
                PathStub stub = thumbIt.next();
                if (!fileList.contains(new File(stub.fPath))) {
                    Log.d("PathManager",
                            "file in DB not present on device any longer " + stub.fname + " " + stub.fPath);
                    pathdao.deletePath(stub);
                    somethingChanged = true;
                }
            }

            // The sync time is stored at the end of the sync; a failure anywhere before it leaves
            // the previous time.
            Preferences.getInstance().setLastDbSyncTs(System.currentTimeMillis());
        } catch (Throwable th) {
        }
    }

    /**
     * Runs the database sync on the thread pool. The list of the visible instance is reloaded at
     * intervals and fully at the end, and a toast goes to the passed activity.
     */
    public static void checkAllFilesInDb(final GPSLoggerCore _logger, final PathManagerActivity instace) {
        AsyncTask<Void, Integer, Boolean> t = new ProgressableAsyncTask<Void, Integer, Boolean>() {
            private int maxLen = 0;

            @Override
            protected void onProgressUpdate(Integer... i) {
                super.onProgressUpdate(i);
                // The list reloads every maxLen / 50 files: with 500 files at 10, 20, 30 and so
                // on. With fewer than 50 files the step is 0 and only the final reload happens.
                if (i != null && i.length > 0 && i[0] > 0 && maxLen / 50 > 0 && (i[0] % (maxLen / 50)) == 0
                        && PathManagerActivity.mInstance != null && PathManagerActivity.mInstance.isVisible
                        && PathManagerActivity.mInstance.listFragmemnt != null) {
                    PathManagerActivity.mInstance.listFragmemnt.reloadAllData(null);
                }
            }

            @Override
            protected void onPostExecute(Boolean somethingChanged) {
                if (PathManagerActivity.mInstance != null
                        && PathManagerActivity.mInstance.isVisible
                        && PathManagerActivity.mInstance.listFragmemnt != null) {
                    // The final reload is forced, and only done if an instance is resumed and
                    // visible.
                    PathManagerActivity.mInstance.listFragmemnt.forceReloadAllData();
                }

                if (instace != null) {
                    Toast.makeText(instace, R.string.pm_syncdata_end,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected Boolean doInBackground(Void... v) {
                // The result is always true; the sync itself reports through progress.
                checkAllFilesInDbInAsyncTask(_logger, this);
                return Boolean.valueOf(true);
            }

            @Override
            public void callInitProgress(Integer max) {
                maxLen = max.intValue();
            }
        };
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Pairs a freshly built stub with the file name used to find its row in rowCache.
     */
    private class UpdatedRowInfo {
        PathStub stub;
        String fileName;

        public UpdatedRowInfo(PathStub stub, String fileName) {
            this.stub = stub;
            this.fileName = fileName;
        }

    }

    /**
     * Static map from a row's file name to three ints: row index, index of its section header and
     * that header's child count. It is guarded by synchronizing on itself because the thumbnail
     * task reads it.
     */
    private static HashMap<String, int[]> rowCache = new HashMap<String, int[]>();

    /**
     * Rebuilds rowCache from the current list adapter. Headers set the section info used for the
     * rows that follow them.
     */
    private void updateRowCache() {
        if (listFragmemnt == null) {
            return;
        }
        ListView lv = listFragmemnt.getListView();
        if (lv == null) {
            return;
        }
        Adapter ad = lv.getAdapter();
        if (ad == null) {
            return;
        }
        int mLen = ad.getCount();
        int[] sectionInfo = null;
        synchronized (rowCache) {
            rowCache.clear();
            for (int i = 0; i < mLen; i++) {
                Object o = ad.getItem(i);
                if (o != null && o instanceof ListItemWithImgAndSubline) {
                    ListItemWithImgAndSubline lii = (ListItemWithImgAndSubline) o;
                    if (!lii.isHeader) {
                        // Rows are keyed by file name only, so the thumbnail task finds a row from
                        // the loaded path file's name.
                        rowCache.put(lii.fPath.getName(), new int[]{i,
                                sectionInfo[0], sectionInfo[1]});
                    } else {
                        sectionInfo = new int[]{i, lii.subitemcount};
                    }
                }
            }
        }
    }

    /**
     * Regenerates the thumbnails of every path in the database in the background. Each finished
     * one updates its row, opening its section first when the list is visible.
     */
    private void updateAllThumbs() {
        if (thumbGenIsRunnung == true) {
            return;
        }
        thumbGenIsRunnung = true;
        Toast.makeText(this, R.string.pm_ThumbGenProgressStart,
                Toast.LENGTH_SHORT).show();
        // The row cache is rebuilt first so progress updates can find rows.
        updateRowCache();
        new AsyncTask<Void, UpdatedRowInfo, Void>() {
            @Override
            protected void onPostExecute(Void a) {
                Toast.makeText(PathManagerActivity.this,
                        R.string.pm_ThumbGenProgressDone, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            protected void onProgressUpdate(UpdatedRowInfo... s) {
                super.onProgressUpdate(s);
                if (mInstance != null && mInstance.isVisible == true) {
                    synchronized (rowCache) {
                        // Files that are not in the cache get their thumbnail saved without any
                        // list update.
                        if (rowCache.containsKey(s[0].fileName)) {
                            try {
                                int[] rowAndSectionInfo = rowCache.get(s[0].fileName);
                                int rowNum = rowAndSectionInfo[0];
                                // If the row's section is not the open one, it is opened as if
                                // clicked, which closes the other section; otherwise the list just
                                // scrolls to the row.
                                if (rowAndSectionInfo[1] != mInstance.mExpandedHeaderIndex) {
                                    mInstance.expandOrCollapseInt(rowAndSectionInfo[1], rowAndSectionInfo[2],
                                                    true);
                                } else {
                                    if (mInstance.listFragmemnt != null) {
                                        mInstance.listFragmemnt.getListView().smoothScrollToPosition(
                                                        rowNum);
                                    }
                                }
                                if (mInstance.listFragmemnt != null
                                        && mInstance.listFragmemnt.mAdapter != null) {
                                    mInstance.listFragmemnt.mAdapter.updateRow(
                                            rowNum, s[0].stub);
                                }
                            } catch (Exception e) {
                                Log.d(LOG_TAG, "" + e.getMessage(), e);
                            }
                        }
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    PathDao pathdao = new PathDao(LoggerDatabase.getInstance(BaseApp.getAppContext()));
                    Map<String, PathStub> dbRecords = (Map<String, PathStub>) pathdao.retrieveAllPath()[0];
                    IOUtils cIO = IOUtils.getInstance();
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                    Path a = null;
                    for (String key : dbRecords.keySet()) {
                        // Each database key is resolved to a file, loaded, and drawn with
                        // createThumb(a, true); only paths that yield an image are saved and
                        // published.
                        File pFile = cIO.getPathFile(key, null, null);
                        a = Path.loadFromFs(pFile, true);
                        byte[] img = _logger.createThumb(a, true);
                        if (img != null) {
                            pathdao.saveOrUpdatePath(a, img);
                            UpdatedRowInfo upInfo = new UpdatedRowInfo(
                                    new PathStub(a, img), pFile.getName());
                            publishProgress(upInfo);
                        }
                    }
                } catch (Throwable th) {
                }
                // The flag is cleared on the background thread, also after a failure.
                thumbGenIsRunnung = false;
                Log.d(LOG_TAG, "Created ALL!!! Thumbs");
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Exports one path to a file in a format given by type and reports where it was written.
     */
    public class ExportFileWorker extends AbstractExportWorker {

        public ExportFileWorker(int typeX, File thePathFileX, String pName) {
            super(typeX, thePathFileX);
            prog = GenericDialog.getInstance()
                    .Progress(PathManagerActivity.this,
                            String.format(
                                    getText(R.string.pm_exportT).toString(),
                                    displayFileTypeInProgressDialog),
                            pName, null, new Runnable() {
                                @Override
                                public void run() {
                                    // Cancelling deletes any partly written output before the
                                    // toast.
                                    if (exportOutFile != null) {
                                        IOUtils.deleteFile(exportOutFile);
                                    }
                                    _logger.showToast(
                                            getText(R.string.pm_exportCancel), 1);
                                }
                            });
        }

        public Uri normalizeScheme(Uri uri) {
            String scheme = uri.getScheme();
            if (scheme != null) {
                String normalized = scheme.toLowerCase(Locale.ROOT);
                if (!scheme.equals(normalized)) {
                    return uri.buildUpon().scheme(normalized).build();
                }
            }
            return uri;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            prog.hideAndDismiss();
            // The success dialog needs a true result, no cancel and an output file. Some types
            // return true without a file, and then no dialog appears.
            if (result == true && (!prog.getProgress().isCancled()) && exportOutFile != null) {
                    // On SDK30 builds or after the storage move, confirming also copies the export
                    // through the document picker unless BaseApp.isBlackBerry is set.
                    if(IOUtils.isSDK30BuildOrMoveCompleted(_prefs)) {
                        GenericConfirm.getInstance().Confirm(
                                PathManagerActivity.this,
                                getText(R.string.pm_exportOkTit),
                                String.format(
                                        getText(R.string.pm_exportOkMsgSdk30).toString(),
                                        exportOutFile.getAbsolutePath()),
                                getText(android.R.string.yes),
                                null,
                                () -> {
                                    if (!BaseApp.isBlackBerry) {
                                        copyFileToOtherLocation(exportOutFile);
                                    }
                                },
                                null,
                                true,
                                false);
                    } else {
                        GenericConfirm.getInstance().Info(
                                PathManagerActivity.this,
                                getText(R.string.pm_exportOkTit),
                                String.format(
                                        getText(R.string.pm_exportOkMsg).toString(),
                                        exportOutFile.getAbsolutePath()),
                                null,
                                null);
                    }
                }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The result of this call is not used here.
            IOUtils.isSDK30BuildOrMoveCompleted(_prefs);
        }

        @Override
        protected Boolean doInBackground(final Void... arg0) {
            try {
                Path a = Path.loadFromFs(thePathFile);
                // An empty path is only accepted for FIT (3) and JSON (8) when it has timestamped
                // records.
                if (a == null || (a.getCount() <= 0 && !((type==3||type==8)&&a.getTsCount()>0))) {
                    exportOutFile = null;
                    _logger.showToast(getText(R.string.pathisempty), Toast.LENGTH_LONG);
                } else {
                    switch (type) {
                        case 0:
                            exportOutFile = Exporter.exportGPX1doZero(a, false, this);
                            break;
                        case 1:
                            exportOutFile = Exporter.exportKML(a, false, this);
                            break;
                        case 2:
                            exportOutFile = Exporter.exportCSV(a, false, this);
                            break;
                        case 3:
                            exportOutFile = Exporter.exportFIT(a, this, false);
                            break;
                        case 4:
                            exportOutFile = Exporter.exportGPXGenLocations(a,
                                    this, null);
                            break;
                        case 5:
                            exportOutFile = Exporter
                                    .exportGPXGenLocationsFixedInterval(a, this, null);
                            break;
                        case 6:
                            // Type 6 copies the stored path file unchanged into the export folder
                            // under the same name.
                            File rootDir = IOUtils.getInstance()
                                    .getExportRootDir();
                            if (rootDir != null) {
                                exportOutFile = new File(rootDir,
                                        thePathFile.getName());
                                IOUtils.copy(thePathFile, exportOutFile);
                            }
                            break;
                        case 7:
                            // Type 7 only produces a file when the path has BTLE UUID records.
                            if(a.hasBTLEUUIDCount()) {
                                exportOutFile = Exporter.exportUUIDCSV(a, this);
                            }
                            break;
                        case 8:
                            exportOutFile = Exporter.exportJSON(a, this);
                            break;
                        case 9:
                            exportOutFile = _logger.exportPathNMEAData(a, this);
                            break;
                        default:
                            exportOutFile = null;
                            break;
                    }
                    // true here means that a type was handled; exportOutFile can still be null.
                    return true;
                }
            } catch (OutOfMemoryError ignored) {
                if(exportOutFile!=null) {
                    IOUtils.deleteFile(exportOutFile);
                }
                exportOutFile=null;
                try {
                    _logger.showToast(getText(R.string.outOfMemory), Toast.LENGTH_LONG);
                } catch(Throwable th) {
                }
            }
            return false;
        }

    }

    /**
     * Exports one path in a temporary format file and sends it by mail as a zipped attachment.
     */
    public class ExportEmailWorker extends AbstractExportWorker {

        /**
         * fName is the attachment name inside the archive and zName the archive name, both set in
         * doInBackground from the path name.
         */
        private String fName;
        private String zName;

        public ExportEmailWorker(int typeX, File thePathFileX, String pName) {
            super(typeX, thePathFileX);
            prog = GenericDialog.getInstance()
                    .Progress(PathManagerActivity.this,
                            String.format(
                                    getString(R.string.pm_exportT),
                                    displayFileTypeInProgressDialog),
                            pName, null, new Runnable() {
                                @Override
                                public void run() {
                                    if (exportOutFile != null && !displayFileTypeInProgressDialog.equals(6)) {
                                        IOUtils.deleteFile(exportOutFile);
                                    }
                                    _logger.showToast(
                                            getText(R.string.pm_exportCancel), 1);
                                }
                            });
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result == true) {
                // After a successful export the progress text changes and the mail is sent on a
                // further AsyncTask; its positive and negative callbacks hide the dialog.
                if ((!prog.getProgress().isCancled()) && exportOutFile != null) {
                    prog.getProgress().setText(getText(R.string.pm_emailProgess));
                    new AsyncTask<String[], Void, Void>() {
                        @Override
                        protected Void doInBackground(String[]... v) {
                            String[] data = v[0];
                            String fName2 = data[0];
                            String zName2 = data[1];
                            CharSequence cMsgX = getText(R.string.pm_emailSubject);
                            CharSequence cBodyX = getText(R.string.pm_emailBody);

                            Runnable positive = new Runnable() {
                                @Override
                                public void run() {
                                    prog.hideAndDismiss();
                                    _logger.showToast(
                                            getString(R.string.pm_exportEmailOk), 1);
                                }
                            };
                            Runnable negative = new Runnable() {
                                @Override
                                public void run() {
                                    // On a send failure the export file is deleted before the
                                    // toast reports the failure with the file path.
                                    if (exportOutFile != null) {
                                        IOUtils.deleteFile(exportOutFile);
                                    }
                                    prog.hideAndDismiss();
                                    _logger.showToast(
                                            String.format(
                                                    getString(R.string.pm_emailError),
                                                    exportOutFile.getAbsolutePath()), 1);
                                }
                            };
                            GMailGateway.sendMailWithAttachment(cMsgX, cBodyX, "@@@@",
                                    exportOutFile, fName2, zName2, positive, negative);
                            return null;
                        }
                    }.execute(new String[][] { new String[] { fName, zName } });
                }
            } else {
                // A failed export only hides the dialog.
                prog.hideAndDismiss();
            }
        }

        @Override
        protected Boolean doInBackground(final Void... arg0) {
            try {
                Path a = Path.loadFromFs(thePathFile);
                // Only FIT (3) is accepted for a path that has only timestamped records.
                if (a == null || (a.getCount() <= 0 && !(type==3&&a.getTsCount()>0))) {
                    exportOutFile = null;
                    _logger.showToast(getText(R.string.pathisempty), Toast.LENGTH_LONG);
                } else {
                    String prefix;
                    // The archive is named after the path, such as Ride.zip, and the attachment
                    // gets the matching extension, such as Ride.gpx.
                    zName = a.getName() + ".zip";
                    switch (type) {
                        case 0:
                            prefix = a.getName() + ".gpx";
                            exportOutFile = Exporter
                                    .exportGPX1doZero(a, false, this);
                            break;
                        case 1:
                            prefix = a.getName() + ".kml";
                            exportOutFile = Exporter.exportKML(a, false, this);
                            break;
                        case 2:
                            prefix = a.getName() + ".csv";
                            exportOutFile = Exporter.exportCSV(a, false, this);
                            break;
                        case 3:
                            prefix = a.getName() + ".fit";
                            exportOutFile = Exporter.exportFIT(a, this, false);
                            break;
                        case 4:
                            prefix = a.getName() + "_all.gpx";
                            exportOutFile = Exporter.exportGPXGenLocations(a,
                                    this, null);
                            break;
                        case 5:
                            prefix = a.getName() + "_fixedInterval.gpx";
                            exportOutFile = Exporter
                                    .exportGPXGenLocationsFixedInterval(a, this, null);
                            break;
                        case 6:
                            // a copy: the attachment is deleted once it is zipped
                            prefix = a.getName() + ".gpl";
                            exportOutFile = IOUtils.getInstance().getExportFile(prefix);
                            IOUtils.copy(a.getFileOnDeviceStorage(), exportOutFile);
                            break;
                        case 8:
                            prefix = a.getName() + ".json";
                            exportOutFile = Exporter.exportJSON(a, this);
                            break;
                        default:
                            prefix = null;
                            exportOutFile = null;
                            break;
                    }
                    // Types that are not listed, such as 7 and 9, leave the attachment name and
                    // output file null.
                    fName = prefix;
                    return true;
                }
            } catch (OutOfMemoryError ignored) {
                if(exportOutFile!=null) {
                    IOUtils.deleteFile(exportOutFile);
                }
                exportOutFile=null;
                try {
                    _logger.showToast(getText(R.string.outOfMemory), Toast.LENGTH_LONG);
                } catch(Throwable th) {
                }
            }
            return false;
        }

    }

    /**
     * Base for the export tasks: holds the format type, the source file, the output file and the
     * progress dialog, and forwards progress values to that dialog. Exporters receive the worker
     * itself as an argument.
     */
    public abstract class AbstractExportWorker extends
            AsyncTask<Void, Integer, Boolean> {
        protected int type;
        protected File thePathFile;
        protected File exportOutFile;
        protected GenericDialog.MyGenericProgress prog = null;
        protected String displayFileTypeInProgressDialog;

        public AbstractExportWorker(int typeX, File thePathFileX) {
            type = typeX;
            thePathFile = thePathFileX;
            exportOutFile = null;

            // The type number picks the format label used in the progress dialog title; unknown
            // types get an empty label.
            switch (type) {
                case 0:
                    displayFileTypeInProgressDialog = "GPX";
                    break;
                case 1:
                    displayFileTypeInProgressDialog = "KML";
                    break;
                case 2:
                    displayFileTypeInProgressDialog = "CSV";
                    break;
                case 3:
                    displayFileTypeInProgressDialog = "FIT";
                    break;
                case 4:
                    displayFileTypeInProgressDialog = "GPX (ALL)";
                    break;
                case 5:
                    displayFileTypeInProgressDialog = "GPX (Fixed Interval)";
                    break;
                case 6:
                    displayFileTypeInProgressDialog = "GPL";
                    break;
                case 7:
                    displayFileTypeInProgressDialog = "UUID0x";
                    break;
                case 8:
                    displayFileTypeInProgressDialog = "JSON";
                    break;
                case 9:
                    displayFileTypeInProgressDialog = "NMEA Data (as plain text)";
                    break;
                default:
                    displayFileTypeInProgressDialog = "";
            }
        }

        /**
         * publishProgress delivers the value to onProgressUpdate on the UI thread.
         */
        public void setProgress(Integer value) {
            publishProgress(value);
        }

        public void setMax(int max) {
            prog.getProgress().setMax(max);
        }

        /**
         * Reports whether the user cancelled the progress dialog.
         */
        public boolean isCancled() {
            return prog.getProgress().isCancled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            prog.getProgress().setProgressInAsyncTaskOnProgressUpdate(values[0]);
        }
    }

    /**
     * Callback for clamping: gets the user's original path, the accepted route and the request
     * string that produced it.
     */
    private interface ClampResultRunnable {
        public void run(Path originalPath, Path clampPath, String routeReq);
    }
}
