/*
 * Receives a login outcome: a typed result, or an exception with an error code.
 */
package com.peldaria.gamesdk.account;

public interface LoginCallback<T >  {
    void onSuccess(T result);
    void onFailure(Exception e, int errorCode);
}
