/*
 * Inserts, updates and fetches SavedNameBean rows keyed by a player id column through greenDAO;
 * insertPlayer, updatePlayer and findPlayer act on these saved-name rows. Updates match rows with
 * a "<player id column> =?" clause, and the lookup clears the shared DAO session before querying.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.dao.SavedNameDao;

import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedNameService {
    private static Logger log = LoggerFactory.getLogger(SavedNameService.class);

    /**
     * Returns the row id from insertOrReplace, or 0 after logging when savedName is null.
     */
    public static long insertPlayer(SavedNameBean savedName){
        long success = 0;
        if (savedName == null) {
            log.error("insertSavedName player is null");
        } else {
            success = DaoDatabase.getSavedNameDao().insertOrReplace(savedName);
        }

        return success;
    }

    /**
     * Rows are matched by comparing the player id column with the bean's getId() value, which is
     * passed as the single bind argument.
     */
    public static void updatePlayer(SavedNameBean savedName){
        if(savedName == null) {
            log.error("updateSavedName invalid param");
            return;
        }
        StringBuilder whereTest = new StringBuilder();
        whereTest.append(SavedNameDao.Properties.playerId.columnName).append(" =?");
        DaoDatabase.getSavedNameDao().updateModified(savedName, whereTest.toString(),
                new String[]{savedName.getId()});
        whereTest.delete(0, whereTest.length());
    }

    /**
     * Returns the single row for playerId, or null; unique() throws if two rows share the id.
     */
    public static SavedNameBean findPlayer(String playerId) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<SavedNameBean> qb = DaoDatabase.getSavedNameDao().queryBuilder();
        SavedNameBean savedNameBean = qb
                .where(
                        SavedNameDao.Properties.playerId.eq(playerId)
                )
                .build()
                .unique();
        return savedNameBean;
    }
}
