package app.netx;

import android.util.Log;

/**
 * App-wide log. Safe to call from any thread; the message may be null.
 */
public class AppLog
{
    public static void log(String tag, String message)
    {
        Log.e(tag, String.valueOf(message));
    }
}
