/*
 * Keeps each player's bank in step with the game: it records a card in place code 4, which
 * totalCardInBank counts as the bank, refreshes the on-screen money total for that position, and
 * for position 1 redraws the money slot so it shows a single card image. processBank applies a
 * synced JSON command. It updates the turn counter, then moves a card from the hand or from the
 * property area into the bank and shows a toast. All shared state lives in the static Constant
 * objects. The card count is read before updatePlayerCardBean, so a newly banked card gets the old
 * count as its index.
 */
package com.zalvotra.modealcards.util.rules;

import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BankRules
{

	/**
	 * One logger shared by every instance.
	 */
	private static Logger log = LoggerFactory.getLogger(BankRules.class);
	
	/**
	 * Supplies the view context and the UI thread, and is handed on to HandRules and
	 * PropertyRules.
	 */
	private AppCompatActivity activity;
	/**
	 * Constructor BankRules
	 * @param activity the game screen
	 */
	public BankRules(AppCompatActivity activity){
		this.activity =	activity;
	}
	/**
	 * to add player position 1 money card
	 * @param pcb the playerbean of card
	 * @return the index of card number
	 */
	public int addPlayer1MoneyCard(PlayerCardBean pcb){
		// Banks a card for position 1 and returns the index it was stored under, which is the
		// number of bank cards before this call.
		log.info("addMoney1Card key "+pcb.getCardKey());
		//start bank money
        
		int count = totalCardInBank(1);
		log.info("totalCardInBank "+count);
		
		// Looked up before the update, so it tells whether this card key was already banked. With
		// 3 cards already banked, count is 3 and the new card is stored at index 3.
		PlayerCardBean existBean = PlayerCardService.findPlayerCard(pcb.getCardKey(),1,4); 
		
		/** update players card information to place bank **/
		Constant.gameMethod.updatePlayerCardBean(1,4,count,pcb);
		
		// Refreshes the player 1 total text; the returned total is not needed here.
		calculateOtherPositionMoney(1);
        
		// A card that was already banked gets no new image. Otherwise the slot is cleared first,
		// so only the newest card is shown.
		if(existBean==null){
			ImageView iv = new ImageView(activity.getApplicationContext());
			Constant.gameMethod.setImageBitmap(iv, pcb.getCardKey(), 0, 2);
			iv.setTag(count);
			// Width is the slot height divided by 1.5 and rounded up, so a 90 px high slot gives a
			// 60 x 90 card.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Math.ceil(Constant.monopolyTableScreen.getP1MoneyLayout().getHeight()/1.5),(int)Constant.monopolyTableScreen.getP1MoneyLayout().getHeight());
			lp.gravity = Gravity.CENTER;
            Constant.monopolyTableScreen.removeAllP1MoneyLayout();
		    Constant.monopolyTableScreen.addViewP1MoneyLayout(iv, lp);
		    Constant.gameLayout.updatePlayer1MoneyCard();
			iv.destroyDrawingCache();
		}
		log.info("addMoneyCard End");
		return count;
	}
	/**
	 * to show the last money card of player position 1 again
	 * @return the total card in the player 1 bank
	 */
 
	public int resumePlayer1MoneyCard(){
		//for resumeView
		int count = totalCardInBank(1);
		// Redraws player 1's money slot from stored data, using the card with the last index
		// number in the bank.
		log.info("totalCardInBank "+count);
		PlayerCardBean pcb = PlayerCardService.findPlayerCardLastIndexNumber(1,4);
		calculateOtherPositionMoney(1);
		// With an empty bank nothing is drawn, but the total text is still refreshed and 0 is
		// returned.
		if(pcb!=null){
			ImageView iv = new ImageView(activity.getApplicationContext());
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setAdjustViewBounds(true);
			Constant.gameMethod.setImageBitmap(iv, pcb.getCardKey(), 0, 2);
			iv.setTag(count);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Math.ceil(Constant.monopolyTableScreen.getP1MoneyLayout().getHeight()/1.5),(int)Constant.monopolyTableScreen.getP1MoneyLayout().getHeight());
			lp.gravity = Gravity.CENTER;
			iv.invalidate();
		    // The slot is not cleared before this add.
		    Constant.monopolyTableScreen.addViewP1MoneyLayout(iv, lp);
		    Constant.gameLayout.updatePlayer1MoneyCard();
			iv.destroyDrawingCache();
		}
		log.info("addMoneyCard End");
		return count;
	}
 
	/**
	 * to add player position 2,3,4 or 5 money card
	 * @param pcb the playerbean of card
	 * @return the return index of added card
	 */
	int addPlayerOtherMoneyCard(PlayerCardBean pcb){
		// Banks a card for the position stored in the bean, including 1, and returns the old bank
		// count as its index.
		log.info("addMoneyOtherCard key "+pcb.getCardKey());
		int count = totalCardInBank(pcb.getPlayerPosition());
		log.info("totalCardInBank "+count);
		PlayerCardBean existBean = PlayerCardService.findPlayerCard(pcb.getCardKey(),pcb.getPlayerPosition(),4);
		Constant.gameMethod.updatePlayerCardBean(pcb.getPlayerPosition(),4,count,pcb);
		
		// The fresh total is used in the toast text below.
		int total = calculateOtherPositionMoney(pcb.getPlayerPosition());
		
		List<PlayerCardBean> beanList1 = new ArrayList<PlayerCardBean>();
		// A clone is handed to the toast so it does not hold the stored bean.
		beanList1.add((PlayerCardBean)pcb.clone());
        CardBean c = CardService.findCard(pcb.getCardKey());
        Player player = PlayerService.findActivePlayer(pcb.getPlayerPosition());
        // The toast needs both the card and an active player. Position 1 reads like "<b>Your</b>
        // full set property is broken. <b>3M</b> added to the bank. Total 10M"; other positions
        // use the player's name with "'s".
        if(c!=null && player!=null){
        	StringBuilder sb = new StringBuilder();
        	if(pcb.getPlayerPosition()==1){
        		sb.append("<b>").append("Your").append("</b>");	
        	}else{
	        	sb.append("<b>").append(player.get_name()).append("'s").append("</b>");	
        	}
        	sb.append(" full set property is broken. ").append("<b>");
        	sb.append(c.getCardTypeBean().getMoneyValue()).append("M").append("</b>").append(" added to the bank");
        	sb.append(". Total ").append(total).append("M");
        	log.debug(sb.toString());
        	Constant.gameMethod.customToast(beanList1, null, null, sb.toString(), true);
        	sb.delete(0, sb.length());
        }
		// Only position 1 has a money slot that is drawn, and only for a card not banked before.
		if(pcb.getPlayerPosition()==1 && existBean==null){
			ImageView iv = new ImageView(activity.getApplicationContext());
			Constant.gameMethod.setImageBitmap(iv, pcb.getCardKey(), 0, 2);
			iv.setTag(count);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Math.ceil(Constant.monopolyTableScreen.getP1MoneyLayout().getHeight()/1.5),(int)Constant.monopolyTableScreen.getP1MoneyLayout().getHeight());
			lp.gravity = Gravity.CENTER;
			Constant.monopolyTableScreen.removeAllP1MoneyLayout();
		    Constant.monopolyTableScreen.addViewP1MoneyLayout(iv, lp);
		    Constant.gameLayout.updatePlayer1MoneyCard();
			iv.destroyDrawingCache();
		}
		log.info("addMoneyCard End");
		return count;
	}
	/**
	 * to calculate position card in bank
	 * @param position the postion of the playercard
	 * @return total card in the player bank
	 */
	 int totalCardInBank(int position){
		 // A null list counts as an empty bank and returns 0.
		 int totalcard = 0;
		 List<PlayerCardBean> list = PlayerCardService.findPlayerCard(position,4);
		 if(list!=null){
			 totalcard = list.size();
		 }
		 return totalcard;
	}
	 /**
	  * to calculate the other position money
	  * @param position the position of the player cards
	  * @return the total money value of the position
	  */
	 public int calculateOtherPositionMoney(int position){
		 // The total is computed on the calling thread, but the label is set later on the UI
		 // thread. The method can therefore be called off the UI thread, and it returns before the
		 // text changes.
		 int total = PlayerCardService.findTotalMoneyValue(position);
		 final StringBuilder sb = new StringBuilder();
		 sb.append(total).append("M");
		 activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The side drawer is closed for any position other than 1.
				if(position!=1){
					Constant.monopolyTableScreen.getDrawer().closeDrawer(Gravity.START);
				}
				// Positions outside 1 to 5 update no label.
				switch(position){
					case 1:
						Constant.monopolyTableScreen.getTvMoneyPlayer1().setText(sb.toString());
					break;
					case 2:
						Constant.monopolyTableScreen.getTvMoneyPlayer2().setText(sb.toString());
					break;
					case 3:
						Constant.monopolyTableScreen.getTvMoneyPlayer3().setText(sb.toString());
					break;
					case 4:
						Constant.monopolyTableScreen.getTvMoneyPlayer4().setText(sb.toString());
					break;
					case 5:
						Constant.monopolyTableScreen.getTvMoneyPlayer5().setText(sb.toString());
					break;
				}
				sb.delete(0, sb.length());
			}
		});
		return total;
	}
	
	 /**
	 * execute operation on the bank
	 * @param jsonArray  the message to be execute
	 * @return true if the message was applied
	 */
	public boolean processBank(JSONArray jsonArray){
		// Locks on the application context, the same lock removeMoneyLayoutForPayment takes, so
		// the two never run at once for the same app.
		synchronized (activity.getApplicationContext()) {
			String updateAddress = null;
			int cardKey =0;
			int indexNo = 0;
			boolean ishand = false;
			String updateCount = null;
			
			try {
				// The loop starts at 1, so element 0 is never read. A later entry with the same
				// key overwrites an earlier one, and missing keys leave cardKey and indexNo at 0
				// and ishand false.
				for(int i = 1;i<jsonArray.length();i++){
					JSONObject jobj = jsonArray.getJSONObject(i);
					if(jobj.has("sync_c_act")){
						updateCount = Constant.gameMethod.handleUpdateCountAction(jobj);
					}
					if(jobj.has("sync_who")){
						updateAddress = Constant.gameMethod.handleUpdateAddress(jobj);
					}
					if(jobj.has("sync_key")){
						cardKey = Constant.gameMethod.handleCardKey(jobj);
					}
					if(jobj.has("sync_idx")){
						indexNo = Constant.gameMethod.handleIndexNumber(jobj);
					}
					if(jobj.has("sync_is_hand")){
						HandRules hand = new HandRules(activity);
						ishand = hand.handleIsHand(jobj);
					}
				}
				// The turn action and the move label change only when both an address and a count
				// arrived. The label reads "Move: 2" for a count of "2".
				if(updateAddress!=null && updateCount!=null){
					StringBuilder sb = new StringBuilder();
					sb.append("Move: ").append(updateCount);
					
					// The previous turn action is only logged.
					ActionOptionBean bean = Constant.gameMethod.getTurnAction(100);
					if(bean!=null){
						log.info("who turn now "+bean.getActionValue()+" update turn count "+updateAddress);
					}
					ActionOptionBean bean1 = new ActionOptionBean(100,updateAddress,Integer.parseInt(updateCount)); 
					Constant.gameMethod.setActionOption(bean1.clone());
					Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(sb.toString());
					sb.delete(0, sb.length());
				}
				// Without an address the command is rejected.
				if(updateAddress==null){
					return false;
				}else{
					int position = -1;
					Player player = PlayerService.findPlayer(updateAddress);
					if(player!=null){
						position = player.getIndexPosition();	
					}
					// An address that matches no player also rejects the command.
					if(position<=-1){
						return false;
					}else{
						// The hand branch takes the card out of the hand, then stores it in the
						// bank at the synced index and redraws that player's hand.
						if(ishand){
							HandRules hand = new HandRules(activity);
							PlayerCardBean pcb = hand.moveHandCard(position,cardKey);
							if(pcb!=null){
								Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
								Constant.gameMethod.updatePlayerCardBean(position, 4,indexNo,pcb);
								log.info("position :"+position);
								hand.refreshHandLayout(position);
								
								int total = calculateOtherPositionMoney(position);
								
								List<PlayerCardBean> beanList1 = new ArrayList<PlayerCardBean>();
								beanList1.add((PlayerCardBean)pcb.clone());
						        CardBean c = CardService.findCard(pcb.getCardKey());
						        if(c!=null){
						        	StringBuilder sb = new StringBuilder();
						        	sb.append("<b>").append(player.get_name()).append("</b>").append(" put ").append("<b>");
						        	sb.append(c.getCardTypeBean().getMoneyValue()).append("M").append("</b>").append(" to the bank");
						        	sb.append(". Total ").append(total).append("M");
						        	log.debug(sb.toString());
						        	Constant.gameMethod.customToast(beanList1, null, null, sb.toString(), false);
						        	sb.delete(0, sb.length());
						        }
						        
							}else{
								// A missing hand card is only logged; the method still returns
								// true.
								log.error("pcb is null Key :"+cardKey+" position: "+position);
							}
						}else{
							// The other branch finds the card by key anywhere, removes it from the
							// property area and stores it in the bank.
							PlayerCardBean pcb = PlayerCardService.findPlayerCardByKey(cardKey);
							if(pcb!=null){
								PropertyRules property = new PropertyRules(activity);
								property.removePropertyCard((PlayerCardBean)pcb.clone());
								Constant.gameMethod.updatePlayerCardBean(position,4,indexNo,pcb);
								int total = calculateOtherPositionMoney(position);
								
								List<PlayerCardBean> beanList1 = new ArrayList<PlayerCardBean>();
								beanList1.add((PlayerCardBean)pcb.clone());
						        CardBean c = CardService.findCard(pcb.getCardKey());
						        if(c!=null){
						        	StringBuilder sb = new StringBuilder();
						        	sb.append("<b>").append(player.get_name()).append("</b>").append(" move ").append("<b>");
						        	sb.append(c.getCardTypeBean().getMoneyValue()).append("M").append("</b>").append(" to the bank");
						        	sb.append(". Total ").append(total).append("M");
						        	log.debug(sb.toString());
						        	Constant.gameMethod.customToast(beanList1, null, null, sb.toString(), false);
						        	sb.delete(0, sb.length());
						        }
							}else{
								log.error("pcb is null Key :"+cardKey);
							}
						}
					}
				}
				// true means the command was applied, even when the card lookup failed and was
				// only logged.
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				log.error("JSONException "+e.getMessage());
			}
			// Reached only after a JSONException.
			return false;
		}
	}
	/**
	 * remove money laout for paymoney
	 */
	public void removeMoneyLayoutForPayment(){
			synchronized (activity.getApplicationContext()) {
				// Rebuilds player 1's money slot from the bank cards that are not already set
				// aside.
				List<PlayerCardBean> list = PlayerCardService.findPlayerCard(1,4);
				log.info("<<+++ Total cards in bank +++>>> "+list.size());
				// Keyed by card key, so duplicates collapse. Removing before putting keeps the
				// last bean seen for each key.
				SparseArray<PlayerCardBean> tampung = new SparseArray<PlayerCardBean>();
				for(PlayerCardBean b : list){
					if(tampung.get(b.getCardKey())!=null){
						tampung.remove(b.getCardKey());
					}
					tampung.put(b.getCardKey(), (PlayerCardBean)b.clone());
				}
				// Action option 167, when set, holds a list of card keys that are dropped from the
				// display.
				Object object = Constant.gameMethod.getActionOption(167);
				if(object!=null){
					List<Integer> tampungList = (List<Integer>)object;
					for(int key : tampungList){
						tampung.remove(key);
					}
				}
				// Each pass clears the slot before adding, so only the card at the highest
				// remaining key stays; with keys 5 and 12 left, card 12 is shown.
				if(tampung.size()>0){
					for(int i=0;i<tampung.size();i++){
						PlayerCardBean b = (PlayerCardBean)tampung.valueAt(i).clone();
						ImageView iv = new ImageView(activity.getApplicationContext());
						log.info("<<+++ last money +++>>> "+b.getCardKey());
						Constant.gameMethod.setImageBitmap(iv, b.getCardKey(), 0, 2);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Math.ceil(Constant.monopolyTableScreen.getP1MoneyLayout().getHeight()/1.5),(int)Constant.monopolyTableScreen.getP1MoneyLayout().getHeight());
						Constant.monopolyTableScreen.removeAllP1MoneyLayout();
						Constant.monopolyTableScreen.addViewP1MoneyLayout(iv, lp);
						Constant.gameLayout.updatePlayer1MoneyCard();
					}	
				}else{
					// With no card left, the slot is simply emptied.
					Constant.monopolyTableScreen.removeAllP1MoneyLayout();
					
				}
			}
	}
	
	
	
}
