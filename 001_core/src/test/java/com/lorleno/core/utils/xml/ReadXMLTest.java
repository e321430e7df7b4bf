/*
 * Reads XML from the classpath through ReadXML and walks the parsed nodes by child name.
 * readModXML is expected to include settings.xml, with its nested db, system, rmi, users, user and
 * ip elements. readXML("xmltest") reads a folder holding one document whose root comes after a
 * comment, and that document is also rebuilt under a new root.
 */
package com.lorleno.core.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lorleno.core.utils.xml.impl.ReadXML;

import java.util.List;

import org.junit.Test;

public class ReadXMLTest {

	@Test
	public void readsSettingsFromClasspathFolder() throws Exception {
		IXMLNode settings = null;
		// Keeps the document whose root is "settings"; if several match, the last one read wins.
		for (IXMLParse p : new ReadXML().readModXML()) {
			if ("settings".equals(p.getRootNode().getNodeName())) {
				settings = p.getRootNode();
			}
		}
		assertNotNull("XML/settings.xml not read", settings);
		assertEquals("lorleno", settings.getChilds("db").get(0).getChilds("database").get(0).getText());

		IXMLNode rmi = settings.getChilds("system").get(0).getChilds("rmi").get(0);
		assertEquals("true", rmi.getAttribute("open"));
		assertEquals("9700", rmi.getAttribute("port"));
		// A missing attribute comes back as null, not as an empty string.
		assertNull(rmi.getAttribute("ip"));

		IXMLNode user = rmi.getChilds("users").get(0).getChilds("user").get(0);
		assertEquals("secret", user.getAttribute("password"));
		List<IXMLNode> ips = user.getChilds("ip");
		assertEquals(2, ips.size());
		// getChilds keeps document order, so index 1 is the second ip element.
		assertEquals("::1", ips.get(1).getText());
	}

	@Test
	public void commentBeforeRootDoesNotHideIt() throws Exception {
		List<IXMLParse> docs = new ReadXML().readXML("xmltest");
		assertEquals(1, docs.size());
		IXMLNode root = docs.get(0).getRootNode();
		assertEquals("settings", root.getNodeName());
		assertEquals("x", root.getChilds("db").get(0).getText());
	}

	@Test
	public void createRootNodeStartsANewDocument() throws Exception {
		IXMLDocument doc = (IXMLDocument) new ReadXML().readXML("xmltest").get(0);
		assertEquals("settings", doc.getRootNode().getNodeName());
		// createRootNode replaces the root: getRootNode then returns the new element along with
		// the child added to it.
		doc.createRootNode("built").addNode("item").setText("y");
		assertEquals("built", doc.getRootNode().getNodeName());
		assertEquals("y", doc.getRootNode().getChilds("item").get(0).getText());
	}
}
