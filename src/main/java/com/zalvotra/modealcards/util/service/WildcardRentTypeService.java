/*
 * Stores RentLinkBean rows in the wildcard rent type table in one transaction and reads them back,
 * either all rows or those for one property wildcard key. Its reads query the DAO directly without
 * clearing the session. The keyed lookup is package-private for use by other classes in this
 * service package.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.util.bean.RentLinkBean;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.dao.WildcardRentTypeDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WildcardRentTypeService {
    private static Logger log = LoggerFactory.getLogger(WildcardRentTypeService.class);

    /**
     * Inserts or replaces the whole list in one transaction; a null list is logged and nothing is
     * written.
     */
    public static void insertRentWildcardTypes(List<RentLinkBean> rentWildcardTypeBeanList){
        if (rentWildcardTypeBeanList == null) {
            log.error("insertRentWildcardTypeBeans rentWildcardTypeBeanList is null");
        } else {
            DaoDatabase.getWildcardRentTypeDao().insertOrReplaceInTx(rentWildcardTypeBeanList);
        }
    }

    /**
     * Returns every wildcard rent type row, unfiltered and without an explicit order.
     */
    public static List<RentLinkBean> findAllRentWildcardTypeBean(){
        QueryBuilder<RentLinkBean> qb = DaoDatabase.getWildcardRentTypeDao().queryBuilder();
        List<RentLinkBean> rentWildcardTypeBeanList = qb.build().list();
        return rentWildcardTypeBeanList;
    }

    /**
     * Returns all rent links for one property wildcard key, an empty list when there are none;
     * list() is used because a key can map to several rows.
     */
    static List<RentLinkBean> findRentWildcardType(int propertyWildcardKey) {
        QueryBuilder<RentLinkBean> qb = DaoDatabase.getWildcardRentTypeDao().queryBuilder();
        List<RentLinkBean> rentWildCardType = qb
                .where(
                        WildcardRentTypeDao.Properties.propertyWildCardKey.eq(propertyWildcardKey)
                )
                .build()
                .list();
        return rentWildCardType;
    }
}
