package oct.omm.common;

/**
 * The attribute value for a member is invalid.
 */

public class OmsAttribValException extends OmsException {

public OmsAttribValException() {
    super();
}

public OmsAttribValException(String msg) {
    super(msg);
}

}
