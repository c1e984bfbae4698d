/*
 * Tests reading of PTree files and the licence checks on writing and loading them. A helper
 * writes, field by field with DataOutputStream, the PTree of a fixed document containing a
 * namespaced element, an attribute, a comment, a processing instruction and two text nodes. That
 * PTree is fed to the reader's command-line entry, to readTree with a serializer receiver, and
 * through the PTree URI resolver, while altered input checks that the reader rejects it. Every
 * file lives in a temporary folder the JUnit rule creates per test.
 */
package com.welromex.ptree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.AugmentedSource;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 19: PTree files. Writing a PTree needs the professional licence (the writer checks it
 * itself), so the files read here are built byte by byte in the format that PTreeWriter writes.
 */
public class PTreeTest {

    /**
     * The document has no whitespace between nodes, so the reader's output can be compared with it
     * character for character.
     */
    private static final String XML =
            "<r xmlns:p=\"urn:p\"><p:a x=\"1\">hi</p:a><!--c--><?pi data?>tail</r>";

    /**
     * The rule creates a fresh folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The PTree of {@link #XML}: a document node, then the nodes in document order. */
    private static byte[] ptree(int version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is the fixed first int the reader checks, the format version (the rejection
        // test shows only 1 is read), a zero int, and then the counts.
        out.writeInt(-1091982307);
        out.writeInt(version);
        out.writeInt(0);
        out.writeInt(7);   // nodes
        out.writeInt(1);   // attributes
        out.writeInt(1);   // namespaces
        out.writeInt(6);   // text length
        out.writeInt(3);   // names: prefix code, URI code, local name
        // Each name record is a short prefix code, a short URI code and a UTF local name: r and x
        // use codes 0, 0, while a uses 1, 1 to refer to the second entries of the tables below.
        out.writeShort(0);
        out.writeShort(0);
        out.writeUTF("r");
        out.writeShort(1);
        out.writeShort(1);
        out.writeUTF("a");
        out.writeShort(0);
        out.writeShort(0);
        out.writeUTF("x");
        // The prefix table holds two entries, so code 1 is "p".
        out.writeInt(2);
        out.writeUTF("");
        out.writeUTF("p");
        // The URI table likewise makes code 1 refer to "urn:p".
        out.writeInt(2);
        out.writeUTF("");
        out.writeUTF("urn:p");
        // As the trailing comments show, each node record starts with a byte whose low bits are
        // the node kind (9 document, 1 element, 3 text, 8 comment, 7 processing instruction) and
        // whose top two bits give the depth step: 0 stays level, 1 goes one deeper, and 2 means an
        // explicit depth byte follows.
        out.writeByte(9);                  // document
        out.writeByte(1 | 1 << 6);         // <r>, one deeper, with a namespace
        out.writeByte(16);
        out.writeByte(0);
        // One namespace declaration follows, written as a prefix and a URI string, binding p to
        // urn:p as r does in the XML.
        out.writeShort(1);
        out.writeUTF("p");
        out.writeUTF("urn:p");
        out.writeByte(1 | 1 << 6);         // <p:a>, with an attribute
        out.writeByte(32);
        out.writeByte(1);
        out.writeShort(1);
        out.writeByte(8);                  // attribute x, with a value
        out.writeByte(2);
        out.writeUTF("1");
        out.writeByte(3 | 1 << 6);         // text "hi"
        out.writeUTF("hi");
        // The text "hi" sits at depth 3 (document 0, r 1, p:a 2), so the explicit depth 2 ends p:a
        // and makes the comment a child of r.
        out.writeByte(8 | 2 << 6);         // comment, depth 2 given explicitly
        out.writeByte(2);
        out.writeUTF("c");
        out.writeByte(7);                  // processing instruction, same depth
        out.writeUTF("pi");
        out.writeUTF("data");
        // No end records are written, so the reader has to close r and the document itself after
        // this last node; the event test checks that the tags balance.
        out.writeByte(3);                  // text "tail", the last node
        out.writeUTF("tail");
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Writes the bytes to a file of that name in the test's folder, replacing any earlier content.
     */
    private File file(String name, byte[] content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    @Test
    public void writerNeedsALicenceAndReaderConvertsToXml() throws Exception {
        File xml = file("in.xml", XML.getBytes(StandardCharsets.UTF_8));
        File written = new File(tmp.getRoot(), "out.ptree");
        try {
            // The writer is run with no licence, so it must throw LicenseException; the check
            // after the catch also requires that no output file is left, even an empty one.
            PTreeWriter.main(new String[]{"-strip", xml.getPath(), written.getPath()});
            fail("PTree written without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("license"));
        }
        assertFalse("an empty output file is left behind", written.exists());
        File in = file("in.ptree", ptree(1));
        File out = new File(tmp.getRoot(), "out.xml");
        PTreeReader.main(new String[]{in.getPath(), out.getPath()});
        String result = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The regex removes a leading XML declaration, if there is one, before the comparison.
        assertEquals(XML, result.replaceFirst("^<\\?xml[^>]*\\?>", ""));
        // read as events straight into a serializer: start and end tags must balance
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        StringWriter events = new StringWriter();
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        Receiver serializer = config.getSerializerFactory().getReceiver(
                new StreamResult(events), new SerializationProperties(props));
        // This overload pushes the tree as events straight into the serializer, so an unbalanced
        // start or end would show in the text.
        new PTreeReader().readTree(new DataInputStream(new ByteArrayInputStream(ptree(1))), "urn:x", config,
                serializer);
        assertEquals(XML, events.toString());
    }

    @Test
    public void readerRejectsFilesThatAreNotPTrees() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // The first input is a valid PTree with version 2, and the second is plain XML that fails
        // the opening check; both must raise PTreeException with "PTree" in the message.
        byte[] wrongVersion = ptree(2);
        byte[] notPTree = "<r/>".getBytes(StandardCharsets.UTF_8);
        for (byte[] content : new byte[][]{wrongVersion, notPTree}) {
            try {
                new PTreeReader().readTree(new DataInputStream(new ByteArrayInputStream(content)),
                        "urn:x", config);
                fail("not a version 1 PTree, but read");
            } catch (PTreeReader.PTreeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("PTree"));
            }
        }
    }

    @Test
    public void docOfAPTreeFile() throws Exception {
        File in = file("d.ptree", ptree(1));
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        config.setParameterizedURIResolver();
        // doc() on the PTree file must be refused without a licence, and the refusal can arrive as
        // either exception type.
        XQueryExpression exp = config.newStaticQueryContext().compileQuery("count(doc('" + in.toURI() + "')//*)");
        try {
            exp.run(new DynamicQueryContext(config), new StreamResult(new StringWriter()), new Properties());
            fail("PTree loaded without a licence");
        } catch (XPathException | LicenseException e) {
            assertTrue(e.toString(), e.toString().contains("PTree"));
        }
        // Behind the check: the resolver's source, loaded as the configuration loads it
        Source source = new PTreeURIResolver().resolve("d.ptree?strip-space=yes",
                tmp.getRoot().toURI().toString());
        source = ((AugmentedSource) source).getContainedSource();
        assertTrue(source instanceof PTreeSource);
        TreeInfo tree = ((PTreeSource) source).load(config);
        assertEquals(in.toURI().toString(), tree.getSystemId());
        NodeInfo root = tree.getRootNode();
        StringWriter out = new StringWriter();
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        QueryResult.serialize(root, new StreamResult(out), props);
        assertEquals(XML, out.toString());
    }
}
