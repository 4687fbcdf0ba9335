/*
 * Properties payload for NewUser events, built by BaseModel.newInstance. AppID and Role start as
 * the unknown text until they are set, and OS is preset.
 */
package com.peldaria.gamesdk.tracker.entity;

import com.peldaria.gamesdk.tracker.EventType;
import com.peldaria.gamesdk.tracker.common.TrackerConstants;

/**
 * 新用户行为的Model，用户所有的新用户注册均使用该Model记录数据
 *
 */
public class NewUserModel extends BaseModel {

    //玩家角色（Tourist:游客;Registered:已注册）
    public static final String ROLE_TOURIST = "Tourist";
    public static final String ROLE_REGISTERED = "Registered";

    //游戏AppID
    public String AppID = TrackerConstants.UNKNOWN_TEXT;
    //玩家角色（Tourist:游客;Registered:已注册）
    public String Role = TrackerConstants.UNKNOWN_TEXT;
    //操作系统
    public String OS = TrackerConstants.OS;


    public NewUserModel(EventType PropertyEvent) {
        super(PropertyEvent);
    }

    /**
     * Delegates to BaseModel, which always returns true.
     */
    @Override
    public boolean isValid() {
        return super.isValid();
    }

}
