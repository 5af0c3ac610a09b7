/*
 * Maps PlayerInfoBean objects to rows of player_info_table for greenDAO. Each row is keyed by a
 * text player id supplied by the caller and holds a win count, a play count and a last-played
 * time. The last-played Date is stored as epoch milliseconds from getTime() and read back with new
 * Date(long). Column order in createTable, bind indexes and cursor offsets all follow the
 * Properties ordinals. updateModified rewrites the three non-key columns through a raw UPDATE with
 * a caller WHERE clause.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.util.bean.PlayerInfoBean;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The key type is String, holding the player id.
 */
public class PlayerInfoDao extends AbstractDao<PlayerInfoBean, String>{

    public static final String TABLENAME = "player_info_table";

    public static class Properties {
        public final static Property playerInfoId = new Property(0, String.class, "player_info_id", true, "player_info_id");
        public final static Property playerInfoNoOfWin = new Property(1, Integer.class, "player_info_no_of_win", false, "player_info_no_of_win");
        public final static Property playerInfoNoOfPlay = new Property(2, Integer.class, "player_info_no_of_play", false, "player_info_no_of_play");
        /**
         * Declared Long because the last-played Date is kept as milliseconds.
         */
        public final static Property playerInfoLastPlayed = new Property(3, Long.class, "player_info_last_played", false, "player_info_last_played");
    }

    PlayerInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * All three non-key columns are NOT NULL DEFAULT 0, so a last-played value left at the default
     * reads back as a Date of 0 milliseconds, not null.
     */
    public static void createTable(Database db, boolean ifNotExists){
        // Constant Lines
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();

        // Command Lines
        builder.append("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("'")
                .append(" ('")
                    .append(Properties.playerInfoId.columnName).append("' TEXT PRIMARY KEY, '")
                    .append(Properties.playerInfoNoOfWin.columnName).append("' INTEGER NOT NULL DEFAULT 0,'")
                    .append(Properties.playerInfoNoOfPlay.columnName).append("' INTEGER NOT NULL DEFAULT 0, '")
                    .append(Properties.playerInfoLastPlayed.columnName).append("' INTEGER NOT NULL DEFAULT 0")
                .append(");");

        // Running Command
        db.execSQL(builder.toString());

        // Recycle Resource
        builder.delete(0, builder.length());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there fails with an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PlayerInfoBean entity) {
        stmt.clearBindings();

        // Index 1 is the key column; the bean's getters feed the following indexes in ordinal
        // order.
        stmt.bindString(1, entity.getPlayerId());
        stmt.bindLong(2, entity.getNumberOfWin());
        stmt.bindLong(3, entity.getNumberOfPlay());
        // getLastPlayed() must be non-null, since getTime() is called on it; a Date of 2500 ms is
        // stored as 2500.
        stmt.bindLong(4, entity.getLastPlayed().getTime());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // A NULL id reads as null, which hasKey treats as no key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public PlayerInfoBean readEntity(Cursor cursor, int offset) {
        // Under createTable's schema the last-played column always holds a number, so it comes
        // back as a Date of that many milliseconds; the null branch only applies to a NULL value.
        PlayerInfoBean entity = new PlayerInfoBean( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1), // win
                cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2), // play
                cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)) //  last played
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PlayerInfoBean entity, int offset) {
        entity.setPlayerId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setNumberOfWin(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
        entity.setNumberOfPlay(cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2));
        entity.setLastPlayed(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
    }

    @Override
    protected void bindValues(DatabaseStatement databaseStatement, PlayerInfoBean playerInfoBean) {
        // Mirrors the SQLiteStatement overload index for index, so a column change has to be made
        // in both; getLastPlayed() must again be non-null.
        databaseStatement.clearBindings();

        databaseStatement.bindString(1, playerInfoBean.getPlayerId());
        databaseStatement.bindLong(2, playerInfoBean.getNumberOfWin());
        databaseStatement.bindLong(3, playerInfoBean.getNumberOfPlay());
        databaseStatement.bindLong(4, playerInfoBean.getLastPlayed().getTime());
    }

    @Override
    protected String updateKeyAfterInsert(PlayerInfoBean entity, long rowId) {
        // Returns null because the key is the player id already on the bean; the rowid is not
        // copied.
        return null;
    }

    @Override
    public String getKey(PlayerInfoBean entity) {
        // A null entity gives a null key.
        return entity != null ? entity.getPlayerId() : null;
    }

    @Override
    protected boolean hasKey(PlayerInfoBean playerInfoBean) {
        // A null player id counts as no key, so greenDAO's save() updates a stored player by id.
        return playerInfoBean != null && playerInfoBean.getPlayerId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Update Entity of PlayerInfoBean
     * @param entity
     * @param whereClause
     * @param whereArg
     */
    public void updateModified(PlayerInfoBean entity, String whereClause, String[] whereArg){
        // Sets the win count, play count and last-played milliseconds as literal numbers, leaving
        // player_info_id unchanged; getLastPlayed() must be non-null. For example, 4 wins, 9 plays
        // and a Date of 1000 ms give "SET player_info_no_of_win=4, player_info_no_of_play=9,
        // player_info_last_played=1000 WHERE " followed by whereClause.
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(TABLENAME)
                .append(" SET ")
                .append(Properties.playerInfoNoOfWin.columnName).append("=").append(entity.getNumberOfWin()).append(", ")
                .append(Properties.playerInfoNoOfPlay.columnName).append("=").append(entity.getNumberOfPlay()).append(", ")
                .append(Properties.playerInfoLastPlayed.columnName).append("=").append(entity.getLastPlayed().getTime());
        builder.append(" WHERE ").append(whereClause);

        Cursor cu = db.rawQuery(builder.toString(), whereArg);
        builder.delete(0, builder.length());
        // Stepping the cursor is what runs the UPDATE; close then releases it.
        cu.moveToFirst();
        cu.close();
    }
}
