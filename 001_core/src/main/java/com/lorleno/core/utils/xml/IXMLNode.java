/*
 * Node of an XML tree: reads its name, text, attributes, parent and children, adds child nodes,
 * attributes and text, and iterates over nodes as an Iterator.
 */
package com.lorleno.core.utils.xml;

import java.util.Iterator;
import java.util.List;

public interface IXMLNode extends Iterator<IXMLNode> {
    IXMLNode getParentNode();

    List<IXMLNode> getChilds();

    List<IXMLNode> getChilds(String nodeName);
    String getText();

    String getAttribute(String name);

    String getNodeName();
    String getXml();

    IXMLNode addNode(String nodeName);

    IXMLNode addAttribute(String name,String value);

    void setText(String value);
}
