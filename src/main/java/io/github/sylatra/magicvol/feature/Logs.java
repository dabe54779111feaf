/*
 * Sends all log output either to an installed Sink or to logcat under one fixed tag, and gates
 * info and debug messages on a volatile debug flag that other code refreshes through setDebug.
 */
package io.github.sylatra.magicvol.feature;

import android.util.Log;

/**
 * 统一日志门面。可通过 {@link #install(Sink)} 注入外部输出：
 *
 * <ul>
 *   <li>装了 {@link Sink} 时日志交给它输出；它抛异常则退回 logcat。
 *   <li>info / debug 级别只在 debug 打开时输出，warn / error 始终输出。
 * </ul>
 */
public final class Logs {

    private Logs() {}

    public interface Sink {
        /**
         * @param severity Log.INFO / WARN / ERROR 之一
         */
        void log(int severity, String tag, String msg, Throwable t);
    }

    /**
     * Volatile so that a sink installed on one thread is seen by logging calls on any other
     * thread; null means logcat.
     */
    private static volatile Sink sSink;

    /** debug 开关，由 VolumeSettings 周期刷新。*/
    private static volatile boolean sDebug;

    public static void install(Sink sink) {
        sSink = sink;
    }

    public static void setDebug(boolean v) {
        sDebug = v;
    }

    public static boolean enabled() {
        return sDebug;
    }

    public static void i(String msg) {
        if (sDebug) emit(Log.INFO, msg, null);
    }

    /** 给高频路径打点用，debug 关闭时不输出。 */
    public static void d(String msg) {
        if (sDebug) emit(Log.INFO, msg, null);
    }

    public static void w(String msg) { emit(Log.WARN, msg, null); }

    public static void e(String msg, Throwable t) {
        emit(Log.ERROR, msg, t);
    }

    private static void emit(int severity, String msg, Throwable t) {
        // The sink is read once into a local, so a concurrent install cannot swap it between the
        // null check and the call.
        Sink s = sSink;
        if (s != null) {
            try {
                s.log(severity, Constants.TAG, msg, t);
                return;
            } catch (Throwable ignore) {
            }
        }
        // This is reached when no sink is installed or the sink threw, so a failing sink does not
        // lose the message.
        if (t != null) {
            Log.println(severity, Constants.TAG, msg + " :: " + t);
        } else {
            Log.println(severity, Constants.TAG, msg);
        }
    }
}
