/*
 * Sends each log call either to an instance writer, which appends tab-separated lines with a level
 * letter and a timestamp, or to Android's Log when no instance exists. The static entry points
 * read the shared instance field and hand off to the synchronized logging or writeException
 * methods. While a write is in progress a wake lock is held: it is taken when the pending count
 * leaves zero and released when the count returns to zero. A failed write turns file output off
 * through handleWriteError, and after that the instance falls back to Log. The silenced flag stops
 * all output except exception stack traces, and verbose output also requires enabled.
 */
package app.logging;

import android.os.PowerManager;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/*
  report all the information of the log of this application
 */

public class FileLogger implements Thread.UncaughtExceptionHandler {

    /**
     * Level codes; any value outside 0 to 3 is treated as an error in both switches.
     */
    private static final int ERROR = 4;
    private static final int INFO = 2;
    private static final int DEBUG = 1;
    private static final int VERBOSE = 0;
    private static final int WARN = 3;
    /**
     * Each static method copies this into a local once, so a single call uses one reference
     * throughout.
     */
    private static FileLogger instance;
    private SimpleDateFormat dateFormat;
    private boolean writable;
    /**
     * Number of writes in progress; the wake lock is held while it is above zero.
     */
    private int pendingWrites;
    private PowerManager.WakeLock wakeLock;
    private OutputStreamWriter writer;
    private static boolean enabled;
    private static boolean silenced;


    /**
     * When an instance exists, the silenced check is made inside logging instead of here.
     */
    public static void debug(String tag, String msg) {
        FileLogger l = instance;
        if(l != null) {
            l.logging(DEBUG, tag, msg);
            return;
        }
        if(silenced) {
            return;
        }
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        FileLogger l = instance;
        if(l != null) {
            l.logging(ERROR, tag, msg);
            return;
        }
        if(silenced) {
            return;
        }
        Log.e(tag, msg);
    }

    public static void info(String tag, String msg) {
        FileLogger l = instance;
        if(l != null) {
            l.logging(INFO, tag, msg);
            return;
        }
        if(silenced) {
            return;
        }
        Log.i(tag, msg);
    }

    /**
     * Falls back to Log when there is no writer, or after a write error has cleared writable. A
     * file line looks like "D\t<moment>\tTag\tmsg\n".
     */
    private synchronized void logging(int type, String tag, String msg) {
        if(silenced)
            return;
        if(this.writer == null || !this.writable) {
            switch(type) {
                case VERBOSE:
                    Log.v(tag, msg);
                    break;
                case DEBUG:
                    Log.d(tag, msg);
                    break;
                case INFO:
                    Log.i(tag, msg);
                    break;
                case WARN:
                    Log.w(tag, msg);
                    break;
                default:
                    Log.e(tag, msg);
                    break;
            }
            return;
        }
        // The lock is taken only when the count goes from 0 to 1.
        if(pendingWrites == 0) {
            wakeLock.acquire();
        }
        ++pendingWrites;
        Calendar calendar = Calendar.getInstance();
        String moment = dateFormat.format(calendar.getTime());
        try {
            String output;
            OutputStreamWriter streamWriter;
            switch(type) {
                case VERBOSE:
                    streamWriter = this.writer;
                    output = "V\t" + moment + "\t" + tag + "\t" + msg + "\n";
                    break;
                case DEBUG:
                    streamWriter = this.writer;
                    output = "D\t" + moment + "\t" + tag + "\t" + msg + "\n";
                    break;
                case INFO:
                    streamWriter = this.writer;
                    output = "I\t" + moment + "\t" + tag + "\t" + msg + "\n";
                    break;
                case WARN:
                    streamWriter = this.writer;
                    output = "W\t" + moment + "\t" + tag + "\t" + msg + "\n";
                    break;
                default:
                    streamWriter = this.writer;
                    output = "E\t" + moment + "\t" + tag + "\t" + msg + "\n";
                    break;
            }
            streamWriter.write(output);
            streamWriter.flush();
        }
        catch(Exception ex) {
            // handleWriteError clears the writer and zeroes the count, so the following error call
            // goes through logging's Log fallback and skips the decrement below. The message is
            // logged again at error level whatever its first level was.
            this.handleWriteError(ex);
            this.error(tag, msg);
            return;
        }
        // Release happens only when the last pending write finishes.
        --pendingWrites;
        if(pendingWrites == 0) {
            wakeLock.release();
        }
    }

    /**
     * Dropped entirely unless enabled, even when an instance exists.
     */
    public static void verbose(String tag, String msg) {
        if(!FileLogger.enabled) {
            return;
        }
        FileLogger l = instance;
        if(l != null) {
            l.logging(VERBOSE, tag, msg);
            return;
        }
        if(silenced) {
            return;
        }
        Log.v(tag, msg);
    }

    /**
     * Clearing writer and writable sends all later logging to Log. The wake lock is released if
     * held and then dropped, and pendingWrites is set back to zero.
     */
    private void handleWriteError(Exception ex) {
        this.writable = false;
        Log.e("LOG", "Output stream error found!");
        ex.printStackTrace();
        try {
            this.writer.close();
        }
        catch(Exception ex1) {
            ex1.printStackTrace();
        }
        this.writer = null;
        PowerManager.WakeLock wl = this.wakeLock;
        if(wl != null) {
            if(wl.isHeld()) {
                this.wakeLock.release();
            }
            this.wakeLock = null;
            this.pendingWrites = 0;
        }
    }

    public static boolean isEnabled() {
        return FileLogger.enabled;
    }

    /**
     * Writes "E\t<timestamp>\t<tag>\tException found:\n" followed by the stack trace. Without a
     * writable writer, it only prints the trace to standard error.
     */
    private synchronized void writeException(String tag, Exception ex) {
        if(this.writer != null && this.writable) {
            if(this.pendingWrites == 0) {
                this.wakeLock.acquire();
            }
            ++this.pendingWrites;
            Calendar calendar = Calendar.getInstance();
            String timestamp = this.dateFormat.format(calendar.getTime());
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String stackTrace = sw.toString();

                OutputStreamWriter outputWriter = this.writer;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("E\t");
                stringBuilder.append(timestamp);
                stringBuilder.append("\t");
                stringBuilder.append(tag);
                stringBuilder.append("\tException found:\n");
                stringBuilder.append(stackTrace);
                stringBuilder.append("\n");

                outputWriter.write(stringBuilder.toString());
                outputWriter.flush();
            }
            catch(Exception ex1) {
                // On a failed write, the trace goes to standard error and file output is turned
                // off.
                ex.printStackTrace();
                this.handleWriteError(ex1);
                return;
            }
            --this.pendingWrites;
            if(this.pendingWrites == 0) {
                this.wakeLock.release();
            }
            return;
        }
        ex.printStackTrace();
    }

    public static void logException(String tag, Exception ex) {
        FileLogger l = instance;
        if(l != null) {
            l.writeException(tag, ex);
            return;
        }
        ex.printStackTrace();
    }

    /**
     * Same as logException.
     */
    public static void logCaught(String tag, Exception ex) {
        FileLogger.logException(tag, ex);
    }

    public static void warn(String tag, String msg) {
        FileLogger l = instance;
        if(l != null) {
            l.logging(WARN, tag, msg);
            return;
        }
        if(silenced) {
            return;
        }
        Log.w(tag, msg);
    }

    /**
     * Logs the message as a warning, then the trace as an error entry.
     */
    public static void warnException(String tag, String msg, Exception ex) {
        FileLogger.warn(tag, msg);
        FileLogger.logException(tag, ex);
    }

    /**
     * Only prints the trace to standard error.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();
    }
}
