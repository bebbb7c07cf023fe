/*
 * Extracts zip archives into a directory, either from a file path or from an already open stream.
 * Each entry is resolved against the target directory and skipped when its canonical path falls
 * outside it. Directory entries become folders, and file entries are copied through extractFile
 * with a 16 KB buffer. The three-argument stream variant extracts only files whose lower-cased
 * name ends with the given suffix, replaces existing files, and keeps going after entry-level read
 * errors.
 */
package com.ixvolor.gpslogger.io;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtility {

    private static final int BUFFER_SIZE = 16384;

    /**
     * Creates only the last element of destDirectory, since mkdir does not create missing parents;
     * the opened stream is handed to the stream overload, which closes it.
     */
    public static void unzip(String zipFilePath, String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        InputStream is = null;
        try {
            File f = new File(zipFilePath);
            is = IOUtils.getFIS(f);
        } catch (Exception ex) {
            throw ex;
        }
        unzip(is, destDir);
    }

    /**
     * The finally block closes the zip stream, and with it the passed stream, even when an entry
     * fails. Existing target files are left untouched because extractFile writes only to files
     * that do not exist yet.
     */
    public static void unzip(InputStream is, File destDir) throws IOException {
        ZipInputStream zipIn = new ZipInputStream(is);
        try {
        ZipEntry entry = zipIn.getNextEntry();
        // iterates over entries in the zip file
        while (entry != null) {
            File filePath = new File(destDir,entry.getName());
            if (!isInsideDir(destDir, filePath)) {
                // entry would escape the target directory: skip it
            } else if (!entry.isDirectory()) {
                // if the entry is a file, extracts it
                extractFile(zipIn, filePath);
            } else {
                // if the entry is a directory, make the directory
                filePath.mkdirs();
            }
            zipIn.closeEntry();
            entry = zipIn.getNextEntry();
        }
        } finally {
            zipIn.close();
        }
    }

    public static void unzip(InputStream is, File destDir, String ext) throws IOException {
        ZipInputStream zipIn = new ZipInputStream(is);
        ZipEntry entry = zipIn.getNextEntry();
        // iterates over entries in the zip file
        while (entry != null) {
            File filePath = new File(destDir,entry.getName());
            if (!isInsideDir(destDir, filePath)) {
                // entry would escape the target directory: skip it
            } else if (!entry.isDirectory()) {
                // if the entry is a file, extracts it
                if (entry.getName().toLowerCase().endsWith(ext)) {
                    // Deleted first because extractFile refuses to write to a file that already
                    // exists.
                    if (filePath.exists()) {
                        filePath.delete();
                    }
                    extractFile(zipIn, filePath);
                }
            } else {
                // if the entry is a directory, make the directory
                filePath.mkdirs();
            }
            try {
                zipIn.closeEntry();
            } catch (IOException ex) {
                Log.d("UNZIP", "" + ex.getMessage());
            }
            // If getNextEntry throws, entry keeps its old value, whose name equals current, so
            // entry becomes null and the loop ends after logging.
            String current = entry.getName();
            try {
                entry = zipIn.getNextEntry();
            } catch (IOException ex) {
                if (entry.getName().equals(current)) {
                    entry = null;
                }
                if (entry == null) {
                    Log.d("UNZIP", "getNextEntry() caused: " + ex.getMessage() + " entry is NULL");
                } else {
                    Log.d("UNZIP", "getNextEntry() caused: " + ex.getMessage() + " entry is NOT NULL - just continue...");
                }
            }
        }
        zipIn.close();
    }

    /**
     * Appending the separator keeps the directory itself from counting as inside, and keeps a
     * sibling such as /data/xy from matching /data/x. An entry "../y/a.txt" under /data/x resolves
     * to /data/y/a.txt and is rejected.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private static void extractFile(ZipInputStream zipIn, File filePath) throws IOException {
        // Nothing is written when the parent cannot be created, the file already exists, or the
        // parent is not writable; the entry's unread bytes are then skipped by the caller's
        // closeEntry.
        if(filePath.getParentFile().exists() || filePath.getParentFile().mkdirs()) {
            // CreateNewFile
            OutputStream stream = null;
            if(!filePath.exists() && filePath.getParentFile().canWrite()) {
                stream = IOUtils.createFileAndReturnFOS(filePath);
            }
            if(stream != null) {
                BufferedOutputStream bos = new BufferedOutputStream(stream);
                try {
                    byte[] bytesIn = new byte[BUFFER_SIZE];
                    int read = 0;
                    while ((read = zipIn.read(bytesIn)) != -1) {
                        bos.write(bytesIn, 0, read);
                    }
                } finally {
                    bos.close();
                }
            }
        }
    }
}
