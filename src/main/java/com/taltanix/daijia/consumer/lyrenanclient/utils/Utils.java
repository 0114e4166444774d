/*
 * Answers two questions about the app's state: whether its process is in the foreground, according
 * to ActivityManager, and which screen is on top, according to AppManager's stack.
 */
package com.taltanix.daijia.consumer.lyrenanclient.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.taltanix.daijia.consumer.lyrenanclient.adapter.AppManager;

import java.util.List;

public class Utils {
    /**
     * 应用自己的进程不在前台时为true
     */
    public static boolean isRunningInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // A null process list, or a list with no entry named after this package, also counts as
        // background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    // Only IMPORTANCE_FOREGROUND counts as foreground. Visible or cached processes
                    // count as background.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * 页面栈顶的页面的类名，栈为空时为""
     */
    public static String getCurrentActivityName(Context context) {
        Activity activity = AppManager.getAppManager().currentActivity();
        return activity == null ? "" : activity.getClass().getName();
    }
}
