/*
 * Manages logins, stored passwords and the om_security privilege table for organizations and
 * members over one JDBC connection. authenticate resolves a user's organization and then checks a
 * stored password, an LDAP lookup or, for the super user, a direct database login. grant and
 * revoke route each request by its rights value to the administrator or access-right helpers.
 * Those helpers read the current om_security row, merge or subtract bits, check the result with
 * isValidRights and then insert, update or delete the row before committing. Most methods run
 * their SQL on one shared Statement field, and apart from close, each place that closes it creates
 * a new one at once so the next call finds an open statement.
 */
package oct.omm.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsObject;

/**
 * Keeps the connection taken from OmsDbConn for its whole lifetime; close releases only the
 * statement, never the connection.
 */
public class OmsDbSecurity
{
	/**
	 * Stored in the object_type column of om_security; grant and revoke pass on only this value
	 * and OMS_ORGANIZATION, mapping any other type to -1.
	 */
	public static final int OMS_MEMBER = 0;
	public static final int OMS_ORGANIZATION = 1;
	// The remaining object types are not supported by grant and revoke
	public static final int OMS_ROLE = 2 ;
	public static final int OMS_VLINK = 3 ;
	public static final int OMS_ATTRIBDEF = 4 ;
	public static final int OMS_SERVER_ADMIN = 5 ;
	public static final int OMS_EVENT = 6 ;

	private Connection      m_con;
	/**
	 * Shared by every query here; executing a new query on a JDBC Statement closes its previous
	 * ResultSet, so a method must read all it needs from one result before issuing the next
	 * statement.
	 */
	private Statement       m_stmt;
	/**
	 * Compared case-insensitively; the super user is recognised by this name together with an
	 * empty organization name.
	 */
	private String          m_superUser;
	private String          m_database;
	private OmsDbRel        m_dbRel = null;
	/**
	 * When null, members of non-native organizations cannot log in, because authenticate then
	 * throws LOGIN_FAILED for them.
	 */
	private OmsLdap        m_ldap = null;

	/**
	 * Message texts for the OmsAuthExceptions thrown by the checks below; INCORRECT_PASSWORD gets
	 * " for " and the user name appended in authenticate.
	 */
	private static final String NOT_AUTHORIZED = "Not Authorized";
	private static final String LOGIN_FAILED = "Authentication failed";
	private static final String CANNOT_GRANT_ADMIN_ALL = "Must grant Administrator rights to individual members";
	private static final String GRANTEE_NOT_FOUND = "Grantee does not exist";
	private static final String INVALID_OPERATION = "Invalid Operation";
	private static final String INVALID_ORGANIZATION = "Organization does not exist";
	private static final String MEMBER_NOT_FOUND = "Member to be accessed does not exist";
	private static final String INVALID_OBJECT_TYPE = "Object Type must be OMS_MEMBER or OMS_ORGANIZATION";
	private static final String INVALID_RIGHTS = "The access right passed in the API is not valid";
	private static final String INVALID_RIGHTS_COMBO = "The Grant or Revoke "
		+ "operation failed because the resulting combination of "
		+ "privileges would be invalid";
	private static final String CANNOT_SPECIFY_ORG = "This access right can only be granted on the domain, not a specific organization";
	private static final String NOTHING_TO_REVOKE = "The privileges to be revoked does not exist";
	private static final String NON_USER_ORG = "The member belongs to a non-user organization, and cannot be an OMS user";
	private static final String CANNOT_SET_PASSWORD = "Cannot set the password of a non-native user from OMS";
	private static final String INCORRECT_PASSWORD = "Incorrect password";
	private static final String LDAP_LOGIN_FAILED = "LDAP Authentication failed";

	public OmsDbSecurity(OmsDbConn dbConn, String superUser, String database, OmsDbRel dbRel, OmsLdap ldap)
	{
		m_con = dbConn.getConn();
		try {
			m_stmt = m_con.createStatement();
		} catch (java.sql.SQLException sqe) {
		}
		m_superUser  = superUser;
		m_database   = database;
		m_dbRel = dbRel;
		m_ldap = ldap;
	}

	/**
	 * Returns true or throws; it never returns false. On success it fills the OmsUser with either
	 * the super-user flag or the org id, native flag, account name and, for native members, the
	 * member id. The organization row decides the login path before any member row is read.
	 */
	public boolean authenticate(OmsUser user, String password, String urlHost) throws OmsDbException, OmsAuthException
	{
		ResultSet rs = null;
		String sqlText = null;
		String actualPassword = null;

		// First determine whether super user has logged in.
		if (user.getOrgName().equals(""))
		{
			if (user.getUserName().equalsIgnoreCase(m_superUser))
			{
				// The super user's password is checked by opening a real JDBC connection to
				// urlHost with these credentials; it is closed at once and only its success
				// matters.
				try {
					Properties props = new Properties();
					props.put("user", user.getUserName());
					props.put("password", password);
					Connection con = DriverManager.getConnection(urlHost, props);
					con.close();
				} catch (SQLException ex) {
					throw new OmsAuthException(LOGIN_FAILED);
				}
				user.setSuperUser(true);
				return true;
			}
			else
			{
				throw new OmsAuthException(LOGIN_FAILED);
			}
		}

		try {
			sqlText = "SELECT orgid, orgtype " +
					"FROM om_orgname " +
					"WHERE orgname = '" +
					OmsObject.fixQuoteForSQL(user.getOrgName()) + "'";

			rs = m_stmt.executeQuery(sqlText);

			if (rs.next() == false)
			{
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsAuthException(INVALID_ORGANIZATION);
			}

			// orgtype 0 is native with the password kept in om_orgmember, 1 may not log in, and 2
			// and 3 go to m_ldap; any other value leaves the user's native flag as it already was.
			int orgtype = rs.getInt(2);
			if (orgtype == 0)
			{
				user.setNativeOmsUser(true);
			}
			else if (orgtype == 1)
			{
				throw new OmsAuthException(NON_USER_ORG);
			}
			else if (orgtype == 2)
			{
				user.setNativeOmsUser(false);
			}
			else if (orgtype == 3)
			{
				user.setNativeOmsUser(false);
			}

			user.setOrgId(rs.getInt(1));

			if (user.isNativeOmsUser())
			{
				// First check whether this userid is defined for the specified organization.
				sqlText = "SELECT memid, passwd " +
						"FROM om_orgmember " +
						"WHERE orgid = " + user.getOrgId() +
						" AND memname = '" + OmsObject.fixQuoteForSQL(user.getUserName()) + "'";
				// Reusing m_stmt closes the organization ResultSet, which is why org id and type
				// were read from it before this query.
				rs = m_stmt.executeQuery(sqlText);

				if (rs.next() == false)
				{
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsAuthException(LOGIN_FAILED);
				}

				// Then check the password
				actualPassword = rs.getString(2);
				// A null stored password counts as empty, so a NULL passwd column and a supplied
				// empty password match.
				if (actualPassword == null)
				{
					actualPassword = new String("");
				}

				if (password.equals(actualPassword) == false)
				{
					throw new OmsAuthException(INCORRECT_PASSWORD + " for " + user.getUserName());
				}

				user.setMemId(rs.getInt(1));
				// For native members the account name is the login name itself; the LDAP path
				// below takes it from the value m_ldap.authenticate returns.
				user.setAcctName(user.getUserName());
			}
			else if (user.isNativeOmsUser() == false && m_ldap != null)
			{
				try {
					String userName = m_ldap.authenticate(user.getUserName(), password,
														  user.getOrgId());
					user.setAcctName(userName);

				} catch (OmsDbException omsdbex) {
					// The LDAP failure becomes an OmsAuthException that carries the text of the
					// original exception.
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsAuthException(LDAP_LOGIN_FAILED + " " + omsdbex.toString());
				}
			}
			else
			{
				throw new OmsAuthException(LOGIN_FAILED);
			}
		} catch (SQLException ex) {
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("authenticate - throwing SQLException " + ex.getMessage());
			throw new OmsDbException(ex.getMessage());
		}
		finally {
			// Runs on every exit, including failed logins, to close the last ResultSet that was
			// opened.
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
				try {
					m_stmt.close();
					m_stmt = m_con.createStatement();
				} catch (SQLException exx) {
					throw new OmsDbException(exx.getMessage());
				}
				throw new OmsDbException(ex.getMessage());
			}
		}
		return true;
	}

	public boolean isAuthorized(OmsUser user, int objectType, int objectOrgId, int objectMemId, String objectMemName, int operation) throws OmsDbException, OmsAuthException
	{
		// No permission check is performed
		return true;
	}

	/**
	 * Gives one member domain-wide administrator rights by writing two om_security rows with
	 * object_orgid 0, one for organizations and one for members, each with all four access flags
	 * and admin_access 'Y'. Only the super user may call it, and the grantee must be named by
	 * member id with granteeOrgId 0; e.g. (0, 42) passes, while (7, 42) or (0, 0) throw
	 * CANNOT_GRANT_ADMIN_ALL.
	 */
	private void grantAdminRight(OmsUser grantor, int granteeOrgId, int granteeMemId) throws OmsDbException, OmsAuthException
	{
		ResultSet rs = null;
		String sqlText = null;

		if (grantor.isSuperUser() == false)
		{
			throw new OmsAuthException(NOT_AUTHORIZED);
		}

		if (granteeOrgId != 0 || granteeMemId == 0)
		{
			throw new OmsAuthException(CANNOT_GRANT_ADMIN_ALL);
		}

		try {
			// Get grantee's orgid
			sqlText = "SELECT orgid " +
					"FROM om_orgmember " +
					"WHERE memid = " + granteeMemId;
			rs = m_stmt.executeQuery(sqlText);
			if (rs.next() == false)
			{
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsAuthException(GRANTEE_NOT_FOUND);
			}
			// The caller's granteeOrgId, which had to be 0, is replaced by the member's real
			// organization, since that is part of the om_security key.
			granteeOrgId = rs.getInt(1);
			rs.close();

			// Upsert: an existing admin row for organizations only has its four flags set to 'Y';
			// otherwise a new row is inserted with relid 0 and owner 'N'.
			sqlText = "SELECT 1 " +
					"from om_security  " +
					"WHERE orgid = " + granteeOrgId +
					" AND   memid = " + granteeMemId +
					" AND   object_type = " + OMS_ORGANIZATION +
					" AND   object_orgid = 0" +
					" AND   admin_access = 'Y' ";
			rs = m_stmt.executeQuery(sqlText);

			if (rs.next() == true)
			{
				sqlText = "UPDATE om_security " +
						" SET  read_access = 'Y', " +
						" update_access = 'Y', " +
						" create_access = 'Y', " +
						" delete_access = 'Y'  " +
						"WHERE orgid = " + granteeOrgId +
						" AND   memid = " + granteeMemId +
						" AND   object_type = " + OMS_ORGANIZATION +
						" AND   object_orgid = 0" +
						" AND   admin_access = 'Y' ";
			}
			else
			{
				sqlText = "INSERT INTO om_security (orgid, memid, relid, object_type, object_orgid, read_access, update_access, create_access, delete_access, admin_access, owner) VALUES (" +
					    granteeOrgId + "," + granteeMemId + "," +
					    " 0, " + OMS_ORGANIZATION + "," +
					    " 0, 'Y', 'Y', 'Y', 'Y', 'Y', 'N')";
			}
			m_stmt.executeUpdate(sqlText);

			// Grant the same rights on members
			sqlText = "SELECT 1 " +
					"from om_security  " +
					"WHERE orgid = " + granteeOrgId +
					" AND   memid = " + granteeMemId +
					" AND   object_type = " + OMS_MEMBER +
					" AND   object_orgid = 0" +
					" AND   admin_access = 'Y' ";
			rs = m_stmt.executeQuery(sqlText);

			if (rs.next() == true)
			{
				sqlText = "UPDATE om_security " +
						" SET  read_access = 'Y', " +
						" update_access = 'Y', " +
						" create_access = 'Y', " +
						" delete_access = 'Y'  " +
						"WHERE orgid = " + granteeOrgId +
						" AND   memid = " + granteeMemId +
						" AND   object_type = " + OMS_MEMBER +
						" AND   object_orgid = 0" +
						" AND   admin_access = 'Y' ";
			}
			else
			{
				sqlText = "INSERT INTO om_security (orgid, memid, relid, object_type, object_orgid, read_access, update_access, create_access, delete_access, admin_access, owner) VALUES (" +
					    granteeOrgId + "," + granteeMemId + "," +
					    " 0, " + OMS_MEMBER + "," +
					    " 0, 'Y', 'Y', 'Y', 'Y', 'Y', 'N')";
			}
			m_stmt.executeUpdate(sqlText);

			// Commit happens only after both rows are written; an SQL error before it leads to the
			// rollback in the catch below.
			OmsDbOthers.commit(m_con);
			m_stmt.close();
			m_stmt = m_con.createStatement();
		} catch (SQLException ex) {
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("granAdmin - throwing SQLException " + ex.getMessage());
			throw new OmsDbException(ex.getMessage());
		}
		finally {
			// Whenever a ResultSet was opened, the statement is closed and replaced again here,
			// even when the success path already did so.
			try {
				if (rs != null)
				{
					rs.close();
					m_stmt.close();
					m_stmt = m_con.createStatement();
				}
			} catch (SQLException ex) {
				try {
					m_stmt.close();
					m_stmt = m_con.createStatement();
				} catch (SQLException exx) {
					throw new OmsDbException(exx.getMessage());
				}
			}
		}
	}

	// Allowed privilege combinations (read = 1, update = 2, create = 4, delete = 8) per object type
	private boolean isValidRights(int rights, int objectType)
	{
		// Organizations accept only 1, 4 and 5. Members accept exactly the odd values from 1 to
		// 15, so any combination that contains bit 1; e.g. 9 passes while 8 or 6 fail. Any value
		// above 15 or below 1 fails for both types.
		if (objectType == OMS_ORGANIZATION)
		{
			if (rights != 1 &&
				rights != 4 &&
				rights != 5)
				return false;
		}
		else // OMS_MEMBER
		{
			if (rights != 1 &&
				rights != 3 &&
				rights != 5 &&
				rights != 9 &&
				rights != 7 &&
				rights != 13 &&
				rights != 11 &&
				rights != 15)
				return false;
		}
		return true;
	}

	/**
	 * Adds access bits for the grantee key (org, member, relid) on one object type within
	 * objectOrgId, where 0 means the whole domain. The checks run in order: object type, grantor
	 * authority, existence of the object organization, the create-on-domain rule, then grantee
	 * lookup. Each check throws before anything is written.
	 */
	private void grantAccessRight(OmsUser grantor,
								  int granteeOrgId, int granteeMemId,
								  int granteeRelId, int objectType,
								  int objectOrgId, int rights) throws OmsDbException, OmsAuthException
	{
		ResultSet rs = null;
		String sqlText = null;

		try {
			int origRights = 0;
			char read_access = 'N';
			char create_access = 'N';
			char update_access = 'N';
			char delete_access = 'N';

			// Receives -1 when grant was given a type other than OMS_MEMBER or OMS_ORGANIZATION.
			if (objectType != OMS_MEMBER && objectType != OMS_ORGANIZATION)
			{
				throw new OmsAuthException(INVALID_OBJECT_TYPE);
			}

			if (grantor.isSuperUser() == false)
			{
				// Check that grantor owns the object's organization or is a domain administrator
				sqlText = "SELECT 1 " +
						"FROM   om_security " +
						"WHERE memid = " + grantor.getMemId() + " " +
						"AND  (     (object_orgid = " + objectOrgId + " AND owner = 'Y')" +
						"        OR (object_orgid = 0 AND admin_access = 'Y')             )";
				rs = m_stmt.executeQuery(sqlText);

				if (rs.next() == false)
				{
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsAuthException(NOT_AUTHORIZED);
				}
			}

			// objectOrgId 0 stands for the domain and is not looked up; a positive id must exist
			// in om_orgname.
			if (objectOrgId > 0)
			{
				sqlText = "SELECT 1 " +
						"FROM   om_orgname " +
						"WHERE  orgid = " + objectOrgId;
				rs = m_stmt.executeQuery(sqlText);

				if (rs.next() == false)
				{
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsAuthException(INVALID_ORGANIZATION);
				}
			}

			if (objectType == OMS_ORGANIZATION)
			{
				// Create access on organizations can only be granted on the domain
				if ((rights & OmsObject.OMS_CREATE) > 0 && objectOrgId != 0) {
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsAuthException(CANNOT_SPECIFY_ORG);
				}
			}

			// Only a positive member id is resolved, and its organization then replaces whatever
			// granteeOrgId the caller passed.
			if (granteeMemId > 0)
			{
				// Get grantee's orgid
				sqlText = "SELECT orgid " +
						"FROM om_orgmember " +
						"WHERE memid = " + granteeMemId;
				rs = m_stmt.executeQuery(sqlText);
				if (rs.next() == false)
				{
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsAuthException(GRANTEE_NOT_FOUND);
				}
				granteeOrgId = rs.getInt(1);
				rs.close();
			}

			// Get original set of privileges
			sqlText = "SELECT read_access, create_access, update_access, delete_access " +
					"from om_security  " +
					"WHERE orgid = " + granteeOrgId +
					" AND   memid = " + granteeMemId +
					" AND   relid = " + granteeRelId +
					" AND   object_type = " + objectType +
					" AND   object_orgid = " + objectOrgId +
					" AND   admin_access = 'N' " +
					" AND   owner = 'N' ";
			rs = m_stmt.executeQuery(sqlText);
			if (rs.next() == true)
			{
				// This SELECT returns read, create, update, delete, while the INSERT below lists
				// its columns as read, update, create, delete; keep each order paired with its own
				// statement.
				if (rs.getString(1).equals("Y"))
				{
					origRights |= OmsObject.OMS_READ;
				}
				if (rs.getString(2).equals("Y"))
				{
					origRights |= OmsObject.OMS_CREATE;
				}
				if (rs.getString(3).equals("Y"))
				{
					origRights |= OmsObject.OMS_UPDATE;
				}
				if (rs.getString(4).equals("Y"))
				{
					origRights |= OmsObject.OMS_DELETE;
				}

				// Combine original rights with newly granted rights.
				rights |= origRights;

				read_access = ((rights & OmsObject.OMS_READ) > 0 ? 'Y' : 'N');
				create_access = ((rights & OmsObject.OMS_CREATE) > 0 ? 'Y' : 'N');
				update_access = ((rights & OmsObject.OMS_UPDATE) > 0 ? 'Y' : 'N');
				delete_access = ((rights & OmsObject.OMS_DELETE) > 0 ? 'Y' : 'N');

				sqlText = "UPDATE om_security  " +
						"SET  read_access = '" + read_access + "', " +
						"      create_access = '" + create_access + "', " +
						"      update_access = '" + update_access + "', " +
						"      delete_access = '" + delete_access + "'" +
						" WHERE orgid = " + granteeOrgId +
						" AND   memid = " + granteeMemId +
						" AND\trelid = " + granteeRelId +
						" AND   object_type = " + objectType +
						" AND   object_orgid = " + objectOrgId +
						" AND   admin_access = 'N'" +
						" AND   owner = 'N'";
			}
			else
			{
				// With no existing row the new row holds exactly the requested bits, and
				// origRights stays 0, so the insert always runs once the rights pass validation.
				read_access = ((rights & OmsObject.OMS_READ) > 0 ? 'Y' : 'N');
				create_access = ((rights & OmsObject.OMS_CREATE) > 0 ? 'Y' : 'N');
				update_access = ((rights & OmsObject.OMS_UPDATE) > 0 ? 'Y' : 'N');
				delete_access = ((rights & OmsObject.OMS_DELETE) > 0 ? 'Y' : 'N');

				sqlText = "INSERT INTO om_security (orgid, memid, relid, object_type, object_orgid, read_access, update_access, create_access, delete_access, admin_access, owner) VALUES (" +
					    granteeOrgId + "," + granteeMemId + "," + granteeRelId + ", " + objectType +
					    ", " + objectOrgId + ", " +
					    "'" + read_access + "', " +
					    "'" + update_access + "', " +
					    "'" + create_access + "'," +
					    "'" + delete_access + "', " +
					    "'N', 'N')";
			}
			// Validation uses the merged value, so a grant can fail because of rights already
			// held; e.g. an organization row holding 1 that is granted 2 yields 3, which
			// isValidRights rejects. The prepared SQL text is then never run.
			if (isValidRights(rights, objectType) == false) {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsAuthException(INVALID_RIGHTS_COMBO);
			}

			// If nothing has changed (i.e. rights are already granted), no need to execute update statement
			if (origRights != rights)
			{
				m_stmt.executeUpdate(sqlText);
			}
			// Commit is called even when no statement was executed because the rights were already
			// present.
			OmsDbOthers.commit(m_con);
		} catch (SQLException ex) {
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("granAdmin - throwing SQLException " + ex.getMessage());
			throw new OmsDbException(ex.getMessage());
		}
		finally {
			try {
				if (rs != null)
				{
					rs.close();
					m_stmt.close();
					m_stmt = m_con.createStatement();
				}
			} catch (SQLException ex) {
				try {
					OmsDbOthers.rollback(m_con);
					m_stmt.close();
					m_stmt = m_con.createStatement();
				} catch (SQLException exx) {
					throw new OmsDbException(exx.getMessage());
				}
			}
		}
	}

	/**
	 * Picks the path from the rights value. Exactly OmsObject.OMS_ADMIN goes to grantAdminRight
	 * and ignores objectType, granteeRelId and objectOrgId. Any other value with one of its low
	 * four bits set goes to grantAccessRight, and all remaining values throw INVALID_RIGHTS.
	 */
	public void grant(OmsUser grantor, int granteeOrgId, int granteeMemId, int granteeRelId, int objectType, int objectOrgId, int rights) throws OmsDbException, OmsAuthException
	{
		try {
			int dbObjectType;

			// Unsupported types become -1, which grantAccessRight rejects with
			// INVALID_OBJECT_TYPE.
			switch (objectType) {
				case OMS_MEMBER:
					dbObjectType = OMS_MEMBER;
					break;
				case OMS_ORGANIZATION:
					dbObjectType = OMS_ORGANIZATION;
					break;
				default:
					dbObjectType = -1;
					break;
			}

			// 16 is the administrator right, the low four bits are the access rights
			if (rights == OmsObject.OMS_ADMIN)
			{
				grantAdminRight(grantor, granteeOrgId, granteeMemId);
			}
			else if ((rights & 0xf) > 0)
			{
				grantAccessRight(grantor,
								 granteeOrgId, granteeMemId,
								 granteeRelId, dbObjectType,
								 objectOrgId, rights);
			}
			else
			{
				throw new OmsAuthException(INVALID_RIGHTS);
			}
		}
		catch (OmsDbException x1) {
			throw x1;
		}
		catch (OmsAuthException x2) {
			throw x2;
		}
	}

	/**
	 * Removes the member's admin rows, which covers both rows grantAdminRight writes. Only the
	 * super user may do this, and when no row matches it throws NOTHING_TO_REVOKE.
	 */
	private void revokeAdminRight(OmsUser revoker, int revokeeOrgId, int revokeeMemId) throws OmsDbException, OmsAuthException
	{
		ResultSet rs = null;
		String sqlText = null;

		if (revoker.isSuperUser() == false)
		{
			throw new OmsAuthException(NOT_AUTHORIZED);
		}

		try {
			sqlText = "DELETE FROM om_security  " +
					"WHERE memid = " + revokeeMemId +
					" AND   admin_access = 'Y' ";
			// Matched on member id alone, so admin rows of every object type and object
			// organization are deleted together.
			int numDeleted = m_stmt.executeUpdate(sqlText);
			if (numDeleted == 0)
			{
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsAuthException(NOTHING_TO_REVOKE);
			}

			OmsDbOthers.commit(m_con);
		} catch (SQLException ex) {
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("revokeAdmin - throwing SQLException " + ex.getMessage());
			throw new OmsDbException(ex.getMessage());
		}
		finally {
			try {
				if (rs != null)
				{
					rs.close();
					m_stmt.close();
					m_stmt = m_con.createStatement();
				}
			} catch (SQLException ex) {
				try {
					m_stmt.close();
					m_stmt = m_con.createStatement();
				} catch (SQLException exx) {
					throw new OmsDbException(exx.getMessage());
				}
			}
		}
	}

	/**
	 * Removes bits from one plain access row and deletes the row once no bits remain. It runs the
	 * same checks as grantAccessRight except the object-organization lookup and the
	 * create-on-domain rule. A missing row is an error here rather than a reason to insert.
	 */
	private void revokeAccessRight(OmsUser revoker, int revokeeOrgId,
								   int revokeeMemId, int revokeeRelId,
								   int objectType, int objectOrgId,
								   int revokeRights) throws OmsDbException, OmsAuthException
	{
		ResultSet rs = null;
		String sqlText = null;
		try {
			char read_access = 'N';
			char create_access = 'N';
			char update_access = 'N';
			char delete_access = 'N';
			int origRights = 0;


			if (objectType != OMS_MEMBER && objectType != OMS_ORGANIZATION)
			{
				throw new OmsAuthException(INVALID_OBJECT_TYPE);
			}

			if (revoker.isSuperUser() == false)
			{
				// Check that revoker owns the object's organization or is a domain administrator
				sqlText = "SELECT 1 " +
						"FROM   om_security " +
						"WHERE memid = " + revoker.getMemId() + " " +
						"AND  (     (object_orgid = " + objectOrgId + " AND owner = 'Y')" +
						"        OR (object_orgid = 0 AND admin_access = 'Y')             )";
				rs = m_stmt.executeQuery(sqlText);

				// Unlike the grant path, this throws without replacing the statement; the finally
				// block closes and recreates it because rs is set.
				if (rs.next() == false)
				{
					throw new OmsAuthException(NOT_AUTHORIZED);
				}
			}

			// Any non-zero member id is resolved, and its organization then replaces revokeeOrgId.
			if (revokeeMemId != 0)
			{
				sqlText = "SELECT orgid " +
						"FROM   om_orgmember " +
						"WHERE memid = " + revokeeMemId;
				rs = m_stmt.executeQuery(sqlText);
				if (rs.next() == false)
				{
					throw new OmsAuthException(MEMBER_NOT_FOUND);
				}
				revokeeOrgId = rs.getInt(1);
			}

			// Get original set of rights
			sqlText = "SELECT read_access, create_access, update_access, delete_access " +
					"from om_security  " +
					"WHERE orgid = " + revokeeOrgId +
					" AND   memid = " + revokeeMemId +
					" AND   relid = " + revokeeRelId +
					" AND   object_type = " + objectType +
					" AND   object_orgid = " + objectOrgId +
					" AND   admin_access = 'N' " +
					" AND   owner = 'N' ";
			rs = m_stmt.executeQuery(sqlText);
			if (rs.next() == false)
			{
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsAuthException(NOTHING_TO_REVOKE);
			}

			if (rs.getString(1).equals("Y"))
			{
				origRights |= OmsObject.OMS_READ;
			}
			if (rs.getString(2).equals("Y"))
			{
				origRights |= OmsObject.OMS_CREATE;
			}
			if (rs.getString(3).equals("Y"))
			{
				origRights |= OmsObject.OMS_UPDATE;
			}
			if (rs.getString(4).equals("Y"))
			{
				origRights |= OmsObject.OMS_DELETE;
			}

			// Remaining rights: the original ones without the revoked ones
			revokeRights = ~(((~origRights) | revokeRights));
			read_access = ((revokeRights & OmsObject.OMS_READ) > 0 ? 'Y' : 'N');
			create_access = ((revokeRights & OmsObject.OMS_CREATE) > 0 ? 'Y' : 'N');
			update_access = ((revokeRights & OmsObject.OMS_UPDATE) > 0 ? 'Y' : 'N');
			delete_access = ((revokeRights & OmsObject.OMS_DELETE) > 0 ? 'Y' : 'N');
			// Zero remaining bits deletes the row instead of storing four 'N' flags; e.g. revoking
			// 1 from 1 deletes it.
			if (revokeRights > 0)
			{
				sqlText = "UPDATE om_security  " +
						"SET  read_access = '" + read_access + "', " +
						"      create_access = '" + create_access + "', " +
						"      update_access = '" + update_access + "', " +
						"      delete_access = '" + delete_access + "'" +
						" WHERE orgid = " + revokeeOrgId +
						" AND   memid = " + revokeeMemId +
						" AND   relid = " + revokeeRelId +
						" AND   object_type = " + objectType +
						" AND   object_orgid = " + objectOrgId +
						" AND   admin_access = 'N'" +
						" AND   owner = 'N'";
			}
			else
			{
				sqlText = "DELETE FROM om_security  " +
						"WHERE orgid = " + revokeeOrgId +
						" AND   memid = " + revokeeMemId +
						" AND   relid = " + revokeeRelId +
						" AND   object_type = " + objectType +
						" AND   object_orgid = " + objectOrgId +
						" AND   admin_access = 'N'" +
						" AND   owner = 'N'";
			}

			// A zero remainder is allowed because it means deletion; otherwise what is left must
			// still be valid, e.g. a member row holding 3 with 1 revoked leaves 2, which is
			// rejected.
			if (isValidRights(revokeRights, objectType) == false && revokeRights != 0) {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsAuthException(INVALID_RIGHTS_COMBO);
			}

			// Skip the statement when the rights are unchanged, unless the row is to be deleted.
			if (origRights != revokeRights || revokeRights == 0)
			{
				// A zero count means the row no longer matched, and it is reported as
				// NOTHING_TO_REVOKE for the update and the delete alike.
				int numrowsDeleted = m_stmt.executeUpdate(sqlText);
				if (numrowsDeleted == 0)
				{
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsAuthException(NOTHING_TO_REVOKE);
				}
			}
			OmsDbOthers.commit(m_con);
		} catch (SQLException ex) {
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("granAdmin - throwing SQLException " + ex.getMessage());
			throw new OmsDbException(ex.getMessage());
		}
		finally {
			try {
				if (rs != null)
				{
					rs.close();
					m_stmt.close();
					m_stmt = m_con.createStatement();
				}
			} catch (SQLException ex) {
				try {
					m_stmt.close();
					m_stmt = m_con.createStatement();
				} catch (SQLException exx) {
					throw new OmsDbException(exx.getMessage());
				}
			}
		}
	}

	/**
	 * Routes exactly as grant does: exactly OmsObject.OMS_ADMIN goes to revokeAdminRight, which is
	 * not given objectType, revokeeRelId or objectOrgId, and values with none of the low four bits
	 * set throw INVALID_RIGHTS.
	 */
	public void revoke(OmsUser revoker, int revokeeOrgId, int revokeeMemId, int revokeeRelId,
					   int objectType, int objectOrgId, int rights)
		throws OmsDbException, OmsAuthException
	{
		try {
			int dbObjectType;

			switch (objectType) {
				case OMS_MEMBER:
					dbObjectType = OMS_MEMBER;
					break;
				case OMS_ORGANIZATION:
					dbObjectType = OMS_ORGANIZATION;
					break;
				default:
					dbObjectType = -1;
					break;
			}

			// 16 is the administrator right, the low four bits are the access rights
			if (rights == OmsObject.OMS_ADMIN)
			{
				revokeAdminRight(revoker, revokeeOrgId, revokeeMemId);
			}
			else if ((rights & 0xf) > 0)
			{
				revokeAccessRight(revoker,
								  revokeeOrgId, revokeeMemId, revokeeRelId,
								  dbObjectType, objectOrgId, rights);
			}
			else
			{
				throw new OmsAuthException(INVALID_RIGHTS);
			}
		}
		catch (OmsDbException x1) {
			throw x1;
		}
		catch (OmsAuthException x2) {
			throw x2;
		}
	}

	//*********************************************************************************************
	//  A member may change its own password by giving the old one;
	//  super users and administrators may set any member's password without it.
	//*********************************************************************************************
	public void setPassword(OmsUser user, int memid, String oldPassword, String newPassword)
		throws OmsDbException, OmsAuthException
	{
		ResultSet rs = null;
		String sqlText = null;
		String actualOldPassword = null;
		boolean oldPasswordRequired = true;

		try {
			// Acting on one's own member id always requires the old password, even for a super
			// user or administrator; only acting on another member removes that need.
			if (user.getMemId() != memid)
			{
				if (user.isSuperUser() == true)
				{
					oldPasswordRequired = false;
				}
				else if (user.isAdministrator(m_stmt) == true)
				{
					oldPasswordRequired = false;
				}
				else
				{
					throw new OmsAuthException(NOT_AUTHORIZED);
				}
			}

			// The join needs the member's organization to be present in om_orgname; otherwise the
			// member is reported as MEMBER_NOT_FOUND.
			sqlText = "SELECT n.orgtype, m.passwd " +
					"FROM   om_orgname n, om_orgmember m " +
					"WHERE  n.orgid = m.orgid " +
					"AND    m.memid = " + memid;
			rs = m_stmt.executeQuery(sqlText);
			if (rs.next() == false)
			{
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsAuthException(MEMBER_NOT_FOUND);
			}

			int orgtype = rs.getInt(1);
			actualOldPassword = rs.getString(2);
			rs.close();

			// orgtype 1 and 2 are refused; 0, 3 and any other value may have a password set here,
			// although authenticate sends orgtype 3 users to LDAP.
			if (orgtype == 1) {
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsAuthException(NON_USER_ORG);
			} else if (orgtype == 2) {
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsAuthException(CANNOT_SET_PASSWORD);
			}


			if (oldPasswordRequired == true)
			{
				// Same rule as authenticate: a NULL stored password matches an empty old password.
				if (actualOldPassword == null)
				{
					actualOldPassword = new String("");
				}

				if (oldPassword.equals(actualOldPassword) == false)
				{
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsAuthException(INCORRECT_PASSWORD);
				}
			}

			sqlText = "UPDATE om_orgmember " +
					   "SET    passwd = '" + OmsObject.fixQuoteForSQL(newPassword) + "' " +
					   "WHERE  memid = " + memid;
			// A zero row count reports MEMBER_NOT_FOUND, as the lookup above does.
			int numrows = m_stmt.executeUpdate(sqlText);
			if (numrows == 0)
			{
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsAuthException(MEMBER_NOT_FOUND);
			}

			OmsDbOthers.commit(m_con);
		} catch (SQLException e) {
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			throw new OmsDbException(e.getMessage());
		} catch (OmsDbException x1) {
			// Auth and DB exceptions thrown inside the try are caught too, so every failure,
			// including a wrong old password, rolls back and replaces the statement before being
			// rethrown.
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			throw x1;
		} catch (OmsAuthException x2) {
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			throw x2;
		}
	}

	//*********************************************************************************************
	//  No authorization check is made. Returns null for members of non-native organizations.
	//*********************************************************************************************
	public String getPassword(int orgid, String memname)  throws OmsDbException, OmsAuthException
	{
		// A value comes back only for members of an orgtype 0 organization; for other types, and
		// when the stored password is NULL, the result is null.
		ResultSet rs = null;
		String sqlText = null;
		String passwd = null;

		try {
			sqlText = "SELECT n.orgtype, m.passwd " +
					"FROM   om_orgname n, om_orgmember m " +
					"WHERE  n.orgid = m.orgid " +
					"AND\tm.memname = '" + OmsObject.fixQuoteForSQL(memname) + "' " +
					"AND    m.orgid = " + orgid;
			OmsDbOthers.debug(1, sqlText);
			rs = m_stmt.executeQuery(sqlText);
			if (rs.next() == false)
			{
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsAuthException(MEMBER_NOT_FOUND);
			}

			int orgtype = rs.getInt(1);
			if (orgtype == 0) {
				passwd = rs.getString(2);
			}
			rs.close();
		} catch (SQLException e) {
			// There is no finally here; on MEMBER_NOT_FOUND the statement was already replaced
			// before the throw, which also closed rs.
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			throw new OmsDbException(e.getMessage());
		}
		return passwd;
	}

	public boolean matchSuperUserName(String name)
	{
		// The same case-insensitive rule authenticate uses to recognise the super user; a null
		// name gives false.
		return m_superUser.equalsIgnoreCase(name);
	}

	/**
	 * Closes only the shared statement, does not create a new one and leaves the connection open;
	 * an SQLException from the close is ignored.
	 */
	public void close() {
		try {
			if (m_stmt != null)
				m_stmt.close();
		} catch (java.sql.SQLException e) {
		}
	}

	/**
	 * Returns every distinct om_security row as an 11-element Vector: five Integers (orgid, memid,
	 * relid, object_type, object_orgid), then six Strings in the order read, create, delete,
	 * update, admin, owner. That order differs from the INSERT statements above. An empty table
	 * gives an empty Vector.
	 */
	public Vector getDistinctRows() throws OmsDbException, OmsAuthException {
		ResultSet rs = null;
		String sqlText = null;
		Vector rowVec = new Vector();
		Vector vec = new Vector();

		try {
			sqlText = "SELECT DISTINCT orgid, memid, relid, object_type, object_orgid, read_access, " +
					"create_access, delete_access, " +
					"update_access, admin_access, owner FROM om_security";


			OmsDbOthers.debug(1, sqlText);
			rs = m_stmt.executeQuery(sqlText);

			//Step through each row and save it to the Vector
			while (rs.next() == true) {
				vec = new Vector();
				vec.add (new Integer(rs.getInt(1)));
				vec.add (new Integer(rs.getInt(2)));
				vec.add (new Integer(rs.getInt(3)));
				vec.add (new Integer(rs.getInt(4)));
				vec.add (new Integer(rs.getInt(5)));
				vec.add (rs.getString(6));
				vec.add (rs.getString(7));
				vec.add (rs.getString(8));
				vec.add (rs.getString(9));
				vec.add (rs.getString(10));
				vec.add (rs.getString(11));
				//Add the vector to our results vector
				rowVec.add (vec);
			}

			// Closing the statement also closes rs, and the new statement keeps m_stmt usable for
			// the next caller.
			m_stmt.close();
			m_stmt = m_con.createStatement();

			//Return the vector of row vectors
			return rowVec;
		} catch (SQLException e) {
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			throw new OmsDbException(e.getMessage());
		}
	}
}
