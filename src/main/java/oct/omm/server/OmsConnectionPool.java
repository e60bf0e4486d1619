package oct.omm.server;

/** This class is a Thread safe pool for 
 * connections or data sources.
 * The constructor takes initConns, maxConns and
 * timeout parameters, or Connection Factory parameters, whose
 * semantics are explained below:
 * initConns is the number of connections opened when the pool is 
 * created.
 * maxConns is the max number of connections that can be allocated.
 * If the maxConns is 0, there is no limit. If maxConns is not 0,
 * when the number of connections created exceeds this number, 
 * any subsequent request will block, that is, wait on a free 
 * connection.
 * timeout is the number of seconds a request will wait before a 
 * connection becomes available. In the subsequent part
 * in the document, "timeout or m_timeOut" have 
 * the same meaning. 
 */

public class OmsConnectionPool {
    public static String PROPERTY_FILE = "omm";
    public static int DEBUG_FLAG = 0;
    private static final String DEBUG_FLAG_NAME = "DEBUG_FLAG";
    
    private int m_checkedOut;
    private java.util.Vector m_freeConnections = new java.util.Vector();
    private int m_maxConns;
    private int m_timeOut;
    private String m_name;
    private String m_password;
    private String m_URL;
    private String m_user;
    private int m_dbType;
    private javax.sql.DataSource m_ds;
    private java.util.ResourceBundle m_ommProp;
    /** connection or datasource? */
    private int m_type;
     
    /** Creates a new instance of OmsConnectionPool
     * The parameters are:
     *
     * @param name         Name of the DB
     * @param URL          The database URL of the DB host.
     * @param user         The username to use to log in to the database.
     * @param password     The password to use to log in to the database.
     * @param maxConns     The max number of connections allocated.
     * @param initConns    Number of connections opened when the pool is created.
     * @param timeOut      The number of seconds a request will wait before a
     *                     connection becomes available.
     * @param dbType       The Database Type of the DB host.
     */
    public OmsConnectionPool(String name, 
            String URL, 
            String user, 
            String password,
            int maxConns, 
            int initConns, 
            int timeOut,
            int dbType) {
            
        m_name = name;
        m_URL = URL;
        m_user = user;
        m_password = password;
        m_maxConns = maxConns;
        // if no positive wait time is specified, use 5 sec as default
        m_timeOut = (timeOut > 0 ? timeOut : 5);
        m_checkedOut = 0;
        m_dbType = dbType;
        m_ds = null;
        // Type 1 means connections come from DriverManager, and type 2 means a JNDI DataSource.
        m_type = 1;
          
        // getBundle throws MissingResourceException if the "omm" bundle is absent. This happens
        // outside the try, so the constructor fails.
        m_ommProp = java.util.ResourceBundle.getBundle(PROPERTY_FILE);
          try {
              // DEBUG_FLAG is static and shared by all pools. A missing or non-numeric entry
              // leaves the earlier value in place.
              DEBUG_FLAG = Integer.parseInt(
                m_ommProp.getString(DEBUG_FLAG_NAME));
          } catch (Exception e) {
              // no parameter defined
          }
          initPool(initConns);
          if(DEBUG_FLAG > 3)
              System.out.println(
                "m_name = "+name);
          if(DEBUG_FLAG > 3)
              System.out.println(
                "m_URL = "+m_URL);
          if(DEBUG_FLAG > 3)
              System.out.println(
                "m_user = "+m_user);
          if(DEBUG_FLAG > 3)
              System.out.println(
                "m_password = ****");
          if(DEBUG_FLAG > 3)
              System.out.println(
                "m_maxConns = "+m_maxConns);
          if(DEBUG_FLAG > 3)
              System.out.println(
                "m_timeOut = "+m_timeOut);
          if(DEBUG_FLAG > 3)
              System.out.println(
                "initConns = "+initConns);
          if(DEBUG_FLAG > 3)
              System.out.println(
                "m_dbType = "+dbType);
    }
    
    /** Creates a new instance of OmsConnectionPool for JNDI DataSource
     * java.naming.provider.url is used to lookup service provider; 
     * to a file-based naming system would require a file URL
     * to an LDAP system would require an LDAP URL,
     * username and password are the information required to access the 
     * JNDI service site 
     *
     */
    public OmsConnectionPool(String name, 
            String PROVIDER_URL, 
            String user,
            String password,
            String INITIAL_CONTEXT_FACTORY,
            String dataSource) {
            
        m_name = name;
        m_URL = PROVIDER_URL;
        m_user = user;
        m_password = password;
        m_ds = null;
        m_type = 2;
        m_ommProp = java.util.ResourceBundle.getBundle(PROPERTY_FILE);
        try {
            DEBUG_FLAG = Integer.parseInt(
                m_ommProp.getString(DEBUG_FLAG_NAME));
        } catch (Exception e) {
            // no parameter defined
        }
        javax.naming.Context ctx = null;
        try { 
            // lookup datasource
            if(DEBUG_FLAG > 3) 
                System.out.println("java.naming.provider.url is "+
                    PROVIDER_URL);
            if(DEBUG_FLAG > 3) 
                System.out.println("java.naming.security.credentials is ****");
            if(DEBUG_FLAG > 3) 
                System.out.println("java.naming.security.principal is "+user);
            if(DEBUG_FLAG > 3) 
                System.out.println("java.naming.factory.initial is "+
                    INITIAL_CONTEXT_FACTORY);
            java.util.Properties p = new java.util.Properties();
            p.put("java.naming.provider.url", PROVIDER_URL);
            // Properties is a Hashtable and rejects null values, so user and password must be
            // non-null here.
            p.put("java.naming.security.credentials", password);
            p.put("java.naming.security.principal", user);
            p.put("java.naming.factory.initial", INITIAL_CONTEXT_FACTORY);
            ctx = new javax.naming.InitialContext(p);
            m_ds = (javax.sql.DataSource) ctx.lookup(dataSource);
            
            if(DEBUG_FLAG > 3) {
                System.out.println("The data source is created!");
            }
        } catch (javax.naming.NamingException e2) {
            e2.printStackTrace();
            // On failure m_ds stays null and the constructor still returns normally.
            System.out.println("The data source ["+ name+ "] creation failed!");
        }
        
    }
    
    public int getDbType() {
        return m_dbType;
    }
    
    /** Return type of either connection or datasource. */
    public int getType() {
        return m_type;
    }
    
    /** Returns a connected connection, or, if one is not
     * available, and the pool's
     * connection limit has not been reached, a new connection
     * is returned; 
     * If the pool's limit has been reached, the call will block until
     * a connection becomes available, or the
     * pool's timeout value has been reached - after which
     * a SQLException will be thrown.
     * If the source is not created, an exception will be thrown as well. 
     */
    public java.sql.Connection getConnection() throws java.sql.SQLException {
        java.sql.SQLException te = null;
        java.sql.Connection con = null;
        try {
            // this method should not be called for datasource connections
            if (m_ds == null) {
                // m_timeOut is in seconds and the private overload takes milliseconds, so 5
                // becomes 5000.
                con = getConnection(m_timeOut * 1000);
            } else {
                // DataSource connections bypass the free list and m_checkedOut. Each call asks the
                // DataSource for a fresh connection, and freeConnection() ignores them.
                con = m_ds.getConnection(m_user, m_password);
            }
            return con;
        } catch (java.sql.SQLException e) {
            System.out.println("Exception getting connection from pool named"
                + m_name + e.toString());
            te = e;
        }
        if (te != null) throw te;
        return null;
    }

    /** Returns a free connection to the pool. */
    public synchronized void freeConnection(java.sql.Connection con) {
        // freeConnection() is not called for datasource connections
        if (m_ds == null) {
            // Neither null nor duplicates are checked. Each connection must be returned exactly
            // once, or the free list and m_checkedOut drift apart.
            m_freeConnections.addElement(con);
            m_checkedOut--;
            // wake up any threads that might be waiting for a connection
            notifyAll();
        }
    }
    
    /** Creates the number of connections specified by
     * initConns in constructor.
     */
    private void initPool(int initConns) {
        for (int attempts = 0; ;) {
            if (attempts >= initConns)
                break;
            try {
                // A failed open is skipped but still counts as an attempt. The pool may start with
                // fewer than initConns connections, and with none if initConns is zero or
                // negative.
                java.sql.Connection pc = newConnection();
                // Initial connections go to the free list and are not counted in m_checkedOut.
                m_freeConnections.addElement(pc);
            } catch (java.sql.SQLException ex) {
            }
            attempts++;
        }
    }
    
    /**
     * Obtains a connection from the pool. If one is not available and
     * the max number has not been reached, a new one is created.
     * If the max number has been reached, waits unto a
     * connection becomes available.
     * If timeOut(in milisecond)has elapsed and no connection can get it, throw an exception.
     */
    private synchronized java.sql.Connection getConnection(long timeOut)
        throws java.sql.SQLException{
        long startTime = System.currentTimeMillis();
        long remaining = timeOut;
        java.sql.Connection conn = null;
        for(; ;) {
            if ((conn = getPooledConnection()) != null) {
                // Every connection is probed before it is handed out, including one just created
                // by getPooledConnection().
                if (!isConnectionOK(conn)) {
                    // close 
                    try {
                        conn.close();
                    } catch (java.sql.SQLException e) {
                    }
                    // The stale connection is dropped from the pool. If the replacement fails, the
                    // exception propagates, and m_checkedOut stays unchanged.
                    conn = newConnection();
                }
                m_checkedOut++;
                return conn;
            }
            // no connections and max reached, so wait
            try {
                // wait() releases this pool's monitor, so a synchronized freeConnection() can run
                // and its notifyAll() wakes this thread before the time runs out.
                wait(remaining);
            } catch (InterruptedException e) {
            }

            // see if the wait timed out
            remaining = timeOut - (System.currentTimeMillis() - startTime);
            if (remaining <= 0)
                // the wait timed out
                throw new java.sql.SQLException("getConnection() timed-out");
        }
    }
    
    /** Checks that a connection is still open. */
    private boolean isConnectionOK(java.sql.Connection conn) {
        java.sql.Statement testStmt = null;
        try {
            // check whether it's closed
            if (conn.isClosed())
                return false;
            
            // do a simple test select
            testStmt = conn.createStatement();
            // The database must accept this query. If it does not, every pooled connection is
            // judged bad, closed and replaced.
            testStmt.executeQuery("Select 1");
            testStmt.close();
        } catch (java.sql.SQLException e) {
            // the connection is either closed or bad
            // close the statement if not null
            if (testStmt != null) {
                try {
                    testStmt.close();
                } catch (java.sql.SQLException e2) {
                }
            }
            return false;
        }
        // if we get here, the connection should be ok
        return true;
    }
    
    /** Returns a free connection from the pool; if there are none,
     * and the number of connections has not been reached,
     * a new connection is created.
     */
    private java.sql.Connection getPooledConnection()
        throws java.sql.SQLException {
        java.sql.Connection con = null;
        // Connections are reused from the front of the list, oldest returned first.
        if (m_freeConnections.size() > 0) {
            // pull the first connection out of the pool
            con = (java.sql.Connection)
                m_freeConnections.elementAt(0);
            m_freeConnections.removeElementAt(0);
        } else if (m_maxConns == 0 || m_checkedOut < m_maxConns) {
            con = newConnection();
        }
        
        return con;
    }
    
    /** Creates a new connection, using a userid and password
     * if specified.
     */
    private java.sql.Connection newConnection()
        throws java.sql.SQLException {
        java.sql.Connection con = null;
        // A null user selects the URL-only DriverManager call, and the password is then ignored.
        if (m_user == null) {
            con = java.sql.DriverManager.getConnection(m_URL);
        } else {
            con = java.sql.DriverManager.getConnection(m_URL,
                m_user, m_password);
        }
        return con;
    }
    
    public String getUserName() {
        return m_user;
    }
	
	public String getPassword() {
		return m_password;
	}
	
	public String getURL() {
		return m_URL;
	}

	public int getMaxConns() {
		return m_maxConns;
	}
}
