package com.eldalix.android.babymonitoralarm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eldalix.android.babymonitoralarm.MyApp;

/**
 * SQLite log of monitoring events. Each row belongs to the monitoring run that wrote it, keyed by
 * the running controller's start time (MyApp.getMonitorStart()).
 */
public class EventLog {

    private static final String TABLE = "events";
    private static final String TYPE_STOP = "stop";

    private final Helper helper;
    private SQLiteDatabase db;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "eventlog.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " created INTEGER, start INTEGER, end INTEGER, type TEXT, path TEXT, run INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public EventLog(Context context) {
        helper = new Helper(context.getApplicationContext());
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * Rows newest first, the stops left out, as LogsListFragment reads them by index: 0 _id,
     * 1 created, 2 start, 3 end, 4 type, 5 path, 6 and 7 unused, 8 the run, 9 and 10 the run's
     * first start and last end (its stop included).
     */
    public Cursor queryLogs() {
        return db.rawQuery("SELECT e._id, e.created, e.start, e.end, e.type, e.path, NULL, NULL, e.run,"
                + " r.run_from, r.run_to FROM " + TABLE + " e JOIN (SELECT run, MIN(start) AS run_from,"
                + " MAX(end) AS run_to FROM " + TABLE + " GROUP BY run) r ON e.run = r.run"
                + " WHERE e.type <> ? ORDER BY e.run DESC, e.start DESC, e._id DESC", new String[]{TYPE_STOP});
    }

    private void log(String type, long start, long end, String path) {
        ContentValues values = new ContentValues();
        values.put("created", System.currentTimeMillis());
        values.put("start", start);
        values.put("end", end);
        values.put("type", type);
        values.put("path", path);
        values.put("run", MyApp.getMonitorStart());
        db.insert(TABLE, null, values);
    }

    public void logInterval(long start, long end) {
        log("sleeeping", start, end, null);
    }

    public void logRecording(long start, long end, String path) {
        log("wakeup", start, end, path);
    }

    public void logFairyTale(long time) {
        log("sweatdreams", time, time, null);
    }

    public void logPlayback(long time) {
        log("mumsvoice", time, time, null);
    }

    public void logCall(long time) {
        log("calling", time, time, null);
    }

    public void logStop(long time) {
        log(TYPE_STOP, time, time, null);
    }
}
