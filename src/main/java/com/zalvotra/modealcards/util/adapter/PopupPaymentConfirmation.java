/*
 * Shows a read-only list of card images for a payment confirmation popup, one row per card key in
 * elements. getView inflates or reuses a row and passes its position to fillMoney, which looks up
 * the key, builds the image in addPopUpImage and hands it to layoutPopUpMoney. addPopUpImage draws
 * some cards upside down: a player card whose card key is below 105 and whose card type is 5 is
 * turned 180 degrees unless its selected key equals its card type's default key.
 */
package com.zalvotra.modealcards.util.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.PlayerCardService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopupPaymentConfirmation extends BaseAdapter{
	private static Logger log = LoggerFactory.getLogger(PopupPaymentConfirmation.class);

	private List<Integer> elements;
	private AppCompatActivity ctx;

	private class ViewHolder{
		LinearLayout icon;
	}

	/**
	 * Rows have no click handlers here; the constructor only stores the list and runs the same
	 * idle check on the popup dialog as the other popup adapters.
	 */
	public PopupPaymentConfirmation(AppCompatActivity ctx, List<Integer> elements) {
		this.elements = elements;

		this.ctx = ctx;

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
			LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with no parent is what the SuppressLint annotation covers; the ListView
			// then supplies the row's layout params.
			convertView = mInflater.inflate(R.layout.popup_payment_confirmation, null);

			log.info("getView Position " + position);

			holder = new ViewHolder();

			holder.icon = (LinearLayout) convertView.findViewById(R.id.prop_frame);

			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}

		fillMoney(holder.icon, position);

		return convertView;
	}

	private void fillMoney(LinearLayout ly, int position){
		// An empty or missing list draws nothing, which guards the elements.get call below.
		if(elements != null && elements.size() > 0){
			log.info("location Position " + position);

			int key = elements.get(position);

			addPopUpProp(key, ly);
		}
	}

	private void addPopUpProp(int key, LinearLayout ly){
		log.info("addPopUpProp");

		ImageView iv = addPopUpImage(key);

		Constant.gameLayout.layoutPopUpMoney(ly, iv);
		
		log.info("addPopUpProp End");
	}

	private ImageView addPopUpImage(int key){
		log.info("addPopUpImage key " + key);

		ImageView iv = new ImageView(ctx);

		// Defaults to upright, so unknown keys and cards that fail either test are drawn
		// unrotated.
		int degree = 0;

		PlayerCardBean pcb = PlayerCardService.findPlayerCardByKey(key);

		if(pcb != null){
			if(pcb.getCardKey() < 105){
				if(pcb.getCardType() == 5){
					//selected card modification

					CardBean cardBean = CardService.findCard(pcb.getCardKey());

					// If the card definition is missing, the test fails and the card is drawn at
					// 180 degrees.
					if(cardBean != null && pcb.getCardSelectedKey() == cardBean.getCardTypeBean().getDefaultKey())
						degree = 0;
					else
						degree = 180;
				}
			}
		}

		Constant.gameMethod.setImageBitmap(iv, key, degree, 2);

		log.info("addPopUpImageProperty End");

		return iv;
	}

}
