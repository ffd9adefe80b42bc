/*
 * Tests the logging library: the default logger writes to logcat, FileLogger drops lines below its
 * level and writes a fixed line format, RollingFileLogger writes one file per day and keeps seven,
 * file mode without a URI falls back to logcat, and a burst of lines is written in full. File
 * output is read through waitForText, which polls for up to 5 seconds, so the checks allow for
 * writes that finish after the call returns.
 */
package com.calnefen.controler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnefen.logger.core.LogConfig;
import com.calnefen.logger.core.Logger;
import com.calnefen.logger.core.LoggerFactory;
import com.calnefen.logger.core.LoggerInitializer;
import com.calnefen.logger.core.iml.FileLogger;
import com.calnefen.logger.core.iml.LogcatLogger;
import com.calnefen.logger.core.iml.RollingFileLogger;
import com.calnefen.rklogger.core.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void appLogGoesThroughTheLoggerLogConfChooses() {
        // Sets the shadowed process id to the JVM's own pid so that Process.myPid() and the real
        // process agree.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Log.i("CoreLog", "started");
        assertTrue(LoggerFactory.getLogger() instanceof LogcatLogger);
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("CoreLog");
        assertEquals("started", items.get(items.size() - 1).msg);
        assertEquals(android.util.Log.INFO, items.get(items.size() - 1).type);
    }

    @Test
    public void fileLoggerDropsLinesBelowItsLevelAndWritesTheLineFormat() throws Exception {
        File file = new File(Files.createTempDirectory("logs").toFile(), "file-1.log");
        FileLogger logger = new FileLogger();
        logger.setUri(file.getPath());
        logger.setPid(42);
        logger.setAppName("controler");
        // With level "W", the debug line is dropped while the warning and error are kept.
        logger.setLevel("W");
        logger.d("Tag", "dropped");
        logger.w("Tag", "kept");
        logger.e("Tag", "failed", new IllegalStateException("boom"));
        String text = waitForText(file, "boom");
        assertFalse(text.contains("dropped"));
        String[] lines = text.split("\n");
        // Line format: month-day, time with milliseconds, then pid-<digits>/app name, the level
        // letter, and tag: message.
        assertTrue(lines[0], lines[0].matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} 42-\\d+/controler W/Tag: kept"));
        assertTrue(lines[1], lines[1].matches(".* 42-\\d+/controler E/Tag: failed"));
        // The third line begins the exception's stack trace with its class and message.
        assertTrue(lines[2].contains("IllegalStateException: boom"));
    }

    @Test
    public void rollingLoggerWritesTodaysFileAndKeepsSeven() throws Exception {
        File dir = Files.createTempDirectory("rolling").toFile();
        // Eight empty files for days 01 to 08, all with the same run id.
        for (int day = 1; day <= 8; day++) {
            assertTrue(new File(dir, "rolling-20200101000000-2020-01-0" + day + ".log").createNewFile());
        }
        LogConfig config = new LogConfig();
        config.setUri(dir.getPath());
        RollingFileLogger logger = new RollingFileLogger(config);
        // With level "3", the verbose line is dropped and the info line is written.
        logger.setLevel("3");
        logger.v("Tag", "dropped");
        logger.i("Tag", "today");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        File[] todays = dir.listFiles((d, name) -> name.endsWith(today + ".log"));
        assertEquals(1, todays.length);
        assertFalse(waitForText(todays[0], "today").contains("dropped"));
        String[] names = dir.list();
        Arrays.sort(names);
        // Eight old files plus today's make nine; pruning to seven removes days 01 and 02, so day
        // 03 sorts first.
        assertEquals(7, names.length);
        assertEquals("rolling-20200101000000-2020-01-03.log", names[0]);
    }

    @Test
    public void fileLoggerKeepsEveryLineOfABurst() throws Exception {
        File file = new File(Files.createTempDirectory("logs").toFile(), "file-2.log");
        FileLogger logger = new FileLogger();
        logger.setUri(file.getPath());
        for (int i = 0; i < 2000; i++) {
            logger.i("Tag", "line " + i + ".");
        }
        String text = waitForText(file, "line 1999.");
        // Exactly 2000 lines means no line of the burst was lost or merged with another.
        assertEquals(2000, text.split("\n").length);
    }

    @Test
    public void fileModeWithoutAUriLogsToLogcat() throws Exception {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        LogConfig config = new LogConfig();
        config.setMode("file");
        // LoggerInitializer's constructor is not public, so it is reached by reflection.
        Constructor<LoggerInitializer> init = LoggerInitializer.class.getDeclaredConstructor(LogConfig.class);
        init.setAccessible(true);
        Logger logger = init.newInstance(config).getLogger();
        logger.i("NoUri", "kept");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("NoUri");
        // Exactly one logcat entry: the line is written once, not also to a file.
        assertEquals(1, items.size());
        assertEquals("kept", items.get(0).msg);
    }

    @Test
    public void rollingLoggerStartsBeforeItsDirectoryAndPrunesTheOldestDays() throws Exception {
        // The folder "later" does not exist yet, so the logger must create it on the first write.
        File dir = new File(Files.createTempDirectory("rolling").toFile(), "later");
        LogConfig config = new LogConfig();
        config.setUri(dir.getPath());
        RollingFileLogger logger = new RollingFileLogger(config);
        logger.i("Tag", "written");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertTrue(waitForText(dir.listFiles((d, name) -> name.endsWith(today + ".log"))[0], "written").contains("written"));

        // Two runs, each with its own id: the one that started first ran longest.
        File runs = Files.createTempDirectory("rolling").toFile();
        for (int day = 1; day <= 7; day++) {
            assertTrue(new File(runs, "rolling-20200101000000-2020-01-0" + day + ".log").createNewFile());
        }
        // This file has the oldest run id but the newest day (09). With today's file there are
        // nine, pruned to seven.
        assertTrue(new File(runs, "rolling-20191231000000-2020-01-09.log").createNewFile());
        config.setUri(runs.getPath());
        new RollingFileLogger(config).i("Tag", "today");
        String[] names = runs.list();
        Arrays.sort(names);
        assertEquals(7, names.length);
        // The oldest-run file survives and days 01 and 02 are gone, so pruning goes by the day in
        // the name, not by the run id.
        assertEquals("rolling-20191231000000-2020-01-09.log", names[0]);
        assertEquals("rolling-20200101000000-2020-01-03.log", names[1]);
    }

    /**
     * Returns whatever text exists when the wait ends, even if it lacks the expected text, so
     * callers' asserts show the real contents; a missing file reads as "".
     */
    private static String waitForText(File file, String expected) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            String text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            if (text.contains(expected) || System.currentTimeMillis() > end) {
                return text;
            }
            Thread.sleep(20);
        }
    }
}
