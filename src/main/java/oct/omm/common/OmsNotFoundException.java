package oct.omm.common;

/**
 * The object requested was not found.
 */
public class OmsNotFoundException extends OmsException {

public OmsNotFoundException() {
    super();
}

public OmsNotFoundException(String msg) {
    super(msg);
}

}
