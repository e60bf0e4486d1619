package oct.omm.audit;

import oct.omm.common.OmsUtil;

/**
 * OmsAudit is the entry point of the audit trail. It is a singleton: the
 * first call to getInstance() reads the AUDIT_* keys of the resource bundle
 * "omm" and, when auditing is on, creates and starts the one OmsAuditThread
 * that writes the queued records into the audit database.
 *
 * Keys of the bundle "omm" (a missing key or bundle never throws):
 *    - AUDIT_DETAIL_LEVEL: 0 (or missing, or not a number) = no auditing,
 *      1 = logins, 2 = logins, creations, updates and deletions,
 *      3 = all of these and the reads
 *    - AUDIT_DB_DRIVER: JDBC driver class to load
 *    - AUDIT_DB_URL, AUDIT_DB_USERNAME, AUDIT_DB_PASSWORD: the audit database
 *
 * A record is written only when AUDIT_DETAIL_LEVEL is at or above the LOG_*
 * level of its kind.
 *
 * The audit thread is a daemon, so it never keeps the JVM alive; a shutdown
 * hook lets it write every record still queued before the JVM ends.
 */
public class OmsAudit {
  /** lowest detail level at which logins are written */
  public final static int LOG_LOGIN  = 1;

  /** lowest detail level at which creations are written */
  public final static int LOG_CREATE = 2;

  /** lowest detail level at which updates are written */
  public final static int LOG_UPDATE = 2;

  /** lowest detail level at which deletions are written */
  public final static int LOG_DELETE = 2;

  /** lowest detail level at which reads are written */
  public final static int LOG_READ   = 3;

  /** detail level of the audit trail (0 = off), from key AUDIT_DETAIL_LEVEL */
  public static int    AUDIT_DETAIL_LEVEL = 0;

  /** JDBC driver class of the audit database, from key AUDIT_DB_DRIVER */
  public static String AUDIT_DB_DRIVER;

  /** JDBC URL of the audit database, from key AUDIT_DB_URL */
  public static String AUDIT_DB_URL;

  /** user of the audit database, from key AUDIT_DB_USERNAME */
  public static String AUDIT_DB_USERNAME;

  /** password of the audit database, from key AUDIT_DB_PASSWORD */
  public static String AUDIT_DB_PASSWORD;

  /** name of the resource bundle holding the AUDIT_* keys */
  private final static String BUNDLE_NAME = "omm";

  /** the singleton */
  private static OmsAudit     m_instance;

  /** the thread writing the records, null when auditing is off */
  private OmsAuditThread      m_thread;


  /**
   * Constructor: reads the settings and, when auditing is on, starts the
   * audit thread.
   */
  private OmsAudit() {
    readSettings();
    if (AUDIT_DETAIL_LEVEL <= 0)
      return;

    final OmsAuditThread thread = new OmsAuditThread();
    if (thread.getOmsAuditTables() == null) {
      // OmsAuditThread has printed why the audit database could not be opened
      System.out.println("Auditing is off: the audit database " + AUDIT_DB_URL + " could not be opened.");
      return;
    }
    thread.setDaemon(true);
    thread.start();
    m_thread = thread;
    try {
      Runtime.getRuntime().addShutdownHook(new Thread("audit shutdown") {
        public void run() {
          drain(thread);
        }
      });
    } catch (IllegalStateException e) {
      // the JVM is already shutting down
    }
  }


  /**
   * Returns the audit singleton, reading the settings and starting the audit
   * thread on the first call.
   */
  public static synchronized OmsAudit getInstance() {
    if (m_instance == null)
      m_instance = new OmsAudit();
    return m_instance;
  }


  /**
   * Queues a record to be written by the audit thread. The record is dropped
   * when auditing is off or when AUDIT_DETAIL_LEVEL is below the record's
   * level.
   *
   * @param auditRecord
   *              the record
   * @exception IllegalStateException
   *              if the audit thread has already ended (JVM shutdown)
   */
  public void addAuditRecord(OmsAuditRecord auditRecord) {
    if (m_thread == null || AUDIT_DETAIL_LEVEL < auditRecord.minWriteCondition)
      return;
    m_thread.addAuditRecord(auditRecord);
  }


  /**
   * Reads the AUDIT_* keys of the bundle; a missing bundle or key leaves the
   * setting at null (level 0).
   */
  private static void readSettings() {
    AUDIT_DETAIL_LEVEL = 0;
    String level = OmsUtil.getPropKey(BUNDLE_NAME, "AUDIT_DETAIL_LEVEL");
    if (level != null) {
      try {
        AUDIT_DETAIL_LEVEL = Integer.parseInt(level.trim());
      } catch (NumberFormatException e) {
        System.out.println("AUDIT_DETAIL_LEVEL is not a number: " + level + "; auditing is off.");
      }
    }
    AUDIT_DB_DRIVER = OmsUtil.getPropKey(BUNDLE_NAME, "AUDIT_DB_DRIVER");
    AUDIT_DB_URL = OmsUtil.getPropKey(BUNDLE_NAME, "AUDIT_DB_URL");
    AUDIT_DB_USERNAME = OmsUtil.getPropKey(BUNDLE_NAME, "AUDIT_DB_USERNAME");
    AUDIT_DB_PASSWORD = OmsUtil.getPropKey(BUNDLE_NAME, "AUDIT_DB_PASSWORD");
  }


  /**
   * Run by the shutdown hook: waits until the audit thread has taken every
   * queued record, then stops it (without interrupting a write in progress)
   * and waits until it has written the last one and closed the audit
   * database.
   */
  private static void drain(OmsAuditThread thread) {
    OmsAuditQueue queue = thread.getQueue();
    synchronized (queue) {
      while (queue.size() > 0 && thread.isAlive()) {
        try {
          queue.wait(100);
        } catch (InterruptedException e) {
          break;
        }
      }
      // the thread reads keepRunning under this lock before it waits again
      thread.keepRunning = false;
      queue.notifyAll();
    }
    try {
      thread.join();
    } catch (InterruptedException e) {
    }
  }


}
