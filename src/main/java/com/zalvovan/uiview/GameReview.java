/*
 * Drives an in-game review prompt. It fetches review settings from a server and checks the stored
 * per-player status and open count to decide whether to show an ask dialog. From that dialog the
 * player goes to the store, an opinion web page or a reward dialog. Callers start the flow through
 * the listener-based show methods or through a "/show" deep link. Both paths run
 * initializeRewardReview first, repeat the same server and storage checks, then hand off to
 * showAskReviewDialog on the main thread. One instance holds the shared state: pinId, the two
 * session URLs, reviewInfo, the current listener and each open dialog, which its own dismiss
 * listener clears.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;
import com.zalvovan.uiview.gamereview.GameReviewDeepLinkManager;
import com.zalvovan.uiview.gamereview.GameReviewLog;
import com.zalvovan.uiview.gamereview.GameReviewNetwork;
import com.zalvovan.uiview.gamereview.OpinionContents;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.util.Utils;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class GameReview implements IUIView, IDeepLink {

    /**
     * The class name is the log tag for both android.util.Log and the SDK's own Log calls.
     */
    private static final String TAG = GameReview.class.getName();

    /**
     * The version name of games review.
     */
    public static final String VERSION = "4.8.0.2.1";

    /**
     * Request code of the review activity result.
     */
    public static final int GAME_REVIEW_REQUEST_CODE = 40407;

    /**
     * The value of location.
     */
    public static int GAME_REVIEW = 0;

    /**
     * Private, so the only instance is the one GameReviewHolder creates, and this version log line
     * appears once, on the first getInstance call.
     */
    private GameReview() {
        Log.i(TAG, "[Plug-in Version] GameReview : " + VERSION);
    }

    /**
     * Review Information
     */
    public static class ReviewInformation {
        /**
         * Title
         */
        public String title;

        /**
         * Description
         */
        public String description;

        /**
         * Button : Go to market
         */
        public String buttonMarket;

        /**
         * Button : Give your opinion
         */
        public String buttonOpinion;

        /**
         * Button : Do this later
         */
        public String buttonLater1;

        /**
         * Button : Do not show again
         */
        public String buttonLater2;

        /**
         * Title of reward
         */
        public String rewardTitle;

        /**
         * Description of reward
         */
        public String rewardDesc;

        /**
         * Button : Close
         */
        public String buttonClose;

        /**
         * Market URL to go
         */
        public String marketUrl;

        /**
         * URL to load the image
         */
        public String bgImgUrl;

        /**
         * Image
         */
        public Bitmap  bgImgBitmap;

        /**
         * Version
         */
        public long version;

        /**
         * Locale
         */
        public String locale;

        /**
         * Copies the server reply into public fields. A missing text key becomes an empty string
         * and a missing version becomes 0. bgImgBitmap is not set here; only the image download
         * callback in the show flows fills it.
         */
        public ReviewInformation(JSONObject jsonObject) {
            title = jsonObject.optString("title", "");
            description = jsonObject.optString("description", "");
            buttonMarket = jsonObject.optString("buttonMarket", "");
            buttonOpinion = jsonObject.optString("buttonOpinion", "");
            buttonLater1 = jsonObject.optString("buttonLater1", "");
            buttonLater2 = jsonObject.optString("buttonLater2", "");
            rewardTitle = jsonObject.optString("rewardTitle", "");
            rewardDesc = jsonObject.optString("rewardDesc", "");
            buttonClose = jsonObject.optString("buttonClose", "");
            // marketUrl is a nested object with one package entry per store, and getMarketUrl
            // picks the entry that matches the configured market.
            marketUrl = getMarketUrl(jsonObject.optJSONObject("marketUrl"));
            bgImgUrl = jsonObject.optString("bgImgUrl", "");

            // version is passed with pinId to every GameReviewDataManager load and save, so the
            // stored status and count are read and written per version.
            version = jsonObject.optLong("version", 0);
            locale = jsonObject.optString("locale", "");
        }

        /**
         * Turns the nested market object into a launchable URL for the store named by
         * Configuration.getMarket(). A null object is replaced by an empty one, so each optString
         * below returns a string instead of failing on null.
         */
        private String getMarketUrl(JSONObject jsonObject) {
            String marketUrl = "";
            if (jsonObject == null) jsonObject = new JSONObject();
            String market = Configuration.getMarket();

            // A null, empty or unlisted market name leaves the result as the empty string.
            if (!TextUtils.isEmpty(market)) {
                if (market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google")) {
                    marketUrl = jsonObject.optString("googlePackage");
                    if (!marketUrl.contains("market://details?id=")) {
                        marketUrl =  "market://details?id=" + marketUrl;
                    }
                } else if (market.equalsIgnoreCase("onestore") || market.equalsIgnoreCase("tStore")) {
                    // For the other two accepted market names the tStorePackage value is used
                    // unchanged, with no prefix added.
                    marketUrl = jsonObject.optString("tStorePackage");
                } else {
                    com.zalvovan.Log.i(TAG, "Market not supported : " + market);
                }
            }

            return marketUrl;
        }
    }

    /**
     * The location of the UI View.
     *
     * @param location see {@link #GAME_REVIEW}
     */
    @Override
    public void setLocation(int location, int extra) {
        // Stores the number that onDeepLink compares with its "location" query value. The field is
        // static, so every caller shares it.
        GAME_REVIEW = location;
    }

    /**
     * Show the UI view at a location.
     *
     * @param location
     * @param listener
     */
    @Override
    public void show(int location, UIView.UIViewListener listener) {
        // Adapts the plugin interface to the static show by forwarding each GameReviewState to the
        // matching UIViewListener callback. A null listener turns every event into a no-op.
        show(new GameReviewEventListener() {
            @Override
            public void onEvent(@NotNull GameReviewState state) {
                if (listener == null) {
                    return;
                }
                switch (state) {
                    case OPENED:
                        listener.onOpened();
                        break;
                    case CLOSED:
                        listener.onClosed();
                        break;
                    case FAILED:
                        listener.onFailed();
                        break;
                    case REWARDED:
                        listener.onRewarded();
                        break;
                }
            }
        });
    }

    /**
     * Static entry point that shows the review on the activity ActivityManager reports as current.
     * A null activity is caught in showReview and reported as FAILED.
     */
    public static void show(GameReviewEventListener listener) {
        com.zalvovan.Log.APICalled("void GameReview.show()", null);
        Activity activity = ActivityManager.getInstance().getActivity();
        getInstance().showReview(activity, listener);
    }

    /**
     * Builds JSON-style text that maps each channel key to its channel ID, skipping channels whose
     * ID is empty; with no usable channel it returns the empty string. Example: keys a→x, b→"" and
     * c→z give {"a":"x","c":"z"}. Keys and values are appended exactly as they are.
     */
    private String getChannelUserIDList() {
        StringBuilder sb = new StringBuilder();

        Set<String> keySet =  ChannelManager.getInstance().getChannelKeys();
        if (keySet != null) {
            for (String key : keySet) {
                String value = ChannelManager.getInstance().getChannelID(key);
                if (TextUtils.isEmpty(value)) continue;
                // The first pair opens with {" and each later pair first closes the previous
                // value's quote before its comma. So the closing quote of the last value is added
                // only after the loop.
                sb.append(sb.length() == 0 ? "{\"" : "\",\"");
                sb.append(key);
                sb.append("\":\"");
                sb.append(value);
            }
        }

        // Closing the last value and the brace only when something was written keeps the
        // no-channel result empty rather than a lone quote and brace.
        if (sb.length() != 0) {
            sb.append("\"}");
        }

        return sb.toString();
    }

    /**
     * Builds the opinion page address: the given base URL, then a query string of game, player,
     * device, locale, store and SDK fields, then every NetworkExtensionCache entry. Every fixed
     * value except the literal nickNameOpenFlag goes through Uri.encode. The four player fields
     * all use pinId, so initializeRewardReview must run first.
     */
    private String getConsultUrl(Context context, String url) {

        String countryCode = SessionImpl.getInstance().getCountryCode();
        String curLanguage = ConfigurationImpl.getInstance().getLanguage();
        // The configured language wins; with none set, the device default Locale string (for
        // example en_US) is sent.
        if (TextUtils.isEmpty(curLanguage)) {
            curLanguage = Locale.getDefault().toString();
        }

        String osVersion = Build.VERSION.RELEASE;
        String gameVersion = Utils.getAppVersion(context);
        String deviceType = Build.MODEL;

        StringBuffer params = new StringBuffer();
        params.append(url)
                .append("?").append("gameCode").append("=").append(Uri.encode(Configuration.getGameCode()))
                .append("&").append("consultType").append("=").append(Uri.encode("SDTY0003"))
                .append("&").append("consultUserPinId").append("=").append(Uri.encode(pinId))
                .append("&").append("pinId").append("=").append(Uri.encode(pinId))
                .append("&").append("nickName").append("=").append(Uri.encode(pinId))
                .append("&").append("userId").append("=").append(Uri.encode(pinId))
                .append("&").append("partnerCode").append("=").append(Uri.encode("zalvovan"))
                .append("&").append("osType").append("=").append(Uri.encode("DVTY0001"))
                .append("&").append("osVersion").append("=").append(Uri.encode(osVersion))
                .append("&").append("gameVersion").append("=").append(Uri.encode(gameVersion))
                .append("&").append("lcCountry").append("=").append(Uri.encode(countryCode))
                .append("&").append("lcLocale").append("=").append(Uri.encode(curLanguage))
                .append("&").append("device").append("=").append(Uri.encode(deviceType))
                .append("&").append("channelUserId").append("=").append(Uri.encode(getChannelUserIDList()))
                .append("&").append("nickNameOpenFlag").append("=").append("1")
                .append("&").append("store").append("=").append(Uri.encode(Configuration.getMarket()))
                .append("&").append("sdkVer").append("=").append(Uri.encode(Configuration.getSDKVersion()))
                .append("&").append("nmlocalizedlevel").append("=").append(Uri.encode(Configuration.getLocalizedLevel()));

        // Each extension entry is appended after the fixed fields, in the set's iteration order,
        // with only its value encoded.
        Set<String> keySet = NetworkExtensionCache.getInstance().keySet();
        if (keySet != null) {
            for (String key : keySet) {
                String value = NetworkExtensionCache.getInstance().get(key);
                params.append("&").append(key).append("=").append(Uri.encode(value));
            }
        }

        return params.toString();
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the instance, once and
     * only on the first getInstance call.
     */
    private static class GameReviewHolder {
        static final GameReview instance = new GameReview();
    }

    /**
     * Every static method in this class works on this one instance, so its fields are shared
     * across all calls and both entry paths.
     */
    public static GameReview getInstance() {
        return GameReviewHolder.instance;
    }

    /**
     * Set through setViewConfiguration. If it is still null at show time, a default built one is
     * stored, so showOpinionDialog and toWebViewConfig can read it directly.
     */
    private GameReviewViewConfiguration configuration;
    /**
     * Both URLs are re-read from SessionImpl on every show attempt. reviewInfoUrl serves the info
     * and reward requests; reviewUrl is the base of the opinion page.
     */
    private String reviewInfoUrl;
    private String reviewUrl;
    /**
     * Player ID cached by initializeRewardReview. It is used in the cookies, the consult URL, the
     * reward request and every stored status and count.
     */
    private String pinId;
    /**
     * Replaced by each successful info reply. The dialogs and status writes that follow read its
     * version, texts and bitmap.
     */
    private ReviewInformation reviewInfo;
    /**
     * Listener of the flow currently on screen. It is set when the ask dialog is accepted and
     * notified by each later dialog. It is cleared when the reward or error dialog closes, and in
     * onDestroy.
     */
    private GameReviewEventListener listener;
    /**
     * Wrapper from the last listener-based show, kept so a "/callback" deep link can report
     * CLOSED; the wrapper clears this field on CLOSED.
     */
    private GameReviewEventListener savedListener;

    /**
     * Each dialog field is non-null only while that dialog exists, and its dismiss listener resets
     * it. A non-null askReviewDialog makes any new show fail.
     */
    private AskReviewDialog askReviewDialog;
    private RewardReviewDialog rewardReviewDialog;
    private ErrorReviewDialog errorDialog;

    /**
     * Callback value from the last "/show" deep link. getCallback returns it, and it is cleared
     * when either flow reports CLOSED.
     */
    private String callbackKit;

    /**
     * Checks the INTERNET permission and, only when it is granted, caches the session player ID in
     * pinId. Without the permission it logs the manifest entry to add and returns false.
     */
    private boolean initializeRewardReview(Context context) {
        boolean result = true;

        boolean hasPermission = Utils.checkPermission(context, "android.permission.INTERNET");
        if (!hasPermission) {
            StringBuffer sb = new StringBuffer();
            sb.append("Permission Denied").append("\n");
            sb.append("Please Check AndroidManifest").append("\n");
            sb.append("<uses-permission android:name=\"android.permission.INTERNET\"/>").append("\n");
            com.zalvovan.Log.e(TAG, sb.toString());
            result = false;
        } else {
            pinId = SessionImpl.getInstance().getPlayerID();
        }

        return result;
    }

    /**
     * Writes player, device, game and locale values as cookies on the opinion URL, so the page
     * gets them alongside the query string. The pairs are first joined with semicolons, then
     * split, so each setCookie call receives a single name=value pair.
     */
    private void setCookie(Context context, String url) {

        String device = Build.MODEL;
        String version = Utils.getAppVersion(context);
        String gameCode = Configuration.getGameCode();
        String os = "ANDROID";
        // Unlike getConsultUrl, the cookie locale always comes from the device default, never the
        // configured language.
        String locale = Locale.getDefault().toString();

        StringBuffer params = new StringBuffer();
        params.append("pinId").append("=").append(pinId)
                .append(";").append("device").append("=").append(device)
                .append(";").append("osType").append("=").append(os)
                .append(";").append("gameVersion").append("=").append(version)
                .append(";").append("nickName").append("=").append(pinId)
                .append(";").append("nickNameOpenFlag").append("=").append("1")
                .append(";").append("gameCode").append("=").append(gameCode)
                .append(";").append("userId").append("=").append(pinId)
                .append(";").append("NS_Lang").append("=").append(locale);

        String[] cookies = params.toString().split(";");

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookie acceptance is switched on in the shared WebView CookieManager before any cookie
        // is written.
        cookieManager.setAcceptCookie(true);

        String oldCookieStrings = cookieManager.getCookie(url);
        if (oldCookieStrings != null) {
            String[] oldCookies = oldCookieStrings.split(";");
            for (String oldCookie : oldCookies) {
                String[] oldCookieSplit = oldCookie.split("=");
                if (oldCookieSplit.length > 0) {
                    String cookieName = oldCookieSplit[0].trim();
                    // Setting an existing cookie name with an expiry in the past removes it before
                    // the new values are written.
                    String expired = ";expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                    cookieManager.setCookie(url, cookieName + "=" + expired);
                    break;
                }
            }
        }

        for (String cookie : cookies) {
            cookieManager.setCookie(url, cookie);
        }
        // flush writes the cookie store to persistent storage before the web view is opened.
        CookieManager.getInstance().flush();
    }

    /**
     * Stores the view configuration on the singleton for later shows. Passing null makes the next
     * show fall back to a default built configuration.
     */
    public static void setViewConfiguration(GameReviewViewConfiguration configuration) {
        String parameters = "";
        parameters = "Parameters" + '\n';
        parameters += "configuration : " + configuration;
        com.zalvovan.Log.APICalled("void GameReview.setViewConfiguration()", parameters);
        com.zalvovan.Log.d(TAG, parameters);
        getInstance().configuration = configuration;
    }

    /**
     * Shows a plain alert whose message is the localized unexpected-error text followed by the
     * code in brackets, such as "<text> [-5610100]". Strings are found by resource name, so a
     * missing resource ends in the caught NotFoundException with no dialog. A finishing activity
     * also gets no dialog.
     */
    private void showAlertDialog(Activity activity, String code) {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            String title = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_unexpected_error"));
            String ok = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_confirm"));
            dlg.setMessage(title + " [" + code + "]");
            dlg.setPositiveButton(ok, null);
            if (!activity.isFinishing()) {
                dlg.create().show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows the ask dialog on the main thread. The askReviewDialog check is repeated
     * here because showReview checked it before the network round trip. Two overlapping shows can
     * both pass that first check, and the later one gets FAILED here.
     */
    private void showAskReviewDialog(final Activity activity, final int askReviewOpenCount, final GameReviewViewConfiguration configuration,
                                     final GameReviewEventListener uiViewListener) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (askReviewDialog != null) {
                    com.zalvovan.Log.w(TAG, "Dialog already showing");
                    if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
                    return;
                }

                // The listener is replaced only once this show is accepted, so a rejected second
                // show leaves the running flow's listener in place.
                listener = uiViewListener;

                // The dialog receives the view configuration, the reviewInfo parsed from the reply
                // just handled, and the pinId cached by initializeRewardReview.
                askReviewDialog = new AskReviewDialog(activity, android.R.style.Theme_Material_NoActionBar, configuration);
                askReviewDialog.setReviewInformation(reviewInfo);
                askReviewDialog.setPinId(pinId);

                // Exactly one branch runs per dismissal, chosen by the click flags the dialog
                // recorded. Later and back both report CLOSED. Review moves on to the opinion page
                // and keeps the flow open. Market only logs, so no event is sent from here.
                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        if (askReviewDialog.getIsUserClickLater()) {
                            com.zalvovan.Log.i(TAG, "User clicked later button");

                            if(listener != null) {
                                listener.onEvent(GameReviewState.CLOSED);
                            }
                        } else if (askReviewDialog.getIsUserClickReview()) {
                            com.zalvovan.Log.i(TAG, "User clicked Review button");

                            showOpinionDialog();
                        } else if (askReviewDialog.getIsUserClickMarket()) {
                            com.zalvovan.Log.i(TAG, "User clicked market button");
                        } else {
                            com.zalvovan.Log.i(TAG, "User clicked backpressed button");
                            if(listener != null) {
                                listener.onEvent(GameReviewState.CLOSED);
                            }
                        }

                        // Cleared last, after the branch has read the click flags, so a new show
                        // can start once this dismissal is handled.
                        askReviewDialog = null;
                    }
                };

                // On a finishing activity nothing is shown or counted, and the listener gets
                // FAILED.
                if (!activity.isFinishing()) {
                    askReviewDialog.setOnDismissListener(dismissListener);
                    // The window is non-focusable only during show() and made focusable right
                    // after, so it is added without taking focus at that moment.
                    askReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    askReviewDialog.show();
                    askReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    GameReviewLog.showReviewView();

                    // The open count is saved as the count read before this show plus one, and
                    // only after a successful show. Example: a first show reads 0 and stores 1.
                    GameReviewDataManager.saveReviewCount(activity.getApplicationContext(),
                            pinId, reviewInfo.version, askReviewOpenCount + 1);

                    if(listener != null) {
                        listener.onEvent(GameReviewState.OPENED);
                    }
                } else {
                    if(listener != null) {
                        listener.onEvent(GameReviewState.FAILED);
                    }
                }
            }
        });
    }

    /**
     * Shows the error dialog for a review activity result other than RESULT_CANCELED. The activity
     * is read before posting to the main thread. On dismissal the dialog reports CLOSED and ends
     * the flow by clearing listener.
     */
    private void showErrorDialog() {
        final Activity activity = ActivityManager.getInstance().getActivity();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        com.zalvovan.Log.d(TAG, "User clicked : error reward confirm Button");

                        if(listener != null) {
                            listener.onEvent(GameReviewState.CLOSED);
                        }

                        listener = null;
                        errorDialog = null;
                    }
                };

                // For a finishing activity no dialog appears, so the listener gets no event from
                // this path.
                if (activity.isFinishing()) return;
                errorDialog = new ErrorReviewDialog(activity, android.R.style.Theme_Material_NoActionBar);
                // Not cancelable, so back presses and outside touches do not dismiss it; only the
                // dialog's own dismissal ends the flow.
                errorDialog.setCancelable(false);
                errorDialog.setOnDismissListener(dismissListener);
                errorDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                errorDialog.show();
                errorDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                GameReviewLog.rewardFail();
            }
        });

    }

    /**
     * Opens the opinion web page after the player picks Review. The page URL is reviewUrl plus
     * /game/<game code>/reply; for a game code G that gives <reviewUrl>/game/G/reply. Cookies are
     * written for that URL first, then getConsultUrl appends the query string to form the address
     * the web view loads.
     */
    private void showOpinionDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = ActivityManager.getInstance().getActivity();

                String gameCode = Configuration.getGameCode();
                final String url = new StringBuffer().append(reviewUrl)
                        .append("/game/").append(gameCode).append("/reply").toString();
                com.zalvovan.Log.d(TAG, "review url " + url);

                setCookie(activity, url);

                String callbackURL = getConsultUrl(activity.getApplicationContext(), url);

                // configuration is non-null here because both show paths store a default before
                // the ask dialog opens.
                OpinionContents contents = new OpinionContents(callbackURL, configuration.isUseDetailTitleBar());
                WebView.contents(contents).config(toWebViewConfig(configuration)).listener(new OnWebViewEventListener() {
                    @Override
                    public void onEvent(@NotNull WebViewState state, @NotNull WebViewResult result) {
                        // Only CLOSED is acted on. A result code of 1 counts as a finished review
                        // and opens the reward dialog. Any other code reports CLOSED and raises
                        // the stored status.
                        switch (state) {
                            case CLOSED:
                                if (result.getResultCode() == 1) {
                                    com.zalvovan.Log.i(TAG, "Finished Review");
                                    showRewardReviewDialog();
                                } else {
                                    if(listener != null) {
                                        listener.onEvent(GameReviewState.CLOSED);
                                    }

                                    // The status counts early closes of the opinion page up to 2,
                                    // the value the show checks reject as do-not-show. Example: 0
                                    // becomes 1 after one early close and 2 after a second, then
                                    // stays at 2, so this version's prompt no longer appears.
                                    int confirm = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);

                                    if (confirm < 2) {
                                        GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId,
                                                reviewInfo.version, (confirm + 1));
                                    }
                                }
                                break;
                        }
                    }
                }).show();
            }
        });
    }

    /**
     * Show GameReview flow.
     */
    private void showReview(final Activity activity, final GameReviewEventListener uiViewListener) {
        // Guards run in order: an open ask dialog, a null activity, failed initialization, missing
        // session URLs, then a null game token. Each one reports FAILED and stops before any
        // network call.
        if (askReviewDialog != null) {
            com.zalvovan.Log.w(TAG, "Dialog already showing");
            if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
            return;
        }

        if (activity == null) {
            com.zalvovan.Log.e(TAG, "Show review failed - Activity is null");
            if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
            return;
        }

        if (!initializeRewardReview(activity.getApplicationContext())) {
            if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        reviewInfoUrl = sessionImpl.getUrl("reviewInfoUrl");
        reviewUrl = sessionImpl.getUrl("reviewConsultUrl");

        // Either URL missing from the session stops the flow, since the info request and the
        // opinion page each need one.
        if (reviewInfoUrl == null || reviewUrl == null) {
            com.zalvovan.Log.e(TAG, "GMC2 not contains review_info_url or review_url");
            if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
            return;
        }

        // playerId and pinId both come from getPlayerID; playerId is the value sent with the info
        // request.
        String playerId = sessionImpl.getPlayerID();
        String gameToken = sessionImpl.getGameToken();

        // Only null is rejected here, while the deep link path also rejects an empty token.
        if (gameToken == null) {
            com.zalvovan.Log.e(TAG, "gameToken is null");
            com.zalvovan.Log.w(TAG, "not authenticated.");
            if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
            return;
        }

        // Handles the info reply. Every rejection below reports FAILED; only the path that reaches
        // the image download goes on to a dialog.
        HttpAsyncTask.HttpAsyncTaskListener taskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String string) {
                if (result.isSuccess()) {
                    final Context applicationContext = activity.getApplicationContext();

                    JSONObject object = null;
                    try {
                        object = new JSONObject(string);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
                        return;
                    }

                    // A missing errorCode defaults to -1, so only an explicit 0 counts as success.
                    int errorCode = object.optInt("errorCode", -1);
                    String errorMessage = object.optString("errorMessage", "");

                    if (errorCode == 0) {
                        // reviewInfo is replaced before the remaining checks, so a reply rejected
                        // below still leaves its values in the field.
                        reviewInfo = new ReviewInformation(object);

                        String market = Configuration.getMarket();

                        if ((market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google")) && TextUtils.isEmpty(reviewInfo.marketUrl.replace("market://details?id=",""))) {
                            com.zalvovan.Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\n" + "Please check your game config");
                            if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
                            return;
                        }

                        // Utils.isAvailableIntent on the market URL is the only market check that
                        // applies to non-Google markets.
                        if (!Utils.isAvailableIntent(applicationContext, reviewInfo.marketUrl)) {
                            com.zalvovan.Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\n" + "Please check your game config");
                            if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
                            return;
                        }

                        // A missing accessCount is 0, and open must be explicitly true or the flow
                        // stops.
                        int accessCount = object.optInt("accessCount", 0);
                        boolean isOpen = object.optBoolean("open", false);

                        if (!isOpen) {
                            com.zalvovan.Log.w(TAG, "Not Opend : Please check your game config");
                            if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
                            return;
                        }

                        // Stored status 2, logged as do-not-show, and 3, written when the reward
                        // dialog closes, both stop the flow for this player and version.
                        int confirm = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);

                        if (confirm == 2) {
                            com.zalvovan.Log.d(TAG, "User clicked \"Do not show review\"");
                            if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
                            return;
                        }

                        if (confirm == 3) {
                            com.zalvovan.Log.d(TAG, "User already rewarded");
                            if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
                            return;
                        }

                        // Show rule: count 0 passes, and after that only counts that are a
                        // multiple of accessCount. Example with accessCount 3: counts 0 and 3
                        // show, 1 and 2 are skipped and just incremented. With accessCount 0 only
                        // count 0 shows, because the modulo is guarded.
                        int askReviewOpenCount = GameReviewDataManager.loadReviewCount(applicationContext, pinId, reviewInfo.version);

                        if (askReviewOpenCount == 0 || (accessCount != 0 && askReviewOpenCount % accessCount == 0)) {

                            // The background image is fetched before any dialog. The callback goes
                            // on whatever errorCode it receives and stores the bitmap it is given.
                            GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInfo.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                                @Override
                                public void onGet(int errorCode, Bitmap bitmap) {
                                    reviewInfo.bgImgBitmap = bitmap;

                                    // On CLOSED this wrapper first drops savedListener and
                                    // callbackKit, then forwards every state to the caller's
                                    // listener if there is one.
                                    GameReviewEventListener eventListener = new GameReviewEventListener() {
                                        @Override
                                        public void onEvent(@NotNull GameReviewState state) {
                                            if (state == GameReviewState.CLOSED) {
                                                savedListener = null;
                                                callbackKit = null;
                                            }

                                            if(uiViewListener == null) return;
                                            uiViewListener.onEvent(state);
                                        }
                                    };

                                    // Saved so a "/callback" deep link can end this flow with
                                    // CLOSED.
                                    savedListener = eventListener;

                                    if (configuration == null) {
                                        configuration = new GameReviewViewConfiguration.Builder().build();
                                    }

                                    showAskReviewDialog(activity, askReviewOpenCount, configuration, eventListener);
                                }
                            });

                        } else {
                            // A skipped attempt still advances the count, which is how the modulo
                            // rule reaches the next shown attempt.
                            GameReviewDataManager.saveReviewCount(applicationContext, pinId, reviewInfo.version, (askReviewOpenCount + 1));
                            com.zalvovan.Log.d(TAG, "Server Access Count : " + accessCount + " review open Count : " + askReviewOpenCount);
                            if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
                        }
                    } else {
                        com.zalvovan.Log.e(TAG, "CustomerSupport error code : " + errorCode + ", server error message : " + errorMessage);
                        if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
                    }
                } else {
                    if(uiViewListener != null) uiViewListener.onEvent(GameReviewState.FAILED);
                }
            }
        };

        // The outcome of this request, success or failure, is handled only in taskListener.
        GameReviewNetwork.requestGoodReview(reviewInfoUrl, playerId, gameToken, VERSION, taskListener);

    }

    /**
     * Shows review rewardReview dialog
     */
    private void showRewardReviewDialog() {
        // Reached after a finished opinion page or a cancelled review activity result. The reward
        // request goes out first and its result is only logged, so the dialog appears whatever the
        // server replies.
        final Activity activity = ActivityManager.getInstance().getActivity();

        // the review server gives the reward of the review
        GameReviewNetwork.requestRewardGoodReview(reviewInfoUrl, pinId, SessionImpl.getInstance().getGameToken(),
                new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String data) {
                        com.zalvovan.Log.d(TAG, "requestRewardGoodReview : " + result);
                    }
                });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        com.zalvovan.Log.i(TAG, "User clicked : rewardReView Button");

                        // Status 3 is stored on dismissal, so later shows for this version stop at
                        // the already-rewarded check.
                        GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, 3);

                        if(listener != null) {
                            listener.onEvent(GameReviewState.CLOSED);
                        }

                        listener = null;
                        rewardReviewDialog = null;
                    }
                };

                // If the activity is finishing, no dialog appears, status 3 is not stored and the
                // listener gets nothing from here.
                if (activity.isFinishing()) return;
                rewardReviewDialog = new RewardReviewDialog(activity, android.R.style.Theme_Material_NoActionBar, reviewInfo);
                rewardReviewDialog.setOnDismissListener(dismissListener);
                rewardReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                rewardReviewDialog.show();
                rewardReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });
    }

    /**
     * Copies the review view settings into a WebViewConfig field by field, including the five
     * controller-bar switches. It calls methods on configuration, so a null one cannot be passed.
     */
    private WebViewConfig toWebViewConfig(GameReviewViewConfiguration configuration) {
        GameReviewViewConfiguration.ControllerBarConfiguration barCfg = configuration.getControllerBarConfiguration();
        WebViewConfig.ControllerBarConfig controllerBarConfig = new WebViewConfig.ControllerBarConfig()
                .useBack(barCfg.isUseBack())
                .useForward(barCfg.isUseForward())
                .useRefresh(barCfg.isUseRefresh())
                .useBrowser(barCfg.isUseBrowser())
                .useShare(barCfg.isUseShare());


        return new WebViewConfig()
                .useTitleBar(configuration.isUseTitleBar())
                .useDim(configuration.isUseDim())
                .strokeColor(configuration.getStrokeColor())
                .useProgressBar(configuration.isUseProgressBar())
                .useControllerBar(configuration.isUseControllerBar())
                .controllerBarConfig(controllerBarConfig);
    }

    /**
     * On session creation, sends the plug-in version through GameReviewLog only when isNewVersion
     * finds the stored version differs from VERSION.
     */
    @Override
    public void onCreatedSession() {
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            GameReviewLog.sendNewVersion("GameReview", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onUpdatedSession(int sessionState) {

    }

    /**
     * Handles the result of the activity started with GAME_REVIEW_REQUEST_CODE and ignores every
     * other request code. RESULT_CANCELED closes the ask dialog if it is still showing, opens the
     * reward dialog and reports REWARDED. Any other result opens the error dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GAME_REVIEW_REQUEST_CODE:
                if (resultCode == Activity.RESULT_CANCELED) {
                    com.zalvovan.Log.i(TAG, "Comeback : review popup");
                    if (askReviewDialog != null && askReviewDialog.isShowing()) {
                        askReviewDialog.dismiss();
                    }
                    // REWARDED is sent right after the reward dialog is posted, so the listener
                    // gets it before that dialog's CLOSED.
                    showRewardReviewDialog();

                    // return event listener
                    if(listener != null) {
                        listener.onEvent(GameReviewState.REWARDED);
                    }
                } else {
                    showErrorDialog();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    }

    @Override
    public void onStop() {

    }

    /**
     * Dismisses each open dialog. Their dismiss listeners then run as on a user close, sending
     * events and resetting their fields.
     */
    @Override
    public void close() {
        if (askReviewDialog != null) {
            askReviewDialog.dismiss();
        }

        if (rewardReviewDialog != null) {
            rewardReviewDialog.dismiss();
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    /**
     * Same dismissals as close, and listener is also set to null so the instance keeps no
     * reference to the caller's listener.
     */
    @Override
    public void onDestroy() {
        if (askReviewDialog != null) {
            askReviewDialog.dismiss();
        }

        if (rewardReviewDialog != null) {
            rewardReviewDialog.dismiss();
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        listener = null;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * Routes review deep links by path. /show runs the review flow with alert codes in place of
     * listener events, /callback ends the listener flow with CLOSED, and /close asks
     * WebViewBroadcast to close by ID. Any other path shows an alert. A null current activity ends
     * handling with only a log, since every alert needs one.
     */
    @Override
    public void onDeepLink(Uri uri) {
        com.zalvovan.Log.d(TAG, "onDeepLink: " + uri);
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            com.zalvovan.Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            com.zalvovan.Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-5610100");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            com.zalvovan.Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-5610101");
            return;
        }

        switch (path) {
            case "/show":
                // location is required; callback and close are optional values used once the
                // dialog is ready.
                String locationString = uri.getQueryParameter("location");
                String callback = uri.getQueryParameter("callback");
                String close = uri.getQueryParameter("close");
                com.zalvovan.Log.d(TAG, "/show location: " + locationString + ", callback: " + callback + ", close: " + close);
                try {
                    // A missing location reaches parseInt as null, which throws
                    // NumberFormatException, so it shows the same code as a non-numeric one.
                    int location = Integer.parseInt(locationString);
                    // Only the number last set by setLocation is accepted, 0 unless setLocation
                    // has changed it.
                    if (location == GAME_REVIEW) {
                        if (!initializeRewardReview(activity.getApplicationContext())) {
                            com.zalvovan.Log.w(TAG, "invalid configuration.");
                            showAlertDialog(activity, "-5611102");
                            return;
                        }

                        SessionImpl sessionImpl = SessionImpl.getInstance();
                        String playerId = sessionImpl.getPlayerID();
                        String gameToken = sessionImpl.getGameToken();

                        // This path rejects an empty token as well as a null one.
                        if (TextUtils.isEmpty(gameToken)) {
                            com.zalvovan.Log.w(TAG, "not authenticated.");
                            showAlertDialog(activity, "-5610001");
                            return;
                        }

                        reviewInfoUrl = sessionImpl.getUrl("reviewInfoUrl");
                        reviewUrl = sessionImpl.getUrl("reviewConsultUrl");
                        if (reviewInfoUrl == null || reviewUrl == null) {
                            com.zalvovan.Log.w(TAG, "reviewInfoUrl / reviewUrl is null or empty.");
                            showAlertDialog(activity, "-5611002");
                            return;
                        }

                        // The same checks as showReview's reply handler, in the same order, but
                        // each rejection shows an alert with its own code. This path does not
                        // check for an open ask dialog up front. showAskReviewDialog still rejects
                        // a second one by sending FAILED to the listener below, which only logs
                        // it.
                        GameReviewNetwork.requestGoodReview(reviewInfoUrl, playerId, gameToken, VERSION,
                                new HttpAsyncTask.HttpAsyncTaskListener() {
                                    @Override
                                    public void onReceive(Result result, String string) {
                                        if (result.isSuccess()) {
                                            try {
                                                JSONObject object = new JSONObject(string);
                                                int errorCode = object.optInt("errorCode", -1);
                                                String errorMessage = object.optString("errorMessage", "");
                                                if (errorCode == 0) {
                                                    reviewInfo = new ReviewInformation(object);

                                                    String market = Configuration.getMarket();

                                                    if ((market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google")) && TextUtils.isEmpty(reviewInfo.marketUrl.replace("market://details?id=",""))) {
                                                        com.zalvovan.Log.e(TAG, "Market url not supported" + reviewInfo.marketUrl + "\n" + "Please check your game config");
                                                        com.zalvovan.Log.w(TAG, "invalid reviewInfo configuration.");
                                                        showAlertDialog(activity, "-5611104");
                                                        return;
                                                    }

                                                    Context applicationContext = activity.getApplicationContext();
                                                    if (!Utils.isAvailableIntent(applicationContext, reviewInfo.marketUrl)) {
                                                        com.zalvovan.Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\n" + "Please check your game config");
                                                        com.zalvovan.Log.w(TAG, "invalid reviewInfo configuration.");
                                                        showAlertDialog(activity, "-5611104");
                                                        return;
                                                    }

                                                    int accessCount = object.optInt("accessCount", 0);
                                                    boolean isOpen = object.optBoolean("open", false);

                                                    if (!isOpen) {
                                                        com.zalvovan.Log.w(TAG, "Not Opend : Please check your game config");
                                                        com.zalvovan.Log.w(TAG, "invalid reviewInfo configuration.");
                                                        showAlertDialog(activity, "-5611104");
                                                        return;
                                                    }

                                                    int confirm = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);

                                                    if (confirm == 2) {
                                                        com.zalvovan.Log.d(TAG, "User clicked \"Do not show review\"");
                                                        showAlertDialog(activity, "-5611105");
                                                        return;
                                                    }

                                                    if (confirm == 3) {
                                                        com.zalvovan.Log.d(TAG, "User already rewarded");
                                                        showAlertDialog(activity, "-5611106");
                                                        return;
                                                    }

                                                    int askReviewOpenCount = GameReviewDataManager.loadReviewCount(activity.getApplicationContext(), pinId, reviewInfo.version);

                                                    if (askReviewOpenCount == 0 || (accessCount != 0 && askReviewOpenCount % accessCount == 0)) {

                                                        GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInfo.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                                                            @Override
                                                            public void onGet(int errorCode, Bitmap bitmap) {
                                                                reviewInfo.bgImgBitmap = bitmap;

                                                                // save callback kit
                                                                callbackKit = callback;

                                                                // The close deep link starts before the ask dialog
                                                                // is posted, not after it closes.
                                                                if (!TextUtils.isEmpty(close)) {
                                                                    com.zalvovan.Log.d(TAG, "start close deeplink.");
                                                                    Uri closeUri = GameReviewDeepLinkManager.getCloseUri(close);
                                                                    GameReviewDeepLinkManager.startDeepLink(closeUri);
                                                                }

                                                                if (configuration == null) {
                                                                    configuration = new GameReviewViewConfiguration.Builder().build();
                                                                }

                                                                // No savedListener is set on this path, so a later
                                                                // "/callback" deep link does not end this flow.
                                                                showAskReviewDialog(activity, askReviewOpenCount, configuration, new GameReviewEventListener() {
                                                                    @Override
                                                                    public void onEvent(@NotNull GameReviewState state) {
                                                                        switch (state) {
                                                                            case OPENED:
                                                                                com.zalvovan.Log.d(TAG, "onDeepLink GameReview Opened");
                                                                                break;
                                                                            case CLOSED:
                                                                                com.zalvovan.Log.d(TAG, "onDeepLink GameReview Closed");
                                                                                // On CLOSED, a non-empty callback value is turned
                                                                                // into a URI and started as a deep link, then
                                                                                // callbackKit is cleared.
                                                                                if (!TextUtils.isEmpty(callback)) {
                                                                                    com.zalvovan.Log.d(TAG, "start callback deeplink.");
                                                                                    Uri callbackUri = GameReviewDeepLinkManager.getCallbackUri(callback);
                                                                                    GameReviewDeepLinkManager.startDeepLink(callbackUri);
                                                                                }
                                                                                callbackKit = null;
                                                                                break;
                                                                            case FAILED:
                                                                                com.zalvovan.Log.d(TAG, "onDeepLink GameReview Failed");
                                                                                break;
                                                                            // REWARDED comes from onActivityResult and starts
                                                                            // the rewarded deep link whether or not a callback
                                                                            // value was given.
                                                                            case REWARDED:
                                                                                com.zalvovan.Log.d(TAG, "onDeepLink GameReview Rewarded");
                                                                                Uri rewardUri = GameReviewDeepLinkManager.getRewardedUri();
                                                                                GameReviewDeepLinkManager.startDeepLink(rewardUri);
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    } else {
                                                        // As in showReview, a skipped attempt still advances
                                                        // the stored count before the alert.
                                                        GameReviewDataManager.saveReviewCount(activity.getApplicationContext(), pinId, reviewInfo.version, (askReviewOpenCount + 1));
                                                        com.zalvovan.Log.d(TAG, "Server Access Count : " + accessCount + " review open Count : " + askReviewOpenCount);
                                                        com.zalvovan.Log.w(TAG, "Skipped because of access count");
                                                        showAlertDialog(activity, "-5611107");
                                                    }
                                                } else {
                                                    com.zalvovan.Log.w(TAG, "Fail to get reviewInfo data");
                                                    showAlertDialog(activity, "-5611103");
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                com.zalvovan.Log.w(TAG, "Fail to get reviewInfo data");
                                                showAlertDialog(activity, "-5611103");
                                            }
                                        } else {
                                            com.zalvovan.Log.w(TAG, "Fail to get reviewInfo data");
                                            showAlertDialog(activity, "-5611103");
                                        }
                                    }
                                });
                    } else {
                        com.zalvovan.Log.w(TAG, "not defined location.");
                        showAlertDialog(activity, "-5611101");
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    com.zalvovan.Log.w(TAG, "wrong location.");
                    showAlertDialog(activity, "-5611101");
                }

                break;
            case "/callback":
                // Ends the listener-based flow through the wrapper, which clears savedListener and
                // callbackKit and forwards CLOSED. With no saved flow it does nothing.
                if (savedListener != null) {
                    savedListener.onEvent(GameReviewState.CLOSED);
                }
                break;
            case "/close":
                String closeId = uri.getQueryParameter("closeId");
                // Passes only the closeId query value, which may be null if the deep link omits
                // it.
                WebViewBroadcast.requestClose(null, closeId);
                break;
            default:
                com.zalvovan.Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-5610102");
                break;
        }
    }

    /**
     * Returns the callback value of the deep-link flow in progress. It is null before that flow's
     * image download completes and after either flow reports CLOSED.
     */
    public String getCallback() {
        return callbackKit;
    }

    /**
     * Compares the stored plug-in version with VERSION. When they differ it stores VERSION and
     * returns true, so later calls return false until VERSION changes again.
     */
    boolean isNewVersion(Context context) {
        boolean ret = false;

        String lastVersion = GameReviewDataManager.getVersion(context);
        if (!lastVersion.equals(VERSION)) {
            GameReviewDataManager.setVersion(context, VERSION);
            ret = true;
        }

        return ret;
    }
}
