package cn.yo2.aquarium.logutils;

import android.util.Log;

/**
 * Static logging through android.util.Log under one tag. Until initLog is called the tag is
 * "MmsPlayer", debug output is on and the caller's location is not shown.
 */
public final class Slog {
    private static String sTag = "MmsPlayer";
    private static boolean sDebug = true;
    private static boolean sShowLocation = false;

    private Slog() {
    }

    /**
     * @param tag the tag of every later message
     * @param debug whether d, i and w messages are written; errors always are
     * @param showLocation whether each message starts with the calling class, method and line
     */
    public static void initLog(String tag, boolean debug, boolean showLocation) {
        sTag = tag;
        sDebug = debug;
        sShowLocation = showLocation;
    }

    public static void d(String msg) {
        if (sDebug) {
            Log.d(sTag, format(msg));
        }
    }

    public static void i(String msg) {
        if (sDebug) {
            Log.i(sTag, format(msg));
        }
    }

    public static void w(String msg) {
        if (sDebug) {
            Log.w(sTag, format(msg));
        }
    }

    public static void e(String msg) {
        Log.e(sTag, format(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(sTag, format(msg), tr);
    }

    private static String format(String msg) {
        if (!sShowLocation) {
            return msg;
        }
        // [0] is getStackTrace, [1] format, [2] the Slog method, [3] its caller.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        return caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getLineNumber()
                + "): " + msg;
    }
}
