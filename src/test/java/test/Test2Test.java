/*
 * Runs Test2.main, which must write xmltext.xml in the working directory, then parses that file.
 * It checks for a root Node whose first child's text is "Hello, world" and whose last child is a
 * Node holding "Second Hello".
 */
package test;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class Test2Test {
	@Test
	public void writesNestedNodes() throws Exception {
		File file = new File("xmltext.xml");
		// Deleting the file first means that a file left by an earlier run cannot make the test
		// pass.
		file.delete();
		Test2.main(new String[0]);
		Element n1 = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getDocumentElement();
		assertEquals("Node", n1.getTagName());
		assertEquals("Hello, world", n1.getFirstChild().getTextContent());
		Element n2 = (Element) n1.getLastChild();
		assertEquals("Node", n2.getTagName());
		assertEquals("Second Hello", n2.getTextContent());
	}
}
