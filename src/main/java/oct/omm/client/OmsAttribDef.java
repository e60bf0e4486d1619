package oct.omm.client;

import java.io.Serializable;
import java.sql.Date;

import oct.omm.audit.OmsAudit;
import oct.omm.audit.OmsAuditCreateRecord;
import oct.omm.audit.OmsAuditDeleteRecord;
import oct.omm.audit.OmsAuditReadRecord;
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
 * Definition of an attribute: its name and id (held by OmsObject), its data type and its
 * constraint. Create, delete and getOrgList send their requests through m_session.
 */
public class OmsAttribDef extends OmsObject implements Serializable
{
  static final long serialVersionUID=-6255188363737303806L;
  /**
   * Transient, so a deserialized copy has no session. The no-argument constructors also leave it
   * null.
   */
  private transient OmsSession	m_session;

  // Attribute (primitive) data types
  public static final int 	OMS_INT = 1;
  public static final int 	OMS_FLOAT = 2;
  public static final int 	OMS_STRING = 3;
  public static final int 	OMS_RAW = 4;
  public static final int 	OMS_DATE = 6;
  
  /**
   * Inclusive bounds that create uses to check newType.
   */
  public static final int 	OMS_MIN_TYPE = 1;
  public static final int   OMS_MAX_TYPE = 6;

  // Attribute constraints
  public static final int	OMS_SINGLE_UNIQUE = 1;
  public static final int	OMS_SINGLE = 2;	
  public static final int	OMS_MULTIPLE = 3;
	
  // date format
  public static final String OMS_DATEFORMAT = new
    String("ddMMMyyyy HH:mm:ss");
	
  /**
   * Stays 0 until it is set from a server reply or by create. 0 matches no OMS_ type, so
   * getTablePrefix returns null for it.
   */
  private int		m_type;
  private int		m_constraint;
  private String 	m_externName;
  private boolean	m_bRequire;
  private int		m_extern;
  private String	m_externColName;

  private String  m_dSource;
  private String	m_dTable;
  private String  m_dColumn;

  // Constructor
  public OmsAttribDef()
    {
      m_session = null;
      m_type = 0;
      m_constraint = 0;
      m_externName = new String();
      m_bRequire = false;
      m_extern = 0;
      m_externColName = new String();
	
      m_dSource = new String();
      m_dTable = new String();
      m_dColumn = new String();
    }
	
  public OmsAttribDef(OmsSession sess)
    {
      m_session = sess;
      m_type = 0;
      m_constraint = 0;
      m_externName = new String();
      m_bRequire = false;
      m_extern = 0;
      m_externColName = new String();
	
      m_dSource = new String();
      m_dTable = new String();
      m_dColumn = new String();
    }
	
  public OmsAttribDef(String attName) throws OmsException,OmsNotFoundException
    {
      this(null, attName);
    }
	
  /**
   * Loads a definition by name from the server. A read audit record is written with true on
   * success and false on failure before any exception leaves.
   */
  public OmsAttribDef(OmsSession sess, String attName) throws OmsException,
    OmsNotFoundException
      {
	this(sess);
		
	// Package object for sending attribute name
	OmsPackage request =
	  new OmsPackage(OMS_GET_ATT);
		
	// insert attribute name parameter
	request.insert(attName);
		
	try 
	  {
	    // Send attribute name to the server
	    OmsPackage reply = null;
	    // With no session, the request goes through the static OmsComm path.
	    if (m_session == null)
	      reply = OmsComm.sendAndReceive(request);
	    else
	      reply = m_session.m_comm.sendAndReceiveWithThis(request);
			
	    // Assign attribute name
	    setName(attName);
			
	    // Extract the attribute ID from the reply
	    setId((Integer)reply.getObject());
			
	    // Extract the attribute type from the reply
	    setType((Integer) reply.getObject());
			
	    // Extract the attribute constraints from the reply
	    setConstraint((Integer) reply.getObject());

	    // creates audit record for successful read of OmsAttribDef
	    try
	      {
					
		// initializes data necessary to create OmsAuditReadRecord
		String userID = m_session.getOmsUser().getUserName();
		// Auditing is best effort. With a null session the lookups above throw, the empty catch
		// below swallows this, and no record is written. Audit errors never reach the caller.
		OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
		// The target is named as pool user "@" pool URL, for example "omsuser@" followed by the
		// pool's connection URL.
		String databaseString = pool.getUserName()+"@"+pool.getURL();
		int objectID = this.getId();
					
		// creates OmsAudit object
		OmsAudit audit = null;
		try
		  {
		    audit = OmsAudit.getInstance();
		    try
		      {
			// calls OmsAudit.addAuditRecord to write the audit record
			audit.addAuditRecord(new OmsAuditReadRecord(userID,new Date(new java.util.Date().getTime()),
								    databaseString,objectID,true));
		      }
		    catch(Exception f)
		      {
			// A failed audit write is only printed to standard output.
			System.out.println("Could not write record due to exception:"+f);
		      }
		  }
		catch(Exception g)
		  {
		    // instance of OmsAudit could not be made
		  }
					
	      }
	    catch (Exception e){}

	  } // end try block
	catch (OmsException e)
	  {
	    try
	      {
					
		// initializes data necessary to create OmsAuditReadRecord
		String userID = m_session.getOmsUser().getUserName();
		OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
		String databaseString = pool.getUserName()+"@"+pool.getURL();
		// setId may not have run yet, so this is whatever id the object held before the request.
		int objectID = this.getId();
					
		// creates OmsAudit object
		OmsAudit audit = null;
		try
		  {
		    audit = OmsAudit.getInstance();
		    try
		      {
			// calls OmsAudit.addAuditRecord to write the audit record
			audit.addAuditRecord(new OmsAuditReadRecord(userID,new Date(new java.util.Date().getTime()),
								    databaseString,objectID,false));
		      }
		    catch(Exception f)
		      {
			System.out.println("Could not write record due to exception:"+f);
		      }
		  }
		catch(Exception g)
		  {
		    // instance of OmsAudit could not be made
		  }
					
	      }
	    catch (Exception f){}

	    // Rethrown unchanged, so its exact type reaches the caller.
	    throw e;
	  }
	catch (Exception e) 
	  {
	    try
	      {
					
		// initializes data necessary to create OmsAuditReadRecord
		String userID = m_session.getOmsUser().getUserName();
		OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
		String databaseString = pool.getUserName()+"@"+pool.getURL();
		int objectID = this.getId();
					
		// creates OmsAudit object
		OmsAudit audit = null;
		try
		  {
		    audit = OmsAudit.getInstance();
		    try
		      {
			// calls OmsAudit.addAuditRecord to write the audit record
			audit.addAuditRecord(new OmsAuditReadRecord(userID,new Date(new java.util.Date().getTime()),
								    databaseString,objectID,false));
		      }
		    catch(Exception f)
		      {
			System.out.println("Could not write record due to exception:"+f);
		      }
		  }
		catch(Exception g)
		  {
		    // instance of OmsAudit could not be made
		  }
					
	      }
	    catch (Exception f){}
			
	    // Any other failure, such as a reply of the wrong type, is rewrapped as OmsException. Only
	    // the message is kept; the original type and stack trace are lost.
	    throw new OmsException(e.getMessage());
	  }
      }
	
  public int getType()
    {
      return m_type;
    }
	
  public void setType(int type)
    {
      m_type = type;
    }

  /**
   * Maps the data type to a table name prefix, for example OMS_STRING gives "om_char_". It returns
   * null for 0 or any value that is not an OMS_ type, so callers must handle null.
   */
  public String getTablePrefix()
  {
    switch (m_type) {
    case OmsAttribDef.OMS_INT:
      return "om_int_";
    case OmsAttribDef.OMS_FLOAT:
      return "om_float_";
    case OmsAttribDef.OMS_STRING:
      return "om_char_";
    case OmsAttribDef.OMS_RAW:
      return "om_raw_";
    case OmsAttribDef.OMS_DATE:
      return "om_date_";
    default:
      break;
    }
    return null;
  }
	
  public int getConstraint()
    {
      return m_constraint;
    }
	
  public void setConstraint(int constr)
    {
      m_constraint = constr;
    }
	
  public String getExternName()
    {
      return m_externName;
    }
	
  public void setExternName(String name)
    {
      m_externName = name;
    }
	
  public void setRequire(boolean value)
    {
      m_bRequire = value;
    }
	
  public boolean isRequired()
    {
      return m_bRequire;
    }
	
  public int getExtern()
    {
      return m_extern;
    }
	
  public void setExtern(int type)
    {
      m_extern = type;
    }
	
  public String getExternColName()
    {
      return m_externColName;
    }
	
  public void setExternColName(String name)
    {
      m_externColName = name;
    }

  public String getdSource()
    {
      return m_dSource;
    }

  public void setdSource( String dS )
    {
      m_dSource = dS;
    }

  public String getdTable()
    {
      return m_dTable;
    }

  public void setdTable( String dT )
    {
      m_dTable = dT;
    }

  public String getdColumn()
    {
      return m_dColumn;
    }

  public void setdColumn( String dC )
    {
      m_dColumn = dC;
    }

  /**
   * Validates locally, asks the server to create the attribute, and returns the id the server
   * assigned. The local fields change only after the server has replied.
   */
  public int create(String attName, int newType,
		    int newConstr) throws OmsException, OmsDupException,
					  OmsParamException
    {
      if (hasIllegalChar(attName))
	throw new OmsParamException("Invalid attribute name.");
      // A name containing a space is rejected even though it passes hasIllegalChar.
      if (attName.indexOf(' ') != -1)
	throw new OmsParamException("Cannot put space in attribute name.");
      if (newType < OMS_MIN_TYPE || newType > OMS_MAX_TYPE)
	throw new OmsParamException("Invalid data type.");
      if (newConstr < OMS_SINGLE_UNIQUE || newConstr > OMS_MULTIPLE)
	throw new OmsParamException("Invalid constraint type.");
      // OMS_RAW, the image type, may not have multiple values.
      if (newType == OMS_RAW && newConstr == OMS_MULTIPLE)
	throw new OmsParamException("Invalid constraint type, image data type must be single constraint");
		
      // The name must be 1 to 30 characters long. A 30-character name is accepted; a 31-character
      // name is rejected.
      if (attName.length() <= 0)
	throw new OmsParamException("Null attribute name detected.");
      else if (attName.length() > 30 )
	throw new OmsParamException("Attribute name exceed max length.");
		
      // Parameters go in the order name, type, constraint, which the server's OMS_CREATE_ATT
      // handling expects.
      OmsPackage request = new OmsPackage(OMS_CREATE_ATT);
		
      request.insert(attName);
      request.insert(newType);
      request.insert(newConstr);

      try 
	{
	  // Needs a session; the static OmsComm path is not used here.
	  OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	  Integer ret = (Integer) reply.getObject();
	  setId(ret);
	  setName(attName);
	  setType(newType);
	  setConstraint(newConstr);

	  // creates audit record for successful creation of OmsAttribDef
	  try
	    {
				
	      // initializes data necessary to create OmsAuditCreateRecord
	      String userID = m_session.getOmsUser().getUserName();
	      OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
	      String databaseString = pool.getUserName()+"@"+pool.getURL();
	      int objectID = this.getId();
	      // Attribute definitions are audited with object type 0.
	      int	objectType = 0;
				
	      // creates OmsAudit object
	      OmsAudit audit = null;
	      try
		{
		  audit = OmsAudit.getInstance();
		  try
		    {
		      // calls OmsAudit.addAuditRecord to write the audit record
		      audit.addAuditRecord(new OmsAuditCreateRecord(userID,new Date(new java.util.Date().getTime()),
								    databaseString,objectID,this,
								    objectType,true));
		    }
		  catch(Exception f)
		    {
		      System.out.println("Could not write record due to exception:"+f);
		    }
		}
	      catch(Exception g)
		{
		  // instance of OmsAudit could not be made
		}
				
	    }
	  catch (Exception e){}

			
	  // The server returns the ID of the new attribute
	  return ret.intValue();
	}
      catch (OmsException e)
	{
	  // creates audit record for failed creation of OmsAttribDef
	  try
	    {
				
	      // initializes data necessary to create OmsAuditCreateRecord
	      String userID = m_session.getOmsUser().getUserName();
	      OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
	      String databaseString = pool.getUserName()+"@"+pool.getURL();
	      // setId has not run, so the failure record carries the id the object held before this
	      // call.
	      int objectID = this.getId();
	      int	objectType = 0;
				
	      // creates OmsAudit object
	      OmsAudit audit = null;
	      try
		{
		  audit = OmsAudit.getInstance();
		  try
		    {
		      // calls OmsAudit.addAuditRecord to write the audit record
		      audit.addAuditRecord(new OmsAuditCreateRecord(userID,new Date(new java.util.Date().getTime()),
								    databaseString,objectID,this,
								    objectType,false));
		    }
		  catch(Exception f)
		    {
		      System.out.println("Could not write record due to exception:"+f);
		    }
		}
	      catch(Exception g)
		{
		  // instance of OmsAudit could not be made
		}
				
	    }
	  catch (Exception f){}

	  throw e;
	}
      catch (Exception e) 
	{
	  // creates audit record for failed creation of OmsAttribDef
	  try
	    {
				
	      // initializes data necessary to create OmsAuditCreateRecord
	      String userID = m_session.getOmsUser().getUserName();
	      OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
	      String databaseString = pool.getUserName()+"@"+pool.getURL();
	      int objectID = this.getId();
	      int	objectType = 0;
				
	      // creates OmsAudit object
	      OmsAudit audit = null;
	      try
		{
		  audit = OmsAudit.getInstance();
		  try
		    {
		      // calls OmsAudit.addAuditRecord to write the audit record
		      audit.addAuditRecord(new OmsAuditCreateRecord(userID,new Date(new java.util.Date().getTime()),
								    databaseString,objectID,this,
								    objectType,false));
		    }
		  catch(Exception f)
		    {
		      System.out.println("Could not write record due to exception:"+f);
		    }
		}
	      catch(Exception g)
		{
		  // instance of OmsAudit could not be made
		}
				
	    }
	  catch (Exception f){}	
			
	  // As in the constructor, only the message of a non-OmsException failure is kept.
	  throw new OmsException(e.getMessage());
	}
    }
	
  /**
   * Deletes this definition on the server and writes a delete audit record. The local id and other
   * fields stay unchanged afterwards.
   */
  public void delete() throws OmsException, OmsNotFoundException
    {
      int id = getId();
      // An id of 0 or below means the object was never created or loaded.
      if (id <= 0)
	throw new OmsException("Cannot delete null attribute object.");
		
      OmsPackage request = 
	new OmsPackage(OMS_DELETE_ATT);
		
      request.insert(getId());

      try 
	{
	  // The reply carries nothing that is used; success is the absence of an exception.
	  m_session.m_comm.sendAndReceiveWithThis(request);

	  // creates audit record for successful deletion of OmsAttribDef
	  try
	    {
				
	      // initializes data necessary to create OmsAuditDeleteRecord
	      String userID = m_session.getOmsUser().getUserName();
	      OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
	      String databaseString = pool.getUserName()+"@"+pool.getURL();
	      int objectID = this.getId();
	      int	objectType = 0;
				
	      // creates OmsAudit object
	      OmsAudit audit = null;
	      try
		{
		  audit = OmsAudit.getInstance();
		  try
		    {
		      // calls OmsAudit.addAuditRecord to write the audit record
		      audit.addAuditRecord(new OmsAuditDeleteRecord(userID,new Date(new java.util.Date().getTime()),
								    databaseString,objectID,true));
		    }
		  catch(Exception f)
		    {
		      System.out.println("Could not write record due to exception:"+f);
		    }
		}
	      catch(Exception g)
		{
		  // instance of OmsAudit could not be made
		}
				
	    }
	  catch (Exception e){}	

	  return;
	}
      catch (OmsException e)
	{
	  // creates audit record for failed deletion of OmsAttribDef
	  try
	    {
				
	      // initializes data necessary to create OmsAuditDeleteRecord
	      String userID = m_session.getOmsUser().getUserName();
	      OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
	      String databaseString = pool.getUserName()+"@"+pool.getURL();
	      int objectID = this.getId();
	      int	objectType = 0;
				
	      // creates OmsAudit object
	      OmsAudit audit = null;
	      try
		{
		  audit = OmsAudit.getInstance();
		  try
		    {
		      // calls OmsAudit.addAuditRecord to write the audit record
		      audit.addAuditRecord(new OmsAuditDeleteRecord(userID,new Date(new java.util.Date().getTime()),
								    databaseString,objectID,false));
		    }
		  catch(Exception f)
		    {
		      System.out.println("Could not write record due to exception:"+f);
		    }
		}
	      catch(Exception g)
		{
		  // instance of OmsAudit could not be made
		}
				
	    }
	  catch (Exception f){}	

	  throw e;
	}
      catch (Exception e) 
	{
	  // creates audit record for failed deletion of OmsAttribDef
	  try
	    {
				
	      // initializes data necessary to create OmsAuditDeleteRecord
	      String userID = m_session.getOmsUser().getUserName();
	      OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
	      String databaseString = pool.getUserName()+"@"+pool.getURL();
	      int objectID = this.getId();
	      int	objectType = 0;
				
	      // creates OmsAudit object
	      OmsAudit audit = null;
	      try
		{
		  audit = OmsAudit.getInstance();
		  try
		    {
		      // calls OmsAudit.addAuditRecord to write the audit record
		      audit.addAuditRecord(new OmsAuditDeleteRecord(userID,new Date(new java.util.Date().getTime()),
								    databaseString,objectID,false));
		    }
		  catch(Exception f)
		    {
		      System.out.println("Could not write record due to exception:"+f);
		    }
		}
	      catch(Exception g)
		{
		  // instance of OmsAudit could not be made
		}
				
	    }
	  catch (Exception f){}	

	  throw new OmsException(e.getMessage());
	}
		
    }
	
  /**
   * Asks the server for the organization list tied to this attribute's id. The id must be
   * positive.
   */
  public OmsObList getOrgList() throws OmsException
    {
      int id = getId();
      if (id <= 0)
	throw new OmsException("Null attribute object.");

      OmsPackage request;
      request = new OmsPackage(OMS_GETORGBYATT);
		
      request.insert(id);
		
      try 
	{
	  OmsPackage reply = m_session.m_comm.sendAndReceiveWithThis(request);
	  // A reply that is not an OmsObList raises ClassCastException, which the second catch turns
	  // into OmsException.
	  return (OmsObList) (reply.getObject());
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
}
