/*
 * Provides static entry points for push notifications: remote sends, per-player and per-world
 * allow settings, local notification scheduling and cancelling, and per-ID local-push usage flags.
 * Every public method records the call through Log.APICalled and reads the current Activity from
 * ActivityManager; some also read the game token or player ID from SessionImpl. Input is then
 * validated and the work is delegated to the PushImpl singleton. For asynchronous calls, the
 * caller's listener is wrapped in one that logs the Result, passes failures to reportResult and
 * posts the callback to the UI thread through the Activity. Local-notification calls return their
 * outcome directly and pick a JobScheduler-based or older PushImpl call by API level.
 */
package com.zalvovan;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members and caches nothing about the session. The Activity, game token and
 * player ID are read fresh on each call, so a call always works against whatever ActivityManager
 * and SessionImpl hold at that moment.
 */
@Deprecated
public class Push {

    /**
     * Returned by setLocalNotification from each of its validation failures. It is also the
     * starting value of that method's result before PushImpl assigns the real one.
     */
    static final int SET_LOCAL_NOTIFICATION_FAIL = -1;

    /**
     * Allow states exchanged with PushImpl for the notice, game and night categories.
     * getAllowPushNotification reports OFF for all three when it cannot proceed for lack of an
     * Activity.
     */
    public enum AllowPushNotification {
        NONE,
        ON,
        OFF,
        AllowPushNotification
    }

    /**
     * Pairs a local notification ID with its enabled flag; getUseLocalPushNotificationList
     * delivers lists of these. The no-argument constructor yields ID 0 with use enabled, and the
     * ID checks elsewhere in this class reject 0.
     */
    public static class UsePush {
        private int notificationID;
        private boolean isUse;

        public UsePush() {
            this.notificationID = 0;
            this.isUse = true;
        }

        public UsePush(int notificationID, boolean isUse) {
            this.notificationID = notificationID;
            this.isUse = isUse;
        }

        public int getNotificationID() {
            return notificationID;
        }

        public boolean isUse() {
            return isUse;
        }

        public void setNotificationID(int notificationID) {
            this.notificationID = notificationID;
        }

        public void setUse(boolean use) {
            isUse = use;
        }

        @Override
        public String toString() {
            // Produces text such as UsePush{notificationID=3, isUse=true}, which is what appears
            // when a list of these is concatenated into a log line.
            StringBuffer sb = new StringBuffer();
            sb.append("UsePush{");
            sb.append("notificationID=").append(notificationID).append(", ");
            sb.append("isUse=").append(isUse);
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Per-world bundle of the same three allow states that setAllowPushNotification sends for the
     * player. Lists of these are sent by setWorldsAllowPushNotification and received by
     * getWorldsAllowPushNotification.
     */
    public static class WorldAllowPushNotification {
        private String worldID;
        private AllowPushNotification notice;
        private AllowPushNotification game;
        private AllowPushNotification nightNotice;

        public WorldAllowPushNotification(String worldID, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
            this.worldID = worldID;
            this.notice = notice;
            this.game = game;
            this.nightNotice = nightNotice;
        }

        public AllowPushNotification getGame() {
            return game;
        }

        public AllowPushNotification getNightNotice() {
            return nightNotice;
        }

        public AllowPushNotification getNotice() {
            return notice;
        }

        public String getWorldID() {
            return worldID;
        }

        public void setGame(AllowPushNotification game) {
            this.game = game;
        }

        public void setNightNotice(AllowPushNotification nightNotice) {
            this.nightNotice = nightNotice;
        }

        public void setNotice(AllowPushNotification notice) {
            this.notice = notice;
        }

        public void setWorldID(String worldID) {
            this.worldID = worldID;
        }

        @Override
        public String toString() {
            // Calls name() on each enum field, so notice, game and nightNotice must all be
            // non-null when this runs. Example output: WorldAllowPushNotification{worldID=w1,
            // notice=ON, game=OFF, nightNotice=NONE}.
            StringBuffer sb = new StringBuffer();
            sb.append("WorldAllowPushNotification{");
            sb.append("worldID=").append(worldID).append(", ");
            sb.append("notice=").append(notice.name()).append(", ");
            sb.append("game=").append(game.name()).append(", ");
            sb.append("nightNotice=").append(nightNotice.name());
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Callback for both sendPushNotification overloads. The Result's domain, detail code and
     * message are what reportResult forwards when the send fails.
     */
    public interface SendPushNotificationListener {
        void onSend(Result result);
    }

    /**
     * Implemented both by the caller and by the internal wrapper in setAllowPushNotification that
     * logs, reports and then re-posts to the caller's instance.
     */
    public interface SetAllowPushNotificationListener {
        void onSet(Result result);
    }

    /**
     * When the request is rejected before delegation, the three values are all OFF. Otherwise they
     * are exactly what PushImpl reports.
     */
    public interface GetAllowPushNotificationListener {
        void onGet(Result result, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice);
    }

    public interface SetWorldsAllowPushNotificationListener {
        void onSet(Result result);
    }

    /**
     * The list is null when no Activity is available. Otherwise it is passed through unchanged
     * from PushImpl.
     */
    public interface GetWorldsAllowPushNotificationListener {
        void onGet(Result result, List<WorldAllowPushNotification> worldAllowPushNotificationList);
    }

    /**
     * Used by setUseLocalPushNotification, both for the caller's listener and for the wrapper
     * given to PushImpl.
     */
    public interface SetUsePushNotificationListener {
        void onSet(Result result);
    }

    public interface GetUsePushNotificationListener {
        void onGet(Result result, boolean isUse);
    }

    /**
     * Receives an empty list, not null, when no Activity is available. Otherwise it receives
     * PushImpl's list unchanged.
     */
    public interface GetUsePushNotificationListListener {
        void onGet(Result result, List<UsePush> usePushList);
    }

    /**
     * Resolves to com.zalvovan.Push and is the tag for every debug and error log line in this
     * class.
     */
    private static final String TAG = Push.class.getName();

    /**
     * Upper bound for setLocalNotification's delay. 365 * 24 * 3600 * 60 = 1,892,160,000, which
     * stays below Integer.MAX_VALUE (2,147,483,647), so the int product does not wrap.
     */
    static final int MAX_SEC                    = 365 * 24 * 3600 * 60;

    /**
     * Threshold for notification IDs. All four ID checks use NOTICE_PUSH >= id, so with the value
     * 0 any ID of 0 or below is rejected and 1 is the smallest accepted. Because the field is not
     * final, changing it moves all four checks together.
     */
    private static int NOTICE_PUSH = 0;

    /**
     * Forwards only failed results to the optional crash module. It returns early for an empty
     * function name, a null result or a successful result, so success paths pay only for these
     * checks. Callers pass the public method's name, not the log label.
     */
    private static void reportResult(String functionNuame, Result result) {
        if (TextUtils.isEmpty(functionNuame)) {
            return;
        }

        if (result == null) {
            return;
        }

        if (result.isSuccess()) {
            return;
        }

        // CrashReporter는 선택 모듈이므로 리플렉션으로 호출한다.
        try {
            // The lookup repeats on every failing call. If the class is absent, Class.forName
            // throws ClassNotFoundException; the empty catch below absorbs it, so reporting can
            // never interrupt the caller's flow.
            Class<?> clz = Class.forName("net.zalvovan.crash.CrashReporter");
            // getDeclaredMethod matches the exact parameter list, so int.class must match a
            // primitive int detailCode parameter. Any mismatch raises NoSuchMethodException, which
            // is also absorbed.
            Method method = clz.getDeclaredMethod("reportPlatformLog"
                    , new Class[]{
                            String.class /*functionName*/,
                            String.class /*domain*/,
                            int.class /*detailCode*/,
                            String.class /*message*/
                    });

            // The null receiver means reportPlatformLog is invoked as a static method. The four
            // arguments are the function name followed by the Result's domain, detail code and
            // message, in that order.
            method.invoke(null,
                    functionNuame/*functionName*/
                    ,result.getDomain()/*domain*/
                    ,result.getDetailCode()/*detailCode*/
                    ,result.getMessage()/*message*/);
        } catch (Exception e) {
        }
    }

    /**
     * Game Server에 Push 발송 요청을 한다.
     * @param message 발송 받을 플레이어에게 알림으로 보여져야 하는 메시지
     * @param notificationID push 메시지에 대한 id 값 (0 또는 음수는 사용할 수 없다.)
     * @param idList 발송 받을 플레이어 Id 리스트
     * @param listener 발송 요청 결과를 받을 리스너
     * @see Result
     * @see SendPushNotificationListener
     */
    @Deprecated
    public static void sendPushNotification(final String message, final int notificationID, final List<String> idList, final SendPushNotificationListener listener) {
        // The parameter dump is written to both the API-call log and the debug log before any
        // validation, so rejected calls are still traced with their inputs.
        String param = "Parameters"
                + "\nmessage : " + message
                + "\nnotificationID : " + notificationID
                + "\nplayerIDList : " + idList
                + "\nlistener : " + listener;
        Log.APICalled("void Push.sendPushNotification()", param);
        Log.d(TAG, param);

        // The Activity supplies two things: the UI thread for callbacks and the application
        // Context that PushImpl receives. Every later step depends on it, so it is checked first.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, -109003, "Activity is null");
            String result_log = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + result_log);
            Log.APICallback("void Push.sendPushNotification()", result_log);

            reportResult("sendPushNotification", result);

            // With no Activity there is no UI thread to post to, so the listener runs directly on
            // the caller's thread. Every later failure path posts instead.
            if (listener != null) {
                listener.onSend(result);
            }
            return;
        }

        // Checks run in a fixed order: Activity, message, ID, player list, token. The first
        // failing check decides the detail code; for example, an empty message together with ID 0
        // reports -109100, not -109102.
        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "message is null");
            final Result result = new Result(196610, -109100, "message is null");
            String result_log = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + result_log);
            Log.APICallback("void Push.sendPushNotification()", result_log);

            reportResult("sendPushNotification", result);

            if (listener != null) {
                // runOnUiThread runs the Runnable at once when already on the UI thread and queues
                // it otherwise. Either way, the listener runs on the main thread on this and every
                // later path of this method.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        // Rejects 0 and negatives. With NOTICE_PUSH at 0, ID 0 gives 0 >= 0 and fails, while ID 1
        // gives 0 >= 1 and passes.
        if (Push.NOTICE_PUSH >= notificationID) {
            StringBuffer sb = new StringBuffer();
            sb.append("notificationId is wrong.")
                    .append("\n 0 : notice push")
                    .append("\n can not be less than 0.")
                    .append("\n notificationId : " + notificationID);
            Log.e(TAG, sb.toString());
            final Result result = new Result(196610, -109102, "notificationID is wrong");
            String result_log = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + result_log);
            Log.APICallback("void Push.sendPushNotification()", result_log);

            reportResult("sendPushNotification", result);

            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        // Null and empty lists fail alike with the same code; the individual player IDs are not
        // inspected here.
        if (idList == null || idList.size() == 0) {
            Log.e(TAG, "playerIDList is null or empty");
            final Result result = new Result(196610, -109101, "playerIDList is null or empty");
            String result_log = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + result_log);
            Log.APICallback("void Push.sendPushNotification()", result_log);

            reportResult("sendPushNotification", result);

            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        // A non-empty token is the only authentication test. This method checks the token but does
        // not pass it to PushImpl.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            final Result result = new Result(196609, -109001, "Not authenticated");
            String result_log = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + result_log);
            Log.APICallback("void Push.sendPushNotification()", result_log);

            reportResult("sendPushNotification", result);

            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        // Wrapper given to PushImpl. It repeats the log-and-report steps of the early failures,
        // then posts the caller's listener to the UI thread, whichever thread PushImpl calls back
        // on.
        SendPushNotificationListener executeListener = new SendPushNotificationListener() {
            @Override
            public void onSend(final Result result) {
                String result_log = result.toString();
                Log.d(TAG, "sendPushNotification_callback " + result_log);
                Log.APICallback("void Push.sendPushNotification()", result_log);

                reportResult("sendPushNotification", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSend(result);
                        }
                    });
                }
            }
        };

        // The notification ID reaches PushImpl only inside this map, boxed as an Integer under the
        // key notificationID.
        Map<String, Object> extraData = new HashMap<String, Object>();
        extraData.put("notificationID", notificationID);

        // From here, whether the caller hears back depends entirely on PushImpl invoking
        // executeListener.
        PushImpl.getInstance().sendPush(activity.getApplicationContext(), message, idList, extraData, executeListener);
    }

    /**
     * Game Server에 Push 발송 요청을 한다.
     * @param message 발송 받을 플레이어에게 알림으로 보여져야 하는 메시지
     * @param idList 발송 받을 플레이어 Id 리스트
     * @param listener 발송 요청 결과를 받을 리스너
     * @see Result
     * @see SendPushNotificationListener
     */
    @Deprecated
    public static void sendPushNotification(final String message, final List<String> idList, final SendPushNotificationListener listener) {
        // Follows the same flow as the overload above, minus the notification ID check, and sends
        // no extra data.
        String param = "Parameters"
                + "\nmessage : " + message
                + "\nplayerIDList : " + idList
                + "\nlistener : " + listener;
        Log.APICalled("void Push.sendPushNotification()", param);
        Log.d(TAG, param);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, -109003, "Activity is null");
            String result_log = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + result_log);
            Log.APICallback("void Push.sendPushNotification()", result_log);

            reportResult("sendPushNotification", result);

            // Called directly on the caller's thread, since there is no Activity to post through.
            if (listener != null) {
                listener.onSend(result);
            }
            return;
        }

        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "message is null");
            final Result result = new Result(196610, -109100, "message is null");
            String result_log = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + result_log);
            Log.APICallback("void Push.sendPushNotification()", result_log);

            reportResult("sendPushNotification", result);

            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        if (idList == null || idList.size() == 0) {
            Log.e(TAG, "playerIDList is null or empty");
            final Result result = new Result(196610, -109101, "playerIDList is null or empty");
            String result_log = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + result_log);
            Log.APICallback("void Push.sendPushNotification()", result_log);

            reportResult("sendPushNotification", result);

            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        // The token check comes after input validation, so malformed requests are rejected with
        // input codes even when not logged in.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            final Result result = new Result(196609, -109001, "Not authenticated");
            String result_log = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + result_log);
            Log.APICallback("void Push.sendPushNotification()", result_log);

            reportResult("sendPushNotification", result);

            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        SendPushNotificationListener executeListener = new SendPushNotificationListener() {
            @Override
            public void onSend(final Result result) {
                String result_log = result.toString();
                Log.d(TAG, "sendPushNotification_callback " + result_log);
                Log.APICallback("void Push.sendPushNotification()", result_log);

                reportResult("sendPushNotification", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSend(result);
                        }
                    });
                }
            }
        };

        // A typed null is passed for extraData, so no notificationID key reaches PushImpl from
        // this overload.
        PushImpl.getInstance().sendPush(activity.getApplicationContext(), message, idList, (Map<String, Object>) null, executeListener);
    }

    /**
     * 플레이어의 Push 수신 허용 여부를 설정한다.
     * 요청 성공 여부 결과를 callback을 통해 알려준다.
     * @param noticePushAllow 공지 Push 수신 허용 여부
     * @param gamePushAllow 공지 Push 외의 Push 수신 허용 여부
     * @param nightPushAllow 야간, 새벽시간대의 Push 수신 허용 여부
     * @param listener 설정 요청 결과를 받을 리스너
     * @see Result
     * @see SetAllowPushNotificationListener
     */
    public static void setAllowPushNotification(final AllowPushNotification noticePushAllow, final AllowPushNotification gamePushAllow, final AllowPushNotification nightPushAllow, final SetAllowPushNotificationListener listener) {
        String param = "Parameters"
                + "\nnotice : " + noticePushAllow
                + "\ngame" + gamePushAllow
                + "\nnightNotice" + nightPushAllow
                + "\nlistener : " + listener;
        Log.APICalled("void Push.setAllowPushNotification()", param);
        Log.d(TAG, param);

        // Same Activity precondition as the send methods. Only the detail code differs, which
        // identifies this API in the Result.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, -110003, "Activity is null");
            String result_log = result.toString();
            Log.d(TAG, "setAllowPushNotification_callback " + result_log);
            Log.APICallback("void Push.setAllowPushNotification()", result_log);

            reportResult("setAllowPushNotification", result);

            if (listener != null) {
                // Direct call on the caller's thread because no Activity exists to post through.
                listener.onSet(result);
            }
            return;
        }

        // Unlike getAllowPushNotification, setting requires a non-empty game token, and here the
        // token is forwarded to PushImpl.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            final Result result = new Result(196609, -110001, "Not authenticated");
            String result_log = result.toString();
            Log.d(TAG, "setAllowPushNotification_callback " + result_log);
            Log.APICallback("void Push.setAllowPushNotification()", result_log);

            reportResult("setAllowPushNotification", result);

            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSet(result);
                    }
                });
            }
            return;
        }

        // Same wrapper pattern as in sendPushNotification: log, report failures, then post to the
        // caller's listener.
        SetAllowPushNotificationListener executeListener = new SetAllowPushNotificationListener() {
            @Override
            public void onSet(final Result result) {
                String result_log = result.toString();
                Log.d(TAG, "setAllowPushNotification_callback " + result_log);
                Log.APICallback("void Push.setAllowPushNotification()", result_log);

                reportResult("setAllowPushNotification", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSet(result);
                        }
                    });
                }
            }
        };

        // The player ID is read from the session at call time and is not validated here; PushImpl
        // receives whatever SessionImpl currently holds.
        String playerID = SessionImpl.getInstance().getPlayerID();
        PushImpl.getInstance().requestUpdateAllowPush(activity.getApplicationContext()
        ,playerID
        ,noticePushAllow
        ,gamePushAllow
        ,nightPushAllow
        ,gameToken
        ,executeListener);
    }

    /**
     * Push 수신 허용 여부를 조회한다. 결과 callback으로 Push 수신 허용 여부를 전달한다.
     * @param listener 조회 결과를 받을 리스너
     * @see Result
     * @see GetAllowPushNotificationListener
     */
    public static void getAllowPushNotification(final GetAllowPushNotificationListener listener) {
        String param = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Push.getAllowPushNotification()", param);
        Log.d(TAG, param);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, -111003, "Activity is null");
            // With no Activity, the listener receives OFF for all three categories alongside the
            // failure Result, and these values also appear in the callback log.
            final AllowPushNotification noticePushAllow = AllowPushNotification.OFF;
            final AllowPushNotification gamePushAllow = AllowPushNotification.OFF;
            final AllowPushNotification nightPushAllow = AllowPushNotification.OFF;

            String result_log = result.toString() + "\nNotice : " + noticePushAllow + "\nGame : " + gamePushAllow + "\nNightNotice : " + nightPushAllow;
            Log.d(TAG, "getAllowPushNotification_callback " + result_log);
            Log.APICallback("void Push.getAllowPushNotification()", result_log);

            reportResult("getAllowPushNotification", result);

            if (listener != null) {
                // Direct call because there is no Activity to post through.
                listener.onGet(result, noticePushAllow, gamePushAllow, nightPushAllow);
            }
            return;
        }

        // No token check precedes this wrapper, so the query proceeds for any session that has an
        // Activity and carries only the player ID.
        GetAllowPushNotificationListener executeListener = new GetAllowPushNotificationListener() {
            @Override
            public void onGet(final Result result , final AllowPushNotification noticePushAllow, final AllowPushNotification gamePushAllow, final AllowPushNotification nightPushAllow) {
                // The log line appends the three states, for example "Notice : ON", "Game : OFF",
                // "NightNotice : NONE", after the Result's text.
                String result_log = result.toString() + "\nNotice : " + noticePushAllow + "\nGame : " + gamePushAllow + "\nNightNotice : " + nightPushAllow;
                Log.d(TAG, "getAllowPushNotification_callback " + result_log);
                Log.APICallback("void Push.getAllowPushNotification()", result_log);

                reportResult("getAllowPushNotification", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGet(result, noticePushAllow, gamePushAllow, nightPushAllow);
                        }
                    });
                }
            }
        };

        // The player ID is taken at request time. If the session changes before the callback, the
        // reply still reflects the ID sent here.
        String playerID = SessionImpl.getInstance().getPlayerID();
        PushImpl.getInstance().requestAllowPush(activity.getApplicationContext()
        ,playerID
        ,executeListener);
    }

    /**
     * 월드(서버) 별 Push 수신 허용 여부를 설정한다.
     * @param worldAllowPushNotifications 월드(서버) 별 알림 허용 설정 모델 리스트
     * @param listener 설정 요청 결과를 받을 리스너
     * @see Result
     * @see WorldAllowPushNotification
     * @see SetWorldsAllowPushNotificationListener
     */
    public static void setWorldsAllowPushNotification(final List<WorldAllowPushNotification> worldAllowPushNotifications, final SetWorldsAllowPushNotificationListener listener) {
        // The list's string form is built here, which calls toString on each
        // WorldAllowPushNotification element.
        String param = "Parameters"
                + "\nworldAllowPushNotifications : " + worldAllowPushNotifications
                + "\nlistener" + listener;
        Log.APICalled("void Push.setWorldsAllowPushNotification()", param);
        Log.d(TAG, param);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, -112003, "Activity is null");
            String result_log = result.toString();
            Log.d(TAG, "setWorldsAllowPushNotification_callback " + result_log);
            Log.APICallback("void Push.setWorldsAllowPushNotification()", result_log);

            reportResult("setWorldsAllowPushNotification", result);

            if (listener != null) {
                // Direct call because no Activity exists.
                listener.onSet(result);
            }
            return;
        }

        // Setting per-world states requires a non-empty token, even though the token itself is not
        // forwarded below.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            final Result result = new Result(196609, -112001, "Not authenticated");
            String result_log = result.toString();
            Log.d(TAG, "setWorldsAllowPushNotification_callback " + result_log);
            Log.APICallback("void Push.setWorldsAllowPushNotification()", result_log);

            reportResult("setWorldsAllowPushNotification", result);

            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSet(result);
                    }
                });
            }
            return;
        }

        // Same wrapper pattern: log and report on the calling thread, deliver to the listener on
        // the UI thread.
        SetWorldsAllowPushNotificationListener executeListener = new SetWorldsAllowPushNotificationListener() {
            @Override
            public void onSet(final Result result) {
                String result_log = result.toString();
                Log.d(TAG, "setWorldsAllowPushNotification_callback " + result_log);
                Log.APICallback("void Push.setWorldsAllowPushNotification()", result_log);

                reportResult("setWorldsAllowPushNotification", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSet(result);
                        }
                    });
                }
            }
        };

        // The list is handed over as given. This method rejects neither a null nor an empty list,
        // and passes no player ID or token.
        PushImpl.getInstance().requestUpdateWorldsAllowPush(activity.getApplicationContext()
        ,worldAllowPushNotifications
        ,executeListener);
    }

    /**
     * Push 수신 허용 여부를 조회한다. 결과 callback으로 Push 수신 허용 여부를 월드(서버) 별 리스트를 전달한다.
     * @param listener 조회 결과를 받을 리스너
     * @see Result
     * @see WorldAllowPushNotification
     * @see GetWorldsAllowPushNotificationListener
     */
    public static void getWorldsAllowPushNotification(final GetWorldsAllowPushNotificationListener listener) {
        String param = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Push.getWorldsAllowPushNotification()", param);
        Log.d(TAG, param);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, -113003, "Activity is null");
            String result_log = result.toString();
            Log.d(TAG, "getWorldsAllowPushNotification_callback " + result_log);
            Log.APICallback("void Push.getWorldsAllowPushNotification()", result_log);

            reportResult("getWorldsAllowPushNotification", result);

            if (listener != null) {
                // On this path the list argument is null, not empty, so listeners must handle null
                // here.
                listener.onGet(result, null);
            }
            return;
        }

        // No token is required before this query, unlike the setter above.
        GetWorldsAllowPushNotificationListener executeListener = new GetWorldsAllowPushNotificationListener() {
            @Override
            public void onGet(final Result result, final List<WorldAllowPushNotification> worldAllowPushNotificationList) {
                // Concatenating the Result object calls its toString; the list is likewise
                // rendered through its own toString.
                String result_log = result + "\nworldAllowPushNotification : " + worldAllowPushNotificationList;
                Log.d(TAG, "getWorldsAllowPushNotification_callback " + result_log);
                Log.APICallback("void Push.getWorldsAllowPushNotification()", result_log);

                reportResult("getWorldsAllowPushNotification", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGet(result, worldAllowPushNotificationList);
                        }
                    });
                }
            }
        };

        // Only the Context and the wrapper are passed; the worlds to report are chosen by
        // PushImpl.
        PushImpl.getInstance().requestWorldsAllowPush(activity.getApplicationContext()
        ,executeListener);
    }

    /**
     * 설정된 시간 후 message가 포함된 알림을 생성한다.
     * @param sec 시간 (단위 초: 최소 1초 ~ 최대 MAX_SEC초)
     * @param message Push를 수신했을 때, 플레이어에게 보여져야하는 메시지
     * @param notificationID Local Push 메시지에 대한 Id 값 (0 또는 음수는 사용할 수 없다.)
     * @param iconFileName Android O 미만에서 내부 구현에 전달되는 파일 이름
     * @param extraData Local Push 데이터 설정 (optional data)
     * @return 생성한 local notification의 ID, 실패 시 -1
     * @see Result
     */
    public static int setLocalNotification(final int sec, final String message, final int notificationID, final String iconFileName, final  Map<String, Object> extraData) {
        // Returns synchronously. There is no listener, and no path in this method calls
        // reportResult; callers learn of failure only from the -1 return and the logs.
        String param = "Parameters"
                + "\nsec : " + sec
                + "\nmessage : " + message
                + "\nnotificationID : " + notificationID
                + "\nsoundFileName: " + iconFileName
                + "\nextras: " + extraData;
        Log.APICalled("void Push.setLocalNotification()", param);
        Log.d(TAG, param);

        Activity activity = ActivityManager.getInstance().getActivity();
        // Without an Activity there is no Context to give PushImpl, so the method fails before
        // checking any argument.
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final String result_log = "Activity is null"
            + "\nlocalNotificationID : " + SET_LOCAL_NOTIFICATION_FAIL;
            Log.d(TAG, result_log);
            Log.APIReturn("void Push.setLocalNotification()", result_log);
            return SET_LOCAL_NOTIFICATION_FAIL;
        }

        // The valid delay range is 1 to MAX_SEC inclusive. sec 0 fails here, sec 1,892,160,000
        // passes, and 1,892,160,001 fails in the next check.
        if (sec < 1) {
            String errMsg = "sec is less than 1";
            Log.e(TAG, errMsg);

            final String result_log = errMsg
                    + "\nlocalNotificationID : " + SET_LOCAL_NOTIFICATION_FAIL;
            Log.d(TAG, result_log);
            Log.APIReturn("void Push.setLocalNotification()", result_log);
            return SET_LOCAL_NOTIFICATION_FAIL;
        }

        if (sec > Push.MAX_SEC) {
            String errMsg = "sec is greater than " + Push.MAX_SEC;
            Log.e(TAG, errMsg);

            final String result_log = errMsg
                    + "\nlocalNotificationID : " + SET_LOCAL_NOTIFICATION_FAIL;
            Log.d(TAG, result_log);
            Log.APIReturn("void Push.setLocalNotification()", result_log);
            return SET_LOCAL_NOTIFICATION_FAIL;
        }

        // Null and empty messages are rejected alike by TextUtils.isEmpty.
        if (TextUtils.isEmpty(message)) {
            String errMsg = "message is null or empty";
            Log.e(TAG, errMsg);

            final String result_log = errMsg
                    + "\nlocalNotificationID : " + SET_LOCAL_NOTIFICATION_FAIL;
            Log.d(TAG, result_log);
            Log.APIReturn("void Push.setLocalNotification()", result_log);
            return SET_LOCAL_NOTIFICATION_FAIL;
        }

        // Same positive-ID rule as sendPushNotification. It runs after the delay and message
        // checks, so sec 0 combined with ID 0 is logged as a delay error.
        if (Push.NOTICE_PUSH >= notificationID) {
            StringBuffer sb = new StringBuffer();
            sb.append("notificationId is wrong.")
                    .append("\n 0 : notice push")
                    .append("\n can not be less than 1.")
                    .append("\n notificationId : " + notificationID);

            Log.e(TAG, sb.toString());

            final String result_log = "notificationID is less than 0"
                    + "\nlocalNotificationID: " + SET_LOCAL_NOTIFICATION_FAIL;
            Log.d(TAG, result_log);
            Log.APIReturn("void Push.setLocalNotification()", result_log);
            return SET_LOCAL_NOTIFICATION_FAIL;
        }

        // Starts at -1 so the variable holds the failure value until one of the two branches
        // assigns PushImpl's result.
        int localNotificationID = SET_LOCAL_NOTIFICATION_FAIL;

        PushImpl pushImpl = PushImpl.getInstance();
        // On API 26 (O) and above, the JobScheduler variant is used and iconFileName is not
        // passed. Below O, the older call receives it.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            localNotificationID = pushImpl.setLocalNotificationWithJobScheduler(activity.getApplicationContext(), sec, message, notificationID, extraData);
        }else {
            localNotificationID = pushImpl.setLocalNotification(activity.getApplicationContext(), sec, message, notificationID, iconFileName, extraData);
        }

        String result_log = "localNotificationID : " + localNotificationID;
        Log.d(TAG, result_log);
        Log.APIReturn("void Push.setLocalNotification()", result_log);

        // PushImpl's value is returned unchanged; whether it equals notificationID is decided
        // there.
        return localNotificationID;
    }

    /**
     * setLocalNotification() 메서드를 통해 생성한 local notification을 취소한다.
     * @param localNotificationID 생성한 local notification ID
     * @return local notification 취소에 대한 결과를 값으로 반환한다.
     * 인자 값(localNotificationID)으로 취소를 요청한 local notification 존재 여부는 판단하지 않는다.
     * 반환 값은 인자 값 유효 여부와 내부 API 호출 성공 여부로 판단한다.
     */
    public static boolean cancelLocalNotification(final int localNotificationID) {
        // Like setLocalNotification, this is synchronous and reports nothing through reportResult.
        String param = "Parameters"
                + "\nlocalPushID : " + localNotificationID;
        Log.APICalled("boolean Push.cancelLocalNotification()", param);
        Log.d(TAG, param);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called.\n activity is null");
            String result_log = "Activity is null"
                    + "\nreturn : false";
            Log.d(TAG, result_log);
            Log.APIReturn("boolean Push.cancelLocalNotification()", result_log);
            return false;
        }

        // Same positive-ID rule. A 0 or negative ID returns false without contacting PushImpl.
        if (Push.NOTICE_PUSH >= localNotificationID) {
            StringBuffer sb = new StringBuffer();
            sb.append("localNotificationID is wrong.")
                    .append("\n 0 : notice push")
                    .append("\n can not be less than 1.")
                    .append("\n localNotificationID : " + localNotificationID);

            Log.e(TAG, sb.toString());

            String result_log = "localPushID less than 1"
                    + "\nreturn : false";
            Log.d(TAG, result_log);
            Log.APIReturn("boolean Push.cancelLocalNotification()", result_log);
            return false;
        }

        boolean ret = false;
        PushImpl pushImpl = PushImpl.getInstance();
        // Mirrors the scheduling branch in setLocalNotification so a notification is cancelled
        // through the same mechanism that created it. The O-and-above path takes only the ID; the
        // older path also needs the application Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ret =  pushImpl.cancelLocalNotificationWithJobScheduler(localNotificationID);
        } else {
            ret = pushImpl.cancelLocalNotification(activity.getApplicationContext(), localNotificationID);
        }

        String result_log = "return : " + ret;
        Log.d(TAG, result_log);
        Log.APIReturn("boolean Push.cancelLocalNotification()", result_log);
        return ret;
    }

    /**
     * 현재 기기의 모든 ZalvoVan Notification을 모두 삭제한다.
     */
    public static void deleteAllNotification() {
        // Only the call itself is logged. There is no return value and no result log on either
        // path.
        Log.APICalled("void Push.deleteAllNotification()", null);

        Activity activity = ActivityManager.getInstance().getActivity();
        // Without an Activity this returns silently after the error log; nothing is deleted.
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called.\n activity is null");
            return;
        }

        PushImpl pushImpl = PushImpl.getInstance();
        // The application Context is the only input; which notifications count as this SDK's is
        // decided by PushImpl.
        pushImpl.deleteAllNotification(activity.getApplicationContext());
    }

    /**
     * 플레이어의 로컬 Push 수신 허용 여부를 설정한다.
     * 요청 사용 여부 결과를 callback을 통해 반환한다.
     * @param isUse 사용 여부
     * @param notificationID Local Push 메시지에 대한 id 값 (0 또는 음수는 사용할 수 없다.)
     * @param listener 설정 요청 결과를 받을 리스너
     * @see Result
     * @see SetUsePushNotificationListener
     */
    public static void setUseLocalPushNotification(final boolean isUse, final int notificationID, final SetUsePushNotificationListener listener) {
        // No game token check here: only the Activity and the ID are validated before PushImpl is
        // called.
        String param = "Parameters"
                + "\nuse : " + isUse
                + "\nnotificationID : " + notificationID
                + "\nlistener : " + listener;
        // The API-log label reads setUsePushNotification, while reportResult below uses
        // setUseLocalPushNotification. Searches across logs and crash reports need both names.
        Log.APICalled("void Push.setUsePushNotification()", param);
        Log.d(TAG, param);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, -114003, "Activity is null");
            String result_log = result.toString();
            Log.d(TAG, "setUsePushNotification_callback " + result_log);
            Log.APICallback("void Push.setUsePushNotification()", result_log);

            reportResult("setUseLocalPushNotification", result);

            if (listener != null) {
                // Direct call on the caller's thread because no Activity exists.
                listener.onSet(result);
            }
            return;
        }

        if (Push.NOTICE_PUSH >= notificationID) {
            StringBuffer sb = new StringBuffer();
            sb.append("notificationId is wrong.")
                    .append("\n 0 : notice push")
                    .append("\n can not be less than 1.")
                    .append("\n notificationId : " + notificationID);

            Log.e(TAG, sb.toString());

            String result_log = "notificationID <= 0";
            Log.d(TAG, "setUsePushNotification_callback " + result_log);
            Log.APICallback("void Push.setUsePushNotification()", result_log);

            // On this path the Result is built inside the posted Runnable. reportResult runs after
            // the listener and only when a listener was supplied, so with a null listener the
            // failure is logged but not reported.
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Result result = new Result(196610, -114101, "notificationID <= 0");

                        listener.onSet(result);

                        reportResult("setUseLocalPushNotification", result);
                    }
                });
            }
            return;
        }

        // Wrapper passed to PushImpl. It logs, reports and then delivers to the caller on the UI
        // thread, as in the other asynchronous methods.
        SetUsePushNotificationListener executeListener = new SetUsePushNotificationListener() {
            @Override
            public void onSet(final Result result) {
                String result_log = result.toString();
                Log.d(TAG, "setUsePushNotification_callback " + result_log);
                Log.APICallback("void Push.setUsePushNotification()", result_log);

                reportResult("setUseLocalPushNotification", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSet(result);
                        }
                    });
                }
            }
        };

        // notificationID goes to PushImpl as a direct argument, unlike sendPushNotification, which
        // carries it inside the extra-data map.
        PushImpl.getInstance().setUseLocalPushNotification(activity.getApplicationContext(), isUse, notificationID, executeListener);
    }

    /**
     * 설정한 로컬푸시 수신 여부를 확인 한다. 결과 callback으로 로컬푸시 수신 여부를 전달한다.
     * @param listener 설정 조회 결과를 받을 리스너
     * @see Result
     * @see UsePush
     * @see GetUsePushNotificationListListener
     */
    public static void getUseLocalPushNotificationList(final GetUsePushNotificationListListener listener) {
        String param = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Push.getUsePushNotificationList()", param);
        Log.d(TAG, param);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, -115003, "Activity is null");
            // An empty list accompanies the failure, so callers can iterate on this path without a
            // null check.
            List<UsePush> usePushList = new ArrayList<>();
            String result_log = result.toString() + "\nusePushList : " + usePushList;
            Log.d(TAG, "getUsePushNotificationList_callback " + result_log);
            Log.APICallback("void Push.getUsePushNotificationList()", result_log);

            reportResult("getUseLocalPushNotificationList", result);

            if (listener != null) {
                listener.onGet(result, usePushList);
            }
            return;
        }

        // No token or ID checks precede the query; only the Activity must exist.
        GetUsePushNotificationListListener executeListener = new GetUsePushNotificationListListener() {
            @Override
            public void onGet(final Result result, final List<UsePush> usePushList) {
                String result_log = result.toString() + "\nusePushList : " + usePushList;
                Log.d(TAG, "getUsePushNotificationList_callback " + result_log);
                Log.APICallback("void Push.getUsePushNotificationList()", result_log);

                reportResult("getUseLocalPushNotificationList", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGet(result, usePushList);
                        }
                    });
                }
            }
        };

        // Only the Context and the wrapper are passed; the list content comes entirely from
        // PushImpl.
        PushImpl.getInstance().getUseLocalPushNotificationList(activity.getApplicationContext(), executeListener);
    }

}// class Push end
