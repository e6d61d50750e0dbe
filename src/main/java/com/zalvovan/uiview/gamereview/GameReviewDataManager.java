package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Configuration;

/**
 * 앱평 모듈에서 사용하는 SharedPreferences를 다루는 클래스. 상태 저장, 리뷰 횟수 저장 등 전반적으로 사용된다.
 *
 */
public class GameReviewDataManager {
    private static SharedPreferences preferences;

    /**
     * 파일 이름 customerSupport
     */
    public static final String SETTING_FILENAME = "customerSupport";

    /**
     * 리뷰 상태를 다루는데 key로 사용됨
     */
    public static final String REVIEW_STATUS = "reviewStatus";

    /**
     * 리뷰 카운트를 다루는데 key로 사용됨
     */
    public static final String REVIEW_COUNT = "reviewCount";

    /**
     * 고객지원 모듈의 버전을 저장하는데 key로 사용됨
     */
    public static final String KEY_VERSION = "ZalvovanS.CustomerSupportVersion";

    /**
     * 리뷰 상태를 가져옴
     *
     * @param context 컨텍스트
     * @param pinId   PIN ID
     * @return 현재 리뷰 상태
     */
    public static int loadReviewStatus(Context context, String pinId) {
        if (context == null) {
            return 0;
        }

        createPreference(context);
        return preferences.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, 0);
    }

    /**
     * 리뷰 상태를 변조한다.
     *
     * @param context     컨텍스트
     * @param pinId       PIN ID
     * @param reviewState 변조할 리뷰 상태
     */
    public static void saveReviewStatus(Context context, String pinId, int reviewState) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, reviewState);
        editor.commit();
    }

    /**
     * 버전을 고려하여 리뷰 상태를 가져옴
     *
     * @param context 컨텍스트
     * @param pinId   PIN ID
     * @param version 버전
     * @return 현재 리뷰 상태
     */
    public static int loadReviewStatus(Context context, String pinId, long version) {
        if (context == null) {
            return 0;
        }

        createPreference(context);
        return version == 0 ? preferences.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, 0) :
                preferences.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId + "." + version, 0);
    }

    /**
     * 버전을 고려하여 리뷰 상태를 변조한다.
     *
     * @param context     컨텍스트
     * @param pinId       PIN ID
     * @param version     버전
     * @param reviewState 변조할 리뷰 상태
     */
    public static void saveReviewStatus(Context context, String pinId, long version, int reviewState) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(version == 0 ? REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId :
                REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId + "." + version, reviewState);
        editor.commit();
    }

    /**
     * 앱평 모듈의 SharedPreferences를 아직 없으면 생성한다.
     *
     * @param context 컨텍스트
     */
    public static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * 공통웹뷰의 현재 버전을 조회한다.
     *
     * @param context 컨텍스트
     * @return 공통웹뷰의 현재 버전
     */
    public static String getCommonWebViewVersion(Context context) {
        if (context == null) {
            return null;
        }

        SharedPreferences commonWebViewPrefernces = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
        return commonWebViewPrefernces.getString("ZalvovanS.CommonWebViewVersion", "");
    }

    /**
     * 고객지원 모듈의 버전을 조회한다.
     *
     * @param context 컨텍스트
     * @return 고객지원 모듈의 버전
     */
    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        return preferences.getString(KEY_VERSION, "1.0.0.4000");
    }

    /**
     * 버전을 고려하여 리뷰 횟수를 가져옴
     *
     * @param context 컨텍스트
     * @param pinId   PIN ID
     * @param version 버전
     * @return 현재까지 리뷰 횟수
     */
    public static int loadReviewCount(Context context, String pinId, long version) {
        if (context == null) {
            return 0;
        }

        createPreference(context);

        return version == 0 ? preferences.getInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId, 0) :
                preferences.getInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId + "." + version, 0);
    }

    /**
     * 현재 버전으로 리뷰를 매칭시켜 저장한다.
     *
     * @param context     컨텍스트
     * @param pinId       PIN ID
     * @param version     버전
     * @param reviewCount 현재까지 리뷰 횟수
     */
    public static void saveReviewCount(Context context, String pinId, long version, int reviewCount) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(version == 0 ? REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId :
                REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId + "." + version, reviewCount);
        editor.commit();
    }

    /**
     * 고객지원 모듈의 버전을 설정한다.
     *
     * @param context 컨텍스트
     * @param version 버전 문자열
     */
    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }
}
