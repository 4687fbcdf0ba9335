/*
 * Selects which server sign-on request SdkManager.login sends: account or device.
 */
package com.peldaria.gamesdk.account;

public enum LoginType {
    //账号登录
    KK_ACCOUNT,

    //设备登录
    DEVICE_ACCOUNT

}
