package com.ixvolor.gpslogger;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.data.db.PathDao;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.OkHttpClientFactory;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;
import com.ixvolor.gpslogger.pager.FragmentViewWrapper;
import com.ixvolor.gpslogger.pager.MyViewPager;
import com.ixvolor.gpslogger.parser.GPXPathConverter;
import com.ixvolor.gpslogger.parser.JSONPathConverter;
import com.ixvolor.gpslogger.parser.KMLPathConverter;
import com.ixvolor.gpslogger.parser.TCXPathConverter;
import com.ixvolor.gpslogger.view.AbstractBaseView;
import com.ixvolor.gpslogger.view.OpenMapDataPanel;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;
import java.io.File;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: it hosts three view pagers, listens for preference changes, imports track files and
 * handles the app exit sequence.
 */
@SuppressWarnings({"deprecation"})
public class GPSLoggerActivity extends BaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener
{

    private BroadcastReceiver mScreenStateReceiver;
    private Menu vMenu;
    private boolean mLockState = false;
    private ImageButton vOverlayStart = null;

    // Orientation recorded before the activity was left; -1 means none. onResume only acts on
    // landscape and then resets it to -1.
    public int mLastDeviceOrient = -1;
    private boolean mKeepActionBar = false;

    private GPSLoggerCore _logger = null;
    private final Preferences _prefs = Preferences.getInstance();

    // Cleared in importData once file-system access has been granted.
    private Uri mPendingPermissionData = null;
    // Set only by the delayed exit runnable in exitApp and cleared in onResume; onDestroy kills
    // the process only while it is true.
    private boolean mKillApp = false;

    /**
     * Indicates if the main-activity is currently visible to the user;
     * set to {@code true} in {@link #onResume()} and to {@code false}
     * in {@link #onPause()}.
     */
    protected boolean mActivityIsVisibleForUser = false;
    // Tells exitApp whether finish() will still reach onDestroy or whether the process must be
    // killed directly.
    private boolean mActivityIsCreated;

    // Indexed 0 to 2 wherever it is used, so it must hold at least three slots; single slots may
    // be null.
    private MyViewPager[] mViewPagerContainer = null;


    // Dispatches a file to import either by its name's suffix or, if the suffix is unknown, by
    // sniffing its content.
    private void importData(final android.net.Uri uri)
    {
        // Nothing is imported until access is granted; the pending URI is cleared only on that
        // path.
        if (checkFileSystemAccess(960025, uri))
        {
            mPendingPermissionData = null;

            if (uri.getScheme().equalsIgnoreCase("content"))
            {
                // A content URI carries no usable file name in its path, so the display name comes
                // from the content provider instead.
                String fileName = ContextUtils.getFileNameFromContentSchemeURI(this, uri);
                if (fileName != null)
                {
                    final String fileNameLC = fileName.toLowerCase();

                    // Suffixes are matched case-insensitively; for example "Ride.GPX" becomes
                    // "ride.gpx" and is accepted.
                    if (fileNameLC.endsWith(".gpp")
                            || fileNameLC.endsWith(".gpl")
                            || fileNameLC.endsWith(".kml")
                            || fileNameLC.endsWith(".gpx")
                            || fileNameLC.endsWith(".tcx")
                            || fileNameLC.endsWith(".json")
                    )
                    {
                        // For content URIs the whole URI string is passed as the data location,
                        // while the display name is used for the path's name.
                        importDataFromKnownSuffix(uri.toString(), fileNameLC, fileName);
                    }
                    else
                    {
                        importDataFromUNKNOWNSuffix(uri);
                    }
                }
                else
                {
                    Toast.makeText(GPSLoggerActivity.this
                            , "'" + uri + "' could not be handled"
                            , Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // Other schemes are read through their path; the file name is the part after the
                // last '/', e.g. "/sdcard/t/Run.gpx" gives "Run.gpx".
                String filePath = uri.getPath();
                if (filePath != null)
                {
                    String filePathLC = filePath.toLowerCase();

                    String fileName = filePath;
                    int pos = filePath.lastIndexOf('/');
                    if (pos != -1)
                    {
                        fileName = filePath.substring(pos + 1);
                    }

                    if (filePathLC.endsWith(".gpp")
                            || filePathLC.endsWith(".gpl")
                            || filePathLC.endsWith(".kml")
                            || filePathLC.endsWith(".gpx")
                            || filePathLC.endsWith(".tcx")
                            || filePathLC.endsWith(".json")
                    )
                    {
                        importDataFromKnownSuffix(filePath, filePathLC, fileName);
                    }
                    else
                    {
                        importDataFromUNKNOWNSuffix(uri);
                    }
                }
                else
                {
                    Toast.makeText(GPSLoggerActivity.this
                            , "'" + uri + "' could not be handled"
                            , Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    // Only kml, gpx, tcx and json are converted here, plus .gpl in the else branch. data is a file
    // path or URI string, dataLC its lower-case name used for suffix tests, and dataFileName the
    // name in its original case.
    public void importDataFromKnownSuffix (String data, String dataLC, String dataFileName)
    {
        File extFile = new File(data);

        final IOUtils iou = IOUtils.getInstance();

        if (dataLC.endsWith(".kml")
                ||
                dataLC.endsWith(".gpx")
                ||
                dataLC.endsWith(".tcx")
                ||
                dataLC.endsWith(".json"))
        {
            final String datUri = data;
            // ".json" is five characters and the other suffixes four, so "Ride.json" yields the
            // prefix "Ride".
            int suffixLength = (dataLC.endsWith(".json") ? 5 : 4);
            final String fileNamePrefix = dataFileName
                    .substring(0, dataFileName.length() - suffixLength);
            final String lcFileName = dataLC;

            importKmlOrGpxOrTcxOrJson(fileNamePrefix, datUri, lcFileName);

        }
        else
        {
            if (dataLC.endsWith(".gpl"))
            {
                // A .gpl that is not yet stored internally is copied in first; an existing one is
                // loaded straight from the internal copy.
                if (!iou.existPath(dataFileName))
                {
                    final String pathName = dataFileName;
                    final String extUri = data;

                    // Parameters arrive in the order of executeOnExecutor's arguments: dummy[0] is
                    // the path name and dummy[1] the source location. The thread pool lets this
                    // copy run alongside other AsyncTasks.
                    new AsyncTask<String, Void, Void>()
                    {
                        @Override
                        protected void onPostExecute(final Void result)
                        {
                            hideProgress();
                        }

                        @Override
                        protected Void doInBackground(String... dummy)
                        {
                            // A null file skips the whole import, but onPostExecute still hides
                            // the progress dialog.
                            final File intFile = iou.createPathFile(dummy[0], false, false).f;
                            if (intFile != null)
                            {
                                // 1st copy the file
                                IOUtils.copy(dummy[1], intFile);

                                // load the resulting copy
                                final Path path = Path.loadFromFs(intFile);

                                // The thumbnail is built before the database update so that both
                                // are stored together.
                                final byte[] thumb = _logger.createThumb(path, false);
                                PathDao.updatePath(GPSLoggerActivity.this, path, thumb);

                                // States 1 and 2 mean a recording is active; replacing the shown
                                // path then would disturb it.
                                final int logState = _logger.getLoggingState();

                                // only show the imported path while not recording
                                if ((logState != 1)
                                        && (logState != 2))
                                {
                                    _logger.setPath(path);
                                }
                            }
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathName, extUri);

                    // Showing progress after the task has started is fine: onPostExecute runs on
                    // this same main thread, so it cannot hide the dialog before this call
                    // returns.
                    showProgress(getText(R.string.importStartT), getText(R.string.importStartM), null);
                }
                else
                {
                    final File intFile = iou.getExistingPathFile(dataFileName);
                    _logger.loadPath(intFile, this);
                }
            }
        }
    }


    // With fetchFromWeb the file is ignored and the JSON web branch is triggered through the
    // prefix "PUSH", a null URI and a ".json" name. Without it, a null file does nothing.
    public void importKmlOrGpxOrTcxOrJson(File data, boolean fetchFromWeb)
    {
        if (fetchFromWeb)
        {
            importKmlOrGpxOrTcxOrJson( "PUSH"
                    , null
                    , "dummy.json");
        }
        else if (data != null)
        {
            final String datUri = data.getAbsolutePath();
            String dataFileName = data.getName();
            // Always strips four characters; "track.gpx" becomes "track".
            final String fileNamePrefix = dataFileName
                    .substring(0, dataFileName.length() - 4);
            final String lcFileName = data.getName()
                    .toLowerCase(Locale.US);

            importKmlOrGpxOrTcxOrJson( fileNamePrefix, datUri, lcFileName);
        }
    }


    // Converts a track on a background task and then lets the user open it as a plain path or as a
    // navigation path. The converter is chosen by lcFileName's suffix alone.
    public void importKmlOrGpxOrTcxOrJson(final String fileNamePrefix, final String datUri, final String lcFileName)
    {
        new AsyncTask<Void, Void, Path>()
        {
            @Override
            protected void onPostExecute(final Path result)
            {
                hideProgress();
                // A null result only hides the progress dialog; no dialog is shown for it.
                if (result != null)
                {
                    if (result != null)
                    {
                        GenericConfirm.getInstance().Confirm(
                                GPSLoggerActivity.this,
                                R.string.importPathOkT,
                                R.string.importPathOkM,
                                R.string.importOpenAsPath,
                                R.string.importOpenAsNavi,
                                ()-> _logger.setPath(result),
                                ()-> _logger.setNavigationPath(result),
                                true);
                    }
                    else
                    {
                        GenericConfirm.getInstance().Info(
                                GPSLoggerActivity.this,
                                R.string.importPathFailedT,
                                R.string.importPathFailedM,
                                null);
                    }
                }
            }


            @Override
            protected Path doInBackground(Void... dummy)
            {
                Path result = null;
                try
                {
                    if (lcFileName.endsWith(".kml"))
                    {
                        final Path thePath = KMLPathConverter.getPath(datUri, fileNamePrefix);
                        result = thePath;
                    }
                    else if (lcFileName.endsWith(".tcx"))
                    {
                        final Path thePath = TCXPathConverter.getPath(datUri, fileNamePrefix);
                        result = thePath;
                    }
                    else if (lcFileName.endsWith(".gpx"))
                    {
                        final Path thePath = GPXPathConverter.getPath(datUri, fileNamePrefix);
                        result = thePath;
                    }
                    else if (lcFileName.endsWith(".json"))
                    {
                        // A null URI is how the web-fetch request from the File/boolean overload
                        // arrives here.
                        if (datUri != null)
                        {
                            result = JSONPathConverter.getPath(datUri, fileNamePrefix);
                        }
                        else
                        {
                            // here, we try to find a recommendation to
                            // navigate on the  WEB-Service
                            if (fileNamePrefix.equals("PUSH")
                                    &&  (_logger._currentRecord != null))
                            {
                                // build the requesting URL
                                final String url = "https://www.routeserver.example/appsrv/route/push/fetch.php"
                                        + "?lat=" + _logger._currentRecord.getLatitude()
                                        + "&lng=" + _logger._currentRecord.getLongitude();

                                final Request request = new Request.Builder()
                                        .url(url)
                                        .get()
                                        .build();

                                try
                                {
                                    // Synchronous call; this is allowed only because
                                    // doInBackground runs off the main thread.
                                    final Response response = OkHttpClientFactory.getClient().newCall(request).execute();

                                    if (response.isSuccessful())
                                    {
                                        String responseStr = response.body().string();
                                        // An empty body leaves the result null and shows no toast.
                                        if ((responseStr != null)
                                                && (responseStr.length() > 0))
                                        {
                                            try
                                            {
                                                JSONObject mainObj = new JSONObject(responseStr);
                                                // A "reason" key marks a server-side refusal, and
                                                // the answer then holds no route.
                                                if (mainObj.has("reason"))
                                                {
                                                    // error to handle
                                                    String reason = mainObj.getString("reason");
                                                    Log.d("GPSLoggerActivity", "ERRORCODE: " + reason);

                                                    int errorCode = -1;
                                                    // Only the text before the first underscore is
                                                    // matched, so "NORESULT_12" is treated as "NORESULT"
                                                    // and gives code 3.
                                                    int lodashPos = reason.indexOf('_');
                                                    if (lodashPos > -1)
                                                    {
                                                        reason = reason.substring(0, lodashPos);
                                                    }
                                                    switch (reason)
                                                    {
                                                        case "NODB":
                                                            errorCode = 0;
                                                            break;

                                                        case "NORESULTDISTANCE":
                                                            errorCode = 1;
                                                            break;

                                                        case "NORESULTINLAST15MIN":
                                                            errorCode = 2;
                                                            break;

                                                        case "NORESULT":
                                                            errorCode = 3;
                                                            break;

                                                        case "FILENOTFOUND":
                                                            errorCode = 4;
                                                            break;
                                                    }

                                                    // An unknown reason leaves msgId at -1 and no toast
                                                    // is shown; the import then just ends without a
                                                    // path.
                                                    int msgId = -1;
                                                    switch (errorCode)
                                                    {
                                                        case 0:
                                                            msgId = R.string.importPathFailedNODB;
                                                            break;

                                                        case 1:
                                                            msgId = R.string.importPathFailedNORESULTDISTANCE;
                                                            break;

                                                        case 2:
                                                            msgId = R.string.importPathFailedNORESULTINLAST15MIN;
                                                            break;

                                                        case 3:
                                                            msgId = R.string.importPathFailedNORESULT;
                                                            break;

                                                        case 4:
                                                            msgId = R.string.importPathFailedFILENOTFOUND;
                                                            break;
                                                    }
                                                    if (msgId != -1)
                                                    {
                                                        _logger.showToast(msgId, Toast.LENGTH_LONG);
                                                    }
                                                }
                                                else
                                                {
                                                    // try to create a path out of the object
                                                    try
                                                    {
                                                        // Any conversion error is only logged, and the
                                                        // result stays null.
                                                        Path path = JSONPathConverter.getPath(mainObj
                                                                , true
                                                                , true
                                                                , true);
                                                        result = path;
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        Log.d("GPSLoggerActivity", "onResponse", e);
                                                    }
                                                }
                                            }
                                            catch (JSONException je)
                                            {
                                                _logger.showToast(R.string.importPathFailedT, Toast.LENGTH_LONG);
                                                Log.d("GPSLoggerActivity", "", je);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Log error.
                                        _logger.showToast(R.string.importPathFailedT, Toast.LENGTH_LONG);
                                        Log.d("GPSLoggerActivity", "ERROR: calling '" + request.url() + "' caused:");
                                        Log.d("GPSLoggerActivity", response.toString());
                                    }
                                }
                                catch (Throwable thr)
                                {
                                    // Any failure of the network call shows the generic failure
                                    // toast. The toast itself is guarded too, so nothing escapes
                                    // doInBackground.
                                    try
                                    {
                                        _logger.showToast(R.string.importPathFailedT, Toast.LENGTH_LONG);
                                    }
                                    catch (Throwable thr2)
                                    {}
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Parser errors are logged, and null is returned to onPostExecute.
                    Log.d("GPSLoggerActivity", "", e);
                }
                return result;
            }
        }.execute();

        showProgress(getText(R.string.importStartT), getText(R.string.importStartM), null);
    }


    // Used when the name's suffix says nothing; the format is guessed from the first 500
    // characters of the content.
    private void importDataFromUNKNOWNSuffix(final Uri uri)
    {
        // read the data _first_ in an async-task
        new AsyncTask<Void, Void, Object[]>()
        {
            @Override
            protected void onPostExecute(final Object[] obj)
            {
                hideProgress();
                // Result protocol: [1, path] means parsed, and the path may be null; [2, null]
                // means an unrecognised format; [3, null] means the content could not be read. A
                // null array comes from a converter exception and shows nothing.
                if ((obj != null)
                        &&  (obj.length > 0))
                {
                    int code = ((Integer) obj[0]).intValue();
                    switch (code)
                    {
                        case 1:
                            // analyze results
                            if (obj.length > 1)
                            {
                                final Path path = (Path) obj[1];
                                if (path != null)
                                {
                                    GenericConfirm.getInstance().Confirm(
                                            GPSLoggerActivity.this,
                                            R.string.importPathOkT,
                                            R.string.importPathOkM,
                                            R.string.importOpenAsPath,
                                            R.string.importOpenAsNavi,
                                            ()-> _logger.setPath(path),
                                            ()-> _logger.setNavigationPath(path),
                                            true);
                                }
                                else
                                {
                                    GenericConfirm.getInstance().Info(
                                            GPSLoggerActivity.this,
                                            R.string.importPathFailedT,
                                            R.string.importPathFailedM,
                                            null);
                                }
                            }
                            return;

                        case 2:
                            GenericConfirm.getInstance().Info(
                                    GPSLoggerActivity.this,
                                    R.string.importPathFailedT,
                                    R.string.importPathFailed2M,
                                    null);
                            return;

                        case 3:
                            GenericConfirm.getInstance().Info(
                                    GPSLoggerActivity.this,
                                    R.string.importPathFailedT,
                                    R.string.importPathFailed2M,
                                    null);
                            return;
                    }
                }
            }

            @Override
            protected Object[] doInBackground(Void... params)
            {
                // FIRST, read contents
                final String header = IOUtils.readUriContentToFirst500Chars(uri);
                // THEN - analyze
                if (header != null)
                {
                    // The length is capped at 500 again, in case the reader returns more.
                    final String headerLC = header
                            .substring(0, Math.min(500, header.length()))
                            .toLowerCase();

                    // Tests run in a fixed order, kml, gpx, tcx and then json, and each is checked
                    // only if the earlier ones failed, so at most one flag is true.
                    final boolean isKml = (headerLC.indexOf("<kml") > -1);
                    final boolean isGpx = (!isKml && (headerLC.indexOf("<gpx") > -1));
                    final boolean isTcx = (!isKml && !isGpx && (headerLC.indexOf("<trainingcenterdatabase") > -1));
                    // JSON is recognised only by this exact lower-case key sequence, without
                    // spaces, inside the first 500 characters.
                    final boolean isJson = (!isKml && !isGpx && !isTcx && (headerLC.indexOf("elevation\":true,\"summary\":") > -1));

                    if (isKml || isGpx || isTcx || isJson)
                    {
                        try
                        {
                            Path importedPath = null;

                            if (isKml)
                            {
                                importedPath = KMLPathConverter.importFromUnknownUri(uri);
                            }
                            else if (isGpx)
                            {
                                importedPath = GPXPathConverter.importFromUnknownUri(uri);
                            }
                            else if (isTcx)
                            {
                                importedPath = TCXPathConverter.importFromUnknownUri(uri);
                            }
                            else if (isJson)
                            {
                                importedPath = JSONPathConverter.importFromUnknownUri(uri);
                            }

                            // A converter may return null, which case 1 reports as a failed
                            // import.
                            return new Object[]{new Integer(1), importedPath};
                        }
                        catch (Exception e)
                        {
                            Log.d("GPSLoggerActivity", "", e);
                        }
                    }
                    else
                    {
                        return new Object[]{new Integer(2), null};
                    }
                }
                else
                {
                    return new Object[]{new Integer(3), null};
                }
                // Reached only when a converter threw.
                return null;
            }
        }.execute();

        showProgress(getText(R.string.importStartT), getText(R.string.importStartM), null);
    }


    // ***********************************************************************************
    // methods in the onDestroy()-section
    //

    public void showTerminateInfo()
    {
        // The dialog cannot be cancelled, so leaving it always goes through the OK button and the
        // exit.
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle(getString(R.string.storageMovingToastEnde));
        ad.setMessage(getString(R.string.storageMovingMsgEnde));
        ad.setCancelable(false);

        ad.setButton(AlertDialog.BUTTON_POSITIVE
                , getText(android.R.string.ok)
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case AlertDialog.BUTTON_POSITIVE:
                                // The exit is delayed 500 ms after OK is pressed.
                                mHandler.postDelayed(() -> exitApp(), 500);
                                break;
                        }
                    }
                });

        ad.setIcon(android.R.drawable.ic_dialog_info);

        try
        {
            // show() can throw when the activity's window is no longer valid; the dialog is then
            // skipped without an exit.
            ad.show();
        }
        catch (Throwable thr)
        {}
    }


    // Stops the services and then ends the process. The whole sequence depends on mHandler; if it
    // is null, only the services are stopped.
    protected void exitApp()
    {
        // stop the logging service
        stopService(getServiceIntent());

        if (isTizenAvailable())
        {
            // shut down the Tizen service as well
            stopService(getServiceTizenIntent());
        }

        // and finally exit ...
        if (mHandler != null)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Set before finish() so that onDestroy sees it and kills the process.
                    mKillApp = true;
                    if (mActivityIsCreated)
                    {
                        // finish() leads to onDestroy(), which
                        // then kills the app
                        finish();
                    }
                    else
                    {
                        killAppOnDestroy();
                    }
                }
            }, 250);
        }
    }


    // Frees the large bitmaps first and then kills the process 250 ms later. From the OK button
    // the total delay is 500 + 250 + 250 ms.
    private void killAppOnDestroy()
    {
        // free big bitmaps explicitly.
        final BufferedImageIO bio = BufferedImageIO.getInstance();
        if (bio != null)
        {
            bio.onDestroy();
        }

        // if activity is destroyed (and consequently the whole app), we must
        // kill the whole jvm ...
        if (mHandler != null)
        {
            mHandler.postDelayed(() -> GPSLoggerApp.kill(this), 250);
        }
    }


    @Override
    protected void onDestroy()
    {
        // also hide progress
        hideProgress();

        // unregister change-listener
        _prefs.unregisterOnSharedPreferenceChangeListener(this);

        Log.w(this.getClass().getName(), "DESTROY started");

        // Cleared first, so a pending exit runnable kills the process directly instead of calling
        // finish() again.
        mActivityIsCreated = false;
        if (mViewPagerContainer != null)
        {
            onDestroyViews(mViewPagerContainer[0]);
            onDestroyViews(mViewPagerContainer[1]);
            onDestroyViews(mViewPagerContainer[2]);
        }
        if (mScreenStateReceiver != null)
        {
            // unregisterReceiver throws for a receiver that is not registered; that failure is
            // ignored.
            try
            {
                unregisterReceiver(mScreenStateReceiver);
            }
            catch (Throwable thr)
            {}
        }

        // close map-database(s)
        MapTileDatabase.closeAll();

        // A plain destroy, such as a configuration change, must not kill the process; only an
        // exitApp request does.
        if (mKillApp)
        {
            killAppOnDestroy();
        }

        super.onDestroy();

        Log.w(this.getClass().getName(), "DESTROY completed");
    }

    private void onDestroyViews(final MyViewPager vpager)
    {
        if (vpager != null)
        {
            for (FragmentViewWrapper fvs : vpager.getBaseViewFragmentWrappers())
            {
                if ((fvs != null)
                        && (fvs.getBaseView() != null))
                {
                    // if BaseView-derived objects present,
                    // call its method to clean up,
                    // if necessary
                    fvs.getBaseView().onDestroy();
                }
            }
        }
    }


    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);

        // A new intent for the running instance is handled the same way as at creation.
        handleIntent(intent);
    }


    @Override
    public void onAttachedToWindow()
    {
        try
        {
            // Before API 27 the window flag is needed to show the activity
            // over the lock screen; newer APIs use setShowWhenLocked().
            if (Build.VERSION.SDK_INT < 27)
            {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
        catch (Throwable thr)
        {}
    }


    // The start control is locked only while logging on a locked device. It is re-evaluated on
    // every resume.
    private void checkLockState ()
    {
        // vOverlayStart and vMenu may still be null, for example before the menu exists; the
        // failure is swallowed and the controls stay as they were.
        try
        {
            final boolean isLogging = _logger.isLoggingMode();
            if (isLogging)
            {
                final boolean inLockState = isInLockState();
                if (inLockState)
                {
                    // we have to turn the green button into a grey button
                    mLockState = true;
                }
                else
                {
                    mLockState = false;
                }
            }
            else
            {
                mLockState = false;
            }
            if (mLockState)
            {
                vOverlayStart.setVisibility(View.INVISIBLE);

                if (mKeepActionBar)
                {
                    final MenuItem vStart = vMenu.findItem(8);
                    // An alpha of 128 out of 255 greys the icon to about half opacity.
                    vStart.getIcon().setAlpha(128);
                    vStart.setEnabled(false);
                    // setTooltipText exists only from API 26 (O).
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    {
                        vStart.setTooltipText("Need to UNLOCK Device");
                    }
                }
            }
            else
            {
                vOverlayStart.setVisibility(View.VISIBLE);

                if (mKeepActionBar)
                {
                    final MenuItem vStart = vMenu.findItem(8);
                    vStart.getIcon().setAlpha(255);
                    vStart.setEnabled(true);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    {
                        vStart.setTooltipText("STOP Recording");
                    }
                }
            }
        }
        catch (Throwable thr)
        {}
    }


    @Override
    protected void onResume()
    {
        try
        {
            // A failure in the base class must not stop the state restore below.
            super.onResume();
        }
        catch (Throwable thr)
        {}
        mActivityIsVisibleForUser = true;
        // Resuming cancels a kill request from an earlier exit, so a later ordinary onDestroy
        // keeps the process alive.
        mKillApp = false;

        _logger.setCallback(this);

        // hide navigation-notification, when resuming
        _logger.hideNaviNotification();


        if (_prefs.getBoolean("showTreadmillDialog", false))
        {
            // The flag is cleared before the dialog is shown, so the dialog appears only once.
            _prefs.setBoolean("showTreadmillDialog", false);
            showTreadmillUsageInfo();
        }

        // show the activity over the lock screen
        if (Build.VERSION.SDK_INT >= 27)
        {
            setShowWhenLocked(true);
        }

        if (mViewPagerContainer != null)
        {
            onResumeViews(mViewPagerContainer[0]);
            onResumeViews(mViewPagerContainer[1]);
            onResumeViews(mViewPagerContainer[2]);
        }
        // Restores the bundle that onPause stored in the logger; it outlives this activity
        // instance.
        restoreState(_logger.getGuiBundle("main"));

        if ((mLastDeviceOrient == Configuration.ORIENTATION_LANDSCAPE)
                &&  (mHandler != null))
        {
            // The device is first locked to sensor landscape and the marker cleared after 100 ms;
            // after 500 ms the sensor may rotate freely again.
            mHandler.postDelayed(() -> {
                mLastDeviceOrient = -1;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }, 100);

            mHandler.postDelayed(() -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR), 500);

        }

        checkLockState();
    }

    private void onResumeViews(final MyViewPager vpager)
    {
        if (vpager != null)
        {
            for (FragmentViewWrapper fvs : vpager.getBaseViewFragmentWrappers())
            {
                if ((fvs != null)
                        && (fvs.getBaseView() != null))
                {
                    // The wrapper resumes before its base view; onPauseViews pauses in the reverse
                    // order.
                    fvs.onResume();
                    // if BaseView-derived objects present,
                    // call its method to resume,
                    // if necessary
                    fvs.getBaseView().onResume();
                }
            }
        }
    }


    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
        }
        catch (Throwable thr)
        {}

        if (mViewPagerContainer != null)
        {
            onPauseViews(mViewPagerContainer[0]);
            onPauseViews(mViewPagerContainer[1]);
            onPauseViews(mViewPagerContainer[2]);
        }

        // save state
        final Bundle outState = new Bundle();
        // The GUI state is kept in the logger instead of the system bundle, so onResume can
        // restore it even without a saved instance.
        onSaveInstanceState(outState);
        _logger.setGuiBundle("main",  outState);

        // The logger must not call back into a paused activity; onResume sets this activity as the
        // callback again.
        _logger.setCallback(null);
        _prefs.setLastRecord(_logger.getLastFix());

        mActivityIsVisibleForUser = false;
    }

    private void onPauseViews(final MyViewPager vpager)
    {
        if (vpager != null)
        {
            for (FragmentViewWrapper fvs : vpager.getBaseViewFragmentWrappers())
            {
                if ((fvs != null)
                        && (fvs.getBaseView() != null))
                {
                    fvs.getBaseView().onPause();
                    // if BaseView-derived objects present,
                    // call its method to pause,
                    // if necessary
                    fvs.onPause();
                }
            }
        }
    }


    public void rotateMapPropertyChange(boolean rotateMap)
    {
        if (mViewPagerContainer != null)
        {
            // here we _explicitly_ want to ask ALL pages back
            rotateMapPropertyChange(mViewPagerContainer[0], rotateMap);
            rotateMapPropertyChange(mViewPagerContainer[1], rotateMap);
            rotateMapPropertyChange(mViewPagerContainer[2], rotateMap);
        }
    }


    // Only map views take the rotate flag; all other base views are skipped.
    private void rotateMapPropertyChange(final MyViewPager vpager, final boolean rotateMap)
    {
        if (vpager != null)
        {
            for (FragmentViewWrapper fvs : vpager.getBaseViewFragmentWrappers())
            {
                if ((fvs != null)
                        && (fvs.getBaseView() != null))
                {
                    AbstractBaseView baseView = fvs.getBaseView();
                    if ((baseView instanceof OpenMapDataPanel)
                            || (baseView instanceof VtmMapView))
                    {
                        baseView.setRotateMap(rotateMap);
                    }
                }
            }
        }
    }

}
