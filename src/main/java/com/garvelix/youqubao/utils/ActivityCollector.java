package com.garvelix.youqubao.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Every live BaseActivity1, from its onCreate to its onDestroy.
 */
public class ActivityCollector {
    public static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
