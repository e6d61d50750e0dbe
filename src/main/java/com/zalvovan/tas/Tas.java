package com.zalvovan.tas;

import android.content.Context;

import com.zalvovan.tas.loader.ExpansionLoader;

/**
 * Tas 시작하기 위한 기본 class
 */
public class Tas {
    /**
     * Tas 초기화 수행
     * @param context Activity or Application context
     * @param callback Tas message callback interface
     * @return boolean initialize 성공여부
     */
    public static boolean initialize(Context context, OnMessageListener callback) {
        return ExpansionLoader.getInstance().initialize(context, callback);
    }

    /**
     * 래핑된 SDK버전을 리턴한다.
     * @return String SDK versioning
     */
    public static String getVersion() {
        return ExpansionLoader.getInstance().getVersion();
    }

    /**
     * Tas 에게 메세지를 전송한다.
     * @param what int 전송할 메세지 코드
     * @param message String Blob json String value
     */
    public static void sendMessage(int what, String message) {
        ExpansionLoader.getInstance().sendMessage(what, message);
    }

    /**
     * Tas 에게 비동기 메세지를 전송한다.
     * @param message String Blob json String value
     */
    public static void sendAsyncMessage(String message) {
        ExpansionLoader.getInstance().sendAsyncMessage(message);
    }
}
