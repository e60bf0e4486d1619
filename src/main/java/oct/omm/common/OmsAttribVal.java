package oct.omm.common;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class defines an OMM attribute-value pair.
 *  
 */
public class OmsAttribVal extends OmsObject implements Serializable {

	/**
	 * Changing this value makes instances serialized under the current value unreadable.
	 */
	static final long serialVersionUID = 504430313210710784L;

	static final String c_intClass         = new String("java.lang.Integer");

    static final String c_floatClass       = new String("java.lang.Float"  );
    
    static final String c_doubleClass       = new String("java.lang.Double"  );

    static final String c_stringClass      = new String("java.lang.String" );

    static final String c_dateClass        = new String("java.util.Date"   );

    static final String c_SQLdateClass     = new String("java.sql.Date"    );

    static final String c_byteArrayClass   = new String("java.io.ByteArrayOutputStream");

    public static final SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    
    int    m_memId;
    /**
     * An unnamed member holds a single space, not an empty string or null.
     */
    String m_memName = " ";

    Object m_val     = null;

    /**
     * Set the value of the attribute to a integer value.
     *
     * @param value the integer value
     *
     */
    public void setValue(int value) {
        m_val = new Integer(value);
    }
    
    public void setValue(Integer intObj){
        m_val = intObj;
    }

    /**
     * Set the value of the attribute to a floating point value.
     *
     * @param value the floating point value
     *
     */
    public void setValue(double value) {
        m_val = new Double(value);
    }
    
    public void setValue(Double fltObj){
        m_val = fltObj;
    }

    /**
     * Set the value of the attribute to a string value.
     *
     * @param value the string value
     *
     */
    public void setValue(String value) {
        // A null argument throws NullPointerException here. The stored string is a fresh copy.
        m_val = new String(value);
    }

    /**
     * Set the value of the attribute to a date value.
     *
     * @param dateObj the date value
     *
     */
    public void setValue(Date dateObj) {
        m_val = dateObj;
    }

    /**
     * Set the value of the attribute to a byte[] value.
     *
     * @param value the byte[] value
     *
     */
    public void setValue(byte[] value) {
        // Copying into a stream detaches the stored bytes from the caller's array, so later
        // changes to that array have no effect. A null array throws NullPointerException.
        ByteArrayOutputStream arrayStrm = new ByteArrayOutputStream();
        arrayStrm.write(value, 0, value.length);
        m_val = arrayStrm;
    }

    /**
     * Get the integer value of the attribute-value pair.
     *
     * @return The interger value of the pair
     */
    public int getInt() {
        // Throws ClassCastException unless the value is an Integer, and NullPointerException when
        // no value is set.
        Integer ivalue = (Integer) m_val;
        return ivalue.intValue();
    }

    /**
     * Get the floating point value of the attribute-value pair.
     *
     * @return The floating point value of the pair
     */
    public double getFloat() {
        // Only a Double passes this cast. A Float value, which getType also reports as floating
        // point, throws ClassCastException.
        Double fvalue = (Double) m_val;
        return fvalue.doubleValue();
    }

    /**
     * Get the string value of the attribute-value pair.
     *
     * @return The string value of the pair
     */
    public String getString() {
        String    strVal = (String)m_val;
        StringBuffer buf = new StringBuffer(strVal);
        
        return  buf.toString();
    }

    /**
     * Get the date value of the attribute-value pair.
     *
     * @return The date value of the pair
     */
    public Date getDate() {
        return (Date)m_val;
    }

    /**
     * Get the byte[] value of the attribute-value pair.
     *
     * @return The byte[] value of the pair
     */
    public byte[] getBytes() {
        ByteArrayOutputStream arrayStrm = (ByteArrayOutputStream) m_val;
        // toByteArray builds a new array on each call, so callers may change the result without
        // touching the stored value.
        return arrayStrm.toByteArray();
    }
    /**
     * Return a string representation of the attributes value.
     * 
     * @return String the string representation of the attributes value.
     */
    public String getValueString() {
        // A null or unrecognised value gives type 0 and so returns the empty string.
        switch(getType()) {
        case OMS_INT_ATT: // integer
          return String.valueOf(getInt());
        case OMS_FLOAT_ATT: // floating point
          return String.valueOf(getFloat());
        case OMS_STRING_ATT: // string
          return getString();
        case OMS_RAW_ATT: // bytes
          // need to display the actual content 
          String bText = "";
          try {
          	// The bytes are decoded as UTF-8, and malformed sequences become replacement
          	// characters. If decoding fails, the result stays empty.
          	bText = (m_val == null)? "" : new String(getBytes(), "utf-8");
          } catch (UnsupportedEncodingException e) {
          	System.out.println("Error: " + e.getMessage());
          }
          
          return bText;
        case OMS_DATE_ATT: // date
          // Dates print as month/day/year with a 24-hour time. One static formatter is shared by
          // every instance.
          return df.format(getDate());
        default:
        	return "";
        }
    }

    public Object getValue(){
    	
    	return m_val;
    }
    
    
    /**
     * Get the type of the attribute-value pair. This will be one of the following
     * types:
     * <ul>
     *  <li>1 - integer</li>
     *  <li>2 - floating point (Float or Double)</li>
     *  <li>3 - string</li>
     *  <li>4 - bytes</li>
     *  <li>6 - date (java.util.Date or java.sql.Date)</li>
     *  <li>0 - unknown or no value</li>
     * </ul>
     * Note : All other types will be mapped to 0
     *
     * @return The type of the attribute-value pair
     * 
     */
    public int getType() {
        String className = null;
        if (m_val != null) {
          // Matching is by exact class name, so subclasses such as java.sql.Timestamp and types
          // such as Long all give 0.
          className = m_val.getClass().getName();
          int type = 0;
          if(className.equals(c_intClass))
              type = OMS_INT_ATT;
          else if (className.equals(c_floatClass) || className.equals(c_doubleClass))
              type = OMS_FLOAT_ATT;
          else if (className.equals(c_stringClass))
              type = OMS_STRING_ATT;
          else if (className.equals(c_dateClass))
              type = OMS_DATE_ATT;
          else if (className.equals(c_SQLdateClass))
              type = OMS_DATE_ATT;
          else if (className.equals(c_byteArrayClass))
              type = OMS_RAW_ATT;

          return type;
        }
        else return 0;
    }

    public void setMemId(int id){
        m_memId = id;
    }
    
    public int getMemId(){
        return m_memId;
    }
    
    
    public void setMemName(String name){
        m_memName = name;
    }
    
    public String getMemName(){
        return m_memName;
    }
}
