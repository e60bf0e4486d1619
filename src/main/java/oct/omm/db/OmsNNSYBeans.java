/*
 * Runs one named query against an NNSY source over JMS and keeps the parsed reply for later reads.
 * The constructor builds a request bean by reflection and sets its query name and parameter
 * values. It serializes the bean to XML, sends it as a BytesMessage to the source's input queue,
 * and waits on the output queue for the reply with the same correlation id. The reply bytes are
 * deserialized into a new bean of the same class. getAttribute and getCount then read rows from
 * that bean, using the reply list and getter method that the constructor stored.
 */
package oct.omm.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import oct.omm.common.OmsDbException;
import oct.omm.server.OmsConnectionPool;
import oct.omm.server.OmsNNSYSource;

public class OmsNNSYBeans {

    private String m_name = null;
	/**
	 * Reply row class, named from the package name, "Qry" and the function name; getAttribute
	 * looks up its getters.
	 */
	private Class m_rpyClass = null; 
	private Queue m_adapterInputQueue = null; 
	private Queue m_adapterOutputQueue = null; 
	private QueueConnectionFactory m_queueConnectionFactory = null; 
	private int m_timeOut = 0; 
	private String m_DTD_DIR = null; 
	private String m_packageName = null;
	private List m_rpyList = null;
	/**
	 * First holds the request bean, and then the reply bean deserialized from the response.
	 */
	private DataBeanOpaque m_dataBean = null;
	/**
	 * The getQry<function> method that takes one argument; getAttribute calls it with a row index.
	 */
	private Method m_getQryM = null;
    
	/**
	 * paramsValues needs at least numberOfParams entries; a value of numberOfParams larger than
	 * the number of generated Params classes makes Class.forName fail, and that surfaces as an
	 * OmsDbException.
	 */
	public OmsNNSYBeans(OmsNNSYSource source, String functionName, String queryName,
						String[] paramsValues, int numberOfParams) throws OmsDbException  {
		
		QueueConnection queueConnection = null;
        QueueSession queueSession = null;
        QueueReceiver queueReceiver = null;
        QueueSender queueSender = null;
        
        String qcfName = null;
        BytesMessage outMessage = null;
        
		String pathToDTD = null;
        byte[] bytes = new byte[0];
		
        m_queueConnectionFactory = source.getQueueConnectionFactory();
        m_adapterInputQueue = source.getInQueue();
        m_adapterOutputQueue = source.getOutQueue();
		m_packageName = source.getPackageName();
		m_timeOut = source.getTimeOut();
		m_DTD_DIR = source.getDTD_DIR();
		m_name = source.getName();
		
		// Checked before any reflection or networking, so a pool with a missing queue or factory
		// fails at once.
		if (m_adapterInputQueue == null 
				|| m_adapterOutputQueue == null 
				|| m_queueConnectionFactory == null) {
            throw new OmsDbException("NNSY pool " + m_name + " initialization error! Please check the pool declaration!");
        }
        
        // The DTD path is the directory string joined directly to the query name, so queryName "Q"
        // with directory "d/" gives "d/Q.dtd".
        pathToDTD = m_DTD_DIR + queryName + ".dtd";
        
		try	{
			//Dynamic class loading
			
			String className = m_packageName + functionName;
			String reqClassName = m_packageName + "Req" + functionName;
			
			
			String[] ParamClassName = new String[numberOfParams];
			// Parameter classes are numbered from 1. For function Foo with 2 parameters, this
			// gives the package name followed by ParamsFoo1 and ParamsFoo2.
			for (int i = 1; i < numberOfParams + 1; i++)
			{
				ParamClassName[i-1] = m_packageName + "Params" + functionName + i;
			}
			
			String setReqName = "setReq" + functionName;
			String setQueryName = "setQueryName";
			String setParams = "setParams";
			
			Constructor con = null;
			Class c = Class.forName( className );
			Class empty[] = {};
			
			con = c.getConstructor( empty );
			
			m_dataBean = (DataBeanOpaque)con.newInstance(null);
			Method setReqM = null;
			Method setQueryM = null;
			Method setParamsM[] = new Method[numberOfParams];
			m_dataBean.setDocTypeWithSystemID(pathToDTD);
			
			Method[] mArray = c.getMethods();
			for ( int j = 0; j < mArray.length; j++ ) {
				// Picks the method by name with a non-void return type; if several match, the last
				// one in getMethods order wins.
				if ( mArray[j].getName().equals( setReqName ) && !mArray[j].getReturnType().getName().equals("void")) {
					setReqM = mArray[j];  
				}
			}
			
			// Calling the no-argument setReq<function> returns the request element that the query
			// and parameters are filled into.
			Object req = setReqM.invoke(m_dataBean,null) ;
			Object[] paraArgs;
			Class reqClass = Class.forName(reqClassName);
			mArray = reqClass.getMethods();
			for ( int j = 0; j < mArray.length; j++ ) {
				if ( mArray[j].getName().equals( setQueryName ) && !mArray[j].getReturnType().getName().equals("void")) {
					setQueryM = mArray[j];  
				}
				// The setParams<function><i> accessors are looked up on the Req class; an index
				// with no match stays null and fails when it is invoked.
				for (int i = 1; i < numberOfParams + 1; i++)
				{
					if ( mArray[j].getName().equals( setParams+functionName+i ) && !mArray[j].getReturnType().getName().equals("void")) {
						setParamsM[i-1] = mArray[j];  
					}
				}
			}
			
			Object element = setQueryM.invoke(req,null) ;
			
			Class[] setDataParamsClassArray = new Class[1];
			setDataParamsClassArray[0] = Class.forName("java.lang.String");
			paraArgs = new Object[1];
			//set Query name
			paraArgs[0] = queryName;		
			// setData(String) is called through the QueryName class, on the element returned by
			// setQueryName.
			Class.forName(m_packageName + "QueryName").getMethod("setData",setDataParamsClassArray).invoke(element,paraArgs);
			
			//set parameters of the query
			for ( int j = 0; j < numberOfParams; j++ ) {            
				element = setParamsM[j].invoke(req,null);
				paraArgs[0] = paramsValues[j]; 
				
				Class.forName(ParamClassName[j]).getMethod("setData",setDataParamsClassArray).invoke(element,paraArgs);
			}
			
			if (OmsConnectionPool.DEBUG_FLAG > 3)
			System.out.println("Validating DataBean...");
			
			//Validate DataBean
			try {
				// validate runs only when DEBUG_FLAG is above 3, and a validation failure is only
				// printed, so the request is still sent.
				if (OmsConnectionPool.DEBUG_FLAG > 3)
				m_dataBean.validate();
			} catch (Exception e){
				System.out.println( e.toString() );
				System.out.println( "ERROR:  Validation of DataBean failed." );
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			m_dataBean.serializeXML(baos);
			
			if (OmsConnectionPool.DEBUG_FLAG > 3)
			System.out.println(baos.toString());
			
			// networking for JMS
			// ----------------------------------------------------------------------------
			queueConnection = m_queueConnectionFactory.createQueueConnection();
			// The session is not transacted and auto-acknowledges, so the send and the receive
			// each take effect at once.
			queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			queueSender = queueSession.createSender( m_adapterInputQueue);
			// The connection must be started before the receiver below can deliver messages.
			queueConnection.start();
			
			//set up the request message properties
			String sTemp = "MessTyp";
			outMessage = queueSession.createBytesMessage();
			outMessage.setStringProperty("OPT_MSG_TYPE", sTemp);
			
			sTemp = "en_US";
			outMessage.setStringProperty("NNOT_MSG_LOCALE", sTemp);
			
			sTemp = "OptAppGrp";
			outMessage.setStringProperty("OPT_APP_GRP", sTemp);
			
			sTemp = "ibm-5348";
			outMessage.setStringProperty("NNOT_MSG_ENCODING", sTemp);
			// Content of the message
			outMessage.writeBytes(baos.toByteArray());
			
			// Joins the thread's hash code and the current milliseconds. For example, 12345 and
			// 1000000000000 give "123451000000000000", which has 18 characters and is kept whole;
			// anything longer is cut to 24 characters.
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append(Thread.currentThread().hashCode());
			stringbuffer.append(System.currentTimeMillis());
			
			if (stringbuffer.length() > 24)
			stringbuffer.setLength(24);
			
			String corId = new String(stringbuffer.toString());
			
			outMessage.setJMSCorrelationID(corId);
			
			if (OmsConnectionPool.DEBUG_FLAG > 3)
			System.out.println("CorrelationID \t: " + corId);
			
			//sending request to input queue
			queueSender.send(outMessage);
			
			//receiving return XML
			queueReceiver = queueSession.createReceiver(m_adapterOutputQueue, 
					"JMSCorrelationID = '" + corId +"'");
			
			// receive returns null when the timeout passes, and that is reported as a timeout; by
			// JMS rules, a timeout of 0 waits with no limit.
			Message m = queueReceiver.receive(m_timeOut);
			if (m != null) {
				try {
					Message message = m;
					if (message instanceof TextMessage) {
						// Text replies are encoded as UTF-8, and null text gives an empty array; a
						// reply that is neither text nor bytes leaves bytes empty.
						String s = ((TextMessage) message).getText();
						if (s != null)
						bytes = s.getBytes("UTF-8");
						else
						bytes = "".getBytes();
					} else if (message instanceof BytesMessage) {
						byte[] buffer = new byte[100];
						ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
						
						// Reads in chunks of 100 bytes until readBytes returns -1; a 250-byte body
						// reads 100, 100 and 50, then stops.
						for (;;) {
							int count = ((BytesMessage) message).readBytes(buffer);
							
							if (count == -1)
							{
								bytes = bytearrayoutputstream.toByteArray();
								break;
							}
							
							bytearrayoutputstream.write(buffer, 0, count);
						}
					}
				} catch (Exception jmsexception) {
					jmsexception.printStackTrace();
					throw new OmsDbException("Network Exception occurred: " +
					jmsexception.toString());
				}
			} else {
				throw new OmsDbException("Time out exception for NNSY: " + m_name  + " for " + m_timeOut + "milliseconds.");
			}
			
			if (OmsConnectionPool.DEBUG_FLAG > 3)
			System.out.println("Message Length = "+ bytes.length);
			
			if (OmsConnectionPool.DEBUG_FLAG > 3)
			{
				System.out.println("Message Content");
				System.out.println("---------------------------------------");
				String content = new String(bytes);
				System.out.println(content);
				System.out.println("");
			}
			
			// A new instance of the same bean class receives the reply; the request bean is no
			// longer kept.
			className = m_packageName + functionName;
			String rpyClassName = m_packageName + "Qry" + functionName;
			
			
			String rpyMethodName = "getQry" + functionName;
			
			c = Class.forName( className );
			empty = new Class[] {};
			
			con = c.getConstructor( empty );
			
			m_dataBean = (DataBeanOpaque)con.newInstance(null);		
			Method getQryListM = null;
			mArray = c.getMethods();
			for ( int j = 0; j < mArray.length; j++ ) {
				// getQry<function> is overloaded: the one-argument form returns a single row and
				// is kept for getAttribute, while the no-argument form returns the whole list.
				if ( mArray[j].getName().equals( rpyMethodName ) && mArray[j].getParameterTypes().length == 1) {
					m_getQryM = mArray[j];  
				}
				if ( mArray[j].getName().equals( rpyMethodName ) && mArray[j].getParameterTypes().length == 0) {
					getQryListM = mArray[j];  
				}            
			}
		
			
			m_dataBean.deserializeXML(new ByteArrayInputStream(bytes), false);
			m_rpyList = (List)getQryListM.invoke(m_dataBean,null);		
			
			m_rpyClass = Class.forName(rpyClassName);
				
		} catch (JMSException jmse) {
			jmse.printStackTrace();
			throw new OmsDbException("Exception occurred: " + jmse.toString());
		} catch (Exception jmse) {
			jmse.printStackTrace();
			throw new OmsDbException("non JMS exception occurred: " + jmse.toString());
		} finally {
			// Closing the connection also closes its session, sender and receiver, on success and
			// on failure alike.
			if ( queueConnection != null )
			try {
				queueConnection.close();
			} catch (JMSException jmsexception) {}
		} 
	}
	

    /**
     * Takes the row at index through m_getQryM, calls get<name> on that row, then calls getData on
     * the column object found through the class named from the package name and the converted
     * attribute name.
     */
    public String getAttribute (int index, String attname) throws Exception{
		String colClassName = m_packageName + OmsNNSYSource.upperCaseToJava(attname);
		
		Object[] paraArgs = new Object[1];
		paraArgs[0] = new Integer(index);
		Object rpy = m_getQryM.invoke(m_dataBean,paraArgs);
		
		String result = (String)Class.forName(colClassName).getMethod("getData",(Class[])null).
						invoke(m_rpyClass.getMethod("get"+OmsNNSYSource.upperCaseToJava(attname),(Class[])null).
						invoke(rpy,(Object[])null),(Object[])null);

		return result;
								
	}
	
	/**
	 * -1 means the reply bean returned no list, which is different from an empty reply list of
	 * size 0.
	 */
	public int getCount() {
		if (m_rpyList == null)
			return -1;
		else
			return m_rpyList.size();
	}

}
