/*
 * Singleton that turns WAEvent objects for the "WINGA" channel into Event objects and uploads them
 * over HTTP, keeping live events that fail in a file-backed store capped at 20 entries. init must
 * run before anything is sent: it reads the upload URL from manifest meta-data, gathers device
 * fields shared by every event, loads optional name aliases from res/xml, and opens and drains the
 * store. Live events go through postEvent on the executor, and onPostResult either stores a
 * failure or, for a stored event, removes the eldest entry and sends the next, so stored events go
 * out one at a time. Activity lifecycle callbacks and the main-looper handler report ghw_session
 * events at session start, session end and every 5 minutes in the foreground, sending them through
 * scheduleRetry rather than the store.
 */
package com.wa.sdk.wa.track;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.wa.sdk.common.WAActivityManager;
import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.WANetworkManager;
import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.observer.WANetworkObserver;
import com.wa.sdk.common.utils.BeanRefUtil;
import com.wa.sdk.common.utils.FileUtil;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.track.WAEventType;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.wa.EventHandler;
import com.wa.sdk.wa.FileCache;
import com.wa.sdk.wa.HttpEventUploader;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.NetworkException;
import com.wa.sdk.wa.SdkException;
import com.wa.sdk.wa.SequenceIdGenerator;
import com.wa.sdk.wa.common.logcat.WALogcat;
import com.wa.sdk.wa.track.model.Event;
import com.wa.sdk.wa.user.WASdkLogin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements Handler.Callback so the same main-looper handler that runs retry runnables also
 * delivers the what == 1 heartbeat message.
 */
public final class TrackManager implements Handler.Callback {

    /**
     * Stays null until initEventStore runs, and also when FileCache.create returns null;
     * storeEvent and sendNextStoredEvent both check for that.
     */
    private FileCache eventStore;

    /**
     * Activities started but not yet stopped. The size going from 0 to 1 starts a session and
     * dropping back to 0 ends it. The set also serves as the lock for both callbacks.
     */
    private final Set<Activity> activeActivities = new HashSet<>();
    /**
     * Device and network fields added to every tracked and session event. "network" is refreshed
     * by networkObserver, and "level" is re-read before each event is built.
     */
    private final Map<String, Object> commonParams = new HashMap<>();
    /**
     * Event name to alias, read from res/xml/wa_event_mapping.xml. A mapped name is sent as the
     * alias without the ghw_self_ prefix.
     */
    private final Map<String, String> eventNameMapping = new HashMap<>();
    /**
     * Bound to the main looper, so delayed retries and heartbeats both run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    private boolean initialized = false;
    private long sessionStartTime = System.currentTimeMillis();
    private WASharedPrefHelper prefHelper;
    private final Set<String> reservedEventNames = new HashSet<>();
    /**
     * True while the store is being drained. init skips reloading the index while a drain is
     * running, so two drain chains don't start.
     */
    private boolean sending = false;
    /**
     * Set by the first init after it creates a session ID. The first onActivityStarted then keeps
     * that ID instead of making another, and clears the flag so later session starts get fresh
     * IDs.
     */
    private boolean sessionResumed = false;

    private WANetworkObserver networkObserver = new WANetworkObserver() {
        @Override
        public void onNetworkStateChanged(boolean networkConnected, NetworkInfo prevNetwork, NetworkInfo currNetwork) {
            // A disconnect leaves the last known network type in place; only a reconnect
            // overwrites it.
            if (!networkConnected) return;
            NetworkInfo net = WANetworkManager.getInstance().getCurrentNetwork();
            commonParams.put("network", net == null ? "_unknown" : net.getTypeName());
        }
    };

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            synchronized (activeActivities) {
                // Only the first started activity opens a session. Android starts the next
                // activity before stopping the previous one, so moving between screens keeps the
                // count above 0.
                if (activeActivities.size() < 1) {
                    if (!sessionResumed) {
                        WASdkProperties.getInstance().updateSessionId();
                    }
                    sessionResumed = false;
                    sessionStartTime = System.currentTimeMillis();
                    reportSession(activity, sessionStartTime, sessionStartTime, 0);
                    // Clearing any pending heartbeat first keeps a single 5-minute chain, which
                    // handleMessage re-arms each time it fires.
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                    Message msg = Message.obtain();
                    msg.obj = activity;
                    msg.what = 1;
                    // 5 * 60 * 1000 = 300000 ms until the first type-2 heartbeat.
                    handler.sendMessageDelayed(msg, 5 * 60 * 1000);
                }
                activeActivities.add(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            WAActivityManager.getInstance().setCurrentActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (activeActivities) {
                activeActivities.remove(activity);
                // The last activity stopping ends the session. The heartbeat is cancelled and a
                // type-1 report carries the start time saved in onActivityStarted.
                if (activeActivities.size() < 1) {
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                    reportSession(activity, sessionStartTime, System.currentTimeMillis(), 1);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Shared by every Event built here; init sets its URL to BASE_URL + "/v3.do".
     */
    private EventHandler uploader = new HttpEventUploader(8000);

    private void loadEventMapping(Context context) {
        // getIdentifier returns 0 when the app ships no such resource, which makes the mapping
        // optional.
        int resId = context.getResources().getIdentifier("wa_event_mapping", "xml", context.getPackageName());
        if (resId == 0) {
            LogUtil.d(LogTags.TAG, "WASdkTrack--No custom event type mapping file named \"wa_event_mapping.xml\" found in res/xml folder");
            return;
        }
        try {
            XmlPullParser parser = context.getResources().getXml(resId);
            int eventType = parser.getEventType();
            String name = "";
            String alias = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The first attribute of <item> is taken as the event name, whatever the
                        // attribute is called.
                        if ("item".equals(parser.getName())) {
                            name = parser.getAttributeValue(0);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Tracing <item name="a">b</item>: the start tag sets name to "a", the
                        // text sets alias to "b", and the end tag stores a -> "b". Every end tag
                        // resets both, so text outside an item is never paired.
                        if (!StringUtil.isEmpty(name) && !StringUtil.isEmpty(alias)) {
                            this.eventNameMapping.put(name, alias);
                        }

                        name = "";
                        alias = "";
                        break;
                    case XmlPullParser.TEXT:
                        alias = parser.getText();
                }

                eventType = parser.next();
            }
        } catch (Resources.NotFoundException e) {
            // A parse error stops reading but keeps the pairs already stored.
            LogUtil.e(LogTags.TAG, LogUtil.getStackTrace(e));
        } catch (XmlPullParserException e) {
            LogUtil.e(LogTags.TAG, LogUtil.getStackTrace(e));
        } catch (IOException e) {
            LogUtil.e(LogTags.TAG, LogUtil.getStackTrace(e));
        }

    }

    /**
     * Gathers the values of every static field of WAEventType and WAEventNames. Names in this set
     * are sent as-is, while other names get the ghw_self_ prefix in track. It runs from the
     * constructor, so the set is ready before init.
     */
    private void loadReservedEventNames() {
        synchronized (this.reservedEventNames) {
            Map<String, Field> fields = BeanRefUtil.getFields(WAEventType.class);
            Iterator<Entry<String, Field>> iterator = fields.entrySet().iterator();

            Field field;
            while (iterator.hasNext()) {
                Entry<String, Field> fieldEntry = iterator.next();

                try {
                    field = fieldEntry.getValue();
                    field.setAccessible(true);
                    if (Modifier.isStatic(field.getModifiers())) {
                        String name = String.valueOf(field.get(null));
                        // The bare prefix itself and empty values are skipped, so they never count
                        // as reserved names.
                        if (!"ghw_self_".equals(name) && !StringUtil.isEmpty(name)) {
                            this.reservedEventNames.add(name);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            fields = BeanRefUtil.getFields(WAEventNames.class);
            iterator = fields.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry<String, Field> fieldEntry = iterator.next();

                try {
                    field = fieldEntry.getValue();
                    field.setAccessible(true);
                    if (Modifier.isStatic(field.getModifiers())) {
                        String name = String.valueOf(field.get(null));
                        if (!"ghw_self_".equals(name) && !StringUtil.isEmpty(name)) {
                            this.reservedEventNames.add(name);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Both branches first refresh the sequence generator and the app session ID. Only the first
     * successful call does setup; later calls just track another ghw_startup and resume draining
     * the store.
     */
    public synchronized void init(Context context) {
        SequenceIdGenerator.getInstance().init(context);
        WASdkProperties.getInstance().updateAppSessionId();
        if (this.initialized) {
            this.track(context, (new WAEvent.Builder()).setDefaultEventName("ghw_startup").build());
            // If a drain is already in progress, that chain keeps going on its own; starting
            // another would post the same eldest event twice.
            if (this.eventStore != null && !this.sending) {
                this.eventStore.loadIndex();
                this.sendNextStoredEvent();
            }

        } else {
            Context appContext = context.getApplicationContext();
            this.prefHelper = WASharedPrefHelper.newInstance(appContext, "wa_sdk_track_config");
            WANetworkManager.getInstance().registerNetworkObserver(this.networkObserver);

            String baseUrl = WAUtil.getMataDataFromManifest(appContext, "com.wa.sdk.track.BASE_URL");
            if (StringUtil.isEmpty(baseUrl)) {
                // Thrown before initialized is set, so track keeps refusing events and the next
                // init call runs the whole setup again.
                throw new IllegalStateException("Can't find com.wa.sdk.track.BASE_URL meta in you AndroidManifest.xml");
            }

            this.uploader.setUploadUrl(baseUrl + "/v3.do");
            this.collectDeviceInfo(appContext);
            this.loadEventMapping(appContext);
            // The store must exist before the drain on the next line, which otherwise does
            // nothing.
            this.initEventStore(appContext);
            this.sendNextStoredEvent();
            ((Application) appContext).registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
            this.initialized = true;
            // Creates the first session ID here, since no activity may have started yet.
            // sessionResumed then tells onActivityStarted to reuse it.
            if (!this.sessionResumed) {
                WASdkProperties.getInstance().updateSessionId();
                this.sessionResumed = true;
            }

            // Sent last, after initialized is true; track drops events when called earlier.
            this.track(context, (new WAEvent.Builder()).setDefaultEventName("ghw_startup").build());
        }
    }

    /**
     * Creates the instance lazily under the class lock; the private constructor loads the reserved
     * names.
     */
    public static TrackManager getInstance() {
        synchronized (TrackManager.class) {
            if (instance == null) {
                instance = new TrackManager();
            }

            return instance;
        }
    }

    private static TrackManager instance = null;

    synchronized void track(Context context, WAEvent event) {
        if (!this.initialized) {
            LogUtil.d(LogTags.TAG, "WASdkTrack--Uninitialized or initialize failed");
        } else if (!event.isChannelEnabled("WINGA")) {
            LogUtil.d(LogTags.TAG, "WASdkTrack--WA track was disabled by event :" + event.getDefaultEventName());
        } else {
            String eventName = event.getChannelEventName("WINGA");
            if (StringUtil.isEmpty(eventName)) {
                LogUtil.e(LogTags.TAG, "WASdkTrack--Error: eventName was null");
            } else {
                // Channel-specific values win, and the default values are used only when the
                // channel has none.
                Map<String, Object> eventValues = event.getChannelEventValues("WINGA");
                if (eventValues == null) {
                    eventValues = event.getDefaultEventValues();
                }
                // For these two events, osign is the MD5 hex of appId + appKey + userId + serverId
                // + deviceId concatenated in that order. If MD5 is unavailable, the event is
                // dropped.
                if ("ghw_user_create".equals(eventName) || "ghw_user_info_update".equals(eventName)) {
                    StringBuilder osign = new StringBuilder();
                    osign.append(WASdkProperties.getInstance().getSdkAppId());
                    osign.append(WASdkProperties.getInstance().getSdkAppKey());
                    osign.append(WASdkProperties.getInstance().getUserId());
                    osign.append(WASdkProperties.getInstance().getServerId());
                    osign.append(WASdkProperties.getInstance().getDeviceId());
                    try {
                        eventValues.put("osign", WAUtil.getMD5Hex(osign.toString()));
                    } catch (NoSuchAlgorithmException e) {
                        LogUtil.e(LogTags.TAG, "EventName \"" + eventName + "\" get osign error: " + LogUtil.getStackTrace(e));
                        return;
                    }
                }
                String serverId;
                if ("ghw_user_import".equals(eventName)) {
                    // The first report of the role after login: the user enters the game
                    WASdkLogin.getInstance().getUserObservable().notifyFirstEnterGame();
                    if (eventValues.containsKey("serverId")) {
                        serverId = String.valueOf(eventValues.get("serverId"));
                        if (!StringUtil.isEmpty(serverId)) {
                            WASdkProperties.getInstance().setServerId(serverId);
                        }
                    }
                }
                String mappedName;
                // For example, "level_up" with no alias and not reserved becomes
                // "ghw_self_level_up". "ghw_self_x" and reserved names stay unchanged, and an
                // alias is used exactly as written.
                if (this.eventNameMapping.containsKey(eventName)) {
                    mappedName = this.eventNameMapping.get(eventName);
                } else if (!this.reservedEventNames.contains(eventName) && !eventName.startsWith("ghw_self_") && !eventName.equals("iap_self_hand_transaction_event ")) {
                    mappedName = "ghw_self_" + eventName;
                } else {
                    mappedName = eventName;
                }
                String appId = WASdkProperties.getInstance().getSdkAppId();
                String deviceId = WASdkProperties.getInstance().getDeviceId();
                Event ev = new Event(appId, deviceId, this.uploader, mappedName, event.getChannelValue("WINGA"));
                ev.setFingerId(WASdkProperties.getInstance().getClientId());
                ev.setSessionId(WASdkProperties.getInstance().getSessionId());
                ev.setAppSessionId(WASdkProperties.getInstance().getAppSessionId());
                ev.setUserId(WASdkProperties.getInstance().getUserId());
                ev.setGameUserId(WASdkProperties.getInstance().getGameUserId());
                ev.setServerId(WASdkProperties.getInstance().getServerId());
                // Tracked events draw from nextEventId, while session events use the separate
                // nextHeartbeatId sequence.
                ev.setEventOrder(SequenceIdGenerator.getInstance().nextEventId());
                commonParams.put("level", WASdkProperties.getInstance().getLevel());
                // Common device fields are added before the event's own values.
                ev.addUserDefine(this.commonParams);
                ev.addUserDefine(eventValues);
                // A live event that fails is stored later by onPostResult; when offline, it goes
                // straight to the store.
                if (WANetworkManager.getInstance().isNetworkConnected()) {
                    this.postEvent(ev, false);
                } else {
                    LogUtil.e(LogTags.TAG, "WASdkTrack--No network connection: " + eventName);
                    this.storeEvent(ev);
                }

            }
        }
    }

    /**
     * Takes the eldest stored event without removing it and posts it with fromStore set.
     * onPostResult removes it and calls back here, so exactly one stored event is in flight. The
     * chain stops, with sending cleared, when the store is empty or the network is down.
     */
    private void sendNextStoredEvent() {
        if (this.eventStore != null) {
            this.sending = true;
            Object eldest = this.eventStore.getEldest();
            if (eldest == null) {
                this.sending = false;
            } else {
                Event ev = (Event) eldest;
                if (WANetworkManager.getInstance().isNetworkConnected()) {
                    this.postEvent(ev, true);
                } else {
                    LogUtil.e(LogTags.TAG, "WASdkTrack--No network connection: " + ev.getEvent());
                    this.sending = false;
                }
            }
        }

    }

    private void initEventStore(Context context) {
        this.eventStore = FileCache.create(new File(FileUtil.getExternalCacheDir(context), "/track/event"));
        if (this.eventStore != null) {
            // At most 20 events are kept on disk under the external cache dir at track/event.
            this.eventStore.setMaxSize(20);
        }
    }

    /**
     * Runs once per successful init; apart from "network" and "level", these values are not
     * refreshed afterwards.
     */
    private void collectDeviceInfo(Context context) {
        this.commonParams.put("tz", WAUtil.getTimeZone());
        this.commonParams.put("device", Build.DEVICE);
        this.commonParams.put("product", Build.PRODUCT);
        this.commonParams.put("model", Build.MODEL);
        this.commonParams.put("deviceBrand", Build.BRAND);
        this.commonParams.put("deviceType", Build.BRAND + " " + Build.MODEL);
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager, "_unknown" is used; e.g. a 1080x1920 screen gives resolution
        // "1080*1920".
        this.commonParams.put("op", telManager == null ? "_unknown" : telManager.getNetworkOperatorName());
        NetworkInfo net = WANetworkManager.getInstance().getCurrentNetwork();
        this.commonParams.put("network", net == null ? "_unknown" : net.getTypeName());
        this.commonParams.put("os", "Android " + Build.VERSION.RELEASE);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.commonParams.put("resolution", dm.widthPixels + "*" + dm.heightPixels);
        this.commonParams.put("level", WASdkProperties.getInstance().getLevel());
    }

    private void storeEvent(Event event) {
        // Heartbeat events are never persisted, and events are dropped when the store failed to
        // open.
        if (this.eventStore != null && event != null && !"ghw_heartbeat".equals(event.getEvent())) {
            this.eventStore.put(event);
        }

    }

    /**
     * The upload runs on the executor; the result then feeds onPostResult on that same executor
     * thread.
     */
    private synchronized void postEvent(final Event event, final boolean fromStore) {
        WAExecutor.getInstance().addExecTask(new Runnable() {
            public void run() {
                WAResult result;
                long startTime = System.currentTimeMillis();
                try {
                    result = event.post();
                } catch (NetworkException e) {
                    result = new WAResult(404, "Network error!");
                } catch (SdkException e) {
                    result = new WAResult(408, "Http request timeout!");
                }

                LogUtil.i(LogTags.TAG, "WASdkTrack--Response Code: " + result.getCode() + " -- EventName:" + event.getEvent());
                WALogcat.logEventResult(event, startTime, System.currentTimeMillis(), result);
                TrackManager.this.onPostResult(event, result, fromStore);
            }
        });
    }

    synchronized void scheduleRetry(Event event, int retryCount) {
        // The delay is retryCount minutes: count 0 runs on the next main-loop pass, and count 3
        // waits 180000 ms. EventRetryTask enforces the limit.
        this.handler.postDelayed(new EventRetryTask(this, retryCount, event), retryCount * 60000);
    }

    private void onPostResult(Event event, WAResult result, boolean fromStore) {
        // A stored event is removed as eldest with a flag saying whether the post got 200, and
        // then the next one is sent. A failed live event enters the store for a later drain, and a
        // successful one needs nothing more.
        if (fromStore) {
            this.eventStore.removeEldest(200 == result.getCode());
            this.sendNextStoredEvent();
        } else if (200 != result.getCode()) {
            this.storeEvent(event);
        }

    }

    /**
     * The type values come from the callers: 0 when a session starts, 1 when the last activity
     * stops, and 2 for each 5-minute heartbeat.
     */
    private void reportSession(Activity activity, long sessionStartTime, long now, int type) {
        String appId = WASdkProperties.getInstance().getSdkAppId();
        String deviceId = WASdkProperties.getInstance().getDeviceId();
        Event ev = new Event(appId, deviceId, this.uploader, "ghw_session", 0.0F);
        ev.setFingerId(WASdkProperties.getInstance().getClientId());
        ev.setAppSessionId(WASdkProperties.getInstance().getAppSessionId());
        ev.setSessionId(WASdkProperties.getInstance().getSessionId());
        ev.setUserId(WASdkProperties.getInstance().getUserId());
        ev.setServerId(WASdkProperties.getInstance().getServerId());
        ev.setEventOrder(SequenceIdGenerator.getInstance().nextHeartbeatId());
        ev.setPublishChannel(WAUserProxy.getCurrChannel());
        commonParams.put("level", WASdkProperties.getInstance().getLevel());
        ev.addUserDefine(this.commonParams);
        Map<String, Object> sessionValues = new HashMap<>();
        sessionValues.put("startTime", sessionStartTime);
        sessionValues.put("nowTime", now);
        sessionValues.put("sessionType", type);
        ev.setGameUserId(WASdkProperties.getInstance().getGameUserId());
        ev.addUserDefine(sessionValues);
        // Count 0 sends at once through EventRetryTask, giving session events up to four attempts
        // without ever touching the store.
        this.scheduleRetry(ev, 0);
    }

    private TrackManager() {
        this.loadReservedEventNames();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only heartbeat messages land here. Runnables from scheduleRetry are run by the Handler
        // directly, and returning false leaves any other message to the Handler.
        if (msg.what == 1) {
            Activity activity = (Activity) msg.obj;
            // Each heartbeat reuses the session's original start time, so nowTime - startTime
            // grows by about 300000 ms per tick until onActivityStopped cancels the chain.
            this.reportSession(activity, this.sessionStartTime, System.currentTimeMillis(), 2);
            Message newMsg = Message.obtain();
            newMsg.obj = activity;
            newMsg.what = 1;
            this.handler.sendMessageDelayed(newMsg, 5 * 60 * 1000);
            return true;
        } else {
            return false;
        }
    }
}
