/*
 * Keeps one process-wide database, one DaoSession and one DAO per table in static fields, and
 * exposes them through static getters. createDatabase only makes sure every table exists, then
 * closes what it opened. setupDatabase opens the database again, builds a DaoMaster and a session,
 * and caches each DAO taken from that session. Every getter returns null until setupDatabase has
 * run, and getDb returns an open database only after that call, because createDatabase closes the
 * handle it stores.
 */
package com.zalvotra.modealcards.util.dao;

import android.content.Context;

import org.greenrobot.greendao.database.Database;

public class DaoDatabase {
    /**
     * Both createDatabase and setupDatabase assign this field, so the most recent of those calls
     * decides which handle getDb returns.
     */
    private static Database db;
    private static DaoSession daoSession;
    private static ActionCardDao actionCardDao;
    private static CardDao cardDao;
    private static CardFileNameDao cardFileNameDao;
    private static MoneyCardDao moneyCardDao;
    private static PropertyCardDao propertyCardDao;
    private static PropertyWildCardDao propertyWildCardDao;
    private static RentCardDao rentCardDao;
    private static RentPropertySetDao rentPropertySetDao;
    private static WildcardRentTypeDao wildcardRentTypeDao;
    private static PlayerCardDao playerCardDao;
    private static RentCardColorDao rentCardColorDao;
    private static PlayerDao playerDao;
    private static PlayerInfoDao playerInfoDao;
    private static SequenceCodeDao sequenceCodeDao;
    private static PendingSequenceCodeDao pendingSequenceCodeDao;
    private static SavedNameDao savedNameDao;
    private static ActionOptionDao actionOptionDao;
    private static SaveRecordDao saveRecordDao;

    public static void createDatabase(Context context) {
        // Opening through DaoMaster's DevOpenHelper means that a file whose stored schema version
        // is older than the current one has all its tables dropped and recreated, and their rows
        // are lost.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "monopolydeal-db", null);
        db = helper.getWritableDb();
        // Passing true adds IF NOT EXISTS, so running this on a database that already has the
        // tables leaves them and their rows untouched.
        DaoMaster.createAllTables(db, true);
        db.close();
        helper.close();
    }

    public static void setupDatabase(Context context) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "monopolydeal-db", null);
        // Opening the helper runs onCreate for a new file, or onUpgrade for an older schema,
        // before the session is built.
        db = helper.getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        // newSession uses IdentityScopeType.Session, so every DAO cached below shares one identity
        // cache and returns the same entity object for the same key while this session lives.
        daoSession = daoMaster.newSession();

        // Each DAO comes from the session just created, and a later call to setupDatabase replaces
        // every cached DAO along with the session.
        actionCardDao = daoSession.getActionCardDao();
        cardDao = daoSession.getCardDao();
        cardFileNameDao = daoSession.getCardFileNameDao();
        moneyCardDao = daoSession.getMoneyCardDao();
        propertyCardDao = daoSession.getPropertyCardDao();
        propertyWildCardDao = daoSession.getPropertyWildCardDao();
        rentCardDao = daoSession.getRentCardDao();
        rentPropertySetDao = daoSession.getRentPropertySetDao();
        wildcardRentTypeDao = daoSession.getWildcardRentTypeDao();
        playerCardDao = daoSession.getPlayerCardDao();
        rentCardColorDao = daoSession.getRentCardColorDao();
        playerDao = daoSession.getPlayerDao();
        playerInfoDao = daoSession.getPlayerInfoDao();
        sequenceCodeDao = daoSession.getSequenceCodeDao();
        pendingSequenceCodeDao = daoSession.getPendingSequenceCodeDao();
        savedNameDao = daoSession.getSavedNameDao();
        actionOptionDao = daoSession.getActionOptionDao();
        saveRecordDao = daoSession.getSaveRecordDao();
    }

    public static Database getDb() {
        return db;
    }

    /**
     * This session holds the same DAOs as the getters below, and callers can use it for work that
     * spans several tables.
     */
    public static DaoSession getDaoSession() {
        return daoSession;
    }

    public static ActionCardDao getActionCardDao() {
        return actionCardDao;
    }

    public static CardDao getCardDao() {
        return cardDao;
    }

    public static CardFileNameDao getCardFileNameDao() {
        return cardFileNameDao;
    }

    public static MoneyCardDao getMoneyCardDao() {
        return moneyCardDao;
    }

    public static PropertyCardDao getPropertyCardDao() {
        return propertyCardDao;
    }

    public static PropertyWildCardDao getPropertyWildCardDao() {
        return propertyWildCardDao;
    }

    public static RentCardDao getRentCardDao() {
        return rentCardDao;
    }

    public static RentPropertySetDao getRentPropertySetDao() {
        return rentPropertySetDao;
    }

    public static WildcardRentTypeDao getWildcardRentTypeDao() {
        return wildcardRentTypeDao;
    }

    public static PlayerCardDao getPlayerCardDao() {
        return playerCardDao;
    }

    public static RentCardColorDao getRentCardColorDao() {
        return rentCardColorDao;
    }

    public static PlayerDao getPlayerDao() {
        return playerDao;
    }

    public static PlayerInfoDao getPlayerInfoDao() {
        return playerInfoDao;
    }

    public static SequenceCodeDao getSequenceCodeDao() {
        return sequenceCodeDao;
    }

    public static PendingSequenceCodeDao getPendingSequenceCodeDao() {
        return pendingSequenceCodeDao;
    }

    public static SavedNameDao getSavedNameDao() {
        return savedNameDao;
    }

    public static ActionOptionDao getActionOptionDao() {
        return actionOptionDao;
    }

    public static SaveRecordDao getSaveRecordDao() {
        return saveRecordDao;
    }
}
