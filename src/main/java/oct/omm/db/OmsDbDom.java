/*
 * Reads organization, attribute, relationship, event-map and member metadata from the main
 * database through one connection and three reusable Statement fields, and optionally searches
 * organizations held in a second relational database. Each query method runs its SQL, copies the
 * rows into an OmsObList of objects or delimited strings, then closes and recreates the Statement
 * it used so the field is fresh for the next call. The same close-and-recreate step runs when a
 * SQLException occurs, before the error is rethrown as OmsDbException. The statements, sqlText and
 * rs are instance fields, so concurrent calls on one instance would share them. The constructor
 * creates the statements; close() releases them.
 */
package oct.omm.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsOrgRel;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsRelationship;
import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.server.OmsConnectionPool;

// Retrieves meta data from the database

public class OmsDbDom {
    private static final String NO_ORG = "No organization exist";
    private static final String NO_ATT = "No attribute exist";
    private static final String NO_ROLE = "No role exist";
    private static final String NO_VLINK = "No virtual link exist";

    // The statements are members because they are reused inside nested loops
    private Connection m_con,
            m_relcon;
    /**
     * Set only when a relational connection is given; areaSearch uses it to find key tables and
     * columns for external organizations, and the SQLException handler there tests it for null to
     * know whether m_relstmt exists.
     */
    private OmsRelMap m_relMap;

    /**
     * m_stmt usually runs the outer query while m_stmt1 and m_stmt2 run inner queries, because
     * executing a new query on a Statement closes the ResultSet it had open.
     */
    Statement m_stmt,
            m_stmt1,
            m_stmt2,
            m_relstmt;

    /**
     * Shared result-set fields; several methods declare a local rs that shadows this one.
     */
    ResultSet rs,
            extRs;
    String sqlText, extSqlText;

    /**
     * dbConn is required, relConn is optional; with a null relConn the relational fields stay null
     * and areaSearch has no external connection to query.
     */
    public OmsDbDom(OmsDbConn dbConn, OmsDbConn relConn, OmsRelMap relMap) {

        m_con = dbConn.getConn();
        try {
            m_stmt = m_con.createStatement();
            m_stmt1 = m_con.createStatement();
            m_stmt2 = m_con.createStatement();
        } catch (SQLException re) {
        }

        // relMap is stored only together with relConn, so a map passed with a null relConn is
        // dropped.
        if (relConn != null) {
            m_relMap = relMap;
            m_relcon = relConn.getConn();
            try {
                m_relstmt = m_relcon.createStatement();
            } catch (SQLException re) {
            }
        }
    } // End constructor



    /**
     * Returns every om_orgname row that sec.isAuthorized accepts for the given user, each as an
     * OmsOrganization with id, name and type.
     */
    public OmsObList getOrgList(OmsUser user, OmsDbSecurity sec) throws OmsDbException {
        try {
            OmsObList orgList = new OmsObList(OmsObject.OMS_ORG_LST);
            sqlText = "SELECT orgid, orgname, orgtype FROM om_orgname";
            // The rows come from m_stmt1, so replacing m_stmt inside the loop does not close this
            // result set.
            rs = m_stmt1.executeQuery(sqlText);
            while (rs.next()) {
                int orgid = rs.getInt(1);
                String orgname = rs.getString(2);
                int orgtype = rs.getInt(3);
                try {


                    // Each organization is checked on its own; an OmsAuthException for one row is
                    // logged and only that row is left out, and the loop goes on to the next one.
                    if (sec.isAuthorized(user, 1, orgid, 0, "", 1)) {
                        OmsOrganization org = new OmsOrganization();
                        org.setId(orgid);
                        org.setName(orgname);
                        org.setType(orgtype);
                        orgList.addElement(org);
                    }
                } catch (OmsAuthException ex) {
                    System.out.println("Inside OmsAuthException:" + ex.toString());
                    m_stmt.close();
                    m_stmt = m_con.createStatement();
                }
            }
            rs.close();
            m_stmt.close();
            m_stmt = m_con.createStatement();

            return orgList;
        } catch (SQLException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }

            System.out.println("DB ERROR : getOrgList");
            // On failure this method also rolls the connection back through OmsDbOthers.rollback.
            OmsDbOthers.rollback(m_con);
            throw new OmsDbException(ex.getMessage());
        }
    }


    /**
     * Copies every om_attribdef row into an OmsAttribDef with id, name, data type and constraint;
     * an empty table gives an empty list.
     */
    public OmsObList getAttrList() throws OmsDbException {
        try {
            OmsObList attList = new OmsObList(OmsObject.OMS_ATTDEF_LST);
            sqlText = "SELECT attid, attname, datatype, constrn FROM om_attribdef";
            rs = m_stmt.executeQuery(sqlText);
            while (rs.next()) {
                int attid = rs.getInt(1);
                String attname = rs.getString(2);
                int datatype = rs.getInt(3);
                int constraint = rs.getInt(4);

                OmsAttribDef att = new OmsAttribDef();
                att.setId(attid);
                att.setName(attname);
                att.setType(datatype);
                att.setConstraint(constraint);
                attList.addElement(att);
            }
            // Closing the statement also closes rs, its current result set.
            m_stmt.close();
            m_stmt = m_con.createStatement();
            return attList;
        } catch (SQLException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }

            System.out.println("DB ERROR : getAttList");
            throw new OmsDbException(ex.getMessage());
        }
    }


    /**
     * Builds one OmsRelationship for each om_reldef row of the given reltype, with its scope
     * filled from om_relscope and each scope entry named from om_orgname.
     */
    public OmsObList getRelList(int reltype) throws OmsDbException {
        try {
            OmsObList relList = new OmsObList(OmsObject.OMS_REL_LST);
            sqlText = "SELECT relid, relname, relexp, description, ownerorg " +
                    "FROM om_reldef WHERE reltype = " +
                    reltype;
            rs = m_stmt.executeQuery(sqlText);

            // The outer rs stays open on m_stmt while the scope queries run on m_stmt1 and
            // m_stmt2.
            while (rs.next()) {
                int relid = rs.getInt(1);
                String relname = rs.getString(2);
                System.out.println("Link name  :" + relname);
                String relexp = rs.getString(3);
                String desc = rs.getString(4);
                String owner = rs.getString(5);
                System.out.println("Link owner :" + owner);
                // Only the description is defaulted to an empty string; relexp and owner are
                // passed on as read, possibly null.
                if (desc == null) {
                    desc = "";
                }

                String sqlText2 = "SELECT orgid FROM om_relscope " +
                        "WHERE relid = " + relid;

                OmsObList scope = new OmsObList(OmsObject.OMS_OBJECT_LST);
                // Scope ids are all collected first, and m_stmt1 is closed before the name lookups
                // start, so the id query and the name queries never share a statement.
                ResultSet rs2 = m_stmt1.executeQuery(sqlText2);

                while (rs2.next()) {
                    OmsObject item = new OmsObject();
                    item.setId(rs2.getInt(1));
                    scope.addElement(item);
                }
                rs2.close();
                m_stmt1.close();
                m_stmt1 = m_con.createStatement();
                for (int i = 0; i < scope.size(); i++) {
                    int orgid = ((OmsObject) (scope.elementAt(i))).getId();

                    String sqlText3 = "SELECT orgname from om_orgname " +
                            "WHERE orgid = " + orgid;
                    ResultSet rs3 = m_stmt2.executeQuery(sqlText3);
                    // An org id with no om_orgname row keeps its id but gets no name. For a scope
                    // of orgs 3 and 7, two separate queries fill the two names.
                    if (rs3.next()) {
                        String orgName = rs3.getString(1);
                        ((OmsObject) (scope.elementAt(i))).setName(orgName);
                    }
                    // m_stmt2 is replaced after each scope entry, so each name lookup starts on a
                    // fresh statement.
                    m_stmt2.close();
                    m_stmt2 = m_con.createStatement();
                    rs3.close();
                }

                OmsRelationship rel = new OmsRelationship();
                rel.setId(relid);
                rel.setName(relname);
                rel.setType(reltype);
                rel.setExpr(relexp);
                rel.setDescription(desc);
                rel.setOwnerOrg(owner);
                rel.setScope(scope);
                relList.addElement(rel);
            }
            m_stmt.close();
            m_stmt = m_con.createStatement();
            return relList;
        } catch (SQLException ex) {
            try {
                m_stmt.close();

                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }

            System.out.println("DB ERROR : getrelList");
            throw new OmsDbException(ex.getMessage());
        }
    }
	
    /**
     * Returns its results through the first slot of the two arrays, so each needs length at least
     * 1. With several matching rows the last one wins; with none the arrays are left unchanged.
     */
    public void getEvent(int id, String[] eventName, String[] methodPath) throws OmsDbException {
		
        System.out.println("Inside dbDom get event");
        try {
            String sqlText = "SELECT actname, methodpath FROM om_eventmap where actid = " + id;
            System.out.println("Sql :" + sqlText);
            ResultSet rs = m_stmt.executeQuery(sqlText);

            while (rs.next()) {
                String tempStr1 = rs.getString(1);
                String tempStr2 = rs.getString(2);

				
                // A null column becomes an empty string, so a matched row never stores null into
                // the arrays.
                if( (tempStr1==null)||(tempStr1.length()<1)){
					tempStr1 ="";
                }
                if((tempStr2==null)|| (tempStr2.length()<1) ){
					tempStr2="";
                }
				
                eventName[0] = tempStr1;
                methodPath[0] = tempStr2;
                System.out.println("The result:");
                System.out.println(tempStr1);
                System.out.println(tempStr2);
            }
            rs.close();
            m_stmt.close();
            m_stmt = m_con.createStatement();
        } catch (SQLException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }

            throw new OmsDbException("OmsDbOthers.getEventMap()  " + ex.getMessage());
        }
    }
	
    /**
     * Lists every event map entry as an OmsObject holding actid and actname.
     */
    public OmsObList getEventList() throws OmsDbException {
        try {
            OmsObList resultList = new OmsObList(OmsObject.OMS_OBJECT_LST);
            String sqlText = "SELECT actid, actname FROM om_eventmap";
			
            ResultSet rs = m_stmt.executeQuery(sqlText);
            while (rs.next()) {
                OmsObject obj = new OmsObject(rs.getInt(1), rs.getString(2));
                resultList.addElement(obj);
            }
            rs.close();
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

            throw new OmsDbException("OmsDbOthers.getEventMap()  " + ex.getMessage());
        }
    }




    /**
     * Finds anArea as a member of the organization named 'area', reads its SubOrganization
     * attribute values as organization names, and for each such organization collects members
     * whose character attribute values match the pattern. Each organization adds one string to the
     * result. Native organizations are searched in the main database; external ones are searched
     * through the relational connection.
     */
    public OmsObList areaSearch(String anArea, String pattern, boolean getMemId) throws OmsDbException {
        try {

            OmsObList resultList = new OmsObList(OmsObject.OMS_STRING_LST);

            // The pattern is uppercased and wrapped in % for a case-insensitive substring match,
            // e.g. "smi" and "%smi" both become "%SMI%". An empty pattern makes charAt(0) throw
            // StringIndexOutOfBoundsException, which is not caught here.
            pattern = pattern.toUpperCase();
            if (pattern.charAt(0) != '%') pattern = "%" + pattern;
            if (pattern.charAt(pattern.length() - 1) != '%') pattern += "%";

            // retrieve area organization id and member id
            String sqlText = "SELECT b.orgid, b.memid"
                    + " FROM om_orgname a, om_orgmember b "
                    + "WHERE a.orgid=b.orgid AND "
                    + "a.orgname = 'area' AND "
                    + "b.memname = ?";

            if (OmsConnectionPool.DEBUG_FLAG > 0)
                System.out.println(sqlText);

            // Only the first matching row is used; if the area is not found, the else branch leads
            // to the OmsDbException at the end.
            PreparedStatement areaStmt = m_con.prepareStatement(sqlText);
            areaStmt.setString(1, anArea);
            ResultSet rs = areaStmt.executeQuery();

            if (rs.next()) {
                int orgid = rs.getInt(1);
                int memid = rs.getInt(2);
                rs.close();
                areaStmt.close();

                //retrieve related organization name
                sqlText = "SELECT b.attvalue"
                        + " FROM om_attribdef a, om_char_" + orgid + " b "
                        + "WHERE a.attid = b.attid"
                        + " AND b.memid = " + memid
                        + " AND a.attname = 'SubOrganization'";

                if (OmsConnectionPool.DEBUG_FLAG > 0)
                    System.out.println(sqlText);

                // Attribute values are kept in a table per organization, om_char_<orgid>, e.g.
                // om_char_12 for area organization 12; each SubOrganization value found there is
                // treated as an organization name.
                ResultSet rsOrgName = m_stmt.executeQuery(sqlText);


                String orgname = null;
                int orgtype = 0;

                // rsOrgName stays open on m_stmt for the whole loop, so the inner lookups use
                // prepared statements and m_stmt2 instead.
                while (rsOrgName.next()) {
                    orgname = rsOrgName.getString(1);

                    sqlText = "SELECT orgid, orgtype FROM om_orgname WHERE orgname = ?";

                    // orgid and rs are reused here and now refer to the suborganization, not the
                    // area.
                    PreparedStatement orgStmt = m_con.prepareStatement(sqlText);
                    orgStmt.setString(1, orgname);
                    rs = orgStmt.executeQuery();

                    // When the name is found, the native and external checks are tested
                    // separately, so an organization type can satisfy either, both or neither; an
                    // unknown name falls through to the log below.
                    if (rs.next()) {
                        orgid = rs.getInt(1);
                        orgtype = rs.getInt(2);
                        rs.close();
                        orgStmt.close();

                        // check if it's a local organization
                        if (orgtype <= OmsObject.OMS_NATIVE_NONUSER_ORG) {
                            // retrieve all matching members instead of just the first one

                            sqlText = "SELECT DISTINCT(a.memname), a.memid"
                                    + " FROM om_orgmember a, om_char_" + orgid + " b "
                                    + "WHERE a.memid = b.memid"
                                    + " AND UPPER(b.attvalue) "
                                    + " LIKE ?";

                            if (OmsConnectionPool.DEBUG_FLAG > 0)
                                System.out.println(sqlText);

                            // Matches any row of the suborganization's om_char table whose
                            // uppercased value fits the pattern; DISTINCT merges repeated rows of
                            // the same member name and id.
                            PreparedStatement matchStmt = m_con.prepareStatement(sqlText);
                            matchStmt.setString(1, pattern);
                            rs = matchStmt.executeQuery();

                            // the member names and member ids are delimited by ";"
                            StringBuffer matchBuf = new StringBuffer(orgname);
                            // With matches Ann (id 4) and Bob (id 9) in organization Sales,
                            // getMemId true gives "Sales;Ann;4;Bob;9" and false gives
                            // "Sales;Ann;Bob".
                            while (rs.next()) {
                                // retrieve the matched member names

                                matchBuf.append(";");
                                matchBuf.append(rs.getString(1));

                                // add the match member id
                                if (getMemId) {
                                    matchBuf.append(";");
                                    matchBuf.append(String.valueOf(rs.getInt(2)));  // this is memid
                                }

                                System.out.println("");
                            }
                            rs.close();
                            matchStmt.close();
                            // Added even when nothing matched, in which case the string is just
                            // the organization name.
                            resultList.addElement(matchBuf.toString());
                        }
                        // add this check for external only organization
                        if (orgtype >= OmsObject.OMS_NON_NATIVE_REL_USER_ORG) {
                            // get the organizations from external database
                            String table = null, column = null,
                                    keyColumn = null, keyTable = null,
                                    fkcolumn = null;
                            // we first retrieve the external table name
                            // and column name of char type in this org
                            sqlText = "SELECT a.attid, a.externname, a.externcolname"
                                    + " FROM om_orgattrib a, om_attribdef b "
                                    + "WHERE a.attid = b.attid "
                                    + " and a.orgid = " + orgid
                                    + " and b.datatype = 3"
                                    + " ORDER by a.externname";

                            if (OmsConnectionPool.DEBUG_FLAG > 0)
                                System.out.println(sqlText);

                            // Reads the external table and column for each attribute of this
                            // organization with datatype 3, ordered by external table name;
                            // matches from all of them go into one string.
                            rs = m_stmt2.executeQuery(sqlText);
                            StringBuffer matchBuf = new StringBuffer(orgname);
                            while (rs.next()) {
                                table = rs.getString(2);
                                column = rs.getString(3);

                                OmsOrgRel orgRel = new OmsOrgRel();

                                // get the relationship class, based on the org name
                                orgRel = m_relMap.getListByName(orgname);

                                // m_relMap must be set, which only happens when a relational
                                // connection was given; otherwise this call throws
                                // NullPointerException.
                                keyTable = orgRel.getPrimaryKeyTable();

                                // we should check if the same table or not
                                // if yes form select statement like
                                // select column where column like ...
                                if (keyTable.equals(table)) {
                                    // get the first column in the primary key column list
                                    // as the mandatory column, as user id
                                    // this column is used as the memid argument
                                    keyColumn = orgRel.getPrimaryKeyColumn();
                                    // When the column lives in the key table itself, the query is
                                    // simply SELECT key FROM table WHERE UPPER(column) LIKE ?.
                                    extSqlText = "FROM " + table + " WHERE UPPER("
                                            + column + ") LIKE ?";
                                }
                                // if not form join statement like:
                                // select keycolumn from table where keytable.something = table.otherthing
                                // and table.column like
                                else {
                                    // we should get foreignkey in this table by calling
                                    // orgRel FK method
                                    keyColumn = orgRel.getPrimaryKeyColumn();
                                    // Otherwise the text returned by getForeignKey joins the key
                                    // table to this one, and the LIKE condition on the foreign key
                                    // column is appended to it directly with no separator.
                                    extSqlText = orgRel.getForeignKey(table);
                                    // we uppercase all the compare args
                                    fkcolumn = orgRel.getForeignKeyColumn(table);
                                    extSqlText += "UPPER(" + fkcolumn + ") LIKE ?";
                                }
                                // Now we complete the sql statement
                                extSqlText = "SELECT " + keyColumn + " " + extSqlText;

                                // Runs on the relational connection, with the same wrapped,
                                // uppercased pattern bound as the one parameter.
                                PreparedStatement extStmt = m_relcon.prepareStatement(extSqlText);
                                extStmt.setString(1, pattern);
                                extRs = extStmt.executeQuery();

                                while (extRs.next()) {
                                    // the member names and member ids are delimited by ";"
                                    matchBuf.append(";");
                                    // The first column is the key column value, which stands in
                                    // for the member name.
                                    matchBuf.append(extRs.getString(1));

                                    // add the match member id
                                    if (getMemId) {
                                        matchBuf.append(";");
                                        // External matches always get member id 0, since they have
                                        // no om_orgmember row here.
                                        matchBuf.append("0");  // this is memid, usually 0
                                    }
                                }
                                extRs.close();
                                extStmt.close();
                            }
                            // Added once per external organization, even when no attribute row or
                            // match was found.
                            resultList.addElement(matchBuf.toString());

                            rs.close();
                            m_relstmt.close();
                            m_relstmt = m_relcon.createStatement();
                        }
                        // Skips the close and log below, since orgStmt was already closed when the
                        // organization was found.
                        continue;
                    }
                    orgStmt.close();

             		System.out.println("Non-exist Org in area/serachable.  orgname=" + orgname);
					
                }

                // On the normal path all three main statements are replaced before returning.
                rsOrgName.close();
                m_stmt.close();
                m_stmt = m_con.createStatement();
                m_stmt1.close();
                m_stmt1 = m_con.createStatement();
                m_stmt2.close();
                m_stmt2 = m_con.createStatement();

                return resultList;
            } else {
                // The area was not found; the OmsDbException thrown next is not a SQLException, so
                // it passes the catch below untouched.
                areaStmt.close();
                m_stmt.close();
                m_stmt = m_con.createStatement();
            }
            throw new OmsDbException("Exception: the area to be searched does not exist.");
        } catch (SQLException ex) {
            try {
                m_stmt.close();
                m_stmt = m_con.createStatement();
                m_stmt1.close();
                m_stmt1 = m_con.createStatement();
                m_stmt2.close();
                m_stmt2 = m_con.createStatement();

                // m_relMap being set means the constructor also created m_relstmt, so only then is
                // it closed and recreated.
                if (m_relMap != null) {
                    m_relstmt.close();
                    m_relstmt = m_relcon.createStatement();
                }
            } catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
            throw new OmsDbException("AreaSearch Exception:  " + ex.getMessage());
        }
    } // end areaSearch

    // Gets the names of the organizations that have a member with the given name
    public OmsObList getOrgNameByMemName(String memname) throws OmsDbException {
        // Each join row adds one name, so a member of three organizations yields three names and
        // an unknown member yields an empty list.
        try {

            OmsObList resultList = new OmsObList(OmsObject.OMS_STRING_LST);

            String sqlText = "SELECT a.orgname "
                    + " FROM om_orgname a, om_orgmember b "
                    + "WHERE a.orgid=b.orgid AND "
                    + "b.memname = ?";

            if (OmsConnectionPool.DEBUG_FLAG > 0)
                System.out.println(sqlText);

            PreparedStatement memStmt = m_con.prepareStatement(sqlText);
            memStmt.setString(1, memname);
            ResultSet rs = memStmt.executeQuery();
            String orgname = null;

            while (rs.next()) {
                orgname = rs.getString(1);
                resultList.addElement(orgname);
            }

            rs.close();
            memStmt.close();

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
            throw new OmsDbException("GetOrgNameByMemName Exception:  " + ex.getMessage());
        }
    }


    /**
     * The null checks cover statements never created, such as m_relstmt when no relational
     * connection was given.
     */
    public void close() {
        try {
            if (m_stmt != null)
                m_stmt.close();
            if (m_stmt1 != null)
                m_stmt1.close();
            if (m_stmt2 != null)
                m_stmt2.close();
            if (m_relstmt != null)
                m_relstmt.close();
        } catch (SQLException sqx) {
        }
    }
}
