/*
 * Response to a pay-order request; its data_secret string is turned into bytes by parseRSAValue.
 */
package com.peldaria.gamesdk.rest.model.api;

import com.peldaria.gamesdk.crypto.RsaUtils;
import com.peldaria.gamesdk.rest.model.BaseModel;

/**
 * 请求支付的返回内容
 */

public class CreatePayOrderResponse extends BaseModel {

    private String data_secret;                     // 密钥

    public String getData_secret() {
        return data_secret;
    }

    public void setData_secret(String data_secret) {
        this.data_secret = data_secret;
    }

    /**
     * 解析服务器返回的加密支付参数
     *
     * @param raw 第 {@link #data_secret} 中的内容
     * @return byte数组
     */
    public static byte[] parseRSAValue(String raw) throws Exception {
        // Two steps: the string that decodeValue returns is passed to parseValue, whose bytes are
        // the result. Any exception from either step goes to the caller.
        String base64 = RsaUtils.decodeValue(raw);
        return RsaUtils.parseValue(base64);
    }
}
