/*
 * Stores and reads members of organizations whose member keys live outside the internal schema,
 * while attributes the organization keeps internally go into per-organization typed tables named
 * om_xint_, om_xfloat_, om_xchar_ and om_xdate_ followed by the orgid, keyed by member name.
 * createMember writes a new key, and a password when configured, into the external table of a
 * pooled data source. createNewMember and setAttValue write internal attribute values on m_con;
 * createNewMember hands the other values to RelationalDB. getMember resolves an organization name
 * and calls getAttValue, which merges values from an OmsActionalBeans query with the internal
 * typed-table values. The shared statement m_stmt is closed and recreated on m_con after these
 * operations, and outcomes are committed or rolled back through OmsDbOthers.
 */
package oct.omm.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsOrganization;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.server.OmsConnectionPool;
import oct.omm.server.OmsPoolManager;

/**
 *  This class is a simple abstraction of the database operations needed to
 *  access the database for Actional organization members.
 */
public class OmsActionalMem {

    private static final String IMAGE_FILE = "image";

    /**
     * Connection taken from the OmsDbConn at construction; all internal queries, inserts, commits
     * and rollbacks in this class run on it.
     */
    private Connection m_con;
    private Connection m_relcon;
    /**
     * Shared statement for plain queries; the methods close it and create a new one on m_con after
     * their work, so later calls start from a fresh statement.
     */
    private Statement m_stmt;
    private Statement m_stmt2;
    private Statement m_relstmt;
    private Statement m_relstmt2;
    private OmsRelMap m_relMap;
    private PreparedStatement m_pStmt;

    private static int m_maxNumFile = 1;
    private static int m_curNumFile = 1;
    private static final int MAX_FILE_NUM = 9999;
    private static final int MAX_NUM_MEM = 0;

    public OmsActionalMem( OmsDbConn dbConn, OmsRelMap relMap ) {
        m_relMap = relMap;
        m_con = dbConn.getConn(); 
        // Both statements are opened up front on m_con; m_stmt is the one the operations below use
        // and renew, and close() releases both.
        try {
          m_stmt = m_con.createStatement();
          m_stmt2 = m_con.createStatement();
        }
        catch (SQLException e) {
        }
    }

    // Create an external actional member in the current organization.
    public void createMember(oct.omm.client.OmsOrganization org, String memname, String password,
	     int[] memId) throws OmsDbException, OmsDupException {

	// Reads from om_extorg where this organization's members are stored (data source, table, key
	// column, key type and password column), then uses a pooled connection for that source to
	// check for the key and insert it.
	OmsPoolManager  pMgr = OmsPoolManager.getInstance();
	Connection extConn = null; // remote connection
	PreparedStatement pStmt1 = null, pStmt2 = null;
	String sqlText = null, extSqlText = null;
	int orgid = org.getId();
	int orgType = org.getType();
	String dataSrc = null;
	boolean passReq = false;

	// memId is an out-parameter; it is set to -1 here and no later step in this method assigns it.
	memId[0] = -1; 
	// Only the two non-native relational organization types continue; native types and any other
	// value throw before a query runs.
	switch (orgType) {
	case OmsObject.OMS_NATIVE_USER_ORG:
	case OmsObject.OMS_NATIVE_NONUSER_ORG:
	     sqlText = "SELECT datasrc,attmtable,attmkeycol,mkeytype FROM om_extorg WHERE orgid="
		 	+ orgid;
	     // These organization types are not supported here.
	     throw new OmsDbException("Unknown/unsupported organization type.");
	// Relational types also read the password column, and passReq records that a password may be
	// written.
	case OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG:
	case OmsObject.OMS_NON_NATIVE_REL_USER_ORG:
	     sqlText = "SELECT mdatasrc,mtable,mkeycol,mkeytype,mpasscol FROM om_extorg "
		 	+ "WHERE orgid=" + orgid;
	     passReq = true;
	     break;
	default:
             throw new OmsDbException("Unknown/unsupported organization type.");
	} 

	if (OmsConnectionPool.DEBUG_FLAG > 3) System.out.println( sqlText );
	// fail stays true unless the external insert completes; in finally it selects rollback or
	// commit for both connections.
	boolean fail = true;
	try {
	    ResultSet rs = m_stmt.executeQuery( sqlText );
	    if (rs.next()) {
		dataSrc = rs.getString(1);
		String mainTable  = rs.getString(2);
		String mainColumn = rs.getString(3);
		int    keyType    = rs.getInt(4);
		// A null password column becomes an empty string so the length test can choose between a
		// two-column and a one-column insert, e.g. mpasscol 'pw' with table t and key k gives
		// INSERT INTO t(k,pw) VALUES(?,?).
		String passColumn  = (rs.getString(5) == null) ? "" : rs.getString(5);

		if (passReq && passColumn.length() > 0) {
		    passColumn = rs.getString(5);
		    extSqlText = "INSERT INTO " + mainTable + "(" + mainColumn
			+ "," + passColumn + ") VALUES(?,?)";
		} else {
		    extSqlText = "INSERT INTO " + mainTable + "(" + mainColumn
			+ ") VALUES(?)";
		}
		// A second om_extorg row for the same orgid is treated as an error rather than picking one
		// of them.
		if (rs.next()) {
		    throw new OmsDbException("Multiple information entry for "
			+ "external data.");
		}
		rs.close();

		// Retrieve connection for external data source.
		extConn = pMgr.getConnection(dataSrc);
		// Check if the keyValue already exists in the external table
		pStmt1 = extConn.prepareStatement("SELECT * FROM " + mainTable +
			" WHERE " + mainColumn + "=?");
		
		pStmt2 = extConn.prepareStatement(extSqlText);
		// Check for key type and prepare the value differently.
		if (keyType == 1) {
		    // Key type 1 means a numeric key column, so memname must parse as an int; a
		    // non-numeric name raises NumberFormatException, which the SQLException catch does not
		    // wrap, though finally still runs.
		    int keyId = Integer.parseInt(memname); 
		    pStmt1.setInt(1,keyId);
		    pStmt2.setInt(1,keyId);
		} else {
		    pStmt1.setString(1,memname); 
		    pStmt2.setString(1,memname); 
		}
		// The password is bound only when the INSERT was built with a password column, which keeps
		// the number of bound parameters equal to the placeholders.
		if (passColumn.length() > 0) {
		    pStmt2.setString(2,password);
		}
		ResultSet extRs = pStmt1.executeQuery();
		// check if a matching keyValue is found.
		if (extRs.next()) {
		    throw new OmsDupException("Cannot create a duplicate key "
			+ "entry in external table.");
		}
		extRs.close();
		pStmt2.executeUpdate();
		fail = false;
	    } else {
		throw new OmsDbException("Missing external data information.");
	    }
	} catch (SQLException se) {
	    // Only SQLException is wrapped; the OmsDbException and OmsDupException thrown inside the
	    // try reach the caller unchanged.
	    throw new OmsDbException("SQL: " + se.toString());
	} finally {
	    try {
		if (pStmt1 != null) pStmt1.close();
		if (pStmt2 != null) pStmt2.close();
		// m_stmt is closed and recreated on m_con here, so it is renewed after success and after
		// failure alike.
		m_stmt.close();
		
		// Commit or rollback goes to both the internal and the external connection; any exception
		// from closing, ending the transactions or releasing the connection is discarded by the
		// empty catch.
		if (!fail) {
		    OmsDbOthers.commit ( m_con );
		    OmsDbOthers.commit ( extConn );
		} else {
		    OmsDbOthers.rollback ( m_con );
		    OmsDbOthers.rollback ( extConn );
		}
		m_stmt = m_con.createStatement();
		// The external connection is returned to the pool under the same data source name it was
		// obtained with.
		pMgr.freeConnection(dataSrc, extConn);
	    } catch (Exception e) { } 
	}
    }

    /**
     * Splits the values: attributes this organization stores internally go into the typed tables,
     * and all other values go to RelationalDB.insertMember along with name and password.
     * Everything runs on m_con and is committed once in finally, or rolled back when any step
     * fails.
     */
    public void createNewMember( int orgid, String memname, String password, OmsObList valList )
	throws OmsDbException, OmsDupException{
	PreparedStatement pStmt = null;
	ResultSet         rs    = null;
	String sqlText = null;

	// Hashmap to store attribute definition (orgattrib and attribdef tables)
	// key = attribute id  Object= int[datatype, constriaint, reqatt]
	HashMap internalDefMap = new HashMap();
	// Set to store internal member's required attributes
	HashSet internalRequired = new HashSet();
	ArrayList intAtts=null, floatAtts=null, strAtts=null, dateAtts=null;

	boolean fail = true;

        OmsObList externalList = new OmsObList(OmsObject.OMS_ATTVAL_LST);
	ArrayList internalList = new ArrayList();

	try {
	    // Keeps only internally stored, non-raw attributes of this organization; reqatt 1 marks a
	    // required one.
	    sqlText = "SELECT a.attid, a.reqatt, b.datatype, b.constrn " 
		    + "FROM om_orgattrib a, om_attribdef b "
		    + "WHERE a.orgid = " + orgid + " AND a.attid = b.attid "
		    + "AND a.extern=" + OmsObject.OMS_EXTERN_DEFAULT 
		    + " AND b.datatype!=" + OmsAttribDef.OMS_RAW;
	    rs = m_stmt.executeQuery( sqlText );
	    while (rs.next()) {
		// int[] to store datatype, constriaint and reqatt
		int req;
		int attId	= rs.getInt(1);
		req		= rs.getInt(2);
		int dtype	= rs.getInt(3);
		int cnstrn	= rs.getInt(4);
		Integer id = new Integer(attId); 
		// Only the first row per attid is kept, so a repeated attid from the join never overwrites
		// its definition.
		int dataDef[] = (int[])internalDefMap.get(id);
		// key= Attid is an integer
		if (dataDef == null) {
		    dataDef = new int[3];
		    dataDef[0] = dtype;
		    dataDef[1] = cnstrn;
		    dataDef[2] = req;
		    internalDefMap.put(id, dataDef);
		    if (req == 1) {
			internalRequired.add(id);
		    }
		}
	    } // end of while(rs.next());
	    rs.close();
	    // If size is zero, then do a normal relational insertion of attributes.
	    if (internalDefMap.size() == 0) {
		RelationalDB db = new RelationalDB(m_con, orgid);
		db.insertMember(memname, password, valList);
		fail = false;
		return;
	    } else {
		// Each supplied value is routed by attid: known internal ids go to internalList and leave
		// the required set once they hold a value, and all others go to the external list.
		for (int i=0; i < valList.size(); i++) {
		    OmsAttribVal val = (OmsAttribVal) valList.get(i);
		    Integer id = new Integer(val.getId());
		    if (internalDefMap.containsKey(id)) {
			int def[] = (int[])internalDefMap.get(id);
			internalList.add(val);
			// A string counts as supplied only when its string form is non-empty, so "" leaves a
			// required attribute missing; other types count when getValue is non-null.
			if (def[0] == OmsAttribDef.OMS_STRING) {
			    if (!val.getValueString().equals("")) {
				internalRequired.remove(id);
			    }
			} else {
			if (val.getValue() != null) {
			    internalRequired.remove(id);
			}
			}
		    } else {
		    // If the attribute val is not found in the internalDefMap
		    // then store into an external list.
			externalList.add(val);
		    }
		} // end of for valList
	    }

	    // Check for required attributes
	    if (internalRequired.size() > 0) {
		// Only one missing id is reported, the first the HashSet iterator yields, so with several
		// missing the choice follows set iteration order.
		Iterator it = internalRequired.iterator();
		Integer missingId = (Integer) it.next();
		throw new OmsDbException("Attribute " + missingId + " is required.");
	    }

	    //  Construct internal attribute lists according to datatype.
	    // The entry in the array are ArrayList objects that contain the 
	    // attvalue lists.  
	    intAtts = new ArrayList();
	    floatAtts = new ArrayList();
	    strAtts = new ArrayList();
	    dateAtts = new ArrayList();
	    // Every internal value is put in the bucket for its datatype; a datatype outside the four
	    // known ones aborts the insert.
	    for (int j=0; j< internalList.size(); j++) {
		OmsAttribVal valObj = (OmsAttribVal) internalList.get(j);
		Integer attId = new Integer(valObj.getId());
		int dataDef[] = (int[])internalDefMap.get(attId);
		switch (dataDef[0]) {
		case OmsAttribDef.OMS_INT:
		     intAtts.add(valObj);
		     break;
		case OmsAttribDef.OMS_FLOAT:
		     floatAtts.add(valObj);
		     break;
		case OmsAttribDef.OMS_STRING:
		     strAtts.add(valObj);
		     break;
		case OmsAttribDef.OMS_DATE:
		     dateAtts.add(valObj);
		     break;
		default:
		     throw new OmsDbException("Unknown datatype for attribute " 
				+ valObj.getId() + ".  Type => " + dataDef[0]);
		}
	    }

	    // Insert internal attribute values
	    if (internalList.size() > 0) {
		// These constants index the attributes array so the loop index selects a table prefix,
		// e.g. i = 2 with orgid 7 writes to om_xchar_7.
		final int INT 		= 0;
		final int FLOAT 	= 1;
		final int STRING 	= 2;
		final int DATE 		= 3;
		// Need to know which PreparedStatement to populate (integer,
		// float, string or date).
		ArrayList[] attributes = new ArrayList[4];
		attributes[INT] 	= intAtts;
		attributes[FLOAT]	= floatAtts;
		attributes[STRING]	= strAtts;
		attributes[DATE]	= dateAtts;

		for (int i=0; i< 4; i++) {
		    ArrayList attList = attributes[i];
		    String ids = null, table = null;
		    if (attList.size() > 0) {
		    // Get attid list
		       ids = getIds( attList, ',' );

		       switch (i) {
		       case INT:
			    table = "om_xint_" + orgid;
			    break;
		       case FLOAT:
			    table = "om_xfloat_" + orgid;
			    break;
		       case STRING:
			    table = "om_xchar_" + orgid;
			    break;
		       case DATE:
			    table = "om_xdate_" + orgid;
			    break;
		       }
			// Creates a prepared statement
		       sqlText = "INSERT into " + table + " VALUES(?,?,?)";
		       // One prepared statement per datatype is reused for all values of that type and
		       // closed after its loop; each row is (member name, attid, value).
		       pStmt = m_con.prepareStatement(sqlText);
		       for (int k=0; k < attList.size(); k++) {
			   OmsAttribVal value = (OmsAttribVal) attList.get(k);
			   Object objVal = value.getValue();
			   // Dates become java.sql.Timestamp so setObject binds a SQL timestamp instead of a
			   // java.util.Date.
			   if (i == DATE && objVal != null) {
			       Date d = (Date)objVal;
			       objVal = new Timestamp( d.getTime() );
			   }

			   // Only insert entries that are non-null and does not
			   // contain empty strings.  if (i == STRING) then
			   // check objVal for an empty string.
			   if ( (objVal != null) &&
			      (i != STRING || (!value.getValueString().equals("")))) {
			       pStmt.setString(1, memname);
			       pStmt.setInt(2, value.getId());
			       pStmt.setObject(3, objVal);
			       pStmt.executeUpdate();
			   }
		       }
		       pStmt.close();
		    }
		} // end of for (int i=0; i< 4; i++)
	    }

	    // Insert external attribute values.
	    RelationalDB db = new RelationalDB(m_con, orgid);
	    // External values are inserted after the internal rows on the same connection, so a
	    // failure there rolls back the internal inserts as well.
	    db.insertMember(memname, password, externalList);

	    fail = false;
	} catch (SQLException se) {
	     // SQLException and OmsDbException are both rethrown as a new OmsDbException that carries
	     // only the message; an OmsDupException is not caught here and passes through as is.
	     throw new OmsDbException("SQL: " + se.getMessage());
	} catch (OmsDbException ode) { 
	     // pass on any OmsDbException raised above as a new exception.
	     throw new OmsDbException(ode.getMessage()); 
	} finally {
	    try {
	    	// do a rollback or commit.
		if (fail)
		    OmsDbOthers.rollback( m_con );
		else 
		    OmsDbOthers.commit( m_con );
	    	m_stmt.close();
		// Close up the Prepared statement (ex. Dup Key Violation)
		if (pStmt != null) pStmt.close();
		// m_stmt is renewed after the transaction ends, whether it was committed or rolled back.
		m_stmt = m_con.createStatement();
	    } catch (Exception e) { }
	} 
    }

    public void deleteMember( int orgid, String memname )
	throws OmsDbException{
    }

    /**
     * Replaces the stored values of internal attributes for one member. The old rows of each
     * attribute present in vList are deleted once, then each non-null, non-empty value is
     * inserted, and values for non-internal attributes are skipped. adminAcct, currUser and dbType
     * are not read in this method.
     */
    public void setAttValue( int orgid, String memname, OmsObList vList,
		String adminAcct, OmsUser currUser, int dbType ) 
	throws OmsDbException {
	PreparedStatement pStmt = null;
	String sqlText = null;
	boolean fail = true;

	try {
	    // internal attributes of the organization: key = attid, value = datatype
	    HashMap internalDefMap = new HashMap();
	    sqlText = "SELECT a.attid, b.datatype "
		    + "FROM om_orgattrib a, om_attribdef b "
		    + "WHERE a.orgid = " + orgid + " AND a.attid = b.attid "
		    + "AND a.extern=" + OmsObject.OMS_EXTERN_DEFAULT
		    + " AND b.datatype!=" + OmsAttribDef.OMS_RAW;
	    ResultSet rs = m_stmt.executeQuery( sqlText );
	    while (rs.next()) {
		// Maps attid to datatype as Integer objects; a value whose attid is absent from this map
		// is skipped below.
		internalDefMap.put(new Integer(rs.getInt(1)), new Integer(rs.getInt(2)));
	    }
	    rs.close();

	    // the values of each internal attribute given replace its old ones;
	    // external values belong to the Actional query and are left alone
	    HashSet replaced = new HashSet();
	    for (int i=0; i < vList.size(); i++) {
		OmsAttribVal value = (OmsAttribVal) vList.get(i);
		Integer id = new Integer(value.getId());
		Integer dtype = (Integer) internalDefMap.get(id);
		if (dtype == null)
		    continue;
		String table = null;
		switch (dtype.intValue()) {
		case OmsAttribDef.OMS_INT:
		     table = "om_xint_" + orgid;
		     break;
		case OmsAttribDef.OMS_FLOAT:
		     table = "om_xfloat_" + orgid;
		     break;
		case OmsAttribDef.OMS_STRING:
		     table = "om_xchar_" + orgid;
		     break;
		case OmsAttribDef.OMS_DATE:
		     table = "om_xdate_" + orgid;
		     break;
		default:
		     throw new OmsDbException("Unknown datatype for attribute "
				+ id + ".  Type => " + dtype);
		}
		// replaced.add is true only the first time an attid appears, so the delete runs once per
		// attribute and later values with that attid are appended, e.g. two values for attid 5
		// leave two rows.
		if (replaced.add(id)) {
		    pStmt = m_con.prepareStatement("DELETE FROM " + table + " WHERE xkey=? AND attid=?");
		    pStmt.setString(1, memname);
		    pStmt.setInt(2, value.getId());
		    pStmt.executeUpdate();
		    pStmt.close();
		}
		Object objVal = value.getValue();
		if (dtype.intValue() == OmsAttribDef.OMS_DATE && objVal != null) {
		    objVal = new Timestamp( ((Date)objVal).getTime() );
		}
		// as in createNewMember: no null values and no empty strings
		if ( (objVal != null) &&
		     (dtype.intValue() != OmsAttribDef.OMS_STRING || (!value.getValueString().equals("")))) {
		    pStmt = m_con.prepareStatement("INSERT into " + table + " VALUES(?,?,?)");
		    pStmt.setString(1, memname);
		    pStmt.setInt(2, value.getId());
		    pStmt.setObject(3, objVal);
		    pStmt.executeUpdate();
		    pStmt.close();
		}
	    }
	    // Reached only when every delete and insert succeeded, which makes finally commit instead
	    // of rolling back.
	    fail = false;
	} catch (SQLException se) {
	     throw new OmsDbException("SQL: " + se.getMessage());
	} finally {
	    try {
		if (fail)
		    OmsDbOthers.rollback( m_con );
		else 
		    OmsDbOthers.commit( m_con );
		m_stmt.close();
		if (pStmt != null) pStmt.close();
		m_stmt = m_con.createStatement();
	    } catch (Exception e) { }
	}
    }

	
    // Extracts all ids for a specified att list into a string list and
    // separates them by the delimiter specified.
    private String getIds( List items, char delimiter ) {
	// Ensure sufficient capacity for the size of the list addition will
     	// involve : ",id," for each entry.
	StringBuffer str = new StringBuffer( items.size() * 5 );
	// Each id is followed by the delimiter and the last delimiter is cut off, e.g. ids 3 and 12
	// with ',' build "3,12," and return "3,12", while an empty list returns "".
	for (int i=0; i< items.size(); i++) {
	    int id = ((OmsAttribVal)items.get(i)).getId();
	    str.append(id).append(delimiter);
	}
	if (str.length() > 0)
	    return str.substring(0, str.length() - 1);
	else return "";
    }

    // Retrieve an Actional member based on the organization name.
    public OmsObList getMember( int[] orgid, String orgname, String memname, int[] memId )
	throws OmsDbException{
	// orgid and memId are out-parameters: orgid[0] receives the id found for orgname and memId[0]
	// is set to -1.
	OmsObList valList = null;
	try {
	    // Obtain orgid from name.
	    String sqlText = "SELECT orgid FROM om_orgname WHERE orgname = ?";
	    // DEBUG
	    if (OmsConnectionPool.DEBUG_FLAG > 3) System.out.println( sqlText );
	    PreparedStatement orgStmt = m_con.prepareStatement( sqlText );
	    orgStmt.setString(1, orgname);
	    ResultSet rs = orgStmt.executeQuery();
	    if (rs.next()) {
	        orgid[0] = rs.getInt(1);
	        orgStmt.close();

		/* for actional, memname is length of 1, this is the dname */
	        // Obtain memid from specified memname.
		memId[0] = -1; 
		// Attribute retrieval is delegated to getAttValue, which commits and renews m_stmt itself
		// before the commit below runs again.
		valList = getAttValue( new Integer(orgid[0]), memname );
	    }
	    else {
		// An unknown organization name throws after closing the prepared statement and renewing
		// m_stmt; this OmsDbException is not caught by the SQLException handler below.
		orgStmt.close();
		m_stmt.close();
		m_stmt = m_con.createStatement();
	       throw new OmsDbException("organization '" + orgname + "' does not exist");
	    }
	} catch (SQLException ex) {
	    // The nested try blocks renew m_stmt even when the rollback fails; a failed rollback
	    // reports its own message, otherwise the original SQL message is rethrown.
	    try {
		try {
		    OmsDbOthers.rollback( m_con );
		    m_stmt.close();
		    m_stmt = m_con.createStatement();
		} catch (SQLException exx) {
		    throw new OmsDbException(exx.getMessage());
		}
	    } catch (OmsDbException e) {
		try {
		    m_stmt.close();
		    m_stmt = m_con.createStatement();
		} catch (SQLException exx) {
		    throw new OmsDbException(exx.getMessage());
		}
		throw(e);
	    }
	    throw new OmsDbException(ex.getMessage());
	}
	
	// A failed commit is not reported; only a failure to recreate m_stmt becomes an exception, and
	// otherwise the list is returned.
	try {
	    OmsDbOthers.commit( m_con );
	    m_stmt.close();
	    m_stmt = m_con.createStatement();
	} catch (SQLException ex) {
	    try {
		m_stmt.close();
		m_stmt = m_con.createStatement();
	    } catch (SQLException exx) {
		throw new OmsDbException(exx.getMessage());
	    }
	}
	return valList;
    }
 
    // retrieve an external actional member in the current organization
    public OmsObList getAttValue (Integer orgid, String memname)
	throws OmsDbException {
	
	byte[] imageData  = null;  
        String source = null;
        String  queryName = null;
	String  dcolumn   = null;          // dname column in dtable
	String sqlText    = null;
	int dKeyType	  = -1;
        int    row=0;
	OmsObList valList;

        valList = new OmsObList( OmsObject.OMS_ATTVAL_LST );

	try {

	    /* first get the system information */
	    sqlText = "SELECT b.orgname,a.mdatasrc,a.mtable,a.mkeycol,a.mkeytype FROM om_extorg a, om_orgname b WHERE b.orgid="
		    + orgid + " AND a.orgid=b.orgid";

	    if (OmsConnectionPool.DEBUG_FLAG > 3) System.out.println( sqlText );
	    ResultSet rs = m_stmt.executeQuery( sqlText );
	    // The first om_extorg row joined with om_orgname supplies the data source, the mtable
	    // value used as the bean query name, and mkeycol, the column whose value shows the member
	    // was found.
	    rs.next();

	    String orgname1	= rs.getString(1);
	    source		= rs.getString(2);
	    queryName		= rs.getString(3);
	    dcolumn		= rs.getString(4);
	    dKeyType		= rs.getInt(5);

	    rs.close();

	    if (OmsConnectionPool.DEBUG_FLAG > 3) {
	        System.out.println( "orgname1 is "+ orgname1 );
	        System.out.println( "source is " + source );
	        System.out.println( "dtable is "+ queryName );
	        System.out.println( "dcolumn is "+ dcolumn );
	        System.out.println( "dKeyType is "+ dKeyType );
	    }

            String[] memnameArr = new String[1];
	    memnameArr[0] = memname;
            // The bean is built for a single member name, and row stays 0, so the loop below reads
            // only the first result row.
            OmsActionalBeans bean = new OmsActionalBeans (queryName, memnameArr, 1);

	    try {
		/* get all CDB table names & cols */
                sqlText = "SELECT c.tabname,c.colname,b.attid,b.datatype,b.constrn "
                    +     "FROM om_orgattrib a, om_attribdef b, om_extdef c ";
                // Lists every non-raw attribute whose externname matches an om_extdef entry,
                // sorted by table and column, with the external column to read from the bean.
                sqlText +="WHERE a.orgid="+orgid.intValue()+" AND a.attid=b.attid AND b.datatype<>"
                        +OmsAttribDef.OMS_RAW + " AND a.externname=c.externname ORDER BY c.tabname,c.colname";

		if (OmsConnectionPool.DEBUG_FLAG > 3) System.out.println( sqlText );

		rs = m_stmt.executeQuery( sqlText );
		while (rs.next()) {
		    String tabname  = rs.getString( 1 );
		    String col      = rs.getString( 2 );
		    int    id       = rs.getInt   ( 3 );
		    int    type     = rs.getInt   ( 4 );
		    int    constrn  = rs.getInt   ( 5 );

		    Object result;
		    // A null value in the key column of row 0 means the query found no such member, which
		    // ends the loop with an exception.
		    if (bean.getAttribute( row, dcolumn ) != null) {
		        // A failure for one attribute, such as a result of a class other than the cast
		        // expects, is only printed and that attribute is left out; a null result is also
		        // left out.
		        try {
  	                    OmsAttribVal attVal = new OmsAttribVal();
	                    attVal.setId( id );
	                    result = bean.getAttribute( row, col);
	                    if (result != null) {
			        switch (type) {
			    	    case OmsAttribDef.OMS_INT:
                        	        attVal.setValue( (Integer) result );
                        		valList.add(attVal);				
                   			break;
			    	    case OmsAttribDef.OMS_FLOAT:
                        	        attVal.setValue( (Double) result );
                        		valList.add(attVal);				
                   			break;
			    	    case OmsAttribDef.OMS_STRING:
			    	        attVal.setValue( (String) result );
                    	                valList.add(attVal);
                   			break;
			    	    case OmsAttribDef.OMS_DATE:
                        	        attVal.setValue( (Date) result );
                        		valList.add(attVal);				
                   			break;
        			    default:
                   			throw new OmsDbException("Unknown attribute type + ["+type+"] for attid: " + id);
               			}
	                    }
 		        } catch (Exception ee) {
	                    System.out.println( "Attribute recieving error occurred: in Actional attribute [" + col + "] " + ee.toString());
		        }
	            } else { 
		        throw new OmsDbException("Actional Member [" +memname+ "] does not exist");
		    }
		}
		rs.close( );

 	    } catch (Exception ee2) {
	        ee2.printStackTrace(); 
                System.out.println( "non JMS exception occurred: " + ee2.toString());
   		throw new OmsDbException(  "non JMS exception occurred: " + ee2.toString());
	    }

	    // Retrieve internal attributes.
	    sqlText = "SELECT b.datatype,a.attid FROM om_orgattrib a, om_attribdef b "
		+ "WHERE a.orgid=" + orgid + " AND a.extern=" + OmsObject.OMS_EXTERN_DEFAULT
		+ " AND a.attid=b.attid AND b.datatype!=" + OmsAttribDef.OMS_RAW
		+ " ORDER BY b.datatype";
	    if (OmsConnectionPool.DEBUG_FLAG > 3) System.out.println( sqlText );
	    // Internal attribute ids are grouped by datatype so each typed table is queried once; an
	    // unknown datatype throws.
	    rs = m_stmt.executeQuery( sqlText );
	    ArrayList ints=new ArrayList(), floats=new ArrayList(), chars=new ArrayList(), dates=new ArrayList();
	    StringBuffer ids;
	    PreparedStatement attStmt;
	    int attid, dType;

	    while (rs.next()) {
		dType = rs.getInt(1);
		attid = rs.getInt(2);
		switch (dType) {
	   	case OmsAttribDef.OMS_INT:
		     ints.add( new Integer(attid) );
		     continue;
	   	case OmsAttribDef.OMS_FLOAT:
		     floats.add( new Integer(attid) );
		     continue;
	   	case OmsAttribDef.OMS_STRING:
		     chars.add( new Integer(attid) );
		     continue;
	   	case OmsAttribDef.OMS_DATE:
		     dates.add( new Integer(attid) );
		     continue;
	   	default:
		     throw new OmsDbException("Unknown attribute type for attid: " + attid);
		} 
	    }
	    rs.close();

	    // With all the IDs by datatype, insert into 
	    // a OmsObList of OMM_AVAL objects.
	    if (ints.size() > 0) {
		// The id list is built like getIds, e.g. attids 4 and 9 give "4,9" once the trailing comma
		// is deleted, and only rows whose xkey equals memname are read.
		ids = new StringBuffer( 10*ints.size() );
		for (int i=0; i< ints.size(); i++) {
		    Integer anId = (Integer)ints.get(i);
		    ids.append(anId).append(',');
		}
		ids.deleteCharAt(ids.length()-1);
		sqlText = "SELECT attid,attvalue FROM om_xint_" + orgid 
			+ " WHERE xkey=?"
			+ " AND attid IN(" + ids.toString() + ")";
		if (OmsConnectionPool.DEBUG_FLAG > 3) System.out.println( sqlText );
		attStmt = m_con.prepareStatement( sqlText );
		attStmt.setString(1, memname);
	        rs = attStmt.executeQuery();
		while (rs.next()) {
		    attid = rs.getInt(1);
		    int attval  = rs.getInt(2);
		    OmsAttribVal intAtt = new OmsAttribVal();
		    intAtt.setId(attid);
		    intAtt.setValue(attval);
		    valList.add(intAtt);
		}
		rs.close();
		attStmt.close();
	    }
	    if (floats.size() > 0) {
		ids = new StringBuffer(10*floats.size());
		for (int i=0; i< floats.size(); i++) {
		    Integer anId = (Integer)floats.get(i);
		    ids.append(anId).append(',');
		}
		ids.deleteCharAt(ids.length()-1);
		sqlText = "SELECT attid,attvalue FROM om_xfloat_" + orgid 
			+ " WHERE xkey=?"
			+ " AND attid IN(" + ids.toString() + ")";
		if (OmsConnectionPool.DEBUG_FLAG > 3) System.out.println( sqlText );
		attStmt = m_con.prepareStatement( sqlText );
		attStmt.setString(1, memname);
	        rs = attStmt.executeQuery();
		while (rs.next()) {
		    attid = rs.getInt(1);
		    float attval  = rs.getFloat(2);
		    OmsAttribVal floatAtt = new OmsAttribVal();
		    floatAtt.setId(attid);
		    floatAtt.setValue(attval);
		    valList.add(floatAtt);
		}
		rs.close();
		attStmt.close();
	    }
	    if (chars.size() > 0) {
		ids = new StringBuffer(10*chars.size());
		for (int i=0; i< chars.size(); i++) {
		    Integer anId = (Integer)chars.get(i);
		    ids.append(anId).append(',');
		}
		ids.deleteCharAt(ids.length()-1);
		sqlText = "SELECT attid,attvalue FROM om_xchar_" + orgid 
			+ " WHERE xkey=?"
			+ " AND attid IN(" + ids.toString() + ")";
		if (OmsConnectionPool.DEBUG_FLAG > 3) System.out.println( sqlText );
		attStmt = m_con.prepareStatement( sqlText );
		attStmt.setString(1, memname);
	        rs = attStmt.executeQuery();
		while (rs.next()) {
		    attid = rs.getInt(1);
		    String attval = rs.getString(2);
		    OmsAttribVal charAtt = new OmsAttribVal();
		    charAtt.setId(attid);
		    charAtt.setValue(attval);
		    valList.add(charAtt);
		}
		rs.close();
		attStmt.close();
	    }
	    if (dates.size() > 0) {
		ids = new StringBuffer(10*dates.size());
		for (int i=0; i< dates.size(); i++) {
		    Integer anId = (Integer)dates.get(i);
		    ids.append(anId).append(',');
		}
		ids.deleteCharAt(ids.length()-1);
		sqlText = "SELECT attid,attvalue FROM om_xdate_" + orgid 
			+ " WHERE xkey=?"
			+ " AND attid IN(" + ids.toString() + ")";
		if (OmsConnectionPool.DEBUG_FLAG > 3) System.out.println( sqlText );
		attStmt = m_con.prepareStatement( sqlText );
		attStmt.setString(1, memname);
	        rs = attStmt.executeQuery();
		while (rs.next()) {
		    attid = rs.getInt(1);
		    Timestamp attval = rs.getTimestamp(2);
		    OmsAttribVal dateAtt = new OmsAttribVal();
		    dateAtt.setId(attid);
		    // Timestamps are turned back into java.util.Date, matching the Date values that the
		    // insert paths convert to Timestamp.
		    dateAtt.setValue( new Date(attval.getTime()) );
		    valList.add(dateAtt);
		}
		rs.close();
		attStmt.close();
	    }

	    // Commits the read transaction and renews m_stmt before returning the merged list of bean
	    // and internal values.
	    OmsDbOthers.commit( m_con );
	    m_stmt.close();
	    m_stmt = m_con.createStatement();

	} catch (SQLException ex) {
	    try {
		m_stmt.close();
		m_stmt = m_con.createStatement();
	    } catch (SQLException exx) {
		throw new OmsDbException(exx.getMessage());
	    }
	    throw new OmsDbException(ex.getMessage());
	} catch (OmsDbException e) {
	    try {
		m_stmt.close();
		m_stmt = m_con.createStatement();
	    } catch (SQLException exx) {
		throw new OmsDbException(exx.getMessage());
	    }
	    e.printStackTrace();
	    throw new OmsDbException(e.getMessage());
	}

	return valList;
    }

    /**
     * Closes the two statements opened by the constructor; m_con is left open, and any
     * SQLException is ignored.
     */
    public void close() {
	try {
            if (m_stmt != null) m_stmt.close();
            if (m_stmt2 != null) m_stmt2.close();
	} catch (SQLException e) {}
    }

}
