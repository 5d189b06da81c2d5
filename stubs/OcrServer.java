// Stand-in for the OCR web service, which can't be had here: reads the form that OcrClient posts
// and hands its image to Debian's tesseract. Start: java stubs/OcrServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class OcrServer {

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OcrServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        String answer = "the form has no image part";
        try {
            Map<String, String> form = readForm(exchange);
            if (form.containsKey("image")) {
                answer = tesseract(form.get("image").getBytes(ISO_8859_1),
                        "CHN_ENG".equals(form.get("languagetype")) ? "chi_sim+eng" : "eng");
                status = 200;
            }
        } catch (IOException | InterruptedException e) {
            status = 500;
            answer = String.valueOf(e.getMessage());
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The form's parts by name, one char a byte. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        String delimiter = "\r\n--" + type.replaceFirst(".*boundary=\"?([^\";]*).*", "$1");
        for (String part : body.split(Pattern.quote(delimiter))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (name.find() && name.start() < end) {
                form.put(name.group(1), part.substring(end + 4));
            }
        }
        return form;
    }

    /** The image's text; tesseract's message is the exception's when it can't read it. */
    private static String tesseract(byte[] image, String languages) throws IOException, InterruptedException {
        Path file = Files.createTempFile("ocr", ".img");
        try {
            Files.write(file, image);
            Process process = new ProcessBuilder("tesseract", file.toString(), "stdout", "-l", languages).start();
            String text = new String(process.getInputStream().readAllBytes(), UTF_8);
            String message = new String(process.getErrorStream().readAllBytes(), UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException(message.strip());
            }
            return text.strip();
        } finally {
            Files.delete(file);
        }
    }
}
