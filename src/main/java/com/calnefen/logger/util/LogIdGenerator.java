package com.calnefen.logger.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids in log file names. The run id is the process start time, so file names sort in the order
 * they were made; nextId adds a count for each file made in this run.
 */
public class LogIdGenerator {

    private static final String RUN_ID = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    private static final AtomicInteger counter = new AtomicInteger();

    public static ClassLoader getClassLoader(Class<?> clazz) {
        ClassLoader loader = clazz.getClassLoader();
        return loader != null ? loader : Thread.currentThread().getContextClassLoader();
    }

    public static String newId() {
        return RUN_ID;
    }

    public static String nextId() {
        return RUN_ID + "-" + counter.incrementAndGet();
    }
}
