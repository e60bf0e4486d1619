package oct.omm.audit;

import java.util.EventListener;

/**
 * Listener of an OmsAuditQueue, told each time a record is added.
 */
public interface OmsAuditQueueListener extends EventListener {

  /**
   * Called after a record was added to the queue.
   *
   * @param e
   *              the event; its source is the OmsAuditQueue
   */
  public void omsAuditQueueWrite(OmsAuditQueueEvent e);

}
