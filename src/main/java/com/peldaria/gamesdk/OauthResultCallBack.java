/*
 * Game-facing callback for accounts that are added, removed, failed or cancelled.
 */
package com.peldaria.gamesdk;

/**
 * 授权结果回调
 */
public interface OauthResultCallBack<T> {
    void onAddAccount(T rsp);

    void onRemoveAccount();

    void onFailure(Exception e, int code);

    void onCancel();
}
