/*
 * Handles taps on a player's card slots on the table screen, either opening payment dialogs or
 * zooming in on the cards held in that slot. Each instance is bound to a slot position and a click
 * position fixed at construction. A tap first dismisses any popup already showing and recycles its
 * bitmaps, then looks up the slot's cards through PlayerCardService into the keys field. Slot 0,
 * and slot 1 when action 105 is active, open payment dialogs instead. Otherwise one card is shown
 * through PropertyRules, and several cards appear in a centred popup that closes and recycles
 * itself when tapped.
 */
package com.zalvotra.modealcards.util.listener;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.rules.PropertyRules;
import com.zalvotra.modealcards.util.service.PlayerCardService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoomViewListener implements View.OnClickListener{
	
	private static Logger log =  LoggerFactory.getLogger(ZoomViewListener.class);
	
	/**
	 * position picks the branch in onClick, which handles 0 to 6; getClickPosition is passed with
	 * it to findPropertyByPropertyPosition.
	 */
	private int position = 0, getClickPosition =0;
	private PlayerCardBean[] keys;
	private AppCompatActivity activity;
	
	public ZoomViewListener(AppCompatActivity activity, int getClickPosition, int position)
	{
		this.position = position;
		this.getClickPosition = getClickPosition;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Locks this listener, so only taps on the same instance are serialized.
		synchronized (this) {
			
			// Clearing the shared popup first means a new zoom never stacks on an old one; the
			// bitmaps are recycled only after the window is dismissed.
			if(Constant.monopolyTableScreen.getPopupWindow() != null && Constant.monopolyTableScreen.getPopupWindow().isShowing() == true)
			{
					log.info("MonopolyTableScreen.popupWindowPayment != null isShowing"+Constant.monopolyTableScreen.getPopupWindow().isShowing());
					Constant.monopolyTableScreen.getPopupWindow().dismiss();
					Constant.monopolyTableScreen.setPopupWindow(null);
					Constant.recycleBitmap(Constant.monopolyTableScreen.getPopupView());
					Constant.monopolyTableScreen.setPopupView(null);
			}
			List<PlayerCardBean> list = null;
			log.info("getClickPosition "+getClickPosition+" Position "+position);
			switch(position)
			{
				case 0:
					// Collects card keys with findKeyOfPlayerCard(1, 4), sorts them ascending and
					// opens dialog 17 with them.
					List<Integer> listMoney = PlayerCardService.findKeyOfPlayerCard(1, 4);
					Collections.sort(listMoney);
				    Constant.gameMethod.onCreateDialog(17, listMoney, null, null, false);
				    // When checkAction(105) returns 105, a payment prompt, dialog 3, is also
				    // opened after dialog 17.
				    if( Constant.gameMethod.checkAction(105) == 105)
					{
						log.info("position "+position);
					    Constant.monopolyTableScreen.setDialogTitle("Info");
					    Constant.monopolyTableScreen.setDialogMessage("Please tap to do payment");
					    Constant.gameMethod.onCreateDialog(this.activity, 3, null);
					}
				    break;
				case 1:
					if( Constant.gameMethod.checkAction(105) == 105)
					{
						log.info("getClickPosition "+getClickPosition);
						log.info("position "+position);
						// Wild-card properties are left out; the rest are sorted by
						// sortListPlayerCardBean with arguments 2 and true, then reduced to their
						// card keys for dialog 21.
						List<PlayerCardBean>  listProp = PlayerCardService.findPropertyByPropertyPositionWithOutWildCardProp(1);
						Constant.sortListPlayerCardBean( listProp, 2, true);
						log.info("listProp "+listProp.size());
						List<Integer> listPropKey = new ArrayList<Integer>();
						for(PlayerCardBean bean :listProp)
						{
							listPropKey.add(bean.getCardKey());
						}
						log.info("listPropKey "+listPropKey.size());
						Constant.gameMethod.onCreateDialog(21, listPropKey, null, null, false);
						// Without this, the zoom step below would see cards left in keys by an
						// earlier click.
						keys = null;
						Constant.monopolyTableScreen.setDialogTitle("Info");
						Constant.monopolyTableScreen.setDialogMessage("Please tap to do payment");
						Constant.gameMethod.onCreateDialog(this.activity, 3, null);
					}
					else
					{
						list = PlayerCardService.findPropertyByPropertyPosition(position, getClickPosition);
						log.info("list "+list.size());
						keys = Constant.toPlayerCardBeanArray(list);
					}	
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					list = PlayerCardService.findPropertyByPropertyPosition(position, getClickPosition);
					log.info("list "+list.size());
					keys = Constant.toPlayerCardBeanArray(list);
					break;
				case 6:
					list = new ArrayList<PlayerCardBean>();
					PlayerCardBean b = PlayerCardService.findLastPlayerCard(0, 2);
					if(b != null)
					{
						// The list gets a clone of the bean rather than the bean the service
						// returned.
						list.add((PlayerCardBean) b.clone());
					}
					log.info("list "+list.size());
					keys = Constant.toPlayerCardBeanArray(list);
				break;
			}	
			// keys is a field kept across clicks on this instance, and the slot 1 payment branch
			// clears it. Slot 0 never reaches the zoom.
			if(position != 0 && keys != null)
			{
				Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
				// Slot 6 stops after the click sound; it has no zoom view.
				if(position!= 6)//property not in stack card
				{
					LinearLayout ly = new LinearLayout(this.activity);
					// Width is 1.5 times the player 1 property layout height for each card, and
					// height is 2.5 times it, each rounded up; for example, a 100 px layout with 3
					// cards gives 150 * 3 = 450 by 250.
					ly.setLayoutParams(
							new LinearLayout.LayoutParams(((int)Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight()*(1.5))*keys.length), 
									((int)Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight()*(2.5)))));
					PropertyRules propertyRules = new PropertyRules(this.activity);
					for(PlayerCardBean cb : keys)
					{
						// A single card goes through changePropertyPlayer1 and gets no popup; with
						// several, each card gets an image view added to ly.
						if(keys.length == 1)
						{	
						    propertyRules.changePropertyPlayer1(cb, position);
						}else
						{
							Constant.gameMethod.getImageView(cb, ly, position);
						}
					}
					if(keys.length > 1)
					{
						LayoutInflater layoutInflater
					     = (LayoutInflater)this.activity
				         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// inflate attaches popup_image to ly and returns ly, so the popup view
						// holds the card images as well as the inflated layout.
						Constant.monopolyTableScreen.setPopupView(layoutInflater.inflate(R.layout.popup_image, ly));
						Constant.monopolyTableScreen.setPopupWindow( new PopupWindow(
								Constant.monopolyTableScreen.getPopupView(), 
								  LinearLayout.LayoutParams.WRAP_CONTENT,  
		                                LinearLayout.LayoutParams.WRAP_CONTENT));

					// Tapping the popup runs the same dismiss and recycle steps as the start of
					// onClick.
					Constant.monopolyTableScreen.getPopupView().setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View view) {
						    Constant.monopolyTableScreen.getPopupWindow().dismiss();
						    Constant.monopolyTableScreen.setPopupWindow(null);
							Constant.recycleBitmap(Constant.monopolyTableScreen.getPopupView());
							Constant.monopolyTableScreen.setPopupView(null);
					}});
						Constant.monopolyTableScreen.getPopupWindow().showAtLocation(ly,  Gravity.CENTER, 0, 0);
					}
				}
			}
		}
	}
}
