/*
 * Lets the user browse the device's file system in a list and hands a chosen file or directory
 * back to the calling activity through setResult. onCreate reads the intent extras: extension
 * filter, start directory, which buttons to show and whether deleting is allowed. It then builds a
 * fallback list of system directories and calls fill, which lists one directory into sorted
 * FileHandle rows drawn by FileArrayAdapter. List clicks and the Back key change currentDir and
 * call fill again, so currentDir and the isAndroid7Fallback flag that fill sets are state shared
 * by all these methods.
 */
package com.ixvolor.gpslogger.io;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.gui.GenericConfirm;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MySimpleFileChooser extends ListActivity {
    private static final String LOG_TAG = "MySimpleFileChooser";
    public static final String STARTDIRKEY = "startDirectory";
    public static final String FILEFILTERKEY = "fileFilter";
    /**
     * Entries fill shows when "/" itself cannot be listed; built once in onCreate and left null if
     * the Environment class lookup fails.
     */
    private File[] rootList;
    /**
     * Directory whose listing is on screen; every navigation step replaces it before calling fill.
     */
    private File currentDir;
    private TextView subtitle;
    private FileArrayAdapter adapter;
    /**
     * Stays null without a FILEFILTERKEY extra, in which case fill lists every entry.
     */
    private FileFilter contentFilter;
    /**
     * Entries must be lower case and include the dot, such as ".gpx", because the filter
     * lowercases the name and compares the text from its last dot onward.
     */
    private ArrayList<String> extensions;
    public static final String RETURN_DIR = "activeDirectory";
    /**
     * Sent under RETURN_DIR in place of a path when the reset button is pressed.
     */
    public static final String RETURN_DIR_VALUE_RESET = "resetDirectory";
    public static final String RETURN_FILE = "clickedFile";
    public static final String SHOW_OK = "showOk";
    public static final String SHOW_RESET = "showReset";
    public static final String SUPPORT_FILE_DELETE = "supportFileDelete";
    /**
     * When true, clicking a plain file row asks to delete it instead of returning it.
     */
    private boolean deleteSupported = false;

    /**
     * Set by fill when the listing came from rootList or extStoreDir instead of the requested
     * directory; Back and the up row then jump two levels from extStoreDir.
     */
    private boolean isAndroid7Fallback = false;
    private File extStoreDir           = Environment.getExternalStorageDirectory();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filechooser);
        // Start at the file-system root unless a STARTDIRKEY extra names another directory.
        currentDir = new File("/");
        subtitle = findViewById(R.id.fc_subtitle);
        // Tints the two divider lines with the subtitle's text colour so they match the theme.
        findViewById(R.id.tline).setBackgroundColor(subtitle.getCurrentTextColor());
        findViewById(R.id.bline).setBackgroundColor(subtitle.getCurrentTextColor());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getStringArrayList(FILEFILTERKEY) != null) {
                extensions = extras.getStringArrayList(FILEFILTERKEY);
                // Directories always pass so the user can still navigate; a file passes only if
                // its extension is in the list, and a name without a dot never passes.
                contentFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file.isDirectory()) {
                            return true;
                        } else {
                            if (file.getName().contains(".")) {
                                String ext = file.getName().toLowerCase(Locale.US);
                                // Example: "Track.GPX" is lowercased to "track.gpx", its last dot
                                // is at index 5, so ext becomes ".gpx" and is looked up in
                                // extensions.
                                ext = ext.substring(file.getName().lastIndexOf("."));
                                if (extensions.contains(ext)) {
                                    return true;
                                } else {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        }
                    }
                };
            }

            if (extras.getString(STARTDIRKEY) != null) {
                currentDir = new File(extras.getString(STARTDIRKEY));
                // Walks up to the nearest existing ancestor, e.g. a missing "/sdcard/a/b" becomes
                // "/sdcard/a", then "/sdcard" if that is missing too.
                while (!currentDir.exists()) {
                    currentDir = currentDir.getParentFile();
                }
            }
            if (extras.containsKey(SHOW_OK)) {
                if (extras.getBoolean(SHOW_OK)) {
                    findViewById(R.id.fc_ok).setVisibility(View.VISIBLE);
                    // OK returns the directory currently shown, not a file, under RETURN_DIR.
                    findViewById(R.id.fc_ok).setOnClickListener(v -> {
                        Intent ret = new Intent();
                        ret.setPackage(getApplicationContext().getPackageName());
                        ret.putExtra(RETURN_DIR, currentDir.getAbsolutePath());
                        setResult(RESULT_OK, ret);
                        finish();
                    });

                } else {
                    findViewById(R.id.fc_ok).setVisibility(View.GONE);
                }
            }
            // The reset bar is hidden unless SHOW_RESET is present and true; without SHOW_OK the
            // OK button keeps the visibility set in the layout.
            if (extras.containsKey(SHOW_RESET)) {
                if (extras.getBoolean(SHOW_RESET)) {
                    findViewById(R.id.fc_resetBar).setVisibility(View.VISIBLE);
                    findViewById(R.id.fc_reset).setOnClickListener(v -> {
                        Intent ret = new Intent();
                        ret.setPackage(getApplicationContext().getPackageName());
                        ret.putExtra(RETURN_DIR, RETURN_DIR_VALUE_RESET);
                        setResult(RESULT_OK, ret);
                        finish();
                    });
                } else {
                    findViewById(R.id.fc_resetBar).setVisibility(View.GONE);
                }

            } else {
                findViewById(R.id.fc_resetBar).setVisibility(View.GONE);
            }

            if(extras.containsKey(SUPPORT_FILE_DELETE) && extras.getBoolean(SUPPORT_FILE_DELETE)){
                deleteSupported = true;
            }

            // Cancel finishes without calling setResult, so the caller receives the default
            // cancelled result.
            findViewById(R.id.fc_cancel).setOnClickListener(v -> finish());
        }
        try {
            // fallback entries used when the root dir cannot be listed
            Class<?> env = Class.forName("android.os.Environment");
            File storage = null; // all drives as path
            File oem = null;
            File odm = null;
            File vend = null;

            try {
                // Each optional Environment method is looked up by reflection in its own try, so a
                // method missing on this platform only leaves its variable null.
                Method getStorageDirectory = env.getMethod("getStorageDirectory");
                storage = (File) getStorageDirectory.invoke(null);
            } catch (Exception e) {}

            try {
                Method getOemDirectory = env.getMethod("getOemDirectory");
                oem = (File) getOemDirectory.invoke(null);
            } catch (Exception e) {}

            try {
                Method getOdmDirectory = env.getMethod("getOdmDirectory");
                odm = (File) getOdmDirectory.invoke(null);
            } catch (Exception e) {}

            try {
                Method getVendorDirectory = env.getMethod("getVendorDirectory");
                vend = (File) getVendorDirectory.invoke(null);
            } catch (Exception e) {}

            // Order of the fallback list: system, data, storage, download cache, then oem, odm and
            // vendor; the optional ones are added only when they exist as directories.
            ArrayList<File> roots = new ArrayList<>(10);
            roots.add(Environment.getRootDirectory());
            roots.add(Environment.getDataDirectory()); //data/data - directory
            if (storage != null && storage.isDirectory()) {
                roots.add(storage);
            }
            roots.add(Environment.getDownloadCacheDirectory());
            if (oem != null && oem.isDirectory()) {
                roots.add(oem);
            }
            if (odm != null && odm.isDirectory()) {
                roots.add(odm);
            }
            if (vend != null && vend.isDirectory()) {
                roots.add(vend);
            }
            rootList = new File[roots.size()];
            int i = 0;
            for (File f : roots) {
                rootList[i++] = f;
            }
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, "", e);
        }
        // here fill the file list
        fill(currentDir);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back goes up one directory; at "/" (path length 1) or with no parent it closes the
        // chooser instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentDir.getAbsolutePath().length() != 1 && currentDir.getParentFile() != null) {
                // If the listing fell back to extStoreDir, go two levels up, e.g.
                // "/storage/emulated/0" to "/storage", skipping the directory that could not be
                // listed.
                if (isAndroid7Fallback && currentDir.equals(extStoreDir)) {
                    currentDir = currentDir.getParentFile().getParentFile();
                } else {
                    currentDir = currentDir.getParentFile();
                }
                fill(currentDir);
            } else {
                finish();
            }
            // super.onKeyDown is not called for Back, so the default finishing behaviour does not
            // run after navigating up.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lists f into the adapter, with directories before files and an up row first when f has a
     * parent. If f cannot be read, it substitutes rootList at the root, or extStoreDir for a path
     * like "/storage/emulated", and sets isAndroid7Fallback.
     */
    private void fill(File f) {
        // Cleared on every call so only the most recent listing decides how Back and the up row
        // behave.
        isAndroid7Fallback = false;
        File[] dirs;
        File parent         = f.getParentFile();
        if(parent == null) {
            if(contentFilter != null) {
                dirs = f.listFiles(contentFilter);
            } else {
                dirs = f.listFiles();
            }
            // listFiles returns null when the directory cannot be read.
            if(dirs == null){
                isAndroid7Fallback = true;
                dirs = rootList;
            }
        } else {
            if(contentFilter != null) {
                dirs = f.listFiles(contentFilter);
            } else {
                dirs = f.listFiles();
            }

            // Example: f = "/storage/emulated" has parent "/storage", which contains "storage",
            // and a name starting with "emula", so extStoreDir is listed instead.
            if (dirs == null                  // Android 7 bug fallback
                    && f.getParent().toLowerCase().indexOf("storage") > -1
                    && f.getName().toLowerCase().startsWith("emula")){

                isAndroid7Fallback = true;
                // currentDir is switched so the subtitle shows the directory actually listed; the
                // title below still uses f's name.
                currentDir = extStoreDir;
                if(contentFilter != null) {
                    dirs = extStoreDir.listFiles(contentFilter);
                } else {
                    dirs = extStoreDir.listFiles();
                }
            }
        }
        if (parent != null)
            setTitle(String.format(getString(R.string.importFcCurrentDir), f.getName()));
        else
            setTitle(String.format(getString(R.string.importFcCurrentDir), getString(R.string.importFcROOT)));
        if (subtitle != null)
            subtitle.setText(currentDir.getAbsolutePath());
        // Directories and files are collected separately so each group can be sorted on its own
        // and directories end up first.
        List<FileHandle> dir = new ArrayList<>();
        List<FileHandle> fls = new ArrayList<>();
        try {
            if(dirs != null) {
                for (File ff : dirs) {
                    // Hidden entries are skipped in both groups.
                    if (ff.isDirectory() && !ff.isHidden())
                        dir.add(new FileHandle(ff.getName(), getString(R.string.importFcDir), ff.getAbsolutePath(), true, false));
                    else if (!ff.isHidden()) {
                        // The sub-line for a file is its length in bytes inserted into the
                        // importFcSize format string.
                        fls.add(new FileHandle(ff.getName(), String.format(getString(R.string.importFcSize), ff.length()), ff.getAbsolutePath(), false, false));
                    }
                }
            }
        } catch (Exception ex) {
        	// no access to folder?
        }
        Collections.sort(dir);
        Collections.sort(fls);
        // Files are appended after the sorted directories, giving one list for the adapter.
        dir.addAll(fls);
        // The up row goes at index 0; its sub-line is the parent's name, or the ROOT label when
        // the parent is "/" and has no usable name.
        if (parent != null) {
            if(parent.getAbsolutePath().length() != 1){
                dir.add(0, new FileHandle(
                        getString(R.string.importFcUpDir),
                        parent.getName(),
                        parent.getAbsolutePath(),
                        false,
                        true)
                );
            } else
                dir.add(0, new FileHandle(getString(R.string.importFcUpDir), getString(R.string.importFcROOT), parent.getAbsolutePath(), false, true));
        }
        // A new adapter is built on every fill, so positions always refer to the current listing.
        adapter = new FileArrayAdapter(MySimpleFileChooser.this, R.layout.filechooser_line, dir);
        this.setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Rows are tested in order: directory, up row, deletable file, then any other row is
        // returned as the result.
        final FileHandle fhandle = adapter.getItem(position);
        if (fhandle.isDirectory()) {
            currentDir = new File(fhandle.getPath());
            fill(currentDir);
        } else if (fhandle.isUpToParent()) {
            // Mirrors onKeyDown: when the view fell back to extStoreDir, go up two levels instead
            // of to the recorded parent path.
            if(isAndroid7Fallback && currentDir.equals(extStoreDir)){
                currentDir = currentDir.getParentFile().getParentFile();
            } else {
                currentDir = new File(fhandle.getPath());
            }
            fill(currentDir);
        }else if(deleteSupported && fhandle.isFile()){
                // Deletion happens only after confirmation, and the list is refilled so the
                // deleted row disappears.
                GenericConfirm.getInstance().Confirm(this, "DELETE? " + fhandle.name, () -> {
				    new File(fhandle.getPath()).delete();
				    fill(currentDir);
				});
        } else {
            Intent ret = new Intent();
            ret.setPackage(getApplicationContext().getPackageName());
            ret.putExtra(RETURN_FILE, fhandle.getPath());
            // The caller gets the file's path and its parent directory, which it can reuse as a
            // start directory.
            ret.putExtra(RETURN_DIR, new File(fhandle.getPath()).getParentFile().getAbsolutePath());
            setResult(RESULT_OK, ret);
            finish(); // we are done here
        }
    }

    /**
     * Row adapter over the list fill builds; getItem reads that list directly by position.
     */
    public class FileArrayAdapter extends ArrayAdapter<FileHandle> {
        private Context context;
        private int layoutId;
        private List<FileHandle> items;
        public FileArrayAdapter(Context context, int textViewResourceId, List<FileHandle> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            layoutId = textViewResourceId;
            items = objects;
        }
        @Override
        public FileHandle getItem(int i) {
            return items.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(layoutId, null);
                }
                final FileHandle fhandle = items.get(position);
                if (fhandle != null) {
                    TextView t1 = v.findViewById(R.id.pmImportFileName);
                    TextView t2 = v.findViewById(R.id.pmImportSubLine);
                    if (t1 != null) t1.setText(fhandle.getName());
                    if (t2 != null) {
                        if (fhandle.isUpToParent())
                            t2.setText(String.format(context.getString(R.string.importFcParent), fhandle.getAddonData()));
                        else
                            t2.setText(fhandle.getAddonData());
                    }
                }
                return v;
            } catch (Throwable ignore) {
            }
            return convertView;
        }
    }

    /**
     * One list row: display name, sub-line text, absolute path, and flags for directory and for
     * the up row.
     */
    public class FileHandle implements Comparable<FileHandle> {
        private String name;
        private String path;
        private String addOnData;
        private boolean isDirectory, isUpOneDirLink;

        public FileHandle(String name, String addOnData, String path, boolean isDirectory, boolean isUpOneDirLink) {
            this.name = name;
            this.addOnData = addOnData;
            this.path = path;
            this.isDirectory = isDirectory;
            this.isUpOneDirLink = isUpOneDirLink;
        }

        public String getName() {
            return name;
        }

        public String getAddonData() {
            return addOnData;
        }

        public String getPath() {
            return path;
        }

        @Override
        public int compareTo(FileHandle other) {
            if (other.isDirectory() && !isDirectory())
                return -1;
            if (this.name != null && other.getName() != null)
                return this.name.toLowerCase(Locale.US).compareTo(other.getName().toLowerCase(Locale.US));
            else
                throw new IllegalArgumentException();
        }

        public boolean isDirectory() {
            return isDirectory;
        }

        public boolean isUpToParent() {
            return isUpOneDirLink;
        }
        public boolean isFile () {
            return ! isDirectory || ! isUpOneDirLink;
        }
    }
}
