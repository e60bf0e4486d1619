package oct.omm.db.dbrel;

import java.sql.ResultSet;
import java.sql.Statement;

import oct.omm.client.OmsOrgRel;
import oct.omm.common.OmsException;
import oct.omm.db.OmsDbOthers;
import oct.omm.db.OmsRelMap;

// Osql ---------------------------
//
// Convert Omm query to SQL format.

// ------------------------------------------------------------------
//----------------- Omm query to SQL statement -----------------------
//
//The generated SQL statement has three parts: SELECT, FROM, and WHERE.
//The general format is described below:
//
//	SELECT DISTINCT itb.memid
//	FROM om_int_<orgid> itb, om_char_<orgid> ctb
//	WHERE ctb.memid = itb.memid		(join expression)
//	AND (itb.value between <start val> and <stop val> AND
//		(
//		ctb.value = <val> AND ctb.attrid = <attrid> OR
//		ctb.value = <val>
//		)
//	)

public class Osql {

	//---- static members ----------------------

	public static final int INT_TABLE = 1;		// result code table
	/**
	 * Each slot holds exactly one of these codes, and the shown code compares them only by
	 * equality. -1 is reserved for a failed conversion.
	 */
	public static final int FLOAT_TABLE = 2;
	public static final int CHAR_TABLE = 4;
	public static final int DATE_TABLE = 16;
	public static final int MEM_TABLE = 8;
	public static final int CXT_TABLE = 10;

	public static final int RC_TABLESIZE = 10;		// max number of RC codes
													//  one for each subexpression

	//---- data members ----------------------

	protected String m_sqlText;
	protected int[] m_rcTable;
	protected int m_idx;
	protected boolean validSQLstmt = true;
	protected int m_firstTimeNonCxtExpr;	// for result code table traversal
	protected boolean joinExprExist = false;

	//---- constructors ----------------------

	public Osql() { m_firstTimeNonCxtExpr = 0; }

	// --------------------------------------------------------------

	public void constructSQL(OorVector orVector, int orgId) throws OmsException {

			String whereStr = new String();

			// Null and empty OR vectors are both rejected before m_sqlText is reset.
			if (orVector == null) {
				throw new OmsException("Osql: no expression.");
			}
			if (orVector.size() == 0) {
				throw new OmsException("Osql: no expression.");
			}

			// Order matters. WHERE fills m_rcTable and m_idx. SELECT reads them and sets
			// m_firstTimeNonCxtExpr. FROM needs all three. m_sqlText ends up as SELECT + FROM, and
			// the FROM part also carries the WHERE keyword and text.
			try {
				//---- construct SQL statement -----------------------

				m_sqlText = new String();

				//---- construct the WHERE clause first, because it will be
				//     used to determine the contents of FROM clause
				whereStr = constructWHEREclause(orVector, orgId);

				//---- construct the SELECT clause -------------------
				m_sqlText += constructSELECTclause();

				//---- construct the FROM clause ---------------------
				m_sqlText += constructFROMclause(orgId, whereStr);

			} catch (OmsException ex) {
				throw ex;
			} catch (Exception ex) {
				// OmsException passes through unchanged; any other exception keeps only its
				// message.
				throw new OmsException(ex.getMessage());
			}
	}

	// --------------------------------------------------------------

	private String constructSELECTclause() throws OmsException {

			String selectStr = new String();
			int i = 0;

			try {
				//---- first skip all the context expressions ---------
				while(m_rcTable[i] == CXT_TABLE) i++;

				//---- need to save it for join expr for the FROM clause
				m_firstTimeNonCxtExpr = i;
				switch (m_rcTable[i]) {
					case INT_TABLE:
						selectStr = "SELECT DISTINCT i" + i + ".memid FROM ";
						break;
					case FLOAT_TABLE:
						selectStr = "SELECT DISTINCT f" + i + ".memid FROM ";
						break;
					case CHAR_TABLE:
						selectStr = "SELECT DISTINCT c" + i + ".memid FROM ";
						break;
					case MEM_TABLE:
						// Member rows use the c prefix too, matching the alias built for MEM_TABLE
						// in the FROM clause.
						selectStr = "SELECT DISTINCT c" + i + ".memid FROM ";
						break;
					case DATE_TABLE:
						selectStr = "SELECT DISTINCT d" + i + ".memid FROM ";
						break;
					default:
						validSQLstmt = false;
						throw new OmsException("Error in constructing SQL statement - SELECT.");
				}

				// The select clause is comprised of only one single phrase.

			} catch (OmsException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new OmsException(ex.getMessage());
			}
			return selectStr;
	}

	// -------------------------------------------------------------

	private String constructFROMclause(int orgId, String whereStr
			) throws OmsException {

		String fromStr = new String();
		boolean comma = false;		// for comma separator
		String join = new String();
		String joinInit = new String();
			// e.g. "ctb.memid = itb.memid and itb.memid = " .... not terminated with ")"
			// used to join tables for AND expressions only
		char c = ' ';

				try {
					// The FROM clause is based on each subexpression. For each subexpression,
					//  if it has pointer to a table, need to add it to the FromStr.

					for (int i = 0; i < m_idx; i++) {

						switch (m_rcTable[i]) {
							case INT_TABLE:
								if (comma) fromStr += ", ";
								fromStr += "om_int_";
								fromStr += orgId;
								fromStr += " i";
								fromStr += i;
								c = 'i';
								comma = true;
								break;

							case FLOAT_TABLE:
								if (comma) fromStr += ", ";
								fromStr += "om_float_";
								fromStr += orgId;
								fromStr += " f";
								fromStr += i;
								c = 'f';
								comma = true;
								break;

							case CHAR_TABLE:
								if (comma) fromStr += ", ";
								fromStr += "om_char_";
								fromStr += orgId;
								fromStr += " c";
								fromStr += i;
								c = 'c';
								comma = true;
								break;

							case MEM_TABLE:
								if (comma) fromStr += ", ";
								// om_orgmember has no orgid suffix, unlike the typed value tables.
								fromStr += "om_orgmember";
								fromStr += " c";
								fromStr += i;
								c = 'c';
								comma = true;
								break;

							case DATE_TABLE:
								if (comma) fromStr += ", ";
								fromStr += "om_date_";
								fromStr += orgId;
								fromStr += " d";
								fromStr += i;
								c = 'd';
								comma = true;
								break;

							case CXT_TABLE:
								break;

							default:
								validSQLstmt = false;
								throw new OmsException("Error in constructing SQL statement - FROM.");
						}

						// don't need join expr for context expr (no table)
						if (m_rcTable[i] != CXT_TABLE) {
							// The first table alias becomes the left side of every join term. With
							// codes {CXT, CHAR, INT} and orgid 5 the FROM list is "om_char_5 c1,
							// om_int_5 i2" and the join is "c1.memid = i2.memid ". A third table
							// would add "and c1.memid = ...".
							if (i == m_firstTimeNonCxtExpr) {
								joinInit += c;	joinInit += i;
								joinInit += ".memid = "; 
							} else {
								// add this join expression to the join statement
								if (joinExprExist) join += "and ";
								join += joinInit;
								join += c; join += i; join += ".memid ";
								joinExprExist = true;
							}
						}

					}
					fromStr += " WHERE ";
					// add the join expression string, which is not terminated with ")"
					if (join.length() != 0) {
						fromStr += join;
						fromStr += " AND (";
					}
					fromStr += whereStr;
					// terminate the join expression
					if (join.length() != 0) fromStr += ')';

				} catch (OmsException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new OmsException(ex.getMessage());
				}

		return(fromStr);
	}

	// --------------------------------------------------------------

	public String constructWHEREclause(OorVector orVector, int orgId) throws OmsException {

		String whereStr = new String();
		m_idx = 0;
		// The table and count are rebuilt on every call, so they describe only the latest query.
		m_rcTable = new int[RC_TABLESIZE];
		int i; int j;

				try {
					// Each AND group is wrapped in parentheses and groups are joined by OR.
					// [[a,b],[c]] gives "(a AND b) OR (c)". Aliases use the running m_idx, so they
					// stay unique across groups.
					for (i = 0; i < orVector.size(); i++) {

						String andStr = new String();
						int andVectorSize = ((OandVector)orVector.elementAt(i)).size();
						// start the AND expression
						andStr = "(";
						for(j = 0; j < andVectorSize; j++) {
							andStr += constructWHEREsubclause(
								(Oexpr)((OandVector)orVector.elementAt(i)).elementAt(j),
								m_idx, m_rcTable, orgId);
							m_idx++;
							// The check runs after the increment, so index 9 is the last slot
							// written before the throw. A query with ten or more subexpressions in
							// total is rejected, and nine is the most accepted. m_idx does not
							// restart per AND group, so the limit covers the whole query.
							if (m_idx >= RC_TABLESIZE) {
								throw new OmsException("RC tablesize exceeded.");
							}
							// append AND separator
							if (j < andVectorSize-1) andStr += (" AND ");
						} //---- for loop of processing AND vector
						andStr += ")";	// close the AND expression
						whereStr += andStr;
						// append OR connector
						if (i < orVector.size()-1) whereStr += (" OR ");
					} //---- for loop of processing OR vector

				} catch (OmsException ex) {
					throw ex;
				}

		return(whereStr);
	}

	// --------------------------------------------------------------

	public String constructWHEREsubclause(Oexpr expr, int idx, int[] retCode,
							int orgId) throws OmsException {

		//---- for each expr, determine its format and convert to sql format

				try {

					//---- construct each statement for individual expression, according to its
					//---- data type and general type
					if (expr.isCxt()) {
						retCode[idx] = expr.convertCxtExprToSQL(idx);
					} else {
						retCode[idx] = expr.convertExprToSQL(idx, orgId);
					}
					// -1 from the conversion marks failure. Any other value is stored as this
					// slot's table code, which SELECT and FROM read later. getSQLStr is read only
					// after the conversion call.
					if (retCode[idx] == -1)
						throw new OmsException(
							"Error in constructing SQL statement.");
				} catch (OmsException ex) {
					throw ex;
				}

		//---- return the statement of this expression
		return(expr.getSQLStr());

	}

	// --------------------------------------------------------------

	public String GetSQLExpr() { return(m_sqlText); }
	public boolean isSQLStmtValid() { return(validSQLstmt); }

	// --------------------------------------------------------------
	// Builds an LDAP filter from the query

	public void constructLdapFilter(OorVector orVector, int orgId, Statement stmt) 
								throws OmsException {

			StringBuffer whereStrBuf = new StringBuffer(256);
			m_idx = 0;
			int i,j;

				try {
					// LDAP filters use prefix notation. Groups [[a,b],[c]] give (|(&ab)c). A
					// single OR group, or a group with a single term, gets no operator wrapper.
					if (orVector.size() > 1) whereStrBuf.append("(|");
					for (i = 0; i < orVector.size(); i++) {

						StringBuffer andStr = new StringBuffer();
						int andVectorSize = ((OandVector)orVector.elementAt(i)).size();

						if (andVectorSize > 1) andStr.append("(&");

						for(j = 0; j < andVectorSize; j++) {

							Oexpr oExpr = (Oexpr)((OandVector)orVector.elementAt(i)).elementAt(j);
							andStr.append(oExpr.constructSimpleLdapExpr(orgId, stmt));
							m_idx++;

						} // ----- end of AND vector loop ----------

						if (andVectorSize > 1) andStr.append(')');
						whereStrBuf.append(andStr.toString());

					} //--- end of OR vector loop -----------------
					if (orVector.size() > 1) whereStrBuf.append(')');
					
					// Do some cleanup - replace wildcard '%' with '*'
					// and undouble the single quotes the values carry for SQL
					String whereStr = whereStrBuf.toString();
					whereStr = replace(whereStr, "%", "*", false);
					
					whereStr = removeQ(whereStr);

					//-----
					m_sqlText = whereStr;
					OmsDbOthers.debug(5, "LDAP filter: [" + whereStr + "]");
					
				} catch (Exception e) {
					// Every failure here, OmsException included, is rewrapped with only its
					// message.
					throw new OmsException(e.getMessage());
				}
		   
	}

	/**
	 * Replaces every occurrence of oldS with newS. With bBracket, the character after oldS and the
	 * next ')' after it are also dropped, e.g. replace("f(x)", "f", "g", true) gives "gx". newS
	 * must not contain oldS, or the loop never ends. With bBracket a ')' must follow each match.
	 */
	static String replace(String org, String oldS, String newS, boolean bBracket) {

		int idx;
		String s;
		
		int len = oldS.length();
		if (bBracket) len++;
		while((idx = org.indexOf(oldS))!=-1) {
			s = org.substring(0, idx);
			s += newS;
			if (bBracket) {
				int idx1 = org.indexOf(')', idx+len);
				s += org.substring(idx+len, idx1);
				s += org.substring(idx1+1, org.length());
			}
			else s += org.substring(idx+len, org.length());
			org = s;
		}
		
		return org;		
	}

	/**
	 * Keeps each single quote and drops the character right after it, so doubled quotes collapse:
	 * O''Brien becomes O'Brien.
	 */
	static String removeQ(String org) {

		int idx;
		String s = "", s1 = "";
		int begin = 0;
		while((idx = org.indexOf('\'', begin))!=-1) {
			s1 = org.substring(begin, idx+1);
			s += s1;
			begin = idx+2;
		}
		s1 = org.substring(begin, org.length());
		s += s1;
		
		return s;		
	}
	
	static String removeB(String org) {
		
		int countH = 0;
		int countT = 0;
		char c;
		int i;
		char buf[] = org.toCharArray();
		for (i = 0; i < org.length(); i++) {
			c = buf[i];
			if (c != ' ') {
				if (c == '(') countH++;
				else break;
			}
		}
		for (i = org.length()-1; i >= 0; i--) {
			c = buf[i];
			if (c != ' ') {
				if (c == ')') countT++;
				else break;
			}
		}
		
		int num = Math.min(countH, countT) -1;
		if (num > 0) {
			String s = org.substring(num, org.length()-num-1);
			org = s;
		}
		
		return org;
	}

	/***********************************************************
	//------------------------------------------------
	//
	//   The following methods support dynamic relation
	//
	//------------------------------------------------
	************************************************************/
	
	public void constructRelSQL(OorVector orVector, int orgId, Statement stmt, Statement relstmt, OmsRelMap relMap) 
										throws OmsException {
		String whereStr = new String();
		String [] fkTable = new String[1];

			if (orVector == null) {
				throw new OmsException("Osql: no expression.");
			}
			if (orVector.size() == 0) {
				throw new OmsException("Osql: no expression.");
			}

			try {

				// Get the org name
				String sqlText = "SELECT orgname FROM om_orgname WHERE orgid = " + orgId;
				ResultSet rs = stmt.executeQuery(sqlText);
				rs.next();
				String orgname = rs.getString(1);
				rs.close();

				// retrieve the relational pkey by org name 
				OmsOrgRel orgRel = relMap.getListByName(orgname);				
				// The organisation name is the key into relMap for the primary-key table and
				// column used by every alias.
				String keyTable = orgRel.getPrimaryKeyTable();
				String keyColumn = orgRel.getPrimaryKeyColumn();
				
				//---- construct SQL statement -----------------------
				m_sqlText = new String();

				//---- construct the WHERE clause first, because it will be
				//     used to determine the contents of FROM clause
				whereStr = constructRelWHEREclause(orVector, orgId, orgname, keyTable, keyColumn, stmt, relstmt, relMap, fkTable);

				//---- construct the SELECT clause -------------------
				m_sqlText += constructRelSELECTclause(keyColumn);

				//---- construct the FROM clause ---------------------
				if (fkTable[0] == null) {	// no extern attributes
					m_sqlText += constructRelFROMclause(orgId, keyTable, keyColumn, whereStr, null, null, null);
				}
				else {						// there is extern attribute
					// Both columns are looked up by the single foreign table recorded while
					// building WHERE.
					String pkColumn = orgRel.getForeignKeyColumn(fkTable[0]);
					String linkColumn = orgRel.getLinkColumn(fkTable[0]);
					m_sqlText += constructRelFROMclause(orgId, keyTable, keyColumn, whereStr, fkTable[0], pkColumn, linkColumn);
				}

			} catch (OmsException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new OmsException(ex.getMessage());
			}
	}


	private String constructRelSELECTclause(String keyColumn) throws OmsException {

		String selectStr = new String();
		int i = 0;

		try {
				//---- first skip all the context expressions ---------
				while(m_rcTable[i] == CXT_TABLE) i++;

				//---- need to save it for join expr for the FROM clause
				m_firstTimeNonCxtExpr = i;
				switch (m_rcTable[i]) {
					case INT_TABLE:
						// Selects the primary-key column of the first non-context alias instead of
						// memid.
						selectStr = "SELECT DISTINCT i" + i + "." + keyColumn + " FROM ";
						break;
					case FLOAT_TABLE:
						selectStr = "SELECT DISTINCT f" + i + "." + keyColumn + " FROM ";
						break;
					case CHAR_TABLE:
						selectStr = "SELECT DISTINCT c" + i + "." + keyColumn + " FROM ";
						break;
					case MEM_TABLE:
						selectStr = "SELECT DISTINCT c" + i + "." + keyColumn + " FROM ";
						break;
					case DATE_TABLE:
						selectStr = "SELECT DISTINCT d" + i + "." + keyColumn + " FROM ";
						break;
					default:
						validSQLstmt = false;
						throw new OmsException("Error in constructing SQL statement - SELECT.");
				}

				// The select clause is comprised of only one single phrase.

			} catch (OmsException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new OmsException(ex.getMessage());
			}
		OmsDbOthers.debug(5, "Osql: Select statement = " + selectStr);
		return(selectStr);
	}

	// -------------------------------------------------------------

	private String constructRelFROMclause(int orgId, String keyTable, String keyColumn, String whereStr, String fkTable, String pkColumn, String linkColumn	) throws OmsException {

		String fromStr = new String();
		String andStr = new String();
		boolean comma = false;		// for comma separator
		String join = new String();
		String joinInit = new String();
		char c = ' ';

				try {
					// The FROM clause is based on each subexpression. For each subexpression,
					//  if it has pointer to a table, need to add it to the FromStr.

					for (int i = 0; i < m_idx; i++) {

						switch (m_rcTable[i]) {
							case INT_TABLE:
								if (comma) fromStr += ", ";
								// Every typed subexpression reads from the same keyTable, told
								// apart only by its alias.
								fromStr += keyTable;
								fromStr += " i";
								fromStr += i;
								c = 'i';
								comma = true;
								break;

							case FLOAT_TABLE:
								if (comma) fromStr += ", ";
								fromStr += keyTable;
								fromStr += " f";
								fromStr += i;
								c = 'f';
								comma = true;
								break;

							case CHAR_TABLE:
							case MEM_TABLE:
								if (comma) fromStr += ", ";
								fromStr += keyTable;
								fromStr += " c";
								fromStr += i;
								c = 'c';
								comma = true;
								break;

							case DATE_TABLE:
								if (comma) fromStr += ", ";
								fromStr += keyTable;
								fromStr += " d";
								fromStr += i;
								c = 'd';
								comma = true;
								break;

							case CXT_TABLE:
								break;

							default:
								validSQLstmt = false;
								throw new OmsException("Error in constructing SQL statement - FROM.");
						}

						// dynamic relational database
						if (fkTable != null && m_rcTable[i] != CXT_TABLE) {
							fromStr += ", " + fkTable + " fk" + i;
							andStr += " AND " + c + i + "." + pkColumn + " = " + "fk" + i + "." + linkColumn; 
						}

						// don't need join expr for context expr (no table)
						if (m_rcTable[i] != CXT_TABLE) {
							if (i == m_firstTimeNonCxtExpr) {
								joinInit += c;	joinInit += i;
								// Aliases are joined on keyColumn here rather than on memid.
								joinInit += "." + keyColumn + " = "; 
							} else {
								// add this join expression to the join statement
								if (joinExprExist) join += "and ";
								join += joinInit;
								join += c; join += i; join += "." + keyColumn + " ";
								joinExprExist = true;
							}
						}

					}
					fromStr += " WHERE ";
					// add the join expression string, which is not terminated with ")"
					if (join.length() != 0) {
						fromStr += join;
						fromStr += " AND (";
					}
					// When a foreign table is joined, the WHERE text gets its own parentheses.
					// This keeps its ORs from absorbing the pk/link conditions appended after it.
					fromStr += (fkTable != null) ? "(" + whereStr + ")" : whereStr;
					// terminate the join expression
					if (join.length() != 0) fromStr += ')';
					// add the AND clause
					if (fkTable != null) fromStr += andStr;					

				} catch (OmsException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new OmsException(ex.getMessage());
				}
		OmsDbOthers.debug(5, "Osql: From statement = " + fromStr);
		return(fromStr);
	}

	// --------------------------------------------------------------

	public String constructRelWHEREclause(OorVector orVector, int orgId, String orgname, 
			String keyTable, String keyColumn, Statement stmt, Statement relstmt, OmsRelMap relMap, String [] fkTable) throws OmsException {

		String whereStr = new String();
		m_idx = 0;
		m_rcTable = new int[RC_TABLESIZE];
		int i; int j;

				try {
					for (i = 0; i < orVector.size(); i++) {

						String andStr = new String();
						int andVectorSize = ((OandVector)(orVector.elementAt(i))).size();
						// start the AND expression
						andStr = "(";
						for(j = 0; j < andVectorSize; j++) {
							andStr += constructRelWHEREsubclause(
								(Oexpr)((OandVector)orVector.elementAt(i)).elementAt(j),
								m_idx, m_rcTable, orgId, orgname, keyTable, keyColumn, stmt, relstmt, relMap, fkTable);
							m_idx++;
							if (m_idx >= RC_TABLESIZE) {
								throw new OmsException("RC tablesize exceeded.");
							}
							// append AND separator
							if (j < andVectorSize-1) andStr += (" AND ");
						} //---- for loop of processing AND vector
						andStr += ")";	// close the AND expression
						whereStr += andStr;
						// append OR connector
						if (i < orVector.size()-1) whereStr += (" OR ");
					} //---- for loop of processing OR vector

				} catch (OmsException ex) {
					throw ex;
				}
		OmsDbOthers.debug(5, "Osql: Where statement = " + whereStr);
		return(whereStr);
	}

	// --------------------------------------------------------------

	public String constructRelWHEREsubclause(Oexpr expr, int idx, int[] retCode,
							int orgId, String orgname, String keyTable,
							String keyColumn, Statement stmt, Statement relstmt, OmsRelMap relMap,
							String [] fkTable) throws OmsException {

		String [] attrExternName = new String[1];
		String [] attrExternColName = new String[1];
		//---- for each expr, determine its format and convert to sql format
				try {
					// --- construct each statement for individual expression, according to its ---
					// --- data type and general type

					// dynamic sql, get expr's relational database connection info
					expr.dbGetAttrExternInfo(orgId, expr.getAttrId(), attrExternName, attrExternColName, stmt);

					// fkTable[0] is an out-parameter shared by every subexpression. Each attribute
					// whose extern table differs from keyTable overwrites it, so only the last
					// such table reaches the FROM clause.
					if (! keyTable.equals(attrExternName[0])) fkTable[0] = attrExternName[0];


					if (expr.isCxt()) {
						retCode[idx] = expr.convertCxtExprToSQL(idx);
					} else {
						retCode[idx] = expr.convertExprToSQL(idx, orgId, stmt, relstmt, relMap, 
							keyTable, keyColumn, attrExternName[0], attrExternColName[0]);
					}
					if (retCode[idx] == -1)
						throw new OmsException(
							"Osql: Error in constructing SQL statement.");
				} catch (OmsException ex) {
					throw ex;
				}

		//---- return the statement of this expression
		return(expr.getSQLStr());
	}

}
