/*
 * Registers one broadcast receiver for the Play Store purchases-updated action, so that a listener
 * hears about promotion purchases made outside the app. registerGooglePromoListener replaces any
 * earlier receiver with a new one built around the given listener. unregisterGooglePromoListener
 * detaches that receiver. Both methods share the receiver and listener fields, so the same Context
 * should be passed to both.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.content.Context;
import android.content.IntentFilter;

import com.zalvovan.Log;

import net.zalvovan.m.billing.raven.internal.IabBroadcastReceiver;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;

/**
 * Google Promotion Purchase
 */
public class IabBroadcast {
	public static final String TAG = "IabBroadcast";

	private IabBroadcastReceiver receiver;
	private OnIabBroadcastListener listener;

	public IabBroadcast() {
	}

	public boolean registerGooglePromoListener(Context context, OnIabBroadcastListener listener) {

		IntentFilter purchaseFilter;

		// The listener field marks that a receiver is live, so the old receiver is unregistered
		// before the new one is added; otherwise two receivers would both fire on each broadcast.
		if (this.listener != null) { // Already registered.
			context.unregisterReceiver(this.receiver);
			Log.d(TAG, "unregist older receiver");
			this.listener = listener;
			this.receiver = new IabBroadcastReceiver(this.listener);
			purchaseFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		} else {
			this.listener = listener;
			this.receiver = new IabBroadcastReceiver(this.listener);
			purchaseFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		}

		// com.android.vending.billing.PURCHASES_UPDATED - promo purchase
		context.registerReceiver(this.receiver, purchaseFilter);
		Log.d(TAG, "regist new receiver");
		return true;
	}

	public boolean unregisterGooglePromoListener(Context context) {
		// Clearing both fields sends a later register call down the fresh-registration branch. A
		// null context or an absent receiver turns this into a no-op that still returns true.
		if(this.receiver != null && context != null) {
			Log.d(TAG, "unregist old receiver");
			context.unregisterReceiver(this.receiver);
			this.receiver = null;
			this.listener = null;
		}
		return true;
	}
}
