/*
 * Checks three rules of the network layer apart from the SDK's screens. The first is how
 * DataUnwrapAdapterFactory turns the {code, data} envelope into one response object. The second is
 * how the session cookie from a login is saved and sent back, checked against the local
 * AccountServer and a MockWebServer. The third is that HttpLoggingInterceptor reports a read
 * timeout as code 500 at every log level.
 */
package com.peldaria.gamesdk.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peldaria.gamesdk.KKAgent;
import com.peldaria.gamesdk.SdkTestBase;
import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.rest.model.api.EmptyDataResponse;
import com.peldaria.gamesdk.rest.model.api.OauthResponse;

import org.junit.Test;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

public class NetworkRulesTest extends SdkTestBase {

    @Test
    public void theEnvelopeIsUnwrapped() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(NetworkAgent.getInstance().new DataUnwrapAdapterFactory()).create();

        // With code 200, the fields inside data land on the response and the code is kept as the
        // internal code.
        OauthResponse withData = gson.fromJson("{\"code\":200,\"data\":{\"open_id\":\"u1\"}}", OauthResponse.class);
        assertEquals("u1", withData.getOpen_id());
        assertEquals(200, withData.getInternalCode());

        // A body with no data still yields its code.
        assertEquals(200, gson.fromJson("{\"code\":200}", EmptyDataResponse.class).getInternalCode());

        OauthResponse refused = gson.fromJson("{\"code\":401,\"data\":{\"open_id\":\"u1\"}}", OauthResponse.class);
        assertEquals(401, refused.getInternalCode());
        // With a code other than 200, the data is not read, so the field stays null.
        assertNull(refused.getOpen_id());
    }

    @Test
    public void theSessionCookieIsKeptAndSentBack() throws Exception {
        phoneLogin();
        String session = SdkManager.getInstance().getSavedAccountId(game);
        // Only the name=value pair is saved, with attributes such as Path removed.
        assertTrue(session, session.matches("session=[^;]+"));
        // The saved value goes back verbatim as the Cookie header of later requests.
        assertEquals(session, server.lastRequest("/v1/game/oauth/auth").getHeader("Cookie"));

        // Lowercase header names, as HTTP/2 sends them, and the session cookie not the last one.
        MockWebServer other = new MockWebServer();
        // The session cookie comes first with an attribute, and another cookie follows under the
        // same lowercase header, and the SDK is expected to save only "session=abc".
        other.enqueue(new MockResponse().addHeader("set-cookie", "session=abc; Path=/")
                .addHeader("set-cookie", "theme=dark").setBody("{\"code\":200,\"data\":{}}"));
        other.start(InetAddress.getByName("127.0.0.1"), 0);
        // The URL has to be set before init, as in startGame.
        System.setProperty("gamesdk.api_url", "http://127.0.0.1:" + other.getPort() + "/");
        KKAgent.getInstance().init(game, APP_KEY);
        NetworkAgent.getInstance().kkAccountSso(APP_KEY, ignored());
        await(() -> "session=abc".equals(SdkManager.getInstance().getSavedAccountId(game)));
        other.shutdown();
    }

    @Test
    public void aTimeoutIsReportedAs500() throws Exception {
        MockWebServer silent = new MockWebServer();
        silent.start(InetAddress.getByName("127.0.0.1"), 0);
        // A one-element array, because the logging callback is a lambda and cannot assign a local
        // variable.
        final int[] reported = new int[1];
        for (HttpLoggingInterceptor.LogLevel level : HttpLoggingInterceptor.LogLevel.values()) {
            // NO_RESPONSE accepts the connection but never answers, so the 200 ms read timeout
            // fires.
            silent.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
            // Resetting before each level stops a 500 from an earlier level from passing this one.
            reported[0] = 0;
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor((time, code) -> reported[0] = code);
            OkHttpClient client = new OkHttpClient.Builder().readTimeout(200, TimeUnit.MILLISECONDS)
                    .addInterceptor(logging.setLevel(level)).build();
            try {
                // The host is set to the address the server was bound to.
                client.newCall(new Request.Builder().url(silent.url("/").newBuilder().host("127.0.0.1").build())
                        .build()).execute();
                fail();
            } catch (SocketTimeoutException expected) {
                // The level name in the message shows which level failed.
                assertEquals(level.name(), 500, reported[0]);
            }
        }
        silent.shutdown();
    }
}
