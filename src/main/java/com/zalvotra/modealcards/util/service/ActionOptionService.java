/*
 * Static helpers store and read action-option rows through the greenDAO ActionOptionDao obtained
 * from DaoDatabase. Writes use insertOrReplace, one row at a time or a whole list in one
 * transaction. Deletes match a row on its code, value and key together. Every read sorts by
 * actionValue and then actionKey. Each read first clears the shared DaoSession, so results are
 * loaded from the database rather than from entities the session already holds.
 * findActionOptionByCodeLike reuses findActionOptionByCode and does its filtering in Java.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.dao.ActionOptionDao;
import com.zalvotra.modealcards.util.dao.DaoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionOptionService {

    private static Logger log = LoggerFactory.getLogger(ActionOptionService.class);

    /**
     * Returns the row id that insertOrReplace reports, or 0 when the bean is null, so 0 is the
     * only failure signal a caller gets.
     */
    public static long insertActionOption(ActionOptionBean actionOption) {
        long ret = 0;
        if (actionOption == null) {
            log.error("insertActionOption bean is null");
            return ret;
        }

        ret = DaoDatabase.getActionOptionDao().insertOrReplace(actionOption);
        return ret;
    }

    /**
     * The whole list is written in one transaction; a null list is logged and nothing is written.
     */
    public static void insertActionOptions(List<ActionOptionBean> actionOption) {
        if (actionOption == null) {
            log.error("insertActionOptions bean is null");
            return;
        }
        DaoDatabase.getActionOptionDao().insertOrReplaceInTx(actionOption);
    }

    public static void deleteActionOption(ActionOptionBean actionOption) {
        if (actionOption == null) {
            log.error("deleteACtionOption parameters are null");
            return;
        }
        // Builds "actionCode =? AND actionValue =? AND actionKey =?" from the DAO's real column
        // names; the three placeholders bind in the order of the array below, so reordering either
        // side would compare values against the wrong columns.
        StringBuilder where = new StringBuilder();
        where.append(ActionOptionDao.Properties.actionCode.columnName)
                .append(" =?")
                .append(" AND ")
                .append(ActionOptionDao.Properties.actionValue.columnName)
                .append(" =?")
                .append(" AND ")
                .append(ActionOptionDao.Properties.actionKey.columnName)
                .append(" =?");

        // Code and key are ints on the bean and are passed as strings with String.valueOf,
        // alongside the value string.
        DaoDatabase.getActionOptionDao().deleteModified(where.toString(), new String[]{String.valueOf(actionOption.getActionCode()), actionOption.getActionValue(), String.valueOf(actionOption.getActionKey())});

        where.delete(0, where.length());

    }

    /**
     * Removes every action-option row without any filter.
     */
    public static void deleteAllActionOption() {
        DaoDatabase.getActionOptionDao().deleteAll();
    }

    public static List<ActionOptionBean> findAllActionOption() {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<ActionOptionBean> qb = DaoDatabase.getActionOptionDao().queryBuilder();
        List<ActionOptionBean> actionOptionBeanList = qb.orderAsc(ActionOptionDao.Properties.actionValue, ActionOptionDao.Properties.actionKey).build().list();
        return actionOptionBeanList;
    }

    /**
     * Matches on actionCode alone; the later overloads narrow it by value (String argument) or by
     * key (int argument), so the argument type picks the column, e.g. (3, "x") matches value "x"
     * while (3, 5) matches key 5.
     */
    public static List<ActionOptionBean> findActionOptionByCode(int code) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<ActionOptionBean> qb = DaoDatabase.getActionOptionDao().queryBuilder();
        List<ActionOptionBean> actionOptionBeanList = qb.where(ActionOptionDao.Properties.actionCode.eq(code)).orderAsc(ActionOptionDao.Properties.actionValue, ActionOptionDao.Properties.actionKey).build().list();
        return actionOptionBeanList;
    }

    public static List<ActionOptionBean> findActionOptionByCode(int code, String val) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<ActionOptionBean> qb = DaoDatabase.getActionOptionDao().queryBuilder();
        List<ActionOptionBean> actionOptionBeanList = qb.where(ActionOptionDao.Properties.actionCode.eq(code), ActionOptionDao.Properties.actionValue.eq(val)).orderAsc(ActionOptionDao.Properties.actionValue, ActionOptionDao.Properties.actionKey).build().list();
        return actionOptionBeanList;
    }

    /**
     * Gets every row for the code, already sorted, then keeps those whose actionValue contains val
     * as a case-sensitive substring. For example, val "ab" keeps "xaby" but not "AB". An empty val
     * keeps every row. Matches are added as clone() copies and the method never returns null, only
     * a possibly empty list.
     */
    public static List<ActionOptionBean> findActionOptionByCodeLike(int code, String val) {
        List<ActionOptionBean> retList = new ArrayList<>();
        List<ActionOptionBean> actionOptionBeanList = findActionOptionByCode(code);
        if (actionOptionBeanList != null && actionOptionBeanList.size() > 0) {
            for (ActionOptionBean b : actionOptionBeanList) {
                if (b.getActionValue().contains(val)) {
                    retList.add(b.clone());
                }
            }
        }
        return retList;
    }

    /**
     * Matches the value across all action codes, unlike the code-based overloads.
     */
    public static List<ActionOptionBean> findActionOptionValue(String val) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<ActionOptionBean> qb = DaoDatabase.getActionOptionDao().queryBuilder();
        List<ActionOptionBean> actionOptionBeanList = qb.where(ActionOptionDao.Properties.actionValue.eq(val)).orderAsc(ActionOptionDao.Properties.actionValue, ActionOptionDao.Properties.actionKey).build().list();
        return actionOptionBeanList;
    }

    public static List<ActionOptionBean> findActionOptionByCode(int code, int key) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<ActionOptionBean> qb = DaoDatabase.getActionOptionDao().queryBuilder();
        List<ActionOptionBean> actionOptionBeanList = qb.where(ActionOptionDao.Properties.actionCode.eq(code), ActionOptionDao.Properties.actionKey.eq(key)).orderAsc(ActionOptionDao.Properties.actionValue, ActionOptionDao.Properties.actionKey).build().list();
        return actionOptionBeanList;
    }
}
