package com.calnefen.logger.core;

import com.calnefen.logger.util.LogFileUtil;
import com.calnefen.logger.util.LogIdGenerator;
import com.calnefen.logger.core.iml.FileLogger;
import com.calnefen.logger.core.iml.LogcatLogger;
import com.calnefen.logger.core.iml.MuteLogger;
import com.calnefen.logger.core.iml.RollingFileLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;

public class LoggerInitializer {

  /**
   * Mute Mode, log will be muted
   */
  private static final String MODE_MUTE = "mute";
  /**
   * File Mode, log will be saved in a log file
   */
  private static final String MODE_FILE = "file";
  /**
   * Rolling File Mode, log will be saved in a rolling log file
   */
  private static final String MODE_ROLLING_FILE = "rolling";
  /**
   * Default Mode, log will be output to logcat
   */
  private static final String MODE_DEFAULT = "default";
  /**
   * Config file name
   */
  private static final String CONFIG_FILE = "log.conf";
  /**
   * Assets dir
   */
  private static final String ASSETS_DIR = LogFileUtil.getAssetsDir();
  /**
   * class loader
   */
  private static final ClassLoader classLoader = LogIdGenerator.getClassLoader(LoggerInitializer.class);
  /**
   * Logger initializer
   */
  private static LoggerInitializer instance;
  /**
   * Logger. log will be output by this logger.
   */
  private static Logger logger;

  /**
   * Get and return the logger
   */
  public Logger getLogger() {
    return logger;
  }

  /**
   * With no mode in the config, no logger is assigned and the static logger stays null. An unknown
   * mode falls back to logcat.
   */
  private LoggerInitializer(LogConfig config) {
    if (config.getMode() != null) {
      String mode = config.getMode();
      int pid  = android.os.Process.myPid();
      // The process name is read for every mode, so a failure there aborts initialization even for
      // the mute or logcat modes.
      String appName = getAppName(pid);

      switch (mode) {
        case MODE_DEFAULT:
          logger = new LogcatLogger();
          logger.setLevel(config.getLevel());
          break;
        case MODE_MUTE:
          logger = new MuteLogger();
          break;
        case MODE_FILE:
          String fileUri = config.getUri();
          if (fileUri != null){
            LogFileUtil.makeDirs(fileUri);
            // Each initialization creates a fresh file named with the next id from LogIdGenerator
            // under the configured directory.
            String newFileUri = fileUri + "/file-" + LogIdGenerator.nextId() + ConstantUtil.LOG_POSTFIX;
            File file = new File(newFileUri);
            if (!file.exists()) {
              try {
                file.createNewFile();
              } catch (IOException e) {
                // The message is joined straight onto the path without a separator.
                throw new RuntimeException(newFileUri + "Can't create the log file on that path");
              }
            }
            fileUri = newFileUri;
          } else {
            // A file mode without a uri has no file to write to, so it logs to logcat instead.
            logger = new LogcatLogger();
            logger.setLevel(config.getLevel());
            break;
          }
          logger = new FileLogger();
          logger.setPid(pid);
          logger.setAppName(appName);
          logger.setUri(fileUri);
          logger.setLevel(config.getLevel());

          break;
        case MODE_ROLLING_FILE:
          LogFileUtil.makeDirs(config.getUri());
          logger = new RollingFileLogger(config);
          logger.setPid(pid);
          logger.setAppName(appName);
          logger.setLevel(config.getLevel());
          break;
        default:
          logger = new LogcatLogger();
          logger.setLevel(config.getLevel());
          break;
      }
    }
  }

  /**
   * Init the logger initializer from properties file
   *
   * @return logger initializer
   */
  public static LoggerInitializer initFromProperties() {
    // Returns the cached instance on later calls, so log.conf is read only once per process.
    if (instance != null) {
      return instance;
    }
    Properties properties = new Properties();
    try {
        // The config is loaded as a classpath resource under the assets dir. A missing resource
        // surfaces as the wrapped exception from properties.load.
        properties.load(openConfigFileFromAssets(true));
    } catch (Exception e) {
      throw new RuntimeException("Can't find " + CONFIG_FILE, e);
    }

    LogConfig config = new LogConfig();
    Enumeration<Object> e = properties.keys();
    while(e.hasMoreElements()){
      String key = (String)e.nextElement();
      String value = properties.getProperty(key);

      // Only mode, level and uri are recognised; any other keys are ignored.
      switch (key) {
        case "mode":
          config.setMode(value);
          break;
        case "level":
          config.setLevel(value);
          break;
        case "uri":
          config.setUri(value);
          break;
        default:
          break;
      }
    }
    // The constructor sets the static logger as a side effect, and getLogger later reads it.
    instance = new LoggerInitializer(config);
    return instance;
  }

  /**
   * Get the inputStream from the default properties path
   *
   * @return inputStream
   */
  private static InputStream openConfigFileFromAssets(boolean asFile) {
    String uri = ASSETS_DIR + "/" + CONFIG_FILE;

    return getResource(uri, classLoader, asFile);
  }

  /**
   * Get resource from target uri
   *
   * @param uri         target uri
   * @param classLoader classloader
   * @param isAsset     unused
   * @return inputStream
   */
  private static InputStream getResource(String uri, ClassLoader classLoader, boolean isAsset) {
    return classLoader.getResourceAsStream(uri);
  }

  /**
   * Get the process name from /proc/[pid]/cmdline
   *
   * @param pid process id
   * @return process name
   */
  private String getAppName(int pid) {
    String processName = null;
    BufferedReader reader = null;
    InputStream fileIM = null;
    InputStreamReader isr= null;

    try {
      // cmdline holds the process name followed by NUL-separated arguments. readLine returns it up
      // to the first line break, and trim then strips trailing NULs as control characters.
      File cmdlineFile = new File("/proc/" + pid + "/cmdline");
      fileIM = new FileInputStream(cmdlineFile);
      isr = new InputStreamReader(fileIM);
      reader = new BufferedReader(isr);
      processName = reader.readLine().trim();
    } catch (Exception e) {
      // A missing or empty cmdline, where readLine returns null, ends up here too.
      throw new RuntimeException("can't get Name");
    } finally {
      try {
        // If construction failed partway, reader is null here. The NullPointerException is
        // swallowed, and the streams that were opened are left unclosed.
        reader.close();
        isr.close();
        fileIM.close();
      } catch (Exception e) {
      }
    }
    return processName;
  }
}
