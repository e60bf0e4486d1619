/*
 * STAND-IN: part of the NNSY data beans (generated from the adapter's DTDs in
 * the original product, which cannot be had), following the naming contract
 * that oct.omm.db.OmsNNSYBeans loads by reflection.
 */
package oct.omm.nnsy;

import java.util.List;

/** Bean of the query GET_CUSTOMER. */
public class GetCustomer extends NnsyBean {
    public ReqGetCustomer setReqGetCustomer() { return (ReqGetCustomer) request(new ReqGetCustomer()); }

    public List<NnsyRow> getQryGetCustomer() { return rows(); }

    public QryGetCustomer getQryGetCustomer(int index) { return (QryGetCustomer) row(index, new QryGetCustomer()); }
}
