/*
 * Maps CardFileNameBean objects to rows of card_filename_table through greenDAO. createTable and
 * dropTable manage the schema. The two bindValues methods write an entity's three fields into
 * insert or update statements, and the two readEntity methods rebuild those fields from a cursor.
 * The integer key is also SQLite's rowid, so a key of zero is left unbound on insert and is filled
 * in afterwards by updateKeyAfterInsert.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.util.bean.CardFileNameBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "card_filename_table".
*/
public class CardFileNameDao extends AbstractDao<CardFileNameBean, Long> {

    public static final String TABLENAME = "card_filename_table";

    /**
     * Properties of entity CardFileNameBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position, which is also the offset that readKey and
         * readEntity add to the cursor index; only key is marked as the primary key.
         */
        public final static Property key = new Property(0, Integer.class, "key", true, "key");
        public final static Property fileName = new Property(1, String.class, "file_name", false, "file_name");
        public final static Property mFileName = new Property(2, String.class, "m_file_name", false, "m_file_name");
    }


    CardFileNameDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("' (");
        // Declaring key as INTEGER PRIMARY KEY makes it the table's rowid, so a NULL inserted
        // there receives the next free id from SQLite.
        sb.append("'").append(Properties.key.columnName)
                .append("' INTEGER PRIMARY KEY, '")

                .append(Properties.fileName.columnName)
                .append("' TEXT NOT NULL, '")

                .append(Properties.mFileName.columnName)
                .append("' TEXT NOT NULL);");
        db.execSQL(sb.toString());
        sb.delete(0, sb.length());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CardFileNameBean entity) {
        stmt.clearBindings();
 
        // A key of zero or below leaves slot 1 unbound after clearBindings, so it is inserted as
        // NULL and SQLite assigns the id; for example, a bean with key 0 can come back with key 7.
        if (entity.getKey() > 0) {
            stmt.bindLong(1, entity.getKey());
        }
        // Both name columns are NOT NULL, so these getters must return non-null text for an insert
        // to succeed.
        stmt.bindString(2, entity.getFileName());
        stmt.bindString(3, entity.getmFileName());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column reads as 0, the same value that hasKey treats as having no key.
        return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
    }
    
    @Override
    public CardFileNameBean readEntity(Cursor cursor, int offset) {
        CardFileNameBean entity = new CardFileNameBean( //
            cursor.isNull(offset + 0) ? 0 : cursor.getInt(offset + 0), // key
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fileName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // mFileName
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CardFileNameBean entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? 0 : cursor.getInt(offset + 0));
        entity.setFileName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setmFileName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, CardFileNameBean entity) {
        stmt.clearBindings();
 
        if (entity.getKey() > 0) {
            stmt.bindLong(1, entity.getKey());
        }
        stmt.bindString(2, entity.getFileName());
        stmt.bindString(3, entity.getmFileName());
    }

    @Override
    protected Long updateKeyAfterInsert(CardFileNameBean entity, long rowId) {
        // rowId is narrowed through its decimal string, so a value beyond Integer range makes
        // parseInt throw NumberFormatException instead of storing a wrapped key.
        entity.setKey(Integer.parseInt(String.valueOf(rowId)));
        return rowId;
    }

    @Override
    public Long getKey(CardFileNameBean entity) {
        if(entity != null) {
            // The int key is widened to the DAO's Long key type, and a null entity yields 0 rather
            // than throwing.
            return Long.parseLong(String.valueOf(entity.getKey()));
        } else {
            return 0l;
        }
    }

    @Override
    protected boolean hasKey(CardFileNameBean entity) {
        // Only positive keys count as assigned, which matches bindValues binding the key only when
        // it is above zero.
        return entity != null && entity.getKey() > 0;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
