/*
 * Backs a chat list in which each row shows a message prefixed by its sender's name and, for chat
 * type 1, a listen button that plays the voice clip. The sender is found by passing
 * Constant.gameMethod.firstDigit of the chat audio key to
 * PlayerService.findActivePlayerByPointView. Rows are recycled through a ViewHolder kept in the
 * view tag, so every bind resets the text, the click listener and the button visibility. Playback
 * goes through the shared Constant.monopolyTableScreen, whose playback-thread getter and setter
 * the listener uses.
 */
package com.zalvotra.modealcards.util.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.bean.ChatBean;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatAdapter extends ArrayAdapter<ChatBean> {

	private static Logger log = LoggerFactory.getLogger(ChatAdapter.class);
	
	/**
	 * The same list handed to the ArrayAdapter superclass, so entries added here are what getItem
	 * and getCount read.
	 */
	private ArrayList<ChatBean> dataSet;

	/**
	 * Holds the player found for the most recently bound row and is overwritten on every getView
	 * call.
	 */
	private Player player;

	public ChatAdapter(ArrayList<ChatBean> data, Context context) {
        super(context, R.layout.chat_message, data);
        this.dataSet = data;
    }

	/**
	 * Writes a clone of the bean straight into the shared list instead of storing the caller's own
	 * object.
	 */
	@Override
	public void add(ChatBean bean) {
		dataSet.add((ChatBean)bean.clone());
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		
		// Get the data item for this position
		final ChatBean dataModel = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		ViewHolder viewHolder; // view lookup cache stored in tag

		// Views are looked up once per inflated row and cached in the tag, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.chat_message, parent, false);
			viewHolder.txtName = (TextView) convertView.findViewById(R.id.textViewName);
			viewHolder.listenButton = (ImageButton) convertView.findViewById(R.id.listenButton);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if (dataModel != null) {
			StringBuilder sb = new StringBuilder();
			player = PlayerService.findActivePlayerByPointView(Constant.gameMethod.firstDigit(dataModel.getChatAudioKey()));
			// With a sender found the text reads "Name: message", and without one it is only the
			// message; a null message leaves "Name: " or an empty string.
			if (player != null) {
				sb.append(player.get_name()).append(": ");
				if(dataModel.getChatMessage() != null) {
					sb.append(dataModel.getChatMessage());	
				}
			} else {
				if(dataModel.getChatMessage() != null) {
					sb.append(dataModel.getChatMessage());	
				}
			}
			viewHolder.txtName.setText(sb.toString());
			sb.delete(0, sb.length());

			// The listener is replaced on each bind, so a recycled row plays the audio key of its
			// current bean rather than an earlier one.
			viewHolder.listenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					log.info("listenButton clicked");
	
					if (dataModel.getChatType() == 1) {
						// Any clip still playing is stopped and its thread cleared before the new
						// clip is requested, so two clips do not play at once.
						if (Constant.monopolyTableScreen.getmPlaybackThread() != null && Constant.monopolyTableScreen.getmPlaybackThread().playing()) {
							Constant.monopolyTableScreen.getmPlaybackThread().stopPlayback();
							Constant.monopolyTableScreen.setmPlaybackThread(null);
						}
	
						Constant.monopolyTableScreen.listenVoiceChat(dataModel.getChatAudioKey());
						
					}
				}
			});

			// Visibility is set in both branches because a recycled row may still show the button
			// from an earlier voice message.
			if (dataModel.getChatType() == 1) {
				viewHolder.listenButton.setVisibility(View.VISIBLE);
			} else {
				viewHolder.listenButton.setVisibility(View.GONE);
			}
		}

		// Return the completed view to render on screen
		return convertView; 
	}
	
	private static class ViewHolder {
		TextView txtName;
		ImageButton listenButton;
	}
}
