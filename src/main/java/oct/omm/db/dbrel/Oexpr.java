/*
 * Parses one simple rule expression (attribute, operator, value), resolves the attribute and value
 * against the OMS tables, and renders the result as an SQL predicate or an LDAP filter. setExpr
 * must run first: it reads the scope org's type and fills m_attrName, m_attrId, m_type, m_relOp
 * and m_valList, and the convert and construct methods only read those fields. A value may be a
 * literal, a context constant from om_context, a caller-supplied dynamic value, or another
 * member's attribute. Such attribute values are fetched by the dbGet helpers from per-org internal
 * tables, external relational sources or LDAP.
 */
package oct.omm.db.dbrel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import oct.omm.client.OmsOrgRel;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObject;
import oct.omm.db.OmsDbOthers;
import oct.omm.db.OmsDbRel;
import oct.omm.db.OmsLdap;
import oct.omm.db.OmsRelMap;
import oct.omm.db.RelationalDB;
import oct.omm.server.OmsPoolManager;

/**
* The <B>Oexpr</B> class holds a single expression from a rule.
* It takes an input string and extracts all the informtion.
*/
public class Oexpr extends OmsObject {
	/**
	 * Operator codes kept in m_relOp; setExpr maps operator text such as '>=' or '<>' to them, and
	 * the SQL and LDAP builders map them back. ROP_NOOP is the value before parsing.
	 */
	public static final int	ROP_NOOP		= 0;
	public static final int	ROP_EQUAL		= 1;
	public static final int	ROP_NOT_EQUAL	= 2;
	public static final int	ROP_GT_THAN		= 3;
	public static final int	ROP_LS_THAN		= 4;
	public static final int	ROP_GT_EQUAL	= 5;
	public static final int	ROP_LS_EQUAL	= 6;
	public static final int ROP_LIKE		= 7;

	// data types of attribute values
	public static final int	OMS_INT			= 1;
	/**
	 * Type codes as read from om_attribdef.datatype and om_context.cxttype; codes other than int,
	 * float, string and date fall to error branches in setExpr, the SQL builders and the value
	 * readers.
	 */
	public static final int	OMS_FLOAT		= 2;
	public static final int	OMS_STRING		= 3;
	public static final int OMS_DATE		= 6;
	public static final int OMS_CXT			= 5;

	// table names for attribute types
	public static final int INT_TABLE		= 1;
	/**
	 * Result codes of convertExprToSQL telling the caller which attribute table a term reads:
	 * MEM_TABLE for the account name, CHAR_TABLE for other strings. CXT_TABLE comes only from
	 * convertCxtExprToSQL.
	 */
	public static final int FLOAT_TABLE		= 2;
	public static final int CHAR_TABLE		= 4;
	public static final int DATE_TABLE		= 16;
	public static final int	MEM_TABLE		= 8;
	public static final int CXT_TABLE		= 10;

	/**
	 * Reserved attribute id and name: dbGetAttrInfo maps the name om_id to this id without a
	 * query, and the value lookups answer it with the member id itself.
	 */
	public static final int OMS_ATTR_ACCTID	= 1;
	public static final String	OMS_NAME_ACCTID	= "om_id";

	/**
	 * Reserved id for the account-name pseudo-attribute; convertExprToSQL compares it against the
	 * member-name column, and constructSimpleLdapExpr renames it to OMS_LDAP_CN.
	 */
	public static final int OMS_ATTR_ACCTNAME = 2;
	public static final String OMS_NAME_ACCTNAME = "om_acctname";
	public static final String OMS_LDAP_CN = "cn";

	// relationship type
	public static final int TYPE_ROLE = 1;
	/**
	 * Only TYPE_VLINK permits '$owner.' value references in setExpr; with any other relType they
	 * throw.
	 */
	public static final int TYPE_VLINK = 2;

	// rule parsing constant definitions
	public final static int PARSE_OWNER_STR		= 7;
	public final static int PARSE_PARENT_STR	= 8;

	/**
	 * First token of a driver error message that marks a server error; the catch blocks then read
	 * the next token as the error number and compare it with OMS_TABLE_NOT_EXIST_ERR.
	 */
	private static final String OMS_SERVER_ERR="ORA";     // for Internal error only
	/**
	 * Keyword that, given as an unquoted literal value, makes setExpr set m_isNotIn instead of
	 * adding a value; matched case-insensitively.
	 */
	private static final String NULL="null";

	public static final int OMS_TABLE_NOT_EXIST_ERR = 942;

	/**
	 * Attribute name parsed from the left side; constructSimpleLdapExpr later overwrites it with
	 * the LDAP attribute name.
	 */
	protected String	m_attrName;
	protected int		m_attrId;
	/**
	 * For a '$$name' left side, the context constant's value, filled by dbGetCxtInfo and compared
	 * by convertCxtExprToSQL.
	 */
	protected OexprVal	m_cxtVal;
	protected String	m_cxtName;
	/**
	 * True when the left side starts with '$$', so it names a context constant rather than an
	 * attribute.
	 */
	protected boolean	m_isCxt;
	protected int		m_type;
	protected int		m_relOp;				// relational operator
	/**
	 * Parsed right-side values as OexprVal objects; the SQL and LDAP builders emit one OR-ed term
	 * per element. Empty after the 'null' keyword.
	 */
	protected Vector	m_valList;

	protected String	m_expr;
	protected String	m_sqlStr;				// SQL string of this expression

	/**
	 * Extern code from om_orgattrib, or -1 for the reserved names, in which case isAttributeExtern
	 * defers to the org type.
	 */
	protected int		m_externType;
	/**
	 * Type of the scope org, read from om_orgname by setExpr.
	 */
	protected int		m_orgType;
	protected String	m_extDSource;
	protected String	m_extTable;
	protected String	m_extColumn;
	/**
	 * Set when the value is the 'null' keyword; m_valList then stays empty.
	 */
	protected boolean	m_isNotIn;
    private static final String ATT_NAME_NOT_FOUND = "Attribute name not found";

    protected int[] scope;
    /**
     * Org used for attribute lookups; -1 means unset, and setExpr then adopts its orgid argument,
     * which stays in effect for later calls on this object.
     */
    protected int   scopeOrg = -1;

	/**
	* Constructor.
	*/
	public Oexpr() {
		// Strings and the list start empty rather than null, so setExpr can append to m_attrName
		// and m_valList directly; they are never cleared, so each expression needs its own Oexpr.
		m_attrName	= new String();
		m_attrId	= 0;
		m_cxtVal	= new OexprVal();
		m_cxtName	= new String();
		m_type		= 0;
		m_relOp		= 0;
		m_valList	= new Vector();
		m_isCxt		= false;
		m_externType = 0;
		m_orgType    = -1;                 // uninitialized
		m_extDSource = new String();
		m_extTable  = new String();
		m_extColumn = new String();
		m_isNotIn = false;
	}

	/**
	 * True only after setExpr saw the 'null' keyword, in which case m_valList is empty.
	 */
	public boolean isNotIn(){
		return m_isNotIn;
	}

    public void setScope( int[] scopeArray )
    {
        scope = scopeArray;
    }
    /**
     * Call before setExpr to resolve attributes in an org other than the orgid passed there.
     */
    public void setScopeOrg( int org )
    {
        scopeOrg = org;
    }

	public int getAttId()
	{
		return m_attrId;
	}
	public String getExtTable()
	{
		return m_extTable;
	}
	public String getExtColumn( )
	{
		return m_extColumn;
	}
	public String getExtSource()
	{
		return m_extDSource;
	}

	/**
	 * Reserved names carry externType -1 and count as external exactly when the scope org does;
	 * other attributes are external only when their om_orgattrib extern code equals
	 * OMS_EXTERN_REL.
	 */
	public boolean isAttributeExtern()
	{
		if ( m_externType == -1 )
			return isOrgExtern();
		else if ( m_externType == OMS_EXTERN_REL )
            return true;
		else
			return false;
	}

	/**
	 * Org types 4 and 5 count as external; m_orgType is -1 before setExpr, so this returns false
	 * until then.
	 */
	public boolean isOrgExtern()
	{
		if (( m_orgType == 4 ) || (m_orgType == 5) )
			return true;
		else
			return false;
	}

	public String getAttrName()
	{
		return m_attrName;
	}

	public int getAttrId()
	{
		return m_attrId;
	}

	public int getType()
	{
		return m_type;
	}

	public int getRelOp()
	{
		return m_relOp;
	}

	public String getExprString()
	{
		return m_expr;
	}

	/**
	 * Returns the live list, not a copy, so changes by the caller affect later conversions.
	 */
	public Vector getValList()
	{
		return m_valList;
	}

	/**
	 * Null until convertExprToSQL or convertCxtExprToSQL completes.
	 */
	public String getSQLStr()
	{
		return m_sqlStr;
	}

	/**
	* Split the expression.
	* @param expr	Expression strings to be processed.
	* @param memid	The member id of the current member.
	* @param memname The member name of the current member.
	* @param orgid	Org id
	* @param relType parent or owner
	* @param rootId	The member id of the root member (for recursive)
	* @param rootName the name of the root member (for recursive)
	* @param stmt	Statement object
	* @return		Result code
	* @exception	OmsException General OMS exception
	*/

	public int setExpr( String expr, int memid, String memname, int orgid, int relType,
		int rootId, String rootName, int rootOrgId , Statement stmt, OmsLdap ldapObj, Statement relstmt,
		OmsRelMap relMap )
		throws OmsException 
	{
		// Same as the full form with no dynamic values, so a '$n' value reference throws.
		return setExpr( expr, memid, memname, orgid, relType, rootId, rootName,
					rootOrgId, stmt, ldapObj, relstmt, relMap, null );
	}

	/**
	 * Parses expr in one left-to-right pass with index i: optional '$' or '$$' prefix, attribute
	 * name up to the first operator character, a one- or two-character operator, then the value.
	 * Example: 'salary >= 500' for an int attribute gives m_attrName 'salary', m_relOp
	 * ROP_GT_EQUAL and one value 500. dynamicVals supplies values for '$n' references by index.
	 */
	public int setExpr( String expr, int memid, String memname, int orgid, int relType,
		int rootId, String rootName, int rootOrgId , Statement stmt, OmsLdap ldapObj, Statement relstmt,
		OmsRelMap relMap, List dynamicVals )
		throws OmsException
	{
		int i=0;
		String sRelOp = new String();
		// One-element arrays serve as out-parameters for the dbGet helpers.
		int attrId[] = new int[1];
		int attrType[] = new int[1];
		String sVal = new String();
		int id[] 	= new int[1];
		int type[] 	= new int[1];
		int retval[] = new int[1];
        int len = 0;
        int []externType = new int[1];

        // Without a prior setScopeOrg the caller's org becomes the scope org; it is kept for later
        // calls and for the orgid == scopeOrg shortcut in the value lookups.
        if ( scopeOrg == -1 )
        {
            scopeOrg = orgid;
        }
		OmsDbOthers.debug( 5, "Oexpr[simple expr]: "+expr);

		try {
			len = expr.length();
			retval[0] = 0;
			// An empty string fails with its own message; a null expr already throws on the length
			// call above, and the final catch wraps that as OmsException.
			if ( expr.length() == 0 ) {
				throw new OmsException("Oexpr.setExpr: no expression in buffer");
			}

            // The org type must be known before attribute lookup so isOrgExtern and the value
            // helpers work; an unknown scope org fails here after closing the caller's statement.
            ResultSet rs = stmt.executeQuery("SELECT orgtype "+
                     "FROM om_orgname WHERE orgid="+scopeOrg);
            if ( rs.next() == false )
            {
                stmt.close();
                throw new OmsDbException("Invalid scope orgid.");
            }
            m_orgType = rs.getInt(1);

			// get attribute name
			m_expr = expr;
			// A single '$' only advances i; '$$' sets m_isCxt. The name is every character up to
			// the first operator character, trimmed at each step, so '  sal  >5' yields 'sal'. An
			// expression with no operator runs off the end and the index error is wrapped below.
			char c = expr.charAt( i );
			if ( c == '$' ) {			// multi-valued
				i++;
				if ( (c = expr.charAt(i)) == '$' ) {
					m_isCxt = true;
					i++;
					c = expr.charAt(i);
				}
			}
			while ( !isRelOp(c) )
			{
				m_attrName += c;
				c = expr.charAt( ++i );
				m_attrName = m_attrName.trim();
			}
			// A context name is looked up in om_context and its value kept in m_cxtVal; an
			// attribute name is looked up in the scope org, and an external-relational attribute
			// also records its data source, table and column.
			if ( m_isCxt ) {
				dbGetCxtInfo(m_attrName, attrId, attrType, m_cxtVal, stmt);
				m_attrId = attrId[0];
				m_type = attrType[0];
			}
			else {
                dbGetAttrInfo( scopeOrg, m_attrName, attrId, attrType, externType, stmt );
		        m_attrId = attrId[0];
		        m_type = attrType[0];
				m_externType = externType[0];
				if ( m_externType == OMS_EXTERN_REL )
				{
					String []dsource = new String[1];
					String  []table  = new String[1];
					String  []column = new String[1];
					dbGetAttrExternInfo( scopeOrg, m_attrId, dsource, table, column, stmt );
					m_extDSource = dsource[0];
					m_extTable   = table[0];
					m_extColumn  = column[0];
				}
            }

			// get relation operator
			sRelOp += c;				// operator
			// c holds the first operator character, the one that ended the name loop; a second
			// operator character is taken too, so '<>' and '>=' work, while a lone '!' or '~' or a
			// pair such as '=<' matches no branch below and throws.
			c = expr.charAt( ++i );
			if ( isRelOp(c) )
			{
				sRelOp += c;
				i++;
			}
			// '=' and '==' are equivalent, as are '!=' and '<>'; '~=' selects ROP_LIKE.
			if ( sRelOp.compareTo("=") == 0 )
				m_relOp = ROP_EQUAL;
			else if ( sRelOp.compareTo("==") == 0 )
				m_relOp = ROP_EQUAL;
			else if ( sRelOp.compareTo("!=") == 0 )
				m_relOp = ROP_NOT_EQUAL;
			else if ( sRelOp.compareTo("<>") == 0 )
				m_relOp = ROP_NOT_EQUAL;
			else if ( sRelOp.compareTo(">") == 0 )
				m_relOp = ROP_GT_THAN;
			else if ( sRelOp.compareTo("<") == 0 )
				m_relOp = ROP_LS_THAN;
			else if ( sRelOp.compareTo(">=") == 0 )
				m_relOp = ROP_GT_EQUAL;
			else if ( sRelOp.compareTo("<=") == 0 )
				m_relOp = ROP_LS_EQUAL;
			else if ( sRelOp.compareTo("~=") == 0 )
				m_relOp = ROP_LIKE;
			else
				throw new OmsException( "Oexpr:setExpr - Not valid operator" );

			// the value of this expression may be in the following forms:
			// (a) An integer value (i.e. 500)
			// (b) An integer context reference (i.e. '$$cxtname')
			// (d) A date: (2004.01.01.00.00.00)
			// (c) A vlink reference (i.e. '$parent.integer value')
			// (d) A vlink reference (i.e. '$parent.$$cxtname') (cxts are supposed to be unique)
			// (e) A vlink reference (i.e. '$parent.$sal')
			// (f) A vlink reference (i.e. '$parent.Name')
			// (g) The 'null' keyword
			

			// determine if a contextual reference
			c = expr.charAt( i );
			// Skips spaces after the operator; a value of only spaces runs off the end and throws.
			while ( c == ' ' )		// ignore leading white-space
				c = expr.charAt( ++i );

			// c2 stays 0 unless the value starts with a quote, so only quoted values can be
			// references; index moves past spaces after the quote to the first real character.
			// Example: for the value "'$$rate'" c2 is '$'.
			char		c2 = (char)0;
			int index = i;
			
			if ( c == '\'' ) {	// ignore quotes
				while ( ++index < len && expr.charAt(index) == ' ') ; // skip white-space
				c2 = expr.charAt( index );
			}
			if ( c2 == '$' )
			{
				// i is set one before the '$', so i+1 is the '$' and i+2 the character after it,
				// which selects the kind of reference.
				i = index-1;
				if (i+2 >= expr.length()) {
					throw new OmsException("Oexpr: Invalid expression.");
				}
				char ch = expr.charAt(i+2);
				if ( ch == '$' ) 	// static contextual reference (i.e. $$cxtname)
				{
					// Skips the quote and both '$' signs; the name runs to the character before
					// the last, which is taken as the closing quote. For "'$$rate'" with the quote
					// at 0, i becomes 3 and the name is 'rate'.
					i+=3;
					OexprVal val = new OexprVal();
					String cxtname = new String();
					for (int j=i; j<expr.length()-1; j++){
						cxtname += expr.charAt(j);
					}
					cxtname = OmsObject.fixQuoteForSQL( cxtname );
					// The context's id and type land in the scratch arrays; only its value is
					// kept, as one element of m_valList.
					dbGetCxtInfo( cxtname, attrId, attrType, val, stmt );
					m_valList.addElement( val );
				} else if (ch >= '0' && ch <= '9') { // handle numerical/dynamic contextual reference (i.e., $0$)

					// A digit after '$' is an index into dynamicVals, and only spaces may follow
					// the closing quote. Example: "'$1'" yields the text '1', so
					// dynamicVals.get(1) supplies the value, cast by the attribute's type; a value
					// of the wrong class or an index past the end of the list throws.
					int closeQuoteIndex = expr.indexOf('\'',i+2);
					if ( closeQuoteIndex == -1 )
						throw new OmsException( "Oexpr:setExpr - Expression missing closing quote." );
					else if ( closeQuoteIndex != len-1 )
					{
						int k = closeQuoteIndex+1;
						while ( k < len )
						{
							if ( expr.charAt(k++) != ' ' )
								throw new OmsException( "Oexpr:setExpr - Invalid contextual name." );
						}
					}
					
					String nValue = expr.substring( i+2, closeQuoteIndex );
					int dynamicTokenNum = -1;
					try {
						dynamicTokenNum = Integer.parseInt(nValue.trim());
					} catch (NumberFormatException nfe) {
						throw new OmsException("Oexpr:setExpr - Invalid contextual reference.");
					}

					if ( dynamicVals == null || dynamicTokenNum >= dynamicVals.size() )
						throw new OmsException("Oexpr:setExpr - Value for dynamic reference could not be found.");

					OexprVal val = new OexprVal();
					try {
					    Object data = dynamicVals.get(dynamicTokenNum);
						switch ( m_type )
						{
							case OMS_INT :
								val.setValue((Integer)data);
								break;
							case OMS_FLOAT :
								val.setValue((Double)data);
								break;
							case OMS_STRING :
								String tmpStr = new String();
								tmpStr = (String)data;
								// Dynamic strings get the same quote handling as literal strings
								// before convertExprToSQL embeds them between quotes.
								tmpStr = OmsObject.fixQuoteForSQL(tmpStr);
								val.setValue(tmpStr);
								break;
							case OMS_DATE :
								val.setValue((Date)data);
								break;
							default:
								throw new OmsException("Oexpr:setExpr - Unknown attribute type in Oexpr.");
						}
						m_valList.addElement( val );
					} catch (Exception eCast) {
						throw new OmsException("Oexpr:setExpr - Dynamic value type is invalid.");
					}

				} else {			// vlink or parent
					// Any other '$' reference must be '$owner.' and is allowed only for vlink
					// rules; the seven characters starting at the '$' are compared with that
					// prefix.
					if ( relType != TYPE_VLINK )
					{
						throw new OmsException("Oexpr: Invalid contextual reference.");
					}
					String ownerRef = new String();
					i++;
					for (int j=i; j<i+PARSE_OWNER_STR; j++){
						ownerRef += expr.charAt(j);
					}
					if ( ownerRef.compareTo("$owner.") != 0 ) {
						throw new OmsException("Invalid contextual reference name.");
					}
					i += PARSE_OWNER_STR;

					// A '$' right after the prefix resolves the attribute for the root member
					// (rootId, rootName, rootOrgId); otherwise the name up to the closing quote is
					// resolved for the current member memid and memname. Both look the attribute
					// up in orgid, and the fetched list replaces m_valList.
					if ((c=expr.charAt( i )) == '$') 	// vlink
					{
						i+=(PARSE_OWNER_STR+1);
						for (int j=i; j<expr.length()-1; j++){
							sVal += expr.charAt(j);
						}
						dbGetAttrInfo( orgid, sVal, id, type, externType, stmt );
						if ( externType[0] == OMS_EXTERN_REL )
							m_valList = dbGetExtAttrValue(id[0], type[0], rootId, rootName, rootOrgId, retval, stmt );
						else
							m_valList = dbGetAttrValue(id[0], type[0], rootId, rootName, rootOrgId, retval, stmt );
					} else {			// try parent
						for (int j=i; j<expr.length()-1; j++){
							sVal += expr.charAt(j);
						}
						dbGetAttrInfo( orgid, sVal, id, type, externType, stmt  );

						if ( externType[0] == OMS_EXTERN_REL )
							m_valList = dbGetExtAttrValue(id[0], type[0], memid, memname, orgid, retval, stmt  );
						else
							m_valList = dbGetAttrValue(id[0], type[0], memid, memname, orgid, retval, stmt  );
					}
				}
			} else {		// a literal value
				// in the case that user uses 'null' in the attribute value field
				// 'not in' always returns true.
				while (expr.charAt( i ) ==' '){
					i++;
				}
				// Unquoted values and quoted values not starting with '$' are literals; a value
				// whose first four characters spell null in any case sets m_isNotIn and adds
				// nothing.
				OexprVal val = new OexprVal();
				int idx = i+4;
				// The length check keeps substring in range for values shorter than four
				// characters.
				if ((expr.length() >= idx) && ((expr.substring(i,idx)).equalsIgnoreCase(NULL))){
					m_isNotIn = true;
				}else{

					switch ( m_type )
					{
						case OMS_INT :
							// Int literals run to the end of the expression, so '500 ' with a
							// trailing space fails to parse and is reported as an invalid
							// attribute value.
							for (int j=i; j<expr.length(); j++){
								sVal += expr.charAt(j);
							}
							val.setValue(new Integer(sVal));
							break;
						case OMS_FLOAT :
							// Double parsing accepts surrounding whitespace, unlike the int case
							// above.
							for (int j=i; j<expr.length(); j++){
								sVal += expr.charAt(j);
							}
							val.setValue(new Double(sVal));
							break;
						case OMS_STRING :
							// i is index no of first quote
							for (int j=i+1; j<expr.length()-1; j++){
								// The value must be quoted, since the first and last characters
								// are dropped: "'abc'" gives 'abc'.
								sVal += expr.charAt(j);
							}
							sVal = OmsObject.fixQuoteForSQL(sVal); // convert the name to one containing double quotes
							val.setValue(sVal);
							break;
					case OMS_DATE :
						// Dates are quoted as well; stringToDate pads missing trailing parts, and
						// an unparsable date comes back null and throws here.
						for (int j=i+1; j<expr.length()-1; j++){
							sVal += expr.charAt(j);
						}
						val.setValue(stringToDate(sVal));
						if(val.getDate() == null){
							throw new OmsDbException("Invalid Date.");
						}
						break;
					default:
							throw new OmsException("Oexpr:not valid attribute type");
					}
					m_valList.addElement( val );
				}
			}
		}catch (OmsException ex) {
			// OmsException passes through unchanged, number parse errors get a fixed message, and
			// anything else, such as an index error from a truncated expression, is wrapped with
			// its own message.
			throw ex;
		}catch (NumberFormatException ex) {
			throw new OmsException( "Oexpr: Invalid attribute value in expression." );
		}catch (Exception ex) {
				throw new OmsException( ex.getMessage());
		}
		OmsDbOthers.debug( 5, "Oexpr: finish setexpr" );
		// Returns retval[0], which starts at 0 and is passed to the value lookups.
		return retval[0];
	}

	/**
	 * Splits on '.' and pads missing trailing components from defaults before parsing with
	 * yyyy.MM.dd.HH.mm.ss. Example: '2004.06' becomes '2004.06.01.00.00.00'. With more than six
	 * parts only the first six are used; a parse error prints a stack trace and returns null.
	 */
	public Date stringToDate(String dateString){
		String defaults[] = {"1970", "01", "01", "00", "00", "00"};
		String pattern = "yyyy.MM.dd.HH.mm.ss";
		SimpleDateFormat df  = new SimpleDateFormat(pattern);
		String sa[];
		try {
			sa = dateString.split("\\.");
			int len = sa.length;
			if(len == defaults.length)
				return df.parse(dateString);

			String dComponent;
			String newDateString = "";

			for(int i=0; i< defaults.length;i ++){
				// len counts down the parts still available, so parts are used in order until they
				// run out and defaults fill the rest.
				if(len-- > 0)
					dComponent = sa[i];
				else
					dComponent = defaults[i];
				newDateString += dComponent;
				if(i < defaults.length-1)
					newDateString += ".";
			}
			return df.parse(newDateString);
		}catch ( Exception ex ){
			ex.printStackTrace();
		}
		return null;
	}
	/**
	* Convert the expression to a SQL string format
	* @param idx	Index appended to the table aliases
	* @param orgid	Org id
	* @return		The table type code, or -1 on error
	* @exception	OmsException General OMS exception
	*/
	public int convertExprToSQL( int idx, int orgid ) throws OmsException
	{
		// Plain form with no relational map: terms use the attid/attvalue columns and the
		// member-name column.
		return convertExprToSQL( idx, orgid, null, null, null, null, null, null, null );
	}

	/**
	 * Builds m_sqlStr as one parenthesized term per value joined with OR, and returns the table
	 * code for the attribute type. Example, no map, int attribute 12, '>=', value 500, idx 3:
	 * ((i3.attid = 12) and ((i3.attvalue) >= 500)). The alias is the type letter plus idx, so the
	 * caller's query must alias tables that way. An empty value list yields '()' and returns 0; an
	 * unknown type or operator returns -1 and leaves m_sqlStr unchanged.
	 */
	public int convertExprToSQL( int idx, int orgid, Statement stmt, Statement relstmt, OmsRelMap relMap,
								String keyTable, String keyColumn, String attrTableName, String attrColName  )
		throws OmsException
	{
        String result	= new String();
		int returnCode = 0;
		String sRelOp = new String();
		try {
			result = "(";
			for (int i=0; i<m_valList.size(); i++) {

				boolean bAcctName = false;
				if ( m_attrId == Oexpr.OMS_ATTR_ACCTNAME )
					bAcctName = true;

				String typeSymbol = new String();
				switch ( m_type )
				{
					case OMS_INT :	typeSymbol = "i";
									returnCode = INT_TABLE;
									break;
					case OMS_FLOAT:	typeSymbol = "f";
									returnCode = FLOAT_TABLE;
									break;
					case OMS_STRING:typeSymbol = "c";
									if (bAcctName)	// om_orgmmember
										returnCode = MEM_TABLE;
									else
										returnCode = CHAR_TABLE;
									break;
					case OMS_DATE:	typeSymbol = "d";
									returnCode = DATE_TABLE;
									break;
					default:		return -1;	// error
				}
				// If the rule references an attribute outside the key table, use the foreign key alias.

				if ( relMap != null && !keyTable.equals(attrTableName) && !bAcctName ) {
					typeSymbol = "fk";
				}

				// The account name compares the upper-cased member name (memname, or keyColumn
				// with a map); other attributes match attid and compare attvalue, or compare
				// attrColName directly with a map. Strings are upper-cased on both sides, so the
				// match ignores case.
				if (bAcctName) {
					result += "(UPPER(";
					result += typeSymbol;
					result += idx;
					if ( relMap == null )
						result += ".memname)";
					else
						result += ("."+keyColumn+")");
				} else {
					if ( relMap == null )
					{
						result += "(";
						result += typeSymbol;
						result += idx;
						result += ".attid = ";
						result += m_attrId;
						if ( m_type == OMS_STRING )
							result += ") and (UPPER(";
						else
							result += ") and ((";
						result += typeSymbol;
						result += idx;
						result += ".attvalue)";
					}
					else
					{
						// do outer join
						result += "(";
						if ( m_type == OMS_STRING )
							result += "(UPPER(";
						else
							result += "(";
						result += typeSymbol;
						result += idx;
						result += ("."+attrColName+")");
						if ( m_type == OMS_STRING )
							result += ")";
					}
				}

				switch ( m_relOp )
				{
					case ROP_EQUAL :		sRelOp = " = ";
											break;
					case ROP_NOT_EQUAL :	sRelOp = " <> ";
											break;
					case ROP_GT_THAN :		sRelOp = " > ";
											break;
					case ROP_LS_THAN :		sRelOp = " < ";
											break;
					case ROP_GT_EQUAL :		sRelOp = " >= ";
											break;
					case ROP_LS_EQUAL :		sRelOp = " <= ";
											break;
					case ROP_LIKE :			sRelOp = " LIKE ";
											break;
					default: return -1;
				}
				// If var contains  '%' then use the like predicate
                if( m_type == OMS_STRING &&
                    ((OexprVal)(m_valList.elementAt(i))).getString().indexOf('%') != -1 ) {
					// Any string value containing '%' switches to LIKE whatever operator was
					// parsed, so '<>' with 'a%' still becomes a LIKE match.
					result += " LIKE ";
				}
				else {
					result += sRelOp;
				}
				switch ( m_type )
				{
					case OMS_INT :
						result += ((OexprVal)(m_valList.elementAt(i))).getInteger();
						break;
					case OMS_FLOAT:
						result += ((OexprVal)(m_valList.elementAt(i))).getFloat();
						break;
					case OMS_STRING:
						result += "UPPER(";
						result += "'";
						result += ((OexprVal)(m_valList.elementAt(i))).getString();
						result += "'";
						result += ")";
						break;
					// Dates compare at day precision through TO_DATE of a 'yyyy MM dd' string; the
					// null date placed for a missing value renders as the word null.
					case OMS_DATE:
						Date d = ((OexprVal)(m_valList.elementAt(i))).getDate();
						if (d == null){
							result += "null";
						} else{
							result += "TO_DATE(";
							result += "'";
							result += new SimpleDateFormat("yyyy MM dd").format(d);
							result += "'";
							result += ",'YYYY MM DD')";
						}
						break;
					default: return -1;
				}
				result += ')';
				// Without a map the member-name term is also restricted to orgid. Example for
				// 'bob', idx 3, orgid 7: ((UPPER(c3.memname) = UPPER('bob'))) and (c3.orgid = 7).
				if ( bAcctName && relMap == null )	// do restriction for accounts table
					result +=
						") and ("+typeSymbol+idx+".orgid = "+String.valueOf(orgid);

				// Between values the current term is closed and the next opened with ') OR (', so
				// the outer parentheses group all alternatives.
				if ( i < m_valList.size()-1 ) {
					result += ") OR ";
					result += "(";
				}
			}

			result += ")";
			m_sqlStr = new String( result );
		}catch ( Exception ex ) {
			throw new OmsException( ex.getMessage() );
		}

		return returnCode;
	}

	/**
	* Convert the context expression to a SQL string format.
	* @param idx	(unused)
	* @return		CXT_TABLE
	*/
	public int convertCxtExprToSQL( int idx ) throws OmsException
	{
        // Compares the context constant m_cxtVal with the first parsed value, both as constants.
        // Example: context value 5, '<', value 10 gives (5 < 10). With no parsed value,
        // elementAt(0) throws and the error is wrapped as OmsException.
        String result	= new String();
		String sRelOp = new String();
		try {
			result = "(";
			switch ( m_type )
			{
				case OMS_INT:
					result += m_cxtVal.getInteger();
					break;
				case OMS_FLOAT:
					result += m_cxtVal.getFloat();
					break;
				case OMS_STRING:
				case OMS_DATE:
					result += "'";
					result += m_cxtVal.getString();
					result += "'";
					break;
				default:
					throw new OmsException("Not valid context type.");
			}
			switch ( m_relOp )
			{
				case Oexpr.ROP_EQUAL :		sRelOp = " = ";
											break;
				case Oexpr.ROP_NOT_EQUAL :	sRelOp = " <> ";
											break;
				case Oexpr.ROP_GT_THAN :	sRelOp = " > ";
											break;
				case Oexpr.ROP_LS_THAN :	sRelOp = " < ";
											break;
				case Oexpr.ROP_GT_EQUAL :	sRelOp = " >= ";
											break;
				case Oexpr.ROP_LS_EQUAL :	sRelOp = " <= ";
											break;
				case Oexpr.ROP_LIKE :		sRelOp = " LIKE ";
											break;
				default: 
					throw new OmsException("Not valid relational operator.");
			}
			result += sRelOp;
			switch ( m_type )
			{
				case Oexpr.OMS_INT:
					result += ((OexprVal)(m_valList.elementAt(0))).getInteger();
					break;
				case Oexpr.OMS_FLOAT:
					result += ((OexprVal)(m_valList.elementAt(0))).getFloat();
					break;
				case Oexpr.OMS_STRING:
				case Oexpr.OMS_DATE:
					result += "'";
					result += ((OexprVal)(m_valList.elementAt(0))).getString();
					result += "'";
					break;
				default: 
					throw new OmsException("Not valid relational operator.");
			}
			result += ")";
	
			m_sqlStr = new String( result );
		}
		catch (OmsException ex) {
			throw ex;
		}
		catch ( Exception  ex ) {
			throw new OmsException( ex.getMessage() );
		}
		return Oexpr.CXT_TABLE;
	}

	/**
	 * These characters end the attribute name in setExpr, so an attribute name cannot contain any
	 * of them.
	 */
	protected boolean isRelOp( char c ) 
	{
		if ( (c == '>') || (c == '<') || (c == '!') || (c == '=') || ( c == '~') )
				return true;
		else 
			return false;
	}

	public boolean isCxt()
	{
		return m_isCxt;
	}

	/**
	 * Looks the attribute up by name across all orgs; an unknown name yields id -99999 and type
	 * OMS_INT instead of an error, unlike the org-scoped overload below.
	 */
	protected void dbGetAttrInfo( String attrName, int[] attrId, int[] attrType, Statement stmt )
		throws OmsException
	{
        ResultSet rs;
		String sqlText = new String();
		try {
			sqlText = "SELECT DISTINCT attid, datatype FROM om_attribdef WHERE attname = '";
			sqlText += attrName;
			sqlText +="'";
			rs = stmt.executeQuery( sqlText );
			if ( rs.next() ) {
				attrId[0] = rs.getInt(1);
				attrType[0] = rs.getInt(2);
			} else {
				attrId[0] = -99999;
				attrType[0] = OMS_INT;
			}
			rs.close();
		}
		catch ( SQLException ex ) {
			throw new OmsException( ex.getMessage() );
		}
	}

    /**
     * Resolves the attribute's id, type and extern code within orgid. The reserved names om_id and
     * om_acctname return fixed ids with extern -1 and no query; an unknown name throws with the
     * query text in the message.
     */
    protected void dbGetAttrInfo( int orgid, String attrName, int[] attrId, int[] attrType, int[] externType, Statement stmt )
        throws OmsException
    {
        ResultSet rs;
        String sqlText = new String();
        try {
			// special attribute names
			if ( attrName.equals(Oexpr.OMS_NAME_ACCTID ))
			{
				attrId[0]		= Oexpr.OMS_ATTR_ACCTID;
				attrType[0] = Oexpr.OMS_INT;
				externType[0] = -1;
				return;
			}
			else if ( attrName.equals(Oexpr.OMS_NAME_ACCTNAME ))
			{
				attrId[0]		= Oexpr.OMS_ATTR_ACCTNAME;
				attrType[0] = Oexpr.OMS_STRING;
				externType[0] = -1;
				return;
			}
            StringBuffer sb = new StringBuffer( 50 );
            sqlText = "SELECT DISTINCT a.attid, a.datatype,b.extern FROM om_attribdef a, om_orgattrib b "+
                      "WHERE attname ='" +
					  attrName + "' AND a.attid=b.attid AND b.orgid="+orgid;

			rs = stmt.executeQuery( sqlText );
			if ( rs.next() ) {
                attrId[0] = rs.getInt(1);
                attrType[0] = rs.getInt(2);
                externType[0] = rs.getInt(3);
			}
            else
            {
                attrId[0] = -99999;
                attrType[0] = OMS_INT;
                externType[0] = 0;
                throw new OmsException(ATT_NAME_NOT_FOUND+":"+attrName+"\n"+sqlText);
            }
			rs.close();
        }
        catch ( SQLException ex ) {
            throw new OmsException( ex.getMessage() );
        }
    }

	/**
	* Get the external attribute information.
	* via attribute id
	* @param orgid	Organization id
	* @param attrId	The attribute id
	* @param attrExternName	The external attribute name (returned)
	* @param attrColName	The external attribute column name (returned)
	* @param stmt	DB Statement
	* @exception	OmsException	General OMS Exception
	*/
	protected void dbGetAttrExternInfo( int orgid, int attrId, String[] attrExternName, String[] attrColName, Statement stmt )
		throws OmsException
	{
		ResultSet rs;
		String sqlText = new String();
		try {
			sqlText = "SELECT extern, externname, externcolname FROM om_orgattrib WHERE attid = "+attrId+
						" AND orgid = "+orgid;
			rs = stmt.executeQuery( sqlText );

			// Names are filled only when the row's extern code equals OMS_EXTERN_REL;
			// attrExternName[0] must arrive null, since the check below treats any non-null
			// element as found.
			if ( rs.next() && rs.getInt(1) == OMS_EXTERN_REL ) 
			{
				attrExternName[0]	= rs.getString(2);
				attrColName[0]		= rs.getString(3);
			}
			rs.close();

			if ( attrExternName[0] == null && attrId != Oexpr.OMS_ATTR_ACCTNAME )
				throw new OmsException( "Oexpr : attribute "+attrId+" not exist in "+orgid );
		}
		catch ( SQLException ex ) {
			throw new OmsException( ex.getMessage() );
		}
	}

	/**
	 * Joins om_orgattrib to om_extdef through externname to get an attribute's external data
	 * source, table and column; setExpr keeps them in m_extDSource, m_extTable and m_extColumn.
	 * column[0] must arrive null so a missing row is detected.
	 */
	protected void dbGetAttrExternInfo( int orgid, int attrId, String[] datasource, String[] table, String[] column, Statement stmt )
		throws OmsException
	{
        ResultSet rs;
        String sqlText = new String();
        try {
            sqlText = "SELECT a.datasrc,a.tabname,a.colname FROM om_extdef a, om_orgattrib b "+
                      " WHERE b.attid = "+ attrId +
                      " AND b.orgid = "+ orgid +
                      " AND a.externname=b.externname";
				
			rs = stmt.executeQuery( sqlText );
			if ( rs.next() ) {
                datasource[0] = rs.getString(1);
                table[0] = rs.getString(2);
                column[0] = rs.getString(3);
            }
			rs.close();
			/*
			** The acctname attribute has no external column
			*/
			if ( column[0] == null && attrId != Oexpr.OMS_ATTR_ACCTNAME ) 
				throw new OmsException( "Oexpr : external attribute "+ attrId +" does not exist in "+ orgid );

		}
		catch ( SQLException ex ) {
			throw new OmsException( ex.getMessage() );
		}
	}

	/**
	* Get attribute value.
	* @param attrId	The attribute id
	* @param attrType The attribute type
	* @param memid	The member id
	* @param memname The member name
	* @param orgid	The id of the org/group (not the member)
	* @retval		The value of the attribute changes to '?????' if there is no record for the
	*				specified attribute in the database.
	* @param stmt	The DB Statement
	* @return		The attribute value in a Vector of OexprVal objects (one per
	*				multi-valued attribute.
	*/
	protected Vector dbGetAttrValue( int attrId, int attrType, int memid, String memname,
									int orgid, int[] retval, Statement stmt, OmsLdap ldapObj,
									Statement relstmt, OmsRelMap relMap )
		throws OmsException
	{
		// Returns all values of one attribute for one member, choosing the source in order: LDAP
		// when an LDAP object is given and the org type is 3, the relational-map lookup when a map
		// is given and the type is 5, otherwise the internal per-org tables.
		ResultSet rs;
		String sqlText = null;
		char c = ' ';
		String fromStr = new String();
		Vector valList = new Vector();
		try {

			// check to see if need to check ldap
			if ( ldapObj != null &&
					OmsDbRel.getOrgType(orgid,stmt) == 3 )
			{
				OmsDbOthers.debug(5, "dbGetAttrValue: LDAP get values for [" + memname + "," + attrId + "]");
				if (attrId == OMS_ATTR_ACCTNAME ) {
					OexprVal val = new OexprVal();
					val.setValue( memname );
					valList.addElement(val);
					return valList;
				}

                if ( attrId == OMS_ATTR_ACCTID )
                {
                    OexprVal val = new OexprVal();
                    val.setValue( new Integer(memid) );
                    valList.addElement(val);
                    return valList;
                }

				// Other LDAP attributes are fetched by their externname from om_orgattrib and
				// stored as strings whatever attrType says.
				String attrName = getExternName( attrId, orgid, stmt );
				Vector ol = ldapObj.getValuesByAttr( memname, attrName, orgid );

				for (int i=0; i<ol.size(); i++ ) {
					OexprVal val = new OexprVal();
					val.setValue( (String)ol.elementAt(i) );
					valList.addElement(val);
				}
				return valList;
			}

			// resolve foreign keys dynamically
			if (relMap != null && OmsDbRel.getOrgType(orgid, stmt) == 5) {
				return dbGetExtAttrValue(attrId, attrType, memid, memname,
										 orgid, retval, stmt, ldapObj, relstmt, relMap);
			}

			// acctid needs no query: the value is memid.
			if ( attrId == OMS_ATTR_ACCTID )
			{
				OexprVal val = new OexprVal();
				val.setValue( new Integer(memid));
				valList.addElement(val);
				return valList;
			}
			// The account name is read upper-cased from om_orgmember; the loop below reads rows by
			// attrType, which dbGetAttrInfo sets to OMS_STRING for this id.
			if (attrId == OMS_ATTR_ACCTNAME ) {
				sqlText =
					"SELECT UPPER(memname) FROM om_orgmember WHERE (memid = "+memid+")";
			} else {
				// Internal values live in one table per type and org, om_<type>_<orgid>. Example:
				// float attribute 12 of member 40 in org 7 reads SELECT attvalue FROM om_float_7
				// WHERE (attid = 12) and (memid = 40).
				switch ( attrType )
				{
					case OMS_INT:
						fromStr += "om_int_";
						fromStr += orgid;
						c = 'i';
						break;
					case OMS_FLOAT:
						fromStr += "om_float_";
						fromStr += orgid;
						c = 'f';
						break;
					case OMS_STRING:
						fromStr += "om_char_";
						fromStr += orgid;
						c = 'c';
						break;
					case OMS_DATE:
						fromStr += "om_date_";
						fromStr += orgid;
						c = 'd';
						break;
					default: throw new OmsException("Error in constructing SQL statement - Oexpr.");
				}
				sqlText = "SELECT attvalue FROM "+fromStr+
							" WHERE (attid = "+attrId+") and (memid = "+memid+")";
			}

			OmsDbOthers.debug(5, "dbGetattvalue: " + sqlText);
			rs = stmt.executeQuery(sqlText);

			while ( rs.next() ) {
				OexprVal val = new OexprVal();
				switch ( attrType)
				{
					case OMS_INT:
						val.setValue( new Integer(rs.getInt(1)));
						break;
					case OMS_FLOAT:
						val.setValue( new Double(rs.getDouble(1)));
						break;
					case OMS_STRING:
						String tmpStr = new String();
						tmpStr = rs.getString(1);
						tmpStr = OmsObject.fixQuoteForSQL(tmpStr);
						val.setValue( tmpStr );
						break;
					case OMS_DATE:
						val.setValue( rs.getDate(1) );
						break;
					default: throw new OmsException("Error in constructing SQL statement - Oexpr.");
				}
				valList.addElement(val);
			}
			// A member with no stored value gets one placeholder (-99999, -99999.0, '?????' or a
			// null date), so this path returns at least one value and convertExprToSQL compares
			// against the placeholder.
			if ( valList.size() == 0 ) {
				
                OexprVal val = new OexprVal();
				switch ( attrType)
				{
					case OMS_INT:
						val.setValue( new Integer(-99999));
						break;
					case OMS_FLOAT:
						val.setValue( new Double(-99999.0));
						break;
					case OMS_STRING:
						val.setValue( "?????");
						break;
					case OMS_DATE:
						val.setValue( (Date)null );
						break;
				}
				valList.addElement(val);
			}
			rs.close();
		}catch ( OmsException ex ){
			throw ex;
		} catch ( SQLException ex ){
			// The message is split on space, '-' and ':'; when the first token equals
			// OMS_SERVER_ERR the second is read as the error number, so 'ORA-00942: text' gives
			// 942 and is reported as 'Member does not exist'.
			StringTokenizer token = new StringTokenizer( ex.getMessage(), " -:");
			String errType = token.nextToken();
			if (errType.compareTo( OMS_SERVER_ERR) == 0){
				Integer errNum = new Integer( token.nextToken() );
				if (errNum.intValue() == OMS_TABLE_NOT_EXIST_ERR)
				throw new OmsException( "Oexpr: Member does not exist." );
				else throw new OmsException( ex.getMessage() );
			}
			throw new OmsException( ex.getMessage() );

        }catch ( NumberFormatException ex ){
            throw new OmsException( "Invalid attribute value." );
		}catch ( Exception ex ){
			throw new OmsException( ex.getMessage());
        }
		return valList;
	}

	/**
	* Get attribute value.
	* @param attrId	The attribute id
	* @param attrType The attribute type
	* @param memid	The member id
	* @param memname The member name
	* @param orgid	The id of the org/group (not the member)
	* @retval		The value of the attribute changes to '?????' if there is no record for the
	*				specified attribute in the database.
	* @param stmt	The DB Statement
	* @return		The attribute value in a Vector of OexprVal objects (one per
	*				multi-valued attribute.
	*/
	protected Vector dbGetAttrValue( int attrId, int attrType, int memid, String memname,
									int orgid, int[] retval, Statement stmt )
		throws OmsException
	{
        ResultSet rs = null;
		String sqlText = null;
		char c = ' ';
		String fromStr = new String();
		Vector valList = new Vector();
        boolean extOrg = false;
		try {
            // The scope org's type is cached in m_orgType by setExpr; any other org is queried,
            // and types 4 and 5 select the external tables.
            if ( orgid == scopeOrg )   // org type of the scope org is already known
            {
                extOrg = isOrgExtern();
            }
            else 
            {
                rs = stmt.executeQuery( "SELECT orgtype "+
                        "FROM om_orgname WHERE orgid="+orgid);
                rs.next();
                int orgtype = rs.getInt(1);
                if ( (orgtype ==4) || (orgtype ==5) ) extOrg = true;
                else extOrg =false;
                rs.close();
            }

			// acctid is rejected for an external org; otherwise memid itself is the value.
			if (attrId == OMS_ATTR_ACCTID ) 
            {
				if (extOrg)
					throw new OmsDbException("Cannot use acctid for an external organization.");
                OexprVal val = new OexprVal();
                val.setValue( new Integer(memid) );
                valList.addElement(val);
                return valList;
            }
			// For an external org the account name is memname itself; for an internal org it is
			// read upper-cased from om_orgmember, and a memid with no row makes getString throw,
			// reported through the SQLException handler.
			if (attrId == OMS_ATTR_ACCTNAME ) {
				if (extOrg) 
				{
					OexprVal val = new OexprVal();
					val.setValue( OmsObject.fixQuoteForSQL(memname) );
					valList.addElement(val);
					return valList;
				}

				sqlText =
					"SELECT UPPER(memname) FROM om_orgmember WHERE (memid = "+memid+")";
				rs = stmt.executeQuery(sqlText);
				rs.next();
                OexprVal val = new OexprVal();
                val.setValue( OmsObject.fixQuoteForSQL(rs.getString(1)) );
                valList.addElement(val);
                rs.close();
                return valList;
			} 
			// External orgs read om_x<type>_<orgid> keyed by xkey = member name; internal ones
			// om_<type>_<orgid> keyed by memid. Example: string attribute 12 of member 'bob' in
			// external org 9 reads SELECT attvalue FROM om_xchar_9 WHERE (attid = 12) AND (xkey =
			// 'bob').
			if ( extOrg )
            {
                fromStr = "om_x";
            } 
            else {
                fromStr = "om_";
            }

            switch ( attrType )
            {
                case OMS_INT:
                    fromStr += "int_";
                    fromStr += orgid;
                    c = 'i';
                    break;
                case OMS_FLOAT:
                    fromStr += "float_";
                    fromStr += orgid;
                    c = 'f';
                    break;
                case OMS_STRING:
                    fromStr += "char_";
                    fromStr += orgid;
                    c = 'c';
                    break;
                case OMS_DATE:
                    fromStr += "date_";
                    fromStr += orgid;
                    c = 'd';
                    break;
                default: throw new OmsException("Error in constructing SQL statement - Oexpr.");
            }

            sqlText = "SELECT attvalue FROM "+fromStr +" WHERE (attid = "+attrId+")";
            if ( extOrg ) {
                sqlText += " AND (xkey = '"+ memname +"')";
            } else {
                sqlText +=" AND (memid = "+memid+")";
            }

            OmsDbOthers.debug(5, "dbGetattvalue: " + sqlText);
			rs = stmt.executeQuery(sqlText);

			while ( rs.next() ) {
				OexprVal val = new OexprVal();
				switch ( attrType)
				{
					case OMS_INT:
						val.setValue( new Integer(rs.getInt(1)));
						break;
					case OMS_FLOAT:
						val.setValue( new Double(rs.getDouble(1)));
						break;
					case OMS_STRING:
						String tmpStr = new String();
						tmpStr = rs.getString(1);
        				tmpStr = OmsObject.fixQuoteForSQL(tmpStr);
						val.setValue( tmpStr );
						break;
					case OMS_DATE:
						val.setValue( rs.getDate(1) );
						break;
					default: throw new OmsException("Error in constructing SQL statement - Oexpr.");
				}
				valList.addElement(val);
			}
			if ( valList.size() == 0 ) {
				
                OexprVal val = new OexprVal();
				switch ( attrType)
				{
					case OMS_INT:
						val.setValue( new Integer(-99999));
						break;
					case OMS_FLOAT:
						val.setValue( new Double(-99999.0));
						break;
					case OMS_STRING:
						val.setValue( "?????");
						break;
					case OMS_DATE:
						val.setValue( (Date)null );
						break;
				}
				valList.addElement(val);
			}
			rs.close();
		}catch ( OmsException ex ){
			throw ex;
		} catch ( SQLException ex ){
			// Same error-number mapping as the lookup above.
			StringTokenizer token = new StringTokenizer( ex.getMessage(), " -:");
			String errType = token.nextToken();
			if (errType.compareTo( OMS_SERVER_ERR) == 0){
				Integer errNum = new Integer( token.nextToken() );
				if (errNum.intValue() == OMS_TABLE_NOT_EXIST_ERR)
				throw new OmsException( "Oexpr: Member does not exist." );
				else throw new OmsException( ex.getMessage() );
			}
			throw new OmsException( ex.getMessage() );

        }catch ( NumberFormatException ex ){
            throw new OmsException( "Invalid attribute value." );
		}catch ( Exception ex ){
			throw new OmsException( ex.getMessage());
        }
		return valList;
	}

	/**
	 * Resolves a context constant in two queries, first its id and type by name, then the value
	 * column for that type; unknown names, unsupported types and a missing value all throw.
	 * setExpr uses the id and type for a '$$' left side and only the value for a '$$' right side.
	 */
	protected void dbGetCxtInfo( String cxtname, int[] cxtid, int[] cxttype,
						OexprVal cxtVal, Statement stmt )
		throws OmsException
	{
        ResultSet rs;
		String sqlText = new String();
		try {
			sqlText = "SELECT DISTINCT cxtid, cxttype FROM om_context WHERE cxtname = '";
			sqlText += cxtname;
			sqlText +="'";
			rs = stmt.executeQuery( sqlText );
			if ( rs.next() ){
				cxtid[0] = rs.getInt(1);
				cxttype[0] = rs.getInt(2);
			} else {
				throw new OmsException( "Attribute name not found: "+cxtname );
			}
			rs.close();

			switch ( cxttype[0] ) {
				case OMS_INT:
					sqlText = "SELECT DISTINCT intval FROM om_context WHERE cxtid = "+cxtid[0];
					break;
				case OMS_FLOAT:
					sqlText = "SELECT DISTINCT floatval FROM om_context WHERE cxtid = "+cxtid[0];
					break;
				case OMS_STRING:
					sqlText = "SELECT DISTINCT stringval FROM om_context WHERE cxtid = "+cxtid[0];
					break;
				case OMS_DATE:
					sqlText = "SELECT DISTINCT dateVal FROM om_context WHERE cxtid = "+cxtid[0];
					break;
				default:
					throw new OmsException("Not valid context type.");
			}

			rs = stmt.executeQuery( sqlText );
			// Only the first value row is used.
			if ( !rs.next() )
				throw new OmsException( "Context value not found." );

			switch ( cxttype[0] ) {
				case OMS_INT:
					cxtVal.setValue( new Integer(rs.getInt(1)) );
					break;
				case OMS_FLOAT:
					cxtVal.setValue( new Double(rs.getDouble(1)) );
					break;
				case OMS_STRING:
					String tmpStr = new String();
					tmpStr = rs.getString(1);
					tmpStr = OmsObject.fixQuoteForSQL(tmpStr);
					cxtVal.setValue( tmpStr );
					break;
				case OMS_DATE:
					cxtVal.setValue( rs.getDate(1) );
					break;
				default: 
					throw new OmsException("Not valid context type.");
			}
		}
		catch ( SQLException ex ) {
			throw new OmsException( ex.getMessage() );
		}
	}

	/**
	* Convert the current simple expression into a string appropriate for LDAP.
	*/
	public String constructSimpleLdapExpr( int orgid, Statement stmt )
		throws OmsException
	{
		// Builds an LDAP filter with one term per value, wrapped in '|(...)' when there are
		// several; inequality uses '=' inside a negation. Example: account name, '<>', value 'bob'
		// gives (!(cn=bob)). Each value is rendered by OexprVal.getStringValue for the parsed
		// type.
		StringBuffer result = new StringBuffer(128);
		boolean bNot = false;

		String op = "";
		switch( getRelOp() )
		{
			case Oexpr.ROP_EQUAL :
				op+="=";
				break;
			case Oexpr.ROP_NOT_EQUAL :
				op+="=";
				bNot = true;
				break;
			case Oexpr.ROP_GT_THAN :
				op+=">";
				break;
			case Oexpr.ROP_LS_THAN :
				op+="<";
				break;
			case Oexpr.ROP_GT_EQUAL :
				op+=">=";
				break;
			case Oexpr.ROP_LS_EQUAL :
				op+="<=";
				break;
			case Oexpr.ROP_LIKE :			
				op+="~=";
				break;
			// ROP_NOOP or an unknown code leaves the operator text empty.
			case Oexpr.ROP_NOOP:
			default:
				break;
		}

		result.append('(');
		Vector valList = getValList();
		int numOfValue = valList.size();
		if (numOfValue > 1)
			result.append("|(");
		for ( int i = 0; i < numOfValue ; i++ )
		{
			// Each pass replaces m_attrName with the LDAP name, so afterwards getAttrName returns
			// that name and a second call on the same object no longer recognises om_acctname.
			OexprVal val = (OexprVal)valList.elementAt(i);
			// For LDAP, acctname means cn
			if ( getAttrName().equalsIgnoreCase(Oexpr.OMS_NAME_ACCTNAME) )
				m_attrName = Oexpr.OMS_LDAP_CN;
			else
				m_attrName = getExternName( m_attrId, orgid, stmt );
			int start = result.length() - 1;	// the '(' that opens this value's term
			result.append( m_attrName );	// attribute name
			result.append( op );	// relational operator
			result.append( val.getStringValue( getType() ) );
			if ( bNot )
			{
				// The negation opens just before this term's '(' recorded in start, and the extra
				// ')' closes it.
				result.insert(start,"(!");
				result.append(")");
			}
			result.append(')');
			if ( (numOfValue > 1) && (i < numOfValue - 1))
				result.append('(');
		}

		if ( numOfValue > 1 )
			result.append( ')' );
		OmsDbOthers.debug( 5, "Oexpr[constructSimpleLdapExpr]: "+result.toString());
		return result.toString();
	}

	// attid -> ldapid
	private String getExternName( int attid, int orgid, Statement stmt ) throws OmsException
	{
		// Maps an attribute id to its externname for orgid through om_orgattrib and throws when no
		// row exists.
		try {
		String sqlText = "SELECT externname FROM om_orgattrib "+
						" WHERE attid = "+ attid +
						" AND orgid = "+ orgid ;
		ResultSet rs = stmt.executeQuery(sqlText);
		if ( rs.next() )
			return ( rs.getString(1) );
		else
			throw new OmsException("Oexpr: externname not found for "+"["+orgid+","+m_attrId+"]");
		}
		catch( SQLException e )
		{
			throw new OmsException(e.getMessage());
		}
	}

	/**
	* Get Multiple attribute value - one to many.
	* @param attrId	The attribute id
	* @param attrType The attribute type
	* @param memid	The member id
	* @param memname The member name
	* @param orgid	The id of the org/group (not the member)
	* @retval		The value of the attribute changes to '?????' if there is no recordd for the
	*				specified attribute in the database.
	* @param stmt	The DB Statement
	* @return		The attribute value in a Vector of OexprVal objects (one per
	*				multi-valued attribute.
	*/
	protected Vector dbGetExtAttrValue( int attrId, int attrType, int memid, String memname,
									int orgid, int[] retval, Statement stmt, OmsLdap ldapObj,
									Statement relstmt, OmsRelMap relMap )
		throws OmsException
	{

		// Fetches values of an attribute for an org described by an OmsRelMap, running metadata
		// queries on stmt and the value query on relstmt.
		String sqlText = null;
		String extSqlText = null;
		Vector valList = new Vector();

		try {
			sqlText = "SELECT orgname FROM om_orgname WHERE orgid = "+orgid;
			// The org name is needed because relMap entries are looked up by name, not id.
			ResultSet rs = stmt.executeQuery(sqlText);
			rs.next();

			String orgname = rs.getString(1);
			rs.close();

			// attrId -> tname & colname
			sqlText = "SELECT a.externname, a.externcolname FROM om_orgattrib a, om_attribdef b "+
						"WHERE a.attid = b.attid "+
						" AND orgid = " + orgid +
						" AND a.attid = "+ attrId;

			// The attribute's external table and column come from om_orgattrib; with no row the
			// method falls through to the single placeholder value.
			rs = stmt.executeQuery(sqlText);
			if ( rs.next() )
			{
				String table = rs.getString(1);
				String column = rs.getString(2);

				// check for acctid & acctname
				if ( attrId == OMS_ATTR_ACCTID )
				{
					OexprVal val = new OexprVal();
					val.setValue( new Integer(memid) );
					valList.addElement(val);
					return valList;
				}
				else if ( attrId == OMS_ATTR_ACCTNAME )
				{
					// The account-name query selects the name column where it equals memname,
					// returning memname once per matching row.
					extSqlText = "SELECT "+column+" FROM "+table+" WHERE "
								+column+" = '"+memname+"'";				
				}
				else				// regular attributes
				{
					OmsOrgRel orgRel = relMap.getListByName( orgname );					
					String keyTable = orgRel.getPrimaryKeyTable();
					String keyColumn = orgRel.getPrimaryKeyColumn();

					// Attributes in the primary key table are filtered by keyColumn = memname
					// directly; others use the FROM/WHERE text from orgRel.getForeignKey followed
					// by the key condition and read the column through alias 'a'. Example: table
					// emp, column dept, key column empno, member '7' gives SELECT DISTINCT(dept)
					// FROM emp WHERE empno = '7'.
					if ( keyTable.equals(table ))
					{
						// table has primary key
						extSqlText = "FROM "+table+" WHERE "+
								keyColumn+" = '"+memname+"'";	
					}
					else {		// need to do foreign key
						extSqlText = orgRel.getForeignKey( table );
						extSqlText += keyColumn+" = '"+memname+"'";	
						column = "a."+column;	// convert to alias
					}
					extSqlText = "SELECT DISTINCT("+column+") "+extSqlText;
				}
				OmsDbOthers.debug( 5, "Oexpr: extSqlText = "+extSqlText);
				// The value query runs on relstmt rather than stmt.
				ResultSet extRs = relstmt.executeQuery(extSqlText);

				while ( extRs.next() )
				{
					OexprVal val = new OexprVal();
					switch ( attrType)
					{
						case OMS_INT:
							val.setValue( new Integer(extRs.getInt(1)));
							break;
						case OMS_FLOAT:
							val.setValue( new Double(extRs.getDouble(1)));
							break;
						case OMS_STRING:
							String tmpStr = new String();
							tmpStr = extRs.getString(1);
							tmpStr = OmsObject.fixQuoteForSQL(tmpStr);
							val.setValue( tmpStr );
							break;
						case OMS_DATE:
							val.setValue( extRs.getDate(1) );
							break;
						default: throw new OmsException("Error in constructing SQL statement - Oexpr.");
					}
					valList.addElement(val);
				}
				extRs.close();
			}

			// A missing metadata row and an empty result both end here with one placeholder value.
			if ( valList.size() == 0 ) {
				
                OexprVal val = new OexprVal();
				switch ( attrType)
				{
					case OMS_INT:
						val.setValue( new Integer(-99999));
						break;
					case OMS_FLOAT:
						val.setValue( new Double(-99999.0));
						break;
					case OMS_STRING:
						val.setValue( "?????");
						break;
					case OMS_DATE:
						val.setValue( (Date)null );
						break;
				}
				valList.addElement(val);
			}
			rs.close();
		}catch ( OmsException ex ){
			throw ex;
		} catch ( SQLException ex ){
			// Same error-number mapping as the other value lookups.
			StringTokenizer token = new StringTokenizer( ex.getMessage(), " -:");
			String errType = token.nextToken();
			if (errType.compareTo( OMS_SERVER_ERR) == 0){
				Integer errNum = new Integer( token.nextToken() );
				if (errNum.intValue() == OMS_TABLE_NOT_EXIST_ERR)
				throw new OmsException( "Oexpr: Member does not exist." );
				else throw new OmsException( ex.getMessage() );
			}
			throw new OmsException( ex.getMessage() );

		}catch ( NumberFormatException ex ){
			throw new OmsException( "Invalid attribute value." );
		}catch ( Exception ex ){
			throw new OmsException( ex.getMessage());
		}
		return valList;
	}

	/**
	* Get Multiple attribute value - one to many.
	* @param attrId	The attribute id
	* @param attrType The attribute type
	* @param memid	The member id
	* @param memname The member name
	* @param orgid	The id of the org/group (not the member)
	* @param stmt	The DB Statement
	* @return		The attribute value in a Vector of OexprVal objects (one per
	*				multi-valued attribute.
	*/
	protected Vector dbGetExtAttrValue( int attrId, int attrType, int memid, String memname,
									int orgid, int[] retval, Statement stmt )
	throws OmsException
	{
		// Reads an attribute of a member whose data lives in an external relational source:
		// om_extorg for external orgs, or om_extatt otherwise, gives the source, table, key
		// columns and key types, and the value query runs on a pooled connection for that source.
		// Unlike the other lookups, an attribute with no value throws instead of yielding a
		// placeholder.
		OmsPoolManager pMgr = null;
		Connection extConn	= null;
		Statement extStmt	= null;
		ResultSet extRs		= null;
		ResultSet rs		= null;
		String mainSrc		= null;
		String sqlText		= null;
		Vector valList		= new Vector();
		String main			= null;			// prefix used for attributes and not acctid/name
		String key			= null;			// key that is used to select the row
		boolean extOrg		= false;
		try {
			if (orgid == scopeOrg) {
				extOrg = isOrgExtern();
			}else {
				rs = stmt.executeQuery("SELECT orgtype "+
						"FROM om_orgname WHERE orgid="+orgid);
				rs.next();
				int orgtype = rs.getInt(1);
				if ( (orgtype ==4) || (orgtype ==5) ) extOrg = true;
				else extOrg =false;
				rs.close();
			}

			// acctid throws for an external org; otherwise the value carries the member's stored
			// key from om_id2key and its key type, or '???????' with a type code for a single
			// string key when no mapping exists, so this branch returns one element.
			if ( attrId == OMS_ATTR_ACCTID ) // this is acctid
            {
                if (extOrg) throw new OmsDbException("$acctid is not allowed for an external member.");
                	sqlText = "SELECT a.mkey,b.mkeytype FROM om_id2key a, om_extatt b " +
						"WHERE a.memid="+memid+" AND "+
						"a.orgid=b.orgid AND a.orgid="+orgid;

				rs = stmt.executeQuery(sqlText);
				OexprVal val = new OexprVal();
				if ( rs.next() )
				{
					val.setValue( rs.getString(1) );
					val.setValue( new Integer(rs.getInt(2)));
				}
				else
				{
					val.setValue("???????");
					ArrayList t = new ArrayList();
					t.add( new Integer(OMS_STRING) );
					val.setValue( new Integer(RelationalDB.encodeMultiType( t )));
				}
                valList.addElement(val);
				return valList;
            }
			
			if (attrId == OMS_ATTR_ACCTNAME ) // this is acctname
			{
				OexprVal val = new OexprVal();
				// For an external org the member name is the key itself, paired with the org's key
				// type; otherwise the key and type are found through the member name with a
				// prepared statement.
				if (extOrg) {
					sqlText = "SELECT mkeytype FROM om_extorg where orgid="+orgid;
					rs = stmt.executeQuery(sqlText);
					if (!rs.next())
						throw new OmsException("Could not obtain key type for external organization "+orgid );
					val.setValue(new Integer(rs.getInt(1)));
					val.setValue(memname);
				}
				else {
					sqlText ="SELECT a.mkey,c.mkeytype FROM om_id2key a, om_orgmember b, om_extatt c "+
					"WHERE b.memname=? AND a.memid=b.memid AND a.orgid=c.orgid";
					PreparedStatement pStmt = stmt.getConnection().prepareStatement(sqlText);
					pStmt.setString(1, memname);
					rs = pStmt.executeQuery();
					if ( rs.next() )
					{
						val.setValue( rs.getString(1));
						val.setValue( new Integer(rs.getInt(2)));
					}
					else
					{
						val.setValue("???????");
						ArrayList t = new ArrayList();
						t.add( new Integer(OMS_STRING) );
						val.setValue( new Integer(RelationalDB.encodeMultiType( t )));
					}
					pStmt.close();
				}
				valList.addElement(val);
				return valList;
			}
			//Get $owner/attributes,
			
			if (extOrg) {
				main = "om_extorg";
				sqlText ="SELECT mdatasrc,mtable,mkeycol,mkeytype FROM " + main + 
							" WHERE orgid="+orgid;
				key = memname;
			}else{
				main = "om_extatt";
				sqlText ="SELECT datasrc,attmtable,attmkeycol,mkeytype FROM " + main + 
							" WHERE orgid="+orgid;
				rs = stmt.executeQuery("SELECT mkey FROM om_id2key WHERE memid=" +
								memid);
				if ( rs.next() )
				{
					key = rs.getString(1);
				}
			}

            String mainTable;
			String mainColumn;
			String attTable;
			String attColumn;
			int colType;
            if ( key != null )
            {
                rs = stmt.executeQuery(sqlText);

                // Precondition: the org has a metadata row; without one the following getString
                // throws a SQLException.
                rs.next();
                mainSrc = rs.getString(1);
                mainTable = rs.getString(2);
                mainColumn = rs.getString(3);
                colType = rs.getInt(4);
                rs.close();

                sqlText = "SELECT a.datasrc,a.tabname,a.colname FROM om_extdef a, om_orgattrib b "+
                        "WHERE b.attid="+attrId+" "+
                        "AND b.orgid="+orgid+" "+
                        "AND a.externname=b.externname";

                // The attribute's own table and column come from om_extdef; a missing definition
                // throws.
                rs = stmt.executeQuery(sqlText);
                if ( !rs.next() )
                    throw new OmsDbException("External table information missing for orgid "+orgid+".");
                rs.getString(1);
                attTable = rs.getString(2);
                attColumn = rs.getString(3);

                // get the key information
                List keyColumns = RelationalDB.decodeMultiKey( mainColumn );
                // Composite keys are stored encoded; the decoded lists are parallel, so the i-th
                // column, value and type belong together and must have matching lengths.
                List keyValues = RelationalDB.decodeMultiKey( key );
                List keyTypes	= RelationalDB.decodeMultiType ( colType );

                // When the attribute column sits in the main table, the row is selected by the key
                // columns directly, quoting every value except OMS_INT ones. Example: key columns
                // dept and id, types string and int, values A and 5 give SELECT col FROM t WHERE
                // dept='A' AND id=5.
                if ( mainTable.equals(attTable ) )
                {
                    sqlText = "SELECT "+attColumn+" FROM "+mainTable+" WHERE ";
                    for ( int i = 0; i < keyColumns.size(); i++ ) {
                        String col	= (String)keyColumns.get(i);
                        String val	= (String)keyValues.get(i);
                        int type	= ((Integer)keyTypes.get(i)).intValue();
                        sqlText = sqlText+( i > 0 ? " AND " : "")+col+"=";
                        if ( type == OMS_INT )
                            sqlText += val;
                        else
                            sqlText += "'"+val+"'";
                    }
                }
                else {		// need to do foreign key
                    // Otherwise the join path comes from om_exttablink rows for the attribute's
                    // table in seq order; each row adds its first table under the current alias to
                    // FROM and a condition pairing that alias's colA with the next alias's colB to
                    // WHERE, aliases advance a, b, c, and the key conditions apply to alias a.
                    sqlText = "SELECT taba,cola,tabb,colb FROM om_exttablink WHERE orgid="+orgid+
                                " AND attribtable='"+attTable+"' ORDER BY attribtable,seq";
                    rs = stmt.executeQuery(sqlText);

                    StringBuffer fromSql = new StringBuffer(100);
                    StringBuffer whereSql = new StringBuffer(100);
                    fromSql.append("SELECT DISTINCT(")
                            .append(attColumn)
                            .append(") FROM ");
                    whereSql.append(" WHERE ");
                    char alias = 'a';
                    char nextAlias = 'b';

                    String tabA =  null;
                    String colA = null;
                    String colB = null;
                    while ( rs.next() )
                    {
                        tabA =  rs.getString(1);
                        colA = rs.getString(2);
                        rs.getString(3);
                        colB = rs.getString(4);
                        fromSql.append( tabA )
                                .append( " " )
                                .append( alias )
                                .append( "," );
                        whereSql.append( alias )
                                .append( "." )
                                .append( colA )
                                .append( "=" )
                                .append( nextAlias )
                                .append( "." )
                                .append( colB )
                                .append( " AND " );
                        alias = nextAlias;
                        nextAlias++;
                    }

                    // Turns the comma after the last table into a space before the WHERE text is
                    // appended.
                    fromSql.setCharAt( fromSql.length()-1, ' ' );
                    for ( int i = 0; i < keyColumns.size(); i++ ) 
                    {
                        String col = (String)keyColumns.get(i);
                        String val = (String)keyValues.get(i);

                        int type	= ((Integer)keyTypes.get(i)).intValue();

                        whereSql.append(i > 0 ? " AND " : "" )
                                .append("a.")
                                .append(col)
                                .append("=");
                        if ( type == OMS_INT ) whereSql.append( val );
                        else whereSql.append("'")
                                    .append(val)
                                    .append("'");
                    }
                    sqlText = fromSql.toString()+whereSql.toString();
                }

                // The pooled connection is taken only after the SQL is built; from here every exit
                // returns it, either at the end of the success path or in the catch blocks, which
                // check extConn.
                pMgr = OmsPoolManager.getInstance( );
                extConn	= pMgr.getConnection(mainSrc);
                extStmt	= extConn.createStatement();
            }
            else throw new OmsException("$owner attribute ["+attrId+"] is NULL.");	// no key, so no row
            extRs	= extStmt.executeQuery(sqlText);

			OmsDbOthers.debug( 5, "Oexpr: external SqlText = "+sqlText );
			// Null string and date values are skipped; if no usable value remains, the method
			// throws.
			while ( extRs.next() )
			{
                OexprVal val = new OexprVal();
				switch ( attrType)
				{
					case OMS_INT:
						val.setValue( new Integer(extRs.getInt(1)));
						if ( val.getInteger() == null )
							continue;
						break;
					case OMS_FLOAT:
						val.setValue( new Double(extRs.getDouble(1)));
						if ( val.getFloat() == null )
                                continue;
                            break;
                    case OMS_STRING:
                        String tmpStr = new String();
                        tmpStr = extRs.getString(1);
                        if ( tmpStr == null ) continue;
                        tmpStr = OmsObject.fixQuoteForSQL(tmpStr);
                        val.setValue( tmpStr );
                        break;
                    case OMS_DATE:
                        Timestamp ts = extRs.getTimestamp(1);   
                        if (ts != null){
                            val.setValue( new Date(ts.getTime()));
                        }else{
                            continue;   
                        }
                        break;
                    default: throw new OmsException("Error in constructing SQL statement - Oexpr.");
				}
				valList.addElement(val);
				}
				extRs.close();
			if ( valList.size() == 0 ) {
                throw new OmsException("$owner attribute ["+attrId+"] is NULL.");
			}
			extStmt.close();
			pMgr.freeConnection( mainSrc, extConn );
			extConn = null;
	
		} catch (OmsException ex){
		// Each handler returns the pooled connection when one was taken, ignoring close errors,
		// then rethrows or maps the error like the other lookups.
		try{
			if (extConn != null){
				extStmt.close(); 
				pMgr.freeConnection( mainSrc, extConn );
			}
		}catch(SQLException extEx ){}
		throw ex;
		}catch ( SQLException ex ){
			try{
			if (extConn != null){
				extStmt.close(); 
				pMgr.freeConnection( mainSrc, extConn );
			}
			}catch(SQLException extEx ){}
			StringTokenizer token = new StringTokenizer( ex.getMessage(), " -:");
			String errType = token.nextToken();
			if (errType.compareTo( OMS_SERVER_ERR) == 0){
				Integer errNum = new Integer( token.nextToken() );
				if (errNum.intValue() == OMS_TABLE_NOT_EXIST_ERR)
					throw new OmsException( "Oexpr: Member does not exist." );
				else throw new OmsException( ex.getMessage() );
			}
			throw new OmsException( ex.getMessage() );
		}catch ( NumberFormatException ex ){
			try{
			if (extConn != null){
				extStmt.close(); 
				pMgr.freeConnection( mainSrc, extConn );
			}
			}catch(SQLException extEx ){}
            throw new OmsException( "Invalid attribute value." );
		}catch ( Exception ex ){
			try{
			if (extConn != null){
				extStmt.close(); 
				pMgr.freeConnection( mainSrc, extConn );
			}
			}catch(SQLException extEx ){}
			throw new OmsException( ex.getMessage());
		}
		return valList;
	}

}
