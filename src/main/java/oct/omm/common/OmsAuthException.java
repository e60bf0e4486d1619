package oct.omm.common;

/**
 * Authentication with the server failed.
 * This means a wrong username and/or password was provided.
 */

public class OmsAuthException extends OmsException {

public OmsAuthException() {
    super();
}

public OmsAuthException(String msg) {
    super(msg);
}

}
