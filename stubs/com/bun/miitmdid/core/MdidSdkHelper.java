package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Stand-in for the MSA OAID SDK (not served): this device's manufacturer is not supported, so no OAID is given.
 */
public class MdidSdkHelper {
    private static final int INIT_ERROR_MANUFACTURER_NOSUPPORT = 1008611;

    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        return INIT_ERROR_MANUFACTURER_NOSUPPORT;
    }
}
