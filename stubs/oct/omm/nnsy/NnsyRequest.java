/*
 * STAND-IN: part of the NNSY data beans (generated from the adapter's DTDs in
 * the original product, which cannot be had), following the naming contract
 * that oct.omm.db.OmsNNSYBeans loads by reflection.
 */
package oct.omm.nnsy;

import java.util.ArrayList;
import java.util.List;

/** The request part of a bean: the query name, then the parameters in order. */
public class NnsyRequest {
    private List<NnsyData> m_elements = new ArrayList<NnsyData>();

    public QueryName setQueryName() { return (QueryName) add(new QueryName()); }

    protected NnsyData add(NnsyData element) {
        m_elements.add(element);
        return element;
    }

    public List<NnsyData> getElements() { return m_elements; }
}
