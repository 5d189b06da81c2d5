/*
 * Tests the OcrClient singleton against a local OcrServer that is started once for the class on a
 * port the OS picks. Each test installs a callback that records every call as "onSuccess text" or
 * "onFailure message" in its own list. Each test asserts right after recognize returns, so it
 * relies on the callbacks having run by then.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braveto.orc.OcrCallback;
import com.braveto.orc.OcrClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** recognize against the stand-in OCR server of stubs/, on a free port. */
@RunWith(RobolectricTestRunner.class)
public class OcrClientTest {

    private static final File IMAGE = new File("src/test/resources/hello.png");
    private static HttpServer server;
    private static String url;

    /**
     * JUnit creates a new instance for each test, so the list starts empty in every test.
     */
    private final List<String> calls = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks the OS for a free port, and the URL is built from the port that was actually
        // bound.
        server = OcrServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private void recognize(String url, File image) {
        OcrClient.getInstance().setCallback(new OcrCallback() {
            @Override
            public void onSuccess(String result) {
                calls.add("onSuccess " + result);
            }

            @Override
            public void onFailure(String msg) {
                calls.add("onFailure " + msg);
            }
        });
        OcrClient.getInstance().recognize(url, image);
    }

    @Test
    public void imageTextReachesOnSuccess() {
        recognize(url, IMAGE);
        assertEquals(List.of("onSuccess Hello OCR 2026"), calls);
    }

    @Test
    public void unreadableImageReachesOnFailureWithServerMessage() throws Exception {
        File notImage = File.createTempFile("not-an-image", ".png");
        Files.writeString(notImage.toPath(), "plain words");
        recognize(url, notImage);
        assertEquals(1, calls.size());
        // The (?s) flag lets .* match across newlines in case the server's message spans several
        // lines.
        assertTrue(calls.get(0), calls.get(0).matches("(?s)onFailure .*cannot be read.*"));
    }

    @Test
    public void noAnswerReachesOnFailureWithNull() throws Exception {
        int port;
        // The socket is closed when this block ends, so the port is then free and nothing listens
        // on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        recognize("http://127.0.0.1:" + port + "/", IMAGE);
        // With no server on that port the request gets no answer, and the failure message reaches
        // the callback as null.
        assertEquals(List.of("onFailure null"), calls);
    }
}
