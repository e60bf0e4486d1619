package oct.omm.common;

/**
 * There does not exist a session to perform this operation on.
 */

public class OmsNoSessException extends OmsException {

public OmsNoSessException() {
    super();
}

public OmsNoSessException(String msg) {
    super(msg);
}

}
