/*
 * Stand-in for the collector host's framework class. The real host is not rebuilt here: this
 * plain class only lets a collector build and run, with the members that the collector and its
 * libraries call. Log lines go to java.util.logging under the collector's class name.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CollectorV2 {
    /**
     * Parameter values that the host hands the collector: name to a Vector of String values.
     */
    private Map parameterValues = new Hashtable();

    public abstract String[] getCompatibleOS();

    public abstract int getReleaseNumber();

    public abstract String getDescription();

    public abstract Vector getParameters();

    public abstract CollectorTable[] getTables();

    public abstract Message[] executeV2();

    public Map getParameterValues() {
        return parameterValues;
    }

    public void setParameterValues(Map parameterValues) {
        this.parameterValues = parameterValues;
    }

    public void entry(Object caller, String method) {
        logger().log(Level.FINER, "Entry: " + caller.getClass().getName() + "." + method);
    }

    public void stackTrace(Throwable throwable, Object caller, String method) {
        logger().log(Level.FINE, caller.getClass().getName() + "." + method, throwable);
    }

    public void logMessage(String id, String catalog, String text) {
        logMessage(id, catalog, text, null);
    }

    /**
     * Logs the text with its {n} filled in. The host's message catalog is not part of the
     * stand-in, so the default text is always used. Ids ending in E are errors, in W warnings.
     */
    public void logMessage(String id, String catalog, String text, Object[] params) {
        Level level = id.endsWith("E") ? Level.SEVERE
            : id.endsWith("W") ? Level.WARNING : Level.INFO;
        logger().log(level, id + " " + MessageFormat.format(text, params));
    }

    private Logger logger() {
        return Logger.getLogger(getClass().getName());
    }

    public static class CollectorTable {
        private final String name;
        private final Vector columns = new Vector();

        public CollectorTable(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void addColumn(Column column) {
            columns.addElement(column);
        }

        public Vector getColumns() {
            return columns;
        }

        /**
         * A column; the stand-in keeps its name only, as it stores no rows in a database.
         */
        public static class Column {
            private final String name;

            public Column(String name, int sqlType, int size) {
                this.name = name;
            }

            public String getName() {
                return name;
            }
        }
    }
}
