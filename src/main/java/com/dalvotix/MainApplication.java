/*
 * Keeps the running application in a static field on create and initializes the IM SDK with it;
 * getInstance returns null until onCreate has run.
 */
package com.dalvotix;

import android.app.Application;

import com.tencent.imsdk.TIMManager;

public class MainApplication extends Application {

    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        TIMManager.getInstance().init(this);
    }
}
