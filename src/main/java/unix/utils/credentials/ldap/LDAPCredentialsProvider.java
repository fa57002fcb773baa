/*
 * Searches an LDAP server through JNDI for every posixAccount entry at any depth below the
 * provider URL's base DN. Each entry becomes a User holding a Password built from its shadow
 * attributes. retrieveUsers opens one context per call, asks only for the attributes it reads, and
 * closes the context in a finally block. value and number turn single attributes into text or
 * numbers, giving null or -1 when an attribute is absent. A NamingException from connecting,
 * searching or reading goes to the collector's stackTrace and is rethrown as HCVHC0004E, so no
 * partial list is returned.
 */
package unix.utils.credentials.ldap;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import unix.utils.credentials.CredentialsProvider;
import unix.utils.credentials.Password;
import unix.utils.credentials.User;

/**
 * The user accounts of an LDAP server: each posixAccount entry below the base DN, with its
 * shadow attributes. The server and base DN come from JNDI's java.naming.provider.url (for
 * example -Djava.naming.provider.url=ldap://127.0.0.1:1389/dc=example,dc=com).
 */
public class LDAPCredentialsProvider implements CredentialsProvider {
    /**
     * uid names the User, userPassword only decides Password.isEmpty, and the four shadow
     * attributes become Password's numbers.
     */
    private static final String[] ATTRIBUTES = {
        "uid", "userPassword", "shadowExpire", "shadowMax", "shadowMin", "shadowWarning"
    };

    private final CollectorV2 collector;

    public LDAPCredentialsProvider(CollectorV2 collector) {
        this.collector = collector;
    }

    public List retrieveUsers(boolean fromCache, boolean allUsers) throws CollectorException {
        Hashtable env = new Hashtable();
        // JNDI adds java.naming.provider.url from the system properties.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        List users = new ArrayList();
        try {
            // Connects here. An unreachable server throws a NamingException, which is caught
            // below, so the caller gets HCVHC0004E.
            DirContext context = new InitialDirContext(env);
            try {
                SearchControls controls = new SearchControls();
                // Subtree scope reaches entries below the base at any depth, such as
                // uid=...,ou=people.
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                controls.setReturningAttributes(ATTRIBUTES);
                NamingEnumeration results =
                    context.search("", "(objectClass=posixAccount)", controls);
                while (results.hasMore()) {
                    Attributes attributes = ((SearchResult) results.next()).getAttributes();
                    // Every LDAP user gets a non-null Password. An entry with no userPassword and
                    // no shadow attributes gives isEmpty true and -1 for all four numbers.
                    users.add(new User(value(attributes, "uid"),
                        new Password(value(attributes, "userPassword"),
                            number(attributes, "shadowExpire"), number(attributes, "shadowMax"),
                            number(attributes, "shadowMin"),
                            number(attributes, "shadowWarning"))));
                }
            } finally {
                // In finally, so a failed search still closes the connection. A NamingException
                // from close itself also reaches the outer catch.
                context.close();
            }
        } catch (NamingException e) {
            collector.stackTrace(e, this, "retrieveUsers");
            throw new CollectorException("HCVHC0004E", CollectorException.COMMON_MESSAGE_CATALOG,
                "An Error occured when contacting LDAP server.", null);
        }
        return users;
    }

    /**
     * @return the attribute's first value as text, or null when the entry lacks it.
     */
    private static String value(Attributes attributes, String name) throws NamingException {
        Attribute attribute = attributes.get(name);
        Object value = (attribute == null) ? null : attribute.get();
        // JNDI gives userPassword as bytes.
        if (value instanceof byte[]) {
            // Decoded as UTF-8 text. Password only checks whether the result is empty.
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return (value == null) ? null : value.toString();
    }

    /**
     * @return the attribute's value as a number, or -1 when the entry lacks it.
     */
    private static int number(Attributes attributes, String name) throws NamingException {
        String value = value(attributes, name);
        // trim allows spaces around the digits, so shadowMax "90" gives 90 and an absent shadowMin
        // gives -1. Text that is still not a whole number throws NumberFormatException, which is
        // not a NamingException and so is not caught in retrieveUsers.
        return (value == null) ? -1 : Integer.parseInt(value.trim());
    }
}
