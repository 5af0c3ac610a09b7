/*
 * Maps CardTypeBean objects to action_card_table through greenDAO; the table has an integer
 * primary key, a money value and a card name. createTable and dropTable build and run the DDL. The
 * two bindValues overloads write a bean's fields into a statement in column order, and readKey and
 * readEntity read them back from a cursor starting at a column offset. The bean's int key is
 * exposed to greenDAO as a Long, and after an insert the generated row id is copied back into the
 * bean.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.util.bean.CardTypeBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ActionCardDao extends AbstractDao<CardTypeBean, Long> {

    public static final String TABLENAME = "action_card_table";

    public static class Properties {
        /**
         * Ordinals 0 to 2 must match the column order in createTable and bind indexes 1 to 3 in
         * bindValues.
         */
        public final static Property key = new Property(0, Integer.class, "key", true, "key");
        public final static Property moneyValue = new Property(1, Integer.class, "money_value", false, "money_value");
        public final static Property cardName = new Property(2, String.class, "card_name", false, "card_name");
    }


    ActionCardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With ifNotExists false, the statement fails if the table already exists.
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("' (")
                .append("'").append(Properties.key.columnName).append("' INTEGER PRIMARY KEY, ")
                .append("'").append(Properties.moneyValue.columnName).append("' INTEGER NOT NULL DEFAULT 0, ")
                .append("'").append(Properties.cardName.columnName).append("' TEXT NOT NULL")
                .append(");");
        db.execSQL(ddl.toString());
        ddl.delete(0, ddl.length());
    }

    public static void dropTable(Database db, boolean ifExists) {
        String statement = new StringBuilder().append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("'").append(TABLENAME).append("'").toString();
        db.execSQL(statement);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, CardTypeBean entity) {
        stmt.clearBindings();
        // A key of 0 is left unbound (NULL), so the row gets a generated key.
        if (entity.getKey() != 0) {
            stmt.bindLong(1, entity.getKey());
        }
        stmt.bindLong(2, entity.getMoneyValue());
        stmt.bindString(3, entity.getCardName());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CardTypeBean entity) {
        // Kept identical to the DatabaseStatement overload so both statement types store the same
        // values.
        stmt.clearBindings();
        if (entity.getKey() != 0) {
            stmt.bindLong(1, entity.getKey());
        }
        stmt.bindLong(2, entity.getMoneyValue());
        stmt.bindString(3, entity.getCardName());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key cell reads as 0, the same value that hasKey treats as unassigned.
        return cursor.isNull(offset) ? 0L : cursor.getLong(offset);
    }

    @Override
    public CardTypeBean readEntity(Cursor cursor, int offset) {
        // The two trailing constructor arguments are passed as 0 because this table has no columns
        // for them.
        CardTypeBean entity = new CardTypeBean(
                cursor.isNull(offset) ? 0 : cursor.getInt(offset),
                cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                0, 0
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CardTypeBean entity, int offset) {
        entity.setKey(cursor.isNull(offset) ? 0 : cursor.getInt(offset));
        entity.setMoneyValue(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
        entity.setCardName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected Long updateKeyAfterInsert(CardTypeBean entity, long rowId) {
        // The row id is narrowed to int through its text; an id beyond int range makes parseInt
        // throw NumberFormatException rather than wrap around.
        entity.setKey(Integer.parseInt(String.valueOf(rowId)));
        return rowId;
    }

    @Override
    public Long getKey(CardTypeBean entity) {
        // A null entity yields 0L, the same as an unsaved bean.
        return entity != null ? Long.parseLong(String.valueOf(entity.getKey())) : 0L;
    }

    @Override
    protected boolean hasKey(CardTypeBean entity) {
        // Only a positive key counts as assigned, so a bean with key 0 or below is treated as not
        // yet stored.
        return entity != null && entity.getKey() > 0;
    }
}
