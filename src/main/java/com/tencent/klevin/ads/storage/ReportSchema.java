/*
 * Creates the full_link_log table. IF NOT EXISTS makes a repeated call a no-op, but it also means
 * an existing table keeps its old columns. A column added here therefore does not reach installed
 * databases by this call alone.
 */
package com.tencent.klevin.ads.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * 全链路日志表结构，列与 FullLinkLogTable.columnNames() 一致
 */
public class ReportSchema {
    public static final String TABLE_NAME = "full_link_log";

    public static void createTable(SQLiteDatabase db) {
        // SQLite assigns id on insert, and nanoTime is TEXT to match ReportItem's String field.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "msgtimestamp INTEGER,"
                + "module TEXT,"
                + "requestId TEXT,"
                + "cmd TEXT,"
                + "resultCode TEXT,"
                + "errMsg TEXT,"
                + "param TEXT,"
                + "logLevel INTEGER,"
                + "message TEXT,"
                + "reportState TEXT,"
                + "costTime INTEGER,"
                + "posId INTEGER,"
                + "adCount INTEGER,"
                + "adRewardTrigger INTEGER,"
                + "nanoTime TEXT)");
    }
}
