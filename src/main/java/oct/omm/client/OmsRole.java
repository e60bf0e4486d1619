package oct.omm.client;

import java.io.Serializable;

import oct.omm.common.OmsComm;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsPackage;
import oct.omm.common.OmsParamException;

/**	Class OmsRole derives from super class OmsRelationship and provides
 *	the functionality of OMM's role: a named expression over the members
 *  of its scope, with a moderator, a control level and a screen flag.
 */
public class OmsRole extends OmsRelationship implements Serializable {

	/** moderators of the role */
	protected String m_moderator;

	/** confidentiality level */
	protected int m_controlLevel;

	/** screened flag */
	protected boolean m_screen;

/**
  *  constructor of class OmsRole
  */
  public OmsRole ( OmsSession sess ) {

    super ( sess );
    // role type
    m_type = OMS_ROLE;
    m_expr = new String ();
    m_scope = new OmsObList ( OMS_OBJECT_LST );
    m_session = sess;
  }

/**
  *  constructor of class OmsRole: gets the role from the server
 *@exception OmsException when an engine error occurs
 *@exception OmsParamException when the parameter is invalid
  */
  public OmsRole ( OmsSession sess, String roleName ) throws OmsException
  {
    // Sets the role type and an empty expression and scope before the server's values overwrite
    // them.
    this ( sess );
    // An empty name is refused before any request goes to the server.
    if (roleName.length() <= 0) throw new OmsParamException("Null role name detected.");
    if (OmsObject.hasIllegalChar(roleName))
	throw new OmsParamException("Invalid role name.");
    OmsPackage sendPack = new OmsPackage(OMS_GET_ROLE);
    sendPack.insert(roleName);
    // Without a session the request goes through OmsComm's static call instead of the session's
    // own communication object.
    OmsPackage recPack =
	( m_session == null )  ?
		OmsComm.sendAndReceive(sendPack) :
		m_session.m_comm.sendAndReceiveWithThis(sendPack);
    setName( roleName );
    // The reads must keep the server's reply order: id, expression, scope, description, moderator,
    // control level, screen. Reordering them misassigns every later field.
    setId( recPack.getInt() );
    setExpr( recPack.getString() );
    setScope( (OmsObList) recPack.getObject() );
    setDescription( recPack.getString() );
    setModerator( recPack.getString() );
    setControlLevel( recPack.getInt() );
    setScreen( recPack.getBoolean() );
  }

  public void setModerator ( String moderator ) {
    m_moderator = moderator;
  }

  public void setControlLevel ( int level ) {
    m_controlLevel = level;
  }

  public void setScreen ( boolean screen ) {
    m_screen = screen;
  }
}
