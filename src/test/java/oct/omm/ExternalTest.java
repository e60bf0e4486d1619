/*
 * Tests organizations whose member keys and attribute values live in tables of a second database,
 * reached through the ExtPool connection pool, while the OMM database is reached through OmmPool.
 * Each test makes its own external tables with ext and its own attributes with att, builds an
 * organization through the client API, then creates, changes, reloads and queries members. Results
 * are checked through the client and also by querying either database directly with omm or
 * extString. Most names come from SessionTest.unique, but two tests share the fixed name
 * ExtListOrg and table extlist, so each of them first deletes any leftover organization and drops
 * the table.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.client.OmsTabLinkDef;
import oct.omm.client.OmsVirtualLink;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsPackage;
import oct.omm.server.OmsPoolManager;

/** Issue 9: external relational organizations (types 4 and 5) on tables of omm_ext. */
public class ExternalTest {

    /** Runs statements on the external database. */
    static void ext(String... sql) throws Exception {
        // Every statement runs in the given order on one pooled connection. A commit is made only
        // when the pool's connection has autocommit off; if a statement throws, the commit is
        // skipped and the connection still goes back to the pool.
        OmsPoolManager pm = OmsPoolManager.getInstance();
        Connection c = pm.getConnection("ExtPool");
        try (Statement st = c.createStatement()) {
            for (String s : sql)
                st.executeUpdate(s);
            if (!c.getAutoCommit())
                c.commit();
        } finally {
            pm.freeConnection("ExtPool", c);
        }
    }

    /** One number the query on the OMM database answers. */
    static int omm(String sql) throws Exception {
        // The first row's first column is read without checking rs.next(), so the query must yield
        // a row, as a COUNT(*) always does.
        OmsPoolManager pm = OmsPoolManager.getInstance();
        Connection c = pm.getConnection("OmmPool");
        try (Statement st = c.createStatement(); java.sql.ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        } finally {
            pm.freeConnection("OmmPool", c);
        }
    }

    /**
     * Each call makes a single-valued attribute definition with a fresh unique name and returns
     * that name, which the tests then pass to OmsAttribDef and the setters.
     */
    static String att(OmsSession s, String prefix, int type) throws Exception {
        String name = SessionTest.unique(prefix);
        new OmsAttribDef(s).create(name, type, OmsAttribDef.OMS_SINGLE);
        return name;
    }

    /** The members of org with their values of att, as name=value. */
    static String phones(OmsOrganization org, String att) throws Exception {
        // The expression om_acctname>='' is used to match every member that has an account name,
        // and att is asked for with it. A member whose value list is null is skipped, so a member
        // with no value, such as one that was unjoined, drops out of the result.
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (Object o : org.resolveExpression("(om_acctname>='')", att)) {
            OmsObject mem = (OmsObject) o;
            if (mem.getObList() != null)
                for (Object v : mem.getObList())
                    out.add(mem.getName() + "=" + ((OmsAttribVal) v).getValueString());
        }
        return out.toString();
    }

    @Test
    public void memberOfExternalOrgWithExternalAndInternalValues() throws Exception {
        OmsSession s = SessionTest.admin();
        String tab = SessionTest.unique("cust");
        ext("CREATE TABLE " + tab + " (id VARCHAR(32) PRIMARY KEY, city VARCHAR(64))");
        String city = att(s, "xCity", OmsAttribDef.OMS_STRING);
        String note = att(s, "xNote", OmsAttribDef.OMS_STRING);
        String orgName = SessionTest.unique("ext5");
        OmsOrganization org = new OmsOrganization(s);
        // Type 5 with table tab keyed on column id; key type 3 goes with a VARCHAR key column
        // here, while key type 1 goes with INT key columns elsewhere in this file.
        org.createExt(orgName, 5, "customers", "ExtPool", tab, "id", 3, null);
        // city is read from and written to the city column of tab, while note, added with 0 and no
        // table, is kept on the OMM side.
        org.addExtAttribute(new OmsAttribDef(s, city), false, "ExtPool", tab, "city");
        org.addAttribute(new OmsAttribDef(s, note), 0, null, false);
        // The organization is fetched again by name so the object sees the attributes added above.
        org = new OmsOrganization(s, orgName);

        // request 30 (OmsMember.create only keeps a non-native member on the client)
        OmsPackage create = new OmsPackage(OmsObject.OMS_CREATE_MEM);
        // The fields are the organization name, the member name and an empty string, sent in that
        // order as the request's payload.
        create.insert(orgName);
        create.insert("c0");
        create.insert("");
        s.m_comm.sendAndReceiveWithThis(create);
        // The external row made by the request has no city, so reading city gives null.
        assertNull(new OmsMember(s, org, "c0").getStringValue(city));

        OmsMember m = new OmsMember(s);
        // In each group of sets the flag is false on all but the last call; the values are read
        // back only after that final call with true.
        m.create(org, "c1", null);
        m.setStringAttrib(city, "Lyon", false);
        m.setStringAttrib(note, "vip", true);

        // A fresh organization and member are loaded, so the values come from the stores and not
        // from the object that set them.
        OmsMember back = new OmsMember(s, new OmsOrganization(s, orgName), "c1");
        assertEquals("Lyon", back.getStringValue(city));
        assertEquals("vip", back.getStringValue(note));

        // Both stores are changed again: city is updated in the external row and note on the OMM
        // side.
        back.setStringAttrib(city, "Nice", false);
        back.setStringAttrib(note, "gold", true);
        back = new OmsMember(s, new OmsOrganization(s, orgName), "c1");
        assertEquals("Nice", back.getStringValue(city));
        assertEquals("gold", back.getStringValue(note));
        // Only c1 has note set to gold; c0 has no note, so the count is 1.
        assertEquals(1, org.resolveExpression("(" + note + "='gold')").size());
        org.delete();
        ext("DROP TABLE " + tab);
        s.disconnect();
    }

    @Test
    public void userOrgMemberLogsInWithExternalPasswordAndKeepsRawValue() throws Exception {
        OmsSession s = SessionTest.admin();
        String tab = SessionTest.unique("acct");
        ext("CREATE TABLE " + tab + " (login VARCHAR(32) PRIMARY KEY, pwd VARCHAR(32), photo BLOB)",
            "INSERT INTO " + tab + " VALUES ('ann', 'Pw9', x'010203')");
        String photo = att(s, "xPhoto", OmsAttribDef.OMS_RAW);
        String orgName = SessionTest.unique("ext4");
        // Type 4 with key column login and password column pwd; the row for ann already exists, so
        // no member is created through the API.
        new OmsOrganization(s).createExt(orgName, 4, null, "ExtPool", tab, "login", 3, "pwd");
        new OmsOrganization(s, orgName).addExtAttribute(new OmsAttribDef(s, photo), false, "ExtPool", tab, "photo");

        OmsOrganization org = new OmsOrganization(s, orgName);
        OmsMember ann = new OmsMember(s, org, "ann", "Pw9");
        // Loading with the password checks it against the pwd column, and the BLOB x'010203' comes
        // back as the bytes 1, 2, 3.
        assertArrayEquals(new byte[] {1, 2, 3}, new OmsMember(s, org, "ann", "Pw9").getRaw(photo));

        OmsSession as = new OmsSession();
        // A session can log in as a member of the external organization, and the user name it
        // reports is the key value.
        as.connect("OmmPool", orgName, "ann", "Pw9");
        assertEquals("ann", as.getOmsUser().getUserName());
        as.disconnect();
        // A password that differs from the pwd column must fail with OmsAuthException; any other
        // outcome fails the test.
        try {
            new OmsSession().connect("OmmPool", orgName, "ann", "nope");
            fail("wrong external password accepted");
        } catch (OmsAuthException expected) {
        }
        org.delete();
        ext("DROP TABLE " + tab);
        s.disconnect();
    }

    @Test
    public void internalMemberJoinsExternalKey() throws Exception {
        OmsSession s = SessionTest.admin();
        String tab = SessionTest.unique("crm");
        ext("CREATE TABLE " + tab + " (cno INT PRIMARY KEY, phone VARCHAR(32))",
            "INSERT INTO " + tab + " VALUES (7, '555-7'), (8, '555-8'), (9, '555-9')");
        String phone = att(s, "xPhone", OmsAttribDef.OMS_STRING);
        String orgName = SessionTest.unique("int");
        OmsOrganization org = new OmsOrganization(s);
        org.create(orgName, 0);
        // The internal type-0 organization gets a join key: column cno of tab, with key type 1 for
        // the INT column, so members can draw values from that table.
        org.allowExternalAttribute("ExtPool", tab, "cno", 1);
        org.addExtAttribute(new OmsAttribDef(s, phone), false, "ExtPool", tab, "phone");
        org = new OmsOrganization(s, orgName);
        OmsMember m = new OmsMember(s);
        m.create(org, "joe", "pw");
        OmsMember kim = new OmsMember(s);
        kim.create(org, "kim", "pw");
        // kim is joined to key 8 before joe is joined, yet the expected listings follow the keys
        // and not the order of joining.
        org.join(kim, "8");

        org.join(m, "7");
        // joe (7) lists before kim (8).
        assertEquals("[joe=555-7, kim=555-8]", phones(org, phone));
        // After rejoin moves joe to key 9, kim (8) lists first, and joe's phone becomes 555-9.
        org.rejoin(m, "9");
        assertEquals("[kim=555-8, joe=555-9]", phones(org, phone));
        // With joe unjoined his phone value is gone, so phones leaves him out.
        org.unjoin(m);
        assertEquals("[kim=555-8]", phones(org, phone));
        org.delete();
        ext("DROP TABLE " + tab);
        s.disconnect();
    }

    /** Issue 29: the raw value of a native member joined by a key that holds a quote. */
    @Test
    public void internalMemberReadsExternalRawByQuotedKey() throws Exception {
        OmsSession s = SessionTest.admin();
        String tab = SessionTest.unique("crmq");
        ext("CREATE TABLE " + tab + " (ckey VARCHAR(32) PRIMARY KEY, photo BLOB)",
            "INSERT INTO " + tab + " VALUES ('O''Hara', x'0304')");
        String photo = att(s, "xPhoto", OmsAttribDef.OMS_RAW);
        String orgName = SessionTest.unique("intq");
        OmsOrganization org = new OmsOrganization(s);
        org.create(orgName, 0);
        org.allowExternalAttribute("ExtPool", tab, "ckey", 3);
        org.addExtAttribute(new OmsAttribDef(s, photo), false, "ExtPool", tab, "photo");
        org = new OmsOrganization(s, orgName);
        OmsMember m = new OmsMember(s);
        m.create(org, "hara", "pw");
        // The key passed to join holds a single quote, while the SQL insert above doubled it; the
        // read must match the stored O'Hara.
        org.join(m, "O'Hara");
        assertArrayEquals(new byte[] {3, 4}, new OmsMember(s, org, "hara").getRaw(photo));
        org.delete();
        ext("DROP TABLE " + tab);
        s.disconnect();
    }

    @Test
    public void multiKeyOrgWithLinkedTableListsAndDeletes() throws Exception {
        OmsSession s = SessionTest.admin();
        String main = SessionTest.unique("ord"), info = SessionTest.unique("oinf");
        ext("CREATE TABLE " + main + " (region VARCHAR(8), num INT, ref INT, PRIMARY KEY (region, num))",
            "CREATE TABLE " + info + " (ono INT PRIMARY KEY, status VARCHAR(16))",
            "INSERT INTO " + main + " VALUES ('US', 2, 2)", "INSERT INTO " + info + " VALUES (2, 'closed')");
        String status = att(s, "xStatus", OmsAttribDef.OMS_STRING);
        String ref = att(s, "xRef", OmsAttribDef.OMS_INT);
        String orgName = SessionTest.unique("mk");
        OmsOrganization org = new OmsOrganization(s);
        // Two key columns, region and num, with key types 3 and 1 for the VARCHAR and INT columns;
        // the returned id is used later to find the organization's tables.
        int orgId = org.createExt(orgName, 5, null, "ExtPool", main, Arrays.asList("region", "num"),
                                  Arrays.asList(3, 1), null);
        // Each link entry is table:column, so this pairs main.ref with info.ono; the call must
        // report success.
        assertTrue(org.defineExtTableLinks(info, Arrays.asList(main + ":ref", info + ":ono")));
        // The stored link is read back to check that side A is the main table's ref and side B is
        // info's ono.
        OmsTabLinkDef link = (OmsTabLinkDef) org.getTabLinkDefList(info).get(0);
        assertEquals(main + ".ref=" + info + ".ono",
                     link.getTabA() + "." + link.getColA() + "=" + link.getTabB() + "." + link.getColB());
        org.addExtAttribute(new OmsAttribDef(s, ref), false, "ExtPool", main, "ref");
        org.addExtAttribute(new OmsAttribDef(s, status), false, "ExtPool", info, "status");
        org = new OmsOrganization(s, orgName);

        OmsMember m = new OmsMember(s);
        // The member name carries one value per key column, separated by a slash, in the order
        // region then num.
        m.create(org, "EU/1", null);
        // ref 1 goes into the main row, and status is then written to the info row whose ono
        // matches that ref.
        m.setIntAttrib(ref, 1, false);
        m.setStringAttrib(status, "open", true);
        assertEquals("open", new OmsMember(s, org, "EU/1").getStringValue(status));
        // Only EU/1 is open; the US/2 row inserted above links to a closed status and does not
        // match.
        OmsObList open = org.resolveExpression("(" + status + "='open')");
        assertEquals(1, open.size());
        assertEquals("EU/1", ((OmsObject) open.get(0)).getName());

        // Deleting a member of this organization must throw an OmsException whose message says it
        // is not supported yet; the member is left in place.
        try {
            m.delete();
            fail("external member deleted");
        } catch (OmsException expected) {
            assertTrue(expected.getMessage().contains("not supported yet"));
        }
        org.delete();
        // In the LIKE pattern the Java \\ becomes a single backslash, which escapes the last
        // underscore. For an id of 42 the pattern om_x%\_42 matches om_x…_42, and no such table
        // may remain in schema omm after the delete.
        assertEquals(0, omm("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='omm'"
                            + " AND table_name LIKE 'om_x%\\_" + orgId + "'"));
        ext("DROP TABLE " + main, "DROP TABLE " + info);
        s.disconnect();
    }

    /** The names of the objects in list, in order. */
    static String names(OmsObList list) {
        // The list is expected to hold only OmsObject elements; the names keep the list's order.
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (Object o : list)
            out.add(((OmsObject) o).getName());
        return out.toString();
    }

    @Test
    public void mappedOrgListsMembersByPage() throws Exception {
        OmsSession s = SessionTest.admin();
        String orgName = "ExtListOrg"; // REL_TABLE_1 of the test settings maps it to omm_ext.extlist;id
        // A leftover organization from an earlier run is deleted, and the OmsException raised when
        // none exists is ignored.
        try {
            new OmsOrganization(s, orgName).delete();
        } catch (OmsException notThere) {
        }
        ext("DROP TABLE IF EXISTS extlist",
            "CREATE TABLE extlist (id VARCHAR(32) PRIMARY KEY, city VARCHAR(64), photo BLOB)",
            "INSERT INTO extlist VALUES ('a1', 'Lyon', x'0102'), ('a2', 'Nice', NULL), ('a3', 'Pau', NULL)");
        String city = att(s, "xCity", OmsAttribDef.OMS_STRING);
        String photo = att(s, "xPhoto", OmsAttribDef.OMS_RAW);
        OmsOrganization org = new OmsOrganization(s);
        org.createExt(orgName, 5, null, "ExtPool", "extlist", "id", 3, null);
        // The attribute is mapped to column city of omm_ext.extlist through addAttribute with 1,
        // not through addExtAttribute.
        org.addAttribute(new OmsAttribDef(s, city), 1, "omm_ext.extlist", false, "city");
        org.addAttribute(new OmsAttribDef(s, photo), 1, "omm_ext.extlist", false, "photo");
        org = new OmsOrganization(s, orgName);

        // Pages of two by the last name seen: from "" the first page is a1, a2. From a2 with the
        // third flag false the page starts after a2 and holds only a3, and from a3 nothing is
        // left.
        assertEquals("[a1, a2]", names(org.getMemberNames("", 2, true, true)));
        assertEquals("[a3]", names(org.getMemberNames("a2", 2, false, true)));
        assertEquals("[]", names(org.getMemberNames("a3", 2, false, true)));
        OmsObject from = new OmsObject();
        from.setName("");
        // getMembers pages the same way as getMemberNames but returns members with their values
        // loaded.
        OmsObList page = org.getMembers(from, 2, true, true);
        assertEquals("[a1, a2]", names(page));
        assertEquals("Nice", ((OmsMember) page.get(1)).getStringValue(city));
        // request 37 over the map: the raw value of a1 lands in a file under IMAGE_DIR
        String file = ((OmsMember) page.get(0)).getImage(photo);
        // getImage returns a file name relative to IMAGE_DIR in the omm bundle, and the file holds
        // the BLOB bytes 1, 2.
        assertArrayEquals(new byte[] {1, 2}, java.nio.file.Files.readAllBytes(
            new java.io.File(java.util.ResourceBundle.getBundle("omm").getString("IMAGE_DIR"), file).toPath()));
        from.setName("a2");
        page = org.getMembers(from, 2, false, true);
        assertEquals("[a3]", names(page));
        assertEquals("Pau", ((OmsMember) page.get(0)).getStringValue(city));
        from.setName("a3");
        assertEquals(0, org.getMembers(from, 2, false, true).size());
        // issue 29: requests 38 and 37 for a member whose name holds a quote
        ext("INSERT INTO extlist VALUES ('O''Hara', 'Cork', NULL)");
        // The row is inserted directly, so the member is loaded from the table by a name that
        // holds a quote.
        OmsMember oh = new OmsMember(s, org, "O'Hara");
        // a1's photo file is stored as O'Hara's photo, then read back through getImage; both reads
        // must give the bytes 1, 2.
        oh.setImage(photo, new java.io.File(java.util.ResourceBundle.getBundle("omm").getString("IMAGE_DIR"), file).getPath());
        assertArrayEquals(new byte[] {1, 2}, java.nio.file.Files.readAllBytes(new java.io.File(
            java.util.ResourceBundle.getBundle("omm").getString("IMAGE_DIR"), oh.getImage(photo)).toPath()));
        org.delete();
        ext("DROP TABLE extlist");
        s.disconnect();
    }

    /** Issue 18: backward pages in key order, pages beside other attributes, and the om_extdef rows go with the org. */
    @Test
    public void mappedOrgPagesBackwardBesideOtherAttributesAndDeletes() throws Exception {
        OmsSession s = SessionTest.admin();
        // The leftover is cleared first, as in the test above, since this test uses the same fixed
        // name.
        try {
            new OmsOrganization(s, "ExtListOrg").delete();
        } catch (OmsException notThere) {
        }
        ext("DROP TABLE IF EXISTS extlist", "CREATE TABLE extlist (id VARCHAR(32) PRIMARY KEY, city VARCHAR(64), n INT)",
            "INSERT INTO extlist VALUES ('vDc1', 'Lyon', 10), ('vDc2', 'Nice', 20), ('vDc3', 'Pau', 30),"
            + " ('vDc4', 'Metz', 40), ('vDc5', 'Brest', 50)");
        String city = att(s, "xCity", OmsAttribDef.OMS_STRING), note = att(s, "xNote", OmsAttribDef.OMS_STRING);
        String n = att(s, "xN", OmsAttribDef.OMS_INT);
        OmsOrganization org = new OmsOrganization(s);
        int orgId = org.createExt("ExtListOrg", 5, null, "ExtPool", "extlist", "id", 3, null);
        org.addAttribute(new OmsAttribDef(s, city), 1, "omm_ext.extlist", false, "city");
        // The three attributes take three routes: city is mapped through addAttribute with 1, note
        // is internal, and n goes through addExtAttribute.
        org.addAttribute(new OmsAttribDef(s, note), 0, null, false);
        org.addExtAttribute(new OmsAttribDef(s, n), false, "ExtPool", "extlist", "n");
        org = new OmsOrganization(s, "ExtListOrg");

        // With the last flag false the page runs backward from vDc4 and takes the two keys before
        // it, vDc3 and vDc2, but returns them in ascending order: vDc2, vDc3.
        assertEquals("[vDc2, vDc3]", names(org.getMemberNames("vDc4", 2, false, false)));
        OmsObject from = new OmsObject();
        from.setName("vDc4");
        OmsObList page = org.getMembers(from, 2, false, false);
        assertEquals("[vDc2, vDc3]", names(page));
        // The second member of the backward page is vDc3, whose city is Pau.
        assertEquals("Pau", ((OmsMember) page.get(1)).getStringValue(city));
        // The query must find a row with extern=2 for this organization; its externname is kept so
        // the om_extdef rows can be checked after the delete.
        int extName = omm("SELECT externname FROM om_orgattrib WHERE orgid=" + orgId + " AND extern=2");
        org.delete();
        // The delete must have removed every om_extdef row with that external name.
        assertEquals(0, omm("SELECT COUNT(*) FROM om_extdef WHERE externname='" + extName + "'"));
        ext("DROP TABLE extlist");
        s.disconnect();
    }
    /** Issue 35: an external org whose main table links to two tables, one link each. */
    static OmsOrganization linkedOrg(OmsSession s, String[] tabs, String[] atts) throws Exception {
        // The caller's arrays must hold at least three slots; they are filled with the main table
        // and two linked tables, then with the attributes that live in them.
        tabs[0] = SessionTest.unique("lm");
        tabs[1] = SessionTest.unique("la");
        tabs[2] = SessionTest.unique("lb");
        ext("CREATE TABLE " + tabs[0] + " (id VARCHAR(32) PRIMARY KEY, ref INT)",
            "CREATE TABLE " + tabs[1] + " (ono INT PRIMARY KEY, status VARCHAR(16))",
            "CREATE TABLE " + tabs[2] + " (ono INT PRIMARY KEY, color VARCHAR(16))");
        atts[0] = att(s, "xRef", OmsAttribDef.OMS_INT);
        atts[1] = att(s, "xStatus", OmsAttribDef.OMS_STRING);
        atts[2] = att(s, "xColor", OmsAttribDef.OMS_STRING);
        String orgName = SessionTest.unique("lk");
        OmsOrganization org = new OmsOrganization(s);
        org.createExt(orgName, 5, null, "ExtPool", tabs[0], "id", 3, null);
        // Both linked tables are joined to the main table the same way, main.ref to their ono
        // column, one link each.
        org.defineExtTableLinks(tabs[1], Arrays.asList(tabs[0] + ":ref", tabs[1] + ":ono"));
        org.defineExtTableLinks(tabs[2], Arrays.asList(tabs[0] + ":ref", tabs[2] + ":ono"));
        // Attribute i lives in table i: ref in the main table, status in the first linked table,
        // color in the second.
        for (int i = 0; i < 3; i++)
            org.addExtAttribute(new OmsAttribDef(s, atts[i]), false, "ExtPool", tabs[i], i == 0 ? "ref" : i == 1 ? "status" : "color");
        // The organization is returned fetched again by name, with its tables still empty.
        return new OmsOrganization(s, orgName);
    }

    @Test
    public void newMemberFillsEveryLinkedTable() throws Exception {
        OmsSession s = SessionTest.admin();
        String[] tabs = new String[3], atts = new String[3];
        OmsOrganization org = linkedOrg(s, tabs, atts);
        OmsMember m = new OmsMember(s);
        // With ref 5, status and color, the final set with true must also fill the row with ono 5
        // in each linked table, as the read-back checks.
        m.create(org, "k1", null);
        m.setIntAttrib(atts[0], 5, false);
        m.setStringAttrib(atts[1], "open", false);
        m.setStringAttrib(atts[2], "red", true);
        OmsMember back = new OmsMember(s, org, "k1");
        assertEquals(Arrays.asList("open", "red"), Arrays.asList(back.getStringValue(atts[1]), back.getStringValue(atts[2])));
        OmsMember again = new OmsMember(s);
        // A second member with the same key k1 is accepted on the client; the insert is refused
        // only when the set with true reaches the main table, which already holds k1.
        again.create(org, "k1", null);
        try {
            again.setIntAttrib(atts[0], 6, true);
            fail("a member key was inserted twice");
        } catch (OmsDupException expected) {
        }
        org.delete();
        ext("DROP TABLE " + tabs[0], "DROP TABLE " + tabs[1], "DROP TABLE " + tabs[2]);
        s.disconnect();
    }
    /** The values of att of the members of org that match expr (request 63), as key=value. */
    static String values(OmsSession s, OmsOrganization org, String expr, String att) throws Exception {
        // The request carries, in this order, the expression, a scope list holding the
        // organization and the attribute name.
        OmsPackage req = new OmsPackage(OmsObject.OMS_RESOLVE_ROLEGETA);
        req.insert(expr);
        OmsObList scope = new OmsObList(108);
        scope.addElement(org);
        req.insert(scope);
        req.insert(att);
        OmsPackage reply = s.m_comm.sendAndReceiveWithThis(req);
        // The reply's first object is read and dropped so that the next one read is the list of
        // values.
        reply.getObject();
        java.util.List<String> out = new java.util.ArrayList<String>();
        // Each value names its member, which gives output such as [k1=open, k2=shut].
        for (Object v : (OmsObList) reply.getObject())
            out.add(((OmsAttribVal) v).getMemName() + "=" + ((OmsAttribVal) v).getValueString());
        return out.toString();
    }

    @Test
    public void valuesComeFromTheLinkedTableRowOfEachMember() throws Exception {
        OmsSession s = SessionTest.admin();
        String[] tabs = new String[3], atts = new String[3];
        OmsOrganization org = linkedOrg(s, tabs, atts);
        // The rows are inserted directly: k1 has ref 1, linked to open, and k2 has ref 2, linked
        // to shut.
        ext("INSERT INTO " + tabs[0] + " VALUES ('k1', 1), ('k2', 2)", "INSERT INTO " + tabs[1] + " VALUES (1, 'open'), (2, 'shut')");
        assertEquals("[k1=open, k2=shut]", values(s, org, "(" + atts[0] + ">0)", atts[1]));
        String link = SessionTest.unique("xl"), home = SessionTest.unique("xh");
        // The virtual link matches the members of org whose ref is positive, that is, k1 and k2.
        new OmsVirtualLink(s).create(link, "(" + atts[0] + ">0)", RelationshipTest.scope(org));
        new OmsOrganization(s).create(home, 0);
        OmsMember root = new OmsMember(s);
        root.create(new OmsOrganization(s, home), "root", "pw");
        root = new OmsMember(s, new OmsOrganization(s, home), "root");
        // Resolving every link from root returns root first, then the linked members k1 and k2.
        OmsObList all = OmsVirtualLink.resolveLinkAll(root, RelationshipTest.scope(new OmsVirtualLink(s, link)));
        assertEquals("[root, k1, k2]", names(all));
        // size must throw OmsException. If it returns a count, fail raises an AssertionError that
        // the handler does not catch, and the message shows the count.
        try {
            fail("a count the OMM database cannot make came back as " + org.size("(" + atts[0] + ">0)"));
        } catch (OmsException shown) {
        }
        org.delete();
        ext("DROP TABLE " + tabs[0], "DROP TABLE " + tabs[1], "DROP TABLE " + tabs[2]);
        s.disconnect();
    }
    @Test
    public void valuesOfMoreThanFiveHundredMembers() throws Exception {
        OmsSession s = SessionTest.admin();
        String[] tabs = new String[3], atts = new String[3];
        OmsOrganization org = linkedOrg(s, tabs, atts);
        // The MariaDB sequence table seq_1_to_501 gives one row per number from 1 to 501, so 501
        // main rows with keys k1 to k501 are inserted.
        ext("INSERT INTO " + tabs[0] + " SELECT CONCAT('k', seq), seq FROM seq_1_to_501");
        // ref values are integers, so commas only separate entries, and splitting gives exactly
        // one part per member.
        assertEquals(501, values(s, org, "(" + atts[0] + ">0)", atts[0]).split(",").length);
        org.delete();
        ext("DROP TABLE " + tabs[0], "DROP TABLE " + tabs[1], "DROP TABLE " + tabs[2]);
        s.disconnect();
    }

    /** One string the query on the external database answers. */
    static String extString(String sql) throws Exception {
        OmsPoolManager pm = OmsPoolManager.getInstance();
        Connection c = pm.getConnection("ExtPool");
        try (Statement st = c.createStatement(); java.sql.ResultSet rs = st.executeQuery(sql)) {
            // Returns the first column of the first row, or null when the query yields no row.
            return rs.next() ? rs.getString(1) : null;
        } finally {
            pm.freeConnection("ExtPool", c);
        }
    }

    /** Issue 29: a type-5 org keeps its password column and checks it at login; quotes in names and
        values; an internal date sent without a value; a numeric key refuses a name that is no number. */
    @Test
    public void passwordColumnLoginQuotesAndEmptyDate() throws Exception {
        OmsSession s = SessionTest.admin();
        String tab = SessionTest.unique("pal"), num = SessionTest.unique("pnum");
        ext("CREATE TABLE " + tab + " (id VARCHAR(32) PRIMARY KEY, pwd VARCHAR(32), city VARCHAR(64))",
            "CREATE TABLE " + num + " (id INT PRIMARY KEY, pwd VARCHAR(32))", "INSERT INTO " + num + " VALUES (7, 'Pw7')");
        String city = att(s, "qCity", OmsAttribDef.OMS_STRING), note = att(s, "qNote", OmsAttribDef.OMS_STRING);
        String day = att(s, "qDay", OmsAttribDef.OMS_DATE);
        String orgName = SessionTest.unique("O'Pal"), numOrg = SessionTest.unique("pnum");
        OmsOrganization org = new OmsOrganization(s);
        // The id is needed both to set the password column and to address the set-value request
        // below.
        int orgId = org.createExt(orgName, 5, null, "ExtPool", tab, "id", 3, null);
        // the API leaves a type-5 org without a password column; give it one the way a row may hold it
        OmsPoolManager pm = OmsPoolManager.getInstance();
        Connection c = pm.getConnection("OmmPool");
        try (Statement st = c.createStatement()) {
            // Names the pwd column as the organization's password column directly in om_extorg; it
            // is committed only when autocommit is off.
            st.executeUpdate("UPDATE om_extorg SET mpasscol='pwd' WHERE orgid=" + orgId);
            if (!c.getAutoCommit())
                c.commit();
        } finally {
            pm.freeConnection("OmmPool", c);
        }
        org.addExtAttribute(new OmsAttribDef(s, city), false, "ExtPool", tab, "city");
        org.addAttribute(new OmsAttribDef(s, note), 0, null, false);
        org.addAttribute(new OmsAttribDef(s, day), 0, null, false);
        org = new OmsOrganization(s, orgName);

        // The create request's third field, Pw1, is expected to land in the pwd column of the new
        // row.
        OmsPackage create = new OmsPackage(OmsObject.OMS_CREATE_MEM);
        create.insert(orgName);
        create.insert("p1");
        create.insert("Pw1");
        s.m_comm.sendAndReceiveWithThis(create);
        assertEquals("Pw1", extString("SELECT pwd FROM " + tab + " WHERE id='p1'"));
        // Login is now checked against the pwd column, so a wrong password must throw.
        try {
            new OmsSession().connect("OmmPool", orgName, "p1", "wrong");
            fail("a type-5 member logged in with a wrong password");
        } catch (OmsException expected) {
        }

        OmsMember m = new OmsMember(s);
        // Quotes appear in the key, in an external value (city) and in an internal value (note).
        m.create(org, "O'Brien", null);
        m.setStringAttrib(city, "L'Aquila", false);
        m.setStringAttrib(note, "it's", true);
        OmsMember back = new OmsMember(s, new OmsOrganization(s, orgName), "O'Brien");
        assertEquals("L'Aquila", back.getStringValue(city));
        assertEquals("it's", back.getStringValue(note));
        // A value that ends in a quote is written back with true and read through a fresh load.
        back.setStringAttrib(city, "Aix'", true);
        assertEquals("Aix'", new OmsMember(s, org, "O'Brien").getStringValue(city));

        // The list holds one value that carries only the day attribute's id and no value, so the
        // date is sent empty.
        OmsObList noDay = new OmsObList(104);
        OmsAttribVal empty = new OmsAttribVal();
        empty.setId(new OmsAttribDef(s, day).getId());
        noDay.addElement(empty);
        // The request fields are sent in this order: the organization id, 0, the key d1, the value
        // list, 1 and an empty string.
        OmsPackage set = new OmsPackage(OmsObject.OMS_SET_EXTATTVALUE);
        set.insert(orgId);
        set.insert(0);
        set.insert("d1");
        set.insert(noDay);
        set.insert(1);
        set.insert("");
        s.m_comm.sendAndReceiveWithThis(set);
        // The request must still create the row d1, even though the date arrived without a value.
        assertEquals("d1", extString("SELECT id FROM " + tab + " WHERE id='d1'"));

        // A type-4 organization on the INT key column id, with key type 1 and password column pwd.
        new OmsOrganization(s).createExt(numOrg, 4, null, "ExtPool", num, "id", 1, "pwd");
        OmsSession seven = new OmsSession();
        // The name 7 parses as a number and matches row 7 with Pw7, so the login succeeds.
        seven.connect("OmmPool", numOrg, "7", "Pw7");
        seven.disconnect();
        // O'Brien is no number, so the login with the same password must fail with
        // OmsAuthException.
        try {
            new OmsSession().connect("OmmPool", numOrg, "O'Brien", "Pw7");
            fail("a name that is no number logged in");
        } catch (OmsAuthException expected) {
        }
        new OmsOrganization(s, numOrg).delete();
        org.delete();
        ext("DROP TABLE " + tab, "DROP TABLE " + num);
        s.disconnect();
    }
}
