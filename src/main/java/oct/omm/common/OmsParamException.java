package oct.omm.common;

/**
 * exception representing problem of parameters of one kind or another<p>
 */
public class OmsParamException extends OmsException {

    /**
     * default constructor; derived from base class
     */
    public OmsParamException() {
        super();
    }


    /**
     * constructor that takes a more-complete appropriate description of failure;
     * derived from base class
     * @param msg description of failure
     */
    public OmsParamException(String msg) {
        super(msg);
    }

}
