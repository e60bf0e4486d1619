package oct.omm.client;

import java.util.Vector;

import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;

/**
 * This class holds the all the named keys for one rel or none primary role's
 * orgs.
 */
public class OmsOrgRel extends OmsObject {
	/**
	 * Constructor, initialize
	 */
	public OmsOrgRel() {
		m_obList = new OmsObList();
	}

	/**
	 * Add an key
	 */
	public void addTabKey(String table, String column) {
		OmsOrgKey oKey = new OmsOrgKey(table, column);
		m_obList.addElement(oKey);
	}

	/**
	 * Get the key list
	 */
	public Vector getKeyList() {
		return m_obList;
	}

	/**
	 * Get the table name that primary key stored in
	 */
	public String getPrimaryKeyTable() {
		OmsOrgKey okey = (OmsOrgKey) m_obList.elementAt(0);
		return okey.getKeyTable();

	}

	/**
	 * Get the primary key column name
	 */
	public String getPrimaryKeyColumn() {
		OmsOrgKey okey = (OmsOrgKey) m_obList.elementAt(0);
		return okey.getKeyColumn();

	}

	/**
	 * get foreign key column name
	 */

	public String getForeignKeyColumn(String table) {
		OmsOrgKey okey;
		String pkcolumn = null;
		for (int i = 1; i < m_obList.size(); i += 2) {
			okey = (OmsOrgKey) m_obList.elementAt(i);
			if (okey.getKeyTable().equals(table)) {
				okey = (OmsOrgKey) m_obList.elementAt(i + 1);
				pkcolumn = okey.getKeyColumn();
				break;
			}
		}
		return pkcolumn;
	}

	/**
	 * Get the foreign key table
	 */
	public String getForeignKeyTable(String table) {
		OmsOrgKey okey;
		String pktable = null;
		for (int i = 1; i < m_obList.size(); i += 2) {
			okey = (OmsOrgKey) m_obList.elementAt(i);
			if (okey.getKeyTable().equals(table)) {
				okey = new OmsOrgKey();
				okey = (OmsOrgKey) m_obList.elementAt(i + 1);
				pktable = okey.getKeyTable();
				break;
			}
		}
		return pktable;
	}

	/**
	 * Get the link table column name
	 */
	public String getLinkColumn(String table) {
		OmsOrgKey okey;
		String linkColumn = null;
		for (int i = 1; i < m_obList.size(); i += 2) {
			okey = (OmsOrgKey) m_obList.elementAt(i);
			if (okey.getKeyTable().equals(table)) {
				okey = (OmsOrgKey) m_obList.elementAt(i);
				linkColumn = okey.getKeyColumn();
				break;
			}
		}
		return linkColumn;
	}

	/**
	 * Get the sql text of foreign key
	 */
	public String getForeignKey(String table) {
		OmsOrgKey okey;
		String sqlText = null;
		for (int i = 1; i < m_obList.size();) {
			okey = (OmsOrgKey) m_obList.elementAt(i);
			if (!okey.getKeyTable().equals(table))
				i = i + 2;
			else {
				String fktable = table;
				String fkcolumn = okey.getKeyColumn();
				okey = (OmsOrgKey) m_obList.elementAt(i + 1);
				String pktable = okey.getKeyTable();
				String pkcolumn = okey.getKeyColumn();
				sqlText = "FROM " + fktable + " a, " + pktable + " b "
						+ "WHERE a." + fkcolumn + " = b." + pkcolumn + " AND "
						+ "b.";
				break;
			}
		}
		return sqlText;
	}

	/**
	 * Find the index of the table with the "delete " prefix
	 */
	public int findDeleteIndex() {
		OmsOrgKey okey;
		String table;
		int index = 0;
		for (int i = 1; i < m_obList.size(); i = i + 2) {
			okey = (OmsOrgKey) m_obList.elementAt(i);
			table = okey.getKeyTable();
			if (table.startsWith("delete ")) {
				index = i;
				break;
			}
		}
		return index;
	}
}
