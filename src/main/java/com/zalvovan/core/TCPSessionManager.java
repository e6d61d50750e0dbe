package com.zalvovan.core;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.Log;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.ITCPSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the TCP session kits by service code. No TCP session server is configured for this game,
 * so the session stays disconnected and packets are refused.
 */
public class TCPSessionManager implements IRequest {
    private static final String TAG = TCPSessionManager.class.getName();

    public static final int SESSION_STATE_DISCONNECTED = 0;

    private final Map<String, ITCPSession> sessionMap = new ConcurrentHashMap<>();

    private static class TCPSessionManagerHolder {
        static final TCPSessionManager instance = new TCPSessionManager();
    }

    private TCPSessionManager() {
    }

    public static TCPSessionManager getInstance() {
        return TCPSessionManagerHolder.instance;
    }

    public void addTCPSession(ITCPSession session) {
        sessionMap.put(session.getServiceCode(), session);
    }

    public boolean send(BasePacket packet) {
        Log.w(TAG, "TCP session is not connected");
        return false;
    }

    public int getSessionState() {
        return SESSION_STATE_DISCONNECTED;
    }

    @Override
    public void onCreatedSession() {
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onSignedSession() {
    }

    @Override
    public void onUpdatedSession(int sessionStatus) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }
}
