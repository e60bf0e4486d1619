package oct.omm.db.dbrel;

import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import oct.omm.common.OmsException;
import oct.omm.db.OmsLdap;
import oct.omm.db.OmsRelMap;

public class OorVector extends Vector {
    public static final char OR_DELIMITER = '|';

    // The following class handles the filter expression in format:
    //      and_expr || and_expr ....
    // For example:
    //      Name='ABC' && Budget > 10 || Num > 10
    
    public OorVector()
    {
    }

    //
    //  This method stores AND Expressions (separated by '||') in a member Vector.
    //

    public int parseOrExpr(String sExpr, int member_id, String member_name, 
			   int org_id, int type, int owner_id, String owner_name, 
			   int owner_orgId, Statement relStmt, OmsLdap ldapObj, 
			   Statement relStmt2, OmsRelMap rm) throws OmsException {

	//
	//  Delegate this method to the one which takes into consideration of
	//  dynamic attributes in the expressions by passing null.
	//
	return parseOrExpr(sExpr, member_id, member_name, org_id, type,
			   owner_id, owner_name, owner_orgId, relStmt, ldapObj, 
			   relStmt2, rm, null);
    }

    public int parseOrExpr(String sExpr, int member_id, String member_name, 
			   int org_id, int type, int owner_id, String owner_name, 
			   int owner_orgId, Statement relStmt, OmsLdap ldapObj, 
			   Statement relStmt2, OmsRelMap rm, List dynamicVals) throws OmsException {

	// Each '|' ends a term, and the scan then steps two characters, so the delimiter is taken to
	// be "||". Example: "ab||cd" gives "ab" (0..2), then "cd" (4..6). An empty string adds nothing
	// and returns 0.
	int strlen = sExpr.length();
	int begIndex = 0;
	int endIndex = 0;
	int i = 0;
	int retval = 0;

	try {
	    while (i < strlen) {
              if (sExpr.charAt(i) != OR_DELIMITER && i != (strlen - 1)) {
                  endIndex++;
                  // Pushing the end past the last index keeps the final character in the last
                  // term.
                  if (endIndex == (strlen - 1))
                      endIndex++;
                  i++;
                  continue;
              }
	      if (i == (strlen - 1) && endIndex == i)	// a last term of one character
		  endIndex++;
	      String andExpr = new String(sExpr.substring(begIndex, endIndex));
	      OandVector andVector = new OandVector();
	      retval = andVector.parseAndExpr(andExpr, member_id, member_name, 
					      org_id, type, owner_id, owner_name, 
					      owner_orgId, relStmt, ldapObj, 
					      relStmt2, rm, dynamicVals);
	      // A positive result stops parsing at once. Terms already added stay in this vector.
	      if (retval > 0) {
		  return retval;
	      }
	      super.addElement(andVector);
	      begIndex = endIndex + 2;
	      endIndex = endIndex + 2;
	      i = i+2;
	  }
	} catch (OmsException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new OmsException(ex.getMessage());
	}
	return retval;
    }

};
