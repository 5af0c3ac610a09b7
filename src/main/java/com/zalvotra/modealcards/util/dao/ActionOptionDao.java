/*
 * Maps ActionOptionBean objects to action_option_table through greenDAO. The table's primary key
 * is the whole triple of an integer code, a text value and an integer key. Because no single
 * column is the key, greenDAO's key is a String built by readKey from a cursor and by getKey from
 * a bean, and the insert row id is never used. Before writing, binding replaces a null value with
 * the empty string on the bean itself. deleteModified runs a raw DELETE with a WHERE clause and
 * arguments supplied by the caller.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.util.bean.ActionOptionBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The String key is the three primary-key columns joined with "|": code, value, key.
 */
public class ActionOptionDao extends AbstractDao<ActionOptionBean, String> {

    public static final String TABLENAME = "action_option_table";

    public static class Properties {
        public final static Property actionCode = new Property(0, Integer.class, "action_code", true, "action_code");
        public final static Property actionValue = new Property(1, String.class, "action_value", true, "action_value");
        public final static Property actionKey = new Property(2, Integer.class, "action_key", true, "action_key");
    }


    ActionOptionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Rows are unique only as a full triple, so the same code can appear with several values
        // and keys.
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("' (")
                .append("'").append(Properties.actionCode.columnName).append("' INTEGER, ")
                .append("'").append(Properties.actionValue.columnName).append("' TEXT NOT NULL DEFAULT '', ")
                .append("'").append(Properties.actionKey.columnName).append("' INTEGER, ")
                .append("PRIMARY KEY ('").append(Properties.actionCode.columnName).append("', '").append(Properties.actionValue.columnName).append("', '").append(Properties.actionKey.columnName)
                .append("'));");
        db.execSQL(ddl.toString());
        ddl.delete(0, ddl.length());
    }

    public static void dropTable(Database db, boolean ifExists) {
        String statement = new StringBuilder().append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("'").append(TABLENAME).append("'").toString();
        db.execSQL(statement);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, ActionOptionBean entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getActionCode());
        // This changes the caller's bean. After binding, its value is '' instead of null, so
        // getKey produces the same string that readKey returns for the stored row: code 5 and key
        // 2 give "5||2" either way.
        if (entity.getActionValue() == null) {
            entity.setActionValue("");
        }
        stmt.bindString(2, entity.getActionValue());
        stmt.bindLong(3, entity.getActionKey());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ActionOptionBean entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getActionCode());
        if (entity.getActionValue() == null) {
            entity.setActionValue("");
        }
        stmt.bindString(2, entity.getActionValue());
        stmt.bindLong(3, entity.getActionKey());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The parts are joined with "|". Code and key are integers and hold no "|", so two
        // different rows never give the same string. A NULL value becomes the text "null".
        String key = String.valueOf(cursor.isNull(offset) ? 0 : cursor.getInt(offset))
                + "|" + String.valueOf(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1))
                + "|" + String.valueOf(cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2));
        return key;
    }

    @Override
    public ActionOptionBean readEntity(Cursor cursor, int offset) {
        ActionOptionBean entity = new ActionOptionBean(
                cursor.isNull(offset) ? 0 : cursor.getInt(offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ActionOptionBean entity, int offset) {
        entity.setActionCode(cursor.isNull(offset) ? 0 : cursor.getInt(offset));
        entity.setActionValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setActionKey(cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2));
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected String updateKeyAfterInsert(ActionOptionBean entity, long rowId) {
        return null;
    }

    @Override
    public String getKey(ActionOptionBean entity) {
        // For example, code 5, value "go" and key 2 give "5|go|2". A null value gives "5|null|2",
        // which differs from "5||2" read back for the stored '' until bindValues has replaced the
        // null.
        return entity != null ? entity.getActionCode() + "|" + entity.getActionValue() + "|" + entity.getActionKey() : null;
    }

    @Override
    protected boolean hasKey(ActionOptionBean entity) {
        // Every bean counts as keyed, because 0 and '' are valid parts of the composite key.
        return true;
    }

    /**
     * where goes into the SQL unchanged, so its ? placeholders must match whereArg in order. The
     * table name here is not quoted, unlike in the DDL.
     */
    public void deleteModified(String where, String[] whereArg) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE")
                .append(" FROM ").append(TABLENAME)
                .append(" WHERE ").append(where);
        Cursor cursor = getDatabase().rawQuery(sql.toString(), whereArg);
        sql.delete(0, sql.length());
        // rawQuery only runs the statement once the cursor is moved
        cursor.moveToFirst();
        cursor.close();
    }
}
