/*
 * Servlet exception carrying a user-facing message separate from its detail message, plus an
 * optional forward URL that OmmServlet prefers over its error page.
 */
package oct.omm.servlet;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;

public class OmmServletException extends ServletException {
    private String userMessage;
    private String url;

    /**
     * Renders the full stack trace to a string for use as the user message.
     */
    private static String getStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        pw.close();
        return sw.toString();
    }

    public OmmServletException() {
        this.userMessage = "";
    }

    public OmmServletException(String msg) {
        this(msg, msg);
    }

    public OmmServletException(String userMessage, String msg) {
        super(msg);
        this.userMessage = userMessage;
    }

    public OmmServletException(String userMessage, String msg, String url) {
        super(msg);
        this.userMessage = userMessage;
        this.url = url;
    }

    /**
     * The user message becomes e's stack trace and the detail message e.toString(); e is not set
     * as the cause.
     */
    public OmmServletException(Exception e) {
        this(getStackTrace(e), e.toString());
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

}
