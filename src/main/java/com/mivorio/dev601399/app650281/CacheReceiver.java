package com.mivorio.dev601399.app650281;

import android.content.BroadcastReceiver;

/**
 * The type of Audio368855's cache receiver field, which is only ever cleared: no receiver of this
 * kind is made in this build.
 */
public abstract class CacheReceiver extends BroadcastReceiver {
}
