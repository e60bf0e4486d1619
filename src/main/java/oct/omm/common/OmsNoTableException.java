package oct.omm.common;

/**
 * The memember type does not exist.
 */

public class OmsNoTableException extends OmsException {

public OmsNoTableException() {
    super();
}

public OmsNoTableException(String msg) {
    super(msg);
}

}
