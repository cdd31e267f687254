/*
 * Builds small DOM trees in memory, writes them to xmltext.xml, and parses that file back to print
 * its structure. Each writer method makes a fresh Document, appends elements and text, and hands
 * the tree to a Transformer set to UTF-8 output, which overwrites the file. The reader, test2,
 * expects the Class, Student, name, Sex and family layout that test1 writes. main runs only test4,
 * so a run leaves the nested Node tree in the file. Parser and transform errors are printed and
 * otherwise ignored.
 */
package test;

import java.io.File;
import java.io.IOException;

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

public class Test2 {
	
	public static void main(String[] args) {
		// Only this writer runs, and its output replaces whatever an earlier run left in the file.
		test4();
	}
	
	/**
	 * Writes a root Node holding a Value and a second Node, which holds its own Value, so the tree
	 * nests two levels deep.
	 */
	public static void test4(){
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element n1 = doc.createElement("Node");
			Element val1 = doc.createElement("Value");
			val1.appendChild(doc.createTextNode("Hello, world"));
			Element n2 = doc.createElement("Node");
			Element val2 = doc.createElement("Value");
			val2.appendChild(doc.createTextNode("Second Hello"));
			n1.appendChild(val1);
			n1.appendChild(n2);
			n2.appendChild(val2);
			// The root is attached last; a Document takes a single element child, so n1 is the
			// only root.
			doc.appendChild(n1);

			TransformerFactory tfactory = TransformerFactory.newInstance();
			// With no stylesheet, the transformer copies the tree as it is, and with no indent
			// property no whitespace is added between elements.
			Transformer transformer = tfactory.newTransformer();
			// The XML declaration and the bytes written are UTF-8.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			DOMSource source = new DOMSource(doc);
			// The relative path resolves against the process's working directory.
			StreamResult result = new StreamResult(new File("xmltext.xml"));
			transformer.transform(source, result);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	public static void test3(){
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element c = doc.createElement("Class");
			Text n1 = doc.createTextNode("name");
			// The node was created with "name" as its data; setData replaces it, so only the
			// second string becomes the text of Class.
			n1.setData("Jim Smith");
			c.appendChild(n1);
			doc.appendChild(c);

			TransformerFactory tfactory = TransformerFactory.newInstance();
			Transformer transformer = tfactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File("xmltext.xml"));
			transformer.transform(source, result);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
	
	public static void test1(){
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element c = doc.createElement("Class");
			c.setAttribute("CID", "1201");
			Element s1 = doc.createElement("Student");
			s1.setAttribute("ID", "120001");
			Element n1 = doc.createElement("name");
			n1.appendChild(doc.createTextNode("Jim1"));
			Element sx1 = doc.createElement("Sex");
			sx1.appendChild(doc.createTextNode("Man"));
			Element f1 = doc.createElement("family");
			// The family element carries its name as an attribute, while Address and Tel become
			// child elements.
			f1.setAttribute("name", "Smith");
			Element add = doc.createElement("Address");
			add.appendChild(doc.createTextNode("Washinton"));
			Element tel = doc.createElement("Tel");
			tel.appendChild(doc.createTextNode("010-00145452"));
			f1.appendChild(add);
			f1.appendChild(tel);
			
			s1.appendChild(n1);
			s1.appendChild(sx1);
			s1.appendChild(f1);
			c.appendChild(s1);
			// A deep clone copies the whole Student subtree, including its attributes and text, so
			// both students have the same ID and content.
			Element s2 = (Element) s1.cloneNode(true);
			c.appendChild(s2);
			doc.appendChild(c);

			TransformerFactory tfactory = TransformerFactory.newInstance();
			Transformer transformer = tfactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File("xmltext.xml"));
			transformer.transform(source, result);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
	
	public static void test2(){
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations so no external entities are resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Reads the file from the working directory and raises IOException if it is missing.
			Document doc = db.parse("xmltext.xml");
			NodeList dlist = doc.getChildNodes();
			System.out.println("NodeList: " + dlist.getLength());
			// The cast holds when the root element is the Document's first child, as in the files
			// these methods write.
			Element c = (Element) dlist.item(0);
			String cid = c.getAttribute("CID");
			System.out.println(c + "\tCID = " + cid);
			NodeList clist = c.getChildNodes();
			System.out.println("Class List: " + clist.getLength());
			for (int i = 0; i < clist.getLength(); i++) {
				// The cast to Element relies on there being no whitespace text between elements,
				// which holds for the unindented output written above.
				Element ei = (Element) clist.item(i);
				System.out.println(ei);
			}
			
			Element s1 = (Element) clist.item(0);
			// getElementsByTagName searches all descendants in document order, and item(0) takes
			// the first match.
			Element n1 = (Element) s1.getElementsByTagName("name").item(0);
			Element sx1 = (Element) s1.getElementsByTagName("Sex").item(0);
			Element f1 = (Element) s1.getElementsByTagName("family").item(0);
			
			System.out.println(n1);
			System.out.println(sx1);
			System.out.println(f1);
			
			NodeList nlist = n1.getChildNodes();
			System.out.println("name list: " + nlist.getLength());
			// The first child of name is its text node, so this prints the text that test1 stored.
			Text nval = (Text) nlist.item(0);
			System.out.println("name value: " + nval.getTextContent());
			
			NodeList sxlist = sx1.getChildNodes();
			System.out.println("sex list: " + sxlist.getLength());
			Text sxval = (Text) sxlist.item(0);
			System.out.println("sex value: " + sxval.getTextContent());
			
			System.out.println(f1.getAttribute("name"));
			NodeList flist = f1.getChildNodes();
			System.out.println("family list: " + flist.getLength());
			// For test1's output, family has two children, Address then Tel, so the list length is
			// 2 and fitem0's tag name is Address.
			Element fitem0 = (Element) flist.item(0);
			Element fitem1 = (Element) flist.item(1);
			System.out.println("1: " + fitem0);
			System.out.println("2: " + fitem1);
			System.out.println(fitem0.getTagName());
			
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
