/*
 * Signals bad input, routed to the servlet's input page when configured.
 */
package oct.omm.servlet;

public class InvalidInputException extends OmmServletException {
	public InvalidInputException() {
	}

	public InvalidInputException(String msg) {
		super(msg);
	}
}
