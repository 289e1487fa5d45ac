package coversearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the web image search that utils/CoverImageDownloader asks for book covers (the
 * address is fixed in its code). A small local HTTP server: it searches a folder of image files by
 * the words of the query and answers in the form that CoverImageDownloader.parseResultImages reads,
 * one section per image with its address, width and height; the addresses point back at this
 * server, which serves the files. An image matches when every word of its file name (without the
 * extension) is a word of the query. The JVM reaches it through the hosts file beside this folder
 * (stubs/hosts, given as -Djdk.net.hosts.file), which maps the downloader's host to this machine.
 * <p>
 * By hand: {@code java -cp target/classes coversearch.CoverSearchServer FOLDER [PORT]} (port 80 by default).
 */
public class CoverSearchServer {

    private final HttpServer server;
    private final File folder;

    private CoverSearchServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/ajax/services/search/images", this::search);
        server.createContext("/images/", this::image);
        server.start();
    }

    /**
     * Starts serving the images of the folder on the port.
     */
    public static CoverSearchServer start(File folder, int port) throws IOException {
        return new CoverSearchServer(folder, port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        start(folder, port);
        System.out.printf("Cover search on port %d, images from %s%n", port, folder.getAbsolutePath());
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private void search(HttpExchange exchange) throws IOException {
        String query = "";
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("q=")) {
                query = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
        }
        Set<String> queryWords = words(query);
        String host = exchange.getRequestHeaders().getFirst("Host");
        List<String> sections = new ArrayList<>();
        File[] files = folder.listFiles();
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            Set<String> nameWords = words(dot > 0 ? name.substring(0, dot) : name);
            BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
            if (image != null && !nameWords.isEmpty() && queryWords.containsAll(nameWords)) {
                String url = "http://" + (host != null ? host : "localhost") + "/images/"
                        + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
                sections.add(String.format("{\"GsearchResultClass\":\"image\",\"url\":\"%s\",\"width\":\"%d\",\"height\":\"%d\"}",
                        url, image.getWidth(), image.getHeight()));
            }
        }
        send(exchange, 200, "text/javascript", ("{\"results\":[" + String.join(",", sections) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/" + name.substring(name.lastIndexOf('.') + 1), Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
