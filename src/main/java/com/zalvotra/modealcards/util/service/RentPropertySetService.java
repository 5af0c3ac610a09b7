/*
 * Stores RentPropertySetBean rows in one transaction and answers lookups by rent type key and
 * number of property sets. Its reads go straight to the query builder without clearing the DAO
 * session. The three lookups other than findAllRentPropertySet are package-private, so only
 * classes in this service package call them.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.util.bean.RentPropertySetBean;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.dao.RentPropertySetDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RentPropertySetService {
    private static Logger log = LoggerFactory.getLogger(RentPropertySetService.class);

    /**
     * Inserts or replaces all beans in a single transaction; a null list is logged and nothing is
     * written.
     */
    public static void insertRentPropertySets(List<RentPropertySetBean> rentPropertySetBeanList){
        if (rentPropertySetBeanList == null) {
            log.error("insertrentPropertySets rentPropertySetBeanList is null");
        } else {
            DaoDatabase.getRentPropertySetDao().insertOrReplaceInTx(rentPropertySetBeanList);
        }
    }

    public static List<RentPropertySetBean> findAllRentPropertySet(){
        QueryBuilder<RentPropertySetBean> qb = DaoDatabase.getRentPropertySetDao().queryBuilder();
        return qb.build().list();
    }

    /**
     * Returns the row for this exact pair of rent type and property set count, or null; unique()
     * throws if the pair is stored more than once.
     */
    static RentPropertySetBean findRentPropertySet(int rentTypeKey, int totalPropSet) {
        QueryBuilder<RentPropertySetBean> qb = DaoDatabase.getRentPropertySetDao().queryBuilder();
        RentPropertySetBean rentProperty = qb
                .where(
                        RentPropertySetDao.Properties.rentTypeKey.eq(rentTypeKey),
                        RentPropertySetDao.Properties.totalPropertySet.eq(totalPropSet)
                        )
                .build()
                .unique();
        return rentProperty;
    }

    /**
     * Sorting by totalPropertySet descending and keeping one row yields the largest set count for
     * the type, so rows with counts 2, 3 and 4 return the one with 4; a type with no rows gives
     * null.
     */
    static RentPropertySetBean findFullRentPropertySet(int rentTypeKey) {
        QueryBuilder<RentPropertySetBean> qb = DaoDatabase.getRentPropertySetDao().queryBuilder();
        RentPropertySetBean rentPropertySet = qb
                .where(
                        RentPropertySetDao.Properties.rentTypeKey.eq(rentTypeKey)
                )
                .orderDesc(RentPropertySetDao.Properties.totalPropertySet)
                .limit(1)
                .build()
                .unique();
        return rentPropertySet;
    }

    /**
     * Counts matching rows by loading them all and taking the list size, so rows for 2, 3 and 4
     * sets give 3, and an unknown type gives 0.
     */
    static int findTotalRentPropertySet(int rentTypeKey) {
        QueryBuilder<RentPropertySetBean> qb = DaoDatabase.getRentPropertySetDao().queryBuilder();
        List<RentPropertySetBean> rentPropertySetList = qb
                .where(
                        RentPropertySetDao.Properties.rentTypeKey.eq(rentTypeKey)
                )
                .build()
                .list();
        return rentPropertySetList.size();
    }
}
