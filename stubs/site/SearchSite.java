package site;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the search site, which can't be had here: a loopback HTTP server that answers
 * GET /search?s=QUERY&p=PAGE (also asked as a proxy, with the absolute URI) by searching a
 * catalogue file, one entry a line: id, name, description, tab-separated. An entry matches when
 * every word of the query occurs in its name or description, ignoring case; a page holds 5
 * matches, in catalogue order, as result rows in the markup the app parses.
 * Run: java stubs/site/SearchSite.java PORT CATALOGUE
 */
public class SearchSite {

    static final int PAGE_SIZE = 5;

    public static HttpServer start(int port, Path catalogue) throws IOException {
        List<String[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 3) entries.add(fields);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search", exchange -> {
            String query = "";
            int page = 0;
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].equals("s")) query = value;
                if (kv[0].equals("p")) page = Integer.parseInt(value);
            }
            byte[] body = page(entries, query, page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String page(List<String[]> entries, String query, int page) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        StringBuilder html = new StringBuilder("<html><body><table>\n");
        int matched = 0;
        for (String[] e : entries) {
            String name = e[1].toLowerCase(Locale.ROOT), description = e[2].toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= name.contains(w) || description.contains(w);
            if (all && matched++ / PAGE_SIZE == page) {
                html.append("<tr><td><a href='/").append(e[0]).append("'><b>").append(escape(e[1]))
                        .append("</b></a><br><a href='/user/").append(e[0]).append("'>user</a>\n")
                        .append("<small><span>").append(e[0]).append("</span></small><p>").append(escape(e[2]))
                        .append("<p><a href='/view_comments/").append(e[0]).append("'>0</a></td></tr>\n");
            }
        }
        return html.append("</table></body></html>\n").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Search site stand-in on http://127.0.0.1:" + args[0] + "/search");
    }
}
