/*
 * Borrows a JDBC connection from the OmsPoolManager singleton by pool name and keeps it together
 * with that pool's database type. connect must run first, since getConn, getDbType, getString and
 * disconnect all use the pool name and connection it stores. disconnect closes the helper objects
 * that were given the connection and then hands the connection back to the same pool.
 */
package oct.omm.db;

import java.sql.Connection;

import javax.sql.DataSource;

import oct.omm.common.OmsDbException;
import oct.omm.server.OmsPoolManager;

public class OmsDbConn 
{
  private String m_user;
  private String m_passwd;
  private String m_classDescp;
  private String m_urlHost;
  private int	    m_dbType;
  private String   m_poolName;
	private Connection m_con;

  private static String contextFactory = "com.sun.jndi.rmi.registry.RegistryContextFactory";
  private static DataSource m_ds = null;

  public OmsDbConn()
  {
        super();
  }

  public void connect(String poolName) throws OmsDbException
  {
    OmsPoolManager poolMgr;
    poolMgr = OmsPoolManager.getInstance();
    // The pool name is kept so that disconnect returns the connection to the pool it came from,
    // and so that getString reads that pool's settings.
    m_poolName = poolName;

    m_con = poolMgr.getConnection(poolName);
    m_dbType = poolMgr.getDbType(poolName);
  }
  
  /**
   * Any argument may be null and is then skipped. Every non-null helper is closed before the
   * connection is freed.
   */
  public void disconnect(OmsRelMem      relMem,
			 OmsDbCxt       dbCxt,
			 OmsDbDom       dbDom, 
			 OmsDbMem       dbMem,
			 OmsDbOrg       dbOrg,
			 OmsDbOthers   dbOther,
			 OmsDbSecurity dbSec,
			 OmsDbRel       dbRel) 
  {
    OmsPoolManager poolMgr;
    poolMgr = OmsPoolManager.getInstance();
    
    if (dbCxt != null)
	    dbCxt.close();
      
    if (dbDom != null)
      dbDom.close();
    
    if (dbMem != null)
      dbMem.close();
    
    if (dbOrg != null)
      dbOrg.close();

    if (dbOther != null)
      dbOther.close();
    
    if (dbSec != null)
      dbSec.close();
  
    if (dbRel != null)
      dbRel.close();
    
    if (relMem != null)
      relMem.close();
    
    // the statements are closed before another user can take the connection
    poolMgr.freeConnection(m_poolName, m_con);
    return;
  }
  
	public Connection getConn() 
  {
		return m_con;
	}

  public int getDbType()
  {
    return m_dbType;
  }

  public String getString(String key)
  {
    OmsPoolManager poolMgr;
    poolMgr = OmsPoolManager.getInstance();
    // Reads the value of key for the pool that connect last named.
    return poolMgr.getString(m_poolName,key);
  }
}
