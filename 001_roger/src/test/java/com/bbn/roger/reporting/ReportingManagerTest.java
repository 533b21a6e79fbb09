/*
 * Runs the same metrics configuration once per reporting level, each time in a fresh gateway with
 * its own temp folder. A programmatic input turns an Integer into a message addressed to it. After
 * three messages are sent, the test checks the system counts at every level, the logger's
 * per-plugin count from "medium" up, and per-message records only at "high".
 */
package com.bbn.roger.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.io.api.MessageCreator;
import com.bbn.roger.services.GatewayRunner;
import com.bbn.roger.storage.TreeCommonStore;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With useReportingManager set, the gateway counts started and sent messages at every reporting
 * level, adds per-plugin counts from "medium" up, and keeps each message's history at "high".
 */
public class ReportingManagerTest {

  private static final int MESSAGES = 3;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void eachReportingLevelTracksItsMetrics() throws Exception {
    // The gateway is shut down at the end of each pass, so the counts of one level never carry
    // into the next.
    for (String level : new String[] {"low", "medium", "high"}) {
      GatewayImpl gateway = GatewayRunner.start(
          "src/test/resources/com/bbn/roger/reporting/metrics.json",
          Collections.singletonMap("reportingLevel", level), tmp.newFolder(level),
          new TreeCommonStore(), g -> g.addInputPlugin("in", (MessageCreator<Integer>) dest -> {
            // The Integer passed to addMessage, 7 below, becomes the message's only destination.
            Message message = new Message();
            message.addDestination(dest);
            return message;
          }));
      try {
        ReportingManager metrics = gateway.getReportingManager();
        assertEquals(ReportingManagerImpl.class, metrics.getClass());
        for (int i = 0; i < MESSAGES; i++) {
          gateway.addMessage("in", 7);
        }
        // Waits until sent equals 3. messagesStarted is read only afterwards, so all three starts
        // have been counted by then.
        assertTrue(level + ": sent " + metrics.getSystemMetrics().getSentMessages(),
            GatewayRunner.waitFor(
                () -> metrics.getSystemMetrics().getSentMessages() == MESSAGES, 20000));
        assertEquals(level, MESSAGES, metrics.getSystemMetrics().getMessagesStarted());

        long loggerCount = metrics.getPluginMetrics().get("logger").getMessagesProcessed();
        // At "low" no per-plugin counting happens, so the logger reports 0; at "medium" and "high"
        // it reports 3.
        assertEquals(level, "low".equals(level) ? 0 : MESSAGES, loggerCount);

        assertEquals(level, "high".equals(level) ? MESSAGES : 0,
            metrics.getMessageMetrics().size());
        // Runs only at "high", where each of the 3 records must have reached SENT.
        for (RogerMessageMetric messageMetric : metrics.getMessageMetrics().values()) {
          assertEquals(MessageStatus.SENT, messageMetric.getMessageStatus());
        }
      } finally {
        gateway.shutdown();
      }
    }
  }
}
