package oct.omm.common;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A database error has occured during processing.
 */
public class OmsDbException extends OmsException {
	
	// list the known errors here!
	private static final String OMS_SERVER_ERR = "ORA";
	public static final int OMS_UNIQUE_CONSTRNT_ERR = 1;
	
	public static final int OMS_CONNECTION_KILL_ERR = 28;
	
	public static final int OMS_TABLE_NOT_EXIST_ERR = 942;
	
	public static final int OMS_LOST_CONNECTION_ERR = 1012;

	public OmsDbException() {
	    super();
	}
	
	public OmsDbException(String msg) {
	    super(msg);
	}
	
	/**
	 * Map the server error in the message to a code:
	 * -4 unique constraint, 1012 lost connection, -9 missing table, -3 any other error.
	 */
	public int getErrorCode(){
		int ret = 0;
		StringTokenizer token = null;
		String errType = null;
		Integer errNum = null;
		
		try{
			// Splitting on space, hyphen and colon turns "ORA-00942: ..." into "ORA" and "00942",
			// which parses to 942. A null message throws NullPointerException.
			token = new StringTokenizer(getMessage(), " -:");
			errType = token.nextToken();
			if(errType.compareTo(OMS_SERVER_ERR) == 0){
				// this is a server error - get the error code 
				errNum = new Integer(token.nextToken());
				// A non-numeric second token throws NumberFormatException, which the catch below
				// does not handle.
				switch(errNum){
				case OMS_UNIQUE_CONSTRNT_ERR:
					ret = OmsObject.OMS_DUP_EXCEPTION;
					break;
				case OMS_CONNECTION_KILL_ERR:
				case OMS_LOST_CONNECTION_ERR:
					// Both killed and lost sessions return 1012 itself rather than an OmsObject
					// code.
					ret = OMS_LOST_CONNECTION_ERR;
					break;
				case OMS_TABLE_NOT_EXIST_ERR:
					ret = OmsObject.OMS_NO_TABLE_EXCEPTION;
					break;
				default :
					ret = OmsObject.OMS_DB_EXCEPTION;
				}
			}else {
				// unknown error type
				ret = OmsObject.OMS_DB_EXCEPTION;
			}
		}catch(NoSuchElementException nse){
			// Reached when the message has no tokens or ends right after "ORA".
			ret = OmsObject.OMS_DB_EXCEPTION;
		}
		return ret;
	}

}
