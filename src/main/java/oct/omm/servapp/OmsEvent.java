/*
 * Carries an event name, an ordered parameter list, a connection pool name and a sync or async
 * flag to the server, where plug-ins read the parameters and may set a return code and a result
 * list. trigger writes pool, name, mode flag, parameter count and then each parameter into one
 * package, and sends it through the session's channel or the static OmsComm when no session was
 * given. Asynchronous sends return 0 without reading the reply. trigger(OmsObject) requires
 * synchronous mode and copies the returned list into the caller's object.
 */
package oct.omm.servapp;

import oct.omm.client.OmsSession;
import oct.omm.common.OmsComm;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsPackage;

public class OmsEvent extends OmsObject {
    /**
     * Defaults to asynchronous, so callers must call setToSynchronize before trigger(OmsObject) or
     * before expecting a real return code.
     */
    boolean m_async = true;
    int m_rc = 0;
    /**
     * Filled on the server side by actions such as getPassword, which store their output here for
     * the caller.
     */
    OmsObList m_returnObj = null;
    private OmsSession m_session;
    private String m_connectPool = null;

    /**
     * Events built without a session send through the static OmsComm in trigger.
     */
    public OmsEvent() {
        m_session = null;
        m_obList = new OmsObList();
    }

    public OmsEvent(OmsSession sess) {
        m_session = sess;
        m_obList = new OmsObList();
    }

    public OmsEvent(String eventName) {
        m_session = null;
        m_name = eventName;
        m_obList = new OmsObList();
    }

    public OmsEvent(OmsSession sess, String eventName) {
        m_session = sess;
        m_name = eventName;
        m_obList = new OmsObList();
    }

    public OmsSession getSession() {
        return m_session;
    }

    public void setActType(String eventName) {
        m_name = eventName;
    }

    public String getActType() {
        return m_name;
    }

    public void setToAsynchronize() {
        m_async = true;
    }

    public void setToSynchronize() {
        m_async = false;
    }

    public void setConnectPool(String poolName) {
        m_connectPool = poolName;
    }

    public String getConnectPool() {
        return m_connectPool;
    }

    public boolean checkMode() {
        return m_async;
    }

    public void setParam(Object obj) {
        m_obList.addElement(obj);
    }

    /**
     * Indexes follow the order of setParam calls, starting at 0.
     */
    public Object getParam(int idx) {
        return m_obList.elementAt(idx);
    }

    public void replace(Object newObj, int idx) {
        m_obList.setElementAt(newObj, idx);
    }

    public int size() {
        return m_obList.size();
    }

    public int getRC() {
        return m_rc;
    }

     public void setRC(int rc) {
        m_rc = rc;
    }

    public OmsObList getResultObject() {
        return m_returnObj;
    }

    public void setResultObject(OmsObList oblist) {
        m_returnObj = oblist;
    }

    /**
     * The insert order of pool, name, mode, count and then parameters is the layout the receiving
     * side must read.
     */
    public int trigger() throws OmsException {
        OmsPackage pack1 = new OmsPackage(OMS_TRIGGER_EVENT);
        pack1.insert(m_connectPool);
        pack1.insert(m_name);
        pack1.insert(m_async);
    System.out.println("before mm_obList.size()");
    if (m_obList==null) {
    System.out.println ("m_obList is null");
    } else {
    System.out.println("m_obList is OK "+m_obList.size());
        // The count is inserted only for a non-null list; every constructor here creates one.
        pack1.insert(m_obList.size());}
        for(int i=0; i < m_obList.size(); i++) {
            System.out.println("1m_obList is OK");
            pack1.insert(m_obList.elementAt(i));
        System.out.println("2m_obList is OK "+m_obList.elementAt(i));
        }
        OmsPackage pack2;
        try {

            if(m_session == null)
                pack2 = OmsComm.sendAndReceive(pack1);
            else
                pack2 = m_session.m_comm.sendAndReceiveWithThis(pack1);
            // In asynchronous mode the reply is received but its content is ignored, and 0 is
            // returned.
            if(m_async)
                return 0;
            // In synchronous mode the first int of the reply is the return code.
            return pack2.getInt();
        } catch(OmsException ex) {
ex.printStackTrace();
            throw new OmsException("OmsEvent.trigger():  "+ex.getMessage());
        }
    }

    /**
     * The request is always sent as synchronous (false), whatever the layout; the reply holds the
     * return code followed by an object list, read in that order.
     */
    public int trigger(OmsObject result) throws OmsException {
        if(m_async)
            throw new OmsException("Cannot call trigger asynchronously when expecting object type result.");
        OmsPackage pack1 = new OmsPackage(OMS_TRIGGER_EVENT);
        pack1.insert(m_connectPool);
        pack1.insert(m_name);
        pack1.insert(false);
        pack1.insert(m_obList.size());
        for(int i=0; i < m_obList.size(); i++) {
            pack1.insert(m_obList.elementAt(i));
        }
        OmsPackage pack2;
        try {
            if(m_session == null) {
                pack2 = OmsComm.sendAndReceive(pack1);
            }
            else {
                pack2 = m_session.m_comm.sendAndReceiveWithThis(pack1);
            }
            int rc = pack2.getInt();
            result.setObList((OmsObList)pack2.getObject());

            return rc;
        } catch(OmsException ex) {
            throw new OmsException("OmsEvent.trigger():  "+ex);
        }
    }
}
