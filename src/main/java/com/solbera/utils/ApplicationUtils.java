package com.solbera.utils;

import android.app.ActivityManager;

import java.util.List;

public class ApplicationUtils {

    /**
     * True when the most recent task's base component is in the com.solbera package. With no task
     * information it answers true, and with an incomplete component it answers false.
     */
    public static boolean isApplicationInForeground(ActivityManager activityManager) {
        List<ActivityManager.RecentTaskInfo> l = activityManager.getRecentTasks(1, ActivityManager.RECENT_WITH_EXCLUDED);
        if(l != null && !l.isEmpty()) {
            ActivityManager.RecentTaskInfo taskInfo = l.get(0);
            if(taskInfo.baseIntent != null && taskInfo.baseIntent.getComponent() != null && taskInfo.baseIntent.getComponent().getPackageName() != null) {
                return taskInfo.baseIntent.getComponent().getPackageName().equals("com.solbera");
            }
            return false;
        }
        // no recent task information: assume foreground
        return true;
    }

}
