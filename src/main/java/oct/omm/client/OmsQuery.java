/*
 * Query-style virtual link. The session-only constructor sets the type to OMS_STOREPROC with an
 * empty expression and an empty object-list scope; the named constructor defers to OmsVirtualLink.
 */
package oct.omm.client;

import java.io.Serializable;

import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsParamException;

public class OmsQuery extends OmsVirtualLink implements Serializable {
	static final long serialVersionUID = 4547503304271561693L;

	public OmsQuery(OmsSession sess, String vlinkName)
			throws OmsException, OmsParamException {
		super(sess, vlinkName);
	}

	public OmsQuery(OmsSession sess) {
		super(sess);
		m_type = OMS_STOREPROC;
		m_expr = new String();
		m_scope = new OmsObList(OMS_OBJECT_LST);
		m_session = sess;
	}

}
