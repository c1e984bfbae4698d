/*
 * Checks DOM wrapping without a licence, and compares a tree that Erector builds over a DOM
 * document with the tree the configuration parses from the same XML. XML places a processing
 * instruction and a comment before the root. It mixes default and prefixed namespaces, a prefixed
 * attribute, CDATA, comments, a processing instruction and a nested namespace declaration, so
 * every node kind appears. describeAll visits every node and attribute. Through describeAxes and
 * describe it writes each node's kind, string value and the nodes on all thirteen axes. Equal
 * descriptions therefore mean the two trees agree on every visited node and axis.
 */
package com.welromex.ee.domino;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.EnterpriseXPathFactory;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import static org.junit.Assert.*;

/**
 * The Domino tree: a DOM document wrapped by the tree that Erector builds over it.
 */
public class DominoTreeTest {

    private static final String XML = "<?xml-stylesheet href='s.css'?><!--top-->"
            + "<r xmlns='urn:d' xmlns:p='urn:p' a='1'><p:x b='2' p:c='3'>t1<![CDATA[x]]><y/>t2<!--c--><?pi data?></p:x>"
            + "<z><w xmlns:q='urn:q'>deep</w></z>tail</r>";

    private static Document dom() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes the DOM nodes carry namespace URIs and local names, so
        // prefixed names such as p:x resolve to urn:p.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(XML)));
    }

    @Test
    public void domWithoutLicenceUsesHostWrapper() throws Exception {
        Document doc = dom();
        Object n = new EnterpriseXPathFactory().newXPath().evaluate("count(//*) + count(//@*)", doc, XPathConstants.NUMBER);
        // The elements r, p:x, y, z and w make 5, and the attributes a, b and p:c make 3, so the
        // total is 8. Namespace declarations do not count as attributes.
        assertEquals(8.0, n);
        // a document fragment as the context node is wrapped as the root of its own tree (regression)
        org.w3c.dom.DocumentFragment frag = doc.createDocumentFragment();
        frag.appendChild(doc.createElement("e"));
        frag.appendChild(doc.createTextNode("t"));
        // The fragment holds an element and a text node, so count(node()) is 2. The fragment's
        // string value is the text t, giving "2 t".
        assertEquals("2 t", new EnterpriseXPathFactory().newXPath().evaluate("count(node()) || ' ' || .", frag));
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // Without a licence, wrap returns some other node type, and makeTree refuses with an
        // XPathException whose message mentions the licence.
        assertFalse(DominoTreeModel.getInstance().wrap(doc, config) instanceof DominoNode);
        try {
            DominoTree.makeTree(doc, config, null);
            fail("Domino tree built without a licence");
        } catch (net.sf.saxon.trans.XPathException e) {
            assertTrue(e.getMessage().contains("license"));
        }
    }

    @Test
    public void erectedTreeNavigatesLikeParsedTree() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // Erector is given the DOM and the system id urn:doc. erect builds the tree, and
        // getRootNode gives its document node, which is then compared with the tree parsed from
        // the same text.
        NodeInfo domino = new Erector(dom(), "urn:doc", config).erect().getRootNode();
        NodeInfo tiny = config.buildDocumentTree(new StreamSource(new StringReader(XML))).getRootNode();
        assertEquals(describeAll(tiny), describeAll(domino));
        // text before, inside and after an entity reference kept in the DOM is one text node
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // With entity expansion off, the DOM keeps an entity reference node between the text
        // pieces a and b instead of replacing it with its text.
        f.setExpandEntityReferences(false);
        Document kept = f.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<!DOCTYPE r [<!ENTITY e 'X'>]><r>a&e;b</r>")));
        AxisIterator texts = new Erector(kept, "urn:kept", config).erect().getRootNode()
                .iterateAxis(AxisInfo.DESCENDANT, NodeKindTest.TEXT);
        // getTextContent gives aXb, the expected value of the first text node. A null from the
        // second next shows there is no other text node.
        assertEquals(kept.getDocumentElement().getTextContent(), texts.next().getStringValue());
        assertNull(texts.next());
    }

    /**
     * Describe every node of a tree (attributes and namespaces included) and, for each, the
     * nodes on each of the thirteen axes
     */
    private static String describeAll(NodeInfo root) {
        StringBuilder sb = new StringBuilder();
        AxisIterator all = root.iterateAxis(AxisInfo.DESCENDANT_OR_SELF, AnyNodeTest.getInstance());
        // Attributes are not on the descendant axis, so each node's attributes are taken from its
        // attribute axis and described too. Namespace nodes appear only in the axis listings.
        for (NodeInfo node; (node = all.next()) != null; ) {
            describeAxes(node, sb);
            AxisIterator atts = node.iterateAxis(AxisInfo.ATTRIBUTE, AnyNodeTest.getInstance());
            for (NodeInfo att; (att = atts.next()) != null; ) {
                describeAxes(att, sb);
            }
        }
        return sb.toString();
    }

    private static void describeAxes(NodeInfo node, StringBuilder sb) {
        // Each entry starts with the node's own description and the kind of its root, then lists
        // the nodes on every axis.
        sb.append("\n").append(describe(node)).append(" root=").append(node.getRoot().getNodeKind());
        // Axis numbers 0 to 12 index AxisInfo.axisName, so the thirteen axes are listed in numeric
        // order.
        for (byte axis = 0; axis < 13; axis++) {
            sb.append("\n  ").append(AxisInfo.axisName[axis]).append(':');
            AxisIterator it = node.iterateAxis(axis, AnyNodeTest.getInstance());
            for (NodeInfo n; (n = it.next()) != null; ) {
                sb.append(' ').append(describe(n));
            }
        }
    }

    private static String describe(NodeInfo n) {
        String s = Type.displayTypeName(n) + "[" + n.getStringValue() + "]";
        // Namespace nodes also carry their prefix from getLocalPart, because their string value is
        // only the namespace URI.
        return n.getNodeKind() == Type.NAMESPACE ? s + "@" + n.getLocalPart() : s;
    }
}
