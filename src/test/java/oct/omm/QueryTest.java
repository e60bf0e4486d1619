/*
 * Integration tests for listing, counting and querying members of organizations. A shared fixture
 * builds one organization with five members m0 to m4 carrying int, float, string and date values,
 * and most tests read it through org, which loads it again each time. Expected results are written
 * as space-joined member names from names, most of them highest id first. The sql helper writes
 * context and value-set rows straight to the pool's database for the tests that need them.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.server.OmsPoolManager;

/** Issue 4: listing and querying members. */
public class QueryTest {

    /**
     * Shared by all tests and filled once by fixture.
     */
    static OmsSession s;
    static String org, iAtt, fAtt, sAtt, dAtt;
    /**
     * ids[i] is the id of member mi, in creation order.
     */
    static int[] ids = new int[5];
    /**
     * Integer division then multiplication drops any milliseconds; for this literal the value
     * stays the same.
     */
    static final Date DAY = new Date(1700000000000L / 1000 * 1000);

    /** Members m0..m4: int 10*i, float i+0.5, string "c"+(i%2), date DAY on m1 only. */
    @BeforeClass
    public static void fixture() throws Exception {
        s = SessionTest.admin();
        iAtt = SessionTest.unique("qI");
        fAtt = SessionTest.unique("qF");
        sAtt = SessionTest.unique("qS");
        dAtt = SessionTest.unique("qD");
        new OmsAttribDef(s).create(iAtt, OmsAttribDef.OMS_INT, OmsAttribDef.OMS_SINGLE);
        new OmsAttribDef(s).create(fAtt, OmsAttribDef.OMS_FLOAT, OmsAttribDef.OMS_SINGLE);
        new OmsAttribDef(s).create(sAtt, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        new OmsAttribDef(s).create(dAtt, OmsAttribDef.OMS_DATE, OmsAttribDef.OMS_SINGLE);
        org = SessionTest.unique("query");
        new OmsOrganization(s).create(org, 0);
        OmsOrganization o = new OmsOrganization(s, org);
        for (String a : new String[] { iAtt, fAtt, sAtt, dAtt })
            o.addAttribute(new OmsAttribDef(s, a), 0, null, false);
        o = new OmsOrganization(s, org);
        // Values per member i: int 0, 10, 20, 30, 40; float 0.5 to 4.5; string c0 for even i and
        // c1 for odd i.
        for (int i = 0; i < 5; i++) {
            OmsMember m = new OmsMember(s);
            ids[i] = m.create(o, "m" + i, "pw");
            m = new OmsMember(s, o, "m" + i);
            m.setIntAttrib(iAtt, 10 * i, true);
            m.setFloatAttrib(fAtt, i + 0.5, true);
            m.setStringAttrib(sAtt, "c" + (i % 2), true);
            // Only m1 gets a date, so a null test on dAtt matches the other four.
            if (i == 1)
                m.setDateAttrib(dAtt, DAY, true);
        }
    }

    /**
     * Loaded anew on each call, so each test sees the organization's current attributes.
     */
    static OmsOrganization org() throws Exception {
        return new OmsOrganization(s, org);
    }

    /** Rows no client call writes (contexts have no session-bound client yet, value sets no writer). */
    static void sql(String update) throws Exception {
        // The connection is borrowed from the pool and must go back to it.
        Connection con = OmsPoolManager.getInstance().getConnection("OmmPool");
        // The statement closes on its own and the finally returns the connection even when the
        // update fails.
        try (Statement st = con.createStatement()) {
            st.executeUpdate(update);
        } finally {
            OmsPoolManager.getInstance().freeConnection("OmmPool", con);
        }
    }

    static String names(OmsObList l) {
        StringBuilder b = new StringBuilder();
        for (Object o : l)
            b.append(((OmsObject) o).getName()).append(' ');
        // Names joined by single spaces; an empty list gives "".
        return b.toString().trim();
    }

    @Test
    public void pagesOfMembers() throws Exception {
        OmsOrganization o = org();
        // First page of three in name order.
        assertEquals("m0 m1 m2", names(o.getMemberNames(3)));
        // Names after m2, which itself is left out.
        assertEquals("m3 m4", names(o.getMemberNames("m2", 3, false, true)));
        OmsObject start = new OmsObject();
        start.setId(ids[3]);
        start.setName("m3");
        // Starting from an object with id and name of m3; this page includes m3 itself.
        OmsObList page = o.getMembers(start, 3, true, true);
        assertEquals("m3 m4", names(page));
        // Members on this page carry their values: page.get(1) is m4 with 40.
        assertEquals(40, ((OmsMember) page.get(1)).getIntValue(iAtt));
        OmsObList want = new OmsObList();
        for (int i : new int[] { 1, 4 }) {
            OmsObject w = new OmsObject();
            w.setId(ids[i]);
            want.add(w);
        }
        // Only the ids of the objects are set; m1 and m4 come back with values: m1's date, and c0
        // for m4 because 4 is even.
        OmsObList multi = o.getMultiMembers(want);
        assertEquals("m1 m4", names(multi));
        assertEquals(DAY, ((OmsMember) multi.get(0)).getDateValue(dAtt));
        assertEquals("c0", ((OmsMember) multi.get(1)).getStringValue(sAtt));

        String emptyName = SessionTest.unique("qempty");
        new OmsOrganization(s).create(emptyName, 0);
        OmsOrganization empty = new OmsOrganization(s, emptyName);
        // An empty organization gives empty lists for names, pages and a lookup by an object with
        // no id.
        assertEquals(0, empty.getMemberNames(3).size());
        assertEquals(0, empty.getMembers(new OmsObject(), 3, true, true).size());
        OmsObList none = new OmsObList();
        none.add(new OmsObject());
        assertEquals(0, empty.getMultiMembers(none).size());
    }

    @Test
    public void counts() throws Exception {
        OmsOrganization o = org();
        assertEquals(5, o.size());
        // Ints above 20 are 30 and 40, so 2.
        assertEquals(2, o.size(iAtt + " > 20"));
        // m3 alone is above 10 with c1; m1 has c1 but only 10.
        assertEquals(1, o.size(iAtt + " > 10 && " + sAtt + " == 'c1'"));
        // a member with two string values is still counted once
        String tag = SessionTest.unique("qTag");
        // A second string attribute gives m0 two string values, c0 and "t".
        new OmsAttribDef(s).create(tag, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        o.addAttribute(new OmsAttribDef(s, tag), 0, null, false);
        new OmsMember(s, org(), "m0").setStringAttrib(tag, "t", true);
        // The OR matches m0, m2 and m4; m0 has two string values but is counted once, so 3.
        assertEquals(3, o.size("(" + iAtt + " == 0 || " + sAtt + " == 'c0')"));
    }

    @Test
    public void expressions() throws Exception {
        OmsOrganization o = org();
        // Each operator and its alternate spelling must agree; the last case drops m1, the one
        // member with a date.
        String[][] cases = { // expression, matching members (highest id first)
            { iAtt + " = 30", "m3" }, { iAtt + " == 30", "m3" },
            { iAtt + " != 30", "m4 m2 m1 m0" }, { iAtt + " <> 30", "m4 m2 m1 m0" },
            { iAtt + " > 20", "m4 m3" }, { iAtt + " < 20", "m1 m0" },
            { iAtt + " >= 20", "m4 m3 m2" }, { fAtt + " <= 2.5", "m2 m1 m0" },
            { sAtt + " ~= 'c%'", "m4 m3 m2 m1 m0" },
            { iAtt + " > 10 && " + sAtt + " == 'c1'", "m3" },
            { "(" + iAtt + " == 0 || " + iAtt + " == 40)", "m4 m0" },
            { "om_acctname == 'm2'", "m2" }, { "om_id == " + ids[4], "m4" },
            { iAtt + " < 30 && " + dAtt + " == null", "m2 m0" } };
        for (String[] c : cases)
            assertEquals(c[0], c[1], names(o.resolveExpression(c[0])));
        // The limit argument caps the result: three members match but only 2 come back.
        assertEquals(2, o.resolveExpression(iAtt + " > 10", 2).size());
        // The id-only result keeps highest id first, so the first element is m4.
        OmsObList idOnly = o.resolveExpression(iAtt + " > 10", -1, true);
        assertEquals(ids[4], ((OmsObject) idOnly.get(0)).getId());

        // a context variable on the right-hand side
        String cxt = SessionTest.unique("qcxt");
        // A context row with a negative id taken from the clock and an int value of 20.
        sql("INSERT INTO om_context (cxtid, cxtname, cxttype, intval) VALUES ("
            + -(System.nanoTime() % 1000000000) + ", '" + cxt + "', 1, 20)");
        // '$$name' is replaced by the context's value, so this is iAtt == 20, which matches m2.
        assertEquals("m2", names(o.resolveExpression(iAtt + " == '$$" + cxt + "'")));

        // The values of sAtt come back attached to each member; this result is in ascending order,
        // m3 first.
        OmsObList vals = o.resolveExpression(iAtt + " >= 30", sAtt);
        assertEquals("m3 m4", names(vals));
        // m3's first attached value is its string c1.
        assertEquals("c1", ((OmsAttribVal) ((OmsObject) vals.get(0)).getObList().get(0)).getString());
        // malformed, unknown names, and owner/positional references a role has no values for
        for (String bad : new String[] { iAtt + " 30 ==", "(" + iAtt + " == 1", "nosuch == 1",
                iAtt + " == abc", iAtt + " == '$$nosuch'", iAtt + " == '$owner.x'", iAtt + " == '$0'" }) {
            // Operands in wrong order, an unclosed parenthesis, an unknown attribute, a non-number
            // for an int, an unknown context, and owner or positional references with nothing to
            // read must each fail.
            try {
                o.resolveExpression(bad);
                fail("accepted " + bad);
            } catch (OmsException expected) {
            }
        }
    }

    /** Issue 22: a null test on its own, and om_acctname / om_id after &&, resolved and counted. */
    @Test
    public void nullTestsAndMemberColumnsAfterAnd() throws Exception {
        OmsOrganization o = org();
        // Each case is checked twice, once as a list and once as a count.
        String[][] cases = { // expression, matching members (highest id first)
            { dAtt + " == null", "m4 m3 m2 m0" },
            { iAtt + " > 0 && om_acctname == 'm2'", "m2" },
            { sAtt + " == 'c1' && om_id == " + ids[3], "m3" } };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], names(o.resolveExpression(c[0])));
            // The count must equal the number of names expected.
            assertEquals(c[0], c[1].split(" ").length, o.size(c[0]));
        }
    }

    /** Issue 25: a backward page over names created out of order, and an OR over two value tables and the name. */
    @Test
    public void namesOutOfOrderAndOrOverTwoTables() throws Exception {
        String name = SessionTest.unique("qorder");
        new OmsOrganization(s).create(name, 0);
        OmsOrganization o = new OmsOrganization(s, name);
        o.addAttribute(new OmsAttribDef(s, iAtt), 0, null, false);
        o.addAttribute(new OmsAttribDef(s, sAtt), 0, null, false);
        o = new OmsOrganization(s, name);
        // Names are created out of alphabetical order, so id order differs from name order: delta,
        // alpha, golf and bravo get ids in that order.
        for (String m : new String[] { "delta", "alpha", "golf", "bravo", "echo", "charlie", "foxtrot" }) {
            new OmsMember(s).create(o, m, "pw");
            OmsMember mem = new OmsMember(s, o, m);
            mem.setIntAttrib(iAtt, m.equals("alpha") ? 1 : 0, true); // an OR over two tables joins both
            mem.setStringAttrib(sAtt, m.equals("bravo") ? "x" : "y", true);
        }
        // A backward page of two before golf in name order gives echo and foxtrot, listed
        // ascending.
        assertEquals("echo foxtrot", names(o.getMemberNames("golf", 2, false, false)));
        String[][] cases = { // expression, matching members (by name when the member table is c, else highest id first)
            { "(" + iAtt + " == 1 || " + sAtt + " == 'x' || om_acctname == 'golf')", "alpha bravo golf" },
            { "(" + iAtt + " == 1 || om_acctname == 'golf')", "golf alpha" },
            { "(" + sAtt + " == 'x' || om_acctname == 'golf')", "bravo golf" } };
        // The three-way OR lists by name; the other two list highest id first: golf after alpha,
        // bravo after golf.
        for (String[] c : cases)
            assertEquals(c[0], c[1], names(o.resolveExpression(c[0])));
    }

    @Test
    public void membersByAttrib() throws Exception {
        OmsOrganization o = org();
        // Odd members hold c1: m3 and m1, highest id first.
        assertEquals("m3 m1", names(o.getMembersByAttrib(sAtt, "c1")));
        assertEquals("m4 m3", names(o.getMembersByAttrib(iAtt, ">", 20)));
        // Only m0, at 0.5, is below 1.0.
        assertEquals("m0", names(o.getMembersByAttrib(fAtt, "<", 1.0)));
        // The date is passed as text in this pattern and matches m1 alone.
        assertEquals(1, o.getMembersByDateAttrib(dAtt,
            new java.text.SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(DAY)).size());
    }

    @Test
    public void bulkReads() throws Exception {
        OmsOrganization o = org();
        OmsObList atts = new OmsObList();
        // Attribute ids, not names, go in this list.
        atts.add(o.getAttrDefByName(iAtt).getId());
        OmsObList mems = new OmsObList();
        OmsObject m = new OmsObject();
        m.setId(ids[2]);
        mems.add(m);
        // One value per attribute and member pair: m2's int is 20.
        OmsObList v = OmsOrganization.getListOfAttrValue(s, atts, mems);
        assertEquals(20, ((OmsAttribVal) v.get(0)).getInt());
        OmsObList nm = new OmsObList();
        nm.add("m0");
        nm.add("m1");
        // Values come back in the order of the given names.
        assertEquals("[c0, c1]", o.bulkGetValueByAttr(nm, sAtt).toString());
        // One list per id in the given order, so ids[4] gives 4.5 first and ids[0] gives 0.5.
        ArrayList[] multi = o.getMultiMemberAttribute(new int[] { ids[4], ids[0] }, fAtt);
        assertEquals(4.5, (Double) multi[0].get(0), 0.0);
        assertEquals(0.5, (Double) multi[1].get(0), 0.0);

        // a parent org whose int attribute links to members of o
        String parentName = SessionTest.unique("qparent");
        // An int attribute in the parent organization holding ids of members of o.
        String link = SessionTest.unique("qLink");
        new OmsAttribDef(s).create(link, OmsAttribDef.OMS_INT, OmsAttribDef.OMS_SINGLE);
        new OmsOrganization(s).create(parentName, 0);
        new OmsOrganization(s, parentName).addAttribute(new OmsAttribDef(s, link), 0, null, false);
        OmsOrganization parent = new OmsOrganization(s, parentName);
        OmsMember p = new OmsMember(s);
        int pid = p.create(parent, "p", "pw");
        new OmsMember(s, parent, "p").setIntAttrib(link, ids[3], true);
        new OmsMember(s).create(parent, "q", "pw");
        // p points at m3, which has c1, and q at m2, which has c0.
        new OmsMember(s, parent, "q").setIntAttrib(link, ids[2], true);
        // Finds parent members whose linked member in o has sAtt c1, so only p.
        int[] found = parent.resolveFromLinkedOrg(link, o, new String[] { sAtt }, new String[] { "c1" });
        assertArrayEquals(new int[] { pid }, found);
    }

    @Test
    public void valueSetsAndKeys() throws Exception {
        OmsOrganization o = org();
        String ref = SessionTest.unique("qRef");
        new OmsAttribDef(s).create(ref, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        // Rows are organization id, attribute name, value and an organization reference.
        sql("INSERT INTO OM_ValueSet VALUES (" + o.getId() + ", '" + sAtt + "', 'red', 0)");
        sql("INSERT INTO OM_ValueSet VALUES (" + o.getId() + ", '" + sAtt + "', 'blue', 0)");
        // A null value with a reference to o makes the value set o's member names.
        sql("INSERT INTO OM_ValueSet VALUES (" + o.getId() + ", '" + ref + "', null, " + o.getId() + ")");
        // Listed values keep insertion order: red, then blue.
        assertEquals("red blue", names(o.getValueSet(sAtt)));
        assertEquals("m0 m1 m2 m3 m4", names(o.getValueSet(ref)));
        // The reference set filtered by an expression: only m3 and m4 exceed 20.
        assertEquals("m4 m3", names(o.getValueSet(ref, iAtt + " > 20")));
        // An attribute with no value-set rows gives an empty list.
        assertEquals(0, o.getValueSet(iAtt).size());

        // The distinct stored values c0 and c1.
        assertEquals(2, o.getAssocValueSet(sAtt, null, null).size());
        String kind = SessionTest.unique("qKind");
        new OmsAttribDef(s).create(kind, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        o.addAttribute(new OmsAttribDef(s, kind), 0, null, false);
        new OmsMember(s, org(), "m3").setStringAttrib(kind, "x", true);
        // Only m3 has kind "x", and its string is c1.
        assertEquals("c1", names(o.getAssocValueSet(sAtt, kind, "x")));
        // The int 40 belongs to m4, whose string is c0.
        assertEquals("c0", names(o.getAssocValueSet(sAtt, iAtt, "40")));

        // MariaDB is not among the database types getAllKeys supports
        o = org();
        // Key attributes are passed by id.
        int[] keyAtts = { o.getAttrDefByName(sAtt).getId() };
        try {
            o.getKeys(keyAtts, new String[] { "c1" }, "|");
            fail("getKeys ran on MariaDB");
        } catch (OmsException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("not supported for your database"));
        }
    }

    @Test
    public void valueListWithoutSessionFailsWithNoConnection() throws Exception {
        OmsObList atts = new OmsObList();
        atts.add(org().getAttrDefByName(iAtt).getId());
        try {
            // The session-less variant must fail with exactly "No connection".
            OmsOrganization.getListOfAttrValue(atts, new OmsObList());
            fail("values were read without a session");
        } catch (OmsException expected) {
            assertEquals("No connection", expected.getMessage());
        }
    }

    @Test
    public void emptyListSortsByAttribute() throws Exception {
        OmsObList empty = new OmsObList(108);
        // Sorting an empty list by an attribute name must not fail.
        empty.sort(OmsObList.ASCENDING, sAtt);
        assertEquals(0, empty.size());
    }

    /** Issue 32: a tab or line break between an operator and its quoted value. */
    @Test
    public void blankBeforeQuotedValue() throws Exception {
        OmsOrganization o = org();
        // A tab between the operator and the quote still matches m3 and m1.
        assertEquals("m3 m1", names(o.resolveExpression(sAtt + " ==\t'c1'")));
        // A CR LF pair works the same after &&.
        assertEquals("m3", names(o.resolveExpression(iAtt + " > 10 && " + sAtt + " ==\r\n'c1'")));
    }

    /** Issue 32: a quote written as \' in a string value or a name matches the stored quote. */
    @Test
    public void quoteInValueMatches() throws Exception {
        String name = SessionTest.unique("qquote");
        new OmsOrganization(s).create(name, 0);
        new OmsOrganization(s, name).addAttribute(new OmsAttribDef(s, sAtt), 0, null, false);
        OmsOrganization o = new OmsOrganization(s, name);
        // One member holds the quoted value and its name has a quote; the other holds the same
        // letters without one, so it must not match.
        for (String m : new String[] { "o'b", "ob" }) {
            new OmsMember(s).create(o, m, "pw");
            new OmsMember(s, o, m).setStringAttrib(sAtt, m.equals("ob") ? "OBrien" : "O'Brien", true);
        }
        // The Java text gives O\'Brien, which must match the stored O'Brien and not OBrien.
        assertEquals("o'b", names(o.resolveExpression(sAtt + " == 'O\\'Brien'")));
        // The same escape inside a member name.
        assertEquals("o'b", names(o.resolveExpression("om_acctname == 'o\\'b'")));
    }
}
