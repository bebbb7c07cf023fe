/*
 * Works out where the app keeps its files on devices that use direct file paths. During setup it
 * finds the internal and external app storage, picks the active storage from a preference, and
 * derives a "simplified" external root that sits outside the app's package folder. Lazy getters
 * then build and cache subfolders (path, mdata, share/export/import, osm) below these roots,
 * creating them with a .nomedia marker when allowed. Path-file creation and listing fall back from
 * the active storage to internal and other external storages, merging files that share a lowercase
 * name. Because the root getters check _initComplete, initSync must run first, and createInstance
 * does this.
 */
package com.ixvolor.gpslogger.io;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("ConstantConditions")
public class IOUtilsPreApi30 extends IOUtils {
    /**
     * Cached "path" folder, filled on first use by getPathRootDir and cleared by resetSync; it
     * stays null while no writable folder could be found.
     */
    private File _pathRootDir;
    /**
     * Cached "mdata" folder for map data, filled lazily by getMapRootDir and cleared by resetSync.
     */
    private File _mapRootDir;
    /**
     * Storage chosen in initSync from the preference; path and map folders are built below its
     * root.
     */
    private StoreObj activeStorage = null;
    /**
     * Simplified form of the preferred or first external storage; export, import and osm folders
     * derive from it, and it stays null when no external storage exists.
     */
    private StoreObj activeExternalStorageRoot = null;
    /**
     * Volatile so that threads reading initComplete see the value written at the end of initSync;
     * it becomes true only after both active storages are chosen.
     */
    private volatile boolean _initComplete = false;

    // //////////////////////////////////////////////////////////////////////////////////////
    // setup
    public IOUtilsPreApi30(Context c, Preferences p) {
        super(c, p);
    }

    /**
     * Runs initSync at once, so the returned instance already has its storages and its
     * export/import folders created.
     */
    protected static IOUtilsPreApi30 createInstance(Context c, Preferences p) {
        IOUtilsPreApi30 instance = new IOUtilsPreApi30(c, p);
        instance.initSync();
        return instance;
    }

    protected void initSync() {
        final long startTime = System.nanoTime();
        // A fresh collector on each run lets resetSync rebuild the storage list from scratch.
        storages = new StoreCollector();
        File app;
        File[] simplifiedMediaRootWhenExist = null;
        if ((app = _context.getFilesDir()) != null && app.exists())
            storages.setInternal(new StoreObj(app, true));
        // Media dirs are fetched first so each one can be paired by array position with an
        // external files dir in the loop below.
        if (Build.VERSION.SDK_INT >= 21) { // lollipop
            simplifiedMediaRootWhenExist = _context.getExternalMediaDirs();
        }

        if (Build.VERSION.SDK_INT >= 19) { // kitkat
            File[] roots = _context.getExternalFilesDirs(null);
            if (roots != null && roots.length > 0) {
                // Entries are paired by index: with two roots and one media dir, the second root
                // gets no mediaRoot.
                for (int i = 0; i < roots.length; i++) {
                    File r = roots[i];
                    File m = null;
                    if (simplifiedMediaRootWhenExist != null && i < simplifiedMediaRootWhenExist.length) {
                        m = simplifiedMediaRootWhenExist[i];
                    }

                    // Null or missing entries are skipped, so the external list holds only
                    // existing folders.
                    if (r != null && r.exists()) {
                        StoreObj st = new StoreObj(r);
                        if (m != null && m.exists()) { // null is accepted obviously (just compat not available)
                            st.mediaRoot = m;
                        }
                        storages.addExternal(st);
                    }
                }
            }
        } else {
            if ((app = _context.getExternalFilesDir(null)) != null && app.exists())
                storages.addExternal(new StoreObj(app));
        }
        storages.verify();

        // The preference holds "INTERNAL" (or is empty) or the id of one external StoreObj.
        String s = _pref.getString(R.string.PKEY_PREFSTORAGE, R.string.DVAL_PREFSTORAGE);
        // Even with internal storage active, the first external storage is still simplified and
        // kept so that export and import have a place.
        if (s == null || s.length() == 0 || s.equals("INTERNAL")) {
            this.activeStorage = storages.internal;
            if (storages.external.size() > 0)
                this.activeExternalStorageRoot = getSimplifiedExtStorage(storages.external.get(0));
        } else {
            // The first external storage whose id matches the preference becomes active.
            for (StoreObj so : storages.external) {
                if (so.id.equals(s)) {
                    this.activeStorage = so;
                    this.activeExternalStorageRoot = getSimplifiedExtStorage(so);
                    break;
                }
            }
            // The stored id matched no current storage, so internal is used and the preference is
            // rewritten to "INTERNAL" so later starts skip the search.
            if (this.activeStorage == null) {
                this.activeStorage = storages.internal;
                if (storages.external.size() > 0)
                    this.activeExternalStorageRoot = getSimplifiedExtStorage(storages.external.get(0));
                _pref.setString(R.string.PKEY_PREFSTORAGE, "INTERNAL");
            }
        }
        // When the chosen root cannot be read but the simplified external root can, that external
        // root becomes the active storage.
        if (activeStorage != null && !activeStorage.root.canRead() && activeExternalStorageRoot != null && activeExternalStorageRoot.root.canRead()) {
            this.activeStorage = activeExternalStorageRoot;
        }

        // Set before the two calls below, because they return null while the flag is false;
        // calling them here creates the export and import folders during setup.
        _initComplete = true;
        getExportRootDir();
        getImportRootDir();
        Log.d("io.IOUtils", "FSInit took " + ((System.nanoTime() - startTime) / 1000000.0) + " ms");
    }

    /**
     * Every cached folder is cleared before init runs again, because the lazy getters recompute
     * only while their field is null.
     */
    @Override
    public void resetSync() {
        storages = null;
        activeStorage = null;
        activeExternalStorageRoot = null;
        _pathRootDir = null;
        _mapRootDir = null;
        _downloadFilePath = null;
        _appExternalFileRoot = null;
        _appInternalFileRoot = null;
        initSync();
    }

    public boolean hasMultipleExternalStorages() {
        return storages.external != null && storages.external.size() > 1;
    }

    public boolean hasExternalStorages() {
        return storages.external != null && storages.external.size() > 0;
    }

    public List<File> getExternalStorages() {
        List<File> result = new ArrayList<>();
        if (storages.external != null && storages.external.size() > 0) {
            for (StoreObj so : storages.external)
                result.add(so.root);
        }
        return result;
    }

    /**
     * Only storages whose simplification succeeded are included; entries that
     * getSimplifiedExtStorage returned unchanged are left out.
     */
    public List<File> getSimplifiedExternalStorageFiles() {
        List<File> result = new ArrayList<>();
        if (storages.external != null && storages.external.size() > 0) {
            for (StoreObj so : storages.external) {
                so = getSimplifiedExtStorage(so);
                if (so.isSimplified) {
                    result.add(so.root);
                }
            }
        }
        return result;
    }

    /**
     * Same filter as above, but it returns the simplified objects, which carry both the new root
     * and the app-specific fileRoot.
     */
    public List<StoreObj> getSimplifiedExternalStorages() {
        List<StoreObj> result = new ArrayList<>();
        if (storages.external != null && storages.external.size() > 0) {
            for (StoreObj so : storages.external) {
                so = getSimplifiedExtStorage(so);
                if (so.isSimplified) {
                    result.add(so);
                }
            }
        }
        return result;
    }

    public StoreObj getActiveStorage() {
        return activeStorage;
    }

    public StoreObj getActiveExternalStorage() {
        return activeExternalStorageRoot; // has to be "verified" or simplified at startup
    }

    public StoreObj getInternalStorage() {
        return storages.internal;
    }

    /**
     * Finds a base folder above the app-specific root. For root
     * /mnt/sdcard/Android/data/<pkg>/files the walk stops at /mnt/sdcard/Android and the base
     * becomes /mnt/sdcard, or its Downloads folder when the conditions below select it.
     */
    private StoreObj getSimplifiedExtStorage(StoreObj so) {
        // when user shares or imports a GPX file
        // there is a high chance the "shared" folder is located at /mnt/sdcard/Android/data/<pkg>/shared
        // so we strip pkg + android directories out and we do:
        // /mnt/sdcard/GPSLoggerII
        // not 100% ok with a path like this on sdcard (other than app data folder), but at least no special permissions are required

        // once the SDK30 move is flagged as completed in prefs, the Downloads folder
        // below the storage root is used as base when it is writable

        StoreObj result = so;
        // The walk starts at the parent, so a root that is itself named android is not matched.
        File stripPkg = so.root.getParentFile();

        // The name comparison ignores case, so "Android" and "android" both stop the walk.
        while (stripPkg != null && (!stripPkg.getName().toLowerCase().equals("android"))) {
            stripPkg = stripPkg.getParentFile();
        }

        // The parent of the android folder is taken as the storage base.
        if (stripPkg != null)
            stripPkg = stripPkg.getParentFile();
        else {
            // no "android" directory in the path
            // as backup, use the env var EXTERNAL_STORAGE
            String base = System.getenv("EXTERNAL_STORAGE");
            if (base != null) stripPkg = new File(base);
        }

        // check dir exists and can write
        if (isSDK30Build() && !initialCheckRootFsCanReadAndWrite(stripPkg)) {
            // On this build branch the base itself failed the write probe, so its Downloads
            // subfolder is tried instead.
            File stripPkgDownload = new File(stripPkg, Environment.DIRECTORY_DOWNLOADS);
            if (initialCheckRootFsCanReadAndWrite(stripPkgDownload)) {
                // Returns a new simplified object and leaves the input unchanged.
                return createNewSimplifiedStoreObf(result, stripPkgDownload);
            } else {
                // keep old storage object, and cross fingers
            }
        } else {

            // SDK30 build ? and moveCompleted ?

            if (!_pref.getBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED", false)) {
                // move not completed yet: use the simplified tree below the storage root
                return createNewSimplifiedStoreObf(result, stripPkg);
            } else {
                // test existence of the export/import dirs in new location
                File stripPkgDownload = new File(stripPkg, Environment.DIRECTORY_DOWNLOADS);
                // Downloads is used only when a probe file can really be written there.
                if (initialCheckRootFsCanReadAndWrite(stripPkgDownload)) {
                    return createNewSimplifiedStoreObf(result, stripPkgDownload);
                } else {
                    // keep old storage object, and cross fingers
                }
            }
        }
        // Returns the original object unchanged, so its isSimplified value is whatever it was, and
        // the list methods above filter it out.
        return result;
    }

    /**
     * Clones first so the StoreObj kept in storages.external keeps its original root. fileRoot
     * keeps the app-specific folder and root moves to the fixed subfolder: root
     * /mnt/sdcard/Android/data/<pkg>/files with base /mnt/sdcard becomes /mnt/sdcard/GPSLoggerII.
     */
    private StoreObj createNewSimplifiedStoreObf(StoreObj result, File stripPkg) {
        result = result.clone();
        File gpsl2 = new File(stripPkg, "GPSLoggerII");
        // The folder is requested before use, but whether it now exists is not checked here.
        ensurePrivateDirExists(gpsl2);
        result.fileRoot = result.root;
        result.root = gpsl2;
        result.isSimplified = true;
        return result;
    }

    /**
     * Permission flags alone are not relied on; a probe file is created and then deleted, and the
     * finally block deletes it on every path.
     */
    private boolean initialCheckRootFsCanReadAndWrite(File stripPkg) {
        // Cheap rejection before any file is touched.
        if (!(stripPkg.canRead() && stripPkg.canWrite())) {return false;}
        File aTestFile = new File(stripPkg, "gpsl.tst");
        // try to create a file, and return its opened filestream
        boolean rc = true;
        try {
            OutputStream fos = createFileAndReturnFOS(aTestFile);
            // A null stream counts as failure, the same as an IOException.
            rc = fos != null;
            if (rc && fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
                try {
                    aTestFile.delete();
                } catch (Exception e) {
                }
                rc = true;
            } else return false;
        } catch (IOException e) {
            rc = false;
        } finally {
            // Deletes the probe again, which also covers the exception path where the deletes
            // above never ran.
            try { aTestFile.delete(); } catch (Exception e) { }
        }
        return rc;
    }

    public StoreCollector getStoreCollector() {
        return storages;
    }

    // //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public File getPathRootDir() {
        // Computed only after init and only while the cache is empty, so a null result is retried
        // on the next call.
        if (_pathRootDir == null && _initComplete) {
            // Falls back to internal storage only when the active root differs from it by path
            // (case-insensitive), so the same folder is not tried twice.
            if ((_pathRootDir = getRootDir(activeStorage.root, "path"))== null && activeStorage.root != null && storages.internal.root != null
                    && !activeStorage.root.getAbsolutePath().equalsIgnoreCase(storages.internal.root.getAbsolutePath()))
                _pathRootDir = getRootDir(storages.internal.root, "path");
        }
        return _pathRootDir;
    }

    @Override
    public File getMapRootDir() throws NullPointerException {
        if (_mapRootDir == null && _initComplete) {
            // Same fallback rule as getPathRootDir, for the "mdata" folder.
            if ((_mapRootDir = getRootDir(activeStorage.root, "mdata")) == null && activeStorage.root != null && storages.internal.root != null
                    && !activeStorage.root.getAbsolutePath().equalsIgnoreCase(storages.internal.root.getAbsolutePath()))
                _mapRootDir = getRootDir(storages.internal.root, "mdata");
        }
        return _mapRootDir;
    }

    /**
     * @return export folder, "share" once the SDK30 move applies, else "export"
     */
    @Override
    public File getExportRootDir() {
        // Returns null before init or when there is no external storage.
        if (_initComplete && activeExternalStorageRoot != null) {
            if (isSDK30BuildOrMoveCompleted(_pref)) {
                if (activeExternalStorageRoot.isSimplified) {
                    // For a simplified root the share folder goes under mediaRoot when it exists,
                    // else under the app-specific fileRoot, not under the simplified root itself.
                    return activeExternalStorageRoot.mediaRoot == null ? getRootDir(activeExternalStorageRoot.fileRoot, "share") : getRootDir(activeExternalStorageRoot.mediaRoot, "share");
                } else {
                    return getRootDir(activeExternalStorageRoot.root, "share");
                }
            } else {
                // Without the move, "export" sits directly below the root, which is the simplified
                // tree when simplification succeeded.
                return getRootDir(activeExternalStorageRoot.root, "export");
            }
        } else
            return null;
    }

    /**
     * Old export folder, used only to move its files to the current export folder.
     * Nothing is created here.
     *
     * @return old export directory, or null if it does not exist or is not writable
     */
    private File getOLDExportRootDirUseOnlyForMigration() {
        if (_initComplete) {
            if (isSDK30BuildOrMoveCompleted(_pref)) {
                if (activeExternalStorageRoot.isSimplified) {
                    // Uses canCreate=false, so an old folder that is absent or not writable yields
                    // null instead of being created.
                    return getRootDir(activeExternalStorageRoot.fileRoot, "share", false);
                } else {
                    return getRootDir(activeExternalStorageRoot.root, "share", false);
                }
            } else {
                return getRootDir(activeExternalStorageRoot.root, "export", false);
            }
        } else
            return null;
    }

    @Override
    public File getImportRootDir() {
        // Mirrors getExportRootDir; when the move applies, both resolve to the same "share"
        // folder, so imports and exports live together.
        if (_initComplete && activeExternalStorageRoot != null) {
            if (isSDK30BuildOrMoveCompleted(_pref)) {
                if (activeExternalStorageRoot.isSimplified) {
                    return activeExternalStorageRoot.mediaRoot == null ? getRootDir(activeExternalStorageRoot.fileRoot, "share") : getRootDir(activeExternalStorageRoot.mediaRoot, "share");
                } else {
                    return getRootDir(activeExternalStorageRoot.root, "share");
                }
            } else {
                return getRootDir(activeExternalStorageRoot.root, "import");
            }
        } else
            return null;
    }

    public File getOsmRootDir() {
        if (_initComplete) {
            if (isSDK30BuildOrMoveCompleted(_pref)) {
                if (activeExternalStorageRoot.isSimplified) {
                    return getRootDir(activeExternalStorageRoot.fileRoot, "osm");
                } else {
                    return getRootDir(activeExternalStorageRoot.root, "osm");
                }
            } else {
                // Without the move, the osm folder sits one level above the root; for root
                // /mnt/sdcard/GPSLoggerII that is /mnt/sdcard/osm.
                return getRootDir(activeExternalStorageRoot.root.getParentFile(), "osm");
            }
        } else
            return null;
    }

    @Override
    protected File getPathFileInt(String fname) {
        // Lookup order: active path folder, then the internal one, then each external storage's
        // path folder.
        File gpl = new File(getPathRootDir(), fname);

        if (!gpl.exists()) {
            File alt = new File(getRootDir(storages.internal.root, "path"), fname);

            if (!alt.exists()) {
                // Stops at the first external folder that holds the file; if none does, alt does
                // not exist and the active location is returned.
                for (StoreObj so : storages.external) {
                    alt = new File(getRootDir(so.root, "path"), fname);

                    if (alt.exists())
                        break;
                }
            }

            if (alt.exists()) {
                return alt;
            }
        }
        // The active location is returned even when absent, so callers can create the file there.
        return gpl;
    }

    /**
     * Reason code 1 means the file exists and overwriting is not allowed. Otherwise the File is
     * returned whether or not creation worked; callers check it with canFileBeUsedAsPathFile.
     */
    private FileOrResaon createPathFileInt(File pathDir, String s, boolean allowOverwrite, boolean allowCreate) {
        File f = new File(pathDir, s);
        if (f.exists()) {
            if (allowOverwrite) {
                deleteFile(f);
            } else {
                return new FileOrResaon(1);
            }
        }

        if (allowCreate) {
            // Creates missing parent folders before the file itself.
            if (f.getParentFile() != null) f.getParentFile().mkdirs(); // creates on external-sdcard the right directories
            try {
                // A failed creation is only logged; the returned File then fails the existence
                // check in canFileBeUsedAsPathFile.
                f.createNewFile();
                ensureAccess(f);
            } catch (IOException e) {
                Log.d("io.IOUtils", "", e);
            }
        }
        return new FileOrResaon(f);
    }

    @Override
    public FileOrResaon createPathFile(String s, boolean allowOverwrite, boolean allowCreate) {
        return createPathFileInt(getPathRootDir(), s, allowOverwrite, allowCreate);
    }

    /**
     * Creates the path file with the given name, then with the fallback name,
     * then both again on the internal storage when the active storage differs.
     * Returns null if the file already exists and may not be overwritten.
     */
    @Override
    protected File createPathFileWithFallback(String s, String sfallback, String ext, boolean allowOverwrite) {
        FileOrResaon fr = createPathFile(s + ext, allowOverwrite, true);
        // The requested name is already taken and may not be replaced, so null is returned at once
        // without trying the fallback name or internal storage.
        if (!allowOverwrite && fr.f == null && fr.reason == 1) return null; // do not use other fallbacks
        // Next tries the fallback name in the same active path folder.
        if (!canFileBeUsedAsPathFile(fr.f)) {
            fr = createPathFile(sfallback + ext, allowOverwrite, true);
        }
        if (!canFileBeUsedAsPathFile(fr.f)) {
            // Retries both names in internal storage only when it is a different folder from the
            // active one.
            if (activeStorage.root != null && storages.internal.root != null
                    && !activeStorage.root.getAbsolutePath().equalsIgnoreCase(storages.internal.root.getAbsolutePath())) {
                fr = createPathFileInt(new File(storages.internal.root, "path"), s + ext, allowOverwrite, true);
                if (!canFileBeUsedAsPathFile(fr.f)) {
                    fr = createPathFileInt(new File(storages.internal.root, "path"), sfallback + ext, allowOverwrite, true);
                }
                if (!canFileBeUsedAsPathFile(fr.f)) {
                    Log.e("io.IOUtils", "COULD NOT PROVIDE ANY DIRECTORY TO SAVE OUR PATH");
                    return null;
                }
            }
            return fr.f;
        } else {
            return fr.f;
        }
    }

    @Override
    public File forcePathFileOnInternalStorage(String s, String fallback, String ext) {
        // Always overwrites; it prefers the collector's internal root and otherwise uses the
        // context files dir.
        File rootDir = null;

        if (storages.internal.root != null && storages.internal.root.exists() && storages.internal.root.canWrite()) {
            rootDir = storages.internal.root;
        } else {
            rootDir = _context.getFilesDir();
        }

        // Gives up when neither candidate exists and is writable.
        if (rootDir == null || !(rootDir.exists() && rootDir.canWrite())) return null;


        FileOrResaon fr = createPathFileInt(new File(rootDir, "path"), s + ext, true, true);
        if (!canFileBeUsedAsPathFile(fr.f)) {
            fr = createPathFileInt(new File(rootDir, "path"), fallback + ext, true, true);
        }
        if (!canFileBeUsedAsPathFile(fr.f)) {
            Log.e("io.IOUtils", "COULD NOT PROVIDE ANY DIRECTORY TO SAVE OUR PATH");
            return null;
        } else {
            return fr.f;
        }
    }

    /**
     * Usable means non-null, existing, writable, and the parent volume has at least 1024*1024 =
     * 1,048,576 bytes free.
     */
    private boolean canFileBeUsedAsPathFile(File f) {
        if (f == null) return false;
        if (!f.exists()) {
            return false;
        }
        if (!f.canWrite()) return false;
        if (f.getParentFile().getFreeSpace() < 1024 * 1024) { // the file needs at least to have 1MB of space
            return false;
        }
        return true;
    }

    @Override
    public File getExportFile(String fname) {
        // Creates an empty file in the export folder; an existing file is kept, since
        // createNewFile does not replace it.
        File gpl = new File(getExportRootDir(), fname);

        try {
            gpl.createNewFile();
            ensureAccess(gpl);
        } catch (IOException e) {
            Log.d("io.IOUtils", "", e);
        }

        // Null signals that the file could not be created or written, including when the export
        // folder itself is null.
        if (!gpl.exists() || !gpl.canWrite())
            return null;
        return gpl;
    }

    // //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public File[] list(boolean path) {
        // true lists .gpl path files, false lists .gpp location files.
        if (path)
            return listPath();
        return listLocation();
    }

    public File[] listPath() {
        HashMap<StoreObj, File[]> extraPaths = new HashMap<>();
        // The preferred storage is looked up from the preference again, and an unknown id means
        // internal storage.
        String s = _pref.getString(R.string.PKEY_PREFSTORAGE, R.string.DVAL_PREFSTORAGE);
        StoreObj ac = null;
        for (StoreObj so : storages.external) {
            if (so.id.equals(s)) {
                ac = so;
                break;
            }
        }


        if (ac == null) ac = storages.internal;

        File app = null;
        // The files dir itself is scanned here, not its "path" subfolder.
        if ((app = _context.getFilesDir()) != null && app.exists()) {
            File[] f = listPathInt(app);
            if (f.length > 0) {
                extraPaths.put(new StoreObj(app, false), f);
            }
        }

        File alternativeDirToCheck = storages.internal.root;
        if (alternativeDirToCheck != null && alternativeDirToCheck.exists()) {
            if (!(app.getAbsolutePath().equals(alternativeDirToCheck.getAbsolutePath()))) {
                File[] f = listPathInt(alternativeDirToCheck);
                if (f.length > 0) {
                    extraPaths.put(new StoreObj(storages.internal.root, false), f);
                }
            }
        }


        // add files that exists (backward compat)
        File dir = getRootDir(storages.internal.root, "path", false);
        File[] f;
        // The "path" subfolders of internal storage and then of each external storage are scanned
        // without being created.
        if (dir != null && dir.exists()) {
            f = listPathInt(dir);
            if (f.length > 0) extraPaths.put(storages.internal, f);
        }
        for (StoreObj so : storages.external) {
            dir = getRootDir(so.root, "path", false);
            if (dir != null && dir.exists()) {
                f = listPathInt(dir);
                if (f.length > 0) extraPaths.put(so, f);
            }
        }

        // assimilate
        if (extraPaths.size() > 0) {
            // With only one source, its array is returned as is, without de-duplication.
            if (extraPaths.size() == 1) {
                return (File[]) extraPaths.values().iterator().next();
            } else {
                // The active storage's files are put in the map first, so on a name clash they
                // win: if the active storage has Track.gpl and another has track.gpl, the active
                // one's file is kept.
                File[] sel = extraPaths.remove(ac);
                if (sel == null) sel = new File[0];
                HashMap<String, File> assi = new HashMap<>(sel.length);
                for (File fi : sel) {
                    assi.put(fi.getName().toLowerCase(), fi);
                }

                // Other sources only add names not yet present; which one wins among them depends
                // on HashMap order, as does the order of the result.
                for (File[] sels : extraPaths.values()) {
                    for (File fi : sels) {
                        String name = fi.getName().toLowerCase();
                        if (!assi.containsKey(name)) {
                            assi.put(name, fi);
                        }
                    }
                }
                sel = new File[assi.size()];
                assi.values().toArray(sel);
                return sel;
            }
        }
        return new File[0];
    }

    public File[] listLocation() {
        // Starts with internal storage's "path" folder, then merges each external folder into it
        // by lowercase name, keeping earlier entries.
        File[] res = new File[0];

        File dir = getRootDir(storages.internal.root, "path", false);
        if (dir != null && dir.exists())
            res = listLocationInt(dir);

        File[] f;
        for (StoreObj so : storages.external) {
            dir = getRootDir(so.root, "path", false);
            if (dir == null || !dir.exists())
                continue;
            f = listLocationInt(dir);

            if (f.length > 0) {
                // When merging, the result is sorted by lowercase name. For example, res {b.gpp}
                // merged with {A.gpp, B.gpp} gives [A.gpp, b.gpp], where b.gpp is the internal
                // file.
                if (res.length > 0) {
                    HashMap<String, File> assi = new HashMap<>();
                    SortedSet<String> names = new TreeSet<>();
                    for (File fi : res) {
                        String name = fi.getName().toLowerCase();
                        names.add(name);
                        assi.put(name, fi);
                    }

                    for (File fi : f) {
                        String name = fi.getName().toLowerCase();
                        if (!names.contains(name)) {
                            names.add(name);
                            assi.put(name, fi);
                        }
                    }
                    res = new File[names.size()];
                    int index = 0;
                    for (String s : names)
                        res[index++] = assi.get(s);
                } else {
                    // The first non-empty list is taken unsorted.
                    res = f;
                }
            }
        }
        return res;
    }

    private File[] listPathInt(File app) {
        if (app.exists())
            return app.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    filename = filename.toLowerCase();
                    // Accepts names ending in .gpl (any case), except those starting with
                    // "@@anp@@".
                    return filename.endsWith(".gpl") && !filename.startsWith("@@anp@@");
                }
            });
        return new File[0];
    }

    public File[] listLocationInt(File app) {
        if (app.exists())
            return app.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    filename = filename.toLowerCase();
                    // Accepts names ending in .gpp (any case), except those starting with
                    // "@@anl@@".
                    return filename.endsWith(".gpp") && !filename.startsWith("@@anl@@");
                }
            });
        return new File[0];
    }

    public File[] listImports() {
        File f = getPathRootDir();
        if (f != null && f.exists()) {
            // Import candidates come from the path folder: .gpx, .kml or .json files whose name
            // does not contain "@alreadyimported".
            return f.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    filename = filename.toLowerCase();
                    return (filename.endsWith(".gpx") || filename.endsWith(".kml") || filename.endsWith(".json"))
                            && filename.indexOf("@alreadyimported") == -1;
                }
            });
        }
        return new File[0];
    }

    private File getRootDir(File extRoot, String type) {
        // Creating variant, used by the lazy getters.
        return getRootDir(extRoot, type, true);
    }

    public File getRootDir(File extRoot, String type, boolean canCreate) {
        // Returns the type subfolder only when it exists and is writable; with canCreate=false
        // nothing is created, and existing folders are passed through ensureAccess.
        File extRoot0 = new File(extRoot, type);
        if (!extRoot0.exists()) {
            if (canCreate) {
                ensurePrivateDirExists(extRoot0);

                if (extRoot0.exists() && extRoot0.canWrite()) {
                    try {
                        // A .nomedia file tells the Android media scanner to skip this folder.
                        File f = new File(extRoot0, ".nomedia");
                        f.createNewFile();
                        ensureAccess(f);
                    } catch (IOException e) {
                    }
                } else {
                    Log.e("io.IOUtils", "Directory not created");
                }
            }
        } else {
            ensureAccess(extRoot0);
        }
        if (extRoot0.exists() && extRoot0.canWrite()) {
            return extRoot0;
        } else {
            return null;
        }
    }

    /**
     * For id "osm" and tile {5, 7, 3} this gives <mdata>/osm/3/5/7.png: index 2, then index 0 as
     * folders, and index 1 as the file name.
     */
    public String getTilePath(int[] tile, String id) {
        String path =
                getMapRootDir().getAbsolutePath() + File.separatorChar +
                        id + File.separatorChar +
                        tile[2] + File.separatorChar +
                        tile[0] + File.separatorChar;

        path += tile[1] + ".png";

        return path;
    }

    public boolean deleteMapDir(String returnID1) {
        // Deletes every subfolder of the map root, or of the named subfolder; plain files at that
        // level are kept, and the method returns true whenever it completes.
        File current = returnID1 != null ? new File(getMapRootDir(), returnID1) : getMapRootDir();
        File[] subs = current.listFiles();
        if (subs != null) {
            for (int i = 0; i < subs.length; i++) {
                if (subs[i].isDirectory()) {
                    deleteDirInt(subs[i]);
                    deleteFile(subs[i]);
                }
            }
        }
        return true;
    }

    /**
     * Deletes every file and subdirectory in the tree below md but leaves md itself.
     */
    private static void deleteDirInt(File md) {
        // Children are removed first, so each folder is already empty when deleteFile is called on
        // it.
        File[] subs = md.listFiles();
        if (subs != null && subs.length > 0) {
            for (int i = 0; i < subs.length; i++) {
                if (subs[i].isDirectory()) {
                    deleteDirInt(subs[i]);
                    deleteFile(subs[i]);
                } else
                    deleteFile(subs[i]);
            }
        }
    }

    public static InputStream openInputStreamFromFile(String s) {
        // Returns null when the file is missing or opening it throws.
        try {
            File f = new File(s);
            if (f.exists())
                return new DataInputStream(getFIS(f));
        } catch (Throwable t) {
        } // do nothing
        return null;
    }

    // //////////////////////////////////////////////////////////////////////////////////////

    public void zip(File dir) {
        FileOutputStream dest = null;
        try { //Initiate ZipFile
            // The archive is written next to the folder, named <name>_<yyyy-MM-dd>_.zip; errors
            // are only printed.
            dest = getFOS(new File(dir.getParentFile(), dir.getName() + "_" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + "_.zip"));
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(dest)); //Add folder to archive
            // root2Len skips the folder path plus its separator, so for folder /a/b the file
            // /a/b/c/d.txt gets the entry name "c/d.txt".
            addDirToArchive(zos, dir.listFiles(), dir.getAbsolutePath().length() + 1);
            // Closing the zip stream finishes the archive; the finally block then flushes and
            // closes the underlying file stream.
            zos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dest != null)
                try {
                    dest.flush();
                    dest.close();
                } catch (IOException e) {
                }
        }
    }

    private void addDirToArchive(ZipOutputStream zos, File[] files, int root2Len) {
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // The trailing "/" marks the entry as a folder in the zip format; its contents are
                // then added recursively with the same prefix length.
                ZipEntry entry = new ZipEntry(files[i].getAbsolutePath().substring(root2Len) + "/");
                // FileTime-based timestamps need API level 26 or higher, so older devices keep the
                // default entry time.
                if (Build.VERSION.SDK_INT >= 26) {
                    entry.setLastModifiedTime(java.nio.file.attribute.FileTime.fromMillis(files[i].lastModified()));
                }
                try {
                    zos.putNextEntry(entry);
                } catch (IOException e) {
                }
                addDirToArchive(zos, files[i].listFiles(), root2Len);
                continue;
            }

            FileInputStream fi = null;
            try {
                // A 32 KB buffer is reused for each chunk of one file.
                byte[] buffer = new byte[32 * 1024];
                int read = 0;
                fi = getFIS(files[i]);
                ZipEntry entry = new ZipEntry(files[i].getAbsolutePath().substring(root2Len));
                if (Build.VERSION.SDK_INT >= 26) {
                    entry.setLastModifiedTime(java.nio.file.attribute.FileTime.fromMillis(files[i].lastModified()));
                }
                zos.putNextEntry(entry);
                while ((read = fi.read(buffer)) > 0) {
                    zos.write(buffer, 0, read);
                }
                zos.closeEntry();
            } catch (IOException e) {
            } finally {
                try {
                    if (fi != null)
                        fi.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public boolean initComplete() {
        return _initComplete;
    }

    public static void moveShareFilesFromOldDATADirToNewMEDIADir() {
        // Runs in the thread pool so the file move stays off the caller's thread; any error is
        // swallowed.
        new AsyncTask<Void, Integer, Boolean>() {
            private int maxLen = 0;
            @Override
            protected void onPostExecute(Boolean result) {
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    IOUtilsPreApi30 io = getInstance();
                    File from = io.getOLDExportRootDirUseOnlyForMigration();
                    File to = io.getExportRootDir();

                    // Moves only when the old folder has files, the new one holds fewer than two
                    // entries (a fresh folder may hold just .nomedia), and the two paths differ.
                    if (from != null && from.exists() && from.list().length > 0 && to != null && to.exists() && to.list().length < 2
                            && !from.getAbsolutePath().equals(to.getAbsolutePath())) {
                        moveDir(from, to, null);
                        // Empties the old folder after the move, leaving the folder itself in
                        // place.
                        deleteDirInt(from);
                    }
                } catch (Throwable t) {}
                return true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
