/*
 * Builds the user-info-update event. The nickname is stored through WACoreProxy and also put into
 * the default values, and the optional VIP, role type and status values are added through
 * addParam.
 */
package com.wa.sdk.track.model;

import androidx.annotation.NonNull;

import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.track.WAEventType;

/**
 * GHW角色信息更新事件。
 * 角色信息更新时调用。
 */
public class WAUserInfoUpdateEvent extends WAGhwEvent {

    /**
     * 构造函数
     *
     * @param nickname 昵称，必填，保留参数
     */
    public WAUserInfoUpdateEvent(@NonNull String nickname) {
        super(createBuilder(nickname));
    }

    private static Builder createBuilder(String nickname) {
        WACoreProxy.setNickname(nickname);

        Builder builder = new Builder();
        builder.setDefaultEventName(WAEventType.USER_INFO_UPDATE);
        builder.addDefaultEventValue("nickname", nickname);
        return builder;
    }


    public void setVip(int vip) {
        addParam("vip", vip);
    }

    public void setRoleType(String roleType) {
        addParam("roleType", roleType);
    }

    public void setStatus(boolean status){
        // Inverted encoding, the same as in the create event: true is sent as -1 and false as 1.
        addParam("status", status ? -1 : 1 );
    }
}
