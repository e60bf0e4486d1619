/*
 * Turns a textual filter, made of conditions joined by && and || with parentheses and quoted
 * values, into a tree of nested lists, and then into an SQL query that returns the ids of matching
 * members. create tokenizes the text and builds one nested list per parenthesised group,
 * unwrapping or merging groups where it can. It asks Oexpr to parse each condition and counts
 * which value tables the conditions need. create must succeed before constructSQL returns
 * anything. For internal attributes, getSql and getSubSql join per-org value tables and turn each
 * && into an IN subquery; for external attributes, getExtSql reads table and link definitions from
 * the database and getExtSubSql writes the conditions against those tables. Nested lists share the
 * root's flag array and, unless opened after &&, its table-count array; the operator map is static
 * and shared by all instances.
 */
package oct.omm.db.dbrel;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import oct.omm.common.OmsDbException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.db.OmsLdap;
import oct.omm.db.OmsRelMap;
import oct.omm.db.RelationalDB;
import oct.omm.server.OmsPoolManager;
import oct.omm.server.OmsProcessor;

/**
 * Each instance is one level of the parsed tree. Its elements are Strings "(", ")", "&&" and "||",
 * Oexpr conditions, or nested OComponentVector groups. A nested group starts with "(" and, when it
 * is not merged, ends with ")".
 */
public class OComponentVector extends Vector{

    /**
     * Value type codes compared with Oexpr.getType(); getSql also uses them as keys of its table
     * alias map.
     */
    public static final int STRING = 3;
    public static final int INT = 1;
    public static final int FLOAT = 2;
    public static final int DATE = 6;
    /**
     * Characters that end an attribute name in verifyStructure and that unquoted values may not
     * contain. It includes the blank and every operator character, so a name scan stops at either
     * one.
     */
    public static final String ILLEGAL_CHAR = "~`!@#%^&*()+=[]{}|?><,$. ";
    /**
     * Combined with " HH:mm:ss" to format Oracle date text, which must match the layout named by
     * ORACLE_FULL_DATE_FORMAT.
     */
    private static final String DATE_FORMAT = "MM/dd/yyyy";
    /**
     * Layout of date literals for databases other than Oracle.
     */
    private static final String FULL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String ORACLE_FULL_DATE_FORMAT = "MM/DD/YYYY HH24:MI:SS";
    private OComponentVector m_root = null;
    /**
     * Org id used in table names such as om_char_<org>. create sets it, constructSQL overwrites it
     * on the root, and each nested list gets a copy when it is opened.
     */
    private int m_orgId = -99;
    /**
     * Overwritten by getSql from the processor and by getExtSql from the external source;
     * generateValSql reads it to choose the date syntax.
     */
    private int m_dbType = OmsObject.OMS_DB_ORACLE;
    /**
    * m_tableCount[0] = number of times char_table is called
    * m_tableCount[1] = number of times int_table is called
    * m_tableCount[2] = number of times float_table is called
    * m_tableCount[3] = number of times date_table is called
    * m_tableCount[4] = number of times the member table is called
    */
    private int[] m_tableCount = new int[5];
    /**
     * Becomes true only when create reaches the end of the text with every parenthesis closed and
     * no operator left waiting for a quoted value.
     */
    private boolean m_available = false;
    /**
     * Marks a list that getSql renders as its own SELECT DISTINCT with its own FROM list. The root
     * is always marked, and so is any group opened right after &&.
     */
    private boolean m_toBeAnd = false;
    /**
     * Set when this list receives &&; together with m_ors it decides whether a closing group can
     * be merged into its parent.
     */
    private boolean m_ands = false;
    private boolean m_ors = false;
    /**
     * Statement kept from create; getExtSql runs its metadata queries on it.
     */
    private Statement m_stmt = null;
    /**
     * Index 0 is the org-external flag and index 1 the attribute-external flag. Both stay null
     * until create parses the first condition. Nested lists hold the same array object, so flags
     * set on the root are seen at every level.
     */
    private Boolean[] m_ext = new Boolean[2];
    /**
     * Static, so it is built once by the first instance and reused by all later ones; its keys are
     * Oexpr operator codes.
     */
    private static HashMap m_opMap = null;
    /**
     * Holds every condition that create parses. All of them go onto the instance create was called
     * on, never onto nested groups; getExtSql reads it to collect attribute ids.
     */
    private ArrayList m_attList = new ArrayList();
    // set when the last parsed unquoted expression is a NOT IN condition
    private boolean m_isNotIn;

    // ids of the objects in the scope list
    private int[] scope = null;

    // org passed on to every parsed expression
    private int scopeOrg = -1;

    /**
     * If m_opMap is null m_opMap will be created and will store relational
     * operators '=','<','>','<=','>=','!=', 'LIKE' for numbers and string values.
     *
     */
    public OComponentVector()
    {
      // The map is static, so only the first instance fills it.
      if (m_opMap==null)
      {
        m_opMap = new HashMap();
        m_opMap.put(new Integer(Oexpr.ROP_EQUAL), "=");
        m_opMap.put(new Integer(Oexpr.ROP_NOT_EQUAL), "!=");
        m_opMap.put(new Integer(Oexpr.ROP_GT_THAN), ">");
        m_opMap.put(new Integer(Oexpr.ROP_LS_THAN), "<");
        m_opMap.put(new Integer(Oexpr.ROP_GT_EQUAL), ">=");
        m_opMap.put(new Integer(Oexpr.ROP_LS_EQUAL), "<=");
        // LIKE is padded with blanks because generateValSql writes the operator directly between
        // the column and the value with no separator.
        m_opMap.put(new Integer(Oexpr.ROP_LIKE), " LIKE ");
      }
      m_isNotIn = false;
    }

    /**
     * Requires a non-empty list and copies each object's id into scope. A null list raises
     * NullPointerException inside the try, which arrives as an OmsDbException built from its text.
     * OmsDbException passes through unchanged, and NumberFormatException becomes "Scope list is
     * invalid."
     */
    public OComponentVector(OmsObList scopeList) throws OmsDbException
    {
      this();
      try
      {
        if (scopeList.size()<1)
        {
          throw new OmsDbException("Missing scope.");
        }
        scope = new int[scopeList.size()];
        for (int i=0; i<scopeList.size(); i++)
        {
          OmsObject obj = (OmsObject)scopeList.get(i);
          scope[i] = obj.getId();
        }
      }
      catch (NumberFormatException nfe)
      {
        throw new OmsDbException("Scope list is invalid.");
      }
      catch (OmsDbException ode)
      {
        throw ode;
      }
      catch (Exception e)
      {
        throw new OmsDbException(e.toString());
      }
    }

    /**
     * Rejects org ids below 1; create passes the accepted org to every Oexpr through setScopeOrg.
     */
    public OComponentVector(int org) throws OmsDbException
    {
      this();
      if (org<1)
        throw new OmsDbException("Invalid Org Id.");
      scopeOrg = org;
    }

    /**
     * Clears both external flags so that the first condition of this parse sets them again, then
     * delegates with no dynamic values. The longer overload does not clear them itself.
     */
    public int create(String sExpr, int memId, String memName, int orgId, int relType, int rootId, String rootName, int rootOrgId, Statement stmt, OmsLdap ldapObj, Statement relstmt, OmsRelMap relMap) throws OmsException
    {
      m_ext[0] = null;
      m_ext[1] = null;
      return create(sExpr,memId,memName, orgId,relType, rootId,  rootName, rootOrgId,  stmt,  ldapObj,  relstmt, relMap, null);
    }

/**
 If sExpr is null or blank, throws exception
*/
    public int create(String sExpr, int memId, String memName, int orgId, int relType, int rootId, String rootName, int rootOrgId, Statement stmt, OmsLdap ldapObj, Statement relstmt, OmsRelMap relMap, List dynamicVals) throws OmsException
    {
      // retval ends as the last non-zero value returned by Oexpr.setExpr, or 0 if every call
      // returned 0.
      int retval = 0;
      int tmpRet = 0;
      // Holds the parent lists of the groups that are currently open; ")" pops back to them.
      Stack vtStack = new Stack();

      if (!(sExpr==null || sExpr.trim().length()<1))
      {
        // Kept so constructSQL and getExtSql can later build table names and run metadata queries.
        m_orgId = orgId;
        m_stmt = stmt;
        // Delimiters come back as tokens, so each parenthesis, quote, & and | arrives alone.
        // Blanks are not delimiters, so "a = 5" arrives as one token and is trimmed later. Tabs
        // and line breaks are delimiters and arrive as blank tokens, which are skipped.
        StringTokenizer stk = new StringTokenizer(sExpr, "()\'&|\t\n\r\f", true);
        // Set when an unquoted token ends in an operator character, such as "name =". The quoted
        // text that follows completes that condition, and value holds the first half until then.
        boolean conditionFeed = false;
        int open = 0;
        String value = new String();
        // top is the root; the flags and m_attList are always updated on it, however deep the
        // current group is.
        OComponentVector top = this;
        OComponentVector current_list = this;
        OComponentVector prev_list = null;
        try
        {
          // The root is always an and-parent, so getSql renders the whole expression as one
          // SELECT.
          setToBeAnd(true);
          String token = new String();
          String lastOp = new String();
          String lastCoreToken = new String();
          while (stk.hasMoreElements())
          {
            token = stk.nextToken();
            if (token.equals("("))
            {
              // The new group is appended to its parent before the parent is pushed, so the group
              // is the parent's last element; the ")" branch relies on this when it removes that
              // element.
              prev_list = current_list;
              current_list = new OComponentVector();
              current_list.m_ext = top.m_ext;
              // The new group shares the root's flag array and copies its org id, which later sets
              // table names for that group.
              current_list.m_orgId = top.m_orgId;

              /**
               I need to know if the new list should be an "and" parent.
               */
              if (lastOp.equals("&&"))
              {
                current_list.setToBeAnd(true);
              }
              else
              {
              /**
               If I am not creating an and parent, then the new list shares the
               tablecounts of the old list.
               */
                current_list.setTableCount(prev_list.getTableCount());
              }

              prev_list.add(current_list);
              vtStack.push(prev_list);

              // Every group starts with the "(" string; the ")" branch casts element 0 to String
              // because of this.
              current_list.add(token);
              open++;
              lastCoreToken = "(";
            }
            else if (token.equals(")"))
            {
              // A ")" with no open group is rejected before the stack is touched.
              if (open < 1)
              {
                throw new OmsException("Invalid Expression.  Misplaced Parenthesis.");
              }

              boolean shrink = false;
              Object data = null;
              // A group holding "(" and one element is unwrapped: the group is removed from its
              // parent and its single element takes its place. Example: "(a=1)" leaves the parent
              // holding the Oexpr itself.
              if (current_list.size() == 2 && ( (String) current_list.get(0)).equals("("))
              {
                int[] tables = null;
                data = current_list.get(1);
                OComponentVector old_list = current_list;
                current_list = (OComponentVector) vtStack.pop();
                current_list.removeElementAt(current_list.size() - 1);
                current_list.add(data);
                open--;
                shrink = true;

                // add the table counts of the old list
                // if they are not the same array.
                if (!old_list.toBeAnd() && current_list.getTableCount() != old_list.getTableCount())
                {
                  current_list.combineTableCount(old_list.getTableCount());
                }

              }
              else
              {
                String prevListToken = "";

                /**
                 A nested list whose operators all match the operator in front
                 of it is merged into its parent list.
                */
                OComponentVector cList = null;
                OComponentVector pList = null;

                if (shrink && (data instanceof OComponentVector))
                {
                  pList = current_list;
                  cList = (OComponentVector)data;
                }
                else if (!vtStack.empty())
                {
                  // pList is the parent of the group being closed and cList is the group itself.
                  pList = (OComponentVector)vtStack.peek();

                  cList = current_list;
                }

                // The parent's second-to-last element is the operator written just before the
                // group's "(", because the group is the last element.
                if (pList!=null && pList.size()>1)
                {
                  int secondLast = pList.size() - 2;
                  prevListToken = (String)pList.get(secondLast);
                }

                // Merging needs the group to use only the operator that precedes it. A group with
                // no operator, or with both operators, is kept as a nested list.
                if ( (prevListToken.equals("&&") && cList.haveOnlyAnds()) || (prevListToken.equals("||") && cList.haveOnlyOrs()))
                {
                  // the lists can be combined into one list
                  int size = cList.size();
                  if (shrink)
                  {
                    List subList = cList.subList(1, size - 1);
                    pList.removeElementAt(pList.size()-1);
                    pList.addAll(subList);
                  }
                  else
                  {
                    // Example: in "a=1 && (b=2 && c=3)" the group is ["(", b, "&&", c]; elements
                    // from 1 onward replace it, leaving the parent [a, "&&", b, "&&", c]. No ")"
                    // is stored for a merged group.
                    List subList = cList.subList(1, size);
                    pList = (OComponentVector)vtStack.pop();
                    current_list = pList;
                    pList.removeElementAt(pList.size()-1);
                    pList.addAll(subList);
                    open--;
                    shrink = true;
                  }
                }

                if (!shrink)
                {
                  // A complete group is "(" plus n operands, n-1 operators and ")", which is 2n+1
                  // elements. An even count means an operand or operator is missing; for example
                  // "(a=1 &&)" gives four elements and is rejected.
                  current_list.add(token);
                  int componentCount = current_list.size();
                  if (componentCount % 2 == 0)
                  {
                    throw new Exception("Invalid Expression.  Illegal Structure.");
                  }
                  current_list = (OComponentVector) vtStack.pop();
                  open--;
                }
                lastCoreToken = ")";
              }
            }
            else if (token.trim().length()==0)
            {
              // a token holding the whole blank sequence is ignored
            }
            else if (token.equals("&"))
            {
              // A single & followed by anything else is rejected. A & at the very end makes
              // nextToken throw, which surfaces as "Error Processing Expression".
              if (!stk.nextToken().equals("&"))
              {
                throw new Exception("Invalid Expression.  '&' Invalid.");
              }
              current_list.add("&&");
              current_list.setAnds();
              // lastOp lets the next "(" know whether it follows &&, even when other tokens come
              // in between. lastCoreToken lets the next condition skip table counting when it
              // follows &&.
              lastOp = "&&";

              lastCoreToken = "&&";
            }
            else if (token.equals("|"))
            {
              if (!stk.nextToken().equals("|"))
              {
                throw new Exception("Invalid Expression.  '|' Invalid.");
              }
              current_list.add("||");
              current_list.setOrs();
              lastOp = "||";
              lastCoreToken = "||";
            }
            else if (token.equals("\'"))
            {
              // A quote is accepted only right after an attribute and operator, such as "name =".
              if (!conditionFeed)
                throw new Exception("Invalid Expression.  Misplaced Quotes.");
              // Tokens are appended until a quote that is not preceded by a backslash. Example:
              // name = 'O\'Brien' passes "O\", then a quote, which drops the backslash and stays
              // open, then "Brien", then the closing quote, giving "name ='O'Brien'".
              value += "'";
              boolean openQuote = true;
              while (openQuote)
              {
                String nxtT = stk.nextToken();
                if (nxtT.equals("'"))
                {
                  int index = value.length()-1;
                  char lastCh = value.charAt(index);
                  /**
                   A quote escaped with a backslash is kept in the value
                   without the backslash.
                   */
                  if (lastCh=='\\')
                  {
                    value = value.substring(0,index);
                  }
                  else
                  {

                    openQuote = false;
                  }
                }
                value += nxtT;
              }
              // For a quoted value, verifyStructure checks only the name and operator, not the
              // characters of the value.
              if (verifyStructure(value,true))
              {
                Oexpr expression = new Oexpr();
                try
                {
                  expression.setScopeOrg(scopeOrg);
                  // Oexpr parses the condition text; any failure it reports is rethrown as an
                  // OmsException with "Invalid Expression" in front.
                  tmpRet = expression.setExpr(value,memId, memName, orgId, relType, rootId, rootName, rootOrgId,  stmt,  ldapObj,  relstmt, relMap, dynamicVals);
                }
                catch (Exception e)
                {
                  throw new OmsException("Invalid Expression.  "+e.toString());
                }
                m_attList.add(expression);
                // The first condition fixes both flags on the shared array. Each later condition
                // must agree on the attribute flag, or the whole expression is rejected; the org
                // flag is taken from the first condition only.
                if (top.m_ext[1]==null)
                {
                  top.m_ext[1] = new Boolean(expression.isAttributeExtern());
                  top.m_ext[0] = new Boolean(expression.isOrgExtern());
                }
                else if (top.m_ext[1].booleanValue()!=expression.isAttributeExtern())
                {
                  throw new OmsDbException("All attributes in the expression must either be internal or external, but not both.");
                }
                if (tmpRet!=0) retval = tmpRet;

                /**
                 An expression following && becomes its own IN subquery, so it
                 is not counted in the table counts of the current list.
                 */
                if (!lastCoreToken.equals("&&"))
                  current_list.updateTableCount(expression);

                // The condition becomes an element of the innermost open group.
                current_list.add(expression);
                conditionFeed = false;
              }
              else
              {
                throw new OmsException("Invalid Expression.  Bad Conditional Statement.");
              }
            }
            else
            {
              // An unquoted token is either a complete condition such as "age>=21" or the start of
              // a quoted one such as "name =".
              value = token.trim();
              if (value.length()>0)
              {
                // A trailing operator character means the value comes in the next quoted token, so
                // the text is held in value.
                if (isOp(value.charAt(value.length()-1)))
                {
                  conditionFeed = true;
                }
                else if (verifyStructure(value,false))
                {
                  Oexpr expression = new Oexpr();
                  try
                  {

                    expression.setScopeOrg(scopeOrg);
                    tmpRet = expression.setExpr(value,memId, memName, orgId, relType, rootId, rootName, rootOrgId,  stmt,  ldapObj,  relstmt, relMap,
                      dynamicVals);

                    // Only unquoted conditions update this flag on the root, and the last one
                    // parsed wins.
                    m_isNotIn = expression.isNotIn();

                  }
                  catch (Exception e)
                  {
                    throw new OmsException("Invalid Expression.  "+e.toString());
                  }

                  m_attList.add(expression);
                  if (top.m_ext[1]==null)
                  {
                    top.m_ext[1] = new Boolean(expression.isAttributeExtern());
                    top.m_ext[0] = new Boolean(expression.isOrgExtern());
                  }
                  else if (top.m_ext[1].booleanValue()!=expression.isAttributeExtern())
                  {
                    throw new OmsDbException("All attributes in the expression must either be internal or external, but not both.");
                  }

                  if (tmpRet!=0) retval = tmpRet;

                  if (!lastCoreToken.equals("&&"))
                    current_list.updateTableCount(expression);
                  current_list.add(expression);
                  conditionFeed = false;
                }
                else
                {
                  throw new OmsException("Invalid Expression.  Bad Conditional Statement.");
                }
              }
            }
          }
          // Text that ends with an open group, or with an operator still waiting for its quoted
          // value, is rejected as incomplete.
          if (open>0 || conditionFeed)
            throw new OmsException("Invalid Expression.  Expression Incomplete.");
          else
            m_available = true;
        }
        catch (IndexOutOfBoundsException obe)
        {
          obe.printStackTrace();
          // Index errors anywhere in the parse are reported as an incomplete expression.
          throw new OmsException("Invalid Expression. Expression Incomplete. "+obe.toString());
        }
        catch (OmsException oex)
        {
          // The message of a nested OmsException is placed after the full expression text, so the
          // outer message shows which input failed.
          throw new OmsException("Error Processing Expression ["+sExpr+"].  "+oex.getMessage());
        }
        catch (Exception ex)
        {
          throw new OmsException("Error Processing Expression ["+sExpr+"].  "+ex.toString());
        }
      }
      else
        throw new OmsException("Expression missing.  Cannot create expression components.");

      return retval;
    }

    public boolean isAvailable()
    {
      return m_available;
    }

    /**
     * Characters that can begin an operator; '~' is here for "~=".
     */
    private boolean isOp(char ch)
    {
      boolean retval = false;
      switch (ch)
      {
        case '!':
        case '<':
        case '>':
        case '=':
        case '~':
          retval = true;
          break;
        default:
          break;
      }
      return retval;
    }

    /**
     * Checks to see if the token entered is a potential valid operator.
     * If it is empty, or if it is longer than two characters long, or
     * if it does not match the list of acceptable operators, method returns
     * false.
     *
     * Acceptable values are: =,==,!=,&lt;,&lt;=,&lt;&gt;,&gt;,&gt;= and ~=.
     */
    private boolean isLegalOperator(String op)
    {
      boolean retval = false;
      int size = op.length();
      // Only the first character selects a case. verifyStructure passes a second character only
      // when it is '=' or '>', so input such as ">>" reaches this method and fails. A lone '!' or
      // '~' also fails, because each needs '=' after it.
      if (!(size<1 || size>2))
      {
        char ch = op.charAt(0);
        switch (ch)
        {
          case '=':
            if (size==1)
            {
              retval = true;
            }
            else if (op.charAt(1)=='=')
            {
              retval = true;
            }
            break;
          case '!':
            if (size==2 && op.charAt(1)=='=')
            {
              retval = true;
            }
            break;
          case '>':
            if (size==1)
            {
              retval = true;
            }
            else if (op.charAt(1)=='=')
            {
              retval = true;
            }
            break;
          case '<':
            if (size==1)
            {
              retval = true;
            }
            else if (op.charAt(1)=='=')
            {
              retval = true;
            }
            else if (op.charAt(1)=='>')
            {
              retval = true;
            }
            break;
          case '~':
            if (size==2 && op.charAt(1)=='=')
            {
              retval = true;
            }
            break;
          default:
            break;
        }
      }
      return retval;
    }

    /**
     * Prints out the list for debugging purposes.
     */
    public void print()
    {
      // Prints each element's own toString, so nested groups print as whole lists.
      for (int i=0; i<size(); i++)
      {
        Object obj = get(i);
        System.out.println(obj);
      }
    }

    public boolean isAttributesExtern() throws OmsException
    {
      // Throws until create has parsed at least one condition; nested lists read the same array as
      // the root.
      if (m_ext[1]==null)
        throw new OmsException("Please create an OComponentVector first.");
      return m_ext[1].booleanValue();
    }

    public boolean isOrgExtern() throws OmsException
    {
      if (m_ext[0]==null)
        throw new OmsException("Please create an OComponentVector first.");
      return m_ext[0].booleanValue();
    }

/**
 Checks that the expression has the form

 <valname><space><op><space><value>

 where the spaces are optional.  Returns false if the string ends early.
 If the value is not a string, it may only contain legal characters and dots.
*/
    private boolean verifyStructure(String expr, boolean isString) throws OmsException
    {
      // Reads the name up to the first illegal character, skips blanks, reads a one- or
      // two-character operator, skips blanks again, and treats the rest as the value. Example:
      // "age >= 21" gives name "age", operator ">=" and value "21". Reading past the end returns
      // false instead of throwing; for example, "age" alone makes create report a bad conditional
      // statement.
      char ch = 0;
      int count = expr.length();
      int i = 0;
      StringBuffer attributeName = new StringBuffer(count);
      StringBuffer op = new StringBuffer(3);
      String valExpr = new String();
      try
      {
        ch = expr.charAt(i);
        // Operator characters are all in ILLEGAL_CHAR, so "age>=21" stops the name at '>' even
        // without blanks.
        while (isValidChar(ch))
        {
          attributeName.append(ch);
          i++;
          ch = expr.charAt(i);
        }
        while (ch==' ')
          ch = expr.charAt(++i);
        char opChar = ch;
        if (isOp(ch))
        {
          // An operator that is the last character makes this read fail, and the method returns
          // false.
          char opAheadChar = expr.charAt(i+1);
          if (opAheadChar!='=' && opAheadChar!='>')
          {
            op.append(opChar);
            i++;
          }
          else
          {
            op.append(opChar).append(opAheadChar);
            i+=2;
          }

           if (!isLegalOperator(op.toString()))
           {
             throw new Exception("Invalid Expression.  Bad Operator.");
           }

           ch = expr.charAt(i);
           while (ch==' ')
             ch = expr.charAt(++i);
           // The value is everything after the operator, including any trailing blanks.
           valExpr = expr.substring(i);

           if (!isString)
           {
             for (int z=0; z<valExpr.length(); z++)
             {
               // '.' is in ILLEGAL_CHAR, so it is allowed here explicitly to let decimals such as
               // "2.5" through.
               if (!isValidChar(valExpr.charAt(z)) && valExpr.charAt(z)!='.')
               {
                 throw new OmsException("Invalid Expression.  Illegal Value.");
               }
             }
           }
           return true;
        }
        else
        {
          throw new OmsException("Invalid Expression.  Invalid Operator.");
        }
      }
      catch (java.lang.IndexOutOfBoundsException obe)
      {
        // if end of String terminates early
        return false;
      }
      catch (java.lang.Exception e)
      {
        // This also catches the OmsExceptions thrown above, so their messages arrive wrapped in
        // the text of another exception.
        throw new OmsException(e.toString());
      }
    }

    private void setTableCount(int[] tables)
    {
      // Shares the given array rather than copying it, so later counts from this list also change
      // the other list's counts.
      m_tableCount = tables;
    }

    private int[] getTableCount()
    {
      return m_tableCount;
    }

    private void combineTableCount(int[] anotherTableCount)
    {
      // Both arrays have five entries, one per table kind, and they are added element by element.
      for (int i=0; i< m_tableCount.length; i++)
      {
        m_tableCount[i] += anotherTableCount[i];
      }
    }

    private boolean isValidChar(char ch)
    {
      // Any character not listed in ILLEGAL_CHAR counts as valid, including letters, digits, '_',
      // '-' and quote characters.
      if (ILLEGAL_CHAR.indexOf(ch)==-1)
      {
        return true;
      }
      return false;
    }

    public boolean haveAnds()
    {
      return m_ands;
    }

    public boolean haveOrs()
    {
      return m_ors;
    }

    public boolean haveOnlyAnds()
    {
      // A list with no operator returns false here and in haveOnlyOrs, so create never merges it
      // into its parent.
      if (m_ands==true && m_ors==false)
        return true;
      else
        return false;
    }

    public boolean haveOnlyOrs()
    {
      if (m_ors==true && m_ands==false)
        return true;
      else
        return false;
    }

    public void setAnds()
    {
      m_ands = true;
    }

    public void setOrs()
    {
      m_ors = true;
    }

    public void setToBeAnd(boolean and)
    {
      m_toBeAnd = and;
    }

    public boolean toBeAnd()
    {
      return m_toBeAnd;
    }

    private void updateTableCount(Oexpr expression) throws OmsException
    {
      // NOT IN conditions and the account name and id attributes use the member table (index 4);
      // other conditions count under their value type's index.
      if (expression.isNotIn())
        m_tableCount[4]++;
      else
      switch (expression.getType())
      {
        case OComponentVector.STRING:
          if (expression.getAttrId() == Oexpr.OMS_ATTR_ACCTNAME)
            m_tableCount[4] ++;
          else
            m_tableCount[0]++;
          break;
        case OComponentVector.INT:
          if (expression.getAttrId()==Oexpr.OMS_ATTR_ACCTID)
            m_tableCount[4] ++;
          else
            m_tableCount[1]++;
          break;
        case OComponentVector.FLOAT:
          m_tableCount[2]++;
          break;
        case OComponentVector.DATE:
          m_tableCount[3]++;
          break;
        default:
          // A type outside the four codes stops SQL generation during parsing.
          throw new OmsException("Oexpr type unknown.");
      }
    }

/**
OM_CHAR_<orgid>            iDB      Table for STRING values
OM_INT_<orgid>            iDB      Table for INTEGER values
OM_FLOAT_<orgid>        iDB      Table for FLOAT values
OM_DATE_<orgid>            iDB      Table for DATE values
 */
    public String constructSQL(int orgid) throws OmsException
    {
      // Returns an empty string when create has not finished successfully. The given org replaces
      // only the root's org id; nested lists keep the id copied during create.
      String retval = new String();
      if (isAvailable())
      {
        m_orgId = orgid;
        if (m_ext[1].booleanValue())
          return getExtSql(this);
        else
          retval = getSql(this,null);
      }
      return retval;
    }

/**
 * tableAlias maps each value type (or "member") to the alias and name
 * of the table used for it in the query.
 */
    private String getSql(OComponentVector cv, HashMap tableAlias) throws OmsException
    {
      // An and-parent becomes "SELECT DISTINCT a.<id> FROM <tables> WHERE <joins> AND
      // (<conditions>)". Any other list is written inline, using the caller's alias map.
      String sql = new String();
      String idName = null;
      int orgId = cv.m_orgId;
      String header = null;
      String ext = null;
      m_dbType = OmsProcessor.getDatabaseType();
      // An external org reads the x-prefixed tables and joins on xkey; otherwise the tables have
      // no prefix and the join column is memid.
      if (cv.m_ext[0].booleanValue())
      {
        ext = "x";
        idName = "xkey";
      }
      else
      {
        ext = "";
        idName = "memid";
      }
      if (cv.toBeAnd())
      {

        HashMap newTableMap = new HashMap();

        // ch starts one below 'a', so the first table used gets alias 'a' and each following table
        // gets the next letter.
        char ch = 96;
        header = "SELECT DISTINCT a."+idName+" FROM ";
        String join = new String();
        int[] tableCount = cv.getTableCount();
        // Example: counts [1,1,0,0,0] with org 5 give "SELECT DISTINCT a.memid FROM om_char_5 a,
        // om_int_5 b WHERE a.memid=b.memid  AND (...)". With a single table, the join is empty and
        // the WHERE is followed directly by "(".
        for (int i=0; i<tableCount.length; i++)
        {
          if (tableCount[i]>0)
          {
            String[] data = new String[2];
            data[0] = String.valueOf(++ch);
            switch (i)
            {
              case 0:
                data[1] = "om_"+ext+"char_"+orgId;
                newTableMap.put(new Integer(OComponentVector.STRING), data);
                break;
              case 1:
                data[1] = "om_"+ext+"int_"+orgId;
                newTableMap.put(new Integer(OComponentVector.INT), data);
                break;
              case 2:
                data[1] = "om_"+ext+"float_"+orgId;
                newTableMap.put(new Integer(OComponentVector.FLOAT), data);
                break;
              case 3:
                data[1] = "om_"+ext+"date_"+orgId;
                newTableMap.put(new Integer(OComponentVector.DATE), data);
                break;
              case 4:
                // The member table is used only for internal orgs; an external org with such a
                // condition is rejected.
                if (!ext.equals("x"))
                  data[1] = "om_orgmember";
                else
                  throw new OmsDbException("Object name or id is currently not supported for internal attributes for external organizations.");
                newTableMap.put("member",data);
                break;
              default:
                throw new OmsException("Oexpr type unknown.");
            }
            // The first table opens the FROM list; each later one is joined to 'a' on the id
            // column.
            if (ch=='a')
              header += data[1]+" "+ data[0];
            else
            {
              header += ", "+data[1]+" "+data[0];
              if (join.length()>0)
                join += " AND a."+idName+"="+ch+"."+idName+" ";
              else
                join += "a."+idName+"="+ch+"."+idName+" ";
            }
          }
        }
        header += " WHERE "+join;

        if (join.length() > 0) {
          sql += header + " AND (" + getSubSql(cv, idName, newTableMap) + ")";
        }
        else {
          sql += header + "(" + getSubSql(cv, idName, newTableMap) + ")";
        }
      }
      else
      {
        sql += getSubSql(cv,idName,tableAlias);
      }
      return sql;
    }

    /**
     * Writes the list's elements in order. Each "&&" becomes " AND <alias>.<id> IN (" or " NOT IN
     * (", and the component after it is written as a subquery closed by close_paren. Example, with
     * a string condition a and an int condition b: "a=1 && b=2" gives "(a.attid=<idA> AND
     * a.attvalue='1') AND a.memid IN (SELECT DISTINCT memid FROM om_int_5 WHERE (attid=<idB> AND
     * attvalue=2))".
     */
    private String getSubSql(OComponentVector cv, String idName, HashMap tableAlias) throws OmsException
    {
      String sql = new String();
      boolean close_paren = false;
      boolean andNext = false;
      Oexpr prevExpr = null;
      String[] tabData = new String[2];
      Object obj = new Object();
      Object last = new Object();
      int orgId = cv.m_orgId;
      int i=0;
      for (i=0; i<cv.size(); i++)
      {
        last = obj;
        obj =  cv.get(i);
        if (obj instanceof OComponentVector)
        {
          // A group written after && was opened as an and-parent, so getSql gives it its own
          // SELECT and alias map; other groups reuse this list's aliases.
          if (last.equals("&&"))
          {
            sql += getSql((OComponentVector) obj,null);
          }
          else
            sql += getSql((OComponentVector) obj,tableAlias);
        }
        else if (obj.equals("("))
        {
          sql += "(";
        }
        else if (obj.equals(")"))
        {
          sql += ")";
        }
        else if (obj.equals("||"))
        {
          sql += " OR ";
        }
        else if (obj.equals("&&"))
        {
          int prevId;
          String[] tabData2 = null;
          // The left side of IN uses the alias of the table that holds the preceding condition:
          // the member table for account or NOT IN conditions, otherwise the table for its value
          // type. With no preceding condition, alias 'a' is used.
          if (prevExpr!=null)
          {
            prevId = prevExpr.getAttrId();
            if (prevId==Oexpr.OMS_ATTR_ACCTNAME || prevId==Oexpr.OMS_ATTR_ACCTID || prevExpr.isNotIn())
            {
              tabData2 = (String[])tableAlias.get("member");
            }
            else
            {
              tabData2 = (String[])tableAlias.get(new Integer(prevExpr.getType()));
            }
            sql += " AND "+tabData2[0]+"."+idName;
          }
          else
          {
            sql += " AND a."+idName;
          }
          boolean isNextNotIn=false;
          // Only a condition directly after && makes the next branch write a bare subquery; a
          // group there is written by getSql instead.
          Object next = cv.get(i+1);
          if (next instanceof Oexpr)
          {
            andNext = true;
            isNextNotIn = ((Oexpr)next).isNotIn();
          }
          if (isNextNotIn)
          {
            sql+=" NOT IN (";
          }
          else
          {
            sql+=" IN (";
          }

          // the parenthesis is closed after the next component
          close_paren = true;
          continue;
        }
        else if (obj instanceof Oexpr)
        {
          Oexpr expr = (Oexpr) obj;
          int valType = expr.getType();
          int id = expr.getAttrId();
          int op = expr.getRelOp();
          tabData = null;
          Vector values = expr.getValList();
          // Account name and id conditions live in the member table; other conditions use the
          // table for their value type.
          if (id == Oexpr.OMS_ATTR_ACCTNAME || id == Oexpr.OMS_ATTR_ACCTID)
          {
            tabData = (String[]) tableAlias.get("member");
          }
          else
            tabData = (String[]) tableAlias.get(new Integer(valType));

          // Conditions after && were not counted in the table counts, so their type may have no
          // alias; the table name is then built here. Only the table name is used, not the alias.
          if (andNext)
          {
            if (tabData==null)
            {
              tabData = new String[2];
              tabData[0] = "a";
              String ext = null;
              if (m_ext[0].booleanValue())
                ext="x";
              else
                ext="";
              switch (valType)
              {
                case OComponentVector.INT:
                  tabData[1] = "om_"+ext+"int_"+orgId;
                  break;
                case OComponentVector.FLOAT:
                  tabData[1] = "om_"+ext+"float_"+orgId;
                  break;
                case OComponentVector.STRING:
                  tabData[1] = "om_"+ext+"char_"+orgId;
                  break;
                case OComponentVector.DATE:
                  tabData[1] = "om_"+ext+"date_"+orgId;
                  break;
                default:
                  throw new OmsException("Oexpr type unknown.");
              }
              if (id == Oexpr.OMS_ATTR_ACCTNAME || id == Oexpr.OMS_ATTR_ACCTID)
                tabData[1] = "om_orgmember";
            }
            sql += "SELECT DISTINCT "+idName+" FROM "+tabData[1];
            sql += " WHERE ";
            if (id == Oexpr.OMS_ATTR_ACCTNAME)
            {
              sql += "(orgid="+orgId+" AND "+ generateValSql(values,id,"memname", op, m_opMap, valType)+")";
            }
            else if (id == Oexpr.OMS_ATTR_ACCTID)
            {
              sql += "(orgid="+orgId+" AND "+generateValSql(values,id,idName, op, m_opMap, valType)+")";
            }
            else
            {
              // For a NOT IN condition the subquery selects every member that has the attribute at
              // all, and the preceding " NOT IN (" excludes them, so the condition's values are
              // not used.
              sql += "(attid="+id;
              if(expr.isNotIn())
                sql+=")";
              else
                sql+=" AND "+generateValSql(values,id,"attvalue", op, m_opMap, valType)+")";
            }
            andNext = false;
          }
          else
          {
            // An inline condition is qualified with its table alias, and it becomes prevExpr so
            // that a following && can point at its table.
            if (id == Oexpr.OMS_ATTR_ACCTNAME)
            {
              sql += "("+tabData[0]+".orgid="+orgId+" AND "+generateValSql(values, id, tabData[0]+".memname ", op, m_opMap, valType)+")";
            }
            else if (id == Oexpr.OMS_ATTR_ACCTID)
            {
              sql += "("+tabData[0]+".orgid="+orgId+" AND "+generateValSql(values, id, tabData[0]+"."+idName, op, m_opMap, valType)+")";
            }
            else if (expr.isNotIn())
            {
              // Marks the list and excludes org members that have any row for the attribute in the
              // unprefixed value table for its type; any type other than INT, FLOAT or DATE uses
              // the char table.
              cv.m_isNotIn = true;
              tabData = (String[]) tableAlias.get("member");
              sql += "("+tabData[0]+".orgid="+orgId+" AND "+tabData[0]+"."+idName+" NOT IN (SELECT "+idName+" FROM om_"+(valType==INT?"int":valType==FLOAT?"float":valType==DATE?"date":"char")+"_"+orgId+" WHERE attId="+ id +"))";
            }
            else
            {
              sql += "("+tabData[0]+".attid="+id+" AND "+generateValSql(values, id,  tabData[0]+".attvalue", op, m_opMap, valType)+")";
            }
            prevExpr = expr;
          }
        }
        else
          throw new OmsException("Could not convert component to SQL.");

        // Closes the IN subquery opened by the preceding && once its component has been written.
        if (close_paren)
        {
          sql += ")";
          close_paren = false;
        }
      }
      return sql;
    }

    private String generateValSql(Vector values, int id, String attribStr, int op, HashMap opMap, int valType) throws OmsException
    {
      // Each value produces "<column><op><value>"; several values are joined with OR inside
      // parentheses. Example: values 1 and 2 with "=" on a.attvalue give "(a.attvalue=1 OR
      // a.attvalue=2)".
      String valSql = "";
      int valueSize = values.size();
      if (valueSize>1)
      {
        valSql += "(";
      }
      for (int i=0; i<valueSize; i++)
      {
        OexprVal eVal = (OexprVal) values.get(i);
        String val = eVal.getStringValue(valType);
        valSql +=attribStr;
        // "=" with a '%' in the value becomes LIKE, so "ab%" gives "a.attvalue LIKE 'ab%'". Other
        // operators keep '%' as it is.
        if (val.indexOf('%')!=-1 && op==Oexpr.ROP_EQUAL) {
          valSql += (String)opMap.get(new Integer(Oexpr.ROP_LIKE));
        }
        else
          valSql += (String)opMap.get(new Integer(op));

        if (id==Oexpr.OMS_ATTR_ACCTNAME)
        {
          val = quoteLiteral(val);
        }
        else if (id==Oexpr.OMS_ATTR_ACCTID)
        {
          // The account id is only checked for being an integer; the text is then written
          // unquoted, exactly as given.
          try
          {
            int regToInt = Integer.parseInt(val);
          }
          catch (NumberFormatException nfe)
          {
            throw new OmsException("Unable To Convert To SQL.  Account ID Has An Invalid Value.");
          }
        }
        else if (valType==OComponentVector.STRING)
        {
          val=quoteLiteral(val);
        }
        else if (valType==OComponentVector.DATE)
        {
          SimpleDateFormat df = new SimpleDateFormat(FULL_DATE_FORMAT);
          // Oracle gets to_date('MM/dd/yyyy HH:mm:ss', matching mask); other databases get a
          // quoted "yyyy-MM-dd HH:mm:ss" string. INT and FLOAT values are written as
          // getStringValue returns them.
          if (m_dbType==OmsObject.OMS_DB_ORACLE)
          {
            // the text has to match ORACLE_FULL_DATE_FORMAT
            SimpleDateFormat oracleDf = new SimpleDateFormat(DATE_FORMAT+" HH:mm:ss");
            val = "to_date('"+oracleDf.format(eVal.getDate())+"','"+ORACLE_FULL_DATE_FORMAT+"')";
          }
          else
            val = "'"+df.format(eVal.getDate())+"'";
        }
        valSql += val;
        if (i+1<valueSize)
        {
          valSql += " OR ";
        }
      }
      if (valueSize>1)
      {
        valSql += ")";
      }
      return valSql;
    }





    /**
     * Builds the query for external attributes.  The master table and key
     * column of the external source and the links between the attribute
     * tables are read from the database first.
     */
    private String getExtSql(OComponentVector cv) throws OmsException
    {
      String sqlText = null;
      ResultSet rs = null;
      String idName = null;
      String main = null;
      String sql = null;
      HashMap tableAlias = new HashMap();
      int orgid = cv.m_orgId;
      Statement stmt = cv.m_stmt;
      StringBuffer fromSql = new StringBuffer(100);
      StringBuffer whereSql = new StringBuffer(300);
      StringBuffer attids = new StringBuffer(cv.m_attList.size() * 10);
      HashMap tableLinkages = new HashMap();
      StringBuffer linkage = new StringBuffer(100);

      try
      {
        // get the master data source
        if (cv.m_ext[0].booleanValue())
        {
          main = "om_extorg";
          sqlText = "SELECT mdatasrc,mtable,mkeycol,mkeytype FROM "+main+" WHERE orgid="+orgid;
        }
        else
        {
          main = "om_extatt";
          sqlText = "SELECT datasrc,attmtable,attmkeycol,mkeytype FROM "+main+" WHERE orgid="+orgid;
        }
        rs = stmt.executeQuery(sqlText);
        if (rs.next())
        {
          String mainSrc = rs.getString(1);
          String mainTable = rs.getString(2);
          String mainColumn = rs.getString(3);
          int colType = rs.getInt(4);

          // The result set is closed before the same Statement runs the next query.
          rs.close();
          OmsPoolManager pMgr = OmsPoolManager.getInstance();
          // The external source's database type decides the date syntax in generateValSql; a
          // source with no registered type stops generation.
          m_dbType = pMgr.getDbType(mainSrc);
          if (m_dbType==-1)
          {
            throw new OmsException("Missing database type for external source: "+mainSrc);
          }
          // The master table always gets alias "mm", and its link chain is empty, so conditions on
          // it need no join text.
          tableAlias.put(mainTable, "mm");
          tableLinkages.put(mainTable, new StringBuffer(""));
          int id = -1;
          //make list of attids
          for (int i=0; i<cv.m_attList.size(); i++)
          {
            id = ((Oexpr)cv.m_attList.get(i)).getAttId();
            if (!(id==Oexpr.OMS_ATTR_ACCTID || id==Oexpr.OMS_ATTR_ACCTNAME) )
              attids.append(id).append(",");
          }
          // The trailing comma becomes a blank, so "7,9," turns into "7,9 ". With no ids, -999 is
          // used, so the IN list is never empty.
          if (attids.length()>0)
          {
            attids.setCharAt(attids.length()-1, ' ');
          }
          else
          {
            attids.append(-999);
          }

          // For each attribute this returns its external table and column and the ordered join
          // steps (taba.cola = tabb.colb) that link that table, ordered by table and step.
          sqlText = "SELECT  DISTINCT b.attid,a.tabname,a.colname,c.attribtable,c.seq,c.taba,c.cola,c.tabb,c.colb";
          sqlText += " FROM om_extdef a, om_orgattrib b, om_exttablink c";
          sqlText += " WHERE b.attid IN ("+attids.toString()+") AND b.orgid="+orgid;
          sqlText += " AND a.externname=b.externname AND a.tabname=c.attribtable AND b.orgid=c.orgid";
          sqlText += " ORDER BY attribtable,seq";

          rs = stmt.executeQuery(sqlText);
          String prevTable = null;
          String attTable = null;
          String tabA, colA, tabB, colB;
          char alias = 'a';
          String mainAlias = (String)tableAlias.get(mainTable);
          List keyColumns = RelationalDB.decodeMultiKey(mainColumn);
          String fromMulti = "";
          String concatOp = "||";
          // A multi-part key is selected as one value by concatenating its columns with the key
          // delimiter; for example, columns k1 and k2 give mm.k1, the || operator, the quoted
          // delimiter, another || and mm.k2.
          for (int i=0; i<keyColumns.size(); i++) {
            String col = (String) keyColumns.get(i);
            fromMulti += (i==0?"":concatOp+"\'"+RelationalDB.MULTI_KEY_DELIMITER+"\'"+concatOp) + mainAlias+"."+col;
          }
          fromSql.append("SELECT DISTINCT ").append(fromMulti).append(" FROM ");
          fromSql.append(mainTable).append(" ").append(mainAlias).append(",");
          while (rs.next())
          {
            id = rs.getInt(1);
            attTable = rs.getString(2);
            String attColumn = rs.getString(3);
            tabA = rs.getString(6);
            colA = rs.getString(7);
            tabB = rs.getString(8);
            colB = rs.getString(9);
            // Each table first seen as tabB gets the next letter alias, starting at 'a', and is
            // added to the FROM list.
            if (tableAlias.get(tabB)==null)
            {
              tableAlias.put(tabB, String.valueOf(alias));       // TABA=a TABC=b TABD=c
              alias++;
              fromSql.append(tabB).append(" ").append(tableAlias.get(tabB)).append(",");
            }

            // Join steps are collected per attribute table and joined with AND, producing text
            // such as "mm.k=a.k AND a.x=b.x".
            linkage = (StringBuffer) tableLinkages.get(attTable);
            if (linkage==null)
            {
              linkage = new StringBuffer(100);
              tableLinkages.put(attTable, linkage);
            }
            else
            {
              linkage.append(" AND ");
            }
            linkage.append((String) tableAlias.get(tabA)).append(".").append(colA).append("=");
            linkage.append( (String) tableAlias.get(tabB)).append(".").append(colB);
          }
          // Replaces the comma after the last FROM table.
          fromSql.setCharAt(fromSql.length()-1,' ');
          whereSql = new StringBuffer(getExtSubSql(this,tableAlias, tableLinkages,mainTable,mainColumn,colType));
          sql = fromSql+" WHERE "+whereSql.toString();
          return sql;
        }
        else
          throw new OmsDbException("Could not obtain external information.");
      }
      catch (Exception e)
      {
        // Every failure, including the metadata lookups, is printed and rethrown as OmsDbException
        // with the original message.
        System.out.println("***");
        e.printStackTrace();
        throw new OmsDbException("Could not generate SQL from the components. "+e.getMessage());
      }
    }

    /**
     * Operators map directly to AND and OR, and nested groups are written inline by recursion.
     * Each condition uses its external table's alias and, when that table has a join chain, is
     * written as "(<condition> AND <chain>)".
     */
    private String getExtSubSql(OComponentVector cv, HashMap tableAlias, HashMap tableLinkages,String mainTable,String mainColumn, int colType) throws OmsException
    {

      String sql = new String();
      Object obj = new Object();
      int orgid = cv.m_orgId;
      String linkage, column, end;
      for (int i=0; i<cv.size(); i++)
      {
        obj =  cv.get(i);
        if (obj instanceof OComponentVector)
        {
          sql += getExtSubSql((OComponentVector) obj,tableAlias, tableLinkages,mainTable,mainColumn,colType);
        }
        else if (obj.equals("("))
        {
          sql += "(";
        }
        else if (obj.equals(")"))
        {
          sql += ")";
        }
        else if (obj.equals("||"))
        {
          sql += " OR ";
        }
        else if (obj.equals("&&"))
        {
          sql += " AND ";
        }
        else if (obj instanceof Oexpr)
        {
          Oexpr expr = (Oexpr) obj;
          int valType = expr.getType();
          int id = expr.getAttrId();
          int op = expr.getRelOp();
          String table = expr.getExtTable();
          column = expr.getExtColumn();
          Vector values = expr.getValList();
          // Account id and name conditions use the master table's key column and key type instead
          // of an attribute table.
          if (id==Oexpr.OMS_ATTR_ACCTNAME || id==Oexpr.OMS_ATTR_ACCTID)
          {
            table = mainTable;
            column = mainColumn;
            valType = colType;
          }
          String alias = (String)tableAlias.get(table);
          linkage = ((StringBuffer)tableLinkages.get(table)).toString();

          end = "";
          if (linkage.length()>0)
          {
            sql += "(";
            end = " AND "+linkage+")";
          }
          sql += generateExtValSql(values, id,  alias+"."+column, op, m_opMap, valType);
          sql += end;
        }
        else
          throw new OmsException("Could not convert component to SQL.");
      }
      return sql;
    }

/**
 A member name (attribute 2) may consist of several key parts; each part
 is compared with its own key column.
 */
    private String generateExtValSql(Vector values, int id, String attribStr, int op, HashMap opMap, int valType) throws OmsException
    {
      // Only member-name conditions are split by key part; every other condition uses the ordinary
      // value SQL.
      if (id!=Oexpr.OMS_ATTR_ACCTNAME)
      {
        return generateValSql(values, id, attribStr, op, opMap, valType);
      }
      else
      {
        // only the first value is used
        OexprVal eVal = (OexprVal) values.get(0);
        String undecodedVal = eVal.getString();
        // break undecodedVal, attribStr into lists based on the delimiters
        List keyCols = RelationalDB.decodeMultiKey(attribStr);
        List keyValues = RelationalDB.decodeMultiKey(undecodedVal);
        List keyTypes = RelationalDB.decodeMultiType(valType);
        String sql = "";
        String col = null;
        String val = null;
        int type = -1;
        boolean getAll = false;


        // The value must have one part per key column. The only exception is the single value "%",
        // which instead asks for every row whose key columns are all non-null.
        int totCol = keyCols.size();
        int totVal = keyValues.size();
        int totType = keyTypes.size();
        if (totVal != totCol)
        {
          if (totVal==1) {
            String v = (String) keyValues.get(0);
            if (v.equals("%")) {
              getAll = true;
            }
          }
          if (!getAll)
            throw new OmsException("Member name should have "+
                                   totCol+" parts, not "+totVal+".");
        }
        // The column types come from the external definition and must also have one entry per key
        // column.
        if (keyTypes.size() != totCol) {
          throw new OmsException("Invalid External Definition.  "+
                                   "Column type should have "+
                                   totCol+" parts, not "+totType+".");
        }

        // Parts are joined with AND. Example: a two-part key with types STRING and INT, value
        // "abc", the delimiter, then "12", and "=" gives "<c1>='abc' AND <c2>=12".
        for (int i=0; i<totCol; i++) {
          col = (String) keyCols.get(i);
          val = null;
          type = -1;

          if (!getAll) {
            val = (String) keyValues.get(i);
            type = ((Integer)keyTypes.get(i)).intValue();
          }

          if (i>0) {
            sql += " AND ";
          }
          sql+=col;
          if (getAll) {
            sql += " is not null";
          }
          else {
            if (val.indexOf('%')!=-1 && op==Oexpr.ROP_EQUAL) {
              sql += (String)opMap.get(new Integer(Oexpr.ROP_LIKE));
            }
            else
              sql += (String)opMap.get(new Integer(op));

            // An integer part without '%' must parse and is written unquoted; with '%' it is
            // written quoted, so it can be compared with LIKE.
            if (type==OComponentVector.INT) { // if it is an int
              try {
                // if it has no wildcard
                if (val.indexOf('%')==-1) {
                  int regToInt = Integer.parseInt(val);
                  sql += val;
                }
                else
                  sql += quoteLiteral(val);
              }
              catch (NumberFormatException nfe) {
                throw new OmsException("Invalid member name.  Integer portion not valid.");
              }
            }
            else if (type==OComponentVector.STRING) {
              sql += quoteLiteral(val);
            }
            else {
              throw new OmsException("Member name type can only be integer or string>");
            }
          }

        }
        return sql;
      }
    }

    /**
     * Reports the NOT IN flag that create set from the last unquoted condition, or that getSubSql
     * set while writing this list.
     */
    public boolean isNotIn() {
      return m_isNotIn;

    }

    /**
     * Returns the value as an SQL string literal; Oexpr has already doubled
     * any single quotes in it.
     */
    private static String quoteLiteral(String val)
    {
      // Wraps the text in single quotes and copies every character unchanged, so ab becomes 'ab'.
      StringBuffer buf = new StringBuffer(val.length() + 2);
      buf.append('\'');
      for (int i=0; i<val.length(); i++)
      {
        char c = val.charAt(i);
        buf.append(c);
      }
      buf.append('\'');
      return buf.toString();
    }
}
