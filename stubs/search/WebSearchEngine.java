/*
 * Stand-in for the web search engine that the Search window asks (nlk.webSearch.url): HTTP on
 * 127.0.0.1 (the JDK's HttpServer) over a folder of small HTML pages, which it also serves.
 * GET /search?q=words&start=n answers, as UTF-8 text, the number of pages that hold every word of
 * the query, then one line per page from the n-th on (at most 20): url, title and snippet, separated
 * by tabs, the pages holding the words most often first. GET /pages/<file> returns a page.
 * Usage: search.WebSearchEngine [port [pagesFolder]]   (default 8090, stubs/search/pages)
 */
package search;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebSearchEngine
{
    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                                  new File(args.length > 1 ? args[1] : "stubs/search/pages"));
        System.out.println("Web search engine on http://127.0.0.1:" + server.getAddress().getPort() + "/search");
    }

    /** Starts the engine on 127.0.0.1 (port 0: a free port). */
    public static HttpServer start(int port, File pages) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/pages/";
        server.createContext("/search", ex -> search(ex, pages, base));
        server.createContext("/pages/", ex ->
        {
            File f = new File(pages, new File(ex.getRequestURI().getPath()).getName());
            if (!f.isFile())
                answer(ex, 404, "text/plain", "no such page".getBytes());
            else
                answer(ex, 200, "text/html; charset=UTF-8", Files.readAllBytes(f.toPath()));
        });
        server.start();
        return server;
    }

    static void search(HttpExchange ex, File pages, String base) throws IOException
    {
        Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        List<String> words = new ArrayList<String>();
        for (String w : params.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (w.length() > 0 && !w.equals("and") && !w.equals("or"))
                words.add(w);
        List<String[]> hits = new ArrayList<String[]>();
        List<Integer> counts = new ArrayList<Integer>();
        File[] files = pages.listFiles((d, n) -> n.endsWith(".html"));
        for (int i = 0; files != null && !words.isEmpty() && i < files.length; i++)
        {
            String html = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8);
            String title = html.replaceAll("(?is).*<title>(.*?)</title>.*", "$1").trim();
            String text = html.replaceAll("(?is)<head>.*</head>", " ").replaceAll("<[^>]*>", " ")
                .replaceAll("\\s+", " ").trim();
            String lower = (title + " " + text).toLowerCase(Locale.ROOT);
            int count = 0;
            for (String w : words)
            {
                int n = lower.split("(?<![\\p{L}\\p{N}])" + w + "(?![\\p{L}\\p{N}])", -1).length - 1;
                count = n == 0 ? -1 : count < 0 ? -1 : count + n;
            }
            if (count <= 0)
                continue;
            int at = text.lastIndexOf(' ', Math.max(0, text.toLowerCase(Locale.ROOT).indexOf(words.get(0)) - 40)) + 1;
            String snippet = text.substring(at, Math.min(text.length(), at + 120));
            int k = 0;
            while (k < counts.size() && counts.get(k) >= count)
                k++;
            counts.add(k, count);
            hits.add(k, new String[] {base + files[i].getName(), title, snippet});
        }
        StringBuilder sb = new StringBuilder().append(hits.size()).append('\n');
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        for (int i = start; i < hits.size() && i < start + 20; i++)
            sb.append(String.join("\t", hits.get(i))).append('\n');
        answer(ex, 200, "text/plain; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> params(String query)
    {
        Map<String, String> m = new HashMap<String, String>();
        for (String p : query == null ? new String[0] : query.split("&"))
        {
            int eq = p.indexOf('=');
            if (eq > 0)
                m.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }
}
