/*
 * Client-side handle for a named, typed server variable (int, float or string) that is looked up,
 * created, deleted and updated by sending OmsPackage requests and reading the replies. Each
 * network call goes through the static OmsComm when no session was given, and through the
 * session's m_comm otherwise, so a context built with a session always uses that session's
 * connection. Cached fields are set from the reply or from the caller's arguments only after the
 * round trip returns. Deleting and updating need a non-zero id, which comes from the lookup
 * constructor or from create().
 */
package oct.omm.client;

import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsComm;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsNotFoundException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsPackage;
import oct.omm.common.OmsParamException;

public class OmsContext extends OmsObject {
	/**
	 * Type codes accepted by create(), valid range OMS_INT..OMS_STRING, so the default 0 in
	 * m_cxtType marks a type that has not been set.
	 */
	public static final int OMS_INT = 1;
	public static final int OMS_FLOAT = 2;
	public static final int OMS_STRING = 3;

	protected String m_cxtName;
	protected int m_cxtType;
	/**
	 * Cached value; the updateValue overloads replace it only after the server call returns
	 * without throwing.
	 */
	protected OmsAttribVal m_cxtVal;
	/**
	 * Marked transient, so it is left out of Java serialization and comes back null, which routes
	 * later calls through the static OmsComm.
	 */
	private transient OmsSession m_session;

	/**
	 * Leaves type 0 and an empty OmsAttribVal, which getInt, getFloat and getString then read
	 * from.
	 */
	public OmsContext() {
		m_cxtName = new String();
		m_cxtType = 0;
		m_cxtVal = new OmsAttribVal();
	}

	public OmsContext(OmsSession sess) {
		this();
		m_session = sess;
	}

	/**
	 * Lookup without a session, so the request goes through the static OmsComm.
	 */
	public OmsContext(String cxtName) throws OmsException, OmsParamException {
		this(null, cxtName);
	}

	public OmsContext(OmsSession sess, String cxtName) throws OmsException, OmsParamException {
		m_session = sess;
		// The name must be 1 to 30 characters and pass hasIllegalChar before any request is sent.
		if (cxtName.length() <= 0)
			throw new OmsParamException("Null role name detected.");
		else if (hasIllegalChar(cxtName))
			throw new OmsParamException("Invalid role name.");
		else if (cxtName.length() > 30)
			throw new OmsParamException("Relationship name exceed max length.");

		OmsPackage request = new OmsPackage(OMS_GET_CXT);
		request.insert(cxtName);

		try {
			// The reply is read in the order id, type, then an object list whose first element is
			// the value; this order has to match what the server writes for OMS_GET_CXT.
			OmsPackage reply = (m_session == null) ? OmsComm.sendAndReceive(request) : m_session.m_comm.sendAndReceiveWithThis(request);
			this.setName(cxtName);
			this.setId(reply.getInt());
			this.setType(reply.getInt());
			this.setVal((OmsAttribVal) ((OmsObList) reply.getObject())
					.elementAt(0));
		} catch (OmsException ex) {
			// OmsException passes through unchanged; any other failure, such as a
			// ClassCastException from the casts above, is wrapped into an OmsException carrying
			// its message.
			throw ex;
		} catch (Exception ex) {
			throw new OmsException(ex.getMessage());
		}
	}

	public void create(String cxtName, int cxtType, OmsAttribVal cxtVal)
			throws OmsException, OmsDupException, OmsParamException {
		// Checks run in order: illegal characters, type in 1..3, name length 1..30, value type
		// non-zero, value type equal to cxtType. For example, cxtType 2 with a value whose
		// getType() is 1 fails only the last check, which throws OmsException rather than
		// OmsParamException.
		if (hasIllegalChar(cxtName))
			throw new OmsParamException("Invalid contextual variable name.");

		if (cxtType < OMS_INT || cxtType > OMS_STRING)
			throw new OmsParamException("Invalid data type.");
		else if (cxtName.length() <= 0)
			throw new OmsParamException(
					"Null contextual variable name detected.");
		else if (cxtName.length() > 30)
			throw new OmsParamException(
					"Contextual variable name exceed max length.");
		else if (cxtVal.getType() == 0)
			throw new OmsParamException("Attribute value is null.");
		else if (cxtVal.getType() != cxtType)
			throw new OmsException(
					"Attribute value type does not match context type.");

		// The value is sent as a one-element list, the same shape the lookup reply returns.
		OmsObList valList = new OmsObList(OMS_ATTVAL_LST);
		valList.addElement(cxtVal);

		OmsPackage request = new OmsPackage(OMS_CREATE_CXT);
		request.insert(cxtName);
		request.insert(cxtType);
		request.insert(valList);

		try {
			OmsPackage reply = (m_session == null) ? OmsComm.sendAndReceive(request) : m_session.m_comm.sendAndReceiveWithThis(request);
			// Only the new id comes back from the server; name, type and value are taken from the
			// arguments.
			this.setId(reply.getInt());
			this.setName(cxtName);
			this.setType(cxtType);
			this.setVal(cxtVal);
		} catch (OmsException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new OmsException(ex.getMessage());
		}
	}

	public void delete() throws OmsException, OmsNotFoundException {
		// A zero id is rejected before anything is sent; after a successful call the local fields
		// keep their old values, including the id.
		if (this.getId() == 0) {
			throw new OmsException("Cannot delete null context object.");
		} else {
			OmsPackage request = new OmsPackage(OMS_DELETE_CXT);
			request.insert(this.getId());

			try {
				if (m_session == null)
					OmsComm.sendAndReceive(request);
				else
					m_session.m_comm.sendAndReceiveWithThis(request);
			} catch (OmsException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new OmsException(ex.getMessage());
			}
		}
	}

	public void updateValue(int val) throws OmsException, OmsParamException {
		// The type check runs before the id check, so an unset context (type 0) raises
		// OmsParamException rather than the null-object OmsException.
		if (this.getType() != OMS_INT)
			throw new OmsParamException("Type INT required.");

		if (this.getId() == 0) {
			throw new OmsException("Cannot update a null context object.");
		} else {
			OmsObList valList = new OmsObList(OMS_ATTVAL_LST);
			OmsAttribVal cxtVal = new OmsAttribVal();
			cxtVal.setValue(val);
			valList.addElement(cxtVal);

			// The request carries the id, the stored type and a one-element value list, in that
			// order.
			OmsPackage request = new OmsPackage(OMS_SET_CXTVALUE);
			request.insert(this.getId());
			request.insert(this.getType());
			request.insert(valList);

			try {
				if (m_session == null)
					OmsComm.sendAndReceive(request);
				else
					m_session.m_comm.sendAndReceiveWithThis(request);
				// The cache is swapped only after the call returns, so a failure keeps the
				// previous value.
				this.m_cxtVal = cxtVal;
			} catch (OmsException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new OmsException(ex.getMessage());
			}
		}
	}

	/**
	 * Same flow as the int overload, but for OMS_FLOAT.
	 */
	public void updateValue(double val) throws OmsException, OmsParamException {
		if (this.getType() != OMS_FLOAT)
			throw new OmsParamException("Type FLOAT required.");

		if (this.getId() == 0) {
			throw new OmsException("Cannot update a null context object.");
		} else {
			OmsObList valList = new OmsObList(OMS_ATTVAL_LST);
			OmsAttribVal cxtVal = new OmsAttribVal();
			cxtVal.setValue(val);
			valList.addElement(cxtVal);

			OmsPackage request = new OmsPackage(OMS_SET_CXTVALUE);
			request.insert(this.getId());
			request.insert(this.getType());
			request.insert(valList);

			try {
				if (m_session == null)
					OmsComm.sendAndReceive(request);
				else
					m_session.m_comm.sendAndReceiveWithThis(request);
				this.m_cxtVal = cxtVal;
			} catch (OmsException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new OmsException(ex.getMessage());
			}
		}
	}

	public void updateValue(String val) throws OmsException,
			OmsParamException {
		if (this.getType() != OMS_STRING)
			throw new OmsParamException("Type STRING required.");

		// Null is rejected here; an empty string is allowed through.
		if (val == null) {
			throw new OmsParamException("Empty string object.");
		}
		if (this.getId() == 0) {
			throw new OmsException("Cannot update a null context object.");
		} else {
			OmsObList valList = new OmsObList(OMS_ATTVAL_LST);
			OmsAttribVal cxtVal = new OmsAttribVal();
			cxtVal.setValue(val);
			valList.addElement(cxtVal);

			OmsPackage request = new OmsPackage(OMS_SET_CXTVALUE);
			request.insert(this.getId());
			request.insert(this.getType());
			request.insert(valList);

			try {
				if (m_session == null)
					OmsComm.sendAndReceive(request);
				else
					m_session.m_comm.sendAndReceiveWithThis(request);
				this.m_cxtVal = cxtVal;
			} catch (OmsException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new OmsException(ex.getMessage());
			}
		}
	}

	public void setType(int cxtType) {
		m_cxtType = cxtType;
	}

	public void setVal(OmsAttribVal cxtVal) {
		m_cxtVal = cxtVal;
	}

	public int getType() {
		return m_cxtType;
	}

	public OmsAttribVal getVal() {
		return m_cxtVal;
	}

	/**
	 * Reads from the cached value, so the result reflects the last successful lookup, create,
	 * update or setVal.
	 */
	public int getInt() {
		return m_cxtVal.getInt();
	}

	public double getFloat() {
		return m_cxtVal.getFloat();
	}

	public String getString() {
		return m_cxtVal.getString();
	}
}
