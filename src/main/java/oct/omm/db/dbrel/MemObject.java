/*
 * Extends OmsObject with a parent organization id and name, each stored as given by its setter and
 * returned unchanged by its getter.
 */
package oct.omm.db.dbrel;

import oct.omm.common.OmsObject;

public class MemObject extends OmsObject { 

    /**
     * Stays 0, and the name stays null, until a setter runs, because the constructor assigns
     * nothing.
     */
    protected int m_parentOrgId;
    protected String m_parentName;

    public MemObject(){
    }

    public void setParentOrgId(int orgId) 
    {
	m_parentOrgId = orgId;
    }

    public int getParentOrgId() 
    {
	return m_parentOrgId;
    }

    public void setParentName(String name) 
    {
	m_parentName = name;
    }

    public String getParentName() 
    {
	return m_parentName;
    }
}
