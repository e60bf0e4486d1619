package oct.omm.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import oct.omm.audit.OmsAudit;
import oct.omm.audit.OmsAuditUpdateRecord;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsAttribValException;
import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsComm;
import oct.omm.common.OmsConnException;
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
 *  This object embeds all information for an organization member.
 *  The three major pieces of information are basic information, 
 *  memberIdentification and memberAttribute list.
 */

public class OmsMember extends OmsObject implements java.io.Serializable
{
    /**
     * Fixed serialization version, so members serialized by one build of this class can be read
     * back by another build with the same value.
     */
    static final long serialVersionUID = 6193138895633681157L;
    private OmsObList m_valList; // Contains the member attribute values.
    private OmsObList m_attDef; // Organizational attribute definitions.
    /**
     * Organization this member belongs to; its id, name and type go into most requests, and its
     * type chooses the native or external path in createMem and setAttValue.
     */
    private OmsOrganization m_orgPt;
    /**
     * Transient, so a deserialized member has no session until setSession is called; methods that
     * call m_session.m_comm directly depend on it being set.
     */
    private transient OmsSession m_session;
    
    // Keeps track of modified Attribute/Value pairs for external organizations.
    private HashMap m_modifiedValMap = new HashMap();
    
    // Boolean variable to tell if this object is persistent. Only used for external orgs. 
    // Used to tell transitional objects that have not yet received a 
    // username and id from those that have.
    private boolean m_persistent = true;
    
    // Stores external password.. only applicable to external orgs.
    private String m_extPass = "";
    
    /**
     * Builds an empty member with empty value and definition lists and a blank organization, with
     * no session; id and name keep whatever defaults OmsObject gives them.
     */
    public OmsMember()
    {
        m_valList = new OmsObList(OMS_ATTVAL_LST);
        m_attDef = new OmsObList(OMS_ATTDEF_LST);
        m_orgPt = new OmsOrganization();
    }
    
    /**
     * Same as the no-argument constructor but binds the session and hands it to the new
     * organization; a null session is rejected before any field is set.
     */
    public OmsMember(OmsSession sess) throws OmsException
    {
        if(sess == null)
            throw new OmsParamException("Session cannot be null.");
            
        m_session = sess;
        m_valList = new OmsObList(OMS_ATTVAL_LST);
        m_attDef = new OmsObList(OMS_ATTDEF_LST);
        m_orgPt = new OmsOrganization(m_session);
    }
    
    /**
     * Delegates to the four-argument login constructor with an empty password, so this issues the
     * same OMS_GET_MEM_WITH_PASS lookup.
     */
    public OmsMember(OmsSession sess, OmsOrganization org, String memName) throws OmsException, OmsParamException
    {
        this(sess, org, memName, "");
    }
    
    /**
     * This method loads a native member from the server, given its id.
     */
    public OmsMember(OmsSession sess, int memId) throws OmsException,
        OmsNotFoundException, OmsParamException
    {
    // We currently only support native members, use the memName method for nonnative.
        if (memId <= 0)
        {
            // Zero counts as invalid here as well as negative ids, because this constructor can
            // only load by a server-assigned id.
            throw new OmsParamException("Do not support nonNative members, use memName method");
        }
        try
        {
            m_session = sess;
            m_id = memId;
            OmsPackage pack1 = new OmsPackage(OMS_GET_MEM_BY_ID);
            pack1.insert(memId);
            try
            {
                // Reply fields are read in the exact order the server writes them: name, value
                // list, org id, org name, org type, then attribute definitions; changing the order
                // misaligns every later read.
                OmsPackage pack2 = m_session.m_comm.sendAndReceiveWithThis(pack1);
                m_name = pack2.getString();
                m_valList = (OmsObList) pack2.getObject();
                m_orgPt = new OmsOrganization(m_session);
                m_orgPt.setId(pack2.getInt());
                m_orgPt.setName(pack2.getString());
                m_orgPt.setType(pack2.getInt());
                m_attDef = (OmsObList) pack2.getObject();
                // The member's definition list is also handed to the organization, so both are set
                // from the same reply field.
                m_orgPt.setAttribDefList(m_attDef);
            }
            catch (OmsException ex)
            {
                // Server errors come back as plain OmsException with the id appended, so
                // subclasses such as OmsNotFoundException do not reach the caller from this
                // constructor.
                throw new OmsException(ex.getMessage() + "memId = " + memId);
            }
        }
        catch (OmsException ex)
        {
            throw new OmsException(ex.getMessage() + "memId = " + memId);
        }
    }

    /**
     * Package-level constructor for a member already known by id and name, without a session; it
     * delegates to the session variant with null.
     */
    OmsMember(OmsOrganization org, int memId, String memName)
    {
        this(null, org, memId, memName);
    }

    /**
     * Builds a member from a known id and name with no server call; definitions come from the
     * organization and the value list starts empty, so values must be loaded or set afterwards.
     */
    OmsMember(OmsSession session, OmsOrganization org, int memId, String memName)
    {
        m_session = session;
        m_orgPt = org;
        m_attDef = org.getAttribDefList();
        m_id = memId;
        m_name = memName;
        m_valList = new OmsObList(OMS_ATTVAL_LST);
    }

    /**
     * Sessionless login constructor; with a null session the request in the four-argument
     * constructor goes through the static OmsComm.sendAndReceive.
     */
    public OmsMember(OmsOrganization org, String memName, String passwd) throws OmsException, OmsParamException, OmsAuthException
    {
        this(null, org, memName, passwd);
    }

    /**
     * Looks up a member by organization and name with a password check, sending org id, org name,
     * member name and password in that order.
     */
    public OmsMember(
        OmsSession sess,
        OmsOrganization org,
        String memName,
        String passwd) throws OmsException, OmsAuthException
    {
        try
        {
            m_session = sess;
            m_name = memName;
            OmsPackage pack1 = new OmsPackage(OMS_GET_MEM_WITH_PASS);
            pack1.insert(org.getId());
            pack1.insert(org.getName());
            pack1.insert(memName);
            pack1.insert(passwd);
            try
            {
                OmsPackage pack2;
                if (m_session == null)
                    pack2 = OmsComm.sendAndReceive(pack1);
                else
                    pack2 = m_session.m_comm.sendAndReceiveWithThis(pack1);

                // The first int of the reply is read and discarded; it still has to be consumed so
                // that the member id is taken from the next field.
                pack2.getInt();
                m_id = pack2.getInt();
                m_valList = (OmsObList) pack2.getObject();
                // Definitions and organization are taken from the caller's org only after a
                // successful reply, so a failed login leaves them unset on this object.
                m_attDef = org.getAttribDefList();
                m_orgPt = org;
            }
            catch (OmsAuthException e) 
            {
                // Authentication failures keep their OmsAuthException type with the organization
                // and member name appended, while other server errors become plain OmsException
                // with the same details.
                throw new OmsAuthException (e.getMessage() + ", organization = " + org.getName() + ", memName = " + memName);
            }
            catch (OmsException ex)
            {
                throw new OmsException(
                    ex.getMessage()
                        + " orgName = "
                        + org.getName()
                        + ", memName = "
                        + memName);
            }
        }
        catch (OmsException ex)
        {
            // The outer handler rethrows unchanged, so callers see exactly the exceptions built by
            // the inner handlers.
            throw ex;
        }
    }

    // Returns the memberId created in the server.
    // If the org passed in is non-native, only the organization attribute definition
    // list in the member object, the name on the member object, and the password
    // will be set, and 0 is returned.
    public int create(OmsOrganization org, String passWord)
        throws OmsException, OmsParamException, OmsDupException
    {
        // Passes an empty name; on the native path createMem then names the member after the id
        // the server assigns.
        return createMem(org, "", passWord);
    }

    public int create(OmsOrganization org, String memName, String passWord)
        throws OmsException, OmsParamException, OmsDupException
    {
        // An explicit name must be non-empty, because createMem treats the empty name as a request
        // to use the new id as the name.
        if (memName == null || memName.length() == 0)
            throw new OmsException(
                "create error:  memName cannot be null or empty");

        return createMem(org, memName, passWord);
    }

    /**
     * Validates name and password, then either prepares an unsaved member locally for external
     * user organizations or asks the server to create it and returns the new id.
     */
    private int createMem(
        OmsOrganization org,
        String memName,
        String passWord)
        throws OmsException, OmsParamException, OmsDupException
    {
        // Names over 50 characters are rejected before any field changes; the empty name passes
        // both name checks.
        if (memName.length() > 50)
            throw new OmsParamException("name exceeds maximum length");

        // The check itself is done by OmsObject.hasIllegalMemChar; the character list in the
        // message is only text for the user.
        if (OmsObject.hasIllegalMemChar(memName))
        {
            throw new OmsParamException(
                "illegal name"
                    + memName
                    + ". Character "
                        + "~`!#$%^*()+=[]{}|?><"
                    + " are illegal!");
        }

        // A null password passes this check and is passed on unchanged to the request or to
        // m_extPass.
        if (passWord != null && passWord.length() > 255)
            throw new OmsParamException("password exceeds maximum length");

        OmsPackage pack1 =
            new OmsPackage(OMS_CREATE_MEM);
        // Name and a fresh empty value list are set before the branch, so both paths drop values
        // left from any earlier use of this object.
        m_name = memName;
        m_valList = new OmsObList(OMS_ATTVAL_LST);

        // If this is a non-native organization, only the attrib def
        // list is set.  All other attributes must be set individually.
        if (isExternal(org.getType()) && org.getType() != OMS_NON_NATIVE_NONUSER_ORG)
        {
            // No server call happens on this path: the member is marked not persistent and the
            // password is kept until the first setAttValue creates it remotely. Example: with such
            // an org, create(org, "", "pw") returns 0 and leaves m_id unchanged.
            m_attDef = org.getAttribDefList();
            m_orgPt = org;
            m_persistent = false;
            m_extPass = passWord;
            return 0;
        }

        // Request fields are org name, member name, then password; the organization is sent by
        // name here, not by id as in most other requests.
        pack1.insert(org.getName());
        pack1.insert(memName);
        pack1.insert(passWord);
        try
        {
            OmsPackage pack2;
            if (m_session == null)
                pack2 = OmsComm.sendAndReceive(pack1);
            else
                pack2 = m_session.m_comm.sendAndReceiveWithThis(pack1);
            // The reply carries the new id first, followed by an int that is read and ignored.
            m_id = pack2.getInt();
            pack2.getInt(); // skipped
            m_attDef = org.getAttribDefList();
            m_orgPt = org;

            // An empty name means the server numbered the member, so the local name becomes the id
            // as text; for example id 42 gives the name "42".
            if (memName.equals(""))
                m_name = Integer.toString(m_id);

            return m_id;
        }
        catch (OmsDupException dupex)
        {
            throw dupex;
        }
        catch (OmsException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // Any other exception, such as a runtime one from the comm layer, is wrapped in
            // OmsException using its toString text; duplicate and other Oms errors above pass
            // through unchanged.
            throw new OmsException(ex.toString());
        }
    }

    // Delete member from database.
    public void delete() throws OmsException
    {
        // Deletion needs an organization with a non-zero id; the check runs after the package is
        // created but before any field is inserted.
        OmsPackage pack1 = new OmsPackage(OMS_DELETE_MEM);
        if (m_orgPt.getId() == 0)
            throw new OmsException("Null organization object");
        pack1.insert(m_orgPt.getId());
        pack1.insert(m_id);
        // For ids of zero or below the member name and org name are added, so the server can find
        // the member by name instead of by id.
        if (m_id <= 0)
        {
            pack1.insert(this.getName());
            pack1.insert(m_orgPt.getName());
        }
        try
        {
            if (m_session == null)
                OmsComm.sendAndReceive(pack1);
            else
                m_session.m_comm.sendAndReceiveWithThis(pack1);
        }
        catch (OmsException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // Non-Oms exceptions from the send are reported as OmsConnException.
            throw new OmsConnException(ex.toString());
        }
    }

    // Migrate member from database to new organization.
    public void migrate(OmsOrganization newOrg) throws OmsException
    {
        // Both the current and the target organization need non-zero ids. The local m_orgPt is not
        // changed after a successful migrate, so this object still reports the old organization.
        OmsPackage pack1 = new OmsPackage(OMS_MIGRATE_MEM);
        if ((m_orgPt.getId() == 0)
            || (newOrg.getId() == 0)
            )
            throw new OmsException("Null organization object");
        pack1.insert(m_orgPt.getId());
        pack1.insert(newOrg.getId());
        pack1.insert(m_id);
        // Same name fallback as delete: ids of zero or below also send member name and current org
        // name.
        if (m_id <= 0)
        {
            pack1.insert(this.getName());
            pack1.insert(m_orgPt.getName());
        }
        try
        {
            if (m_session == null)
                OmsComm.sendAndReceive(pack1);
            else
                m_session.m_comm.sendAndReceiveWithThis(pack1);
            
            // After a successful request an audit record is written with a success flag of true.
            // Any failure while building or writing it, including a missing session, is caught
            // here, so auditing does not change the outcome of the migrate.
            try
            {
                // Get the actual user name from the session.
                String userID = m_session.getOmsUser().getUserName();
                
                // Get the database string from the connectionPool for this session.
                OmsConnectionPool localPool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
                // The database string is the pool's user name and URL joined with "@", taken from
                // the pool named by the session.
                String databaseString = localPool.getUserName() + "@" +
                               localPool.getURL();
                // The object type value 0 is the same in all three audit records written by this
                // method.
                int objectID = this.getId();
                int objectType = 0;
                
                // Stores this member in the audit_table.
                OmsAudit oa = null;
                try
                {
                    // Creates the OmsAudit singleton.
                    oa = OmsAudit.getInstance();
                    
                    // The record gets the current time as a java.sql.Date, the member id, this
                    // member object, and true for a completed migrate.
                    try
                    {   
                        // Creates a record in the audit table that stores the operation.
                        oa.addAuditRecord(new OmsAuditUpdateRecord(userID, new java.sql.Date((new java.util.Date()).getTime()),
                                                 databaseString, objectID, this, objectType, true));
                        
                    }
                    catch (Exception ex) // General exception if anything fails.
                    {
                        // A failed write is only printed to standard output; the migrate still
                        // counts as done.
                        System.out.println("Could not write record due to exception:" + ex);
                    }
                }
                catch(Exception e) // A general exception if we can't create the object.
                {
                    // Nothing is done here.
                }
            }
            catch(Exception me) // A general exception is fine here.
            {
                // Nothing is done here.
            }
        }
        catch (OmsException ex)
        {
            // The server refused the migrate: the same audit steps run with the flag false, and
            // then the original OmsException is rethrown.
            try
            {
                // Get the actual user name from the session.
                String userID = m_session.getOmsUser().getUserName();
                
                // Get the database string from the connectionPool for this session.
                OmsConnectionPool localPool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
                String databaseString = localPool.getUserName() + "@" +
                               localPool.getURL();
                int objectID = this.getId();
                int objectType = 0;
                
                // Stores this member in the audit_table.
                OmsAudit oa = null;
                try
                {
                    // Creates the OmsAudit singleton.
                    oa = OmsAudit.getInstance();
                    
                    try
                    {   
                        // Creates a record in the audit table that stores the operation.
                        oa.addAuditRecord(new OmsAuditUpdateRecord(userID, new java.sql.Date((new java.util.Date()).getTime()),
                                                 databaseString, objectID, this, objectType, false));
                        
                    }
                    catch (Exception exx) // General exception if anything fails.
                    {
                        System.out.println("Could not write record due to exception:" + exx);
                    }
                }
                catch(Exception e) // A general exception if we can't create the object.
                {
                    // Nothing is done here.
                }
            }
            catch(Exception me) // A general exception is fine here.
            {
                // Nothing is done here.
            }
            
            // Rethrown after auditing so the caller still sees the server's own error.
            throw ex;
        }
        catch (Exception ex)
        {
            // Any other failure is also audited as unsuccessful and then reported to the caller as
            // OmsConnException.
            try
            {
                // Get the actual user name from the session.
                String userID = m_session.getOmsUser().getUserName();
                
                // Get the database string from the connectionPool for this session.
                OmsConnectionPool localPool = OmsPoolManager.getInstance().getConnectionPool(m_session.getPoolName());
                String databaseString = localPool.getUserName() + "@" +
                               localPool.getURL();
                int objectID = this.getId();
                int objectType = 0;
                
                // Stores this member in the audit_table.
                OmsAudit oa = null;
                try
                {
                    // Creates the OmsAudit singleton.
                    oa = OmsAudit.getInstance();
                    
                    try
                    {   
                        // Creates a record in the audit table that stores the operation.
                        oa.addAuditRecord(new OmsAuditUpdateRecord(userID, new java.sql.Date((new java.util.Date()).getTime()),
                                                 databaseString, objectID, this, objectType, false));
                        
                    }
                    catch (Exception exx) // General exception if anything fails.
                    {
                        System.out.println("Could not write record due to exception:" + exx);
                    }
                }
                catch(Exception e) // A general exception if we can't create the object.
                {
                    // Nothing is done here.
                }
            }
            catch(Exception me) // A general exception is fine here.
            {
                // Nothing is done here.
            }
            
            throw new OmsConnException(ex.toString());
        }
    }

    // The server will generate a temporary password and return it to client.
    // Only valid for native authentication users. 
    public String setGetTempPassword() throws OmsException, OmsAuthException
    {
        /**
         * Request Package:
         *      m_id
         *      m_orgId
         *
         * Return Package:
         *      temporary password string
         *
         */

        OmsPackage pack = new OmsPackage(OMS_SET_GET_TEMP_PASSWORD);
        // Only native user organizations have server-held passwords; other types fail before any
        // field is inserted or sent.
        if (m_orgPt.getType() != OMS_NATIVE_USER_ORG)
            throw new OmsException("setPassword: Can only set password to Native Organization");

        pack.insert(m_id);
        pack.insert(m_orgPt.getId());

        try
        {
            // Uses the session comm with no sessionless fallback; the reply holds just the
            // generated password string.
            OmsPackage pack2 = m_session.m_comm.sendAndReceiveWithThis(pack);
            return pack2.getString();
        }
        catch (OmsAuthException e)
        {
            throw e;
        }
        catch (OmsException e)
        {
            throw e;
        }
    }

    // The client sends the member id organization id and the old and new password.
    // The server will validate and change the password in the database.
    public void setPassword(String oldPass, String newPass)
        throws OmsException, OmsAuthException
    {
        // The length check runs before the org-type check, so an overlong password is reported
        // first even for non-native organizations.
        if (newPass.length() > 255)
            throw new OmsException(
                "setPassword: New Password exceeds maximum string length");

        OmsPackage pack = new OmsPackage(OMS_SET_PASSWORD);
        if (m_orgPt.getType() != OMS_NATIVE_USER_ORG)
            throw new OmsException("setPassword: Can only set password to Native Organization");

        // Fields are member id, org id, old password, new password; the server validates the old
        // one, and authentication failures reach the caller as OmsAuthException.
        pack.insert(m_id);
        pack.insert(m_orgPt.getId());
        pack.insert(oldPass);
        pack.insert(newPass);

        try
        {
            m_session.m_comm.sendAndReceiveWithThis(pack);
        }
        catch (OmsAuthException e)
        {
            throw e;
        }
        catch (OmsException e)
        {
            throw e;
        }
    }

    // The client sends the member id, organization id and the new memberName.
    // The server will validate and change the memberName in the database.
    public void setNewName(String newName)
        throws OmsException, OmsAuthException
    {
        // The limit here is 255 characters and no character check is made.
        if (newName.length() > 255)
            throw new OmsException(
                "setNewName: New name exceeds maximum string length.");

        OmsPackage pack = new OmsPackage(OMS_SET_NAME);
        pack.insert(m_id);
        pack.insert(m_orgPt.getId());
        pack.insert(newName);
        // For ids of zero or below the current name follows the new one, so the server can locate
        // the record by the name it has now.
        if (m_id <= 0)
            pack.insert(m_name);

        try
        {
            m_session.m_comm.sendAndReceiveWithThis(pack);
            // The local name changes only after the server accepts the rename, so a failure leaves
            // it as it was.
            m_name = newName;
        }
        catch (OmsAuthException e)
        {
            throw e;
        }
        catch (OmsException e)
        {
            throw e;
        }
    }

    /**
     * Validates each value against the attribute definitions, drops empty values for native
     * organizations, then sends either the whole list or, for an unsaved external member, only the
     * modified values. It throws before sending if a value's type differs from its definition, its
     * id has no definition, or a non-multiple attribute appears twice.
     */
    public void setAttValue() throws OmsException, OmsAttribValException, OmsDupException
    {
        boolean external = isExternal();
        
        int i;
        OmsAttribVal val, val2;
        String data = "";

        // The list is edited during the loop; removals decrement i so the element shifted into the
        // freed slot is not skipped.
        for (i = 0; i < m_valList.size(); i++)
        {
            val = (OmsAttribVal) m_valList.elementAt(i);

            // Skip undefined attributes.
            if (val.getType() == 0)
                continue;

            // Values of type 0 were skipped above, so they stay in the list without validation and
            // are still sent. A value over 255 characters only prints a warning and is still
            // saved.
            String s = val.getValueString();
            if(s.length() > 255) {
                System.out.println("!!!!! Warning: Attribute at " + i + " has exceeded 255 chars.");
            }
            
            // External organizations keep empty values; for native ones they are removed.
            if (external || (s != null && !s.equals("")))
            {
                // Check for Invalid attribute Id and constraint violation
                OmsAttribDef valDef = null;
                int r;
                // Finds the definition with the same id; on a match the type must agree, and a
                // non-multiple attribute must not appear again later in the list. Example: two
                // values with id 7 whose definition is not OMS_MULTIPLE raise OmsDupException
                // naming both positions.
                for (r = 0; r < m_attDef.size(); r++)
                {
                    valDef = (OmsAttribDef) (m_attDef.elementAt(r));
                    if (val.getId() != valDef.getId())
                        continue;

                    if (val.getType() != valDef.getType())
                        throw new OmsAttribValException(
                            "setAttValue() Invalid data type:  id="
                                + val.getId()
                                + ", defId="
                                + valDef.getId()
                                + ", type="
                                + val.getType()
                                + ", defType="
                                + valDef.getType());

                    if (valDef.getConstraint() != OmsAttribDef.OMS_MULTIPLE)
                    {
                        // Only values after position i are compared, so each pair is tested from
                        // its earlier member.
                        for (int k = i + 1; k < m_valList.size(); k++)
                        {
                            val2 = (OmsAttribVal) m_valList.elementAt(k);
                            if (val.getId() == val2.getId())
                            {
                                throw new OmsDupException(
                                    "Unique constraint violated: attribute #"
                                        + i
                                        + " and attribute #"
                                        + k
                                        + " has the same id "
                                        + val.getId()
                                        + ".");
                            }
                        }
                    }
                    break;
                }
                // r reaching the list size means the loop ended without a break, so no definition
                // matched this value's id.
                if (r == m_attDef.size())
                    throw new OmsAttribValException(
                        "Invalid Attribute Id is [" + val.getId() + "]");
                
                // Collects the attribute name and value pairs as a string.
                data = data + valDef.getName() + "=" + s + ";"; 
            }
            else // Remove this value from the list.
            {
                // Empty native values are removed, and i is decremented so the element now at slot
                // i is checked next.
                m_valList.remove(i--);
            }
        }

        OmsPackage pack1;
        
        // On the external path, a member not yet persistent sends only the first value of each
        // attribute recorded in m_modifiedValMap; a persistent one sends the whole value list.
        if (external)
        {
            // Only send the modified list.
            OmsObList newValList = null;
            // If this object has not been persisted yet, only the modified
            // values from the temporary map are sent.
            if (m_persistent == false)
            {
                // Gets the modified values from the map.
                Collection c = m_modifiedValMap.values(); 
                // Create a new modified values list to send to the external system.
                newValList = new OmsObList(OMS_ATTVAL_LST);
                // Iterates over the collection of values in this map.
                Iterator it = c.iterator();                
                while(it.hasNext()) 
                {
                    // Gets the next list out of the map.
                    ArrayList attribVals = (ArrayList) it.next();
                    // An attribute with more than one pending value aborts the save before any
                    // request is built.
                    if(attribVals.size() > 1)
                        throw new OmsException("External organization does not currently support multi-valued attributes.");
                    newValList.add( attribVals.get(0) ); // Added only the first attribute value.
                }
                
            }
            
            // Request fields: org id, member id, name when the id is zero or below, then the value
            // list followed by 1 for the modified list or 0 for the full list, and finally the
            // external password.
            pack1 = new OmsPackage(OMS_SET_EXTATTVALUE);
            pack1.insert(m_orgPt.getId());
            pack1.insert(m_id);
            if (m_id <= 0)
                pack1.insert(this.getName());
                
            // Inserts the objectlist into the package.
            // Subsequent updates do not use the modified list. 
            if (m_persistent == false)
            {
                pack1.insert(newValList);
                pack1.insert(1);
            }
            else
            {
                pack1.insert(m_valList);                
                pack1.insert(0);
            }
            // After the first save m_extPass is null, so an empty string is sent.
            pack1.insert(m_extPass == null ? "" : m_extPass);
        }
        else
        {        
            // Else sends a different package for native operation.
            pack1 = new OmsPackage(OMS_SET_ATTVALUE);
            // Native request: org id, member id, name when the id is zero or below, then the full
            // validated list, with no flag or password.
            pack1.insert(m_orgPt.getId());
            pack1.insert(m_id);
            if (m_id <= 0)
                pack1.insert(this.getName());
            pack1.insert(m_valList);
        }
        
        try
        {
            // Only the reply of a first external save is read; it holds the name the external
            // system assigned to the new member.
            OmsPackage pack2 = m_session.m_comm.sendAndReceiveWithThis(pack1); 
            if (external && !m_persistent)
            {
                // The name becomes the id when it parses as an int, so "1053" gives id 1053;
                // otherwise the id is set to -1, and later requests carry the name instead.
                this.setName( pack2.getString() );
                try
                {
                    // Try to set the id. 
                    this.setId(Integer.parseInt(this.getName()));
                }
                catch (NumberFormatException nfe)
                {
                    this.setId(-1);
                }
                // The object now exists in the external system.
                m_persistent = true;
            }
            
            // The external password is not kept after the call.
            m_extPass = null;
        }
        catch (OmsException ex)
        {
            throw ex;
        }
        catch (Exception ex )
        {
            // Non-Oms exceptions are rewrapped using only their message text.
            throw new OmsException(ex.getMessage());
        }
    }

    public int getOrgId()
    {
        return m_orgPt.getId();
    }

    public OmsOrganization getOrganization()
    {
        return m_orgPt;
    }

    /**
     * Returns the live list, so changes the caller makes to it affect what setAttValue later
     * validates and sends.
     */
    public OmsObList getValList()
    {
        return m_valList;
    }

    /**
     * Collects every value whose id matches the named attribute, in list order; an unknown name
     * throws, while a known attribute without values gives an empty list.
     */
    public OmsObList getValListByAttrib(String name) throws OmsNotFoundException
    {
        OmsObList list = new OmsObList(OMS_ATTVAL_LST);
        int defId = 0;
        OmsAttribVal val;
        int i;

        defId = this.getAttIdByName(name);
        if (defId == 0)
            throw new OmsNotFoundException(
                "getValListByAttrib():  No such attribute " + name);

        for (i = 0; i < m_valList.size(); i++)
        {
            val = (OmsAttribVal) m_valList.elementAt(i);
            if (val.getId() == defId)
            {
                list.addElement(val);
            }
        }

        return list;
    }

    /**
     * Replaces all local values of one attribute with the given list and optionally saves; passing
     * null only removes the attribute's current values.
     */
    public void setValListByAttrib(
        String attName,
        OmsObList valList,
        boolean bSave)
        throws OmsNotFoundException, OmsException
    {
        boolean external = this.isExternal();
        int defId = this.getAttIdByName(attName);
        if (defId == 0)
            throw new OmsNotFoundException(
                "setValListByAttrib():  No such attribute " + attName);

        int i;
        OmsAttribVal val;

        // Old values for this attribute are removed first; the i-- keeps the loop on the element
        // moved into the freed slot.
        for (i = 0; i < m_valList.size(); i++)
        {
            val = (OmsAttribVal) m_valList.elementAt(i);
            if(val.getId() == defId)
            {
                m_valList.removeElementAt(i--);
            }
        }
        
        // Creates a new list for each set of attributes.
        if(valList != null) 
        {
            ArrayList data = new ArrayList(valList.size());
            for (i = 0; i < valList.size(); i++)
            {
                OmsAttribVal vv = (OmsAttribVal) valList.elementAt(i);
                // Null values are dropped for native organizations but kept for external ones.
                // Each kept value has its id set to the definition id, and the caller's object
                // itself is added, not a new one.
                if(vv.getValue() != null || external)
                {    
                    val = vv;
                    val.setId(defId);
                    m_valList.addElement(val);
                    data.add(val);
                }
            }
            // For external organizations the kept values replace any earlier entry for this
            // attribute id in m_modifiedValMap, which is what an unsaved member later sends.
            if(external) {
                // Now add the entire attribute list of values to the modified value map.
                m_modifiedValMap.put(new Integer(defId), data);
            }
        }

        try
        {
            // With bSave false the change stays local until a later setAttValue call.
            if (bSave)
                setAttValue();
        }
        catch (OmsException e)
        {
            throw e;
        }
    }

    public void setStringAttrib(String attName, String sVal, boolean bSave)
        throws OmsNotFoundException, OmsException
    {
        // Null is stored as an empty string, which setAttValue later removes for native
        // organizations; values over 255 characters only print a warning.
        if (sVal == null)
            sVal = "";
        
        else if (sVal.length() > 255) {
            String orgName = m_orgPt.getName();
            System.out.println("!!!!! Warning in OmsMember: the attr value exceeds 255 chars (" + sVal.length() + ") [" + 
                               orgName + ", " + attName + "]");
        }

        // The id is looked up here and again in setValListByAttrib, which sets it on the value
        // once more and throws OmsNotFoundException if it is 0.
        int defId = getAttIdByName(attName);
        OmsAttribVal val = new OmsAttribVal();
        val.setId(defId);
        val.setValue(sVal);
        OmsObList valList = new OmsObList();
        valList.addElement(val);
        setValListByAttrib(attName, valList, bSave);
    }

    /**
     * Same flow as setStringAttrib with an int value; no null or length handling applies.
     */
    public void setIntAttrib(String attName, int iVal, boolean bSave)
        throws OmsNotFoundException, OmsException
    {
        int defId = getAttIdByName(attName);
        OmsAttribVal val = new OmsAttribVal();
        val.setId(defId);
        val.setValue(iVal);
        OmsObList valList = new OmsObList();
        valList.addElement(val);
        setValListByAttrib(attName, valList, bSave);
    }

    /**
     * Same flow as setIntAttrib with a double value.
     */
    public void setFloatAttrib(String attName, double fVal, boolean bSave)
        throws OmsNotFoundException, OmsException
    {
        int defId = getAttIdByName(attName);
        OmsAttribVal val = new OmsAttribVal();
        val.setId(defId);
        val.setValue(fVal);
        OmsObList valList = new OmsObList();
        valList.addElement(val);
        setValListByAttrib(attName, valList, bSave);
    }

    public void setDateAttrib(
        String attName,
        java.util.Date dVal,
        boolean bSave)
        throws OmsNotFoundException, OmsException
    {
        // Same flow as setIntAttrib with a date value; a null date is passed on as is, and
        // setValListByAttrib then decides whether it is kept.
        int defId = getAttIdByName(attName);
        OmsAttribVal val = new OmsAttribVal();
        val.setId(defId);
        val.setValue(dVal);
        OmsObList valList = new OmsObList();
        valList.addElement(val);
        setValListByAttrib(attName, valList, bSave);
    }

    public OmsOrganization getOrg()
    {
        // Returns the same organization object as getOrganization.
        return m_orgPt;
    }

    // can pass name or ext name
    public int getAttIdByName(String name)
    {
        // Linear search over the definitions matching either the name or the external name; the
        // first match wins, and 0 means no match, which callers treat as not found.
        for (int i = 0; i < m_attDef.size(); i++)
        {
            OmsAttribDef def = (OmsAttribDef) m_attDef.elementAt(i);
            if (name.equals(def.getName()) || name.equals(def.getExternName()))
                return def.getId();
        }
        return 0;
    }

    // Reads the file and stores its bytes in the given attribute.
    public void setImage(String attName, String fileName)
        throws OmsAttribValException, java.io.IOException, OmsException
    {
        byte[] array = null;

        int j;
        // This lookup matches the internal name only, not the external name that getAttIdByName
        // also accepts.
        for (j = 0; j < m_attDef.size(); j++)
        {
            OmsAttribDef valDef = (OmsAttribDef) (m_attDef.elementAt(j));
            if (attName.equals(valDef.getName()))
                break;
        }
        if (j == m_attDef.size())
            throw new OmsAttribValException(
                "Member does not have attribute '" + attName + "'");

        try
        {
            // With a null fileName no file is read and the array stays null, which is inserted
            // into the request as is.
            if (fileName != null)
            {
				java.io.File file = new java.io.File(fileName);
                java.io.FileInputStream inStream = new java.io.FileInputStream(file);
                try
                {
                    // The buffer is sized from the file length cast to int.
                    array = new byte[(int) file.length()];
                    inStream.read(array);
                }
                finally
                {
                    // The stream is closed in finally, so it is released even when the read
                    // throws.
                    inStream.close();
                }
            }
        }
        catch (java.io.IOException e)
        {
            throw e;
        }

        // Request: org id, member id, name when the id is zero or below, attribute name, then the
        // bytes.
        OmsPackage pack1 =
            new OmsPackage(OMS_SET_IMAGE);
        pack1.insert(m_orgPt.getId());
        pack1.insert(m_id);
        if (m_id <= 0)
            pack1.insert(m_name);
        pack1.insert(attName);
        pack1.insert(array);

        try
        {
            m_session.m_comm.sendAndReceiveWithThis(pack1);
        }
        catch (OmsException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new OmsException(ex.getMessage());
        }
    }

    // This is a client side method.
    public String getImage(String attName) throws OmsException
    {

        int attId = 0;
        int j;

        // Finds the attribute id by internal name; a missing name throws OmsAttribValException.
        for (j = 0; j < m_attDef.size(); j++)
        {
            OmsAttribDef valDef = (OmsAttribDef) (m_attDef.elementAt(j));
            if (attName.equals(valDef.getName()))
            {
                attId = valDef.getId();
                break;
            }
        }
        if (j == m_attDef.size())
            throw new OmsAttribValException(
                "Member does not have attribute '" + attName + "'");

        // Following code is to get value of the specified attribute of this
        // object
        OmsAttribVal val = null;

        OmsPackage pack1 =
        new OmsPackage(OMS_GET_IMAGE);
        pack1.insert(m_orgPt.getId());
        pack1.insert(m_id);
        if (m_id <= 0)
            pack1.insert(m_name);
        pack1.insert(attId);
        try
        {
            OmsPackage pack2 = m_session.m_comm.sendAndReceiveWithThis(pack1);
            // The reply holds a single string, which is returned as is.
            String fileName = pack2.getString();
            return fileName;
        }
        catch (OmsException ex)
        {
            // Only a message exactly equal to "No data found" becomes OmsNotFoundException; any
            // other server error is rethrown unchanged.
            if (ex.getMessage().compareTo("No data found") == 0)
            {
                throw new OmsNotFoundException(ex.getMessage());
            }
            else
                throw ex;
        }
        catch (Exception ex)
        {
            throw new OmsException(ex.getMessage());
        }
    }

    /**
     * Returns the first matching value as text; raw bytes are decoded with the platform default
     * charset and dates use Date.toString. A value of an unlisted type ends the switch without
     * returning, so the search goes on, and null comes back when nothing is returned.
     */
    public String getStringValue(String attName)
        throws OmsNotFoundException, OmsException
    {
        int defId = getAttIdByName(attName);
        if (defId == 0)
            throw new OmsNotFoundException(
                "getStringValue():  No such attribute " + attName);
        OmsAttribVal val;
        int i;

        for (i = 0; i < m_valList.size(); i++)
        {
            val = (OmsAttribVal) m_valList.elementAt(i);
            if (val.getId() == defId)
            {
                switch (val.getType()) {
                    case OmsAttribDef.OMS_INT:
                        return String.valueOf(val.getInt());
                    case OmsAttribDef.OMS_FLOAT:
                        return String.valueOf(val.getFloat());
                    case OmsAttribDef.OMS_STRING:
                        return val.getString();
                    case OmsAttribDef.OMS_RAW:
                        return new String(val.getBytes());
                    case OmsAttribDef.OMS_DATE:
                        return val.getDate().toString();
                    default:
                        break;
                }
            }
        }

        return null;
    }
    
    // Like getStringValue(...) but returns all values of the attribute
    // joined with ";", with null values shown as empty strings.
    public String getTrimmedStringValue(String attName)
        throws OmsNotFoundException, OmsException
    {
        // Joins all matching values in list order, showing null or the text "null" as empty; for
        // example strings "a", "null" and "b" give "a;;b". With no matching value the result is
        // the empty string, not null.
        int defId = getAttIdByName(attName);
        String result = null;
        StringBuffer endResult = new StringBuffer(0);
        if (defId == 0)
            throw new OmsNotFoundException(
                "getStringValue():  No such attribute " + attName);
        OmsAttribVal val;
        int i;
        
        // first keeps the separator off the front of the result.
        boolean first = true;

        for (i = 0; i < m_valList.size(); i++)
        {
            val = (OmsAttribVal) m_valList.elementAt(i);
            if (val.getId() == defId)
            {
                switch (val.getType()) {
                    case OmsAttribDef.OMS_INT:
                        result = String.valueOf(val.getInt());
                        break;
                    case OmsAttribDef.OMS_FLOAT:
                        result = String.valueOf(val.getFloat());
                        break;
                    case OmsAttribDef.OMS_STRING:
                        result = val.getString();
                        break;
                    case OmsAttribDef.OMS_RAW:
                        result = new String(val.getBytes());
                        break;
                    case OmsAttribDef.OMS_DATE:
                        result = val.getDate().toString();
                        break;
                    default:
                        break;
                }
                
                if ( result == null || result.equals("null")) result = "";

                if(first)
                {
                        
                        // The first value is appended without a separator.
                        endResult.append( result );
                        first    = false;
                }
                else
                {                    
                        // Each following value is prefixed with ";".
                        endResult.append(";" + result);                   
                }
            }
        }

        return endResult.toString();
    }

    /**
     * Returns the first matching value boxed by type as Integer, String, Date or Float; any other
     * type, such as raw, throws OmsException, and null means the attribute exists but has no
     * value.
     */
    public Object getValueObject(String attName)
        throws OmsNotFoundException, OmsException
    {
        int defId = getAttIdByName(attName);
        if (defId == 0)
            throw new OmsNotFoundException(
                "getIntValue:  No such attribute " + attName);
        OmsAttribVal val;
        int i;

        for (i = 0; i < m_valList.size(); i++)
        {
            val = (OmsAttribVal) m_valList.elementAt(i);
            if (val.getId() == defId)
            {
                // Returns the value as an object, for use when the data type
                // is not known ahead of time.
                if (val.getType() == OmsAttribDef.OMS_INT)
                {
                    return new Integer(val.getInt());
                }
                else if (val.getType() == OmsAttribDef.OMS_STRING)
                {
                    return val.getString();
                }
                else if (val.getType() == OmsAttribDef.OMS_DATE)
                {
                    return val.getDate();
                }
                else if (val.getType() == OmsAttribDef.OMS_FLOAT) {
                    return new Float(val.getFloat());
                }
                else throw new OmsException("Wrong data type");
            }
        }

        return null;
    }


    /**
     * Only the first matching value is checked: a non-INT type throws, and no value at all returns
     * 0, so a stored 0 and a missing value give the same result.
     */
    public int getIntValue(String attName) throws OmsNotFoundException, OmsException{
        int defId = getAttIdByName(attName);
        if (defId == 0)
            throw new OmsNotFoundException(
                "getIntValue:  No such attribute " + attName);
        OmsAttribVal val;
        int i;

        for (i = 0; i < m_valList.size(); i++)
        {
            val = (OmsAttribVal) m_valList.elementAt(i);
            if (val.getId() == defId)
            {
                if (val.getType() == OmsAttribDef.OMS_INT)
                {
                    return val.getInt();
                }
                else throw new OmsException("Wrong data type");
            }
        }

        return 0;
    }

    /**
     * Same rules as getIntValue for FLOAT values; a missing value returns 0.0.
     */
    public double getFloatValue(String attName)
        throws OmsNotFoundException, OmsException
    {
        int defId = getAttIdByName(attName);
        if (defId == 0)
            throw new OmsNotFoundException(
                "getFloatValue:  No such attribute " + attName);
        OmsAttribVal val;
        int i;

        for (i = 0; i < m_valList.size(); i++)
        {
            val = (OmsAttribVal) m_valList.elementAt(i);
            if (val.getId() == defId)
            {
                if (val.getType() == OmsAttribDef.OMS_FLOAT)
                {
                    return val.getFloat();
                }
                else throw new OmsException("Wrong data type");
            }
        }

        return 0.0;
    }

    /**
     * Same rules as getIntValue for DATE values; a missing value returns null.
     */
    public java.util.Date getDateValue(String attName)
        throws OmsNotFoundException, OmsException
    {
        int defId = getAttIdByName(attName);
        if (defId == 0)
            throw new OmsNotFoundException(
                "getIntValue:  No such attribute " + attName);
        OmsAttribVal val;
        int i;

        for (i = 0; i < m_valList.size(); i++)
        {
            val = (OmsAttribVal) m_valList.elementAt(i);
            if (val.getId() == defId)
            {
                if (val.getType() == OmsAttribDef.OMS_DATE)
                {
                    return val.getDate();
                }
                else throw new OmsException("Wrong data type");
            }
        }

        return null;
    }

    // Stores the byte array in the given attribute; null is stored as an empty array.
    public void setRaw(String attName, byte[] array)
        throws OmsAttribValException, OmsException
    {
        if (array == null)
            array = new byte[0];

        // Finds the attribute by internal name; a missing name throws before any request is built.
        int j;
        for (j = 0; j < m_attDef.size(); j++)
        {
            OmsAttribDef valDef = (OmsAttribDef) (m_attDef.elementAt(j));
            if (attName.equals(valDef.getName()))
                break;
        }
        if (j == m_attDef.size())
            throw new OmsAttribValException(
                "Member does not have attribute '" + attName + "'");

        // Uses the same OMS_SET_IMAGE request and field order as setImage, with the bytes supplied
        // by the caller instead of read from a file.
        OmsPackage pack1 =
            new OmsPackage(OMS_SET_IMAGE);
        pack1.insert(m_orgPt.getId());
        pack1.insert(m_id);
        if (m_id <= 0)
            pack1.insert(m_name);
        pack1.insert(attName);
        pack1.insert(array);

        try
        {
            m_session.m_comm.sendAndReceiveWithThis(pack1);
        }
        catch (OmsException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new OmsException(ex.getMessage());
        }
    }

    /**
     * Same lookup and request layout as getImage but with OMS_GET_RAW, returning the reply's byte
     * array.
     */
    public byte[] getRaw(String attName) throws OmsException
    {
        int attId = 0;
        int j;

        for (j = 0; j < m_attDef.size(); j++)
        {
            OmsAttribDef valDef = (OmsAttribDef) (m_attDef.elementAt(j));
            if (attName.equals(valDef.getName()))
            {
                attId = valDef.getId();
                break;
            }
        }
        if (j == m_attDef.size())
            throw new OmsAttribValException(
                "Member does not have attribute '" + attName + "'");

        // Following code is to get value of the specified attribute of this
        // object
        OmsAttribVal val = null;

        OmsPackage pack1 =
            new OmsPackage(OMS_GET_RAW);
        pack1.insert(m_orgPt.getId());
        pack1.insert(m_id);
        if (m_id <= 0)
            pack1.insert(m_name);
        pack1.insert(attId);
        try
        {
            OmsPackage pack2 = m_session.m_comm.sendAndReceiveWithThis(pack1);
            return pack2.getByteArray();
        }
        catch (OmsException ex)
        {
            // As in getImage, only the exact message "No data found" is turned into
            // OmsNotFoundException.
            if (ex.getMessage().compareTo("No data found") == 0)
            {
                throw new OmsNotFoundException(ex.getMessage());
            }
            else
                throw ex;
        }
        catch (Exception ex)
        {
            throw new OmsException(ex.getMessage());
        }
    }

    /**
     * Needed after deserialization or the sessionless constructors before calling methods that use
     * m_session.m_comm directly.
     */
    public void setSession(OmsSession session)
    {
        m_session = session;
    }

    public OmsSession getSession()
    {
        return m_session;
    }

    /**
     * This method obtains the member name, given its id.
     * @param sess OmsSession
     * @param memId int
     * @throws OmsException
     * @return java.lang.String
     */
    public static String getNameById(OmsSession sess, int memId) throws OmsException
    {
        // Static lookup: the request holds only the id and the reply only the name; errors are
        // printed and rethrown unchanged.
        try
        {
            OmsPackage pack1 =
                new OmsPackage(OMS_GET_MEMNAME_BY_ID);
            pack1.insert(memId);
            OmsPackage pack2 = sess.m_comm.sendAndReceiveWithThis(pack1);
            return pack2.getString();
        }
        catch (OmsException e)
        {
            System.out.println("Could not get member name from Id:" + e);
            throw e;
        }

    }
    
    /**
     * Returns Member Id given its name and organization' Id
     * @param sess OmsSession
     * @param orgId int
     * @param memName java.lang.String
     * @throws OmsException
     * @return int
     */
     public static int getIdByName(OmsSession sess, int orgId, String memName) throws OmsException
     {
        // Static lookup by organization id and member name; the first int of the reply is
        // returned, and errors are printed and rethrown.
        try
        {
            OmsPackage pack1 =
                new OmsPackage(OMS_GET_MEMID_BY_NAME);
            pack1.insert(orgId);
            pack1.insert(memName);
            OmsPackage pack2 = sess.m_comm.sendAndReceiveWithThis(pack1);
            return pack2.getInt();
        }
        catch (OmsException e)
        {
            System.out.println("Could not get member id from name:" + e);
            throw e;
        }
     }
    
    /**
     * Any type other than the two native kinds counts as external, including
     * OMS_NON_NATIVE_NONUSER_ORG.
     */
    protected boolean isExternal()
    {
        int type = m_orgPt.getType();
        if (type != OMS_NATIVE_USER_ORG && type != OMS_NATIVE_NONUSER_ORG)
            return true;
        else
            return false;
    }
    
    /**
     * Same test for a given type, which createMem uses before m_orgPt has been set.
     */
    protected boolean isExternal(int type)
    {
        if (type != OMS_NATIVE_USER_ORG && type != OMS_NATIVE_NONUSER_ORG)
            return true;
        else
            return false;
    }

    /**
     * This method adds the specified string to the internal list of attributes
     * under the given attName.  addOneValue is used to convert a string
     * to the specified data type.
     * @param attName java.lang.String
     * @param valStr java.lang.String
     * @throws OmsNotFoundException
     */
    public void addValueToList(String attName, String valStr) throws OmsNotFoundException
    {

        // Loads the definition through the session by name; any failure, including one inside the
        // two-argument overload, is reported as OmsNotFoundException.
        try
        {
            OmsAttribDef aDef = new OmsAttribDef(m_session, attName);
            addValueToList(aDef, valStr);
        }
        catch (Exception e)
        {
            throw new OmsNotFoundException(
                "addValueToList():  No such attribute " + attName);
        }
    }

    /**
     * Multiple-valued attributes are split on ";" and each trimmed piece is added separately, so
     * "a; b" adds "a" and "b"; other attributes add the whole string as one value. Empty pieces
     * between two separators are skipped by StringTokenizer.
     */
    public void addValueToList(OmsAttribDef attdef, String valStr) 
    {
        int dtype = attdef.getType();
        int cnstn = attdef.getConstraint();
        int id = attdef.getId();

        if (cnstn == OmsAttribDef.OMS_MULTIPLE)
        {
            StringTokenizer token = new StringTokenizer(valStr, ";");
            while (token.hasMoreTokens())
            {
                String s = token.nextToken().trim();
                addOneValue(id, dtype, s);
            }
        }
        else
        {
            addOneValue(id, dtype, valStr);
        }
    }

    /**
     * Parses the trimmed text by data type and appends it to the local list with no server call. A
     * parse failure prints the error and returns without adding anything; a type not listed, such
     * as raw, adds a value with only its id set.
     */
    public void addOneValue(int id, int dtype, String valStr)
    {
        OmsAttribVal val = new OmsAttribVal();
        val.setId(id);
        valStr = valStr.trim();
        try
        {
            switch (dtype)
            {
                case OmsAttribDef.OMS_INT:
                    val.setValue(Integer.valueOf(valStr));
                    break;
                case OmsAttribDef.OMS_FLOAT:
                    val.setValue(Double.valueOf(valStr));
                    break;
                case OmsAttribDef.OMS_STRING:
                    val.setValue(valStr);
                    break;
                case OmsAttribDef.OMS_DATE:
                    {
                        // Dates must match OmsAttribDef.OMS_DATEFORMAT; a ParseException is
                        // wrapped and then caught below like any other failure.
                        java.text.SimpleDateFormat df =
                            new java.text.SimpleDateFormat(
                                OmsAttribDef.OMS_DATEFORMAT);
                        try
                        {
                            java.util.Date dd = df.parse(valStr);
                            val.setValue(dd);
                        }
                        catch (java.text.ParseException ex)
                        {
                            throw new OmsException("OmsUtil.addOneValue() "+ ex.getMessage());
                        }
                    }
                    break;
            }
        }
        catch (Exception ex1)
        {
            System.out.println(
                "Exception in update: " + ex1.getMessage());
            return;
        }
        
        // Creates a new list for each set of attributes.
        ArrayList data = new ArrayList(m_valList.size());
        m_valList.addElement(val);
        data.add(val);
        
        if(isExternal()) 
        {
            //  Now add the value to the attribute list.
            m_modifiedValMap.put(new Integer(id), data);
        }
    }
    
    /**
     * Marks this member as inactive on the server.
     * @throws OmsException
     */
    public void setInactive() throws OmsException
    {
        // Needs a non-zero organization id; the request sends org id and member id only, with no
        // name fallback, and uses the static OmsComm when no session is held.
        OmsPackage pack1 = new OmsPackage(OMS_SET_INACTIVE_MEM);

        if (m_orgPt.getId() == 0)
            throw new OmsException("Null organization object");
            
        pack1.insert(m_orgPt.getId());
        pack1.insert(m_id);
        try
        {
            if (m_session == null)
                OmsComm.sendAndReceive(pack1);
            else
                m_session.m_comm.sendAndReceiveWithThis(pack1);
        }
        catch (OmsException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new OmsConnException(ex.toString());
        }
    }
    
    /**
     * Asks the server whether this member is inactive.
     * @throws OmsException
     * @return boolean
     */
    public boolean isInactive() throws OmsException
    {
        // Same checks and request layout as setInactive; the boolean read from the reply is
        // returned.
        OmsPackage pack1 = new OmsPackage(OMS_IS_INACTIVE_MEM);

        if (m_orgPt.getId() == 0)
            throw new OmsException("Null organization object");
            
        pack1.insert(m_orgPt.getId());
        pack1.insert(m_id);
        try
        {
            OmsPackage pack2; 
            if (m_session == null)
                pack2 = OmsComm.sendAndReceive(pack1);
            else
                pack2 = m_session.m_comm.sendAndReceiveWithThis(pack1);
            return pack2.getBoolean();
        }
        catch (OmsException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new OmsConnException(ex.toString());
        }
    }

}
