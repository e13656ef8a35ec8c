/*
 * Stand-in for the Android support library's WakefulBroadcastReceiver, which these registries don't
 * serve: startWakefulService starts the service with a partial wake lock held, and
 * completeWakefulIntent releases the lock of that intent.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK = "wakeful_receiver_lock";
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;
    private static final HashMap<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
    private static int lastLock = 0;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int lock = ++lastLock;
            intent.putExtra(EXTRA_WAKE_LOCK, lock);
            ComponentName service = context.startService(intent);
            if (service != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gt13_9:wakeful" + lock);
                wakeLock.acquire(WAKE_LOCK_TIMEOUT);
                wakeLocks.put(lock, wakeLock);
            }
            return service;
        }
    }

    public static boolean completeWakefulIntent(Intent intent) {
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.remove(intent.getIntExtra(EXTRA_WAKE_LOCK, 0));
            // Unlike the library, which returns true for any intent carrying a lock id even when
            // no lock is active for it, this stub returns false then.
            if (wakeLock == null) return false;
            if (wakeLock.isHeld()) wakeLock.release();
            return true;
        }
    }
}
