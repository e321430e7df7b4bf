/*
 * Wraps one DOM node together with its owning Document, so that new child elements can be created.
 * Child lists are rebuilt from the DOM on each call and contain element nodes only, so text and
 * comments are skipped. The node also iterates over its own child elements using a cursor that
 * only moves forward.
 */
package com.lorleno.core.utils.xml.impl;

import com.lorleno.core.utils.xml.IXMLNode;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM节点的包装. 子节点只算元素节点; 作为Iterator时依次返回子元素.
 */
class XMLNode implements IXMLNode {

	private final Document doc;
	private final Node node;
	/**
	 * Cursor for hasNext and next. It is never reset, so one wrapper can be iterated only once,
	 * and each new wrapper starts at 0.
	 */
	private int index;

	public XMLNode(Document doc, Node node) {
		this.doc = doc;
		this.node = node;
	}

	@Override
	public IXMLNode getParentNode() {
		Node p = node.getParentNode();
		// The root element's parent is the Document node, so the root gets null.
		return p == null || p.getNodeType() != Node.ELEMENT_NODE ? null : new XMLNode(doc, p);
	}

	@Override
	public List<IXMLNode> getChilds() {
		return getChilds(null);
	}

	/**
	 * 名为nodeName的子元素, nodeName为null时为全部子元素; 没有时为空列表
	 */
	@Override
	public List<IXMLNode> getChilds(String nodeName) {
		List<IXMLNode> list = new ArrayList<IXMLNode>();
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// Element nodes only; with nodeName "item", text between the items is skipped.
			if (n.getNodeType() == Node.ELEMENT_NODE && (nodeName == null || nodeName.equals(n.getNodeName())))
				list.add(new XMLNode(doc, n));
		}
		return list;
	}

	@Override
	public String getText() {
		// Includes the text of all descendants joined together, not just direct text.
		return node.getTextContent();
	}

	/**
	 * 没有该属性时返回null
	 */
	@Override
	public String getAttribute(String name) {
		// DOM's getAttribute returns "" for a missing attribute, so hasAttribute is what tells
		// missing apart from empty.
		if (node instanceof Element && ((Element) node).hasAttribute(name))
			return ((Element) node).getAttribute(name);
		return null;
	}

	@Override
	public String getNodeName() {
		return node.getNodeName();
	}

	@Override
	public String getXml() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Serializes this node and its subtree without an XML declaration.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(sw));
			return sw.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public IXMLNode addNode(String nodeName) {
		// Created by the owning Document so the element can be appended here; it goes after the
		// existing children.
		Element e = doc.createElement(nodeName);
		node.appendChild(e);
		return new XMLNode(doc, e);
	}

	/**
	 * The node must be an Element, or the cast fails; this node is returned so calls can be
	 * chained.
	 */
	@Override
	public IXMLNode addAttribute(String name, String value) {
		((Element) node).setAttribute(name, value);
		return this;
	}

	@Override
	public void setText(String value) {
		// Replaces all children, child elements included, with one text node.
		node.setTextContent(value);
	}

	@Override
	public boolean hasNext() {
		// Rescans the children each time, so elements added during iteration are seen.
		return index < getChilds().size();
	}

	@Override
	public IXMLNode next() {
		List<IXMLNode> childs = getChilds();
		if (index >= childs.size())
			throw new NoSuchElementException();
		// Advances the cursor only after reading, so a second call moves on to the next child.
		return childs.get(index++);
	}
}
