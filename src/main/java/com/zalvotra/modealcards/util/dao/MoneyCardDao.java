/*
 * Maps CardTypeBean to a three-column money card table (key, money value, card name) for greenDAO.
 * Writes bind values by position into insert or update statements, reads rebuild or refill a bean
 * from a cursor at a given column offset, and after an insert the row id is written back into the
 * bean as its key. A key of 0 marks a bean that has not been stored yet.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see org.greenrobot.greendao.AbstractDao
 */
public class MoneyCardDao extends AbstractDao<CardTypeBean, Long> {

    public static final String TABLENAME = "money_card_table";
    /**
     * Every bind logs the whole entity at debug level through its toString.
     */
    private Logger log = LoggerFactory.getLogger(MoneyCardDao.class);

    /**
     * Properties of entity CardTypeBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property indexes 0 to 2 are the column order used by the bind and read methods; the
         * fourth argument marks key as the primary key.
         */
        public final static Property key = new Property(0, Integer.class, "key", true, "key");
        public final static Property moneyValue = new Property(1, Integer.class, "money_value", false, "money_value");
        public final static Property cardName = new Property(2, String.class, "card_name", false, "card_name");
    }


    MoneyCardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The key column is INTEGER PRIMARY KEY, so SQLite fills it with the row id when an insert
        // leaves it null.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        StringBuilder sb = new StringBuilder("");
        db.execSQL(sb.append("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("' (").append(
                "'" + Properties.key.columnName + "' INTEGER PRIMARY KEY, " +// 0: key
                        "'" + Properties.moneyValue.columnName + "' INTEGER DEFAULT 0, " + // 1: moneyValue
                        "'" +
                        Properties.cardName.columnName + "' TEXT NOT NULL);") // 2: cardName
        .toString());
        sb.delete(0, sb.length());
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CardTypeBean entity) {
        stmt.clearBindings();
        log.debug("bindValues " + entity.toString());
        // A key of 0 is left unbound, so parameter 1 stays null and SQLite picks the next row id;
        // any non-zero key is written as given.
        if (entity.getKey() != 0) {
            stmt.bindLong(1, entity.getKey());
        }

        stmt.bindLong(2, entity.getMoneyValue());
        // The card name must not be null: SQLiteStatement.bindString rejects null and the column
        // is NOT NULL.
        stmt.bindString(3, entity.getCardName());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A null key column reads as 0, the same value that marks an unsaved bean.
        return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
    }

    @Override
    public CardTypeBean readEntity(Cursor cursor, int offset) {
        // The table stores only three columns, so the two remaining constructor arguments are
        // filled with 0.
        CardTypeBean entity = new CardTypeBean( //
                cursor.isNull(offset + 0) ? 0 : cursor.getInt(offset + 0), // key
                cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1), // moneyValue
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // cardName
                0, 0
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CardTypeBean entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? 0 : cursor.getInt(offset + 0));
        entity.setMoneyValue(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
        entity.setCardName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected void bindValues(DatabaseStatement databaseStatement, CardTypeBean cardTypeBean) {
        databaseStatement.clearBindings();
        log.debug("bindValues " + cardTypeBean.toString());
        if (cardTypeBean.getKey() != 0) {
            databaseStatement.bindLong(1, cardTypeBean.getKey());
        }

        databaseStatement.bindLong(2, cardTypeBean.getMoneyValue());
        databaseStatement.bindString(3, cardTypeBean.getCardName());
    }

    @Override
    protected Long updateKeyAfterInsert(CardTypeBean entity, long rowId) {
        // The row id passes through a string into an int; a row id of 7 gives key 7, while one
        // beyond the int range makes parseInt throw.
        entity.setKey(Integer.parseInt(String.valueOf(rowId)));
        return rowId;
    }

    @Override
    public Long getKey(CardTypeBean entity) {
        if (entity != null) {
            // Widens the int key to Long; a null entity yields 0 instead of null.
            return Long.parseLong(String.valueOf(entity.getKey()));
        } else {
            return Long.valueOf(0L);
        }
    }

    @Override
    protected boolean hasKey(CardTypeBean entity) {
        // Only a positive key counts as present, so 0 makes greenDAO treat the bean as not yet
        // inserted.
        return entity != null && entity.getKey() > 0;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
