/*
 * Stand-in for the remote OMM org web service that client/OmsWebservice posts to
 * (<url>/ommorg/eval and <url>/ommorg/cloneBot), which cannot be had. It serves both on
 * 127.0.0.1 at the port its caller chooses, doing the work on this OMM from what it is sent.
 */
package oct.omm.ws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;

public class OmmOrgService {

    /** Usage: OmmOrgService <port> <pool>; serves until the process ends. */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }

    /** Starts the service on 127.0.0.1:port, logging in to OMM through the given pool. */
    public static HttpServer start(int port, String pool) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ommorg/eval", ex -> answer(ex, pool, true));
        server.createContext("/ommorg/cloneBot", ex -> answer(ex, pool, false));
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, String pool, boolean eval) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String json;
        try {
            OmsSession s = new OmsSession();
            s.connect(pool, form.get("orgName"), form.get("username"), form.get("password"));
            try {
                json = eval ? eval(s, form) : cloneBot(form);
            } finally {
                s.disconnect();
            }
        } catch (Exception e) {
            json = "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The names of the members the expression selects in the organization, as a JSON list. */
    private static String eval(OmsSession s, Map<String, String> form) throws Exception {
        OmsObList found = new OmsOrganization(s, form.get("orgName")).resolveExpression(form.get("expr"));
        List<String> names = new ArrayList<>();
        for (Object o : found)
            names.add(((OmsObject)o).getName());
        Collections.sort(names);
        List<String> quoted = new ArrayList<>();
        for (String n : names)
            quoted.add(quote(n));
        return "[" + String.join(",", quoted) + "]";
    }

    /** The member the XML describes: its organization, name, and each attribute with its values. */
    private static String cloneBot(Map<String, String> form) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(form.get("xml").getBytes(StandardCharsets.UTF_8)));
        Element root = doc.getDocumentElement();
        StringBuilder json = new StringBuilder("{\"orgName\":").append(quote(text(root, "OrgName")))
            .append(",\"memName\":").append(quote(text(root, "MemName"))).append(",\"attributes\":{");
        NodeList atts = root.getElementsByTagName("OneAttribute");
        for (int i = 0; i < atts.getLength(); i++) {
            Element att = (Element)atts.item(i);
            json.append(i > 0 ? "," : "").append(quote(text(att, "AttrName"))).append(":[");
            NodeList vals = att.getElementsByTagName("AttrValue");
            for (int j = 0; j < vals.getLength(); j++)
                json.append(j > 0 ? "," : "").append(quote(vals.item(j).getTextContent()));
            json.append("]");
        }
        return json.append("}}").toString();
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    private static String quote(String s) {
        if (s == null)
            return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int)c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
