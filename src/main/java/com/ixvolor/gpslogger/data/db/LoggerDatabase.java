package com.ixvolor.gpslogger.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.gui.PathStub;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public class LoggerDatabase extends SQLiteOpenHelper {

    //App specific - has to be managed when dB-structure changes
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "GPSLogger2Database";
    /**
     * Must describe the same schema that an old database reaches after onUpgrade, because new
     * installs get only this statement.
     */
    private static final String TABLE_PATH = "CREATE TABLE path (" +
            "filename       TEXT PRIMARY KEY DESC NOT NULL, " +
            "filepath       TEXT NOT NULL, " +
            "uuid           TEXT, " +
            "title          TEXT NOT NULL, " +
            "note           TEXT, " +
            "pointc         BIGINT NOT NULL, " +
            "date           BIGINT NOT NULL, " +
            "distance       BIGINT NOT NULL, " +
            "time           BIGINT NOT NULL, " +
            "image          BLOB, " +
            "isImported     INTEGER NOT NULL, " +
            "hasTurnInstr   INTEGER NOT NULL" +
            ");";

    private static LoggerDatabase instance = null;
    /**
     * The context from the first call is kept; contexts passed later are ignored.
     */
    public static LoggerDatabase getInstance(Context context) {
        if(instance==null) {
            instance = new LoggerDatabase(context);
        }
        return instance;
    }

    /**
     * Constructor
     * @param context  a context from the main-activity
     */
    private LoggerDatabase(Context context) {
        // Raising DATABASE_VERSION requires a matching step in onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the database with the path table and its indexes
     * @param db  the created database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //create the PATH table
        db.execSQL(TABLE_PATH);
        // This is the same index set that the upgrade steps for versions 2 and 3 create, so new
        // and upgraded databases match.
        String createTableIdx = "CREATE INDEX idx_path_filename ON path (filename)";
        db.execSQL(createTableIdx);
        createTableIdx = "CREATE INDEX idx_path_filepath ON path (filepath)";
        db.execSQL(createTableIdx);
        createTableIdx = "CREATE INDEX idx_path_title ON path (title)";
        db.execSQL(createTableIdx);
        createTableIdx = "CREATE INDEX idx_path_date ON path (date)";
        db.execSQL(createTableIdx);
        createTableIdx = "CREATE INDEX idx_path_isImported ON path (isImported)";
        db.execSQL(createTableIdx);
        createTableIdx = "CREATE INDEX idx_path_hasTurnInstr ON path (hasTurnInstr)";
        db.execSQL(createTableIdx);
    }

    /**
     * Hands-off call back
     * @param db          the dB to work with
     * @param oldVersion  current version number
     * @param newVersion  new version number
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative. A version-1 database runs all three blocks in order. IF NOT
        // EXISTS lets the index steps run against a database that already has some of those
        // indexes.
        db.beginTransaction();
        try {
            if(oldVersion<=1) {
                // DEFAULT 0 is required because a NOT NULL column cannot be added to a table that
                // already has rows unless it has a default.
                db.execSQL("ALTER TABLE path ADD hasTurnInstr INTEGER NOT NULL DEFAULT 0");
                // The task runs on the thread pool, outside this upgrade transaction. It re-saves
                // only those imported paths whose file has turn-by-turn info. All other rows keep
                // the default 0 written by the ALTER.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        PathDao localDao = new PathDao(LoggerDatabase.this);
                        Object[] tempResult = localDao.retrieveAllPath();
                        // tempResult[0] is taken as the map of path stubs. A null result or a null
                        // map means there is nothing to re-save.
                        if(tempResult!=null) {
                            Map<String, PathStub> pathList = (Map<String, PathStub>) tempResult[0];
                            if(pathList!=null) {
                                for(PathStub stub: pathList.values()) {
                                    if(stub.imported) {
                                        try {
                                            // A path whose file fails to load or save is skipped,
                                            // and the loop continues with the next stub.
                                            Path p = Path.loadFromFs(new File(stub.fPath));
                                            if(p!=null) {
                                                if(p.hasTurnByTurnNavInfo()) {
                                                    localDao.saveOrUpdatePath(p,null);
                                                }
                                            }
                                        } catch(Throwable t) {
                                            //Simply ignore.
                                        }
                                    }
                                }
                            }
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if(oldVersion<=2) {
                String createTableIdx = "CREATE INDEX IF NOT EXISTS idx_path_date ON path (date)";
                db.execSQL(createTableIdx);
                createTableIdx = "CREATE INDEX IF NOT EXISTS idx_path_isImported ON path (isImported)";
                db.execSQL(createTableIdx);
            }
            if(oldVersion<=3) {
                String createTableIdx = "CREATE INDEX IF NOT EXISTS idx_path_filename ON path (filename)";
                db.execSQL(createTableIdx);
                createTableIdx = "CREATE INDEX IF NOT EXISTS idx_path_filepath ON path (filepath)";
                db.execSQL(createTableIdx);
                createTableIdx = "CREATE INDEX IF NOT EXISTS idx_path_title ON path (title)";
                db.execSQL(createTableIdx);
                createTableIdx = "CREATE INDEX IF NOT EXISTS idx_path_hasTurnInstr ON path (hasTurnInstr)";
                db.execSQL(createTableIdx);
            }
            // Any exception before this line skips it, so endTransaction rolls back every step of
            // this upgrade.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Hands-off call back
     * @param db the dB to work with
     */
    @Override
    public void onOpen(SQLiteDatabase db) { }

    /**
     * Resets the dB by deleting all rows of the path table
     * @param db  reference to the actually opened dB
     */
    public void killDb(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // Removes rows only; the table and its indexes remain. Runs on the caller's open
            // database, without the lock the other write methods take.
            db.execSQL("DELETE from path");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Delete the specified data
     * @param table table to remove the row from
     * @param where primary key WHERE statement
     * @param args  arguments of the WHERE statement
     */
    public synchronized void delete(String table, String where, String[] args) {
        // Synchronized on the helper, so writes through these methods never interleave.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table, where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @param table        table to replace the data
     * @param nullColumnHaxx  optional; may be null (c.f. SQLiteDatabase.replace)
     * @param values       the data as Key->Value pairs (c.f. ContentValues)
     */
    public synchronized void replace(String table, String nullColumnHaxx, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Uses SQLite REPLACE: an existing row with the same primary key, filename for the
            // path table, is deleted and the new row is inserted.
            db.replace(table, nullColumnHaxx, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @param table        table to update the data in
     * @param values       the data as Key->Value pairs (c.f. ContentValues)
     * @param whereClause  optional (may be null) WHERE-Clause, wildcards (?) are possible
     * @param whereArgs    optional args for the whereClause (as array)
     * @return number of rows affected
     */
    public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // On a constraint conflict the statement throws, so setTransactionSuccessful is
            // skipped and nothing is committed.
            int ret = db.updateWithOnConflict(table, values, whereClause, whereArgs,
                    SQLiteDatabase.CONFLICT_ABORT);
            db.setTransactionSuccessful();
            return ret;
        } finally {
            db.endTransaction();
        }
    }
}
