/*
 * Runs server-side actions for events. It looks up the plug-in method path stored for an event id
 * and calls that method by reflection, either in the calling thread or in a new thread. It also
 * provides two built-in actions that set a random password for a member and read a member's
 * password through SQL. Connection settings come from a ResourceBundle and are loaded by
 * readConfig before a session connects, and setDbCon must supply the JDBC connection before the
 * password actions run their statements. dbConnect and dbDisconnect open and close JDBC
 * connections, and fixString and fixDate turn values into SQL literal text.
 */
package oct.omm.servapp;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import oct.omm.client.OmsDomain;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;

public class OmsAction {
	static Object critsect = new Object();
	
	/**
	 * JDBC connection used by setpassword and getPassword; it is only assigned through setDbCon
	 * and is never opened or closed by those actions.
	 */
	private Connection m_con;
	private int m_portNum;
	private String m_ommHost;
	private String m_admin;
	private String m_passwd;
	private String m_mailHost;
	private String m_mailAdmin;
	private String m_getItemVLink;
	private String m_atnEmail;
	private ResourceBundle m_ommProp;

	public static final String MAIL_ADMIN_CFG = "MAIL_ADMIN";
	private static final String MAIL_HOST_REC = "MAIL_HOST_RECEIVE";
	private static final String MAIL_HOST_SEND = "MAIL_HOST_SEND";

	private static final String OMM_HOST_CFG = "OMM_HOST";
	private static final String ADMIN_CFG = "ADMIN";
	private static final String PASSWD_CFG = "ADMIN_PASSWD";
	private static final String HOST_PORT_CFG = "SERVER_PORT";
	private static final String COMMAND_SUBJ_CFG = "COMMAND_SUBJ";
	private static final String WELC_SUBJ_CFG = "WELCOME_SUBJ";
	private static final String WELC_FNAME_CFG = "WELCOME_FNAME";
	private static final String HELP_FNAME_CFG = "HELP_FNAME";
	private static final String APPEND_FNAME_CFG = "APPEND_FNAME";
	private static final String PEOP_ORG_CFG = "PEOPLE_ORG";
	private static final String MAIL_PREFIX = "VIRTUAL_PREFIX";
	private static final String JDBC_CLASS_DES = "OMS_CLASS_DESCP";
	private static final String OMS_URL = "OMS_URL";
    private static final String COM_ID_LIST = "COMMITTEE_ID_LIST";
    private static final String TESTMAIL = "TESTMAIL";
    private static final String USERNAME = "USERNAME";
    private static final String PASSWD = "PASSWD";
    private static final String ORGNAME = "ORGNAME";

  // Constants passed back from User Plug-in to indicate duplicate email or
  // user name
	static final int DUPLICATE_MEMBER = -1;
	static final int DUPLICATE_EMAIL = -2;
  
  static final int LOOKUPPASSWD_FAIL = -1;
  private static final String ERR_LOOKUPPASSWD = "Error looking up password for member ";

	private static final String ASYNC = "async";
	private static final String SYNC = "sync";
    private static final String OMSEVENT_PATH = "oct.omm.servapp.OmsEvent";
    private static final String PROP_PATH = "java.util.ResourceBundle";

	private static boolean m_connected = false;
	/**
	 * Set by readConfig; the password actions call readConfig("") only while this is still false,
	 * so settings already read for a named pool are kept.
	 */
	private boolean m_bReadCfg = false;
	private static String m_testmail = "";

	/**
	 * Only stores the bundle; nothing is read from it until readConfig or getProperty is called.
	 */
	public OmsAction(ResourceBundle prop)
	{
      m_ommProp = prop;
    }

	void setDbCon(Connection con)
	{
        m_con = con;
    }

	/**
	 * The port is fixed at 6001 rather than read from the bundle. An empty pool name makes the
	 * host "localhost", while any other value, null included, is used as the host as given.
	 * Credentials come from the keys "<pool>.user" and "<pool>.password", so pool "main" reads
	 * "main.user" and an empty pool reads ".user"; ResourceBundle.getString throws
	 * MissingResourceException when a key is absent.
	 */
	void readConfig(String connectPool) 
	{
		m_bReadCfg = true;
              
		m_portNum = 6001;
        if (connectPool!=null && connectPool.length()<1)
            m_ommHost = "localhost";
        else
	    m_ommHost = connectPool;
        
        m_admin = m_ommProp.getString(connectPool+".user");            
        m_passwd = m_ommProp.getString(connectPool+".password");            
	}	

    /**
     * Reads a key straight from the bundle and throws MissingResourceException when the key is
     * absent.
     */
    String getProperty(String key)
    {
        return m_ommProp.getString(key);
    }

/**
 *      executePlugIn
 *
 *      Runs the plug-in method registered for the action, if there is one.
 *      The method path is "package.Class.method"; the method takes the event
 *      and the property bundle.
*/
public boolean executePlugIn(int actId, OmsEvent evt, String connectPool)
	throws OmsException
{
    // Each call opens a new admin session with the credentials that readConfig loads for the given
    // pool, then reads the event's row through OmsDomain.
    OmsSession   session = new OmsSession();
    OmsDomain    dom     = null;
    OmsObList    valueList = null;
    String       eventName = "";
    String       method = "";
    String       methodPath = "";
    String       classpath = "";
	String       className;
	String       methodName;
	boolean      async;
	OmsEvent     evtArg;


        readConfig(connectPool);

	System.out.println("m_ommHost is :"+m_ommHost);
	System.out.println("m_portNum is :"+m_portNum);
	System.out.println("m_admin is :"+m_admin);
	System.out.println("m_passwd is :********");
    session.connect(m_ommHost, null, m_admin, m_passwd);
    dom = new OmsDomain(session);

	// Element 0 of the returned list is taken as the event name and element 1 as the method path.
	// If either read fails, the error is printed and methodPath stays "", so the method returns
	// false.
	valueList = dom.getEvent(actId);
	try{
		eventName = (String)(valueList.elementAt(0));
		System.out.println("EventName is :"+eventName);
		methodPath = (String)(valueList.elementAt(1));
		System.out.println("methodPath is :"+methodPath);
	}catch(Exception e){             
		System.out.println("Error in Event Plugin execution: reading method path in db - ");
		System.out.println("Error message :" + e.toString());
	}
		
	// Every token except the last, joined back with dots, forms the class name, and the last token
	// is the method name. For example, "a.b.Plugin.run" gives class "a.b.Plugin" and method "run",
	// while a path with no dot gives an empty class name.
	if (methodPath != null && methodPath.length() >= 1) {	
		StringTokenizer      st     = new StringTokenizer(methodPath, ".");
		int countTokens = st.countTokens();
		for (int k=0; k < countTokens - 1; k++) {
			if (classpath.length() < 1)
				classpath = st.nextToken();
			else
				classpath += "." + st.nextToken();
		}
		method = st.nextToken();
		try{
			className         = classpath;
			methodName        = method;
			System.out.println("className is :"+className);
			System.out.println("methodName is :"+methodName);

			// checkMode reports the event's own flag, and an OmsEvent is asynchronous unless
			// setToSynchronize was called.
			async = evt.checkMode();
			evtArg = evt;
			if(async)
				System.out.println("async is true!");
			else 
				System.out.println("async is false!");
				
			if(async == false){
			    try					
			    {
				// The plug-in class needs a public no-argument constructor and a public method
				// taking (OmsEvent, ResourceBundle). This action's own bundle is passed as the
				// second argument.
				Class correctClass    = Class.forName(className); 
				System.out.println("Got pluginClass.");
				System.out.println("About to get constructor...");
				Constructor constructor   =
				correctClass.getConstructor(new Class[] {});
				System.out.println("Got Constructor.");
				Object executableObject   = constructor.newInstance(null);
				System.out.println("Got pluginObj.");
				Class  type[] = new Class[2];
				Class EVENT  = Class.forName(OMSEVENT_PATH);
				Class PROP  = Class.forName(PROP_PATH);
				System.out.println("Got OmsEvent.");
				type[0] = EVENT;
				type[1] = PROP;
				Method executableMethod   =
				correctClass.getMethod(methodName,type);
				System.out.println("Got method object.");
				Object[] arg = new Object[2];
				arg[0] = evtArg;
				arg[1] = m_ommProp;
				executableMethod.invoke(executableObject,arg);
				System.out.println("Executed.");
			    }catch(java.lang.reflect.InvocationTargetException e) {
					Vector tempVec = new Vector();
					tempVec.addElement(className);
					tempVec.addElement(methodName);
					throw new OmsException(e.getTargetException().toString());
			    }catch(Exception e) {
					Vector tempVec = new Vector();
					tempVec.addElement(className);
					tempVec.addElement(methodName);
					throw new OmsException(e.toString());
			    }
			}  else if(async == true)
			{
				
				// Asynchronous mode: run the plug-in in its own thread and ignore failures
				(new Thread() {
					public void run() {
				 	try {
						Class correctClass    = Class.forName(className); 
						Constructor constructor   =
						correctClass.getConstructor(new Class[] {});
						Object executableObject   = constructor.newInstance(null);
						Class  type[] = new Class[2];
						Class EVENT  = Class.forName(OMSEVENT_PATH);
						Class PROP  = Class.forName(PROP_PATH);
                        type[0] = EVENT;
                        type[1] = PROP;
						Method executableMethod   =
						correctClass.getMethod(methodName,type);
						try {
					      Object[] arg = new Object[2];
					      arg[0] = evtArg;
					      arg[1] = m_ommProp;
					      try {
		  			          executableMethod.invoke(executableObject,arg);
					      } catch(Exception e) {
					          Vector tempVec = new Vector();
					      	  tempVec.addElement(className);
					      	  tempVec.addElement(methodName);
					      	  throw new Exception(e.toString());
					      }
	 	 			} catch (Exception e) {
						}
				 		} catch(ClassNotFoundException e) {
						} catch(NoSuchMethodException e) {
						} catch(InvocationTargetException e) {
						} catch(InstantiationException e) {
						} catch(IllegalAccessException e) {
						} 
         			}
				}).start();
			}
		}catch(Exception e){
			throw new OmsException(e.toString());
		}
		// True means a method was dispatched. In asynchronous mode it does not mean the plug-in
		// has finished or succeeded, because errors in that thread are swallowed.
		return true;
	}
	// Reached when no method path was stored for the event.
	return false;
}  

/**
 *      setpassword
 *
 *      Generate a new random password for the given member name
 */
public void setpassword(OmsEvent evt) throws OmsException
{
	System.out.println("*** OmsAction.setpassword");
    String orgName = (String)evt.getParam(0);
    String memName = (String)evt.getParam(1);
	String password,newpassword;
    SecureRandom random = new SecureRandom();
    // Builds six lowercase letters, each 'a' plus SecureRandom.nextInt(26), so 0 gives 'a' and 25
    // gives 'z', for 26^6 possible passwords.
    byte ascii[] = new byte[6];
    for (int i = 0; i < 6; i++ ){
          ascii[i] = (byte) ('a' + random.nextInt(26));
    }
    newpassword = new String(ascii);

    PreparedStatement stmt = null;
    password=null;
    ResultSet rs = null;
    String sqlText;

    OmsSession session = new OmsSession();
    // A session is connected with the configured admin account before the update, although the
    // update itself goes through m_con.
    if (!m_bReadCfg)
		readConfig("");
    session.connect(m_ommHost, null, m_admin, m_passwd);
    // An empty member name skips the update entirely. The event's parameters are organization name
    // at index 0 and member name at index 1.
    if (memName.length() > 0)
    {
	try
	{
	    // The subquery matches the organization by name. When no member row matches, the update
	    // changes zero rows and no error is raised.
	    sqlText = "UPDATE om_orgmember SET passwd = ? where memname=? and orgid=(SELECT orgid FROM om_orgname WHERE orgname=?)";
	    stmt = m_con.prepareStatement(sqlText);
	    stmt.setString(1, newpassword);
	    stmt.setString(2, memName);
	    stmt.setString(3, orgName);
	    stmt.executeUpdate();
	    // Commits only when the connection is not in auto-commit mode, where the update is already
	    // committed.
	    if (!m_con.getAutoCommit()) m_con.commit();
	}
	catch (SQLException ex1)
	{
	    throw new OmsException("Error: setPassword() cannot get orgid");
	}
    }
}

/**
 *      getpassword
 *
 *      Get the password based on a given email account (account name)
 */
public void getPassword(OmsEvent evt) throws OmsException
{
    // Parameters are organization name, member name and email at indexes 0 to 2. The member name
    // takes precedence, and the email is used only when the name is empty.
    String orgName = (String)evt.getParam(0);
    String memName = (String)evt.getParam(1);
    String email   = (String)evt.getParam(2);

    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlText;
    String password = new String();

    OmsSession session = new OmsSession();
    if (!m_bReadCfg)
		readConfig("");
    session.connect(m_ommHost, null, m_admin, m_passwd);
    if (memName.length() > 0)
    {
	try
	{
	    sqlText = "SELECT passwd FROM om_orgmember where memname=? and orgid=(SELECT orgid FROM om_orgname WHERE orgname=?)";
	    stmt = m_con.prepareStatement(sqlText);
	    stmt.setString(1, memName);
	    stmt.setString(2, orgName);
	    rs = stmt.executeQuery();
	    // Only the first row is used; with no matching member the password stays the empty string.
	    if (rs.next())
	    {
		password = rs.getString(1);
	    }
	}
	catch (SQLException ex1)
	{
	    throw new OmsException("Error: getPassword() cannot get orgid");
	}
    }
    else if (email.length() > 0)
    {
	OmsOrganization org = new OmsOrganization(session,orgName);
	// Single quotes in the email are escaped with a backslash before the value goes into the
	// expression. Exactly one matching member is required, and zero or several matches leave the
	// password empty.
	OmsObList list = org.resolveExpression("(Email='"+email.replace("'", "\\'")+"')");
	if (list.size()!=1) 
	{
	    System.out.println ("Wasn't able to get username from email: "+email);
	}
	else
	{
	    memName = list.elementAt(0).toString();
	    try
	    {
		sqlText = "SELECT passwd FROM om_orgmember where memname=? and orgid=(SELECT orgid FROM om_orgname WHERE orgname=?)";
		stmt = m_con.prepareStatement(sqlText);
		stmt.setString(1, memName);
		stmt.setString(2, orgName);
		rs = stmt.executeQuery();
		if (rs.next())
		{
		    password = rs.getString(1);
		}
	    }
	    catch (SQLException ex1)
	    {
		throw new OmsException("Error: getPassword() cannot get orgid");
	    }
	}
    }

    // Prepare to return a String containing password
    OmsObList resultList = new OmsObList(OmsObject.OMS_STRING_LST);
    resultList.addElement(password);

    evt.setResultObject(resultList);
}


/**
 * Loads the driver class by name so it can register with DriverManager, then connects with user
 * and password passed as properties. A failure in either step is rethrown as OmsDbException
 * carrying the cause's text.
 */
public Connection dbConnect (String user, String passwd,
	String classDescp, String urlHost)
	throws OmsDbException 
{
    Connection con = null;
    try {
	Class.forName(classDescp);
    }
    catch (Exception ex) {
	throw new OmsDbException(ex.toString());
    }
    try {
	Properties props = new Properties();
	props.put("user", user);
	props.put("password", passwd);
	con = DriverManager.getConnection(urlHost, props);
	return con;
    }
    catch (SQLException ex) {
	// The password is masked in the log line.
	System.out.println("OmsAction().dbConnect()  Got Exception: connect to "+urlHost+"  "+user+"/********");
	System.out.println(ex);
	throw new OmsDbException(ex.toString());
    }
}

public void dbDisconnect(Connection con) throws OmsDbException
{
    try {
	con.close();
    }
    catch (SQLException ex) {
	throw new OmsDbException(ex.toString());
    }
}

/**
 * Wraps the quote-fixed text in single quotes for use as an SQL literal; null returns null rather
 * than the text NULL.
 */
public String fixString(String input)
{
    if (input == null) return null;
    return "'"+OmsObject.fixQuoteForSQL(input)+"'";
}

/**
 * Parses with the Date(String) constructor, then builds an Oracle TO_DATE call from the unpadded
 * day, the month plus one (getMonth counts from 0) and a two-digit year. Day 5 of the third month
 * in a year ending 04 gives TO_DATE('5-3-04', 'DD-MM-RR'). Null or empty input returns the empty
 * literal ''.
 */
public String fixDate(String input)
{
    System.out.println("--fixDate("+input+")");
    if ((input == null) || (input.length()==0)) return "''";
    Date d = new Date(input);
    System.out.println("--fixDate new date");
    String day = String.valueOf(d.getDate());
    String mon = String.valueOf(d.getMonth()+1);
    SimpleDateFormat formatter = new SimpleDateFormat ("yy");
    String year = formatter.format(d);
    return "TO_DATE('" + day + "-" + mon + "-" + year + "', 'DD-MM-RR')";
}

}
