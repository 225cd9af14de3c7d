/*
 * Hands out prefixed, increasing ids for events ("n") and heartbeats ("h") from two counters
 * stored in shared preferences, so they carry on across restarts. getInstance lazily creates the
 * one shared instance. init must run with a Context to load the stored counters, and later calls
 * return early.
 */
package com.wa.sdk.wa;

import android.content.Context;

import com.wa.sdk.common.WASharedPrefHelper;

/**
 * 序号生产器
 */
public class SequenceIdGenerator {
    private static SequenceIdGenerator instance;

    private WASharedPrefHelper prefs;
    private boolean initialized = false;
    /**
     * Each counter holds the next value to hand out; both stay 1 until init loads the stored ones.
     */
    private long eventSequenceNum = 1;
    private long heartbeatSequenceNum = 1;

    private SequenceIdGenerator() {
    }

    public static SequenceIdGenerator getInstance() {
        synchronized (SequenceIdGenerator.class) {
            if (instance == null) {
                instance = new SequenceIdGenerator();
            }
            return instance;
        }
    }

    public void init(Context context) {
        if (initialized) {
            return;
        }

        prefs = WASharedPrefHelper.newInstance(context.getApplicationContext(), "wa_sdk_config");
        eventSequenceNum = prefs.getLong("wa_event_sequence_num", 1);
        heartbeatSequenceNum = prefs.getLong("wa_heartbeat_sequence_num", 1);
        initialized = true;
    }

    /**
     * 生成心跳序号
     */
    public synchronized String nextHeartbeatId() {
        // Before init nothing is counted or stored, and the fixed "h1" is returned.
        if (initialized) {
            String value = "h" + heartbeatSequenceNum++;

            // The current value is returned and the next one stored. At 1000000 the id is
            // "h1000000" and 1 is saved, so ids run from 1 to 1000000 and then wrap.
            if (heartbeatSequenceNum > 1000000L) {
                heartbeatSequenceNum = 1;
            }

            prefs.saveLong("wa_heartbeat_sequence_num", heartbeatSequenceNum);

            return value;
        } else {
            return "h1";
        }
    }

    /**
     * 生成新的计数器
     */
    public synchronized String nextEventId() {
        // Same scheme as nextHeartbeatId, with its own counter and key, and the fixed "n1" before
        // init.
        if (initialized) {
            String value = "n" + eventSequenceNum++;

            if (eventSequenceNum > 1000000L) {
                eventSequenceNum = 1;
            }

            prefs.saveLong("wa_event_sequence_num", eventSequenceNum);

            return value;
        } else {
            return "n1";
        }
    }
}
