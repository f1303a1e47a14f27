/*
 * Base for table-specific data access objects. A subclass names its table and converts entities to
 * and from rows, while the shared save, delete and query methods forward to DbUtils with the
 * DbHelper given through setDbHelper. setDbHelper must be called first; with a null helper,
 * DbUtils returns 0 or an empty list.
 */
package com.tencent.klevin.base.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

public abstract class BaseDao<T extends DbEntity> {

    protected DbHelper dbHelper;
    protected abstract String getTableName();
    protected abstract ContentValues toContentValues(T t);
    protected abstract T fromCursor(Cursor cursor);

    public abstract void createTable(SQLiteDatabase db);

    public void setDbHelper(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns -1 for a null model, 0 when the subclass supplies no values, and otherwise the
     * insert result; only a positive row id is written back to the model, narrowed to int.
     */
    public long save(T model) {
        if (model == null) {
            return -1;
        }
        ContentValues values = this.toContentValues(model);
        if (values != null) {
            long id = insert(values);
            if (id > 0) {
                model.setId((int)id);
            }
            return id;
        }
        return 0;
    }

    protected long insert(ContentValues values) {
        return DbUtils.insert(this.dbHelper, getTableName(), values);
    }

    protected int delete(String where, String[] args) {
        // An empty where clause is refused rather than passed on, because SQLite deletes every row
        // when the clause is null.
        if (TextUtils.isEmpty(where)) {
            return 0;
        }
        return DbUtils.delete(this.dbHelper, getTableName(), where, args);
    }

    protected List<T> query(String[] columns, String selection, String[] selectionArgs, String orderby) {
        return DbUtils.query(this.dbHelper, getTableName(), columns, selection, selectionArgs, null, null, orderby, new RowMapperAdapter());
    }

    private class RowMapperAdapter implements DbUtils.RowMapper<T> {
        @Override
        public T mapRow(Cursor cursor) {
            return BaseDao.this.fromCursor(cursor);
        }
    }
}
