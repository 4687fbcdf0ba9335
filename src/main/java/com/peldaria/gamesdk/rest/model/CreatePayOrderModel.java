/*
 * Holds the result of a pay-order request, a transaction id and an app id, along with the
 * inherited internalCode. BaseModel is not Serializable, so Java serialization of this class
 * leaves internalCode out.
 */
package com.peldaria.gamesdk.rest.model;

import java.io.Serializable;

/**
 * 请求支付的返回内容
 */

public class CreatePayOrderModel extends BaseModel implements Serializable {

    private String trans_id;
    private String aibei_app_id;

    public String getAibei_app_id() {
        return aibei_app_id;
    }

    public void setAibei_app_id(String aibei_app_id) {
        this.aibei_app_id = aibei_app_id;
    }

    public String getTrans_id() {
        return trans_id;
    }

    public void setTrans_id(String trans_id) {
        this.trans_id = trans_id;
    }
}
