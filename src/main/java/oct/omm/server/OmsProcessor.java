/*
 * Turns each decoded client request into a reply package for the omm server. process opens a
 * pooled database connection for the session and loads the omm resource bundle. It copies the
 * pool's user, password and URL into static fields and sets up the shared LDAP helper the first
 * time that succeeds. A login request is checked and stores the user in the session; any other
 * request needs that stored user and is dispatched on its type id to database modules built for
 * that one request, many of them guarded by OmsDbSecurity.isAuthorized. The connection and modules
 * go to disconnect before a normal return, and before most exceptions are rethrown.
 */
package oct.omm.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsConnException;
import oct.omm.common.OmsDbException;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsNoSessException;
import oct.omm.common.OmsNotFoundException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsPackage;
import oct.omm.common.OmsParamException;
import oct.omm.db.OmsActionalMem;
import oct.omm.db.OmsDbConn;
import oct.omm.db.OmsDbCxt;
import oct.omm.db.OmsDbDom;
import oct.omm.db.OmsDbMem;
import oct.omm.db.OmsDbOrg;
import oct.omm.db.OmsDbOthers;
import oct.omm.db.OmsDbRel;
import oct.omm.db.OmsDbSecurity;
import oct.omm.db.OmsLdap;
import oct.omm.db.OmsNNSYMem;
import oct.omm.db.OmsRelMap;
import oct.omm.db.OmsRelMem;
import oct.omm.db.OmsUser;
import oct.omm.servapp.OmsActionHandler;
import oct.omm.servapp.OmsEvent;

/**
<p>
This class states the procedures for processing the various
requests sent by clients for the omm package
*/


public class OmsProcessor
{
   public static int inCountdbSec   = 0;
   public static int inCountdbDom   = 0;
   public static int inCountdbMem   = 0;
   public static int inCountdbOrg   = 0;
   public static int inCountdbOther = 0;
   public static int inCountdbCxt   = 0;
   public static int inCountdbRel   = 0;

   public static int outCountdbSec   = 0;
   public static int outCountdbDom   = 0;
   public static int outCountdbMem   = 0;
   public static int outCountdbOrg   = 0;
   public static int outCountdbOther = 0;
   public static int outCountdbCxt   = 0;
   public static int outCountdbRel   = 0;

   private static final String ADMIN = ".user";
   private static final String ADMIN_PASSWD = ".password";
   private static final String OMS_URL = ".url";
   // the classes of the values clients send serialized (lists of numbers, strings and dates, int[] and String[])
   private static final ObjectInputFilter CLIENT_VALUES = ObjectInputFilter.Config.createFilter(
               "java.lang.*;java.util.*;java.sql.Date;java.sql.Time;java.sql.Timestamp;!*");

   /**
    * Static, so it is shared by all calls. Each process call that connects overwrites it with the
    * type of the connection it just opened, so getDatabaseType reports the type seen by the most
    * recent call. Several module methods also receive it as an argument.
    */
   private static int    m_dbType = 0;
   /**
    * Pool user name, password and URL, copied from the session's connection pool after each
    * successful connect. Being static, they hold the values of the last pool used by any call.
    * Requests compare a client's name and password against m_username and m_password to recognise
    * the pool's own account, and the name and URL go to every OmsDbSecurity built here.
    */
   private static String m_username = null;
   private static String m_password = null;
   private static String m_URL = null;
   private static String contextFactory =
               "com.sun.jndi.rmi.registry.RegistryContextFactory";
   /**
    * Shared LDAP helper returned by OmsLdap.init. It stays null until that call succeeds, and the
    * type 3 organization branches call it directly.
    */
   private static OmsLdap m_ldap = null;
   /**
    * m_supportLdap is not reassigned in this class, so the LDAP branches depend only on the
    * organization type. m_ldapinit turns true only after init succeeds, so a failed init is tried
    * again on the next request.
    */
   private static boolean m_supportLdap = true;
   private static boolean m_ldapinit = false;

   /**
    * Returns the database type stored by the latest process call that reached the connect step, or
    * 0 before any call has.
    */
   public static int getDatabaseType()
   {
      return m_dbType;
   }

   /****************************************************************
    * This is the main method to handle all incoming requests,
    * including the login request.
    * @param requestPackage the request package
    * @param session the session of the connection
    * @return the reply package, or null if no database connection could be made
    *
    * @exception OmsConnException if session is not OK
    * @exception OmsException if some error happens
    */
   public static OmsPackage process(OmsPackage requestPackage, OmsSession session)
   throws OmsConnException, OmsException
   {
      // Base name passed to ResourceBundle.getBundle, which looks it up on the classpath. The
      // bundle supplies REL_TABLE_TOTAL, IMAGE_DIR and MAX_FILE_NUM, and it is handed to the
      // action handler.
      String configFileName = "omm";
      OmsPackage replyPackage = null;
      // The module references start as null and are set only by the switch cases that need them.
      // disconnect always receives all of them, so it gets null for any module the request never
      // built.
      OmsDbConn             m_db = null;

      //database modules
      OmsDbSecurity          m_dbSec       =   null;
      OmsDbDom               m_dbDom       =   null;
      OmsDbMem               m_dbMem       =   null;
      OmsDbOrg               m_dbOrg       =   null;
      OmsDbOthers            m_dbOther     =   null;
      OmsDbRel               m_dbRel       =   null;
      OmsDbCxt               m_dbCxt       =   null;
      OmsNNSYMem             m_nnsyMem     =   null;
      OmsActionalMem         m_ActionalMem =   null;
      // Local flag that is not changed below, so the type 5 branches that test it depend only on
      // the organization type.
      boolean                m_supportRel  =   true;
      OmsRelMem              m_relMem      =   null;
      // Declared outside the switch and set by the cases that read a member or relationship id. A
      // case that reads no id leaves them at 0.
      int    memId      = 0;
      int    relId      = 0;
      OmsDbConn        m_rel;
      OmsRelMap        m_relMap;
      ResourceBundle   m_prop;
      OmsActionHandler m_actHndlr;
      try
      {
         // Created first so that the catch blocks below have a connection object to pass to
         // disconnect.
         m_db      =  new OmsDbConn();
         m_rel     = null;
         m_relMap  = null;
         int m_myId = 1;
         m_prop = ResourceBundle.getBundle(configFileName);
         m_actHndlr = new OmsActionHandler(m_prop);
         //get connection from pool
         m_db.connect(session.getPoolName());
         // Read from the pooled connection on every request and stored in the static field that
         // getDatabaseType returns.
         m_dbType = m_db.getDbType();
         // external tables of REL_TABLE_<i> are named with their database and read on this connection
         if (Integer.parseInt(m_prop.getString("REL_TABLE_TOTAL").trim()) > 0) {
            // Reached when REL_TABLE_TOTAL parses to a value above zero. The relation map is then
            // loaded from the same bundle and m_rel points at the main connection. Otherwise both
            // stay null, and every module below is built with null relation arguments. A missing
            // key or a non-numeric value lands in the generic catch, so process returns null.
            m_relMap = new OmsRelMap();
            m_relMap.init(m_prop);
            m_rel = m_db;
         }
         // Remember the credentials of the pool
         OmsPoolManager poolMgr = OmsPoolManager.getInstance();
         // The pool is looked up again by the session's pool name to read its credentials. These
         // overwrite the static m_username, m_password and m_URL, which all calls share.
         OmsConnectionPool pool = poolMgr.getConnectionPool(session.getPoolName());
         m_username = pool.getUserName();
         m_password = pool.getPassword();
         m_URL = pool.getURL();

      }
      catch(OmsDbException e)
      {
         // A connect failure ends the request with a null reply rather than an exception.
         // disconnect is called while every module is still null.
         System.out.println("Failed to connect to database - Got OmsDbException: " +e.getMessage());
         m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
         return null;
      }
      catch(Exception e)
      {
         // Any other setup failure also returns null. This includes MissingResourceException from
         // getBundle and NumberFormatException from REL_TABLE_TOTAL.
         System.out.println("Failed to connect to database - Got Exception: "+e);
         m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
         return null;
      }

      //init ldap configuration from oms config file
      if (m_supportLdap && !m_ldapinit)
      {
         // This block runs only until one init succeeds. The helper is then kept in static m_ldap
         // for all later calls and sessions. A failure is only logged: m_ldap keeps its value
         // (null on the first try) and m_ldapinit stays false, so the next request tries again.
         try
         {
            m_ldap = OmsLdap.init(m_db, m_prop);
            m_ldapinit = true;
         }
         catch(Exception e)
         {
            OmsDbOthers.debug(3,"Could not initialize ldap configuration: " +e.getMessage());
         }
      }

      // The type id selects the branch. OMS_CONNECT logs in; every other id needs the user that a
      // login stored in the session.
      int typeId = requestPackage.getTypeId();
      OmsUser user = null;

      if (typeId == OmsObject.OMS_CONNECT) // login
      {
         // The first string of a connect package is read and dropped to reach the organization
         // name. The reads that follow must match the order in which the client inserted the
         // fields.
         requestPackage.getString();
         String orgName = requestPackage.getString();
         String userName = requestPackage.getString();
         String password = requestPackage.getString();

         try
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_relMem = new OmsRelMem(m_db, m_rel,m_relMap);
            m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
            int orgid = -1;
            // A user name that matches the super user account skips the organization lookup.
            // orgName is blanked and orgid stays -1, which sends the check to
            // OmsDbSecurity.authenticate below.
            if(m_dbSec.matchSuperUserName(userName)) {
               orgName = "";
            }
            else {
               orgid = m_dbOrg.getOrgId(orgName);
            }

            OmsUser omsUser = new OmsUser(userName, orgName);
            omsUser.setPassword(password);
            boolean auth = false;

            // A type 4 organization checks the password with OmsRelMem.verifyExtPassword and
            // throws OmsAuthException when it does not match. Every other case, including the
            // super user with orgid -1, goes through authenticate with the pool URL.
            if (orgid != -1 &&
                m_dbOrg.getOrgType(orgid) == 4 ) {
                //external password auth for each orgname
                auth = m_relMem.verifyExtPassword(orgid,userName,password);
                if (!auth) {
                    throw new OmsAuthException("Authentication Failed.");
                }
            }
            else{
                auth = m_dbSec.authenticate(omsUser,password,m_URL);
            }
            // Only a successful check stores the user in the session, which later requests need.
            // If authenticate returns false without throwing, replyPackage stays null; the
            // connection is disconnected at the end and process returns null.
            if ( auth)
            {
               session.setOmsUser(omsUser);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               System.out.println("User "+userName+ " is connected ("
                                    +new Date().toString()+").");
            }
         }
         catch(NullPointerException e)
         {
            // A NullPointerException raised during login is logged with the user and organization
            // and a stack trace. It is then rethrown as OmsConnException carrying its message,
            // after disconnecting.
            System.out.println("User "+userName+" of org "+orgName
                              +"failed to log in. Reason follows: "+e);
            m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
            e.printStackTrace();
            throw new OmsConnException(e.getMessage());
         }
         catch(OmsAuthException e1)
         {
            // Authentication and database failures are rethrown as the same objects once the
            // connection has been released.
            m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
            throw e1;
         }
         catch(OmsDbException e2)
         {
            m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
            throw e2;
         }

      }
      else // all non-login requests
      {
         // Every non-login request relies on the OmsUser that a successful login stored. A
         // logged-out session, or one without a user, is refused with OmsConnException after
         // disconnecting.
         user = session.getOmsUser();
         if( session.isLogout() || user == null )
         {
            replyPackage = new OmsPackage(OmsObject.OMS_NOSESS_EXCEPTION);
            replyPackage.insert(new String("Session not authenticated"));
            m_db.disconnect(m_relMem,m_dbCxt,m_dbDom,m_dbMem,m_dbOrg,m_dbOther,m_dbSec, m_dbRel);
            throw new OmsConnException("Session is invalid or logout!");
         }

         try
         {
         // Each case reads its fields from requestPackage in exactly the order the client wrote
         // them. It builds the modules it needs on the shared connection and often checks
         // privileges with isAuthorized(user, objectType, orgId, memId, memName, priv). When that
         // check returns false, the case leaves replyPackage null, so process returns null instead
         // of throwing.
         switch(typeId)
         {

         // Logout clears the session user, so later requests on this session fail the user check
         // above.
         case OmsObject.OMS_DISCONNECT: // logout
            session.setOmsUser(null);
            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            break;

         case OmsObject.OMS_GETSET_NEXT_ID: // next sequence id
         {
            // The id type is passed unchanged to OmsDbOthers.getNextId together with the
            // connection from m_db.getConn(). The new id is the only value in the reply.
            int idType     = requestPackage.getInt();
            int id         = OmsDbOthers.getNextId(idType, m_db.getConn());
            replyPackage   = new OmsPackage(OmsObject.OMS_SUCCESS);
            replyPackage.insert(id);
            break;
         }

         case OmsObject.OMS_GET_FILE: // read a file from the working directory
         {
            String fName = requestPackage.getString();
            // A name containing a forward or back slash is refused with OmsAuthException. Any
            // other name is resolved by java.io.File against the server's working directory:
            // report.txt is opened there, while sub/report.txt or a name with a backslash is
            // refused.
            if ((fName.indexOf("/") != -1)
                   || (fName.indexOf("\\") != -1)) {
                throw new OmsAuthException("unauthorized attempt to access file.");
            }

            File f = new File(fName);
            // The buffer is sized from available() and filled by a single read call, and the whole
            // byte array goes into the reply. A missing file raises FileNotFoundException, which
            // the generic catch turns into OmsException.
            FileInputStream inF       = new FileInputStream(f);
            byte[] bArray  = new byte[inF.available()];
            inF.read(bArray);
            inF.close();

            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            replyPackage.insert(bArray);

            break;
         }

         case OmsObject.OMS_GETORG_BY_MEMNAME: // organizations of a member name
            // OmsDbRel is built before OmsDbSecurity because the security module takes it as a
            // constructor argument. Most of the cases below that check privileges repeat this
            // pairing.
            m_dbDom = new OmsDbDom(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            if( m_dbSec.isAuthorized(user, 1,
                0, 0, "", 1) )
            {
               // The member name is read only after the privilege check passes. On refusal the
               // rest of the package is left unread and the reply is null.
               String memName   = requestPackage.getString();
               OmsObList resultList = m_dbDom.getOrgNameByMemName(memName);

               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(resultList);
            }
            break;

         case OmsObject.OMS_AREA_SEARCH_EVENT: // area search
            m_dbDom = new OmsDbDom(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            if( m_dbSec.isAuthorized( user, 1,
                                                   0, 0, "", 1) )
            {
               // Area, pattern and a list flag are read in that order and passed unchanged to
               // OmsDbDom.areaSearch, whose result list is the whole reply.
               String area    = requestPackage.getString();
               String pattern = requestPackage.getString();
               boolean list   = requestPackage.getBoolean();
               OmsObList resultList = m_dbDom.areaSearch(area, pattern, list);

               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(resultList);
            }
            break;

         case OmsObject.OMS_CREATE_ORG: // create organization
            m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            // Creating an organization is checked with object type 1, organization 0 and privilege
            // 4. The name, type and description are read only after that. create also receives the
            // session user and the current database type, and its new id is the only value in the
            // reply.
            if( m_dbSec.isAuthorized(user, 1,
                   0, 0, "", 4) )
            {
               String orgName    = requestPackage.getString();
               int orgType    = requestPackage.getInt();
               String desc = requestPackage.getString();
               int orgId      = m_dbOrg.create(orgName, orgType, user, m_dbType,desc);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(orgId);
            }
            break;

         case OmsObject.OMS_DELETE_ORG: // delete organization
         {
            m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            // The id and the type are both read before the check. Only the id goes to
            // isAuthorized, while delete receives both.
            int orgId       = requestPackage.getInt();
            int orgType = requestPackage.getInt();
            if( m_dbSec.isAuthorized(user, 1,
                                        orgId, 0, "", 8) )
            {
               m_dbOrg.delete(orgId, orgType);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            }
            break;
         }

         case OmsObject.OMS_GETORG_LIST: // organization list
         {
           m_dbDom = new OmsDbDom(m_db,m_rel,m_relMap);
           m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
           m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            // No isAuthorized call is made in this case. The security module is passed to
            // OmsDbDom.getOrgList together with the session user.
            OmsObList orgList = m_dbDom.getOrgList(user,m_dbSec);

            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            replyPackage.insert(orgList);
            break;
         }

         case OmsObject.OMS_GET_ORG: // organization properties
         {
            m_dbOrg       = new OmsDbOrg(m_db,m_rel,m_relMap);
            // An id of 0 means the client sent the organization name as an extra string. Any other
            // id is turned into a name by getOrgNameById, so the package carries the name only in
            // the first case.
            int orgId         = requestPackage.getInt();
            String orgName;
            if(orgId == 0)
               orgName    = requestPackage.getString();
            else
               orgName    = m_dbOrg.getOrgNameById(orgId);


            // Empty lists of attribute definitions and table links that getOrgByName fills as
            // out-parameters while it returns the organization object.
            OmsObList attribDefList = new OmsObList(OmsObject.OMS_ATTDEF_LST);
            OmsObList tablinkList  = new OmsObList(OmsObject.OMS_STRING_LST);
            OmsOrganization org =
               m_dbOrg.getOrgByName(orgName, attribDefList, tablinkList);

            // Reply layout: id, name, type, attribute definitions, table links, description, data
            // source, key table, key column, key type, password column name. The client must read
            // the eleven values in this order.
            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            replyPackage.insert(org.getId());
            replyPackage.insert(orgName);
            replyPackage.insert(org.getType());
            replyPackage.insert(attribDefList);
            replyPackage.insert(tablinkList);
            replyPackage.insert(org.getDescription());
            //external data source of the organization
            replyPackage.insert(org.getDataSrc());
            replyPackage.insert(org.getKeyTable());
            replyPackage.insert(org.getKeyColumn());
            replyPackage.insert(org.getKeyType());
            replyPackage.insert(org.getPassColName());
            break;
         }

         case OmsObject.OMS_GETMEMNAMEBYORG: // member names of an organization
         {
            m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            // All six fields are read in this fixed order whatever the organization type turns out
            // to be. This keeps the package aligned even when a branch ignores some of them.
            int orgId             = requestPackage.getInt();
            memId             = requestPackage.getInt();
            String memName           = requestPackage.getString();
            int numOfMem          = requestPackage.getInt();
            boolean inclusive         = requestPackage.getBoolean();
            boolean forward           = requestPackage.getBoolean();

            OmsObList memNameList = null;

            if( m_dbSec.isAuthorized(user, 1,
                                               orgId, 0, "", 1) )
            {
               // Type 3 lists LDAP common names through the shared m_ldap with the filter cn=* and
               // the requested count, ignoring memId, memName and the direction flags. Type 5 uses
               // the database path with memId forced to -1. Every other type passes the client's
               // values straight to getMemNames. getOrgType is called again for each test.
               if( m_dbRel.getOrgType(orgId) == 3
                   &&  m_supportLdap)
                  memNameList = m_ldap.getCnList(orgId,"cn=*",numOfMem);
               else if( m_dbRel.getOrgType(orgId) == 5
                        &&  m_supportRel )
               {
                  memId = -1;
                  memNameList = m_dbOrg.getMemNames(orgId,memId,memName,numOfMem,inclusive,forward);
               }
               else
                  memNameList = m_dbOrg.getMemNames(orgId,memId,memName,numOfMem,inclusive,forward);


               replyPackage      = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(memNameList);
            }
            break;
         }

         case OmsObject.OMS_GETMEMBYORG: // members with their values
         {

            m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            int orgId             = requestPackage.getInt();
            memId             = requestPackage.getInt();
            String memName           = requestPackage.getString();
            int numOfMem          = requestPackage.getInt();
            boolean inclusive         = requestPackage.getBoolean();
            boolean forward           = requestPackage.getBoolean();
            // getMembers fills the four typed lists in place. Each list goes into the reply in
            // index order, even when it has been left empty.
            OmsObList [] list = new OmsObList[4];
            list[0] = new OmsObList(OmsObject.OMS_ORGMEM_LST);
            list[1] = new OmsObList(OmsObject.OMS_ATTVAL_LST);
            list[2] = new OmsObList(OmsObject.OMS_ATTVAL_LST);
            list[3] = new OmsObList(OmsObject.OMS_ATTVAL_LST);

            if( m_dbSec.isAuthorized(user, 1,
                orgId, 0, "", 1) ) {
                // For type 5 organizations memId is replaced by -1 before the lookup, the same
                // override used in the name listing above.
                if (m_dbRel.getOrgType(orgId) == 5 &&
                   m_supportRel)
                    memId = -1;
                m_dbOrg.getMembers(orgId, memId, memName, numOfMem, list,
                                                    inclusive, forward);

                replyPackage             = new OmsPackage(OmsObject.OMS_SUCCESS);
                replyPackage.insert(list[0]); //memNameLst
                replyPackage.insert(list[1]); //memberVals
                replyPackage.insert(list[2]); //attribVals
                replyPackage.insert(list[3]); //tabLinkVals
            }
            break;
         }

         case OmsObject.OMS_GETVALBYATTMEM: // values by attributes and members
         {

            m_dbOrg   = new OmsDbOrg(m_db,m_rel,m_relMap);

            // The attribute ids come as a count followed by that many ints; with a count of 2, the
            // next two ints become att[0] and att[1]. A negative count makes the allocation throw,
            // which the generic catch reports as OmsException. The member list is then cast from
            // the next object, so a wrong type becomes OmsParamException.
            int numOfAtt = requestPackage.getInt();
            int []att    = new int[numOfAtt];
            for ( int i = 0; i < numOfAtt; i++ )
               att[i] = requestPackage.getInt();

            OmsObList memList = (OmsObList)requestPackage.getObject();

            OmsObList valList =  m_dbOrg.getValByAttMem(att, memList);

            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            replyPackage.insert(valList);
            break;
         }

         case OmsObject.OMS_BULK_GETVALBYATTR: // bulk attribute values
         {
            m_dbOrg   = new OmsDbOrg(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            int orgId       = requestPackage.getInt();
            OmsObList nameList    = (OmsObList)requestPackage.getObject();
            String attName     = requestPackage.getString();
            OmsObList valList     = null;

            // This check uses object type 0, unlike the other organization reads. On refusal
            // valList stays null, yet unlike most cases a success reply carrying that null is
            // still built.
            if( m_dbSec.isAuthorized(user, 0,
                                   orgId, 0, "", 1) )
            {
               // Type 3 organizations pass the shared LDAP helper to bulkGetValByAttr; every other
               // type passes null in its place.
               if( m_dbRel.getOrgType(orgId) == 3
                   &&  m_supportLdap)
                  valList = m_dbOrg.bulkGetValByAttr(m_ldap, nameList,attName,orgId);
               else
                  valList = m_dbOrg.bulkGetValByAttr(null, nameList,attName,orgId);
            }

            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            replyPackage.insert(valList);
            break;
         }

         case OmsObject.OMS_CREATE_ATT: // create attribute
         {

            m_dbOther = new OmsDbOthers(m_db);

            // Reads the name, the data type and the int named cType in that order, and returns the
            // id produced by OmsDbOthers.createAtt.
            String attName   = requestPackage.getString();
            int dType = requestPackage.getInt();
            int cType = requestPackage.getInt();

            int attId     = m_dbOther.createAtt(attName, dType,cType);
            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            replyPackage.insert(attId);
            break;
         }

         case OmsObject.OMS_DELETE_ATT: // delete attribute
         {
            m_dbOther = new OmsDbOthers(m_db);

            int attId     = requestPackage.getInt();
            // Attribute definitions belong to the whole domain: only the super user deletes them
            if( !user.isSuperUser())
               throw new OmsAuthException("deleteAtt: Non-super user cannot delete an attribute definition!");
            m_dbOther.deleteAtt(attId);

            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            break;
         }

         case OmsObject.OMS_ADD_ATT: // add attribute to organization
         {
            m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            // Six fields are read before the check. extern, extnName and extnColName describe an
            // external source and go to addAttribute unchanged, together with the required flag.
            String attName             = requestPackage.getString();
            int orgId               = requestPackage.getInt();
            //external attribute definition
            int extern   = requestPackage.getInt();
            String extnName = requestPackage.getString();
            boolean bRequire = requestPackage.getBoolean();
            String  extnColName  = requestPackage.getString();

            if( m_dbSec.isAuthorized(user, 1,
                                                orgId, 0, "", 2) )
            {
               m_dbOrg.addAttribute(attName, orgId,extern,extnName,bRequire, extnColName );
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            }
            break;
         }

         case OmsObject.OMS_DROP_ATT: // drop attribute from organization
         {
            m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            // Here the organization type comes from the client rather than from getOrgType, and it
            // is passed on to dropAttribute.
            String attName   = requestPackage.getString();
            int orgId     = requestPackage.getInt();
            int orgType   = requestPackage.getInt();
            if( m_dbSec.isAuthorized(user, 1,
                                                orgId, 0, "", 2) )
            {
               m_dbOrg.dropAttribute(attName, orgId, orgType);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            }
            break;
         }


         case OmsObject.OMS_GETATT_LIST: // attribute list
            m_dbDom = new OmsDbDom(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            if( m_dbSec.isAuthorized(user, 1,
                                                0, 0, "", 1) )
            {
               OmsObList attList = m_dbDom.getAttrList();
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(attList);
            }
            break;

            case OmsObject.OMS_GETORGBYATT: // organizations using an attribute
            {
               m_dbOther = new OmsDbOthers(m_db);
               int attId        = requestPackage.getInt();
               OmsObList orgList      = m_dbOther.getOrgByAtt(attId);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(orgList);
               break;
            }

         case OmsObject.OMS_GET_ATT: // attribute definition
         {
            m_dbOther   = new OmsDbOthers(m_db);
            String attName      = requestPackage.getString();
            // getAtt fills the three slots of this array. They go into the reply as three ints in
            // index order, with their meaning set by OmsDbOthers.
            int[] i          = new int[3];
            m_dbOther.getAtt(attName, i);
            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            replyPackage.insert(i[0]);
            replyPackage.insert(i[1]);
            replyPackage.insert(i[2]);
            break;
         }

         case OmsObject.OMS_SET_NAME: // rename member
         {
            m_dbRel       = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec       = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbMem       = new OmsDbMem(m_db);
            memId         = requestPackage.getInt();
            int orgId         = requestPackage.getInt();
            String newName  = requestPackage.getString();
            String memName         = "";

            // A positive memId identifies the member. Zero or a negative id means the client also
            // sent the member name, which the privilege check then uses, while setName still
            // receives the id as it was read.
            if(memId<=0)
            {
               memName      = requestPackage.getString();
            }

            if( m_dbSec.isAuthorized( user, 0,
                                      orgId, memId, memName, 2) )
            {
               m_dbMem.setName(orgId, memId, newName);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            }
            break;
         }

         case OmsObject.OMS_GET_MEMNAME_BY_ID: // member name by id
         {
            m_dbMem      = new OmsDbMem(m_db);
            memId        = requestPackage.getInt();
            String memName      = m_dbMem.selectMemName(new Integer(memId));
            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            replyPackage.insert(memName);
            break;
         }

         case OmsObject.OMS_GET_MEMID_BY_NAME: // member id by name
         {
            m_dbMem = new OmsDbMem(m_db);
            int orgId   = requestPackage.getInt();
            String memName = requestPackage.getString();
            // memId is overwritten with the id that selectMemId finds for the name in the given
            // organization, and that id is the whole reply.
            memId   = m_dbMem.selectMemId(orgId, memName);

            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            replyPackage.insert(memId);
            break;
         }

         case OmsObject.OMS_CREATE_MEM: // create member
         {
            m_dbOrg  = new OmsDbOrg(m_db,m_rel,m_relMap);
            m_dbRel  = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec  = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbMem  = new OmsDbMem(m_db);
            m_relMem = new OmsRelMem(m_db, m_rel,m_relMap);
            String orgName = requestPackage.getString();
            String memName = requestPackage.getString();
            String passWord = requestPackage.getString();
            // The attribute and table-link lists are only out-parameters of getOrgByName. From
            // that lookup, only the returned organization's id is used afterwards.
            OmsObList attList = new OmsObList(14);
            OmsObList tablinkList = new OmsObList(OmsObject.OMS_STRING_LST);

            // Two-slot out-parameter. Slot 0 holds the member id that the create call writes, or 0
            // on the LDAP path. Slot 1 is set to the organization id after the create.
            int [] i = new int[2];

            // The organization is resolved by name first, because the privilege check and
            // getOrgType both need its id.
            OmsOrganization tempOrg =
               m_dbOrg.getOrgByName(orgName, attList, tablinkList);

            if( m_dbSec.isAuthorized( user, 0,
                                                tempOrg.getId(), 0, "",
                                                4) )
            {
               // Type 3 creates an LDAP entry and reports member id 0. Type 5 goes through
               // OmsRelMem, whose returned name replaces memName. Every other type uses
               // OmsDbMem.createMember. getOrgType is queried separately for each test.
               if( m_dbRel.getOrgType(tempOrg.getId()) == 3
                   &&  m_supportLdap)
               {
                  m_ldap.createEntry(memName,passWord,orgName);
                  i[0] = 0;
                  i[1] = tempOrg.getId();
               }
               else
               {
                  if( m_dbRel.getOrgType(tempOrg.getId()) == 5
                      &&  m_supportRel )
                  {
                     memName = m_relMem.createMember(tempOrg, memName, passWord,i);
                  }else {
                     m_dbMem.createMember(tempOrg, memName, passWord,i);
                  }
                  i[1] = tempOrg.getId();
               }

               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(i[0]);//memId
               replyPackage.insert(i[1]);//orgId
            }
            break;
         }

         case OmsObject.OMS_DELETE_MEM: // delete member
         {
            m_dbRel  = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec  = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbMem  = new OmsDbMem(m_db);
            m_relMem = new OmsRelMem(m_db, m_rel,m_relMap);
            String memName = "";
            String orgName = "";

            int orgId = requestPackage.getInt();
            memId = requestPackage.getInt();

            // The name and organization name are sent only when memId is not positive. The LDAP
            // and type 5 branches delete by those names, while the default branch deletes by id.
            if(memId<=0)
            {
               memName = requestPackage.getString();
               orgName = requestPackage.getString();
            }

            if( m_dbSec.isAuthorized( user, 0,
                                                orgId, memId, "", 8) )
            {
               if( m_dbRel.getOrgType(orgId) == 3
                   &&  m_supportLdap)
                  m_ldap.deleteEntry(memName,orgName);
               else if( m_dbRel.getOrgType(orgId) == 5
                        &&  m_supportRel )
                  m_relMem.deleteMember(orgId,memName);
               else
                  m_dbMem.deleteMember(orgId, memId);

               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               // The reply echoes the member id as it was read, which is zero or negative when the
               // member was identified by name.
               replyPackage.insert(memId);
            }
            break;
         }

         case OmsObject.OMS_SET_PASSWORD: // set member password
         {
            m_dbMem  = new OmsDbMem(m_db);
            memId    = requestPackage.getInt();
            int orgId    = requestPackage.getInt();
            String oldPass = requestPackage.getString();
            String newPass = requestPackage.getString();

            // Only the super user may change another member's password
            if( !user.isSuperUser() && user.getMemId() != memId)
               throw new OmsAuthException("setPassword: Non-super user cannot change other user's password!");

            // Past the check above, the organization id and both passwords are passed to
            // OmsDbMem.setPassword as read. The reply carries no value.
            m_dbMem.setPassword(orgId, memId, oldPass, newPass);
            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            break;
         }

         case OmsObject.OMS_SET_ATTVALUE: // set attribute values of a member
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbMem = new OmsDbMem(m_db);
            m_dbOther = new OmsDbOthers(m_db);
            m_relMem  = new OmsRelMem(m_db, m_rel,m_relMap);
            String memName = "";

            int orgId = requestPackage.getInt();
            memId = requestPackage.getInt();
            // without a member id the member is given by name
            if(memId<=0)
            {
               memName = requestPackage.getString();
            }

            // The value list is cast from the next package object. Any other type becomes
            // OmsParamException through the ClassCastException handler.
            OmsObList valList = (OmsObList)requestPackage.getObject();

            String ret= null;

            /* get org type */
            int orgType = m_dbRel.getOrgType(orgId);

            // The organization type, fetched before the check, selects the storage: type 3 uses
            // LDAP, types 4 and 5 use OmsRelMem, type 9 uses OmsActionalMem, and types 0 and 1 use
            // OmsDbMem. Any other type throws OmsException. Only the types 0 and 1 path uses
            // memId; the others work from memName, which is empty when a positive id was sent.
            if(m_dbSec.isAuthorized(user, 0,
                                          orgId, memId, memName, 2) )
            {
               if (m_supportLdap && orgType == 3)
               {
                  // Type 3 first gets the attribute definitions from lockAttAssoc on the database,
                  // then writes to LDAP and commits. On OmsDbException it rolls back the database
                  // connection and replies OMS_DB_EXCEPTION with the error text. The break inside
                  // the catch leaves the switch before the success reply is built.
                  OmsObList attDefList = m_dbMem.lockAttAssoc(orgId);

               try
               {
                  m_ldap.setAttValue(valList,memName,orgId,attDefList,m_username,user);
                  OmsDbOthers.commit(m_db.getConn());
               }
               catch(OmsDbException e)
               {
                  OmsDbOthers.rollback(m_db.getConn());
                  replyPackage = new OmsPackage(OmsObject.OMS_DB_EXCEPTION);
                  replyPackage.insert(e.toString());
                  break;
               }
               }
               else if(orgType == 4 ||
                       orgType == 5)
               {
                  m_relMem.setAttValue(orgId,memName,valList,m_username,user,m_dbType);
               }
               else if(orgType == 9) {
                   // The Actional module is opened for this request and closed right after the
                   // update.
                   m_ActionalMem = new OmsActionalMem(m_db,m_relMap);
                   m_ActionalMem.setAttValue(orgId,memName,valList,m_username,user,m_dbType);
                   m_ActionalMem.close();
               }
               else if(orgType == 0 ||
                       orgType == 1) {
                  m_dbMem.setAttValue(orgId,memId,valList,m_username,user,m_dbType);
               }
               else {
                  throw new OmsException("Update or create in not supported in orgType:" + orgType);
               }


               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            }
            break;
         }

         case OmsObject.OMS_GET_MEM_BY_ID: // member by id with its organization
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbMem = new OmsDbMem(m_db);


            memId   = requestPackage.getInt();

            // One-element arrays act as out-parameters for getMemberById. They start with empty
            // strings and zeros, so the reply carries those values for any slot that is not
            // written.
            String[] memNameArr = new String[1];
            memNameArr[0] = new String();
            int[] orgIdArr = new int[1];
            orgIdArr[0] = 0;
            String[] orgNameArr = new String[1];
            orgNameArr[0] = new String();
            int[] orgTypeArr = new int[1];
            orgTypeArr[0] = 0;

            OmsObList[] valList = new OmsObList[1];
            valList[0] = new OmsObList(OmsObject.OMS_ATTVAL_LST);
            OmsObList[] attDefList = new OmsObList[1];
            attDefList[0] = new OmsObList(OmsObject.OMS_ATTDEF_LST);

            // Both checks use the same member id, once with object type 0 and once with object
            // type 1, and both must pass. getMemberById then writes slot 0 of each array.
            if (m_dbSec.isAuthorized(user, 0,
                0, memId, "", 1)  &&
                m_dbSec.isAuthorized(user, 1,
               0, memId, "", 1) )
            {
              m_dbMem.getMemberById(memId, memNameArr, valList, orgIdArr, orgNameArr,
                                              orgTypeArr, attDefList);

               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(memNameArr[0]);//name
               replyPackage.insert(valList[0]);
               replyPackage.insert(orgIdArr[0]);
               replyPackage.insert(orgNameArr[0]);
               replyPackage.insert(orgTypeArr[0]);
               replyPackage.insert(attDefList[0]);
            }
            break;
         }

         case OmsObject.OMS_GET_IMAGE: // get image of a member as a file
         {
            m_dbRel   = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec   = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbMem   = new OmsDbMem(m_db);
            m_relMem  = new OmsRelMem(m_db, m_rel,m_relMap);

            String memName = null;
            int orgId = requestPackage.getInt();
            memId = requestPackage.getInt();
            if(memId<=0)
               memName = requestPackage.getString();

            int attId = requestPackage.getInt();
            if( m_dbSec.isAuthorized(user, 0,
                     orgId, memId, memName, 1))
            {
                // IMAGE_DIR and MAX_FILE_NUM come from the omm bundle. A missing key throws
                // MissingResourceException and a non-numeric MAX_FILE_NUM throws
                // NumberFormatException, and both become OmsException through the generic catch.
                // The ommraw subdirectory under IMAGE_DIR is created when absent, on every call.
                String imageDir = m_prop.getString("IMAGE_DIR");
                int maxFileNum = Integer.parseInt(m_prop.getString("MAX_FILE_NUM"));
                String[] deleteName = new String[1];
                new File(imageDir, "ommraw").mkdirs();
                int orgtype = m_dbRel.getOrgType(orgId);
                String fileName;
                // Types 4 and 5 fetch by name through OmsRelMem; the others fetch by id through
                // OmsDbMem. Both return the file name for the reply and receive deleteName, whose
                // first slot names the file deleted next.
                if (orgtype==4 ||
                      orgtype == 5){
                   fileName = m_relMem.getImage(orgId,memName,attId,imageDir,maxFileNum,deleteName);
                }
                else{
                   fileName = m_dbMem.getImage(orgId,memId,attId,imageDir,maxFileNum,deleteName);
                }
                // deleteName[0] must be set by getImage, since File throws NullPointerException
                // for a null path, which would surface here as OmsException.
                new File(deleteName[0]).delete();
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                replyPackage.insert(fileName);
            }
            break;
         }

         case OmsObject.OMS_SET_IMAGE: // set image of a member
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbMem = new OmsDbMem(m_db);
            m_relMem = new OmsRelMem(m_db, m_rel,m_relMap);
            String memName = null;
            int orgId   = requestPackage.getInt();
            memId   = requestPackage.getInt();
            if (memId <= 0) {
               memName = requestPackage.getString();
            }
            String attName = requestPackage.getString();
            byte[] byteArray = requestPackage.getByteArray();
            if( m_dbSec.isAuthorized(user, 0,
                orgId,memId, memName, 2) ) {

                // Types 4 and 5 store the image by name through OmsRelMem when m_supportRel is
                // set; all others store it by id through OmsDbMem. The image bytes are read before
                // the check, so the whole payload is consumed even when the request is refused.
                if ((m_dbRel.getOrgType(orgId) ==
                      5 ||
                      m_dbRel.getOrgType(orgId) == 4) &&
                      m_supportRel){
                    m_relMem.setImage(orgId, memName, attName, byteArray);
                }else {
                   m_dbMem.setImage(orgId,memId,attName,byteArray);
                }

                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            }
            break;
         }

         case OmsObject.OMS_GET_MEM_WITH_PASS: // verify member
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbMem = new OmsDbMem(m_db);
            m_relMem  = new OmsRelMem(m_db, m_rel,m_relMap);

            int orgId    = requestPackage.getInt();
            String orgName = requestPackage.getString();

            String memName = requestPackage.getString();
            String passwd = requestPackage.getString();

            int[] arryOrgId = new int[1];
            arryOrgId[0] = orgId;

            int[] arryMemId = new int[1];
            memId = 0;
            // A name equal to the pool user, ignoring case, with the exact pool password, succeeds
            // at once with organization id 0 and member id 0. This skips the privilege check and
            // every lookup, and the break leaves the switch.
            if(m_username.equalsIgnoreCase(memName) &&
               m_password.equals(passwd))
            {
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(0);
               replyPackage.insert(0);
               break;
            }
            int orgtype = m_dbRel.getOrgType(orgId);

            // Types 4 and 5 check privileges with memId -1; every other type checks with memId 0.
            if(orgtype == 4 ||
               orgtype == 5)
               memId = -1;

            if(m_dbSec.isAuthorized(user, 0,
                                  orgId, memId, "", 1))
            {
               OmsObList valList = null;

               // Types 0 and 1 compare passwd with the value returned by getPassword. They throw
               // OmsAuthException when a non-empty passwd is given and either nothing is stored or
               // the stored value differs. getMember then receives the one-slot id arrays, which
               // are read back for the reply.
               if(orgtype == 0 || orgtype == 1)
               {
                   String oldPasswd = m_dbSec.getPassword(orgId,memName);
                       if ((oldPasswd == null && passwd.length() > 0) ||
                           (oldPasswd != null && !oldPasswd.equals(passwd)  && passwd.length() > 0))
                           throw new OmsAuthException("Invalid password");

                    valList = m_dbMem.getMember(arryOrgId, orgName, memName, arryMemId);
               }
               else if(orgtype == 3  &&  m_supportLdap)
               {
                  // Type 3 opens a separate LDAP helper through getOMMLdap with the member's own
                  // name and password. It reads the owner entry, passing arryMemId, and then
                  // disconnects that helper; the shared m_ldap is not used.
                  OmsLdap memLdap = OmsLdap.getOMMLdap(orgId,orgName,memName,passwd);
                  valList = memLdap.getOwnerEntry(arryMemId) ;
                  memLdap.disconnect();
               }
               else if(orgtype == 4 || orgtype == 5)
               {
                 // organizations of type 4 keep their own passwords
                 if(orgtype == 4 &&
                    m_relMem.verifyExtPassword(orgId,memName,passwd) != true)
                    {
                    throw new OmsAuthException("Invalid password");
                    }

                  // Types 4 and 5 both read the member through OmsRelMem; only type 4 first passes
                  // the external password check above.
                  valList = m_relMem.getMember(arryOrgId,orgName,memName,arryMemId);
               }
               else if ((orgtype == 6) ||
                        (orgtype == 7) ) {
                   // Types 6 and 7 read through OmsNNSYMem, and types 8 and 9 through
                   // OmsActionalMem, each opened and closed for this one call. A type outside
                   // every branch leaves valList null, and the reply still reports success.
                   m_nnsyMem = new OmsNNSYMem(m_db, m_relMap);
                   valList = m_nnsyMem.getMember(arryOrgId, orgName,
                                                 memName, arryMemId);
                   m_nnsyMem.close();
               }
               else if ( orgtype == 8 ||
                         orgtype == 9)
               {
                   m_ActionalMem = new OmsActionalMem(m_db,m_relMap);
                   valList = m_ActionalMem.getMember(arryOrgId, orgName, memName, arryMemId);
                   m_ActionalMem.close();
               }

               // Reply layout: organization id, member id, value list. The ids are whatever the
               // branch left in the one-slot arrays, and the organization slot starts from the
               // client's value.
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(arryOrgId[0]);
               replyPackage.insert(arryMemId[0]);
               replyPackage.insert(valList);

            }
            break;
         }

         case OmsObject.OMS_CREATE_REL: // create relationship
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            // Nine fields are read in a fixed order before the privilege check, with the scope
            // list cast from a package object.
            String relName = requestPackage.getString();
            int relType = requestPackage.getInt();
            String relExpr = requestPackage.getString();
            OmsObList scopeList = (OmsObList) requestPackage.getObject();
            String desc = requestPackage.getString(); 
            String moderator = requestPackage.getString();
            int cLevel = requestPackage.getInt();             
            boolean bScreen = requestPackage.getBoolean();
            String ownerOrg = requestPackage.getString();
            if( m_dbSec.isAuthorized(user, 2,
                                                0, 0, "", 2) )
            {
               // The reply carries relId twice and then the scope list, so a client must read two
               // ints before the list.
               relId = m_dbRel.create(relName, relType, relExpr, scopeList, desc,
                                      moderator, cLevel, bScreen, ownerOrg);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(relId);
               replyPackage.insert(relId);
               replyPackage.insert(scopeList);
            }
            break;
         }

         case OmsObject.OMS_DELETE_REL: // delete relationship
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            relId = requestPackage.getInt();
            if( m_dbSec.isAuthorized(user, 2,
                                                0, 0, "", 8) )
            {
               m_dbRel.delete(relId);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            }
            break;

         case OmsObject.OMS_GETREL_LIST: // relationship list
            m_dbDom = new OmsDbDom(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            if( m_dbSec.isAuthorized( user, 1,
                                                   0, 0, "", 1) )
            {
               // The relationship type is read only after the check passes; on refusal the package
               // is not read further.
               int relType  = requestPackage.getInt();
               OmsObList relList      = m_dbDom.getRelList(relType);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(relList);
            }
            break;

         case OmsObject.OMS_UPDATE_RELEXPR: // update relationship expression
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            relId       = requestPackage.getInt();
            String relExpr     = requestPackage.getString();

            if( m_dbSec.isAuthorized( user, 2,
                                       0, 0, "", 2) )
            {
               m_dbRel.updateExpr(relId,relExpr);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            }
            break;
         }

         case OmsObject.OMS_UPDATE_RELSCOPE: // update relationship scope
         {
            m_dbRel     = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec     = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            relId       = requestPackage.getInt();
            OmsObList scopeList   = (OmsObList) requestPackage.getObject();

            if( m_dbSec.isAuthorized( user, 2,
                                       0, 0, "", 2) )
            {
               // The scope list sent by the client is inserted into the reply after updateScope
               // has been given it.
               m_dbRel.updateScope(relId, scopeList);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(scopeList);
            }
            break;
         }

         case OmsObject.OMS_IS_LINK: // is link
         {
            m_dbRel     = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec     = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            String ownerName        = "";
            String memName = "";

            // Owner and member are each given by a positive id or, when the id is zero or
            // negative, by a name that follows it. Package order: owner id, optional owner name,
            // owner org, member id, optional member name, member org, expression, scope list.
            int ownerId         = requestPackage.getInt();
            if(ownerId <= 0)
            {
               ownerName        = requestPackage.getString();
            }

            int ownerOrgId      = requestPackage.getInt();

            int memberId        = requestPackage.getInt();
            if(memberId <= 0)
            {
               memName        = requestPackage.getString();
            }

            int memberOrgId     = requestPackage.getInt();
            String linkExpr            = requestPackage.getString();
            OmsObList scopeList           = (OmsObList) requestPackage.getObject();
            // An empty scope list is refused with OmsException before any privilege check.
            if (scopeList.size() == 0)
               throw new OmsException("Empty scope list.");


            // Both the owner's and the member's organizations must pass the object type 3 check.
            // The int returned by isLink is put in the reply as it is.
            if (
                m_dbSec.isAuthorized(user, 3,
                                           ownerOrgId, 0, "", 1) &&
            	m_dbSec.isAuthorized(user, 3,
                                           memberOrgId, 0, "", 1) )
            {
               int result = m_dbRel.isLink(ownerId, ownerName, ownerOrgId,
                                           memberId, memName, memberOrgId,
                                           linkExpr, scopeList);

               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(result);
            }
            break;
         }

         case OmsObject.OMS_RESOLVE_LINK: // resolve link
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            String ownerName      = "";
            int ownerId         = requestPackage.getInt();
            if(ownerId <= 0)
            {
               ownerName      = requestPackage.getString();
            }
            int ownerOrgId      = requestPackage.getInt();

            String roleExpr = requestPackage.getString();
            OmsObList scopeList       = (OmsObList) requestPackage.getObject();


            //LOAD THE BYTE STREAM INTO A LIST
            byte[] byteArrayDynamicVals  = requestPackage.getByteArray();
            // The dynamic values arrive as a serialized List inside a byte array. CLIENT_VALUES
            // admits java.lang, java.util and the three java.sql date and time classes, and its
            // trailing !* rejects every other class, so readObject throws InvalidClassException
            // and the generic handler reports OmsException. A result that is not a List becomes
            // OmsParamException.
            ByteArrayInputStream bis  = new ByteArrayInputStream(byteArrayDynamicVals);
            ObjectInputStream ois = new ObjectInputStream(bis);
            ois.setObjectInputFilter(CLIENT_VALUES);
            List dynamicVals = (List)ois.readObject();

            OmsObList authorizedScopeList = new OmsObList(OmsObject.OMS_OBJECT_LST);

            // The scope is checked for emptiness only after the dynamic values have been
            // deserialized.
            if (scopeList.size() == 0)
               throw new OmsException("Empty scope list.");

            // Each scope entry's organization is checked on its own, and only the authorized
            // entries are kept. For a scope of organizations 10 and 20 where only 20 passes,
            // resolveLink receives a one-entry scope. If none pass, no reply is built and process
            // returns null.
            for( int i = 0; i < scopeList.size(); i ++)
            {
               // Casting an entry to OmsObject throws ClassCastException for any other element
               // type, which is reported as OmsParamException.
               int orgId = ((OmsObject)scopeList.elementAt(i)).getId();
               if( m_dbSec.isAuthorized( user, 2,
                                         orgId, 0, "", 1) )

                  authorizedScopeList.addElement(
                  scopeList.elementAt(i));
            }

            if (authorizedScopeList.size() > 0)
            {
               OmsObList linkList = m_dbRel.resolveLink( ownerId, ownerName,
                                       ownerOrgId, roleExpr, authorizedScopeList,dynamicVals);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(linkList);
            }
            break;
         }

         case OmsObject.OMS_GET_LINK: // link definition
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            String vlinkName =  requestPackage.getString();
            int [] id = new int[1];
            String [] expr = new String[1];
            OmsObList scope = new OmsObList(OmsObject.OMS_OBJECT_LST);
            String [] desc = new String[1];
            String [] ownerOrg = new String[1];
            int [] type = new int[1];
            if (m_dbSec.isAuthorized( user, 3,
                                                0, 0, "", 1) )
            {
               // getRole fills id, expression, scope, description, owner org and type; the four
               // nulls sit in the slots that OMS_GET_ROLE uses for moderators, level, screened
               // flag and certificate info.
               m_dbRel.getRole(vlinkName, id, expr, scope, desc, null, null, null, null, ownerOrg, type);
               // Reply: id, expression, scope, description, owner org, type, then four
               // placeholders, ten entries in all. The OMS_GET_ROLE reply has a different layout.
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(id[0]);
               replyPackage.insert(expr[0]);
               replyPackage.insert(scope);
               replyPackage.insert(desc[0]);
               replyPackage.insert(ownerOrg[0]);
               replyPackage.insert(type[0]);
               
               //Placeholder values for fields a link does not have
               replyPackage.insert("");
               replyPackage.insert(0);
               replyPackage.insert(false);
               replyPackage.insert("");
            }
            break;
         }

         case OmsObject.OMS_RESOLVE_LINK_ALL: // resolve all links
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            String memberName =  "";
            int rootId = requestPackage.getInt();
            // The member name follows only when rootId is zero or negative. The link list is cast
            // from the next object and passed to resolveLinkAll unchanged.
            if( rootId <= 0 )
              memberName      = requestPackage.getString();
            int rootOrgId = requestPackage.getInt();
            OmsObList linklist =  (OmsObList) requestPackage.getObject();
            
            if (m_dbSec.isAuthorized( user, 3,
                                          rootOrgId, 0, "", 1) )
            {
               OmsObList memList = m_dbRel.resolveLinkAll(rootId, memberName, rootOrgId, linklist);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(memList);
            }
            break;
         }

         case OmsObject.OMS_RESOLVE_LINKGETA: // resolve link and get attribute values
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            String ownerName      = "";
            int ownerId         = requestPackage.getInt();
            if(ownerId <= 0)
               ownerName      = requestPackage.getString();
            int ownerOrgId      = requestPackage.getInt();
            String roleExpr = requestPackage.getString();
            OmsObList scopeList       = (OmsObList) requestPackage.getObject();
            // attributeName sits between the scope list and the serialized values, so the read
            // order differs from OMS_RESOLVE_LINK.
            String attributeName = requestPackage.getString();

            //LOAD THE BYTE STREAM INTO A LIST
            byte[] byteArrayDynamicVals  = requestPackage.getByteArray();
            ByteArrayInputStream bis  = new ByteArrayInputStream(byteArrayDynamicVals);
            ObjectInputStream ois = new ObjectInputStream(bis);
            ois.setObjectInputFilter(CLIENT_VALUES);
            List dynamicVals = (List)ois.readObject();

            OmsObList authorizedScopeList = new OmsObList(OmsObject.OMS_OBJECT_LST);

            if (scopeList.size() == 0)
               throw new OmsException("Empty scope list.");

            for( int i = 0; i < scopeList.size(); i ++)
            {
               int orgId = ((OmsObject)scopeList.elementAt(i)).getId();
               if( m_dbSec.isAuthorized( user, 2,
                                         orgId, 0, "", 1) )
                  authorizedScopeList.addElement(
                  scopeList.elementAt(i));
            }

            if (authorizedScopeList.size()>0)
            {
               OmsObList linkList = m_dbRel.resolveLinkGetAttVal
                  (ownerId, ownerName, ownerOrgId, roleExpr, authorizedScopeList, attributeName, dynamicVals);
               // An empty result is padded with two empty lists, so the reply still carries a
               // member-id list and a value list. A result with one entry makes elementAt(1) fail,
               // and the catch turns that into an OMS_EXCEPTION reply.
               if (linkList.size()==0){
                  linkList.add(new OmsObList());
                  linkList.add(new OmsObList());
               }
               try{
                  OmsObList memIdList = (OmsObList)linkList.elementAt(0);
                  OmsObList attValueList = (OmsObList)linkList.elementAt(1);
                  replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                  replyPackage.insert(memIdList);
                  replyPackage.insert(attValueList);
               }
               catch(ArrayIndexOutOfBoundsException e)
               {
                  replyPackage = new OmsPackage(OmsObject.OMS_EXCEPTION);
                  replyPackage.insert("Error in returning lists of members and attribute values");
               }
            }
            break;
         }

         case OmsObject.OMS_IS_ROLE: // is role
         {
            m_dbRel     = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec     = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            String memName     = "";
            int        memberOwnerId        = requestPackage.getInt();
            if(memberOwnerId <= 0)
            {
               memName        = requestPackage.getString();
            }
            int        memberOwnerOrgId      = requestPackage.getInt();
            String roleExpr= requestPackage.getString();
            OmsObList scopeList = (OmsObList) requestPackage.getObject();

            if (scopeList.size() == 0)
               throw new OmsException("Empty scope list.");


            // Only the member's own organization is checked, with object type 2. The scope list
            // goes to isRole as sent.
            if (m_dbSec.isAuthorized( user, 2,
                                          memberOwnerOrgId, 0, "", 1) )
            {
               int result = m_dbRel.isRole(memberOwnerId, memName, memberOwnerOrgId,
                                       roleExpr, scopeList);

               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(result);
            }
            break;
         }


         case OmsObject.OMS_RESOLVE_ROLE: // resolve role
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            String roleExpr = requestPackage.getString();
            OmsObList scopeList =  (OmsObList) requestPackage.getObject();

            OmsObList authorizedScopeList =  new OmsObList(OmsObject.OMS_OBJECT_LST);
            // limit and bIdOnly are read after the scope list, and they go to resolveRole
            // unchanged together with the filtered scope.
            int limit = requestPackage.getInt();
            boolean bIdOnly = requestPackage.getBoolean();

            if (scopeList.size() == 0)
               throw new OmsException("Empty scope list.");

            for( int i = 0; i < scopeList.size(); i ++)
            {
               int orgId = ((OmsObject)scopeList.elementAt(i)).getId();
               if( m_dbSec.isAuthorized( user, 2,
                                         orgId, 0, "", 1) )
                  authorizedScopeList.addElement(
                  scopeList.elementAt(i));
            }
            if (authorizedScopeList.size() > 0)
            {
               OmsObList memIdList = m_dbRel.resolveRole( roleExpr, authorizedScopeList,
                                                limit, bIdOnly );
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(memIdList);
            }
            break;
         }

         case OmsObject.OMS_GET_ROLE: // role definition
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            String roleName = requestPackage.getString();
            int [] id = new int[1];
            String [] expr = new String[1];
            OmsObList scope = new OmsObList(OmsObject.OMS_OBJECT_LST);
            String [] desc = new String[1];
            String [] moderators = new String[1];
            int [] pLevel = new int[1]; //confidentiality level
            int [] seePerm = new int[1]; //screened flag
            String[] certInfo = new String[1];
            String [] ownerOrg = new String[1];
            int [] type = new int[1];
            
            if (m_dbSec.isAuthorized( user, 2,
                                                0, 0, "", 1) )
            {
               m_dbRel.getRole(roleName, id, expr, scope, desc, moderators, pLevel, seePerm, certInfo, ownerOrg, type);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(id[0]);
               replyPackage.insert(expr[0]);
               replyPackage.insert(scope);
               replyPackage.insert(desc[0]);
               replyPackage.insert(moderators[0]);
               replyPackage.insert(pLevel[0]);
               // The int flag from getRole becomes a boolean: 1 gives true and any other value
               // gives false. The owner org and type filled by getRole are not put in the reply.
               replyPackage.insert(seePerm[0] == 1 ? true : false);
               replyPackage.insert(certInfo[0]);
            }
            break;
         }

         case OmsObject.OMS_RESOLVE_ROLEGETA: // resolve role and get attribute values
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            String roleExpr = requestPackage.getString();
            OmsObList scopeList =  (OmsObList) requestPackage.getObject();
            String attributeName = requestPackage.getString();
            OmsObList authorizedScopeList =  new OmsObList(OmsObject.OMS_OBJECT_LST);

            if (scopeList.size() == 0)
               throw new OmsException("Empty scope list.");

            for( int i = 0; i < scopeList.size(); i ++)
            {
               int orgId = ((OmsObject)scopeList.elementAt(i)).getId();
               if( m_dbSec.isAuthorized( user, 2,
                                         orgId, 0, "", 1) )
                  authorizedScopeList.addElement(scopeList.elementAt(i));

            }
            if (authorizedScopeList.size()>0)
            {
                // Unlike the link variant, an empty result is not padded, so it reaches the catch
                // and produces an OMS_EXCEPTION reply.
                OmsObList resultList = m_dbRel.resolveRoleGetAttVal( roleExpr,
                                       authorizedScopeList, attributeName);
               try{
                  OmsObList memIdList = (OmsObList)resultList.elementAt(0);
                  OmsObList attValueList = (OmsObList)resultList.elementAt(1);
                  replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                  replyPackage.insert(memIdList);
                  replyPackage.insert(attValueList);
               }
               catch(ArrayIndexOutOfBoundsException e)
               {
                  replyPackage = new OmsPackage(OmsObject.OMS_EXCEPTION);
                  replyPackage.insert("Error in returning lists of members and attribute values");
               }
            }
            break;
         }
         case OmsObject.OMS_CREATE_CXT: // create context
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbCxt = new OmsDbCxt(m_db);

            String cxtName   = requestPackage.getString();
            int cxtType   = requestPackage.getInt();
            OmsObList cxtValList = (OmsObList)requestPackage.getObject();

            if( m_dbSec.isAuthorized(user, 2,
                0, 0, "", 2))
            {
               // create returns the new context id, which is the only value in the reply.
               int cxtId    = m_dbCxt.create(cxtName, cxtType, cxtValList);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(cxtId);
            }
            break;
         }

         case OmsObject.OMS_DELETE_CXT: // delete context
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbCxt = new OmsDbCxt(m_db);

            int cxtId  = requestPackage.getInt();
            if( m_dbSec.isAuthorized( user, 2, 0, 0,"",
                                    8) )
            {
               m_dbCxt.delete(cxtId);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            }
            break;
         }

         case OmsObject.OMS_GET_CXT: // get context
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbCxt = new OmsDbCxt(m_db);

            String cxtName = requestPackage.getString();
            int[] cxtId   = new int[1];
            int[] cxtType = new int[1];
            OmsObList cxtValList = new OmsObList(OmsObject.OMS_ATTVAL_LST);

            if( m_dbSec.isAuthorized( user, 2, 0, 0, "",
                                       1) )
            {
               // getCxt fills the id and type slots and the value list, which go into the reply in
               // that order.
               m_dbCxt.getCxt(cxtName, cxtId, cxtType, cxtValList);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(cxtId[0]);
               replyPackage.insert(cxtType[0]);
               replyPackage.insert(cxtValList);

            }
            break;
         }

         case OmsObject.OMS_SET_CXTVALUE: // update context
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbCxt = new OmsDbCxt(m_db);

            int cxtId       = requestPackage.getInt();
            int cxtType     = requestPackage.getInt();
            OmsObList cxtValList  = (OmsObList)requestPackage.getObject();

            if( m_dbSec.isAuthorized( user, 2,
                                                      0, 0, "", 2))
            {
               m_dbCxt.updateValue(cxtId, cxtType, cxtValList);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            }
            break;
         }

         case OmsObject.OMS_GRANT: // grant privilege
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            int orgId = requestPackage.getInt();
            memId = requestPackage.getInt();
            relId = requestPackage.getInt();
            int objectType = requestPackage.getInt();
            int objectOrgId = requestPackage.getInt();
            int priv = requestPackage.getInt();

            // Six ints are read in order and passed with the session user to grant, rather than
            // checked in this case. The reply is built with the literal type 0.
            m_dbSec.grant(user, orgId, memId, relId, objectType, objectOrgId, priv);

            replyPackage = new OmsPackage (0);
            break;
         }

         case OmsObject.OMS_REVOKE: // revoke privilege
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            int orgId = requestPackage.getInt();
            memId = requestPackage.getInt();
            relId = requestPackage.getInt();
            int objectType = requestPackage.getInt();
            int objectOrgId = requestPackage.getInt();
            int priv = requestPackage.getInt();

            m_dbSec.revoke(user, orgId, memId, relId, objectType, objectOrgId, priv);
            replyPackage = new OmsPackage (0);
            break;
         }

         case OmsObject.OMS_GETOWNER: // owner of an organization
         {
            m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            int orgId = requestPackage.getInt();
            if( m_dbSec.isAuthorized(user, 1,
                                   orgId, 0, "", 1) ){
               String owner = m_dbOrg.getOwner(orgId);
               replyPackage = new OmsPackage( OmsObject.OMS_SUCCESS);
               replyPackage.insert(owner);            }
             break;
         }

          case OmsObject.OMS_SETOWNER: // set owner of an organization
          {
            m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

            // Reads the member id, its organization and the target organization, in that order.
            // Only the target organization is checked.
            memId  = requestPackage.getInt();
            int memOrgId = requestPackage.getInt();
            int orgId = requestPackage.getInt();
            if( m_dbSec.isAuthorized(user, 1,
                   orgId, 0,"",2) ){
               m_dbOrg.setOwner(  memId,  memOrgId,  orgId);
               replyPackage = new OmsPackage (0);
            }
            break;
          }

         case OmsObject.OMS_SETPASSWD: // reset password
         {
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

             memId  = requestPackage.getInt();
             String oldPassword = requestPackage.getString();
             String newPassword = requestPackage.getString();
             // The session user, member id and both passwords are passed to
             // OmsDbSecurity.setPassword as read.
             m_dbSec.setPassword(user, memId, oldPassword, newPassword);

             replyPackage = new OmsPackage (0);
             break;
         }


         case OmsObject.OMS_ISAUTHORIZED: // check privilege
         {
            m_dbRel     = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec     = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbOrg     = new OmsDbOrg(m_db,m_rel,m_relMap);
            String orgName  = requestPackage.getString();
            String memName  = requestPackage.getString();
            String passwd  = requestPackage.getString();
            OmsUser aUser;
            // An empty organization name tests the session user itself. Its account name replaces
            // memName, and if that equals the pool user, passwd becomes the pool password so the
            // test below marks it super user. Otherwise a new OmsUser is built for the named
            // member and given the id of the named organization.
            if (orgName.length() <= 0)
            {
            // check the session user
            aUser = user;
            memName = user.getAcctName();
            int orgId = 0;
            if (m_username.equalsIgnoreCase(memName)) {
               passwd = m_password;
            }
            } else {
            aUser = new OmsUser(memName, orgName);
            int orgId = m_dbOrg.getOrgId(orgName);
            aUser.setOrgId(orgId);
            }
            // The pool account with its exact password is marked super user. When aUser is the
            // session user, this sets the flag on the OmsUser stored in the session. Any other
            // user built from the request must pass authenticate, while the session user skips it:
            // orgName set with a wrong passwd throws OmsAuthException.
            if( m_username.equalsIgnoreCase(memName) && m_password.equals(passwd))
            {
               aUser.setSuperUser(true);
            }
            else if (aUser != user && !m_dbSec.authenticate(aUser, passwd, m_URL)) {
               throw new OmsAuthException("Invalid password");
            }

            int objectType = requestPackage.getInt();
            int objectOrgId = requestPackage.getInt();
            int objectMemId = requestPackage.getInt();
            String objMemName    = requestPackage.getString();
            int priv = requestPackage.getInt();

            boolean authorized = true;
            // A priv of zero or less skips the check and reports true; otherwise isAuthorized
            // decides for aUser on the object fields read above.
            if (priv > 0){
               authorized = m_dbSec.isAuthorized(aUser,objectType, objectOrgId, objectMemId, objMemName, priv);
            }
            replyPackage = new OmsPackage (0);
            replyPackage.insert(authorized);
            break;
         }


         case OmsObject.OMS_GET_RAW: // get image of a member
         {
            m_dbRel   = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec   = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbMem   = new OmsDbMem(m_db);
            m_relMem  = new OmsRelMem(m_db, m_rel,m_relMap);

            String memName = null;
            int orgId = requestPackage.getInt();
            memId = requestPackage.getInt();
            if(memId<=0)
               memName = requestPackage.getString();

            int attId = requestPackage.getInt();
            if( m_dbSec.isAuthorized(user, 0,
                     orgId, memId, memName, 1))
            {
                int orgtype = m_dbRel.getOrgType(orgId);
                byte[] byteArray;
                if (orgtype==4 ||
                      orgtype == 5){
                   // Routing matches OMS_GET_IMAGE: types 4 and 5 read by name through OmsRelMem,
                   // the others by id through OmsDbMem. The bytes are returned directly instead of
                   // as a file.
                   byteArray = m_relMem.getRaw(orgId,memName,attId);
                }
                else{
                   byteArray = m_dbMem.getRaw(orgId,memId,attId);
                 }
                 replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                 replyPackage.insert(byteArray);
            }

            break;
         }


          //Actional memory processing block
         case OmsObject.OMS_TRIGGER_EVENT:
         {
            // Builds an event from the pool name, action type, sync flag and a count-prefixed list
            // of parameter objects. The action handler then runs it on this request's connection.
            OmsEvent evt = new OmsEvent();
            // get pool name from the request package
            String connectPool = requestPackage.getString();
            System.out.println("connectPool is" + connectPool);

            String actType = requestPackage.getString();

            boolean asyn = requestPackage.getBoolean();

            // Besides being set on the event, the flag decides what happens to an OmsException
            // from action. A synchronous event rethrows it; an asynchronous one logs it and still
            // replies success.
            if (asyn) {
               System.out.println("evt set to Async.");
               evt.setToAsynchronize();
            }
            else
            {
               System.out.println("evt set to Sync.");
               evt.setToSynchronize();
            }
            evt.setActType(actType);
            int numOfParam = requestPackage.getInt();
            for (int i = 0; i < numOfParam; i++)
            {
               // Each parameter is read with getObject, so numOfParam must equal the number of
               // objects the client inserted after it.
               evt.setParam(requestPackage.getObject());
            }
            m_actHndlr.setDbConn(m_db);
            try
            {
               m_actHndlr.action(evt, connectPool);
            }
            catch(OmsException e)
            {
                System.out.println("Error:"+e.toString());
                if(!asyn) {
                   throw e;
                }
            }
            // Reply: the event's return code, then its result list only when one is set, so the
            // reply has one or two entries.
            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            replyPackage.insert(evt.getRC());
            OmsObList rtnList = evt.getResultObject();
            if (rtnList != null)
                replyPackage.insert(rtnList);
            break;
         }

         //get the event list in the domain
         case OmsObject.OMS_GET_EVENT_LIST:
         {
            m_dbDom = new OmsDbDom(m_db,m_rel,m_relMap);
            OmsObList eventList = m_dbDom.getEventList();

            replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            replyPackage.insert(eventList);
            break;
         }

          case OmsObject.OMS_SET_EVENT: // set event
          {
             m_dbOther = new OmsDbOthers(m_db);
             int actId = requestPackage.getInt();
             String name = requestPackage.getString();
             String method = requestPackage.getString();
             // An event names a class the server runs: only the super user registers one
             if( !user.isSuperUser())
                throw new OmsAuthException("setEvent: Non-super user cannot register an event!");
             m_dbOther.setEvent( actId, name, method);

             replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
             break;
          }

        case OmsObject.OMS_DELETE_EVENT: // delete event
        {
             m_dbOther = new OmsDbOthers(m_db);
             int actId = requestPackage.getInt();
             m_dbOther.deleteEvent(actId);

             replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
             break;
        }

          case OmsObject.OMS_GET_MULTI_MEM: // several members at once
          {
               m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
               m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
               m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

               int orgId             = requestPackage.getInt();
               int orgType   = requestPackage.getInt();
               OmsObList memList   = (OmsObList)requestPackage.getObject();

               // getMultiMembers fills the five typed lists in place, and they go into the reply
               // in index order.
               OmsObList [] mlist = new OmsObList[5];
               mlist[0] = new OmsObList(OmsObject.OMS_ORGMEM_LST);
               mlist[1] = new OmsObList(OmsObject.OMS_ATTVAL_LST);
               mlist[2] = new OmsObList(OmsObject.OMS_ATTVAL_LST);
               mlist[3] = new OmsObList(OmsObject.OMS_ATTVAL_LST);
               mlist[4] = new OmsObList(OmsObject.OMS_ATTVAL_LST);
               if( m_dbSec.isAuthorized(user, 1,
                     orgId, 0, "",1) )
               {
                    m_dbOrg.getMultiMembers(orgId,orgType, memList, mlist);
                    replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                    replyPackage.insert(mlist[0]); //memnames
                    replyPackage.insert(mlist[1]); //memvals
                    replyPackage.insert(mlist[2]); //attrdef
                    replyPackage.insert(mlist[3]); //tablinks
                    replyPackage.insert(mlist[4]); //extattrval
               }
               break;
          }

          case OmsObject.OMS_GET_VAL_SET: // value set of an attribute
          {
             m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

             String attName = requestPackage.getString();
             int orgId = requestPackage.getInt();
             String expr = requestPackage.getString();
             OmsObList valueSet = null;
             if( m_dbSec.isAuthorized(user, 1,
                                   orgId, 0, "", 1) )
             {
                // The relationship module is passed along with the attribute name, organization
                // and expression, and the value set is the whole reply.
                valueSet = m_dbOrg.getValueSet(attName, orgId, expr, m_dbRel);
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                replyPackage.insert(valueSet);
             }
             break;
          }

          case OmsObject.OMS_GET_ASSOC_VAL_SET: // value set of an attribute by an associated value
          {
             m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

             String attName = requestPackage.getString();
             int orgId = requestPackage.getInt();
             String assocAttName = requestPackage.getString();
             String assocAttValue = requestPackage.getString();
             OmsObList valueSet = null;
             if( m_dbSec.isAuthorized(user, 1,
                                   orgId, 0, "", 1) )
             {
                valueSet = m_dbOrg.getAssocValueSet(attName, orgId, assocAttName, assocAttValue);
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                replyPackage.insert(valueSet);
             }
             break;
          }

          case OmsObject.OMS_MIGRATE_MEM: // migrate member
          {
             m_dbRel  = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec  = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
             m_dbMem  = new OmsDbMem(m_db);
             String memName = "";
             String orgName = "";

             int orgId = requestPackage.getInt();
             int targetorgId = requestPackage.getInt();
             memId = requestPackage.getInt();

             if(memId<=0)
             {
                memName = requestPackage.getString();
                orgName = requestPackage.getString();
             }

             if( m_dbSec.isAuthorized( user, 0,
                                                orgId, memId, "", 8) )
             {
                // Type 3 removes the LDAP entry by name instead of migrating. Types other than 5,
                // or any type while m_supportRel is off, migrate by id through OmsDbMem. A type 5
                // organization with m_supportRel on matches neither branch, and the reply still
                // reports success with memId.
                if( m_dbRel.getOrgType(orgId) == 3
                    &&  m_supportLdap)
                   m_ldap.deleteEntry(memName,orgName);
                else if( m_dbRel.getOrgType(orgId) != 5
                         ||  !m_supportRel )
                   m_dbMem.migrateMember(orgId, targetorgId, memId);

                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                replyPackage.insert(memId);
             }
             break;
          }

          case OmsObject.OMS_GET_ATTR_FOR_MEM_LIST: // one attribute of several members
          {
             m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

             int orgId = requestPackage.getInt();
             int orgType = requestPackage.getInt();
             byte[] byteArrayMemIds = requestPackage.getByteArray();
             int attId = requestPackage.getInt();
             int attType = requestPackage.getInt();
             // The member ids arrive as a serialized int[] read through the CLIENT_VALUES filter.
             // Any other object type becomes OmsParamException through the ClassCastException
             // handler.
             ByteArrayInputStream bis = new ByteArrayInputStream(byteArrayMemIds);
             ObjectInputStream ois = new ObjectInputStream(bis);
             ois.setObjectInputFilter(CLIENT_VALUES);
             int[] memIds = (int[])ois.readObject();
             if( m_dbSec.isAuthorized(user, 1,
                                   orgId, 0, "", 1) )
             {
                ArrayList[] resultList = m_dbOrg.getMultiMemAttribute(orgId, orgType, memIds, attId,
                                   attType);
                // The output buffer starts at 100 bytes per result list, or 100 when the array is
                // empty; three lists give 300 bytes. ByteArrayOutputStream grows as needed, so
                // this only sets the first capacity. The whole ArrayList array is written with
                // ObjectOutputStream and sent as bytes.
                int estSize = resultList.length * 100;
                if (estSize == 0)
                   estSize = 100;
                ByteArrayOutputStream byteDataStream = new ByteArrayOutputStream(estSize);
                ObjectOutputStream o = new ObjectOutputStream(byteDataStream);
                o.writeObject(resultList);
                o.flush();
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                replyPackage.insert(byteDataStream.toByteArray());
             }
             break;
          }

          case OmsObject.OMS_GET_MEMID_LIST_FROM_CHILD_CONSTRAINT: // parents matching a child constraint
          {
             m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

             int orgId = requestPackage.getInt();
             int linkAttId = requestPackage.getInt();
             int linkAttIdType = requestPackage.getInt();
             int childOrgId = requestPackage.getInt();
             byte[] byteArrayCAttIds = requestPackage.getByteArray();
             byte[] byteArrayCValues = requestPackage.getByteArray();
             ByteArrayInputStream bis = new ByteArrayInputStream(byteArrayCAttIds);
             ObjectInputStream ois = new ObjectInputStream(bis);
             ois.setObjectInputFilter(CLIENT_VALUES);
             // Each byte array gets its own stream with the same filter. The attribute ids must
             // deserialize as int[] and the values as String[].
             int[] cAttIds = (int[])ois.readObject();
             bis = new ByteArrayInputStream(byteArrayCValues);
             ois = new ObjectInputStream(bis);
             ois.setObjectInputFilter(CLIENT_VALUES);
             String[] cValues = (String[])ois.readObject();
             if( m_dbSec.isAuthorized(user, 1,
                                   orgId, 0, "", 1) )
             {
                ArrayList res = m_dbOrg.getParentsFromChildConstraint(orgId, linkAttId, linkAttIdType,
                                   childOrgId, cAttIds, cValues);
                int size = res.size();
                int[] resultIds = new int[size];
                // Each element of the result list is cast to Integer and unboxed into the int
                // array, which is then serialized like the other array replies.
                for (int k = 0; k < size; k++)
                   resultIds[k] = (Integer)res.get(k);
                int estSize = resultIds.length * 100;
                if (estSize == 0)
                   estSize = 100;
                ByteArrayOutputStream byteDataStream = new ByteArrayOutputStream(estSize);
                ObjectOutputStream o = new ObjectOutputStream(byteDataStream);
                o.writeObject(resultIds);
                o.flush();
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                replyPackage.insert(byteDataStream.toByteArray());
             }
             break;
          }

          case OmsObject.OMS_GET_STOREPROC: // stored procedure definition
          {
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

             String roleName = requestPackage.getString();
             int [] id = new int[1];
             String [] expr = new String[1];
             String [] desc = new String[1];
             if (m_dbSec.isAuthorized( user, 2,
                                                0, 0, "", 1) )
             {
                m_dbRel.getStoreProc(roleName, id, expr, desc);
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                replyPackage.insert(id[0]);
                replyPackage.insert(expr[0]);
                replyPackage.insert(desc[0]);
             }
             break;
          }

          case OmsObject.OMS_EXECUTE_STOREPROC: // execute stored procedure
          {
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
             String memName = "";
             int ownerId = 0;
             int ownerOrgId = 0;
             String roleExpr = requestPackage.getString();
             OmsObList paramList = (OmsObList) requestPackage.getObject();
             OmsObList scopeList = (OmsObList) requestPackage.getObject();
             // The scope must hold exactly one organization; both an empty list and more than one
             // entry throw OmsException.
             if (scopeList.size() != 1)
                throw new OmsException("Empty scope list or more than one scope. Store Pro only support one scope.");

             // Only that organization is checked, and executeStoreProc receives its id, the
             // expression and the parameter list.
             int orgId = ((OmsObject)scopeList.elementAt(0)).getId();
             if( m_dbSec.isAuthorized( user, 2,
                                         orgId, 0, "", 1) )
             {
                OmsObList linkList = m_dbRel.executeStoreProc(orgId, roleExpr, paramList);
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                replyPackage.insert(linkList);
             }
             break;
          }

          case OmsObject.OMS_GET_EVENT: // get event
          {
             // getEvent fills the name and method path slots for the id, and both go into the
             // reply as strings.
             int id = requestPackage.getInt();
             String[] eventName = new String[1];
             String[] methodPath = new String[1];
             m_dbDom = new OmsDbDom(m_db,m_rel,m_relMap);
             m_dbDom.getEvent(id, eventName, methodPath);
             replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
             replyPackage.insert(eventName[0]);
             replyPackage.insert(methodPath[0]);
             break;
          }

          case OmsObject.OMS_GET_KEYS: // keys of all members matching attribute values
          {
             m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

             int orgId = requestPackage.getInt();
             byte[] byteArrayAttribIds = requestPackage.getByteArray();
             byte[] byteArrayAttribValues = requestPackage.getByteArray();
             String delimiter = requestPackage.getString();
             // As in the child-constraint case, the ids and values come as two separately
             // serialized arrays, int[] and String[], each read through CLIENT_VALUES. The
             // delimiter string goes to getAllKeys with them.
             ByteArrayInputStream bis = new ByteArrayInputStream(byteArrayAttribIds);
             ObjectInputStream ois = new ObjectInputStream(bis);
             ois.setObjectInputFilter(CLIENT_VALUES);
             int[] attributeIds = (int[])ois.readObject();
             bis = new ByteArrayInputStream(byteArrayAttribValues);
             ois = new ObjectInputStream(bis);
             ois.setObjectInputFilter(CLIENT_VALUES);
             String[] attributeValues = (String[])ois.readObject();
             if( m_dbSec.isAuthorized(user, 1,
                                   orgId, 0, "", 1) )
             {
                ArrayList keyList = (ArrayList)m_dbOrg.getAllKeys(m_dbType, orgId, attributeIds,
                                   attributeValues, delimiter);
                int size = keyList.size();
                String[] attributeKeys = (String[])keyList.toArray(new String[0]);
                // The buffer estimate is 75 bytes per key, with 100 as the floor when there are no
                // keys; four keys give 300. toArray with a zero-length String array yields a
                // String[] sized to the list.
                int estSize = size * 75;
                if (estSize == 0)
                   estSize = 100;
                ByteArrayOutputStream byteDataStream = new ByteArrayOutputStream(estSize);
                ObjectOutputStream o = new ObjectOutputStream(byteDataStream);
                o.writeObject(attributeKeys);
                o.flush();
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                replyPackage.insert(byteDataStream.toByteArray());
             }
             break;
          }

          case OmsObject.OMS_UPDATE_RELOWNER: // update relationship owner
          {
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

             relId = requestPackage.getInt();
             String ownerOrg = requestPackage.getString();
             if( m_dbSec.isAuthorized( user, 2,
                                       0, 0, "", 2) )
             {
                m_dbRel.updateOwner(relId, ownerOrg);
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
             }
             break;
          }

          case OmsObject.OMS_UPDATE_RELDESC: // update relationship description
          {
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

             relId = requestPackage.getInt();
             String desc = requestPackage.getString();
             if( m_dbSec.isAuthorized( user, 2,
                                       0, 0, "", 2) )
             {
                m_dbRel.updateDesc(relId, desc);
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
             }
             break;
          }

          case OmsObject.OMS_UPDATE_ORGDESC: // update organization description
          {
             m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

             int orgId = requestPackage.getInt();
             String desc = requestPackage.getString();
             if( m_dbSec.isAuthorized(user, 1,
                                   orgId, 0, "", 2) )
             {
                m_dbOrg.updateDesc(orgId, desc);
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
             }
             break;
          }

          case OmsObject.OMS_CREATE_EXTORG: // create external organization
             m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

             if (m_dbSec.isAuthorized(user, 1,
                                               0, 0, "", 4) )
             {
               // The fields are read only after the check. Eight values describe the organization
               // and its external source, and createExt also receives the session user and
               // database type.
               String orgName    = requestPackage.getString();
               int orgType    = requestPackage.getInt();
               String desc = requestPackage.getString();
               String dSrc = requestPackage.getString();
               String dTab = requestPackage.getString();
               String dKey = requestPackage.getString();
               int dKeyType   = requestPackage.getInt();
               String dPassCol =requestPackage.getString();

               int orgId      = m_dbOrg.createExt(orgName, orgType, user, m_dbType,desc,
                                        dSrc, dTab, dKey, dKeyType, dPassCol);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(orgId);
            }
            break;


          case OmsObject.OMS_ADD_EXTATT: // add external attribute
          {
             m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
             String attName = requestPackage.getString();
             int orgId = requestPackage.getInt();
             int orgtype = requestPackage.getInt();
             boolean required = requestPackage.getBoolean();
             String dSrc = requestPackage.getString();
             String dTable = requestPackage.getString();
             String dColumn = requestPackage.getString();

             if (m_dbSec.isAuthorized(user, 1,
                                                orgId, 0, "", 2) )
             {
               m_dbOrg.addExtAttribute(attName, orgId,orgtype,  required, dSrc,
                dTable, dColumn);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            }
            break;
          }

            case OmsObject.OMS_DEFINE_TABLINKS: // define table links
               m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
               m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
               m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
               if (m_dbSec.isAuthorized(user, 1,
                                                0, 0, "", 4) )
               {
                  // The check uses organization 0 with privilege 4 before the target organization
                  // id is even read. The boolean from defineTabLinks is returned.
                  int orgid                = requestPackage.getInt();
                  int orgtypes             = requestPackage.getInt();
                  String attribTable       = requestPackage.getString();
                  OmsObList defList             = (OmsObList)requestPackage.getObject();
                  boolean bResult = m_dbOrg.defineTabLinks(orgid, orgtypes,attribTable,defList);

                  replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                  replyPackage.insert(bResult);
               }
               break;


            case OmsObject.OMS_ALLOW_EXTATT: // allow external attribute
            {
               m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
               m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel,m_ldap);

               int orgId               = requestPackage.getInt();
               String dSrc             = requestPackage.getString();
               String dTable           = requestPackage.getString();
               String dColumn          = requestPackage.getString();
               int dColumnType         = requestPackage.getInt();
               if (m_dbSec.isAuthorized(user, 1,
                                                orgId, 0, "", 2) )
               {

                  m_dbOrg.allowExtAttribute(orgId,dSrc,dTable,dColumn,dColumnType);
                  replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               }
               break;
            }

            case OmsObject.OMS_JOIN: // join
            {
               m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
               // join, unjoin and rejoin all take the member id read first. join and rejoin also
               // take an organization id and a key string.
               int mid = requestPackage.getInt();
               int orgid = requestPackage.getInt();
               String key = requestPackage.getString();
               m_dbOrg.join(mid, orgid, key);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               break;
            }

            case OmsObject.OMS_UNJOIN: // unjoin
            {
               m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
               int mid = requestPackage.getInt();
               m_dbOrg.unjoin(mid);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               break;
            }

            case OmsObject.OMS_REJOIN: // rejoin
            {
               m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
               int mid = requestPackage.getInt();
               int orgid = requestPackage.getInt();
               String key = requestPackage.getString();
               m_dbOrg.rejoin(mid, orgid, key);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               break;
            }

            case OmsObject.OMS_SET_GET_TEMP_PASSWORD: // temporary password
            {
               m_dbMem = new OmsDbMem(m_db);
               memId = requestPackage.getInt();
               int orgId = requestPackage.getInt();
               // Only the super user may reset another member's password
               if( !user.isSuperUser() && user.getMemId() != memId)
                  throw new OmsAuthException("setGetTempPassword: Non-super user cannot reset other user's password!");
               // Past the check above, the temporary password produced by setGetTempPassword is
               // returned as the only value of the reply.
               String newPass = m_dbMem.setGetTempPassword(orgId, memId);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               replyPackage.insert(newPass);
               break;
            }

         case OmsObject.OMS_SET_EXTATTVALUE: // set attribute values or create the member
         {
            m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);
            m_dbMem = new OmsDbMem(m_db);
            m_dbOther = new OmsDbOthers(m_db);
            m_relMem  = new OmsRelMem(m_db, m_rel,m_relMap);
            String memName = "";

            int orgId = requestPackage.getInt();
            memId = requestPackage.getInt();
            if(memId<=0)
            {
               memName = requestPackage.getString();
            }

            OmsObList valList = (OmsObList)requestPackage.getObject();
            // After the value list come persist and a password. persist 0 updates an existing
            // member and any other value creates one; pass is used only when creating.
            int persist = requestPackage.getInt();
            String pass = requestPackage.getString();
            String ret= null;

            int orgType = m_dbRel.getOrgType(orgId);

            if(m_dbSec.isAuthorized(user, 0,
                                          orgId, memId, memName, 2) )
            {
               // Type 3 follows the same lock, write, and commit or rollback sequence as
               // OMS_SET_ATTVALUE and ignores persist. Types 0 and 1 have no branch here and throw
               // OmsException.
               if (m_supportLdap && orgType == 3)
               {
                  OmsObList attDefList = m_dbMem.lockAttAssoc(orgId);

               try
               {
                  m_ldap.setAttValue(valList,memName,orgId,attDefList,m_username,user);
                  OmsDbOthers.commit(m_db.getConn());
               }
               catch(OmsDbException e)
               {
                  OmsDbOthers.rollback(m_db.getConn());
                  replyPackage = new OmsPackage(OmsObject.OMS_DB_EXCEPTION);
                  replyPackage.insert(e.toString());
                  break;
               }
               }
               else if(orgType == 4 ||
                       orgType == 5)
               {
                  // For types 4 and 5, a create returns the member's name, which replaces memName
                  // and is what the reply carries. The type 9 create leaves memName unchanged.
                  if (persist == 0)
                     m_relMem.setAttValue(orgId,memName,valList,m_username,user,m_dbType);
                  else
                     memName = m_relMem.createNewMember(orgId, memName, pass, valList);
               }
               else if(orgType == 9) {
                   if (persist == 0) {
                      m_ActionalMem = new OmsActionalMem(m_db,m_relMap);
                      m_ActionalMem.setAttValue(orgId,memName,valList,m_username,user,m_dbType);
                      m_ActionalMem.close();
                   }
                   else {
                      m_ActionalMem = new OmsActionalMem(m_db,m_relMap);
                      m_ActionalMem.createNewMember(orgId, memName, pass, valList);
                      m_ActionalMem.close();
                   }
               }
               else {
                  throw new OmsException("Update or create in not supported in orgType:" + orgType);
               }


               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
               // The reply holds only memName. This is the client's name, the empty string when a
               // positive id was sent, or the name returned by a type 4 or 5 create.
               replyPackage.insert(memName);
            }
            break;
         }

          case OmsObject.OMS_GET_TABLINKDEF: // table link definitions
          {
             m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
             m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
             m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel, m_ldap);

             int orgId = requestPackage.getInt();
             String attribTableName = requestPackage.getString();
             if( m_dbSec.isAuthorized( user, 1,
                                                  orgId, 0, "", 1) )
             {
                OmsObList tabLinkDefList = m_dbOrg.getTableLinkDef(orgId,attribTableName);
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                replyPackage.insert(tabLinkDefList);
             }
             break;
          }

        case OmsObject.OMS_ALL_SECURITIES: // distinct rows
        {
           m_dbSec = new OmsDbSecurity(m_db, m_username, m_URL, m_dbRel,m_ldap);
           // The Vector from getDistinctRows is inserted into the reply as it is.
           Vector vec = m_dbSec.getDistinctRows();
           replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
           replyPackage.insert(vec);
           break;
        }
        case OmsObject.OMS_SET_INACTIVE_MEM: // set member inactive
        {
            m_dbRel     = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbMem     =  new OmsDbMem(m_db);
            int orgId=requestPackage.getInt();
            memId=requestPackage.getInt();
            // Only type 0 organizations support marking a member inactive; every other type throws
            // OmsException naming the type. The inactive test below follows the same rule.
            int orgType = m_dbRel.getOrgType(orgId);
            if(orgType == 0) {
                m_dbMem.setInactiveUser(memId);
                replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
            }

            else {
               throw new OmsException("Setting INACIVE MEMBER is not supported in orgType: "
                                       + orgType);
            }
            break;
        }

        case OmsObject.OMS_IS_INACTIVE_MEM: // is member inactive
        {
            m_dbRel     = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            m_dbMem     =  new OmsDbMem(m_db);
            int orgId=requestPackage.getInt();
            memId=requestPackage.getInt();
            int orgType = m_dbRel.getOrgType(orgId);
            if(orgType == 0) {
               boolean bResult = m_dbMem.isInactiveUser(memId);
               replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
                 replyPackage.insert(bResult);
             }
            else {
               throw new OmsException("Checking INACIVE MEMBER is not supported in orgType: "
                                       + orgType);
            }
            break;
        }

        case OmsObject.OMS_GETORGSIZE: // number of members matching an expression
        {
               m_dbRel = new OmsDbRel(m_db, m_ldap,m_rel,m_relMap);
            int iSize = 0;
            int orgId=requestPackage.getInt();
            // The expression is trimmed, and an empty result becomes null. A non-empty expression
            // is counted by resolveExprCount; null is counted by OmsDbOrg.getSize with a null
            // expression. For example, a string of spaces becomes null and uses getSize.
            String expr= requestPackage.getString().trim();
            if(expr!=null) {
                if(expr.length()<=0) {
                    expr=null;
                }
            }

           if(expr!=null) {
               iSize = m_dbRel.resolveExprCount(orgId,expr);
           }

           //without an expression all members of the org are counted
           else
           {
                m_dbOrg = new OmsDbOrg(m_db,m_rel,m_relMap);
         iSize = m_dbOrg.getSize(orgId,expr);
           }

           replyPackage = new OmsPackage(OmsObject.OMS_SUCCESS);
           replyPackage.insert(iSize);
            break;
        }

         default:
            // An unknown type id gets an OMS_PARAM_EXCEPTION reply instead of an exception, and
            // the connection is released at the end as on success.
            replyPackage = new OmsPackage(OmsObject.OMS_PARAM_EXCEPTION);
            break;
         }
         }
         catch(ClassCastException e0)
         {
            // A failed cast of a package object, such as a list read as OmsObList, is reported as
            // OmsParamException after disconnecting.
            e0.printStackTrace();
            m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
            throw new OmsParamException(e0.getMessage());
         }
         catch(OmsAuthException e2)
         {
            // The handlers below follow one pattern: disconnect, then rethrow a new exception
            // built from the original message.
            m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
            throw new OmsAuthException(e2.getMessage());
         }
         catch(OmsDbException e3)
         {

            System.out.println("Worker  OmsDbException catch");
            e3.printStackTrace();
            m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
            // A database failure also disconnects the shared static m_ldap and ignores any error
            // from that. m_ldapinit keeps its value.
            if (m_ldap != null)
            {
               try
               {
                  m_ldap.disconnect();
               }
               catch (Exception e)
               {
               }
            }
            throw new OmsDbException(e3.getMessage());
         }
         catch(OmsDupException e4)
         {
            e4.printStackTrace();
            m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
            throw new OmsDupException(e4.getMessage());
         }
         catch(OmsNoSessException e5)
         {
            e5.printStackTrace();
            m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
            throw new OmsNoSessException(e5.getMessage());
         }
         catch(OmsNotFoundException e6)
         {
            e6.printStackTrace();
            m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
            throw new OmsNotFoundException(e6.getMessage());
         }
         catch(OmsParamException e7)
         {
            e7.printStackTrace();
            m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
            // OmsParamException is rethrown as a plain OmsException, unlike the ClassCastException
            // path, which yields OmsParamException.
            throw new OmsException(e7.getMessage());
         }
         catch(OmsException e8)
         {
            e8.printStackTrace();
            m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
            throw new OmsException(e8.getMessage());
         }
         catch(Exception e)
         {
            // Any other exception, including I/O, deserialization and runtime errors from the
            // cases, becomes OmsException with its message.
            e.printStackTrace();
            m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
            throw new OmsException(e.getMessage());
         }
      }
      // Normal exit: the connection and every module built by the case go to disconnect, then the
      // reply is returned, which may be null.
      m_db.disconnect(m_relMem,m_dbCxt, m_dbDom, m_dbMem,m_dbOrg, m_dbOther,m_dbSec, m_dbRel);
      return replyPackage;
   }
}
