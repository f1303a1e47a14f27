/*
 * Opens one shared SQLite helper for the ad SDK and keeps a map of table DAOs keyed by table name.
 * The map holds only the full-link log table. getInstance builds the helper lazily. initTables
 * then hands each DAO a reference back to the helper, and createTables creates every registered
 * table inside one transaction when the helper calls it. Callers reach the log table through
 * getFullLinkTable.
 */
package com.tencent.klevin.ads.storage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.base.db.BaseDao;
import com.tencent.klevin.base.db.DbHelper;
import com.tencent.klevin.base.log.ARMLog;

import java.util.HashMap;
import java.util.Map;

public class AdDatabase extends DbHelper {
    /**
     * Double-checked locking: volatile makes the fully constructed instance visible to threads
     * that skip the synchronized block.
     */
    private static volatile AdDatabase instance;
    /**
     * Static flag, so initTables wires the DAOs only on its first call in the process, whichever
     * instance calls it.
     */
    private static volatile boolean needsInit = true;
    private Map<String, BaseDao> tableHelpers = new HashMap<>(1);

    private AdDatabase(Context context) {
        // Only the application context is kept, so the context passed to getInstance is not
        // retained by the singleton.
        super(context.getApplicationContext(), "klevin_ad.db", null, 1);
        tableHelpers.put(ReportSchema.TABLE_NAME, new FullLinkLogTable());
    }

    public static AdDatabase getInstance(Context context) {
        if (null == instance) {
            synchronized (AdDatabase.class) {
                if(null == instance) {
                    instance = new AdDatabase(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected void upgradeTables(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    @Override
    protected void downgradeTables(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Logs and swallows failures from endTransaction, so the finally block in createTables cannot
     * throw.
     */
    private void endTransaction(SQLiteDatabase database) {
        try {
            database.endTransaction();
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_db", "endTransaction exception", e);
        }
    }

    public void initTables(){
        if (needsInit) {
            for (BaseDao helper : tableHelpers.values()) {
                if (null != helper) {
                    helper.setDbHelper(this);
                }
            }
            needsInit = false;
        }
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        if (db == null) {
            ARMLog.e("KLEVINSDK_db", "createTables failed, db is null");
            return;
        }
        // All tables are created in one transaction. A SQLException from any DAO leaves the
        // transaction unmarked, so ending it rolls back every table created so far. Other
        // exception types are not caught here.
        try {
            db.beginTransaction();
            for (BaseDao helper : tableHelpers.values()) {
                helper.createTable(db);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            ARMLog.e("KLEVINSDK_db", "createTables failed: " + e.getMessage(), e);
        } finally {
            endTransaction(db);
        }
    }

    public FullLinkLogTable getFullLinkTable() {
        // Returns null when no DAO is registered under the report table name, or when that DAO is
        // of another type.
        return tableHelpers.get(ReportSchema.TABLE_NAME) instanceof FullLinkLogTable
                ? (FullLinkLogTable) tableHelpers.get(ReportSchema.TABLE_NAME) : null;
    }
}
