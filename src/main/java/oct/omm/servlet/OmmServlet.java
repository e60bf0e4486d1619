/*
 * Base servlet that wraps each GET or POST in OmmRequest, OmmResponse and OmmSession objects,
 * redirects sessionless requests when a no-session URL is set, and copies parameters into
 * attributes. It then calls the performGet or performPost hook that subclasses override, and
 * afterwards forwards to the configured destination URL. Exceptions are stored under EXCEPTION and
 * forwarded to an input page, the exception's own URL or the error page. Error and no-session
 * defaults are read once from an OmmServlet resource bundle into static fields and copied into
 * each instance.
 */
package oct.omm.servlet;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oct.omm.common.OmsException;

public class OmmServlet extends HttpServlet {
    public final static String EXCEPTION = "oct.omm.servlet.OmmServlet.EXCEPTION";

    /**
     * Subclasses assign these per servlet; a null destination means no forward after the hook, and
     * a null input URL sends InvalidInputException through the general error routing.
     */
    protected String getDestUrl = null;
    protected String getInputUrl = null;
    protected String postDestUrl = null;
    protected String postInputUrl = null;
    /**
     * Shared defaults, filled by the first constructor call; the instance fields below start from
     * them and may be overridden.
     */
    protected static String noSessionUrlDefault = null;
    protected String noSessionUrl;
    protected static String errorUrlDefault = null;
    protected String errorUrl;

    protected void performGet(
            OmmRequest req,
            OmmResponse res,
            OmmSession session) throws ServletException, java.io.IOException, OmsException {
        // HttpServlet's default handler, which answers that the method is not supported;
        // subclasses override this hook instead.
        super.doGet(req, res);
    }

    protected void performPost(
            OmmRequest req,
            OmmResponse res,
            OmmSession session) throws ServletException, java.io.IOException, OmsException {
        super.doPost(req, res);
    }

    public OmmServlet() {
        // Static defaults load once per class; each bundle key falls back to its hard-coded value
        // on its own, and a missing bundle keeps both.
        if (errorUrlDefault == null) {
            errorUrlDefault = "/error.jsp";
            noSessionUrlDefault = "/";
            try {
                ResourceBundle bundle = ResourceBundle.getBundle("OmmServlet");
                try {
                    errorUrlDefault = bundle.getString("ErrorURL");
                } catch (MissingResourceException e1) {
                }
                try {
                    noSessionUrlDefault = bundle.getString("NoSessionURL");
                } catch (MissingResourceException e1) {
                }
            } catch (MissingResourceException e) {
            }
        }
        errorUrl = errorUrlDefault;
        noSessionUrl = noSessionUrlDefault;
    }

    protected void doGet(
            HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, java.io.IOException {
        OmmRequest oreq = new OmmRequest(this, req, resp);
        OmmResponse ores = new OmmResponse(this, req, resp);
        HttpSession session = req.getSession(false);

        // With noSessionUrl set to null, sessionless requests continue and the hook receives a
        // null OmmSession.
        if (session == null && noSessionUrl != null) {
            resp.sendRedirect(noSessionUrl);
            return;
        }
        OmmSession oses = (session == null) ? null : new OmmSession(session);
        // Runs before the hook so handlers and forwarded pages can read parameters as request
        // attributes.
        copyParameters(req);

        try {
            performGet(oreq, ores, oses);
            if (getDestUrl != null) {
                ores.sendForward(getDestUrl);
            }
        } catch (OmsException e) {
            oreq.setAttribute(EXCEPTION, e);
            ores.sendForward(errorUrl);
        } catch (OmmServletException e) {
            oreq.setAttribute(EXCEPTION, e);
            if (e instanceof InvalidInputException && getInputUrl != null) {
                ores.sendForward(getInputUrl);
            } else if (e.getUrl() != null) {
                ores.sendForward(e.getUrl());
            } else {
                ores.sendForward(errorUrl);
            }
        }
    }

    /**
     * Same flow as doGet, using performPost, postDestUrl and postInputUrl.
     */
    protected void doPost(
            HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, java.io.IOException {
        OmmRequest oreq = new OmmRequest(this, req, resp);
        OmmResponse ores = new OmmResponse(this, req, resp);
        HttpSession session = req.getSession(false);
        if (session == null && noSessionUrl != null) {
            resp.sendRedirect(noSessionUrl);
            return;
        }
        OmmSession oses = (session == null) ? null : new OmmSession(session);
        copyParameters(req);
        try {
            performPost(oreq, ores, oses);
            if (postDestUrl != null) {
                ores.sendForward(postDestUrl);
            }
        } catch (OmsException e) {
            oreq.setAttribute(EXCEPTION, e);
            ores.sendForward(errorUrl);
        } catch (OmmServletException e) {
            oreq.setAttribute(EXCEPTION, e);
            if (e instanceof InvalidInputException && postInputUrl != null) {
                ores.sendForward(postInputUrl);
            } else if (e.getUrl() != null) {
                ores.sendForward(e.getUrl());
            } else {
                ores.sendForward(errorUrl);
            }
        }
    }

    /**
     * Only the first value of a repeated parameter is kept, and an existing attribute with the
     * same name is overwritten.
     */
    public static void copyParameters(final HttpServletRequest req) {
        Enumeration<String> params = req.getParameterNames();
        while (params.hasMoreElements()) {
            String name = params.nextElement();
            req.setAttribute(name, req.getParameter(name));
        }
    }
}
