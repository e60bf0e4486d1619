package oct.omm.client;

import java.io.Serializable;

import oct.omm.common.OmsObject;

/**
 * One link of the table chain of an external organization:
 * column colA of table tabA joins column colB of table tabB.
 */
public class OmsTabLinkDef extends OmsObject implements Serializable {
    private int m_seq;
    private String m_tabA;
    private String m_colA;
    private String m_tabB;
    private String m_colB;

    public int getSeq() { return m_seq; }
    public void setSeq(int seq) { m_seq = seq; }
    public String getTabA() { return m_tabA; }
    public void setTabA(String tabA) { m_tabA = tabA; }
    public String getColA() { return m_colA; }
    public void setColA(String colA) { m_colA = colA; }
    public String getTabB() { return m_tabB; }
    public void setTabB(String tabB) { m_tabB = tabB; }
    public String getColB() { return m_colB; }
    public void setColB(String colB) { m_colB = colB; }
}
