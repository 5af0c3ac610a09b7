/*
 * Maps card entities to rent_card_table for greenDAO, storing only a key, a money value and a card
 * name. Properties fixes the column positions used by createTable, both bind overloads and both
 * cursor readers. On insert, a zero key is left NULL so SQLite assigns the row id, which
 * updateKeyAfterInsert writes back. This class does not bind the entity's rent type key or default
 * key, and readEntity passes 0 for both.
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

public class RentCardDao extends AbstractDao<CardTypeBean, Long>{

    public static final String TABLENAME = "rent_card_table";

    /**
     * Ordinals 0 to 2 must match the CREATE column order, the bind indexes 1 to 3 and the cursor
     * offsets 0 to 2.
     */
    public static class Properties {
        public final static Property key = new Property(0, Integer.class, "key", true, "key");
        public final static Property moneyValue = new Property(1, Integer.class, "money_value", false, "money_value");
        public final static Property cardName = new Property(2, String.class, "card_name", false, "card_name");
    }


    RentCardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is kept and no error is raised.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder createCommand = new StringBuilder();
        createCommand.append("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("' (");
        // INTEGER PRIMARY KEY makes key the row id, so a NULL key on insert is replaced by the
        // next id.
        createCommand.append("'").append(Properties.key.columnName).append("' INTEGER PRIMARY KEY, ");
        createCommand.append("'").append(Properties.moneyValue.columnName).append("' INTEGER NOT NULL DEFAULT 0, ");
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
        // Clearing stops a key bound by an earlier insert from carrying over when this entity's
        // key is 0.
        stmt.clearBindings();
        // A key of 0 is left unbound (NULL), so the row gets a generated key.
        if (entity.getKey() != 0) {
            stmt.bindLong(1, entity.getKey());
        }
        stmt.bindLong(2, entity.getMoneyValue());
        // On an SQLiteStatement, a null card name makes bindString throw IllegalArgumentException,
        // which fits the NOT NULL column.
        stmt.bindString(3, entity.getCardName());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key reads as 0, the value that hasKey treats as unset.
        return cursor.isNull(offset) ? 0 : cursor.getLong(offset);
    }

    @Override
    public CardTypeBean readEntity(Cursor cursor, int offset) {
        // The last two constructor arguments are 0 because this table has no column for either of
        // them.
        return new CardTypeBean (
                cursor.isNull(offset) ? 0 : cursor.getInt(offset),
                cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                0,0
        );
    }

    @Override
    public void readEntity(Cursor cursor, CardTypeBean entity, int offset) {
        // Refills the entity in place; fields without a column here keep their earlier values.
        entity.setKey(cursor.isNull(offset) ? 0 : cursor.getInt(offset));
        entity.setMoneyValue(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
        entity.setCardName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected void bindValues(DatabaseStatement databaseStatement, CardTypeBean cardTypeBean) {
        // Must mirror the SQLiteStatement overload, leaving a zero key unbound in the same way.
        databaseStatement.clearBindings();
        if (cardTypeBean.getKey() != 0) {
            databaseStatement.bindLong(1, cardTypeBean.getKey());
        }
        databaseStatement.bindLong(2, cardTypeBean.getMoneyValue());
        databaseStatement.bindString(3, cardTypeBean.getCardName());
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
        // Widens the int key to a Long through its text; a null entity gives 0.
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
