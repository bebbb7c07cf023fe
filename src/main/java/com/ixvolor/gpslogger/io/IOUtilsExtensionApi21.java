package com.ixvolor.gpslogger.io;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;

/**
 * API 21 extensions to IOUtils
 */
public class IOUtilsExtensionApi21 {

    public static File ensurePrivateDirExists(File dir) {
        try {
            String dp = dir.getAbsolutePath();
            if (!dir.exists()) {
                // 505 decimal is 0771 octal: owner and group rwx, others execute only.
                Os.mkdir(dp, 505);
            }
            // chmod also runs on an existing directory to reset its mode.
            Os.chmod(dp, 505); //chmod to 771 (octal).
            return dir;
        } catch (ErrnoException e) {
            // An EEXIST from mkdir is not logged, and chmod is not reached for that call. The same
            // dir is returned either way.
            if (e.errno != OsConstants.EEXIST) {
                Log.w("IOUtilsApi21", "Failed to ensure DIR " + dir + ": " + e.getMessage());
            }
        }
        return dir;
    }

    /**
     * Ensures that a file object has the access permissions 771 (octal) set.
     *
     * @param file the file object to set the permissions on.
     * @return the same object given. Whether the permissions are set or not can be determined
     * by looking in the logs.
     */
    public static File ensureAccess(File file) {
        try {
            if (file.exists()) {
                String flP = file.getAbsolutePath();
                Os.chmod(flP, 505);
            }
        } catch (ErrnoException e) {
            // Other errors are only logged. A missing file is left untouched and returned as
            // given.
            if (e.errno != OsConstants.EEXIST) {
                Log.w("IOUtilsApi21", "Failed to ensure FILE " + file + ": " + e.getMessage());
            }
        }
        return file;
    }

}
