/*
 * STAND-IN: part of the NNSY data beans (generated from the adapter's DTDs in
 * the original product, which cannot be had), following the naming contract
 * that oct.omm.db.OmsNNSYBeans loads by reflection.
 */
package oct.omm.nnsy;

/** One text element of a bean: the query name, a parameter or a column. */
public class NnsyData {
    private String m_data = null;

    public void setData(String data) { m_data = data; }

    public String getData() { return m_data; }
}
