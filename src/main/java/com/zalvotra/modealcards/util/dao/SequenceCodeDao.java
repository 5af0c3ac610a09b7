/*
 * Stores SequenceCodeBean entries in sequence_code_table through greenDAO. Each entry has a text
 * sequence code as primary key, a message and an integer type. Writes go through the two
 * bindValues overloads in ordinal order, and reads go through readKey and the readEntity methods.
 * The bean's sequence code is the greenDAO key throughout, so an entity needs a non-null code to
 * count as keyed.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.util.bean.SequenceCodeBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class SequenceCodeDao extends AbstractDao<SequenceCodeBean, String> {

    public static final String TABLENAME = "sequence_code_table";

    public static class Properties {
        public final static Property sequenceCode = new Property(0, String.class, "sequence_code", true, "sequence_code");
        public final static Property message = new Property(1, String.class, "message", false, "message");
        public final static Property type = new Property(2, Integer.class, "type", false, "type");
    }

    SequenceCodeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Schema: sequence_code TEXT NOT NULL PRIMARY KEY, message TEXT NOT NULL DEFAULT '', type
     * INTEGER DEFAULT 0; type can still hold NULL if NULL is written explicitly, and readEntity
     * maps that to 0.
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
                .append(Properties.sequenceCode.columnName)
                .append("' TEXT NOT NULL PRIMARY KEY, '")
                .append(Properties.message.columnName)
                .append("' TEXT NOT NULL DEFAULT '', '")
                .append(Properties.type.columnName)
                .append("' INTEGER DEFAULT 0);");
        db.execSQL(builder.toString());
        builder.delete(0, builder.length());
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, SequenceCodeBean entity) {
        // Cleared so that no value from a previously bound entity remains on a reused statement.
        stmt.clearBindings();

        stmt.bindString(1, entity.getSeqCode());
        // The message is always bound here, so the column's default of '' does not apply to rows
        // written through this method.
        stmt.bindString(2, entity.getMessage());
        stmt.bindLong(3, entity.getType());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getString(offset); // ID
    }

    @Override
    public SequenceCodeBean readEntity(Cursor cursor, int offset) {
        // Column offsets follow the ordinals: offset is the code, offset+1 the message and
        // offset+2 the type; a NULL type gives 0, and NULL strings give null.
        SequenceCodeBean entity = new SequenceCodeBean( //
                cursor.isNull(offset) ? null : cursor.getString(offset), // sequenceCode
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // message
                cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2) // type
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SequenceCodeBean entity, int offset) {
        entity.setSeqCode(cursor.isNull(offset) ? null : cursor.getString(offset));
        entity.setMessage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2));
    }

    /**
     * Mirrors the SQLiteStatement overload; both must use the same index for each column.
     */
    @Override
    protected void bindValues(DatabaseStatement databaseStatement, SequenceCodeBean sequenceCodeBean) {
        databaseStatement.clearBindings();

        databaseStatement.bindString(1, sequenceCodeBean.getSeqCode());
        databaseStatement.bindString(2, sequenceCodeBean.getMessage());
        databaseStatement.bindLong(3, sequenceCodeBean.getType());
    }

    @Override
    protected String updateKeyAfterInsert(SequenceCodeBean entity, long rowId) {
        // The key is the sequence code held by the bean, not the SQLite rowid.
        return null;
    }

    @Override
    public String getKey(SequenceCodeBean entity) {
        return entity != null ? entity.getSeqCode() : null;
    }

    @Override
    protected boolean hasKey(SequenceCodeBean sequenceCodeBean) {
        // A bean counts as keyed only if both the bean and its sequence code are non-null.
        return sequenceCodeBean != null && sequenceCodeBean.getSeqCode() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
