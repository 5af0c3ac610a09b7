/*
 * Maps card entities to and from the property_card_table SQLite table for greenDAO, with an
 * integer key, money value, rent type key and card name. createTable and dropTable build their SQL
 * from the column names in Properties. The ordinals there set the column order used everywhere
 * else: a bind index is the ordinal plus one, and a cursor column is offset plus the ordinal. On
 * insert, a zero key is left NULL so SQLite assigns a row id, and updateKeyAfterInsert writes that
 * id back into the entity.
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

public class PropertyCardDao extends AbstractDao<CardTypeBean, Long>{

    public static final String TABLENAME = "property_card_table";

    /**
     * Each ordinal must match the column's position in createTable, its bind index minus one, and
     * its cursor offset in both readEntity methods.
     */
    public static class Properties {
        public final static Property key = new Property(0, Integer.class, "key", true, "key");
        public final static Property moneyValue = new Property(1, Integer.class, "money_value", false, "money_value");
        public final static Property rentTypeKey = new Property(2, Integer.class, "rent_type_key", false, "rent_type_key");
        public final static Property cardName = new Property(3, String.class, "card_name", false, "card_name");
    }


    PropertyCardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder createCommand = new StringBuilder();
        createCommand.append("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("' (");
        // INTEGER PRIMARY KEY makes key an alias of SQLite's row id, so a NULL key on insert
        // receives the next row id.
        createCommand.append("'").append(Properties.key.columnName).append("' INTEGER PRIMARY KEY, ");
        createCommand.append("'").append(Properties.moneyValue.columnName).append("' INTEGER NOT NULL DEFAULT 0, ");
        createCommand.append("'").append(Properties.rentTypeKey.columnName).append("' INTEGER NOT NULL DEFAULT 0, ");
        createCommand.append("'").append(Properties.cardName.columnName).append("' TEXT NOT NULL);");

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
        // A statement can be reused between inserts. Clearing it stops an earlier entity's key
        // from staying bound when this entity's key is 0.
        stmt.clearBindings();
        // A key of 0 is left unbound (NULL), so the row gets a generated key.
        if (entity.getKey() != 0) {
            stmt.bindLong(1, entity.getKey());
        }
        stmt.bindLong(2, entity.getMoneyValue());
        stmt.bindLong(3, entity.getRentTypeKey());
        // On an SQLiteStatement, a null card name makes bindString throw IllegalArgumentException,
        // so every stored card needs a name.
        stmt.bindString(4, entity.getCardName());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key reads as 0, the same value that bindValues and hasKey treat as having no key.
        return cursor.isNull(offset) ? 0 : cursor.getLong(offset);
    }

    @Override
    public CardTypeBean readEntity(Cursor cursor, int offset) {
        // The arguments run key, money_value, card_name, rent_type_key, then 0, so offset 3 comes
        // before offset 2. This must follow the CardTypeBean constructor's parameter order, not
        // the column order. NULL numbers become 0 and a NULL name becomes null.
        return new CardTypeBean (
                cursor.isNull(offset) ? 0 : cursor.getInt(offset),
                cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2),0
        );
    }

    @Override
    public void readEntity(Cursor cursor, CardTypeBean entity, int offset) {
        // Refills an existing entity in place; any field this table has no column for keeps the
        // value the entity already had.
        entity.setKey(cursor.isNull(offset) ? 0 : cursor.getInt(offset));
        entity.setMoneyValue(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
        entity.setRentTypeKey(cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2));
        entity.setCardName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected void bindValues(DatabaseStatement databaseStatement, CardTypeBean cardTypeBean) {
        // Must bind the same indexes and values as the SQLiteStatement overload, because the
        // framework may use either statement type.
        databaseStatement.clearBindings();
        if (cardTypeBean.getKey() != 0) {
            databaseStatement.bindLong(1, cardTypeBean.getKey());
        }
        databaseStatement.bindLong(2, cardTypeBean.getMoneyValue());
        databaseStatement.bindLong(3, cardTypeBean.getRentTypeKey());
        databaseStatement.bindString(4, cardTypeBean.getCardName());
    }

    @Override
    protected Long updateKeyAfterInsert(CardTypeBean entity, long rowId) {
        // Stores the SQLite row id as the entity's int key; a row id above Integer.MAX_VALUE makes
        // parseInt throw NumberFormatException.
        entity.setKey(Integer.parseInt(String.valueOf(rowId)));
        return rowId;
    }

    @Override
    public Long getKey(CardTypeBean entity) {
        // Widens the int key to a Long through its decimal text; a null entity gives 0.
        return entity != null ? Long.parseLong(String.valueOf(entity.getKey())) : 0l;
    }

    @Override
    protected boolean hasKey(CardTypeBean cardTypeBean) {
        // Only a positive key counts as set; null, 0 and negative keys all return false.
        return ( cardTypeBean != null && cardTypeBean.getKey() > 0 );
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
