/*
 * Drives the whole Search window against three sources: a store with the maps Animals and Inside
 * and the folder Pets, a separate Java process running search.PlaceServer with the map River, and
 * an HTTP server from WebSearchEngine serving HTML pages. start() launches both servers and puts
 * their addresses in nlk.places and nlk.webSearch.url. It then builds a Core with the resource
 * manager, viewer factory, folder browser and search modules and opens the window on the event
 * thread. All tests share that window through static fields and set the three location boxes with
 * where() first. Every Swing change goes through edt(), and search() treats the Stop button
 * turning off as the end of a search.
 */
package nlk.indexer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import core.base.Core;
import nlk.base.ConceptMap;
import nlk.base.GraphicalNode;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.folderBrowser.FolderBrowserMod;
import nlk.resio.PrivServer;
import nlk.resio.ResourceHelper;
import nlk.resourceManager.ResourceManagerMod;
import nlk.resourceViewerFactory.ResourceViewerFactoryMod;
import nlk.xml.CXLExporter;
import search.WebSearchEngine;

/**
 * The Search window over My Cmaps (a map Animals and a folder Pets holding a map Inside), a
 * place stand-in run as its own program (listed twice, as Demo and Mirror, holding a map River) and
 * the web stand-in (pages about cats and fish, and 25 about owls).
 */
class SearchWindowTest
{
    @TempDir
    static Path tmp;
    /**
     * The place server process; it is destroyed in stop() or, failing that, by the shutdown hook.
     */
    static Process place;
    static HttpServer web;
    static SearchMod mod;
    static SearchPanelGUI spg;
    static FolderBrowserMod folders;
    static ObjectId rootId;

    /**
     * Builds a map whose concepts sit in one row at x = 10, 110, 210 and so on, at y = 10, and
     * returns it as CXL bytes.
     */
    static byte[] cxl(String name, String... concepts) throws Exception
    {
        ConceptMap cm = new ConceptMap(new ResourceInfo(name, "", "me", "me", new MIMEType("x-cmap", "x-storable")));
        for (int i = 0; i < concepts.length; i++)
            cm.addConcept(concepts[i], 10 + 100 * i, 10);
        return CXLExporter.getEncodedBytes(cm);
    }

    @BeforeAll
    static void start() throws Exception
    {
        Path pages = Files.createDirectories(tmp.resolve("pages"));
        Files.writeString(pages.resolve("cats.html"), "<html><head><title>Cats</title></head><body>A cat hunts mice.</body></html>");
        Files.writeString(pages.resolve("fish.html"), "<html><head><title>Fish</title></head><body>A pike eats fish.</body></html>");
        // 25 owl pages, so an "owl" search gives a first page of 20 and, after Next, the other 5.
        for (int i = 0; i < 25; i++)
            Files.writeString(pages.resolve("owl" + i + ".html"), "<html><head><title>Owl " + i + "</title></head><body>owl</body></html>");
        // Port 0 lets the system choose; the real port is read back from getAddress.
        web = WebSearchEngine.start(0, pages.toFile());
        Files.write(tmp.resolve("River.cxl"), cxl("River", "trout", "pike"));
        File log = tmp.resolve("place.log").toFile();
        // Runs search.PlaceServer with the same Java runtime and class path; output and errors go
        // to place.log, the only way its address is learned.
        place = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "search.PlaceServer", "0", tmp.resolve("place").toString(), "Demo", tmp.resolve("River.cxl").toString())
            .redirectErrorStream(true).redirectOutput(log).start();
        // Makes sure the child process ends even if stop() never runs.
        Runtime.getRuntime().addShutdownHook(new Thread(place::destroy));
        // Waits up to a minute for the "Place S:" line, since the child JVM can be slow to start.
        waitFor(() -> read(log).contains("Place S:"), 60000);
        String url = read(log).replaceAll("(?s).*Place S:\\S* on (\\S+).*", "$1");
        // The same place is listed under two names, so each place hit comes twice, as River@Demo
        // and River@Mirror.
        System.setProperty("nlk.places", "Demo=" + url + ",Mirror=" + url);
        System.setProperty("nlk.webSearch.url", "http://127.0.0.1:" + web.getAddress().getPort() + "/search");

        rootId = PrivServer.openStore(tmp.resolve("cmaps").toString());
        ResourceHelper.saveResource(rootId, "Animals.cxl", new ByteArrayInputStream(cxl("Animals", "cat", "dog", "mouse")));
        PrivServer ps = PrivServer.getPrivServer();
        // The description "a cat and a dog" is what lets a "cat" search find the folder Pets.
        ResourceInfo pets = new ResourceInfo("Pets", "a cat and a dog", "me", "me", new MIMEType("x-nlk-project", "x-binary"));
        ps.createFolder(rootId, pets, ps.getDefaultProjectAclInfo(rootId));
        ResourceHelper.saveResource(pets.getResourceId(), "Inside.cxl", new ByteArrayInputStream(cxl("Inside", "cat", "owl")));

        // Set before SearchMod is built; the query history file queries.txt is kept in this
        // folder.
        CMIndex._timeDir = tmp.resolve("search").toString();
        Core core = new Core();
        new ResourceManagerMod(core);
        new ResourceViewerFactoryMod(core);
        folders = new FolderBrowserMod(core);
        mod = new SearchMod(core);
        // The window is built on the event thread; spg is read only after invokeAndWait returns.
        edt(() -> mod.showSearchWindow());
        spg = mod._spg;
    }

    @AfterAll
    static void stop()
    {
        place.destroy();
        web.stop(0);
        System.clearProperty("nlk.places");
        System.clearProperty("nlk.webSearch.url");
        // Disposes every frame the tests opened, including map and folder windows.
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    static String read(File f)
    {
        // Any read failure gives "", so waitFor keeps polling while the log file is still missing.
        try { return Files.readString(f.toPath()); } catch (Exception e) { return ""; }
    }

    interface Step { void run() throws Exception; }

    static void edt(Step s) throws Exception
    {
        // One-element array that carries an exception out of the event-thread lambda so it is
        // rethrown on the test thread rather than lost.
        Exception[] x = new Exception[1];
        SwingUtilities.invokeAndWait(() -> { try { s.run(); } catch (Exception e) { x[0] = e; } });
        if (x[0] != null)
            throw x[0];
    }

    static void waitFor(BooleanSupplier c, long ms) throws Exception
    {
        // Checks the condition every 100 ms and fails with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /**
     * Reads a private field of the shared panel by reflection; a missing field fails the test.
     */
    static Object field(String name)
    {
        try
        {
            java.lang.reflect.Field f = SearchPanelGUI.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(spg);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void where(boolean myCmaps, boolean places, boolean web) throws Exception
    {
        edt(() ->
        {
            spg._rp._cmapCheckBox.setSelected(myCmaps);
            spg._rp._placesCheckBox.setSelected(places);
            spg._rp._webCheckBox.setSelected(web);
        });
    }

    /** Types the query, clicks Go and waits until the search is over; the rows' names and places. */
    static List<String> search(String q) throws Exception
    {
        // Both steps run in one event-thread task, so the click sees the new query.
        edt(() -> { spg._queryField.setSelectedItem(q); spg._searchButton.doClick(); });
        // Go turns Stop on at once, and Stop turning off again marks the end of the search.
        assertTrue(spg._stopButton.isEnabled());
        waitFor(() -> !spg._stopButton.isEnabled(), 30000);
        return rows();
    }

    static List<String> rows()
    {
        // Each row reads "name@server"; error rows have an empty server, as in "Nothing found in
        // the place@".
        ResultTableModel m = (ResultTableModel) spg._hitsTable.getModel();
        Vector<String> v = new Vector<String>();
        for (int i = 0; i < m.getRowCount(); i++)
            v.add(m.getResult(i).getName() + "@" + m.getResult(i).getServer());
        return v;
    }

    /**
     * Dispatches only a MOUSE_RELEASED event, so this reaches listeners that act on release.
     */
    static void click(JComponent c, int button, int modifiers, int count, int x, int y) throws Exception
    {
        edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, modifiers, x, y, count, false, button)));
    }

    static void doubleClickRow(String name, int modifiers) throws Exception
    {
        // Looks the row up by its "name@server" text.
        int row = rows().indexOf(name);
        assertTrue(row >= 0, name + " in " + rows());
        Rectangle r = spg._hitsTable.getCellRect(row, 0, true);
        // Clearing first makes the press select this row afresh.
        edt(() -> spg._hitsTable.clearSelection());
        for (int count = 1; count <= 2; count++) // pressed and released twice, as by a user's double-click
        {
            // Copies the loop counter into an effectively final variable for the lambda.
            int n = count;
            edt(() -> spg._hitsTable.dispatchEvent(new MouseEvent(spg._hitsTable, MouseEvent.MOUSE_PRESSED, 0,
                InputEvent.BUTTON1_MASK | modifiers, r.x + 5, r.y + 5, n, false, MouseEvent.BUTTON1)));
            click(spg._hitsTable, MouseEvent.BUTTON1, InputEvent.BUTTON1_MASK | modifiers, n, r.x + 5, r.y + 5);
        }
    }

    /**
     * Polls every frame for a visible one with exactly this title; if several match, the last one
     * found wins.
     */
    static Frame frame(String title, long ms) throws Exception
    {
        Frame[] f = new Frame[1];
        waitFor(() ->
        {
            for (Frame w : Frame.getFrames())
                if (w.isVisible() && w.getTitle().equals(title))
                    f[0] = w;
            return f[0] != null;
        }, ms);
        return f[0];
    }

    /**
     * Searches the first two child containers of _sf; each child is cast to JCheckBox, so those
     * containers must hold only check boxes.
     */
    static JCheckBox box(String label)
    {
        for (java.awt.Component c : ((java.awt.Container) spg._rp._sf.getComponent(0)).getComponents())
            if (((JCheckBox) c).getText().equals(label))
                return (JCheckBox) c;
        for (java.awt.Component c : ((java.awt.Container) spg._rp._sf.getComponent(1)).getComponents())
            if (((JCheckBox) c).getText().equals(label))
                return (JCheckBox) c;
        throw new AssertionError(label);
    }

    @Test
    void queryFillsTheTableFromMyCmapsPlacesAndTheWeb() throws Exception
    {
        where(true, true, true);
        // Animals and Inside match by concept, Pets by its description and Cats from the web; the
        // place has no cat, so it adds an error row.
        List<String> rows = search("cat");
        assertTrue(rows.containsAll(List.of("Animals@My Cmaps", "Inside@My Cmaps", "Pets@My Cmaps", "Cats@127.0.0.1",
            "Nothing found in the place@")), "" + rows);
        // Found 4 counts the four hits but not the error row.
        assertTrue(spg.whereSearchingLabel.getText().matches("Found 4 in [0-9. ]+secs?"), spg.whereSearchingLabel.getText());
        rows = search("pike");
        // Pike is found twice in the place (once per name) and once on the web, while My Cmaps
        // adds its error row, hence Found 3.
        assertTrue(rows.containsAll(List.of("River@Demo", "River@Mirror", "Fish@127.0.0.1", "Nothing found in My Cmaps@")));
        assertEquals("Found 3", spg.whereSearchingLabel.getText().replaceAll(" in .*", ""));
    }

    @Test
    void restrictionsShapeTheSearch() throws Exception
    {
        where(false, false, true);
        // Turns on the Folders type restriction; with only the web selected, the type restriction
        // leaves nothing to search.
        edt(() -> box("Folders").doClick());
        menu(0);
        edt(() -> { spg._queryField.setSelectedItem("cat"); spg._searchButton.doClick(); });
        waitFor(() -> spg._hitsTable.isShowing(), 5000); // the web left out, nothing is searched: the table shows no rows
        where(true, false, true);
        // With My Cmaps on and only folders allowed, just Pets remains.
        assertEquals(List.of("Pets@My Cmaps"), search("cat"));
        assertFalse(spg._rp._webCheckBox.isSelected(), "a type restriction leaves the web out");
        // Switches from folders to concepts, so only maps with "cat" among their concepts remain;
        // rows are sorted because the workers finish in no fixed order.
        edt(() -> { box("Folders").doClick(); box("Concepts").doClick(); });
        assertEquals(List.of("Animals@My Cmaps", "Inside@My Cmaps"), search("cat").stream().sorted().toList());
        edt(() -> box("Concepts").doClick());
        where(true, false, false);
        // Opens the root folder window so Pets can be selected in its list.
        FolderBrowserMod.FolderWnd root = folders.openFolderWnd(PrivServer.getPrivServer().getServerId(), rootId);
        edt(() ->
        {
            for (int i = 0; i < root._list.getModel().getSize(); i++)
                if (root._list.getModel().getElementAt(i).getResourceName().equals("Pets"))
                    root._list.setSelectedIndex(i);
            // Takes the folder selected in the browser as a place restriction and turns the
            // restriction on.
            spg._rp.addSelectedFolder();
        });
        assertTrue(spg._rp.restrictSearchButton.isSelected());
        // Restricted to Pets, only the map inside it is found.
        assertEquals(List.of("Inside@My Cmaps"), search("cat"));
        // Turns the restriction off again so later tests search everything.
        edt(() -> { spg._rp.restrictSearchButton.setSelected(false); root.dispose(); });
    }

    @Test
    void emptyQueriesAndLeadingWildcardsAreRefused() throws Exception
    {
        where(true, false, false);
        // A word starting with * is refused before any search starts: the message is shown in bold
        // and Stop stays off.
        edt(() -> { spg._queryField.setSelectedItem("dog *at"); spg._searchButton.doClick(); });
        assertEquals("A word may not start with * or ?", spg.whereSearchingLabel.getText());
        assertTrue(spg.whereSearchingLabel.getFont().isBold());
        assertFalse(spg._stopButton.isEnabled());
        // A blank query starts nothing and clears the field.
        edt(() -> { spg._queryField.setSelectedItem("  "); spg._searchButton.doClick(); });
        assertFalse(spg._stopButton.isEnabled());
        assertEquals("", spg._queryField.getSelectedItem());
    }

    @Test
    void nextFetchesMoreAndStopEndsTheSearch() throws Exception
    {
        where(false, false, true);
        // The web gives 20 rows on the first page, and Next is offered for the rest.
        assertEquals(20, search("owl").size());
        assertTrue(spg._nextButton.isEnabled());
        // Next replaces the rows with the remaining 5 and then turns itself off.
        edt(() -> spg._nextButton.doClick());
        waitFor(() -> !spg._stopButton.isEnabled(), 30000);
        assertEquals(5, rows().size());
        assertFalse(spg._nextButton.isEnabled());

        // Compared by identity below to see that Go has started a new search.
        Object done = field("currentSearch");
        // Clicks Go with "owl" still in the field.
        edt(() -> spg._searchButton.doClick());
        waitFor(() -> field("currentSearch") != done, 5000);
        edt(() -> spg._stopButton.doClick());
        assertFalse(spg._stopButton.isEnabled());
        assertTrue(spg._searchButton.isEnabled());
        // Waits in case late results would still arrive; after Stop the table stays empty.
        Thread.sleep(1600);
        assertEquals(0, rows().size());
        assertTrue(spg.whereSearchingLabel.getText().startsWith("Found 0 in"));
    }

    @Test
    void closeAndShowHide() throws Exception
    {
        where(false, false, true);
        search("owl");
        // A click at (2, 2) on the icon toggles the options panel and its label.
        click(spg.openClosedIcon, MouseEvent.BUTTON1, InputEvent.BUTTON1_MASK, 1, 2, 2);
        assertTrue(spg._rp.isVisible());
        assertEquals("Hide search options", spg.refineSearchLabel.getText());
        click(spg.openClosedIcon, MouseEvent.BUTTON1, InputEvent.BUTTON1_MASK, 1, 2, 2);
        assertFalse(spg._rp.isVisible());
        // Close hides the window and ends the search, so Next goes off.
        edt(() -> spg._closeButton.doClick());
        assertFalse(mod._wnd.isVisible());
        assertFalse(spg._nextButton.isEnabled(), "Close ends the search: no Next");
        edt(() -> mod.showSearchWindow());
        assertTrue(mod._wnd.isVisible() && spg.isVisible());
    }

    @Test
    void historyKeepsSixteenQueriesAndClears() throws Exception
    {
        File file = new File(CMIndex._timeDir, "queries.txt");
        edt(() ->
        {
            // Clears the history first so the counts below are exact.
            spg.clearQueries();
            // Adds 20 queries; the file keeps only the newest 16, q4 to q19.
            for (int i = 0; i < 20; i++)
                spg.addToStoredQueries("q" + i);
        });
        assertEquals(List.of("q4", "q5", "q6", "q7", "q8", "q9", "q10", "q11", "q12", "q13", "q14", "q15", "q16", "q17",
            "q18", "q19"), Files.readAllLines(file.toPath()));
        // The newest query comes first in the combo box.
        assertEquals("q19", spg._queryField.getItemAt(0));
        // 18 items: the 16 queries plus two other entries; after clearing, one entry is left.
        assertEquals(18, spg._queryField.getItemCount());

        where(true, false, false);
        edt(() ->
        {
            spg._queryField.setSelectedItem("typed words");
            // Enter typed in the field runs the search and appends the query and a newline to the
            // file.
            spg.queryField_keyTyped(new KeyEvent(spg.m_textField, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
        });
        waitFor(() -> read(file).endsWith("typed words\n"), 5000);
        waitFor(() -> !spg._stopButton.isEnabled(), 30000);
        // Choosing this entry empties the file and removes the stored queries from the combo box.
        edt(() -> spg._queryField.setSelectedItem("Clear previous searches"));
        assertEquals("", read(file));
        assertEquals(1, spg._queryField.getItemCount());
    }

    @Test
    void resultMenu() throws Exception
    {
        where(true, true, true);
        search("pike");
        // A right-click released over the table opens the result menu.
        click(spg._hitsTable, MouseEvent.BUTTON3, InputEvent.BUTTON3_MASK, 1, 5, 5);
        assertTrue(spg._jpum.isVisible());
        Vector<String> labels = new Vector<String>();
        for (int i = 0; i < spg._jpum.getComponentCount(); i++)
            labels.add(((JMenuItem) spg._jpum.getComponent(i)).getText());
        assertEquals(List.of("Sort by place", "Sort by type", "Sort by score", "Check for duplicates", "Show Workers"), labels);
        edt(() -> spg._jpum.setVisible(false));

        // Sort by place groups the rows by server, each with its count.
        assertEquals("[127.0.0.1 (1), Demo (1), Mirror (1)]", menu(0));
        // Sort by type puts the two River maps in one group.
        assertTrue(menu(1).contains(" (2)"), "two maps: " + menu(1));
        // Sort by score puts the table back in the scroll pane.
        edt(() -> ((JMenuItem) spg._jpum.getComponent(2)).doClick());
        assertSame(spg._hitsTable, spg._jsp.getViewport().getView());
        // Check for duplicates groups by resource id; the two River rows share one id.
        assertTrue(menu(3).matches("\\[[0-9a-f-]+ \\(2\\)\\]"), "River twice: " + menu(3));
        // Show Workers lists four workers, matching My Cmaps, the two place names and the web.
        edt(() -> ((JMenuItem) spg._jpum.getComponent(4)).doClick());
        JTable workers = (JTable) field("workersTable");
        assertTrue(workers.isShowing());
        assertEquals(4, workers.getModel().getRowCount());
        assertEquals("done", workers.getModel().getValueAt(1, 1));
        // A new search replaces the workers table with the hits table.
        search("pike");
        assertTrue(spg._hitsTable.isShowing(), "a new search shows its rows");
    }

    /** Clicks the menu entry and gives the groups of the tree it shows. */
    static String menu(int entry) throws Exception
    {
        // Each of these entries puts an IdMapPanel in the viewport; its tree root's children are
        // the groups.
        edt(() -> ((JMenuItem) spg._jpum.getComponent(entry)).doClick());
        IdMapPanel p = (IdMapPanel) spg._jsp.getViewport().getView();
        TreeNode root = (TreeNode) p.getTree().getModel().getRoot();
        Vector<String> groups = new Vector<String>();
        for (Enumeration e = root.children(); e.hasMoreElements();)
            groups.add(e.nextElement().toString());
        return groups.toString();
    }

    @Test
    void doubleClickOpensResults() throws Exception
    {
        where(true, true, true);
        search("pike");
        // A place hit opens the map River with the matched concept, pike, selected.
        doubleClickRow("River@Demo", 0);
        Frame river = frame("River", 30000);
        waitFor(() -> selected(river).equals("[pike]"), 15000);
        // A web hit opens a frame titled "Web Result".
        doubleClickRow("Fish@127.0.0.1", 0);
        frame("Web Result", 15000);

        search("cat");
        // A folder hit opens a window titled with the folder's name.
        doubleClickRow("Pets@My Cmaps", 0);
        frame("Pets", 15000);
        doubleClickRow("Animals@My Cmaps", 0);
        Frame animals = frame("Animals", 15000);
        waitFor(() -> selected(animals).equals("[cat]"), 15000);
    }

    static String selected(Frame f)
    {
        Vector<String> v = new Vector<String>();
        // The frame must be a map window; the selected entities are read as GraphicalNode labels.
        Enumeration e = ((ResourceViewerFactoryMod.CMapWnd) f).getCMapComponentInFocus().getSelectedGraphicalEntitys();
        while (e.hasMoreElements())
            v.add(((GraphicalNode) e.nextElement()).getNodeLabel());
        return v.toString();
    }

    @Test
    void ctrlDoubleClickShowsIndexingData() throws Exception
    {
        where(true, false, false);
        search("mouse");
        // Ctrl held during the double-click opens the indexing data for the row instead of the
        // map.
        doubleClickRow("Animals@My Cmaps", InputEvent.CTRL_MASK);
        IndexingDataFrame f = (IndexingDataFrame) frame("Indexing data for Animals", 5000);
        String text = f.textPane.getText();
        // The text starts with the Document heading followed by the indexed fields, each written
        // as <name:value>, and ends with the score.
        assertTrue(text.startsWith("Document\n<"), text);
        assertTrue(text.contains("\n<title:Animals>") && text.contains("\n<concepts:cat dog mouse>"), text);
        assertTrue(text.contains("Score: "), text);
    }
}
