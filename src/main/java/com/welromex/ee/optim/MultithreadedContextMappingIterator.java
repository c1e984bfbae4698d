package com.welromex.ee.optim;

import com.welromex.config.EnterpriseConfiguration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * Iterator class for mapping the items in a sequence, by evaluating a given expression
 * with each item in the sequence as the context item, and concatenating the results.
 * The expression is evaluated in parallel for the members of the base sequence, with "average parallelism"
 * specified by the number of threads.
 * <p/>
 * The processing of N items is broken down into N tasks. Initially up to three tasks per thread
 * are submitted to the ExecutorService, and a further task is submitted each time a result is
 * consumed, leaving it up to the ExecutorService to manage resourcing decisions.
 */

public final class MultithreadedContextMappingIterator implements SequenceIterator<Item<?>> {

    /**
     * base is the caller's focus iterator; each mapOneItem call reads its current item and
     * position, so base must be advanced before each call.
     */
    private FocusIterator<?> base;
    private Expression action;
    private XPathContextMinor context;
    private SequenceIterator stepIterator = null;
    private LastPositionFinder lastPositionFinder;

    private ExecutorService service;
    /**
     * Futures are queued in submission order, so results come out in base-sequence order even when
     * tasks finish out of order.
     */
    private BlockingQueue<Future<Sequence>> resultQueue = new LinkedBlockingQueue<>();

    public MultithreadedContextMappingIterator(Expression action, XPathContextMinor context, final int threads)
            throws XPathException {
        base = context.getCurrentIterator();
        this.action = action;
        this.context = context;
        // last() in worker threads is delegated back to the original context, not computed per
        // task.
        this.lastPositionFinder = context::getLast;
        EnterpriseConfiguration config = (EnterpriseConfiguration) context.getConfiguration();
        this.service = config.getMultithreadingFactory().makeExecutorService(threads);
        // Pre-submits up to 3 × threads items (for example 12 tasks for 4 threads) so that workers
        // have a backlog before the first result is taken.
        for (int n = 0; n++ < 3 * threads; ) {
            Item it = base.next();
            if (it == null) {
                return;
            }
            mapOneItem(context);
        }
    }

    @Override
    public Item next() throws XPathException {
        while (true) {
            if (stepIterator != null) {
                Item nextItem = stepIterator.next();
                if (nextItem != null) {
                    return nextItem;
                }
                stepIterator = null;
            }

            // An empty queue means every submitted task has been consumed and no more base items
            // were submitted, so the sequence is finished.
            Future<Sequence> future = resultQueue.poll();
            if (future == null) {
                close();
                return null;
            } else {
                try {
                    // Blocks until the oldest task completes, keeping output in order.
                    stepIterator = future.get().iterate();
                } catch (InterruptedException e) {
                    throw new XPathException(e);
                } catch (ExecutionException e) {
                    // An XPathException from the task is unwrapped so that the caller sees the
                    // original dynamic error.
                    if (e.getCause() instanceof XPathException) {
                        throw (XPathException) e.getCause();
                    }
                    throw new XPathException(e);
                }
            }
            if (stepIterator == null) {
                return null;
            }
            // Submitting one new task for each result consumed keeps the number of tasks in flight
            // roughly constant. The current() check stops base from being advanced again after it
            // has returned null.
            if (base.current() != null) {
                Item item = base.next();
                if (item != null) {
                    mapOneItem(context);
                }
            }
            Item nextItem = stepIterator.next();
            if (nextItem != null) {
                return nextItem;
            }
            stepIterator = null;
        }
    }

    @Override
    public void close() {
        base.close();
        service.shutdown();
    }

    @Override
    public int getProperties() {
        return 0;
    }

    /*
    * Process one member item of the base sequence
    * */

    private void mapOneItem(final XPathContextMinor context) {
        // Thread-safe way of providing a context for the new thread
        final XPathContext threadContext = XPathContextMajor.newThreadContext(context);
        // Snapshot the focus now. The task runs later, by which time base will have moved on.
        FocusIterator<?> base = context.getCurrentIterator();
        ManualIterator<?> manualIterator = new ManualIterator<>(base.current(), base.position());
        manualIterator.setLastPositionFinder(lastPositionFinder);
        threadContext.setCurrentIterator(manualIterator);
        // Each task gets its own SequenceOutputter as receiver, so pushed output from different
        // threads does not interleave.
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setXPathContext(threadContext);
        SequenceOutputter outputter = new SequenceOutputter(pipe);
        threadContext.setReceiver(outputter);
        int attempts = 0;
        Future<Sequence> future = null;
        // Retry with increasing delays if the executor rejects the task
        while (true) {
            try {
                future = service.submit(() -> {
                    try {
                        return action.iterate(threadContext).materialize();
                    } catch (XPathException  err) {
                        // On the first dynamic error the pool is shut down so no further tasks are
                        // accepted; the error reaches the caller through the future.
                        service.shutdown();
                        throw err;
                    }
                });
                break;
            } catch (RejectedExecutionException e) {
                if (service.isShutdown()) {
                    // The pool was shut down by a failed task; that task's future reports its error.
                    return;
                }
                // Up to 10 retries with exponential back-off: 2, 4, … 1024 ms, about 2 seconds in
                // total. After that the rejection is thrown.
                if (attempts++ < 10) {
                    try {
                        Thread.sleep(1 << attempts);
                    } catch (InterruptedException e1) {
                        // Interruption during back-off gives up and rethrows the original
                        // rejection.
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
        resultQueue.add(future);
    }

}
