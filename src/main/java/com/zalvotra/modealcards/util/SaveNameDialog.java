/*
 * Builds the change-name dialog on the main looper and publishes it through
 * Constant.changeNameDialog. The text field first shows the on-screen player name, then the name
 * saved for Constant.IMEI if a record exists. Save trims the input and only accepts 3 to 8
 * characters. It then updates the stored record or inserts a new one, and shows the name in upper
 * case on the player-name label. Cancel closes the dialog without touching storage.
 */
package com.zalvotra.modealcards.util;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.service.SavedNameService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveNameDialog {
	private static Logger log = LoggerFactory.getLogger(SaveNameDialog.class);

	public Dialog showDialog(final AppCompatActivity activity) {
		// the dialog is built and shown on the main thread
		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() {
			public void run() {
				Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.popup_change_name);
				Constant.changeNameDialog = dialog;
				final EditText changeName = (EditText) Constant.changeNameDialog.findViewById(R.id.etName);
				// The label text is only a fallback. A saved record found on the next line
				// replaces it.
				changeName.setText(Constant.gameMethod.getTvPlayerName().getText().toString());
				SavedNameBean savedNameBean = SavedNameService.findPlayer(Constant.IMEI);
				if (savedNameBean != null) { /** show the name saved in DB */
					changeName.setText(savedNameBean.getName());
					changeName.invalidate();
				}

				Button saveButton = (Button) Constant.changeNameDialog.findViewById(R.id.positiveButton);
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty field is ignored without any message.
						if (changeName.getText() != null && changeName.getText().length() > 0) {
							String name = changeName.getText().toString().trim();
							log.info("saveButton clicked changeName " + name);
							// The length is measured after trimming, so "  Ann  " becomes "Ann" (3
							// characters) and is accepted. "Al" and "Alexander" fail and show the
							// toast instead.
							if (name.length() > 2 && name.length() < 9) {
								dialog.dismiss();
								Constant.gameMethod.dismissChangeNameDialog();

								// The record is looked up again at click time. An existing row is
								// updated, otherwise a new row is inserted for this device.
								SavedNameBean savedNameBean = SavedNameService.findPlayer(Constant.IMEI);
								if (savedNameBean != null) { /** update name in DB */
									savedNameBean.setName(name);
									SavedNameService.updatePlayer(savedNameBean);
								} else { /** insert name after click into DB */
									// The new row carries the IMEI and the name, with its numeric
									// fields set to zero.
									SavedNameBean savedName = new SavedNameBean(Constant.IMEI, name, 0, 0, 0L);
									SavedNameService.insertPlayer(savedName);
								}

								// The trimmed name passes through Html.fromHtml, so any markup
								// characters in it are interpreted rather than shown literally.
								Constant.gameMethod.getTvPlayerName().setText(Html.fromHtml(name.trim().toUpperCase()));
							} else {
								Constant.gameMethod.customToast(null,
										null,
										null,
										"Your name too long. Min. 3 Characters and " +
												"max. 8 Characters!", true);
							}
						}
					}
				});

				Button cancelButton = (Button) Constant.changeNameDialog.findViewById(R.id.negativeButton);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both buttons dismiss the local dialog and also call
						// dismissChangeNameDialog on the game method.
						dialog.dismiss();
						Constant.gameMethod.dismissChangeNameDialog();
					}
				});

				Constant.changeNameDialog.show();
			}
		});

		// The Runnable was only posted, not run, so this returns whatever
		// Constant.changeNameDialog held when showDialog was entered. The dialog built by this
		// call is assigned later.
		return Constant.changeNameDialog;
	}

}
