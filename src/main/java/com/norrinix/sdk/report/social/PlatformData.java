/*
 * Mutable holder for one user's identity on a social platform. The platform and user id come in
 * through the constructor, the other profile fields are filled in later through setters, and time
 * records when the object was made.
 */
package com.norrinix.sdk.report.social;

public class PlatformData {

    private String userId;

    private Platform platform;

    private String weiboId;

    private String name;

    private GENDER gender;

    private long time;

    public PlatformData(Platform platform, String userId) {
        this.userId = userId;
        this.platform = platform;

        // Creation time in milliseconds since the epoch, read from the system clock; setTime can
        // overwrite it later.
        this.time = System.currentTimeMillis();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWeiboId() {
        return weiboId;
    }

    public void setWeiboId(String weiboId) {
        this.weiboId = weiboId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GENDER getGender() {
        return gender;
    }

    public void setGender(GENDER gender) {
        this.gender = gender;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

}
