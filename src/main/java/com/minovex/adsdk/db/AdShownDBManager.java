/*
 * Stores one row per shown ad in a local SQLite table and reads it back for algorithm requests.
 * insertShowRecord adds rows, updateClickInfo flags the newest row of a type, getShowRecordByTypes
 * rebuilds AdRecord objects grouped by type, and deleteExpiredData drops rows older than
 * EXPIRE_MILLIS. Every error is logged and swallowed, so callers get an empty or partial map or no
 * change.
 */
package com.minovex.adsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.minovex.adsdk.algorithm.AdRecord;
import com.minovex.adsdk.algorithm.AdRecordFactory;
import com.minovex.adsdk.common.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shown ad records kept on disk for the algorithm requests, 36 hours at most. Every method
 * swallows database errors: the records are a best effort.
 */
public class AdShownDBManager extends SQLiteOpenHelper {
    private static final String TAG = "ADSDK_AdShownDBManager";

    private static final String DB_NAME = "minovex_ad_shown.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "ad_shown";
    /**
     * 36 h × 3,600,000 ms = 129,600,000 ms.
     */
    public static final long EXPIRE_MILLIS = 36 * 60 * 60 * 1000L;

    public AdShownDBManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The clicked column holds the text 'true' or 'false', not a boolean, and show_ts is epoch
        // milliseconds.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ad_type TEXT NOT NULL, "
                + "record TEXT NOT NULL, ad_show_id TEXT, clicked TEXT DEFAULT 'false', show_ts INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Records of the given types, oldest first, keyed by type.
     */
    public Map<String, List<AdRecord>> getShowRecordByTypes(String... types) {
        Map<String, List<AdRecord>> result = new HashMap<>();
        // Builds one bind placeholder per type, e.g. two types give "?,?", so every type is passed
        // as a query argument.
        String placeholders = TextUtils.join(",", Collections.nCopies(types.length, "?"));
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"ad_type", "record", "clicked"},
                "ad_type IN (" + placeholders + ")", types, null, null, "_id")) {
            while (cursor.moveToNext()) {
                // A row whose JSON AdRecordFactory cannot turn into a record is skipped.
                AdRecord record = AdRecordFactory.createAdRecord(cursor.getString(1), AdRecord.AdState.SHOWN);
                if (record == null) {
                    continue;
                }
                // Only the exact text "true" counts as clicked; null or any other text counts as
                // not clicked.
                record.setClicked("true".equals(cursor.getString(2)));
                String adType = cursor.getString(0);
                List<AdRecord> list = result.get(adType);
                if (list == null) {
                    list = new ArrayList<>();
                    result.put(adType, list);
                }
                list.add(record);
            }
        } catch (Throwable e) {
            // Rows read before a failure stay in the returned map, so the result can be partial.
            LogUtil.e(TAG, "getShowRecordByTypes fail", e);
        }
        return result;
    }

    public void deleteExpiredData() {
        try {
            // Deletes rows whose show time is earlier than now minus 36 h, e.g. at now =
            // 200,000,000 the cutoff is 70,400,000.
            getWritableDatabase().delete(TABLE, "show_ts < ?",
                    new String[]{String.valueOf(System.currentTimeMillis() - EXPIRE_MILLIS)});
        } catch (Throwable e) {
            LogUtil.e(TAG, "deleteExpiredData fail", e);
        }
    }

    /**
     * The record's age counts from its "ts", the time it was shown.
     */
    public void insertShowRecord(String adType, String recordJson, String adShowId, String clicked) {
        try {
            ContentValues values = new ContentValues();
            values.put("ad_type", adType);
            values.put("record", recordJson);
            values.put("ad_show_id", adShowId);
            values.put("clicked", clicked);
            // Uses the record's own "ts" and falls back to the current time; JSON that cannot be
            // parsed throws here, and no row is inserted.
            values.put("show_ts", new JSONObject(recordJson).optLong("ts", System.currentTimeMillis()));
            getWritableDatabase().insert(TABLE, null, values);
        } catch (Throwable e) {
            LogUtil.e(TAG, "insertShowRecord fail", e);
        }
    }

    /**
     * Marks the newest record of the type as clicked.
     */
    public void updateClickInfo(String adType) {
        ContentValues values = new ContentValues();
        values.put("clicked", "true");
        try {
            // The subquery picks the highest _id of that type, i.e. the newest insertion; with no
            // rows of the type it yields NULL and no row is updated.
            getWritableDatabase().update(TABLE, values,
                    "_id = (SELECT MAX(_id) FROM " + TABLE + " WHERE ad_type = ?)", new String[]{adType});
        } catch (Throwable e) {
            LogUtil.e(TAG, "updateClickInfo fail", e);
        }
    }
}
