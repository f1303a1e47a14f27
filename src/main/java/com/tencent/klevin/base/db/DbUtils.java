/*
 * Static helpers that run a single insert, delete or query against the database of a DbHelper,
 * turning every error into a log entry and a neutral result. Each call opens the database and
 * performs one operation. A finally block then hands the database and any cursor back through
 * dbHelper.release, even when opening failed and the database is still null.
 */
package com.tencent.klevin.base.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tencent.klevin.base.log.ARMLog;

import java.util.ArrayList;
import java.util.List;

public class DbUtils {

    /**
     * Maps the cursor's current row to an object; returning null skips that row.
     */
    public interface RowMapper<T> {
        T mapRow(Cursor cursor);
    }

    public static long insert(DbHelper dbHelper, String table, ContentValues values) {
        long result = 0;
        if (dbHelper == null || TextUtils.isEmpty(table) || values == null) {
            return result;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // SQLiteDatabase.insert reports its own failure as -1, while a failed guard or a
            // caught exception gives 0.
            result = db.insert(table, null, values);
        } catch (Throwable e) {
            ARMLog.e("KLEVINSDK_db", " insert to " + table + " failed", e);
        } finally {
            dbHelper.release(db, null);
        }
        return result;
    }

    public static int delete(DbHelper dbHelper, String table, String where, String[] args) {
        int result = 0;
        if (dbHelper == null || TextUtils.isEmpty(table)) {
            return result;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            result = db.delete(table, where, args);
        } catch (Throwable e) {
            ARMLog.e("KLEVINSDK_db", "delete from " + table + " failed", e);
        } finally {
            dbHelper.release(db, null);
        }
        return result;
    }

    public static <T> List<T> query(DbHelper dbHelper, String table, String[] columns, String selection, String[] args, String groupBy, String having, String orderBy, RowMapper<T> callback) {
        List<T> result = new ArrayList<>();
        // A failed guard returns an empty list, never null.
        if (dbHelper == null || TextUtils.isEmpty(table) || callback == null) {
            return result;
        }
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db != null) {
                c = db.query(table, columns, selection, args, groupBy, having, orderBy);
                if (c != null) {
                    // moveToNext starts before the first row, so the loop visits each row exactly
                    // once.
                    while(c.moveToNext()) {
                        T obj = callback.mapRow(c);
                        if (obj != null) {
                            result.add(obj);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // If mapping throws partway through, the rows mapped so far are still returned.
            ARMLog.e("KLEVINSDK_db", "query " + table + " failed", e);
        } finally {
            dbHelper.release(db, c);
        }
        return result;
    }
}
