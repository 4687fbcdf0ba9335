/*
 * Response model that adds no fields, so it carries only the inherited internalCode.
 */
package com.peldaria.gamesdk.rest.model.api;

import com.peldaria.gamesdk.rest.model.BaseModel;

public class EmptyDataResponse extends BaseModel {
}
