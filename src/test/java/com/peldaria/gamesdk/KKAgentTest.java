/*
 * Drives KKAgent's public calls (init, addAccount, removeAccount and startPay) from the game
 * activity that SdkTestBase sets up, checking what reaches the local AccountServer, what the
 * game's callbacks receive and which SDK screen is started next. Most tests log in through
 * SdkTestBase's helpers first, so the saved session, nickname and account come from a real pass
 * through the login screen. Some tests point the SDK at their own MockWebServer or proxy and call
 * init again. Calls that go over the network are followed by await, which runs the main looper
 * until the expected result shows up.
 */
package com.peldaria.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.iapppay.sdk.main.IAppPay;
import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.rest.NetworkAgent;
import com.peldaria.gamesdk.device.DeviceInfo;
import com.peldaria.gamesdk.stub.AccountServer;
import com.peldaria.gamesdk.tracker.EventType;
import com.peldaria.gamesdk.tracker.core.SensorsTracker;
import com.peldaria.gamesdk.tracker.entity.BaseModel;
import com.peldaria.gamesdk.ui.BindAccountActivity;
import com.peldaria.gamesdk.ui.LoginActivity;
import com.peldaria.gamesdk.util.DeviceUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class KKAgentTest extends SdkTestBase {
    /**
     * Each pay callback is stored as the code, a space and payData, so an empty payData leaves a
     * trailing space, as in "7004 " and "90002 ".
     */
    private final List<String> payResults = new ArrayList<>();

    private final PayResultCallBack payCallback = new PayResultCallBack() {
        @Override
        public void onPayResult(int code, String payData, String msg) {
            payResults.add(code + " " + payData);
        }
    };

    @Test
    public void initMakesRequestsCarryTheDevice() {
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        KKAgent.getInstance().init(game, APP_KEY);
        NetworkAgent.getInstance().kkAccountSso(APP_KEY, ignored());
        // kkAccountSso is asynchronous, so the request is only recorded once it reaches the
        // server.
        await(() -> server.lastRequest("/v1/game/oauth/auth") != null);
        RecordedRequest request = server.lastRequest("/v1/game/oauth/auth");
        assertEquals("S:" + ANDROID_ID, request.getHeader("X-Device"));
        // A fixed expected value for the device that SdkTestBase installs.
        assertEquals("ee7312e93d57adefe4b880dcf13ab6b5", request.getHeader("Muid"));
        assertTrue(request.getHeader("User-Agent"), request.getHeader("User-Agent").contains(";NONE;"));
        assertEquals(APP_KEY, request.getRequestUrl().queryParameter("app_id"));

        // A phone that refuses to give its device id: requests still go out, with the id "0".
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // Clearing the static field makes the SDK read the device id again, now from a phone that
        // refuses, instead of reusing the value it already holds.
        DeviceInfo.IMEI = null;
        NetworkAgent.getInstance().kkAccountSso(APP_KEY, ignored());
        // The first request stays the last one recorded until the new one lands, so the test waits
        // for the header to change.
        await(() -> "cfcd208495d565ef66e7dff9f98764da".equals(server.lastRequest("/v1/game/oauth/auth").getHeader("Muid")));
    }

    @Test
    public void initWithTheStagingFlagUsesStagingAndTheTestProject() throws Exception {
        // A local proxy sees which host the SDK asks for, and no request leaves the machine.
        MockWebServer proxy = new MockWebServer();
        // The 403 refuses the CONNECT tunnel, so only the request line is read and no TLS or API
        // traffic follows.
        proxy.enqueue(new MockResponse().setResponseCode(403));
        proxy.start(InetAddress.getByName("127.0.0.1"), 0);
        // Without the override that SdkTestBase sets, the staging flag passed to init decides the
        // host.
        System.clearProperty("gamesdk.api_url");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
        try {
            KKAgent.getInstance().init(game, APP_KEY, true);
            NetworkAgent.getInstance().kkAccountSso(APP_KEY, ignored());
            // HTTPS through a proxy opens with CONNECT host:443, which shows the chosen host
            // without any handshake.
            assertEquals("CONNECT staging.api.example:443 HTTP/1.1",
                    proxy.takeRequest(10, TimeUnit.SECONDS).getRequestLine());
        } finally {
            // The proxy properties are process-wide, so they are cleared even on failure or later
            // tests would route through a closed port.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            proxy.shutdown();
        }
        String analytics = "sharedInstance https://sa.tracker.example/sa?project=game_cooperation_test "
                + "https://sa.tracker.example/config/?project=game_cooperation_test DEBUG_OFF";
        // The analytics library logs its setup under this tag, and the line must name the test
        // project for both URLs with debug off.
        assertTrue(ShadowLog.getLogsForTag("SensorsDataAPI").stream().anyMatch(log -> log.msg.equals(analytics)));
    }

    @Test
    public void addAccountWithoutOpenIdClearsTheAccountAndOpensLogin() {
        phoneLogin();
        assertTrue(SdkManager.getInstance().isLoggedIn(game));
        // An empty openId logs out the stored account before the login screen opens.
        KKAgent.getInstance().addAccount(game, "", calls);
        assertFalse(SdkManager.getInstance().isLoggedIn(game));
        next(game, LoginActivity.class);
    }

    @Test
    public void silentLoginWithAStoredSession() {
        phoneLogin();
        Calls silent = new Calls();
        // A matching openId with a stored session logs in silently: the callback gets the same
        // account and no screen is started.
        KKAgent.getInstance().addAccount(game, calls.account.getOpenId(), silent);
        await(() -> silent.account != null);
        assertEquals(calls.account.getOpenId(), silent.account.getOpenId());
        assertNull(shadowOf(game).getNextStartedActivity());

        // Without a callback the account is still saved.
        SdkManager.getInstance().setNickname(game, "");
        KKAgent.getInstance().addAccount(game, calls.account.getOpenId(), null);
        await(() -> "138****8000".equals(SdkManager.getInstance().getNickname(game)));
    }

    @Test
    public void silentLoginThatCannotBeDoneOpensLogin() {
        // Nothing stored.
        KKAgent.getInstance().addAccount(game, "u1", calls);
        assertEquals("[remove]", calls.events.toString());
        next(game, LoginActivity.class);

        // A session that the server refuses with 401.
        DeviceUtils.setAppId(game, AccountServer.AIBEI_APP_ID);
        // A session value the server does not know, which it refuses with 401.
        SdkManager.getInstance().setSavedAccountId(game, "session=forgotten");
        Calls refused = new Calls();
        KKAgent.getInstance().addAccount(game, "u1", refused);
        // The refusal arrives over the network, so the test waits for the first callback before
        // checking it.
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
        // The pay SDK receives the order that was decrypted from the server's reply, and its
        // unpaid code comes back as the result.
        assertEquals("[" + IAppPay.PAY_UNPAID + " transid=T1&appid=" + AccountServer.AIBEI_APP_ID + "]",
                payResults.toString());
    }

    @Test
    public void payingAsAGuestAsksToBindFirst() {
        guestLogin();
        KKAgent.getInstance().startPay(game, "trans-data", "sign", payCallback);
        await(() -> !payResults.isEmpty());
        // A guest gets code 7004 with empty data, and the bind screen opens instead of payment.
        assertEquals("[7004 ]", payResults.toString());
        next(game, BindAccountActivity.class);
    }

    @Test
    public void aBadOrderSecretIsReportedAs90002() throws Exception {
        MockWebServer orders = new MockWebServer();
        // The first order reply carries a data_secret that does not decrypt, and the second order
        // request gets a plain 500, so both failure paths are covered.
        orders.enqueue(new MockResponse().setBody("{\"code\":200,\"data\":{\"data_secret\":\"bm90IHJzYQ%3D%3D\"}}"));
        orders.enqueue(new MockResponse().setResponseCode(500));
        orders.start(InetAddress.getByName("127.0.0.1"), 0);
        // The property has to be set before init, which reads it.
        System.setProperty("gamesdk.api_url", "http://127.0.0.1:" + orders.getPort() + "/");
        KKAgent.getInstance().init(game, APP_KEY);
        KKAgent.getInstance().startPay(game, "trans-data", "sign", payCallback);
        // Waiting for each result before the next startPay keeps the two queued responses matched
        // to the two calls in order.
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
        // A first phone login produces three records: a profile set, then NewUser, then Login.
        assertEquals(3, records.size());
        assertEquals("profile_set", records.get(0).getString("type"));
        assertEquals("NewUser", records.get(1).getString("event"));
        assertEquals("Login", records.get(2).getString("event"));
        JSONObject login = records.get(2).getJSONObject("properties");
        assertEquals("Registered", login.getString("Role"));
        assertEquals(APP_KEY, login.getString("AppID"));
        assertTrue(login.getBoolean("FirstTimeLogin"));
        assertEquals(calls.account.getOpenId(), records.get(2).getString("distinct_id"));
        // Zero means the tracker has no events left queued after the login.
        assertEquals(0, SensorsTracker.getInstance().getPendingCount());

        // The network type goes into each encoded event.
        SensorsTracker.getInstance().setNetworkType("WIFI");
        // encodeEvent returns URL-safe Base64 text, so it is decoded back to JSON before the
        // fields are checked.
        String event = new String(Base64.decode(SensorsTracker.getInstance().encodeEvent(
                BaseModel.newInstance(EventType.Login), "u1", "u1"), Base64.URL_SAFE));
        // Setting the type to WIFI also sets the $wifi flag, and the two fields appear next to
        // each other.
        assertTrue(event, event.contains("\"$wifi\":true,\"$network_type\":\"WIFI\""));
    }
}
