/*
 * Opens the app's private preferences file em through Application's context, so it works only
 * after Application.onCreate has set that context.
 */
package com.taltanix.daijia.consumer.lyrenanclient.app;

import android.content.Context;
import android.content.SharedPreferences;

public class App {
    private static final App instance = new App();

    public static App me() {
        return instance;
    }

    /**
     * 应用的偏好设置"em"
     */
    public SharedPreferences getSharedPreferences() {
        return Application.getContext().getSharedPreferences("em", Context.MODE_PRIVATE);
    }
}
