/*
 * Raw OAuth login response from the server: open id, access token, new-account flag, an app id,
 * nickname and avatar URL. OauthResultModel.toOauthModel copies the token, open id, nickname and
 * avatar URL into the app-facing model and leaves is_new_account and aibei_app_id behind. Like the
 * other Serializable models here, it loses the inherited internalCode under Java serialization.
 */
package com.peldaria.gamesdk.rest.model.api;

import com.peldaria.gamesdk.rest.model.BaseModel;

import java.io.Serializable;

public class OauthResponse extends BaseModel implements Serializable {

    private String open_id;
    // 用户的 access_token
    private String access_token;
    // 标识Oauth 登录，是不是新注册的用户
    private boolean is_new_account;
    //爱贝支付的app id
    private String aibei_app_id;

    //昵称
    private String nickname;
    //头像地址
    private String avatar_url;

    public String getAibei_app_id() {
        return aibei_app_id;
    }

    public void setAibei_app_id(String aibei_app_id) {
        this.aibei_app_id = aibei_app_id;
    }

    /**
     * Read only from this class; toOauthModel does not carry this flag over, so any caller that
     * needs it must read it from the response itself.
     */
    public boolean is_new_account() {
        return is_new_account;
    }

    public void setIs_new_account(boolean isNewAccount) {
        this.is_new_account = isNewAccount;
    }

    public String getOpen_id() {
        return open_id;
    }

    public void setOpen_id(String open_id) {
        this.open_id = open_id;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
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

}
