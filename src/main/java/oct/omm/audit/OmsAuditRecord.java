package oct.omm.audit;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Base class of the records of the audit trail. A record is made by a client
 * object after an operation, queued by OmsAudit and written later by the
 * OmsAuditThread into the audit tables.
 *
 * Each subclass sets, in its constructor,
 *    - AUDIT_RECORD_TYPE: the kind of record (1 create, 2 read, 3 update,
 *      4 delete, 0 login), the same code as the operation it writes
 *    - minWriteCondition: the lowest OmsAudit.AUDIT_DETAIL_LEVEL (one of the
 *      OmsAudit.LOG_* levels) at which the record is written
 */
public abstract class OmsAuditRecord {
  /** kind of record (the operation code it writes) */
  protected int AUDIT_RECORD_TYPE;

  /** lowest detail level at which this record is written */
  protected int minWriteCondition;


  /**
   * Writes the record into the audit tables when OmsAudit.AUDIT_DETAIL_LEVEL
   * is at or above minWriteCondition; does nothing otherwise.
   *
   * @param oat
   *              the audit tables to write to
   */
  public abstract void write(OmsAuditTables oat) throws SQLException, IOException;


  /**
   * Prints the fields of the record on the standard output.
   */
  public abstract void print();


}
