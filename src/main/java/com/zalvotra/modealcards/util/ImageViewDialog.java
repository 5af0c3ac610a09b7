/*
 * Shows a non-cancellable prompt with yes and no buttons and routes the player's answer into the
 * card rules. The title and message are joined with a break tag and handed, together with both
 * card lists and the card, to Constant.gameMethod.customToast2 to fill the dialog. Each button
 * dismisses the dialog before it acts, so any follow-up dialog opens after this one has closed.
 * The dialog is shown and then returned to the caller.
 */
package com.zalvotra.modealcards.util;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.rules.DeckRules;
import com.zalvotra.modealcards.util.rules.JustSayNoRules;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageViewDialog {
	private static Logger log = LoggerFactory.getLogger(ImageViewDialog.class);

	public Dialog showDialog(final AppCompatActivity activity,
							 final String msg,
							 final String title,
							 final int action,
							 final List<PlayerCardBean> beanList1,
							 final List<PlayerCardBean> beanList2,
							 final PlayerCardBean playerCardBean) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.popup_ask_permission);

		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(title).append("<br>").append(msg);
		Constant.gameMethod.customToast2(null, dialog, beanList1, beanList2, playerCardBean, stringBuilder.toString());
		// toString already produced an independent String for customToast2, so emptying the
		// builder here does not change the text that was passed.
		stringBuilder.delete(0, stringBuilder.length());

		final JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
		final DeckRules deckRules = new DeckRules(activity);

		Button yesButton = (Button) dialog.findViewById(R.id.positiveButton);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				log.info("yesButton clicked action: " + action);

				// Action 1 clones playerCardBean, so that card must be non-null. Action 2 checks
				// idle state and then continues the turn. Any other code only closes the dialog.
				switch (action) {
					case 1:
						justSayNoRules.useJustSayNo((PlayerCardBean) playerCardBean.clone(), dialog, beanList1, beanList2);
						break;
					case 2:
						Constant.gameMethod.checkIdle(null, dialog);
						// A confirmation code of 0 sends the hand to the deck. Any other value
						// reopens dialog 19 with a clone of the first bean in beanList1, which
						// must then hold at least one element.
						if (Constant.monopolyTableScreen.getConfirmationCode() == 0) {
							deckRules.processHandToDeck2();
						} else {
							if (beanList1 != null) {
								PlayerCardBean bean = (PlayerCardBean) beanList1.get(0).clone();
								Constant.gameMethod.onCreateDialog(19,
										null, bean, null, false);
							}
						}
						break;
					default:
				}
			}
		});

		Button noButton = (Button) dialog.findViewById(R.id.negativeButton);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				log.info("noButton clicked");

				// Only a card with type 2 and type key 8 takes the ignoreJustSayNo path. Every
				// other answer falls through to the check on beanList2 below.
				if (playerCardBean != null && playerCardBean.getCardType() == 2
						&& playerCardBean.getCardTypeKey() == 8) {
					justSayNoRules.ignoreJustSayNo(beanList1, beanList2);
				} else {
					/** a rejected double the rent request, otherwise the click is ignored */
					if (beanList2 != null && beanList2.size() > 0
							&& beanList2.get(0).getCardType() == 2
							&& beanList2.get(0).getCardTypeKey() == 2) {
						log.info("ignore double the rent clicked");
						Constant.gameMethod.deleteActionOption(132);
						Constant.gameMethod.deleteActionOption(136);

						// From here the branch matches action 2 of the yes button, except that
						// checkIdle is not called first.
						if (Constant.monopolyTableScreen.getConfirmationCode() == 0) {
							deckRules.processHandToDeck2();
						} else {
							if (beanList1 != null) {
								PlayerCardBean bean = (PlayerCardBean) beanList1.get(0).clone();
								Constant.gameMethod.onCreateDialog(19,
										null, bean, null, false);
							}
						}
					} 
				}
			}
		});

		dialog.show();

		return dialog;
	}

}
