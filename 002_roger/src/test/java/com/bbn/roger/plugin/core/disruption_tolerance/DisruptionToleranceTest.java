package com.bbn.roger.plugin.core.disruption_tolerance;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.sendTcp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.plugin.core.GatewayRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * TCP in, TCP client out to a listener that is down: the gateway holds the messages (synchronization
 * service), its disruption scheduler asks the client to reconnect, and once the listener is up the
 * normal scheduler releases the held messages, in order and at its own pace.
 */
public class DisruptionToleranceTest {

    private static final String SCHEDULING = "com.bbn.roger.plugin.core.disruption_tolerance.scheduling.";
    private static final String TERMINATION = "com.bbn.roger.plugin.core.disruption_tolerance.termination.";
    private static final List<String> HELD = Arrays.asList("one", "two", "three");

    private static Map<String, String> config(int in, int out, String release, String releaseParameters,
            String cleanCache, String cleanCacheParameters) {
        Map<String, String> values = new HashMap<>();
        values.put("IN", "" + in);
        values.put("OUT", "" + out);
        values.put("RELEASE", SCHEDULING + release);
        values.put("RELEASE_PARAMETERS", releaseParameters);
        values.put("CLEAN_CACHE", TERMINATION + cleanCache);
        values.put("CLEAN_CACHE_PARAMETERS", cleanCacheParameters);
        return values;
    }

    /** Sends the lines one by one while the listener is down, then starts it; returns the arrival gaps. */
    private static long[] holdAndRelease(String release, String releaseParameters) throws Exception {
        int in = freePort();
        int out = freePort();
        try (GatewayRunner gw = new GatewayRunner("disruption.json",
                config(in, out, release, releaseParameters, "NoTerminationCondition", "{}"))) {
            for (String line : HELD) {
                sendTcp(in, bytes(line + "\n"));
            }
            Thread.sleep(500);
            try (LineSink sink = new LineSink(out)) {
                assertEquals(HELD, sink.await(HELD.size(), 15_000));
                List<Long> times = sink.times();
                return new long[] {times.get(1) - times.get(0), times.get(2) - times.get(1)};
            }
        }
    }

    @Test
    public void fixedReleaseSendsTheHeldMessagesInOrderOneEachDelay() throws Exception {
        long[] gaps = holdAndRelease("FixedReleasePlugin", "{ \"num_messages\": 1, \"delay\": 400 }");
        // the gaps are measured where the lines arrive, after each has crossed the worker threads
        // and the connection, so a loaded machine can narrow a gap as well as widen it
        for (long gap : gaps) {
            assertTrue("gap " + gap, gap >= 200 && gap < 1500);
        }
    }

    @Test
    public void exponentialBackoffDoublesTheWaitBetweenReleases() throws Exception {
        long[] gaps = holdAndRelease("ExponentialBackoffPlugin",
                "{ \"num_messages\": 1, \"multiplier\": 2, \"max_delay\": 10000 }");
        // releases at 0, 1000 and 3000 ms (as arrivals, with room for delays on the way)
        assertTrue("first gap " + gaps[0], gaps[0] >= 700 && gaps[0] < 1800);
        assertTrue("second gap " + gaps[1], gaps[1] >= 1500 && gaps[1] < 3000);
    }

    @Test
    public void timeoutTerminationDropsWhatWasHeldForAConnectionThatStaysDead() throws Exception {
        int in = freePort();
        int out = freePort();
        try (GatewayRunner gw = new GatewayRunner("disruption.json",
                config(in, out, "FixedReleasePlugin", "{ \"delay\": 100 }",
                        "TimeoutTerminationCondition", "{ \"timeout\": 300, \"time_unit\": \"milliseconds\" }"))) {
            sendTcp(in, bytes("stale\n"));
            // well past the 300 ms timeout: nothing shows when the held message has been dropped
            Thread.sleep(1500);
            try (LineSink sink = new LineSink(out)) {
                // the reconnect comes within the disruption scheduler's 200 ms; then a new message
                Thread.sleep(600);
                sendTcp(in, bytes("fresh\n"));
                assertEquals(Arrays.asList("fresh"), sink.await(1, 10_000));
                Thread.sleep(300);
                assertEquals(Arrays.asList("fresh"), sink.await(2, 0));
            }
        }
    }
}
