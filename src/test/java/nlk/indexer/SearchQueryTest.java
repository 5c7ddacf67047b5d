/*
 * Checks how SearchPanelGUI builds and checks queries, and how a web search worker fails, without
 * showing a window. One SearchMod is built for the class, after CMIndex._timeDir is pointed at the
 * temporary folder. Each test takes a new panel with its own RestrictPanel, so restriction sets
 * filled in one test never reach another. generateQuery is driven through the panel's field, type,
 * folder and server sets for each location constant. The worker test points the web URL property
 * at a port where nothing listens and waits for the worker to fail.
 */
package nlk.indexer;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import core.base.Core;
import nlk.indexer.search.GenericSearchWorker;
import nlk.indexer.search.Search;

/**
 * The rules the Search window rests on: the queries it makes for each location, the queries it
 * refuses, and a worker that fails.
 */
class SearchQueryTest
{
    @TempDir
    static Path tmp;
    static SearchMod mod;

    @BeforeAll
    static void start()
    {
        // Set before the SearchMod is built, so the module starts with its folder inside the
        // temporary directory.
        CMIndex._timeDir = tmp.toString();
        mod = new SearchMod(new Core());
    }

    static SearchPanelGUI panel()
    {
        // Builds a new panel and RestrictPanel on each call, so every test starts with empty
        // restriction sets.
        return new SearchPanelGUI(mod._core, mod, new RestrictPanel(mod._core, mod, mod.getI18N()));
    }

    @Test
    void queriesForEachLocation()
    {
        SearchPanelGUI spg = panel();
        RestrictPanel rp = spg._rp;
        // The query is trimmed and wrapped twice for LOCAL: " cat dog " gives +((cat dog)).
        assertEquals("+((cat dog))", spg.generateQuery(" cat dog ", SearchPanelGUI.LOCAL));
        // A quoted phrase keeps its quotes and gets one pair of parentheses instead of two.
        assertEquals("+(\"big fish\")", spg.generateQuery("\"big fish\"", SearchPanelGUI.SERVER));
        // A hyphen inside a word is escaped (a\-b), while + and - at the start of a word stay
        // operators.
        assertEquals("+((a\\-b +c -d))", spg.generateQuery("a-b +c -d", SearchPanelGUI.LOCAL));
        assertEquals("+((-cat +dog))", spg.generateQuery("-cat +dog", SearchPanelGUI.LOCAL), "a leading operator stays one");
        // For WEB the query is only trimmed: no escaping and no wrapping.
        assertEquals("a-b +c", spg.generateQuery(" a-b +c ", SearchPanelGUI.WEB));

        // Field names map to index fields (Title to title, Keywords to keyword), and the query is
        // ORed over them.
        rp._fieldRestriction.add("Title");
        rp._fieldRestriction.add("Keywords");
        assertEquals("+(title:(cat) OR keyword:(cat))", spg.generateQuery("cat", SearchPanelGUI.LOCAL));
        // A lone * with only field restrictions gives an empty query.
        assertEquals("", spg.generateQuery("*", SearchPanelGUI.LOCAL));
        rp._fieldRestriction.clear();

        rp._typeRestriction.add("Cmaps");
        rp._typeRestriction.add("Images");
        // Type restrictions are joined to the words with AND, one term per type, ORed together.
        assertEquals("+((cat)) AND +(cmap:x OR image:x)", spg.generateQuery("cat", SearchPanelGUI.SERVER));
        // A lone * with type restrictions leaves only the type clause.
        assertEquals("+(cmap:x OR image:x)", spg.generateQuery("*", SearchPanelGUI.LOCAL));
        assertFalse(rp._webCheckBox.isSelected(), "a type restriction leaves the web out");
        rp._typeRestriction.clear();

        // Folders and servers are added in pairs: F1 with S:abc, and a null folder with C:1, whose
        // clause therefore has only a sid term.
        rp._folderRestriction.add("F1");
        rp._serverRestriction.add("S:abc");
        rp._folderRestriction.add(null);
        rp._serverRestriction.add("C:1");
        rp._myCmapsRestriction = true;
        // The folder and server sets count only once restrictSearchButton is selected.
        assertEquals("+((cat))", spg.generateQuery("cat", SearchPanelGUI.LOCAL), "restrict is off");
        rp.restrictSearchButton.setSelected(true);
        assertEquals("+((cat)) AND +((parents:F1 AND  sid:Saabc ) OR ( sid:Ca1 ))", spg.generateQuery("cat", SearchPanelGUI.LOCAL));
        // SERVER gets no place clause even with the restriction on.
        assertEquals("+((cat))", spg.generateQuery("cat", SearchPanelGUI.SERVER), "no place is restricted");
    }

    @Test
    void checkQueryRefusesLeadingWildcardsAndClosesQuotes()
    {
        SearchPanelGUI spg = panel();
        // Marker string that checkQuery returns instead of a query it refuses.
        String refused = "!@#$PrefixWildcard!@#$";
        assertEquals(refused, spg.checkQuery("*cat"));
        // Every word is checked, not just the first: "dog ?at" is refused too.
        assertEquals(refused, spg.checkQuery("dog ?at"));
        // * and ? after a word's first character are allowed.
        assertEquals("cat* d?g", spg.checkQuery("cat* d?g"));
        // An unmatched quote is closed at the end of the query.
        assertEquals("\"big fish\"", spg.checkQuery("\"big fish"));
        // An empty pair of quotes is removed, joining the letters around it: a""b gives ab.
        assertEquals("ab", spg.checkQuery("a\"\"b"));
        // Quotes holding only a blank give an empty query.
        assertEquals("", spg.checkQuery("\" \""));
    }

    @Test
    void aFailingWorkerShowsItsErrorRow() throws Exception
    {
        int port;
        // Binding port 0 gets a free port; closing the socket leaves nothing listening there, so
        // the worker's connection fails.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        // The web search URL comes from this property, so the worker below connects to the closed
        // port.
        System.setProperty("nlk.webSearch.url", "http://127.0.0.1:" + port + "/search");
        try
        {
            SearchSpec ss = new SearchSpec();
            ss.searchWeb = true;
            ss.webQuery = "cat";
            Search s = new Search(ss);
            s.start();
            GenericSearchWorker w = (GenericSearchWorker) s.getWorkers().get(0);
            // Statuses 0 and 1 count as still running.
            assertTrue(w.getStatus() <= 1, "running after start");
            // Polls at most 100 times at 100 ms, about ten seconds, marking the worker as needing
            // an update on each round.
            for (int i = 0; i < 100 && w.getStatus() <= 1; i++)
            {
                Thread.sleep(100);
                w.setUpdateNeeded(true);
            }
            assertEquals(GenericSearchWorker.FAILED, w.getStatus());
            assertTrue(s.isFinished());
            ResultTableModel hits = s.getHitsTableModel();
            // A failed worker leaves exactly one row, an error row with rid "0" instead of a hit.
            assertEquals(1, hits.getRowCount());
            ResourceSearchResult row = (ResourceSearchResult) hits.getResult(0);
            assertEquals("Could not search", row.getName());
            assertTrue(row.getDescription().contains("the Web") && row.getDescription().contains("Connect"), row.getDescription());
            assertEquals("0", row.getRid());
            // The static correction is 1 after this one failure.
            assertEquals(1, GenericSearchWorker.getResultTotalCorrection());
            assertFalse(w.moreResultsToGet(w.getSiteName()));
        }
        finally
        {
            // Cleared in finally so a failed assertion can't leave the property set for later
            // tests.
            System.clearProperty("nlk.webSearch.url");
        }
    }
}
