package oct.omm.common;

/**
 * Base class for OpenMind member and organization classes. This has
 * the idea where we could get count of attributes in each member
 *
 */


public class OmsOrgMem extends OmsObject
{
    private int intCount;
    private int floatCount;
    private int stringCount;
    private int dateCount;

    /**
     * Default constructor
     */
    public OmsOrgMem()
    {
        m_id = OMS_SUCCESS;
	dateCount = 0;
        stringCount = 0;
        floatCount = 0;
        intCount = 0;

    }

    public void setIntCount(int a_count)
    {
        intCount = a_count;
    }

    public void setFloatCount(int a_count)
    {
        floatCount = a_count;
    }

    public void setStringCount(int a_count)
    {
        stringCount = a_count;
    }

    public void setDateCount(int a_count)
    {
        dateCount = a_count;
    }

    public int getIntCount()
    {
        return intCount;
    }

    public int getFloatCount()
    {
        return floatCount;
    }

    public int getStringCount()
    {
        return stringCount;
    }

    public int getDateCount()
    {
        return dateCount;
    }

    /**
     * add one to an intCount
     */
    public void addIntCount()
    {
        intCount++;

    }

    /**
     * add one to an floatCount
     */
    public void addFloatCount()
    {
        floatCount++;

    }

    /**
     * add one to an stringCount
     */
    public void addStringCount()
    {
        stringCount++;

    }

    /**
     * add one to an dateCount
     */
    public void addDateCount()
    {
        dateCount++;

    }

}
