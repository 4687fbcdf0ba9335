/*
 * Base class for REST response models: it carries the server's internalCode and turns any subclass
 * into JSON through JsonUtils.
 */
package com.peldaria.gamesdk.rest.model;

import com.peldaria.gamesdk.util.JsonUtils;

public class BaseModel {

    public static final String KK_INTERNAL_CODE = "internalCode";

    public int internalCode;

    public int getInternalCode() {
        return internalCode;
    }

    public String toJSON() {
        return JsonUtils.toJson(this);
    }
}
