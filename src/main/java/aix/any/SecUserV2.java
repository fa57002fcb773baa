/*
 * Collects AIX user security settings into eight tables of rows. It first reads
 * /etc/security/lastlog for each stanza's unsuccessful login count, then parses the stanzas of
 * /etc/security/user into per-user attribute tables and fills gaps from the default stanza. Each
 * user then becomes one main row plus one row per item of its list-valued attributes. When
 * PROCESS_LDAP_INFO is 2 on AIX, LDAP users not in the local provider's list are added to the main
 * table or merged into an existing row, using password values only. executeV2 is the entry point
 * and calls internalExecute, which calls prepareParameters first so processLDAPInfo is set before
 * the LDAP step reads it. TABLENAME and TABLE_DEFINITION are parallel arrays, and their index also
 * selects the Message each row goes into.
 */
package aix.any;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.Logger;
import any.common.ParameterParser;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import unix.utils.credentials.CredentialsProvider;
import unix.utils.credentials.LocalCredentialsProvider;
import unix.utils.credentials.Password;
import unix.utils.credentials.User;
import unix.utils.credentials.ldap.LDAPCredentialsProvider;

/**
 * This class is the collector used to gather user information on an AIX system. 
 * <p>
 * Information is obtained by parsing the <code>/etc/security/user</code> file with Java.
 * The separator used in the file is <code>=</code>.  The unsuccessful login count is read
 * from <code>/etc/security/lastlog</code>.
 * <p>
 * Because the LDAP attributes are not stored in the file specified, LDAP 
 * users are obtained via <code>LDAPCredentialsProvider</code>.  Only password related
 * attributes are collected for LDAP users.  All attributes for local users will 
 * be collected.
 */
public class SecUserV2 extends CollectorV2 {
    private static final int RELEASE = 6;
    
    /**
     * Table names in the order used throughout: index i here names table i in TABLE_DEFINITION and
     * message i in internalExecute. Index 0 is the main user table, and tables 1 to 7 hold one row
     * per list item of a user attribute.
     */
    private static final String [] TABLENAME = {
        "AIX_SEC_USER_V2", 
        "AIX_USER_ADMGROUPS_V2", 
        "AIX_USER_AUTHMETH_V2", 
        "AIX_USER_DICTLIST_V2",
        "AIX_USER_LOGINTIME_V2", 
        "AIX_USER_SUGRPS_V2", 
        "AIX_USER_PWDCHCK_V2",
        "AIX_USER_TTYS_V2"
    };
    
    private static final String DESCRIPTION = 
        "Description: Collects user information from the /etc/security/user and " +
        "/etc/security/lastlog files.";
    
    private static final String[] COMPATIBLE_OS = {"AIX"};
    
    /**
     * SMALLINT flag values for the yes/no columns. Any attribute value other than a
     * case-insensitive true becomes FALSE, including the empty string used when neither the stanza
     * nor default sets the attribute.
     */
    private static final short TRUE = 1;
    private static final short FALSE = 0;
    /**
     * USER_TYPE column values: 0 marks a row built from /etc/security/user, and 1 marks a row
     * built from LDAP data or overwritten with it.
     */
    private static final Integer IS_LOCAL_USER = new Integer(0);
    private static final Integer IS_LDAP_USER = new Integer(1);
    private static final String EXECUTE_METHOD_NAME = "executeV2()";
    /**
     * Catalog name passed with every logged message and every CollectorException raised by this
     * collector.
     */
    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
    
    // Parameter processLDAPInfo can have the following values.
    // 0 = don't process LDAP info.
    // 2 = process LDAP info in addition to info contained in /etc/ files.
    // 1 is rejected on AIX.
    private Integer processLDAPInfo = new Integer(0);
    private Logger log = new Logger(this);
    
    /**
     * Each column in a table corresponds to an entry in this list.  For each entry in the list,
     * the order of each column within a table must be specified.
     */
    private static final CollectorV2.CollectorTable.Column[][] TABLE_DEFINITION={ 
        // AIX_SEC_USER table.
        { new CollectorV2.CollectorTable.Column("USER_NAME",        java.sql.Types.VARCHAR, 100),
          new CollectorV2.CollectorTable.Column("ACCOUNT_LOCKED",   java.sql.Types.SMALLINT, 0),
          new CollectorV2.CollectorTable.Column("ADMIN",            java.sql.Types.SMALLINT, 0),
          new CollectorV2.CollectorTable.Column("DAEMON",           java.sql.Types.SMALLINT, 0),
          new CollectorV2.CollectorTable.Column("EXPIRES",          java.sql.Types.TIMESTAMP, 0),
          new CollectorV2.CollectorTable.Column("HISTEXPIRE",       java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("HISTSIZE",         java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("LOGIN",            java.sql.Types.SMALLINT, 0),
          new CollectorV2.CollectorTable.Column("LOGINRETRIES",     java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("MAXAGE",           java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("MAXEXPIRED",       java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("MAXREPEATS",       java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("MINAGE",           java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("MINALPHA",         java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("MINDIFF",          java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("MINLEN",           java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("MINOTHER",         java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("PWDWARNTIME",      java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("REGISTRY",         java.sql.Types.VARCHAR, 50),
          new CollectorV2.CollectorTable.Column("RLOGIN",           java.sql.Types.SMALLINT, 0),
          new CollectorV2.CollectorTable.Column("SU",               java.sql.Types.SMALLINT, 0),
          new CollectorV2.CollectorTable.Column("TPATH",            java.sql.Types.VARCHAR, 10),
          new CollectorV2.CollectorTable.Column("UMASK",            java.sql.Types.VARCHAR, 5),
          new CollectorV2.CollectorTable.Column("UNSUCCESS_LOGIN_CNT",  java.sql.Types.INTEGER, 0),
          new CollectorV2.CollectorTable.Column("USER_TYPE",        java.sql.Types.SMALLINT, 0)},
        // AIX_USER_ADMGROUPS table
        { new CollectorV2.CollectorTable.Column("USER_NAME",        java.sql.Types.VARCHAR, 100),
          new CollectorV2.CollectorTable.Column("ADMGROUP",         java.sql.Types.VARCHAR, 20),
          new CollectorV2.CollectorTable.Column("USER_TYPE",        java.sql.Types.SMALLINT, 0)},  
        // AIX_USER_AUTHMETH table
        { new CollectorV2.CollectorTable.Column("USER_NAME",        java.sql.Types.VARCHAR, 100),
          new CollectorV2.CollectorTable.Column("AUTH_METHOD",      java.sql.Types.VARCHAR, 100),
          new CollectorV2.CollectorTable.Column("AUTH_TYPE",        java.sql.Types.VARCHAR, 10),
          new CollectorV2.CollectorTable.Column("USER_TYPE",        java.sql.Types.SMALLINT, 0)},
        // AIX_USER_DICTLIST table
        { new CollectorV2.CollectorTable.Column("USER_NAME",        java.sql.Types.VARCHAR, 100),
          new CollectorV2.CollectorTable.Column("PASSWORD_DICTIONARY", java.sql.Types.VARCHAR, 100),
          new CollectorV2.CollectorTable.Column("USER_TYPE",        java.sql.Types.SMALLINT, 0)},
        // AIX_USER_LOGINTIME table
        { new CollectorV2.CollectorTable.Column("USER_NAME",        java.sql.Types.VARCHAR, 100),
          new CollectorV2.CollectorTable.Column("LOGIN_TIME",       java.sql.Types.VARCHAR, 100),
          new CollectorV2.CollectorTable.Column("USER_TYPE",        java.sql.Types.SMALLINT, 0)},
        // AIX_USER_SUGRPS
        { new CollectorV2.CollectorTable.Column("USER_NAME",        java.sql.Types.VARCHAR, 100),
          new CollectorV2.CollectorTable.Column("SUGROUP",          java.sql.Types.VARCHAR, 200),
          new CollectorV2.CollectorTable.Column("USER_TYPE",        java.sql.Types.SMALLINT, 0)},
        // AIX_USER_PWDCHCK
        { new CollectorV2.CollectorTable.Column("USER_NAME",        java.sql.Types.VARCHAR, 100),
          new CollectorV2.CollectorTable.Column("PWD_CHECK",        java.sql.Types.VARCHAR, 256),
          new CollectorV2.CollectorTable.Column("USER_TYPE",        java.sql.Types.SMALLINT, 0)},
        // AIX_USER_TTYS
        { new CollectorV2.CollectorTable.Column("USER_NAME",        java.sql.Types.VARCHAR, 100),
          new CollectorV2.CollectorTable.Column("TTY",              java.sql.Types.VARCHAR, 20),
          new CollectorV2.CollectorTable.Column("USER_TYPE",        java.sql.Types.SMALLINT, 0)}
    };
    
    /**
     * OS user info file for AIX
     */
    private static final String filename = "/etc/security/user";
    
    /**************************************************************************
     * 
     *  Names of collector parameters.
     * 
     *************************************************************************/
    private static final String PARAM_PROCESS_LDAP_INFO = "PROCESS_LDAP_INFO";
    /**
     * Parameter names returned by getParameters; prepareParameters parses this same single name.
     */
    private static final String[] PARAMETERS = {PARAM_PROCESS_LDAP_INFO};

    public String[] getCompatibleOS() {
        return COMPATIBLE_OS;
    }
    
    public int getReleaseNumber() {
        return RELEASE;
    }
    
    public String getDescription() {
        return DESCRIPTION;
    }
    
    /**
     * Builds a new Vector on each call, so a caller that changes it does not alter PARAMETERS.
     */
    public Vector getParameters() {
        Vector answer = new Vector();
        answer.addAll(Arrays.asList(PARAMETERS));
        return answer;
    }
    
    /**
     * Define collector tables
     * One CollectorTable object is created corresponding to each table defined.  It
     * contains the column objects that describe some attributes of the column.
     */
    public CollectorV2.CollectorTable[] getTables() {
        // Builds new table objects on each call. internalExecute calls this again and reads each
        // table's column list to size its rows and to write the header row, so column order here
        // fixes every row index used later.
        CollectorV2.CollectorTable[] table = 
            new CollectorV2.CollectorTable[TABLENAME.length];
        int i;
        int j;
        for (i= 0; i < TABLENAME.length; i++) {
            table[i] = new CollectorV2.CollectorTable(TABLENAME[i]);
            
            for (j = 0; j < TABLE_DEFINITION[i].length; j++) {
                table[i].addColumn(TABLE_DEFINITION[i][j]);
            }
        }
        return table;
    }
    
    /**
     * Executes the collector method.
     */ 
    public  Message[] executeV2() {
        log.setAppendToStdout(true);
        log.logCollectorEntryInformation();
        
        Message[] result = null;
        try {           
            // Failures become error messages instead of propagating. A CollectorException supplies
            // its own messages, and any other exception is wrapped. Both catch blocks return
            // early, so logResultMessages runs only on success.
            result = internalExecute();
        } catch (CollectorException collectEx) {
            stackTrace(collectEx, this, "executeV2");
            result = collectEx.getErrorMessages(this);
            return  result;
        } catch (Exception exception) {
            log.error("Unexpected exception: " + exception.getMessage());
            stackTrace(exception, this, "exectureV2");
            result = CollectorException.createErrorMessagesFromException(this, exception);
            return result;
        }        
        log.logResultMessages(result);
        return  result;
    }

    /**
     * Contains the logic for the collector, i.e. the actual collection of data.
     * @return Message[] result set of messages.
     * @throws CollectorException
     */
    public Message[] internalExecute() throws CollectorException {
        // One slot per attribute key, filled again for each user by the loop below. With a length
        // of 31, that loop reads keys 0 to 30, ending at UMASK, and the unsuccessful login count
        // column is taken from lastLoginValues instead. Slot positions must stay aligned with
        // keys, because the row code addresses them by fixed offsets.
        Object[] contents = new Object[31];
        BufferedReader userReader = null;
        
        // Get collector parameters.
        prepareParameters();
        
        final File file = new File(filename);
        final File lastlogFile;
        // attributesByUser maps a stanza name to its Hashtable of uppercased keys. attributes is
        // the stanza being read, and user is its name. user stays empty until the first header, so
        // key lines before any header are dropped.
        Hashtable attributesByUser = new Hashtable();
        Hashtable attributes = new Hashtable();
        String user = "";
        
        // Parses the EXPIRES attribute. For example, 1231235930 reads as month 12, day 31, 23:59,
        // two-digit year 30, with the century chosen by SimpleDateFormat's rule for two-digit
        // years.
        DateFormat format = new SimpleDateFormat("MMddHHmmyy");
        
        // Uppercased attribute names from the user file. Position k fills contents[k], so
        // inserting or reordering a name shifts every offset used to build the rows below.
        String[] keys = {
            "ACCOUNT_LOCKED",
            "ADMIN",
            "ADMGROUPS",
            "AUTH1",
            "AUTH2",
            "SYSTEM",
            "DAEMON",
            "DICTIONLIST",
            "EXPIRES",
            "HISTEXPIRE",
            "HISTSIZE",
            "LOGIN",
            "LOGINTIMES",
            "LOGINRETRIES",
            "MAXAGE",
            "MAXEXPIRED",
            "MAXREPEATS",
            "MINAGE",
            "MINALPHA",
            "MINDIFF",
            "MINLEN",
            "MINOTHER",
            "PWDCHECKS",
            "PWDWARNTIME",
            "REGISTRY",
            "RLOGIN",
            "SU",
            "SUGROUPS",
            "TPATH",
            "TTYS",
            "UMASK", 
            "UNSUCESS_LOGIN_CNT"
        };
        
        String LASTLOG_FILE = "/etc/security/lastlog";
        lastlogFile = new File(LASTLOG_FILE);
        // Maps a lastlog stanza name to its unsuccessful login count as a string. That string is
        // later turned into an Integer for column 23 of the main row.
        Hashtable lastLoginValues = new Hashtable();
        this.entry(this, EXECUTE_METHOD_NAME);     
        
        /* Read unsuccessful_login_count lastlog file */
        if (lastlogFile.exists()) {
            try {   
                String lastLoginUser = "";
                String lastLoginCount = "";
                // If opening the file fails, the outer catch reports HCVHC0001E. If reading a line
                // fails, the inner catch reports HCVHC0002E. The finally block closes the reader
                // in both the normal and the failing path.
                final BufferedReader reader = new BufferedReader(new FileReader(lastlogFile));
                try {
                    String tmpLine;
                    while((tmpLine=reader.readLine())!=null) {                  
                        // eliminate leading and trailing white space
                        tmpLine = tmpLine.trim();
                        
                        // skip blank lines or comment lines
                        if ((tmpLine.length() == 0) || tmpLine.startsWith("*")) {
                            continue;
                        }
                        
                        // We know this is the start of a new section.  ie. root:
                        if (tmpLine.charAt(tmpLine.length() - 1) == ':' && 
                            tmpLine.indexOf('=') < 0) {
                            // we have a previous user
                            if (lastLoginUser.length() > 0 && lastLoginCount.length() == 0) {
                                // A name still held when the next header arrives means that stanza
                                // had no unsuccessful_login_count line, so it is recorded as 0.
                                // The final stanza has no following header, so if it lacks the key
                                // it gets no entry.
                                lastLoginValues.put(lastLoginUser,"0");
                                lastLoginCount = "";
                            }
                            // Header text minus the trailing colon, so root: gives root.
                            lastLoginUser = tmpLine.substring(0, tmpLine.length() - 1);
                            continue;
                        }
                        
                        // if there is a value
                        if (tmpLine.indexOf('=') >= 0 && 
                            lastLoginUser.length() != 0) {
                            
                        // check to see if it is unsuccessful_login_count
                            String key = (tmpLine.substring(0, tmpLine.indexOf('=')
                                )).trim();
                            
                            // Example: a stanza root: with unsuccessful_login_count = 3 stores
                            // root -> 3. An empty value after the = stores root -> 0.
                            if (key.equals("unsuccessful_login_count")) {
                                String value = (tmpLine.substring(tmpLine.indexOf('=') + 1
                                    )).trim();
                                if (lastLoginUser.length() > 0 && value.length() > 0) {
                                    lastLoginValues.put(lastLoginUser,value);
                                } else if (lastLoginUser.length() > 0) { 
                                    lastLoginValues.put(lastLoginUser,"0");
                                }
                                // Clearing the name ends the stanza once its count is stored.
                                // Later lines of that stanza are then ignored, and the next header
                                // does not overwrite the count with 0.
                                lastLoginUser = ""; 
                                lastLoginCount = ""; 
                            }
                        }
                    }
                }
                catch(IOException e) {
                    this.stackTrace(e, this, EXECUTE_METHOD_NAME);
                    throw new CollectorException("HCVHC0002E", COMMON_MESSAGE_CATALOG, 
                        "An error occurred reading the file {0}", new Object[] { LASTLOG_FILE });
                }
                finally {
                    reader.close();
                }
            }
            catch(CollectorException e) {
                // Rethrown unchanged so the read error from the inner catch is not rewrapped as an
                // open error by the catch below.
                throw e;
            }
            catch(Exception e) {
                this.stackTrace(e, this, EXECUTE_METHOD_NAME);
                throw new CollectorException("HCVHC0001E", COMMON_MESSAGE_CATALOG, 
                    "An error occurred opening the file {0}", new Object[] { LASTLOG_FILE });
            } 
        } else {
            // A missing lastlog file only logs warning HCVHC0011W. Every user's
            // UNSUCCESS_LOGIN_CNT then stays null.
            this.logMessage("HCVHC0011W", COMMON_MESSAGE_CATALOG, "File {0} does not exist.",
                new Object[] { LASTLOG_FILE });
        }               
        // Set up tables
        CollectorTable[] tables = this.getTables();
        
        // metadata[i] holds table i's column list, and its size fixes the length of every row
        // array built for that table.
        Vector[] metadata = new Vector[TABLENAME.length]; 
        Message[] messages = new Message[TABLENAME.length];
        
        int i;
        int j;
        
        // There will be a message for each of this collector's tables.
        for (i = 0; i < TABLENAME.length; i++) {
            messages[i] = new Message(TABLENAME[i]);
        }
        
        // Get table meta data.
        for(i = 0; i < TABLENAME.length; i++) {
            metadata[i] = tables[i].getColumns();
            String[] columnNames = new String[metadata[i].size()];
            
            for (j = 0; j < metadata[i].size(); j++) {
                columnNames[j] = ((CollectorV2.CollectorTable.Column)metadata[i].elementAt(j)).
                    getName();
            }
            
            // This column-name row stays at index 0 of every data vector. Any code that scans
            // messages[0] for user names also visits it, and its first entry is USER_NAME.
            messages[i].getDataVector().addElement( columnNames );
        }
        
        // Check for the existence of the user file.  If the file does not exist, then 
        // log a warning.
        if (!file.exists()) {
            // Without the user file, the header-only messages are returned at once. This skips the
            // parameter check and the LDAP lookup as well.
            this.logMessage("HCVHC0011W", COMMON_MESSAGE_CATALOG, "File {0} does not exist.", 
                new Object[] { filename });
            return messages;
        }
        
        // Read user file.
        try {
            String tmpLine;
            try {
                // An open failure becomes HCVHC0001E here. The CollectorException catch lower down
                // passes it on unchanged.
                userReader = new BufferedReader(new FileReader(file));
            } catch (Exception e) {
                this.stackTrace(e, this, EXECUTE_METHOD_NAME);
                throw new CollectorException("HCVHC0001E", COMMON_MESSAGE_CATALOG,
                    "An error occurred opening the file {0}", 
					new Object[] { filename, e.getMessage() });
            }
            // Read the file line by line.
            while((tmpLine=userReader.readLine())!=null) {
                
                // eliminate leading and trailing white space
                tmpLine = tmpLine.trim();
                
                // skip blank lines or comment lines
                if ((tmpLine.length() == 0) || tmpLine.startsWith("*")) {
                    continue;
                }                
                
                // We know this is the start of a new section.  ie. root:
                if (tmpLine.charAt(tmpLine.length() - 1) == ':' && 
                        tmpLine.indexOf('=') < 0) {
                    // We have a previous user to store the attributes for.
                    if (user.length() > 0) {
                        // Stores the finished stanza under its name. A repeated stanza name
                        // replaces the earlier stanza's table.
                        attributesByUser.put(user, attributes);
                    }
                    
                    // The header line then falls through to the value test below, which skips it
                    // because it contains no =.
                    user = tmpLine.substring(0, tmpLine.length() - 1);
                    
                    // Create a new hashtable for the new user attributes.
                    attributes = new Hashtable();
                }
                
                // if there is a value
                if (tmpLine.indexOf('=') >= 0 && user.length() != 0) {
                    // The line is split at the first = only, so a value may itself contain =. Keys
                    // are uppercased, so maxage = 8 is stored as MAXAGE -> 8 to match the names in
                    // keys. A key repeated within one stanza keeps its last value.
                    String key = (tmpLine.substring(0, tmpLine.indexOf('=')
                        )).trim();
                    String value = (tmpLine.substring(tmpLine.indexOf('=') + 1
                        )).trim();
                    
                    // store the key-value pair.
                    attributes.put(key.toUpperCase(),value);
                }
            }
            
            // Stores the final stanza, which has no following header to trigger the save.
            if (user.length() > 0) {
                attributesByUser.put(user, attributes);
            }
            
            // Attributes of the 'default' stanza, used where a user has no value
            Hashtable defaultAttrs = (Hashtable) attributesByUser.get("default");
            
            // Enumerates every stanza, including default itself, which therefore also produces
            // rows. Hashtable order is unspecified, so rows do not follow the order of the file.
            Enumeration en = attributesByUser.keys();
            while(en.hasMoreElements()) {
                // Get the next user
                String tmpUser = (String)en.nextElement();
                
                // Get the user's attributes.
                attributes = (Hashtable)attributesByUser.get(tmpUser);
                
                // Add the default values, where needed
                //Populate data
                for (i = 0; i < contents.length; ++i) {
                    // A key missing from the user's stanza takes the default stanza's value, or
                    // the empty string if default lacks it too. After this loop every slot holds a
                    // String. For example, a user without maxage gets 0 when the default stanza
                    // has maxage = 0.
                    contents[i] = attributes.get(keys[i]);
                    if(contents[i] == null) {
                        if(defaultAttrs.containsKey(keys[i])) {
                            contents[i] = defaultAttrs.get(keys[i]);
                        } else { 
                            contents[i] = "";
                        }
                    }
                }
                
                // add data to AIX_USER
                Object[] aixUserData = new Object[metadata[0].size()];
                        
                j = 0;
                // j walks the row while contents is addressed as j plus a fixed offset. After this
                // line j is 1, so contents[0], ACCOUNT_LOCKED, goes to column 1.
                aixUserData[j++] = tmpUser;
                if(contents[j-1] != null) {
                    if (contents[j-1].toString().compareToIgnoreCase(
                        "true") == 0) {
                            aixUserData[j  ] = new Short(TRUE);
                    } else {
                            aixUserData[j]= new Short(FALSE);
                    }
                }
                
                // With j at 2, contents[1], ADMIN, fills column 2. Below, contents[j+4] is
                // contents[6], DAEMON, for column 3, and contents[j+6] is contents[8], EXPIRES,
                // for column 4.
                j++;
                if (contents[j-1] != null) {
                    if (contents[j-1].toString().compareToIgnoreCase(
                        "true") == 0) {
                                aixUserData[j  ] = new Short(TRUE);
                    } else {
                                aixUserData[j]= new Short(FALSE);
                    }
                }
                if (contents[j + 4] != null) {
                    if (contents[j + 4].toString().compareToIgnoreCase(
                            "true") == 0) {
                	
                        aixUserData[j + 1] = new Short(TRUE);
                    }
                    else {
                        aixUserData[j + 1] = new Short(FALSE);
                    }
                }
                // An EXPIRES value of 0 or empty becomes null; any other value is parsed as
                // MMddHHmmyy. An unparsable value throws ParseException, which ends the whole run
                // as HCVHC0000E. The slot is overwritten with the resulting Timestamp or null.
                if (contents[j + 6] != null && ((String)contents[j + 6]).length() > 0 && 
                        !contents[j + 6].equals("0")) {                
                    // Date stored in MMddHHmmyy format
                    // Convert date to Timestamp
                    Date date = format.parse(contents[j + 6].toString());
                    contents[j + 6] = new Timestamp(date.getTime());
                } else {
                    // Value is 0 or empty length
                    contents[j + 6] = null;
                }
                
                aixUserData[j + 2] = contents[j + 6];
                // j becomes 3 here. contents[j+6] now means contents[9], HISTEXPIRE, for column 5,
                // and contents[j+7] means HISTSIZE for column 6.
                j++;
                // Numeric attributes map an empty value to null and otherwise go through new
                // Integer. A non-numeric value such as abc therefore throws NumberFormatException
                // and aborts the run as HCVHC0000E.
                aixUserData[j + 2] =(contents[ j +6].toString().trim().length() != 0 ? 
                    new Integer( contents[ j +6].toString() ) : null );       //histexpire
                
                aixUserData[j + 3] =(contents[ j +7].toString().trim().length() != 0 ? 
                    new Integer( contents[ j +7].toString() ) : null );       // histsize
                
                // contents[11], LOGIN, sets column 7. The numeric columns after it skip
                // contents[12], LOGINTIMES, which feeds the login time table instead.
                if (contents[j + 8] != null) {
                    if (contents[ j + 8].toString().compareToIgnoreCase("true")
                            == 0) {
                                aixUserData[ j + 4] = new Short(TRUE);
                    } else {
                                aixUserData[ j + 4] = new Short(FALSE);
                    }
                }
                
                // Columns 8 to 16 take contents 13 to 21 in the same order, so each offset is the
                // column number plus 2 while j is 3.
                aixUserData[j+5] =(contents[ j+10].toString().trim().length() != 0 ? 
                    new Integer( contents[ j+10].toString() ) : null );       // loginretries
                
                aixUserData[j+6] =(contents[ j+11].toString().trim().length() != 0 ? 
                    new Integer( contents[ j+11].toString() ) : null );       // maxage
                
                aixUserData[j+7] =(contents[ j+12].toString().trim().length() != 0 ? 
                    new Integer( contents[ j+12].toString() ) : null );       // maxexpired
                
                aixUserData[j+8] =(contents[ j+13].toString().trim().length() != 0 ? 
                    new Integer( contents[ j+13].toString() ) : null );       // maxrepeats
                
                aixUserData[j+9] =(contents[ j+14].toString().trim().length() != 0 ? 
                    new Integer( contents[ j+14].toString() ) : null );       // minage
                
                aixUserData[j+10]=(contents[j+15].toString().trim().length() != 0 ? 
                    new Integer( contents[ j+15].toString() ) : null );       // minalpha
                
                aixUserData[j+11]=(contents[j+16].toString().trim().length() != 0 ? 
                    new Integer( contents[ j+16].toString() ) : null );       // mindiff
                
                aixUserData[j+12]=(contents[j+17].toString().trim().length() != 0 ? 
                    new Integer( contents[ j+17].toString() ) : null );       // minlen
                
                aixUserData[j+13]=(contents[j+18].toString().trim().length() != 0 ? 
                    new Integer( contents[ j+18].toString() ) : null );       // minother
                
                // The offset jumps to 20 to skip contents[22], PWDCHECKS, so column 17 gets
                // contents[23], PWDWARNTIME.
                aixUserData[j+14]=(contents[j+20].toString().trim().length() != 0 ? 
                    new Integer( contents[ j+20].toString() ) : null );       // pwdwarntime
                
                // Column 18 keeps REGISTRY as text. It holds the empty string when neither the
                // stanza nor default sets it.
                aixUserData[j+15]=(contents[j+21] != null ?
                    contents[j+21].toString() : null);               // REGISTRY
                
                // contents[25], RLOGIN, sets column 19, and contents[26], SU, sets column 20 in
                // the block below.
                if (contents[j+22] != null) {
                    if ( contents[j+22].toString().compareToIgnoreCase("true")==0) {
                                aixUserData[j+16] = new Short(TRUE);
                    } else {
                                aixUserData[j+16] = new Short(FALSE);
                    }
                }
            
                if (contents[j+23] != null) {
                    if (contents[j+23].toString().compareToIgnoreCase(
                        "true") == 0) {
                            aixUserData[j+17] = new Short(TRUE);
                    } else {
                            aixUserData[j+17] = new Short(FALSE);
                    }
                }
            
                // Columns 21 and 22 take contents[28], TPATH, and contents[30], UMASK. They skip
                // contents[27], SUGROUPS, and contents[29], TTYS, which go to their own tables.
                aixUserData[j+18] = (contents[j+25] != null ? 
                    contents[j+25].toString() : null);              // TPATH
                aixUserData[j+19] = (contents[j+27] != null ?
                    contents[j+27].toString() : null);              // UMASK
                // The count is looked up by the exact stanza name, and a user absent from lastlog
                // keeps null. A non-numeric count throws here and ends the run as HCVHC0000E.
                Object collectedValue = lastLoginValues.get(tmpUser);
                if (collectedValue != null) {
                    aixUserData[j+20] = new Integer(collectedValue.toString()); // unsuccess_login_cnt
                }
                // Column 24 marks the row as local. The LDAP merge below may overwrite it with 1.
                aixUserData[j+21] = IS_LOCAL_USER;
            
                // all local users
                messages[0].getDataVector().addElement( aixUserData );
                
                // List attributes are comma separated, and each token becomes one row of user,
                // value and type. For example, admgroups = a,,b gives two rows, a and b, because
                // StringTokenizer skips empty tokens. An empty value gives no rows.
                StringTokenizer adminGroupsTokens = new StringTokenizer(contents[2
                    ].toString(), ",");
                while (adminGroupsTokens.hasMoreElements()) {
                    Object[] admingroupData = new Object[metadata[1].size()];
                    admingroupData[0] = tmpUser;             
                    admingroupData[1] = adminGroupsTokens.nextToken();
                    admingroupData[2] = IS_LOCAL_USER;
                    
                    messages[1].getDataVector().addElement(admingroupData);
                }
                
                StringTokenizer auth1Tokens = 
                    new StringTokenizer(contents[3].toString(), ",");
                StringTokenizer auth2Tokens = 
                    new StringTokenizer(contents[4].toString(), ",");
                StringTokenizer systemTokens = 
                    new StringTokenizer(contents[5].toString(), ",");
                // AUTH1, AUTH2 and SYSTEM tokens share one table and are told apart only by the
                // AUTH_TYPE text.
                while (auth1Tokens.hasMoreTokens()) {
                    Object[] authMethodData = new Object[metadata[2].size()];
                    authMethodData[0] = tmpUser;
                    authMethodData[1] = auth1Tokens.nextToken();
                    authMethodData[2] = "AUTH1";
                    authMethodData[3] = IS_LOCAL_USER;
                    messages[2].getDataVector().addElement(authMethodData);
                }
                while (auth2Tokens.hasMoreTokens()) {
                    Object[] authMethodData = new Object[metadata[2].size()];
                    authMethodData[0] = tmpUser;
                    authMethodData[1] = auth2Tokens.nextToken();
                    authMethodData[2] = "AUTH2";
                    authMethodData[3] = IS_LOCAL_USER;
                    messages[2].getDataVector().addElement(authMethodData);
                }
                while (systemTokens.hasMoreTokens()) {
                    Object[] authMethodData = new Object[metadata[2].size()];
                    authMethodData[0] = tmpUser;
                    authMethodData[1] = systemTokens.nextToken();
                    authMethodData[2] = "SYSTEM";
                    authMethodData[3] = IS_LOCAL_USER;
                    messages[2].getDataVector().addElement(authMethodData);
                }
        
                // contents[7] is DICTIONLIST; each of its tokens becomes one PASSWORD_DICTIONARY
                // row.
                StringTokenizer dictlistTokens = new StringTokenizer(contents[7
                    ].toString(), ",");
                while (dictlistTokens.hasMoreTokens()) {
                    Object[] dictlistData = new Object[metadata[3].size()];
                    dictlistData[0] = tmpUser;
                    dictlistData[1] = dictlistTokens.nextToken();
                    dictlistData[2] = IS_LOCAL_USER;
                    messages[3].getDataVector().addElement(dictlistData);
                }
                
                // LOGINTIMES is stored as one unsplit string, and its row is added only when that
                // string is not blank.
                Object[] logintimeData = new Object[metadata[4].size()];
                logintimeData[0] = tmpUser;
                logintimeData[1] = contents[12];
                logintimeData[2] = IS_LOCAL_USER;
                if (logintimeData[1].toString().trim().length() != 0) {
                    messages[4].getDataVector().addElement(logintimeData);
                }
                    
                // contents[27] is SUGROUPS, and contents[22] below is PWDCHECKS, following their
                // positions in keys.
                StringTokenizer sugroupTokens = new StringTokenizer(contents[27].
                    toString(), ",");
                while (sugroupTokens.hasMoreTokens()) {
                    Object[] sugroupData = new Object[metadata[5].size()];
                    sugroupData[0] = tmpUser;
                    sugroupData[1] = sugroupTokens.nextToken();
                    sugroupData[2] = IS_LOCAL_USER;
                    messages[5].getDataVector().addElement(sugroupData);
                }
                
                StringTokenizer pwdCheckTokens = new StringTokenizer(contents[
                    22].toString(), ",");
                while (pwdCheckTokens.hasMoreTokens()) {
                    Object[] pwdCheckData = new Object[metadata[6].size()];
                    pwdCheckData[0] = tmpUser;
                    pwdCheckData[1] = pwdCheckTokens.nextToken();
                    pwdCheckData[2] = IS_LOCAL_USER;
                    messages[6].getDataVector().addElement(pwdCheckData);
                }
                
                // Each TTYS token gives one row. When the slot is null, a single row with the
                // value ALL is added instead.
                if(contents[29] != null){
                    StringTokenizer ttyTokens = new StringTokenizer(contents[29].
                        toString(), ",");
                    while (ttyTokens.hasMoreTokens()) {
                        Object[] ttysData = new Object[metadata[7].size()];
                        ttysData[0] = tmpUser;
                        ttysData[1] = ttyTokens.nextToken();
                        ttysData[2] = IS_LOCAL_USER;
                        messages[7].getDataVector().addElement(ttysData);
                    }
                }else{//user can access all tty
                    Object[] ttysData = new Object[metadata[7].size()];
                    ttysData[0] = tmpUser;
                    ttysData[1] = "ALL";
                    ttysData[2] = IS_LOCAL_USER;
                    messages[7].getDataVector().addElement(ttysData); 
                }
            }
        }
        catch(IOException e) {
            // Read errors on the user file become HCVHC0002E. Any other exception, including the
            // number and date parse failures above, becomes HCVHC0000E, which names the exception
            // class.
            this.stackTrace(e, this, EXECUTE_METHOD_NAME);
            throw new CollectorException("HCVHC0002E", COMMON_MESSAGE_CATALOG, 
                "An error occurred reading the file {0}", new Object[] { filename });
        }
        catch(CollectorException e) {
            // Passes the open failure through unchanged, so it is not rewrapped as HCVHC0000E by
            // the catch below.
            throw e;
        }
        catch(Exception e) {
            this.stackTrace(e, this, EXECUTE_METHOD_NAME);
            throw new CollectorException("HCVHC0000E", COMMON_MESSAGE_CATALOG, 
                    "HCVHC0000E The {0} collector encountered an exception in the {1} " + 
                    "method. " + "The following exception was not handled: {2}.", 
                    new Object[] {"aix.any.SecUserV2", "internalExecute()", 
                        e.getClass().getName()});        
        }
        finally {
            // Errors from close are ignored, so they cannot replace the result or an exception
            // already on its way out.
            try {
                if (userReader != null) {
                    userReader.close();
                }
                
            } catch (Exception exception) {
                // Ignore failures on close.
            }
        }
        // LDAP handling.
        String osName = System.getProperty("os.name");
        // This check runs only when os.name is exactly AIX, and only after the file rows are
        // built. A value other than 0 or 2 throws HCVHC0030E, so those rows are never returned.
        if ("AIX".equals(osName) && processLDAPInfo.intValue() != 0 
            && processLDAPInfo.intValue() != 2) {
                Object errorParms[] = { processLDAPInfo, PARAM_PROCESS_LDAP_INFO };
                throw new CollectorException("HCVHC0030E", COMMON_MESSAGE_CATALOG, 
                    "An incorrect value {0} for parameter {1} was specified.", errorParms);
        }
        List ldapUsers = null;
        // Format local users
        List localUsers = null;
        // Local users come from the credentials provider, not from the stanzas parsed above. This
        // list is only used to drop LDAP users equal to a local user.
        LocalCredentialsProvider lcp = new LocalCredentialsProvider(this, false);           
        // we need to make sure that all local users are collected properly
        localUsers = lcp.retrieveUsers(false, false);
        
        // LDAP is processed only for value 2, and this os.name test ignores case.
        if ((processLDAPInfo.intValue() == 2) && "AIX".equalsIgnoreCase(osName)) {
            log.debug("Retrieving LDAP users for AIX");
            // request ALL LDAP users
            CredentialsProvider ldapCredentialsProvider = new  LDAPCredentialsProvider(this);       
            try {
                // A lookup failure only logs HCVHC0004E. ldapUsers stays null, so no LDAP rows are
                // added.
                ldapUsers = ldapCredentialsProvider.retrieveUsers(false, true);      
            }
            catch(Exception e) {
                    this.logMessage("HCVHC0004E", COMMON_MESSAGE_CATALOG, 
                        "An Error occured when contacting LDAP server.");
            }                   
            
            // we want to remove any users from the LDAP list that are already local users
            List ldapUsersNotLocal = new ArrayList();
            // contains depends on User.equals. If either list is null, no LDAP user is kept.
            if(ldapUsers != null && localUsers != null) { 
                for (i = 0; i < ldapUsers.size(); ++i) {
                    User currUser = (User)ldapUsers.get(i);
                    if(!localUsers.contains(currUser)) {
                        ldapUsersNotLocal.add(currUser);
                    }
                }
            }
            
            // Format the LDAP user object into row
            for(i = 0; i < ldapUsersNotLocal.size(); ++i) {
                User ldapUser = (User)ldapUsersNotLocal.get(i);
                Password ldapPass = ldapUser.getPassword();
                
                Object[] aixUserData = new Object[metadata[0].size()];
                j=0;
                aixUserData[j++] = ldapUser.getUserName();
                // LDAP rows fill only the name, the password columns and the type. With j at 1,
                // the offsets j+3, j+8, j+11 and j+16 land on EXPIRES 4, MAXAGE 9, MINAGE 12 and
                // PWDWARNTIME 17. Column 1 is TRUE when the password reports empty.
                if (ldapPass != null) {
                    aixUserData[j  ] = (ldapUser.getPassword().isEmpty() == true) 
                        ? new Short(TRUE) 
                        : new Short(FALSE);    
                    
                    // A shadow value of -1 maps to null; other values are treated as a day count
                    // and shifted by one extra day. For example, shadowExpire 19000 gives (19000 +
                    // 1) * 86400000 = 1641686400000 ms. The long literal makes the multiplication
                    // run in long arithmetic.
                    aixUserData[j+3] = (ldapPass.getShadowExpire() == -1) 
                        ? null : new Timestamp(ldapPass.getShadowExpire() * 86400000l + 86400000l); 
                    aixUserData[j+8] = (ldapPass.getShadowMax() == -1)? null 
                        : new Integer(ldapPass.getShadowMax());    
                    aixUserData[j+11] = (ldapPass.getShadowMin() == -1)? null 
                        : new Integer(ldapPass.getShadowMin());    
                    aixUserData[j+16] = (ldapPass.getShadowWarning() == -1)? null 
                        : new Integer(ldapPass.getShadowWarning());
                }
                
                // j+23 is column 24, USER_TYPE. Every column not set here stays null in a new LDAP
                // row.
                aixUserData[j+23] = IS_LDAP_USER;
                
                // If this LDAP user already exists locally
                // We will overwrite the info here with appropriate info
                if(vectorContainsValue(ldapUser, messages[0].getDataVector())) {
                    // The user was processed earlier and its local info
                    // already exists. We will update the info with LDAP info now.
                    int rowIndex = 0;
                    // Scans from index 0, so the header row is checked too. It stops at the first
                    // row whose name matches ignoring case.
                    while(rowIndex < messages[0].getDataVector().size()) {
                        Object[] row = (Object[])messages[0].getDataVector().get(rowIndex);
                        if(row[0].toString().equalsIgnoreCase(ldapUser.getUserName())) {
                            // Updates the first matching row in place. Column 24, and with
                            // password data columns 1, 4, 9, 12 and 17, are replaced. The other
                            // columns keep their file values.
                            row[24] = IS_LDAP_USER;
                            if (ldapPass != null) {
                                row[1] = (ldapUser.getPassword().isEmpty() == true) 
                                    ? new Short(TRUE) 
                                    : new Short(FALSE);    
                            
                                // 3+1 here is the same EXPIRES column that j+3 reaches when j is 1
                                // in a new row. The same holds for 8+1, 11+1 and 16+1, and column
                                // 1 matches the j slot.
                                row[3+1] = (ldapPass.getShadowExpire() == -1) 
                                    ? null : new Timestamp(ldapPass.getShadowExpire() * 86400000l + 86400000l); 
                                row[8+1] = (ldapPass.getShadowMax() == -1)? null 
                                    : new Integer(ldapPass.getShadowMax());    
                                row[11+1] = (ldapPass.getShadowMin() == -1)? null 
                                    : new Integer(ldapPass.getShadowMin());    
                                row[16+1] = (ldapPass.getShadowWarning() == -1)? null 
                                    : new Integer(ldapPass.getShadowWarning());
                            }
                                        
                            messages[0].getDataVector().set(rowIndex, row);
                            break;
                        }
                        ++rowIndex;
                    }
                } else {
                    // A name with no row in the main table is appended as a new LDAP row after all
                    // file rows.
                    messages[0].getDataVector().addElement(aixUserData);
                }
            }               
        }           
        return messages;
    }
    
    /**
     * We check to see if the LDAP user is already contained in the local user 
     * vector by checking the user's name.
     * @param lUser the user in question.
     * @param vector the local user vector.
     * @return true if the user is already in the vector.
     */
    private boolean vectorContainsValue(User lUser, Vector vector) {
        // Compares column 0 of each row ignoring case, so Root and root count as the same user.
        // Index 0 is the column-name header, whose first entry is USER_NAME.
        for(int i = 0; i < vector.size(); ++i) {
            Object[] currVecElem = (Object[])vector.get(i);
            if(currVecElem[0].toString().equalsIgnoreCase(lUser.getUserName())) { 
                return true;
            }           
        }   
        return false;
    }
    
    /**
     * Adds collector parameters for each key/value pair in the constant.
     * @return Map The Map containing the parsed collector parameters.
     */
    Map prepareParameters() throws CollectorException {
        // Defines the single parameter parsed here. internalExecute checks the parsed value again
        // and, on AIX, rejects anything other than 0 or 2.
        CollectorParameter[] parms = new CollectorParameter[1];
        
        // processLDAPInfo can have the following values:
        // 0 = don't process LDAP info.
        // 2 = process LDAP info in addition to info contained in /etc/ files.
        parms[0] = new CollectorParameter(PARAM_PROCESS_LDAP_INFO, this, 
            0, 1, 2, null);

        ParameterParser parser = new ParameterParser(this);
        Map parmsMap = null;
        
        try {
            parmsMap = parser.parseParameters(parms);
            // The parser returns a Vector for each parameter name, and only its first element is
            // used. An empty Vector leaves processLDAPInfo at its prior value, which is 0 on a new
            // instance.
            Vector vector = (Vector) parmsMap.get(PARAM_PROCESS_LDAP_INFO);
            
            if (vector.size() > 0) {
                processLDAPInfo = (Integer) vector.get(0);           
            }
            
        } catch (CollectorException exception) {
            // Parse errors are logged and rethrown. internalExecute then stops before reading any
            // file, and executeV2 turns the error into messages.
            log.error("Error parsing collector parameters: " + exception.getMessage());
            stackTrace(exception, this, "Error parsing collector parameters.");
            throw exception;
        }
        
        return parmsMap;
    } 

}
