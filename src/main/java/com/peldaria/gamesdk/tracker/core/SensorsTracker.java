/*
 * Wraps the SensorsDataAPI analytics SDK. init, which runs only in the main process, picks the
 * live or test project, sets up the shared SDK instance and its flush policy, binds the user and
 * derives an A/B group from the uid. Event payloads wait as pending models in one list, looked up
 * by EventType. track and profileSet send a valid model and then remove it. The StableStatus model
 * is never removed; it supplies device and network properties that attachProperties merges into
 * each event built by encodeEvent. Calls made before init use the live project and no A/B group.
 */
package com.peldaria.gamesdk.tracker.core;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.peldaria.gamesdk.tracker.EventType;
import com.peldaria.gamesdk.tracker.common.TrackerConstants;
import com.peldaria.gamesdk.tracker.entity.BaseModel;
import com.peldaria.gamesdk.tracker.entity.EventModel;
import com.peldaria.gamesdk.tracker.entity.StableStatusModel;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.exceptions.InvalidDataException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorsTracker {
    private final static String TAG = "GAMESDK " + SensorsTracker.class.getSimpleName();

    /**
     * Pending models shared by all callers, guarded by the instance lock plus a lock on the list
     * itself. Lookups use indexOf and contains, so whether a model matches depends on the model
     * class's equals.
     */
    private final List<BaseModel> models = new ArrayList<>();
    private static SensorsTracker instance;
    private final static int FLUSH_BULK_SIZE = 200;
    /**
     * 10 * 60 * 1000 = 600000 ms, passed to setFlushInterval.
     */
    private final static int FLUSH_INTERVAL = 10 * 60 * 1000;   // 10 min

    private String project = TrackerConstants.GAME_COOPERATION_PROJECT; // 线上项目
    /**
     * -1 means init has not assigned a group; while it holds, attachProperties leaves out
     * abtest_group.
     */
    private int abTestGroup = -1;

    private SensorsTracker() {
    }

    /**
     * Creates the single instance lazily; because the method is synchronized, concurrent first
     * calls get the same object.
     */
    public synchronized static SensorsTracker getInstance() {
        if (instance == null) {
            synchronized (SensorsTracker.class) {
                instance = new SensorsTracker();
            }
        }
        return instance;
    }

    /**
     * Appends the current project name to the base URL, so project must be set before this is
     * called, as init does.
     */
    private String getSaUrl(boolean secure) {
        if (secure) {
            return TrackerConstants.SA_SECURE_URL + project;
        }
        return TrackerConstants.SA_URL + project;
    }

    private String getConfigUrl(boolean secure) {
        if (secure) {
            return TrackerConstants.SA_SECURE_CONFIG_URL + project;
        }
        return TrackerConstants.SA_CONFIG_URL + project;
    }

    /**
     * isDebug is optional: with no argument or false the live project is chosen, and with true the
     * test project.
     */
    public void init(Context context, String uid, boolean... isDebug) {
        // In any other process the method returns at once and leaves the SDK, project and
        // abTestGroup as they are.
        if (!isMainProcess(context)) {
            return;
        }
        boolean isTestProject = false;
        if (isDebug != null && isDebug.length > 0) {
            isTestProject = isDebug[0];
        }
        project = isTestProject ? TrackerConstants.GAME_COOPERATION_TEST_PROJECT
                : TrackerConstants.GAME_COOPERATION_PROJECT;
        // The first call creates the shared instance with the URLs; later one-argument calls
        // return that same instance. init always passes true, so the HTTPS addresses are used.
        SensorsDataAPI.sharedInstance(
                context,
                getSaUrl(true),
                getConfigUrl(true),
                SensorsDataAPI.DebugMode.DEBUG_OFF);
        SensorsDataAPI sensorsDataAPI = SensorsDataAPI.sharedInstance(context);
        sensorsDataAPI.setFlushBulkSize(FLUSH_BULK_SIZE);
        sensorsDataAPI.setFlushInterval(FLUSH_INTERVAL);
        identify(context, uid);

        /******************** AB Test *******************************/
        UUID id = UUID.nameUUIDFromBytes(uid.getBytes());
        // A name-based UUID of the uid bytes keeps the group stable for each user. hashCode % 100
        // lies in -99..99 and abs maps it to 0..99; for example, a hashCode of -1234 gives -34 and
        // then group 34.
        abTestGroup = Math.abs(id.hashCode() % 100);
    }

    /**
     * Counts every waiting model, including StableStatus once any call has created it.
     */
    public synchronized int getPendingCount() {
        return models.size();
    }

    /**
     * Builds a fresh model for the type and returns the stored one if the list already holds an
     * equal model; otherwise it stores the fresh one and returns it. Callers therefore change the
     * shared pending instance, and after each call the list holds a model for the type.
     */
    public synchronized BaseModel getModel(EventType type) {
        BaseModel m = BaseModel.newInstance(type);
        synchronized (models) {
            int i = models.indexOf(m);
            if (i >= 0) {
                m = models.get(i);
            } else {
                models.add(m);
            }
        }
        return m;
    }

    public String getProject() {
        return project;
    }

    /**
     * Like isValid, this creates the model for the type if none is waiting.
     */
    public String getEventJson(EventType type) {
        return getModel(type).toJSON();
    }

    public boolean isValid(EventType type) {
        return getModel(type).isValid();
    }

    /**
     * StableStatus is kept so its values last for every later event. For other types an equal
     * model is removed if present; otherwise nothing happens.
     */
    public synchronized void removeModel(EventType type) {
        if (EventType.StableStatus.equals(type)) {
            return;
        }
        BaseModel m = BaseModel.newInstance(type);
        synchronized (models) {
            if (models.contains(m)) {
                models.remove(m);
            }
        }
    }

    /**
     * A valid model is sent under its event key and then removed; an invalid one is dropped
     * without sending. If JSON parsing or the SDK throws, removeModel is skipped and the model
     * stays waiting for a later call.
     */
    public void track(Context context, EventType type) {
        BaseModel m = getModel(type);
        if (m.isValid()) {
            try {
                JSONObject jo = new JSONObject(m.toJSON());
                SensorsDataAPI.sharedInstance(context).track(m.getEventKey().toString(), jo);
                removeModel(type);
            } catch (JSONException | InvalidDataException e) {
                e.printStackTrace();
            }
        } else {
            removeModel(type);
        }
    }

    /**
     * Returns the event envelope, with stable device properties merged into its properties object,
     * as Base64 text.
     */
    public String encodeEvent(BaseModel properties, String distinctId, String originalId) {
        EventModel e = buildEvent(properties, distinctId, originalId);
        String ret = attachProperties(e.toJSON());
        byte[] bytes = ret.getBytes();
        // URL_SAFE plus NO_WRAP: output uses - and _ and has no line breaks.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Wraps the properties model in an envelope stamped with the current time in ms, the track
     * type, the model's event key and the current project.
     */
    private EventModel buildEvent(BaseModel properties, String distinctId, String originalId) {
        EventModel e = EventModel.newInstance();
        e.distinct_id = distinctId;
        e.original_id = originalId;
        e.time = System.currentTimeMillis();
        e.type = TrackerConstants.TRACK;
        e.event = properties.getEventKey();
        e.project = project;
        e.properties = properties;
        return e;
    }

    /**
     * Returns metaData unchanged when it cannot be parsed or has no properties object. String
     * fields are copied only when non-empty and screen sizes only when non-zero, overwriting keys
     * of the same name; $wifi is always written.
     */
    private String attachProperties(String metaData) {
        try {
            JSONObject obj = new JSONObject(metaData);
            // getModel creates StableStatus if it is absent, and removeModel never drops it, so
            // values set earlier, such as by setNetworkType, are still there.
            StableStatusModel s = (StableStatusModel) getModel(EventType.StableStatus);

            if (obj.isNull("properties")) {
                return metaData;
            }
            JSONObject property = (JSONObject) obj.get("properties");

            if (!TextUtils.isEmpty(s.$app_version)) {
                property.put("$app_version", s.$app_version);
            }
            if (!TextUtils.isEmpty(s.$country)) {
                property.put("$country", s.$country);
            }
            if (!TextUtils.isEmpty(s.$city)) {
                property.put("$city", s.$city);
            }
            if (!TextUtils.isEmpty(s.$province)) {
                property.put("$province", s.$province);
            }

            if (!TextUtils.isEmpty(s.$lib)) {
                property.put("$lib", s.$lib);
            }
            if (!TextUtils.isEmpty(s.$lib_version)) {
                property.put("$lib_version", s.$lib_version);
            }
            if (!TextUtils.isEmpty(s.$manufacturer)) {
                property.put("$manufacturer", s.$manufacturer);
            }
            if (!TextUtils.isEmpty(s.$model)) {
                property.put("$model", s.$model);
            }
            if (!TextUtils.isEmpty(s.$os)) {
                property.put("$os", s.$os);
            }
            if (!TextUtils.isEmpty(s.$os_version)) {
                property.put("$os_version", s.$os_version);
            }
            if (0 != s.$screen_height) {
                property.put("$screen_height", s.$screen_height);
            }
            if (0 != s.$screen_width) {
                property.put("$screen_width", s.$screen_width);
            }
            property.put("$wifi", s.$wifi);

            // 不可以为空
            if (!TextUtils.isEmpty(s.$browser)) {
                property.put("$browser", s.$browser);
            }
            if (!TextUtils.isEmpty(s.$browser_version)) {
                property.put("$browser_version", s.$browser_version);
            }

            // 运营商信息
            if (!TextUtils.isEmpty(s.$carrier)) {
                property.put("$carrier", s.$carrier);
            }
            // 网络信息
            if (!TextUtils.isEmpty(s.$network_type)) {
                property.put("$network_type", s.$network_type);
            }
            // Added only after init has assigned a group in 0..99.
            if (abTestGroup != -1) {
                property.put("abtest_group", abTestGroup);
            }
            return obj.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return metaData;
    }

    /**
     * True only when a running-process entry has this pid and a name equal to the package name, so
     * any other process of the app gets false.
     */
    private boolean isMainProcess(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 绑定用户
     */
    public void identify(Context context, String uid) {
        try {
            SensorsDataAPI.sharedInstance(context).identify(uid);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        }
    }

    /**
     * identify runs first; if it throws, trackSignUp is not reached.
     */
    public void identifyAndSignUp(Context context, String uid, String eventKey) {
        try {
            SensorsDataAPI.sharedInstance(context).identify(uid);
             SensorsDataAPI.sharedInstance(context).trackSignUp(eventKey);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置用户属性
     */
    public void profileSet(Context context) {
        // Unlike track, an invalid model is left pending here.
        BaseModel m = getModel(EventType.profile_set);

        if (m.isValid()) {
            try {
                JSONObject jo = new JSONObject(m.toJSON());
                SensorsDataAPI.sharedInstance(context).profileSet(jo);
                removeModel(EventType.profile_set);
            } catch (JSONException | InvalidDataException e) {
                e.printStackTrace();
            }
        }
    }

    public int getAbTestGroup() {
        return abTestGroup;
    }

    public void trackTimer(Context context, String event) {
        try {
            SensorsDataAPI.sharedInstance(context).trackTimer(event);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        }
    }

    public void trackEvent(Context context, String key, JSONObject jsonObject) {
        try {
            SensorsDataAPI.sharedInstance(context).track(key, jsonObject);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the shared StableStatus model. Exactly "WIFI" sets $wifi true; any other value,
     * including "wifi" or null, sets it false. A null or empty type is then left out of events by
     * attachProperties.
     */
    public void setNetworkType(String networkType) {
        StableStatusModel s = (StableStatusModel) getModel(EventType.StableStatus);
        s.$wifi = "WIFI".equals(networkType);
        s.$network_type = networkType;
    }

    /**
     * 立即发送所有事件
     */
    public void flush(Context context) {
        // Asks the SDK to send queued events now instead of waiting for FLUSH_BULK_SIZE or
        // FLUSH_INTERVAL.
        SensorsDataAPI.sharedInstance(context).flush();
    }
}
