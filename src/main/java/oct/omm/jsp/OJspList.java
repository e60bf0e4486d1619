/*
 * Holds a list and cuts it into fixed-size, 1-based pages. The full list is kept in m_allList, and
 * the current page replaces m_obList. setPage(int,int) sets the size and index, and
 * setPage(OmsObList) installs a new full list and reslices it with the stored size and index. A
 * page size of zero or less turns paging off and shows the whole list.
 */
package oct.omm.jsp;

import oct.omm.common.OmsException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;

public class OJspList extends OmsObject {

	protected int m_pageSize = 0;	// max item for each page

	protected int m_totalPage = 0;

	protected int m_pageIndex = 0;

	protected OmsObList m_allList = null;	// the whole list setPage(int,int) pages

	public OJspList(OmsObList list) {
		super();
		m_obList= list;
	}

	public OJspList(int pageSize, OmsObList list) {
		super();
		m_pageSize=pageSize;
		m_obList=list;
	}

	/**
	 *	Set pages by m_pageIndex
	 * @throws OmsException
	 */
	public void setPage(OmsObList input) throws OmsException {
		m_obList = m_allList = input;

		setPage();
	}

	/**
	 *	Set pages by m_pageIndex
	 * @throws OmsException
	 */
	public void setPage() throws OmsException {
		OmsObList tmpList=m_obList;

		if( m_pageSize > 0) {
			// Rounds up: 25 items with a page size of 10 gives 2, and 2*10 < 25 raises it to 3.
			m_totalPage = tmpList.size() / m_pageSize;
			if (m_totalPage * m_pageSize < tmpList.size())
				++m_totalPage;

			m_obList= new OmsObList();

			int index=0;

			if( m_pageIndex == 0 )
				throw new OmsException("Error:  page index must be greater than 0");

			// Page 3 of size 10 copies indexes 20 to 29; an index past the end yields an empty
			// page.
			index = m_pageSize * ( m_pageIndex - 1 );

			for (int i=index; i< tmpList.size(); ++i) {
				if( i >= m_pageSize * ( m_pageIndex ))
					break;
				else
					m_obList.addElement(tmpList.elementAt(i));
			}
			m_obList.setType(tmpList.getType());
		} else {
			m_obList = tmpList;
		}
	}

	public void setPage(int pageSize, int pageIndex) throws OmsException {
				// The first call saves the current m_obList as the full list; later calls reuse
				// it, so they slice from all items rather than from the last page.
				OmsObList tmpList=(m_allList==null)?(m_allList=m_obList):m_allList;

		m_pageSize=pageSize;
		m_pageIndex=pageIndex;

		if( m_pageSize > 0) {

			m_totalPage = tmpList.size() / m_pageSize;
			if (m_totalPage * m_pageSize < tmpList.size())
				++m_totalPage;

			m_obList= new OmsObList();

			int index=0;

			if( m_pageIndex == 0 )
				throw new OmsException("Error:  page index must be greater than 0");

			index = m_pageSize * ( m_pageIndex - 1 );

			for (int i=index; i< tmpList.size(); ++i) {
				if( i >= m_pageSize * ( m_pageIndex ))
					break;
				else
					m_obList.addElement(tmpList.elementAt(i));
			}
			m_obList.setType(tmpList.getType());
		} else {
			m_obList = tmpList;
		}
	}

	public int getTotalPage(){
		return m_totalPage;
	}

	public OJspList getResultList(String name){
		for (int i=0; i<m_obList.size(); i++){
			// Each element must be an OJspList, or the cast throws ClassCastException; the first
			// name match wins.
			OJspList tagList = (OJspList) m_obList.elementAt(i);
			if (name.equals(tagList.getName())) return tagList;			
		}
		return null;
	}

	public OmsObList getList() {
		return m_obList;
	}
}
