/*
 * Writes log lines to a file off the caller's thread. Each level method drops messages below the
 * inherited level threshold, captures the calling thread id and time, and queues a WriteTask on
 * one static single-thread executor shared by every instance. The worker formats the line, adds a
 * stack trace when a throwable is given, and appends it to the file named by getUri(), opening and
 * closing the file for each message. Because there is one worker and a FIFO queue, lines land in
 * the order they were submitted, across all instances.
 */
package com.calnefen.rklogger.core.iml;

import android.util.Log;

import com.calnefen.rklogger.core.LogConfig;
import com.calnefen.rklogger.core.Logger;
import com.calnefen.rklogger.util.ConfigUtil;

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
     * Month and day only, no year; for example 03-14 09:05:02.117. Locale.US keeps the digits
     * ASCII whatever the device locale.
     */
    private static final String DATETIME_PATTERN = "MM-dd HH:mm:ss.SSS";

    private SimpleDateFormat simpleFormat = new SimpleDateFormat(DATETIME_PATTERN, Locale.US);

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r);
        }
    };

    /**
     * Unbounded, so a burst of writes while the single worker is busy waits its turn instead of
     * being rejected back into the logging caller.
     */
    private static final BlockingQueue<Runnable> writeTasksQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * Core and max size are both 1, so tasks run one at a time on one thread; with no threads
     * beyond the core one, the zero keep-alive has nothing to time out.
     */
    private static final Executor LogHandler = new ThreadPoolExecutor(1, 1,
            0, TimeUnit.MILLISECONDS, writeTasksQueue, sThreadFactory);

    /**
     * Leaves uri as Logger sets it; writes go to whatever getUri() returns when each task runs.
     */
    public FileLogger() {

    }

    public FileLogger(LogConfig logConfig) {
        super();
        // Only the path is taken from the config here.
        uri = logConfig.getUri();
    }

    @Override
    public void v(String tag, String msg) {
        // Android priorities rise from VERBOSE (2) to ERROR (6), so with level set to WARN (5) the
        // v, d and i calls return without queueing anything.
        if (level <= Log.VERBOSE) {
            // Thread id and time are read here on the calling thread, since the task runs later on
            // the worker and would otherwise record the worker and the write time.
            final long tid = android.os.Process.myTid();
            final long timeStamp = System.currentTimeMillis();
            // This local char shadows the level field; the threshold check above has already used
            // the field.
            char level = ConfigUtil.mapLevel(Log.VERBOSE);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg));
        }
    }

    @Override
    public void v(String tag, String msg, Throwable tr) {
        if (level <= Log.VERBOSE) {
            final long tid = android.os.Process.myTid();
            final long timeStamp = System.currentTimeMillis();
            char level = ConfigUtil.mapLevel(Log.VERBOSE);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg, tr));
        }
    }

    @Override
    public void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            final long tid = android.os.Process.myTid();
            final long timeStamp = System.currentTimeMillis();
            char level = ConfigUtil.mapLevel(Log.DEBUG);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg));
        }
    }

    @Override
    public void d(String tag, String msg, Throwable tr) {
        if (level <= Log.DEBUG) {
            final long tid = android.os.Process.myTid();
            final long timeStamp = System.currentTimeMillis();
            char level = ConfigUtil.mapLevel(Log.DEBUG);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg, tr));
        }
    }

    @Override
    public void i(String tag, String msg) {
        if (level <= Log.INFO) {
            final long tid = android.os.Process.myTid();
            final long timeStamp = System.currentTimeMillis();
            char level = ConfigUtil.mapLevel(Log.INFO);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg));
        }
    }

    @Override
    public void i(String tag, String msg, Throwable tr) {
        if (level <= Log.INFO) {
            final long tid = android.os.Process.myTid();
            final long timeStamp = System.currentTimeMillis();
            char level = ConfigUtil.mapLevel(Log.INFO);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg, tr));
        }
    }

    @Override
    public void w(String tag, String msg) {
        if (level <= Log.WARN) {
            final long tid = android.os.Process.myTid();
            final long timeStamp = System.currentTimeMillis();
            char level = ConfigUtil.mapLevel(Log.WARN);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg));

        }
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        if (level <= Log.WARN) {
            final long tid = android.os.Process.myTid();
            final long timeStamp = System.currentTimeMillis();
            char level = ConfigUtil.mapLevel(Log.WARN);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg, tr));
        }
    }

    @Override
    public void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            final long tid = android.os.Process.myTid();
            final long timeStamp = System.currentTimeMillis();
            char level = ConfigUtil.mapLevel(Log.ERROR);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg));
        }
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        if (level <= Log.ERROR) {
            final long tid = android.os.Process.myTid();
            final long timeStamp = System.currentTimeMillis();
            char level = ConfigUtil.mapLevel(Log.ERROR);
            LogHandler.execute(new WriteTask(tid, timeStamp, level, tag, msg, tr));
        }
    }

    /**
     * Returns an empty string for null, and also when an UnknownHostException appears at any depth
     * of the cause chain; an IOException caused by one therefore gets just the message line.
     */
    private static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        // No stack trace when an UnknownHostException is anywhere in the cause chain
        Throwable t = tr;
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Holds one message until the worker thread runs it; the five-argument constructor leaves
     * throwable null, so the line ends with a bare newline.
     */
    protected final class WriteTask implements Runnable {

        String tag;
        String msg;
        Throwable e;
        Throwable throwable;
        char level;
        long timeStamp;
        long tid;

        WriteTask(long tid, long timeStamp, char level, String tag, String msg, Throwable e) {
            this.tag = tag;
            this.msg = msg;
            this.e = e;
            this.level = level;
            this.timeStamp = timeStamp;
            this.tid = tid;
            this.throwable = e;
        }

        WriteTask(long tid, long timeStamp, char level, String tag, String msg) {
            this.tag = tag;
            this.msg = msg;
            this.level = level;
            this.timeStamp = timeStamp;
            this.tid = tid;
        }

        @Override
        public void run() {
            FileOutputStream outputStream = null;
            StringBuilder stringBuilder = new StringBuilder();
            String time;
            synchronized (this) {
                time = simpleFormat.format(this.timeStamp);
            }
            // Pid and app name come from Logger and are read on the worker thread, unlike tid and
            // time.
            long pid = getPid();
            // Layout is time, space, pid-tid/appName, space, level char/tag, colon, space,
            // message.
            stringBuilder
                    .append(time).append(" ")
                    .append(pid).append("-")
                    .append(tid).append("/")
                    .append(getAppName()).append(" ")
                    .append(level).append("/")
                    .append(tag).append(":").append(" ")
                    .append(msg);
            if (this.throwable != null) {
                // printStackTrace ends each trace line with a line separator, so no extra newline
                // is added after the trace.
                stringBuilder.append("\n").append(getStackTraceString(this.throwable));
            } else {
                stringBuilder.append("\n");
            }
            // The path is read when the task runs, not when it was queued.
            File file = new File(getUri());
            synchronized (this) {
                // Open and write failures are dropped silently; the message is lost and the worker
                // moves on to the next task.
                try {
                    // Append mode keeps earlier lines; the stream is opened and closed per
                    // message, so no file handle is held between writes.
                    outputStream = new FileOutputStream(file, true);
                    // getBytes() encodes with the platform default charset.
                    outputStream.write(stringBuilder.toString().getBytes());
                    outputStream.flush();
                } catch (FileNotFoundException e) {
                    // do nothing
                } catch (IOException e) {
                    // do nothing
                } finally {
                    try {
                        // If the file could not be opened, outputStream is still null here and the
                        // resulting NullPointerException is absorbed by the catch below.
                        outputStream.close();
                    } catch (Exception e) {
                        //do nothing
                    }

                }
            }
        }
    }

}
