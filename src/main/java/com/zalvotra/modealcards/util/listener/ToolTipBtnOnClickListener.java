/*
 * Shows a tooltip bubble next to one of five player sign buttons when that button is tapped.
 * onClick maps the button ID to a position from 1 to 5 and stores it in a field that setDialog
 * then reads, so the position must be set before setDialog runs. setDialog inflates the tip
 * layout, fills its title from the table screen's tooltip message for that position, rendered as
 * HTML, and builds an EasyDialog anchored to the matching sign button. If there is no message for
 * the position, no dialog is built and nothing is shown.
 */
package com.zalvotra.modealcards.util.listener;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.michael.easydialog.EasyDialog;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.util.Constant;

public class ToolTipBtnOnClickListener implements View.OnClickListener {

	/**
	 * Slot of the last tapped sign button, 1 to 5; it stays 0 only before the first matching
	 * click.
	 */
	private int position = 0;
	private AppCompatActivity activity;

	public ToolTipBtnOnClickListener(AppCompatActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// IDs other than the five sign buttons fall through without changing position or showing
		// anything.
		switch (id) {
			case R.id.player1_btn_sign:
				position = 1;
				EasyDialog easyDialog = setDialog();
				if (easyDialog != null) {
					easyDialog.show();
				}
				break;
			case R.id.player2_btn_sign:
				position = 2;
				easyDialog = setDialog();
				if (easyDialog != null) {
					easyDialog.show();
				}
				break;
			case R.id.player3_btn_sign:
				position = 3;
				easyDialog = setDialog();
				if (easyDialog != null) {
					easyDialog.show();
				}
				break;
			case R.id.player4_btn_sign:
				position = 4;
				easyDialog = setDialog();
				if (easyDialog != null) {
					easyDialog.show();
				}
				break;
			case R.id.player5_btn_sign:
				position = 5;
				easyDialog = setDialog();
				if (easyDialog != null) {
					easyDialog.show();
				}
				break;
		}
	}

	private EasyDialog setDialog() {
		EasyDialog easyDialog = null;
		// With a non-null parent, inflate(int, ViewGroup) attaches the new views to it and returns
		// the parent, so the tvTitle lookup below searches the parent's whole tree.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.layout_tip_text, (ViewGroup)  activity.findViewById(R.id.layout_root));
		final TextView title = (TextView) layout.findViewById(R.id.tvTitle);
		// A null entry for this position leaves easyDialog null, which onClick checks before
		// calling show().
		if (Constant.monopolyTableScreen.getToolTipMessage().get(position) != null) {
			// Html.fromHtml renders markup in the message instead of showing the tags as text.
			title.setText(Html.fromHtml(Constant.monopolyTableScreen.getToolTipMessage().get(position)));
			easyDialog = new EasyDialog(activity).setLayout(layout).setBackgroundColor(activity.getResources().getColor(R.color.maroon));
			// Slot 1 uses translation argument 1, gravity 0 and no alpha animations; the other
			// slots use translation argument 0, gravity 1 and fade in and out.
			switch (position) {
				case 1:
					easyDialog.setLocationByAttachedView(Constant.monopolyTableScreen.getBtnSign1());
					easyDialog.setAnimationTranslationShow(1, 1000, -800, 100f, -50f, 50f, 0f);
					easyDialog.setAnimationTranslationDismiss(1, 500, 0, -800f);
					easyDialog.setGravity(0);
					easyDialog.setTouchOutsideDismiss(true);
					easyDialog.setMatchParent(false);
					easyDialog.setMarginLeftAndRight(24, 24);
					easyDialog.setTouchOutsideDismiss(true);
					easyDialog.setOutsideColor(0);
					break;
				// Cases 2 to 5 apply identical settings and differ only in the sign button they
				// anchor to.
				case 2:
					easyDialog.setLocationByAttachedView(Constant.monopolyTableScreen.getBtnSign2());
					easyDialog.setAnimationTranslationShow(0, 1000, -600, 100f, -50f, 50f, 0f);
					easyDialog.setAnimationAlphaShow(1000, 0.3f, 1.0f);
					easyDialog.setAnimationTranslationDismiss(0, 500, -50f, 800f);
					easyDialog.setAnimationAlphaDismiss(500, 1.0f, 0f);
					easyDialog.setGravity(1);
					easyDialog.setTouchOutsideDismiss(true);
					easyDialog.setMatchParent(false);
					easyDialog.setMarginLeftAndRight(24, 24);
					easyDialog.setTouchOutsideDismiss(true);
					easyDialog.setOutsideColor(0);
					break;
				case 3:
					easyDialog.setLocationByAttachedView(Constant.monopolyTableScreen.getBtnSign3());
					easyDialog.setAnimationTranslationShow(0, 1000, -600, 100f, -50f, 50f, 0f);
					easyDialog.setAnimationAlphaShow(1000, 0.3f, 1.0f);
					easyDialog.setAnimationTranslationDismiss(0, 500, -50f, 800f);
					easyDialog.setAnimationAlphaDismiss(500, 1.0f, 0f);
					easyDialog.setGravity(1);
					easyDialog.setTouchOutsideDismiss(true);
					easyDialog.setMatchParent(false);
					easyDialog.setMarginLeftAndRight(24, 24);
					easyDialog.setTouchOutsideDismiss(true);
					easyDialog.setOutsideColor(0);
					break;
				case 4:
					easyDialog.setLocationByAttachedView(Constant.monopolyTableScreen.getBtnSign4());
					easyDialog.setAnimationTranslationShow(0, 1000, -600, 100f, -50f, 50f, 0f);
					easyDialog.setAnimationAlphaShow(1000, 0.3f, 1.0f);
					easyDialog.setAnimationTranslationDismiss(0, 500, -50f, 800f);
					easyDialog.setAnimationAlphaDismiss(500, 1.0f, 0f);
					easyDialog.setGravity(1);
					easyDialog.setTouchOutsideDismiss(true);
					easyDialog.setMatchParent(false);
					easyDialog.setMarginLeftAndRight(24, 24);
					easyDialog.setTouchOutsideDismiss(true);
					easyDialog.setOutsideColor(0);
					break;
				case 5:
					easyDialog.setLocationByAttachedView(Constant.monopolyTableScreen.getBtnSign5());
					easyDialog.setAnimationTranslationShow(0, 1000, -600, 100f, -50f, 50f, 0f);
					easyDialog.setAnimationAlphaShow(1000, 0.3f, 1.0f);
					easyDialog.setAnimationTranslationDismiss(0, 500, -50f, 800f);
					easyDialog.setAnimationAlphaDismiss(500, 1.0f, 0f);
					easyDialog.setGravity(1);
					easyDialog.setTouchOutsideDismiss(true);
					easyDialog.setMatchParent(false);
					easyDialog.setMarginLeftAndRight(24, 24);
					easyDialog.setTouchOutsideDismiss(true);
					easyDialog.setOutsideColor(0);
					break;
			}
		}
		// Returns null when the position has no tooltip message.
		return easyDialog;
	}

}
