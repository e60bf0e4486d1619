/*
 * Holds a growable list of objects and sorts it in place with a bubble sort, either by each
 * element's name or, when an attribute name is given, by that attribute's value on each member.
 * The sort reads the attribute's definition from the first element's organization and uses its
 * type to pick an integer, floating point, string or date comparison, falling back to names for
 * any other type. Each out-of-order adjacent pair is exchanged through swap, which finds elements
 * by searching the list rather than by index.
 */
package oct.omm.common;

import java.util.Date;
import java.util.Vector;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;

/**
 * Stores a list of objects. 
 */
public class OmsObList extends Vector<Object>{

	/**
     * Descending order sort
     */
	public final static int DESCENDING = 0;
    /**
     * Ascending order sort
     */
	public final static int ASCENDING = 1;

	/**
	 * Starts as DESCENDING unless the int constructor sets it; the sort methods take their order
	 * from their order argument instead.
	 */
	int m_type = DESCENDING;
	
	public OmsObList() {
	    super();
	}
	
	/**
	 * @param initialCap
	 * @param incrementCap
	 */
	public OmsObList(int initialCap, int incrementCap) {
	    // As in Vector, incrementCap is how much the storage grows when full; a value of zero or
	    // less makes it double instead.
	    super(initialCap, incrementCap);
	}
	
	/**
	 * @param type
	 */
	public OmsObList(int type) {
	    m_type = type;
	}
	
	/**
	 * @return int
	 */
	public int getType() {
	    return m_type;
	}
	
	/**
	 * @param type
	 */
	public void setType(int type) {
	    m_type = type;
	}
	
	/**
	 * @param l
	 */
	public void append(OmsObList l) {
	    int i;
	    
	    // Adds l's elements in their current order after the existing ones.
	    for(i=0; i<l.size(); i++) {
	        addElement(l.elementAt(i));
	    }
	}
	
	/**
	 * @throws OmsNotFoundException
	 * @throws OmsException
	 */
	public void sort() throws OmsNotFoundException, OmsException {
	    // With no attribute name, elements are compared by getName, so each must be an OmsObject.
	    sort(ASCENDING, null);
	}
	
	/**
	 * @param order
	 * @throws OmsNotFoundException
	 * @throws OmsException
	 */
	public void sort(int order) throws OmsNotFoundException, OmsException {
	    sort(order, null);
	}
	
	/**
	 * @param order
	 * @param attName
	 * @throws OmsNotFoundException
	 * @throws OmsException
	 */
	public void sort(int order, String attName) throws OmsNotFoundException, OmsException {
	    
	    
		int i, len;
	    
	    len = size();
	    OmsMember mem = null;
	    // check if the member has that attribute - get its type
	    int attType = 0;
	    // Only the first element is checked: a missing attribute, or a first element that is not
	    // an OmsMember, becomes OmsNotFoundException. A null name or an empty list leaves attType
	    // at 0, so names are compared.
	    if (attName != null && len > 0) {
	        try {
	            mem = (OmsMember)elementAt(0);
	            OmsOrganization org = mem.getOrganization();
	            OmsAttribDef attDef = org.getAttrDefByName(attName);
	            if (attDef == null)
	                throw (new OmsNotFoundException("member does not contain attribute [" + attName + "]"));
					attType = attDef.getType();
				} catch (java.lang.ClassCastException e) {
					// the cast to OmsMember didn't work:
					throw (new OmsNotFoundException(
							"list contains non OmsMember object"));
				}
		    } else
	        attType = 0;
	
	    OmsObject obj1, obj2;
	    
	    // len drops by one before each pass, so for 3 elements the passes compare pairs (0,1) and
	    // (1,2), then (0,1), then run two empty passes; each pass leaves the last element of the
	    // chosen order just past the compared range.
	    while (len-- >=0 ) {
		        for (i=0; i<len; i++) {
		            obj1 = (OmsObject)elementAt(i);
		            obj2 = (OmsObject)elementAt(i+1);
		            if (order == ASCENDING) {
		                switch (attType) {
		                case OmsAttribDef.OMS_INT: // integer
		                    int value1 = ((OmsMember)obj1).getIntValue(attName);
		                    int value2 = ((OmsMember)obj2).getIntValue(attName);
		                    if (value1  > value2)
		                        swap(obj1, obj2);
		                    break;
		                case OmsAttribDef.OMS_FLOAT: // floating point
		                    double value3 = ((OmsMember)obj1).getFloatValue(attName);
		                    double value4 = ((OmsMember)obj2).getFloatValue(attName);
		                    if (value3  > value4)
		                        swap(obj1, obj2);
		                    break;
		                case OmsAttribDef.OMS_STRING: // string
		                    String value5 = ((OmsMember)obj1).getStringValue(attName);
		                    String value6 = ((OmsMember)obj2).getStringValue(attName);
		                    // A null first value swaps with a non-null second and a null second
		                    // never moves, so nulls end up last; for example [null, "a"] becomes
		                    // ["a", null].
		                    if (value5 == null && value6 == null)
		                        break;
		                    if (value6 == null)
		                        break;
		                    if (value5 == null)
		                        swap(obj1, obj2);
		                    else if (value5.compareTo(value6)  > 0)
		                        swap(obj1, obj2);
		                    break;
		                case OmsAttribDef.OMS_DATE: // date
		                    Date value7 = ((OmsMember)obj1).getDateValue(attName);
		                    Date value8 = ((OmsMember)obj2).getDateValue(attName);
		                    if (value7 == null && value8 == null)
		                        break;
		                    if (value8 == null)
		                        break;
		                    if (value7 == null)
		                        swap(obj1, obj2);
		                    else if (value7.compareTo(value8)  > 0)
		                        swap(obj1, obj2);
		                    break;
		                default:
		                	if (obj1.getName().compareTo(obj2.getName() )> 0)
		                        swap(obj1, obj2);
		                } //end switch
		            } else {
		                switch(attType) {
		                case OmsAttribDef.OMS_INT: // integer
		                    int value1 = ((OmsMember)obj1).getIntValue(attName);
		                    int value2 = ((OmsMember)obj2).getIntValue(attName);
		                    // Only the comparison is reversed here: a pair swaps when the first
		                    // value is smaller, so larger values move to the front.
		                    if (value1 < value2)
		                        swap(obj1, obj2);
		                    break;
		                case OmsAttribDef.OMS_FLOAT: // floating point
		                    double value3 = ((OmsMember)obj1).getFloatValue(attName);
		                    double value4 = ((OmsMember)obj2).getFloatValue(attName);
		                    if (value3 < value4)
		                        swap(obj1, obj2);
		                    break;
		                case OmsAttribDef.OMS_STRING: // string
		                    String value5 = ((OmsMember)obj1).getStringValue(attName);
		                    String value6 = ((OmsMember)obj2).getStringValue(attName);
		                    // The null rules match the ascending branch, so nulls also end up last
		                    // in descending order.
		                    if (value5 == null && value6 == null)
		                        break;
		                    if (value6 == null)
		                        break;
		                    if (value5 == null)
		                        swap(obj1, obj2);
		                    else if (value5.compareTo(value6) < 0)
		                        swap(obj1, obj2);
		                    break;
		                case OmsAttribDef.OMS_DATE: // date
		                    Date value7 = ((OmsMember)obj1).getDateValue(attName);
		                    Date value8 = ((OmsMember)obj2).getDateValue(attName);
		                    if (value7 == null && value8 == null)
		                        break;
		                    if (value8 == null)
		                        break;
		                    if (value7 == null)
		                        swap(obj1, obj2);
		                    else if (value7.compareTo(value8) < 0)
		                        swap(obj1, obj2);
		                    break;
		                default:
		            	    if (obj1.getName().compareTo(obj2.getName() )< 0)
		                        swap(obj1, obj2);
		                }
	}
	        }
	    }
	}
	
	/**
	 * @param obj1
	 * @param obj2
	 */
	void swap(OmsObject obj1, OmsObject obj2) {
	    // removeElement drops the first element equal to obj2, then indexOf finds obj1, so obj2
	    // lands just before obj1; with obj1 at i and obj2 at i+1 this exchanges them, provided
	    // each appears once in the list.
	    removeElement(obj2);
	    insertElementAt(obj2, indexOf(obj1));
	}
}
