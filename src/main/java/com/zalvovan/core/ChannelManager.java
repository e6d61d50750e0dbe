/*
 * Links pluggable login channels, keyed by name, to the signed-in player through the auth server.
 * connectToChannel signs the user into a channel SDK. requestPlayerInfoByChannelID then asks the
 * server who owns that channel ID, and either links the channel directly or returns Load, Create
 * or Cancel options, which come back through selectChannelConnectOption. Loading or creating a
 * player signs into the auth server again, stores the new auth record, signs out the other
 * channels and notifies the session. The single instance shares channelMap, the
 * connect-in-progress flag and the app's sign-in listener, and the response helpers post most
 * replies to the current activity's UI thread.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

/**
 * Singleton reached only through getInstance; the private constructor leaves the holder's instance
 * as the sole one.
 */
public class ChannelManager {
    private final static String TAG = ChannelManager.class.getName();

    /**
     * Guards connectToChannel against overlapping calls. It is set before the channel SDK sign-in
     * starts and cleared by responseOnConnect unless that call passes changeCallingFlag false. It
     * is volatile so a reply arriving on another thread sees the cleared value.
     */
    private volatile boolean isCalledConnectToChannel = false;
    /**
     * Channels keyed by IChannel.getName() and filled by addChannel, so a second channel with the
     * same name replaces the first. It is a HashMap, so the order in which the loops below visit
     * channels is not fixed.
     */
    Map<String, IChannel> channelMap = new HashMap<>();
    /**
     * The one app-level listener that responseChannelSignIn notifies after a channel auto sign-in;
     * while it is null, auto sign-in results are only logged.
     */
    private volatile Session.ChannelSignInListener channelSignInListener;

    /**
     * Reads resultData from a channel-owner lookup. playerId and gameRegion are required and throw
     * JSONException when absent, and joinedCountryCode falls back to an empty string. The only
     * caller is requestPlayerInfoByChannelID, whose catch turns the exception into a
     * 196613/-102004 reply.
     */
    private ChannelPlayerData parseChannelData(JSONObject responseJson) throws JSONException {
        JSONObject data = responseJson.getJSONObject("resultData");
        String playerId = data.getString("playerId");
        String gameRegion = data.getString("gameRegion");
        String joinedCountryCode = data.optString("joinedCountryCode", "");

        ChannelPlayerData channelPlayerData = new ChannelPlayerData(playerId, gameRegion, joinedCountryCode);
        return channelPlayerData;
    }

    /**
     * Initialization-on-demand holder: the JVM creates Instance the first time getInstance touches
     * this class, so lazy creation happens once without explicit locking.
     */
    private static class ChannelManagerHolder {
        static final ChannelManager Instance = new ChannelManager();
    }

    private ChannelManager() {
    }

    /**
     * Default form, which clears the connect guard; it is used by replies that end a connect
     * attempt, so the next connectToChannel can run.
     */
    private void responseOnConnect(final String channelCode, final String channelPlayerId, final Session.ConnectToChannelListener listener, final Result result, final List<Session.ChannelConnectOption> list) {
        responseOnConnect(channelCode, channelPlayerId, listener, result, list, true);
    }

    /**
     * connectToChannel's early rejections pass changeCallingFlag false, so refusing a duplicate
     * call does not release the guard held by the call already running. A successful result is
     * logged with the channel code and ID before the listener check, so it is logged even when no
     * listener is given.
     */
    private void responseOnConnect(final String channelCode, final String channelPlayerId, final Session.ConnectToChannelListener listener, final Result result, final List<Session.ChannelConnectOption> list, boolean changeCallingFlag) {
        if (changeCallingFlag == true) {
            isCalledConnectToChannel = false;
        }
        Activity currentActivity = ActivityManager.getInstance().getActivity();

        if (result.isSuccess()) {
            ZalvovanLog.connectToChannel(channelCode, channelPlayerId);
        }

        // With no foreground activity the listener runs on the calling thread; otherwise it is
        // posted to the UI thread, so callers cannot rely on the reply arriving before this method
        // returns.
        if (listener == null) {
            Log.v(TAG, "responseOnConnect. listener is null");
            return;
        } else if (currentActivity == null) {
            Log.w(TAG, "responseOnConnect. activity is null");
            listener.onConnect(result, list);
            return;
        } else {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onConnect(result, list);
                }
            });
        }

    }

    /**
     * Delivers select results with the same thread rule as responseOnConnect, but touches no
     * in-progress flag.
     */
    private void responseOnSelect(final String channelName, final Session.SelectChannelConnectOptionListener listener, final Result result) {
        Activity currentActivity = ActivityManager.getInstance().getActivity();

        if (listener == null) {
            Log.v(TAG, "responseOnSelect. listener is null");
            return;
        } else if (currentActivity == null) {
            Log.w(TAG, "responseOnSelect. activity is null");
            listener.onSelect(result);
            return;
        } else {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSelect(result);
                }
            });
        }
    }


    /**
     * Same thread rule for disconnect errors raised before the channel SDK is called. The SDK's
     * own signOut reply in disconnectFromChannel reaches the listener directly instead.
     */
    private void responseOnDisconenct(final Session.DisconnectFromChannelListener listener, final Result result) {
        Activity currentActivity = ActivityManager.getInstance().getActivity();
        if (listener == null) {
            Log.v(TAG, "responseOnDisconenct. listener is null");
            return;
        } else if (currentActivity == null) {
            Log.w(TAG, "responseOnDisconenct. activity is null");
            listener.onDisconnect(result);
            return;
        } else {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnect(result);
                }
            });
        }
    }

    /**
     * Dispatches on the option type the caller picked from a connect reply. Cancel signs the
     * channel SDK out with no listener and reports success with code 0. Create and Load go to the
     * auth server flows below. Any other type returns 196611/-103101 with the type's text as the
     * message.
     */
    private void doSelectChannelConnectOption(final String channelName, final Session.ChannelConnectOption channelConnectOption, final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        IChannel channel = getChannel(channelName);
        if (channel == null) {
            String message = channelName + " SDK not found";
            Log.e(TAG, message);
            responseOnSelect(channelName, selectChannelConnectOptionListener, new Result(196611, -103102, message));
            return;
        }

        if (channelConnectOption.getType() == Session.ChannelConnectOptionType.Cancel) {
            channel.signOut(null);
            responseOnSelect(channelName, selectChannelConnectOptionListener, new Result(0, "Success"));
        } else if (channelConnectOption.getType() == Session.ChannelConnectOptionType.CreateChannelConnection) {
            Log.d(TAG, "Select set channel at new playerID");
            createChannelConnection(channelName, channelConnectOption, selectChannelConnectOptionListener);
        } else if (channelConnectOption.getType() == Session.ChannelConnectOptionType.LoadChannelConnection) {
            Log.d(TAG, "Select existing player ID");
            loadChannelConnection(channelName, channelConnectOption, selectChannelConnectOptionListener);
        } else {
            Log.e(TAG, "Not Supported Option");
            responseOnSelect(channelName, selectChannelConnectOptionListener, new Result(196611, -103101, "" + channelConnectOption.getType()));
        }

    }

    /**
     * Makes a brand-new player for the channel. It generates a fresh player ID and device key,
     * signs them into the auth server, and links the channel to the new player with setChannelId.
     * Only after that link succeeds is the new auth record stored and made current, so a failed
     * link leaves the stored player unchanged.
     */
    private void createChannelConnection(final String channelName, final Session.ChannelConnectOption channelConnectOption, final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        // Each ID is a random UUID with the dashes removed, upper-cased with the English locale so
        // the result does not vary with the device language. For example,
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123E4567E89B12D3A456426614174000, which is
        // 32 hex characters.
        String newPlayerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        String newDeviceKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

        StringBuffer msg = new StringBuffer();
        msg.append("newPlayerID : ");
        msg.append(newPlayerID);
        msg.append("\nnewDeviceKey : ");
        msg.append(newDeviceKey);
        Log.d(TAG, msg.toString());

        // Final copies that the anonymous callback classes below capture.
        final String finalNewPlayerID = newPlayerID;
        final String finalNewDeviceKey = newDeviceKey;
        // Raw Function2 callback for SessionNetwork.signIn. The Object overload casts its
        // arguments and forwards them to the typed overload, which returns null in place of Unit.
        final Function2 signInCallback = new Function2() {

            @Override
            public Object invoke(Object result, Object response) {
                return invoke((Result) result, (JSONObject) response);
            }

            public Unit invoke(final Result result, final JSONObject response) {
                Result zalvovan_result;
                // A failed transport result is passed on with its code and detail code, and the
                // HTTP status and endpoint are appended to its message. Code 65538 is let through
                // like a success, so the body's errorCode decides the outcome.
                if (!result.isSuccess() && result.getCode() != 65538) {
                    zalvovan_result = new Result(
                            result.getCode(),
                            result.getDetailCode(),
                            result.getMessage() + " : " + result.getHttpStatusCode() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)"
                    );
                } else {
                    // errorCode defaults to -1 when the body lacks it; the -1 branch below then
                    // reports 65538 with the transport details.
                    int errorCode = response.optInt("errorCode", -1);
                    String errorMessage = response.optString("errorMessage");

                    // On errorCode 0 the new player's token, region, country and cipher keys are
                    // read, but nothing is stored until setChannelId has linked the channel to the
                    // new player ID. If linking fails, the select listener just gets that failure.
                    if (errorCode == 0) {
                        try {
                            JSONObject data = response.getJSONObject("resultData");
                            JSONObject player = data.getJSONObject("player");
                            String accessToken = data.getString("accessToken");
                            String region = player.optString("gameRegion");
                            String joinedCountryCode = player.optString("joinedCountryCode");
                            final JSONArray cipherKeyList = data.optJSONArray("cipherKeyList");

                            // Links this channel to the new player using the new player's own
                            // token, not the current session's.
                            setChannelId(channelName, finalNewPlayerID, accessToken, new Session.ConnectToChannelListener() {
                                @Override
                                public void onConnect(Result result, List<Session.ChannelConnectOption> list) {
                                    if (result.isSuccess()) {
                                        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
                                        // Full auth record for the new player. worldID is reset to
                                        // null, and connectedChannelsByAuthServer is built by
                                        // makeConnectedChannelsByAuthServer with no player JSON.
                                        Map<String, Object> authData = new HashMap<>();
                                        authData.put("playerID", finalNewPlayerID);
                                        authData.put("deviceKey", finalNewDeviceKey);
                                        authData.put("gameToken", accessToken);
                                        authData.put("region", region);
                                        authData.put("joinedCountryCode", joinedCountryCode);
                                        authData.put("connectedChannelsByAuthServer", SessionImpl.getInstance().makeConnectedChannelsByAuthServer(null));
                                        authData.put("cipherKeyList", cipherKeyList);
                                        authData.put("worldID", null);

                                        // The auth record is stored only when an application
                                        // context exists.
                                        if (applicationContext != null) {
                                            AuthDataManager.INSTANCE.set(applicationContext, authData);
                                        }

                                        // The channel's own ID is read back from channel storage
                                        // and added to the stored server links under the channel's
                                        // idKey, so the new player's record lists this channel.
                                        IChannel channel = channelMap.get(channelName);
                                        String channelPlayerId = ChannelDataManager.getConnectedChannelID(applicationContext, channelName);
                                        AuthDataManager.INSTANCE.addConnectedChannelsByAuthServer(applicationContext, channel.getIdKey(), channelPlayerId);

                                        // Signs out every other registered channel, leaving only
                                        // this one signed in.
                                        channelLogoutWithoutCurrentChannel(channelName);

                                        // The sign-in log runs on the shared thread pool, so this
                                        // callback does not wait for it.
                                        ThreadPoolManager.getInstance().getThreadPool()
                                                .execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ZalvovanLog.signIn(ActivityManager.getInstance().getApplicationContext());
                                                    }
                                                });


                                        // The session update passes 3 here, while
                                        // loadChannelConnection passes 4 and setChannelId passes
                                        // 5.
                                        SessionImpl.getInstance().onUpdated(3);
                                        ZalvovanLog.connectToChannel(channel.getCode(), ChannelDataManager.getConnectedChannelID(applicationContext, channelName));
                                    }

                                    // Runs for both a successful and a failed link, so the select
                                    // listener always gets the setChannelId result.
                                    responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                                }
                            });

                        } catch (JSONException e) {
                            // A malformed success body becomes 196613/-103004. The return after
                            // this catch skips the shared reply at the end, because the 0 branch
                            // replies either here or later from setChannelId.
                            e.printStackTrace();
                            Result error = new Result(
                                    196613,
                                    -103004,
                                    e.getMessage() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)"
                            );
                            responseOnSelect(channelName, selectChannelConnectOptionListener, error);
                        }
                        return null;
                    } else if (errorCode == -1) {
                        // The body had no errorCode: reported as 65538, keeping the transport
                        // detail code and HTTP status.
                        zalvovan_result = new Result(
                                65538,
                                result.getDetailCode(),
                                result.getMessage() + " : " + result.getHttpStatusCode() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)"
                        );
                    } else {
                        // Any other server errorCode becomes the detail code under 65538, and the
                        // server's message goes into the text.
                        zalvovan_result = new Result(
                                65538,
                                errorCode,
                                "Zalvovan auth server is fail errorCode : " + errorCode + " ,errorMessage : " + errorMessage
                        );
                    }
                }
                responseOnSelect(channelName, selectChannelConnectOptionListener, zalvovan_result);
                return null;
            }
        };

        // The advertising ID is fetched first and sign-in starts from its callback, so the whole
        // flow is asynchronous and the select listener is answered later.
        final Context context = ActivityManager.getInstance().getApplicationContext();
        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String adid) {
                SessionNetwork.INSTANCE.signIn(
                        PlatformDetails.INSTANCE.getGatewayUrlAuth(),
                        finalNewPlayerID,
                        finalNewDeviceKey,
                        Configuration.getGameCode(),
                        Utils.getAndroidID(context),
                        SessionDataManager.getCountryCode(context),
                        adid,
                        signInCallback);
            }
        });

    }

    /**
     * Switches the device to the player that already owns the channel ID. The channel SDK first
     * sets the channel for that player, using the current session's player ID and token. On
     * success the other channels are signed out, the option's player ID is signed into the auth
     * server with this device's stored key, and the returned data replaces the stored auth record.
     * On SDK failure the SDK's result is returned unchanged.
     */
    private void loadChannelConnection(final String channelName, final Session.ChannelConnectOption channelConnectOption, final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        // The target and current player data are captured before any asynchronous step, so later
        // session changes do not affect this call.
        final String channelConnectOptionPlayerID = channelConnectOption.getPlayerID();
        final String myPlayerID = SessionImpl.getInstance().getPlayerID();
        final String gameToken = SessionImpl.getInstance().getGameToken();

        // Expects channelName to be registered, because the lookup result is used directly.
        // doSelectChannelConnectOption and requestPlayerInfoByChannelID both look the channel up
        // in the map before calling here.
        final IChannel iChannel = channelMap.get(channelName);

        iChannel.setChannel(myPlayerID, channelConnectOptionPlayerID, gameToken, new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> list) {
                if (result.isSuccess()) {
                    Log.d(TAG, "channelConnectOptionPlayerID : " + channelConnectOptionPlayerID);
                    final Context context = ActivityManager.getInstance().getApplicationContext();

                    // 기존 채널 로그아웃
                    channelLogoutWithoutCurrentChannel(channelName);

                    // The local responseOnSelect shadows the outer method, so each branch can
                    // reply with just a Result.
                    final Function2 signInCallback = new Function2() {
                        private void responseOnSelect(Result result) {
                            ChannelManager.this.responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                        }

                        @Override
                        public Object invoke(Object result, Object response) {
                            return invoke((Result) result, (JSONObject) response);
                        }

                        public Unit invoke(final Result result, final JSONObject response) {
                            Result temp_result;
                            // Same rule as in createChannelConnection: a transport failure other
                            // than code 65538 is replied to at once with the HTTP status and
                            // endpoint.
                            if (!result.isSuccess() && result.getCode() != 65538) {
                                temp_result = new Result(
                                        result.getCode(),
                                        result.getDetailCode(),
                                        result.getMessage() + " : " + result.getHttpStatusCode() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                responseOnSelect(temp_result);
                            } else {
                                int errorCode = response.optInt("errorCode", -1);
                                String errorMessage = response.optString("errorMessage");

                                if (errorCode == 0) {
                                    try {
                                        JSONObject data = response.getJSONObject("resultData");
                                        JSONObject player = data.getJSONObject("player");
                                        String accessToken = data.getString("accessToken");
                                        String region = player.optString("gameRegion");
                                        String joinedCountryCode = player.optString("joinedCountryCode");
                                        final JSONArray cipherKeyList = data.optJSONArray("cipherKeyList");
                                        // The stored record takes the loaded player's ID, with
                                        // server links built from the returned player object and
                                        // shownTermsOfService set to TRUE. No deviceKey is put in
                                        // the map; sign-in used the key SessionDataManager already
                                        // holds.
                                        Map<String, Object> authData = new HashMap<>();

                                        authData.put("playerID", channelConnectOptionPlayerID);
                                        authData.put("gameToken", accessToken);
                                        authData.put("region", region);
                                        authData.put("joinedCountryCode", joinedCountryCode);
                                        authData.put("connectedChannelsByAuthServer", SessionImpl.getInstance().makeConnectedChannelsByAuthServer(player));
                                        authData.put("cipherKeyList", cipherKeyList);
                                        authData.put("worldID", null);
                                        authData.put("shownTermsOfService", "TRUE");

                                        if (context != null) {
                                            AuthDataManager.INSTANCE.set(context, authData);
                                        }

                                        // onSigned and then onUpdated(4) follow the store, so
                                        // session listeners see the loaded player's data.
                                        SessionImpl.getInstance().onSigned();
                                        SessionImpl.getInstance().onUpdated(4);

                                        ThreadPoolManager.getInstance().getThreadPool()
                                                .execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ZalvovanLog.signIn(ActivityManager.getInstance().getApplicationContext());
                                                    }
                                                });

                                        // Logs the connection with the channel code and stored
                                        // channel ID, then replies with the server's own result.
                                        ZalvovanLog.connectToChannel(iChannel.getCode(), ChannelDataManager.getConnectedChannelID(context, channelName));
                                        responseOnSelect(result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                        // Parse failures here use detail code -101004 and the bare
                                        // exception message, without the endpoint suffix that the
                                        // other replies carry.
                                        temp_result = new Result(
                                                196613,
                                                -101004,
                                                e.getMessage());
                                        responseOnSelect(temp_result);
                                    }
                                } else if (errorCode == 403) {
                                    // 서버가 준 사유를 보여주고 확인 시 앱 종료
                                    final String errorCause = response.optString("errorCause");
                                    // The dialog and its button label come from the current
                                    // activity; the label is the string resource looked up by the
                                    // name nm_uiview_ok.
                                    final Activity activity = ActivityManager.getInstance().getActivity();
                                    final String buttonText = activity.getString(Utils.getStringId(activity, "nm_uiview_ok"));

                                    // No select reply is sent on this branch, because confirming
                                    // the dialog ends the process.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Kills this app's own process as soon as the button
                                                    // is pressed.
                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                }
                                            });
                                            builder.setMessage(errorCause);
                                            builder.show();

                                        }
                                    });
                                } else if (errorCode == 410) {
                                    // 410 uses -101104 as both the code and the detail code, with
                                    // the server's message and the endpoint.
                                    temp_result = new Result(
                                            -101104,
                                            -101104,
                                            errorMessage + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                    responseOnSelect(temp_result);
                                } else if (errorCode == -1) {
                                    // zalvovan server fault
                                    temp_result = new Result(
                                            65538,
                                            result.getDetailCode(),
                                            result.getMessage() + " : " + result.getHttpStatusCode() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                    responseOnSelect(temp_result);
                                } else {
                                    // Any other server errorCode becomes the detail code under
                                    // 65538, with the server's message and the endpoint.
                                    temp_result = new Result(
                                            65538,
                                            errorCode,
                                            "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                    responseOnSelect(temp_result);
                                }
                            }
                            return null;
                        }
                    };


                    // As in the create flow, sign-in starts only once the advertising ID callback
                    // fires.
                    Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
                        @Override
                        public void onReceived(String adid) {
                            // Signs in as the loaded player, using this device's stored device key
                            // rather than a new one.
                            SessionNetwork.INSTANCE.signIn(
                                    PlatformDetails.INSTANCE.getGatewayUrlAuth(),
                                    channelConnectOptionPlayerID,
                                    SessionDataManager.getDeviceKey(context),
                                    Configuration.getGameCode(),
                                    Utils.getAndroidID(context),
                                    SessionDataManager.getCountryCode(context),
                                    adid,
                                    signInCallback);
                        }
                    });
                } else {
                    // ChannelSDKFail
                    responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                }

            }
        });
    }

    /**
     * Signs out every registered channel except the named one, passing no listener. A null or
     * unregistered name matches no key, so every channel is signed out.
     */
    public void channelLogoutWithoutCurrentChannel(String newConnectedChannelName) {
        Set<String> keys = getChannelKeys();

        for (String key : keys) {
            if (!key.equals(newConnectedChannelName)) {
                IChannel channel = channelMap.get(key);
                channel.signOut(null);
            }
        }
    }

    /**
     * Links the channel to playerID by calling the SDK's setChannel with playerID as both the
     * current and the target player, then replies through responseOnConnect, which also clears the
     * connect guard. On success the reply carries the channel code and the stored channel ID; on
     * failure both are null.
     */
    private void setChannelId(final String channelName, final String playerID, final String gameToken, final Session.ConnectToChannelListener connectToChannelListener) {
        final IChannel iChannel = channelMap.get(channelName);

        iChannel.setChannel(playerID, playerID, gameToken, new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> list) {
                String channelCode = null;
                String channelPlayerId = null;

                if (result.isSuccess()) {
                    Context context = ActivityManager.getInstance().getApplicationContext();
                    channelCode = iChannel.getCode();
                    channelPlayerId = ChannelDataManager.getConnectedChannelID(context, channelName);

                    // 내 자신에 대한 연동이면 세션에 정보추가
                    if(playerID.equals(SessionImpl.getInstance().getPlayerID())) {
                        // The session's server-link map is updated, and onUpdated(5) fired, only
                        // when the link is to the session's own player. For a newly created
                        // player, createChannelConnection writes the stored record itself.
                        String idKey = iChannel.getIdKey();
                        SessionImpl.getInstance().addConnectedChannelsByAuthServer(idKey, channelPlayerId);
                        SessionImpl.getInstance().onUpdated(5);
                    }
                }
                responseOnConnect(channelCode, channelPlayerId, connectToChannelListener, result, list);
            }
        });
    }

    /**
     * Returns the channel ID that the stored auth record lists for this idKey, or null when the
     * map is missing or lacks the key. A null result lets requestPlayerInfoByChannelID link
     * directly instead of offering a new player.
     */
    private String getLinkedChannelID(Context context, String idKey) {
        Map<String, String> connectedChannelsByAuthServer = AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(context);
        if (connectedChannelsByAuthServer != null && connectedChannelsByAuthServer.containsKey(idKey)) {
            return connectedChannelsByAuthServer.get(idKey);
        }
        return null;
    }

    /**
     * Returns the holder's single instance and creates it on first use.
     */
    public static ChannelManager getInstance() {
        return ChannelManagerHolder.Instance;
    }

    /**
     * Calls initialize on each channel registered so far, so addChannel must run before this;
     * channels added later are not initialized here.
     */
    void initialize() {
        Set<String> keys = channelMap.keySet();

        for (String key : keys) {
            IChannel channel = channelMap.get(key);
            channel.initialize();
        }
    }

    /**
     * Signs out every registered channel with an empty listener, so the sign-out results are
     * ignored.
     */
    void resetChannel() {
        Set<String> keys = getChannelKeys();

        for (String key : keys) {
            IChannel channel = channelMap.get(key);

            Log.v(TAG, "try to channelSignIn " + key);
            channel.signOut(new Session.DisconnectFromChannelListener() {
                @Override
                public void onDisconnect(Result result) {

                }
            });
        }
    }

    /**
     * Keys the channel by its own name, so later lookups must use exactly that name; a duplicate
     * name replaces the earlier channel.
     */
    void addChannel(IChannel channel) {
        channelMap.put(channel.getName(), channel);
    }

    /**
     * Returns null for an unregistered name.
     */
    public IChannel getChannel(String channelName) {
        return channelMap.get(channelName);
    }

    /**
     * Returns the map's live key view rather than a copy, so callers see later additions.
     */
    public Set<String> getChannelKeys() {
        return channelMap.keySet();
    }

    /**
     * Decides how a channel ID signed in through the SDK relates to players on the auth server. If
     * the current player already owns it, the server's result is returned. If another player owns
     * it, the caller gets a Load option, plus Cancel when the channel offers one, with
     * 327682/-102101. If nobody owns it, the channel is linked at once when the current player has
     * no link of this kind; otherwise a Create option, plus Cancel, comes back with
     * 327683/-102102.
     */
    public void requestPlayerInfoByChannelID(final String channelName, final String channelPlayerId, final Session.ConnectToChannelListener connectToChannelListener) {
        final IChannel iChannel = channelMap.get(channelName);
        // An unregistered channel is answered with channel code "0" and 196611, and the connect
        // guard is released.
        if (iChannel == null) {
            responseOnConnect("0", channelPlayerId, connectToChannelListener, new Result(196611, "Not supported API"), new ArrayList<Session.ChannelConnectOption>());
            return;
        }
        final String channelCode = iChannel.getCode();
        final String idKey = iChannel.getIdKey();

        final SessionImpl session = SessionImpl.getInstance();

        // The current player's existing channel ID for this idKey, read from the stored auth data
        // rather than the session. It decides between a direct link and a Create option, and it is
        // the channel ID carried by any Cancel option.
        String linkedChannelIDAtMyPlayerID = getLinkedChannelID(ActivityManager.getInstance().getApplicationContext(), idKey);

        final String gameCode = Configuration.getGameCode();
        final String playerID = session.getPlayerID();
        final String region = session.getRegion();
        final String gameToken = session.getGameToken();

        final ChannelNetwork channelNetwork = ChannelNetwork.INSTANCE;
        // The channel code must be a decimal integer string; anything else throws
        // NumberFormatException here, before any request is sent.
        final int channelCodeInt = Integer.parseInt(channelCode);
        // path is used only to tag error messages with the endpoint.
        final String path = channelNetwork.makeChannelGetPath(channelCodeInt, channelPlayerId);

        channelNetwork.getChannel(
                PlatformDetails.INSTANCE.getGatewayUrlAuth(),
                gameCode,
                playerID,
                gameToken,
                channelCodeInt,
                channelPlayerId,
                new Function2() {
                    @Override
                    public Object invoke(Object result, Object response) {
                        return invoke((Result) result, (JSONObject) response);
                    }

                    public Unit invoke(final Result result, final JSONObject response) {
                        Result temp_result;
                        // A transport failure other than code 65538 is replied to at once, with a
                        // null channel ID.
                        if (!result.isSuccess() && result.getCode() != 65538) {
                            temp_result = new Result(
                                    result.getCode(),
                                    result.getDetailCode(),
                                    result.getMessage() + " : " + result.getHttpStatusCode() + " (" + path +")"
                            );
                            responseOnConnect(channelCode, null, connectToChannelListener, temp_result, new ArrayList<Session.ChannelConnectOption>());
                            return null;
                        }

                        try {
                            // A body without errorCode yields -1 and is reported as an auth server
                            // outage under 65538.
                            int errorCode = response.optInt("errorCode", -1);
                            if (errorCode == -1) {
                                // Auth Server 장애
                                temp_result = new Result(65538,
                                        result.getDetailCode(),
                                        result.getMessage() + " : " + result.getHttpStatusCode() + " (" + path +")");

                                responseOnConnect(channelCode, channelPlayerId, connectToChannelListener, temp_result, new ArrayList<Session.ChannelConnectOption>());
                                return null;
                            }

                            // 이 변수에 대상이 있다/없다를 설정함
                            boolean isExistOtherPlayer = false;

                            ChannelPlayerData chanelPlayerData = null;
                            // errorCode 0 means the server found an owner and 404 means nobody
                            // owns the ID. Any other code is reported under 65538 with the
                            // server's errorMessage, which must be present or the JSONException
                            // path runs.
                            if (errorCode == 0) {
                                isExistOtherPlayer = true;

                                chanelPlayerData = parseChannelData(response);
                                // The channel already belongs to the current player, so there is
                                // nothing to link; the server's result goes back with an empty
                                // option list.
                                if (chanelPlayerData.getPlayerId().equals(playerID)) {
                                    responseOnConnect(channelCode, channelPlayerId, connectToChannelListener, result, new ArrayList<Session.ChannelConnectOption>());
                                    return null;
                                }
                            } else if (errorCode == 404) {
                                isExistOtherPlayer = false;
                            } else {
                                String errorMessage = response.getString("errorMessage");

                                // 클라이언트에게 ChannelInfo 요청시 알수없는 서버 장애 case
                                temp_result = new Result(65538,
                                        errorCode,
                                        "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (" + path +")");

                                responseOnConnect(channelCode, channelPlayerId, connectToChannelListener, temp_result, new ArrayList<Session.ChannelConnectOption>());

                                return null;
                            }

                            // 만약 존재하는 경우, 존재하지 않는 경우를 판단

                            // channel is linked to another player -> offer loading that player
                            if (isExistOtherPlayer == true) {
                                final List<Session.ChannelConnectOption> channelConnectOptions = new ArrayList<>();

                                // Load option: the owner's player ID, this channel, the channel ID
                                // just signed in, and the owner's region.
                                final Session.ChannelConnectOption loadOption = new Session.ChannelConnectOption(
                                        Session.ChannelConnectOptionType.LoadChannelConnection,
                                        chanelPlayerData != null ? chanelPlayerData.getPlayerId() : null,
                                        channelName,
                                        channelPlayerId,
                                        chanelPlayerData != null ? chanelPlayerData.getGameRegion() : null);


                                // provideOption이 false면 바로 progress 실행
                                if (iChannel.provideOption() == false) {
                                    // Channels that give no options load at once. The select reply
                                    // is forwarded as the connect reply, with the option list
                                    // still empty because nothing has been added to it yet.
                                    ChannelManager.this.loadChannelConnection(channelName, loadOption, new Session.SelectChannelConnectOptionListener() {
                                        @Override
                                        public void onSelect(Result result) {
                                            ChannelManager.this.responseOnConnect(channelCode, channelPlayerId, connectToChannelListener, result, channelConnectOptions);
                                        }
                                    });
                                    return null;
                                }

                                // Cancel, when the channel offers it, keeps the current player
                                // with its existing channel ID and is listed before the Load
                                // option.
                                if (iChannel.provideCancelOption()) {
                                    final Session.ChannelConnectOption cancelOption = new Session.ChannelConnectOption(
                                            Session.ChannelConnectOptionType.Cancel,
                                            playerID,
                                            channelName,
                                            linkedChannelIDAtMyPlayerID,
                                            region
                                    );
                                    channelConnectOptions.add(cancelOption);
                                }

                                channelConnectOptions.add(loadOption);
                                // The result message is the option list's toString; the list
                                // itself goes to the listener, to be passed back through
                                // selectChannelConnectOption.
                                temp_result = new Result(327682, -102101, channelConnectOptions.toString());
                                ChannelManager.this.responseOnConnect(channelCode, channelPlayerId, connectToChannelListener, temp_result, channelConnectOptions);
                            // channel is not linked to any player
                            } else {

                                // my player has no linked channel of this kind -> link directly
                                if (linkedChannelIDAtMyPlayerID == null) {
                                    // Direct link with the session's player and token. Because
                                    // playerID is the session's own, setChannelId also updates the
                                    // session's server links.
                                    setChannelId(channelName, playerID, gameToken, connectToChannelListener);
                                }
                                // my player is already linked to another channel ID -> offer a new player
                                else {

                                    final List<Session.ChannelConnectOption> channelConnectOptions = new ArrayList<>();

                                    // The Create option has no player ID, because
                                    // createChannelConnection generates it.
                                    final Session.ChannelConnectOption createOption = new Session.ChannelConnectOption(
                                            Session.ChannelConnectOptionType.CreateChannelConnection,
                                            null,
                                            channelName,
                                            channelPlayerId,
                                            region);

                                    // provideOption이 false면 바로 progress 실행
                                    if (iChannel.provideOption() == false) {
                                        // Channels that give no options create the new player at
                                        // once, and the select reply becomes the connect reply.
                                        ChannelManager.this.createChannelConnection(channelName, createOption, new Session.SelectChannelConnectOptionListener() {
                                            @Override
                                            public void onSelect(Result result) {
                                                ChannelManager.this.responseOnConnect(channelCode, channelPlayerId, connectToChannelListener, result, channelConnectOptions);
                                            }
                                        });
                                        return null;
                                    }

                                    // As in the Load case, Cancel keeps the current player with
                                    // its existing channel ID and comes first in the list.
                                    if (iChannel.provideCancelOption()) {
                                        final Session.ChannelConnectOption cancelOption = new Session.ChannelConnectOption(
                                                Session.ChannelConnectOptionType.Cancel,
                                                playerID,
                                                channelName,
                                                linkedChannelIDAtMyPlayerID,
                                                region
                                        );
                                        channelConnectOptions.add(cancelOption);
                                    }

                                    channelConnectOptions.add(createOption);
                                    // Same reply shape as the Load case, with 327683/-102102 and
                                    // the Create option last.
                                    temp_result = new Result(327683, -102102, channelConnectOptions.toString());
                                    ChannelManager.this.responseOnConnect(channelCode, channelPlayerId, connectToChannelListener, temp_result, channelConnectOptions);
                                }
                            }
                        } catch (JSONException e) {
                            // Any JSON failure, including a missing errorMessage or owner data,
                            // ends the attempt with 196613/-102004 and a null channel ID.
                            e.printStackTrace();

                            temp_result = new Result(
                                    196613,
                                    -102004,
                                    e.getMessage()
                            );
                            responseOnConnect(channelCode, null, connectToChannelListener, temp_result, new ArrayList<Session.ChannelConnectOption>());
                            return null;
                        }
                        return null;
                    }
                }
        );
    }

    /**
     * Entry point for linking a channel. It validates the input, takes the in-progress guard,
     * requires a game token and then runs the channel SDK sign-in. A successful SDK sign-in goes
     * to the listener directly on the SDK's thread, and the guard stays set until a later
     * responseOnConnect clears it, such as the one requestPlayerInfoByChannelID sends. A failed
     * sign-in goes through responseOnConnect, which releases the guard.
     */
    public void connectToChannel(String channelName, Session.ConnectToChannelListener connectToChannelListener) {
        Log.v(TAG, "API called : connectToChannel");

        // With no listener the call returns silently and the guard is left as it was.
        if (connectToChannelListener == null) {
            Log.e(TAG, "ChannelLoginListener is null");
            return;
        }

        if (channelName == null) {
            Log.e(TAG, "ChannelName is null");
            responseOnConnect(channelName, null, connectToChannelListener, new Result(196610, -102103, "ChannelName is null"), new ArrayList<Session.ChannelConnectOption>(), false);
            return;
        }

        final IChannel iChannel = channelMap.get(channelName);
        if (iChannel == null) {
            Log.e(TAG, "Channel is null: " + channelName);
            String message = "Not supported API";
            responseOnConnect(channelName, null, connectToChannelListener, new Result(196611, -102100, message), new ArrayList<Session.ChannelConnectOption>(), false);
            return;
        }

        // A second call while one is running is refused with 196614/-102104 and changeCallingFlag
        // false, so the running call keeps the guard.
        if (isCalledConnectToChannel == true) {
            String message = "Already API called : connectToChannel";
            Result error = new Result(196614, -102104, message);
            responseOnConnect(iChannel.getCode(), null, connectToChannelListener, error, new ArrayList<Session.ChannelConnectOption>(), false);
            return;
        }

        // The channel named "Facebook" does not take the guard when the class
        // com.facebook.unity.FB is present, so repeated calls are allowed in that setup.
        if ("Facebook".equals(iChannel.getName())
                && Utils.containsClass("com.facebook.unity.FB")) {
            Log.d(TAG, "connect To Channel by Unity facebook sdk");
        } else {
            isCalledConnectToChannel = true;
        }

        // This check comes after the guard is taken, so its reply uses the default form and
        // releases the guard again.
        if (SessionImpl.getInstance().getGameToken() == null) {
            Log.e(TAG, "Not authenticated");
            Result error = new Result(196609, -102001, "Not authenticated");
            responseOnConnect(iChannel.getCode(), null, connectToChannelListener, error, new ArrayList<Session.ChannelConnectOption>());
            return;
        }

        iChannel.signIn(new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> list) {
                if (result.isSuccess()) {
                    connectToChannelListener.onConnect(result, list);
                } else {
                    responseOnConnect(iChannel.getCode(), null, connectToChannelListener, result, list);
                }
            }
        });
    }

    /**
     * Signs the channel SDK out and passes its result straight to the listener, on whatever thread
     * the SDK uses. The channel ID is read before signOut so the disconnect log still has it; the
     * log is written only for code 0 and a non-empty ID.
     */
    public void disconnectFromChannel(String channelName, Session.DisconnectFromChannelListener listener) {
        Log.v(TAG, "API called : disconnectFromChannel");

        if (listener == null) {
            Log.e(TAG, "ChannelLogoutListener is null");
            return;
        }

        if (channelName == null) {
            Log.e(TAG, "Channel is null");
            if(listener != null) {
                responseOnDisconenct(listener, new Result(196610, -104101, "Channel is null"));
            }
            return;
        }

        final IChannel iChannel = channelMap.get(channelName);
        if (iChannel == null) {
            Log.e(TAG, "Channel is null: " + channelName);
            String message = "Not supported API";
            responseOnDisconenct(listener, new Result(196611, -104100, message));
            return;
        }

        final String disconnectChannelID = ChannelDataManager.getConnectedChannelID(ActivityManager.getInstance().getApplicationContext(), channelName);

        iChannel.signOut(new Session.DisconnectFromChannelListener() {
            @Override
            public void onDisconnect(final Result result) {
                if (result.getCode() == 0 && !TextUtils.isEmpty(disconnectChannelID)) {
                    ZalvovanLog.disconnecToChannel(iChannel.getCode(), disconnectChannelID);
                }

                if (listener != null) {
                    listener.onDisconnect(result);
                }
            }
        });
    }

    /**
     * Replaces the single stored listener, so a later call overwrites an earlier one; passing null
     * removes it.
     */
    public void setChannelSignInListener(Session.ChannelSignInListener channellistener) {
        Log.v(TAG, "setChannelSignInListener. channelSignInListener : " + channellistener);

        if (null == channellistener) {
            Log.v(TAG, "channelSignInListener is null. try to delete previous channelSingInListenr");

            if (null == channelSignInListener) {
                Log.v(TAG, "saved channelSignInListener is null");
            } else {
                channelSignInListener = null;
                Log.v(TAG, "saved channelSignInListener is removed");
            }

            return;
        }

        Log.v(TAG, "previous channelSignInListener : " + channelSignInListener);
        channelSignInListener = channellistener;
        Log.v(TAG, "after channelSignInListener : " + channelSignInListener);
        Log.v(TAG, "setChannelSignInListener was set");
    }

    /**
     * Public entry for the option the user picked from a connect reply. A null channel name or
     * option is reported through responseOnSelect, a null listener returns silently, and an
     * unregistered channel gets 196611/-103102. Otherwise doSelectChannelConnectOption dispatches
     * on the option type.
     */
    public void selectChannelConnectOption(String channelName, Session.ChannelConnectOption channelConnectOption, Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        if (channelName == null) {
            Log.e(TAG, "Channel is null");
            if (selectChannelConnectOptionListener != null) {
                responseOnSelect(channelName, selectChannelConnectOptionListener, new Result(196610, -103103, "Channel is null"));
            }
            return;
        }

        if (channelConnectOption == null) {
            String message = "channelConnectOption is null";
            responseOnSelect(channelName, selectChannelConnectOptionListener, new Result(196610, -103100, message));
            return;
        }

        if (selectChannelConnectOptionListener == null) {
            Log.e(TAG, "ChannelLoginListener is null");
            return;
        }

        if (channelMap.containsKey(channelName)) {
            doSelectChannelConnectOption(channelName, channelConnectOption, selectChannelConnectOptionListener);
        } else {
            String message = "Not supported API";
            responseOnSelect(channelName, selectChannelConnectOptionListener, new Result(196611, -103102, message));
        }
    }

    /**
     * Returns null whenever the session has no game token, even if a channel ID is stored;
     * otherwise it returns the ID held by ChannelDataManager.
     */
    public String getChannelID(String channelName) {
        if (SessionImpl.getInstance().getGameToken() == null) {
            Log.v(TAG, "getChannelID. Not SignIn . return null : " + channelName);
            return null;
        }
        return ChannelDataManager.getConnectedChannelID(ActivityManager.getInstance().getApplicationContext(), channelName);
    }

    /**
     * True only if every registered channel passes its own check; it stops at the first failure,
     * and an empty map gives true.
     */
    public boolean checkConfiguration() {
        for (String iChanName : channelMap.keySet()) {
            if (!channelMap.get(iChanName).checkConfiguration()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reconciles locally stored channel IDs with the auth server's map of idKey to channel ID.
     * Channels with no local ID are left alone. A local ID that the server lacks or lists
     * differently signs that channel out, and a match starts the SDK's autoSignIn. For example, a
     * server value "A1" with a local "A1" signs in, while a local "B2" signs out.
     */
    void channelAutoSignIn(JSONObject authServerChannelInfo) {
        if (authServerChannelInfo == null) {
            return;
        }

        final Context context = ActivityManager.getInstance().getApplicationContext();
        for (String channelName : getChannelKeys()) {
            final IChannel channel = channelMap.get(channelName);
            // A missing key yields an empty string, which the check below treats as not matching.
            String serverUUID = authServerChannelInfo.optString(channel.getIdKey(), new String());
            String localUUID = ChannelDataManager.getConnectedChannelID(context, channelName);

            if (TextUtils.isEmpty(localUUID)) {
                continue;
            }

            if (TextUtils.isEmpty(serverUUID) || !localUUID.equals(serverUUID)) {
                Log.v(TAG, "not matched channel: " + channelName);
                channel.signOut(new Session.DisconnectFromChannelListener() {
                    @Override
                    public void onDisconnect(Result result) {
                    }
                });
                continue;
            }

            Log.v(TAG, "try to channelSignIn " + channelName);
            // The auto sign-in result reaches the app's listener through responseChannelSignIn.
            channel.autoSignIn(new Session.ChannelSignInListener() {
                @Override
                public void onChannelSignIn(Result result, String channelName) {
                    ChannelManager.this.responseChannelSignIn(result, channelName);
                }
            });
        }
    }

    /**
     * Forwards auto sign-in results to the stored listener, on the UI thread when an activity
     * exists and on the calling thread otherwise; with no listener the result is only logged.
     */
    private void responseChannelSignIn(Result result, final String channelName) {
        Log.d(TAG, "responseChannelSignInConnnected" + result + ", channel : " + channelName);
        final Activity currentActivity = ActivityManager.getInstance().getActivity();

        if (channelSignInListener != null) {
            if (currentActivity == null) {
                channelSignInListener.onChannelSignIn(result, channelName);
            } else {
                final Result finalResult = result;
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        channelSignInListener.onChannelSignIn(finalResult, channelName);
                    }
                });
            }
        }
    }

    /**
     * Asks each registered channel to print its own state.
     */
    public void print() {
        Set<String> keys = channelMap.keySet();
        for (String key : keys) {
            IChannel channel = channelMap.get(key);
            channel.print();
        }
    }
}
