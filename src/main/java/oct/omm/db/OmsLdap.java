package oct.omm.db;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.server.OmsConnectionPool;
import oct.omm.server.OmsPoolManager;

/**
	Members of LDAP organizations (type 3), kept in a directory server reached
	over plain JNDI (ldap:// URLs).

	The server and the account OMM binds with are LDAP_URL, LDAP_ADMIN and
	LDAP_PASSWORD of the omm configuration; each LDAP organization has an
	LDAP_ORG_i entry (OmsLdapMap) naming it, with the suffix its entries sit
	under, the filter they match, the naming attribute and the object classes.
	A member's entry is <RDN>=<memName>,<DNSUFF>. The attributes of the
	organization that are kept in LDAP (extern = 1 in om_orgattrib) are stored
	under their external name, or under the OMM attribute name when none is given.

	init() returns the instance bound as LDAP_ADMIN that the processor holds;
	getOMMLdap() returns one bound as a member (or as LDAP_ADMIN when no password
	is given, the way a native member is loaded without one). A closed instance
	binds again on its next use.
*/

public class OmsLdap
{
	// Constants --------------------------------------------------
	private static final String LDAP_URL = "LDAP_URL";
	private static final String LDAP_ADMIN = "LDAP_ADMIN";
	private static final String LDAP_PASSWORD = "LDAP_PASSWORD";
	/**
	 * Organizations are numbered LDAP_ORG_1, LDAP_ORG_2 and so on; reading stops at the first
	 * missing number.
	 */
	private static final String LDAP_ORG = "LDAP_ORG_";
	private static final String POOLS = "POOLS";
	private static final String POOL_URL = "url";

	private static final String LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	private static final String LDAP_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
	private static final String LDAP_READ_TIMEOUT = "com.sun.jndi.ldap.read.timeout";
	private static final String LDAP_BINARY_ATTRIBUTES = "java.naming.ldap.attributes.binary";
	/**
	 * The timeouts are in milliseconds, 10 s to connect and 30 s to read, and are kept as strings
	 * because the JNDI environment takes strings.
	 */
	private static final String CONNECT_TIMEOUT_MS = "10000";
	private static final String READ_TIMEOUT_MS = "30000";

	private static final String OBJECTCLASS = "objectClass";
	private static final String USER_PASSWORD = "userPassword";
	private static final String CN = "cn";
	private static final String SN = "sn";
	// object classes whose entries must carry cn and sn (person and its subclasses)
	private static final String[] PERSON_CLASSES =
		{ "person", "organizationalPerson", "inetOrgPerson", "residentialPerson" };

	// LDAP generalized time, written in UTC
	private static final String GENERALIZED_TIME = "yyyyMMddHHmmss'Z'";

	// Configuration, read by init() --------------------------
	private static String m_url = null;
	/**
	 * Static configuration shared by every instance; init() replaces it as a whole.
	 */
	private static String m_admin = null;
	private static String m_adminPasswd = null;
	private static OmsObList m_maps = null;                                   // OmsLdapMap
	/**
	 * Cache from organization id to map, filled by init() and by getMap().
	 */
	private static Hashtable<Integer, OmsLdapMap> m_orgMaps = new Hashtable<Integer, OmsLdapMap>();
	private static String m_poolName = null;                                  // pool of the OMM database

	// Member variables -------------------------
	private DirContext m_ctx = null;
	private String m_bindDn = null;
	private String m_bindPasswd = null;
	private OmsLdapMap m_map = null;         // organization of the bound member
	private int m_orgId = 0;
	private String m_memName = null;
	/**
	 * Lets callers tell refused credentials apart from an unreachable server.
	 */
	private boolean m_authFailed = false;    // the last bind refused the credentials

	// Public methods ---------------------------------------

	/**
		Reads the LDAP configuration from the omm bundle and returns an
		OmsLdap bound to LDAP_URL as LDAP_ADMIN.

		@param dbConn connection to the OMM database, used to find the ids of the
		              LDAP organizations and the pool later look-ups go through
		@param prop   the omm bundle
		@exception OmsDbException LDAP_URL or an LDAP_ORG_i key is missing, or
		           the directory server cannot be reached
	*/
	public static synchronized OmsLdap init(OmsDbConn dbConn, ResourceBundle prop)
		throws OmsDbException
	{
		// URL and maps are checked before any static field is set, so a bad configuration leaves
		// the previous one in place.
		String url = getKey(prop, LDAP_URL);
		if (url == null || url.trim().length() == 0)
			throw new OmsDbException("Error:  " + LDAP_URL + " in config file is missing or undefined");

		OmsObList maps = new OmsObList();
		try {
			// The numbering must be contiguous: with LDAP_ORG_1 and LDAP_ORG_3, only organization
			// 1 is read.
			for (int i = 1; prop.containsKey(LDAP_ORG + i); i++)
				maps.addElement(new OmsLdapMap(prop, i));
		} catch (MissingResourceException e) {
			throw new OmsDbException("Error:  " + e.getKey() + " in config file is missing or undefined");
		}

		m_url = url.trim();
		m_admin = getKey(prop, LDAP_ADMIN);
		m_adminPasswd = getKey(prop, LDAP_PASSWORD);
		m_maps = maps;
		// A fresh cache, so ids mapped under the previous configuration are not reused.
		m_orgMaps = new Hashtable<Integer, OmsLdapMap>();
		m_poolName = findPoolName(dbConn, prop);
		// Must run after m_maps is set, because it walks the new maps.
		loadOrgIds(dbConn);

		OmsLdap ldap = new OmsLdap(m_admin, m_adminPasswd);
		// Binds now, so an unreachable server or a refused admin account fails init() itself.
		ldap.getContext();
		return ldap;
	}

	/**
		Binds as a member of an LDAP organization.  Without a password the
		member is only looked up, as LDAP_ADMIN.

		@return an OmsLdap bound for that member; getOwnerEntry() reads its values
		@exception OmsAuthException the password is wrong
	*/
	public static OmsLdap getOMMLdap(int orgId, String orgName, String memName, String passwd)
		throws OmsDbException, OmsAuthException
	{
		// A positive id takes precedence; the name is used only when the id is 0 or less.
		OmsLdapMap map = (orgId > 0) ? getMap(orgId) : getMapByName(orgName);

		OmsLdap ldap;
		// Without a password the bind uses the admin account, so this only looks the member up and
		// checks nothing.
		if (passwd == null || passwd.length() == 0)
			ldap = new OmsLdap(m_admin, m_adminPasswd);
		else
			ldap = new OmsLdap(memberDn(map, memName), passwd);

		ldap.m_map = map;
		// getOrgId() gives 0 for an organization missing from om_orgname; getOwnerEntry() then
		// refuses to read.
		ldap.m_orgId = (orgId > 0) ? orgId : getOrgId(map);
		ldap.m_memName = memName;

		try {
			ldap.getContext();
		} catch (OmsDbException e) {
			// Only refused credentials become OmsAuthException; connection errors stay
			// OmsDbException.
			if (passwd != null && passwd.length() > 0 && ldap.m_authFailed)
				throw new OmsAuthException("Invalid password");
			throw e;
		}
		return ldap;
	}

	/**
		Values of the member this OmsLdap was bound for by getOMMLdap(), as
		OmsAttribVal objects (attribute id, typed value), the way
		OmsDbMem.getMember() returns those of a native member.

		@param memId out: the member id, always 0 (LDAP members have no OMM id)
	*/
	public synchronized OmsObList getOwnerEntry(int[] memId) throws OmsDbException
	{
		if (m_memName == null || m_map == null)
			throw new OmsDbException("OmsLdap.getOwnerEntry():  no member is bound");
		if (m_orgId <= 0)
			throw new OmsDbException("OmsLdap.getOwnerEntry():  organization id missing");

		OmsObList defList = getLdapAttDefs(m_orgId);
		// One extra slot holds the naming attribute. With 3 definitions, names has 4 entries and
		// the RDN sits at index 3.
		String[] names = new String[defList.size() + 1];
		StringBuffer binary = new StringBuffer();
		for (int i = 0; i < defList.size(); i++) {
			OmsAttribDef def = (OmsAttribDef) defList.elementAt(i);
			names[i] = ldapAttName(def);
			// Raw attribute names are collected, space-separated, for the binary-attributes
			// setting.
			if (def.getType() == OmsAttribDef.OMS_RAW)
				binary.append(names[i]).append(' ');
		}
		names[defList.size()] = m_map.getRdn();

		String dn = memberDn(m_map, m_memName);
		OmsObList valList = new OmsObList(OmsObject.OMS_ATTVAL_LST);
		try {
			DirContext ctx = getContext();
			// raw values must come back as bytes, not decoded as text
			if (binary.length() > 0)
				ctx.addToEnvironment(LDAP_BINARY_ATTRIBUTES, binary.toString().trim());
			// The binary setting stays on the shared context for later calls.
			Attributes attrs = ctx.getAttributes(dn, names);

			// Only the defined attributes are copied; a missing attribute is skipped, and each
			// value of a multi-valued attribute becomes its own OmsAttribVal.
			for (int i = 0; i < defList.size(); i++) {
				OmsAttribDef def = (OmsAttribDef) defList.elementAt(i);
				Attribute attr = attrs.get(names[i]);
				if (attr == null)
					continue;
				NamingEnumeration<?> values = attr.getAll();
				while (values.hasMore()) {
					// One value that fails conversion aborts the whole read with OmsDbException.
					OmsAttribVal val = toAttribVal(def, values.next());
					valList.addElement(val);
				}
			}
		} catch (NameNotFoundException e) {
			throw new OmsDbException("member '" + m_memName + "' does not exist");
		} catch (NamingException e) {
			throw ldapError("getOwnerEntry", e);
		}

		// LDAP members have no OMM id, so the out value is always 0.
		if (memId != null && memId.length > 0)
			memId[0] = 0;
		return valList;
	}

	/** Closes the connection to the directory server; the next call binds again. */
	public synchronized void disconnect()
	{
		if (m_ctx != null) {
			try {
				// Close errors are ignored; nulling m_ctx makes the next getContext() bind again.
				m_ctx.close();
			} catch (NamingException e) {
			}
			m_ctx = null;
		}
	}

	/**
		Names of the members of an LDAP organization matching a filter.

		@param filter an LDAP filter ("cn=*", "(sn=Smith)", ...), and-ed with the
		              organization's OBJECT_CRITERIA; null or empty for all members
		@param limit  the most names to return; negative for all
		@return OmsObject objects (id 0, name = member name), sorted by name
	*/
	public synchronized OmsObList getCnList(int orgId, String filter, int limit) throws OmsDbException
	{
		OmsLdapMap map = getMap(orgId);
		// Both parts are parenthesised before the AND: criteria "objectClass=person" and filter
		// "sn=Smith" give "(&(objectClass=person)(sn=Smith))".
		String criteria = paren(map.getFilter());
		String expr = (filter == null || filter.trim().length() == 0) ? criteria
			: "(&" + criteria + paren(filter) + ")";

		SearchControls ctls = new SearchControls();
		// Only the direct children of the search base are members.
		ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		ctls.setReturningAttributes(new String[] { map.getRdn() });

		Vector<String> names = new Vector<String>();
		try {
			NamingEnumeration<SearchResult> results = getContext().search(map.getSearchBase(), expr, ctls);
			try {
				while (results.hasMore()) {
					// Entries whose name cannot be found are skipped.
					String name = rdnValue(map, results.next());
					if (name != null)
						names.addElement(name);
				}
			} catch (SizeLimitExceededException e) {
				// the server's own size limit: keep what came back
				OmsDbOthers.debug(3, "OmsLdap.getCnList(): " + e.getMessage());
			}
		} catch (NameNotFoundException e) {
			throw new OmsDbException("OmsLdap.getCnList():  " + map.getSearchBase() + " does not exist");
		} catch (NamingException e) {
			throw ldapError("getCnList", e);
		}

		// Sorting happens before the limit, so the limit keeps the first names in String order,
		// where uppercase sorts before lowercase.
		Collections.sort(names);

		OmsObList memNameList = new OmsObList(OmsObject.OMS_OBJECT_LST);
		// A limit of 0 gives an empty list.
		for (int i = 0; i < names.size() && (limit < 0 || i < limit); i++) {
			OmsObject obj = new OmsObject();
			obj.setId(0);
			obj.setName(names.elementAt(i));
			memNameList.addElement(obj);
		}
		return memNameList;
	}

	/**
		Adds the entry of a new member: the organization's object classes, the
		naming attribute, cn and sn for person entries, and userPassword when a
		password is given.
	*/
	public synchronized void createEntry(String memName, String password, String orgName)
		throws OmsDbException, OmsDupException
	{
		if (memName == null || memName.length() == 0)
			throw new OmsDbException("OmsLdap.createEntry():  member name cannot be empty");

		OmsLdapMap map = getMapByName(orgName);
		String dn = memberDn(map, memName);

		// true makes attribute names match ignoring case, so cn is found even when the RDN is
		// spelled CN.
		Attributes attrs = new BasicAttributes(true);
		BasicAttribute classes = new BasicAttribute(OBJECTCLASS);
		boolean person = false;
		OmsObList classList = map.getObjectClass();
		for (int i = 0; i < classList.size(); i++) {
			String oc = ((String) classList.elementAt(i)).trim();
			classes.add(oc);
			for (int j = 0; j < PERSON_CLASSES.length; j++)
				if (PERSON_CLASSES[j].equalsIgnoreCase(oc))
					person = true;
		}
		attrs.put(classes);
		attrs.put(map.getRdn(), memName);
		if (person) {
			// When the naming attribute is cn itself, its value is kept. With RDN uid, cn and sn
			// both take memName.
			if (attrs.get(CN) == null)
				attrs.put(CN, memName);
			if (attrs.get(SN) == null)
				attrs.put(SN, memName);
		}
		if (password != null && password.length() > 0)
			attrs.put(USER_PASSWORD, password);

		try {
			// The returned context of the new entry is not needed and is closed at once.
			getContext().createSubcontext(dn, attrs).close();
		} catch (NameAlreadyBoundException e) {
			throw new OmsDupException("Duplicate member \"" + memName + "\" found in organization \""
				+ orgName + "\".  Create member failed.");
		} catch (NamingException e) {
			throw ldapError("createEntry", e);
		}
	}

	/** Removes the entry of a member. */
	public synchronized void deleteEntry(String memName, String orgName) throws OmsDbException
	{
		OmsLdapMap map = getMapByName(orgName);
		String dn = memberDn(map, memName);
		try {
			DirContext ctx = getContext();
			// unbind() does not complain about a missing entry: look first
			ctx.getAttributes(dn, new String[] { map.getRdn() });
			ctx.unbind(dn);
		} catch (NameNotFoundException e) {
			throw new OmsDbException("member '" + memName + "' does not exist");
		} catch (NamingException e) {
			throw ldapError("deleteEntry", e);
		}
	}

	/**
		Sets the LDAP attributes of a member to the values given, as
		OmsDbMem.setAttValue() does for a native member: every attribute of
		attDefList takes the values of valList with its id, and one with no value
		is removed.  Users other than the admin must give every required attribute.

		@param valList    OmsAttribVal objects (attribute id, typed value)
		@param attDefList the organization's LDAP attributes (OmsDbMem.lockAttAssoc())
		@param adminAcct  the account of the OMM super user
		@param currUser   the user making the change
	*/
	public synchronized void setAttValue(OmsObList valList, String memName, int orgId,
			OmsObList attDefList, String adminAcct, OmsUser currUser)
		throws OmsDbException
	{
		OmsLdapMap map = getMap(orgId);
		String dn = memberDn(map, memName);

		int numOfDef = attDefList.size();
		// One attribute per definition, index-aligned with attDefList. A definition that receives
		// no value stays empty, and a REPLACE with no values removes the attribute.
		BasicAttribute[] attrs = new BasicAttribute[numOfDef];
		for (int j = 0; j < numOfDef; j++)
			attrs[j] = new BasicAttribute(ldapAttName((OmsAttribDef) attDefList.elementAt(j)));

		for (int i = 0; i < valList.size(); i++) {
			OmsAttribVal val = (OmsAttribVal) valList.elementAt(i);
			// Type 0 marks a value that is not set.
			if (val.getType() == 0)
				continue;	// no value
			int j;
			for (j = 0; j < numOfDef; j++)
				if (((OmsAttribDef) attDefList.elementAt(j)).getId() == val.getId())
					break;
			// A value for an attribute the organization does not keep in LDAP refuses the whole
			// change before anything is written.
			if (j == numOfDef)
				throw new OmsDbException("Failed to set attribute [" + val.getId()
					+ "] - attribute not associated with the LDAP organization [" + orgId + "]");
			attrs[j].add(toLdapValue(val));
		}

		// Required attributes are only checked for non-admin users.
		if (adminAcct == null || currUser == null || !adminAcct.equals(currUser.getUserName())) {
			String missingVal = "";
			for (int j = 0; j < numOfDef; j++) {
				OmsAttribDef def = (OmsAttribDef) attDefList.elementAt(j);
				if (def.isRequired() && attrs[j].size() == 0)
					missingVal += " " + def.getName() + ",";
			}
			if (missingVal.length() > 0)
				throw new OmsDbException("OmsLdap.setAttValue():  "
					+ missingVal.substring(0, missingVal.length() - 1)
					+ " are required field(s), please enter value(s)");
		}

		Vector<ModificationItem> mods = new Vector<ModificationItem>();
		for (int j = 0; j < numOfDef; j++) {
			BasicAttribute attr = attrs[j];
			// The naming attribute is compared ignoring case. An empty one is left out so the
			// entry keeps its RDN; otherwise memName is added so the REPLACE keeps the RDN value.
			if (attr.getID().equalsIgnoreCase(map.getRdn())) {
				// the naming value cannot go
				if (attr.size() == 0)
					continue;
				attr.add(memName);
			}
			mods.addElement(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));
		}
		// Nothing to change means no call to the server.
		if (mods.size() == 0)
			return;

		try {
			getContext().modifyAttributes(dn, mods.toArray(new ModificationItem[mods.size()]));
		} catch (NameNotFoundException e) {
			throw new OmsDbException("member '" + memName + "' does not exist");
		} catch (NamingException e) {
			throw ldapError("setAttValue", e);
		}
	}

	/**
		Checks a member's password by binding as the member.

		@return the account name, as the directory spells it
		@exception OmsDbException the password is wrong or empty, or the member
		           does not exist
	*/
	public String authenticate(String user, String pw, int orgId) throws OmsDbException
	{
		// Not synchronized: it binds through its own OmsLdap, which is always closed in finally.
		OmsLdapMap map = getMap(orgId);
		if (user == null || user.length() == 0)
			throw new OmsDbException("OmsLdap.authenticate():  empty user name");
		// An empty password would make a simple bind unauthenticated, letting it succeed without
		// checking anything.
		if (pw == null || pw.length() == 0)
			throw new OmsDbException("OmsLdap.authenticate():  empty password refused");

		String dn = memberDn(map, user);
		OmsLdap ldap = new OmsLdap(dn, pw);
		try {
			DirContext ctx = ldap.getContext();
			String acctName = user;
			try {
				Attribute attr = ctx.getAttributes(dn, new String[] { map.getRdn() }).get(map.getRdn());
				// Returns the directory's spelling of the name: "jsmith" given, "JSmith" stored,
				// gives "JSmith".
				for (int i = 0; attr != null && i < attr.size(); i++) {
					Object value = attr.get(i);
					if (value instanceof String && ((String) value).equalsIgnoreCase(user))
						acctName = (String) value;
				}
			} catch (NamingException e) {
				// the member may not read its own entry: keep the name given
			}
			return acctName;
		} catch (OmsDbException e) {
			if (ldap.m_authFailed)
				throw new OmsDbException("Invalid user name or password for " + user);
			throw e;
		} finally {
			ldap.disconnect();
		}
	}

	/**
		Values of one LDAP attribute of a member, as strings.

		@param attr the attribute's name in LDAP (its external name)
	*/
	public synchronized Vector<String> getValuesByAttr(String memName, String attr, int orgId)
		throws OmsDbException
	{
		if (attr == null || attr.length() == 0)
			throw new OmsDbException("OmsLdap.getValuesByAttr():  no LDAP attribute name for organization " + orgId);

		OmsLdapMap map = getMap(orgId);
		String dn = memberDn(map, memName);
		Vector<String> valList = new Vector<String>();
		try {
			Attribute values = getContext().getAttributes(dn, new String[] { attr }).get(attr);
			for (int i = 0; values != null && i < values.size(); i++) {
				Object value = values.get(i);
				// Byte values are decoded as UTF-8.
				if (value instanceof byte[])
					valList.addElement(new String((byte[]) value, "UTF-8"));
				else
					valList.addElement(value.toString());
			}
		} catch (NameNotFoundException e) {
			throw new OmsDbException("member '" + memName + "' does not exist");
		} catch (NamingException e) {
			throw ldapError("getValuesByAttr", e);
		} catch (UnsupportedEncodingException e) {
			throw new OmsDbException(e.getMessage());
		}
		return valList;
	}

	// Private methods ---------------------------------------

	private OmsLdap(String bindDn, String bindPasswd)
	{
		m_bindDn = bindDn;
		m_bindPasswd = bindPasswd;
	}

	/** The bound context, binding again if it was closed. */
	private DirContext getContext() throws OmsDbException
	{
		// An open context is reused; the bind happens only on first use or after disconnect().
		if (m_ctx != null)
			return m_ctx;
		if (m_url == null)
			throw new OmsDbException("OmsLdap:  LDAP is not initialized (LDAP_URL)");

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
		env.put(Context.PROVIDER_URL, m_url);
		env.put(LDAP_CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);
		env.put(LDAP_READ_TIMEOUT, READ_TIMEOUT_MS);
		// An empty bind DN binds anonymously.
		if (m_bindDn != null && m_bindDn.length() > 0) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, m_bindDn);
			env.put(Context.SECURITY_CREDENTIALS, m_bindPasswd == null ? "" : m_bindPasswd);
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}

		// Reset so the flag reflects only this bind.
		m_authFailed = false;
		try {
			m_ctx = new InitialDirContext(env);
		} catch (AuthenticationException e) {
			m_authFailed = true;
			throw new OmsDbException("OmsLdap:  bind as " + m_bindDn + " refused: " + e.getMessage());
		} catch (NamingException e) {
			throw new OmsDbException("OmsLdap:  cannot connect to " + m_url + ": " + e.getMessage());
		}
		return m_ctx;
	}

	/** An OmsDbException for a failed LDAP operation; a lost connection is dropped. */
	private OmsDbException ldapError(String method, NamingException e)
	{
		// Only a lost connection drops the context; after other errors the bound context is kept.
		if (e instanceof CommunicationException || e instanceof ServiceUnavailableException)
			disconnect();
		return new OmsDbException("OmsLdap." + method + "():  " + e.getMessage());
	}

	/** DN of a member's entry: <RDN>=<memName>,<DNSUFF>. */
	private static String memberDn(OmsLdapMap map, String memName) throws OmsDbException
	{
		if (memName == null || memName.length() == 0)
			throw new OmsDbException("OmsLdap:  member name cannot be empty");
		try {
			// The Rdn escapes special characters and is added as the leftmost part: suffix
			// "ou=people,o=org", RDN uid and name "a,b" give "uid=a\,b,ou=people,o=org".
			LdapName dn = new LdapName(map.getDnSuffix());
			dn.add(new Rdn(map.getRdn(), memName));
			return dn.toString();
		} catch (InvalidNameException e) {
			throw new OmsDbException("OmsLdap:  invalid DN for member '" + memName + "': " + e.getMessage());
		}
	}

	/** The member name of a search result: the value of the naming attribute in its DN. */
	private static String rdnValue(OmsLdapMap map, SearchResult sr) throws NamingException
	{
		LdapName dn = new LdapName(sr.getNameInNamespace());
		if (dn.size() > 0) {
			// The last index of an LdapName is its leftmost RDN.
			Rdn rdn = dn.getRdn(dn.size() - 1);
			if (rdn.getType().equalsIgnoreCase(map.getRdn()))
				return rdn.getValue().toString();
		}
		// Falls back to the returned naming attribute when the DN does not start with it.
		Attribute attr = (sr.getAttributes() == null) ? null : sr.getAttributes().get(map.getRdn());
		return (attr == null || attr.size() == 0) ? null : attr.get(0).toString();
	}

	private static String paren(String filter)
	{
		String f = filter.trim();
		// Only a leading "(" is checked: "cn=*" becomes "(cn=*)".
		return f.startsWith("(") ? f : "(" + f + ")";
	}

	/** Name of an attribute in LDAP: its external name, or its OMM name. */
	private static String ldapAttName(OmsAttribDef def)
	{
		String name = def.getExternName();
		// A blank external name counts as none.
		if (name == null || name.trim().length() == 0)
			name = def.getName();
		return name.trim();
	}

	/** A value as stored in LDAP: text, or bytes for raw values. */
	private static Object toLdapValue(OmsAttribVal val)
	{
		switch (val.getType()) {
		case OmsAttribDef.OMS_RAW:
			return val.getBytes();
		case OmsAttribDef.OMS_DATE:
			// Dates are written as generalized time in UTC.
			SimpleDateFormat df = new SimpleDateFormat(GENERALIZED_TIME);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			return df.format(val.getDate());
		default:
			return val.getValueString();
		}
	}

	/** An LDAP value typed after the attribute definition. */
	private static OmsAttribVal toAttribVal(OmsAttribDef def, Object value) throws OmsDbException
	{
		OmsAttribVal val = new OmsAttribVal();
		val.setId(def.getId());
		try {
			if (def.getType() == OmsAttribDef.OMS_RAW) {
				// A raw value that came back as text is stored as its UTF-8 bytes.
				val.setValue(value instanceof byte[] ? (byte[]) value : value.toString().getBytes("UTF-8"));
				return val;
			}
			String s = (value instanceof byte[]) ? new String((byte[]) value, "UTF-8") : value.toString();
			switch (def.getType()) {
			case OmsAttribDef.OMS_INT:
				val.setValue(Integer.parseInt(s.trim()));
				break;
			case OmsAttribDef.OMS_FLOAT:
				val.setValue(Double.parseDouble(s.trim()));
				break;
			case OmsAttribDef.OMS_DATE:
				val.setValue(parseDate(s.trim()));
				break;
			default:
				val.setValue(s);
			}
		} catch (NumberFormatException e) {
			throw new OmsDbException("OmsLdap:  value '" + value + "' of " + ldapAttName(def) + " is not a number");
		} catch (UnsupportedEncodingException e) {
			throw new OmsDbException(e.getMessage());
		}
		return val;
	}

	/** Parses LDAP generalized time (UTC, offset or local), or OMM's own date format. */
	private static Date parseDate(String s) throws OmsDbException
	{
		String t = s;
		TimeZone tz = TimeZone.getDefault();
		// A trailing Z means UTC, and "+hhmm" or "-hhmm" becomes a GMT offset: "+0130" gives
		// "GMT+01:30". Without either, the server's default zone is used.
		if (t.endsWith("Z") || t.endsWith("z")) {
			t = t.substring(0, t.length() - 1);
			tz = TimeZone.getTimeZone("UTC");
		} else if (t.length() > 5 && (t.charAt(t.length() - 5) == '+' || t.charAt(t.length() - 5) == '-')) {
			tz = TimeZone.getTimeZone("GMT" + t.substring(t.length() - 5, t.length() - 2) + ":" + t.substring(t.length() - 2));
			t = t.substring(0, t.length() - 5);
		}
		// Fractions after '.' or ',' are dropped, so time finer than the last field given is lost.
		int frac = t.indexOf('.') >= 0 ? t.indexOf('.') : t.indexOf(',');
		if (frac >= 0)
			t = t.substring(0, frac);

		String[] formats = { "yyyyMMddHHmmss", "yyyyMMddHHmm", "yyyyMMddHH" };
		for (int i = 0; i < formats.length; i++) {
			// The format is chosen by exact length: 14, 12 or 10 digits.
			if (t.length() != formats[i].length() || !t.matches("[0-9]+"))
				continue;
			SimpleDateFormat df = new SimpleDateFormat(formats[i]);
			df.setTimeZone(tz);
			// Non-lenient, so a month of 13 or an hour of 25 is rejected rather than rolled over.
			df.setLenient(false);
			try {
				return df.parse(t);
			} catch (ParseException e) {
			}
		}
		try {
			// The fallback parses the original string, suffix included, in OMM's own format.
			SimpleDateFormat df = new SimpleDateFormat(OmsAttribVal.df.toPattern());
			df.setLenient(false);
			return df.parse(s);
		} catch (ParseException e) {
			throw new OmsDbException("OmsLdap:  value '" + s + "' is not a date");
		}
	}

	private static String getKey(ResourceBundle prop, String key)
	{
		try {
			return prop.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	private static OmsLdapMap getMapByName(String orgName) throws OmsDbException
	{
		if (m_maps == null)
			throw new OmsDbException("OmsLdap:  LDAP is not initialized (LDAP_URL)");
		// Matched ignoring case and the name's surrounding spaces; a null name always fails.
		for (int i = 0; orgName != null && i < m_maps.size(); i++) {
			OmsLdapMap map = (OmsLdapMap) m_maps.elementAt(i);
			if (map.getName().equalsIgnoreCase(orgName.trim()))
				return map;
		}
		throw new OmsDbException("OmsLdap:  organization '" + orgName + "' has no " + LDAP_ORG
			+ "<i> entry in the config file");
	}

	/** The map of an organization, by id; the id is looked up in om_orgname once. */
	private static OmsLdapMap getMap(int orgId) throws OmsDbException
	{
		if (m_maps == null)
			throw new OmsDbException("OmsLdap:  LDAP is not initialized (LDAP_URL)");
		// Once cached, an id keeps its map until the next init().
		OmsLdapMap map = m_orgMaps.get(Integer.valueOf(orgId));
		if (map != null)
			return map;

		String orgName = null;
		Connection con = getDbConnection();
		try {
			PreparedStatement pStmt = con.prepareStatement("SELECT orgname FROM om_orgname WHERE orgid = ?");
			pStmt.setInt(1, orgId);
			ResultSet rs = pStmt.executeQuery();
			if (rs.next())
				orgName = rs.getString(1);
			rs.close();
			pStmt.close();
			OmsDbOthers.commit(con);
		} catch (SQLException ex) {
			throw new OmsDbException(ex.getMessage());
		} finally {
			// The connection goes back to the pool on every path.
			freeDbConnection(con);
		}
		if (orgName == null)
			throw new OmsDbException("OmsLdap:  organization " + orgId + " does not exist");

		map = getMapByName(orgName);
		m_orgMaps.put(Integer.valueOf(orgId), map);
		return map;
	}

	/** The id of a map's organization, looked up in om_orgname; 0 when it does not exist. */
	private static int getOrgId(OmsLdapMap map) throws OmsDbException
	{
		int orgId = 0;
		Connection con = getDbConnection();
		try {
			PreparedStatement pStmt = con.prepareStatement("SELECT orgid FROM om_orgname WHERE orgname = ?");
			pStmt.setString(1, map.getName());
			ResultSet rs = pStmt.executeQuery();
			if (rs.next())
				orgId = rs.getInt(1);
			pStmt.close();
			OmsDbOthers.commit(con);
		} catch (SQLException ex) {
			throw new OmsDbException(ex.getMessage());
		} finally {
			freeDbConnection(con);
		}
		return orgId;
	}

	/** The organization's attributes kept in LDAP (extern = 1): id, name, type, external name. */
	private static OmsObList getLdapAttDefs(int orgId) throws OmsDbException
	{
		OmsObList defList = new OmsObList();
		Connection con = getDbConnection();
		PreparedStatement pStmt = null;
		try {
			pStmt = con.prepareStatement(
				"SELECT a.attid, attname, datatype, externname FROM om_orgattrib a, om_attribdef b"
				+ " WHERE a.orgid = ? AND a.attid = b.attid AND a.extern = 1 ORDER BY a.attid");
			pStmt.setInt(1, orgId);
			ResultSet rs = pStmt.executeQuery();
			while (rs.next()) {
				OmsAttribDef def = new OmsAttribDef((OmsSession) null);
				def.setId(rs.getInt(1));
				def.setName(rs.getString(2));
				def.setType(rs.getInt(3));
				String s = rs.getString(4);
				// A null external name is stored as "", which ldapAttName() treats as none.
				def.setExternName(s == null ? "" : s);
				defList.addElement(def);
			}
			rs.close();
			pStmt.close();
			OmsDbOthers.commit(con);
		} catch (SQLException ex) {
			throw new OmsDbException(ex.getMessage());
		} finally {
			try {
				if (pStmt != null)
					pStmt.close();   // closes its result set too
			} catch (SQLException ex) {
			}
			freeDbConnection(con);
		}
		return defList;
	}

	/** Ids of the LDAP organizations that exist now; later ones are found by getMap(). */
	private static void loadOrgIds(OmsDbConn dbConn) throws OmsDbException
	{
		// Without a connection nothing is cached; getMap() looks each id up when first needed.
		if (dbConn == null || dbConn.getConn() == null)
			return;
		try {
			PreparedStatement pStmt = dbConn.getConn().prepareStatement(
				"SELECT orgid FROM om_orgname WHERE orgname = ?");
			for (int i = 0; i < m_maps.size(); i++) {
				OmsLdapMap map = (OmsLdapMap) m_maps.elementAt(i);
				pStmt.setString(1, map.getName());
				ResultSet rs = pStmt.executeQuery();
				if (rs.next())
					m_orgMaps.put(Integer.valueOf(rs.getInt(1)), map);
				rs.close();
			}
			pStmt.close();
			OmsDbOthers.commit(dbConn.getConn());
		} catch (SQLException ex) {
			throw new OmsDbException(ex.getMessage());
		}
	}

	/**
		Name of the pool that dbConn came from: the pool of POOLS whose url
		setting is the one of dbConn's pool, or else the only JDBC pool.  Null
		when it cannot be told.
	*/
	private static String findPoolName(OmsDbConn dbConn, ResourceBundle prop)
	{
		String pools = getKey(prop, POOLS);
		if (pools == null)
			return null;

		String url = (dbConn == null) ? null : dbConn.getString(POOL_URL);
		OmsPoolManager poolMgr = OmsPoolManager.getInstance();
		String only = null;
		int numOfPool = 0;
		StringTokenizer token = new StringTokenizer(pools);
		while (token.hasMoreTokens()) {
			String name = token.nextToken();
			OmsConnectionPool pool = poolMgr.getConnectionPool(name);
			if (pool == null)
				continue;
			// A pool matches when its url setting equals dbConn's url.
			if (url != null && url.equals(poolMgr.getString(name, POOL_URL)))
				return name;
			only = name;
			numOfPool++;
		}
		// With a single live pool, that pool is taken even when its url differs.
		if (numOfPool == 1)
			return only;
		OmsDbOthers.debug(1, "OmsLdap: cannot tell the pool of the OMM database among " + pools);
		return null;
	}

	private static Connection getDbConnection() throws OmsDbException
	{
		if (m_poolName == null)
			throw new OmsDbException("OmsLdap:  the pool of the OMM database is unknown");
		Connection con = OmsPoolManager.getInstance().getConnection(m_poolName);
		if (con == null)
			throw new OmsDbException("OmsLdap:  no connection from pool " + m_poolName);
		return con;
	}

	private static void freeDbConnection(Connection con)
	{
		OmsPoolManager.getInstance().freeConnection(m_poolName, con);
	}
}
