/*
 * Receiving side of module messaging: a component named by its kit name accepts TransferMessage
 * objects.
 */
package com.zalvovan.plugin;

public interface ITransfer {
    String getKitName();

    void onReceived(Transfer.TransferMessage message);
}
