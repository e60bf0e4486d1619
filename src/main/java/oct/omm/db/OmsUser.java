/*
 * Holds one user's identity: names, member and org ids, and the native and super-user flags,
 * filled in through setters after construction. It can also check admin rights against the
 * om_security table. That check builds its query from the member id, so setMemId must run before
 * isAdministrator, or the query looks up memid 0.
 */
package oct.omm.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oct.omm.common.OmsDbException;

public class OmsUser
{

private String m_userName;
private String m_acctName;
private String m_orgName;
private String m_password;

private int m_memId;
private int m_orgId;
private boolean m_nativeOmsUser;
private boolean m_superUser;

/**
 * Only the user and org names come from the caller. The account name starts as null and both ids
 * as 0, while the password and native flag keep Java defaults until their setters run.
 */
public OmsUser(String userName, String orgName) {
	m_userName = userName;
	m_orgName = orgName;
	m_acctName = null;
	m_superUser = false;
	m_memId = 0;
	m_orgId = 0;
}

public String getUserName() {
	return m_userName;
}

public String getAcctName() {
	return m_acctName;
}

public void setAcctName(String name) {
	m_acctName = name;
}

public String getPassword() {
	return m_password;
}

public void setPassword(String password) {
	m_password = password;
}

public String getOrgName() {
	return m_orgName;
}

public int getMemId() {
	return m_memId;
}

public int getOrgId() {
	return m_orgId;
}

public boolean isNativeOmsUser() {
	return m_nativeOmsUser;
}

public boolean isSuperUser() {
	return m_superUser;
}

/**
 * Returns true when at least one om_security row grants this member admin access with object_orgid
 * 0. The caller owns the statement, which stays open; only the result set is closed here.
 */
public boolean isAdministrator(Statement sqlStmt)
		throws OmsDbException {
	ResultSet rs = null;
	boolean isAdmin = true;
	String sqlText = new StringBuilder("SELECT 1 FROM   om_security ")
			.append("WHERE memid = ")
			.append(getMemId())
			.append(" ")
			.append("AND   object_orgid = 0 ")
			.append("AND   admin_access = 'Y'").toString();

	// A null statement raises OmsDbException with no message.
	if (sqlStmt == null) {
		throw new OmsDbException();
	}

	try {
		rs = sqlStmt.executeQuery(sqlText);
		isAdmin = rs.next();
	} catch (SQLException ex) {
		throw new OmsDbException(ex.getMessage());
	} finally {
		// Close errors are dropped, so they cannot replace the query result or the exception
		// already thrown.
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
		}
	}
	return isAdmin;
}

public void setMemId(int memId) {
	m_memId = memId;
}

public void setOrgId(int orgId) {
	m_orgId = orgId;
}

public void setNativeOmsUser(boolean nativeUser) {
	m_nativeOmsUser = nativeUser;
}

public void setSuperUser(boolean superUser) {
	m_superUser = superUser;
}

@Override
public String toString() {
	// Leaves out the account name and password, and puts each field on its own line after an
	// OmsUser: header.
	return new String(new StringBuilder("OmsUser:").append("\n")
			.append("User name:").append(getUserName()).append("\n")
			.append("Org name:").append(getOrgName()).append("\n")
			.append("Member Id:").append(getMemId()).append("\n")
			.append("OrgId:").append(getOrgId()).append("\n")
			.append("NativeOmsUser:").append(isNativeOmsUser()).append("\n")
			.append("SuperUser:").append(isSuperUser()).toString());
}

}
