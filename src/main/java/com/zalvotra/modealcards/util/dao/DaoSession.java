/*
 * Builds one greenDAO session over a single Database, holding a cloned DaoConfig and a DAO for
 * each of eighteen tables. The constructor copies each shared config from the map it is given,
 * gives the copy its own identity scope of the requested type, then builds each DAO on that copy
 * with this session as owner and registers it under an entity class. Callers reach tables through
 * the typed getters, and clear() empties every identity scope so later loads read rows from the
 * database again. Several DAOs share one entity class (CardTypeBean, RentLinkBean), so those
 * tables are told apart by the DAO used, not by the bean type.
 */
package com.zalvotra.modealcards.util.dao;

import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.CardFileNameBean;
import com.zalvotra.modealcards.util.bean.CardTypeBean;
import com.zalvotra.modealcards.util.bean.PendingSequenceCodeBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.bean.PlayerInfoBean;
import com.zalvotra.modealcards.util.bean.RentLinkBean;
import com.zalvotra.modealcards.util.bean.RentPropertySetBean;
import com.zalvotra.modealcards.util.bean.SaveRecordBean;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.bean.SequenceCodeBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session config copies, one per DAO; each carries the identity scope that caches entities
     * this session has loaded, so two sessions built from the same map never share cached objects.
     */
    private final DaoConfig actionCardDaoConfig;
    private final DaoConfig cardDaoConfig;
    private final DaoConfig cardFileNameDaoConfig;
    private final DaoConfig moneyCardDaoConfig;
    private final DaoConfig propertyCardDaoConfig;
    private final DaoConfig propertyWildCardDaoConfig;
    private final DaoConfig rentCardDaoConfig;
    private final DaoConfig rentPropertySetDaoConfig;
    private final DaoConfig wildcardRentTypeDaoConfig;
    private final DaoConfig playerCardDaoConfig;
    private final DaoConfig rentCardColorDaoConfig;
    private final DaoConfig playerDaoConfig;
    private final DaoConfig playerInfoDaoConfig;
    private final DaoConfig sequenceCodeDaoConfig;
    private final DaoConfig pendingSequenceCodeDaoConfig;
    private final DaoConfig savedNameDaoConfig;
    private final DaoConfig actionOptionDaoConfig;
    private final DaoConfig saveRecordDaoConfig;

    /**
     * One DAO per table, each built on the matching config above; they are final and created once
     * in the constructor, so every getter returns the same instance for the session's lifetime.
     */
    private final ActionCardDao actionCardDao;
    private final CardDao cardDao;
    private final CardFileNameDao cardFileNameDao;
    private final MoneyCardDao moneyCardDao;
    private final PropertyCardDao propertyCardDao;
    private final PropertyWildCardDao propertyWildCardDao;
    private final RentCardDao rentCardDao;
    private final RentPropertySetDao rentPropertySetDao;
    private final WildcardRentTypeDao wildcardRentTypeDao;
    private final PlayerCardDao playerCardDao;
    private final RentCardColorDao rentCardColorDao;
    private final PlayerDao playerDao;
    private final PlayerInfoDao playerInfoDao;
    private final SequenceCodeDao sequenceCodeDao;
    private final PendingSequenceCodeDao pendingSequenceCodeDao;
    private final SavedNameDao savedNameDao;
    private final ActionOptionDao actionOptionDao;
    private final SaveRecordDao saveRecordDao;

    /**
     * The map must hold an entry for every DAO class named below: a missing entry makes get()
     * return null and the clone() call throws, so the session cannot be built. The type argument
     * applies to all eighteen identity scopes alike.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The shared config is cloned before initIdentityScope so the scope is attached to this
        // session's copy only; scoping the map's instance directly would let every session built
        // from the same map share one cache.
        actionCardDaoConfig = daoConfigMap.get(ActionCardDao.class).clone();
        actionCardDaoConfig.initIdentityScope(type);

        cardDaoConfig = daoConfigMap.get(CardDao.class).clone();
        cardDaoConfig.initIdentityScope(type);

        cardFileNameDaoConfig = daoConfigMap.get(CardFileNameDao.class).clone();
        cardFileNameDaoConfig.initIdentityScope(type);

        moneyCardDaoConfig = daoConfigMap.get(MoneyCardDao.class).clone();
        moneyCardDaoConfig.initIdentityScope(type);

        propertyCardDaoConfig = daoConfigMap.get(PropertyCardDao.class).clone();
        propertyCardDaoConfig.initIdentityScope(type);

        propertyWildCardDaoConfig = daoConfigMap.get(PropertyWildCardDao.class).clone();
        propertyWildCardDaoConfig.initIdentityScope(type);

        rentCardDaoConfig = daoConfigMap.get(RentCardDao.class).clone();
        rentCardDaoConfig.initIdentityScope(type);

        rentPropertySetDaoConfig = daoConfigMap.get(RentPropertySetDao.class).clone();
        rentPropertySetDaoConfig.initIdentityScope(type);

        wildcardRentTypeDaoConfig = daoConfigMap.get(WildcardRentTypeDao.class).clone();
        wildcardRentTypeDaoConfig.initIdentityScope(type);

        playerCardDaoConfig = daoConfigMap.get(PlayerCardDao.class).clone();
        playerCardDaoConfig.initIdentityScope(type);

        rentCardColorDaoConfig = daoConfigMap.get(RentCardColorDao.class).clone();
        rentCardColorDaoConfig.initIdentityScope(type);

        playerDaoConfig = daoConfigMap.get(PlayerDao.class).clone();
        playerDaoConfig.initIdentityScope(type);

        playerInfoDaoConfig = daoConfigMap.get(PlayerInfoDao.class).clone();
        playerInfoDaoConfig.initIdentityScope(type);

        sequenceCodeDaoConfig = daoConfigMap.get(SequenceCodeDao.class).clone();
        sequenceCodeDaoConfig.initIdentityScope(type);

        pendingSequenceCodeDaoConfig = daoConfigMap.get(PendingSequenceCodeDao.class).clone();
        pendingSequenceCodeDaoConfig.initIdentityScope(type);

        savedNameDaoConfig = daoConfigMap.get(SavedNameDao.class).clone();
        savedNameDaoConfig.initIdentityScope(type);

        actionOptionDaoConfig = daoConfigMap.get(ActionOptionDao.class).clone();
        actionOptionDaoConfig.initIdentityScope(type);

        saveRecordDaoConfig = daoConfigMap.get(SaveRecordDao.class).clone();
        saveRecordDaoConfig.initIdentityScope(type);

        // DAOs are created only after all configs are scoped, because each DAO reads its identity
        // scope from the config it is handed at construction.
        actionCardDao = new ActionCardDao(actionCardDaoConfig, this);
        // registerDao keys the session's lookup map by entity class, so each later registration
        // under CardTypeBean replaces the earlier one; session-level calls that pick a DAO from an
        // entity's class reach only the last one registered, and code that needs a particular card
        // table should use that table's getter.
        registerDao(CardTypeBean.class, actionCardDao);

        cardDao = new CardDao(cardDaoConfig, this);
        registerDao(CardBean.class, cardDao);

        cardFileNameDao = new CardFileNameDao(cardFileNameDaoConfig, this);
        registerDao(CardFileNameBean.class, cardFileNameDao);

        moneyCardDao = new MoneyCardDao(moneyCardDaoConfig, this);
        // Same entity class as the action card table; this registration replaces the previous
        // CardTypeBean entry.
        registerDao(CardTypeBean.class, moneyCardDao);

        propertyCardDao = new PropertyCardDao(propertyCardDaoConfig, this);
        registerDao(CardTypeBean.class, propertyCardDao);

        propertyWildCardDao = new PropertyWildCardDao(propertyWildCardDaoConfig, this);
        registerDao(CardTypeBean.class, propertyWildCardDao);

        rentCardDao = new RentCardDao(rentCardDaoConfig, this);
        // Last registration under CardTypeBean, so session-level lookups by that class resolve to
        // the rent card table.
        registerDao(CardTypeBean.class, rentCardDao);

        rentPropertySetDao = new RentPropertySetDao(rentPropertySetDaoConfig, this);
        registerDao(RentPropertySetBean.class, rentPropertySetDao);

        wildcardRentTypeDao = new WildcardRentTypeDao(wildcardRentTypeDaoConfig, this);
        // First of two DAOs registered under RentLinkBean; the registration for the rent card
        // color table below replaces it.
        registerDao(RentLinkBean.class, wildcardRentTypeDao);

        playerCardDao = new PlayerCardDao(playerCardDaoConfig, this);
        registerDao(PlayerCardBean.class, playerCardDao);

        rentCardColorDao = new RentCardColorDao(rentCardColorDaoConfig, this);
        // Replaces the RentLinkBean entry made for the wildcard rent type table, so lookups by
        // that class reach this DAO.
        registerDao(RentLinkBean.class, rentCardColorDao);

        playerDao = new PlayerDao(playerDaoConfig, this);
        // The player entity comes from the comm.bean package rather than util.bean like the other
        // beans here, so changes to that class affect this table's mapping.
        registerDao(Player.class, playerDao);

        playerInfoDao = new PlayerInfoDao(playerInfoDaoConfig, this);
        registerDao(PlayerInfoBean.class, playerInfoDao);

        sequenceCodeDao = new SequenceCodeDao(sequenceCodeDaoConfig, this);
        registerDao(SequenceCodeBean.class, sequenceCodeDao);

        // Registered under its own bean class; its key is a composite string built from two
        // columns, not a row id.
        pendingSequenceCodeDao = new PendingSequenceCodeDao(pendingSequenceCodeDaoConfig, this);
        registerDao(PendingSequenceCodeBean.class, pendingSequenceCodeDao);

        savedNameDao = new SavedNameDao(savedNameDaoConfig, this);
        registerDao(SavedNameBean.class, savedNameDao);

        actionOptionDao = new ActionOptionDao(actionOptionDaoConfig, this);
        registerDao(ActionOptionBean.class, actionOptionDao);

        saveRecordDao = new SaveRecordDao(saveRecordDaoConfig, this);
        registerDao(SaveRecordBean.class, saveRecordDao);
    }
    
    /**
     * Empties the cache of every DAO so the next load of any row builds a fresh object from the
     * database, for example after rows were changed by raw SQL outside the DAOs. It relies on each
     * config having an identity scope, which initIdentityScope creates only for a scope type other
     * than None.
     */
    public void clear() {
        actionCardDaoConfig.getIdentityScope().clear();
        cardDaoConfig.getIdentityScope().clear();
        cardFileNameDaoConfig.getIdentityScope().clear();
        moneyCardDaoConfig.getIdentityScope().clear();
        propertyCardDaoConfig.getIdentityScope().clear();
        propertyWildCardDaoConfig.getIdentityScope().clear();
        rentCardDaoConfig.getIdentityScope().clear();
        rentPropertySetDaoConfig.getIdentityScope().clear();
        wildcardRentTypeDaoConfig.getIdentityScope().clear();
        playerCardDaoConfig.getIdentityScope().clear();
        rentCardColorDaoConfig.getIdentityScope().clear();
        playerDaoConfig.getIdentityScope().clear();
        playerInfoDaoConfig.getIdentityScope().clear();
        sequenceCodeDaoConfig.getIdentityScope().clear();
        pendingSequenceCodeDaoConfig.getIdentityScope().clear();
        savedNameDaoConfig.getIdentityScope().clear();
        actionOptionDaoConfig.getIdentityScope().clear();
        saveRecordDaoConfig.getIdentityScope().clear();
    }

    /**
     * Config getters return the session's scoped copies, not the entries of the map passed to the
     * constructor, so changes made through them affect only this session.
     */
    public DaoConfig getActionCardDaoConfig() {
        return actionCardDaoConfig;
    }

    public DaoConfig getCardDaoConfig() {
        return cardDaoConfig;
    }

    public DaoConfig getCardFileNameDaoConfig() {
        return cardFileNameDaoConfig;
    }

    public DaoConfig getMoneyCardDaoConfig() {
        return moneyCardDaoConfig;
    }

    public DaoConfig getPropertyCardDaoConfig() {
        return propertyCardDaoConfig;
    }

    public DaoConfig getPropertyWildCardDaoConfig() {
        return propertyWildCardDaoConfig;
    }

    public DaoConfig getRentCardDaoConfig() {
        return rentCardDaoConfig;
    }

    public DaoConfig getRentPropertySetDaoConfig() {
        return rentPropertySetDaoConfig;
    }

    public DaoConfig getWildcardRentTypeDaoConfig() {
        return wildcardRentTypeDaoConfig;
    }

    public DaoConfig getPlayerCardDaoConfig() {
        return playerCardDaoConfig;
    }

    public DaoConfig getRentCardColorDaoConfig() {
        return rentCardColorDaoConfig;
    }

    public DaoConfig getPlayerDaoConfig() {
        return playerDaoConfig;
    }

    public DaoConfig getPlayerInfoDaoConfig() {
        return playerInfoDaoConfig;
    }

    public DaoConfig getSequenceCodeDaoConfig() {
        return sequenceCodeDaoConfig;
    }

    public DaoConfig getPendingSequenceCodeDaoConfig() {
        return pendingSequenceCodeDaoConfig;
    }

    public DaoConfig getSavedNameDaoConfig() {
        return savedNameDaoConfig;
    }

    public DaoConfig getActionOptionDaoConfig() {
        return actionOptionDaoConfig;
    }

    public DaoConfig getSaveRecordDaoConfig() {
        return saveRecordDaoConfig;
    }

    /**
     * DAO getters return the instances built in the constructor; this is how callers should reach
     * a specific card or rent table, since the shared entity classes make lookups by class
     * ambiguous.
     */
    public ActionCardDao getActionCardDao() {
        return actionCardDao;
    }

    public CardDao getCardDao() {
        return cardDao;
    }

    public CardFileNameDao getCardFileNameDao() {
        return cardFileNameDao;
    }

    public MoneyCardDao getMoneyCardDao() {
        return moneyCardDao;
    }

    public PropertyCardDao getPropertyCardDao() {
        return propertyCardDao;
    }

    public PropertyWildCardDao getPropertyWildCardDao() {
        return propertyWildCardDao;
    }

    public RentCardDao getRentCardDao() {
        return rentCardDao;
    }

    public RentPropertySetDao getRentPropertySetDao() {
        return rentPropertySetDao;
    }

    public WildcardRentTypeDao getWildcardRentTypeDao() {
        return wildcardRentTypeDao;
    }

    public PlayerCardDao getPlayerCardDao() {
        return playerCardDao;
    }

    public RentCardColorDao getRentCardColorDao() {
        return rentCardColorDao;
    }

    public PlayerDao getPlayerDao() {
        return playerDao;
    }

    public PlayerInfoDao getPlayerInfoDao() {
        return playerInfoDao;
    }

    public SequenceCodeDao getSequenceCodeDao() {
        return sequenceCodeDao;
    }

    public PendingSequenceCodeDao getPendingSequenceCodeDao() {
        return pendingSequenceCodeDao;
    }

    public SavedNameDao getSavedNameDao() {
        return savedNameDao;
    }

    public ActionOptionDao getActionOptionDao() {
        return actionOptionDao;
    }

    public SaveRecordDao getSaveRecordDao() {
        return saveRecordDao;
    }

}
