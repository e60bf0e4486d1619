package oct.omm.common;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Base class for OpenMind classes. It defines an ID and a name for
 * the object, the ID of its parent and organization, and an OmsObList
 * object that contains the list of sub-objects under it.
 *
 * It also defines all available services in the request string.
 * These codes are shared between client and server code.
 *
 */

public class OmsObject implements Serializable
{
    final static long serialVersionUID = 5327643939666387453L;
    /*
     * Client <-> Server Interface Definition
     */
    public final static int OMS_SUCCESS                = 0;
    public final static int OMS_CONNECT                = 1;
    public final static int OMS_DISCONNECT             = 2;
    public final static int OMS_GETSET_NEXT_ID         = 3;
    public final static int OMS_CREATE_DOM             = 5;
    public final static int OMS_DELETE_DOM             = 6;
    public final static int OMS_GET_FILE               = 7;
    public final static int OMS_GETORG_BY_MEMNAME      = 8;
    public final static int OMS_AREA_SEARCH_EVENT      = 9;

    // org operations
    public final static int OMS_CREATE_ORG             = 10;
    public final static int OMS_DELETE_ORG             = 11;
    public final static int OMS_REGISTER_ORG           = 12;
    public final static int OMS_GETORG_LIST            = 13;
    public final static int OMS_GET_ORG                = 14;
    public final static int OMS_GETATTBYORG            = 15;
    public final static int OMS_GETMEMNAMEBYORG        = 16;
    public final static int OMS_GETMEMBYORG            = 17;
    public final static int OMS_GETVALBYATTMEM         = 18;
    public final static int OMS_BULK_GETVALBYATTR      = 19;

    // attribute operations
    public final static int OMS_CREATE_ATT             = 20;  // create an new attribute
    public final static int OMS_DELETE_ATT             = 21;  // delete an attribute
    public final static int OMS_ADD_ATT                = 22;  // add an attribute
    public final static int OMS_DROP_ATT               = 23;  // drop an attribute
    public final static int OMS_GETATT_LIST            = 24;
    public final static int OMS_GETORGBYATT            = 25;
    public final static int OMS_GET_ATT                = 26;  // get attribute

    // member operations
    public final static int OMS_SET_NAME               = 27;  // set name
    public final static int OMS_GET_MEMNAME_BY_ID      = 28;  // get name by ID
    public final static int OMS_GET_MEMID_BY_NAME      = 29;  // get id by name
    public final static int OMS_CREATE_MEM             = 30;  // create an new member
    public final static int OMS_DELETE_MEM             = 31;  // delete an member
    public final static int OMS_SET_PASSWORD           = 32;  // set user password
    public final static int OMS_DEL_ATTVALUE           = 33;  // delete attibute value
    public final static int OMS_GET_ATTVALUE           = 34;  // get attribute value
    public final static int OMS_SET_ATTVALUE           = 35;  // set attribute value
    public final static int OMS_GET_MEM_BY_ID          = 36;  // get user by ID
    public final static int OMS_GET_IMAGE              = 37;  // get image of a user
    public final static int OMS_SET_IMAGE              = 38;  // set image  of a user
    public final static int OMS_GET_MEM_WITH_PASS      = 39;  // get member with password

    // lists operations
    public final static int OMS_CREATE_GRP             = 40;  // create an new group
    public final static int OMS_DELETE_GRP             = 41;  // delete an group
    public final static int OMS_CREATE_POS             = 42;  // create an new position
    public final static int OMS_DELETE_POS             = 43;  // delete an position
    public final static int OMS_ADD_SUBGRP             = 44;  // add an group
    public final static int OMS_DROP_SUBGRP            = 45;  // drop an group
    public final static int OMS_ASSIGN_POS             = 46;  // assign a position

    // relation operations
    public final static int OMS_CREATE_REL             = 50;  // create an new relationship
    public final static int OMS_DELETE_REL             = 51;  // delete a relationship
    public final static int OMS_GETREL_LIST            = 52;  // get relationships list
    public final static int OMS_UPDATE_RELEXPR         = 53;  // update relationship expression
    public final static int OMS_UPDATE_RELSCOPE        = 54;  // update relationship scope

    // Link operations
    public final static int OMS_IS_LINK                = 55;  // IsLink
    public final static int OMS_RESOLVE_LINK           = 56;  // Resolve Link
    public final static int OMS_GET_LINK               = 57;  // Get Object Links
    public final static int OMS_RESOLVE_LINK_ALL       = 58;  // Get all Links
    public final static int OMS_RESOLVE_LINKGETA       = 59;

    // Role operations
    public final static int OMS_IS_ROLE                = 60;  // IsRole
    public final static int OMS_RESOLVE_ROLE           = 61;  // Resolve role
    public final static int OMS_GET_ROLE               = 62;  // Get Roles
    public final static int OMS_RESOLVE_ROLEGETA       = 63;

    // context operations
    public final static int OMS_CREATE_CXT             = 65;  // create an new context/session
    public final static int OMS_DELETE_CXT             = 66;  // delete an context/session
    public final static int OMS_GET_CXT                = 67;  // get a context/session
    public final static int OMS_SET_CXTVALUE           = 68;  // set a context/session value
    public final static int OMS_GET_CXTVALUE           = 69;  // get a context/session value

    // security operations
    public final static int OMS_GRANT                 = 70;  // grant
    public final static int OMS_REVOKE                = 71;  // revoke
    public final static int OMS_GETOWNER              = 72;  // get owner
    public final static int OMS_SETOWNER              = 73;  // set owner
    public final static int OMS_SETPASSWD             = 74;  // set object password
    public final static int OMS_ISAUTHORIZED          = 75;  // authorized or not

    // session/misc operations
    public final static int OMS_SHUTDOWN               = 80;  // shutdown server

    // server operations
    public final static int OMS_GET_SERVERPARM        = 81;  // get server parameters
    public final static int OMS_SET_SERVERPARM        = 82;  // set server parameters
    public final static int OMS_CLEAR_LOG             = 83;  // clear log files

    public final static int OMS_GET_RAW               = 85;  // get raw
    public final static int OMS_TRIGGER_EVENT         = 86;  // trigger event
    public final static int OMS_GET_EVENT_LIST        = 87;  // get event list

    // session/misc operations
    public final static int OMS_SET_EVENT             = 88;  // set event
    public final static int OMS_DELETE_EVENT          = 89;  // delete event

    public final static int OMS_GET_MULTI_MEM         = 90;  // get multiple members
    public final static int OMS_GET_VAL_SET           = 91;  // get valset

    public final static int OMS_GET_ASSOC_VAL_SET     = 92;  // get assoc values

    public final static int OMS_SET_RAW               = 93;  // set raw

    public final static int OMS_MIGRATE_MEM           = 94;  // migrate a user

    public final static int OMS_GET_ATTR_FOR_MEM_LIST = 95;  // get attr value for list of members
    public final static int OMS_GET_MEMID_LIST_FROM_CHILD_CONSTRAINT = 96;

    public final static int OMS_GET_STOREPROC         = 97;  // get stored procedure
    public final static int OMS_EXECUTE_STOREPROC     = 98;  // execute stored procedure

    public final static int OMS_GET_EVENT             = 99;  // get event

    public final static int OMS_GET_MULTI_MEM_BY_ID   =100;  // get multiple members

    public final static int OMS_GET_KEYS              =101;  // get org keys

    public final static int OMS_UPDATE_RELOWNER       =102;  // update relation owner ship
    public final static int OMS_UPDATE_RELDESC        =103;  // update relation desc
    public final static int OMS_UPDATE_ORGDESC        =104;  // update org desc

    public final static int OMS_CREATE_EXTORG         =105;  // create external organization
    public final static int OMS_ADD_EXTATT            =106;  // add external attribute

    public final static int OMS_DEFINE_TABLINKS       =107;  // define links to a table
    public final static int OMS_ALLOW_EXTATT          =108;
    public final static int OMS_JOIN                  =109;  // join a group with pwd
    public final static int OMS_UNJOIN                =110;  // unjoin a group with pwd
    public final static int OMS_REJOIN                =111;
    public final static int OMS_SET_GET_TEMP_PASSWORD =112;
    public final static int OMS_SET_EXTATTVALUE       =113;  // extended attribute value
    public final static int OMS_GET_TABLINKDEF        =114;
    public final static int OMS_ALL_SECURITIES        =115;
    public final static int OMS_SET_INACTIVE_MEM      =116;
    public final static int OMS_IS_INACTIVE_MEM       =117;

    public final static int OMS_GETORGSIZE            =131;

    public final static int OMS_SHUTDOWN_WORKER       =-128; // shutdown worker

    /*
     * Exception Error Codes
     */
    public final static int OMS_EXCEPTION              =-1;
    public final static int OMS_CONN_EXCEPTION         =-2;
    public final static int OMS_DB_EXCEPTION           =-3;
    public final static int OMS_DUP_EXCEPTION          =-4;
    public final static int OMS_NOSESS_EXCEPTION       =-5;
    public final static int OMS_NOT_FOUND_EXCEPTION    =-6;
    public final static int OMS_PARAM_EXCEPTION        =-7;
    public final static int OMS_AUTH_EXCEPTION         =-8;
    public final static int OMS_NO_TABLE_EXCEPTION     =-9;

    /*
     * Attribute Type Identifiers
     */
    public final static int OMS_CHAR_ATT_SIZE      = 255;      // String Length of attributes
    public final static int OMS_MSSQL_CHAR_ATT_SIZE= 255;      // String Length of attributes

    public final static int OMS_INT_ATT       =  1;
    public final static int OMS_FLOAT_ATT     =  2;
    public final static int OMS_STRING_ATT    =  3;
    public final static int OMS_RAW_ATT       =  4;
    public final static int OMS_DATE_ATT      =  6;

    // derivative attributes
    public final static int OMS_ATTVAL_LST     = 104;
    public final static int OMS_ATTDEF_LST     = 105;
    public final static int OMS_ORG_LST        = 106;
    public final static int OMS_REL_LST        = 107;
    public final static int OMS_OBJECT_LST     = 108;
    public final static int OMS_BOOLEAN_ATT    = 109;
    public final static int OMS_ORGMEM_LST     = 110;
    public final static int OMS_STRING_LST     = 112;
    public final static int OMS_ORGKEY_LST     = 113;
    public final static int OMS_TABLINKDEF_LST = 114; // list of table link defs

    // non-logical attributes
    public final static int OMS_BYTE_ARRAY_ATT = 111;


    /*
     * Organization Types, including positions and groups.
     *
     * Native vs. Non-Native
     * User vs. Non-User
     * Relationship vs. Non-Relationship
     * Non-Native Shared/Nonshared
     * Non-Native Actional
     */
    public final static int OMS_ORG_MIN                            = 0;
    public final static int OMS_NATIVE_USER_ORG                    = 0;
    public final static int OMS_NATIVE_NONUSER_ORG                 = 1;
    public final static int OMS_NON_NATIVE_USER_ORG                = 2;
    public final static int OMS_NON_NATIVE_NONUSER_ORG             = 3;

    // Non-Native Relationshipal
    public final static int OMS_NON_NATIVE_REL_USER_ORG            = 4;
    public final static int OMS_NON_NATIVE_REL_NONUSER_ORG         = 5;

    // Non-Native Non-Shared
    public final static int OMS_NON_NATIVE_NNSY_USER_ORG           = 6;
    public final static int OMS_NON_NATIVE_NNSY_NONUSER_ORG        = 7;

    // Non-Native Actional
    public final static int OMS_NON_NATIVE_ACTIONAL_USER_ORG       = 8;
    public final static int OMS_NON_NATIVE_ACTIONAL_NONUSER_ORG    = 9;
    public final static int OMS_ORG_MAX                            = 9;

    /*
     * Link Types
     */
    public final static int OMS_ROLE                               = 1;
    public final static int OMS_LINK                               = 2;
    public final static int OMS_STOREPROC                          = 3;

    /*
     * Security Priviledges
     */
    public final static int OMS_READ      = 1;
    public final static int OMS_UPDATE    = 2;
    public final static int OMS_CREATE    = 4;
    public final static int OMS_DELETE    = 8;
    public final static int OMS_ADMIN     = 16;
    public final static int OMS_OWNER_PRIVILEDGE = ~0;

    public final static int OMS_MEMBER     = 0;
    public final static int OMS_ORGANIZATION     = 1;

    /*
     * Characters that are illegal in names and values
     */
    public static final String OMS_ILLEGAL_CHAR             = "~`!@#$%^&*()+=[]{}|?><,.";
    public static final String OMS_ILLEGAL_MEM_CHAR         = "~`!#$%^*()+=[]{}|?><";
    /*
     * Raw Attribute
     */
    public final static String OMS_RAW        = "ommraw";
    public final static String OMS_ACCTNAME   = "om_acctname";
    /*
     * Password value marking an inactive member
     */
    public final static String OMS_INACTIVE_PASSWD = "** I NAC TI V E * *";

    /*
     * Notation for shutdown requests
     */
    public static final int OMS_REPLY_IMMED    = 0;
    public static final int OMS_REPLY_WHEN_SHUTDOWN = 1;

    /*
     * to identify the server parameters
     */
    public final static int OMS_SVR_ALL = 0; // dummy
    public final static int OMS_SVR_LOGFILENAME =1;
    public final static int OMS_SVR_SERVERPORT =2;
    public final static int OMS_SVR_MINNUMWORKERS =3;
    public final static int OMS_SVR_MAXNUMWORKERS=4;
    public final static int OMS_SVR_INITNUMWORKERS=5;
    public final static int OMS_SVR_LOWQTHRESHOLD=6;
    public final static int OMS_SVR_HIGHQTHRESHOLD=7;
    public final static int OMS_SVR_MONITORSLEEPTIME=8;
    public final static int OMS_SVR_READERSLEEPTIME=9;
    public final static int OMS_SVR_CONNTIMEOUT=10;
    public final static int OMS_SVR_MAXCONNTIMEOUT=11;
    public final static int OMS_SVR_ADDWORKERFREQ=12;
    public final static int OMS_SVR_REDUCEWORKERFREQ=13;
    public final static int OMS_SVR_CHECKCONNFREQ=14;
    public final static int OMS_SVR_NUMWORKERS=15;
    public final static int OMS_SVR_NUMUSERS=16;
    public final static int OMS_SVR_QUEUELENGTH=17;
    public final static int OMS_SVR_USERS=18;
    public final static int OMS_SVR_DATABASE=19;
    public final static int OMS_SVR_DATABASE_LOGIN=20;
    public final static int OMS_SVR_MAXREQUESTQWAIT=21;
    public final static int OMS_SVR_NUMIMAGEFILE =22;
    public final static int OMS_SVR_URL=23;
    public final static int OMS_SVR_DEBUG=24;

    /*
     * External Attribute/group types.
     *
     * external site extensions
     */
    public final static int OMS_EXTERN_DEFAULT            =0;
    public final static int OMS_EXTERN_LDAP               =1;
    public final static int OMS_EXTERN_REL                =2;
    public final static int OMS_EXTERN                    =3;

    /*
     * This is to state that what kind of constraint
     * an attribute, a relation will have.
     */
    public final static int OMS_CONSTRAINT_SINGLE_UNIQUE            =1;
    public final static int OMS_CONSTRAINT_SINGLE                   =2;
    public final static int OMS_CONSTRAINT_MULTIPLE                 =3;


    /*
     * Database Types
     */
    public final static int OMS_DB_ORACLE                          = 1;
    public final static int OMS_DB_SYBASE                          = 2;
    public final static int OMS_DB_MSSQL                           = 3;
    public final static int OMS_DB_MYSQL                           = 4;

    protected int     m_id ;
    protected String  m_name;
    protected int     m_orgId;
    protected int     m_pid;
    protected OmsObList m_obList;

    /**
     * Default constructor
     */
    public OmsObject()
    {
	m_id = OMS_SUCCESS;
	m_pid = OMS_SUCCESS;
	m_orgId = OMS_SUCCESS;
	m_name = new String();
    }

    /**
     * Constructor which takes id, name as input parameter
     * @param id id
     * @param name name
     */

    public OmsObject(int id, String name)
    {
	m_id = id;
	m_name = name;
    }

    /**
     * gets ID of object
     * @return m_id id value
     */

    public int getId()
    {
	return m_id;
    }

    /**
     * sets ID of object
     * @param id id value
     */

    public void setId(int id)
    {
	m_id = id;
    }

    /**
     * gets name of object
     * @return m_name name of object
     */

    public String getName()
    {
	return m_name;
    }

    /**
     * sets name of object
     * @param a_name name of object
     */

    public void setName(String a_name)
    {
	m_name = a_name;
    }

    /**
     * gets parent ID
     * @return parent ID
     */

    public int getPID()
    {
	return m_pid;
    }

    /**
     * sets parent ID
     * @param id parent ID
     */

    public void setPID(int id)
    {
	m_pid = id;
    }

    /**
     * gets organization ID
     * which this object belongs
     * @return organization ID
     */

    public int getOrgId()
    {
	return m_orgId;
    }

    /**
     * sets organization ID
     * @param id organization ID
     */

    public void setOrgId(int id)
    {
	m_orgId = id;
    }

    /**
     * gets list of sub object(s) of object
     * @return object list of sub object
     */

    public OmsObList getObList()
    {
	return m_obList;
    }

    /**
     * sets list of sub object(s) to object
     * @param a_list object list of sub object
     */

    public void setObList(OmsObList a_list)
    {
	m_obList = a_list;
    }

    /**
     * Doubles each single quote in the name so that it can be
     * used in SQL statements.
     *
     * @param a_name name to fix
     * @return string
     */
    public static String fixQuoteForSQL(String a_name)
    {
	// now let's ensure that single quotes are escaped properly so
	// the string will yield success in SQL operations
	String t_name = a_name;
	int t_idx = 0;

	while((t_idx = t_name.indexOf("\'", t_idx)) != -1)
	{
	    t_name = t_name.substring(0, t_idx) + "\'" + t_name.substring(t_idx);

	    if(t_idx+1 >= t_name.length())
		break;
	    else
		t_idx+=2; // increment to skip the quote
	}

	return t_name;
    }

    /**
     * Tests whether a name contains illegal characters.
     *
     * @return boolean. true means that illegal character found
     */
    public static boolean hasIllegalChar(String a_str)
    {
	int t_len = OmsObject.OMS_ILLEGAL_CHAR.length();

	for(int i = 0; i < t_len; i++)
	{
	    if(a_str.indexOf(OmsObject.OMS_ILLEGAL_CHAR.charAt(i)) >= 0)
		return true;
	}

	return false;
    }

    /**
     * Tests whether a member name contains illegal characters.
     *
     * @return boolean. true means that illegal character found
     */
    public static boolean hasIllegalMemChar(String a_str)
    {
	int t_len = OmsObject.OMS_ILLEGAL_MEM_CHAR.length();

	for(int i = 0; i < t_len; i++)
	{
        	if(a_str.indexOf(OmsObject.OMS_ILLEGAL_MEM_CHAR.charAt(i)) >= 0)
		return true;
	}

	return false;
    }

    /**
     * Parse a string and double each instance
     * of single quote.
     *
     * @param   in string which may have apostrophes (ex: it's )
     * @return  final string with apostrophes doubled
     * ( ex: it''s)
     */

    public static String formatSingleQuote(String in) {
        String out = in;
        int i = 0, j = 0;

        //find 1st occurrence of "'" on out starting at posit j
        while((i = out.indexOf('\'',j)) != -1){
            //Add single quote/apostrophe
            out = new String(out.substring(0,i)+'\''+out.substring(i));
            //skip both quotes
            j = i + 2;
        }
        return out;
    }

    /**
     * get the current date and time as year/month/day hour:minute:second
     *
     * @return string
     */
    public static String getNow()
    {
	Calendar t_cal = Calendar.getInstance();
	int      t_mos = t_cal.get(Calendar.MONTH) + 1;

	return (t_cal.get(Calendar.YEAR)) + "/" +
	    t_mos + "/" + (t_cal.get(Calendar.DATE)) + " " +
	    (t_cal.get(Calendar.HOUR_OF_DAY)) + ":" + (t_cal.get(Calendar.MINUTE)) + ":" +
	    (t_cal.get(Calendar.SECOND));
    }

    /**
     * this is the default implementation
     * @return the name of the object
     */
    @Override
    public String toString()
    {
	return getName();
    }

}
