/*
 * Contract for a TCP session plugin: it receives packets, disconnect and sign-in-completed
 * notices, and reports its service code.
 */
package com.zalvovan.plugin;

import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;
import com.zalvovan.core.nano.BasePacket;

public interface ITCPSession extends SessionCallback, ApplicationCallback {
    void onReceived(BasePacket packet);

    void onDisconnected();

    void onSessionSignInCompleted();

    public String getServiceCode();
}
