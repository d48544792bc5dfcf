/*
 * A static list of open activities that BaseActivity adds to and removes from. finishOther
 * finishes every listed activity whose simple class name differs from the given one; finishAll
 * passes null, so no name matches and all are finished.
 */
package com.bradavan.romantoothbrush.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开着的 Activity 栈（BaseActivity 入栈/出栈）
 */
public class Activitystack {
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 结束栈中所有 Activity
     */
    public static void finishAll() {
        finishOther(null);
    }

    /**
     * 结束除了类名为 simpleName 之外的所有 Activity
     */
    public static void finishOther(String simpleName) {
        // Loops over a copy because entries are removed inside the loop; removing from the list
        // being iterated would throw ConcurrentModificationException.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.getClass().getSimpleName().equals(simpleName)) {
                activities.remove(activity);
                // Activities that are already finishing are only dropped from the list.
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }
}
