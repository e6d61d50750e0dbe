package com.zalvovan.tas;

import android.content.Context;
import android.graphics.Point;

import com.zalvovan.tas.loader.ExpansionLoader;

/**
 * Tas에서 지원 하고 있는 기기 관련 기능을 지원하는 Helper class
 */
public class TasHelper {
    /**
     * 기기의 물리적인 화면 사이즈를 반환 받음.
     * @param context Activity or Application context
     */
    public static Point getDevicePhysicalScreenSize(Context context) {
        return ExpansionLoader.getInstance().getPhysicalScreenSize(context);
    }
}
