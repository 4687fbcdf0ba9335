/*
 * Response to a code-verification request, holding a verify_token string and an is_register flag
 * next to internalCode.
 */
package com.peldaria.gamesdk.rest.model.api;

import com.peldaria.gamesdk.rest.model.BaseModel;

public class VeryfyCodeResponse extends BaseModel {

    private String verify_token;
    private boolean is_register;

    public boolean is_register() {
        return is_register;
    }

    public void setIs_register(boolean is_register) {
        this.is_register = is_register;
    }

    public String getVerify_token() {
        return verify_token;
    }

    public void setVerify_token(String verify_token) {
        this.verify_token = verify_token;
    }
}
