/*
 * Reads and writes members of organizations whose member records live in relational tables. Some
 * of those tables are in external data sources reached through the pool manager, and some are the
 * internal per-organization value tables named om_xint_, om_xfloat_, om_xchar_, om_xdate_ and
 * om_xraw_ followed by the organization id. Mapping metadata is read on the main connection:
 * om_extorg gives the member table, key columns and data source, om_orgattrib with om_attribdef
 * and om_extdef tells where each attribute is stored, and om_exttablink holds the join chains
 * between tables. Writers such as createNewMember and setAttValue split incoming attribute values
 * into internal and external sets, then commit or roll back both connections together at the end,
 * while readers build join queries through the nested TabLinkDef helper or getKeyValues. One
 * instance shares its statements and m_pStmt among all its methods, and most public methods close
 * and recreate m_stmt before they return.
 */
package oct.omm.db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsOrgRel;
import oct.omm.client.OmsOrganization;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.server.OmsConnectionPool;
import oct.omm.server.OmsPoolManager;

public class OmsRelMem
{
  /**
   * Prefix of the file names that getImage writes; the counter value is appended to it, giving
   * names such as image42.
   */
  private static final String IMAGE_FILE = "image";

  /**
   * Main connection. It holds the mapping tables and the internal value tables; every method reads
   * its metadata through it and commits or rolls it back.
   */
  private Connection m_con;

  /**
   * Second connection, used by setImage and getImage for raw data; it stays null when the
   * constructor gets no relConn, and m_relstmt then stays null too.
   */
  private Connection m_relcon;

  /**
   * m_stmt is the shared plain statement for metadata queries. Methods close and recreate it after
   * use, which also closes any result set still open on it. m_stmt2 is only created in the
   * constructor and closed in close().
   */
  private Statement  m_stmt, m_stmt2;

  /**
   * Plain statement on the relational connection; getImage swaps it for a prepared statement
   * during a read and then recreates a plain one.
   */
  private Statement  m_relstmt;

  private Statement  m_relstmt2;

  /**
   * Gives, per organization name, the primary key table and column and the foreign key tables and
   * columns that setImage and getImage use to build their SQL.
   */
  private OmsRelMap  m_relMap;

  /**
   * Prepared statement field shared by getMember, getAttValue, setImage and getRaw. Each use
   * prepares, runs and closes it, so one instance must not run these methods at the same time.
   */
  private PreparedStatement m_pStmt;

  private static int m_maxNumFile = 1;

  /**
   * Next number that getImage gives to an image file. It is static, so all instances share it, and
   * it is read and advanced only inside the block synchronized on OmsRelMem.class, wrapping back
   * to 1 once it passes MAX_FILE_NUM.
   */
  private static int m_curNumFile = 1;

  /**
   * Largest file number before the counter wraps; getImage also counts down from it when it works
   * out the name it reports for deletion.
   */
  private static final int MAX_FILE_NUM = 9999;

  private static final int MAX_NUM_MEM = 0;

  // constructor
  public OmsRelMem(OmsDbConn dbConn, OmsDbConn relConn, OmsRelMap relMap)
  {
    m_relMap = relMap;
    m_con = dbConn.getConn();
    // Any SQLException here is swallowed, and the statements that were not yet created stay null.
    try
    {
      m_stmt = m_con.createStatement();
      m_stmt2 = m_con.createStatement();
      // The relational connection is optional; without it setImage and getImage have no m_relcon
      // to prepare on.
      if (relConn != null) {
        m_relcon = relConn.getConn();
        m_relstmt = m_relcon.createStatement();
      }
    }
    catch (SQLException e)
    {
    }
  }

 /**
  * Stores the specified member information into the database.
  *
  * @param org an <code>OmsOrganization</code> object corresponding to the
  *        organization that this member is to be created under
  *
  * @param memname an optional value  from the client. It is used as this
  *        member's name. A null value instructs the server to assign a 
  *        unique key to this member.
  *
  * @param password a value used to store additional information about this 
  *        member as in a database that OMM does not manage but is used to 
  *        authenticate the identity of this member.  This value is stored 
  *        in a database field which presumably contains their login names 
  *        and passwords for different external reources. <em>This value 
  *        should be null if there is no password field defined for external 
  *        members or for all internal members.</em>
  *
  * @param memId this is an "output" param for a reference parameter that will
  *        be used to store the value that associates with the member
  * 
  * @return the member ID of the newly created member.
  *
  * @exception OmsDbException if an error occurs while accessing the
  *            database.
  *
  * @exception OmsDupException if a duplicate database row is detected
  *            by the server because of an attempt to create one already
  *            exists.
  */
  public String createMember(OmsOrganization org, String memname, String password, 
                      int [] memId)
    throws OmsDbException, OmsDupException
  {
    OmsPoolManager pMgr = OmsPoolManager.getInstance();
    Connection extConn = null;
    PreparedStatement pStmt1 = null, pStmt2 = null;
    String sqlText = null, extSqlText = null;
    int orgid = org.getId();
    int orgType = org.getType();
    String dataSrc = null;
    boolean passReq = false;
    boolean fail = true;
    // memId is an output slot; it is set to -1 here and not assigned again in this method.
    memId[0] = -1;

    //get external organization definitions
    switch (orgType)
    {
    // The two native types only build their query text and then break out of the switch, so they
    // reach the unsupported-type exception after it.
    case OmsObject.OMS_NATIVE_USER_ORG:
    case OmsObject.OMS_NATIVE_NONUSER_ORG:
      sqlText = new StringBuilder ("SELECT datasrc,attmtable,attmkeycol,mkeytype FROM om_extorg WHERE orgid=").
                append(orgid).toString();
      break;
    case OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG:
    case OmsObject.OMS_NON_NATIVE_REL_USER_ORG:
      sqlText = new StringBuilder ("SELECT mdatasrc,mtable,mkeycol,mkeytype,mpasscol FROM om_extorg WHERE orgid=").
                append(orgid).toString();
      // This branch always asks for a password column; whether one is actually used depends on
      // mpasscol being non-empty below.
      passReq = true;
      try
      {
      	// A null or empty name is replaced by the next value of the member id sequence, read on
      	// the main connection and turned into its decimal text.
      	if (memname == null ||
            memname.length() <= 0)
        { // if memname is null or empty
          memname = String.valueOf(OmsDbOthers.getNextId(OmsDbOthers.OMS_DB_MEM_ID, m_con));
        }
        if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
        ResultSet rs = m_stmt.executeQuery(sqlText);
        // Exactly one om_extorg row is expected. No row raises "Missing external data
        // information", and a second row is rejected after the first has been read.
        if (rs.next())
        { // if external relational or map type
          dataSrc = rs.getString(1);
          String mainTable = rs.getString(2);
          String mainColumn = rs.getString(3);
          int keyType = rs.getInt(4);
          // A NULL password column is treated as an empty string, so the length tests below can
          // run without null checks.
          String passColumn = (rs.getString(5) == null) ? "" : rs.getString(5);
          // With a password column the insert is INSERT INTO table(keycol,passcol) VALUES(?,?);
          // without one, only the key column is inserted, as INSERT INTO table(keycol) VALUES(?).
          if (passReq &&
              passColumn.length() > 0)
          { // if password is required and password field is defined
            passColumn = rs.getString(5);
            extSqlText = new StringBuilder ("INSERT INTO ").append(mainTable).append("(").
                         append(mainColumn).append(",").append(passColumn).
                         append(") VALUES(?,?)").toString();
          }
          else
          { // either it's not mapped, password is not required or password field is not present
            extSqlText = new StringBuilder ("INSERT INTO ").append(mainTable).append("(").
                         append(mainColumn).append(") VALUES(?)").toString();
          }
          if (rs.next())
          { // multiple data, we expect only one
            throw new OmsDbException("Multiple information entry for external data.");
          }
          rs.close();
          //connect to external data source
          extConn = pMgr.getConnection(dataSrc);
          // pStmt1 checks for an existing row with the same key and pStmt2 inserts the new one;
          // both bind the same key value at position 1.
          pStmt1 = extConn.prepareStatement(new StringBuilder ("SELECT * FROM ").
                             append(mainTable).append(" WHERE ").append(mainColumn).append("=?").toString());
          pStmt2 = extConn.prepareStatement(extSqlText);
          // Key type 1 means an integer key: the name is parsed with Integer.parseInt and bound
          // with setInt. Any other key type binds the name as a string.
          if (keyType == 1)
          {
            int keyId = Integer.parseInt(memname);
            pStmt1.setInt(1, keyId);
            pStmt2.setInt(1, keyId);
          }
          else
          {
            pStmt1.setString(1, memname);
            pStmt2.setString(1, memname);
          }
          // The password is bound only when the insert has a second placeholder, which keeps the
          // parameter count in step with the SQL text.
          if (passColumn.length() > 0)
          {
            pStmt2.setString(2, password);
          }
          ResultSet extRs = pStmt1.executeQuery();
          // A row that already holds this key turns the call into an OmsDupException; fail stays
          // true, so the finally block rolls back.
          if (extRs.next())
          {
            throw new OmsDupException("Cannot create a duplicate key entry in external table.");
          }
          extRs.close();
          pStmt2.executeUpdate();
          // fail is cleared only after the insert has run. The return value passes through the
          // finally block, which commits both connections.
          fail = false;
          return memname;
        }
        else
        { // no such entry in external relational table
          throw new OmsDbException("Missing external data information.");
        }
      }
      catch (SQLException se)
      {
        // SQL errors are rethrown as OmsDbException with their text; the finally block still rolls
        // back because fail is still true.
        throw new OmsDbException("SQL: "+se.toString());
      }
      finally
      {
        // Cleanup closes the statements, commits or rolls back both connections according to fail,
        // recreates m_stmt and frees the external connection. Any exception raised here is
        // swallowed, so the caller sees the result or the exception from the try block.
        try
        {
          if (pStmt1 != null) pStmt1.close();
          if (pStmt2 != null) pStmt2.close();
          m_stmt.close();
          if (!fail)
          {
            OmsDbOthers.commit(m_con);
        	  OmsDbOthers.commit(extConn);
          }
          else
          {
            OmsDbOthers.rollback(m_con);
            OmsDbOthers.rollback(extConn);
          }
          m_stmt = m_con.createStatement();
          pMgr.freeConnection(dataSrc, extConn);
        }
        catch (Exception e) {}
      }
    default:
      break;
    }
    // Reached only by the native types and by types the switch does not list, since the non-native
    // branch always returns or throws inside its try.
    throw new OmsDbException("Unknown/unsupported organization type.");
  } // createMember()

  /**
   * Creates a member and its attribute values. Values for attributes stored internally for this
   * organization go into the om_x tables keyed by member name, and all other values go to
   * RelationalDB.insertMember. Returns the member name actually used, which is generated when
   * memname is null or empty. All writes share the main connection and are committed together at
   * the end, or rolled back on any failure.
   */
  public String createNewMember(int orgid, String memname, String password,
                                OmsObList valList)
    throws OmsDbException, OmsDupException
  {
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    String sqlText = null;
    // Maps an attribute id to {datatype, constraint, required flag} for internal attributes;
    // internalRequired holds the ids that still lack a value.
    HashMap  internalDefMap = new HashMap();
    HashSet  internalRequired  = new HashSet();
    ArrayList   intAtts, floatAtts, strAtts, dateAtts;
    boolean fail = true;
    intAtts = floatAtts = strAtts = dateAtts = null;
    OmsObList externalList = new OmsObList(OmsObject.OMS_ATTVAL_LST);
    ArrayList     internalList = new ArrayList();

    try
    {
      // As in createMember, an absent name becomes the next value of the member id sequence.
      if (memname == null ||
          memname.length() <= 0)
      { // if memname is null or empty
        memname = String.valueOf(OmsDbOthers.getNextId(OmsDbOthers.OMS_DB_MEM_ID, m_con));
      }

      // Selects only internally stored attributes, those whose extern equals the default value,
      // and leaves out raw data, which this method does not write.
      sqlText = new StringBuilder ("SELECT a.attid, a.reqatt, b.datatype, b.constrn ").
        append("FROM om_orgattrib a, om_attribdef b ").
        append("WHERE a.orgid = ").append(orgid).append(" AND a.attid = b.attid ").
        append("AND a.extern=").append(OmsObject.OMS_EXTERN_DEFAULT).
        append(" AND b.datatype!=").append(OmsAttribDef.OMS_RAW).toString();
      rs = m_stmt.executeQuery(sqlText);
      while (rs.next()) {
        int attId = rs.getInt(1);
        int req = rs.getInt(2);
        int dtype = rs.getInt(3);
        int cnstrn = rs.getInt(4);
        Integer id = new Integer(attId);
        int [] dataDef = (int []) internalDefMap.get(id);
        // An attribute id seen twice keeps its first definition, and only that first occurrence
        // can add it to the required set.
        if (dataDef == null)
        {
          dataDef = new int [3];
          dataDef[0] = dtype;
          dataDef[1] = cnstrn;
          dataDef[2] = req;
          internalDefMap.put(id, dataDef);
          if (req == 1)
            internalRequired.add(id);
        }
      }
      rs.close();

      // With no internal attributes defined, every supplied value is handed to RelationalDB and
      // the method returns. fail is cleared first, so the finally block commits.
      if (internalDefMap.size() == 0)
      {
        RelationalDB db = new RelationalDB(m_con, orgid);
        memname = db.insertMember(memname, password, valList);
        fail = false;
        return memname;
      }

      // Splits the supplied values: known internal ids go to internalList and everything else to
      // externalList. A required id is crossed off once it has a value; an empty string does not
      // count for strings, and a null value does not count for other types.
      for (int i = 0; i < valList.size(); i++)
      {
        OmsAttribVal val = (OmsAttribVal) valList.get(i);
        Integer id = new Integer(val.getId());
        if (internalDefMap.containsKey(id))
        {
          int [] def = (int []) internalDefMap.get(id);
          internalList.add(val);
          if (def[0] == OmsAttribDef.OMS_STRING)
          {
            if (! val.getValueString().equals(""))
              internalRequired.remove(id);
          }
          else
          {
            if (val.getValue() != null)
              internalRequired.remove(id);
          }
        }
        else
          externalList.add(val);
      }

      // Only one missing id is named. Which one depends on HashSet iteration order, so when
      // several are missing the reported id is not predictable.
      if (internalRequired.size() > 0)
      {
        Iterator it = internalRequired.iterator();
        Integer missingId = (Integer) it.next();
        throw new OmsDbException("Attribute "+missingId+" is required.");
      }

      // The member row is created before the internal values are written, and the name returned by
      // insertMember is the one used as xkey.
      RelationalDB db = new RelationalDB(m_con, orgid);
      memname = db.insertMember(memname, password, externalList);

      intAtts = new ArrayList();
      floatAtts = new ArrayList();
      strAtts = new ArrayList();
      dateAtts = new ArrayList();

      // Sorts internal values into buckets by the stored datatype, not by the type the value
      // carries; an unrecognized datatype aborts the whole creation.
      for (int j = 0; j < internalList.size(); j++)
      {
        OmsAttribVal valObj = (OmsAttribVal) internalList.get(j);
        Integer attId = new Integer(valObj.getId());
        int [] dataDef = (int []) internalDefMap.get(attId);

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
          throw new OmsDbException("Unknown datatype for attribute " +
                                   valObj.getId() + ".  Type => " + dataDef[0]);
        }
      }

      // For each non-empty bucket, rows are inserted into the om_xint_, om_xfloat_, om_xchar_ or
      // om_xdate_ table for the organization, in that order; for example, organization 12 with an
      // integer attribute writes to om_xint_12.
      if (internalList.size() > 0)
      {
        final int INT = 0;
        final int FLOAT = 1;
        final int STRING = 2;
        final int DATE = 3;
        ArrayList [] attributes = new ArrayList[4];

        attributes[0] = intAtts;
        attributes[1] = floatAtts;
        attributes[2] = strAtts;
        attributes[3] = dateAtts;

        for (int i = 0; i < 4; i ++)
        {
          ArrayList ar = attributes[i];
          if (ar.size() > 0)
          {
            getIds(ar, ',');
            String table = null;
            switch (i)
            {
            case INT:
              table = "om_xint_"+orgid;
              break;
            case FLOAT:
              table = "om_xfloat_"+orgid;
              break;
            case STRING:
              table = "om_xchar_"+orgid;
              break;
            case DATE:
              table = "om_xdate_"+orgid;
              break;
            default:
              break;
            }
            // Each row is (member name, attribute id, value). The three-value VALUES list depends
            // on the table's columns being in that order.
            sqlText = new StringBuilder ("INSERT into ").append(table).
              append(" VALUES(?,?,?)").toString();
            pStmt = m_con.prepareStatement(sqlText);
            for (int k = 0; k < ar.size(); k++)
            {
              OmsAttribVal value = (OmsAttribVal) ar.get(k);
              Object objVal = value.getValue();
              // Dates are converted to java.sql.Timestamp so that the time of day is kept when the
              // value is bound with setObject.
              if (i == DATE && objVal != null)
              {
                Date d = (Date) objVal;
                objVal = new Timestamp(d.getTime());
              }
              // Null values, and empty strings in the string bucket, are skipped, so no row is
              // written for them.
              if (objVal != null &&
                  (i != STRING || ! value.getValueString().equals("")))
              {
                pStmt.setString(1, memname);
                pStmt.setInt(2, value.getId());
                pStmt.setObject(3, objVal);
                pStmt.executeUpdate();
              }
            }
            pStmt.close();
          }
        }
      }
      fail = false;
    }
    catch (SQLException se)
    {
      // Both catch blocks print the stack trace and rethrow a new OmsDbException with the original
      // message; the finally block then rolls back because fail is still true.
      se.printStackTrace();
      throw new OmsDbException("SQL: "+se.getMessage());
    }
    catch (OmsDbException ode)
    {
      ode.printStackTrace();
      throw new OmsDbException(ode.getMessage());
    }
    finally
    {
      try
      {
        // Commit or rollback happens before m_stmt is recreated, and errors during this cleanup
        // are discarded.
        if (fail)
          OmsDbOthers.rollback(m_con);
        else
          OmsDbOthers.commit(m_con);
        m_stmt.close();
        if (pStmt != null) pStmt.close();
        m_stmt = m_con.createStatement();
      }
      catch (Exception e) {}
    }
    return memname;
  }

  /**
   * Always throws OmsDbException; no delete is attempted.
   */
  public void deleteMember(int orgid, String memname)
    throws OmsDbException
  {
    throw new OmsDbException("Deleting external member not supported yet.");
  }

  /**
   * Sets the additional (non internal) attributes this member associated
   * with after a member has been created in the database.
   *
   * @param orgid the identifier of the organization that this member
   *        belongs to.
   *
   * @param memname an <code>String</code> value returned from the server
   *        when this very same member was created beforehand.
   *
   * @param vList a <code>OmsObList</code> object containing a list of
   *        <code>OmsAttribVal</code> objects.
   *
   * @exception OmsDbException if a problem is encountered while accessing
   *            the database.
   */
  public void setAttValue(int orgid, String memname, OmsObList vList,
                          String adminAcct, OmsUser currUser, int dbType)
    throws OmsDbException
  {
    // Replaces the given attribute values of an existing member whose key lives in an external
    // relational source. External values are written on the external connection, with UPDATE for
    // single-valued tables and with DELETE plus INSERT for multi-valued ones; internal values
    // replace rows in the om_x tables on the main connection. Both connections are committed only
    // when every step has succeeded, and otherwise both are rolled back. adminAcct and currUser
    // decide whether required external attributes must carry a non-empty value.
    OmsPoolManager pMgr = null;
    PreparedStatement pStmt = null; // for the internal attribute tables
    Connection extConn = null;      // external connection
    Statement  extStmt = null;      // external statement
    PreparedStatement pExtStmt = null; // for external database access
    ResultSet rs = null, extRs = null;
    String sqlText = null, extSqlText = null;
    String dataSrc, mTable, mColumn;
    dataSrc = mTable = mColumn = null;
    int mKeyType = -1;
    HashMap  attMap = null, linkMap = null, linkMapType = null;
    ArrayList   attData = null, linkData = null;
    char chTemp = 'a';
    boolean fail = true;

    ArrayList     internalValList = new ArrayList();
    HashMap  internalDefMap = new HashMap();
    ArrayList   intAtts, floatAtts, strAtts, dateAtts;

    intAtts = floatAtts = strAtts = dateAtts = null;

    // Positions inside each attribute's attData list: id, datatype, constraint, table, column, and
    // from ATT_OBJVAL onward the supplied values. The LNK_ positions index linkMap entries: first
    // the list of attribute ids, then the flattened join list.
    final int ATT_ID = 0;
    final int ATT_TYPE = 1;
    final int ATT_CONSTRNT = 2;
    final int ATT_TABL = 3;
    final int ATT_COL = 4;
    final int ATT_OBJVAL = 5;
    final int LNK_IDLIST = 0;
    final int LNK_CMPLIST = 1;

    try {
  		sqlText = null; extSqlText = null;
      pMgr = OmsPoolManager.getInstance();
  		sqlText = new StringBuilder ("SELECT mdatasrc,mtable,mkeycol,mkeytype ").
                append("FROM om_extorg WHERE orgid=").append(orgid).toString();
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      rs = m_stmt.executeQuery(sqlText);
  		// Without an om_extorg row the organization is not external, and nothing is changed.
  		if (!rs.next())
      { // if there is no entry in om_extorg
        throw new OmsDbException ("An external organization was expected.");
  		}
      else
      {
        dataSrc = rs.getString(1);
        mTable = rs.getString(2);
        mColumn = rs.getString(3);
        mKeyType = rs.getInt(4);
      }
      rs.close();
      
      extConn = pMgr.getConnection(dataSrc);
      extStmt = extConn.createStatement();
      int extDbType = pMgr.getDbType(dataSrc);
      // memname and mkeycol may each encode several key parts. RelationalDB.decodeMultiKey splits
      // both, and the counts must match so that each key column gets exactly one value.
      List keyColumns = RelationalDB.decodeMultiKey(mColumn);
      List keyValues = RelationalDB.decodeMultiKey(memname);
      List keyTypes = RelationalDB.decodeMultiType(mKeyType);
      
      if (keyColumns.size() != keyValues.size())
      {
        throw new OmsDbException("The number of key columns("+
          keyColumns.size()+") does not match the number of key values("+
          keyValues.size()+")");
      }
        
      // Builds SELECT firstKeyCol FROM mainTable WHERE col1=? AND col2=? and so on, and binds
      // every key part as a string, to confirm that the member exists before anything is written.
      extSqlText = new StringBuilder ("SELECT ").append((String) keyColumns.get(0)).
                   append(" FROM ").append(mTable).append(" WHERE ").toString();
      for (int i = 0; i < keyColumns.size(); i++)
      {
        String col = (String) keyColumns.get(i);
        extSqlText += ((i > 0) ? " AND " : "") +col +"=?";
      }
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(extSqlText);
      pExtStmt = extConn.prepareStatement(extSqlText);
      for (int i = 0; i < keyValues.size(); i++)
        pExtStmt.setString(i + 1, (String) keyValues.get(i));
      extRs = pExtStmt.executeQuery();
      if (! extRs.next())
      {
        throw new OmsDbException ("Member does not exist");
      }
      extRs.close();
      pExtStmt.close();

      // get all external attibutes
      sqlText = new StringBuilder ("SELECT a.attid,a.reqatt,b.datatype,b.constrn,c.tabname,c.colname ").
              append("FROM om_orgattrib a, om_attribdef b, om_extdef c ").
              append("WHERE a.attid=b.attid ")
              .append("AND a.externname=c.externname ")
              .append("AND a.orgid=").append(orgid)
              .append(" AND a.extern=").append(OmsObject.OMS_EXTERN_REL)
              .append(" AND b.datatype<>").append(OmsAttribDef.OMS_RAW).toString();
      // Loads only the external relational attributes of this organization, together with the
      // table and column each one is stored in; raw types are excluded.
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      rs = m_stmt.executeQuery(sqlText);
      attMap = new HashMap();
      linkMap = new HashMap();
      linkMapType = new HashMap();
      ArrayList singleUniqueList = new ArrayList();
      ArrayList multiValueList = new ArrayList();
      ArrayList requiredList = new ArrayList();
      StringBuffer tablesSql = new StringBuffer(200);
      // Works on a copy because internal values are removed from it below, which leaves the
      // caller's list as it was.
      Vector valList = (Vector) vList.clone();

      // create a Map of attribute values indexed by their attribute ids 
      // (they should be unique!)
      //
      int valListSize = valList.size();
       
      // The set of ids the caller supplied; the stored value is only a marker.
      HashMap modifyVals = new HashMap(valListSize);
      ArrayList idList = null;
      ArrayList linkList = null;
      
      for (int i=0 ; i<valListSize; i++)
      {
        OmsAttribVal val = (OmsAttribVal) valList.elementAt(i);
        Integer vId = new Integer(val.getId());
        modifyVals.put(vId, "1");
      }

      while (rs.next())
      {
        Integer attId = new Integer(rs.getInt(1));
        int req = rs.getInt(2);
        int dtype = rs.getInt(3);
        int constrn = rs.getInt(4);
        String tabName = rs.getString(5);
        String colName = rs.getString(6);

        // An external attribute the caller did not supply is left untouched, unless it is
        // required, in which case the whole update is aborted.
        if (!modifyVals.containsKey(attId))
        {
          if (req == 1)
            throw new OmsDbException("Attribute "+attId.intValue()+" is required.");
          continue;
        }  
          
        attData = new ArrayList();

        // requiredList therefore holds only required attributes that were supplied; their values
        // are checked for emptiness later.
        if (req == 1)
          requiredList.add(attId);

        if (constrn == OmsAttribDef.OMS_SINGLE_UNIQUE)
          // this is a single valued attribute
          singleUniqueList.add(attId);
        else if (constrn == OmsAttribDef.OMS_MULTIPLE)
          // this is a multi valued attribute
          multiValueList.add(attId);

        attData.add(attId);              // insert attribute ID at pos 0
        attData.add(new Integer(dtype)); // insert attribute type at pos 1
        attData.add(new Integer(constrn)); // insert attribute constraint at pos 2
        attData.add(tabName);            // insert tablename at pos 3
        attData.add(colName);            // insert column name at pos 4

        // attMap gives each supplied external attribute its metadata list, and values are appended
        // to that list in the next pass.
        attMap.put(attId, attData); // create map of external attributes 

        // linkMap groups attribute ids by external table. Each entry starts as [idList], and the
        // join list is appended later at LNK_CMPLIST.
        if (linkMap.containsKey(tabName))
        {
          if (constrn == OmsAttribDef.OMS_MULTIPLE)
          {
            // multi valued attributes cannot live in a shared table lest we 
            // pollute it with duplicate keys.  Each multi-valued attribute 
            // must live in a UNIQUE external relational table
            throw new OmsDbException("Each multiple value attribute "+
                  "must occupy unique external table.");
          }
          else
          {
            linkData = (ArrayList) linkMap.get(tabName);
            idList = (ArrayList) linkData.get(0);
          }
        }
        else
        {
          linkData = new ArrayList();
          idList = new ArrayList();
          linkData.add(idList);
          linkMap.put(tabName, linkData);
        }
        idList.add(attId);
      } // group external attributes by table
      rs.close();
      
      int total = 0;

      // Second pass over the supplied values. Ids without an external mapping become internal
      // values unless they are raw; they are removed from the copy and i is decremented so that
      // the next element is not skipped.
      for (int i = 0; i < valList.size(); i++)
      {
        OmsAttribVal val = (OmsAttribVal) valList.elementAt(i);
        Integer anId = new Integer(val.getId());
        ArrayList attrInfoList = null;

        if (attMap.get(anId) == null)
        {
          // values that are not external go to the internal tables,
          // except for values of type 4
          if (val.getType() != OmsAttribDef.OMS_RAW)
          {
            internalValList.add(val);
            valList.remove(val);
            i--;
          }
        }
        else
        {
          // External values are appended after the five metadata entries of their attribute, so an
          // attribute's values start at ATT_OBJVAL.
          attrInfoList = (ArrayList) attMap.get(anId);
          attrInfoList.add(val);
          int attConstrn = ((Integer)attrInfoList.get(ATT_CONSTRNT)).intValue();
          String attribTabName = (String) attrInfoList.get(ATT_TABL);
          // if table is already linked
          if (linkMapType.containsKey(attribTabName))
          {
            // multiple value entries for a single value attribute is not allowed
            if (attConstrn == OmsAttribDef.OMS_MULTIPLE)
              throw new OmsDbException("Attribute "+anId+
                                       " cannot accept multiple values.");
          }
          else
          {
            // The first value for a table fixes its kind in linkMapType, "1" for a multiple
            // constraint and "0" otherwise. Tables other than the main table are also listed as
            // quoted names for the IN clause and counted in total, which the link lookup must
            // bring back to zero.
            if (attConstrn == OmsAttribDef.OMS_MULTIPLE)
            {
              linkMapType.put(attribTabName, "1");
            }
            else
            {
              linkMapType.put(attribTabName, "0");
            }

            if (! attribTabName.equals(mTable))
            {
              if (tablesSql.length() > 0) tablesSql.append(",");
              tablesSql.append("'").append(attribTabName).append("'");
              total ++;
            }
          }
        }
      }

      // Internal values need their definitions; if the organization has none at all, the first
      // internal value is reported as not associated with it.
      if (internalValList.size() > 0)
      {
        sqlText = new StringBuilder ("SELECT a.attid, a.reqatt, b.datatype, b.constrn ").
          append("FROM om_orgattrib a, om_attribdef b ").
          append("WHERE a.orgid = ").append(orgid).append(" AND a.attid = b.attid ").
          append("AND a.extern=").append(OmsObject.OMS_EXTERN_DEFAULT).
          append(" AND b.datatype!=").append(OmsAttribDef.OMS_RAW).toString();

        rs = m_stmt.executeQuery(sqlText);
        if (!rs.next())
        {
          OmsAttribVal v = (OmsAttribVal) internalValList.get(0);
          throw new OmsDbException("Attribute " + v.getId()
                                   + " not associated with the organization");
        }
        do
        {
          int attId = rs.getInt(1);
          int req = rs.getInt(2);
          int dtype = rs.getInt(3);
          int cnstrn = rs.getInt(4);
          Integer id = new Integer(attId);
          int [] dataDef = (int []) internalDefMap.get(id);
          if (dataDef == null)
          {
            dataDef = new int [3];
            dataDef[0] = dtype;
            dataDef[1] = cnstrn;
            dataDef[2] = req;
            internalDefMap.put(id, dataDef);
          }
        } while (rs.next());
        rs.close();

        intAtts = new ArrayList();
        floatAtts = new ArrayList();
        strAtts = new ArrayList();
        dateAtts = new ArrayList();

        for (int i = 0; i < internalValList.size(); i++)
        {
          OmsAttribVal valObj = (OmsAttribVal) internalValList.get(i);
          int [] dataDef = (int []) internalDefMap.get(new Integer(valObj.getId()));
          if (dataDef == null)
          {
            throw new OmsDbException("Attribute "+valObj.getId()+" not associated with the organization");
          }
          // For a required internal attribute, a null value or an empty string is rejected; the
          // message differs only to point out the case of multi-valued attributes.
          if (dataDef[2] == 1 &&
              (valObj.getValue() == null ||
               valObj.getValueString().equals("")))
          {
            if (dataDef[1] == OmsAttribDef.OMS_MULTIPLE)
              throw new OmsDbException("Attribute "+valObj.getId()+
               " is required.  Multi-valued attribute cannot have an empty value in its list of values.");
            else
              throw new OmsDbException("Attribute " + valObj.getId() + " is required.");
          }
          // Internal values are sorted into buckets by their stored datatype, as in
          // createNewMember.
          switch (dataDef[0])
          {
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
              throw new OmsDbException("Unknown datatype for attribute " +
                                       valObj.getId() + ".  Type => " + dataDef[0]);
          }
        }
      }

      // The administrator account skips this check. Other users need at least one non-empty value
      // for every required external attribute they supplied; gotIt stays true, meaning missing,
      // until such a value is found.
      if (!adminAcct.equals(currUser.getUserName()))
      {
        for (int i = 0; i < requiredList.size(); i++)
        {
          Integer reqId = (Integer) requiredList.get(i);
          attData = (ArrayList) attMap.get(reqId);
          boolean gotIt = true;
          if (attData.size() > ATT_OBJVAL)
          {
            for (int r=ATT_OBJVAL; r < attData.size(); r++)
            {
              OmsAttribVal v = (OmsAttribVal) attData.get(r);
              if (! "".equals(v.getValueString()))
              {
                gotIt = false;
                break;
              }
            }
          }
          if (gotIt)
            throw new OmsDbException("Attribute "+reqId+ " is required.");  
        }
      }
      
      String xTables = tablesSql.toString();

      // Link rows are needed only when some value goes to a table other than the main one.
      if (xTables.length() > 0)
      {
        // ORDER BY attribtable,seq keeps each table's links together and in join order, and the
        // grouping below depends on this: a change of attribtable starts a new flat list and
        // lowers total by one.
        sqlText = new StringBuilder ("SELECT taba,cola,tabb,colb,attribtable,seq ").
                append("FROM om_exttablink WHERE attribtable IN (").
                append(tablesSql.toString()).append(") and orgid=").append(orgid).
                append(" ORDER BY attribtable,seq").toString();
        if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
        rs = m_stmt.executeQuery(sqlText);
        String attribTable = "";
        while (rs.next())
        {
          String tabA = rs.getString(1);
          String colA = rs.getString(2);
          String tabB = rs.getString(3);
          String colB = rs.getString(4);
          String dstTable =  rs.getString(5);
          linkData = (ArrayList) linkMap.get(dstTable);

          if (dstTable.equals(attribTable))
          {
            linkList = (ArrayList) linkData.get(LNK_CMPLIST);
          }
          else
          {
            linkList = new ArrayList();
            linkData.add(linkList);
            attribTable = dstTable;
            total --;
          }
          // Each link adds four entries, so a chain of n links gives a list of 4n names: tabA,
          // colA, tabB, colB repeated.
          linkList.add(tabA);
          linkList.add(colA);
          linkList.add(tabB);
          linkList.add(colB);
        }
        rs.close();

        // A nonzero total means that some table receiving values had no link rows, so the key for
        // it could not be resolved.
        if (total != 0)
        {
          throw new OmsDbException ("External table definitions information are incomplete.");
        }
      }

      // Each table in linkMapType gets one write statement. Because it is a HashMap, the tables
      // are handled in no fixed order.
      Iterator it = linkMapType.keySet().iterator();
      String attTab = null, attCol = null, cnstrn = null;
      ArrayList keyVals = null;

  	  while (it.hasNext()) // for each external table/attribute to be updated
      {
        StringBuffer updateSql = new StringBuffer(100);
        StringBuffer whereSql = new StringBuffer(100);
        updateSql.append("UPDATE ");
        whereSql.append(" WHERE ");
        keyVals = null;
        attTab = (String) it.next();
        cnstrn = (String) linkMapType.get(attTab);
        linkData = (ArrayList) linkMap.get(attTab);
        idList = (ArrayList) linkData.get(LNK_IDLIST);

        // The main table is addressed by its own key columns and the decoded key parts; for
        // example, keys id and site give WHERE id=? AND site=?.
        if (attTab.equals(mTable))
        { // primary table doesn't have linkage definitions
          updateSql.append(mTable).append(" SET ");
          keyVals = new ArrayList(keyValues);
          for (int i = 0; i < keyColumns.size(); i++)
          {
            String col = (String) keyColumns.get(i);
            whereSql.append((i > 0) ? " AND " : "").append(col).append("=?");
          }
        }
        else
        {
          // Other tables are reached through getKeyValues, which follows the join chain from the
          // main table. The last entry of the link list, colB of the final link, is matched
          // against the values it returns; two values give WHERE colB IN (?,? ) once the trailing
          // comma is blanked out.
          linkList = ((ArrayList)linkData.get(LNK_CMPLIST));
          keyVals = (ArrayList) getKeyValues(extStmt, mColumn, memname, mKeyType,
                                             linkList);
          attCol = (String) linkList.get(linkList.size() - 1);
          whereSql.append(attCol).append(" IN (");
          for (int i = 0 ; i < keyVals.size(); i++)
          {
            whereSql.append("?,");
          }
          whereSql.setCharAt(whereSql.length() - 1, ' ');
          whereSql.append(")");
          updateSql.append(attTab).append(" SET ");
        }
        if (keyVals == null) keyVals = new ArrayList();
        // Single-valued table: one UPDATE sets every supplied attribute column of that table from
        // the first value stored for it.
        if (cnstrn == "0")
        { // single value attribute
          // index is the number of key values. Parameters for SET columns are inserted in front of
          // the keys at size minus index, which keeps them in SET order ahead of the WHERE keys.
          // Example with one key k: a string s and then a date d give [s, k] and then [s, d, k].
          int index = keyVals.size();
          for (int n = 0; n < idList.size(); n++)
          {
            Integer id = (Integer) idList.get(n);
            attData = (ArrayList) attMap.get(id);
            String colName = (String) attData.get(ATT_COL);
            Integer attType = (Integer) attData.get(ATT_TYPE);
            OmsAttribVal val = (OmsAttribVal) attData.get(ATT_OBJVAL);
            // sqlValue gives literal text: numbers as written, and "null" for an empty value.
            // Dates, and strings that are not "null", are then replaced by placeholders so that
            // their values are bound instead of written into the SQL.
            String valString = sqlValue(extDbType, attType.intValue(), val);
            if (attType.intValue() == OmsAttribDef.OMS_DATE)
            { // dates are bound through placeholders as java.sql.Date
              // values, placed ahead of the key values
              System.out.println(" val.getValue().getClass() "+val.getValue().getClass());
              keyVals.add(keyVals.size() - index, new java.sql.Date(((Date)val.getValue()).getTime()));
              valString = "?";
            }
            else if (attType.intValue() == OmsAttribDef.OMS_STRING && !valString.equals("null"))
            { // strings are bound the same way
              keyVals.add(keyVals.size() - index, val.getValueString());
              valString = "?";
            }
            updateSql.append(colName).append("=").append(valString).append(",");
          }
          updateSql.setCharAt(updateSql.length() -1, ' ');
          extSqlText = updateSql.toString()+whereSql.toString();
          if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(extSqlText);
          pExtStmt = extConn.prepareStatement(extSqlText);
          if (keyVals != null)
          {
            for (int i = 0; i < keyVals.size(); i++)
              pExtStmt.setObject(i+1, keyVals.get(i));
          }
          pExtStmt.executeUpdate();
          pExtStmt.close();
        }
        else
        { // multiple value attributes
          // Multi-valued table: all rows for the member's key are deleted, then each non-empty
          // value is inserted as (key, value). Only the first attribute id of the table is used.
          if (attTab.equals(mTable))
          {
            throw new OmsDbException("The primary external table cannot "+
                                     "contain multiple value entries.");
          }
          Integer id = (Integer) idList.get(0);
          attData = (ArrayList) attMap.get(id);
          String dataCol = (String) attData.get(ATT_COL);
          String keyCol = (String) linkList.get(linkList.size() - 1);

          // For now, only support simply key values: one key value for
          // the whole process.
          //
          Object keyColVal = null;
          // The key lookup must return exactly one value here; more than one aborts, and
          // getKeyValues already throws when it finds none.
          if (keyVals.size()>1)
          {
            throw new OmsDbException("A multi-value table must only "+ 
                  "have ONE key.");
          }
            
          keyColVal = keyVals.get(0);

          // delete all rows in this external tables with this particular key

          extSqlText = new StringBuilder ("DELETE FROM ").append(attTab).
                       append(" WHERE ").append(keyCol).append("=?").toString();
  				// DELETE followed by INSERT replaces the whole value set for this key; if a later
  				// step fails, fail stays true and the finally block rolls back the external
  				// connection.
  				pExtStmt = extConn.prepareStatement(extSqlText);
          pExtStmt.setObject(1, keyColVal);
  				pExtStmt.executeUpdate();
  				pExtStmt.close();	

  				extSqlText = new StringBuilder ("INSERT INTO ").append(attTab).
                       append("(").append(keyCol).append(",").append(dataCol).
                       append(")").append(" VALUES(?,?)").toString();
          if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(extSqlText);
  				pExtStmt = extConn.prepareStatement(extSqlText);
          for (int k = ATT_OBJVAL; k < attData.size(); k++)
          {
            OmsAttribVal v = (OmsAttribVal) attData.get(k);
  					if (! v.getValueString().equals(""))
            {
  						pExtStmt.setObject(1, keyColVal);
              pExtStmt.setObject(2, v.getValue());
  						pExtStmt.executeUpdate();
  					}
          }
          pExtStmt.close();
        }
      }

      // Internal values replace the existing ones, one datatype bucket at a time, on the main
      // connection.
      if (internalValList.size() > 0)
      {
        final int INT = 0;
        final int FLOAT = 1;
        final int STRING = 2;
        final int DATE = 3;
        ArrayList [] attributes = new ArrayList[4];

        attributes[0] = intAtts;
        attributes[1] = floatAtts;
        attributes[2] = strAtts;
        attributes[3] = dateAtts;

        for (int i = 0; i < 4; i ++)
        {
          ArrayList ar = attributes[i];
          if (ar.size() > 0)
          {
            // getIds gives the comma-separated attribute ids for the IN list; for example, values
            // for attributes 4 and 9 give "4,9".
            String ids = getIds(ar, ',');
            String table = null;
            switch (i)
            {
            case INT:
              table = "om_xint_"+orgid;
              break;
            case FLOAT:
              table = "om_xfloat_"+orgid;
              break;
            case STRING:
              table = "om_xchar_"+orgid;
              break;
            case DATE:
              table = "om_xdate_"+orgid;
              break;
            default:
              break;
            }
            // Rows for the member and for every attribute id in the bucket are deleted first, so
            // an attribute supplied only with null values, or with empty strings for the string
            // type, ends up with no row at all.
            sqlText = new StringBuilder ("DELETE FROM ").append(table).append
                (" WHERE xkey=? AND attid IN(").append
                (ids).append(")").toString();
            pStmt = m_con.prepareStatement(sqlText);
            pStmt.setString(1, memname);
            pStmt.executeUpdate();
            pStmt.close();

            sqlText = new StringBuilder ("INSERT into ").append(table).
                append(" VALUES(?,?,?)").toString();
            pStmt = m_con.prepareStatement(sqlText);
            for (int k = 0; k < ar.size(); k++)
            {
              OmsAttribVal value = (OmsAttribVal) ar.get(k);
              Object objVal = value.getValue();
              if (i == DATE && objVal != null)
              {
                Date d = (Date) objVal;
                objVal = new Timestamp(d.getTime());
              }
              if (objVal != null &&
                  (i != STRING || ! value.getValueString().equals("")))
              {
                pStmt.setString(1, memname);
                pStmt.setInt(2, value.getId());
                pStmt.setObject(3, objVal);
                pStmt.executeUpdate();
              }
            }
            pStmt.close();
          }
        }
      }
      // fail is cleared only after all external and internal writes are done, so any exception
      // above leads to a rollback of both connections.
      fail = false;
    }
    catch (SQLException sx)
    {
      sx.printStackTrace();
      throw new OmsDbException("SQLException: "+sx.getMessage());
    }
    catch (OmsDbException ode)
    {
      throw new OmsDbException(ode.getMessage());
    }
    finally
    {
      try
      {
        // Both connections are committed or rolled back together according to fail; then the
        // statements are closed and the external connection goes back to the pool. Errors during
        // cleanup are discarded.
        if (fail)
        {
          OmsDbOthers.rollback(m_con);
      	  OmsDbOthers.rollback(extConn);
        }
        else
        {
          OmsDbOthers.commit(m_con);
      	  OmsDbOthers.commit(extConn);
        }
  			m_stmt.close();
  			m_stmt = m_con.createStatement();
        if (extStmt != null) extStmt.close();
        if (pStmt != null) pStmt.close();
  			if (pExtStmt != null) pExtStmt.close();
  			pMgr.freeConnection(dataSrc, extConn);
      }
      catch (Exception e) {}
    }
  }

  /**
   * Joins the ids of the given OmsAttribVal items with the delimiter and drops the final
   * delimiter; an empty list gives an empty string. Example: ids 3, 7 and 12 with ',' give
   * "3,7,12".
   */
  private String getIds(List items, char delimiter)
  {
    StringBuffer str = new StringBuffer(items.size()*5);

    for (int i = 0; i < items.size(); i++)
    {
      OmsAttribVal val = (OmsAttribVal) items.get(i);
      int id = val.getId();
      str.append(id).append(delimiter);
    }
    return ((str.length() > 0) ? str.substring(0, str.length()-1) : "");
  }

  /**
   * Resolves the key value or values of a linked attribute table by joining from the main table
   * along the flattened link list and filtering on the member's decoded key parts. links must hold
   * whole 4-tuples (tabA, colA, tabB, colB). Every value of the selected column is returned, and
   * an empty result or a badly sized list raises OmsDbException. The query runs on the connection
   * of stmt, which is the external source.
   */
  private List getKeyValues(Statement stmt, String mainCol, String memname, int keyType,
                            ArrayList links)
    throws OmsDbException, SQLException
  {
    int size = links.size();
    if (size > 0 && (size % 4) == 0)
    {
      // Table aliases run a, b, c and so on; the main key columns are always qualified with a.
      char alias = 'a';
      StringBuffer selectSql = new StringBuffer(50);
      StringBuffer fromSql = new StringBuffer(50);
      StringBuffer whereSql = new StringBuffer(150);
      String sqlText = null, linkTableCol = null;
      ResultSet rs = null;
      ArrayList results = null;

      selectSql.append("SELECT ");
      fromSql.append(" FROM ");
      whereSql.append(" WHERE ");

      List keyColumns = RelationalDB.decodeMultiKey(mainCol);
      List keyValues = RelationalDB.decodeMultiKey(memname);
      List keyTypes = RelationalDB.decodeMultiType(keyType);
      
      if (keyColumns.size() != keyValues.size())
      {
        throw new OmsDbException("The number of key columns("+
          keyColumns.size()+") does not match the number of key values("+
          keyValues.size()+")");
      }
        
      for (int i = 0; i < keyColumns.size(); i++)
      {
        String col = (String) keyColumns.get(i);
        whereSql.append((i > 0) ? " AND " : "").append(alias+".").append(col).
          append("=?");
      }

      // end is the index where the last 4-tuple starts. That last link only supplies the selected
      // column, its colA, while the earlier links are turned into joins.
      int end = links.size() - 4;
      if (end != 0)
      {
        linkTableCol = (String) links.get(end + 1);
        fromSql.append(links.get(0)).append(" ").append(alias).append(",");
        for (int k = 0; k < end; k++)
        {
          String data = (String) links.get(k);
          // Within each earlier tuple, position 0 (tabA) adds only an AND, since the table is
          // already in FROM; position 1 writes alias.colA=, position 2 adds tabB under the next
          // alias, and position 3 completes the join with that alias and colB. Example:
          // T1,c1,T2,c2,T2,c3,T3,c4 gives SELECT b.c3 FROM T1 a,T2 b  WHERE a.key=? AND a.c1=b.c2.
          switch (k % 4)
          {
          case 0:
            // write comparison link between two tables
            whereSql.append(" AND ");
            break;
          case 1:
            // first table column
            whereSql.append(alias).append(".").append(data).append("=");
            break;
          case 2:
            // second table name
            fromSql.append(data).append(" ").append(++alias).append(",");
            break;
          case 3:
            // second table column
            whereSql.append(alias).append(".").append(data);
            break;
          default:
            break;
          }
        }
        fromSql.setCharAt(fromSql.length()-1, ' '); // chop last comma
      }
      else
      {
        // With a single link, the query reads that link's colA straight from its tabA under alias
        // a.
        linkTableCol = (String) links.get(1);
        fromSql.append(links.get(0)).append(" ").append(alias);
      }
      
      selectSql.append(alias).append(".").append(linkTableCol);
      sqlText = selectSql.toString()+fromSql.toString()+whereSql.toString();
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      // Key parts are bound as strings, in the same order in which the key columns were written
      // into WHERE.
      PreparedStatement pStmt = stmt.getConnection().prepareStatement(sqlText);
      for (int i = 0; i < keyValues.size(); i++)
        pStmt.setString(i + 1, (String) keyValues.get(i));
      rs = pStmt.executeQuery();
      results = new ArrayList();
      while (rs.next())
      {
        results.add(rs.getObject(1));
      }
      pStmt.close();

      // No matching row means the member has nothing to link through, and this is reported as an
      // error rather than returned as an empty list.
      if (results.size() == 0)
      {
        throw new OmsDbException("Could not obtain the key value for the attribute table.");
      }
      rs.close();
      return results;
    }
    else
    {
      throw new OmsDbException("Table linkage definitions have an error.");
    }
  }

  /**
   * Turns a value into SQL literal text for the UPDATE built in setAttValue. An empty value string
   * becomes the word null; integers and floats use their text form; strings are wrapped in single
   * quotes; dates become a literal whose format depends on dbType. Any other datatype returns
   * null.
   */
  private String sqlValue(int dbType, int datatype, OmsAttribVal val)
    throws OmsDbException
  {
    String strVal = null;

    if (val == null)
    {
      throw new OmsDbException("Invalid OmsAttribVal.");
    }

    // An empty value string returns before the datatype switch, so an empty date never reaches the
    // date formatting.
    if (val.getValueString().equals(""))
    {
      return "null";
    }

  	switch (datatype)
    {
    case OmsAttribDef.OMS_INT:
    case OmsAttribDef.OMS_FLOAT:
      strVal = val.getValueString();
      break;
    case OmsAttribDef.OMS_STRING:
      strVal = "'"+val.getValueString()+"'";
      break;
    case OmsAttribDef.OMS_DATE:
      // The date is split into day, month, hour, minute, second and four-digit year using the
      // formatter's default time zone.
      SimpleDateFormat formatter = new SimpleDateFormat ("dd");
      Date d = val.getDate();
      String day = formatter.format(d);
      formatter.applyPattern("MM");
      String mon = formatter.format(d);
      formatter.applyPattern("HH");
      String hour = formatter.format(d);
      formatter.applyPattern("mm");
      String minute = formatter.format(d);
      formatter.applyPattern("ss");
      String second = formatter.format(d);
      formatter.applyPattern("yyyy");
      String year = formatter.format(d);
  
      // database types 2, 3 and 4 take a plain date literal, all others TO_DATE()
      if (dbType != OmsObject.OMS_DB_SYBASE &&
          dbType != OmsObject.OMS_DB_MSSQL &&
          dbType != OmsObject.OMS_DB_MYSQL)
      {
        // Other database types get TO_DATE('dd-MM-yyyy HH mm ss', 'DD-MM-RRRR HH24 MI SS'), with
        // spaces between the time parts to match the mask; the three listed types get a quoted
        // 'yyyy-MM-dd HH:mm:ss' string.
        strVal = new StringBuilder ("TO_DATE('").append(day).append("-").
          append(mon).append("-").append(year).append(" ").append(hour).
          append(" ").append(minute).append(" ").append(second).
          append("', 'DD-MM-RRRR HH24 MI SS')").toString();
      }
      else
      {
        strVal = new StringBuilder ("'").append(year).append("-").
              append(mon).append("-").append(day).append(" ").append(hour).
              append(":").append(minute).append(":").append(second).
              append("'").toString();
      }
      break;
    default:
      break;
    }

    return strVal;
  }

  /**
   * Looks up the organization id by name and stores it in orgid[0], sets memId[0] to -1, and
   * returns the member's attribute values from getAttValue. Both arrays are output slots and need
   * at least one element.
   */
  public OmsObList getMember(int [] orgid, String orgname, String memname,
                                  int [] memId)
    throws OmsDbException
  {
    OmsObList valList = null;

    try {
      String sqlText = new StringBuilder ("SELECT orgid FROM om_orgname ").
                       append("WHERE orgname = ?").toString();
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      m_pStmt = m_con.prepareStatement(sqlText);
      m_pStmt.setString(1, orgname);
      ResultSet rs = m_pStmt.executeQuery();
      // An unknown name closes both statements before throwing, since the outer catch handles only
      // SQLException.
      if (rs.next()) {
        orgid[0] = rs.getInt(1);
        m_pStmt.close();
      } else {
        m_pStmt.close();
        m_stmt.close();
        m_stmt = m_con.createStatement();
        throw new OmsDbException("organization '"+orgname+"' does not exist");
      }
      memId[0] = -1;
      valList = getAttValue(new Integer(orgid[0]), memname);
    } catch (SQLException ex) {
      // The nested try lets a failing rollback still recreate m_stmt before its own error is
      // rethrown; otherwise the original SQL message is rethrown.
      try {
        try {
          OmsDbOthers.rollback(m_con);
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
        throw e;
      }
      throw new OmsDbException(ex.getMessage());
    }
    // This commit runs after getAttValue has already committed. A failure here is absorbed once
    // m_stmt is recreated, so the values are still returned.
    try {
      OmsDbOthers.commit(m_con);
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

  /**
   * This is an internal data class for defining a tab link information
   * from the definition of an external organization and the links between
   * tables required to retrieve a certain piece of information.
   */
  static final class TabLinkDef
  {
    /**
     * Definition of the organization's main table: data source, main table, key column text
     * (possibly several encoded columns) and key type.
     */
    private int orgId;
    private String dSource, dMain, dKeyCol;
    private int dKeyType;
    /**
     * Maps an attribute table name to the ordered Links that join the main table to it; the order
     * follows the calls to addLinksForTable.
     */
    private HashMap tableInfo;

    /**
     * An internal class to help in consolidating a set of relationships
     * between a set of tables in the relational database.
     */
    static final class Link
    {
      /**
       * One join step, meaning srcTable.srcColumn equals dstTable.dstColumn.
       */
      private String srcTable;
      private String srcColumn;
      private String dstTable;
      private String dstColumn;

      /**
       * Creates  a link information instance from the 4-tuple given
       * as the arguments to this constructor.
       *
       * @param tabA a <code>String</code> value containing the first
       *        table of connection.
       *
       * @param colA a <code>String</code> value containing the field of
       *        this table in order to connect it to the other table.
       *
       * @param tabB a <code>String</code> value containing the second
       *        table of connection.
       *
       * @param colB a <code>String</code> value containing the field of
       *        the second table, which, along with the field of the first
       *        table, connects the two.
       */
      public Link(String tabA, String colA, String tabB, String colB) {
        srcTable = tabA;
        srcColumn = colA;
        dstTable = tabB;
        dstColumn = colB;
      }

      /**
       * Retrieves the name of the first table of this link
       * relationship.
       */
      public String getFirstTable() {
        return srcTable;
      }

      /**
       * Retrieves the field of the first table of this link
       * relationship use to connect to the specified
       * <code>getSecondTable()</code>.
       */
      public String getFirstColumn() {
        return srcColumn;
      }

      /**
       * Retrieves the name of the second table of this link
       * relationship.
       */
      public String getSecondTable() {
        return dstTable;
      }

      /**
       * Retrieves the field of the second table of this link
       * relationship used to connect with the <code>getFirstColumn()</code>
       * of the first table.
       */
      public String getSecondColumn() {
        return dstColumn;
      }
    }

    /**
     * Creates a new TabLinkDef object with the following external
     * definitions.
     *
     * @param orgid the organization ID of this definition.
     *
     * @param source a <code>String</code> value containing the source
     *        datasrc of this definition.
     *
     * @param main a <code>String</code> value containing the attmtable
     *        field of this definition.
     *
     * @param keycol a <code>String</code> value containing the attmkeycol
     *        field of this definition.
     *
     * @param keytype an integer value representing the data type of keycol.
     */
    public TabLinkDef(int orgid, String source, String main, String keycol, int keytype)
    {
      this.tableInfo = new HashMap();
      orgId = orgid;
      dSource = source;
      dMain = main;
      dKeyCol = keycol;
      dKeyType = keytype;
    }

    /**
     * Retrieves the organization id of the organization this link 
     * definition is used for.
     */
    public int getOrgId()
    {
      return orgId;
    }

    /**
     * Retrieves the datasrc column of the external definition 
     * which points to the data source for the primary table.
     */
    public String getSource()
    {
      return dSource;
    }

    /**
     * Retrieves the primary table used in getting key column values.
     */
    public String getMainTable()
    {
      return dMain;
    }

    /**
     * Retrieves the key column for the main table.
     */
    public String getKeyColumn()
    {
      return dKeyCol;
    }

    /**
     * Numeric key type code as read from om_extorg; RelationalDB.decodeMultiType decodes it per
     * key part.
     */
    public int getKeyType()
    {
      return dKeyType;
    }

    /**
     * Inserts the given table link definition into the table specified
     * by the table link definition. Essentially, additional table relationships
     * are added to the current key in this table.
     *
     * @param tableName the table which this table link definition
     *        is associated with.
     *
     * @param tabA a <code>String</code> value containing the first table
     *        of the join condition.
     *
     * @param colA a <code>String</code> value containing the field which
     *        will link the first table with the second table.
     *
     * @param tabB a <code>String</code> value containing the second table
     *        of the join condition specified by this call.
     *
     * @param colB a <code>String</code> value containing the field which
     *        will link the second table with the first table.
     */
    public void addLinksForTable(String tableName, String tabA, String colA, String tabB, String colB)
    {
      // Links are appended in call order, and callers feed rows sorted by seq so that the chain
      // stays in join order.
      Link data = new Link(tabA,colA,tabB,colB);

      List info = (List) tableInfo.get(tableName);
      if (info == null)
      {
        ArrayList newInfo = new ArrayList();
        newInfo.add(data);
        tableInfo.put(tableName, newInfo);
      }
      else
      {
        info.add(data);
      }
    }

    /**
     * Retrieves a SQL statement suitable for sending to the
     * the JDBC driver for retrieving the contents of the
     * specified table which is part of the relationship
     * defined in this link data.
     *
     * @param memName the key value(s) of the member.
     *
     * @param columns a list of column names which are contained
     *        in the specified table. It is retrieved as the
     *        return value.
     *
     * @param table a <code>String</code> value containing on
     *        of the tables defined in this relationship from
     *        which values are obtanied.
     *
     * @return a SQL statement suitable for retrieving the
     *         values of the columns of this table if this
     *         table is part of the relationship defined by
     *         this <code>TabLinkDef</code> object, with one
     *         placeholder for each key value of memName, in
     *         order; the value null is returned otherwise.
     */
    public String getSql(String memName, List columns, String table)
    {
      boolean isMain = false;
      char mainAlias = 'a';
      char alias = 'a';
      int colCount, tabCount;
      colCount = tabCount = 0;
      List info = null;
      StringBuffer sql = new StringBuffer(1000);
      List keyColumns = RelationalDB.decodeMultiKey(dKeyCol);
      List keyValues = RelationalDB.decodeMultiKey(memName);
      List keyTypes = RelationalDB.decodeMultiType(dKeyType);
      
      // The exception is unchecked because this method declares no checked exception.
      if (keyColumns.size() != keyValues.size())
      {
        throw new RuntimeException("The number of key columns("+
          keyColumns.size()+") does not match the number of key values("+
          keyValues.size()+")");
      }
        
      if (dMain.equals(table))
      {
        isMain = true;
      }
      else
      {
        // A table with no recorded links gives null; the main table needs no links.
        info = (List)tableInfo.get(table);
        if (info == null)
          return null;
        tabCount = info.size();
        // With n links, the selected table is the (n+1)-th table in FROM, so its alias is 'a' + n;
        // for example, two links give alias c.
        mainAlias += tabCount;
      }
      colCount = columns.size();
      sql.append("SELECT ");
      for (int i = 0; i < columns.size(); i ++)
      {
        if (! isMain)
        {
          sql.append(mainAlias).append('.');
        }
        sql.append((String)columns.get(i)).append(',');
      }

      sql.deleteCharAt(sql.length() - 1);
      sql.append(" FROM");

      if (! isMain)
      {
        alias = 'a';
        Link aLink = null;
        int i = 0;
        // FROM lists each link's first table under a, b and so on, then the last link's second
        // table under the next alias. The first link must therefore start at the main table, whose
        // key columns are qualified with a.
        for (i=0; i<tabCount; i++)
        {
          aLink = (Link) info.get(i);
          sql.append(' ').append(aLink.getFirstTable()).append(' ').
            append(alias).append(',');
          alias ++;
        }
        sql.append(' ').append(aLink.getSecondTable()).append(' ').
          append(alias).append(',');
      }
      else // if no additional table linkages required
      {
        // For the main table, FROM holds just that table, so the key columns and the selected
        // columns are written without qualifiers.
        sql.append(' ').append(dMain).append(' ');
      }
      // Removes the comma after the last table alias.
      if (!isMain) sql.deleteCharAt(sql.length() - 1);

      sql.append(" WHERE ");
      
      for (int i = 0; i < keyColumns.size(); i++)
      {
        sql.append((i > 0) ? " AND " : "").append(isMain ? "":"a.").append(
          (String)keyColumns.get(i)).append("=?");
      }
      
      // Each link i joins alias i on its first column to alias i+1 on its second. Example: one
      // link (M, id, T, mid) with columns [x] gives SELECT b.x FROM M a, T b WHERE a.key=? AND
      // a.id=b.mid.
      if (! isMain) // insert linkage between tables
      {
        alias = 'a';
        for (int i=0; i < tabCount; i++)
        {
          Link aLink = (Link) info.get(i);
          String expr = alias+"."+aLink.getFirstColumn()+"="+(++alias)+"."+
                         aLink.getSecondColumn();
          sql.append(" AND "+expr);
        }
      }
      return sql.toString();
    }
  }

  /**
   * Checks a member's password against the external member table and returns true when a row
   * matches every key part and the password column. A null or empty password also matches a NULL
   * column. Nothing is written, so no commit or rollback is done.
   */
  public boolean verifyExtPassword(int orgid, String memname, 
                                   String passwd)
    throws OmsDbException
  {
    OmsPoolManager pMgr = null;
    Connection conn = null;
    Statement  extStmt = null;
    ResultSet rs = null;
    String  src, tab, col, passCol;
    int keyType;
    src = tab = col = passCol = null;
    keyType = -1;
    boolean found = false;
    try
    {
      String sqlText = new StringBuilder("SELECT a.mdatasrc,a.mtable,a.mkeycol,a.mkeytype,").
                          append("a.mpasscol FROM om_extorg a, om_orgname b ").
                          append("WHERE b.orgid=").append(orgid).append(" AND a.orgid=b.orgid").toString();
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      rs = m_stmt.executeQuery(sqlText);
      if (rs.next())
      {
        src = rs.getString(1);
        tab = rs.getString(2);
        col = rs.getString(3);
        keyType = rs.getInt(4);
        passCol = rs.getString(5);
      }
      else
      {
        throw new OmsDbException("Organization is not external or missing external mapping information.");
      }

      m_stmt.close();
      m_stmt = m_con.createStatement();

      List keyColumns = RelationalDB.decodeMultiKey(col);
      List keyValues = RelationalDB.decodeMultiKey(memname);
      List keyTypes = RelationalDB.decodeMultiType(keyType);
      if (keyColumns.size() != keyValues.size())
      {
        throw new OmsDbException("The number of key columns("+
              keyColumns.size()+") does not match the number of "+
              "key values("+keyValues.size()+") - "+memname);
      }
      // string values bound to the placeholders of the query, in order
      List params = new ArrayList();
      // Builds SELECT firstKeyCol FROM table WHERE col1=? AND ..., and collects the key parts in
      // params in the same order as the placeholders.
      String extSqlText = new StringBuilder("SELECT ").append(
        (String)keyColumns.get(0)).append(" FROM ").append(tab).append(" WHERE ").toString();
      for (int i = 0; i < keyColumns.size(); i++)
      {
        String val = (String) keyValues.get(i);
        extSqlText += ((i > 0) ? " AND " : "") +((String)keyColumns.get(i)) +
          "=?";
        params.add(val);
      }

      // The password is always a bound parameter. When no password is given, the empty string is
      // bound and the IS NULL alternative is added; with one key this gives WHERE id=? AND (pw=?
      // OR pw IS NULL).
      extSqlText += " AND ("+passCol+"=?";
      params.add((passwd == null) ? "" : passwd);
      if (passwd == null || passwd.length() == 0)
      {
        extSqlText += " OR "+passCol+" IS NULL";
      }
      extSqlText += ")";
      pMgr = OmsPoolManager.getInstance();
      conn = pMgr.getConnection(src);
      PreparedStatement pExtStmt = conn.prepareStatement(extSqlText);
      // extStmt tracks the open statement so that the catch blocks can close it and return the
      // connection.
      extStmt = pExtStmt;
      for (int i = 0; i < params.size(); i++)
      {
        pExtStmt.setString(i + 1, (String) params.get(i));
      }
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(extSqlText);
      ResultSet rsExt = pExtStmt.executeQuery();
      // Only whether a row exists matters; a second matching row does not change the result.
      found = rsExt.next();
      extStmt.close();
      pMgr.freeConnection(src, conn);
      conn = null;
      extStmt = null;
      return found;
    }
    catch(SQLException ex)
    {
      // Error paths recreate m_stmt and release the external connection if one was taken, then
      // rethrow the message as OmsDbException.
      try
      {
        m_stmt.close();
        m_stmt = m_con.createStatement();
        if (conn != null)
        {
          extStmt.close();
          pMgr.freeConnection(src, conn);
        }
      }
      catch (SQLException exx)
      {
        throw new OmsDbException(exx.getMessage());
      }
      throw new OmsDbException(ex.getMessage());
    }
    catch(OmsDbException e)
    {
      try
      {
        m_stmt.close();
        m_stmt = m_con.createStatement();
        if (conn != null)
        {
          extStmt.close();
          pMgr.freeConnection(src, conn);
        }
      }
      catch (SQLException exx)
      {
        throw new OmsDbException(exx.getMessage());
      }
      e.printStackTrace();
      throw new OmsDbException(e.getMessage());
    }
  }
  /**
   * Collects all attribute values of one member: first the external values from the tables mapped
   * in om_extdef, read through joins built by TabLinkDef, then the internal values from the four
   * om_x tables. Returns an OmsObList of OmsAttribVal, leaving out attributes with no stored
   * value. The key counts must match and exactly one member row must exist, or OmsDbException is
   * thrown.
   */
  public OmsObList getAttValue(Integer orgid, String memname)
    throws OmsDbException
  {
    OmsPoolManager pMgr = null;
    Connection conn = null;
    Statement  extStmt = null;
    TabLinkDef tabdef = null;
    ResultSet rs = null, rsExt = null;
    String  source = null;
    int dKeyType = -1;
    OmsObList valList = new OmsObList(OmsObject.OMS_ATTVAL_LST);
    try {
      String sqlText =
        new StringBuilder("SELECT b.orgname,a.mdatasrc,a.mtable,a.mkeycol,a.mkeytype ").
        append("FROM om_extorg a, om_orgname b WHERE b.orgid=")
        .append(orgid).append(" AND a.orgid=b.orgid").toString();
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      rs = m_stmt.executeQuery(sqlText);
      rs.next();
      String dorgname = rs.getString(1);
      // The om_extorg row supplies the data source, main table, key column text and key type that
      // TabLinkDef and the member check use.
      source = rs.getString(2);
      String dtable = rs.getString(3);
      String dcolumn = rs.getString(4);
      dKeyType = rs.getInt(5);
      rs.close();

      tabdef = new TabLinkDef(orgid.intValue(), source, dtable, dcolumn, dKeyType);

      // All link rows of the organization are loaded, grouped per attribute table in seq order.
      sqlText = new StringBuilder("SELECT attribtable,taba,cola,tabb,colb FROM om_exttablink ").
        append("WHERE orgid=").append(orgid.intValue()).
        append(" ORDER BY attribtable,seq").toString();
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      rs = m_stmt.executeQuery(sqlText);
      while (rs.next()) {
        String tabName = rs.getString(1);
        tabdef.addLinksForTable(tabName, rs.getString(2), rs.getString(3),
                                rs.getString(4), rs.getString(5));
      }
      rs.close();

      // get external definitions
      sqlText = "SELECT c.tabname,c.colname,b.attid,b.datatype,b.constrn ";
      // Unlike setAttValue, this query does not filter on extern; any non-raw attribute whose
      // externname has an om_extdef row is read from that external table.
      sqlText += "FROM om_orgattrib a, om_attribdef b, om_extdef c ";
      sqlText += "WHERE a.orgid=" + orgid + " AND a.attid=b.attid AND b.datatype<>" +
                 OmsAttribDef.OMS_RAW + " AND a.externname=c.externname ";
      sqlText += "ORDER BY c.tabname,c.colname";

      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      rs = m_stmt.executeQuery(sqlText);
      HashMap tabMap = new HashMap();
      ArrayList columnList = null;
      ArrayList typeList = null;
      ArrayList attribList = null;
      ArrayList cnsList = null;
      String currentTable = null;
      ArrayList [] data = null;
      while (rs.next()) {
        currentTable = rs.getString(1);
        String col = rs.getString(2);
        int id = rs.getInt(3);
        int type = rs.getInt(4);
        int constraint = rs.getInt(5);
        OmsAttribVal attVal = new OmsAttribVal();
        attVal.setId(id);

        // For each table, tabMap holds four parallel lists: column names, datatypes, placeholder
        // OmsAttribVal objects and, once, the constraint. The column order gives the SELECT order,
        // so position i matches result column i+1.
        data = (ArrayList []) tabMap.get(currentTable);
        if (data == null) {
          columnList = new ArrayList();
          typeList = new ArrayList();
          attribList = new ArrayList();
          cnsList = new ArrayList();
          data = new ArrayList[4];
          data[0] = columnList;
          data[1] = typeList;
          data[2] = attribList;
          data[3] = cnsList;
          tabMap.put(currentTable, data);
        }
        data[0].add(col);
        data[1].add(new Integer(type));
        data[2].add(attVal);
        // All attributes of one table must share one constraint, because the loop below reads a
        // table as a whole either as one row or as many rows.
        if (data[3].size() > 0) {
          Integer cns = (Integer) data[3].get(0);
          if (constraint != cns.intValue()) {
            throw new OmsDbException("Attribute constraint must be the same " +
                "for all attributes in the same external table.");
          }
        } else {
          data[3].add(new Integer(constraint));
        }
      }
      rs.close();

      Set tableSet = tabMap.keySet();
      Iterator it = tableSet.iterator();
      pMgr = OmsPoolManager.getInstance();
      conn = pMgr.getConnection(source);
      extStmt = conn.createStatement();
      List keyColumns = RelationalDB.decodeMultiKey(dcolumn);
      List keyValues = RelationalDB.decodeMultiKey(memname);
      List keyTypes = RelationalDB.decodeMultiType(dKeyType);
      if (keyColumns.size() != keyValues.size())
      {
        throw new OmsDbException("The number of key columns("+
              keyColumns.size()+") does not match the number of "+
              "key values("+keyValues.size()+")");
      }
      // Confirms exactly one member row with the decoded key parts; zero or two rows abort before
      // any attribute is read.
      sqlText =
          new StringBuilder("SELECT ").append(
          (String)keyColumns.get(0)).append(" FROM ").append(dtable).append(" WHERE ").toString();
      for (int i = 0; i < keyColumns.size(); i++)
      {
        String val = (String) keyValues.get(i);
        int type = ((Integer) keyTypes.get(i)).intValue();
        sqlText += ((i > 0) ? " AND " : "") +((String)keyColumns.get(i)) +
          "=?";
      }

      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      extStmt.close();
      PreparedStatement pExtStmt = conn.prepareStatement(sqlText);
      extStmt = pExtStmt;
      for (int i = 0; i < keyValues.size(); i++)
        pExtStmt.setString(i + 1, (String) keyValues.get(i));
      rsExt = pExtStmt.executeQuery();
      if (!rsExt.next()) {
        throw new OmsDbException("Member to be accessed does not exist.");
      }
      if (rsExt.next()) {
        throw new OmsDbException("More than one member was found.");
      }

      // Each table is read with the SQL from TabLinkDef.getSql, with the key parts bound as
      // strings; a table with no row for the member adds nothing.
      while (it.hasNext()) {
        String tabName = (String) it.next();
        data = (ArrayList []) tabMap.get(tabName);
        String sql = tabdef.getSql(memname, data[0], tabName);
        if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sql);
        pExtStmt.close();
        pExtStmt = conn.prepareStatement(sql);
        extStmt = pExtStmt;
        for (int i = 0; i < keyValues.size(); i++)
          pExtStmt.setString(i + 1, (String) keyValues.get(i));
        rsExt = pExtStmt.executeQuery();
        if (!rsExt.next()) {
          rsExt.close();
          continue;
        }

        typeList = data[1];
        attribList = data[2];
        cnsList = data[3];

        int constr = ((Integer) cnsList.get(0)).intValue();

        // The first row is always read; further rows are read only for multiple-constraint tables,
        // so a single-valued table stops after one row even if more exist.
        do {
          for (int i = 0; i < attribList.size(); i++) {
            OmsAttribVal att = (OmsAttribVal) attribList.get(i);
            Integer attType = (Integer) typeList.get(i);
            // The placeholder object is used for the first row. Once it holds a value, a new one
            // with the same id is made, so each row adds its own objects to the result.
            if (att.getValue() != null) {
              int id = att.getId();
              att = new OmsAttribVal();
              att.setId(id);
            }
            switch (attType.intValue()) {
              case OmsAttribDef.OMS_INT:
                // Integer and float columns come back as 0 for SQL NULL, as JDBC getInt and
                // getDouble do, while NULL strings and dates drop the attribute for that row.
                att.setValue(rsExt.getInt(i+1));
                break;
              case OmsAttribDef.OMS_FLOAT:
                att.setValue(rsExt.getDouble(i+1));
                break;
              case OmsAttribDef.OMS_STRING:
                String sVal = rsExt.getString(i+1);
                if (sVal != null) {
                  att.setValue(sVal);
                } else {
                  att = null;
                }
                break;
              case OmsAttribDef.OMS_DATE:
                Timestamp dt = rsExt.getTimestamp(i+1);
                if (dt != null) {
                  att.setValue(new Date(dt.getTime()));
                } else {
                  att = null;
                }
                break;
            }
            if (att != null && att.getValue() != null) {
              valList.add(att);
            }
          }
        } while (rsExt.next() && constr == OmsAttribDef.OMS_MULTIPLE);
        rsExt.close();
      }
      extStmt.close();
      pMgr.freeConnection(source, conn);
      conn = null;
      extStmt = null;

      // Internal attribute ids are grouped by datatype so that each om_x table is queried once
      // with an IN list; any other datatype aborts the read.
      sqlText = new StringBuilder("SELECT b.datatype,a.attid FROM om_orgattrib a, om_attribdef b ").
          append("WHERE a.orgid=").append(orgid).append(" AND a.extern=").
          append(OmsObject.OMS_EXTERN_DEFAULT).append(" AND a.attid=b.attid AND b.datatype!=").
          append(OmsAttribDef.OMS_RAW).append(" ORDER BY b.datatype").toString();
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      rs = m_stmt.executeQuery(sqlText);

      ArrayList ints = new ArrayList();
      ArrayList floats = new ArrayList();
      ArrayList chars = new ArrayList();
      ArrayList dates = new ArrayList();

      while (rs.next()) {
        int dType = rs.getInt(1);
        int attid = rs.getInt(2);
        switch (dType) {
          case OmsAttribDef.OMS_INT:
            ints.add(new Integer(attid));
            break;
          case OmsAttribDef.OMS_FLOAT:
            floats.add(new Integer(attid));
            break;
          case OmsAttribDef.OMS_STRING:
            chars.add(new Integer(attid));
            break;
          case OmsAttribDef.OMS_DATE:
            dates.add(new Integer(attid));
            break;
          default:
            throw new OmsDbException("Unknown attribute type for attid: " +
                attid);
        }
      }
      rs.close();
      if (ints.size() > 0) {
        StringBuffer ids = new StringBuffer(10*ints.size());
        for (int i = 0; i < ints.size(); i++) {
          Integer anId = (Integer) ints.get(i);
          ids.append(anId).append(',');
        }
        // The trailing comma is removed; for example, ids 2 and 5 give attid IN(2,5).
        ids.deleteCharAt(ids.length() - 1);
        sqlText = new StringBuilder("SELECT attid,attvalue FROM om_xint_").append(orgid).
          append(" WHERE xkey=? AND attid IN(").append(ids.toString()).
          append(")").toString();
        if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
        m_pStmt = m_con.prepareStatement(sqlText);
        m_pStmt.setString(1, memname);
        rs = m_pStmt.executeQuery();

        while (rs.next()) {
          int attid = rs.getInt(1);
          int val = rs.getInt(2);
          OmsAttribVal intAtt = new OmsAttribVal();
          intAtt.setId(attid);
          intAtt.setValue(val);
          valList.add(intAtt);
        }
        rs.close();
        m_pStmt.close();
      }
      if (floats.size() > 0) {
        StringBuffer ids = new StringBuffer(10*floats.size());
        for (int i = 0; i < floats.size(); i++) {
          Integer anId = (Integer) floats.get(i);
          ids.append(anId).append(',');
        }
        ids.deleteCharAt(ids.length() - 1);
        sqlText = new StringBuilder("SELECT attid,attvalue FROM om_xfloat_").
          append(orgid).append(" WHERE xkey=? AND attid IN(").append(ids.toString()).
          append(")").toString();
        if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
        m_pStmt = m_con.prepareStatement(sqlText);
        m_pStmt.setString(1, memname);
        rs = m_pStmt.executeQuery();

        while (rs.next()) {
          int attid = rs.getInt(1);
          double val = rs.getDouble(2);
          OmsAttribVal floatAtt = new OmsAttribVal();
          floatAtt.setId(attid);
          floatAtt.setValue(val);
          valList.add(floatAtt);
        }
        rs.close();
        m_pStmt.close();
      }
      if (chars.size() > 0) {
        StringBuffer ids = new StringBuffer(10*chars.size());
        for (int i = 0; i < chars.size(); i++) {
          Integer anId = (Integer) chars.get(i);
          ids.append(anId).append(',');
        }
        ids.deleteCharAt(ids.length() - 1);
        sqlText = new StringBuilder("SELECT attid,attvalue FROM om_xchar_").
          append(orgid).append(" WHERE xkey=? AND attid IN(").append(ids.toString()).
          append(")").toString();
        if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
        m_pStmt = m_con.prepareStatement(sqlText);
        m_pStmt.setString(1, memname);
        rs = m_pStmt.executeQuery();

        while (rs.next()) {
          int attid = rs.getInt(1);
          String val = rs.getString(2);
          OmsAttribVal charAtt = new OmsAttribVal();
          charAtt.setId(attid);
          charAtt.setValue(val);
          valList.add(charAtt);
        }
        rs.close();
        m_pStmt.close();
      }
      if (dates.size() > 0) {
        StringBuffer ids = new StringBuffer(10*dates.size());
        for (int i = 0; i < dates.size(); i++) {
          Integer anId = (Integer) dates.get(i);
          ids.append(anId).append(',');
        }
        ids.deleteCharAt(ids.length() - 1);
        sqlText = new StringBuilder("SELECT attid,attvalue FROM om_xdate_").
          append(orgid).append(" WHERE xkey=? AND attid IN(").append(ids.toString()).
          append(")").toString();
        if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
        m_pStmt = m_con.prepareStatement(sqlText);
        m_pStmt.setString(1, memname);
        rs = m_pStmt.executeQuery();

        while (rs.next()) {
          int attid = rs.getInt(1);
          Timestamp val = rs.getTimestamp(2);
          OmsAttribVal dateAtt = new OmsAttribVal();
          dateAtt.setId(attid);
          // Stored timestamps are returned as java.util.Date values.
          dateAtt.setValue(new Date(val.getTime()));
          valList.add(dateAtt);
        }
        rs.close();
        m_pStmt.close();
      }
      // The commit ends the read transaction on the main connection before m_stmt is recreated.
      OmsDbOthers.commit(m_con);
      m_stmt.close();
      m_stmt = m_con.createStatement();
    } catch (SQLException ex) {
      // Error paths recreate m_stmt and return the external connection when it is still held; on
      // the normal path conn is set to null once it has been freed, so it is not freed twice.
      try {
          m_stmt.close();
          m_stmt = m_con.createStatement();
        if (conn != null) {
          extStmt.close();
          pMgr.freeConnection(source, conn);
        }
      } catch (SQLException exx) {
        throw new OmsDbException(exx.getMessage());
      }
      throw new OmsDbException(ex.getMessage());
    } catch (OmsDbException e) {
      try {
          m_stmt.close();
          m_stmt = m_con.createStatement();
        if (conn != null) {
          extStmt.close();
          pMgr.freeConnection(source, conn);
        }
      } catch (SQLException exx) {
        throw new OmsDbException(exx.getMessage());
      }
      throw new OmsDbException(e.getMessage());
    }
    return valList;
  }

  /**
   * Stores raw bytes for a named raw attribute of a member on the relational connection, or sets
   * the column to SQL null when array is null. The column comes from om_orgattrib, with externname
   * as the table and externcolname as the column, and the key tables come from m_relMap. Both
   * connections are committed afterwards.
   */
  public void setImage(int orgid, String memname, String attribName, byte [] array)
      throws OmsDbException
  {
    byte [] localArray = null;

    try {
      String sqlText = new StringBuilder ("SELECT orgname FROM om_orgname WHERE ").
                          append("orgid = ").append(orgid).toString();
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      ResultSet rs = m_stmt.executeQuery(sqlText);
      rs.next();
      String orgname = rs.getString(1);
          rs.close();

      sqlText = new StringBuilder ("SELECT a.attid, a.externname, a.externcolname, ").
                  append("b.datatype FROM om_orgattrib a, om_attribdef b WHERE a.attid = b.attid  ").
                  append("AND a.orgid = ").append(orgid).append(" AND b.attname = ?").toString();
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      m_pStmt = m_con.prepareStatement(sqlText);
      m_pStmt.setString(1, attribName);
      rs = m_pStmt.executeQuery();
      if (rs.next())
      {
        int attid = rs.getInt(1);
        String table = rs.getString(2);
        String column = rs.getString(3);
        int datatype = rs.getInt(4);
        m_pStmt.close();
        // Only raw attributes are accepted.
        if (datatype != OmsAttribDef.OMS_RAW)
          throw new OmsDbException("attribute "+attribName+" is not a raw data type");
        // filler is the text of the SET value: a placeholder for bytes, or the literal null, so
        // that only the member key is left to bind.
        String filler = null;
        if (array != null)
        {
          filler = "?";
        }
        else
        {
          filler = "null";
	      }
        OmsOrgRel orgRel = m_relMap.getListByName(orgname);
        String keyTable = orgRel.getPrimaryKeyTable();
        String keyColumn = orgRel.getPrimaryKeyColumn();
        // In the primary key table the row is addressed directly by key. Otherwise the foreign key
        // table (alias a) is joined to the key table (alias b) on the foreign key column and
        // filtered on b's key.
        if ( keyTable.equals(table) )
          sqlText = new StringBuilder ("UPDATE ").append(table).
              append(" SET ").append(column).append(" = ").append(filler).
              append(" WHERE ").append(keyColumn).append(" = ?").toString();
        else
          sqlText = new StringBuilder("UPDATE ").append(orgRel.getForeignKeyTable(table)).
              append(" a, ").append(keyTable).append(" b ").
              append(" SET a.").append(column).append(" = ").append(filler).
              append(" WHERE a.").append(orgRel.getForeignKeyColumn(table)).
              append(" = b.").append(keyColumn).append(" AND b.").append(keyColumn).
              append(" = ?").toString();
        // Parameter positions differ: with bytes, position 1 holds the data and position 2 the
        // member key; with null, only position 1 holds the key.
        if (array != null)
        {
          if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
          m_pStmt = m_relcon.prepareStatement(sqlText);
          m_pStmt.setBytes(1, array);
          m_pStmt.setString(2, memname);
          m_pStmt.executeUpdate();
          m_pStmt.close();
        }
        else
        {
          if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
          m_pStmt = m_relcon.prepareStatement(sqlText);
          m_pStmt.setString(1, memname);
          m_pStmt.executeUpdate();
          m_pStmt.close();
        }
      } else {
        m_pStmt.close();
        throw new OmsDbException("attribute "+ attribName +
                                 " does not exist in Organization "+
                                 orgname);
      }
    } catch (SQLException e) {
      // A rollback failure is rethrown after m_stmt is recreated; otherwise the SQL message is
      // rethrown with the class name as a prefix.
      try {
        try {
          OmsDbOthers.rollback(m_con);
          OmsDbOthers.rollback(m_relcon);
          m_stmt.close();
          m_stmt = m_con.createStatement();
        } catch (SQLException exx) {
          throw new OmsDbException(exx.getMessage());
        }
      } catch (OmsDbException ex) {
        try {
          m_stmt.close();
          m_stmt = m_con.createStatement();
        } catch (SQLException exx) {
          throw new OmsDbException(exx.getMessage());
        }
        throw new OmsDbException("OmsRelMem: " + ex);
      }
      throw new OmsDbException("OmsRelMem: " + e.getMessage());
    }
    try {
      OmsDbOthers.commit(m_con);
      OmsDbOthers.commit(m_relcon);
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
  }

  /**
   * Reads the raw bytes of one member attribute from the relational connection, writes them to a
   * new file under imageDir/ommraw, and returns the path relative to imageDir. deleteName[0]
   * receives the full path of an older file name computed from the counter, which the caller can
   * remove; maxFileNum sets how far back that name lies.
   */
  public String getImage(int orgid, String memname, int attid, String imageDir, 
                         int maxFileNum, String [] deleteName)
    throws OmsDbException
  {
    try {
      String sqlText = new StringBuilder ("SELECT orgname FROM om_orgname WHERE ").
                           append("orgid = ").append(orgid).toString();
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      ResultSet rs = m_stmt.executeQuery(sqlText);
      rs.next();
      String orgname = rs.getString(1);
          rs.close();

      sqlText = new StringBuilder ("SELECT a.externname, a.externcolname, b.datatype, ").
                  append("b.attname FROM om_orgattrib a, om_attribdef b ").
                  append("WHERE a.attid = b.attid  ").
                  append("AND a.orgid = ").append(orgid).
                  append(" AND b.attid = '").append(attid).append("'").toString();
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      rs = m_stmt.executeQuery(sqlText);
      if (rs.next())
      {
        String table = rs.getString(1);
        String column = rs.getString(2);
        if (rs.getInt(3) != OmsAttribDef.OMS_RAW)
        {
          m_stmt.close();
          m_stmt = m_con.createStatement();
          throw new OmsDbException ("attribute "+ rs.getString(4) +" is not a raw data type");
        }
        OmsOrgRel orgRel = m_relMap.getListByName(orgname);
        String keyTable = orgRel.getPrimaryKeyTable();
        String keyColumn = orgRel.getPrimaryKeyColumn();
        String extSqlText;
        // The primary key table is queried directly by key. For other tables, the text from
        // getForeignKey is extended with the key column comparison, and SELECT column is put in
        // front of either form.
        if (keyTable.equals(table))
          extSqlText = new StringBuilder ("FROM ").append(table).
              append(" WHERE ").append(keyColumn).append(" = ?").toString();
        else
        {
          extSqlText = orgRel.getForeignKey(table);
          extSqlText += keyColumn + " = ?";
        }
        extSqlText = new StringBuilder("SELECT ").append(column).append(" ").
                         append(extSqlText).toString();
        if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(extSqlText);
        PreparedStatement pRelStmt = m_relcon.prepareStatement(extSqlText);
        m_relstmt.close();
        m_relstmt = pRelStmt;   // closed and made anew below like the plain one
        pRelStmt.setString(1, memname);
        ResultSet extRs = pRelStmt.executeQuery();
        if (extRs.next())
        {
          byte [] array = extRs.getBytes(1);
          String fileName = null;
          // The counter is static, so file naming is serialized across instances by locking the
          // class.
          synchronized (OmsRelMem.class)
          {
            if (m_curNumFile > MAX_FILE_NUM)
            {
              m_curNumFile = 1;
            }
            int fileNum = 0;
            // Example with maxFileNum 100: counter 150 writes image150 and reports image50 for
            // deletion, while counter 5 writes image5 and reports image9995, counting down from
            // MAX_FILE_NUM.
            if (m_curNumFile <= maxFileNum)
            {
              fileNum = MAX_FILE_NUM - (m_curNumFile - 1);
            }
            else
            {
              fileNum = m_curNumFile - maxFileNum;
            }

            deleteName[0] = imageDir+"/"+"ommraw"+"/"+IMAGE_FILE+fileNum;
            fileName = IMAGE_FILE + m_curNumFile++;
            File file = new File(imageDir+"/"+"ommraw"+"/"+fileName);
            // The file is created and written while the lock is held; an IOException here becomes
            // the "Cannot create temperory image file" error.
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(array);
            stream.flush();
            stream.close();
          }
          // On success both connections are committed, and both shared statements are recreated
          // before the relative path is returned.
          OmsDbOthers.commit(m_con);
          OmsDbOthers.commit(m_relcon);
          m_stmt.close();
          m_stmt = m_con.createStatement();
          m_relstmt.close();
          m_relstmt = m_relcon.createStatement();
          return ("ommraw/" + fileName);
        }
        else // record not found
        {
          try
          {
            // Both the attempt and its catch recreate the same statements, and either way the
            // caller gets "No image found".
            m_stmt.close();
            m_stmt = m_con.createStatement();
            m_relstmt.close();
            m_relstmt = m_relcon.createStatement();
          }
          catch (SQLException ex)
          {
            m_stmt.close();
            m_stmt = m_con.createStatement();
            m_relstmt.close();
            m_relstmt = m_relcon.createStatement();
          }
          throw new OmsDbException ("No image found");
        }
      }
      else
      {
        m_stmt.close();
        m_stmt = m_con.createStatement();
        throw new OmsDbException ("attribute "+ rs.getString(4) +" does not exist in Organization "+ orgname);
      }
    }
    catch (IOException e) // cannot create temperory file
    {
      // Every failure path recreates both shared statements before it throws OmsDbException.
      try
      {
        m_stmt.close();
        m_stmt = m_con.createStatement();
        m_relstmt.close();
        m_relstmt = m_relcon.createStatement();
      }
      catch (SQLException exx)
      {
        throw new OmsDbException(exx.getMessage());
      }
      throw new OmsDbException ("Cannot create temperory image file");
    }
    catch (SQLException e)
    {
      try
      {
        m_stmt.close();
        m_stmt = m_con.createStatement();
        m_relstmt.close();
        m_relstmt = m_relcon.createStatement();
      }
      catch (SQLException exx)
      {
        throw new OmsDbException(exx.getMessage());
      }
      throw new OmsDbException ("OmsRelMem: error:  "+e.getMessage());
    }
    catch (Exception e)
    {
      try
      {
        m_stmt.close();
        m_stmt = m_con.createStatement();
        m_relstmt.close();
        m_relstmt = m_relcon.createStatement();
      }
      catch (SQLException exx)
      {
        throw new OmsDbException(exx.getMessage());
      }
      throw new OmsDbException ("OmsRelMem: error:  "+ e.getMessage());
    }
  }

  /**
   * Retrieves a byte array associated with this particular raw attribute
   * in the specified organization may be internally stored in OMM or 
   * externally stored in a registered datastore.
   *
   * @param orgid the organization that this member belongs to.
   * @param memname a <code>String</code> value containing the member
   *        identifier.
   * @param attid an attribute that is associated with the specified
   *        organization id.
   *
   * @return a byte array retrieved from the repository associated
   *         with this raw attribute.
   *
   * @exception OmsDbException if a problem occurs while retrieving
   *            the raw data.
   */
  public byte[] getRaw(int orgid, String memname, int attid)
      throws OmsDbException
  {
  OmsPoolManager pMgr      = null;
  Connection   conn        = null;
  Statement    extStmt     = null;
  String mainSrc           = null;
  byte[] array             = null;
  ResultSet rs             = null;
  ResultSet extRs          = null;

  try {
      // The join with om_extorg requires an external mapping row for the organization, even when
      // the value itself is stored internally.
      String sqlText = new StringBuilder ("SELECT b.datatype, a.extern, a.externname,") .
      append("c.mdatasrc,c.mtable,c.mkeycol,c.mkeytype ").
      append("FROM om_orgattrib a,om_attribdef b,om_extorg c ")
      .append("WHERE a.orgid=").append(orgid)
      .append(" AND a.orgid=c.orgid ")
      .append("AND a.attid=").append(attid)
      .append(" AND a.attid=b.attid").toString();
      if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
      rs = m_stmt.executeQuery(sqlText);

      if (rs.next()) {
        int datatype = rs.getInt(1);

        if (datatype != OmsAttribDef.OMS_RAW) {
          throw new OmsDbException("Attribute "+attid+" is not a raw data type");
        } else {
          int externType = rs.getInt(2);
          String externName = rs.getString(3);
          mainSrc = rs.getString(4);
          String mainTable = rs.getString(5);
          String mainKeyCol = rs.getString(6);
          int mainKeyType = rs.getInt(7);
          rs.close();
          // Internally stored raw values come from the om_xraw_ table for the organization, keyed
          // by member name and attribute id; no row leaves the result null.
          if (externType == OmsObject.OMS_EXTERN_DEFAULT) {
            sqlText = new StringBuilder ("SELECT attvalue FROM om_xraw_").append(orgid).
                      append(" WHERE xkey=? AND attid=").
                      append(attid).toString();
            if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
            m_pStmt = m_con.prepareStatement(sqlText);
            m_pStmt.setString(1, memname);
            rs = m_pStmt.executeQuery();
            if (rs.next()) {
              array = rs.getBytes(1);
            }
            m_pStmt.close();
          } else if (externType == OmsObject.OMS_EXTERN_LDAP) {
            throw new OmsDbException("External LDAP attributes currently not supported.");
          } else {
            // The TabLinkDef gets an empty source because only getSql is used here, and the query
            // runs on the main data source mainSrc.
            TabLinkDef tlinkdef =
                         new TabLinkDef(orgid, "", mainTable, mainKeyCol, mainKeyType);

            sqlText = new StringBuilder ("SELECT datasrc,tabName,colName FROM om_extdef ").
                        append("WHERE externname='").append(externName).append("'").toString();
            rs = m_stmt.executeQuery(sqlText);
            if (rs.next()) {
              String source = rs.getString(1);
              String attTable = rs.getString(2);
              String attColumn = rs.getString(3);
              rs.close();

              // Link rows are loaded only for an attribute table other than the main table, since
              // getSql reads the main table directly.
              if (! mainTable.equals(attTable)) {
                sqlText = new StringBuilder("SELECT attribtable,taba,cola,tabb,colb ").
                  append("FROM om_exttablink WHERE orgid=").append(orgid).
                  append(" AND attribtable='").append(attTable).
                  append("' ORDER BY attribtable,seq").toString();
                if (OmsConnectionPool.DEBUG_FLAG>3) System.out.println(sqlText);
                rs = m_stmt.executeQuery(sqlText);
                while (rs.next()) {
                  String tabName = rs.getString(1);
                  tlinkdef.addLinksForTable(tabName, rs.getString(2),
                                            rs.getString(3),
                                            rs.getString(4),
                                            rs.getString(5));
                }
              }
              ArrayList columnList = new ArrayList();
              columnList.add(attColumn);

              sqlText = tlinkdef.getSql(memname, columnList, attTable);

              // create a connection to external source
              pMgr = OmsPoolManager.getInstance();
              // The external connection is taken from the pool and freed right after the read;
              // conn is then set to null so the catch blocks do not free it again.
              conn = pMgr.getConnection(mainSrc);
              PreparedStatement pExtStmt = conn.prepareStatement(sqlText);
              extStmt = pExtStmt;
              // getSql writes one placeholder per key part, and they are bound here as strings in
              // decoded order.
              List keyValues = RelationalDB.decodeMultiKey(memname);
              for (int i = 0; i < keyValues.size(); i++)
                pExtStmt.setString(i + 1, (String) keyValues.get(i));

              extRs = pExtStmt.executeQuery();    
              // No matching row leaves array null, and null is what the method returns.
              if (extRs.next()) {
                array = extRs.getBytes(1);
              }
              extStmt.close();
              pMgr.freeConnection(mainSrc, conn);
              conn = null;
            } else
              throw new OmsDbException(
                "Missing external table information for this attribute: "+attid);
          }
          OmsDbOthers.commit(m_con);
          m_stmt.close();
          m_stmt = m_con.createStatement();
        }
      }
      else
      {
        throw new OmsDbException("No such raw attribute for this organization.");
      }
  }
  catch (SQLException ex) {
  // Errors recreate m_stmt and return the external connection if it is still held, then rethrow as
  // OmsDbException; the second catch also wraps OmsDbException and runtime exceptions, with the
  // prefix "error:".
  try {
  m_stmt.close();
  m_stmt = m_con.createStatement();
  if (conn != null) {
  extStmt.close();
  pMgr.freeConnection(mainSrc, conn);
          }
        } catch (SQLException exx) {
  throw new OmsDbException(exx.getMessage());
        }
        throw new OmsDbException("SQL Exception: " + ex.getMessage());
  }
  catch (Exception e) {
  try {
  m_stmt.close();
  m_stmt = m_con.createStatement();
  if (conn != null) {
  extStmt.close();
  pMgr.freeConnection(mainSrc, conn);
          }
        } catch (SQLException exx) {
  throw new OmsDbException(exx.getMessage());
        }
        throw new OmsDbException("error:  "+ e.getMessage());
  }
  return array;
  }

  /**
   * Closes the two statements on the main connection; the connections themselves are not closed
   * here.
   */
  public void close()
  {
    try {
      if (m_stmt != null) m_stmt.close();
      if (m_stmt2 != null) m_stmt2.close();
    } catch (SQLException e) {
    }
  }
}
