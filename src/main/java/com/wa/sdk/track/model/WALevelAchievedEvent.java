/*
 * Builds the level-achieved event. The level is passed to WACoreProxy.setLevel while the builder
 * is created, and the builder only gets the event name, so the level does not appear among the
 * event's default values. setFighting and setScore add optional parameters through addParam.
 */
package com.wa.sdk.track.model;

import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.track.WAEventType;

/**
 * GHW升级事件。
 * 在玩家获得新等级时使用。
 */
public class WALevelAchievedEvent extends WAGhwEvent {

    /**
     * 构造函数
     *
     * @param level 等级，必填，保留参数
     */
    public WALevelAchievedEvent(int level) {
        super(createBuilder(level));
    }

    private static Builder createBuilder(int level) {
        WACoreProxy.setLevel(level);

        Builder builder = new Builder();
        builder.setDefaultEventName(WAEventType.LEVEL_ACHIEVED);
        return builder;
    }


    public void setFighting(int fighting) {
        addParam("fighting", fighting);
    }

    public void setScore(int score) {
        addParam("score", score);
    }


}
