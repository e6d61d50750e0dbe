package com.zalvovan.push.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDataManager {

    private final String TAG = "PushDataManager";   // 로그처리에 사용할 TAG 값

    private SharedPreferences preference;    // SharedPreferences 객체

    /**
     * 생성자 (Constructor). 단순히 Preference Manager를 가져오는 일만 한다.
     *
     * @param context	Android Context (Activity, Application, Service, BradcastReceiver 등)
     */
    public PushDataManager(Context context) {
        preference = context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE);
    }

    /**
     * 푸시 등록 ID
     *
     * @param pushRegistrationId 푸시 등록 ID
     */
    public void saveRegistrationId(String pushRegistrationId) {
        if (preference == null) {
            return;
        }

        SharedPreferences.Editor editor = preference.edit();
        if (pushRegistrationId == null) {
            editor.remove("gcmRegistrationId");
        } else {
            editor.putString("gcmRegistrationId", pushRegistrationId);
        }
        editor.commit();
    }

    /**
     * 등록한 푸쉬 ID (Push Registration ID)를 얻어옴.
     *
     * @return GCM 등록 ID (GCM Registration ID)
     */
    public String loadRegistrationId() {
        if (preference == null) {
            return null;
        }
        return preference.getString("gcmRegistrationId", null);
    }

    /**
     * allow 값
     *
     * @param serviceCode   소지표 코드
     * @param pushAllowFlag 푸시허용 플래그
     */
    public void savePushAllowFlag(String serviceCode, int pushAllowFlag) {
        if (preference == null) {
            return;
        }

        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("pushAllowFlag", pushAllowFlag);
        editor.apply();
    }

    /**
     * 푸시허용 플래그 값
     *
     * @param serviceCode   소지표 코드
     * @param world         월드서버
     * @param pushAllowFlag 푸시허용 플래그
     */
    public void savePushAllowFlag(String serviceCode, String world, int pushAllowFlag) {
        if (preference == null) {
            return;
        }

        SharedPreferences.Editor editor = preference.edit();
        if (pushAllowFlag < 0) {
            editor.remove("pushAllowFlag_" + serviceCode + "_" + world);
        } else {
            editor.putInt("pushAllowFlag_" + serviceCode + "_" + world, pushAllowFlag);
        }
        editor.commit();
    }

    /**
     * 월드별 푸시허용 플래그 값
     *
     * @param serviceCode 소지표 코드
     * @param allowFlags  월드별 푸시허용 플래그 리스트
     */
    public void savePushAllowFlag(String serviceCode, Map<String, Object> allowFlags) {
        if (preference == null) {
            return;
        }

        SharedPreferences.Editor editor = preference.edit();
        for (String world : allowFlags.keySet()) {
            editor.putInt("pushAllowFlag_" + serviceCode + "_" + world, (Integer) allowFlags.get(world));
        }
        editor.commit();
    }

    /**
     * 푸시허용 플래그 값을 얻어옴.
     *
     * @param serviceCode 소지표 코드
     * @return 푸시허용 플래그 값
     */
    public int loadPushAllowFlag(String serviceCode) {
        if (preference == null) {
            return 1000110;
        }

        int pushAllowFlag = preference.getInt("pushAllowFlag", -1);
        if (pushAllowFlag == -1) {
            pushAllowFlag = preference.getInt("pushAllowFlag_" + serviceCode, -1);

            if (pushAllowFlag != -1) {
                preference.edit().putInt("pushAllowFlag", pushAllowFlag).apply();
            } else {
                pushAllowFlag = 1000110;
            }
        }
        return pushAllowFlag;
    }

    /**
     * 월드별 푸시허용 플래그 값을 얻어옴.
     *
     * @param serviceCode	소지표 코드
     * @param world		월드서버
     */
    public int loadPushAllowFlag(String serviceCode, String world) {
        if (preference == null) {
            return 1000110;
        }
        return preference.getInt("pushAllowFlag_" + serviceCode + "_" + world, 1000110);
    }

    /**
     * 푸시 플래그 값이 존재하는지 검색
     *
     * @param serviceCode	소지표 코드
     */
    public boolean isContainPushAllowFlag(String serviceCode) {
        return preference.contains("pushAllowFlag_" + serviceCode);
    }

    /**
     * 월드별 푸시 플래그 값이 존재하는지 검색
     *
     * @param serviceCode	소지표 코드
     * @param world		월드서버
     */
    public boolean isContainPushAllowFlag(String serviceCode, String world) {
        return preference.contains("pushAllowFlag_" + serviceCode + "_" + world);
    }

    /**
     * allowPush에 사용되는 값
     *
     * @param pushInfo 푸시 정보
     */
    public void savePushInfo(String pushInfo) {
        if (preference == null) {
            return;
        }

        SharedPreferences.Editor editor = preference.edit();
        editor.putString("pushInfo", pushInfo);
        editor.commit();
    }

    /**
     * allowPush에 사용되는 값을 얻어옴.
     *
     * @return 푸시 정보
     */
    public String loadPushInfo() {
        if (preference == null) {
            return null;
        }
        return preference.getString("pushInfo", null);
    }

    /**
     * GCM 마이그레이션 완료
     */
    public void saveMigrate(boolean value) {
        if (preference == null) {
            return;
        }

        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean("gcmMigration", value);
        editor.commit();
    }

    /**
     * GCM 마이그레이션 완료되었는지
     *
     * @return  GCM 마이그레이션 완료 여부
     */
    public boolean loadMigrate() {
        if (preference == null) {
            return false;
        }

        return preference.getBoolean("gcmMigration", false);
    }

    /**
     * 마지막 로컬 푸시의 notification id값 저장
     *
     * @param notificationID	nofication id 값
     */
    public void saveCurrentLocalNotificationID(int notificationID) {
        if (preference == null) {
            return;
        }

        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("localNotificationID", notificationID);
        editor.commit();
    }

    /**
     * 마지막 로컬 푸시의 notification id값 얻어옴.
     * @return notification id
     */
    public int loadCurrentLocalNotificationID() {
        if (preference == null) {
            return 0;
        }
        return preference.getInt("localNotificationID", 0);
    }

    /**
     * 로컬 푸시 사용 여부가 변경될 때, 사용 여부와 해당 id를 저장
     *
     * @param isUse 		로컬 푸시 사용 여부
     * @param notificationID	해당 로컬푸시의 id값
     */
    public void saveUseLocalNotifications(boolean isUse, int notificationID) {
        if (preference == null) {
            return;
        }

        String useNotificationIDs = loadUseLocalNotifications();
        JSONArray jsonArray = makeJSonArray(useNotificationIDs);
        jsonArray = checkExistNotificationID(jsonArray, isUse, notificationID);

        SharedPreferences.Editor editor = preference.edit();
        editor.putString("useNotificationIDs", jsonArray.toString());
        editor.commit();
    }

    /**
     * 저장된 로컬 푸시의 사용여부 리스트를 포함한 jsonString 값을 얻어옴.
     *
     * @return	Json String
     */
    public String loadUseLocalNotifications() {
        if (preference == null) {
            return null;
        }
        return preference.getString("useNotificationIDs", null);
    }

    /**
     * 저장되어있던 nitification ID가 있는지 확인하고 있을 경우 해당 값을 변경, 없을 경우 새롭게 추가한다.
     *
     * @param jsonArray 	로컬 푸시의 사용여부 리스트를 가진 Json Array
     * @param isUse 		로컬 푸시 사용 여부
     * @param notificationID	로컬 푸시 id
     */
    private JSONArray checkExistNotificationID(JSONArray jsonArray, boolean isUse, int notificationID) {
        try {
            boolean isFind = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jobj = jsonArray.getJSONObject(i);
                if (jobj.getInt("notificationID") == notificationID) {
                    Log.v(TAG, "Already saved notifitionID : " + notificationID);
                    if (jobj.getBoolean("isUse") == isUse) {
                        Log.v(TAG, "Same value : " + isUse);
                    } else {
                        jobj.put("isUse", isUse);
                    }
                    isFind = true;
                    break;
                }
            }

            if (isFind == false) {
                JSONObject jobj = new JSONObject();
                jobj.put("isUse", isUse);
                jobj.put("notificationID", notificationID);
                jsonArray.put(jobj);
                Log.v(TAG, "New notificationID saved. notificationID : " + notificationID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * Json String을 이용해서 Json Array 생성
     */
    private JSONArray makeJSonArray(String jsonString) {
        JSONArray jsonArray = null;
        if (TextUtils.isEmpty(jsonString)) {
            jsonArray = new JSONArray();
        } else {
            try {
                jsonArray = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                // wrong data format -> 잘못된 데이터가 들어 있으므로 초기화함
                Log.e(TAG, "wrong data format delete data");
                jsonArray = new JSONArray();
            }
        }
        return jsonArray;
    }

    /**
     * SharedPreference 'isFirstPushRegistration' Key값으로 값의 유무 검색.
     * 최초 등록 여부를 확인하기 위함.
     *
     * @return	최초 등록 여부 (값이 없으면 true)
     */
    public boolean isFirstPushRegistration() {
        if (preference == null) {
            return true;
        }

        return preference.getBoolean("isFirstPushRegistration", true);
    }

    /**
     * SharedPreference Key값으로 'isFirstPushRegistration' 값을 저장
     */
    public void saveIsFirstPushRegistration(boolean bool) {
        if (preference == null) {
            return;
        }

        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean("isFirstPushRegistration", bool);
        editor.commit();
    }
}
