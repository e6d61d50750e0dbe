package com.zalvovan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.zalvovan.Result;
import com.zalvovan.Session;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Test helpers for channels: device accounts, the account chooser's answer, connect and select. */
public final class Channels {
    private Channels() {
    }

    /** A channel connect's answer. */
    public static final class Connect {
        public Result result;
        public List<Session.ChannelConnectOption> options;
    }

    /** Puts an account of that type (Google "com.google", Facebook "com.facebook.auth.login") on the device. */
    public static void addAccount(String name, String type) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, type));
    }

    /** The user picks the account (or, for null, backs out of the chooser) in the chooser that the SDK started; the engine hands the result on. */
    public static void pickAccount(Activity activity, String name) {
        Sdk.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null).getComponent(),
                chooser.intent.getComponent());
        if (name == null) {
            Session.getInstance().onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        } else {
            Intent data = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
            Session.getInstance().onActivityResult(chooser.requestCode, Activity.RESULT_OK, data);
        }
    }

    /** The web view of the dialog on screen. */
    public static android.webkit.WebView shownWebView() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog.findViewById(com.zalvovan.webview.R.id.nm_webview_webview);
    }

    /** The user sends an email address on the authenticate page; the page goes where the server sends it. */
    public static void sendEmailAddress(String email) throws Exception {
        android.webkit.WebView webView = shownWebView();
        String page = shadowOf(webView).getLastLoadedUrl();
        java.net.HttpURLConnection form = (java.net.HttpURLConnection) new java.net.URL(
                page + "&emailAddress=" + java.net.URLEncoder.encode(email, "UTF-8")).openConnection();
        form.setInstanceFollowRedirects(false);
        assertEquals(302, form.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, form.getHeaderField("Location"));
    }

    /** Starts a connect as the game does; the answer arrives later. */
    public static Connect startConnect(String channelName) {
        Connect connect = new Connect();
        Session.getInstance().connectToChannel(channelName, (result, options) -> {
            connect.options = options;
            connect.result = result;
        });
        return connect;
    }

    public static Connect awaitConnect(Connect connect) {
        Sdk.idleUntil(() -> connect.result != null);
        return connect;
    }

    public static Result select(Session.ChannelConnectOption option) {
        AtomicReference<Result> result = new AtomicReference<>();
        Session.getInstance().selectChannelConnectOption(option, result::set);
        Sdk.idleUntil(() -> result.get() != null);
        return result.get();
    }

    public static Result disconnect(String channelName) {
        AtomicReference<Result> result = new AtomicReference<>();
        Session.getInstance().disconnectFromChannel(channelName, result::set);
        Sdk.idleUntil(() -> result.get() != null);
        assertNotNull(result.get());
        return result.get();
    }
}
