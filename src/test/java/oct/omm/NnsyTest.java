/*
 * Integration test for organizations of type 7, whose members and values come from an adapter
 * answering over message queues instead of from member rows. The test registers customer rows with
 * NnsyAdapter, creates the organization and maps three attributes to row columns, then starts an
 * adapter on the pool's queue factory and queues. While it runs, members load with typed values,
 * an unknown key fails, and a query resolves with a parameter read from an owner member. After the
 * adapter is closed, loading fails with a timeout, so the adapter must be running before any load.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsQuery;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.nnsy.NnsyAdapter;
import oct.omm.server.OmsNNSYSource;
import oct.omm.server.OmsPoolManager;

/** Issue 11: NNSY organizations (type 7) through the adapter stand-in over embedded ActiveMQ. */
public class NnsyTest {

    /**
     * A single-valued attribute with a unique name built from the prefix.
     */
    static String att(OmsSession s, String prefix, int type) throws Exception {
        String name = SessionTest.unique(prefix);
        new OmsAttribDef(s).create(name, type, OmsAttribDef.OMS_SINGLE);
        return name;
    }

    @Test
    public void membersAndQueriesComeFromTheAdapter() throws Exception {
        OmsSession s = SessionTest.admin();
        String c1 = SessionTest.unique("c"), c2 = SessionTest.unique("c");
        // Each map is one row; the values are strings, so SCORE and SINCE must be converted to int
        // and date by the attribute types.
        List<Map<String, String>> rows = Arrays.asList(
            Map.of("CUST_ID", c1, "CUST_NAME", "Ann", "SCORE", "42", "SINCE", "2020-02-29"),
            Map.of("CUST_ID", c2, "CUST_NAME", "Bob", "SCORE", "7", "SINCE", "2021-01-01"));
        // CUST_ID is the key column the adapter looks rows up by.
        NnsyAdapter.register("GET_CUSTOMER", new String[] { "CUST_ID" }, rows);

        String orgName = SessionTest.unique("nnsy");
        // The organization names its pool, the procedure and CUST_ID as key column; its members
        // are the registered rows.
        new OmsOrganization(s).createExt(orgName, 7, "", "NnsyPool", "GET_CUSTOMER", "CUST_ID", 3, null);
        OmsOrganization org = new OmsOrganization(s, orgName);
        String name = att(s, "NName", OmsAttribDef.OMS_STRING);
        String score = att(s, "NScore", OmsAttribDef.OMS_INT);
        String since = att(s, "NSince", OmsAttribDef.OMS_DATE);
        // Each attribute is bound to one column of the same procedure's rows.
        org.addExtAttribute(new OmsAttribDef(s, name), false, "NnsyPool", "GET_CUSTOMER", "CUST_NAME");
        org.addExtAttribute(new OmsAttribDef(s, score), false, "NnsyPool", "GET_CUSTOMER", "SCORE");
        org.addExtAttribute(new OmsAttribDef(s, since), false, "NnsyPool", "GET_CUSTOMER", "SINCE");
        org = new OmsOrganization(s, orgName);

        // The adapter needs the same queue factory and queues as the pool, so they are taken from
        // the pool's source.
        OmsNNSYSource src = (OmsNNSYSource) OmsPoolManager.getInstance().getPool("NnsyPool");
        NnsyAdapter adapter = new NnsyAdapter(src.getQueueConnectionFactory(), src.getInQueue(), src.getOutQueue());
        // The adapter is closed in finally, so a failed check never leaves it answering the
        // timeout check further down.
        try {
            // load a member with its typed values (39)
            OmsMember m = new OmsMember(s, org, c1, "");
            // "42" arrives as an int and "2020-02-29" as a date, a leap day.
            assertEquals("Ann", m.getStringValue(name));
            assertEquals(42, m.getIntValue(score));
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-02-29"), m.getDateValue(since));

            // a member the adapter does not know
            try {
                // "nobody" is not among the registered rows.
                new OmsMember(s, org, "nobody", "");
                fail("unknown NNSY member loaded");
            } catch (OmsException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("does not exist"));
            }

            // a query (type 3) with a parameter taken from its owner (98)
            OmsOrganization own = new OmsOrganization(s);
            // A plain type 0 organization whose member holds c2 in ref; the query reads that value
            // as its parameter.
            String ownName = SessionTest.unique("nown");
            own.create(ownName, 0);
            String ref = att(s, "NRef", OmsAttribDef.OMS_STRING);
            own.addAttribute(new OmsAttribDef(s, ref), 0, null, false);
            OmsMember owner = new OmsMember(s);
            owner.create(new OmsOrganization(s, ownName), "owner", "pw");
            owner.setStringAttrib(ref, c2, true);
            owner = new OmsMember(s, new OmsOrganization(s, ownName), "owner");

            OmsObList scope = new OmsObList(108);
            scope.addElement(org);
            String qName = SessionTest.unique("nq");
            // The query text names the procedure and a parameter taken from the owner's attribute,
            // referenced by the attribute's id.
            new OmsQuery(s).create(qName, "GET_CUSTOMER $owner." + new OmsAttribDef(s, ref).getId(), scope);
            // Resolving against owner passes c2 through, so only Bob's row comes back, named by
            // its key.
            OmsObList found = new OmsQuery(s, qName).resolveLink(owner);
            assertEquals(1, found.size());
            assertEquals(c2, ((OmsObject) found.elementAt(0)).getName());
        } finally {
            adapter.close();
        }

        // an adapter that does not answer
        try {
            // With the adapter closed nothing answers, so the load must fail with a timeout.
            new OmsMember(s, org, c1, "");
            fail("NNSY member loaded with no adapter");
        } catch (OmsException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Time out"));
        }
        org.delete();
        s.disconnect();
    }
}
