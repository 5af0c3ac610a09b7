/*
 * Stores SequenceCodeBean rows singly or in one transaction and reads them back through reusable
 * greenDAO queries. Each read builds its query with a "?" placeholder value, then replaces
 * parameter 0 with the real value before running it. Reads clear the shared DAO session first.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.util.bean.SequenceCodeBean;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.dao.SequenceCodeDao;

import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceCodeService {
    private static Logger log = LoggerFactory.getLogger(SequenceCodeService.class);

    /**
     * Inserts or replaces one bean; a null bean is logged and ignored.
     */
    public static void insertSequence(SequenceCodeBean sequenceBean){
        if (sequenceBean == null) {
            log.error("insertSequence sequenceBean is null");
        } else {
            DaoDatabase.getSequenceCodeDao().insertOrReplace(sequenceBean);
        }
    }

    /**
     * Writes the whole list in one transaction; a null list is only logged.
     */
    public static void insertSequences(List<SequenceCodeBean> sequenceBeans){
        if (sequenceBeans == null) {
            log.error("insertSequences sequenceBeans is null");
        } else {
            DaoDatabase.getSequenceCodeDao().insertOrReplaceInTx(sequenceBeans);
        }
    }

    /**
     * "?" is bound as the first parameter while the query is built, and setParameter(0, ...)
     * replaces it with sequenceCode before unique() runs; no match gives null, and a duplicate
     * code makes unique() throw.
     */
    public static SequenceCodeBean findSequence(String sequenceCode){
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<SequenceCodeBean> qb = DaoDatabase.getSequenceCodeDao().queryBuilder();
        Query<SequenceCodeBean> q = qb
                .where(SequenceCodeDao.Properties.sequenceCode.eq("?"))
                .build();
        q.setParameter(0, sequenceCode);
        return q.unique();
    }

    /**
     * Uses the same placeholder pattern with parameter 0 set to 1, so only rows whose type column
     * equals 1 are returned, not every stored sequence.
     */
    public static List<SequenceCodeBean> findAllSequences(){
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<SequenceCodeBean> qb = DaoDatabase.getSequenceCodeDao().queryBuilder();
        Query<SequenceCodeBean> q = qb
                .where(SequenceCodeDao.Properties.type.eq("?"))
                .build();
        q.setParameter(0, Integer.valueOf(1));
        return q.list();
    }

    /**
     * Deletes every sequence row.
     */
    public static void deleteAllSequences(){
        DaoDatabase.getSequenceCodeDao().deleteAll();
    }
}
