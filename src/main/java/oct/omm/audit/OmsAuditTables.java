/*
 * Records audit events into three SQL tables and reads them back as Vectors of record objects:
 * logins, read/delete events keyed by object ID, and create/update events that also store a
 * Java-serialized copy of the object. Either constructor ends by preparing every insert and select
 * statement once. All write and retrieve methods then reuse those shared statements on the one
 * connection. Each write binds its parameters in column order, executes, and commits at once.
 * Retrieval tells apart rows that share the rd and cu tables by a fixed operation code, and close
 * releases all statements before the connection.
 */
package oct.omm.audit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class OmsAuditTables {
  /**
   * The one connection behind every prepared statement; close() closes it too, including a
   * connection handed in by the caller.
   */
  Connection conn;

  /**
   * These names are spliced into the SQL text in createStatements and also used as ResultSet
   * column labels when reading, so the writes and the reads both depend on them.
   */
  public final static String LOGIN_TABLE         = "audit_login";
  public final static String RD_TABLE            = "audit_rd";
  public final static String CU_TABLE            = "audit_cu";
  public final static String USER_ID_COLUMN      = "userID";
  public final static String OPERATION_COLUMN    = "operation";
  public final static String TIMESTAMP_COLUMN    = "timestamp";
  public final static String OMM_DATABASE_COLUMN = "ommDatabase";
  public final static String OBJECT_ID_COLUMN    = "objectID";
  public final static String OBJECT_DATA_COLUMN  = "objectData";
  public final static String OBJECT_TYPE_COLUMN  = "objectType";
  public final static String SUCCESS_COLUMN      = "success";

  /**
   * Insert statements, one per table, rebound and reused on every write call; their parameter
   * indexes follow the column lists built in createStatements.
   */
  PreparedStatement          psLogin;
  PreparedStatement          psRD;
  PreparedStatement          psCU;

  /**
   * Select statements; read and delete both query the rd table and create and update both query
   * the cu table, differing only in their operation filter.
   */
  PreparedStatement          retrieveLogin;
  PreparedStatement          retrieveRead;
  PreparedStatement          retrieveDelete;
  PreparedStatement          retrieveCreate;
  PreparedStatement          retrieveUpdate;


  public OmsAuditTables(String driver, String URL, String username, String password) throws SQLException, ClassNotFoundException {
    // A null driver skips explicit class loading, leaving DriverManager to find a driver that is
    // already registered.
    if (driver != null)
      Class.forName(driver);
    conn = DriverManager.getConnection(URL, username, password);
    // Must run before any write or retrieve call, because those methods use the statement fields
    // directly.
    createStatements();
  }

  /**
   * Wraps an existing connection; closing this object closes that connection as well.
   */
  public OmsAuditTables(Connection c) throws SQLException, ClassNotFoundException {
    conn = c;
    createStatements();
  }

  public Connection getConnection() {
    return conn;
  }

  /**
   * Each column list fixes the parameter indexes the write methods bind, e.g. in the cu insert
   * objectID is index 4 and ommDatabase index 7.
   */
  private void createStatements() throws SQLException, ClassNotFoundException {
    //login insert statements
    String loginInsertString = "insert into " + LOGIN_TABLE + "( " + USER_ID_COLUMN;
    loginInsertString += "," + OPERATION_COLUMN + "," + TIMESTAMP_COLUMN + ",";
    loginInsertString += OMM_DATABASE_COLUMN + "," + SUCCESS_COLUMN + ") values ( ";
    // Five placeholders, one for each of userID, operation, timestamp, ommDatabase and success.
    loginInsertString += "?, ?, ?, ?, ?)";
    psLogin = conn.prepareStatement(loginInsertString);

    //rd insert statements
    String rdInsertString = "insert into " + RD_TABLE + "( " + USER_ID_COLUMN;
    rdInsertString += "," + OPERATION_COLUMN + "," + TIMESTAMP_COLUMN + ",";
    rdInsertString += OBJECT_ID_COLUMN + ",";
    rdInsertString += OMM_DATABASE_COLUMN + "," + SUCCESS_COLUMN + ") values ( ";
    // objectID is the fourth column, ahead of ommDatabase, which is why writeAuditRD binds
    // objectID at 4 and the database at 5.
    rdInsertString += "?, ?, ?, ?, ?, ?)";
    psRD = conn.prepareStatement(rdInsertString);

    //CU insert statements
    String cuInsertString = "insert into " + CU_TABLE + "( " + USER_ID_COLUMN;
    cuInsertString += "," + OPERATION_COLUMN + "," + TIMESTAMP_COLUMN + ",";
    cuInsertString += OBJECT_ID_COLUMN + ",";
    cuInsertString += OBJECT_DATA_COLUMN + "," + OBJECT_TYPE_COLUMN + ",";
    cuInsertString += OMM_DATABASE_COLUMN + "," + SUCCESS_COLUMN + ") values ( ";
    // objectData at 5 and objectType at 6 come before ommDatabase at 7 and success at 8.
    cuInsertString += "?, ?, ?, ?, ?, ?, ?, ?)";
    psCU = conn.prepareStatement(cuInsertString);

    //retrieve statements
    String loginRetrieveString = "select * from " + LOGIN_TABLE;
    retrieveLogin = conn.prepareStatement(loginRetrieveString);

    // Read and delete rows share the rd table and are split by operation 2 here and 4 below, so an
    // rd row with any other code is returned by neither query.
    String readRetrieveString = "select * from " + RD_TABLE + " where " + OPERATION_COLUMN + "=2";
    retrieveRead = conn.prepareStatement(readRetrieveString);

    String deleteRetrieveString = "select * from " + RD_TABLE + " where " + OPERATION_COLUMN + "=4";
    retrieveDelete = conn.prepareStatement(deleteRetrieveString);

    // In the same way, create rows are operation 1 and update rows operation 3 in the cu table.
    String createRetrieveString = "select * from " + CU_TABLE + " where " + OPERATION_COLUMN + "=1";
    retrieveCreate = conn.prepareStatement(createRetrieveString);

    String updateRetrieveString = "select * from " + CU_TABLE + " where " + OPERATION_COLUMN + "=3";
    retrieveUpdate = conn.prepareStatement(updateRetrieveString);
  }


  public void writeAuditLogin(String user, int operation, Date date, String ommDB, boolean success) throws SQLException {
    psLogin.setString(1, user);
    psLogin.setInt(2, operation);
    psLogin.setDate(3, date);
    psLogin.setString(4, ommDB);
    psLogin.setBoolean(5, success);
    psLogin.executeUpdate();
    // Committing after each single insert makes every audit row its own transaction.
    conn.commit();
  }


  public void writeAuditRD(String user, int operation, Date date, String ommDB, int objectID, boolean success) throws SQLException {
    psRD.setString(1, user);
    psRD.setInt(2, operation);
    psRD.setDate(3, date);
    // objectID follows ommDB in the argument list but is bound before it, to match the rd column
    // order.
    psRD.setInt(4, objectID);
    psRD.setString(5, ommDB);
    psRD.setBoolean(6, success);
    psRD.executeUpdate();
    conn.commit();
  }


  public void writeAuditCU(String user, int operation, Date date, String ommDB, int objectID, Object objectData, int objectType, boolean success) throws SQLException, IOException {
    psCU.setString(1, user);
    psCU.setInt(2, operation);
    psCU.setDate(3, date);
    psCU.setInt(4, objectID);
    // Standard Java serialization turns the object into bytes for the objectData column; a
    // non-serializable object makes writeObject throw an IOException before anything is executed.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(objectData);
    byte objectDataBytes[] = baos.toByteArray();
    psCU.setBytes(5, objectDataBytes);
    psCU.setInt(6, objectType);
    psCU.setString(7, ommDB);
    psCU.setBoolean(8, success);
    psCU.executeUpdate();
    conn.commit();
  }


  /**
   * Runs the create query and builds one OmsAuditCreateRecord per row, so an empty result gives an
   * empty Vector; the operation value read from each row is not passed on.
   */
  public Vector retrieveAuditCreate() throws SQLException, IOException, ClassNotFoundException {
    ResultSet rs = retrieveCreate.executeQuery();
    Vector v = new Vector();
    String userID;
    int operation;
    Date date;
    String databaseString;
    int objectID;
    Object objectData;
    int objectType;
    boolean success;
    while (rs.next()) {
      userID = rs.getString(USER_ID_COLUMN);
      operation = rs.getInt(OPERATION_COLUMN);
      date = rs.getDate(TIMESTAMP_COLUMN);
      databaseString = rs.getString(OMM_DATABASE_COLUMN);
      objectID = rs.getInt(OBJECT_ID_COLUMN);
      // Rebuilds the stored object from its serialized bytes; the object's class must be loadable
      // or readObject throws ClassNotFoundException, and bytes that are not a serialized object
      // give an IOException.
      ObjectInputStream ois = new ObjectInputStream(rs.getBinaryStream(OBJECT_DATA_COLUMN));
      objectData = ois.readObject();
      objectType = rs.getInt(OBJECT_TYPE_COLUMN);
      success = rs.getBoolean(SUCCESS_COLUMN);
      v.addElement(new OmsAuditCreateRecord(userID, date, databaseString, objectID, objectData, objectType, success));
    }
    return v;
  }


  /**
   * Same steps as retrieveAuditCreate, applied to operation 3 rows and producing
   * OmsAuditUpdateRecord objects.
   */
  public Vector retrieveAuditUpdate() throws SQLException, IOException, ClassNotFoundException {
    ResultSet rs = retrieveUpdate.executeQuery();
    Vector v = new Vector();
    String userID;
    int operation;
    Date date;
    String databaseString;
    int objectID;
    Object objectData;
    int objectType;
    boolean success;
    while (rs.next()) {
      userID = rs.getString(USER_ID_COLUMN);
      operation = rs.getInt(OPERATION_COLUMN);
      date = rs.getDate(TIMESTAMP_COLUMN);
      databaseString = rs.getString(OMM_DATABASE_COLUMN);
      objectID = rs.getInt(OBJECT_ID_COLUMN);
      ObjectInputStream ois = new ObjectInputStream(rs.getBinaryStream(OBJECT_DATA_COLUMN));
      objectData = ois.readObject();
      objectType = rs.getInt(OBJECT_TYPE_COLUMN);
      success = rs.getBoolean(SUCCESS_COLUMN);
      v.addElement(new OmsAuditUpdateRecord(userID, date, databaseString, objectID, objectData, objectType, success));
    }
    return v;
  }


  /**
   * Reads operation 2 rows from the rd table; these rows carry no serialized data, so no
   * deserialization takes place.
   */
  public Vector retrieveAuditRead() throws SQLException, IOException {
    ResultSet rs = retrieveRead.executeQuery();
    Vector v = new Vector();
    String userID;
    int operation;
    Date date;
    String databaseString;
    int objectID;
    boolean success;
    while (rs.next()) {
      userID = rs.getString(USER_ID_COLUMN);
      operation = rs.getInt(OPERATION_COLUMN);
      date = rs.getDate(TIMESTAMP_COLUMN);
      databaseString = rs.getString(OMM_DATABASE_COLUMN);
      objectID = rs.getInt(OBJECT_ID_COLUMN);
      success = rs.getBoolean(SUCCESS_COLUMN);
      v.addElement(new OmsAuditReadRecord(userID, date, databaseString, objectID, success));
    }
    return v;
  }


  /**
   * Same layout as retrieveAuditRead, applied to operation 4 rows.
   */
  public Vector retrieveAuditDelete() throws SQLException, IOException {
    ResultSet rs = retrieveDelete.executeQuery();
    Vector v = new Vector();
    String userID;
    int operation;
    Date date;
    String databaseString;
    int objectID;
    boolean success;
    while (rs.next()) {
      userID = rs.getString(USER_ID_COLUMN);
      operation = rs.getInt(OPERATION_COLUMN);
      date = rs.getDate(TIMESTAMP_COLUMN);
      databaseString = rs.getString(OMM_DATABASE_COLUMN);
      objectID = rs.getInt(OBJECT_ID_COLUMN);
      success = rs.getBoolean(SUCCESS_COLUMN);
      v.addElement(new OmsAuditDeleteRecord(userID, date, databaseString, objectID, success));
    }
    return v;
  }


  /**
   * Produces one OmsAuditLoginRecord per login row, whatever its operation code.
   */
  public Vector retrieveAuditLogin() throws SQLException, IOException {
    ResultSet rs = retrieveLogin.executeQuery();
    Vector v = new Vector();
    String userID;
    int operation;
    Date date;
    String databaseString;
    boolean success;
    while (rs.next()) {
      userID = rs.getString(USER_ID_COLUMN);
      operation = rs.getInt(OPERATION_COLUMN);
      date = rs.getDate(TIMESTAMP_COLUMN);
      databaseString = rs.getString(OMM_DATABASE_COLUMN);
      success = rs.getBoolean(SUCCESS_COLUMN);
      v.addElement(new OmsAuditLoginRecord(userID, date, databaseString, success));
    }
    return v;
  }


  /**
   * Closes every statement first and the connection last; after this, any write or retrieve call
   * on this object fails.
   */
  public void close() throws SQLException {
    psLogin.close();
    psRD.close();
    psCU.close();
    retrieveLogin.close();
    retrieveRead.close();
    retrieveDelete.close();
    retrieveCreate.close();
    retrieveUpdate.close();
    conn.close();
  }


  /**
   * Runs close when the object is finalized.
   */
  protected void finalize() throws Throwable {
    close();
  }


}
