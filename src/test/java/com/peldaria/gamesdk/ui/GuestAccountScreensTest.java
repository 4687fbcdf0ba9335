/*
 * Drives the SDK's guest-account screens from a game activity and checks what reaches the game's
 * callback and the account server. guestReturns logs in as a guest and passes the stored open id
 * back to KKAgent.addAccount, after which the tests expect ResumeDeviceAccountActivity to start
 * from the game; open starts that screen directly once it has closed. passwordScreen carries a
 * resume screen through phone entry and SMS verification to BindAccountPwdActivity. The tests
 * cover resuming, switching away, backing out, binding a new phone, running with no callback, and
 * the prompt for a registered phone.
 */
package com.peldaria.gamesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.peldaria.gamesdk.KKAgent;
import com.peldaria.gamesdk.SdkTestBase;
import com.peldaria.gamesdk.account.SdkManager;

import org.junit.Test;

public class GuestAccountScreensTest extends SdkTestBase {

    /**
     * Starts the resume screen as the game would, then hands back the instance that next finds
     * started from game.
     */
    private ResumeDeviceAccountActivity open(String openId) {
        ResumeDeviceAccountActivity.startActivity(game, openId);
        return next(game, ResumeDeviceAccountActivity.class);
    }

    /** Logs in as a guest, then the game asks for the stored account again; gives its open id. */
    private String guestReturns() {
        guestLogin();
        String openId = calls.account.getOpenId();
        // Clearing the account means later waits on calls.account != null wait for the resume
        // flow's callback, not for the guest login's account.
        calls.account = null;
        KKAgent.getInstance().addAccount(game, openId, calls);
        return openId;
    }

    /** Takes the resume screen's bind button with a new phone and its SMS code to the password screen. */
    private BindAccountPwdActivity passwordScreen(ResumeDeviceAccountActivity screen) {
        click(screen, "kk_gamesdk_device_login_operation_bind_account_view");
        BindAccountActivity bind = next(screen, BindAccountActivity.class);
        type(bind, "kk_gamesdk_bind_phone_num_veiw", PHONE);
        click(bind, "kk_gamesdk_press_bind_phone_verify_code_veiw");
        // No SMS reaches the test, so the code is read from the server; waiting until it exists
        // keeps null from being typed before the send request is handled.
        await(() -> server.smsCode(PHONE) != null);
        type(bind, "kk_gamesdk_bind_phone_verify_code_view", server.smsCode(PHONE));
        click(bind, "kk_gamesdk_bind_next_step");
        // The bind screen must finish before next can find the password screen it started.
        await(bind::isFinishing);
        return next(bind, BindAccountPwdActivity.class);
    }

    @Test
    public void aStoredGuestAccountResumes() {
        String openId = guestReturns();
        ResumeDeviceAccountActivity screen = next(game, ResumeDeviceAccountActivity.class);
        // The nickname view shows the guest label followed by the base class's ANDROID_ID.
        assertEquals("游客账号：" + ANDROID_ID,
                ((TextView) view(screen, "kk_gamesdk_device_login_nickname_view")).getText().toString());
        click(screen, "kk_gamesdk_device_login_operation_into_game_view");
        // Entering the game returns the same open id through the callback, still flagged as a
        // device login.
        await(() -> calls.account != null);
        assertEquals(openId, calls.account.getOpenId());
        assertTrue(calls.account.isDeviceLogin());
        assertTrue(screen.isFinishing());

        // Switching account records "remove" as the last event, ends the device login and opens
        // LoginActivity.
        screen = open(openId);
        click(screen, "kk_gamesdk_device_login_switch_account_view");
        assertEquals("remove", calls.events.get(calls.events.size() - 1));
        assertFalse(SdkManager.getInstance().isDeviceLogin(game));
        next(screen, LoginActivity.class);

        screen = open(openId);
        screen.onBackPressed();
        assertEquals("cancel", calls.events.get(calls.events.size() - 1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aGuestAccountIsBoundToANewPhone() {
        String openId = guestReturns();
        ResumeDeviceAccountActivity screen = next(game, ResumeDeviceAccountActivity.class);
        BindAccountPwdActivity password = passwordScreen(screen);
        // PHONE has no account on the server yet, so the screen asks for a new password.
        assertEquals("该手机号尚未注册，请设置密码完成绑定",
                ((TextView) view(password, "kk_gamesdk_bind_account_pwd_view")).getText().toString());
        type(password, "kk_gamesdk_edit_bind_pwd_view", PASSWORD);
        click(password, "kk_gamesdk_do_bind_view");
        await(() -> calls.account != null);
        assertEquals(openId, calls.account.getOpenId());
        // Binding keeps the guest's open id but ends the device login, and the server's account
        // for PHONE now has that open id.
        assertFalse(calls.account.isDeviceLogin());
        assertEquals(openId, server.phoneAccount(PHONE).openId);
        assertTrue(password.isFinishing());
        // Waited for rather than checked at once, so the test does not depend on the order the two
        // screens close in.
        await(screen::isFinishing);
    }

    @Test
    public void aGameWithoutACallbackStillResumesAndBinds() {
        guestLogin();
        String openId = calls.account.getOpenId();
        // With a null callback, the screen closing is the only sign that each step went through.
        KKAgent.getInstance().addAccount(game, openId, null);
        ResumeDeviceAccountActivity screen = next(game, ResumeDeviceAccountActivity.class);
        click(screen, "kk_gamesdk_device_login_operation_into_game_view");
        await(screen::isFinishing);

        BindAccountPwdActivity password = passwordScreen(open(openId));
        type(password, "kk_gamesdk_edit_bind_pwd_view", PASSWORD);
        click(password, "kk_gamesdk_do_bind_view");
        await(password::isFinishing);
        // The stored nickname is the masked phone, first three and last four digits around four
        // stars, as the account server describes phone accounts.
        assertEquals("138****8000", SdkManager.getInstance().getNickname(game));
    }

    @Test
    public void bindingToARegisteredPhoneAsksForItsPassword() {
        // The true flag marks the phone as already registered, which switches the prompt to asking
        // for that account's password.
        BindAccountPwdActivity.startActivity(game, PHONE, "u1", true, "token");
        BindAccountPwdActivity password = next(game, BindAccountPwdActivity.class);
        assertEquals("该手机号已注册，请输入它的密码完成绑定",
                ((TextView) view(password, "kk_gamesdk_bind_account_pwd_view")).getText().toString());
    }
}
