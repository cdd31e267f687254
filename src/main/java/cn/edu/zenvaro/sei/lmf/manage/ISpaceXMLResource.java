/*
 * Converts an ISpace (string IDs mapped to ManagedObject instances) to and from an XML file. The
 * nested XMLCoder writes each identified instance as an IDITEM holding an Item with a Type and a
 * Value. Attribute values and list elements are written inline when they are non-list primitives,
 * or otherwise as a Reference naming another top-level ID. Reading runs in two passes: the first
 * creates an empty instance for every ID, and the second fills values, so a reference resolves
 * whatever its position in the file. The outer resource holds a single mode that put, get and add
 * each check, and the mode starts unset.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import cn.edu.zenvaro.sei.lmf.Attribute;
import cn.edu.zenvaro.sei.lmf.LMFContext;
import cn.edu.zenvaro.sei.lmf.ManagedList;
import cn.edu.zenvaro.sei.lmf.ManagedObject;
import cn.edu.zenvaro.sei.lmf.Primitives;
import cn.edu.zenvaro.sei.lmf.Type;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * 基于xml文件实现的持久化资源对象 <br/>
 * 
 * 该类为ISpaceResource接口的实现 <br/>
 * 实现将ISpace对象转化为XML格式文件以及读取任意符合规范的XML文件并生成ISpace对象两大功能 <br/>
 * 可以使用该类来实现ISpace对象的持久化存储 <br/>
 * 
 * XML文件 = ISpace对象的一种格式化表现形式<br/>
 * DTD as follows:<br/>
 *    <!ELEMENT ISpace (IDITEM*)><br/>
 *    <!ELEMENT IDITEM (Item)><br/>
 *    <!ELEMENT Item (Type, Value)><br/> 
 *    <!ATTLIST IDITEM ID CDATA #REQUIRED><br/>
 *    <!ATTLIST Attribute name CDATA #REQUIRED><br/>
 *    <!ELEMENT Type (#PCDATA)><br/>
 *    <!ELEMENT Value (Primitive*, Reference*, List*, Object*)><br/>
 *    <!ELEMENT Primitive (#PCDATA)><br/>
 *    <!ELEMENT Reference (#PCDATA)><br/>
 *    <!ELEMENT List (ListItem*)><br/>
 *    <!ELEMENT Object (Attribute*)><br/>
 *    <!ELEMENT ListItem (Item)><br/>
 *    <!ELEMENT Attribute (Item)><br/>
 * 
 * @see Primitives
 *
 */
@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public class ISpaceXMLResource implements ISpaceResource {
	// Holds no instance state. The element-name constants below are shared by the writing methods
	// (get*) and the reading methods (generate*), so renaming one side alone makes written files
	// unreadable.
	static class XMLCoder {
		static final String ISPACE = "ISpace";
		static final String ID_ITEM = "IDITEM";
		static final String ID = "ID";
		static final String ITEM = "Item";
		static final String TYPE = "Type";
		static final String VALUE = "Value";
		static final String PRIMITIVE = "Primitive";
		static final String REFERENCE = "Reference";
		static final String LIST = "List";
		static final String OBJECT = "Object";
		
		static final String LISTITEM = "ListItem";
		static final String ATTRIBUTE = "Attribute";
		static final String ATTR_NAME = "name";
		
		/**
		 * Dispatches each ID to a builder: LIST goes to getCollectionItem, other primitive types
		 * to getPrimitiveItem, and everything else to getObjectItem. IDs whose instance is null,
		 * or whose builder returns null, are skipped, so the root can hold fewer IDITEM children
		 * than the space has IDs.
		 */
		public Element getRoot(ISpace ispace, Document doc) {
			if(ispace == null || doc == null) return null;
			Element root = doc.createElement(ISPACE);
			
			Set<String> ids = ispace.getAllIdentifications();
			for(String id : ids) {
				ManagedObject instance = ispace.getInstance(id);
				
				if(instance == null) continue;
				
				Type type = instance.type();
				
				Element item = null;
				
				if(type == Primitives.LIST)
					item = this.getCollectionItem(instance, ispace, doc);
				else if(type.isPrimitiveType()) 
					item = this.getPrimitiveItem(instance, doc);
				else
					item = this.getObjectItem(instance, ispace, doc);
				
				if(item == null) continue;
				
				// The IDITEM is created only once a non-null item exists, so no empty IDITEM is
				// ever written.
				Element iditem = doc.createElement(ID_ITEM);
				root.appendChild(iditem);
				iditem.setAttribute(ID, id);
				
				iditem.appendChild(item);
			}
			
			return root;
		}
		
		/**
		 * Writes the type's full name and one Attribute element per attribute of the type, in the
		 * order the type's collection yields them. An attribute whose value produces no content
		 * item still gets an empty Attribute element. Returns null for primitive types and for
		 * instances the ispace cannot identify.
		 */
		public Element getObjectItem(ManagedObject instance, ISpace ispace, Document doc) {
			if(instance == null || ispace == null || doc == null) return null;
			
			Type t = instance.type();
			if(t.isPrimitiveType()) return null;
			
			String id = ispace.getIdentification(instance);
			if(id == null) return null;
			
			Element item = doc.createElement(ITEM);
			
			Element type = doc.createElement(TYPE);
			item.appendChild(type);
			type.appendChild(doc.createTextNode(t.getFullName()));
			
			Element value = doc.createElement(VALUE);
			item.appendChild(value);
			
			Element object = doc.createElement(OBJECT);
			value.appendChild(object);
			
			Collection<Attribute> attributes = t.getAttributes();
			for(Attribute attr : attributes) {
				Element attribute = doc.createElement(ATTRIBUTE);
				attribute.setAttribute(ATTR_NAME, attr.getName());

				object.appendChild(attribute);
								
				// getContentItem writes objects and lists only as references by ID, so an
				// attribute pointing at an instance not registered in ispace ends up as an empty
				// Attribute element.
				Element avalue = this.getContentItem(instance.get(attr.getName()), ispace, doc);
				
				if(avalue != null)
					attribute.appendChild(avalue);
			}
			
			return item;
		}
		
		/**
		 * Writes the list's elements in index order, one ListItem each. A null element, or one
		 * whose reference cannot be identified, leaves an empty ListItem, which generateList later
		 * skips.
		 */
		public Element getCollectionItem(ManagedObject instance, ISpace ispace, Document doc) {
			if(instance == null || ispace == null || doc == null) return null;
			
			Type t = instance.type();
			if(t != Primitives.LIST) return null;
			
			String id = ispace.getIdentification(instance);
			if(id == null) return null;
			
			Element item = doc.createElement(ITEM);
			
			Element type = doc.createElement(TYPE);
			item.appendChild(type);
			type.appendChild(doc.createTextNode(t.getFullName()));
			
			Element value = doc.createElement(VALUE);
			item.appendChild(value);
			
			Element list = doc.createElement(LIST);
			value.appendChild(list);
			
			ManagedList ilist = instance.listContent();
			for(int i = 0; i < ilist.size(); i ++) {
				ManagedObject litem = ilist.get(i);
				
				Element listitem = doc.createElement(LISTITEM);
				list.appendChild(listitem);
				
				Element valueitem = this.getContentItem(litem, ispace, doc);
				if(valueitem != null)
					listitem.appendChild(valueitem);
			}
				
			return item;
		}
		
		/**
		 * Example: an INT instance holding 42 becomes Item with Type set to the INT full name and
		 * Value containing Primitive with text 42.
		 */
		public Element getPrimitiveItem(ManagedObject instance, Document doc) {
			if(instance == null || doc == null) return null;
			
			Type t = instance.type();
			if(!t.isPrimitiveType() || t == Primitives.LIST) return null;
			
			Element item = doc.createElement(ITEM);
			
			Element type = doc.createElement(TYPE);
			item.appendChild(type);
			type.appendChild(doc.createTextNode(instance.type().getFullName()));
			
			Element value = doc.createElement(VALUE);
			item.appendChild(value);
			
			Element primitive = doc.createElement(PRIMITIVE);
			value.appendChild(primitive);
			
			primitive.appendChild(doc.createTextNode(this.getPrimitiveValue(instance)));
			
			return item;
		}
		
		/**
		 * Accepts objects and lists but rejects non-list primitives. It writes only the instance's
		 * ID as text, which generateReference later looks up in the map built by generateISpace.
		 */
		public Element getReferenceItem(ManagedObject instance, ISpace ispace, Document doc) {
			if(instance == null || ispace == null || doc == null) return null;
			
			Type t = instance.type();
			if(t.isPrimitiveType() && t != Primitives.LIST) return null;
			
			String id = ispace.getIdentification(instance);
			if(id == null) return null;
			
			Element item = doc.createElement(ITEM);
			
			Element type = doc.createElement(TYPE);
			item.appendChild(type);
			type.appendChild(doc.createTextNode(t.getFullName()));
			
			Element value = doc.createElement(VALUE);
			item.appendChild(value);
			
			Element reference = doc.createElement(REFERENCE);
			value.appendChild(reference);
			
			reference.appendChild(doc.createTextNode(id));
			
			return item;
		}
		
		/**
		 * Returns null for lists, for non-primitive types, and for any primitive type other than
		 * the seven checked below.
		 */
		private String getPrimitiveValue(ManagedObject instance) {
			Type type = instance.type();
			if(type.isPrimitiveType() == false || type == Primitives.LIST) return null;
			
			// ENUM is stored as its ordinal int. Values are written with String.valueOf, e.g. 2.5
			// becomes "2.5", which generatePrimitive parses back with the matching parse method.
			if(type == Primitives.BOOL) return String.valueOf(instance.boolValue());
			if(type == Primitives.DOUBLE) return String.valueOf(instance.doubleValue());
			if(type == Primitives.ENUM) return String.valueOf(instance.intValue());//returns the ordinal in a int type
			if(type == Primitives.FLOAT) return String.valueOf(instance.floatValue());
			if(type == Primitives.INT) return String.valueOf(instance.intValue());
			if(type == Primitives.LONG) return String.valueOf(instance.longValue());
			if(type == Primitives.STRING) return instance.stringValue();
				
			return null;
		}
		
		/**
		 * Only non-list primitives are written inline. Both lists and objects go through
		 * getReferenceItem, so a list or object is never embedded inside another item.
		 */
		private Element getContentItem(ManagedObject instance, ISpace ispace, Document doc) {
			if(instance == null || ispace == null || doc == null) return null;
			Type t = instance.type();
			
			Element item = null;
			
			if(t == Primitives.LIST) 
				item = this.getReferenceItem(instance, ispace, doc);
			else if(t.isPrimitiveType())
				item = this.getPrimitiveItem(instance, doc);
			else 
				item = this.getReferenceItem(instance, ispace, doc);
			
			return item;
		}
		
		/**
		 * Keyed by the same getFullName text that the writers place in Type elements. LIST is
		 * included, so generateType resolves every built-in type here before falling back to
		 * LMFContext.
		 */
		static Map<String, Type> primitive_map = new HashMap<String, Type>();
		static {
			primitive_map.put(Primitives.BOOL.getFullName(), Primitives.BOOL);
			primitive_map.put(Primitives.DOUBLE.getFullName(), Primitives.DOUBLE);
			primitive_map.put(Primitives.ENUM.getFullName(), Primitives.ENUM);
			primitive_map.put(Primitives.FLOAT.getFullName(), Primitives.FLOAT);
			primitive_map.put(Primitives.INT.getFullName(), Primitives.INT);
			primitive_map.put(Primitives.LIST.getFullName(), Primitives.LIST);
			primitive_map.put(Primitives.LONG.getFullName(), Primitives.LONG);
			primitive_map.put(Primitives.STRING.getFullName(), Primitives.STRING);
		}
		
		/**
		 * Reads the first Primitive under Value and parses its first text child by type. For
		 * example, DOUBLE with text 2.5 yields a double 2.5. Boolean.parseBoolean gives false for
		 * any text other than a case-insensitive true. The numeric parse methods throw
		 * NumberFormatException on malformed text. An element with no children yields null.
		 */
		private ManagedObject generatePrimitive(Type type, Element value) {
			if(type == null || value == null) return null;
			
			if(type.isPrimitiveType() == false || type == Primitives.LIST) return null;
			
			if(!VALUE.equals(value.getTagName())) return null;
			
			Element primitive = (Element) value.getElementsByTagName(PRIMITIVE).item(0);
			
			if(primitive.getChildNodes().getLength() == 0) return null;
			
			Text val = (Text)primitive.getChildNodes().item(0);
			String code = val.getTextContent();
			
			if(type == Primitives.BOOL) return Primitives.newInstance(Boolean.parseBoolean(code));
			if(type == Primitives.DOUBLE) return Primitives.newInstance(Double.parseDouble(code));
			if(type == Primitives.ENUM) return Primitives.newEnumInstance(Integer.parseInt(code));
			if(type == Primitives.FLOAT) return Primitives.newInstance(Float.parseFloat(code));
			if(type == Primitives.INT) return Primitives.newInstance(Integer.parseInt(code));
			if(type == Primitives.LONG) return Primitives.newInstance(Long.parseLong(code));
			if(type == Primitives.STRING) return Primitives.newInstance(code);
			
			return null;
		}
		
		/**
		 * Resolves the Reference text as an ID in map. An ID absent from map yields null, so map
		 * must already hold every ID, which the first pass of generateISpace ensures.
		 */
		private ManagedObject generateReference(Type type, Element value, Map<String, ManagedObject> map) {
			if(type == null || value == null || map == null) return null;
			
			if(type.isPrimitiveType() && type != Primitives.LIST) return null;
			
			if(!VALUE.equals(value.getTagName())) return null;
			
			Element reference = (Element)value.getElementsByTagName(REFERENCE).item(0);
						
			if(reference.getChildNodes().getLength() == 0) return null;
			
			Text val = (Text)reference.getChildNodes().item(0);
			String id = val.getTextContent();
			
			return map.get(id);
		}
		
		/**
		 * Appends resolved elements, in document order, to the list the instance already owns.
		 */
		private void generateList(ManagedObject instance, Element value, Map<String, ManagedObject> map) {
			if(instance == null || value == null || map == null) return;
			
			if(!VALUE.equals(value.getTagName())) return;
			
			Type t = instance.type();
			if(t != Primitives.LIST) return;
			
			ManagedList instance_list = instance.listContent();
			
			Element list = (Element)value.getElementsByTagName(LIST).item(0);
			NodeList listitems = list.getChildNodes();
			
			for(int i = 0; i < listitems.getLength(); i ++) {
				Element listitem = (Element)listitems.item(i);
				
				if(!LISTITEM.equals(listitem.getTagName())) continue;
				
				// getElementsByTagName searches all descendants, and the first Item in document
				// order is the ListItem's own, because content items never nest further Items.
				Element item = (Element)listitem.getElementsByTagName(ITEM).item(0);
				
				ManagedObject obj = this.generateContentItem(item, map);
				
				// Null results, from empty ListItems or unknown IDs, are dropped, so later
				// elements shift down and the rebuilt list can be shorter than the written one.
				if(obj != null) instance_list.add(obj);
			}
		}
		
		/**
		 * Sets each named attribute from its content item. getElementsByTagName returns every
		 * Attribute descendant, but written attribute values are only primitives or references, so
		 * no nested Attribute elements appear in the writer's output.
		 */
		private void generateObject(ManagedObject instance, Element value, Map<String, ManagedObject> map) {
			if(instance == null || value == null || map == null) return;
			
			if(!VALUE.equals(value.getTagName())) return;
			
			Type t = instance.type();
			if(t.isPrimitiveType()) return;
			
			Element object = (Element)value.getElementsByTagName(OBJECT).item(0);
			
			NodeList attributes = object.getElementsByTagName(ATTRIBUTE);
			
			for(int i = 0; i < attributes.getLength(); i ++) {
				Element attribute = (Element)attributes.item(i);
				
				if(!ATTRIBUTE.equals(attribute.getTagName())) continue;
				
				String name = attribute.getAttribute(ATTR_NAME);
				
				Element attr_item = (Element)attribute.getElementsByTagName(ITEM).item(0);
				
				ManagedObject attr_val = this.generateContentItem(attr_item, map);
				
				if(attr_val == null) continue;
				
				Type at = attr_val.type();
				
				// A list-valued attribute is not reassigned. Instead, the referenced list's
				// elements are copied into the list the instance already holds for that attribute,
				// and the list's ID in map is rebound to that held list. Example: attribute
				// children references ID 7. The elements of map 7 are appended to instance.get
				// children, and map 7 then points to that list. If ID 7 is filled later in step 2,
				// it is the rebound list that gets filled.
				if(at == Primitives.LIST) {
					Element attr_item_ref = (Element)attr_item.getElementsByTagName(VALUE).item(0);
					Element attr_ref = (Element)attr_item_ref.getElementsByTagName(REFERENCE).item(0);
					
					Text ref_id = (Text)attr_ref.getChildNodes().item(0);
					String aid = ref_id.getTextContent();
					
					ManagedList alist = attr_val.listContent();
					
					ManagedObject attr_instance = instance.get(name);
					ManagedList attr_list = attr_instance.listContent();
					for(int j = 0; j < alist.size(); j ++)
						attr_list.add(alist.get(j));
					
					map.put(aid, attr_instance);
				} else {
					// Referenced objects are taken straight from map, so the attribute links to
					// the same instance that is registered under that ID.
					instance.set(name, attr_val);
				}
			}
		}
		
		/**
		 * Chooses the reader by the Item's own Type: non-list primitives are parsed inline, and
		 * lists and objects are looked up in map by ID.
		 */
		private ManagedObject generateContentItem(Element item, Map<String, ManagedObject> map) {
			if(item == null || map == null || !ITEM.equals(item.getTagName())) return null;
			
			Type type = this.generateType(item);
			
			Element value = (Element)item.getElementsByTagName(VALUE).item(0);
						
			if(type.isPrimitiveType() && type != Primitives.LIST) {
				return this.generatePrimitive(type, value);
			} else {
				return this.generateReference(type, value, map);
			}
		}
		
		/**
		 * Trims the Type text before lookup, so surrounding whitespace in the file does not affect
		 * which type is found.
		 */
		private Type generateType(Element item) {
			if(item == null || !ITEM.equals(item.getTagName())) return null;
			
			Element type = (Element)item.getElementsByTagName(TYPE).item(0);
			Text text = (Text)type.getChildNodes().item(0);
						
			String type_name = text.getTextContent().trim();
			
			Type t = primitive_map.get(type_name); 
			
			if(t == null) t = LMFContext.typeForName(type_name);
			
			return t;
		}
		
		/**
		 * Returns null unless the root element is named ISpace. Every direct child of the root is
		 * cast to Element, so the root must contain only IDITEM elements.
		 */
		public ISpace generateISpace(Element root) {
			if(root == null || !ISPACE.equals(root.getTagName())) return null;
			
			Map<String, ManagedObject> map = new HashMap<String, ManagedObject>();
			
			//Step 1: generate objects
			NodeList iditems = root.getChildNodes();
			for(int i = 0; i < iditems.getLength(); i ++) {
				Element iditem = (Element)iditems.item(i);
				String id = iditem.getAttribute(ID);
				
				Element item = (Element)iditem.getElementsByTagName(ITEM).item(0);
				
				Type t = generateType(item);
				
				// Step 1 creates a fresh instance for every ID, including lists and primitives, so
				// every Reference met in step 2 finds a target regardless of document order.
				map.put(id, LMFContext.newInstance(t.getFullName()));
			}
			
			//Step 2: generate values
			for(int i = 0; i < iditems.getLength(); i ++) {
				Element iditem = (Element)iditems.item(i);
				String id = iditem.getAttribute(ID);
				
				Element item = (Element)iditem.getElementsByTagName(ITEM).item(0);
				
				Type t = generateType(item);
				
				Element value = (Element)item.getElementsByTagName(VALUE).item(0);
				
				// For lists and objects, the instance currently in map is filled in place. For a
				// list, this may be the attribute-owned list rebound by generateObject.
				if(t == Primitives.LIST) {					
					ManagedObject obj = map.get(id);
										
					generateList(obj, value, map);
					
					map.put(id, obj);
				} else if(t.isPrimitiveType()) {
					// A primitive's placeholder from step 1 is replaced by a newly parsed
					// instance. The writer only ever references objects and lists, so no earlier
					// link points at the discarded placeholder.
					map.put(id, generatePrimitive(t, value));
				} else {
					ManagedObject obj = map.get(id);
					generateObject(obj, value, map);
					map.put(id, obj);
				}
			}
			
			// Every map entry is loaded, including primitives for which generatePrimitive returned
			// null.
			ISpace ispace = new ISpaceImpl();
			Set<String> ids = map.keySet();
			for(String id : ids) {
				ispace.loadInstance(id, map.get(id));
			}
			
			return ispace;
		}
	}
	
	XMLCoder coder = new XMLCoder();
	
	// A value of -1 matches none of READ, WRITE or APPEND, so put, get and add all do nothing
	// until one of the setters is called.
	int state = -1;
	File file;

	/**
	 * 可读状态的定义值
	 */
	public static final int READ = 0;
	/**
	 * 可写状态的定义值
	 */
	public static final int WRITE = 1;
	/**
	 * 可追加状态的定义值
	 */
	public static final int APPEND = 2;
	
	/**
	 * 创建一个基于xml文件的持久化资源对象
	 * @param file xml文件对应的文件对象
	 */
	public ISpaceXMLResource(File file) {
		this.file = file;
	}

	// Because state is a single int, at most one of the three modes is active at a time, and each
	// setter replaces the previous mode.
	@Override
	public boolean isReadable() {
		if(state == READ) return true;
		return false;
	}

	@Override
	public boolean isWritable() {
		if(state == WRITE) return true;
		return false;
	}

	@Override
	public boolean isAppendable() {
		if(state == APPEND) return true;
		return false;
	}

	@Override
	public void setReadable() {
		this.state = READ;
	}

	@Override
	public void setWritable() {
		this.state = WRITE;
	}

	@Override
	public void setAppendable() {
		this.state = APPEND;
	}

	// Works only in WRITE mode and replaces the whole file with the given space. Configuration or
	// transform failures are printed and swallowed, so the caller receives no signal that nothing
	// was written.
	@Override
	public void put(ISpace ispace) {
		if(ispace == null || !this.isWritable()) return;

		try {
			//DOM implementation
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.newDocument();
			//get ISpace root element
			Element root = coder.getRoot(ispace, doc);
			//append ISpace root element to Document
			doc.appendChild(root);

			// A Transformer created without a stylesheet copies the DOM to the stream unchanged,
			// with UTF-8 declared as the output encoding.
			TransformerFactory tfactory =TransformerFactory.newInstance();
			Transformer transformer =tfactory.newTransformer();
			//set common property values
			transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");

			//output DOM xml to the given file
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(file);
			transformer.transform(source, result);
		} catch (ParserConfigurationException e) {
				e.printStackTrace();
		} catch (TransformerConfigurationException e) {
				e.printStackTrace();
		} catch (TransformerException e) {
				e.printStackTrace();
		}
	}

	@Override
	public void add(ISpace ispace) {
		if(!this.isAppendable()) return;
		
		// get and put each check the mode, so add switches to READ, then WRITE, and finally
		// restores APPEND. Incoming IDs overwrite existing entries with the same ID. A missing or
		// empty file holds nothing yet; one that can't be read is left as it is.
		this.setReadable();
		ISpace ospace = file.length() > 0 ? this.get() : new ISpaceImpl();
		if(ospace == null) {
			this.setAppendable();
			return;
		}
		
		Set<String> ids = ispace.getAllIdentifications();
		for(String id : ids) {
			// The instances merged in are the caller's own objects, loaded by reference into the
			// space read from the file.
			ospace.loadInstance(id, ispace.getInstance(id));
		}

		// Runs on the merged space before it is written, so what is saved is the state after
		// reconstruct.
		ospace.reconstruct();
		
		this.setWritable();
		this.put(ospace);
		this.setAppendable();
	}
	
	// Works only in READ mode. Returns null when not readable or when parsing fails, and parse and
	// IO errors are printed rather than thrown.
	@Override
	public ISpace get() {
		if(!this.isReadable()) return null;

		ISpace ispace = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			//do not resolve external entities or external DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);

			// Takes the document's first child node as the root, and generateISpace then rejects
			// it unless its tag is ISpace.
			Element root = (Element)doc.getChildNodes().item(0);

			ispace = coder.generateISpace(root);				

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ispace;
	}
}
