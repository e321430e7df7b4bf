/*
 * Wraps a DOM Document for reading or building XML. Each constructor makes a DocumentBuilder
 * through newBuilder, which turns off external entities and external DTD loading, then parses a
 * URI string, stream, file or SAX input source. A parse failure is only logged, so doc stays null
 * and a later getRootNode throws NullPointerException. createRootNode instead swaps in a new empty
 * document from the kept builder.
 */
package com.lorleno.core.utils.xml.impl;

import com.lorleno.core.utils.plain.Log;
import com.lorleno.core.utils.xml.IXMLDocument;
import com.lorleno.core.utils.xml.IXMLNode;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class XMLParse implements IXMLDocument {

    /**
     * Kept after parsing so that createRootNode can start a new document.
     */
    private final DocumentBuilder builder;

    private Document doc;

    public XMLParse(String url) throws ParserConfigurationException, FactoryConfigurationError {
        builder = newBuilder();
        try {
            this.doc = builder.parse(url);
        } catch (Exception e) {
            // A null argument makes parse throw IllegalArgumentException, which is caught here as
            // well, so parse errors never leave the constructor.
            Log.getLog(this.getClass()).e(e);
        }
    }

    public XMLParse(InputStream inputStream) throws ParserConfigurationException, FactoryConfigurationError {
        builder = newBuilder();
        try {
            this.doc = builder.parse(inputStream);
        } catch (Exception e) {
            Log.getLog(this.getClass()).e(e);
        }
    }

    public XMLParse(File file) throws ParserConfigurationException, FactoryConfigurationError {
        builder = newBuilder();
        try {
            this.doc = builder.parse(file);
        } catch (Exception e) {
            Log.getLog(this.getClass()).e(e);
        }
    }

    public XMLParse(org.xml.sax.InputSource inputSource) throws ParserConfigurationException, FactoryConfigurationError {
        builder = newBuilder();
        try {
            this.doc = builder.parse(inputSource);
        } catch (Exception e) {
            Log.getLog(this.getClass()).e(e);
        }
    }

    // builder that does not resolve external entities; unsupported features are skipped
    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is set on its own, so one the parser lacks does not stop the others from
        // being turned off.
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
        }
        return factory.newDocumentBuilder();
    }

    @Override
    public IXMLNode getRootNode() {
        // Each call wraps the current root in a new XMLNode.
        Node root = doc.getDocumentElement();
        return new XMLNode(doc, root);
    }

    @Override
    public IXMLNode createRootNode(String nodeName) {
        // A new document replaces the parsed one (or null), so this root is its only element.
        doc = builder.newDocument();
        Element root = doc.createElement(nodeName);
        // Appending the element makes it the document element that getRootNode later returns.
        doc.appendChild(root);
        return new XMLNode(doc, root);

    }


}
