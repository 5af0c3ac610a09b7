/*
 * Maps RentLinkBean pairs to wildcard_rent_type_table, a link table whose primary key is the pair
 * of wildcard property key and property key. greenDAO here works with a single String key, so
 * readKey and getKey both encode the pair as the two integers joined by an underscore. Both must
 * produce the same text for the same pair, or key lookups will not match. The bindValues overloads
 * and readEntity methods move the two integers in column order.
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

public class WildcardRentTypeDao extends AbstractDao<RentLinkBean, String> {

    public static final String TABLENAME = "wildcard_rent_type_table";

    /**
     * Both columns carry the primary-key flag because together they form the table's composite
     * key.
     */
    public static class Properties {
        public final static Property propertyWildCardKey = new Property(0, Integer.class, "wildcard_property_key", true, "wildcard_property_key");
        public final static Property propertyKey = new Property(1, Integer.class, "property_key", true, "property_key");
    }

    WildcardRentTypeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * The statement ends with PRIMARY KEY ('wildcard_property_key', 'property_key')), so the same
     * pair cannot be stored twice, while either value alone may repeat across rows.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        StringBuilder builder = new StringBuilder()
                .append("CREATE TABLE ")
                .append(constraint)
                .append("'")
                .append(TABLENAME)
                .append("' (")
                .append("'")
                .append(Properties.propertyWildCardKey.columnName)
                .append("' INTEGER NOT NULL, '")
                .append(Properties.propertyKey.columnName)
                .append("' INTEGER NOT NULL, ")
                .append("PRIMARY KEY ('").append(Properties.propertyWildCardKey.columnName).append("', '").append(Properties.propertyKey.columnName).append("'));");
        db.execSQL(builder.toString());
        builder.delete(0, builder.length());
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RentLinkBean entity) {
        // Cleared so that a reused statement holds only this entity's two keys.
        stmt.clearBindings();

        // Index 1 takes getKey(), the wildcard property key, matching column 0; index 2 takes the
        // property key.
        stmt.bindLong(1, entity.getKey());
        stmt.bindLong(2, entity.getPropertyKey());
    }

    // composite key: both key columns concatenated
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Both ints are written in decimal, joined by "_": 4 and 17 give "4_17". A null column
        // counts as 0.
        StringBuilder sb = new StringBuilder().append(cursor.isNull(offset) ? 0 : cursor.getInt(offset)).append('_').append((cursor.isNull(offset+1)) ? 0 : cursor.getInt(offset+1));
        String Id = sb.toString();
        sb.delete(0, sb.length());
        return Id; // ID
    }

    @Override
    public RentLinkBean readEntity(Cursor cursor, int offset) {
        // NULL columns are read as 0, and a pair containing 0 is one that hasKey does not treat as
        // keyed.
        RentLinkBean entity = new RentLinkBean( //
                cursor.isNull(offset) ? 0 : cursor.getInt(offset), // wildCardKey
                cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1) // propertyKey
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RentLinkBean entity, int offset) {
        entity.setKey(cursor.isNull(offset) ? 0 : cursor.getInt(offset));
        entity.setPropertyKey(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
    }

    @Override
    protected void bindValues(DatabaseStatement databaseStatement, RentLinkBean rentLinkBean) {
        databaseStatement.clearBindings();

        // Must use the same index order as the SQLiteStatement overload.
        databaseStatement.bindLong(1, rentLinkBean.getKey());
        databaseStatement.bindLong(2, rentLinkBean.getPropertyKey());
    }

    @Override
    protected String updateKeyAfterInsert(RentLinkBean entity, long rowId) {
        // The composite key comes from the two columns, so the rowid is not used.
        return null;
    }

    @Override
    public String getKey(RentLinkBean entity) {
        // Gives the same text as readKey for the same pair, e.g. wildcard key 2 and property key 9
        // give "2_9"; a null entity has no key.
        if(entity != null) {
            StringBuilder sb = new StringBuilder().append(entity.getKey()).append('_').append(entity.getPropertyKey());
            String Id = sb.toString();
            sb.delete(0, sb.length());
            return Id;
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasKey(RentLinkBean rentLinkBean) {
        // Both parts must be positive: (3, 5) is keyed, while (0, 5) or (3, -1) is not.
        return rentLinkBean != null && rentLinkBean.getKey() > 0 && rentLinkBean.getPropertyKey() > 0;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
