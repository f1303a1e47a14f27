/*
 * Process-wide receiver that init() registers for connectivity broadcasts. On each broadcast it
 * restarts queued downloads if a network is available.
 */
package com.tencent.klevin.base.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.utils.NetworkUtils;

/**
 * 网络状态监听：网络恢复时继续未完成的下载
 */
public class NetworkStateObserver extends BroadcastReceiver {
    private static volatile NetworkStateObserver instance;
    private boolean registered;

    public static NetworkStateObserver getInstance() {
        if (instance == null) {
            synchronized (NetworkStateObserver.class) {
                if (instance == null) {
                    instance = new NetworkStateObserver();
                }
            }
        }
        return instance;
    }

    /**
     * The registered flag turns repeat calls into no-ops, so the receiver is registered at most
     * once. It is bound to the application context so that it outlives the caller.
     */
    public synchronized void init(Context context) {
        if (registered) {
            return;
        }
        registered = true;
        context.getApplicationContext().registerReceiver(this,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // DownloadManager.start() runs the tasks waiting in its pending queue, such as ones that
        // failed earlier.
        if (NetworkUtils.isNetworkAvailable(context)) {
            DownloadManager.getInstance().start();
        }
    }
}
