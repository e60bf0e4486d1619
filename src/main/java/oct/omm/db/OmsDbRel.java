/*
 * Stores relationship definitions (roles and virtual links) in om_reldef, om_relscope and
 * om_vgroup, and resolves their expressions into member lists, membership tests, attribute values
 * and counts. Writes run on the shared m_stmt and m_con, commit on success and roll back on
 * SQLException; after most operations m_stmt is closed and replaced, so the next call starts with
 * no open result set. Resolution walks the scope organizations, and getOrgType picks the path for
 * each one. LDAP organizations go through OorVector and resolveLdap; the others go through
 * OComponentVector SQL, which getMemberList or inMemberList runs either locally or on a pooled
 * external connection. Attribute values are then joined per member by getAttributeValue, and
 * appendOrgResult merges the per-organization [members, values] pairs.
 */
package oct.omm.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.db.dbrel.MemObject;
import oct.omm.db.dbrel.OComponentVector;
import oct.omm.db.dbrel.OorVector;
import oct.omm.db.dbrel.Osql;
import oct.omm.server.OmsConnectionPool;
import oct.omm.server.OmsNNSYSource;
import oct.omm.server.OmsPoolManager;

/**
 * Holds one main connection with a reusable Statement and, optionally, a second connection for
 * relational organizations. The statements are instance fields that the methods close and replace,
 * so calls on one instance must not overlap.
 */
public class OmsDbRel {
    /**
     * Attribute data type codes. They pick the typed value table (om_int_, om_float_, om_char_,
     * om_date_) and the JDBC getter or setter in the switch statements below; raw values use
     * OmsObject.OMS_RAW_ATT instead of a constant here.
     */
    public static final int OMS_INT = 1;
    public static final int OMS_FLOAT = 2;
    public static final int OMS_STRING = 3;
    public static final int OMS_DATE = 6;

    /**
     * Relationship kinds. create stores them as reltype and the expression parsers receive them;
     * isRel treats any value other than TYPE_ROLE as a link.
     */
    public static final int TYPE_ROLE = 1;
    public static final int TYPE_VLINK = 2;

    /**
     * Results of isRole.
     */
    public static final int NOT_ROLE = 0;
    public static final int IS_ROLE = 1;

    /**
     * Results of isLink.
     */
    public static final int NOT_LINK = 0;
    public static final int IS_LINK = 1;

    /**
     * Compared with the first token of a SQLException message split on space, dash and colon; only
     * when it matches is the next token read as an error number.
     */
    private static final String OMS_SERVER_ERR = "ORA"; // error message prefix
														// for om_oci
    // OCI errors: when Oracle cannot find specific tables ...
    public static final int OMS_TABLE_NOT_EXIST_ERR = 942;

    /**
     * Main connection and its shared Statement. Nearly every method closes m_stmt and creates a
     * new one when done, which also closes any ResultSet still open on it.
     */
    public Connection m_con;
    public Statement m_stmt;
    /**
     * When non-null, organizations of type OMS_NON_NATIVE_NONUSER_ORG are resolved through it;
     * when null, they take the OComponentVector path like any other organization.
     */
    protected OmsLdap m_ldap;

    /**
     * Connection and statements for relational organizations. They are set only when the
     * constructor gets a relConn and stay null otherwise.
     */
    public Connection m_relcon;
    public Statement m_relstmt;
    public Statement m_relstmt2;
    /**
     * Relational map handed to every parser call. Methods also treat m_relMap != null as the sign
     * that m_relstmt exists and must be reset, so a non-null map needs a non-null relConn.
     */
    public OmsRelMap m_relMap;

    /**
     * Takes the JDBC connections out of the wrappers, makes one statement on the main connection
     * and two on the relational one. A SQLException ends the setup at the point where it happens
     * and is not rethrown, so the fields not yet set stay null.
     */
    public OmsDbRel(OmsDbConn dbConn, OmsLdap ldapObj, OmsDbConn relConn, OmsRelMap relMap) {
        m_relMap = relMap;
        try {
            m_con = dbConn.getConn();
            m_stmt = m_con.createStatement();
            m_ldap = ldapObj;
            if (relConn != null) {
                m_relcon = relConn.getConn();
                m_relstmt = m_relcon.createStatement();
                m_relstmt2 = m_relcon.createStatement();
            }
        } catch (SQLException se) {
        }
    }

    /**
     * Creates a relationship and returns its new relid. Scope organizations are first looked up by
     * name, and their ids are written back into the caller's scopeList objects. Only then are the
     * om_reldef row, the om_relscope rows and, when clevel >= 0, the om_vgroup row inserted and
     * committed together. Any SQLException rolls the inserts back and is rethrown as
     * OmsDbException.
     */
    public int create(String relname, int relType, String relExpr, OmsObList scopeList, String desc, String moderator,
            int clevel, boolean bScreen, String ownerOrg) throws OmsDbException {
        // An empty scope is rejected before any database work.
        if (scopeList.size() < 1) {
            throw new OmsDbException("Scope not defined.");
        }
        OmsDbOthers.debug(1, "** create relationship");
        int i = 0;
        try {
            // All lookups run before any insert, so an unknown organization name throws with
            // nothing written and no rollback needed; the OmsDbException is not caught by the
            // SQLException handler below.
            for (i = 0; i < scopeList.size(); i++) {
                String orgname = new String(((OmsObject) scopeList.elementAt(i)).getName());
                orgname = OmsObject.fixQuoteForSQL(orgname);
                String sqlText = new String("SELECT DISTINCT orgid from om_orgname WHERE orgname = '" + orgname + "'");
                ResultSet rs = m_stmt.executeQuery(sqlText);
                if (!rs.next()) {
                    // Closing the statement releases the open result set before the exception
                    // leaves the method.
                    m_stmt.close();
                    m_stmt = m_con.createStatement();
                    throw new OmsDbException("Organization not found in database.");
                }
                ((OmsObject) scopeList.elementAt(i)).setId(rs.getInt(1));
                rs.close();
            }
            int relid = OmsDbOthers.getNextId(OmsDbOthers.OMS_DB_REL_ID, m_con);

            // The expression is spliced into the SQL text as a quoted literal, so its quotes are
            // escaped first; name, description and owner go in as bound parameters instead.
            relExpr = OmsObject.fixQuoteForSQL(relExpr);

            // The positional VALUES list relies on om_reldef having its columns in the order
            // relid, relname, reltype, relexp, description, ownerorg, matching the columns getRole
            // reads back.
            String sqlText = new String("INSERT INTO om_reldef" + " VALUES(" + relid + ",?," + relType
                    + ",'" + relExpr + "',?,?)");
            OmsDbOthers.debug(1, sqlText);

            PreparedStatement pStmt = m_con.prepareStatement(sqlText);
            pStmt.setString(1, relname);
            pStmt.setString(2, desc);
            pStmt.setString(3, ownerOrg);
            pStmt.executeUpdate();
            pStmt.close();
            // One om_relscope row is written per scope entry, using the ids filled in by the
            // lookup loop; a name listed twice gives two identical rows.
            for (i = 0; i < scopeList.size(); i++) {
                sqlText = new String("INSERT INTO om_relscope" + " VALUES(" + relid + ","
                        + ((OmsObject) scopeList.elementAt(i)).getId() + ")");
                OmsDbOthers.debug(1, sqlText);
                m_stmt.executeUpdate(sqlText);
            }
            // A negative clevel means no volume group row. Otherwise screen is stored as 1 for
            // true and 0 for false, and the last column, read back as blockid by getRole, is
            // inserted as null.
            if (clevel >= 0) {
                int screen = (bScreen == true) ? 1 : 0;
                sqlText = new String("INSERT INTO om_vgroup" + " VALUES(" + relid + ",?," + clevel
                        + "," + screen + ", null)");
                OmsDbOthers.debug(1, sqlText);
                pStmt = m_con.prepareStatement(sqlText);
                pStmt.setString(1, moderator);
                pStmt.executeUpdate();
                pStmt.close();
            }
            m_stmt.close();
            m_stmt = m_con.createStatement();
            OmsDbOthers.commit(m_con);
            return relid;
        } catch (SQLException ex) {
            // If the rollback or the statement renewal fails, that second error is thrown instead
            // of the original one.
            try {
                OmsDbOthers.rollback(m_con);

                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        }
    }

    /**
     * Removes the definition, its scope rows and its volume group row in one transaction. A relid
     * with no rows deletes nothing and still commits.
     */
    public void delete(int relid) throws OmsDbException {
        try {
            String sqlText = new String("DELETE FROM om_reldef where relid = " + relid);
            m_stmt.executeUpdate(sqlText);

            sqlText = new String("DELETE FROM om_relscope where relid = " + relid);
            m_stmt.executeUpdate(sqlText);

            sqlText = new String("DELETE FROM om_vgroup where relid = " + relid);
            m_stmt.executeUpdate(sqlText);

            m_stmt.close();
            m_stmt = m_con.createStatement();
            OmsDbOthers.commit(m_con);
        } catch (SQLException ex) {
            try {
                OmsDbOthers.rollback(m_con);

                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        }
    }

    /**
     * Replaces relexp for one relid. The expression is quote-escaped and inlined in the SQL,
     * unlike the bound owner and description in the next two updates.
     */
    public void updateExpr(int relid, String relExpr) throws OmsDbException {
        try {
            relExpr = OmsObject.fixQuoteForSQL(relExpr);

            String sqlText = new String("UPDATE om_reldef set relexp = '" + relExpr + "' where relid = " + relid);
            m_stmt.executeUpdate(sqlText);
            m_stmt.close();
            m_stmt = m_con.createStatement();
            OmsDbOthers.commit(m_con);
        } catch (SQLException ex) {
            try {
                OmsDbOthers.rollback(m_con);

                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        }
    }

    /**
     * Sets ownerorg through a bound parameter and commits. An unknown relid updates no rows and
     * raises no error.
     */
    public void updateOwner(int relid, String owner) throws OmsDbException {
        try {
            String sqlText = new String("UPDATE om_reldef set ownerorg = ? where relid = " + relid);
            PreparedStatement pStmt = m_con.prepareStatement(sqlText);
            pStmt.setString(1, owner);
            pStmt.executeUpdate();
            pStmt.close();
            m_stmt.close();
            m_stmt = m_con.createStatement();
            OmsDbOthers.commit(m_con);
        } catch (SQLException ex) {
            try {
                OmsDbOthers.rollback(m_con);

                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        }
    }

    /**
     * Same pattern as updateOwner, applied to the description column.
     */
    public void updateDesc(int relid, String desc) throws OmsDbException {
        try {
            String sqlText = new String("UPDATE om_reldef set description = ? where relid = " + relid);
            PreparedStatement pStmt = m_con.prepareStatement(sqlText);
            pStmt.setString(1, desc);
            pStmt.executeUpdate();
            pStmt.close();
            m_stmt.close();
            m_stmt = m_con.createStatement();
            OmsDbOthers.commit(m_con);
        } catch (SQLException ex) {
            try {
                OmsDbOthers.rollback(m_con);
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        }
    }

    /**
     * Replaces the scope of a relationship. Names are resolved to ids first, and the ids are
     * written into the caller's objects. Then every old om_relscope row is deleted and the new
     * ones are inserted in the same transaction. An empty scopeList leaves the relationship with
     * no scope rows.
     */
    public void updateScope(int relid, OmsObList scopeList) throws OmsDbException {
        try {
            int i = 0;
            // As in create, an unknown name throws before the delete runs, so the old scope stays
            // untouched.
            for (i = 0; i < scopeList.size(); i++) {
                String orgname = new String(((OmsObject) scopeList.elementAt(i)).getName());
                orgname = OmsObject.fixQuoteForSQL(orgname);
                String sqlText = new String("SELECT DISTINCT orgid from om_orgname WHERE orgname = '" + orgname + "'");
                ResultSet rs = m_stmt.executeQuery(sqlText);
                if (!rs.next()) {
                    m_stmt.close();
                    m_stmt = m_con.createStatement();
                    throw new OmsDbException("Organization not found in database.");
                }
                ((OmsObject) scopeList.elementAt(i)).setId(rs.getInt(1));
                rs.close();
            }

            String sqlText = new String("DELETE FROM om_relscope where relid = " + relid);
            m_stmt.executeUpdate(sqlText);
            for (i = 0; i < scopeList.size(); i++) {
                sqlText = new String("INSERT INTO om_relscope" + " VALUES(" + relid + ","
                        + ((OmsObject) scopeList.elementAt(i)).getId() + ")");
                m_stmt.executeUpdate(sqlText);
            }

            // Here the commit comes before the statement is renewed; the order makes no difference
            // to what is stored.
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
            throw new OmsDbException(ex.getMessage());
        }
    }

    /**
     * Looks a relationship up by name and returns its fields through one-element arrays. Scope
     * organizations are appended to the caller's scope list with their ids and names. Volume group
     * fields are read only when moderator is non-null. A missing relationship name, or a scope
     * organization missing from om_orgname, throws OmsDbException.
     */
    public void getRole(String roleName, int[] id, String[] expr, OmsObList scope, String[] desc, String[] moderator,
            int[] clevel, int[] screen, String[] blockid, String[] ownerOrg, int[] type) throws OmsDbException {
        try {
            String sqlText = new String(
                    "SELECT relid, relexp, description, ownerorg, reltype FROM om_reldef WHERE relname = ?");
            PreparedStatement pStmt = m_con.prepareStatement(sqlText);
            pStmt.setString(1, roleName);
            ResultSet rs = pStmt.executeQuery();
            // The row is read completely before pStmt is closed, because closing the statement
            // also closes rs.
            if (rs.next()) {
                id[0] = rs.getInt(1);
                expr[0] = rs.getString(2);
                desc[0] = rs.getString(3);
                ownerOrg[0] = rs.getString(4);
                type[0] = rs.getInt(5);
                pStmt.close();
            } else {
                pStmt.close();
                m_stmt.close();
                m_stmt = m_con.createStatement();
                throw new OmsDbException("Relationship does not exist in database.");
            }

            // get relationship scope
            sqlText = new String("SELECT orgid FROM om_relscope WHERE relid = " + id[0]);
            // Ids are collected first and names are fetched afterwards, because each new query on
            // m_stmt closes the previous result set.
            ResultSet rs2 = m_stmt.executeQuery(sqlText);
            while (rs2.next()) {
                OmsObject item = new OmsObject();
                item.setId(rs2.getInt(1));
                scope.addElement(item);
            }
            rs2.close();
            int i = 0;
            // Each scope id must still exist in om_orgname; otherwise the whole call fails.
            for (i = 0; i < scope.size(); i++) {
                int orgid = ((OmsObject) scope.elementAt(i)).getId();

                // get org name
                sqlText = new String("SELECT orgname from om_orgname WHERE orgid = " + orgid);
                ResultSet rs3 = m_stmt.executeQuery(sqlText);
                if (!rs3.next()) {
                    m_stmt.close();
                    m_stmt = m_con.createStatement();
                    throw new OmsDbException("Organization not found in database.");
                }
                ((OmsObject) scope.elementAt(i)).setName(rs3.getString(1));
                rs3.close();
            }

            // get volume group info (if available)
            if (moderator != null) {
                // With no om_vgroup row, moderator, clevel, screen and blockid keep whatever the
                // caller stored in them.
                sqlText = new String(
                        "SELECT moderator, clevel, screen, blockid from om_vgroup WHERE relid = " + id[0]);
                ResultSet rs4 = m_stmt.executeQuery(sqlText);
                if (rs4.next()) {
                    moderator[0] = rs4.getString(1);
                    clevel[0] = rs4.getInt(2);
                    screen[0] = rs4.getInt(3);
                    blockid[0] = rs4.getString(4);
                }
                rs4.close();
            }
            rs.close();
            OmsDbOthers.commit(m_con);
            m_stmt.close();
            m_stmt = m_con.createStatement();
        } catch (SQLException ex) {
            // The lookups write nothing, so failures only renew the statement and do not roll
            // back.
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        } catch (OmsDbException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw ex;
        }
    }

    /**
     * Reads relid, relexp and description of the om_reldef row with the given name through
     * one-element arrays. A missing name throws, and the message includes that name.
     */
    public void getStoreProc(String storeProcName, int[] id, String[] expr, String[] desc) throws OmsDbException {
        try {
            String sqlText = new String("SELECT relid, relexp, description FROM om_reldef WHERE relname = ?");
            PreparedStatement pStmt = m_con.prepareStatement(sqlText);
            pStmt.setString(1, storeProcName);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                id[0] = rs.getInt(1);
                expr[0] = rs.getString(2);
                desc[0] = rs.getString(3);
                pStmt.close();
            } else {
                pStmt.close();
                m_stmt.close();
                m_stmt = m_con.createStatement();
                throw new OmsDbException("Store proc (" + storeProcName + ") does not exist in database.");
            }
            rs.close();

            OmsDbOthers.commit(m_con);
            m_stmt.close();
            m_stmt = m_con.createStatement();
        } catch (SQLException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        } catch (OmsDbException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw ex;
        }
    }

    /**
     * Checks one member against a stored relationship. The expression and scope ids are loaded by
     * relid, then relType picks the test: isRole for the member, or isLink with the object member
     * as owner. An unknown relid returns false.
     */
    public boolean isRel(int memid, String memname, int orgid, int objMemId, String objMemName, int objOrgId, int relid,
            int relType) throws OmsDbException {
        OmsObList scope = new OmsObList(OmsObject.OMS_OBJECT_LST);
        try {
            String sqlText = new String("SELECT relexp FROM om_reldef WHERE relid = " + relid);
            // relExpr is taken out of rs before the scope query, because running that query on the
            // same m_stmt closes rs.
            ResultSet rs = m_stmt.executeQuery(sqlText);
            if (rs.next()) {
                String relExpr = rs.getString(1);

                // get relationship scope
                sqlText = new String("SELECT orgid FROM om_relscope WHERE relid = " + relid);
                ResultSet rs2 = m_stmt.executeQuery(sqlText);
                while (rs2.next()) {
                    OmsObject item = new OmsObject();
                    item.setId(rs2.getInt(1));
                    scope.addElement(item);
                }
                rs2.close();

                // start resolving
                if (relType == TYPE_ROLE) { // relationship is role
                    if (isRole(memid, memname, orgid, relExpr, scope) == IS_ROLE) {
                        return true;
                    }
                } else { // relationship is vlink
                    if (isLink(objMemId, objMemName, objOrgId, memid, memname, orgid, relExpr, scope) == IS_LINK) {
                        return true;
                    }
                }
            } else {
                m_stmt.close();
                m_stmt = m_con.createStatement();
                return false;
            }
        } catch (SQLException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        }

        return false;
    }

    /**
     * Returns IS_ROLE or NOT_ROLE for one member. An organization outside the scope list is
     * NOT_ROLE without any resolution. LDAP organizations resolve the expression into common
     * names; the others build SQL with OComponentVector and test the member with inMemberList.
     */
    public int isRole(int memid, String memname, int orgid, String roleExpr, OmsObList scopeList)
            throws OmsDbException {
        int ret = NOT_ROLE;
        try {
            if (isOrgIdInScopeList(orgid, scopeList)) {
                // getOrgType runs a query on m_stmt, so it comes before any query whose result set
                // is still needed.
                if (m_ldap != null && getOrgType(orgid) == OmsObject.OMS_NON_NATIVE_NONUSER_ORG) {
                    // LDAP organization
                    OorVector expr = new OorVector();
                    expr.parseOrExpr(roleExpr, memid, memname, orgid, TYPE_ROLE, 0, "", 0,
                            m_stmt, m_ldap, m_relstmt, m_relMap);
                    Osql sqlExpr = new Osql();
                    OmsObList memList = new OmsObList(OmsObject.OMS_OBJECT_LST);
                    resolveLdap(sqlExpr, expr, orgid, null, memList);

                    // Only a single LDAP match whose name equals memname counts. No match, or two
                    // or more matches, gives NOT_ROLE.
                    if (memList.size() == 1) {
                        String name = ((OmsObject) memList.elementAt(0)).getName();
                        if (name.equals(memname)) {
                            return IS_ROLE;
                        }
                    }
                    return NOT_ROLE;
                } else {
                    // The expression is resolved for the whole organization (memid 0, empty name),
                    // and the member is tested afterwards against the resulting SQL.
                    OComponentVector cp = new OComponentVector(orgid);
                    int retval = cp.create(roleExpr, 0, // memid
                            "", // memname
                            orgid, // memorgid
                            TYPE_ROLE, 0, "", 0,
                            m_stmt, m_ldap, m_relstmt, m_relMap);

                    // A non-zero retval from create leaves ret at NOT_ROLE.
                    if (retval == 0) {
                        // members list is resolved 
                        if (inMemberList(cp, m_stmt, orgid, memid, memname) == true)
                            ret = IS_ROLE;
                        else
                            ret = NOT_ROLE;
                    }
                }
            } // end if isOrgIdInScopeList
            m_stmt.close();
            m_stmt = m_con.createStatement();
            return ret;
        } catch (SQLException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        } catch (OmsDbException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw ex;
        } catch (OmsException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        }
    }

    /**
     * Resolves a role over every scope organization and returns one flat member list. For
     * relational non-user organizations only the number of rows matters: each external row adds an
     * item with id -1. Other organizations add their member ids from the local database, and a
     * missing per-organization table counts as an empty result.
     */
    public OmsObList resolveRoleGetMemList(String roleExpr, OmsObList scopeList) throws OmsDbException {
        String sqlText = new String();
        String extSqlText = new String();
        OmsObList memList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        try {
            // start resolving and get member list
            for (int i = 0; i < scopeList.size(); i++) {
                int orgid = ((OmsObject) scopeList.elementAt(i)).getId();
                Osql sqlExpr = new Osql();
                OorVector expr = new OorVector();
                int retval = 0;

                // Relational non-user organizations run their SQL on m_relstmt against the
                // relational connection, so this path needs a relConn from the constructor.
                if (getOrgType(orgid) == OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG) {
                    retval = expr.parseOrExpr(roleExpr, 0, // memid
                            "", // memname
                            orgid, // memorgid
                            TYPE_ROLE, 0, "", 0, m_stmt, m_ldap, m_relstmt, m_relMap);
                    sqlExpr.constructRelSQL(expr, orgid, m_stmt, m_relstmt, m_relMap);
                    extSqlText = sqlExpr.GetSQLExpr();
                    ResultSet extRs = m_relstmt.executeQuery(extSqlText);
                    while (extRs.next()) {
                        OmsObject item = new OmsObject();
                        item.setId(-1); // could be any negative number
                        memList.addElement(item);
                    }
                    extRs.close();
                } else {
                    OComponentVector cp = new OComponentVector(orgid);
                    retval = cp.create(roleExpr, 0, // memid
                            "", // memname
                            orgid, // memorgid
                            TYPE_ROLE, 0, "", 0, m_stmt, m_ldap, m_relstmt, m_relMap);

                    if (retval == 0) {
                        sqlText = cp.constructSQL(orgid);
                        OmsDbOthers.debug(1, "scope list size = " + scopeList.size());
                        OmsDbOthers.debug(1, sqlText);
                        try {
                            if (OmsConnectionPool.DEBUG_FLAG > 0)
                                System.out.println(sqlText);
                            // This inner try covers only this query, so a missing table can be
                            // passed over while the loop goes on with the next organization.
                            ResultSet rs = m_stmt.executeQuery(sqlText);
                            while (rs.next()) {
                                OmsObject item = new OmsObject();
                                item.setId(rs.getInt(1));
                                memList.addElement(item);
                            }
                            rs.close();
                        } catch (SQLException ex) {
                            // For a message such as 'ORA-00942: table or view does not exist', the
                            // tokens are 'ORA' and '00942', which parses to 942 and is ignored.
                            // Any other prefix or number is rethrown after renewing the statement.
                            StringTokenizer token = new StringTokenizer(ex.getMessage(), " -:");
                            String errType = token.nextToken();
                            if (errType.compareTo(OmsDbRel.OMS_SERVER_ERR) != 0) {
                                m_stmt.close();
                                m_stmt = m_con.createStatement();
                                throw new OmsDbException(ex.getMessage());
                            }
                            Integer errNum = new Integer(token.nextToken());
                            if (errNum.intValue() == OmsDbRel.OMS_TABLE_NOT_EXIST_ERR) {}
                            // table does not exist, proceed with empty table
                            else {
                                m_stmt.close();
                                m_stmt = m_con.createStatement();
                                throw new OmsDbException(ex.getMessage());
                            }
                        }
                    }
                }
            } // end for i scope
            // On success both statements are renewed; m_relstmt is renewed only when m_relMap is
            // set.
            m_stmt.close();
            m_stmt = m_con.createStatement();
            if (m_relMap != null) {
                m_relstmt.close();
                m_relstmt = m_relcon.createStatement();
            }
            return memList;
        } catch (SQLException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
                if (m_relMap != null) {
                    m_relstmt.close();
                    m_relstmt = m_relcon.createStatement();
                }
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        } catch (OmsDbException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
                if (m_relMap != null) {
                    m_relstmt.close();
                    m_relstmt = m_relcon.createStatement();
                }
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw ex;
        } catch (OmsException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
                if (m_relMap != null) {
                    m_relstmt.close();
                    m_relstmt = m_relcon.createStatement();
                }
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        }
    }

    /**
     * Role resolution overloads. limit -1 means no LIMIT clause, bIdOnly false keeps member names,
     * and a null attribute name returns members without values.
     */
    public OmsObList resolveRole(String roleExpr, OmsObList scopeList) throws OmsDbException {
        return resolveRole(roleExpr, scopeList, -1);
    }

    public OmsObList resolveRole(String roleExpr, OmsObList scopeList, int limit) throws OmsDbException {
        return resolveRole(roleExpr, scopeList, limit, false);
    }

    public OmsObList resolveRole(String roleExpr, OmsObList scopeList, int limit, boolean bIdOnly)
            throws OmsDbException {
        // Element 0 is the member half of the [members, values] pair built by the full overload.
        return (OmsObList) resolveRole(roleExpr, scopeList, null, limit, bIdOnly).elementAt(0);
    }

    public OmsObList resolveRole(String roleExpr, OmsObList scopeList, String attributeName) throws OmsDbException {
        return resolveRole(roleExpr, scopeList, attributeName, -1, false);
    }

    /**
     * Resolves a role for each scope organization and returns a two-element list: members, then
     * attribute values. The values list is empty when attributeName is null or empty.
     * Per-organization pairs are concatenated through appendOrgResult, so element 0 holds the
     * members of all organizations in scope order. SQLException and OmsException are rethrown with
     * ':' and the role expression appended to the message.
     */
    public OmsObList resolveRole(String roleExpr, OmsObList scopeList, String attributeName, int limit, boolean bIdOnly)
            throws OmsDbException {
        OmsObList resultList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        OmsObList memList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        OmsObList valList = new OmsObList(OmsObject.OMS_ATTVAL_LST);
        try {
            // start resolving and get member list
            for (int i = 0; i < scopeList.size(); i++) {
                int orgid = ((OmsObject) scopeList.elementAt(i)).getId();
                int retval = 0;

                // An LDAP organization ends the call. Its members, carrying fake negative ids from
                // resolveLdap, are returned at once together with an empty value list.
                if (m_ldap != null && getOrgType(orgid) == OmsObject.OMS_NON_NATIVE_NONUSER_ORG) {
                    // LDAP organization
                    Osql sqlExpr = new Osql();
                    OorVector expr = new OorVector();
                    retval = expr.parseOrExpr(roleExpr, 0, // memid
                            "", // memname
                            orgid, // memorgid
                            TYPE_ROLE, 0, "", 0, m_stmt, m_ldap, m_relstmt, m_relMap);
                    resolveLdap(sqlExpr, expr, orgid, null, memList);
                    resultList.addElement(memList);
                    resultList.addElement(valList);
                    return resultList;

                } else {
                    OComponentVector cp = new OComponentVector(orgid);
                    retval = cp.create(roleExpr, 0, // memid
                            "", // memname
                            orgid, // memorgid
                            TYPE_ROLE, 0, "", 0,
                            m_stmt, m_ldap, m_relstmt, m_relMap);
                    // When create returns non-zero, the organization contributes nothing.
                    if (retval == 0) {
                        // members list is resolved 
                        memList = getMemberList(cp, m_stmt, orgid, limit, bIdOnly);
                        OmsObList orgResult = new OmsObList(OmsObject.OMS_OBJECT_LST);
                        if (attributeName != null && attributeName.length() > 0) {
                            // get member list along with attribute values
                            orgResult = getAttributeValue(m_stmt, orgid, memList, attributeName);
                        } else {
                            orgResult.addElement(memList);
                            orgResult.addElement(valList);
                        }
                        resultList = appendOrgResult(resultList, orgResult);
                    }
                } // end if !LDAP
            } // end for i scope

            m_stmt.close();
            m_stmt = m_con.createStatement();
            return resultList;
        } catch (SQLException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage() + ":" + roleExpr);
            }
            throw new OmsDbException(ex.getMessage() + ":" + roleExpr);
        } catch (OmsException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                System.out.println("OmsDbRel error-1142: " + roleExpr);
                throw new OmsDbException(exx.getMessage() + ":" + roleExpr);
            }
            throw new OmsDbException(ex.toString() + ":" + roleExpr);
        }
    }

    /**
     * Get member list for role.
     */
    private OmsObList getMemberList(OComponentVector cp, Statement stmt, int orgid) throws OmsDbException {
        // Shorthand with no LIMIT and member names included.
        return getMemberList(cp, stmt, orgid, -1, false);
    }

    /**
     * Runs the SQL that cp builds for one organization and turns each row into a MemObject tagged
     * with orgid. Native organizations yield real memids and names. Relational organizations yield
     * names, which are their external keys, with id -1. When attributes live in an external
     * source, the SQL runs on a pooled connection to that source; for native organizations the
     * returned keys are then mapped back to members through om_id2key.
     */
    private OmsObList getMemberList(OComponentVector cp, Statement stmt, int orgid, int limit, boolean bIdOnly)
            throws OmsDbException {
        String sqlText = null;
        OmsPoolManager pMgr = null;
        ResultSet rs = null;
        PreparedStatement pStmt = null;
        ResultSet extRs = null;
        Connection extConn = null;
        String source = null;
        OmsObList memList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        // Number of keys per IN list: 1200 external keys become three local queries of 500, 500
        // and 200 keys.
        int maxChunk = 500; // number of external keys to use in the IN clause

        try {
            pMgr = OmsPoolManager.getInstance();
            int orgType = getOrgType(orgid);
            sqlText = cp.constructSQL(orgid);

            // Any type other than the two relational ones is handled here as a native database
            // organization.
            if (orgType != OmsObject.OMS_NON_NATIVE_REL_USER_ORG && orgType != OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG) {
                // regular database org
                if (!cp.isAttributesExtern()) {
                    // attributes local: rewrite the query so it also returns member names
                    String newSqlText = null;
                    // In 'SELECT DISTINCT <col> ...' the third blank-separated token is the member
                    // id column, for example 'a.memid', which is used below to join om_orgmember.
                    StringTokenizer token = new StringTokenizer(sqlText, " ");
                    token.nextToken();
                    token.nextToken();
                    String memid = token.nextToken();
                    // DISTINCT has 8 characters and FROM has 4, so substring(index1 + 8, index2)
                    // is the select list and substring(index2 + 4) is everything after FROM.
                    int index1 = sqlText.indexOf("DISTINCT");
                    int index2 = sqlText.indexOf("FROM");
                    int index3 = sqlText.indexOf("om_orgmember c");
                    // 'om_orgmember c' is 14 characters long, so the character after it is the
                    // alias suffix. For 'om_orgmember c1', tmp is '1', and c1.memname becomes the
                    // first selected column.
                    if (index3 != -1) {
                        String tmp = sqlText.substring(index3 + 14, index3 + 15);
                        newSqlText = "SELECT DISTINCT c" + tmp + ".memname, ";
                        newSqlText += sqlText.substring(index1 + 8, index2) + "FROM " + sqlText.substring(index2 + 4)
                                + " ORDER BY c" + tmp + ".memname";
                    } else {
                        // Without an om_orgmember alias, the table is joined as om. For example,
                        // 'SELECT DISTINCT a.memid FROM om_int_5 a WHERE a.attid=3 ' becomes
                        // 'SELECT DISTINCT om.memname,  a.memid FROM om_orgmember om,  om_int_5 a
                        // WHERE a.attid=3 AND om.memid = a.memid ORDER BY a.memid DESC'. The
                        // appended AND has no leading blank and extends an existing WHERE, so the
                        // generated SQL must end in a blank and contain a WHERE clause.
                        newSqlText = "SELECT DISTINCT ";
                        if (!bIdOnly)
                            newSqlText += "om.memname, ";
                        newSqlText += sqlText.substring(index1 + 8, index2) + "FROM ";
                        newSqlText += "om_orgmember om, ";
                        newSqlText += sqlText.substring(index2 + 4);
                        newSqlText += "AND om.memid = " + memid;
                        newSqlText += " ORDER BY a.memid DESC";
                    }
                    sqlText = newSqlText;
                    // A positive limit appends LIMIT; zero or a negative value returns all rows.
                    if (limit > 0)
                        sqlText += " LIMIT " + limit;
                    if (OmsConnectionPool.DEBUG_FLAG > 3)
                        System.out.println(sqlText);
                    rs = stmt.executeQuery(sqlText);

                    // Column positions follow the rewritten select: with names, the name is column
                    // 1 and the id column 2; with bIdOnly, the id is column 1.
                    while (rs.next()) {
                        MemObject item = new MemObject();
                        item.setOrgId(orgid);
                        if (!bIdOnly) {
                            item.setName(rs.getString(1));
                            item.setId(rs.getInt(2));
                        } else {
                            item.setId(rs.getInt(1));
                        }
                        memList.addElement(item);
                    }
                } else {
                    // attributes external
                    String getSource = "SELECT datasrc FROM om_extatt WHERE orgid=" + orgid;
                    if (OmsConnectionPool.DEBUG_FLAG > 3)
                        System.out.println(getSource);

                    // An organization with external attributes must have an om_extatt row naming
                    // its data source.
                    rs = stmt.executeQuery(getSource);
                    if (rs.next()) {
                        source = rs.getString(1);
                    } else {
                        throw new OmsDbException(
                                "Could not find external data source for external attributes for orgid " + orgid);
                    }

                    // get connection
                    extConn = pMgr.getConnection(source);
                    // A null connection from the pool is reported as OmsDbException and goes
                    // through the cleanup in the handlers below.
                    if (extConn == null)
                        throw new OmsDbException(
                                "Could not connect to an external source for organization " + orgid);

                    if (OmsConnectionPool.DEBUG_FLAG > 3)
                        System.out.println(sqlText);
                    // cp's SQL runs unchanged on the external source and returns member keys in
                    // column 1.
                    pStmt = extConn.prepareStatement(sqlText);
                    extRs = pStmt.executeQuery();

                    // compose IN statement based on maxChunk size
                    int idx = 0;
                    // done is true when no rows remain, so an empty external result runs no local
                    // query and the member list stays empty.
                    boolean done = !extRs.next();
                    StringBuffer ids = new StringBuffer(maxChunk * 10);
                    while (!done) {
                        idx = 0;
                        // Each outer pass gathers up to maxChunk keys into one quoted,
                        // comma-separated list.
                        while (idx < maxChunk && !done) {
                            ids.append("'").append(extRs.getString(1)).append("'").append(",");
                            idx++;
                            done = !extRs.next(); // move cursor
                        }
                        if (ids.length() > 0) {
                            // construct the actual SQL
                            ids.setCharAt(ids.length() - 1, ' ');
                            // The trailing comma has been turned into a blank. A key with no
                            // om_id2key row produces no member.
                            sqlText = "SELECT b.memname,b.memid FROM om_id2key a, om_orgmember b WHERE ";
                            sqlText += " a.mkey IN (" + ids.toString() + ") AND a.memid=b.memid";
                            rs = stmt.executeQuery(sqlText);
                            while (rs.next()) {
                                MemObject item = new MemObject();
                                item.setOrgId(orgid);
                                item.setName(rs.getString(1));
                                item.setId(rs.getInt(2));
                                memList.addElement(item);
                            }
                        }
                        // A fresh buffer starts the next chunk. Each new query replaces rs, which
                        // closes the previous result set on the same statement.
                        ids = new StringBuffer(maxChunk * 10);
                    }
                    extRs.close();
                    pStmt.close();
                    // The connection goes back to the pool and is set to null, so the error
                    // handlers below do not release it a second time.
                    pMgr.freeConnection(source, extConn);
                    extConn = null;
                    pStmt = null;
                }
            } else if (!cp.isAttributesExtern()) {
                if (OmsConnectionPool.DEBUG_FLAG > 3)
                    System.out.println(sqlText);

                // Relational organization with local attributes: cp's SQL runs on the passed
                // statement, and column 1 is the member key, kept as the name with id -1.
                rs = stmt.executeQuery(sqlText);
                while (rs.next()) {
                    MemObject item = new MemObject();
                    item.setOrgId(orgid);
                    item.setName(rs.getString(1));
                    item.setId(-1);
                    memList.addElement(item);
                }
                rs.close();

            } else {
                // Relational organization with external attributes: the member data source comes
                // from om_extorg.mdatasrc. A missing row makes getString fail, which ends in the
                // SQLException handler.
                String getSource = "SELECT mdatasrc FROM om_extorg WHERE orgid=" + orgid;
                if (OmsConnectionPool.DEBUG_FLAG > 3)
                    System.out.println(getSource);

                rs = stmt.executeQuery(getSource);
                rs.next();
                source = rs.getString(1);

                // get connection
                extConn = pMgr.getConnection(source);
                rs.close();
                if (extConn == null)
                    throw new OmsDbException(
                            "Could not connect to an external source for organization " + orgid);

                if (OmsConnectionPool.DEBUG_FLAG > 3)
                    System.out.println(sqlText);
                pStmt = extConn.prepareStatement(sqlText);
                extRs = pStmt.executeQuery();

                while (extRs.next()) {
                    MemObject item = new MemObject();
                    item.setOrgId(orgid);
                    item.setName(extRs.getString(1));
                    item.setId(-1);
                    memList.addElement(item);
                }
                extRs.close();
                pStmt.close();
                pMgr.freeConnection(source, extConn);
                extConn = null;
                pStmt = null;
            }
            rs.close();
            return memList;
        } catch (SQLException se) {

            // Cleanup closes the external statement and connection and hands the connection back
            // to the pool, then rethrows with the SQL text attached.
            try {
                if (rs != null)
                    rs.close();
                if (extConn != null) {
                    if (pStmt != null)
                        pStmt.close();
                    extConn.close();
                    pMgr.freeConnection(source, extConn);
                }
            } catch (Exception se2) {
                throw new OmsDbException(se2.getMessage());
            }
            throw new OmsDbException(se.getMessage() + "\nsqlText=" + sqlText);
        } catch (OmsDbException ode) {
            try {
                if (rs != null)
                    rs.close();
                if (extConn != null) {
                    if (pStmt != null)
                        pStmt.close();
                    extConn.close();
                    pMgr.freeConnection(source, extConn);
                }
            } catch (Exception ode2) {
                throw new OmsDbException(ode2.getMessage());
            }
            throw ode;
        } catch (Exception e) {
            try {
                if (rs != null)
                    rs.close();
                if (extConn != null) {
                    if (pStmt != null)
                        pStmt.close();
                    extConn.close();
                    pMgr.freeConnection(source, extConn);
                }
            } catch (Exception e2) {
                throw new OmsDbException(e2.getMessage());
            }
            throw new OmsDbException(e.toString());
        }
    }

    /**
     * Tests whether one member satisfies cp by adding an equality on the selected column to cp's
     * SQL and checking for at least one row. Native organizations compare the memid, or the
     * member's om_id2key key when attributes are external. Relational organizations compare
     * memName, quoted unless the key type is 1.
     */
    private boolean inMemberList(OComponentVector cp, Statement stmt, int orgid, int memId, String memName)
            throws OmsDbException {
        String sqlText = null;
        OmsPoolManager pMgr = null;
        ResultSet rs = null;
        PreparedStatement pStmt = null;
        ResultSet extRs = null;
        Connection extConn = null;
        String source = null;
        boolean ret = false;

        try {
            pMgr = OmsPoolManager.getInstance();
            int orgType = getOrgType(orgid);
            sqlText = cp.constructSQL(orgid);
            if (sqlText == null || sqlText.length() < 1)
                throw new OmsDbException("OComponentVector could not construct SQL.");
            // The SQL must contain 'SELECT DISTINCT ' and FROM. coreColumn is read from position
            // 16, the length of that prefix, so the prefix has to start the string.
            int pos1 = sqlText.indexOf("SELECT DISTINCT ");
            int pos2 = sqlText.indexOf("FROM");
            if (pos1 == -1 || pos2 == -1)
                throw new OmsDbException("Unexpected SQL.");
            // For 'SELECT DISTINCT a.memid FROM ...', coreColumn is 'a.memid ', and memId 42 adds
            // ' AND a.memid =42'.
            String coreColumn = sqlText.substring(16, pos2);
            if (orgType != OmsObject.OMS_NON_NATIVE_REL_USER_ORG && orgType != OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG) {
                // regular database org
                if (!cp.isAttributesExtern()) {
                    // attributes local
                    sqlText += " AND " + coreColumn + "=" + memId;
                    rs = stmt.executeQuery(sqlText);

                    if (rs.next()) {
                        ret = true;
                    }
                } else {
                    // attributes external
                    String getSource = "SELECT datasrc,attmtable,attmkeycol,mkeytype FROM "
                            + "om_extatt WHERE orgid=" + orgid;
                    // Only datasrc and mkeytype of this row are used.
                    rs = stmt.executeQuery(getSource);
                    if (rs.next()) {
                        source = rs.getString(1);
                    } else {
                        throw new OmsDbException(
                                "Could not find external data source for external attributes for orgid " + orgid);
                    }

                    // The key type is read before the next query, because running that query on
                    // the same statement closes this result set.
                    int keyType = rs.getInt(4);

                    // get attribute's key value 
                    String sql1 = "SELECT mkey FROM om_id2key WHERE memid=" + memId;
                    // A member with no om_id2key row is not tested, and the result stays false.
                    rs = stmt.executeQuery(sql1);
                    if (rs.next()) {
                        String memberKey = rs.getString(1);
                        // Key type 1 means an integer key. The stored text is parsed, so '0042' is
                        // compared as 42; other key types are compared as quoted strings.
                        if (keyType == 1) {
                            sqlText += " AND " + coreColumn + "=" + new Integer(memberKey).intValue();
                        } else {
                            sqlText += " AND " + coreColumn + "='" + memberKey + "'";
                        }

                        // get connection
                        extConn = pMgr.getConnection(source);
                        if (extConn == null)
                            throw new OmsDbException(
                                    "Could not connect to an external source for organization " + orgid);

                        pStmt = extConn.prepareStatement(sqlText);
                        extRs = pStmt.executeQuery();

                        if (extRs.next()) {
                            ret = true;
                        }
                        extRs.close();
                        pStmt.close();
                        pMgr.freeConnection(source, extConn);
                        extConn = null;
                        pStmt = null;
                    }
                }
            } else if (!cp.isAttributesExtern()) {
                // The member name is the relational key and is compared as a quoted string.
                sqlText += " AND " + coreColumn + "='" + memName + "'";
                rs = stmt.executeQuery(sqlText);
                if (rs.next()) {
                    ret = true;
                }
            } else {
                // mkeytype decides whether memName is parsed to an integer. A non-numeric name
                // then throws NumberFormatException, which ends in the generic handler.
                String getSource = "SELECT mdatasrc,mkeytype FROM om_extorg WHERE orgid=" + orgid;
                rs = stmt.executeQuery(getSource);
                rs.next();
                source = rs.getString(1);
                int keyType = rs.getInt(2);

                if (keyType == 1)
                    sqlText += " AND " + coreColumn + "=" + new Integer(memName).intValue();
                else
                    sqlText += " AND " + coreColumn + "='" + memName + "'";

                // get connection
                extConn = pMgr.getConnection(source);
                if (extConn == null)
                    throw new OmsDbException(
                            "Could not connect to an external source for organization " + orgid);

                pStmt = extConn.prepareStatement(sqlText);
                extRs = pStmt.executeQuery();

                if (extRs.next()) {
                    ret = true;
                }

                extRs.close();
                pStmt.close();
                pMgr.freeConnection(source, extConn);
                extConn = null;
                pStmt = null;
            }
            rs.close();
            return ret;
        } catch (SQLException se) {
            try {
                if (rs != null)
                    rs.close();
                if (extConn != null) {
                    if (pStmt != null)
                        pStmt.close();
                    extConn.close();
                    pMgr.freeConnection(source, extConn);
                }
            } catch (Exception se2) {
                throw new OmsDbException(se2.getMessage());
            }
            throw new OmsDbException(se.getMessage());
        } catch (OmsDbException ode) {
            try {
                if (rs != null)
                    rs.close();
                if (extConn != null) {
                    if (pStmt != null)
                        pStmt.close();
                    extConn.close();
                    pMgr.freeConnection(source, extConn);
                }
            } catch (Exception ode2) {
                throw new OmsDbException(ode2.getMessage());
            }
            throw ode;
        } catch (Exception e) {
            try {
                if (rs != null)
                    rs.close();
                if (extConn != null) {
                    if (pStmt != null)
                        pStmt.close();
                    extConn.close();
                    pMgr.freeConnection(source, extConn);
                }
            } catch (Exception e2) {
                throw new OmsDbException(e2.getMessage());
            }
            throw new OmsDbException(e.toString());
        }
    }

    /**
     * Get member list along with attribute (and attid).
     */
    private OmsObList getAttributeValue(Statement stmt, int orgid, OmsObList memList, String attName)
            throws OmsDbException {
        return getAttributeValue(stmt, orgid, memList, attName, -1);
    }

    /**
     * Looks up how attName is stored for the organization and delegates. OMS_EXTERN_DEFAULT values
     * come from the local typed tables; OMS_EXTERN_REL values come from an external source. An
     * attribute not defined for the organization gives an empty list, which appendOrgResult then
     * skips. Other storage kinds throw.
     */
    private OmsObList getAttributeValue(Statement stmt, int orgid, OmsObList memList, String attName, int limit)
            throws OmsDbException {
        OmsObList results = null;
        String sqlText = null;
        ResultSet rs = null;

        try {
            sqlText = "SELECT a.extern,a.externname,b.attid,b.datatype,c.orgtype FROM om_orgattrib a,";
            sqlText += " om_attribdef b, om_orgname c WHERE b.attname='" + attName + "'";
            sqlText += " AND a.orgid=" + orgid + " AND a.attid=b.attid";
            sqlText += " AND a.orgid=c.orgid";
            if (limit > 0)
                sqlText += " LIMIT " + limit;
            if (OmsConnectionPool.DEBUG_FLAG > 3)
                System.out.println(sqlText);

            rs = stmt.executeQuery(sqlText);
            if (!rs.next()) {
                rs.close();
                return new OmsObList(OmsObject.OMS_OBJECT_LST);
            } else {
                int attType = rs.getInt(1);
                String externName = rs.getString(2);
                int attId = rs.getInt(3);
                int dataType = rs.getInt(4);
                int orgType = rs.getInt(5);

                // a.extern decides the storage kind. datatype and orgtype are passed on so the
                // helpers can choose the table and key columns.
                if (attType == OmsObject.OMS_EXTERN_DEFAULT) {
                    results = getIntAttributeValue(stmt, orgid, orgType, memList, attId, dataType);
                } else if (attType == OmsObject.OMS_EXTERN_REL) {
                    results = getExtAttributeValue(stmt, orgid, orgType, memList, attId, dataType, externName);
                } else {
                    rs.close();
                    throw new OmsDbException("The attribute type is currently not supported.");
                }
                rs.close();
                return results;
            }

        } catch (SQLException se) {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException se2) {
                throw new OmsDbException(se2.getMessage());
            }
            throw new OmsDbException(se.getMessage());
        } catch (OmsDbException ode) {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException ode2) {
                throw new OmsDbException(ode2.getMessage());
            }
            throw ode;
        } catch (Exception e) {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException e2) {
                throw new OmsDbException(e2.getMessage());
            }
            throw new OmsDbException(e.toString());
        }
    }

    /**
     * Reads one attribute's values for every member in memList from the per-organization table, in
     * chunks of up to 500 members. Returns [members that have a value, values]. Each OmsAttribVal
     * carries the memid for native organizations or the member key for relational ones, and the
     * member list holds each member once, in the order the rows come back. An empty memList gives
     * an empty list instead of the pair.
     */
    private OmsObList getIntAttributeValue(Statement stmt, int orgid, int orgType, OmsObList memList, int attid,
            int dataType) throws OmsDbException {
        boolean extOrg = false;

        String sqlText = null;
        ResultSet rs = null;
        int maxChunk = 500;
        int total = memList.size(); // total size of member list
        if (total < 1)
            return new OmsObList(OmsObject.OMS_OBJECT_LST); // returns an empty list

        OmsObList valList = new OmsObList(total, (int) (total * 0.25));
        OmsObList newMemList = new OmsObList(total);
        OmsObList resultList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        valList.setType(OmsObject.OMS_ATTVAL_LST);

        try {
            // build table name
            String table = null;
            String ext = "";
            String col = "memid";
            // Relational organizations keep values under the external key in column xkey of the
            // om_x tables; for example, orgid 12 with string values uses om_xchar_12, while a
            // native organization uses memid in om_char_12.
            if (orgType == OmsObject.OMS_NON_NATIVE_REL_USER_ORG || orgType == OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG) {
                extOrg = true;
                ext = "x";
                col = "xkey";
            }

            switch (dataType) {
            case OMS_INT:
                table = "om_" + ext + "int_" + orgid;
                break;
            case OMS_FLOAT:
                table = "om_" + ext + "float_" + orgid;
                break;
            case OMS_STRING:
                table = "om_" + ext + "char_" + orgid;
                break;
            case OmsObject.OMS_RAW_ATT:
                table = "om_" + ext + "raw_" + orgid;
                break;
            case OMS_DATE:
                table = "om_" + ext + "date_" + orgid;
                break;
            default:
                throw new OmsDbException("Unknown attribute type.");
            }

            int i = 0;
            boolean isName = false; // determine if the returned value is
            // memid or memname
            int id = -1; // memid
            String name = ""; // memname
            // prevId and prevName carry over across chunks; together with ORDER BY they keep one
            // entry per member in newMemList.
            int prevId = -1;
            String prevName = "";

            // Maps memid to name, so member entries rebuilt from value rows keep the names from
            // the input list. It is not filled for relational organizations, whose key is the
            // name.
            HashMap idNameMap = new HashMap(total);
            while (i < total) {
                int j = 0;
                // The last chunk is shorter: 1200 members give chunks of 500, 500 and 200.
                int currentMax = (maxChunk > total - i) ? total - i : maxChunk;
                StringBuffer members = new StringBuffer(currentMax * 10);
                // Construct list of memids (either int or string)
                // in order to build the "IN" list
                // for regular org, this will be list of memids
                // for external, this is the external keys
                while (j < currentMax) {
                    // i is advanced here, so the outer loop ends once every member has been
                    // consumed.
                    OmsObject mem = (OmsObject) memList.get(i++);

                    if (!extOrg) {
                        members.append(mem.getId()).append(",");
                        idNameMap.put(new Integer(mem.getId()), mem.getName());
                    } else
                        members.append("'").append(mem.getName()).append("'").append(",");

                    j++;
                }
                // The final comma becomes a blank, giving for example 'IN(5,8,13 )'.
                members.setCharAt(members.length() - 1, ' ');
                sqlText = "SELECT " + col + ",attvalue FROM " + table + " WHERE attid=" + attid;
                sqlText += " AND " + col + " IN(" + members + ") ORDER BY " + col;
                rs = stmt.executeQuery(sqlText);
                // A member with several values gives several OmsAttribVal entries but only one
                // member entry, because rows arrive sorted by member. Rows (7,'x'), (7,'y'),
                // (9,'z') give three values and members 7 and 9.
                while (rs.next()) {
                    OmsAttribVal val = new OmsAttribVal();
                    if (!extOrg) {
                        id = rs.getInt(1);
                        val.setMemId(id);
                        isName = false;
                    } else {
                        name = rs.getString(1);
                        val.setMemName(name);
                        isName = true;
                    }

                    // A datatype outside these cases was already rejected when the table name was
                    // chosen.
                    switch (dataType) {
                    case OMS_INT:
                        val.setValue(rs.getInt(2));
                        break;
                    case OMS_FLOAT:
                        val.setValue(rs.getDouble(2));
                        break;
                    case OMS_STRING:
                        val.setValue(rs.getString(2));
                        break;
                    case OmsObject.OMS_RAW_ATT:
                        val.setValue(rs.getBytes(2));
                        break;
                    case OMS_DATE:
                        val.setValue(rs.getDate(2));
                        break;
                    }
                    valList.add(val);
                    if (isName) {
                        if (!prevName.equals(name)) {
                            OmsObject obj = new OmsObject();
                            obj.setName(name);
                            newMemList.add(obj);
                            prevName = name;
                        }
                    } else {
                        if (prevId != id) {
                            OmsObject obj = new OmsObject();
                            obj.setId(id);
                            obj.setName((String) idNameMap.get(new Integer(id)));
                            newMemList.add(obj);
                            prevId = id;
                        }
                    }
                }
            } // end while i < total
            // Members without any value row do not appear in newMemList.
            resultList.add(newMemList);
            resultList.add(valList);

            rs.close();
            return resultList;
        } catch (SQLException se) {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException se2) {
                throw new OmsDbException(se2.getMessage());
            }
            throw new OmsDbException(se.getMessage());
        } catch (OmsDbException ode) {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException ode2) {
                throw new OmsDbException(ode2.getMessage());
            }
            throw ode;
        } catch (Exception e) {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException e2) {
                throw new OmsDbException(e2.getMessage());
            }
            throw new OmsDbException(e.toString());
        }
    }

    /**
     * Reads attribute values kept in an external database. It finds the attribute's table and
     * column in om_extdef. The key table, key column and key type come from om_extatt for native
     * organizations or om_extorg for relational ones, and om_exttablink gives the join path
     * between the two tables. In chunks of up to 500 members, it then runs one join query on the
     * key table's source, maps each key back to a memid for native organizations, and collects
     * values and members.
     */
    private OmsObList getExtAttributeValue(Statement stmt, int orgid, int orgType, OmsObList memList, int attid,
            int dataType, String externName) throws OmsDbException {
        boolean extOrg = false;

        String sqlText = null;
        ResultSet rs = null;
        HashMap keyMemIdMap = null;

        int maxChunk = 500;
        int total = memList.size(); // total size of member list
        if (total < 1)
            return new OmsObList(OmsObject.OMS_OBJECT_LST); // returns an empty list

        OmsObList valList = new OmsObList(total, (int) (total * 0.25));
        OmsObList newMemList = new OmsObList(total);
        OmsObList resultList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        // Maps table names to SQL aliases for the FROM clause: the attribute table is dst, the key
        // table is main, and tables reached through links get a, b, c and so on.
        HashMap tableAlias = new HashMap();
        HashMap idNameMap = null;
        valList.setType(OmsObject.OMS_ATTVAL_LST);

        try {
            // 1. get information on the table where attribute is stored
            sqlText = "SELECT datasrc,tabName,colName FROM om_extdef ";
            sqlText += "WHERE externname='" + externName + "'";
            rs = stmt.executeQuery(sqlText);
            String tabName, colName;
            if (rs.next()) {
                tabName = rs.getString(2);
                colName = rs.getString(3);
                tableAlias.put(tabName, "dst");
            } else {
                throw new OmsDbException("No external information for attribute is found.");
            }

            // 2. initialize keyMemIdMap: maps key value to memid
            if (orgType != OmsObject.OMS_NON_NATIVE_REL_USER_ORG && orgType != OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG) {
                // Native organizations need keyMemIdMap and idNameMap, because their external rows
                // are keyed by om_id2key keys that must be turned back into memids and names.
                keyMemIdMap = new HashMap(total);
                extOrg = false;
                sqlText = "SELECT datasrc,attmtable,attmkeycol,mkeytype FROM "
                        + "om_extatt WHERE orgid=" + orgid;
                idNameMap = new HashMap(total);
            } else {
                extOrg = true;
                sqlText = "SELECT mdatasrc,mtable,mkeycol,mkeytype FROM " + "om_extorg WHERE orgid=" + orgid;
            }

            // 3. get information on the source and table for the KEY (union
            // of all external columns)
            String mainSrc, mainTable, mainCol;
            int mainKeyType;
            rs = stmt.executeQuery(sqlText);
            if (rs.next()) {
                mainSrc = rs.getString(1);
                mainTable = rs.getString(2);
                mainCol = rs.getString(3);
                mainKeyType = rs.getInt(4);
                // When the key table is also the attribute table, this put replaces the dst alias.
                // The FROM clause then lists the table once, as main, and no link conditions are
                // built.
                tableAlias.put(mainTable, "main");
            } else {
                throw new OmsDbException("Missing external information on the KEY table.");
            }

            // 4. Now collect the join information for the source table (of
            // the attribute), the union table and any other join table
            String tableLinks = "";

            // Link rows for this attribute table are taken in seq order. Each one must start from
            // a table that already has an alias, so the first link must start at the key table or
            // the attribute table.
            if (!mainTable.equals(tabName)) {
                sqlText = "SELECT tabA,colA,tabB,colB,attribtable,seq FROM om_exttablink ";
                sqlText += "WHERE";
                sqlText += " orgid=" + orgid;
                sqlText += " AND attribtable='" + tabName + "' ORDER BY attribtable,seq";
                rs = stmt.executeQuery(sqlText);

                // building table alias mapping and table link condition
                int aliasGenerator = 97;
                String alias1 = null;
                String alias2 = null;
                while (rs.next()) {
                    String tabA = rs.getString(1);
                    String colA = rs.getString(2);
                    String tabB = rs.getString(3);
                    String colB = rs.getString(4);

                    // building table mapping, if needed
                    alias1 = (String) tableAlias.get(tabA);
                    if (alias1 == null)
                        throw new OmsDbException("Relational table link information not correct.");
                    alias2 = (String) tableAlias.get(tabB);
                    // A table seen for the first time gets the next letter: 97 cast to char is
                    // 'a', then 'b' and 'c'. A table already in the map keeps its alias.
                    if (alias2 == null) {
                        alias2 = String.valueOf((char) aliasGenerator++);
                        tableAlias.put(tabB, alias2);
                    }

                    // Rows (mainTable,k,T1,x) and (T1,id,attrTable,y) give 'main.k=a.x AND
                    // a.id=dst.y AND '.
                    tableLinks += alias1 + "." + colA + "=" + alias2 + "." + colB + " AND ";
                }

                // No link rows when the two tables differ is an error. Otherwise the last four
                // characters 'AND ' are cut, which leaves a trailing blank before the AND added in
                // the main select.
                if (tableLinks.length() < 1)
                    throw new OmsDbException("Missing external relational table link information.");
                else
                    tableLinks = tableLinks.substring(0, tableLinks.length() - 4);
            }

            int i = 0;
            boolean isName = false; // determine if the returned value is
            // memid or memname
            int memId = -1; // memid
            String memName = ""; // memname
            int prevId = -1;
            String prevName = "";

            while (i < total) {
                int j = 0;
                // Chunks work as in getIntAttributeValue: 1200 members give 500, 500 and 200.
                int currentMax = (maxChunk > total - i) ? total - i : maxChunk;
                StringBuffer members = new StringBuffer(currentMax * 10);
                // Construct list of memids (either int or string)
                // in order to build the "IN" list
                // for regular org, this will be list of memids
                // for external, this is the external keys
                while (j < currentMax) {
                    OmsObject mem = (OmsObject) memList.get(i++);

                    // The IN list holds memids for native organizations, which are later swapped
                    // for their keys. For relational organizations it holds member names, as
                    // integers when mainKeyType is 1 and as quoted strings otherwise.
                    if (!extOrg) {
                        members.append(mem.getId()).append(",");
                        idNameMap.put(new Integer(mem.getId()), mem.getName());
                    } else if (mainKeyType == 1) {
                        members.append(new Integer(mem.getName()).intValue()).append(",");
                    } else
                        members.append("'").append(mem.getName()).append("'").append(",");
                    j++;
                }
                members.setCharAt(members.length() - 1, ' ');

                // For native organizations the memids are replaced by their om_id2key keys;
                // members without a key drop out of the query.
                if (!extOrg) {
                    // 5. build the keyMemIdMap
                    sqlText = "SELECT mkey,memid FROM om_id2key WHERE memid IN(" + members.toString() + ")";
                    rs = stmt.executeQuery(sqlText);
                    // reset members for use by external attribute main select in IN clause
                    members = new StringBuffer(((maxChunk > total) ? total : maxChunk) * 10);
                    // keyMemIdMap is keyed by the key text as stored. The integer path below looks
                    // keys up with String.valueOf, so integer keys must be stored in plain decimal
                    // form to be found.
                    while (rs.next()) {
                        String key = rs.getString(1);
                        int id = rs.getInt(2);
                        keyMemIdMap.put(key, new Integer(id));
                        if (mainKeyType == 1) {
                            members.append(new Integer(key).intValue()).append(",");
                        } else
                            members.append("'").append(key).append("'").append(",");
                    }
                    // If none of the members in the chunk has a key, the buffer is empty and
                    // setCharAt throws; the outer handlers report this as OmsDbException.
                    members.setCharAt(members.length() - 1, ' ');
                }

                // 6. compose the main select string:
                String fromSql = "";
                // HashMap iteration order is arbitrary, which does not matter in a comma-separated
                // FROM list.
                Iterator aliasIt = tableAlias.keySet().iterator();
                while (aliasIt.hasNext()) {
                    String tableName = (String) aliasIt.next();
                    String alias = (String) tableAlias.get(tableName);
                    fromSql = (fromSql + tableName + " " + alias + ",");
                }
                fromSql = fromSql.substring(0, fromSql.length() - 1);

                // With key and attribute in the same table Emp, key column id and value column
                // val, a chunk gives 'SELECT id,val FROM Emp main WHERE id IN(3,4 )'. mainCol and
                // colName are not qualified with an alias.
                sqlText = "SELECT " + mainCol + "," + colName + " FROM " + fromSql + " WHERE " + tableLinks + (tableLinks.length() > 0 ? "AND " : "") + mainCol + " IN(" + members + ")";

                OmsPoolManager pMgr = OmsPoolManager.getInstance();
                Connection conn = null;
                Statement extStmt = null;
                ResultSet extRs = null;
                try {
                    // Each chunk borrows its own connection to mainSrc and returns it to the pool
                    // on success or failure.
                    conn = pMgr.getConnection(mainSrc);
                    if (conn == null)
                        throw new OmsDbException("Could not find connection to external database.");
                    extStmt = conn.createStatement();
                    extRs = extStmt.executeQuery(sqlText);
                    // add results to valList; newMemList tracks the member for each value

                    while (extRs.next()) {
                        OmsAttribVal val = new OmsAttribVal();

                        if (!extOrg) {
                            if (mainKeyType == 1) {
                                int intKey = extRs.getInt(1);
                                // Integer keys are looked up by their decimal text, to match the
                                // strings stored from om_id2key.
                                Integer mId = (Integer) keyMemIdMap.get(String.valueOf(intKey));
                                memId = mId.intValue();
                                val.setMemId(memId);
                            } else {
                                String strKey = extRs.getString(1);
                                Integer mId = (Integer) keyMemIdMap.get(strKey);
                                memId = mId.intValue();
                                val.setMemId(memId);
                            }
                            isName = false;
                        } else {
                            memName = extRs.getString(1);
                            val.setMemName(memName);
                            isName = true;
                        }

                        switch (dataType) {
                        case OMS_INT:
                            val.setValue(extRs.getInt(2));
                            break;
                        case OMS_FLOAT:
                            val.setValue(extRs.getDouble(2));
                            break;
                        case OMS_STRING:
                            val.setValue(extRs.getString(2));
                            break;
                        case OmsObject.OMS_RAW_ATT:
                            val.setValue(extRs.getBytes(2));
                            break;
                        case OMS_DATE:
                            val.setValue(extRs.getDate(2));
                            break;
                        }
                        valList.add(val);
                        // External rows are not ordered here, so the prev checks merge only
                        // consecutive rows that belong to the same member.
                        if (isName) {
                            if (!prevName.equals(memName)) {
                                OmsObject obj = new OmsObject();
                                obj.setName(memName);
                                newMemList.add(obj);
                                prevName = memName;
                            }
                        } else {
                            if (prevId != memId) {
                                OmsObject obj = new OmsObject();
                                obj.setId(memId);
                                obj.setName((String) idNameMap.get(new Integer(memId)));
                                newMemList.add(obj);
                                prevId = memId;
                            }
                        }
                    }
                    extRs.close();
                    extStmt.close();
                    pMgr.freeConnection(mainSrc, conn);
                } catch (SQLException ext_se) {
                    try {
                        if (extRs != null)
                            extRs.close();
                        if (extStmt != null)
                            extStmt.close();
                        pMgr.freeConnection(mainSrc, conn);
                    } catch (Exception see) {
                        throw new OmsDbException(see.getMessage());
                    }
                    throw new OmsDbException(ext_se.getMessage());
                } catch (Exception ext_e) {
                    try {
                        if (extRs != null)
                            extRs.close();
                        if (extStmt != null)
                            extStmt.close();
                        pMgr.freeConnection(mainSrc, conn);
                    } catch (Exception ee) {
                        throw new OmsDbException(ee.getMessage());
                    }
                    throw new OmsDbException(ext_e.getMessage());
                }
                resultList.add(newMemList);
                resultList.add(valList);
            } // end while

            return resultList;
        } catch (NumberFormatException nfe) {
            // Raised when a member name cannot be parsed for an integer key type (mainKeyType 1).
            throw new OmsDbException("Member name could not be converted to an integer key.");
        } catch (OmsDbException ode) {
            throw ode;
        } catch (SQLException se) {
            throw new OmsDbException(se.getMessage());
        } catch (Exception e) {
            throw new OmsDbException(e.getMessage());
        }
    }

    // Resolves role expression and returns attribute value
    public OmsObList resolveRoleGetAttVal(String roleExpr, OmsObList scopeList, String attributeName)
            throws OmsDbException {
        String sqlText = null;
        OmsObList resultList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        OmsObList memList = new OmsObList(OmsObject.OMS_OBJECT_LST);

        // Same as resolveRole with this attribute name: the result is the [members, values] pair,
        // with no limit and names included.
        resultList = resolveRole(roleExpr, scopeList, attributeName);

        return resultList;
    }

    /**
     * Fills in the names of the given native members and loads one attribute's values for each one
     * from its own organization's table, for example om_int_7 for a member of orgid 7. Returns
     * [memList itself, values], and the objects in memList are changed in place. An unknown memid
     * throws; a missing value table is treated as empty.
     */
    public OmsObList loadMemNameAndValues(OmsObList memList, int attid, int datatype) throws OmsDbException {
        String sqlText = null;
        OmsObList resultList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        OmsObList valList = new OmsObList(OmsObject.OMS_ATTVAL_LST);
        try {
            String tableName = new String();
            String tableNamePrefix = null;

            // initial setup
            switch (datatype) {
            // Only the prefix is fixed here. The organization id is added per member, so members
            // of different organizations read different tables.
            case OMS_INT:
                tableNamePrefix = "om_int_";
                break;
            case OMS_FLOAT:
                tableNamePrefix = "om_float_";
                break;
            case OMS_STRING:
                tableNamePrefix = "om_char_";
                break;
            case OmsObject.OMS_RAW_ATT:
                tableNamePrefix = "om_raw_";
                break;
            case OMS_DATE:
                tableNamePrefix = "om_date_";
                break;
            default:
                throw new OmsDbException("The specified attribute type is not supported.");
            }

            for (int i = 0; i < memList.size(); i++) {
                int id = ((OmsObject) memList.elementAt(i)).getId();
                // fill in memname
                sqlText = new String("SELECT memname, orgid from om_orgmember " + "WHERE memid = " + id);
                ResultSet rs2 = m_stmt.executeQuery(sqlText);
                if (rs2.next()) {
                    ((OmsObject) memList.elementAt(i)).setName(rs2.getString(1));
                } else {
                    m_stmt.close();
                    m_stmt = m_con.createStatement();
                    throw new OmsDbException("Member name does not exist.");
                }

                // orgid is read before the value query, because that query runs on the same m_stmt
                // and closes rs2.
                int orgid = rs2.getInt(2);
                tableName = tableNamePrefix + orgid;

                // load attribute value
                try {
                    sqlText = new String("SELECT attvalue FROM " + tableName + " WHERE attid = " + attid + " AND "
                            + " memid = " + id);
                    ResultSet rs3 = m_stmt.executeQuery(sqlText);
                    while (rs3.next()) {
                        OmsAttribVal val = new OmsAttribVal();
                        val.setId(attid);
                        val.setMemId(id);
                        switch (datatype) {
                        case OMS_INT:
                            val.setValue(rs3.getInt(1));
                            break;
                        case OMS_FLOAT:
                            val.setValue(rs3.getDouble(1));
                            break;
                        case OMS_STRING:
                            val.setValue(rs3.getString(1));
                            break;
                        case OmsObject.OMS_RAW_ATT:
                            val.setValue(rs3.getBytes(1));
                            break;
                        case OMS_DATE:
                            val.setValue(rs3.getDate(1));
                            break;
                        }
                        valList.addElement(val);
                    }
                    rs3.close();
                } catch (SQLException ex) {
                    // Same ORA-00942 test as in resolveRoleGetMemList: only a missing table is
                    // passed over.
                    StringTokenizer token = new StringTokenizer(ex.getMessage(), " -:");
                    String errType = token.nextToken();
                    if (errType.compareTo(OmsDbRel.OMS_SERVER_ERR) != 0) {
                        m_stmt.close();
                        m_stmt = m_con.createStatement();
                        throw new OmsDbException(ex.getMessage());
                    }
                    Integer errNum = new Integer(token.nextToken());
                    if (errNum.intValue() == OmsDbRel.OMS_TABLE_NOT_EXIST_ERR) {
                        // table does not exist, proceed with empty table
                    } else {
                        m_stmt.close();
                        m_stmt = m_con.createStatement();
                        throw new OmsDbException(ex.getMessage());
                    }
                }

                rs2.close();
            }
            m_stmt.close();
            m_stmt = m_con.createStatement();
        } catch (OmsDbException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw ex;
        } catch (OmsException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        } catch (SQLException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        }
        // Reached only when no exception occurred. Values follow the order of memList and, within
        // each member, the table's row order.
        resultList.addElement(memList);
        resultList.addElement(valList);
        return resultList;
    }

    /**
     * Looks a link up by name. relid and the expression come back through one-element arrays, and
     * the scope organizations are appended to scope with ids and names. A missing link or
     * organization name throws. count limits the naming to the entries this call added.
     */
    public void getLink(String vlinkName, int[] id, String[] expr, OmsObList scope) throws OmsDbException {
        int count = 0;

        try {
            // get link id & expr
            String sqlText = new String("SELECT relid, relexp FROM om_reldef WHERE relname = ?");
            PreparedStatement pStmt = m_con.prepareStatement(sqlText);
            pStmt.setString(1, vlinkName);
            ResultSet rs = pStmt.executeQuery();

            if (rs.next()) {
                id[0] = rs.getInt(1);
                expr[0] = rs.getString(2);
            } else {
                pStmt.close();
                m_stmt.close();
                m_stmt = m_con.createStatement();
                throw new OmsDbException("Link definition not found in database.");
            }

            // get scope
            sqlText = new String("SELECT orgid FROM om_relscope WHERE relid = " + rs.getInt(1));
            // The relid for the scope query was read from rs before pStmt.close(), which also
            // closes rs.
            pStmt.close();
            ResultSet rs2 = m_stmt.executeQuery(sqlText);
            while (rs2.next()) {
                OmsObject item = new OmsObject();
                item.setId(rs2.getInt(1));
                scope.addElement(item);
                count++;
            }
            rs2.close();

            for (int i = 0; i < count; i++) {
                int orgid = ((OmsObject) scope.elementAt(i)).getId();

                sqlText = new String("SELECT DISTINCT orgname from om_orgname WHERE orgid = " + orgid);
                ResultSet rs3 = m_stmt.executeQuery(sqlText);
                if (rs3.next()) {
                    ((OmsObject) scope.elementAt(i)).setName(rs3.getString(1));
                } else {
                    m_stmt.close();
                    m_stmt = m_con.createStatement();
                    throw new OmsDbException("Organization name not found.");
                }
                rs3.close();
            }
            rs.close();
            OmsDbOthers.commit(m_con);
            m_stmt.close();
            m_stmt = m_con.createStatement();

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

    /**
     * Tests whether memid belongs to the link resolved from the owner. The member's organization
     * must be in scope; cp is then built from the owner's id, name and organization and checked
     * with inMemberList. Returns IS_LINK or NOT_LINK, and m_stmt is renewed only when the
     * expression resolved.
     */
    public int isLink(int ownerId, String ownerName, int ownerOrgId, int memid, String memname, int memOrgId,
            String linkExpr, OmsObList scopeList) throws OmsDbException {
        int ret = NOT_LINK;
        try {
            if (isOrgIdInScopeList(memOrgId, scopeList)) {
                OComponentVector cp = new OComponentVector(memOrgId);

                int retval = cp.create(linkExpr, ownerId, // ownerid
                        ownerName, ownerOrgId, TYPE_VLINK, 0, "", 0,
                        m_stmt, m_ldap, m_relstmt, m_relMap);

                if (retval == 0) {
                    // members list is resolved 
                    if (inMemberList(cp, m_stmt, memOrgId, memid, memname) == true)
                        ret = IS_LINK;
                    else
                        ret = NOT_LINK;
                    m_stmt.close();
                    m_stmt = m_con.createStatement();
                }

            } // end if isOrgIdInScopeList
            return ret;
        } catch (SQLException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        } catch (OmsDbException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw ex;
        } catch (OmsException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        }
    }

    public OmsObList resolveLink(int ownerId, String ownerName, int ownerOrgId, String linkExpr, OmsObList scopeList,
            List dynamicVals) throws OmsDbException {
        // Members only: element 0 of the pair from the attribute overload, called with a null
        // attribute.
        return (OmsObList) resolveLink(ownerId, ownerName, ownerOrgId, linkExpr, scopeList, null, dynamicVals).elementAt(0);
    }

    /**
     * The owner doubles as root, so expressions that refer to the root see the owner. Fake ids for
     * LDAP members start one below a negative ownerId and at -1 otherwise: owner -3 gives -4, -5
     * and so on, while owner 25 gives -1, -2 and so on.
     */
    public OmsObList resolveLink(int ownerId, String ownerName, int ownerOrgId, String linkExpr, OmsObList scopeList,
            String attributeName, List dynamicVals) throws OmsDbException {
        OmsObList memList = null;
        int[] fakeMemId = new int[1];
        if (ownerId < 0)
            fakeMemId[0] = ownerId - 1;
        else
            fakeMemId[0] = -1;

        memList = resolveLinkInternal(ownerId, ownerName, ownerOrgId, ownerId, ownerName, ownerOrgId, linkExpr,
                scopeList, fakeMemId, attributeName, dynamicVals);

        return memList;
    }

    /**
     * Same as the attribute overload of resolveLink, and returns the full [members, values] pair.
     */
    public OmsObList resolveLinkGetAttVal(int ownerId, String ownerName, int ownerOrgId, String linkExpr,
            OmsObList scopeList, String attributeName, List dynamicVals) throws OmsDbException {
        OmsObList resultList = null;
        int[] fakeMemId = new int[1];
        if (ownerId < 0)
            fakeMemId[0] = ownerId - 1;
        else
            fakeMemId[0] = -1;

        resultList = resolveLinkInternal(ownerId, ownerName, ownerOrgId, ownerId, ownerName, ownerOrgId, linkExpr,
                scopeList, fakeMemId, attributeName, dynamicVals);

        return resultList;
    }

    /**
     * Forwards with no dynamic values.
     */
    private OmsObList resolveLinkInternal(int ownerId, String ownerName, int ownerOrgId, int rootId, String rootName,
            int rootOrgId, String linkExpr, OmsObList scopeList, int[] fakeMemId, String attributeName)
            throws OmsDbException {
        return resolveLinkInternal(ownerId, ownerName, ownerOrgId, rootId, rootName, rootOrgId, linkExpr, scopeList,
                fakeMemId, attributeName, null);
    }

    /**
     * Resolves a link for each scope organization and returns [members, values] like resolveRole.
     * The owner and root are passed to the parsers, and dynamicVals is forwarded. LDAP
     * organizations return at once with their fake-id members, and NNSY organizations are refused.
     * The rest go through OComponentVector and getMemberList, and through getAttributeValue when
     * an attribute is named.
     */
    private OmsObList resolveLinkInternal(int ownerId, String ownerName, int ownerOrgId, int rootId, String rootName,
            int rootOrgId, String linkExpr, OmsObList scopeList, int[] fakeMemId, String attributeName,
            List dynamicVals) throws OmsDbException {
        String sqlText = new String();
        OmsObList resultList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        OmsObList memList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        OmsObList valList = new OmsObList(OmsObject.OMS_ATTVAL_LST);
        try {
            int count = 0;
            String name = new String();
            int orgid = 0;

            // resolve link
            for (int i = 0; i < scopeList.size(); i++) {
                int retval = 0;
                orgid = ((OmsObject) scopeList.elementAt(i)).getId();
                Osql sqlExpr = new Osql();
                OorVector expr = new OorVector();

                // LDAP organization
                if (m_ldap != null && getOrgType(orgid) == OmsObject.OMS_NON_NATIVE_NONUSER_ORG) {
                    retval = expr.parseOrExpr(linkExpr, ownerId, ownerName, ownerOrgId, TYPE_VLINK,

                            rootId, rootName, rootOrgId,

                            m_stmt, m_ldap, m_relstmt, m_relMap, dynamicVals);
                    // fakeMemId is shared with the caller and decremented once per LDAP entry, so
                    // later calls continue the negative numbering.
                    resolveLdap(sqlExpr, expr, orgid, fakeMemId, memList);
                    resultList.addElement(memList);
                    resultList.addElement(valList);
                    return resultList;
                } else {
                    // Each getOrgType call here is a separate query on m_stmt.
                    if (getOrgType(orgid) == OmsObject.OMS_NON_NATIVE_NNSY_USER_ORG || getOrgType(orgid) == OmsObject.OMS_NON_NATIVE_NNSY_NONUSER_ORG) {
                        throw new OmsDbException("NNSY Adapter not support type 1 and 2 vlink yet. Please user type 3!");
                    } else {
                        // regular organization
                        OComponentVector cp = new OComponentVector(orgid);
                        retval = cp.create(linkExpr, ownerId, // ownerid
                                ownerName, ownerOrgId, TYPE_VLINK, rootId, rootName, rootOrgId,
                                m_stmt, m_ldap, m_relstmt, m_relMap, dynamicVals);

                        if (retval == 0) {
                            // members list is resolved 
                            memList = getMemberList(cp, m_stmt, orgid);
                            OmsObList orgResult = new OmsObList(OmsObject.OMS_OBJECT_LST);

                            if (attributeName != null && attributeName.length() > 0) {
                                // get member list along with attribute values
                                orgResult = getAttributeValue(m_stmt, orgid, memList, attributeName);
                            } else {
                                orgResult.addElement(memList);
                                orgResult.addElement(valList);
                            }
                            resultList = appendOrgResult(resultList, orgResult);
                        }
                    }
                }
            } // end for i scope

            m_stmt.close();
            m_stmt = m_con.createStatement();
            return resultList;
        } catch (SQLException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        } catch (OmsDbException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw ex;
        } catch (OmsException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.toString());
        }
    }

    /**
     * Follows a chain of links from a root member, one link per level: the members found at one
     * level are the owners for the next link in vLinkList. Returns a flat list that starts with
     * the root, in which each member found has as PID the id of the member it was reached from.
     * With vLinkList [manager, assistant], level one holds the root's managers and level two holds
     * those managers' assistants.
     */
    public OmsObList resolveLinkAll(int rootId, String rootName, int rootOrgId, OmsObList vLinkList)
            throws OmsDbException {
        String[] vLinkExpr = new String[1];
        OmsObList vLinkScope = new OmsObList(OmsObject.OMS_OBJECT_LST);
        OmsObList allList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        OmsObList memLevelList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        OmsObList memNextLevelList = new OmsObList(OmsObject.OMS_OBJECT_LST);

        // A null root name becomes an empty string, so the root entry and the first resolution get
        // a string.
        if (rootName == null)
            rootName = "";

        try {
            int ownerId = rootId;
            String ownerName = rootName;
            int ownerOrgId = rootOrgId;

            MemObject mem = new MemObject();
            mem.setId(rootId);
            mem.setOrgId(rootOrgId);
            mem.setName(rootName);
            memLevelList.addElement(mem);

            int i = 0;

            // create allList and add root
            OmsObject root = new OmsObject();
            root.setId(rootId);
            root.setName(rootName);
            // PID 0 marks the root in allList.
            root.setPID(0);
            allList.addElement(root);

            int j = 0;
            int orgid = 0;
            String name;
            int id = 0;

            // A single fake-id counter for the whole traversal keeps the negative ids of LDAP
            // members distinct across levels.
            int[] fakeMemId = new int[1];
            if (rootId < 0)
                fakeMemId[0] = rootId - 1;
            else
                fakeMemId[0] = -1;

            // resolve all levels        
            while (i < vLinkList.size()) {
                String vLinkName = ((OmsObject) vLinkList.elementAt(i)).getName();

                // getLinkInfo appends to vLinkScope, so the previous link's scope is cleared
                // first.
                if (vLinkScope.size() != 0)
                    vLinkScope.removeAllElements();
                getLinkInfo(vLinkName, vLinkExpr, vLinkScope);
                int k = 0;
                for (j = 0; j < memLevelList.size(); j++) {
                    OmsObList resultList = new OmsObList(OmsObject.OMS_OBJECT_LST);

                    MemObject mobj = (MemObject) memLevelList.elementAt(j);
                    id = mobj.getId();
                    orgid = mobj.getOrgId();
                    name = mobj.getName();
                    // For members found at a previous level, the parent fields set below become
                    // the root passed to the parser. For the first root entry they are whatever a
                    // fresh MemObject holds.
                    rootId = mobj.getPID();
                    rootOrgId = mobj.getParentOrgId();
                    rootName = mobj.getParentName();
                    // Element 0 is the member list; no attribute values are requested.
                    resultList = (OmsObList) resolveLinkInternal(id, name, orgid, rootId, rootName, rootOrgId, vLinkExpr[0],
                            vLinkScope, fakeMemId, null).elementAt(0);

                    for (k = 0; k < resultList.size(); k++) {
                        OmsObject item = new OmsObject();
                        MemObject mObj = (MemObject) resultList.elementAt(k);
                        int itemId = mObj.getId();
                        item.setId(itemId);
                        // Negative ids (LDAP or external members) keep the name and organization
                        // they got during resolution; positive ids are named later by
                        // setNameForList.
                        if (itemId < 0) {
                            item.setName(mObj.getName());
                            item.setOrgId(mObj.getOrgId());
                        }

                        item.setPID(id);
                        allList.addElement(item);

                        // The found member records its parent, so at the next level it is resolved
                        // with that parent as root.
                        mObj.setParentOrgId(orgid);
                        mObj.setPID(id);
                        mObj.setParentName(name);
                        memNextLevelList.addElement(mObj);
                    }
                }

                // The next level replaces the current one. An empty level makes all remaining
                // links produce nothing.
                memLevelList.removeAllElements();
                for (int m = 0; m < memNextLevelList.size(); m++) {
                    memLevelList.addElement(memNextLevelList.elementAt(m));
                }
                memNextLevelList.removeAllElements();
                i++; // link counter
            }

            setNameForList(allList);
            return allList;
        } catch (OmsDbException ex) {
            throw ex;
        } catch (OmsException ex) {
            throw new OmsDbException(ex.getMessage());
        } catch (SQLException ex) {
            System.out.println("SQLException: " + ex.getMessage());
            ex.printStackTrace();
            throw new OmsDbException(ex.getMessage());
        }
    }

    /**
     * Loads the named link's expression into vLinkExpr[0] and appends its scope organization ids,
     * without names, to vLinkScope. An unknown name throws OmsDbException.
     */
    private void getLinkInfo(String vLinkName, String[] vLinkExpr, OmsObList vLinkScope) throws SQLException,
            OmsDbException {
        String sqlText = new String();
        int relid = 0;

        try {
            // get expression 
            sqlText = new String("SELECT DISTINCT relid, relexp FROM om_reldef " + "WHERE relname = ?");
            PreparedStatement pStmt = m_con.prepareStatement(sqlText);
            pStmt.setString(1, vLinkName);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                relid = rs.getInt(1);
                vLinkExpr[0] = rs.getString(2);
                pStmt.close();
            } else {
                pStmt.close();
                m_stmt.close();
                m_stmt = m_con.createStatement();
                throw new OmsDbException("OmsDbRel: link name does not exist.");
            }
            rs.close();

            // get link scope
            sqlText = new String("SELECT orgid FROM om_relscope WHERE relid = " + relid);
            ResultSet rs2 = m_stmt.executeQuery(sqlText);
            while (rs2.next()) {
                OmsObject item = new OmsObject();
                item.setId(rs2.getInt(1));
                vLinkScope.addElement(item);
            }
            rs2.close();

            m_stmt.close();
            m_stmt = m_con.createStatement();
        } catch (OmsDbException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw ex;
        } catch (OmsException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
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

    /**
     * Matches by id only, so scope entries must have their ids set; an empty scope list never
     * matches.
     */
    private boolean isOrgIdInScopeList(int orgid, OmsObList scopeList) throws OmsDbException {
        try {
            for (int i = 0; i < scopeList.size(); i++) {
                if (orgid == ((OmsObject) scopeList.elementAt(i)).getId())
                    return true;
            }
            return false;
        } catch (Exception ex) {
            throw new OmsDbException(ex.getMessage());
        }
    }

    /**
     * Uses m_stmt, so this call closes any result set still open on m_stmt.
     */
    public int getOrgType(int orgid) throws OmsDbException {
        try {
            return getOrgType(orgid, m_stmt);
        } catch (OmsDbException e) {
            throw e;
        }
    }

    /**
     * Reads om_orgname.orgtype. An unknown orgid throws instead of returning a default.
     */
    public static int getOrgType(int orgid, Statement stmt) throws OmsDbException {
        try {
            String sqlText = "SELECT orgtype FROM om_orgname WHERE orgid = " + orgid;
            ResultSet rs = stmt.executeQuery(sqlText);
            if (rs.next()) {
                int orgtype = rs.getInt(1);
                rs.close();
                return orgtype;
            } else {
                throw new OmsDbException("Organization does not exist [orgid = " + orgid + "]");
            }
        } catch (OmsDbException e) {
            throw e;
        } catch (OmsException e) {
            throw new OmsDbException(e.getMessage());
        } catch (SQLException e) {
            throw new OmsDbException(e.getMessage());
        }
    }

    /**
     * Fills in names for entries with positive ids using one IN query on om_orgmember; zero and
     * negative ids are left as they are. Each row is matched to the first not-yet-named object
     * with that id. The query returns one row per id, so a repeated id is named in a second pass
     * by copying the name of an entry that already has one. m_stmt is renewed at the end.
     */
    void setNameForList(OmsObList memList) throws OmsException, SQLException, OmsDbException {
        Vector ommList = new Vector();
        OmsObject obj = null;
        int id = 0, i, j;
        String set = "(";
        int count = 0;

        int size = memList.size();
        // Ids [5, 8, 5] give the set '(5,8,5)' and three objects in ommList. Rows 5 and 8 name and
        // remove the first 5 and the 8, and the second 5 is named from its twin in the second
        // pass.
        for (i = 0; i < size; i++) {
            obj = (OmsObject) memList.elementAt(i);
            id = obj.getId();
            if (id > 0) {
                if (count++ > 0)
                    set += ",";
                set += id;
                ommList.addElement(obj);
            }
        }

        if (count > 0) {
            set += ")";

            String sqlText = new String("SELECT memid, memname from om_orgmember WHERE memid IN " + set);
            ResultSet rs2 = m_stmt.executeQuery(sqlText);

            // For duplicate memid adjustment
            while (rs2.next()) {
                id = rs2.getInt(1);
                for (i = 0; i < ommList.size(); i++) {
                    obj = (OmsObject) ommList.elementAt(i);
                    if (id == obj.getId()) {
                        ommList.removeElementAt(i);
                        break;
                    }
                }
                obj.setName(rs2.getString(2));
                OmsDbOthers.debug(1, "memid = " + id + "; name = " + rs2.getString(2));
            }
            rs2.close();

            if (ommList.size() > 0) {
                j = 0;
                OmsObject obj1 = null, obj2 = null;
                while (j < ommList.size()) {
                    obj1 = (OmsObject) ommList.elementAt(j);
                    OmsDbOthers.debug(1, "setNameForList:  duplicate member and need to assigned name");
                    i = 0;
                    while (i < memList.size()) {
                        obj2 = (OmsObject) memList.elementAt(i);
                        if (obj1.getId() == obj2.getId() && obj2.getName().length() > 0) {
                            obj1.setName(obj2.getName());
                        }
                        i++;
                    }
                    j++;
                }
            }
        }

        m_stmt.close();
        m_stmt = m_con.createStatement();

    }

    /**
     * Builds an LDAP filter from the parsed expression, asks m_ldap for the organization's
     * matching common names and appends one MemObject per name. Each entry gets the current fake
     * id, and the counter then drops by one: starting at -1, three names get -1, -2 and -3,
     * leaving -4. Without a counter, a local one starting at -1 is used, so numbering restarts on
     * each call.
     */
    void resolveLdap(Osql sqlExpr, OorVector expr, int orgid, int[] fakeMemId, OmsObList memList)
            throws OmsException {
        try {
            sqlExpr.constructLdapFilter(expr, orgid, m_stmt);
            String sqlText = sqlExpr.GetSQLExpr();
            OmsObList ol = m_ldap.getCnList(orgid, sqlText, -1);

            if (fakeMemId == null) {
                fakeMemId = new int[1];
                fakeMemId[0] = -1;
            }

            for (int i = 0; i < ol.size(); i++) {
                OmsDbOthers.debug(5, "id = " + fakeMemId[0] + "; cn = " + ((OmsObject) ol.elementAt(i)).getName());

                MemObject item = new MemObject();
                item.setId(fakeMemId[0]); //set to fake num
                item.setName(((OmsObject) ol.elementAt(i)).getName());
                item.setOrgId(orgid);
                memList.addElement(item);

                fakeMemId[0]--;
            }
        } catch (OmsException e) {
            throw e;
        }
    }

    /**
     * Runs a stored query for one organization and returns its members. Native organizations
     * prepare roleExpr on the main connection and read memids. Relational ones prepare it on a
     * pooled connection to the organization's source and read names as keys with id -1. Parameters
     * are bound by position from paramList. NNSY organizations call a named query through
     * OmsNNSYBeans instead, and any other organization type is refused.
     */
    public OmsObList executeStoreProc(int orgId, String roleExpr, OmsObList paramList) throws OmsDbException {
        OmsObList memList = new OmsObList(OmsObject.OMS_OBJECT_LST);
        ResultSet rs;
        PreparedStatement pstmt = null;
        Connection conn = null;
        String source = null;

        try {
            String sqlText;
            int memid = -1;
            String memname = new String();
            OmsDbOthers.debug(3, "The sp is " + roleExpr);

            int targetOrgType = getOrgType(orgId);

            // Order of checks: NNSY types skip this block, relational types use the external
            // source, native types use the main connection, and any remaining type raises the
            // error.
            if (targetOrgType != OmsObject.OMS_NON_NATIVE_NNSY_USER_ORG && targetOrgType != OmsObject.OMS_NON_NATIVE_NNSY_NONUSER_ORG) {
                if (targetOrgType != OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG && targetOrgType != OmsObject.OMS_NON_NATIVE_REL_USER_ORG) {
                    if (targetOrgType != OmsObject.OMS_NATIVE_USER_ORG && targetOrgType != OmsObject.OMS_NATIVE_NONUSER_ORG) {
                        throw new OmsDbException("Store pro do not support LDAP yet.");
                    }
                    pstmt = m_con.prepareStatement(roleExpr);
                } else {
                    sqlText = "SELECT a.mdatasrc FROM om_extorg a, om_orgname b WHERE b.orgid=" + orgId;
                    sqlText += " AND a.orgid=b.orgid";
                    if (OmsConnectionPool.DEBUG_FLAG > 3)
                        System.out.println(sqlText);

                    rs = m_stmt.executeQuery(sqlText);
                    rs.next();
                    source = rs.getString(1);
                    rs.close();

                    OmsPoolManager pMgr = OmsPoolManager.getInstance();
                    conn = pMgr.getConnection(source);

                    pstmt = conn.prepareStatement(roleExpr);
                }

                // paramList entry i binds placeholder i + 1; a type outside these four cases is
                // left unbound.
                for (int i = 0; i < paramList.size(); i++) {
                    OmsAttribVal val = (OmsAttribVal) paramList.elementAt(i);
                    switch (val.getType()) {
                    case OMS_INT:
                        OmsDbOthers.debug(3, " Store proc Set Int " + val.getInt());
                        pstmt.setInt(i + 1, val.getInt());
                        break;
                    case OMS_FLOAT:
                        OmsDbOthers.debug(3, "Store proc Set Float " + val.getFloat());
                        pstmt.setDouble(i + 1, val.getFloat());
                        break;
                    case OMS_STRING:
                        OmsDbOthers.debug(3, "Store proc Set String " + val.getString());
                        pstmt.setString(i + 1, val.getString());
                        break;
                    case OMS_DATE:
                        OmsDbOthers.debug(3, "Store proc Set Date " + val.getDate());
                        pstmt.setDate(i + 1, new Date(val.getDate().getTime()));
                        break;
                    }
                }
                rs = pstmt.executeQuery();

                while (rs.next()) {
                    // Native rows give the memid in column 1 and an empty name, which
                    // setNameForList fills from om_orgmember. Relational rows give the key as the
                    // name.
                    if (targetOrgType != OmsObject.OMS_NATIVE_USER_ORG && targetOrgType != OmsObject.OMS_NATIVE_NONUSER_ORG) {
                        if (targetOrgType == OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG || targetOrgType == OmsObject.OMS_NON_NATIVE_REL_USER_ORG) {
                            memid = -1;
                            memname = rs.getString(1);
                        }
                    } else {
                        memid = rs.getInt(1);
                        memname = "";
                    }
                    MemObject item = new MemObject();
                    item.setId(memid);
                    item.setName(memname);
                    item.setOrgId(orgId);
                    memList.addElement(item);
                }
                rs.close();
                pstmt.close();

                setNameForList(memList);
                m_stmt.close();
                m_stmt = m_con.createStatement();
                return memList;
            }

            // NNSY service or generic organization
            sqlText = "SELECT a.mdatasrc, a.mkeycol FROM om_extorg a, om_orgname b WHERE b.orgid=" + orgId;
            // The NNSY source and key column come from om_extorg; keyname is the attribute read
            // from each returned bean.
            sqlText += " AND a.orgid=b.orgid";
            if (OmsConnectionPool.DEBUG_FLAG > 3)
                System.out.println(sqlText);

            rs = m_stmt.executeQuery(sqlText);
            rs.next();
            source = rs.getString(1);
            String keyname = rs.getString(2);
            rs.close();

            StringTokenizer st = new StringTokenizer(roleExpr, " ");
            // The first blank-separated token is the query name. For example, 'FIND_STAFF ? dept
            // ?' with parameters 4 and 'x' gives the query FIND_STAFF and the arguments ['4',
            // 'dept', 'x'].
            String queryName = st.nextToken();

            String functionName = OmsNNSYSource.upperCaseToJava(queryName);
            if (OmsConnectionPool.DEBUG_FLAG > 3) {
                System.out.println("source is " + source);
                System.out.println("functionName is " + functionName);
            }

            // countTokens is taken after the name has been consumed, so the array has exactly one
            // slot per argument token.
            String[] stringParam = new String[st.countTokens()];
            int count = 0;
            int paramCount = 0;

            while (st.hasMoreTokens()) {
                String arg = st.nextToken();
                // Each '?' takes the next paramList entry in order, so paramList needs at least as
                // many entries as there are placeholders.
                if (arg.equals("?")) {
                    OmsAttribVal val = (OmsAttribVal) paramList.elementAt(paramCount++);
                    switch (val.getType()) {
                    case OMS_INT:
                        OmsDbOthers.debug(3, "NNSY Store proc Set Int " + val.getInt());
                        stringParam[count++] = String.valueOf(val.getInt());
                        break;
                    case OMS_FLOAT:
                        OmsDbOthers.debug(3, "NNSY Store proc Set Float " + val.getFloat());
                        stringParam[count++] = String.valueOf(val.getFloat());
                        break;
                    case OMS_STRING:
                        OmsDbOthers.debug(3, "NNSY Store proc Set String " + val.getString());
                        stringParam[count++] = val.getString();
                        break;
                    case OMS_DATE:
                        OmsDbOthers.debug(3, "NNSY Store proc Set Date " + val.getDate());
                        stringParam[count++] = OmsNNSYSource.DATEFORMAT.format(val.getDate());
                        break;
                    }
                } else {
                    stringParam[count++] = arg;
                }
            }

            // The pool registered under the source name must be an NNSY source; a missing one is
            // reported with the source name.
            OmsNNSYSource s = (OmsNNSYSource) OmsPoolManager.getInstance().getPool(source);

            if (s == null) {
                throw new OmsDbException("Source name provided [" + source
                        + "] is not declared in properties.");
            }

            OmsNNSYBeans beans = new OmsNNSYBeans(s, functionName, queryName, stringParam,
                    stringParam.length);

            // A bean whose key attribute cannot be read is reported on standard output and left
            // out, and the other rows are still returned.
            for (int i = 0; i < beans.getCount(); i++) {
                try {
                    memid = -1;
                    memname = beans.getAttribute(i, keyname);
                    MemObject item = new MemObject();
                    item.setId(memid);
                    item.setOrgId(orgId);
                    item.setName(memname);
                    memList.addElement(item);
                } catch (Exception ee) {
                    System.out.println(
                            "Attribute recieving error occurred: in NNSY attribute [" + keyname + "] "
                                    + ee.toString());
                }
            }

            // NNSY members all have id -1, so setNameForList runs no member query for them and
            // only renews m_stmt.
            setNameForList(memList);
            return memList;
        } catch (OmsDbException ex) {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                m_stmt.close();
                m_stmt = m_con.createStatement();
                if (m_relMap != null) {
                    m_relstmt.close();
                    m_relstmt = m_relcon.createStatement();
                }
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw ex;
        } catch (SQLException ex) {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                m_stmt.close();
                m_stmt = m_con.createStatement();
                if (m_relMap != null) {
                    m_relstmt.close();
                    m_relstmt = m_relcon.createStatement();
                }
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        } catch (OmsException ex) {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                m_stmt.close();
                m_stmt = m_con.createStatement();
                if (m_relMap != null) {
                    m_relstmt.close();
                    m_relstmt = m_relcon.createStatement();
                }
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException(ex.getMessage());
        } finally {
            // Only the relational path sets conn, and the finally block returns it to the pool on
            // every exit.
            if (conn != null)
                OmsPoolManager.getInstance().freeConnection(source, conn);
        }
    }

    /**
     * Closes only m_stmt and ignores errors from closing; the relational statements are left as
     * they are.
     */
    public void close() {
        try {
            if (m_stmt != null)
                m_stmt.close();
        } catch (SQLException se1) {}
    }

    /**
     * Counts the members cp selects by turning 'SELECT DISTINCT <cols> FROM ...' into 'SELECT
     * COUNT(DISTINCT <cols>) FROM ...'. For an om_orgmember alias c<n>, the name column
     * c<n>.memname is counted along with the other columns. Returns 0 when the query gives no row,
     * and errors become OmsException.
     */
    private int getMemberCount(OComponentVector cp, Statement stmt, int orgid) throws OmsException {
        int iSize = 0;
        String sqlText = null;
        ResultSet rs = null;

        try {
            sqlText = cp.constructSQL(orgid);
            StringTokenizer token = new StringTokenizer(sqlText, " ");
            token.nextToken();
            token.nextToken();
            int index1 = sqlText.indexOf("DISTINCT");
            int index2 = sqlText.indexOf("FROM");
            int index3 = sqlText.indexOf("om_orgmember c");
            String newSqlText;

            if (index3 != -1) {
                String tmp = sqlText.substring(index3 + 14, index3 + 15);
                newSqlText = "SELECT COUNT(DISTINCT c" + tmp + ".memname, " + sqlText.substring(index1 + 8, index2)
                        + ") ";
                newSqlText += "FROM " + sqlText.substring(index2 + 4);
            } else {
                // 'SELECT DISTINCT a.memid FROM om_int_5 a WHERE ...' becomes 'SELECT
                // COUNT(DISTINCT  a.memid ) FROM  om_int_5 a WHERE ...'.
                newSqlText = "SELECT COUNT(DISTINCT " + sqlText.substring(index1 + 8, index2) + ") ";
                newSqlText += "FROM " + sqlText.substring(index2 + 4);
            }
            sqlText = newSqlText;

            if (OmsConnectionPool.DEBUG_FLAG > 3)
                System.out.println(sqlText);
            rs = stmt.executeQuery(sqlText);
            if (rs.next()) {
                iSize = rs.getInt(1);
            }
            rs.close();
        } catch (SQLException se) {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException e0) {
                throw new OmsException(e0.getMessage());
            }
            throw new OmsException(se.getMessage());
        } catch (Exception e1) {
            throw new OmsException(e1.getMessage());
        }
        return iSize;
    }

    /**
     * Counts one organization's members for an expression without listing them, and returns 0 when
     * OComponentVector.create does not return 0. Unlike the list methods, it does not renew
     * m_stmt.
     */
    public int resolveExprCount(int orgId, String expr) throws OmsException {
        int iSize = 0;
        OComponentVector cp = new OComponentVector(orgId);

        int retval = cp.create(expr, 0, // memid
                "", // memname
                orgId, // memorgid
                TYPE_ROLE, 0, "", 0,
                m_stmt, m_ldap, m_relstmt, m_relMap);
        if (retval == 0) {
            iSize = getMemberCount(cp, m_stmt, orgId);
        }
        return iSize;
    }

    /** resultList with one organization's [members, values] appended; orgResult itself when resultList is empty. */
    private static OmsObList appendOrgResult(OmsObList resultList, OmsObList orgResult) {
        if (resultList.size() == 0)
            return orgResult;
        // Index 0 holds members and index 1 holds values. An empty orgResult, such as the one
        // returned for an undefined attribute, adds nothing.
        if (orgResult.size() > 0)
            for (int r = 0; r < 2; r++)
                ((OmsObList) resultList.elementAt(r)).append((OmsObList) orgResult.elementAt(r));
        return resultList;
    }
}
