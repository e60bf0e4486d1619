/*
 * Static helpers for JSP pages that work with OMS members and organizations. Vertical-market keys
 * are mapped to display labels and image file names. Members are created or updated from request
 * parameters, and product accessories are found through a linking organization, grouped by Type
 * and sorted by price. updateMem and updateMemPwd both delegate to privateUpdateMem, which stores
 * attribute values before it tries any password change. getAccessoriesByCategory builds on
 * getAccessories, and debug output is gated by a level read from a resource bundle on first use.
 */
package oct.omm.jsp;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsUtil;

public class OJspUtil extends OmsObject {

    /**
     * Three-letter month abbreviations, indexed 0 for January through 11 for December.
     */
    public static String[] months = new String[]{"Jan", "Feb", "Mar", "Apr", "May",
                                                 "Jun", "Jul", "Aug", "Sep", "Oct",
                                                 "Nov", "Dec"};

    // Properties
    private static final String PROP_FILE = "ommjsp";
    /**
     * Stays null until the first debug call loads the bundle; once it is non-null, DEBUG_FLAG
     * holds the loaded level.
     */
    private static ResourceBundle m_prop;
    private static final String DEBUG_LEVEL = "DEBUG_LEVEL";
    /**
     * Threshold for debug: a message prints when this is at least the flag passed in. The first
     * debug call overwrites any value assigned before it.
     */
    public static int DEBUG_FLAG = 0;

    /**
     * Two if-chains run one after another, the first on singular keys and the second on plural
     * keys; for example both "toys" and "gifts_and_premium" yield "Gifts and Premium". An unknown
     * key yields null, and a null argument throws NullPointerException from equals.
     */
    public static String getVerticalMarket(String marketmemname) {

        String vertname = null;

        if (marketmemname.equals("electronic_component")) vertname = "Electronic Components";
        else if (marketmemname.equals("beverage")) vertname = "Beverages";
        else if (marketmemname.equals("computer_product")) vertname = "Computer Products";
        else if (marketmemname.equals("food")) vertname = "Food";
        else if (marketmemname.equals("linen_uniform")) vertname = "Garments";
        else if (marketmemname.equals("office_supply")) vertname = "Office Supplies";
        else if (marketmemname.equals("toys")) vertname = "Gifts and Premium";
        else if (marketmemname.equals("restaurant_supply")) vertname = "Restaurant Supplies";
        else if (marketmemname.equals("telecommunication")) vertname = "Telecommunications";
        else if (marketmemname.equals("furniture")) vertname = "Furnitures";

		// No key here also appears in the first chain, so at most one chain assigns vertname.
		if (marketmemname.equals("electronic_components")) vertname = "Electronic Components";        
		else if (marketmemname.equals("computer_products")) vertname = "Computer Products";       
		else if (marketmemname.equals("garment_and_fabric")) vertname = "Garment And Fabric";        
		else if (marketmemname.equals("appliances")) vertname = "Appliances";       
		else if (marketmemname.equals("gifts_and_premium")) vertname = "Gifts and Premium";        
		else if (marketmemname.equals("office_supplies")) vertname = "Office Supplies";       
		
        return vertname;
    }

    /**
     * Same two-chain lookup as getVerticalMarket, returning an icon file name, or null for an
     * unknown key.
     */
    public static String getVerticalMarketImage(String marketmemname) {

        String imagename = null;

        if (marketmemname.equals("electronic_component")) imagename = "electric-component-icon.gif";
        else if (marketmemname.equals("beverage")) imagename = "beverage-icon.gif";
        else if (marketmemname.equals("computer_product")) imagename = "computer-products-icon.gif";
        else if (marketmemname.equals("food")) imagename = "food-icon.gif";
        else if (marketmemname.equals("linen_uniform")) imagename = "linen-and-uniforms-icon.gif";
        else if (marketmemname.equals("office_supply")) imagename = "office-supplies-icon.gif";
        else if (marketmemname.equals("toys")) imagename = "toys-and-games-icon.gif";
        else if (marketmemname.equals("restaurant_supply")) imagename = "restaurant-supplies-icon.gif";
        else if (marketmemname.equals("telecommunication")) imagename = "telecommunications-icon.gif";
        else if (marketmemname.equals("furniture")) imagename = "furnitures-icon.gif";

		if (marketmemname.equals("electronic_components")) imagename = "electric-component-icon.gif";        
		else if (marketmemname.equals("computer_products")) imagename = "computer-products-icon.gif";       
		else if (marketmemname.equals("garment_and_fabric")) imagename = "linen-and-uniforms-icon.gif";        
		else if (marketmemname.equals("appliances")) imagename = "appliances-icon.gif";       
		else if (marketmemname.equals("gifts_and_premium")) imagename = "toys-and-games-icon.gif";        
		else if (marketmemname.equals("office_supplies")) imagename = "office-supplies-icon.gif";       
		
        return imagename;
    }

	
    /**
     * Picture name used when a market has no image of its own; for example "garment_and_fabric"
     * maps to "linen_uniform.jpg". Unknown keys give null.
     */
    public static String getNotAvailImage(String marketmemname) {

        String imagename = null;

        if (marketmemname.equals("electronic_component")) imagename = "electronic_component.jpg";
        else if (marketmemname.equals("beverage")) imagename = "beverage.jpg";
        else if (marketmemname.equals("computer_product")) imagename = "computer_product.jpg";
        else if (marketmemname.equals("food")) imagename = "food.jpg";
        else if (marketmemname.equals("linen_uniform")) imagename = "linen_uniform.jpg";
        else if (marketmemname.equals("office_supply")) imagename = "office_supply.jpg";
        else if (marketmemname.equals("toys")) imagename = "toys.jpg";
        else if (marketmemname.equals("restaurant_supply")) imagename = "restaurant_supply.jpg";
        else if (marketmemname.equals("telecommunication")) imagename = "telecommunication.jpg";
        else if (marketmemname.equals("furniture")) imagename = "furniture.jpg";

        if (marketmemname.equals("electronic_components")) imagename = "electronic_component.jpg";
        else if (marketmemname.equals("computer_products")) imagename = "computer_product.jpg";
        else if (marketmemname.equals("garment_and_fabric")) imagename = "linen_uniform.jpg";
        else if (marketmemname.equals("appliances")) imagename = "appliances.jpg";
        else if (marketmemname.equals("gifts_and_premium")) imagename = "toys.jpg";
        else if (marketmemname.equals("office_supplies")) imagename = "office_supply.jpg";

		return imagename;
    }

    /**
     * The member name comes from the parameter whose name matches memnameattname ignoring case,
     * and the password from "password". Other parameters are ignored. If either parameter is
     * absent, null is passed to create. Exceptions from create reach the caller unchanged.
     */
    public static OmsMember createMem(OmsSession s, HttpServletRequest request, OmsOrganization org,
                                      String memnameattname)
      throws OmsException, OmsDupException {

        String memName = null;
        String password = null;
        OmsMember memObj = null;

        Enumeration e = request.getParameterNames();

        while (e.hasMoreElements()) {

            String attname = (String) e.nextElement();
            // Only the first value of a repeated parameter is used.
            String attvalue = request.getParameterValues(attname)[0];

            if (attname.equalsIgnoreCase(memnameattname)) {

                memName = attvalue;

            } else if (attname.equalsIgnoreCase("password")) {

                password = attvalue;
            }
        }

        memObj = new OmsMember(s);

        try {

            memObj.create(org, memName, password);
            return memObj;

        } catch (OmsDupException dupe) {

            throw dupe;

        } catch (OmsException ome) {

            throw ome;
        }
    }

    public static void updateMem(OmsMember mem, HttpServletRequest request, OmsOrganization org)
      throws OmsException, OmsDupException {
        privateUpdateMem(mem, request, org, false);
    }

    public static void updateMemPwd(OmsMember mem, HttpServletRequest request, OmsOrganization org)
      throws OmsException, OmsDupException {
        privateUpdateMem(mem, request, org, true);
    }

    /**
     * Each request parameter is checked for the three password fields and then matched to an
     * attribute definition of the organization. A matching attribute has its values replaced in
     * mem's value list. The list is applied by one setAttValue call after the loop, so a
     * validation error thrown inside the loop stops the update before setAttValue runs.
     */
    static void privateUpdateMem(OmsMember mem, HttpServletRequest request, OmsOrganization org, boolean changPwd)
      throws OmsException, OmsDupException {

        String oldp = null;
        String newp = null;
        String cp = null;
        boolean foundPwd = false;

        Enumeration e = request.getParameterNames();

        while (e.hasMoreElements()) {

            String attname = (String) e.nextElement();
            String attvalue = request.getParameterValues(attname)[0];

            if (attname.equalsIgnoreCase("Password") && attvalue.length() > 0) {
                oldp = attvalue;
                foundPwd = true;
            }
            if (attname.equalsIgnoreCase("NewPassword") && attvalue.length() > 0) {
                newp = attvalue;
                foundPwd = true;
            }
            if (attname.equalsIgnoreCase("cpassword") && attvalue.length() > 0) {
                cp = attvalue;
                foundPwd = true;
            }

            OmsAttribDef aDef = org.getAttrDefByName(attname);

            // Parameters without an attribute definition of that name, including the password
            // fields unless the organization defines them, change no attribute.
            if (aDef == null) continue;

            // type 4: raw (byte) attribute
            if (aDef.getType() == OmsAttribDef.OMS_RAW) {

                if (attvalue == null || attvalue.length() == 0) {

                    mem.setRaw(aDef.getName(), null);

                } else {

                    // getBytes encodes with the platform default charset.
                    mem.setRaw(aDef.getName(), attvalue.getBytes());
                }

            } else {

                if (aDef.getName().length() == 0) continue;

                // Existing values are cleared first, so an empty submission leaves the attribute
                // with no value.
                mem.setValListByAttrib(attname, null, false);
                String tmpValue = attvalue;

                if (tmpValue.length() > 0) {

                    // constraint 3: multi-valued, separated by ';'
                    if (aDef.getConstraint() == OmsAttribDef.OMS_MULTIPLE) {

                        // Multi Vals
                        StringTokenizer token = new StringTokenizer(tmpValue, ";");

                        while (token.hasMoreTokens()) {

                            String tmpVal = token.nextToken();
                            if (aDef.getType() == OmsAttribDef.OMS_INT) {

                                try {

                                    // The parse only validates; the original string is what gets
                                    // stored by addValueToList below.
                                    Integer.parseInt(tmpVal);

                                } catch (NumberFormatException ex) {

                                    System.out.println("Error update:  Enter only numeric value for [" + aDef.getName()+ "] " + ex.getMessage());
                                    throw new OmsException("Error update:  Enter only numeric value for [" + aDef.getName()+ "]");
                                }
                            }

                            if (aDef.getType() == OmsAttribDef.OMS_FLOAT) {

                                try {

                                    // Float.valueOf also accepts forms such as "1.5e3" or a
                                    // trailing "f".
                                    Float.valueOf(tmpVal);

                                } catch (NumberFormatException ex) {

                                    System.out.println("Error update:  Enter only numeric value for [" + aDef.getName()+ "] " + ex.getMessage());
                                    throw new OmsException("Error update:  Enter only numeric value for [" + aDef.getName()+ "]");
                                }
                            }

                            if (aDef.getType() == OmsAttribDef.OMS_DATE) {

                                try {

                                    // The first pattern is a two-digit day, a month abbreviation
                                    // in the default locale, a two-digit year, a 24-hour time and
                                    // a zone name.
                                    DateFormat df = new SimpleDateFormat("ddMMMyy HH:mm zzz");
                                    Date date = df.parse(tmpVal);
                                    OmsUtil.addOneDateValue(aDef.getId(), date, mem.getValList());
                                    // The date is already added, so continue skips the generic
                                    // addValueToList for this token.
                                    continue;

                                } catch (ParseException ex) {

                                    try {

                                        // Fallback pattern with four-digit year, slashes and
                                        // seconds. Only when both patterns fail is an OmsException
                                        // thrown, which aborts the whole update.
                                        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                        Date date = df.parse(tmpVal);
                                        OmsUtil.addOneDateValue(aDef.getId(), date, mem.getValList());
                                        continue;

                                    } catch (ParseException ex1) {

                                        System.out.println("Error update:  2nd parse date [" + aDef.getName() +"] " + ex1.getMessage());
                                        throw new OmsException("Error update: 2nd  parse date [" + aDef.getName() +"]");
                                    }
                                }                            
                            }

                            OmsUtil.addValueToList(aDef, tmpVal, mem.getValList());
                        }

                    } else {
                        // A single-valued attribute validates the whole string as one value, so
                        // "3;7" fails for an integer attribute.
                        if (aDef.getType() == OmsAttribDef.OMS_INT) {
                            try {
                                Integer.parseInt(tmpValue);
                            } catch (NumberFormatException ex) {
                                System.out.println("Error update:  Enter only numeric value for [" + aDef.getName()+ "] " + ex.getMessage());
                                throw new OmsException("Error update:  Enter only numeric value for [" + aDef.getName()+ "]");
                            }
                        }
                        if (aDef.getType() == OmsAttribDef.OMS_FLOAT) {
                            try {
                                Float.valueOf(tmpValue);
                            } catch (NumberFormatException ex) {
                                System.out.println("Error update:  Enter only numeric value for [" + aDef.getName()+ "] " + ex.getMessage());
                                throw new OmsException("Error update:  Enter only numeric value for [" + aDef.getName()+ "]");
                            }
                        }
                        if (aDef.getType() == OmsAttribDef.OMS_DATE) {
                            try {
                                DateFormat df = new SimpleDateFormat("ddMMMyy HH:mm zzz");
                                Date date = df.parse(tmpValue);
                                OmsUtil.addOneDateValue(aDef.getId(), date, mem.getValList());
                                // Here continue moves on to the next request parameter, because
                                // the date was stored directly.
                                continue;

                            } catch (ParseException ex) {

                                try {

                                    DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                    Date date = df.parse(tmpValue);
                                    OmsUtil.addOneDateValue(aDef.getId(), date, mem.getValList());
                                    continue;

                                } catch (ParseException ex1) {

                                    System.out.println("Error update:  2nd parse date [" + aDef.getName() +"] " + ex1.getMessage());
                                    throw new OmsException("Error update: 2nd  parse date [" + aDef.getName() +"]");
                                }
                            }
                        }
                        OmsUtil.addValueToList(aDef, tmpValue, mem.getValList());
                    }
                }
            }
        } // end while

        try {
            // Runs even when no parameter matched an attribute; errors are logged and rethrown as
            // they are.
            mem.setAttValue();
        } catch (OmsException ex) {
            System.out.println("Error update:  " + ex.getMessage());
            throw ex;
        }

        // Change Password
        if (changPwd && foundPwd) {

            // Bit flags: 1 means old is missing, 2 new, 4 confirm. For example, only the confirm
            // field given gives 1+2=3. Because foundPwd guarantees one field is present, the value
            // stays within 0 to 6, so every missing field throws before cp is compared.
            int errType = 0;
            if (oldp == null || oldp.length() == 0) errType += 1;
            if (newp == null || newp.length() == 0) errType += 2;
            if (cp == null || cp.length() == 0) errType += 4;

            switch (errType) {
                case 0:
                    break;

                case 1:
                    throw new OmsException("Old Password is missing");

                case 2:
                    throw new OmsException("New Password is missing");

                case 3:
                    throw new OmsException("Old Password and New Password is missing");

                case 4:
                    throw new OmsException("Confirm New Password is missing");

                case 5:
                    throw new OmsException("Old Password and Confirm New Password is missing");

                case 6:
                    throw new OmsException("New Password and Confirm New Password is missing");

                default:
            }

            // An exact, case-sensitive comparison of the new and confirm fields.
            if (!cp.equals(newp) ) throw new OmsException("New Password and Confirm New Password don't match");

            try {
                // A failure is logged and rethrown as a plain OmsException carrying only the
                // original message.
                mem.setPassword(oldp, newp);
            } catch (OmsException ome1) {
                System.out.println("Error: OJspUtil.setPassword() " + ome1);
                throw new OmsException(ome1.getMessage());
            }
        }
    }

    /**
     * Link members in paOrg whose ProductMem equals the product's name are each resolved to the
     * accessory in accOrg whose om_acctname equals the link's AccessoryMem. Each result row is
     * {link, accessory}. Only the first match is kept, and links with no match are dropped. No
     * match at all gives an empty array.
     */
    public static OmsMember[][] getAccessories(OmsSession s, OmsOrganization paOrg,
                                               OmsOrganization accOrg, OmsMember product)
      throws OmsException {

        List result = new ArrayList();

        OmsObList list = paOrg.getMultiMembers(paOrg.getMembersByAttrib("ProductMem", product.getName()));

        Enumeration e = list.elements();
        while (e.hasMoreElements()) {
            OmsMember o = (OmsMember) e.nextElement();
            // Single quotes in the value are backslash-escaped before being embedded in the quoted
            // expression; String.valueOf turns a null value into "null".
            OmsObList dumblist = accOrg.getMultiMembers(
              accOrg.resolveExpression("(om_acctname='"
                + String.valueOf(o.getStringValue("AccessoryMem")).replace("'", "\\'") + "')"));
            if (dumblist.size() > 0) {
                OmsMember a = (OmsMember) dumblist.firstElement();
                result.add(new OmsMember[] {o, a});
            }
        }
        // The zero-length typed array makes toArray return an OmsMember[][] sized to the result.
        return (OmsMember[][]) result.toArray(new OmsMember[0][]);
    }

    /**
     * Get accessories by Category
     *
     */
    public static Hashtable getAccessoriesByCategory(OmsSession s, OmsOrganization paOrg,
                                                     OmsOrganization accOrg, OmsMember product)
      throws OmsException {

        // Keys are the accessory Type values. Values start as Lists and are replaced by sorted
        // arrays below. Hashtable rejects null keys, so an accessory with a null Type throws
        // NullPointerException.
        Hashtable result = new Hashtable();

        OmsMember[][] list = getAccessories(s, paOrg, accOrg, product);

        for (int i = 0; i < list.length; ++i) {

            // Index 1 of each row is the accessory; index 0 is the link member.
            String type = list[i][1].getStringValue("Type");
            List l = (List) result.get(type);

            if (l == null) l = new ArrayList();

            l.add(list[i]);

            // The put is needed when the list is new; for an existing list it stores the same
            // object again.
            result.put(type, l);
        }

        // Sort
        Iterator i = result.keySet().iterator();
        // Replacing the value of an existing key is not a structural change, so this keySet
        // iterator stays valid during the puts.
        while (i.hasNext()) {

            Object key = i.next();
            List l = (List) result.get(key);
            OmsMember[][] array = (OmsMember[][]) l.toArray(new OmsMember[0][]);
            Arrays.sort(array, new Comparator() {

                public int compare(Object o1, Object o2) {

                    OmsMember[] m1 = (OmsMember[]) o1;
                    OmsMember[] m2 = (OmsMember[]) o2;

                    try {

                        // Rows sort ascending by link price plus accessory price; for example,
                        // sums of 12.5 and 10 put the second row first. If any price cannot be
                        // read, the two rows compare as equal.
                        double diff = m1[0].getFloatValue("UnitPrice")
                          + m1[1].getFloatValue("UnitPrice") - m2[0].getFloatValue("UnitPrice")
                          - m2[1].getFloatValue("UnitPrice");
                        return diff > 0 ? 1: (diff < 0 ? -1: 0);

                    } catch (OmsException e) {

                        return 0;
                    }
                }
            });

            // After this loop, every value in the table is an OmsMember[][] rather than a List.
            result.put(key, array);
        }

        return result;
    }

    /**
     * Format double into #,###.##
     */
    public static String formatCurrency(double amt) {

        // Grouping commas and at most two fraction digits, with none forced, rounded half-even in
        // the default locale. For example, 1234.567 becomes "1,234.57" and 1234.5 becomes
        // "1,234.5".
        DecimalFormat df = new DecimalFormat("#,###.##");
        return df.format(amt);
    }

    /**
     * Change char to html form format, e.g. to insert into <input> with value
     */
    public static String htmlFormFormat(String in) {

        // Returns the value with its own quotes so it can follow value= in a tag. With both quote
        // kinds present, double quotes become single quotes and the result is wrapped in double
        // quotes. With only single quotes, it is wrapped in double quotes. Otherwise it is wrapped
        // in single quotes. Null gives "" with no quotes.
        if (in != null) {
            int single = in.indexOf('\'');
            int dou = in.indexOf('\"');

            if (single != -1 && dou != -1) {

                return '\"'+in.replace('\"','\'')+'\"';

            } else if (single != -1) {

                return '\"'+in+'\"';

            } else {

                return "'"+in+"'";
            }

        } else {
            return "";
        }
    }

    /**
     * debug
     */
    public static void debug(int flag, String msg) {

        // getBundle and getString throw MissingResourceException when the ommjsp bundle or the
        // DEBUG_LEVEL key is absent, and a non-numeric level throws NumberFormatException. Because
        // m_prop is assigned last, a failed load is tried again on the next call.
        if (m_prop == null) {

            ResourceBundle res = ResourceBundle.getBundle(PROP_FILE);

            String tmp = res.getString(DEBUG_LEVEL);
            if (tmp != null && tmp.length() > 0) {
                DEBUG_FLAG = Integer.parseInt(tmp);
            } else {
                DEBUG_FLAG = 0;
            }

            m_prop = res;
        }

        // With a level of 2, messages with flags 0, 1 and 2 print, and higher flags stay silent.
        if (DEBUG_FLAG >= flag) System.out.println(msg);
    }

}
