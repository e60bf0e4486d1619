package oct.omm.common;

/**
 * There has been a problem with the mail.
 */

public class OmsMailException extends OmsException {

public OmsMailException() {
    super();
}

public OmsMailException(String msg) {
    super(msg);
}

}
