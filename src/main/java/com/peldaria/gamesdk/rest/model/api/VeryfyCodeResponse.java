package com.peldaria.gamesdk.rest.model.api;

import com.peldaria.gamesdk.rest.model.BaseModel;

public class VeryfyCodeResponse extends BaseModel {

    /**
     * The field is spelled verify_token while the accessors keep the veryfy spelling.
     */
    private String verify_token;
    private boolean is_register;

    public boolean is_register() {
        return is_register;
    }

    public void setIs_register(boolean is_register) {
        this.is_register = is_register;
    }

    public String getVeryfy_token() {
        return verify_token;
    }

    public void setVeryfy_token(String verify_token) {
        this.verify_token = verify_token;
    }
}
