/*
 * Shows a list of card keys as images in a popup, one row per key. Each bind builds a new
 * ImageView, has Constant.gameMethod.setImageBitmap draw the card for that key, and hands the
 * image and the row's LinearLayout to Constant.gameLayout.layoutPopUpMoney. The adapter keeps no
 * selection or other state beyond the key list.
 */
package com.zalvotra.modealcards.util.adapter;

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

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopupDeckHistoryAdapter extends BaseAdapter {
	
	private static Logger log = LoggerFactory.getLogger(PopupMoneyAdapter.class);

	/**
	 * Card keys, one per row; getItem returns the key as an Integer for fillCard.
	 */
	private List<Integer> elements;
	private AppCompatActivity ctx;
	

	public PopupDeckHistoryAdapter(AppCompatActivity ctx, List<Integer> elements) {
		this.elements = elements;
		log.info("elementsSize " + elements.size());
		this.ctx = ctx;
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

		ViewHolder holder;
		LayoutInflater inflater;

		// The inflated row's container is cached in the tag, so recycled rows reuse it instead of
		// calling findViewById again.
		if (convertView == null) {
			inflater = (LayoutInflater) ctx.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.popup_image, parent, false);
			holder = new ViewHolder();
			holder.icon = (LinearLayout) convertView.findViewById(R.id.popup_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		// A fresh ImageView is created on every bind, recycled rows included, and placed in this
		// row's container.
		fillCard(holder.icon, (Integer)getItem(position));


		return convertView;
	}

	private class ViewHolder {
		LinearLayout icon;
	}

	private void fillCard(LinearLayout ly, int key) {
		addPopUpProp(key, ly);
	}

	private void addPopUpProp(int key, LinearLayout ly) {
		log.info("addPopUpProp");

		ImageView iv = addPopUpImage(key);
		Constant.gameLayout.layoutPopUpMoney(ly, iv);
		log.info("addPopUpProp End");
	}

	private ImageView addPopUpImage(int key) {
		log.info("addPopUpImage key " + key);
		// The image view takes the activity as its context, whereas inflation above goes through
		// the application context.
		ImageView iv = new ImageView(ctx);
		Constant.gameMethod.setImageBitmap(iv, key, 0, 2);
		log.info("addPopUpImageProperty End");
		return iv;
	}


}
