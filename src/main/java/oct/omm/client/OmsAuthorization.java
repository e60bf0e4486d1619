/*
 * Static helpers that change or query access rights on the server: grants and revokes, password
 * changes, authorization checks and a listing of security rows. Each method first rejects a null
 * session, then applies its own argument rules, then inserts fields into an OmsPackage and sends
 * it through the session's communicator. The insert order is the request layout, so reordering
 * inserts changes what the server receives. An OmsException from the exchange is rethrown
 * unchanged; other exceptions are not wrapped.
 */
package oct.omm.client;

import java.util.Vector;

import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsPackage;
import oct.omm.common.OmsParamException;

/**
 * The request codes such as OMS_GRANT are used unqualified and reached through this superclass,
 * which also supplies hasIllegalChar.
 */
public class OmsAuthorization extends OmsObject
{
  /* internal static strings */
  private final static String NEW_PASSWORD_TOO_LONG =
    "New password is too long";
  private final static String CANNOT_SPECIFY_BOTH_ORG_AND_MEMBER =
    "Cannot specify both Organization and member";
  private final static String INVALID_PASSWORD = "Invalid password";
  private final static String MUST_SPECIFY_GRANTEE =
    "Must specify grantee";

  /* grant privileges to a grantee on an object (organization) */
  public static void
  grant(OmsSession session, OmsOrganization granteeOrg, 
	OmsMember granteeMember, OmsRelationship granteeRel,
	int objectType, OmsOrganization objectOrg, int privileges)
    throws OmsException, OmsAuthException
    {
      if (null == session)
	throw new OmsException("Session cannot be null.");
      // A grantee is an organization or a member, never both; a relationship may be given
      // alongside either one.
      if (null != granteeOrg && null != granteeMember)
	{
	  throw new OmsAuthException(CANNOT_SPECIFY_BOTH_ORG_AND_MEMBER);
	}
      // At least one of the three grantee kinds must be present.
      if (null == granteeOrg && null == granteeMember && null == granteeRel)
	{
	  throw new OmsAuthException(MUST_SPECIFY_GRANTEE);
	}

      OmsPackage request =
	new OmsPackage(OMS_GRANT);
      // A missing object is sent as id 0, so 0 means "not specified" in every id slot of this
      // request.
      if (null == granteeOrg)
	request.insert(new Integer(0));
      else
	request.insert(new Integer(granteeOrg.getId()));

      if (null == granteeMember)
	request.insert(new Integer(0));
      else
	request.insert(new Integer(granteeMember.getId()));

      if (null == granteeRel)
	request.insert(0);
      else
	request.insert(granteeRel.getId());

      request.insert(new Integer(objectType));

      if (null == objectOrg)
	request.insert(new Integer(0));
      else
	request.insert(new Integer(objectOrg.getId()));

      request.insert(new Integer(privileges));
      try
	{
	  session.m_comm.sendAndReceiveWithThis(request);
	}
      catch (OmsException e)
	{
	  throw e;
	}
    } /* grant */
    
  /* grant privileges to a grantee on an object (organization) */
  public static void
  grant(OmsSession session, int granteeOrgId, int granteeMemberId,
	int granteeRelId,
	int objectType, int objectOrgId, int privileges)
    throws OmsException, OmsAuthException
    {
      if (null == session)
	throw new OmsException("Session cannot be null.");
      // Same rules as the object overload, with 0 standing for an absent grantee; for example org
      // 5, member 0, rel 0 passes, while org 5, member 7 is rejected.
      if (0 == granteeOrgId && 0 == granteeMemberId && 0 == granteeRelId)
	{
	  throw new OmsAuthException(MUST_SPECIFY_GRANTEE);
	}
      if (0 != granteeOrgId && 0 != granteeMemberId)
	{
	  throw new OmsAuthException(CANNOT_SPECIFY_BOTH_ORG_AND_MEMBER);
	}

      OmsPackage request =
	new OmsPackage(OMS_GRANT);

      // The six ints go in the same order as the object overload, so both overloads build
      // identical requests; objectOrgId is sent without any check, and 0 is accepted.
      request.insert(granteeOrgId);
      request.insert(granteeMemberId);
      request.insert(granteeRelId);
      request.insert(objectType);
      request.insert(objectOrgId);
      request.insert(privileges);

      try
	{
	  session.m_comm.sendAndReceiveWithThis(request);
	}
      catch (OmsException e)
	{
	  throw e;
	}
    } /* grant */
    
  /* revoke privileges from a grantee on an object (organization) */
  public static void
  revoke(OmsSession session, OmsOrganization revokeeOrg, 
	 OmsMember revokeeMember, OmsRelationship revokeeRel,
	 int objectType, OmsOrganization objectOrg, int toBeRemoved)
    throws OmsException, OmsAuthException
    {
      if (null == session)
	throw new OmsException("Session cannot be null.");
      // Revoke keeps the grantee rules of grant, and toBeRemoved takes the slot that privileges
      // holds there.
      if (null != revokeeOrg && null != revokeeMember)
	{
	  throw new OmsAuthException(CANNOT_SPECIFY_BOTH_ORG_AND_MEMBER);
	}
      if (null == revokeeOrg && null == revokeeMember && null == revokeeRel)
	{
	  throw new OmsAuthException(MUST_SPECIFY_GRANTEE);
	}

      OmsPackage request =
	new OmsPackage(OMS_REVOKE);

      if (null == revokeeOrg)
	request.insert(new Integer(0));
      else
	request.insert(new Integer(revokeeOrg.getId()));

      if (null == revokeeMember)
	request.insert(new Integer(0));
      else
	request.insert(new Integer(revokeeMember.getId()));

      if (null == revokeeRel)
	request.insert(0);
      else
	request.insert(revokeeRel.getId());

      request.insert(new Integer(objectType));

      if (null == objectOrg)
	request.insert(new Integer(0));
      else
	request.insert(new Integer(objectOrg.getId()));

      request.insert(new Integer(toBeRemoved));
      try
	{
	  session.m_comm.sendAndReceiveWithThis(request);
	}
      catch (OmsException e)
	{
	  throw e;
	}
    } /* revoke */

  /* set a new password for a member */
  public static void
  setPassword(OmsSession session, OmsMember member, String oldPassword,
	      String newPassword)
    throws OmsException, OmsAuthException
    {
      if (null == session)
	throw new OmsException("Session cannot be null.");
      // The limits apply only to a non-null new password: a 21-character value is rejected before
      // any request is built, while null passes and is later sent as an empty string.
      if (null != newPassword && newPassword.length() > 20)
	throw new OmsParamException(NEW_PASSWORD_TOO_LONG);
      if (null != newPassword && OmsObject.hasIllegalChar(newPassword))
	throw new OmsParamException(INVALID_PASSWORD);

      OmsPackage request =
	new OmsPackage(OMS_SETPASSWD);
      // A null member goes out as id 0.
      if (null == member)
	request.insert(new Integer(0));
      else
	request.insert(new Integer(member.getId()));

      if (null == oldPassword)
	request.insert(new String(""));
      else
	request.insert(oldPassword);

      if (null == newPassword)
	request.insert(new String(""));
      else
	request.insert(newPassword);

      try
	{
	  session.m_comm.sendAndReceiveWithThis(request);
	}
      catch (OmsException e)
	{
	  throw e;
	}
    } /* setPassword */

  /* check if "orgName:memName" is authorized to perform an action on
     an object (organization) */
  public static boolean 
  isAuthorized(OmsSession session, String orgNameInQuestion,
	       String memNameInQuestion,
	       String password,
	       int objectType, OmsOrganization objectOrg,
	       int objectMemId, String objectMemName,
	       int privilegeIndex)
    throws OmsException, OmsAuthException
    {
      if (null == session)
	throw new OmsException("Session cannot be null.");
      
      // A null organization name blanks all three credential fields, discarding any member name or
      // password given; a non-null organization with a null member name or password is inserted as
      // it stands.
      if (null == orgNameInQuestion)
	{
	  orgNameInQuestion = "";
	  memNameInQuestion = "";
	  password = "";
	}

      OmsPackage request =
	new OmsPackage(OMS_ISAUTHORIZED);

      request.insert(orgNameInQuestion);
      request.insert(memNameInQuestion);
      request.insert(password);

      request.insert(new Integer(objectType));

      if (null == objectOrg)
	request.insert(new Integer(0));
      else
	request.insert(new Integer(objectOrg.getId()));

      request.insert(objectMemId);
      
      // A null member name is sent as an empty string, never as null.
      if (null == objectMemName)
	objectMemName = "";
      
      request.insert(objectMemName);

      request.insert(new Integer(privilegeIndex));
      try
	{
	  OmsPackage reply = session.m_comm.sendAndReceiveWithThis(request);
	  // The reply's first object must be a Boolean; any other type raises a ClassCastException
	  // that escapes this method unwrapped.
	  Boolean ret = (Boolean) reply.getObject();
	  return ret.booleanValue();
	}
      catch (OmsException e)
	{
	  throw e;
	}
    } /* isAuthorized */

  /* get the distinct rows from the server */
  public static Vector getDistinctRows(OmsSession session)
    throws OmsException, OmsAuthException
    {
      if (null == session)
	throw new OmsException("Session cannot be null.");
      
      OmsPackage request =
	new OmsPackage(OMS_ALL_SECURITIES);

      try
	{
	  OmsPackage reply = session.m_comm.sendAndReceiveWithThis(request);
	  // The reply is cast to a raw Vector, so callers must cast its elements themselves.
	  return (Vector) reply.getObject();
	}
      catch (OmsException e)
	{
	  throw e;
	}
    } /* getDistinctRows */
} /* class OmsAuthorization */
