/*
 * Sets up how the email sign-in WebView behaves in the browser window and talks to the page.
 * Requests to open a new window are caught with a short-lived WebView and their URL is loaded into
 * the current WebView instead. JavaScript alert and confirm calls become native dialogs on the
 * held activity. Page progress and titles are passed to the held EmailAuthView, and the title is
 * swapped for a fixed string while that view reports an error.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;

public class EmailAuthWebChromeClient extends WebChromeClient {
    private static final String TAG = EmailAuthWebChromeClient.class.getCanonicalName();
    /**
     * Serves as the context for popup WebViews and dialogs; when it is null, JavaScript dialogs
     * are cancelled at once.
     */
    private Activity activity;
    private EmailAuthView emailAuthView;

    public EmailAuthWebChromeClient(Activity activity, EmailAuthView emailAuthView) {
        this.activity = activity;
        this.emailAuthView = emailAuthView;
    }

    @Override
    public boolean onCreateWindow(WebView currentWebView, boolean isDialog, boolean userGesture, Message resultMsg) {
        Log.v(TAG, "onCreateWindow");
        // This WebView is never shown; it only receives the popup's first navigation so the URL
        // can be taken from it.
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // open the requested url in the current WebView instead of a new window
                if (currentWebView != null) {
                    currentWebView.loadUrl(url);
                }

                // The parameter hides the outer variable but is the same popup view, so stopping
                // it ends the load the popup began.
                if (webView != null) {
                    webView.stopLoading();
                }
            }
        });

        // Putting the popup view into the transport and sending the message completes the
        // new-window handshake; without it the page's window request never gets a target.
        if (resultMsg != null) {
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            if (transport != null) {
                transport.setWebView(webView);
            }

            resultMsg.sendToTarget();
        }
        // Returning true tells WebView that this client supplied a window through resultMsg.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
        if (activity == null) {
            Log.w(TAG, "onJsAlert. activity is null");
            // Cancelling resolves the JsResult so the page's script does not wait forever, and
            // returning true suppresses the default dialog.
            result.cancel();
            return true;
        }

        // No dialog is shown on an activity that is closing, so the result is resolved
        // immediately.
        if (activity.isFinishing()) {
            Log.w(TAG,"onJsAlert. activity is finishing");
            result.cancel();
            return true;
        }

        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create()
                .show();

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
        if (activity == null) {
            Log.w(TAG, "onJsConfirm. activity is null");
            result.cancel();
            return true;
        }

        if (activity.isFinishing()) {
            Log.w(TAG,"onJsConfirm. activity is finishing");
            result.cancel();
            return true;
        }

        // confirm() in the page returns true only for OK. Cancel, back and outside taps all return
        // false.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create()
                .show();

        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (null != emailAuthView) {
            // WebView reports load progress as a value from 0 to 100.
            emailAuthView.changeProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Log.v(TAG, "onReceivedTitle. title: " + title);

        if (null != emailAuthView) {
            // In the error state the page title is likely that of an error page, so a fixed title
            // is shown instead.
            if (emailAuthView.getIsError()) {
                emailAuthView.setTitleText("Zalvovan");
            } else {
                emailAuthView.setTitleText(title);
            }
        }
    }
}
