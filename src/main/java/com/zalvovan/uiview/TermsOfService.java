package com.zalvovan.uiview;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.uiview.tos.CrashReporter;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.tos.TosLog;
import com.zalvovan.uiview.tos.TosNetwork;
import com.zalvovan.uiview.tos.buylimit.BuyLimitContents;
import com.zalvovan.uiview.tos.coppa.AgeDialog;
import com.zalvovan.uiview.tos.coppa.CoppaManager;
import com.zalvovan.uiview.tos.terms.MultipleTermsManager;
import com.zalvovan.uiview.tos.terms.SingleTermsManager;
import com.zalvovan.uiview.tos.terms.TermsDataManager;
import com.zalvovan.uiview.tos.terms.TermsOfServiceManager;
import com.zalvovan.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;

/**
 * <b>Terms of Service</b> Plug-in<br/>
 * <p>
 * An object that manages symbolic constants for plug-in.<br/>
 * <p>
 * This plug-in includes a TOS agreement UI for an in-game member and API for managing the TOS agreement event.
 *
 * @see #setLocation(int base, int extra)
 */
@SuppressWarnings("WeakerAccess")
public class TermsOfService implements IUIView {

    public static final String VERSION = "4.9.0.2.1";
    public static final String ERROR_TITLE = "Error";
    private static final String TAG = TermsOfService.class.getName();

    /**
     * Bound to the main looper. Every listener delivery in this class goes through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Calls when an implicit event occur
     */
    @Deprecated
    public interface TermsOfServiceListener {

        /**
         * Calls when the buy limit level is returned
         */
        int BUY_LIMIT_LEVEL = 1;

        /**
         * Calls when the coppa status is returned
         */
        int GET_COPPA_STATUS = 2;

        /**
         * Calls when the result of the get terms agreement request is returned
         */
        int GET_SINGLE_TERMS_STATUS = 3;

        /**
         * Calls when an event occurs at TermsOfService.execute()
         * <br/><br/>The event code is as follows:<br/>
         * <ul>
         *     <li>TermsOfServiceListener.BUY_LIMIT_LEVEL</li>
         *     <li>TermsOfServiceListener.GET_COPPA_STATUS</li>
         *     <li>TermsOfServiceListener.GET_SINGLE_TERMS_STATUS</li>
         * </ul>
         *
         * <br/><br/>The following table describes the additional parameters and return types for each event code.
         * <br/>
         * <table>
         *     <tr> <th> event code </th> <th> additional parameters </th> <th> return type </th></tr>
         *     <tr> <td> BUY_LIMIT_LEVEL </td> <td> -
         *
         * <br/>buyLimitLevel : Integer</td> <td> Integer </td></tr>
         *     <tr> <td> GET_COPPA_STATUS </td> <td> -
         *
         * <br/>coppaStatus : Integer</td> <td> Integer </td></tr>
         *     <tr> <td> GET_SINGLE_TERMS_STATUS </td> <td> -
         *
         * <br/>resultCode : Integer
         * <br/>resultMessage : String
         * <br/>termsCode : String
         * <br/>status : Integer</td> <td> Integer </td></tr>
         * </table>
         * <br/><br/><strong>Example:</strong><pre>
         * {@code
         * Map<String, Object> _rMap;
         * switch (_event) {
         *     case TermsOfServiceListener.BUY_LIMIT_LEVEL:
         *         int _buyLimitLevel = (Integer)_map.get("buyLimitLevel");
         *          break;
         *     case TermsOfServiceListener.GET_COPPA_STATUS:
         *         int _isCoppaTarget = (Integer)_map.get("coppaStatus");
         *          break;
         *     case TermsOfServiceListener.GET_SINGLE_TERMS_STATUS:
         *          int _resultCode = (Integer)_map.get("resultCode");
         *         String _resultMessage = (String)_map.get("resultMessage");
         *         String _termsCode = (String)_map.get("termsCode");
         *         int _status = (Integer)_map.get("status");
         *         break;
         *     default:
         *          break;
         * }
         * }
         * </pre>
         *
         * @param event   the event code
         * @param objects an additional parameter
         */
        void onReceived(int event, Map<String, Object> objects);
    }

    /**
     * Calls when the result of the get terms agreement request is received
     */
    public interface GetSingleTermsStatusListener {
        /**
         * Calls when the result of the get terms agreement request is received
         *
         * @param resultCode    the result code
         * @param resultMessage the result message
         * @param termsCode     the terms code
         * @param status        term agreement <br/>1: agreed<br/>0: not agreed<br/>2: need to confirm agreement
         *                      <br/>-999: error
         */
        void onGetSingleTermsStatus(int resultCode, String resultMessage, String termsCode, int status);
    }

    public interface GetBuyLimitLevelListener {
        /**
         * Calls when the buy limit level is returned
         *
         * @param level the buy limit level of the user <br/>1: under 16 <br/>2: 16~20 <br/>0: over 20 <br/>-1: Need to load contents <br/>-999: error
         */
        void onGetBuyLimitLevel(int level);
    }

    /**
     * An object that manages symbolic constants used as an action.<br/>
     * You can receive additional parameters according to the action.
     *
     * @see #execute(int action, Map<String, Object> parameters)
     */
    @Deprecated
    public interface Action {

        /**
         * An action to get the buy limit level
         *
         * @see #execute(int action, Map<String, Object> parameters)
         * @see TermsOfServiceListener#onReceived(int event, Map<String, Object> objects)
         */
        int BUY_LIMIT_LEVEL = 1;

        /**
         * An action to get the coppa status
         *
         * @see #execute(int action, Map<String, Object> parameters)
         * @see TermsOfServiceListener#onReceived(int event, Map<String, Object> objects)
         */
        int GET_COPPA_STATUS = 2;

        /**
         * An action to get the term agreement <br/>
         *
         * @see #execute(int action, Map<String, Object> parameters)
         * @see TermsOfServiceListener#onReceived(int event, Map<String, Object> objects)
         */
        int GET_SINGLE_TERMS_STATUS = 3;
    }

    @Deprecated
    public static int TERMS_OF_SERVICE;
    @Deprecated
    public static int LOCATION_INFO;
    /**
     * Until setLocation runs, these static ints are 0. COPPA and BUY_LIMIT are then equal, and
     * show(0, ...) matches COPPA first.
     */
    public static int COPPA;
    public static int BUY_LIMIT;

    private TermsOfServiceListener termsOfServiceListener;

    /**
     * The constructor of the plug-in.
     */
    private TermsOfService() {
        Log.i(TAG, "[Plug-in Version] Terms of Service : " + VERSION);

        // The listener is registered in the constructor. Because the holder creates only one
        // instance, it is registered once per process.
        AuthDataManager.INSTANCE.addListener((changedKeys, oldData, newData) -> {
            Context context = ActivityManager.getInstance().getApplicationContext();
            // Without an application context, the legacy agreement cannot be removed, so the
            // change is skipped.
            if(context == null) {
                return null;
            }
            // The stored legacy agreement is removed whenever the "shownTermsOfService" auth key
            // changes.
            if(changedKeys.contains("shownTermsOfService")) {
                TermsDataManager.with(context).removeLegacyTermsAgreement();
                com.zalvovan.Log.d(TAG, "legacy termsofservice agreement removed");
            }
            return null;
        });
    }

    boolean buyLimitEnable() {
        String _bUse = SessionImpl.getInstance().getUrl("useBuyLimit");
        com.zalvovan.Log.d(TAG, "useBuyLimit : " + _bUse);
        // Only a case-insensitive "true" enables the buy limit. A missing, empty or any other
        // value disables it.
        if(TextUtils.isEmpty(_bUse)) {
            return false;
        }
        if(_bUse.equalsIgnoreCase("true")) {
            return true;
        } else if(_bUse.equalsIgnoreCase("false")) {
            return false;
        }
        return false;
    }

    boolean isBuyLimitTargetCountry() {
        final String _targetCountryList = SessionImpl.getInstance().getUrl("buyLimitCountries");
        if(TextUtils.isEmpty(_targetCountryList)) {
            return false;
        }
        final String _userCountryCode = SessionImpl.getInstance().getJoinedCountryCode();
        // The joined country code must equal one comma-separated entry exactly. For example,
        // "KR,JP" matches "JP". Entries are not trimmed and case is not folded.
        return Arrays.asList(_targetCountryList.split(",")).contains(_userCountryCode);
    }

    /**
     * SHOW_BUY_LIMIT (-1) means the age contents must be shown. The other values are the ages the
     * server reports.
     */
    interface BUY_LIMIT_STATUS {
        int SHOW_BUY_LIMIT = -1;
        int TWENTY_YEARS_OLD_OR_OLDER = 0;
        int UNDER_SIXTEEN_YEARS = 1;
        int SIXTEEN_YEARS_TO_TWENTY_YEARS = 2;
    }

    private boolean isNewVersion(final Context context) {
        String _version = TosDataManager.getVersion(context);
        // Stores the current VERSION as a side effect. It returns true only on the first check
        // after the stored version changes, so the new-version log is sent once per version.
        if(!(_version.equals(VERSION))) {
            TosDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    /**
     * The holder class defers construction until the first getInstance() call. The version log and
     * the auth listener registration happen at that point, not at class load.
     */
    private static class TermsOfServiceHolder {
        static final TermsOfService instance = new TermsOfService();
    }

    /**
     * Gets the object of the TermsOfService
     *
     * @return the TermsOfService instance
     */
    public static TermsOfService getInstance() {
        return TermsOfServiceHolder.instance;
    }

    /**
     * Sets an initial push allow.
     *
     * @param isAllowNoticePush Notice push allow or not
     * @param isAllowGamePush   Game push allow or not
     * @param isAllowNightPush  Night push allow or not
     */
    public static void setInitialPushAllow(Boolean isAllowNoticePush, Boolean isAllowGamePush, Boolean isAllowNightPush) {
        String _parameters = "Parameters\nisAllowNoticePush : " + isAllowNoticePush + ", isAllowGamePush : " + isAllowGamePush + ", isAllowNightPush : " + isAllowNightPush;
        com.zalvovan.Log.APICalled("void TermsOfService.setPushAllow()", _parameters);
        com.zalvovan.Log.d(TAG, _parameters);
        TermsOfServiceManager.Companion.setInitialPushAllow(isAllowNoticePush, isAllowGamePush, isAllowNightPush);
    }

    /**
     * Sets the location indexes of this plug-in, starting from the given base index.<br/>
     *
     * @param userLocation   the base location index
     * @param gmSecurityCode not used
     */
    @Override
    public void setLocation(int userLocation, int gmSecurityCode) {
        // Indexes are consecutive from the base. For example, base 10 gives TERMS_OF_SERVICE 10,
        // LOCATION_INFO 11, COPPA 12 and BUY_LIMIT 13.
        TERMS_OF_SERVICE = userLocation;
        LOCATION_INFO = TERMS_OF_SERVICE + 1;
        COPPA = TERMS_OF_SERVICE + 2;
        BUY_LIMIT = TERMS_OF_SERVICE + 3;
    }

    /**
     * Sets a listener that receives implicit events.
     *
     * @param listener the TermsOfServiceListener listener
     * @return <code>true</code> if success <br/><code>false</code> if error
     */
    @Deprecated
    public static boolean setTermsOfServiceListener(TermsOfServiceListener listener) {
        String _parameters = "Parameters\n" + "listener : " + listener;
        com.zalvovan.Log.APICalled("boolean TermsOfService.setTermsOfServiceListener()", _parameters);

        boolean result = getInstance().setTermsOfServiceListenerInternal(listener);

        String _result = "result : " + result;
        com.zalvovan.Log.d(TAG, _result);
        com.zalvovan.Log.APIReturn("boolean TermsOfService.setTermsOfServiceListener()", _result);
        return result;
    }

    /**
     * Removes the listener that receives implicit events.
     *
     * @return <code>true</code> if success <br/><code>false</code> if error
     */
    @Deprecated
    public static boolean removeTermsOfServiceListener() {
        com.zalvovan.Log.APICalled("boolean TermsOfService.removeTermsOfServiceListener()", null);

        boolean result = getInstance().removeTermsOfServiceListenerInternal();

        String _result = "result : " + result;
        com.zalvovan.Log.d(TAG, _result);
        com.zalvovan.Log.APIReturn("boolean TermsOfService.removeTermsOfServiceListener()", _result);
        return result;
    }

    /**
     * Displays the UI of the given location.
     *
     * @param location the location index <br/>
     * @param listener the UIViewListener listener
     */
    @Override
    public void show(int location, final UIView.UIViewListener listener) {
        // The adapter maps each TermsOfServiceState onto the UIViewListener. A null listener still
        // shows the UI; its events are simply dropped.
        show(location, new TermsOfServiceEventListener() {
            @Override
            public void onEvent(@NotNull TermsOfServiceState state) {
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
                }
            }
        });
    }

    /**
     * Displays the UI of the given location and sets the listener for receiving its events.
     *
     * @param location the location index <br/>
     * @param listener the TermsOfServiceEventListener listener
     */
    public static void show(int location, TermsOfServiceEventListener listener) {
        String _parameters = "Parameters\n" + "location : " + location;
        com.zalvovan.Log.APICalled("void TermsOfService.show()", _parameters);
        com.zalvovan.Log.d(TAG, _parameters);
        // Check Activity
        if (ActivityManager.getInstance().getActivity() == null) {
            com.zalvovan.Log.e(TAG, "Activity is null");
            if (listener != null) {
                listener.onEvent(TermsOfServiceState.FAILED);
            }
            return;
        }
        TermsOfService termsOfService = TermsOfService.getInstance();
        // Only COPPA and BUY_LIMIT are dispatched. TERMS_OF_SERVICE, LOCATION_INFO and any other
        // index report FAILED.
        if (location == COPPA) {
            CoppaManager.INSTANCE.showCoppa(listener);
        } else if (location == BUY_LIMIT) {
            termsOfService.showBuyLimit(listener);
        } else {
            com.zalvovan.Log.e(TAG, "Location is not defined.");
            if (listener != null) {
                listener.onEvent(TermsOfServiceState.FAILED);
            }
        }
    }

    /**
     * Displays a UI and sets the listener for receiving the terms agreement event of all terms.
     *
     * @param listener the TermsListener listener
     */
    public static void show(TermsListener listener) {
        com.zalvovan.Log.APICalled("void TermsOfService.show()", null);
        MultipleTermsManager.show(listener);
    }

    /**
     * Displays a UI and sets the listener for receiving the terms agreement event of selected term.
     *
     * @param termCode the terms code
     * @param listener the TermsListener listener
     */
    public static void show(String termCode, TermsListener listener) {
        String _parameters = "Parameters\n" + "termsCode : " + termCode;
        com.zalvovan.Log.APICalled("void TermsOfService.show()", _parameters);
        com.zalvovan.Log.d(TAG, _parameters);
        SingleTermsManager.show(termCode, listener);
    }

    /**
     * Closes the UI.
     */
    @Override
    public void close() {
        WebViewBroadcast.requestClose(null);
    }

    /**
     * Executes the action.<br/>
     * You can get result value of an action from listener that is set by the {@link #setTermsOfServiceListener(TermsOfServiceListener)} method.
     * <br/><br/>The action code is as follows:<br/>
     * <ul>
     *     <li><b>TermsOfService.Action.BUY_LIMIT_LEVEL</b><br/>
     *     You can check if the buy limit level of current login user.</li>
     *     <li><b>TermsOfService.Action.GET_COPPA_STATUS</b><br/>
     *     You can check if the coppa status of current login user.</li>
     *     <li><b>TermsOfService.Action.GET_SINGLE_TERMS_STATUS</b><br/>
     *     You can check if the term agreement</li>
     * </ul>
     * <br/>
     * <strong>Example:</strong><pre>{@code
     * switch (action) {
     *
     *     case TermsOfService.Action.BUY_LIMIT_LEVEL:
     *          TermsOfService.execute(TermsOfService.Action.BUY_LIMIT_LEVEL, null);
     *          break;
     *
     *     case TermsOfService.Action.GET_COPPA_STATUS:
     *          TermsOfService.execute(TermsOfService.Action.GET_COPPA_STATUS, null);
     *          break;
     *
     *     case TermsOfService.Action.GET_SINGLE_TERMS_STATUS:
     *          Map<String, Object> _params = new HashMap<>();
     *          _params.put("termsCode", "TOS");
     *          TermsOfService.execute(TermsOfService.Action.GET_SINGLE_TERMS_STATUS, _params);
     *          break;
     *
     *     default:
     *          break;
     *     }
     * }
     * </pre>
     *
     * @param action    an action that you want
     * @param paramsMap an additional parameters according to the action, Map<String, Object> type
     *                  <br/>GET_SINGLE_TERMS_STATUS : termsCode value is needed (Map<String, Object> param has 'key':'termsCode')
     * @return <strong>1</strong> if the request is started.<br/><strong>-1</strong> if an error occurs.<br/><strong>-999</strong> if the action is invalid.<br/>
     * @see TermsOfServiceListener
     */
    @Deprecated
    public static int execute(int action, Map<String, Object> paramsMap) {
        String _parameters = "Parameters\n" + "action : " + action + ", map : " + paramsMap;
        com.zalvovan.Log.APICalled("int TermsOfService.execute", _parameters);
        com.zalvovan.Log.d(TAG, _parameters);

        int result = getInstance().executeInternal(action, paramsMap);

        String _result = "result : " + result;
        com.zalvovan.Log.d(TAG, _result);
        com.zalvovan.Log.APIReturn("int TermsOfService.execute", _result);
        return result;
    }

    /**
     * Gets the buy limit level of current login user.
     *
     * @param listener the GetBuyLimitLevelListener listener
     */
    public static void getBuyLimitLevel(final GetBuyLimitLevelListener listener) {
        com.zalvovan.Log.APICalled("void TermsOfService.getBuyLimitLevel()", null);
        getInstance().getBuyLimitLevelInternal(listener);
    }

    /**
     * Gets the coppa status of the user.
     *
     * @return the coppa status
     */
    public static int getCoppaStatus() {
        com.zalvovan.Log.APICalled("void TermsOfService.getCoppaStatus()", null);

        return CoppaManager.INSTANCE.getCoppaStatus();
    }

    /**
     * Retrieves the term agreement
     * <br/>
     *
     * @param listener the listener {@link GetSingleTermsStatusListener}
     */
    public static void getSingleTermsStatus(final String termsCode, final GetSingleTermsStatusListener listener) {
        String _parameters = "Parameters\n" + "termsCode : " + termsCode;
        com.zalvovan.Log.APICalled("void TermsOfService.getSingleTermsStatus()", _parameters);
        com.zalvovan.Log.d(TAG, _parameters);

        getInstance().getSingleTermsStatusInternal(termsCode, listener);
    }

    /**
     * The listener is checked here so nothing is posted when none is set. It is checked again
     * inside run() because it may have been removed between the post and the run.
     */
    private void responseExecute(final int action, final Map<String, Object> map) {
        if (termsOfServiceListener == null) {
            com.zalvovan.Log.v(TAG, "'termsOfServiceListener' is null");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                String _parameters = "action : " + action + ", map " + map;
                com.zalvovan.Log.d(TAG, "onReceived_callback " + _parameters);
                com.zalvovan.Log.APICallback("void TermsOfService.TermsOfServiceListener.onReceived()", _parameters);
                // The field is read once into a local, so the null check and the call both use the
                // same listener.
                TermsOfServiceListener _listener = termsOfServiceListener;
                if (_listener == null) {
                    com.zalvovan.Log.v(TAG, "'termsOfServiceListener' is null");
                    return;
                }
                _listener.onReceived(action, map);
            }
        });
    }

    /**
     * Sets a listener that receives implicit events.
     *
     * @param listener the TermsOfServiceListener listener
     * @return <code>true</code> if success <br/><code>false</code> if error
     */
    private boolean setTermsOfServiceListenerInternal(TermsOfServiceListener listener) {
        // A null listener is rejected, and any previously set listener stays in place.
        if (listener == null) {
            return false;
        }
        // Only one legacy listener is kept. Setting a new one replaces the previous one.
        this.termsOfServiceListener = listener;
        com.zalvovan.Log.v(TAG, "TermsOfServiceListener was set : " + listener);
        return true;
    }

    /**
     * Removes the listener that receives implicit events.
     *
     * @return <code>true</code> if success <br/><code>false</code> if error
     */
    private boolean removeTermsOfServiceListenerInternal() {
        // Returns false when there is nothing to remove.
        if (termsOfServiceListener == null) {
            return false;
        }
        this.termsOfServiceListener = null;
        com.zalvovan.Log.v(TAG, "TermsOfServiceListener removed");
        return true;
    }

    /**
     * Executes the action.<br/>
     * You can get result value of an action from listener that is set by the {@link #setTermsOfServiceListener(TermsOfServiceListener)} method.
     * <br/><br/>Action list is as follows:<br/>
     * <ul>
     *     <li><b>TermsOfService.Action.BUY_LIMIT_LEVEL</b><br/>
     *     You can check if the buy limit level of current login user.</li>
     *     <li><b>TermsOfService.Action.GET_COPPA_STATUS</b><br/>
     *     You can check if the coppa status of current login user.</li>
     *     <li><b>TermsOfService.Action.GET_SINGLE_TERMS_STATUS</b><br/>
     *     You can check if the term agreement.</li>
     * </ul>
     * <br/>
     * <strong>Example:</strong><pre>{@code
     * switch (action) {
     *
     *     case TermsOfService.Action.BUY_LIMIT_LEVEL:
     *          TermsOfService.execute(TermsOfService.Action.BUY_LIMIT_LEVEL, null);
     *          break;
     *
     *     case TermsOfService.Action.GET_COPPA_STATUS:
     *          TermsOfService.execute(TermsOfService.Action.GET_COPPA_STATUS, null);
     *          break;
     *
     *     case TermsOfService.Action.GET_SINGLE_TERMS_STATUS:
     *          Map<String, Object> _params = new HashMap<>();
     *          _params.put("termsCode", "TOS");
     *          TermsOfService.execute(TermsOfService.Action.GET_SINGLE_TERMS_STATUS, _params);
     *          break;
     *
     *     default:
     *          break;
     *     }
     * }
     * </pre>
     *
     * @param action an action that you want
     * @param map    an additional parameters according to the action, Map<String, Object> type
     *               <br/>GET_SINGLE_TERMS_STATUS : termsCode value is needed (Map<String, Object> param has 'key':'termsCode')
     * @return <strong>1</strong> if the request is started.<br/><strong>-1</strong> if an error occurs.<br/><strong>-999</strong> if the action is invalid.<br/>
     * @see TermsOfServiceListener
     */
    private int executeInternal(int action, Map<String, Object> map) {
        switch (action) {
            case Action.BUY_LIMIT_LEVEL:
                return getBuyLimitLevelInternal(buyLimitLevel -> {
                    // On -999 (not signed in), the legacy listener gets no event. The caller only
                    // sees the -1 returned synchronously.
                    if (buyLimitLevel == -999) {
                        return;
                    }
                    Map<String, Object> _map = new HashMap<>();
                    _map.put("buyLimitLevel", buyLimitLevel);
                    responseExecute(TermsOfServiceListener.BUY_LIMIT_LEVEL, _map);
                });

            case Action.GET_COPPA_STATUS:
                // The COPPA status is read on the main thread. responseExecute then posts again
                // before calling the listener.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int _response = CoppaManager.INSTANCE.getCoppaStatus();
                        Map<String, Object> map = new HashMap<>();
                        map.put("coppaStatus", _response);
                        responseExecute(TermsOfServiceListener.GET_COPPA_STATUS, map);
                    }
                });
                // 1 only means the read was queued. The status itself arrives through the
                // listener.
                return 1;

            case Action.GET_SINGLE_TERMS_STATUS:
                // A null map or a missing "termsCode" returns -1 without any callback. Any
                // non-null value is converted with toString().
                if (map == null || map.get("termsCode") == null) {
                    com.zalvovan.Log.w(TAG, "[GET_SINGLE_TERMS_AGREEMENT] termsCode is null");
                    return -1;
                }
                String termsCode = map.get("termsCode").toString();
                if (TextUtils.isEmpty(termsCode)) {
                    com.zalvovan.Log.w(TAG, "[GET_TERMS_AGREEMENT] termsCode is empty");
                    return -1;
                }
                return getSingleTermsStatusInternal(termsCode, new GetSingleTermsStatusListener() {
                    @Override
                    public void onGetSingleTermsStatus(int resultCode, String resultMessage, String termsCode, int status) {
                        Map<String, Object> _map = new HashMap<>();
                        _map.put("resultCode", resultCode);
                        _map.put("resultMessage", resultMessage);
                        _map.put("termsCode", termsCode);
                        // On error (status -999), the map has no "status" key at all, so
                        // map.get("status") returns null.
                        if (status != -999) {
                            _map.put("status", status);
                        }
                        responseExecute(TermsOfServiceListener.GET_SINGLE_TERMS_STATUS, _map);
                    }
                });
        }
        // An unknown action returns -999 and produces no callback.
        return -999;
    }

    /**
     * Gets the buy limit level of current login user.
     *
     * @param listener the GetBuyLimitLevelListener listener
     * @return <code>1</code> is load, <code>-1</code> is error (not signed in)
     */
    private int getBuyLimitLevelInternal(final GetBuyLimitLevelListener listener) {

        final String token = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(token)) {
            com.zalvovan.Log.w(TAG, "[BUY_LIMIT_LEVEL] Not be signIn");
            // The error is delivered synchronously on the calling thread, before -1 is returned.
            // The success path calls back later, after a hop to the main thread.
            listener.onGetBuyLimitLevel(-999);
            return -1;
        }

        // requestBuyLimitLevel runs on the main thread. Its listener is called either directly
        // there, or later from the network callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestBuyLimitLevel(listener);
            }
        });

        return 1;
    }

    /**
     * Should be called on the onConfigurationChanged method of current activity.
     *
     * @param newConfig the new Configuration
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        MultipleTermsManager.onConfigurationChanged(newConfig);
        AgeDialog.Companion.onConfigurationChanged(newConfig);
    }

    /**
     * Should be called on the onPause method of current activity.
     */
    @Override
    public void onPause() {

    }

    /**
     * Should be called on the onResume method of current activity.
     */
    @Override
    public void onResume() {
        MultipleTermsManager.onResume();
        // The COPPA dialog is allowed to show only while the activity is resumed. onStop turns it
        // off again.
        CoppaManager.INSTANCE.setDialogVisible(true);
    }

    /**
     * Should be called on the onStop method of current activity.
     */
    @Override
    public void onStop() {
        MultipleTermsManager.onStop();
        CoppaManager.INSTANCE.setDialogVisible(false);
    }

    /**
     * Should be called on the onDestroy method of current activity.
     */
    @Override
    public void onDestroy() {
        // Any open web view is asked to close when the activity is destroyed.
        WebViewBroadcast.requestClose(null);
    }

    /**
     * Should be called on the onActivityResult method of current activity.
     *
     * @param requestCode an requestCode argument of onActivityResult method
     * @param resultCode  an resultCode argument of onActivityResult method
     * @param data        an data argument of onActivityResult method
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Should be called on the onRequestPermissionsResult method of current activity.
     *
     * @param requestCode  an requestCode argument of onRequestPermissionsResult method
     * @param permissions  an permissions argument of onRequestPermissionsResult method
     * @param grantResults an grantResults argument of onRequestPermissionsResult method
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Should be called on the onUpdatedSession method of the network properties.
     *
     * @param productCode an updated product code
     */
    @Override
    public void onUpdatedSession(int productCode) {
        // Only product code 4 triggers the COPPA reload and the buy-limit refresh. Every other
        // code is ignored.
        if (productCode == 4) {
            CoppaManager.INSTANCE.loadStatusWhenChannelLoaded(productCode);

            final Context context = ActivityManager.getInstance().getApplicationContext();
            final String playerId = SessionImpl.getInstance().getPlayerID();

            // The level is reset to -10 and the expiry to -1 so that the next requestBuyLimitLevel
            // bypasses the cache and asks the server.
            TosDataManager.setBuyLimitLevel(context, playerId, -10);
            TosDataManager.setBuyLimitExpire(context, playerId, -1L);
            // The empty listener means this call only refreshes the per-player cache. Nobody is
            // notified of the result.
            requestBuyLimitLevelFormServer(new GetBuyLimitLevelListener() {
                @Override
                public void onGetBuyLimitLevel(int level) {
                }
            });
        }
    }

    /**
     * Should be called on the onCreatedSession method when creating the Session Instance.
     */
    @Override
    public void onCreatedSession() {

    }

    /**
     * Should be called on the onInitializedSession method when network properties finish initialization.
     */
    @Override
    public void onInitializedSession() {
        com.zalvovan.Log.d(TAG, "TermsOfService onInitializedSession");
        // Agreement lists that were not posted earlier are retried once the session is
        // initialized.
        TermsOfServiceManager.Companion.retryPostAgreementList(ActivityManager.getInstance().getApplicationContext());
    }

    /**
     * Should be called on the onSignedSession method when a user signs in.
     */
    @Override
    public void onSignedSession() {
        com.zalvovan.Log.d(TAG, "TermsOfService onSignedSession");
        final Context context = ActivityManager.getInstance().getApplicationContext();
        // The version check runs on every sign-in, but it reports only the first sign-in after a
        // version change.
        if (isNewVersion(context)) {
            TosLog.sendNewVersionLog("TermsOfService", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * Returns the callback scheme.
     *
     * @return the callback scheme
     */
    public String getCallback() {
        // This plug-in has no callback scheme, so this always returns null.
        return null;
    }

    /**
     * Requests a life cycle of current buy limit level.
     *
     * @param listener the GetBuyLimitLevelListener instance
     */
    private void requestBuyLimitLevel(@NonNull final GetBuyLimitLevelListener listener) {

        final Context context = ActivityManager.getInstance().getApplicationContext();
        final String playerId = SessionImpl.getInstance().getPlayerID();
        // A disabled buy limit, or a country outside the list, reports level 0 (no restriction)
        // instead of an error. The reason is also sent to the crash reporter.
        if (buyLimitEnable() == false) {
            com.zalvovan.Log.w(TAG, "[BUYLIMIT] Disabled");
            CrashReporter.INSTANCE.reportPlatformLog("[BUYLIMIT] Disabled", -5104002);
            listener.onGetBuyLimitLevel(0);
            return;
        }

        if (isBuyLimitTargetCountry() == false) {
            String _logMessage = "[BUYLIMIT] Not target country : " + SessionImpl.getInstance().getJoinedCountryCode();
            com.zalvovan.Log.w(TAG, _logMessage);
            CrashReporter.INSTANCE.reportPlatformLog(_logMessage, -5104003);
            listener.onGetBuyLimitLevel(0);
            return;
        }

        // The level is cached per player ID, so switching players never reuses another player's
        // level.
        int _buyLimitLevel = TosDataManager.getBuyLimitLevel(context, playerId);
        com.zalvovan.Log.d(TAG, "saved BuyLimitLevel : " + _buyLimitLevel);
        // The cached level decides the path. -10 is the reset marker written by onUpdatedSession
        // and always goes to the server. Any positive (restricted) level is also refreshed from
        // the server on each call. 0 is trusted from the cache. Any other negative value, such as
        // -1, is reported as -1 so the caller knows the contents must be loaded.
        if (_buyLimitLevel == -10 || _buyLimitLevel > 0) {
            requestBuyLimitLevelFormServer(listener);
            return;
        } else if (_buyLimitLevel == 0) {
            listener.onGetBuyLimitLevel(0);
            return;
        } else {
            listener.onGetBuyLimitLevel(-1);
            return;
        }
    }

    /**
     * Requests a life cycle of current buy limit level to the server.
     *
     * @param listener the GetBuyLimitLevelListener instance
     */
    private void requestBuyLimitLevelFormServer(@NonNull final GetBuyLimitLevelListener listener) {

        final Context context = ActivityManager.getInstance().getApplicationContext();
        final String playerId = SessionImpl.getInstance().getPlayerID();
        final String gameCode = Configuration.getGameCode();

        TosNetwork.requestBuyLimitLevel(getBuyLimitUrl(), playerId, gameCode, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseText) {
                if (result.isSuccess()) {
                    try {
                        JSONObject _obj = new JSONObject(responseText);
                        int _resultCode = _obj.getInt("resultCode");
                        // On 200, the server's level and expiry replace the cache. The expiry is
                        // later compared with Utils.getCurrentTimeMillis(), so both must use the
                        // same unit.
                        if (_resultCode == 200) {
                            JSONObject _data = _obj.getJSONObject("resultData");
                            int userLevel = _data.getInt("userLevel");
                            long expiration = _data.getLong("expiration");

                            TosDataManager.setBuyLimitLevel(context, playerId, userLevel);
                            TosDataManager.setBuyLimitExpire(context, playerId, expiration);
                            listener.onGetBuyLimitLevel(userLevel);
                            return;
                        } else if (_resultCode == 1000) {
                            TosDataManager.setBuyLimitLevel(context, playerId, -1);
                            TosDataManager.setBuyLimitExpire(context, playerId, -1L);
                            listener.onGetBuyLimitLevel(-1);
                            return;
                        } else {
                            String _logMessage = "[BUYLIMIT] Request level fail : " + _resultCode;
                            com.zalvovan.Log.w(TAG, _logMessage);
                            CrashReporter.INSTANCE.reportPlatformLog(_logMessage, -5104008);
                        }
                    } catch (JSONException e) {
                        // A malformed response does not fail the request. It falls through to the
                        // cached-expiry check below.
                        e.printStackTrace();
                        CrashReporter.INSTANCE.reportException(e);
                    }
                } else {
                    // A transport failure is logged with the same code as an unknown result code,
                    // then handled by the cached-expiry check.
                    String _logMessage = "[BUYLIMIT] Request level fail : " + result;
                    com.zalvovan.Log.w(TAG, _logMessage);
                    CrashReporter.INSTANCE.reportPlatformLog(_logMessage, -5104008);
                }

                // This is reached after a transport failure, a result code other than 200 or 1000,
                // or a JSON parse error. In those cases the cached level is used only while its
                // expiry is in the future. The -1 expiry marker counts as expired. For example,
                // with a stored expiry of 1000 and a current time of 2000, the cache is reset and
                // -1 is reported.
                long _expire = TosDataManager.getBuyLimitExpire(context, playerId);
                if (_expire < 0 || _expire < Utils.getCurrentTimeMillis()) {
                    com.zalvovan.Log.d(TAG, "Expired : " + _expire);
                    TosDataManager.setBuyLimitLevel(context, playerId, -1);
                    TosDataManager.setBuyLimitExpire(context, playerId, -1L);
                    listener.onGetBuyLimitLevel(-1);
                    return;
                } else {
                    int _level = TosDataManager.getBuyLimitLevel(context, playerId);
                    com.zalvovan.Log.d(TAG, "Not Expired : " + _level);
                    listener.onGetBuyLimitLevel(_level);
                    return;
                }
            }
        });
    }

    /**
     * An unset URL is caught only in showBuyLimit. The server request uses whatever value this
     * returns.
     */
    private String getBuyLimitUrl() {
        return SessionImpl.getInstance().getUrl("buyLimitUrl");
    }

    /**
     * Shows buy limit dialog
     *
     * @param listener the listener
     */
    private void showBuyLimit(final TermsOfServiceEventListener listener) {

        // Requires a game token both for the request and for the contents URL. Without one, FAILED
        // is reported and nothing is requested.
        final String token = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(token)) {
            com.zalvovan.Log.w(TAG, "[BUYLIMIT] Not be signIn");
            CrashReporter.INSTANCE.reportPlatformLog("[BUYLIMIT] Not be signIn", -5104001);
            if (listener != null) {
                listener.onEvent(TermsOfServiceState.FAILED);
            }
            return;
        }

        requestBuyLimitLevel(new GetBuyLimitLevelListener() {
            @Override
            public void onGetBuyLimitLevel(int level) {
                if (level == BUY_LIMIT_STATUS.SHOW_BUY_LIMIT) {
                    final String buyLimitUrl = getBuyLimitUrl();
                    if (TextUtils.isEmpty(buyLimitUrl)) {
                        com.zalvovan.Log.e(TAG, "buyLimitUrl is null or empty");
                        if (listener != null) {
                            listener.onEvent(TermsOfServiceState.FAILED);
                        }
                        return;
                    }
                    final String gameCode = Configuration.getGameCode();
                    final String playerId = SessionImpl.getInstance().getPlayerID();
                    final Locale locale = Locale.getDefault();

                    // Locale.US keeps the format from being localized. The language is
                    // Locale.toString(), for example "en_US".
                    String url = String.format(Locale.US, "%s/buylimit?gameCode=%s&playerId=%s&language=%s&gameToken=%s", buyLimitUrl, gameCode, playerId, locale.toString(), token);
                    // the game token is masked so it does not end up in the log
                    com.zalvovan.Log.v(TAG, " url : " + url.replace(token, "****"));

                    // The web view is built and shown from the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BuyLimitContents.Listener contentsListener = new BuyLimitContents.Listener() {
                                @Override
                                public void onReceived(int buyLimitLevel, long expiration) {
                                    Context context = ActivityManager.getInstance().getApplicationContext();
                                    String playerId = SessionImpl.getInstance().getPlayerID();
                                    // Values reported by the contents are stored per player, so
                                    // later level requests read them from the cache.
                                    TosDataManager.setBuyLimitLevel(context, playerId, buyLimitLevel);
                                    TosDataManager.setBuyLimitExpire(context, playerId, expiration);
                                }

                                @Override
                                public void onReportPlatformLog(String message, int errorCode) {
                                    CrashReporter.INSTANCE.reportPlatformLog(message, errorCode);
                                }

                                @Override
                                public void onReportHandledException(Exception e) {
                                    CrashReporter.INSTANCE.reportException(e);
                                }
                            };
                            WebView.contents(new BuyLimitContents(url, contentsListener))
                                    .listener((webViewState, webViewResult) -> {
                                        if (webViewState == WebViewState.OPENED) {
                                            // The impression log is sent on OPENED even when no
                                            // listener is set.
                                            TosLog.sendPlatformLog("BUYLIMIT", "IMPRESS_AGE_CONFIRM_DIALOG");
                                        }
                                        if (listener == null) {
                                            return;
                                        }

                                        switch (webViewState) {
                                            case OPENED:
                                                listener.onEvent(TermsOfServiceState.OPENED);
                                                break;
                                            // Only result code 1 counts as a successful close.
                                            case CLOSED:
                                                if (webViewResult.getResultCode() == 1) {
                                                    listener.onEvent(TermsOfServiceState.CLOSED);
                                                    break;
                                                }
                                                // closed without success is reported as a failure
                                            case FAILED:
                                                listener.onEvent(TermsOfServiceState.FAILED);
                                                break;
                                        }
                                    }).show();
                        }
                    });
                } else {
                    // Any level other than -1, including 0 and a restricted level, means no dialog
                    // is needed. It is reported as CLOSED.
                    com.zalvovan.Log.d(TAG, "Level exist : " + level);
                    if (listener != null) {
                        listener.onEvent(TermsOfServiceState.CLOSED);
                    }
                }
            }
        });
    }

    /**
     * Retrieves the term agreement
     * <br/>
     *
     * @param termsCode terms code
     * @param listener  the listener {@link GetSingleTermsStatusListener}
     * @return <code>1</code> is load, <code>-1</code> is error
     */
    private int getSingleTermsStatusInternal(final String termsCode, GetSingleTermsStatusListener listener) {
        // An empty termsCode answers the listener synchronously and makes no request.
        if (TextUtils.isEmpty(termsCode)) {
            com.zalvovan.Log.w(TAG, "[GET_TERMS_AGREEMENT] termsCode is empty");
            if (listener != null) {
                Pair _rs = TermsListener.Companion.getRESULT_FAILED_TERMS_CODE_EMPTY();
                // The first element of the failure pair is reduced by 5000 before it is reported
                // as the resultCode. The status is -999.
                listener.onGetSingleTermsStatus(((Integer) _rs.getFirst()).intValue() - 5000, (String) _rs.getSecond(), termsCode, -999);
            }
            return -1;
        }

        TermsOfServiceManager.Companion.getAgreement(termsCode, (result, states) -> {
            // The result is posted so the listener always runs on the main thread, whatever thread
            // getAgreement calls back on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Assumes the Kotlin pair holds an Integer code and a String message.
                    int resultCode = (Integer) result.getFirst();
                    String resultMessage = (String) result.getSecond();

                    // Any non-zero resultCode gives -999. With resultCode 0, the status is 2 when
                    // the state is unknown (null), 1 when it is agreed, and 0 when it is not
                    // agreed.
                    int status = -999;
                    if (resultCode == 0) {
                        if (states == null) {
                            status = 2;
                        } else {
                            status = states ? 1 : 0;
                        }
                    }

                    if (listener != null) {
                        listener.onGetSingleTermsStatus(resultCode, resultMessage, termsCode, status);
                    }
                }
            });
            // A Java lambda implementing a Kotlin function type must return a value, so null is
            // returned.
            return null;
        });

        return 1;
    }
}
