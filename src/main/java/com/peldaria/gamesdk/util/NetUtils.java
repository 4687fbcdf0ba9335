/*
 * Reads the active network from ConnectivityManager and returns its type name, or NONE when either
 * the service or an active network is missing.
 */
package com.peldaria.gamesdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具类
 */
public class NetUtils {
    public static final String NETWORK_NONE = "NONE";

    /**
     * 获取当前网络类型
     *
     * @return 当前网络的类型名（如 "WIFI"、"MOBILE"），无网络时为 "NONE"
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) {
            return NETWORK_NONE;
        }
        // The platform's name is passed through unchanged, with no case mapping.
        return info.getTypeName();
    }
}
