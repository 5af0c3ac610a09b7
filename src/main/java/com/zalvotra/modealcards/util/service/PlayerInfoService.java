/*
 * Inserts, updates and looks up player rows identified by the playerInfoId column; the lookup
 * clears the DaoSession first to read current data.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.util.bean.PlayerInfoBean;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.dao.PlayerInfoDao;

import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerInfoService {

    private static Logger log = LoggerFactory.getLogger(PlayerInfoService.class);

    /**
     * Returns the row id that insertOrReplace reports, or 0 when the bean is null.
     */
    public static long insertPlayer(PlayerInfoBean playerInfoBean) {
        long ret = 0;
        if (playerInfoBean == null) {
            log.error("insertPlayerInfo player is null");
            return ret;
        }
        ret = DaoDatabase.getPlayerInfoDao().insertOrReplace(playerInfoBean);
        return ret;
    }

    public static void updatePlayer(PlayerInfoBean playerInfoBean) {
        if (playerInfoBean == null) {
            log.error("updatePlayerInfo invalid param");
            return;
        }
        // The single placeholder in "playerInfoId =?" is bound to getPlayerId(), so that getter
        // must hold the stored playerInfoId value for the right row to match.
        StringBuilder where = new StringBuilder();
        where.append(PlayerInfoDao.Properties.playerInfoId.columnName).append(" =?");
        DaoDatabase.getPlayerInfoDao().updateModified(playerInfoBean, where.toString(), new String[]{playerInfoBean.getPlayerId()});
        where.delete(0, where.length());
    }

    /**
     * Returns null when no row has this id; greenDAO's unique() throws if several rows share it.
     */
    public static PlayerInfoBean findPlayer(String id) {
        DaoDatabase.getDaoSession().clear();
        QueryBuilder<PlayerInfoBean> qb = DaoDatabase.getPlayerInfoDao().queryBuilder();
        PlayerInfoBean playerInfoBean = qb.where(PlayerInfoDao.Properties.playerInfoId.eq(id)).build().unique();
        return playerInfoBean;
    }
}
