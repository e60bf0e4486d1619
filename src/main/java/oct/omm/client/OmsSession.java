package oct.omm.client;

import oct.omm.audit.OmsAudit;
import oct.omm.audit.OmsAuditLoginRecord;
import oct.omm.common.OmsComm;
import oct.omm.common.OmsConnException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsPackage;
import oct.omm.db.OmsUser;
import oct.omm.server.OmsConnectionPool;
import oct.omm.server.OmsPoolManager;

/**
 * A client session with the OMM engine.
 * The session names the connection pool of the database it works on
 * and holds the user that logged in through it.
 */
public class OmsSession {

    /** This build is the trimmed version: the number of members is limited. */
    public static final boolean TRIMMED = true;

    /** The maximum number of active members of a trimmed native organization. */
    public static final int MAX_REG_USER = 50;

    /** The communication object of this session. */
    public OmsComm m_comm;

    private String  m_poolName;
    private OmsUser m_omsUser;
    private boolean m_logout = true;

    public OmsSession() {
        super();
    }

    /**
     * Log in to the database of the given pool.
     *
     * @param poolName name of the connection pool
     * @param orgName  organization of the user (ignored for the super user)
     * @param userName name of the user
     * @param passwd   password of the user
     * @throws OmsException if the login fails
     */
    public void connect(String poolName, String orgName, String userName, String passwd)
        throws OmsException {
        m_poolName = poolName;
        m_comm = new OmsComm(this);
        // The session counts as logged in while the request is pending; every failure path sets
        // m_logout back to true.
        m_logout = false;

        OmsPackage request = new OmsPackage(OmsObject.OMS_CONNECT);
        request.insert(poolName);
        request.insert(orgName);
        request.insert(userName);
        request.insert(passwd);
        OmsPackage reply = null;
        try {
            // Reply stays null when the send throws, so the audit record below marks the login as
            // failed.
            reply = m_comm.sendAndReceiveWithThis(request);
        } catch (OmsException e) {
            m_logout = true;
            throw e;
        } finally {
            // start of auditing code: the login, refused when no reply came
            try {
                OmsConnectionPool p = OmsPoolManager.getInstance().getConnectionPool(poolName);
                OmsAudit.getInstance().addAuditRecord(new OmsAuditLoginRecord(userName,
                    new java.sql.Date((new java.util.Date()).getTime()), p.getUserName() + "@" + p.getURL(), reply != null));
            } catch (Exception ex) {
                System.out.println("Could not write record due to exception:" + ex);
            }
            // end of auditing code
        }
        // A null reply without an exception is also a failed login.
        if (reply == null) {
            m_logout = true;
            throw new OmsConnException("Could not connect to [" + poolName + "].");
        }
    }

    /**
     * Log out of the engine.
     *
     * @throws OmsException
     */
    public void disconnect() throws OmsException {
        try {
            m_comm.sendAndReceiveWithThis(new OmsPackage(OmsObject.OMS_DISCONNECT));
        } finally {
            // Marked logged out even when the disconnect request fails.
            m_logout = true;
        }
    }

    public String getPoolName() {
        return m_poolName;
    }

    public OmsUser getOmsUser() {
        return m_omsUser;
    }

    public void setOmsUser(OmsUser user) {
        m_omsUser = user;
    }

    public boolean isLogout() {
        return m_logout;
    }
}
