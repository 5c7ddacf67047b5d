/*
 * Stand-in for a remote place: a server that holds cmaps, which the Search window searches and
 * whose resources it opens (the places of nlk.places). HTTP on 127.0.0.1 (the JDK's HttpServer)
 * over its own store folder, through the project's store (PrivServer, in server mode) and its
 * index (CMIndex, kept in the folder <store>.search beside it):
 *   GET /search?q=query&start=n  a Lucene query: UTF-8 text, the number of hits, then one line per
 *                                hit from the n-th on (at most 20), ResourceSearchResult.toRow()
 *   GET /info                    the place: a serialized PlaceInfo (name, server id, root folder, URL)
 *   GET /info?id=id              a resource or folder: its serialized ResourceInfo
 *   GET /part?id=id&part=name    a part of a resource as the store reads it ("xml" form), with its
 *                                content type
 * The index is made again at every new search (start=0). Errors answer 404 with the message.
 * Usage: search.PlaceServer [port [storeFolder [name [file ...]]]]   (default 8091, place, "Place");
 * each file given is first saved into the place's root folder, as the client's start does.
 */
package search;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceReader;
import nlk.indexer.CMIndex;
import nlk.indexer.ResourceSearchResult;
import nlk.resio.PrivServer;
import nlk.resio.ResourceHelper;

public class PlaceServer
{
    interface Answer
    {
        void answer(Map<String, String> params, HttpExchange ex) throws Exception;
    }

    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091,
                                  new File(args.length > 1 ? args[1] : "place"), args.length > 2 ? args[2] : "Place");
        for (int i = 3; i < args.length; i++)
            try (InputStream in = new FileInputStream(args[i]))
            {
                ResourceHelper.saveResource(PrivServer.getPrivServer().getRootFolderId(), args[i], in);
            }
        System.out.println("Place " + PrivServer.getPrivServer().getServerId() + " on http://127.0.0.1:"
                           + server.getAddress().getPort());
    }

    /**
     * Starts the place on 127.0.0.1 (port 0: a free port) over the store folder (created if missing),
     * which becomes the store of this process, in server mode (nlk.server=true).
     */
    public static HttpServer start(int port, File store, String name) throws Exception
    {
        System.setProperty("nlk.server", "true");
        PrivServer.openStore(store.getAbsolutePath());
        final PrivServer ps = PrivServer.getPrivServer();
        final CMIndex index = new CMIndex(new File(store.getAbsolutePath() + ".search", "index"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final String url = "http://127.0.0.1:" + server.getAddress().getPort();
        context(server, "/search", (p, ex) ->
        {
            int start = Integer.parseInt(p.getOrDefault("start", "0"));
            if (start == 0)
                index.indexStore();
            Vector hits = new Vector();
            StringBuilder sb = new StringBuilder();
            sb.append(index.search(p.get("q"), start, 20, hits, name)).append('\n');
            for (Object h : hits)
                sb.append(((ResourceSearchResult) h).toRow()).append('\n');
            WebSearchEngine.answer(ex, 200, "text/plain; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
        });
        context(server, "/info", (p, ex) -> serialized(ex, p.get("id") == null
            ? new PlaceInfo(name, ps.getServerId(), ps.getRootFolderId(), url)
            : ps.getResourceInfo(new ObjectId(p.get("id")))));
        context(server, "/part", (p, ex) ->
        {
            ResourceReader rr = ps.getResourcePartReader(null, new ObjectId(p.get("id")), p.get("part"), true, null, "xml");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = rr.getInputStream())
            {
                in.transferTo(bytes);
            }
            WebSearchEngine.answer(ex, 200, rr.getContentType(), bytes.toByteArray());
        });
        server.start();
        return server;
    }

    static void context(HttpServer server, String path, Answer a)
    {
        server.createContext(path, ex ->
        {
            try
            {
                a.answer(WebSearchEngine.params(ex.getRequestURI().getRawQuery()), ex);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                WebSearchEngine.answer(ex, 404, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    static void serialized(HttpExchange ex, Serializable o) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(o);
        }
        WebSearchEngine.answer(ex, 200, "application/x-java-serialized-object", bytes.toByteArray());
    }
}
