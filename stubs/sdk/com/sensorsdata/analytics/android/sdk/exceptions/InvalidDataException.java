/*
 * Stand-in for the Sensors analytics SDK's checked exception for an invalid event or id.
 */
package com.sensorsdata.analytics.android.sdk.exceptions;

public class InvalidDataException extends Exception {
    public InvalidDataException(String message) {
        super(message);
    }
}
