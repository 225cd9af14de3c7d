package com.wa.sdk.user.model;

import com.wa.sdk.common.model.WAResult;

/**
 * Result of the user center notice request: the notice content and the ids shown with it.
 */
public class WAShortUrlResult extends WAResult<Object> {

    private String info;
    private String characterId;
    private String uid;

    public WAShortUrlResult(int code, String message) {
        super(code, message);
    }

    /**
     * Notice content
     */
    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Character id of the game user
     */
    public String getCharacterId() {
        return characterId;
    }

    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    /**
     * User id shown with the notice
     */
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "WAShortUrlResult{" +
                "info='" + info + '\'' +
                ", characterId='" + characterId + '\'' +
                ", uid='" + uid + '\'' +
                "} " + super.toString();
    }
}
