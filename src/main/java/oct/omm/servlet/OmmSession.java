package oct.omm.servlet;

import javax.servlet.http.HttpSession;

/**
 * The HTTP session an OmmServlet hands to its performGet/performPost
 * methods; null there when the request has no session.
 */
public class OmmSession {
    private HttpSession m_session;

    /**
     * Wraps the session of the request being served.
     *
     * @param session the container's session
     */
    public OmmSession(HttpSession session) {
        m_session = session;
    }
}
