package net.zalvovan.m.billing.raven.network;

/**
 * 네트워크 응답 콜백. code 는 성공 시 0, 실패 시 HTTP 상태 또는 오류 코드.<br>
 * Network answer: the code is 0 on success, else the HTTP status or an error code.
 */
public abstract class NetworkCallback {
    public void onReceive(int code, String body) {
    }

    public void onReceive(int code, String errorMessage, String body) {
        onReceive(code, body);
    }
}
