/*
 * Lists money cards as check-box rows in a payment popup so the player can tick which cards to pay
 * with. Each row draws the card image and starts ticked only when its key is already in the list
 * stored under action option 167. A click on the box or the row goes through handlePayment, which
 * adds the key to option 167 or removes it, then calls calculate. calculate sums the money values
 * of the cards under options 169 and 167, rewrites the total at the end of the shared text view
 * and switches the buttons. Nothing changes unless checkAction(105) returns 105.
 */
package com.zalvotra.modealcards.util.adapter;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.PlayerCardService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopupMoneyAdapter extends BaseAdapter{
	private static Logger log = LoggerFactory.getLogger(PopupMoneyAdapter.class);

	/**
	 * Card keys, one per row; getItem returns them boxed, so callers cast back to Integer.
	 */
	private List<Integer> elements;
	/**
	 * Message view whose ". Total to pay: " suffix calculate replaces on every change.
	 */
	private TextView text;
	private AppCompatActivity ctx;
	/**
	 * Labelled ok while option 167 exists and cancel when it does not; cancelButton is shown only
	 * in the first case.
	 */
	private Button okButton;
	private Button cancelButton;

	private class ViewHolder{
		LinearLayout icon;
		CheckBox chkBox;
	}

	public PopupMoneyAdapter(AppCompatActivity ctx, List<Integer> elements, TextView text, Button okButton, Button cancelButton) {
		this.elements = elements;
		
		log.info("elementsSize " + elements.size());

		this.ctx = ctx;
		this.text = text;
		this.okButton = okButton;
		this.cancelButton = cancelButton;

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


	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) ctx.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.popup_money_content, parent, false);

			holder = new ViewHolder();
			holder.chkBox = (CheckBox) convertView.findViewById(R.id.chkBox);

			holder.icon = (LinearLayout) convertView.findViewById(R.id.prop_frame);

			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows keep their old tick, so each row is cleared first and ticked again only if
		// its key is found in option 167.
		holder.chkBox.setChecked(false);

		fillMoney(holder.icon, (Integer) getItem(position));

		Object object = Constant.gameMethod.getActionOption(167);
		if(object != null){
			List<Integer> list = (List<Integer>) object;

			for(int i : list){
				if(i == (Integer) getItem(position))
					holder.chkBox.setChecked(true);
			}
		}

		// Disabling the box matches the check in handlePayment, which also ignores row clicks
		// while action 105 is not active.
		if(Constant.gameMethod.checkAction(105) != 105){
			holder.chkBox.setEnabled(false);
		}

		final CheckBox chkbox = holder.chkBox;
		holder.chkBox.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The box has ticked itself already; handlePayment does the ticking.
				chkbox.toggle();
				// handlePayment reads isChecked to choose between removing and adding the key, so
				// it has to see the state from before the click.
				handlePayment((Integer) getItem(position), chkbox);
			}
		});

		convertView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				handlePayment((Integer) getItem(position), chkbox);
			}
		});

		return convertView;
	}

	/**
	 * Recomputes the total from scratch on each call. For example, one card worth 2 under option
	 * 169 plus cards worth 1 and 3 under option 167 gives a total of 6. Keys whose card cannot be
	 * found add nothing.
	 */
	private void calculate(){
		StringBuilder sb = new StringBuilder();
		
		int totalSelected = 0;

		Object object = Constant.gameMethod.getActionOption(169);

		if(object != null){
			List<ActionOptionBean> tampungList = (List<ActionOptionBean>) object;

			for(ActionOptionBean key : tampungList){
				CardBean cb = CardService.findCard(key.getActionKey());

				if(cb != null){
					totalSelected += cb.getCardTypeBean().getMoneyValue();
				}
			}
		}

		object = Constant.gameMethod.getActionOption(167);

		if(object != null){
			List<Integer> list = (List<Integer>) object;

			for(int i : list){
				CardBean cb = CardService.findCard(i);

				if(cb != null){
					totalSelected += cb.getCardTypeBean().getMoneyValue();
				}
			}
			
			okButton.setText(ctx.getResources().getString(R.string.ok));
			cancelButton.setVisibility(View.VISIBLE);
		}else{
			okButton.setText(ctx.getResources().getString(R.string.cancel));
			cancelButton.setVisibility(View.GONE);
		}

		// Keeps only the text before the old suffix, so "Pay 5. Total to pay: 3" becomes "Pay 5.
		// Total to pay: 6" rather than gaining a second suffix.
		if(text.getText().toString().contains(". Total to pay: ")){
			String [] split = text.getText().toString().split(". Total to pay: ");
			sb.append(split[0]).append(". Total to pay: ").append(totalSelected);
		}else{
			sb.append(text.getText()).append(". Total to pay: ").append(totalSelected);
		}
		
		text.setText(sb.toString());
		
		sb.delete(0, sb.length());
	}

	/**
	 * Toggles one card in or out of option 167 and then always calls calculate, so the shown total
	 * follows every click; an unknown key only logs and returns.
	 */
	private void handlePayment(int key, CheckBox chkBox){
		synchronized (this) {
				if(Constant.gameMethod.checkAction(105) == 105){
					PlayerCardBean pcb = PlayerCardService.findPlayerCardByKey(key);

					if(pcb == null){
						log.info("pcb == null key " + key);
						return;
					}
					
					pcb.setPaymentBy(0);
					
					Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);

					if(chkBox.isChecked()){
						chkBox.setChecked(false);

						Constant.gameMethod.deleteActionOption(167, pcb.getCardKey());

						calculate();
					}else{
						chkBox.setChecked(true);
						ActionOptionBean actionOptionBean = new ActionOptionBean(167, "", pcb.getCardKey());
						Constant.gameMethod.setActionOption(actionOptionBean.clone());
						calculate();
					}

					// The popup window is dismissed after every handled click, whether the card
					// was added or removed.
					Constant.gameMethod.dismissPopupWindow();
				}
		}
	}

	private void fillMoney(LinearLayout ly, int key){
		addPopUpProp(key, ly);
	}

	private void addPopUpProp(int key, LinearLayout ly){
		ImageView iv = addPopUpImage(key);

		Constant.gameLayout.layoutPopUpMoney(ly, iv);
	}

	/**
	 * Draws the card unrotated; PopupPaymentConfirmation passes the same last argument but may
	 * turn the card over.
	 */
	private ImageView addPopUpImage(int key){
		ImageView iv = new ImageView(ctx);

		Constant.gameMethod.setImageBitmap(iv, key, 0, 2);

		return iv;
	}
}
