/*
 * Contract for a plugin view that is shown in a given mode with a listener, can be closed, and is
 * positioned by x and y coordinates.
 */
package com.zalvovan.plugin;

import com.zalvovan.UIView;
import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

public interface IUIView extends ApplicationCallback, SessionCallback {
    void show(int mode, UIView.UIViewListener listener);

    void close();

    void setLocation(int x, int y);
}
