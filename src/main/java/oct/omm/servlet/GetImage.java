/*
 * Writes a member's stored binary field, "Picture" unless a pic parameter names another, as the
 * response body for a logged-in HTTP session. On an OmsException the request fails with a
 * ServletException. If an img parameter is given, the request is instead forwarded to that
 * fallback path, unless the path resolves under WEB-INF or META-INF.
 */
package oct.omm.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Paths;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsException;
import oct.omm.jsp.OJspMember;

public class GetImage extends HttpServlet {
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		getImage(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		getImage(request, response);
	}

	public void getImage(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		HttpSession httpSession = request.getSession(false);
		// Passing false to getSession means no new session is created, so a client without an
		// existing session holding "SessionObj" is only redirected to the session-timeout page.
		if (httpSession == null || httpSession.getAttribute("SessionObj") == null) {
			response.sendRedirect("../general/sesionOut.html");
			return;
		}

		OJspMember sessionObj = (OJspMember)httpSession.getAttribute("SessionObj");
		String org = request.getParameter("org");
		String mem = request.getParameter("mem");
		String pic = request.getParameter("pic");
		String img = request.getParameter("img");

		if (pic == null) {
			pic = "Picture";
		}

		try {
			OmsSession session = sessionObj.getSession();

			OmsOrganization organization = new OmsOrganization(session, org);
			OmsMember member = new OmsMember(session, organization, mem);

			byte image[] = member.getRaw(pic);
			// A missing field is raised as an OmsException so that it takes the same fallback
			// route as lookup failures.
			if (image == null) {
				throw new OmsException("No image found");
			}

			response.setContentType("image");
			OutputStream out = response.getOutputStream();
			out.write(image);
			out.flush();
		} catch (OmsException e) {
			// When img is absent or empty, the stack trace is printed and the error is rethrown as
			// a ServletException.
			if (img == null || img.length() <= 0) {
				e.printStackTrace();
				throw new ServletException(e.toString());
			} else {
				RequestDispatcher dispatcher = request.getRequestDispatcher(img);
				// The fallback is resolved beside the servlet path, then decoded, stripped of
				// ";..." runs, normalized and uppercased. For example, img "../WEB-INF/x" under
				// servlet path "/app/GetImage" yields "/WEB-INF/X" and is refused.
				String path = Paths.get(request.getServletPath()).resolveSibling(URLDecoder.decode(img, "UTF-8").replaceAll(";[^/]*", "")).normalize().toString().toUpperCase();
				if (dispatcher == null || path.startsWith("/WEB-INF") || path.startsWith("/META-INF")) {
					throw new ServletException("Cannot find image " + img);
				}
				dispatcher.forward(request, response);
			}
		}
	}
}
