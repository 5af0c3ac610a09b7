/*
 * Stores pending sequence codes per player address with a count, the pair of code and address
 * forming the table's composite primary key. Since greenDAO wants a single key value, readKey and
 * getKey both flatten the pair into one string of the form length, colon, code, address, and the
 * two must stay identical for cached lookups to match rows. Inserts produce no generated key.
 * deleteModified deletes rows by a caller-supplied WHERE clause through a raw query.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.util.bean.PendingSequenceCodeBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see org.greenrobot.greendao.AbstractDao
 */
public class PendingSequenceCodeDao extends AbstractDao<PendingSequenceCodeBean, String> {

    public static final String TABLENAME = "pending_sequence_code_table";

    /**
     * Properties of entity PendingSequenceCodeBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Indexes 0 to 2 give the cursor and bind order: count, then code, then address; both text
         * properties are flagged as key parts.
         */
        public final static Property count = new Property(0, Integer.class, "count", false, "count");
        public final static Property sequenceCode = new Property(1, String.class, "sequence_code", true,
                "sequence_code");
        public final static Property playerAddress = new Property(2, String.class, "player_address", true,
                "player_address");
    }


    PendingSequenceCodeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        StringBuilder sb = new StringBuilder("");
        // The primary key spans both text columns, so one code may be pending for many addresses,
        // but each code and address pair is stored only once.
        db.execSQL(sb.append("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("' (").append(
                "'" + Properties.count.columnName + "' INTEGER, " + // 0: count
                        "'" + Properties.sequenceCode.columnName + "' TEXT NOT NULL, " +// 1: sequenceCode
                        "'" + Properties.playerAddress.columnName + "' TEXT NOT NULL, " + // 2: playerAddress
                        "PRIMARY KEY ('" + Properties.sequenceCode.columnName + "', '" + Properties.playerAddress
                        .columnName +
                        "'));")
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
    protected void bindValues(SQLiteStatement stmt, PendingSequenceCodeBean entity) {
        stmt.clearBindings();

        // Parameter positions 1 to 3 follow the column order of the CREATE TABLE statement.
        stmt.bindLong(1, entity.getSeqCount());

        // Code and address must both be non-null; bindString rejects null and both columns are NOT
        // NULL.
        stmt.bindString(2, entity.getSeqCode());
        stmt.bindString(3, entity.getPlayerAddress());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        StringBuilder sb = new StringBuilder();
        // A null code becomes the text "null" here, giving a prefix of 4, the same result getKey
        // yields for a bean whose code is null.
        String code = String.valueOf(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // A null address is appended as "null" by StringBuilder, matching getKey's handling of a
        // null address.
        sb.append(code.length()).append(':').append(code).append(cursor.isNull(offset + 2) ?
                null : cursor.getString(offset + 2));
        String result = sb.toString();
        sb.delete(0, sb.length());
        return result;
    }

    @Override
    public PendingSequenceCodeBean readEntity(Cursor cursor, int offset) {
        PendingSequenceCodeBean entity = new PendingSequenceCodeBean( //
                cursor.isNull(offset + 0) ? 0 : cursor.getInt(offset + 0), // count
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sequenceCode
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // playerAddress
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PendingSequenceCodeBean entity, int offset) {
        entity.setSeqCount(cursor.isNull(offset + 0) ? 0 : cursor.getInt(offset + 0));
        entity.setSeqCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPlayerAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected void bindValues(DatabaseStatement databaseStatement, PendingSequenceCodeBean pendingSequenceCodeBean) {
        databaseStatement.clearBindings();

        databaseStatement.bindLong(1, pendingSequenceCodeBean.getSeqCount());

        databaseStatement.bindString(2, pendingSequenceCodeBean.getSeqCode());
        databaseStatement.bindString(3, pendingSequenceCodeBean.getPlayerAddress());
    }

    @Override
    protected String updateKeyAfterInsert(PendingSequenceCodeBean entity, long rowId) {
        // The key is built from stored column values, not the row id, so nothing is written back
        // to the bean after an insert.
        return null;
    }

    @Override
    public String getKey(PendingSequenceCodeBean entity) {
        if (entity != null) {
            StringBuilder sb = new StringBuilder();
            // The code is prefixed with its length: code "A1" with address "B2" gives "2:A1B2", so
            // distinct pairs never produce the same key.
            String code = String.valueOf(entity.getSeqCode());
            sb.append(code.length()).append(':').append(code).append(entity.getPlayerAddress());
            String result = sb.toString();
            sb.delete(0, sb.length());
            return result;
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasKey(PendingSequenceCodeBean entity) {
        // A bean counts as keyed only when both parts of the composite key are set; with either
        // one null greenDAO treats it as having no key.
        return entity != null && entity.getSeqCode() != null && entity.getPlayerAddress() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * The clause is appended to the statement as given, with whereArg supplying values for its ?
     * placeholders, for example "player_address = ?" with one address; a null or empty clause
     * leaves an incomplete WHERE and the query fails.
     */
    public void deleteModified(String whereClause, String[] whereArg) {
        StringBuilder query = new StringBuilder();
        query.append("DELETE FROM ").append(TABLENAME).append(" WHERE ").append(whereClause);
        // The delete runs outside the DAO's own delete methods, so beans already held in this
        // DAO's identity scope are not removed; call the session's clear() if later loads must
        // reflect it.
        Cursor cu = db.rawQuery(query.toString(), whereArg);
        query.delete(0, query.length());

        // moving the cursor runs the statement
        cu.moveToFirst();
        // Closing right after the move releases the cursor; nothing is read from it.
        cu.close();
    }
}
