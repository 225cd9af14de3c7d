/*
 * Holds one tracking event (app id, event name, identity fields with placeholder defaults, a
 * numeric value and a map of user-defined parameters) and hands itself to an EventHandler through
 * post(). toString() checks that event and appId are non-empty. It then turns the field map from
 * BeanRefUtil into a JSON string, converting nested maps recursively. formatOutput() renders the
 * same map as key：value lines for display. addUserDefine and setEventOrder return this, so calls
 * can be chained before post().
 */
package com.wa.sdk.wa.track.model;

import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.BeanRefUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.wa.WASdkVersion;
import com.wa.sdk.wa.EventValidationException;
import com.wa.sdk.wa.EventHandler;
import com.wa.sdk.wa.SdkException;
import com.wa.sdk.wa.NetworkException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Serializable {

	private static final long serialVersionUID = 6846807934718750646L;
	protected String appId, event;
	/**
	 * The "-1" and "_unknown" defaults stay in the output unless the matching setter is called.
	 */
	protected String userId = "-1", gameUserId = "-1", serverId = "_unknown",
                        platform = "android", deviceId = "_unknown", fingerId = "_unknown", sdkVersion = WASdkVersion.SDK_VER,
                        sessionId = "_unknown", appSessionId = "_unknown";
	/**
	 * Captured when the object is built, not when post() runs, so any delay between building and
	 * posting is part of this time.
	 */
	protected long sdkTime = System.currentTimeMillis();
	protected String publishChannel = "";
	protected String eventOrder = "";
	protected float value;
	private EventHandler sender;
	/**
	 * Collects user-defined parameters; a later put with the same key overwrites the earlier
	 * value.
	 */
	protected Map<String, Object> context  = new HashMap<>();

	public Event(String appId, EventHandler sender, String event) {
		this.appId = appId;
		this.sdkVersion = WASdkVersion.SDK_VER;
		this.sender = sender;
		this.event = event;
	}

	/**
	 * Unlike the three-argument constructor, this one also takes deviceId and value; the other
	 * leaves deviceId as "_unknown" and value at 0.
	 */
	public Event(String appId, String deviceId, EventHandler sender, String event, float value) {
		this.appId = appId;
		this.sdkVersion = WASdkVersion.SDK_VER;
		this.sender = sender;
		this.event = event;
		this.value = value;
		this.deviceId = deviceId;
	}

	/**
	 * A null map is ignored; entries are copied into context, so later changes to obj itself do
	 * not reach the event.
	 */
	public Event addUserDefine(Map<String, Object> obj) {
		if (obj == null) {
			return this;
		}
		context.putAll(obj);
		return this;
	}

	public Event addUserDefine(String param, String value) {
		context.put(param, value);
		return this;
	}
	
	/**
	 * Null values become empty strings, EventHandler values are dropped, nested Maps recurse, and
	 * anything else is put directly. A JSONException on one key skips that key without stopping
	 * the loop.
	 */
	private JSONObject fromMap(Map<String,Object> obj) {
		JSONObject result = new JSONObject();
		Set<String> keys = obj.keySet();
		for (String key : keys) {
			Object keyValue = obj.get(key);
			if(keyValue == null){
				try {
					result.put(key, "");
                                        continue;
                                } catch (JSONException e) {
                                        continue;
                                }
			}
			if(keyValue instanceof EventHandler){
				continue;
			} else if (keyValue instanceof Map) {
				try {
					result.put(key, fromMap((Map<String, Object>) keyValue));
				} catch (JSONException e) {
				}
			} else {
				try {
					result.put(key, keyValue);
				} catch (JSONException e) {
				}
			}

		}
		return result;
	}
	
    private String toJSON() {
		Map<String, Object> jsonMap = BeanRefUtil.getFieldValueMap(this);
        return fromMap(jsonMap).toString();
	}

	private void validate() {
		if (StringUtil.isEmpty(event)) {
			throw new EventValidationException("eventName must be not null");
		}
		if (StringUtil.isEmpty(appId)) {
			throw new EventValidationException("appId must be not null");
		}
	}

	/**
	 * Writes one key：value line per entry, using a full-width colon. Keys starting with shadow$
	 * and EventHandler values are left out, nulls print with an empty value, and nested Maps print
	 * as JSON via fromMap. Unlike toString(), no validation runs.
	 */
	public String formatOutput() {
		StringBuilder sb = new StringBuilder();
		Map<String,Object> tmpMap = BeanRefUtil.getFieldValueMap(this);
		Set<String> keys = tmpMap.keySet();
		for (String key : keys) {
			if(key.startsWith("shadow$"))
				continue;
			Object keyValue = tmpMap.get(key);
			if(keyValue == null){
				sb.append(key);
				sb.append("：");
				sb.append("\n");
				continue;
			}
			if (keyValue instanceof EventHandler) {
				continue;
			}else if ((keyValue instanceof Map)) {
				sb.append(key);
				sb.append("：");
				sb.append(fromMap((Map<String, Object>) keyValue));
				sb.append("\n");
			}else {
				sb.append(key);
				sb.append("：");
				sb.append(keyValue);
				sb.append("\n");
			}
		}
		
		return sb.toString();
	}

	public String getAppId() {
		return appId;
	}

	public Map<String, Object> getContext() {
		return context;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getEvent() {
		return event;
	}

	public String getFingerId() {
		return fingerId;
	}

	public String getGameUserId() {
		return gameUserId;
	}

	public String getPublishChannel() {
		return publishChannel;
	}

	public String getServerId() {
		return serverId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public float getValue() {
		return value;
	}

	/**
	 * Delegates to the handler given at construction; sender has no setter, so it stays fixed for
	 * the life of the instance.
	 */
	public WAResult post() throws SdkException, NetworkException {
		return sender.handleEvent(this);
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setAppSessionId(String appSessionId) {
		this.appSessionId = appSessionId;
	}
	
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setEvent(String event) {
		this.event = event;
	}

    public Event setEventOrder(String eventOrder) {
        this.eventOrder = eventOrder;
        return this;
    }

	public void setFingerId(String fingerId) {
		this.fingerId = fingerId;
	}

	public void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
	}

	public void setPublishChannel(String publishChannel) {
		this.publishChannel = publishChannel;
	}
	
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setValue(float value) {
		this.value = value;
	}

	/**
	 * Throws EventValidationException when event or appId is empty, so logging or concatenating an
	 * incomplete event fails instead of printing.
	 */
	@Override
	public String toString() {
		validate();
		return toJSON();
	}
}
