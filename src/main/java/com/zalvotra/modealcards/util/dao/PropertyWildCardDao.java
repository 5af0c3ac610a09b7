/*
 * Stores card entities in property_wildcard_table for greenDAO: an integer key, a money value, a
 * card name, and a selected_key column filled from the entity's default key. Properties fixes the
 * column order that createTable, both bindValues overloads and both readEntity methods rely on. On
 * insert, a zero key is left NULL so SQLite assigns a row id, which updateKeyAfterInsert copies
 * back into the entity. The constructor's fourth argument is always 0 here, although
 * PropertyCardDao fills that slot from rent_type_key.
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

public class PropertyWildCardDao extends AbstractDao<CardTypeBean, Long>{

    public static final String TABLENAME = "property_wildcard_table";

    public static class Properties {
        public final static Property key = new Property(0, Integer.class, "key", true, "key");
        public final static Property moneyValue = new Property(1, Integer.class, "money_value", false, "money_value");
        public final static Property cardName = new Property(2, String.class, "card_name", false, "card_name");
        /**
         * The Java name defaultPropertyKey differs from the column name selected_key, so SQL
         * written by hand must use selected_key.
         */
        public final static Property defaultPropertyKey = new Property(3, Integer.class, "selected_key", false, "selected_key");
    }


    PropertyWildCardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is and no error is raised.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder createCommand = new StringBuilder();
        createCommand.append("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("' (");
        createCommand.append("'").append(Properties.key.columnName).append("' INTEGER PRIMARY KEY, ");
        createCommand.append("'").append(Properties.moneyValue.columnName).append("' INTEGER NOT NULL DEFAULT 0, ");
        createCommand.append("'").append(Properties.cardName.columnName).append("' TEXT NOT NULL, ");
        // selected_key comes last to match ordinal 3; reordering these lines would break the fixed
        // offsets in bindValues and readEntity.
        createCommand.append("'").append(Properties.defaultPropertyKey.columnName).append("' INTEGER NOT NULL DEFAULT 0);");

        db.execSQL(createCommand.toString());
        createCommand.delete(0, createCommand.length());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CardTypeBean entity) {
        // Clearing stops a key bound by an earlier insert from being reused when this entity's key
        // is 0.
        stmt.clearBindings();
        // A key of 0 is left unbound (NULL), so the row gets a generated key.
        if (entity.getKey() != 0) {
            stmt.bindLong(1, entity.getKey());
        }
        stmt.bindLong(2, entity.getMoneyValue());
        stmt.bindString(3, entity.getCardName());
        // selected_key is bound from getDefaultKey at index 4, one more than its ordinal.
        stmt.bindLong(4, entity.getDefaultKey());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key reads as 0, the value that hasKey treats as unset.
        return cursor.isNull(offset) ? 0: cursor.getLong(offset);
    }

    @Override
    public CardTypeBean readEntity(Cursor cursor, int offset) {
        // The order is key, money_value, card_name, 0, selected_key; the fourth slot gets 0
        // because this table has no rent_type_key column.
        return new CardTypeBean (
                cursor.isNull(offset) ? 0 : cursor.getInt(offset),
                cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                0,
                cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3)
        );
    }

    @Override
    public void readEntity(Cursor cursor, CardTypeBean entity, int offset) {
        // Refills the entity in place; its rent type key is not set and keeps its earlier value.
        entity.setKey(cursor.isNull(offset) ? 0 : cursor.getInt(offset));
        entity.setMoneyValue(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
        entity.setCardName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDefaultKey(cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3));

    }

    @Override
    protected void bindValues(DatabaseStatement databaseStatement, CardTypeBean cardTypeBean) {
        // Must match the SQLiteStatement overload index for index, including leaving a zero key
        // unbound.
        databaseStatement.clearBindings();
        if (cardTypeBean.getKey() != 0) {
            databaseStatement.bindLong(1, cardTypeBean.getKey());
        }
        databaseStatement.bindLong(2, cardTypeBean.getMoneyValue());
        databaseStatement.bindString(3, cardTypeBean.getCardName());
        databaseStatement.bindLong(4, cardTypeBean.getDefaultKey());
    }

    @Override
    protected Long updateKeyAfterInsert(CardTypeBean entity, long rowId) {
        // Copies the new row id into the int key; a row id beyond the int range makes parseInt
        // throw NumberFormatException.
        entity.setKey(Integer.parseInt(String.valueOf(rowId)));
        return rowId;
    }

    @Override
    public Long getKey(CardTypeBean entity) {
        // Converts the int key to a Long through its text; a null entity gives 0.
        return entity != null ? Long.parseLong(String.valueOf(entity.getKey())) : 0l;
    }

    @Override
    protected boolean hasKey(CardTypeBean cardTypeBean) {
        // Null, zero and negative keys all count as unset.
        return ( cardTypeBean != null && cardTypeBean.getKey() > 0 );
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
