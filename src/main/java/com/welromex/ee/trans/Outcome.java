package com.welromex.ee.trans;

/**
 * The outcome of a task run in another thread: either the value it delivered or the exception
 * that ended it. Holding the failure as a value lets it cross the thread boundary and be
 * rethrown by whichever thread collects the outcome.
 *
 * @param <T> the type of the value delivered on success
 */

public class Outcome<T> {

    private T result;
    private Exception exception;

    /**
     * Create the outcome of a task that succeeded
     *
     * @param result the value the task delivered
     */

    public Outcome(T result) {
        this.result = result;
    }

    /**
     * Create the outcome of a task that failed
     *
     * @param exception the exception that ended the task
     */

    public Outcome(Exception exception) {
        this.exception = exception;
    }

    /**
     * Ask whether the task succeeded
     *
     * @return true if the task delivered a value, false if it failed with an exception
     */

    public boolean isSuccess() {
        return exception == null;
    }

    /**
     * Get the value the task delivered
     *
     * @return the value, or null if the task failed
     */

    public T getResult() {
        return result;
    }

    /**
     * Get the exception that ended the task
     *
     * @return the exception, or null if the task succeeded
     */

    public Exception getException() {
        return exception;
    }
}
