package com.welromex.ee.stream;

import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.functions.AccumulatorFn;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * Extension of AccumulatorRegistry for use with the streaming enterprise edition. Specifically, the
 * function getStreamingAccumulatorValue() handles the case where the node is a streamed node
 */

public class AccumulatorRegistryEE extends AccumulatorRegistry {

    /**
     * Register a set of (streamable) accumulators that are used by a given (streamed) source document
     * @param watchManager the watch manager to which the accumulators are to registered
     * @param accumulators the accumulators to be registered
     * @return a Map allowing a *fleeting* node representing a streamed document root to find the
     *     watches registered for each relevant accumulator
     * @throws XPathException if a dynamic error occurs while evaluating the accumulator
     */

    public static Map<Accumulator, AccumulatorWatch> registerSelectedAccumulators(WatchManager watchManager, Set<? extends Accumulator> accumulators) throws XPathException {
        // One watch per accumulator. Because the input is a Set, no accumulator is registered
        // twice. An empty set gives an empty map, and any later lookup then fails in
        // getStreamingAccumulatorValue.
        Map<Accumulator, AccumulatorWatch> watchMap = new HashMap<>();
        for (Accumulator acc : accumulators) {
            AccumulatorWatch watch = new AccumulatorWatch(acc);
            watch.setWatchManager(watchManager);
            // The watch is registered with the manager before being put in the map, so every watch
            // reachable from the map is already receiving events.
            watchManager.addWatch(watch, true);
            watchMap.put(acc, watch);
        }
        return watchMap;
    }

    /**
     * Get the value of an accumulator for a supplied node when the node is a FleetingNode, which can
     * be used only where the accumulator is declared streamable
     *
     * @param node        the supplied node. This must be an element node.
     * @param accumulator the accumulator whose value is required
     * @param phase       indicates whether the pre-descent or post-descent value is required
     * @return the required value, or null if the supplied node is not a FleetingNode
     */

    @Override
    public Sequence<?> getStreamingAccumulatorValue(NodeInfo node, Accumulator accumulator, AccumulatorFn.Phase phase) throws XPathException {
        // Unstreamed nodes return null here, which leaves the caller to compute the value in some
        // other way.
        if (node instanceof FleetingNode) {
            if (!accumulator.isDeclaredStreamable()) {
                throw new XPathException("Cannot get accumulator value for a streamed node unless the " +
                        "accumulator is declared streamable", "XTDE3362");
            }
            // Watches are looked up through the streamed document root; an accumulator missing
            // from that root's map was not selected for this document.
            FleetingDocumentNode root = (FleetingDocumentNode) node.getRoot();
            Map<Accumulator, AccumulatorWatch> watchMap = root.getAccumulatorWatchMap();
            AccumulatorWatch accumulatorWatch = watchMap == null ? null : watchMap.get(accumulator);
            if (accumulatorWatch == null) {
                throw new XPathException("The accumulator " + accumulator.getAccumulatorName().getDisplayName() +
                        " is not in use for the current streamed document (check @use-accumulators)", "XTDE3362");
            }
            if (phase == AccumulatorFn.Phase.BEFORE) {
                // If the watch is at this very node's pre-descent step, the value is still being
                // computed, so the call would depend on itself.
                if (accumulatorWatch.getCurrentPredescentNode() == node) {
                    throw new XPathException("Evaluation of accumulator " + accumulator.getAccumulatorName().getDisplayName() +
                                                     " requires access to its own value", "XTDE3400");
                }
                return accumulatorWatch.getPreDescentValue((FleetingNode) node);
            } else {
                // The post-descent value is only available once the watch has finished the
                // post-descent phase for the current node.
                if (!accumulatorWatch.isDonePostDescent()) {
                    throw new XPathException("Cannot call accumulator-after except during the post-descent phase of a streaming template", "XTDE3420");
                } else {
                    return accumulatorWatch.getPostDescentValue();
                }
            }
        } else {
            return null;
        }
    }

}
