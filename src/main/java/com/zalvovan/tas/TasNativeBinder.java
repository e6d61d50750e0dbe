package com.zalvovan.tas;

/**
 * Tas native callback 처리를 위한 class
 */
public class TasNativeBinder implements OnMessageListener {
    public TasNativeBinder(){
    }

    @Override
    public native void onMessage(int what, String message, Object arg1);
}
