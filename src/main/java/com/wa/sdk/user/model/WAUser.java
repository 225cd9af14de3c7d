package com.wa.sdk.user.model;

/**
 * A platform user, identified by its id on that platform, and the WA user id it maps to.
 */
public class WAUser {

    private String id;
    private String ghwUserId;

    /**
     * User id on the platform
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * WA user id of this platform user, null until the server has returned it
     */
    public String getGhwUserId() {
        return ghwUserId;
    }

    public void setGhwUserId(String ghwUserId) {
        this.ghwUserId = ghwUserId;
    }

    @Override
    public String toString() {
        return "WAUser{" +
                "id='" + id + '\'' +
                ", ghwUserId='" + ghwUserId + '\'' +
                '}';
    }
}
