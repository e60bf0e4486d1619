package oct.omm.client;

import oct.omm.common.OmsObject;

/**
 * Hold the table and column of an organization key
 */
public class OmsOrgKey extends OmsObject {
	/* table that is key stored in */
	private String m_keyTable;
	/* key column name */
	private String m_keyColumn;

	public OmsOrgKey() {
		m_keyTable = null;
		m_keyColumn = null;
	}

	/**
	 * Construct with table and column
	 */
	public OmsOrgKey(String table, String column) {
		m_keyTable = table;
		m_keyColumn = column;
	}

	/**
	 * Set the table for key
	 */
	public void setKeyTable(String keyTable) {
		m_keyTable = keyTable;
	}

	/**
	 * Set the column for key
	 */
	public void setKeyColumn(String keyColumn) {
		m_keyColumn = keyColumn;
	}

	/**
	 * Get the table name of key
	 */
	public String getKeyTable() {
		return m_keyTable;
	}

	/**
	 * Get the column name of key
	 */
	public String getKeyColumn() {
		return m_keyColumn;
	}

}
