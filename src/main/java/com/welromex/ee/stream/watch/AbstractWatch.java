package com.welromex.ee.stream.watch;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;

/**
 * Skeleton implementation of the Watch interface
 */

public abstract class AbstractWatch implements Watch {


    private PipelineConfiguration pipe;

    private NamespaceResolver namespaceResolver;

    /**
     * Set the pipeline configuration that is used with this selection
     *
     * @param pipe the pipeline configuration object
     */
    public final void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Get the PipelineConfiguration used with this selection
     *
     * @return the pipeline configuration
     */
    public final PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Set the namespace resolver used by this selection to resolve namespaces appearing
     * in the selection expressions
     *
     * @param resolver the namespace resolver
     */
    public final void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
     * Get the namespace resolver used by this selection
     *
     * @return the namespace resolver
     */
    public final NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Notify opening of the document node, if required
     * @param terminator the terminator to be called if the watch wants to
     *                   affect the termination of input
     */

    public void open(Terminator terminator) throws XPathException {
    }

    @Override
    public void processItem(Item<?> item) throws XPathException {
    }

    @Override
    public void close() throws XPathException {
    }

    /**
     * Not supported by this class
     */
    public SequenceReceiver getReceiver() {
        throw new UnsupportedOperationException();
    }
}
