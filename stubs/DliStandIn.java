/*
 * Stand-in for the Digital Library of India servers, which can't be reached here. It is an HTTP
 * proxy on 127.0.0.1 that answers for all the DLI hosts from a folder of books: BOOKS/<barcode>/
 * holds a file "title" and the scanned pages 00000001.tif, 00000002.tif, ...
 *
 *   java [-Ddelay=MS] stubs/DliStandIn.java PORT BOOKS [DOWN_HOST...]
 *
 * then start the program with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Each DOWN_HOST
 * answers 503 to everything; delay holds back each page for that many milliseconds.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DliStandIn {
    private static final Pattern PAGE = Pattern.compile("/books/([^/]+)/PTIFF/(\\d{8}\\.tif)");

    public static void main(String[] args) throws IOException {
        File books = new File(args[1]);
        List<String> down = Arrays.asList(args).subList(2, args.length);
        long delay = Long.getLong("delay", 0);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (down.contains(exchange.getRequestURI().getHost())) {
                    exchange.sendResponseHeaders(503, -1);
                } else if (exchange.getRequestURI().getPath().endsWith("/allmetainfo.cgi")) {
                    send(exchange, catalogue(books, exchange.getRequestURI().getQuery()));
                } else {
                    Matcher page = PAGE.matcher(exchange.getRequestURI().getPath().replaceAll("/+", "/"));
                    File file = page.matches() ? new File(new File(books, page.group(1)), page.group(2)) : null;
                    if (file == null || !file.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    Thread.sleep(delay);
                    send(exchange, Files.readAllBytes(file.toPath()));
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        System.out.println("DLI stand-in on 127.0.0.1:" + args[0]);
    }

    // The record page: Title, TotalPages (the number of page files) and the book path; an unknown
    // barcode gets a page without them.
    private static byte[] catalogue(File books, String query) throws IOException {
        String barcode = query == null ? "" : query.replaceFirst("^barcode=", "");
        File book = new File(books, barcode);
        String[] pages = book.list((dir, name) -> name.endsWith(".tif"));
        String page = barcode.isEmpty() || pages == null ? "<html><body>No record found.</body></html>"
            : "<html><body><table>\n"
            + "<tr><td><b>Title</b></td><td><font color=\"blue\">"
            + Files.readString(new File(book, "title").toPath()).trim() + "</font></td></tr>\n"
            + "<tr><td><b>TotalPages</b></td><td><font color=\"blue\">" + pages.length + "</font></td></tr>\n"
            + "<tr><td><a href=\"/cgi-bin/DBscripts/viewer.cgi?path1=/books/" + barcode
            + "&first=1&last=" + pages.length + "\">Read</a></td></tr>\n"
            + "</table></body></html>";
        return page.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
