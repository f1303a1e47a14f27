/*
 * Stores report log entries in a SQLite table, one row per ReportItem, and reads them back.
 * insertBatch writes a list in a single transaction with one compiled, reused statement, and it
 * marks items saved so they are not written twice. readReportItem rebuilds items from rows by
 * column position, following the order set in columnNames. Deletes target rows by their nanoTime
 * string, either one at a time or as an IN list. The toContentValues and fromCursor overrides
 * convert between items and rows for BaseDao.
 */
package com.tencent.klevin.ads.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.tencent.klevin.base.db.BaseDao;
import com.tencent.klevin.base.db.DbEntity;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.protocol.logreport.nano.Logreport.MsgItem;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FullLinkLogTable extends BaseDao {
    @Override
    protected String getTableName() {
        return ReportSchema.TABLE_NAME;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        ReportSchema.createTable(db);
    }

    /**
     * A null or empty nanoTime deletes nothing and returns 0 without touching the database.
     * Otherwise the value is bound as a parameter and the count from delete is returned.
     */
    public int deleteByNanoTime(String nanoTime) {
        if (!TextUtils.isEmpty(nanoTime)) {
            return delete("nanoTime=?", new String[] {nanoTime});
        }
        return 0;
    }

    public int deleteByNanoTimes(List<ReportItem> items) {
        if (items != null && !items.isEmpty()) {
            // No bind arguments are passed, because the nanoTime values are written into the SQL
            // text itself.
            return delete(buildNanoTimeClause(items), null);
        }
        return 0;
    }

    private String buildNanoTimeClause(List<ReportItem> items) {
        StringBuilder sb = new StringBuilder();
        // For two items with nanoTimes 11 and 12 this builds nanoTime in ('11','12'): each value
        // is quoted and followed by a comma, and the final comma is overwritten with the closing
        // parenthesis. The list must not be empty, or setCharAt would overwrite the opening
        // parenthesis instead; deleteByNanoTimes checks this.
        sb.append("nanoTime").append(" in ").append('(');
        for (ReportItem item : items) {
            sb.append("'").append(item.getNanoTime()).append("'").append(",");
        }
        sb.setCharAt(sb.length() - 1, ')');
        return sb.toString();
    }

    /**
     * Null-safe, so the finally block can call it even when getWritableDatabase failed. Errors
     * from endTransaction are logged, not thrown.
     */
    private void endTransactionSafely(SQLiteDatabase database, String table) {
        try {
            if (database != null) {
                database.endTransaction();
            }
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_FullLinkTableHelper", " endTransaction " + table + " failed", e);
        }
    }


    public int insertBatch(List<ReportItem> items) {
        String table = getTableName();
        int count = 0;
        // Returns 0 when no helper is attached or the list is null or empty.
        if (null == dbHelper || null == items || items.size() <= 0) {
            return count;
        }
        String[] columnsArray = columnNames();
        // The SQL names all 16 columns, id included, so the placeholders are numbered 1 to 16 in
        // columnNames order.
        String sql = buildInsertSql(table, columnsArray);
        SQLiteDatabase sqLiteDatabase = null;
        SQLiteStatement sqLiteStatement = null;
        List<ReportItem> marked = new ArrayList<>();
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            sqLiteStatement = sqLiteDatabase.compileStatement(sql);
            // Rows executed inside this transaction are committed together, and only if
            // setTransactionSuccessful is reached.
            sqLiteDatabase.beginTransaction();
            for (ReportItem item : items) {
                // Items are marked saved before insertion, so a later batch skips them; a batch that
                // rolls back unmarks them again.
                if (null == item || item.isSaved() || item.getMsgItem() == null) {
                    continue;
                }
                item.setSaved(true);
                marked.add(item);
                // The statement is reused, so bindings left from the previous item are cleared first.
                sqLiteStatement.clearBindings();
                MsgItem msgItem = item.getMsgItem();
                // Binding starts at index 2. Index 1 is the id column, which stays NULL after
                // clearBindings. Android's bindString throws IllegalArgumentException on a null
                // value, so a null string field in any item ends in the catch below and rolls back
                // the whole batch.
                sqLiteStatement.bindLong(2, msgItem.msgTimestamp);
                sqLiteStatement.bindString(3, msgItem.module);
                sqLiteStatement.bindString(4, msgItem.requestId);
                sqLiteStatement.bindString(5, msgItem.cmd);
                sqLiteStatement.bindString(6, msgItem.resultCode);
                sqLiteStatement.bindString(7, msgItem.errMsg);
                sqLiteStatement.bindString(8, msgItem.param);
                sqLiteStatement.bindLong(9, msgItem.logLevel);
                sqLiteStatement.bindString(10, msgItem.message);
                sqLiteStatement.bindString(11, msgItem.reportState);
                sqLiteStatement.bindLong(12, msgItem.costTime);
                // Without a position, indexes 13 to 15 stay NULL from clearBindings.
                if (msgItem.positions != null) {
                    Position position = msgItem.positions;
                    sqLiteStatement.bindLong(13, position.posId);
                    sqLiteStatement.bindLong(14, position.adCount);
                    sqLiteStatement.bindLong(15, position.adRewardTrigger);
                }
                sqLiteStatement.bindString(16, item.getNanoTime());
                sqLiteStatement.executeInsert();
                // count only includes rows actually inserted; skipped items are not counted.
                count++;
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Throwable throwable) {
            ARMLog.e("KLEVINSDK_FullLinkTableHelper", " insert to " + table + " failed", throwable);
            for (ReportItem item : marked) {
                item.setSaved(false);
            }
            count = 0;
        } finally {
            if (sqLiteStatement != null) {
                sqLiteStatement.close();
            }
            endTransactionSafely(sqLiteDatabase, table);
            dbHelper.endTransaction(sqLiteDatabase, null);
        }
        return count;
    }

    private static String buildInsertSql(String table, String[] columnsArray) {
        // Arrays.toString gives a bracketed, comma-separated list, and substring drops the
        // brackets. For columns {a, b} and table t the result is INSERT INTO t(a, b)values(?,?),
        // with the last placeholder comma becoming the closing parenthesis.
        StringBuilder columns = new StringBuilder(Arrays.toString(columnsArray));
        StringBuilder sql = new StringBuilder().append("INSERT INTO ").append(table)
                .append('(').append(columns.substring(1, columns.length() - 1)).append(")")
                .append("values(");
        for (int i = 0; i < columnsArray.length; i++) {
            sql.append("?,");
        }
        sql.setCharAt(sql.length() - 1, ')');
        return sql.toString();
    }

    /**
     * When the item has no MsgItem, only nanoTime is put. The id column is never put.
     */
    protected ContentValues toContentValues(ReportItem entity) {
        ContentValues content = new ContentValues();
        if (entity.getMsgItem() != null) {
            MsgItem msgItem = entity.getMsgItem();
            content.put("msgtimestamp", msgItem.msgTimestamp);
            content.put("module", msgItem.module);
            content.put("requestId", msgItem.requestId);
            content.put("cmd", msgItem.cmd);
            content.put("resultCode", msgItem.resultCode);
            content.put("errMsg", msgItem.errMsg);
            content.put("param", msgItem.param);
            content.put("logLevel", msgItem.logLevel);
            content.put("message", msgItem.message);
            content.put("reportState", msgItem.reportState);
            putPosition(msgItem.positions, content);
            content.put("costTime", msgItem.costTime);
        }
        content.put("nanoTime", entity.getNanoTime());
        return content;
    }

    private void putPosition(Position position, ContentValues content) {
        if (position != null) {
            content.put("posId", position.posId);
            content.put("adCount", position.adCount);
            content.put("adRewardTrigger", position.adRewardTrigger);
        }
    }

    /**
     * There is no selection, so every row is returned, in the column order readReportItem expects.
     */
    public List<ReportItem> queryAll() {
        return query(columnNames(), null, null, null);
    }

    @Override
    protected ContentValues toContentValues(DbEntity entity) {
        return toContentValues((ReportItem) entity);
    }

    @Override
    protected DbEntity fromCursor(Cursor cursor) {
        return readReportItem(cursor);
    }

    /**
     * Reads by index, so the cursor must have its columns in columnNames order: id 0, message
     * fields 1 to 10, costTime 11, positions 12 to 14 and nanoTime 15.
     */
    protected ReportItem readReportItem(Cursor cursor) {
        ReportItem item = new ReportItem();
        int index = 0;
        item.setId(cursor.getInt(index++));
        MsgItem msgItem = new MsgItem();
        msgItem.msgTimestamp = cursor.getLong(index++);
        msgItem.module = cursor.getString(index++);
        msgItem.requestId = cursor.getString(index++);
        msgItem.cmd = cursor.getString(index++);
        msgItem.resultCode = cursor.getString(index++);
        msgItem.errMsg = cursor.getString(index++);
        msgItem.param = cursor.getString(index++);
        msgItem.logLevel = cursor.getInt(index++);
        msgItem.message = cursor.getString(index++);
        msgItem.reportState = cursor.getString(index++);
        // position columns are 12-14, read separately
        msgItem.positions = readPosition(cursor);
        // index is already 11 after reportState. Setting it explicitly ties costTime to its column
        // no matter what readPosition reads.
        index = 11;
        msgItem.costTime = cursor.getInt(index++);
        item.setMsgItem(msgItem);
        // nanoTime is the last column, 15.
        index = 15;
        item.setNanoTime(cursor.getString(index++));
        // Rows read back are marked saved, so passing them to insertBatch again inserts nothing.
        item.setSaved(true);
        return item;
    }

    /**
     * Always returns a Position object, so a row stored without a position comes back with one
     * rather than null.
     */
    private Position readPosition(Cursor cursor) {
        Position position = new Position();
        int index = 12;
        position.posId = cursor.getLong(index++);
        position.adCount = cursor.getInt(index++);
        position.adRewardTrigger = cursor.getInt(index++);
        return position;
    }

    /**
     * This order fixes both the bind indexes in insertBatch and the read indexes in readReportItem
     * and readPosition; changing it means updating all of them.
     */
    private String[] columnNames() {
        return new String[] {
                "id",
                "msgtimestamp",
                "module",
                "requestId",
                "cmd",
                "resultCode",
                "errMsg",
                "param",
                "logLevel",
                "message",
                "reportState",
                "costTime",
                "posId",
                "adCount",
                "adRewardTrigger",
                "nanoTime",
        };
    }
}
