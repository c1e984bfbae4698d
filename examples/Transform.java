import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseTransformerFactory;

/**
 * Example: transforms an XML file with a stylesheet and writes the result to standard output.
 * Usage: java -cp CLASSPATH examples/Transform.java input.xml stylesheet.xsl
 */
public class Transform {

    public static void main(String[] args) throws Exception {
        EnterpriseTransformerFactory factory = new EnterpriseTransformerFactory();
        Transformer transformer = factory.newTransformer(new StreamSource(new File(args[1])));
        transformer.transform(new StreamSource(new File(args[0])), new StreamResult(System.out));
        System.out.println();
    }
}
