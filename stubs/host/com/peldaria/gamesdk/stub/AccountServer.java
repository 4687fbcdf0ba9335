/*
 * Stand-in for the SDK's account and pay-order server (a sign-in and billing service that can't be
 * had here). It listens on 127.0.0.1 and keeps everything in memory: phone accounts, guest
 * accounts keyed by the X-Device header, the SMS codes and verify tokens it issued, and sessions.
 * It sends no SMS: each code is logged and can be read back with smsCode(phone).
 */
package com.peldaria.gamesdk.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class AccountServer extends Dispatcher {
    public static final String AIBEI_APP_ID = "3009000001";

    /** The private half of the key pair whose public half is in the SDK's RsaUtils. */
    private static final String PRIVATE_KEY =
            "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDmQnfS5VwHo7G7indqz6je7R3/3JyuHjZcqGL8JXT98g/H"
            + "gFZ2r8yUSt4ZaK9F44/wHMJqMRMf4Lxl3uXXtJuA4tp1orPXLHqrhMZ4qdCLZYg9vWLpHKbkoMSLmAm9R5QE6cVdJrRYnCV9"
            + "CiKyrk+efNK9HiyuG+q1dLGdx49jNVLF74eDd2M5loCcD/GHajpQpoBwpPrVwd3kLuNbsWqNnA3tTu6VL+zhNv4j5TR1kKZB"
            + "kc5RvPFCdFPE4/GpVmSYw0GhiWenUpgOaayGIddO0ILX0QYdpQ02evEk1CyP2SuniIUPTUJf/zwyNr4fam5pap/+hDcWxC4v"
            + "3YUg5+0NAgMBAAECggEABAMof15Lyj5J/JCfIBdaQ/gxy6GWgVo5bEfq4aXtcfdj2wAbgZnyoKrlT+AJHdinS3HU2XDdenK6"
            + "FbRaoPWeuBI76EzbgWZfBNodc0DSR3uPcjP4o0NCjT1X727IzKmQpL1GGSdxgRHHfXRNwntTG9nk+jKqaKZH4r2T0sIFd58P"
            + "yDJNAZ24yfWAr34lueO4J3HId4or5d5rauOJiqAfvgdNSZ1tyF8oJE1vzilJc2xTka7DDfKud3jiZRhWGcnd5bQuBQOYA0bc"
            + "ByIgYAFwUrBb78R6XfTWhyWj4hk/ShMMwZGgvCmhaNSDYTijCUFBbN/kOZblCrmnPjB2GkXZQQKBgQDo8i1hTwx/RCcqUEaJ"
            + "QAb0qfH7IgItz6a1eZuqfK9AAjeTbxIaOdaiXtFueBWT4u9BOwXigYSYF+F1gMlPTgxodYuze/YtEa3TwdQZV/w25claBwzn"
            + "2VXTT01u0WYT5Y/Una//vg3yk1uBdaLjrqVN4/5rY3nNBbIRBj4E34TRlQKBgQD9DDruLm0KllJ/xKacudZ8FlrfkxaZAf/4"
            + "JqmK4VM7jA4aV/frtwwP5gWX1NApmsAbfxMnSG7zzs9sZKstwtypSqdAw+yqeTPxImf0cIrgfmUreiTtv8e4VlPVxmYp2qF5"
            + "3rgsJTp51vf4N93FZJl8ZqQARELDXuzovhaxaGc/mQKBgE8wXNryq3XsLkBFL+Vinbq4tyk/Q2xdZffVUmTfpBfnaQs2u/ms"
            + "Zdmm0B10tykiAWG0deitTO0DWUK/uC+8gZ1VMFugrWxe0S/meXrwHS5waUWwleOPT4zZLaKZjtD+vilyPa1753PqQjY9TlWG"
            + "Pm2/LvNEytg2snT1IUo4zgcNAoGBAJtSfX2ji5TbDkqUx3wd6dSC2Eaxf0Zt3tNPz/OKOU+suR9cbbYGxmWf2EEJBLj03wRB"
            + "rN0I7enDQLiU1imhmVZkl2L+n+9HtCVH7C0zQ1tm2eyk7bPtasbwXkcyn5UDOOiYV83pEAqnc8+tYvf9tuSQEAyF2cEYLCz0"
            + "OPOuVOnJAoGAY+eWxUMd19ZkJn5X1nAyWXSkn8pqUvIWuTRghbB+Br2og6V6Q7zAWfgDT1spEDjOzaF6v1Iea8AMDCSxA4jH"
            + "E9fKHKmr3buE8FIGMTirSR87G0It11EpqwYU68wEw6uruUzMApn1w0Qrs4y4MAm2x1qkyaNN3KaVTNV0A25ODOs=";

    /** One account, phone or guest. */
    public static class Account {
        public final String openId = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        public final String accessToken = UUID.randomUUID().toString();
        public String phone;
        public String password;
        String device;
        boolean isNew = true;
    }

    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> phoneAccounts = new HashMap<>();
    private final Map<String, Account> guestAccounts = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> verifyTokens = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, RecordedRequest> lastRequests = new HashMap<>();
    private int orderCount;

    /** Starts listening on 127.0.0.1 and returns the base URL to give the SDK. */
    public String start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Makes a phone account, as a completed registration would. */
    public synchronized Account addPhoneAccount(String phone, String password) {
        Account account = new Account();
        account.phone = phone;
        account.password = password;
        phoneAccounts.put(phone, account);
        return account;
    }

    public synchronized Account phoneAccount(String phone) {
        return phoneAccounts.get(phone);
    }

    /** The last SMS code issued for the phone, as the player would read it from the message. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The last request the SDK sent to the path, or null. */
    public synchronized RecordedRequest lastRequest(String path) {
        return lastRequests.get(path);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        lastRequests.put(path, request);
        Map<String, String> form = parts(request);
        Account session = sessions.get(sessionToken(request));
        try {
            switch (path) {
                case "/v1/game/oauth/send_sms_code": {
                    String code = String.format("%06d", random.nextInt(1000000));
                    smsCodes.put(form.get("phone"), code);
                    System.out.println("[account server] SMS code for " + form.get("phone") + ": " + code);
                    return ok(null);
                }
                case "/v1/game/oauth/verify_sms_code": {
                    String phone = form.get("phone");
                    String code = smsCodes.get(phone);
                    if (code == null || !code.equals(form.get("sms_code"))) {
                        return refuse(400);
                    }
                    smsCodes.remove(phone);
                    String token = UUID.randomUUID().toString();
                    verifyTokens.put(token, phone);
                    return ok(new JSONObject().put("verify_token", token)
                            .put("is_register", phoneAccounts.containsKey(phone)));
                }
                case "/v1/game/oauth/register": {
                    String phone = form.get("phone");
                    if (!verified(form) || phoneAccounts.containsKey(phone) || form.get("password").isEmpty()) {
                        return refuse(400);
                    }
                    addPhoneAccount(phone, form.get("password"));
                    return ok(null);
                }
                case "/v1/game/oauth/reset_pwd": {
                    Account account = phoneAccounts.get(form.get("phone"));
                    if (!verified(form) || account == null || form.get("password").isEmpty()) {
                        return refuse(400);
                    }
                    account.password = form.get("password");
                    return ok(null);
                }
                case "/v1/game/oauth/bind":
                    return bind(form, request, session);
                case "/v1/game/oauth/login": {
                    Account account = phoneAccounts.get(form.get("phone"));
                    if (account == null || !account.password.equals(form.get("password"))) {
                        return refuse(400);
                    }
                    return withSession(ok(null), account);
                }
                case "/v1/game/oauth/auth":
                    return session == null ? refuse(401) : ok(describe(session));
                case "/v1/game/oauth/visitor_login": {
                    String device = request.getHeader("X-Device");
                    Account guest = guestAccounts.get(device);
                    if (guest == null) {
                        guest = new Account();
                        guest.device = device;
                        guestAccounts.put(device, guest);
                    }
                    return withSession(ok(describe(guest)), guest);
                }
                case "/v2/game_pay/add_order":
                    if (session == null) {
                        return refuse(401);
                    }
                    if (session.phone == null) {
                        // A guest must bind a phone before paying.
                        return refuse(7004);
                    }
                    orderCount++;
                    JSONObject order = new JSONObject().put("trans_id", "T" + orderCount).put("aibei_app_id", AIBEI_APP_ID);
                    return ok(new JSONObject().put("data_secret", encrypt(order.toString())));
                case "/v1/game/oauth/log_login":
                    return ok(null);
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A phone without an account becomes the guest's phone; a phone with one needs its password,
     * and the session moves to that account.
     */
    private MockResponse bind(Map<String, String> form, RecordedRequest request, Account session) throws JSONException {
        Account guest = null;
        for (Account account : guestAccounts.values()) {
            if (account.openId.equals(form.get("open_id"))) {
                guest = account;
            }
        }
        if (guest == null && session != null && session.phone == null) {
            guest = session;
        }
        if (guest == null || !verified(form)) {
            return refuse(400);
        }
        String phone = form.get("phone");
        Account owner = phoneAccounts.get(phone);
        if (owner == null) {
            guestAccounts.remove(guest.device);
            guest.phone = phone;
            guest.password = form.get("password");
            phoneAccounts.put(phone, guest);
            return ok(null);
        }
        if (!owner.password.equals(form.get("password"))) {
            return refuse(400);
        }
        sessions.put(sessionToken(request), owner);
        return ok(null);
    }

    private boolean verified(Map<String, String> form) {
        String phone = verifyTokens.get(form.get("verify_token"));
        return phone != null && phone.equals(form.get("phone"));
    }

    private JSONObject describe(Account account) throws JSONException {
        JSONObject data = new JSONObject()
                .put("open_id", account.openId)
                .put("access_token", account.accessToken)
                .put("is_new_account", account.isNew)
                .put("aibei_app_id", AIBEI_APP_ID)
                .put("nickname", account.phone == null ? "游客" + account.openId.substring(1, 5)
                        : account.phone.substring(0, 3) + "****" + account.phone.substring(7))
                .put("avatar_url", "");
        account.isNew = false;
        return data;
    }

    private MockResponse withSession(MockResponse response, Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return response.addHeader("Set-Cookie", "session=" + token + "; Path=/");
    }

    private static MockResponse ok(JSONObject data) throws JSONException {
        JSONObject body = new JSONObject().put("code", 200);
        if (data != null) {
            body.put("data", data);
        }
        return json(body);
    }

    private static MockResponse refuse(int code) throws JSONException {
        return json(new JSONObject().put("code", code));
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().addHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private static String sessionToken(RecordedRequest request) {
        String cookie = request.getHeader("Cookie");
        if (cookie == null) {
            return null;
        }
        for (String pair : cookie.split(";")) {
            if (pair.trim().startsWith("session=")) {
                return pair.trim().substring("session=".length());
            }
        }
        return null;
    }

    /** The text parts of a multipart body, by name; empty for any other request. */
    private static Map<String, String> parts(RecordedRequest request) {
        Map<String, String> parts = new HashMap<>();
        String type = request.getHeader("Content-Type");
        if (type == null || !type.startsWith("multipart/")) {
            return parts;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = request.getBody().readString(StandardCharsets.UTF_8);
        for (String part : body.split(boundary)) {
            int nameAt = part.indexOf("name=\"");
            int valueAt = part.indexOf("\r\n\r\n");
            if (nameAt < 0 || valueAt < 0) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(valueAt + 4);
            parts.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return parts;
    }

    /**
     * Encrypts the order as the SDK decodes it: RSA with the private key block by block, Base64,
     * Base64 again, then URL-encoded.
     */
    private static String encrypt(String json) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        int blockSize = ((RSAPrivateKey) key).getModulus().bitLength() / 8 - 11;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] plain = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < plain.length; offset += blockSize) {
            out.write(cipher.doFinal(plain, offset, Math.min(blockSize, plain.length - offset)));
        }
        String secretValue = Base64.getEncoder().encodeToString(out.toByteArray());
        return URLEncoder.encode(Base64.getEncoder().encodeToString(secretValue.getBytes(StandardCharsets.UTF_8)), "UTF-8");
    }
}
