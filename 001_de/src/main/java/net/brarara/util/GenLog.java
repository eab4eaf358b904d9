package net.brarara.util;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/**
 * Static log of the application. Trace levels: 0 off, 1 error, 2 warning, 3 info, 4 debug.
 * Lines go to standard output (errors and exceptions to standard error) with a time stamp.
 */
public final class GenLog {

    private static volatile int traceLevel = 2;

    private static final List<Consumer<String>> listeners = new ArrayList<Consumer<String>>();

    private GenLog() {
    }

    public static boolean isTracelevel(int level) {
        return traceLevel >= level;
    }

    public static int getTracelevel() {
        return traceLevel;
    }

    public static void setTracelevel(int level) {
        traceLevel = Math.max(0, Math.min(4, level));
    }

    /**
     * A listener gets every line that is written (the window shows them).
     */
    public static void addListener(Consumer<String> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void dumpDebugMessage(String msg) {
        if (isTracelevel(4))
            write(System.out, "DEBUG", msg);
    }

    public static void dumpInfoMessage(String msg) {
        if (isTracelevel(3))
            write(System.out, "INFO", msg);
    }

    public static void dumpWarningMessage(String msg) {
        if (isTracelevel(2))
            write(System.out, "WARNING", msg);
    }

    public static void dumpErrorMessage(String msg) {
        if (isTracelevel(1))
            write(System.err, "ERROR", msg);
    }

    public static void dumpMessage(String msg) {
        write(System.out, null, msg);
    }

    public static void dumpFormattedMessage(String msg) {
        write(System.out, null, msg);
    }

    public static void dumpException(Throwable ex) {
        dumpException(ex, "", true, false);
    }

    /**
     * @param context text written before the exception
     * @param withStackTrace false writes the message line only
     * @param always true writes even when the trace level is off
     */
    public static void dumpException(Throwable ex, String context, boolean withStackTrace, boolean always) {
        if (always || isTracelevel(1)) {
            write(System.err, "EXCEPTION", (context == null || context.isEmpty() ? "" : context + ": ") + ex);
            if (withStackTrace) {
                synchronized (GenLog.class) {
                    ex.printStackTrace(System.err);
                }
            }
        }
    }

    public static void dumpExceptionError(String context, Throwable ex) {
        if (isTracelevel(1))
            write(System.err, "ERROR", context + ": " + ex.getLocalizedMessage());
    }

    private static void write(PrintStream out, String type, String msg) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + (type == null ? " " : " " + type + " ") + msg;
        synchronized (GenLog.class) {
            out.println(line);
        }
        Consumer<String>[] all;
        synchronized (listeners) {
            all = listeners.toArray(new Consumer[0]);
        }
        for (Consumer<String> l : all) {
            l.accept(line);
        }
    }
}
