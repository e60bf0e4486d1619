package oct.omm.jsp;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsException;
import oct.omm.common.OmsUtil;

/**
 The credit rules:
 You can use two kinds of credit according to how much the shopping list is worth:
 Large credit: an item whose unit price is more than 5000 uses one large credit to reduce Money by 500.
 Small credit: a list worth more than 500 reduces Money by 100 for each full 500, at most 200.

*/

final public class OJspCredit {

	private static final double  largeCreditBound=5000; // money
	private static final double  smallCreditBound=500; // money
	private static final double  largeCredit=500; // money
	private static final double  smallCredit=100; // money
	private static final double smallCreditLimit=200;

	OmsMember m_company;

	public OJspCredit(OmsMember company) throws OmsException {
		if (company==null) {
			throw new OmsException("The company must not be null!");
		}

		m_company = company;
	}

	/**
	 * find good credit(s) to spend
	 * @return double value, that total value of credit
	 * @throws OmsException
	 */
	public double use(OmsSession s, OJspCart.Item[] items) throws OmsException {

		/*check big credit*/
		double smallSum = 0;
		
		System.out.println("Try to use credit!");
		
		for (int i=0; i<items.length; i++)
		{
			double price = items[i].getUnitPrice(s);
			int quatity = items[i].getQuantity();
			if(price > largeCreditBound)
			{
				System.out.println("Use big credit!");
				return debit(largeCredit);
			}
			
			smallSum += price * quatity;
		}
		
		/* check small credit*/
		if(smallSum > smallCreditBound)
		{
			System.out.println("Use small credit!");
			int k = (int)(smallSum / largeCredit);
			double d = k * smallCredit;
			if(d>smallCreditLimit)
			{
				return debit(smallCreditLimit);
			}
			else
			{
				return debit(d);
			}
		}
		else
		{
			return 0;
		}
	}


	/**
	 * We cannot deal it, so return the credit back to Money.
	 */
	public void unuse(double credit) throws OmsException {

		double remain = m_company.getFloatValue("Credit");

		remain = remain + credit;
		try {
			m_company.setValListByAttrib("Credit", null, false);

			System.out.println("OJspCredit remain webMoney[" + remain + "]");
			System.out.println("OJspCredit use webMoney[" + credit + "]");

			OmsAttribDef aDef=m_company.getOrganization().getAttrDefByName("Credit");

			OmsUtil.addOneValue(aDef.getId(), aDef.getType(), Double.toString(remain), m_company.getValList());

			m_company.setAttValue();

		} catch (OmsException e) {
			System.out.println("Exception " + e.getMessage());
			throw e;
		}
			
	}

	private double debit(double credit) throws OmsException {

		double remain = m_company.getFloatValue("Credit");
		double used=0;
		
		if (remain > credit) {
			remain -= credit;
			used=credit;
		} else {
			used=remain;
			remain = 0;
		}

		try {
			m_company.setValListByAttrib("Credit", null, false);

			System.out.println("OJspCredit remain webMoney[" + remain + "]");
			System.out.println("OJspCredit use webMoney[" + credit + "]");

			OmsAttribDef aDef=m_company.getOrg().getAttrDefByName("Credit");
			
			OmsUtil.addOneValue(aDef.getId(), aDef.getType(), Double.toString(remain), m_company.getValList());

			m_company.setAttValue();

		} catch (OmsException e) {
			System.out.println("Exception " + e.getMessage());
			throw e;
		}
		
		return used;
	}
}
