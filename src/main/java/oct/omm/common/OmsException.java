package oct.omm.common;

/**
 * The class defining the exceptions that this package may throw.
 */

public class OmsException extends Exception {

	// Error code definitions
	static final int OEC_OK = 0;
	static final int OEC_DB_ERROR = -100;
	static final int OEC_CONNECT_FAIL = -101;
	static final int OMS_NO_SESSION  = -102;
	static final int OMS_DUPLICATE   = -103;
	static final int OMS_NOT_FOUND   = -104;
	static final int OEC_OMS_ERROR = -300;
	static final int OEC_OMS_PARAMETER = -501;
	

public OmsException() {
    super();
}

public OmsException(String msg) {
    super(msg);
}

}
