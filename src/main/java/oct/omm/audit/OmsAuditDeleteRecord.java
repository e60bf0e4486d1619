package oct.omm.audit;

import java.sql.Date;

/**
 * Audit record of the deletion of an object (operation 4), written into the
 * read/delete table, as a read record is.
 */
public class OmsAuditDeleteRecord extends OmsAuditReadRecord {


  public OmsAuditDeleteRecord(String userID, Date date, String databaseString, int objectID, boolean success) {
    super(userID, date, databaseString, objectID, success);
    AUDIT_RECORD_TYPE = 4;
    operation = 4;
    minWriteCondition = OmsAudit.LOG_DELETE;
  }


}
