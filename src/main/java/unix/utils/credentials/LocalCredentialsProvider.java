/*
 * Lists local account names by reading /etc/passwd line by line and keeping the text before each
 * line's first colon. Both flags of retrieveUsers leave the result unchanged, and a new Logger is
 * made on each call. A read failure is passed to the collector's stackTrace and then rethrown as
 * HCVHC0002E naming the file.
 */
package unix.utils.credentials;

import any.common.CollectorException;
import any.common.Logger;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The local user accounts: one User for each entry of /etc/passwd, by name only, as no caller
 * reads local password data.
 */
public class LocalCredentialsProvider implements CredentialsProvider {
    private static final String PASSWD_FILE = "/etc/passwd";

    private final CollectorV2 collector;
    private final boolean verbose;

    /**
     * @param verbose whether each user read is logged at debug level.
     */
    public LocalCredentialsProvider(CollectorV2 collector, boolean verbose) {
        this.collector = collector;
        this.verbose = verbose;
    }

    public List retrieveUsers(boolean fromCache, boolean allUsers) throws CollectorException {
        List users = new ArrayList();
        Logger log = new Logger(collector);
        // try-with-resources closes the file even when readLine throws. A missing file raises
        // FileNotFoundException, which is an IOException, so it also ends in HCVHC0002E.
        try (BufferedReader reader = new BufferedReader(new FileReader(PASSWD_FILE))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // name:password:uid:gid:gecos:home:shell
                int colon = line.indexOf(':');
                // colon > 0 skips lines without a colon (-1) and lines that start with one, which
                // would give an empty name. For "root:x:0:0::/root:/bin/sh" the name is "root".
                if (colon > 0) {
                    // Password stays null, so callers get no shadow data for local users.
                    users.add(new User(line.substring(0, colon), null));
                    if (verbose) {
                        log.debug("Local user " + line.substring(0, colon));
                    }
                }
            }
        } catch (IOException e) {
            // Recorded before the throw, as the CollectorException carries only the file name and
            // not the cause.
            collector.stackTrace(e, this, "retrieveUsers");
            throw new CollectorException("HCVHC0002E", CollectorException.COMMON_MESSAGE_CATALOG,
                "An error occurred reading the file {0}", new Object[] { PASSWD_FILE });
        }
        return users;
    }
}
