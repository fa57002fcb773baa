/*
 * Stand-in for the collector host: the part of the host that loads a collector, registers it,
 * runs it and stores what it returns. Instead of storing, it prints.
 *
 * Usage: java com.ibm.jac.CollectorHost <collector class> [NAME=VALUE ...]
 */
package com.ibm.jac;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class CollectorHost {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        CollectorV2 collector =
            (CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();

        System.out.println("Release: " + collector.getReleaseNumber());
        System.out.println(collector.getDescription());
        System.out.println("Compatible OS: " + Arrays.toString(collector.getCompatibleOS()));
        System.out.println("Parameters: " + collector.getParameters());
        CollectorV2.CollectorTable[] tables = collector.getTables();
        for (int i = 0; i < tables.length; i++) {
            StringBuilder columns = new StringBuilder();
            for (Object column : tables[i].getColumns()) {
                columns.append(' ').append(((CollectorV2.CollectorTable.Column) column).getName());
            }
            System.out.println("Table " + tables[i].getName() + ":" + columns);
        }

        // Each NAME=VALUE adds one value to the parameter NAME.
        Map values = new Hashtable();
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            String name = args[i].substring(0, equals);
            if (!values.containsKey(name)) {
                values.put(name, new Vector());
            }
            ((Vector) values.get(name)).add(args[i].substring(equals + 1));
        }
        collector.setParameterValues(values);

        Message[] messages = collector.executeV2();
        for (int i = 0; i < messages.length; i++) {
            if (messages[i].getErrorId() != null) {
                System.out.println(
                    messages[i].getTableName() + ": error " + messages[i].getErrorText());
                continue;
            }
            System.out.println(messages[i].getTableName() + ":");
            for (Object row : messages[i].getDataVector()) {
                System.out.println("  " + Arrays.toString((Object[]) row));
            }
        }
    }
}
