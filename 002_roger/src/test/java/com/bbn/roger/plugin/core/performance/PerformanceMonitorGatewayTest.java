package com.bbn.roger.plugin.core.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.plugin.core.GatewayRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * PeriodicMessageIngressAdapter makes three messages for tcp://127.0.0.1:9000; the IFP gives
 * them priority 6 and sends them to PerformanceMonitorEgressPlugin, registered for that address,
 * which writes one CSV row each to gateway_output.csv in the working directory: message ID, time
 * in the gateway, payload size, priority, then the configured metadata.
 */
public class PerformanceMonitorGatewayTest {

    @Test
    public void writesOneCsvRowPerMessage() throws Exception {
        Path csv = Path.of("gateway_output.csv");
        try {
            List<String> rows;
            try (GatewayRunner gw = new GatewayRunner("performance.json", Map.of())) {
                long end = System.currentTimeMillis() + GatewayRunner.WAIT_MILLIS;
                do {
                    Thread.sleep(50);
                    rows = Files.exists(csv) ? Files.readAllLines(csv) : List.of();
                } while (rows.size() < 3 && System.currentTimeMillis() < end);
            }
            assertEquals(3, rows.size());
            for (String row : rows) {
                String[] columns = row.split(",");
                assertEquals(row, 5, columns.length);
                long latencyNanos = Long.parseLong(columns[1]);
                assertTrue(row, latencyNanos >= 0 && latencyNanos < 60_000_000_000L);
                assertEquals("6", columns[3]);
                assertEquals("sensor-1", columns[4]);
            }
        } finally {
            Files.deleteIfExists(csv);
        }
    }
}
