/*
 * STAND-IN: the NNSY adapter, a server that answers query requests over JMS,
 * which cannot be had. It listens on the source's input queue, reads the
 * request XML (query name and parameters), and answers on the output queue,
 * with the request's correlation id, the rows registered for that query (by a
 * test or a try) whose parameter columns hold the request's parameters.
 */
package oct.omm.nnsy;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oct.omm.server.OmsNNSYSource;

public class NnsyAdapter implements MessageListener {
    private static Map<String, String[]> m_paramCols = new HashMap<String, String[]>();
    private static Map<String, List<Map<String, String>>> m_rows = new HashMap<String, List<Map<String, String>>>();

    private QueueConnection m_con;
    private QueueSession m_session;
    private Queue m_outQueue;

    /**
     * Registers the rows a query answers.
     * @param queryName    the query (e.g. GET_CUSTOMER)
     * @param paramColumns the column each parameter of the request must match, in order
     * @param rows         column name (e.g. CUST_ID) to value
     */
    public static synchronized void register(String queryName, String[] paramColumns, List<Map<String, String>> rows) {
        m_paramCols.put(queryName, paramColumns);
        m_rows.put(queryName, rows);
    }

    /** Starts listening on the input queue. */
    public NnsyAdapter(QueueConnectionFactory qcf, Queue inQueue, Queue outQueue) throws JMSException {
        m_con = qcf.createQueueConnection();
        m_session = m_con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        m_outQueue = outQueue;
        m_session.createReceiver(inQueue).setMessageListener(this);
        m_con.start();
    }

    public void close() throws JMSException {
        m_con.close();
    }

    public void onMessage(Message request) {
        try {
            byte[] body;
            if (request instanceof BytesMessage) {
                body = new byte[(int) ((BytesMessage) request).getBodyLength()];
                ((BytesMessage) request).readBytes(body);
            } else {
                body = ((TextMessage) request).getText().getBytes("UTF-8");
            }
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            String queryName = null;
            List<String> params = new ArrayList<String>();
            for (Node req = root.getFirstChild(); req != null; req = req.getNextSibling())
                for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeName().equals("QueryName"))
                        queryName = n.getTextContent();
                    else if (n.getNodeName().startsWith("Params"))
                        params.add(n.getTextContent());
                }

            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sb.append('<').append(root.getNodeName()).append('>');
            for (Map<String, String> row : rows(queryName, params)) {
                sb.append("<Qry").append(root.getNodeName()).append('>');
                for (Map.Entry<String, String> col : row.entrySet())
                    NnsyBean.element(sb, OmsNNSYSource.upperCaseToJava(col.getKey()), col.getValue());
                sb.append("</Qry").append(root.getNodeName()).append('>');
            }
            sb.append("</").append(root.getNodeName()).append(">\n");

            TextMessage reply = m_session.createTextMessage(sb.toString());
            reply.setJMSCorrelationID(request.getJMSCorrelationID());
            m_session.createSender(m_outQueue).send(reply);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static synchronized List<Map<String, String>> rows(String queryName, List<String> params) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        String[] cols = m_paramCols.get(queryName);
        if (cols == null)
            return found;
        for (Map<String, String> row : m_rows.get(queryName)) {
            boolean match = true;
            for (int i = 0; i < cols.length && i < params.size(); i++)
                match &= params.get(i).equals(row.get(cols[i]));
            if (match)
                found.add(row);
        }
        return found;
    }
}
