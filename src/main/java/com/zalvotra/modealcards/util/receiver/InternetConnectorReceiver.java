package com.zalvotra.modealcards.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalvotra.modealcards.util.Constant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hears connectivity changes. When the network goes away while this device is in an Internet
 * room, the player is told and the room is left, which saves a game in progress.
 */
public class InternetConnectorReceiver extends BroadcastReceiver {

    private static Logger log = LoggerFactory.getLogger(InternetConnectorReceiver.class);

    public InternetConnectorReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean online = netInfo != null && netInfo.isConnectedOrConnecting();
        log.info("onReceive online " + online);
        if (!online && Constant.isInternet && Constant.mRoom != null && Constant.gameMethod != null) {
            Constant.gameMethod.customToast(null, null, null, "There is a problem with your network connection.", true);
            Constant.gameMethod.leaveRoom();
        }
    }
}
