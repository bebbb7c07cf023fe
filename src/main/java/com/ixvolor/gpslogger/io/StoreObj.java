/*
 * Describes one storage location for the logger: a root directory plus a display label, a short id
 * and flags for removable, read-only and internal. The File constructor derives these from
 * Android's Environment storage queries and from the path text. The two-argument constructor marks
 * device-internal memory with fixed values. clone copies all fields into a new instance, and
 * toString builds a label from display plus, for non-internal stores, the removable and read-only
 * flags.
 */
package com.ixvolor.gpslogger.io;

import android.os.Build;
import android.os.Environment;

import java.io.File;

/** Identifies specific storage endpoints */
public class StoreObj {
    private StoreObj() {

    }

    public static final String INTERNAL = "INTERNAL";
    public static final String INTSDCARD = "EMUSDCARD";

    /**
     * Copies every field by reference, so the clone shares the same File objects; it builds the
     * copy with the private constructor rather than through Object.clone.
     */
    public StoreObj clone() {
        StoreObj dup = new StoreObj();
        dup.root = this.root;
        dup.fileRoot = this.fileRoot;
        dup.mediaRoot = this.mediaRoot;
        dup.display = this.display;
        dup.id = this.id;
        dup.removeable = this.removeable;
        dup.readonly = this.readonly;
        dup.internal = this.internal;
        dup.isSimplified = this.isSimplified;
        return dup;
    }

    public StoreObj(File root) {
        this.root = root;
        this.removeable = isExternalRemovable(root);
        boolean writable = isExternalStorageWritable(root);
        // True only when the volume is not mounted writable but is still reported as mounted
        // read-only; a fully unmounted volume gives false for both flags.
        this.readonly = !writable && isExternalStorageReadable(root);
        this.internal = false;
        // The per-path emulation query exists only from Lollipop on; on older versions emulated
        // stays false, and only the id prefix test below can detect an emulated volume.
        boolean emulated = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                           Environment.isExternalStorageEmulated(root);
        String root_str = root.getAbsolutePath();
        int i = root_str.indexOf("/Android");
        // The id is the text between the 9-character prefix and "/Android". For
        // "/storage/1234-ABCD/Android/data", i is 18 and the id is "1234-ABCD". If i is below 9,
        // substring throws and the whole path becomes the id.
        if (root_str.length() > 10 && i > -1) {
            try {
                this.id = root_str.substring(9, i);
            } catch (Exception ex) {
                this.id = root_str;
            }
        } else {
            this.id = root_str;
        }
        // For "/storage/emulated/0/Android/..." the id comes out as "emulated/0", which matches
        // here and is replaced by INTSDCARD.
        if (emulated || this.id.toLowerCase().startsWith("emulate")) {
            this.id = INTSDCARD;
            this.display = "Internal SDCard [emulated]";
        } else if (this.removeable) {
            this.display = "Removable SDCard [" + this.id + "]";
        } else {
            this.display = "Fixed SDCard [" + this.id + "]";
        }
    }

    /**
     * Sets fixed device-memory values whatever flag is passed; mediaRoot and fileRoot stay null
     * here, as they do in the other constructor.
     */
    public StoreObj(File root, boolean internal) {
        this.root = root;
        this.removeable = false;
        this.readonly = false;
        this.internal = true;
        this.isSimplified = false;
        this.id = INTERNAL;
        this.display = "Internal device memory";
    }

    public boolean isSimplified;
    public File root;
    public File mediaRoot;
    public File fileRoot;
    public String display;
    public String id;
    public boolean removeable;
    public boolean readonly;
    public boolean internal;

    @Override
    public String toString() {
        if (internal) {
            return this.display;
        } else {
            return this.display + " [Remove: " + this.removeable + "][ReadOnly: " +
                   this.readonly + "]";
        }
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable(File path) {
        String state;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            state = Environment.getExternalStorageState(path);
        } else {
            state = Environment.getExternalStorageState();
        }
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    private static boolean isExternalStorageReadable(File path) {
        String state;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            state = Environment.getExternalStorageState(path);
        } else {
            state = Environment.getExternalStorageState();
        }
        return Environment.MEDIA_MOUNTED.equals(state) ||
               Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private static boolean isExternalRemovable(File path) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return Environment.isExternalStorageRemovable(path);
            } else {
                return Environment.isExternalStorageRemovable();
            }
        } catch (Throwable ex) {
            return false;
        }
    }
}
