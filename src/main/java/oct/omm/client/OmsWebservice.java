package oct.omm.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import oct.omm.util.OmsXMLDriver;

/**	Class OmsWebservice calls the OMM org web service
 */
public class OmsWebservice
{
	/**
	 * One Jersey client is shared by all calls. The null checks recreate it if it has been
	 * cleared.
	 */
	private static Client client = Client.create();
	/**
	 * The markers are entity-escaped, so only Domain elements that appear as escaped text are
	 * matched, not raw tags.
	 */
	static final String BEG_DOM = "&lt;Domain&gt;";
	static final String END_DOM = "&lt;/Domain&gt;";
  
  /**
  * Evaluates an expression through the web service and returns its JSON reply.
  */
  public static String eval(String wsURL, String orgName, String username, String password, String expr, String otherParams)
  {
  	String retJSON = null;
  	if (client == null)
  	{
  		client = Client.create();
  	}
  	//check if the url ends with "/", if no, add it.
  	if (!wsURL.endsWith("/"))
  	{
  		wsURL = wsURL + "/";
  	}
  	//add resource now
  	String resource = wsURL + "ommorg/eval";
  	
  	// Because of the added slash, a base of "ws" and of "ws/" both become "ws/ommorg/eval".
  	WebResource webResource = client.resource(resource);
  	if (webResource == null)
  	{
  		return null;
  	}
  	else
  	{
  		MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
  		formData.add("orgName", orgName);
  		formData.add("username", username);
  		formData.add("password", password);
  		formData.add("expr", expr);
  		formData.add("oth", otherParams);
  		
  		// This is a form-encoded POST. The HTTP status is not checked, so an error page body is
  		// returned like any other reply.
  		ClientResponse clientResponse = webResource.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).post(ClientResponse.class, formData);
  		if (clientResponse == null)
  		{
  			return null;
  		}
  		else
  		{
  			retJSON = clientResponse.getEntity(String.class);
  			return retJSON;
  		}
  	}
  }


	/**
	 * Sends the member's XML, without its domain parts, to the web service
	 * and returns its JSON reply.
	 * 
	 * @throws Exception
	 *             when an error occurs
	 */
	public static String cloneBot(String username, String password, String wsURL, OmsMember mem) throws Exception {
		if (client == null) {
			client = Client.create();
		}
		// A base starting with "https" also starts with "http", so it is left as is.
		if (!wsURL.startsWith("http")) wsURL = "http://"+wsURL;
		// check if the url ends with "/", if no, add it.
		if (!wsURL.endsWith("/")) {
			wsURL = wsURL + "/";
		}
		// add resource now
		String resource = wsURL + "ommorg/cloneBot";
		String xml = OmsXMLDriver.getXmlFromMember(mem);
		xml = removeDomain(xml);
		WebResource webResource = client.resource(resource);
		
		if (webResource == null) {
			return null;
		} else {
			MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
			formData.add("username", username);
			formData.add("password", password);
			formData.add("orgName", mem.getOrganization().getName());
			formData.add("memName", mem.getName());
			formData.add("xml", xml);
			
			System.out.println("WS call cloneBot, XML = " + xml);
			ClientResponse clientResponse = webResource.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).post(ClientResponse.class, formData);
			if (clientResponse == null) {
				return null;
			} else {
				return clientResponse.getEntity(String.class);
			}
		}
	}
	
	// strips every escaped Domain element from the xml
	private static String removeDomain(String xml) {
		int idx1;
		int idx2 = 0;
		StringBuffer sBuf = new StringBuffer(4096);
		
		// Text between the markers is cut out, for example "a&lt;Domain&gt;x&lt;/Domain&gt;b"
		// becomes "ab". Copying resumes after each end marker.
		while ((idx1 = xml.indexOf(BEG_DOM, idx2)) != -1) {
			if (idx1 > idx2) {
				sBuf.append(xml.substring(idx2, idx1));
			}
			idx2 = xml.indexOf(END_DOM, idx1+BEG_DOM.length()) + END_DOM.length();
		}
		sBuf.append(xml.substring(idx2));
		return sBuf.toString();
	}
}
