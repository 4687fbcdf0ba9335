/*
 * Constants shared by the tracker: data-collection and config endpoints, project names, default
 * field values and limits. Fields of an interface are implicitly public static final.
 */
package com.peldaria.gamesdk.tracker.common;

/**
 * Tracker常量
 *
 */
public interface TrackerConstants {
    //数据采集地址
    String SA_URL = "http://sa.tracker.example:8106/sa?project=";
    /**
     * Each endpoint ends in a project query parameter, so a caller appends a project name such as
     * GAME_COOPERATION_PROJECT.
     */
    String SA_CONFIG_URL = "http://sa.tracker.example:8106/config/?project=";
    String SA_SECURE_URL = "https://sa.tracker.example/sa?project=";
    String SA_SECURE_CONFIG_URL = "https://sa.tracker.example/config/?project=";
    //数据的类型
    String TRACK = "track";

    //测试环境项目
    String GAME_COOPERATION_TEST_PROJECT = "game_cooperation_test";
    //正式环境项目
    String GAME_COOPERATION_PROJECT = "game_cooperation";

    //构建SDK的版本号
    String SDK_VERSION = "1.6.13";

    //操作系统
    String OS = "Android";

    //无法获取
    String UNKNOWN_TEXT = "无法获取";

    //默认值
    int DEFAULT_INT_VALUE = 0;
    long DEFAULT_LONG_VALUE = 0;
    boolean DEFAULT_BOOL_VALUE = false;

    //最多重试次数
    int MAX_RETRY_COUNT = 4;

    //首页名称
    String HOME_PAGE_NAME = "HomePage";
}
