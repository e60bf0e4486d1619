/*
 * STAND-IN: part of the NNSY data beans (generated from the adapter's DTDs in
 * the original product, which cannot be had), following the naming contract
 * that oct.omm.db.OmsNNSYBeans loads by reflection.
 */
package oct.omm.nnsy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oct.omm.db.DataBeanOpaque;

/**
 * A query bean: &lt;Func&gt;&lt;ReqFunc&gt;&lt;QueryName/&gt;&lt;ParamsFunc1/&gt;...&lt;/ReqFunc&gt;&lt;/Func&gt;
 * as the request, &lt;Func&gt;&lt;QryFunc&gt;&lt;Column&gt;value&lt;/Column&gt;...&lt;/QryFunc&gt;...&lt;/Func&gt;
 * as the reply.
 */
public abstract class NnsyBean implements DataBeanOpaque {
    private String m_systemId = null;
    private NnsyRequest m_request = null;
    private List<NnsyRow> m_rows = new ArrayList<NnsyRow>();

    public void setDocTypeWithSystemID(String systemID) { m_systemId = systemID; }

    protected NnsyRequest request(NnsyRequest req) {
        m_request = req;
        return req;
    }

    protected List<NnsyRow> rows() { return m_rows; }

    /** The row at index, or an empty one past the rows of the reply. */
    protected NnsyRow row(int index, NnsyRow empty) {
        return index < m_rows.size() ? m_rows.get(index) : empty;
    }

    public void validate() throws Exception {
        if (m_request == null || m_request.getElements().isEmpty()
            || !(m_request.getElements().get(0) instanceof QueryName))
            throw new Exception(name() + ": the request has no query name");
        for (NnsyData e : m_request.getElements())
            if (e.getData() == null)
                throw new Exception(name() + ": " + e.getClass().getSimpleName() + " has no data");
    }

    public void serializeXML(OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (m_systemId != null)
            sb.append("<!DOCTYPE ").append(name()).append(" SYSTEM \"").append(m_systemId).append("\">\n");
        sb.append('<').append(name()).append('>');
        if (m_request != null) {
            String req = m_request.getClass().getSimpleName();
            sb.append('<').append(req).append('>');
            for (NnsyData e : m_request.getElements())
                element(sb, e.getClass().getSimpleName(), e.getData());
            sb.append("</").append(req).append('>');
        }
        sb.append("</").append(name()).append(">\n");
        out.write(sb.toString().getBytes("UTF-8"));
    }

    public void deserializeXML(InputStream in, boolean validate) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setValidating(validate);
        if (!validate)
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = f.newDocumentBuilder().parse(in);
        m_rows = new ArrayList<NnsyRow>();
        String rowName = "Qry" + name();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !n.getNodeName().equals(rowName))
                continue;
            NnsyRow row = (NnsyRow) Class.forName(getClass().getPackage().getName() + "." + rowName)
                .getConstructor().newInstance();
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                if (c instanceof Element)
                    row.put(c.getNodeName(), c.getTextContent());
            m_rows.add(row);
        }
    }

    private String name() { return getClass().getSimpleName(); }

    static void element(StringBuilder sb, String name, String text) {
        if (text == null)
            return;
        sb.append('<').append(name).append('>')
          .append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
          .append("</").append(name).append('>');
    }
}
