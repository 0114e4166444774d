/*
 * Holds one process-wide stack of activities. currentActivity returns the one added last, and
 * Utils.getCurrentActivityName reports that activity's class name.
 */
package com.taltanix.daijia.consumer.lyrenanclient.adapter;

import android.app.Activity;

import java.util.Stack;

/**
 * 应用的页面栈：每个页面在onCreate时入栈，在onDestroy时出栈
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final Stack<Activity> activityStack = new Stack<>();

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        // Removes this instance wherever it sits in the stack, not only at the top. An activity
        // that is not in the stack changes nothing.
        activityStack.remove(activity);
    }

    /**
     * 栈顶的页面，栈为空时为null
     */
    public Activity currentActivity() {
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }
}
