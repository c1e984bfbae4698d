package com.welromex.ptree;

import com.welromex.config.ProfessionalConfiguration;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AllElementsSpaceStrippingRule;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.PrefixPool;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.tree.tiny.TinyTextImpl;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.tree.tiny.WhitespaceTextImpl;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

import org.xml.sax.SAXParseException;

/**
 * <p>This class defines a serialization format for TinyTree instances, so that the tree can be reconstructed
 * without parsing XML.</p>
 */

public class PTreeWriter {

    private Configuration config;
    private NamePool pool;
    private List<String[]> names;
    private IntToIntMap nameCodeMap;

    private int version = 1;

    public PTreeWriter(ProfessionalConfiguration config) {
        this.config = config;
        config.checkLicensedFeature(8, "PTree writer", -1);
        names = new ArrayList<String[]>(500);
        nameCodeMap = new IntToIntHashMap(500);
        nameCodeMap.setDefaultValue(-1);
    }

    public void setPTreeVersion(int version) {
        if (version != 1) {
            throw new IllegalArgumentException("version must be 1");
        }
        this.version = version;
    }

    /**
     * Serialize a tree to a stream of bytes such that it can be reconstituted efficiently.
     * @param tree        The TinyTree that is being written. If it contains grafted subtrees, it is first copied
     *                    to a new tree.
     * @param out         the DataOutputStream to be written to.
     * @throws IOException if problems occur writing to the stream.
     */
    public void writeTree(TinyTree tree, DataOutputStream out) throws IOException, XPathException {
        // A tree with grafted subtrees is first copied into a fresh TinyTree, and that copy is
        // what gets written.
        if (tree.containsGraftedSubtrees()) {
            TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
            tree.getRootNode().copy(builder, 2, ExplicitLocation.UNKNOWN_LOCATION);
            writeTree(builder.getTree(), out);
            return;
        }

        int numberOfNodes = tree.getNumberOfNodes();

        // Node arrays with the same index are the variables that describe a single node

        int[] nameCodes = tree.getNameCodeArray();
        byte[] nodeKind = tree.getNodeKindArray();
        short[] depth = tree.getNodeDepthArray();
        SchemaType[] typeArray = tree.getTypeArray();
        int[] typeCodes = null;
        if (typeArray != null) {
            typeCodes = new int[typeArray.length];
            for (int i=0; i<typeArray.length; i++) {
                int typeCode = typeArray[i].getFingerprint();
                if (tree.isNilled(i)) {
                    // The nilled flag is held in one high bit here, but it is masked off when the
                    // type code is written: a type code of at most three bytes cannot carry it.
                    typeCode |= 0x20000000;
                }
                typeCodes[i] = typeCode;
            }
        }

        int[] alpha = tree.getAlphaArray();
        int[] beta = tree.getBetaArray();

        CharSequence text = tree.getCharacterBuffer();
        CharSequence comments = tree.getCommentBuffer();

        int numberOfAttributes = tree.getNumberOfAttributes();
        int[] attributeNameCodes = tree.getAttributeNameCodeArray();
        int[] attributeParentPointers = tree.getAttributeParentArray();
        SimpleType[] attributeTypes = tree.getAttributeTypeArray();
        int[] attributeTypeCodes = null;
        if (attributeTypes != null) {
            attributeTypeCodes = new int[attributeTypes.length];
            for (int i=0; i<attributeTypes.length; i++) {
                int typeCode = attributeTypes[i].getFingerprint();
                if (tree.isIdrefAttribute(i)) {
                    // The IDREF state is folded into the same high bit of the attribute's type
                    // code.
                    typeCode |= 0x20000000;
                }
                attributeTypeCodes[i] = typeCode;
            }
        }
        CharSequence[] attributeValues = tree.getAttributeValueArray();


        int numberOfNamespaces = tree.getNumberOfNamespaces();
        NamespaceBinding[] namespaceCodes = tree.getNamespaceBindings();
        int[] namespaceParents = tree.getNamespaceParentArray();

        pool = tree.getNamePool();

        // Write out the tree

        out.writeInt(-1091982307);
        // The header gives the format version, a reserved zero, then the node, attribute and
        // namespace counts and the text buffer length, in the order a reader must consume them.
        out.writeInt(version);
        out.writeInt(0);
        out.writeInt(numberOfNodes);
        out.writeInt(numberOfAttributes);
        out.writeInt(numberOfNamespaces);
        out.writeInt(text.length());

        // write the table of names used by elements, attributes and types
        handleNames(tree.getPrefixPool(), out, nameCodes, typeCodes, attributeNameCodes, attributeTypeCodes);

        // The first byte of each node holds the node kind in the low bits and a depth code in the top two bits:
        //
        // 0 = same depth as the previous node (or first node).
        // 1 = depth of the previous node + 1.
        // 2 = depth given in the following byte.
        // 3 = depth given in the following int.
        //

        for (int i=0; i<numberOfNodes; i++) {
            int depthCode;
            // Depth is delta-coded: an unchanged depth or a step of one deeper needs no extra
            // bytes, which covers most nodes in document order.
            if (i==0 || depth[i]==depth[i-1]) {
                depthCode = 0;
            } else if (depth[i] == depth[i-1] + 1){
                depthCode = 1;
            } else if (depth[i] <= 255) {
                depthCode = 2;
            } else {
                depthCode = 3;
            }

            // Node kinds must fit below bit 6, since the top two bits of this byte carry the depth
            // code.
            out.writeByte(nodeKind[i] | (depthCode << 6));

            if (depthCode==2) {
                out.writeByte(depth[i]);
            } else if (depthCode==3) {
                out.writeInt(depth[i]);
            }

            switch (nodeKind[i]) {
                case 3: // text
                    String value = TinyTextImpl.getStringValue(tree, i).toString();
                    writeString(value, out, "");
                    break;
                case 7: { // processing instruction
                    String name = pool.getLocalName(nameCodes[i]);
                    out.writeUTF(name);
                    // Processing instruction data and comment text are both read from the comment
                    // buffer, with alpha[i] as start offset and beta[i] as length.
                    String data = comments.subSequence(alpha[i], alpha[i] + beta[i]).toString();
                    writeString(data, out, "?>");
                    break;
                }
                case 8: { // comment
                    String comment = comments.subSequence(alpha[i], alpha[i] + beta[i]).toString();
                    writeString(comment, out, "--");
                    break;
                }
                case 33: {
                    // This node kind is not expected in the tree being written.
                    throw new AssertionError();
                }
                case 4: { // whitespace text held as packed bytes
                    long val = WhitespaceTextImpl.getLongValue(tree, i);
                    // Count the non-zero bytes of the packed value, from most significant to
                    // least, stopping at the first zero byte; a zero byte ends the sequence.
                    byte count = 0;
                    outer:
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        byte b = (byte) ((val >>> shift) & 255);
                        if (b == 0) {
                            break outer;
                        }
                        count++;
                    }
                    out.writeByte(count);
                    // The same scan runs again to emit the bytes, so the count written before them
                    // always matches the number of bytes that follow.
                    outer:
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        byte b = (byte) ((val >>> shift) & 255);
                        if (b == 0) {
                            break outer;
                        }
                        out.writeByte(b);
                    }
                    break;
                }
                default:
                    int nc;

                    if (nodeKind[i] == 1) { // element
                        nc = allocateNameCode(tree.getPrefixPool(), nameCodes[i]);

                        int nameCodeSize = integerLength(nc);
                        // The options byte holds the name code size minus one in bits 6-7,
                        // attribute and namespace presence in bits 5 and 4, and the type code size
                        // in bits 2-3.
                        int options = (nameCodeSize - 1) << 6;
                        options |= alpha[i]>=0 ? 32 : 0;
                        options |= beta[i]>=0 ? 16 : 0;

                        int typeCodeSize = 0;
                        int tc = 0;
                        if ((typeCodes!=null) && (typeCodes[i]>=0)) {
                            tc = allocateNameCode(tree.getPrefixPool(), typeCodes[i] & 0xdfffffff);
                            typeCodeSize = integerLength(tc);
                            // Masking with 3 means a four-byte type code is recorded as 0 in these
                            // bits.
                            options |= (typeCodeSize & 3) << 2;
                        }
                        out.writeByte(options);

                        writeVariableInt(out, nc, nameCodeSize);
                        if (typeCodeSize > 0) {
                            writeVariableInt(out, tc, typeCodeSize);
                        }

                        // A non-negative beta[i] is the index of this element's first namespace
                        // binding; a negative value means none, matching the flag set above.
                        if (beta[i] >= 0) {
                            int ns = beta[i];
                            int nss = 0;
                            // Namespaces of one element sit next to each other from beta[i], so
                            // the count stops at the first entry whose parent is another node or
                            // at the end of the array.
                            while (ns < numberOfNamespaces) {
                                if (namespaceParents[ns++]==i) {
                                    nss++;
                                } else {
                                    break;
                                }
                            }
                            // The namespace and attribute counts are written as shorts.
                            out.writeShort(nss);
                            for (int j=0; j<nss; j++) {
                                NamespaceBinding nscode = namespaceCodes[beta[i] + j];
                                out.writeUTF(nscode.getPrefix());
                                out.writeUTF(nscode.getURI());
                            }
                        }
                        if (alpha[i] >= 0) {
                            int att = alpha[i];
                            int atts = 0;
                            // Attributes of one element are stored next to each other from
                            // alpha[i]; counting stops at the first attribute owned by another
                            // node or at the end of the array.
                            while (att < numberOfAttributes) {
                                if (attributeParentPointers[att++]==i) {
                                    atts++;
                                } else {
                                    break;
                                }
                            }
                            out.writeShort(atts);
                            for (int j=0; j<atts; j++) {
                                int ai = alpha[i] + j;
                                int newTypeCode = -1;
                                boolean isId = tree.isIdAttribute(ai);
                                boolean isIdref = tree.isIdrefAttribute(ai);
                                if (attributeTypeCodes != null && attributeTypeCodes[ai] >= 0) {
                                    // The flag set while building attributeTypeCodes is masked off
                                    // so that the name table sees the plain fingerprint, matching
                                    // the mask applied in handleNames.
                                    int fp = attributeTypeCodes[ai] & 0xdfffffff;   // clear the IDREF flag bit
                                    newTypeCode = allocateNameCode(tree.getPrefixPool(), fp);
                                }
                                writeAttribute(out, allocateNameCode(tree.getPrefixPool(), attributeNameCodes[alpha[i] + j]),
                                        newTypeCode, isId, isIdref, attributeValues[alpha[i] + j].toString());
                            }
                        }
                        break;
                    } else if (nodeKind[i] == 17) { // element with text-only content
                        nc = allocateNameCode(tree.getPrefixPool(), nameCodes[i]);
                        int nameCodeSize = integerLength(nc);
                        // An element with text-only content gets the same options byte and codes
                        // as an ordinary element, followed directly by its text instead of child
                        // nodes.
                        int options = (nameCodeSize - 1) << 6;
                        options |= alpha[i] >= 0 ? 32 : 0;
                        options |= beta[i] >= 0 ? 16 : 0;

                        int typeCodeSize = 0;
                        int tc = 0;
                        if ((typeCodes != null) && (typeCodes[i] >= 0)) {
                            tc = allocateNameCode(tree.getPrefixPool(), typeCodes[i] & 0xdfffffff);

                            typeCodeSize = integerLength(tc);
                            options |= (typeCodeSize & 3) << 2;
                        }
                        out.writeByte(options);

                        writeVariableInt(out, nc, nameCodeSize);
                        if (typeCodeSize > 0) {
                            writeVariableInt(out, tc, typeCodeSize);
                        }

                        value = TinyTextImpl.getStringValue(tree, i).toString();

                        writeString(value, out, "");

                    }
            }
        }
        out.flush();
    }

    /** Write an integer using the given number of bytes (one to four).
     */
    private void writeVariableInt(DataOutputStream out, int value, int bytes) throws IOException {
        if (bytes == 4) {
            out.writeInt(value);
        } else if (bytes == 3) {
            out.writeByte(value >>> 16);
            out.writeByte(value >>> 8);
            out.writeByte(value);
        } else if (bytes == 2) {
            out.writeByte(value >>> 8);
            out.writeByte(value);
        } else if (bytes == 1) {
            out.writeByte(value);
        }
    }

    private void handleNames(PrefixPool prefixPool, DataOutputStream out, int[] enames, int[] etypes, int[] anames, int[] atypes) throws
            IOException {

        // Every name and type code is entered in the table before any node is written, so the
        // whole table comes before the node stream and each node can refer to it by local number.
        indexNames(prefixPool, enames, -1);
        indexNames(prefixPool, etypes, 0xdfffffff); // clear the nilled flag bit
        indexNames(prefixPool, anames, -1);
        // The same mask as in writeTree is used here, so flagged and unflagged types map to one
        // local number.
        indexNames(prefixPool, atypes, 0xdfffffff); // clear the IDREF flag bit

        out.writeInt(names.size());
        HashMap<String,Short> uris = new HashMap<String,Short>(16);
        List<String> uriList = new ArrayList<String>(16);
        HashMap<String,Short> prefixes = new HashMap<String,Short>(16);
        List<String> prefixList = new ArrayList<String>(16);

        for (String[] name : names) {
            Short prefixCode = prefixes.get(name[0]);
            if (prefixCode == null) {
                prefixCode = (short)(prefixes.size());
                prefixes.put(name[0], prefixCode);
                prefixList.add(name[0]);
            }
            Short uriCode = uris.get(name[1]);
            if (uriCode == null) {
                uriCode = (short)(uris.size());
                uris.put(name[1], uriCode);
                uriList.add(name[1]);
            }
            // Prefixes and URIs are numbered as shorts in order of first appearance, and their
            // lists are written after the names, in that same order.
            out.writeShort(prefixCode);
            out.writeShort(uriCode);
            // A missing local name is written as the empty string, since writeUTF cannot take
            // null.
            if (name[2]==null) name[2] = "";
            out.writeUTF(name[2]);
        }
        out.writeInt(prefixes.size());
        for (String prefix : prefixList) {
            out.writeUTF(prefix);
        }
        out.writeInt(uris.size());
        for (String uri : uriList) {
            out.writeUTF(uri);
        }
    }

    private void indexNames(PrefixPool prefixPool, int[] codes, int mask) {
        if (codes==null) return;
        for (int code : codes) {
            // Only positive codes are entered; zero and negative entries (no name or no type) are
            // skipped.
            if (code > 0) {
                allocateNameCode(prefixPool, code & mask);
            }
        }
    }

    /** Allocate a local number for a name code, recording its prefix, URI and local name.
     * @param oldNameCode the name code in the source tree
     * @return the local number of the name
     */
    private int allocateNameCode(PrefixPool prefixPool, int oldNameCode) {
        // The map's default of -1 marks a code not seen yet; local numbers count up from 0 in
        // order of first use, so each distinct old code gets one slot in names.
        int nc = nameCodeMap.get(oldNameCode);
        if (nc==-1) {
            // The prefix index is taken from the bits above bit 20 of the name code; the URI and
            // local name come from the name pool.
            String prefix = prefixPool.getPrefix(oldNameCode>>20);
            String uri = pool.getURI(oldNameCode);
            String localName = pool.getLocalName(oldNameCode);
            String[] triple = {prefix, uri, localName};
            int newNameCode = names.size();
            names.add(triple);
            nameCodeMap.put(oldNameCode, newNameCode);
            return newNameCode;
        } else {
            return nc;
        }
    }

    /** Return the number of bytes (1 to 4) used to write an integer; negative values need 4.
     */
    private int integerLength(int i) {
        // A negative value cannot be written in fewer bytes without losing its sign bits, so it
        // always takes a full int.
        if (i<0) {return 4;}
        // The bounds are exclusive, so 255 already needs two bytes and 65535 three; for example
        // 254 gives 1, 255 gives 2, and 70000 gives 3.
        if (i<255) {return 1;}
        if (i<65535) {return 2;}
        if (i<16777216) {return 3;}
        return 4;
    }

    /** Write an attribute: an options byte holding the size of the name code, the size of the type code,
     * the ID, IDREF and non-empty flags; then the name code, the type code if any, and the value if not empty.
     * @param out the stream being written.
     * @param nc the local name code of the attribute.
     * @param typeCode the local code of the attribute's type, or -1 if none.
     * @param isId true if the attribute is an ID.
     * @param isIdref true if the attribute is an IDREF.
     * @param value String value. Empty strings omitted.
     */
    private void writeAttribute(DataOutputStream out, int nc, int typeCode, boolean isId, boolean isIdref, String value) throws IOException {

        int nameCodeSize = integerLength(nc);
        int options = (nameCodeSize - 1) << 6;

        // The type code size is worked out even for -1, but it is only recorded and written when
        // the type code is non-negative.
        int typeCodeSize = integerLength(typeCode);
        if (typeCode >= 0) {
            options |= (typeCodeSize & 3) << 4;
        }

        options |= isId ? 1 : 0;
        options |= isIdref ? 2 : 0;
        // Bit 3 marks a non-empty value; an empty value writes no bytes at all, so the reader must
        // use this flag rather than read a string.
        options |= value.isEmpty() ? 0 : 8;

        out.writeByte(options);
        writeVariableInt(out, nc, nameCodeSize);
        if (typeCode >= 0) {
            writeVariableInt(out, typeCode, typeCodeSize);
        }
        if (!value.isEmpty()) {
            writeString(value, out, "");
        }
    }

    /** Write a string in modified UTF-8. If it is too long for that, write the signal string followed by
     * the value in segments.
     *
     * @param value the string to write
     * @param out the stream being written
     * @param signal string written to mark a long string
     */
    private void writeString(String value, DataOutputStream out, String signal) throws IOException {
        // writeUTF fails once the encoded form exceeds 65535 bytes; the signal string is then
        // written first so a reader can tell that segments follow.
        try {
            out.writeUTF(value);
        } catch (UTFDataFormatException err) {
            out.writeUTF(signal);
            writeLongString(value, out, signal);
        }
    }

    /*
    * Write a long string in segments of no more than 10000 characters.
    */
    private void writeLongString(CharSequence chars, DataOutputStream out, String signal) throws IOException {
        if (chars == null) {
            chars = signal;
        }
        int length = chars.length();
        // The segment count rounds up: 25000 characters give 3 segments of 10000, 10000 and 5000.
        int globs = length / 10000;
        if (length % 10000 != 0) {
            globs++;
        }
        int start = 0;
        out.writeInt(globs);
        for (int i=0; i<globs; i++) {
            out.writeUTF(chars.subSequence(start, Math.min(start + 10000, length)).toString());
            start += 10000;
        }
    }

    /**
     * Build a tree from a source XML file.
     *
     * @param in the XML file to parse
     * @param stripSpace true if whitespace text nodes are to be stripped from all elements
     * @return the resulting document.
     */
    private static TreeInfo build(File in, boolean stripSpace) throws XPathException {

        Source source = new StreamSource(in.toURI().toString());
        ParseOptions options = new ParseOptions();
        if (stripSpace) {
            options.setSpaceStrippingRule(AllElementsSpaceStrippingRule.getInstance());
        }

        ProfessionalConfiguration config = new ProfessionalConfiguration();

        try {
            return config.buildDocumentTree(source, options);
        } catch (XPathException e) {
            XPathException err = e;

            // When the parser wrapped a runtime exception, the error is reported here; other
            // errors are reported at their innermost XPathException, and the exception is rethrown
            // in all cases.
            Throwable cause = err.getException();
            if (cause instanceof SAXParseException) {
                SAXParseException spe = (SAXParseException) cause;
                cause = spe.getException();
                if (cause instanceof RuntimeException) {
                    config.reportFatalError(err);
                }
            } else {
                // report the innermost XPathException
                while (err.getException() instanceof XPathException) {
                    err = (XPathException) err.getException();
                }
                config.reportFatalError(err);
            }
            throw err;
        }
    }

    /**
     * Parse an XML source and write it as a PTree.
     * @param in the source XML document
     * @param options ParseOptions for controlling options
     * @param out The output stream to receive a serialization of the parsed document as a tree
     * @throws net.sf.saxon.trans.XPathException
     */
    public static void copyToPTree(Source in, ParseOptions options, OutputStream out) throws XPathException, IOException {
        DataOutputStream outs = new DataOutputStream(out);

        ProfessionalConfiguration config = new ProfessionalConfiguration();
        ParseOptions opt2 = new ParseOptions(options);
        // The tree model is forced to TinyTree on a copy of the options, because writeTree only
        // accepts a TinyTree and the caller's options stay unchanged.
        opt2.setModel(TreeModel.TINY_TREE);
        TinyDocumentImpl doc = (TinyDocumentImpl)config.buildDocumentTree(in, opt2).getRootNode();

        PTreeWriter writer = new PTreeWriter(config);
        writer.writeTree(doc.getTree(), outs);

     }

    public static void main(String[] args) throws Exception {

        if (args.length < 2 || (args[0].equals("-strip") && args.length < 3)) {
            System.err.println("Format: java com.welromex.ptree.PTreeWriter [-strip] source.xml out.ptree");
            System.exit(2);
        }
        int argIndex = 0;
        boolean stripSpace = false;
        int version = 1;

        // The optional -strip flag must come first; the source and output files follow in fixed
        // positions.
        if (args[argIndex].equals("-strip")) {
            stripSpace = true;
            argIndex++;
        }
        File in = new File(args[argIndex++]);

        TreeInfo doc = build(in, stripSpace);

        PTreeWriter writer = new PTreeWriter((ProfessionalConfiguration)doc.getConfiguration());
        writer.setPTreeVersion(version);

        File out = new File(args[argIndex]);
        TinyTree tree = (TinyTree)doc;
        try (DataOutputStream outs = new DataOutputStream(new FileOutputStream(out))) {
            writer.writeTree(tree, outs);
        }
    }
}
