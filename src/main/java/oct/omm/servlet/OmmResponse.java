package oct.omm.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response an OmmServlet hands to its performGet/performPost methods.
 * It wraps the container's response and can forward the request it
 * answers to another page of the web application.
 */
public class OmmResponse extends HttpServletResponseWrapper {
    private OmmServlet m_servlet;
    private HttpServletRequest m_request;

    /**
     * Wraps the response the servlet is writing.
     *
     * @param servlet the servlet serving the request
     * @param req the container's request this response answers
     * @param res the container's response
     */
    public OmmResponse(
            OmmServlet servlet,
            HttpServletRequest req,
            HttpServletResponse res) {
        super(res);
        m_servlet = servlet;
        m_request = req;
    }

    /**
     * Forwards the request to another resource of the web application,
     * through the servlet context's RequestDispatcher.
     *
     * @param url the path of the resource, relative to the context root
     *            (it must begin with "/")
     * @throws ServletException if the path is not context-relative, if no
     *         resource answers it, or if the target fails
     * @throws IOException if the target fails to write the response
     */
    public void sendForward(String url) throws ServletException, IOException {
        if (url == null || !url.startsWith("/")) {
            throw new ServletException("Cannot forward to '" + url
                    + "': the path must begin with '/'");
        }
        RequestDispatcher dispatcher =
                m_servlet.getServletContext().getRequestDispatcher(url);
        if (dispatcher == null) {
            throw new ServletException("Cannot find " + url);
        }
        dispatcher.forward(m_request, this);
    }
}
