/*
 * Runs a push-mode Pusher on its own thread and delivers its output as a pull iterator. The
 * provider thread writes each item into a bounded queue of Outcome entries, ending with a private
 * stopper item, or with a single failed Outcome on error. The iterator takes from that queue,
 * blocking until something arrives. Closing it interrupts the provider, which then stops with a
 * consumer-notified QuitParsingException.
 */
package com.welromex.ee.stream;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.trans.Outcome;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * Delivers the results of an expression implemented in push mode as a pull mode (iterator)
 */

public class PushToPull {

    public interface Pusher {
        void push(XPathContext context) throws XPathException;
    }

    private Pusher expression;
    private XPathContext context;
    /**
     * The capacity of 50 bounds how far the provider runs ahead: put blocks when the queue is full
     * until the consumer takes an item.
     */
    private final BlockingQueue<Outcome<Item>> queue = new ArrayBlockingQueue<>(50);
    /**
     * next() compares against this by identity, so a "finished" string produced by the expression
     * itself is not taken as the end.
     */
    private final Item stopper = new StringValue("finished");

    public PushToPull(Pusher expression, final XPathContext context) {
        this.expression = expression;
        this.context = context;
    }

    private class QueueWriter extends SequenceWriter {

        public QueueWriter(PipelineConfiguration pipe) {
            super(pipe);

        }

        @Override
        public void write(Item item) throws XPathException {
            // Checking the flag before put lets close() stop the provider even when put would not
            // block; true marks the quit as coming from the consumer.
            if (Thread.currentThread().isInterrupted()) {
                throw new QuitParsingException(true);
            }
            try {
                queue.put(new Outcome<>(item));
            } catch (InterruptedException e) {
                throw new QuitParsingException(true);
            }
        }

        public void notify(XPathException exception) {
            try {
                // Clearing first drops unread items, so put cannot block on a full queue and the
                // error is the next thing the consumer takes.
                queue.clear();
                queue.put(new Outcome<Item>(exception));
            } catch (InterruptedException e) {
                // no action
            }
        }

    }

    private class Provider implements Runnable {

        @Override
        public void run() {
            PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
            pipe.setXPathContext(context);
            QueueWriter writer = new QueueWriter(pipe);

            XPathContext minorContext = context.newMinorContext();
            minorContext.setReceiver(writer);

            try {
                expression.push(minorContext);
                writer.write(stopper);
            } catch (QuitParsingException quit) {
                // A quit not raised by the consumer is a normal end, so the stopper is still
                // written; after a consumer quit nothing more is written.
                if (!quit.isNotifiedByConsumer()) {
                    try {
                        writer.write(stopper);
                    } catch (XPathException e) {
                        e.printStackTrace();
                    }
                }
            } catch (XPathException err) {
                writer.notify(err);
            }
        }

    }

    public SequenceIterator<Item<?>> getIterator() {

        EnterpriseConfiguration config = (EnterpriseConfiguration)context.getConfiguration();
        // The thread comes from the configuration's multithreading factory and starts at once, so
        // output is produced before the first next().
        Thread provider = config.getMultithreadingFactory().makeThread(new Provider());

        provider.start();

        return new SequenceIterator<Item<?>>() {
            boolean allDone = false;

            @Override
            public Item next() throws XPathException {
                // Once the stopper has been seen or close() has run, the queue would stay empty
                // and take() would block forever.
                if (allDone) {
                    return null;
                }
                try {
                    Outcome<Item> next = queue.take();
                    if (!next.isSuccess()) {
                        throw XPathException.makeXPathException(next.getException());
                    }
                    Item item = next.getResult();
                    if (item == stopper) {
                        allDone = true;
                        return null;
                    } else {
                        return item;
                    }
                } catch (InterruptedException e) {
                    throw new XPathException(e);
                }
            }

            @Override
            public void close() {
                allDone = true;
                // The interrupt either wakes a put blocked on a full queue or is seen by the next
                // write; both throw QuitParsingException(true).
                provider.interrupt();
            }
        };
    }


}
