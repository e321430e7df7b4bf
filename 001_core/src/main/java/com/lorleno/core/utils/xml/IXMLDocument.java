/*
 * A parsed XML document that can also start a new tree from a named root.
 */
package com.lorleno.core.utils.xml;

public interface IXMLDocument extends IXMLParse {
    IXMLNode createRootNode(String nodeName);
}
