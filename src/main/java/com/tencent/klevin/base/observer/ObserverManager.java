/*
 * Counts started Activities through lifecycle callbacks registered once on the Application. The
 * app counts as foreground while that count is above zero.
 */
package com.tencent.klevin.base.observer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * 监听应用Activity生命周期，记录应用是否在前台
 */
public class ObserverManager {
    private static volatile ObserverManager instance;
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped. Only starts and stops
     * after init() count; for example, two starts and one stop give 1.
     */
    private int startedCount;
    private boolean registered;

    public static ObserverManager getInstance() {
        if (instance == null) {
            synchronized (ObserverManager.class) {
                if (instance == null) {
                    instance = new ObserverManager();
                }
            }
        }
        return instance;
    }

    /**
     * Casts the application context to Application to register the callbacks. The registered flag
     * stops a second call from adding a second callback, which would count every start twice.
     */
    public synchronized void init(Context context) {
        if (registered) {
            return;
        }
        registered = true;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStarted(Activity activity) {
                        startedCount++;
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        startedCount--;
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
    }

    /**
     * @return 应用是否有已启动的Activity
     */
    public boolean isAppForeground() {
        // Reads the counter that the lifecycle callbacks update, without locking.
        return startedCount > 0;
    }
}
