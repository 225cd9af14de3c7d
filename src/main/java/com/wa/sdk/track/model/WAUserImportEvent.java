/*
 * Builds the user-import event. The server id, user id, nickname and level are stored through
 * WACoreProxy when it is constructed. The event values themselves hold only the first-enter flag.
 */
package com.wa.sdk.track.model;

import androidx.annotation.NonNull;

import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.track.WAEventType;

/**
 * GHW建立连接事件。
 */
public class WAUserImportEvent extends WAGhwEvent {

    /**
     * 构造函数
     *
     * @param serverId     游戏服区ID，必填，保留参数
     * @param userId    用户ID，必填，保留参数
     * @param nickname 游戏昵称，必填，保留参数
     * @param level      用户等级，必填，保留参数
     * @param isFirstEnter 是否第一次加入游戏，必填，保留参数
     */
    public WAUserImportEvent(@NonNull String serverId, @NonNull String userId, @NonNull String nickname, int level, boolean isFirstEnter) {
        super(createBuilder(serverId, userId, nickname, level, isFirstEnter));
    }

    private static Builder createBuilder(String serverId, String userId, String nickname, int level, boolean isFirstEnter) {
        WACoreProxy.setServerId(serverId);
        WACoreProxy.setGameUserId(userId);
        WACoreProxy.setNickname(nickname);
        WACoreProxy.setLevel(level);

        Builder builder = new Builder();
        builder.setDefaultEventName(WAEventType.USER_IMPORT);
        // The flag is sent as an integer, true as 1 and false as 0, unlike the -1/1 status
        // encoding in the create and update events.
        builder.addDefaultEventValue("isFirstEnter", isFirstEnter ? 1 : 0);
        return builder;
    }
}
