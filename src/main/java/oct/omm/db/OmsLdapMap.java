/*
 * Builds one LDAP organization mapping from a configuration resource bundle, indexed by idx: each
 * setting is read under LDAP_ORG_<idx> plus a suffix, trimmed, and rejected with OmsDbException
 * when empty. The constructor does all the work, and the getters afterwards only return the stored
 * values. The search base is set to the same string as the DN suffix, and the object class setting
 * is split into a list.
 */
package oct.omm.db;

import java.util.ResourceBundle;
import java.util.StringTokenizer;

import oct.omm.common.OmsDbException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;

public class OmsLdapMap extends OmsObject {
	
	private static final String OMS_OBJECTCLASS = "objectclass";
	private static final String OMS_RDN = "rdn";
	private static final String OMS_DNSUFFIX = "dnsuffix";
		
	private static final String LDAP_ORG = "LDAP_ORG_";
	private static final String LDAP_ORG_DNSUFF = ".DNSUFF";
	private static final String LDAP_ORG_RDN = ".RDN";
	private static final String LDAP_ORG_OBJCLASS = ".OBJCLASS";
	private static final String LDAP_ORG_OBJFILTER = ".OBJECT_CRITERIA";
	
	private String m_rdn = null;
	private String m_dnSuffix = null;
	private String m_searchBase = null;
	private int m_mapOrgId = 0;
	private String m_filter = null;
	
public OmsLdapMap(ResourceBundle prop, int idx) throws OmsDbException {
	
	super();

	// For idx 3 this reads key LDAP_ORG_3, and the later settings come from LDAP_ORG_3.DNSUFF,
	// LDAP_ORG_3.OBJECT_CRITERIA, LDAP_ORG_3.RDN and LDAP_ORG_3.OBJCLASS.
	m_name = prop.getString(LDAP_ORG+idx).trim();
	
	if (m_name == null || m_name.length() == 0) throw new OmsDbException("Error:  LDAP_ORG_"+idx+" in config file is missing or undefined");
	
	m_dnSuffix = prop.getString(LDAP_ORG+idx+LDAP_ORG_DNSUFF).trim();
	
	if (m_dnSuffix == null || m_dnSuffix.length() == 0) 
		throw new OmsDbException("Error:  LDAP_ORG_"+idx+LDAP_ORG_DNSUFF+" in config file is missing or undefined");
	
	m_searchBase = m_dnSuffix;
	
	m_filter = prop.getString(LDAP_ORG+idx+LDAP_ORG_OBJFILTER).trim();
	
	if (m_filter == null || m_filter.length() == 0)
		throw new OmsDbException("Error:  LDAP_ORG_"+idx+LDAP_ORG_RDN+" in config file is missing or undefined");
	
	m_rdn = prop.getString(LDAP_ORG+idx+LDAP_ORG_RDN).trim();
	
	// m_filter is already known to be non-empty here, so only a null RDN throws and an empty RDN
	// is accepted.
	if (m_rdn == null || (m_rdn.length() == 0 && m_filter == null))
		throw new OmsDbException("Error:  LDAP_ORG_"+idx+LDAP_ORG_RDN+" in config file is missing or undefined");
		
	String tmp = prop.getString(LDAP_ORG+idx+LDAP_ORG_OBJCLASS).trim();
	
	if (tmp == null || tmp.length() == 0)
		throw new OmsDbException("Error:  LDAP_ORG_"+idx+LDAP_ORG_OBJCLASS+" in config file is missing or undefined");
	
	// object classes are separated by ':'
	StringTokenizer token = new StringTokenizer(tmp, ":");
	
	m_obList = new OmsObList();

	// StringTokenizer skips empty tokens, so "top:person" and "top::person" both give the two
	// classes top and person.
	while (token.hasMoreTokens()) {			
		m_obList.addElement(token.nextToken());
	}
}
public String getRdn() {return m_rdn;}
public String getFilter(){return m_filter;}
public String getDnSuffix() {return m_dnSuffix;}
public String getSearchBase() {return m_searchBase;}

/**
 * Stays 0, since the constructor never assigns it.
 */
public int getMapOrgId() {return m_mapOrgId;}

public OmsObList getObjectClass(){
	return m_obList;
}
}
