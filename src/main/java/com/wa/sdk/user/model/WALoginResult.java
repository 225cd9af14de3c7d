package com.wa.sdk.user.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.wa.sdk.common.model.WAResult;

/**
 * Result of a login: the SDK user id and token, the platform account it came from, and the
 * account state the server returned with it. Parcelable, so it can be passed in Intents and
 * Bundles.
 */
public class WALoginResult extends WAResult<Object> implements Parcelable {

    private String userId;
    private String token;
    private String platform;
    private String platformUserId;
    private String platformToken;
    private boolean bindMobile;
    private boolean firstLogin;
    /** -1 means not known, like the value WALoginSession returns when none is saved. */
    private int userRealNameStatus = -1;
    /** -1 means not known. */
    private int age = -1;
    /** -1 means not known. */
    private int gameAddiction = -1;
    private int isBindAccount;
    private int isGuestAccount;
    private String userFlag;
    private boolean bindUser;
    private int applyDeleteStatus;
    private String deleteDate;

    public WALoginResult() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them. The data object is not parcelled.
     */
    protected WALoginResult(Parcel in) {
        setCode(in.readInt());
        setMessage(in.readString());
        userId = in.readString();
        token = in.readString();
        platform = in.readString();
        platformUserId = in.readString();
        platformToken = in.readString();
        bindMobile = in.readInt() != 0;
        firstLogin = in.readInt() != 0;
        userRealNameStatus = in.readInt();
        age = in.readInt();
        gameAddiction = in.readInt();
        isBindAccount = in.readInt();
        isGuestAccount = in.readInt();
        userFlag = in.readString();
        bindUser = in.readInt() != 0;
        applyDeleteStatus = in.readInt();
        deleteDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getCode());
        dest.writeString(getMessage());
        dest.writeString(userId);
        dest.writeString(token);
        dest.writeString(platform);
        dest.writeString(platformUserId);
        dest.writeString(platformToken);
        dest.writeInt(bindMobile ? 1 : 0);
        dest.writeInt(firstLogin ? 1 : 0);
        dest.writeInt(userRealNameStatus);
        dest.writeInt(age);
        dest.writeInt(gameAddiction);
        dest.writeInt(isBindAccount);
        dest.writeInt(isGuestAccount);
        dest.writeString(userFlag);
        dest.writeInt(bindUser ? 1 : 0);
        dest.writeInt(applyDeleteStatus);
        dest.writeString(deleteDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WALoginResult> CREATOR = new Creator<WALoginResult>() {
        @Override
        public WALoginResult createFromParcel(Parcel in) {
            return new WALoginResult(in);
        }

        @Override
        public WALoginResult[] newArray(int size) {
            return new WALoginResult[size];
        }
    };

    /**
     * SDK user id
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * SDK token
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Login platform, e.g. GUEST, WINGA, GOOGLE
     */
    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * User id on the login platform
     */
    public String getPlatformUserId() {
        return platformUserId;
    }

    public void setPlatformUserId(String platformUserId) {
        this.platformUserId = platformUserId;
    }

    /**
     * Token of the login platform
     */
    public String getPlatformToken() {
        return platformToken;
    }

    public void setPlatformToken(String platformToken) {
        this.platformToken = platformToken;
    }

    /**
     * Whether a mobile number is bound
     */
    public boolean isBindMobile() {
        return bindMobile;
    }

    public void setBindMobile(boolean bindMobile) {
        this.bindMobile = bindMobile;
    }

    /**
     * Whether this is the account's first login
     */
    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    /**
     * Real-name status of the user, -1 if not known
     */
    public int getUserRealNameStatus() {
        return userRealNameStatus;
    }

    public void setUserRealNameStatus(int userRealNameStatus) {
        this.userRealNameStatus = userRealNameStatus;
    }

    /**
     * Real-name age of the user, -1 if not known
     */
    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    /**
     * Game addiction limit, -1 if not known
     */
    public int getGameAddiction() {
        return gameAddiction;
    }

    public void setGameAddiction(int gameAddiction) {
        this.gameAddiction = gameAddiction;
    }

    /**
     * 1 if the account is bound to another account, otherwise 0
     */
    public int getIsBindAccount() {
        return isBindAccount;
    }

    public void setIsBindAccount(int isBindAccount) {
        this.isBindAccount = isBindAccount;
    }

    /**
     * 1 if this is an unbound guest account, otherwise 0
     */
    public int getIsGuestAccount() {
        return isGuestAccount;
    }

    public void setIsGuestAccount(int isGuestAccount) {
        this.isGuestAccount = isGuestAccount;
    }

    /**
     * User flag returned by the server
     */
    public String getUserFlag() {
        return userFlag;
    }

    public void setUserFlag(String userFlag) {
        this.userFlag = userFlag;
    }

    /**
     * Whether the user flag belongs to a bound user
     */
    public boolean isBindUser() {
        return bindUser;
    }

    public void setBindUser(boolean bindUser) {
        this.bindUser = bindUser;
    }

    /**
     * Deletion status of an account that applied for deletion
     */
    public int getApplyDeleteStatus() {
        return applyDeleteStatus;
    }

    public void setApplyDeleteStatus(int applyDeleteStatus) {
        this.applyDeleteStatus = applyDeleteStatus;
    }

    /**
     * Date the account will be deleted on
     */
    public String getDeleteDate() {
        return deleteDate;
    }

    public void setDeleteDate(String deleteDate) {
        this.deleteDate = deleteDate;
    }

    @Override
    public String toString() {
        return "WALoginResult{" +
                "userId='" + userId + '\'' +
                ", platform='" + platform + '\'' +
                ", platformUserId='" + platformUserId + '\'' +
                ", bindMobile=" + bindMobile +
                ", firstLogin=" + firstLogin +
                ", userRealNameStatus=" + userRealNameStatus +
                ", age=" + age +
                ", gameAddiction=" + gameAddiction +
                ", isBindAccount=" + isBindAccount +
                ", isGuestAccount=" + isGuestAccount +
                ", userFlag='" + userFlag + '\'' +
                ", bindUser=" + bindUser +
                ", applyDeleteStatus=" + applyDeleteStatus +
                ", deleteDate='" + deleteDate + '\'' +
                "} " + super.toString();
    }
}
