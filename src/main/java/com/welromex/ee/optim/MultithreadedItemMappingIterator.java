package com.welromex.ee.optim;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * Iterator class for mapping the items in a sequence, by applying a given MappingFunction
 * to each item in the sequence. The function should not be capable of returning a sequence.
 * The function is applied in parallel to each member of the base sequence.
 * <p/>
 * This implementation is aimed at the case where the number of threads is typically equal to the
 * number of available processors; the processing of N items is broken down into N tasks, and the tasks
 * are submitted to the ExecutorService as and when available, leaving it up to the ExecutorService to
 * manage resourcing decisions.
 *
 */

public class MultithreadedItemMappingIterator<F extends Item<?>, T extends Item<?>> extends ItemMappingIterator<F, T> {

    private ExecutorService service;
    /**
     * Futures are queued in submission order, so results keep the base-sequence order.
     */
    private BlockingQueue<Future<T>> resultQueue = new LinkedBlockingQueue<>();

    public MultithreadedItemMappingIterator(SequenceIterator<F> base, ItemMappingFunction<F, T> action)
            throws XPathException {
        super(base, action);

        // The pool is sized to the available processor count, with a minimum of 1.
        int maxThreads = getMaxThreads();
        service = makeExecutorService(maxThreads);
        // The pre-increment runs the loop at most 3 × maxThreads − 1 times, for example 11 items
        // when there are 4 processors.
        for (int n = 0; ++n < maxThreads * 3; ) {
            F it = base.next();
            if (it == null) {
                return;
            }
            mapOneItem(it);
        }
    }

    protected int getMaxThreads() {
        int maxThreads = Runtime.getRuntime().availableProcessors();
        if (maxThreads <= 0) {
            maxThreads = 1;
        }
        return maxThreads;
    }

    protected ExecutorService makeExecutorService(int maxThreads) {
        return Executors.newFixedThreadPool(maxThreads);
    }

    /**
     * Return the next item in the sequence
     */

    @Override
    public T next() throws XPathException {
        while (true) {
            // Each call to next() submits at most one more base item before taking the oldest
            // result, keeping the backlog constant until base is exhausted.
            F nextIn = getBaseIterator().next();
            if (nextIn != null) {
                mapOneItem(nextIn);
            }
            try {
                Future<T> future = resultQueue.poll();
                // An empty queue after base runs out means every result has been delivered.
                if (future == null) {
                    service.shutdown();
                    return null;
                }

                T result = future.get();
                // NullItem marks an input that mapped to nothing. It is skipped so that an empty
                // mapping is not taken for the end of the sequence.
                if (result instanceof NullItem) {
                    continue;
                }
                return result;
            } catch (InterruptedException e) {
                throw new XPathException(e);
            } catch (ExecutionException e) {
                // An XPathException thrown inside a task is unwrapped so that the caller sees the
                // original error.
                if (e.getCause() instanceof XPathException) {
                    throw (XPathException) e.getCause();
                }
                throw new XPathException(e);
            }
        }
    }

    /**
     * Close the iterator
     */

    @Override
    public void close() {
        super.close();
        service.shutdown();
    }

    /**
     * Process one member item of the base sequence
     */

    private void mapOneItem(F in) {
        try {
            Future<T> future = service.submit(new CallableAction(getMappingFunction(), in));
            resultQueue.add(future);
        } catch (RejectedExecutionException e) {
            // The pool was shut down by a failed task; that task's future reports its error.
        }
    }


    /**
     * A marker needed because a Future cannot return null as an item.
     */
    private static class NullItem extends ObjectValue<Boolean> {
        public NullItem(Boolean success) {
            super(success);
        }
    }

    private class CallableAction<F extends Item<?>, T extends Item<?>> implements Callable<Item> {
        private ItemMappingFunction<F, T> action;
        private F input;

        public CallableAction(ItemMappingFunction<F, T> action, F input) {
            this.action = action;
            this.input = input;
        }

        @Override
        public Item call() throws XPathException {
            try {
                T out = action.mapItem(input);
                if (out != null) {
                    return out;
                }
                return new NullItem(true);
            } catch (XPathException e) {
                // The first failing task shuts the pool down so no new tasks are accepted; the
                // exception reaches the caller through the future.
                service.shutdown();
                throw(e);
            }
        }
    }
}
