/*
 * Builds the user-create event. The server id, user id and nickname are stored through WACoreProxy
 * while the builder is made. The builder holds the event name plus the nickname and registration
 * time, and the optional setters add more parameters through addParam.
 */
package com.wa.sdk.track.model;

import androidx.annotation.NonNull;

import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.track.WAEventType;

/**
 * GHW创建角色事件。
 * 在游戏内生成一个角色的时候调用。
 */
public class WAUserCreateEvent extends WAGhwEvent {

    /**
     * 构造函数
     *
     * @param serverId     游戏服区ID，必填，保留参数
     * @param userId    用户ID，必填，保留参数
     * @param nickname 游戏昵称，必填，保留参数
     * @param registerTime      注册时间，必填，保留参数
     */
    public WAUserCreateEvent(@NonNull String serverId, @NonNull String userId, @NonNull String nickname, long registerTime) {
        super(createBuilder(serverId, userId, nickname, registerTime));
    }

    /**
     * Runs before the superclass constructor, so the WACoreProxy state changes as soon as the
     * event is constructed, even if it is never tracked; serverId and userId are not added to the
     * event values.
     */
    private static Builder createBuilder(@NonNull String serverId, @NonNull String userId, String nickname, long registerTime) {
        WACoreProxy.setServerId(serverId);
        WACoreProxy.setGameUserId(userId);
        WACoreProxy.setNickname(nickname);

        Builder builder = new Builder();
        builder.setDefaultEventName(WAEventType.USER_CREATE);
        builder.addDefaultEventValue("nickname", nickname);
        builder.addDefaultEventValue("registerTime", registerTime);
        return builder;
    }

    public void setGameGold(int gameGold) {
        addParam("gameGold", gameGold);
    }

    public void setBindGameGold(int bindGameGold) {
        addParam("bindGameGold", bindGameGold);
    }

    public void setVip(int vip) {
        addParam("vip", vip);
    }

    public void setFighting(int fighting) {
        addParam("fighting", fighting);
    }

    public void setRoleType(String roleType) {
        addParam("roleType", roleType);
    }

    public void setGender(int gender) {
        addParam("gender", gender);
    }

    public void setStatus(boolean status){
        // Inverted encoding: true is sent as -1 and false as 1.
        addParam("status", status ? -1 : 1 );
    }
}
