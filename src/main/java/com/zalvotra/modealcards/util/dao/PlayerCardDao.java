/*
 * Maps PlayerCardBean objects to rows of player_card_table for greenDAO. The primary key is an
 * integer card key, and there are seven integer columns that default to 0. The Properties ordinals
 * fix the column order. createTable declares the columns in that order, the bindValues overloads
 * bind at ordinal + 1, and the readEntity overloads read cursor offset + ordinal, so all three
 * must stay aligned. Besides the inherited greenDAO operations, queryDeep runs a raw DISTINCT
 * select over three columns and builds partial beans by column name. updateModified issues a raw
 * UPDATE with the values written into the SQL and a WHERE clause supplied by the caller.
 */
package com.zalvotra.modealcards.util.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalvotra.modealcards.util.bean.PlayerCardBean;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The key type is Long while the bean holds an int card key, so readKey, getKey and
 * updateKeyAfterInsert convert between the two.
 */
public class PlayerCardDao extends AbstractDao<PlayerCardBean, Long> {

    public static final String TABLENAME = "player_card_table";

    /**
     * Each Property gives ordinal, Java type, property name, primary-key flag and column name;
     * cardKey is the only one flagged as primary key.
     */
    public static class Properties {
        public final static Property cardKey = new Property(0, Integer.class, "card_key", true, "card_key");
        public final static Property playerPosition = new Property(1, Integer.class, "player_position", false, "player_position");
        public final static Property playerType = new Property(2, Integer.class, "player_type", false, "player_type");
        public final static Property cardType = new Property(3, Integer.class, "card_type", false, "card_type");
        public final static Property cardTypeKey = new Property(4, Integer.class, "card_type_key", false, "card_type_key");
        public final static Property cardSelectedKey = new Property(5, Integer.class, "card_selected_key", false, "card_selected_key");
        public final static Property number = new Property(6, Integer.class, "number", false, "number");
        public final static Property propertyPosition = new Property(7, Integer.class, "property_position", false, "property_position");
    }

    PlayerCardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS 'player_card_table',
     * so running it against an existing table does nothing instead of failing. card_key is
     * declared INTEGER PRIMARY KEY, which SQLite treats as the rowid.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // Constant Lines
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();

        // Command Lines
        builder.append("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("'")
                .append(" ('")
                    .append(Properties.cardKey.columnName).append("' INTEGER PRIMARY KEY, '")
                    .append(Properties.playerPosition.columnName).append("' INTEGER NOT NULL DEFAULT 0, '")
                    .append(Properties.playerType.columnName).append("' INTEGER NOT NULL DEFAULT 0, '")
                    .append(Properties.cardType.columnName).append("' INTEGER NOT NULL DEFAULT 0, '")
                    .append(Properties.cardTypeKey.columnName).append("' INTEGER NOT NULL DEFAULT 0, '")
                    .append(Properties.cardSelectedKey.columnName).append("' INTEGER NOT NULL DEFAULT 0, '")
                    .append(Properties.number.columnName).append("' INTEGER NOT NULL DEFAULT 0, '")
                    .append(Properties.propertyPosition.columnName).append("' INTEGER NOT NULL DEFAULT 0")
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
    protected void bindValues(SQLiteStatement stmt, PlayerCardBean entity) {
        stmt.clearBindings();

        // A bound card key is stored as that rowid. A card key of 0 is left unbound (NULL), so
        // SQLite assigns a new rowid.
        if (entity.getCardKey() != 0) {
            stmt.bindLong(1, entity.getCardKey());
        }
        // Indexes 2 to 8 are the Properties ordinals 1 to 7 plus one.
        stmt.bindLong(2, entity.getPlayerPosition());
        stmt.bindLong(3, entity.getPlayerType());
        stmt.bindLong(4, entity.getCardType());
        stmt.bindLong(5, entity.getCardTypeKey());
        stmt.bindLong(6, entity.getCardSelectedKey());
        stmt.bindLong(7, entity.getNumber());
        stmt.bindLong(8, entity.getPropertyPosition());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key reads as 0, the same value bindValues treats as no key.
        return cursor.isNull(offset + 0) ? 0 : cursor.getLong(offset + 0);
    }

    @Override
    public PlayerCardBean readEntity(Cursor cursor, int offset) {
        // Cursor offsets 0 to 7 must match the constructor's parameter order; any NULL column
        // becomes 0.
        PlayerCardBean entity = new PlayerCardBean(
                cursor.isNull(offset + 0) ? 0 : cursor.getInt(offset + 0),
                cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1),
                cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2),
                cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3),
                cursor.isNull(offset + 4) ? 0 : cursor.getInt(offset + 4),
                cursor.isNull(offset + 5) ? 0 : cursor.getInt(offset + 5),
                cursor.isNull(offset + 6) ? 0 : cursor.getInt(offset + 6),
                cursor.isNull(offset + 7) ? 0 : cursor.getInt(offset + 7)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PlayerCardBean entity, int offset) {
        // Refreshes an existing bean in place, using the same offset mapping as the constructor
        // form above.
        entity.setCardKey(cursor.isNull(offset + 0) ? 0 : cursor.getInt(offset + 0));
        entity.setPlayerPosition(cursor.isNull(offset + 1) ? 0 : cursor.getInt(offset + 1));
        entity.setPlayerType(cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2));
        entity.setCardType(cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3));
        entity.setCardTypeKey(cursor.isNull(offset + 4) ? 0 : cursor.getInt(offset + 4));
        entity.setCardSelectedKey(cursor.isNull(offset + 5) ? 0 : cursor.getInt(offset + 5));
        entity.setNumber(cursor.isNull(offset + 6) ? 0 : cursor.getInt(offset + 6));
        entity.setPropertyPosition(cursor.isNull(offset + 7) ? 0 : cursor.getInt(offset + 7));
    }

    /**
     * Mirrors the SQLiteStatement overload index for index, so a column change has to be made in
     * both.
     */
    @Override
    protected void bindValues(DatabaseStatement databaseStatement, PlayerCardBean playerCardBean) {
        databaseStatement.clearBindings();

        if (playerCardBean.getCardKey() != 0) {
            databaseStatement.bindLong(1, playerCardBean.getCardKey());
        }
        databaseStatement.bindLong(2, playerCardBean.getPlayerPosition());
        databaseStatement.bindLong(3, playerCardBean.getPlayerType());
        databaseStatement.bindLong(4, playerCardBean.getCardType());
        databaseStatement.bindLong(5, playerCardBean.getCardTypeKey());
        databaseStatement.bindLong(6, playerCardBean.getCardSelectedKey());
        databaseStatement.bindLong(7, playerCardBean.getNumber());
        databaseStatement.bindLong(8, playerCardBean.getPropertyPosition());
    }

    @Override
    protected Long updateKeyAfterInsert(PlayerCardBean entity, long rowId) {
        // Copies SQLite's new rowid back into the int card key. Because it goes through String and
        // Integer.parseInt, a rowid above Integer.MAX_VALUE throws NumberFormatException rather
        // than wrapping.
        entity.setCardKey(Integer.parseInt(String.valueOf(rowId)));
        return rowId;
    }

    @Override
    public Long getKey(PlayerCardBean entity) {
        // Widens the int card key to Long; a null entity gives 0.
        return entity != null ? Long.parseLong(String.valueOf(entity.getCardKey())) : 0;
    }

    @Override
    protected boolean hasKey(PlayerCardBean playerCardBean) {
        // Only a positive card key counts as set, so 0 and negative keys look unsaved.
        return playerCardBean != null && playerCardBean.getCardKey() > 0;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Produces "SELECT DISTINCT player_position, property_position, card_selected_key FROM
     * player_card_table" with no trailing space, so any clause appended later must start with its
     * own space.
     */
    private String getSelectDeepDistinct(){
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ").append("DISTINCT ")
                .append(Properties.playerPosition.columnName).append(", ")
                .append(Properties.propertyPosition.columnName).append(", ")
                .append(Properties.cardSelectedKey.columnName);
        builder.append(" FROM ").append(TABLENAME);

        String result = builder.toString();
        builder.delete(0, builder.length());
        return result;
    }

    /**
     * Get Player Cards Info With Deep Parameters
     * @param where
     * @param selectionArg
     * @return List<PlayerCardBean>
     */
    public List<PlayerCardBean> queryDeep(String where, String... selectionArg) {
        // where is appended as-is and selectionArg fills its ? placeholders. For example, " WHERE
        // player_type=?" with arg "1" yields one bean per distinct (player position, property
        // position, selected key) triple among rows whose type is 1.
        Cursor cursor = db.rawQuery(getSelectDeepDistinct() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

    private List<PlayerCardBean> loadDeepAllAndCloseCursor(Cursor cursor) {
        // The cursor is closed even if reading a row throws.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    private List<PlayerCardBean> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // Stays null when the query matches no rows, so callers get null rather than an empty
        // list.
        List<PlayerCardBean> list = null;
        if (cursor.getCount() > 0) {
            list = new ArrayList<PlayerCardBean>(count);
            if (cursor.moveToFirst()) {
                // The identity scope lock is held while rows are read and is released in finally
                // even if a read fails.
                if (identityScope != null) {
                    identityScope.lock();
                    identityScope.reserveRoom(count);
                }
                try {
                    do {
                        list.add(loadCurrentDeep(cursor));
                    } while (cursor.moveToNext());
                } finally {
                    if (identityScope != null) {
                        identityScope.unlock();
                    }
                }
            }
        }
        return list;
    }

    private PlayerCardBean loadCurrentDeep(Cursor cursor) {
        // Only the three selected columns are set. They are looked up by name because the select
        // returns just those columns, so card key and the other fields are not filled here.
        PlayerCardBean entity = new PlayerCardBean();

        entity.setPlayerPosition(cursor.getInt(cursor.getColumnIndex(Properties.playerPosition.columnName)));
        entity.setPropertyPosition(cursor.getInt(cursor.getColumnIndex(Properties.propertyPosition.columnName)));
        entity.setCardSelectedKey(cursor.getInt(cursor.getColumnIndex(Properties.cardSelectedKey.columnName)));

        return entity;
    }

    /** Update Entity of a Player Card With Deep Parameters
     * @param entity
     * @param whereClause
     * @param whereArg
     */
    public void updateModified(PlayerCardBean entity, String whereClause, String[] whereArg){
        // Sets five columns with their values written into the SQL as integers; card_key,
        // card_type and card_type_key are not in the SET list. whereClause follows " WHERE " and
        // whereArg fills its ? placeholders, for example "card_key=?" with {"7"}.
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(TABLENAME)
                .append(" SET ")
                .append(Properties.cardSelectedKey.columnName).append("=").append(entity.getCardSelectedKey()).append(", ")
                .append(Properties.playerPosition.columnName).append("=").append(entity.getPlayerPosition()).append(", ")
                .append(Properties.playerType.columnName).append("=").append(entity.getPlayerType()).append(", ")
                .append(Properties.number.columnName).append("=").append(entity.getNumber()).append(", ")
                .append(Properties.propertyPosition.columnName).append("=").append(entity.getPropertyPosition());
        builder.append(" WHERE ").append(whereClause);

        Cursor cu = db.rawQuery(builder.toString(), whereArg);
        builder.delete(0, builder.length());
        // rawQuery hands back a cursor without running the statement; moveToFirst steps it so the
        // UPDATE executes, and close then releases the cursor.
        cu.moveToFirst();
        cu.close();
    }
}
