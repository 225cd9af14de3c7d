/*
 * Collects debug output in memory and exposes it through a floating "LOG" button that opens or
 * closes LogcatActivity. Callers on any thread format SDK logs, WINGSDK event reports and
 * third-party event reports under this object's lock, then post them to a main-looper Handler.
 * That handler appends to bounded lists, trims the oldest entries and notifies registered
 * MessagePresenter observers; readers then fetch entries by index under each list's own lock.
 * initialize must run first, because it registers the Activity lifecycle callbacks that track
 * started activities and attach or detach one float view per Activity. It also restores persisted
 * toggles and registers the receiver that clears the opened flag.
 */
package com.wa.sdk.wa.common.logcat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.WACPHelper;
import com.wa.sdk.wa.EventCheckUtils;
import com.wa.sdk.wa.LogcatFloatView;
import com.wa.sdk.wa.LogObservable;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.MessagePresenter;
import com.wa.sdk.wa.R;
import com.wa.sdk.wa.common.logcat.ui.activity.LogcatActivity;
import com.wa.sdk.wa.track.model.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 调试工具
 */
public class WALogcat {

    /**
     * Created lazily in getInstance under the class lock; a single instance is shared by all
     * callers.
     */
    private static WALogcat instance;

    /**
     * 不同的Activity对应不同的悬浮窗
     */
    private final LinkedHashMap<String, LogcatFloatView> floatViews = new LinkedHashMap<>();

    /**
     * key:Activity.class.name+Activity.hashCode()
     */
    private final LinkedHashMap<String, Activity> activities = new LinkedHashMap<>();

    /**
     * Bound to the main looper so list changes and observer notifications run on the UI thread
     * whatever thread produced the text.
     */
    private final LogHandler handler = new LogHandler(Looper.getMainLooper());

    /**
     * Plain log lines reach observers through notifyLogChanged, and event entries through
     * notifyLogAdded.
     */
    private LogObservable logObservers = new LogObservable();

    /**
     * 日志时间格式. The formats are not thread-safe: the callers' threads use them under this
     * object's lock.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat logTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss SSS", Locale.getDefault());
    /**
     * 事件时间格式
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat eventTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * 最大日志保存条数
     */
    private int maxLineCount = 10000;

    //日志数据列表
    private final List<String> logLines = new ArrayList<>();
    //事件详情信息
    private final List<SpannableStringBuilder> eventLines = new ArrayList<>();
    //事件校验信息
    private final List<SpannableStringBuilder> eventCheckLines = new ArrayList<>();

    /**
     * Null until initialize, so the setters keep their values in memory only and skip persisting
     * while it is unset.
     */
    private WASharedPrefHelper sharedPrefs;
    /**
     * Prevents a second initialize from registering the lifecycle callbacks and the receiver
     * again.
     */
    private boolean initialized = false;
    /**
     * Decides whether a button tap starts LogcatActivity or broadcasts a close; it is flipped on
     * each tap and reset by LocalReceiver.
     */
    private boolean logcatOpened = false;
    private boolean autoScrollLog = false;
    private boolean autoScrollEvent = false;
    private boolean onlyCp = false;
    /**
     * Read by the lifecycle callbacks so that activities started later also get a float view while
     * this is true.
     */
    private boolean floatVisible = false;

    private WALogcat() {
    }

    public static WALogcat getInstance() {
        // Locking on the class keeps concurrent first calls from creating two instances.
        synchronized (WALogcat.class) {
            if (instance == null)
                instance = new WALogcat();
            return instance;
        }
    }

    public void initialize(Activity activity) {
        // Only the first call has any effect, and the Activity is needed solely to reach the
        // Application and its context.
        if (initialized) return;
        Application application = activity.getApplication();
        // Callbacks only fire for starts after registration, so an Activity that has already
        // started is not in activities until its next start; showFloatView adds its view directly.
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        Context ctx = activity.getApplicationContext();
        sharedPrefs = WASharedPrefHelper.newInstance(ctx, "wa_sdk_config");
        // Stored toggles are restored here and default to false when absent.
        autoScrollLog = sharedPrefs.getBoolean("log_auto_scroll", false);
        autoScrollEvent = sharedPrefs.getBoolean("event_auto_scroll", false);
        onlyCp = sharedPrefs.getBoolean("event_only_cp", false);
        //初始化广播接收者
        LocalReceiver localReceiver = new LocalReceiver();
        //1.创建意图过滤器
        IntentFilter intentFilter = new IntentFilter();
        //2.添加广播动作匹配
        intentFilter.addAction("com.ghw.sdk.ACTION_LOGCAT_CLOSED");
        //3.注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a dynamic receiver must declare whether it is exported, so it is
            // registered as not exported.
            application.registerReceiver(localReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(localReceiver, intentFilter);
        }
        initialized = true;
    }

    public boolean isAutoScrollEvent() {
        return autoScrollEvent;
    }

    /**
     * 是否只校验游戏内事件
     */
    public boolean isOnlyCp() {
        return onlyCp;
    }

    public boolean isAutoScrollLog() {
        return autoScrollLog;
    }

    public int getLogCount() {
        // Reads lock the same list that LogHandler mutates; when trimming drops index 0, every
        // position shifts down by one.
        synchronized (logLines) {
            return logLines.size();
        }
    }

    public String getLogLine(int position) {
        synchronized (logLines) {
            return logLines.get(position);
        }
    }

    public int getEventCount() {
        // The list is picked from onlyCp, so a count and a later get must see the same onlyCp
        // value to index the same list.
        if (onlyCp) {
            synchronized (eventCheckLines) {
                return eventCheckLines.size();
            }
        } else {
            synchronized (eventLines) {
                return eventLines.size();
            }
        }
    }

    public SpannableStringBuilder getEventLine(int position) {
        if (onlyCp) {
            synchronized (eventCheckLines) {
                return eventCheckLines.get(position);
            }
        } else {
            synchronized (eventLines) {
                return eventLines.get(position);
            }
        }
    }

    /**
     * 清除数据
     */
    public void clearLogs() {
        synchronized (logLines) {
            logLines.clear();
        }
    }

    /**
     * 清除事件
     */
    public void clearEvents() {
        synchronized (eventLines) {
            eventLines.clear();
        }
        // The check list is cleared too; otherwise the onlyCp view would keep showing old entries.
        synchronized (eventCheckLines) {
            eventCheckLines.clear();
        }
    }

    public void registerObserver(MessagePresenter messagePresenter) {
        // Registering the same presenter twice is ignored, so each observer is notified once per
        // entry.
        if (logObservers.containsObserver(messagePresenter))
            return;
        logObservers.registerObserver(messagePresenter);
    }

    public void unregisterObserver(MessagePresenter messagePresenter) {
        if (logObservers.containsObserver(messagePresenter)) {
            logObservers.unregisterObserver(messagePresenter);
        }
    }

    public void unregisterAllObservers() {
        logObservers.unregisterAll();
    }

    public void setOnlyCp(boolean onlyCp) {
        // Updates memory at once and persists only when sharedPrefs exists, that is after
        // initialize.
        this.onlyCp = onlyCp;
        if (sharedPrefs != null) {
            sharedPrefs.saveBoolean("event_only_cp", onlyCp);
        }
    }

    public void setAutoScrollLog(boolean autoScrollLog) {
        this.autoScrollLog = autoScrollLog;
        if (sharedPrefs != null) {
            sharedPrefs.saveBoolean("log_auto_scroll", autoScrollLog);
        }
    }

    public void setAutoScrollEvent(boolean autoScrollEvent) {
        this.autoScrollEvent = autoScrollEvent;
        if (sharedPrefs != null) {
            sharedPrefs.saveBoolean("event_auto_scroll", autoScrollEvent);
        }
    }

    /**
     * Static entry points delegate to the singleton's synchronized builders.
     */
    public static void logMessage(String tag, String msg) {
        WALogcat.getInstance().postLog(tag, msg);
    }

    public static void logEventResult(Event e, long sendTime, long respTime, WAResult result) {
        WALogcat.getInstance().buildEventLog(e, sendTime, respTime, result);
    }

    public static void logThirdPartyEvent(String platform, String name, long time, String msg) {
        WALogcat.getInstance().buildThirdPartyLog(platform, name, time, msg);
    }

    public void showFloatView(Activity activity) {
        // Ignored before initialize; it records visibility so that activities started later also
        // receive the button.
        if (!initialized) return;
        floatVisible = true;
        addFloatView(activity);
    }

    public void hideFloatView(Activity activity) {
        if (!initialized) return;
        floatVisible = false;
        removeFloatView(activity);
    }

    void removeFloatView(Activity activity) {
        // Uses the same class-name-plus-hashCode key as the lifecycle map, so the add and remove
        // paths find the same entry.
        String key = activity.getClass().getName() + activity.hashCode();
        if (floatViews.containsKey(key)) {
            floatViews.get(key).remove();
            floatViews.remove(key);
        }
    }

    void addFloatView(Activity activity) {
        // Without debug mode the button is never created, and the reason is logged as an error.
        if (!LogUtil.isDebugMode()) {
            LogUtil.e(LogTags.TAG, "Logcat--Debug mode not open, use LogUtil.setDebugMode(boolean) to set it");
            return;
        }
        String key = activity.getClass().getName() + activity.hashCode();
        // At most one float view exists per Activity key; repeated calls leave the existing one in
        // place.
        if (floatViews.containsKey(key)) return;
        try {
            LogcatFloatView floatView = new LogcatFloatView();
            floatView.activity = activity;
            floatView.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            floatView.layoutParams = createLayoutParams(activity);
            floatView.button = createFloatButton(activity);
            floatViews.put(key, floatView);
            floatView.show();
        } catch (Exception e) {
            // Dropping the half-built entry on failure lets a later call try again instead of
            // seeing a stale key.
            floatViews.remove(key);
            LogUtil.e(LogTags.TAG, "WALogcat--" + LogUtil.getStackTrace(e));
        }
    }

    public void setFloatVisible(boolean visible) {
        this.floatVisible = visible;
        // Applies to every tracked Activity and, unlike showFloatView, does not check initialized.
        if (floatVisible) {
            for (Map.Entry<String, Activity> entry : activities.entrySet()) {
                addFloatView(entry.getValue());
            }
        } else {
            for (Map.Entry<String, Activity> entry : activities.entrySet()) {
                removeFloatView(entry.getValue());
            }
        }
    }

    //生命周期监听
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity != null) {
                // The Activity is tracked so that setFloatVisible can reach it later.
                activities.put(activity.getClass().getName() + activity.hashCode(), activity);
            }
            if (floatVisible) {
                addFloatView(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity != null) {
                // Removing the entry and the float view on destroy releases the Activity and
                // detaches its window view.
                activities.remove(activity.getClass().getName() + activity.hashCode());
            }
            removeFloatView(activity);
        }
    };

    /**
     * 创建悬浮窗参数
     */
    private WindowManager.LayoutParams createLayoutParams(Context ctx) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Uses a square window sized from the logcat entry dimension; FLAG_NOT_FOCUSABLE leaves
        // key input with the Activity underneath.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.height = params.width = ctx.getResources().getDimensionPixelSize(R.dimen.wa_sdk_logcat_entry_size);
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.format = PixelFormat.RGBA_8888;
        // Top-left gravity makes x and y offsets from the top-left corner, the same frame the drag
        // handler saves.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        if (sharedPrefs != null) {
            //返回上一个界面，恢复原来的位置
            params.x = sharedPrefs.getInt("debug_flow_button_x", 0);
            params.y = sharedPrefs.getInt("debug_flow_button_y", 0);
        }
        return params;
    }

    private void toggleLogcatActivity(Context ctx) {
        // When the logcat is marked open, a close broadcast limited to this package is sent;
        // otherwise LogcatActivity is started. The flag flips at once, without waiting for the
        // screen to open or close.
        if (logcatOpened) {
            Intent intent = new Intent("com.ghw.sdk.ACTION_CLOSE_LOGCAT");
            intent.setPackage(ctx.getApplicationContext().getPackageName());
            ctx.sendBroadcast(intent);
            logcatOpened = false;
        } else {
            Intent intent = new Intent(ctx, LogcatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            logcatOpened = true;
        }
    }

    private Button createFloatButton(Context ctx) {
        Button button = new Button(ctx);
        button.setBackgroundResource(R.drawable.wa_sdk_selector_btn_logcat_entry);
        button.setText("LOG");
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setSingleLine();
        button.setMaxEms(2);
        button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLogcatActivity(ctx);
            }
        });
        button.setOnTouchListener(new View.OnTouchListener() {
            // Per-button drag state lives in the listener and is captured again on each
            // ACTION_DOWN.
            float downRawX = 0f;
            float downRawY = 0f;
            float touchOffsetX = 0f;
            float touchOffsetY = 0f;
            int windowTop = 0;
            boolean handleDrag = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // Records the raw down point and the touch offset inside the button;
                        // windowTop converts raw screen Y into window coordinates. Returning false
                        // lets the click still be recognised.
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        touchOffsetX = event.getX();
                        touchOffsetY = event.getY();
                        //获取窗口顶部坐标
                        Rect frame = new Rect();
                        button.getWindowVisibleDisplayFrame(frame); //取得窗口可视范围尺寸
                        windowTop = frame.top; //获取状态栏高度
                        handleDrag = true;
                        return false;
                    }
                    // Consuming ACTION_UP suppresses the click once the finger moved more than 5
                    // px on either axis; for example, a down at x 100 and an up at x 104 still
                    // clicks, while an up at x 107 does not.
                    if (action == MotionEvent.ACTION_UP) {
                        //防止拖动触发点击事件
                        return Math.abs(event.getRawX() - downRawX) > 5 ||
                            Math.abs(event.getRawY() - downRawY) > 5;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        //移动距离过小时不拖动
                        if (handleDrag && Math.abs(event.getRawX() - downRawX) < 5 && Math.abs(event.getRawY() - downRawY) < 5) {
                            handleDrag = false;
                            return true;
                        }
                        // The new top-left is the raw pointer minus the offset inside the button;
                        // for example, raw (300, 500), offset (20, 30) and windowTop 60 give x 280
                        // and y 410.
                        int x = (int) (event.getRawX() - touchOffsetX);
                        int y = (int) (event.getRawY() - touchOffsetY - windowTop);
                        // Saved on every move so that createLayoutParams opens new float views at
                        // the last position.
                        sharedPrefs.saveInt("debug_flow_button_x", x);
                        sharedPrefs.saveInt("debug_flow_button_y", y);
                        // Every float view moves together, not just the one being dragged.
                        updateFloatPosition(x, y);
                        return true;
                    }
                } catch (Exception e) {
                }
                // Actions not handled above, and any exception, fall through to default handling.
                return false;
            }
        });
        return button;
    }

    synchronized void postLog(String tag, String msg) {
        // Holding the instance lock serialises use of the shared SimpleDateFormat; the line reads
        // "<time>/<tag> <msg>".
        String data = logTimeFormat.format(new Date()) + "/" + tag + " " + msg;
        // what 1: 日志
        handler.sendMessage(handler.obtainMessage(1, data));
    }

    synchronized void buildEventLog(Event e, long sendTime, long respTime, WAResult result) {
        String prefix = "发送平台：";
        SpannableStringBuilder ssb = new SpannableStringBuilder(prefix + "WINGSDK");
        // The red span covers only the platform header, because the text appended later is outside
        // it.
        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        String[] keys = EventCheckUtils.getRequiredKeys(e.getEvent());
        String eventParams = e.formatOutput();
        if(keys != null) {
            // Events with required keys get a check line; the red span is then reapplied from 0 so
            // the name and check result are red as well.
            String eventMsg = EventCheckUtils.validateContext(e, keys);
            ssb.append("\n事件名称：").append(e.getEvent()).append("\n事件校验：").append(eventMsg);
            ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append("\n发送时间：").append(eventTimeFormat.format(new Date(sendTime)))
                    .append("\n发送内容：\n").append(eventParams);
            // The parameters sit at the end of ssb, so offset is where they start; for example,
            // length 120 with 40 parameter characters gives offset 80, and range [5, 12] bolds 85
            // to 92.
            int offset = ssb.length() - eventParams.length();
            ArrayList<int[]> ranges = EventCheckUtils.findParamRanges(e, eventParams, keys);
            for (int[] range : ranges) {
                ssb.setSpan(new StyleSpan(Typeface.BOLD), offset + range[0], offset + range[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The tip appears only while the button is visible and the text nowhere contains the
            // phrase "校验正常".
            if(!ssb.toString().contains("校验正常") && floatVisible) {
                WACPHelper.tipsDebug(e.getEvent()+" 事件检验失败！");
            }
        } else {
            // These entries carry no "事件校验" label, so LogHandler leaves them out of
            // eventCheckLines.
            ssb.append("\n事件名称：").append(e.getEvent())
                    .append("\n发送时间：").append(eventTimeFormat.format(new Date(sendTime)))
                    .append("\n发送内容：\n").append(eventParams);
        }

        //事件参数名特殊字符校验
        if(e.getContext() != null && !e.getContext().keySet().isEmpty()){
            ArrayList<String> errorKeys = new ArrayList<>();
            for(String key:e.getContext().keySet()){
                // Any context key with a character outside letters, digits or underscore is listed
                // in red after the event body.
                String regex = "^[a-zA-Z0-9_]+$";
                boolean isMatch = Pattern.matches(regex,key);
                if(!isMatch){
                    errorKeys.add(key);
                }
            }
            if(!errorKeys.isEmpty()){
                int errorKeyIndex = ssb.length();
                ssb.append("\n错误参数名："+errorKeys.toString());
                int errorKeyEndIndex = ssb.length();
                ssb.setSpan(new ForegroundColorSpan(Color.RED), errorKeyIndex, errorKeyEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
        // The response goes last, so its line follows the final newline.
        ssb.append("\n返回时间：").append(eventTimeFormat.format(new Date(respTime)))
                .append("\n返回内容：").append("code = ").append(String.valueOf(result.getCode()))
                .append("，msg = ").append(result.getMessage());
        if (result.getCode() != 200) {
            // For a non-200 code, the text from the last newline to the end is made bold; that is
            // the whole response line unless the message itself contains a newline.
            int start = ssb.toString().lastIndexOf("\n");
            ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // what 2: 事件
        handler.sendMessage(handler.obtainMessage(2, ssb));
    }

    synchronized void buildThirdPartyLog(String platform, String name, long time, String msg) {
        String prefix = "发送平台：";
        SpannableStringBuilder ssb = new SpannableStringBuilder(prefix);
        ssb.append(platform);
        int color;
        // Each known platform has its own header colour; unknown platforms use magenta, the same
        // as CHARTBOOST.
        if ("APPSFLYER".equals(platform)) {
            color = Color.GREEN;
        } else if ("CHARTBOOST".equals(platform)) {
            color = Color.MAGENTA;
        } else if ("FACEBOOK".equals(platform)) {
            color = Color.BLUE;
        } else if ("FIREBASE".equals(platform)) {
            color = Color.parseColor("#FFC200");
        } else {
            color = Color.MAGENTA;
        }
        ssb.setSpan(new ForegroundColorSpan(color), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append("\n事件名称：").append(name)
                .append("\n发送时间：").append(eventTimeFormat.format(new Date(time)))
                .append("\n发送内容：\n").append(msg);
        // Shares what 2 with WINGSDK events, so these entries also appear in the event list.
        handler.sendMessage(handler.obtainMessage(2, ssb));
    }

    private class LogHandler extends Handler {
        public LogHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Adding the 10001st line drops index 0, so each list holds at most maxLineCount
                // entries; observers are notified while the lock is held.
                case 1: {
                    synchronized (logLines) {
                        String data = (String) msg.obj;
                        logLines.add(data);
                        if (logLines.size() > maxLineCount) {
                            logLines.remove(0); // 移除第一项
                        }
                        logObservers.notifyLogChanged(data);
                    }
                }
                break;
                case 2: {
                    synchronized (eventLines) {
                        SpannableStringBuilder data = (SpannableStringBuilder) msg.obj;
                        eventLines.add(data);
                        if (eventLines.size() > maxLineCount) {
                            eventLines.remove(0); // 移除第一项
                        }
                        // Only entries carrying the check label get a stripped copy in the onlyCp
                        // list, and that list is trimmed under the same limit.
                        if(data != null && data.toString().contains("事件校验")) {
                            SpannableStringBuilder ssb = EventCheckUtils.stripInternalLines(data);
                            eventCheckLines.add(ssb);
                            if (eventCheckLines.size() > maxLineCount) {
                                eventCheckLines.remove(0); // 移除第一项
                            }
                        }
                        logObservers.notifyLogAdded(data);
                    }
                }
                break;
            }
        }
    }

    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resetting logcatOpened on close means the next button tap starts LogcatActivity
            // instead of broadcasting a close.
            if (null == intent) return;
            // 1.获取广播动作
            String action = intent.getAction();
            // 2.匹配广播
            if ("com.ghw.sdk.ACTION_LOGCAT_CLOSED".equals(action)) {
                logcatOpened = false;
            } else if ("com.ghw.sdk.ACTION_LOGCAT_OPENED".equals(action)) {
                logcatOpened = true;
            }
        }
    }

    private void updateFloatPosition(int x, int y) {
        // The same x and y go into every view's layout params before each window is updated.
        for (String key : floatViews.keySet()) {
            floatViews.get(key).layoutParams.x = x;
            floatViews.get(key).layoutParams.y = y;
            floatViews.get(key).updatePosition();
        }
    }
}
