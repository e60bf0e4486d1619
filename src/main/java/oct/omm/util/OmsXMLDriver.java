/*
 * Moves a domain's content between the database reached through an OmsSession and an XML document
 * whose root is a domain element. Import parses the XML into m_document, then creates domain
 * attributes, organizations with their associate attributes, members and values, relationships,
 * and finally security grants; the later stages look entities up by name, so they depend on the
 * earlier stages having run first. Export builds a fresh document in the same order from the
 * domain's lists and writes it to a file through an identity transform. In the import loops and
 * the per-organization export loop, a caught database error is printed and the loop moves on to
 * the next entry. Static helpers read a tag's text and render one member as standalone XML, and
 * main drives import or export from the command line.
 */
package oct.omm.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oct.omm.client.OmsAttribDef;
import oct.omm.client.OmsAuthorization;
import oct.omm.client.OmsDomain;
import oct.omm.client.OmsMember;
import oct.omm.client.OmsOrganization;
import oct.omm.client.OmsRelationship;
import oct.omm.client.OmsRole;
import oct.omm.client.OmsSession;
import oct.omm.client.OmsTabLinkDef;
import oct.omm.client.OmsVirtualLink;
import oct.omm.common.OmsAttribVal;
import oct.omm.common.OmsAuthException;
import oct.omm.common.OmsDupException;
import oct.omm.common.OmsException;
import oct.omm.common.OmsNotFoundException;
import oct.omm.common.OmsObList;
import oct.omm.common.OmsObject;
import oct.omm.common.OmsParamException;
import oct.omm.db.RelationalDB;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * XMLDriver The class for the exchange between the domain database and XML files
 * 
 */
public class OmsXMLDriver {
	
	// Tags
	public static final String DOMAIN                   = "domain";
	/**
	 * Element names shared by the import and export methods, so a file written by exportXML can be
	 * read back by importXML; DOMAIN above is also the root element readDocument creates when
	 * parsing fails.
	 */
	public static final String DOMAIN_ORG               = "domainOrg";
	public static final String MEMBER                   = "member";
	public static final String KEY_COLUMN               = "keyColumn";
	public static final String DOMAIN_ATT               = "domainAttribute";
	
	/**
	 * Binds an attribute to one organization; its attributeType holds INTERNAL_ATTRIBUTE_TYPE or
	 * EXTERNAL_ATTRIBUTE_TYPE, and only the external form needs dbSrcName, dbTableName and
	 * dbColName on import.
	 */
	public static final String ASSOCIATE_ATT            = "associateAttribute";
	
	/**
	 * Read only for organizations of type 1 or lower, where it names the source and table passed
	 * to allowExternalAttribute; no export method writes it.
	 */
	public static final String MAIN_EXT_TABLE           = "mainExternalTable";
	
	public static final String VALUE                    = "value";
	public static final String TABLE_LINK               = "tableLink";
	public static final String TABLE_LINK_DEF           = "tableLinkDef";
	public static final String RELATIONSHIP             = "relationship";
    /**
     * Each scope child of a relationship element carries one organization name in its name
     * attribute.
     */
    public static final String SCOPE                    = "scope"; 
	public static final String EXPRESSION               = "expression";
	public static final String SECURITY                 = "security";
	
	/**
	 * XML attribute names on the elements above; numeric ones such as type and constraint are
	 * written as decimal strings and parsed back with new Integer, so they must hold integer text
	 * on import.
	 */
	public static final String TYPE                     = "type";
	public static final String NAME                     = "name"; 
	public static final String REQUIRE                  = "require";
	public static final String CONSTRAINT               = "constraint";
	public static final String LOGIN                    = "login"; 
	public static final String ATTRIBUTE_TYPE           = "attributeType";
    
    /**
     * Database location attributes; export writes each one only when the stored value is
     * non-empty.
     */
    public static final String DB_SRC_NAME              = "dbSrcName";
	public static final String DB_TABLE_NAME            = "dbTableName";
	public static final String DB_PWD_COLUMN            = "dbPassColName";
	public static final String DB_COLUMN_NAME           = "dbColName";
	
	public static final String DESCRIPTION              = "description";
	public static final String PASSWORD                 = "password"; 
	public static final String ATTRIBUTE_NAME           = "attributeName";
			
    /**
     * A tableLink names an attribute table; each tableLinkDef child gives one pair
     * firstTable/firstKey and secondTable/secondKey, written in ascending sequence order.
     */
    public static final String ATTRIBUTE_TABLE          = "attributeTable";
	public static final String FIRST_TABLE              = "firstTable";
	public static final String FIRST_KEY                = "firstKey";
	public static final String SECOND_TABLE             = "secondTable";
	public static final String SECOND_KEY               = "secondKey";
	
	//security tags
	public static final String OWNER_ORG                = "ownerOrg";
	/**
	 * A security element names its grantee by organization, member and relationship name and its
	 * object by type and organization name, with the right as one integer.
	 */
	public static final String GRANTEE_ORG              = "granteeOrgName";
	public static final String GRANTEE_MEM              = "granteeMemName";
	public static final String GRANTEE_REL              = "granteeRelName";
	public static final String OBJECT_TYPE              = "objType";
	public static final String OBJECT_ORG               = "objOrgName";
	public static final String RIGHT                    = "right";
	
	/**
	 * Attribute names that exportDomainAttributes leaves out of the domainAttribute list;
	 * om_acctname also appears in the expression exportOrganizations uses to list members.
	 */
	public static final String OM_ID       = "om_id";
	public static final String OM_STATE    = "om_state";
	public static final String OM_ACCTNAME = "om_acctname";
	
	
	/**
	 * Values of an associateAttribute's attributeType: on import 0 takes the addAttribute path and
	 * 1 the addExtAttribute path; export picks 1 only when source, table and column are all
	 * present.
	 */
	public static final int INTERNAL_ATTRIBUTE_TYPE = 0;
	public static final int EXTERNAL_ATTRIBUTE_TYPE = 1;
	public static final int ATTRIBUTE_REQUIRE       = 0;
	public static final int ATTRIBUTE_NOT_REQUIRE   = 1;	

    /**
     * One pattern both formats dates on export and parses them on import, so an exported date
     * reads back in the same text form; era and time zone are part of the text.
     */
    public static final String DATE_FORMAT = "yyyy.MM.dd G 'at' HH:mm:ss z";	
	/**
	 * Skeleton parsed by getXmlFromMember to obtain an OmsMember root element, which it then
	 * fills.
	 */
	private static final String MIN_XML ="<OmsMember></OmsMember>";
	
	/**
	 * Element names of the single-member XML built by getXmlFromMember, separate from the domain
	 * export tags.
	 */
	public static final String TAG_ORGNAME   = "OrgName";
	public static final String TAG_MEMNAME   = "MemName";

	public static final String TAG_ATTR      = "Attributes";
	public static final String TAG_ONEATTR   = "OneAttribute";
	public static final String TAG_ATTRNAME  = "AttrName";
	public static final String TAG_ATTRVAL   = "AttrValue";		
	
	/**
	 * Document of the last importXML call; every import stage reads this field rather than its own
	 * parameter, which is passed the same document.
	 */
	private Document       m_document;
	private String         m_srcPath;
	private String         m_srcName;        // File on local system
	/**
	 * Session used by every database object this driver creates.
	 */
	private OmsSession     m_session;
	
    /**
     * main connects the session before constructing the driver, and every later database call goes
     * through it.
     */
    public OmsXMLDriver(OmsSession session)
    {
    	m_session = session;
    }

     
	/**
	 * Parses a stream into a DOM document; when parsing fails it returns a new document holding
	 * only an empty domain root instead of throwing. exportDocument relies on this fallback to
	 * obtain its starting document from zero bytes.
	 */
	private Document readDocument(InputStream is)
	{
		// obtain document
		DocumentBuilderFactory factory = null;
		DocumentBuilder        builder = null;
		Document             document  = null;
		
		try {
			factory  = DocumentBuilderFactory.newInstance();
			// do not resolve external entities of the imported XML
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// A parser that rejects either feature only prints the trace; building and parsing
				// go on with that parser's default entity handling.
				e.printStackTrace();
			}
			// Entity references stay as reference nodes in the tree instead of being replaced by
			// their text.
			factory.setExpandEntityReferences(false);
			builder  = factory.newDocumentBuilder(); 
			document = builder.parse(is);
		} catch (SAXException e) {
			// Malformed or empty input lands here; the caller receives a bare domain root, so the
			// import stages find no elements and create nothing.
			document = builder.newDocument();
			document.appendChild(document.createElement(DOMAIN));
		} catch (ParserConfigurationException e) {
			document = builder.newDocument();
			document.appendChild(document.createElement(DOMAIN));
		} catch (IOException e) {
			e.printStackTrace();
			document = builder.newDocument();
			document.appendChild(document.createElement(DOMAIN));
		} 	
		return document;
	
	}
		/**
	 * Import a XML file into database
	 * @param fileName the file name of the XML file
	 * @throws IOException 
	 */
	public void importXML(String fileName) 
		throws OmsDupException, OmsParamException, IOException, OmsException
	{
		// Resolved against the working directory; a missing file surfaces as FileNotFoundException
		// from the FileInputStream in the File overload.
		File file = new File(fileName);
		importXML(file);
	}

	/**
	 * Import a XML file into database
	 * @param file The file of the XML file
	 * @throws IOException 
	 */
	public void importXML(File file) 
		throws OmsDupException, OmsParamException, IOException, OmsException
	{
		FileInputStream fStream = new FileInputStream(file);
		importXML(fStream);
		fStream.close();
		
	}

	/**
	 * Import a XML file into database
	 * @param source The byte[] of the XML 
	 * @throws IOException 
	 */
	public void importXML(byte[] source) 
		throws OmsDupException, OmsParamException, IOException, OmsException
	{
		// Wraps in-memory XML so it follows the same stream path as a file.
		ByteArrayInputStream bStream = new ByteArrayInputStream(source);
		importXML(bStream);
		bStream.close();
	}

	/**
	 * Import a XML file into database
	 * @param is An InputStream of the XML 
	 * @throws IOException 
	 */
	public void importXML(InputStream is)
		throws IOException
	{
		// Stage order matters: associate attributes are bound by name after importDomainAttributes
		// has created the definitions, and importSecurity looks up organizations, members, links
		// and roles by name, so it runs after the stages that create them.
		m_document = readDocument(is);
		importDomainAttributes(m_document);
		importOrganizations(m_document);
		importRelationships(m_document);
		importSecurity(m_document);
	}
	
	/**
	 * Import Attributes 
	 */
	private void importDomainAttributes(Document document) {
		// Creates one attribute definition per domainAttribute element anywhere under the root,
		// with its name, integer type and integer constraint. A type or constraint that is not
		// integer text throws NumberFormatException, which is not caught here or in importXML.
		Element root = m_document.getDocumentElement();
		NodeList domainAttList = root.getElementsByTagName(DOMAIN_ATT);
		for(int i = 0;i<domainAttList.getLength();i++){
		     Element domainAttNode = (Element)domainAttList.item(i);			

		     String name = domainAttNode.getAttribute(NAME);
			 int type = (new Integer(domainAttNode.getAttribute(TYPE))).intValue();
			 int constraint = (new Integer(domainAttNode.getAttribute(CONSTRAINT))).intValue();
				
			OmsAttribDef aDef = new OmsAttribDef(m_session);
			   try {
					// Creation errors such as a duplicate name are printed and the loop continues
					// with the next attribute, so one existing definition does not block the rest.
					aDef.create(name,type,constraint);
				} catch (OmsDupException e) {
					e.printStackTrace();
				} catch (OmsParamException e) {
					e.printStackTrace();
				} catch (OmsException e) {
					e.printStackTrace();
				}
		} // end for
	}

	/**
	 * Used to import Organizations
	 */
	private void importOrganizations(Document document){
					
		// Each domainOrg becomes an organization, then receives its table links, associate
		// attributes and members with their values, all inside one try; a caught OmsException or
		// DOMException deletes the organization being built and the loop continues with the next
		// domainOrg.
		Element root = m_document.getDocumentElement();
		
		NodeList orgList = root.getElementsByTagName(DOMAIN_ORG);
		for(int i = 0;i<orgList.getLength();i++){
		   Element orgNode = (Element)orgList.item(i);
		   String name     = orgNode.getAttribute(NAME);
		   int type        = (new Integer(orgNode.getAttribute(TYPE))).intValue();
		   OmsOrganization org = null;
		   // get the description
		   String desc = new String();
		   NodeList descriptionList = orgNode.getElementsByTagName(DESCRIPTION);
		   if(descriptionList != null && descriptionList.getLength() >0){
			 // getElementByTagName is a DFS search so we assume that the first result is what we want
			 Element descNode = (Element)descriptionList.item(0);
			 // Only the first child is read; an empty description element has no child, so desc
			 // stays the empty string.
			 Text textNode = (Text)descNode.getFirstChild();
			 if(textNode != null)
			   desc = textNode.getData();
		   }

		   try {
					org  = new OmsOrganization(m_session);
					// Case 1, create the Organization with database info
					if(type > 1)
					{
						// Types above 1 are created with createExt from the key table's source,
						// table and password column plus two parallel lists, so keyColumnVec entry
						// j pairs with keyColumnTypeVec entry j; a keyColumn without integer type
						// text throws NumberFormatException.
						String srcName   = orgNode.getAttribute(DB_SRC_NAME);
						String tableName = orgNode.getAttribute(DB_TABLE_NAME);
						String passColName = orgNode.getAttribute(DB_PWD_COLUMN);
						Vector keyColumnVec = new Vector();
						Vector keyColumnTypeVec = new Vector();
						// getElementsByTagName searches all descendants of the organization, so
						// keyColumn elements nested anywhere below it, for example inside members,
						// are collected too.
						NodeList keyColumnList = orgNode.getElementsByTagName(KEY_COLUMN);
						for(int j = 0;j<keyColumnList.getLength();j++)
						{
							Element keyColumnNode = (Element)keyColumnList.item(j);
							keyColumnVec.add(keyColumnNode.getAttribute(NAME));
							keyColumnTypeVec.add(new Integer(keyColumnNode.getAttribute(TYPE)));
						}
							
						org.createExt(name,type,desc, srcName, tableName,keyColumnVec,keyColumnTypeVec,passColName);
						System.out.println("Organization: " + name +": "+type +" ["+ desc +"] " + srcName + ":" + tableName);
					}
					else
					{
						// Case 2, create the Org with no external key table
						org.create(name,type,desc);
						System.out.println("Organization: " + name +":"+type+"[" + desc + "]" );
						// Types 1 and below are created plain; if a mainExternalTable child
						// exists, its source and table plus the organization's keyColumn elements
						// are passed to allowExternalAttribute after creation.
						NodeList mainTableList = orgNode.getElementsByTagName(MAIN_EXT_TABLE);
						if(mainTableList != null && mainTableList.getLength() >0)
						{
							Element mainTableNode = (Element)mainTableList.item(0);
							String srcName   = mainTableNode.getAttribute(DB_SRC_NAME);
							String tableName = mainTableNode.getAttribute(DB_TABLE_NAME);
							Vector keyColumnVec = new Vector();
							Vector keyColumnTypeVec = new Vector();
							NodeList keyColumnList = orgNode.getElementsByTagName(KEY_COLUMN);
							for(int j = 0;j<keyColumnList.getLength();j++){
								Element keyColumnNode = (Element)keyColumnList.item(j);
								keyColumnVec.add(keyColumnNode.getAttribute(NAME));
								keyColumnTypeVec.add(new Integer(keyColumnNode.getAttribute(TYPE)));
							}
							org.allowExternalAttribute(srcName,tableName,keyColumnVec, keyColumnTypeVec);
						}
					}
						// import table links 
						NodeList tableLinkList = orgNode.getElementsByTagName(TABLE_LINK);
						if(tableLinkList != null && tableLinkList.getLength() >0){
							for(int j = 0;j<tableLinkList.getLength();j++){
								Element tableLinkNode = (Element)tableLinkList.item(j);
								String attributeTableName = tableLinkNode.getAttribute(ATTRIBUTE_TABLE);
								List list = new ArrayList();
								NodeList linkDefList = tableLinkNode.getElementsByTagName(TABLE_LINK_DEF);
								for(int k = 0;k<linkDefList.getLength();k++){
									Element linkDefNode = (Element)linkDefList.item(k);
									
									String firstTable  = linkDefNode.getAttribute(FIRST_TABLE);
									String firstKey    = linkDefNode.getAttribute(FIRST_KEY);
									String secondTable = linkDefNode.getAttribute(SECOND_TABLE);
									String secondKey   = linkDefNode.getAttribute(SECOND_KEY);
									// Each tableLinkDef adds two entries, first then second, each
									// as table:key. For example firstTable A, firstKey id,
									// secondTable B, secondKey aid gives [A:id, B:aid]; a second
									// def appends two more, so the list holds twice as many
									// entries as defs.
									String firstEntry    = firstTable  +":" + firstKey;
									String secondEntry   = secondTable +":" + secondKey;
									list.add(firstEntry);
									list.add(secondEntry);
								}
								// Called once per tableLink, with the full list built from that
								// link's defs for its attributeTable.
								org.defineExtTableLinks(attributeTableName, list);
							}
						}
			 

					// First create the associate attributes
					// for each Organization
					NodeList aattList = orgNode.getElementsByTagName(ASSOCIATE_ATT);
						 			 
					for(int j = 0;j<aattList.getLength();j++)
					{
						Element aAttNode = (Element)aattList.item(j);
						String attName    = aAttNode.getAttribute(NAME);
						// attributeType selects the binding below, and any value other than 0 or 1
						// falls to the empty default and is skipped. require is parsed with
						// Boolean, so only the text true in any letter case marks the attribute
						// required; a missing or other value means not required.
						int attType       = (new Integer(aAttNode.getAttribute(ATTRIBUTE_TYPE))).intValue();
						boolean b_require = (new Boolean(aAttNode.getAttribute(REQUIRE))).booleanValue();
						OmsAttribDef aDef = null;
						switch(attType)
						{
							case INTERNAL_ATTRIBUTE_TYPE:
							    aDef = new OmsAttribDef(m_session, attName);
								org.addAttribute(aDef, 0, null,b_require);	
								System.out.println("Attribute " + attName + ": "+b_require);
								break;
							
							case EXTERNAL_ATTRIBUTE_TYPE:
								String attSrcName = aAttNode.getAttribute(DB_SRC_NAME);
								String attTableName = aAttNode.getAttribute(DB_TABLE_NAME);
								String attColName = aAttNode.getAttribute(DB_COLUMN_NAME);
								aDef = new OmsAttribDef(m_session, attName);
								// The external binding passes the attribute's own source, table
								// and column, which may differ from the organization's key table.
								org.addExtAttribute(aDef, b_require, attSrcName, attTableName, attColName);
								System.out.println("Attribute " + attName + ": "+b_require + ":"+attSrcName+ ":"+attTableName+ ":"+attColName);
							    break;
				
							default:
						}
					}


						// Second create the Members for each organization
					NodeList memberList = orgNode.getElementsByTagName(MEMBER);
					for(int j = 0; j<memberList.getLength();j++)
					{
						Element memNode = (Element)memberList.item(j);
						String memName  = memNode.getAttribute(NAME);
						String memPwd   = memNode.getAttribute(PASSWORD);
						// Each member is created under this organization with the name and
						// password attributes of its member element, before any value is set.
						OmsMember member = new OmsMember(m_session);
						System.out.println("memName = " + memName);
						member.create(org,memName,memPwd);
									
						HashMap valueMap = new HashMap();
										
						// Values are grouped by attribute name in valueMap so repeated value
						// elements for one attribute are set in one call; for example two value
						// elements with attributeName phone produce one list of two entries and a
						// single setValListByAttrib call.
						NodeList valueList = memNode.getElementsByTagName(VALUE);
						for(int k = 0;k<valueList.getLength();k++)
						{
							Element valNode = (Element)valueList.item(k);		
							Text childNode = (Text)valNode.getFirstChild();
							String attName = valNode.getAttribute(ATTRIBUTE_NAME);
										
							//span to the domain att node to get the type of the variable
							int constraint = -1;
							int attType = -1;
							System.out.println("attribute name " + attName);

							// The value's type comes from the XML's own domainAttribute elements,
							// and the first whose name matches is used. With no match attType
							// stays -1, no case below applies, and the value is still stored with
							// only its name set.
							NodeList domainAttList = root.getElementsByTagName(DOMAIN_ATT);
							for(int q = 0;q<domainAttList.getLength();q++)
							{
								Element domainAttNode = (Element)domainAttList.item(q);
								if(attName.equals(domainAttNode.getAttribute(NAME)))
								{
									constraint = (new Integer(domainAttNode.getAttribute(CONSTRAINT))).intValue();
									attType = (new Integer(domainAttNode.getAttribute(TYPE))).intValue();
									break;
								}
							}
										
							OmsAttribVal  val = new OmsAttribVal();
							val.setName(attName);
							Object value = new Object();
							switch (attType)
							{
								case OmsAttribDef.OMS_INT:
									//Integer type
									value = new Integer(childNode.getData()); 
									System.out.println("value " + value);
									val.setValue((Integer)value);
									break;
								case OmsAttribDef.OMS_FLOAT:
									//double
									value =new Double(childNode.getData());
									val.setValue((Double)value);
									break;
											
								case OmsAttribDef.OMS_STRING:
									//text 
									value = childNode == null ? "" : childNode.getData();
									System.out.println("value " + value);
									val.setValue((String)value);
									break;
										// Ignore the OmsBlob type
								case OmsAttribDef.OMS_DATE:
										//date
									SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
										try {
											value = dateFormat.parse(childNode.getData());
											System.out.println("value " + value);
										}catch(ParseException e1){
											// A date that does not match DATE_FORMAT is replaced
											// with the current time and the import continues.
											value = new Date();
											e1.printStackTrace();
										} 
										val.setValue((java.util.Date)value);
										break;
							}
										
                            // An existing list is reused only when it already has entries; an
                            // absent or empty one is replaced by a new OmsObList before the value
                            // is added.
                            OmsObList list = (OmsObList)valueMap.get(attName);
							if(list == null || list.size() ==0 )
							    list = new OmsObList();
							list.add(val);
							valueMap.put(attName, list);
							} // end for                    
										
							// Keys are copied to an array first; the calls follow HashMap
							// iteration order, not document order.
							String[] keySet = (String[])valueMap.keySet().toArray(new String[0]);
							for(int q = 0;q<keySet.length;q++)
							{
								member.setValListByAttrib(keySet[q], (OmsObList)valueMap.get(keySet[q]), true);
							}
									
					}
					
				} catch (OmsException e) {
					// Any OmsException after the organization object exists calls delete on it;
					// errors from the delete itself are only printed, and the loop moves on to the
					// next domainOrg.
					if(org != null){
						try {
							org.delete();
						} catch (OmsNotFoundException e1) {
							e1.printStackTrace();
						} catch (OmsException e1) {
							e1.printStackTrace();
						}
					}
				    e.printStackTrace();
					
				}catch (DOMException e){
					try {
						// A DOM error takes the same delete path as a database error.
						org.delete();
					} catch (OmsNotFoundException e1) {
						e1.printStackTrace();
					} catch (OmsException e1) {
						e1.printStackTrace();
					}
				    e.printStackTrace();
				}
		} //end of for
	}

	/*
	 * Used to import the Relationship
	 */
	private void importRelationships(Document document)
	{
	  
	    // Each relationship element becomes a role or a virtual link by its type; scope names
	    // become name-only OmsObjects, and description and expression default to empty strings
	    // when absent or without text. Types other than OMS_ROLE and OMS_LINK create nothing.
	    Element root = m_document.getDocumentElement();
		
	    NodeList relList = root.getElementsByTagName(RELATIONSHIP);
	    for(int i = 0;i<relList.getLength();i++)
	    {
	      Element relNode = (Element)relList.item(i);
	      int type = (new Integer(relNode.getAttribute(TYPE))).intValue();
	      String relName = relNode.getAttribute(NAME);
	      String ownerOrg = relNode.getAttribute(OWNER_ORG);
          OmsObList scopeObList = new OmsObList();
          NodeList scopeList = relNode.getElementsByTagName(SCOPE);
          for(int j = 0;j<scopeList.getLength();j++)
          {
            Element  scopeNode = (Element)scopeList.item(j);
            String  scopeOrgName = scopeNode.getAttribute(NAME);
            // Only the name is set; the create calls receive scope organizations by name alone.
            OmsObject scopeOrg = new OmsObject(); 
            scopeOrg.setName(scopeOrgName);
            scopeObList.add(scopeOrg);
          }       			

          // get the description
          String description = new String();
          NodeList descriptionList = relNode.getElementsByTagName(DESCRIPTION);
          if(descriptionList != null && descriptionList.getLength() >0){
            // getElementByTagName is a DFS search so we assume that the first result is what we want
            Element descNode = (Element)descriptionList.item(0);
            Text textNode = (Text)descNode.getFirstChild();
            if(textNode != null)
              description = textNode.getData();
          }

          // get the expression
          String expression = new String();
          NodeList expressionList = relNode.getElementsByTagName(EXPRESSION);
          if(expressionList != null && expressionList.getLength() >0){
            // getElementByTagName is a DFS search so we assume that the first result is what we want
            Element expNode = (Element)expressionList.item(0);
            Text textNode = (Text)expNode.getFirstChild();
            if(textNode != null)
              expression = textNode.getData();
          }
       
          // Creation errors for either kind are printed and the loop goes on with the next
          // relationship element.
          switch(type)
          {
            case OmsObject.OMS_ROLE:
              // role
              OmsRole newRole = new OmsRole(m_session);
              try {
                newRole.create(relName, expression, scopeObList, description, ownerOrg);
              } catch (OmsDupException e) {
                e.printStackTrace();
              } catch (OmsParamException e) {
                e.printStackTrace();
              } catch (OmsException e) {
                e.printStackTrace();
              }
              break;
              
            case OmsObject.OMS_LINK:
              // virtual link
              OmsVirtualLink newLink = new OmsVirtualLink(m_session);
              try {
                newLink.create(relName, expression, scopeObList, description, ownerOrg);
              } catch (OmsDupException e) {
                e.printStackTrace();
              } catch (OmsParamException e) {
                e.printStackTrace();
              } catch (OmsException e) {
                e.printStackTrace();
              }
              break;
          }
        }
	}

	/*
	 * Used to import the Security
	 */
	private void importSecurity(Document document)
	{
	  
		// Each security element is resolved to ids and granted on its own; objType and right must
		// be integer text or NumberFormatException leaves importXML.
		Element root = m_document.getDocumentElement();
		NodeList secList = root.getElementsByTagName(SECURITY);
		for(int i = 0;i<secList.getLength();i++)
		{
		   Element secNode = (Element)secList.item(i);
		   String  granteeOrgName = secNode.getAttribute(GRANTEE_ORG);
		   String  granteeMemName = secNode.getAttribute(GRANTEE_MEM);
		   String  granteeRelName = secNode.getAttribute(GRANTEE_REL);
		   String  objOrgName = secNode.getAttribute(OBJECT_ORG);
           int objType = (new Integer(secNode.getAttribute(OBJECT_TYPE))).intValue();
           int right   = (new Integer(secNode.getAttribute(RIGHT))).intValue();
		   // Ids stay 0 when not given or not found; a grantee member or object organization not found skips the entry
		   int  granteeOrgId = 0;
		   int granteeMemId = 0;
		   int granteeRelId = 0;
		   int objOrgId = 0;
		   
           if(granteeOrgName != null && granteeOrgName.length() >0)
		   {
		   	 try {
			    // granteeOrg type
		   	    granteeOrgId = new OmsOrganization(m_session,granteeOrgName).getId();
		      } catch (OmsNotFoundException e) {
		        granteeOrgId = 0;
			    e.printStackTrace();
		      } catch (OmsException e) {
		        granteeOrgId = 0;
			    e.printStackTrace();
		      }
		   }
		   if(granteeMemName != null && granteeMemName.length() >0)
		   {
		     // The member is looked up inside the organization named by granteeOrgName in the same
		     // element, so a member grant needs that organization name as well.
		     try{
			    // granteeMem type
			    granteeMemId = new OmsMember(m_session,new OmsOrganization(m_session,granteeOrgName),granteeMemName).getId();
			  }catch( OmsNotFoundException e){
		        granteeMemId = 0;
			    e.printStackTrace();
			    continue;
		      }catch( OmsException e){
		        granteeMemId = 0;
			    e.printStackTrace();
			    continue;
		     }
			  
		   }
           if(granteeRelName != null && granteeRelName.length() >0)
		   {
		   	  // A relationship name is tried as a virtual link first and only then as a role, the
		   	  // same order exportSecurity uses when turning ids back into names; a name present as
		   	  // both resolves to the link.
		   	  boolean b_found = false;
			  try{
			   	granteeRelId = new OmsVirtualLink(m_session, granteeRelName).getId();
			   	b_found = true;
			  } catch(OmsNotFoundException e){
				granteeRelId = 0;
			  	e.printStackTrace();
			  } catch(OmsException e) {
			    granteeRelId = 0;
			  	e.printStackTrace();
			  }
			  if(b_found == false)
			    try {
			      granteeRelId = new OmsRole(m_session, granteeRelName).getId();
			    } catch(OmsNotFoundException e){
			      granteeRelId = 0;
			      e.printStackTrace();
			    } catch(OmsException e){
			      granteeRelId = 0;
			      e.printStackTrace();
			    }
		   }
		   if(objOrgName != null && objOrgName.length() >0)
		   {
		     try {
			   //Organization type
			   objOrgId =  new OmsOrganization(m_session,objOrgName).getId();
			 } catch (OmsNotFoundException e) {
			   objOrgId = 0;
			   e.printStackTrace();
			   continue;
			 } catch (OmsException e) {
			   objOrgId = 0;
			   e.printStackTrace();
			   continue;
			 }
           }
           try {
			 // When a member is found, the organization id passed is 0, so the grant names the
			 // member alone. For example organization A with member m1 grants with organization 0
			 // and m1's id; organization A alone grants with A's id and member 0.
			 OmsAuthorization.grant(m_session,granteeMemId > 0 ? 0 : granteeOrgId, granteeMemId,granteeRelId, objType, objOrgId, right);
		   } catch (OmsAuthException e) {
					e.printStackTrace();
				} catch (OmsException e) {
					e.printStackTrace();
				}
           

		}
	}

	/*
	 * Transform the Documents into XML string
	 * 
	 */
	public boolean exportXML(String filename){                         
		// Serializes exportDocument's result with a transformer that has no stylesheet, which
		// copies the DOM as XML, into memory first, then writes those bytes to filename. Returns
		// true after the write and false after printing any error.
		Transformer transformer;
		File saveFile;
		FileOutputStream fStream;
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();	
		Document document = exportDocument();
		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			transformer = tFactory.newTransformer();
			// create an XML input source and XSLT output result
			DOMSource source = new DOMSource(document);
	        StreamResult result = new StreamResult(bStream);
			// transform and output the document
			transformer.transform( source, result );	
            
			saveFile = new File(filename);
			fStream = new FileOutputStream(saveFile);
			bStream.writeTo(fStream);
	        return true;
		} catch (TransformerConfigurationException tce) {
            // Error generated by the transformer factory
            System.out.println ("\n** Transformer Factory error");
            
            System.out.println ("   " + tce.getMessage() );
    	
            // Use the contained exception, if any
            Throwable x = tce;
            // The wrapped cause, when present, is printed in place of the wrapper.
            if (tce.getException() != null)
            x = tce.getException();
            x.printStackTrace();
            return false;
		} catch (TransformerException te) {
		
            // Error generated by the transformation
            System.out.println ("\n** Transformation error");
            System.out.println("   " + te.getMessage() );
		
            // Use the contained exception, if any
            Throwable x = te;
        	if (te.getException() != null)
                x = te.getException();
            x.printStackTrace();
            return false;
		} catch (Exception pce) {
		
            // Any other failure, e.g. writing the file
        	pce.printStackTrace();
            return false;
		}	
	}
    
	
	public Document exportDocument()
	{
		// Zero bytes cannot be parsed, so readDocument's fallback supplies a new document with an
		// empty domain root; the export stages append to that root in the same order the import
		// stages create entities.
		Document document = readDocument(new ByteArrayInputStream(new byte[0]));
		exportDomainAttributes(document);
		exportOrganizations(document);
		exportRelationship(document);
		exportSecurity(document);
		return document;
	}

	/*
	 * Export the Attributes in one domain into file
	 * 
	 */
	private void exportDomainAttributes(Document document)
	{
		// Writes each domain attribute except the three built-in ones, with type and constraint as
		// decimal strings that importDomainAttributes parses back. An OmsException ends this
		// section, keeping whatever was appended so far.
		Element root = document.getDocumentElement();
		OmsDomain domain = new OmsDomain(m_session);
		try {
			OmsObList domainList = domain.getAttrList();
            for(int i = 0; i<domainList.size();i++)
            {
              OmsAttribDef obj = (OmsAttribDef)domainList.get(i);
              if(!obj.getName().equals(OM_ID) && !obj.getName().equals(OM_STATE) && !obj.getName().equals(OM_ACCTNAME))
              {
                Element domainAttribute = document.createElement(DOMAIN_ATT);
                domainAttribute.setAttribute(NAME, obj.getName());
                domainAttribute.setAttribute(TYPE, new Integer(obj.getType()).toString());
                domainAttribute.setAttribute(CONSTRAINT, new Integer(obj.getConstraint()).toString());
                root.appendChild(domainAttribute);
              }
            }// end for
		} catch (OmsException e) {
			e.printStackTrace();
		}

	}
	  
	/*
	 * Export the Organizations in one domain into file
	 * 
	 */
	private void exportOrganizations(Document document)
	{
		// Writes each organization with its database settings, description, key columns, table
		// links, associate attributes and members with values, in the layout importOrganizations
		// reads. The inner try lets a failing organization be left out without stopping the
		// others.
		Element root = document.getDocumentElement();	
		OmsDomain domain = new OmsDomain(m_session); 
		try {
			OmsObList orgList = domain.getOrgList();
			for(int i = 0; i < orgList.size(); i++)
			{
			  // an organization that fails to export is left out, not the ones after it
			  try {
                // Reloaded by id; the list entry itself is used only for its id.
                OmsOrganization obj = new OmsOrganization(m_session,((OmsOrganization)orgList.get(i)).getId());
				// Set Organization attributes
				Element org_element = document.createElement(DOMAIN_ORG);
				org_element.setAttribute(NAME,obj.getName());
				org_element.setAttribute(TYPE,new Integer(obj.getType()).toString());

				// Only set the database parameters that are present
				if( obj.getDataSrc() != null && obj.getDataSrc().length() >0)
					org_element.setAttribute(DB_SRC_NAME,obj.getDataSrc());
				if( obj.getKeyTable() != null && obj.getKeyTable().length() >0)
					org_element.setAttribute(DB_TABLE_NAME,obj.getKeyTable());
				if( obj.getPassColName() != null && obj.getPassColName().length() >0)
					org_element.setAttribute(DB_PWD_COLUMN,obj.getPassColName());

				// Add the description
				Element desc_element = document.createElement(DESCRIPTION);
				if(obj.getDescription()!= null && obj.getDescription().length() >0)
				{
					Text textNode = document.createTextNode(obj.getDescription());
					desc_element.appendChild(textNode);
				}
				org_element.appendChild(desc_element);
					

				// add key columns for external table
				if(obj.getKeyColumn() != null && obj.getKeyColumn().length() >0 && obj.getKeyType() > 0){
					List keys = RelationalDB.decodeMultiKey(obj.getKeyColumn());
					List keyTypes = RelationalDB.decodeMultiType(obj.getKeyType());
					if(keys.size() == keyTypes.size()){
						for(int j = 0;j<keys.size();j++){
							Element column_element = document.createElement(KEY_COLUMN);
							column_element.setAttribute(NAME,(String)keys.get(j));
							column_element.setAttribute(TYPE,((Integer)keyTypes.get(j)).toString());
							org_element.appendChild(column_element);
						}
					}
				}

				// add table link information
				OmsObList tableList   = obj.getAttributeTableList();
				List tableLinks = new Vector();
				if(tableList != null){
					for(int j = 0;j<tableList.size();j++){
						Element link_element = document.createElement(TABLE_LINK);
						// set the first value: attribute table name
						link_element.setAttribute(ATTRIBUTE_TABLE, (String)tableList.get(j));
						// set the remaining link after the attribute table				
						OmsObList linkDefList = obj.getTabLinkDefList((String)tableList.get(j));
						// sort by sequence
						Collections.sort(linkDefList,
							new Comparator() {
								public int compare(Object o1, Object o2) 
								{
									return ((OmsTabLinkDef)o1).getSeq()-((OmsTabLinkDef)o2).getSeq();
								}
							}
						);
					
						for(int k =0;k<linkDefList.size();k++){
							OmsTabLinkDef tDef = (OmsTabLinkDef)linkDefList.get(k);
							Element linkDef_element = document.createElement(TABLE_LINK_DEF);
							linkDef_element.setAttribute(FIRST_TABLE,tDef.getTabA());
							linkDef_element.setAttribute(FIRST_KEY,tDef.getColA());
							linkDef_element.setAttribute(SECOND_TABLE,tDef.getTabB());
							linkDef_element.setAttribute(SECOND_KEY,tDef.getColB());
							link_element.appendChild(linkDef_element);
						}
						org_element.appendChild(link_element);
					}
				}


				// add attributes for this organization
				OmsObList attList = obj.getAttribDefList();
				for(int j = 0;j <attList.size();j++)
				{
					Element att_element = document.createElement(ASSOCIATE_ATT);
					OmsAttribDef aDef =(OmsAttribDef)attList.get(j);
					att_element.setAttribute(NAME,aDef.getName());
					// Record whether the attribute is required
					if(aDef.isRequired())
						att_element.setAttribute(REQUIRE,"true");
					else
						att_element.setAttribute(REQUIRE,"false");

					if(aDef.getdSource()!=null && aDef.getdSource().length()>0)
						att_element.setAttribute(DB_SRC_NAME,aDef.getdSource());
					if(aDef.getdTable()!=null && aDef.getdTable().length()>0)
						att_element.setAttribute(DB_TABLE_NAME,aDef.getdTable());
					if(aDef.getdColumn()!=null && aDef.getdColumn().length()>0)
						att_element.setAttribute(DB_COLUMN_NAME,aDef.getdColumn());

					// attributeType is external only when source, table and column are all
					// non-empty; with any one missing it is written as internal, and import then
					// binds it with addAttribute, ignoring any partial database attributes written
					// just above.
					if( aDef.getdSource() != null && aDef.getdSource().length()>0
							&& aDef.getdTable()!=null && aDef.getdTable().length()>0
							&& aDef.getdColumn() != null && aDef.getdColumn().length()>0 )
					{
						att_element.setAttribute(ATTRIBUTE_TYPE,(new Integer(EXTERNAL_ATTRIBUTE_TYPE)).toString());
					}
					else
						att_element.setAttribute(ATTRIBUTE_TYPE,(new Integer(INTERNAL_ATTRIBUTE_TYPE)).toString());
					org_element.appendChild(att_element);
				}

				// add members for this organization
				String expression = "om_acctname='%'";
				// Members are listed by resolving this expression on the organization; each entry
				// supplies only a name, and the member is then reloaded by organization and name.
				OmsObList memNameList = obj.resolveExpression(expression);

				for(int j =0;j<memNameList.size();j++){
					Text textNode = null;
					OmsMember member = new OmsMember(m_session,obj,((OmsObject)memNameList.get(j)).getName());
					Element mem_element = document.createElement(MEMBER);
					mem_element.setAttribute(NAME,member.getName());
					// Values are written per associate attribute and then per stored value, so a
					// multi-valued attribute gives several value elements with the same
					// attributeName.
					for(int k =0;k<attList.size();k++){
						 OmsAttribDef aDef = (OmsAttribDef)attList.get(k);
			  			 OmsObList resultList =  member.getValListByAttrib(aDef.getName());

        			 	// check the database object is multiple or scalar
						for(int t=0; t<resultList.size(); t++)
						{
						  Element val_element = document.createElement(VALUE);
						  OmsAttribVal aVal = (OmsAttribVal)resultList.get(t);
					  	  Object value = aVal.getValue();
                          textNode = null;
						  // Numbers and strings use toString, dates use DATE_FORMAT as import
						  // expects, and OMS_RAW values become Base64 text of getBytes, a type
						  // importOrganizations has no case for. For any other type textNode stays
						  // null and the value element is appended empty and without
						  // attributeName.
						  switch (aDef.getType())
						  {
                            case OmsAttribDef.OMS_INT:
        			 	      //Get integer value
                              textNode = document.createTextNode(value.toString());
                              break;
					      
                            case OmsAttribDef.OMS_FLOAT:
					  	      //Get double value
                              textNode = document.createTextNode(value.toString());
                              break;
					  	
                            case OmsAttribDef.OMS_STRING:
					  	      //Get TEXT value
                              textNode = document.createTextNode(value.toString());
					  	      break;
					  	
                            case OmsAttribDef.OMS_RAW:
						      // Get the stored bytes, as Base64 text
                              textNode = document.createTextNode(Base64.getEncoder().encodeToString(aVal.getBytes()));
                              break;
					  	
                            case OmsAttribDef.OMS_DATE:
					  	      //Get date value
                              SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                              textNode = document.createTextNode(dateFormat.format((java.util.Date)value));
                              break;
						  }

						  if(textNode != null){
						    val_element.setAttribute(ATTRIBUTE_NAME,aDef.getName());
							val_element.appendChild(textNode);
						  }
                    	  
						  mem_element.appendChild(val_element);	 
						} // end of for
                    }// end for
					org_element.appendChild(mem_element);
				}// end for
				root.appendChild(org_element);
			  } catch (OmsException e) {
				e.printStackTrace();
			  }
            }//end for
		} catch (OmsException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Export the Relationship in one domain into file
	 */
	private void exportRelationship(Document document)
	{
		// Virtual links are written first, then roles, each as a relationship element whose type
		// is OMS_LINK or OMS_ROLE so importRelationships can pick the class; each carries scope
		// names, description and expression. One OmsException stops both loops and keeps the
		// elements already added.
		Element root = document.getDocumentElement();	
		OmsDomain domain = new OmsDomain(m_session);
		try {
			// Get the Link information
			OmsObList linkList = domain.getLinkList();
            for(int i = 0; i < linkList.size(); i++)
            {
              OmsRelationship obj = (OmsRelationship)linkList.get(i);
              Element link_element = document.createElement(RELATIONSHIP);
              link_element.setAttribute(NAME,obj.getName());
              link_element.setAttribute(OWNER_ORG,obj.getOwnerOrg());
              // 2 marks a virtual link
              link_element.setAttribute(TYPE,new Integer(OmsObject.OMS_LINK).toString());
               
              OmsObList scopeList = obj.getScope();
              System.out.println("scope size " + scopeList.size());
              System.out.println("scope size ***************************");
              obj.printScope();
              for(int j = 0; j < scopeList.size(); j++)
              {
                Element scope_element = document.createElement(SCOPE);
                scope_element.setAttribute(NAME,((OmsObject)scopeList.get(j)).getName()); 
                link_element.appendChild(scope_element);	
              }
                       
              Text textNode = null;
              // add the description
              Element desc_element = document.createElement(DESCRIPTION);
              textNode = document.createTextNode(obj.getDescription());
              desc_element.appendChild(textNode);
              link_element.appendChild(desc_element);
                       
              // add the expression
              Element expr_element = document.createElement(EXPRESSION);
              textNode = document.createTextNode(obj.getExpr());
              System.out.println("expression " + obj.getExpr());
              expr_element.appendChild(textNode);
              link_element.appendChild(expr_element);
            
              root.appendChild(link_element);	
            }
            
            // Get the Role information
            OmsObList roleList = domain.getRoleList();
            for(int i = 0; i < roleList.size(); i++)
            {
              OmsRelationship obj = (OmsRelationship)roleList.get(i);
              Element link_element = document.createElement(RELATIONSHIP);
              link_element.setAttribute(NAME,obj.getName());
              link_element.setAttribute(OWNER_ORG,obj.getOwnerOrg());
              // 1 marks a role
              link_element.setAttribute(TYPE,new Integer(OmsObject.OMS_ROLE).toString());
               
              OmsObList scopeList = obj.getScope();
              for(int j = 0; j < scopeList.size(); j++)
              {
                Element scope_element = document.createElement(SCOPE);
                scope_element.setAttribute(NAME,((OmsObject)scopeList.get(j)).getName()); 
                link_element.appendChild(scope_element);	
              }
                       
              Text textNode = null;
              // add the description
              Element desc_element = document.createElement(DESCRIPTION);
              textNode = document.createTextNode(obj.getDescription());
              desc_element.appendChild(textNode);
              link_element.appendChild(desc_element);
                       
              // add the expression
              Element expr_element = document.createElement(EXPRESSION);
              textNode = document.createTextNode(obj.getExpr());
              System.out.println("expression " + obj.getExpr());
              expr_element.appendChild(textNode);
              link_element.appendChild(expr_element);
            
              root.appendChild(link_element);	
            }
		} catch (OmsException e) {
			e.printStackTrace();
		}
    }
	
	/*
	 * Export the Security in one domain into file
	 */
	 	
	private void exportSecurity(Document document)
	{
		// Turns each distinct authorization row into a security element with names in place of
		// ids. Each row is a Vector: index 0 grantee organization id, 1 member id, 2 relationship
		// id, 3 object type, 4 object organization id, and 5 to 8 Y flags for read, create, delete
		// and update.
		Element root = document.getDocumentElement();
		try {
			Vector vec = OmsAuthorization.getDistinctRows(m_session);
		    System.out.println("secuirty vec size = " + vec.size());
		    int right;
		    for(int i = 0; i<vec.size();i++)
		    {
              Vector rowVec = (Vector)vec.get(i);	
              Integer orgID = (Integer)rowVec.get(0);
              // An id of 0 or less gives a new OmsOrganization() without lookup, and that object's
              // name is what gets written.
              OmsOrganization org = orgID.intValue() > 0 ? new OmsOrganization(m_session,orgID.intValue()) : new OmsOrganization();
              Integer memID = (Integer)rowVec.get(1);
              String  memName = new String();
              if(memID.intValue() >0){
                OmsMember mem = new OmsMember(m_session, memID.intValue());
                memName = mem.getName();
              }
              Integer relID = (Integer)rowVec.get(2);
              String  relName = new String();
              boolean relFound = false;
              // The relationship id is matched against links first and then roles, the order
              // importSecurity uses for names; with no match relName stays empty and a later
              // import leaves the relationship id 0.
              OmsDomain domain = new OmsDomain(m_session);
              OmsObList linkList = domain.getLinkList();
              for(int j = 0;j<linkList.size();j++){
				OmsRelationship obj = (OmsRelationship)linkList.get(j);
				if(obj.getId() == relID.intValue()){
				  relFound = true;
                  relName = obj.getName();
                  break;  
                }
              }
			   
			  if(!relFound){
              OmsObList roleList = domain.getRoleList();
              for(int j = 0;j<roleList.size();j++){
				OmsRelationship obj = (OmsRelationship)roleList.get(j);
            	if(obj.getId() == relID.intValue()){
				  relFound = true;
                  relName = obj.getName();
                  break;  
                }
              }
			  }
                           
              Integer  objType = (Integer)rowVec.get(3);
              Integer  objOrgID = (Integer)rowVec.get(4);	
              OmsOrganization objOrg = objOrgID.intValue() > 0 ? new OmsOrganization(m_session,objOrgID.intValue()) : new OmsOrganization();
              // right is the sum of the granted flags; a row with Y, N, N, Y in columns 5 to 8
              // gives OMS_READ + OMS_UPDATE, which importSecurity passes to grant unchanged.
              right = 0;
              if( ((String)rowVec.get(5)).equals("Y"))
                 right += OmsObject.OMS_READ;
              if( ((String)rowVec.get(6)).equals("Y"))
                 right += OmsObject.OMS_CREATE;
              if( ((String)rowVec.get(7)).equals("Y"))
                 right += OmsObject.OMS_DELETE;
              if( ((String)rowVec.get(8)).equals("Y"))
                 right += OmsObject.OMS_UPDATE;
              System.out.println("secuirty right = " + right);
              Element security = document.createElement(SECURITY);
              security.setAttribute(GRANTEE_ORG,org.getName());
              security.setAttribute(GRANTEE_MEM,memName);
              security.setAttribute(GRANTEE_REL,relName);
              security.setAttribute(OBJECT_TYPE,objType.toString());
              security.setAttribute(OBJECT_ORG,objOrg.getName());
              security.setAttribute(RIGHT,(new Integer(right)).toString());
              root.appendChild(security);
            }
		} catch (OmsAuthException e) {
		    e.printStackTrace();
		} catch (OmsException e) {
			e.printStackTrace();
		}
		
}
	
	////////////   Interface for comparing two XML documents
	 /**
	   * Compare the two XML documents; currently always returns an empty array
	   * @param source1 the first xml document
	   * @param source2 the second xml document
	   * @return an empty byte array
	   */
        public byte[] compareXML(byte[] source1, byte[] source2)
	{
	   return new byte[0];	
	}


	/**
	 * Returns the node value of the first child of the first descendant named tagName; for a name
	 * element holding text x it returns x. It returns null when no such element exists or it has
	 * no children, and DOM gives null too when that first child is an element.
	 */
	public static String getXMLString(String tagName,Element element)
	{
	    NodeList list = element.getElementsByTagName(tagName);
			
	    if(list != null && list.getLength() >0)
	    {
	      NodeList subList =   list.item(0).getChildNodes();
	      if( subList !=null && subList.getLength() >0)
	        return subList.item(0).getNodeValue();
	      else
		    return null;
	    }
	    else
	      return null;
	}	

	/**
	 * Build an XML string with the organization, name and attribute values of a member
	 * @param mem
	 * @return the XML string
	 * @throws Exception
	 */
	public static String getXmlFromMember(OmsMember mem) throws Exception 
	{
		// Builds a standalone OmsMember document with the member's organization name, its own name
		// and one OneAttribute per attribute definition of the organization, then returns it as
		// indented text without an XML declaration.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource(new StringReader(MIN_XML));
		Document document = builder.parse(is);
		factory.setValidating(true);
		factory.setIgnoringElementContentWhitespace(true);
		Element root = document.getDocumentElement();
		Element node = document.createElement(TAG_ORGNAME);
		node.appendChild(document.createTextNode(mem.getOrganization().getName()));
		root.appendChild(node);
		node = document.createElement(TAG_MEMNAME);
		node.appendChild(document.createTextNode(mem.getName()));
		root.appendChild(node);

		Element attributesNode = document.createElement(TAG_ATTR);
		OmsObList defList = mem.getOrganization().getAttribDefList();
		// Sorted before writing, so OneAttribute elements follow the sort order of OmsObList
		// rather than the stored list order.
		defList.sort();
		for(int i = 0; i<defList.size(); i++){
		  Element oneAttrNode = document.createElement(TAG_ONEATTR);
		  OmsAttribDef attr = (OmsAttribDef)defList.get(i);
		  String attrName = attr.getName();
		  node = document.createElement(TAG_ATTRNAME);
		  node.appendChild(document.createTextNode(attrName));
		  oneAttrNode.appendChild(node);
			// type 4 holds raw bytes
			if(attr.getType() != OmsAttribDef.OMS_RAW)
			{
				OmsObList valueList = mem.getValListByAttrib(attrName);
				for(int j = 0; j < valueList.size(); j++){
				  OmsAttribVal value = (OmsAttribVal)valueList.elementAt(j);
				  String attrValStr = value.getValueString();
				  node = document.createElement(TAG_ATTRVAL);
				  node.appendChild(document.createTextNode(attrValStr));
				  oneAttrNode.appendChild(node);
				}
			} else {
				byte[] bTextObj;
				// A raw attribute gives at most one AttrValue: its bytes read as UTF-8 text, or no
				// value element at all when getRaw returns null.
				if( (bTextObj = mem.getRaw(attrName)) != null){
				  String attrValStr = new String(bTextObj, "utf-8");
				  node = document.createElement(TAG_ATTRVAL);
				  node.appendChild(document.createTextNode(attrValStr));
				  oneAttrNode.appendChild(node);
				}
			}
			attributesNode.appendChild(oneAttrNode);			
		}
		root.appendChild(attributesNode);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();

		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
							  "3");

		StringWriter writer = new StringWriter();
		// Only the root element is transformed; with OMIT_XML_DECLARATION the string starts at the
		// OmsMember tag, and the Apache indent-amount key sets three spaces per nesting level.
		transformer.transform(new DOMSource(root), new StreamResult(writer));
		String xml = writer.getBuffer().toString();
		return xml;
	}

	/**
	* @param args
	*/
	public static void main(String[] args) {

		// Arguments are a mode (-i, or -e: followed by the output file), an optional -c, then pool
		// name, user name, password and XML file name. Five arguments mean no -c, six need -c at
		// index 1, and any other count prints usage and exits.
		boolean b_import   = false;
		boolean b_export   = false;
		boolean b_compare = false;
		String  poolname   = new String();
		String  username   = new String();
		String  password   = new String();
		String  filename   = new String();
		String  targetFileName = new String();

		System.out.println("#######################################################");
		System.out.println("# argument length: " + args.length);
		for(int i = 0; i < args.length; i++){
              System.out.println("# argument ["+i+"]: " + args[i]);
	    }
		System.out.println("#######################################################");
		if(args.length > 6){
			commandLine();
			System.exit(0);
		}else{
			// -i|-e targetFileName:-c  poolname  username password xml 
			if(args != null && args.length >0)
			{
				if(args[0].equals("-i"))
					b_import = true;
				else if(args[0].indexOf("-e") > -1 )
				{
					b_export  = true;
					// The file name starts three characters after the start of -e, skipping -e and
					// the colon; for example -e:out.xml gives out.xml. An empty name prints usage
					// and exits.
					targetFileName = args[0].substring(args[0].indexOf("-e")+3);
					System.out.println("# targetFileName: " + targetFileName);
					if(targetFileName == null || targetFileName.length()==0)
					{
						commandLine();
						System.exit(0);
					}
				}
				else
				{
					commandLine();
					System.exit(0);
				}	
			}else{
				// With no arguments, usage prints here and again in the default case of the switch
				// below, which then exits.
				commandLine();
			}	 	

			switch (args.length)
			{
				case 5:                    
				  poolname = args[1];
				  username = args[2];
				  password = args[3];
				  filename = args[4];
				  break;
				case 6:
				  if(args[1].equals("-c"))
				  {
				    b_compare = true;	
				  }
				  else{
					commandLine();
				    System.exit(0);
				  }
				  poolname = args[2];
				  username = args[3];
				  password = args[4];
				  filename = args[5];
				  break;
				default:
				  commandLine();
				  System.exit(0);
			}
	    }

		OmsSession session = new OmsSession();
		OmsXMLDriver driver = null;		
		// Establish the database session
		try {
			// A failed connection prints the error and exits before any import or export runs.
			session.connect(poolname, null,username, password);
			driver = new OmsXMLDriver(session);
		} catch (OmsException e) {
			System.out.println("Startup Error: " + e.toString());			
			System.exit(0);
		}
		if(b_import)
		{
			// The mode is import
			try {
				// Import reads filename, the last argument; every exception is printed and main
				// then returns.
				driver.importXML(filename);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (OmsDupException e) {
		    	e.printStackTrace();
			} catch (OmsParamException e) {
			    e.printStackTrace();
			} catch (OmsException e) {
				e.printStackTrace();
			}
		}
		else if(b_export)
		{
			// The mode is export
			System.out.println("targetFileName " +targetFileName);
			// Export writes to targetFileName taken from the first argument, not to filename.
			driver.exportXML(targetFileName);
		}
	}



	private static void commandLine()
	{
			  // Prints usage only; each caller decides whether to exit afterwards.
			  System.out.println("command: java OmsXMLDriver [-i|-e:targetFileName] [-c] poolname username password xmlFileName");
				System.out.println("options:");
				System.out.println("-i Import XML to the database.");
				System.out.println("-e Export XML from database to XML and save in the file under filename."+
						"targetFileName It is a file to store the result."); 
				System.out.println("-c Compare XML and database, the result action (import or export) will be " +
									"depended on -i or -c option.");
	}



}   // end of class OmsXMLDriver
