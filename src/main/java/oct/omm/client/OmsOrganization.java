package oct.omm.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oct.omm.audit.OmsAudit;
import oct.omm.audit.OmsAuditCreateRecord;
import oct.omm.audit.OmsAuditDeleteRecord;
import oct.omm.audit.OmsAuditReadRecord;
import oct.omm.audit.OmsAuditUpdateRecord;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsComm;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsNotFoundException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsOrgMem;
import oct.omm.common.OmsPackage;
import oct.omm.common.OmsParamException;
import oct.omm.common.OmsUtil;
import oct.omm.db.RelationalDB;
import oct.omm.server.OmsConnectionPool;
import oct.omm.server.OmsPoolManager;

/**
 * Client-side handle for one organization. Most operations send an OmsPackage through the
 * session's comm and mirror the result in local fields. m_session is transient, so a deserialized
 * instance has no session until one is supplied, for example through copyOrg.
 */
public class OmsOrganization extends OmsObject implements Serializable {

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    static final long serialVersionUID = -7178549735533769566L;
    static final String EXTERN_PATH = OmsUtil.getPropKey("omm", "EXTERN_PATH");
    static final String EXT_XML = ".xml";
    static final String TAG_DOMAIN = "Domain";
    static final String TAG_ORGNAME = "Name";
    static final String TAG_EVAL_METHOD = "Eval_Method";
    static final String TAG_ACCESS_METHOD = "Access_Method";
    static final String TAG_URL = "URL";
    static final String TAG_AUTH = "Authcode";
    static final String TAG_XML = "XML";
    static final String LOCALHOST = "localhost";

    private transient OmsSession m_session;
    private int m_orgType; // organization type
    private OmsObList m_attribDefList; //the list of associated attribDefs
    private String m_datasrc = null; //datasource name (external only)
    private String m_keyTable = null; //table key column is on (external only)
    private String m_keyColumn = null; //key column in table (external only)
    private int m_keyType = 0; //column type of key (external only)
    private String m_passColName = null; //table column for password (external only)
    // attribute table list
    private OmsObList m_tabLinkList;

    protected String m_desc;//organization description

    private OmsOrganization(OmsSession sess, int orgType, OmsObList defList,
	int id, String name) {
	// Used by copyOrg. The id and name are taken as given, with no server lookup.
	m_session = sess;
	m_orgType = orgType;
	m_attribDefList = defList;
	m_tabLinkList = new OmsObList(OMS_STRING_LST);
	m_id = id;
	m_name = name;
    }

    /**
     * Leaves the session null. Methods that contact the server need a session, so they fail until
     * one is attached.
     */
    public OmsOrganization() {
	m_session = null;
	m_orgType = 0;
	m_attribDefList = new OmsObList(OMS_ATTDEF_LST); //the list of associated attribDefs
	m_tabLinkList = new OmsObList(OMS_STRING_LST);
    }

    public OmsOrganization(OmsSession sess) throws OmsException {
	// The session is required at construction, so later calls on this object can reach the server.
	if (sess == null) {
	    throw new OmsParamException("Session cannot be null.");
	}
	m_session = sess;
	m_orgType = 0;
	m_attribDefList = new OmsObList(OMS_ATTDEF_LST); //the list of associated attribDefs
	m_tabLinkList = new OmsObList(OMS_STRING_LST);
    }

    // case of a get by id
    public OmsOrganization(OmsSession sess, int orgId) throws OmsException,
	OmsNotFoundException {
	ctor(sess, null, orgId);
    }

    // case of a get by name
    public OmsOrganization(OmsSession sess, String orgName) throws OmsException,
	OmsNotFoundException {
	// Empty names are rejected here; the lookup itself happens in ctor.
	if (orgName == null || orgName.length() == 0) {
	    throw new OmsParamException("Organization name cannot be null or empty: " +
		orgName + ".");
	}
	ctor(sess, orgName, 0);
    }

    // case where the organization's id isn't known during the get
    private OmsOrganization(OmsSession sess, String orgName, int orgId)
	throws OmsException, OmsNotFoundException {

        ctor(sess, orgName, orgId);
    }

    private void ctor(OmsSession sess, String orgName, int orgId)
	throws OmsException, OmsNotFoundException {
	if( sess == null ) {
	    throw new OmsParamException("Session cannot be null.");
        }
	// A non-positive id is allowed only together with a name. An id of 0 means "look up by name",
	// and only then are the name rules below applied.
	if (orgId <= 0) {
	    if (orgName == null) {
		throw new OmsParamException("Invalid organization id : " + orgId +
		    "." + "  Organization id must be greater than 0.");
	    }
	}

	if(orgId == 0) {
	    if(orgName.length() == 0) {
		throw new OmsParamException("Organization name cannot be empty.");
            }
	}

	if(orgId == 0) {
            if(OmsObject.hasIllegalChar(orgName)) {
		throw new OmsParamException("Invalid organization name.");
	    }

	    if(orgName.length() > 30) {
		throw new OmsParamException("Organization name exceed max length(30 chars).");
	    }
	}

	m_session = sess;
	OmsObList defList = new OmsObList(OMS_ATTDEF_LST);
	OmsPackage request = new OmsPackage(OMS_GET_ORG);
	// The id is always sent. The name follows only when the id is 0, so the request carries the
	// name only for a lookup by name.
	request.insert(orgId);
	if (orgId == 0) {
	    request.insert(orgName);
	}
	try {
	    // Reply fields are read in the fixed order the server writes them. Inserting, removing or
	    // reordering a read shifts every later field.
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    m_id = reply.getInt();
	    m_name = reply.getString();
	    m_orgType = reply.getInt();
	    m_attribDefList = (OmsObList) reply.getObject();
	    m_tabLinkList = (OmsObList) reply.getObject();
	    m_desc = reply.getString();
	    m_datasrc = reply.getString();
	    m_keyTable = reply.getString();
	    m_keyColumn = reply.getString();
	    m_keyType = reply.getInt();
	    m_passColName = reply.getString();
	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {

			audit.addAuditRecord(new OmsAuditReadRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, true));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    ex1);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	} catch(OmsException ox) {

	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
        	OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {

			audit.addAuditRecord(new OmsAuditReadRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, false));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    ox);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	    throw ox;
	} catch( Exception x ){
	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {

			audit.addAuditRecord(new OmsAuditReadRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, false));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    x);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	    throw new OmsException(x.getClass().getName() + " " + x.getMessage());
	}
    }

    public int create(String orgName, int orgType)
	throws OmsException, OmsDupException, OmsParamException {
	return create(orgName, orgType, "");
    }

    public int create(String orgName, int orgType, String desc)
	throws OmsException, OmsDupException, OmsParamException {
	// orgName must be non-null; a null reaches length() and throws NullPointerException.
	if (orgName.length() == 0) {
	    throw new OmsParamException("Organization name cannot be empty.");
	}

	if( OmsObject.hasIllegalChar( orgName )) {
	    throw new OmsParamException("Invalid organization name.");
        }

       	if(orgType < OMS_ORG_MIN || orgType > OMS_ORG_MAX) {
	    throw new OmsParamException("Invalid organization type.");
	}

	if (orgName.length() > 30) {
	    throw new OmsParamException("Organization name exceed max length(30 chars).");
	}

	// A null description is stored and sent as "".
	if (desc == null) {
	    desc = "";
	}

	OmsPackage request = new OmsPackage(OMS_CREATE_ORG);

	request.insert(orgName);
	request.insert(orgType);
	request.insert(desc);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    // Local fields are set only after the server returns the new id, so a failed create leaves
	    // them unchanged.
	    m_id = reply.getInt();
	    m_orgType = orgType;
	    m_name = orgName;
	    m_desc = desc;

	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {
			// The create record is written after the local fields are filled, so it sees the new
			// id, name, type and description.
			audit.addAuditRecord(new OmsAuditCreateRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, this, objectType, true));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    ex1);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code

	    return m_id;
	} catch(OmsException ox) {
	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {

		    	audit.addAuditRecord(new OmsAuditCreateRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, this, objectType, false));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    ox);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	    throw ox;
	} catch( Exception x ){
	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {

			audit.addAuditRecord(new OmsAuditCreateRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, this, objectType, false));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    x);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	    throw new OmsException( x.getMessage() );
	}
    }

    public void delete() throws OmsException, OmsNotFoundException {
	// An unset id (0 or less) is refused before any request is sent.
	if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}

	OmsPackage request = new OmsPackage(OMS_DELETE_ORG);
	request.insert(m_id);
	request.insert(m_orgType);

	try {
	    // Local fields are not cleared after a successful delete; the object still holds the
	    // removed id.
	    m_session.m_comm.sendAndReceiveWithThis(request);

	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {
			audit.addAuditRecord(new OmsAuditDeleteRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, true));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    ex1);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	} catch(OmsException ox) {
	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {
			audit.addAuditRecord(new OmsAuditDeleteRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, false));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    ox);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	    throw ox;
	} catch( Exception x ){
	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {
			audit.addAuditRecord(new OmsAuditDeleteRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, false));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    x);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	    throw new OmsException( x.getMessage() );
	}
    }

    public OmsOrganization copyOrg(OmsSession sess) {
        // The new object shares this object's attribute definition list; the list itself is not
        // duplicated. It starts with an empty table link list, and description and external-table
        // fields are not carried over.
        return new OmsOrganization(sess, m_orgType, m_attribDefList, m_id, m_name);
    }

    /********************************************************************/
    // getting and setting methods

    public int getType() {
	return m_orgType;
    }

    /**
     * This and the other setters below change local fields only; nothing is sent to the server.
     */
    public void setType(int orgType) {
	m_orgType = orgType;
    }

    public String getDescription() {
	return m_desc;
    }

    public void setDescription(String desc) {
	m_desc = desc;
    }

    public String getDataSrc() {
	return m_datasrc;
    }

    public void setDataSrc(String datasrc) {
	m_datasrc = datasrc;
    }

    public String getKeyTable() {
	return m_keyTable;
    }

    public void setKeyTable(String keyTable) {
	m_keyTable = keyTable;
    }

    public String getKeyColumn() {
	return m_keyColumn;
    }

    public void setKeyColumn(String keyColumn) {
	m_keyColumn = keyColumn;
    }

    public int getKeyType() {
	return m_keyType;
    }

    public void setKeyType(int keyType) {
	m_keyType = keyType;
    }

    public String getPassColName() {
	return m_passColName;
    }

    public void setPassColName(String passColName) {
	m_passColName = passColName;
    }

    // At the time of creation, allow setting of multiple keys.
    public int createExt(String orgName, int orgType, String desc,
      		         String datasrc, String keyTable, List keyColumns,
			 List keyTypes, String passColName)
		      	 throws OmsException, OmsDupException, OmsParamException {

	if(keyColumns == null || keyColumns.size() < 1) {
	    throw new OmsException("Key column list cannot be empty.");
	}

	if(keyTypes == null || keyTypes.size() < 1) {
	    throw new OmsException("Key type list cannot be empty.");
	}

	if(keyColumns.size() != keyTypes.size()) {
	    throw new OmsException("Number of key columns must match number of key types.");
	}

	// Multiple keys need a DBMS datasource. An unknown name also fails this check, because
	// instanceof is false for null.
	Object pool = OmsPoolManager.getInstance().getConnectionPool(datasrc);
	if (!(pool instanceof OmsConnectionPool)) // not a dbms datasource
	    throw new OmsParamException("Data source name invalid. Only DBMS datasource support multiple keys.");

	//Encode the key columns into one string
	String encodedKeys = RelationalDB.encodeMultiKey(keyColumns);

	//Encode the key types into one value
	int encodedTypes = RelationalDB.encodeMultiType(keyTypes);

	return createExt(orgName, orgType, desc,
			datasrc, keyTable, encodedKeys,
			encodedTypes, passColName);
    }

    public int createExt(String orgName, int orgType, String desc,
      		         String datasrc, String keyTable, String keyColumn,
			 int keyType, String passColName)
		      	 throws OmsException, OmsDupException, OmsParamException {
	if (orgName.length() == 0) {
	    throw new OmsParamException("Organization name cannot be empty.");
	}

	if (OmsObject.hasIllegalChar(orgName)) {
	    throw new OmsParamException("Invalid organization name.");
	}

	// Only the non-native types in this range pass. OMS_NON_NATIVE_NNSY_USER_ORG is rejected next,
	// and any other type in the range falls to the final else below.
	if (orgType < OMS_NON_NATIVE_REL_USER_ORG || orgType > OMS_NON_NATIVE_NNSY_NONUSER_ORG) {
	    throw new OmsParamException("Invalid organization type.");
	}

	else if(orgType == OMS_NON_NATIVE_NNSY_USER_ORG) {
	    throw new OmsParamException("OMS_NON_NATIVE_NNSY_USER_ORG not supported yet.");
	}

	if (orgName.length() > 30) {
	    throw new OmsParamException("Organization name exceed max length(30 chars).");
	}

	// A relational user organization needs a password column. Non-user types always send an empty
	// password column, whatever the caller passed.
	if(orgType == OMS_NON_NATIVE_REL_USER_ORG) {
	    if(passColName == null || passColName.length() == 0) {
	        // This case throws OmsDbException rather than OmsParamException.
	        throw new OmsDbException("Missing password.");
	    }
	}

	else if(orgType == OMS_NON_NATIVE_REL_NONUSER_ORG || orgType == OMS_NON_NATIVE_NNSY_NONUSER_ORG) {
	    passColName = "";
	}

	else {
	    throw new OmsParamException("createExt only supports organization type OmsObject.OMS_NON_NATIVE_REL_USER_ORG" +
		" and OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG and OmsObject.OMS_NON_NATIVE_NNSY_NONUSER_ORG");
	}

	if(datasrc == null||keyTable == null||keyColumn == null ||
	   datasrc.length()==0||keyTable.length()==0||keyColumn.length()==0) {
	    throw new OmsParamException("External table information cannot be empty.");
	}

	if (desc == null) {
	    desc = "";
	}

	OmsPackage request = new OmsPackage(OMS_CREATE_EXTORG);

	request.insert(orgName);
	request.insert(orgType);
	request.insert(desc);
	request.insert(datasrc);
	request.insert(keyTable);
	request.insert(keyColumn);
	request.insert(keyType);
	request.insert(passColName);
	try {
	    // Unlike create, this path writes no audit record.
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    m_id = reply.getInt();
	    m_orgType = orgType;
	    m_name = orgName;
	    m_desc = desc;

	    return m_id;
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    public boolean defineExtTableLinks(String attributeTable, List linkDef) throws OmsException,
						    OmsParamException {

	if(linkDef == null || linkDef.size() == 0) {
	    throw new OmsParamException("Link definition cannot be empty.");
	}
	int defSize = linkDef.size();
	// Link definitions come in pairs, so an odd count is rejected before anything is sent.
	if((defSize % 2) != 0) {
	    throw new OmsParamException("Link definition list must be even sized.");
	}

	//Last table should match the attribute table
	String lastTable = (String)linkDef.get(defSize - 1);
	// The last list item must have the form "table:..." with the part before the first ':' equal
	// to attributeTable. Example: for attributeTable "ADDR", "ADDR:ID" passes, while "ADDR" and
	// "ADDRX:ID" fail. attributeTable must be non-null.
	if(lastTable.indexOf(":") < 0 || !attributeTable.equals(lastTable.substring(0, lastTable.indexOf(":")))) {
	    throw new OmsParamException("Last item in the list must contain the attribute table.");
	}

	OmsObList tabList = new OmsObList(OMS_STRING_LST);
	tabList.addAll(linkDef);
	OmsPackage request = new OmsPackage(OMS_DEFINE_TABLINKS);

	request.insert(m_id);
	request.insert(m_orgType);
	request.insert(attributeTable);
	request.insert(tabList);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    boolean result = reply.getBoolean();
	    // The table is recorded locally only when the server reports success. No duplicate check
	    // is made, so defining the same table twice adds it twice.
	    if(result) {
		m_tabLinkList.addElement(attributeTable);
	    }
	    return result;
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    // supports multiple keys
    public void allowExternalAttribute(String datasource,
				       String table,
				       List columnList,
				       List columnTypeList)
				       throws OmsParamException, OmsException{

	if(columnList == null || columnList.size() < 1) {
	    throw new OmsException("Column list cannot be empty.");
	}

	if(columnTypeList == null || columnTypeList.size() < 1) {
	    throw new OmsException("Column type list cannot be empty.");
	}

	if(columnList.size() != columnTypeList.size()) {
	    throw new OmsException("Number of key columns must match number of key types.");
	}

	//Encode the key columns into one string
	String encodedKeys = RelationalDB.encodeMultiKey(columnList);

	//Encode the key types into one value
	int encodedTypes = RelationalDB.encodeMultiType(columnTypeList);

	allowExternalAttribute(datasource, table, encodedKeys, encodedTypes);
    }

    public void allowExternalAttribute(String datasource,
				       String table,
				       String column,
				       int columnType)
				       throws OmsParamException, OmsException{

	// Only native organizations accept external attributes; the type check runs before anything is
	// sent.
	if(m_orgType != OMS_NATIVE_USER_ORG && m_orgType != OMS_NATIVE_NONUSER_ORG) {
	    throw new OmsParamException("This method is only valid for internal organization.");
	}

	// A single column must have type 1 or 3. Any other value is treated as a multi-key encoding;
	// it is accepted only if it decodes to more than one type and every decoded type is 1 or 3.
	if(columnType != 1 && columnType != 3) {
	    //Check for multi-key
	    List types = RelationalDB.decodeMultiType(columnType);
	    if(types.size() > 1) {
		for(int i = 0; i < types.size(); i++) {
		    int t = ((Integer)types.get(i)).intValue();
		    if(t != 1 && t != 3) {
			throw new OmsParamException("An invalid column type for one of the column keys.");
		    }
		}
	    }
	    else {
	        throw new OmsParamException("Invalid column type.");
	    }
	}

	OmsPackage request = new OmsPackage(OMS_ALLOW_EXTATT);

	request.insert(m_id);
	request.insert(datasource);
	request.insert(table);
	request.insert(column);
	request.insert(columnType);

	try {
	    m_session.m_comm.sendAndReceiveWithThis(request);
	}
	catch(OmsException ox) {
	    throw ox;
	}
	catch(Exception x) {
	    throw new OmsException( x.getMessage() );
	}
    }

    public void addExtAttribute(OmsAttribDef attrib, boolean bRequired,
				String datasrc, String table, String column)
	throws OmsException, OmsNotFoundException, OmsDupException, OmsParamException {

	if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}

	if (attrib.getId() <= 0) {
	    throw new OmsParamException("Cannot add null attribute object.");
	}

	if (datasrc == null||table == null||column == null ||
	    datasrc.length()==0||table.length()==0||column.length()==0) {
	    throw new OmsParamException("Datasource,table, and column information must be specified.");
	}

	// Same duplicate rule as addAttribute: checked by id against the local list, and the list is
	// updated only on reply type id 0.
	for(int i = 0; i<m_attribDefList.size(); i++) {
	    OmsObject att = (OmsObject) m_attribDefList.elementAt(i);
	    if (attrib.getId() == att.getId()) {
		throw new OmsDupException(
		    "Cannot add the attribute which is associated with this organization.");
	    }
	}
	OmsPackage request = new OmsPackage(OMS_ADD_EXTATT);

	request.insert(attrib.getName());
	request.insert(m_id);
	request.insert(m_orgType);
	request.insert(bRequired);
	request.insert(datasrc);
	request.insert(table);
	request.insert(column);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    if (reply.getTypeId() == 0) {
			m_attribDefList.addElement(attrib);
	    }
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    public void join(OmsMember member, String key)
	throws OmsException, OmsNotFoundException, OmsParamException {
	// A non-empty key is required, along with the member; the same rule applies in rejoin.
	if (member == null || key == null || key.length() < 1) {
	    throw new OmsParamException("Invalid parameters.");
	}

	OmsPackage request = new OmsPackage(OMS_JOIN);
	request.insert(member.getId());
	request.insert(getId());
	request.insert(key);

	try {
	    m_session.m_comm.sendAndReceiveWithThis(request);
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    public void unjoin(OmsMember member)
	throws OmsException, OmsNotFoundException, OmsParamException {
	if (member == null) {
	    throw new OmsParamException("Invalid parameter.");
	}

	OmsPackage request = new OmsPackage(OMS_UNJOIN);
	// Only the member id is sent; this organization's id is not part of the request.
	request.insert(member.getId());

	try {
	    m_session.m_comm.sendAndReceiveWithThis(request);
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    public void rejoin(OmsMember member, String key)
	throws OmsException, OmsNotFoundException, OmsParamException {
	if (member == null || key == null || key.length() < 1) {
	    throw new OmsParamException("Invalid parameters.");
	}

	OmsPackage request = new OmsPackage(OMS_REJOIN);
	request.insert(member.getId());
	request.insert(getId());
	request.insert(key);

	try {
	    m_session.m_comm.sendAndReceiveWithThis(request);
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    public OmsObList getTabLinkDefList(String attribTableName)
	throws OmsException, OmsParamException {
	if (attribTableName == null || attribTableName.length() < 1) {
	    throw new OmsParamException("Invalid parameters.");
	}

	OmsPackage request = new OmsPackage(OMS_GET_TABLINKDEF);
	request.insert(getId());
	request.insert(attribTableName);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    return (OmsObList) reply.getObject();
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    public OmsSession getSession() {
        return m_session;
    }

    /********************************************************************/
    // Attribute management  methods

    public void addAttribute(OmsAttribDef attrib, int extern,
			     String extnName, boolean bRequire)
	throws OmsException, OmsNotFoundException, OmsDupException, OmsParamException {
	addAttribute(attrib, extern, extnName, bRequire, null);
    }

    public void addAttribute(OmsAttribDef attrib, int extern,
			     String extnName, boolean bRequire,
			     String extnColName)
	throws OmsException, OmsNotFoundException, OmsDupException, OmsParamException {

	if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}

	if (attrib.getId() <= 0) {
	    throw new OmsParamException("Cannot add null attribute object.");
	}

	// Duplicates are detected by id against the local list only. The list grows only when the
	// reply type id is 0.
	for(int i = 0; i<m_attribDefList.size(); i++) {
	    OmsObject att = (OmsObject) m_attribDefList.elementAt(i);
	    if (attrib.getId() == att.getId()) {
		throw new OmsDupException(
		    "Cannot add the attribute which is associated with this organization.");
	    }
	}

	OmsPackage request = new OmsPackage(OMS_ADD_ATT);
	request.insert(attrib.getName());
	request.insert(m_id);
	request.insert(extern);
	request.insert(extnName);
	request.insert(bRequire);
	request.insert(extnColName);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    // The update audit record below is written as success even when the reply type id is not 0
	    // and nothing was added locally.
	    if (reply.getTypeId() == 0)
		m_attribDefList.addElement(attrib);

	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {
			audit.addAuditRecord(new OmsAuditUpdateRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, this, objectType, true));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    ex1);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	} catch(OmsException ox) {
	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {
			audit.addAuditRecord(new OmsAuditUpdateRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, this, objectType, false));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    ox);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	    throw ox;
	} catch( Exception x ){
	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {
			audit.addAuditRecord(new OmsAuditUpdateRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, this, objectType, false));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    x);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	    throw new OmsException( x.getMessage() );
	}
    }

    public void dropAttribute(OmsAttribDef attrib)
	throws OmsException, OmsNotFoundException, OmsParamException {

	boolean found = false;

	if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}

	if (attrib.getId() <= 0) {
	    throw new OmsParamException("Cannot drop null attribute object.");
	}

	// The attribute must already be in the local list. Otherwise the drop is refused before any
	// request is sent.
	for(int i = 0; i<m_attribDefList.size(); i++) {
	    OmsObject att = (OmsObject) m_attribDefList.elementAt(i);
	    if (attrib.getId() == att.getId()) {
		found = true;
		break;
	    }
	}

	if(!found) {
	    throw new OmsNotFoundException(
		"Cannot drop the attribute which is not associated with this " +
		"organization yet.");
	}

	OmsPackage request = new OmsPackage(OMS_DROP_ATT);
	request.insert(attrib.getName());
	request.insert(m_id);
	request.insert(m_orgType);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    // A reply type id of 0 means success. Any other value leaves the local list untouched and
	    // writes no success record.
	    if (reply.getTypeId() == 0) {
		for( int i = 0; i < m_attribDefList.size(); i++ ) {
		    if( attrib.getId() == ((OmsAttribDef)m_attribDefList.elementAt( i )).getId() ) {
			// The success audit record is written inside the loop, once for each entry removed.
			// The add methods reject duplicate ids, so normally this runs once.
			m_attribDefList.removeElementAt( i );
			// start of auditing code
			try {
			    // set up user id
			    String userID = m_session.getOmsUser().getUserName();

			    // create db name
			    OmsConnectionPool p =
				OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

			    String databaseString =
				p.getUserName() + "@" + p.getURL();

			    // get the object id
			    int objectID = getId();
			    int objectType = 0; // Organization Object

			    OmsAudit audit = null;
			    // get the oms audit registry and make a call to the method to add a record
			    try {

				audit = OmsAudit.getInstance();

				try {
				    audit.addAuditRecord(new OmsAuditUpdateRecord(
					userID, new java.sql.Date((new java.util.Date()).getTime()),
					databaseString, objectID, this, objectType, true));
				} catch(Exception ex1) {
				    System.out.println("Could not write record due to exception:" +
					ex1);
				}

			    } catch(Exception ex) {}
			} catch (Exception ex) {
					// this is to catch any exceptions in getting user, databasestring and object info
			}
			// end of auditing code
		      }
		}
	    }
	} catch(OmsException ox) {
	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {
			audit.addAuditRecord(new OmsAuditUpdateRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, this, objectType, false));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    ox);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	    throw ox;
	} catch( Exception x ) {
	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {
			audit.addAuditRecord(new OmsAuditUpdateRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, this, objectType, false));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    x);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	    throw new OmsException( x.getMessage() );
	}
    }

    void setAttribDefList(OmsObList attDefList) {
	m_attribDefList = attDefList;
    }

    public OmsObList getAttribDefList() {
      	return m_attribDefList;
    }

    public OmsObList getAttributeTableList() {
	return m_tabLinkList;
    }

    // returns copies of the associated attribute definitions
    public OmsObList getAttributeList() throws OmsException, OmsNotFoundException {
	// The catch also wraps the OmsException thrown for an unset id, so callers get a plain
	// OmsException with the same message.
	try {
      	  if (m_id <= 0) {
	      throw new OmsException("Null organization object.");
	    }

           OmsObList attribDefList = new OmsObList(OMS_ATTDEF_LST);
           for(int i = 0; i<m_attribDefList.size(); i++ ) {
              // Each definition is rebuilt field by field, so callers can change the returned
              // objects without touching the definitions held here.
              OmsAttribDef copy = new OmsAttribDef();
              OmsAttribDef original = (OmsAttribDef) m_attribDefList.elementAt( i );
              copy.setId(original.getId());
              copy.setName(original.getName());
              copy.setConstraint(original.getConstraint());
              copy.setType(original.getType());
              copy.setExternName(original.getExternName());
              copy.setRequire(original.isRequired());
              copy.setExtern(original.getExtern());
              copy.setExternColName(original.getExternColName());
              attribDefList.addElement(copy);
            	}
	    return attribDefList;
	}
	catch(Exception x) {
	    throw new OmsException( x.getMessage() );
	}
     }

    /**
     * Get the internal or external attribute values.
     */
    public OmsObList getValueSet(String attrib)
	throws OmsException, OmsNotFoundException, OmsParamException {
	return getValueSet(attrib, null);
    }

    /**
     * Get the internal or external attribute values.
     */
    public OmsObList getValueSet(String attrib, String expr)
	throws OmsException, OmsNotFoundException, OmsParamException {
	if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}
	// attrib must be non-empty; expr is sent as given, null included.
	if (attrib == null || attrib.length() <= 0) {
	    throw new OmsParamException("Cannot add null attribute object.");
	}

	OmsPackage request = new OmsPackage(OMS_GET_VAL_SET);
	request.insert(attrib);
	request.insert(m_id);
	request.insert(expr);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    return (OmsObList) reply.getObject();
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    public OmsObList getAssocValueSet(String attrib, String assocAttrib, String assocAttValue)
	throws OmsException, OmsNotFoundException, OmsParamException {
	if( OmsObject.hasIllegalMemChar( attrib )) {
	    throw new OmsParamException("Invalid attribute name" + attrib + ". Character " +
					"~`!#$%^*()+=[]{}|?><" + " are illegal!");
	}

	if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}

	if (attrib.length() == 0) {
	    throw new OmsParamException("Attribute name cannot be empty");
	}

	if (attrib.length() > 30) {
	    throw new OmsParamException("Attribute name exceed max length(20 chars).");
	}

	// The associated attribute matters only when a value is given. Without a value it is sent as
	// null, and any name passed is dropped.
	if (assocAttValue != null && assocAttValue.length() > 0) {
	    if (assocAttValue.length() > 50) {
		throw new OmsParamException("Attribute value exceed max length(50 chars).");
	    }
	    if (assocAttrib == null || assocAttrib.length() <= 0) {
		throw new OmsParamException("Associated attribute name cannot be empty");
	    }
	}
	else {
	    // without a value the associated attribute is ignored
	    assocAttrib = null;
	}

	OmsPackage request = new OmsPackage(OMS_GET_ASSOC_VAL_SET);
	request.insert(attrib);
	request.insert(m_id);
	request.insert(assocAttrib);
	request.insert(assocAttValue);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    return (OmsObList) reply.getObject();
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    public String getOwner() throws OmsException, OmsNotFoundException {
	if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}

	OmsPackage request = new OmsPackage(OMS_GETOWNER);
	request.insert(m_id);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    return (String) reply.getObject();
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    public void updateDescription(String desc) throws OmsException, OmsNotFoundException {
	if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}

	// A null description is sent and stored as "". m_desc changes only after the server accepts
	// the update.
	if (desc == null) {
	    desc = "";
	}

	OmsPackage request = new OmsPackage(OMS_UPDATE_ORGDESC);
	request.insert(m_id);
	request.insert(desc);

	try {
	    m_session.m_comm.sendAndReceiveWithThis(request);
	    m_desc = desc;
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    public void setOwner(OmsMember mem) throws OmsException, OmsNotFoundException {
	if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}

	if (mem.getId() <= 0) {
	    throw new OmsException("Cannot set a null member to be an owner.");
	}

	OmsPackage request = new OmsPackage(OMS_SETOWNER);
	// The member's own organization id is sent along with its member id and this organization's
	// id.
	request.insert(mem.getId());
	request.insert(mem.getOrgId());
	request.insert(m_id);

	try {
	    m_session.m_comm.sendAndReceiveWithThis(request);

	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {
			audit.addAuditRecord(new OmsAuditUpdateRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, this, objectType, true));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    ex1);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	} catch(OmsException ox) {
	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {
			audit.addAuditRecord(new OmsAuditUpdateRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, this, objectType, false));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    ox);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	    throw ox;
	} catch( Exception x ){
	    // start of auditing code
	    try {
		// set up user id
		String userID = m_session.getOmsUser().getUserName();

		// create db name
		OmsConnectionPool p =
		    OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());

		String databaseString =
		    p.getUserName() + "@" + p.getURL();

		// get the object id
		int objectID = getId();
		int objectType = 0; // Organization Object

		OmsAudit audit = null;
		// get the oms audit registry and make a call to the method to add a record
		try {

		    audit = OmsAudit.getInstance();

		    try {
			audit.addAuditRecord(new OmsAuditUpdateRecord(
			    userID, new java.sql.Date((new java.util.Date()).getTime()),
			    databaseString, objectID, this, objectType, false));
		    } catch(Exception ex1) {
			System.out.println("Could not write record due to exception:" +
			    x);
		    }

		} catch(Exception ex) {}
	    } catch (Exception ex) {
			// this is to catch any exceptions in getting user, databasestring and object info
	    }
	    // end of auditing code
	    throw new OmsException( x.getMessage() );
	}
    }

    public int size() throws OmsException {
	return size(null);
    }

    // number of members matching the expression (all members if empty)
    public int size(String expr) throws OmsException {
	// A null expression is sent as "".
	if (expr == null) {
	    expr = "";
	}

	OmsPackage request = new OmsPackage(OMS_GETORGSIZE);
	request.insert(m_id);
	request.insert(expr);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    return reply.getInt();
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    /**
     * Get the members whose string attribute equals the given value.
     *
     * @attName Name of an Internal or External Attribute
     * @attValue Value used for searching
     */
    public OmsObList getMembersByAttrib(String attName, String attValue)
	           throws OmsException, OmsParamException {
        boolean exist = false;
	boolean sameType = false;

        if(m_id <= 0) {
            throw new OmsException("Null organization object.");
        }
	// only characters illegal in an attribute name are rejected
        if( OmsObject.hasIllegalMemChar( attName ) ) {
	    throw new OmsParamException("Invalid attribute name " + attName + ". Character " +
					"~`!#$%^*()+=[]{}|?><" + " are illegal!");
	}

        if (attName.length() > 30) {
	    throw new OmsParamException("Attribute name exceed max length(20 chars).");
	}

	// attValue must be non-null; its length is checked before the emptiness test.
	if (attValue.length() > 50) {
	    throw new OmsParamException("Attribute value exceed max length(50 chars).");
	}

        if (attName.length() == 0) {
	    throw new OmsParamException("Attribute name cannot be empty");
	}

        if (attValue.length() == 0) {
	    throw new OmsParamException("Attribute value cannot be empty");
	}

	//Allow this special case
	if (attName.equalsIgnoreCase(OMS_ACCTNAME)) {
	    exist = true;
	    sameType = true;
	}
	else {
	    for (int i = 0; i<m_attribDefList.size(); i++) {
	        OmsAttribDef att = (OmsAttribDef) m_attribDefList.elementAt(i);

		if (attName.compareTo(att.getName()) == 0) {
		    exist = true;
        	    if (att.getType() == OmsAttribDef.OMS_STRING) {
	        	sameType = true;
	    	    }
		    break;
	        }
	    }
	}

        if(!exist) {
            throw new OmsNotFoundException("Attribute ["+attName+
            		                   "] is not associated with this organization yet.");
	}

        if(!sameType) {
	    throw new OmsParamException("Invalid attribute type.");
	}

        // Example: attName "dept" and attValue "Sales" give the expression dept== 'Sales'.
        String expr = new String(attName+"== '"+ attValue + "'");

	OmsObList scopeList = new OmsObList(OMS_OBJECT_LST);
        scopeList.addElement(this);

	OmsPackage request = new OmsPackage(OMS_RESOLVE_ROLE);
	OmsObList memList = new OmsObList();

	request.insert(expr);
	request.insert(scopeList);
	// Limit -1 and false match the defaults of resolveExpression(expr), with this organization as
	// the only scope.
	request.insert(-1);
	request.insert(false);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis( request );
	    memList = (OmsObList) reply.getObject();
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ) {
	    throw new OmsException( x.getMessage() );
	}
	return memList;
    }

    /**
     * Get the members whose integer attribute compares to the given value.
     *
     * @attName Name of an Internal or External Attribute
     * @relOp Relational operator
     * @attValue Value used for searching
     */
    public OmsObList getMembersByAttrib(String attName, String relOp, int attValue)
	           throws OmsException, OmsParamException {
        boolean exist = false;
	boolean sameType = false;


        if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}

	if( OmsObject.hasIllegalMemChar( attName )) {
	    throw new OmsParamException("Invalid attribute name " + attName + ". Character " +
					"~`!#$%^*()+=[]{}|?><" + " are illegal!");
	}

	if (attName.length() > 30) {
	    throw new OmsParamException("Attribute name exceed max length(20 chars).");
	}

	if (attName.length() == 0) {
	    throw new OmsParamException("Attribute name cannot be empty");
	}

	for (int i = 0; i<m_attribDefList.size(); i++) {
	    OmsAttribDef att = (OmsAttribDef) m_attribDefList.elementAt(i);

	    if (attName.compareTo(att.getName()) == 0) {

                exist = true;

        	if (att.getType() == OmsAttribDef.OMS_INT) {
	           sameType = true;
	    	}
		break;
	     }
	}

	if(!exist) {
            throw new OmsNotFoundException("Attribute ["+attName+
             	                   "] is not associated with this organization yet.");
	}

        if(!sameType) {
	    throw new OmsParamException("Invalid attribute type.");
	}

        // Example: attName "age", relOp ">=" and 30 give "age >= 30". relOp is inserted as given.
        String expr = new String(attName+" " + relOp + " " + attValue);

	OmsObList scopeList = new OmsObList(OMS_OBJECT_LST);
        scopeList.addElement(this);

	OmsPackage request = new OmsPackage(OMS_RESOLVE_ROLE);
	OmsObList memList = new OmsObList();

	request.insert(expr);
	request.insert(scopeList);
	request.insert(-1);
	request.insert(false);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis( request );
	    memList = (OmsObList) reply.getObject();
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ) {
	    throw new OmsException( x.getMessage() );
	}
	return memList;
    }

    /**
     * Get the members whose numeric attribute compares to the given value.
     *
     * @attName Name of an Internal or External Attribute
     * @relOp Relational operator
     * @attValue Value used for searching
     */
    public OmsObList getMembersByAttrib(String attName, String relOp, double attValue)
	           throws OmsException, OmsParamException {
        boolean exist = false;
	boolean sameType = false;

	if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}

	if( OmsObject.hasIllegalMemChar( attName )) {
	    throw new OmsParamException("Invalid attribute name " + attName + ". Character " +
					"~`!#$%^*()+=[]{}|?><" + " are illegal!");
	}

	if (attName.length() > 30) {
	    throw new OmsParamException("Attribute name exceed max length(20 chars).");
	}

	if (attName.length() == 0) {
	    throw new OmsParamException("Attribute name cannot be empty");
	}

	for (int i = 0; i<m_attribDefList.size(); i++) {
	    OmsAttribDef att = (OmsAttribDef) m_attribDefList.elementAt(i);

	    if (attName.compareTo(att.getName()) == 0) {
                exist = true;

		if (att.getType() == OmsAttribDef.OMS_FLOAT) {
	    	    sameType = true;
	        }
		break;
	    }
	}

	if(!exist) {
            throw new OmsNotFoundException("Attribute ["+attName+
            		                   "] is not associated with this organization yet.");
	}

        if(!sameType) {
	    throw new OmsParamException("Invalid attribute type.");
	}

        // The value is written with Java's double formatting. For example, 12.5 gives "rate >
        // 12.5", and values of 10^7 or more come out in exponent form, such as 1.0E7.
        String expr = new String( attName+" " + relOp + " " + attValue );

	OmsObList scopeList = new OmsObList(OMS_OBJECT_LST);
        scopeList.addElement(this);

	OmsPackage request = new OmsPackage(OMS_RESOLVE_ROLE);
	OmsObList memList = new OmsObList();

	request.insert(expr);
	request.insert(scopeList);
	request.insert(-1);
	request.insert(false);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis( request );
	    memList = (OmsObList) reply.getObject();
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ) {
	    throw new OmsException( x.getMessage() );
	}
	return memList;
    }

    /**
     * Get the members whose date attribute equals the given value.
     *
     * @attName   Name of an Internal or External Attribute
     * @attValue  Value used for searching
     * @return    A list of members
     */
    public OmsObList getMembersByDateAttrib(String attName, String attValue)
	throws OmsException, OmsParamException {
	// The one-argument form compares with "==".
	return getMembersByDateAttrib(attName, attValue, "==");
    }

    /**
     * Get the members whose date attribute compares to the given value.
     *
     * @attName     Name of an Internal or External Attribute
     * @attValue    Value used for searching
     * @relOp       A comparator used to compare values
     * @return      A list of members
     */
    public OmsObList getMembersByDateAttrib(String attName, String attValue,
	String relOp) throws OmsException, OmsParamException {

        boolean exist = false;
	boolean sameType = false;
	if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}

	if( OmsObject.hasIllegalMemChar( attName ) ) {
	    throw new OmsParamException("Invalid attribute name " + attName +
		". Character " + "~`!#$%^*()+=[]{}|?><" + " are illegal!");
	}

	if (attName.length() > 30) {
	    throw new OmsParamException("Attribute name exceed max length(20 chars).");
	}

	if (attValue.length() > 50) {
	    throw new OmsParamException("Attribute value exceed max length(50 chars).");
	}

	if (attName.length() == 0) {
	    throw new OmsParamException("Attribute name cannot be empty");
	}

	if (attValue.length() == 0) {
	    throw new OmsParamException("Attribute value cannot be empty");
	}

	for (int i = 0; i < m_attribDefList.size(); i++) {
	    OmsAttribDef att = (OmsAttribDef) m_attribDefList.elementAt(i);

	    if (attName.compareTo(att.getName()) == 0) {
                exist = true;

        	if (att.getType() == OmsAttribDef.OMS_DATE)
	           sameType = true;

		break;
	    }
	}

        if(!exist) {
            throw new OmsNotFoundException(
		"Attribute [" + attName + "] is not associated with this " +
		"organization yet.");
	}

        if(!sameType) {
	    throw new OmsParamException("Invalid attribute type.");
	}

        // No spaces are added here. Example: attName "start", relOp "<" and attValue v give
        // start<'v'.
        String expr = new String(attName + relOp +
	    "'" + attValue + "'");

	OmsObList scopeList = new OmsObList(OMS_OBJECT_LST);
        scopeList.addElement(this);

	OmsPackage request = new OmsPackage(OMS_RESOLVE_ROLE);
	OmsObList memList = new OmsObList();

	request.insert(expr);
	request.insert(scopeList);
	request.insert(-1);
	request.insert(false);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis( request );
	    memList = (OmsObList) reply.getObject();
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
	return memList;
    }

    // Gets member names starting from the beginning of the organization
    public OmsObList getMemberNames(int numOfMem)
	throws OmsException, OmsParamException {
	if (m_id <= 0) {
	    throw new OmsException("Null organization object.");
	}

	if (numOfMem < 0) {
	    throw new OmsParamException("Cannot get member name with negative number.");
	}

	try {
    	   // A fresh OmsObject supplies its default id and name as the starting point. Inclusive
    	   // and forward are both true.
    	   return getMemberNames(new OmsObject(), numOfMem, true, true);
	} catch(OmsException ox) {
	    throw ox;
	}
    }

    // memName  - name to start from (empty "" starts from the beginning)
    // numOfMem - number of objects to return
    public OmsObList getMemberNames(String memName, int numOfMem, boolean inclusive, boolean forward)
	throws OmsException, OmsParamException {
	if (m_id <= 0) {
            throw new OmsException("Null organization object.");
	}

	// A null start name is treated as "", which starts from the beginning.
	if (memName == null) {
	    memName = "";
	}

	if( OmsObject.hasIllegalMemChar( memName )){
	    throw new OmsParamException( "Invalid member name " + memName + ". Character " +
	        "~`!#$%^*()+=[]{}|?><" + " are illegal!" );
        }

	if (numOfMem < 0) {
	    throw new OmsParamException("Cannot get member name with negative number.");
	}

	if (memName.length() > 50) {
	    throw new OmsParamException("Member name exceed max length(50 chars).");
	}
	OmsObList ret;

	try {
	    // Only the name is set on the start object; its id stays at the OmsObject default.
	    OmsObject obj = new OmsObject();
	    obj.setName(memName);
    	    ret = getMemberNames(obj, numOfMem, inclusive, forward);
	} catch(OmsException ox) {
	    throw ox;
	}
	return ret;
    }

    // memName  - OmsObject giving the id and name to start from
    // numOfMem - number of objects to return
    // return   - a OmsObList holding memberId/memberName tuples
    private OmsObList getMemberNames(OmsObject memName, int numOfMem, boolean inclusive, boolean forward)
	throws OmsException, OmsParamException {
	if( m_id <= 0 ) {
            throw new OmsException("Null organization object.");
	}
	if( numOfMem < 0 ) {
	    throw new OmsParamException("Cannot get member object with negative number.");
	}
	OmsObList ret;

	OmsPackage request = new OmsPackage(OMS_GETMEMNAMEBYORG);
	request.insert(m_id);
	request.insert(memName.getId());
	request.insert(memName.getName());
	request.insert(numOfMem);
	request.insert(inclusive);
	request.insert(forward);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    ret = (OmsObList) reply.getObject();
	} catch(OmsException ox) {
	    throw ox;
	} catch(Exception x) {
	    throw new OmsException(x.getMessage());
	}
	return ret;
    }

    /********************************************************************/
    // This method returns the object list of member starting from the
    // "memName" OmsObject.
    public OmsObList getMembers(OmsObject memName, int numOfMem, boolean inclusive, boolean forward)
	throws OmsException, OmsParamException {
	OmsMember mem;
	OmsObList memList;

	if( m_id <= 0 ) {
            throw new OmsException("Null organization object.");
	}

	if( numOfMem < 0 ){
	    throw new OmsParamException("Cannot get member object with negative number.");
	}

	memList = new OmsObList();

	OmsPackage request = new OmsPackage(OMS_GETMEMBYORG);

	request.insert(m_id);
	request.insert(memName.getId());
	request.insert(memName.getName());
	request.insert(numOfMem);
	request.insert(inclusive);
	request.insert(forward);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    // The four lists are read in the order the reply carries them: names, then int, float and
	    // string values. This reply has no date list, unlike getMultiMembers.
	    OmsObList nameList = (OmsObList) reply.getObject();
            OmsObList iValList = (OmsObList) reply.getObject();
            OmsObList fValList = (OmsObList) reply.getObject();
            OmsObList sValList = (OmsObList) reply.getObject();

	    for(int i = 0; i < nameList.size(); i++) {
		OmsOrgMem nameObj = (OmsOrgMem) nameList.elementAt(i);
	    	mem = new OmsMember(m_session, this,
		    nameObj.getId(), nameObj.getName());

		memList.addElement(mem);

		//add attributes; each member takes its counts from the head of the value lists
		for(int j = 0; j < nameObj.getIntCount(); j++) {
		    mem.getValList().addElement(
			(OmsAttribVal) iValList.elementAt(0));
		    iValList.removeElementAt(0);
		}

 		for(int j = 0; j < nameObj.getFloatCount(); j++) {
		    mem.getValList().addElement(
			(OmsAttribVal) fValList.elementAt(0));
		    fValList.removeElementAt(0);
		}

		for(int j = 0; j < nameObj.getStringCount(); j++) {
		    mem.getValList().addElement(
			(OmsAttribVal) sValList.elementAt(0));
		    sValList.removeElementAt(0);
		}
	    }
	} catch(OmsException ox) {
	    throw ox;
	} catch(Exception x) {
	    throw new OmsException(x.getMessage());
	}
	return memList;
    }

    public OmsObList getMultiMembers(OmsObList memNameIdList)
		    throws OmsException, OmsParamException{

	OmsMember mem;
	OmsOrgMem nameObj;
	OmsObList memList;

	memList = new OmsObList();

	// Null and empty inputs both return an empty list without contacting the server.
	if(memNameIdList==null)
	    return memList;
	if (memNameIdList.size() == 0)
	    return memList;

	OmsPackage request = new OmsPackage(OMS_GET_MULTI_MEM);
	request.insert(m_id);
	request.insert(m_orgType);
	request.insert(memNameIdList);

	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	    // The reply carries five lists in a fixed order (names, int, float, string, date). Reading
	    // them in any other order misassigns values.
	    OmsObList nameList = (OmsObList) reply.getObject();
            OmsObList iValList = (OmsObList) reply.getObject();
            OmsObList fValList = (OmsObList) reply.getObject();
            OmsObList sValList = (OmsObList) reply.getObject();
            OmsObList dValList = (OmsObList) reply.getObject();

	    for(int i = 0; i < nameList.size(); i++) {
		nameObj = (OmsOrgMem) nameList.elementAt(i);

	    	mem = new OmsMember(m_session, this,
		    nameObj.getId(), nameObj.getName());

		memList.addElement(mem);

		//add attributes
		for(int j = 0; j < nameObj.getIntCount(); j++) {
		    mem.getValList().addElement(
			(OmsAttribVal) iValList.elementAt(0));
		    iValList.removeElementAt(0);
		}

 		for(int j = 0; j < nameObj.getFloatCount(); j++) {
		    mem.getValList().addElement(
			(OmsAttribVal) fValList.elementAt(0));
		    fValList.removeElementAt(0);
		}

		for(int j = 0; j < nameObj.getStringCount(); j++) {
		    mem.getValList().addElement(
			(OmsAttribVal) sValList.elementAt(0));
		    sValList.removeElementAt(0);
		}

		for(int j = 0; j < nameObj.getDateCount(); j++) {
		    mem.getValList().addElement(
			(OmsAttribVal) dValList.elementAt(0));
		    dValList.removeElementAt(0);
		}
	    }
	} catch(OmsException ox) {
	    throw ox;
	} catch(Exception x) {
	    throw new OmsException(x.getMessage());
	}
	return memList;
      }

      public ArrayList[] getMultiMemberAttribute(OmsObList memberList,
	  String attribute) throws OmsException, OmsParamException {
	if (memberList == null) {
	    throw new OmsParamException("List is null.");
	}
	int count = memberList.size();
	if (count <= 0) {
	    // An empty member list returns a zero-length array without contacting the server.
	    return new ArrayList[0];
	}
	int[] memIds = new int[count];
	for(int i = 0; i < count; i++) {
	    // Every element must be an OmsObject; only its id is used.
	    memIds[i] = ((OmsObject)memberList.get(i)).getId();
	}
	return getMultiMemberAttribute(memIds, attribute);
    }

    public ArrayList[] getMultiMemberAttribute(int[] memIds, String attribute)
      	 throws OmsException, OmsParamException {
	int count = memIds.length;
	if (count <= 0) {
	    return new ArrayList[0];
	}
	boolean found =  false;
	OmsAttribDef def = null;
	for(int i = 0; i < m_attribDefList.size(); i++) {
	    def = (OmsAttribDef)m_attribDefList.get(i);
	    // The attribute is matched by exact name only, not by extern name as in getAttrDefByName.
	    // No match gives an OmsParamException with no message.
	    if (def.getName().equals(attribute)) {
		found = true;
		break;
	    }
	}
	if (!found) {
	    throw new OmsParamException();
	}

	try {
	    // The id array is sent as a Java-serialized int[], and the reply is read back as a
	    // serialized ArrayList[]. Both sides must use these exact types. The buffer size is only a
	    // starting capacity; the stream grows as needed.
	    ByteArrayOutputStream bos = new ByteArrayOutputStream(memIds.length);
	    ObjectOutputStream oos = new ObjectOutputStream(bos);
	    oos.writeObject(memIds);
	    byte[] byteArrayMemIds = bos.toByteArray();

	    OmsPackage request = new OmsPackage(OMS_GET_ATTR_FOR_MEM_LIST);
	    request.insert(m_id);
	    request.insert(m_orgType);
	    request.insert(byteArrayMemIds);
	    request.insert(def.getId());
	    request.insert(def.getType());

	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);

	    byte[] byteData = reply.getByteArray();
	    ByteArrayInputStream bis = new ByteArrayInputStream(byteData);
	    ObjectInputStream ois = new ObjectInputStream(bis);
	    ArrayList[] attribValList = (ArrayList[]) ois.readObject();

	    return attribValList;

	} catch(OmsException ox) {
	    throw ox;
	} catch(Exception x) {
	    throw new OmsException(x.getMessage());
	}
      }

      // Resolves member ids of this organization through a link attribute
      // matching members of the linked organization
      public int[] resolveFromLinkedOrg(String linkAttribute,
				        OmsOrganization linkedOrg,
				        String[] cAttributes,
				        String[] cValues)
				throws OmsException, OmsParamException {

		 if(linkedOrg == null) {
	       throw new OmsParamException("Linked Organization Cannot Be Null");
	    }

            // cAttributes and cValues must be non-null and the same length. Entry i of cValues is
            // the value for attribute i.
            int size = cAttributes.length;
            if(size != cValues.length) {
	       throw new OmsParamException("Number Of Attributes Not Equal To Number Of Values");
	    }

	    //First check the link attribute
	    OmsAttribDef def = getAttrDefByName(linkAttribute);

	    if(def == null || (def.getType() != OmsAttribDef.OMS_STRING &&
	      		  def.getType() != OmsAttribDef.OMS_INT)) {
	       throw new OmsParamException("Link Attribute Doesn't Exist Or Is Not Of Type Int Or String");
	    }

	    //Verify all the given attributes exist in the linked org
	    OmsAttribDef linkedOrgDef = null;
	    int[] cAttIds = new int[size];
	    // Every condition attribute must exist in the linked organization as a string attribute.
	    // Its id is collected in the same position as its value.
	    for(int i = 0; i < size; i++) {
		linkedOrgDef = linkedOrg.getAttrDefByName(cAttributes[i]);
	        if(linkedOrgDef == null || linkedOrgDef.getType() != OmsAttribDef.OMS_STRING) {
		   throw new OmsParamException("Linked Organization's Attribute Doesn't Exist Or Is Not Of String Type");
		}
		else {
		   cAttIds[i] = linkedOrgDef.getId();
		}
	    }

	    try {
		OmsPackage request = new OmsPackage(OMS_GET_MEMID_LIST_FROM_CHILD_CONSTRAINT);
		request.insert(m_id);
		request.insert(def.getId());
		request.insert(def.getType());

		request.insert(linkedOrg.getId());

        	// The ids and values travel as two separately serialized arrays in that order. The
        	// buffer sizes are only starting capacities.
        	ByteArrayOutputStream bos = new ByteArrayOutputStream(size * 5);
        	ObjectOutputStream oos = new ObjectOutputStream(bos);
        	oos.writeObject(cAttIds);

        	byte[] byteArrayCAttIds = bos.toByteArray();
		request.insert(byteArrayCAttIds);

            	bos = new ByteArrayOutputStream(size * 3);
            	oos = new ObjectOutputStream(bos);
            	oos.writeObject(cValues);

            	byte[] byteArrayCValues = bos.toByteArray();
		request.insert(byteArrayCValues);

		OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);

		byte[] byteData = reply.getByteArray();
		ByteArrayInputStream bis = new ByteArrayInputStream(byteData);
		ObjectInputStream ois = new ObjectInputStream(bis);
		// The reply is a serialized int[] of member ids of this organization.
		int[] memberIds = (int[]) ois.readObject();

		return memberIds;

	    }
	    catch(OmsException ox) {
	       throw ox;
	    }
	    catch(Exception e) {
	       throw new OmsException(e.getMessage());
	    }
      }

    public static OmsObList getListOfAttrValue (OmsSession sess, OmsObList attIdList, OmsObList memList)
    throws OmsException, OmsParamException {

	if((attIdList == null) || (memList == null)) {
	    throw new OmsException("Null parameters not allowed.");
	}

	OmsPackage request = new OmsPackage(OMS_GETVALBYATTMEM);
	int numOfAtt = attIdList.size();
	// The count goes first so the receiver knows how many int ids follow before the member list.
	request.insert(numOfAtt);
	for(int i = 0; i< numOfAtt; i ++) {
	    // Each element of attIdList must be an Integer.
	    request.insert(((Integer)attIdList.elementAt(i)).intValue());
	}
	request.insert(memList);
	try {
	    // Without a session the static OmsComm path is used; otherwise the session's own comm is
	    // used.
	    OmsPackage reply = (sess == null) ?
		OmsComm.sendAndReceive(request) : sess.m_comm.sendAndReceiveWithThis(request);
	    return (OmsObList) reply.getObject();
	} catch(OmsException ox) {
	    throw ox;
	} catch( Exception x ){
	    throw new OmsException( x.getMessage() );
	}
    }

    public static OmsObList getListOfAttrValue (OmsObList attIdList, OmsObList memList)
    throws OmsException, OmsParamException {

      return getListOfAttrValue(null, attIdList, memList);

    }


    // Bulk get is provided for getting same attribute value for a list of members.
    public OmsObList bulkGetValueByAttr(OmsObList memNameList, String attName)
	throws OmsException, OmsParamException {
	// Null is rejected for both arguments.
	if ((memNameList == null) || (attName == null))  //Only thing allowed for null
	    throw new OmsException("Null parameters not allowed for memNameList nor attName.");
	OmsPackage request = new OmsPackage(OMS_BULK_GETVALBYATTR);
	request.insert(getId());
	request.insert(memNameList);
	request.insert(attName);
	try {
	    OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);

	    // return attribute values
	    return (OmsObList) reply.getObject();

	} catch(Exception e) {
            throw new OmsException(e.getMessage());
	}
    }

    /**
     * Retrieves an attribute definition by name or external name
     *
     * @return OmsAttribDef Requested attribute definition
     *
     * @param attName Name of the attribute
     */
    public OmsAttribDef getAttrDefByName(String attName) {
        for(int i = 0; i < m_attribDefList.size(); i++) {
	    OmsAttribDef aDef = (OmsAttribDef) m_attribDefList.elementAt(i);
	    // The first definition whose name or extern name equals attName wins. A definition whose
	    // name does not match must have a non-null extern name, or equals throws.
	    if(aDef.getName().equals(attName) ||
	       aDef.getExternName().equals(attName)) {
	        return aDef;
	    }
        }
	return null;
    }

    /**
     * Retrieves an attribute definition by id
     *
     * @return OmsAttribDef Requested attribute definition
     *
     * @param id  Id of the attribute
     */
    public OmsAttribDef getAttrDefById(int id) {
        for(int i = 0; i < m_attribDefList.size(); i++) {
	    OmsAttribDef aDef = (OmsAttribDef) m_attribDefList.elementAt(i);
	    if(aDef.getId() == id) {
	        return aDef;
	    }
        }
	return null;
    }

    public OmsObList resolveExpression(String expr)
        throws OmsException, OmsNotFoundException {
        return resolveExpression(expr, -1);
    }

    public OmsObList resolveExpression(String expr, int limit)
        throws OmsException, OmsNotFoundException  {
    	return resolveExpression(expr, limit, false);
    }

    public OmsObList resolveExpression(String expr, int limit, boolean bIdOnly)
        throws OmsException, OmsNotFoundException {
        OmsObList resList;

        OmsPackage request = new OmsPackage(OMS_RESOLVE_ROLE);
        request.insert(expr);
        OmsObList scope = new OmsObList(OMS_OBJECT_LST);
        scope.addElement(this);
        request.insert(scope);
        request.insert(limit);
        request.insert(bIdOnly);

        try {
            OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);

	    resList = (OmsObList) reply.getObject();
	    // A null list from the server becomes an empty list, so callers never receive null.
	    if(resList == null) {
	        resList = new OmsObList();
            }
        } catch(OmsException ox) {
            throw ox;
        } catch(Exception x) {
            throw new OmsException(x.getMessage());
	}
	return resList;
    }

    public OmsObList resolveExpression(String expr, String attributeName)
        throws OmsException, OmsNotFoundException {

        OmsObList resList;
        OmsObList valList;
        int memIndex, valIndex;

        OmsPackage request = new OmsPackage(OMS_RESOLVE_ROLEGETA);
        request.insert(expr);
        OmsObList scope = new OmsObList(OMS_OBJECT_LST);
        scope.addElement(this);
        request.insert(scope);
        request.insert(attributeName);

        try {
            OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);

	    resList = (OmsObList) reply.getObject();
	    valList = (OmsObList) reply.getObject();

	    // Values are matched to members by walking both lists once, in step. valList must be
	    // grouped by member id, in the same order as resList. The walk moves on to the next member
	    // as soon as a value's member id stops matching the current one.
	    try {
		// hold the valList index
		valIndex = 0;

		// The walk ends when elementAt runs past the end of valList, which throws the
		// ArrayIndexOutOfBoundsException caught below. An empty valList therefore leaves every
		// member without values, and members with no values keep a null ObList.
		OmsAttribVal attribVal = (OmsAttribVal) valList.elementAt(valIndex++);

		// for each member
		for (memIndex = 0; memIndex < resList.size(); memIndex++) {
		     // get member
		     OmsObject member = (OmsObject) resList.elementAt(memIndex);

		     // while we are on the current member
		     while (attribVal.getMemId() == member.getId()) {

			 // if the value list is null
			 if (member.getObList() == null)
			    // set up a value list on this member
			    member.setObList(new OmsObList(OMS_OBJECT_LST));

			 // add the attribute value to the value list of the member
			 member.getObList().addElement(attribVal);

			 // get next value
			 attribVal = (OmsAttribVal) valList.elementAt(valIndex++);

		     }// end of :while
		}//end of : for
	    } catch (ArrayIndexOutOfBoundsException arrayex) {
		/*
		 * do nothing; this exception is thrown
		 * because valList ran out of elements
		 */
	    }

        }
        catch (OmsDbException dbEx) {
            throw dbEx;
        }
        catch (OmsException ox) {
	    throw ox;
        }
        catch (Exception x) {
	    throw new OmsException(x.getMessage());
	}
	return resList;
    }

    public String[] getKeys(int[] attributeIds,
			    String[] attributeValues,
			    String delimiter) throws OmsException, OmsParamException {

        int idSize = attributeIds.length;
        int valSize = attributeValues.length;

	// Ids and values are parallel arrays of the same non-zero length. Both must be non-null, and
	// so must delimiter.
	if( idSize != valSize || idSize == 0 || valSize == 0 ) {
	    throw new OmsParamException( "Invalid parameters.  " +
	        "Attribute values must match same number of attribute ids." );
        }

	if( delimiter.length() == 0 ) {
	    throw new OmsParamException("Invalid parameters.  " +
	        "Delimiter must have a value." );
        }

        //Validate that the attribute ids are of the right type
        for( int i = 0; i < idSize; i++ ) {
	    OmsAttribDef def = getAttrDefById( attributeIds[i] );
	    if( def == null || def.getType() != OmsAttribDef.OMS_STRING ) {
	        throw new OmsParamException( "Attributes must be of " +
		    "String type." );
            }
        }

        try {

	    OmsPackage request = new OmsPackage(OMS_GET_KEYS);

	    request.insert( m_id );

            // Ids and values are sent as two separately serialized arrays, followed by the
            // delimiter. The reply is a serialized String[].
            ByteArrayOutputStream bos = new ByteArrayOutputStream(
	        idSize * 3 );
	    ObjectOutputStream oos = new ObjectOutputStream(bos);
	    oos.writeObject( attributeIds );

	    byte[] byteArrayAttributeIds = bos.toByteArray();
	    request.insert(byteArrayAttributeIds);

            bos = new ByteArrayOutputStream(
	        valSize * 30 );
	    oos = new ObjectOutputStream(bos);
	    oos.writeObject( attributeValues );

	    byte[] byteArrayAttributeValues = bos.toByteArray();
	    request.insert(byteArrayAttributeValues);

	    request.insert( delimiter );

	    OmsPackage reply =
		m_session.m_comm.sendAndReceiveWithThis(request);

	    byte[] byteData = reply.getByteArray();
	    ByteArrayInputStream bis = new ByteArrayInputStream(byteData);
	    ObjectInputStream ois = new ObjectInputStream(bis);
	    String[] keys = (String[]) ois.readObject();

	    return keys;
	}
	catch(OmsException ox) {
	    throw ox;
	}
	catch(Exception e) {
	    // The wrapped message keeps the original exception's class name.
	    throw new OmsException(
		e.getClass().getName() + ": " + e.getMessage());
	}
    }

} // end of class OmsOrganization
