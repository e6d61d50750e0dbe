/*
 * Routes navigation in an Android WebView and keeps its surrounding controls in step with page
 * loads. shouldOverrideUrlLoading and onPageStarted both pass URLs to checkUrlLoading. That method
 * handles deep-link, intent, market, run and reward URLs itself, and lets other URLs load
 * normally. The page-start, error and page-finish callbacks share the isError flag, which decides
 * whether the page or the error view shows once loading ends. They also switch the progress bar,
 * the back, forward, refresh and stop buttons, and the floating back button. setLayout can swap in
 * a new set of views while keeping the old ones' visibility and enabled state.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

public class CommonWebViewClient extends WebViewClient {
    private static final String TAG = CommonWebViewClient.class.getCanonicalName();
    /**
     * Set by onReceivedError and cleared when a new navigation or page load starts; onPageFinished
     * reads it to choose between the page and the error view.
     */
    private boolean isError = false;
    private Activity activity;
    private CommonWebViewConfiguration configuration;

    /**
     * Per-client identifier passed with every purchase deep link this client builds.
     */
    private String trackingId;
    /**
     * Last URL that shouldOverrideUrlLoading checked and let through, so onPageStarted can skip
     * checking the same URL a second time; null when nothing is pending.
     */
    private String checkedUrl;

    private LinearLayout controllerLayout;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ProgressBar progressBar;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private Button floatingBackButton;
    private FrameLayout webViewFrame;
    private View errorView;

    private UIView.UIViewListener uiViewListener;

    public static final String COMMONWEBVIEW_SCHEME = "commonwebview";
    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";

    public static final String RUN_URL = "run://";

    /**
     * Both spellings are listed because the match is a case-sensitive contains() on the whole URL.
     */
    private static final String REWARD_STRING_1 = "http://receiverewardok";
    private static final String REWARD_STRING_2 = "http://receiveRewardOk";
    private static final String ACTION_STRING = "action=";

    /**
     * Any of the layout views may be null, or all of them when layout is null. Every UI helper
     * below checks its view for null before using it.
     */
    public CommonWebViewClient(Activity activity, CommonWebViewLayout layout, CommonWebViewConfiguration configuration, UIView.UIViewListener uiViewListener) {
        this.activity = activity;
        this.configuration = configuration;

        if(layout != null) {
            controllerLayout = layout.getControllerLayout();

            backButton = layout.getBackPressedButton();
            forwardButton = layout.getForwardButton();
            refreshButton = layout.getRefreshButton();
            stopButton = layout.getStopButton();

            progressBar = layout.getProgressBar();

            titlebarLayout = layout.getTitlebarLayout();
            titleTextView = layout.getTitleTextView();

            webViewFrame = layout.getWebViewFrameLayout();

            errorView = layout.getErrorView();

            floatingBackButton = layout.getFloatingBackButton();
        }

        this.uiViewListener = uiViewListener;
        // Example: a random UUID with its dashes removed and upper-cased gives 32 hexadecimal
        // characters.
        this.trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    private boolean checkUrlLoading(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        boolean consume = false;

        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // The scheme comparison ignores case, unlike the commonwebview and commonwebshop prefix
        // checks further down.
        if (scheme.equalsIgnoreCase(CommonWebViewDeepLinkManager.getScheme())) {
            consume = true;

            // If host is null or empty, do not go to webview.
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return consume;
            }

            Uri reurl = null;
            if (host.equalsIgnoreCase("nmwebview")) {
                // If path is null or empty, do not go to webview.
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return consume;
                }

                // Maps the path to a code so that any unknown path falls to -1 and reaches the
                // default branch. Paths are compared exactly and with case.
                int pathCode = -1;
                switch (path) {
                    case "/show":
                        pathCode = 0;
                        break;
                    case "/run":
                        pathCode = 1;
                        break;
                    case "/purchase":
                        pathCode = 2;
                        break;
                    case "/reward":
                        pathCode = 3;
                        break;
                    case "/paste":
                        pathCode = 4;
                        break;
                }

                // /show and /purchase set reurl and break, so they reach startDeepLink below. /run
                // breaks with reurl still null and only opens the game dialog. /reward, /paste and
                // unknown paths return early.
                switch (pathCode) {
                    case 0:   // /show?url=
                        String showUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + showUrl);
                        if (TextUtils.isEmpty(showUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return consume;
                        }
                        reurl = Uri.parse(showUrl);
                        break;
                    case 1:   // /run?gamecode=
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return consume;
                        }

                        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                        break;
                    case 2:   // /purchase?productCode=
                        String productCode = uri.getQueryParameter("productCode");
                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return consume;
                        }

                        reurl = CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode);
                        break;
                    case 3:   // /reward?callback=
                        // The listener is told about the reward before any JavaScript callback
                        // runs. For example, /reward?callback=done notifies the listener and then
                        // loads javascript:done().
                        if (uiViewListener != null) {
                            uiViewListener.onRewarded();
                        }

                        String rewardCallback = uri.getQueryParameter("callback");
                        if (!TextUtils.isEmpty(rewardCallback)) {
                            String format = "javascript:" + rewardCallback + "()";
                            view.loadUrl(format);
                        }

                        return consume;
                    case 4:   // /paste?callback=
                        String pasteCallback = uri.getQueryParameter("callback");
                        // The clipboard is read even when no callback was given. Its text is only
                        // passed on when both the callback and the text are non-empty.
                        String pasteText = Utils.getClipData(activity);
                        Log.v("clipData", pasteText);

                        if (TextUtils.isEmpty(pasteCallback)) {
                            Log.d(TAG, "callback is null or empty");
                        } else {
                            if (!TextUtils.isEmpty(pasteText)) {
                                // Clipboard text is passed as an escaped JavaScript string literal
                                String format = "javascript:" + pasteCallback + "(" + JSONObject.quote(pasteText) + ")";
                                view.loadUrl(format);
                            } else {
                                Log.w(TAG, "clipData is null or empty");
                            }
                        }
                        return consume;
                    default:
                        Log.w(TAG, "undefined path.");
                        return consume;
                }
            } else if (host.equalsIgnoreCase("app.event.manager")) {
                CommonWebViewDeepLinkManager.startDeepLink(uri);
                CommonWebView.getInstance().close();
                return consume;
            } else {
                // Any other host is forwarded after a close marker and a callback are added. The
                // callback falls back to the commonwebview scheme when the web view has none.
                Uri closeUri = CommonWebViewDeepLinkManager.appendClose(url);
                String callback = CommonWebView.getInstance().getCallback();
                reurl = CommonWebViewDeepLinkManager.appendCallback(closeUri.toString(), TextUtils.isEmpty(callback) ? COMMONWEBVIEW_SCHEME : callback);
            }

            if (reurl != null) {
                CommonWebViewDeepLinkManager.startDeepLink(reurl);
            }
        } else if (scheme.equalsIgnoreCase("intent")) {
            consume = true;
            Intent intent = null;
            try {
                // Clearing the component and selector and adding the browsable category keeps the
                // parsed intent from naming a specific activity to launch. A malformed URI is only
                // logged, and the URL stays consumed.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                // The intent is non-null here only if parsing succeeded. Its browser_fallback_url
                // is loaded first; without one, the store page for the intent's package is opened
                // if a package is set.
                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                    } else {
                        String packageName = intent.getPackage();
                        if (!TextUtils.isEmpty(packageName)) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else if (scheme.equalsIgnoreCase("market")) {
            consume = true;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (url.startsWith(COMMONWEBVIEW_SCHEME)) {
            consume = true;

            if (host.equals(CLICK_HOST)) {
                if (path.equals(DEEPLINK_PATH)) {    // click event deeplink
                    String deeplinkUrl = uri.getQueryParameter("url");
                    if (!TextUtils.isEmpty(deeplinkUrl)) {
                        CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(deeplinkUrl));
                    } else {
                        Log.e(TAG, "click event: deeplink url is null");
                    }
                }
            }
        }
        // shop deep link start url is commonwebshop
        else if (url.startsWith(COMMONWEBSHOP_SCHEME)) {
            consume = true;

            // The productCode parameter is passed on even when it is missing.
            if (host.equals(CLICK_HOST)) {
                String productCode = uri.getQueryParameter("productCode");
                CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));
            }
        }
        // Run game
        else if (url.contains(RUN_URL)) {
            Log.d(TAG, "RUN WINDOW");
            consume = true;

            String gameCode = url.substring(RUN_URL.length());

            String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
            DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
        }
        // Reward process + run game
        else if (url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
            Log.d(TAG, "showViewListener. onRewarded");
            if (uiViewListener != null) {
                uiViewListener.onRewarded();
            }

            int index = url.indexOf(ACTION_STRING);
            if (index > -1) {
                consume = true;
                String runUrl = url.substring(index + ACTION_STRING.length());
                Log.d("shouldOverrideUrlLoading - substring", runUrl);
                view.loadUrl(runUrl);
            }
        }

        return consume;
    }

    /**
     * Enables each button only when the controller bar and that button are both configured, and
     * only while the view has history in that direction. A null view disables both buttons.
     */
    private void setBackForward(WebView view) {
        if (this.configuration != null && this.configuration.isUseControllerBar()) {
            if (this.configuration.getControllerBarConfiguration().isUseBack()) {
                if (this.backButton != null) {
                    if (view != null && view.canGoBack()) {
                        this.backButton.setEnabled(true);
                    } else {
                        this.backButton.setEnabled(false);
                    }
                }
            }
            if (this.configuration.getControllerBarConfiguration().isUseForward()) {
                if (this.forwardButton != null) {
                    if (view != null && view.canGoForward()) {
                        this.forwardButton.setEnabled(true);
                    } else {
                        this.forwardButton.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Shows the error view in place of the page when isError is set, and stops loading. Otherwise
     * it shows the frame, view and title and hides the error view. All four of webViewFrame, view,
     * errorView and titleTextView must be non-null, or nothing changes.
     */
    private void setErrorView(WebView view) {
        if (this.webViewFrame == null) {
            Log.w(TAG, "webViewFrame is null");
            return;
        }

        if (view == null) {
            Log.w(TAG, "webView is null");
            return;
        }

        if (this.errorView == null) {
            Log.w(TAG, "errorView is null");
            return;
        }

        if (this.titleTextView != null) {
            if (this.isError) {
                this.webViewFrame.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                this.titleTextView.setVisibility(View.GONE);
                this.errorView.setVisibility(View.VISIBLE);
                view.stopLoading();
            } else {
                this.webViewFrame.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
                this.titleTextView.setVisibility(View.VISIBLE);
                this.errorView.setVisibility(View.GONE);
            }
        } else {
            Log.w(TAG, "titleTextView is null");
        }
    }

    /**
     * The floating back button is used only when the controller bar is off. It shows while the
     * view can go back and hides otherwise.
     */
    private void setFloatingBack(WebView view) {
        if (this.configuration != null && this.configuration.isUseControllerBar() == false) {
            if (this.configuration.isUseFloatingBackButton()) {
                if (this.floatingBackButton != null) {
                    if (view != null && view.canGoBack()) {
                        this.floatingBackButton.setVisibility(View.VISIBLE);
                    } else {
                        this.floatingBackButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Resets progress to 0 each time it is shown or hidden, so a new load starts from an empty
     * bar.
     */
    private void setProgressBar(int visible) {
        if (this.configuration != null) {
            if (this.configuration.isUseProgressBar()) {
                if (this.progressBar != null) {
                    this.progressBar.setProgress(0);
                    this.progressBar.setVisibility(visible);
                }
            }
        }
    }

    /**
     * Refresh and stop share one slot. They are toggled only when both buttons exist, so a layout
     * with just one of them is left as it is.
     */
    private void setRefresh() {
        if (this.configuration != null && this.configuration.isUseControllerBar()) {
            if (this.configuration.getControllerBarConfiguration().isUseRefresh()) {
                if (this.refreshButton != null && this.stopButton != null) {
                    this.refreshButton.setVisibility(View.VISIBLE);
                    this.stopButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setStop() {
        if (this.configuration != null && this.configuration.isUseControllerBar()) {
            if (this.configuration.getControllerBarConfiguration().isUseRefresh()) {
                if (this.refreshButton != null && this.stopButton != null) {
                    this.stopButton.setVisibility(View.VISIBLE);
                    this.refreshButton.setVisibility(View.GONE);
                }
            }
        }
    }

    // WebView Client
    @Override
    public void onPageFinished(final WebView view, final String url) {
        // Runs after onReceivedError for a failed load, so setErrorView sees the isError flag set
        // during this load.
        Log.v(TAG, "onPageFinished : " + url);

        setProgressBar(View.GONE);
        setErrorView(view);

        setFloatingBack(view);
        setBackForward(view);
        setRefresh();
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        Log.v(TAG, "onPageStarted : " + url);

        // Cleared at the start of each load so that an error from an earlier page does not hide
        // this one.
        this.isError = false;

        setProgressBar(View.VISIBLE);

        setFloatingBack(view);
        setBackForward(view);
        setStop();

        boolean checked = url != null && url.equals(checkedUrl);
        checkedUrl = null;
        if (!checked) {
            checkUrlLoading(view, url);
        }
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        Log.w(TAG, "onReceivedError : " + failingUrl);
        this.isError = true;
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Copies visibility and enabled state from each old view to its replacement before switching
     * references, so a new layout keeps the current controller state. The title text is carried
     * over too. A view that is missing from the new layout sets its field to null, and later
     * updates then skip it.
     */
    public void setLayout(CommonWebViewLayout layout) {
        if (layout != null) {
            LinearLayout controllerLayout = layout.getControllerLayout();
            if (controllerLayout != null && this.controllerLayout != null) {
                controllerLayout.setVisibility(this.controllerLayout.getVisibility());
                controllerLayout.setEnabled(this.controllerLayout.isEnabled());
            }
            this.controllerLayout = controllerLayout;

            ImageButton backButton = layout.getBackPressedButton();
            if (backButton != null && this.backButton != null) {
                backButton.setVisibility(this.backButton.getVisibility());
                backButton.setEnabled(this.backButton.isEnabled());
            }
            this.backButton = backButton;

            ImageButton forwardButton = layout.getForwardButton();
            if (forwardButton != null && this.forwardButton != null) {
                forwardButton.setVisibility(this.forwardButton.getVisibility());
                forwardButton.setEnabled(this.forwardButton.isEnabled());
            }
            this.forwardButton = forwardButton;

            ImageButton refreshButton = layout.getRefreshButton();
            if (refreshButton != null && this.refreshButton != null) {
                refreshButton.setVisibility(this.refreshButton.getVisibility());
                refreshButton.setEnabled(this.refreshButton.isEnabled());
            }
            this.refreshButton = refreshButton;

            ImageButton stopButton = layout.getStopButton();
            if (stopButton != null && this.stopButton != null) {
                stopButton.setVisibility(this.stopButton.getVisibility());
                stopButton.setEnabled(this.stopButton.isEnabled());
            }
            this.stopButton = stopButton;

            ProgressBar progressBar = layout.getProgressBar();
            if (progressBar != null && this.progressBar != null) {
                progressBar.setVisibility(this.progressBar.getVisibility());
                progressBar.setEnabled(this.progressBar.isEnabled());
            }
            this.progressBar = progressBar;

            LinearLayout titlebarLayout = layout.getTitlebarLayout();
            if (titlebarLayout != null && this.titlebarLayout != null) {
                titlebarLayout.setVisibility(this.titlebarLayout.getVisibility());
                titlebarLayout.setEnabled(this.titlebarLayout.isEnabled());
            }
            this.titlebarLayout = titlebarLayout;

            TextView titleTextView = layout.getTitleTextView();
            if (titleTextView != null && this.titleTextView != null) {
                titleTextView.setVisibility(this.titleTextView.getVisibility());
                titleTextView.setEnabled(this.titleTextView.isEnabled());

                titleTextView.setText(this.titleTextView.getText());
            }
            this.titleTextView = titleTextView;

            Button floatingBackButton = layout.getFloatingBackButton();
            if (floatingBackButton != null && this.floatingBackButton != null) {
                floatingBackButton.setVisibility(this.floatingBackButton.getVisibility());
                floatingBackButton.setEnabled(this.floatingBackButton.isEnabled());
            }
            this.floatingBackButton = floatingBackButton;

            FrameLayout webViewFrame = layout.getWebViewFrameLayout();
            if (webViewFrame != null && this.webViewFrame != null) {
                webViewFrame.setVisibility(this.webViewFrame.getVisibility());
                webViewFrame.setEnabled(this.webViewFrame.isEnabled());
            }
            this.webViewFrame = webViewFrame;

            View errorView = layout.getErrorView();
            if (errorView != null && this.errorView != null) {
                errorView.setVisibility(this.errorView.getVisibility());
                errorView.setEnabled(this.errorView.isEnabled());
            }
            this.errorView = errorView;
        }
    }

    // WebView Client
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // A URL counts as consumed when checkUrlLoading handles it or the base WebViewClient asks
        // to override. Only a URL that is not consumed is remembered for onPageStarted.
        Log.v(TAG, "shouldOverrideUrlLoading : " + url);

        this.isError = false;

        boolean consume = checkUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
        checkedUrl = consume ? null : url;
        return consume;
    }
}
