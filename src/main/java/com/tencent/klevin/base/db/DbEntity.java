/*
 * Base row type holding the table's autoincrement id for subclasses.
 */
package com.tencent.klevin.base.db;

/**
 * 数据库实体，id为表的自增主键
 */
public class DbEntity {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
