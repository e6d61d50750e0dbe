/*
 * Drives the chrome of a web view. It mirrors page progress and titles into an optional progress
 * bar and title view, shows JavaScript alert and confirm dialogs on the activity, and hosts
 * full-screen custom views inside a frame layout. A popup window that a page requests gets a
 * throwaway WebView, and its first page start is routed through checkUrlLoading. That method
 * either consumes the URL itself (deep links, intent, market, run and reward URLs) or lets the
 * originating view load it. setLayout can swap the progress and title views later, and a random
 * tracking id made once per instance is passed into every purchase URI.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

public class CommonWebChromeClient extends WebChromeClient {
   private static final String TAG = CommonWebChromeClient.class.getName();

   public static final String RUN_URL = "run://";
   public static final String COMMONWEBVIEW_SCHEME = "commonwebview";
   public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
   public static final String CLICK_HOST = "click";
   /**
    * Two casings are kept because the later contains() checks are case-sensitive.
    */
   private static final String REWARD_STRING_1 = "http://receiverewardok";
   private static final String REWARD_STRING_2 = "http://receiveRewardOk";
   private static final String ACTION_STRING = "action=";
   public static final String DEEPLINK_PATH = "/deeplink";

   private static final int TITLE_MAX_LENGTH = 50;

   private Activity activity;
   /**
    * Non-null only while a full-screen view from onShowCustomView is attached; onHideCustomView
    * resets it to null.
    */
   private View customView;
   private FrameLayout fullScreenView;
   private ProgressBar progressBar;
   private TextView titleTextView;

   private UIView.UIViewListener uiViewListener;
   private CustomViewCallback customViewCallback;

   private String trackingId;

   public CommonWebChromeClient(Activity activity, CommonWebViewLayout layout, UIView.UIViewListener uiViewListener) {
      this.activity = activity;

      if (layout != null) {
         progressBar = layout.getProgressBar();

         fullScreenView = layout.getFullScreenView();

         titleTextView = layout.getTitleTextView();
      }

      this.uiViewListener = uiViewListener;

      // A UUID string has 36 characters including 4 hyphens, so this leaves 32 hex characters; the
      // English locale keeps uppercasing independent of the device language.
      trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
   }

   @Override
   public boolean onCreateWindow(final WebView currentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      Log.v(TAG, "onCreateWindow");
      // This view is never shown; it only catches the popup's first URL so it can be redirected.
      WebView newWebView = new WebView(activity);
      newWebView.setWebViewClient(new WebViewClient() {
         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // the popup's URL is handled by or loaded into the originating web view
            if (currentWebView != null && !checkUrlLoading(currentWebView, url)) {
               currentWebView.loadUrl(url);
            }

            // Stops the popup from loading the page itself once the URL has been forwarded.
            if (view != null) {
               view.stopLoading();
            }
         }
      });
      if (resultMsg != null) {
         // The WebView passes a WebViewTransport in resultMsg.obj; setting the new view and
         // sending the message completes the window creation, and returning true reports that a
         // window was made.
         WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
         if (transport != null) {
            transport.setWebView(newWebView);
         }
         resultMsg.sendToTarget();
      }
      return true;
   }

   @Override
   public void onHideCustomView() {
      Log.d(TAG, "onHideCustomView");

      // Nothing to hide unless onShowCustomView stored a view.
      if (customView == null) {
         return;
      }

      if (fullScreenView != null) {
         fullScreenView.setVisibility(View.GONE);
         fullScreenView.removeView(customView);
      }

      if (customViewCallback != null) {
         // Lets the WebView leave its full-screen state; clearing customView below allows the next
         // show request.
         customViewCallback.onCustomViewHidden();
      }

      customView = null;
   }

   @Override
   public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
      // A JsResult must be confirmed or cancelled or the page's script stays blocked, so it is
      // cancelled when no dialog can be shown; returning true marks the alert as handled.
      if (activity == null) {
         Log.w(TAG, "onJsAlert. activity is null");
         result.cancel();

         return true;
      }

      if (activity.isFinishing()) {
         Log.w(TAG, "onJsAlert. activity is finishing");
         result.cancel();

         return true;
      }

      AlertDialog.Builder alert = new AlertDialog.Builder(activity);
      alert.setMessage(message);
      alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            result.confirm();
         }
      });
      // Back or outside-touch dismissal also resolves the result, so every way out of the dialog
      // completes it.
      alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialog) {
            result.cancel();
         }
      });

      AlertDialog dialog = alert.create();
      dialog.show();

      return true;
   }

   @Override
   public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
      if (activity == null) {
         Log.w(TAG, "onJsConfirm. activity is null");
         result.cancel();

         return true;
      }

      if (activity.isFinishing()) {
         Log.w(TAG, "onJsConfirm. activity is finishing");
         result.cancel();

         return true;
      }

      AlertDialog.Builder alert = new AlertDialog.Builder(activity);
      alert.setMessage(message);
      alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            result.confirm();
         }
      });
      // Cancelling makes the page's confirm() return false; the cancel listener below covers
      // dismissal without a button.
      alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            result.cancel();
         }
      });
      alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialog) {
            result.cancel();
         }
      });

      AlertDialog dialog = alert.create();
      dialog.show();

      return true;
   }

   @Override
   public void onProgressChanged(WebView view, int newProgress) {
      if (progressBar == null) {
         return;
      }

      // Progress is only written while the bar is visible, so a hidden bar keeps its last value.
      if (progressBar.getVisibility() == View.VISIBLE) {
         progressBar.setProgress(newProgress);
      }
   }

   @Override
   public void onReceivedTitle(WebView view, String title) {
      Log.v(TAG, "onReceivedTitle. title: " + title);
      setTitleText(title);
   }

   @Override
   public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
      // The requested orientation is ignored; both overloads share one path.
      onShowCustomView(view, callback);
   }

   @Override
   public void onShowCustomView(View view, CustomViewCallback callback) {
      Log.d(TAG, "onShowCustomView");

      // A second request while a view is shown is refused at once through its own callback; with a
      // null callback the new view replaces the old reference instead.
      if (customView != null && callback != null) {
         callback.onCustomViewHidden();
         return;
      }

      if (fullScreenView != null) {
         fullScreenView.setVisibility(View.VISIBLE);
         fullScreenView.addView(view);
      }

      customView = view;
      customViewCallback = callback;
   }

   /**
    * The old views' visibility and enabled state carry over to the new ones, so a swap keeps what
    * the user saw. fullScreenView is never replaced. A layout without a progress bar sets the
    * field to null and stops progress updates. A null layout changes nothing.
    */
   public void setLayout(CommonWebViewLayout layout) {
      if (layout != null) {
         ProgressBar progressBar = layout.getProgressBar();
         if (progressBar != null && this.progressBar != null) {
            progressBar.setVisibility(this.progressBar.getVisibility());
            progressBar.setEnabled(this.progressBar.isEnabled());
         }

         this.progressBar = progressBar;

         TextView titleTextView = layout.getTitleTextView();
         if (titleTextView != null && this.titleTextView != null) {
            titleTextView.setVisibility(this.titleTextView.getVisibility());
            titleTextView.setEnabled(this.titleTextView.isEnabled());
         }

         this.titleTextView = titleTextView;
      }
   }

   public void setTitleText(String title) {
      if (titleTextView == null) {
         Log.w(TAG, "titleTextView is null");
         return;
      }

      String set = "";
      if (!TextUtils.isEmpty(title) && !title.contains("://") && title.length() <= TITLE_MAX_LENGTH) {
         set = title;
      }

      titleTextView.setText(set);
   }

   private boolean checkUrlLoading(WebView view, String url) {
      Log.v(TAG, "checkUrlLoading : " + url);

      final WebView webView = view;

      if (TextUtils.isEmpty(url)) {
         Log.w(TAG, "url is null or empty.");
         return false;
      }

      Uri parsed = Uri.parse(url);
      if (parsed == null) {
         Log.w(TAG, "Uri.parse(url) is null.");
         return false;
      }

      String scheme = parsed.getScheme();
      String authority = parsed.getHost();
      String path = parsed.getPath();

      Log.d(TAG, "scheme: " + scheme + ", host: " + authority + ", path: " + path);

      if (TextUtils.isEmpty(scheme)) {
         Log.d(TAG, "scheme is null of empty.");
         return false;
      }

      // Any URL with the deep-link manager's scheme is consumed, even when its host or path is
      // missing or unknown.
      if (scheme.equalsIgnoreCase(CommonWebViewDeepLinkManager.getScheme())) {
         if (TextUtils.isEmpty(authority)) {
            Log.w(TAG, "host is null or empty");
            return true;
         }

         if (authority.equalsIgnoreCase("nmwebview")) {
            if (TextUtils.isEmpty(path)) {
               Log.w(TAG, "path is null or empty");
               return true;
            }

            Uri uri = parsed;
            int status = -1;

            // Maps the path to a status; matching is case-sensitive, and an unmatched path stays
            // -1 and reaches the default branch.
            switch (path) {
               case "/show":
                  status = 0;

                  break;
               case "/run":
                  status = 1;

                  break;
               case "/purchase":
                  status = 2;

                  break;
               case "/reward":
                  status = 3;

                  break;
               case "/paste":
                  status = 4;

                  break;
            }

            switch (status) {
               case 0:
                  // The url query parameter replaces the URI that is deep-linked after the switch.
                  String show_url = parsed.getQueryParameter("url");
                  Log.d(TAG, "/show url:" + show_url);
                  if (TextUtils.isEmpty(show_url)) {
                     Log.d(TAG, "/show url is null or empty");
                     return true;
                  }

                  uri = Uri.parse(show_url);
                  break;

               case 1:
                  String gameCode = parsed.getQueryParameter("gamecode");
                  Log.d(TAG, "/run gameCode:" + gameCode);
                  if (TextUtils.isEmpty(gameCode)) {
                     Log.d(TAG, "/run gameCode is null or empty");
                     return true;
                  }

                  // Shows the run-or-install dialog using the game info URL held by the session.
                  String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                  DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                  return true;

               case 2:
                  String productCode = parsed.getQueryParameter("productCode");
                  if (TextUtils.isEmpty(productCode)) {
                     Log.d(TAG, "/purchase productCode is null or empty");
                     return true;
                  }

                  // The purchase URI carries this instance's tracking id, so purchases from one
                  // client share an id.
                  uri = CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode);
                  break;

               case 3:
                  // The listener is notified first. Then a named callback is invoked with no
                  // arguments, e.g. callback=done loads "javascript:done()".
                  if (uiViewListener != null) {
                     uiViewListener.onRewarded();
                  }

                  String callback = parsed.getQueryParameter("callback");
                  if (!TextUtils.isEmpty(callback)) {
                     String jscallback = "javascript:" + callback + "()";
                     webView.loadUrl(jscallback);
                  }

                  return true;

               case 4:
                  String paste_callback = parsed.getQueryParameter("callback");
                  String clipData = Utils.getClipData(activity);
                  Log.v("clipData", clipData);

                  // Both a callback name and clipboard text are required; otherwise the URL is
                  // consumed with no effect.
                  if (TextUtils.isEmpty(paste_callback) || TextUtils.isEmpty(clipData)) {
                     Log.w(TAG, "clipData is null or empty");
                     return true;
                  }

                  // escape the clipboard text so it stays inside the single-quoted JS string
                  String escapedClipData = clipData.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                  // Example: clipboard text it's with callback=onPaste loads
                  // javascript:onPaste('it\'s').
                  String jsClipDatacallback = "javascript:" + paste_callback + "('" + escapedClipData + "')";
                  webView.loadUrl(jsClipDatacallback);

                  return true;

               default:
                  Log.w(TAG, "undefined path.");
                  return true;
            }

            // Only the /show and /purchase branches reach this point; every other status returned
            // above.
            CommonWebViewDeepLinkManager.startDeepLink(uri);
         } else if (authority.equalsIgnoreCase("app.event.manager")) {
            CommonWebViewDeepLinkManager.startDeepLink(parsed);
            CommonWebView.getInstance().close();
         } else {
            // Any other host gets a close marker and a callback appended before launch;
            // "commonwebview" is used when the shared view has no callback set.
            parsed = CommonWebViewDeepLinkManager.appendClose(url);

            String callback = CommonWebView.getInstance().getCallback();
            if (TextUtils.isEmpty(callback)) {
               callback = "commonwebview";
            }

            parsed = CommonWebViewDeepLinkManager.appendCallback(parsed.toString(), callback);

            CommonWebViewDeepLinkManager.startDeepLink(parsed);
         }

         return true;
      }

      if (scheme.equalsIgnoreCase("intent")) {
         Intent intent = null;

         try {
            // The component and selector are cleared after parsing, so the intent is resolved only
            // by its action, data and categories, and BROWSABLE limits it to activities that
            // accept links from a browser. A parse error is only logged and the URL is still
            // consumed.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);

            activity.startActivity(intent);
         } catch (URISyntaxException e) {
            e.printStackTrace();
         } catch (ActivityNotFoundException e) {
            if (intent == null) {
               return true;
            }

           // Fallback order: load browser_fallback_url in the web view, else open the store page
           // for the intent's package, else do nothing; the URL counts as handled in every case.
           String browserFallbackUrl = intent.getStringExtra("browser_fallback_url");
            if (!TextUtils.isEmpty(browserFallbackUrl)) {
               webView.loadUrl(browserFallbackUrl);

               return true;
            }

            String packageName = intent.getPackage();
            if (!TextUtils.isEmpty(packageName)) {
               try {
                  activity.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName)));
               } catch (ActivityNotFoundException ex) {
                  ex.printStackTrace();
               }

               return true;
            }
         }

         return true;
      }

      // market URLs go to whichever activity handles them; if none exists, only a stack trace is
      // printed.
      if (scheme.equalsIgnoreCase("market")) {
         try {
            Intent intent = new Intent(Intent.ACTION_VIEW, parsed);
            activity.startActivity(intent);
         } catch (ActivityNotFoundException e) {
            e.printStackTrace();
         }

         return true;
      }

      if (url.startsWith(COMMONWEBVIEW_SCHEME)) {
         if (authority.equals(CLICK_HOST) && path.equals(DEEPLINK_PATH)) {
            String deeplinkUrl = parsed.getQueryParameter("url");

            if (!TextUtils.isEmpty(deeplinkUrl)) {
               CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(deeplinkUrl));
            } else {
               Log.e(TAG, "click event: deeplink url is null");
            }
         }

         return true;
      }

      if (url.startsWith(COMMONWEBSHOP_SCHEME)) {
         if (authority.equals(CLICK_HOST)) {
            String productCode = parsed.getQueryParameter("productCode");
            CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));
         }

         return true;
      }

      if (url.contains(RUN_URL)) {
         Log.d(TAG, "RUN WINDOW");

         url = url.substring(RUN_URL.length(), url.length());

         String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
         DialogUtility.showRunorInstallGame(activity, gameInfoUrl, url, 0, null);

         return true;
      }

      if (url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
         Log.d(TAG, "showViewListener. onRewarded");
         if (uiViewListener != null) {
            uiViewListener.onRewarded();
         }

         int actionIndex = url.indexOf(ACTION_STRING);

         if (actionIndex > -1) {
            url = url.substring(actionIndex + ACTION_STRING.length());
            Log.d("shouldOverrideUrlLoading - substring", url);
            webView.loadUrl(url);

            return true;
         }
      }

      // Ordinary URLs are left for the web view to load.
      return false;
   }

}
