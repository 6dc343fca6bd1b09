/*
 * Turns XML text into a flat map from each top-level element name to its text. WXBizMsgCrypt reads
 * the Encrypt field from this map.
 */
package com.ixtavan.umgzh.dal.util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlParseUtils {

    private static final Logger log = LoggerFactory.getLogger(XmlParseUtils.class);

    /**
     * Maps each child element of the root to its trimmed text; null when the text is not XML.
     */
    public static Map<String, String> parseXml(String xml) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement().getChildNodes();
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // Text, comment and whitespace nodes between elements are skipped. Nested elements
                // are not walked; their text is joined into the parent's value.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // A repeated element name keeps only its last value, because put replaces the
                    // earlier entry.
                    map.put(node.getNodeName(), node.getTextContent().trim());
                }
            }
            return map;
        } catch (Exception e) {
            log.error("parse xml failed: {}", e.toString());
            return null;
        }
    }
}
