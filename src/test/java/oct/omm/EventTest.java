/*
 * Tests event registration through OmsDomain, a plug-in event triggered synchronously and
 * asynchronously, the built-in setpassword and getPassword events, OmsEvent parameter handling,
 * OmsAction.fixDate, and that a member cannot register an event. Events are built by the event
 * helper against OmmPool, and tests that register one remove it again by id.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsDomain;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.servapp.OmsAction;
import oct.omm.servapp.OmsEvent;

/** Issue 7: events, plug-in actions and the built-in password actions. */
public class EventTest {

    /**
     * Picks an event id unlikely to clash across runs: for a non-negative nanoTime the remainder
     * keeps it between 100000 and 800099999, within int range.
     */
    static int freeId() {
        return 100000 + (int) (System.nanoTime() % 800000000L);
    }

    /**
     * Pool and sync mode are set before the parameters, which are appended in call order, so
     * getParam(0) is the first one passed.
     */
    static OmsEvent event(OmsSession s, String name, boolean async, Object... params) {
        OmsEvent e = new OmsEvent(s, name);
        e.setConnectPool("OmmPool");
        if (async) e.setToAsynchronize(); else e.setToSynchronize();
        for (Object p : params) e.setParam(p);
        return e;
    }

    @Test
    public void registerListReadDelete() throws Exception {
        OmsSession s = SessionTest.admin();
        OmsDomain dom = new OmsDomain(s);
        int id = freeId();
        String name = SessionTest.unique("ev");
        dom.setEvent(id, name, "a.B.c");
        boolean listed = false;
        OmsObList list = dom.getEventList();
        for (int i = 0; i < list.size(); i++) {
            OmsObject o = (OmsObject) list.elementAt(i);
            if (o.getId() == id && name.equals(o.getName())) listed = true;
        }
        assertTrue("event not listed", listed);
        // getEvent returns the name first and the handler's class and method second.
        OmsObList ev = dom.getEvent(id);
        assertEquals(name, ev.elementAt(0));
        assertEquals("a.B.c", ev.elementAt(1));
        dom.deleteEvent(id);
        list = dom.getEventList();
        for (int i = 0; i < list.size(); i++)
            assertNotEquals(id, ((OmsObject) list.elementAt(i)).getId());
        s.disconnect();
    }

    @Test
    public void pluginRunsSyncAndAsync() throws Exception {
        OmsSession s = SessionTest.admin();
        OmsDomain dom = new OmsDomain(s);
        int id = freeId();
        String name = SessionTest.unique("plug");
        dom.setEvent(id, name, "oct.omm.EventPlugin.echo");
        try {
            OmsEvent sync = event(s, name, false, "hello");
            // A synchronous trigger returns the plug-in's return code; trigger(result) also hands
            // the plug-in's result list to result.
            assertEquals(7, sync.trigger());
            OmsObject result = new OmsObject();
            assertEquals(7, event(s, name, false, "abc").trigger(result));
            assertEquals("ABC", result.getObList().elementAt(0));

            // A fresh latch for the asynchronous run, since the synchronous runs already counted
            // the old one down; the trigger returns 0 at once and the test then waits up to 20
            // seconds.
            EventPlugin.ran = new CountDownLatch(1);
            assertEquals(0, event(s, name, true, "later").trigger());
            assertTrue("async plug-in did not run", EventPlugin.ran.await(20, TimeUnit.SECONDS));
            assertEquals("later", EventPlugin.seen);
        } finally {
            dom.deleteEvent(id);
        }
        try {
            // An event name never registered must raise OmsException.
            event(s, SessionTest.unique("none"), false).trigger();
            fail("unregistered event accepted");
        } catch (OmsException expected) {
        }
        s.disconnect();
    }

    @Test
    public void builtInPasswordActions() throws Exception {
        OmsSession s = SessionTest.admin();
        // Email is created only when loading it fails, so reruns reuse the existing attribute.
        try {
            new OmsAttribDef(s, "Email");
        } catch (OmsException notYet) {
            new OmsAttribDef(s).create("Email", OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        }
        String orgName = SessionTest.unique("pw");
        String mem = SessionTest.unique("m");
        new OmsOrganization(s).create(orgName, 0);
        OmsOrganization org = new OmsOrganization(s, orgName);
        org.addAttribute(new OmsAttribDef(s, "Email"), 0, null, false);
        OmsMember m = new OmsMember(s);
        m.create(org, mem, "old");
        m.setStringAttrib("Email", mem + "@example.org", true);
        String other = SessionTest.unique("pw");                 // the same name in another organization
        new OmsOrganization(s).create(other, 0);
        OmsOrganization org2 = new OmsOrganization(s, other);
        org2.addAttribute(new OmsAttribDef(s, "Email"), 0, null, false);
        OmsMember m2 = new OmsMember(s);
        m2.create(org2, mem, "kept");
        // A quote in the address; the lookup by this address below must still find m2.
        m2.setStringAttrib("Email", "o'" + mem + "@example.org", true);

        // setpassword replaces the member's password with a generated six-character one, which
        // getPassword reads back and the connect below accepts.
        event(s, "setpassword", false, orgName, mem).trigger();
        OmsObject byName = new OmsObject();
        event(s, "getPassword", false, orgName, mem, "").trigger(byName);
        String pw = (String) byName.getObList().elementAt(0);
        assertNotEquals("old", pw);
        assertEquals(6, pw.length());
        OmsSession user = new OmsSession();
        user.connect("OmmPool", orgName, mem, pw);
        user.disconnect();

        OmsObject byEmail = new OmsObject();
        // With an empty name the lookup goes by address and must yield the same password.
        event(s, "getPassword", false, orgName, "", mem + "@example.org").trigger(byEmail);
        assertEquals(pw, byEmail.getObList().elementAt(0));

        // The same-named member of the other organization still logs in with kept, and both
        // lookups in that organization return kept.
        new OmsSession().connect("OmmPool", other, mem, "kept");
        OmsObject inOther = new OmsObject();
        event(s, "getPassword", false, other, mem, "").trigger(inOther);
        assertEquals("kept", inOther.getObList().elementAt(0));
        OmsObject byQuoted = new OmsObject();
        event(s, "getPassword", false, other, "", "o'" + mem + "@example.org").trigger(byQuoted);
        assertEquals("kept", byQuoted.getObList().elementAt(0));
        s.disconnect();
    }

    @Test
    public void replaceTakesTheParameterAtItsIndex() {
        OmsEvent e = new OmsEvent("x");
        e.setParam("a");
        e.setParam("b");
        e.setParam("a");
        // replace overwrites the parameter at index 2 rather than appending or touching the equal
        // value at index 0: size stays 3 and index 0 still holds a.
        e.replace("c", 2);
        assertEquals(3, e.size());
        assertEquals("a", e.getParam(0));
        assertEquals("c", e.getParam(2));
    }

    @Test
    public void fixDateGivesABalancedDate() {
        OmsAction a = new OmsAction(java.util.ResourceBundle.getBundle("omm"));
        // A month/day/four-digit-year string comes back as day-month-two-digit-year inside TO_DATE
        // with the DD-MM-RR mask, leading zeros dropped.
        assertEquals("TO_DATE('1-3-24', 'DD-MM-RR')", a.fixDate("03/01/2024"));
    }

    /** Issue 31, find 21: only the super user registers an event. */
    @Test
    public void memberCannotSetAnEvent() throws Exception {
        OmsSession s = SessionTest.admin();
        String orgName = SessionTest.unique("evm");
        new OmsOrganization(s).create(orgName, 0);
        new OmsMember(s).create(new OmsOrganization(s, orgName), "eve", "pw");
        OmsSession eve = new OmsSession();
        eve.connect("OmmPool", orgName, "eve", "pw");
        int id = freeId();
        try {
            new OmsDomain(eve).setEvent(id, SessionTest.unique("ev"), "a.B.c");
            // Removes the event if the member's registration went through; fail raises an
            // AssertionError, which the OmsException catch does not swallow.
            new OmsDomain(s).deleteEvent(id);
            fail("a member registered an event");
        } catch (OmsException expected) {
        } finally {
            eve.disconnect();
        }
        // Whatever happened in the try, no event with that id may be registered afterwards.
        OmsObList list = new OmsDomain(s).getEventList();
        for (int i = 0; i < list.size(); i++)
            assertNotEquals(id, ((OmsObject) list.elementAt(i)).getId());
        new OmsOrganization(s, orgName).delete();
        s.disconnect();
    }
}
