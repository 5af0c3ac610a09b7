/*
 * Reads and writes player-card rows through greenDAO's PlayerCardDao, and works out property-set
 * facts from those rows. Most lookups first clear the shared DaoSession, then filter on
 * playerPosition, playerType and card fields. The property lookups always filter on playerType 5.
 * The set checks combine the rows of one property position with CardService, CardTypeService and
 * RentPropertySetService. findPropertyIsFullSet compares a row count with a set size, and the
 * position-list, count and rent methods all build on it. The class keeps no state besides its
 * logger.
 */
package com.zalvotra.modealcards.util.service;

import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.CardTypeBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.bean.RentPropertySetBean;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.dao.PlayerCardDao;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static members, so every call goes through the shared DaoDatabase accessors and no
 * instance is ever needed.
 */
public class PlayerCardService {
	private static Logger log = LoggerFactory.getLogger(PlayerCardService.class);
	
	/**
	 * Writes the whole list in one transaction with insertOrReplaceInTx, so a bean whose primary
	 * key already exists replaces that row instead of failing. A null list is only logged, and
	 * nothing is written.
	 */
	public static void insertPlayerCard(List<PlayerCardBean> cardBeanList) {
		if (cardBeanList == null) {
			log.error("insertPlayerCard cardBeanList is null");
			return;
		}
		DaoDatabase.getPlayerCardDao().insertOrReplaceInTx(cardBeanList);
	}
	
	/**
	 * Picks the row to change by its cardKey column. The clause is built from the DAO's column
	 * name plus a "=?" slot, and the bean's card key is bound as its only argument. A null bean is
	 * logged and ignored.
	 */
	public static void updatePlayerCard(PlayerCardBean cardBean) {
		if (cardBean == null) {
			log.error("insertPlayerCard invalid param");
			return;
		}
		StringBuilder condition = new StringBuilder();
		condition.append(PlayerCardDao.Properties.cardKey.columnName).append(" =?");
		
		DaoDatabase.getPlayerCardDao().updateModified(cardBean, condition.toString(), new String[] { String.valueOf(cardBean.getCardKey()) });
		condition.delete(0, condition.length());
	}
	
	public static void deleteAllPlayerCard() {
		DaoDatabase.getPlayerCardDao().deleteAll();
	}

	/**
	 * Finds one row by card key, position and player type. For player types 1 and 2 the position
	 * is forced to 0. For example, (key 10, position 3, type 2) searches position 0, while (key
	 * 10, position 3, type 4) searches position 3. unique() returns null when nothing matches, and
	 * greenDAO throws if more than one row matches.
	 */
	public static PlayerCardBean findPlayerCard(int key, int playerPosition, int playerType) {
		// Clearing the session drops its cached entities, so the query builds objects from the
		// current database rows instead of handing back instances held in memory.
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		int i = 0;
		if (playerType == 1 || playerType == 2 ) {
			i = 0;
		}else {
			i = playerPosition;
		}
		return qb.where(PlayerCardDao.Properties.cardKey.eq(key), 
				PlayerCardDao.Properties.playerPosition.eq(i), 
				PlayerCardDao.Properties.playerType.eq(playerType)).build().unique();
	}
	
	/**
	 * Same single-row lookup without the player-type filter. A card key that occurs at one
	 * position under two player types makes unique() throw.
	 */
	public static PlayerCardBean findPlayerCardByKeyAndPlayerPosition(int key, int playerPosition) {
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		return qb.where(PlayerCardDao.Properties.cardKey.eq(key), PlayerCardDao.Properties.playerPosition.eq(playerPosition)).build().unique();
	}
	
	/**
	 * Returns every row of one position and player type, sorted by number ascending.
	 */
	public static List<PlayerCardBean> findPlayerCard(int playerPosition, int playerType) {
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		return qb.where(PlayerCardDao.Properties.playerPosition.eq(playerPosition), 
				PlayerCardDao.Properties.playerType.eq(playerType))
				.orderAsc(PlayerCardDao.Properties.number).build().list();
	}

	/**
	 * Sorting by number descending and taking one row yields the highest-numbered row for that
	 * position and type, or null when there is none.
	 */
	public static PlayerCardBean findLastPlayerCard(int playerPosition, int playerType) {
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		return qb.where(PlayerCardDao.Properties.playerPosition.eq(playerPosition), 
				PlayerCardDao.Properties.playerType.eq(playerType))
				.orderDesc(PlayerCardDao.Properties.number).limit(1).build().unique();
	}
	
	/**
	 * Runs the same query as findPlayerCard(position, type) and keeps only the card keys, in the
	 * same ascending number order. No match gives an empty list, never null.
	 */
	public static List<Integer> findKeyOfPlayerCard(int playerPosition, int playerType){
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		List<PlayerCardBean> list = qb.where(PlayerCardDao.Properties.playerPosition.eq(playerPosition), 
				PlayerCardDao.Properties.playerType.eq(playerType))
				.orderAsc(PlayerCardDao.Properties.number).build().list();
		
		List<Integer> result = new ArrayList<Integer>();
		if (list != null && list.size() > 0) {
			for (PlayerCardBean p : list) {
				result.add(p.getCardKey());
			}
		}
		return result;
	}
	
	/**
	 * Lists the rows of one player type across all positions, sorted by number.
	 */
	public static List<PlayerCardBean> findPlayerCard(int playerType) {
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		return qb.where(PlayerCardDao.Properties.playerType.eq(playerType))
				.orderAsc(PlayerCardDao.Properties.number).build().list();
	}
	
	/**
	 * Sums the money value from the card type of each playerType 4 row at the position, looking up
	 * each card through CardService. A key with no card found adds nothing. For example, rows
	 * whose cards carry money values 1, 2 and 5 give 8, and no rows give 0.
	 */
	public static int findTotalMoneyValue(int playerPosition) {
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		int total = 0;
		List<PlayerCardBean> cardBean = qb.where(PlayerCardDao.Properties.playerPosition.eq(playerPosition), 
				PlayerCardDao.Properties.playerType.eq(4)).build().list();
		if (cardBean != null) {
			for (PlayerCardBean pcb : cardBean) {
				CardBean cb = CardService.findCard(pcb.getCardKey());
				if (cb != null) {
					total = total + cb.getCardTypeBean().getMoneyValue();
					log.info("findTotalMoneyValue MoneyValue "+cb.getCardTypeBean().getMoneyValue()+" total "+total);
				}
			}
			// The fetched list is local, so emptying it after the sum affects no caller.
			cardBean.clear();
		}
		return total;
	}

	/**
	 * Same sum over the position's playerType 5 rows, leaving out cardType 5 with cardTypeKey 8.
	 * The rows come from findPropertyByPropertyPositionWithOutWildCardProp, which never returns
	 * null.
	 */
	public static int findTotalPropertyValue(int playerPosition) {
		int total = 0;
		List<PlayerCardBean> cardBean = findPropertyByPropertyPositionWithOutWildCardProp(playerPosition);
		if (cardBean != null) {
			for (PlayerCardBean pcb : cardBean) {
				CardBean cb = CardService.findCard(pcb.getCardKey());
				if (cb != null) {
					total = total + cb.getCardTypeBean().getMoneyValue();
					log.info("findTotalPropertyValue MoneyValue "+cb.getCardTypeBean().getMoneyValue()+" total "+total);
				}
			}
			cardBean.clear();
		}
		return total;
	}

	/**
	 * Runs the same query as findLastPlayerCard: the highest-numbered row for the position and
	 * type, or null.
	 */
	public static PlayerCardBean findPlayerCardLastIndexNumber(int playerPosition, int playerType) {
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		return qb.where(PlayerCardDao.Properties.playerPosition.eq(playerPosition), 
				PlayerCardDao.Properties.playerType.eq(playerType))
				.orderDesc(PlayerCardDao.Properties.number).limit(1).build().unique();
	}
	
	/**
	 * The condition takes the string "?" only to create a parameter slot, and setParameter(0, key)
	 * binds the real key before the query runs. The match spans every position and type, so a key
	 * stored in two rows makes unique() throw.
	 */
	public static PlayerCardBean findPlayerCardByKey(int key){
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		Query<PlayerCardBean> query = qb.where(PlayerCardDao.Properties.cardKey.eq("?")).build();
		query.setParameter(0, key);
		return query.unique();
	}
	
	/**
	 * Lists the rows at one position for every player type, in no set order.
	 */
	public static List<PlayerCardBean> findPlayerCardByPlayerPosition(int playerPosition){
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		Query<PlayerCardBean> query = qb.where(PlayerCardDao.Properties.playerPosition.eq("?")).build();
		query.setParameter(0, playerPosition);
		return query.list();
	}
	
	/**
	 * Parameters are bound in the order the conditions were given: index 0 is number and index 1
	 * is playerType. The match spans every position, so two rows with the same number and type
	 * make unique() throw.
	 */
	public static PlayerCardBean findPlayerCardByNumberAndType(int indexNumber, int playerType){
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		Query<PlayerCardBean> query = qb.where(PlayerCardDao.Properties.number.eq("?"), PlayerCardDao.Properties.playerType.eq("?")).build();
		query.setParameter(0, indexNumber);
		query.setParameter(1, playerType);
		return query.unique();
	}
	
	/**
	 * Narrows one position and player type down to a given cardType and cardTypeKey. Parameter
	 * indexes 0 to 3 follow the order of the four conditions.
	 */
	public static List<PlayerCardBean> findPlayerCardByTypeAndTypeKey(int playerPosition, int playerType, int cardType, int cardTypeKey){
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		Query<PlayerCardBean> query = qb.where(PlayerCardDao.Properties.playerPosition.eq("?"),
				PlayerCardDao.Properties.playerType.eq("?"),
				PlayerCardDao.Properties.cardType.eq("?"), 
				PlayerCardDao.Properties.cardTypeKey.eq("?")).build();
		query.setParameter(0, playerPosition);
		query.setParameter(1, playerType);
		query.setParameter(2, cardType);
		query.setParameter(3, cardTypeKey);
		return query.list();
	}
	
	/**
	 * Returns the position's playerType 5 rows sorted by propertyPosition, so rows that share a
	 * property position come out next to each other.
	 */
	public static List<PlayerCardBean> findProperties(int playerPosition){
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		Query<PlayerCardBean> query = qb.where(PlayerCardDao.Properties.playerPosition.eq("?"),
				PlayerCardDao.Properties.playerType.eq("?")).orderAsc(PlayerCardDao.Properties.propertyPosition).build();
		query.setParameter(0, playerPosition);
		query.setParameter(1, 5);
		return query.list();		
	}
	
    /**
     * Counts the position's property rows twice: once without cardType 5 / cardTypeKey 8 rows, and
     * once for those rows alone. Both branches give true exactly when the first count is zero, so
     * the second count only reaches the log. For example, counts 0 and 2 give true, 0 and 0 give
     * true, and 1 and 2 give false.
     */
    public static boolean findNoPropertiesMultiWildcardOnly(int playerPosition) {
        boolean isWildcard = false;

        DaoDatabase.getDaoSession().clear();
        QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
        Query<PlayerCardBean> query = qb.where(PlayerCardDao.Properties.playerPosition.eq("?"),
                PlayerCardDao.Properties.playerType.eq("?"),
                PlayerCardDao.Properties.cardType.eq("?"),
                PlayerCardDao.Properties.cardTypeKey.eq("?")).orderAsc(PlayerCardDao.Properties.propertyPosition).build();
        // Binds playerType 5, cardType 5 and cardTypeKey 8, in the order of the four conditions.
        query.setParameter(0, playerPosition);
        query.setParameter(1, 5);
        query.setParameter(2, 5);
        query.setParameter(3, 8);


        List<PlayerCardBean> prop =findPropertyByPropertyPositionWithOutWildCardProp(playerPosition);
        log.info("PropertyWithOutWildCardProp " + prop.size());
        List<PlayerCardBean> propW = query.list();
        log.info("WildCardProp " + propW.size());
        if (prop.size() == 0 && propW.size() > 0 ){
        	isWildcard = true;
		}else {
			if (prop.size() == 0)
				isWildcard = true;
		}
        return isWildcard;
    }

    /**
     * Takes findProperties's rows, still in propertyPosition order, and adds a clone of each row
     * except those with cardType 5 and cardTypeKey 8. An empty input gives an empty list.
     */
    public static List<PlayerCardBean> findPropertyByPropertyPositionWithOutWildCardProp(int playerPosition){
    	List<PlayerCardBean> listFinal = new ArrayList<>();
		List<PlayerCardBean> listProp = findProperties(playerPosition);
		for (PlayerCardBean b: listProp){
			if (b.getCardType() == 5 && b.getCardTypeKey() == 8){
				log.info("this wildcardprop not included");
				continue;
			}else {
				listFinal.add((PlayerCardBean) b.clone());
			}
		}
		return listFinal;
	}

	/**
	 * Returns one player's rows for one property position, sorted by number. The set and rent
	 * checks below count this group.
	 */
	public static List<PlayerCardBean> findPropertyByPropertyPosition(int playerPosition, int propertyPosition){
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		Query<PlayerCardBean> query = qb.where(PlayerCardDao.Properties.playerPosition.eq("?"),
				PlayerCardDao.Properties.playerType.eq("?"), PlayerCardDao.Properties.propertyPosition.eq("?"))
				.orderAsc(PlayerCardDao.Properties.number).build();
		query.setParameter(0, playerPosition);
		query.setParameter(1, 5);
		query.setParameter(2,propertyPosition);

		return  query.list();
	}

	/**
	 * Returns every row in the table for every player, sorted by cardType.
	 */
	public static List<PlayerCardBean> findAllCards(){
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		Query<PlayerCardBean> query = qb.orderAsc(PlayerCardDao.Properties.cardType).build();
		return  query.list();
	}
	
	/**
	 * Decides whether a property position holds a complete set. Rows with cardType 2 and
	 * cardTypeKey 6 or 9 are left out of the count. The first remaining row whose key is neither
	 * 105 nor 106 sets the rent type, and RentPropertySetService gives the set size. For example,
	 * 3 rows with one cardType 2 / key 6 row leave 2: a set size of 2 gives true, and a set size
	 * of 3 gives false.
	 */
	public static boolean findPropertyIsFullSet(int playerPosition, int propertyPosition){
		boolean isFullSet = false;
		//total has no house
		List<PlayerCardBean> cardBean = new ArrayList<PlayerCardBean>();
		
		List<PlayerCardBean> propList = findPropertyByPropertyPosition(playerPosition, propertyPosition);
		
		for (PlayerCardBean b: propList){
			log.info("playerPosition "+playerPosition+" propertyPosition "+propertyPosition+" cardKey "+b.getCardKey());
			if (b.getCardType() == 2 && 
					(b.getCardTypeKey() == 6 || b.getCardTypeKey() == 9)){
				log.info("have house/hotel");
				continue;
			}else{
				cardBean.add((PlayerCardBean) b.clone());
			}
		}
		
		
		log.info("cardBean.size() "+cardBean.size());
		if (cardBean.size() > 0){
			
			//look for rent property set record
			int totalFullSet = 0;
			PlayerCardBean bean = null;
			for (PlayerCardBean b: cardBean){
				if (b.getCardKey() != 105 &&
						b.getCardKey() != 106){
					bean = (PlayerCardBean) b.clone();
					break;
				}
			}
			
			// When every counted row has key 105 or 106, no bean is picked, so totalFullSet stays
			// 0 and the result is false whatever the count.
			if (bean != null){
				CardBean cb = CardService.findCard(bean.getCardKey());
				if (cb != null && cb.getCardTypeBean() != null){
					int rentTypeKey = 0;
					// A cardType 5 row takes its rent type from the card type found by its
					// selected key with 4 as the second argument, not from its own card's type. If
					// no card type is found, the rent type stays 0.
					if (bean.getCardType() == 5){
						CardTypeBean b = CardTypeService.findCardType(bean.getCardSelectedKey(), 4);
						if (b != null)
							rentTypeKey = b.getRentTypeKey();
					}else{
						rentTypeKey = cb.getCardTypeBean().getRentTypeKey();
					}
					
					log.info("Key "+bean.getCardKey()+" rentTypeKey "+rentTypeKey);
					// A rent type of 0 skips the set-size lookup. totalFullSet then stays 0, which
					// makes the result false.
					if (rentTypeKey != 0)
						totalFullSet = RentPropertySetService.findTotalRentPropertySet(rentTypeKey);
					
				}
			}
			
			log.info("cardBean.size() "+cardBean.size()+" totalFullSet "+ totalFullSet);
			if (totalFullSet > 0){
				if (cardBean.size() >= totalFullSet)
					isFullSet = true;
			}
			
		}
		log.info("isFullSet "+isFullSet);
		return isFullSet;
	}
	
	/**
	 * Counts rows and picks the rent type the same way as findPropertyIsFullSet, then reads the
	 * rent record from RentPropertySetService: the full-set record when the set is complete,
	 * otherwise the record for the counted size. A full set adds 3 for a cardType 2 / key 6 row
	 * and 4 for a key 9 row. For example, a full-set rent of 8 with both rows gives 15. No counted
	 * rows, or no record found, gives 0.
	 */
	public static int findPropertyRentCharge(int playerPosition, int propertyPosition){
		int totalCharge = 0;
		boolean isFullSet = false;
		//total has no house
		List<PlayerCardBean> cardBean = new ArrayList<PlayerCardBean>();
		
		List<PlayerCardBean> propList = findPropertyByPropertyPosition(playerPosition, propertyPosition);
		
		for (PlayerCardBean b: propList){
			if (b.getCardType() == 2 && 
					(b.getCardTypeKey() == 6 || b.getCardTypeKey() == 9)){
				log.info("have house/hotel");
				continue;
				
			}else{
				cardBean.add((PlayerCardBean) b.clone());
			}
		}
		
		
		if (cardBean.size() > 0){
			
			//look for rent property set record
			int totalFullSet = 0;
			PlayerCardBean bean = null;
			for (PlayerCardBean b: cardBean){
				if (b.getCardKey() != 105 &&
						b.getCardKey() != 106){
					bean = (PlayerCardBean) b.clone();
					break;
				}
			}
			
			// Declared outside the lookup so the rent-record query below can use it. If no bean or
			// card was found it stays 0, and 0 is still passed to findRentPropertySet.
			int rentTypeKey = 0;
			if (bean != null){
				CardBean cb = CardService.findCard(bean.getCardKey());
				if (cb != null && cb.getCardTypeBean() != null){
					if (bean.getCardType() == 5){
						CardTypeBean b = CardTypeService.findCardType(bean.getCardSelectedKey(), 4);
						if (b != null)
							rentTypeKey = b.getRentTypeKey();
					}else{
						rentTypeKey = cb.getCardTypeBean().getRentTypeKey();
					}
					
					log.info("Key "+bean.getCardKey()+" rentTypeKey "+rentTypeKey);
					if (rentTypeKey != 0)
						totalFullSet = RentPropertySetService.findTotalRentPropertySet(rentTypeKey);
					
				}
			}
			
			log.info("cardBean.size() "+cardBean.size()+" totalFullSet "+totalFullSet);
			if (totalFullSet > 0 && cardBean.size() >= totalFullSet){
				isFullSet = true;
			}
			
			
			RentPropertySetBean rp;
			if (isFullSet){
				rp = RentPropertySetService.findFullRentPropertySet(rentTypeKey);
			}
			else {
				rp = RentPropertySetService.findRentPropertySet(rentTypeKey, cardBean.size());
			}
			
			if (rp != null){
				totalCharge = rp.getMoneyValue();
			}
			
			// a full set earns extra rent for a house and for a hotel
			if (isFullSet){
				boolean isHouse = findPropertyWithHouse(playerPosition, propertyPosition);
				log.info("isHouse "+isHouse);
				if (isHouse)
					totalCharge = totalCharge + 3;
				boolean isHotel = findPropertyWithHotel(playerPosition, propertyPosition);
				log.info("isHotel "+ isHotel);
				if (isHotel)
					totalCharge = totalCharge + 4;
			}
			
		}
		log.info("totalCharge "+totalCharge);
		return totalCharge;
	}

	/**
	 * Counts the complete sets among the position's property rows. findListOfPropertyPosition
	 * sorts them by propertyPosition, so equal positions sit together and each position is checked
	 * once when its group starts. For example, positions 0, 0, 1, 1, 1 make two checks. Starting
	 * at -1 makes the first row always begin a group.
	 */
	public static int countFullSetProperties(int playerPosition) {
		int totalFullSet = 0;
		List<PlayerCardBean> cardBean = findListOfPropertyPosition(playerPosition);
		
		if (cardBean != null && cardBean.size() > 0){
			int propPosition = -1;
			for (PlayerCardBean b: cardBean){
				if (propPosition != b.getPropertyPosition()){
					boolean isFullSet = findPropertyIsFullSet(b.getPlayerPosition(), b.getPropertyPosition());
					if (isFullSet)
						totalFullSet++;
					propPosition = b.getPropertyPosition();
				}
			}
		}
		
		log.info("totalFullSet "+totalFullSet);
		
		return totalFullSet;
	}
	
	/**
	 * Returns true when the property position has at least one row with cardType 2 and cardTypeKey
	 * 6. findPropertyRentCharge adds 3 to a full set's rent on this result.
	 */
	private static boolean findPropertyWithHouse(int playerPosition, int propertyPosition){
		boolean isHouse = false;
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		Query<PlayerCardBean> query = qb.where(PlayerCardDao.Properties.playerPosition.eq("?"),
				PlayerCardDao.Properties.playerType.eq("?"), 
				PlayerCardDao.Properties.propertyPosition.eq("?"),
				PlayerCardDao.Properties.cardType.eq("?"),
				PlayerCardDao.Properties.cardTypeKey.eq("?"))
				.orderAsc(PlayerCardDao.Properties.number).build();
		query.setParameter(0, playerPosition);
		query.setParameter(1, 5);
		query.setParameter(2, propertyPosition);
		query.setParameter(3, 2);
		query.setParameter(4, 6);
		
		List<PlayerCardBean> cardBean = query.list();
		if (cardBean != null && cardBean.size() > 0){
			isHouse = true;
		}
		log.info("isHouse "+isHouse);
		return isHouse;
	}
	
	/**
	 * Returns the lowest-numbered cardType 2 / cardTypeKey 6 row at the property position, or
	 * null. Limit 1 keeps unique() from seeing more than one row.
	 */
	public static PlayerCardBean findPropertyBeanWithHouse(int playerPosition, int propertyPosition){
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		Query<PlayerCardBean> query = qb.where(PlayerCardDao.Properties.playerPosition.eq("?"),
				PlayerCardDao.Properties.playerType.eq("?"), 
				PlayerCardDao.Properties.propertyPosition.eq("?"),
				PlayerCardDao.Properties.cardType.eq("?"),
				PlayerCardDao.Properties.cardTypeKey.eq("?"))
				.orderAsc(PlayerCardDao.Properties.number).limit(1).build();
		query.setParameter(0, playerPosition);
		query.setParameter(1, 5);
		query.setParameter(2, propertyPosition);
		query.setParameter(3, 2);
		query.setParameter(4, 6);
		
		return query.unique();		
	}
	
	/**
	 * Collects each distinct property position that is not a complete set. The contains check
	 * skips positions already added. A complete position is never added, though, so it is checked
	 * again for each of its rows; the result is the same and only the work repeats.
	 */
	public static List<Integer> findNotFullPropertyPosition(int playerPosition){
		List<PlayerCardBean> cardBean= findListOfPropertyPosition(playerPosition);
		List<Integer> resultList = new ArrayList<Integer>();
		
		if (cardBean != null && cardBean.size() > 0){
			for (PlayerCardBean b: cardBean){
                if (resultList.contains(b.getPropertyPosition())) continue;
                boolean isFullSet = findPropertyIsFullSet(b.getPlayerPosition(), b.getPropertyPosition());
                if (!isFullSet){
                    resultList.add(b.getPropertyPosition());
                }
			}
		}
		log.info("findNotFullPropertyPosition resultList "+resultList.size());
		return resultList;
	}

	/**
	 * Same as findNotFullPropertyPosition, but also leaves out removePropPosition. For example,
	 * incomplete positions 0 and 2 with removePropPosition 2 give [0].
	 */
	public static List<Integer> findNotFullPropertyPosition2(int playerPosition, int removePropPosition){
		List<PlayerCardBean> cardBean= findListOfPropertyPosition(playerPosition);
		List<Integer> resultList = new ArrayList<Integer>();

		if (cardBean != null && cardBean.size() > 0){
			for (PlayerCardBean b: cardBean){
				if (resultList.contains(b.getPropertyPosition())) continue;
				boolean isFullSet = findPropertyIsFullSet(b.getPlayerPosition(), b.getPropertyPosition());
				if (!isFullSet && removePropPosition != b.getPropertyPosition()){
					resultList.add(b.getPropertyPosition());
				}
			}
		}
		log.info("findNotFullPropertyPosition resultList "+resultList.size());
		return resultList;
	}


	/**
	 * Returns complete positions that have no cardType 2 / cardTypeKey 6 row. It uses only rows
	 * whose selected key lies outside 5 to 6. The first loop keeps a clone of each row of every
	 * complete position, and the second loop's contains check then handles each position once.
	 */
	public static List<Integer> findFullPropertyPositionWithoutHouse(int playerPosition){
		List<PlayerCardBean> cardBean = findListOfPropertyPositionWithoutRailRoadAndUtility(playerPosition);
		List<PlayerCardBean> fullSetList = new ArrayList<PlayerCardBean>();
		List<Integer> resultList = new ArrayList<Integer>();
		// The filtered list is null when the player has no property rows, which is why it is
		// checked for null.
		if (cardBean != null && cardBean.size() > 0){
			for (PlayerCardBean b: cardBean){
				boolean isFullSet = findPropertyIsFullSet(b.getPlayerPosition(), b.getPropertyPosition());
				if (isFullSet){
					fullSetList.add((PlayerCardBean) b.clone());
				}
			}
		}
		
		if (fullSetList.size() > 0){
			for (PlayerCardBean b: fullSetList){
				if (resultList.contains(b.getPropertyPosition())) continue;
				boolean hasHouse = findPropertyWithHouse(b.getPlayerPosition(), b.getPropertyPosition());
				if (!hasHouse){
					resultList.add(b.getPropertyPosition());
				}
			}
		}
		log.info("findFullPropertyPositionWithoutHouse resultList "+resultList.size());
		return resultList;
	}
	
	/**
	 * Works like findPropertyWithHouse but looks for cardTypeKey 9. A true result adds 4 to a full
	 * set's rent.
	 */
	private static boolean findPropertyWithHotel(int playerPosition, int propertyPosition){
		boolean isHotel = false;
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		Query<PlayerCardBean> query = qb.where(PlayerCardDao.Properties.playerPosition.eq("?"),
				PlayerCardDao.Properties.playerType.eq("?"), 
				PlayerCardDao.Properties.propertyPosition.eq("?"),
				PlayerCardDao.Properties.cardType.eq("?"),
				PlayerCardDao.Properties.cardTypeKey.eq("?"))
				.orderAsc(PlayerCardDao.Properties.number).build();
		query.setParameter(0, playerPosition);
		query.setParameter(1, 5);
		query.setParameter(2, propertyPosition);
		query.setParameter(3, 2);
		query.setParameter(4, 9);
		
		List<PlayerCardBean> cardBean = query.list();
		if (cardBean != null && cardBean.size() > 0){
			isHotel = true;
		}
		log.info("isHotel "+isHotel);
		return isHotel;
	}
	
	/**
	 * Returns the lowest-numbered cardType 2 / cardTypeKey 9 row at the property position, or
	 * null.
	 */
	public static PlayerCardBean findPropertyBeanWithHotel(int playerPosition, int propertyPosition){
		DaoDatabase.getDaoSession().clear();
		QueryBuilder<PlayerCardBean> qb = DaoDatabase.getPlayerCardDao().queryBuilder();
		Query<PlayerCardBean> query = qb.where(PlayerCardDao.Properties.playerPosition.eq("?"),
				PlayerCardDao.Properties.playerType.eq("?"), 
				PlayerCardDao.Properties.propertyPosition.eq("?"),
				PlayerCardDao.Properties.cardType.eq("?"),
				PlayerCardDao.Properties.cardTypeKey.eq("?"))
				.orderAsc(PlayerCardDao.Properties.number).limit(1).build();
		query.setParameter(0, playerPosition);
		query.setParameter(1, 5);
		query.setParameter(2, propertyPosition);
		query.setParameter(3, 2);
		query.setParameter(4, 9);
		
		return query.unique();		
	}
	
	/**
	 * Returns positions that are complete, have a cardType 2 / key 6 row and lack a key 9 row,
	 * using the same filtered rows as findFullPropertyPositionWithoutHouse. A complete position
	 * with no key 6 row is left out.
	 */
	public static List<Integer> findFullPropertyPositionWithoutHotel(int playerPosition){
		List<PlayerCardBean> cardBean = findListOfPropertyPositionWithoutRailRoadAndUtility(playerPosition);
		List<PlayerCardBean> fullSetList = new ArrayList<PlayerCardBean>();
		List<Integer> resultList = new ArrayList<Integer>();
		if (cardBean != null && cardBean.size() > 0){
			for (PlayerCardBean b: cardBean){
				boolean isFullSet = findPropertyIsFullSet(b.getPlayerPosition(), b.getPropertyPosition());
				if (isFullSet){
					fullSetList.add((PlayerCardBean) b.clone());
				}
			}
		}
		
		if (fullSetList.size() > 0){
			for (PlayerCardBean b: fullSetList){
				if (resultList.contains(b.getPropertyPosition())) continue;
				boolean hasHouse = findPropertyWithHouse(b.getPlayerPosition(), b.getPropertyPosition());
				if (hasHouse){
					boolean hasHotel = findPropertyWithHotel(b.getPlayerPosition(), b.getPropertyPosition());
					if (!hasHotel){
						resultList.add(b.getPropertyPosition());
					}
				}
			}
		}
		log.info("findFullPropertyPositionWithoutHotel resultList "+resultList.size());
		return resultList;
	}
	
	/**
	 * Returns clones of the position's property rows, except rows whose selected key is 5 or 6. It
	 * returns null, not an empty list, when the player has no property rows, so both callers check
	 * for null.
	 */
	private static List<PlayerCardBean> findListOfPropertyPositionWithoutRailRoadAndUtility(int playerPosition){
		List<PlayerCardBean> cardBean = findListOfPropertyPosition(playerPosition);
		List<PlayerCardBean> result = null;
		if (cardBean != null && cardBean.size() > 0){
			result = new ArrayList<PlayerCardBean>();
			log.info("WithoutRailRoadAndUtility cardBean.size() "+cardBean.size());
			for (PlayerCardBean b: cardBean){
				log.info("WithoutRailRoadAndUtility SelectedKey "+b.getCardSelectedKey());
				// selected keys 5 and 6 are skipped here
				if (b.getCardSelectedKey() >= 5 && 
						b.getCardSelectedKey() <= 6){
					continue;
				}else {
					log.info("WithoutRailRoadAndUtility add SelectedKey "+b.getCardSelectedKey());
					result.add((PlayerCardBean) b.clone());
				}
			}
			log.info("WithoutRailRoadAndUtility result.size() "+result.size());
		}
		return result;
	}

	/**
	 * Returns each distinct complete property position. The rows arrive sorted by
	 * propertyPosition, so the positions come out in ascending order.
	 */
	public static List<Integer> findFullPropertyPosition(int playerPosition){
		List<PlayerCardBean> cardBean = findListOfPropertyPosition(playerPosition);
		
		List<Integer> fullSetList = new ArrayList<Integer>();
		if (cardBean != null && cardBean.size() > 0){
			for (PlayerCardBean b: cardBean){
				if (fullSetList.contains(b.getPropertyPosition())) continue;
				boolean isFullSet = findPropertyIsFullSet(b.getPlayerPosition(), b.getPropertyPosition());
				if (isFullSet){
					fullSetList.add(b.getPropertyPosition());
				}
			}
		}
		
		log.info("findFullPropertyPositionWithoutHotel resultList "+fullSetList.size());
		return fullSetList;
	}
	
	/**
	 * Calls queryDeep with a raw clause that starts with WHERE and ends with ORDER BY. Its two ?
	 * slots take the position and playerType 5 as strings, in that order.
	 */
	public static List<PlayerCardBean> findListOfPropertyPosition(int playerPosition){
		
		DaoDatabase.getDaoSession().clear();
		StringBuilder condition = new StringBuilder();
		condition.append(" WHERE ").append(PlayerCardDao.Properties.playerPosition.columnName).append(" = ?");
		condition.append(" AND ").append(PlayerCardDao.Properties.playerType.columnName).append(" = ?");
		condition.append(" ORDER BY ").append(PlayerCardDao.Properties.propertyPosition.columnName);
		String cond = condition.toString();
		// The builder is emptied only after toString() has produced cond, so the query still
		// receives the full clause text.
		condition.delete(0, condition.length());
		
		String[] array = new String[] {String.valueOf(playerPosition), String.valueOf(5)};
		return DaoDatabase.getPlayerCardDao().queryDeep(cond, array);
	}
	
	/**
	 * Sorts the position's property rows by propertyPosition descending, with LIMIT 1 in the raw
	 * clause, so at most one row comes back and the loop just reads its position. No rows gives
	 * -1.
	 */
	public static int findLastPropertyPosition(int playerPosition){
		int lastPropertyPosition = -1;
		
		DaoDatabase.getDaoSession().clear();
		StringBuilder condition = new StringBuilder();
		condition.append(" WHERE ").append(PlayerCardDao.Properties.playerPosition.columnName).append(" = ?");
		condition.append(" AND ").append(PlayerCardDao.Properties.playerType.columnName).append(" = ?");
		condition.append(" ORDER BY ").append(PlayerCardDao.Properties.propertyPosition.columnName).append(" DESC LIMIT " + 1);
		
		String[] array = new String[] {String.valueOf(playerPosition), String.valueOf(5)};
		List<PlayerCardBean> cardBean = DaoDatabase.getPlayerCardDao().queryDeep(condition.toString(), array);
		condition.delete(0, condition.length());
		
		if (cardBean != null && cardBean.size() > 0){
			for (PlayerCardBean b: cardBean){
				lastPropertyPosition = b.getPropertyPosition();
			}
		}
		
		log.info("lastPropertyPosition "+lastPropertyPosition);
		return lastPropertyPosition;
	}
	
	/**
	 * Lists the property positions of the player's playerType 5 rows that have the given selected
	 * key, in ascending order. A position repeats when several rows share it. It returns null
	 * rather than an empty list when nothing matches, so callers must check for null.
	 */
	public static List<Integer> findPropertyPosition(int playerPosition, int selectedKey){
		List<Integer> propertyPosition = null;
		
		DaoDatabase.getDaoSession().clear();
		StringBuilder condition = new StringBuilder();
		condition.append(" WHERE ").append(PlayerCardDao.Properties.playerPosition.columnName).append(" = ?");
		condition.append(" AND ").append(PlayerCardDao.Properties.playerType.columnName).append(" = ?");
		condition.append(" AND ").append(PlayerCardDao.Properties.cardSelectedKey.columnName).append(" = ?");
		condition.append(" ORDER BY ").append(PlayerCardDao.Properties.propertyPosition.columnName);
		
		String[] array = new String[] {String.valueOf(playerPosition), String.valueOf(5), String.valueOf(selectedKey)};
		List<PlayerCardBean> cardBean = DaoDatabase.getPlayerCardDao().queryDeep(condition.toString(), array);
		condition.delete(0, condition.length());
		
		if (cardBean != null && cardBean.size() > 0){
			log.info("selectedKey "+selectedKey+" cardBean.size() "+cardBean.size());
			propertyPosition = new ArrayList<Integer>();
			for (PlayerCardBean b: cardBean){
				log.info("Key "+b.getCardKey()+" SelectedKey "+b.getCardSelectedKey()+" propertyPosition "+b.getPropertyPosition());
				propertyPosition.add(b.getPropertyPosition());
			}
		}
		if (propertyPosition != null)
			log.info("propertyPosition.size() "+propertyPosition.size());
		else 
			log.info("propertyPosition null");

		return propertyPosition;
	}

}
