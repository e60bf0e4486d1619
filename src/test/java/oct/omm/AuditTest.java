/*
 * Checks the audit trail end to end: each test starts a child JVM with the xx locale, lets it
 * perform audited operations, then counts rows in the create, update, read, delete and login
 * tables through OmsAuditTables before and after. The child prints a marker line (IDS or NAME)
 * that the parent parses to find the object ids or the member name to look up. One test runs the
 * XML driver as the child instead, and one drives an OmsAuditThread directly on a closed
 * connection to see it stop without an uncaught exception.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import oct.omm.audit.OmsAudit;
import oct.omm.audit.OmsAuditLoginRecord;
import oct.omm.audit.OmsAuditTables;
import oct.omm.audit.OmsAuditThread;
import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsRelationship;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsObList;

/**
 * Issue 8: the audit trail. The audit thread starts only when the bundle's AUDIT_DETAIL_LEVEL is
 * above 0 when OmsAudit is first used, and the test bundle keeps it at 0 for the other test
 * classes; so the jobs run in a child JVM whose locale (xx) adds omm_xx.properties, which raises
 * AUDIT_DETAIL_LEVEL over the test bundle. The child then sets the level under test itself and
 * ends without waiting: the queued records must still be written.
 */
public class AuditTest {

    /** Child JVM: runs every audited operation once at level args[0], prints the ids. */
    public static void main(String[] args) throws Exception {
        // getInstance comes first, while the level is still the one the xx bundle raised, so the
        // audit thread starts; only then is the level under test set, which is how a level-0 run
        // still has a running thread that writes nothing.
        OmsAudit.getInstance();
        OmsAudit.AUDIT_DETAIL_LEVEL = Integer.parseInt(args[0]);
        OmsSession s = SessionTest.admin();
        String att = SessionTest.unique("aud");
        OmsAttribDef def = new OmsAttribDef(s);
        def.create(att, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);   // create
        def = new OmsAttribDef(s, att);                                      // read
        String orgName = SessionTest.unique("aud");
        new OmsOrganization(s).create(orgName, 0);                           // create
        OmsOrganization org = new OmsOrganization(s, orgName);               // read
        OmsOrganization org2 = new OmsOrganization(s);
        org2.create(SessionTest.unique("aud2"), 0);                          // create
        org.addAttribute(def, 0, null, false);                               // update
        OmsMember m = new OmsMember(s);
        // The member's create carries no annotation and is not among the four creates the parent
        // expects at level 3.
        m.create(org, "boss", "pw");
        org.setOwner(m);                                                     // update
        OmsObList scope = new OmsObList(108);
        scope.addElement(org);
        OmsRelationship rel = new OmsRelationship(s);
        rel.createVirtualGroup(SessionTest.unique("aud"), "(" + att + "='a')", scope, "", "", 0, false, ""); // create
        rel.updateExpr("(" + att + "='b')");                                 // update
        scope.addElement(org2);
        rel.updateScope(scope);                                              // update
        rel.delete();                                                        // delete
        org.dropAttribute(def);                                              // update
        m.migrate(org2);                                                     // update
        def.delete();                                                        // delete
        org.delete();                                                        // delete
        // runJobs reads these five ids back by position, so their order here fixes which index
        // holds which object.
        System.out.println("IDS " + def.getId() + " " + org.getId() + " " + org2.getId() + " "
                + rel.getId() + " " + m.getId());
    }

    /** Child JVM (issue 19): a member's login and a refused one at omm_xx's level; prints the member's name. */
    public static class Logins {
        /**
         * Connects once with the right password and once with a wrong one; the refused attempt's
         * OmsAuthException is swallowed so the JVM exits with 0, as child requires.
         */
        public static void main(String[] args) throws Exception {
            OmsSession s = SessionTest.admin();
            String orgName = SessionTest.unique("audl"), name = SessionTest.unique("lm");
            new OmsOrganization(s).create(orgName, 0);
            new OmsMember(s).create(new OmsOrganization(s, orgName), name, "pw");
            new OmsSession().connect("OmmPool", orgName, name, "pw");
            try {
                new OmsSession().connect("OmmPool", orgName, name, "wrong");
            } catch (OmsAuthException expected) {
            }
            System.out.println("NAME " + name);
        }
    }

    /**
     * Labels for assertion messages, in the same order as the four sizes counts returns.
     */
    static final String[] TABLES = {"create", "update", "read", "delete"};

    /**
     * Returns the number of records in each audit table, in the order create, update, read,
     * delete, so before and after snapshots can be subtracted.
     */
    static int[] counts(OmsAuditTables t) throws Exception {
        return new int[] {t.retrieveAuditCreate().size(), t.retrieveAuditUpdate().size(),
                t.retrieveAuditRead().size(), t.retrieveAuditDelete().size()};
    }

    /** Runs a main class in a child JVM with the xx locale; returns its output, fails if it hangs. */
    static List<String> child(String mainClass, String... args) throws Exception {
        // Launches the same java binary and class path as the test, with user.language=xx and an
        // empty country, so the child's resource lookup picks up omm_xx.properties.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.language=xx", "-Duser.country=", "-cp", System.getProperty("java.class.path"),
                mainClass));
        cmd.addAll(Arrays.asList(args));
        // Output goes to a temporary file under target rather than a pipe, so the child never
        // waits on an unread buffer; the target directory must exist.
        File log = File.createTempFile("audit", ".log", new File("target"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        // A child still running after 60 seconds is killed; the log is read before the assertions
        // so the exit-code failure message can carry the child's full output.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly();
        List<String> out = java.nio.file.Files.readAllLines(log.toPath());
        assertTrue("child JVM did not end", ended);
        assertEquals(String.join("\n", out), 0, p.exitValue());
        return out;
    }

    /**
     * Runs main at the given level, checks that each table grew by exactly delta, and returns the
     * five ids from the IDS line. Example: level 3 with delta {4, 6, 2, 3} demands 4 new create
     * records, 6 update, 2 read and 3 delete.
     */
    static int[] runJobs(OmsAuditTables t, int level, int[] delta) throws Exception {
        int[] before = counts(t);
        String ids = null;
        for (String line : child(AuditTest.class.getName(), String.valueOf(level)))
            if (line.startsWith("IDS ")) ids = line;
        int[] after = counts(t);
        for (int i = 0; i < 4; i++)
            assertEquals("level " + level + ", " + TABLES[i] + " records", delta[i], after[i] - before[i]);
        int[] id = new int[5];
        String[] f = ids.split(" ");
        // f[0] is the IDS marker itself, so the ids start at f[1].
        for (int i = 0; i < 5; i++) id[i] = Integer.parseInt(f[i + 1]);
        return id;
    }

    /**
     * Counts successful records written for user omm with the given operation code on one object.
     */
    static int rows(Connection c, String table, int op, int objectId) throws Exception {
        PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + table
                + " WHERE userID='omm' AND operation=? AND objectID=? AND success=1");
        ps.setInt(1, op);
        ps.setInt(2, objectId);
        ResultSet rs = ps.executeQuery();
        rs.next();
        int n = rs.getInt(1);
        ps.close();
        return n;
    }

    @Test
    public void everyOperationIsWrittenAndReadBack() throws Exception {
        OmsAuditTables t = new OmsAuditTables(null, "jdbc:mariadb://localhost:3306/omm", "omm", "omm");
        // 4 creates, 6 updates, 2 reads, 3 deletes
        int[] id = runJobs(t, 3, new int[] {4, 6, 2, 3});
        Connection c = t.getConnection();
        int att = id[0], org = id[1], org2 = id[2], rel = id[3], mem = id[4];
        // The codes checked line up with main's annotations: 1 in audit_cu for the four created
        // objects, 3 for the updates (three on org, two on the relationship, one on the member),
        // and 2 and 4 in audit_rd for the reads and deletes.
        assertTrue(rows(c, "audit_cu", 1, att) >= 1 && rows(c, "audit_cu", 1, org) >= 1
                && rows(c, "audit_cu", 1, org2) >= 1 && rows(c, "audit_cu", 1, rel) >= 1);
        assertTrue(rows(c, "audit_cu", 3, org) >= 3 && rows(c, "audit_cu", 3, rel) >= 2
                && rows(c, "audit_cu", 3, mem) >= 1);
        assertTrue(rows(c, "audit_rd", 2, att) >= 1 && rows(c, "audit_rd", 2, org) >= 1);
        assertTrue(rows(c, "audit_rd", 4, att) >= 1 && rows(c, "audit_rd", 4, org) >= 1
                && rows(c, "audit_rd", 4, rel) >= 1);
        t.close();
    }

    @Test
    public void loginsAreWrittenAndReadBack() throws Exception {
        OmsAuditTables t = new OmsAuditTables(null, "jdbc:mariadb://localhost:3306/omm", "omm", "omm");
        int before = t.retrieveAuditLogin().size();
        String name = null;
        for (String line : child(Logins.class.getName()))
            if (line.startsWith("NAME ")) name = line.substring(5);
        // the super user's login, the member's and the refused one
        assertEquals(3, t.retrieveAuditLogin().size() - before);
        // The member name is unique, so exactly one refused (success 0) and one accepted (success
        // 1) login row must carry it.
        for (int success = 0; success <= 1; success++) {
            PreparedStatement ps = t.getConnection().prepareStatement(
                    "SELECT COUNT(*) FROM audit_login WHERE userID=? AND operation=0 AND success=?");
            ps.setString(1, name);
            ps.setInt(2, success);
            ResultSet rs = ps.executeQuery();
            rs.next();
            assertEquals("success=" + success, 1, rs.getInt(1));
            ps.close();
        }
        t.close();
    }

    @Test
    public void lowerLevelsWriteLess() throws Exception {
        OmsAuditTables t = new OmsAuditTables(null, "jdbc:mariadb://localhost:3306/omm", "omm", "omm");
        // At LOG_CREATE the reads are expected to vanish while creates, updates and deletes are
        // all still written; at level 0 no table grows.
        runJobs(t, OmsAudit.LOG_CREATE, new int[] {4, 6, 0, 3});
        runJobs(t, 0, new int[] {0, 0, 0, 0});
        t.close();
    }

    @Test
    public void xmlCommandEndsAndKeepsItsRecords() throws Exception {
        OmsAuditTables t = new OmsAuditTables(null, "jdbc:mariadb://localhost:3306/omm", "omm", "omm");
        String att = SessionTest.unique("xa"), org = SessionTest.unique("xo");
        File xml = new File("target", att + ".xml");
        // The domain file defines one attribute and one organization, so the driver's run must add
        // exactly two create records, one for each object, checked by id below.
        java.nio.file.Files.write(xml.toPath(), ("<domain><domainAttribute name=\"" + att
                + "\" type=\"3\" constraint=\"2\"/><domainOrg name=\"" + org
                + "\" type=\"0\"><description>d</description></domainOrg></domain>").getBytes());
        int[] before = counts(t);
        child("oct.omm.util.OmsXMLDriver", "-i", "OmmPool", "omm", "omm", xml.getPath());
        assertEquals(2, counts(t)[0] - before[0]);
        OmsSession s = SessionTest.admin();
        assertTrue(rows(t.getConnection(), "audit_cu", 1, new OmsAttribDef(s, att).getId()) >= 1
                && rows(t.getConnection(), "audit_cu", 1, new OmsOrganization(s, org).getId()) >= 1);
        s.disconnect();
        t.close();
    }

    /** Issue 31, find 50: a thread whose audit database could not be opened ends cleanly and refuses records. */
    @Test
    public void threadWithoutItsDatabaseEndsCleanly() throws Exception {
        // The connection is closed before the thread gets it, so the thread cannot open its
        // OmsAuditTables and getOmsAuditTables stays null.
        Connection closed = DriverManager.getConnection("jdbc:mariadb://localhost:3306/omm", "omm", "omm");
        closed.close();
        OmsAuditThread t = new OmsAuditThread(closed);
        assertNull(t.getOmsAuditTables());
        Throwable[] died = new Throwable[1];
        // Records any exception that escapes the thread's run; it must still be null after the
        // thread ends.
        t.setUncaughtExceptionHandler((th, e) -> died[0] = e);
        t.start();
        // Asking the thread to stop right after start, then joining for up to 10 seconds, must
        // leave it ended.
        t.setKeepRunning(false);
        t.join(10000);
        assertFalse(t.isAlive());
        assertNull("the audit thread died: " + died[0], died[0]);
        try {
            // Once the thread has ended, its queue must refuse a record with
            // IllegalStateException.
            t.addAuditRecord(new OmsAuditLoginRecord("u", new java.sql.Date(0), "db", true));
            fail("the queue of the ended thread took a record");
        } catch (IllegalStateException expected) {
        }
    }
}
