package oct.omm;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;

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
import oct.omm.client.OmsVirtualLink;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.util.OmsXMLDriver;

/** Issue 13: the XML import/export command. */
public class XmlDriverTest {

    /** The exported domain, keeping only the objects whose names start with the prefix. */
    static String mine(Document doc, String p) throws Exception {
        Element root = doc.getDocumentElement();
        for (Node n = root.getFirstChild(), next; n != null; n = next) {
            next = n.getNextSibling();
            Element e = (Element) n;
            String names = e.getAttribute("name") + e.getAttribute("granteeOrgName")
                + e.getAttribute("granteeRelName") + e.getAttribute("objOrgName");
            if (!names.contains(p))
                root.removeChild(n);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString("UTF-8");
    }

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
        OmsSession s = new OmsSession();
        s.connect("XmlPool", null, "omm", "omm");
        String p = SessionTest.unique("xd");
        int[] types = {OmsAttribDef.OMS_INT, OmsAttribDef.OMS_FLOAT, OmsAttribDef.OMS_STRING,
            OmsAttribDef.OMS_RAW, OmsAttribDef.OMS_DATE, OmsAttribDef.OMS_STRING};
        String[] atts = {p + "I", p + "F", p + "S", p + "R", p + "D", p + "M"};
        OmsOrganization org = new OmsOrganization(s);
        org.create(p + "Org", 0, "");
        new OmsOrganization(s).create(p + "Other", 0, "others");
        for (int i = 0; i < atts.length; i++) {
            new OmsAttribDef(s).create(atts[i], types[i], i == 5 ? OmsAttribDef.OMS_MULTIPLE : OmsAttribDef.OMS_SINGLE);
            org = new OmsOrganization(s, p + "Org");
            org.addAttribute(new OmsAttribDef(s, atts[i]), 0, null, i == 0);
        }
        OmsMember m = new OmsMember(s);
        m.create(new OmsOrganization(s, p + "Org"), "ann", "pw");
        m.setIntAttrib(p + "I", 7, false);
        m.setFloatAttrib(p + "F", 2.5, false);
        m.setStringAttrib(p + "S", "Paris", false);
        m.setDateAttrib(p + "D", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 14:05:30"), false);
        OmsObList multi = new OmsObList();
        for (String v : new String[] {"red", "blue"}) {
            OmsAttribVal val = new OmsAttribVal();
            val.setValue(v);
            multi.add(val);
        }
        m.setValListByAttrib(p + "M", multi, true);
        OmsObList scope = new OmsObList();
        OmsObject so = new OmsObject();
        so.setName(p + "Org");
        scope.add(so);
        new OmsRole(s).create(p + "Role", p + "S='Paris'", scope, "", p + "Org");
        OmsVirtualLink link = new OmsVirtualLink(s);
        link.create(p + "Link", p + "S='Paris'", scope, "a link", p + "Org");
        OmsAuthorization.grant(s, new OmsOrganization(s, p + "Other"), null, null, 0, new OmsOrganization(s, p + "Org"), 3);
        OmsAuthorization.grant(s, new OmsOrganization(s, p + "Other"), null, null, 1, null, 4);
        OmsAuthorization.grant(s, null, new OmsMember(s, new OmsOrganization(s, p + "Org"), "ann"), null, 0, new OmsOrganization(s, p + "Other"), 1);
        OmsAuthorization.grant(s, null, null, new OmsVirtualLink(s, p + "Link"), 1, new OmsOrganization(s, p + "Org"), 1);

        String first = mine(new OmsXMLDriver(s).exportDocument(), p);
        System.out.println(first);
        drop(s, p, atts);
        assertEquals("<domain/>", mine(new OmsXMLDriver(s).exportDocument(), p).replaceAll("<\\?xml.*?>", ""));
        new OmsXMLDriver(s).importXML(first.getBytes("UTF-8"));
        String second = mine(new OmsXMLDriver(s).exportDocument(), p);
        System.out.println(second);
        assertEquals(first, second);
        drop(s, p, atts);
        s.disconnect();
    }
}
