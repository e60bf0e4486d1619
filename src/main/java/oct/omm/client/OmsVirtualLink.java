package oct.omm.client;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import oct.omm.audit.OmsAudit;
import oct.omm.audit.OmsAuditReadRecord;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsComm;
import oct.omm.common.OmsException;
import oct.omm.common.OmsNotFoundException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsPackage;
import oct.omm.common.OmsParamException;
import oct.omm.db.OmsDbOthers;
import oct.omm.server.OmsConnectionPool;
import oct.omm.server.OmsPoolManager;

/**	Class OmsVirtualLink derives from super class OmsRelationship and provides
 *	the functionality of OMM's virtual link.  Virtual link is just a named 
 *  boolean expression that resolves to a (potentially null) set of members
 */
public class OmsVirtualLink extends OmsRelationship implements Serializable {

	/** serialVersionUID is for Java serialization
	 */
	static final long serialVersionUID = 4547503304271561693L;
/**
  *  constructor of class OmsVirtualLink
  */

public OmsVirtualLink () {
	this ( (OmsSession) null );
  }

/**
  *  constructor of class OmsVirtualLink
  */
  public OmsVirtualLink ( OmsSession sess ) {

    super ( sess );
    // virtual link type
    m_type = OMS_LINK;
    m_expr = new String ();
    m_scope = new OmsObList ( OMS_OBJECT_LST );
    m_session = sess;
}

/**
  *  constructor of class OmsVirtualLink
 *@exception OmsException when an engine error occurs
 *@exception OmsParamException when the parameter is invalid
  */
  public OmsVirtualLink ( String vlinkName ) throws OmsException, OmsParamException
  {
    this(null, vlinkName);
  }

  /**
   * Loads the named link from the server. The name must be 1 to 30 characters with no character
   * that OmsObject.hasIllegalChar rejects, or an OmsParamException is thrown before any request is
   * sent.
   */
  public OmsVirtualLink ( OmsSession sess, String vlinkName ) throws OmsException, OmsParamException
  {
    super ( sess );
    if (vlinkName.length() <= 0) throw new OmsParamException("Null link name detected.");
    if (OmsObject.hasIllegalChar(vlinkName))
	throw new OmsParamException("Invalid link name.");
	if (vlinkName.length() > 30) throw new OmsParamException("Relationship name exceed max length.");
    //get a virtual link from server
    m_session = sess;
    OmsPackage sendPack = new OmsPackage(OMS_GET_LINK);
    sendPack.insert(vlinkName);
	try {
		// With no session the request goes through the static OmsComm channel, otherwise through
		// the session's own connection. Every server call in this class except resolveLinkAll
		// chooses the same way.
		OmsPackage recPack =
			( m_session == null )  ?
				OmsComm.sendAndReceive(sendPack) :
				m_session.m_comm.sendAndReceiveWithThis(sendPack);
		// The reply fields must be read in the order the server writes them: id, expression,
		// scope, description, owner org, then type.
		setName( vlinkName);
    	setId (   recPack.getInt() );
    	setExpr ( recPack.getString() );
    	setScope( (OmsObList) recPack.getObject() );
    	setDescription( recPack.getString() );
		setOwnerOrg( recPack.getString() );
    	setType ( recPack.getInt() );

    // Auditing is best effort. Any failure here, including a null session making the user lookup
    // throw, is swallowed, so the loaded link is still returned.
    try
    {
	String userID = m_session.getOmsUser().getUserName();
    OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
	String databaseString = pool.getUserName() + "@" + pool.getURL();
	int objectID = this.getId();
	int objectType = 0;	

	// Write an audit entry
	OmsAudit audit = null;

	try {
        // get audit instance
        audit = OmsAudit.getInstance();

        try {
            // create audit record
            audit.addAuditRecord(new OmsAuditReadRecord(userID, new java.sql.Date((new java.util.Date()).getTime()), databaseString, objectID, true));
        }
        catch (Exception ex) {
            System.out.println("Could not write record due to exception:" + ex);
	    }
	    }

    catch (Exception e) {
        // audit failures are ignored
	}
    }
    catch (Exception e) {
        // audit failures are ignored
    }
    } 
	  catch ( OmsException e) {
    // A failed load is audited the same way, with the success flag false, and the original
    // OmsException is then rethrown unchanged.
    try
    {
	String userID = m_session.getOmsUser().getUserName();
    OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
	String databaseString = pool.getUserName() + "@" + pool.getURL();
	int objectID = this.getId();
	int objectType = 0;	

	// Write an audit entry
	OmsAudit audit = null;

	try {
        // get audit instance
        audit = OmsAudit.getInstance();

        try {
            // create audit record
            audit.addAuditRecord(new OmsAuditReadRecord(userID, new java.sql.Date((new java.util.Date()).getTime()), databaseString, objectID, false));
        }
        catch (Exception ex) {
            System.out.println("Could not write record due to exception:" + ex);
            }
            }

    catch (Exception ex2) {
        // audit failures are ignored
	            }
    }
    catch (Exception ex5) {
        // audit failures are ignored
    }
      throw e;
    } 
	catch (Exception e) { 
	  // Any other failure is audited as failed and rethrown as an OmsException that carries only
	  // the message, so the original type and stack trace are lost.
	  try
    {
	String userID = m_session.getOmsUser().getUserName();
    OmsConnectionPool pool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
	String databaseString = pool.getUserName() + "@" + pool.getURL();
	int objectID = this.getId();
	int objectType = 0;	

	// Write an audit entry
	OmsAudit audit = null;

	try {
        // get audit instance
        audit = OmsAudit.getInstance();

        try {
            // create audit record
            audit.addAuditRecord(new OmsAuditReadRecord(userID, new java.sql.Date((new java.util.Date()).getTime()), databaseString, objectID, false));
        }
        catch (Exception ex) {
            System.out.println("Could not write record due to exception:" + ex);
            }
            }

    catch (Exception ex2) {
        // audit failures are ignored
    }
    }
    catch (Exception ex5) {
        // audit failures are ignored
    }
	  throw new OmsException(e.getMessage());
	}
  }


/**
  Check if target is a virtual link descendent of this.
  @param owner the owner to that the virtual link is applied on
  @param target target member matched
  @exception OmsException when an engine error occurs
  @exception OmsParamException when parameter is invalid
 */

public boolean isLink ( OmsMember owner, OmsMember target ) throws OmsException, OmsNotFoundException {
  int ownerId, ownerOrgId, targetId, targetOrgId;
  OmsPackage sendPack, recPack;

  //validate the owner and target objects first

  if ( owner == null )  {
	throw new OmsParamException ("Null member object detected.");  
  }
  // This changes the caller's own member: an id of 0 becomes -1, so the owner is sent by name.
  if (owner.getId() == 0) owner.setId(-1);
  if ( target.getId() == 0 )  {
	throw new OmsParamException ("Null member object detected.");  
  }
  if ( getId() == 0 ) {
	throw new OmsException("Cannot query a null link object.");
  }

  //get owner and target id, org id
  ownerId 	= owner.getId();
  ownerOrgId	= owner.getOrgId();
  targetId	 	= target.getId();
  targetOrgId	= target.getOrgId();


  //build and send query request
  sendPack = new OmsPackage ( 55 );

  //package parameters
  sendPack.insert(ownerId);
  // The packet layout depends on the id sign: the name follows the id only when the id is 0 or
  // less, and the server must read it the same way.
  if ( ownerId <= 0 ) sendPack.insert(owner.getName());
  sendPack.insert(ownerOrgId);
  sendPack.insert(targetId);
  if ( targetId <= 0 ) sendPack.insert(target.getName());
  sendPack.insert(targetOrgId);
  sendPack.insert(getExpr());
  sendPack.insert(m_scope);

  try {
  		recPack = (m_session == null) ?
			OmsComm.sendAndReceive(sendPack) : m_session.m_comm.sendAndReceiveWithThis(sendPack);
  		int result = recPack.getInt();
  		
  		// Any non-positive result counts as not linked.
  		if ( result <= 0 ) return false;
		else  return true;
    
  	} catch (OmsException ex) {
      throw ex;
    } catch ( Exception e) {
      throw new OmsException(e.getMessage());
    }

}
       
/**
  Resolve out all the targets in this.
  The resulted elements are OmsMember objects.
  @param owner the owner to that the virtual link is applied on
  @exception OmsException when an engine error occurs
  @exception OmsParamException when parameter is invalid
 */

public OmsObList resolveLink ( OmsMember owner ) throws OmsException, OmsParamException {
	// An empty list is passed so the serialized dynamic values are always part of the request.
	ArrayList vals = new ArrayList(0);
	return resolveLink(owner, vals);
}

public OmsObList resolveLink ( OmsMember owner, List dynamicVals ) throws OmsException, OmsParamException {
  int ownerId, ownerOrgId;
  OmsPackage sendPack, recPack;
  OmsObList memList;

  //validate the owner and target objects first

  if ( owner == null )  {
	throw new OmsParamException ("Null member object detected.");  
  }
  if (owner.getId() == 0) owner.setId(-1);
  if ( getId() == 0 ) {
	throw new OmsException("Cannot resolve a null link object.");
  }

  // OMS Store Proc  
  if (getType() == OMS_STOREPROC)
  {
  	// '?' marks are generated below, one per parameter, so a literal '?' in the expression would
  	// shift every parameter.
  	if (getExpr().indexOf("?") > -1)
  	{
  		throw new OmsException("Store proc do not support expression have character ? in it! Please remove all the charater ? if possible.");
  	}
  	OmsDbOthers.debug(3, "resolveLink  OmsObject.OMS_STOREPROC");
  	//get attribute value from expression
  	StringTokenizer st = new StringTokenizer(getExpr(), "$");
  	//get the first token as expression
  	String realExp = st.nextToken();
  	OmsObList valList = owner.getValList();
    OmsObList paramList = new OmsObList(); 

  	//get attribute value
  	while (st.hasMoreTokens())
  	{
  		int before = paramList.size();
  		// Each reference token starts with six characters that are dropped, then the leading
  		// digits are taken as the attribute id. For example, after the drop, "17 AND x = 1" gives
  		// id 17, and " AND x = 1" is appended after the marker.
  		String att = st.nextToken().substring(6);
  		OmsDbOthers.debug(3, "whole token is "+att);
  		int attid = 0;
  		int count =0;
  		while (count < att.length() && (att.charAt(count) >= '0' && att.charAt(count) <= '9'))
  			count++;
		String attidString = att.substring(0,count);
		OmsDbOthers.debug(3, "count = "+count);
		OmsDbOthers.debug(3, "attid = "+attidString);
		// Only the exact strings "1" and "2" select the owner's id and name. "01" is parsed to 1
		// but goes to the attribute lookup.
		if (attidString.equals("1"))
		{
			//user want get id of parent member.
			OmsAttribVal val = new OmsAttribVal();
			val.setValue(owner.getId());
			paramList.add(val);			
		}
		else if (attidString.equals("2"))
		{
			//user want get name of parent member.
			OmsAttribVal val = new OmsAttribVal();
			val.setValue(owner.getName());
			paramList.add(val);	
		}
		else
		{
			//user want to get value of any attributes of parent member
			//get id of attribute from token
			attid = Integer.parseInt(attidString);
			// The first value with a matching attribute id is used. If there is none, no parameter
			// is added and NULL is written instead.
			for ( int i = 0; i<valList.size(); ++i)     {
				OmsAttribVal val = ( OmsAttribVal ) valList.elementAt(i);
				if (val.getId() == attid)
				{
					paramList.add(val);
					break;
				}
			}
		}
		// a value the owner lacks is NULL, so no parameter is added for it
		realExp = realExp + (paramList.size() > before ? " ? " : " NULL ") + att.substring(count);
  	}  

  	//build and send query request
  	sendPack = new OmsPackage ( 98 );
  	memList = new OmsObList ( OMS_OBJECT_LST );
  	//package parameters
  	//expression
  	sendPack.insert(realExp);
  	// The parameter order matches the order of the '?' marks in realExp.
  	sendPack.insert(paramList);
  	sendPack.insert(m_scope);
    try {
		  recPack = (m_session == null) ?
			OmsComm.sendAndReceive(sendPack) : m_session.m_comm.sendAndReceiveWithThis(sendPack);
        memList = ( OmsObList ) recPack.getObject();
        return  memList;            // return to the client
    } catch (OmsException ex) {
        throw ex;
    } catch ( Exception e) {
      throw new OmsException(e.getMessage());
    }  		
  }
  else
  {
  	//get owner and target id, org id
  	ownerId 	= owner.getId();
  	ownerOrgId	= owner.getOrgId();

  	//build and send query request
  	sendPack = new OmsPackage ( 56 );
  	memList = new OmsObList ( OMS_OBJECT_LST );
  	//package parameters
  	sendPack.insert(ownerId);
  	if ( ownerId <= 0 ) sendPack.insert(owner.getName());
  	sendPack.insert(ownerOrgId);
  	sendPack.insert(getExpr());
  	sendPack.insert(m_scope);


    try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// Dynamic values travel as a Java-serialized byte array. Every element must be
			// Serializable, or the write fails and surfaces as an OmsException.
			oos.writeObject(dynamicVals);
			byte[] byteArrayDynamicVals = bos.toByteArray();			  
	  	  	sendPack.insert(byteArrayDynamicVals);

		  recPack = (m_session == null) ?
			OmsComm.sendAndReceive(sendPack) : m_session.m_comm.sendAndReceiveWithThis(sendPack);
        memList = ( OmsObList ) recPack.getObject();
        return  memList;            // return to the client
    } catch (OmsException ex) {
        throw ex;
    } catch ( Exception e) {
      throw new OmsException(e.getMessage());
    } 	
  }
}

/**
  Resolve out all the targets in this.
  The resulted elements are OmsMember objects.
  @param owner the owner to that the virtual link is applied on
  @param attributeName attribute applied on to sort
  @exception OmsException when an engine error occurs
  @exception OmsParamException when parameter is invalid
 */


public OmsObList resolveLink ( OmsMember owner, String attributeName ) throws OmsException, OmsParamException{
	 ArrayList vals = new ArrayList();
	 return resolveLink(owner, attributeName, vals);
}

    public OmsObList resolveLink ( OmsMember owner, String attributeName, List dynamicVals ) throws OmsException, OmsParamException{
		int ownerId, ownerOrgId;
		OmsPackage sendPack, recPack;
		OmsObList memList;
		OmsObList valList;
		
		// validate the owner and target objects first
		if ( owner == null )  {
		throw new OmsParamException ("Null member object detected.");  
		}
		if (owner.getId() == 0) owner.setId(-1);
		if ( getId() == 0 ) {
		throw new OmsException("Cannot resolve a null link object.");
		}

		// get owner and target id, org id
		ownerId = owner.getId();
		ownerOrgId	= owner.getOrgId();

		// build and send query request
		sendPack = new OmsPackage ( 59 );
		memList = new OmsObList ( OMS_OBJECT_LST );
		valList = new OmsObList ( OMS_ATTVAL_LST );
		
		// package parameters
		// the owner's name is sent as well when its id is not positive
		sendPack.insert(ownerId);	
		if ( ownerId <= 0 ) sendPack.insert(owner.getName());
		sendPack.insert(ownerOrgId);
		sendPack.insert(getExpr());
		sendPack.insert(m_scope);
		sendPack.insert(attributeName);
		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(dynamicVals);
			byte[] byteArrayDynamicVals = bos.toByteArray();			  
	  	  	sendPack.insert(byteArrayDynamicVals);
			recPack = (m_session == null) ?
				OmsComm.sendAndReceive(sendPack) : m_session.m_comm.sendAndReceiveWithThis(sendPack);
			// The reply holds the member list, then the value list. Only an owner id of exactly
			// -1, including a 0 turned into -1 above, makes values match by member name; any other
			// id matches by member id.
			memList = (OmsObList) recPack.getObject();
			valList = (OmsObList) recPack.getObject();

			// match up each member and attribute
			if(ownerId == -1) 
				matchNonNativeMemberValueList(memList, valList);
			else 
				matchMemberValueList(memList, valList);
			
			return memList;
			} catch (OmsException ex) {
				throw ex;
			} catch ( Exception ex1) {
				System.out.println(ex1);
				throw new OmsException(ex1.getMessage());
			} 
    }

	/**
	  Static version of resolveLink.
	  @param root starting member
	  @param linkList list of links to follow
	  @exception OmsException when an engine error occurs
	  @exception OmsParamException when parameter is invalid
	 */
	 public static OmsObList resolveLinkAll ( OmsMember root, OmsObList linkList ) throws OmsException, OmsParamException {
		int rootId, rootOrgId;
		OmsPackage sendPack, recPack;
		OmsObList memList;	 
	 	
		// validate the owner and target objects first
		if ( root == null )  {
		throw new OmsParamException ("Null member object detected.");  
		}
		// As in the instance methods, a root id of 0 is changed to -1 on the caller's member.
		if (root.getId() == 0) root.setId(-1);

		// get root and target id, org id
		rootId = root.getId();
		rootOrgId	= root.getOrgId();

		// build and send query request
		sendPack = new OmsPackage ( 58 );
		memList = new OmsObList ( OMS_OBJECT_LST );
	  
		// package parameters
		sendPack.insert(rootId);	
		if ( rootId <= 0 ) sendPack.insert(root.getName());
		sendPack.insert(rootOrgId);
		sendPack.insert(linkList);

		try {
			// There is no OmsComm fallback here. If getSession() returns null, the resulting
			// NullPointerException surfaces as an OmsException.
			recPack = root.getSession().m_comm.sendAndReceiveWithThis(sendPack);
			memList = ( OmsObList ) recPack.getObject();
			return memList;
		} catch (OmsException ex) {
			throw ex;
		} catch ( Exception ex1) {
			throw new OmsException(ex1.getMessage());
		}
	 }


	// match up the descendants and attributes
	// match up is done by doing a 1-pass of each list.
	// it assumes that both lists are in the same order.
	private void matchMemberValueList (OmsObList memList, OmsObList valList) {
		// Values must come grouped per member, in the same order as the members. A value that
		// matches no member stops the walk, and no later member gets any values.
		int memIndex = 0;
		int valIndex = 0;
		try {
			// An empty value list throws at once, so nothing is attached. Reading past the last
			// value ends the walk through the caught exception.
			OmsAttribVal attribVal = (OmsAttribVal) valList.elementAt(valIndex++);
			for ( memIndex=0; memIndex<memList.size(); memIndex++) {
				OmsObject member = (OmsObject) memList.elementAt(memIndex);
				// All consecutive values with this member's id are attached before moving to the
				// next member.
				while ( attribVal.getMemId() == member.getId()) {
					if( member.getObList() == null ) {
						member.setObList(new OmsObList(OMS_OBJECT_LST));
					}
					member.getObList().addElement(attribVal);
					attribVal = (OmsAttribVal) valList.elementAt(valIndex++);
				}
			}
		} catch ( ArrayIndexOutOfBoundsException e ) {
			// end of message lists
		}
	}
	
	// match up the attributes of non-native members
	// done in one pass, assuming both lists are in the same order
	private void matchNonNativeMemberValueList (OmsObList memList, OmsObList valList) {
		// Same one-pass rule as matchMemberValueList, but keyed on the member name instead of the
		// id.
		int memIndex = 0;
		int valIndex = 0;
		try {
			OmsAttribVal attribVal = (OmsAttribVal) valList.elementAt(valIndex++);
			for ( memIndex=0; memIndex<memList.size(); memIndex++) {
				OmsObject member = (OmsObject) memList.elementAt(memIndex);
				// match up the non-native member by member's name.
				while ( attribVal.getMemName().equals(member.getName())) {		
					if( member.getObList() == null ) {
						member.setObList(new OmsObList(OMS_OBJECT_LST));
					}
					member.getObList().addElement(attribVal);
					attribVal = (OmsAttribVal) valList.elementAt(valIndex++);
				}
			}
		} catch ( ArrayIndexOutOfBoundsException e ) {
			// end of message lists
		}
	}
  
//Other utilities
public void printObList(OmsObList list) {
    // Prints one line per element: id, name and PID, separated by spaces.
    int memId = 0, pid = 0;
    String memName = new String ();
    for ( int i = 0; i<list.size(); ++i)     {
        memId = ( ( OmsObject ) list.elementAt(i)).getId();
        memName = ( ( OmsObject ) list.elementAt(i)).getName();
        pid = ( ( OmsObject ) list.elementAt(i)).getPID();
        System.out.println(memId + " " + memName + " " + pid);
    }
  }
}
