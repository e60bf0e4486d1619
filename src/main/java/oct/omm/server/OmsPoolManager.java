package oct.omm.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import oct.omm.common.OmsDbException;

/**
 * The single manager of the connection pools and NNSY sources
 * declared by POOLS in the property bundle.
 */
public class OmsPoolManager {
    private static final String PROPERTY_FILE = "omm";
    private static OmsPoolManager m_instance = null;

    private ResourceBundle m_prop;
    private Hashtable m_pools = new Hashtable();

    private OmsPoolManager(String bundleName) {
        m_prop = ResourceBundle.getBundle(bundleName);
        StringTokenizer names = new StringTokenizer(getKey("POOLS", ""));
        while (names.hasMoreTokens()) {
            String name = names.nextToken();
            try {
                m_pools.put(name, createPool(name));
            } catch (Exception e) {
                System.out.println("Could not create pool [" + name + "]: " + e);
            }
        }
    }

    /** Returns the manager, creating it from the bundle omm. */
    public static OmsPoolManager getInstance() {
        return getInstance(PROPERTY_FILE);
    }

    /** Returns the manager, creating it from the named bundle. */
    public static synchronized OmsPoolManager getInstance(String bundleName) {
        if (m_instance == null)
            m_instance = new OmsPoolManager(bundleName);
        return m_instance;
    }

    private Object createPool(String name) {
        String type = getKey(name + ".type", "jdbc");
        String url = getKey(name + ".url", null);
        String user = getKey(name + ".user", null);
        String password = getKey(name + ".password", null);
        if (type.equals("jndi"))
            return new OmsConnectionPool(name, url, user, password,
                getKey(name + ".factory", null), getKey(name + ".datasource", null));
        if (type.equals("nnsy"))
            return new OmsNNSYSource(name, url, user, password,
                getKey(name + ".factory", null), getKey(name + ".inq", null),
                getKey(name + ".outq", null), getKey(name + ".failq", null),
                Integer.parseInt(getKey(name + ".timeout", "0")),
                getKey(name + ".dtddir", null), getKey(name + ".package", null));
        return new OmsConnectionPool(name, url, user, password,
            Integer.parseInt(getKey(name + ".maxconn", "0")),
            Integer.parseInt(getKey(name + ".initconn", "0")),
            Integer.parseInt(getKey(name + ".timeout", "0")),
            Integer.parseInt(getKey(name + ".dbtype", "0")));
    }

    private String getKey(String key, String defaultValue) {
        try {
            return m_prop.getString(key).trim();
        } catch (java.util.MissingResourceException e) {
            return defaultValue;
        }
    }

    /** Returns a connection of the named pool. */
    public Connection getConnection(String name) throws OmsDbException {
        OmsConnectionPool pool = getConnectionPool(name);
        if (pool == null)
            throw new OmsDbException("No connection pool named [" + name + "].");
        try {
            return pool.getConnection();
        } catch (SQLException e) {
            throw new OmsDbException(e.getMessage());
        }
    }

    /** Gives a connection back to the named pool. */
    public void freeConnection(String name, Connection con) {
        OmsConnectionPool pool = getConnectionPool(name);
        if (pool == null || con == null)
            return;
        if (pool.getType() == 1) {
            pool.freeConnection(con);
            return;
        }
        try {
            con.close();
        } catch (SQLException e) {
        }
    }

    /** Returns the database type of the named pool, -1 if unknown. */
    public int getDbType(String name) {
        OmsConnectionPool pool = getConnectionPool(name);
        return pool == null ? -1 : pool.getDbType();
    }

    /** Returns the named JDBC or JNDI pool, null for another kind. */
    public OmsConnectionPool getConnectionPool(String name) {
        Object pool = getPool(name);
        return pool instanceof OmsConnectionPool ? (OmsConnectionPool) pool : null;
    }

    /** Returns the named pool or source of any kind. */
    public Object getPool(String name) {
        return name == null ? null : m_pools.get(name);
    }

    /** Returns the setting key of the named pool. */
    public String getString(String name, String key) {
        return getKey(name + "." + key, null);
    }
}
