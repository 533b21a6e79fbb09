package com.bbn.roger.plugin.core.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.plugin.core.GatewayRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The two example background plugins of gateway/background.json print an event line on
 * System.out: PolynomialBackgroundPlugin at delays that follow its equation (t = t * 2 from 40 ms:
 * 80, 160, 320 ms ...), EventDrivenBackgroundPlugin after each event published on its topic, the
 * sooner the more events have come (10 s, 1 s, then 100 ms).
 */
public class BackgroundGatewayTest {

    private final PrintStream original = System.out;
    private final List<Long> polynomialTimes = new ArrayList<>();
    private final StringBuilder printed = new StringBuilder();

    @Before
    public void captureOut() {
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true) {
            @Override
            public void println(String line) {
                synchronized (printed) {
                    if (line.contains("*** Printing event: hello world")) {
                        polynomialTimes.add(System.currentTimeMillis());
                    }
                    printed.append(line).append('\n');
                }
                original.println(line);
            }
        });
    }

    @After
    public void restoreOut() {
        System.setOut(original);
    }

    /** How many of the published events have been printed. */
    private long eventsPrinted() {
        synchronized (printed) {
            return printed.toString().lines().filter(l -> l.matches(".*Printing event: e[0-9]")).count();
        }
    }

    @Test
    public void polynomialDelaysGrowAndEventsArePrintedSoonerAsMoreCome() throws Exception {
        try (GatewayRunner gw = new GatewayRunner("background.json", Map.of())) {
            for (int i = 1; i <= 5; i++) {
                gw.gateway().getDefaultEventManager().publishEvent("e" + i, "com.bbn.roger.example");
            }
            // the bus may deliver them in another order, and late on a busy machine: whichever
            // arrives fifth is printed 100 ms after it, the third and fourth after 1 s, the first
            // two only after 10 s
            GatewayRunner.waitFor(() -> eventsPrinted() >= 1, 5000);
            assertEquals(1, eventsPrinted());
            GatewayRunner.waitFor(() -> eventsPrinted() >= 3, 5000);
            Thread.sleep(300);
            assertEquals(3, eventsPrinted());
            synchronized (printed) {
                // firings at about 80, 240 and 560 ms: each gap twice the one before
                assertTrue(polynomialTimes.toString(), polynomialTimes.size() >= 3);
                long gap1 = polynomialTimes.get(1) - polynomialTimes.get(0);
                long gap2 = polynomialTimes.get(2) - polynomialTimes.get(1);
                assertEquals(2.0, (double) gap2 / gap1, 0.6);
            }
        }
    }
}
