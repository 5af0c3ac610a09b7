/*
 * Maps Player objects to rows of player_table for greenDAO. The key is the text column
 * player_address, which the caller supplies rather than SQLite generating it. The Properties
 * ordinals set the column order used by createTable, the bind index (ordinal + 1) in the
 * bindValues overloads, and the cursor offset (offset + ordinal) in the readEntity overloads.
 * Three raw UPDATE helpers rewrite different column subsets. updateModified sets every non-key
 * column, updateModifiedIndexAndPoint sets the index position and optionally the point view, and
 * updateModifiedName sets the name and flag. Each takes a caller WHERE clause with ? arguments.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.comm.bean.Player;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The key type is String, holding the player address.
 */
public class PlayerDao extends AbstractDao<Player, String> {

    public static final String TABLENAME = "player_table";

    /**
     * Properties of entity Player.<br/>
     */
    public static class Properties {
        /**
         * playerAddress is the only property flagged as primary key.
         */
        public final static Property playerAddress = new Property(0, String.class, "player_address", true, "player_address");
        public final static Property playerName = new Property(1, String.class, "player_name", false, "player_name");
        public final static Property playerIndexPosition = new Property(2, Integer.class, "player_index_position", false, "player_index_position");
        public final static Property playerPointView = new Property(3, Integer.class, "player_point_view", false, "player_point_view");
        public final static Property playerPlayVia = new Property(4, Integer.class, "player_play_via", false, "player_play_via");
        public final static Property playerFlag = new Property(5, Integer.class, "player_flag", false, "player_flag");
        public final static Property playerActive = new Property(6, Integer.class, "player_active", false, "player_active");
    }

    PlayerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * player_name is NOT NULL with no default, so every insert needs a name; the five integer
     * columns fall back to 0.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // Constant Lines
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();

        // Command Lines
        builder.append("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("'")
                .append(" ('")
                    .append(Properties.playerAddress.columnName).append("' TEXT PRIMARY KEY, '")
                    .append(Properties.playerName.columnName).append("' TEXT NOT NULL, '")
                    .append(Properties.playerIndexPosition.columnName).append("' INTEGER NOT NULL DEFAULT 0, '")
                    .append(Properties.playerPointView.columnName).append("' INTEGER NOT NULL DEFAULT 0, '")
                    .append(Properties.playerPlayVia.columnName).append("' INTEGER NOT NULL DEFAULT 0, '")
                    .append(Properties.playerFlag.columnName).append("' INTEGER NOT NULL DEFAULT 0, '")
                    .append(Properties.playerActive.columnName).append("' INTEGER NOT NULL DEFAULT 0")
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

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Player entity) {
        stmt.clearBindings();

        // Address and name are bound as text at indexes 1 and 2; name feeds the NOT NULL
        // player_name column.
        stmt.bindString(1, entity.get_address());
        stmt.bindString(2, entity.get_name());
        stmt.bindLong(3, entity.getIndexPosition());
        stmt.bindLong(4, entity.getPlayerPointView());
        stmt.bindLong(5, entity.getPlayVia());
        stmt.bindLong(6, entity.getPlayFlag());
        stmt.bindLong(7, entity.getPlayActive());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // A NULL address reads as null, which hasKey treats as no key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Player readEntity(Cursor cursor, int offset) {
        // Offsets follow the Properties ordinals: NULL text columns become null and NULL integer
        // columns become 0.
        Player entity = new Player( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // address
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2), // index position
                cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3), // point view
                cursor.isNull(offset + 4) ? 0 : cursor.getInt(offset + 4), // play via
                cursor.isNull(offset + 5) ? 0 : cursor.getInt(offset + 5),  // flag
                cursor.isNull(offset + 6) ? 0 : cursor.getInt(offset + 6) // active
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Player entity, int offset) {
        // Refreshes an existing Player in place with the same offset mapping as the constructor
        // form above.
        entity.set_address(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.set_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIndexPosition(cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2));
        entity.setPlayerPointView(cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3));
        entity.setPlayVia(cursor.isNull(offset + 4) ? 0 : cursor.getInt(offset + 4));
        entity.setPlayFlag(cursor.isNull(offset + 5) ? 0 : cursor.getInt(offset + 5));
        entity.setPlayActive(cursor.isNull(offset + 6) ? 0 : cursor.getInt(offset + 6));
    }

    /**
     * Mirrors the SQLiteStatement overload index for index, so a column change has to be made in
     * both.
     */
    @Override
    protected void bindValues(DatabaseStatement databaseStatement, Player player) {
        databaseStatement.clearBindings();

        databaseStatement.bindString(1, player.get_address());
        databaseStatement.bindString(2, player.get_name());
        databaseStatement.bindLong(3, player.getIndexPosition());
        databaseStatement.bindLong(4, player.getPlayerPointView());
        databaseStatement.bindLong(5, player.getPlayVia());
        databaseStatement.bindLong(6, player.getPlayFlag());
        databaseStatement.bindLong(7, player.getPlayActive());
    }

    @Override
    protected String updateKeyAfterInsert(Player entity, long rowId) {
        // Returns null because the key is the address already set on the entity; the rowid is not
        // copied anywhere.
        return null;
    }

    @Override
    public String getKey(Player entity) {
        // A null entity gives a null key.
        return entity != null ? entity.get_address() : null;
    }

    @Override
    protected boolean hasKey(Player player) {
        // Any non-null address counts as a key.
        return player != null && player.get_address() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Update Entity of Player
     * @param entity
     * @param whereClause
     * @param whereArg
     */
    public void updateModified(Player entity, String whereClause, String[] whereArg){
        // The name is trimmed, upper-cased and has each single quote doubled before being quoted
        // into the SQL, so " ace's " becomes 'ACE''S'. get_name() must not be null, since trim is
        // called on it. The integer columns are written in as numbers, and player_address is not
        // in the SET list.
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(TABLENAME)
                .append(" SET ")
                .append(Properties.playerName.columnName).append("='").append(entity.get_name().trim().toUpperCase().replace("'", "''")).append("', ")
                .append(Properties.playerIndexPosition.columnName).append("=").append(entity.getIndexPosition()).append(", ")
                .append(Properties.playerPointView.columnName).append("=").append(entity.getPlayerPointView()).append(", ")
                .append(Properties.playerPlayVia.columnName).append("=").append(entity.getPlayVia()).append(", ")
                .append(Properties.playerFlag.columnName).append("=").append(entity.getPlayFlag()).append(", ")
                .append(Properties.playerActive.columnName).append("=").append(entity.getPlayActive());
        builder.append(" WHERE ").append(whereClause);

        // whereArg fills the ? placeholders that whereClause holds after " WHERE ".
        Cursor cu = db.rawQuery(builder.toString(), whereArg);
        builder.delete(0, builder.length());
        // Stepping the cursor is what runs the UPDATE; close then releases it.
        cu.moveToFirst();
        cu.close();
    }

    /** Update Entity of Player (Just the Index Position and Point View)
     * @param entity
     * @param whereClause
     * @param whereArg
     */
    public void updateModifiedIndexAndPoint(boolean pointModified, Player entity, String whereClause, String[] whereArg){
        // With pointModified true, index 3 and point 5 give "SET player_index_position=3,
        // player_point_view=5". With it false, the SQL is just "SET player_index_position=3" and
        // the stored point view is kept.
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(TABLENAME)
                .append(" SET ")
                .append(Properties.playerIndexPosition.columnName).append("=").append(entity.getIndexPosition());

        if (pointModified) {
            builder.append(", ").append(Properties.playerPointView.columnName).append("=").append(entity.getPlayerPointView());
        }

        builder.append(" WHERE ").append(whereClause);

        Cursor cu = db.rawQuery(builder.toString(), whereArg);
        builder.delete(0, builder.length());
        // Stepping the cursor is what runs the UPDATE; close then releases it.
        cu.moveToFirst();
        cu.close();
    }

    /**
     * Rewrites only the name, normalised as in updateModified with trim, upper case and doubled
     * quotes, and the flag. get_name() must not be null.
     */
    public void updateModifiedName(Player entity, String whereClause, String[] whereArg){
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(TABLENAME)
                .append(" SET ")
                .append(Properties.playerName.columnName).append("='").append(entity.get_name().trim().toUpperCase().replace("'", "''")).append("', ")
                .append(Properties.playerFlag.columnName).append("=").append(entity.getPlayFlag());
        builder.append(" WHERE ").append(whereClause);

        Cursor cu = db.rawQuery(builder.toString(), whereArg);
        builder.delete(0, builder.length());
        // Stepping the cursor is what runs the UPDATE; close then releases it.
        cu.moveToFirst();
        cu.close();
    }
}
