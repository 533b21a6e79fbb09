/*
 * Static HTTP helpers for the UI tests: get and post send a request and return the body through
 * body, which first asserts the expected status; await repeats get until the body contains a text.
 */
package com.bbn.roger.plugin.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

/** HTTP requests of the UI tests: the answer's body, after checking its status. */
final class Http {

    /**
     * Only static methods; no instances.
     */
    private Http() {
    }

    /**
     * Expects status 200; any other status fails the calling test.
     */
    static String get(String url) throws IOException {
        return body((HttpURLConnection) new URL(url).openConnection(), 200);
    }

    /** Posts the fields form-encoded, as a browser sends an HTML form. */
    static String post(String url, Map<String, String> fields) throws IOException {
        // URLEncoder encodes spaces as "+", so key "message content" is sent as "message+content".
        StringJoiner form = new StringJoiner("&");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            form.add(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes HttpURLConnection send the request as POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return body(connection, 200);
    }

    static String body(HttpURLConnection connection, int status) throws IOException {
        // getResponseCode sends the request; checking it first gives a failure naming the URL,
        // instead of the exception getInputStream throws on error statuses.
        assertEquals(connection.getURL().toString(), status, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Asks the URL again until the answer contains the text, for at most twenty seconds. */
    static String await(String url, String expected) throws Exception {
        String body = get(url);
        // At most 200 retries 100 ms apart, about twenty seconds plus request time.
        for (int i = 0; i < 200 && !body.contains(expected); i++) {
            Thread.sleep(100);
            body = get(url);
        }
        // After the last try the assertion shows the final body when the text never appeared.
        assertTrue(body, body.contains(expected));
        return body;
    }
}
