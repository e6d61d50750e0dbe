/*
 * Declares what a sign-in channel plugin must provide: its code, name and id key, flags for
 * offering options and cancel options, a configuration check, and sign-in, automatic sign-in and
 * sign-out calls that report through Session listeners.
 */
package com.zalvovan.plugin;

import com.zalvovan.Session;
import com.zalvovan.core.ApplicationCallback;

public interface IChannel extends ApplicationCallback {
    void initialize();

    String getIdKey();

    String getCode();

    String getName();

    boolean provideOption();

    boolean provideCancelOption();

    void setChannel(String code, String name, String idKey, Session.ConnectToChannelListener listener);

    void autoSignIn(Session.ChannelSignInListener listener);

    void signIn(Session.ConnectToChannelListener listener);

    void signOut(Session.DisconnectFromChannelListener listener);

    void print();

    /**
     * Returns its verdict directly as a boolean and takes no listener, unlike the sign-in and
     * sign-out calls.
     */
    boolean checkConfiguration();
}
