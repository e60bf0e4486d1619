/*
 * Holds one update event and writes it to the cu table via OmsAuditTables.writeAuditCU, but only
 * when OmsAudit.AUDIT_DETAIL_LEVEL reaches the threshold set in the constructor; print dumps each
 * field to standard output.
 */
package oct.omm.audit;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;

public class OmsAuditUpdateRecord extends OmsAuditRecord {
  String  userID;
  int     operation;
  Date    date;
  String  databaseString;
  int     objectID;
  Object  objectData;
  int     objectType;
  boolean success;


  public OmsAuditUpdateRecord(String userID, Date date, String databaseString, int objectID, Object objectData, int objectType, boolean success) {
    AUDIT_RECORD_TYPE = 3;
    this.userID = userID;
    // Operation 3 is the code the update query selects on, so rows written from this record come
    // back through retrieveAuditUpdate.
    operation = 3;
    this.date = date;
    this.databaseString = databaseString;
    this.objectID = objectID;
    this.objectData = objectData;
    this.objectType = objectType;
    this.success = success;
    minWriteCondition = OmsAudit.LOG_UPDATE;
  }


  public void write(OmsAuditTables oat) throws SQLException, IOException {
    // Below the threshold the method returns without writing and without raising an exception.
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
