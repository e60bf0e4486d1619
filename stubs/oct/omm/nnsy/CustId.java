/*
 * STAND-IN: part of the NNSY data beans (generated from the adapter's DTDs in
 * the original product, which cannot be had), following the naming contract
 * that oct.omm.db.OmsNNSYBeans loads by reflection.
 */
package oct.omm.nnsy;

public class CustId extends NnsyData {
}
