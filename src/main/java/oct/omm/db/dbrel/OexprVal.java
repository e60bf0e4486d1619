/*
 * Holds one expression value in four independent typed slots (Integer, Double, String, Date),
 * filled by overloaded setters and read directly or as text by getStringValue, which picks the
 * slot using an Oexpr type code.
 */
package oct.omm.db.dbrel;

public class OexprVal { 

    public Integer m_integer;
    public Double m_float;
    public String m_string;
    public java.util.Date m_date;

    public OexprVal()
    {
    }

    public void exprVal() {
    }

    /**
     * Same effect as setValue(Integer); each exprVal overload mirrors the matching setValue
     * overload.
     */
    public void exprVal(Integer integer) {
	m_integer = integer;
    }

    public void exprVal(Double floatval) {
	m_float = floatval;
    }

    public void exprVal(String stringval) {
	m_string = stringval;
    }

    public void exprVal(java.util.Date dateval) {
	m_date = dateval;
    }

    /**
     * Unknown type codes give null. OMS_STRING returns its slot as is, possibly null, while the
     * other three call toString, so their slot must be set first.
     */
    public String getStringValue(int type) {
	switch(type) {
	case Oexpr.OMS_INT:
	    return m_integer.toString();
	case Oexpr.OMS_FLOAT:
	    return m_float.toString();
	case Oexpr.OMS_STRING:
	    return m_string;
	case Oexpr.OMS_DATE:
	    return m_date.toString();
	default:
	    return null;
	}
    }

    public Integer getInteger() {
	return m_integer;
    }

    public Double getFloat() {
	return m_float;
    }

    public String getString() {
	return m_string;
    }

    public java.util.Date getDate() {
	return m_date;
    }

    public void setValue(Integer integer) {
	m_integer = integer;
    }

    public void setValue(Double floatval) {
	m_float = floatval;
    }

    public void setValue(String stringval) {
	m_string = stringval;
    }

    public void setValue(java.util.Date dateval) {
	m_date = dateval;
    }

};
