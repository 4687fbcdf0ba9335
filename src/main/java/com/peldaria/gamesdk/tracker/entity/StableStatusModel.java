/*
 * Properties payload for StableStatus records, describing the device, app and network environment.
 * String fields start null and are left out of the JSON, because the Gson instances in JsonUtil do
 * not serialize nulls; numeric fields default to zero.
 */
package com.peldaria.gamesdk.tracker.entity;

import com.peldaria.gamesdk.tracker.EventType;
import com.peldaria.gamesdk.tracker.common.TrackerConstants;

/**
 * 设备及环境状态数据
 *
 */
public class StableStatusModel extends BaseModel {

    /**
     * The dollar-prefixed names go out unchanged as JSON keys. s_abtest_group is a separate key
     * from the inherited abtest_group.
     */
    public String $lib_version;
    public String $lib;//SDK类型
    public String $os;//操作系统
    public String $os_version;//系统版本号
    public String $app_version;//应用版本号
    public String $manufacturer;//设备厂商
    public String $model;//手机型号
    public int $screen_width = TrackerConstants.DEFAULT_INT_VALUE;//屏幕宽度
    public int $screen_height = TrackerConstants.DEFAULT_INT_VALUE;//屏幕高度

    public String $country;//国家
    public String $province;//省份
    public String $city;//城市
    public String $carrier;//运营商
    public String $network_type;//网络类型
    public boolean $wifi;//是否是wifi
    public String $browser;//浏览器
    public String $browser_version;//浏览器版本
    public int s_abtest_group = TrackerConstants.DEFAULT_INT_VALUE;//试验组



    public StableStatusModel(EventType PropertyEvent) {
        super(PropertyEvent);
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

}
