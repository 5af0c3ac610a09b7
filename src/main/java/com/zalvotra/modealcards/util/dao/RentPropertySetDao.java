/*
 * Stores a money value for each pair of rent type key and total property set in
 * rent_property_set_table for greenDAO, with that pair as a composite primary key. The framework's
 * key is a String: readKey and getKey both join the two numbers with ";" and must give the same
 * text for the same row. All three columns are bound from the entity on every insert, and nothing
 * is written back afterwards. hasKey treats an entity as keyed only when both halves of the key
 * are positive.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.util.bean.RentPropertySetBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class RentPropertySetDao extends AbstractDao<RentPropertySetBean,String>{

    public static final String TABLENAME = "rent_property_set_table";

    public static class Properties {
        /**
         * Both properties are flagged as primary key, and their ordinals set the cursor offsets
         * and bind indexes used below.
         */
        public final static Property rentTypeKey = new Property(0, Integer.class, "rent_type_key", true, "rent_type_key");
        public final static Property totalPropertySet = new Property(1, Integer.class, "total_property_set", true, "total_property_set");
        public final static Property moneyValue = new Property(2, Integer.class, "money_value", false, "money_value");
    }


    RentPropertySetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder createCommand = new StringBuilder();
        createCommand.append("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("' (");
        // rent_type_key has no default, so it must always be bound; the other two columns default
        // to 0.
        createCommand.append("'").append(Properties.rentTypeKey.columnName).append("' INTEGER NOT NULL, ");
        createCommand.append("'").append(Properties.totalPropertySet.columnName).append("' INTEGER NOT NULL DEFAULT 0, ");
        createCommand.append("'").append(Properties.moneyValue.columnName).append("' INTEGER NOT NULL DEFAULT 0, ");
        // Because of the composite key, inserting a second row with the same rent type and total
        // property set fails with a constraint error.
        createCommand.append("PRIMARY KEY ('").append(Properties.rentTypeKey.columnName).append("', '")
                .append(Properties.totalPropertySet.columnName).append("'));");

        db.execSQL(createCommand.toString());
        createCommand.delete(0, createCommand.length());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }
    @Override
    protected void bindValues(SQLiteStatement stmt, RentPropertySetBean entity) {
        // No part of this key is generated, so every column is bound, zeros included.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getRentTypeKey());
        stmt.bindLong(2, entity.getTotalPropSet());
        stmt.bindLong(3, entity.getMoneyValue());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // A NULL column is written as 0, so rent type 2 with a NULL total gives "2;0".
        StringBuilder sb = new StringBuilder();
        sb.append(cursor.isNull(offset) ? 0 : cursor.getInt(offset));
        sb.append(";");
        sb.append(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
        String temp = sb.toString();
        sb.delete(0,sb.length());
        return temp;
    }

    @Override
    public RentPropertySetBean readEntity(Cursor cursor, int offset) {
        // The arguments run rent_type_key, total_property_set, money_value, in column order, with
        // NULL read as 0.
        return new RentPropertySetBean (
                cursor.isNull(offset) ? 0 : cursor.getInt(offset),
                cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1),
                cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2)
        );
    }

    @Override
    public void readEntity(Cursor cursor, RentPropertySetBean entity, int offset) {
        // Refills the entity in place from the same three offsets.
        entity.setRentTypeKey(cursor.isNull(offset) ? 0 : cursor.getInt(offset));
        entity.setTotalPropSet(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
        entity.setMoneyValue(cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2));
    }

    @Override
    protected void bindValues(DatabaseStatement databaseStatement, RentPropertySetBean rentPropertySetBean) {
        // Must bind the same three values, at the same indexes, as the SQLiteStatement overload.
        databaseStatement.clearBindings();
        databaseStatement.bindLong(1, rentPropertySetBean.getRentTypeKey());
        databaseStatement.bindLong(2, rentPropertySetBean.getTotalPropSet());
        databaseStatement.bindLong(3, rentPropertySetBean.getMoneyValue());
    }

    @Override
    protected String updateKeyAfterInsert(RentPropertySetBean cardTypeBean, long rowId) {
        // Returns null and leaves the entity unchanged, because the key is the pair the entity
        // already holds.
        return null;
    }

    @Override
    public String getKey(RentPropertySetBean entity) {
        // Joins the two values with ";" as readKey does, so rent type 2 and set 3 give "2;3". A null
        // entity gives null.
        StringBuilder sb = new StringBuilder();
        String returnValue = null;

        if (entity != null) {
            sb.append(entity.getRentTypeKey());
            sb.append(";");
            sb.append(entity.getTotalPropSet());
            returnValue = sb.toString();
            sb.delete(0,sb.length());
        }

        return returnValue;
    }

    @Override
    protected boolean hasKey(RentPropertySetBean rentPropertySetBean) {
        // Example: rent type 2 with total set 0 gives false. Both values must be above 0, and a
        // null entity gives false.
        return (rentPropertySetBean != null && rentPropertySetBean.getRentTypeKey() > 0 && rentPropertySetBean.getTotalPropSet() > 0);
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
