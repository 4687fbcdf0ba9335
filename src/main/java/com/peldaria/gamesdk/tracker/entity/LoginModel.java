/*
 * Properties payload for Login events, built by BaseModel.newInstance. Gson turns its public
 * instance fields into JSON keys under their Java names. The static role and authorize constants
 * are left out of the output, because Gson skips static fields.
 */
package com.peldaria.gamesdk.tracker.entity;

import com.peldaria.gamesdk.tracker.EventType;
import com.peldaria.gamesdk.tracker.common.TrackerConstants;

/**
 * 登录行为的Model，用户所有的登录的均使用该Model记录数据
 *
 */
public class LoginModel extends BaseModel {

    //玩家角色（Tourist:游客;Registered:已注册）
    public static final String ROLE_TOURIST = "Tourist";
    public static final String ROLE_REGISTERED = "Registered";

    //认证类型（UserLogin：默认登入;Authorized：恢复登入）
    public static final String AUTHORIZE_LOGIN = "UserLogin";
    public static final String AUTHORIZE_RESUME = "Authorized";

    /*手游appID*/
    public String AppID = TrackerConstants.UNKNOWN_TEXT;

    /* 玩家角色（Tourist:游客;Registered:已注册）*/
    public String Role = TrackerConstants.UNKNOWN_TEXT;

    /*认证类型（UserLogin：默认登入;Authorized：恢复登入）*/
    public String AuthorizeType = TrackerConstants.UNKNOWN_TEXT;

    public boolean FirstTimeLogin = TrackerConstants.DEFAULT_BOOL_VALUE;//是否是首次登录
    public String OS = TrackerConstants.OS;//操作系统


    public LoginModel(EventType PropertyEvent) {
        super(PropertyEvent);
    }

    /**
     * Adds no checks of its own, so every instance counts as valid.
     */
    @Override
    public boolean isValid() {
        return super.isValid();
    }

}
