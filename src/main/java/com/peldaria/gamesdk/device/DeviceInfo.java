/*
 * Collects device, app-package, display, GPU and phone details into public static fields that
 * other SDK code reads directly, such as sdkDeviceId and userAgent. init fills them in a fixed
 * order: hardware and screen values, then the package version, then acquireIdentity, which
 * combines those into userAgent and screenSize, then the EGL probe. Phone details are read on a
 * separate thread, so IMEI, imeiHash and carrierName may still be empty when init returns.
 * ensureIdentity reads them synchronously and falls back to "0". isMainProcess does not use this
 * state.
 */
package com.peldaria.gamesdk.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.peldaria.gamesdk.util.AppUtils;
import com.peldaria.gamesdk.util.HashUtils;
import com.peldaria.gamesdk.util.Logger;
import com.peldaria.gamesdk.util.NetUtils;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class DeviceInfo {
    public static String androidId;
    public static String userAgent;
    public static int versionCode;
    public static String versionName;
    public static String deviceModel;
    public static String osName;
    public static String osVersion;
    public static String networkType;

    public static String IMEI;
    public static String imeiHash;

    public static String screenSize;
    public static String platform;
    public static String channel;
    public static float density;
    public static int screenWidth;
    public static int screenHeight;
    public static int eglBufferSize;

    public static String manufacturer;
    public static String carrierName; //运营商

    /**
     * Set by acquireIdentity to "S:" followed by the ANDROID_ID; KKAgent hands it to the network
     * and tracker clients.
     */
    public static String sdkDeviceId;
    private static final String TAG = "KKMH" + DeviceInfo.class.getSimpleName();

    public static void init(final Context context) {
        // loadDeviceInfo and loadPackageInfo must come before acquireIdentity, because userAgent
        // and screenSize read the model, OS version, screen dimensions and version fields they
        // set.
        loadDeviceInfo(context);
        loadPackageInfo(context);
        acquireIdentity(context);
        queryEglBufferSize();
        // Telephony is read on its own thread and nothing waits for it, so its fields are filled
        // later, or not at all if that read returns early.
        new Thread() {

            @Override
            public void run() {
                loadTelephonyInfo(context);
            }

        }.start();

    }

    private static void loadDeviceInfo(Context context) {
        deviceModel = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        osVersion = Build.VERSION.RELEASE;
        channel = AppUtils.getLanguage(context);
        platform = "android";
        osName = "android";
        density = context.getResources().getDisplayMetrics().density;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;

    }

    private static void loadPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packInfo.versionCode;
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
            versionName = "";
        }
    }

    public static void acquireIdentity(Context context) {
        loadNetworkType(context);
        buildScreenSize();
        // Fields are joined as version name, version code, OS version, model, network type, screen
        // size; for example 2.1, 21, 10, model M, network N and a 1080 by 1920 screen give
        // Kuaikan/2.1/21(Android;10;M;N;1920*1080).
        userAgent = "Kuaikan/" + versionName + "/" + versionCode + "(Android;" + osVersion + ";" + deviceModel + ";"
                + networkType + ";" + screenSize + ")";

        // 获取设备唯一标识
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (Logger.DEBUG) {
            Log.d(TAG, "acquireIdentity - ANDROID_ID: " + androidId);
        }
        // A null ANDROID_ID still yields a value, "S:null", through string concatenation.
        sdkDeviceId = "S:" + androidId;
    }

    private static void loadTelephonyInfo(Context context) {
        String deviceId = null;
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null) {
            // No telephony to read; ensureIdentity falls back to "0".
            return;
        }
        try {
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            // Without phone permission, or on Android 10 and later, the id can't be read.
        }
        // A null result from getDeviceId, or a caught SecurityException, leaves the id as an empty
        // string, so from here on IMEI is never null.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "";
        }
        // 获取手机IMEI机身码及其哈希
        IMEI = deviceId;
        imeiHash = HashUtils.hash(IMEI);

        carrierName = telephonyManager.getNetworkOperatorName();

        if (Logger.DEBUG) {
            Log.d(TAG, "acquireIdentity - deviceId: " + deviceId + " CARRIER " + carrierName);
        }
    }

    public static void loadNetworkType(Context context) {
        networkType = NetUtils.getNetworkType(context);
    }

    public static void buildScreenSize() {
        // The longer side always comes first, so 1080 wide by 1920 high and 1920 by 1080 both give
        // "1920*1080".
        if (screenHeight > screenWidth)
            screenSize = screenHeight + "*" + screenWidth;
        else
            screenSize = screenWidth + "*" + screenHeight;
    }

    public static void ensureIdentity(Context context) {
        // Tries a synchronous read when either value is empty, which also covers the background
        // read not having finished yet.
        if (TextUtils.isEmpty(imeiHash) || TextUtils.isEmpty(IMEI)) {
            loadTelephonyInfo(context);
        }
        // If the retry still leaves a value empty, as when there is no telephony service or the id
        // came back empty, IMEI becomes "0" and imeiHash its hash, so neither field stays empty.
        if (TextUtils.isEmpty(imeiHash) || TextUtils.isEmpty(IMEI)) {
            IMEI = "0";
            imeiHash = HashUtils.hash(IMEI);
        }
    }

    public static void queryEglBufferSize() {
        final int maxBufferSize = 8192;
        final int minBufferSize = 2048;
        int curBufferSize = 0;

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);

        int[] configsCount = new int[1];
        // The first call, with a null array, only reports how many configs exist; the second fills
        // an array of that size.
        egl.eglGetConfigs(display, null, 0, configsCount);

        EGLConfig[] configs = new EGLConfig[configsCount[0]];
        egl.eglGetConfigs(display, configs, configsCount[0], configsCount);

        int[] value = new int[1];
        // Keeps the largest EGL_MAX_PBUFFER_WIDTH among all configs.
        for (int i = 0; i < configsCount[0]; i++) {
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            if (curBufferSize < value[0]) {
                curBufferSize = value[0];
            }
        }

        egl.eglTerminate(display);

        // The value is clamped to 2048..8192: a largest width of 16384 gives 8192, 1024 gives
        // 2048, and 4096 is kept. With no configs it stays 0, which becomes 2048.
        if (curBufferSize > maxBufferSize) {
            eglBufferSize = maxBufferSize;
        } else if (curBufferSize < minBufferSize) {
            eglBufferSize = minBufferSize;
        } else {
            eglBufferSize = curBufferSize;
        }

    }

    public static boolean isMainProcess(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        // True only when a running process has this pid and is named exactly after the package, so
        // a secondary process such as "pkg:remote" returns false.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
