/*
 * Client-side calls for server-wide data: lists of organizations, attributes, roles, links and
 * events, server parameters, area searches and id allocation, plus editing events and launching
 * the server process. Each instance method builds one OmsPackage with a request code and its
 * arguments. It sends the package through the static OmsComm when no session is set, or through
 * the session's m_comm otherwise, and reads the reply in a fixed order. getServerStatus and
 * areaSearchWithId reshape replies into ';'-joined label strings and nested object lists. startup
 * is static and uses no session.
 */
package oct.omm.client;

import java.util.StringTokenizer;

import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsComm;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsPackage;
import oct.omm.common.OmsParamException;

public class OmsDomain extends OmsObject {
	/**
	 * Indexed directly by the parameter type code read from the reply, so codes must fall within
	 * 0..24 and follow this order.
	 */
	private static final String[] SHOW_TYPE = { "all", "Log_File_Name",
			"Server_Port", "Min_Num_Workers", "Max_Num_Workers",
			"Init_Num_Workers", "Low_Queue_Threshold",
			"High_Queue_Threshold", "Monitor_Sleep_Time", "Reader_Sleep_Time",
			"Connection_Timeout", "Max_Connection_Timeout",
			"Add_Worker_Frequency", "Reduce_Worker_Frequency",
			"Check_Connection_Frequency", "Num_Workers", "Num_Users",
			"Queue_Length", "User", "JdbcURL", "Database_Login",
			"Max_Request_Queue_Wait", "Max_Num_Image_File",
			"URL_Image_File_Dir", "Debug" };

	/**
	 * Labels for the three entries reported for each connected user, picked by position mod 3.
	 */
	private static final String[] USER_LABEL = { "Organization", "User Name",
			"Connected from" };
	private OmsSession m_session;

	public OmsDomain() {
		m_session = null;
	}

	public OmsDomain(OmsSession session) {
		m_session = session;
	}

	/**
	 * OMS_GETORG_LIST takes no arguments; the first object in the reply is returned.
	 */
	public OmsObList getOrgList() throws OmsException {
		OmsPackage request = new OmsPackage(OMS_GETORG_LIST);
		try {
			OmsPackage reply = null;
			if (m_session == null)
				reply = OmsComm.sendAndReceive(request);
			else
				reply = m_session.m_comm.sendAndReceiveWithThis(request);
			return (OmsObList) reply.getObject();
		} catch (OmsException ex) {
			throw ex;
		}
	}

	public OmsObList getAttrList() throws OmsException {
		OmsPackage request = new OmsPackage(OMS_GETATT_LIST);
		try {
			OmsPackage reply = null;
			if (m_session == null)
				reply = OmsComm.sendAndReceive(request);
			else
				reply = m_session.m_comm.sendAndReceiveWithThis(request);
			return (OmsObList) reply.getObject();
		} catch (OmsException ex) {
			throw ex;
		}
	}

	/*
	 // return OmsAttribVal list of server parameters (label;value)
	 */
	public OmsObList getServerStatus() throws OmsException {
		// Collects OmsAttribVal strings of the form label;value.
		OmsObList list = new OmsObList();

		try {
			String value = null;
			OmsAttribVal omVal = null;
			OmsPackage request = new OmsPackage(OMS_GET_SERVERPARM);

			// Asks for every server parameter in one request.
			request.insert(new Integer(OMS_SVR_ALL));

			OmsPackage reply = null;
			if (m_session == null)
				reply = OmsComm.sendAndReceive(request);
			else
				reply = m_session.m_comm.sendAndReceiveWithThis(request);

			// The reply holds type/value pairs and listSize counts both items of each pair, so the
			// loop steps by two; for example, listSize 6 yields three parameters.
			int listSize = reply.getObjectListSize();
			int j, i, parmType;
			for (i = 0; i < listSize; i = i + 2) {
				parmType = reply.getInt();
				// Users arrive as a flat list with three entries per user. For example, names
				// OrgA, bob and host1 give "SHOW_TYPE[parmType];Organization;OrgA", then "User
				// Name;bob", then "Connected from;host1". An empty name is shown as "none".
				if (parmType == OMS_SVR_USERS) { // user
					OmsObList userList = (OmsObList) reply.getObject();
					for (j = 0; j < userList.size(); j++) {
						OmsObject userInfo = (OmsObject) userList.elementAt(j);
						if (j % 3 == 0)
							value = SHOW_TYPE[parmType] + ";"
									+ USER_LABEL[j % 3] + ";"
									+ ((userInfo.getName().length() > 0) ? userInfo.getName()
											: "none");
						else
							value = USER_LABEL[j % 3] + ";"
									+ ((userInfo.getName().length() > 0) ? userInfo.getName()
											: "none");
						omVal = new OmsAttribVal();
						omVal.setValue(value);
						list.addElement(omVal);
					}
				} else { // not user
					// For example, parmType 2 with the string "9000" gives "Server_Port;9000".
					value = SHOW_TYPE[parmType] + ";" + reply.getString();
					omVal = new OmsAttribVal();
					omVal.setValue(value);
					list.addElement(omVal);
				}
			} // end for
			return list;
		} catch (OmsException ex) {
			throw ex;
		}
	}

	public OmsObList getRoleList() throws OmsException {
		// get Role
		OmsPackage request = new OmsPackage(OMS_GETREL_LIST);
		// OMS_ROLE selects roles from the generic relation list.
		request.insert(OMS_ROLE);
		try {
			OmsPackage reply = null;
			if (m_session == null)
				reply = OmsComm.sendAndReceive(request);
			else
				reply = m_session.m_comm.sendAndReceiveWithThis(request);
			return (OmsObList) reply.getObject();
		} catch (OmsException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new OmsException(ex.getMessage());
		}
	}

	/*
	 * get Link with primary parameter.
	 */
	public OmsObList getLinkList() throws OmsException {
		OmsPackage reply = null;
		OmsObList result = null;

		// get Link
		OmsPackage request1 = new OmsPackage(OMS_GETREL_LIST);
		OmsPackage request2 = new OmsPackage(OMS_GETREL_LIST);
		try {
			// Two requests go out one after the other on the same channel, and the
			// stored-procedure list is appended to the link list, so the result holds links first.
			request1.insert(OMS_LINK);
			request2.insert(OMS_STOREPROC);

			if (m_session == null)
				reply = OmsComm.sendAndReceive(request1);
			else
				reply = m_session.m_comm.sendAndReceiveWithThis(request1);
			result = (OmsObList) reply.getObject();

			if (m_session == null)
				reply = OmsComm.sendAndReceive(request2);
			else
				reply = m_session.m_comm.sendAndReceiveWithThis(request2);
			result.append((OmsObList) reply.getObject());
			return result;
		} catch (OmsException ex) {
			throw ex;
		}
	}

	/*
	 * get Event Name and Id
	 */
	public OmsObList getEventList() throws OmsException {
		OmsPackage request = new OmsPackage(OMS_GET_EVENT_LIST);

		try {
			OmsPackage reply = null;
			if (m_session == null)
				reply = OmsComm.sendAndReceive(request);
			else
				reply = m_session.m_comm.sendAndReceiveWithThis(request);

			return (OmsObList) reply.getObject();
		} catch (OmsException ex) {
			// Unlike the other getters, this one wraps the failure with a method prefix instead of
			// rethrowing it.
			throw new OmsException("OmsDomain.getEvent()  " + ex);
		}
	}

	/* get Event Name and Method */
	public OmsObList getEvent(int id) throws OmsException {
		OmsPackage request = new OmsPackage(OMS_GET_EVENT);
		request.insert(id);

		try {
			OmsPackage reply = null;
			if (m_session == null)
				reply = OmsComm.sendAndReceive(request);
			else
				reply = m_session.m_comm.sendAndReceiveWithThis(request);

			// The reply carries the event name and then its method as two strings, returned in
			// that order.
			OmsObList returnList = new OmsObList();
			returnList.addElement(reply.getString());
			returnList.addElement(reply.getString());

			return returnList;
		} catch (OmsException ex) {
			throw ex;
		}
	}

	public void setEvent(int id, String name, String method)
			throws OmsException {
		OmsPackage request = new OmsPackage(OMS_SET_EVENT);
		request.insert(id);
		request.insert(name);
		request.insert(method);

		try {
			if (m_session == null)
				OmsComm.sendAndReceive(request);
			else
				m_session.m_comm.sendAndReceiveWithThis(request);
		} catch (OmsException ex) {
			throw ex;
		}
	}

	public void deleteEvent(int id) throws OmsException {
		OmsPackage request = new OmsPackage(OMS_DELETE_EVENT);
		request.insert(id);
		try {
			if (m_session == null)
				OmsComm.sendAndReceive(request);
			else
				m_session.m_comm.sendAndReceiveWithThis(request);

		} catch (OmsException ex) {
			throw ex;
		}
	}

	/**
	 * Returns the server's raw strings, without member ids.
	 */
	public OmsObList areaSearch(String area, String pattern)
			throws OmsParamException, OmsException {
		return areaSearch(area, pattern, false);
	}

	/**
	 * Each result string is ';'-separated: an organization name, then member name/id pairs. For
	 * example, "OrgA;bob;12;amy;7" becomes a list [OrgA, bob with id 12, amy with id 7]. Strings
	 * holding only an org name are dropped, and Integer.parseInt throws NumberFormatException on a
	 * non-numeric id.
	 */
	public OmsObList areaSearchWithId(String area, String pattern)
			throws OmsParamException, OmsException {
		System.out.println("Start areaSearchWithId");
		OmsObList tmp = areaSearch(area, pattern, true);
		OmsObList result = new OmsObList();
		System.out.println("Start Processing result");

		for (int i = 0; i < tmp.size(); i++) {
			StringTokenizer token = new StringTokenizer((String) tmp
					.elementAt(i), ";");
			String orgName = token.nextToken();
			OmsObList memList = null;
			if (token.hasMoreTokens()) {
				memList = new OmsObList(OMS_OBJECT_LST);
				OmsObject obj = new OmsObject();
				obj.setName(orgName);
				memList.addElement(obj);
				result.addElement(memList);
				while (token.hasMoreTokens()) {
					OmsObject obj1 = new OmsObject();
					obj1.setName(token.nextToken());
					obj1.setId(Integer.parseInt(token.nextToken()));
					memList.addElement(obj1);
				}
			}
		}
		return result;
	}

	/** Helper method for two areaSearch() methods defined above. */
	private OmsObList areaSearch(String area, String pattern, boolean list)
			throws OmsParamException, OmsException {
		if (area == null || pattern == null)
			throw new OmsParamException("Parameters cannot be null.");

		OmsPackage request = new OmsPackage(OMS_AREA_SEARCH_EVENT);
		// parameter setting, the protocol required
		request.insert(area);
		request.insert(pattern);
		// The flag asks the server to include member ids in each result string.
		request.insert(list);
		try {
			OmsPackage reply = null;
			if (m_session == null)
				reply = OmsComm.sendAndReceive(request);
			else
				reply = m_session.m_comm.sendAndReceiveWithThis(request);

			return (OmsObList) reply.getObject();
		} catch (OmsException ex) {
			throw ex;
		}
	}

	/**
	 * No try block here: any exception from the send propagates as it is.
	 */
	public OmsObList getOrgByMemName(String memName)
			throws OmsParamException, OmsException {
		if (memName == null)
			throw new OmsParamException("Parameters cannot be null.");

		OmsPackage request = new OmsPackage(OMS_GETORG_BY_MEMNAME);
		request.insert(memName);
		OmsPackage reply = null;
		if (m_session == null)
			reply = OmsComm.sendAndReceive(request);
		else
			reply = m_session.m_comm.sendAndReceiveWithThis(request);
		return (OmsObList) reply.getObject();
	}

	/**
	 * The type argument selects which sequence the server advances; the int in the reply is
	 * returned.
	 */
	public int getSetNextId(int type) throws OmsException {
		OmsPackage request = new OmsPackage(OMS_GETSET_NEXT_ID);
		request.insert(type);

		try {
			OmsPackage reply = null;
			if (m_session == null)
				reply = OmsComm.sendAndReceive(request);
			else
				reply = m_session.m_comm.sendAndReceiveWithThis(request);
			return reply.getInt();
		} catch (OmsException e) {
			throw e;
		}
	}

	/*
	 // Starts the OMM server listener as a separate process.
	 */
	public static void startup(String admin, String passwd, String dbNode,
			String configName) throws OmsParamException, OmsException {
		// admin, passwd and dbNode must be non-null; configName is optional.
		if (admin == null)
			throw new OmsParamException("Administrator name cannot be null.");
		else if (passwd == null)
			throw new OmsParamException(
					"Administrator password cannot be null.");
		else if (dbNode == null)
			throw new OmsParamException("Database node name cannot be null.");

		try {
			Runtime currentRuntime = Runtime.getRuntime();
			// configName is appended only when it is non-null and non-empty. The server is started
			// as a separate "java OmsServerListener" process and the method does not wait for it.
			// Any exec failure is wrapped in an OmsException.
			String[] command = (configName == null || configName.length() == 0)
					? new String[] { "java", "OmsServerListener", admin, passwd,
							dbNode }
					: new String[] { "java", "OmsServerListener", admin, passwd,
							dbNode, configName };
			currentRuntime.exec(command);
		} catch (Exception e) {
			throw new OmsException("Fail to startup OMM server.  "
					+ e.getMessage());
		}

	}

	public static void shutdown() throws OmsParamException,
			OmsException {
	}
}
