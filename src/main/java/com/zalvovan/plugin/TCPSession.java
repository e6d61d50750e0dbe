/*
 * Static facade that forwards packet sending and session-state queries to the TCPSessionManager
 * singleton.
 */
package com.zalvovan.plugin;

import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.core.nano.BasePacket;

public class TCPSession {
    /**
     * Returns the manager's boolean result unchanged.
     */
    public static boolean send(BasePacket packet) {
        return TCPSessionManager.getInstance().send(packet);
    }

    public static int getSessionState() {
        return TCPSessionManager.getInstance().getSessionState();
    }
}
