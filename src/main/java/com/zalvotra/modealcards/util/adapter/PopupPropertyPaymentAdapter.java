/*
 * Drives a payment popup in which each row is one card key from the given list, shown with a
 * checkbox, its money value and an image. Tapping a row or its checkbox goes through
 * handlePayment, which records or removes the card under action option 169 in the shared
 * Constant.gameMethod store and then calls calculate. calculate rewrites the total-to-pay label
 * and the OK/cancel buttons. The adapter keeps no selection state of its own, so getView reads
 * option 169 again each time it draws a row to decide which boxes are ticked.
 */
package com.zalvotra.modealcards.util.adapter;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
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

public class PopupPropertyPaymentAdapter extends BaseAdapter {
	private static Logger log = LoggerFactory
			.getLogger(PopupPropertyPaymentAdapter.class);
	private AppCompatActivity ctx;
	private List<Integer> elements;
	private TextView text;
	private Button okButton;
	private Button cancelButton;

	public PopupPropertyPaymentAdapter(AppCompatActivity ctx,
			List<Integer> elements, TextView text, Button okButton,
			Button cancelButton) {
		this.elements = elements;
		log.info("elementsSize " + elements.size());
		this.ctx = ctx;
		this.text = text;
		this.okButton = okButton;
		this.cancelButton = cancelButton;

		Constant.gameMethod.checkIdle(
				null, Constant.monopolyTableScreen.getPopupDialog());
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view is inflated only when there is no recycled one; the ViewHolder kept in the tag
		// saves repeating the findViewById lookups on reuse.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) ctx
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.popup_money_content, parent, false);
			holder = new ViewHolder();
			holder.chkBox = (CheckBox) convertView
					.findViewById(R.id.chkBox);
			holder.textView = (TextView) convertView
					.findViewById(R.id.text1);
			holder.icon = (LinearLayout) convertView
					.findViewById(R.id.prop_frame);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The box is cleared first because a recycled row may still be ticked from another card;
		// it is re-ticked below only if option 169 holds this card's key.
		holder.chkBox.setChecked(false);
		fillMoney(holder.textView, holder.icon, (Integer) getItem(position));

		Object object = Constant.gameMethod
				.getActionOption(169);
		if (object != null) {
			List<ActionOptionBean> listObject = (List<ActionOptionBean>) object;

			for (ActionOptionBean key : listObject) {
				if (key.getActionKey() == ((Integer) getItem(position))) {
					holder.chkBox.setChecked(true);
				}
			}
		}

		// The anonymous listeners below need a final reference to this row's checkbox.
		final CheckBox chkbox = holder.chkBox;
		holder.chkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box has ticked itself already; handlePayment does the ticking.
				chkbox.toggle();
				handlePayment((Integer) getItem(position), chkbox);
			}
		});

		// A tap on the row itself does not toggle the box, so handlePayment sees the box's current
		// state, the same as after the checkbox listener undoes its own toggle.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePayment((Integer) getItem(position), chkbox);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		CheckBox chkBox;
		TextView textView;
		LinearLayout icon;
	}

	/**
	 * Sums the money values of the cards held in option 169 (as ActionOptionBean keys) and option
	 * 167 (as plain card keys). Cards that CardService cannot find are skipped. For example, cards
	 * worth 3 and 2 in option 169 plus one worth 1 in option 167 give 6. When option 169 is null,
	 * the OK button shows the cancel text and the cancel button is hidden.
	 */
	private void calculate() {
		int totalSelected = 0;
		Object object = Constant.gameMethod
				.getActionOption(169);
		if (object != null) {
			List<ActionOptionBean> tampungList = (List<ActionOptionBean>) object;

			for (ActionOptionBean key : tampungList) {
				CardBean cb = CardService
						.findCard(key.getActionKey());
				if (cb != null) {
					totalSelected += cb.getCardTypeBean()
							.getMoneyValue();
				}
			}

			okButton.setText(ctx.getResources().getString(R.string.ok));
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			okButton.setText(ctx.getResources().getString(
					R.string.cancel));
			cancelButton.setVisibility(View.GONE);
		}

		object = Constant.gameMethod
				.getActionOption(167);
		if (object != null) {
			List<Integer> list = (List<Integer>) object;

			for (int i : list) {

				CardBean cb = CardService
						.findCard(i);
				if (cb != null) {
					totalSelected += cb.getCardTypeBean()
							.getMoneyValue();
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		// Only the text before the marker is kept, so repeated calls replace the old total instead
		// of adding another one. For example, "Pay rent. Total to pay: 4" becomes "Pay rent. Total
		// to pay: 6", and a plain "Pay rent" gains the suffix.
		if (text.getText().toString().contains(". Total to pay: ")) {
			String[] split = text.getText().toString()
					.split(". Total to pay: ");

			sb.append(split[0]).append(". Total to pay: ")
					.append(totalSelected);
		} else {
			sb.append(text.getText()).append(". Total to pay: ")
					.append(totalSelected);
		}
		text.setText(sb.toString());
		sb.delete(0, sb.length());
	}

	/**
	 * The method is synchronized on the adapter so that two taps cannot interleave. It does
	 * nothing unless checkAction(105) returns 105, and it logs and ignores a key with no player
	 * card. paymentBy is set to 1 before the bean is built, so the stored action value is "1".
	 */
	private void handlePayment(final int key, CheckBox chkBox) {
		synchronized (this) {
			
			if(Constant.gameMethod.checkAction(105) != 105 ){
				return;
			}
			
			PlayerCardBean pcb = PlayerCardService
					.findPlayerCardByKey(key);
			if (pcb == null) {
				log.info("pcb == null key " + key);
				return;
			}
			pcb.setPaymentBy(1);

			Constant.gameMethod.startPlayingMediaPlayer(
					R.raw.slide_click, false);
			// A ticked box means the card is already in option 169, so it is unticked and removed.
			// Otherwise it is ticked and a clone of the new bean is stored.
			if (chkBox.isChecked()) {
				chkBox.setChecked(false);

				Constant.gameMethod.deleteActionOption(
						169,
						pcb.getCardKey());
				calculate();
			} else {
				chkBox.setChecked(true);
				ActionOptionBean actionOptionBean = new ActionOptionBean(
						169, String.valueOf(pcb
								.getPaymentBy()), pcb.getCardKey());
				Constant.gameMethod
						.setActionOption(actionOptionBean.clone());

				calculate();
			}
			// Runs after either branch, so every accepted tap ends by dismissing the popup window.
			Constant.gameMethod.dismissPopupWindow();
		}
	}

	/**
	 * Shows the card's money value followed by "M", for example "3M". If no card matches the key,
	 * the text view is left untouched. The image is added in either case.
	 */
	private void fillMoney(TextView tv, LinearLayout ly, int key) {
		StringBuilder sb = new StringBuilder();
		CardBean cb = CardService.findCard(key);

		if (cb != null) {
			tv.setVisibility(View.VISIBLE);
			sb.append(cb.getCardTypeBean().getMoneyValue()).append(
					"M");
			tv.setText(sb.toString());
			sb.delete(0, sb.length());
		}

		addPopUpProp(key, ly);
	}

	/**
	 * Builds a new ImageView for the key on each call and passes it, together with the row's
	 * frame, to layoutPopUpMoney.
	 */
	private void addPopUpProp(int key, final LinearLayout ly) {
		ImageView iv = addPopUpImage(key);

		Constant.gameLayout.layoutPopUpMoney(ly,
				iv);
	}

	private ImageView addPopUpImage(int key) {
		ImageView iv = new ImageView(ctx);

		Constant.gameMethod.setImageBitmap(iv, key,
				0, 2);
		return iv;
	}
}
