package oct.omm.jsp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObject;
import oct.omm.server.OmsPoolManager;

/**
 This represents a web site user, whether logged on or
 logged off
 */

public class OJspMember extends OmsObject implements HttpSessionBindingListener {

	/**
	 * Request parameter names read by connect; only the first value of each is used, and a present
	 * parameter overrides the matching argument.
	 */
	public static final String HOST = "Host";
	public static final String ORGNAME = "orgname";
	public static final String UID = "Uid";
	public static final String PASSWD = "Password";

	/** This is the (optional) connection the client makes once it logs on
	 It is only null forever if the user never logs on- it is modified
	 in the connect and disconnect functions. */
	private OmsSession m_ommSess = null;

	/** Same as above. */
	private OmsMember m_mem = null;

	private long m_tagId;

	public static void initConnectionPool(String dataSourcePath) {
		OmsPoolManager.getInstance( dataSourcePath );
	}

	public void connect(String host, String orgName, String uid, String passwd) throws OmsException {

		this.connect(null, host, orgName, uid, passwd);
	}

	public void connect(HttpServletRequest request) throws OmsException {
		this.connect(request, null, null, null, null);
	}

	public void connect(HttpServletRequest request, String host, String orgName, String uid, String passwd)
		throws OmsException
	{
		try {
			if( request != null ) {
				if(request.getParameterValues(HOST) != null)
					host  = request.getParameterValues(HOST)[0];
				if(request.getParameterValues(ORGNAME) != null)
					orgName = request.getParameterValues(ORGNAME)[0];
				if(request.getParameterValues(UID) != null)
					uid = request.getParameterValues(UID)[0];
				if(request.getParameterValues(PASSWD) != null)
					passwd = request.getParameterValues(PASSWD)[0];
			}

			OmsSession tmpSess = null;

			// Already logged on: the new login is made first, and the old session is ended only
			// after it succeeds.
			if (m_ommSess != null) { // logged change
				tmpSess=new OmsSession();
				tmpSess.connect(host, orgName, uid, passwd);
				System.out.println("connected uid["+uid+"]");
				System.out.println("session is "+tmpSess.toString());

				System.out.println("logout old user [" + m_name + "]");
				this.disconnect();
				m_ommSess=tmpSess;

				m_name=uid;

				// Without an organization name no member object is made, so getMember() returns
				// null.
				if (orgName != null) {
					OmsOrganization org = new OmsOrganization(tmpSess, orgName);
					m_mem = new OmsMember(tmpSess, org, m_name);
				}

			} else {
				m_ommSess=new OmsSession();
				m_ommSess.connect(host, orgName, uid, passwd);
				System.out.println("connected");
				System.out.println("session is "+m_ommSess.toString());

				m_name=uid;

				if (orgName != null) {
					OmsOrganization org = new OmsOrganization(m_ommSess, orgName);
					m_mem = new OmsMember(m_ommSess, org, m_name);
				}
				
			}
		} catch (OmsException e) {
			System.out.println("Exception during Login: " + e);
			// Any failed login, including a failed change of user, ends with no session before the
			// error is rethrown.
			if (m_ommSess != null && m_ommSess.getOmsUser() != null) this.disconnect();
			m_ommSess = null;
			throw e;
		}
	}

	public void disconnect( HttpServletRequest request ) throws OmsException {
		this.disconnect();
		if ( request != null ){
			// getSession(false) avoids creating a session just to end it. Invalidation unbinds
			// this object, and the second disconnect returns at once since the session is already
			// cleared.
			if ( request.getSession(false) != null ) {
				request.getSession(false).invalidate();
			}
		}
	}

	public void disconnect() throws OmsException {
		try {
			if (m_ommSess==null) {
				return;
			}

			// Fields are cleared only after the logout succeeds; on failure they stay set and the
			// error is rethrown.
			m_ommSess.disconnect();

			m_ommSess = null;
			m_mem = null;
			m_name = null;

		} catch (OmsException ome) {
			System.out.println( "$ Cannot logout: " + m_name + " " + ome.getMessage() );
			throw ome;
		} catch (IllegalStateException ill) {
			System.out.println( "$ Cannot logout: " + m_name + " " + ill.getMessage() );
			throw ill;
		}
	}

	public String getUid() {
		return m_name;
	}

	/**
	 Server side- every order is tracked by ALL pages as if it were
	 logged in-
	 that is, the guest object becomes the registered object
	 that would normally be created on a JSP on login- this
	 way is simplifies the guests into any other order.
	 Downside is the potential for DoS attack.
	 */

	public OmsSession getOrCreateSession(OJspGuest globalGuest) {
		OmsSession s=this.getSession();
		if (s==null) {
			try {
				// With no session of its own, this member takes the guest's id, uid and session,
				// while the member object stays null. Errors are printed and give null.
				OJspMember guest=OJspGuest.getGuest();
				if (guest==null) {
					System.out.println( "guest == null");
					return null;
				}
				System.out.println("guest["+guest.getId()+"]");
				this.setId(guest.getId());
				m_name=guest.getUid();
				m_ommSess=guest.getSession();
				return m_ommSess;
			} catch (OmsException e) {
				e.printStackTrace();
			}
			return null;
		}
		return s;
	}


	public OmsSession getSession() {
		return m_ommSess;
	}

	public OmsSession getSession( OJspGuest globalGuest ) {
		return getSession();
	}

	public OmsMember getMember() {
		return m_mem;
	}

	public long getTagId() {
		return m_tagId;
	}

	public void setTagId(long id) {
		m_tagId = id;
	}

	public void release(OJspGuest globalGuest) {
	}

	public void valueBound(HttpSessionBindingEvent event) {
	}

	/**
	 Destruction of this object when its session goes away
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {

		// Called by the container when this object leaves its HTTP session, including on
		// invalidation or timeout; an OmsException has no caller to reach here, so it is dropped.
		try {
			this.disconnect();			
		} catch (OmsException e) {			
		}
	}
}
