/*
 * Hands out guest members. The first call to getGuest reads the host, port, guest organisation,
 * user and password from the "ommjsp" resource bundle. Every call then connects a new OJspMember
 * with those settings and gives it the next value of a static counter as its id.
 */
package oct.omm.jsp;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;

import oct.omm.common.OmsException;
import oct.omm.common.OmsObject;

public class OJspGuest extends OmsObject {

	private static final String HOST_NAME = "HOST";
	private static final String HOST_PORT = "PORT";
	private static final String GUEST_ORG = "GUEST_ORG";
	private static final String GUEST_UID = "GUEST";
	private static final String GUEST_PASSWD = "GUEST_PASSWORD";
	private static final String PROP_FILE = "ommjsp";

	private static String m_host = null;
	private static int m_port;
	private static String m_guestOrg = null;
	private static String m_guest = null;
	private static String m_guestPasswd = null;

	private static ResourceBundle m_prop;

	/**
	 * Incremented on each getGuest call, so ids run 0, 1, 2 in call order.
	 */
	private static int guestId=0;

	public void init(ServletConfig config) throws IOException {

	}

	/**
	 * This function always creates new connections for new guests
	 */
	public static OJspMember getGuest() throws OmsException {

		// m_prop is set only after all values are read, so a failure part-way leaves it null and
		// the next call reads the bundle again.
		if (m_prop == null) { // only init once
			
			ResourceBundle res = ResourceBundle.getBundle(PROP_FILE);
			m_host = res.getString(HOST_NAME);
			try {
				m_port = Integer.parseInt(res.getString(HOST_PORT));
			} catch (NullPointerException e) {
				throw new OmsException(
					"Cannot find " + HOST_PORT + " from ommjsp.properties"
				);
			} catch (NumberFormatException e) {
				throw new OmsException("Illegal " + HOST_PORT + " in ommjsp.properties");
			}
			m_guestOrg = res.getString(GUEST_ORG);
			m_guest = res.getString(GUEST_UID);
			m_guestPasswd = res.getString(GUEST_PASSWD);

			m_prop = res;
		}
		OJspMember user=new OJspMember();
		user.connect(m_host,m_guestOrg,m_guest,m_guestPasswd);
		user.setId(guestId++);
		return user;
	}

	/**
	 * Returns the configured guest user name, which stays null until getGuest has loaded the
	 * bundle.
	 */
	public String getUid() {
		return m_guest;
	}

}
