/*
 * Parses an XML string into a DOM and reads it in two ways: getTextByPath walks child elements
 * down from the root by slash-separated names, and parseToJson converts the whole tree recursively
 * through toValue. DocumentBuilderFactory is used with its defaults, so node names keep their
 * prefixes.
 */
package com.elnolia.uploader.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads an XML reply: texts by element path, or the whole document as JSON.
 */
public class XmlToJsonParser {
    private final Element root;

    public XmlToJsonParser(String xml) throws SAXException, IOException, ParserConfigurationException {
        root = parse(xml).getDocumentElement();
    }

    private static Document parse(String xml) throws SAXException, IOException, ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The text of the element at the path below the root, such as "username"; null when missing. */
    public String getTextByPath(String path) {
        Element element = root;
        // Each step takes the first child element with that name, so later siblings with the same
        // name are never reached. For example, "user/name" on <r><user><name>a</name></user></r>
        // gives "a".
        for (String name : path.split("/")) {
            Element found = null;
            for (Node n = element.getFirstChild(); n != null && found == null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(n.getNodeName())) {
                    found = (Element) n;
                }
            }
            if (found == null) {
                // A missing step ends the walk with null rather than an exception.
                return null;
            }
            element = found;
        }
        // getTextContent joins the text of all descendants, untrimmed, so an element with children
        // returns their texts run together.
        return element.getTextContent();
    }

    /**
     * The document as {rootName: value}. Attributes and text-only children become strings, other
     * children objects, and repeated children arrays.
     */
    public static JSONObject parseToJson(String xml, Object unused)
            throws JSONException, SAXException, IOException, ParserConfigurationException {
        Element root = parse(xml).getDocumentElement();
        return new JSONObject().put(root.getNodeName(), toValue(root));
    }

    /**
     * Returns a String for an element that has neither child elements nor attributes, and a
     * JSONObject otherwise: <a>x</a> gives "x", and <a id="1">x</a> gives
     * {"id":"1","content":"x"}.
     */
    private static Object toValue(Element element) throws JSONException {
        JSONObject object = new JSONObject();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            object.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        NodeList children = element.getChildNodes();
        boolean hasElements = false;
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                hasElements = true;
                Element child = (Element) children.item(i);
                Object value = toValue(child);
                // A second child with the same name turns the stored value into an array holding
                // both, and later ones are appended: <r><i>1</i><i>2</i></r> maps i to ["1","2"],
                // while a single child stays a plain value.
                Object existing = object.opt(child.getNodeName());
                if (existing instanceof JSONArray) {
                    ((JSONArray) existing).put(value);
                } else if (existing != null) {
                    object.put(child.getNodeName(), new JSONArray().put(existing).put(value));
                } else {
                    object.put(child.getNodeName(), value);
                }
            }
        }
        // Trimmed so that whitespace between elements doesn't count as text.
        String text = element.getTextContent().trim();
        if (!hasElements && attributes.getLength() == 0) {
            return text;
        }
        // An element with child elements drops its own text, and an element with only attributes
        // and empty text gets no content key.
        if (!hasElements && text.length() > 0) {
            object.put("content", text);
        }
        return object;
    }
}
