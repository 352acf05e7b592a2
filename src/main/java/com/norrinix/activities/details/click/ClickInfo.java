/*
 * Carries one click on the download area: the area's view plus the down and up touch coordinates,
 * with a getter and setter for each. AppGridAdapter builds one per click from its holder's
 * recorded coordinates, which are -999 where no touch was recorded, and passes it to the progress
 * button controller.
 */
package com.norrinix.activities.details.click;

import android.view.View;

public class ClickInfo {
    /**
     * 下载区域View
     */
    private View view;

    /**
     * 点击down的时候x坐标
     */
    private int downX;

    /**
     * 点击down的时候Y坐标
     */
    private int downY;

    /**
     * 点击up的时候x坐标
     */
    private int upX;

    /**
     * 点击up的时候Y坐标
     */
    private int upY;

    public ClickInfo(View view,int downX,int downY,int upX,int upY){
        this.view = view;
        this.downX = downX;
        this.downY = downY;
        this.upX = upX;
        this.upY = upY;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getDownX() {
        return downX;
    }

    public void setDownX(int downX) {
        this.downX = downX;
    }

    public int getDownY() {
        return downY;
    }

    public void setDownY(int downY) {
        this.downY = downY;
    }

    public int getUpX() {
        return upX;
    }

    public void setUpX(int upX) {
        this.upX = upX;
    }

    public int getUpY() {
        return upY;
    }

    public void setUpY(int upY) {
        this.upY = upY;
    }
}
