package oct.omm.audit;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;

/**
 * Audit record of a login to an OMM database, written into the login table
 * with operation 0 (the operations 1 to 4 are those of the other tables).
 */
public class OmsAuditLoginRecord extends OmsAuditRecord {
  String  userID;
  int     operation;
  Date    date;
  String  databaseString;
  boolean success;


  /**
   * Constructor
   *
   * @param userID
   *              name of the OMM user who logged in
   * @param date
   *              date of the login
   * @param databaseString
   *              OMM database, as user@url
   * @param success
   *              whether the login succeeded
   */
  public OmsAuditLoginRecord(String userID, Date date, String databaseString, boolean success) {
    AUDIT_RECORD_TYPE = 0;
    this.userID = userID;
    operation = 0;
    this.date = date;
    this.databaseString = databaseString;
    this.success = success;
    minWriteCondition = OmsAudit.LOG_LOGIN;
  }


  public void write(OmsAuditTables oat) throws SQLException, IOException {
    if (OmsAudit.AUDIT_DETAIL_LEVEL >= minWriteCondition)
      oat.writeAuditLogin(userID, operation, date, databaseString, success);
  }


  public void print() {
    System.out.println("user ID:" + userID);
    System.out.println("operation:" + operation);
    System.out.println("date:" + date);
    System.out.println("database string:" + databaseString);
    System.out.println("success:" + success);
  }


}
