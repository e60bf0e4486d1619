/*
 * Looks up the numeric id for an event's action type in the om_eventmap table, then runs that
 * action through an OmsAction, where a registered plug-in is tried first and only ids 18 and 20
 * fall back to built-in handling. setDbConn must be called before action, because action queries
 * through the stored connection and passes that same connection on to OmsAction. SQL failures
 * surface as OmsException carrying the driver's message.
 */
package oct.omm.servapp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

import oct.omm.common.OmsDbException;
import oct.omm.common.OmsException;
import oct.omm.db.OmsDbConn;

public class OmsActionHandler {

    private Connection m_con;
    private Statement m_stmt;
    private OmsAction m_action;

    public OmsActionHandler(ResourceBundle prop) {
        m_action = new OmsAction(prop);
    }

    public void action(OmsEvent evt, String connectPool) throws OmsException {
        ResultSet rs = null;
        int actId = 0;
        boolean action_taken = false;

        System.out.println("Inside ActionHandler.action..."); 
        try {
            String sqlText = "SELECT actid FROM om_eventmap WHERE actname = ?";
            System.out.println("SQL statement to be executed :" + sqlText);
            // The action type is bound as a parameter rather than concatenated into the SQL text.
            PreparedStatement ps = m_con.prepareStatement(sqlText);
            ps.setString(1, evt.getActType());
            rs =  ps.executeQuery();
            // Only the first matching row is read; when no row matches, the statement is closed
            // before throwing, since the later close is skipped.
            if(rs.next())
                actId = rs.getInt(1);
            else {
                ps.close();
                throw new OmsDbException("OmsActionHandler.action():  no id for action "+evt.getActType());
            }
            ps.close();

            // OmsAction needs the connection before either the plug-in or a built-in action runs.
            m_action.setDbCon(m_con);
            System.out.println("Just send connection to db...");
            // A user plug-in registered for the action takes precedence over the built-in actions
            try {
                System.out.println("Calling OmsAction to execute the plugin if exist.");
                // Any plug-in exception is wrapped with its text, so the built-in switch is never
                // reached after a plug-in failure.
                action_taken = m_action.executePlugIn(actId, evt, connectPool);
            } catch (Exception e) {
                e.printStackTrace();
                throw new OmsException("OmsActionHandler plugin execution error :"+e.toString());
            }
            if (action_taken)
                return;

            switch(actId) {
                case 18:
                        m_action.setpassword(evt);
                        break;
                case 20:
                        m_action.getPassword(evt);
                        break;
                default:
                        // Any id other than 18 or 20, e.g. 5, ends here with "Event (5) not
                        // defined."
                        throw new OmsException("Event ("+actId+") not defined.");
            }
            
                
        } catch(SQLException ex) {
            throw new OmsException("OmsActionHandler.action():  "+ex.getMessage());
        } catch (OmsException ex) {
            throw ex;
        }
    }

    public void setDbConn(OmsDbConn dbConn) {
        // The connection is kept for later action calls.
        m_con = dbConn.getConn();
        try {
            m_stmt =  m_con.createStatement();
        } catch(SQLException e) {
        } 
    }
}
