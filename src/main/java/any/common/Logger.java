/*
 * Funnels every call through log, which writes the text to the java.util.logging logger named
 * after the collector's class and, while appendToStdout is set, also prints "LEVEL: text" to
 * standard output. error maps to SEVERE and debug to FINE. The entry line is logged at INFO. Each
 * result message is logged as its error text at SEVERE or as a row count at INFO.
 */
package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.logging.Level;

/**
 * A collector's log. Lines go to java.util.logging under the collector's class name and, once
 * setAppendToStdout(true) is called, to standard output too.
 */
public class Logger {
    private final CollectorV2 collector;
    private final java.util.logging.Logger logger;
    /**
     * Read on every call, so echoing can be switched on or off at any time.
     */
    private boolean appendToStdout = false;

    public Logger(CollectorV2 collector) {
        this.collector = collector;
        // Handlers attached under this class name see every line, as the test's handler for
        // SecUserV2 does.
        this.logger = java.util.logging.Logger.getLogger(collector.getClass().getName());
    }

    public void setAppendToStdout(boolean appendToStdout) {
        this.appendToStdout = appendToStdout;
    }

    public void error(String text) {
        log(Level.SEVERE, text);
    }

    public void debug(String text) {
        // FINE is below the INFO threshold of the default java.util.logging setup, so these lines
        // are usually not published there. They still reach standard output when echoing is on,
        // since log prints at every level.
        log(Level.FINE, text);
    }

    public void logCollectorEntryInformation() {
        log(Level.INFO, "Collector " + collector.getClass().getName() + ", release " +
            collector.getReleaseNumber() + ", parameters " + collector.getParameterValues());
    }

    public void logResultMessages(Message[] messages) {
        for (int i = 0; i < messages.length; i++) {
            // A message with an error id is reported by its text, and its data vector is not read.
            if (messages[i].getErrorId() != null) {
                log(Level.SEVERE, messages[i].getTableName() + ": " + messages[i].getErrorText());
            } else {
                // The first row of the data vector holds the column names.
                log(Level.INFO, messages[i].getTableName() + ": " +
                    (messages[i].getDataVector().size() - 1) + " rows");
            }
        }
    }

    private void log(Level level, String text) {
        logger.log(level, text);
        if (appendToStdout) {
            // Level's toString gives its name, so a line reads, for example, "SEVERE: text".
            System.out.println(level + ": " + text);
        }
    }
}
