/*
 * Stores, reads, updates and deletes named context values in the om_context table. Each row holds
 * an id, a name, a type code and three value columns, and the type code decides which of intval,
 * floatval or stringval carries the value. All methods share one connection with autocommit off
 * and one Statement. Each method closes and recreates that Statement after use, and each write is
 * committed or rolled back through OmsDbOthers. close turns autocommit back on so the connection
 * can be returned through OmsDbConn.disconnect.
 */
package oct.omm.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsObList;

public class OmsDbCxt 
{
  /**
   * These type codes go into the cxttype column. On insert, the value column matching the code is
   * filled and the other two are set to null.
   */
  public static final int OMS_INT = 1;
  public static final int OMS_FLOAT = 2;
  public static final int OMS_STRING = 3;
  
	public Connection m_con;
  public Statement m_stmt;
  
  /**
   * Uses the connection already borrowed by dbConn, so dbConn.connect must have run. With
   * autocommit off, each write method ends its own transaction.
   */
  public OmsDbCxt(OmsDbConn dbConn)
	{
      try
      {
        // Get a database connection from the connection manager
        m_con = dbConn.getConn();
        m_con.setAutoCommit(false);
        m_stmt = m_con.createStatement();
      }
      catch(SQLException e)
      {
      }      
	}
  
  // Escapes single quotes for use inside a SQL string literal
  private static String sqlQuote(String value)
  {
    // For example, O'Brien becomes O''Brien, which stays one literal inside the surrounding
    // quotes. A null value is returned as null.
    return value == null ? null : value.replace("'", "''");
  }
  		
  /**
   * Only the first element of cxtValList is read. The new id comes from OmsDbOthers.getNextId with
   * OMS_DB_CXT_ID and is returned after the commit.
   */
  public int create(String cxtname, 
                          int cxttype,
                          OmsObList cxtValList)
              throws OmsDbException
  {
    String        sqlText = new String();
    String        stringval = new String();
		OmsAttribVal  cxtVal = new OmsAttribVal();
    cxtVal = (OmsAttribVal)cxtValList.elementAt(0);
    
    try
    {
      //Get id for the context
      int cxtid = OmsDbOthers.getNextId(OmsDbOthers.OMS_DB_CXT_ID,m_con);
      
      switch(cxttype)
      {
        case OMS_INT:
          int intval = cxtVal.getInt();
          // Example: id 7, name rate, type 1 and value 5 give INSERT INTO om_context
          // VALUES(7,'rate',1,5,null,null), with columns in the order id, name, type, intval,
          // floatval, stringval.
          sqlText =
          "INSERT INTO om_context VALUES(" +
          cxtid + ",'" +
          sqlQuote(cxtname) + "'," +
          cxttype + "," +
          intval + ",null,null" + ")";
        break;
        
        case OMS_FLOAT:
          double floatval = cxtVal.getFloat();
          sqlText =
          "INSERT INTO om_context VALUES(" +
          cxtid + ",'" +
          sqlQuote(cxtname) + "'," +
          cxttype + ",null," +
          floatval + ",null" + ")";
        break;
      
        case OMS_STRING:
          stringval = cxtVal.getString();
          sqlText =
          "INSERT INTO om_context VALUES(" +
          cxtid + ",'" +
          sqlQuote(cxtname) + "'," +
          cxttype + ",null,null,'" + sqlQuote(stringval) + "')";
        break;
      }
      
      m_stmt.executeUpdate(sqlText);
      // Replacing the Statement keeps m_stmt open and ready for the next call on this object.
      m_stmt.close();
      m_stmt = m_con.createStatement();
      OmsDbOthers.commit(m_con);
      
      return cxtid;
      
    }
    catch (SQLException ex)
    {
      try
      {
        // If the rollback or the new Statement fails, that error is thrown in place of the
        // original one.
        OmsDbOthers.rollback(m_con);
        m_stmt.close();
        m_stmt = m_con.createStatement();
      }
      
      catch (SQLException exx)
      {
        throw new OmsDbException(exx.getMessage());
      }
      throw new OmsDbException(ex.getMessage());
    }
  }
  
  /**
   * Results come back through out-parameters: the id goes in cxtid[0], the type in cxttype[0], and
   * the values are appended to cxtValList. A first query finds the id and type by name, and a
   * second reads only the value column for that type.
   */
  public void getCxt(String cxtname,
                     int [] cxtid,
                     int [] cxttype,
                     OmsObList cxtValList)
                      throws OmsDbException
  {
     try
     {
      // Get the type and id
       String sqlText =
       "SELECT cxtid, cxttype FROM om_context WHERE " +
       "cxtname = '" + sqlQuote(cxtname) + "'";
       
       ResultSet rs = m_stmt.executeQuery(sqlText);

       // If several rows share the name, only the first row returned is used.
       if (rs.next())
       {
         cxtid[0] = rs.getInt(1);
         cxttype[0] = rs.getInt(2);
         // The first result set is closed before the same Statement runs the second query.
         rs.close();

         // Depending on value type
         // get the value
         switch(cxttype[0])
         {
           case OMS_INT:
                sqlText =
                "SELECT intval FROM om_context WHERE cxtid = " +
                cxtid[0];
           break;
           
           case OMS_FLOAT:
               sqlText =
                "SELECT floatval FROM om_context WHERE cxtid = " +
                cxtid[0];
           break;
           
           case OMS_STRING:
               sqlText =
                "SELECT stringval FROM om_context WHERE cxtid = " +
                cxtid[0];
           break;
         }

        ResultSet rs2 = m_stmt.executeQuery(sqlText);
        
        // The second query matches on id, so one item is appended for each row with that id.
        while (rs2.next())
        {
           OmsAttribVal item = new OmsAttribVal();
            switch(cxttype[0])
            {
              case OMS_INT:
                 item.setValue(rs2.getInt(1));
              break;
              
              case OMS_FLOAT:
                 item.setValue(rs2.getDouble(1));
              break;
            
              case OMS_STRING:
                 item.setValue(rs2.getString(1));
              break;
            }
            cxtValList.addElement(item);
         }
         rs2.close();
        m_stmt.close();
        m_stmt = m_con.createStatement();
        return;
      }
      else
      {
        // The Statement is reset before throwing, so the object stays usable after a name is not
        // found.
        m_stmt.close();
      
        m_stmt = m_con.createStatement();
        throw new OmsDbException("Context definition not found in database.");
      }
    } //try block
    catch (SQLException ex)
    {
        try
        {
          m_stmt.close();
          m_stmt = m_con.createStatement();
        }
        
        catch (SQLException exx)
        {
          throw new OmsDbException(exx.getMessage());
        }
        throw new OmsDbException(ex.getMessage());
    }
  }
  
  /**
   * An id with no row deletes nothing and still commits without error.
   */
  public void delete(int cxtid)
					   throws OmsDbException
  {
    try
    {
       String sqlText =
       "DELETE FROM om_context where cxtid = " + cxtid;
      m_stmt.executeUpdate(sqlText);
      m_stmt.close();
      m_stmt = m_con.createStatement();
      OmsDbOthers.commit(m_con);
      return;
    }
    catch (SQLException ex)
    {
        try
        {
          OmsDbOthers.rollback(m_con);
          m_stmt.close();
          m_stmt = m_con.createStatement();
        }
        
        catch (SQLException exx)
        {
          throw new OmsDbException(exx.getMessage());
        }
        throw new OmsDbException(ex.getMessage());
    }
  }
  
  /**
   * Only the column for cxttype is set. cxttype should equal the stored type, because getCxt reads
   * the column chosen by the stored type.
   */
  public void updateValue(int cxtid,
                          int cxttype,
                          OmsObList cxtValList)
  throws OmsDbException
  {
    String        sqlText = new String();

    try
    {
      // Only the first element of cxtValList is used, as in create.
      OmsAttribVal  cxtVal = (OmsAttribVal)cxtValList.elementAt(0);

      switch (cxttype)
      {
        case OMS_INT:
          int intval = cxtVal.getInt();
          sqlText =
          "UPDATE om_context set intval = " +
          intval +
          " where cxtid = " + cxtid;
        break;
        
        case OMS_FLOAT:
          double floatval = cxtVal.getFloat();
          sqlText = 
          "UPDATE om_context set floatval = " + floatval +
          " where cxtid = " + cxtid;
        break;
        
        case OMS_STRING:
          String stringval = cxtVal.getString();
          sqlText = 
          "UPDATE om_context set stringval = '" + sqlQuote(stringval) + "'" +
          " where cxtid = " + cxtid;
        break;
      }
      
      m_stmt.executeUpdate(sqlText);
      m_stmt.close();
      m_stmt = m_con.createStatement();
      OmsDbOthers.commit(m_con);
      return;
    }
    catch (SQLException ex)
    {
        try
        {
          OmsDbOthers.rollback(m_con);
          m_stmt.close();
          m_stmt = m_con.createStatement();
        }
        
        catch (SQLException exx)
        {
          throw new OmsDbException(exx.getMessage());
        }
        throw new OmsDbException(ex.getMessage());
    }
  }
  
  /**
   * Restores autocommit before the connection goes back to the pool. SQL errors raised while doing
   * so are ignored.
   */
  public void close()
	{
      try
      {
        if (m_stmt != null)
          m_stmt.close();
        m_con.setAutoCommit(true);
      }
      
      catch(SQLException e)
      {
        
      }            
	}
}
