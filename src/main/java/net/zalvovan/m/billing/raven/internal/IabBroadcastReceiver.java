/*
 * Bridges Android broadcasts to a listener: each broadcast calls receivedBroadcast without reading
 * the intent. A receiver built with the no-argument constructor ignores every broadcast.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;

public class IabBroadcastReceiver extends BroadcastReceiver {

	private final OnIabBroadcastListener listener;

	public IabBroadcastReceiver() {
		this.listener = null;
	}
	
	/**
	 * Receiver constructor
	 * @param listener
	 */
	public IabBroadcastReceiver(OnIabBroadcastListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (this.listener != null) {
			this.listener.receivedBroadcast();
		}
	}

}
