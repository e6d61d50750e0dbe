package com.zalvovan.tas;

/**
 * 메세지 Callback interface
 */
public interface OnMessageListener {
    /**
     * Tas 로부터 메세지가 전달될 때 callback 된다.
     * @param what int 상황 코드
     * @param message String 상세 정보
     * @param arg1 Object 추가 데이터
     */
    void onMessage(int what, String message, Object arg1);
}
