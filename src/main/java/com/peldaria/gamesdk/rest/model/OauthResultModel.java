/*
 * App-facing result of an OAuth login: open id, access token, device-login flag, nickname and
 * avatar URL. toOauthModel builds it from the raw OauthResponse. Java serialization of this class
 * skips the inherited internalCode, because BaseModel is not Serializable.
 */
package com.peldaria.gamesdk.rest.model;

import com.peldaria.gamesdk.rest.model.api.OauthResponse;

import java.io.Serializable;

public class OauthResultModel extends BaseModel implements Serializable {

    private String open_id;
    private String access_token;
    private boolean isDeviceLogin;          // 是否是设备账号登录
    private String nickname;
    private String avatar_url;

    public OauthResultModel() {

    }

    public String getOpenId() {
        return open_id;
    }

    public void setOpenId(String openId) {
        this.open_id = openId;
    }

    public String getAccessToken() {
        return access_token;
    }

    public void setAccessToken(String accessToken) {
        this.access_token = accessToken;
    }

    public boolean isDeviceLogin() {
        return isDeviceLogin;
    }

    public void setDeviceLogin(boolean deviceLogin) {
        isDeviceLogin = deviceLogin;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    /**
     * Copies the access token, open id, nickname and avatar URL from the response and takes the
     * device-login flag from the caller. A null response gives a non-null model whose strings are
     * null and whose isDeviceLogin is false. The response's internalCode is not copied, so the
     * result always keeps 0.
     */
    public static OauthResultModel toOauthModel(OauthResponse oauthResponse, boolean isDeviceLogin) {
        OauthResultModel oauth = new OauthResultModel();
        if (oauthResponse == null) {
            return oauth;
        }
        oauth.setAccessToken(oauthResponse.getAccess_token());
        oauth.setOpenId(oauthResponse.getOpen_id());
        oauth.setDeviceLogin(isDeviceLogin);
        oauth.setNickname(oauthResponse.getNickname());
        oauth.setAvatar_url(oauthResponse.getAvatar_url());
        return oauth;
    }
}
