package oct.omm.server;

import javax.naming.Context;

/**
 * OCM NNSY Source
 */
public class OmsNNSYSource {
    /** Name of an OCM customer source */
    private String m_name = null;
    
    /** Type of this source, OCM, CSA, etc. */
    private int m_type;
    
    /** OCM customer's input queue */
    private javax.jms.Queue m_adapterInputQueue = null;
    private javax.jms.Queue m_adapterOutputQueue = null;
    
    /** Queue Connection Factory. */
    private javax.jms.QueueConnectionFactory m_queueConnectionFactory = null;

    /** time out */
    private int m_timeOut = 0;
    
    /** DTD directory */
    private String m_DTD_DIR = null;
    
    /** package name, stored with a trailing "." */
    private String m_packageName = null;

    public final static java.text.SimpleDateFormat DATEFORMAT =
        new java.text.SimpleDateFormat("yyyy-MM-dd");
    
    /** Creates a new instance of OmsNNSYSource */    
    public OmsNNSYSource(String name, 
        String PROVIDER_URL, 
        String user,
        String password,
        String INITIAL_CONTEXT_FACTORY,
        String INQ,
        String OUTQ,
        String FAILQ,
        int timeOut,
        String DTD_DIR,
        String packageName)
    {
        javax.naming.Context jndiContext = null;
        
        m_name = name;
        m_type = 3;
        m_timeOut = timeOut;
        m_DTD_DIR = DTD_DIR;
        m_packageName = packageName+".";
        
        if (password == null)
            password = "";
        
        String qcfName = "javax.jms.QueueConnectionFactory";  
        // Obtain JNDI context, using java.naming.provider.url to lookup service provider
        java.util.Properties p = new java.util.Properties();
        p.put(Context.PROVIDER_URL, PROVIDER_URL);
        p.put("java.naming.security.credentials", password);
        p.put("java.naming.security.principal", user);
        p.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CONTEXT_FACTORY);
        try {
            jndiContext = new javax.naming.InitialContext(p);
        } catch (javax.naming.NamingException e) {
            e.printStackTrace();
            System.out.println("Could not create JNDI API context: " + 
                e.toString()+" for NNSY ["+name+"]");
            return;
        }
             
        /* 
         * Lookup queue connection factory and queues on OMM queue server.
         */
        try {
            m_queueConnectionFactory = 
                (javax.jms.QueueConnectionFactory) 
                    jndiContext.lookup(qcfName);
            m_adapterInputQueue = 
                (javax.jms.Queue) 
                    jndiContext.lookup(INQ);
            m_adapterOutputQueue = 
                (javax.jms.Queue)
                    jndiContext.lookup(OUTQ);
        } catch (javax.naming.NamingException e) {
            e.printStackTrace();
            System.out.println("JNDI API lookup failed: " + 
                e.toString()+" for NNSY ["+name+"]");
            return;
        }        
    }    

    /** get NNSY type. */
    public int getType() {
        return m_type;
    }    
    
    /** get NNSY name. */
    public String getName() {
        return m_name;
    }    
    
    public javax.jms.QueueConnectionFactory getQueueConnectionFactory() {
        return m_queueConnectionFactory;
    }
          
    public javax.jms.Queue getInQueue() {
        return m_adapterInputQueue;
    }

    public javax.jms.Queue getOutQueue() {
        return m_adapterOutputQueue;
    }
    
    public String getPackageName() {
        return m_packageName;
    }

    public int getTimeOut() {
        return m_timeOut;
    }
    
    public String getDTD_DIR() {
        return m_DTD_DIR;
    }

    /**
     * drop the "_" separators, keep the first char of each part
     * and convert the rest of it to lower case
     */
    public static String upperCaseToJava(String in){
        String result = "";
        java.util.StringTokenizer token = 
            new java.util.StringTokenizer(in, "_");
        while (token.hasMoreTokens()) {
            String s = token.nextToken();
            result += s.substring(0,1)+
                s.substring(1).toLowerCase();
        }
        return result;
    }

}
