/*
 * Stores and reads RentLinkBean rows in the rent card color table through greenDAO. A batch
 * insert-or-replace writes them, and two reads clear the shared DAO session first so results are
 * rebuilt from the table; one read returns every row and the other filters on the rent key column.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.util.bean.RentLinkBean;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.dao.RentCardColorDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RentColorService {
    private static Logger log = LoggerFactory.getLogger(RentColorService.class);


    /**
     * Writes the whole list in one transaction with insertOrReplaceInTx, replacing rows with
     * matching keys; a null list is only logged.
     */
    public static void insertRentColors(List<RentLinkBean> rentColorBeanList){
        if (rentColorBeanList == null) {
            log.error("insertRentColors rentColorBeanList is null");
        } else {
            DaoDatabase.getRentCardColorDao().insertOrReplaceInTx(rentColorBeanList);
        }
    }

    /**
     * Returns every color link row, unfiltered and without an explicit order.
     */
    public static List<RentLinkBean> findAllRentColor(){
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<RentLinkBean> qb = DaoDatabase.getRentCardColorDao().queryBuilder();
        List<RentLinkBean> rentCardColors = qb
                .build()
                .list();
        return rentCardColors;
    }

    /**
     * Returns every row whose rent key equals rentKey, or an empty list when none match.
     */
    public static List<RentLinkBean> findRentColor(int rentKey){
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<RentLinkBean> qb = DaoDatabase.getRentCardColorDao().queryBuilder();
        List<RentLinkBean> rentCardColors = qb
                .where(RentCardColorDao.Properties.rentKey.eq(rentKey))
                .build()
                .list();
        return rentCardColors;
    }
}
