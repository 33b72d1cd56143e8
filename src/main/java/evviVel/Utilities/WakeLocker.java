/*
 * Holds at most one wake lock in a static field. acquire releases any earlier lock first, so
 * repeated calls never stack locks. release does nothing harmful when no lock is held. Both
 * methods synchronize on the class.
 */
package evviVel.Utilities;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while an incoming VoIP call rings: taken when the incoming call is picked up
 * by VoipManager.receiveAudioCall, released when the call screen stops.
 */
public class WakeLocker
{
    private static PowerManager.WakeLock wakeLock;

    private WakeLocker()
    {
    }

    @SuppressWarnings("deprecation")
    public static synchronized void acquire(Context context)
    {
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. ON_AFTER_RELEASE keeps
        // it on a little longer after release.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "WakeLocker:IncomingCall");
        // Taken without a timeout, so the lock is held until release is called.
        wakeLock.acquire();
    }

    public static synchronized void release()
    {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        wakeLock = null;
    }
}
