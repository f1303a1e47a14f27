/*
 * SQLiteOpenHelper base whose create, upgrade and downgrade callbacks each forward to one abstract
 * method that a subclass supplies. release and endTransaction are cleanup helpers for callers
 * finishing a query or a transaction.
 */
package com.tencent.klevin.base.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.klevin.base.log.ARMLog;

/**
 * 数据库帮助类，建表与升降级交给子类
 */
public abstract class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    protected abstract void createTables(SQLiteDatabase db);

    protected abstract void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion);

    protected abstract void downgradeTables(SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeTables(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        downgradeTables(db, oldVersion, newVersion);
    }

    /**
     * 关闭游标；数据库连接由本帮助类持有，不在此关闭
     */
    public void release(SQLiteDatabase db, Cursor cursor) {
        // Null or already-closed cursors are skipped, so calling release twice is harmless.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * 结束仍未结束的事务，再释放
     */
    public void endTransaction(SQLiteDatabase db, Cursor cursor) {
        try {
            // Ending a transaction that was never marked with setTransactionSuccessful rolls it
            // back, so callers must mark success before reaching here to keep their writes.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        } catch (Exception e) {
            // The failure is only logged, so the cursor below is still released.
            ARMLog.e("KLEVINSDK_db", "endTransaction failed", e);
        }
        release(db, cursor);
    }
}
