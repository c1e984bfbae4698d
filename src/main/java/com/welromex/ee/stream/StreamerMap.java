package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.AccumulatorAfterStreamer;
import com.welromex.ee.stream.adjunct.BooleanFnStreamer;
import com.welromex.ee.stream.adjunct.CodepointsToStringStreamer;
import com.welromex.ee.stream.adjunct.CountStreamer;
import com.welromex.ee.stream.adjunct.CurrentMergeGroupStreamer;
import com.welromex.ee.stream.adjunct.DeepEqualStreamer;
import com.welromex.ee.stream.adjunct.DistinctValuesStreamer;
import com.welromex.ee.stream.adjunct.EmptyStreamer;
import com.welromex.ee.stream.adjunct.ExistsStreamer;
import com.welromex.ee.stream.adjunct.FilterFnStreamer;
import com.welromex.ee.stream.adjunct.FoldStreamer;
import com.welromex.ee.stream.adjunct.IndexOfStreamer;
import com.welromex.ee.stream.adjunct.InsertBeforeStreamer;
import com.welromex.ee.stream.adjunct.MapEntryStreamer;
import com.welromex.ee.stream.adjunct.MinimaxStreamer;
import com.welromex.ee.stream.adjunct.NewMapStreamer;
import com.welromex.ee.stream.adjunct.NotFnStreamer;
import com.welromex.ee.stream.adjunct.OutermostStreamer;
import com.welromex.ee.stream.adjunct.RemoveStreamer;
import com.welromex.ee.stream.adjunct.SnapshotFnStreamer;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.adjunct.StringFnStreamer;
import com.welromex.ee.stream.adjunct.SubsequenceStreamer;
import com.welromex.ee.stream.adjunct.TraceStreamer;
import com.welromex.ee.stream.adjunct.TreatFnStreamer;
import com.welromex.ee.stream.adjunct.XmlToJsonFnStreamer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The table of streaming implementations of system functions. A system function names its
 * streaming implementation through {@code getStreamerName()} (for example "Count" for fn:count,
 * "Fold" for fn:sum, fn:avg and fn:string-join); this class maps that name to the adjunct that
 * analyses and streams calls on the function.
 */

public class StreamerMap {

    private static final Map<String, Supplier<? extends StreamingAdjunct>> streamers = new HashMap<>(40);

    static {
        streamers.put("AccumulatorAfter", AccumulatorAfterStreamer::new);
        streamers.put("BooleanFn", BooleanFnStreamer::new);
        streamers.put("CodepointsToString", CodepointsToStringStreamer::new);
        streamers.put("Count", CountStreamer::new);
        streamers.put("CurrentMergeGroup", CurrentMergeGroupStreamer::new);
        streamers.put("DeepEqual", DeepEqualStreamer::new);
        streamers.put("DistinctValues", DistinctValuesStreamer::new);
        streamers.put("Empty", EmptyStreamer::new);
        streamers.put("Exists", ExistsStreamer::new);
        streamers.put("FilterFn", FilterFnStreamer::new);
        streamers.put("Fold", FoldStreamer::new);
        streamers.put("IndexOf", IndexOfStreamer::new);
        streamers.put("InsertBefore", InsertBeforeStreamer::new);
        streamers.put("MapEntry", MapEntryStreamer::new);
        streamers.put("Minimax", MinimaxStreamer::new);
        streamers.put("NewMap", NewMapStreamer::new);
        streamers.put("NotFn", NotFnStreamer::new);
        streamers.put("Outermost", OutermostStreamer::new);
        streamers.put("Remove", RemoveStreamer::new);
        streamers.put("SnapshotFn", SnapshotFnStreamer::new);
        streamers.put("StringFn", StringFnStreamer::new);
        streamers.put("Subsequence", SubsequenceStreamer::new);
        streamers.put("Trace", TraceStreamer::new);
        streamers.put("TreatFn", TreatFnStreamer::new);
        streamers.put("XmlToJsonFn", XmlToJsonFnStreamer::new);
    }

    private StreamerMap() {
    }

    /**
     * Get a new streaming adjunct for calls on a system function
     *
     * @param streamerName the streamer name of the function, as returned by its
     *                     {@code getStreamerName()} method; may be null
     * @return a new (unbound) adjunct for the function, or null if the function has no streaming
     * implementation of its own, in which case the general streamability rules apply to it
     */

    public static StreamingAdjunct getStreamingAdjunct(String streamerName) {
        if (streamerName == null) {
            return null;
        }
        Supplier<? extends StreamingAdjunct> maker = streamers.get(streamerName);
        return maker == null ? null : maker.get();
    }
}
