package oct.omm.common;

/**
 * The object already exists and duplicates of this object are not allowed.
 */

public class OmsDupException extends OmsException {

public OmsDupException() {
    super();
}

public OmsDupException(String msg) {
    super(msg);
}

}
