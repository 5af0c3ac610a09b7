/*
 * Saves cards and reads them back, either every card keyed by its card key or one card with its
 * type details attached from CardTypeService. Both reads clear the DaoSession first, so they load
 * current database rows.
 */
package com.zalvotra.modealcards.util.service;

import android.util.SparseArray;

import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.CardTypeBean;
import com.zalvotra.modealcards.util.dao.CardDao;
import com.zalvotra.modealcards.util.dao.DaoDatabase;

import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardService {

    private static Logger log = LoggerFactory.getLogger(CardService.class);

    public CardService() {

    }

    public static void insertCard(List<CardBean> cardBeanList) {
        if (cardBeanList == null) {
            log.error("insertCard cardBeanList is null");
            return;
        }
        DaoDatabase.getCardDao().insertOrReplaceInTx(cardBeanList);
    }

    /**
     * Each card is stored as a clone under getKey(); if two rows share a key, the later put
     * overwrites the earlier one.
     */
    public static SparseArray<CardBean> findAllCards() {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<CardBean> qb = DaoDatabase.getCardDao().queryBuilder();
        SparseArray<CardBean> cardBeanSparseArray = new SparseArray<>();

        List<CardBean> cardBeanList = qb.build().list();
        for (CardBean b : cardBeanList) {
            cardBeanSparseArray.put(b.getKey(), (CardBean) b.clone());
        }

        return cardBeanSparseArray;
    }

    /**
     * Loads the card by key, then asks CardTypeService.findCardType for its details, passing
     * getTypeCardKey() as the row key and getType() as the table selector. A missing card returns
     * null. A missing type returns the card without a type bean; both cases are logged.
     */
    public static CardBean findCard(int cardKey) {DaoDatabase.getDaoSession().clear();//to prevent caching data
        QueryBuilder<CardBean> qb = DaoDatabase.getCardDao().queryBuilder();
        Query<CardBean> query = qb.where(CardDao.Properties.key.eq("?")).build();
        query.setParameter(0, cardKey);

        CardBean cardBean = query.unique();
        if (cardBean != null) {
            CardTypeBean ctb = CardTypeService.findCardType(cardBean.getTypeCardKey(), cardBean.getType());
            if (ctb != null)
                cardBean.setCardTypeBean((CardTypeBean) ctb.clone());
            else
                log.error("card bean type is not found");
        } else log.error("card bean is not found");

        return cardBean;
    }
}
