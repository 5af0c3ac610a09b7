/*
 * Lets the player tick cards from a list of keys before doubling rent, keeping the ticked keys in
 * action option 167 and not in the adapter. Each bind reads option 167 back to restore ticks, so
 * rows stay correct after recycling. A tick or untick goes through handlePayment, which updates
 * option 167 and then calls calculate. calculate rewrites the dialog's prompt text and its ok and
 * cancel buttons from the size of that list.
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
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.service.PlayerCardService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopupDoubleRentAdapter extends BaseAdapter {

    private static Logger log = LoggerFactory.getLogger(PopupMoneyAdapter.class);

    /**
     * Card keys, one per row; the key is both the image source and the value stored in option 167.
     */
    private List<Integer> elements;
    private AppCompatActivity ctx;
    /**
     * The prompt and the two buttons belong to the enclosing dialog, and calculate rewrites them
     * after every change.
     */
    private TextView text;
    private Button okButton;
    private Button cancelButton;

    public PopupDoubleRentAdapter(AppCompatActivity ctx, List<Integer> elements, TextView text, Button okButton, Button cancelButton) {
        this.elements = elements;
        log.info("elementsSize " + elements.size());
        this.ctx = ctx;
        this.text = text;
        this.okButton = okButton;
        this.cancelButton = cancelButton;
        // checkIdle runs at construction with the table screen's popup dialog, the same call
        // PlayerAdapter makes.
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

        ViewHolder holder;
        LayoutInflater inflater;

        if (convertView == null) {
            inflater = (LayoutInflater) ctx.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.popup_money_content, parent, false);
            holder = new ViewHolder();
            holder.chkBox = (CheckBox) convertView.findViewById(R.id.chkBox);
            holder.icon = (LinearLayout) convertView.findViewById(R.id.prop_frame);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Cleared first so a recycled row does not carry a tick from an earlier key; it is ticked
        // again only if this key is in option 167.
        holder.chkBox.setChecked(false);
        fillMoney(holder.icon, (Integer) getItem(position));
        // Option 167 holds a list of card keys; for example, a list [12, 40] ticks the rows for
        // keys 12 and 40.
        Object object = Constant.gameMethod.getActionOption(167);
        if (object != null) {
            List<Integer> list = (List<Integer>) object;
            for (int value : list) {
                if (value == (Integer) getItem(position)) {
                    holder.chkBox.setChecked(true);
                }
            }
        }

        final CheckBox chkbox = holder.chkBox;
        holder.chkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The box has ticked itself already; handlePayment does the ticking.
                chkbox.toggle();
                handlePayment((Integer) getItem(position), chkbox);
            }
        });

        // A tap elsewhere on the row leaves the box alone, so handlePayment flips it from its
        // current state.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handlePayment((Integer) getItem(position), chkbox);
            }
        });


        return convertView;
    }

    private class ViewHolder {
        CheckBox chkBox;
        LinearLayout icon;
    }

    /**
     * One selected card gives the "two of three" prompt and any other list size gives "three of
     * three"; with option 167 absent, the plain question is shown, the ok button reads no and
     * cancel is hidden.
     */
    private void calculate() {
        StringBuilder sb = new StringBuilder();
        Object object = Constant.gameMethod.getActionOption(167);
        if (object != null) {
            List<Integer> list = (List<Integer>) object;
            if (list.size() == 1) {
                sb.append("This action counts as two of your three possible card plays. Do you want to double the rent?");
            } else {
                sb.append("This action counts as three of your three possible card plays. Do you want to double the rent?");
            }
            okButton.setText(ctx.getResources().getString(R.string.yes));
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            sb.append("Do you want to double the rent?");
            okButton.setText(ctx.getResources().getString(R.string.no));
            cancelButton.setVisibility(View.GONE);
        }
        text.setText(sb.toString());
        sb.delete(0, sb.length());
    }

    /**
     * Synchronized on the adapter, so taps are handled one at a time. A key with no matching
     * player card is only logged, leaving the box and option 167 unchanged. Otherwise the box
     * flips, the card key is removed from or added to option 167, the prompt is recalculated and
     * the popup window is dismissed.
     */
    private synchronized void handlePayment(int key, CheckBox chkBox) {
        PlayerCardBean pcb = PlayerCardService.findPlayerCardByKey(key);
        if (pcb == null) {
            log.info("pcb == null key " + key);
        } else {
            Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);

            if (chkBox.isChecked()) {
                chkBox.setChecked(false);
                Constant.gameMethod.deleteActionOption(167, pcb.getCardKey());
                calculate();
            } else {
                chkBox.setChecked(true);
                ActionOptionBean actionOptionBean = new ActionOptionBean(167, "", pcb.getCardKey());
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                calculate();
            }
            Constant.gameMethod.dismissPopupWindow();
        }
    }

    private void fillMoney(LinearLayout ly, int key) {
        addPopUpProp(key, ly);
    }

    private void addPopUpProp(int key, LinearLayout ly) {
        ImageView iv = addPopUpImage(key);
        // Uses the same layout helper as the deck history popup, with the image drawn for this
        // card key.
        Constant.gameLayout.layoutPopUpMoney(ly, iv);
    }

    private ImageView addPopUpImage(int key) {
        ImageView iv = new ImageView(ctx);
        Constant.gameMethod.setImageBitmap(iv, key, 0, 2);
        return iv;
    }
}
