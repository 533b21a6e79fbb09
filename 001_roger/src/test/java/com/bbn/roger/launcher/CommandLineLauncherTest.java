package com.bbn.roger.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The launcher run as a user runs it: a child java process on the test class path.
 */
public class CommandLineLauncherTest {

    private static Process launch(String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), CommandLineLauncher.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Reads the child's output until a line contains the text (or the output ends). */
    private static String readUntil(Process process, String text) throws IOException {
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            output.append(line).append('\n');
            if (line.contains(text)) {
                break;
            }
        }
        return output.toString();
    }

    @Test(timeout = 60000)
    public void gatewayStartsFromAConfigurationFileAndPassesMessages() throws Exception {
        Process process = launch("-c", "src/test/resources/gateway/launcher.json");
        try {
            String output = readUntil(process, "Sending message:");
            assertTrue(output, output.contains("Gateway started."));
            assertTrue(output, output.contains("[ LoggingPlugin ]"));
            assertTrue(output, output.contains("Sending message: Message{"));
        } finally {
            process.destroy();
            process.waitFor(20, TimeUnit.SECONDS);
        }
    }

    @Test(timeout = 60000)
    public void missingConfigurationFileEndsWithStatusOne() throws Exception {
        Process process = launch("--config", "src/test/resources/gateway/missing.json");
        String output = readUntil(process, "\u0000");
        assertEquals(output, 1, process.waitFor());
        assertTrue(output, output.contains("An error occurred when starting the gateway"));
        assertFalse(output, output.contains("Exception in thread \"main\""));
    }

    @Test(timeout = 60000)
    public void badArgumentPrintsUsage() throws Exception {
        Process process = launch("--no-such-option");
        String output = readUntil(process, "\u0000");
        assertEquals(output, 0, process.waitFor());
        assertTrue(output, output.contains("Usage: CommandLineLauncher"));
        assertTrue(output, output.contains("--config"));
    }
}
