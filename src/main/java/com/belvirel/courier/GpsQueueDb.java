/*
 * Keeps pending GPS points in a local SQLite table until the server acknowledges them. enqueue
 * stores each point's full JSON encrypted through TrackingSecureStore, keyed by event_id and
 * ordered by recorded_at. oldest decrypts batches in time order, removeAccepted deletes
 * acknowledged IDs, and count reports how many remain. Every public method is synchronized, so
 * calls on one instance never interleave.
 */
package com.belvirel.courier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GpsQueueDb extends SQLiteOpenHelper {
    private static final String NAME = "recc_gps_queue.db";
    private static final int VERSION = 1;

    GpsQueueDb(Context context) { super(context, NAME, null, VERSION); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE gps_queue (" +
            "event_id TEXT PRIMARY KEY, recorded_at INTEGER NOT NULL, encrypted_payload TEXT NOT NULL)");
        // Matches the ORDER BY used in oldest, so batches can be read in index order.
        db.execSQL("CREATE INDEX gps_queue_recorded_at ON gps_queue(recorded_at, event_id)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    synchronized void enqueue(JSONObject point) throws Exception {
        ContentValues values = new ContentValues();
        // getString and getLong throw when event_id or recorded_at_ms is missing, so such a point
        // is never stored.
        values.put("event_id", point.getString("event_id"));
        values.put("recorded_at", point.getLong("recorded_at_ms"));
        values.put("encrypted_payload", TrackingSecureStore.encrypt(point.toString()));
        // A repeated event_id keeps the first row, so enqueuing the same point twice leaves one
        // copy.
        getWritableDatabase().insertWithOnConflict("gps_queue", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    synchronized List<JSONObject> oldest(int limit) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        // event_id breaks ties between equal timestamps, so the batch order stays stable across
        // calls.
        try (Cursor cursor = getReadableDatabase().query("gps_queue", new String[] { "encrypted_payload" },
                null, null, null, null, "recorded_at ASC, event_id ASC", String.valueOf(limit))) {
            while (cursor.moveToNext()) result.add(new JSONObject(TrackingSecureStore.decrypt(cursor.getString(0))));
        }
        return result;
    }

    synchronized void removeAccepted(JSONArray eventIds) {
        SQLiteDatabase db = getWritableDatabase();
        // All deletes commit together; an ID not in the table, or a null entry read as "", deletes
        // nothing.
        db.beginTransaction();
        try {
            for (int index = 0; index < eventIds.length(); index++) {
                db.delete("gps_queue", "event_id = ?", new String[] { eventIds.optString(index) });
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    synchronized int count() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM gps_queue", null)) {
            // COUNT(*) returns one row; the 0 fallback covers only a cursor with no rows.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
