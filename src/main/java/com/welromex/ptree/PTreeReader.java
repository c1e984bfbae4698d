/*
 * Rebuilds an XML document from the PTree binary format by replaying it as Saxon Receiver events,
 * either into a fresh TinyTree or into a caller-supplied Receiver. The stream starts with a header
 * of counts, then a name table that handleNames turns into the two instance maps, then one record
 * per node in document order. Node records carry only depth, so the main loop derives end events
 * from depth changes. Each name or type code is resolved through allocate or allocateNodeName
 * against the maps filled earlier in the same read, and long strings are reassembled from segments
 * by readString.
 */
package com.welromex.ptree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.CompressedWhitespace;
import net.sf.saxon.tree.tiny.Statistics;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * A utility to load XML documents from PTree representation to a Saxon tree model.
 */
public class PTreeReader {

    /**
     * Maps each name index in the file to the fingerprint allocated for it in the configuration's
     * name pool; filled by handleNames and read for element, attribute and type codes.
     */
    private IntToIntMap names = new IntToIntHashMap(500);
    /**
     * Holds the prefix for each name index whose prefix is non-empty, and a missing entry means
     * the empty prefix. Both maps live on the instance, so entries from one read stay until a
     * later read overwrites the same indices.
     */
    private IntHashMap<String> prefixMap = new IntHashMap<String>(500);

    /**
     * Every event is reported with an unknown location, since no source positions are read from
     * the stream.
     */
    private final static Location loc = ExplicitLocation.UNKNOWN_LOCATION;


    /**
     * Read a PTree representation from a DataInputStream and load to a Saxon TinyTree
     *
     * @param in       the data input stream
     * @param systemId the base URI of the document
     * @param config   the Saxon configuration
     * @return the constructed TreeInfo object
     * @throws IOException    if an error is encountered reading the file
     * @throws XPathException if an error is encountered constructing the tree
     */

    public TreeInfo readTree(DataInputStream in, String systemId, Configuration config)
            throws IOException, XPathException {
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        // These statistics are replaced by the node counts from the file header once the overload
        // below sees that its Receiver is a TinyBuilder.
        builder.setStatistics(config.getTreeStatistics().SOURCE_DOCUMENT_STATISTICS);
        builder.setSystemId(systemId);
        readTree(in, systemId, config, builder);
        final TinyDocumentImpl doc = (TinyDocumentImpl) builder.getCurrentRoot();
        return doc.getTreeInfo();
    }

    /**
     * Read a PTree representation from a DataInputStream and load to a Receiver
     *
     * @param in       the data input stream
     * @param systemId the base URI of the document
     * @param config   the Saxon configuration
     * @param out      the Receiver to which events should be sent, describing the loaded
     *                 document
     * @throws IOException    if an error is encountered reading the file
     * @throws XPathException if an error is encountered handling events on the tree
     */

    public void readTree(DataInputStream in, String systemId,Configuration config, Receiver out)
            throws IOException, XPathException {

        final NamePool pool = config.getNamePool();

        // The file must start with the fixed PTree signature; anything else is rejected before any
        // event is sent.
        int signature = in.readInt();
        if (signature != -1091982307) {
            throw new PTreeException("Input file is not a Saxon PTree");
        }

        int version = in.readInt();
        // Only versions 0 and 1 are accepted, and both are read the same way below.
        if (version < 0 || version > 1) {
            throw new PTreeException("Input PTree is an unsupported version (" + version + ")");
        }

        // This header field is read only to advance the stream; its value is not used.
        in.readInt();
        int numberOfNodes = in.readInt();
        int numberOfAttributes = in.readInt();
        int numberOfNamespaces = in.readInt();
        int textLength = in.readInt();

        // When the target is a TinyBuilder, the counts from the header replace any statistics it
        // already had, so it is prepared for this document's size.
        if (out instanceof TinyBuilder) {
            Statistics stats = new Statistics(numberOfNodes, numberOfAttributes, numberOfNamespaces, textLength);
            ((TinyBuilder) out).setStatistics(stats);
        }
        out.open();

        // The name table must be read before any node, because every element, attribute and type
        // code is resolved through the maps it fills.
        handleNames(in, pool);

        int currentDepth = 0;
        boolean previousElement = false;
        for (int i = 0; i < numberOfNodes; i++) {
            int header = in.readUnsignedByte();
            // The top two bits of the header give the depth: 0 keeps the current depth, 1 goes one
            // level down, and 2 and 3 read an explicit depth as a following byte or int. For
            // example, a header of 0x83 gives depth code 2, so the depth is the next byte, and
            // node kind 3 from the low six bits.
            int depthCode = (header >> 6) & 3;
            int depth = 0;
            if (depthCode == 0) {
                depth = currentDepth;
            } else if (depthCode == 1) {
                depth = currentDepth + 1;
            } else if (depthCode == 2) {
                depth = in.readUnsignedByte();
            } else if (depthCode == 3) {
                depth = in.readInt();
            }

            int nodeKind = header & 63;

            // A node no deeper than the current depth ends elements: first the previous element if
            // it was left open without children, then one more per level climbed. For example, an
            // open leaf element at depth 3 followed by a node at depth 2 gives 1 + (3 - 2) = 2
            // endElement calls, closing the leaf and its depth-2 parent.
            if (depth < currentDepth + 1) {
                if (previousElement) {
                    out.endElement();
                }
                for (int d = 0; d < currentDepth - depth; d++) {
                    out.endElement();
                }
            }
            currentDepth = depth;
            // Cleared here and set again only when an element is left open to receive children.
            previousElement = false;

            switch (nodeKind) {
                case Type.DOCUMENT: {
                    out.startDocument(0);
                    break;
                }
                case Type.ELEMENT: {
                    // The option byte packs the element's layout: bits 7-6 give the name code size
                    // less one (1 to 4 bytes), bit 5 flags attributes, bit 4 flags namespaces, and
                    // bits 3-2 give the type code size, where 0 means no type code follows.
                    int opt = in.readUnsignedByte();
                    int nameCodeSize = ((opt >> 6) & 3) + 1;
                    boolean hasAttributes = ((opt >> 5) & 1) != 0;
                    boolean hasNamespaces = ((opt >> 4) & 1) != 0;
                    int typeCodeSize = (opt >> 2) & 3;
                    int nc = readVariableInt(in, nameCodeSize);
                    int tc = -1;
                    if (typeCodeSize > 0) {
                        tc = readVariableInt(in, typeCodeSize);
                    }
                    SchemaType newType = null;
                    boolean nilled = false;
                    // With no type code the element is untyped; otherwise the code is resolved
                    // through the name table to a type name, and a name the configuration does not
                    // know falls back to AnyType. Bit 0x20000000 of the raw type code sets nilled,
                    // which passes 16 as the properties.
                    int newtc = allocate(tc);
                    if (newtc == -1) {
                        newType = Untyped.getInstance();
                    } else {
                        newtc = newtc & NamePool.FP_MASK;
                        StructuredQName newName = config.getNamePool().getStructuredQName(newtc);
                        newType = config.getSchemaType(newName);
                        nilled = (tc & 0x20000000) != 0;
                    }
                    if (newType == null) {
                        newType = AnyType.getInstance();
                    }
                    out.startElement(allocateNodeName(nc, config), newType, loc, nilled ? 16 : 0);
                    if (hasNamespaces) {
                        // Namespace and attribute counts are unsigned shorts, so an element
                        // carries at most 65535 of each; namespaces are sent before attributes,
                        // right after startElement.
                        int nrOfNamespaces = in.readUnsignedShort();
                        for (int n = 0; n < nrOfNamespaces; n++) {
                            String prefix = in.readUTF();
                            String uri = in.readUTF();
                            out.namespace(new NamespaceBinding(prefix, uri), 0);
                        }
                    }
                    if (hasAttributes) {
                        int nrOfAttributes = in.readUnsignedShort();
                        for (int attrIndex = 0; attrIndex < nrOfAttributes; attrIndex++) {
                            readAttribute(in, out, config);
                        }
                    }
                    if (nodeKind == Type.TEXTUAL_ELEMENT) {
                        CharSequence value = readString(in, "");
                        out.characters(value, loc, ReceiverOptions.WHOLE_TEXT_NODE);
                    } else {
                        // The element stays open so that following deeper records become its
                        // children; it is closed later by the depth logic or after the loop.
                        previousElement = true;
                    }
                    break;
                }
                case Type.TEXT: {
                    CharSequence value = readString(in, "");
                    out.characters(value, loc, ReceiverOptions.WHOLE_TEXT_NODE);
                    break;
                }
                case Type.WHITESPACE_TEXT: {
                    // The whitespace is stored as count bytes, most significant first, then
                    // shifted so they fill the high end of a 64-bit value. For example, count 2
                    // with bytes 0x12 0x34 builds 0x1234, which is shifted left by 48 to
                    // 0x1234000000000000; with count 0 Java takes the shift of 64 modulo 64,
                    // leaving 0.
                    byte count = in.readByte();
                    long lval = 0;
                    for (int wb = 0; wb < count; wb++) {
                        byte bval = in.readByte();
                        lval = (lval << 8) | (((long) bval) & 0xffL);
                    }
                    lval <<= (8 * (8 - count));
                    CompressedWhitespace cws = new CompressedWhitespace(lval);
                    out.characters(cws, loc, ReceiverOptions.WHOLE_TEXT_NODE);
                    break;
                }
                case Type.PROCESSING_INSTRUCTION: {
                    String piname = in.readUTF();
                    // Processing-instruction data and comments use "?>" and "--" as the
                    // long-string marker, strings XML does not allow inside those node kinds,
                    // while text uses the empty string.
                    CharSequence pidata = readString(in, "?>");
                    out.processingInstruction(piname, pidata, loc, 0);
                    break;
                }
                case Type.COMMENT: {
                    CharSequence comment = readString(in, "--");
                    out.comment(comment, loc, 0);
                    break;
                }
                case 17: {
                    // element with a single text child
                    int opt = in.readUnsignedByte();
                    int nameCodeSize = ((opt >> 6) & 3) + 1;
                    boolean hasAttributes = ((opt >> 5) & 1) != 0;
                    boolean hasNamespaces = ((opt >> 4) & 1) != 0;
                    int typeCodeSize = (opt >> 2) & 3;
                    int nc = readVariableInt(in, nameCodeSize);
                    int tc = -1;
                    if (typeCodeSize > 0) {
                        tc = readVariableInt(in, typeCodeSize);
                    }
                    SchemaType newType = null;
                    boolean nilled = false;
                    int newtc = allocate(tc);
                    if (newtc == -1) {
                        newType = Untyped.getInstance();
                    } else {
                        newtc = newtc & NamePool.FP_MASK;
                        StructuredQName newName = config.getNamePool().getStructuredQName(newtc);
                        newType = config.getSchemaType(newName);
                        nilled = (tc & 0x20000000) != 0;
                    }
                    if (newType == null) {
                        newType = AnyType.getInstance();
                    }
                    out.startElement(allocateNodeName(nc, config), newType, loc, nilled ? 16 : 0);
                    CharSequence value = readString(in, "");
                    out.characters(value, loc, ReceiverOptions.WHOLE_TEXT_NODE);
                    out.endElement();
                    break;
                }
                // Records of these kinds consume only their header and send no event, though their
                // depth still closes elements as above.
                case 11:
                case 12: {
                    break;
                }
                default: {
                    // Any other kind stops the read with a PTreeException, after whatever events
                    // were already sent.
                    throw new PTreeException("Unknown node kind " + nodeKind + " in PTree");
                }

            }
        }

        // After the last record, a leaf element left open is closed, then every open element down
        // to depth 1. For example, a last leaf element at depth 3 gives one endElement for it and
        // two from the loop, for depths 2 and 1; the document node at depth 0 is closed by
        // endDocument.
        if (previousElement) {
            out.endElement();
        }
        for (int i = 1; i < currentDepth; i++) {
            out.endElement();
        }

        out.endDocument();
        out.close();

    }

    private void readAttribute(DataInputStream in, Receiver builder, Configuration config) throws IOException, XPathException {

        // The attribute option byte: bits 7-6 give the name code size less one, bits 5-4 the type
        // code size (0 for none), bit 3 whether a value follows, bit 1 an IDREF flag and bit 0 an
        // ID flag.
        int opt = in.readUnsignedByte();
        boolean isId = (opt & 1) != 0;
        boolean isIdref = (opt & 2) != 0;
        int nameCodeSize = ((opt >> 6) & 3) + 1;
        int typeCodeSize = ((opt >> 4) & 3);
        int nameCode = readVariableInt(in, nameCodeSize);
        int typeCode = -1;
        if (typeCodeSize > 0) {
            typeCode = readVariableInt(in, typeCodeSize) & NamePool.FP_MASK;
        }

        boolean valueExists = ((opt >> 3) & 1) != 0;
        // An attribute written without a value gets the empty string.
        CharSequence value = "";
        if (valueExists) {
            value = readString(in, "");
        }

        // The type resolves through the name table like an element type; without one the fixed
        // code below is used, and a name the configuration does not know as a type falls back to
        // UNTYPED_ATOMIC.
        int newtc = allocate(typeCode);
        if (newtc == -1) {
            newtc = 631; // code for xs:untypedAtomic
        }
        StructuredQName newName = config.getNamePool().getStructuredQName(newtc);
        SimpleType newType = (SimpleType) config.getSchemaType(newName);
        if (newType == null) {
            newType = BuiltInAtomicType.UNTYPED_ATOMIC;
        }

        int builderOptions = 0;
        if (isId) {
            builderOptions |= 0x800;
        }
        if (isIdref) {
            builderOptions |= 0x1000;
        }

        builder.attribute(allocateNodeName(nameCode, config), newType, value, loc, builderOptions);
    }

    /**
     * Read the name part of the file: that is, the namepool, the mapping of name codes
     * to fingerprints, the list of prefixes, and the list of namespace codes
     *
     * @param in   the data input stream
     * @param pool the local namepool
     * @throws IOException if an error occurs
     */

    private void handleNames(DataInputStream in, NamePool pool) throws IOException {
        // Name triples refer to prefixes and URIs that appear later in the stream, so they are
        // buffered until both lists are read.
        int numberOfNames = in.readInt();
            final List<Object[]> tempMap = new ArrayList<Object[]>(numberOfNames);
            for (int i = 0; i < numberOfNames; i++) {
                int prefixCode = in.readUnsignedShort();
                int uriCode = in.readUnsignedShort();
                String localName = in.readUTF();
                Object[] triple = new Object[3];
                triple[0] = prefixCode;
                triple[1] = uriCode;
                triple[2] = localName;
                tempMap.add(triple);
            }
        int numberOfPrefixes = in.readInt();
            List<String> prefixes = new ArrayList<String>(numberOfPrefixes);
            for (int p = 0; p < numberOfPrefixes; p++) {
                prefixes.add(in.readUTF());
            }
        prefixes.add(""); // ensure that there is a prefix for NameCode.NO_PREFIX
        int numberOfURIs = in.readInt();
            List<String> uris = new ArrayList<String>(numberOfURIs);
            for (int u = 0; u < numberOfURIs; u++) {
                uris.add(in.readUTF());
            }
        uris.add("");  // ensure that there is a URI for NameCode.NO_NAMESPACE

        // Each name index becomes a fingerprint built from URI and local name; the prefix is kept
        // separately in prefixMap because the fingerprint does not include it.
        for (int i = 0; i < numberOfNames; i++) {
            Object[] triple = tempMap.get(i);
            String prefix = prefixes.get((Integer) triple[0]);
            String uri = uris.get((Integer) triple[1]);
            String local = (String) triple[2];
            int nameCode = pool.allocateFingerprint(uri, local);
            names.put(i, nameCode);

            // only non-empty prefixes are recorded
            if (!prefix.isEmpty()) {
                prefixMap.put(i, prefix);
            }
        }
    }

    /**
     * Map the name code of a node to its name fingerprint
     *
     * @param oldName name code in the PTree file
     * @return the corresponding name fingerprint in the local name pool
     */

    private int allocate(int oldName) {
        // -1 marks an absent code and passes through unchanged, so callers can test for it after
        // mapping.
        if (oldName == -1) {
            return -1;
        }
        return names.get(oldName);
    }

    /**
     * Create a NodeName object given a name code from the file
     *
     * @param code   a name code as written in the file
     * @param config the Saxon Configuration
     * @return a CodedName object allocated from the Configuration's name pool
     */

    private NodeName allocateNodeName(int code, Configuration config) {
        if (code == -1) {
            return null;
        }
        // Combines the fingerprint with the stored prefix, using the empty prefix where none was
        // recorded.
        int fingerprint = names.get(code);
        String prefix = prefixMap.get(code);
        if (prefix == null) {
            prefix = "";
        }
        return new CodedName(fingerprint, prefix, config.getNamePool());
    }

    /**
     * Read an integer that might have any value in the range 0 to 2^32
     *
     * @param in    the data input stream
     * @param bytes the number of bytes to read
     * @return the int
     * @throws IOException if a reading error occurs
     */

    private int readVariableInt(DataInputStream in, int bytes) throws IOException {
        // Reads big-endian: for 3 bytes 0x01 0x02 0x03 the result is 0x010000 | 0x0203 = 0x010203.
        // Any size other than 1 to 4 yields -1, the same marker used for an absent code.
        if (bytes == 4) {
            return in.readInt();
        }
        if (bytes == 3) {
            return (in.readUnsignedByte() << 16) | in.readUnsignedShort();
        }
        if (bytes == 2) {
            return in.readUnsignedShort();
        }
        if (bytes == 1) {
            return in.readUnsignedByte();
        }
        return -1;
    }

    /**
     * Exception class used for all exceptions reported
     */

    public static class PTreeException extends XPathException {
        public PTreeException(String s) {
            super(s);
        }
    }

    private CharSequence readString(DataInputStream in, String signal) throws IOException {
        // readUTF holds at most 65535 encoded bytes, so longer values are written as the marker
        // followed by segments; a value equal to the marker is therefore never returned as itself.
        CharSequence value = in.readUTF();
        if (value.equals(signal)) {
            value = readLongString(in, signal);
        }
        return value;
    }

    private FastStringBuffer readLongString(DataInputStream in, String signal) throws IOException {
        // A segment count comes first, then that many UTF segments, which are concatenated; a
        // count of 0 yields an empty buffer and a negative count is rejected.
        int globs = in.readInt();
        if (globs < 0) {
            throw new IOException("Invalid long string segment count " + globs + " in PTree");
        }
        FastStringBuffer sb = new FastStringBuffer(1024);
        for (int i = 0; i < globs; i++) {
            sb.append(in.readUTF());
        }
        return sb;
    }


    /**
     * Main program that can be used to read an XML document from PTree form: useful for timing exercises
     */

    public static void main(String[] args) throws Exception {
        // Arguments are an optional -t, then an optional -3 that repeats the load three times,
        // then the input and output files; when both flags are given, -t must come first.
        if (args.length < 2) {
            System.err.println("Format: java com.welromex.ptree.PTreeReader [-t] source.ptree out.xml");
            System.exit(2);
        }
        boolean timing = false;
        TreeInfo doc = null;
        int argIndex = 0;
        if (args[argIndex].equals("-t")) {
            argIndex++;
            timing = true;
        }
        int times = 1;
        if (args[argIndex].equals("-3")) {
            argIndex++;
            times = 3;
        }
        // Checked again because each flag given consumes one argument.
        if (args.length < argIndex + 2) {
            System.err.println("Format: java com.welromex.ptree.PTreeReader [-t] source.ptree out.xml");
            System.exit(2);
        }

        Configuration config = new Configuration();
        File infile = new File(args[argIndex++]);
        long startTime = 0;
        // Each repetition loads the file afresh with a new reader, and only the last tree is kept
        // for serializing.
        for (int tt = 0; tt < times; tt++) {
            startTime = System.currentTimeMillis();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(infile)))) {
                doc = new PTreeReader().readTree(in, infile.toURI().toString(), config);
            }
            if (timing) {
                long endTime = System.currentTimeMillis();
                System.err.println("Tree loaded in " + (endTime - startTime) + "ms");
                // Resetting the start time makes the serialization figure below count from the end
                // of the last load.
                startTime = endTime;
            }
        }
        File outfile = new File(args[argIndex]);
        SerializerFactory sf = config.getSerializerFactory();
        Receiver out = sf.getReceiver(new StreamResult(outfile));
        // copy with all namespaces and type annotations
        doc.getRootNode().copy(out, 6, loc);
        out.close();

        if (timing) {
            long endTime = System.currentTimeMillis();
            System.err.println("Tree serialized in " + (endTime - startTime) + "ms");
            startTime = endTime;
        }

    }

}
