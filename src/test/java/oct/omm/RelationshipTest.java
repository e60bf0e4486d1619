/*
 * Integration tests for roles, virtual links and stored-procedure queries, run against a live
 * server through an admin session. The helpers att, org and scope create a fresh string attribute,
 * then an organization that carries it with members holding given values, then the list of
 * organizations to search. Each test then loads the relationship again by name and checks what it
 * resolves to. names turns a result list into a sorted set, so results are compared without regard
 * to order or duplicates.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsDomain;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsQuery;
import oct.omm.client.OmsRole;
import oct.omm.client.OmsSession;
import oct.omm.client.OmsVirtualLink;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsPackage;
import oct.omm.server.OmsPoolManager;

/** Issue 5: roles, virtual links and stored-procedure queries. */
public class RelationshipTest {

    /** An organization with a string attribute and members name=city. */
    static OmsOrganization org(OmsSession s, String att, String... memCity) throws OmsException {
        // The memCity arguments are read in pairs of member name and city, so an odd count throws
        // ArrayIndexOutOfBoundsException when memCity[i + 1] is read on the last step.
        String name = SessionTest.unique("rel");
        new OmsOrganization(s).create(name, 0);
        new OmsOrganization(s, name).addAttribute(new OmsAttribDef(s, att), 0, null, false);
        // The organization is loaded again after addAttribute, and the members are created against
        // that later load.
        OmsOrganization org = new OmsOrganization(s, name);
        for (int i = 0; i < memCity.length; i += 2) {
            OmsMember m = new OmsMember(s);
            m.create(org, memCity[i], "pw");
            m.setStringAttrib(att, memCity[i + 1], true);
        }
        return org;
    }

    static String att(OmsSession s) throws OmsException {
        String att = SessionTest.unique("City");
        new OmsAttribDef(s).create(att, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        return att;
    }

    static OmsObList scope(OmsObject... orgs) {
        OmsObList l = new OmsObList(108);
        for (OmsObject o : orgs)
            l.addElement(o);
        return l;
    }

    /**
     * A TreeSet makes the comparison independent of order, but it also hides duplicates, so a test
     * that cares about the count checks size() separately.
     */
    static TreeSet<String> names(OmsObList l) {
        TreeSet<String> set = new TreeSet<String>();
        for (int i = 0; i < l.size(); i++)
            set.add(((OmsObject) l.elementAt(i)).getName());
        return set;
    }

    static TreeSet<String> set(String... s) {
        return new TreeSet<String>(Arrays.asList(s));
    }

    @Test
    public void roleIsCreatedLoadedAndListed() throws Exception {
        OmsSession s = SessionTest.admin();
        String att = att(s);
        OmsOrganization org = org(s, att, "ann", "Paris");
        String name = SessionTest.unique("role");
        new OmsRole(s).createVirtualGroup(name, att + " == 'Paris'", scope(org), "the role", "ann", 3, true, org.getName());

        final Object[] f = new Object[3];
        // The anonymous subclass's instance initializer runs after the OmsRole(s, name)
        // constructor returns, so it captures the loaded field values into the final array f.
        OmsRole role = new OmsRole(s, name) {
            { f[0] = m_moderator; f[1] = m_controlLevel; f[2] = m_screen; }
        };
        assertEquals(att + " == 'Paris'", role.getExpr());
        assertEquals("the role", role.getDescription());
        assertEquals(org.getName(), ((OmsObject) role.getScope().elementAt(0)).getName());
        // Arrays.asList boxes 3 and true to Integer and Boolean, so the fields must come back as
        // those boxed types for equals to hold.
        assertEquals(Arrays.asList("ann", 3, true), Arrays.asList(f));

        OmsObList roles = new OmsDomain(s).getRoleList();
        assertTrue(names(roles).contains(name));
        role.delete();
        s.disconnect();
    }

    @Test
    public void relationshipIsUpdatedAndDeleted() throws Exception {
        OmsSession s = SessionTest.admin();
        String att = att(s);
        OmsOrganization a = org(s, att), b = org(s, att);
        String name = SessionTest.unique("rl");
        OmsVirtualLink link = new OmsVirtualLink(s);
        // The link starts with expression x, scope a and description first, and every later update
        // replaces one of these, so each assertion below proves that its update was stored.
        link.create(name, att + " == 'x'", scope(a), "first", a.getName());
        link.updateExpr(att + " == 'y'");
        link.updateScope(scope(b));
        link.updateOwnerOrg(b.getName());
        link.updateDescription("second");

        OmsVirtualLink back = new OmsVirtualLink(s, name);
        assertEquals(att + " == 'y'", back.getExpr());
        assertEquals(set(b.getName()), names(back.getScope()));
        assertEquals(b.getName(), back.getOwnerOrg());
        assertEquals("second", back.getDescription());
        assertEquals(2, back.getType());

        back.delete();
        // Loading a deleted link by name must throw OmsException; if it loads, fail ends the test.
        try {
            new OmsVirtualLink(s, name);
            fail("deleted link still loads");
        } catch (OmsException expected) {
        }
        s.disconnect();
    }

    @Test
    public void virtualLinkResolves() throws Exception {
        OmsSession s = SessionTest.admin();
        String att = att(s);
        OmsOrganization org = org(s, att, "ann", "Paris", "bob", "Paris", "cy", "Rome");
        String name = SessionTest.unique("vl");
        // The expression compares each scoped member's city with the owner's, so with ann (Paris)
        // as owner it matches ann and bob but not cy (Rome).
        new OmsVirtualLink(s).create(name, att + " == '$owner." + att + "'", scope(org));
        OmsVirtualLink link = new OmsVirtualLink(s, name);
        OmsMember ann = new OmsMember(s, org, "ann");
        OmsMember cy = new OmsMember(s, org, "cy");

        assertTrue(link.isLink(ann, new OmsMember(s, org, "bob")));
        assertFalse(link.isLink(ann, cy));
        assertEquals(set("ann", "bob"), names(link.resolveLink(ann)));
        // Passing att asks for the attribute values too; cy in Rome matches only cy, and the value
        // rides in that member's own list.
        OmsObList withVals = link.resolveLink(cy, att);
        assertEquals(set("cy"), names(withVals));
        assertEquals("Rome", ((OmsAttribVal) ((OmsObject) withVals.elementAt(0)).getObList().elementAt(0)).getString());

        String dyn = SessionTest.unique("dl");
        // $0 is filled from the first entry of the value list given at resolve time, so passing
        // Rome selects cy even though the owner is ann.
        new OmsVirtualLink(s).create(dyn, att + " == '$0'", scope(org));
        assertEquals(set("cy"), names(new OmsVirtualLink(s, dyn).resolveLink(ann, new ArrayList<Object>(Arrays.asList("Rome")))));

        // With the link twice in scope the count is 1 + 2 + 4 = 7, yet names() folds them into the
        // two distinct names.
        OmsObList all = OmsVirtualLink.resolveLinkAll(ann, scope(link, link)); // root, 2 children, 2x2 grandchildren
        assertEquals(7, all.size());
        assertEquals(set("ann", "bob"), names(all));
        s.disconnect();
    }

    @Test
    public void storedProcedureQueryReturnsMembers() throws Exception {
        OmsSession s = SessionTest.admin();
        String att = att(s);
        OmsOrganization org = org(s, att, "ann", "Paris", "bob", "Paris", "cy", "Rome");
        String name = SessionTest.unique("sp");
        // The SQL is sent with org.getId() spliced in as a number, and the $owner reference is
        // filled per owner on the server.
        new OmsQuery(s).create(name, "SELECT memid FROM om_orgmember WHERE orgid = " + org.getId()
                + " AND memname <> $owner.2", scope(org));
        OmsQuery q = new OmsQuery(s, name);
        assertEquals(3, q.getType());
        // With ann as owner the condition leaves out ann, so bob and cy remain.
        assertEquals(set("bob", "cy"), names(q.resolveLink(new OmsMember(s, org, "ann"))));
        s.disconnect();
    }

    @Test
    public void severalScopesGiveTheMembersOfEach() throws Exception {
        OmsSession s = SessionTest.admin();
        String att = att(s);
        OmsOrganization a = org(s, att, "ann", "Paris", "cy", "Rome");
        OmsOrganization b = org(s, att, "bob", "Paris");
        String name = SessionTest.unique("ml");
        // Scope holds two organizations, so owner ann in a finds bob in b as well.
        new OmsVirtualLink(s).create(name, att + " == '$owner." + att + "'", scope(a, b));
        OmsVirtualLink link = new OmsVirtualLink(s, name);
        assertEquals(set("ann", "bob"), names(link.resolveLink(new OmsMember(s, a, "ann"))));
        assertEquals(set("ann", "bob"), names(link.resolveLink(new OmsMember(s, a, "ann"), att)));
        String role = SessionTest.unique("mr");
        new OmsRole(s).createVirtualGroup(role, att + " == 'Paris'", scope(a, b), null, "ann", 1, false, null);
        assertEquals(set(a.getName(), b.getName()), names(new OmsRole(s, role).getScope()));
        s.disconnect();
    }

    @Test
    public void storedProcedureQueryWithAValueTheOwnerLacks() throws Exception {
        OmsSession s = SessionTest.admin();
        String att = att(s), zip = att(s);
        OmsOrganization org = org(s, att, "ann", "Paris", "bob", "Paris", "cy", "Rome");
        // The second attribute is added to the organization, but no member is given a value for
        // it.
        org.addAttribute(new OmsAttribDef(s, zip), 0, null, false);
        String name = SessionTest.unique("sp");
        new OmsQuery(s).create(name, "SELECT memid FROM om_orgmember WHERE orgid = " + org.getId() + " AND $owner."
                + new OmsAttribDef(s, zip).getId() + " IS NULL AND memname <> $owner.2", scope(org));
        assertEquals(set("bob", "cy"), names(new OmsQuery(s, name).resolveLink(new OmsMember(s, org, "ann"))));
        s.disconnect();
    }

    /** Issue 35: a relationship's name, description, owner and moderator may hold a quote. */
    @Test
    public void quotesInNamesAndTextsAreKept() throws Exception {
        OmsSession s = SessionTest.admin();
        String att = att(s);
        OmsOrganization org = org(s, att, "ann", "Paris");
        // Each name carries an apostrophe, as does every text passed below, so any of them broken
        // by quoting would fail to store or load.
        String role = SessionTest.unique("O'Brien"), link = SessionTest.unique("D'Arcy"), query = SessionTest.unique("O'Hara");
        new OmsRole(s).createVirtualGroup(role, att + " == 'Paris'", scope(org), "Ann's", "O'Neil", 1, false, "Bob's");
        final Object[] f = new Object[1];
        OmsRole r = new OmsRole(s, role) {
            { f[0] = m_moderator; }
        };
        assertEquals(Arrays.asList("Ann's", "O'Neil"), Arrays.asList(r.getDescription(), f[0]));
        new OmsVirtualLink(s).create(link, att + " == 'Paris'", scope(org));
        OmsVirtualLink l = new OmsVirtualLink(s, link);
        l.updateDescription("Cy's");
        // Di's need not name an existing organization; only the round trip of the text is checked.
        l.updateOwnerOrg("Di's");
        l = new OmsVirtualLink(s, link);
        assertEquals(Arrays.asList("Cy's", "Di's"), Arrays.asList(l.getDescription(), l.getOwnerOrg()));
        OmsMember ann = new OmsMember(s, org, "ann");
        // One link over an organization that holds only ann gives ann as root plus ann as its
        // single match, 2 entries.
        assertEquals(2, OmsVirtualLink.resolveLinkAll(ann, scope(l)).size());
        new OmsQuery(s).create(query, "SELECT memid FROM om_orgmember WHERE orgid = " + org.getId(), scope(org));
        assertEquals(set("ann"), names(new OmsQuery(s, query).resolveLink(ann)));
        s.disconnect();
    }
    /** Issue 35: an expression resolved over two organizations (61, and 63 with values) gives the members of both. */
    @Test
    public void expressionOverTwoOrganizationsGivesBoth() throws Exception {
        OmsSession s = SessionTest.admin();
        String att = att(s);
        OmsOrganization a = org(s, att, "ann", "Paris", "cy", "Rome");
        OmsOrganization b = org(s, att, "bob", "Paris");
        // The role request is built by hand and sent over the session's m_comm, skipping the
        // client classes, with its fields inserted in this order.
        OmsPackage req = new OmsPackage(OmsObject.OMS_RESOLVE_ROLE);
        req.insert(att + " == 'Paris'");
        req.insert(scope(a, b));
        req.insert(-1);
        req.insert(false);
        assertEquals(set("ann", "bob"), names((OmsObList) s.m_comm.sendAndReceiveWithThis(req).getObject()));
        req = new OmsPackage(OmsObject.OMS_RESOLVE_ROLEGETA);
        req.insert(att + " == 'Paris'");
        req.insert(scope(a, b));
        req.insert(att);
        OmsPackage reply = s.m_comm.sendAndReceiveWithThis(req);
        assertEquals(set("ann", "bob"), names((OmsObList) reply.getObject()));
        // The size check catches duplicates that names() would hide, since each of ann and bob
        // must appear once.
        assertEquals(2, ((OmsObList) reply.getObject()).size());
        s.disconnect();
    }
    /** Issue 35: a link over a directory organization resolves like one over any other. */
    @Test
    public void linkOverDirectoryOrganizationResolves() throws Exception {
        // The directory is stopped in finally, so a failing assertion doesn't leave it running for
        // later tests.
        LdapTest.startDirectory();
        try {
            OmsSession s = SessionTest.admin();
            String att = att(s);
            OmsOrganization own = org(s, att, "ann", "Paris");
            OmsOrganization dir = LdapTest.ldapOrg(s);
            dir.addAttribute(new OmsAttribDef(s, att), 1, "l", false);
            // The directory organization is loaded again after addAttribute, before alice is
            // created in it.
            dir = new OmsOrganization(s, dir.getName());
            OmsMember m = new OmsMember(s);
            m.create(dir, "alice", "pw1");
            m.setStringAttrib(att, "Paris", true);
            String name = SessionTest.unique("ld");
            new OmsVirtualLink(s).create(name, att + " == 'Paris'", scope(dir));
            assertEquals(set("alice"), names(new OmsVirtualLink(s, name).resolveLink(new OmsMember(s, own, "ann"))));
            // The directory organization is deleted before disconnecting.
            dir.delete();
            s.disconnect();
        } finally {
            LdapTest.stopDirectory();
        }
    }
    /** Issue 35: a query over an external organization gives its connection back each time. */
    @Test
    public void queryOverExternalOrganizationFreesItsConnection() throws Exception {
        OmsSession s = SessionTest.admin();
        String att = att(s);
        OmsOrganization own = org(s, att, "ann", "Paris");
        String tab = SessionTest.unique("sq");
        // The table is created in the external database and gets a single row, x1, so every
        // resolve must give exactly that member.
        ExternalTest.ext("CREATE TABLE " + tab + " (id VARCHAR(32) PRIMARY KEY)", "INSERT INTO " + tab + " VALUES ('x1')");
        OmsOrganization ext = new OmsOrganization(s);
        ext.createExt(SessionTest.unique("sx"), 5, null, "ExtPool", tab, "id", 3, null);
        String name = SessionTest.unique("sq");
        new OmsQuery(s).create(name, "SELECT id FROM " + tab, scope(new OmsOrganization(s, ext.getName())));
        OmsMember ann = new OmsMember(s, own, "ann");
        // The loop runs one more time than the pool's maximum connection count, for example 4
        // queries for a maximum of 3, so a query that kept its connection would exhaust the pool
        // before the end.
        for (int i = 0; i <= OmsPoolManager.getInstance().getConnectionPool("ExtPool").getMaxConns(); i++)
            assertEquals(set("x1"), names(new OmsQuery(s, name).resolveLink(ann)));
        // The external organization and its table are removed so that repeated runs don't pile up.
        new OmsOrganization(s, ext.getName()).delete();
        ExternalTest.ext("DROP TABLE " + tab);
        s.disconnect();
    }

    /** Issue 31, find 5: the server reads a link's dynamic values only as values (numbers, strings, dates, lists). */
    @Test
    public void dynamicValuesOfOtherClassesAreRefused() throws Exception {
        OmsSession s = SessionTest.admin();
        String att = att(s);
        OmsOrganization org = org(s, att, "ann", "Paris", "cy", "Rome");
        String dyn = SessionTest.unique("dv");
        new OmsVirtualLink(s).create(dyn, att + " == '$0'", scope(org));
        OmsVirtualLink link = new OmsVirtualLink(s, dyn);
        OmsMember ann = new OmsMember(s, org, "ann");
        // A String, an Integer, a Double, a Date and a Timestamp all pass; only the first, Rome,
        // fills $0, so the match is cy.
        assertEquals(set("cy"), names(link.resolveLink(ann,
                new ArrayList<Object>(Arrays.asList("Rome", 2, 2.5, new java.util.Date(), new java.sql.Timestamp(0))))));
        try {
            // A java.io.File in the list must make the resolve throw OmsException even though the
            // first value is valid.
            link.resolveLink(ann, new ArrayList<Object>(Arrays.asList("Rome", new java.io.File("Rome"))));
            fail("a dynamic value of another class was read");
        } catch (OmsException expected) {
        }
        s.disconnect();
    }
}
