/*
 * Builds an organization whose members carry a single-valued string attribute, starts the
 * organization web service on a configured port, and checks the JSON that the OmsWebservice client
 * gets from eval and cloneBot.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.util.ResourceBundle;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.client.OmsWebservice;
import oct.omm.ws.OmmOrgService;

/** Issue 15: the web service client against the stand-in service. */
public class WebserviceTest {

    @Test
    public void evalAndCloneBotAnswerFromWhatTheySend() throws Exception {
        OmsSession s = SessionTest.admin();
        String orgName = SessionTest.unique("ws"), city = SessionTest.unique("City");
        new OmsAttribDef(s).create(city, OmsAttribDef.OMS_STRING, OmsAttribDef.OMS_SINGLE);
        new OmsOrganization(s).create(orgName, 0);
        new OmsOrganization(s, orgName).addAttribute(new OmsAttribDef(s, city), 0, null, false);
        OmsOrganization org = new OmsOrganization(s, orgName);
        for (String[] m : new String[][] {{"ann", "Paris"}, {"bob", "Rome"}, {"cy", "Paris"}}) {
            OmsMember mem = new OmsMember(s);
            mem.create(org, m[0], "pw");
            mem.setStringAttrib(city, m[1], true);
        }

        // The port comes from the key WS_TEST_PORT of the omm bundle, and a missing or non-numeric
        // value fails the test before any server starts.
        int port = Integer.parseInt(ResourceBundle.getBundle("omm").getString("WS_TEST_PORT"));
        HttpServer server = OmmOrgService.start(port, "OmmPool");
        try {
            String url = "http://127.0.0.1:" + port;
            // Only ann and cy hold Paris, so the filter answers a JSON array of those two names,
            // in that order.
            assertEquals("[\"ann\",\"cy\"]", OmsWebservice.eval(url, orgName, "ann", "pw", city + "=='Paris'", ""));
            assertTrue(OmsWebservice.eval(url, orgName, "ann", "bad", city + "=='Paris'", "").startsWith("{\"error\":"));

            OmsMember bob = new OmsMember(s, new OmsOrganization(s, orgName), "bob");
            // cloneBot takes host and port without the http scheme that eval's url carries, and
            // gives each attribute as a list of values.
            assertEquals("{\"orgName\":\"" + orgName + "\",\"memName\":\"bob\",\"attributes\":{\"" + city + "\":[\"Rome\"]}}",
                OmsWebservice.cloneBot("ann", "pw", "127.0.0.1:" + port, bob));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
