/*
 * Writes log lines to a file off the calling thread. Each level method checks the inherited
 * threshold, captures the caller's thread id and the current time, and queues a WriteTask on the
 * single worker thread that all instances share. The task formats the line, adds a stack trace if
 * one was passed, and appends the line to the file named by getUri() at the moment the task runs.
 * With only one worker and a FIFO queue, lines from every FileLogger instance are written in the
 * order they were queued, and write failures never reach the caller.
 */
package com.calnefen.logger.core.iml;

import android.util.Log;

import com.calnefen.logger.util.LogLevelCodes;
import com.calnefen.logger.core.LogConfig;
import com.calnefen.logger.core.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileLogger extends Logger {
    /**
     * Stamps the time prefix of each line; WriteTask.run calls it, and the shared executor runs
     * those tasks on its one thread.
     */
    private SimpleDateFormat simpleFormat = new SimpleDateFormat(DATETIME_PATTERN, Locale.US);

    public FileLogger() {
    }

    public FileLogger(LogConfig config) {
        super();
        // The path comes from the config; RollingFileLogger later replaces it with a dated file
        // path through setUri.
        uri = config.getUri();
    }

    /**
     * Makes plain threads; the executor below is the only user.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r);
        }
    };
    /**
     * Month, day and time to milliseconds, with no year.
     */
    private static final String DATETIME_PATTERN = "MM-dd HH:mm:ss.SSS";
    private static final BlockingQueue<Runnable> writeTasksQueue = new LinkedBlockingQueue<>();
    /**
     * One worker thread and an unbounded queue are shared by every FileLogger instance, so a burst
     * of log calls waits its turn instead of being rejected in the logging caller.
     */
    private static final Executor LogHandler = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, writeTasksQueue, sThreadFactory);

    @Override
    public void v(String tag, String msg) {
        // Logs only when the inherited threshold is at or below this priority: with level set to
        // Log.INFO (4), VERBOSE (2) and DEBUG (3) calls stop here, while INFO (4), WARN (5) and
        // ERROR (6) calls pass.
        if (level <= Log.VERBOSE) {
            // Thread id and time are taken on the calling thread, so the line records when and
            // where the call was made, not when the worker writes it.
            long tid = android.os.Process.myTid();
            long timeStamp = System.currentTimeMillis();
            // This local shadows the level field only from here on; the check above read the
            // threshold field.
            char level = LogLevelCodes.levelChar(Log.VERBOSE);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg));
        }
    }

    @Override
    public void v(String tag, String msg, Throwable e) {
        if (level <= Log.VERBOSE) {
            long tid = android.os.Process.myTid();
            long timeStamp = System.currentTimeMillis();
            char level = LogLevelCodes.levelChar(Log.VERBOSE);
            // The three-argument variants differ only in passing the throwable, whose stack trace
            // the task appends; every level below repeats this pattern with its own priority.
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg, e));
        }
    }

    @Override
    public void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            long tid = android.os.Process.myTid();
            long timeStamp = System.currentTimeMillis();
            char level = LogLevelCodes.levelChar(Log.DEBUG);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg));
        }
    }

    @Override
    public void d(String tag, String msg, Throwable e) {
        if (level <= Log.DEBUG) {
            long tid = android.os.Process.myTid();
            long timeStamp = System.currentTimeMillis();
            char level = LogLevelCodes.levelChar(Log.DEBUG);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg, e));
        }
    }

    @Override
    public void i(String tag, String msg) {
        if (level <= Log.INFO) {
            long tid = android.os.Process.myTid();
            long timeStamp = System.currentTimeMillis();
            char level = LogLevelCodes.levelChar(Log.INFO);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg));
        }
    }

    @Override
    public void i(String tag, String msg, Throwable e) {
        if (level <= Log.INFO) {
            long tid = android.os.Process.myTid();
            long timeStamp = System.currentTimeMillis();
            char level = LogLevelCodes.levelChar(Log.INFO);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg, e));
        }
    }

    @Override
    public void w(String tag, String msg) {
        if (level <= Log.WARN) {
            long tid = android.os.Process.myTid();
            long timeStamp = System.currentTimeMillis();
            char level = LogLevelCodes.levelChar(Log.WARN);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg));
        }
    }

    @Override
    public void w(String tag, String msg, Throwable e) {
        if (level <= Log.WARN) {
            long tid = android.os.Process.myTid();
            long timeStamp = System.currentTimeMillis();
            char level = LogLevelCodes.levelChar(Log.WARN);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg, e));
        }
    }

    @Override
    public void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            long tid = android.os.Process.myTid();
            long timeStamp = System.currentTimeMillis();
            char level = LogLevelCodes.levelChar(Log.ERROR);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg));
        }
    }

    @Override
    public void e(String tag, String msg, Throwable e) {
        if (level <= Log.ERROR) {
            long tid = android.os.Process.myTid();
            long timeStamp = System.currentTimeMillis();
            char level = LogLevelCodes.levelChar(Log.ERROR);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg, e));
        }
    }

    /**
     * Holds the values of one log call, captured on the calling thread, for the worker thread to
     * format and write.
     */
    protected final class WriteTask implements Runnable {
        String tag;
        String msg;
        Throwable e;
        Throwable throwable;
        char level;
        long tid;
        long timeStamp;

        WriteTask(long tid, long timeStamp, char level, String tag, String msg, Throwable e) {
            this.tag = tag;
            this.msg = msg;
            this.e = e;
            this.level = level;
            this.timeStamp = timeStamp;
            this.tid = tid;
            // run reads throwable, not e, to decide whether to append a stack trace.
            this.throwable = e;
        }

        /**
         * Leaves throwable null, so run ends the line with a bare newline.
         */
        WriteTask(long tid, long timeStamp, char level, String tag, String msg) {
            this.tag = tag;
            this.msg = msg;
            this.level = level;
            this.timeStamp = timeStamp;
            this.tid = tid;
        }

        @Override
        public void run() {
            StringBuilder sb = new StringBuilder();
            String time;
            synchronized (this) {
                time = simpleFormat.format(timeStamp);
            }
            long pid = getPid();
            // Layout is time, space, pid-tid/app name, space, level char/tag, colon, space,
            // message; a call from thread 1234 in process 1200 gives "<time> 1200-1234/<app>
            // <level>/<tag>: <msg>".
            sb.append(time)
                    .append(" ")
                    .append(pid)
                    .append("-")
                    .append(tid)
                    .append("/")
                    .append(getAppName())
                    .append(" ")
                    .append(level)
                    .append("/")
                    .append(tag)
                    .append(":")
                    .append(" ")
                    .append(msg);
            // printStackTrace output ends with its own line separator, so both branches end the
            // entry with a newline; when the trace is suppressed as empty, only the newline after
            // the message remains.
            if (throwable != null) {
                sb.append("\n")
                        .append(getStackTraceString(throwable));
            } else {
                sb.append("\n");
            }

            synchronized (this) {
                // The path is read here on the worker, so a setUri between queuing and writing
                // sends the line to the newer path.
                File logFile = new File(getUri());
                FileOutputStream fos = null;
                // Any FileNotFoundException or IOException below is swallowed, so a line written
                // to an unwritable path is lost with no error for the caller.
                try {
                    // true opens the file in append mode, so earlier lines are kept; the stream is
                    // opened and closed once per line.
                    fos = new FileOutputStream(logFile, true);
                    // getBytes() encodes with the platform default charset.
                    fos.write(sb.toString().getBytes());
                    fos.flush();
                } catch (FileNotFoundException e1) {
                } catch (IOException e2) {
                } finally {
                    // Close is attempted whenever the open succeeded, and a failure there is
                    // ignored as well.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    // Returns an empty string when the cause chain contains an UnknownHostException.
    private static String getStackTraceString(Throwable t) {
        // A null throwable yields an empty string.
        if (t != null) {
            Throwable cause = t;
            // Walks the whole getCause chain; an UnknownHostException anywhere in it suppresses
            // the trace of the top throwable too.
            while (cause != null) {
                if (cause instanceof UnknownHostException) {
                    return "";
                }
                cause = cause.getCause();
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // Prints t and its causes into an in-memory writer, whose text is returned.
            t.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        }
        return "";
    }
}
