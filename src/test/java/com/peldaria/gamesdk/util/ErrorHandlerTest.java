/*
 * Checks under Robolectric which Retrofit responses ErrorHandler.hasError counts as errors and
 * which toast, if any, it shows for each, reading toasts back through ShadowToast.
 */
package com.peldaria.gamesdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peldaria.gamesdk.rest.model.api.EmptyDataResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps a successful HTTP response whose body carries only the given internal code, so the
     * code inside the body can vary apart from the HTTP status.
     */
    private static Response<EmptyDataResponse> body(int internalCode) {
        EmptyDataResponse body = new EmptyDataResponse();
        body.internalCode = internalCode;
        return Response.success(body);
    }

    private void assertShown(String message, Response<?> response) {
        assertTrue(ErrorHandler.hasError(context, response));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMessageFollowsTheCode() {
        // Internal code 200 is no error and shows no toast.
        assertFalse(ErrorHandler.hasError(context, body(200)));
        assertEquals(0, ShadowToast.shownToastCount());

        // Code 2005 shows a generic failure with the code in brackets, 7004 shows a network
        // message, and HTTP 500 shows a busy message.
        assertShown("操作失败（2005）", body(2005));
        assertShown("网络异常，请稍后再试", body(7004));
        assertShown("服务器繁忙，请稍后再试", Response.error(500, ResponseBody.create(null, "")));
        assertTrue(ErrorHandler.hasError(context, null));
    }

    @Test
    public void checkingTheStatusAloneShowsNothing() {
        // With the third argument true nothing is toasted; a 401 in the body is not an error,
        // while an HTTP 403 is.
        assertFalse(ErrorHandler.hasError(context, body(401), true));
        assertTrue(ErrorHandler.hasError(context, Response.error(403, ResponseBody.create(null, "")), true));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
