/*
 * Reads one member's attribute values for an organization, both from an external NNSY data source
 * and from per-organization value tables. getMember turns an organization name into its id and
 * then calls getAttValue. getAttValue first reads the attributes mapped to external columns
 * through an OmsNNSYBeans query, then reads attributes with the default extern flag from om_xint_,
 * om_xfloat_, om_xchar_ and om_xdate_ tables suffixed with the org id. Both methods share m_stmt
 * and m_pStmt on one connection. After success or failure, m_stmt is closed and recreated so that
 * later calls on the same instance still have a usable statement.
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
import java.util.List;

import oct.omm.client.OmsAttribDef;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.server.OmsConnectionPool;
import oct.omm.server.OmsNNSYSource;
import oct.omm.server.OmsPoolManager;

public class OmsNNSYMem {

// class variables
private static final String IMAGE_FILE  = "image";

// class members
private Connection      m_con;
private Connection		m_relcon;
private Statement       m_stmt;
private Statement       m_stmt2;
private Statement       m_relstmt;
private Statement       m_relstmt2;
private OmsRelMap       m_relMap;
/**
 * Reused for every parameterized query; each block closes it after reading its result set.
 */
private PreparedStatement m_pStmt;
private static int      m_maxNumFile = 1;
private static int      m_curNumFile = 1;

private static final int    MAX_FILE_NUM   = 9999;
private static final int    MAX_NUM_MEM    = 0;

/**
 * The connection comes from dbConn and two statements are opened on it; a SQLException here is
 * ignored, which leaves the statements null.
 */
public OmsNNSYMem(OmsDbConn dbConn, OmsRelMap relMap) {

m_relMap = relMap;

m_con = dbConn.getConn();
try {
  m_stmt = m_con.createStatement();
  m_stmt2 = m_con.createStatement();
}
catch (SQLException e) {}
}

// Method that returns id's in comma delimited String
private String getIds(List items, char delimiter)
{
// The capacity allows five characters per id; the buffer grows if more are needed.
StringBuffer str = new StringBuffer(items.size() * 5);

for (int i = 0; i < items.size(); i++) {
  // Each element must be an OmsAttribVal, or the cast throws ClassCastException.
  int id = ((OmsAttribVal) items.get(i)).getId();
  str.append(id).append(delimiter);
}

// Drops the trailing delimiter, so ids 3 and 17 with ',' give "3,17," and then "3,17"; an empty
// list returns an empty string.
if (str.length() > 0)
  return str.substring(0, str.length() - 1);
return "";
}

/**
 * orgid and memId are out-parameters written at index 0, so callers must pass arrays of length one
 * or more.
 */
public OmsObList getMember(int[] orgid, String orgname,
                           String memname, int[] memId)
    throws OmsDbException
{
OmsObList valList = null;

try {
  String sqlText = "SELECT orgid FROM om_orgname WHERE orgname = ?";
  if (OmsConnectionPool.DEBUG_FLAG > 3)
    System.out.println(sqlText);
  m_pStmt = m_con.prepareStatement(sqlText);
  m_pStmt.setString(1, orgname);
  ResultSet rs = m_pStmt.executeQuery();

  // For an unknown organization, both statements are closed and m_stmt is recreated before
  // throwing, so the instance stays usable.
  if (!rs.next()) {
    m_pStmt.close();
    m_stmt.close();
    m_stmt = m_con.createStatement();
    throw new OmsDbException(new StringBuilder("organization '")
        .append(orgname).append("' does not exist").toString());
  }
  orgid[0] = rs.getInt(1);
  m_pStmt.close();
  // On success memId always comes back as -1.
  memId[0] = -1;

  // getAttValue commits on its own, so the commit further down is a second commit on the same
  // connection.
  valList = getAttValue(new Integer(orgid[0]), memname);
}
catch (SQLException ex) {
  // On a SQL failure this rolls back and rebuilds m_stmt. If that cleanup fails, the outer handler
  // tries again to rebuild m_stmt and rethrows the cleanup error instead of the original one.
  try {
  try {
  OmsDbOthers.rollback(m_con);
  m_stmt.close();
  m_stmt = m_con.createStatement();
  }
  catch (SQLException exx) {
  throw new OmsDbException(exx.getMessage());
  }
  }
  catch (OmsDbException e) {
  try {
    m_stmt.close();
    m_stmt = m_con.createStatement();
  }
  catch (SQLException exx) {
    throw new OmsDbException(exx.getMessage());
  }
  throw e;
  }
  throw new OmsDbException(ex.getMessage());
}

// Reached only without an exception. A SQLException during this commit is not rethrown: m_stmt is
// rebuilt and the values are still returned.
try {
  OmsDbOthers.commit(m_con);
  m_stmt.close();
  m_stmt = m_con.createStatement();
}
catch (SQLException ex) {
  try {
    m_stmt.close();
    m_stmt = m_con.createStatement();
  }
  catch (SQLException exx) {
    throw new OmsDbException(exx.getMessage());
  }
}
return valList;
}

/**
 * Builds the result in two phases: values mapped to external columns, then default-extern values
 * from the typed tables keyed by memname.
 */
public OmsObList getAttValue(Integer orgid, String memname)
    throws OmsDbException
{
byte [] bytes = null;
String orgname1, source = null, queryName, dcolumn, functionName;
int    dKeyType = -1;
OmsObList valList = new OmsObList(OmsObject.OMS_ATTVAL_LST);

try {
  // Gets the data source name, query table, key column and key type for the organization; only the
  // first row is read.
  String sqlText = new StringBuilder(
      "SELECT b.orgname,a.mdatasrc,a.mtable,a.mkeycol,a.mkeytype FROM om_extorg a, om_orgname b ")
      .append("WHERE b.orgid=").append(orgid).append(" AND a.orgid=b.orgid").toString();
  if (OmsConnectionPool.DEBUG_FLAG > 3)
    System.out.println(sqlText);
  ResultSet rs = m_stmt.executeQuery(sqlText);
  rs.next();
  orgname1  = rs.getString(1);
  source    = rs.getString(2);
  queryName = rs.getString(3);
  dcolumn   = rs.getString(4);
  dKeyType  = rs.getInt(5);
  rs.close();
  // The converted function name and the raw table name are both handed to the OmsNNSYBeans query
  // below.
  functionName = OmsNNSYSource.upperCaseToJava(queryName);
  
  if (OmsConnectionPool.DEBUG_FLAG > 3)
  {
    System.out.println("orgname1 is " + orgname1);
    System.out.println("source is " + source);
    System.out.println("dtable is " + queryName);
    System.out.println("dcolumn is " + dcolumn);
    System.out.println("dKeyType is " + dKeyType);
    System.out.println("functionName is " + functionName);
  }
    
  String memnameArr[] =new String[1];
  memnameArr[0] = memname;
  		
  // The source name stored in om_extorg must match a pool registered with OmsPoolManager; an
  // unregistered name yields null.
  OmsNNSYSource nnsySource = (OmsNNSYSource)OmsPoolManager.getInstance().getPool(source);
  if(nnsySource==null)
    {
     throw new OmsDbException(new StringBuilder(
           "Source name provided [").append(source)
           .append("] is not declared in properties.").toString());
   }
   OmsNNSYBeans bean = new OmsNNSYBeans(nnsySource, functionName, queryName, memnameArr,1);
 	

// get mappings for static attributes
try{

  // Each row maps one non-raw attribute of the organization to a table and column of the external
  // record, sorted by table and then column.
  sqlText = "SELECT c.tabname,c.colname,b.attid,b.datatype,b.constrn FROM ";
  sqlText += "om_orgattrib a, om_attribdef b, om_extdef c ";
  sqlText += new StringBuilder("WHERE a.orgid=").append(orgid)
      .append(" AND a.attid=b.attid AND b.datatype<>").append(OmsAttribDef.OMS_RAW)
      .append(" AND a.externname=c.externname ORDER BY c.tabname,c.colname").toString();
  if (OmsConnectionPool.DEBUG_FLAG > 3)
    System.out.println(sqlText);

  rs = m_stmt.executeQuery(sqlText);

  while (rs.next()) {
    String table = rs.getString(1);
    String col = rs.getString(2);
    int id = rs.getInt(3);
    int type = rs.getInt(4);
    int constrn = rs.getInt(5);

// Row 0 needs a value in the key column, or the member counts as absent. The check runs once per
// mapping row, so with no mapping rows it never runs.
if(bean.getAttribute(0,dcolumn) == null){               //if nnsys target record does not exist
                throw new OmsDbException(new StringBuilder(
                    "NNSY Member [").append(memname).append("] does not exist").toString());
        }
else
{
  try{
    OmsAttribVal attVal = new OmsAttribVal();
    attVal.setId(id);
    String result = bean.getAttribute(0,col);
    // A null column value adds nothing to the list.
    if(result != null){
    switch (type) {
     case OmsAttribDef.OMS_INT: // integer
        // Text is converted by its declared type, e.g. "42" becomes Integer 42 for OMS_INT; dates
        // are parsed with the source's DATEFORMAT.
        attVal.setValue(new Integer(result));
        valList.add(attVal);
        break;
     case OmsAttribDef.OMS_FLOAT: // real
        attVal.setValue(new Double(result));
        valList.add(attVal);
        break;
     case OmsAttribDef.OMS_STRING: // character
        attVal.setValue(result);
        valList.add(attVal);
        break;
     case OmsAttribDef.OMS_DATE: // date
        attVal.setValue(OmsNNSYSource.DATEFORMAT.parse(result));
        valList.add(attVal);
        break;
     default:
        throw new OmsDbException("Unknown attribute type + [" + type + "] for attid: " + id);
    }//switch
   }//if
 }
  catch(Exception ee)
  {
  // A conversion failure or an unknown type is only logged; that attribute is skipped and the
  // remaining columns are still read.
  System.out.println("Attribute recieving error occurred: in NNSY attribute ["+ col +"] " + ee.toString());
  }
 
 }//else
 }//while next
 rs.close();
}
catch(Exception ee){
// Any failure in this phase, including the missing-member error, is rewrapped with a prefixed
// message; the outer handler then rebuilds m_stmt and wraps it once more.
System.out.println("non JMS exception occurred: " + ee.toString());
throw new OmsDbException("non JMS exception occurred: " + ee.toString());
}

// get static attributes & relation attributes
  sqlText = new StringBuilder("SELECT b.datatype,a.attid ")
      .append("FROM om_orgattrib a, om_attribdef b WHERE a.orgid=")
      .append(orgid).append(" AND a.extern=").append(OmsObject.OMS_EXTERN_DEFAULT)
      .append(" AND a.attid=b.attid AND b.datatype!=").append(OmsAttribDef.OMS_RAW)
      .append(" ORDER BY b.datatype").toString();
  if (OmsConnectionPool.DEBUG_FLAG > 3)
    System.out.println(sqlText);
  // Selects every default-extern attribute, independent of the external mapping, and sorts the ids
  // into one list per data type so that each type needs just one query.
  rs = m_stmt.executeQuery(sqlText);

  // local variables
  ArrayList ints = new ArrayList(), floats = new ArrayList(), chars = new ArrayList(), dates = new ArrayList();

  while (rs.next()) {

    int dType = rs.getInt(1), attid = rs.getInt(2);
    switch (dType) {
      case OmsAttribDef.OMS_INT: // integer
        ints.add(new Integer(attid));
        break;
      case OmsAttribDef.OMS_FLOAT: // real
        floats.add(new Integer(attid));
        break;
      case OmsAttribDef.OMS_STRING: // character
        chars.add(new Integer(attid));
        break;
      case OmsAttribDef.OMS_DATE: // date
        dates.add(new Integer(attid));
        break;
      // An unexpected data type aborts the whole call, whereas in the external phase it is only
      // logged.
      default:
        throw new OmsDbException(
            "Unknown attribute type for attid: " + attid);
    }
  }
  rs.close();

  // get integer values
if (ints.size() > 0) {

  StringBuffer ids = new StringBuffer(10 * ints.size());
  for (int i = 0; i < ints.size(); i++) {
    Integer anId = (Integer) ints.get(i);
    ids.append(anId).append(',');
  }
  // The enclosing size check guarantees at least one id, so removing the last comma turns ids 5
  // and 9 into "5,9".
  ids.deleteCharAt(ids.length() - 1);

  // The table name carries the organization id, e.g. orgid 12 reads om_xint_12; the member name is
  // bound as xkey.
  sqlText = new StringBuilder("SELECT attid,attvalue FROM om_xint_")
      .append(orgid).append(" WHERE xkey=?")
      .append(" AND attid IN(").append(ids.toString()).append(")").toString();
  if (OmsConnectionPool.DEBUG_FLAG > 3)
    System.out.println(sqlText);
  m_pStmt = m_con.prepareStatement(sqlText);
  m_pStmt.setString(1, memname);
  rs = m_pStmt.executeQuery();

  // Each matching row adds one value; attributes that have no row for this member are left out.
  while (rs.next()) {
    int attid = rs.getInt(1), val = rs.getInt(2);
    OmsAttribVal intAtt = new OmsAttribVal();
    intAtt.setId(attid);
    intAtt.setValue(val);
    valList.add(intAtt);
  }
  rs.close();
  m_pStmt.close();
}

// get float values
if (floats.size() > 0) {

  StringBuffer ids = new StringBuffer(10 * floats.size());
  for (int i = 0; i < floats.size(); i++) {
    Integer anId = (Integer) floats.get(i);
    ids.append(anId).append(',');
  }
  ids.deleteCharAt(ids.length() - 1);

  sqlText = new StringBuilder("SELECT attid,attvalue FROM om_xfloat_")
      .append(orgid).append(" WHERE xkey=?")
      .append(" AND attid IN(").append(ids.toString()).append(")").toString();
  if (OmsConnectionPool.DEBUG_FLAG > 3)
    System.out.println(sqlText);
  m_pStmt = m_con.prepareStatement(sqlText);
  m_pStmt.setString(1, memname);
  rs = m_pStmt.executeQuery();

  while (rs.next()) {
    int attid = rs.getInt(1);
    // Here values are read as float, while the external phase produces Double.
    float val = rs.getFloat(2);
    OmsAttribVal floatAtt = new OmsAttribVal();
    floatAtt.setId(attid);
    floatAtt.setValue(val);
    valList.add(floatAtt);
  }
  rs.close();
  m_pStmt.close();
}

// get character values
if (chars.size() > 0 ) {

  StringBuffer ids = new StringBuffer(10 * chars.size());
  for (int i = 0; i < chars.size(); i++) {
    Integer anId = (Integer) chars.get(i);
    ids.append(anId).append(',');
  }
  ids.deleteCharAt(ids.length() - 1);

  sqlText = new StringBuilder("SELECT attid,attvalue FROM om_xchar_")
      .append(orgid).append(" WHERE xkey=?")
      .append(" AND attid IN(").append(ids.toString()).append(")").toString();

  if (OmsConnectionPool.DEBUG_FLAG > 3)
    System.out.println(sqlText);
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

// get date values
if (dates.size() > 0 ) {

  StringBuffer ids = new StringBuffer(10 * dates.size());
  for (int i = 0; i < dates.size(); i++) {
    Integer anId = (Integer) dates.get(i);
    ids.append(anId).append(',');
  }
  ids.deleteCharAt(ids.length() - 1);

  sqlText = new StringBuilder("SELECT attid,attvalue FROM om_xdate_")
      .append(orgid).append(" WHERE xkey=?")
      .append(" AND attid IN(").append(ids.toString()).append(")").toString();
  if (OmsConnectionPool.DEBUG_FLAG > 3)
    System.out.println(sqlText);
  m_pStmt = m_con.prepareStatement(sqlText);
  m_pStmt.setString(1, memname);
  rs = m_pStmt.executeQuery();

  while (rs.next()) {
    int attid = rs.getInt(1);
    Timestamp val = rs.getTimestamp(2);
    OmsAttribVal dateAtt = new OmsAttribVal();
    dateAtt.setId(attid);
    // Timestamps are converted to plain java.util.Date values.
    dateAtt.setValue(new Date(val.getTime()));
    valList.add(dateAtt);
  }
  rs.close();
  m_pStmt.close();
}

  // Commits the read and replaces m_stmt with a fresh statement.
  OmsDbOthers.commit(m_con);
  m_stmt.close();
  m_stmt = m_con.createStatement();
  return valList;
}

catch (SQLException ex) {
  // SQL errors rebuild m_stmt and are rethrown as OmsDbException; if the rebuild fails, that error
  // is thrown instead.
  try {
  m_stmt.close();
  m_stmt = m_con.createStatement();
  }
  catch (SQLException exx) {
  throw new OmsDbException(exx.getMessage());
  }
  throw new OmsDbException(ex.getMessage());
}
catch (OmsDbException e) {

  // No rollback happens here: after m_stmt is rebuilt, the exception is printed and rethrown with
  // its message only.
  try {
  m_stmt.close();
  m_stmt = m_con.createStatement();
  }
  catch (SQLException exx) {
  throw new OmsDbException(exx.getMessage());
  }
  e.printStackTrace();
  throw new OmsDbException(e.getMessage());

}
}




/**
 * Closes only the two statements opened by the constructor; the connection and m_pStmt are left
 * alone, and close errors are ignored.
 */
public void close() {
try {
  if (m_stmt != null)
  m_stmt.close();
  if (m_stmt2 != null)
  m_stmt2.close();
}
catch (SQLException e) {}
}

}
