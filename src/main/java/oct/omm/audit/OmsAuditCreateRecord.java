package oct.omm.audit;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;

/**
 * Audit record of the creation of an object (operation 1), written into the
 * create/update table with the serialized object.
 */
public class OmsAuditCreateRecord extends OmsAuditRecord {
  String  userID;
  int     operation;
  Date    date;
  String  databaseString;
  int     objectID;
  Object  objectData;
  int     objectType;
  boolean success;


  /**
   * Constructor
   *
   * @param userID
   *              name of the OMM user who made the operation
   * @param date
   *              date of the operation
   * @param databaseString
   *              OMM database, as user@url
   * @param objectID
   *              id of the object created
   * @param objectData
   *              the object created (serialized when written)
   * @param objectType
   *              type of the object
   * @param success
   *              whether the operation succeeded
   */
  public OmsAuditCreateRecord(String userID, Date date, String databaseString, int objectID, Object objectData, int objectType, boolean success) {
    AUDIT_RECORD_TYPE = 1;
    this.userID = userID;
    operation = 1;
    this.date = date;
    this.databaseString = databaseString;
    this.objectID = objectID;
    this.objectData = objectData;
    this.objectType = objectType;
    this.success = success;
    minWriteCondition = OmsAudit.LOG_CREATE;
  }


  public void write(OmsAuditTables oat) throws SQLException, IOException {
    if (OmsAudit.AUDIT_DETAIL_LEVEL >= minWriteCondition)
      oat.writeAuditCU(userID, operation, date, databaseString, objectID, objectData, objectType, success);
  }


  public void print() {
    System.out.println("user ID:" + userID);
    System.out.println("operation:" + operation);
    System.out.println("date:" + date);
    System.out.println("database string:" + databaseString);
    System.out.println("object ID:" + objectID);
    System.out.println("objectData:" + objectData);
    System.out.println("objectType:" + objectType);
    System.out.println("success:" + success);
  }


}
