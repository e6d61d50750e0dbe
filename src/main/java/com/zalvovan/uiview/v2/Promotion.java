/*
 * Shows server-defined promotion popups in a dialog and answers the deep links that open, close or
 * report on them. requestPromotionViewInfoForLoadImage fetches popup metadata after sign-in, on
 * some session updates, and when a show finds nothing loaded. It pre-caches image-type HTML pages
 * and their images into app storage, records each entry's sequence, exposure type and end date,
 * prunes old history, and then runs the show requests that were waiting. showWebView and the /show
 * deep link ask the server for one location's popups, sending the exposure dates kept per player
 * id and per character id. They filter the answer by location, day, local cache and heap room, and
 * hand what is left to showPromotionDialog on the main thread. popupStatus, isCalledPromotion and
 * the two queues set the order of these steps, and history and end dates are saved through
 * PromotionDataManager under the player id.
 */
package com.zalvovan.uiview.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.UIView.UIViewListener;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.v2.promotion.PromotionDataManager;
import com.zalvovan.uiview.v2.promotion.PromotionDeepLinkManager;
import com.zalvovan.uiview.v2.promotion.PromotionDialog;
import com.zalvovan.uiview.v2.promotion.PromotionLog;
import com.zalvovan.uiview.v2.promotion.PromotionNetwork;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that serves both as the promotion UI plug-in and as the deep-link
 * handler. The lifecycle callbacks forward to the dialog currently shown, if there is one. Apart
 * from the two volatile flags and the queue reference, the shared maps and JSON objects are
 * touched from network callbacks and from the main thread without locking.
 */
public class Promotion implements IUIView, IDeepLink {

    private static final String TAG = Promotion.class.getName();
    /**
     * Thirty days in milliseconds: 30*24*60*60*1000 = 2,592,000,000. That is above the int maximum
     * of 2,147,483,647, so the trailing L is needed to make the multiplication run in long.
     * removeExpiredPromotion subtracts it from the server's exposedDate to get the cutoff.
     */
    private static long HISTORY_RETENTION_PERIOD = 30 * 24 * 60 * 60 * 1000L;
    /**
     * Compared with the stored version by isNewVersion, so changing this string makes the next
     * created session report a new version once.
     */
    public static final String VERSION = "2.1.3.4007.1";

    /**
     * Set through setViewConfiguration. When it is still null, show and the /show deep link each
     * build a default and keep it here. Every dialog receives a copy, so server overrides never
     * change this object.
     */
    private PromotionViewConfiguration configuration;

    /**
     * The dialog currently shown. It is cleared by its dismiss listener, which is why every
     * lifecycle forwarder checks it for null first.
     */
    private PromotionDialog promotionDialog;
    /**
     * The wrapper listener of the last successful showWebView. The /callback deep link fires its
     * onClosed, and that onClosed sets this field back to null.
     */
    private UIView.UIViewListener savedListener;

    /**
     * Maps a location to a map of seq to exposure type ("PID" or "CID"). preLoading rebuilds it,
     * and each show response adds any new seqs to it. Its entries decide which history dates go
     * into the next request for that location.
     */
    private Map<Integer, Map<Integer, String>> webViewSeqMap = new HashMap<>();
    /**
     * Maps each seq, as a string, to its endDate from the server. preLoading adds to it,
     * onSignedSession loads it, and removeExpiredPromotion rebuilds it and saves it.
     */
    private JSONObject webViewEndDates = new JSONObject();
    /**
     * Two-level history: owner id (a player id, or a character id for "CID" entries), then seq
     * string, then an array of exposedDate values. Example: {"p1":{"12":[1700,1800]}}.
     */
    private JSONObject webViewHistorys = new JSONObject();

    /**
     * 0 means popup info is not loaded or the last load failed, 1 means a load request is in
     * flight, and 2 means it is loaded. showWebView queues its work while the value is 0 or 1, and
     * queued re-entries fail below 2.
     */
    private volatile int popupStatus = 0;
    /**
     * True while a show request is pending or a dialog opened by one is up. It is set just before
     * any queuing or network work, and every failure path and every close path sets it back to
     * false.
     */
    private volatile boolean isCalledPromotion = false;

    /**
     * With PROMOTION_UPPER, this is the inclusive range that the /show deep link accepts for its
     * location parameter. Both are set only through setLocation.
     */
    public static int PROMOTION_BASE;
    public static int PROMOTION_UPPER;

    /**
     * The location ids derived in setLocation. Only MAIN is used in this class, and it gates the
     * skip-count check in showWebView.
     */
    public static int MAIN;
    public static int EVENT;
    public static int ETC;
    public static int MONITORING;

    /**
     * The callback parameter of the last /show deep link, exposed through getCallback. The close
     * paths set it back to null.
     */
    private String callbackKit;
    /**
     * Tokens from the "protectedResources" lists of show responses, keyed by seq and code joined
     * with an underscore. Seq 12 with code "banner" is stored as "12_banner". A later response
     * with the same key overwrites the earlier token.
     */
    private Map<String, String> targetingTokens = new HashMap<>();

    /**
     * Holder idiom: the JVM creates the instance the first time getInstance touches this class,
     * and class initialization makes that creation lazy and thread-safe.
     */
    private static class PromotionHolder {
        final static Promotion instance = new Promotion();
    }

    public static Promotion getInstance() {
        return PromotionHolder.instance;
    }

    /**
     * Resets the same state as onInitializedSession, so a fresh instance and a re-initialized
     * session start alike.
     */
    private Promotion() {
        Log.i(TAG, "[Plug-in Version] Promotion : " + VERSION);
        this.popupStatus = 0;
        this.isCalledPromotion = false;
        this.queue = new LinkedList<>();
        this.showUrlMap = new HashMap<>();
        this.currentLocation = 0;
    }

    /**
     * Static, so it can be called before any other use of the plug-in. The new configuration is
     * read only by later show calls; a dialog already open keeps its own copy.
     */
    public static void setViewConfiguration(PromotionViewConfiguration configuration) {
        final String params = "Parameters\n" +
                "configuration : " + configuration;
        com.zalvovan.Log.APICalled("void Promotion.setViewConfiguration()", params);
        com.zalvovan.Log.d(TAG, params);

        getInstance().configuration = configuration;
    }

    /**
     * Example: base 100 and upper 199 give MAIN 100, EVENT 101 and ETC 102. MONITORING is fixed at
     * 801, whatever base is passed in. That is the lowest of the locations 801–900 that
     * showWebView lets through without a game token.
     */
    @Override
    public void setLocation(int base, int upper) {
        PROMOTION_BASE = base;

        PROMOTION_UPPER = upper;

        MAIN = PROMOTION_BASE;
        EVENT = PROMOTION_BASE + 1;
        ETC = PROMOTION_BASE + 2;
        MONITORING = 800 + 1;
    }

    @Override
    public void show(int i, UIViewListener uiViewListener) {

        if(configuration == null) {
            configuration = new PromotionViewConfiguration.Builder().build(); // default
        }

        showWebView(i, configuration, uiViewListener, false);
    }

    /**
     * Looks up the entry by seq in showUrlMap under currentLocation and logs a close event for it.
     * If no entry is found, nothing is logged. If segmentInfo is missing, csId, hId and sId are
     * each sent as -1.
     */
    public void sendClosePromotionViewLog(int seq) {
        JSONObject webViewObj = getWebViewData(seq);

        if (webViewObj == null) {
            return;
        }

        // The seq comes back out of the stored entry and falls back to 0 if that entry has no
        // integer seq.
        int webViewSeq = webViewObj.optInt("seq", 0);
        int csId = -1;
        long hId = -1, sId = -1;
        JSONObject segmentInfo = webViewObj.optJSONObject("segmentInfo");

        if(segmentInfo != null) {
            csId = segmentInfo.optInt("csId", -1);
            hId = segmentInfo.optLong("hId", -1);
            sId = segmentInfo.optLong("sId", -1);
        }

        ZalvovanLog.closePopupView(currentLocation, webViewSeq, csId, hId, sId);
    }

    /**
     * Lets other code release or claim the in-progress guard directly. Clearing it allows the next
     * non-queued showWebView to pass.
     */
    public void setIsCalledPromotion(boolean isCalledPromotion) {
        this.isCalledPromotion = isCalledPromotion;
    }

    /**
     * Runs a fixed series of gates before any network call: the queued-state or duplicate check,
     * authentication, and the MAIN skip count. It then waits for the session and for popup info by
     * queuing a re-entry with isQueued set to true. Finally it asks the server for this location's
     * popups and opens a dialog from the filtered answer. Every exit reports to the listener, if
     * there is one.
     */
    public void showWebView(int webViewLocation, PromotionViewConfiguration configuration, UIViewListener showViewListener, boolean isQueued) {
        SessionImpl session = SessionImpl.getInstance();
        SessionStatus sessionStatus = session.getStatus();

        // Queued re-entries skip the duplicate check, because the original call already set
        // isCalledPromotion. They must now find the session at least INITIALIZED and popup info
        // loaded. A request queued while the session was starting therefore fails if popup info
        // has not finished loading by the time it runs.
        if (isQueued) {
            if (sessionStatus.compare(SessionStatus.INITIALIZED) < 0) {
                com.zalvovan.Log.e(TAG, "Fail to get zalvovanS constants");

                if (showViewListener != null) {
                    showViewListener.onFailed();
                }
                this.isCalledPromotion = false;

                return;
            } else if (2 > popupStatus) {
                com.zalvovan.Log.e(TAG, "Fail to get popup Info");

                if (showViewListener != null) {
                    showViewListener.onFailed();
                }
                this.isCalledPromotion = false;

                return;
            }
        } else {
            // A second direct call while one is pending or open is refused. The flag is cleared on
            // the way out, like on every other failure exit.
            if (this.isCalledPromotion) {
                com.zalvovan.Log.e(TAG, "Already API called : showPromotionView");

                if (showViewListener != null) {
                    showViewListener.onFailed();
                }
                this.isCalledPromotion = false;

                return;
            }

        }

        // Without a game token, only locations 801 through 900 may continue. Every other location
        // fails here before anything is queued.
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            if (!(801 <= webViewLocation && webViewLocation <= 900)) {
                com.zalvovan.Log.w(TAG, "not authenticated.");
                if (showViewListener != null) {
                    showViewListener.onFailed();
                }
                this.isCalledPromotion = false;
                return;
            }
        }

        // The MAIN location is skipped while the stored skip count is at or below the limit. The
        // limit comes from the session value "skipCount" and defaults to 3. An unparsable limit
        // keeps 3, and a negative one is reset to 3. Example: with limit 3, a count of 3 is
        // skipped and a count of 4 goes on. onSignedSession adds 1 to the count on each sign-in.
        if (webViewLocation == MAIN) {
            String skipLimitStr = SessionImpl.getInstance().getUrl("skipCount");
            int skipLimit = 3;
            if (!TextUtils.isEmpty(skipLimitStr)) {
                try {

                    skipLimit = Integer.parseInt(skipLimitStr);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

                if (skipLimit < 0) {
                    skipLimit = 3;
                }
            }

            Context context = ActivityManager.getInstance().getApplicationContext();
            long skipCount = PromotionDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());
            if (skipCount <= skipLimit) {
                com.zalvovan.Log.i(TAG, "skipped Promotion. (" + skipCount + ")");
                if (showViewListener != null) {
                    showViewListener.onFailed();
                }
                this.isCalledPromotion = false;
                return;
            }
        }

        // Set before any waiting, so that a direct call arriving while this one sits in a queue is
        // refused by the duplicate check.
        this.isCalledPromotion = true;
        // Waits on the session. NONE queues the re-entry and starts initialization; INITIALIZING
        // only queues it, because initialization is already running. The session is expected to
        // run its queue when it finishes.
        if (SessionStatus.NONE == sessionStatus) {
            com.zalvovan.Log.d(TAG, "session not initialized. waiting...");

            final int finalWebViewLocation = webViewLocation;
            final PromotionViewConfiguration finalConfiguration = configuration;
            final UIViewListener finalUiViewListener = showViewListener;
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    showWebView(finalWebViewLocation, finalConfiguration, finalUiViewListener, true);
                }
            };
            session.getQueue().add(runnable);
            session.initialize();
            return;
        } else if (SessionStatus.INITIALIZING == sessionStatus) {
            com.zalvovan.Log.d(TAG, "session initialing.. waiting...");

            final int finalWebViewLocation = webViewLocation;
            final PromotionViewConfiguration finalConfiguration = configuration;
            final UIViewListener finalUiViewListener = showViewListener;
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    showWebView(finalWebViewLocation, finalConfiguration, finalUiViewListener, true);
                }
            };
            session.getQueue().add(runnable);
            return;
        }

        // Waits on popup info through this class's own queue. Status 0 also starts the load;
        // status 1 only queues, because a load is already in flight. The load callback drains the
        // queue whether it succeeds or fails.
        if (popupStatus == 0) {
            com.zalvovan.Log.d(TAG, "popup not initialized. waiting...");

            final int finalWebViewLocation = webViewLocation;
            final UIViewListener finalUiViewListener = showViewListener;
            final PromotionViewConfiguration finalConfiguration = configuration;
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    showWebView(finalWebViewLocation, finalConfiguration, finalUiViewListener, true);
                }
            };
            this.queue.add(runnable);
            requestPromotionViewInfoForLoadImage();
            return;
        } else if (1 == popupStatus) {
            com.zalvovan.Log.d(TAG, "popup initialing.. waiting...");

            final int finalWebViewLocation = webViewLocation;
            final UIViewListener finalUiViewListener = showViewListener;
            final PromotionViewConfiguration finalConfiguration = configuration;
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    showWebView(finalWebViewLocation, finalConfiguration, finalUiViewListener, true);
                }
            };
            this.queue.add(runnable);
            return;
        }

        // Builds the exposure history to send. For each seq already known at this location, "CID"
        // entries take their dates from the character's history and all others from the player's.
        // A seq with no recorded dates is left out.
        Map<Integer, String> sequenceMap = this.webViewSeqMap.get(webViewLocation);
        JSONArray promotionExposures = new JSONArray();
        JSONArray characterExposures = new JSONArray();

        String playerId = SessionImpl.getInstance().getPlayerID();
        String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");

        JSONObject exposures = new JSONObject();
        // getJSONObject throws when the player has no history yet. The exception is caught, and
        // the empty object created above is kept.
        try {

            exposures = (JSONObject) this.webViewHistorys.getJSONObject(playerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject characterExposuresObject = new JSONObject();
        if (!TextUtils.isEmpty(characterId)) {
            try {

                characterExposuresObject = (JSONObject) this.webViewHistorys.getJSONObject(characterId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (sequenceMap != null) {
            for (Map.Entry<Integer, String> entry :
                    sequenceMap.entrySet()) {
                try {

                    JSONObject exposure = new JSONObject();
                    int seq = entry.getKey().intValue();
                    exposure.put("seq", seq);
                    if (entry.getValue().equals("CID")) {
                        if (characterExposuresObject.has(String.valueOf(seq))) {

                            exposure.put("dates", characterExposuresObject.getJSONArray(String.valueOf(seq)));
                            characterExposures.put(exposure);
                        }
                    } else {
                        if (exposures.has(String.valueOf(seq))) {
                            exposure.put("dates", exposures.getJSONArray(String.valueOf(seq)));
                            promotionExposures.put(exposure);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        final int finalWebViewLocation1 = webViewLocation;
        final PromotionViewConfiguration finalConfiguration1 = configuration;
        final UIViewListener finalUiViewListener1 = showViewListener;
        // The response handler runs whenever the request completes. It parses the entries, updates
        // the seq map and tokens, filters, records the exposure, and opens the dialog with a
        // configuration adjusted by the server.
        this.requestPromotionViewInfo(webViewLocation, promotionExposures, characterExposures, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String s) {
                JSONObject webViewObj;

                if (result.isSuccess()) {
                    ArrayList<JSONObject> showUrls = new ArrayList<>();
                    int resCode;
                    webViewObj = null;

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    try {

                        // A non-zero resCode leaves showUrls empty, so open() fails below and the
                        // listener gets onFailed.
                        JSONObject resObject = new JSONObject(s);
                        resCode = resObject.getInt("resCode");
                        if (resCode == 0) {

                            webViewObj = resObject.getJSONObject("webView");
                            JSONArray webViews = webViewObj.getJSONArray("webViews");
                            for (int i = 0; i < webViews.length(); i++) {
                                JSONObject viewObject = webViews.getJSONObject(i);

                                // 오늘 최초 1회
                                if (!PromotionDataManager.loadTransactions(context, viewObject.optString("fileUrl")).equals(
                                        new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date())
                                )) {
                                    showUrls.add(viewObject);
                                }

                                // New seqs are added under this location so the next request can
                                // report their history. An exposure type already recorded for a
                                // seq is not overwritten. sequenceMap is the map captured before
                                // the request was made.
                                int webViewSeq = viewObject.getInt("seq");
                                String exposureType = viewObject.optString("exposureType", "PID");
                                if (sequenceMap != null) {
                                    if (sequenceMap.get(webViewSeq) == null) {
                                        sequenceMap.put(webViewSeq, exposureType);
                                    }
                                } else {
                                    Map<Integer, String> seqMap = new HashMap<>();
                                    seqMap.put(webViewSeq, exposureType);
                                    webViewSeqMap.put(finalWebViewLocation1, seqMap);
                                }

                                // Each protected resource gives one token, stored under seq + "_"
                                // + code for getTargetingToken.
                                JSONArray protectedResources = viewObject.optJSONArray("protectedResources");
                                if (protectedResources != null) {
                                    for (int j = 0; j < protectedResources.length(); j++) {
                                        String code = webViewSeq + "_" + protectedResources.getJSONObject(j).getString("code");
                                        String token = protectedResources.getJSONObject(j).getString("token");
                                        targetingTokens.put(code, token);
                                    }
                                }
                            }

                        } else {
                            webViewObj = null;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // isShowCall is false, so the opened-today check runs again in
                    // getAvailablePromotionList on top of the check made while parsing.
                    List<JSONObject> promotionList = getAvailablePromotionList(finalWebViewLocation1, showUrls, false);
                    if (!open(promotionList)) {
                        com.zalvovan.Log.d(TAG, "WebViewPopup failed");
                        if (finalUiViewListener1 != null) {
                            finalUiViewListener1.onFailed();
                        }
                        isCalledPromotion = false;
                        return;
                    }

                    // Wraps the caller's listener. onClosed first frees the in-progress guard, the
                    // saved listener and the callback string, and only then forwards, so a new
                    // show can begin from inside the app's own onClosed.
                    final UIViewListener wrapper = new UIViewListener() {

                        @Override
                        public void onOpened() {
                            if (finalUiViewListener1 != null) {
                                finalUiViewListener1.onOpened();
                            }
                        }

                        @Override
                        public void onRewarded() {
                            if (finalUiViewListener1 != null) {
                                finalUiViewListener1.onRewarded();
                            }
                        }

                        @Override
                        public void onClosed() {
                            savedListener = null;
                            callbackKit = null;
                            isCalledPromotion = false;
                            if (finalUiViewListener1 != null) {
                                finalUiViewListener1.onClosed();
                            }
                        }

                        @Override
                        public void onFailed() {
                            if (finalUiViewListener1 != null) {
                                finalUiViewListener1.onFailed();
                            }
                        }
                    };

                    // Stored so that a later /callback deep link can run this wrapper's onClosed.
                    savedListener = wrapper;

                    Activity activity = ActivityManager.getInstance().getActivity();
                    if (webViewObj != null) {
                        // The server's exposedDate is appended to the history of every popup about
                        // to be shown, and only when it is positive. This happens before the
                        // dialog is posted, so it is recorded even if the activity turns out to be
                        // finishing.
                        long exposedDate = webViewObj.optLong("exposedDate");
                        if(exposedDate > 0)
                            renewViewHistory(promotionList, exposedDate);
                    }

                    // The server may override the stroke colour and dimming on a copy only. The
                    // stroke colour is set every time, as "" when the field is absent. Dimming
                    // changes only for "Y" or "N" in any letter case; any other value keeps the
                    // configured setting.
                    PromotionViewConfiguration copy = finalConfiguration1.copy();
                    if(webViewObj != null) {
                        String strokeColor = webViewObj.optString("strokeColor");
                        String enableDim = webViewObj.optString("useDim");

                        copy.setStrokeColor(strokeColor);
                        if(enableDim.equalsIgnoreCase("Y")) {
                            copy.setUseDim(true);
                        }
                        else if(enableDim.equalsIgnoreCase("N")) {
                            copy.setUseDim(false);
                        }
                    }

                    com.zalvovan.Log.d(TAG, finalWebViewLocation1 + " Configuration : " + copy.toString());
                    showPromotionDialog(activity, promotionList, finalWebViewLocation1, copy, wrapper);
                } else {
                    // The request itself failed, so no entries are parsed and the guard is freed.
                    com.zalvovan.Log.e(TAG, "Fail to get promotion data");

                    if (finalUiViewListener1 != null) {
                        finalUiViewListener1.onFailed();
                    }

                    isCalledPromotion = false;
                }

            }
        });
    }

    /**
     * Show requests waiting for popup info. The load callback polls it until it is empty, and
     * onInitializedSession replaces it with an empty queue, which drops anything still waiting.
     */
    private volatile Queue<Runnable> queue = new LinkedList<>();

    /**
     * Loads popup info for all locations. On success it pre-caches pages, prunes expired history
     * and sets status 2. On a parse error or a failed request it sets status 0, so the next show
     * starts another load. Either way the waiting requests then run on the callback's thread.
     */
    private void requestPromotionViewInfoForLoadImage() {
        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {
                if (result.isSuccess()) {
                    try {

                        JSONObject resObject = new JSONObject(json);
                        JSONObject webViewObj = resObject.getJSONObject("webView");
                        JSONArray webViews = webViewObj.getJSONArray("webViews");
                        preLoading(webViews);

                        // 히스토리 삭제
                        long exposedDate = webViewObj.optLong("exposedDate");
                        if(exposedDate > 0)
                            removeExpiredPromotion(exposedDate);

                        popupStatus = 2;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        popupStatus = 0;
                    }
                } else {
                    popupStatus = 0;
                }

                // Each queued runnable is a showWebView re-entry with isQueued set. After a
                // failure they meet status 0 and end with onFailed.
                while (queue.peek() != null) {
                    com.zalvovan.Log.d(TAG, "queue poll...");
                    Runnable runnable = queue.poll();
                    runnable.run();
                }
            }
        };

        // At most one load is in flight: a call made while status is 1 returns without a second
        // request.
        if (1 == popupStatus) {
            com.zalvovan.Log.v(TAG, "popupStatus : " + popupStatus);
            return;
        }

        SessionImpl session = SessionImpl.getInstance();
        PromotionNetwork.requestPromotionViewInfo(ActivityManager.getInstance().getApplicationContext(), session.getUrl("marblePopUrl"), session.getPlayerID(), listener);
        popupStatus = 1;
    }

    /**
     * Keeps each seq whose endDate is at or after exposedDate minus 30 days, and for each older
     * seq removes that seq's key from every owner's history. Example: exposedDate 5,000,000,000
     * gives a cutoff of 2,408,000,000, so an endDate of 2,000,000,000 is pruned. The rebuilt
     * end-date map and the history are both saved under the current player id.
     */
    private void removeExpiredPromotion(long exposedDate) {
        JSONObject tempJsonObject = new JSONObject();
        Iterator<String> iterator = webViewEndDates.keys();
        String playerId = SessionImpl.getInstance().getPlayerID();

        while (iterator.hasNext()) {
            try {
                String viewId = (String) iterator.next();
                // A value that cannot be read as a long throws here. The entry is then left out of
                // tempJsonObject and so is dropped from the rebuilt map.
                Object seq = webViewEndDates.getLong(viewId);
                long endDate = (long) seq;

                if(endDate < exposedDate - HISTORY_RETENTION_PERIOD) {
                    Iterator<String> tempItr = webViewHistorys.keys();
                    while (tempItr.hasNext()) {

                        String tempKey = (String) tempItr.next();
                        webViewHistorys.getJSONObject(tempKey).remove(viewId); // removeViewHistory
                    }
                }
                else {
                    tempJsonObject.put(viewId, endDate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        webViewEndDates = tempJsonObject;
        Context context = ActivityManager.getInstance().getApplicationContext();
        PromotionDataManager.setEndDate(context, playerId, webViewEndDates.toString());
        PromotionDataManager.setOpenHistory2(context, playerId, webViewHistorys.toString());
        com.zalvovan.Log.d(TAG, "removeExpiredPromotion -  [ViewStatus] webViewEndDates : " + webViewEndDates.toString());
        com.zalvovan.Log.d(TAG, "removeExpiredPromotion -  [ViewStatus] webViewHistorys : " + webViewHistorys.toString());
    }

    /**
     * Appends exposedDate to history[owner][seq] for each popup shown, creating any missing owner
     * object or seq array. The owner is the character id for "CID" entries and the player id for
     * all others. Example: with history {"p1":{"12":[100]}}, showing seq 12 at 200 gives
     * [100,200]. The whole history is saved afterwards.
     */
    private void renewViewHistory(List<JSONObject> promotionList, long exposedDate) {
        if(promotionList != null) {

            String playerId = SessionImpl.getInstance().getPlayerID();
            String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");

            for (JSONObject viewInfo : promotionList) {
                String webViewSeq = String.valueOf(viewInfo.optInt("seq"));
                String exposureType = viewInfo.optString("exposureType", "PID");
                if(exposureType.equals("CID")) {
                    if(TextUtils.isEmpty(characterId)) {

                        // A character-scoped popup cannot be recorded when no character id is
                        // cached, so its exposure is not stored.
                        continue;
                    }

                    try {
                        if(webViewHistorys.has(characterId)) {
                            if(webViewHistorys.getJSONObject(characterId).has(webViewSeq)) {
                                webViewHistorys.getJSONObject(characterId).getJSONArray(webViewSeq).put(exposedDate);
                            }
                            else {
                                JSONArray placementHistory = new JSONArray();
                                placementHistory.put(exposedDate);
                                webViewHistorys.getJSONObject(characterId).put(webViewSeq, placementHistory);
                            }
                        }
                        else {
                            JSONArray placementHistory = new JSONArray();
                            placementHistory.put(exposedDate);
                            webViewHistorys.put(characterId, new JSONObject().put(webViewSeq, placementHistory));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        if(webViewHistorys.has(playerId)) {
                            if(webViewHistorys.getJSONObject(playerId).has(webViewSeq)) {
                                webViewHistorys.getJSONObject(playerId).getJSONArray(webViewSeq).put(exposedDate);
                            }
                            else {
                                JSONArray placementHistory = new JSONArray();
                                placementHistory.put(exposedDate);
                                webViewHistorys.getJSONObject(playerId).put(webViewSeq, placementHistory);
                            }
                        }
                        else {
                            JSONArray placementHistory = new JSONArray();
                            placementHistory.put(exposedDate);
                            webViewHistorys.put(playerId, new JSONObject().put(webViewSeq, placementHistory));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The complete history, character entries included, is saved under the player id key.
            PromotionDataManager.setOpenHistory2(ActivityManager.getInstance().getApplicationContext(), playerId, webViewHistorys.toString());
            com.zalvovan.Log.d(TAG, "renewViewHistory -  [ViewStatus] webViewHistorys : " + webViewHistorys.toString());
        }
    }

    /**
     * Kept for callers only; it logs and changes nothing.
     */
    public void setUseOrientation(boolean useOrientation) {
        com.zalvovan.Log.d(TAG, "setUseOrientation " + useOrientation);
        com.zalvovan.Log.w(TAG, "setUseOrientation deprecated.");
    }

    /**
     * Closes only a dialog that is showing. onDestroy closes one even when it is not showing.
     */
    @Override
    public void close() {
        if (this.promotionDialog != null && this.promotionDialog.isShowing()) {
            this.promotionDialog.closeAll();
        }
    }

    /**
     * Posts to the main looper because the dialog and its web views must be built on the UI
     * thread. The promotion cookies and then the common cookies are set first, so the pages the
     * dialog loads carry them. The dialog listener is the one passed in; showWebView passes its
     * wrapper here.
     */
    public void showPromotionDialog(final Activity activity, final List<JSONObject> promotionList, final int webViewLocation, final PromotionViewConfiguration configuration, final UIViewListener showViewListener) {

        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                SessionImpl session = SessionImpl.getInstance();
                String playerId = session.getPlayerID();

                String gameInfoUrl = session.getUrl("gameInfoUrl");
                Map<String, String> cookies = session.getCookieForPromotionView();
                CookieHelper.setZalvovanCookies(activity, cookies);
                cookies = session.getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookies);

                int theme;
                // Material no-action-bar theme on API 21 (Lollipop) and above, and the translucent
                // no-title theme below that.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    theme = android.R.style.Theme_Material_NoActionBar;
                }
                else {

                    theme = android.R.style.Theme_Translucent_NoTitleBar;
                }

                promotionDialog = new PromotionDialog(activity, webViewLocation, theme, (List)promotionList, gameInfoUrl, playerId, configuration, showViewListener);
                // Clearing the field on dismiss lets the lifecycle forwarders and close() skip a
                // dialog that is gone.
                promotionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        promotionDialog = null;
                    }
                });

                // Showing a dialog on a finishing activity is skipped, and the caller is told it
                // failed.
                if (!activity.isFinishing()) {

                    // Flag value 8 is set on the window only for the show() call and cleared right
                    // after it, so it does not stay on while the dialog is in use.
                    promotionDialog.getWindow().setFlags(8, 8);
                    promotionDialog.show();
                    promotionDialog.getWindow().clearFlags(8);
                    com.zalvovan.Log.d(TAG, "WebViewPopup opened");

                    if (showViewListener != null) {

                        showViewListener.onOpened();
                    }
                } else {

                    if (showViewListener != null) {

                        showViewListener.onFailed();
                        isCalledPromotion = false;
                    }
                }
            }
        });
    }

    /**
     * Linear search of the current location's list by seq. It returns null when that location has
     * no list or no entry matches. An entry without an integer seq throws, which ends the search
     * with null.
     */
    private JSONObject getWebViewData(int seq) {
        if (!showUrlMap.containsKey(currentLocation)) {
            return null;
        }

        try {
            List<JSONObject> urlObjects = showUrlMap.get(currentLocation);
            for (JSONObject urlObj:
                 urlObjects) {

                if (seq == urlObj.getInt("seq")) {
                    return urlObj;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Estimates an image's ARGB size in MB at 4 bytes per pixel after scaling each side down by
     * option, and checks that the estimate plus the current heap stays under 90% of the maximum
     * heap. If not, and option is 1, it tries again at half the width and height. Option 0 becomes
     * 1 so the division is defined. Example: 2000x1500 at option 1 is 12,000,000 bytes, which
     * integer division turns into 11 MB. With a current heap of 100 MB and a maximum of 256 MB,
     * that is 111 against 230, so it passes.
     */
    private boolean checkHeapSize(int width, int height, int option) {
        if(option == 0) {
            option = 1;
        }

        long ratioImageHeapSize = 0;
        long currentHeapSize = 0;
        long maxHeapSize = 0;
        ratioImageHeapSize = (width / option) * (height / option) * 4 / 1024 / 1024;
        currentHeapSize = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        maxHeapSize = (long)(Runtime.getRuntime().maxMemory() / 1024 / 1024 * 0.9f);

        // Below API 11, the native heap's allocated size is used as the current heap in place of
        // the Java heap total.
        if(Build.VERSION.SDK_INT < 11) {
            currentHeapSize = Debug.getNativeHeapAllocatedSize() / 1024 / 1024;
        }

        com.zalvovan.Log.v(TAG, "HEAP SIZE CHECK > Image Size : " + ratioImageHeapSize + " / Current Heap Size : " + currentHeapSize + " / Max Heap Size : " + maxHeapSize);

        if((ratioImageHeapSize + currentHeapSize) >= maxHeapSize) {
            if(1 == option) {
                return ((currentHeapSize + ((width / 2) * (height / 2) * 4 / 1024 / 1024)) < maxHeapSize);
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Collects every img src value with a look-behind pattern and opens each one over the network,
     * decoding only its bounds. It adds up each image's estimated ARGB size in MB. It fails when
     * that sum plus the current heap reaches 90% of the maximum, or when any image could not be
     * opened. A page with no images passes.
     */
    private boolean checkImageHeapData(String fileData) {
        List<String> imageUrls = new ArrayList<>();
        List<String> wvUrls = new ArrayList<>();

        Pattern imageReg = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher imageMatcher = imageReg.matcher(fileData);
        while (imageMatcher.find()) {
            imageUrls.add(imageMatcher.group());
        }

        Pattern webViewReg = Pattern.compile("(?<=<a href=\")[^\"]*");
        Matcher webViewMatcher = webViewReg.matcher(fileData);
        while (webViewMatcher.find()) {
            wvUrls.add(webViewMatcher.group());
        }

        if (imageUrls.size() == 0) return true;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        long currentHeapSize = 0;
        long maxHeapSize = 0;
        long imageHeapSizeSum = 0;
        boolean exceptionFlag = false;
        for (int i = 0 ; i < imageUrls.size() ; i++) {
            String imageUrl = imageUrls.get(i);
            try {

                // inJustDecodeBounds makes the decoder fill in only outWidth and outHeight, with
                // no pixel allocation. The same options object is reused for every image.
                BitmapFactory.decodeStream(new URL(imageUrl).openConnection().getInputStream(), null, options);
                imageHeapSizeSum += ((options.outWidth * options.outHeight * 4) / 1024 / 1024);
            } catch (IOException e) {
                exceptionFlag = true;
            }
        }
        currentHeapSize = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        maxHeapSize = (long)(Runtime.getRuntime().maxMemory() / 1024 / 1024 * 0.9f);

        com.zalvovan.Log.v(TAG, "currentHeapSize : " + currentHeapSize);
        com.zalvovan.Log.v(TAG, "maxHeapSize : " + maxHeapSize);
        com.zalvovan.Log.v(TAG, "imageHeapSizeSum : " + imageHeapSizeSum);
        com.zalvovan.Log.v(TAG, "exceptionFlag : " + exceptionFlag);

        if((currentHeapSize + imageHeapSizeSum) >= maxHeapSize) {
            return false;
        }
        else if(exceptionFlag) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Passes only when every img src on the page has a local file whose name is the URL's last
     * path segment. It stops at the first missing file. A page with no images passes.
     */
    private boolean checkImageViewData(String fileData) {
        List<String> imageUrls = new ArrayList<>();
        List<String> wvUrls = new ArrayList<>();

        boolean exceptionFlag = false;
        Pattern imageReg = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher imageMatcher = imageReg.matcher(fileData);
        while (imageMatcher.find()) {
            imageUrls.add(imageMatcher.group());
        }

        Pattern webViewReg = Pattern.compile("(?<=<a href=\")[^\"]*");
        Matcher webViewMatcher = webViewReg.matcher(fileData);
        while (webViewMatcher.find()) {
            wvUrls.add(webViewMatcher.group());
        }

        if (imageUrls.size() == 0) {
            return true;
        }

        for (int i = 0 ; i < imageUrls.size() ; i++) {
            String resourceUrl = imageUrls.get(i);
            String[] resourceUrlInfo = resourceUrl.split("/");
            String resourceFileName = resourceUrlInfo[resourceUrlInfo.length - 1];
            if(!Utils.isExistFile(ActivityManager.getInstance().getActivity(), resourceFileName)) {
                exceptionFlag = true;
                break;
            }
        }

        if(exceptionFlag) {
            return false;
        }
        return true;
    }

    /**
     * Location to the list of entries shown there; getWebViewData reads it using currentLocation.
     * The annotation suppresses the lint hint to use SparseArray for integer keys.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, List<JSONObject>> showUrlMap = new HashMap<Integer, List<JSONObject>>();
    private int currentLocation = 0;

    /**
     * Fails on a null or empty list. Otherwise the list passes when checkPromotionList finds at
     * least one entry ready to display.
     */
    private boolean open(List<JSONObject> promotionList) {

        if (promotionList == null) {

            com.zalvovan.Log.w(TAG, "promotionList is null");
            return false;
        }

        com.zalvovan.Log.v(TAG, "open. promotionList size : " + promotionList.size());
        com.zalvovan.Log.d(TAG, "promotionList: " + promotionList);


        if(promotionList.size() > 0) {
            return checkPromotionList(promotionList);
        }
        else {

            com.zalvovan.Log.v(TAG, "open. showUrls size is 0");
            return false;
        }
    }

    /**
     * Returns the entries of a resCode-0 response that have not been opened today. A parse error
     * returns whatever was gathered before it, and a non-zero resCode returns an empty list.
     */
    private ArrayList<JSONObject> parseResponse(String json) {
        ArrayList<JSONObject> availableList = new ArrayList<>();
        Context context = ActivityManager.getInstance().getApplicationContext();
        try {
            JSONObject root = new JSONObject(json);

            int resCode = root.getInt("resCode");
            if(resCode == 0) {
                JSONObject webView = root.getJSONObject("webView");
                JSONArray webViews = webView.getJSONArray("webViews");

                for (int i = 0; i < webViews.length(); i++) {
                    JSONObject viewObject = webViews.getJSONObject(i);
                    // 오늘 최초 1회
                    if (!PromotionDataManager.loadTransactions(context, viewObject.optString("fileUrl")).equals(
                            new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date())
                    )) {
                        availableList.add(viewObject);
                    }
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return availableList;
    }

    /**
     * Keeps the entries whose webViewLoc equals the requested location. It then drops those opened
     * today, unless isShowCall is true as on the /show deep link path. Image-type entries must
     * also have their page and images cached and fit the heap. The cheap location check comes
     * first, so file and bitmap work is done only for entries at this location.
     */
    private List<JSONObject> getAvailablePromotionList(int webViewLocation, List<JSONObject> showUrls, boolean isShowCall) {
        List<JSONObject> promotionList = new ArrayList<>();

        for (JSONObject url :
                showUrls) {

            // location이 같은 것만
            if (!isSameLocation(webViewLocation, url)) continue;

            // skip entries already shown today unless already filtered by the caller
            if (!isShowCall && !isAvailableToday(url)) continue;

            // image views must be cached and fit into the heap
            if (isImageViewType(url) && (!isCached(url) || !isAvailableHeapSize(url))) continue;

            promotionList.add(url);
        }

        return promotionList;
    }

    /**
     * Forwards configuration changes, such as rotation, only to a dialog that is showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (this.promotionDialog != null && this.promotionDialog.isShowing()) {

            promotionDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // UIView 에서는 사용 안함
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // UIView 에서는 사용 안함
    }

    /**
     * A single image-type entry must have its page cached, every image present locally, and pass
     * the network heap check; a single entry of any other type passes at once. With several
     * entries, the first non-image entry, or the first image entry whose page and local images are
     * present, makes the list pass. That multi-entry path has no heap check.
     */
    private boolean checkPromotionList(List<JSONObject> promotionList) {

        Activity activity = ActivityManager.getInstance().getActivity();
        boolean status = false;
        String fileData = null;
        String errorMessage = "";
        if(1 == promotionList.size()) {
            JSONObject webView = promotionList.get(0);
            if(webView.optString("webViewTypeCd", "").equals("0")) {
                fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(promotionList.get(0)));

                if (TextUtils.isEmpty(fileData)) {
                    errorMessage = "fileData is null";
                } else {
                    if (!checkImageViewData(fileData)) {
                        errorMessage = "imageViewData is null";
                    }
                    else if(!checkImageHeapData(fileData)) {
                        errorMessage = "heapSize is overflow";
                    }
                    else {
                        status = true;
                    }
                }
                if (!status) {
                    com.zalvovan.Log.v(TAG, errorMessage);
                }
            }
            else {
                status = true;
            }
        }
        else {
            // succeeds on the first non-image view or the first image view whose data is ready
            for (JSONObject url :
                    promotionList) {
                if(!url.optString("webViewTypeCd", "").equals("0")) {
                    status = true;
                    break;
                }

                fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(url));

                if (!TextUtils.isEmpty(fileData) && checkImageViewData(fileData)) {
                    status = true;
                    break;
                }
            }

            if (!status) {
                com.zalvovan.Log.v(TAG, "fileData is null or imageViewData is null");
            }
        }
        return status;
    }

    /**
     * Saves the current version whenever it differs from the stored one. It therefore returns true
     * only on the first call after a version change.
     */
    boolean isNewVersion(Context context) {
        if (!PromotionDataManager.getVersion(context).equals(VERSION)) {

            PromotionDataManager.setVersion(context, Promotion.VERSION);
            return true;
        }

        return false;
    }

    /**
     * Reports the plug-in version with the game code once per version change.
     */
    @Override
    public void onCreatedSession() {

        final Context CONTEXT = ActivityManager.getInstance().getApplicationContext();
        if (isNewVersion(CONTEXT)) {

            PromotionLog.sendNewVersion("Promotion_v2", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * Sets popupStatus to 0 so the next show or sign-in loads popup info again. The new queue
     * drops any show requests still waiting, and showUrlMap starts empty.
     */
    @Override
    public void onInitializedSession() {

        this.popupStatus = 0;
        this.isCalledPromotion = false;
        this.queue = new LinkedList<>();
        this.showUrlMap = new HashMap<>();
        this.currentLocation = 0;
    }

    /**
     * On each sign-in it adds 1 to the player's skip count and loads the saved end dates. It moves
     * any history in the older per-player format into the combined format, loads the combined
     * history, and then starts loading popup info. Unreadable saved JSON falls back to empty
     * objects.
     */
    @Override
    public void onSignedSession() {

        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();

        // skip 카운드 1증가
        PromotionDataManager.setSkipCount(context, playerId
                , PromotionDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID()) + 1);

        String endDateJsonString;
        try {

            endDateJsonString = PromotionDataManager.getEndDate(context, playerId);
            // Unreadable saved end dates are replaced with an empty object, so no seq is pruned
            // until new end dates arrive.
            webViewEndDates = new JSONObject(endDateJsonString);
            com.zalvovan.Log.d(TAG, "[ViewStatus] webViewEndDates : " + webViewEndDates.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            webViewEndDates = new JSONObject();
        }

        // The older store holds one player's history as seq to dates. When it is non-empty, it is
        // put into the combined store under the player id, replacing any entry already there, and
        // the older store is cleared. Example: {"12":[100]} becomes {"p1":{"12":[100]}} for player
        // p1.
        String openHistoryJsonString = PromotionDataManager.getOpenHistory(context, playerId);
        try {

            JSONObject temp = new JSONObject(openHistoryJsonString);
            if(temp.length() > 0) {
                JSONObject history = new JSONObject(PromotionDataManager.getOpenHistory2(context, playerId));
                history.put(playerId, temp);
                PromotionDataManager.setOpenHistory2(context, playerId, history.toString());
                PromotionDataManager.setOpenHistory(context, playerId, null);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

        // The combined history, including any just moved in, is what the exposure payloads and
        // pruning work on.
        String openHistoryJsonString2;
        try {

            openHistoryJsonString2 = PromotionDataManager.getOpenHistory2(context, playerId);
            webViewHistorys = new JSONObject(openHistoryJsonString2);
            com.zalvovan.Log.d(TAG, "[ViewStatus] webViewHistorys : " + webViewHistorys.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            webViewHistorys = new JSONObject();
        }

        this.requestPromotionViewInfoForLoadImage();
    }

    /**
     * Codes 3 and 4 push the skip count past the limit so the next MAIN show is not skipped. A
     * count at or below the limit becomes limit+1, and a higher count grows by 1. Example: limit 3
     * and count 1 gives 4. The limit is read the same way as in showWebView. Codes 1 and 2 reload
     * popup info.
     */
    @Override
    public void onUpdatedSession(int i) {

        if(i == 4 || i == 3) {
            String skipLimitStr = SessionImpl.getInstance().getUrl("skipCount");
            int skipLimit = 3;
            if(!TextUtils.isEmpty(skipLimitStr)) {
                try {
                    skipLimit = Integer.parseInt(skipLimitStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (skipLimit < 0) {
                    skipLimit = 3;
                }
            }

            Context context = ActivityManager.getInstance().getApplicationContext();
            long skipCount = PromotionDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());
            long tempSkipCount = 0;
            if(skipCount <= skipLimit) {
                tempSkipCount = skipLimit + 1;
            }
            else {
                tempSkipCount = skipCount + 1;
            }

            PromotionDataManager.setSkipCount(context, SessionImpl.getInstance().getPlayerID(), tempSkipCount);
        }

        if ((i == 1) || (i == 2)) {
            this.requestPromotionViewInfoForLoadImage();
            return;
        }
    }

    /**
     * Pauses the dialog's content only while it is showing.
     */
    @Override
    public void onPause() {

        if(this.promotionDialog != null && this.promotionDialog.isShowing()) {
            this.promotionDialog.onPause();
        }
    }

    @Override
    public void onResume() {

        if(this.promotionDialog != null && this.promotionDialog.isShowing()) {
            this.promotionDialog.onResume();
        }
    }

    @Override
    public void onStop() {

        // NOP
    }

    /**
     * Closes any remaining dialog when the host is destroyed, even one not currently showing.
     */
    @Override
    public void onDestroy() {

        if(this.promotionDialog != null) {
            this.promotionDialog.closeAll();
        }
    }

    /**
     * Dispatches on the URI path. /show opens a location, /close dismisses the dialog, /callback
     * fires the saved onClosed, and /purchaseResult forwards a purchase result. Each invalid input
     * shows an alert carrying its own code. Nothing is done when there is no current activity.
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
            showAlertDialog(activity, "-5210100");
            return;
        }

        final String PATH = uri.getPath();
        if (TextUtils.isEmpty(PATH)) {

            com.zalvovan.Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-5210101");
            return;
        }

        switch (PATH) {

            case "/show":
                // Unlike showWebView, this path does not check isCalledPromotion, the session
                // state or popupStatus. The location must parse as an integer inside
                // [PROMOTION_BASE, PROMOTION_UPPER], and a game token is required for every
                // location.
                final String LOCATION_STRING = uri.getQueryParameter("location");
                final String CALLBACK_STRING = uri.getQueryParameter("callback");
                final String CLOSE_STRING = uri.getQueryParameter("close");

                com.zalvovan.Log.d(TAG, "/show location: " + LOCATION_STRING + ", callback: " + CALLBACK_STRING + ", close: " + CLOSE_STRING);

                final int LOCATION;
                try {

                    LOCATION = Integer.parseInt(LOCATION_STRING);

                    if (LOCATION < Promotion.PROMOTION_BASE || LOCATION > Promotion.PROMOTION_UPPER) {

                        com.zalvovan.Log.w(TAG, "not defined location.");
                        showAlertDialog(activity, "-5211101");
                        return;
                    }
                } catch (NumberFormatException e) {

                    e.printStackTrace();
                    com.zalvovan.Log.w(TAG, "wrong location.");
                    showAlertDialog(activity, "-5211101");
                    return;
                }

                if(TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {

                    com.zalvovan.Log.w(TAG, "not authenticated.");
                    showAlertDialog(activity, "-5210001");
                    return;
                }

                Map<Integer, String> sequenceMap = this.webViewSeqMap.get(LOCATION);
                JSONArray promotionExposures = new JSONArray();
                JSONArray characterExposures = new JSONArray();

                String playerId = SessionImpl.getInstance().getPlayerID();
                String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");

                // Exposures are built as in showWebView. A lookup that throws keeps the empty
                // object created just before it.
                JSONObject exposures = new JSONObject();
                try {

                    exposures = (JSONObject) this.webViewHistorys.getJSONObject(playerId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject characterExposuresObject = new JSONObject();
                try {

                    characterExposuresObject = (JSONObject) this.webViewHistorys.getJSONObject(characterId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (sequenceMap != null) {
                    for (Map.Entry<Integer, String> entry :
                            sequenceMap.entrySet()) {
                        try {

                            JSONObject exposure = new JSONObject();
                            int seq = entry.getKey().intValue();
                            exposure.put("seq", seq);
                            // Unlike showWebView there is no has() check, so a seq with no
                            // recorded dates throws in getJSONArray. The catch then skips that seq
                            // and sends no entry for it.
                            if(entry.getValue().equals("CID")) {
                                exposure.put("dates", characterExposuresObject.getJSONArray(String.valueOf(seq)));
                                characterExposures.put(exposure);
                            }
                            else {
                                exposure.put("dates", exposures.getJSONArray(String.valueOf(seq)));
                                promotionExposures.put(exposure);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // 파라미터로 넘어온 정보로 웹뷰 정보 요청
                final Activity finalActivity = activity;
                // The handler keeps every entry at the location, opened today or not, and opens
                // the dialog with a listener that turns its events into outgoing deep links.
                // Failures show an alert in place of a listener callback.
                this.requestPromotionViewInfo(LOCATION, promotionExposures, characterExposures, new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String json) {
                        JSONObject webViewObj = null;

                        if (result.isSuccess()) {
                            ArrayList<JSONObject> showUrls = new ArrayList<>();
                            int resCode;

                            try {

                                JSONObject resObject = new JSONObject(json);
                                resCode = resObject.getInt("resCode");
                                if (resCode == 0) {

                                    webViewObj = resObject.getJSONObject("webView");
                                    JSONArray webViews = webViewObj.getJSONArray("webViews");
                                    for (int i = 0; i < webViews.length(); i++) {
                                        JSONObject viewObject = webViews.getJSONObject(i);

                                        // No opened-today filter is applied here, and the filter
                                        // call below passes isShowCall true. Entries already
                                        // opened today therefore stay eligible on this path.
                                        showUrls.add(viewObject);

                                        int webViewSeq = viewObject.getInt("seq");
                                        String exposureType = viewObject.optString("exposureType", "PID");
                                        if (sequenceMap != null) {
                                            if (sequenceMap.get(webViewSeq) == null) {
                                                sequenceMap.put(webViewSeq, exposureType);
                                            }
                                        } else {
                                            Map<Integer, String> seqMap = new HashMap<>();
                                            seqMap.put(webViewSeq, exposureType);
                                            webViewSeqMap.put(LOCATION, seqMap);
                                        }

                                        JSONArray protectedResources = viewObject.optJSONArray("protectedResources");
                                        if (protectedResources != null) {
                                            for (int j = 0; j < protectedResources.length(); j++) {
                                                String code = webViewSeq + "_" + protectedResources.getJSONObject(j).getString("code");
                                                String token = protectedResources.getJSONObject(j).getString("token");
                                                targetingTokens.put(code, token);
                                            }
                                        }
                                    }

                                } else {
                                    webViewObj = null;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            List<JSONObject> promotionList = getAvailablePromotionList(LOCATION, showUrls, true);
                            if (!open(promotionList)) {
                                com.zalvovan.Log.d(TAG, "WebViewPopup failed");
                                isCalledPromotion = false;
                                showAlertDialog(finalActivity, "-5211103");
                                return;
                            }

                            // The default configuration is built once and kept, so later shows and
                            // deep links reuse it.
                            if(Promotion.this.configuration == null) {

                                // Configuration 설정된 적 없는 경우 기본값 사용
                                Promotion.this.configuration = new PromotionViewConfiguration.Builder().build();
                            }

                            callbackKit = CALLBACK_STRING;
                            // The close parameter is sent out as a deep link right away, before
                            // the dialog is posted.
                            if (!TextUtils.isEmpty(CLOSE_STRING)) {

                                com.zalvovan.Log.d(TAG, "start close deeplink.");
                                PromotionDeepLinkManager.startDeepLink(PromotionDeepLinkManager.getCloseUri(CLOSE_STRING));
                            }

                            if(webViewObj != null) {
                                long exposedDate = webViewObj.optLong("exposedDate");
                                if(exposedDate > 0)
                                    renewViewHistory(promotionList, exposedDate);
                            }

                            PromotionViewConfiguration copy = Promotion.this.configuration.copy();
                            if(webViewObj != null) {
                                String strokeColor = webViewObj.optString("strokeColor");
                                String enableDim = webViewObj.optString("useDim");

                                copy.setStrokeColor(strokeColor);
                                if(enableDim.equalsIgnoreCase("Y")) {
                                    copy.setUseDim(true);
                                }
                                else if(enableDim.equalsIgnoreCase("N")) {
                                    copy.setUseDim(false);
                                }
                            }

                            com.zalvovan.Log.d(TAG, LOCATION + " Configuration : " + copy.toString());
                            // This listener is not saved in savedListener, so /callback does not
                            // reach it. A reward fires the rewarded deep link. Closing fires the
                            // callback deep link when one was given, then frees the guard and
                            // callbackKit.
                            showPromotionDialog(finalActivity, promotionList, LOCATION, copy, new UIViewListener() {
                                @Override
                                public void onOpened() {
                                    com.zalvovan.Log.d(TAG, "onDeepLink Promotion Opened");
                                }

                                @Override
                                public void onRewarded() {
                                    com.zalvovan.Log.d(TAG, "onDeepLink Promotion Rewarded");
                                    PromotionDeepLinkManager.startDeepLink(PromotionDeepLinkManager.getRewardedUri());
                                }

                                @Override
                                public void onClosed() {
                                    com.zalvovan.Log.d(TAG, "onDeepLink Promotion Closed");
                                    if (!TextUtils.isEmpty(CALLBACK_STRING)) {

                                        com.zalvovan.Log.d(TAG, "start callback deeplink.");
                                        // callback 호출
                                        PromotionDeepLinkManager.startDeepLink(PromotionDeepLinkManager.getCallbackUri(CALLBACK_STRING));
                                    }

                                    callbackKit = null;
                                    isCalledPromotion = false;
                                }

                                @Override
                                public void onFailed() {
                                    com.zalvovan.Log.d(TAG, "onDeepLink Promotion Failed");
                                }
                            });
                        } else {
                            com.zalvovan.Log.e(TAG, "Fail to get promotion data");

                            isCalledPromotion = false;
                            showAlertDialog(finalActivity, "-5211102");
                        }

                    }
                });
                return;
            // Sends the dialog's close log with value 3 before dismissing it. The dismiss listener
            // then clears promotionDialog. State is reset even when no dialog exists.
            case "/close":
                if (this.promotionDialog != null) {

                    promotionDialog.sendWebViewCloseLog(3);
                    this.promotionDialog.dismiss();
                }
                callbackKit = null;
                isCalledPromotion = false;
                return;
            // Runs the saved wrapper's onClosed, which frees the guard and forwards the close to
            // the app listener. The dialog itself is not dismissed here.
            case "/callback":
                if(this.savedListener != null) {
                    this.savedListener.onClosed();
                }
                return;
            // The three query values are passed on only to a dialog that is showing. Otherwise the
            // result is dropped.
            case "/purchaseResult":
                final String RESULT_CODE = uri.getQueryParameter("resultCode");
                final String RESULT_MESSAGE = uri.getQueryParameter("resultMessage");
                final String PRODUCT_CODE = uri.getQueryParameter("productCode");

                com.zalvovan.Log.d(TAG, "/purchaseResult resultCode: " + RESULT_CODE + ", resultMessage: " + RESULT_MESSAGE + ", productCode: " + PRODUCT_CODE);
                if (this.promotionDialog != null && this.promotionDialog.isShowing()) {

                    this.promotionDialog.sendPurchaseResult(RESULT_CODE, RESULT_MESSAGE, PRODUCT_CODE);
                }
                return;
            default:
                com.zalvovan.Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-5210102");
                return;
        }
    }

    /**
     * Message and button text are looked up by resource name at runtime, and the code is appended
     * in brackets, e.g. "<message> [-5210101]". A missing resource is caught and no dialog
     * appears. A finishing activity also gets no dialog.
     */
    private void showAlertDialog(Activity activity, String code) {

        try {

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_promotion_v2_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_promotion_v2_confirm"));

            dialog.setMessage(message + " [" + code + "]")
                    .setPositiveButton(confirm, null);

            if(!activity.isFinishing()) {
                dialog.create().show();
            }
        } catch (Resources.NotFoundException e) {

            e.printStackTrace();
        }
    }

    /**
     * Appends "/v5/marblePop" to the configured popup base URL, using the built-in base when none
     * is set. The exposures array always holds the player object and holds the character object
     * only when a character id is cached. Example:
     * [{"playerId":"p1","exposures":[...]},{"characterId":"c1","exposures":[...]}].
     */
    private void requestPromotionViewInfo(int webViewLocation, JSONArray promotionExposures, JSONArray characterExposures, HttpAsyncTask.HttpAsyncTaskListener callbackChannnelingData) {
        SessionImpl session = SessionImpl.getInstance();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String popupInfoUrl = session.getUrl("popupInfoUrl");
        if (popupInfoUrl == null || TextUtils.isEmpty(popupInfoUrl)) {
            popupInfoUrl = "http://popup.example";
        }

        popupInfoUrl = popupInfoUrl + "/v5/marblePop";

        String playerId = session.getPlayerID();
        String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");

        JSONArray exposures = new JSONArray();
        try {
            JSONObject pExposure = new JSONObject();
            pExposure.put("playerId", playerId);
            pExposure.put("exposures", promotionExposures);
            exposures.put(pExposure);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(!TextUtils.isEmpty(characterId)) {
            try {
                JSONObject cExposure = new JSONObject();
                cExposure.put("characterId", characterId);
                cExposure.put("exposures", characterExposures);
                exposures.put(cExposure);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PromotionNetwork.requestPromotionViewInfo(context, popupInfoUrl, playerId, webViewLocation, exposures, callbackChannnelingData);
    }

    /**
     * Downloads a popup page. On a worker thread it then saves each img src to app storage and
     * points each src at the saved file. The rewritten page is stored under the URL's last path
     * segment only if every image downloaded. Until then getFileData for that name has nothing,
     * and preLoading tries again on the next load.
     */
    private void getHTMLData(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        final Context context = ActivityManager.getInstance().getApplicationContext();
        String[] temp = url.split("/");
        final String webViewFileName = temp[temp.length - 1];

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        Map<String, String> headers = new HashMap<>();
        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, final String response) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            boolean downloadResult = true;
                            ArrayList<String> urlList = new ArrayList<>();
                            Pattern reg = Pattern.compile("(?<=<img src=\")[^\"]*"); // 이미지 파일 태그 찾기
                            Matcher m = reg.matcher(response);
                            while (m.find()) {
                                urlList.add(m.group());
                            }
                            String[] fileNames = new String[urlList.size()];
                            String[] arr = response.split("(?<=<img src=\")[^\"]*");
                            StringBuffer buf = new StringBuffer(); // 웹뷰 HTML 파일 내용
                            StringBuffer imgList = new StringBuffer();
                            for (int i = 0; i < urlList.size(); i++) {
                                String imgUrl = urlList.get(i);
                                if (!saveBitmapFromUrl(imgUrl)) {
                                    downloadResult = false;
                                    com.zalvovan.Log.v(TAG, "WebViewFileName : " + webViewFileName + " / " + (i + 1) + "'s Image Download FAIL.");
                                } else {
                                    com.zalvovan.Log.v(TAG, "WebViewFileName : " + webViewFileName + " / " + (i + 1) + "'s Image Download SUCCESS.");
                                }

                                String[] imageNameTemp = imgUrl.split("/");
                                fileNames[i] = imageNameTemp[imageNameTemp.length - 1];
                            }
                            for (int i = 0; i < arr.length; i++) {
                                buf.append(arr[i]);
                                if (i + 1 <= fileNames.length) {
                                    buf.append("file://" + context.getFilesDir() + "/"); // 디바이스 이미지 경로를 Path에 Append
                                    buf.append(fileNames[i]); // 파일명 Append
                                    imgList.append(fileNames[i] + "/");
                                }
                            }
                            if (downloadResult) {
                                com.zalvovan.Log.v(TAG, "WebViewFileName : " + webViewFileName + " / Image Download COMPLETE.");
                                PromotionDataManager.insertHtmlToDB(context, webViewFileName, buf.toString());
                            }
                        }
                    }
                };

                // Runs the image work on the shared pool when one exists, and otherwise on a new
                // thread.
                ThreadPoolExecutor threadPool = ThreadPoolManager.getInstance().getThreadPool();
                if (threadPool == null) {
                    new Thread(task).start();
                } else {
                    threadPool.execute(task);
                }
            }
        };
        httpAsyncTask.execute(headers, httpAsyncTaskListener);
    }

    /**
     * The file is named by the URL's last path segment in the app files directory. A file that
     * already exists counts as cached and is not downloaded again. Otherwise the image is
     * downloaded through a temp file, and on failure any file at the final name is deleted.
     */
    private boolean saveBitmapFromUrl(String url) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        StringBuffer errorMsg = new StringBuffer();
        errorMsg.append("preLoading UiView imageUrl\n");
        errorMsg.append(url);
        errorMsg.append("\n");
        String[] temp = url.split("/"); // url을 "/"으로 분리
        String originalFileName = temp[temp.length - 1];
        String tempFileName = originalFileName + "temp";
        File originFile = new File(context.getFilesDir(), originalFileName);
        File tempFile = new File(context.getFilesDir(), tempFileName);

        boolean downloaded = false;
        if (originFile.exists()) { // 있는 파일 캐싱 갱신 성공적으로 종료
            errorMsg.append("preLoading UiView image is already cached\n");
            downloaded = true;
            errorMsg.append("preLoading UiView End");
        } else {
            if (saveBitmapToFile(url, originFile, tempFile)) { // 없는 파일 캐싱 성공적으로 종료
                errorMsg.append("preLoading webViewPopUp image cache completed\n");
                downloaded = true;
            } else { // 없는 파일 캐싱 실패로 종료
                if (originFile.exists()) originFile.delete();
                com.zalvovan.Log.v(TAG, errorMsg.toString());
                return false;
            }
        }
        com.zalvovan.Log.v(TAG, errorMsg.toString());
        return downloaded;
    }

    /**
     * Streams the URL into the temp file in 2048-byte chunks, then renames it to the final name.
     * The result is true once the download and both closes finish without an IOException. Any
     * IOException returns false.
     */
    private boolean saveBitmapToFile(String urlString, File basePath, File tempPath) {
        boolean downloadComplete = false;
        try {
            URL imgUrl = new URL(urlString);
            InputStream is = imgUrl.openStream();
            OutputStream os = new FileOutputStream(tempPath);
            byte[] raster = new byte[2048];
            int length;
            /* 임시 파일에 이미지 다운로드, 일정 길이의 바이트씩 분할 하여 다운로드 */
            while ((length = is.read(raster)) != -1)
                os.write(raster, 0, length);
            /* 이미지 다운로드 완료 시 */
            is.close();
            os.close();
            /* 이미지 캐쉬화 */
            if (tempPath != null && tempPath.canRead() && tempPath.renameTo(basePath))
                tempPath.delete();
            downloadComplete = true;
        } catch (IOException e) {
        }
        return downloadComplete;
    }

    private String getFileNameFromUrl(JSONObject obj) {

        String[] array = obj.optString("fileUrl", "").split("/");
        return array[array.length - 1];
    }

    /**
     * The same name plus the "temp" suffix that saveBitmapFromUrl uses for its temp files.
     */
    private String getTempFileNameFromUrl(JSONObject obj) {
        String[] array = obj.optString("fileUrl", "").split("/");
        return array[array.length - 1] + "temp";
    }

    /**
     * For each image on the cached page, it reads the local file's bounds and takes the
     * whole-number downscale as the smaller of the width and height ratios to the display. It then
     * runs checkHeapSize and stops at the first failure. Example: 2160x3840 on a 1080x1920 display
     * gives ratio 2. A page with no images, or no cached page, returns false.
     */
    private boolean isAvailableHeapSize(JSONObject jsonObject) {
        Activity activity = ActivityManager.getInstance().getActivity();
        String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(jsonObject));
        boolean heapStatus = false;
        if (TextUtils.isEmpty(fileData)) {
            heapStatus = false;
        } else {
            List<String> imageUrls = new ArrayList<>();
            Pattern reg = Pattern.compile("(?<=<img src=\")[^\"]*"); // 이미지 파일 태그 찾기
            Matcher m = reg.matcher(fileData);
            while (m.find()) {
                imageUrls.add(m.group());
            }
            Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int displayWidth = display.getWidth();
            int displayHeight = display.getHeight();
            for (int i = 0; i < imageUrls.size(); i++) {
                String tempUrl = imageUrls.get(i);
                String[] temp = tempUrl.split("/");
                String resourceFileName = temp[temp.length - 1];
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(activity.getFilesDir() + "/" + resourceFileName, options);
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                int reSizeRatio = Math.min(imageWidth / displayWidth, imageHeight / displayHeight);
                heapStatus = checkHeapSize(imageWidth, imageHeight, reSizeRatio);
                if (!heapStatus) {
                    break;
                }
            }
        }
        return heapStatus;
    }

    /**
     * An entry counts as available unless the stored value for its fileUrl is exactly today's date
     * in yyyyMMdd form in the default locale.
     */
    private boolean isAvailableToday(JSONObject jsonObject) {
        java.util.Locale locale = java.util.Locale.getDefault();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd", locale);
        String today = sdf.format(new java.util.Date());
        Activity activity = ActivityManager.getInstance().getActivity();

        String fileUrl = jsonObject.optString("fileUrl");
        String localTransaction = PromotionDataManager.loadTransactions(activity.getApplicationContext(), fileUrl);

        if (!localTransaction.equals(today)) {
            return true;
        }

        return false;
    }

    /**
     * An entry is cached when its page is stored and every image it refers to exists locally. When
     * images are missing, the files named after the page and its temp name are deleted from the
     * files directory.
     */
    private boolean isCached(JSONObject jsonObject) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String fileData = PromotionDataManager.getFileData(context, getFileNameFromUrl(jsonObject));

        if (TextUtils.isEmpty(fileData)) {
            return false;
        } else {
            if(checkImageViewData(fileData)) {
                return true;
            } else {
                File origin = new File(context.getFilesDir(), getFileNameFromUrl(jsonObject));
                origin.delete();
                File temp = new File(context.getFilesDir(), getTempFileNameFromUrl(jsonObject));
                temp.delete();
                return false;
            }
        }
    }

    /**
     * Type code "0" marks the image-page popups that need local caching. Other types are shown
     * without cache or heap checks.
     */
    private boolean isImageViewType(JSONObject jsonObject) {
        return (jsonObject.optString("webViewTypeCd").equals("0"));
    }

    /**
     * An entry without webViewLoc counts as location 0.
     */
    private boolean isSameLocation(int webViewLocation, JSONObject jsonObject) {
        int jsonObjectLocation = jsonObject.optInt("webViewLoc", 0);
        return webViewLocation == jsonObjectLocation;
    }

    /**
     * Rebuilds webViewSeqMap from the full response and starts a download for each image-type page
     * not yet stored. It adds every endDate to webViewEndDates, using 0 when missing. Entries
     * opened today are skipped entirely, so they get no seq-map entry and no end-date update.
     * webViewEndDates is not cleared first, so old seqs stay until removeExpiredPromotion prunes
     * them.
     */
    private void preLoading(JSONArray webViews) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        this.webViewSeqMap = new HashMap<>();
        // cache WebViewPopup page and resource, and record sequences and end dates
        List<JSONObject> webViewArray = new ArrayList<>();
        try { // JSONArray를 List<JSONObject>로 형변환
            for (int i = 0; i < webViews.length(); i++) {
                webViewArray.add(webViews.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < webViewArray.size(); i++) {
            String fileUrl = webViewArray.get(i).optString("fileUrl");

            // 오늘 최초 1회
            if (PromotionDataManager.loadTransactions(context, fileUrl).equals(
                    new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date())
            )) {
                continue;
            }

            JSONObject jsonObject = webViewArray.get(i);
            String type = jsonObject.optString("webViewTypeCd");
            StringBuffer errorMsg = new StringBuffer();

            errorMsg.append("preLoading UiView fileUrl\n");
            errorMsg.append(fileUrl);
            errorMsg.append("\n");

            if (type.equals("0")) { // image

                String[] temp = fileUrl.split("/");
                String fileName = PromotionDataManager.getFileData(context, temp[temp.length - 1]);
                // Only a null result starts a download. The download runs asynchronously, so the
                // page is not yet cached when this method returns.
                if (fileName == null) { // webViewPopup resource cache 필요
                    com.zalvovan.Log.v(TAG, errorMsg.toString());
                    getHTMLData(fileUrl);
                } else {
                    errorMsg.append("preLoading UiView fileUrl is already cached");
                    com.zalvovan.Log.v(TAG, errorMsg.toString());
                }
            }

            int webViewLocation = jsonObject.optInt("webViewLoc");
            int webViewSeq = jsonObject.optInt("seq");
            // Seqs are grouped by location. The first exposure type seen for a seq wins, and the
            // default "PID" means player-scoped history.
            if (!this.webViewSeqMap.containsKey(webViewLocation)) {
                this.webViewSeqMap.put(webViewLocation, new HashMap<Integer, String>());
            }

            Map<Integer, String> seqMap = ((Map) this.webViewSeqMap.get(webViewLocation));
            if (seqMap.get(webViewSeq) == null) {
                String exposureType = jsonObject.optString("exposureType", "PID");
                seqMap.put(webViewSeq, exposureType);
            }

            long endDate = jsonObject.optLong("endDate");
            try {

                this.webViewEndDates.put(String.valueOf(webViewSeq), endDate);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        com.zalvovan.Log.d(TAG, "preLoading -  [ViewStatus] webViewSeqMap : " + webViewSeqMap.toString());
        com.zalvovan.Log.d(TAG, "preLoading -  [ViewStatus] webViewEndDates : " + webViewEndDates.toString());

    }

    public String getActionScript(String url) {
        boolean isReload = url.startsWith("http://receiveRewardOk")
                || url.startsWith("http://receiverewardok");
        if (isReload) {
            int index = url.indexOf("action=");
            if (index > -1) {
                url = url.substring(index + "action=".length());
                com.zalvovan.Log.v(TAG, "reload url : " + url);
                return url;
            }
        }
        return null;
    }

    public String getCallback() {
        return callbackKit;
    }

    /**
     * Builds the key the same way the response parsing stored it, e.g. seq 12 with "banner" reads
     * "12_banner". It returns null when no token was received.
     */
    public String getTargetingToken(int seq, String viewPlacement) {
        String key = seq + "_" + viewPlacement;
        return this.targetingTokens.get(key);
    }
}
