package oct.omm.audit;

import java.sql.Date;

/**
 * Audit record of the creation of an object (operation 1), written into the
 * create/update table with the serialized object, as an update record is.
 */
public class OmsAuditCreateRecord extends OmsAuditUpdateRecord {


  public OmsAuditCreateRecord(String userID, Date date, String databaseString, int objectID, Object objectData, int objectType, boolean success) {
    super(userID, date, databaseString, objectID, objectData, objectType, success);
    AUDIT_RECORD_TYPE = 1;
    operation = 1;
    minWriteCondition = OmsAudit.LOG_CREATE;
  }


}
