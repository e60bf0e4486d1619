/*
 * Exercises OmsXMLDriver on the XmlPool database: an export, drop, import and export round trip,
 * the import of an external organization and of entries with empty elements or grants naming
 * absent objects, Base64 export of raw values, and the command-line usage message. Every test
 * names its objects with a fresh prefix, and mine cuts each export down to the top-level entries
 * mentioning that prefix, so other data in the shared database doesn't change the compared text.
 * drop deletes what a prefix created, and each test runs it or its own deletes before
 * disconnecting.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsAuthorization;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsRole;
import oct.omm.client.OmsSession;
import oct.omm.client.OmsTabLinkDef;
import oct.omm.client.OmsVirtualLink;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.db.RelationalDB;
import oct.omm.util.OmsXMLDriver;

/** Issue 13: the XML import/export command, on its own database (pool XmlPool). */
public class XmlDriverTest {

    /**
     * An admin session with no organization; the caller disconnects it.
     */
    static OmsSession xmlAdmin() throws Exception {
        OmsSession s = new OmsSession();
        s.connect("XmlPool", null, "omm", "omm");
        return s;
    }

    /** The exported domain as text, keeping only the objects named with the prefix. */
    static String mine(Document doc, String p) throws Exception {
        Element root = doc.getDocumentElement();
        // next is read before any removal, because removeChild detaches n and its next sibling
        // would no longer be reachable from it.
        for (Node n = root.getFirstChild(), next; n != null; n = next) {
            next = n.getNextSibling();
            // The cast needs every child of the root to be an element; a whitespace text node
            // between entries would throw ClassCastException.
            Element e = (Element) n;
            // getAttribute gives an empty string for an absent attribute, so the concatenation
            // keeps an entry when any of the four names contains the prefix, for example a
            // security entry whose grantee belongs to another organization but whose objOrgName
            // holds the prefix.
            if (!(e.getAttribute("name") + e.getAttribute("granteeOrgName") + e.getAttribute("granteeRelName")
                    + e.getAttribute("objOrgName")).contains(p))
                root.removeChild(n);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        // Dropping the XML declaration makes the text start at the root, so a domain with nothing
        // left serializes as just <domain/>.
        return out.toString("UTF-8").replaceAll("<\\?xml.*?>", "");
    }

    /**
     * Removes the role and the link before both organizations, and the attribute definitions last,
     * after the organizations that used them are gone.
     */
    static void drop(OmsSession s, String p, String[] atts) throws Exception {
        new OmsRole(s, p + "Role").delete();
        new OmsVirtualLink(s, p + "Link").delete();
        new OmsOrganization(s, p + "Org").delete();
        new OmsOrganization(s, p + "Other").delete();
        for (String a : atts)
            new OmsAttribDef(s, a).delete();
    }

    @Test
    public void exportImportExportKeepsTheDomain() throws Exception {
        OmsSession s = xmlAdmin();
        String p = SessionTest.unique("xd");
        int[] types = {OmsAttribDef.OMS_INT, OmsAttribDef.OMS_FLOAT, OmsAttribDef.OMS_STRING,
            OmsAttribDef.OMS_RAW, OmsAttribDef.OMS_DATE, OmsAttribDef.OMS_STRING};
        String[] atts = {p + "I", p + "F", p + "S", p + "R", p + "D", p + "M"};
        new OmsOrganization(s).create(p + "Org", 0, "");
        new OmsOrganization(s).create(p + "Other", 0, "others");
        for (int i = 0; i < atts.length; i++) {
            new OmsAttribDef(s).create(atts[i], types[i], i == 5 ? OmsAttribDef.OMS_MULTIPLE : OmsAttribDef.OMS_SINGLE);
            // Only the int attribute, at index 0, gets true as the last argument.
            new OmsOrganization(s, p + "Org").addAttribute(new OmsAttribDef(s, atts[i]), 0, null, i == 0);
        }
        OmsMember m = new OmsMember(s);
        m.create(new OmsOrganization(s, p + "Org"), "ann", "pw");
        // The raw attribute R is left without a value.
        m.setIntAttrib(p + "I", 7, false);
        m.setFloatAttrib(p + "F", 2.5, false);
        m.setStringAttrib(p + "S", "Paris", false);
        // The date is parsed in the default time zone, and the export must show it back as at
        // 14:05:30.
        m.setDateAttrib(p + "D", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 14:05:30"), false);
        OmsObList multi = new OmsObList();
        for (String v : new String[] {"red", "blue"}) {
            OmsAttribVal val = new OmsAttribVal();
            val.setValue(v);
            multi.add(val);
        }
        // red is added before blue, yet the export is expected to list blue first.
        m.setValListByAttrib(p + "M", multi, true);
        OmsObList scope = new OmsObList();
        OmsObject so = new OmsObject();
        so.setName(p + "Org");
        scope.add(so);
        // The role and the virtual link share the same expression, and both are scoped to the one
        // organization named in scope.
        new OmsRole(s).create(p + "Role", p + "S='Paris'", scope, "", p + "Org");
        new OmsVirtualLink(s).create(p + "Link", p + "S='Paris'", scope, "a link", p + "Org");
        OmsOrganization org = new OmsOrganization(s, p + "Org"), other = new OmsOrganization(s, p + "Other");
        // Four grants, each naming the prefix through the grantee organization, the grantee
        // member's organization or the grantee link, so mine keeps all four.
        OmsAuthorization.grant(s, other, null, null, 0, org, 3);
        OmsAuthorization.grant(s, other, null, null, 1, null, 4);
        OmsAuthorization.grant(s, null, new OmsMember(s, org, "ann"), null, 0, other, 1);
        OmsAuthorization.grant(s, null, null, new OmsVirtualLink(s, p + "Link"), 1, org, 1);

        String first = mine(new OmsXMLDriver(s).exportDocument(), p);
        assertTrue(first, first.contains("at 14:05:30"));
        assertTrue(first, first.contains("<value attributeName=\"" + p + "M\">blue</value><value attributeName=\"" + p + "M\">red</value>"));
        // Splitting on the tag yields one more piece than there are occurrences, so subtracting 1
        // counts the security entries.
        assertEquals(first, 4, first.split("<security ").length - 1);
        drop(s, p, atts);
        // After drop nothing with the prefix is exported, the grants included.
        assertEquals("<domain/>", mine(new OmsXMLDriver(s).exportDocument(), p));
        // the export holds no passwords; the import sets the one its file gives
        new OmsXMLDriver(s).importXML(first.replace("<member name=\"ann\"", "<member name=\"ann\" password=\"pw2\"").getBytes("UTF-8"));
        // The second export must match the first character for character, which holds because the
        // added password never shows up in an export.
        assertEquals(first, mine(new OmsXMLDriver(s).exportDocument(), p));
        // connect throws if the import didn't set ann's password to pw2.
        new OmsSession().connect("XmlPool", p + "Org", "ann", "pw2");
        drop(s, p, atts);
        s.disconnect();
    }

    @Test
    public void importsAnExternalOrganization() throws Exception {
        OmsSession s = xmlAdmin();
        String p = SessionTest.unique("xe");
        // Describes an organization of type 5 held in table p+cust of XmlPool, keyed on id (type
        // 1) and site (type 3), whose attribute C is read from column city of p+addr, joined on
        // cust.id = addr.cid.
        String xml = "<domain><domainAttribute name='" + p + "C' type='3' constraint='2'/>"
            + "<domainOrg name='" + p + "' type='5' dbSrcName='XmlPool' dbTableName='" + p + "cust'><description/>"
            + "<keyColumn name='id' type='1'/><keyColumn name='site' type='3'/>"
            + "<tableLink attributeTable='" + p + "addr'><tableLinkDef firstTable='" + p + "cust' firstKey='id' secondTable='"
            + p + "addr' secondKey='cid'/></tableLink>"
            + "<associateAttribute name='" + p + "C' attributeType='1' require='false' dbSrcName='XmlPool' dbTableName='"
            + p + "addr' dbColName='city'/></domainOrg></domain>";
        new OmsXMLDriver(s).importXML(xml.getBytes("UTF-8"));
        OmsOrganization org = new OmsOrganization(s, p);
        try {
            assertEquals(5, org.getType());
            assertEquals("XmlPool " + p + "cust", org.getDataSrc() + " " + org.getKeyTable());
            // The key columns and their types come back as single encoded values, which the
            // RelationalDB decoders split into lists.
            assertEquals(Arrays.asList("id", "site"), RelationalDB.decodeMultiKey(org.getKeyColumn()));
            assertEquals(Arrays.asList(1, 3), RelationalDB.decodeMultiType(org.getKeyType()));
            // The table links are looked up by the attribute table's name; the first entry must be
            // the single join from the import.
            OmsTabLinkDef t = (OmsTabLinkDef) org.getTabLinkDefList(p + "addr").get(0);
            assertEquals(p + "cust.id=" + p + "addr.cid", t.getTabA() + "." + t.getColA() + "=" + t.getTabB() + "." + t.getColB());
            OmsAttribDef d = (OmsAttribDef) org.getAttribDefList().get(0);
            assertEquals(p + "C XmlPool " + p + "addr city", d.getName() + " " + d.getdSource() + " " + d.getdTable() + " " + d.getdColumn());
            // issue 34: its tables don't exist, so its members can't be listed; the organizations after it are still exported
            new OmsOrganization(s).create(p + "N", 0, "");
            assertTrue(mine(new OmsXMLDriver(s).exportDocument(), p).contains("<domainOrg name=\"" + p + "N\""));
        } finally { // don't leave it behind: each export would print its failure
            // The later organization goes first, then the imported one, and the attribute
            // definition last, since the imported organization used it.
            new OmsOrganization(s, p + "N").delete();
            org.delete();
            new OmsAttribDef(s, p + "C").delete();
        }
        s.disconnect();
    }

    /** Issue 34: empty elements don't stop the import, and a grant is made only to and on what its entry names. */
    @Test
    public void importGoesPastEmptyElementsAndGrantsOnlyWhatItNames() throws Exception {
        OmsSession s = xmlAdmin();
        String p = SessionTest.unique("xg");
        String xml = "<domain><domainAttribute name='" + p + "S' type='3' constraint='2'/>"
            + "<domainOrg name='" + p + "Org' type='0'><description/><associateAttribute name='" + p + "S' attributeType='0' require='false'/>"
            + "<member name='ann'><value attributeName='" + p + "S'/></member></domainOrg>"
            + "<domainOrg name='" + p + "Other' type='0'><description/></domainOrg>";
        // Three relationships: Empty with an empty expression, a Role of type 1 and a Link of type
        // 2, all owned by and scoped to the prefix organization.
        for (String[] r : new String[][] {{"Empty", "1", ""}, {"Role", "1", p + "S='Paris'"}, {"Link", "2", p + "S='Paris'"}})
            xml += "<relationship name='" + p + r[0] + "' type='" + r[1] + "' ownerOrg='" + p + "Org'><scope name='" + p + "Org'/>"
                + "<description/><expression>" + r[2] + "</expression></relationship>";
        // Three grants: ann on Other with right 1, bob, who is never imported as a member, on
        // Other, and ann on Gone, an organization that doesn't exist.
        for (String[] g : new String[][] {{"ann", "Other", "1"}, {"bob", "Other", "15"}, {"ann", "Gone", "15"}})
            xml += "<security granteeOrgName='" + p + "Org' granteeMemName='" + g[0] + "' granteeRelName='' objType='0' objOrgName='"
                + p + g[1] + "' right='" + g[2] + "'/>";
        new OmsXMLDriver(s).importXML((xml + "</domain>").getBytes("UTF-8"));
        // The export is taken before drop, which then deletes the prefix objects.
        String back = mine(new OmsXMLDriver(s).exportDocument(), p);
        drop(s, p, new String[] {p + "S"});
        assertTrue(back, back.contains("<member name=\"ann\"/>")); // a native member keeps no empty value
        assertTrue(back, back.contains("<relationship name=\"" + p + "Link\"") && back.contains("<relationship name=\"" + p + "Role\""));
        // Of the three grants only ann's on Other makes it to the export.
        assertEquals(back, 1, back.split("<security ").length - 1);
        // The attributes of the entry appear in alphabetical order, which is how the expected
        // string spells them.
        assertTrue(back, back.contains("<security granteeMemName=\"ann\" granteeOrgName=\"" + p + "Org\" granteeRelName=\"\" objOrgName=\""
            + p + "Other\" objType=\"0\" right=\"1\"/>"));
        s.disconnect();
    }

    /** Issue 34: a raw value (here an LDAP member's, on the main pool that LDAP serves) is exported as its bytes in Base64. */
    @Test
    public void exportsRawValuesAsBase64() throws Exception {
        // The directory is started before the LDAP organization is used and stopped in finally.
        LdapTest.startDirectory();
        OmsSession s = SessionTest.admin();
        String r = SessionTest.unique("xr");
        try {
            new OmsAttribDef(s).create(r, OmsAttribDef.OMS_RAW, OmsAttribDef.OMS_SINGLE);
            // Maps the raw attribute to the directory attribute jpegPhoto.
            LdapTest.ldapOrg(s).addAttribute(new OmsAttribDef(s, r), 1, "jpegPhoto", false);
            OmsMember m = new OmsMember(s);
            m.create(new OmsOrganization(s, LdapTest.orgName), "ann", "pw");
            OmsObList vals = new OmsObList();
            OmsAttribVal val = new OmsAttribVal();
            val.setValue(new byte[] {1, 2, 3});
            vals.add(val);
            m.setValListByAttrib(r, vals, true);
            String out = mine(new OmsXMLDriver(s).exportDocument(), LdapTest.orgName);
            // The bytes 1, 2, 3 form the 24 bits 000000 010000 001000 000011, which Base64 writes
            // as A, Q, I, D.
            assertTrue(out, out.contains("<member name=\"ann\"><value attributeName=\"" + r + "\">AQID</value></member>"));
        } finally {
            new OmsOrganization(s, LdapTest.orgName).delete();
            new OmsAttribDef(s, r).delete();
            LdapTest.stopDirectory();
        }
        s.disconnect();
    }

    @Test
    public void badArgumentsPrintTheUsage() throws Exception {
        // An unknown flag, an -e: with an empty file name, and -i followed by three extra words
        // must each print the usage.
        for (String bad : new String[] {"-x", "-e:", "-i OmmPool omm omm"}) {
            // The command line is split on spaces, so a java.home or class path containing a space
            // would break it into wrong arguments.
            ProcessBuilder pb = new ProcessBuilder((System.getProperty("java.home") + "/bin/java -cp " + System.getProperty("java.class.path")
                + " oct.omm.util.OmsXMLDriver " + bad).split(" "));
            // Merging stderr into stdout catches the usage message whichever stream prints it.
            Process proc = pb.redirectErrorStream(true).start();
            // Reading all output before waitFor keeps the child from blocking on a full pipe.
            String out = new String(proc.getInputStream().readAllBytes());
            proc.waitFor();
            assertTrue(bad + ": " + out, out.contains("command: java OmsXMLDriver [-i|-e:targetFileName] [-c]"));
        }
    }
}
