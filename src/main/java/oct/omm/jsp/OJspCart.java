/*
 * Keeps a shopping cart of product items in memory and stores it as a serialised Item array in the
 * cart member's raw "ProductList" attribute. A cart is built either by creating or opening a
 * member by name, or from an existing member. Both routes go through createFromMember, which
 * deserialises saved items, reloads their products from the session and feeds them through
 * add_to_list. add_to_list merges equal items by summing quantities and files new items under
 * their product's "Company" value, so the item list and the company map share the same Item
 * objects. save writes the current items back.
 */
package oct.omm.jsp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsSession;
import oct.omm.common.OmsException;
import oct.omm.common.OmsNotFoundException;
import oct.omm.common.OmsParamException;
import oct.omm.common.OmsUtil;

final public class OJspCart {
	/**
	 * Stores the product by organisation and member name so it survives serialisation; the product
	 * reference itself is transient and is null after deserialisation until reload is called.
	 */
	static final public class Item implements Serializable {
		private String orgname;
		private String memname;
		private int quantity;
		private String[] accnames;
		private transient OmsMember product;

		public Item(OmsMember product, int q) {
			ctor(product,q,new String[0]);
		}

		public Item(OmsMember product, int q, String[] accessory) {
			ctor(product,q,accessory);
		}

		/**
		 * Parses the format written by toString, with fields separated by colons: organisation,
		 * member, quantity, an ignored field, then any accessory names. For example
		 * "shop:pen:3:0:cap" gives quantity 3 and accessories [cap]. Missing fields make nextToken
		 * throw, and a non-numeric quantity throws NumberFormatException.
		 */
		public Item(OmsSession s, String line) throws OmsException {
			StringTokenizer tok=new StringTokenizer(line,":");
			String orgname=tok.nextToken();
			String memname=tok.nextToken();
			int quantity=Integer.parseInt(tok.nextToken());
			String temp=tok.nextToken(); // not needed;
			if (orgname==null) throw new NullPointerException("orgname");
			if (memname==null) throw new NullPointerException("memname");
			temp=null;
			Vector acc=new Vector();
			while (tok.hasMoreTokens()) {
				acc.addElement(tok.nextToken());
			}
			String[] accnames=(String[])acc.toArray(new String[0]);

			OmsOrganization proOrg=new OmsOrganization(s,orgname);
			OmsMember product=new OmsMember(s,proOrg,memname);
			ctor(product,quantity,accnames);
		}

		/**
		 * Shared setup for all constructors; the names are copied from the product so that equals,
		 * toString and reload work without it. A null accessory array throws only after the other
		 * fields are set.
		 */
		private void ctor(OmsMember product, int q, String[] accessory) {
			this.product=product;
			if (this.product==null)
			 throw new NullPointerException("product");
			orgname=this.product.getOrganization().getName();
			memname=this.product.getName();
			quantity=q;
			accnames=accessory;
			if (accessory==null) throw new NullPointerException("accessory");
		}

		/**
		 * Re-resolves the transient product from the stored names, which is needed after
		 * deserialisation before getProduct or getUnitPrice is used.
		 */
		public void reload(OmsSession s) throws OmsException {
			if (orgname==null) throw new NullPointerException("orgname");
			if (memname==null) throw new NullPointerException("memname");
			OmsOrganization proOrg=new OmsOrganization(s,orgname);
			product=new OmsMember(s,proOrg,memname);
		}

		public String toLine() {
			return toString();
		}

		public String getOrgName() {
			return orgname;
		}

		public String getMemName() {
			return memname;
		}

		public String[] getAccNames() {
			return accnames;
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int q) {
			quantity=q;
		}

		public OmsMember getProduct() {
			return product;
		}

		/**
		 * Price of one unit is the product's UnitPrice plus, for each accessory name matched
		 * against the second member of an accessory link, the UnitPrice of both members of that
		 * link. For example, a product at 100 with one matched link priced 5 and 20 gives 125;
		 * unmatched names add nothing.
		 */
		public double getUnitPrice(OmsSession s) throws OmsException {
			OmsOrganization paOrg=new OmsOrganization(
			 s,"possible_accessory"
			);
			OmsOrganization accOrg=new OmsOrganization(
			 s,"accessory"
			);
			OmsMember[][] accList=OJspUtil.getAccessories(
			 s,paOrg,accOrg,product
			);
			// Keyed by accessory name; if two links share a name the later one wins.
			Hashtable acctable=new Hashtable();
			for (int i=0;i<accList.length;++i) {
				acctable.put(accList[i][1].getName(),accList[i]);
			}
			double base=product.getFloatValue("UnitPrice");
			for (int i=0;i<accnames.length;++i) {
				OmsMember[] link=(OmsMember[])acctable.get(accnames[i]);
				if (link!=null) {
					base+=
					 link[0].getFloatValue("UnitPrice")+
					 link[1].getFloatValue("UnitPrice");
				}
			}
			return base;
		}

		/**
		 * Items match on organisation, member and accessory names in the same order; quantity is
		 * ignored so that add_to_list can merge them.
		 */
		public boolean equals(Object o) {
			if (o instanceof Item) {
				Item c=(Item)o;
				if (getOrgName().equals(c.getOrgName())&&
				 getMemName().equals(c.getMemName())&&
				 accnames.length==c.accnames.length) {
					for (int i=0;i<accnames.length;++i) {
						if (!accnames[i].equals(c.accnames[i])) {
							return false;
						}
					}
					return true;
				}
			}
			return false;
		}

		/**
		 * Writes the line format read by the line constructor, with a fixed 0 as the fourth field.
		 */
		public String toString() {
			StringBuffer result=new StringBuffer();
			result.append(orgname).append(':').append(memname).append(':');
			result.append(quantity);
			result.append(":0");
			for (int i=0;i<accnames.length;++i) {
				result.append(':').append(accnames[i]);
			}
			return result.toString();
		}
	}

	private OmsOrganization org = null;
	private OmsMember member = null;
	/**
	 * Items in the order first added; add_to_list and clear synchronise on this list.
	 */
	private List cartArray = new ArrayList();
	/**
	 * Maps a product's Company value to a Vector of the same Item objects held in cartArray.
	 */
	private Hashtable companyMap = new Hashtable();

	/**
	 * Tries to create the cart member in the given organisation, owned by memname, with CreateDate
	 * and DisplayName both set to the current time in milliseconds; if any step throws
	 * OmsException, the member is opened as an existing one instead.
	 */
	public OJspCart(OmsSession s,String orgname,String memname)
	throws OmsException
	{
		OmsOrganization org=new OmsOrganization(
			s, orgname
		);
		OmsMember m=new OmsMember(s);
		try {
			System.out.println("Create a cart for guest");
			m.create(org,memname,null);
			m.setValListByAttrib("OwnBy", null, false);
			OmsUtil.addValueToList(s, "OwnBy", memname, m.getValList());

 			Date cart_date =new java.util.Date();
 			long cart_long = cart_date.getTime();
			String Time=Long.toString( cart_long );
			if(Time!=null&&Time.length()>0)
			{
				System.out.println("add or create cart -- CreateDate["+Time+"]");
				m.setValListByAttrib("CreateDate", null, false);
				OmsUtil.addValueToList(s, "CreateDate", Time, m.getValList());
			}

			if(Time!=null&&Time.length()>0)
			{
				System.out.println("add or create cart -- DisplayName["+Time+"]");
				m.setValListByAttrib("DisplayName", null, false);
				OmsUtil.addValueToList(s, "DisplayName", Time, m.getValList());
			}

			m.setAttValue();
		} catch (OmsException e) {
			// Cart already exists
			System.out.println("Cart already exists");
			m = new OmsMember(s,org,memname);
		}
		createFromMember(m);
	}

	public OJspCart(OmsMember m) throws OmsException {
		createFromMember(m);
	}

	/**
	 * Requires a member whose organisation has a session. Saved items whose product can no longer
	 * be reloaded are dropped with a message; any other failure, including a deserialisation
	 * error, is rethrown as OmsException carrying the cause's text.
	 */
	private void createFromMember(OmsMember m) throws OmsException {
		member=m;
		if (member==null) {
			throw new NullPointerException("member cannot be null");
		}
		org=member.getOrganization();
		if (org==null||
		 org.getSession()==null)
		{
			throw new OmsParamException(
				"The member must be have a connected session."
			);
		}
		try {
			OmsSession s=org.getSession();
			byte[] shop_list=member.getRaw("ProductList");
			if (shop_list!=null) {
				ObjectInputStream is=new ObjectInputStream(
					new ByteArrayInputStream(shop_list)
				);
				Item[] array=(Item[])is.readObject();
				for (int i=0;i<array.length;++i) {
					try {
						array[i].reload(s);
						add_to_list(array[i]);
					} catch (OmsException e) {
						System.err.println(
							"Product member no longer exists:"+
							array[i].getOrgName()+":"+
							array[i].getMemName()
						);
					}
				}
			}
		} catch (Exception e) {
			throw new OmsException(e.toString());
		}
	}

	/**
	 * A matching item gets the new quantity added to it and the passed item is discarded. A new
	 * item is appended and raised to the product's MinimumUnit if below it, e.g. quantity 1 with
	 * MinimumUnit 5 becomes 5. Only new items are filed by company, so merged items are not added
	 * to the map twice.
	 */
	public void add_to_list(Item i) {
		synchronized(cartArray) {
			System.out.println("Adding to cart: "+i);
			Item oldItem = null;
			Iterator it = cartArray.iterator();
			while (it.hasNext()) {
				Item o=(Item)it.next();
				if (o.equals(i)) {
					oldItem=o;
					System.out.println("Found old item: "+oldItem);
					oldItem.setQuantity(
						oldItem.getQuantity()+i.getQuantity()
					);
					break;
				}
			}
			if (oldItem==null) {
				cartArray.add(i);
				try {
					// Needs a loaded product; items from the line or product constructors have
					// one, while deserialised ones need reload first.
					int minUnit = i.getProduct().getIntValue("MinimumUnit");
					if (i.getQuantity()<minUnit) i.setQuantity(minUnit);
				} catch (OmsException e) {
					// MinimumUnit doesn't exist
				}
			}
			// Now for the list indexed by company
			try {
				String co=i.getProduct().getStringValue("Company");
				if (co!=null && oldItem==null) {
					Vector v=(Vector)companyMap.get(co);
					if (v==null) v=new Vector();
					v.add(i);
					companyMap.put(co,v);
				}
			} catch (OmsNotFoundException e) {
				// Company doesn't exist
			} catch (OmsException e) {
				// If we get any other exception, keep quiet
			}
		}
	}

	/**
	 * Returns a new array, but it holds the cart's own Item objects, so setting a quantity on one
	 * changes the cart.
	 */
	public Item[] getItems() {
		return (Item[])cartArray.toArray(new Item[0]);
	}

	public String[] getCompanies() {
		return (String[])companyMap.keySet().toArray(new String[0]);
	}

	/**
	 * A company with no filed items gives an empty array rather than null.
	 */
	public Item[] getItemsByCompany(String company) {
		Vector v=(Vector)companyMap.get(company);
		if (v==null) return new Item[0];
		return (Item[])v.toArray(new Item[0]);
	}

	public void clear() {
		synchronized(cartArray) {
			cartArray.clear();
			companyMap.clear();
		}
	}

	/**
	 * Serialises the items to ProductList so that a cart later built from this member restores
	 * them; failures are printed and not thrown, so callers cannot tell whether saving worked.
	 */
	public void save() {
		try {
			Item[] array=(Item[])cartArray.toArray(new Item[0]);
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			ObjectOutputStream oos=new ObjectOutputStream(bos);
			oos.writeObject(array);
			oos.close();
			member.setRaw("ProductList", bos.toByteArray());
		} catch (Exception e) {
			System.out.println("Exception "+e.getMessage());
		}
	}
}
