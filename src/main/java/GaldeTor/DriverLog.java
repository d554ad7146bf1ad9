/*
 * Appends tab-separated lines of local timestamp, numeric level and message to a file, opening and
 * closing the file on each call.
 */
package GaldeTor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

/**
 * Appends lines to the driver's log file: time, level, message. With no file name it writes
 * nothing. The level is written as is; ConnectionSession.log filters by Verbosity.
 */
public class DriverLog {
  private final String file;

  private DriverLog(String file) {
    this.file = file;
  }

  public static DriverLog forFile(String file) {
    return new DriverLog(file);
  }

  public void log(int level, String message) {
    // A null or empty file name makes every call do nothing.
    if (file == null || file.length() == 0) {
      return;
    }
    // Locking on the class keeps lines from all DriverLog instances in this JVM from mixing
    // together.
    synchronized (DriverLog.class) {
      try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
        w.write(LocalDateTime.now() + "\t" + level + "\t" + message + System.lineSeparator());
      } catch (IOException ex) {
        // A log that cannot be written does not stop the driver.
      }
    }
  }
}
