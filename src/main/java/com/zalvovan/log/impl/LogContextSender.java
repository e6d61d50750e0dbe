/*
 * Registers a game log context and a platform log context with a log-context server, and returns
 * the keys the server sends back after AES decryption. Each send builds a JSON body and queues the
 * request on LogThread, where it is posted through NetworkHelper. The reply's resultCode decides
 * what happens next: success codes carry a postfix that selects the IV and key used for
 * decryption, while partial or retryable codes resend one or both contexts. The two-context send
 * and the single-context send call each other for these resends and share one attempt counter.
 * Outcomes reach the caller only through OnSendListener, and they are dropped while no listener is
 * set.
 */
package com.zalvovan.log.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.NetworkHelper;

import kotlin.jvm.functions.Function2;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LogContextSender {
    private static final String TAG = LogContextSender.class.getSimpleName();

    /**
     * Counts attempts made through this instance across both send methods and every resend they
     * queue. It is only incremented here and never reset, so once it passes
     * LOG_MAX_RETRIES_DEFAULT, every later send on the same instance fails as soon as its runnable
     * runs.
     */
    private int count = 0;
    /**
     * Read each time an outcome is reported, not captured when a send starts. While it is null,
     * replies are still parsed and decrypted, but nobody is told the result.
     */
    private OnSendListener onSendListener;

    /**
     * Sends both contexts in one request to the /logcontext endpoint. This method only builds and
     * queues a runnable, so it returns before any listener call. The key arguments are later
     * compared with CommonLogManager's current keys to decide whether a resend is still worth
     * making.
     */
    public void send(String gameLogContextKey, String platformLogContextKey, JSONObject gameLogContext, JSONObject platformLogContext) {
        java.lang.Runnable run = new java.lang.Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retry count : " + count);
                // The check runs before the increment and uses >, so counts from 0 up to the limit
                // are all sent. With a limit of 3, counts 0 to 3 go out, and the fifth run reports
                // failure for both contexts.
                if (count > LogConfiguration.LOG_MAX_RETRIES_DEFAULT) {
                    if (onSendListener != null) {
                        onSendListener.onFailureGame();
                        onSendListener.onFailurePlatform();
                    }
                    return;
                }

                // The attempt is counted before the body is built, so a body that fails to build
                // or a failed request still uses up an attempt.
                count++;

                String logContextUrl = LogConfiguration.getLogContextUrl();
                // The suffix is added only to a non-empty base URL. An empty base stays empty, and
                // a null base is turned into "" below, so NetworkHelper is never given null.
                if (!TextUtils.isEmpty(logContextUrl)) {
                    logContextUrl += "/logcontext";
                }

                if (logContextUrl == null) {
                    logContextUrl = "";
                }

                // The body holds the SDK major version plus each context key with its context
                // value. Each value goes through getDeIdentificationLog with false before it is
                // added.
                JSONObject root = new JSONObject();
                try {
                    root.put("sdkVersion", Configuration.getMajorVersion());
                    root.put("logContextGameKey", gameLogContextKey);
                    root.put("logContextGameValue", DeIdentificationManager.INSTANCE.getDeIdentificationLog(gameLogContext, false));
                    root.put("logContextPlatformKey", platformLogContextKey);
                    root.put("logContextPlatformValue", DeIdentificationManager.INSTANCE.getDeIdentificationLog(platformLogContext, false));
                } catch (JSONException e) {
                    // JSONObject.put throws JSONException, which is caught here. A body that
                    // cannot be built ends this attempt with both failures and no resend.
                    e.printStackTrace();
                    if (onSendListener != null) {
                        onSendListener.onFailureGame();
                        onSendListener.onFailurePlatform();
                    }
                    return;
                }

                // A new NetworkHelper is created for each attempt, set to POST with a string
                // converter. Its own retry count, multiplier and 5-second timeout are separate
                // from the count field, which limits only the resends this class queues.
                NetworkHelper<String> networkHelper = new NetworkHelper<>(logContextUrl,
                        "POST", NetworkHelper.Companion.getCONVERTER_STRING());
                networkHelper.setRequestQueueTag(LogConfiguration.REQUEST_QUEUE_TAG);
                networkHelper.setRetryCount(LogConfiguration.LOG_MAX_RETRIES_DEFAULT);
                networkHelper.setRetryMultiplier(LogConfiguration.LOG_MAX_MULTI_DEFAULT);
                networkHelper.setTimeoutSecond(5);
                // The body is sent as JSON, so the server gets the root object built above.
                networkHelper.addHeader("Content-type", "application/json");
                networkHelper.execute(root, new Function2() {
                    @Override
                    public Object invoke(Object result, Object response) {
                        // Function2 is used raw here. This bridge casts the arguments to Result
                        // and String and hands them to the typed overload below.
                        return invoke((Result) result, (String) response);
                    }

                    // Turns one reply into listener calls and resends. A failed request or a reply
                    // that cannot be parsed fails both contexts, and otherwise resultCode picks
                    // between decryption, a partial resend and failure.
                    public Void invoke(Result result, final String response) {
                        if (result.isSuccess()) {
                            Log.d(TAG, "response: " + response);

                            try {
                                // A body that is not JSON, or that lacks resultCode, postfix or a
                                // key field, throws JSONException. That lands in the catch at the
                                // end and fails both contexts.
                                JSONObject jsonObject = new JSONObject(response);
                                int resultCode = jsonObject.getInt("resultCode");

                                if (resultCode == 1) { // success: decrypt both keys with the returned postfix
                                    // The postfix in the reply selects both the IV and the key
                                    // from LogConfiguration. If either one is empty, both contexts
                                    // fail rather than being reported as a success with an
                                    // unusable key.
                                    int postfix = jsonObject.getInt("postfix");
                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }
                                        return null;
                                    }

                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }
                                        return null;
                                    }

                                    String encryptGame = jsonObject.getString("logContextGameKey");
                                    String encryptPlatform = jsonObject.getString("logContextPlatformKey");

                                    // The same IV and key decrypt both returned strings. decrypt
                                    // returns "" for empty input or any cipher error, so
                                    // onSuccessGame or onSuccessPlatform can receive an empty
                                    // string.
                                    String decryptGame = decrypt(iv, key, encryptGame);
                                    String decryptPlatform = decrypt(iv, key, encryptPlatform);
                                    if (onSendListener != null) {
                                        onSendListener.onSuccessGame(decryptGame);
                                        onSendListener.onSuccessPlatform(decryptPlatform);
                                    }
                                } else if (resultCode == -2 || resultCode == -3 || resultCode == -5) {
                                    if (resultCode == -2) { // platform succeeded, game logContext is resent alone
                                        // A missing IV or key fails both contexts here as well,
                                        // before the platform result is reported or the game
                                        // context is resent.
                                        int postfix = jsonObject.getInt("postfix");
                                        String iv = LogConfiguration.getIV(postfix);
                                        if (TextUtils.isEmpty(iv)) {
                                            if (onSendListener != null) {
                                                onSendListener.onFailureGame();
                                                onSendListener.onFailurePlatform();
                                            }
                                            return null;
                                        }

                                        String key = LogConfiguration.getKey(postfix);
                                        if (TextUtils.isEmpty(key)) {
                                            if (onSendListener != null) {
                                                onSendListener.onFailureGame();
                                                onSendListener.onFailurePlatform();
                                            }
                                            return null;
                                        }

                                        String encryptPlatform = jsonObject.getString("logContextPlatformKey");

                                        // The platform success is reported first. After that, the
                                        // game context is either queued alone or reported as
                                        // failed.
                                        String decryptPlatform = decrypt(iv, key, encryptPlatform);
                                        if (onSendListener != null) {
                                            onSendListener.onSuccessPlatform(decryptPlatform);
                                        }

                                        // A game key that no longer matches CommonLogManager's
                                        // current key means this context is stale. It is reported
                                        // as a game failure instead of being resent.
                                        String currentGameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                        if (!gameLogContextKey.equals(currentGameLogContextKey)) {
                                            if (onSendListener != null) {
                                                onSendListener.onFailureGame();
                                            }
                                            return null;
                                        }

                                        // Queues a single-context send to /logcontextOne. It
                                        // shares count, so the overall attempt limit still applies
                                        // to this resend.
                                        send(true, currentGameLogContextKey, gameLogContext);
                                    } else {
                                        // retry only the logContexts whose key is still the current one
                                        String currentGameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                        // There are three cases. If both keys are still current,
                                        // both contexts are resent together. If only the game key
                                        // is current, the platform fails and the game context goes
                                        // alone. If the game key is stale, the game fails, and the
                                        // platform goes alone when its key is current and fails
                                        // when it is not.
                                        if (gameLogContextKey.equals(currentGameLogContextKey)) {
                                            String currentPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                            if (platformLogContextKey.equals(currentPlatformLogContextKey)) {
                                                // This calls the outer two-context send again, which
                                                // only queues a new runnable, so the retry does not
                                                // nest inside this callback.
                                                send(currentGameLogContextKey, currentPlatformLogContextKey, gameLogContext, platformLogContext);
                                            } else {
                                                if (onSendListener != null) {
                                                    onSendListener.onFailurePlatform();
                                                }
                                                send(true, currentGameLogContextKey, gameLogContext);
                                            }
                                        } else {
                                            if (onSendListener != null) {
                                                onSendListener.onFailureGame();
                                            }
                                            String currentPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                            if (platformLogContextKey.equals(currentPlatformLogContextKey)) {
                                                send(false, currentPlatformLogContextKey, platformLogContext);
                                            } else {
                                                if (onSendListener != null) {
                                                    onSendListener.onFailurePlatform();
                                                }
                                            }
                                        }
                                    }
                                } else if (resultCode == -1) { // game succeeded, platform logContext is resent alone
                                    // This branch mirrors code -2 with the roles swapped. The game
                                    // key is decrypted and reported, then the platform context is
                                    // resent alone only if its key is unchanged.
                                    int postfix = jsonObject.getInt("postfix");
                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }
                                        return null;
                                    }

                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }
                                        return null;
                                    }

                                    String encryptGame = jsonObject.getString("logContextGameKey");
                                    // Only the game field is read from this reply, so a missing
                                    // logContextPlatformKey does not matter here.
                                    String decryptGame = decrypt(iv, key, encryptGame);
                                    if (onSendListener != null) {
                                        onSendListener.onSuccessGame(decryptGame);
                                    }

                                    String currentPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                    if (platformLogContextKey.equals(currentPlatformLogContextKey)) {
                                        send(false, currentPlatformLogContextKey, platformLogContext);
                                    } else {
                                        if (onSendListener != null) {
                                            onSendListener.onFailurePlatform();
                                        }
                                    }
                                } else { // 그 이외의 에러.
                                    // Any code not handled above, such as 0, -4 or an unknown
                                    // value, fails both contexts with no resend.
                                    if (onSendListener != null) {
                                        onSendListener.onFailureGame();
                                        onSendListener.onFailurePlatform();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                if (onSendListener != null) {
                                    onSendListener.onFailureGame();
                                    onSendListener.onFailurePlatform();
                                }
                            }
                        } else {
                            // A request that did not succeed gets no resend from this class, and
                            // both contexts are reported as failed.
                            if (onSendListener != null) {
                                onSendListener.onFailureGame();
                                onSendListener.onFailurePlatform();
                            }
                        }

                        // Function2 must return a value, so the Void result is always null.
                        return null;
                    }
                });
            }
        };
        // This only enqueues the runnable. Nothing is sent, and count does not change, until
        // LogThread takes it.
        LogThread.getInstance().put(run);
    }

    /**
     * Sends one context to the /logcontextOne endpoint. isGameLogContext picks which listener
     * methods report the outcome: the game pair when true, the platform pair when false. It is
     * used for the partial resends of the two-context send and for its own resends.
     */
    public void send(boolean isGameLogContext, String logContextKey, JSONObject logContext) {
        java.lang.Runnable runnable = new java.lang.Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retry count : " + count);
                // This uses the same count field as the two-context send, so attempts made by both
                // methods count toward one limit.
                if (count > LogConfiguration.LOG_MAX_RETRIES_DEFAULT) {
                    if (onSendListener != null) {
                        if (isGameLogContext) {
                            onSendListener.onFailureGame();
                        } else {
                            onSendListener.onFailurePlatform();
                        }
                    }
                    return;
                }

                // The attempt is counted before the body is built, the same as in the two-context
                // send.
                count++;

                String logContextUrl = LogConfiguration.getLogContextUrl();
                if (!TextUtils.isEmpty(logContextUrl)) {
                    // An empty base URL gets no suffix, and a null base is replaced with "" just
                    // below.
                    logContextUrl += "/logcontextOne";
                }

                if (logContextUrl == null) {
                    logContextUrl = "";
                }

                JSONObject root = new JSONObject();
                try {
                    root.put("sdkVersion", Configuration.getMajorVersion());
                    // A single logContextKey and logContextValue pair takes the place of the
                    // separate game and platform fields.
                    root.put("logContextKey", logContextKey);
                    root.put("logContextValue", DeIdentificationManager.INSTANCE.getDeIdentificationLog(logContext, false));
                } catch (JSONException e) {
                    // A body that cannot be built fails only the side chosen by isGameLogContext.
                    e.printStackTrace();
                    if (onSendListener != null) {
                        if (isGameLogContext) {
                            onSendListener.onFailureGame();
                        } else {
                            onSendListener.onFailurePlatform();
                        }
                    }
                    return;
                }

                NetworkHelper<String> networkHelper = new NetworkHelper<>(logContextUrl,
                        "POST", NetworkHelper.Companion.getCONVERTER_STRING());
                networkHelper.setRequestQueueTag(LogConfiguration.REQUEST_QUEUE_TAG);
                networkHelper.setRetryCount(LogConfiguration.LOG_MAX_RETRIES_DEFAULT);
                networkHelper.setRetryMultiplier(LogConfiguration.LOG_MAX_MULTI_DEFAULT);
                networkHelper.setTimeoutSecond(5);
                networkHelper.addHeader("Content-type", "application/json");
                // This uses the same raw Function2 bridge pattern as the two-context send.
                networkHelper.execute(root, new Function2() {
                    @Override
                    public Object invoke(Object result, Object response) {
                        return invoke((Result) result, (String) response);
                    }

                    public Void invoke(Result result, final String response) {
                        if (result.isSuccess()) {
                            Log.d(TAG, "response: " + response);

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int resultCode = jsonObject.getInt("resultCode");

                                if (resultCode == 1) { // success decrypt
                                    // An empty IV or key fails only the side being sent, unlike
                                    // the two-context path, which fails both.
                                    int postfix = jsonObject.getInt("postfix");
                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (onSendListener != null) {
                                            if (isGameLogContext) {
                                                onSendListener.onFailureGame();
                                            } else {
                                                onSendListener.onFailurePlatform();
                                            }
                                        }
                                        return null;
                                    }

                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (onSendListener != null) {
                                            if (isGameLogContext) {
                                                onSendListener.onFailureGame();
                                            } else {
                                                onSendListener.onFailurePlatform();
                                            }
                                        }
                                        return null;
                                    }

                                    // The reply carries one encrypted key under logContextKey. It
                                    // is decrypted and reported on the side chosen by
                                    // isGameLogContext, and may be "" if decryption fails.
                                    String encryptKey = jsonObject.getString("logContextKey");

                                    String decryptKey = decrypt(iv, key, encryptKey);
                                    if (onSendListener != null) {
                                        if (isGameLogContext) {
                                            onSendListener.onSuccessGame(decryptKey);
                                        } else {
                                            onSendListener.onSuccessPlatform(decryptKey);
                                        }
                                    }
                                } else if (resultCode == -4 || resultCode == -5) {
                                    // resend only if the sent key is still the current one
                                    if (isGameLogContext) {
                                        // A current key queues another single send, bounded only
                                        // by count. A key that has changed since this send ends
                                        // with a failure on that side.
                                        String currentGameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                        if (logContextKey.equals(currentGameLogContextKey)) {
                                            send(true, currentGameLogContextKey, logContext);
                                        } else {
                                            if (onSendListener != null) {
                                                onSendListener.onFailureGame();
                                            }
                                        }
                                    } else {
                                        String currentPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                        if (logContextKey.equals(currentPlatformLogContextKey)) {
                                            send(false, currentPlatformLogContextKey, logContext);
                                        } else {
                                            if (onSendListener != null) {
                                                onSendListener.onFailurePlatform();
                                            }
                                        }
                                    }
                                } else {
                                    // Other codes fail this side with no resend. That includes -1
                                    // to -3, which the two-context path treats as partial results.
                                    if (onSendListener != null) {
                                        if (isGameLogContext) {
                                            onSendListener.onFailureGame();
                                        } else {
                                            onSendListener.onFailurePlatform();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A reply that is not JSON, or that lacks a field, fails only the
                                // side being sent.
                                e.printStackTrace();

                                if (onSendListener != null) {
                                    if (isGameLogContext) {
                                        onSendListener.onFailureGame();
                                    } else {
                                        onSendListener.onFailurePlatform();
                                    }
                                }
                            }
                        } else {
                            if (onSendListener != null) {
                                if (isGameLogContext) {
                                    onSendListener.onFailureGame();
                                } else {
                                    onSendListener.onFailurePlatform();
                                }
                            }
                        }

                        // This returns null for Function2, as the two-context callback does.
                        return null;
                    }
                });
            }
        };
        LogThread.getInstance().put(runnable);
    }

    // 여기서는 Fail 에 대한 부가적인 로직 없음.
    private String decrypt(String iv, String key, String encrypted) {
        // Empty cipher text returns "" without touching the cipher. An empty server field
        // therefore looks the same to callers as a failed decryption.
        if (TextUtils.isEmpty(encrypted)) {
            return "";
        }

        try {
            // The cipher text, key and IV all arrive Base64-encoded. Base64.decode throws
            // IllegalArgumentException on bad input, which is caught below.
            byte[] byteEncrypted = Base64.decode(encrypted, Base64.DEFAULT);

            byte[] valueKey = Base64.decode(key, Base64.DEFAULT);
            byte[] valueIv = Base64.decode(iv, Base64.DEFAULT);

            // This is AES in CBC mode with PKCS5 padding. The decoded key must be 16, 24 or 32
            // bytes and the IV 16 bytes, or init throws an exception that is caught below.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            final SecretKeySpec secretKey = new SecretKeySpec(valueKey, "AES");

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(valueIv));
            byte[] original = cipher.doFinal(byteEncrypted);

            // The decrypted bytes are turned into a String using the platform default charset.
            return new String(original);
        } catch (IllegalArgumentException
                | NoSuchAlgorithmException
                | NoSuchPaddingException
                | BadPaddingException
                | InvalidKeyException
                | IllegalBlockSizeException
                | InvalidAlgorithmParameterException e) {
            // Every listed failure collapses to "" with a warning. Callers cannot tell this apart
            // from an empty value sent by the server.
            e.printStackTrace();
            Log.w(TAG, "decrypt failure.");
        }

        return "";
    }

    /**
     * This replaces any earlier listener. Runnables already queued read the field only when they
     * report, so they report to whichever listener is set at that time.
     */
    public void setOnSendListener(OnSendListener onSendListener) {
        this.onSendListener = onSendListener;
    }

    /**
     * The success methods receive the decrypted key string, which can be empty when decryption
     * failed. The failure methods carry no reason, so stale keys, server error codes, network
     * errors and exhausted attempts all look the same to the caller.
     */
    public interface OnSendListener {
        void onSuccessGame(String decryptUserLogContext);

        void onSuccessPlatform(String decryptUserLogContext);

        void onFailureGame();

        void onFailurePlatform();
    }
}
