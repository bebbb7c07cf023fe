/*
 * Maps rows of the path table to PathStub objects and back. query reads the eleven listed columns
 * into stubs, and both retrieveAllPath overloads index those stubs in maps. saveOrUpdatePath
 * writes every column, including the image blob, through db.replace. The thumbnail is left out of
 * all reads and is fetched on its own by getThumbImage. The static helpers build a fresh DAO from
 * the application context for callers that hold none.
 */
package com.ixvolor.gpslogger.data.db;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.gui.PathStub;

import java.util.HashMap;
import java.util.Map;

/**
 * The path table of LoggerDatabase: one row per path file, keyed by its file name, with the
 * summary the path manager lists and the thumbnail.
 */
public class PathDao {
    private static final String TABLE = "path";
    /**
     * The order here must match the cursor indices 0 to 10 used in query. The image column is left
     * out, so listing rows never loads the blobs.
     */
    private static final String[] COLUMNS = {"filename", "filepath", "uuid", "title", "note", "pointc", "date",
            "distance", "time", "isImported", "hasTurnInstr"};

    private final LoggerDatabase db;

    public PathDao(LoggerDatabase db) {
        this.db = db;
    }

    private static PathDao getDao() {
        // Each call wraps the database returned by LoggerDatabase.getInstance in a new, stateless
        // DAO.
        return new PathDao(LoggerDatabase.getInstance(BaseApp.getAppContext()));
    }

    /**
     * Every row without its thumbnail: [0] by file path, [1] by file name.
     */
    public Object[] retrieveAllPath() {
        Map<String, PathStub> byPath = new HashMap<>(), byName = new HashMap<>();
        // If two rows share a file path or a file name, the later row overwrites the earlier one
        // in that map, so the two maps can differ in size.
        for (PathStub stub : query(null, null)) {
            byPath.put(stub.fPath, stub);
            byName.put(stub.fname, stub);
        }
        return new Object[]{byPath, byName};
    }

    /**
     * The rows by file path, without thumbnails; onlyImported true gives the imported paths,
     * false the recorded ones, null all.
     */
    public Map<String, PathStub> retrieveAllPath(Boolean onlyImported) {
        Map<String, PathStub> byPath = new HashMap<>();
        // isImported is stored as 1 or 0 (see saveOrUpdatePath), so the strings "1" and "0" select
        // imported and recorded paths.
        for (PathStub stub : onlyImported == null ? query(null, null) : query("isImported = ?", new String[]{onlyImported ? "1" : "0"}))
            byPath.put(stub.fPath, stub);
        return byPath;
    }

    private Iterable<PathStub> query(String where, String[] args) {
        java.util.ArrayList<PathStub> list = new java.util.ArrayList<>();
        try (Cursor c = db.getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null, null)) {
            while (c.moveToNext()) {
                PathStub stub = new PathStub();
                stub.fname = c.getString(0);
                stub.fPath = c.getString(1);
                stub.uuid = c.getString(2);
                stub.title = c.getString(3);
                stub.note = c.getString(4);
                stub.count = c.getInt(5);
                stub.fdate = c.getLong(6);
                stub.tdistance = c.getDouble(7);
                stub.ttime = c.getLong(8);
                // Any nonzero value reads as true, matching the 1 or 0 written on save.
                stub.imported = c.getInt(9) != 0;
                stub.turnInfo = c.getInt(10) != 0;
                list.add(stub);
            }
        }
        return list;
    }

    public void saveOrUpdatePath(Path path, byte[] thumb) {
        saveOrUpdatePath(new PathStub(path, thumb));
    }

    public void saveOrUpdatePath(PathStub stub) {
        ContentValues v = new ContentValues();
        v.put("filename", stub.fname);
        v.put("filepath", stub.fPath);
        v.put("uuid", stub.uuid);
        v.put("title", stub.title);
        v.put("note", stub.note);
        v.put("pointc", stub.count);
        v.put("date", stub.fdate);
        v.put("distance", stub.tdistance);
        v.put("time", stub.ttime);
        v.put("image", stub.image);
        v.put("isImported", stub.imported ? 1 : 0);
        v.put("hasTurnInstr", stub.turnInfo ? 1 : 0);
        db.replace(TABLE, null, v);
    }

    public void deletePath(PathStub stub) {
        // Only the stub's file name is used to match rows; its other fields are ignored.
        db.delete(TABLE, "filename = ?", new String[]{stub.fname});
    }

    public static void deletePath(Activity activity, PathStub stub) {
        getDao().deletePath(stub);
    }

    public byte[] getThumbImage(String filePath) {
        try (Cursor c = db.getReadableDatabase().query(TABLE, new String[]{"image"}, "filepath = ?", new String[]{filePath}, null, null, null)) {
            // Only the first matching row is read. With no match the result is null.
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    public static byte[] getThumbImageStatic(String filePath) {
        return getDao().getThumbImage(filePath);
    }

    public static void updatePath(Activity activity, Path path, byte[] thumb) {
        getDao().saveOrUpdatePath(path, thumb);
    }
}
