/*
 * Thin wrappers over android.util.Log. String.valueOf turns a null message or exception into the
 * text "null", so Log is never passed null.
 */
package evviVel.Utilities;

import android.util.Log;

/**
 * Writes the app's log lines to the device log.
 */
public class Logging
{
    private Logging()
    {
    }

    public static void logDebug(String tag, String msg)
    {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg)
    {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logError(String tag, Exception ex)
    {
        Log.e(tag, String.valueOf(ex), ex);
    }
}
