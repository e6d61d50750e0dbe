/*
 * Keeps per-player subscription records in the subscriptions preference store. Each record sits
 * under the key gameCode:playerId:productId, built from the current session and configuration, and
 * holds paymentState:expiry as text. updateExpiryDatetime writes a record, the select methods
 * split it apart, haveSubsData tests for any value and deleteSubsData removes it. Each public
 * method reads the player ID and game code, so the session and configuration must already be set
 * up.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

public class SubsManager {
	
	public static final String SUBS = "subscriptions";
	
	/**
	 * Joins the parts with colons and drops the third when it is null: ("g1", "p7", "sub_a") gives
	 * "g1:p7:sub_a", and ("g1", "p7", null) gives "g1:p7". The same helper also builds the stored
	 * values.
	 */
	private static String buildKey(String gameCode, String playerId, String productId) {
		
		String key = null;
		if (productId == null) {
			key = gameCode + ":" + playerId;
		} else {
			key = gameCode + ":" + playerId + ":" + productId;
		}
		
		return key;
	}
	
	public static void deleteSubsData(Context context, String productId) {

		String playerId = SessionImpl.getInstance().getPlayerID();
		String gameCode = ConfigurationImpl.getInstance().getGameCode();
		String key = buildKey(gameCode, playerId, productId);
		
		Log.d("SubsManager", "deleteSubsData_ key : " + key);
		
		// An empty product ID leaves nothing to clear, because its key would end in a bare colon.
		if (productId.isEmpty()) {
			return;
		}
		
		PreferencesManager.clear(context, SUBS, key);
	}
	
	public static boolean haveSubsData(Context context, String productId) {

		String playerId = SessionImpl.getInstance().getPlayerID();
		String gameCode = ConfigurationImpl.getInstance().getGameCode();
		String key = buildKey(gameCode, playerId, productId);
		
		try {
			String d = PreferencesManager.read(context, SUBS, key);
			if (d != null && d.length() > 0) {
				Log.d("SubsManager", "haveSubData - true : " + productId + ", " + d);
				return true;
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		Log.d("SubsManager", "haveSubData - false : " + productId);
		
		return false;
	}
	
	public static long selectExpiryDatetime(Context context, String productId) {

		long expiryDatetime = -1;
		String playerId = SessionImpl.getInstance().getPlayerID();
		String gameCode = ConfigurationImpl.getInstance().getGameCode();
		String key = buildKey(gameCode, playerId, productId);
		try {
			if (!productId.isEmpty()) {
				String d = PreferencesManager.read(context, SUBS, key);
				// Values shorter than four characters count as absent. For a stored "1:12345" the
				// part after the colon, 12345, is returned. A missing or non-numeric part lands in
				// the catch and leaves -1.
				if (d != null && d.length() > 3) {
					expiryDatetime = Long.parseLong(d.split(":")[1]);
					Log.d("SubsManager", "selectExpiryDatetime_ key : " + key + ", ExpiryDatetime : " + expiryDatetime);
					return expiryDatetime;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d("SubsManager", "selectExpiryDatetime_ key : " + key + ", ExpiryDatetime : " + expiryDatetime + (expiryDatetime == -1 ? " (fail)" : ""));
		return expiryDatetime;
	}
	
	public static int selectPaymentState(Context context, String productId) {

		int paymentState = -1;
		String playerId = SessionImpl.getInstance().getPlayerID();
		String gameCode = ConfigurationImpl.getInstance().getGameCode();
		String key = buildKey(gameCode, playerId, productId);
		try {
			if (!productId.isEmpty()) {
				String d = PreferencesManager.read(context, SUBS, key);
				if (d != null && d.length() > 3) {
					paymentState = Integer.parseInt(d.split(":")[0]);
					// Only 0 and 1 are accepted; any other number, or text that fails to parse,
					// yields -1.
					if (paymentState == 0 || paymentState == 1) {
					} else {
						paymentState = -1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d("SubsManager", "selectPaymentState_ key : " + key + ", paymentState : " + paymentState);
		return paymentState;
	}
	
	public static void updateExpiryDatetime(Context context, String productId, String sExpiryDatetime, int paymentState) {

		String playerId = SessionImpl.getInstance().getPlayerID();
		String gameCode = ConfigurationImpl.getInstance().getGameCode();
		String key = buildKey(gameCode, playerId, productId);
		// Reuses buildKey to join state and expiry, so paymentState 1 with "12345" is stored as
		// "1:12345", which is the layout the select methods split.
		String value = buildKey(Integer.toString(paymentState), sExpiryDatetime, null);
		PreferencesManager.update(context, SUBS, key, value);
		
		Log.d("SubsManager", "updateExpiryDatetime_ key : " + key + ", value : " + value);
	}
}
