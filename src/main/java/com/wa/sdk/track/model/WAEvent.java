/*
 * Models a tracking event as a default name, a numeric value and a parameter map, plus per-channel
 * overrides and on/off switches, all assembled through the nested Builder. Construction copies the
 * builder's maps into the event, so setters called later on the builder reach an existing event
 * only through updateInBuilder. Per-channel getters fall back to the defaults when a channel has
 * no entry, except getChannelEventValues, which returns null. Calling track hands the finished
 * event to WATrackProxy.trackEvent.
 */
package com.wa.sdk.track.model;

import android.content.Context;

import com.wa.sdk.track.WATrackProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件模型类，定义事件名称，值，自定义值。
 * 该类有一个内部类，{@link Builder}，用于创建一个{@link WAEvent}对象。
 */
public class WAEvent {
    /**
     * Kept so that updateInBuilder can re-read the builder later and subclasses can reach it
     * through getBuilder.
     */
    private Builder mBuilder;
    private String defaultEventName;
    private float defaultValue = 0;
    private Map<String, Object> defaultEventValues = new HashMap<>();

    /**
     * A missing key means the channel is enabled; only disableChannel writes entries, and always
     * with false.
     */
    private Map<String, Boolean> channelSwitchMap = new HashMap<>();
    private Map<String, String> eventNameMap = new HashMap<>();
    private Map<String, Float> valueMap = new HashMap<>();
    private Map<String, Map<String, Object>> eventValueMap = new HashMap<>();

    /**
     * Copies the builder's state immediately, so the event starts as a snapshot of the builder at
     * build time.
     */
    protected WAEvent(Builder builder) {
        mBuilder = builder;
        updateInBuilder();
    }

    private WAEvent() {
    }

    /**
     * 获取当前使用的{@link WAEvent.Builder}对象
     */
    protected Builder getBuilder() {
        return mBuilder;
    }

    /**
     * 获取特定渠道的事件名称
     *
     * @param channelName 渠道名称
     * @return 渠道事件名称，如果没有设置为渠道设置过事件名，将返回默认值
     */
    public String getChannelEventName(String channelName) {
        // Uses containsKey instead of a null check, so a channel explicitly set to null returns
        // null; for example, setChannelEventName("x", null) makes getChannelEventName("x") null
        // rather than the default.
        return eventNameMap.containsKey(channelName) ? eventNameMap.get(channelName) : defaultEventName;
    }

    /**
     * 获取特定渠道的自定义事件值
     *
     * @param channelName 渠道名称
     * @return 渠道自定义事件值
     */
    public Map<String, Object> getChannelEventValues(String channelName) {
        // There is no fallback to defaultEventValues here, so callers that want defaults plus
        // channel values must merge them themselves.
        return eventValueMap.containsKey(channelName) ? eventValueMap.get(channelName) : null;
    }

    /**
     * 获取特定渠道的事件值
     *
     * @param channelName 渠道名称
     * @return 渠道事件值，如果没有为渠道设置过事件值，将返回默认值
     */
    public float getChannelValue(String channelName) {
        // Example: with setDefaultValue(9.9f) and setChannelValue("a", 1f), channel "a" gives 1.0
        // and any other channel gives 9.9; stored values come from a primitive float, so the
        // unboxing is never of null.
        return valueMap.containsKey(channelName) ? valueMap.get(channelName) : defaultValue;
    }

    /**
     * 获取默认的事件名称
     */
    public String getDefaultEventName() {
        return defaultEventName;
    }

    /**
     * 获取默认的事件自定义值
     */
    public Map<String, Object> getDefaultEventValues() {
        // Returns the event's own map, not a copy, so changes made by the caller alter this event.
        return defaultEventValues;
    }

    /**
     * 获取默认的事件值
     */
    public float getDefaultValue() {
        return defaultValue;
    }

    /**
     * 查看特定渠道是否打开
     *
     * @param channelName 渠道名称
     * @return 渠道开关状态，true：开，false：关
     */
    public boolean isChannelEnabled(String channelName) {
        // A null or unknown channel counts as enabled; for example, after disableChannel("x"), "x"
        // gives false and "y" gives true.
        if (channelName == null) {
            return true;
        }
        if (channelSwitchMap.containsKey(channelName)) {
            return channelSwitchMap.get(channelName);
        }
        return true;
    }

    /**
     * 查看特定渠道的事件名称是否为默认的事件名名称
     *
     * @param channelName 渠道名称
     * @return true：默认， false：非默认
     */
    public boolean isDefaultEventName(String channelName) {
        // Same containsKey test as getChannelEventName, so this is true exactly when that getter
        // would return the default name.
        return !eventNameMap.containsKey(channelName);
    }

    /**
     * 发送当前事件
     */
    public void track(Context context) {
        WATrackProxy.trackEvent(context, this);
    }

    /**
     * 用于更新Builder的设置
     */
    protected void updateInBuilder() {
        // Each map is cleared before putAll so that it becomes an exact copy of the builder's
        // current map instead of a union with earlier contents. The copy is shallow: the
        // per-channel maps inside eventValueMap are the same objects the builder holds, so a later
        // addChannelEventValue for an existing channel shows up in this event at once.
        defaultEventName = mBuilder.defaultEventName;
        defaultValue = mBuilder.defaultValue;
        defaultEventValues.clear();
        defaultEventValues.putAll(mBuilder.defaultEventValues);
        channelSwitchMap.clear();
        channelSwitchMap.putAll(mBuilder.channelSwitchMap);
        eventNameMap.clear();
        eventNameMap.putAll(mBuilder.eventNameMap);
        valueMap.clear();
        valueMap.putAll(mBuilder.valueMap);
        eventValueMap.clear();
        eventValueMap.putAll(mBuilder.eventValueMap);
    }


    /**
     * 创建{@link WAEvent}对象
     */
    public static class Builder {
        private String defaultEventName;
        private float defaultValue = 0;
        private Map<String, Object> defaultEventValues = new HashMap<>();

        private Map<String, Boolean> channelSwitchMap = new HashMap<>();
        private Map<String, String> eventNameMap = new HashMap<>();
        private Map<String, Float> valueMap = new HashMap<>();
        private Map<String, Map<String, Object>> eventValueMap = new HashMap<>();

        /**
         * 为特定渠道设置自定义事件值
         *
         * @param channelName 渠道名称
         * @param paramName   事件值名
         * @param paramValue  事件值
         * @return this
         */
        public Builder addChannelEventValue(String channelName, String paramName, Object paramValue) {
            if (channelName == null) {
                return this;
            }
            // Values for a channel are merged, so a repeated paramName overwrites the earlier
            // value; for example, adding ("a","k",1) and then ("a","k",2) leaves k=2.
            if (eventValueMap.containsKey(channelName)) {
                eventValueMap.get(channelName).put(paramName, paramValue);
            } else {
                Map<String, Object> eventValues = new HashMap<>();
                eventValues.put(paramName, paramValue);
                eventValueMap.put(channelName, eventValues);
            }
            return this;
        }

        /**
         * 添加一个默认的事件值
         *
         * @param key   值名
         * @param value 值
         * @return this
         */
        public Builder addDefaultEventValue(String key, Object value) {
            defaultEventValues.put(key, value);
            return this;
        }

        /**
         * 创建{@link WAEvent}对象
         *
         * @return new {@link WAEvent}
         */
        public WAEvent build() {
            // Each call returns a new event with its own copy of the top-level maps, so the
            // builder can be reused to build several events.
            return new WAEvent(this);
        }

        /**
         * 禁用特定渠道
         *
         * @param channelName 渠道名称
         * @return this
         */
        public Builder disableChannel(String channelName) {
            if (channelName == null) {
                return this;
            }
            // No method here writes true, so a channel disabled through this builder stays
            // disabled for every event built from it.
            channelSwitchMap.put(channelName, false);
            return this;
        }

        /**
         * 为特定渠道设置事件名称
         *
         * @param channelName 渠道名称
         * @param eventName   事件名
         * @return this
         */
        public Builder setChannelEventName(String channelName, String eventName) {
            if (channelName == null) {
                return this;
            }
            eventNameMap.put(channelName, eventName);
            return this;
        }

        /**
         * 为特定渠道设置事件值
         *
         * @param channelName  渠道名称
         * @param channelValue 事件值
         * @return this
         */
        public Builder setChannelValue(String channelName, float channelValue) {
            if (channelName == null) {
                return this;
            }
            valueMap.put(channelName, channelValue);
            return this;
        }

        /**
         * 设置默认的事件名
         *
         * @param eventName 事件名
         * @return this
         */
        public Builder setDefaultEventName(String eventName) {
            defaultEventName = eventName;
            return this;
        }

        /**
         * 设置默认的自定义事件值，该值将对全部渠道生效，除非在特定渠道中有重写默认值
         *
         * @param eventValues 事件值
         * @return this
         */
        public Builder setDefaultEventValues(Map<String, Object> eventValues) {
            // A null or empty map is ignored. Otherwise the values are merged, so keys added
            // earlier stay unless this map overwrites them.
            if (eventValues == null || eventValues.isEmpty()) {
                return this;
            }
            defaultEventValues.putAll(eventValues);
            return this;
        }

        /**
         * 为特定渠道设置事件值
         *
         * @param channelName 渠道名称
         * @param eventValues 事件值
         * @return this
         */
        public Builder setChannelEventValues(String channelName, Map<String, Object> eventValues) {
            if (channelName == null) {
                return this;
            }
            // eventValues must not be null, because putAll with null throws NullPointerException.
            if (eventValueMap.containsKey(channelName)) {
                eventValueMap.get(channelName).putAll(eventValues);
            } else {
                Map<String, Object> values = new HashMap<>();
                // The caller's map is copied, so later changes to it do not reach the builder.
                values.putAll(eventValues);
                eventValueMap.put(channelName, values);
            }
            return this;
        }

        /**
         * 设置默认的事件值，该值将对全部渠道生效，除非在特定渠道中有重写默认值
         *
         * @param value 事件值
         * @return this
         */
        public Builder setDefaultValue(float value) {
            defaultValue = value;
            return this;
        }
    }

}
