import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A small WebSocket client for the search-and-rescue planning gateway (config/osppre.json):
 * connects to the URL, sends the text if one is given, and prints what comes back for ten seconds
 * or until the gateway closes the connection.
 *
 * Usage: java config/osppre-client.java <ws-url> [<text>]
 */
public class OsppreClient {
    public static void main(String[] args) throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(args[0]), new WebSocket.Listener() {
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            System.out.println(text);
                            text.setLength(0);
                        }
                        webSocket.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                        closed.countDown();
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        if (args.length > 1) {
            socket.sendText(args[1], true).get(10, TimeUnit.SECONDS);
        }
        closed.await(10, TimeUnit.SECONDS);
    }
}
