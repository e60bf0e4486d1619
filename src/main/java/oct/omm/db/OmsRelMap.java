/*
 * Loads relation definitions from a resource bundle and keeps them in the inherited m_obList. For
 * each index from 1 to REL_TABLE_TOTAL, the entry is a name followed by table and column pairs,
 * and it is parsed into an OmsOrgRel. Lookups scan that list by name.
 */
package oct.omm.db;

import java.util.ResourceBundle;
import java.util.StringTokenizer;

import oct.omm.client.OmsOrgRel;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;

public class OmsRelMap extends OmsObject {

// property keys
private static final String REL_TABLE_TOTAL = "REL_TABLE_TOTAL";
/**
 * Joined with an index from 1 to REL_TABLE_TOTAL to form each entry's key.
 */
private static final String REL_TABLE = "REL_TABLE_";

public OmsRelMap()
{
m_obList = new OmsObList();
}

public int getSize()
{
return m_obList.size();
}

/**
 * The list is not cleared first, so a second call appends another full set of entries.
 */
public void init(ResourceBundle prop)
    throws OmsDbException
{
try {
  // obtain total number of relational tables
  String temp = prop.getString(REL_TABLE_TOTAL);
  // ResourceBundle.getString throws MissingResourceException for an absent key; the catch below
  // rewraps that as OmsDbException.
  if (temp == null || temp.length() == 0)
    throw new OmsDbException(
"Error:  REL_TABLE_TOTAL in config file is missing or undefined");

  int numOfClass = Integer.parseInt(temp.trim());
  if (numOfClass <= 0)
    throw new OmsDbException(
"Error:  REL_TABLE_TOTAL in config file cannot be less than 1");

  // obtain name of relational table for each id
  for (int i = 1; i <= numOfClass; i++) {
    String relKeyClass = prop.getString(REL_TABLE + i);
    if (relKeyClass == null || relKeyClass.length() == 0)
      throw new OmsDbException("Error:  REL_TABLE_" + i +
                               " in config file is missing or undefined");
    if (relKeyClass.indexOf(':') == -1)
      throw new OmsDbException(
"Error:  relational table key entry is missing in REL_TABLE_" + i);

    // Both ':' and ';' split tokens, so "rel1:tabA;colA;tabB;colB" yields the name rel1 and the
    // pairs (tabA,colA) and (tabB,colB); an odd number of tokens after the name throws
    // NoSuchElementException.
    StringTokenizer token = new StringTokenizer(relKeyClass, ":;");
    String name = token.nextToken().trim();

    OmsOrgRel orgRel = new OmsOrgRel();
    orgRel.setName(name);
    // obtain keys(s) and associated column for main(table)
    while (token.hasMoreTokens()) {
      String table = token.nextToken().trim();
      String column = token.nextToken().trim();
      orgRel.addTabKey(table, column);
    }
    m_obList.addElement(orgRel);
  }

}
catch (Exception ex) {
  // Any failure keeps only its message.
  throw new OmsDbException(ex.getMessage());
}
}


/**
 * Returns the first entry whose name equals tabName, or a new empty OmsOrgRel when none matches,
 * so the result is never null.
 */
public OmsOrgRel getListByName(String tabName)
    throws OmsDbException
{
OmsOrgRel orgRel = new OmsOrgRel(); 

try {

  for (int i = 0; i < m_obList.size(); i++) {
    OmsOrgRel obj = (OmsOrgRel) m_obList.elementAt(i);
    if (obj.getName().equals(tabName)) {
      orgRel = obj;
      break;
    }
  }// end of for loop
return orgRel;
}
  catch (NumberFormatException e) {
    System.out.println( "OmsRelMap: Obtain key mapping for table: " +
                              tabName + " failed");
    return orgRel;  
  }
}

}
