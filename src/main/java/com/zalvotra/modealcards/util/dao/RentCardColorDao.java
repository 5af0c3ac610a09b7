/*
 * Stores links between a rent key and a property key in rent_color_table for greenDAO, with the
 * two columns as a composite primary key and no other data. The framework sees each row's key as a
 * single Long that packs both values. readKey builds it from a cursor and getKey from an entity,
 * so the two methods must stay in step. Both keys are bound on every insert, no row id is written
 * back, and hasKey always reports that there is no key.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.util.bean.RentLinkBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class RentCardColorDao extends AbstractDao<RentLinkBean,Long>{

    public static final String TABLENAME = "rent_color_table";

    public static class Properties {
        /**
         * Both properties are flagged as primary key, matching the composite PRIMARY KEY that
         * createTable builds.
         */
        public final static Property rentKey = new Property(0, Integer.class, "rent_key", true, "rent_key");
        public final static Property propertyKey = new Property(1, Integer.class, "property_key", true, "property_key");
    }


    RentCardColorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder createCommand = new StringBuilder();
        createCommand.append("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("' (");
        createCommand.append("'").append(Properties.rentKey.columnName).append("' INTEGER NOT NULL DEFAULT 0, ");
        createCommand.append("'").append(Properties.propertyKey.columnName).append("' INTEGER NOT NULL DEFAULT 0, ");
        // With a composite key, inserting the same rent and property pair twice fails with a
        // constraint error instead of adding a row.
        createCommand.append("PRIMARY KEY ('").append(Properties.rentKey.columnName).append("', '")
                .append(Properties.propertyKey.columnName).append("'));");

        db.execSQL(createCommand.toString());
        createCommand.delete(0, createCommand.length());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RentLinkBean entity) {
        stmt.clearBindings();
        // No key is generated here, so a zero value is stored as 0, not left NULL.
        stmt.bindLong(1, entity.getKey());
        stmt.bindLong(2, entity.getPropertyKey());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Puts rent_key in the high 32 bits and property_key in the low 32 bits, so each pair gives
        // its own number. A NULL column reads as 0.
        long rent = cursor.isNull(offset) ? 0 : cursor.getInt(offset);
        long property = cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1);
        // Example: rent 3 and property 5 give (3 << 32) | 5 = 12884901893. The mask stops a
        // negative property key from filling the high 32 bits with ones.
        return (rent << 32) | (property & 0xFFFFFFFFL);
    }

    @Override
    public RentLinkBean readEntity(Cursor cursor, int offset) {
        // The arguments run rent_key then property_key, in column order; NULL reads as 0.
        return new RentLinkBean (
                cursor.isNull(offset) ? 0 : cursor.getInt(offset),
                cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1)
        );
    }

    @Override
    public void readEntity(Cursor cursor, RentLinkBean entity, int offset) {
        entity.setKey(cursor.isNull(offset) ? 0 : cursor.getInt(offset));
        entity.setPropertyKey(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
    }

    @Override
    protected void bindValues(DatabaseStatement databaseStatement, RentLinkBean rentLinkBean) {
        // Must bind the same two values, at the same indexes, as the SQLiteStatement overload.
        databaseStatement.clearBindings();
        databaseStatement.bindLong(1, rentLinkBean.getKey());
        databaseStatement.bindLong(2, rentLinkBean.getPropertyKey());
    }

    @Override
    protected Long updateKeyAfterInsert(RentLinkBean cardTypeBean, long rowId) {
        // Returns 0 and leaves the entity unchanged, because the key comes from the entity's two
        // values and not from the row id.
        return 0l;
    }

    @Override
    public Long getKey(RentLinkBean entity) {
        // Builds the same number as readKey for the same pair: rent key in the high 32 bits,
        // property key in the low 32 bits. A null entity gives 0.
        Long returnValue = 0l;

        if (entity != null) {
            returnValue = ((long) entity.getKey() << 32) | (entity.getPropertyKey() & 0xFFFFFFFFL);
        }

        return returnValue;
    }

    @Override
    protected boolean hasKey(RentLinkBean rentLinkBean) {
        // Returns false for every entity, whatever its values.
        return false;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
