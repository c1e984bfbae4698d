package com.welromex.ptree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * The PTreeSource class identifies a stored PTree instance by its system ID. It acts as an instance
 * of Source, and its load method reads the stored tree into memory
 */
public class PTreeSource implements Source {

    private String systemId;

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * Load a document from the PTree instance identified by the system ID
     *
     * @param config the Saxon configuration
     * @return the loaded document
     * @throws XPathException if an error occurs loading or processing the document
     */

    public TreeInfo load(Configuration config) throws XPathException {
        try (InputStream in = new URL(systemId).openStream()) {
            DataInputStream din = new DataInputStream(new BufferedInputStream(in));
            TreeInfo doc = new PTreeReader().readTree(din, systemId, config);
            ((GenericTreeInfo)doc).setSystemId(systemId);
            return doc;
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

}
