package com.dalvotix.bean.im;

/**
 * Body of a notification custom message, filled from JSON with no setters; a key that is absent or
 * JSON null, such as a missing logo, stays null.
 */
public class Notification {

    private String title;

    private String desc;

    private String logo;

    private String targetUrl;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getLogo() {
        return logo;
    }

    public String getTargetUrl() {
        return targetUrl;
    }
}
