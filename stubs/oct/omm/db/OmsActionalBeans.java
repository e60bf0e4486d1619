/*
 * STAND-IN: this class stands in for the Actional query client, which cannot
 * be had. It asks no server: a query answers the rows that were registered
 * for its name and parameters with registerRows (by a test or a try), and no
 * rows otherwise.
 */
package oct.omm.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oct.omm.common.OmsDbException;

/**
 * The answer of an Actional query: the rows a named query returns for the
 * given parameters. OmsActionalMem runs the query named by the organization's
 * om_extorg.mtable with the member name as its one parameter, and reads the
 * member's values from row 0; no row 0 (getAttribute gives null for the key
 * column) means the member does not exist.
 */
public class OmsActionalBeans {

    /**
     * The registered answers: the key is the query name followed by its
     * parameters, the value the rows (unmodifiable, columns looked up
     * without regard to case).
     */
    private static final Map<List<String>, List<Map<String, Object>>> m_registry =
        new HashMap<List<String>, List<Map<String, Object>>>();

    /** The rows this query answered. */
    private List<Map<String, Object>> m_rows;

    /**
     * Runs the query.
     *
     * @param queryName the name of the Actional query
     * @param params the parameter values of the query
     * @param n the number of parameters to use, from the start of params
     * @throws OmsDbException if the query name is missing or params holds
     *         fewer than n values
     */
    public OmsActionalBeans(String queryName, String[] params, int n) throws OmsDbException {
        int given = (params == null) ? 0 : params.length;
        if (queryName == null) {
            throw new OmsDbException("Actional query name is missing");
        }
        if (n < 0 || n > given) {
            throw new OmsDbException("Actional query " + queryName + " asks for " + n
                + " parameters, " + given + " given");
        }
        List<String> key = new ArrayList<String>(n + 1);
        key.add(queryName);
        for (int i = 0; i < n; i++) {
            key.add(params[i]);
        }
        synchronized (m_registry) {
            List<Map<String, Object>> rows = m_registry.get(key);
            m_rows = (rows == null) ? Collections.<Map<String, Object>>emptyList() : rows;
        }
    }

    /**
     * Returns one value of the answer.
     *
     * @param row the row index, from 0
     * @param column the column name (case does not matter)
     * @return an Integer, Double, String or Date; null when the row or the
     *         column does not exist or the value is null
     * @throws Exception never here; the query client declares it
     */
    public Object getAttribute(int row, String column) throws Exception {
        if (row < 0 || row >= m_rows.size() || column == null) {
            return null;
        }
        Object value = m_rows.get(row).get(column);
        if (value instanceof Date) {
            return new Date(((Date)value).getTime());
        }
        return value;
    }

    /**
     * Registers the rows that the query queryName answers for the parameters
     * params, replacing what was registered for them before. Each row maps
     * column names to values, which must be Integer, Double, String,
     * java.util.Date or null. The rows are copied. A null or empty list
     * removes the registration: the query then answers no rows.
     *
     * @param queryName the name of the Actional query
     * @param params the parameter values the rows answer (null for none)
     * @param rows the rows, in order
     * @throws IllegalArgumentException if the query name or a column name is
     *         missing, two column names of a row differ only in case, or a
     *         value has another type
     */
    public static void registerRows(String queryName, String[] params,
                                    List<Map<String, Object>> rows) {
        if (queryName == null) {
            throw new IllegalArgumentException("Actional query name is missing");
        }
        List<String> key = new ArrayList<String>();
        key.add(queryName);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                key.add(params[i]);
            }
        }
        List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                Map<String, Object> rowCopy =
                    new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
                if (row != null) {
                    for (Map.Entry<String, Object> e : row.entrySet()) {
                        String column = e.getKey();
                        Object value = e.getValue();
                        if (column == null) {
                            throw new IllegalArgumentException("Actional query " + queryName
                                + ": a column name is missing");
                        }
                        if (rowCopy.containsKey(column)) {
                            throw new IllegalArgumentException("Actional query " + queryName
                                + ": column " + column + " appears twice in a row");
                        }
                        if (value instanceof Date) {
                            value = new Date(((Date)value).getTime());
                        } else if (value != null && !(value instanceof Integer)
                                   && !(value instanceof Double) && !(value instanceof String)) {
                            throw new IllegalArgumentException("Actional query " + queryName
                                + ": column " + column + " holds a "
                                + value.getClass().getName()
                                + " (Integer, Double, String or Date expected)");
                        }
                        rowCopy.put(column, value);
                    }
                }
                copy.add(Collections.unmodifiableMap(rowCopy));
            }
        }
        synchronized (m_registry) {
            if (copy.isEmpty()) {
                m_registry.remove(key);
            } else {
                m_registry.put(key, Collections.unmodifiableList(copy));
            }
        }
    }
}
