/*
 * Card-type details live in five tables, chosen by a type number from 1 to 5: MoneyCardDao,
 * ActionCardDao, RentCardDao, PropertyCardDao and PropertyWildCardDao, in that order. Each method
 * switches on that number to pick the DAO. Outside 1 to 5, inserts silently write nothing and
 * reads return null. findCardType, called by CardService.findCard, also gives type-5 rows a map of
 * their two property keys built from WildcardRentTypeService links.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.util.bean.CardTypeBean;
import com.zalvotra.modealcards.util.bean.RentLinkBean;
import com.zalvotra.modealcards.util.dao.ActionCardDao;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.dao.MoneyCardDao;
import com.zalvotra.modealcards.util.dao.PropertyCardDao;
import com.zalvotra.modealcards.util.dao.PropertyWildCardDao;
import com.zalvotra.modealcards.util.dao.RentCardDao;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardTypeService {

    private static Logger log = LoggerFactory.getLogger(CardTypeService.class);

    public CardTypeService() {

    }

    /**
     * type picks the target table, e.g. type 3 writes the whole list to the rent table in one
     * transaction; any other value writes nothing and logs nothing.
     */
    public static void insertCardTypes(List<CardTypeBean> cardTypeBeanList, int type) {
        if (cardTypeBeanList == null) {
            log.error("insertCardTypes cardTypeBeanList is null");
            return;
        }
        switch (type) {
            case 1:
                DaoDatabase.getMoneyCardDao().insertOrReplaceInTx(cardTypeBeanList);
                break;
            case 2:
                DaoDatabase.getActionCardDao().insertOrReplaceInTx(cardTypeBeanList);
                break;
            case 3:
                DaoDatabase.getRentCardDao().insertOrReplaceInTx(cardTypeBeanList);
                break;
            case 4:
                DaoDatabase.getPropertyCardDao().insertOrReplaceInTx(cardTypeBeanList);
                break;
            case 5:
                DaoDatabase.getPropertyWildCardDao().insertOrReplaceInTx(cardTypeBeanList);
                break;
        }

    }

    /**
     * Returns a raw List of CardTypeBean rows from the single table chosen by cardTypeKey, or null
     * when the key is outside 1 to 5; only the matching builder's query is ever run.
     */
    public static List findAllCardType(int cardTypeKey) {
        QueryBuilder<CardTypeBean> qbMoney = DaoDatabase.getMoneyCardDao().queryBuilder();
        QueryBuilder<CardTypeBean> qbAction = DaoDatabase.getActionCardDao().queryBuilder();
        QueryBuilder<CardTypeBean> qbRent = DaoDatabase.getRentCardDao().queryBuilder();
        QueryBuilder<CardTypeBean> qbProp = DaoDatabase.getPropertyCardDao().queryBuilder();
        QueryBuilder<CardTypeBean> qbWild = DaoDatabase.getPropertyWildCardDao().queryBuilder();

        List<CardTypeBean> list = null;

        switch (cardTypeKey) {

            case 1:
                list = qbMoney.build().list();
                break;
            case 2:
                list = qbAction.build().list();
                break;
            case 3:
                list = qbRent.build().list();
                break;
            case 4:
                list = qbProp.build().list();
                break;
            case 5:
                list = qbWild.build().list();
                break;
        }

        return list;
    }

    /**
     * cardTypeKey is the row key inside a table and cardType picks the table, so findCardType(7,
     * 3) looks up key 7 in the rent table. The method is package-private, reached here from
     * CardService.
     */
    static CardTypeBean findCardType(int cardTypeKey, int cardType) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<CardTypeBean> qbMoney = DaoDatabase.getMoneyCardDao().queryBuilder();
        QueryBuilder<CardTypeBean> qbAction = DaoDatabase.getActionCardDao().queryBuilder();
        QueryBuilder<CardTypeBean> qbRent = DaoDatabase.getRentCardDao().queryBuilder();
        QueryBuilder<CardTypeBean> qbProp = DaoDatabase.getPropertyCardDao().queryBuilder();
        QueryBuilder<CardTypeBean> qbWild = DaoDatabase.getPropertyWildCardDao().queryBuilder();

        Query<CardTypeBean> query = null;
        CardTypeBean cardTypeBean = null;
        switch (cardType) {
            case 1:
                query = qbMoney.where(MoneyCardDao.Properties.key.eq("?")).build();
                break;
            case 2:
                query = qbAction.where(ActionCardDao.Properties.key.eq("?")).build();
                break;
            case 3:
                query = qbRent.where(RentCardDao.Properties.key.eq("?")).build();
                break;
            case 4:
                query = qbProp.where(PropertyCardDao.Properties.key.eq("?")).build();
                break;
            case 5:
                query = qbWild.where(PropertyWildCardDao.Properties.key.eq("?")).build();
                break;
        }
        // query stays null for a cardType outside 1 to 5, so the method then returns null without
        // touching the database.
        if (query != null) {
            query.setParameter(0, cardTypeKey);
            cardTypeBean = query.unique();
        }
        // Wildcard properties: key 1 holds the default property, key 2 the alternative one
        if (cardType == 5 && cardTypeBean != null) {
            // Only a found type-5 row gets the map, and only when it has at least one rent link;
            // otherwise its list is left as loaded.
            List<RentLinkBean> list = WildcardRentTypeService.findRentWildcardType(cardTypeBean.getKey());
            if (list != null && list.size() > 0) {
                // Key 1 always gets the row's default key; key 2 is set on each link whose
                // property key differs, so the last such link wins. For example, default 4 with
                // links 4, 9 gives {1=4, 2=9}; if every link equals the default, only key 1 is
                // present.
                HashMap<Integer, Integer> l = new HashMap<>();
                l.put(1, cardTypeBean.getDefaultKey());
                for (RentLinkBean r : list) {
                    log.info("r.getWildcardPropertyKey() " + r.getKey() + " r.getPropertyKey() " + r.getPropertyKey());
                    if (r.getPropertyKey() != cardTypeBean.getDefaultKey()) {
                        l.put(2, r.getPropertyKey());
                    }
                }
                cardTypeBean.setRentWildcardTypeBeanList(l);
            }

        }
        return cardTypeBean;
    }
}
