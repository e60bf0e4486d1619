package oct.omm.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * The request an OmmServlet hands to its performGet/performPost methods.
 * It wraps the container's request; attributes set on it (for example
 * OmmServlet.EXCEPTION) land on the wrapped request, so the page the
 * request is forwarded to sees them.
 */
public class OmmRequest extends HttpServletRequestWrapper {

    /**
     * Wraps the request the servlet is serving.
     *
     * @param servlet the servlet serving the request
     * @param req the container's request
     * @param res the container's response to that request
     */
    public OmmRequest(
            OmmServlet servlet,
            HttpServletRequest req,
            HttpServletResponse res) {
        super(req);
    }
}
