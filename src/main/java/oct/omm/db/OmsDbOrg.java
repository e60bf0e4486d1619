/*
 * Stores and reads organizations, their attribute definitions and their members' attribute values
 * in a set of om_* tables reached through one JDBC connection, with an optional second connection
 * to an external relational source. Creating a native organization builds five value tables (int,
 * char, float, raw, date) whose names end in the new id, while external relational organizations
 * get x-prefixed tables keyed by a string xkey; later reads, drops and deletes rebuild those table
 * names from the id. Most methods run on the shared statement m_stmt and close and recreate it on
 * both success and failure, so the next call starts with a statement that has no result set left
 * open. Writes are committed or rolled back through OmsDbOthers inside each method, and the
 * private prepare and executeUpdate helpers bind Integer and String parameters for the
 * parameterised queries.
 */
package oct.omm.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsOrgRel;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsTabLinkDef;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsNotFoundException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsOrgMem;
import oct.omm.server.OmsProcessor;


public class OmsDbOrg {
    /**
     * Suffix placed after an organization name or word to form not-found messages, for example
     * "Organization sales does not exist".
     */
    private static final String NO_ORG = " does not exist";
    private static final String NO_ATT = "No attribute exist in this organization";
    private static final String NO_OWNER = "No specific owner";
	/**
	 * Main connection for every om_* table; the commits and rollbacks in this class act on it, and
	 * m_stmt is always created from it.
	 */
	private Connection m_con;
	/**
	 * Connection to the external relational source; it is set only when the constructor receives a
	 * non-null relConn, together with m_relMap and m_relstmt.
	 */
	private Connection m_relcon;
	/**
	 * Shared statement reused by most methods; each method closes it and assigns a fresh one from
	 * m_con before returning or throwing, which discards any result set the previous query left
	 * open.
	 */
	Statement m_stmt;
	Statement m_relstmt;
	/**
	 * Gives an organization's OmsOrgRel by name, which supplies its primary key table, key column
	 * and foreign-key join text; error paths test it for null to know whether m_relstmt exists.
	 */
	private OmsRelMap m_relMap;
    /**
     * Database type of the main connection, used by delete and dropAttribute to pick the MySQL
     * path; create and createExt use their dbType argument instead.
     */
    private int m_dbType;

	/**
	 * Takes the JDBC connections out of the OmsDbConn wrappers; a failure to create a statement is
	 * swallowed, which leaves the matching statement field null.
	 */
	public OmsDbOrg(OmsDbConn dbConn, OmsDbConn relConn, OmsRelMap relMap) {
		m_con = dbConn.getConn();
        m_dbType = dbConn.getDbType();
		try {
			m_stmt = m_con.createStatement();
		} catch (SQLException e) { }

		// Without a relational connection, m_relMap, m_relcon and m_relstmt all stay null.
		if ( relConn != null ) {
			m_relMap = relMap;
			m_relcon = relConn.getConn();
			try {
				m_relstmt = m_relcon.createStatement();
			} catch (SQLException e) { }
		}
	}

	/**
	 * Creates a native organization and returns its new id. The id comes from the OMS_DB_ORG_ID
	 * sequence; for types up to OMS_NATIVE_NONUSER_ORG the method then creates the om_int_,
	 * om_char_, om_float_, om_raw_ and om_date_ tables with that suffix, each with memid and attid
	 * indexes and a unique constraint, and finally inserts the om_orgname row and commits. Each
	 * step's failure handler rolls back, drops the tables the earlier steps made, resets m_stmt
	 * and throws OmsDbException. Example: id 42 yields om_int_42 through om_date_42 and index
	 * names such as i_om_int_42_memId.
	 */
	public int create(String orgname, int orgtype, OmsUser user, int dbType, String desc) throws OmsDbException {
        int orgid;
		String sqlText = null;

		System.out.println("Inside create() from OmsDbOrg");

		// A null description is stored as an empty string.
		if ( desc == null )
			desc = "";

		// The two non-native relational types use the x-prefixed layout and must be created
		// through createExt.
		if ( orgtype == OmsObject.OMS_NON_NATIVE_REL_USER_ORG || orgtype == OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG )
			throw new OmsDbException("This organization type is not supported.  Use createExt() instead.");

		try {
			orgid = OmsDbOthers.getNextId(OmsDbOthers.OMS_DB_ORG_ID, m_con);
			System.out.println("orgid :"+orgid);


			// Types above OMS_NATIVE_NONUSER_ORG that were not rejected above get no data tables;
			// only their om_orgname row is written.
			if ( orgtype <= OmsObject.OMS_NATIVE_NONUSER_ORG ) {
				try {
					// Every data table shares the (memid, attid, attvalue) layout; only the type
					// of attvalue differs by table and by database.
					sqlText = "CREATE TABLE om_int_"+orgid+" (memid INTEGER NOT NULL, attid INTEGER NOT NULL, attvalue INTEGER NOT NULL)";
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					// This is the first table, so there is nothing to drop; the handler only rolls
					// back and resets m_stmt before rethrowing.
					System.out.println("Got exception: create table ["+sqlText+"]");
					System.out.println("Exception:"+ex.toString());
					OmsDbOthers.rollback(m_con);
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException(ex.getMessage());
				}

				try {
					sqlText = "CREATE INDEX i_om_int_"+orgid+"_memId ON om_int_"+orgid+" (memid)";
					m_stmt.executeUpdate(sqlText);
					sqlText = "CREATE INDEX i_om_int_"+orgid+"_attId ON om_int_"+orgid+" (attid)";
					m_stmt.executeUpdate(sqlText);
					// MySQL takes an unnamed ADD UNIQUE; the other dialects name the constraint
					// unq_all_int_<orgid>. A unique key over all three columns allows a member
					// several distinct values for one attribute but not the same value twice.
					if ( dbType == OmsObject.OMS_DB_MYSQL ) {
						sqlText = "ALTER TABLE om_int_"+orgid+" ADD UNIQUE (memid, attid, attvalue)";
					} else {
						sqlText = "ALTER TABLE om_int_"+orgid+" ADD CONSTRAINT unq_all_int_"+orgid+" UNIQUE (memid, attid, attvalue)";
					}
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					System.out.println("Got exception: create table om_int");
					System.out.println("Exception:"+ex.toString());
					OmsDbOthers.rollback(m_con);
					try {
						sqlText = "DROP TABLE om_int_"+orgid;
						m_stmt.executeUpdate(sqlText);
					} catch (SQLException ex1) {
						System.out.println("DB ERROR : drop table");
						m_stmt.close();
						m_stmt = m_con.createStatement();
						throw new OmsDbException(ex1.getMessage());
					}
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException(ex.getMessage());
				}

				try {
					// Strings are limited to 255 characters: VARCHAR on MSSQL, Sybase and MySQL,
					// VARCHAR2 for every other database type.
					if ( dbType == OmsObject.OMS_DB_MSSQL || dbType == OmsObject.OMS_DB_SYBASE ) {
						sqlText = "CREATE TABLE om_char_"+orgid+" (memid INTEGER NOT NULL, attid INTEGER NOT NULL, attvalue VARCHAR(255) NOT NULL)";
					} else {
						if ( dbType == OmsObject.OMS_DB_MYSQL ) {
							sqlText = "CREATE TABLE om_char_"+orgid+" (memid INTEGER NOT NULL, attid INTEGER NOT NULL, attvalue VARCHAR(255) NOT NULL)";
						} else {
							sqlText = "CREATE TABLE om_char_"+orgid+" (memid INTEGER NOT NULL, attid INTEGER NOT NULL, attvalue VARCHAR2(255) NOT NULL)";
						}
					}
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					System.out.println("Got exception: create table ["+sqlText+"]");
					System.out.println("Exception:"+ex.toString());
					OmsDbOthers.rollback(m_con);
					// Only om_int_ exists at this point, so only it is dropped; if that drop
					// fails, its error replaces the original one in the thrown exception.
					try {
						sqlText = "DROP TABLE om_int_"+orgid;
						m_stmt.executeUpdate(sqlText);
					} catch (SQLException ex1) {
						System.out.println("Got exception: In create : DB ERROR : drop table");
						m_stmt.close();
						m_stmt = m_con.createStatement();
						throw new OmsDbException(ex1.getMessage());
					}
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException(ex.getMessage());
				}

				try {
					sqlText = "CREATE INDEX i_om_char_"+orgid+"_memId ON om_char_"+orgid+" (memid)";
					m_stmt.executeUpdate(sqlText);
					sqlText = "CREATE INDEX i_om_char_"+orgid+"_attId ON om_char_"+orgid+" (attid)";
					m_stmt.executeUpdate(sqlText);
					if ( dbType == OmsObject.OMS_DB_MYSQL ) {
						sqlText = "ALTER TABLE om_char_"+orgid+" ADD UNIQUE (memid, attid, attvalue)";
					} else {
						sqlText = "ALTER TABLE om_char_"+orgid+" ADD CONSTRAINT unq_all_char_"+orgid+" UNIQUE (memid, attid, attvalue)";
					}
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					OmsDbOthers.rollback(m_con);
					System.out.println("Exception:"+ex.toString());
					// Both om_int_ and om_char_ exist now, so both are dropped in the order they
					// were created.
					try {
						sqlText = "DROP TABLE om_int_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_char_"+orgid;
						m_stmt.executeUpdate(sqlText);
					} catch (SQLException ex1) {
						System.out.println("Got exception: In create : DB ERROR : drop table");
						m_stmt.close();
						m_stmt = m_con.createStatement();
						throw new OmsDbException(ex1.getMessage());
					}
					throw new OmsDbException(ex.getMessage());
				}

				try {
					// FLOAT is used unchanged on every database type.
					sqlText = "CREATE TABLE om_float_"+orgid+" (memid INTEGER NOT NULL, attid INTEGER NOT NULL, attvalue FLOAT NOT NULL)";
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					OmsDbOthers.rollback(m_con);
					System.out.println("Got exception: create table ["+sqlText+"]");
					System.out.println("Exception:"+ex.toString());
					try {
						sqlText = "DROP TABLE om_int_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_char_"+orgid;
						m_stmt.executeUpdate(sqlText);
					} catch (SQLException ex1) {
						System.out.println("Got exception in create : DB ERROR : drop table");
						m_stmt.close();
						m_stmt = m_con.createStatement();
						throw new OmsDbException(ex1.getMessage());
					}
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException(ex.getMessage());
				}

				try {
					sqlText = "CREATE INDEX i_om_float_"+orgid+"_memId ON om_float_"+orgid+" (memid)";
					m_stmt.executeUpdate(sqlText);
					sqlText = "CREATE INDEX i_om_float_"+orgid+"_attId ON om_float_"+orgid+" (attid)";
					m_stmt.executeUpdate(sqlText);
					if ( dbType == OmsObject.OMS_DB_MYSQL ) {
						sqlText = "ALTER TABLE om_float_"+orgid+" ADD UNIQUE (memid, attid, attvalue)";
					} else {
						sqlText = "ALTER TABLE om_float_"+orgid+" ADD CONSTRAINT unq_all_float_"+orgid+" UNIQUE (memid, attid, attvalue)";
					}
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					OmsDbOthers.rollback(m_con);
					System.out.println("Exception:"+ex.toString());
					// An index or constraint failure on the float table drops all three tables
					// made so far before the original error is rethrown.
					try {
						sqlText = "DROP TABLE om_int_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_char_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_float_"+orgid;
						m_stmt.executeUpdate(sqlText);
					} catch (SQLException ex1) {
						m_stmt.close();
						m_stmt = m_con.createStatement();
						System.out.println("Got exception in create : DB ERROR : drop table");
						throw new OmsDbException(ex1.getMessage());
					}
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException(ex.getMessage());
				}

				try {
					// Binary values go into IMAGE on Sybase and MSSQL, LONGBLOB on MySQL and LONG
					// RAW on any other database type.
					if ( dbType == OmsObject.OMS_DB_SYBASE ) {
						sqlText = "CREATE TABLE om_raw_"+orgid+" (memid INTEGER NOT NULL, attid INTEGER NOT NULL, attvalue IMAGE NOT NULL)";
					} else if ( dbType == OmsObject.OMS_DB_MSSQL ) {
						sqlText = "CREATE TABLE om_raw_"+orgid+" (memid INTEGER NOT NULL, attid INTEGER NOT NULL, attvalue IMAGE NOT NULL)";
					} else if ( dbType == OmsObject.OMS_DB_MYSQL ) {
						sqlText = "CREATE TABLE om_raw_"+orgid+" (memid INTEGER NOT NULL, attid INTEGER NOT NULL, attvalue LONGBLOB NOT NULL)";
					} else {
						sqlText = "CREATE TABLE om_raw_"+orgid+" (memid INTEGER NOT NULL, attid INTEGER NOT NULL, attvalue LONG RAW NOT NULL)";
					}
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					OmsDbOthers.rollback(m_con);
					System.out.println("Got exception: create table ["+sqlText+"]");
					System.out.println("Exception:"+ex.toString());
					try {
						sqlText = "DROP TABLE om_int_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_char_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_float_"+orgid;
						m_stmt.executeUpdate(sqlText);
					} catch (SQLException ex1) {
						System.out.println("Got exception in create : DB ERROR : drop table");
						m_stmt.close();
						m_stmt = m_con.createStatement();
						throw new OmsDbException(ex1.getMessage());
					}
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException(ex.getMessage());
				}

				try {
					sqlText = "CREATE INDEX i_om_raw_"+orgid+"_memId ON om_raw_"+orgid+" (memid)";
					m_stmt.executeUpdate(sqlText);
					sqlText = "CREATE INDEX i_om_raw_"+orgid+"_attId ON om_raw_"+orgid+" (attid)";
					m_stmt.executeUpdate(sqlText);
					// Unlike the other four tables, the raw table is unique on (memid, attid)
					// only, so a member can hold at most one binary value per attribute.
					if ( dbType == OmsObject.OMS_DB_MYSQL ) {
						sqlText = "ALTER TABLE om_raw_"+orgid+" ADD UNIQUE (memid, attid)";
					} else {
						sqlText = "ALTER TABLE om_raw_"+orgid+" ADD CONSTRAINT unq_all_image_"+orgid+" UNIQUE (memid, attid)";
					}
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					OmsDbOthers.rollback(m_con);
					System.out.println("Exception:"+ex.toString());
					try {
						sqlText = "DROP TABLE om_int_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_float_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_char_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_raw_"+orgid;
						m_stmt.executeUpdate(sqlText);
					} catch (SQLException ex1) {
						m_stmt.close();
						m_stmt = m_con.createStatement();
						System.out.println("Got exception in create : DB ERROR : drop table");
						throw new OmsDbException(ex1.getMessage());
					}
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException(ex.getMessage());
				}

				try {
					// This first text is overwritten by every branch below before anything is
					// executed.
					sqlText = "CREATE TABLE om_date_"+orgid;
					// Dates use DATETIME on MSSQL, Sybase and MySQL and DATE on any other database
					// type.
					if ( dbType == OmsObject.OMS_DB_MSSQL || dbType == OmsObject.OMS_DB_SYBASE ) {
						sqlText = "CREATE TABLE om_date_"+orgid+" (memid INTEGER NOT NULL, attid INTEGER NOT NULL, attvalue DATETIME NOT NULL)";
					} else {
						if ( dbType == OmsObject.OMS_DB_MYSQL ) {
							sqlText = "CREATE TABLE om_date_"+orgid+" (memid INTEGER NOT NULL, attid INTEGER NOT NULL, attvalue DATETIME NOT NULL)";
						} else {
							sqlText = "CREATE TABLE om_date_"+orgid+" (memid INTEGER NOT NULL, attid INTEGER NOT NULL, attvalue DATE NOT NULL)";
						}
					}
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					OmsDbOthers.rollback(m_con);
					System.out.println("Got exception: create table ["+sqlText+"]");
					System.out.println("Exception:"+ex.toString());
					try {
						sqlText = "DROP TABLE om_int_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_char_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_float_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_raw_"+orgid;
						m_stmt.executeUpdate(sqlText);
					} catch (SQLException ex1) {
						System.out.println("Got exception in create : DB ERROR : drop table");
						m_stmt.close();
						m_stmt = m_con.createStatement();
						throw new OmsDbException(ex1.getMessage());
					}
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException(ex.getMessage());
				}

				try {
					sqlText = "CREATE INDEX i_om_date_"+orgid+"_memId ON om_date_"+orgid+" (memid)";
					m_stmt.executeUpdate(sqlText);
					sqlText = "CREATE INDEX i_om_date_"+orgid+"_attId ON om_date_"+orgid+" (attid)";
					m_stmt.executeUpdate(sqlText);
					if ( dbType == OmsObject.OMS_DB_MYSQL ) {
						sqlText = "ALTER TABLE om_date_"+orgid+" ADD UNIQUE (memid, attid, attvalue)";
					} else {
						sqlText = "ALTER TABLE om_date_"+orgid+" ADD CONSTRAINT unq_all_date_"+orgid+" UNIQUE (memid, attid, attvalue)";
					}
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					OmsDbOthers.rollback(m_con);
					System.out.println("Exception:"+ex.toString());
					// Last index step: all five tables are dropped before the original error is
					// rethrown.
					try {
						sqlText = "DROP TABLE om_int_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_float_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_char_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_raw_"+orgid;
						m_stmt.executeUpdate(sqlText);
						sqlText = "DROP TABLE om_date_"+orgid;
						m_stmt.executeUpdate(sqlText);
					} catch (SQLException ex1) {
						m_stmt.close();
						m_stmt = m_con.createStatement();
						System.out.println("Got exception in create date table: DB ERROR : drop table");
						throw new OmsDbException(ex1.getMessage());
					}
					throw new OmsDbException(ex.getMessage());
				} catch ( Exception e ) {
					// A non-SQL exception from the date index step is reported as OmsDbException
					// after resetting m_stmt; no tables are dropped on this path.
					m_stmt.close();
					m_stmt = m_con.createStatement();
					System.out.println("Got unexpected exception: "+e.getMessage());
					throw new OmsDbException(e.getMessage());
				}
			}

			try {
				// The om_orgname row is written only once all data tables are in place; its four
				// placeholders take id, name, type and description in that order.
				sqlText = "INSERT INTO om_orgname VALUES(?, ?, ?, ?)";
				executeUpdate(m_con, sqlText, new Object[] { new Integer(orgid), orgname, new Integer(orgtype), desc });
			} catch (SQLException ex1) {
				// A failed insert rolls back and drops all five tables before the insert error is
				// rethrown.
				System.out.println("Got exception: DB ERROR : ["+sqlText+"]");
				try {
					OmsDbOthers.rollback(m_con);
					sqlText = "DROP TABLE om_int_"+orgid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DROP TABLE om_float_"+orgid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DROP TABLE om_char_"+orgid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DROP TABLE om_raw_"+orgid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DROP TABLE om_date_"+orgid;
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					m_stmt.close();
					m_stmt = m_con.createStatement();
					System.out.println("Got exception: DB ERROR : drop tables");
					throw new OmsDbException(ex.getMessage());
				}
				throw new OmsDbException(ex1.getMessage());
			}

			try {
				// The commit makes the registration permanent; if it fails, the tables are dropped
				// as on the insert failure path.
				OmsDbOthers.commit(m_con);
			} catch (Exception ex1) {
				System.out.println("Got exception: DB ERROR : update om_orgname table");
				try {
					OmsDbOthers.rollback(m_con);
					sqlText = "DROP TABLE om_int_"+orgid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DROP TABLE om_float_"+orgid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DROP TABLE om_char_"+orgid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DROP TABLE om_raw_"+orgid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DROP TABLE om_date_"+orgid;
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					m_stmt.close();
					m_stmt = m_con.createStatement();
					System.out.println("Got exception: DB ERROR : drop tables");
					throw new OmsDbException(ex.getMessage());
				}
				throw new OmsDbException(ex1.getMessage());
			}

			m_stmt.close();
			m_stmt = m_con.createStatement();
			return(orgid);
		} catch (SQLException ex) {
			// Reached mainly when getNextId or a statement reset throws SQLException; it rolls
			// back, resets m_stmt and wraps the message.
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("DB ERROR : insert row");
			throw new OmsDbException(ex.getMessage());
		} catch (OmsDbException ex) {
			// An OmsDbException from the steps above has already been cleaned up; it is rethrown
			// unchanged after one more statement reset and rollback.
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			OmsDbOthers.rollback(m_con);
			throw ex;
		}
	}

	/**
	 * Creates an external relational organization and returns its id. It writes the om_orgname row
	 * and an om_extorg row holding data source, main table, key column, key type and password
	 * column, then creates the om_xint_, om_xchar_, om_xfloat_, om_xraw_ and om_xdate_ tables
	 * keyed by a string xkey, indexes each on xkey and attid with a unique (xkey, attid)
	 * constraint, and commits. Unlike create, it does not check orgType.
	 */
	public int createExt(String orgName, int orgType, OmsUser user, int dbType, String desc,
						 String mDataSrc, String mTable, String mCol, int mKeyType, String mPassCol) throws OmsDbException {
		int orgid;
		String sqlText = null;
		String dbString = null;
		String dbBin = null;
		String dbDate = null;

		if ( desc == null )
			desc = "";

		try {
			orgid = OmsDbOthers.getNextId(OmsDbOthers.OMS_DB_ORG_ID, m_con);

			System.out.println("Created External Organization: "+orgid);

			// Both registration rows are written before any DDL; if either insert fails, the
			// method rolls back and no table is attempted.
			try {
				sqlText = "INSERT INTO om_orgname VALUES(?, ?, ?, ?)";
				executeUpdate(m_con, sqlText, new Object[] { new Integer(orgid), orgName, new Integer(orgType), desc });
				sqlText = "INSERT INTO om_extorg VALUES(?, ?, ?, ?, ?, ?)";
				executeUpdate(m_con, sqlText, new Object[] { new Integer(orgid), mDataSrc, mTable, mCol,
					new Integer(mKeyType), mPassCol });
			} catch (SQLException ex1) {
				System.out.println("Got exception: DB ERROR : ["+sqlText+"]");
				try {
					OmsDbOthers.rollback(m_con);
				} catch ( Exception e ) {
					System.out.println("Unable to rollback insert into table om_orgname.");
					throw new OmsDbException(e.getMessage());
				}
				throw new OmsDbException(ex1.getMessage());
			}


			// Column types per dialect. The string type also serves as the xkey type, so external
			// keys are limited to 255 characters; on MySQL the binary column is TEXT here, where
			// create uses LONGBLOB.
			switch (dbType) {
				case OmsObject.OMS_DB_SYBASE:
				case OmsObject.OMS_DB_MSSQL:
											 dbString = "VARCHAR(255)";
											 dbBin = "IMAGE";
											 dbDate = "DATETIME";
											 break;
				case OmsObject.OMS_DB_MYSQL:
											 dbString = "VARCHAR(255)";
											 dbBin = "TEXT";
											 dbDate = "DATETIME";
											 break;
				default:
											 dbString = "VARCHAR2(255)";
											 dbBin = "LONG RAW";
											 dbDate = "DATE";
											 break;
			}

			String tableName = null;
			// Names of the tables created so far, in creation order; the error handler drops
			// exactly these.
			ArrayList created = new ArrayList();
			// Set once all five tables exist, so the log message can tell a table failure from an
			// index failure.
			boolean createIndex = false;

			try {
				// A fresh statement before the DDL means nothing from the inserts above is still
				// open on it.
				m_stmt.close();
				m_stmt = m_con.createStatement();
				tableName = "om_xint_"+orgid;
				String sql1 = "CREATE TABLE ";
				String sql2 = " (xkey "+dbString+" NOT NULL, attid INTEGER NOT NULL, attvalue INTEGER NOT NULL)";
				sqlText = sql1+tableName+sql2;
				m_stmt.executeUpdate(sqlText);
				created.add(tableName);

				tableName = "om_xchar_"+orgid;
				sql2 = " (xkey "+dbString+" NOT NULL, attid INTEGER NOT NULL, attvalue "+dbString+"NOT NULL)";
				sqlText = sql1+tableName+sql2;
				m_stmt.executeUpdate(sqlText);
				created.add(tableName);

				tableName = "om_xfloat_"+orgid;
				sql2 = " (xkey "+dbString+" NOT NULL, attid INTEGER NOT NULL, attvalue FLOAT NOT NULL)";
				sqlText = sql1+tableName+sql2;
				m_stmt.executeUpdate(sqlText);
				created.add(tableName);

				tableName = "om_xraw_"+orgid;
				sql2 = " (xkey "+dbString+"NOT NULL, attid INTEGER NOT NULL, attvalue "+dbBin+" NOT NULL)";
				sqlText = sql1+tableName+sql2;
				m_stmt.executeUpdate(sqlText);
				created.add(tableName);

				tableName = "om_xdate_"+orgid;
				sql2 = " (xkey "+dbString+" NOT NULL, attid INTEGER NOT NULL, attvalue "+dbDate+" NOT NULL)";
				sqlText = sql1+tableName+sql2;
				m_stmt.executeUpdate(sqlText);
				created.add(tableName);

				createIndex = true;

				// Index and constraint names derive from the table name, and the constraint name
				// drops the leading "om_": om_xint_42 gets i_om_xint_42_key, i_om_xint_42_attId
				// and unq_all_xint_42. The unique key (xkey, attid) allows one value per key and
				// attribute in every x table.
				for (int i=0; i<created.size(); i++) {
					tableName = (String)created.get(i);
					sqlText = "CREATE INDEX i_"+tableName+"_key ON "+tableName+" (xkey)";
					m_stmt.executeUpdate(sqlText);
					sqlText = "CREATE INDEX i_"+tableName+"_attId ON "+tableName+" (attid)";
					m_stmt.executeUpdate(sqlText);
					if ( dbType == OmsObject.OMS_DB_MYSQL )
						sqlText = "ALTER TABLE "+tableName+" ADD UNIQUE (xkey, attid)";
					else
						sqlText = "ALTER TABLE "+tableName+" ADD CONSTRAINT unq_all_"+tableName.substring(3)+" UNIQUE (xkey, attid)";
					m_stmt.executeUpdate(sqlText);
				}
			} catch (SQLException se) {
				try {
					if ( m_con.getAutoCommit() )
						OmsDbOthers.rollback(m_con);
					else {
						m_stmt.executeUpdate("DELETE FROM om_orgname WHERE orgid="+orgid);
					}
				} catch ( Exception e ) {
					System.out.println("Unable to rollback insert into table om_orgname.");
			        throw new OmsDbException(e.getMessage());
				}
				if ( ! createIndex ) {
					System.out.println("Exception occurred creating table "+tableName+".");
					System.out.println("Msg: "+se.getMessage());
				} else {
					System.out.println("Exception occurred creating indexes for table "+tableName+".");
					System.out.println("Msg: "+se.getMessage());
				}

				String lastMsg = "";

				// Drops the created tables in order and stops at the first failed DROP, keeping
				// its message. removeAll runs only when every drop succeeded, so after a failure
				// created still holds every name, and all of them are appended to the error text.
				try {
					int size = created.size();
					ArrayList dropTables = new ArrayList(size);
					for (int i=0; i<size; i++) {
						String dTable = (String)created.get(i);
						m_stmt.executeUpdate("DROP TABLE "+dTable);
						dropTables.add(dTable);
					}
					created.removeAll(dropTables);
				} catch ( SQLException se2 ) {
					lastMsg = se2.getMessage();
				}

				// A non-empty list means a drop failed; that case throws "Unable to drop data
				// tables" instead of the original creation error.
				if ( created.size() > 0 ) {
					m_stmt.close();
					m_stmt = m_con.createStatement();
					for (int z=0; z<created.size(); z++) {
						lastMsg += created.get(z) + " ";
					}
					throw new OmsDbException("Unable to drop data tables: "+lastMsg);
				} else {
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException(se.getMessage());
				}
			}


			try {
				OmsDbOthers.commit(m_con);
			} catch ( Exception ex1 ) {
				System.out.println("Got exception: DB ERROR : update om_orgname table");
				try {
					OmsDbOthers.rollback(m_con);
					sqlText = "DROP TABLE om_int_"+orgid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DROP TABLE om_float_"+orgid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DROP TABLE om_char_"+orgid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DROP TABLE om_raw_"+orgid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DROP TABLE om_date_"+orgid;
					m_stmt.executeUpdate(sqlText);
				} catch (SQLException ex) {
					m_stmt.close();
					m_stmt = m_con.createStatement();
					System.out.println("Got exception: DB ERROR : drop tables");
					throw new OmsDbException(ex.getMessage());
				}
				throw new OmsDbException(ex1.getMessage());
			}

			OmsDbOthers.commit(m_con);

			m_stmt.close();
			m_stmt = m_con.createStatement();
			return(orgid);
		} catch (SQLException ex) {
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("DB ERROR : insert row");
			throw new OmsDbException(ex.getMessage());
		} catch (OmsDbException ex) {
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			OmsDbOthers.rollback(m_con);
			throw ex;
		}
	}

	/**
	 * Records or replaces the single om_extatt row that points a native organization's external
	 * attributes at a data source, main table, key column and key type, then commits and returns
	 * orgid unchanged. Any existing row is deleted first, so calls through this method leave one
	 * row per organization.
	 */
	public int allowExtAttribute(int orgid, String mDataSrc, String mTable, String mCol, int mKeyType) throws OmsDbException {
		String sqlText = null;
		ResultSet rs = null;

		try {
			sqlText = "SELECT orgid FROM om_extatt WHERE orgid="+orgid;
			rs = m_stmt.executeQuery(sqlText);
			if ( rs.next() ) {
				sqlText = "DELETE FROM om_extatt WHERE orgid="+orgid;
				m_stmt.executeUpdate(sqlText);
			}

			sqlText = "INSERT INTO om_extatt VALUES(?, ?, ?, ?, ?)";
			executeUpdate(m_con, sqlText, new Object[] { new Integer(orgid), mDataSrc, mTable, mCol, new Integer(mKeyType) });
			OmsDbOthers.commit(m_con);
			m_stmt.close();
			m_stmt = m_con.createStatement();
			return(orgid);
		} catch (SQLException ex1) {
			// On failure it rolls back; if the rollback itself fails, that error is thrown instead
			// of the original one.
			System.out.println("Got exception: DB ERROR : ["+sqlText+"]");
			try {
				OmsDbOthers.rollback(m_con);
			} catch ( Exception e ) {
				System.out.println("Unable to rollback changes to om_extatt.");
				try {
					m_stmt.close();
					m_stmt = m_con.createStatement();
				} catch (SQLException exx) {
					throw new OmsDbException(exx.getMessage());
				}
				throw new OmsDbException(e.getMessage());
			}
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			throw new OmsDbException(ex1.getMessage());
		}
	}

	/**
	 * Replaces the join chain that leads from an organization's main external table to
	 * attributeTable. defList holds "table:column" strings read in pairs, and each pair becomes an
	 * om_exttablink row with seq 1, 2 and so on. Example: [emp:id, dept:empid, dept:locid, loc:id]
	 * stores (1, emp, id, dept, empid) and (2, dept, locid, loc, id). An odd last entry adds no
	 * row. Returns true after the commit.
	 */
	public boolean defineTabLinks(int orgId, int orgtype, String attributeTable, OmsObList defList) throws OmsDbException {
		String sqlText = null;
		ResultSet rs = null;
		String mainTable = null;

		try {
			// Native organizations keep their main table in om_extatt.attmtable and relational
			// ones in om_extorg.mtable; any other type is refused.
			switch (orgtype) {
				case OmsObject.OMS_NATIVE_USER_ORG:
				case OmsObject.OMS_NATIVE_NONUSER_ORG:
					sqlText = "SELECT attmtable FROM om_extatt WHERE orgid="+orgId;
					break;
				case OmsObject.OMS_NON_NATIVE_REL_USER_ORG:
				case OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG:
					sqlText = "SELECT mtable FROM om_extorg WHERE orgid="+orgId;
					break;
				default:
					throw new OmsDbException("Unsupport organization type: "+orgtype);
			}

			rs = m_stmt.executeQuery(sqlText);
			if ( !rs.next() )
				throw new OmsDbException("No external main table defined for this organization.");

			mainTable = rs.getString(1);

			// The chain must start at the main table: the text before the first ":" of the first
			// entry has to equal it. A first entry without ":" makes substring throw
			// StringIndexOutOfBoundsException, which neither catch below handles.
			String tab = (String)defList.get(0);
			tab = tab.substring(0, tab.indexOf(":"));

			if ( !mainTable.equals(tab) )
				throw new OmsDbException("The main table for this organization doesn't match the first entry in the table definition list.");

			int seq = 0;
			String tableA = null;
			String columnA = null;
			String tableB = null;
			String columnB = null;
			// Existing links for this attribute table are deleted before the new ones are
			// inserted, so each call fully replaces the chain.
			sqlText = "DELETE FROM om_exttablink WHERE orgid="+orgId+" AND attribtable=?";
			executeUpdate(m_con, sqlText, new Object[] { attributeTable });

			// entries come in pairs: even index is side A, odd index is side B of a link
			for (int i=0; i<defList.size(); i++) {
				String linkData = (String)defList.get(i);
				int pos = linkData.indexOf(":");
				// Entries without ":" are refused; "dept:" is accepted with an empty column name.
				if ( pos < 0 || pos >= linkData.length() ) {
					throw new OmsDbException("Invalid definition format.");
				}
				if ( i%2 == 0 ) {
					tableA = linkData.substring(0, pos);
					columnA = linkData.substring(pos+1);
				} else {
					tableB = linkData.substring(0, pos);
					columnB = linkData.substring(pos+1);
					sqlText = "INSERT INTO om_exttablink VALUES(?, ?, ?, ?, ?, ?, ?)";
					executeUpdate(m_con, sqlText, new Object[] { new Integer(orgId), attributeTable, new Integer(++seq),
							  tableA, columnA, tableB, columnB });
				}
			}

			OmsDbOthers.commit(m_con);
			m_stmt.close();
			m_stmt = m_con.createStatement();
			return true;
		} catch (SQLException ex) {
			try {
				if ( m_con.getAutoCommit() )
					OmsDbOthers.rollback(m_con);
				else {
					sqlText = "DELETE FROM om_exttablink WHERE orgid="+orgId+" AND attribtable=?";
					executeUpdate(m_con, sqlText, new Object[] { attributeTable });
				}

				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("DB ERROR : define table links");
			throw new OmsDbException(ex.getMessage());
		} catch (OmsDbException ex) {
			try {
				if ( m_con.getAutoCommit() )
					OmsDbOthers.rollback(m_con);
				else {
					sqlText = "DELETE FROM om_exttablink WHERE orgid="+orgId+" AND attribtable=?";
					executeUpdate(m_con, sqlText, new Object[] { attributeTable });
				}

				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			throw ex;
		}
	}

	/**
	 * Deletes an organization: its om_orgname, om_orgmember and om_relscope rows, its om_security
	 * rows as holder or as secured object, its external definitions according to orgtype, and its
	 * om_orgattrib rows, then commits. The data tables are dropped only afterwards, so a failed
	 * DROP leaves the rows already deleted. Relational types use the x-prefixed table names
	 * through ext.
	 */
	public void delete(int orgid, int orgtype) throws OmsDbException {
		String ext = "";

		try {
			String sqlText = "DELETE FROM om_orgname WHERE orgid  = "+orgid;

			m_stmt.executeUpdate(sqlText);

			sqlText = "DELETE FROM om_orgmember WHERE orgid  = "+orgid;
			m_stmt.executeUpdate(sqlText);

			sqlText = "DELETE FROM om_relscope WHERE orgid  = "+orgid;
			m_stmt.executeUpdate(sqlText);

			sqlText = "DELETE FROM om_security WHERE orgid  = "+orgid+" OR object_orgid = "+orgid;
			m_stmt.executeUpdate(sqlText);

			// Relational organizations also lose their om_extorg row, their table links and the
			// om_extdef rows named by their attributes.
			if ( orgtype == OmsObject.OMS_NON_NATIVE_REL_USER_ORG || orgtype == OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG ) {

				ext = "x";

				sqlText = "DELETE FROM om_extorg WHERE orgid = "+orgid;
				m_stmt.executeUpdate(sqlText);

				sqlText = "DELETE FROM om_exttablink WHERE orgid = "+orgid;
				m_stmt.executeUpdate(sqlText);

				// On MySQL the extern names are read on a statement of their own, so that result
				// set survives while m_stmt is recreated for each delete; other databases do the
				// same with one IN subquery. Both read om_orgattrib, which is why its rows are
				// deleted last.
				switch (m_dbType) {
					case OmsObject.OMS_DB_MYSQL :
						sqlText = "SELECT externname FROM om_orgattrib WHERE orgid="+orgid;
						ResultSet rs = m_con.createStatement().executeQuery(sqlText);
						while(rs.next()) {
							m_stmt.close();
							m_stmt = m_con.createStatement();
							sqlText = "DELETE FROM om_extdef WHERE externname = '"+rs.getString(1)+"'";
							m_stmt.executeUpdate(sqlText);
						}
						rs.getStatement().close();
						break;
					default :
						sqlText = "DELETE FROM om_extdef WHERE externname IN (SELECT externname FROM om_orgattrib WHERE orgid="+orgid+")";
						m_stmt.executeUpdate(sqlText);
				}

			} else if ( orgtype == OmsObject.OMS_NATIVE_USER_ORG || orgtype == OmsObject.OMS_NATIVE_NONUSER_ORG ) {

				// A native organization has om_extatt and link rows to remove only when at least
				// one of its attributes is OMS_EXTERN_REL.
				sqlText = "SELECT extern FROM om_orgattrib WHERE orgid="+orgid+" AND extern="+OmsObject.OMS_EXTERN_REL;
				ResultSet rs = m_stmt.executeQuery(sqlText);
				if ( rs.next() ) {
					sqlText = "DELETE FROM om_extatt WHERE orgid = "+orgid;
					m_stmt.executeUpdate(sqlText);

					sqlText = "DELETE FROM om_exttablink WHERE orgid = "+orgid;
					m_stmt.executeUpdate(sqlText);
				}
			}

			sqlText = "DELETE FROM om_orgattrib WHERE orgid  = "+orgid;
			m_stmt.executeUpdate(sqlText);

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
			System.out.println("DB ERROR : delete row");
			throw new OmsDbException(ex.getMessage());
		}

		// Only types up to OMS_NATIVE_NONUSER_ORG and the two relational types drop tables. The
		// order is int, float, char, raw, date, and the first failure stops the rest.
		if ( orgtype <= OmsObject.OMS_NATIVE_NONUSER_ORG || orgtype == OmsObject.OMS_NON_NATIVE_REL_USER_ORG || orgtype == OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG ) {

			try {
				String sqlText = "DROP TABLE om_"+ext+"int_"+orgid;
				m_stmt.executeUpdate(sqlText);
				sqlText = "DROP TABLE om_"+ext+"float_"+orgid;
				m_stmt.executeUpdate(sqlText);
				sqlText = "DROP TABLE om_"+ext+"char_"+orgid;
				m_stmt.executeUpdate(sqlText);
				sqlText = "DROP TABLE om_"+ext+"raw_"+orgid;
				m_stmt.executeUpdate(sqlText);
				sqlText = "DROP TABLE om_"+ext+"date_"+orgid;
				m_stmt.executeUpdate(sqlText);
			} catch (SQLException ex) {
				try {
					m_stmt.close();
					m_stmt = m_con.createStatement();
				} catch (SQLException exx) {
					throw new OmsDbException(exx.getMessage());
				}
				System.out.println("DB ERROR : drop table");
				throw new OmsDbException(ex.getMessage());
			}
		}

		// Final reset; if it fails, it is tried once more before giving up.
		try {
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
	 * Loads an organization by name into a new OmsOrganization and fills the caller's lists as a
	 * side effect. tablinkList gets the distinct attribute table names that have link definitions,
	 * sorted, and attList gets one OmsAttribDef per attribute through getAttDefList. Both lists
	 * are appended to, not cleared. An unknown name throws OmsDbException with the NO_ORG message.
	 */
	public OmsOrganization getOrgByName(String orgname, OmsObList attList, OmsObList tablinkList) throws OmsDbException {
		OmsOrganization org = new OmsOrganization();

		try {
			String sqlText = "SELECT orgid, orgtype, description FROM om_orgname WHERE orgname = ?";
			OmsDbOthers.debug(1, "OmsDbOrg.getOrgByName()  "+sqlText);

			PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { orgname });
			ResultSet rs = pStmt.executeQuery();
			if (rs.next()) {
				int orgid = rs.getInt(1);
				int orgtype = rs.getInt(2);
				String desc = rs.getString(3);
				rs.close();
				pStmt.close();
				org.setId(orgid);
				org.setName(orgname);
				org.setType(orgtype);
				org.setDescription(desc);

				// Types above OMS_NATIVE_NONUSER_ORG read source, key table, key column, key type
				// and password column from om_extorg; native types read the first four from
				// om_extatt. With no such row, those fields stay unset.
				if (orgtype>OmsObject.OMS_NATIVE_NONUSER_ORG) {
					rs.close();
					m_stmt.close();
					m_stmt = m_con.createStatement();
					sqlText = "SELECT mdatasrc, mtable, mkeycol, mkeytype, mpasscol FROM om_extorg WHERE orgid = "+orgid;
					OmsDbOthers.debug(1, "OmsDbOrg.getOrgByName() Ext portion  "+sqlText);
					rs = m_stmt.executeQuery(sqlText);
					if ( rs.next() ) {
						org.setDataSrc(rs.getString(1));
						org.setKeyTable(rs.getString(2));
						org.setKeyColumn(rs.getString(3));
						org.setKeyType(rs.getInt(4));
						org.setPassColName(rs.getString(5));
					}
				} else {
					rs.close();
					m_stmt.close();
					m_stmt = m_con.createStatement();
					sqlText = "SELECT datasrc, attmtable, attmkeycol, mkeytype FROM om_extatt WHERE orgid = "+orgid;
					OmsDbOthers.debug(1, "OmsDbOrg.getOrgByName() Ext portion  "+sqlText);
					rs = m_stmt.executeQuery(sqlText);
					if ( rs.next() ) {
						org.setDataSrc(rs.getString(1));
						org.setKeyTable(rs.getString(2));
						org.setKeyColumn(rs.getString(3));
						org.setKeyType(rs.getInt(4));
					}
				}
				rs.close();

				m_stmt.close();
				m_stmt = m_con.createStatement();

				sqlText = "SELECT DISTINCT attribtable FROM om_exttablink WHERE orgid="+orgid+" ORDER BY attribtable";
				rs = m_stmt.executeQuery(sqlText);
				while ( rs.next() ) {
					tablinkList.addElement(rs.getString(1));
				}
				rs.close();

				// getAttDefList appends to the same list object it is given and also commits on
				// m_con.
				attList = getAttDefList(m_con, m_stmt, attList, orgid);

				m_stmt.close();
				m_stmt = m_con.createStatement();

				return org;
			} else {
				pStmt.close();
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException("Organization "+orgname+NO_ORG);
			}
		} catch (SQLException ex) {
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("DB ERROR : getOrgByName");
			throw new OmsDbException(ex.getMessage());
		}
	}

	/**
	 * Sets the description by id. It does not commit, so the change becomes permanent only through
	 * auto-commit or a later commit on m_con. An unknown id updates nothing and raises no error.
	 */
	public void updateDesc(int orgid, String desc) throws OmsDbException {
		try {
			String sqlText = "UPDATE om_orgname set description = ? where orgid = ?";

			System.out.println("updateDesc sqltext:"+sqlText);

			OmsDbOthers.debug(1, "OmsDbOrg.updateDesc()  "+sqlText);

			executeUpdate(m_con, sqlText, new Object[] { desc, new Integer(orgid) });

			m_stmt.close();
			m_stmt = m_con.createStatement();
		} catch(SQLException ex) {
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch(SQLException exx) {
				System.out.println("exx: "+exx.toString());
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("DB ERROR : updateDesc");
			System.out.println("ex: "+ex.toString());
			throw new OmsDbException(ex.getMessage());
		}
	}

	/**
	 * Attaches an existing attribute definition to an organization by inserting its om_orgattrib
	 * row (orgid, attid, extern, extern name, required flag as 1 or 0, extern column name) and
	 * committing. The organization and the attribute name must both exist, otherwise
	 * OmsDbException is thrown. External relational attributes must go through addExtAttribute.
	 */
	public void addAttribute(String attname, int orgid, int extern, String extnName, boolean bRequire,
							 String extnColName) throws OmsDbException {
		int attid;

		if ( extern == OmsObject.OMS_EXTERN_REL )
			throw new OmsDbException("Please use addExtAttribute() for adding external relational attributes.");

		try {
			String sqlText = "SELECT orgid FROM om_orgname WHERE orgid = "+orgid;
			ResultSet rs = m_stmt.executeQuery(sqlText);


			if ( !rs.next() ) {
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException("Organization"+NO_ORG);
			}

            rs.close();

			sqlText = "SELECT attid FROM om_attribdef WHERE attname = ?";
			PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { attname });
			rs = pStmt.executeQuery();

            if ( !rs.next() ) {
                pStmt.close();
                m_stmt.close();
                m_stmt = m_con.createStatement();
                throw new OmsDbException(NO_ATT);
            }

           	attid = rs.getInt(1);

            rs.close();
            pStmt.close();

			int require = bRequire ? 1 : 0;

			// With no extern name, both the extern name and the extern column are stored as SQL
			// null, and extnColName is not used.
			if ( extnName==null || extnName.length()==0 ) {
				sqlText = "INSERT INTO om_orgattrib VALUES("+orgid+", "+attid+", "+extern+", null, "+require+", null)";
				m_stmt.executeUpdate(sqlText);
			} else {
				sqlText = "INSERT INTO om_orgattrib VALUES(?, ?, ?, ?, ?, ?)";
				executeUpdate(m_con, sqlText, new Object[] { new Integer(orgid), new Integer(attid), new Integer(extern),
					extnName, new Integer(require), extnColName });
			}

			OmsDbOthers.commit(m_con);

			m_stmt.close();
			m_stmt = m_con.createStatement();
		} catch (SQLException ex) {
			System.out.println("DB ERROR : addAttribtoOrg");
			try {
				OmsDbOthers.rollback(m_con);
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
	 * Adds an external relational attribute. dTable must be the organization's main external table
	 * or a table that defineTabLinks has linked to it. A fresh id from the OMS_DB_EXT_ATT_ID
	 * sequence, as a decimal string, becomes the extern name that ties the om_orgattrib row to an
	 * om_extdef row holding source, table and column; for example, id 17 is stored as "17" in
	 * both. Commits on success.
	 */
	public void addExtAttribute(String attname, int orgid, int orgtype, boolean required,
								String dSource, String dTable, String dColumn) throws OmsDbException {
		int attid = -1;
		String sqlText = null;
		String mainTableName = null;
		String externName = null;

		try {
			// The main table is found as in defineTabLinks, but OMS_NON_NATIVE_NNSY_NONUSER_ORG is
			// also read from om_extorg here.
			switch (orgtype) {
				case OmsObject.OMS_NATIVE_USER_ORG:
				case OmsObject.OMS_NATIVE_NONUSER_ORG:
					sqlText = "SELECT attmtable FROM om_extatt WHERE orgid="+orgid;
					break;
				case OmsObject.OMS_NON_NATIVE_REL_USER_ORG:
				case OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG:
            	case OmsObject.OMS_NON_NATIVE_NNSY_NONUSER_ORG:
					sqlText = "SELECT mtable FROM om_extorg WHERE orgid="+orgid;
					break;
				default:
					throw new OmsDbException("Unsupport organization type: "+orgtype);
			}

			ResultSet rs = m_stmt.executeQuery(sqlText);

			if ( !rs.next() ) {
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException("Missing external main table definition for "+orgid+".");
			} else {
				mainTableName = rs.getString(1);
			}

			rs.close();

			// Only a table other than the main one needs a link definition for this organization.
			if ( !mainTableName.equals(dTable) ) {
				sqlText = "SELECT attribtable FROM om_exttablink WHERE orgid = "+orgid+" AND attribtable=?";
				PreparedStatement linkStmt = prepare(m_con, sqlText, new Object[] { dTable });
				rs = linkStmt.executeQuery();
				boolean linkFound = rs.next();
				linkStmt.close();
				if ( !linkFound ) {
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException("No table link definition for external table "+dTable+" exist.");
				}
				rs.close();
			}


			sqlText = "SELECT attid FROM om_attribdef WHERE attname = ?";
			PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { attname });
			rs = pStmt.executeQuery();

            if ( !rs.next() ) {
                pStmt.close();
                m_stmt.close();
                m_stmt = m_con.createStatement();
                throw new OmsDbException(NO_ATT);
            }

            attid = rs.getInt(1);

            rs.close();
            pStmt.close();

            int externId = OmsDbOthers.getNextId(OmsDbOthers.OMS_DB_EXT_ATT_ID, m_con);
			int require = required ? 1 : 0;
			int extern = OmsObject.OMS_EXTERN_REL;
			externName = String.valueOf(externId);
			// The extern column name is stored as an empty string; the column itself is kept in
			// om_extdef.
			String externColName = "";

			sqlText = "INSERT INTO om_orgattrib VALUES(?, ?, ?, ?, ?, ?)";
			executeUpdate(m_con, sqlText, new Object[] { new Integer(orgid), new Integer(attid), new Integer(extern),
				externName, new Integer(require), externColName });

			sqlText = "INSERT INTO om_extdef VALUES(?, ?, ?, ?)";
			executeUpdate(m_con, sqlText, new Object[] { externName, dSource, dTable, dColumn });

			OmsDbOthers.commit(m_con);

			m_stmt.close();
			m_stmt = m_con.createStatement();
		} catch (SQLException ex) {
			System.out.println("DB ERROR : addExtAttribute");
			try {
				if ( m_con.getAutoCommit() )
					OmsDbOthers.rollback(m_con);
				else {
					sqlText = "DELETE om_orgattrib WHERE orgid="+orgid+" AND attid="+attid;
					m_stmt.executeUpdate(sqlText);
					sqlText = "DELETE om_extdef WHERE externname="+externName;
					m_stmt.executeUpdate(sqlText);
				}

				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				try {
					m_stmt.close();
					m_stmt = m_con.createStatement();
				} catch (SQLException e) {

				}
				System.out.println("Unable to fully rollback adding external attribute "+attid);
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
	 * Removes an attribute from an organization. It deletes the attribute's stored values from the
	 * five data tables (native or x-prefixed, chosen by orgtype), its link and om_extdef rows when
	 * it is external relational, and its om_orgattrib row, then commits. Other organization types
	 * skip the value deletes. An unknown attribute name throws NO_ATT.
	 */
	public void dropAttribute(String attname, int orgid, int orgtype) throws OmsDbException {
		try {
			String sqlText = "SELECT attid, datatype FROM om_attribdef WHERE attname = ?";

			PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { attname });
			ResultSet rs = pStmt.executeQuery();
			if ( !rs.next() ) {
				pStmt.close();
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException(NO_ATT);
			}

           	int attid = rs.getInt(1);

            rs.close();
            pStmt.close();

			if ( orgtype <= OmsObject.OMS_NATIVE_NONUSER_ORG ) {

				sqlText = "DELETE FROM om_int_"+orgid+" WHERE attid  = "+attid;
				m_stmt.executeUpdate(sqlText);

				sqlText = "DELETE FROM om_float_"+orgid+" WHERE attid  = "+attid;
				m_stmt.executeUpdate(sqlText);

				sqlText = "DELETE FROM om_char_"+orgid+" WHERE attid  = "+attid;
				m_stmt.executeUpdate(sqlText);

				sqlText = "DELETE FROM om_raw_"+orgid+" WHERE attid  = "+attid;
				m_stmt.executeUpdate(sqlText);

				sqlText = "DELETE FROM om_date_"+orgid+" WHERE attid  = "+attid;
				m_stmt.executeUpdate(sqlText);

			} else if ( orgtype == OmsObject.OMS_NON_NATIVE_REL_USER_ORG || orgtype == OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG ) {

				sqlText = "DELETE FROM om_xint_"+orgid+" WHERE attid  = "+attid;
				m_stmt.executeUpdate(sqlText);

				sqlText = "DELETE FROM om_xfloat_"+orgid+" WHERE attid  = "+attid;
				m_stmt.executeUpdate(sqlText);

				sqlText = "DELETE FROM om_xchar_"+orgid+" WHERE attid  = "+attid;
				m_stmt.executeUpdate(sqlText);

				sqlText = "DELETE FROM om_xraw_"+orgid+" WHERE attid  = "+attid;
				m_stmt.executeUpdate(sqlText);

				sqlText = "DELETE FROM om_xdate_"+orgid+" WHERE attid  = "+attid;
				m_stmt.executeUpdate(sqlText);
			}

			String externName = null;

			// The om_orgattrib row is read before it is deleted, because its extern type and name
			// decide which external rows to remove.
			sqlText = "SELECT extern, externname from om_orgattrib WHERE attid="+attid+" AND orgid="+orgid;
			rs = m_stmt.executeQuery(sqlText);

			if ( rs.next() ) {
				int externtype = rs.getInt(1);
				externName= rs.getString(2);

				if ( externtype == OmsObject.OMS_EXTERN_REL ) {
					// On MySQL the om_extdef table names are read first and each matching link is
					// deleted one by one; other databases use a single IN subquery.
					switch (m_dbType) {
						case OmsObject.OMS_DB_MYSQL :
									 sqlText = "SELECT tabname FROM om_extdef WHERE externname=?";
									 m_stmt.close();
									 m_stmt = m_con.createStatement();
									 PreparedStatement tabStmt = prepare(m_con, sqlText, new Object[] { externName });
									 ResultSet rs1 = tabStmt.executeQuery();
									 // separate statement so rs1 stays open while deleting
									 PreparedStatement delStmt = m_con.prepareStatement("DELETE FROM om_exttablink WHERE attribtable = ?");
									 while (rs1.next()) {
										 delStmt.setString(1, rs1.getString(1));
										 delStmt.executeUpdate();
									 }
									 delStmt.close();
									 rs1.close();
									 tabStmt.close();
								     break;
						default:
									 m_stmt.close();
							         m_stmt = m_con.createStatement();
									 sqlText = "DELETE FROM om_exttablink WHERE attribtable IN (SELECT tabname FROM om_extdef "+
				 					  				 "WHERE externname=?)";
									 executeUpdate(m_con, sqlText, new Object[] { externName });
								     break;
					}

					// om_extdef is cleared after the link delete because that delete finds its
					// tables through this row.
					sqlText = "DELETE FROM om_extdef WHERE externname=?";
					m_stmt.close();
					m_stmt = m_con.createStatement();
					executeUpdate(m_con, sqlText, new Object[] { externName });
				}
			}

			sqlText = "DELETE FROM om_orgattrib WHERE attid  = "+attid+" AND orgid = "+orgid;
			m_stmt.executeUpdate(sqlText);

			OmsDbOthers.commit(m_con);
			m_stmt.close();
			m_stmt = m_con.createStatement();

		} catch (SQLException ex) {
			System.out.println("DB ERROR : dropAttribtoOrg");
			try {
				OmsDbOthers.rollback(m_con);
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
	 * Returns the member name of the organization's owner: the first matching om_security row
	 * gives the memid, and om_orgmember gives the name. No owner row throws NO_OWNER; an owner id
	 * without a member row throws "no data found".
	 */
	public String getOwner(int orgid) throws OmsDbException {
		try {
			String sqlText = "select memid from om_security where object_type = 1  and owner = 'Y' and object_orgid = "+orgid;
			ResultSet rs = m_stmt.executeQuery(sqlText);

			if ( !rs.next() ) {
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException(NO_OWNER);
			}

			int memid = rs.getInt(1);
			rs.close();
			sqlText = "SELECT memname FROM om_orgmember WHERE memid = "+memid;
			rs = m_stmt.executeQuery(sqlText);

			if ( !rs.next() ) {
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException("no data found");
			}

			String memname = rs.getString(1);
			rs.close();

			m_stmt.close();
			m_stmt = m_con.createStatement();

			return memname;
		} catch (SQLException ex) {
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("DB ERROR : getOwner");
			throw new OmsDbException(ex.getMessage());
		}
	}

	/**
	 * Makes member memid of organization memOrgId the owner of orgid. The owner's organization
	 * must exist and be OMS_NATIVE_USER_ORG. If orgid already has owner rows, every one of them is
	 * moved to the new organization and member; otherwise two om_security rows are inserted that
	 * differ in their fourth value (0 and 1) and in one flag. Commits.
	 */
	public void setOwner(int memid, int memOrgId, int orgid) throws OmsDbException {
		String sqlText = null;

		try {
			sqlText = "SELECT orgtype FROM om_orgname WHERE orgid = "+memOrgId;
			ResultSet rs1 = m_stmt.executeQuery(sqlText);

			if ( !rs1.next() ) {
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException("no data found");
			}

			int orgtype = rs1.getInt(1);
			if ( orgtype != OmsObject.OMS_NATIVE_USER_ORG ) {
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException("No OMS_NATIVE_USER_ORG");
			}

			sqlText = "SELECT memid FROM om_security WHERE object_orgid = "+orgid+" AND owner = 'Y'";
			// Executing this query on m_stmt closes rs1 under JDBC rules; orgtype has already been
			// read from it, and the later rs1.close() is a no-op.
			ResultSet rs2 = m_stmt.executeQuery(sqlText);

			if ( rs2.next() ) {
				sqlText = "UPDATE om_security SET orgid = "+memOrgId+", memid = "+memid+
						  " WHERE object_orgid = "+orgid+" AND owner = 'Y'";
				m_stmt.executeUpdate(sqlText);
			} else {
				sqlText = "INSERT INTO om_security VALUES("+memOrgId+","+memid+",0,0,"+
						  orgid+",'Y','Y','Y','Y','N','Y')";
				m_stmt.executeUpdate(sqlText);
				sqlText = "INSERT INTO om_security VALUES("+memOrgId+","+memid+",0,1,"+
						  orgid+",'Y','Y','N','Y','N','Y')";
				m_stmt.executeUpdate(sqlText);
			}

			rs2.close();

			OmsDbOthers.commit(m_con);
			m_stmt.close();
			m_stmt = m_con.createStatement();

			rs1.close();
			m_stmt.close();
			m_stmt = m_con.createStatement();

		} catch (SQLException ex) {
			System.out.println("DB ERROR : setOwner");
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
	 * Returns up to max members of an organization as OmsObjects ordered by name, paging from a
	 * start point. memid 0 with an empty name starts at the low end; memid 0 with a name looks
	 * that name up and returns an empty list if it is absent. A non-negative memid pages
	 * om_orgmember by memname; a negative memid pages the external key column through m_relcon and
	 * gives each entry id -1. forward and inclusive choose the comparison >=, >, <= or <.
	 */
	public OmsObList getMemNames(int orgid, int memid, String memname, int max, boolean inclusive,
								 boolean forward) throws OmsDbException {
		OmsObList memNameList = new OmsObList(OmsObject.OMS_OBJECT_LST);

        try {
			if ( memid==0 && memname.length()==0 ) {
				memid = 1;
			} else if( memid==0 && memname.length()!=0 ) {
				String sqlText = "SELECT memid FROM om_orgmember WHERE orgid="+orgid+" AND memname =?";
				PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { memname });
				ResultSet rs = pStmt.executeQuery();

				if ( rs.next() ) {
					memid = rs.getInt(1);
                    rs.close();
                    pStmt.close();
				} else {
					pStmt.close();
					return memNameList;
				}
			}

			String sign = null;
			if ( forward )
				if ( inclusive )
					sign = ">=";
				else
					sign = ">";
			else
				if ( inclusive )
					sign = "<=";
				else
					sign = "<";

			if ( memid >= 0 ) {
				// The comparison is on names, so memid only selects this path; an empty name
				// becomes a single space as the start value.
				if ( memname.length() <= 0 )
                    memname = " ";

				String sqlText;
				ResultSet rs;

				if ( forward )
					sqlText = "SELECT memid, memname FROM om_orgmember WHERE orgid = "+orgid+
					  " AND memname "+sign+" ? ORDER BY memname";
				else
					sqlText = "SELECT memid, memname FROM om_orgmember WHERE orgid = "+orgid+
					  " AND memname "+sign+" ? ORDER BY memname DESC";

				PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { memname });
				rs = pStmt.executeQuery();

				OmsDbOthers.debug(1, sqlText);

				// Adding stops once rows run out, so fewer than max entries can come back. A
				// backward query is DESC and each row is inserted at the front, so the list is
				// ascending either way. Example: names a, b, c, d, backward and inclusive from c
				// with max 2 read c, then b, and return [b, c].
				for (int i=0; i<max; i++) {
					if (rs.next()) {
						OmsObject obj = new OmsObject();
						obj.setId(rs.getInt(1));
						String sName = rs.getString(2);
						obj.setName(sName);
						if ( forward )
					    	memNameList.addElement(obj);
						else
							memNameList.insertElementAt(obj, 0);
					}
				}

				pStmt.close();
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} else {
				// External path: the organization name selects its key table and key column in
				// m_relMap, and memname is compared against that key column.
				String sqlText = "SELECT orgname FROM om_orgname WHERE orgid = "+orgid;
				ResultSet rs = m_stmt.executeQuery(sqlText);
				rs.next();

				String orgname = rs.getString(1);
				rs.close();

				OmsOrgRel orgRel = m_relMap.getListByName(orgname);
				String keyTable = orgRel.getPrimaryKeyTable();
				String keyColumn = orgRel.getPrimaryKeyColumn();

				String extSqlText;
				PreparedStatement extStmt;
				// An empty name lists the key column from the start, with no WHERE clause.
				if ( memname.length()<=0 ) {
					extSqlText = "SELECT "+keyColumn+" FROM "+keyTable+" ORDER BY "+keyColumn+(forward ? "" : " DESC");
					extStmt = prepare(m_relcon, extSqlText, new Object[0]);
				} else {
					extSqlText = "SELECT "+keyColumn+" FROM "+keyTable+" WHERE "+keyColumn+" "+sign+" ? ORDER BY "+keyColumn+(forward ? "" : " DESC");
					extStmt = prepare(m_relcon, extSqlText, new Object[] { memname });
				}


				ResultSet extRs = extStmt.executeQuery();

				for (int i=0; i<max; i++) {
					if (extRs.next()) {
						OmsObject obj = new OmsObject();
						obj.setId(-1);
						String sName = extRs.getString(1);
						obj.setName(sName);
						if ( forward )
					    	memNameList.addElement(obj);
						else
							memNameList.insertElementAt(obj, 0);
					}
				}

				extStmt.close();
				m_relstmt.close();
				m_relstmt = m_relcon.createStatement();
			}

			m_stmt.close();
			m_stmt = m_con.createStatement();

            return memNameList;
        } catch (SQLException ex) {
            try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
				if ( m_relMap != null ) {
					m_relstmt.close();
					m_relstmt = m_relcon.createStatement();
				}
			} catch (SQLException exx) {
                throw new OmsDbException(exx.getMessage());
            }
			throw new OmsDbException("OmsDbOrg.java"+ex.getMessage());
		}
	}


	/**
	 * Returns the allowed values of a string attribute in an organization; any other type gives an
	 * empty list. om_ValueSet rows with refOrgId 0 are literal values; the first row with a
	 * non-zero refOrgId stops the scan, and the result becomes members of that organization
	 * instead, discarding literals read so far. Without a role expression that is up to 10000
	 * member names from getMemNames; with one, dbRel resolves the role within that organization
	 * alone.
	 */
	public OmsObList getValueSet(String attname, int orgid, String roleExpr, OmsDbRel dbRel) throws OmsDbException {
		String sqlText = null;
		int refOrgId = 0;
		OmsObList attvalueList = new OmsObList(OmsObject.OMS_OBJECT_LST);

		try {
			sqlText = "SELECT datatype from om_attribdef where attname = ?";
			PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { attname });
			ResultSet rs = pStmt.executeQuery();

			rs.next();

			int datatype = rs.getInt(1);
			pStmt.close();

			if (datatype!=OmsObject.OMS_STRING_ATT)
				return attvalueList;

			sqlText = "SELECT possibleValue, refOrgId FROM OM_ValueSet WHERE orgid="+orgid+
					  " AND attname =?";

			pStmt = prepare(m_con, sqlText, new Object[] { attname });
			rs = pStmt.executeQuery();

			while (rs.next()) {
				refOrgId = rs.getInt(2);

				if ( refOrgId !=0 )
					break;

				OmsObject obj = new OmsObject();
				obj.setName(rs.getString(1));
				attvalueList.addElement(obj);
			}
			pStmt.close();

			// Example: rows ("red", 0) then ("x", 12) return the members of organization 12 rather
			// than "red".
			if (refOrgId != 0) {
				if ( roleExpr==null || roleExpr.length()==0 ) {
					attvalueList = getMemNames(refOrgId, 0, "", 10000, true, true);
				}
				else {

					OmsObList attlist = new OmsObList();
					OmsObList tablinklist = new OmsObList();

					OmsObList authorizedScopeList = new OmsObList(OmsObject.OMS_OBJECT_LST);

					OmsOrganization org = getOrgByName(getOrgNameById(refOrgId), attlist, tablinklist);

					authorizedScopeList.addElement(org);

					attvalueList = dbRel.resolveRole(roleExpr, authorizedScopeList);
				}
			}

			m_stmt.close();
			m_stmt = m_con.createStatement();

			return attvalueList;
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
	 * Lists the distinct values of string attribute attname among members of orgid. With an
	 * associated value, only members whose attribute assocAttName equals it count: a self-join of
	 * om_char_ when that attribute is a string, or om_char_ joined to om_int_ when it is an int;
	 * other associated types yield an empty list. Without an associated value, every distinct
	 * value of attname is returned. A non-string attname also yields an empty list.
	 */
	public OmsObList getAssocValueSet(String attname, int orgid,
                                      String assocAttName, String assocattvalue) throws OmsDbException {
		String sqlText = null;
		int refOrgId = 0;
		OmsObList attvalueList = new OmsObList(OmsObject.OMS_OBJECT_LST);

        if ( assocattvalue != null && assocattvalue.length() != 0 ) {
            try {
                sqlText = "SELECT attid,datatype FROM om_attribdef where attname = ?";
                PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { attname });
                ResultSet rs = pStmt.executeQuery();

                rs.next();

                int attid = rs.getInt(1);
                int datatype = rs.getInt(2);
                pStmt.close();

                if (datatype!=OmsObject.OMS_STRING_ATT)
                    return attvalueList;


                sqlText = "SELECT attid,datatype FROM om_attribdef where attname = ?";
                pStmt = prepare(m_con, sqlText, new Object[] { assocAttName });
                rs = pStmt.executeQuery();

                rs.next();

                int assocAttId = rs.getInt(1);
                datatype = rs.getInt(2);
                pStmt.close();

                // Example: attname city and assocAttName dept with value "R&D" return each city
                // held by at least one member whose dept is "R&D".
                if (datatype==OmsObject.OMS_STRING_ATT) {

                    sqlText =
                        "SELECT DISTINCT a.attvalue FROM om_char_"+orgid+" a, "+
                            "om_char_"+orgid+" b WHERE a.attid = "+attid+" and "+
                            "a.memid = b.memid and b.attid = "+assocAttId+" and "+
                            "b.attvalue = ?";

                    pStmt = prepare(m_con, sqlText, new Object[] { assocattvalue });
                    rs = pStmt.executeQuery();

			        while (rs.next()) {
				        OmsObject obj = new OmsObject();
				        obj.setName(rs.getString(1));
				        attvalueList.addElement(obj);
			        }

                    pStmt.close();
                    m_stmt.close();
                    m_stmt = m_con.createStatement();

                    return attvalueList;
                }
                else if (datatype==OmsObject.OMS_INT_ATT) {

                    sqlText =
                        "SELECT DISTINCT a.attvalue FROM om_char_"+orgid+" a, "+
                            "om_int_"+orgid+" b WHERE a.attid = "+attid+" and "+
                            "a.memid = b.memid and b.attid = "+assocAttId+" and "+
                            "b.attvalue = ?";

                    // assocattvalue is bound with setString here too, since prepare uses setInt
                    // only for Integer objects, so the comparison with the integer column relies
                    // on the database's conversion.
                    pStmt = prepare(m_con, sqlText, new Object[] { assocattvalue });
                    rs = pStmt.executeQuery();

			        while (rs.next()) {
				        OmsObject obj = new OmsObject();
				        obj.setName(rs.getString(1));
				        attvalueList.addElement(obj);
			        }

                    pStmt.close();
                    m_stmt.close();
                    m_stmt = m_con.createStatement();

                    return attvalueList;
                }

                return attvalueList;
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

		try {
            int attid;

			sqlText = "SELECT attid,datatype from om_attribdef where attname = ?";
			PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { attname });
			ResultSet rs = pStmt.executeQuery();

			rs.next();

            attid = rs.getInt(1);

			int datatype = rs.getInt(2);
			pStmt.close();

			if (datatype!=OmsObject.OMS_STRING_ATT)
				return attvalueList;

            sqlText =
				"SELECT DISTINCT attvalue FROM om_char_"+orgid+" WHERE attid = "+attid;

			rs = m_stmt.executeQuery(sqlText);

			while (rs.next()) {
				OmsObject obj = new OmsObject();
				obj.setName(rs.getString(1));
				attvalueList.addElement(obj);
			}

			m_stmt.close();
			m_stmt = m_con.createStatement();

			return attvalueList;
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
	 * Builds one string per member from several string attributes joined by delimitor and returns
	 * the distinct results; only Oracle and Sybase are accepted. Each attribute gets an alias Ti
	 * of om_char_<orgid> joined on memid to T0. An attribute with a non-blank value must equal it,
	 * while a blank or null value uses the outer-join syntax for that alias instead of a value
	 * filter. attribList and attribValue must have the same length, at least one.
	 */
	public List getAllKeys(int dbType, int orgid, int[] attribList, String[] attribValue, String delimitor)
		throws OmsDbException {

		List list = new ArrayList();

		if ( dbType != OmsObject.OMS_DB_ORACLE && dbType != OmsObject.OMS_DB_SYBASE )
			throw new OmsDbException("This method is currently not supported for your database.");

		try {
			boolean condition = false;

			if ( attribList.length != attribValue.length )
				throw new OmsDbException("attribList's length = "+attribList.length+" and attribValue's length = "+attribValue.length);

			String attvalue = null;
			String select = "SELECT DISTINCT ";
			String concat = "T0.attvalue";
			String from = " FROM om_char_"+orgid+" T0";
			String where = null;
			List concatParams = new ArrayList();
			List whereParams = new ArrayList();

			// outer join operator for the database in use
			String joinSyntax = null;

			// "(+) = " is Oracle's outer-join marker and " =* " Sybase's right outer join; no
			// other type reaches this point.
			switch ( dbType ) {
				case OmsObject.OMS_DB_ORACLE :
					joinSyntax = "(+) = ";
					break;
				case OmsObject.OMS_DB_SYBASE :
					joinSyntax = " =* ";
					break;
			}

			if ( attribValue[0] != null && attribValue[0].trim().length() > 0 )
				condition = true;

			if ( condition ) {
				where = " WHERE T0.attid = "+attribList[0]+" and T0.attvalue=?";
				whereParams.add(attribValue[0]);
			} else {
				// For T0 with no value, Oracle puts the marker on attid, while Sybase uses plain
				// equality.
				if ( dbType == OmsObject.OMS_DB_ORACLE )
					where = " WHERE T0.attid"+joinSyntax+attribList[0];
				else
					where = " WHERE T0.attid = "+attribList[0];
			}

			for (int i=1; i<attribList.length; i++) {
				condition = false;
				attvalue = "T"+i+".attvalue";

				if ( attribValue[i] != null && attribValue[i].trim().length() > 0 )
					condition = true;

				// Example with attribList [5, 7], values ["x", ""] and delimiter "|" on Oracle:
				// SELECT DISTINCT T0.attvalue || ? || T1.attvalue FROM om_char_9 T0, om_char_9 T1
				// WHERE T0.attid = 5 and T0.attvalue=? and T1.memid(+) = T0.memid and T1.attid(+)
				// = 7.
				concat += " || ? || "+attvalue;
				concatParams.add(delimitor);

				from += ", om_char_"+orgid+" T"+i;

				if ( condition ) {
					where += " and T"+i+".memid = T0.memid and T"+i+".attid = "+attribList[i]+" and T"+i+".attvalue=?";
					whereParams.add(attribValue[i]);
				} else {
					where += " and T"+i+".memid"+joinSyntax+"T0.memid ";
					if ( dbType == OmsObject.OMS_DB_ORACLE )
						where += "and T"+i+".attid"+joinSyntax+attribList[i];
					else
						where += "and T"+i+".attid = "+attribList[i];
				}
			}

			String sqlText = select + concat + from + where;

			// Placeholders in the SELECT list come before those in WHERE, so all delimiter values
			// are bound first: ["|", "x"] in the example.
			concatParams.addAll(whereParams);
			PreparedStatement pStmt = prepare(m_con, sqlText, concatParams.toArray());
			ResultSet rs = pStmt.executeQuery();

			while ( rs.next() )
				list.add(rs.getString(1));

			pStmt.close();

			m_stmt.close();
			m_stmt = m_con.createStatement();
			return list;

		} catch (SQLException ex) {
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException e) { }
			throw new OmsDbException(ex.getMessage());
		}
	}

	/**
	 * Loads several members by id. list[0] receives an OmsOrgMem per member found, and list[1] to
	 * list[4] receive int, float, string and date OmsAttribVal entries, each member's per-type
	 * counter rising once per value. The caller supplies list with at least five lists; ids with
	 * no om_orgmember row are left out. Raw values are not read.
	 */
	public void getMultiMembers(int orgid, int orgtype, OmsObList memList, OmsObList[] list) throws OmsDbException {
		String sqlTextEnd = new String();
		String sqlText = new String();

		try {
			int size = memList.size();
			if ( size == 0 )
				return;

			sqlText = "SELECT orgname FROM om_orgname WHERE orgid = "+orgid;

			ResultSet rs = m_stmt.executeQuery(sqlText);
			rs.next();

			rs.getString(1);
			rs.close();

			// Only types up to OMS_NON_NATIVE_NONUSER_ORG look members up by id; for other types
			// list[0] gets the given names with id -1, and the second check below then throws.
			if ( orgtype <= OmsObject.OMS_NON_NATIVE_NONUSER_ORG ) {

				// " memid=-1" seeds the condition so each id can be added with " OR memid=".
				// Example: ids 4 and 9 give " memid=-1 OR memid=4 OR memid=9 ORDER BY memid".
				StringBuffer sqlTextBuffer = new StringBuffer(" memid=-1");

				Enumeration e = memList.elements();
				while (e.hasMoreElements()) {
				  sqlTextBuffer.append(" OR memid=").append(((OmsObject)e.nextElement()).getId());
				}

				sqlTextBuffer.append(" ORDER BY memid");
				sqlTextEnd = sqlTextBuffer.toString();

				sqlText = "SELECT memid, memname FROM om_orgmember WHERE "+sqlTextEnd;

				OmsDbOthers.debug(1, sqlText);

				rs = m_stmt.executeQuery(sqlText);

				// Rebuilt from the ids actually found, so the value queries cover only existing
				// members and return rows in memid order, the same order as list[0].
				sqlTextBuffer = new StringBuffer(" memid=-1");

				while (rs.next()) {
                    OmsOrgMem obj1 = new OmsOrgMem();
					obj1.setId(rs.getInt(1));
					obj1.setName(rs.getString(2));

					list[0].addElement(obj1);

					sqlTextBuffer.append(" OR memid=").append(obj1.getId());
				}

				sqlTextBuffer.append(" ORDER BY memid");
				sqlTextEnd = sqlTextBuffer.toString();
				if ( list[0].size() == 0 )
					return;

			} else {
				for (int i=0; i<size; i++) {
					String name = ((OmsObject)memList.elementAt(i)).getName();
                    OmsOrgMem obj = new OmsOrgMem();
					obj.setId(-1);
					obj.setName(name);
					list[0].addElement(obj);
				}
			}

			if ( orgtype <= OmsObject.OMS_NON_NATIVE_NONUSER_ORG ) {

				sqlText = "SELECT memid, attid, attvalue FROM om_int_"+orgid+" " +
					"WHERE "+sqlTextEnd;

				OmsDbOthers.debug(1, sqlText);

				rs = m_stmt.executeQuery(sqlText);

                // Rows and members are both sorted by memid, so the match only walks forward: mem
                // starts at the first member and count at the next index, and a row for another
                // member advances mem until the ids match. Example: members 4 and 9 with int rows
                // for 4, 4, 9 give member 4 an int count of 2 and member 9 a count of 1.
                OmsOrgMem mem = (OmsOrgMem)list[0].elementAt(0);

                int count = 1;
                while (rs.next()) {
                    OmsAttribVal val = new OmsAttribVal();
                    int attMemId = rs.getInt(1);
                    val.setId(rs.getInt(2));
                    val.setValue(rs.getInt(3));
                    list[1].addElement(val);

                    if ( attMemId != mem.getId() )
                        for (; count<list[0].size(); count++) {
                            mem = (OmsOrgMem)list[0].elementAt(count);
                            if ( attMemId == mem.getId() )
                               break;
                        }

                    mem.addIntCount();
                }

				sqlText = "SELECT memid, attid, attvalue FROM om_float_"+orgid+" " +
					"WHERE "+sqlTextEnd;

				OmsDbOthers.debug(1, sqlText);

				rs = m_stmt.executeQuery(sqlText);

                // Each value type restarts the walk from the first member.
                mem = (OmsOrgMem)list[0].elementAt(0);

                count = 1;
                while (rs.next()) {
                    OmsAttribVal val = new OmsAttribVal();
                    int attMemId = rs.getInt(1);
                    val.setId(rs.getInt(2));
                    val.setValue(rs.getDouble(3));
                    list[2].addElement(val);

                    if ( attMemId != mem.getId() )
                        for (; count<list[0].size(); count++) {
                            mem = (OmsOrgMem)list[0].elementAt(count);
                            if ( attMemId == mem.getId() )
                               break;
                        }

                    mem.addFloatCount();
                }

				sqlText = "SELECT memid, attid, attvalue FROM om_char_"+orgid+" " +
					"WHERE "+sqlTextEnd;

				OmsDbOthers.debug(1, sqlText);

				rs = m_stmt.executeQuery(sqlText);

                mem = (OmsOrgMem)list[0].elementAt(0);

                count = 1;
                while (rs.next()) {
                    OmsAttribVal val = new OmsAttribVal();
                    int attMemId = rs.getInt(1);
                    val.setId(rs.getInt(2));
                    val.setValue(rs.getString(3));
                    list[3].addElement(val);

                    if ( attMemId != mem.getId() )
                        for (; count<list[0].size(); count++) {
                            mem = (OmsOrgMem)list[0].elementAt(count);
                            if ( attMemId == mem.getId() )
                               break;
                        }

                    mem.addStringCount();
                }

				sqlText = "SELECT memid, attid, attvalue FROM om_date_"+orgid+" " +
					"WHERE "+sqlTextEnd;

				OmsDbOthers.debug(1, sqlText);

				rs = m_stmt.executeQuery(sqlText);

                mem = (OmsOrgMem)list[0].elementAt(0);

                count = 1;

				// MySQL dates are read as text; other databases rebuild "yyyy-MM-dd HH:mm:ss" from
				// the string forms of the Date and Time. parse reads from the start of the text,
				// so trailing fractional seconds do not stop it, and a parse failure aborts the
				// whole call.
				boolean bMySQL = OmsProcessor.getDatabaseType() == OmsObject.OMS_DB_MYSQL;
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                while (rs.next()) {
                    OmsAttribVal val = new OmsAttribVal();
                    int attMemId = rs.getInt(1);
                    val.setId(rs.getInt(2));

					try {
						if ( bMySQL ) {
							String date = rs.getString(3);
							val.setValue(df.parse(date));
						} else {
							Date date = rs.getDate(3);
							Time time = rs.getTime(3);
							val.setValue(df.parse(date+" "+time));
						}
					} catch ( ParseException e ) {
						throw new OmsDbException("OmsDbOrg.getMultiMembers(): "+e.getMessage());
					}

                    list[4].addElement(val);

                    if ( attMemId != mem.getId() )
                        for (; count<list[0].size(); count++) {
                            mem = (OmsOrgMem)list[0].elementAt(count);
                            if ( attMemId == mem.getId() )
                               break;
                        }

                    mem.addDateCount();
                }

				OmsDbOthers.commit(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();

				m_stmt.close();
				m_stmt = m_con.createStatement();

			} else {
				throw new OmsDbException("Get Multi-Mem by ID is supported by LDAP and native org only");
			}

		} catch (SQLException ex) {
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
				if ( m_relMap != null ) {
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
	 * Reads one attribute for many members and returns an array parallel to memIdList: slot j
	 * holds the values of member memIdList[j] as an ArrayList, or null when that member has none.
	 * Values come back as Integer, Double, String, byte[] or java.util.Date according to attType.
	 * Duplicate ids share one list object.
	 */
	public ArrayList[] getMultiMemAttribute(int orgid, int orgtype, int[] memIdList,
											int attid, int attType) throws OmsDbException {
		String sqlText = null;
		String tableName = null;
		ArrayList[] result = null;

		try {
			int size = memIdList.length;
			// An empty input returns early; otherwise setCharAt below would overwrite the opening
			// parenthesis.
			if ( size == 0 )
				return new ArrayList[0];

			result = new ArrayList[size];

			// Example: ids 3 and 8 build "(3,8," and the last comma becomes ")", giving "(3,8)".
			StringBuffer inMembers = new StringBuffer(size*12);
			inMembers.append("(");
			for (int i=0; i<size; i++) {
				inMembers.append(memIdList[i]).append(",");
			}
			inMembers.setCharAt(inMembers.length()-1, ')');

			switch (attType) {
				case OmsObject.OMS_INT_ATT:
					tableName = "om_int_"+orgid;
					break;
				case OmsObject.OMS_FLOAT_ATT:
					tableName = "om_float_"+orgid;
					break;
				case OmsObject.OMS_STRING_ATT:
					tableName = "om_char_"+orgid;
					break;
				case OmsObject.OMS_RAW_ATT:
					tableName = "om_raw_"+orgid;
					break;
				case OmsObject.OMS_DATE_ATT:
					tableName = "om_date_"+orgid;
					break;
				default:
					throw new OmsDbException("getMemAttribute: Attribute Type Is Unsupported.");
			}

			sqlText = "SELECT memid, attvalue FROM "+tableName+" WHERE memid IN "+inMembers+" and attid="+attid;

			ResultSet rs = m_stmt.executeQuery(sqlText);

			// Values are grouped under the member id as a decimal string; the query sets no row
			// order, so the map does the grouping.
			HashMap memberMap = new HashMap();

			boolean bMySQL = OmsProcessor.getDatabaseType() == OmsObject.OMS_DB_MYSQL;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			while (rs.next()) {

				int memberId = rs.getInt(1);
				Object value = null;

				switch (attType) {
					case OmsObject.OMS_INT_ATT:
						value = new Integer(rs.getInt(2));
						break;
					case OmsObject.OMS_FLOAT_ATT:
						value = new Double(rs.getDouble(2));
						break;
					case OmsObject.OMS_STRING_ATT:
						value = rs.getString(2);
						break;
					case OmsObject.OMS_RAW_ATT:
						value = rs.getBytes(2);
						break;
					case OmsObject.OMS_DATE_ATT:
						try {
							if ( bMySQL ) {
								String date = rs.getString(2);
								value = df.parse(date);
							} else {
								Date date = rs.getDate(2);
								Time time = rs.getTime(2);
								value = df.parse(date+" "+time);
							}
						} catch ( ParseException e ) {
							throw new OmsDbException("OmsDbOrg.getMultiMemAttribute(): "+e.getMessage());
						}
						break;
					default:
						throw new OmsDbException("getMemAttribute: Attribute Type Not Supported.");
				}

				String strMemberId = String.valueOf(memberId);

				ArrayList attribValList = (ArrayList)memberMap.get(strMemberId);

				if ( attribValList != null )
					attribValList.add(value);
				else {
					attribValList = new ArrayList();
					attribValList.add(value);
					memberMap.put(strMemberId, attribValList);
				}
			}

			rs.close();

			for (int j=0; j<size; j++)
				result[j] = (ArrayList)memberMap.get(String.valueOf(memIdList[j]));

			m_stmt.close();
			m_stmt = m_con.createStatement();

			return result;
		} catch (SQLException ex) {
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
				if ( m_relMap != null ) {
					m_relstmt.close();
					m_relstmt = m_relcon.createStatement();
				}
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			throw new OmsDbException(ex.getMessage());
		} catch ( Exception e ) {
			// Any other failure, including an OmsDbException raised above, is rewrapped keeping
			// only its message, without rollback or statement reset.
			throw new OmsDbException(e.getMessage());
		}
	}

	/**
	 * Returns ids of parent members in pOrgId whose link attribute holds the id of a child member
	 * in cOrgId that meets every constraint (cAttIds[i] equals cValues[i]). The child memid is
	 * turned into text with the database's conversion function and compared with the parent's
	 * value, and each constraint adds another alias of the child's om_char_ table joined on memid.
	 * At least one constraint is needed, since the first one also completes the z.attvalue
	 * comparison.
	 */
	public ArrayList getParentsFromChildConstraint(int pOrgId, int linkAttId, int linkAttType, int cOrgId, int[] cAttIds, String[] cValues) throws OmsDbException {
		String sqlText = null;
		ArrayList result = new ArrayList(100);
		String parentTable = null;
		String childTable = null;
		String childId = null;
		String strLinkAttId = null;

		try {
			switch (linkAttType) {
				case OmsObject.OMS_INT_ATT:
					parentTable = "om_int_"+pOrgId+" z ";
                    strLinkAttId = String.valueOf(linkAttId);
					break;
				case OmsObject.OMS_STRING_ATT:
					parentTable = "om_char_"+pOrgId+" z ";
                    strLinkAttId = "'"+linkAttId+"'";
					break;
				default:
					throw new OmsDbException("getParentsFromChildConstraint: Attribute Type Is Unsupported.");
			}
			childTable = "om_char_"+cOrgId;

			int numOfConstraints = cAttIds.length;
			if ( numOfConstraints != cValues.length )
				throw new OmsDbException("Number Of Constraint Attributes Not Equal To Number Of Constraint Values");

			String sqlConstraints = "";
			String sqlTables = "";
			// alias is incremented before use, so child aliases run b, c, d and so on; prevAlias
			// only matters from the second constraint on.
			char alias = 'a';
			char prevAlias = 'b';
			String convertToString = null;
			List params = new ArrayList();

			switch (OmsProcessor.getDatabaseType()) {
				case OmsObject.OMS_DB_ORACLE:
										    convertToString = "TO_CHAR(";
							  				break;
                case OmsObject.OMS_DB_SYBASE:
										    convertToString = "CONVERT(CHAR(255),";
							  				break;
                case OmsObject.OMS_DB_MSSQL:
										    convertToString = "CONVERT(CHAR(255),";
							  				break;
                case OmsObject.OMS_DB_MYSQL:
                    						convertToString = "CONCAT(";
                          					break;
				// An unknown type throws OmsException, which the last catch rewraps as
				// OmsDbException.
				default: throw new OmsException("Unknown Database Type.");
			}

			// each constraint joins another alias of the child table on memid
			for (int i=0; i<numOfConstraints; i++) {

				alias++;
				sqlTables += ", "+childTable+" "+alias;
				sqlConstraints +=
				(i==0 ?
				convertToString+alias+".memid)" :
				" AND "+prevAlias+".memid="+alias+".memid"
				)
				+
				" AND "+alias+".attid="+cAttIds[i]+
				" AND "+alias+".attvalue=?";
				params.add(cValues[i]);

				prevAlias = alias;
			}

			// Example on Oracle with constraints 5="x" and 6="y": SELECT DISTINCT z.memid from
			// om_char_P z , om_char_C b, om_char_C c WHERE z.attid=L AND
			// z.attvalue=TO_CHAR(b.memid) AND b.attid=5 AND b.attvalue=? AND b.memid=c.memid AND
			// c.attid=6 AND c.attvalue=?, bound with x and y.
			sqlText =
			"SELECT DISTINCT z.memid from "+parentTable+sqlTables+" WHERE z.attid="+linkAttId+" AND z.attvalue="+sqlConstraints;

			PreparedStatement pStmt = prepare(m_con, sqlText, params.toArray());
			ResultSet rs = pStmt.executeQuery();

			while (rs.next()) {
				result.add(new Integer(rs.getInt(1)));
			}

			pStmt.close();

			m_stmt.close();
			m_stmt = m_con.createStatement();

			return result;
		} catch (SQLException ex) {
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
				if ( m_relMap != null ) {
					m_relstmt.close();
					m_relstmt = m_relcon.createStatement();
				}
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			throw new OmsDbException(ex.getMessage());
		} catch ( Exception e ) {
			throw new OmsDbException(e.getMessage());
		}
	}

	/**
	 * Fills list[0] with up to max members and list[1] to list[3] with their int, float and string
	 * values, paging from a start point. A non-negative memid pages om_orgmember by id; a negative
	 * one pages an external organization by key name through m_relcon and reads each member's
	 * external attributes with one query per member and attribute. Entries are appended in
	 * ascending order for both directions. memid 0 with a name starts at that member; memid 0 with
	 * no name starts at id 1.
	 */
	public void getMembers(int orgid, int memid, String memname, int max, OmsObList[] list,
						   boolean inclusive, boolean forward) throws OmsDbException {

		ResultSet rs = null;
		ResultSet extRs = null;
		OmsOrgMem mem = new OmsOrgMem();

		try {
			if ( memid==0 && memname.length()==0 )
				memid = 1;
			else if( memid==0 && memname.length()!=0 ) {

				String sqlText = "SELECT memid FROM om_orgmember WHERE orgid="+orgid+
								" AND memname =?";

				PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { memname });
				rs = pStmt.executeQuery();

				if ( rs.next() ) {
					memid = rs.getInt(1);
					rs.close();
					pStmt.close();
				} else {
					pStmt.close();
					return;
				}
			}

            if ( rs != null )
                rs.close();

			if (memid>=0) {

				// Exclusive paging becomes inclusive by moving the start one id: forward from 10
				// exclusive reads memid >= 11.
				if ( forward && !inclusive )
					memid++;
				else if ( !forward && !inclusive )
					memid--;

				String sqlText;

				if ( forward )
					sqlText = "SELECT memid, memname FROM om_orgmember WHERE orgid = "+orgid+
							  " AND memid >="+memid+" ORDER BY memid";
				else
					sqlText = "SELECT memid, memname FROM om_orgmember WHERE orgid = "+orgid+
							  " AND memid <="+memid+" ORDER BY memid DESC";

				rs = m_stmt.executeQuery(sqlText);

                // idLimit ends as the last id read, so the value queries can cover the id range
                // between the start and it. Example: forward from 11 with max 3, finding ids 11,
                // 14 and 20, reads values for memid 11 to 20.
                int idLimit = 0;
                for (int i=0; i<max && rs.next(); i++) {
                    mem = new OmsOrgMem();
                    mem.setId(rs.getInt(1));

                    idLimit = mem.getId();

                    String sName = rs.getString(2);
                    mem.setName(sName);

                    if ( forward )
                        list[0].addElement(mem);
                    else
                        list[0].insertElementAt(mem, 0);
                }

				rs.close();
				if ( list[0].size() == 0 )
					return;

				if ( forward )
					sqlText = "SELECT memid, attid, attvalue FROM om_int_"+orgid+" " +
						"WHERE memid >= "+memid+" AND memid <= "+idLimit+
						" ORDER BY memid";
				else
					sqlText = "SELECT memid, attid, attvalue FROM om_int_"+orgid+" " +
						"WHERE memid >= "+idLimit+" AND memid <= "+memid+
						" ORDER BY memid";

				rs = m_stmt.executeQuery(sqlText);

                // Same forward-only walk as getMultiMembers; the value rows are ordered by memid
                // in both directions, matching the ascending list[0].
                mem = (OmsOrgMem)list[0].elementAt(0);

                int count = 1;
                while (rs.next()) {
                    OmsAttribVal val = new OmsAttribVal();

                    int attMemId = rs.getInt(1);

                    val.setId(rs.getInt(2));
                    val.setValue(rs.getInt(3));

                    list[1].addElement(val);

                    if ( attMemId != mem.getId() )
                        for (; count<list[0].size(); count++) {
                            mem = (OmsOrgMem)list[0].elementAt(count);
                            if ( attMemId == mem.getId() )
                               break;
                        }

                    mem.addIntCount();
                }

				rs.close();

				if ( forward )
					sqlText = "SELECT memid, attid, attvalue FROM om_float_"+orgid+" " +
						"WHERE memid >= "+memid+" AND memid <= "+idLimit+
						" ORDER BY memid";
				else
					sqlText = "SELECT memid, attid, attvalue FROM om_float_"+orgid+" " +
						"WHERE memid >= "+idLimit+" AND memid <= "+memid+
						" ORDER BY memid";

				rs = m_stmt.executeQuery(sqlText);

                mem = (OmsOrgMem)list[0].elementAt(0);

                count = 1;
                while (rs.next()) {
                    OmsAttribVal val = new OmsAttribVal();
                    int attMemId = rs.getInt(1);
                    val.setId(rs.getInt(2));
                    val.setValue(rs.getDouble(3));
                    list[2].addElement(val);

                    if ( attMemId != mem.getId() )
                        for (; count<list[0].size(); count++) {
                            mem = (OmsOrgMem)list[0].elementAt(count);
                            if ( attMemId == mem.getId() )
                               break;
                        }

                    mem.addFloatCount();
                }

				rs.close();

				if ( forward )
					sqlText = "SELECT memid, attid, attvalue FROM om_char_"+orgid+" " +
						"WHERE memid >= "+memid+" AND memid <= "+idLimit+
						" ORDER BY memid";
				else
					sqlText = "SELECT memid, attid, attvalue FROM om_char_"+orgid+" " +
						"WHERE memid >= "+idLimit+" AND memid <= "+memid+
						" ORDER BY memid";

				rs = m_stmt.executeQuery(sqlText);

                mem = (OmsOrgMem)list[0].elementAt(0);

                count = 1;
                while (rs.next()) {
                    OmsAttribVal val = new OmsAttribVal();
                    int attMemId = rs.getInt(1);
                    val.setId(rs.getInt(2));
                    val.setValue(rs.getString(3));
                    list[3].addElement(val);

                    if ( attMemId != mem.getId() )
                        for (; count<list[0].size(); count++) {
                            mem = (OmsOrgMem)list[0].elementAt(count);
                            if ( attMemId == mem.getId() )
                               break;
                        }

                    mem.addStringCount();
                }

				m_stmt.close();
				m_stmt = m_con.createStatement();
			} else {

				String sign = null;
				if ( forward )
					if ( inclusive )
						sign = ">=";
					else
						sign = ">";
				else
					if ( inclusive )
						sign = "<=";
					else
						sign = "<";

                String table = null;
                String column = null;
                String memName1 = null;
				String keyTable = null;
                String keyColumn = null;

                String orgname = null;

			    String sqlText = "SELECT orgname FROM om_orgname WHERE orgid = "+orgid;

			    rs = m_stmt.executeQuery(sqlText);
			    rs.next();

			    orgname = rs.getString(1);
			    rs.close();

			    OmsOrgRel orgRel = new OmsOrgRel();
			    orgRel = m_relMap.getListByName(orgname);
			    keyTable = orgRel.getPrimaryKeyTable();
			    keyColumn = orgRel.getPrimaryKeyColumn();

				// External keys are compared as names with the sign above, and DISTINCT keeps one
				// entry per key.
				String extSqlText = "SELECT DISTINCT("+keyColumn+") FROM "+keyTable+
									" WHERE "+keyColumn+" "+sign+" ? ORDER BY "+keyColumn+(forward ? "" : " DESC");

				PreparedStatement keyStmt = prepare(m_relcon, extSqlText, new Object[] { memname });
                extRs = keyStmt.executeQuery();


				for (int i=0; i<max && extRs.next(); i++) {

					OmsOrgMem obj = new OmsOrgMem();
					obj.setId(-1);
					obj.setName(extRs.getString(1));

					if ( forward )
						list[0].addElement(obj);
					else
						list[0].insertElementAt(obj, 0);
				}
				keyStmt.close();


				// Attributes whose om_attribdef datatype is 1 and whose om_orgattrib extern is 1
				// are read with getInt into list[1]; the later passes read datatype 2 with
				// getDouble into list[2] and datatype 3 with getString into list[3].
				sqlText = "SELECT a.attid, a.externname, a.externcolname FROM om_orgattrib a, om_attribdef b "+
						  "WHERE a.attid = b.attid  and a.orgid = "+orgid+" and b.datatype = 1 and a.extern = 1"+
						  " ORDER by a.attid";

				rs = m_stmt.executeQuery(sqlText);


                OmsObList objList = new OmsObList(OmsObject.OMS_ATTDEF_LST);

				while (rs.next()) {
					OmsAttribDef attDef = new OmsAttribDef();
					attDef.setId(rs.getInt(1));
                    attDef.setExternName(rs.getString(2));
					attDef.setExternColName(rs.getString(3));
					objList.addElement(attDef);
				}


				for (int i=0; i<list[0].size(); i++) {

                    mem = (OmsOrgMem)list[0].elementAt(i);


					    memName1 = mem.getName();

					    for (int j=0; j<objList.size(); j++) {
						    OmsAttribDef attDef = (OmsAttribDef)objList.elementAt(j);
						    table = attDef.getExternName();
						    column = attDef.getExternColName();

						    orgRel = new OmsOrgRel();
						    orgRel = m_relMap.getListByName(orgname);
						    keyTable = orgRel.getPrimaryKeyTable();
						    keyColumn = orgRel.getPrimaryKeyColumn();

						    // A value in the key table itself is selected with "FROM table WHERE
						    // key = ?"; any other table uses the join text from getForeignKey, and
						    // "<keyColumn> = ?" is appended to it directly.
						    if ( keyTable.equals(table) )
							    extSqlText = "FROM "+table+" WHERE "+keyColumn+" = ?";
						    else {
							    extSqlText = orgRel.getForeignKey(table);
							    extSqlText += keyColumn+" = ?";
						    }

						    extSqlText = "SELECT "+column+" "+extSqlText;

						    PreparedStatement extStmt = prepare(m_relcon, extSqlText, new Object[] { memName1 });
						    extRs = extStmt.executeQuery();
						    // Every row found adds one value, so an attribute can give a member
						    // several values.
						    while (extRs.next()) {
							    OmsAttribVal val = new OmsAttribVal();
							    val.setId(attDef.getId());
							    val.setValue(extRs.getInt(1));
							    list[1].addElement(val);

                                mem.addIntCount();
						    }
						    extStmt.close();
					    }
				}

				rs.close();

				sqlText = "SELECT a.attid, a.externname, a.externcolname FROM om_orgattrib a, om_attribdef b "+
						  "WHERE a.attid = b.attid  and a.orgid = "+orgid+" and b.datatype = 2 and a.extern = 1"+
						  " ORDER by a.attid";

                rs = m_stmt.executeQuery(sqlText);

               	objList = new OmsObList(OmsObject.OMS_ATTDEF_LST);

				while (rs.next()) {
					OmsAttribDef attDef = new OmsAttribDef();
					attDef.setId(rs.getInt(1));
                    attDef.setExternName(rs.getString(2));
					attDef.setExternColName(rs.getString(3));
					objList.addElement(attDef);
				}

                rs.close();
                extRs.close();

				for (int i=0; i<list[0].size(); i++) {

                    mem = (OmsOrgMem)list[0].elementAt(i);


					    memName1 = mem.getName();

					    for (int j=0; j<objList.size(); j++) {
						    OmsAttribDef attDef = (OmsAttribDef)objList.elementAt(j);
						    table = attDef.getExternName();
						    column = attDef.getExternColName();

						    orgRel = new OmsOrgRel();
						    orgRel = m_relMap.getListByName(orgname);
						    keyTable = orgRel.getPrimaryKeyTable();
						    keyColumn = orgRel.getPrimaryKeyColumn();

						    if ( keyTable.equals(table) )
							    extSqlText = "FROM "+table+" WHERE "+keyColumn+" = ?";
						    else {
							    extSqlText = orgRel.getForeignKey(table);
							    extSqlText += keyColumn+" = ?";
						    }

						    extSqlText = "SELECT "+column+" "+extSqlText;

						    PreparedStatement extStmt = prepare(m_relcon, extSqlText, new Object[] { memName1 });
						    extRs = extStmt.executeQuery();
						    while (extRs.next()) {
							    OmsAttribVal val = new OmsAttribVal();
							    val.setId(attDef.getId());
							    val.setValue(extRs.getDouble(1));
							    list[2].addElement(val);

                                mem.addFloatCount();
						    }

                            extRs.close();
                            extStmt.close();
					    }
				}


				sqlText = "SELECT a.attid, a.externname, a.externcolname FROM om_orgattrib a, om_attribdef b "+
						  "WHERE a.attid = b.attid  and a.orgid = "+orgid+" and b.datatype = 3 and a.extern = 1"+
						  " ORDER by a.attid";

                rs = m_stmt.executeQuery(sqlText);

               	objList = new OmsObList(OmsObject.OMS_ATTDEF_LST);

				while (rs.next()) {
					OmsAttribDef attDef = new OmsAttribDef();
					attDef.setId(rs.getInt(1));
                    attDef.setExternName(rs.getString(2));
					attDef.setExternColName(rs.getString(3));
					objList.addElement(attDef);
				}

                rs.close();

				for (int i=0; i<list[0].size(); i++) {

                    mem = (OmsOrgMem)list[0].elementAt(i);


					memName1 = mem.getName();

					for (int j=0; j<objList.size(); j++) {
						OmsAttribDef attDef = (OmsAttribDef)objList.elementAt(j);
						table = attDef.getExternName();
						column = attDef.getExternColName();

						orgRel = new OmsOrgRel();
						orgRel = m_relMap.getListByName(orgname);
						keyTable = orgRel.getPrimaryKeyTable();
						keyColumn = orgRel.getPrimaryKeyColumn();

						if ( keyTable.equals(table) )
							extSqlText = "FROM "+table+" WHERE "+keyColumn+" = ?";
						else {
							extSqlText = orgRel.getForeignKey(table);
							extSqlText += keyColumn+" = ?";
						}

						extSqlText = "SELECT "+column+" "+extSqlText;

						PreparedStatement extStmt = prepare(m_relcon, extSqlText, new Object[] { memName1 });
						extRs = extStmt.executeQuery();
						while (extRs.next()) {
							OmsAttribVal val = new OmsAttribVal();
							val.setId(attDef.getId());
							val.setValue(extRs.getString(1));
							list[3].addElement(val);

                            mem.addStringCount();
						}

						extRs.close();
						extStmt.close();
					}
				}

				m_relstmt.close();
				m_relstmt = m_relcon.createStatement();
			}

			m_stmt.close();
			m_stmt = m_con.createStatement();

		} catch (SQLException ex) {
			try {
				OmsDbOthers.rollback(m_con);
				m_stmt.close();
				m_stmt = m_con.createStatement();
				if ( m_relMap != null ) {
					m_relstmt.close();
					m_relstmt = m_relcon.createStatement();
				}
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			throw new OmsDbException("OmsDbOrg:"+ex.getMessage());
		}
	}

	/**
	 * For each member in memList, finds its organization in om_orgmember and collects its int,
	 * float and string values for each id in attid, tagging every value with the attribute and
	 * member id. A member with no om_orgmember row keeps orgid 0, so the tables with suffix _0 are
	 * queried. Date and raw values are not read.
	 */
	public OmsObList getValByAttMem(int[] attid, OmsObList memList) throws OmsDbException {
		OmsObList valList = new OmsObList(OmsObject.OMS_ATTVAL_LST);

		try {
			for (int i=0; i<memList.size(); i++) {
				OmsObject mem = (OmsObject)memList.elementAt(i);
				int memid = mem.getId();
				int orgid = 0;

				String sqlText = "SELECT orgid FROM om_orgmember WHERE memid = "+memid;
				OmsDbOthers.debug(1, sqlText);
				ResultSet rs = m_stmt.executeQuery(sqlText);
				if ( rs.next() )
					orgid = rs.getInt(1);

				for (int j=0; j<attid.length; j++) {
					int aId = attid[j];
					sqlText = "SELECT attvalue FROM om_int_"+orgid+" " +
							  "WHERE memid = "+memid+" AND attid = "+aId;
					OmsDbOthers.debug(1, sqlText);

					rs = m_stmt.executeQuery(sqlText);

					while (rs.next()) {
					  OmsAttribVal val = new OmsAttribVal();
					  val.setId(aId);
					  val.setMemId(memid);
					  val.setValue(rs.getInt(1));
					  valList.addElement(val);
					}

					sqlText = "SELECT attvalue FROM om_float_"+orgid+" " +
							  "WHERE memid = "+memid+" AND attid = "+aId;
					OmsDbOthers.debug(1, sqlText);

					rs = m_stmt.executeQuery(sqlText);

					while (rs.next()) {
					  OmsAttribVal val = new OmsAttribVal();
					  val.setId(aId);
					  val.setMemId(memid);
					  val.setValue(rs.getFloat(1));
					  valList.addElement(val);
					}

					sqlText = "SELECT attvalue FROM om_char_"+orgid+" " +
							  "WHERE memid = "+memid+" AND attid = "+aId;
					OmsDbOthers.debug(1, sqlText);

					rs = m_stmt.executeQuery(sqlText);

					while (rs.next()) {
					  OmsAttribVal val = new OmsAttribVal();
					  val.setId(aId);
					  val.setMemId(memid);
					  val.setValue(rs.getString(1));
					  valList.addElement(val);
					}
				}
			}

			m_stmt.close();
			m_stmt = m_con.createStatement();

			return valList;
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
	 * Returns the id for an organization name, or throws "Organization not found".
	 */
	public int getOrgId(String orgname) throws OmsDbException {
		try {
			String sqlText = "SELECT orgid FROM om_orgname WHERE orgname = ?";
			PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { orgname });
			ResultSet rs = pStmt.executeQuery();
			if ( rs.next() ) {
				int orgid = rs.getInt(1);
				pStmt.close();
				return(orgid);
			} else {
				pStmt.close();
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException("Organization not found");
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
	}

	/**
	 * Returns the stored type code for an id; an unknown id throws.
	 */
	public int getOrgType(int orgid) throws OmsDbException {
		try {
			String sqlText = "SELECT orgtype FROM om_orgname WHERE orgid = "+orgid;
			OmsDbOthers.debug(1, sqlText);
			ResultSet rs = m_stmt.executeQuery(sqlText);
			if ( rs.next() )
				return(rs.getInt(1));
			else {
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException("Organization not found");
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
	}

	/**
	 * Returns the name for an id; getValueSet uses it to reach getOrgByName from a referenced id.
	 */
	public String getOrgNameById(int orgid) throws OmsDbException {
		try {
			String sqlText = "SELECT orgname FROM om_orgname WHERE orgid = "+orgid;
			OmsDbOthers.debug(1, sqlText);
			ResultSet rs = m_stmt.executeQuery(sqlText);
			if ( rs.next() )
				return(rs.getString(1));
			else {
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException("Organization not found");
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
	}

	/**
	 * Returns the string values of one attribute for many member names. When ldapObj is given, or
	 * nameList is empty, it looks up the attribute's extern name and asks ldapObj for each name's
	 * values; with an empty list no name is asked, so ldapObj may be null there. Otherwise an
	 * OMS_EXTERN_DEFAULT attribute is read from om_char_ through the members' ids, and an
	 * OMS_EXTERN_REL attribute from its external table through m_relcon; any other extern type
	 * returns an empty list.
	 */
	public OmsObList bulkGetValByAttr(OmsLdap ldapObj, OmsObList nameList, String attname,
		int orgid) throws OmsDbException {

		int size = nameList.size();
		OmsObList valList = new OmsObList(OmsObject.OMS_STRING_LST);

		if ( ldapObj != null || size <= 0 ) {

			String nameExtrn = null;

			try {
				StringBuffer sqlBuf = new StringBuffer("SELECT externname FROM om_orgattrib a, om_attribdef b "+
								"WHERE a.attid = b.attid AND orgid =");
				sqlBuf.append(orgid);
				sqlBuf.append(" AND attname = ?");

				String sqlText = sqlBuf.toString();
				OmsDbOthers.debug(1, sqlText);

				PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { attname });
				ResultSet rs = pStmt.executeQuery();

				if ( rs.next() ) {
					nameExtrn = rs.getString(1);
					pStmt.close();
				} else {
					pStmt.close();
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException("bulkGetValByAttr():  extern name of "+attname+" not found");
				}
			} catch (SQLException e) {
					try {
						m_stmt.close();
						m_stmt = m_con.createStatement();
					} catch (SQLException exx) {
						throw new OmsDbException(exx.getMessage());
					}
					throw new OmsDbException(e.getMessage());
			}

			for (int i=0; i<size; i++) {
				String name = (String)nameList.elementAt(i);

				Vector v = ldapObj.getValuesByAttr(name, nameExtrn, orgid);
				for (int j=0; j<v.size(); j++) {
					valList.addElement(v.elementAt(j));
				}
			}

			return valList;
		}

		try {
			String sqlText = "SELECT orgname FROM om_orgname WHERE orgid = "+orgid;
			ResultSet rs = m_stmt.executeQuery(sqlText);
			rs.next();
			String orgname = rs.getString(1);
			rs.close();

			StringBuffer sqlBuf = new StringBuffer("SELECT a.attid, a.extern, a.externname, a.externcolname FROM om_orgattrib a, om_attribdef b "+
								"WHERE a.attid = b.attid and orgid = "+orgid+" and attname = ?");

			String sqlText2 = sqlBuf.toString();
			PreparedStatement attStmt = prepare(m_con, sqlText2, new Object[] { attname });
			rs = attStmt.executeQuery();

			if ( !rs.next() ) {
				attStmt.close();
				m_stmt.close();
				m_stmt = m_con.createStatement();
				throw new OmsDbException("Attribute name: "+attname+" not found");
			}

			int attid = rs.getInt(1);
			int attExtern = rs.getInt(2);

			if ( attExtern == OmsObject.OMS_EXTERN_DEFAULT ) {
				// Names become placeholders, so two names give "memname IN (?,?)"; the ids found
				// are then written into the om_char_ query as literals.
				sqlBuf = new StringBuffer("SELECT memid FROM om_orgmember WHERE orgid = ");
				sqlBuf.append(orgid);
				sqlBuf.append(" AND memname IN (");

				Object[] names = new Object[nameList.size()];
				for (int i=0; i<nameList.size(); i++) {
					sqlBuf.append("?");
					names[i] = (String)nameList.elementAt(i);
					if ( i < size-1 )
						sqlBuf.append(",");
				}
				sqlBuf.append(")");

				sqlText = sqlBuf.toString();

				sqlBuf = new StringBuffer("SELECT attvalue FROM om_char_");
				sqlBuf.append(orgid);
				sqlBuf.append(" WHERE attid = ");
				sqlBuf.append(attid);
				sqlBuf.append(" AND memid IN (");

				PreparedStatement memStmt = prepare(m_con, sqlText, names);
				rs = memStmt.executeQuery();

				boolean bMore = rs.next();

				// If none of the names is a member of the organization, the call fails rather than
				// returning an empty list.
				if ( !bMore ) {
					memStmt.close();
					attStmt.close();
					m_stmt.close();
					m_stmt = m_con.createStatement();
					throw new OmsDbException("bulkGetValByAttr: memname not found");
				}

				while ( bMore ) {
					sqlBuf.append(rs.getInt(1));
					bMore = rs.next();
					if ( bMore )
						sqlBuf.append(",");
				}
				sqlBuf.append(")");
				memStmt.close();

				sqlText = sqlBuf.toString();

				rs = m_stmt.executeQuery(sqlText);

				while (rs.next())
					valList.addElement(rs.getString(1));

				m_stmt.close();
				m_stmt = m_con.createStatement();
			}

			String keyTable = null;
			String keyColumn = null;

			if ( attExtern == OmsObject.OMS_EXTERN_REL ) {

				// rs still holds the attribute row, since the OMS_EXTERN_DEFAULT branch that
				// reassigns rs cannot run together with this one; columns 3 and 4 give the
				// external table and column.
				String table = rs.getString(3);
				String column = rs.getString(4);

				// A null table name leaves this attribute without values.
				if ( table != null ) {
					String extSqlText;


					OmsOrgRel orgRel = new OmsOrgRel();
					orgRel = m_relMap.getListByName(orgname);
					keyTable = orgRel.getPrimaryKeyTable();
					keyColumn = orgRel.getPrimaryKeyColumn();

					if ( keyTable.equals(table) )
						extSqlText = "FROM "+table+" WHERE "+keyColumn+" IN(";
					else {
						extSqlText = orgRel.getForeignKey(table);
						extSqlText += keyColumn+" IN(";
					}

					sqlBuf = new StringBuffer();

					Object[] names = new Object[nameList.size()];
					for (int i=0; i<nameList.size(); i++) {
						sqlBuf.append( "?");
						names[i] = (String)nameList.elementAt(i);
						if ( i < size-1 )
							sqlBuf.append(",");
					}
					sqlBuf.append(")");

					String temp = sqlBuf.toString();

					extSqlText = "SELECT "+column+" "+extSqlText+temp;

					PreparedStatement extStmt = prepare(m_relcon, extSqlText, names);
					ResultSet extRs = extStmt.executeQuery();
					while (extRs.next())
						valList.addElement(extRs.getString(1));
					extStmt.close();
				}

				m_relstmt.close();
				m_relstmt = m_relcon.createStatement();
			}

			attStmt.close();
			m_stmt.close();
			m_stmt = m_con.createStatement();

			return valList;
		} catch (SQLException e) {
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
				if ( m_relMap != null ) {
					m_relstmt.close();
					m_relstmt = m_relcon.createStatement();
				}
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			throw new OmsDbException("OmsDbOrg"+e.getMessage());
		}
	}



	/**
	 * Builds an OmsAttribDef for each attribute attached to orgid. The outer query runs on the
	 * caller's stmt and one prepared query per attribute runs on con, so the outer result set
	 * stays open. Null extern names and columns become empty strings, reqatt 1 maps to required,
	 * and the first om_extdef row for the extern name, ordered by table and column, fills source,
	 * table and column. Appends to attList, commits con and returns the same list.
	 */
	public static OmsObList getAttDefList(Connection con, Statement stmt, OmsObList attList,
										  int orgid) throws OmsDbException {

		OmsDbOthers.debug(1, "OmsDbOrg.getAttDefList()  orgid = "+orgid);
		try {
			boolean bRequire = false;
            String extrnName = null;
            String extrnColName = null;
			String sqlText = "SELECT a.attid, a.externname, a.reqatt, b.attname, b.datatype, b.constrn, a.extern, a.externcolname "+
							 "FROM om_orgattrib a, om_attribdef b WHERE orgid="+orgid+" AND a.attid = b.attid";
			OmsDbOthers.debug(1, "OmsDbOrg.getAttDefList()  "+sqlText);
			ResultSet rs = stmt.executeQuery(sqlText);

			while (rs.next()) {
				OmsAttribDef att = new OmsAttribDef();
				att.setId(rs.getInt(1));

                extrnName = rs.getString(2);

                if ( extrnName == null )
                    extrnName = new String();

				att.setExternName(extrnName);
				bRequire = rs.getInt(3)==1;
				att.setRequire(bRequire);
				att.setName(rs.getString(4));
				att.setType(rs.getInt(5));
				att.setConstraint(rs.getInt(6));
				att.setExtern(rs.getInt(7));
                extrnColName = rs.getString(8);
                if ( extrnColName == null )
                   extrnColName = "";
                att.setExternColName(extrnColName);

                sqlText = "SELECT datasrc, tabname, colname FROM om_extdef WHERE externname = ? ORDER BY tabname, colname";
			    OmsDbOthers.debug(1, "OmsDbOrg.getAttDefList() Ext portion  "+sqlText);
                PreparedStatement inner_stmt = prepare(con, sqlText, new Object[] { extrnName });
			    ResultSet inner_rs = inner_stmt.executeQuery();

                if ( inner_rs.next() ) {
                    att.setdSource(inner_rs.getString(1));
                    att.setdTable(inner_rs.getString(2));
                    att.setdColumn(inner_rs.getString(3));
                }

				attList.addElement(att);
				OmsDbOthers.debug(6, "OmsDbOrg.getAttDefList()  attid="+att.getId()+
						", extnname="+extrnName+", bRequire="+bRequire);

                inner_stmt.close();
                inner_rs.close();
			}

            rs.close();
			OmsDbOthers.commit(con);

			return attList;
		} catch (SQLException ex) {
			throw new OmsDbException("OmsDbOrg.getAttDefList() can't get attDefList "+ex.toString());
		}
	}

	/**
	 * Links a member to an external key in om_id2key. A member can hold one link, and a second
	 * join throws OmsDupException. Nothing is committed here, and the finally block closes the
	 * statement again, ignoring any error.
	 */
	public void join(int memid, int orgid, String key) throws OmsDbException,OmsDupException {

		String sqlText = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		try {
			sqlText = "SELECT * FROM om_id2key WHERE memid="+memid;

			pStmt = m_con.prepareStatement(sqlText);

			rs = pStmt.executeQuery();

			if ( rs.next() )
				throw new OmsDupException("Cannot join.  Member already join to another key.");

			pStmt.close();

			sqlText = "INSERT INTO om_id2key(memid,mkey,orgid) VALUES(?,?,?)";

			pStmt = m_con.prepareStatement(sqlText);
			pStmt.setInt(1, memid);
			pStmt.setString(2, key);
			pStmt.setInt(3, orgid);
			pStmt.executeUpdate();
			pStmt.close();
		} catch (SQLException se){
			throw new OmsDbException(se.toString());
		} finally {
			try {
				pStmt.close();
			} catch ( Exception e ) {}
		}
	}

	/**
	 * Removes a member's om_id2key link, throwing OmsNotFoundException when there is none; nothing
	 * is committed here.
	 */
	public void unjoin(int memid) throws OmsDbException, OmsNotFoundException {

		String sqlText = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		try {
			sqlText = "SELECT * FROM om_id2key WHERE memid="+memid;

			pStmt = m_con.prepareStatement(sqlText);

			rs = pStmt.executeQuery();

			if ( !rs.next() )
				throw new OmsNotFoundException("Join entry does not exist for this member.");

			pStmt.close();

			sqlText = "DELETE FROM om_id2key WHERE memid=?";

			pStmt = m_con.prepareStatement(sqlText);
			pStmt.setInt(1, memid);
			pStmt.executeUpdate();
			pStmt.close();
		} catch (SQLException se){
			throw new OmsDbException(se.toString());
		} finally {
			try {
				pStmt.close();
			} catch ( Exception e ) {}
		}
	}


	/**
	 * Changes the key and organization of an existing om_id2key link; a missing link throws
	 * OmsNotFoundException, and nothing is committed here.
	 */
	public void rejoin(int memid, int orgid, String key) throws OmsDbException, OmsNotFoundException {

		String sqlText = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		try {
			sqlText = "SELECT * FROM om_id2key WHERE memid="+memid;

			pStmt = m_con.prepareStatement(sqlText);

			rs = pStmt.executeQuery();

			if ( !rs.next() )
				throw new OmsNotFoundException("Join entry does not exist for member.");

			pStmt.close();

			sqlText = "UPDATE om_id2key SET mkey=?,orgid=? WHERE memid=?";

			pStmt = m_con.prepareStatement(sqlText);
			pStmt.setString(1, key);
			pStmt.setInt(2, orgid);
			pStmt.setInt(3, memid);
			pStmt.executeUpdate();
			pStmt.close();
		} catch (SQLException se){
			throw new OmsDbException(se.toString());
		} finally {
			try {
				pStmt.close();
			} catch ( Exception e ) {}
		}
	}

	/**
	 * Returns the link rows stored by defineTabLinks for one attribute table, ordered by seq so
	 * the chain reads outward from the main table.
	 */
	public OmsObList getTableLinkDef(int orgId, String attribTableName) throws OmsDbException {
		OmsObList result = new OmsObList(OmsObject.OMS_TABLINKDEF_LST);
		try {
			String sqlText = "SELECT seq, taba, cola, tabb, colb FROM om_exttablink WHERE orgid="+orgId+
							 " and attribtable=? ORDER BY seq";
			OmsDbOthers.debug(1, "OmsDbOrg.getTableLinkDef()  "+sqlText);
			PreparedStatement pStmt = prepare(m_con, sqlText, new Object[] { attribTableName });
			ResultSet rs = pStmt.executeQuery();

			while (rs.next()){
				OmsTabLinkDef tDef = new OmsTabLinkDef();
				tDef.setSeq(rs.getInt(1));
				tDef.setTabA(rs.getString(2));
				tDef.setColA(rs.getString(3));
				tDef.setTabB(rs.getString(4));
				tDef.setColB(rs.getString(5));
				result.add(tDef);
			}
			pStmt.close();
			m_stmt.close();
			m_stmt = m_con.createStatement();
			return result;
		} catch (SQLException ex) {
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("DB ERROR : getTableLinkDef");
			throw new OmsDbException(ex.getMessage());
		}
	}

	/**
	 * Counts the organization's rows in om_orgmember; count(*) always returns one row, so the
	 * result is 0 for an organization with no members.
	 */
	public int getSize(int orgId, String expr) throws OmsDbException {
		int iSize = 0;
		try {
			String sqlText = "SELECT count(*) FROM om_orgmember WHERE orgid="+orgId;
			OmsDbOthers.debug(1, "OmsDbOrg.getTableLinkDef()  "+sqlText);
			ResultSet rs = m_stmt.executeQuery(sqlText);
			if (rs.next()){
				iSize = rs.getInt(1);
			}
			m_stmt.close();
			m_stmt = m_con.createStatement();
			return iSize;
		} catch (SQLException ex) {
			try {
				m_stmt.close();
				m_stmt = m_con.createStatement();
			} catch (SQLException exx) {
				throw new OmsDbException(exx.getMessage());
			}
			System.out.println("DB ERROR : getSize()");
			throw new OmsDbException(ex.getMessage());
		}
	}

	/**
	 * Creates a prepared statement and binds params in order from index 1: Integer values with
	 * setInt, anything else cast to String and bound with setString. A binding failure closes the
	 * statement before rethrowing, so the caller only has to close statements it receives.
	 */
	private static PreparedStatement prepare(Connection con, String sqlText, Object[] params) throws SQLException {
		PreparedStatement pStmt = con.prepareStatement(sqlText);
		try {
			for (int i=0; i<params.length; i++) {
				if ( params[i] instanceof Integer )
					pStmt.setInt(i+1, ((Integer)params[i]).intValue());
				else
					pStmt.setString(i+1, (String)params[i]);
			}
		} catch (SQLException e) {
			pStmt.close();
			throw e;
		}
		return pStmt;
	}

	/**
	 * Runs one parameterised update, returns the affected row count and always closes its
	 * statement.
	 */
	private static int executeUpdate(Connection con, String sqlText, Object[] params) throws SQLException {
		PreparedStatement pStmt = prepare(con, sqlText, params);
		try {
			return pStmt.executeUpdate();
		} finally {
			pStmt.close();
		}
	}

    /**
     * Closes only m_stmt; m_relstmt and both connections are not closed here.
     */
    public void close() {
        try {
            if (m_stmt != null)
               m_stmt.close();
        } catch (SQLException e) {}
    }
}
