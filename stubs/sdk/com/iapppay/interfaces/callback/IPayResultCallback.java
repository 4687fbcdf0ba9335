/*
 * Stand-in for the Aibei pay SDK's result callback (the real SDK is not served by any registry).
 * Only the member that the game SDK calls.
 */
package com.iapppay.interfaces.callback;

public interface IPayResultCallback {
    void onPayResult(int resultCode, String payData, String message);
}
