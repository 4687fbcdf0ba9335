/*
 * Sets up a single Retrofit client for the SDK's account, SMS, payment and login-report endpoints
 * and exposes one asynchronous method per endpoint. init must run first: it picks the base URL,
 * builds Gson with an unwrapping adapter and an OkHttp client whose HeaderInterceptor adds
 * identity headers before the logging interceptor sees the request. Responses with status equal to
 * ErrorCode.CODE_OK have their session cookie stored through SdkManager, and HeaderInterceptor
 * sends that stored value back as the Cookie header on later calls. The Context, service and base
 * URL are shared by every call and are replaced when init runs again.
 */
package com.peldaria.gamesdk.rest;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.device.DeviceInfo;
import com.peldaria.gamesdk.rest.model.api.CreatePayOrderResponse;
import com.peldaria.gamesdk.rest.model.api.EmptyDataResponse;
import com.peldaria.gamesdk.rest.model.api.OauthResponse;
import com.peldaria.gamesdk.rest.model.api.RegisterResponse;
import com.peldaria.gamesdk.rest.model.api.VeryfyCodeResponse;
import com.peldaria.gamesdk.util.ErrorHandler.ErrorCode;
import com.peldaria.gamesdk.util.JsonUtils;
import com.peldaria.gamesdk.util.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public class NetworkAgent {
    private static final String TAG = NetworkAgent.class.getSimpleName();

    static final int READ_TIMEOUT_MS = 20 * 1000;
    static final int CONNECT_TIMEOUT_MS = 15 * 1000;

    private static final String STAGING_URL = "https://staging.api.example";
    private static final String PRODUCTION_URL = "https://api.example";
    public static String WEBSITE_URL = "http://www.comics.example/";

    /**
     * Static and set by init, so it is shared by every instance and reflects the most recent init
     * call.
     */
    private static String baseUrl;

    private static NetworkAgent instance;
    private NetworkInterface service;
    private Context context;

    private NetworkAgent() {
    }

    /**
     * The method itself is synchronized, so the inner check and lock only repeat the guard; either
     * way one instance is created lazily.
     */
    public static synchronized NetworkAgent getInstance() {
        if (instance == null) {
            synchronized (NetworkAgent.class) {
                if (instance == null) {
                    instance = new NetworkAgent();
                }
            }
        }
        return instance;
    }

    /**
     * Must be called before any request method, because service stays null until then.
     */
    public void init(Context context, String userAgent, boolean... useStaging) {
        this.context = context;
        // Staging is used only when at least one flag is passed and the first is true; calling
        // init(ctx, ua) selects production.
        boolean staging = (useStaging != null && useStaging.length > 0) && useStaging[0];
        // A "gamesdk.api_url" system property overrides both built-in URLs.
        baseUrl = System.getProperty("gamesdk.api_url", staging ? STAGING_URL : PRODUCTION_URL);

        // The unwrapping factory makes every response model read from the "data" object, with the
        // envelope's code added as internalCode.
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new DataUnwrapAdapterFactory())
                .addSerializationExclusionStrategy(new JsonUtils.SerializationExclusion())
                .create();

        // The staging flag also turns on full BODY logging; production uses NONE, which still
        // reports timings.
        OkHttpClient client = buildHttpClient(userAgent, staging);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        service = retrofit.create(NetworkInterface.class);
    }

    /**
     * Gson asks this factory for every type; it wraps the normal adapter for that type, so writing
     * is unchanged and only reading reshapes the JSON.
     */
    class DataUnwrapAdapterFactory implements TypeAdapterFactory {

        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
            // getDelegateAdapter skips this factory, so the wrapped adapter does not call back
            // into itself.
            final TypeAdapter delegateAdapter = gson.getDelegateAdapter(this, type);
            final TypeAdapter elementAdapter = gson.getAdapter(JsonElement.class);

            // nullSafe below makes a JSON null read as null and write as null without reaching
            // this adapter.
            return new TypeAdapter<T>() {
                public void write(JsonWriter out, T value) throws IOException {
                    delegateAdapter.write(out, value);
                }

                public T read(JsonReader in) throws IOException {
                    // The whole value is read as a tree first so the envelope can be inspected
                    // before binding.
                    JsonElement tree = (JsonElement) elementAdapter.read(in);

                    if (tree.isJsonObject()) {
                        JsonObject mainData = null;

                        JsonObject jsonObject = tree.getAsJsonObject();
                        if (jsonObject.has("code")) {
                            int code = jsonObject.get("code").getAsInt();

                            // On success with an object payload, e.g.
                            // {"code":CODE_OK,"data":{"token":"t"}}, the model is bound from
                            // {"token":"t","internalCode":CODE_OK}.
                            if (code == ErrorCode.CODE_OK && jsonObject.has("data") && jsonObject.get("data").isJsonObject()) {
                                mainData = jsonObject.getAsJsonObject("data");
                                mainData.add("internalCode", jsonObject.get("code"));
                            } else {
                                // Any other code, or a "data" that is missing or not an object,
                                // yields an object holding only internalCode, so the model's other
                                // fields keep their defaults.
                                mainData = new JsonObject();
                                mainData.add("internalCode", jsonObject.get("code"));
                            }
                        }

                        // JSON without a "code" member, and non-object JSON, is bound unchanged.
                        if (mainData != null) {
                            tree = mainData;
                        }
                    }
                    return (T) delegateAdapter.fromJsonTree(tree);
                }
            }.nullSafe();
        }
    }

    /**
     * Runs before the logging interceptor, so the logged request already shows these headers.
     */
    class HeaderInterceptor implements Interceptor {
        String userAgent;

        public HeaderInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Runs before the DeviceInfo fields below are read, so they can be filled first.
            if (context != null) {
                DeviceInfo.ensureIdentity(context);
            }

            Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder();

            // The saved account id holds the stored "session=..." segment, sent back as the Cookie
            // header; nothing is added while it is empty.
            if (!TextUtils.isEmpty(SdkManager.getInstance().getSavedAccountId(context))) {
                requestBuilder.addHeader("Cookie", SdkManager.getInstance().getSavedAccountId(context));
            }

            if (!TextUtils.isEmpty(userAgent)) {
                requestBuilder.addHeader("X-Device", userAgent);
            }
            if (!TextUtils.isEmpty(DeviceInfo.userAgent)) {
                requestBuilder.addHeader("User-Agent", DeviceInfo.userAgent);
            }
            if (!TextUtils.isEmpty(DeviceInfo.imeiHash)) {
                requestBuilder.addHeader("Muid", DeviceInfo.imeiHash);
            }

            Request request = requestBuilder.build();

            Response response = chain.proceed(request);

            // Cookies are stored only when the HTTP status equals ErrorCode.CODE_OK.
            if (response.code() == ErrorCode.CODE_OK) {
                storeCookies(response);
            }

            return response;
        }
    }


    private OkHttpClient buildHttpClient(String userAgent, boolean isDebug) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        //set timeout
        httpClient.connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        // Interceptors run in the order added, so the header interceptor's proceed call goes
        // through the logging interceptor.
        httpClient.addInterceptor(new HeaderInterceptor(userAgent));

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.CallListener() {
            @Override
            public void onCallFinished(long callTime, int returnCode) {
                Logger.debug("afterCall " + callTime + " errorType : " + returnCode);
            }
        });

        // BODY is chosen when isDebug is set, which is the staging flag from init.
        loggingInterceptor.setLevel(isDebug ? HttpLoggingInterceptor.LogLevel.BODY : HttpLoggingInterceptor.LogLevel.NONE);
        httpClient.addInterceptor(loggingInterceptor);

        return httpClient.build();
    }

    /**
     * 获取cookies
     */
    private void storeCookies(Response response) {
        if (response == null || response.headers() == null) {
            return;
        }
        // Header names are scanned to find the Set-Cookie name in whatever case it arrived.
        Iterator<String> iterator = response.headers().names().iterator();
        String headName;
        while (iterator.hasNext()) {
            headName = iterator.next();
            // Every Set-Cookie header is examined, whatever the case of its name (HTTP/2 sends
            // lowercase names).
            if ("Set-Cookie".equalsIgnoreCase(headName)) {
                for (String cookie : response.headers(headName)) {
                    saveSessionCookie(cookie);
                }
                // One lookup already returned every Set-Cookie value, so scanning stops at the
                // first matching name.
                break;
            }
        }
    }

    /**
     * 保存Cookie
     *
     * @param cookie 根据cookieName找到value，若value相同则认为cookie没有变化
     */
    private boolean saveSessionCookie(String cookie) {
        // Returns true only when a new session value was saved.
        boolean retVal = false;
        if (!TextUtils.isEmpty(cookie)) {
            // Attributes are split on ";" without trimming, so "session=abc; Path=/" yields
            // "session=abc" while " session=abc" after a later ";" would not match.
            String[] cookieArray = cookie.split(";");
            String sessionCookie = null;

            for (String temp : cookieArray) {
                // When several segments match, the last one is kept.
                if (temp.startsWith("session=")) {
                    sessionCookie = temp;
                }
            }

            if (!TextUtils.isEmpty(sessionCookie)) {
                // Saving only on change keeps the stored value stable when the server repeats the
                // same session.
                if (!SdkManager.getInstance().getSavedAccountId(context).equals(sessionCookie)) {

                    SdkManager.getInstance().setSavedAccountId(context, sessionCookie);
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * @param text String data.
     * @return Okhttp3 request body.
     */
    private RequestBody toTextBody(String text) {
        // A null argument becomes an empty text part, so every multipart field is still sent.
        return RequestBody.create(MediaType.parse("text/plain"), text == null ? "" : text);
    }

    /**
     * This and the following wrappers turn arguments into request parts or query values and
     * enqueue the call; Retrofit reports the result through the callback asynchronously.
     */
    public void kkAccountLogin(String phone, String password, String appId, Callback<EmptyDataResponse> callback) {
        Call<EmptyDataResponse> call = service.kkAccountLogin(toTextBody(phone), toTextBody(password), toTextBody(appId));
        call.enqueue(callback);
    }

    public void kkAccountSso(String appId, Callback<OauthResponse> callback) {
        Call<OauthResponse> call = service.kkAccountSSO(appId);
        call.enqueue(callback);
    }

    public void deviceSso(String appId, Callback<OauthResponse> callback) {
        Call<OauthResponse> call = service.deviceSSO(appId);
        call.enqueue(callback);
    }

    public void bindAccount(String appId, String phone, String openId, String verifyToken, String password, Callback<EmptyDataResponse> callback) {
        Call<EmptyDataResponse> call = service.bindAccount(toTextBody(appId), toTextBody(phone), toTextBody(openId), toTextBody(verifyToken), toTextBody(password));
        call.enqueue(callback);
    }

    public void requestSmsCodeType2(String appId, String number, Callback<EmptyDataResponse> callback) {
        // The three SMS methods differ only in the smscode_type part sent: "2", "3" or "4".
        Call<EmptyDataResponse> call = service.getPhoneVeryfyCode(toTextBody(appId), toTextBody(number), toTextBody("2"));
        call.enqueue(callback);
    }

    public void requestSmsCodeType3(String appId, String number, Callback<EmptyDataResponse> callback) {
        Call<EmptyDataResponse> call = service.getPhoneVeryfyCode(toTextBody(appId), toTextBody(number), toTextBody("3"));
        call.enqueue(callback);
    }

    public void requestSmsCodeType4(String appId, String number, Callback<EmptyDataResponse> callback) {
        Call<EmptyDataResponse> call = service.getPhoneVeryfyCode(toTextBody(appId), toTextBody(number), toTextBody("4"));
        call.enqueue(callback);
    }

    public void verifySmsCode(String appId, String number, String smsCode, Callback<VeryfyCodeResponse> callback) {
        Call<VeryfyCodeResponse> call = service.verifyCode(toTextBody(appId), toTextBody(number), toTextBody(smsCode));
        call.enqueue(callback);
    }

    public void register(String appId, String phone, String verifyToken, String password, Callback<RegisterResponse> callback) {
        Call<RegisterResponse> call = service.register(toTextBody(appId), toTextBody(phone), toTextBody(verifyToken), toTextBody(password));
        call.enqueue(callback);
    }

    public void resetPassword(String appId, String phone, String verifyToken, String newPass, Callback<EmptyDataResponse> callback) {
        Call<EmptyDataResponse> call = service.resetPwd(toTextBody(appId), toTextBody(phone), toTextBody(verifyToken), toTextBody(newPass));
        call.enqueue(callback);
    }

    public void createPayOrder(String transData, String sign, Callback<CreatePayOrderResponse> callback) {
        Call<CreatePayOrderResponse> call = service.createPayOrder(toTextBody(transData), toTextBody(sign));
        call.enqueue(callback);
    }

    public void reportSaLogin(String appId, String userId, String role, String authorizeType, boolean firstLogin, Callback<EmptyDataResponse> callback) {
        Call<EmptyDataResponse> call = service.saLogLogin(appId, userId, role, authorizeType, firstLogin);
        call.enqueue(callback);
    }

    /**
     * Retrofit builds the implementation in init; multipart methods send each argument as a named
     * part, GET methods as query parameters.
     */
    interface NetworkInterface {

        /**
         * Logs in with phone number and password.
         *
         * @param phone    The phone number used to log in.
         * @param password User password.
         * @param appId    Application id.
         */
        @Multipart
        @POST("/v1/game/oauth/login")
        Call<EmptyDataResponse> kkAccountLogin(@Part("phone") RequestBody phone, @Part("password") RequestBody password, @Part("app_id") RequestBody appId);

        @GET("/v1/game/oauth/auth")
        Call<OauthResponse> kkAccountSSO(@Query("app_id") String appId);

        @GET("/v1/game/oauth/visitor_login")
        Call<OauthResponse> deviceSSO(@Query("app_id") String appId);

        /**
         * Unlike the other paths this one has no leading slash, so it resolves relative to the
         * base URL's path; both forms match while the base URL has no path.
         */
        @Multipart
        @POST("v1/game/oauth/bind")
        Call<EmptyDataResponse> bindAccount(@Part("app_id") RequestBody appId, @Part("phone") RequestBody phone, @Part("open_id") RequestBody openId, @Part("verify_token") RequestBody verifyToken, @Part("password") RequestBody password);

        @Multipart
        @POST("/v1/game/oauth/send_sms_code")
        Call<EmptyDataResponse> getPhoneVeryfyCode(@Part("app_id") RequestBody appId, @Part("phone") RequestBody phone, @Part("smscode_type") RequestBody smsCodeType);

        @Multipart
        @POST("/v1/game/oauth/verify_sms_code")
        Call<VeryfyCodeResponse> verifyCode(@Part("app_id") RequestBody appId, @Part("phone") RequestBody phone, @Part("sms_code") RequestBody smsCode);

        @Multipart
        @POST("/v1/game/oauth/register")
        Call<RegisterResponse> register(@Part("app_id") RequestBody appId, @Part("phone") RequestBody phone, @Part("verify_token") RequestBody verifyToken, @Part("password") RequestBody password);

        @Multipart
        @POST("/v1/game/oauth/reset_pwd")
        Call<EmptyDataResponse> resetPwd(@Part("app_id") RequestBody appId, @Part("phone") RequestBody phone, @Part("verify_token") RequestBody verifyToken, @Part("password") RequestBody password);

        @Multipart
        @POST("/v2/game_pay/add_order")
        Call<CreatePayOrderResponse> createPayOrder(@Part("trans_data") RequestBody transData, @Part("sign") RequestBody sign);

        /**
         * The boolean is sent as the query text "true" or "false".
         */
        @GET("/v1/game/oauth/log_login")
        Call<EmptyDataResponse> saLogLogin(@Query("app_id") String appId, @Query("open_id") String userId, @Query("role") String role, @Query("authorize_type") String authorizeType, @Query("first_time_login") boolean firstLogin);

    }
}
