/*
 * Keeps the running Application in a static field set in onCreate, so getInstance reaches it and
 * its wxJumpInfo from anywhere.
 */
package com.oblazo.wlhy;

import android.app.Application;

public class MyApplication extends Application {

    private static MyApplication instance;

    /**
     * 微信打开App时带来的 extInfo，由 getWxJumpInfo 读取后清空
     */
    public String wxJumpInfo;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
