package com.mivorio.dev601399.app650281;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands AudioCacheService's STATUS_CHANGE broadcasts (extras STATUS = state name, FILE = key) to a
 * CacheListener. Register it with LocalBroadcastManager for ACTION_STATUS_CHANGE.
 */
public class CacheReceiver extends BroadcastReceiver {
    public static final String ACTION_STATUS_CHANGE = "com.mivorio.dev601399.app650281.AudioCache.broadcast.STATUS_CHANGE";
    private final CacheListener listener;

    public CacheReceiver(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra("com.mivorio.dev601399.app650281.extra.STATUS");
        if (listener != null && ACTION_STATUS_CHANGE.equals(intent.getAction()) && status != null) {
            listener.onStatusChanged(intent.getStringExtra("com.mivorio.dev601399.app650281.extra.FILE"),
                    CacheItem.CacheState.valueOf(status));
        }
    }
}
