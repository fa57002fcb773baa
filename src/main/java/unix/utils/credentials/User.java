package unix.utils.credentials;

/**
 * A user account. Two users are equal when their names are.
 */
public class User {
    private final String userName;
    private final Password password;

    /**
     * @param password the account's password data, or null where the source gives names only.
     */
    public User(String userName, Password password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public Password getPassword() {
        return password;
    }

    public boolean equals(Object other) {
        // The password is ignored, so an LDAP account and a local one with the same name are
        // equal. userName must not be null here or in hashCode.
        return other instanceof User && userName.equals(((User) other).userName);
    }

    public int hashCode() {
        return userName.hashCode();
    }
}
