package com.peldaria.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldaria.gamesdk.ui.LoginActivity;

import org.junit.Test;

public class KKAgentTest extends SdkTestBase {

    @Test
    public void guestLoginReportsAGuestAccount() {
        KKAgent.getInstance().addAccount(game, "", calls);
        LoginActivity login = next(game, LoginActivity.class);
        click(login, "kk_gamesdk_device_login_btn");
        await(() -> calls.account != null);
        assertTrue(calls.account.isDeviceLogin());
        assertTrue(login.isFinishing());
        assertEquals("[add]", calls.events.toString());
    }
}
