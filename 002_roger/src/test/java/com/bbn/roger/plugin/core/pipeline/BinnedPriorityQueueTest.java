/*
 * Tests the binned priority queue plug-in directly, without a gateway. Each test builds a
 * configured and initialized queue through the queue helper, puts messages whose only set field is
 * the priority, and checks the order or mix that take hands back. One test uses the default strict
 * scheduler, one blocks a taker across a clear, and one sets up two bins weighted 1 and 3 for the
 * weighted-fair scheduler.
 */
package com.bbn.roger.plugin.core.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The binned queue hands out by strict priority, or by weighted random choice between bins. */
public class BinnedPriorityQueueTest {

    private static Message withPriority(int priority) {
        Message m = new Message();
        m.setPriority(priority);
        return m;
    }

    /**
     * Calls configure before initialize. An empty map leaves every setting at its default, which
     * the first two tests use as the strict scheduler. The second configure argument is passed as
     * null.
     */
    private static BinnedPriorityQueueWithSchedulerPlugin queue(Map<String, Object> config)
            throws Exception {
        BinnedPriorityQueueWithSchedulerPlugin q = new BinnedPriorityQueueWithSchedulerPlugin();
        q.configure(config, null);
        q.initialize();
        return q;
    }

    @Test
    public void strictSchedulerHandsOutHighestPriorityFirst() throws Exception {
        BinnedPriorityQueueWithSchedulerPlugin q = queue(new HashMap<>());
        for (int p : new int[] {2, 9, 0, 5, 12, 5}) {
            q.put(withPriority(p));
        }
        List<Integer> taken = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            taken.add(q.take().getPriority());
        }
        // 12 is above the range 0..9 and shares the top bin with 9, in arrival order
        assertEquals(List.of(9, 12, 5, 5, 2, 0), taken);
    }

    @Test
    public void aTakerWaitingWhileTheQueueIsClearedGetsTheNextMessage() throws Exception {
        BinnedPriorityQueueWithSchedulerPlugin q = queue(new HashMap<>());
        CompletableFuture<Message> taken = CompletableFuture.supplyAsync(() -> {
            try {
                return q.take();
            } catch (QueueInteractionException e) {
                // A Supplier cannot throw a checked exception, so the queue's exception is
                // rewrapped, and get then reports it as an ExecutionException.
                throw new IllegalStateException(e);
            }
        });
        // The pause gives the async take time to block on the empty queue before clear runs. The
        // five-second bound on get turns a taker that never wakes into a failure instead of a
        // hang.
        Thread.sleep(200);
        q.clear();
        q.put(withPriority(4));
        assertEquals(4, taken.get(5, TimeUnit.SECONDS).getPriority());
    }

    @Test
    public void weightedFairSchedulerDrawsBinsByWeight() throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("PriorityRangeMin", 0);
        config.put("PriorityRangeMax", 1);
        config.put("schedulerType", "WeightedFair");
        config.put("schedulerBinWeights", new int[] {1, 3});
        BinnedPriorityQueueWithSchedulerPlugin q = queue(config);
        for (int i = 0; i < 400; i++) {
            q.put(withPriority(0));
            q.put(withPriority(1));
        }
        int high = 0;
        for (int i = 0; i < 400; i++) {
            // Priorities are only 0 or 1, so the sum counts draws from the priority-1 bin. That
            // bin holds 400, more than the 350 the assertion allows, so it never runs dry in a
            // passing run.
            high += q.take().getPriority();
        }
        // three of four draws from the bin of priority 1 (about 300; the spread is about 9)
        assertTrue("high-priority draws: " + high, high > 250 && high < 350);
    }
}
