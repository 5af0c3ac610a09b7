/*
 * Static accessors over the app's default SharedPreferences. Each setter opens an editor, writes
 * one key and calls apply(), which updates memory at once and writes to disk in the background.
 * The "first time" flags and the vibrator flag default to true, in-progress defaults to false, and
 * string values default to null. Two keys hold JSON arrays. The ping key is a list of strings that
 * is only ever counted. The ping-to key is an array of single-key objects, each mapping an address
 * to a counter, which is read back filtered against the active remote players.
 */
package com.zalvotra.modealcards.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.zalvotra.modealcards.util.service.PlayerService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveSharedPreference {
	private static Logger log = LoggerFactory.getLogger(SaveSharedPreference.class);

	/**
	 * This is a preference key inside the default preferences, not the name of a separate
	 * preferences file.
	 */
	private static final String SHARE_FILE_NAME = "share_file_name";
	private static final String PREF_IN_PROGRESS = "in_progress";
	private static final String PREF_ISFIRST_BLUETOOTH = "isFirstBluetooth";
	private static final String PREF_ISFIRST_INTERNET = "isFirstInternet";
	private static final String PREF_ISFIRST_PAYMENT = "isFirstPayment";
	private static final String PREF_ISFIRST_DECK_HISTORY = "deckHistory";
	private static final String PREF_ISFIRST_WILDPROP_HAND = "isFirstWildPropHand";
	private static final String PREF_ISFIRST_WILDPROP_PROPERTY = "isFirstWildPropProperty";
	private static final String PREF_ISFIRST_MULTICOLOR_PROPERTY = "isFirstMultiProperty";
	private static final String PREF_WILDPROP_HAND = "wildPropHand";
	private static final String PREF_WILDPROP_PROPERTY = "wildPropProperty";
	private static final String PREF_MULTICOLOR_PROPERTY = "multiProperty";
	private static final String PREF_TURN_VIBRATOR = "turnVibrator";
	private static final String PREF_NEW_SAVE_KEY = "newSaveKey";
	private static final String PREF_RESUME_SAVE_KEY = "resumeSaveKey";
	private static final String PREF_PING = "ping";
	private static final String PREF_PING_TO = "ping_to";

	/* preference */
	private static SharedPreferences getSharedPreferences(Context ctx) {
		// Every accessor goes through this helper, so all keys share the one default preferences
		// file for the context's package.
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static void setPrefInProgress(Context ctx, boolean inProgress) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_IN_PROGRESS, inProgress);
		editor.apply();
	}

	/**
	 * The result is boxed from the primitive read, with false as the default.
	 */
	public static Boolean getPrefInProgress(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_IN_PROGRESS, false);
	}

	public static void setFirstBluetooth(Context ctx, boolean value) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_ISFIRST_BLUETOOTH, value);
		editor.apply();
	}

	/**
	 * Reads true until setFirstBluetooth stores false. The other isFirst getters follow the same
	 * pattern with their own keys.
	 */
	public static boolean getIsFirstBluetooth(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_ISFIRST_BLUETOOTH,
				true);
	}

	static void setFirstInternet(Context ctx, boolean value) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_ISFIRST_INTERNET, value);
		editor.apply();
	}

	static boolean getIsFirstInternet(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_ISFIRST_INTERNET,
				true);
	}

	public static void setFirstPayment(Context ctx, boolean value) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_ISFIRST_PAYMENT, value);
		editor.apply();
	}

	public static boolean getIsFirstPayment(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_ISFIRST_PAYMENT,
				true);
	}

	public static void setFirstDeckHistory(Context ctx, boolean value) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_ISFIRST_DECK_HISTORY, value);
		editor.apply();
	}

	public static boolean getIsFirstDeckHistory(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_ISFIRST_DECK_HISTORY,
				true);
	}

	public static void setClear(Context ctx) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.apply();
	}

	public static void setFirstWildPropHand(Context ctx, boolean value) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_ISFIRST_WILDPROP_HAND, value);
		editor.apply();
	}

	public static boolean getIsFirstWildPropHand(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_ISFIRST_WILDPROP_HAND,
				true);
	}

	public static void setFirstWildPropProperty(Context ctx, boolean value) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_ISFIRST_WILDPROP_PROPERTY, value);
		editor.apply();
	}

	public static boolean getIsFirstWildPropProperty(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_ISFIRST_WILDPROP_PROPERTY,
				true);
	}

	public static void setFirstMultiProperty(Context ctx, boolean value) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_ISFIRST_MULTICOLOR_PROPERTY, value);
		editor.apply();
	}

	public static boolean getIsFirstMultiProperty(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_ISFIRST_MULTICOLOR_PROPERTY,
				true);
	}

	public static void setWildPropHand(Context ctx, String value) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_WILDPROP_HAND, value);
		editor.apply();
	}

	/**
	 * Returns null until setWildPropHand has stored a value.
	 */
	public static String getWildPropHand(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_WILDPROP_HAND,
				null);
	}

	public static void setWildPropProperty(Context ctx, String value) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_WILDPROP_PROPERTY, value);
		editor.apply();
	}

	public static String getWildPropProperty(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_WILDPROP_PROPERTY,
				null);
	}

	public static void setMultiProperty(Context ctx, String value) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_MULTICOLOR_PROPERTY, value);
		editor.apply();
	}

	public static String getMultiProperty(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_MULTICOLOR_PROPERTY,
				null);
	}

	public static void setPrefTurnVibrator(Context ctx, boolean isTurn) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_TURN_VIBRATOR, isTurn);
		editor.apply();
	}

	public static boolean getPrefTurnVibrator(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_TURN_VIBRATOR, true);
	}

	public static String getPrefNewSaveKey(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_NEW_SAVE_KEY, null);
	}

	public static void setPrefNewSaveKey(Context ctx, String newSaveKey) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_NEW_SAVE_KEY, newSaveKey);
		editor.apply();
	}

	public static String getPrefResumeSaveKey(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_RESUME_SAVE_KEY, null);
	}

	static void setPrefResumeSaveKey(Context ctx, String resumeSaveKey) {
		Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_RESUME_SAVE_KEY, resumeSaveKey);
		editor.apply();
	}

	/* ping */
	static int getPrefPing(Context context) {
		// Only the number of entries is used; the collected strings are discarded. For example, a
		// stored value of ["a","b"] returns 2. A missing value returns 0. Unparseable JSON prints
		// the stack trace and also returns 0, because the JSONArray constructor fails before any
		// entry is added.
		List<String> ping = new ArrayList<>();
		String json = getSharedPreferences(context).getString(PREF_PING, null);
		if (null != json) {
			try {
				JSONArray a = new JSONArray(json);
				for (int i = 0; i < a.length(); i++) {
					String url = a.optString(i);
					ping.add(url);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ping.size();
	}

	/**
	 * The value is appended without any duplicate check, so each call adds one entry and raises
	 * getPrefPing by one. If the stored JSON cannot be parsed, nothing is written and the old
	 * value stays.
	 */
	static void setPrefPing(Context context, String ip) {
		String json = getSharedPreferences(context).getString(PREF_PING, null);
		try {
			JSONArray a;
			if (null != json) {
				a = new JSONArray(json);
			} else {
				a = new JSONArray();
			}

			a.put(ip);
			Editor editor = getSharedPreferences(context).edit();
			editor.putString(PREF_PING, a.toString());
			editor.apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** removes all stored pings */
	static void removePrefPing(Context context) {
		Editor editor = getSharedPreferences(context).edit();
		// Storing null through the editor removes the key, so getPrefPing then returns 0.
		editor.putString(PREF_PING, null);
		editor.apply();
	}

	static ConcurrentHashMap<String, Integer> getPrefPingTo(Context context) {
		ConcurrentHashMap<String, Integer> map = new ConcurrentHashMap<>();
		String json = getSharedPreferences(context).getString(PREF_PING_TO, null);
		if (null != json) {
			try {
				// Only addresses in this list are read back, so counters kept for players who are
				// inactive or local are never returned.
				List<String> addressList = PlayerService.findAllActivePlayerAddressExceptLocalPlayer();

				JSONArray a = new JSONArray(json);
				for (int i = 0; i < a.length(); i++) {
					JSONObject obj = a.getJSONObject(i);
					// Each stored object is matched against the first listed address it contains,
					// then the loop moves on to the next object.
					for (String address : addressList) {
						if (obj.has(address)) {
							int count = obj.getInt(address);
							/** only addresses counted more than 15 times are returned */
							if (count > 15) {
								// For example, with both addresses active, [{"x":16},{"y":3}]
								// yields {x=16}. If a counter is not an int, the exception stops
								// the scan, and entries already put in the map are still returned.
								map.put(address, count);
							}
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return map;
	}

	/**
	 * Increments the counter for one address. If an object already holds the address, its count is
	 * read and its key is removed, then a fresh object with count+1 is appended. For example,
	 * [{"x":2}] becomes [{},{"x":3}]. The emptied object stays in the array, and readers skip it
	 * because it has no address keys.
	 */
	static void setPrefPingTo(Context context, String address) {
		String json = getSharedPreferences(context).getString(PREF_PING_TO, null);
		try {
			JSONArray a;
			if (null != json) {
				a = new JSONArray(json);
			} else {
				a = new JSONArray();
			}

			// A count of 0 for an unseen address makes the first call store 1.
			int count = 0;
			for (int i = 0; i < a.length(); i++) {
				JSONObject obj = a.getJSONObject(i);
				if (obj.has(address)) {
					count = obj.getInt(address);
					obj.remove(address);
					break;
				}
			}

			a.put(new JSONObject().put(address, count + 1));

			Editor editor = getSharedPreferences(context).edit();
			editor.putString(PREF_PING_TO, a.toString());
			editor.apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the key from the first object holding the address and leaves that object in place as
	 * {}. When nothing was stored yet, "[]" is written. A parse failure leaves the stored value
	 * unchanged.
	 */
	static void removePrefPingTo(Context context, String address) {
		String json = getSharedPreferences(context).getString(PREF_PING_TO, null);
		try {
			JSONArray a;
			if (null != json) {
				a = new JSONArray(json);
			} else {
				a = new JSONArray();
			}

			for (int i = 0; i < a.length(); i++) {
				JSONObject obj = a.getJSONObject(i);
				if (obj.has(address)) {
					obj.remove(address);
					break;
				}
			}

			Editor editor = getSharedPreferences(context).edit();
			editor.putString(PREF_PING_TO, a.toString());
			editor.apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static String getShareFileName(Context context) {
		// Returns null until setShareFileName has stored a value.
		return getSharedPreferences(context).getString(SHARE_FILE_NAME, null);
	}

	public static void setShareFileName(Context context, String value) {
		Editor editor = getSharedPreferences(context).edit();
		editor.putString(SHARE_FILE_NAME, value);
		editor.apply();
	}

}
