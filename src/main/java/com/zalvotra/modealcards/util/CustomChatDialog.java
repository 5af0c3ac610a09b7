/*
 * Builds the in-game chat dialog through a nested Builder: setPositiveButton records the
 * send-button text, then create inflates the chat layout anchored at the bottom centre. Send takes
 * the text field's content, wraps any non-empty text in a ChatBean with the table screen's current
 * chat key, and sends a clone of it. The voice button increments that chat key, plays a beep, and
 * when the beep finishes it records for three seconds before a timer stops recording on the UI
 * thread. The recording thread and the media player are kept on the shared table screen and in
 * Constant, not in the dialog.
 */
package com.zalvotra.modealcards.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.util.bean.ChatBean;
import com.zalvotra.modealcards.util.voiceChat.AudioDataReceivedListener;
import com.zalvotra.modealcards.util.voiceChat.RecordingThread;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom Dialog
 */
public class CustomChatDialog extends Dialog {

	private static Logger log = LoggerFactory.getLogger(CustomChatDialog.class);

	/**
	 * Private, so instances come only from Builder.create, always with the chat theme.
	 */
	private CustomChatDialog(AppCompatActivity activity, int theme) {
		super(activity, theme);
	}

	public static class Builder {
		private AppCompatActivity activity;
		private EditText et;
		private ImageButton ibVoiceChat;

		public Builder(AppCompatActivity activity) {
			this.activity = activity;
		}

		private String positiveButtonText;

		private DialogInterface.OnClickListener positiveButtonClickListener;

		/**
		 * create only checks that this listener is non-null before installing its own send
		 * handler. The listener itself is not called there.
		 */
		public Builder setPositiveButton(
				final String positiveButtonText,
				final DialogInterface.OnClickListener listener) {

			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;

			return this;
		}

		/**
		 * Call setPositiveButton first if a send button is wanted; without text the button is
		 * hidden. Each create call overwrites et and ibVoiceChat, so the handlers act on the views
		 * of the last dialog built.
		 */
		public CustomChatDialog create() {
			LayoutInflater inflater = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Dialog style
			final CustomChatDialog dialog = new CustomChatDialog(this.activity,
					R.style.chat);
			View layout = inflater.inflate(R.layout.chat_layout, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
			dialog.addContentView(layout, lp);

			// Message input field
			this.et = (EditText) layout.findViewById(R.id.txtMsg);
			// positive button text and listener
			if (this.positiveButtonText != null) {
				((Button) layout.findViewById(R.id.btnSend))
						.setText(this.positiveButtonText);

				if (this.positiveButtonClickListener != null) {
					layout.findViewById(R.id.btnSend).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String message = CustomChatDialog.Builder.this.et
											.getText().toString();

									// Empty input is never sent. After sending, the field is reset
									// to Constant.mOutStringBuffer, which initChat sets empty.
									if (!message.isEmpty()) {
										// Uses the same chat key counter that startRecording
										// increments.
										ChatBean chatBean = new ChatBean(
												0,
												message,
												Constant.monopolyTableScreen.getChatKey());

										Constant.gameMethod
												.sendChatMessage((ChatBean) chatBean
														.clone()); // write the
																	// text
																	// message

										CustomChatDialog.Builder.this.et
												.setText(Constant.mOutStringBuffer); // Reset
																						// the
																						// output
																						// EditText
																						// field
									}
								}
							});
				}
			} else {
				// if no positive button text is provided
				// let's hide it completely
				layout.findViewById(R.id.btnSend).setVisibility(View.GONE);
			}

			// Voice chat
			this.ibVoiceChat = (ImageButton) layout.findViewById(R.id.btnVoice);
			this.ibVoiceChat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					log.info("voice chat start");
					startRecording();
				}
			});
			dialog.setContentView(layout, lp);
			return dialog;
		}

		/**
		 * The chat key is incremented before anything else, so each voice message gets a new key.
		 * A new recording thread with an empty data listener replaces any stored one. The
		 * recording check below reads that new thread.
		 */
		private void startRecording() {
			Constant.monopolyTableScreen.setChatKey(Constant.monopolyTableScreen
					.getChatKey() + 1);

			// start recording
			Constant.monopolyTableScreen
					.setmRecordingThread(new RecordingThread(
							new AudioDataReceivedListener() {
								@Override
								public void onAudioDataReceived(short[] mlaw) {
								}
							}));

			// record for 3 seconds and auto stop
			if (!Constant.monopolyTableScreen.getmRecordingThread().recording()) {
				// The voice button stays disabled until the timed stop runs. It is re-enabled
				// even if stopRecording throws.
				this.ibVoiceChat.setEnabled(false);

				// Recording starts only after the beep completes. On a playback error the player
				// is reset and no recording starts.
				Constant.chatMediaPlayer = MediaPlayer.create(this.activity,
						R.raw.beep);
				Constant.chatMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.reset();
								Constant.gameMethod
										.stopPlayingMediaPlayer(R.raw.beep);

								Constant.monopolyTableScreen
										.getmRecordingThread()
										.startRecording();

								log.info("TimerTask");
								// record for 3 seconds and stop
								Timer timer = new Timer();
								TimerTask task = new TimerTask() {

									@Override
									public void run() {
										Builder.this.activity
												.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														// If another path has already cleared the thread,
														// the stop is skipped.
														if (Constant.monopolyTableScreen
																.getmRecordingThread() != null) {
															try {
																Constant.monopolyTableScreen
																		.getmRecordingThread()
																		.stopRecording();
																Constant.monopolyTableScreen
																		.setmRecordingThread(null);

																Constant.gameMethod
																		.startPlayingMediaPlayer(
																				R.raw.click_off,
																				false);
																Builder.this.ibVoiceChat
																		.setEnabled(true);
															} catch (Exception e) {
																// Failures are logged; the thread reference is
																// cleared and the button re-enabled.
																log.error(
																		"stopRecording failed",
																		e);
																Constant.monopolyTableScreen
																		.setmRecordingThread(null);
																Builder.this.ibVoiceChat
																		.setEnabled(true);
															}
														}
													}
												});
									}
								};

								timer.schedule(task, 3000);
								log.info("TimerTask end");
							}
						});

				Constant.chatMediaPlayer
						.setOnErrorListener(new MediaPlayer.OnErrorListener() {

							@Override
							public boolean onError(MediaPlayer mp, int what,
									int extra) {
								mp.reset();
								Constant.gameMethod
										.stopPlayingMediaPlayer(R.raw.beep);
								return false;
							}
						});

				Constant.chatMediaPlayer.start();
			} else { // stop recording
				// Stops the current recording and clears the shared reference.
				Constant.monopolyTableScreen.getmRecordingThread()
						.stopRecording();
				Constant.monopolyTableScreen.setmRecordingThread(null);
			}
		}
	}
}
