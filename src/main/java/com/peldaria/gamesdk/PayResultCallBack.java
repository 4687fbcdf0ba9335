/*
 * Single callback that receives a payment result code, payment data and a message.
 */
package com.peldaria.gamesdk;

/**
 * 充值回调
 */
public interface PayResultCallBack {
    public void onPayResult(int code, String payData, String msg);
}
