/*
 * Runs one low-priority, non-daemon thread that takes audit records off a queue and writes each
 * one to the audit tables. Callers add records through addAuditRecord. The queue then notifies
 * this object as its listener, and omsAuditQueueWrite wakes the waiting run loop through notifyAll
 * on the queue's monitor. setKeepRunning(false) ends the loop, after which the tables are closed
 * and the queue is killed.
 */
package oct.omm.audit;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class OmsAuditThread extends Thread implements OmsAuditQueueListener {
  OmsAuditQueue auditQueue;
  OmsAuditTables omsAuditTables;
  boolean keepRunning;
  Exception lastException;

  public OmsAuditThread() {
    setDaemon(false);
    setPriority(MIN_PRIORITY);
    setName("auditing Thread");
    auditQueue = new OmsAuditQueue();
    auditQueue.addOmsAuditQueueListener(this);
    keepRunning = true;
    try {
      omsAuditTables = new OmsAuditTables(OmsAudit.AUDIT_DB_DRIVER, OmsAudit.AUDIT_DB_URL, OmsAudit.AUDIT_DB_USERNAME, OmsAudit.AUDIT_DB_PASSWORD);
    } catch (Exception e) {
      // If the tables cannot be created, omsAuditTables stays null and the close step at shutdown
      // is skipped.
      System.out.println("There was an exception:" + e);
    }
  }


  public OmsAuditThread(Connection conn) {
    setDaemon(false);
    setPriority(MIN_PRIORITY);
    setName("auditing Thread");
    auditQueue = new OmsAuditQueue();
    auditQueue.addOmsAuditQueueListener(this);
    keepRunning = true;
    try {
      omsAuditTables = new OmsAuditTables(conn);
    } catch (Exception e) {
      System.out.println("There was an exception:" + e);
    }
  }


  public void omsAuditQueueWrite(OmsAuditQueueEvent e) {
    OmsAuditQueue queue;
    queue = (OmsAuditQueue) e.getSource();
    synchronized (queue) {
      queue.notifyAll();
    }
  }


  public void addAuditRecord(OmsAuditRecord auditRecord) {
    if (auditRecord == null)
      throw new NullPointerException();
    auditQueue.addAuditRecord(auditRecord);
  }


  public OmsAuditTables getOmsAuditTables() {
    return omsAuditTables;
  }


  public void setQueue(OmsAuditQueue queue) {
    if (queue == null)
      throw new NullPointerException();
    auditQueue = queue;
  }


  public OmsAuditQueue getQueue() {
    return auditQueue;
  }


  public void setKeepRunning(boolean value) {
    keepRunning = value;
    if (!keepRunning)
      interrupt();
  }


  public void run() {
    OmsAuditRecord rec;
    while (keepRunning) {
      rec = null;
      synchronized (auditQueue) {
        // The loop checks keepRunning again after each wake-up, so the interrupt sent by
        // setKeepRunning(false) ends the wait even while the queue is empty.
        while (auditQueue.size() <= 0 && keepRunning) {
          try {
            auditQueue.wait();
          } catch (InterruptedException e) {
          }
        }
        // The queue can still be empty here when the wait ended because of shutdown. Each pass
        // takes at most one record.
        if (auditQueue.size() > 0)
          rec = auditQueue.removeAuditRecord();
      }
      // The write happens outside the queue lock. Any failure is kept in lastException and the
      // loop goes on with the next record.
      try {
        if (rec != null)
          rec.write(omsAuditTables);
      } catch (SQLException e) {
        e.printStackTrace();
        lastException = e;
        System.out.println("There was an error while writing the record to the database:" + e);
      } catch (IOException e) {
        e.printStackTrace();
        lastException = e;
        System.out.println("There was an error while writing the binary record to the database:" + e);
      } catch (Exception e) {
        e.printStackTrace();
        lastException = e;
        System.out.println("There was an unexpected error while writing the record to the database:" + e);
      }
    }
    try {
      if (omsAuditTables != null)
        omsAuditTables.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    // This runs only after the loop ends and the tables have been closed.
    auditQueue.kill();
  }
  
  public Exception getLastException(){
    return lastException;
  }
}
