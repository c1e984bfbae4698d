package com.welromex.ee.trans;

import com.welromex.config.EnterpriseConfiguration;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.trans.XPathException;

/**
 * This subclass of ThreadManager is responsible for managing multi-threading within a
 * single transformation or query. Each ThreadManagerEE owns at most one ExecutorService,
 * which is created on first use.
 */

public class ThreadManagerEE extends XPathContextMajor.ThreadManager {

    /**
     * Only the thread limit and the multithreading factory are read from this configuration, and
     * only when the executor is first created.
     */
    private EnterpriseConfiguration config;
    private ExecutorService executorService = null;
    /**
     * Null until activate() runs; waitForChildThreads() also uses a null executorService to mean
     * no child task was ever submitted.
     */
    private CountingCompletionService<Outcome<Boolean>> completionService = null;   // lazily created

    public ThreadManagerEE(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Get the completion service used for this transformation, creating it if necessary
     * @return the CompletionService. If this has not been initialized, it creates an ExecutorService
     * using the configuration's multithreading factory and wraps it in a CountingCompletionService
     */

    public CountingCompletionService<Outcome<Boolean>> getCompletionService() {
        // This unsynchronized check is a fast path only; activate() repeats the test under the
        // lock so just one executor is ever created.
        if (completionService == null) {
            // initialize lazily, so that the ExecutorService is not created unless it is needed
            activate();
        }
        return completionService;
    }

    private synchronized void activate() {
        if (completionService == null) {
            int threads = config.getResultDocumentThreadsLimit();
            // A limit of zero or a negative limit still yields a single worker thread, so
            // submitted tasks always have somewhere to run.
            if (threads < 1) {
                threads = 1;
            }
            executorService = config.getMultithreadingFactory().makeExecutorService(threads);
            // With CallerRunsPolicy, a task the pool rejects runs on the submitting thread instead
            // of raising RejectedExecutionException.
            if (executorService instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor) executorService).setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
            }
            completionService = new CountingCompletionService<>(executorService);
        }
    }

    @Override
    public synchronized void waitForChildThreads() throws XPathException {
        if (executorService == null) {
            // no threads were used
            return;
        }
        try {
            // Each take() blocks until one submitted task finishes, so the loop ends once every
            // counted task has been collected.
            while (completionService.hasUncompletedTasks()) {
                Outcome<Boolean> result = completionService.take().get();
                if (!result.isSuccess()) {
                    // Rethrow the failure of the child task as an XPathException
                    Exception e = result.getException();
                    if (!(e instanceof XPathException)) {
                        e.printStackTrace();
                    }
                    // The first failing child stops the wait; results not yet taken are abandoned,
                    // and the finally block still shuts the pool down.
                    throw XPathException.makeXPathException(e);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            throw new XPathException(e);
        } finally {
            // Shutdown happens on every exit path, so this manager cannot accept new tasks after
            // the first call; later submissions would be rejected.
            executorService.shutdown();
            try {
                // Waits at most ten seconds; tasks still running after that keep running, and only
                // a warning is printed.
                boolean finished = executorService.awaitTermination(10, TimeUnit.SECONDS);
                if (!finished) {
                    System.err.println("Some child xsl:result-document threads have not finished");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
