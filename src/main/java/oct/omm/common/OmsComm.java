package oct.omm.common;

import java.io.DataOutputStream;
import java.io.IOException;

import oct.omm.client.OmsSession;
import oct.omm.server.OmsProcessor;

/**
 * The communication class for the client.
 * The methods in this class provide a way to send commands to the OMM server and hence access data.
 *
 */
public class OmsComm{

	
	private static String NO_CONNECTION = "No connection";
	private static final int BUFFER_SIZE = 1024;

	private boolean    m_fromClient = true;
	private OmsSession m_session;

	private long        m_lastAccessTime;
	private boolean     m_gotRequest;

    /**
     * Construct a communication object.
     *
     * @param session
     * @throws OmsException
     */
    public OmsComm(OmsSession session)throws OmsException
			{
        this.m_session = session;
    }

    /**
     * Without a session there is no connection; this always fails.
     *
     * @param request The request package.
     * @return never returns normally
     * 
     * @throws OmsException always
     */
    static public OmsPackage sendAndReceive(OmsPackage request)throws OmsException
    {
    	try
		{	
    		System.out.println("Default session is used!");
    		throw new OmsException(NO_CONNECTION);
		}
	    catch (NullPointerException e)
		{
	    	e.printStackTrace();
	    	System.out.println("Default session is used inside exception!");
	    	throw new OmsException(NO_CONNECTION);
		}
    	
    	
    }
    
    
    /**
     * Send the request to the server and wait for a response.
     *
     * @param request The request package.
     * @return The response package.
     * 
     * @throws OmsException
     */
    public OmsPackage sendAndReceiveWithThis(OmsPackage request)throws OmsException{
    	try{
			OmsPackage pkg = OmsProcessor.process(request,m_session);
			if (pkg != null && pkg.getTypeId() < 0) { // an error reply: OmsPackage(byte[]) throws what it stands for (it reads one of pack's two leading ints)
				byte[] packed = pkg.pack();
				new OmsPackage(java.util.Arrays.copyOfRange(packed, 4, packed.length));
			}
			return pkg;
		}catch (NullPointerException e){
	    	e.printStackTrace();
	    	System.out.println("called sendAndReceive before there is a valid connection newstacktrace!");
	    	throw new OmsException(NO_CONNECTION);
		}
    	
    	
    }

    /**
     * Return the time of the last access.
     *
     * @return The time of the last acccess
     */
    public long getLastAccessTime() {
        return m_lastAccessTime;
    }

    /**
     * Return the status of the request.
     *
     * @return The status of the request
     */
    public boolean getGotRequest() {
        return m_gotRequest;
    }

    /**
     * Send the request to the server, discarding the response.
     *
     * @param comm The request package.
     * @throws OmsException 
     */
	public synchronized void sendPackage(OmsPackage comm) throws OmsException {

		m_lastAccessTime = System.currentTimeMillis();
		m_gotRequest = false;
		OmsProcessor.process(comm, m_session);
	}
	
    /**
     * Send the request to the server and wait for a response.
     *
     * @param request The request package.
     * @return The response package.
     * 
     * @throws OmsException
     */
    public synchronized OmsPackage sendAndReceivePackage(OmsPackage request)throws OmsException{
    	return OmsProcessor.process(request, m_session);
    }
    
    
    private static void writeDecode(DataOutputStream out, byte [] src, int size) throws IOException {
        int i,j;
        byte c;
        byte result[] = new byte[BUFFER_SIZE+100];
        
        for (i=0, j=0; i<size; i++) {
            if ((c = src[i]) == 37) {   // the '%' symbol
                c = src[++i];
                if (c == 'n') {
                    result[j++] = 10;
                }
            }
            else {
                result[j++] = c;
            }         
        }
        
        out.write(result,0,j);
    }
}
