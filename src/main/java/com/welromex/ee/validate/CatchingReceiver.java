/*
 * Sits in a Receiver pipeline and turns checked XPathExceptions thrown further down into calls on
 * an error listener, so they never reach the code sending events. Each overridden event first
 * tests the shared failed flag. While the flag is clear, the event goes to the superclass, which
 * forwards it to the next receiver. If that throws, the flag is set and the exception is handed to
 * the listener. The flag is never cleared, so each instance reports at most one error and drops
 * every later overridden event, close included. Events not overridden here reach the superclass
 * with no trapping.
 */
package com.welromex.ee.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * This class acts as a Receiver filter that traps any XPathException and passes it to a user-supplied
 * error listener. Once an error has been trapped, all further events are ignored.
 */

public class CatchingReceiver extends ProxyReceiver {

    /**
     * Gets each trapped exception; its error method declares no checked exception, which is why
     * the overridden events can leave out the throws clause of the Receiver interface.
     */
    private UnfailingErrorListener listener;
    // indicates whether an error has already been reported; once set, further events are ignored
    private boolean failed = false;

    /**
     * Both arguments are stored as given; the listener is first used only when an exception is
     * caught.
     */
    public CatchingReceiver(Receiver next, UnfailingErrorListener listener) {
        super(next);
        this.listener = listener;
    }

    /**
     * Open the resource that this receiver receives events relating to
     */

    public void open() {
        if (!failed) {
            try {
                super.open();
            } catch (XPathException err) {
                // The flag is set before the listener runs, so any event that reaches this
                // receiver while the error is being reported is ignored as well.
                failed = true;
                listener.error(err);
            }
        }
    }

    /**
     * Close the output destination, and write out any buffered data
     */

    public void close() {
        if (!failed) {
            try {
                // After a failure close is skipped, so a downstream receiver that threw is never
                // closed through this filter.
                super.close();
            } catch (XPathException err) {
                failed = true;
                listener.error(err);
            }
        }
    }

    /**
     * Notify the start of a document node
     */

    public void startDocument(int properties) {
        if (!failed) {
            try {
                super.startDocument(properties);
            } catch (XPathException err) {
                failed = true;
                listener.error(err);
            }
        }
    }

    /**
     * End of document
     */

    public void endDocument() {
        if (!failed) {
            try {
                super.endDocument();
            } catch (XPathException err) {
                failed = true;
                listener.error(err);
            }
        }
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) {
        if (!failed) {
            try {
                // For example, if startElement throws here, the matching endElement and any
                // attributes or characters that follow are all dropped, leaving the downstream
                // output with an unclosed element.
                super.startElement(elemName, typeCode, location, properties);
            } catch (XPathException err) {
                failed = true;
                listener.error(err);
            }
        }
    }

    public void namespace(NamespaceBindingSet namespaceBindings, int properties) {
        if (!failed) {
            try {
                super.namespace(namespaceBindings, properties);
            } catch (XPathException err) {
                failed = true;
                listener.error(err);
            }
        }
    }

    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, Location location, int properties) {
        if (!failed) {
            try {
                super.attribute(nameCode, typeCode, value, location, properties);
            } catch (XPathException err) {
                failed = true;
                listener.error(err);
            }
        }
    }

    public void startContent() {
        if (!failed) {
            try {
                super.startContent();
            } catch (XPathException err) {
                failed = true;
                listener.error(err);
            }
        }
    }

    public void endElement() {
        if (!failed) {
            try {
                super.endElement();
            } catch (XPathException err) {
                failed = true;
                listener.error(err);
            }
        }
    }

    public void characters(CharSequence chars, Location location, int properties) {
        if (!failed) {
            try {
                super.characters(chars, location, properties);
            } catch (XPathException err) {
                failed = true;
                listener.error(err);
            }
        }
    }

    public void processingInstruction(String target, CharSequence data, Location location, int properties) {
        if (!failed) {
            try {
                super.processingInstruction(target, data, location, properties);
            } catch (XPathException err) {
                failed = true;
                listener.error(err);
            }
        }
    }

    public void comment(CharSequence chars, Location location, int properties) {
        if (!failed) {
            try {
                super.comment(chars, location, properties);
            } catch (XPathException err) {
                failed = true;
                listener.error(err);
            }
        }
    }

    public void append(Item item, Location locationId, int copyNamespaces) {
        if (!failed) {
            try {
                // An exception raised anywhere inside the forwarded append counts as the single
                // failure, and whatever part of the item was already passed on stays downstream.
                super.append(item, locationId, copyNamespaces);
            } catch (XPathException err) {
                failed = true;
                listener.error(err);
            }
        }
    }

}
