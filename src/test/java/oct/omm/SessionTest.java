/*
 * Integration tests for logging in and for the first create, load and delete calls of the client
 * API. admin and unique are shared helpers that the other test classes also call: one opens a
 * super-user session on the OmmPool pool, the other appends a time-based suffix so that names
 * don't clash between tests. The tests check that loading a deleted object fails, that a session
 * refuses requests after disconnect, that a wrong password is refused, and that a member may not
 * delete an attribute definition.
 */
package oct.omm;

import static org.junit.Assert.*;

import org.junit.Test;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsException;

/** Build issue: log in and the first jobs of the client API. */
public class SessionTest {

    static OmsSession admin() throws OmsException {
        OmsSession s = new OmsSession();
        s.connect("OmmPool", null, "omm", "omm");
        return s;
    }

    /** A fresh name, so that the tests don't depend on one another. */
    static String unique(String prefix) {
        // The suffix is System.nanoTime written in base 36; for example, a value of 1295 gives zz.
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    @Test
    public void superUserCreatesLoadsAndDeletes() throws Exception {
        OmsSession s = admin();
        OmsAttribDef def = new OmsAttribDef(s);
        String att = unique("City");
        def.create(att, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        OmsOrganization org = new OmsOrganization(s);
        String orgName = unique("sess");
        org.create(orgName, 0);
        org.addAttribute(new OmsAttribDef(s, att), 0, null, false);

        OmsMember m = new OmsMember(s);
        m.create(new OmsOrganization(s, orgName), "alice", "pw1");
        m.setStringAttrib(att, "Paris", true);

        OmsMember byName = new OmsMember(s, new OmsOrganization(s, orgName), "alice");
        assertEquals("Paris", byName.getStringValue(att));
        // Loading by id must give the same member, name and value as the load by organization and
        // name.
        OmsMember byId = new OmsMember(s, byName.getId());
        assertEquals("alice", byId.getName());
        assertEquals("Paris", byId.getStringValue(att));

        byId.delete();
        try {
            // Loading the deleted member must throw; if it loads, fail ends the test.
            new OmsMember(s, new OmsOrganization(s, orgName), "alice");
            fail("deleted member still loads");
        } catch (OmsException expected) {
        }
        // The organization is deleted only after its member, and loading it afterwards must throw
        // too.
        new OmsOrganization(s, orgName).delete();
        try {
            new OmsOrganization(s, orgName);
            fail("deleted organization still loads");
        } catch (OmsException expected) {
        }
        s.disconnect();
    }

    @Test
    public void memberLogsInWithItsPasswordOnly() throws Exception {
        OmsSession s = admin();
        String orgName = unique("login");
        new OmsOrganization(s).create(orgName, 0);
        new OmsMember(s).create(new OmsOrganization(s, orgName), "bob", "Secret");

        OmsSession bob = new OmsSession();
        bob.connect("OmmPool", orgName, "bob", "Secret");
        assertEquals("bob", bob.getOmsUser().getUserName());
        bob.disconnect();
        try {
            // The disconnected session must refuse the load and throw OmsException.
            new OmsOrganization(bob, orgName);
            fail("a request after disconnect was served");
        } catch (OmsException expected) {
        }
        try {
            // The password differs from the stored one only by the case of its first letter, so
            // the check is case-sensitive and must raise OmsAuthException.
            new OmsSession().connect("OmmPool", orgName, "bob", "secret");
            fail("wrong password accepted");
        } catch (OmsAuthException expected) {
        }
    }

    @Test
    public void attribDefByNameWithoutSessionFailsWithNoConnection() throws Exception {
        try {
            // With no session there is nothing to send the load through, and the message must be
            // exactly No connection.
            new OmsAttribDef("City");
            fail("a definition was loaded without a session");
        } catch (OmsException expected) {
            assertEquals("No connection", expected.getMessage());
        }
    }

    /** Issue 31, find 21: only the super user deletes an attribute definition. */
    @Test
    public void memberCannotDeleteAnAttributeDefinition() throws Exception {
        OmsSession s = admin();
        String att = unique("City");
        new OmsAttribDef(s).create(att, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        String orgName = unique("del");
        new OmsOrganization(s).create(orgName, 0);
        new OmsMember(s).create(new OmsOrganization(s, orgName), "eve", "pw");
        OmsSession eve = new OmsSession();
        eve.connect("OmmPool", orgName, "eve", "pw");
        try {
            // The definition loads under eve's session, but delete must throw.
            new OmsAttribDef(eve, att).delete();
            fail("a member deleted an attribute definition");
        } catch (OmsException expected) {
        }
        eve.disconnect();
        // The admin deletes the definition, then the organization, so the test leaves nothing
        // behind.
        OmsAttribDef def = new OmsAttribDef(s, att);
        def.delete();
        new OmsOrganization(s, orgName).delete();
        s.disconnect();
    }
}
