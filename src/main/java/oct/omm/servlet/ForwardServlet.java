/*
 * Forwards GET and POST requests, through the shared handleRequest, to the page named by the
 * request's "page" attribute. Targets whose resolved path lies under WEB-INF or META-INF are
 * rejected first.
 */
package oct.omm.servlet;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Paths;

import javax.servlet.ServletException;

import oct.omm.common.OmsException;

public class ForwardServlet extends OmmServlet {
	protected void performGet(OmmRequest request, OmmResponse response, OmmSession session)
		throws ServletException, IOException, InvalidInputException, OmsException {

		handleRequest(request, response);
	}

	protected void performPost(OmmRequest request, OmmResponse response, OmmSession session)
		throws ServletException, IOException, InvalidInputException, OmsException {

		handleRequest(request, response);
	}

	private void handleRequest(OmmRequest request, OmmResponse response)
		throws ServletException, IOException, InvalidInputException, OmsException {

		String pages[] = request.getAttribute("page") == null ? null : new String[] {(String)request.getAttribute("page")};
		if (pages != null && pages.length != 0) {
			// The value is decoded, each ";..." run up to the next slash is dropped, dot segments
			// are normalized and the result is uppercased, so "/a/../web-inf;x/y" becomes
			// "/WEB-INF/y" and fails the check below.
			String path = Paths.get(URLDecoder.decode(pages[0], "UTF-8").replaceAll(";[^/]*", "")).normalize().toString().toUpperCase();
			if (path.startsWith("/WEB-INF") || path.startsWith("/META-INF"))
				throw new InvalidInputException("Cannot forward to that page");
			// The forward uses the original, undecoded attribute value, not the normalized path
			// that was checked.
			response.sendForward(pages[0]);
		} else {
			throw new InvalidInputException("Missing page parameter");
		}
	}
}
