/*
 * Properties payload for profile_set records, built by BaseModel.newInstance, with the same three
 * keys as NewUserModel.
 */
package com.peldaria.gamesdk.tracker.entity;

import com.peldaria.gamesdk.tracker.EventType;
import com.peldaria.gamesdk.tracker.common.TrackerConstants;

/**
 * 用户属性behavior的Model，所有的触发用户属性的均使用该Model记录数据
 *
 */
public class ProfileSetModel extends BaseModel {

    //玩家角色（Tourist:游客;Registered:已注册）
    public static final String ROLE_TOURIST = "Tourist";
    public static final String ROLE_REGISTERED = "Registered";

    /**
     * Field names are emitted verbatim as JSON keys, so renaming a field changes the reported key.
     */
    public String AppID = TrackerConstants.UNKNOWN_TEXT;//游戏AppID
    public String Role = TrackerConstants.UNKNOWN_TEXT;//玩家角色（Tourist:游客;Registered:已注册）
    public String OS = TrackerConstants.OS;//操作系统



    public ProfileSetModel(EventType PropertyEvent) {
        super(PropertyEvent);
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

}
