package com.peldaria.gamesdk.tracker.entity;

import com.peldaria.gamesdk.tracker.EventType;
import com.peldaria.gamesdk.tracker.common.JsonUtil;

/**
 * Model基类，所有Tracker数据的基类
 *
 */
public class BaseModel {

    /**
     * Event type of this model. equals compares only this field, so two models of the same type
     * are equal whatever their other fields hold.
     */
    public EventType PropertyEvent = EventType.NA;
    public int abtest_group = 0;

    public BaseModel() {
    }

    public BaseModel(EventType PropertyEvent) {
        this.PropertyEvent = PropertyEvent;
    }

    public BaseModel(EventType PropertyEvent, int abtest_group) {
        this.PropertyEvent = PropertyEvent;
        this.abtest_group = abtest_group;
    }

    /**
     * 获取Json格式字符串
     *
     * @return BaseModel的json格式
     */
    public String toJSON() {
        // Serializes every public field, including the subclass's, in compact form.
        return JsonUtil.toCompactJson(this);
    }

    /**
     * 得到类型Type
     *
     * @return type
     */
    protected EventType getType() {
        return PropertyEvent;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BaseModel) {
            return this.getType().equals(((BaseModel) obj).getType());
        } else {
            return false;
        }
    }

    /**
     * 得到key
     *
     * @return type
     */
    public EventType getEventKey() {
        return PropertyEvent;
    }

    /**
     * 是否有效:默认是有效的
     *
     * @return 是否有效
     */
    public boolean isValid() {
        return true;
    }

    /**
     * 根据key创建对应的Model
     *
     * @param key 事件类型
     * @return 对应的Model，未支持的类型返回null
     */
    public static BaseModel newInstance(EventType key) {
        // Login, NewUser, profile_set and StableStatus are mapped; any other type returns null,
        // and a null key throws NullPointerException in the switch.
        BaseModel model = null;
        switch (key) {
            case Login:
                model = new LoginModel(key);
                break;
            case NewUser:
                model = new NewUserModel(key);
                break;
            case profile_set:
                model = new ProfileSetModel(key);
                break;
            case StableStatus:
                model = new StableStatusModel(key);
                break;
        }
        return model;
    }

}
