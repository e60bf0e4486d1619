/*
 * Integration tests for the web application and the shop's JSP beans. The webapp runs in an
 * embedded Jetty server driven by an HTTP client that keeps cookies. The beans are called directly
 * with dynamic-proxy requests. importShopData loads shop.xml once before the tests, and org,
 * member and define build the data each test needs. Other tests cover login and logout, the
 * picture and forward servlets, the cart and credit, list paging, member forms, the HTML helpers
 * and the order log, which is read back straight from the database.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.jsp.OJspCart;
import oct.omm.jsp.OJspCredit;
import oct.omm.jsp.OJspGuest;
import oct.omm.jsp.OJspList;
import oct.omm.jsp.OJspMember;
import oct.omm.jsp.OJspUtil;
import oct.omm.jsp.Util;
import oct.omm.jsp.atnlog;
import oct.omm.servlet.InvalidInputException;
import oct.omm.servlet.OmmServlet;
import oct.omm.util.OmsXMLDriver;

/** Issue 14: the web app in Jetty and the shop's JSP beans. */
public class WebTest {

    /** The shop's base data, imported as the README says (a second import leaves it as it is). */
    @BeforeClass
    public static void importShopData() throws Exception {
        // Runs once before any test of this class, so the cart test can load the
        // possible_accessory and accessory organizations by name.
        new OmsXMLDriver(SessionTest.admin()).importXML(new java.io.File("src/main/resources/shop.xml"));
    }

    /** A new organization with these attributes, already defined (the shop's by shop.xml). */
    static OmsOrganization org(OmsSession s, String name, String... atts) throws OmsException {
        new OmsOrganization(s).create(name, 0);
        OmsOrganization org = new OmsOrganization(s, name);
        for (String att : atts) org.addAttribute(new OmsAttribDef(s, att), 0, null, false);
        // The organization is loaded once more after its attributes are added, and that later load
        // is what callers get.
        return new OmsOrganization(s, name);
    }

    static void define(OmsSession s, String att, int type) {
        // Any OmsException from create is ignored, so a second call with the same name doesn't
        // stop the test when create throws.
        try { new OmsAttribDef(s).create(att, type, OmsAttribDef.OMS_SINGLE); } catch (OmsException exists) { }
    }

    static OmsMember member(OmsSession s, OmsOrganization org, String name, String pw, Object... vals) throws OmsException {
        OmsMember m = new OmsMember(s);
        m.create(org, name, pw);
        for (int i = 0; i < vals.length; i += 2) {
            // vals are read as name and value pairs: a Double is stored as a float attribute, and
            // anything else is cast to String, so another type throws ClassCastException.
            if (vals[i + 1] instanceof Double) m.setFloatAttrib((String)vals[i], (Double)vals[i + 1], true);
            else m.setStringAttrib((String)vals[i], (String)vals[i + 1], true);
        }
        // The member is loaded again by organization and name, so callers get it as the server now
        // holds it.
        return new OmsMember(s, new OmsOrganization(s, org.getName()), name);
    }

    /** A request carrying these parameters and attributes, as a page hands it to the beans. */
    static HttpServletRequest request(Map<String, String> params, Map<String, Object> attrs) {
        // The proxy answers only getParameterNames, getParameterValues and getAttribute. Every
        // other method returns null, and a method with a primitive return type called on the proxy
        // would throw NullPointerException.
        return (HttpServletRequest)Proxy.newProxyInstance(WebTest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, (p, m, a) -> {
                switch (m.getName()) {
                case "getParameterNames": return Collections.enumeration(params.keySet());
                // Each parameter yields a one-element array, and an unknown name yields null, as a
                // servlet request gives for a parameter it lacks.
                case "getParameterValues": return params.containsKey(a[0]) ? new String[] {params.get(a[0])} : null;
                case "getAttribute": return attrs.get(a[0]);
                default: return null;
                }
            });
    }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        // LinkedHashMap keeps the pairs in argument order, so getParameterNames lists them in the
        // order the caller wrote them.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void webAppLogsInShowsPicturesForwardsAndLogsOut() throws Exception {
        OmsSession s = SessionTest.admin();
        String orgName = SessionTest.unique("web");
        define(s, "Picture", OmsAttribDef.OMS_RAW);
        OmsOrganization org = org(s, orgName, "Picture");
        member(s, org, "ann", "pw").setRaw("Picture", new byte[] {(byte)0x89, 'P', 'N', 'G'});
        member(s, org, "bob", "pw");

        // The port is read from the omm resource bundle, so a missing WEB_TEST_PORT key throws
        // MissingResourceException before the server starts.
        int port = Integer.parseInt(ResourceBundle.getBundle("omm").getString("WEB_TEST_PORT"));
        Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
        WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
        // With parent loader priority the webapp takes classes from the test classpath first, so
        // it uses the same compiled classes as the test.
        ctx.setParentLoaderPriority(true);
        // The Jasper initializer is what lets this Jetty context compile and serve the JSP pages.
        ctx.addServletContainerInitializer(new JettyJasperInitializer());
        server.setHandler(ctx);
        server.start();
        try {
            // The CookieManager keeps the session cookie between requests, so the login below
            // carries over to the later GetImage calls.
            HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            String base = "http://127.0.0.1:" + port;
            assertEquals(200, get(http, base + "/").statusCode());   // the login page opens no session
            // Before login GetImage answers 302, redirecting to the page named by img.
            HttpResponse<byte[]> r = get(http, base + "/servlet/GetImage?org=" + orgName + "&mem=ann&img=/general/sesionOut.html");
            assertEquals(302, r.statusCode());
            assertTrue(r.headers().firstValue("Location").get().endsWith("/general/sesionOut.html"));
            assertEquals(200, get(http, base + "/error.jsp").statusCode());   // a session with no member in it
            r = get(http, base + "/servlet/GetImage?org=" + orgName + "&mem=ann");
            // Without an img parameter an unauthenticated request is still redirected.
            assertEquals(302, r.statusCode());

            String login = "Host=OmmPool&orgname=" + orgName + "&Uid=ann&Password=pw";
            String page = new String(http.send(HttpRequest.newBuilder(URI.create(base + "/login.jsp"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(login)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body());
            // The page body is the assertion message, so a failed login shows what the server
            // returned.
            assertTrue(page, page.contains("Logged in as ann"));

            r = get(http, base + "/servlet/GetImage?org=" + orgName + "&mem=ann");
            assertEquals(200, r.statusCode());
            assertTrue(r.headers().firstValue("Content-Type").get().startsWith("image"));
            assertArrayEquals(new byte[] {(byte)0x89, 'P', 'N', 'G'}, r.body());
            // bob has no picture, so the img page is expected to be served in its place.
            r = get(http, base + "/servlet/GetImage?org=" + orgName + "&mem=bob&img=/general/sesionOut.html");
            assertTrue(new String(r.body()).contains("session has ended"));
            // Naming a file under WEB-INF must not return the web.xml contents.
            r = get(http, base + "/servlet/GetImage?org=" + orgName + "&mem=bob&img=/WEB-INF/web.xml");
            assertFalse(new String(r.body()).contains("<web-app"));

            r = get(http, base + "/servlet/ForwardServlet?page=/general/sesionOut.html");
            assertEquals(200, r.statusCode());
            assertTrue(new String(r.body()).contains("session has ended"));
            r = get(http, base + "/servlet/ForwardServlet");
            assertTrue(new String(r.body()).contains("Missing page parameter"));
            r = get(http, base + "/servlet/ForwardServlet?page=/WEB-INF/web.xml");
            assertFalse(new String(r.body()).contains("<web-app"));

            page = new String(get(http, base + "/login.jsp?logout=1").body());
            assertTrue(page.contains("Logged out"));
            // After logout the picture request is redirected again, as before login.
            assertEquals(302, get(http, base + "/servlet/GetImage?org=" + orgName + "&mem=ann").statusCode());
        } finally {
            // The server is stopped in finally, so a failed assertion doesn't hold the port for
            // the next run.
            server.stop();
        }
    }

    static HttpResponse<byte[]> get(HttpClient http, String url) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    public void guestLogsInFromTheSettings() throws Exception {
        OJspMember guest = OJspGuest.getGuest();
        assertEquals("guest", guest.getUid());
        assertEquals("guest", guest.getMember().getName());
        // getOrCreateSession must give a session even when passed null.
        assertNotNull(new OJspMember().getOrCreateSession(null));
        guest.disconnect();
    }

    @Test
    public void failedLoginReleasesTheSessionItDrops() throws Exception {
        OmsSession s = SessionTest.admin();
        OmsOrganization org = org(s, SessionTest.unique("login"));
        member(s, org, "ann", "pw");
        OJspMember user = new OJspMember();
        user.connect("OmmPool", org.getName(), "ann", "pw");
        OmsSession first = user.getSession();
        try {
            // The second connect, with a wrong password, replaces the working session and must
            // throw.
            user.connect("OmmPool", org.getName(), "ann", "wrong");
            fail("wrong password accepted");
        } catch (OmsException expected) {
        }
        assertNull(user.getSession());
        // The session dropped by the failed connect must be logged out, not just forgotten.
        assertTrue(first.isLogout());
    }

    @Test
    public void cartMergesPricesAccessoriesSavesAndUsesCredit() throws Exception {
        OmsSession s = SessionTest.admin();
        OmsOrganization shop = org(s, SessionTest.unique("shop"), "UnitPrice", "Company", "Credit", "MinimumUnit");
        // These two organizations are loaded by name, not created, so they must already exist, as
        // after the import.
        OmsOrganization pa = new OmsOrganization(s, "possible_accessory");
        OmsOrganization acc = new OmsOrganization(s, "accessory");
        String tv = SessionTest.unique("tv"), a1 = SessionTest.unique("a"), a2 = SessionTest.unique("a");
        OmsMember product = member(s, shop, tv, null, "UnitPrice", 1000.0, "Company", "acme");
        OmsMember cheap = member(s, shop, SessionTest.unique("pen"), null, "UnitPrice", 300.0, "Company", "acme");
        member(s, acc, a1, null, "Type", "cable", "UnitPrice", 20.0);
        member(s, acc, a2, null, "Type", "cable", "UnitPrice", 5.0);
        // Each possible_accessory member links a product to an accessory by name and carries its
        // own price: a1 costs 1.0 for tv and a2 costs 2.0.
        member(s, pa, SessionTest.unique("l"), null, "ProductMem", tv, "AccessoryMem", a1, "UnitPrice", 1.0);
        member(s, pa, SessionTest.unique("l"), null, "ProductMem", tv, "AccessoryMem", a2, "UnitPrice", 2.0);

        OmsMember[][] links = OJspUtil.getAccessories(s, pa, acc, product);
        assertEquals(2, links.length);
        OmsMember[][] cables = (OmsMember[][])OJspUtil.getAccessoriesByCategory(s, pa, acc, product).get("cable");
        // a2 comes before a1: it is the cheaper accessory (5.0 against 20.0), though its link
        // price is the higher (2.0 against 1.0).
        assertEquals(a2, cables[0][1].getName());
        assertEquals(a1, cables[1][1].getName());
        OmsMember radio = member(s, shop, SessionTest.unique("radio"), null, "UnitPrice", 50.0);
        String quoted = SessionTest.unique("o'a");
        member(s, acc, quoted, null, "Type", "cable", "UnitPrice", 1.0);
        member(s, pa, SessionTest.unique("l"), null, "ProductMem", radio.getName(), "AccessoryMem", quoted, "UnitPrice", 1.0);
        assertEquals(quoted, OJspUtil.getAccessories(s, pa, acc, radio)[0][1].getName());  // the quote stays inside the looked-up name

        OmsOrganization carts = org(s, SessionTest.unique("cart"), "OwnBy", "CreateDate", "DisplayName", "ProductList");
        OJspCart cart = new OJspCart(s, carts.getName(), "c1");
        cart.add_to_list(new OJspCart.Item(product, 1, new String[] {a1}));
        // An item with the same product and accessories merges into the first, giving quantity 1 +
        // 2 = 3, while cheap stays a second item.
        cart.add_to_list(new OJspCart.Item(product, 2, new String[] {a1}));
        cart.add_to_list(new OJspCart.Item(cheap, 1));
        assertEquals(2, cart.getItems().length);
        assertEquals(3, cart.getItems()[0].getQuantity());
        assertEquals(2, cart.getItemsByCompany("acme").length);
        // The unit price adds the product, the accessory and the link: 1000 + 20 + 1 = 1021.
        assertEquals(1021.0, cart.getItems()[0].getUnitPrice(s), 0.001);
        cart.save();
        OJspCart.Item[] again = new OJspCart(s, carts.getName(), "c1").getItems();
        // The reloaded cart must list equal items in the same order as the one saved.
        assertEquals(Arrays.asList(cart.getItems()), Arrays.asList(again));
        assertEquals(3, again[0].getQuantity());
        assertEquals("c1", new OmsMember(s, carts, "c1").getStringValue("OwnBy"));

        OmsMember company = member(s, shop, SessionTest.unique("co"), null, "Credit", 1000.0);
        OJspCredit credit = new OJspCredit(company);
        // The cart is worth 3 x 1021 + 300 = 3363, and use takes the credit off the company's
        // stored Credit, as the next line checks.
        assertEquals(200.0, credit.use(s, cart.getItems()), 0.001);    // 3363 worth: 6 x 100, at most 200
        assertEquals(800.0, company.getFloatValue("Credit"), 0.001);
        // unuse gives the amount back, restoring 1000 before the next two uses.
        credit.unuse(200.0);
        assertEquals(1000.0, company.getFloatValue("Credit"), 0.001);
        OmsMember big = member(s, shop, SessionTest.unique("car"), null, "UnitPrice", 6000.0);
        assertEquals(500.0, credit.use(s, new OJspCart.Item[] {new OJspCart.Item(big, 1)}), 0.001);
        // Credit is not reset after the 500 use, so this call starts from whatever that use left.
        assertEquals(0.0, credit.use(s, new OJspCart.Item[] {new OJspCart.Item(cheap, 1)}), 0.001);
    }

    @Test
    public void listPagesTheWholeListEachTime() throws Exception {
        OmsObList all = new OmsObList();
        for (int i = 1; i <= 5; i++) all.addElement(new OmsObject(i, "m" + i));
        OJspList list = new OJspList(all);
        // With 5 entries, a page size of 2 gives 3 pages, the last holding only m5, and page 1
        // holds m1 and m2.
        list.setPage(2, 1);
        assertEquals(3, list.getTotalPage());
        assertEquals("m2", ((OmsObject)list.getList().elementAt(1)).getName());
        list.setPage(2, 3);
        assertEquals(1, list.getList().size());
        assertEquals("m5", ((OmsObject)list.getList().elementAt(0)).getName());
        try {
            // A page number below 1 must throw OmsException.
            list.setPage(2, 0);
            fail("page 0 accepted");
        } catch (OmsException expected) {
        }
    }

    @Test
    public void pagesCreateAndUpdateMembers() throws Exception {
        OmsSession s = SessionTest.admin();
        String born = SessionTest.unique("Born"), size = SessionTest.unique("Size");
        define(s, born, OmsAttribDef.OMS_DATE);
        define(s, size, OmsAttribDef.OMS_INT);
        OmsOrganization org = org(s, SessionTest.unique("reg"), born, size);
        // The member is named from the email parameter, so it can be loaded as eve.
        OmsMember m = OJspUtil.createMem(s, request(map("email", "eve", "password", "pw1"), null), org, "Email");
        OmsMember eve = new OmsMember(s, org, "eve");
        assertEquals(m.getId(), eve.getId());

        // The date is passed as year/month/day hour:minute:second, and only the 12 o'clock hour is
        // checked after it is stored.
        OJspUtil.updateMem(eve, request(map(born, "2024/03/01 12:05:00", size, "42"), null), org);
        eve = new OmsMember(s, org, "eve");
        assertEquals(42, eve.getIntValue(size));
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(eve.getDateValue(born));
        assertEquals(12, c.get(java.util.Calendar.HOUR_OF_DAY));
        try {
            // A non-numeric value for the integer attribute must throw, not be stored.
            OJspUtil.updateMem(eve, request(map(size, "many"), null), org);
            fail("a word stored in an integer");
        } catch (OmsException expected) {
        }
        try {
            // A new password that differs from its confirmation must be refused.
            OJspUtil.updateMemPwd(eve, request(map("Password", "pw1", "NewPassword", "pw2", "cpassword", "pw3"), null), org);
            fail("unconfirmed password accepted");
        } catch (OmsException expected) {
        }
        OJspUtil.updateMemPwd(eve, request(map("Password", "pw1", "NewPassword", "pw2", "cpassword", "pw2"), null), org);
        // Logging in with the new password must work; an exception here fails the test.
        new OmsSession().connect("OmmPool", org.getName(), "eve", "pw2");
    }

    @Test
    public void htmlHelpersAndOrderLog() throws Exception {
        // Hashtable rejects null keys and values, which is fine since every attribute here has a
        // value.
        Map<String, Object> attrs = new Hashtable<>();
        attrs.put("color", "red");
        attrs.put("colors", new String[] {"blue", "red"});
        attrs.put("size", "12\" TV");
        attrs.put("sizes", new String[] {"12\" TV"});
        // The exception stored under OmmServlet.EXCEPTION is what displayErrorMessage reads back
        // as its message.
        attrs.put(OmmServlet.EXCEPTION, new InvalidInputException("Missing page parameter"));
        HttpServletRequest req = request(map(), attrs);
        assertEquals("<input type=\"hidden\" name=\"color\" value=\"red\">", Util.createHidden(req, "color"));
        String select = Util.createSelect(req, "color", "colors", 1, null);
        assertTrue(select, select.contains("<option selected value=\"red\">red") && select.contains("value=\"blue\">blue"));
        // The double quote in the value is written as &quot; so it doesn't end the HTML attribute
        // early.
        assertEquals("<input type=\"hidden\" name=\"size\" value=\"12&quot; TV\">", Util.createHidden(req, "size"));
        select = Util.createSelect(req, "size", "sizes", 1, null);
        assertTrue(select, select.contains("<option selected value=\"12&quot; TV\">12&quot; TV"));
        assertEquals("Missing page parameter", Util.displayErrorMessage(req));

        String order = SessionTest.unique("PO");
        atnlog.polog(order, "2024-03-01", "shipped");
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/omm", "omm", "omm");
             ResultSet rs = c.createStatement().executeQuery("SELECT action FROM PO_Log WHERE orderid='" + order + "'")) {
            assertTrue(rs.next());
            assertEquals("shipped", rs.getString(1));
        }
    }
}
