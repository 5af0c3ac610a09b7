/*
 * Forwards Play Games invitation events to the shared game methods in Constant: a new invitation
 * goes to invitationToPlay, and a removed one clears the stored incoming ID and redraws the
 * current screen.
 */
package com.zalvotra.modealcards.util.listener;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.zalvotra.modealcards.util.Constant;

public class InternetOnInvitationReceivedListener implements OnInvitationReceivedListener{

	@Override
	public void onInvitationReceived(Invitation invitation) {
		Constant.gameMethod.invitationToPlay(invitation);
	}

	@Override
	public void onInvitationRemoved(String invitationId) {
		// Only a removal of the invitation we stored changes anything; removals of other IDs are
		// ignored.
		if (Constant.mIncomingInvitationId != null && Constant.mIncomingInvitationId.equals(invitationId)) {
			Constant.mIncomingInvitationId = null;
			Constant.gameMethod.switchToScreen(Constant.mCurScreen);
	   }
	}

}
