package unix.utils.credentials;

import any.common.CollectorException;

import java.util.List;

/**
 * A source of user accounts.
 */
public interface CredentialsProvider {
    /**
     * Reads every user account of the source afresh. SecUserV2 asks the LDAP source for all its
     * users with (false, true), and the local one with (false, false); the providers here return
     * every account either way and keep no earlier read.
     *
     * @param fromCache whether an earlier read may be answered again.
     * @param allUsers whether every account is asked for.
     * @return a List of User.
     * @throws CollectorException when the source cannot be read.
     */
    List retrieveUsers(boolean fromCache, boolean allUsers) throws CollectorException;
}
