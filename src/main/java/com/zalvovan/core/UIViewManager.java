package com.zalvovan.core;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.plugin.IUIView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the UIView plugins by the location that nmplugin.xml gives them and shows the one asked for.
 */
public class UIViewManager {
    private static final String TAG = UIViewManager.class.getName();

    private final Map<Integer, IUIView> uiViewMap = new ConcurrentHashMap<>();

    private static class UIViewManagerHolder {
        static final UIViewManager instance = new UIViewManager();
    }

    private UIViewManager() {
    }

    public static UIViewManager getInstance() {
        return UIViewManagerHolder.instance;
    }

    public void addUIView(int priority, int originator, IUIView uiView) {
        uiViewMap.put(priority, uiView);
    }

    public void show(int location, UIView.UIViewListener listener) {
        IUIView uiView = uiViewMap.get(location);
        if (uiView == null) {
            Log.w(TAG, "UIView is not exist at location : " + location);
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        uiView.show(location, listener);
    }
}
