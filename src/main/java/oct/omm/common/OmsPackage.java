/*
 * Converts between an in-memory ordered list of values and a flat big-endian byte packet, written
 * with DataOutputStream and read back with DataInputStream. Callers either build a package from a
 * type id, add values with the insert overloads and call pack, or pass a received byte array to
 * the decoding constructor and then take values out in order with the get methods, which share one
 * read cursor. Each value is tagged with a one-byte type code. A list of domain records uses its
 * list type as that tag, followed by an int element count and each record's fields in a fixed
 * order. A negative type id in an incoming packet is thrown as an exception instead of being built
 * into a package.
 */
package oct.omm.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsOrgKey;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsRelationship;

/**
 * handles packing &amp; unpacking of oms data.<p>
 * the core packet consists of:<p>
 * <p>
 *  int leading zero (pack writes two, the reader expects one)<br>
 *  int type id<br>
 *  short num of objects<br>
 * [repeat for each object]<br>
 *   byte object data type<br>
 *   XX contents<br>
 * [end repeat loop]<br>
 * 7F (EOF)
 */
public class OmsPackage {

    /**
     * Protocol-level identifier written right after the leading zero ints; when decoded, a
     * negative value selects which exception the constructor throws.
     */
    protected int m_typeId;
    /**
     * Values in insertion order; pack writes them in this order and the get methods return them in
     * this order. Byte arrays are held as ByteArrayOutputStream and decoded floating values as
     * Double.
     */
    protected Vector m_objectList;
    /**
     * Index of the next element getObject returns; it only moves forward until setFirstObject or
     * toString sets it back to 0.
     */
    protected int m_cursor;

    /**
     * Tag byte that ends the object stream; the decoder stops looping when it reads it.
     */
    static final int OM_EOF = 127;
    /**
     * Fully qualified runtime class names that pack compares with getClass().getName() to choose a
     * tag, so only objects of exactly these classes match, not subclasses.
     */
    static final String c_intClass = new String("java.lang.Integer");
    static final String c_floatClass = new String("java.lang.Float");
    static final String c_doubleClass = new String("java.lang.Double");
    static final String c_stringClass = new String("java.lang.String");
    static final String c_dateClass = new String("java.util.Date");
    static final String c_booleanClass = new String("java.lang.Boolean");
    static final String c_byteArrayClass = new String("java.io.ByteArrayOutputStream");
    /**
     * The list wrapper is matched by name too; its own getType value is then written as the tag
     * byte.
     */
    static final String c_listClass = new String("oct.omm.common.OmsObList");
    /**
     * Substituted by pack for null elements, so a null is sent as an empty string value.
     */
    static final String c_emptyString = new String();
    /**
     * Static and shared by all instances; when true, both pack and the decoding constructor print
     * each tag they handle to standard output.
     */
    static boolean bDEBUG = false;


    /**
     * Shared setup for both public constructors: empty list, cursor at the first element, type id
     * 0.
     */
    private OmsPackage() {
        m_typeId = 0;
        m_cursor = 0;
        m_objectList = new Vector();
    }

    /**
     * Starts an empty outgoing package; values are added with insert and serialized with pack.
     */
    public OmsPackage(int typeId) {
        this();
        m_typeId = typeId;
    }

    /**
     * Decodes a packet in the layout pack produces. It reads the header, throws the matching
     * exception for an error reply, then reads tagged objects until the EOF tag and checks their
     * number. Any IOException from the stream, including running off the end of the array before
     * the EOF tag, becomes an OmsException carrying the same message.
     */
    public OmsPackage(byte[] bArray) throws OmsException {
        this();
        ByteArrayInputStream bis = new ByteArrayInputStream(bArray);
        DataInputStream dis = new DataInputStream(bis);
        // One formatter with the shared OMS_DATEFORMAT pattern, the same one pack uses, so dates
        // travel as text in both directions.
        DateFormat df = new SimpleDateFormat(OmsAttribDef.OMS_DATEFORMAT);
        boolean done = false;
        int numObjects;

        try {
            //read leading 00000000 from packet
            dis.readInt();
            //read type
            m_typeId = dis.readInt();
            // The count is a signed 16-bit short and is checked only after the loop; each list
            // counts as one object no matter how many elements it holds.
            numObjects = dis.readShort();
            if (bDEBUG) {
                System.out.println("---------------");
                System.out.println("reading " + numObjects + " objects");
            }
            // a negative type id marks an error reply
            if (m_typeId < 0) {
                // An error reply carries at most one payload: if the next tag is a string, it
                // becomes the exception message; otherwise the exception is built with no message.
                int datatype = dis.readByte();
                String errmsg = null;
                if (datatype == OmsObject.OMS_STRING_ATT) {
                     errmsg = dis.readUTF();
                }
                // Java tries the specific cases first even though default is listed first, so any
                // negative id not named below yields a plain OmsException. Every branch throws, so
                // the object loop is never reached for an error reply.
                switch (m_typeId) {
                    default:
                        if (errmsg == null) {
                            throw new OmsException();
                        } else {
                            throw new OmsException(errmsg);
                        }
                    case OmsObject.OMS_CONN_EXCEPTION:
                        if (errmsg == null) {
                            throw new OmsConnException();
                        } else {
                            throw new OmsConnException(errmsg);
                        }
                    case OmsObject.OMS_DB_EXCEPTION:
                        if (errmsg == null) {
                            throw new OmsDbException();
                        } else {
                            throw new OmsDbException(errmsg);
                        }
                    case OmsObject.OMS_DUP_EXCEPTION:
                        if (errmsg == null) {
                            throw new OmsDupException();
                        } else {
                            throw new OmsDupException(errmsg);
                        }
                    case OmsObject.OMS_NOSESS_EXCEPTION:
                        if (errmsg == null) {
                            throw new OmsNoSessException();
                        } else {
                            throw new OmsNoSessException(errmsg);
                        }
                    case OmsObject.OMS_NOT_FOUND_EXCEPTION:
                        if (errmsg == null) {
                            throw new OmsNotFoundException();
                        } else {
                            throw new OmsNotFoundException(errmsg);
                        }
                    case OmsObject.OMS_PARAM_EXCEPTION:
                        if (errmsg == null) {
                            throw new OmsParamException();
                        } else {
                            throw new OmsParamException(errmsg);
                        }
                    case OmsObject.OMS_AUTH_EXCEPTION:
                        if (errmsg == null) {
                            throw new OmsAuthException();
                        } else {
                            throw new OmsAuthException(errmsg);
                        }
                }
            }
            // Reads one tag byte per pass and dispatches on it; the loop ends on the OM_EOF tag,
            // or through an EOFException if the buffer ends first.
            while (!done) {
                byte iType = dis.readByte();
                if(bDEBUG){
                    System.out.println("object type = " + iType );
                }
                switch (iType) {
                    case OmsObject.OMS_INT_ATT:
                        insert(new Integer(dis.readInt()));
                        break;
                    case OmsObject.OMS_FLOAT_ATT:
                        // Floating values travel as 8-byte doubles, so the decoded value is always
                        // a Double even if a Float was packed.
                        insert(new Double(dis.readDouble()));
                        break;
                    case OmsObject.OMS_STRING_ATT:
                        insert(new String(dis.readUTF()));
                        break;
                    case OmsObject.OMS_DATE_ATT:
                        try {
                            // A date arrives as text in OMS_DATEFORMAT; a string that fails to
                            // parse stops decoding with an OmsException that includes the parser's
                            // message.
                            insert(df.parse(dis.readUTF()));
                        } catch (ParseException e) {
                            throw new OmsException("OmsPackage.(byte[] bArray) " + e.getMessage());
                        }
                        break;
//Start of List type
                    case OmsObject.OMS_ATTVAL_LST:
                        // Each list type reads an int element count, then that many records whose
                        // fields must be read in exactly the order the matching case in pack
                        // writes them. The tag is kept as the list's type, so packing the list
                        // again writes the same tag.
                        int numOfElmt = dis.readInt();
                        OmsObList valList = new OmsObList(iType);
                        for (int i = 0; i < numOfElmt; i++) {
                            OmsAttribVal attVal = new OmsAttribVal();
                            attVal.setMemId(dis.readInt());
                            attVal.setMemName(dis.readUTF());
                            attVal.setId(dis.readInt());
                            attVal.setName(dis.readUTF());
                            // Each attribute value has its own nested type tag. An int, float,
                            // string or date value is read and stored, raw data is rejected, and
                            // for any other tag no value bytes are read.
                            int type = dis.readByte();
                            if(bDEBUG){
                                System.out.println("   obj type = " + type);
                            }
                            if (type == OmsObject.OMS_INT_ATT) {
                                attVal.setValue(dis.readInt());
                            } else if (type == OmsObject.OMS_FLOAT_ATT) {
                                attVal.setValue(dis.readDouble());
                            } else if (type == OmsObject.OMS_STRING_ATT) {
                                attVal.setValue(new String(dis.readUTF()));
                            } else if (type == OmsObject.OMS_DATE_ATT) {
                                try {
                                    attVal.setValue(df.parse(dis.readUTF()));
                                } catch (ParseException e) {
                                    throw new OmsException("OmsPackage.(byte[] bArray) " + e.getMessage());
                                }
                            } else if (type == OmsObject.OMS_RAW_ATT) {
                                throw new OmsException("OmsPackage:  valueList does not handle byte[] data");
                            }
                            valList.addElement(attVal);
                        }
                        insert(valList);
                        break;
                    case OmsObject.OMS_ATTDEF_LST:
                        numOfElmt = dis.readInt();
                        OmsObList objList = new OmsObList(iType);
                        for (int i = 0; i < numOfElmt; i++) {
                            // Eight fields per attribute definition, in the order pack writes
                            // them: id, name, type, constraint, extern name, required flag,
                            // extern, extern column name.
                            OmsAttribDef attDef = new OmsAttribDef();
                            attDef.setId(dis.readInt());
                            attDef.setName(new String(dis.readUTF()));
                            attDef.setType(dis.readInt());
                            attDef.setConstraint(dis.readInt());
                            attDef.setExternName(new String(dis.readUTF()));
                            attDef.setRequire(dis.readBoolean());
                            attDef.setExtern(dis.readInt());
                            attDef.setExternColName(new String(dis.readUTF()));
                            objList.addElement(attDef);
                        }
                        insert(objList);
                        break;
                    case OmsObject.OMS_ORG_LST:
                        numOfElmt = dis.readInt();
                        objList = new OmsObList(iType);
                        for (int i = 0; i < numOfElmt; i++) {
                            // Organization records are id, name and type.
                            OmsOrganization org = new OmsOrganization();
                            org.setId(dis.readInt());
                            org.setName(new String(dis.readUTF()));
                            org.setType(dis.readInt());
                            objList.addElement(org);
                        }
                        insert(objList);
                        break;
                    case OmsObject.OMS_REL_LST:
                        numOfElmt = dis.readInt();
                        objList = new OmsObList(iType);
                        for (int i = 0; i < numOfElmt; i++) {
                            // Relationship records are id, name, type, expression and description.
                            OmsRelationship rel = new OmsRelationship();
                            rel.setId(dis.readInt());
                            rel.setName(new String(dis.readUTF()));
                            rel.setType(dis.readInt());
                            rel.setExpr(new String(dis.readUTF()));
                            rel.setDescription(new String(dis.readUTF()));
                            objList.addElement(rel);
                        }
                        insert(objList);
                        break;
                    case OmsObject.OMS_OBJECT_LST:
                        numOfElmt = dis.readInt();
                        objList = new OmsObList(iType);
                        for (int i = 0; i < numOfElmt; i++) {
                            // Object records are id, name, organization id and PID.
                            OmsObject obj = new OmsObject();
                            obj.setId(dis.readInt());
                            obj.setName(new String(dis.readUTF()));
                            obj.setOrgId(dis.readInt());
                            obj.setPID(dis.readInt());
                            objList.addElement(obj);
                        }
                        insert(objList);
                        break;
                    case OmsObject.OMS_ORGMEM_LST:
                        numOfElmt = dis.readInt();
                        objList = new OmsObList(iType);
                        for (int i = 0; i < numOfElmt; i++) {
                            // Organization member records are id, name and four int counts in the
                            // order int, float, string, date.
                            OmsOrgMem obj = new OmsOrgMem();
                            obj.setId(dis.readInt());
                            obj.setName(new String(dis.readUTF()));
                            obj.setIntCount(dis.readInt());
                            obj.setFloatCount(dis.readInt());
                            obj.setStringCount(dis.readInt());
                            obj.setDateCount(dis.readInt());
                            objList.addElement(obj);
                        }
                        insert(objList);
                        break;
                    case OmsObject.OMS_STRING_LST:
                        numOfElmt = dis.readInt();
                        objList = new OmsObList(iType);
                        for (int i = 0; i < numOfElmt; i++) {
                            // A string list is just the count followed by that many UTF strings.
                            String s = new String(dis.readUTF());
                            objList.addElement(s);
                        }
                        insert(objList);
                        break;
                    case OmsObject.OMS_ORGKEY_LST:
                        numOfElmt = dis.readInt();
                        objList = new OmsObList(iType);
                        for (int i = 0; i < numOfElmt; i++) {
                            // Org key records are a table string followed by a column string.
                            OmsOrgKey orgkeyDef = new OmsOrgKey();
                            orgkeyDef.setKeyTable(new String(dis.readUTF()));
                            orgkeyDef.setKeyColumn(new String(dis.readUTF()));
                            objList.addElement(orgkeyDef);
                        }
                        insert(objList);
                        break;
//end of List type
                    case OmsObject.OMS_BOOLEAN_ATT:
                        insert(new Boolean(dis.readBoolean()));
                        break;
                    case OmsObject.OMS_BYTE_ARRAY_ATT:
                        // Length prefix of the raw bytes that follow.
                        int len = dis.readInt();
                        // Rejects a negative length, or one larger than what is left in the
                        // buffer, before allocating. For example, with 10 bytes remaining, a
                        // length of 20 throws here instead of allocating a 20-byte array.
                        if (len < 0 || len > dis.available()) {
                            throw new OmsException("OmsPackage: invalid byte array length (" + len + ")");
                        }
                        byte[] array = new byte[len];
                        dis.read(array);
                        // The argument's static type is byte[], so this goes through
                        // insert(byte[]) and is stored wrapped in a ByteArrayOutputStream, the
                        // form getByteArray expects.
                        insert(array);
                        break;
                    case OM_EOF:
                        done = true;
                        break;
                    // An unknown tag is printed, and reading continues from the next byte without
                    // adding an object.
                    default:
                        System.out.println("Error: Unsupported object type (" + iType + ")");
                        break;
                }
            }
            // Example: a header count of 3 followed by an int, a string list and a date gives a
            // size of 3 and passes; if the EOF tag arrives after only two objects, this throws
            // with both numbers.
            if (m_objectList.size() != numObjects) {
                throw new OmsException("OmsPackage: Not all objects read successfully(" + numObjects + "," + m_objectList.size() + ")");
            }
        } catch (EOFException e1) {
            throw new OmsException(e1.getMessage());
        } catch (IOException e2) {
            throw new OmsException(e2.getMessage());
        }
    }

    /**
     * Appends to the end of the list, where pack will later encode it; the cursor does not move.
     */
    public void insert(Object obj) {
        m_objectList.addElement(obj);
    }

    /**
     * Boxes the primitive so pack sees an Integer and writes the int tag.
     */
    public void insert(int anInt) {
        insert(new Integer(anInt));
    }

    public void insert(boolean anBoolean) {
        insert(new Boolean(anBoolean));
    }

    /**
     * A null array is ignored and adds nothing. Otherwise the bytes are written into a new
     * ByteArrayOutputStream, so later changes to the caller's array do not reach the package, and
     * pack recognises the stream by its class name.
     */
    public void insert(byte[] array) {

        if (array == null) {
            return;
        }
        ByteArrayOutputStream arrayStrm = new ByteArrayOutputStream();
        arrayStrm.write(array, 0, array.length);
        insert(arrayStrm);
    }

    /**
     * Returns the element at the cursor and advances the cursor, or returns null once every
     * element has been read, leaving the cursor where it is.
     */
    public Object getObject() {
        if (m_objectList.size() <= m_cursor) {
            return null;
        } else {
            return m_objectList.elementAt(m_cursor++);
        }
    }

    /**
     * The typed readers call getObject, so each one consumes one element. Past the end, the null
     * result makes intValue throw NullPointerException, and an element of another class throws
     * ClassCastException.
     */
    public int getInt() {
        return ((Integer) getObject()).intValue();
    }

    public String getString() {
        return (String) (getObject());
    }

    /**
     * Casts to Double, the class the decoder always produces for floating values, and returns the
     * double.
     */
    public double getFloat() {
        return ((Double) getObject()).doubleValue();
    }

    public boolean getBoolean() {
        return ((Boolean) getObject()).booleanValue();
    }

    /**
     * Checks for the end itself, so unlike the other typed readers it returns null instead of
     * throwing when no element is left; toByteArray returns a new copy of the stored bytes.
     */
    public byte[] getByteArray() {
        if (m_objectList.size() <= m_cursor) {
            return null;
        }
        return ((ByteArrayOutputStream) getObject()).toByteArray();
    }

    /**
     * Total number of stored elements, whatever the cursor position.
     */
    public int getObjectListSize() {
        return m_objectList.size();
    }

    public int getTypeId() {
        return m_typeId;
    }

    public void setTypeId(int newType) {
        m_typeId = newType;
    }

    /**
     * Serializes the header, every stored element with its tag, and the closing EOF tag into a new
     * byte array. The list and cursor are left unchanged, so pack can be called again. An
     * IOException while writing is rethrown as OmsException.
     */
    public byte[] pack() throws OmsException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        DateFormat df = new SimpleDateFormat(OmsAttribDef.OMS_DATEFORMAT);
        Object o;
        int lType = 0;
        // The element count is taken once here and sent with writeShort, which keeps only the low
        // 16 bits.
        int numObjects = m_objectList.size();
        String objectClass = null;

        if(bDEBUG){
            System.out.println("---------------");
            System.out.println("packing " + numObjects + " objects");
        }

        try {
            //write two leading zero ints
            dos.writeInt(0);
            dos.writeInt(0);
//write type
            dos.writeInt(m_typeId);
//write num objects
            dos.writeShort(numObjects);

            for (int i = 0; i < numObjects; i++) {
                o = m_objectList.elementAt(i);
                // A null element is sent as an empty string, so the decoder sees a String in that
                // position.
                if ( o == null ) {
                    o = c_emptyString;
                }
                // The tag is chosen by comparing the exact runtime class name with the constants
                // above.
                objectClass = o.getClass().getName();
                if(bDEBUG){
                    System.out.println("pack: " + objectClass);
                }
                if (objectClass.equals(c_intClass)) {
                    dos.writeByte(OmsObject.OMS_INT_ATT);
                    dos.writeInt(((Integer) o).intValue());
                } else if (objectClass.equals(c_floatClass) ||
                        objectClass.equals(c_doubleClass)) {
                    // Float and Double both go out as an 8-byte double under the float tag.
                    dos.writeByte(OmsObject.OMS_FLOAT_ATT);
                    dos.writeDouble(((Number) o).doubleValue());
                } else if (objectClass.equals(c_stringClass)) {
                    dos.writeByte(OmsObject.OMS_STRING_ATT);
                    dos.writeUTF((String) o);
                } else if (objectClass.equals(c_dateClass)) {
                    dos.writeByte(OmsObject.OMS_DATE_ATT);
	if (o == null) {
	    dos.writeUTF(null);
	} else {
	    dos.writeUTF(df.format((Date)o));
	}
                } else if (objectClass.equals(c_booleanClass)) {
                    dos.writeByte(OmsObject.OMS_BOOLEAN_ATT);
                    dos.writeBoolean(((Boolean) o).booleanValue());
                } else if (objectClass.equals(c_byteArrayClass)) {
                    dos.writeByte(OmsObject.OMS_BYTE_ARRAY_ATT);

                    // The stream's contents are written with an int length prefix, which the
                    // decoder checks against the bytes remaining.
                    byte[] array = ((ByteArrayOutputStream) o).toByteArray();
                    dos.writeInt(array.length);
                    dos.write(array, 0, array.length);
                } else if (objectClass.equals(c_listClass)) {
//Start of list processing section
                    OmsObList lObj = (OmsObList) o;
                    // The list's own type is written as the tag, followed by the element count, so
                    // the decoder dispatches on it like any other tag.
                    lType = lObj.getType();
                    if(bDEBUG){
                        System.out.println("   list type = " + lType );
                    }
                    dos.writeByte(lType);
                    int numOfElmt = ((OmsObList) o).size();
                    dos.writeInt(numOfElmt);
                    // Each case must write record fields in exactly the order the matching decoder
                    // case reads them.
                    switch (lType) {
                        case OmsObject.OMS_ATTVAL_LST:
                            for (int j = 0; j < numOfElmt; j++) {
                                Object value = lObj.elementAt(j);
                                if(bDEBUG){
                                    System.out.println("   obj type = " + ((OmsAttribVal)value).getType() );
                                }
                                dos.writeInt(((OmsAttribVal) value).getMemId());
                                dos.writeUTF(((OmsAttribVal) value).getMemName());
                                dos.writeInt(((OmsAttribVal) value).getId());
                                dos.writeUTF(((OmsAttribVal) value).getName());
                                // Each attribute value carries a nested type byte before its
                                // value. Only int, float, string and date are written; raw data or
                                // any other type stops packing with an OmsException.
                                if (((OmsAttribVal) value).getType() == OmsObject.OMS_INT_ATT) {
                                    dos.writeByte(OmsObject.OMS_INT_ATT);
                                    dos.writeInt(((OmsAttribVal) value).getInt());
                                } else if (((OmsAttribVal) value).getType() == OmsObject.OMS_FLOAT_ATT) {
                                    dos.writeByte(OmsObject.OMS_FLOAT_ATT);
                                    dos.writeDouble(((OmsAttribVal) value).getFloat());

                                } else if (((OmsAttribVal) value).getType() == OmsObject.OMS_STRING_ATT) {
                                    dos.writeByte(OmsObject.OMS_STRING_ATT);
                                    dos.writeUTF(((OmsAttribVal) value).getString());
                                } else if (((OmsAttribVal) value).getType() == OmsObject.OMS_DATE_ATT) {
                                    dos.writeByte(OmsObject.OMS_DATE_ATT);
                                    if (((OmsAttribVal)value).getDate() == null) {
		dos.writeUTF(null);
	    } else {
		                            dos.writeUTF(df.format(((OmsAttribVal)value).getDate()));
                                }
                                } else if (((OmsAttribVal) value).getType() == OmsObject.OMS_RAW_ATT) {
                                    throw new OmsException("OmsPackage:  valueList does not handle byte[] data");
                                } else {
                                    throw new OmsException("Unexpected data type found in value list: "
                                            + ((OmsAttribVal) value).getType());
                                }
                            }

                            break;
                        case OmsObject.OMS_ATTDEF_LST:
                            for (int j = 0; j < numOfElmt; j++) {
                                // Elements are cast to the record class for the list type; an
                                // element of another class throws ClassCastException, which is not
                                // caught here.
                                OmsAttribDef att = (OmsAttribDef) lObj.elementAt(j);
                                dos.writeInt(att.getId());
                                dos.writeUTF(att.getName());
                                dos.writeInt(att.getType());
                                dos.writeInt(att.getConstraint());
                                dos.writeUTF(att.getExternName());
                                dos.writeBoolean(att.isRequired());

                                dos.writeInt(att.getExtern());
                                dos.writeUTF(att.getExternColName());
                            }
                            break;
                        case OmsObject.OMS_ORG_LST:
                            for (int j = 0; j < numOfElmt; j++) {
                                OmsOrganization org = (OmsOrganization) lObj.elementAt(j);
                                dos.writeInt(org.getId());
                                dos.writeUTF(org.getName());
                                dos.writeInt(org.getType());
                            }
                            break;
                        case OmsObject.OMS_REL_LST:
                            for (int j = 0; j < numOfElmt; j++) {
                                OmsRelationship rel = (OmsRelationship) lObj.elementAt(j);
                                dos.writeInt(rel.getId());
                                dos.writeUTF(rel.getName());
                                dos.writeInt(rel.getType());
                                dos.writeUTF(rel.getExpr());
                                dos.writeUTF(rel.getDescription());
                            }
                            break;
                        case OmsObject.OMS_OBJECT_LST:
                            for (int j = 0; j < numOfElmt; j++) {
                                OmsObject oObj = (OmsObject) lObj.elementAt(j);
                                dos.writeInt(oObj.getId());
                                dos.writeUTF(oObj.getName());
                                dos.writeInt(oObj.getOrgId());
                                dos.writeInt(oObj.getPID());
                            }
                            break;
                        case OmsObject.OMS_ORGMEM_LST:
                            for (int j = 0; j < numOfElmt; j++) {
                                OmsOrgMem oObj = (OmsOrgMem) lObj.elementAt(j);
                                dos.writeInt(oObj.getId());
                                dos.writeUTF(oObj.getName());
                                dos.writeInt(oObj.getIntCount());
                                dos.writeInt(oObj.getFloatCount());
                                dos.writeInt(oObj.getStringCount());
                                dos.writeInt(oObj.getDateCount());
                            }
                            break;
                        case OmsObject.OMS_STRING_LST:
                            for (int j = 0; j < numOfElmt; j++) {
                                String s = (String) lObj.elementAt(j);
                                dos.writeUTF(s);
                            }
                            break;
                        case OmsObject.OMS_ORGKEY_LST:
                            for (int j = 0; j < numOfElmt; j++) {
                                OmsOrgKey key = (OmsOrgKey) lObj.elementAt(j);
                                dos.writeUTF(key.getKeyTable());
                                dos.writeUTF(key.getKeyColumn());
                            }
                            break;
                        // A list type not handled above stops packing.
                        default:
                            throw new OmsException("Unexpected package object list type: " + lType);

                    }
                }

//end of list processing section
            }

// write EOF
            dos.writeByte(OM_EOF);

        } catch (IOException e) {
            // Prints a note, then rethrows as OmsException with the same message.
            System.out.println("IOException at packing.");
            throw new OmsException(e.getMessage());
        }

        // Only reached after the EOF tag has been written.
        return bos.toByteArray();

    }

    /**
     * Lists every element by class name and value. It reads through getObject, so it consumes
     * elements from the current cursor, and afterwards sets the cursor to 0 whatever its position
     * was on entry.
     */
    public String toString() {
        int loop;
        Object obj;
        String result = new String();

        result = "Package's type Id is: " + getTypeId() + "\n";
        result = result.concat("Num object = " + getObjectListSize() + "\n");
        for (loop = 0; loop < getObjectListSize(); loop++) {
            try {
                obj = getObject();
                result = result.concat("Got " + obj.getClass().getName() +
                        " object: " + obj.toString() + "\n");
            } catch (Exception e) {
                System.out.println("Got exception: " + e);
            }
        }

//reset the cursor to the first object
        setFirstObject();

        return result;
    }

    /**
     * Rewinds the cursor so the get methods read again from the first element.
     */
    public void setFirstObject() {
        m_cursor = 0;
    }

}
