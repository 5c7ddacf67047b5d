package nlk.indexer;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;

/**
 * The Lucene index of a store. One document a resource or folder, with the fields the search panel's
 * queries name: title, desc, concepts, links, creator, a type field (cmap, image, audio, movie,
 * text, discussionThread, project, soup) holding "x", parents (the ids of the folders above it) and
 * sid (the store's server id, every ':' as 'a'). A query without a field looks in the text fields. The store keeps no keywords, so a keyword query finds nothing.
 */
public class CMIndex
{
    /** The folder of the search window's files: queries.txt and the index of My Cmaps. */
    public static String _timeDir;

    static final String[] TEXT_FIELDS = {"title", "desc", "concepts", "links", "creator"};
    private static CMIndex _localIndex;

    private File _dir;

    public CMIndex(File dir)
    {
        _dir = dir;
    }

    /** The index of My Cmaps, kept in _timeDir. */
    public static synchronized CMIndex getLocalIndex()
    {
        if (_localIndex == null)
            _localIndex = new CMIndex(new File(_timeDir, "index"));
        return _localIndex;
    }

    /** Indexes the store of this process again from its root folder. */
    public synchronized void indexStore() throws Exception
    {
        PrivServer ps = PrivServer.getPrivServer();
        String sid = ps.getServerId().toString().replace(':', 'a');
        _dir.mkdirs();
        try (IndexWriter w = new IndexWriter(FSDirectory.open(_dir.toPath()),
                 new IndexWriterConfig(new StandardAnalyzer()).setOpenMode(IndexWriterConfig.OpenMode.CREATE)))
        {
            ObjectId root = ps.getRootFolderId();
            indexFolder(w, sid, root, root.toString());
        }
    }

    private void indexFolder(IndexWriter w, String sid, ObjectId folderId, String parents) throws Exception
    {
        for (Enumeration en = ProjectManager.getProject(folderId).getResourceInfoRefs(); en.hasMoreElements();)
        {
            ResourceInfo ri = (ResourceInfo) en.nextElement();
            String major = ri.getResourceMIMETypeRef().getMajorType();
            String concepts = "", links = "";
            if (ri.getResourceMIMETypeRef().toString().equals("x-cmap/x-storable"))
            {
                try
                {
                    ConceptMap cm = (ConceptMap) PrivServer.getPrivServer().getResourcePartReader(null,
                        ri.getResourceId(), "cmap", true, null, "x-serializable").readResource();
                    concepts = labels(cm.getConcepts());
                    links = labels(cm.getLinkingPhrases());
                }
                catch (Exception e)
                {
                    System.out.println("Cannot index the map " + ri.getResourceName() + ": " + e);
                }
            }
            w.addDocument(document(sid, folderId.toString(), parents, ri, concepts, links));
            if (major.equals("x-nlk-project"))
                indexFolder(w, sid, ri.getResourceId(), parents + " " + ri.getResourceId());
        }
    }

    private static String labels(Vector nodes)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nodes.size(); i++)
            sb.append(i == 0 ? "" : " ").append(((Node) nodes.get(i)).getLabel());
        return sb.toString();
    }

    /** The type field of a MIME type, as the search panel's type restrictions name it. */
    static String typeField(MIMEType t)
    {
        String major = t.getMajorType(), s = t.toString();
        if (s.equals("x-cmap/x-discussionthread")) return "discussionThread";
        if (major.equals("x-cmap")) return "cmap";
        if (major.equals("x-nlk-project")) return "project";
        if (major.equals("x-soup")) return "soup";
        if (major.equals("video")) return "movie";
        if (major.equals("image") || major.equals("audio") || major.equals("text")) return major;
        return "other";
    }

    private static Document document(String sid, String pid, String parents, ResourceInfo ri,
                                     String concepts, String links)
    {
        Document d = new Document();
        d.add(new TextField("title", nn(ri.getResourceName()), Field.Store.YES));
        d.add(new TextField("desc", nn(ri.getResourceDescription()), Field.Store.YES));
        d.add(new TextField("concepts", concepts, Field.Store.YES));
        d.add(new TextField("links", links, Field.Store.YES));
        d.add(new TextField("creator", nn(ri.getCreator()), Field.Store.YES));
        d.add(new TextField(typeField(ri.getResourceMIMETypeRef()), "x", Field.Store.YES));
        d.add(new TextField("parents", parents, Field.Store.YES));
        d.add(new TextField("sid", sid, Field.Store.YES));
        d.add(new StoredField("pid", pid));
        d.add(new StoredField("rid", ri.getResourceId().toString()));
        d.add(new StoredField("mime", ri.getResourceMIMETypeRef().toString()));
        return d;
    }

    private static String nn(String s)
    {
        return s == null ? "" : s;
    }

    /**
     * Runs a query in Lucene syntax and adds at most max hits, from the start-th on, to results as
     * ResourceSearchResults of the given server name. Returns the number of all hits.
     */
    public synchronized int search(String query, int start, int max, Vector results, String server)
        throws IOException, ParseException
    {
        if (!DirectoryReader.indexExists(FSDirectory.open(_dir.toPath())))
            return 0;
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(_dir.toPath())))
        {
            IndexSearcher searcher = new IndexSearcher(reader);
            // A term the analyzer splits (an id such as 1b4e-2fa1, or a\-b) must match as a phrase.
            MultiFieldQueryParser parser = new MultiFieldQueryParser(TEXT_FIELDS, new StandardAnalyzer());
            parser.setSplitOnWhitespace(true);
            parser.setAutoGeneratePhraseQueries(true);
            TopDocs td = searcher.search(parser.parse(query), start + max);
            for (int i = start; i < td.scoreDocs.length; i++)
            {
                ScoreDoc sd = td.scoreDocs[i];
                Document d = searcher.storedFields().document(sd.doc);
                String mime = d.get("mime");
                int slash = mime.indexOf('/');
                results.add(new ResourceSearchResult(d.get("title"), d.get("desc"),
                    new MIMEType(mime.substring(0, slash), mime.substring(slash + 1)), sd.score,
                    d.get("sid"), d.get("pid"), d.get("rid"), server, d.toString()));
            }
            return (int) td.totalHits.value;
        }
    }
}
