/*
 * Declares a deprecated callback with one no-argument method, called when a broadcast arrives.
 */
package net.zalvovan.m.billing.raven.listener;

@Deprecated
public interface OnIabBroadcastListener {
    void receivedBroadcast();
}
