package com.bbn.roger.plugin.core.synchronization;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.sendTcp;
import static org.junit.Assert.assertEquals;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.TcpSink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * FuzzyLogicMessageSyncPlugin as the synchronization plugin of a disruption-tolerant gateway (TCP
 * in, TCP client out to a listener that is down), backed by a 4 KB InMemoryDataStore, with the
 * shipped FCL rule set and a replacement group manager keyed by the JSON field "track".
 */
public class FuzzyLogicMessageSyncTest {

    private static final String PAD = String.join("", Collections.nCopies(950, "x"));

    private static String line(String track, String text) {
        return "{\"track\":\"" + track + "\",\"text\":\"" + text + "\",\"pad\":\"" + PAD + "\"}\n";
    }

    /** Sends the lines while the listener is down, then starts it; returns the texts released. */
    private static List<String> holdAndRelease(List<String> lines, int expected) throws Exception {
        int in = freePort();
        int out = freePort();
        try (GatewayRunner gw = new GatewayRunner("fuzzy-sync.json", Map.of("IN", "" + in, "OUT", "" + out))) {
            for (String line : lines) {
                sendTcp(in, bytes(line));
            }
            try (TcpSink sink = new TcpSink(out)) {
                long end = System.currentTimeMillis() + GatewayRunner.WAIT_MILLIS;
                while (sink.text().split("\n", -1).length <= expected && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                }
                Thread.sleep(500);
                List<String> texts = new ArrayList<>();
                for (String received : sink.text().split("\n")) {
                    texts.add(received.replaceAll(".*\"text\":\"([^\"]*)\".*", "$1"));
                }
                Collections.sort(texts);
                return texts;
            }
        }
    }

    @Test
    public void theRuleSetDropsTheLowestValueMessageWhenTheStoreIsFull() throws Exception {
        // four messages of about 1 KB fill 3 of the 4 KB: above the 60 % mark, so about 0.8 KB go,
        // the one message the rules value least (the only one that is not urgent)
        List<String> released = holdAndRelease(Arrays.asList(
                line("a", "urgent a"), line("b", "routine b"), line("c", "urgent c"), line("d", "urgent d")), 3);
        assertEquals(Arrays.asList("urgent a", "urgent c", "urgent d"), released);
    }

    @Test
    public void aNewerMessageReplacesTheHeldOneOfItsGroup() throws Exception {
        List<String> released = holdAndRelease(Arrays.asList(
                line("a", "urgent first"), line("b", "urgent other"), line("a", "urgent second")), 2);
        assertEquals(Arrays.asList("urgent other", "urgent second"), released);
    }
}
