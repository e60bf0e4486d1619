package oct.omm.common;

/**
 * exception representing a problem with a plugin request.<p>
 */
public class OmsPluginException extends OmsException {

    /**
     * default constructor; derived from base class
     */
    public OmsPluginException() {
        super();
    }


    /**
     * constructor that takes a more-complete appropriate description of failure;
     * derived from base class
     * @param msg description of failure
     */
    public OmsPluginException(String msg) {
        super(msg);
    }

}
