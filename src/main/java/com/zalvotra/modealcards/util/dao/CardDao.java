/*
 * Maps CardBean objects to card_table through greenDAO; the columns are an integer primary key, a
 * type and a key_type filled from the bean's typeCardKey. createTable and dropTable run the DDL.
 * The bindValues overloads write a bean in column order, and readEntity and readKey rebuild it
 * from a cursor starting at a column offset. After an insert, updateKeyAfterInsert copies the row
 * id that SQLite assigned back into the bean as an int.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.util.bean.CardBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class CardDao extends AbstractDao<CardBean, Long> {

    public static final String TABLENAME = "card_table";

    public static class Properties {
        public final static Property key = new Property(0, Integer.class, "key", true, "key");
        public final static Property type = new Property(1, Integer.class, "type", false, "type");
        /**
         * The property is named keyType, but it is bound from and read into the bean's
         * typeCardKey.
         */
        public final static Property keyType = new Property(2, Integer.class, "key_type", false, "key_type");
    }


    CardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("' (")
                .append("'").append(Properties.key.columnName).append("' INTEGER PRIMARY KEY, ")
                .append("'").append(Properties.type.columnName).append("' INTEGER NOT NULL DEFAULT 0, ")
                .append("'").append(Properties.keyType.columnName).append("' INTEGER NOT NULL DEFAULT 0")
                .append(");");
        db.execSQL(ddl.toString());
        ddl.delete(0, ddl.length());
    }

    public static void dropTable(Database db, boolean ifExists) {
        String statement = new StringBuilder().append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("'").append(TABLENAME).append("'").toString();
        db.execSQL(statement);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, CardBean entity) {
        stmt.clearBindings();
        // A key of 0 is left unbound (NULL), so the row gets a generated key.
        if (entity.getKey() != 0) {
            stmt.bindLong(1, entity.getKey());
        }
        stmt.bindLong(2, entity.getType());
        stmt.bindLong(3, entity.getTypeCardKey());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CardBean entity) {
        stmt.clearBindings();
        if (entity.getKey() != 0) {
            stmt.bindLong(1, entity.getKey());
        }
        stmt.bindLong(2, entity.getType());
        stmt.bindLong(3, entity.getTypeCardKey());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // getLong makes the conditional's type long, so the int literal 0 widens and is boxed to a
        // Long.
        return cursor.isNull(offset) ? 0 : cursor.getLong(offset);
    }

    @Override
    public CardBean readEntity(Cursor cursor, int offset) {
        // Cursor values are passed in column order, with NULL cells read as 0.
        CardBean entity = new CardBean(
                cursor.isNull(offset) ? 0 : cursor.getInt(offset),
                cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1),
                cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CardBean entity, int offset) {
        entity.setKey(cursor.isNull(offset) ? 0 : cursor.getInt(offset));
        entity.setType(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
        entity.setTypeCardKey(cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2));
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected Long updateKeyAfterInsert(CardBean entity, long rowId) {
        // The row id is narrowed to int through its text; an id beyond int range makes parseInt
        // throw NumberFormatException instead of truncating.
        entity.setKey(Integer.parseInt(String.valueOf(rowId)));
        return rowId;
    }

    @Override
    public Long getKey(CardBean entity) {
        // The int key is widened to Long through its decimal text; a null entity gives 0L.
        return entity != null ? Long.parseLong(String.valueOf(entity.getKey())) : 0L;
    }

    @Override
    protected boolean hasKey(CardBean entity) {
        // A key of 0 or below counts as unassigned, so such a bean is treated as not yet stored.
        return entity != null && entity.getKey() > 0;
    }
}
