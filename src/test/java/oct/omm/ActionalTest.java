/*
 * Exercises organizations of type 9, whose members come from rows registered with OmsActionalBeans
 * for a query name, while extra attributes live in the internal tables. The test builds the
 * organization through the external-organization API, retypes it with a direct update of
 * om_orgname and reloads it. It then checks loading, updating and creating members, and the error
 * for an unknown key.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsException;
import oct.omm.db.OmsActionalBeans;
import oct.omm.server.OmsPoolManager;

/** Issue 12: Actional organizations (type 9), answered by the OmsActionalBeans stand-in. */
public class ActionalTest {

    /**
     * Registers one answer row for the query, keyed by the member name: column dname holds the
     * key, and city and age hold the external values the member should expose.
     */
    static void answer(String query, String key, String city, int age) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("dname", key);
        row.put("city", city);
        row.put("age", age);
        OmsActionalBeans.registerRows(query, new String[] {key}, Collections.singletonList(row));
    }

    @Test
    public void actionalMembersLoadCreateAndKeepInternalValues() throws Exception {
        OmsSession s = SessionTest.admin();
        String query = SessionTest.unique("aq");
        // The external table backs the writes: creating member m2 must insert its city there,
        // while reads come from the rows registered with answer.
        ExternalTest.ext("CREATE TABLE " + query + " (dname VARCHAR(32) PRIMARY KEY, city VARCHAR(32), age INT)");
        String city = ExternalTest.att(s, "aCity", OmsAttribDef.OMS_STRING);
        String age = ExternalTest.att(s, "aAge", OmsAttribDef.OMS_INT);
        String note = ExternalTest.att(s, "aNote", OmsAttribDef.OMS_STRING);
        String orgName = SessionTest.unique("act");
        // The API declares no Actional org: declare it as a type-5 org on the query, then set type 9.
        OmsOrganization org = new OmsOrganization(s);
        int orgId = org.createExt(orgName, 5, null, "ExtPool", query, "dname", 3, null);
        org.addExtAttribute(new OmsAttribDef(s, city), false, "ExtPool", query, "city");
        org.addExtAttribute(new OmsAttribDef(s, age), false, "ExtPool", query, "age");
        org.addAttribute(new OmsAttribDef(s, note), 0, null, false);
        OmsPoolManager pm = OmsPoolManager.getInstance();
        Connection c = pm.getConnection("OmmPool");
        try (Statement st = c.createStatement()) {
            // The update is committed only when the pool connection is not in auto-commit mode, so
            // the reload below sees orgtype 9 either way; the connection goes back to the pool in
            // finally.
            st.executeUpdate("UPDATE om_orgname SET orgtype=9 WHERE orgid=" + orgId);
            if (!c.getAutoCommit())
                c.commit();
        } finally {
            pm.freeConnection("OmmPool", c);
        }
        // Reloads by name so the instance carries the new type rather than the 5 it was created
        // with.
        org = new OmsOrganization(s, orgName);
        assertEquals(9, org.getType());

        // load: external values typed per attribute, internal ones from om_x*
        answer(query, "m1", "Rome", 41);
        OmsMember m1 = new OmsMember(s, org, "m1");
        assertEquals("Rome", m1.getStringValue(city));
        assertEquals(41, m1.getIntValue(age));
        assertNull(m1.getStringValue(note));

        // set internal values (35/113 -> setAttValue)
        m1.setStringAttrib(note, "first", true);
        // Each set is followed by a fresh load, so the second value must replace the first stored
        // one rather than add a second.
        m1 = new OmsMember(s, org, "m1");
        m1.setStringAttrib(note, "second", true);
        m1 = new OmsMember(s, org, "m1");
        assertEquals("second", m1.getStringValue(note));
        assertEquals("Rome", m1.getStringValue(city));

        // create with internal and external values (113 with persist -> createNewMember)
        OmsMember m2 = new OmsMember(s);
        m2.create(org, "m2", null);
        // city is an external attribute, and the value set here must reach the query table, as the
        // SELECT below checks.
        m2.setStringAttrib(city, "Oslo", false);
        m2.setStringAttrib(note, "new", true);
        Connection x = pm.getConnection("ExtPool");
        try (Statement st = x.createStatement();
             ResultSet rs = st.executeQuery("SELECT city FROM " + query + " WHERE dname='m2'")) {
            assertTrue(rs.next());
            assertEquals("Oslo", rs.getString(1));
        } finally {
            pm.freeConnection("ExtPool", x);
        }
        // Registers m2 with age 0 so the member can be loaded again to read back its internal
        // note.
        answer(query, "m2", "Oslo", 0);
        assertEquals("new", new OmsMember(s, org, "m2").getStringValue(note));

        // a member the Actional query does not know
        try {
            // No row was registered for ghost, so loading must fail with a message containing does
            // not exist.
            new OmsMember(s, org, "ghost");
            fail("unknown Actional member loaded");
        } catch (OmsException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("does not exist"));
        }
        org.delete();
        ExternalTest.ext("DROP TABLE " + query);
        s.disconnect();
    }
}
