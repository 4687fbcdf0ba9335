/*
 * Holds the key and request code for an OAuth callback.
 */
package com.peldaria.gamesdk.util;

/**
 * Oauth相关的配置常量
 */
public class OAuthConfig {
    public static final String OAUTH_CALLBACK_KEY = "key_oauth_callback";
    public static final int OAUTH_CALLBACK_CODE = 101001;
}
