/*
 * Persists SavedNameBean player records in saved_name_table through greenDAO, keyed by a text
 * player id, with a name, win count, play count and last-played value per player. The two
 * bindValues overloads write the five fields in ordinal order, trimming and upper-casing the name
 * on the way in. The readEntity methods read them back, turning NULL numbers into 0. hasKey treats
 * a bean with a null id as unkeyed. updateModified rewrites the name and counters of the rows
 * chosen by a caller-supplied WHERE clause, normalising the name the same way as the bind methods.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.util.bean.SavedNameBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class SavedNameDao extends AbstractDao<SavedNameBean, String> {

    public static final String TABLENAME = "saved_name_table";

    public static class Properties {
        public final static Property playerId = new Property(0, String.class, "player_id", true, "player_id");
        public final static Property playerName = new Property(1, String.class, "player_name", false, "player_name");
        public final static Property playerNoOfWin = new Property(2, Integer.class, "player_no_of_win", false, "player_no_of_win");
        public final static Property playerNoOfPlay = new Property(3, Integer.class, "player_no_of_play", false, "player_no_of_play");
        public final static Property playerLastPlayed = new Property(4, Long.class, "player_last_played", false, "player_last_played");
    }

    SavedNameDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * The three numeric columns are NOT NULL DEFAULT 0, so a row inserted without them still holds
     * 0, and player_name is NOT NULL.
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
                .append(Properties.playerId.columnName)
                .append("' TEXT PRIMARY KEY, '")
                .append(Properties.playerName.columnName)
                .append("' TEXT NOT NULL, '")
                .append(Properties.playerNoOfWin.columnName)
                .append("' INTEGER NOT NULL DEFAULT 0,'")
                .append(Properties.playerNoOfPlay.columnName)
                .append("' INTEGER NOT NULL DEFAULT 0, '")
                .append(Properties.playerLastPlayed.columnName)
                .append("' INTEGER NOT NULL DEFAULT 0);");
        db.execSQL(builder.toString());
        builder.delete(0, builder.length());
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, SavedNameBean entity) {
        // Cleared first because the statement can be reused, so no value from an earlier entity
        // stays bound.
        stmt.clearBindings();

        stmt.bindString(1, entity.getId());
        // The name is stored trimmed and upper-cased with the default locale, so " ann " is saved
        // as "ANN"; getName() must not be null because trim is called on it.
        stmt.bindString(2, entity.getName().trim().toUpperCase());
        stmt.bindLong(3, entity.getNoOfWin());
        stmt.bindLong(4, entity.getNoOfPlay());
        stmt.bindLong(5, entity.getLastPlayed());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getString(offset); // ID
    }

    @Override
    public SavedNameBean readEntity(Cursor cursor, int offset) {
        // Reads the columns at offset to offset+4 in ordinal order; a NULL count or timestamp
        // becomes 0 and a NULL id or name stays null, so names come back in the upper-case form
        // they were stored in.
        SavedNameBean entity = new SavedNameBean( //
                cursor.isNull(offset) ? null : cursor.getString(offset), // Id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2), // noOfWin
                cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3), // noOfPlay
                cursor.isNull(offset + 4) ? 0 : cursor.getLong(offset + 4) // lastPlayed
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SavedNameBean entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getString(offset));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNoOfWin(cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2));
        entity.setNoOfPlay(cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3));
        entity.setLastPlayed(cursor.isNull(offset + 4) ? 0 : cursor.getLong(offset + 4));
    }

    /**
     * Must bind the same values at the same indices as the SQLiteStatement overload, including the
     * name normalisation, or rows written through the two paths would differ.
     */
    @Override
    protected void bindValues(DatabaseStatement databaseStatement, SavedNameBean savedNameBean) {
        databaseStatement.clearBindings();

        databaseStatement.bindString(1, savedNameBean.getId());
        databaseStatement.bindString(2, savedNameBean.getName().trim().toUpperCase());
        databaseStatement.bindLong(3, savedNameBean.getNoOfWin());
        databaseStatement.bindLong(4, savedNameBean.getNoOfPlay());
        databaseStatement.bindLong(5, savedNameBean.getLastPlayed());
    }

    @Override
    protected String updateKeyAfterInsert(SavedNameBean entity, long rowId) {
        // The id comes from the bean itself, so the insert rowid is not taken as the key.
        return null;
    }

    @Override
    public String getKey(SavedNameBean entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean hasKey(SavedNameBean savedNameBean) {
        // Only a non-null bean with a non-null id counts as keyed.
        return savedNameBean != null && savedNameBean.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Builds UPDATE saved_name_table SET player_name='…', player_no_of_win=…, player_no_of_play=…,
     * player_last_played=… WHERE whereClause, with the numbers written in as literals and only the
     * where values bound as parameters; player_id is not in the SET list, so ids stay as they are.
     * For example, a name " o'Neil " is written as 'O''NEIL'.
     */
    public void updateModified(SavedNameBean savedNameBean, String whereClause, String[] where) {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(TABLENAME).append(" SET ");
        // single quotes are doubled so the name stays inside the SQL string literal
        sql.append(Properties.playerName.columnName).append("='").append(savedNameBean.getName().trim().toUpperCase().replace("'", "''"))
                .append("', ").append(Properties.playerNoOfWin.columnName).append("=").append(savedNameBean.getNoOfWin())
                .append(", ").append(Properties.playerNoOfPlay.columnName).append("=").append(savedNameBean.getNoOfPlay())
                .append(", ").append(Properties.playerLastPlayed.columnName).append("=").append(savedNameBean.getLastPlayed());
        sql.append(" WHERE ").append(whereClause);

        // rawQuery compiles the UPDATE, and the moveToFirst below makes SQLite execute it; closing
        // the cursor then releases it.
        Cursor cu = db.rawQuery(sql.toString(), where);
        sql.delete(0, sql.length());

        cu.moveToFirst();
        cu.close();
    }

}
