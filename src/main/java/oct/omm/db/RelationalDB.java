/*
 * Inserts a new member of an organization into that organization's external relational tables,
 * using table, column and link metadata read from the om_* catalog tables. The constructor loads
 * the org type and key settings, builds one XTable per external table from the om_exttablink rows,
 * then calls populateAttrInfo to attach attribute columns to those tables. insertMember sorts the
 * tables by link count, groups the supplied values by home table and has each XTable insert its
 * own row. The main table's key can span several columns, encoded with MULTI_KEY_DELIMITER between
 * values and as 3-bit type codes packed into an int.
 */
package oct.omm.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;

import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.server.OmsPoolManager;

public class RelationalDB {
	private Connection m_ommConn;

	private int m_orgId;

	private String m_memName;

	private boolean m_convert;

	/**
	 * True for native orgs; then the metadata comes from om_extatt and insertMember refuses to
	 * create members.
	 */
	private boolean m_ommNative;

	/**
	 * True for user org types; insertMember then also writes the password into m_passCol.
	 */
	private boolean m_restricted;

	/**
	 * Set when the constructor is given a value list; insertMember refuses to run on such an
	 * instance.
	 */
	private boolean m_partial;

	private String m_datasrc;

	private String m_mainTable;

	/**
	 * Key column name of the main table, possibly several names joined by MULTI_KEY_DELIMITER.
	 */
	private String m_column;

	/**
	 * Packed key types of the key columns, 3 bits per column, as read by decodeMultiType.
	 */
	private int m_keytype;

	private String m_passCol;

	/**
	 * Table name to XTable; always holds the main table, plus every table named in om_exttablink.
	 */
	private HashMap m_tables;

	/**
	 * Attribute id to the XTable that stores it, filled by populateAttrInfo and used to route
	 * values in insertMember.
	 */
	private HashMap m_id2table;
	
	/**
	 * Separator used both between key values and between key column names; the static block may
	 * replace the default.
	 */
	public static String MULTI_KEY_DELIMITER ="/";
	
	
	static 	{
		// Falls back to "/" when the omm bundle or its MULTI_KEY_SEPARATOR key is missing (the
		// exception is caught and ignored), or when the first character is a digit, a letter or in
		// the illegal member-name set.
		String separator="/";
		try {
			ResourceBundle prop=ResourceBundle.getBundle("omm");
			separator=prop.getString("MULTI_KEY_SEPARATOR");
			if ( separator == null ) separator="/";
			char sep;
			sep= separator.charAt(0);
			if ( OmsObject.OMS_ILLEGAL_MEM_CHAR.indexOf(separator) >=0  || 
					(sep >='0' && sep <= '9') || (sep >='A' && sep <='Z') ||
					(sep >= 'a' && sep <= 'z' ) )  separator="/";
		} catch ( Exception e ) {
			
		}
		MULTI_KEY_DELIMITER=separator;
		System.out.println("Multi-Key Separator: "+separator);
	}
	
	

	public RelationalDB(Connection ommConn, int orgId) throws OmsDbException {
		this(ommConn, orgId, null);
	}

	public RelationalDB(Connection ommConn, int orgId, OmsObList valList)
			throws OmsDbException {
		m_ommConn = ommConn;
		m_orgId = orgId;
		PreparedStatement stmt = null;

		try {

			// The supplied list is not read beyond this null test.
			if (valList == null)
				m_partial = false;
			else
				m_partial = true;

			String sql = "SELECT orgtype FROM om_orgname WHERE orgid="
					+ orgId;
			stmt = m_ommConn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				// The cases fall through on purpose: a native user org sets m_restricted and then
				// the native flags, and the two non-native user types set m_restricted before
				// sharing the non-native branch.
				switch (rs.getInt(1)) {
				case OmsObject.OMS_NATIVE_USER_ORG:
					m_restricted = true;
				case OmsObject.OMS_NATIVE_NONUSER_ORG:
					m_ommNative = true;
					m_convert = false;
					break;
				case OmsObject.OMS_NON_NATIVE_REL_USER_ORG:
				case OmsObject.OMS_NON_NATIVE_ACTIONAL_USER_ORG:
					m_restricted = true;
				case OmsObject.OMS_NON_NATIVE_REL_NONUSER_ORG:
				case OmsObject.OMS_NON_NATIVE_ACTIONAL_NONUSER_ORG:
					// extorg
					m_ommNative = false;
					break;
				default:
					throw new OmsDbException("Invalid organization type: "
							+ orgId);
				}

				// get external table information
				if (m_ommNative) {
					// Native orgs have no password column, so only four columns are read; the
					// fifth (mpasscol) is read only for external orgs.
					sql = "SELECT datasrc,attmtable,attmkeycol,mkeytype FROM om_extatt "
							+ "WHERE orgid=" + orgId;
				} else {
					sql = "SELECT mdatasrc,mtable,mkeycol,mkeytype,mpasscol FROM om_extorg"
							+ " WHERE orgid=" + orgId;
				}
				stmt.close();
				stmt = m_ommConn.prepareStatement(sql);
				rs = stmt.executeQuery();
				if (rs.next()) {
					m_datasrc = rs.getString(1);
					m_mainTable = rs.getString(2);
					m_column = rs.getString(3);
					m_keytype = rs.getInt(4);
					if (!m_ommNative)
						m_passCol = rs.getString(5);
				} else
					throw new OmsDbException(
							"Could not obtain external table information for org "
									+ orgId);

				// get table-link information
				m_tables = new HashMap();
				m_id2table = new HashMap();
				// The main table is registered first so that link rows naming it extend this same
				// object instead of creating a second one.
				XTable main = new XTable(m_mainTable);
				m_tables.put(m_mainTable, main);
				// Ordering by attribtable then seq keeps each table's rows together and adds each
				// table's links in sequence order; tabl is looked up again only when the table
				// name changes.
				sql = "SELECT attribtable,taba,cola,tabb,colb,seq FROM om_exttablink "
						+ "WHERE orgid="
						+ orgId
						+ " ORDER BY attribtable,seq";
				stmt.close();
				stmt = m_ommConn.prepareStatement(sql);
				rs = stmt.executeQuery();
				ArrayList fullLinks = new ArrayList();
				XTable tabl = main;
				while (rs.next()) {
					String currTable = rs.getString(1);
					if (!currTable.equals(tabl.getName())) {
						if (m_tables.containsKey(currTable)) {
							tabl = (XTable) m_tables.get(currTable);
						} else {
							tabl = new XTable(currTable);
							m_tables.put(currTable, tabl);
						}
					}
					// Each row adds four entries (from table, from column, to table, to column) to
					// the table's flat link list.
					tabl.addLinkSequence(rs.getString(2), // from table
							rs.getString(3), // from column
							rs.getString(4), // to table
							rs.getString(5)); // to column

				}

				// Attribute metadata can only be attached after every table is in m_tables, since
				// an attribute on an unknown table makes populateAttrInfo throw.
				populateAttrInfo(); // get orgattrib,attribdef and extdef info

			} else {
				throw new OmsDbException("No such organization: " + orgId);
			}

		} catch (OmsDbException ode) {
			// The statement is closed before rethrowing; the finally block also tries to close it
			// again, and any error there is ignored.
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e2) {
			}
			throw ode;
		} catch (Exception e) {
			throw new OmsDbException("Error: " + e.toString());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e2) {
			}
		}
	}

	
	/**
	 * Set the Multi-key delimiter
	 * @param delim
	 * @throws OmsException 
	 */
	public static void setMutliKeyDelimiter(String delim) throws OmsException {
		// Only a delimiter found past the first position of the illegal-character string is
		// rejected; the new value affects all later encode and decode calls.
		if ( OmsObject.OMS_ILLEGAL_MEM_CHAR.indexOf(delim) > 0) 
			throw new OmsException("Delimiter is illegal.");
		MULTI_KEY_DELIMITER=delim;
	}
	
	public static String getMutliKeyDelimiter() {
		return MULTI_KEY_DELIMITER;
	}
	
	/**
	 * Count the number of keys in a multi-key String 
	 * @param mkeys
	 * @return
	 */
	public static int countMultiKey(String mkeys) {
		// StringTokenizer skips empty tokens between adjacent delimiters, and blank tokens are not
		// counted, so "A1//B1/ " with "/" counts 2.
		StringTokenizer stk = new StringTokenizer(mkeys,MULTI_KEY_DELIMITER,false);
		int count =0;
		while ( stk.hasMoreTokens()) {
			String token= stk.nextToken();
			if (token.trim().length() > 0) count++;
		}
		return count;
	}
	
	/**
	 * Decode Multi Key to list
	 * @param mkeys - String Multi Key e.g. A1/B1/C1/D1
	 * @return ArrayList with item of key String elements
	 */
	public static List decodeMultiKey(String mkeys) {
		// Returns the tokens in order; with "/" as delimiter, "A1/B1/C1" yields [A1, B1, C1] and
		// empty pieces between repeated delimiters are dropped.
		StringTokenizer stk = new StringTokenizer(mkeys,MULTI_KEY_DELIMITER,false);
		ArrayList k = new ArrayList();
		while(stk.hasMoreTokens()) { 
			String token = stk.nextToken();
			token.trim();
			if (token.length() > 0 ) k.add(token);
		}
		return k;
	}
	
	/**
	 * Encode a List of keys(String) into a multi-key encoded String Key
	 * There will only be 5 keys maximum and the MULTI-KEY-DELIMITER will
	 * be inter-seperated between the keys.
	 * 
	 * @param keys - each key element must be non-null and non-empty
	 * @return String  multikey encoded e.g. A1/B1/C1
	 */
	public static String encodeMultiKey(List keys) throws OmsException {
		// Keys are joined with the current delimiter, so [A1, B1] gives "A1/B1"; a list of more
		// than five keys, or any null or blank key, throws instead.
		String encodedKey="";
		if ( keys.size() > 5 ) throw new OmsException("Maximum keys exceeded.");
		
		for(int i=0;i<keys.size();i++) {
			String s=(String)keys.get(i);
			if ( s == null || s.trim().length() == 0 ) 
				throw new OmsException("Invalid Key.  Key is null or empty.");
			if ( i==0 ) 
				encodedKey = s;
			else 
				encodedKey = encodedKey +MULTI_KEY_DELIMITER +s;
		}
		return encodedKey;	
	}
	
	
	/**
	 * Decode Multi-Key Type into a list of Integer key types
	 * @param keyTypes - int bit-representation of the key types - 
	 *                   there is no delimiter as each key is represented by a 3 bit value
	 * @return ArrayList with key types of Integer
	 */
	public static List decodeMultiType(int keyTypes) {
		// Only the array length is read, so at most five 3-bit slots are decoded.
		int[] mask ={7,56,448,3584,28672};
		ArrayList res = new ArrayList();
		int max = mask.length;
		for(int i=0;i<max;i++) {
			// Slot i holds bits 3i..3i+2; for keyTypes 17 the slots read 1, then 2, then 0, which
			// stops decoding and returns [1, 2].
			int type = (keyTypes >>> (i*3) & (7)); 
			if ( type == 0 ) return res;  // assume no more keys
			res.add(new Integer(type));
		}
		return res;
	}
	
	/**
	 * Encode Multi-Key Type into an int value
	 * @param types - list of key types (total 5 element maximum).
	 *   Invalid types are any type not between 1 .. 7 
	 * @return int
	 * @throws oct.omm.common.OmsException
	 */
	public static int encodeMultiType(List types) throws OmsException {
		// Each type must fit in 3 bits (1 to 7) so that 0 can mark the end of the list for
		// decodeMultiType.
		int[] mask ={7,56,448,3584,28672};
		int encodedType=0;
		if ( types.size() > 5 ) throw new OmsException("Maximum number of key types exceded.");
		for(int i=0;i<types.size();i++) {
			int aType = ((Integer)types.get(i)).intValue();
			if ( aType > 7 || aType < 1) throw new OmsException("Invalid key type: "+ aType);
			// Type i is shifted into bits 3i..3i+2; [1, 2] encodes to 1 + (2 << 3) = 17.
			encodedType += (aType << (3*i));
		}
		return encodedType;
	}
	
	
	public String getDataSrc() {
		return m_datasrc;
	}

	protected void populateAttrInfo() throws OmsDbException {
		// get orgattrib,attribdef and extdef info
		PreparedStatement stmt = null;
		try {
			// Joins om_orgattrib, om_attribdef and om_extdef to get each relational, non-raw
			// attribute of this org together with its required flag, data type, constraint and its
			// external table and column.
			String sql = "SELECT a.attid,a.reqatt,b.datatype,b.constrn,c.tabname,c.colname FROM "
					+ "om_orgattrib a, om_attribdef b, om_extdef c "
					+ "WHERE a.attid=b.attid AND a.externname=c.externname AND a.orgid="
					+ m_orgId
					+ " AND a.extern="
					+ OmsObject.OMS_EXTERN_REL
					+ " AND b.datatype<>"
					+ OmsObject.OMS_RAW_ATT;
			stmt = m_ommConn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			int attId, required, datatype, constraint;
			String tablName, colName;
			XTable tabl;
			while (rs.next()) {
				attId = rs.getInt(1);
				required = rs.getInt(2);
				datatype = rs.getInt(3);
				constraint = rs.getInt(4);
				tablName = rs.getString(5);
				colName = rs.getString(6);
				// The table must be the main table or appear in the link rows the constructor
				// loaded; otherwise loading fails.
				tabl = (XTable) m_tables.get(tablName);
				if (tabl == null)
					throw new OmsDbException("External table " + tablName
							+ " not defined.");
				tabl.addAttribute(attId, colName, datatype, constraint,
						required);
				m_id2table.put(new Integer(attId), tabl);
			}
		} catch (OmsDbException ode) {
			throw ode;
		} catch (Exception e) {
			throw new OmsDbException("Error: " + e.toString());
		} finally {
			try {
				stmt.close();
			} catch (Exception e2) {
			}
		}

	}

	protected void populateAttrInfo(HashSet ids) throws OmsDbException {
		// get orgattrib,attribdef and extdef info
		PreparedStatement stmt = null;
		try {
			// An empty set is refused because it would produce an empty IN() list.
			if (ids == null || ids.size() < 1)
				throw new OmsDbException("Required at least 1 attribute.");
			Iterator it = ids.iterator();
			// Builds "id,id," and then turns the trailing comma into a space, so ids {3, 7} give
			// "3,7 " (or "7,3 ", following the HashSet's iteration order).
			StringBuffer idBuff = new StringBuffer(ids.size() * 2);
			while (it.hasNext()) {
				Integer attId = (Integer) it.next();
				idBuff.append(String.valueOf(attId)).append(",");
			}
			idBuff.setCharAt(idBuff.length() - 1, ' ');
			String sqlAttIds = idBuff.toString();
			// Same query as populateAttrInfo() restricted to the given ids; each matching
			// attribute is added to its table and to m_id2table in the same way.
			String sql = "SELECT a.attid,a.reqatt,b.datatype,b.constrn,c.tabname,c.colname FROM "
					+ "om_orgattrib a, om_attribdef b, om_extdef c "
					+ "WHERE a.attid IN("
					+ sqlAttIds
					+ ") AND "
					+ "a.attid=b.attid AND a.externname=c.externname AND a.orgid="
					+ m_orgId
					+ " AND a.extern="
					+ OmsObject.OMS_EXTERN_REL
					+ " AND b.datatype<>"
					+ OmsObject.OMS_RAW_ATT;
			stmt = m_ommConn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			int attId, required, datatype, constraint;
			String tablName, colName;
			XTable tabl;
			while (rs.next()) {
				attId = rs.getInt(1);
				required = rs.getInt(2);
				datatype = rs.getInt(3);
				constraint = rs.getInt(4);
				tablName = rs.getString(5);
				colName = rs.getString(6);
				tabl = (XTable) m_tables.get(tablName);
				if (tabl == null)
					throw new OmsDbException("External table " + tablName
							+ " not defined.");
				tabl.addAttribute(attId, colName, datatype, constraint,
						required);
				m_id2table.put(new Integer(attId), tabl);
			}
		} catch (OmsDbException ode) {
			throw ode;
		} catch (Exception e) {
			throw new OmsDbException("Error: " + e.toString());
		} finally {
			try {
				stmt.close();
			} catch (Exception e2) {
			}
		}

	}

	/**
	 * Insert a new member into the external tables.
	 * 
	 * @param key
	 * @param password
	 * @param values
	 * @return the encoded key of the new member
	 * @throws oct.omm.common.OmsDbException
	 * @throws oct.omm.common.OmsDupException
	 */
	public String insertMember(String key, String password, OmsObList values) 
		throws OmsDbException, OmsDupException {
		boolean success = false;
		OmsPoolManager pMgr = null;
		Connection extConn = null;
		String newMemName=null;
		if (m_partial)
			throw new OmsDbException("RelationalDB object does not have "
					+ "all required attribute information.");
		if (m_ommNative)
			throw new OmsDbException("Creating external member not supported "
					+ "for internal organizations.");

		try {

			// All table inserts share one connection from the pool, so the finally block commits
			// or rolls back every table's row together.
			pMgr = OmsPoolManager.getInstance();
			extConn = pMgr.getConnection(m_datasrc);
			// sort in order of table linkages
			TreeSet sortedTables = new TreeSet(new Comparator() {
				public int compare(Object obj1, Object obj2) {
					int diff = ((RelationalDB.XTable) obj1).getTableLinkCount() - ((RelationalDB.XTable) obj2)
							.getTableLinkCount();
					return (diff != 0) ? diff : ((RelationalDB.XTable) obj1).getName().compareTo(
							((RelationalDB.XTable) obj2).getName());
				}
			});
			sortedTables.addAll(m_tables.values());
			Iterator it = sortedTables.iterator();
			HashMap valTableMap = new HashMap();
			// break values into tables to which the attributes belong
			ArrayList list = null;
			// Groups the values by home table; raw attributes are skipped, and every other value's
			// id must have been loaded into m_id2table.
			for (int i = 0; i < values.size(); i++) {
				OmsAttribVal val = (OmsAttribVal) values.get(i);
				// skip reference attributes
				if (val.getType() != OmsObject.OMS_RAW_ATT) {
					Integer id = new Integer(val.getId());
					String homeTable = ((RelationalDB.XTable) m_id2table
							.get(id)).getName();
					if (valTableMap.containsKey(homeTable)) {
						list = (ArrayList) valTableMap.get(homeTable);
					} else {
						list = new ArrayList();
						valTableMap.put(homeTable, list);
					}
					list.add(val);
				}
			}
			XTable tabl;
			ArrayList keyInfo, atts;
			OmsAttribVal keyValue;
			Object recordKey;
			while (it.hasNext()) {
				// for each table involved
				tabl = (XTable) it.next();
				String tname = tabl.getName();
				// check if all required attributes are specified
				if (!tabl.checkRequired((ArrayList) valTableMap.get(tname))) {
					throw new OmsDbException(
							"Required attributes must be set.");
				}

				keyInfo = null;
				keyValue = null;
				// For a linked table, getLinkKey gives the table and column whose value becomes
				// this row's link column, and that value must be among the values routed to that
				// table.
				if (!tname.equals(m_mainTable)) {
					keyInfo = tabl.getLinkKey();
					String tab = (String) keyInfo.get(0);
					String col = (String) keyInfo.get(1);
					XTable kTable = (XTable) m_tables.get(tab);
					Integer keyId = kTable.getAttIdFromColName(col);
					if (keyId == null)
						throw new OmsDbException(
								"Table link information invalid for external table "
										+ tname);
					atts = (ArrayList) valTableMap.get(tab);
					int kId = keyId.intValue();

					for (int i = 0; i < atts.size(); i++) {
						OmsAttribVal aVal = (OmsAttribVal) atts.get(i);
						if (aVal.getId() == kId) {
							keyValue = aVal; // found the key value
						}
					}
					if (keyValue == null)
						throw new OmsDbException(
								"Could not find key value for extern table "
										+ tname + " from external table "
										+ kTable.getName());
				}

				// insert
				if (keyValue == null) {
					// main table
					keyInfo = new ArrayList();
					keyInfo.add(m_column);
					keyInfo.add(new Integer(m_keytype));
					keyInfo.add(key);
					if (m_restricted) {
						keyInfo.add(m_passCol);
						keyInfo.add(password);
					}
					recordKey = keyInfo;
				} else {
					recordKey = keyValue;
				}
				// Only the main table's insert returns a name (its encoded key), so newMemName
				// ends up as the main row's key.
				String recordName = tabl.insertRecord(extConn, (ArrayList) valTableMap
						.get(tabl.getName()), recordKey);
				if (recordName != null)
					newMemName = recordName;
			}
			// success is set only after every table was inserted; any exception leaves it false so
			// the finally block rolls back.
			success = true;
			return newMemName;
		} catch (OmsDbException ode) {
			throw ode;
		} catch (OmsDupException dup) {
			throw dup;
		} catch (Exception e) {
			throw new OmsDbException("Error: " + e.toString());
		} finally {
			if (!success)
				OmsDbOthers.rollback(extConn);
			else
				OmsDbOthers.commit(extConn);
			pMgr.freeConnection(m_datasrc, extConn);
		}
	}

	/**
	 * One external table: its attribute columns by id, the required, unique and multiple-valued
	 * attribute ids, and its link rows stored as a flat list of four strings per link.
	 */
	static final class XTable {
		private String m_name;

		/**
		 * Attribute id to {column name, data type as a decimal string}.
		 */
		private HashMap m_attributes;

		private HashSet m_requiredSet;

		private HashSet m_uniqueSet;

		private HashSet m_multipleSet;

		private ArrayList m_tableLinks;

		/**
		 * Set once any attribute on this table has the multiple constraint.
		 */
		private boolean m_multiple;

		public XTable(String name) {
			m_name = name;
			m_tableLinks = new ArrayList();
			m_multiple = false;
			m_attributes = new HashMap();
			m_requiredSet = new HashSet();
			m_uniqueSet = new HashSet();
			m_multipleSet = new HashSet();
		}

		public String getName() {
			return m_name;
		}

		public boolean isMultiple() {
			return m_multiple;
		}

		public void setLinkSequence(ArrayList sequence) throws OmsDbException {
			// The list must hold whole four-string links, as addLinkSequence writes them.
			if (sequence.size() % 4 != 0)
				throw new OmsDbException("Table link information are invalid.");
			m_tableLinks = sequence;
		}

		public void addLinkSequence(String fromTable, String fromColumn,
				String toTable, String toColumn) {
			m_tableLinks.add(fromTable);
			m_tableLinks.add(fromColumn);
			m_tableLinks.add(toTable);
			m_tableLinks.add(toColumn);
		}

		public int getTableLinkCount() {
			return (m_tableLinks.size() / 4);
		}

		public void addAttribute(int attId, String columnName, int datatype,
				int constraint, int required) {
			Integer id = new Integer(attId);
			String[] data = new String[2];
			data[0] = columnName;
			data[1] = String.valueOf(datatype);
			m_attributes.put(id, data);

			// Only a reqatt value of exactly 1 marks the attribute as required.
			if (required == 1) {
				m_requiredSet.add(id);
			}
			if (constraint == OmsObject.OMS_CONSTRAINT_SINGLE_UNIQUE) {
				m_uniqueSet.add(id);
			} else if (constraint == OmsObject.OMS_CONSTRAINT_MULTIPLE) {
				m_multipleSet.add(id);
				m_multiple = true;
			}
		}

		public Integer getAttIdFromColName(String attribName) {
			// Linear scan returning the first id whose column matches; if two attributes share a
			// column, which id wins depends on HashMap order.
			Iterator it = m_attributes.keySet().iterator();
			Integer id;
			String[] data;
			while (it.hasNext()) {
				id = (Integer) it.next();
				data = (String[]) m_attributes.get(id);
				if (attribName.equals(data[0])) {
					return id;
				}
			}
			return null; // not found
		}

		public ArrayList getLinkKey() throws OmsDbException {
			// pick the key from the last table link
			int linkCount = m_tableLinks.size();
			if (linkCount == 0) {
				return null;
			}
			if (linkCount % 4 != 0) {
				throw new OmsDbException("Invalid number of table links "
						+ "for table " + m_name);
			}
			// linkCount - 3 points at the from-column of the last link; each pass reads a column
			// and then its table, moving two places back.
			int start = linkCount - 3;

			String prev = null;
			boolean duped = false;
			String col = null;
			String table = null;
			String combine;
			// start from the back
			for (int i = start; i >= 0;) {
				col = (String) m_tableLinks.get(i--);
				table = (String) m_tableLinks.get(i--);
				if (prev == null) {
					prev = table + "." + col;
				} else {
					combine = table + "." + col;
					if (prev.equals(combine)) {
						duped = true;
					} else {
						break;
					}
				}
			}
			ArrayList linkKey = null;
			// Without a match the result is the last link's from table and column; with one it is
			// the last pair read before the walk stopped.
			if (!duped) {
				linkKey = new ArrayList();
				int pos = prev.indexOf('.');
				linkKey.add(prev.substring(0, pos));
				linkKey.add(prev.substring(pos + 1));
			} else if (duped) {
				linkKey = new ArrayList();
				linkKey.add(table);
				linkKey.add(col);
			}
			return linkKey;
		}

		public boolean checkRequired(ArrayList list) {
			if (m_requiredSet.size() == 0)
				return true;
			// Works on a copy so that removing the supplied ids leaves the table's required set
			// intact for later inserts.
			HashSet clonedRequired = (HashSet) m_requiredSet.clone();
			OmsAttribVal val;
			for (int i = 0; i < list.size(); i++) {
				val = (OmsAttribVal) list.get(i);
				clonedRequired.remove(new Integer(val.getId()));
			}
			if (clonedRequired.size() > 0) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * The last entry of the list is the to-column of the last link, which a linked table's
		 * insert fills with the key value.
		 */
		public String getLinkColumnName() {
			int linkCount = m_tableLinks.size();
			if (linkCount == 0)
				return null;
			return (String) m_tableLinks.get(linkCount - 1);
		}

		public String insertRecord(Connection conn, ArrayList values,
				Object keyInfo) throws OmsDbException, OmsDupException {
			PreparedStatement stmt = null;
			try {
				String mainCol = null;
				String mainValue = null;
				Integer mainColType = null;
				String mainPassCol = null;
				String mainPass = null;
				OmsAttribVal linkKey = null;
				boolean main = false;
				boolean pass = false;
				boolean multiKey = false;

				
				List colKeys=null;
				List colKeyTypes = null;
				List colKeyValues = null;
				HashMap keysIdxModified=null;
				HashMap attDropped=new HashMap();
				
				
				// A list key marks the main table's row: columns, types and values of the possibly
				// multi-column key, with an optional password.
				if (keyInfo instanceof ArrayList) {
					ArrayList ki = (ArrayList) keyInfo;
					mainCol = (String) ki.get(0);
					mainColType = (Integer) ki.get(1);
					mainValue = (String) ki.get(2);
					main = true;
					if (ki.size() > 3) {
						mainPassCol = (String) ki.get(3);
						mainPass = (String) ki.get(4);
						pass = true;
					}
					// A/B/C/D => a list of string
					colKeyValues = decodeMultiKey(mainValue);
					colKeys = decodeMultiKey(mainCol);
					colKeyTypes = decodeMultiType(mainColType.intValue());
					
					int cnt = colKeyValues.size();
					int keyCnt = colKeys.size();
					// A single key value for several key columns is copied into every column, so
					// columns "c1/c2" with key "X" give values [X, X].
					if ( cnt ==1 && keyCnt > cnt) {
						// duplicate the key to the total number of keys
						String randomKey = (String) colKeyValues.get(0);
						for(int i=1;i<keyCnt;i++) colKeyValues.add(randomKey);
						cnt=keyCnt;
					}
					// With more than one value, the number of key columns and decoded types must
					// equal the number of values.
					if ( cnt > 1 ) { // multiple
						multiKey=true;
						// check consistency
						if ( colKeys.size() != cnt || colKeyTypes.size() != cnt ) {
							throw new OmsDbException("Number of key columns/types/values does not match.");
						}
					}
					
					keysIdxModified=new HashMap(); // key column indexes already set from attributes
					attDropped=new HashMap(); // attribute ids dropped from the column list
					
				} else {
					linkKey = (OmsAttribVal) keyInfo;
				}
				// build the column and placeholder lists
				int tot = (values != null) ? values.size() : 0;
				StringBuffer sqlBuff = new StringBuffer(tot * 12 + 30);
				StringBuffer tmpBuff = new StringBuffer(tot * 2);

				sqlBuff.append("INSERT INTO ").append(m_name).append("(");

				OmsAttribVal val;
				String colName;
				Integer id;
				String[] data;
				String sql;
				// Attributes are listed as "col," with "?," placeholders, so the trailing comma is
				// followed by the key columns or by the link column below.
				for (int i = 0; i < tot; i++) {
					val = (OmsAttribVal) values.get(i);
					id = new Integer(val.getId());
					data = (String[]) m_attributes.get(id);
					colName = data[0];
					
					// if this is the main table
					if (main && colKeys.contains(colName) ) {
						// change the key values from the new values - if available
						int idx=colKeys.indexOf(colName);					
						int type=((Integer)colKeyTypes.get(idx)).intValue();
						Integer keyIdx = new Integer(idx);
						if ( keysIdxModified.containsKey(keyIdx) ) 
							throw new OmsDbException("Multiple attributes cannot change the same key column.");
						if (type != val.getType())
							throw new OmsDbException("Column type mismatch for key column and attribute id "+id);
						
						// change the value in place
						colKeyValues.set(idx,val.getValueString());
						keysIdxModified.put(keyIdx, null); // we have seen it!
						attDropped.put(id, null); // we have dropped this id
					} else {
						sqlBuff.append(colName).append(",");
						tmpBuff.append("?,");
					}
				}

				
				// The existence check uses the final key values, after attributes may have
				// replaced them, with the key columns ANDed together.
				if (main) {
					// check if member already exist
					sql = "SELECT * FROM " + m_name + " WHERE ";
					for(int j = 0; j < colKeys.size(); j++) {
						sql = sql + ( (j == 0) ? "" : " AND ") +
					    	(String) colKeys.get(j) + "=?";
					}
					stmt = conn.prepareStatement(sql);
					int idx=1;
					for(int j = 0; j < colKeys.size(); j++) {
						String col = (String) colKeys.get(j);
						String value = (String) colKeyValues.get(j);
						Integer type = (Integer) colKeyTypes.get(j);
						// Key type 1 is bound as an Integer, so its value must parse as one; any
						// other type is bound as a string.
						if ( type.intValue() == 1 )
							stmt.setObject(idx++,new Integer(value));
						else
							stmt.setObject(idx++,value);
					}
						
		    		ResultSet rs = stmt.executeQuery();
		    		if(rs.next()) {
		    			throw new OmsDupException("Member " + mainValue
		    					+ " already exist in external table " + m_name);		      
		    		}
		    		stmt.close();	
					
					// The key columns are appended after the attribute columns, so the bind order
					// below is attributes, then keys, then password.
					for(int j = 0; j < colKeyValues.size(); j++) {
						sqlBuff.append((j==0)?"":",").append((String) colKeys.get(j));
						tmpBuff.append((j==0)?"?":",?");
					}
				}
				if (pass) {
					sqlBuff.append("," + mainPassCol);
					tmpBuff.append(",?");
				}

				if (main) {
					sqlBuff.append(")");
					tmpBuff.append(")");
				} else {
					sqlBuff.append(this.getLinkColumnName()).append(")");
					tmpBuff.append("?)");
				}
				sqlBuff.append(" VALUES(");
				sqlBuff.append(tmpBuff.toString());
				stmt = conn.prepareStatement(sqlBuff.toString());

				int setIndex = 1;
				// Dropped key attributes are skipped so the placeholder count matches; dates are
				// bound as Timestamps.
				for (int i = 0; i < tot; i++) {
					val = (OmsAttribVal) values.get(i);
					if ( !attDropped.containsKey(new Integer(val.getId())) ) {
						if (val.getType() == OmsObject.OMS_DATE_ATT) {
							stmt.setTimestamp(setIndex++, new Timestamp(val
									.getDate().getTime()));
						} else {
							stmt.setObject(setIndex++, val.getValue());
						}
					}
				}

				if (main) {
					for(int z=0;z<colKeyValues.size();z++) {
						Integer type = (Integer) colKeyTypes.get(z);
						String val0 = (String) colKeyValues.get(z);
						if ( type.intValue() == 1 ) 
							stmt.setObject(setIndex++,new Integer(val0));
						else
							stmt.setObject(setIndex++,val0);
					}
					if (pass) {
						stmt.setObject(setIndex++, mainPass); // password
					}
				} else {
					stmt.setObject(setIndex++, linkKey.getValue());
				}
				stmt.executeUpdate();
				stmt.close();
				// The main table returns its key encoded with the current delimiter, for example
				// "X/Y"; a linked table returns null.
				return (main) ? RelationalDB.encodeMultiKey(colKeyValues) : null;
			} catch (SQLException se) {
				se.printStackTrace();
				throw new OmsDbException("Could not insert: " + se.toString());
			} catch (OmsDupException dup) {
				throw dup;
			} catch (Exception e) {
				e.printStackTrace();
				throw new OmsDbException("Error: " + e.toString());
			} finally {
				try {
					stmt.close();
				} catch (Exception e2) {
				}
			}
		}
	}

}
