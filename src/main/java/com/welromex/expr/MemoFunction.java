package com.welromex.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * A memo function (<code>saxon:memo-function="yes"</code> in XSLT,
 * <code>%saxon:memo-function</code> in XQuery): a user function that remembers, for the length of
 * one transformation or query run, the result of each call, and returns it again for a later call
 * with the same arguments instead of evaluating the body. Atomic arguments are compared by value,
 * nodes and other items by identity.
 */
public class MemoFunction extends UserFunction {

    /**
     * Ask whether this is a memo function
     *
     * @return true
     */
    @Override
    public boolean isMemoFunction() {
        return true;
    }

    /**
     * Call the function, taking the result from the cache of the current run when the same
     * arguments were supplied before
     */
    @Override
    public Sequence<?> call(XPathContext context, Sequence[] actualArgs) throws XPathException {
        Controller controller = context.getController();
        if (controller == null) {
            return super.call(context, actualArgs);
        }
        Sequence[] args = new Sequence[actualArgs.length];
        List<Object> key = new ArrayList<>();
        for (int i = 0; i < actualArgs.length; i++) {
            GroundedValue<?> value = actualArgs[i].iterate().materialize();
            args[i] = value;
            SequenceIterator<?> iter = value.iterate();
            Item item;
            while ((item = iter.next()) != null) {
                key.add(item instanceof AtomicValue ? ((AtomicValue) item).asMapKey()
                        : item instanceof NodeInfo ? item : new Identity(item));
            }
            key.add(Separator.INSTANCE);
        }
        Map<List<Object>, Sequence<?>> cache = getCache(controller);
        Sequence<?> result = cache.get(key);
        if (result == null) {
            result = super.call(context, args).iterate().materialize();
            cache.put(key, result);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<List<Object>, Sequence<?>> getCache(Controller controller) {
        synchronized (controller) {
            Map<List<Object>, Sequence<?>> cache =
                    (Map<List<Object>, Sequence<?>>) controller.getUserData(this, "memo-function-cache");
            if (cache == null) {
                cache = new ConcurrentHashMap<>();
                controller.setUserData(this, "memo-function-cache", cache);
            }
            return cache;
        }
    }

    /**
     * Key part for an item compared by identity
     */
    private static final class Identity {
        private final Object item;

        Identity(Object item) {
            this.item = item;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Identity && ((Identity) other).item == item;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(item);
        }
    }

    /**
     * Key part that marks the end of one argument
     */
    private enum Separator {
        INSTANCE
    }
}
