/*
 * Static helpers URL-encode text, render bytes as lowercase hex, and hold one process-wide HTTP
 * proxy that getProxy returns. The public instance fields are plain data holders that none of
 * these static methods read.
 */
package com.dravovik.crashsight.proguard;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.Locale;

public class NetworkUtil {

    public byte[] data;
    public long length;
    public String name;
    public String message;
    public long timestamp;
    public String path;
    public int type;
    private static Proxy proxy;

    /**
     * Uses form encoding, so spaces become "+". With keepPropertySymbol true, "a/b c" becomes
     * "a/b+c" instead of "a%2Fb+c".
     */
    public static String urlEncode(String rawData, boolean keepPropertySymbol) {
        String encoded;

        try {
            encoded = URLEncoder.encode(rawData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding is not supported.", e);
        }

        if (keepPropertySymbol) {
            encoded = encoded.replace("%2F", "/");
        }

        return encoded;
    }

    public static String bytesToHex(byte[] sourceBytes) {
        String str;

        // Two hex characters per byte, so the capacity is the length doubled.
        StringBuilder hexBuilder = new StringBuilder(sourceBytes.length << 1);
        for (int i = 0; i < sourceBytes.length; ++i) {
            // A negative byte sign-extends: -1 gives "ffffffff", which is cut to "ff". A small
            // value such as 10 gives "a", which is padded to "0a".
            str = Integer.toHexString(sourceBytes[i]);
            if (str.length() == 1) {
                hexBuilder.append("0");
            } else if (str.length() == 8) {
                str = str.substring(6);
            }
            hexBuilder.append(str);
        }

        return hexBuilder.toString().toLowerCase(Locale.getDefault());
    }

    public static Proxy getProxy() {
        return proxy;
    }

    /**
     * A null or empty address clears the proxy. Otherwise an HTTP proxy is built, and a port
     * outside 0 to 65535 makes InetSocketAddress throw.
     */
    public static void setProxy(String proxyAddress, int proxyPort) {
        if (TextUtils.isEmpty(proxyAddress)) {
            proxy = null;
        } else {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
        }
    }

    public static void setProxyAddress(InetAddress proxyAddress, int proxyPort) {
        if (proxyAddress == null) {
            proxy = null;
        } else {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
        }
    }
}
