/*
 * Runs the database work for organization members over one JDBC connection taken from an
 * OmsDbConn. It creates, deletes and migrates members, writes and reads their attribute values in
 * per-organization tables whose names end in the organization id (om_int_, om_char_, om_float_,
 * om_date_, om_raw_), stores and reads raw byte values, and changes names and passwords. Most SQL
 * runs through one shared Statement field, which a method closes and recreates when it finishes so
 * the next call starts on a fresh statement; most writers then commit, or roll back on
 * SQLException, through OmsDbOthers. The nested TabLinkDef builds a parameterised join that getRaw
 * runs on a pooled connection to read raw values kept in external tables. getImage names its
 * temporary files from a static counter shared by all instances under a class lock.
 */
package oct.omm.db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.server.OmsConnectionPool;
import oct.omm.server.OmsPoolManager;
import oct.omm.server.OmsProcessor;

/**
	This class performs various database operations related to
	an organization member, using the connection it is given
*/

public class OmsDbMem
{
	// Constants --------------------------------------------------
	private static final String IMAGE_FILE="image";

	// Member variables -------------------------
	private Connection m_con;
	/**
	 * Shared statement used by nearly every query. Methods close and recreate it when they finish,
	 * which also closes any ResultSet still open on it. close() leaves it closed and does not
	 * recreate it.
	 */
	private Statement m_stmt;
	/**
	 * Used only by setImage, to bind the byte array as a parameter instead of putting it into the
	 * SQL text.
	 */
	private PreparedStatement m_pStmt=null;
	/**
	 * Static, so all instances and threads share it. getImage reads and advances it only inside
	 * synchronized(OmsDbMem.class), and it cycles from 1 to MAX_FILE_NUM.
	 */
	private static int m_curNumFile = 1; //for having unique image file names
	/**
	 * When the counter passes this value, getImage resets it to 1 before use, so the highest file
	 * name it writes is image9999.
	 */
	private static final int MAX_FILE_NUM = 9999;          //max unique file number

	private static final int MAX_NUM_MEM = Integer.MAX_VALUE;

	// Member variable For Debug ----------------------------
    private int debugFlag = OmsConnectionPool.DEBUG_FLAG;
	/**
	 * Millisecond timestamps used only by createMember's debug timing. t0 marks the start, and t
	 * is read after the commit to print the total.
	 */
	long t0=0, t1=0, t;

	// Public methods ---------------------------------------

	/**	Constructor */
	public OmsDbMem(OmsDbConn dbConn)
	{
		// A new object always has m_stmt null here, so one statement is created per instance. If
		// createStatement throws, the exception is dropped.
		m_con = dbConn.getConn();
		try {
			if (m_stmt == null)
				m_stmt = m_con.createStatement();
		} catch (SQLException e) {

		}
	}

	/**
	 * Validates the organization, the optional license limit and the name, then takes a new id,
	 * inserts the om_orgmember row and commits. memIdOut is an in/out array whose slot 0 receives
	 * the new id. A failed check closes and recreates the statement without a rollback, because
	 * nothing has been written yet; an SQLException rolls back.
	 */
	public void createMember(OmsOrganization org, String memname,
							 String passWord, int[] memIdOut)
						 throws OmsDbException, OmsDupException
	{
	// Debug: Started execution
	if (debugFlag==1) {
		System.out.println(">> createMember() call");
		t0 = t1 = new Date().getTime();
	}

	// The name and password are escaped by OmsObject's quoting helper before being spliced into
	// SQL. The escaped name is what gets inserted and what appears in the duplicate message.
	memname = OmsObject.fixQuoteForSQL(memname);
	// A null password becomes the empty string. It is written only for organization type 0; type 1
	// inserts leave passwd NULL.
	String processedPassWord="";
	if (passWord!=null)
		processedPassWord= OmsObject.fixQuoteForSQL(passWord);

	// Only internal organization can create member
	int type = org.getType();
	// Only types 0 and 1 may receive members; any other type is rejected before any SQL runs.
	if (type!=1 && type!=0)
		throw new OmsDbException("Organization must be internal.");

	try
	{
		String sqlText;

		int orgid, orgtype, memid;
		ResultSet rs;
		// Get number of members
		if (type==0 && OmsSession.TRIMMED) {
			// Counts only members whose passwd differs from the marker written by setInactiveUser,
			// so deactivated members do not use up license seats. Under SQL comparison rules, rows
			// with a NULL passwd also fall outside the count.
			sqlText = "SELECT COUNT(*) FROM om_orgmember" +
				" where orgid = " + org.getId() +
				" AND passwd != '" + "** I NAC TI V E * *" + "'";
			rs = m_stmt.executeQuery(sqlText);
			// With OmsSession.MAX_REG_USER at 50 and 50 counted members, the count 50 >= 50 stops
			// the create. At 49 members it proceeds.
			if (rs.next()) {
				// Number of members has reached maximum.  Do not proceed
				if (rs.getInt(1) >= OmsSession.MAX_REG_USER) {
					// The statement is replaced here and again by the OmsDbException catch below.
					// No commit or rollback is issued.
					m_stmt.close();	// do not commit()
					m_stmt = m_con.createStatement();
					throw new OmsDbException("You have reached the maximum "+
						"number of registered users (" + OmsSession.MAX_REG_USER +
						") allowed in the software license.");
				} 
			} else {
				// COUNT(*) always returns one row, so this branch runs only if the driver returns
				// none.
				m_stmt.close();	// do not commit()
				m_stmt = m_con.createStatement();
				throw new OmsDbException("Cannot get total number of "+
					"members.  Create member failed.");
			}
		}

		// Check if the member being added is in the organization
		if (memname.length() > 0) {
			// UPPER is applied to both sides, so "bob" and "BOB" count as duplicates. An empty
			// name skips this check because it is replaced by the generated id, which cannot
			// collide by name here.
			sqlText = "SELECT 1 FROM om_orgmember WHERE UPPER(memname) = UPPER('"
				+ memname + "') AND orgid = " + org.getId();
			rs = m_stmt.executeQuery(sqlText);
			if (rs.next()) {
				// The member is already in the organization.  Do not add dup.
				m_stmt.close();	// do not commit()
				m_stmt = m_con.createStatement();
				throw new OmsDupException(
					"Duplicate member \""+ memname
					+ "\" found in organization \"" + org + "\""
					+ ".  Create member failed."
				);
			}
		}

		// Create a new id for the member
		memIdOut[0] = memid = OmsDbOthers.getNextId(OmsDbOthers.OMS_DB_MEM_ID, m_con);

		// memIdOut[0] already holds the id from OmsDbOthers.getNextId and keeps it even if the
		// insert below fails.
		orgid = org.getId();
		orgtype = org.getType();

		// If the name is empty, create one using the id
		if (memname.length()==0) {
			// With an empty name and a new id of 42, the member is stored under the name "42".
			memname = Integer.toString(memid);
		}

		// The type 0 insert is positional, so it depends on om_orgmember having exactly the
		// columns orgid, memid, memname, passwd in that order. The other branch names its three
		// columns instead.
		if (orgtype==0) {
			// Organization type 0: enter the password
			sqlText = "INSERT INTO om_orgmember VALUES(" +
				orgid + "," + memid + ", '" + memname + "','" + processedPassWord+"')";
		} else {
			// Otherwise let password be null
			sqlText = "INSERT INTO om_orgmember (orgid, memid, memname) "+
					  "VALUES(" + orgid + "," +	memid + ", '" + memname +"')";
		}
		m_stmt.executeUpdate(sqlText);

	} catch( OmsDbException ex ) {
		// Checks failed before any write, so only the statement is reset and the exception passes
		// through unchanged.
		closeStatement();	// do not commit()
		throw ex;
	}
	catch (SQLException ex)
	{
		// If the rollback itself fails, its OmsDbException replaces the original SQL error.
		try{
			OmsDbOthers.rollback(m_con);
			closeStatement();
		}catch(OmsDbException e){
			closeStatement();
			throw e;
		}
		throw new OmsDbException(ex.getMessage());
	}

	try{
		// The single commit covers the insert. The debug output reports the time elapsed since t0
		// was set at entry.
		OmsDbOthers.commit(m_con); // need to commit.
		// Debug: Execution time
		if (debugFlag == 1) {
			t = new Date().getTime();
			System.out.println("-- done commit(). Total: " + (t-t0) + " ms"+'\n');
		}
		m_stmt.close();
		m_stmt = m_con.createStatement();
	} catch (SQLException ex) {
		closeStatement();
		throw new OmsDbException(ex.getMessage());
	} catch(OmsDbException ex){
		closeStatement();
		throw ex;
	}
	
	}


	/**
	 * Deletes a member and all its stored values, then commits once, so the deletes form one
	 * transaction. The organization type is read first because it decides whether om_id2key and
	 * the extended om_x*_ tables also hold rows for this member.
	 */
	public void deleteMember(int orgid, int memid)
		throws OmsDbException
	{
	int orgType;

	try
	{
		String sqlText;
		ResultSet rs;

		// Get organization type
		sqlText = "SELECT orgtype FROM om_orgname WHERE orgid=" + orgid;
		// The existence check and the om_orgmember delete use memid alone. orgid only chooses
		// which per-organization value tables are cleared.
		rs = m_stmt.executeQuery(sqlText);
		rs.next();
		orgType = rs.getInt(1);

		// Check if member exists
		sqlText = "SELECT memid FROM om_orgmember WHERE memid=" + memid;
		rs = m_stmt.executeQuery(sqlText);
		// Nothing has been deleted yet. The OmsDbException catch below resets the statement
		// without a rollback.
		if (!rs.next())
			throw new OmsDbException("member does not exist");
		rs.close();

		sqlText = "DELETE FROM om_orgmember WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);

		// Only the two non-native relational organization types have the om_id2key mapping and the
		// extended tables.
		if (orgType == OmsObject.OMS_NON_NATIVE_REL_USER_ORG || 
			orgType == OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG) {

			// Need to delete the records from the om_id2key table
			String tmp = "DELETE FROM om_id2key WHERE memid = " + memid;
			m_stmt.executeUpdate(tmp);

			// Need to delete all the records in the all extended attributes
			tmp = "DELETE FROM om_xint_" + orgid + " WHERE memid = " + memid;
			m_stmt.executeUpdate(tmp);

			tmp = "DELETE FROM om_xchar_" + orgid +	" WHERE memid = " + memid;
			m_stmt.executeUpdate(tmp);

			tmp = "DELETE FROM om_xfloat_" + orgid + " WHERE memid = " + memid;
			m_stmt.executeUpdate(tmp);

			tmp = "DELETE FROM om_xdate_" + orgid +	" WHERE memid = " + memid;
			m_stmt.executeUpdate(tmp);

			tmp = "DELETE FROM om_xraw_" + orgid + " WHERE memid = " + memid;
			m_stmt.executeUpdate(tmp);
		}

		// The five base value tables are cleared for every organization type, raw included.
		sqlText = "DELETE FROM om_int_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);

		sqlText = "DELETE FROM om_char_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);

		sqlText = "DELETE FROM om_float_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);

		sqlText = "DELETE FROM om_date_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);

        sqlText = "DELETE FROM om_raw_" + orgid + " WHERE memid = " + memid;
        m_stmt.executeUpdate(sqlText);

		// Delete the member from security table
		sqlText = "DELETE FROM om_security WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);

		// The commit comes only after every delete has succeeded. An SQLException in between
		// reaches the rollback below instead.
		OmsDbOthers.commit(m_con);
		m_stmt.close();
		m_stmt = m_con.createStatement();
	}
	catch (SQLException ex)
	{
		OmsDbOthers.rollback(m_con);
		closeStatement();
		throw new OmsDbException(ex.getMessage());
	} catch(OmsDbException e){
		closeStatement();
		throw e;
	}

	}

	/**
	 * Moves a member to targetorgId. It repoints the om_orgmember row, then for each base value
	 * table copies the member's rows from the source organization's table to the target's and
	 * deletes the originals. The copy of each table comes before its delete, and everything is
	 * committed together at the end.
	 */
	public void migrateMember(int orgid, int targetorgId, int memid)
		throws OmsDbException
	{
	try
	{
		String sqlText;
		ResultSet rs;

		// Check if member exists
		sqlText = "SELECT memid FROM om_orgmember WHERE memid=" + memid;
		// Existence is checked by memid only. The member's current organization is not compared
		// with orgid.
		rs = m_stmt.executeQuery(sqlText);
		if (!rs.next()) {
			m_stmt.close();
			m_stmt = m_con.createStatement();
			throw new OmsDbException("member does not exist");
		}

		sqlText = "UPDATE om_orgmember SET orgid = " + targetorgId +
			" WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);

		// INSERT ... SELECT * is positional, so source and target tables of one kind must share
		// the same column layout and order.
		sqlText = "INSERT INTO om_int_" + targetorgId +
			" SELECT * FROM om_int_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);
		sqlText = "DELETE FROM om_int_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);

		sqlText = "INSERT INTO om_char_" + targetorgId +
			" SELECT * FROM om_char_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);
		sqlText = "DELETE FROM om_char_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);

		sqlText = "INSERT INTO om_float_" + targetorgId +
			" SELECT * FROM om_float_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);
		sqlText = "DELETE FROM om_float_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);

		sqlText = "INSERT INTO om_date_" + targetorgId + 
			" SELECT * FROM om_date_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);
		sqlText = "DELETE FROM om_date_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);

		sqlText = "INSERT INTO om_raw_" + targetorgId +
			" SELECT * FROM om_raw_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);
		sqlText = "DELETE FROM om_raw_" + orgid + " WHERE memid = " + memid;
		m_stmt.executeUpdate(sqlText);
	}
	catch (SQLException ex)
	{
		// Rollback discards the partly done move. If the rollback fails, its error is thrown
		// instead of the SQL error.
		try{
		  OmsDbOthers.rollback(m_con);
		  closeStatement();
		}catch(OmsDbException e){
		  closeStatement();
		  throw e;
		}
		throw new OmsDbException(ex.getMessage());
	}

	try{
		OmsDbOthers.commit(m_con);
		m_stmt.close();
		m_stmt = m_con.createStatement();
	} catch (SQLException ex) {
		closeStatement();
		throw new OmsDbException(ex.getMessage());
	} catch(OmsDbException ex){
		closeStatement();
		throw ex;
	}

	}


	/**
	 * Replaces a member's internal attribute values. Every value must belong to the organization,
	 * and non-admin callers must supply every required attribute. Single-unique values are checked
	 * against other members under table locks. The member's old int, float, char and date rows are
	 * deleted, and the internal values are inserted. The finally block always unlocks and resets
	 * the statement. The method calls no commit itself.
	 */
	public void setAttValue(int orgid, int memid, OmsObList valList, String adminAcct, OmsUser  currUser, int dbType)
							throws OmsDbException
	{
	// Variable for profile checks
	OmsAttribDef def;
	OmsAttribVal val;
	int numOfDef;	
	List uniqueDef;
	List uniqueVal;
	OmsObList internalValList;

	// valList is read once up front. Its size bounds the membership loop below.
	int numOfVal = valList.size();
	try
	{
		String sqlText;
		ResultSet rs;
		
		// Attribute security checks ----------------------------------

		// Check if member id exist
		sqlText = "SELECT memid FROM om_orgmember WHERE memid = " + memid;
		rs = m_stmt.executeQuery(sqlText);
		if (!rs.next()) {
			m_stmt.close();
			m_stmt = m_con.createStatement();
			throw new OmsDbException("Member does not exist");
		}


		// Get the internal attributes definition for the organization,
		// for checking later if all required attributes are set.
		// We also check if attributes belong to the organization, at the 
		// same time.
		sqlText = "SELECT a.attid, reqatt, attname, datatype, constrn"+
				  " FROM om_orgattrib a, om_attribdef b"+
				  " WHERE orgid = " + orgid + " and a.attid = b.attid"+ " AND a.extern="+OmsObject.OMS_EXTERN_DEFAULT;

		rs = m_stmt.executeQuery(sqlText);

		OmsObList valDefList = new OmsObList();
		
		while (rs.next()) {
			def = new OmsAttribDef((OmsSession) null);
			def.setId(rs.getInt(1));
			// Any positive reqatt counts as required here.
			int req = rs.getInt(2);
			if (req > 0)
				def.setRequire(true);
			else
				def.setRequire(false);
			def.setName(rs.getString(3));
			def.setType(rs.getInt(4));
			def.setConstraint(rs.getInt(5));
			valDefList.addElement(def);
		}
		
		numOfDef = valDefList.size();
		// An organization with no internal definitions rejects every call, even one with an empty
		// value list.
		if (numOfDef==0) {	
			m_stmt.close();
			m_stmt = m_con.createStatement();
			throw new OmsDbException("Organization has no attribute definition associated");
		};

		// These two lists stay index-aligned: entry i of uniqueDef is the definition of the value
		// at entry i of uniqueVal.
		uniqueDef = new ArrayList();
		uniqueVal = new ArrayList();

		internalValList = new OmsObList(numOfVal);

		// Check to see if all attributes being set actually
		// belong to the organization
		for (int i=0; i < numOfVal; i++) {
			val = (OmsAttribVal) valList.elementAt(i);
			int j;
			for (j=0; j < numOfDef; j++) {
				// Get each attribute definition of the organization
				def = (OmsAttribDef) valDefList.elementAt(j);
				// If attribute defId matches,
				if (val.getId()==def.getId()) {
					// check if unique
					if (def.getConstraint()==OmsAttribDef.OMS_SINGLE_UNIQUE) {
						// If so, store it in a list for later check
						uniqueDef.add(def);
						uniqueVal.add(val);
					}
					break;
				}
			}
			// If matching ID not found
			if (j==numOfDef) {
				// Check if attribute is in om_orgattrib table as external
				sqlText = "SELECT attid FROM om_orgattrib WHERE orgid="+orgid
					+" AND attid=" + val.getId()
					+" AND extern="+OmsObject.OMS_EXTERN_REL;
				// An attribute registered as relational-external passes the check but is not added
				// to internalValList, so it is neither deleted nor inserted below.
				rs = m_stmt.executeQuery(sqlText);
				if (!rs.next()) {
					// If attribute not found in internal and external table,
					// throw exception.  We dont accept attributes, not
					// associated with org.
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException(
						"Failed to get attribute ["+ val.getId()
						+"] - attribute not associated with the organization ["
						+ orgid + "]");
				}
				rs.close();
			} else {
				// Only values matched to an internal definition are collected for writing.
				internalValList.add(val);
			}
		}
		
		// If passed the check, then the attribute is indeed part
		// of the organization and a valid attribute.
		// Required attributes are only checked for non-admin users.
		if (!adminAcct.equals(currUser.getUserName())) {
			// Check defDef list against the list of values set.
			// Delete the ones we set from the defDef list.			
			for (int b = 0 ; b < internalValList.size(); b++) {
				val = (OmsAttribVal) internalValList.elementAt(b);
				int a = 0;				
				while (a < valDefList.size()) {
					def = (OmsAttribDef) valDefList.elementAt(a);
					if (!def.isRequired()) {
						valDefList.removeElementAt(a);
						continue;
					}
					if (val.getId()==def.getId()) {
						valDefList.removeElementAt(a);
						break; // No need to keep looking - one unique att id per organization
					} else {
						a++;
					}
				}
			}	
			
			// The list of value Def that was not removed is 
			// the required fields we don't set.
			String missingVal = new String();
			for (int a = 0 ; a < valDefList.size(); a++) {
				def = (OmsAttribDef) valDefList.elementAt(a);
				// Optional definitions that survived the walk are skipped. Required raw attributes
				// are also skipped, since raw values are written by setImage, not here.
				if ((!def.isRequired()) || (def.getType()==OmsAttribDef.OMS_RAW))continue;
				missingVal += " "+
							   def.getName()
  							+",";
			}	
		
			// If we have a list, throw an exception with name of attributes		
			if (missingVal.length() >0) {
				m_stmt.close();
				m_stmt = m_con.createStatement();
				// Drops the trailing comma, so " A, B," becomes " A, B".
				missingVal = missingVal.substring(0,missingVal.length()-1);
				throw new OmsDbException( "OmsDbMem.setattvalue():  "+missingVal+" are required field(s), please enter value(s)");
			}
		}



		// Attribute update checks ----------------------------------
		// If passed the above two checks, then the attribute and values
		// are valid for the organization.

		// Lock tables first
		if (debugFlag == 1) System.out.println("LOCK TABLES in SetAttValue()");
		// Locks the four tables this method deletes from and inserts into. om_raw_ is not locked
		// because it is not touched here.
		sqlText = "LOCK TABLES om_char_" + orgid + " WRITE"
			   		 + ", om_int_" + orgid + " WRITE"
					 + ", om_float_" + orgid + " WRITE"
					 + ", om_date_" + orgid + " WRITE";
		m_stmt.execute(sqlText);

		// For each single-unique attribute, look for another entry
		// with the same ID and the same value.  If there is one,
		// the value cannot be inserted.
		for (int i = 0; i < uniqueDef.size(); i++) {
			def = (OmsAttribDef) uniqueDef.get(i);	
			val = (OmsAttribVal) uniqueVal.get(i);	
			if (debugFlag >= 1)
				System.out.println("Checking for Single Unique attr ["+def.getId()+"]");

			// Builds the comparison literal from the definition's type. Strings are escaped and
			// quoted, dates are formatted as yyyy-MM-dd HH:mm:ss and quoted, and numbers go in
			// bare, so an int 7 becomes 7.
			String valQuoted = (def.getType()==OmsAttribDef.OMS_STRING) ? 
				"'" + OmsObject.fixQuoteForSQL(val.getValueString()) + "'":
				(def.getType()==OmsAttribDef.OMS_DATE) ? "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(val.getDate()) + "'" :
				val.getValueString();

			// getTablePrefix plus orgid gives the value table for that type. "memid <>" excludes
			// the member's own current row, so saving an unchanged unique value is not a conflict.
			sqlText="SELECT * FROM "+def.getTablePrefix() + orgid +
					" WHERE attid = "+def.getId() +
					" AND attvalue = " + valQuoted + " AND memid <> " + memid; 
			if (debugFlag >= 1) System.out.println(sqlText);				 
			rs = m_stmt.executeQuery(sqlText);
			if (rs.next()){
				// Throwing SQLException sends this case to the catch that rolls back, resets the
				// statement and unlocks the tables.
				throw new SQLException("Fail to update attribute ["+ def.getId() + "] with value [" + val.getValueString() + "] because of Single Unique value constrain.");
			}
		}

		// Delete all exiting attribute

		if (debugFlag >= 1) System.out.println("Deleting value tables for orgid=" + orgid + " in SetAttValue()");
		// MySQL gets DELETE FROM. Other databases get the DELETE table form without FROM.
		if (dbType==OmsObject.OMS_DB_MYSQL){
			sqlText = "DELETE FROM om_int_" + orgid + " WHERE memid = " + memid;
			m_stmt.executeUpdate(sqlText);

			sqlText = "DELETE FROM om_float_" + orgid + " WHERE memid = " + memid;
			m_stmt.executeUpdate(sqlText);
		
			sqlText = "DELETE FROM om_char_" + orgid + " WHERE memid = " + memid;
			m_stmt.executeUpdate(sqlText);
		
			sqlText = "DELETE FROM om_date_" + orgid + " WHERE memid = " + memid;
			m_stmt.executeUpdate(sqlText);
		} else {
			sqlText = "DELETE om_int_" + orgid + " WHERE memid = " + memid;
			m_stmt.executeUpdate(sqlText);

			sqlText = "DELETE om_float_" + orgid + " WHERE memid = " + memid;
			m_stmt.executeUpdate(sqlText);
		
			sqlText = "DELETE om_char_" + orgid + " WHERE memid = " + memid;
			m_stmt.executeUpdate(sqlText);
		
			sqlText = "DELETE om_date_" + orgid + " WHERE memid = " + memid;
			m_stmt.executeUpdate(sqlText);
		}

	} catch (SQLException ex) {
		// The statement is reset before UNLOCK TABLES runs on the fresh one. A failed unlock is
		// rethrown as OmsDbException with that message in place of the original.
		try{
			OmsDbOthers.rollback(m_con);
			closeStatement();
			m_stmt.execute("UNLOCK TABLES");
		} catch(OmsDbException e){
			closeStatement();
			throw e;
		} catch(SQLException e){
			throw new OmsDbException(e.getMessage());
		}
		throw new OmsDbException(ex.getMessage());
	}

	String sqlText;
	try{
	   // Insert data into each attribute table
		if (debugFlag >= 1) System.out.println("Inserting into value tables for orgid=" + orgid + " in SetAttValue()");
		// The value's own getType picks the target table. A type matching none of the four
		// branches is skipped silently.
		for (int i=0; i < internalValList.size(); i++) {
			val = (OmsAttribVal) internalValList.elementAt(i);
	
			int dataType = val.getType();
			if (dataType==OmsAttribDef.OMS_INT) {
				sqlText="INSERT INTO om_int_" + orgid + " VALUES(" +
					memid+","+val.getId() + "," + val.getInt() + ")";
					m_stmt.executeUpdate(sqlText);
			} else if (dataType==OmsAttribDef.OMS_FLOAT) {
					sqlText="INSERT INTO om_float_" + orgid + " VALUES(" +
					memid+","+val.getId() + "," + val.getFloat() + ")";
					m_stmt.executeUpdate(sqlText);
			} else if (dataType==OmsAttribDef.OMS_STRING) {
				sqlText="INSERT INTO om_char_" + orgid + " VALUES(" +
					memid+","+val.getId() + ","
							+ "'" + OmsObject.fixQuoteForSQL(val.getString()) + "')";
					m_stmt.executeUpdate(sqlText);
			} else if (dataType==OmsAttribDef.OMS_DATE) {
				java.util.Date d = val.getDate();
				// MySQL takes a yyyy-MM-dd HH:mm:ss string literal.
				if (dbType==OmsObject.OMS_DB_MYSQL){
					SimpleDateFormat pgformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String result = pgformatter.format(d);
					sqlText="INSERT INTO om_date_" + orgid + " VALUES(" +
					memid+","+val.getId()
							+ ", '" + result + "')";
							
				}
				else{
					// Other databases format each field separately from the same Date with one
					// formatter, using applyPattern between fields.
					SimpleDateFormat	formatter = new SimpleDateFormat("dd");
					String day = formatter.format(d);
				
					formatter.applyPattern("MM");
					String mon = formatter.format(d);					
				
					formatter.applyPattern("HH");
					String hour= formatter.format(d);
					
					formatter.applyPattern("mm");
					String minute = formatter.format(d);
					
					formatter.applyPattern("ss");
					String second = formatter.format(d);
										
					formatter.applyPattern("yyyy");
					String year = formatter.format(d);
					// Sybase and MSSQL receive a year-month-day time string literal. Every
					// remaining type goes through TO_DATE with a DD-MM-RRRR HH24 MI SS mask.
					if( (dbType==OmsObject.OMS_DB_SYBASE) || (dbType==OmsObject.OMS_DB_MSSQL)){
						sqlText = "INSERT INTO om_date_" + orgid + " VALUES(" +
										memid+","+val.getId()+
										", '" + year + "-" + mon + "-"+day +" " + hour + ":" + minute + ":" + second + "')";
					}
					else{
						sqlText="INSERT INTO om_date_" + orgid + " VALUES(" +
							memid+","+val.getId() + ",TO_DATE('"
									+ day + "-" + mon + "-" + year + " " + hour + " " + minute + " " + second
									+ "', 'DD-MM-RRRR HH24 MI SS'))";
					}
				}
				// Executes whichever date statement was built. The other types execute inside
				// their own branches.
				m_stmt.executeUpdate(sqlText);
			}
		}	
	} catch (SQLException ex) {
		try{
			OmsDbOthers.rollback(m_con);
			closeStatement();
		} catch(OmsDbException e){
			closeStatement();
			throw e;
		}
		throw new OmsDbException(ex.getMessage());
	} finally {

		// Unlock tables
		if (debugFlag==1) {
			System.out.println("UNLOCK TABLES in SetAttValue()");
		}

		try{
		sqlText = "UNLOCK TABLES";
		m_stmt.execute(sqlText);
		closeStatement();
		} catch(SQLException e){
			throw new OmsDbException(e.getMessage());
		}
    }
    
	}


	/**
	 * Returns definitions for the organization's LDAP-external attributes, each with its external
	 * name (null becomes empty), required flag and name. Other attributes in the result set are
	 * ignored. The statement is reset afterwards.
	 */
	public OmsObList lockAttAssoc(int orgid)
							  throws OmsDbException
	{

	OmsObList attExtnList = new OmsObList();

	try
	{
		String sqlText = null;
		ResultSet rs = null;

		// Check if there are any external attributes in this org
		sqlText = "SELECT extern, a.attid, externname, reqatt, attname "+
				  "FROM om_orgattrib a, om_attribdef b "+
				  "WHERE orgid = " + orgid + " and a.attid = b.attid";
        rs = m_stmt.executeQuery(sqlText);

        while (rs.next())
        {
			int extern = rs.getInt(1);

			if ( extern==OmsObject.OMS_EXTERN_LDAP ) // Get the id, extname, req
			{
				OmsAttribDef def = new OmsAttribDef((OmsSession) null);
				def.setId(rs.getInt(2));
				String extName = rs.getString(3);
				if (extName==null)
					def.setExternName(new String());
				else	
					def.setExternName(extName);
				int req = rs.getInt(4);
				// Any nonzero reqatt counts as required.
				if (req==0) 
					def.setRequire(false);
				else
					def.setRequire(true);
				def.setName(rs.getString(5));
				attExtnList.addElement(def);		
			}
        }   

		m_stmt.close();
		m_stmt = m_con.createStatement();
	}
	catch (SQLException ex)
	{
		OmsDbOthers.rollback(m_con);
		closeStatement();

		throw new OmsDbException(ex.getMessage());
	}
	return(attExtnList);
	}

	/**
	 * Finds a member by name and loads its attribute values. orgid and memid are in/out arrays:
	 * when orgid[0] <= 0, the organization is found by orgname through a join; otherwise orgid[0]
	 * is used directly. Both slots are then overwritten from the first matching row.
	 */
	public OmsObList getMember(int[] orgid, String orgname, String memname, int[] memid)
						throws OmsDbException
	{
	OmsObList valList = null;

	try
	{
		String sqlText;
		ResultSet rs;
		if (orgid[0] <= 0)
			sqlText = "SELECT om_orgname.orgid, memid FROM om_orgname, om_orgmember WHERE orgname = '"
				+ (orgname == null ? null : OmsObject.fixQuoteForSQL(orgname)) +
				"' AND memname = '" + OmsObject.fixQuoteForSQL(memname) + "' AND om_orgname.orgid = om_orgmember.orgid";
		else
			sqlText = "SELECT orgid, memid FROM om_orgmember WHERE memname = '" + OmsObject.fixQuoteForSQL(memname) +
				"' AND orgid = " + orgid[0];
		rs = m_stmt.executeQuery(sqlText);
		// No match throws after a statement reset. That OmsDbException is not caught by the
		// SQLException handler below.
		if (!rs.next())
		{
			m_stmt.close();
			m_stmt = m_con.createStatement();
			throw new OmsDbException("member '" + memname + "' does not exist");
		}
		orgid[0] = rs.getInt(1);
		memid[0] = rs.getInt(2);

	 	// getattvalue recreates m_stmt, which closes rs; the row was already fully read into the
	 	// arrays above.
	 	valList = getattvalue(new Integer(orgid[0]), new Integer(memid[0]));
	}
	catch (SQLException ex)
	{
		try{
			OmsDbOthers.rollback(m_con);
			closeStatement();
		} catch(OmsDbException e){
			closeStatement();
			throw e;
		}
		throw new OmsDbException(ex.getMessage());
	}

	try{
		// Commits even though this method only reads, which ends any transaction the reads opened.
		OmsDbOthers.commit(m_con);
		m_stmt.close();
		m_stmt = m_con.createStatement();
	} catch (SQLException ex) {
		closeStatement();
		throw new OmsDbException(ex.getMessage());
	} catch(OmsDbException ex){
		closeStatement();
		throw ex;
	}

	return(valList);
	}

    /**
     * Fills caller-supplied one-slot arrays for a member id: organization id, name and type, the
     * member name, its values through getattvalue, and every attribute definition of the
     * organization, internal or external. attDefList[0] must be a list the caller already created,
     * because definitions are appended to it.
     */
    public void getMemberById(int memid, String[] memname, OmsObList[] valList, int[] orgid, String[] orgname, int[] orgtype, OmsObList[] attDefList)
	throws OmsDbException
    {
	try
	{
	    String sqlText;
	    ResultSet rs;
	    sqlText = "SELECT o.orgid, orgname, orgtype, memname FROM om_orgname o, om_orgmember m WHERE memid=" + memid + " AND o.orgid = m.orgid";
	    rs = m_stmt.executeQuery(sqlText);
	    if (!rs.next())
	    {
		m_stmt.close();
		m_stmt = m_con.createStatement();
		throw new OmsDbException("member with ID = '" + memid + "' does not exist");
	    }
	    orgid[0] = rs.getInt(1);
	    orgname[0] = new String(rs.getString(2));
	    orgtype[0] = rs.getInt(3);
	    memname[0] = new String(rs.getString(4));

	    // The member row is fully read and the statement replaced before getattvalue, which itself
	    // closes m_stmt at its start.
	    rs.close();
	    m_stmt.close();
	    m_stmt = m_con.createStatement();
	    
	    valList[0] = getattvalue(new Integer(orgid[0]), new Integer(memid));
	    
	    // Reads definitions for every extern kind, not only internal ones. The required flag here
	    // is true only when reqatt is exactly 1.
	    sqlText = "SELECT a.attid, attname, datatype, constrn, o.externname, o.reqatt FROM om_attribdef a, om_orgattrib o WHERE orgid=" + 
		orgid[0] + " AND a.attid=o.attid";
	    OmsDbOthers.debug(1, sqlText);
		
	    rs = m_stmt.executeQuery(sqlText);

	    while (rs.next())
	    {
		OmsAttribDef attDef = new OmsAttribDef((OmsSession) null);	// need to pass a null sesion
      
		attDef.setId(rs.getInt(1));
		attDef.setName(rs.getString(2));
		attDef.setType(rs.getInt(3));
		attDef.setConstraint(rs.getInt(4));
        //extname
		String s = rs.getString(5);
		if (s==null) s = "";
		attDef.setExternName(s);
		attDef.setRequire(rs.getInt(6)==1?true:false);
		attDefList[0].addElement(attDef);
	    }
	}
	catch (SQLException ex)
	{
	    try{
		OmsDbOthers.rollback(m_con);
		closeStatement();
	    } catch(OmsDbException e){
		closeStatement();
		throw e;
	    }
	    throw new OmsDbException(ex.getMessage());
	} finally {
	    // Resets the statement on every exit from the try, ignoring errors. The commit below then
	    // runs on a fresh statement.
	    try { closeStatement(); }
	    catch (Exception e) {}
	}
	try{
	    OmsDbOthers.commit(m_con);
	    m_stmt.close();
	    m_stmt = m_con.createStatement();
	} catch (SQLException ex) {
	    closeStatement();
	    throw new OmsDbException(ex.getMessage());
	} catch(OmsDbException ex){
	    closeStatement();
	    throw ex;
	}

    }

 
 /**
  * Join description for one organization's external data. It holds the main table, its key
  * column(s) and key type, plus for each attribute table an ordered chain of Link steps that reach
  * it from the main table. getSql turns this into a SELECT whose WHERE has one ? per key column.
  */
 static final class TabLinkDef {

        /**
         * One join step: the first table's column equals the second table's column.
         */
        static final class Link
        {
            private String srcTable;
            private String srcColumn;
            private String dstTable;
            private String dstColumn;

            public Link(String tabA, String colA, String tabB, String colB)
            {
                srcTable=tabA;
                srcColumn=colA;
                dstTable=tabB;
                dstColumn=colB;
            }

            public String getFirstTable() {return srcTable;}
            public String getFirstColumn() {return srcColumn;}
            public String getSecondTable() {return dstTable;}
            public String getSecondColumn() {return dstColumn;}
        }

    private int orgId;
    private String dSource;
    private String dMain;
    private String dKeyCol;
    private int dKeyType;

    /**
     * Maps an attribute table name to its links in insertion order. getRaw inserts them in seq
     * order from its ORDER BY, and getSql relies on that order to chain the aliases.
     */
    private HashMap<String, List<Object>> tableInfo =
		new HashMap<String, List<Object>>();

    public TabLinkDef(int orgid, String source, String main, String keycol, int keytype)
    {
        orgId=orgid;
        dSource=source;
        dMain=main;
	dKeyCol=keycol;
	dKeyType=keytype;
    }

    public int getOrgId()
    {return orgId;}

    public String getSource()
    {return dSource;}

    public String getMainTable()
    {return dMain;}

    public String getKeyColumn()
    {return dKeyCol;}

   public int getKeyType()
    {return dKeyType;}

    public void addLinksForTable(String tableName, String tabA, String colA, String tabB, String colB)
    {
		Link data = new Link(tabA, colA, tabB, colB);
	
		// The first link for a table creates its list; later links append to it.
		List<Object> info = tableInfo.get(tableName);
		if (info == null)
		{
			ArrayList<Object> newInfo = new ArrayList<Object>();
			newInfo.add(data);
			tableInfo.put(tableName, newInfo);
		}
		else
		{
			info.add(data);
		}
    }

    // the key values of memName are left as placeholders, in order
    public String getSql(String memName, List columns, String table)
	{
        // For the main table the query is "SELECT cols FROM main WHERE k1=? AND k2=?". Otherwise,
        // with n links, each link's first table gets aliases a, b, … and the last link's second
        // table gets alias 'a'+n, which is where the selected columns are taken from. The links
        // must form a chain in which each link's second table is the next link's first table,
        // because only first tables and the final second table appear in FROM.
        boolean isMain = false; // a flag shows if the table is the Main table
        char mainAlias = 'a';   // alias assigned for the main table
        char alias =     'a';   // alias assigned for 'linked' tables
        int colCount = 0;
        int tabCount = 0;
        List info = null;

        StringBuffer sql = new StringBuffer(1000);

		// Key columns come decoded from dKeyCol. Callers bind values decoded from the member key
		// in the same order, one per ?.
		List keyColumns = RelationalDB.decodeMultiKey(dKeyCol);
        List keyValues = RelationalDB.decodeMultiKey(memName);
		List keyTypes = RelationalDB.decodeMultiType(dKeyType);

        if( dMain.equals(table) )
            isMain = true;
        else 
		{
			info = tableInfo.get(table);
            // A table that is neither the main table nor registered with links yields null.
            if (info == null) return null;
            tabCount = info.size();
            mainAlias = (char)('a'+tabCount);
        }
         //first part, columns themselves
        colCount = columns.size();
        sql.append("SELECT ");
        for (int i = 0; i < columns.size(); i++)
		{
            if (! isMain ) sql.append(mainAlias).append('.');
			sql.append((String)columns.get(i)).append(',');
        }
        // Removes the comma left after the last column.
        sql.deleteCharAt(sql.length()-1);
        sql.append(" FROM");
        if( !isMain )
		{   // get the tables on the way
            // comma after each but not the last
            alias='a';
            Link aLink = null;
            int i=0;
            for( i=0; i<tabCount; i++ )
			{
                aLink = (Link)info.get(i);
                sql.append(' ').append(aLink.getFirstTable()).append(' ').append(alias).append(',');
                alias++;
            }
            //alias has been incremented, so there is no need to change
            sql.append(' ').append(aLink.getSecondTable()).append(' ').append(alias).append(" ");
        } else 
            sql.append(' ').append(dMain).append(' ');
        
        //now the WHERE part: key columns, then the links between tables
        sql.append("WHERE ");
        for( int i=0; i<keyColumns.size(); i++ )
        {
            String col = (String)keyColumns.get(i);
            // Key conditions always use alias a, the first link's first table, when the target is
            // not the main table.
            sql.append(i>0 ? " AND " : "").append(isMain ? "" : "a.").append(col).append("=?");
        }
        if(!isMain)
		{
            alias='a';
            for(int i=0; i< tabCount; i++)
			{
                // Each step joins alias k's first column to alias k+1's second column. The
                // pre-increment moves alias forward for the next step.
                Link aLink = (Link)info.get(i);
                String expr = new StringBuilder().append(alias).append(".").append(aLink.getFirstColumn())
                        .append("=").append(++alias).append(".").append(aLink.getSecondColumn()).toString();
                sql.append(" AND " + expr);
            }
        }
        return sql.toString();
    }

}


	/**
	 * Returns every stored int, float, char and date value of a member as an attribute-value list,
	 * in that table order with one element per row. Raw values are not read here. m_stmt is
	 * replaced at entry and again on every exit, so any ResultSet a caller still had open on it is
	 * closed.
	 */
	public OmsObList getattvalue(Integer orgid, Integer memid)
		throws OmsDbException
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		
		OmsObList valList;
		
		OmsPoolManager pMgr = null;
		Connection conn = null;
		ResultSet rsExt = null;
		Statement extStmt = null;
		
		String source = null;
		try
		{

			valList = new OmsObList( OmsObject.OMS_ATTVAL_LST );

			// Recreating the statement first closes any result set the caller opened on the shared
			// statement.
			m_stmt.close();
			m_stmt = m_con.createStatement();

			// Get all int values from om_int
			String sqlText = "SELECT attid, attvalue FROM om_int_" + orgid.intValue() +
							 " WHERE memid = " + memid.intValue();
			ResultSet rs = m_stmt.executeQuery(sqlText);
			while (rs.next())
			{
				OmsAttribVal val = new OmsAttribVal();
				val.setId(rs.getInt(1));
				val.setValue(rs.getInt(2));
				valList.addElement(val);
			}
			rs.close();

			// Get all float values from om_float
			sqlText = "SELECT attid, attvalue FROM om_float_" + orgid.intValue() +
					  " WHERE memid = " + memid.intValue();
			rs = m_stmt.executeQuery(sqlText);
			while (rs.next())
			{
				OmsAttribVal val = new OmsAttribVal();
				val.setId(rs.getInt(1));
				val.setValue(rs.getDouble(2));
				valList.addElement(val);
			}
			rs.close();

			// Get all char values from om_char
			sqlText = "SELECT attid, attvalue FROM om_char_" + orgid.intValue() +
					  " WHERE memid = " + memid.intValue();
			rs = m_stmt.executeQuery(sqlText);
			while (rs.next())
			{
				OmsAttribVal val = new OmsAttribVal();
				val.setId(rs.getInt(1));
				val.setValue(rs.getString(2));
				valList.addElement(val);
			}
			rs.close();
			

            //for backward and forward compatibility next try is required
            // Get all date values from om_date
            try {
                // Date rows are read in their own try, so a missing date table can be tolerated
                // without losing the values already collected.
                sqlText = "SELECT attid, attvalue FROM om_date_" + orgid.intValue() +
                        " WHERE memid = " + memid.intValue();
                rs = m_stmt.executeQuery(sqlText);
                while (rs.next()) {
                    OmsAttribVal val = new OmsAttribVal();
                    val.setId(rs.getInt(1));
                    try {
										     if ( OmsProcessor.getDatabaseType() != OmsObject.OMS_DB_MYSQL)
										     {
										     	// java.sql.Date.toString gives yyyy-mm-dd and
										     	// Time.toString gives hh:mm:ss, so joined with a
										     	// space they match df's pattern.
										     	java.sql.Date date = rs.getDate(2);
              			  	Time time = rs.getTime(2);
              			  	val.setValue(df.parse(date + " " + time));
              			  }
              			  //database type 4: read the date as a string
              			  else {
              			  	   // MySQL returns the value as text, and df parses it from the start.
              			  	   // SimpleDateFormat ignores any text after the matched pattern.
              			  	   String date = rs.getString(2);
              			  	   val.setValue(df.parse(date));
              			  }
                    } catch (ParseException e) {
                        throw new OmsDbException("OmsDbMem.getattvalue() " + e.getMessage());
                    }

                    valList.addElement(val);
                }

                rs.close();
            }
            catch (SQLException e) {
                // An SQLException whose message begins with ORA-00942 is ignored, and the list is
                // returned without date values. Any other error resets the statement and is
                // rethrown to the outer handler.
                if (e.getMessage().regionMatches(0, "ORA-00942", 0, 9)) {
                    // om_date_xxx not found, ignore error, for backward compatibility
                }
                else {
                    m_stmt.close();
                    m_stmt = m_con.createStatement();
                    throw e;
                }
            }

			m_stmt.close();
			m_stmt = m_con.createStatement();
		}
		catch (SQLException ex)
		{
			try{
			  closeStatement();
				if ( conn != null )
				{
        	extStmt.close();
 		    	pMgr.freeConnection ( source, conn );
 		    }
			} catch(SQLException exx){
			  throw new OmsDbException(exx.getMessage());
			}

			throw new OmsDbException(ex.getMessage());
		} catch(OmsDbException ex){
			try{
			 closeStatement();
				if ( conn != null )
				{
        	extStmt.close();
 		    	pMgr.freeConnection ( source, conn );
 		    }
			} catch(SQLException exx){
			  throw new OmsDbException(exx.getMessage());
			}
			throw ex;
		} finally {
		  try{
			closeStatement();
				if ( conn != null )
				{
        	extStmt.close();
 		    	pMgr.freeConnection ( source, conn );
 		    }
		  } catch(Exception exx){
		  }
		}

		return(valList);
	}

    /**
     * Stores one raw byte value for a member. It finds the attribute id by name, deletes any
     * existing row for that member and attribute, inserts the bytes when array is non-empty, and
     * commits. A null or empty array therefore clears the stored value.
     */
    public void setImage(int orgid, int memid, String attribName, byte[] array) throws OmsDbException    {
	try
	{
	    String sqlText;
	    ResultSet rs;
	    // Matches by attribute name alone across om_orgattrib and takes the first row.
	    sqlText = "SELECT a.attid FROM om_attribdef a, om_orgattrib o WHERE a.attid=o.attid AND attname = '"
		+ (attribName == null ? null : OmsObject.fixQuoteForSQL(attribName)) + "'";
	    rs = m_stmt.executeQuery(sqlText);
	    if (!rs.next()) {
		m_stmt.close();
		m_stmt = m_con.createStatement();
		throw new OmsDbException("member with ID = '" + memid + "' does not have attribute " + attribName);
	    }
	    int attid = rs.getInt(1);
	    sqlText = "SELECT memid FROM om_raw_" + orgid + " WHERE memid = " + memid + " AND attid = " + attid;
	    rs  = m_stmt.executeQuery(sqlText);
		// if it already exists, delete it before inserting the new value
		if (rs.next())
		{
			sqlText = "DELETE FROM om_raw_" + orgid + " WHERE attid = " + attid + " AND memid = " + memid;
			m_stmt.executeUpdate(sqlText);
		}
		
		if( array !=null && array.length > 0 )
		{
		    // The bytes are bound as the one parameter. The ids are ints spliced into the text.
		    sqlText = "INSERT INTO om_raw_" + orgid + " VALUES (" + memid + "," + attid + ",?)";
	    
		    m_pStmt = m_con.prepareStatement(sqlText);
	    
		    OmsDbOthers.debug(1, "OmsDbMem.setImage() " + sqlText);
		    m_pStmt.setBytes(1, array);
		    
		    m_pStmt.executeUpdate();
		    m_pStmt.close();
		}
	}
	catch (SQLException e)
	{
	    try {
		OmsDbOthers.rollback(m_con);
		closeStatement();
	    } catch (OmsDbException ex) {
		closeStatement();
		throw ex;
	    }
	    throw new OmsDbException(e.getMessage());
	}

	try {
	    OmsDbOthers.commit(m_con);
	    m_stmt.close();
	    m_stmt = m_con.createStatement();
	} catch (SQLException ex) {
	    closeStatement();
	    throw new OmsDbException(ex.getMessage());
	} catch (OmsDbException ex) {
	    closeStatement();
	    throw ex;
	}
    }

    /**
     * Copies a member's raw value for attid into a new file under imageDir/ommraw and returns the
     * path relative to imageDir. deleteName[0] receives the full path of an earlier file number
     * for the caller to remove. The ommraw directory must already exist, or opening the stream
     * fails and the IOException handler reports it.
     */
    public String getImage(int orgid, int memid, int attid, String imageDir, int maxFileNum, String[] deleteName) throws OmsDbException {
		try {
            String sqlText;
	    	ResultSet rs;
	    	sqlText = "SELECT attid FROM  om_orgattrib  WHERE attid = " + attid + " AND orgid = " + orgid;
	    	rs = m_stmt.executeQuery(sqlText);
	    	if (!rs.next())
	    	{
			m_stmt.close();
			m_stmt = m_con.createStatement();
			throw new OmsDbException("member with ID = '" + memid + "' does not have attribute " + attid);
    	    }
			String sqlTxt = "SELECT attvalue FROM om_raw_" + orgid + " WHERE memid = " + memid + " AND attid = " + attid;
			rs = m_stmt.executeQuery(sqlTxt);
			if( !rs.next() )
			{
				try {m_stmt.close(); m_stmt = m_con.createStatement();}
				catch (SQLException ex) {m_stmt.close(); m_stmt = m_con.createStatement();}
				throw new OmsDbException("No data found");	
			} else 
			{
				byte[] array = rs.getBytes(1);
				String fileName = null;
				// The counter is static and shared, so reading it, picking both names and writing
				// the file all happen under the class lock. That way two callers never write the
				// same name during one cycle.
				synchronized(OmsDbMem.class) 
				{
					if( m_curNumFile > MAX_FILE_NUM )
						m_curNumFile =1;
					int fileNum = 0;	
					// With maxFileNum 100 and counter 150, the file written is image150 and
					// deleteName points to image50. With counter 5, it is image5 and image9995.
					if( m_curNumFile <= maxFileNum )
						fileNum = MAX_FILE_NUM - (m_curNumFile -1);
					else
						fileNum = m_curNumFile - maxFileNum;
					deleteName[0] = imageDir + "/" + "ommraw" + "/" + IMAGE_FILE + fileNum;
					fileName = IMAGE_FILE + (m_curNumFile++);
					File file = new File(imageDir + "/" + "ommraw" + "/" + fileName);
					FileOutputStream stream = new FileOutputStream(file);
					stream.write(array);
					stream.flush();
					stream.close();
				}// end of gate
				m_stmt.close();
				m_stmt = m_con.createStatement();
				return "ommraw" + "/" +fileName;
            }// end of found   
		}// end of try
		catch (IOException e)
		{
			closeStatement();
			throw new OmsDbException("Cannot create temperory image file");
		}
		catch (SQLException e)
		{
			closeStatement();
			throw new OmsDbException ( "error:  "+e.getMessage());
		}
		catch (OmsDbException e)
		{
			// Thrown only after the code that threw it already reset the statement, so it passes
			// through unchanged.
			throw e;
		}
		catch (Exception e)
		{
			closeStatement();
			throw new OmsDbException ( "error:  "+e.getMessage());
		}
    }

    /**
     * Returns a member's raw value for attid, or null when no row is found. The attribute must be
     * a raw-type attribute of the organization. Relational-external attributes are read from an
     * external table through a pooled connection. LDAP-external ones are rejected. All others are
     * read from om_raw_<orgid>. The connection is committed and the statement reset when the
     * method finishes normally.
     */
    public byte[] getRaw(int orgid, int memid, int attid) throws OmsDbException {
		int externType=-1;
		String externName=null;
		String mkey=null; //for external lookup
		
		OmsPoolManager pMgr = null;
		Connection conn = null;
		Statement extStmt = null;
		String mainSrc = null;
		byte[] array = null;
		ResultSet rs = null;
		ResultSet extRs = null;
				
		try {
            String sqlText;
	    	    	    	
	    	//Get the attribute's external type/externName
			sqlText = "SELECT a.extern,a.externname FROM  om_orgattrib a, om_attribdef b WHERE a.attid = " + attid + " AND a.orgid = " + orgid +
					  " AND a.attid=b.attid AND b.datatype="+OmsAttribDef.OMS_RAW;
	    	rs = m_stmt.executeQuery(sqlText);
	    	// A missing attribute commits before throwing. The OmsDbException catch below rethrows
	    	// it as a new OmsDbException with the same message.
	    	if (!rs.next()) { 
				OmsDbOthers.commit(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException("No such raw attribute for this organization.");
    	    }
    	    else{
    	    	externType = rs.getInt(1);
    	    	externName = rs.getString(2);
    	    }
    	    rs.close();
    	    
    	    if (externType==OmsObject.OMS_EXTERN_REL){
    	    	    	    	 
				// om_id2key maps the member to its external key. With no mapping, the method
				// returns null after a commit.
				sqlText = "SELECT mkey FROM om_id2key WHERE memid="+memid;
				rs = m_stmt.executeQuery(sqlText);
				if (!rs.next()){
					System.out.println("Could not find an external key mapping for memid: "+memid);
					OmsDbOthers.commit(m_con);
					m_stmt.close();
					m_stmt = m_con.createStatement();
					return array;
				}
				else mkey=rs.getString(1);
				
				sqlText = "SELECT datasrc,attmtable,attmkeycol,mkeytype FROM om_extatt WHERE orgid="+orgid;
				rs = m_stmt.executeQuery(sqlText);
				if( !rs.next() )
				{
					throw new OmsDbException("Missing MAIN external table informain for this external attribute.");
				}
				
		        mainSrc = rs.getString(1);
		        String mainTable = rs.getString(2);
			    String mainKeyCol = rs.getString(3);
			    int    mainKeyType = rs.getInt(4);
			    rs.close();
			    
				// The empty source string is not read by getSql; the pooled connection uses
				// mainSrc instead.
				TabLinkDef tlinkdef = new TabLinkDef(orgid,"",mainTable,mainKeyCol,mainKeyType);
				
				//ensure that the attribute table is defined
				sqlText = "SELECT datasrc,tabName,colName FROM om_extdef WHERE externname='"+externName+"'";
				rs = m_stmt.executeQuery( sqlText );
				if( ! rs.next() )
				{
					OmsDbOthers.commit(m_con);
					throw new OmsDbException("Missing external table information for this attribute: "+ attid);
				}

                // The datasrc column is read and discarded.
                rs.getString(1);
				String attTable = rs.getString(2);
				String attColumn= rs.getString(3);
				rs.close();

				//there is no need to link the main table to the attribute table
				if( ! mainTable.equals(attTable) )
				{   //if the same table, don't bother looking for links
		            // get table link definitions
					sqlText = "SELECT attribtable,taba,cola,tabb,colb FROM om_exttablink WHERE orgid="+orgid+" AND attribtable='"+attTable+"' ORDER BY attribtable,seq";
					rs = m_stmt.executeQuery(sqlText);
					while (rs.next())
					{
						String tabName = rs.getString(1);
						tlinkdef.addLinksForTable(tabName,rs.getString(2),rs.getString(3),rs.getString(4),rs.getString(5) );
					}
				}
				rs.close();
				
				// create a query to key value
				//need to construct a query, so a list of one element 
				List columnList = new ArrayList();
				columnList.add(attColumn);
				// getSql leaves one ? per key column, bound in order below from the decoded mkey.
				String sql = tlinkdef.getSql(mkey,columnList,attTable);
						
				pMgr = OmsPoolManager.getInstance();
				conn = pMgr.getConnection(mainSrc);
	            PreparedStatement pExtStmt = conn.prepareStatement( sql );
	            extStmt = pExtStmt;
				List keyValues = RelationalDB.decodeMultiKey(mkey);
				// JDBC parameters start at 1, so key value i binds to parameter i + 1.
				for (int i = 0; i < keyValues.size(); i++)
					pExtStmt.setString(i + 1, (String) keyValues.get(i));
				extRs = pExtStmt.executeQuery();
				if( extRs.next() )
				{
					// Only the first external row is used.
					array = extRs.getBytes(1);
				}
				extStmt.close();
				pMgr.freeConnection(mainSrc,conn);
				// Clearing conn marks it as returned to the pool, so the catch blocks do not free
				// it a second time.
				conn=null;
    	    }
    	    else if (externType==OmsObject.OMS_EXTERN_LDAP){
    	    	    	    	//LDAP currently does not support unlocked attributes.
    	    	    	    	throw new OmsDbException("External LDAP attributes currently not supported.");
    	    }
    	    else{
	    	    
		    	//Now we have a valid attid

				sqlText = "SELECT attvalue FROM om_raw_" + orgid + " WHERE memid=" + memid + " AND attid=" + attid;
				rs = m_stmt.executeQuery( sqlText );
				if( rs.next() )
				{
					array = rs.getBytes(1);
				} 
    	    }
    	    
    	    
    	    
			OmsDbOthers.commit(m_con);
			m_stmt.close();
			m_stmt = m_con.createStatement();

	}
	catch (SQLException ex)
	{
	    try {
			closeStatement();
			if( conn != null )
			{
				extStmt.close();
				pMgr.freeConnection(mainSrc,conn);
			}
	    } catch (SQLException exx) {
			throw new OmsDbException(exx.getMessage());
	    }

	    throw new OmsDbException(ex.getMessage());
	}catch (OmsDbException e) {
	    try {
			closeStatement();
			if( conn != null )
			{
				extStmt.close();
				pMgr.freeConnection(mainSrc,conn);
			}
	    } catch (SQLException exx) {
			throw new OmsDbException(exx.getMessage());
	    }
	    throw new OmsDbException(e.getMessage());
	}
	
		return(array);
    }

	
	
	/**
	 * Returns the member's name, or the text "data not found" when no row matches. On SQLException
	 * it returns the exception message instead of throwing, so a returned string does not show
	 * that the member exists.
	 */
	public String selectMemName(Integer memid) throws OmsDbException
	{
		String sqlText, memname = null;
		ResultSet rs;

		sqlText = "SELECT memname FROM om_orgmember"
				+ " WHERE memid = " + memid.toString();
		try
		{
			rs = m_stmt.executeQuery(sqlText);
			if (rs.next())
			{
				memname = rs.getString(1);
			} else
				memname = "data not found";

			rs.close();
			m_stmt.close();
			m_stmt = m_con.createStatement();
		}
		catch (SQLException ex)
		{
			closeStatement();
			return ex.getMessage();
		}

		return(memname);
	}

	/**
	 * Returns the id of the member with exactly this name in orgid, or -1 when none matches. A
	 * failure message includes the SQL text that was run.
	 */
	public int selectMemId ( int orgid, String memname ) throws OmsDbException
	{
		String sqlText;
		ResultSet rs;
		int memId = -1;

    	sqlText = "SELECT memid FROM om_orgmember"
				+ " WHERE orgid = " + orgid
				+ " AND memname = '" + (memname == null ? null : OmsObject.fixQuoteForSQL(memname)) + "'";
		try
		{
	    	rs = m_stmt.executeQuery( sqlText);
	    	if( rs.next() )
	    	{
				memId = rs.getInt( 1 );
	    	}
	    	rs.close();
	    	m_stmt.close();
	    	m_stmt = m_con.createStatement();
		} catch( SQLException ex )
		{
			closeStatement();
			throw new OmsDbException("OmsDbMem.selectMemId():  "+ex.getMessage()+"\n"+sqlText);
		}
		return( memId );
	}


	public void setPassword(int orgid, int memid, String oldPass, String newPass)
		throws OmsException
	{	try
		{
			String sqlText;
			String quotedNewPass = (newPass == null ? null : OmsObject.fixQuoteForSQL(newPass));

			// An empty old password matches a member whose password is null or empty.
			if (oldPass==null || oldPass.length()==0) {
				// A null or empty old password matches a stored password that is NULL or empty.
				sqlText = "UPDATE om_orgmember SET passwd = '" + quotedNewPass
					+ "' WHERE orgid = " + orgid + " AND memid = " + memid
					+ " AND (passwd IS NULL OR passwd = '')";
			} else {
				sqlText = "UPDATE om_orgmember SET passwd = '" + quotedNewPass
					+ "' WHERE orgid = " + orgid + " AND memid = " + memid
					+ " AND passwd = '" + OmsObject.fixQuoteForSQL(oldPass) + "'";
			}

			// Look for a member matches the old password.
			// If not found, throw exception
			int count = m_stmt.executeUpdate(sqlText);
			// executeUpdate returns the number of rows changed. Zero means no row had the old
			// password, or the member is not in this organization.
			if (count > 0)
			{
				OmsDbOthers.commit(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} else {
			// Remember to close the statement
				m_stmt.close();
				m_stmt = m_con.createStatement();
				// The statement is reset before OmsAuthException is thrown, and nothing is
				// committed.
				throw new OmsAuthException("setPassword: Old password does not match");
			}

		}
		catch (SQLException ex)
		{
			closeStatement();
			throw new OmsDbException("OmsDbMem.setPassword():  "+ex.getMessage());
		} catch (OmsDbException ex) {
			closeStatement();
			throw ex;
		}
	}




	public String setGetTempPassword(int orgid, int memid)
		throws OmsException
	{
	// Draws 0..999999 and pads it to six digits. The last digit becomes a letter a–j placed first,
	// followed by the first five digits. For example, 042917 has last digit 7, which gives 'h', so
	// the result is "h04291".
	String newPass = String.format("%06d", new SecureRandom().nextInt(1000000));
	char c = (char)((newPass.charAt(5)) - '0' + 'a');
	newPass = c + newPass.substring(0,5);

	try
	{
		// The value holds only a letter and digits, so it is spliced in without the quoting
		// helper.
		String sqlText = "UPDATE om_orgmember SET passwd = '" + newPass
                    + "' WHERE orgid = " + orgid + " AND memid = " + memid;

		int count = m_stmt.executeUpdate(sqlText);
		if (count > 0) {
			OmsDbOthers.commit(m_con);
			m_stmt.close();
			m_stmt = m_con.createStatement();
		} else {
			// Remember to close the statement
			m_stmt.close();
			m_stmt = m_con.createStatement();
			throw new OmsAuthException("setGetTempPassword: Member not found or Organization not found.");
		}
	}
	catch (SQLException ex)
	{
		closeStatement();
		throw new OmsDbException("OmsDbMem.setGetTempPassword():  "+ex.getMessage());
	} catch (OmsDbException ex) {
		closeStatement();
		throw ex;
	}

	// Returned in plain text, so the caller can deliver the temporary password.
	return newPass;

	}

	// No check is made here whether the new name is already used by another member.
	public void setName(int orgid, int memid, String newName)
		throws OmsException
	{
	// The update is scoped by orgid and memid. Matching zero rows is not treated as an error and
	// still commits.
	String sqlText = "UPDATE om_orgmember SET memname = '" + (newName == null ? null : OmsObject.fixQuoteForSQL(newName))
                    + "' WHERE orgid = " + orgid + " AND memid = " + memid;
	try
	{
		m_stmt.executeUpdate(sqlText);
		OmsDbOthers.commit(m_con);
		closeStatement();
	}
	catch(OmsDbException ex)
	{
		closeStatement();
		throw ex;
	}
	catch (SQLException ex)
	{
		closeStatement();
		throw new OmsDbException("OmsDbMem.setName():  "+ex.getMessage());
	}
	}

    public void setInactiveUser(int memid) throws OmsException
    {
        // Writes the marker value that createMember's license count excludes and isInactiveUser
        // tests for. The update matches on memid only.
        String sqlText = "UPDATE om_orgmember SET passwd = '** I NAC TI V E * *' WHERE memid = " + memid ;
        try
        {
            m_stmt.executeUpdate(sqlText);
            OmsDbOthers.commit(m_con);
            closeStatement();
        }
        catch(OmsDbException ex)
        {
            closeStatement();
            throw ex;
        }
        catch (SQLException ex)
        {
            closeStatement();
            throw new OmsDbException("OmsDbMem.setInactiveUser():  "+ex.getMessage());
        }
    }
    
	public boolean isInactiveUser(int memid) throws OmsException
    {
		// True only when the member row exists and its passwd equals the marker exactly. A missing
		// member gives false.
		boolean bResult = false;
        String sqlText = "SELECT passwd FROM om_orgmember WHERE memid="+memid;
        try
        {
	    	ResultSet rs = m_stmt.executeQuery( sqlText);
	    	if( rs.next() )
	    	{
            	String passwd =rs.getString(1);
            	if ( "** I NAC TI V E * *".equals(passwd))
					bResult = true;
	    	}
	    	rs.close();
			closeStatement();
        }
        catch (SQLException ex)
        {
            closeStatement();
            throw new OmsDbException("OmsDbMem.isInactiveUser():  "+ex.getMessage());
        }
		return bResult;
    }

	// Private methods --------------------------------------------

	private void closeStatement() throws OmsDbException
	{
	  // If close throws, the recreate is skipped and the failure is rethrown as OmsDbException.
	  try{
		m_stmt.close();
		m_stmt = m_con.createStatement();
	  } catch(SQLException ex){
		throw new OmsDbException(ex.getMessage());
	  }
	}


	//for clients of OmsDbMem
	public void close() 
	{
		// Only the statement is closed, and errors are ignored. m_con is left open, since it comes
		// from the OmsDbConn passed in.
		try {
			if( m_stmt != null )
				m_stmt.close();
		} catch(SQLException e) {}
	}

}
