/*
 * Runs the SecUserV2 collector end to end against fixture stanza files written before each test.
 * An optional in-memory LDAP server stands in for the directory. run builds the parameter map the
 * way ParameterParser reads it, and rows, userRow and sortedLike turn data vectors into comparable
 * strings. The tests check registration, per-user column values with inheritance from the default
 * stanza, the list tables, which PROCESS_LDAP_INFO values are accepted depending on os.name, the
 * merging of LDAP users, and the warnings and error messages for missing or bad files. os.name and
 * java.naming.provider.url are process-wide state, so restore resets them after every test.
 */
package aix.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the collector as the host does, on stanza files that each test writes to the fixed paths
 * /etc/security/user and /etc/security/lastlog (tests run as root); what was there is put back.
 */
public class SecUserV2Test {
    private static final Path USER_FILE = Paths.get("/etc/security/user");
    private static final Path LASTLOG_FILE = Paths.get("/etc/security/lastlog");
    /**
     * The default stanza is itself a user row and also lends its values to root and ldapfile where
     * they set none. Lines starting with * are comments. A logintimes of only spaces yields no
     * list row.
     */
    private static final String USERS =
        "* comment\n"
        + "default:\n\tadmin = false\n\tlogin = true\n\tsu = true\n\tttys = ALL\n"
        + "\tauth1 = SYSTEM\n\tSYSTEM = compat or files\n\texpires = 0\n\tmaxage = 13\n"
        + "\tloginretries = 3\n\tlogintimes =   \n\n"
        + "root:\n\tadmin = true\n\taccount_locked = false\n\tregistry = files\n"
        + "\tadmgroups = system,,security\n\tauth1 = SYSTEM,token\n\tauth2 = NONE\n"
        + "\tsugroups = system,staff\n\tttys = tty0,pts/0\n\tumask = 022\n"
        + "ldapfile:\n\taccount_locked = True\n\texpires = 0131120030\n\tminlen = 8\n"
        + "\tlogintimes = !:0800-1700\n\tdictionlist = /usr/share/dict/words\n"
        + "\tpwdchecks = chk1,chk2\n";
    /**
     * ldapfile's count has no spaces around =, and the expected 5 shows it is still read. default
     * has no stanza here, so its count is null.
     */
    private static final String LASTLOG =
        "root:\n\ttime_last_login = 1700000000\n\tunsuccessful_login_count = 3\n"
        + "ldapfile:\n\tunsuccessful_login_count=5\n";

    /**
     * Index 0 is the user file and 1 the lastlog file, matching the paths array in restore. null
     * means the file was absent.
     */
    private final byte[][] saved = new byte[2][];
    private String osName;

    @Before
    public void save() throws Exception {
        osName = System.getProperty("os.name");
        saved[0] = Files.exists(USER_FILE) ? Files.readAllBytes(USER_FILE) : null;
        saved[1] = Files.exists(LASTLOG_FILE) ? Files.readAllBytes(LASTLOG_FILE) : null;
        write(USER_FILE, USERS);
        write(LASTLOG_FILE, LASTLOG);
    }

    @After
    public void restore() throws Exception {
        System.setProperty("os.name", osName);
        System.clearProperty("java.naming.provider.url");
        Path[] paths = {USER_FILE, LASTLOG_FILE};
        for (int i = 0; i < paths.length; i++) {
            // One test leaves a directory at the user file's path. Files.write cannot replace a
            // directory, so the empty directory is deleted first.
            if (Files.isDirectory(paths[i])) {
                Files.delete(paths[i]);
            }
            if (saved[i] == null) {
                Files.deleteIfExists(paths[i]);
            } else {
                Files.write(paths[i], saved[i]);
            }
        }
    }

    private static void write(Path path, String text) throws Exception {
        // Creates /etc/security when it is missing.
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes("UTF-8"));
    }

    /** Hands the collector its parameters as the host does and runs it. */
    private static Message[] run(String... nameValue) {
        CollectorV2 collector = new SecUserV2();
        Map values = new Hashtable();
        // Arguments come as name, value pairs. Each value is wrapped in a Vector because
        // ParameterParser casts each entry to a Collection. A repeated name replaces the earlier
        // value.
        for (int i = 0; i < nameValue.length; i += 2) {
            Vector value = new Vector();
            value.add(nameValue[i + 1]);
            values.put(nameValue[i], value);
        }
        collector.setParameterValues(values);
        return collector.executeV2();
    }

    /** The data rows of a table, without the header row, as "user,column,..." strings. */
    private static List<String> rows(Message message) {
        List<String> rows = new ArrayList<String>();
        Vector data = message.getDataVector();
        // Starts at 1 because row 0 holds the column names.
        for (int i = 1; i < data.size(); i++) {
            StringBuilder row = new StringBuilder();
            for (Object value : (Object[]) data.get(i)) {
                // A null cell prints as "null" and an empty string as nothing, so ",," in an
                // expected row is an empty value and ",null," an unset one.
                row.append(row.length() == 0 ? "" : ",").append(value);
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static Object[] userRow(Message[] messages, String user) {
        // Searches only the first table, AIX_SEC_USER_V2, by its user-name column, and returns
        // null when no row matches.
        Vector data = messages[0].getDataVector();
        for (int i = 1; i < data.size(); i++) {
            if (((Object[]) data.get(i))[0].equals(user)) {
                return (Object[]) data.get(i);
            }
        }
        return null;
    }

    private static void assertError(Message[] messages, String id, String text) {
        // Eight messages, one per table, since getErrorMessages gives every table the same error.
        assertEquals(8, messages.length);
        for (Message message : messages) {
            assertEquals(id, message.getErrorId());
            assertEquals(text, message.getErrorText());
        }
    }

    @Test
    public void registersReleaseDescriptionOsParametersAndTables() {
        SecUserV2 collector = new SecUserV2();
        assertEquals(6, collector.getReleaseNumber());
        assertTrue(collector.getDescription().contains("/etc/security/user"));
        assertArrayEquals(new String[] {"AIX"}, collector.getCompatibleOS());
        assertEquals(List.of("PROCESS_LDAP_INFO"), collector.getParameters());
        CollectorV2.CollectorTable[] tables = collector.getTables();
        String[] names = {"AIX_SEC_USER_V2", "AIX_USER_ADMGROUPS_V2", "AIX_USER_AUTHMETH_V2",
            "AIX_USER_DICTLIST_V2", "AIX_USER_LOGINTIME_V2", "AIX_USER_SUGRPS_V2",
            "AIX_USER_PWDCHCK_V2", "AIX_USER_TTYS_V2"};
        int[] columnCounts = {25, 3, 4, 3, 3, 3, 3, 3};
        assertEquals(names.length, tables.length);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tables[i].getName());
            assertEquals(columnCounts[i], tables[i].getColumns().size());
        }
        assertEquals("UNSUCCESS_LOGIN_CNT",
            ((CollectorV2.CollectorTable.Column) tables[0].getColumns().get(23)).getName());
        assertEquals("AUTH_TYPE",
            ((CollectorV2.CollectorTable.Column) tables[2].getColumns().get(2)).getName());
    }

    @Test
    public void localUsersBecomeRowsWithDefaultsFlagsDatesNumbersAndCounts() throws Exception {
        // Expected values: flags become 1 or 0, and ACCOUNT_LOCKED "True" counts as true. Unset
        // flags such as DAEMON and RLOGIN give 0. LOGIN 1, LOGINRETRIES 3 and MAXAGE 13 come from
        // default in every row. UNSUCCESS_LOGIN_CNT comes from lastlog: 3 for root and 5 for
        // ldapfile.
        Message[] messages = run();
        assertEquals(3, messages[0].getDataVector().size() - 1);
        // 0131120030 in MMddHHmmyy is January 31, 12:00, with the two-digit year resolved by
        // SimpleDateFormat's own rule, so the test computes the value instead of writing it out.
        // default's "expires = 0" gives null.
        Timestamp expires = new Timestamp(
            new SimpleDateFormat("MMddHHmmyy").parse("0131120030").getTime());
        // USER_NAME ACCOUNT_LOCKED ADMIN DAEMON EXPIRES HISTEXPIRE HISTSIZE LOGIN LOGINRETRIES
        // MAXAGE MAXEXPIRED MAXREPEATS MINAGE MINALPHA MINDIFF MINLEN MINOTHER PWDWARNTIME
        // REGISTRY RLOGIN SU TPATH UMASK UNSUCCESS_LOGIN_CNT USER_TYPE
        assertEquals(List.of(
            "root,0,1,0,null,null,null,1,3,13,null,null,null,null,null,null,null,null,"
                + "files,0,1,,022,3,0",
            "default,0,0,0,null,null,null,1,3,13,null,null,null,null,null,null,null,null,"
                + ",0,1,,,null,0",
            "ldapfile,1,0,0," + expires + ",null,null,1,3,13,null,null,null,null,null,8,null,"
                + "null,,0,1,,,5,0"),
            sortedLike(rows(messages[0]), "root", "default", "ldapfile"));
    }

    /** Rows in the order of the given user names: Hashtable order is not fixed. */
    private static List<String> sortedLike(List<String> rows, String... users) {
        // Matching on the name plus a comma keeps "root" from also picking "rootx". Rows of users
        // not listed are dropped.
        List<String> sorted = new ArrayList<String>();
        for (String user : users) {
            for (String row : rows) {
                if (row.startsWith(user + ",")) {
                    sorted.add(row);
                }
            }
        }
        return sorted;
    }

    @Test
    public void listAttributesGiveOneRowPerItem() {
        Message[] messages = run();
        // "system,,security" gives two rows, because the empty item between the commas yields
        // none.
        assertEquals(List.of("root,system,0", "root,security,0"), rows(messages[1]));
        // auth1 gives two rows, auth2 gives one, and root's SYSTEM row "compat or files" comes
        // from default as a single item. The 8 rows are root's 4, default's 2 and the 2 that
        // ldapfile inherits.
        assertEquals(List.of("root,SYSTEM,AUTH1,0", "root,token,AUTH1,0", "root,NONE,AUTH2,0",
            "root,compat or files,SYSTEM,0"), sortedLike(rows(messages[2]), "root"));
        assertEquals(8, rows(messages[2]).size());
        assertEquals(List.of("ldapfile,/usr/share/dict/words,0"), rows(messages[3]));
        assertEquals(List.of("ldapfile,!:0800-1700,0"), rows(messages[4]));
        assertEquals(List.of("root,system,0", "root,staff,0"), rows(messages[5]));
        assertEquals(List.of("ldapfile,chk1,0", "ldapfile,chk2,0"), rows(messages[6]));
        // root's own ttys list replaces the inherited one, while default's ALL reaches ldapfile.
        assertEquals(List.of("root,tty0,0", "root,pts/0,0", "default,ALL,0", "ldapfile,ALL,0"),
            sortedLike(rows(messages[7]), "root", "default", "ldapfile"));
    }

    @Test
    public void processLdapInfoAcceptsZeroOneTwoAndRefusesOneOnAix() {
        String refused = "HCVHC0030E An incorrect value {0} for parameter PROCESS_LDAP_INFO was "
            + "specified.";
        // No parameter, or 1 when os.name is not AIX, gives the three local rows. 7 and "two" are
        // refused.
        assertEquals(3, rows(run()[0]).size());
        assertEquals(3, rows(run("PROCESS_LDAP_INFO", "1")[0]).size());
        assertError(run("PROCESS_LDAP_INFO", "7"), "HCVHC0030E", refused.replace("{0}", "7"));
        assertError(run("PROCESS_LDAP_INFO", "two"), "HCVHC0030E",
            refused.replace("{0}", "two"));
        // On AIX, 0 is still accepted but 1 is refused.
        System.setProperty("os.name", "AIX");
        assertEquals(3, rows(run("PROCESS_LDAP_INFO", "0")[0]).size());
        assertError(run("PROCESS_LDAP_INFO", "1"), "HCVHC0030E", refused.replace("{0}", "1"));
    }

    @Test
    public void ldapUsersThatAreNotLocalGetRowsOrOverwriteTheirFileRows() throws Exception {
        InMemoryDirectoryServerConfig config =
            new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Without a schema the server stores these entries unchecked.
        config.setSchema(null);
        // Port 0 lets the system choose a free port, which getListenPort reads back below.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit",
            "ou: people");
        // ldaponly and nopass exist only in LDAP, while ldapfile and root are also local. nopass
        // (i = 3) gets no password or shadow attributes.
        String[] users = {"ldaponly", "ldapfile", "root", "nopass"};
        for (int i = 0; i < users.length; i++) {
            List<String> entry = new ArrayList<String>(List.of(
                "dn: uid=" + users[i] + ",ou=people,dc=example,dc=com",
                "objectClass: account", "objectClass: posixAccount",
                "objectClass: shadowAccount", "uid: " + users[i], "cn: " + users[i],
                "uidNumber: " + (2000 + i), "gidNumber: 100", "homeDirectory: /home/x"));
            if (i < 3) {
                entry.addAll(List.of("userPassword: {SSHA}x" + i, "shadowExpire: 20000",
                    "shadowMax: 90", "shadowMin: 1", "shadowWarning: 7"));
            }
            server.add(entry.toArray(new String[0]));
        }
        // A posixGroup entry, which the posixAccount filter must leave out.
        server.add("dn: cn=staff,dc=example,dc=com", "objectClass: posixGroup", "cn: staff",
            "gidNumber: 100");
        server.startListening();
        System.setProperty("os.name", "AIX");
        // JNDI takes the server and base DN from this property. restore clears it.
        System.setProperty("java.naming.provider.url",
            "ldap://127.0.0.1:" + server.getListenPort() + "/dc=example,dc=com");
        Message[] messages;
        try {
            messages = run("PROCESS_LDAP_INFO", "2");
        } finally {
            // Shut down before the assertions and before the last run, which then finds no server.
            server.shutDown(true);
        }
        // 20001 days after 1970, one day past the stored shadowExpire of 20000, shown in the
        // default time zone.
        String expires = new Timestamp(20001L * 86400000L).toString();
        List<String> rows = rows(messages[0]);
        // The three local rows plus ldaponly and nopass. root and ldapfile are not added a second
        // time.
        assertEquals(5, rows.size());
        assertTrue(rows.contains("ldaponly,0,null,null," + expires + ",null,null,null,null,"
            + "90,null,null,1,null,null,null,null,7,null,null,null,null,null,null,1"));
        // nopass, with no password data, is expected locked with every other column null, so its
        // -1 shadow numbers show as null.
        assertTrue(rows.contains("nopass,1,null,null,null,null,null,null,null,"
            + "null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,1"));
        // Overwritten in place: ACCOUNT_LOCKED, EXPIRES, MAXAGE, MINAGE, PWDWARNTIME and
        // USER_TYPE from LDAP, the rest from the file.
        assertEquals("ldapfile,0,0,0," + expires + ",null,null,1,3,90,null,null,1,null,null,8,"
            + "null,7,,0,1,,,5,1", sortedLike(rows, "ldapfile").get(0));
        // root's USER_TYPE stays 0, unlike ldapfile's 1.
        assertEquals(Integer.valueOf(0), userRow(messages, "root")[24]);

        // With no server listening, the local rows still come back.
        assertEquals(3, rows(run("PROCESS_LDAP_INFO", "2")[0]).size());
    }

    @Test
    public void missingFilesWarnAndBadValuesOrUnreadableFilesReturnErrors() throws Exception {
        List<String> logged = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getLevel() + " " + record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // The handler is attached under SecUserV2's class name, the name that Logger uses.
        Logger.getLogger(SecUserV2.class.getName()).addHandler(handler);
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The test expects the entry line and row counts on standard output, which Logger prints
        // only while echoing is on.
        System.setOut(new PrintStream(captured, true));
        try {
            Files.delete(LASTLOG_FILE);
            Message[] messages = run();
            // Without lastlog the count is null and a warning is logged, not an error.
            assertNull(userRow(messages, "root")[23]);
            assertTrue(logged.contains(
                "WARNING HCVHC0011W File /etc/security/lastlog does not exist."));

            Files.delete(USER_FILE);
            messages = run();
            for (Message message : messages) {
                // Without the user file, each table holds only its header row.
                assertEquals(1, message.getDataVector().size());
            }
            assertTrue(logged.contains(
                "WARNING HCVHC0011W File /etc/security/user does not exist."));
        } finally {
            System.setOut(stdout);
            Logger.getLogger(SecUserV2.class.getName()).removeHandler(handler);
        }
        String out = captured.toString("UTF-8");
        // "{}" is the empty Hashtable that run() builds when given no arguments.
        assertTrue(out.contains("Collector aix.any.SecUserV2, release 6, parameters {}"));
        assertTrue(out.contains("AIX_SEC_USER_V2: 0 rows"));

        String unhandled = "HCVHC0000E The aix.any.SecUserV2 collector encountered an exception "
            + "in the internalExecute() method. The following exception was not handled: ";
        // An expires value not in MMddHHmmyy form escapes as an unhandled ParseException, so every
        // table reports the error rather than just that user's row.
        write(USER_FILE, USERS.replace("expires = 0131120030", "expires = never"));
        assertError(run(), "HCVHC0000E", unhandled + "java.text.ParseException.");
        write(USER_FILE, USERS.replace("minlen = 8", "minlen = eight"));
        assertError(run(), "HCVHC0000E", unhandled + "java.lang.NumberFormatException.");
        write(USER_FILE, USERS);
        // A non-numeric login count in lastlog also ends the whole run.
        write(LASTLOG_FILE, "root:\n\tunsuccessful_login_count = many\n");
        assertError(run(), "HCVHC0000E", unhandled + "java.lang.NumberFormatException.");

        Files.delete(USER_FILE);
        // A directory at the path exists but cannot be opened as a file, so this gives HCVHC0001E
        // rather than the missing-file warning.
        Files.createDirectory(USER_FILE);
        assertError(run(), "HCVHC0001E",
            "HCVHC0001E An error occurred opening the file /etc/security/user");
    }
}
