/*
 * Sends each app log message to Android's error-level log through one static switch, turning a
 * null message into text before writing.
 */
package app.netx;

import android.util.Log;

/**
 * App-wide log. Safe to call from any thread; the message may be null. Writes nothing while the
 * Hide log setting is on (AppComponent keeps hidden in step with it).
 */
public class AppLog
{
    static volatile boolean hidden;

    public static void log(String tag, String message)
    {
        if (!hidden)
        {
            Log.e(tag, String.valueOf(message));
        }
    }
}
