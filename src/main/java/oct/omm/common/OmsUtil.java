package oct.omm.common;

import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsSession;

/**
 * Helpers shared by the clients: settings and typed values of value lists.
 */
public class OmsUtil {

    /**
     * Returns the key of the property bundle, or null if it is missing.
     */
    public static String getPropKey(String bundleName, String key)
    {
        try
        {
            // Any failure, such as a missing bundle or a missing key, gives null instead of an
            // exception.
            return ResourceBundle.getBundle(bundleName).getString(key);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Adds the value of the named attribute to the list;
     * the definition is looked up through the session.
     * @throws OmsNotFoundException
     */
    public static void addValueToList(OmsSession sess, String attName, String valStr,
        OmsObList valList) throws OmsNotFoundException
    {
        // Any failure here, not only an unknown attribute, is reported as a missing attribute.
        try
        {
            OmsAttribDef aDef = new OmsAttribDef(sess, attName);
            addValueToList(aDef, valStr, valList);
        }
        catch (Exception e)
        {
            throw new OmsNotFoundException(
                "addValueToList():  No such attribute " + attName);
        }
    }

    /**
     * Adds the string to the list as values of the attribute;
     * a multiple attribute takes a list separated by ";".
     */
    public static void addValueToList(OmsAttribDef attdef, String valStr, OmsObList valList)
    {
        int dtype = attdef.getType();
        int id = attdef.getId();

        if (attdef.getConstraint() == OmsAttribDef.OMS_MULTIPLE)
        {
            // Consecutive separators give no empty token: "1;;2" adds 1 and 2. A blank token such
            // as " " trims to "", which a number type rejects and a string type adds as an empty
            // value.
            StringTokenizer token = new StringTokenizer(valStr, ";");
            while (token.hasMoreTokens())
                addOneValue(id, dtype, token.nextToken().trim(), valList);
        }
        else
        {
            addOneValue(id, dtype, valStr, valList);
        }
    }

    /**
     * Converts the string to the data type and adds it to the list.
     */
    public static void addOneValue(int id, int dtype, String valStr, OmsObList valList)
    {
        OmsAttribVal val = new OmsAttribVal();
        val.setId(id);
        // Values of every type are trimmed, strings included.
        valStr = valStr.trim();
        try
        {
            // An unknown data type adds a value with only the id set.
            switch (dtype)
            {
                case OmsAttribDef.OMS_INT:
                    val.setValue(Integer.valueOf(valStr));
                    break;
                case OmsAttribDef.OMS_FLOAT:
                    val.setValue(Double.valueOf(valStr));
                    break;
                case OmsAttribDef.OMS_STRING:
                    val.setValue(valStr);
                    break;
                case OmsAttribDef.OMS_DATE:
                    val.setValue(new java.text.SimpleDateFormat(
                        OmsAttribDef.OMS_DATEFORMAT).parse(valStr));
                    break;
            }
        }
        catch (Exception ex)
        {
            // A value that cannot be converted is printed and skipped; the list is left unchanged
            // and the caller is not told.
            System.out.println("OmsUtil.addOneValue() " + ex.getMessage());
            return;
        }
        valList.addElement(val);
    }

    /**
     * Adds the date to the list as a value of the attribute.
     */
    public static void addOneDateValue(int id, Date date, OmsObList valList)
    {
        OmsAttribVal val = new OmsAttribVal();
        val.setId(id);
        val.setValue(date);
        valList.addElement(val);
    }
}
