/*
 * Appends purchase-order actions to a PO_Log table over JDBC, reading connection settings from the
 * ommjsp resource bundle on first use and caching them in static fields. Each polog call loads the
 * Oracle driver, opens a new connection, inserts one row and closes the connection after the
 * insert. Exceptions inside the try are printed and not rethrown.
 */
package oct.omm.jsp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ResourceBundle;

public class atnlog {

    private static final String PROP_FILE = "ommjsp";
    private static final String URL = "ADMIN_URL";
    private static final String UID = "ADMIN";
    private static final String PASSWD = "ADMIN_PASSWD";
    private static ResourceBundle m_prop;
    private static String m_url = null;
    private static String m_uid = null;
    private static String m_passwd = null;

    // Writes one purchase order action to the PO_Log table
    public static void polog(String OrderID, String ActionDate, String Action) {

        // m_prop is set only after all three keys are read, so a missing key leaves it null and
        // the next call retries. This lookup sits outside the try, so its exceptions reach the
        // caller.
        if (m_prop == null) {

            ResourceBundle res = ResourceBundle.getBundle(PROP_FILE);

            // get po log database 
            m_url = res.getString(URL);
            m_uid = res.getString(UID);
            m_passwd = res.getString(PASSWD);

            OJspUtil.debug(3, "m_url " + m_url);
            OJspUtil.debug(3, "m_uid " + m_uid);
            // Only "****" or null is logged, showing whether a password is set.
            OJspUtil.debug(3, "m_passwd " + (m_passwd == null ? null : "****"));
            m_prop = res;
        }

        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
            Connection con = DriverManager.getConnection(m_url, m_uid, m_passwd);

            String sqlText = "INSERT INTO PO_Log VALUES(?,?,?)";
            PreparedStatement stmt = con.prepareStatement(sqlText);
            // The INSERT names no columns, so values bind in table column order: order ID, action
            // date, action.
            stmt.setString(1, OrderID);
            stmt.setString(2, ActionDate);
            stmt.setString(3, Action);
            System.out.println(sqlText + " [" + OrderID + "," + ActionDate + "," + Action + "]");
            stmt.executeUpdate();
            con.close();
        }
        catch (Exception ex) {
            System.out.println("atnlog: PoLog() Got Exception: " + ex);
        }
    }

}
