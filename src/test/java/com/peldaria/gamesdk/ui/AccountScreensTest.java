/*
 * Walks the SDK's account screens as a player would: phone and guest login, registration, password
 * reset, and the user-agreement page. Each flow starts from addAccount or a screen's own start
 * method, and next builds the activity that the previous one started, checking its class. Inputs
 * are filled and buttons pressed by resource name. The effects are then read from three places:
 * the callback record in calls, SdkManager's stored state, and the local AccountServer's records,
 * such as a stored password or the sms code it issued.
 */
package com.peldaria.gamesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldaria.gamesdk.KKAgent;
import com.peldaria.gamesdk.SdkTestBase;
import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.rest.NetworkAgent;
import com.peldaria.gamesdk.stub.AccountServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AccountScreensTest extends SdkTestBase {

    @Test
    public void phoneLoginReportsTheAccountAndStoresTheSession() {
        LoginActivity login = phoneLogin();
        AccountServer.Account account = server.phoneAccount(PHONE);
        // The reported account must be the one the server holds for the phone.
        assertEquals(account.openId, calls.account.getOpenId());
        assertEquals(account.accessToken, calls.account.getAccessToken());
        assertFalse(calls.account.isDeviceLogin());
        assertTrue(login.isFinishing());
        // The session cookie is stored, and the nickname is the phone number with its middle four
        // digits masked.
        assertTrue(SdkManager.getInstance().getSavedAccountId(game).startsWith("session="));
        assertEquals("138****8000", SdkManager.getInstance().getNickname(game));
    }

    @Test
    public void phoneLoginChecksTheInputBeforeSending() {
        KKAgent.getInstance().addAccount(game, "", calls);
        LoginActivity login = next(game, LoginActivity.class);
        // Ten digits, one short, so the phone check fails first.
        type(login, "kk_gamesdk_login", "1380013800");
        type(login, "kk_gamesdk_pwd", PASSWORD);
        click(login, "kk_gamesdk_login_btn");
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
        type(login, "kk_gamesdk_login", PHONE);
        // Seven characters, one below the minimum.
        type(login, "kk_gamesdk_pwd", "1234567");
        click(login, "kk_gamesdk_login_btn");
        assertEquals("密码不能少于8位", ShadowToast.getTextOfLatestToast());
        // Runs any posted work before asserting, so a request sent late would still be caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(server.lastRequest("/v1/game/oauth/login"));
        // Failed input checks reach the game through no callback at all.
        assertTrue(calls.events.isEmpty());
    }

    @Test
    public void guestLoginReportsAGuestAccount() {
        LoginActivity login = guestLogin();
        assertTrue(calls.account.isDeviceLogin());
        assertTrue(login.isFinishing());
        assertEquals("[add]", calls.events.toString());
        // The stored state marks the session as a guest login.
        assertTrue(SdkManager.getInstance().isDeviceLogin(game));

        // A game that registers no callback is still logged in.
        KKAgent.getInstance().addAccount(game, "", null);
        login = next(game, LoginActivity.class);
        click(login, "kk_gamesdk_device_login_btn");
        await(login::isFinishing);
        assertTrue(SdkManager.getInstance().isDeviceLogin(game));
    }

    @Test
    public void registeringOpensLogin() {
        KKAgent.getInstance().addAccount(game, "", calls);
        LoginActivity login = next(game, LoginActivity.class);
        click(login, "kk_gamesdk_signup_btn");
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, "kk_gamesdk_phone_num_veiw", PHONE);
        click(register, "kk_gamesdk_press_phone_verify_code_veiw");
        TextView codeButton = view(register, "kk_gamesdk_press_phone_verify_code_veiw");
        // The button is disabled only once the code request has gone through, so the test waits
        // for it.
        await(() -> !codeButton.isEnabled());
        // One second of looper time moves the countdown to 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("(59)秒后重新获取", codeButton.getText().toString());
        // While the countdown runs, the text turns grey, 0xFFCCCCCC with full alpha.
        assertEquals(0xFFCCCCCC, codeButton.getCurrentTextColor());

        // The code is read back from the server's record of what it sent.
        type(register, "kk_gamesdk_phone_verify_code_view", server.smsCode(PHONE));
        type(register, "kk_gamesdk_phone_pwd_view", PASSWORD);
        click(register, "kk_gamesdk_phone_register_result_view");
        // A successful registration closes the screen and opens login, and the server then holds
        // the new password.
        await(register::isFinishing);
        next(register, LoginActivity.class);
        assertEquals(PASSWORD, server.phoneAccount(PHONE).password);
    }

    @Test
    public void aForgottenPasswordIsReplaced() {
        // The old password is set first, so the phoneLogin at the end succeeds only if the reset
        // replaced it, and phoneLogin skips registering because the phone already exists.
        server.addPhoneAccount(PHONE, "old-password");
        KKAgent.getInstance().addAccount(game, "", calls);
        LoginActivity login = next(game, LoginActivity.class);
        click(login, "kk_gamesdk_forget_pwd_btn");
        ForgetPwdActivity forget = next(login, ForgetPwdActivity.class);
        // The reset screen shows its own title in the title view that it shares with the
        // registration screen.
        assertEquals("找回密码", ((TextView) view(forget, "kk_gamesdk_register_desc_view")).getText().toString());
        type(forget, "kk_gamesdk_phone_num_veiw", PHONE);
        click(forget, "kk_gamesdk_press_phone_verify_code_veiw");
        await(() -> server.smsCode(PHONE) != null);
        type(forget, "kk_gamesdk_phone_verify_code_view", server.smsCode(PHONE));
        type(forget, "kk_gamesdk_phone_pwd_view", PASSWORD);
        click(forget, "kk_gamesdk_phone_register_result_view");
        await(forget::isFinishing);
        next(forget, LoginActivity.class);
        assertNotNull(phoneLogin());
    }

    @Test
    public void theUserAgreementOpensInAWebView() {
        // Opened straight from the game without logging in, through the screen's own static
        // starter.
        RegisterActivity.startActivity(game);
        RegisterActivity register = next(game, RegisterActivity.class);
        click(register, "kk_gamesdk_click_user_agreement_view");
        WebviewActivity page = next(register, WebviewActivity.class);
        assertEquals("用户协议", ((TextView) view(page, "kk_gamesdk_webview_title")).getText().toString());
        WebView webView = view(page, "kk_gamesdk_webview");
        // The page address is WEBSITE_URL followed by the agreement's path.
        assertEquals(NetworkAgent.WEBSITE_URL + "anim/protocol.html", shadowOf(webView).getLastLoadedUrl());

        // The page's own title replaces the one passed in once it loads.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "协议全文");
        assertEquals("协议全文", ((TextView) view(page, "kk_gamesdk_webview_title")).getText().toString());
    }
}
