/*
 * STAND-IN: part of the NNSY data beans (generated from the adapter's DTDs in
 * the original product, which cannot be had), following the naming contract
 * that oct.omm.db.OmsNNSYBeans loads by reflection.
 */
package oct.omm.nnsy;

import java.util.HashMap;
import java.util.Map;

/** One row of a reply; a column the reply lacks has no data. */
public class NnsyRow {
    private Map<String, String> m_cols = new HashMap<String, String>();

    public void put(String column, String value) { m_cols.put(column, value); }

    private NnsyData col(NnsyData c) {
        c.setData(m_cols.get(c.getClass().getSimpleName()));
        return c;
    }

    public CustId getCustId() { return (CustId) col(new CustId()); }
    public CustName getCustName() { return (CustName) col(new CustName()); }
    public Score getScore() { return (Score) col(new Score()); }
    public Since getSince() { return (Since) col(new Since()); }
}
