/*
 * Stand-in for the Play Games sample helper BaseGameUtils: four small static helpers for sign-in
 * problems. Not the real helper; written from this project's calls.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseGameUtils {

	private static Logger log = LoggerFactory.getLogger(BaseGameUtils.class);

	/** Creates (does not show) a dialog with the text and an OK button. */
	public static Dialog makeSimpleDialog(Activity activity, String text) {
		return new AlertDialog.Builder(activity).setMessage(text)
				.setNeutralButton(android.R.string.ok, null).create();
	}

	/**
	 * Starts the result's resolution for requestCode and returns true; without a resolution it
	 * shows the fallback error and returns false.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
			int requestCode, int fallbackErrorMessage) {
		if (result.hasResolution()) {
			activity.startActivityForResult(result.getResolution(), requestCode);
			return true;
		}
		makeSimpleDialog(activity, activity.getString(fallbackErrorMessage)).show();
		return false;
	}

	/** Shows the error message for a sign-in screen that came back without success. */
	public static void showActivityResultError(Activity activity, int requestCode, int actualResponseCode,
			int errorDescription) {
		log.warn("request " + requestCode + " came back with " + actualResponseCode);
		makeSimpleDialog(activity, activity.getString(errorDescription)).show();
	}

	/** Checks that each string resource (the app id) is a non-empty number; logs a warning if not. */
	public static boolean verifySampleSetup(Activity activity, int... resIds) {
		boolean ok = true;
		for (int resId : resIds) {
			String value = activity.getString(resId);
			if (!value.matches("[0-9]+")) {
				log.warn("setup problem: resource " + activity.getResources().getResourceEntryName(resId)
						+ " is \"" + value + "\", not a numeric id");
				ok = false;
			}
		}
		return ok;
	}
}
