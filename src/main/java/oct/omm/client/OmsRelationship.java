/*
 * Client-side handle for a relationship or virtual-organization record kept on the OMS server.
 * Each changing method checks its arguments, packs them into an OmsPackage under a command code,
 * and sends it through the session's communicator or, with no session, through the static OmsComm
 * path. Local fields change only after the server replies, so the object follows the server's
 * state. Create, delete, expression changes and scope changes also write an audit record marked
 * success or failure, and audit problems never change the outcome. Delete and the update methods
 * need the id set by a prior create or by setId.
 */
package oct.omm.client;

import java.io.Serializable;

import oct.omm.audit.OmsAudit;
import oct.omm.audit.OmsAuditCreateRecord;
import oct.omm.audit.OmsAuditDeleteRecord;
import oct.omm.audit.OmsAuditUpdateRecord;
import oct.omm.common.OmsComm;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsNotFoundException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsPackage;
import oct.omm.common.OmsParamException;
import oct.omm.server.OmsConnectionPool;
import oct.omm.server.OmsPoolManager;

/**
 * OmsRelationship is a client-side object.  It corresponds to
 *    - a relationship defined by the OMS user
 *    - a virtual organization
 *
 * OmsRelationship contains methods to perform the following operations
 *    - creates a relationship in the system
 *    - creates a virtual organization in the system
 *    - deletes a relationship in the system
 *    - updates the description, owner org, expression and scope of a relationship
 */

public class OmsRelationship extends OmsObject implements Serializable
{
  /**
   * Explicit serial version id; Java serialization compares it when reading and rejects a stream
   * whose id differs. The transient m_session is left out of the serialized form.
   */
  static final long serialVersionUID = -855117649486258070L;

  /** relationship type *  */
  protected int m_type;

  /** relationship expression *  */
  protected String m_expr;

  /** scope of relationship *  */
  protected OmsObList m_scope;

  /** description of relationship *  */
  protected String m_desc;

  /**
   * oms session object associated
   * with this relationship
   */
  transient protected OmsSession m_session;
  
  /** Owner of Relationship **/
  protected String m_owner;
  /**
   * Constructor
   */
  public OmsRelationship()
  {

  }

  /**
   * Constructor
   *
   * @param sess
   *                  session object
   */
  public OmsRelationship(OmsSession sess)
  {
    // With a session, each request goes through its communicator and audit records can be written.
    // Without one, requests use OmsComm.sendAndReceive, and the audit step throws inside its try
    // and is skipped.
    m_session = sess;
  }

  /**
   * Creates a relationship entry in the schema.
   *
   * @param relName
   *              relationship name
   * @param relExpr
   *              relationship expression
   * @param relScope
   *              relationship scope
   *
   */
  public void create(String relName, String relExpr, OmsObList relScope)
          throws OmsException, OmsDupException, OmsParamException
  {
    // Plain relationship: no moderator, control level -1, screening off and an empty owner org, so
    // all validation and auditing happen in createVirtualGroup.
    createVirtualGroup(relName, relExpr, relScope, null, null,
                       -1, false,"");
  }

  /**
   * Creates a relationship entry in the schema.
   *
   * @param relName
   *              relationship name
   * @param relExpr
   *              relationship expression
   * @param relScope
   *              relationship scope
   *
   */
  public void create(String relName, String relExpr, OmsObList relScope, String desc)
          throws OmsException, OmsDupException, OmsParamException
  {
    // Same as the three-argument form but keeps a description; a null desc becomes an empty string
    // in createVirtualGroup.
    createVirtualGroup(relName, relExpr, relScope, desc, null,
                       -1, false,"");
  }
  
  /**
   * Creates a relationship with a description and an owning organization, still with no moderator,
   * control level -1 and screening off.
   */
  public void create(String relName, String relExpr, OmsObList relScope, String desc, String ownerOrg)
  			throws OmsException, OmsDupException, OmsParamException
  	{
	    createVirtualGroup(relName, relExpr, relScope, desc, null,
	                       -1, false, ownerOrg);
  }
  
  
  /**
   * Creates a virtual organization entry in the schema.
   *
   * @param relName
   *              relationship name
   * @param relExpr
   *              relationship expression
   * @param relScope
   *              relationship scope
   *
   */
  public void createVirtualGroup(String relName, String relExpr,
                                 OmsObList relScope, String desc,
                                 String moderator, int cLevel,
                                 boolean bScreen, String ownerOrg)
          throws OmsException, OmsDupException, OmsParamException
  {
    // Checks run in this order, and the first failure throws before anything is sent. The name
    // must be non-empty, free of illegal characters and at most 255 characters. The expression
    // must be non-empty, at most 255 characters and have balanced parentheses. The scope must be
    // non-empty with a named entry in every position.
    if (relName.length() <= 0)
      throw new OmsParamException("Null relationship name detected.");
    
    if (OmsObject.hasIllegalChar(relName))
    	throw new OmsParamException("Invalid relationship name.");
    
    if (relName.length() > 255)
      throw new OmsParamException("Relationship name exceed max length.");
    if (relExpr.length() <= 0)
      throw new OmsParamException(
              "Null relationship expression detected.");
    if (relExpr.length() > 255)
      throw new OmsParamException("Relationship expression exceed max length.");
    // Unlike the other checks, this one throws a plain OmsException rather than OmsParamException,
    // so callers that catch only parameter errors will not see it.
    if (invalidExpr(relExpr))
      throw new OmsException("Encountered invalid expression.");
    if (relScope.size() == 0)
      throw new OmsParamException("Organization scope not specified.");

    // Each scope entry is cast to OmsObject, and a single entry with a null name rejects the whole
    // request.
    for (int i = 0; i < relScope.size(); i++)
      if (((OmsObject) relScope.elementAt(i)).getName() == null)
        throw new OmsParamException("Organization not specified.");

    // Optional text fields travel as empty strings rather than null, and these normalized values
    // are also the ones stored locally after success.
    if (desc == null)
      desc = "";
    if(ownerOrg == null)
    	ownerOrg = "";
    if (moderator == null)
      moderator = "";
   
    
    // create a command package for virtual organization creation
    OmsPackage request = new OmsPackage(OMS_CREATE_REL);
    // The server reads these fields by position, so the insertion order must match its decoder:
    // name, type, expression, scope, description, moderator, control level, screen flag, owner
    // org. m_type is sent as it stands and create never assigns it, so an unset type goes out as
    // 0; call setType first when another type is wanted.
    request.insert(relName);
    request.insert(m_type);
    request.insert(relExpr);
    request.insert(relScope);
    request.insert(desc);
    request.insert(moderator);
    request.insert(cLevel);
    request.insert(bScreen);
    request.insert(ownerOrg);

    // extract everything to construct the relationship object
    int relId = 0;
    
    try
    {
      // send the request to server
      OmsPackage reply = null;

      // Requests go through the session's communicator when one was supplied, otherwise through
      // the static OmsComm entry point.
      if (m_session == null)
        reply = OmsComm.sendAndReceive(request);
      else
        reply = m_session.m_comm.sendAndReceiveWithThis(request);

      // extract reply
      relId = reply.getInt();
      m_id = reply.getInt();
      setScope((OmsObList) reply.getObject());

      // set the members of relationships object
      setName(relName);
      // Local fields are filled only after a successful reply, using the normalized desc and
      // ownerOrg.
      setExpr(relExpr);
      setId(relId);
      setDescription(desc);
      setOwnerOrg(ownerOrg);

      // A role subclass also keeps the moderator, control level and screen flag that were sent; a
      // plain relationship ignores them.
      if (this instanceof OmsRole)
      {
        ((OmsRole) this).setModerator(moderator);
        ((OmsRole) this).setControlLevel(cLevel);
        ((OmsRole) this).setScreen(bScreen);
      }

      // Success audit: a create record flagged true, carrying this object, the session user, the
      // pool's user@URL string and today's date as java.sql.Date. Every exception here is caught,
      // including the one raised when m_session is null, so a completed create is never reported
      // as failed.
      try
      {
    	      String userID;
      	userID = m_session.getOmsUser().getUserName();

      	// The database string is the pool's user name and URL joined by '@', found through the
      	// session's pool name.
      	OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
      	String databaseString  = pool.getUserName()+"@"+pool.getURL();
      	
      	int objectID           = this.getId();
      	// Object type 0 is what every create and update audit record in this class receives.
      	int objectType         = 0;
      	
      	OmsAudit audit = null;
      	
      	// Insert audit object
      	try
      	{
      		audit = OmsAudit.getInstance();
      		
      		// Create the create record object
      		
      		try
      		{
      			audit.addAuditRecord(new OmsAuditCreateRecord(userID,
      					new java.sql.Date((new java.util.Date()).getTime()),
      					databaseString,objectID,this,objectType,true));
      		}
      		catch(Exception e)
      		{
      			System.out.println("Could not write record due to exception:"+e);
      		}
      	}
      	catch(Exception e)
      	{	}
      }
      catch(Exception e)
      {	}
    }
    catch (OmsException e)
    {
    	// Failure audit for an OmsException: the same create record, flagged false. It uses
    	// this.getId(), which still holds the value from before the call when the send itself
    	// failed. The original exception is then rethrown unchanged.
    	try
        {
        	    String userID;
        	userID = m_session.getOmsUser().getUserName();

        	OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
        	String databaseString  = pool.getUserName()+"@"+pool.getURL();
        	
        	int objectID           = this.getId();
        	int objectType         = 0;
        	
        	OmsAudit audit = null;
        	
        	// Insert audit object
        	try
        	{
        		audit = OmsAudit.getInstance();
        		
        		// Create the create record object
        		
        		try
        		{
        			audit.addAuditRecord(new OmsAuditCreateRecord(userID,
        					new java.sql.Date((new java.util.Date()).getTime()),
        					databaseString,objectID,this,objectType,false));
        		}
        		catch(Exception ex)
        		{
        			System.out.println("Could not write record due to exception:"+ex);
        		}
        	}
        	catch(Exception ex)
        	{	}
        }
        catch(Exception ex)
        {	}
    	throw e;
    }
    catch (Exception e)
    {
    	// Any other exception, such as a ClassCastException from the reply cast, is audited the
    	// same way, then reported as an OmsException so callers only see the declared types.
    	try
        {
        	    String userID;
        	userID = m_session.getOmsUser().getUserName();

        	OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
        	String databaseString  = pool.getUserName()+"@"+pool.getURL();
        	
        	int objectID           = this.getId();
        	int objectType         = 0;
        	
        	OmsAudit audit = null;
        	
        	// Insert audit object
        	try
        	{
        		audit = OmsAudit.getInstance();
        		
        		// Create the create record object
        		
        		try
        		{
        			audit.addAuditRecord(new OmsAuditCreateRecord(userID,
        					new java.sql.Date((new java.util.Date()).getTime()),
        					databaseString,objectID,this,objectType,false));
        		}
        		catch(Exception ex)
        		{
        			System.out.println("Could not write record due to exception:"+ex);
        		}
        	}
        	catch(Exception ex)
        	{	}
        }
        catch(Exception ex)
        {	}
    	
    	// The stack trace is printed before wrapping because only e.toString() survives in the
    	// rethrown OmsException.
    	e.printStackTrace();
      throw new OmsException(e.toString());
    }
  }

  /**
   * Deletes a relationship entry in the schema.
   *
   */
  public void delete() throws OmsException, OmsNotFoundException
  {
    // An id of 0 marks an object never given an id by create or setId, so nothing is sent.
    if (getId() == 0)
      throw new OmsException("Cannot delete null relationship object.");
    OmsPackage request = new OmsPackage(OMS_DELETE_REL);
    // The id alone identifies the record. The reply carries nothing used here, so it is discarded
    // and local fields are left as they were.
    request.insert(getId());
    try
    {
      if (m_session == null)
        OmsComm.sendAndReceive(request);
      else
        m_session.m_comm.sendAndReceiveWithThis(request);
      
      // Delete records take only the id, not the object or a type, and are flagged true on
      // success. The failure branches below write the same record flagged false.
      try
      {
    	      String userID;
      	userID = m_session.getOmsUser().getUserName();

      	OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
      	String databaseString  = pool.getUserName()+"@"+pool.getURL();
      	
      	int objectID           = this.getId();
      	int objectType         = 0;
      	
      	OmsAudit audit = null;
      	
      	// Insert audit object
      	try
      	{
      		audit = OmsAudit.getInstance();
      		
      		// Create the delete record object
      		
      		try
      		{
      			audit.addAuditRecord(new OmsAuditDeleteRecord(userID,
      					new java.sql.Date((new java.util.Date()).getTime()),
      					databaseString,objectID,true));
      		}
      		catch(Exception e)
      		{
      			System.out.println("Could not write record due to exception:"+e);
      		}
      	}
      	catch(Exception e)
      	{	}
      }
      catch(Exception e)
      {	}
    }
    catch (OmsException e)
    {
    	// Failure audit for a server OmsException, after which the original exception is rethrown
    	// as-is.
    	try
        {
        	    String userID;
        	userID = m_session.getOmsUser().getUserName();

        	OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
        	String databaseString  = pool.getUserName()+"@"+pool.getURL();
        	
        	int objectID           = this.getId();
        	int objectType         = 0;
        	
        	OmsAudit audit = null;
        	
        	// Insert audit object
        	try
        	{
        		audit = OmsAudit.getInstance();
        		
        		// Create the delete record object
        		
        		try
        		{
        			audit.addAuditRecord(new OmsAuditDeleteRecord(userID,
        					new java.sql.Date((new java.util.Date()).getTime()),
        					databaseString,objectID,false));
        		}
        		catch(Exception ex)
        		{
        			System.out.println("Could not write record due to exception:"+ex);
        		}
        	}
        	catch(Exception ex)
        	{	}
        }
        catch(Exception ex)
        {	}
    	throw e;
    }
    catch (Exception e)
    {
    	try
        {
        	    String userID;
        	userID = m_session.getOmsUser().getUserName();

        	OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
        	String databaseString  = pool.getUserName()+"@"+pool.getURL();
        	
        	int objectID           = this.getId();
        	int objectType         = 0;
        	
        	OmsAudit audit = null;
        	
        	// Insert audit object
        	try
        	{
        		audit = OmsAudit.getInstance();
        		
        		// Create the delete record object
        		
        		try
        		{
        			audit.addAuditRecord(new OmsAuditDeleteRecord(userID,
        					new java.sql.Date((new java.util.Date()).getTime()),
        					databaseString,objectID,false));
        		}
        		catch(Exception ex)
        		{
        			System.out.println("Could not write record due to exception:"+ex);
        		}
        	}
        	catch(Exception ex)
        	{	}
        }
        catch(Exception ex)
        {	}
    	// Wrapped with getMessage() here, unlike the toString() used in createVirtualGroup, so the
    	// original exception class name is not part of the message.
    	throw new OmsException(e.getMessage());
    }
  }

  /**
   * Updates the description of an existing relationship entry in the schema.
   *
   */
  public void updateDescription(String desc) throws OmsException,
          OmsParamException
  {
    // Null clears the description to an empty string, and the id check runs after this. m_desc
    // changes only once the server accepts the request, and no audit record is written for
    // description changes.
    if (desc == null)
      desc = "";
    if (getId() == 0)
      throw new OmsException("Null relationship object.");

    OmsPackage request = new OmsPackage(OMS_UPDATE_RELDESC);
    request.insert(getId());
    request.insert(desc);

    try
    {
      if (m_session == null)
        OmsComm.sendAndReceive(request);
      else
        m_session.m_comm.sendAndReceiveWithThis(request);

      setDescription(desc);
    }
    catch (OmsException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new OmsException(e.getMessage());
    }
  }
  
public void updateOwnerOrg(String ownerOrg) throws OmsException,
			          OmsParamException
{
      // Same protocol as updateDescription under the owner-org command: null becomes empty, id 0
      // is refused, m_owner changes only after a reply, and no audit is written.
      if (ownerOrg == null)
      	ownerOrg = "";
      if (getId() == 0)
        throw new OmsException("Null relationship object.");
  
      OmsPackage request = new OmsPackage(OMS_UPDATE_RELOWNER);
      request.insert(getId());
      request.insert(ownerOrg);
  
      try
      {
        if (m_session == null)
          OmsComm.sendAndReceive(request);
        else
          m_session.m_comm.sendAndReceiveWithThis(request);
  
        setOwnerOrg(ownerOrg);
      }
      catch (OmsException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new OmsException(e.getMessage());
      }
    }

  /**
   * Updates an existing relationship entry in the schema.
   *
   * @param relExpr
   *              relationship expression
   *
   */
  public void updateExpr(String relExpr) throws OmsException,
          OmsParamException
  {

    // The limit here is 1024 characters while createVirtualGroup allows only 255, so an expression
    // can grow past its creation-time limit through this method. Length checks run before the id
    // check, so a bad expression is reported even on an object with no id.
    if (relExpr.length() <= 0)
      throw new OmsParamException(
              "Null relationship expression detected.");
    if (relExpr.length() > 1024)
      throw new OmsParamException("Relationship expression exceed max length.");
    if (getId() == 0)
      throw new OmsException("Null relationship object.");
    // Balance is checked last, and an unbalanced expression throws OmsException rather than a
    // parameter exception.
    if (invalidExpr(relExpr))
      throw new OmsException("Encountered invalid expression.");

    OmsPackage request = new OmsPackage(OMS_UPDATE_RELEXPR);
    request.insert(getId());
    request.insert(relExpr);

    try
    {
      if (m_session == null)
        OmsComm.sendAndReceive(request);
      else
        m_session.m_comm.sendAndReceiveWithThis(request);

      // m_expr is updated before auditing, so the object handed to the update record already
      // carries the new expression.
      setExpr(relExpr);
      
      try
      {
    	      String userID;
      	userID = m_session.getOmsUser().getUserName();

      	OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
      	String databaseString  = pool.getUserName()+"@"+pool.getURL();
      	
      	int objectID           = this.getId();
      	int objectType         = 0;
      	
      	OmsAudit audit = null;
      	
      	// Insert audit object
      	try
      	{
      		audit = OmsAudit.getInstance();
      		
      		// Create the update record object
      		
      		try
      		{
      			audit.addAuditRecord(new OmsAuditUpdateRecord(userID,
      					new java.sql.Date((new java.util.Date()).getTime()),
      					databaseString,objectID,this,objectType,true));
      		}
      		catch(Exception e)
      		{
      			System.out.println("Could not write record due to exception:"+e);
      		}
      	}
      	catch(Exception e)
      	{	}
      }
      catch(Exception e)
      {	}
    }
    catch (OmsException e)
    {
    	// On failure m_expr still holds the old expression, so the false-flagged update record
    	// receives the object unchanged.
    	try
        {
        	    String userID;
        	userID = m_session.getOmsUser().getUserName();

        	OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
        	String databaseString  = pool.getUserName()+"@"+pool.getURL();
        	
        	int objectID           = this.getId();
        	int objectType         = 0;
        	
        	OmsAudit audit = null;
        	
        	// Insert audit object
        	try
        	{
        		audit = OmsAudit.getInstance();
        		
        		// Create the update record object
        		
        		try
        		{
        			audit.addAuditRecord(new OmsAuditUpdateRecord(userID,
        					new java.sql.Date((new java.util.Date()).getTime()),
        					databaseString,objectID,this,objectType,false));
        		}
        		catch(Exception ex)
        		{
        			System.out.println("Could not write record due to exception:"+ex);
        		}
        	}
        	catch(Exception ex)
        	{	}
        }
        catch(Exception ex)
        {	}
    	throw e;
    }
    catch (Exception e)
    {
    	try
        {
        	    String userID;
        	userID = m_session.getOmsUser().getUserName();

        	OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
        	String databaseString  = pool.getUserName()+"@"+pool.getURL();
        	
        	int objectID           = this.getId();
        	int objectType         = 0;
        	
        	OmsAudit audit = null;
        	
        	// Insert audit object
        	try
        	{
        		audit = OmsAudit.getInstance();
        		
        		// Create the update record object
        		
        		try
        		{
        			audit.addAuditRecord(new OmsAuditUpdateRecord(userID,
        					new java.sql.Date((new java.util.Date()).getTime()),
        					databaseString,objectID,this, objectType,false));
        		}
        		catch(Exception ex)
        		{
        			System.out.println("Could not write record due to exception:"+ex);
        		}
        	}
        	catch(Exception ex)
        	{	}
        }
        catch(Exception ex)
        {	}
    	throw new OmsException(e.getMessage());
    }
  }

  /**
   * Updates an existing relationship entry in the schema.
   *
   * @param relScope
   *              relationship scope
   *
   */
  public void updateScope(OmsObList relScope) throws OmsException,
          OmsParamException
  {
    OmsPackage request, reply;

    // The scope must be non-empty and every entry must be named; these checks come before the id
    // test, which refuses id 0 afterwards.
    if (relScope.size() == 0)
      throw new OmsParamException("Organization scope not specified.");

    String data = "";
    for (int i = 0; i < relScope.size(); i++)
    {
      if (((OmsObject) relScope.elementAt(i)).getName() == null)
        throw new OmsParamException("Organization not specified.");
      data = data + ((OmsObject) relScope.elementAt(i)).getName() + "="
              + getId();
    }

    if (getId() == 0)
      throw new OmsException("Null relationship object.");

    // Only the id and the new list are sent.
    request = new OmsPackage(OMS_UPDATE_RELSCOPE);
    request.insert(getId());
    request.insert(relScope);

    try
    {
      // The server replies with the scope it stored, and that returned list, not relScope, becomes
      // m_scope.
      if (m_session == null)
        reply = OmsComm.sendAndReceive(request);
      else
        reply = m_session.m_comm.sendAndReceiveWithThis(request);

      // construct the object
      setScope((OmsObList) reply.getObject());
      
      // Success is audited with an update record flagged true after m_scope has been replaced. The
      // failure branches below write the same record flagged false without touching m_scope.
      try
      {
    	      String userID;
      	userID = m_session.getOmsUser().getUserName();

      	OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
      	String databaseString  = pool.getUserName()+"@"+pool.getURL();
      	
      	int objectID           = this.getId();
      	int objectType         = 0;
      	
      	OmsAudit audit = null;
      	
      	// Insert audit object
      	try
      	{
      		audit = OmsAudit.getInstance();
      		
      		// Create the update record object
      		
      		try
      		{
      			audit.addAuditRecord(new OmsAuditUpdateRecord(userID,
      					new java.sql.Date((new java.util.Date()).getTime()),
      					databaseString,objectID,this,objectType,true));
      		}
      		catch(Exception e)
      		{
      			System.out.println("Could not write record due to exception:"+e);
      		}
      	}
      	catch(Exception e)
      	{	}
      }
      catch(Exception e)
      {	}
    }
    catch (OmsException e)
    {
    	try
        {
        	    String userID;
        	userID = m_session.getOmsUser().getUserName();

        	OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
        	String databaseString  = pool.getUserName()+"@"+pool.getURL();
        	
        	int objectID           = this.getId();
        	int objectType         = 0;
        	
        	OmsAudit audit = null;
        	
        	// Insert audit object
        	try
        	{
        		audit = OmsAudit.getInstance();
        		
        		// Create the update record object
        		
        		try
        		{
        			audit.addAuditRecord(new OmsAuditUpdateRecord(userID,
        					new java.sql.Date((new java.util.Date()).getTime()),
        					databaseString,objectID,this,objectType,false));
        		}
        		catch(Exception ex)
        		{
        			System.out.println("Could not write record due to exception:"+ex);
        		}
        	}
        	catch(Exception ex)
        	{	}
        }
        catch(Exception ex)
        {	}
    	throw e;
    }
    catch (Exception e)
    {
    	try
        {
        	    String userID;
        	userID = m_session.getOmsUser().getUserName();

        	OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
        	String databaseString  = pool.getUserName()+"@"+pool.getURL();
        	
        	int objectID           = this.getId();
        	int objectType         = 0;
        	
        	OmsAudit audit = null;
        	
        	// Insert audit object
        	try
        	{
        		audit = OmsAudit.getInstance();
        		
        		// Create the update record object
        		
        		try
        		{
        			audit.addAuditRecord(new OmsAuditUpdateRecord(userID,
        					new java.sql.Date((new java.util.Date()).getTime()),
        					databaseString,objectID,this,objectType,false));
        		}
        		catch(Exception ex)
        		{
        			System.out.println("Could not write record due to exception:"+ex);
        		}
        	}
        	catch(Exception ex)
        	{	}
        }
        catch(Exception ex)
        {	}
    	throw new OmsException(e.getMessage());
    }
  }

  /**
   * Invalid Expression checking: an expression is invalid when
   * its parentheses are not balanced.
   */
  private boolean invalidExpr(String expr)
  {
    // Counts net parentheses: each '(' adds one and each ')' subtracts one. For "(a&(b)" the count
    // ends at 1, so the expression is invalid; for "(a)(b)" it ends at 0. Only the final total is
    // checked, so ")a(" also ends at 0 and passes.
    int parenthesis = 0;
    for (int i = 0; i < expr.length(); i++)
    {
      if (expr.charAt(i) == '(')
        parenthesis++;
      else if (expr.charAt(i) == ')')
        parenthesis--;
    }
    if (parenthesis != 0)
      return true;
    return false;
  }

  /**
   * Gets the relationship type
   *
   * @return integer
   *         the type of relationship
   */
  public int getType()
  {
    return m_type;
  }

  /**
   * Sets the relationship type
   *
   * @param type
   *              the type of relationship
   */
  public void setType(int type)
  {
    // Local only; createVirtualGroup sends this value with the create request.
    m_type = type;
  }

  /**
   * Gets the relationship expression
   *
   * @return String
   *         the relationship expression
   */
  public String getExpr()
  {
    return m_expr;
  }

  /**
   * Sets the relationship expression
   *
   * @param expr
   *              the relationship expression
   */
  public void setExpr(String expr)
  {
    // Local only; use updateExpr to change the expression on the server.
    m_expr = expr;
  }

  /**
   * Gets the relationship scope
   *
   * @return OmsObList
   *         the relationship scope
   */
  public OmsObList getScope()
  {
    return m_scope;
  }

  /**
   * Sets the relationship scope
   *
   * @param scope
   *              the relationship scope
   */
  public void setScope(OmsObList scope)
  {
    // Local only; updateScope sends the change and then stores the list the server returns.
    m_scope = scope;
  }

  /**
   * Prints the relationship scope
   */
  public void printScope()
  {
    // Prints one scope name per line to standard output; m_scope must already be set by create,
    // updateScope or setScope.
    for (int i = 0; i < m_scope.size(); i++)
    {
      String s = ((OmsObject) m_scope.elementAt(i)).getName();
      System.out.println(s);
    }
  }
  
  /**
   * Gets the relationship description
   *
   * @return String
   *         the relationship description
   */
  public String getDescription()
  {
    return m_desc;
  }

  /**
   * Sets the relationship description
   *
   * @param desc
   *              the relationship description
   */
  public void setDescription(String desc)
  {
    // Local only; updateDescription stores a new description on the server.
    m_desc = desc;
  }      
  
  /**
   * Gets the relationship owner org
   *
   * @return String
   *         the relationship owner org
   */
  public String getOwnerOrg()
  {
    return m_owner;
  }

  /**
   * Sets the relationship owner org
   *
   * @param ownerOrg
   *              the relationship owner org
   */
  public void setOwnerOrg(String ownerOrg)
  {
    // Local only; updateOwnerOrg stores the change on the server.
    m_owner = ownerOrg;
  }
}
