/*
 * Logs an uncaught throwable with its thread's name, then passes the same thread and throwable on
 * to the handler that was the default when the single instance was built.
 */
package com.bradavan.romantoothbrush;

import android.util.Log;

/**
 * 全局崩溃处理：记录日志后交给之前安装的默认处理器，自己不结束进程。
 */
public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "AppCrash";
    private static AppUncaughtExceptionHandler sInstance;
    /**
     * Read once, when getInstance first builds the instance, so it is the handler in place before
     * this one is installed; when it is null the throwable is only logged.
     */
    private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    private AppUncaughtExceptionHandler() {
    }

    /**
     * Lazily creates the one instance; synchronized so two first calls cannot build two instances.
     */
    public static synchronized AppUncaughtExceptionHandler getInstance() {
        if (sInstance == null) {
            sInstance = new AppUncaughtExceptionHandler();
        }
        return sInstance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
