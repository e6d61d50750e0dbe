package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import net.zalvovan.m.billing.raven.refer.IAPConsts;

public class Utility {
    private static final Random random = new Random();
    private static String adid = "";
    private static String appSetId = "";

    /**
     * 첫 자리가 prefix 인 18자리 거래번호를 만든다 (prefix + 시각 + 난수).<br>
     * Makes an 18-digit transaction id that starts with the prefix digit (prefix, time, random).
     */
    public static long generateTransactionId(int prefix) {
        String time = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US).format(new Date());
        return Long.parseLong(prefix + time + String.format(Locale.US, "%02d", random.nextInt(100)));
    }

    /**
     * Manifest 의 application meta-data 값을 반환한다. 없으면 null.<br>
     * Returns the application meta-data value of the manifest, or null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isDevZone() {
        return IAPConsts.ZONE_TYPE__DEV.equalsIgnoreCase(ConfigurationImpl.getInstance().getZone());
    }

    /**
     * 구매 정보에 담을 광고 ID 를 받아 둔다.<br>
     * Keeps the advertising id that purchases carry.
     */
    public static void initADID(Activity activity) {
        Utils.getAdvertisingId(activity, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String advertisingId) {
                adid = advertisingId == null ? "" : advertisingId;
            }
        });
    }

    /**
     * 구매 정보에 담을 App set ID 를 받아 둔다.<br>
     * Keeps the app set id that purchases carry.
     */
    public static void initAppSetId(Activity activity) {
        Utils.getAppSetId(activity, new Utils.OnGetAppSetIdListener() {
            @Override
            public void onGetAppSetId(String id) {
                appSetId = id == null ? "" : id;
            }
        });
    }

    public static String getADID() {
        return adid;
    }

    public static String getAppSetId() {
        return appSetId;
    }
}
