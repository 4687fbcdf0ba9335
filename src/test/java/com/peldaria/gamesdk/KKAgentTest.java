package com.peldaria.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.iapppay.sdk.main.IAppPay;
import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.rest.NetworkAgent;
import com.peldaria.gamesdk.rest.model.api.OauthResponse;
import com.peldaria.gamesdk.stub.AccountServer;
import com.peldaria.gamesdk.tracker.core.SensorsTracker;
import com.peldaria.gamesdk.ui.BindAccountActivity;
import com.peldaria.gamesdk.ui.LoginActivity;
import com.peldaria.gamesdk.util.DeviceUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KKAgentTest extends SdkTestBase {
    private final List<String> payResults = new ArrayList<>();

    private final PayResultCallBack payCallback = new PayResultCallBack() {
        @Override
        public void onPayResult(int code, String userId, String msg) {
            payResults.add(code + " " + userId);
        }
    };

    @Test
    public void initMakesRequestsCarryTheDevice() {
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        KKAgent.getInstance().init(game, APP_KEY);
        NetworkAgent.getInstance().kkAccountSso(APP_KEY, new Callback<OauthResponse>() {
            @Override
            public void onResponse(Call<OauthResponse> call, Response<OauthResponse> response) {
            }

            @Override
            public void onFailure(Call<OauthResponse> call, Throwable t) {
            }
        });
        await(() -> server.lastRequest("/v1/game/oauth/auth") != null);
        RecordedRequest request = server.lastRequest("/v1/game/oauth/auth");
        assertEquals("S:" + ANDROID_ID, request.getHeader("X-Device"));
        assertEquals("ee7312e93d57adefe4b880dcf13ab6b5", request.getHeader("Muid"));
        assertTrue(request.getHeader("User-Agent"), request.getHeader("User-Agent").contains(";NONE;"));
        assertEquals(APP_KEY, request.getRequestUrl().queryParameter("app_id"));
    }

    @Test
    public void addAccountWithoutOpenIdClearsTheAccountAndOpensLogin() {
        phoneLogin();
        assertTrue(SdkManager.getInstance().isLoggedIn(game));
        KKAgent.getInstance().addAccount(game, "", calls);
        assertFalse(SdkManager.getInstance().isLoggedIn(game));
        next(game, LoginActivity.class);
    }

    @Test
    public void silentLoginWithAStoredSession() {
        phoneLogin();
        Calls silent = new Calls();
        KKAgent.getInstance().addAccount(game, calls.account.getOpenId(), silent);
        await(() -> silent.account != null);
        assertEquals(calls.account.getOpenId(), silent.account.getOpenId());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void silentLoginThatCannotBeDoneOpensLogin() {
        // Nothing stored.
        KKAgent.getInstance().addAccount(game, "u1", calls);
        assertEquals("[remove]", calls.events.toString());
        next(game, LoginActivity.class);

        // A session that the server refuses with 401.
        DeviceUtils.setAppId(game, AccountServer.AIBEI_APP_ID);
        SdkManager.getInstance().setSavedAccountId(game, "session=forgotten");
        Calls refused = new Calls();
        KKAgent.getInstance().addAccount(game, "u1", refused);
        await(() -> !refused.events.isEmpty());
        assertEquals("[remove]", refused.events.toString());
        assertFalse(SdkManager.getInstance().isLoggedIn(game));
        next(game, LoginActivity.class);
    }

    @Test
    public void removeAccountLogsOut() {
        phoneLogin();
        KKAgent.getInstance().removeAccount(game);
        assertFalse(SdkManager.getInstance().isLoggedIn(game));
    }

    @Test
    public void payingWithAPhoneAccountReachesThePaySdkWithTheDecryptedOrder() {
        phoneLogin();
        KKAgent.getInstance().startPay(game, "trans-data", "sign", payCallback);
        await(() -> !payResults.isEmpty());
        assertEquals("[" + IAppPay.PAY_UNPAID + " transid=T1&appid=" + AccountServer.AIBEI_APP_ID + "]",
                payResults.toString());
    }

    @Test
    public void payingAsAGuestAsksToBindFirst() {
        guestLogin();
        KKAgent.getInstance().startPay(game, "trans-data", "sign", payCallback);
        await(() -> !payResults.isEmpty());
        assertEquals("[7004 ]", payResults.toString());
        next(game, BindAccountActivity.class);
    }

    @Test
    public void aBadOrderSecretIsReportedAs90002() throws Exception {
        MockWebServer orders = new MockWebServer();
        orders.enqueue(new MockResponse().setBody("{\"code\":200,\"data\":{\"data_secret\":\"bm90IHJzYQ%3D%3D\"}}"));
        orders.enqueue(new MockResponse().setResponseCode(500));
        orders.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("gamesdk.api_url", "http://127.0.0.1:" + orders.getPort() + "/");
        KKAgent.getInstance().init(game, APP_KEY);
        KKAgent.getInstance().startPay(game, "trans-data", "sign", payCallback);
        await(() -> payResults.size() == 1);
        KKAgent.getInstance().startPay(game, "trans-data", "sign", payCallback);
        await(() -> payResults.size() == 2);
        orders.shutdown();
        assertEquals("[90002 , 90002 ]", payResults.toString());
    }

    @Test
    public void aLoginIsTracked() throws Exception {
        phoneLogin();
        List<JSONObject> records = SensorsDataAPI.sharedInstance(game).getRecords();
        assertEquals(3, records.size());
        assertEquals("profile_set", records.get(0).getString("type"));
        assertEquals("NewUser", records.get(1).getString("event"));
        assertEquals("Login", records.get(2).getString("event"));
        JSONObject login = records.get(2).getJSONObject("properties");
        assertEquals("Registered", login.getString("Role"));
        assertEquals(APP_KEY, login.getString("AppID"));
        assertTrue(login.getBoolean("FirstTimeLogin"));
        assertEquals(calls.account.getOpenId(), records.get(2).getString("distinct_id"));
        assertEquals(0, SensorsTracker.getInstance().getPendingCount());
    }
}
