/*
 * Each test gets a new AccountServer, and its URL goes into the gamesdk.api_url system property
 * before KKAgent.init, so the SDK sends its requests there. A fixed Android id and IMEI are put on
 * the Robolectric device before the game activity and init exist, so the SDK reads them. The
 * helpers chain like a player's actions: addAccount starts a screen, next builds that screen from
 * the started intent, type and click reach views by resource name, and await runs the main looper
 * until a callback has arrived.
 */
package com.peldaria.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.peldaria.gamesdk.device.ResourceHelper;
import com.peldaria.gamesdk.rest.model.OauthResultModel;
import com.peldaria.gamesdk.stub.AccountServer;
import com.peldaria.gamesdk.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A game that has called KKAgent.init against the account-server stand-in, with helpers to drive
 * the SDK's screens as a player would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String APP_KEY = "game-app-key";
    protected static final String ANDROID_ID = "a1b2c3d4e5f60789";
    protected static final String IMEI = "861234567890123";
    /**
     * Eleven digits, the length the login screen requires, and the source of the masked nickname
     * 138****8000.
     */
    protected static final String PHONE = "13800138000";
    /**
     * Nine characters, enough for the eight-character minimum that the login screen checks.
     */
    protected static final String PASSWORD = "secret123";

    protected AccountServer server;
    protected Activity game;
    /**
     * Shared by phoneLogin and guestLogin, so a test reads the logged-in account from
     * calls.account afterwards.
     */
    protected final Calls calls = new Calls();

    /** What the game's OauthResultCallBack received, in order. */
    protected static class Calls implements OauthResultCallBack<OauthResultModel> {
        /**
         * Holds "add", "remove", "failure" and "cancel" in arrival order, so tests compare whole
         * sequences such as "[remove]".
         */
        public final List<String> events = new ArrayList<>();
        public OauthResultModel account;
        /**
         * Only the most recent failure code is kept.
         */
        public int failureCode;

        @Override
        public void onAddAccount(OauthResultModel rsp) {
            account = rsp;
            events.add("add");
        }

        @Override
        public void onRemoveAccount() {
            events.add("remove");
        }

        @Override
        public void onFailure(Exception e, int code) {
            failureCode = code;
            events.add("failure");
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }
    }

    @Before
    public void startGame() throws Exception {
        server = new AccountServer();
        // Set before the init call below, which reads it.
        System.setProperty("gamesdk.api_url", server.start());
        Context app = RuntimeEnvironment.getApplication();
        // Installed before the activity and init are created, so the SDK reads these values and
        // not the defaults.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        KKAgent.getInstance().init(game, APP_KEY);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Logs in on the login screen with the registered phone, as the player would. */
    protected LoginActivity phoneLogin() {
        // Registration is skipped when the account already exists, so a test can log in twice or
        // create the account itself first.
        if (server.phoneAccount(PHONE) == null) {
            server.addPhoneAccount(PHONE, PASSWORD);
        }
        // An empty openId makes addAccount start the login screen.
        KKAgent.getInstance().addAccount(game, "", calls);
        LoginActivity login = next(game, LoginActivity.class);
        type(login, "kk_gamesdk_login", PHONE);
        type(login, "kk_gamesdk_pwd", PASSWORD);
        click(login, "kk_gamesdk_login_btn");
        // The login goes over the network, and the callback only arrives once the main looper has
        // run.
        await(() -> calls.account != null);
        return login;
    }

    /** Takes the guest login on the login screen. */
    protected LoginActivity guestLogin() {
        KKAgent.getInstance().addAccount(game, "", calls);
        LoginActivity login = next(game, LoginActivity.class);
        click(login, "kk_gamesdk_device_login_btn");
        await(() -> calls.account != null);
        return login;
    }

    /** A request callback for a call whose answer the test doesn't read. */
    protected static <T> Callback<T> ignored() {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
            }
        };
    }

    /** Runs the main looper until the condition holds, as the phone would while requests finish. */
    protected static void await(BooleanSupplier condition) {
        // Ten seconds in total, with a pause of 20 ms between checks.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the work posted to the main thread, where the SDK delivers network results,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // The check follows the idle, so a condition that already holds returns at once
            // without sleeping.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds the screen that the activity started last, checking its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Taking the intent consumes it, so a second next for the same start finds nothing and
        // fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen's views exist when the helpers look
        // for them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static <T extends View> T view(Activity screen, String name) {
        // Views are found by resource name at runtime, and the assert names any view that is
        // missing.
        T view = screen.findViewById(ResourceHelper.getViewId(screen, name));
        assertNotNull(name, view);
        return view;
    }

    protected static void type(Activity screen, String name, String text) {
        ((TextView) view(screen, name)).setText(text);
    }

    protected static void click(Activity screen, String name) {
        // The click runs the view's listener right away on the test thread, and network results
        // still need await.
        view(screen, name).performClick();
    }
}
