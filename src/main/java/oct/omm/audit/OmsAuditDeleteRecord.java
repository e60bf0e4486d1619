package oct.omm.audit;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;

/**
 * Audit record of the deletion of an object (operation 4), written into the
 * read/delete table.
 */
public class OmsAuditDeleteRecord extends OmsAuditRecord {
  String  userID;
  int     operation;
  Date    date;
  String  databaseString;
  int     objectID;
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
   *              id of the object
   * @param success
   *              whether the operation succeeded
   */
  public OmsAuditDeleteRecord(String userID, Date date, String databaseString, int objectID, boolean success) {
    AUDIT_RECORD_TYPE = 4;
    this.userID = userID;
    operation = 4;
    this.date = date;
    this.databaseString = databaseString;
    this.objectID = objectID;
    this.success = success;
    minWriteCondition = OmsAudit.LOG_DELETE;
  }


  public void write(OmsAuditTables oat) throws SQLException, IOException {
    if (OmsAudit.AUDIT_DETAIL_LEVEL >= minWriteCondition)
      oat.writeAuditRD(userID, operation, date, databaseString, objectID, success);
  }


  public void print() {
    System.out.println("user ID:" + userID);
    System.out.println("operation:" + operation);
    System.out.println("date:" + date);
    System.out.println("database string:" + databaseString);
    System.out.println("object ID:" + objectID);
    System.out.println("success:" + success);
  }


}
