/*
 * Registers the eighteen table DAOs, supplies the schema version stored in the SQLite file, and
 * creates the sessions that hand out those DAOs. createAllTables and dropAllTables call each DAO's
 * static schema method in a fixed order. The nested helpers connect these to Android's open
 * sequence: onCreate builds all tables for a new database, and DevOpenHelper answers any upgrade
 * by dropping every table and creating it again.
 */
package com.zalvotra.modealcards.util.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1015): knows all DAOs.
*/
class DaoMaster extends AbstractDaoMaster {
    /**
     * The same number goes to the base class and to the open helper; raising it makes any existing
     * database file older than the code, which sends DevOpenHelper through onUpgrade and empties
     * every table.
     */
    private static final int SCHEMA_VERSION = 1015;

    /** Creates underlying database table using DAOs. */
    static void createAllTables(Database db, boolean ifNotExists) {
        ActionCardDao.createTable(db, ifNotExists);
        CardDao.createTable(db, ifNotExists);
        MoneyCardDao.createTable(db, ifNotExists);
        PropertyCardDao.createTable(db, ifNotExists);
        PropertyWildCardDao.createTable(db, ifNotExists);
        RentCardDao.createTable(db, ifNotExists);
        RentPropertySetDao.createTable(db, ifNotExists);
        WildcardRentTypeDao.createTable(db, ifNotExists);
        CardFileNameDao.createTable(db, ifNotExists);
        PlayerCardDao.createTable(db, ifNotExists);
        RentCardColorDao.createTable(db, ifNotExists);
        PlayerDao.createTable(db, ifNotExists);
        PlayerInfoDao.createTable(db, ifNotExists);
        SequenceCodeDao.createTable(db, ifNotExists);
        PendingSequenceCodeDao.createTable(db, ifNotExists);
        SavedNameDao.createTable(db, ifNotExists);
        ActionOptionDao.createTable(db, ifNotExists);
        SaveRecordDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    private static void dropAllTables(Database db, boolean ifExists) {
        ActionCardDao.dropTable(db, ifExists);
        CardDao.dropTable(db, ifExists);
        MoneyCardDao.dropTable(db, ifExists);
        PropertyCardDao.dropTable(db, ifExists);
        PropertyWildCardDao.dropTable(db, ifExists);
        RentCardDao.dropTable(db, ifExists);
        RentPropertySetDao.dropTable(db, ifExists);
        WildcardRentTypeDao.dropTable(db, ifExists);
        CardFileNameDao.dropTable(db, ifExists);
        PlayerCardDao.dropTable(db, ifExists);
        RentCardColorDao.dropTable(db, ifExists);
        PlayerDao.dropTable(db, ifExists);
        PlayerInfoDao.dropTable(db, ifExists);
        SequenceCodeDao.dropTable(db, ifExists);
        PendingSequenceCodeDao.dropTable(db, ifExists);
        SavedNameDao.dropTable(db, ifExists);
        ActionOptionDao.dropTable(db, ifExists);
        SaveRecordDao.dropTable(db, ifExists);
    }

    DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration adds that DAO class's configuration to daoConfigMap, which both
        // newSession methods pass on, so the session reads its per-table setup from here.
        registerDaoClass(ActionCardDao.class);
        registerDaoClass(CardDao.class);
        registerDaoClass(MoneyCardDao.class);
        registerDaoClass(PropertyCardDao.class);
        registerDaoClass(PropertyWildCardDao.class);
        registerDaoClass(RentCardDao.class);
        registerDaoClass(RentPropertySetDao.class);
        registerDaoClass(WildcardRentTypeDao.class);
        registerDaoClass(CardFileNameDao.class);
        registerDaoClass(PlayerCardDao.class);
        registerDaoClass(RentCardColorDao.class);
        registerDaoClass(PlayerDao.class);
        registerDaoClass(PlayerInfoDao.class);
        registerDaoClass(SequenceCodeDao.class);
        registerDaoClass(PendingSequenceCodeDao.class);
        registerDaoClass(SavedNameDao.class);
        registerDaoClass(ActionOptionDao.class);
        registerDaoClass(SaveRecordDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Session scope keeps one cached entity instance per key for the session's lifetime; the
        // overload below lets callers choose another scope, such as None.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link OpenHelper#onCreate(Database)}.
     */
    abstract static class OpenHelper extends DatabaseOpenHelper {
        OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Android compares this version with the one stored in the file to decide whether to
            // call onCreate or onUpgrade.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is enough here because onCreate runs only for a database that has no tables
            // yet.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade and creates them again. */
    static class DevOpenHelper extends OpenHelper {
        DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // oldVersion is the version stored in the file and newVersion is SCHEMA_VERSION; for
            // example, opening a file at version 1014 with this code drops all eighteen tables and
            // recreates them empty at version 1015.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            // Recreating through onCreate keeps the table list in one place, createAllTables, for
            // both the create path and the upgrade path.
            onCreate(db);
        }
    }

}
