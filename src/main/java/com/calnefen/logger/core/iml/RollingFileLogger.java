/*
 * Keeps one log file per day for each run, inside the directory the config gives as its uri, and
 * holds the tracked files to at most seven. The constructor seeds an insertion-ordered map with
 * the rolling files already present, oldest date first. Before each log call, checkAndUpdateUri
 * builds today's file name, creates the file if it does not yet exist, registers it, prunes the
 * oldest entries and points uri at it; FileLogger then queues the write as usual.
 */
package com.calnefen.logger.core.iml;

import com.calnefen.logger.util.LogFileUtil;
import com.calnefen.logger.util.LogIdGenerator;
import com.calnefen.logger.core.LogConfig;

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
    /**
     * Shadows FileLogger's private formatter with a date-only pattern used for file names;
     * FileLogger's own formatter still stamps each line.
     */
    private SimpleDateFormat simpleFormat = new SimpleDateFormat(DATETIME_PATTERN, Locale.US);
    /**
     * Keyed by file path; iteration follows insertion order, so the first key is the next file to
     * delete.
     */
    private Map<String, File> logDirMap = new LinkedHashMap<>();
    /**
     * The directory from the config uri, kept because uri itself is replaced by a file path on
     * each call.
     */
    private final String DIR_PREFIX;
    private static final String DATETIME_PATTERN = "yyyy-MM-dd";
    private static final String LOGFILE_POSTFIX = ".log";
    /**
     * Generated once per class load, so files from one run share an id and a later run writes to
     * different files even on the same day.
     */
    private static final String LOG_ID = LogIdGenerator.newId();
    private static final String LOG_TYPE = "rolling";
    private static StringBuilder path;
    private File file;
    /**
     * Counted against entries in logDirMap, not against every file in the directory.
     */
    private static final int MAX_LOGFILE_NUM = 7;

    public RollingFileLogger(LogConfig config) {
        super(config);
        // Read before any setUri call, so this is still the config value.
        this.DIR_PREFIX = getUri();
        // listFiles returns null if the directory is missing or unreadable; there are then no old
        // files to keep count of.
        File[] found = new File(DIR_PREFIX).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                // Keeps names that start with rolling, end in .log and do not start with
                // rolling-default.
                return s.endsWith(LOGFILE_POSTFIX)
                        && s.startsWith(LOG_TYPE)
                        && !s.startsWith(LOG_TYPE + "-default");
            }
        });
        List<File> logfiles = found == null ? new ArrayList<File>() : Arrays.asList(found);
        // Sorted by the date that ends each name, then by path, so older days come first whatever
        // run id a file has. The map keeps this insertion order, so its first key is the one
        // chosen for deletion.
        Collections.sort(logfiles, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                int byDate = dateOf(file1).compareTo(dateOf(file2));
                return byDate != 0 ? byDate : file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
            }
        });
        for (File f : logfiles) {
            logDirMap.put(f.getAbsolutePath(), f);
        }
    }

    // The "yyyy-MM-dd.log" end of a log file name.
    private static String dateOf(File f) {
        String name = f.getName();
        // Takes the last 10 + 4 = 14 characters; because yyyy-MM-dd is zero-padded, comparing
        // these strings orders files by day. Names shorter than 14 characters are used whole.
        return name.substring(Math.max(0, name.length() - DATETIME_PATTERN.length() - LOGFILE_POSTFIX.length()));
    }

    private void checkAndUpdateUri() {
        String date;
        synchronized (this) {
            // Locked because log calls can come from several threads and SimpleDateFormat keeps
            // internal state while formatting.
            date = simpleFormat.format(System.currentTimeMillis());
        }
        // A directory P gives P/rolling-<id>-yyyy-MM-dd.log, so the name changes on the first call
        // after midnight in the default time zone.
        path = new StringBuilder(DIR_PREFIX + "/" + LOG_TYPE + "-" + LOG_ID + "-" + date + LOGFILE_POSTFIX);
        file = new File(path.toString());
        // Only the first call of a new day, or a call after the file was removed, creates,
        // registers and prunes; other calls just reset uri.
        if (!file.exists()) {
            try {
                // The directory may not exist yet when the logger was made before it.
                LogFileUtil.makeDirs(DIR_PREFIX);
                file.createNewFile();
                logDirMap.put(path.toString(), file);
                // Runs after the new file is added, so it counts toward the limit and, being last
                // in the map, would be deleted only after all older files.
                clearOldLogs();
            } catch (IOException e) {
                // A creation failure reaches the logging caller as an unchecked exception.
                throw new RuntimeException(path.toString() +  "Can't create the log file on that path");
            }
        }
        // FileLogger's write task reads this path when it runs.
        setUri(path.toString());
    }

    // Deletes the oldest log files until at most MAX_LOGFILE_NUM remain.
    private synchronized void clearOldLogs() {
        // Removes one file per call and recurses: with 9 tracked files it deletes the first two
        // and stops at 7.
        if (logDirMap.size() > MAX_LOGFILE_NUM) {
            String firstLog = logDirMap.keySet().iterator().next();
            // The map entry is removed even if delete fails, so that file is no longer counted.
            logDirMap.get(firstLog).delete();
            logDirMap.remove(firstLog);
            clearOldLogs();
        }
    }

    @Override
    public void v(String tag, String msg) {
        // Runs before FileLogger's level check, so even a filtered-out call creates the day's
        // file; every override below does the same.
        checkAndUpdateUri();
        super.v(tag, msg);
    }

    @Override
    public void v(String tag, String msg, Throwable e) {
        checkAndUpdateUri();
        super.v(tag, msg, e);
    }

    @Override
    public void d(String tag, String msg) {
        checkAndUpdateUri();
        super.d(tag, msg);
    }

    @Override
    public void d(String tag, String msg, Throwable e) {
        checkAndUpdateUri();
        super.d(tag, msg, e);
    }

    @Override
    public void i(String tag, String msg) {
        checkAndUpdateUri();
        super.i(tag, msg);
    }

    @Override
    public void i(String tag, String msg, Throwable e) {
        checkAndUpdateUri();
        super.i(tag, msg, e);
    }

    @Override
    public void w(String tag, String msg) {
        checkAndUpdateUri();
        super.w(tag, msg);
    }

    @Override
    public void w(String tag, String msg, Throwable e) {
        checkAndUpdateUri();
        super.w(tag, msg, e);
    }

    @Override
    public void e(String tag, String msg) {
        checkAndUpdateUri();
        super.e(tag, msg);
    }

    @Override
    public void e(String tag, String msg, Throwable e) {
        checkAndUpdateUri();
        super.e(tag, msg, e);
    }
}
