/*
 * Stores card file-name rows and looks up a card's file name by card key through CardFileNameDao.
 * Unlike the other services here, neither read clears the DaoSession first, so either can return
 * entities the session already holds.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.util.bean.CardFileNameBean;
import com.zalvotra.modealcards.util.dao.CardFileNameDao;
import com.zalvotra.modealcards.util.dao.DaoDatabase;

import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardFileNameService {

    private static Logger log = LoggerFactory.getLogger(CardFileNameService.class);

    public CardFileNameService() {

    }

    /**
     * Writes the whole list in one transaction, replacing rows with the same key; a null list is
     * only logged.
     */
    public static void insertCardFileNames(List<CardFileNameBean> fileNameBeanList) {
        if (fileNameBeanList == null) {
            log.error("insertCardFileName fileNameBeanList is null");
            return;
        }
        DaoDatabase.getCardFileNameDao().insertOrReplaceInTx(fileNameBeanList);
    }

    public static List<CardFileNameBean> findAllCardFileNames() {
        QueryBuilder<CardFileNameBean> qb = DaoDatabase.getCardFileNameDao().queryBuilder();
        List<CardFileNameBean> cardFileNameBeanList = qb.build().list();
        return cardFileNameBeanList;
    }

    /**
     * fileType picks the column: 1 returns getFileName, 2 returns getmFileName. Any other
     * fileType, or no row for the key, returns null; greenDAO's unique() throws if more than one
     * row has the key.
     */
    public static String findCardFileName(int cardKey, int fileType) {

        String ret = null;
        QueryBuilder<CardFileNameBean> qb = DaoDatabase.getCardFileNameDao().queryBuilder();
        // eq("?") leaves a placeholder that setParameter(0, cardKey) fills on the next line, so
        // the key is bound as a query parameter.
        Query<CardFileNameBean> query = qb.where(CardFileNameDao.Properties.key.eq("?")).build();
        query.setParameter(0, cardKey);
        CardFileNameBean cardFileNameBean = query.unique();
        if (cardFileNameBean != null) {
            switch (fileType) {
                case 1:
                    ret = cardFileNameBean.getFileName();
                    break;
                case 2:
                    ret = cardFileNameBean.getmFileName();
                    break;
            }
        }
        return ret;
    }
}
