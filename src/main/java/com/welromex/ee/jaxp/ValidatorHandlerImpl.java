package com.welromex.ee.jaxp;

import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceivingContentHandler;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The JAXP ValidatorHandler: SAX events written to it are validated against the schema, and the
 * validated events, with their types available from {@link #getTypeInfoProvider()}, are passed to the
 * ContentHandler set on it.
 */
public class ValidatorHandlerImpl extends ValidatorHandler {

    private PipelineConfiguration pipe;
    private ReceivingContentHandler receivingContentHandler;
    private TypedContentHandler finalProxy;
    private ErrorHandler errorHandler;
    private LSResourceResolver resourceResolver;
    private Locator locator;

    /**
     * Set the pipeline configuration used by the validation pipeline
     *
     * @param pipe the pipeline configuration
     */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Set the first stage of the pipeline, which turns SAX events into events for the validator
     *
     * @param rch the ReceivingContentHandler
     */
    public void setReceivingContentHandler(ReceivingContentHandler rch) {
        this.receivingContentHandler = rch;
    }

    /**
     * Set the last stage of the pipeline, which passes the validated events to the user's handler
     *
     * @param proxy the TypedContentHandler
     */
    public void setFinalProxy(TypedContentHandler proxy) {
        this.finalProxy = proxy;
    }

    private XMLFilterImpl output() {
        return (XMLFilterImpl) finalProxy.getUnderlyingContentHandler();
    }

    @Override
    public void setContentHandler(ContentHandler receiver) {
        output().setContentHandler(receiver);
    }

    @Override
    public ContentHandler getContentHandler() {
        return output().getContentHandler();
    }

    @Override
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        pipe.setErrorListener(errorHandler == null ? null
                : new SchemaFactoryImpl.ErrorListenerWrappingErrorHandler(errorHandler));
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void setResourceResolver(LSResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
        pipe.setURIResolver(resourceResolver == null ? null : new URIResourceResolver(resourceResolver));
    }

    @Override
    public LSResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    @Override
    public TypeInfoProvider getTypeInfoProvider() {
        return finalProxy.getTypeInfoProvider();
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
        receivingContentHandler.setDocumentLocator(locator);
    }

    /**
     * Start a document. Each document gets a fresh validator, which reports to the error handler set at
     * that time, so that the handler can be reused; the parser's locator is kept across the reset.
     */
    @Override
    public void startDocument() throws SAXException {
        receivingContentHandler.reset();
        receivingContentHandler.setPipelineConfiguration(pipe);
        receivingContentHandler.setDocumentLocator(locator);
        receivingContentHandler.setReceiver(pipe.getConfiguration().getDocumentValidator(
                finalProxy, null, pipe.getParseOptions(), null));
        receivingContentHandler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        receivingContentHandler.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
        receivingContentHandler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) {
        receivingContentHandler.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        receivingContentHandler.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        receivingContentHandler.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        receivingContentHandler.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
        receivingContentHandler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        receivingContentHandler.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) {
        receivingContentHandler.skippedEntity(name);
    }
}
