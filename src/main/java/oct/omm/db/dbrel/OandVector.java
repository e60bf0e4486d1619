package oct.omm.db.dbrel;

import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import oct.omm.common.OmsException;
import oct.omm.db.OmsDbOthers;
import oct.omm.db.OmsLdap;
import oct.omm.db.OmsRelMap;

public class OandVector extends Vector {
    public static final char AND_DELIMITER = '&';
    protected int m_numSimpleExpr;

    // The following class handles expression in format:
    //      simple_expr && simple_expr ... 
    // For example: 
    //      Name='ABC' && Budget > 10
    
    public OandVector()
    {
	m_numSimpleExpr = 0;
    }

    public int parseAndExpr(String exprStr, int member_id, String member_name, 
			    int org_id, int type, int owner_id, String owner_name, 
			    int owner_orgId, Statement relStmt, OmsLdap ldapObj, 
			    Statement relStmt2, OmsRelMap rm) throws OmsException {

	return parseAndExpr(exprStr, member_id, member_name, org_id, type,
			    owner_id, owner_name, owner_orgId, relStmt, ldapObj, 
			    relStmt2, rm, null);
    }

    //
    //  This method parses Simple Expressions separated by '&&' and stores each
    //  expression into a member Vector (OandVector).
    //

    public int parseAndExpr(String exprStr, int member_id, String member_name, 
			    int org_id, int type, int owner_id, String owner_name, 
			    int owner_orgId, Statement relStmt, OmsLdap ldapObj, 
			    Statement relStmt2, OmsRelMap rm, List dynamicVals) 
	throws OmsException
    {
	String sExpr = null;
	StringBuffer exprBuf = new StringBuffer();
	int retval = 0;

	OmsDbOthers.debug(5, 
			  new StringBuilder("OandVector[parseAndExpr 1]: ").append(exprStr).toString());
	try {
	    //
	    //  Sanity check
	    //
	    if (exprStr.length() == 0) {
		throw new OmsException("OandVector: no expression in buffer.");
	    }

	    //
	    //  Spaces outside quotes are dropped, except those seen after a
	    //  quote, which are kept when another character follows them.
	    //
	    boolean bOpenQuote = false;
	    boolean bNoQuoteAtAll = true;
	    int nGotSpace = 0;
	    m_numSimpleExpr = 1;
	    for (int i = 0; i < exprStr.length(); i++) {
		char c = exprStr.charAt(i);
		
		//
		//  Keep the value as is inside quotes
		//
		if (c == '\'') {
		    bOpenQuote = !bOpenQuote;
		    bNoQuoteAtAll = false;
		}
		// 
		// Drop '(' and ')' and reset the quote state
		//
		if (c == '(' || c == ')') {
		    nGotSpace = 0;
		    bOpenQuote = false;
		    bNoQuoteAtAll = true;
		    continue;
		}
		//
		//  Count number of simple expressions
		//
		if (c == AND_DELIMITER && exprStr.charAt(i+1) == AND_DELIMITER) {
		    m_numSimpleExpr++;
		    i++;
		    exprBuf.append("&&");
		    nGotSpace = 0;
		    continue;
		}
		//
		//  Count spaces outside quotes once a quote has been seen;
		//  other spaces are ignored.
		//
		if (c == ' ' && !bOpenQuote) {
		    if (!bNoQuoteAtAll) {
			nGotSpace++;
		    }
		    continue;
		}
		//
		//  Emit the counted spaces when another char follows them.
		//
		if (!bOpenQuote && nGotSpace > 0) {
		    bOpenQuote = true;
		    while (nGotSpace-- > 0) {
			exprBuf.append(' ');
		    }
		}
		exprBuf.append(c);
	    }

	    //
	    // Break the expr into simple_expr and store them inside the vector
	    //
	    sExpr = exprBuf.toString();
	    OmsDbOthers.debug(5, 
			      new StringBuilder("OandVector[parseAndExpr 2], sExpr: ").append(sExpr).toString());
	    int i = 0;
	    for (int j = 0; j < m_numSimpleExpr; j++) {
		StringBuffer simpleExpr = new StringBuffer();
		while (i < sExpr.length()) {
		    char c = sExpr.charAt(i);
		    if (c == AND_DELIMITER && sExpr.charAt(i+1) == AND_DELIMITER) {
			break;
		    }
		    simpleExpr.append(sExpr.charAt(i));
		    i++;
		}
		Oexpr expr = new Oexpr();
		retval = expr.setExpr(simpleExpr.toString(), 
				      member_id, member_name, org_id, type, 
				      owner_id, owner_name, owner_orgId, 
				      relStmt, ldapObj, relStmt2, rm, dynamicVals);
		if (retval > 0) {
		    return retval;
		}
		super.addElement(expr);
		i = i + 2;
	    }
	} catch (OmsException ex) {
	    throw ex;
	} catch (Exception ex ) {
	    throw new OmsException(ex.getMessage());
	}
	return retval;
    }

};
