/*
 * Reads and writes the attribute definitions, organization-attribute links and event-map rows of
 * the OMS schema through JDBC, and hands out numeric ids from the om_id counter table. The
 * instance methods share one connection taken from OmsDbConn and one Statement, m_stmt. After each
 * call that finishes, m_stmt is closed and a new one is created, so the next call starts with no
 * open result set. Writes commit through commit(), and failures roll back through rollback(). Both
 * of these act only when auto-commit is off.
 */
package oct.omm.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oct.omm.client.OmsOrganization;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.server.OmsConnectionPool;

public class OmsDbOthers {
    /**
     * Values of om_id.type, passed to getNextId; in the code shown, only OMS_DB_ATT_ID is used, by
     * createAtt.
     */
    public final static int OMS_DB_ORG_ID = 1;
    public final static int OMS_DB_ATT_ID = 2;
    public final static int OMS_DB_MEM_ID = 3;
    public final static int OMS_DB_GROUP_ID = 4;
    public final static int OMS_DB_REL_ID = 5;
    public final static int OMS_DB_POS_ID = 6;
    public final static int OMS_DB_CXT_ID = 8;
    public final static int OMS_DB_EXT_ATT_ID = 9;

    /**
     * JDBC URL prefix and driver class name; no method in this class reads them.
     */
    public static final String OMS_URL = "jdbc:oracle:thin";
    public static final String OMS_CLASS_DESCP = "oracle.jdbc.driver.OracleDriver";

    /**
     * One connection and statement for each instance, reused by every instance method, so an
     * instance should not run two calls at the same time.
     */
    private Connection m_con = null;
    private Statement m_stmt = null;

/**
 * If createStatement fails, the SQLException is dropped and m_stmt stays null.
 */
public OmsDbOthers(OmsDbConn dbConn) {
    m_con = dbConn.getConn();
    
    try {
	    m_stmt = m_con.createStatement();
	} catch (SQLException ex) { 
	}
}
/**
 * Increments and returns the next id of the given type from om_id.
 *
 * @return int
 * @param type int
 * @param con Connection
 * @exception OmsDbException if the id cannot be read or updated
 */
public static synchronized int getNextId(int type, Connection con) throws OmsDbException {
    // Bumps the counter first and then reads it back, so the value returned is the one after the
    // increment; for example, a stored nextid of 41 yields 42. The synchronized static method
    // keeps calls inside this JVM one at a time.
    try {        
        Statement stmt = con.createStatement();
	    String sqlText = "BEGIN WORK";
    	stmt.execute(sqlText);
    	
		sqlText = "UPDATE om_id SET nextid = nextid + 1 WHERE type = " +
		                  type;
						  
		stmt.executeUpdate(sqlText);
        
	    sqlText = "SELECT nextid FROM om_id WHERE type = " + type;
	    
	    ResultSet rs = stmt.executeQuery(sqlText);
	    // No om_id row for this type means the UPDATE touched nothing; the work is still committed
	    // before the exception is thrown.
	    if (!rs.next()) {
	    	rs.close();

	    	sqlText = "COMMIT";
    		stmt.execute(sqlText);
    		stmt.close();
    		commit(con);
    		
	    	throw new OmsDbException("no data found");
	    }
	    
	    int nextId = rs.getInt(1);
	    rs.close();

    	sqlText = "COMMIT";
    	stmt.execute(sqlText);
    	stmt.close();
    	commit(con);

	    return nextId;
	} catch (SQLException ex) {
		throw new OmsDbException(ex.getMessage());
	}	
}
/**
 * With auto-commit on, each statement has already committed itself, so nothing is done.
 */
public static void commit(Connection con) throws OmsDbException {
    try {
	    if (!con.getAutoCommit())
    	    con.commit();
	} catch (SQLException ex) {
		throw new OmsDbException("OmsDbOthers: " + ex.getMessage());
	}
}


public static void rollback(Connection con) throws OmsDbException {
    try {
	    if (!con.getAutoCommit())
    	    con.rollback();
	} catch (SQLException ex) {
		throw new OmsDbException("OmsDbOthers: " + ex.getMessage());
	}
}
/**
 * Doubles single quotes so a value can be placed inside an SQL string literal.
 */
private static String quote(String value) {
	// Turns O'Brien into O''Brien, so the apostrophe stays inside the literal; null is returned
	// unchanged.
	return value == null ? null : value.replace("'", "''");
}
/**
 * Fills the caller's array with attid, datatype and constrn at indexes 0 to 2, so info needs a
 * length of at least 3; the array is left untouched when no row matches.
 */
public void getAtt(String attname, int[] info) throws OmsDbException { 
	try {
		String sqlText = "SELECT attid, datatype, constrn FROM om_attribdef WHERE " +
								"attname = '" + quote(attname) + "'";

		ResultSet rs = m_stmt.executeQuery(sqlText);
	    if (rs.next()) {
        	info[0] = rs.getInt(1);
        	info[1] = rs.getInt(2);
	    	info[2] = rs.getInt(3);
		}
		else {
		    // The statement is renewed before throwing, so that the not-found path leaves m_stmt
		    // ready for the next call.
		    m_stmt.close();
			m_stmt = m_con.createStatement();
            throw new OmsDbException("Attribute " + attname + " not found");
		}
		rs.close();
        m_stmt.close();
    	m_stmt = m_con.createStatement();
	} catch (SQLException ex) {
		try {
		    m_stmt.close();
    		m_stmt = m_con.createStatement();
    	} catch (SQLException e) {
    		throw new OmsDbException(e.getMessage());
    	}
    		
		throw new OmsDbException("OmsDbOthers : " + ex.getMessage());
	}
}
/**
 * The id is taken and committed by getNextId before the INSERT, so a failed insert still uses up
 * that id.
 */
public int createAtt(String attname, int dType, int cType) throws OmsDbException { 
	int attid = getNextId(OMS_DB_ATT_ID, m_con);	
	try {

		// Values in table column order: id, name, data type, an empty string, then the constraint
		// type.
		String sqlText = "INSERT INTO om_attribdef VALUES(" + attid + ",'" + quote(attname) + "'," +
								  dType + "," + "''," + cType + ")";
        		
        m_stmt.executeUpdate(sqlText);
    	commit(m_con);
    	
    	m_stmt.close();
    	m_stmt = m_con.createStatement();

		return attid;
	} catch (SQLException ex) {
		try {
        	rollback(m_con);
	    	m_stmt.close();
			m_stmt = m_con.createStatement();
	    } catch (SQLException ex2) {
    		throw new OmsDbException(ex2.getMessage());
    	}
	    
		throw new OmsDbException("OmsDbOthers: " + ex.getMessage());
	}	
}
public void deleteAtt(int attid) throws OmsDbException, OmsException {
	try {
		String sqlText = "SELECT orgid FROM om_orgattrib WHERE " +
								"attid = " + attid;
		
		// The attribute is refused deletion if any organization row still references it; an
		// OmsException is not an SQLException, so that path skips the rollback and statement reset
		// below.
		ResultSet rs = m_stmt.executeQuery(sqlText);
		if(rs.next())
			throw new OmsException("Attribute is associated to organizations.  Fail to delete attribute.");
	    
        sqlText = "DELETE FROM om_attribdef WHERE attid = " +
	                   attid;
	                   
	    m_stmt.executeUpdate(sqlText);
	    	
    	commit(m_con);
    
    	m_stmt.close();
    	m_stmt = m_con.createStatement();

		
	} catch (SQLException ex) {
		try {
        	rollback(m_con);
	    	m_stmt.close();
			m_stmt = m_con.createStatement();
	    } catch (SQLException ex2) {
    		throw new OmsDbException(ex2.getMessage());
    	}
    		
		throw new OmsDbException(ex.getMessage());
	}

	// Runs after the try block succeeds, so a successful delete commits twice; with auto-commit
	// off, the second commit has nothing left to write.
	commit(m_con);
}
/**
 * Builds OmsOrganization objects for the orgids linked to attid, taking the name and type from
 * om_orgname.
 */
public OmsObList getOrgByAtt(int attid) throws OmsDbException { 
	
	try {
		OmsObList orgList = new OmsObList(OmsObject.OMS_ORG_LST);
				
		String sqlText1 = "SELECT orgid FROM om_orgattrib WHERE attid = " +
								 attid;

		ResultSet rs1 = m_stmt.executeQuery(sqlText1);
	    
		int orgId = 0;
        while (rs1.next()) {
			orgId = rs1.getInt(1);

			// A second statement is needed because rs1 from m_stmt stays open while the inner
			// query runs.
			Statement stmt2 = m_con.createStatement();					
			String sqlText2 = "SELECT orgname, orgtype FROM om_orgname WHERE " +
			                          "orgid = " + orgId;

			ResultSet rs2 = stmt2.executeQuery(sqlText2);

        	if (rs2.next()) {        
	        	String orgname = rs2.getString(1);
	        	int orgtype = rs2.getInt(2);

				OmsOrganization org = new OmsOrganization();
				org.setId(orgId);
				org.setName(orgname);
				org.setType(orgtype);
				orgList.addElement(org);
			}
			else {
				 // An orgid with no om_orgname row ends the loop; organizations added before it
				 // are still returned.
				 orgId = 0;
			}
			rs2.close();
			stmt2.close();
			
		    if (orgId == 0)
	   	        break;
	   	}
	   	
   	    rs1.close();
		commit(m_con);
		
		m_stmt.close();
	   	m_stmt = m_con.createStatement();
		
		return orgList;
	} catch (SQLException ex) {
		try {
        	rollback(m_con);
	    	m_stmt.close();
			m_stmt = m_con.createStatement();
	    } catch (SQLException ex2) {
    		throw new OmsDbException(ex2.getMessage());
    	}
    		
		throw new OmsDbException(ex.getMessage());
	}
	
}
/**
 * Removes every event-map row whose actid equals id, and does nothing if none match.
 */
public void deleteEvent(int id) throws OmsDbException {
	try {
		String sqlText = "DELETE FROM om_eventmap WHERE " +
							 "actid = " + id;		

		m_stmt.executeUpdate(sqlText);

		commit(m_con);
		m_stmt.close();
		m_stmt = m_con.createStatement();
		
		return;	   
	} catch (SQLException ex) {
		try {
        	rollback(m_con);
	    	m_stmt.close();
			m_stmt = m_con.createStatement();
	    } catch (SQLException ex2) {
    		throw new OmsDbException(ex2.getMessage());
    	}
    		
		throw new OmsDbException("OmsDbOthers.getEventMap()  " + 
		                         ex.getMessage());  
	}
}
/**
 * Inserts a row of id, name and method; the two strings are quoted with quote() before they are
 * placed in the SQL.
 */
public void setEvent(int id, String name, String method) throws OmsDbException {
	try {
		String sqlText = "INSERT INTO om_eventmap VALUES (" + id + ",'" + quote(name) +
		                 "', '" + quote(method) + "')";
		
		m_stmt.executeUpdate(sqlText);
		    	
		commit(m_con);
		
		m_stmt.close();
		m_stmt = m_con.createStatement();
		
		return;
	} catch (SQLException ex) {
		try {
        	rollback(m_con);
	    	m_stmt.close();
			m_stmt = m_con.createStatement();
	    } catch (SQLException ex2) {
    		throw new OmsDbException(ex2.getMessage());
    	}
    		
		throw new OmsDbException("OmsDbOthers.setEvent()  " + 
		                         ex.getMessage());
	}
}
 /**
     * Prints the message when the configured debug level is at least the given flag.
     *
     * @param flag		The debug level
     * @param msg		The debug message
     */
    public static void debug(int flag, String msg) {
		// A flag of 0 prints whenever DEBUG_FLAG is 0 or more; higher flags need a higher pool
		// setting.
		if (OmsConnectionPool.DEBUG_FLAG >= flag)
			System.out.println(msg);
	} 

	/**
	 * Only the statement is closed; the connection belongs to the OmsDbConn it came from.
	 */
	public void close() {
	    try {
	        if (m_stmt != null)
	            m_stmt.close();
	    } catch (SQLException ex) {
	    }
	}
}
