package unix.utils.credentials;

/**
 * A user's password data as shadow attributes give it. Each shadow value is -1 where unset.
 */
public class Password {
    private final boolean empty;
    /**
     * For example, shadowExpire 20000 means 20000 days after 1970-01-01. A value of -1 marks an
     * entry without the attribute.
     */
    private final int shadowExpire;
    private final int shadowMax;
    private final int shadowMin;
    private final int shadowWarning;

    /**
     * @param password the password or its hash; null or "" when the account has none.
     * @param shadowExpire the day the account expires, in days since 1970-01-01.
     * @param shadowMax the most days a password stays valid.
     * @param shadowMin the fewest days between password changes.
     * @param shadowWarning the days of warning before a password expires.
     */
    public Password(String password, int shadowExpire, int shadowMax, int shadowMin,
        int shadowWarning) {
        // Only whether a password exists is kept; the password text itself is never stored.
        this.empty = password == null || password.length() == 0;
        this.shadowExpire = shadowExpire;
        this.shadowMax = shadowMax;
        this.shadowMin = shadowMin;
        this.shadowWarning = shadowWarning;
    }

    public boolean isEmpty() {
        return empty;
    }

    public int getShadowExpire() {
        return shadowExpire;
    }

    public int getShadowMax() {
        return shadowMax;
    }

    public int getShadowMin() {
        return shadowMin;
    }

    public int getShadowWarning() {
        return shadowWarning;
    }
}
