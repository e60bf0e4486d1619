package oct.omm.audit;

import java.util.LinkedList;
import java.util.Vector;

/**
 * First-in first-out queue of the audit records waiting to be written.
 * All methods are synchronized on the queue, which is also the monitor the
 * OmsAuditThread waits on. Each added record fires an OmsAuditQueueEvent to
 * the listeners.
 *
 * Once killed (the thread that empties it has ended), the queue drops what it
 * still holds and refuses new records.
 */
public class OmsAuditQueue {
  /** records waiting, oldest first */
  private LinkedList<OmsAuditRecord>     m_records;

  /** listeners told of each added record */
  private Vector<OmsAuditQueueListener> m_listeners;

  /** true once the queue was killed */
  private boolean                        m_killed;


  /**
   * Constructor
   */
  public OmsAuditQueue() {
    m_records = new LinkedList<OmsAuditRecord>();
    m_listeners = new Vector<OmsAuditQueueListener>();
    m_killed = false;
  }


  /**
   * Adds a listener told of each record added.
   *
   * @param listener
   *              the listener
   */
  public synchronized void addOmsAuditQueueListener(OmsAuditQueueListener listener) {
    m_listeners.addElement(listener);
  }


  /**
   * Adds a record at the end of the queue and tells the listeners.
   *
   * @param auditRecord
   *              the record
   * @exception IllegalStateException
   *              if the queue was killed
   */
  public void addAuditRecord(OmsAuditRecord auditRecord) {
    Object listeners[];
    synchronized (this) {
      if (m_killed)
        throw new IllegalStateException("The audit queue was killed; the record is not written.");
      m_records.addLast(auditRecord);
      listeners = m_listeners.toArray();
    }
    OmsAuditQueueEvent e = new OmsAuditQueueEvent(this);
    for (int i = 0; i < listeners.length; i++)
      ((OmsAuditQueueListener) listeners[i]).omsAuditQueueWrite(e);
  }


  /**
   * Returns the number of records waiting.
   */
  public synchronized int size() {
    return m_records.size();
  }


  /**
   * Removes and returns the oldest record, or null when the queue is empty.
   */
  public synchronized OmsAuditRecord removeAuditRecord() {
    return m_records.pollFirst();
  }


  /**
   * Kills the queue: drops the records still waiting (saying how many),
   * forgets the listeners, wakes whoever waits on the queue and refuses new
   * records from then on.
   */
  public synchronized void kill() {
    if (m_records.size() > 0)
      System.out.println("The audit queue was killed with " + m_records.size() + " record(s) not written.");
    m_killed = true;
    m_records.clear();
    m_listeners.removeAllElements();
    notifyAll();
  }


}
