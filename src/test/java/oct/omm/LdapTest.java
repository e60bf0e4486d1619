/*
 * Tests type-3 organizations whose members are entries in a directory. An in-memory LDAP server is
 * started once for the class with the bind credentials, base entries and port taken from the omm
 * settings. Each test rebuilds the organization named by LDAP_ORG_1 through ldapOrg, maps
 * attributes to directory attribute types, then checks both the client API and the entries in the
 * server. All tests share one organization name and one directory, so each deletes the members it
 * adds to keep the member count in membersLiveInTheDirectory right.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.net.URI;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.client.OmsVirtualLink;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;

/** Issue 10: LDAP organizations (type 3) against UnboundID's in-memory server at LDAP_URL. */
public class LdapTest {

    /**
     * Shared by every test and stopped in stopDirectory.
     */
    static InMemoryDirectoryServer server;
    static String orgName;

    @BeforeClass
    public static void startDirectory() throws Exception {
        ResourceBundle b = ResourceBundle.getBundle("omm");
        orgName = b.getString("LDAP_ORG_1");
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=omm,dc=test");
        cfg.addAdditionalBindCredentials(b.getString("LDAP_ADMIN"), b.getString("LDAP_PASSWORD"));
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"),
            new URI(b.getString("LDAP_URL")).getPort(), null));
        server = new InMemoryDirectoryServer(cfg);
        // The base entry and the people unit under LDAP_ORG_1.DNSUFF must exist before members can
        // be added beneath them.
        server.add("dn: dc=omm,dc=test", "objectClass: top", "objectClass: domain", "dc: omm");
        server.add("dn: " + b.getString("LDAP_ORG_1.DNSUFF"), "objectClass: top", "objectClass: organizationalUnit", "ou: people");
        server.startListening();
    }

    @AfterClass
    public static void stopDirectory() {
        // true also closes any open client connections.
        server.shutDown(true);
    }

    /** The LDAP organization of the settings, made anew (its name is fixed by LDAP_ORG_1). */
    static OmsOrganization ldapOrg(OmsSession s) throws Exception {
        // A leftover organization with the fixed name is deleted, and the OmsException raised when
        // none exists is ignored.
        try {
            new OmsOrganization(s, orgName).delete();
        } catch (OmsException notThere) {
        }
        OmsOrganization org = new OmsOrganization(s);
        org.create(orgName, 3);
        return org;
    }

    @Test
    public void membersLiveInTheDirectory() throws Exception {
        OmsSession s = SessionTest.admin();
        OmsOrganization org = ldapOrg(s);
        String city = SessionTest.unique("LCity");
        new OmsAttribDef(s).create(city, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        // city is mapped to the directory attribute l.
        org.addAttribute(new OmsAttribDef(s, city), 1, "l", false);
        org = new OmsOrganization(s, orgName);

        // create (30) and set values (113/35)
        OmsMember m = new OmsMember(s);
        m.create(org, "alice", "pw1");
        m.setStringAttrib(city, "Paris", true);
        new OmsMember(s).create(org, "bob", "pw2");
        // Each member is the entry cn=<name> under the suffix, and the value set with true is
        // already written to it.
        assertEquals("Paris", server.getEntry("cn=alice," + ResourceBundle.getBundle("omm").getString("LDAP_ORG_1.DNSUFF")).getAttributeValue("l"));

        // list (16)
        OmsObList names = org.getMemberNames(10);
        // The listing holds alice and bob, with alice first.
        assertEquals(2, names.size());
        assertEquals("alice", ((OmsObject) names.elementAt(0)).getName());

        // load with values (39), wrong password refused
        OmsMember loaded = new OmsMember(s, org, "alice", "pw1");
        assertEquals("Paris", loaded.getStringValue(city));
        try {
            // A wrong password must raise OmsAuthException; any other outcome fails the test.
            new OmsMember(s, org, "alice", "wrong");
            fail("wrong LDAP password accepted");
        } catch (OmsAuthException expected) {
        }

        // resolve an expression over the organization
        OmsObList found = org.resolveExpression(city + " = 'Paris'");
        // Only alice has city Paris.
        assertEquals(1, found.size());
        assertEquals("alice", ((OmsObject) found.elementAt(0)).getName());

        // log in as a member; a wrong password is refused
        OmsSession ms = new OmsSession();
        ms.connect("OmmPool", orgName, "alice", "pw1");
        ms.disconnect();
        try {
            new OmsSession().connect("OmmPool", orgName, "alice", "wrong");
            fail("wrong LDAP password accepted at login");
        } catch (OmsException expected) {
        }

        // issue 29: bound by organization name alone, the member's values can be read
        oct.omm.db.OmsLdap byName = oct.omm.db.OmsLdap.getOMMLdap(0, orgName, "alice", "pw1");
        // The first value of the owner entry read through this binding is alice's city.
        assertEquals("Paris", ((oct.omm.common.OmsAttribVal) byName.getOwnerEntry(new int[1]).elementAt(0)).getValueString());
        byName.disconnect();

        // values of one attribute for named members (19)
        OmsObList who = new OmsObList();
        who.addElement("alice");
        // Returns one value per named member, in the order of the names given.
        assertEquals("Paris", new OmsOrganization(s, orgName).bulkGetValueByAttr(who, city).elementAt(0));

        // delete (31); the directory still serves the organization afterwards
        m.delete();
        // The delete removes alice's entry from the directory.
        assertNull(server.getEntry("cn=alice," + ResourceBundle.getBundle("omm").getString("LDAP_ORG_1.DNSUFF")));
        try {
            // A second delete of the same member must throw.
            m.delete();
            fail("deleted LDAP member deleted again");
        } catch (OmsException expected) {
        }
        // Only bob is left after alice is deleted.
        assertEquals(1, new OmsOrganization(s, orgName).getMemberNames(10).size());
        org.delete();
        s.disconnect();
    }

    /** Issue 19: the directory's refusal comes back to the caller as OmsDbException, and nothing is written. */
    @Test
    public void refusedWriteThrows() throws Exception {
        OmsSession s = SessionTest.admin();
        OmsOrganization org = ldapOrg(s);
        String city = SessionTest.unique("LCity"), bad = SessionTest.unique("LBad");
        new OmsAttribDef(s).create(city, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        new OmsAttribDef(s).create(bad, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        org.addAttribute(new OmsAttribDef(s, city), 1, "l", false);
        // bad is mapped to an attribute type the directory schema lacks, so any write to it is
        // refused.
        org.addAttribute(new OmsAttribDef(s, bad), 1, "ommNoSuchType", false);
        org = new OmsOrganization(s, orgName);
        OmsMember m = new OmsMember(s);
        m.create(org, "carol", "pw");
        // Nice is written by its set with true. Cannes is held by its false flag and goes out with
        // x on the final true call; the directory refuses that write, so carol's city stays Nice.
        try {
            m.setStringAttrib(city, "Nice", true);
            m.setStringAttrib(city, "Cannes", false);
            m.setStringAttrib(bad, "x", true);
            fail("refused LDAP write reported as success");
        } catch (OmsDbException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("ommNoSuchType which is not defined in the schema"));
            assertEquals("Nice", new OmsMember(s, org, "carol", "pw").getStringValue(city));
        } finally {
            m.delete();   // the other test counts the directory's members
        }
        org.delete();
        s.disconnect();
    }

    /** Issue 32: a link into the directory with != against an owner's two values negates each value, and keeps a value's quote. */
    @Test
    public void notEqualOwnerWithTwoValues() throws Exception {
        OmsSession s = SessionTest.admin();
        OmsOrganization dir = ldapOrg(s);
        String city = SessionTest.unique("LCity"), own = SessionTest.unique("LOwn");
        // The attribute is multi-valued, so a member can hold two cities.
        new OmsAttribDef(s).create(city, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_MULTIPLE);
        dir.addAttribute(new OmsAttribDef(s, city), 1, "l", false);
        dir = new OmsOrganization(s, orgName);
        new OmsOrganization(s).create(own, 0);
        // The owner ann lives in an internal organization that has the same attribute.
        new OmsOrganization(s, own).addAttribute(new OmsAttribDef(s, city), 0, null, false);
        OmsMember ann = new OmsMember(s);
        ann.create(new OmsOrganization(s, own), "ann", "pw");
        java.util.List<OmsMember> made = new java.util.ArrayList<OmsMember>();
        String[] names = { "ann", SessionTest.unique("lp"), SessionTest.unique("ln"), SessionTest.unique("lb") };
        try {
            // The values go in this order: ann, the owner, has Paris and O'Brien; the three
            // directory members have only Paris, only Nice, and both.
            String[][] cities = { { "Paris", "O'Brien" }, { "Paris" }, { "Nice" }, { "Paris", "O'Brien" } };
            for (int i = 0; i < 4; i++) {
                // Index 0 reuses the owner ann; the others are created in the directory and
                // recorded so the finally block deletes them.
                OmsMember m = ann;
                if (i > 0) {
                    m = new OmsMember(s);
                    m.create(dir, names[i], "pw");
                    made.add(m);
                }
                OmsObList vals = new OmsObList();
                for (String c : cities[i]) {
                    OmsAttribVal v = new OmsAttribVal();
                    v.setValue(c);
                    vals.add(v);
                }
                m.setValListByAttrib(city, vals, true);
            }
            String link = SessionTest.unique("ldne");
            // For each member, the link compares city with each of the owner's values using !=.
            new OmsVirtualLink(s).create(link, city + " != '$owner." + city + "'", RelationshipTest.scope(dir));
            java.util.Set<String> found = RelationshipTest.names(
                new OmsVirtualLink(s, link).resolveLink(new OmsMember(s, new OmsOrganization(s, own), "ann")));
            // The member with only Paris and the member with only Nice match; the member holding
            // both of the owner's values does not.
            assertTrue(found.toString(), found.contains(names[1]) && found.contains(names[2]) && !found.contains(names[3]));
            // In Java "O\\'Brien" gives O\'Brien in the expression, a quote escaped for the
            // parser; only the last directory member holds that value.
            assertEquals("[" + names[3] + "]", RelationshipTest.names(dir.resolveExpression(city + " == 'O\\'Brien'")).toString());
        } finally {
            for (OmsMember m : made)
                m.delete();   // the other test counts the directory's members
        }
        dir.delete();
        s.disconnect();
    }
}
