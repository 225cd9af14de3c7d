/*
 * Stand-in for the game engine's launcher (the engine and its renderer are not rebuilt here).
 * It keeps the native interfaces that the app registers, shows a plain view, and lets a test or
 * the start example play the game script's part: deliver() hands a message to a registered
 * interface, and getCalls() reads what the app sent back through call().
 */
package com.quaririo.sdrGHG;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAndroid implements INativePlayer {

    /** The engine's start options. */
    public static class Options {
        public boolean autoStart;
        public int frameRate;
        public boolean transparent;
        public boolean hideStatusBar;
        public long delayMillis;
        public boolean enableCache;
        public boolean enableAudio;
        public String dataPath;
    }

    public final Options options = new Options();

    private final Activity activity;
    private final Map<String, INativeInterface> interfaces = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private TextView view;
    private String url;

    public NativeAndroid(Activity activity) {
        this.activity = activity;
    }

    public boolean isSupported() {
        return true;
    }

    public boolean start(String url) {
        this.url = url;
        return true;
    }

    public View getView() {
        if (view == null) {
            view = new TextView(activity);
            view.setText("Game: " + url);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.BLACK);
            view.setGravity(Gravity.CENTER);
        }
        return view;
    }

    public void addInterface(String name, INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    /**
     * The app's call into the game script, e.g. call("callJS", json).
     */
    public void call(String functionName, String message) {
        calls.add(functionName + " " + message);
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * The game script's call of a native interface.
     *
     * @return false when no interface of that name is registered
     */
    public boolean deliver(String name, String message) {
        INativeInterface nativeInterface = interfaces.get(name);
        if (nativeInterface == null) {
            return false;
        }
        nativeInterface.callback(message);
        return true;
    }

    /**
     * Every call the app made into the script so far, as "function message".
     */
    public List<String> getCalls() {
        return calls;
    }
}
