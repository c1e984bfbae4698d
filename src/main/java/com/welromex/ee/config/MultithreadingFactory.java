/*
 * Creates the objects used for multithreaded evaluation: a mapping iterator that applies an item
 * function across a base sequence, a thread manager bound to the enterprise configuration held
 * here, a fixed-size executor, and plain threads. The configuration given to the constructor is
 * read only by makeThreadManager.
 */
package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.optim.MultithreadedItemMappingIterator;
import com.welromex.ee.trans.ThreadManagerEE;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * This class is responsible for creating instances of those classes and interfaces associated with multithreaded
 * processing.
 */
public class MultithreadingFactory {

    EnterpriseConfiguration config;

    public MultithreadingFactory(EnterpriseConfiguration config) {
        this.config = config;
    }

    public <F extends Item<?>, T extends Item<?>> SequenceIterator<T> makeMultithreadedItemMappingIterator(SequenceIterator<F> base, ItemMappingFunction<F, T> action) throws XPathException {
        return new MultithreadedItemMappingIterator<>(base, action);
    }

    public XPathContextMajor.ThreadManager makeThreadManager() {
        return new ThreadManagerEE(config);
    }

    /**
     * Executors.newFixedThreadPool rejects a thread count of zero or less with
     * IllegalArgumentException, so callers must pass at least 1.
     */
    public ExecutorService makeExecutorService(int threads) {
        return Executors.newFixedThreadPool(threads);
    }

    /**
     * The thread is returned unstarted; the caller must call start().
     */
    public Thread makeThread(Runnable runnable) {
        return new Thread(runnable);
    }
}
