package com.dravovik.crashsight.proguard;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.dravovik.crashsight.crashreport.common.info.CommonInfo;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * A helper class to get system properties.
 */
abstract class SystemPropertyUtil {

    /**
     * Returns the value of the system property with the
     * specified {@code key}.
     *
     * @param key the property name
     * @return the value of the system property,
     * or an empty string if there is no property with that key.
     */
    static String getSystemProperty(String key) {
        String value;

        CommonInfo crashInfo = CommonInfo.getInstance();
        // Ask the native layer first
        if (crashInfo != null && crashInfo.nativeInfoProvider != null) {
            value = crashInfo.nativeInfoProvider.getSystemPropertyFromNative(key);
        } else {
            value = "";
        }

        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        // Let's see if we can find the property in /system/build.prop.
        value = readBuildProp(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.PIE) {
            // Before Android P, fall back to android.os.SystemProperties via reflection.
            value = readSystemPropertyReflect(key);
        }

        return value;
    }


    /**
     * Reads a property from /system/build.prop.
     *
     * @param key system props's key
     * @return the property value, or an empty string if it can't be read
     */
    private static String readBuildProp(String key) {
        FileInputStream inputStream = null;

        try {
            Properties p = new Properties();
            File file = new File(Environment.getRootDirectory(), "build.prop");
            inputStream = new FileInputStream(file);
            p.load(inputStream);

            return p.getProperty(key, "");
        } catch (Throwable exp) {
            return "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable exp) {
                }
            }
        }
    }


    private static String readSystemPropertyReflect(String key) {
        try {
            Class<?> systemPropsClazz = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropsClazz.getMethod("get", new Class[]{
                    String.class, String.class});
            return (String) getMethod.invoke(systemPropsClazz, new Object[]{key, ""});

        } catch (Exception ignored) {
        }
        return "";
    }
}
