/*
 * Saves, deletes and looks up SaveRecordBean rows by their save key through greenDAO. Deletion
 * uses the DAO's deleteModified with a "<save key column> =?" clause. Reads clear the shared DAO
 * session first and return records in ascending key order. The substring search builds on the full
 * ordered listing.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.util.bean.SaveRecordBean;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.dao.SaveRecordDao;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveRecordService {
    private static Logger log = LoggerFactory.getLogger(SaveRecordService.class);

    /**
     * Returns the row id from insertOrReplace, or 0 after logging when the bean is null.
     */
    public static long insertSaveRecord(SaveRecordBean saveRecord){
        long save = 0;
        if (saveRecord == null) {
            log.error("insertSaveRecord bean is null");
        } else {
            save = DaoDatabase.getSaveRecordDao().insertOrReplace(saveRecord);
        }

        return save;
    }

    /**
     * Every row whose save key column equals saveKey is deleted, with the key bound as the single
     * "=?" argument; a null key is logged and nothing is removed.
     */
    public static void deleteSaveRecord(String saveKey) {
        if(saveKey == null) {
            log.error("deleteSaveRecord parameters are null");
            return;
        }

        StringBuilder whereTest = new StringBuilder();
        whereTest.append(SaveRecordDao.Properties.saveKey.columnName).append(" =?");

        DaoDatabase.getSaveRecordDao().deleteModified(whereTest.toString(), new String[]{String.valueOf(saveKey)});
        whereTest.delete(0, whereTest.length());
    }

    public static List<SaveRecordBean> findSaveRecords(){
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<SaveRecordBean> qb = DaoDatabase.getSaveRecordDao().queryBuilder();
        List<SaveRecordBean> saveRecordBeans = qb
                .orderAsc(SaveRecordDao.Properties.saveKey)
                .build()
                .list();
        return saveRecordBeans;
    }

    /**
     * Exact key match that returns null when absent; unique() throws a DaoException if the key is
     * stored twice.
     */
    public static SaveRecordBean findSaveRecordByKey(String saveKey){
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<SaveRecordBean> qb = DaoDatabase.getSaveRecordDao().queryBuilder();
        SaveRecordBean saveRecordBean = qb
                .where(
                        SaveRecordDao.Properties.saveKey.eq(saveKey)
                )
                .build()
                .unique();
        return saveRecordBean;
    }

    /**
     * Filters in memory rather than in SQL: it loads all records through findSaveRecords and keeps
     * those whose key contains saveKey as a case-sensitive substring, so "slot" matches "slot1"
     * and "autoslot" but not "Slot2". Matches keep the ascending key order, each is added as its
     * clone(), and the result is an empty list when nothing matches.
     */
    public static List<SaveRecordBean> findSaveRecordByKeyLike(String saveKey){
        List<SaveRecordBean> saveRecordBeans = new ArrayList<>();
        List<SaveRecordBean> saveRecordBeansResult = findSaveRecords();
        if (saveRecordBeansResult != null && saveRecordBeansResult.size() > 0) {
            for (SaveRecordBean saveRecordBeanResult : saveRecordBeansResult) {
                if (saveRecordBeanResult.getSaveKey().contains(saveKey)) {
                    saveRecordBeans.add(saveRecordBeanResult.clone());
                }
            }
        }
        return saveRecordBeans;
    }
}
