package com.peldaria.gamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.peldaria.gamesdk.device.ResourceHelper;
import com.peldaria.gamesdk.rest.model.OauthResultModel;
import com.peldaria.gamesdk.stub.AccountServer;
import com.peldaria.gamesdk.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a game that logs its player in as a guest and then pays, against the
 * account-server stand-in, printing every callback it gets. Run it with
 * {@code mvn -q test -Dtest=ExampleGame}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /** The game's part: init, ask for an account, pay once the player is in. */
    public static class GameActivity extends Activity
            implements OauthResultCallBack<OauthResultModel>, PayResultCallBack {
        boolean done;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            KKAgent.getInstance().init(this, "example-app-key");
            KKAgent.getInstance().addAccount(this, "", this);
        }

        @Override
        public void onAddAccount(OauthResultModel account) {
            System.out.println("game: onAddAccount openId=" + account.getOpenId() + " token="
                    + account.getAccessToken() + " guest=" + account.isDeviceLogin());
            KKAgent.getInstance().startPay(this, "example-trans-data", "example-sign", this);
        }

        @Override
        public void onRemoveAccount() {
            System.out.println("game: onRemoveAccount");
        }

        @Override
        public void onFailure(Exception e, int code) {
            System.out.println("game: onFailure " + code + " " + e);
            done = true;
        }

        @Override
        public void onCancel() {
            System.out.println("game: onCancel");
            done = true;
        }

        @Override
        public void onPayResult(int code, String payData, String message) {
            System.out.println("game: onPayResult code=" + code + " data=" + payData + " message=" + message);
            done = true;
        }
    }

    @Test
    public void play() throws Exception {
        AccountServer server = new AccountServer();
        System.setProperty("gamesdk.api_url", server.start());
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        // The player takes the guest login on the SDK's login screen.
        Intent shown = shadowOf(game).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shown).setup().get();
        login.findViewById(ResourceHelper.getViewId(login, "kk_gamesdk_device_login_btn")).performClick();

        SdkTestBase.await(() -> game.done);
        server.stop();
    }
}
