/*
 * Reads and writes Player rows through the greenDAO player DAO, using static methods whose only
 * shared state is the logger. Writes go through insertOrReplace, or through DAO update methods
 * limited by a "<address column> =?" clause bound to the player's address. Each read first clears
 * the shared DAO session, so list() and unique() build Player objects from the table rather than
 * returning instances cached in the identity scope. Reads then filter on the active flag, index
 * position, point view or flag, and sort by index position or point view.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.dao.PlayerDao;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerService {
    private static Logger log = LoggerFactory.getLogger(PlayerService.class);

    /**
     * Returns the row id that greenDAO's insertOrReplace reports, or 0 after logging when player
     * is null; a row with the same key is overwritten rather than duplicated.
     */
    public static long insertPlayer(Player player){
        long success = 0;
        if (player == null) {
            log.error("insertPlayer player is null");
        } else {
            success = DaoDatabase.getPlayerDao().insertOrReplace(player);
        }

        return success;
    }

    /**
     * Only the row whose address column equals the player's address is updated, because the
     * address is passed as the single bind argument for the "=?" placeholder; a null player is
     * logged and nothing is written.
     */
    public static void updatePlayer(Player player){
        if(player == null) {
            log.error("updatePlayer invalid param");
            return;
        }
        StringBuilder whereTest = new StringBuilder();
        whereTest.append(PlayerDao.Properties.playerAddress.columnName).append(" =?");
        DaoDatabase.getPlayerDao().updateModified(player, whereTest.toString(), new String[]{String.valueOf(player.get_address())});
        whereTest.delete(0, whereTest.length());
    }

    /**
     * Uses the same address-matched where clause as updatePlayer but calls the DAO's
     * index-and-point update, passing isUpdatePointView through unchanged.
     */
    public static void updatePlayerIndexPosition(Player player, boolean isUpdatePointView) {
        if (player == null) {
            log.error("updatePlayer invalid param");
            return;
        }

        StringBuilder whereTest = new StringBuilder();
        whereTest.append(PlayerDao.Properties.playerAddress.columnName).append(" =?");

        DaoDatabase.getPlayerDao().updateModifiedIndexAndPoint(isUpdatePointView, player, whereTest.toString(),
                new String[]{String.valueOf(player.get_address())});
        whereTest.delete(0, whereTest.length());
    }

    /**
     * Uses the same address-matched where clause as updatePlayer, but the write goes through the
     * DAO's name-specific update method.
     */
    public static void updatePlayerName(Player player) {
        if (player == null) {
            log.error("updatePlayer invalid param");
            return;
        }

        StringBuilder whereTest = new StringBuilder();
        whereTest.append(PlayerDao.Properties.playerAddress.columnName).append(" =?");

        DaoDatabase.getPlayerDao().updateModifiedName(player, whereTest.toString(), new String[]{String.valueOf(player.get_address())});
        whereTest.delete(0, whereTest.length());
    }

    /**
     * The address is the player's primary key here, since deleteByKey matches on it directly.
     */
    public static void deletePlayer(String address) {
        DaoDatabase.getPlayerDao().deleteByKey(address);
    }

    /**
     * Removes every player row, active or not.
     */
    public static void deleteAllPlayer() {
        DaoDatabase.getPlayerDao().deleteAll();
    }

    public static List<Player> findAllPlayers(){
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<Player> qb = DaoDatabase.getPlayerDao().queryBuilder();
        // Highest index position comes first, so positions 1, 2 and 3 come back as 3, 2, 1;
        // inactive players are included.
        List<Player> players = qb
                .orderDesc(PlayerDao.Properties.playerIndexPosition)
                .build()
                .list();
        return players;
    }

    public static List<Player> findAllPlayersOrderByPointView() {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<Player> qb = DaoDatabase.getPlayerDao().queryBuilder();
        // Orders by point view, lowest first, and includes both active and inactive players.
        List<Player> players = qb
                .orderAsc(PlayerDao.Properties.playerPointView)
                .build()
                .list();
        return players;
    }

    public static List<Player> findAllActivePlayers() {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<Player> qb = DaoDatabase.getPlayerDao().queryBuilder();
        // Keeps only rows whose playerActive equals 1 and sorts them lowest index first, the
        // opposite order to findAllPlayers.
        List<Player> players = qb
                .where(PlayerDao.Properties.playerActive.eq(1))
                .orderAsc(PlayerDao.Properties.playerIndexPosition)
                .build()
                .list();
        return players;
    }

    /**
     * Runs the same filter and descending order as findAllActivePlayersExceptLocalPlayer, then
     * copies each player's address in that order; when no other active player exists, the result
     * is an empty list.
     */
    public static List<String> findAllActivePlayerAddressExceptLocalPlayer() {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<Player> qb = DaoDatabase.getPlayerDao().queryBuilder();
        List<String> playerAddresses = new ArrayList<>();
        // index position 1 is the local player
        List<Player> players = qb
                .where(PlayerDao.Properties.playerIndexPosition.notEq(1),
                        PlayerDao.Properties.playerActive.eq(1))
                .orderDesc(PlayerDao.Properties.playerIndexPosition)
                .build()
                .list();
        for (Player player : players) {
            playerAddresses.add(player.get_address());
        }
        return playerAddresses;
    }

    public static List<Player> findAllActivePlayersExceptLocalPlayer() {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<Player> qb = DaoDatabase.getPlayerDao().queryBuilder();
        List<Player> players = qb
                .where(PlayerDao.Properties.playerIndexPosition.notEq(1),
                        PlayerDao.Properties.playerActive.eq(1))
                .orderDesc(PlayerDao.Properties.playerIndexPosition)
                .build()
                .list();
        return players;
    }

    /**
     * Returns the active player at that index position, or null when none matches; unique() throws
     * greenDAO's DaoException if two active rows share the position.
     */
    public static Player findActivePlayer(int position) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<Player> qb = DaoDatabase.getPlayerDao().queryBuilder();
        Player player = qb
                .where(PlayerDao.Properties.playerIndexPosition.eq(position),
                        PlayerDao.Properties.playerActive.eq(1))
                .build()
                .unique();
        return player;
    }

    /**
     * Same lookup as findActivePlayer, but the active flag is not checked, so an inactive player
     * at the position is also returned.
     */
    public static Player findPlayer(int position) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<Player> qb = DaoDatabase.getPlayerDao().queryBuilder();
        Player player = qb
                .where(PlayerDao.Properties.playerIndexPosition.eq(position))
                .build()
                .unique();
        return player;
    }

    /**
     * Returns active players whose flag column equals flag, highest index position first.
     */
    public static List<Player> findPlayersByFlag(int flag) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<Player> qb = DaoDatabase.getPlayerDao().queryBuilder();
        List<Player> players = qb
                .where(PlayerDao.Properties.playerFlag.eq(flag),
                        PlayerDao.Properties.playerActive.eq(1))
                .orderDesc(PlayerDao.Properties.playerIndexPosition)
                .build()
                .list();
        return players;
    }

    /**
     * The position argument is compared with the point view column, not with the index position
     * column.
     */
    public static Player findActivePlayerByPointView(int position) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<Player> qb = DaoDatabase.getPlayerDao().queryBuilder();
        Player player = qb
                .where(PlayerDao.Properties.playerPointView.eq(position),
                        PlayerDao.Properties.playerActive.eq(1))
                .build()
                .unique();
        return player;
    }

    /**
     * The session is cleared before the null check, and a null address returns null without
     * running a query; unique() throws if two rows share the address.
     */
    public static Player findPlayer(String address) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<Player> qb = DaoDatabase.getPlayerDao().queryBuilder();
        Player player;
        if(address == null) {
            log.error("findPlayer invalid param");
            return null;
        } else {
            player = qb
                    .where(PlayerDao.Properties.playerAddress.eq(address))
                    .build()
                    .unique();
        }
        return player;
    }
}
