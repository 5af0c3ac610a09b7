/*
 * Lists a player's properties in a popup so the current player can pick one as the target of an
 * action, with actionType choosing both the content and the follow-up. The constructor decides
 * whose properties are shown, storing it in playerPosition, and seeds an action option with a
 * randomly picked element. getView either shows one card by key (types 14, 17, 19) or a whole
 * property set with its rent value. A row click dismisses the dialog, stores the picked element
 * under the option for that type and hands control to the matching rule, method or confirmation
 * dialog. The list itself is never changed.
 */
package com.zalvotra.modealcards.util.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.rules.ForcedDealRules;
import com.zalvotra.modealcards.util.rules.PropertyRules;
import com.zalvotra.modealcards.util.rules.SlyDealRules;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopupPropListAdapter extends BaseAdapter{
	private static Logger log = LoggerFactory.getLogger(PopupPropListAdapter.class);
	
	/**
	 * Property positions, or card keys for action types 14, 17 and 19; the constructor needs at
	 * least one element for types 10 to 20, since it reads array[0].
	 */
	private List<Integer> elements;
	private AppCompatActivity activity;
	/**
	 * Card being played; it is cloned before it goes to a confirmation dialog, but passed as is to
	 * processSelectedRentProp and processMultiHouseOrHotel.
	 */
	private PlayerCardBean pCard;
	private int actionType;
	/**
	 * Index of the player whose properties are drawn and whose rent is counted; set only in the
	 * constructor.
	 */
	private int playerPosition;
	
	/**
	 * Passed unchanged to processMultiHouseOrHotel for types 11 and 12.
	 */
	private boolean isMessy;

	private class ViewHolder{
		TextView title;
		LinearLayout icon;
	}

	public PopupPropListAdapter(AppCompatActivity activity, List<Integer> elements, PlayerCardBean pCard, int actionType, boolean isMessy) {
		this.elements = elements;
		this.activity = activity;
		this.pCard = pCard;
		this.actionType = actionType;
		this.isMessy = isMessy;
		
		// The list is copied into a shuffled array, so array[0] is a random element stored as the
		// default pick before the player clicks; elements keeps its order for display.
		int [] array = Constant.convertIntegers(elements); 
		array = Constant.ShuffleArray(array);
		
		log.info("<<<++++ content of actionType: " + actionType + " Array " + Arrays.toString(array) + " ++++>>>");

		// Starts with the local player's own index; if that player is not found, the field stays
		// at 0.
		Player player = PlayerService.findPlayer(Constant.gameMethod.getLocalAddress());

		if(player != null){
			playerPosition = player.getIndexPosition();
		}

		// Type 0 shows the properties of the player returned by getWhoWin instead.
		if(actionType == 0)
			playerPosition = Constant.monopolyTableScreen.getWhoWin();

		// Types 10 to 12 also store the played card's key under a second option. Types 13, 14, 18,
		// 19 and 20 move playerPosition to the player read from option 126, 145 or 152 when that
		// option is set. Types 0 and 15, and any others, store nothing here.
		switch(actionType){
		case 10:
			ActionOptionBean actionOptionBean = new ActionOptionBean(116, "", array[0]);
			Constant.gameMethod.setActionOption(actionOptionBean.clone());

			ActionOptionBean actionOptionBean1 = new ActionOptionBean(117, "", pCard.getCardKey());
			Constant.gameMethod.setActionOption(actionOptionBean1.clone());
			break;
		case 11 :
			actionOptionBean = new ActionOptionBean(102, "", array[0]);
			Constant.gameMethod.setActionOption(actionOptionBean.clone());

			actionOptionBean1 = new ActionOptionBean(101, "", pCard.getCardKey());
			Constant.gameMethod.setActionOption(actionOptionBean1.clone());
			break;
		case 12 :
			actionOptionBean = new ActionOptionBean(120, "", array[0]);
			Constant.gameMethod.setActionOption(actionOptionBean.clone());

			actionOptionBean1 = new ActionOptionBean(119, "", pCard.getCardKey());
			Constant.gameMethod.setActionOption(actionOptionBean1.clone());
			break;
		case 13 :
			Object object = Constant.gameMethod.getActionOption(126);
			if(object != null){
				playerPosition = PlayerService.findActivePlayerByPointView((Integer) object).getIndexPosition();
			}
			ActionOptionBean actionOptionBean_2 = new ActionOptionBean(127, "", array[0]);
			Constant.gameMethod.setActionOption(actionOptionBean_2.clone());
			break;
		case 14 :
			object = Constant.gameMethod.getActionOption(126);
			if(object != null){
				playerPosition = PlayerService.findActivePlayerByPointView((Integer) object).getIndexPosition();
			}
			ActionOptionBean actionOptionBean_3 = new ActionOptionBean(130, "", array[0]);
			Constant.gameMethod.setActionOption(actionOptionBean_3.clone());
			break;
			
		case 16 :
			ActionOptionBean actionOptionBean_5 = new ActionOptionBean(142, "", array[0]);
			Constant.gameMethod.setActionOption(actionOptionBean_5.clone());
			break;
			
		case 17 :
			ActionOptionBean actionOptionBean_6 = new ActionOptionBean(143, "", array[0]);
			Constant.gameMethod.setActionOption(actionOptionBean_6.clone());
			break;
			
		case 18 :
			object = Constant.gameMethod.getActionOption(145);
			if(object != null){
				playerPosition = PlayerService.findActivePlayerByPointView((Integer) object).getIndexPosition();
			}

			ActionOptionBean actionOptionBean_7 = new ActionOptionBean(146, "", array[0]);
			Constant.gameMethod.setActionOption(actionOptionBean_7.clone());
			break;
			
		case 19 :
			object = Constant.gameMethod.getActionOption(145);
			if(object != null){
				playerPosition = PlayerService.findActivePlayerByPointView((Integer) object).getIndexPosition();
			}
			
			ActionOptionBean actionOptionBean_8 = new ActionOptionBean(147, "", array[0]);
			Constant.gameMethod.setActionOption(actionOptionBean_8.clone());
			break;
			
		case 20 :
			object = Constant.gameMethod.getActionOption(152);
			if(object != null){
				playerPosition = PlayerService.findActivePlayerByPointView((Integer) object).getIndexPosition();
			}

			ActionOptionBean actionOptionBean_9 = new ActionOptionBean(153, "", array[0]);
			Constant.gameMethod.setActionOption(actionOptionBean_9.clone());
			break;
		}



		// Runs after all options are stored, as the other popup adapters do in their constructors.
		Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getPopupDialog());
	}


	public int getCount() {
		return elements.size();
	}


	public Object getItem(int position) {
		return elements.get(position);
	}


	public long getItemId(int position) {
		return position;
	}


	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.popup_prop_content, null);

			log.info("getView Position " + position);

			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.categoryText);
			holder.icon = (LinearLayout) convertView.findViewById(R.id.prop_frame);

			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}

		log.info("playerPosition " + playerPosition);
		
		int totalPay = 0;

		// The single-card types draw one card found by its key and show no title. Every other type
		// counts the rent for the property position and shows it with an "M" suffix, for example
		// 4M.
		if(actionType == 14 || actionType == 17 || actionType == 19){
			holder.title.setText("");

			fillPropIndex(holder.icon, position, playerPosition);
		}else{
			totalPay = Constant.gameMethod.countRentValue(playerPosition, elements.get(position));
			StringBuilder sb = new StringBuilder().append(totalPay).append("M");
			holder.title.setText(sb.toString());
			sb.delete(0, sb.length());

			fillProp(holder.icon, position, playerPosition);
		}

		// Copied into a final local so the click handler can use it; only type 10 reads it, and it
		// stays 0 for the single-card types.
		final int totalPay1 = totalPay;
		
		// The sound and dismissal run for every type, but an actionType with no case below only
		// closes the dialog.
		convertView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Constant.gameMethod.startPlayingMediaPlayer(R.raw.tiny_button_click, false);

				Constant.gameMethod.dismissPopUpDialog();
				
				ActionOptionBean actionOptionBean = null;

				switch(actionType){

				// Stores the pick under option 160, not 116 as in the constructor, before the rent
				// is processed with the value shown on the row.
				case 10 :
					actionOptionBean = new ActionOptionBean(160, "", elements.get(position));
					Constant.gameMethod.setActionOption(actionOptionBean.clone());
					Constant.gameMethod.processSelectedRentProp(totalPay1, pCard);
					break;
				case 11 :
				// Types 11 and 12 store no option on click and pass the picked position directly.
				case 12 :
					Constant.gameMethod.processMultiHouseOrHotel(pCard, elements.get(position), playerPosition, isMessy);
					break;
				case 13 :
					// Replaces the random default stored under option 127 in the constructor with
					// the row the player actually chose; types 14 and 16 to 20 do the same with
					// their own options.
					actionOptionBean = new ActionOptionBean(127, "", elements.get(position));
					Constant.gameMethod.setActionOption(actionOptionBean.clone());
					SlyDealRules slyDealRules = new SlyDealRules(activity);
					slyDealRules.processSlyDeal();
					break;
				case 16 :
					actionOptionBean = new ActionOptionBean(142, "", elements.get(position));
					Constant.gameMethod.setActionOption(actionOptionBean.clone());
					
					ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
					forcedDealRules.processForcedDeal(1);
					break;
				case 17 :
					actionOptionBean = new ActionOptionBean(143, "", elements.get(position));
					Constant.gameMethod.setActionOption(actionOptionBean.clone());
					
					forcedDealRules = new ForcedDealRules(activity);
					forcedDealRules.processForcedDealPropIndex(1);
					break;
				case 19 :
					actionOptionBean = new ActionOptionBean(147, "", elements.get(position));
					Constant.gameMethod.setActionOption(actionOptionBean.clone());

					// Types 14, 19 and 20 open the same dialog 19 and differ only by confirmation
					// code 3, 4 or 5, which is set first so the dialog can read it.
					Constant.monopolyTableScreen.setConfirmationCode(4);
					Constant.gameMethod.onCreateDialog(19, null, (PlayerCardBean) pCard.clone(), null, false);
					break;
				case 20 :
					actionOptionBean = new ActionOptionBean(153, "", elements.get(position));
					Constant.gameMethod.setActionOption(actionOptionBean.clone());

					Constant.monopolyTableScreen.setConfirmationCode(5);
					Constant.gameMethod.onCreateDialog(19, null, (PlayerCardBean) pCard.clone(), null, false);
					break;
				case 18 :
					actionOptionBean = new ActionOptionBean(146, "", elements.get(position));
					Constant.gameMethod.setActionOption(actionOptionBean.clone());
					
					// Type 18 uses processForcedDeal with 2, where type 16 uses 1.
					new ForcedDealRules(activity).processForcedDeal(2);
					break;
				case 14 :
					actionOptionBean = new ActionOptionBean(130, "", elements.get(position));
					Constant.gameMethod.setActionOption(actionOptionBean.clone());

					Constant.monopolyTableScreen.setConfirmationCode(3);
					Constant.gameMethod.onCreateDialog(19, null, (PlayerCardBean) pCard.clone(), null, false);
					break;
				}
			}
		});

		return convertView;
	}

	private void fillProp(LinearLayout ly, int position, int playerPosition){

		if(elements != null && elements.size() > 0){
			// Rows are recycled, so earlier images are removed first; otherwise each reuse would
			// add a second set of cards.
			ly.removeAllViews();
			ly.destroyDrawingCache();
			ly.invalidate();

			log.info("location Position " + position);

			int propPosition = elements.get(position);

			log.info("playerPosition " + playerPosition + " propPosition " + propPosition);

			// Draws every card the player holds at that property position, each as a clone, and
			// lays the group out only when at least one is found.
			List<PlayerCardBean> pcbList = PlayerCardService.findPropertyByPropertyPosition(playerPosition, propPosition);

			if(pcbList != null && pcbList.size() > 0){
				log.info("pcbList.size() " + pcbList.size());

				for(PlayerCardBean pcb : pcbList){
					addPopUpProp((PlayerCardBean) pcb.clone(), ly);
				}

				Constant.gameLayout.layoutPopUpProperties(ly);
			}
		}
	}
		
	private void fillPropIndex(LinearLayout ly, int position, int playerPosition){

		if(elements != null && elements.size() > 0){
			ly.removeAllViews();
			ly.destroyDrawingCache();
			ly.invalidate();

			log.info("location Position " + position);

			int cardKey = elements.get(position);

			log.info("playerPosition " + playerPosition + " cardKey " + cardKey);

			// Looks up a single card by key for this player, passing 5 as the card type, and draws
			// nothing if it is not found.
			PlayerCardBean pcbList = PlayerCardService.findPlayerCard(cardKey, playerPosition, 5);

			if(pcbList != null){
				addPopUpProp((PlayerCardBean) pcbList.clone(), ly);
			}
		}
	}

	private static void addPopUpProp(PlayerCardBean pcb, LinearLayout ly){
		log.info("addPopUpProp");

		PropertyRules propertyRules = new PropertyRules(Constant.gameMethod.getActivity());

		ImageView iv = propertyRules.addPopUpImageProperty(pcb);

		// Card height is three quarters of the first player's property area and the width is two
		// thirds of that. A height of 201 gives 603/4 = 150, because integer division truncates
		// before ceil, and a width of ceil(150/1.5) = 100. The area must already be laid out, or
		// both sizes come out 0.
		int cHeight = (int) Math.ceil((Constant.monopolyTableScreen.getP1PropertyLayout().getHeight() * 3)/4);
		int cWidth = (int) Math.ceil(cHeight / 1.5);

		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setAdjustViewBounds(true);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cWidth, cHeight);

		ly.addView(iv, lp);
		log.info("addPopUpProp End");
	}
}
