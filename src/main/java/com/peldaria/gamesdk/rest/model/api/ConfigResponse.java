/*
 * Server configuration response holding a timeline polling interval, a cache switch and a tracking
 * switch.
 */
package com.peldaria.gamesdk.rest.model.api;

import com.peldaria.gamesdk.rest.model.BaseModel;

public class ConfigResponse extends BaseModel {

    /**
     * 时间线轮询间隔
     */
    private int timeline_polling_interval;
    /**
     * 缓存开关
     */
    private boolean cache_switch;
    /**
     * 收集用户操作埋点开关
     * 默认打开，服务端返回该字段则遵从服务器端配置
     */
    private boolean maa_switch = true;

    /**
     * Only maa_switch has a setter; without deserialization the other two fields keep their Java
     * defaults of 0 and false.
     */
    public int getTimeline_polling_interval() {
        return timeline_polling_interval;
    }

    public boolean isCache_switch() {
        return cache_switch;
    }

    public boolean isMaa_switch() {
        return maa_switch;
    }

    public void setMaa_switch(boolean maa_switch) {
        this.maa_switch = maa_switch;
    }
}
