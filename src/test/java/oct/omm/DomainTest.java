/*
 * Tests OmsDomain listings, context variables, organization owners and OmsAuthorization rights
 * against the live schema. The org and member helpers create an object under a unique name and
 * then load it back by name. The row helper reads om_security through getDistinctRows and renders
 * one grantee's flags as a six-letter string. The area search test shares one organization named
 * area across runs, creating it and its SubOrganization attribute only when missing.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsAuthorization;
import oct.omm.client.OmsContext;
import oct.omm.client.OmsDomain;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsQuery;
import oct.omm.client.OmsRole;
import oct.omm.client.OmsSession;
import oct.omm.client.OmsVirtualLink;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;

/** Issue 6: domain lists, context variables, owners and access rights. */
public class DomainTest {

    /**
     * Lists may hold OmsObject elements or plain values; an OmsObject is matched by getName and
     * anything else by equals on the element itself, so a list of strings works too.
     */
    static boolean hasName(OmsObList l, String name) {
        for (int i = 0; i < l.size(); i++) {
            Object o = l.elementAt(i);
            if (name.equals(o instanceof OmsObject ? ((OmsObject) o).getName() : o))
                return true;
        }
        return false;
    }

    /**
     * The fresh instance loaded by name is what the tests go on to use; member does the same with
     * password pw, so members can also log in.
     */
    static OmsOrganization org(OmsSession s, String prefix) throws OmsException {
        String name = SessionTest.unique(prefix);
        new OmsOrganization(s).create(name, 0);
        return new OmsOrganization(s, name);
    }

    static OmsMember member(OmsSession s, OmsOrganization org, String name) throws OmsException {
        new OmsMember(s).create(org, name, "pw");
        return new OmsMember(s, org, name);
    }

    @Test
    public void domainListsTheSchema() throws Exception {
        OmsSession s = SessionTest.admin();
        OmsDomain dom = new OmsDomain(s);
        OmsOrganization org = org(s, "dom");
        String memName = SessionTest.unique("m");
        member(s, org, memName);
        String att = SessionTest.unique("Att");
        new OmsAttribDef(s).create(att, OmsAttribDef.OMS_INT, OmsAttribDef.OMS_SINGLE);
        OmsObList scope = new OmsObList(108);
        scope.addElement(org);
        String role = SessionTest.unique("r"), link = SessionTest.unique("l"), query = SessionTest.unique("q");
        // The role and the virtual link share the same expression and scope; what tells them apart
        // is which domain list each one lands in.
        new OmsRole(s).createVirtualGroup(role, att + " == 1", scope, null, "", 0, false, null);
        new OmsVirtualLink(s).create(link, att + " == 1", scope);
        new OmsQuery(s).create(query, "SELECT memid FROM om_orgmember", scope);

        assertTrue(hasName(dom.getOrgList(), org.getName()));
        assertTrue(hasName(dom.getAttrList(), att));
        assertTrue(hasName(dom.getRoleList(), role));
        // getRoleList must not include the virtual link, while getLinkList holds both the link and
        // the query but not the role.
        assertFalse(hasName(dom.getRoleList(), link));
        OmsObList links = dom.getLinkList();
        assertTrue(hasName(links, link) && hasName(links, query) && !hasName(links, role));
        // The member name is unique, so exactly one organization holds it.
        assertEquals(1, dom.getOrgByMemName(memName).size());
        assertTrue(hasName(dom.getOrgByMemName(memName), org.getName()));
        // Two calls for the same key 9 must hand out increasing values; no step of one is
        // required.
        int id = dom.getSetNextId(9);
        assertTrue(dom.getSetNextId(9) > id);
        s.disconnect();
    }

    @Test
    public void areaSearchFindsMembersOfTheSubOrganizations() throws Exception {
        OmsSession s = SessionTest.admin();
        OmsDomain dom = new OmsDomain(s);
        OmsOrganization area;
        // Loading area throws when it is absent, and only then is it built; an already existing
        // SubOrganization attribute is tolerated by swallowing the create failure.
        try {
            area = new OmsOrganization(s, "area");
        } catch (OmsException missing) {
            try {
                new OmsAttribDef(s).create("SubOrganization", OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
            } catch (OmsException exists) {
            }
            new OmsOrganization(s).create("area", 0);
            new OmsOrganization(s, "area").addAttribute(new OmsAttribDef(s, "SubOrganization"), 0, null, false);
            area = new OmsOrganization(s, "area");
        }
        String att = SessionTest.unique("Street");
        new OmsAttribDef(s).create(att, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        OmsOrganization sub = org(s, "sub");
        sub.addAttribute(new OmsAttribDef(s, att), 0, null, false);
        // Reloaded after addAttribute, and the members below are created from the reloaded
        // instance.
        sub = new OmsOrganization(s, sub.getName());
        OmsMember shop = member(s, sub, "shop");
        shop.setStringAttrib(att, "Main Street 1", true);
        member(s, sub, "other").setStringAttrib(att, "Side Road", true);
        String zone = SessionTest.unique("zone");
        // The zone member of area names sub in its SubOrganization value, which is what ties the
        // zone to sub for areaSearch.
        member(s, area, zone).setStringAttrib("SubOrganization", sub.getName(), true);

        // The lower-case main must match Main Street 1 but not Side Road, so one hit comes back,
        // formatted as organization name, semicolon, member name.
        OmsObList found = dom.areaSearch(zone, "main");
        assertEquals(1, found.size());
        assertEquals(sub.getName() + ";shop", found.elementAt(0));
        // areaSearchWithId returns, for each hit, a list whose first element is the organization
        // and whose second is the member, checked here by name and by id.
        OmsObList withId = (OmsObList) dom.areaSearchWithId(zone, "main").elementAt(0);
        assertEquals(sub.getName(), ((OmsObject) withId.elementAt(0)).getName());
        assertEquals(shop.getId(), ((OmsObject) withId.elementAt(1)).getId());
        try {
            // A zone name with no member in area must raise OmsException.
            dom.areaSearch(SessionTest.unique("nozone"), "main");
            fail("an unknown area was searched");
        } catch (OmsException expected) {
        }
        s.disconnect();
    }

    @Test
    public void contextVariables() throws Exception {
        OmsSession s = SessionTest.admin();
        String i = SessionTest.unique("ci"), f = SessionTest.unique("cf"), t = SessionTest.unique("cs");
        OmsAttribVal v = new OmsAttribVal();
        v.setValue(7);
        new OmsContext(s).create(i, OmsContext.OMS_INT, v);
        v = new OmsAttribVal();
        v.setValue(2.5);
        new OmsContext(s).create(f, OmsContext.OMS_FLOAT, v);
        v = new OmsAttribVal();
        v.setValue("Paris");
        new OmsContext(s).create(t, OmsContext.OMS_STRING, v);

        assertEquals(7, new OmsContext(s, i).getInt());
        assertEquals(2.5, new OmsContext(s, f).getFloat(), 0);
        assertEquals("Paris", new OmsContext(s, t).getString());
        new OmsContext(s, i).updateValue(8);
        new OmsContext(s, f).updateValue(3.25);
        new OmsContext(s, t).updateValue("Rome");
        assertEquals(8, new OmsContext(s, i).getInt());
        assertEquals(3.25, new OmsContext(s, f).getFloat(), 0);
        assertEquals("Rome", new OmsContext(s, t).getString());

        String att = SessionTest.unique("City");
        new OmsAttribDef(s).create(att, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        OmsOrganization org = org(s, "cxt");
        org.addAttribute(new OmsAttribDef(s, att), 0, null, false);
        org = new OmsOrganization(s, org.getName());
        member(s, org, "ann").setStringAttrib(att, "Rome", true);
        member(s, org, "bob").setStringAttrib(att, "Paris", true);
        // The expression refers to context t with $$; since t now holds Rome, only ann is expected
        // to match.
        OmsObList res = org.resolveExpression(att + " == '$$" + t + "'");
        assertEquals(1, res.size());
        assertEquals("ann", ((OmsObject) res.elementAt(0)).getName());

        new OmsContext(s, t).delete();
        try {
            new OmsContext(s, t);
            fail("deleted context still loads");
        } catch (OmsException expected) {
        }
        s.disconnect();
    }

    @Test
    public void organizationOwner() throws Exception {
        OmsSession s = SessionTest.admin();
        OmsOrganization people = org(s, "own");
        OmsOrganization target = org(s, "owned");
        // Each setOwner replaces the earlier owner, and getOwner returns the member's name.
        target.setOwner(member(s, people, "ann"));
        assertEquals("ann", target.getOwner());
        target.setOwner(member(s, people, "bob"));
        assertEquals("bob", target.getOwner());
        s.disconnect();
    }

    /** The om_security row of a grantee on an object: read, create, delete, update, admin, owner. */
    static String row(OmsSession s, int orgId, int memId, int relId, int type, int objOrgId) throws OmsException {
        // Each row is a Vector whose first five cells are orgId, memId, relId, type and object org
        // id, zero where a grantee or object part is absent, and whose cells 5 to 10 are the flags
        // joined here; returns null when no row has that key.
        Vector rows = OmsAuthorization.getDistinctRows(s);
        for (Object o : rows) {
            Vector r = (Vector) o;
            if (r.subList(0, 5).equals(java.util.Arrays.asList(orgId, memId, relId, type, objOrgId)))
                return "" + r.get(5) + r.get(6) + r.get(7) + r.get(8) + r.get(9) + r.get(10);
        }
        return null;
    }

    @Test
    public void accessRights() throws Exception {
        OmsSession s = SessionTest.admin();
        OmsOrganization obj = org(s, "obj"), staff = org(s, "staff");
        OmsMember kim = member(s, staff, "kim");
        member(s, staff, "lee");
        OmsObList scope = new OmsObList(108);
        scope.addElement(staff);
        OmsRole r1 = new OmsRole(s), r2 = new OmsRole(s);
        r1.create(SessionTest.unique("ar"), "memname == 'kim'", scope);
        r2.create(SessionTest.unique("ar"), "memname == 'lee'", scope);

        // Granting to an organization alone keys the row on the org id with zeros for member and
        // role; code 3 is expected to give YNNYNN.
        OmsAuthorization.grant(s, staff, null, null, 0, obj, 3);
        assertEquals("YNNYNN", row(s, staff.getId(), 0, 0, 0, obj.getId()));
        OmsAuthorization.grant(s, null, kim, null, 0, obj, 1);
        assertEquals("YNNNNN", row(s, staff.getId(), kim.getId(), 0, 0, obj.getId()));
        OmsAuthorization.grant(s, null, null, r1, 0, obj, 1);
        OmsAuthorization.grant(s, null, null, r2, 0, obj, 3);
        // Revoking 2 from r2, granted with 3, must leave the same YNNNNN row as r1 granted with 1.
        OmsAuthorization.revoke(s, null, null, r2, 0, obj, 2);
        assertEquals("YNNNNN", row(s, 0, 0, r2.getId(), 0, obj.getId()));
        assertEquals("YNNNNN", row(s, 0, 0, r1.getId(), 0, obj.getId()));
        // Revoking what was granted removes the row entirely, so row returns null.
        OmsAuthorization.revoke(s, staff, null, null, 0, obj, 3);
        assertNull(row(s, staff.getId(), 0, 0, 0, obj.getId()));

        // With null organization, member and password the admin session is authorized; with kim's
        // names and pw it is too, and a wrong password throws OmsAuthException instead of
        // returning false.
        assertTrue(OmsAuthorization.isAuthorized(s, null, null, null, 0, obj, 0, "", 1));
        assertTrue(OmsAuthorization.isAuthorized(s, staff.getName(), "kim", "pw", 0, obj, 0, "", 1));
        try {
            OmsAuthorization.isAuthorized(s, staff.getName(), "kim", "bad", 0, obj, 0, "", 1);
            fail("wrong password accepted");
        } catch (OmsAuthException expected) {
        }

        OmsSession kimSess = new OmsSession();
        kimSess.connect("OmmPool", staff.getName(), "kim", "pw");
        try {
            // kim holds no right to grant yet, so the call from kim's session must throw.
            OmsAuthorization.grant(kimSess, staff, null, null, 0, obj, 1);
            fail("a plain member granted rights");
        } catch (OmsAuthException expected) {
        }
        // A grant with type 1, no object and code 16 gives kim the row YYYYYN keyed on type 1 and
        // object 0; with it, kim's own grant below succeeds.
        OmsAuthorization.grant(s, null, kim, null, 1, null, 16);
        assertEquals("YYYYYN", row(s, staff.getId(), kim.getId(), 0, 1, 0));
        OmsAuthorization.grant(kimSess, staff, null, null, 0, obj, 1);
        assertEquals("YNNNNN", row(s, staff.getId(), 0, 0, 0, obj.getId()));
        // Revoking the same grant removes that row; the grant kim made on obj stays in place.
        OmsAuthorization.revoke(s, null, kim, null, 1, null, 16);
        assertNull(row(s, staff.getId(), kim.getId(), 0, 1, 0));
        kimSess.disconnect();
        s.disconnect();
    }

    @Test
    public void domainWithoutSessionFailsWithNoConnection() throws Exception {
        // An OmsDomain built without a session: both a listing and getSetNextId must fail with the
        // message No connection.
        OmsDomain dom = new OmsDomain();
        for (int k = 0; k < 2; k++) {
            try {
                if (k == 0)
                    dom.getLinkList();
                else
                    dom.getSetNextId(9);
                fail("a call without a session was served");
            } catch (OmsException expected) {
                assertEquals("No connection", expected.getMessage());
            }
        }
    }
}
