/*
 * Keeps pending sequence-code rows per player address. Insert gives each new row a count one
 * higher than the number of rows already stored for that address. Reads return rows ordered by
 * that count and clear the DaoSession first. Deletes match a row on its sequence code and address
 * together.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.util.bean.PendingSequenceCodeBean;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.dao.PendingSequenceCodeDao;

import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PendingSequenceCodeService {

    private static Logger log = LoggerFactory.getLogger(PendingSequenceCodeService.class);

    public static void insertPendingSequence(PendingSequenceCodeBean pendingSequenceCodeBean) {
        if (pendingSequenceCodeBean == null) {
            log.error("insertPendingSequence pendingSequenceCodeBean is null");
            return;
        }
        // The count is taken before the write. For example, two stored rows for the address give
        // seqCount 3. If insertOrReplace replaces one of those rows, the new count still includes
        // the row being replaced.
        List<PendingSequenceCodeBean> pendingSequenceCodeBeanList = findPendingSequence(pendingSequenceCodeBean.getPlayerAddress());
        pendingSequenceCodeBean.setSeqCount(pendingSequenceCodeBeanList.size() + 1);

        DaoDatabase.getPendingSequenceCodeDao().insertOrReplace(pendingSequenceCodeBean);
    }

    /**
     * Returns the one row for this sequence code and address, or null if there is none; unique()
     * throws if more than one row matches.
     */
    public static PendingSequenceCodeBean findPendingSequence(String seqCode, String sender) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<PendingSequenceCodeBean> qb = DaoDatabase.getPendingSequenceCodeDao().queryBuilder();
        Query<PendingSequenceCodeBean> query = qb.where(PendingSequenceCodeDao.Properties.sequenceCode.eq("?"), PendingSequenceCodeDao.Properties.playerAddress.eq("?")).build();
        query.setParameter(0, seqCode);
        query.setParameter(1, sender);
        PendingSequenceCodeBean pendingSequenceCodeBean = query.unique();
        return pendingSequenceCodeBean;
    }

    /**
     * Rows for one address in ascending count, which is the order insertPendingSequence numbered
     * them; greenDAO's list() gives an empty list when none match.
     */
    public static List<PendingSequenceCodeBean> findPendingSequence(String sender) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<PendingSequenceCodeBean> qb = DaoDatabase.getPendingSequenceCodeDao().queryBuilder();
        Query<PendingSequenceCodeBean> query = qb.where(PendingSequenceCodeDao.Properties.playerAddress.eq("?")).orderAsc(PendingSequenceCodeDao.Properties.count).build();
        query.setParameter(0, sender);
        List<PendingSequenceCodeBean> pendingSequenceCodeBeanList = query.list();
        return pendingSequenceCodeBeanList;
    }

    /**
     * Counts are numbered per address, so rows from different addresses interleave here, e.g. two
     * rows with count 1 come before any row with count 2.
     */
    public static List<PendingSequenceCodeBean> findPendingSequences() {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<PendingSequenceCodeBean> qb = DaoDatabase.getPendingSequenceCodeDao().queryBuilder();
        Query<PendingSequenceCodeBean> query = qb.orderAsc(PendingSequenceCodeDao.Properties.count).build();
        List<PendingSequenceCodeBean> pendingSequenceCodeBeanList = query.list();
        return pendingSequenceCodeBeanList;
    }

    public static void deleteSequence(PendingSequenceCodeBean pendingSequenceCodeBean) {
        if (pendingSequenceCodeBean == null) {
            log.error("deleteSequence parameters are null");
            return;
        }
        // Builds "sequenceCode =? AND playerAddress =?" from column names; the placeholders bind
        // in array order, sequence code first and then address.
        StringBuilder where = new StringBuilder();
        where.append(PendingSequenceCodeDao.Properties.sequenceCode.columnName)
                .append(" =?")
                .append(" AND ")
                .append(PendingSequenceCodeDao.Properties.playerAddress.columnName)
                .append(" =?");
        log.info("deleteSequence >>> seqID: " + pendingSequenceCodeBean.getSeqCode() + " address: " + pendingSequenceCodeBean.getPlayerAddress());
        DaoDatabase.getPendingSequenceCodeDao().deleteModified(where.toString(), new String[]{String.valueOf(pendingSequenceCodeBean.getSeqCode()), pendingSequenceCodeBean.getPlayerAddress()});
        where.delete(0, where.length());
    }

    /**
     * Removes every pending sequence row regardless of address.
     */
    public static void deleteAllPendingSequences() {
        DaoDatabase.getPendingSequenceCodeDao().deleteAll();
    }
}
