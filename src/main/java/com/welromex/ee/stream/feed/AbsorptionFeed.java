package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * A {@code AbsorptionFeed} is an abstract supertype of feeds that absorb each selected node
 * into a pending item, and deliver the results in input order once no node remains under construction
 */

public abstract class AbsorptionFeed extends ItemFeed {

	/**
	 * Pending items form a stack because selected nodes can nest; the top is always the innermost
	 * node still open.
	 */
	Stack<PendingItem> valuesUnderConstructionStack = new Stack<>();
	List<Sequence> valuesReadyToBeOutput = new ArrayList<>(5);

	public AbsorptionFeed(Feed result, XPathContext context) {
		super(result, context);
	}

	/**
	 * Notify the {@code Feed} of the start of a selected node in the input.
	 * It is called while the input node is still open. The (empty) node is supplied in the node parameter.
	 * The method returns a receiver to receive the events for the descendants of this node.
	 * A placeholder is reserved in the output list until the node has been delivered.
	 *
	 * @param node   the (empty) input node
	 * @param locationId the location of the events in the input
	 * @return a receiver which will be notified of the descendants of this node
	 */
	@Override
	public final Receiver startSelectedParentNode(final FleetingParentNode node, Location locationId) throws XPathException {
		// The pending item records the index of its placeholder, so a node that starts first keeps
		// its place in the output even if an inner node ends before it.
		final PendingItem item = makePendingItem(valuesReadyToBeOutput.size(), node);
		valuesUnderConstructionStack.push(item);
		// Placeholder only; it is overwritten in endSelectedParentNode before anything is flushed,
		// so the empty string is never delivered.
		valuesReadyToBeOutput.add(StringValue.EMPTY_STRING);
		return item.getGatherer();
	}

	protected abstract PendingItem makePendingItem(int sequenceNr, FleetingParentNode node) throws XPathException;

	public static abstract class PendingItem {
		int sequenceNr;
		public PendingItem(int sequenceNr) {
			this.sequenceNr = sequenceNr;
		}
		public int getSequenceNr() {
			return sequenceNr;
		}
		public abstract Receiver getGatherer() throws XPathException;
		public abstract Sequence<?> deliver() throws XPathException;
		public abstract void rollback();
	}

	/**
	 * Notify the {@code Feed} of the end of a selected node in the input.
	 *
	 * @param locationId the location of the events in the input
	 */
	@Override
	public final void endSelectedParentNode(Location locationId) throws XPathException {
		if (hasFailed()) return;
		PendingItem item = valuesUnderConstructionStack.pop();
		int seq = item.getSequenceNr();
		// Replaces the placeholder reserved at start time with the absorbed value.
		valuesReadyToBeOutput.set(seq, item.deliver());
		// Results are held back until the outermost node ends, so output stays in input order;
		// e.g. with A containing B, A holds slot 0 and B slot 1, and both are flushed when A ends.
		if (valuesUnderConstructionStack.isEmpty()) {
			for (Sequence<?> val: valuesReadyToBeOutput) {
				processItems(val.iterate(), getResult());
			}
			valuesReadyToBeOutput.clear();
		}
	}

	@Override
	public void processItem(Item<?> item) throws XPathException {
		if (hasFailed()) return;
		Sequence<?> value = processGroundedItem(item);
		if (hasFailed()) return;
		// With no node under construction the value can go straight out; otherwise it is queued
		// behind earlier placeholders to keep order.
		if (valuesUnderConstructionStack.isEmpty()) {
			processItems(value.iterate(), getResult());
		} else {
			valuesReadyToBeOutput.add(value);
		}
	}

	protected abstract Sequence<?> processGroundedItem(Item item) throws XPathException;

	@Override
	public void setHasFailed() {
		// Only the innermost pending item is rolled back; any outer items stay on the stack.
		if (!valuesUnderConstructionStack.isEmpty()) {
			PendingItem item = valuesUnderConstructionStack.peek();
			item.rollback();
		}
		super.setHasFailed();
	}

}
