package com.welromex.functions.extfn;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.serialize.SerializationParamsHandler;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * The functions of the EXPath File module 1.0 (namespace http://expath.org/ns/file, conventional
 * prefix "file"), over java.nio. A path argument is a native path or a file: URI; a relative path
 * is resolved against the current working directory. Paths returned for directories end with the
 * directory separator. Errors are raised with the module's error codes (file:not-found,
 * file:invalid-path, file:exists, file:no-dir, file:is-dir, file:unknown-encoding,
 * file:out-of-range, file:io-error). The configuration adds this set only when external functions
 * are allowed.
 */
public class EXPathFileFunctionSet extends BuiltInFunctionSet {

    /**
     * The namespace of the EXPath File module, which is also the namespace of its error codes
     */
    public static final String NAMESPACE = "http://expath.org/ns/file";

    /**
     * Properties of functions that read the file system: never evaluated early
     */
    private static final int READS = LATE;

    /**
     * Properties of functions that change the file system: never evaluated early, and with side
     * effects, so that calls are neither removed nor moved
     */
    private static final int WRITES = LATE | SIDE;

    private static final EXPathFileFunctionSet THE_INSTANCE = new EXPathFileFunctionSet();

    /**
     * Get the single instance of this function set
     *
     * @return the function set
     */
    public static EXPathFileFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private EXPathFileFunctionSet() {
        init();
    }

    /**
     * Get the namespace of the functions in this set
     *
     * @return http://expath.org/ns/file
     */
    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Get the conventional prefix of the functions in this set
     *
     * @return "file"
     */
    @Override
    public String getConventionalPrefix() {
        return "file";
    }

    private void init() {
        BuiltInAtomicType str = BuiltInAtomicType.STRING;

        // File properties
        register("exists", 1, Exists.class, BuiltInAtomicType.BOOLEAN, ONE, 0, READS)
                .arg(0, str, ONE, null);
        register("is-dir", 1, IsDir.class, BuiltInAtomicType.BOOLEAN, ONE, 0, READS)
                .arg(0, str, ONE, null);
        register("is-file", 1, IsFile.class, BuiltInAtomicType.BOOLEAN, ONE, 0, READS)
                .arg(0, str, ONE, null);
        register("last-modified", 1, LastModifiedFn.class, BuiltInAtomicType.DATE_TIME, ONE, 0, READS)
                .arg(0, str, ONE, null);
        register("size", 1, Size.class, BuiltInAtomicType.INTEGER, ONE, 0, READS)
                .arg(0, str, ONE, null);

        // Input and output: append and write share their implementations
        for (String name : new String[]{"append", "write"}) {
            register(name, 2, WriteItems.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                    .arg(0, str, ONE, null)
                    .arg(1, AnyItemType.getInstance(), STAR, null);
            register(name, 3, WriteItems.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                    .arg(0, str, ONE, null)
                    .arg(1, AnyItemType.getInstance(), STAR, null)
                    .arg(2, NodeKindTest.ELEMENT, ONE, null);
            register(name + "-binary", 2, WriteBinary.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                    .arg(0, str, ONE, null)
                    .arg(1, BuiltInAtomicType.BASE64_BINARY, ONE, null);
            register(name + "-text", 2, WriteText.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                    .arg(0, str, ONE, null)
                    .arg(1, str, ONE, null);
            register(name + "-text", 3, WriteText.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                    .arg(0, str, ONE, null)
                    .arg(1, str, ONE, null)
                    .arg(2, str, ONE, null);
            register(name + "-text-lines", 2, WriteText.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                    .arg(0, str, ONE, null)
                    .arg(1, str, STAR, null);
            register(name + "-text-lines", 3, WriteText.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                    .arg(0, str, ONE, null)
                    .arg(1, str, STAR, null)
                    .arg(2, str, ONE, null);
        }
        register("write-binary", 3, WriteBinary.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                .arg(0, str, ONE, null)
                .arg(1, BuiltInAtomicType.BASE64_BINARY, ONE, null)
                .arg(2, BuiltInAtomicType.INTEGER, ONE, null);
        register("copy", 2, CopyOrMove.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                .arg(0, str, ONE, null)
                .arg(1, str, ONE, null);
        register("move", 2, CopyOrMove.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                .arg(0, str, ONE, null)
                .arg(1, str, ONE, null);
        register("create-dir", 1, CreateDir.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                .arg(0, str, ONE, null);
        for (String name : new String[]{"create-temp-dir", "create-temp-file"}) {
            register(name, 2, CreateTemp.class, str, ONE, 0, WRITES)
                    .arg(0, str, ONE, null)
                    .arg(1, str, ONE, null);
            register(name, 3, CreateTemp.class, str, ONE, 0, WRITES)
                    .arg(0, str, ONE, null)
                    .arg(1, str, ONE, null)
                    .arg(2, str, ONE, null);
        }
        register("delete", 1, Delete.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                .arg(0, str, ONE, null);
        register("delete", 2, Delete.class, ErrorType.getInstance(), StaticProperty.EMPTY, 0, WRITES)
                .arg(0, str, ONE, null)
                .arg(1, BuiltInAtomicType.BOOLEAN, ONE, null);
        register("list", 1, ListFn.class, str, STAR, 0, READS)
                .arg(0, str, ONE, null);
        register("list", 2, ListFn.class, str, STAR, 0, READS)
                .arg(0, str, ONE, null)
                .arg(1, BuiltInAtomicType.BOOLEAN, ONE, null);
        register("list", 3, ListFn.class, str, STAR, 0, READS)
                .arg(0, str, ONE, null)
                .arg(1, BuiltInAtomicType.BOOLEAN, ONE, null)
                .arg(2, str, ONE, null);
        register("read-binary", 1, ReadBinary.class, BuiltInAtomicType.BASE64_BINARY, ONE, 0, READS)
                .arg(0, str, ONE, null);
        register("read-binary", 2, ReadBinary.class, BuiltInAtomicType.BASE64_BINARY, ONE, 0, READS)
                .arg(0, str, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null);
        register("read-binary", 3, ReadBinary.class, BuiltInAtomicType.BASE64_BINARY, ONE, 0, READS)
                .arg(0, str, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.INTEGER, ONE, null);
        register("read-text", 1, ReadText.class, str, ONE, 0, READS)
                .arg(0, str, ONE, null);
        register("read-text", 2, ReadText.class, str, ONE, 0, READS)
                .arg(0, str, ONE, null)
                .arg(1, str, ONE, null);
        register("read-text-lines", 1, ReadText.class, str, STAR, 0, READS)
                .arg(0, str, ONE, null);
        register("read-text-lines", 2, ReadText.class, str, STAR, 0, READS)
                .arg(0, str, ONE, null)
                .arg(1, str, ONE, null);

        // Paths
        register("name", 1, PathFn.class, str, ONE, 0, READS)
                .arg(0, str, ONE, null);
        register("parent", 1, PathFn.class, str, OPT, 0, READS)
                .arg(0, str, ONE, null);
        register("children", 1, PathFn.class, str, STAR, 0, READS)
                .arg(0, str, ONE, null);
        register("path-to-native", 1, PathFn.class, str, ONE, 0, READS)
                .arg(0, str, ONE, null);
        register("path-to-uri", 1, PathFn.class, BuiltInAtomicType.ANY_URI, ONE, 0, READS)
                .arg(0, str, ONE, null);
        register("resolve-path", 1, PathFn.class, str, ONE, 0, READS)
                .arg(0, str, ONE, null);

        // System properties
        register("dir-separator", 0, SystemProperty.class, str, ONE, 0, 0);
        register("line-separator", 0, SystemProperty.class, str, ONE, 0, 0);
        register("path-separator", 0, SystemProperty.class, str, ONE, 0, 0);
        register("temp-dir", 0, SystemProperty.class, str, ONE, 0, READS);
        register("current-dir", 0, SystemProperty.class, str, ONE, 0, READS);
        register("base-dir", 0, SystemProperty.class, str, OPT, 0, READS | BASE);
    }

    /**
     * Make an error in the file module's namespace
     *
     * @param code    the local part of the error code, for example "not-found"
     * @param message the message
     * @return the error
     */
    static XPathException error(String code, String message) {
        XPathException err = new XPathException(message);
        err.setErrorCodeQName(new StructuredQName("file", NAMESPACE, code));
        return err;
    }

    /**
     * Turn an I/O failure into the matching file module error
     *
     * @param e    the failure
     * @param path the path concerned
     * @return the error
     */
    static XPathException ioError(IOException e, Path path) {
        if (e instanceof NoSuchFileException) {
            return error("not-found", "File or directory not found: " + e.getMessage());
        } else if (e instanceof FileAlreadyExistsException) {
            return error("exists", "Path already exists: " + e.getMessage());
        } else if (e instanceof DirectoryNotEmptyException) {
            return error("is-dir", "Directory is not empty: " + e.getMessage());
        } else if (e instanceof NotDirectoryException) {
            return error("no-dir", "Not a directory: " + e.getMessage());
        } else if (e instanceof AccessDeniedException) {
            return error("io-error", "Access denied: " + e.getMessage());
        }
        XPathException err = error("io-error", "I/O error on " + path + ": " + e.getMessage());
        err.initCause(e);
        return err;
    }

    /**
     * Turn a path argument (a native path or a file: URI) into a path
     *
     * @param path the supplied path
     * @return the path, relative paths being left relative to the working directory
     * @throws XPathException file:invalid-path if it is not a valid path
     */
    static Path toPath(String path) throws XPathException {
        try {
            if (path.startsWith("file:")) {
                return Paths.get(new URI(path));
            }
            return Paths.get(path);
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw error("invalid-path", "Invalid path " + path + ": " + e.getMessage());
        }
    }

    /**
     * Get the absolute, normalized form of a path as a string, ending with the directory
     * separator if it is an existing directory
     *
     * @param path the path
     * @return the path as returned by the functions
     */
    static String absolute(Path path) {
        return withSeparator(path.toAbsolutePath().normalize());
    }

    private static String asDirectory(Path path) {
        String s = path.toString();
        return s.endsWith(File.separator) ? s : s + File.separator;
    }

    private static String withSeparator(Path path) {
        String s = path.toString();
        if (Files.isDirectory(path) && !s.endsWith(File.separator)) {
            s += File.separator;
        }
        return s;
    }

    /**
     * Get the string value of an argument
     */
    private static String string(Sequence<?>[] args, int i) throws XPathException {
        return args[i].head().getStringValue();
    }

    /**
     * Get the encoding named by an optional argument; UTF-8 if the argument is absent
     */
    private static Charset charset(Sequence<?>[] args, int i) throws XPathException {
        if (args.length <= i) {
            return StandardCharsets.UTF_8;
        }
        String name = string(args, i);
        try {
            return Charset.forName(name);
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            throw error("unknown-encoding", "Unknown encoding " + name);
        }
    }

    /**
     * Check that a path exists: file:not-found otherwise
     *
     * @param path the path
     * @param what what the path names, for the message, as in "File"
     */
    private static void checkExists(Path path, String what) throws XPathException {
        if (!Files.exists(path)) {
            throw error("not-found", what + " not found: " + path);
        }
    }

    /**
     * Check that a file may be read: it exists and is not a directory
     */
    private static void checkReadable(Path file) throws XPathException {
        checkExists(file, "File");
        if (Files.isDirectory(file)) {
            throw error("is-dir", "Path is a directory: " + file);
        }
    }

    /**
     * Check that a file may be written: it is not a directory and its parent directory exists
     */
    private static void checkWritable(Path file) throws XPathException {
        if (Files.isDirectory(file)) {
            throw error("is-dir", "Path is a directory: " + file);
        }
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null && !Files.isDirectory(parent)) {
            throw error("no-dir", "Parent directory does not exist: " + parent);
        }
    }

    /**
     * The base class of the file functions: the function's local name selects among related
     * functions that share one implementation
     */
    abstract static class FileFunction extends SystemFunction {

        /**
         * Get the local name under which the function was called
         *
         * @return the local name, such as "append-text"
         */
        String localName() {
            return getFunctionName().getLocalPart();
        }
    }

    /**
     * file:exists($path) as xs:boolean
     */
    public static class Exists extends FileFunction {
        @Override
        public BooleanValue call(XPathContext context, Sequence[] args) throws XPathException {
            return BooleanValue.get(Files.exists(toPath(string(args, 0))));
        }
    }

    /**
     * file:is-dir($path) as xs:boolean
     */
    public static class IsDir extends FileFunction {
        @Override
        public BooleanValue call(XPathContext context, Sequence[] args) throws XPathException {
            return BooleanValue.get(Files.isDirectory(toPath(string(args, 0))));
        }
    }

    /**
     * file:is-file($path) as xs:boolean
     */
    public static class IsFile extends FileFunction {
        @Override
        public BooleanValue call(XPathContext context, Sequence[] args) throws XPathException {
            return BooleanValue.get(Files.isRegularFile(toPath(string(args, 0))));
        }
    }

    /**
     * file:last-modified($path) as xs:dateTime: the time of the last change, in UTC
     */
    public static class LastModifiedFn extends FileFunction {
        @Override
        public DateTimeValue call(XPathContext context, Sequence[] args) throws XPathException {
            Path path = toPath(string(args, 0));
            checkExists(path, "File");
            try {
                return DateTimeValue.fromJavaInstant(Files.getLastModifiedTime(path).toInstant());
            } catch (IOException e) {
                throw ioError(e, path);
            }
        }
    }

    /**
     * file:size($file) as xs:integer: the size in bytes; 0 for a directory
     */
    public static class Size extends FileFunction {
        @Override
        public IntegerValue call(XPathContext context, Sequence[] args) throws XPathException {
            Path path = toPath(string(args, 0));
            checkExists(path, "File");
            try {
                return Int64Value.makeIntegerValue(Files.isDirectory(path) ? 0 : Files.size(path));
            } catch (IOException e) {
                throw ioError(e, path);
            }
        }
    }

    /**
     * file:write($file, $items [, $params]) and file:append($file, $items [, $params]): the items
     * are serialized as by fn:serialize, with the serialization parameters given in an
     * output:serialization-parameters element, and the result replaces or extends the file
     */
    public static class WriteItems extends FileFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Path file = toPath(string(args, 0));
            checkWritable(file);
            SerializationProperties props;
            if (args.length > 2) {
                SerializationParamsHandler handler = new SerializationParamsHandler();
                handler.setSerializationParams((NodeInfo) args[2].head());
                props = handler.getSerializationProperties();
            } else {
                props = new SerializationProperties();
                props.setProperty("omit-xml-declaration", "yes");
            }
            try (OutputStream out = Files.newOutputStream(file, openOptions(localName().startsWith("append")))) {
                QueryResult.serializeSequence(args[1].iterate(), context.getConfiguration(), new StreamResult(out), props);
            } catch (IOException e) {
                throw ioError(e, file);
            }
            return EmptySequence.getInstance();
        }
    }

    private static StandardOpenOption[] openOptions(boolean append) {
        return append
                ? new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.APPEND}
                : new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                                           StandardOpenOption.WRITE};
    }

    /**
     * file:write-binary($file, $value [, $offset]) and file:append-binary($file, $value): with an
     * offset, the bytes overwrite the file from that position on (file:out-of-range if the offset
     * is negative or beyond the end of the file)
     */
    public static class WriteBinary extends FileFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Path file = toPath(string(args, 0));
            checkWritable(file);
            byte[] bytes = ((Base64BinaryValue) args[1].head()).getBinaryValue();
            try {
                if (args.length > 2) {
                    long offset = ((IntegerValue) args[2].head()).longValue();
                    long size = Files.exists(file) ? Files.size(file) : 0;
                    if (offset < 0 || offset > size) {
                        throw error("out-of-range", "Offset " + offset + " is outside the file, whose size is " + size);
                    }
                    try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                        channel.write(ByteBuffer.wrap(bytes), offset);
                    }
                } else {
                    Files.write(file, bytes, openOptions(localName().startsWith("append")));
                }
            } catch (IOException e) {
                throw ioError(e, file);
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * file:write-text, file:append-text ($file, $value [, $encoding]) and file:write-text-lines,
     * file:append-text-lines ($file, $values [, $encoding]): the text lines variants end each
     * value with the line separator. Characters that the encoding cannot represent are a
     * file:io-error.
     */
    public static class WriteText extends FileFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Path file = toPath(string(args, 0));
            Charset charset = charset(args, 2);
            checkWritable(file);
            String name = localName();
            StringBuilder text = new StringBuilder();
            if (name.endsWith("-lines")) {
                SequenceIterator<?> iter = args[1].iterate();
                Item<?> line;
                while ((line = iter.next()) != null) {
                    text.append(line.getStringValue()).append(System.lineSeparator());
                }
            } else {
                text.append(string(args, 1));
            }
            try {
                ByteBuffer encoded = charset.newEncoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .encode(CharBuffer.wrap(text));
                byte[] bytes = new byte[encoded.remaining()];
                encoded.get(bytes);
                Files.write(file, bytes, openOptions(name.startsWith("append")));
            } catch (CharacterCodingException e) {
                throw error("io-error", "Text cannot be written in encoding " + charset.name());
            } catch (IOException e) {
                throw ioError(e, file);
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * file:copy($source, $target) and file:move($source, $target). If the target is an existing
     * directory, the source is copied or moved into it under its own name; an existing file at
     * the target is replaced. A directory is copied with all its contents.
     */
    public static class CopyOrMove extends FileFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Path source = toPath(string(args, 0)).toAbsolutePath().normalize();
            Path target = toPath(string(args, 1)).toAbsolutePath().normalize();
            checkExists(source, "Source");
            if (Files.isDirectory(target) && source.getFileName() != null) {
                target = target.resolve(source.getFileName().toString());
            }
            boolean sourceIsDir = Files.isDirectory(source);
            if (sourceIsDir && Files.isRegularFile(target)) {
                throw error("exists", "Target is an existing file: " + target);
            }
            if (!sourceIsDir && Files.isDirectory(target)) {
                throw error("is-dir", "Target is an existing directory: " + target);
            }
            Path parent = target.getParent();
            if (parent != null && !Files.isDirectory(parent)) {
                throw error("no-dir", "Parent directory of the target does not exist: " + parent);
            }
            if (target.equals(source)) {
                return EmptySequence.getInstance();
            }
            if (sourceIsDir && target.startsWith(source)) {
                throw error("io-error", "Cannot copy or move a directory into itself: " + source);
            }
            try {
                if (localName().equals("move")) {
                    if (sourceIsDir && Files.isDirectory(target)) {
                        copyTree(source, target);
                        deleteTree(source);
                    } else {
                        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (sourceIsDir) {
                    copyTree(source, target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                throw ioError(e, source);
            }
            return EmptySequence.getInstance();
        }

        private static void copyTree(Path source, Path target) throws IOException {
            List<Path> paths;
            try (Stream<Path> walk = Files.walk(source)) {
                paths = walk.collect(Collectors.toList());
            }
            for (Path p : paths) {
                Path dest = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir)) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path p : paths) {
            Files.delete(p);
        }
    }

    /**
     * file:create-dir($dir): creates the directory and any missing parents; nothing happens if it
     * exists already. file:exists if the path or one of its ancestors is an existing file.
     */
    public static class CreateDir extends FileFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Path dir = toPath(string(args, 0)).toAbsolutePath().normalize();
            for (Path p = dir; p != null; p = p.getParent()) {
                if (Files.exists(p) && !Files.isDirectory(p)) {
                    throw error("exists", "Path exists as a file: " + p);
                }
            }
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw ioError(e, dir);
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * file:create-temp-dir($prefix, $suffix [, $dir]) and file:create-temp-file($prefix, $suffix
     * [, $dir]): creates a new, uniquely named directory or empty file whose name is the prefix, a
     * generated part and the suffix, in $dir or else in the system's temporary directory, and
     * returns its path. file:no-dir if $dir is not an existing directory.
     */
    public static class CreateTemp extends FileFunction {

        private static final Random RANDOM = new Random();

        @Override
        public StringValue call(XPathContext context, Sequence[] args) throws XPathException {
            String prefix = string(args, 0);
            String suffix = string(args, 1);
            Path dir = args.length > 2
                    ? toPath(string(args, 2)).toAbsolutePath().normalize()
                    : Paths.get(System.getProperty("java.io.tmpdir"));
            if (!Files.isDirectory(dir)) {
                throw error("no-dir", "Not an existing directory: " + dir);
            }
            boolean directory = localName().equals("create-temp-dir");
            try {
                while (true) {
                    Path path = dir.resolve(prefix + Long.toUnsignedString(RANDOM.nextLong(), 36) + suffix);
                    try {
                        if (directory) {
                            Files.createDirectory(path);
                        } else {
                            Files.createFile(path);
                        }
                        return new StringValue(absolute(path));
                    } catch (FileAlreadyExistsException e) {
                        // another name is tried
                    }
                }
            } catch (InvalidPathException e) {
                throw error("invalid-path", "Invalid prefix or suffix: " + e.getMessage());
            } catch (IOException e) {
                throw ioError(e, dir);
            }
        }
    }

    /**
     * file:delete($path [, $recursive]): deletes a file or directory; a non-empty directory only
     * when $recursive is true (file:is-dir otherwise)
     */
    public static class Delete extends FileFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Path path = toPath(string(args, 0));
            boolean recursive = args.length > 1 && ((BooleanValue) args[1].head()).getBooleanValue();
            checkExists(path, "File or directory");
            try {
                if (recursive && Files.isDirectory(path)) {
                    deleteTree(path);
                } else {
                    Files.delete(path);
                }
            } catch (IOException e) {
                throw ioError(e, path);
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * file:list($dir [, $recursive [, $pattern]]) as xs:string*: the paths, relative to $dir, of
     * its entries (of all entries below it if $recursive is true), directories ending with the
     * separator. A $pattern, in which "*" matches any characters and "?" one character, selects
     * entries by name. file:no-dir if $dir is not a directory.
     */
    public static class ListFn extends FileFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Path dir = toPath(string(args, 0));
            if (!Files.isDirectory(dir)) {
                throw error("no-dir", "Not a directory: " + dir);
            }
            boolean recursive = args.length > 1 && ((BooleanValue) args[1].head()).getBooleanValue();
            Pattern pattern = args.length > 2 ? globToRegex(string(args, 2)) : null;
            List<StringValue> result = new ArrayList<>();
            try (Stream<Path> entries = recursive ? Files.walk(dir) : Files.list(dir)) {
                for (Path entry : (Iterable<Path>) entries.sorted()::iterator) {
                    if (entry.equals(dir)) {
                        continue;
                    }
                    if (pattern == null || pattern.matcher(entry.getFileName().toString()).matches()) {
                        String relative = dir.relativize(entry).toString();
                        result.add(new StringValue(Files.isDirectory(entry) ? relative + File.separator : relative));
                    }
                }
            } catch (IOException | UncheckedIOException e) {
                throw error("io-error", "Cannot list directory " + dir + ": " + e.getMessage());
            }
            return new SequenceExtent<>(result);
        }

        private static Pattern globToRegex(String glob) {
            StringBuilder regex = new StringBuilder();
            for (char c : glob.toCharArray()) {
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '?') {
                    regex.append('.');
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return Pattern.compile(regex.toString(), File.separatorChar == '\\' ? Pattern.CASE_INSENSITIVE : 0);
        }
    }

    /**
     * file:read-binary($file [, $offset [, $length]]) as xs:base64Binary: the bytes of the file
     * from $offset (default 0) on, $length of them (default: to the end). file:out-of-range if
     * the range does not lie within the file.
     */
    public static class ReadBinary extends FileFunction {
        @Override
        public Base64BinaryValue call(XPathContext context, Sequence[] args) throws XPathException {
            Path file = toPath(string(args, 0));
            checkReadable(file);
            try {
                long size = Files.size(file);
                long offset = args.length > 1 ? ((IntegerValue) args[1].head()).longValue() : 0;
                long length = args.length > 2 ? ((IntegerValue) args[2].head()).longValue() : size - offset;
                if (offset < 0 || length < 0 || offset + length > size || length > Integer.MAX_VALUE) {
                    throw error("out-of-range", "Offset " + offset + " and length " + length
                            + " are outside the file, whose size is " + size);
                }
                ByteBuffer buffer = ByteBuffer.allocate((int) length);
                try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
                    while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) >= 0) {
                        // reads until the buffer is full
                    }
                }
                return new Base64BinaryValue(buffer.array());
            } catch (IOException e) {
                throw ioError(e, file);
            }
        }
    }

    /**
     * file:read-text($file [, $encoding]) as xs:string and file:read-text-lines($file [,
     * $encoding]) as xs:string*: the content decoded in the encoding (default UTF-8), without a
     * leading byte order mark; the lines variant splits it at CR, LF or CRLF, a final line end
     * giving no empty last line. Bytes that do not decode, or characters that are not allowed in
     * XML, are a file:io-error.
     */
    public static class ReadText extends FileFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Path file = toPath(string(args, 0));
            Charset charset = charset(args, 1);
            checkReadable(file);
            String text;
            try {
                text = charset.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(Files.readAllBytes(file)))
                        .toString();
            } catch (CharacterCodingException e) {
                throw error("io-error", "File " + file + " cannot be decoded as " + charset.name());
            } catch (IOException e) {
                throw ioError(e, file);
            }
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            IntPredicate valid = context.getConfiguration().getValidCharacterChecker();
            int bad = text.codePoints().filter(valid.negate()).findFirst().orElse(-1);
            if (bad >= 0) {
                throw error("io-error", "File " + file + " contains a character not allowed in XML: x" + Integer.toHexString(bad));
            }
            if (!localName().equals("read-text-lines")) {
                return new StringValue(text);
            }
            List<StringValue> lines = new ArrayList<>();
            if (!text.isEmpty()) {
                String[] parts = text.split("\r\n|\r|\n", -1);
                int n = text.endsWith("\n") || text.endsWith("\r") ? parts.length - 1 : parts.length;
                for (int i = 0; i < n; i++) {
                    lines.add(new StringValue(parts[i]));
                }
            }
            return new SequenceExtent<>(lines);
        }
    }

    /**
     * The path functions: file:name, file:parent, file:children, file:path-to-native,
     * file:path-to-uri and file:resolve-path
     */
    public static class PathFn extends FileFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Path path = toPath(string(args, 0));
            Path abs = path.toAbsolutePath().normalize();
            switch (localName()) {
                case "name":
                    return new StringValue(abs.getFileName() == null ? "" : abs.getFileName().toString());
                case "parent":
                    return abs.getParent() == null
                            ? ZeroOrOne.empty()
                            : new ZeroOrOne<>(new StringValue(asDirectory(abs.getParent())));
                case "children": {
                    if (!Files.isDirectory(abs)) {
                        throw error("no-dir", "Not a directory: " + abs);
                    }
                    List<StringValue> result = new ArrayList<>();
                    try (Stream<Path> entries = Files.list(abs)) {
                        for (Path entry : (Iterable<Path>) entries.sorted()::iterator) {
                            result.add(new StringValue(withSeparator(entry)));
                        }
                    } catch (IOException e) {
                        throw ioError(e, abs);
                    }
                    return new SequenceExtent<>(result);
                }
                case "path-to-native":
                    checkExists(path, "File or directory");
                    try {
                        return new StringValue(withSeparator(path.toRealPath()));
                    } catch (IOException e) {
                        throw ioError(e, path);
                    }
                case "path-to-uri":
                    return new AnyURIValue(abs.toUri().toString());
                default:
                    return new StringValue(absolute(path));
            }
        }
    }

    /**
     * The system property functions: file:dir-separator, file:line-separator,
     * file:path-separator, file:temp-dir, file:current-dir and file:base-dir (the directory of
     * the static base URI if it is a file: URI, else empty)
     */
    public static class SystemProperty extends FileFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            switch (localName()) {
                case "dir-separator":
                    return new StringValue(File.separator);
                case "line-separator":
                    return new StringValue(System.lineSeparator());
                case "path-separator":
                    return new StringValue(File.pathSeparator);
                case "temp-dir":
                    return new StringValue(absolute(Paths.get(System.getProperty("java.io.tmpdir"))));
                case "current-dir":
                    return new StringValue(absolute(Paths.get("")));
                default: {
                    String base = getStaticBaseUriString();
                    if (base == null || !base.startsWith("file:")) {
                        return ZeroOrOne.empty();
                    }
                    Path parent = toPath(base).toAbsolutePath().getParent();
                    return parent == null ? ZeroOrOne.empty() : new ZeroOrOne<>(new StringValue(asDirectory(parent)));
                }
            }
        }
    }

}
