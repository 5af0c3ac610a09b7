/*
 * Turns each real-time message from a Games room into a string and passes it to
 * syncMessageCommunication. The work runs while holding the application context's monitor, so
 * messages handled under this lock never overlap.
 */
package com.zalvotra.modealcards.util.listener;

import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.zalvotra.modealcards.util.Constant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternetRealTimeMessageReceivedListener implements RealTimeMessageReceivedListener {
	
	private static Logger log =  LoggerFactory.getLogger(InternetRealTimeMessageReceivedListener.class);
	
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage rtm) {
		synchronized (Constant.gameMethod.getActivity().getApplicationContext()) {
			byte[] buf = rtm.getMessageData();
			// new String(buf) decodes with the platform default charset, so senders must encode
			// text the same way.
			String s = new String(buf);
			Constant.gameMethod.syncMessageCommunication(s);
		}
	}


}
