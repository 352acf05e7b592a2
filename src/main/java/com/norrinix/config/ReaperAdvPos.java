package com.norrinix.config;

/**
 * One ad position of the app: how its networks are chosen ("first", "loop", "weight:w1:w2..."),
 * the ad type and size asked for.
 */
public class ReaperAdvPos {
    public String pos_id;
    public String adv_exposure;
    public String ad_type;
    /**
     * Width and height are 0 when the config leaves them out.
     */
    public int width;
    public int height;
}
