package com.quanovex.cameraview.util;

import android.os.Build;

public class DeviceUtil {

    /**
     * True on a Huawei Honor (荣耀) phone, whose brand Build reports as "HONOR".
     */
    public static boolean isHuaWeiRongyao() {
        return "honor".equalsIgnoreCase(Build.BRAND);
    }
}
