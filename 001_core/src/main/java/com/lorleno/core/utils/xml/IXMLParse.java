/*
 * Gives the root node of a parsed XML document.
 */
package com.lorleno.core.utils.xml;

public interface IXMLParse {
    IXMLNode getRootNode();
}
