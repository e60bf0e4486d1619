package oct.omm.audit;

import java.util.EventObject;

/**
 * Event fired by an OmsAuditQueue to its listeners when a record is added.
 * The source of the event is the queue.
 */
public class OmsAuditQueueEvent extends EventObject {
  static final long serialVersionUID = 1L;


  /**
   * Constructor
   *
   * @param queue
   *              the queue a record was added to
   */
  public OmsAuditQueueEvent(OmsAuditQueue queue) {
    super(queue);
  }


}
