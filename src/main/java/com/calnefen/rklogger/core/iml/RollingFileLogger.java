package com.calnefen.rklogger.core.iml;

import com.calnefen.rklogger.core.LogConfig;
import com.calnefen.rklogger.util.EnvUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RollingFileLogger extends FileLogger {

    //only keep 7 days log
    private static final int MAX_LOGFILE_NUM = 7;

    private SimpleDateFormat simpleFormat = new SimpleDateFormat(DATETIME_PATTERN, Locale.US);

    private static final String LOG_TYPE = "rolling";

    private static final String LOG_ID = EnvUtil.getLogId();

    /**
     * This static is declared after simpleFormat but is a compile-time constant, so the instance
     * field already sees "yyyy-MM-dd" and not the parent's pattern.
     */
    private static final String DATETIME_PATTERN = "yyyy-MM-dd";

    private static final String LOGFILE_POSTFIX = ".log";

    private final String DIR_PREFIX;

    private Map<String, File> logDirMap = new LinkedHashMap<>();

    private File file;

    private static StringBuilder path;

    public RollingFileLogger(LogConfig logConfig) {
        super(logConfig);
        DIR_PREFIX = getUri();
        File logDir = new File(DIR_PREFIX);
        // listFiles returns null if the directory is missing or unreadable; there are then no old
        // files to keep count of.
        File[] found = logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Takes files named "rolling...log" but not "rolling-default...", so those files
                // are never counted or deleted.
                return (name.endsWith(LOGFILE_POSTFIX)
                        && name.startsWith(LOG_TYPE)
                        && !name.startsWith(LOG_TYPE + "-default"));
            }
        });
        List<File> files = found == null ? new ArrayList<File>() : Arrays.asList(found);
        // Sorted by the date that ends each name, then by full path, so the oldest date comes
        // first whatever log id a file has.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                int byDate = dateOf(file1).compareTo(dateOf(file2));
                return byDate != 0 ? byDate : file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
            }
        });
        for (File file : files) {
            // Insertion order of the LinkedHashMap is the deletion order: the first key is treated
            // as the oldest.
            logDirMap.put(file.getAbsolutePath(), file);
        }
    }

    // The "yyyy-MM-dd.log" end of a log file name.
    private static String dateOf(File f) {
        String name = f.getName();
        return name.substring(Math.max(0, name.length() - DATETIME_PATTERN.length() - LOGFILE_POSTFIX.length()));
    }

    /**
     * Runs on the caller's thread before each record is queued, and recomputes today's path every
     * time.
     */
    private void checkAndUpdateUri() {
        String currentDate;
        synchronized (this) {
            currentDate = simpleFormat.format(System.currentTimeMillis());
        }
        // Example: "<dir>/rolling-<id>-2024-01-31.log".
        path = new StringBuilder(DIR_PREFIX + "/" + LOG_TYPE + "-" + LOG_ID + "-" + currentDate + LOGFILE_POSTFIX);
        file = new File(path.toString());
        if (!file.exists()) {
            //if file doesn't exist ,need to create a new file
            try {
                // logDirMap and path are written here outside any lock, so concurrent first calls
                // on a new day can race.
                // The directory may not exist yet when the logger was made before it.
                file.getParentFile().mkdirs();
                file.createNewFile();
                logDirMap.put(path.toString(), file);
                clearOldLogs();
            } catch (IOException e) {
                throw new RuntimeException(path.toString() + "Can't create the log file on that path");
            }
        }
        setUri(path.toString());
    }

    private synchronized void clearOldLogs() {
        // Removes first entries one at a time until at most seven files remain.
        if (logDirMap.size() > MAX_LOGFILE_NUM) {
            String oldestPath = logDirMap.keySet().iterator().next();
            File fileToDelete = logDirMap.get(oldestPath);
            fileToDelete.delete();
            logDirMap.remove(oldestPath);
            clearOldLogs();
        }
    }

    @Override
    public void v(String tag, String msg) {
        // The uri must be set before queuing, because the write task reads it later.
        checkAndUpdateUri();
        super.v(tag, msg);
    }

    @Override
    public void v(String tag, String msg, Throwable tr) {
        checkAndUpdateUri();
        super.v(tag, msg, tr);
    }

    @Override
    public void d(String tag, String msg) {
        checkAndUpdateUri();
        super.d(tag, msg);
    }

    @Override
    public void d(String tag, String msg, Throwable tr) {
        checkAndUpdateUri();
        super.d(tag, msg, tr);
    }

    @Override
    public void i(String tag, String msg) {
        checkAndUpdateUri();
        super.i(tag, msg);
    }

    @Override
    public void i(String tag, String msg, Throwable tr) {
        checkAndUpdateUri();
        super.i(tag, msg, tr);
    }

    @Override
    public void w(String tag, String msg) {
        checkAndUpdateUri();
        super.w(tag, msg);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        checkAndUpdateUri();
        super.w(tag, msg, tr);
    }

    @Override
    public void e(String tag, String msg) {
        checkAndUpdateUri();
        super.e(tag, msg);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        checkAndUpdateUri();
        super.e(tag, msg, tr);
    }

}
