/*
 * Bound service that the sync framework connects to; it creates one SyncAdapter per process in
 * onCreate and hands out that adapter's binder in onBind.
 */
package com.welnelin.app.sync.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.welnelin.app.Utility.AppLog;

/**
 * Sync service required to start sync.
 */
public class SyncService extends Service {
    /**
     * Guards the creation of the shared static adapter when onCreate runs more than once.
     */
    private static final Object lock = new Object();
    /**
     * sync adapter instance.
     */
    private static SyncAdapter syncAdapter = null;

    @Override
    public IBinder onBind(Intent arg0) {
        AppLog.logInfo(Log.WARN, "SyncService", "Sync service binded");
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        AppLog.logInfo(Log.WARN, "SyncService", "Sync service created");
        synchronized (lock) {
            if (syncAdapter == null) {
                // Uses the application context so the long-lived static adapter does not hold this
                // service instance.
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }
}
