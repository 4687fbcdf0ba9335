/*
 * Response to an account-binding request; it holds the veryfy_token string next to the inherited
 * internalCode.
 */
package com.peldaria.gamesdk.rest.model.api;

import com.peldaria.gamesdk.rest.model.BaseModel;

public class BindAccountResponse extends BaseModel {

    private String veryfy_token;

    public String getVeryfy_token() {
        return veryfy_token;
    }

    public void setVeryfy_token(String veryfy_token) {
        this.veryfy_token = veryfy_token;
    }
}
