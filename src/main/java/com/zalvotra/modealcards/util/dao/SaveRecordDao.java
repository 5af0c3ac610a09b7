/*
 * Maps SaveRecordBean objects to rows of save_record_table for greenDAO, keyed by a text save key.
 * createTable and dropTable manage the table. The two bindValues overloads write an entity's three
 * fields into statements in column order, and readKey and the readEntity methods turn a cursor row
 * back into a bean. Column positions follow the Properties ordinals, so binding uses ordinal plus
 * one and reading uses offset plus ordinal. deleteModified runs a hand-built DELETE rather than
 * one of greenDAO's own statements.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.util.bean.SaveRecordBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class SaveRecordDao extends AbstractDao<SaveRecordBean, String> {

    public static final String TABLENAME = "save_record_table";

    /**
     * Each Property gives ordinal, Java type, name, primary-key flag and column name;
     * saveActivePlayer is stored in the column save_total_players.
     */
    public static class Properties {
        public final static Property saveKey = new Property(0, String.class, "save_key", true, "save_key");
        public final static Property savePointView = new Property(1, Integer.class, "save_point_view", false, "save_point_view");
        public final static Property saveActivePlayer = new Property(2, Integer.class, "save_total_players", false, "save_total_players");
    }

    SaveRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true this runs CREATE TABLE IF NOT EXISTS 'save_record_table' ('save_key'
     * TEXT NOT NULL PRIMARY KEY, 'save_point_view' INTEGER, 'save_total_players' INTEGER); so an
     * existing table is left alone, while with false the statement fails if the table already
     * exists.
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
                .append(Properties.saveKey.columnName)
                .append("' TEXT NOT NULL PRIMARY KEY, '")
                .append(Properties.savePointView.columnName)
                .append("' INTEGER, '")
                .append(Properties.saveActivePlayer.columnName)
                .append("' INTEGER);");
        db.execSQL(builder.toString());
        builder.delete(0, builder.length());
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, SaveRecordBean entity) {
        // The statement can be reused for several entities, so bindings left from the previous one
        // are cleared before indices 1 to 3 are set.
        stmt.clearBindings();

        stmt.bindString(1, entity.getSaveKey());
        stmt.bindLong(2, entity.getSavePointView());
        stmt.bindLong(3, entity.getSaveTotalActivePlayer());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getString(offset); // ID
    }    

    @Override
    public SaveRecordBean readEntity(Cursor cursor, int offset) {
        // A NULL integer column becomes 0 rather than null, so a row whose save_point_view is NULL
        // reads back as 0; only the key can come back null.
        SaveRecordBean entity = new SaveRecordBean( //
                cursor.isNull(offset) ? null : cursor.getString(offset), // saveKey
                cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1), // savePointView
                cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2) // saveActivePlayer
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SaveRecordBean entity, int offset) {
        entity.setSaveKey(cursor.isNull(offset) ? null : cursor.getString(offset));
        entity.setSavePointView(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
        entity.setSaveTotalActivePlayer(cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2));
    }

    /**
     * Same bindings as the SQLiteStatement overload; both must keep the order 1 save key, 2 point
     * view, 3 total players.
     */
    @Override
    protected void bindValues(DatabaseStatement databaseStatement, SaveRecordBean saveRecordBean) {
        databaseStatement.clearBindings();
    
        databaseStatement.bindString(1, saveRecordBean.getSaveKey());
        databaseStatement.bindLong(2, saveRecordBean.getSavePointView());
        databaseStatement.bindLong(3, saveRecordBean.getSaveTotalActivePlayer());
    }

    @Override
    protected String updateKeyAfterInsert(SaveRecordBean entity, long rowId) {
        // Returning null leaves the entity's own save key as its key; the SQLite rowid is not used
        // as a key.
        return null;
    }

    @Override
    public String getKey(SaveRecordBean entity) {
        return entity != null ? entity.getSaveKey() : null;
    }   

    @Override
    protected boolean hasKey(SaveRecordBean saveRecordBean) {
        return true;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * whereClause is appended after WHERE exactly as given, and its ? placeholders are filled in
     * order from where, e.g. "save_key = ?" with a one-element array.
     */
    public void deleteModified(String whereClause, String[] where) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(TABLENAME);
        sql.append(" WHERE ").append(whereClause);

        Cursor cu = db.rawQuery(sql.toString(), where);
        sql.delete(0, sql.length());

        // rawQuery only prepares the statement; moving the cursor makes SQLite step it, which is
        // what carries out the delete before the cursor is closed.
        cu.moveToFirst();
        cu.close();
    }

}
