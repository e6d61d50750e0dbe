/*
 * Public entry point of a session layer on Android. Static createSession checks configuration and
 * starts SessionImpl; the instance methods, reached through getInstance once a session exists,
 * pass sign-in, channel, OTP, world and lifecycle calls on to SessionImpl, ChannelManager and
 * ActivityManager. Most calls log their parameters with Log.APICalled and their outcome with
 * Log.APICallback or Log.APIReturn. Each asynchronous call reads the current Activity, fails at
 * once with an "Activity is null" Result if there is none, and otherwise wraps the caller's
 * listener. The wrapper logs the result, sends failures to reportResult and runs the listener on
 * that Activity's UI thread. The static isCreateSession flag controls re-initialization,
 * getInstance and intent forwarding.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Session {

    /**
     * Log tag is the fully qualified class name, com.zalvovan.Session.
     */
    private static final String TAG = Session.class.getName();

    public static int OTP_HISTORY_PERIOD = 30;
    public static int OTP_LENGTH = 8;
    public static int OTP_LIFE_CYCLE = 180;

    public static boolean USE_CHANNEL_CONNECTION_MODIFIED = false;

    /**
     * Set to true only by initialize, after both configuration checks pass, and never cleared in
     * this class. It is volatile so that a write on one thread is seen by createSession,
     * getInstance and onNewIntent running on other threads.
     */
    private static volatile boolean isCreateSession = false;

    /**
     * Receives the outcome of the asynchronous createSession. Failures that initialize finds
     * before SessionImpl starts are delivered synchronously, on the calling thread.
     */
    public interface CreateSessionListener {
        void onComplete(Result result);
    }

    /**
     * Once a session has been created, the case depends on SessionImpl's status. Past
     * INITIALIZING, it reports success at once. During INITIALIZING, it reports an "Already API
     * called" error. At NONE, it retries the constants request through requestGmc2 instead of
     * running initialize again. Only while isCreateSession is still false does it run initialize,
     * which hands the wrapper to SessionImpl.initialize. A synchronous failure from initialize is
     * passed to the wrapper here.
     */
    public static void createSession(final Activity activity, final CreateSessionListener listener) {
        // Parameters
        final String apiCall = "void Session.createSession()";
        String parameters = "Parameters"
                + "\n" + "activity : " + activity
                + "\n" + "listener : " + listener;
        // Log resolves to a class in this package, with no import, while android.util.Log is
        // always written out in full. Each call goes to both: the API trace and a plain logcat
        // line.
        Log.APICalled(apiCall, parameters);
        android.util.Log.d(TAG, parameters);

        // Wraps the caller's listener: logs the outcome at debug level on success and error level
        // on failure, records it with Log.APICallback, then forwards it to the listener if one was
        // given. Unlike the instance methods, it does not switch to the UI thread, so the listener
        // runs on whatever thread calls the wrapper.
        CreateSessionListener temp = new CreateSessionListener() {
            @Override
            public void onComplete(Result result) {
                if (result.isSuccess()) {
                    android.util.Log.d(TAG, result.toString());
                } else {
                    android.util.Log.e(TAG, result.toString());
                }
                // Callback
                Log.APICallback(apiCall, result.toString());
                
                if (null != listener) {
                    listener.onComplete(result);
                }
            }
        };

        SessionStatus status = SessionImpl.getInstance().getStatus();
        // A positive compare result means the status is ordered after INITIALIZING. In that case
        // the caller gets a new success Result with code 0, and no second initialization runs.
        if (isCreateSession && status.compare(SessionStatus.INITIALIZING) > 0) {
            Result result = new Result(0, "Success");
            android.util.Log.w(TAG, "Already created");
            temp.onComplete(result);
            return;
        } else if (isCreateSession && status == SessionStatus.INITIALIZING) {
            // 재초기화 방지 : createSession을 이미 불렀지만 아직 진행 중일 때
            temp.onComplete(new Result(196614, -100103, "Already API called : createSession"));
            return;
        } else if (isCreateSession && status == SessionStatus.NONE) {
            // 재초기화 : createSession을 불렀지만 ZalvovanS 설정값, Constants 요청통신이 실패하여
            // Session 상태가 NONE 일 경우 지속적으로 재초기화를 유도
            android.util.Log.d(TAG, "Retry to get zalvovanS constants.");
            // The constants request is retried with the same wrapper, so its outcome reaches the
            // caller's listener. initialize is skipped because the activity registration and
            // configuration checks already passed on the first call.
            SessionImpl.getInstance().requestGmc2(temp);
            return;
        }

        // Success here only means configuration passed and SessionImpl.initialize was started.
        // This method does not call the wrapper on success; the final result comes through the
        // wrapper that SessionImpl.initialize received.
        Result result = initialize(activity, temp);
        if (!result.isSuccess()) {
            temp.onComplete(result);
        }
    }

    /**
     * Synchronous variant. Returns true if a session flag is already set, whatever SessionImpl's
     * status, or if initialize passes both configuration checks. Otherwise it logs the failure
     * message and returns false. It passes a null listener to initialize, so nothing in this
     * method waits for or receives the later outcome of SessionImpl's startup.
     */
    public static boolean createSession(Activity activity) {
        // Parameters
        final String apiCall = "boolean Session.createSession()";
        String parameters = "Parameters"
                + "\n" + "activity : " + activity;
        Log.APICalled(apiCall, parameters);
        android.util.Log.d(TAG, parameters);

        // Unlike the listener variant, this ignores SessionImpl's status. A session still at NONE
        // or INITIALIZING returns true, with no retry.
        if (isCreateSession) {
            // 이미 호출한 경우는 다시 초기화하지 않는다.
            android.util.Log.w(TAG, "Already created");
            android.util.Log.d(TAG, "return true");
        } else {
            Result result = initialize(activity, null);
            if (!result.isSuccess()) {
                android.util.Log.e(TAG, result.getMessage());
                // Return
                String returnString = result.getMessage() + " return false";
                Log.APIReturn(apiCall, returnString);
                return false;
            } else {
                Log.d(TAG, "return true");
            }
        }

        // Return
        String returnString = "return true";
        Log.APIReturn(apiCall, returnString);
        return true;
    }

    /**
     * The private constructor means the only instance is the one built by SessionHolder.
     */
    private Session() {
    }

    /**
     * Holder idiom: the JVM builds the instance the first time SessionHolder is touched, which is
     * the first getInstance call after isCreateSession becomes true. Class initialization
     * guarantees this happens once, even with concurrent callers.
     */
    private static class SessionHolder {
        final static Session instance = new Session();
    }

    /**
     * Logs an error and returns null until a createSession call has passed initialize's
     * configuration checks. Callers must create the session first, or null-check, before using any
     * instance method.
     */
    public static Session getInstance() {
        if (isCreateSession) {
            return SessionHolder.instance;
        } else {
            Log.e(TAG, "Session has not been created yet. call API. boolean createSession(Activity activity)");
            return null;
        }
    }

    /**
     * Registers the activity, loads plugins, runs the configuration steps, then checks
     * configuration and channel setup. It returns a failure Result with detail code -100003,
     * -100101 or -100102. Otherwise it returns code 0 "Success" once SessionImpl.initialize has
     * been started with the given listener, which may be null.
     */
    private static Result initialize(Activity activity, CreateSessionListener listener) {
        // Checked before anything is registered, so a null activity leaves ActivityManager and
        // isCreateSession untouched.
        if (null == activity) {
            return new Result(196610, -100003, "Activity is null. init fail");
        }

        // The activity is registered before plugin loading and configuration, so those steps run
        // with an activity already held by ActivityManager.
        ActivityManager.getInstance().setActivity(activity);
        com.zalvovan.core.ClassLoader.getInstance().loadPlugin(activity);

        // 기본 설정 작업 ( nmconfiguration.xml )
        ConfigurationImpl configMgr = ConfigurationImpl.getInstance();
        // XML values load first. The later steps (turning logging off for the real zone, the
        // default language, dynamic configuration) run on top of them, and checkConfiguration
        // checks the combined result only after all of them.
        configMgr.initWithXml();
        // 실제 서비스에서는 로그가 중단될 수 있도록 처리한다.
        configMgr.disableUseLogIfRealZone();
        // 앱에서 별도로 설정해주지 않았을 경우 자동으로 해당 폰의 언어 설정
        configMgr.setDefaultLanguage();
        configMgr.checkDynamicConfiguration();
        configMgr.print();

        ChannelManager channelMgr = ChannelManager.getInstance();
        channelMgr.print();

        // 설정이 완료 된 이후 최종 체크
        if (!configMgr.checkConfiguration()) {
            // Registration is undone on failure, so later API calls find no activity and take
            // their "Activity is null" path.
            ActivityManager.getInstance().setActivity(null);
            return new Result(196610, -100101,
                    "Configuration setting is fail. Check nmconfiguration.xml");
        }

        // check Channel configuration setting
        if (!channelMgr.checkConfiguration()) {
            ActivityManager.getInstance().setActivity(null);
            return new Result(196610, -100102,
                    "Channel Configuration setting is fail");
        }

        // The flag is set before SessionImpl.initialize runs. So getInstance already returns the
        // instance for any code run during that call, and a repeated createSession takes the
        // status-based branches instead of initializing again.
        isCreateSession = true;

        // init
        SessionImpl.getInstance().initialize(listener);

        return new Result(0, "Success");
    }

    /**
     * Value object for one channel connection choice. connectToChannel delivers a list of these,
     * and selectChannelConnectOption accepts one. Fields are fixed at construction and have only
     * getters.
     */
    public static class ChannelConnectOption {
        private ChannelConnectOptionType type;
        private String playerID;
        private String channelName;
        private String channelID;
        private String region;

        public ChannelConnectOption(ChannelConnectOptionType type, String playerID, String channelName, String channelID, String region) {
            this.type = type;
            this.playerID = playerID;
            this.channelName = channelName;
            this.channelID = channelID;
            this.region = region;
        }

        public String getChannelID() {
            return this.channelID;
        }

        public String getChannelName() {
            return this.channelName;
        }

        public String getPlayerID() {
            return this.playerID;
        }

        public String getRegion() {
            return this.region;
        }

        public ChannelConnectOptionType getType() {
            return this.type;
        }

        @Override
        public String toString() {
            // type.getName() is called, so toString needs a non-null type. The string fields print
            // as "null" when unset.
            return "ChannelConnectOption{" +
                    "Type=" + this.type.getName() +
                    ", PlayerID=" + this.playerID +
                    ", Channel=" + this.channelName +
                    ", ChannelID=" + this.channelID +
                    ", Region=" + this.region +
                    '}';
        }
    }

    /**
     * Each constant carries an integer code, returned by getValue, and a name equal to the
     * constant's own name, returned by getName and printed by ChannelConnectOption.toString.
     */
    public enum ChannelConnectOptionType {
        Cancel(0, "Cancel"),
        LoadChannelConnection(2, "LoadChannelConnection"),
        CreateChannelConnection(3, "CreateChannelConnection");

        private int value;
        private String optionName;

        ChannelConnectOptionType(int value, String optionName) {
            this.value = value;
            this.optionName = optionName;
        }

        public String getName() {
            return this.optionName;
        }

        public int getValue() {
            return this.value;
        }
    }

    public interface ConnectToChannelListener {
        void onConnect(Result result, List<ChannelConnectOption> channelConnectOptionList);
    }

    /**
     * Passes channelName to ChannelManager.connectToChannel. The listener gets the Result and a
     * list of ChannelConnectOption values, the same type selectChannelConnectOption accepts.
     */
    public void connectToChannel(final String channelName, final ConnectToChannelListener listener) {
        // Parameters
        final String apiCall = "void Session.connectToChannel()";
        String parameters = "Parameters"
                + "\n" + "channel : " + channelName
                + "\n" + "listener : " + listener;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        // The activity is read once here and captured by the wrapper. Callbacks are posted to this
        // activity's UI thread even if setActivity replaces it before ChannelManager answers.
        final Activity activity = ActivityManager.getInstance().getActivity();

        // activity 처리 체크
        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -102003, "Activity is null");
            // The failure path calls the listener directly on the calling thread with an empty,
            // non-null list, so listeners can iterate it without a null check.
            ArrayList<ChannelConnectOption> channelConnectOptionList = new ArrayList<ChannelConnectOption>();

            // Callback
            String callback = result + "\n" + "channel : " + channelName;
            Log.d(TAG, "connectToChannel_callback " + callback);
            Log.APICallback(apiCall, callback);
            reportResult("connectToChannel", result);

            if (null != listener) {
                listener.onConnect(result, channelConnectOptionList);
            }
            return;
        }

        // Set listener
        final ConnectToChannelListener temp = new ConnectToChannelListener() {
            @Override
            public void onConnect(final Result result, final List<ChannelConnectOption> channelConnectOptionList) {
                // Callback
                String callback = channelName + "\n" + result + "\n" + "channelConnectOptionList : " + channelConnectOptionList;
                Log.d(TAG, "connectToChannel_callback " + callback);
                Log.APICallback(apiCall, callback);
                reportResult("connectToChannel", result);

                if (null != listener) {
                    // runOnUiThread runs the listener at once if the wrapper is already on the UI
                    // thread, and posts it to the main thread otherwise. The logging and
                    // reportResult above run on whichever thread ChannelManager calls back on.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnect(result, channelConnectOptionList);
                        }
                    });
                }
            }
        };

        ChannelManager.getInstance().connectToChannel(channelName, temp);
    }

    public interface CopyPlayerIDWithOTPListener {
        void onCopy(Result result, RestrictOTPInput restrictOTPInput);
    }

    /**
     * Same check-and-wrap flow as connectToChannel, passing the password to
     * SessionImpl.copyPlayerIDWithOTP. The listener also receives a RestrictOTPInput with a fail
     * count and a retry time.
     */
    public void copyPlayerIDWithOTP(String password, final CopyPlayerIDWithOTPListener listener) {
        // Parameters
        final String apiCall = "void Session.copyPlayerIDWithOTP()";
        String parameters = "Parameters"
                + "\n" + "OTP : " + password
                + ", listener : " + listener;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        SessionImpl session = SessionImpl.getInstance();

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -108003, "Activity is null");

            // Callback
            String callback = result.toString();
            Log.d(TAG, "copyPlayerIDWithOTP_callback " + callback);
            Log.APICallback(apiCall, callback);
            reportResult("copyPlayerIDWithOTP", result);

            if (null != listener) {
                // The failure path supplies a default RestrictOTPInput (failCount 0, empty
                // retryDateTime) rather than null.
                listener.onCopy(result, new RestrictOTPInput());
            }
            return;
        }

        // Set listener
        final CopyPlayerIDWithOTPListener temp = new CopyPlayerIDWithOTPListener() {
            @Override
            public void onCopy(final Result result, final RestrictOTPInput restrictOTPInput) {
                // Callback
                String callback = result + " RestrictOTPInput : " + restrictOTPInput;
                // Only the result goes to the debug log; Log.APICallback gets the full string,
                // including the RestrictOTPInput.
                Log.d(TAG, "copyPlayerIDWithOTP_callback " + result);
                Log.APICallback(apiCall, callback);
                reportResult("copyPlayerIDWithOTP", result);

                if (null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCopy(result, restrictOTPInput);
                        }
                    });
                }
            }
        };

        session.copyPlayerIDWithOTP(password, temp);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }

    /**
     * Check-and-wrap flow that passes channelName to ChannelManager.disconnectFromChannel. The
     * listener receives only a Result.
     */
    public void disconnectFromChannel(final String channelName, final DisconnectFromChannelListener listener) {
        // Parameters
        final String apiCall = "void Session.disconnectFromChannel()";
        String parameters = "Parameters"
                + "\n" + "channel : " + channelName
                + "\n" + "listener : " + listener;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -104003, "Activity is null");

            // Callback
            String callback = result.toString();
            Log.d(TAG, "disconnectFromChannel_callback " + channelName + ", " + callback);
            Log.APICallback(apiCall, callback);
            reportResult("disconnectFromChannel", result);

            if (null != listener) {
                listener.onDisconnect(result);
            }
            return;
        }

        // Set listener
        final DisconnectFromChannelListener temp = new DisconnectFromChannelListener() {
            @Override
            public void onDisconnect(final Result result) {
                // Callback
                String callback = channelName + ", " + result;
                Log.d(TAG, "disconnectFromChannel_callback " + callback);
                Log.APICallback(apiCall, callback);
                reportResult("disconnectFromChannel", result);

                if (null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDisconnect(result);
                        }
                    });
                }
            }
        };

        ChannelManager.getInstance().disconnectFromChannel(channelName, temp);
    }

    /**
     * Synchronous lookup through ChannelManager. The value is logged and returned unchanged, with
     * no activity check, so it runs whether or not an activity is set.
     */
    public String getChannelID(String channelName) {
        // Parameters
        final String apiCall = "String Session.getChannelID()";
        String parameters = "Parameters"
                + "\n" + "channel : " + channelName;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        String channelID = ChannelManager.getInstance().getChannelID(channelName);

        // Return
        String returnString = "channelID : " + channelID;
        Log.d(TAG, returnString);
        Log.APIReturn(apiCall, returnString);
        return channelID;
    }

    /**
     * Returns SessionImpl's Cipher for the given type; the only side effect is logging. Like the
     * getters that follow, it checks neither the activity nor the session flag.
     */
    public Cipher getCipherData(CipherType cipherType) {
        // Parameters
        final String apiCall = "Cipher Session.getCipherData()";
        String parameters = "Parameters"
                + "\n" + "cipherType : " + cipherType;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        Cipher cipher = SessionImpl.getInstance().getCipherData(cipherType);

        // Return
        String returnString = "cipher : " + cipher;
        Log.d(TAG, returnString);
        Log.APIReturn(apiCall, returnString);
        return cipher;
    }

    /**
     * Like the other synchronous getters below, this logs the call with null parameters, then the
     * value, and returns exactly what SessionImpl reports.
     */
    public String getConnectedChannelsByAuthServer() {
        // Parameters
        final String apiCall = "String Session.getConnectedChannelsByAuthServer()";
        Log.APICalled(apiCall, null);

        String connectedChannelsByAuthServer = SessionImpl.getInstance().getConnectedChannelsByAuthServer();

        // Return
        String returnString = "connectedChannelsByAuthServer : " + connectedChannelsByAuthServer;
        Log.d(TAG, returnString);
        Log.APIReturn(apiCall, returnString);
        return connectedChannelsByAuthServer;
    }

    public String getCountryCode() {
        // Parameters
        final String apiCall = "String Session.getCountryCode()";
        Log.APICalled(apiCall, null);

        String countryCode = SessionImpl.getInstance().getCountryCode();

        // Return
        String returnString = "countryCode : " + countryCode;
        Log.d(TAG, returnString);
        Log.APIReturn(apiCall, returnString);
        return countryCode;
    }

    public String getGameToken() {
        // Parameters
        final String apiCall = "String Session.getGameToken()";
        Log.APICalled(apiCall, null);

        String gameToken = SessionImpl.getInstance().getGameToken();

        // Return
        String returnString = "gameToken : " + gameToken;
        Log.d(TAG, returnString);
        Log.APIReturn(apiCall, returnString);
        return gameToken;
    }

    /**
     * The public name getIPAddress maps to SessionImpl.getClientIP.
     */
    public String getIPAddress() {
        // Parameters
        final String apiCall = "String Session.getIPAddress()";
        Log.APICalled(apiCall, null);

        String ipAddress = SessionImpl.getInstance().getClientIP();

        // Return
        String returnString = "IP address : " + ipAddress;
        Log.d(TAG, returnString);
        Log.APIReturn(apiCall, returnString);
        return ipAddress;
    }

    public String getJoinedCountryCode() {
        // Parameters
        final String apiCall = "String Session.getJoinedCountryCode()";
        Log.APICalled(apiCall, null);

        String joinedCountryCode = SessionImpl.getInstance().getJoinedCountryCode();

        // Return
        String returnString = "JoinedCountryCode : " + joinedCountryCode;
        Log.d(TAG, returnString);
        Log.APIReturn(apiCall, returnString);
        return joinedCountryCode;
    }

    public String getPlayerID() {
        // Parameters
        final String apiCall = "String session.getPlayerID()";
        Log.APICalled(apiCall, null);

        String playerID = SessionImpl.getInstance().getPlayerID();

        // Return
        String returnString = "playerID : " + playerID;
        Log.d(TAG, returnString);
        Log.APIReturn(apiCall, returnString);
        return playerID;
    }

    public String getRegion() {
        // Parameters
        final String apiCall = "String Session.getRegion()";
        Log.APICalled(apiCall, null);

        String region = SessionImpl.getInstance().getRegion();

        // Return
        String returnString = "region : " + region;
        Log.d(TAG, returnString);
        Log.APIReturn(apiCall, returnString);
        return region;
    }

    public String getWorld() {
        // Parameters
        final String apiCall = "String Session.getWorld()";
        Log.APICalled(apiCall, null);

        String world = SessionImpl.getInstance().getWorld();

        // Return
        String returnString = "world : " + world;
        Log.d(TAG, returnString);
        Log.APIReturn(apiCall, returnString);
        return world;
    }

    /**
     * Mutable record of one OTP authentication entry. creationDate is kept as the string supplied,
     * with no parsing.
     */
    public static class OTPAuthenticationHistory {
        private String gameCode;
        private String playerID;
        private String creationDate;

        public OTPAuthenticationHistory(String gameCode, String playerID, String creationDate) {
            this.gameCode = gameCode;
            this.playerID = playerID;
            this.creationDate = creationDate;
        }

        public String getCreationDate() {
            return this.creationDate;
        }

        public String getGameCode() {
            return this.gameCode;
        }

        public String getPlayerID() {
            return this.playerID;
        }

        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }

        public void setGameCode(String gameCode) {
            this.gameCode = gameCode;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        @Override
        public String toString() {
            return "OTPAuthenticationHistory{" +
                    "GameCode=" + this.gameCode +
                    ", PlayerID=" + this.playerID +
                    ", CreationDate=" + this.creationDate +
                    '}';
        }
    }

    /**
     * Mutable OTP record delivered to RequestOTPInfoListener together with a RestrictOTPInput.
     */
    public static class OTPInfo {
        private String OTP;
        private String playerID;
        private String region;
        private List<OTPAuthenticationHistory> OTPAuthenticationHistoryList;

        /**
         * The no-argument form fills every field with an empty string or an empty list, so the
         * failure path of requestOTPInfo passes a value with no null fields.
         */
        public OTPInfo() {
            this.OTP = new String();
            this.playerID = new String();
            this.region = new String();
            this.OTPAuthenticationHistoryList = new ArrayList<OTPAuthenticationHistory>();
        }

        /**
         * Stores the list reference as given, so later changes to the caller's list show through
         * getOTPAuthenticationHistoryList, which also returns the stored reference.
         */
        public OTPInfo(String OTP, String playerID, String region, List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
            this.OTP = OTP;
            this.playerID = playerID;
            this.region = region;
            this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
        }

        public String getOTP() {
            return this.OTP;
        }

        public List<OTPAuthenticationHistory> getOTPAuthenticationHistoryList() {
            return this.OTPAuthenticationHistoryList;
        }

        public String getPlayerID() {
            return this.playerID;
        }

        public String getRegion() {
            return this.region;
        }

        public void setOTP(String OTP) {
            this.OTP = OTP;
        }

        public void setOTPAuthenticationHistoryList(List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
            this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        @Override
        public String toString() {
            return "OTPInfo{" +
                    "OTP=" + this.OTP +
                    ", PlayerID=" + this.playerID +
                    ", Region=" + this.region +
                    ", OTPAuthenticationHistoryList=" + this.OTPAuthenticationHistoryList +
                    '}';
        }
    }

    /**
     * OTP entry limits returned by copyPlayerIDWithOTP and requestOTPInfo. The fields are
     * package-private, so other classes in com.zalvovan can read and write them without the
     * accessors.
     */
    public static class RestrictOTPInput {
        int failCount;
        String retryDateTime;

        /**
         * Default used on failure paths: zero failures and an empty retry time.
         */
        public RestrictOTPInput() {
            this.failCount = 0;
            this.retryDateTime = new String();
        }

        public RestrictOTPInput(int failCount, String retryDateTime) {
            this.failCount = failCount;
            this.retryDateTime = retryDateTime;
        }

        public int getFailCount() {
            return this.failCount;
        }

        public String getRetryDateTime() {
            return this.retryDateTime;
        }

        public void setFailCount(int failCount) {
            this.failCount = failCount;
        }

        public void setRetryDateTime(String retryDateTime) {
            this.retryDateTime = retryDateTime;
        }

        @Override
        public String toString() {
            return "RestrictOTPInput{" +
                    "FailCount=" + this.failCount +
                    ", RetryDateTime=" + this.retryDateTime +
                    '}';
        }
    }

    /**
     * Receives the issued OTP string and its authentication history.
     */
    public interface IssueOTPListener {
        void onIssue(Result result, String OTP, List<OTPAuthenticationHistory> OTPAuthenticationHistoryList);
    }

    /**
     * Check-and-wrap flow delegating to SessionImpl.issueOTP.
     */
    public void issueOTP(final IssueOTPListener listener) {
        // Parameters
        final String apiCall = "void Session.issueOTP()";
        String parameters = "Parameters"
                + "\n" + "listener : " + listener;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        SessionImpl session = SessionImpl.getInstance();

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -106003, "Activity is null");

            // Callback
            String callback = result.toString();
            Log.d(TAG, "issueOTP_callback " + callback);
            Log.APICallback(apiCall, callback);
            reportResult("issueOTP", result);

            if (null != listener) {
                // The failure path passes an empty string and an empty list, so neither argument
                // is null.
                listener.onIssue(result, new String(), new ArrayList<OTPAuthenticationHistory>());
            }
            return;
        }

        // Set listener
        final IssueOTPListener temp = new IssueOTPListener() {
            @Override
            public void onIssue(final Result result, final String OTP, final List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
                // Callback
                String callback = result + " OTP : " + OTP + ", OTPAuthenticationHistoryList : " + OTPAuthenticationHistoryList;
                Log.d(TAG, "issueOTP_callback " + callback);
                Log.APICallback(apiCall, callback);
                reportResult("issueOTP", result);

                if (null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIssue(result, OTP, OTPAuthenticationHistoryList);
                        }
                    });
                }
            }
        };

        session.issueOTP(temp);
    }

    /**
     * This and the lifecycle hooks below pass the host activity's callbacks to ActivityManager,
     * after logging. As instance methods, they are reached only through a non-null getInstance.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Parameters
        final String apiCall = "void Session.onActivityResult()";
        String parameters = "Parameters"
                + "\n" + "requestCode : " + requestCode
                + "\n" + "resultCode : " + resultCode
                + "\n" + "data : " + data;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        ActivityManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Parameters
        final String apiCall = "void Session.onConfigurationChanged()";
        String parameters = "Parameters"
                + "\n" + "newConfig : " + newConfig;
        Log.APICalled(apiCall, parameters);

        ActivityManager.getInstance().onConfigurationChanged(newConfig);
    }

    /**
     * Static, so it works before any session exists. It rebroadcasts the activity's launching
     * intent and logs it. With a null activity, nothing is broadcast and the call is logged with
     * null parameters.
     */
    public static void onCreated(Activity activity) {
        // Parameters
        final String apiCall = "void Session.onCreated()";
        String parameters = null;
        if (null != activity) {
            Intent intent = activity.getIntent();
            passIntentByBroadcast(activity, intent);

            parameters = "Parameters"
                    + "\n" + "newConfig : " + intent;
        }
        Log.APICalled(apiCall, parameters);
    }

    public void onDestroy() {
        // Parameters
        final String apiCall = "void Session.onDestroy()";
        Log.APICalled(apiCall, null);

        ActivityManager.getInstance().onDestroy();
    }

    /**
     * The broadcast is sent whether or not a session exists. ActivityManager gets the intent only
     * once isCreateSession is true, so intents that arrive before createSession succeeds are not
     * passed to it.
     */
    public static void onNewIntent(Context context, Intent intent) {
        // Parameters
        final String apiCall = "void Session.onNewIntent()";
        String parameters = "Parameters"
                + "\n" + "newConfig : " + intent;
        Log.APICalled(apiCall, parameters);

        passIntentByBroadcast(context, intent);

        if (isCreateSession) {
            ActivityManager.getInstance().onNewIntent(intent);
        }
    }

    /**
     * Re-sends an incoming intent's action and extras as a new broadcast limited to this app's
     * package. It returns without sending if the context or intent is null, the intent has no
     * action, or it has no extras. Only the action and extras are carried over; the data, flags
     * and component of the original are not.
     */
    private static void passIntentByBroadcast(Context ctx, Intent newIntent) {
        if (null == ctx || null == newIntent) {
            return;
        }

        String action = newIntent.getAction();
        if (null == action) {
            return;
        }

        Bundle bundle = newIntent.getExtras();
        if (null == bundle) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(action);
        // setPackage limits delivery to receivers inside the app's own package.
        intent.setPackage(ctx.getPackageName());
        intent.putExtras(bundle);
        // broadcastSenderName is the method name at index 3 of the current stack trace. Which
        // frame that is depends on how the runtime orders its trace; with fewer than four frames
        // it is "unknown".
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String methodName = stackTraceElements.length >= 4 ? stackTraceElements[3].getMethodName() : "unknown";
        intent.putExtra("broadcastSenderName", methodName);

        // Sent through the application context rather than ctx itself.
        ctx.getApplicationContext().sendBroadcast(intent);
    }

    public void onPause() {
        // Parameters
        final String apiCall = "void Session.onPause()";
        Log.APICalled(apiCall, null);

        ActivityManager.getInstance().onPause();
    }

    /**
     * Builds the log line by appending each permission and each grant code with no separator. For
     * example, permissions {"a","b"} and grantResults {0,-1} become "ab" and "0-1". A null array
     * adds nothing after its label. The arrays themselves are passed on unchanged.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Parameters
        final String apiCall = "void Session.onRequestPermissionsResult()";
        StringBuilder sb = new StringBuilder();
        sb.append("Parameters");
        sb.append("\n" + "requestCode : ").append(requestCode);
        sb.append(", permissions : ");
        if (permissions != null) {
            for (String elem : permissions) {
                sb.append(elem);
            }
        }
        sb.append(", grantResults : ");
        if (grantResults != null) {
            for (int elem : grantResults) {
                sb.append(elem);
            }
        }
        String parameters = sb.toString();
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        ActivityManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        // Parameters
        final String apiCall = "void Session.onResume()";
        Log.APICalled(apiCall, null);

        ActivityManager.getInstance().onResume();
    }

    public void onStop() {
        // Parameters
        final String apiCall = "void Session.onStop()";
        Log.APICalled(apiCall, null);

        ActivityManager.getInstance().onStop();
    }

    /**
     * Forwards to SessionImpl.removeWorld after logging; setWorld below sets the value in the same
     * way.
     */
    public void removeWorld() {
        // Parameters
        final String apiCall = "void Session.removeWorld()";
        Log.APICalled(apiCall, null);

        SessionImpl.getInstance().removeWorld();
    }

    public interface RequestOTPInfoListener {
        void onReceived(Result result, OTPInfo otpInfo, RestrictOTPInput restrictOTPInput);
    }

    /**
     * Check-and-wrap flow that passes the password to SessionImpl.requestOTPInfo. The listener
     * receives an OTPInfo and a RestrictOTPInput.
     */
    public void requestOTPInfo(String password, final RequestOTPInfoListener listener) {
        // Parameters
        final String apiCall = "void Session.requestOTPInfo()";
        String parameters = "Parameters"
                + "\n" + "OTP : " + password
                + ", listener : " + listener;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        SessionImpl session = SessionImpl.getInstance();

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -107003, "Activity is null");

            // Callback
            String callback = result.toString();
            Log.d(TAG, "requestOTP_callback " + callback);
            Log.APICallback(apiCall, callback);
            reportResult("requestOTPInfo", result);

            if (null != listener) {
                // The failure path passes an empty OTPInfo and a default RestrictOTPInput, never
                // null.
                listener.onReceived(result, new OTPInfo(), new RestrictOTPInput());
            }
            return;
        }

        // Set listener
        final RequestOTPInfoListener temp = new RequestOTPInfoListener() {
            @Override
            public void onReceived(final Result result, final OTPInfo OTPInfo, final RestrictOTPInput restrictOTPInput) {
                // Callback
                String callback = result + " OTPInfo : " + OTPInfo + " RestrictOTPInput : " + restrictOTPInput;
                Log.d(TAG, "requestOTPInfo_callback " + callback);
                Log.APICallback(apiCall, callback);
                reportResult("requestOTPInfo", result);

                if (null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, OTPInfo, restrictOTPInput);
                        }
                    });
                }
            }
        };

        session.requestOTPInfo(password, temp);
    }

    /**
     * Forwards to SessionImpl.resetSession. isCreateSession is not changed here, so getInstance
     * keeps returning the instance afterwards.
     */
    public void resetSession() {
        // Parameters
        final String apiCall = "void Session.resetSession()";
        Log.APICalled(apiCall, null);

        SessionImpl.getInstance().resetSession();
    }

    public interface SelectChannelConnectOptionListener {
        void onSelect(Result result);
    }

    /**
     * Check-and-wrap flow delegating to ChannelManager.selectChannelConnectOption, usually with an
     * option taken from connectToChannel's list.
     */
    public void selectChannelConnectOption(ChannelConnectOption option, final SelectChannelConnectOptionListener listener) {
        // Parameters
        final String apiCall = "void Session.selectChannelConnectOption()";
        String parameters = "Parameters"
                + "\n" + "option : " + option
                + "\n" + "listener : " + listener;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -103003, "Activity is null");

            // Callback
            String callback = result.toString();
            Log.d(TAG, "selectChannelConnectOption_callback " + callback);
            Log.APICallback(apiCall, callback);
            reportResult("selectChannelConnectOption", result);

            if (null != listener) {
                listener.onSelect(result);
            }
            return;
        }

        // Set listener
        final SelectChannelConnectOptionListener temp = new SelectChannelConnectOptionListener() {
            @Override
            public void onSelect(final Result result) {
                // Callback
                String callback = result.toString();
                Log.d(TAG, "selectChannelConnectOption_callback " + callback);
                Log.APICallback(apiCall, callback);
                reportResult("selectChannelConnectOption", result);

                if (null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSelect(result);
                        }
                    });
                }
            }
        };

        // A null option gives a null channel name, and both are passed on. The nested class's
        // private field can be read directly because it belongs to this class.
        String channel = null;
        if (null != option) {
            channel = option.channelName;
        }
        ChannelManager.getInstance().selectChannelConnectOption(channel, option, temp);
    }

    /**
     * Replaces the activity held by ActivityManager. Later asynchronous calls read the new one,
     * but wrappers already created keep the activity they captured.
     */
    public void setActivity(Activity activity) {
        // Parameters
        final String apiCall = "void Session.setActivity()";
        String parameters = "Parameters"
                + "\n" + "activity : " + activity;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);
        ActivityManager.getInstance().setActivity(activity);
    }

    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channel);
    }

    /**
     * Registers a long-lived wrapper with ChannelManager rather than starting a request. Every
     * sign-in event it later receives is logged, reported, and posted to the activity that was
     * current when this method ran.
     */
    public void setChannelSignInListener(final ChannelSignInListener listener) {
        // Parameters
        final String apiCall = "void Session.setChannelSignInListener()";
        String parameters = "Parameters"
                + "\n" + "listener : " + listener;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -116003, "Activity is null");

            // Callback
            String callback = result + "\n" + "channel : " + (String) null;
            Log.d(TAG, "setChannelSignInListener_callback " + callback);
            Log.APICallback(apiCall, callback);
            reportResult("setChannelSignInListener", result);

            if (null != listener) {
                // The failure path reports a null channel name, and this call registers nothing
                // with ChannelManager.
                listener.onChannelSignIn(result, null);
            }
            return;
        }

        // Set listener
        final ChannelSignInListener temp = new ChannelSignInListener() {
            @Override
            public void onChannelSignIn(final Result result, final String channelName) {
                // Callback
                String callback = result + "\n" + "channel : " + channelName;
                Log.d(TAG, "setChannelSignInListener_callback " + callback);
                Log.APICallback(apiCall, callback);
                reportResult("setChannelSignInListener", result);

                if (null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChannelSignIn(result, channelName);
                        }
                    });
                }
            }
        };

        ChannelManager.getInstance().setChannelSignInListener(temp);
    }

    public void setWorld(String worldID) {
        // Parameters
        final String apiCall = "void Session.setWorld()";
        String parameters = "Parameters"
                + "\n" + "worldID : " + worldID;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        SessionImpl.getInstance().setWorld(worldID);
    }

    public interface SignInListener {
        void onSignIn(Result result);
    }

    /**
     * Check-and-wrap flow delegating to SessionImpl.signIn, passing false as its second argument.
     */
    public void signIn(final SignInListener listener) {
        // Parameters
        final String apiCall = "void Session.signIn()";
        String parameters = "Parameters"
                + "\n" + "listener : " + listener;
        Log.APICalled(apiCall, parameters);
        Log.d(TAG, parameters);

        final Activity activity = ActivityManager.getInstance().getActivity();

        // activity 처리 체크
        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -101003, "Activity is null");

            // Callback
            String callback = result.toString();
            Log.d(TAG, "signIn_callback " + callback);
            Log.APICallback(apiCall, callback);
            reportResult("signIn", result);

            if (null != listener) {
                listener.onSignIn(result);
            }
            return;
        }

        // Set listener
        final SignInListener temp = new SignInListener() {
            @Override
            public void onSignIn(final Result result) {
                // Callback
                String callback = result.toString();
                Log.d(TAG, "signIn_callback " + callback);
                Log.APICallback(apiCall, callback);
                reportResult("signIn", result);

                if (null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSignIn(result);
                        }
                    });
                }
            }
        };

        SessionImpl.getInstance().signIn(temp, false);
    }

    /**
     * Sends failed results to an optional crash reporter by reflection. It returns early for an
     * empty api name, a null result, a success, or detail code -102102 or -102101.
     */
    private static void reportResult(String api, Result result) {
        if (TextUtils.isEmpty(api)) {
            return;
        }
        if (result == null) {
            return;
        }
        if (result.isSuccess()) {
            return;
        }
        // these detail codes are not reported
        if (result.getDetailCode() == -102102 || result.getDetailCode() == -102101) {
            return;
        }

        // net.zalvovan.crash 의 CrashReporter.reportPlatformLog 호출
        // CrashReporter 클래스가 있으면 api 호출, 없으면 Exception 발생
        try {
            // Finding the class by name means this code runs without that module present. If the
            // class or the reportPlatformLog(String, String, int, String) method is missing, or
            // the call itself throws, the exception is swallowed and nothing is reported.
            Class<?> clazz = Class.forName("net.zalvovan.crash.CrashReporter");
            Method method = clazz.getDeclaredMethod("reportPlatformLog",
                    String.class, String.class, int.class, String.class);
            // The null receiver treats reportPlatformLog as a static method; the int detail code
            // is boxed for invoke and unboxed to match the int parameter.
            method.invoke(null,
                    api, result.getDomain(), result.getDetailCode(), result.getMessage());
        } catch (Exception e) {
            // nothing to do.
        }
    }

}
