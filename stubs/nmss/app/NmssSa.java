package nmss.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the NMSS anti-cheat library (not served). It keeps the game's detection messages, answers an
 * app certificate value (the SHA-256 of the server's token and the app's signing certificates) and reports
 * an integrity error through the detect callback; it detects no hacking tool on this device.
 */
public class NmssSa {
    public interface DetectCallBack {
        void onDetectNotify(int callConst, String callMsg);

        void InitCallbackStrings();
    }

    public static final int DETECT_APK_INTEGRITY = 1;

    private static final NmssSa instance = new NmssSa();

    private final Map<String, String> customMessages = new HashMap<>();
    private Activity activity;
    private DetectCallBack callBack;

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, DetectCallBack callBack) {
        this.activity = activity;
        this.callBack = callBack;
        callBack.InitCallbackStrings();
    }

    /** Starts detection for the user; no hacking tool is found on this device. */
    public void run(String userId) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void SetCustomMsg(String key, String message) {
        customMessages.put(key, message);
    }

    public void GetPoint(float x, float y) {
    }

    public String getCertValue(String token) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(token.getBytes(StandardCharsets.UTF_8));
            Signature[] signatures = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    digest.update(signature.toByteArray());
                }
            }
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public void detectApkIntgError(boolean notify, boolean exit) {
        if (notify && callBack != null) {
            String message = customMessages.get(String.valueOf(DETECT_APK_INTEGRITY));
            callBack.onDetectNotify(DETECT_APK_INTEGRITY, message != null ? message : customMessages.get("default"));
        }
        if (exit && activity != null) {
            activity.finish();
        }
    }
}
