/*
 * Turns Retrofit responses into an error verdict and shows a localized message for failures. Both
 * hasError overloads funnel into checkResponse, which either tests the HTTP status alone or picks
 * a code: the body's internalCode for status 200, otherwise the HTTP status itself.
 * showErrorMessage resolves that code to text through getErrorMessage and shows it on a TextView
 * or as a toast, returning whether anything was shown. A returned true therefore means an error
 * was found and reported.
 */
package com.peldaria.gamesdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.peldaria.gamesdk.device.ResourceHelper;
import com.peldaria.gamesdk.rest.model.BaseModel;

import retrofit2.Response;

public class ErrorHandler {
    /**
     * Codes with a case in getErrorMessage map to their own string resource; CODE_90001,
     * CODE_90002 and CODE_7004 have no case, so they get the default message.
     */
    public interface ErrorCode {
        public static final int CODE_OK = 200;


        public static final int CODE_BAD_REQUEST = 400;
        public static final int CODE_UNAUTHORIZED = 401;
        public static final int CODE_FORBIDDEN = 403;
        public static final int CODE_SERVER_ERROR = 500;

        public static final int CODE_2022 = 2022;
        public static final int CODE_2005 = 2005;
        public static final int CODE_2032 = 2032;
        public static final int CODE_2033 = 2033;
        public static final int CODE_2050 = 2050;
        public static final int CODE_2051 = 2051;
        public static final int CODE_4002 = 4002;
        public static final int CODE_4003 = 4003;
        public static final int CODE_2036 = 2036;
        public static final int CODE_2038 = 2038;
        public static final int CODE_2039 = 2039;
        public static final int CODE_2041 = 2041;
        public static final int CODE_2042 = 2042;
        public static final int CODE_90001 = 90001;
        public static final int CODE_90002 = 90002;
        public static final int CODE_7004 = 7004;
    }

    /**
     * When checkHTTPStatus is true, any status other than 200 counts as an error and no message is
     * shown.
     */
    public static boolean hasError(Context context, Response response, boolean checkHTTPStatus) {
        return ErrorHandler.checkResponse(context, null, response, checkHTTPStatus);
    }

    /**
     * Always inspects the body's internalCode when the HTTP status is 200.
     */
    public static boolean hasError(Context context, Response response) {
        return ErrorHandler.checkResponse(context, null, response, false);
    }

    /**
     * Traces: a null context or response gives true with no message; status 200 with internalCode
     * 200 gives false; status 200 with internalCode 2022 shows that message and gives true; status
     * 404 falls to the default message and gives true. Both callers pass a null errorView.
     */
    private static boolean checkResponse(Context context, View errorView, Response response, boolean checkHTTPStatus) {
        if (context == null || response == null)
            return true;
        if (checkHTTPStatus) {
            return response.code() != ErrorCode.CODE_OK;
        } else {
            if (response.code() == ErrorCode.CODE_OK) {
                // The body must be a BaseModel; with the raw Response type this cast is only
                // checked at run time.
                return ErrorHandler.showErrorMessage(context, errorView, ((BaseModel) response.body()).internalCode);
            } else {
                return ErrorHandler.showErrorMessage(context, errorView, response.code());
            }
        }
    }

    /**
     * Ignores the boolean result; it is used only to display the message for code 400.
     */
    public static void showBadRequest(Context context) {
        ErrorHandler.showErrorMessage(context, null, ErrorCode.CODE_BAD_REQUEST);
    }

    /**
     * Returns false only when the looked-up message is null or empty, which for CODE_OK is always
     * the case.
     */
    private static boolean showErrorMessage(Context context, View errorView, int errorCode) {
        String errorMessage = ErrorHandler.getErrorMessage(context, errorCode);
        if (TextUtils.isEmpty(errorMessage))
            return false;
        // A null view or any non-TextView view falls through to a toast.
        if (errorView instanceof TextView) {
            ((TextView) errorView).setText(errorMessage);
        } else {
            UiUtils.showToast(context, errorMessage);
        }
        return true;
    }

    /**
     * Only CODE_OK maps to null; every other code, listed or not, yields a resource lookup.
     */
    private static String getErrorMessage(Context context, int errorCode) {
        String errorMsg;
        switch (errorCode) {
            case ErrorCode.CODE_OK:
                errorMsg = null;
                break;
            case ErrorCode.CODE_BAD_REQUEST:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_400");
                break;
            case ErrorCode.CODE_UNAUTHORIZED:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_401");
                break;
            case ErrorCode.CODE_FORBIDDEN:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_403");
                break;
            case ErrorCode.CODE_SERVER_ERROR:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_500");
                break;
            case ErrorCode.CODE_2022:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_2022");
                break;
            case ErrorCode.CODE_2005:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_2005");
                break;
            case ErrorCode.CODE_2032:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_2032");
                break;
            case ErrorCode.CODE_2033:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_2033");
                break;
            case ErrorCode.CODE_2050:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_2050");
                break;
            case ErrorCode.CODE_2051:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_2051");
                break;
            case ErrorCode.CODE_4002:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_4002");
                break;
            case ErrorCode.CODE_4003:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_4003");
                break;
            case ErrorCode.CODE_2036:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_2036");
                break;
            case ErrorCode.CODE_2038:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_2038");
                break;
            case ErrorCode.CODE_2039:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_2039");
                break;
            case ErrorCode.CODE_2041:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_2041");
                break;
            case ErrorCode.CODE_2042:
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_2042");
                break;
            default:
                // Catch-all for any unlisted code, including unlisted HTTP statuses such as 404.
                errorMsg = ResourceHelper.getString(context, "kk_gamesdk_error_code_600000");
        }
        return errorMsg;
    }
}
