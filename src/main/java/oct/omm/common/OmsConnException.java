package oct.omm.common;

/**
 * Connection to server failed.
 */
public class OmsConnException extends OmsException {

public OmsConnException() {
    super();
}

public OmsConnException(String msg) {
    super(msg);
}

}
