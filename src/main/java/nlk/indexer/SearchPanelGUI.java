/*
 * Builds the search panel: an editable query box whose history is kept in queries.txt, Go, Next,
 * Stop and Close buttons, a status label with a progress bar, and a card area that shows either
 * the hits table, a grouping tree, or the workers table. Go, Enter or Next lead to startSearch,
 * which on a background thread turns the checked query into per-location query strings with
 * generateQuery and starts or restarts a Search. resumeUpdates then schedules DoRequestUpdates on
 * heartbeatTimer, which polls the workers' status, refreshes the label and sets the buttons once
 * no worker is active. stopSearch cancels polling and clears currentSearch, which the timer and
 * search threads read into locals. Restriction settings come from the RestrictPanel _rp, and
 * double-clicked results are opened on a daemon thread through blocking event round trips.
 */
package nlk.indexer;

import core.base.Core;
import core.base.Module;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import edu.uwf.exception.GenericXcp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import nlk.base.AliasResource;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.event.folderBrowser.NewFolderBrowserWndEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndRepEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.findTool.FindToolMod;
import nlk.indexer.BaseSearch.CellAreaRenderer;
import nlk.indexer.search.GenericSearchWorker;
import nlk.indexer.search.Search;
import nlk.resio.PrivServer;
import nlk.resourceViewers.externalViewer.ExternalViewer;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.GeneralUtils;
import nlk.util.IconMapper;

/**
 * This class implements the Search Panel.
 *
 */
public class SearchPanelGUI extends JPanel
    implements RestrictPanelListener
{
    /**
     * Loaded in init from the class's resources; openClosedIcon shows _showIcon while the restrict
     * panel is hidden (_showStatus false) and _hideIcon while it is shown.
     */
    ImageIcon _showIcon;
    ImageIcon _hideIcon;

    JPanel SearchLayoutPanel = new JPanel();
    JLabel whatLabel = new JLabel();
    JButton _searchButton = new JButton();
    JButton _nextButton = new JButton();
    JButton _stopButton = new JButton();
    JLabel whereSearchingLabel = new JLabel();
    JProgressBar _progress = new JProgressBar();
    /**
     * Editable combo box whose items are the stored queries, newest first, followed by a separator
     * and the localized clear-queries entry; m_textField is its editor component.
     */
    JComboBox _queryField = new JComboBox();
    JScrollPane _jsp = new JScrollPane();
    JPanel _expPanel = new JPanel();
    JLabel openClosedIcon;
    JLabel refineSearchLabel = new JLabel();
    JButton _closeButton = new JButton();
    /**
     * SearchPanelListener objects, called in the order they were added by notifyShowClicked and
     * notifyCloseClicked.
     */
    Vector _listeners = new Vector();
    /**
     * True while the restrict panel is open; flipped by openClosedIcon_mouseReleased and passed to
     * showClicked.
     */
    boolean _showStatus = false;
    /**
     * Set by setWsType: false only for "Selection Search", true for any other type; startSearch
     * and checkQueryAndStart read it.
     */
    boolean _relatedQuery = false;
    Core _core;
    Module _module;
    I18N _i18n;
    /**
     * Built at the end of init: one connection-error row, three no-results rows in the order
     * local, places, web, and one empty-query row, each made with
     * ResourceSearchResult.createErrorResult.
     */
    public Vector _connectionErrorVector = null;
    public Vector _noResultsVector = null;
    public Vector _emptyQueryVector = null;

    /**
     * Passed into every new SearchSpec as encodedCm; it is not sent on a restart, which reuses the
     * existing Search.
     */
    protected String _encodedCm;
    /**
     * Reset to null by checkQueryAndStart and copied into SearchSpec.rootWebQuery when a new
     * search is built.
     */
    public String _rootWebQuery = null;
    public String _query = null;
    public String _rootQuery = null;
    public String _rootRestrictQuery = null;
    /**
     * Per-location counters that checkQueryAndStart sets back to zero before a search.
     */
    int _numLocal = 0;
    int _numServer = 0;
    int _numWeb = 0;
    public ResultTable _hitsTable;
    /**
     * Created empty in init, then replaced in generateQuery by the RestrictPanel's own vectors, so
     * after the first query they refer to the same objects as _rp. _folderRestriction and
     * _serverRestriction are read side by side by index.
     */
    public Vector _serverRestriction = null;
    public Vector _folderRestriction = null;
    public Vector _typeRestriction = null;
    public Vector _fieldRestriction = null;
    /**
     * Maps each localized restriction label to the index field name used in generated queries;
     * both field and type restrictions are translated through it.
     */
    public Hashtable _fieldTransTable = null;
    public ResultQueue serverResults = new ResultQueue();
    /**
     * The default "Selection Search" keeps _relatedQuery false; setWsType changes both together.
     */
    protected String _wsSearchType = "Selection Search";
    public boolean _localFinished = true;   // Flag indicating a local search has been completed
    public boolean _serverFinished = true;  // Flag indicating a server search has been completed
    public boolean _webFinished = true;     // Flag indicating a web search has been completed
    RestrictPanel _rp;

    protected String _resName = "";
    protected String _resDesc = "";
    protected MIMEType _resMIMEType = null;

    public String _searchFolderId = null;

    /**
     * BOLD and PLAIN12 are derived from PLAIN: same family, bold style, or one point larger.
     */
    public Font PLAIN = GeneralUtils.FONT_TAHOMA_11;
    public Font BOLD = new Font(PLAIN.getName(), Font.BOLD, PLAIN.getSize());
    public Font PLAIN12 = new Font(PLAIN.getName(), PLAIN.getStyle(), PLAIN.getSize() + 1);
    JPopupMenu _jpum;
    /**
     * The grouping tree panel built most recently by showIdMap or a sort; sortByScore removes it
     * from the scroll pane and the mouse listener compares event sources against it.
     */
    private IdMapPanel _idmp = null;

    // Different search locations
    public static final int LOCAL = 0;
    /**
     * Passed as the server argument to generateQuery; WEB gets the trimmed query with no
     * restrictions.
     */
    public static final int SERVER = 1;
    public static final int WEB = 2;

    /**
     * Query history shared by every instance because it is static; oldest entry first, newest
     * last. addToStoredQueries caps it at 16 entries, but readStoredQueries loads every line of
     * the file.
     */
    private static Vector _queryVec = new Vector();
    int _totalFound = 0;
    long _elapsedTime = 0;
    /**
     * Created with daemon set to true, so a pending tick does not keep the JVM alive; one timer
     * serves every search, and only the task is replaced.
     */
    private Timer heartbeatTimer = new Timer(true);
    /**
     * A cancelled TimerTask cannot be scheduled again, so resumeUpdates swaps in a new
     * DoRequestUpdates before each schedule call.
     */
    private TimerTask doRequestUpdates = new DoRequestUpdates();
    /**
     * Set on the search thread in startSearch and cleared by stopSearch; the timer task and
     * updateStatus copy it into a local before use because another thread may clear it.
     */
    private Search currentSearch = null; // Implicit search set to null.
    public JLabel foundAndTime = null;
    private JTable workersTable;
    /**
     * Holds two cards, "hitsTable" (the results scroll pane) and "workersTable"; showHits and
     * showWorkers switch between them.
     */
    private CardPanel displayPane;
    public JTextField m_textField;
    /**
     * Set to true by every key typed in the query editor and reset after Go or Next, so it marks a
     * query that was typed since the last search.
     */
    private boolean _typedQuery = false;
    private Thread _currentSearchThread;
    /**
     * Handed to each new Search through SearchSpec.cmc; setCMC and getCMC give outside access.
     */
    private CMapComponent _searchCMC = null;


    //Constructor
    public SearchPanelGUI( Core core, Module module, RestrictPanel rp)
    {
        // _i18n must be set before readStoredQueries and init, because updateQueryField and every
        // label use it to look up localized text.
        _core = core;
        _module = module;
        _rp = rp;
        _i18n = ((SearchMod)SearchMod.getModule()).getI18N();

        // History is loaded before init, so the combo box already holds the stored queries when it
        // is laid out.
        readStoredQueries();
        init();
        // enableSearch only turns Go on when _rp has a location selected; with no search yet, Stop
        // and Next start disabled.
        enableSearch();
        disableStop();
        disableNext();
    }

    public void init()
    {
        // Outer grid: row 0 "What" label; row 1 query box with Go, plus Next; row 2 location
        // label; row 3 progress bar plus Stop; row 4 the results area over both columns; row 5 the
        // show/hide toggle plus Close.
        setSize(478,410);
        setLayout( new GridBagLayout());
        setBorder( new EmptyBorder( new Insets( 13, 13, 13, 13)));

        // c is reused for every outer cell; GridBagLayout stores a copy of the constraints on each
        // add, so later edits to c do not move cells already added.
        GridBagConstraints c = new GridBagConstraints();
        GridBagConstraints c2 = new GridBagConstraints();

        // "What" label
        c.gridx = 0;
        c.gridy = 0;
        whatLabel.setText(_i18n.getString("What"));
        whatLabel.setFont(BOLD);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.NONE;
        add(whatLabel, c);

//Add the QueryPanel
        JPanel queryPanel =  new JPanel();
        queryPanel.setLayout(new GridBagLayout());
        GridBagConstraints cq = new GridBagConstraints();
        cq.anchor = GridBagConstraints.CENTER;
        cq.gridx = 0; cq.gridy = 0;

        //The query field which is a combo box
        _queryField.setFont( PLAIN );
        _queryField.setEditable(true);
        // Key events go to the editor component, not to the combo box itself, so the key listener
        // is attached to this text field.
        m_textField = (JTextField)_queryField.getEditor().getEditorComponent();
        m_textField.addKeyListener( new SymKey());
        // ClearQuery watches for selection of the clear-queries entry in the drop-down list.
        _queryField.addItemListener(new ClearQuery());

        // Wraps the look-and-feel renderer so the JSeparator item can be drawn and the clear entry
        // styled.
        _queryField.setRenderer(new MyComboBoxRenderer(_queryField.getRenderer()));

        cq.fill = GridBagConstraints.HORIZONTAL;
        cq.insets = new Insets( 0,0,0,0);
        cq.weightx = 1;
        queryPanel.add(_queryField, cq);

        //"GO" button
        _searchButton.setText(_i18n.getString("Go"));
        _searchButton.setFont(PLAIN);
        _searchButton.setActionCommand("Search");
        // Keeps the look-and-feel top and bottom margins and sets 12-pixel left and right margins;
        // Next, Stop and Close use the same pattern.
        _searchButton.setMargin(new Insets( _searchButton.getMargin().top, 12, _searchButton.getMargin().bottom, 12));

        cq.fill = GridBagConstraints.NONE;
        cq.insets = new Insets( 0,11,0,0);
        cq.gridx = 1;
        cq.weightx = 0;

        queryPanel.add(_searchButton, cq);

        //"Continue button
        _nextButton.setText(_i18n.getString("next"));
        _nextButton.setFont(PLAIN);
        _nextButton.setActionCommand("Next");
        _nextButton.setMargin(new Insets( _nextButton.getMargin().top, 12, _nextButton.getMargin().bottom, 12));

        c.gridy++;
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets = new Insets( 11, 0, 0, 0);
        add(queryPanel, c);
        c.gridx = 1;
        c.insets = new Insets( 11, 11, 0, 0);
        c.weightx = 0;
        add(_nextButton,c);

        // "Searching In" label
        whereSearchingLabel.setFont( PLAIN );
        whereSearchingLabel.setText( _i18n.getString("SearchingIn")
                                     + " " + _i18n.getString("MyCMaps") + ", "
                                     + _i18n.getString("Places")
                                     + ", " + _i18n.getString("and")
                                     + " " + _i18n.getString("theWeb"));
        c.gridy++;
        c.gridx = 0;
        c.insets = new Insets( 13, 0, 0, 0);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.SOUTHWEST;
        // gridwidth returns to 1 here; the results area below sets it to 2 and the last row sets
        // it back to 1.
        c.gridwidth = 1;
        c.weightx = 0;

        add(whereSearchingLabel, c);

        //The search progress beneath the "searching in" label
        _progress.setString("");

        c.gridy++;
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets( 5, 0, 0, 0);
        c.weightx = 1;

        add(_progress, c);

        // "Stop" button
        _stopButton.setText(_i18n.getString("Stop"));
        _stopButton.setFont(PLAIN);
        _stopButton.setActionCommand("Stop");
        _stopButton.setMargin(new Insets(_stopButton.getMargin().top,12,_stopButton.getMargin().bottom,12));
        c.gridx = 1;
        c.insets = new Insets(5,11,0,0);
        c.weightx = 0;
        add(_stopButton, c);

        // Create the expansion region
        _expPanel.setLayout( new BorderLayout());
        _expPanel.setBorder(new LineBorder( new Color( 170,170, 170 )));

        c.gridy++;
        c.gridx = 0;
        // weighty 1 gives this row all extra vertical space, so the results area grows with the
        // panel while the other rows keep their preferred height.
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets( 9, 0, 0, 0);

        add(_expPanel, c);

        // The workers table shares MyMouseListener, so a right click on it also opens the
        // sort/workers popup.
        workersTable = new JTable();
        workersTable.addMouseListener(new MyMouseListener());
        displayPane = new CardPanel();
        _jsp.setOpaque(false);
        _jsp.getViewport().setBackground(java.awt.Color.white);

        // always show the vertical ScrollBar
        _jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // This Center entry is temporary: displayPane is added to Center below and replaces it,
        // and _jsp is moved into displayPane as the "hitsTable" card.
        _expPanel.add("Center", _jsp);

        _hitsTable = new ResultTable();
        // The drag gesture listener lets result rows be dragged out of the table.
        SearchResultDragGestureListener dgl = new SearchResultDragGestureListener(_hitsTable);
        _hitsTable.setUpDrag(dgl);
        _hitsTable.setShowGrid(false);
        _hitsTable.setFont(PLAIN);
        _hitsTable.addMouseListener(new MyMouseListener());
        // Cells of type CellTextArea are drawn with BaseSearch.CellAreaRenderer.
        _hitsTable.setDefaultRenderer(CellTextArea.class, new CellAreaRenderer());

        // Clearing the column header leaves the hits table without a visible header row.
        _jsp.setColumnHeaderView(null);
        _jsp.setColumnHeader(null);
        _jsp.getViewport().setView(_hitsTable);
        // 449 pixels is the width also used for grouping trees in showIdMap and sortByPlace and
        // when sortByScore restores the table.
        _hitsTable.setBounds(0,0,449,0);
        displayPane.add(_jsp, "hitsTable");
        displayPane.add(new JScrollPane(workersTable), "workersTable");
        _expPanel.add("Center", displayPane);

        //expPanel Label
        JLabel tableBorderLabel =  new JLabel("  " + _i18n.getString("tableBorder"));
        tableBorderLabel.setFont(PLAIN);

        _expPanel.add("South", tableBorderLabel);

        // Get the "open" and "closed" icons
        try{
            // getResource resolves the relative path against this class's package, so the icons
            // are expected under the nlk/indexer/encodings resource directory.
            Class c1 = Class.forName("nlk.indexer.SearchPanelGUI");
            _showIcon = new ImageIcon(c1.getResource("encodings/show_icon.gif"));
            _hideIcon = new ImageIcon(c1.getResource("encodings/hide_icon.gif"));
        } catch (ClassNotFoundException e) {
            System.out.println("Couldn't find the searchpanel class");
        }

        //The restrict search panel
        JPanel showPanel = new JPanel();
        showPanel.setLayout(new GridBagLayout());

        GridBagConstraints cr = new GridBagConstraints();

        // The toggle starts in the hidden state, matching _showStatus false.
        openClosedIcon = new JLabel( _showIcon);
        showPanel.add(openClosedIcon, cr);
        openClosedIcon.setVisible(true);

        refineSearchLabel.setText( _i18n.getString( "Show"));
        refineSearchLabel.setFont( PLAIN);
        cr.gridx = 1;
        cr.insets = new Insets(0,5,0,0);
        showPanel.add(refineSearchLabel, cr);

        c.gridy++;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets( 11, 0, 0, 0);
        c.gridwidth = 1;
        add(showPanel, c);

        // Add a close button
        _closeButton.setText(_i18n.getString("Close"));
        _closeButton.setFont(PLAIN);
        _closeButton.setActionCommand("jbutton");
        _closeButton.setMargin( new Insets( _closeButton.getMargin().top, 12, _closeButton.getMargin().bottom, 12));
        c.gridx = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 11, 11, 0, 0);
        add(_closeButton, c);

        // Button listeners
        SymAction lSymAction = new SymAction();
        _searchButton.addActionListener(lSymAction);
        _nextButton.addActionListener(lSymAction);
        _closeButton.addActionListener(lSymAction);
        _stopButton.addActionListener(lSymAction);

        // Show/hide toggle for the restrict panel
        SymMouse aSymMouse = new SymMouse();
        // Only mouse release on the icon toggles the restrict panel; the "Show"/"Hide" label
        // beside it has no listener.
        openClosedIcon.addMouseListener(aSymMouse);

        // Fresh empty restriction vectors; generateQuery later replaces them with the
        // RestrictPanel's vectors.
        _serverRestriction = new Vector();
        _folderRestriction = new Vector();
        _typeRestriction = new Vector();
        _fieldRestriction = new Vector();
        _fieldTransTable = new Hashtable();
        // Keys are localized strings, so if two labels translate to the same text the later put
        // wins. The "sAll" entry maps to an empty field name.
        _fieldTransTable.put(_i18n.getString("sAll"), "");
        _fieldTransTable.put(_i18n.getString("sCMap"), "cmap");
        _fieldTransTable.put(_i18n.getString("sImage"), "image");
        _fieldTransTable.put(_i18n.getString("sSound"), "audio");
        _fieldTransTable.put(_i18n.getString("sMovie"), "movie");
        _fieldTransTable.put(_i18n.getString("sText"), "text");
        _fieldTransTable.put(_i18n.getString("sMOM"), "mom");
        _fieldTransTable.put(_i18n.getString("sDT"), "discussionThread");
        _fieldTransTable.put(_i18n.getString("sProject"), "project");
        _fieldTransTable.put(_i18n.getString("sKnowledgeModel"), "knowledgeModel");
        _fieldTransTable.put(_i18n.getString("sKnowledgeSoup"), "soup");
        _fieldTransTable.put(_i18n.getString("sConcept"), "concepts");
        _fieldTransTable.put(_i18n.getString("sLinkingPhrase"), "links");
        _fieldTransTable.put(_i18n.getString("sTitle"), "title");
        _fieldTransTable.put(_i18n.getString("sDescription"), "desc");
        _fieldTransTable.put(_i18n.getString("sKeyword"), "keyword");
        _fieldTransTable.put(_i18n.getString("sDisplayedComment"), "dispComment");
        _fieldTransTable.put(_i18n.getString("sHiddenComment"), "hidComment");
        _fieldTransTable.put(_i18n.getString("sCreator"), "creator");

        //Set up the pop up menu
        MenuActionListener mal = new MenuActionListener();
        // MenuActionListener picks the action by the ending of each item's text, so these labels
        // and its endsWith checks must change together.
        _jpum = new JPopupMenu();

        JMenuItem mi = new JMenuItem("Sort by place");
        mi.addActionListener(mal);
        _jpum.add(mi);

        mi = new JMenuItem("Sort by type");
        mi.addActionListener(mal);
        _jpum.add(mi);

        mi = new JMenuItem("Sort by score");
        mi.addActionListener(mal);
        _jpum.add(mi);

        mi = new JMenuItem("Check for duplicates");
        mi.addActionListener(mal);
        _jpum.add(mi);

        mi = new JMenuItem("Show Workers");
        mi.addActionListener(mal);
        _jpum.add(mi);

        // These prepared result rows are kept in public fields.
        _connectionErrorVector = new Vector();
        _connectionErrorVector.add(ResourceSearchResult.createErrorResult(_i18n.getString("conerror"),
                                                                          _i18n.getString("conerror2")));

        _noResultsVector = new Vector();
        _noResultsVector.add(ResourceSearchResult.createErrorResult(_i18n.getString("noLocalResults"), ""));
        _noResultsVector.add(ResourceSearchResult.createErrorResult(_i18n.getString("noPlacesResults"), ""));
        _noResultsVector.add(ResourceSearchResult.createErrorResult(_i18n.getString("noWebResults"), ""));
        _emptyQueryVector = new Vector();
        _emptyQueryVector.add(ResourceSearchResult.createErrorResult( _i18n.getString("empQuery"),
                                                                      _i18n.getString("empQuery2")));
    }

    /**
     * Clears the history only on the SELECTED event for the clear-queries entry; deselection
     * events and the separator item are ignored.
     */
    public class ClearQuery implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            Object o = e.getItem();

            if (o instanceof JSeparator)return;
            if (o.equals(_i18n.getString("clearQueries")) && e.getStateChange() == ItemEvent.SELECTED)
                clearQueries();

        }
    }

    /**
     * A new query was added to the beginning of the queryVec. Add the given
     * query.
     */
    public void updateQueryField(String q)
    {

        // The list is rebuilt from _queryVec on every call rather than edited in place.
        _queryField.removeAllItems();

        // note that QueryVector's "lastQueryEntered" gets to be at it's ending index
        int vecSize = _queryVec.size();
        int k = vecSize;

        // Adds entries from last to first, so the newest query is item 0. Example: history [a, b,
        // c] gives c, b, a, separator, clear entry.
        for(; k > 0; k-- )
        {
            String str = (String)_queryVec.elementAt(k-1);
            _queryField.addItem(str);
        }

        // With no history the only item is a blank string, so selecting index 0 below leaves an
        // empty field. The separator and clear entry are only shown when there is something to
        // clear.
        if (vecSize==0) // put an empty one as first elt
            _queryField.addItem("");
		    else
		    {
        	// Add the "Clear previous queries" option to the dropdown
        	_queryField.addItem( new javax.swing.JSeparator());
        	_queryField.addItem(_i18n.getString("clearQueries"));
    		 }

        //Sanity check
        if(null == q || q.trim().length() == 0)
            _queryField.setSelectedIndex(0);
        else
            _queryField.setSelectedItem( q );
    }

    public void clearQueries()
    {
        // The static history is emptied, the file is rewritten with no lines, and the combo box is
        // reset to a single blank item.
        System.out.println("Clearing stored queries");
        _queryVec.removeAllElements();
        writeStoredQueries();
        updateQueryField(null);
    }

    /**
     * Strips the localized wrPrefix/wrSuffix wrapper: the text between the prefix and the first
     * occurrence of the suffix is returned. Text without the prefix or the suffix is returned
     * unchanged. q must be non-null.
     */
    public String getOrigQuery( String q)
    {
        String prefixStr = _i18n.getString("wrPrefix");
        String suffixStr = _i18n.getString("wrSuffix");

        if( q.startsWith( prefixStr) ==  false || q.indexOf(suffixStr) < 0 )  return q;
        return q.substring( prefixStr.length(), q.indexOf(suffixStr));
    }

    /**
     * Add a query to the storedQueues file and update the query field
     */
    public void addToStoredQueries(String q)
    {
        // Blank queries and the clear-queries label itself are never stored.
        if( q.trim().equals("") || q.trim().equals( _i18n.getString("clearQueries") ) ) return;

        // A repeat query is neither moved to the end nor written again, but it is still selected
        // by updateQueryField below.
        if(false == _queryVec.contains(q))
        {
            // At 16 entries the oldest is dropped before the add, so the history stays at 16.
            // Example: size 16, remove gives 15, add gives 16.
            if(_queryVec.size() > 15)
            {
                _queryVec.removeElementAt(0);
            }
            _queryVec.add(q);
            writeStoredQueries();
        }
        updateQueryField(q);
    }

    public void readStoredQueries()
    {
        // One query per line in queries.txt under CMIndex._timeDir; writeStoredQueries uses the
        // same path.
        String fn = CMIndex._timeDir + File.separator + "queries.txt";
        BufferedReader br = null;
        String str = "";
        // Clearing first means a read replaces the history rather than adding to it.
        if(_queryVec != null) _queryVec.removeAllElements();
        try
        {
            br = new BufferedReader(new FileReader(fn));
            str = br.readLine();
            while(str != null)
            {
                _queryVec.add(str);
                str = br.readLine();
            }
        } catch (Exception e)
        {
            // A missing or unreadable file is only reported; br then stays null, so the finally
            // block does not refill the combo box.
            System.out.println("Exception reading in stored queries file " + e);
        } finally
        {
            if (br != null)
            {
                try { br.close(); }catch (Exception e){}
                // Selects the newest entry, which is the last line of the file.
                if(_queryVec.size() > 0)
                    updateQueryField((String)_queryVec.elementAt(_queryVec.size() - 1));
                else{
                    updateQueryField(null);
                }
            }
        }
    }
    public void writeStoredQueries()
    {
        // Rewrites the whole file from _queryVec each time, oldest first, each query followed by a
        // newline.
        String fn = CMIndex._timeDir + File.separator + "queries.txt";
        BufferedWriter bw = null;
        try
        {
            bw = new BufferedWriter(new FileWriter(fn));
            Enumeration e = _queryVec.elements();
            String str;
            while(e.hasMoreElements())
            {
                str = (String)e.nextElement();
                bw.write(str + "\n");
            }
        } catch (Exception e)
        {
            // Write failures are printed and otherwise ignored; the in-memory history stays as it
            // is.
            System.out.println("Exception writing out stored queries file");
        }finally
        {
            if (bw != null) try {bw.close();}catch (Exception e){}
        }
    }

    /**
     * Return this object cast as a container
     *
     * @return object cast as container
     */
    public JComponent getContentPane()
    {
	return this;
    }

    /**
     * Returns null because the panel has no splash pane.
     */
    public JComponent getSplashPane(){
	return null;
    }



/////////////////////////////////////////////////////////////////////////////////////

    class MenuActionListener implements ActionListener
    {
	/**
	 * Dispatches on the last word of the item text: "place", "type", "score", "duplicates" or
	 * "Workers"; other items do nothing.
	 */
	public void actionPerformed(ActionEvent ae)
	{
	    Object o = ae.getSource();
	    if(o instanceof JMenuItem)
	    {
		String label = ((JMenuItem)o).getText();
		if(label.endsWith("place"))
		    sortByPlace();
		else if (label.endsWith("type"))
		    sortByType();
		else if (label.endsWith("score"))
		    sortByScore();
		else if(label.endsWith("duplicates"))
		    checkForDuplicates();
		else if(label.endsWith("Workers"))
		    showWorkers(currentSearch);
	    }
	}
    }

    public void sortByType()
    {
	// Groups the current table rows into a Hashtable from a display type name to a Vector of
	// results, keeping table order within each group, then shows the groups as a tree.
	System.out.println("Sorting by type");
	ResultTableModel rtm = (ResultTableModel)_hitsTable.getModel();
	Hashtable map = new Hashtable();
	String type = "";
	for(int i = 0; i < rtm.getRowCount(); i++)
	{
	    SearchResult sr = rtm.getResult(i);
	    MIMEType t = sr.getMIMEType();
	    // IconMapper supplies the friendly type name; a null name is grouped under "Unknown".
	    type = IconMapper.getUserFriendlyName(t.toString());
	    if(type == null)
		type = "Unknown";
	    System.out.println("Type is " + type + " : " + t.toString());
	    // Now look to see if the type key is already in the hashtable.
	    Object tmpObj = map.get(type);
	    Vector v;
	    if(tmpObj != null)
	    {
		v = (Vector)tmpObj;
		v.add(sr);
	    } else
	    {
		v = new Vector();
		v.add(sr);
	    }
	    // Putting the same Vector back under an existing key is harmless; for a new key this put
	    // is what stores the new Vector.
	    map.put(type, v);
	}
	// showIdMap puts the tree into the scroll pane; the lines below build another IdMapPanel from
	// the same map and make it the viewport's view.
	showIdMap(map, "Sorting results by Type");
	IdMap idm = new IdMap(map, "Sorting results by Type");
	_idmp = new IdMapPanel(idm);
	_idmp.getTree().addMouseListener(new MyMouseListener());
	_idmp.addMouseListener(new MyMouseListener());
	_jsp.getViewport().add(_idmp);
	_idmp.setVisible(true);
	_idmp.invalidate();
	_jsp.getViewport().setViewPosition(new Point(0,0));
    }

    public void sortByPlace()
    {
	// Groups the results by the server they came from.
	System.out.println("Sorting by place");
	ResultTableModel rtm = (ResultTableModel)_hitsTable.getModel();
	String eid = "";
	Hashtable map = new Hashtable();
	// Go through each table row
	for(int i = 0; i < rtm.getRowCount(); i++)
	{
	    // Get the ResourceSearchResult from each row because I
	    // need the full set of identifiers.
	    SearchResult sr = rtm.getResult(i);
	    // Resource results are grouped by the host part of their server string and web results by
	    // their full server string; other result kinds are left out.
	    if(sr instanceof ResourceSearchResult)
	    {
		ResourceSearchResult srr = (ResourceSearchResult)sr;
		// Rows whose sid, pid and rid are all "0" carry no resource and are left out of the
		// grouping.
		if(srr.getSid().equals("0") &&
		   srr.getPid().equals("0") &&
		   srr.getRid().equals("0"))
		    System.out.println("Resource ID is 0 for row " + i);
		else
		{
		    // Cuts the server string at its first backslash or slash when that character is not at
		    // index 0. Example: "host1\\proj" and "host1/a/b" both give the key "host1".
		    eid = srr.getServer();
		    if(eid.indexOf("\\") > 0)
			eid = eid.substring(0,eid.indexOf("\\"));
		    if(eid.indexOf("/") > 0)
			eid = eid.substring(0,eid.indexOf("/"));
		    // Now look to see if the eid key is already in the hashtable.
		    Object tmpObj = map.get(eid);
		    Vector v;
		    if(tmpObj != null)
		    {
			v = (Vector)tmpObj;
			v.add(srr);
		    } else
		    {
			v = new Vector();
			v.add(srr);
		    }
		    map.put(eid, v);
		}
	    } else if(sr instanceof WebSearchResult)
	    {
		// Find whether the server has already been seen
		// and put it into that vector or create a new vector
		// put the sr in it and add it to the hashmap
		WebSearchResult wsr = (WebSearchResult)sr;
		// Web results use getServer unchanged as the key, with no trimming.
		Object tmpObj = map.get(wsr.getServer());
		Vector v;
		if(tmpObj != null)    // Yes have seen it before
		{
		    v = (Vector)tmpObj;
		    v.add(wsr);
		} else
		{
		    v = new Vector();
		    v.add(wsr);
		}
		map.put(wsr.getServer(), v);
	    } else
		System.out.println("Not checking duplicates on non-resource results");
	}
	showIdMap(map, "Sorting results by Server");
	_idmp = new IdMapPanel(new IdMap(map, "Sorting results by Server"));
	_idmp.getTree().addMouseListener(new MyMouseListener());
	_idmp.addMouseListener(new MyMouseListener());
	_jsp.getViewport().add(_idmp);
	_idmp.setBounds(0,0,449,0);
	_idmp.setVisible(true);
	_idmp.invalidate();
	_jsp.getViewport().setViewPosition(new Point(0,0));
    }

    /**
     * Adding to a JViewport replaces its current view, so the tree takes the hits table's place in
     * the scroll pane.
     */
    public void showIdMap(Hashtable map, String title)
    {
	IdMap idm = new IdMap(map, title);
	_idmp = new IdMapPanel(idm);
	_idmp.getTree().addMouseListener(new MyMouseListener());
	_idmp.addMouseListener(new MyMouseListener());
	_jsp.remove(_hitsTable);
	_jsp.getViewport().add(_idmp);
	_idmp.setBounds(0,0,449,0);
	_idmp.setVisible(true);
	_idmp.invalidate();
	// Scrolls back to the top so the new view starts at its first row.
	_jsp.getViewport().setViewPosition(new Point(0,0));
    }

    public void sortByScore()
    {
	// Does nothing without a current search; stopSearch clears currentSearch, so this item has no
	// effect after Stop.
	if(currentSearch != null)
	{
	    System.out.println("Sorting by score");
	    // showHits puts the search's own hits model back into the table and makes the table the
	    // view again, undoing a grouping tree.
	    showHits(currentSearch);
	    if(_idmp != null)
	    {
		_jsp.remove(_idmp);
		_jsp.getViewport().add(_hitsTable);
	    }
	    _hitsTable.setBounds(0,0,449,0);
	    _hitsTable.invalidate();
	    _jsp.getViewport().setViewPosition(new Point(0,0));
	}
    }

    public void checkForDuplicates()
    {
	System.out.println("Checking for duplicates in result set");
	// Finds resources that appear in more than one row by grouping row numbers under the rid; only
	// rid is compared, so sid and pid do not count.
	ResultTableModel rtm = (ResultTableModel)_hitsTable.getModel();

	Hashtable map = new Hashtable();
	int counter = 0;
	for(int i = 0; i < rtm.getRowCount(); i++)
	{
	    // get the resource for a row.
	    SearchResult sr = rtm.getResult(i);
	    if(sr instanceof ResourceSearchResult)
	    {
			ResourceSearchResult srr = (ResourceSearchResult)sr;
			if(srr.getSid().equals("0") &&
			   srr.getPid().equals("0") &&
			   srr.getRid().equals("0"))
			    System.out.println("Resource ID is 0 for row " + i);
			else
			{
			    // Look to see if the resource has been seen before
			    Object tmpObj = map.get(srr.getRid());
			    Vector v;
			    if(tmpObj != null)
			    {
				System.out.println("Found a duplicate");
				// counter counts extra occurrences: a rid found in rows 2, 5 and 9 adds 2.
				counter++;
				v = (Vector)tmpObj;
				v.add(Integer.toString(i));
			    } else
			    {             // It hasn't been seen before
				v = new Vector();
				v.add(Integer.toString(i));
			    }
			    map.put(srr.getRid(),v);
			}
	    } else
	    {
		System.out.println("Not checking duplicates on non-resource results");
	    }
	}
	// Remove all itmes in the hashtable that don't have duplicates
	Enumeration e = map.keys();
	// Keys holding only one row number are removed, so the tree shows only rids with two or more
	// rows, as Vectors of row numbers in string form.
	while(e.hasMoreElements())
	{
	    String cur_key = (String)e.nextElement();
	    Vector v = (Vector)map.get(cur_key);
	    System.out.println("Size of vec is " + v.size());
	    if(v.size() <= 1)
		map.remove(cur_key);
	}
	// The map shown holds row numbers, not result objects, unlike the maps built by the sort
	// methods.
	showIdMap(map, "Duplicate Resoruces");
	System.out.println("There were " + counter + " duplicate records.");

    }

    public void addListener(SearchPanelListener l)
    {
	// Listeners are kept in order and never removed by this class.
	_listeners.add(l);
    }

    public void notifyShowClicked()
    {
	Enumeration e = _listeners.elements();
	while(e.hasMoreElements())
	{
	    SearchPanelListener spl = (SearchPanelListener)e.nextElement();
	    // Each listener gets the new state: true when the restrict panel should now be shown.
	    spl.showClicked(_showStatus);
	}
    }

    public void notifyCloseClicked()
    {
	Enumeration e = _listeners.elements();
	while(e.hasMoreElements())
	{
	    SearchPanelListener spl = (SearchPanelListener)e.nextElement();
	    spl.closeClicked();
	}
    }

    class SymAction implements ActionListener
    {
        /**
         * Routes each button's action by comparing the event source with the four button fields.
         */
        public void actionPerformed(ActionEvent event)
        {
            Object object = event.getSource();
            if (object == _searchButton)
                searchButton_actionPerformed(event);
            else if (object == _closeButton)
                closeButton_actionPerformed(event);
            else if (object == _stopButton)
                stopButton_actionPerformed(event);
            else if (object == _nextButton)
                nextButton_actionPerformed(event);
        }
    }

    public void setRelatedQuery(boolean mode){
    _relatedQuery=mode;
	}
    public boolean getRelatedQuery(){
    return _relatedQuery;
	}

    void disableNext()
    {
	_nextButton.setEnabled(false);
    }

    void enableNext()
    {
	_nextButton.setEnabled(true);
    }

    void disableSearch()
    {
	_searchButton.setEnabled(false);
    }

    void enableSearch()
    {
        // With no location selected the button is left as it is rather than disabled.
        if( ! anyLocationSelected() ) {
           return;
        }
	_searchButton.setEnabled(true);
    }

    void enableStop()
    {
	_stopButton.setEnabled(true);
    }

    void disableStop()
    {
	_stopButton.setEnabled(false);
    }

    void nextButton_actionPerformed(java.awt.event.ActionEvent event)
    {
	// restart=true reuses currentSearch, so Next only works while a Search is still held;
	// DoRequestUpdates leaves it in place when workers finish, while stopSearch clears it and
	// disables Next. A typed query is stored in the history on this path.
	startSearch(_typedQuery, true);
	_typedQuery = false;
    }

    boolean anyLocationSelected() {
        // True when any of the three location boxes is checked, or when restrict is on and at
        // least one folder restriction exists.
        return( _rp._cmapCheckBox.isSelected()
                || _rp._webCheckBox.isSelected()
                || _rp._placesCheckBox.isSelected() )
            ||
            ( _rp.restrictSearchButton.isSelected() && ! _rp._folderRestriction.isEmpty() );

    }

    void searchButton_actionPerformed(java.awt.event.ActionEvent event)
    {
	// Check the query field to start.
	if(!getQueryField().equals(""))
	{
	    // An enabled Stop button means a search is running, so it is stopped before a new one
	    // starts.
	    if(_stopButton.isEnabled())
		stopSearch();

            // resetStatus shows zero hits and zero time before startSearch replaces the label with
            // live counts.
            if( anyLocationSelected() ) {
                resetStatus();
                startSearch(_typedQuery);
            }
            else {
                // With no location the label asks the user to choose one and no search starts.
                whereSearchingLabel.setText( _i18n.getString( "PleaseSelect") );
            }
	    _typedQuery = false;
	} else
	    _queryField.setSelectedItem("");
    }

    void closeButton_actionPerformed(java.awt.event.ActionEvent event)
    {
	// The search is stopped before the panel hides, so no timer tick updates a hidden panel.
	stopSearch();
	setVisible(false);
	notifyCloseClicked();
    }

    void stopButton_actionPerformed(java.awt.event.ActionEvent event)
    {
	stopSearch();
    }

    class SymMouse extends java.awt.event.MouseAdapter
    {
        public void mouseReleased(java.awt.event.MouseEvent event)
        {
            Object object = event.getSource();
            if (object == openClosedIcon)
                openClosedIcon_mouseReleased(event);
        }
    }

    /**
     * Event driven by the "open closed icon" - the Restrict panel
     * display controller.
     */
    void openClosedIcon_mouseReleased(MouseEvent event)
    {
	// Flips between shown and hidden and tells listeners the new state; the listeners decide what
	// showing means.
	if(_showStatus)
	{
	    _showStatus = false;
	    openClosedIcon.setIcon( _showIcon);
	    refineSearchLabel.setText(_i18n.getString("Show"));
	    notifyShowClicked();
	} else
	{
	    _showStatus = true;
	    openClosedIcon.setIcon( _hideIcon);
	    // Before the restrict panel opens, its field and type boxes are set from this panel's
	    // current restriction vectors.
	    _rp._sf.setBoxes(_fieldRestriction, _typeRestriction);
	    refineSearchLabel.setText(_i18n.getString("Hide"));
	    notifyShowClicked();
	}
    }

    public void searchChanged( boolean myc, boolean srv, boolean w,
                               boolean other, boolean restrict)
    {
	// While Stop is enabled (a search is running) location changes are not reflected in the label
	// or the Go button.
	if( _stopButton.isEnabled() )
	    return; // no changes while a search is ongoing
	whereSearchingLabel.setFont(PLAIN);
	// With none of the three locations selected, a prompt is shown and Go is not re-enabled.
	if( myc == false
            && srv == false
            && w == false ) {
            // show the no source label
            StringBuffer sb = new StringBuffer( _i18n.getString("PleaseSelect"));
            whereSearchingLabel.setText( sb.toString() );
            return;
        }

        enableSearch();
	StringBuffer sb = new StringBuffer(_i18n.getString("SearchingIn") + " ");
        int prefix = 0;
        // numChecked starts at -1, so after counting it holds the index of the last checked
        // location; "and" is written before the location whose index equals numwritten. Example:
        // all three checked gives numChecked 2, and "and" goes before the web entry: "MyCMaps,
        // Places, and theWeb" in localized words.
        int numChecked = -1;
        int numwritten = 0;
        boolean restrictions = false;
	if(myc) numChecked++;
	if(srv) numChecked++;
	if(w) numChecked++;
        // With a single location the alternative "SearchingIn2" prefix is used, and numChecked
        // becomes -1 so no "and" is ever written.
        if( numChecked <= 0 ) {
            sb = new StringBuffer(_i18n.getString("SearchingIn2") + " ");
        }
        if(numChecked == 0) numChecked = -1;
        if(restrict) restrictions = true;
	// My CMaps is always first when checked, so it never gets a comma or "and" before it; "some"
	// marks a restricted My CMaps.
	if(myc) {
	    if(_rp._myCmapsRestriction) sb.append( _i18n.getString("some") + " ");
	    sb.append(_i18n.getString("MyCMaps"));
            prefix = 1;
            numwritten++;
        }

	if(srv) {
	    if(prefix != 0) {
		sb.append(", ");
		prefix = 0;
	    }
	    // When Places is the last of several locations, "and" comes first, plus "in" if Places is
	    // restricted.
	    if(numChecked == numwritten) {
		sb.append(_i18n.getString("and") + " ");
                if(_rp._placesRestriction) {
		    sb.append(_i18n.getString("in") + " ");
                }
                }

                    // "some" marks that only part of Places is searched.
                    if(_rp._placesRestriction) sb.append(_i18n.getString("some") + " ");

                    sb.append(_i18n.getString("Places"));
                    prefix = 1;
                    numwritten++;
                }

                // The web entry follows the same comma and "and" rules as Places.
                if(w) {
                    if(prefix != 0) {
                        sb.append(", ");
                        prefix = 0;
                    }
                    if(numChecked == numwritten)
                        sb.append(_i18n.getString("and") + " ");

                    sb.append(_i18n.getString("theWeb"));
                    prefix = 1;
                    numwritten++;
                }
                // The restrict flag only adds a trailing note; it does not change which locations
                // are listed.
                if(restrictions)
                    sb.append(" " + _i18n.getString("withRestrictions"));
                whereSearchingLabel.setText(sb.toString());
	}

    public String escapeSpecialCharacters(String userQuery)
    {
	// Puts a backslash before + or - when it sits inside a word; at the start of the query or
	// after a space the character stays an operator. Example: "a-b +c" becomes "a\-b +c".
	StringBuffer newQuery = new StringBuffer();
	char [] c = {'+', '-'};
	for(int i = 0; i < userQuery.length(); i++)
	{
	    for(int j = 0; j < c.length; j++)
	    {
		if(userQuery.charAt(i) == c[j])
		    if(i > 0)
		    {
			if(userQuery.charAt(i-1) != ' ')
			    newQuery.append("\\");
		    }
	    }
	    newQuery.append(userQuery.charAt(i));
	}
	return newQuery.toString();
    }

    //Currently only trims the query
   public String addExplicitAnd(String uQ)
   {
    // Only trims; the query's own words and operators pass through unchanged.
    uQ=uQ.trim();
    return uQ;
   }

    //Code to add an "AND" between words which don't have a conjunction
    public String addExplicitAnd2(String uQ)
    {
		// Puts AND between words that have no AND or OR between them and copies quoted phrases
		// whole. Example: a b OR c "x y" becomes a AND b OR c AND "x y".
		String q = "";
		String lookahead = null;
		uQ = uQ.trim();
		// Spaces and quote marks are returned as tokens, so the loop can see word boundaries and
		// phrase limits.
		StringTokenizer st = new StringTokenizer(uQ, " \"", true);
		// One token of lookahead is kept after a space; the second condition lets the loop use a
		// lookahead left over when the tokenizer is empty.
		while(st.hasMoreTokens() ||  // Test to add the AND to the last word. Maybe redundant?
				(!st.hasMoreTokens() && lookahead != null))
		{
		    String word;
	    if(lookahead == null)
				word = st.nextToken();
			else
			{
				word = lookahead;
				lookahead = null;
			}
			// Inside quotes tokens, spaces included, are copied up to and including the closing
			// quote, so no AND is added within a phrase.
			if(word.equals("\""))    // Start of a quoted phrase
			{
				q += word;
				while(true)    // Keep on appending until we find the end quote
				{
					word = st.nextToken();
					q += word;
					if(word.equals("\""))
						break;
			    }
			} else if(word.equals(" "))
			{
				// Runs of spaces are skipped to reach the next real word before deciding whether
				// an AND is needed.
				lookahead = st.nextToken();
				while(lookahead.equals(" "))
					lookahead = st.nextToken();

				// A user-written AND or OR is kept in upper case, and the word after it becomes
				// the next lookahead.
				if(lookahead.equalsIgnoreCase("AND") ||
				   lookahead.equalsIgnoreCase("OR"))
				{
					q += " " + lookahead.toUpperCase() + " "; // Don't put and AND
					lookahead = st.nextToken();
					while(lookahead != null && lookahead.equals(" "))
						lookahead = st.nextToken();
				}
				else
					q += " AND ";
			} else        // A normal word
				q += word;
		}
		System.out.println("Explict ANDED querystring is " + q);
		return q;
    }

    /**
     * Builds the query string for one location. Example with LOCAL, "cat dog" and no restrictions:
     * "(cat dog)" wrapped as "+((cat dog))". Field restrictions Title and Keyword give
     * "+(title:(cat dog) OR keyword:(cat dog))"; an Image type restriction then adds " AND
     * +(image:x)".
     */
    public String generateQuery(String userQuery, int server)
    {
		boolean wildCard = false;
		// An empty query yields an empty string for every location.
		if(userQuery.equals(""))
			return "";
	    if(userQuery.equals("*"))
			wildCard = true;
		// Web queries skip escaping, grouping and restrictions and get only a trim.
		if(server == WEB)
		{   // Web queries get no restrictions
			System.out.println("Generated Query for Web is " + userQuery.trim());
			return userQuery.trim();
		}

		// addExplicitAnd only trims, then + and - inside words are escaped.
		userQuery = addExplicitAnd(userQuery.trim());
		userQuery = escapeSpecialCharacters(userQuery);

		// If the string isn't completely quoted, enclose it within parens
		if(!wildCard)
			if(!(userQuery.charAt(0) == '"' &&
				 userQuery.charAt(userQuery.length() - 1) == '"'))
				userQuery = "(" + userQuery + ")";

		// The restriction fields are pointed at the RestrictPanel's vectors on each call, so this
		// panel reads _rp's current selections.
		_typeRestriction = _rp._typeRestriction;
		_fieldRestriction = _rp._fieldRestriction;
		_folderRestriction = _rp._folderRestriction;
		_serverRestriction = _rp._serverRestriction;
		// build field restrictions
		StringBuffer sb = new StringBuffer();
		// A wildcard query gets no "+(...)" field group; only type or folder clauses can follow
		// it.
		if (!wildCard)
			sb.append("+(");

		if(_fieldRestriction.size() > 0)
		{
			// A wildcard with field restrictions returns an empty query instead of a field:*
			// clause per field.
			if(wildCard)		// Don't generate looping wild cards
				return "";
			System.out.println("There are " + _fieldRestriction.size() + " field restrictions.");
			for(int j = 0; j < _fieldRestriction.size(); j++)
			{
				String snm = (String)_fieldRestriction.get(j);
				// Each field label is translated to its index field name through _fieldTransTable.
				String translation = (String)_fieldTransTable.get(snm);
				if(j == 0)
				{
					sb.append(translation + ":" + userQuery);
				} else
				{
					sb.append(" OR " + translation + ":" + userQuery);
				}
			}
		} else
		{
			System.out.println("There are no field restrictions.");
			// Add the query without field restrictions
			if(!wildCard)
				sb.append(userQuery);
		}
		if (!wildCard)
			sb.append(")");
		// Add in the type restrictions
		if(_typeRestriction.size() > 0)
		{
			// Any type restriction unchecks the web box; startSearch calls this for LOCAL before
			// it reads the web box, so a type-restricted search does not search the web.
			_rp._webCheckBox.setSelected(false);
			if(wildCard)
			    sb.append("+(");
			else
			    sb.append(" AND +(");
			System.out.println("There are " + _typeRestriction.size() + " type restrictions.");
			for(int j = 0; j < _typeRestriction.size(); j++)
			{
			    String snm = (String)_typeRestriction.get(j);
			    String translation = (String)_fieldTransTable.get(snm);
			    if(j == 0)
			    {
					// Type clauses match the type name as a field with the term x, for example
					// "image:x".
					sb.append(translation + ":x");
			    } else
			    {
					sb.append(" OR " + translation + ":x");
			    }
			}
			sb.append(")");

		} else
		    System.out.println("There are no type restrictions.");
		// Folder clauses are added only when restrict is on and at least one folder is listed.
		if(_folderRestriction.size() > 0 && _rp.restrictSearchButton.isSelected())
		{
			// The folder restrictions don't cover Places, so the server query stops here
			if(_rp._placesRestriction == false && server == SERVER)
			{
				System.out.println("Server query is " + sb.toString());
				return sb.toString();
			}
			
			// The folder restrictions don't cover My CMaps, so the local query stops here
			if(_rp._myCmapsRestriction == false && server == LOCAL)
			{
				System.out.println("Server query is " + sb.toString());
				return sb.toString();
			}

			sb.append(" AND +(");
			System.out.println("There are " + _folderRestriction.size() + " folder restrictions.");
			// Each folder is paired with the server at the same index in _serverRestriction, which
			// must be at least as long as the folder list.
			for(int j = 0; j < _folderRestriction.size(); j++)
			{
				String fnm = (String)_folderRestriction.get(j);
				// ':' is replaced by 'a' to match the indexed form; openCMap and getIcon turn it
				// back.
				String rsvr = (String)_serverRestriction.get(j);
				// Server ids are indexed with ':' replaced by 'a'
				rsvr = rsvr.replace(':', 'a');
				String t = "";
				// A null folder name restricts only by server. Example: folder F1 on server X:Y
				// gives "(parents:F1 AND  sid:XaY )".
				if(fnm != null )
				    t += "(parents:" + fnm + " AND ";
				else
				    t += "(";

				// Clauses after the first are joined with OR, so any listed folder or server
				// matches.
				if(j == 0)
				    sb.append(t + " sid:" + rsvr + " )");
				else
				    sb.append(" OR " + t + " sid:" + rsvr + " )");
			}
			sb.append(")");
		} else
			System.out.println("There are no folder restrictions.");
		return sb.toString();
    }

    class SymKey
        extends KeyAdapter
    {
        /**
         * Key typed events from the combo box or its editor go to queryField_keyTyped.
         */
        public void keyTyped(KeyEvent event)
        {
            Object object = event.getSource();
            if (object == _queryField || object == m_textField)
                queryField_keyTyped(event);
        }
    }

    /**
     * Ignores Enter, and otherwise enables or disables Go from whether the editor holds any
     * non-space text.
     */
    void queryField_keyReleased(KeyEvent event)
    {
    	// Don't look at the key that enabled this to be sent.
   		if (event.getKeyCode() == KeyEvent.VK_ENTER)
   			return;
		else
		{
			// Now if someone has typed stuff in, take the whitespace out and see
			// what's left. Enable the search button if there are non whitespace
			// chars there.
			if(m_textField.getText().trim().equals(""))
				disableSearch();
			else
				enableSearch();
		}
    }

    void queryField_keyTyped(KeyEvent event)
    {
        // Enter with a non-empty query stops any running search and starts a new one that is
        // stored in the history; an empty query just resets the selection.
        if(event.getKeyChar() == '\n')
        {
            if(!getQueryField().equals(""))
            {
                stopSearch();
                checkQueryAndStart();
            }
            else{
                 _queryField.setSelectedItem("");
            }
        }
        // Set after every key, Enter included, so it stays true after an Enter search until Go or
        // Next resets it.
        _typedQuery = true;
    }

    private void checkQueryAndStart()
    {
	//Query Id's
	_rootWebQuery = null;
	// Counters and the root web query are reset before each Enter-started search.
	_numLocal = 0;
	_numServer = 0;
	_numWeb = 0;
			//process related query stuff here
			if(_relatedQuery){
				String oquery = getQueryField();// from combo box
				int lprf = _i18n.getString("wrPrefix").length();
				int lsuf = _i18n.getString("wrSuffix").length();
				if((oquery.startsWith(_i18n.getString("wrPrefix"))==true) &&
				(oquery.endsWith(_i18n.getString("wrSuffix"))==true))
					oquery = oquery.substring(lprf, oquery.length() - lsuf);
			}
			startSearch(true);
    }

    private class MyMouseListener extends MouseAdapter
    {
	public void mouseReleased(MouseEvent e)
	{
	    Object source = e.getSource();
	    int mods = e.getModifiers();
	    SearchResult sr = null;
	    System.out.println("Modifiers are " + mods);
	    // Any right-button release opens the sort/workers popup at the pointer, whatever the click
	    // count.
	    if(e.getButton() == MouseEvent.BUTTON3) _jpum.show(e.getComponent(), e.getX(), e.getY());
	    // Only a left-button double click opens a result; the result is found differently for the
	    // table, the grouping panel and its tree.
	    if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)

		{

		    // In the table the selected row is used, not the row under the pointer.
		    if(source == _hitsTable)
		    {
			int row = _hitsTable.getSelectedRow();

			sr = ((ResultTableModel)_hitsTable.getModel()).getResult(row);
		    } else if(source == _idmp)
		    {
			// For the grouping panel the row is looked up in its tree at the click position; -1
			// means the click hit no row.
			int selRow = _idmp.getTree().getRowForLocation(e.getX(), e.getY());
			TreePath selPath = _idmp.getTree().getPathForLocation(e.getX(), e.getY());
			if(selRow != -1)
			{
			    DefaultMutableTreeNode node = (DefaultMutableTreeNode)selPath.
				getPathComponent(selPath.getPathCount() - 1);
			    // Tree nodes carry an IdMapCellRenderer as user object, and it holds the
			    // SearchResult.
			    IdMapCellRenderer idmcr = (IdMapCellRenderer)node.getUserObject();
			    sr = idmcr.getSearchResult();
			}

		    } else if(source instanceof JTree)
		    {
			JTree t = (JTree)source;
			int selRow = t.getRowForLocation(e.getX(), e.getY());
			TreePath selPath = t.getPathForLocation(e.getX(), e.getY());
			if(selRow != -1)
			{
			    DefaultMutableTreeNode node = (DefaultMutableTreeNode)selPath.
				getPathComponent(selPath.getPathCount() - 1);
			    IdMapCellRenderer idmcr = (IdMapCellRenderer)node.getUserObject();
			    sr = idmcr.getSearchResult();
			}
		    }
		    // A click that found no result does nothing.
		    if(sr == null)
			    return;
		    else if(sr instanceof ResourceSearchResult)
		    {
			ResourceSearchResult srr = (ResourceSearchResult)sr;
			// Rows with sid, pid and rid all "0" have no resource to open.
			if(srr.getSid().equals("0") &&
			   srr.getPid().equals("0") &&
			   srr.getRid().equals("0"))
			{
			    return;    // Nothing to do.
			} else    // Open the resource
			{
			    // Ctrl or Alt double click shows the indexing data instead
			    if(mods == (KeyEvent.CTRL_MASK | KeyEvent.BUTTON1_MASK) || mods == 24 )
			    {
				// Shows the raw indexing data, the score and the concept resources in a frame
				// instead of opening the resource.
				IndexingDataFrame idf = new IndexingDataFrame();
				idf.titleLabel.setText(_i18n.getString("Idf") + sr.getName());
				String s = ((ResourceSearchResult)sr)._indexData;
				// The score is appended after the indexing text, so the offsets found in s below
				// still match the start of sb.
				StringBuffer sb = new StringBuffer(s);
				sb.append("Score: " + sr.getScore());
				int lastbreak = 0;
				int insertptr = 0;
				// Inserts a newline before every '<' after index 0; insertptr shifts each offset
				// by the newlines already added. Example: "a<b><c>" becomes "a\n<b>\n<c>".
				int whichone = s.indexOf("<");
				while(whichone > 0)
				{
				    sb.insert((whichone + insertptr), "\n");
				    insertptr++;
				    whichone = s.indexOf("<", whichone + 1);
				}
				sb.append("\n\nConceptResources\n\n");
				Enumeration en = ((ResourceSearchResult)sr).getConceptResources().elements();
				while(en.hasMoreElements())
				    sb.append(en.nextElement() + "\n");

				idf.textPane.setText(sb.toString());
				idf.setVisible(true);
			    } else
			    {
				System.out.println("Opening the resource...");
				openResult(sr);
			    }
			}

		    } else
			openResult(sr);
		}
	}
    }

    protected void openResult(final SearchResult sr)
    {
	// Runs on its own daemon thread, so the blocking event round trips in the open methods stay
	// off the thread that handled the click.
	Thread t = new Thread("SearchPanelGUI-Progress")
	    {
		public void run()
		{
		    CoreProgressDialog pd = new CoreProgressDialog(_i18n.getString("openingResult"),
								   (_i18n.getString("opening") + " "
								    + sr.getName() +
								    " ..."),
								   "",
								   1,
								   false, 0,0,
								   _i18n.getString("Cancel"),
								   true);
		    // The dialog is shown first and disposed when the matching open method returns; for
		    // CBR results openCResult does nothing, so it only appears and closes.
		    pd.showDialog(1,true);
		    if(sr instanceof ResourceSearchResult)
			openRResult((ResourceSearchResult)sr, pd);
		    else if(sr instanceof WebSearchResult)
			openWResult((WebSearchResult)sr, pd);
		    else if(sr instanceof CBRSearchResult)
			openCResult((CBRSearchResult)sr, pd);
		    pd.dispose();
		}
	    };
	t.setDaemon(true);
	t.start();
    }



    /**
     * Open a sr for a regular resource search result
     */
    protected void openRResult(ResourceSearchResult sr, CoreProgressDialog pd)
    {
	String sid, pid, rid;
	// Resource results are opened by their server, project and resource ids.
	sid = sr.getSid();
	pid = sr.getPid();
	rid = sr.getRid();
	openCMap(sid, pid, rid,pd);
    }

    /**
     * Open a sr for a web search result
     * @param sr the search result
     */
    protected void openWResult(WebSearchResult sr, CoreProgressDialog pd)
    {
	// Web results open their URL in the external viewer, described as an HTML page.
	ExternalViewer ev = new ExternalViewer(_core);
	try {
	    // A bad URL or a viewer failure is reported to the user as an access error.
	    ev.getWindowWithDisplayedResource(new URL(sr.getUrl()),new ResourceInfo("web page","web page",
	    "you","web search",new MIMEType("text","html")), pd, "Web Result", null);
	} catch(MalformedURLException e)
	{
	    System.out.println("Caught a malformed url exeception displaying search result " + e);
	    JOptionPane.showMessageDialog(this, _i18n.getString("accessError"));
	} catch(GenericXcp e)
	{
	    System.out.println("Caught a generic exeception displaying search result " + e);
	    JOptionPane.showMessageDialog(this, _i18n.getString("accessError"));
	}
    }


    /**
     * Open a sr for a cbr search result
     * NOT DEFINED YET
     */
    protected void openCResult(CBRSearchResult sr, CoreProgressDialog pd)
    {
    }

    /**
     * Opens a resource by ids: fetches a reader, then opens a folder browser for projects and
     * aliases of projects, or a resource window otherwise.
     */
    protected void openCMap(String sid, String pid, String rid,CoreProgressDialog pd)
    {
	try
	{
	    System.out.println("           Opening " + sid + ", " + pid + ", " + rid);
	    // Undoes the index encoding of the server id: the first letter is kept in upper case and
	    // the second character becomes ':'. Example: "Sa42" becomes "S:42".
	    if(sid.startsWith("S") || sid.startsWith("s"))
		sid = "S:" + sid.substring(2);
	    else if(sid.startsWith("C") || sid.startsWith("c"))
		sid = "C:" + sid.substring(2);
	    System.out.println("Changed to Opening " + sid + ", " + pid + ", " + rid);
	    // take sid pid rid and make short id's
	    ObjectId serverId = new ObjectId(sid);
	    ObjectId projectId = new ObjectId(pid);
	    ObjectId resourceId = new ObjectId(rid);

            // The reader is requested with guest credentials.
            String userName = new String("guest");
            String userPass = new String("guest");

	    // For ids starting with "C" that differ from this program's PrivServer id, the local
	    // PrivServer id is used instead.
	    ObjectId privServerId = PrivServer.getPrivServer().getServerId();

	    if (sid.startsWith("C") && serverId.equals(privServerId) == false) {
		System.out.println("Server ID requested is " + serverId.toString() + " and this id is " + privServerId.toString() + " resetting it. Probably means index needs to be rebuilt.");
		serverId = privServerId;
	    }


            // The request goes out through an EventSynchronizer that posts the event, waits for
            // one reply of the given type with a timeout of -1, and the reply is read right after
            // go returns.
            GetResourceReaderEvt grrEvt =
                new GetResourceReaderEvt(
                    _module, serverId, projectId,
                    resourceId, userName, userPass, pd
                );


            EventSynchronizer evtSync = new EventSynchronizer(_core,_module);
            evtSync.addEventToPost(grrEvt);
            evtSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
            evtSync.setNrExpectedReplies(1);
            evtSync.setTimeout(-1);
            evtSync.go(0, 17);

            GetResourceReaderRepEvt grrRepEvt =
                (GetResourceReaderRepEvt) evtSync.getReplyEvent();

	    ResourceReader resReader = grrRepEvt._resourceReader;
	    // Without a reader an access error is shown only when the reply carries an exception; in
	    // both cases nothing is opened.
	    if(resReader == null)
            {
            if(grrRepEvt._exception != null)
                {
                JOptionPane.showMessageDialog(this,_i18n.getString("accessError"));
                grrRepEvt._exception.printStackTrace();

                System.out.println("code: " + grrRepEvt._exception.getCode() );
                }
		return;
	    }
	    ResourceInfo ri = resReader.getResourceInfo();
	    // Only the major MIME type is compared; an alias also stores its target's MIME type under
	    // ALIAS_TARGET_MIMETYPE_KEY.
	    String mimeType = ri.getResourceMIMETypeRef().getMajorType();
            String mimeTypeTarget = null;
            // alias or project?
            {
                MIMEType mt = (MIMEType)ri.get(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY);
                if(mt != null) {
                    mimeTypeTarget = mt.getMajorType();
                }
            }
            // openProp false means the ids now point at an alias's target project, which goes to
            // the folder browser.
            boolean openProp = true;
	    // For an alias to a project, the alias is read and its target ids replace the ones being
	    // opened.
	    if((mimeType.equals("x-nlk-alias") &&
		mimeTypeTarget.equals("x-nlk-project")))
            {
		AliasResource ar = (AliasResource)resReader.readResource();
		serverId = ar.getTargetServerId();
		projectId = ar.getTargetProjectId();
		resourceId = ar.getTargetResourceIdRef();
                openProp = false;
	    }
	    // An alias pointing to another alias is not followed.
	    if(mimeType.equals("x-nlk-project") || !openProp)
		{
		    // Open the folder window
		    try
		    {
			// The folder browser window is opened on the given or target ids; a failure in the
			// reply is thrown and caught just below.
			NewFolderBrowserWndEvt evt = new NewFolderBrowserWndEvt(_module,
										serverId,
										projectId,
										resourceId);
			EventSynchronizer fbSync = new EventSynchronizer(_core, _module);
			fbSync.addEventToPost(evt);
			fbSync.addExpectedReplyEvent(new NewFolderBrowserWndRepEvt());
			fbSync.setNrExpectedReplies(1);
			fbSync.setTimeout(-1);
			fbSync.go(0,17);

			NewFolderBrowserWndRepEvt wrEvt = (NewFolderBrowserWndRepEvt)fbSync.getReplyEvent();
			// The reply's exception is rethrown so the local catch prints it.
			if(wrEvt._xcp != null)
			    throw wrEvt._xcp;
		    } catch(Exception e)
			{
			    System.out.println("stack trace #1 in CMIndexSearch::openCMap opening a folder");
			    e.printStackTrace();
			}
		    return;

		}
            else
                {
		    // Open the resource window
		    try {
			// The reader goes to the resource viewer factory with "FolderBrowser" view hints and
			// the progress dialog.
			ShowResourceInWnd_ResReaderEvt evt = new ShowResourceInWnd_ResReaderEvt(_module);
			evt.resReader = resReader;
			evt.viewHints = "FolderBrowser";
			evt.progressReporter = pd;
			EventSynchronizer srSync = new EventSynchronizer(_core, _module);
			srSync.addEventToPost(evt);
			srSync.addExpectedReplyEvent(new ResourceWndShownEvt());
			srSync.setNrExpectedReplies(1);
			srSync.setTimeout(-1);
			srSync.go(0,17);

			ResourceWndShownEvt rsEvt = (ResourceWndShownEvt) srSync.getReplyEvent();
			// For concept map windows it waits five seconds for painting, then runs findAll on the
			// focused map with the text now in the query box, which may differ from the query that
			// found the result.
			if(rsEvt.resWnd instanceof CMapComponentWndInterface)
			{
			    // give new window time to paint
			    Thread.sleep(5000);
			    CMapComponentWndInterface ccIt = (CMapComponentWndInterface)rsEvt.resWnd;
			    CMapComponent cmc = ccIt.getCMapComponentInFocus();
			    FindToolMod.getFindToolMod().findAll(
			        cmc, getQueryField());
			}
                    }
		    catch(Exception e)
		    {
			System.out.println("stack trace #1 in CMIndexSearch::openCMap");
			e.printStackTrace();
			return;
		    }

                }
        }

	catch(Exception e)
	{
	    // Any failure outside the two inner blocks is printed and the method returns without
	    // opening anything.
	    System.out.println("stack trace #2 in CMIndexSearch::openResource");
	    e.printStackTrace();
	}
    } // end openCMap


    //Get the icon for a given sr
    protected ImageIcon getIcon(String sid, String pid, String rid)
    {
	try
	{
			// Turns every 'a' in the server id into ':', undoing the index form made by
			// generateQuery.
			sid = sid.replace('a', ':');
	    ObjectId serverId = new ObjectId(sid);
	    ObjectId projectId = new ObjectId(pid);
	    ObjectId resourceId = new ObjectId(rid);
            String userName = new String("guest");
            String userPass = new String("guest");


            // Requests the resource info with guest credentials and no progress reporter.
            GetResourceInfoEvt evt = new GetResourceInfoEvt(_module,
							    serverId,
							    projectId,
							    resourceId,
							    userName,
							    userPass,
							    null);

            EventSynchronizer evtSync = new EventSynchronizer(_core, _module);
            evtSync.addEventToPost(evt);
            evtSync.addExpectedReplyEvent(new GetResourceInfoRepEvt());
            evtSync.setNrExpectedReplies(1);
            evtSync.setTimeout(-1);
            evtSync.go(0, 17);

            GetResourceInfoRepEvt evtRep =
                (GetResourceInfoRepEvt) evtSync.getReplyEvent();

	    // A reply without resource info gives a null icon.
	    if(evtRep._resourceInfo == null)
	    {
            return null;
	    }
	    // Records the name, description and MIME type in the _res fields before returning the
	    // icon.
	    _resName = evtRep._resourceInfo.getResourceName();
	    _resDesc = evtRep._resourceInfo.getResourceDescription();
	    _resMIMEType = evtRep._resourceInfo.getResourceMIMETypeRef();
	    // Any exception is printed and null is returned.
	    return IconMapper.getResourceIcon( evtRep._resourceInfo );

	} catch(Exception e)
	{
	    System.out.println("stack trace #2 in FBHelper::openResource");
	    e.printStackTrace();
	}
	return null;
    }

    public void setWsType(String t)
    {
	_wsSearchType = t;
	// Only the exact string "Selection Search" turns related-query mode off.
	if( t.equals("Selection Search"))
	    _relatedQuery = false;
	else
	    _relatedQuery = true;
    }

    public String getEncodedCm()
    {
	return _encodedCm;
    }

    public void setEncodedCm(String ecm)
    {
	_encodedCm = ecm;
    }

    /**
     * The trimmed selection with any wrPrefix/wrSuffix wrapper removed; "" when nothing, or the
     * separator, is selected.
     */
    public String getQueryField()
    {
	Object o = _queryField.getSelectedItem();
	// A separator or null selection is not a String, so it gives an empty query.
	String s = o instanceof String ? (String)o : null;
	if( s != null ){
	    return getOrigQuery(s.trim());
	}else{
	    return "";
	}
    }

    public void setQueryField( String queryStr )
    {
	// The trimmed text is added to the history and selected, which is how the query box is set
	// from outside.
	addToStoredQueries( queryStr.trim());
    }

    public String getRootWebQuery()
    {
	return _rootWebQuery;
    }

    public void setRootWebQuery(String rwq)
    {
	_rootWebQuery = rwq;
    }

    /**
     * Normalizes a query: empty quote pairs are removed; a leading ? or *, or one after a space,
     * returns the prefix-wildcard sentinel; an odd quote count gets a closing quote and is checked
     * again; a fully quoted query is checked inside. Example: "foo \"bar" gives "foo \"bar\"", and
     * "\" foo \"" gives "\"foo\"".
     */
    public String checkQuery(String s)
    {
	//clear out "" from query
	s = s.replaceAll("\"\"","");
	//check for leading wildcards
	if(s.startsWith("?")||s.startsWith("*")||s.indexOf(" *")>0||
	s.indexOf(" ?")>0)
	return "!@#$PrefixWildcard!@#$"; //if s.equals(!@#$PrefixWildcard!@#$) no search
	else
	{
	    // Adding the closing quote makes the count even, so the recursive call does not take this
	    // branch again.
	    if(oddNumberOfQuotationMarks(s))
		return checkQuery(s + "\"");
	    else
	    {
		// Text not wrapped in quotes on both ends is returned as it is.
		if(s.equals("") || s.charAt(0) != '\"' ||
		s.charAt(s.length()-1) != '\"')
		    return s;
		else
		{
		    // The inner text is trimmed and checked on its own; an empty result drops the quotes.
		    String p = s.substring(1,s.length()-1);
		    p = checkQuery(p.trim());
		    if(p.equals("") || p.equals("\"\""))
			return "";
		    else
			return "\"" +  p  + "\"";
		}
	    }
	}
    }

    private boolean oddNumberOfQuotationMarks(String s)
    {
	// Counts every double quote character, escaped or not.
	int count = 0;
	for(int i = 0; i < s.length(); i++)
	    if(s.charAt(i) == '\"')
		count++;
	return (count % 2) != 0;
    }
    /**
     * Starts a new search rather than continuing the current one.
     */
    public boolean startSearch(boolean addToStoredQueries){
	return startSearch(addToStoredQueries, false);
    }

    /**
     * Static counter used only to give each search thread a distinct name.
     */
    private static int _searchThreadId = 0;
    public boolean startSearch(boolean addStoredQueries, final boolean restart)
    {
	final String query = getQueryField().trim();
	// sanity check query first !
	_hitsTable.clear();
	// The sentinel from checkQuery stops the search with a bold message and a false result.
	final String checkedQuery = checkQuery(query);
	if( checkedQuery.equals("!@#$PrefixWildcard!@#$")){
	    whereSearchingLabel.setFont(BOLD);
	    whereSearchingLabel.setText(_i18n.getString("NoWildcard"));
            repaint();
            return false;
	}

    // also set the web search type here if the query was a new query
    if(_relatedQuery & _typedQuery){
		// A related query that was typed becomes an "Extension Search", which keeps _relatedQuery
		// true.
		setWsType("Extension Search");
	}

	// Refuses the clear-queries label, and an empty query when no location is usable; an empty
	// query with a location selected goes ahead.
	if(checkedQuery.equals(_i18n.getString("clearQueries"))||
	(checkedQuery.equals("") && _rp._cmapCheckBox.isSelected() == false &&
	(_rp._myCmapsRestriction == false ||
	_rp.restrictSearchButton.isSelected() == false) &&
	_rp._placesCheckBox.isSelected() == false &&
	(_rp._placesRestriction == false ||
	_rp.restrictSearchButton.isSelected() == false)
	&& _rp._webCheckBox.isSelected() == false)){
	    return false;
	}

		// Button and progress states change on the calling thread before the search thread starts.
		disableNext();
		enableStop();
		_progress.setIndeterminate(true);
		repaint();

		Runnable r = new Runnable()
		{
		    public void run()
		    {
			// The history update runs on the search thread.
			if(addStoredQueries) addToStoredQueries( checkedQuery);
			if( restart == false ) // cannot set cancel = true when restart is flagged
			{
			    SearchSpec ss = new SearchSpec();


			    // Order matters: the LOCAL call may uncheck the web box through a type restriction
			    // before searchWeb is read below.
			    ss.localQuery = generateQuery(checkedQuery, LOCAL);
			    ss.serverQuery = generateQuery(checkedQuery, SERVER);
			    ss.webQuery = generateQuery(checkedQuery, WEB);

			    // && binds tighter than ||, so a location is searched when its box is checked, or
			    // when it is restricted and restrict is on.
			    ss.searchLocal = _rp._cmapCheckBox.isSelected() || _rp._myCmapsRestriction
				&& _rp.restrictSearchButton.isSelected();
			    ss.searchServer = _rp._placesCheckBox.isSelected() || _rp._placesRestriction
				&& _rp.restrictSearchButton.isSelected();
			    ss.searchWeb = _rp._webCheckBox.isSelected();
			    ss.rootWebQuery = _rootWebQuery;
			    ss.encodedCm = _encodedCm;
			    ss.wsSearchType = _wsSearchType;
			    ss.restrictSelected = _rp.restrictSearchButton.isSelected();
			    ss.restrictedLocations = _rp._serverRestriction;
			    ss.typeRestrictions = _rp._typeRestriction;
			    ss.typeRestrictSelected = _rp._typeRestriction != null &&
				_rp._typeRestriction.size() > 0;
                            ss.cmc = _searchCMC;
			    // Each new Search gets its own SearchSpec; the restriction vectors are _rp's own
			    // objects.
			    currentSearch = new Search(ss);
			} else {
			    // A restart shows the next status and restarts the existing Search with its
			    // earlier spec, so a query change since the first run is not used.
			    currentSearch.showNextStatus();
			    currentSearch.restart();
			}
			Search s = currentSearch;
			s.start();
			// The ticker must start after start(), because resumeUpdates stops the search at once
			// when no worker is active; that clears currentSearch, so its rows are shown through s.
			resumeUpdates();     // start the ticker on the status mechanism
			showHits(s);
		    }
		};
		// Daemon thread, so a running search does not keep the JVM alive.
		_currentSearchThread = new Thread(r, "SearchThread_" + (_searchThreadId++));
		_currentSearchThread.setDaemon(true);
		_currentSearchThread.start();
		return true;
    }

    /**
     * Updates are suspended before stopping so the timer does not poll a stopping search.
     * updateStatus runs before currentSearch is cleared so the final counts are shown; with no
     * search left, Next is disabled.
     */
    private void stopSearch()
    {
	if(currentSearch != null)
	{
	    System.out.println("Stopping Search");

	    // Polling stops and workers are told no updates are needed before the search itself is
	    // stopped.
	    suspendUpdates();
	    currentSearch.stop();
	}
	_progress.setIndeterminate( false);
	updateStatus();
	disableStop();
	disableNext();
	enableSearch();
	currentSearch = null;
    }
    private void showHits(Search s)
    {
        // Waits half a second only when the hits table has not been created yet.
        if(_hitsTable==null) // try to not mess up for a while
        {
            try{
                Thread.sleep(500);
            }
            catch(InterruptedException e2){
            }
        }
        if(s != null)
        {
            // The table takes its model from the Search, so results fill in as workers add rows.
            TableModel tmp = s.getHitsTableModel();
            // The listener refreshes the status label on inserts while a search is running.
            tmp.addTableModelListener(new MyTableModelListener());
            _hitsTable.setModel(tmp);
            // Makes the table the scroll pane's view again, replacing any grouping tree, and
            // switches to the table card.
            _jsp.getViewport().setView(_hitsTable);
            displayPane.showCard("hitsTable");
        }
    }
    private void showWorkers(Search s)
    {
	if(s != null)
	{
	    // The workers card shows the current search's worker model; with no current search nothing
	    // changes.
	    workersTable.setModel(s.getWorkersTableModel());
	    displayPane.showCard("workersTable");
	}
    }

    private void suspendUpdates()
    {
	if(currentSearch != null)
	{
	    // The ticker is cancelled, then each worker's update flag is cleared.
	    doRequestUpdates.cancel();
	    // Mark all the searchers that they don't need updates
	    ListIterator li = currentSearch.getWorkers().listIterator();
	    // Workers are taken from the current Search's list in order.
	    while(li.hasNext())
			((GenericSearchWorker)li.next()).setUpdateNeeded(false);
	}
    }

    private void resumeUpdates()
    {
	boolean finished;
	if(currentSearch != null)
	{
	    finished = true;
	    ListIterator li = currentSearch.getWorkers().listIterator();
	    while(li.hasNext())
	    {
		// Status 0 or 1 counts as still working; the first such worker schedules a new ticker
		// starting after 500 ms and repeating every 1000 ms, and the method returns.
		switch(((GenericSearchWorker)li.next()).getStatus())
		{
		    case 0:
		    case 1:
			finished = false;
			doRequestUpdates.cancel();
			doRequestUpdates = new DoRequestUpdates();    // reschedule
			heartbeatTimer.schedule(doRequestUpdates, 500, 1000); // Delay in milliseconds
			return;    // All done
		    default:
		}
	    }
	    // If no worker is working, the search is stopped at once.
	    if(finished)    // Nothing is going on...stop search
	    {
		System.out.println("Canceling Search because there are no searchers");
		stopSearch();
	    }

	}
	this.repaint();
    }

    // Reset the status label.
    private void resetStatus()
    {
	// Zero hits and zero seconds, in localized words, as the starting text for a new search.
	String msg = _i18n.getString("searchTotalFound") +
	    " " + "0" +
	    _i18n.getString("searchElapsedTime")+
	    " " + 0.0f + " " +
	    _i18n.getString("secs");
	whereSearchingLabel.setFont(PLAIN);
	whereSearchingLabel.setText(msg);
	this.repaint();
    }


    private void updateStatus()
    {
	Search s = currentSearch; // stopSearch may clear it on another thread
	if(s != null)
	{
	    // Elapsed time is in milliseconds; the found count is the number of rows in the hits
	    // model.
	    _elapsedTime = s.getElapsedTime();
	    _totalFound = s.getHitsTableModel().getRowCount();
	    String et = " ";
	    // Example: 125000 ms gives " 2 mins and 5 secs", 61000 ms gives " 1 min and 1 sec", 750 ms
	    // gives " 0.75 secs".
	    if(_elapsedTime >= 1000)
	    {
		int seconds = (int)(_elapsedTime/1000.0d);
		int mins = seconds / 60;
		if(mins > 0)
		{
		    if(mins > 1)
			et = " " + mins + " " + _i18n.getString("mins") + " " + _i18n.getString("and") + " ";
		    else
			et = " " + mins + " " + _i18n.getString("min") + " " + _i18n.getString("and") + " ";
		    // Only the seconds left over after whole minutes are shown.
		    seconds = seconds - (60 * mins);
		}
		if(seconds > 1)
		    et += seconds + " " + _i18n.getString("secs");
		else
		    et += seconds + " " + _i18n.getString("sec");
	    } else
		et += (_elapsedTime/1000.0d) + " " + _i18n.getString("secs");
	    // The shown total subtracts GenericSearchWorker's result correction from the row count.
	    String msg = _i18n.getString("searchTotalFound") + " " +
		(_totalFound - GenericSearchWorker.getResultTotalCorrection()) +
		_i18n.getString("searchElapsedTime") +
		et;
	    whereSearchingLabel.setFont(PLAIN);
	    whereSearchingLabel.setText(msg);
	    this.repaint();
	}
    }

    private class DoRequestUpdates extends TimerTask
    {
	public void run()
	{
	    // Each tick flags active workers for an update and refreshes the label; with no current
	    // search, or no active worker, the ticker shuts itself down.
	    boolean finished = true;
	    Search s = currentSearch; // stopSearch may clear it on the event thread
	    if(s != null)
	    {
		// Uses the local copy, since stopSearch may clear currentSearch during this loop.
		ListIterator li = s.getWorkers().listIterator();
		while(li.hasNext())
		{
		    GenericSearchWorker gsw = (GenericSearchWorker)li.next();
		    switch(gsw.getStatus())
		    {
			case 0:
			case 1:
			    // Workers with status 0 or 1 are asked for a new update and keep the search marked
			    // as running.
			    gsw.setUpdateNeeded(true);
			    finished = false;
			    break;
			default:
		    }
		    // The label is refreshed once per worker, inside the loop.
		    updateStatus();
		}
	    }
	    // Finishing this way leaves currentSearch set, so Next can still restart the search if any
	    // worker has more results.
	    if(finished)
	    {
                System.out.println("Canceling Search");
                // The progress bar is stopped through the Swing event queue; the other button
                // calls here run on the timer thread.
                stopProgress();
                this.cancel();
                // Next depends on whether any worker still has results to fetch.
                setNextButtonStatus();
                enableSearch();
		disableStop();
	    }
	}
    }

    public void setNextButtonStatus() {
        // Next is enabled if any worker of the current search reports more results for its own
        // site name; without a search it is disabled.
        boolean enableNext = false;
        Search s = currentSearch; // stopSearch may clear it on the event thread
        if( s != null ) {
            Iterator iter = s.getWorkers().listIterator();
            while( iter.hasNext() ) {
                GenericSearchWorker worker = (GenericSearchWorker)iter.next();
                String siteName = worker.getSiteName();
                // The worker is asked about its own site name.
                boolean moreToGet = worker.moreResultsToGet( siteName );
                if( moreToGet )
                    enableNext = true;
            }
        }
        if( enableNext ) {
            enableNext();
        }
        else {
            disableNext();
        }
    }
    public void stopProgress() {
        // invoke this in the EDT so that I can access
        // the _progress which is visible in EDT only

        EventQueue.invokeLater( new Runnable() {
                public void run()
                {
                    _progress.setIndeterminate(false);
                }
                });
       }
       

       /**
        * A custom cell renderer for the combo box which can handle
        * separators in the drop down list.
        */
    private class MyComboBoxRenderer implements ListCellRenderer {

        /**
         * Wraps the combo box's original renderer, kept in _renderer, which draws every ordinary
         * item.
         */
        JSeparator _separator;
        ListCellRenderer _renderer;

        public MyComboBoxRenderer(ListCellRenderer renderer) {
            _renderer = renderer;
        }

        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {

            // A JSeparator item is returned as its own component so it draws as a divider line.
            if (value != null && value instanceof JSeparator) {
                return (JSeparator) value;
            }

            // The delegate's component is cast to JLabel so its font can be changed.
            JLabel component =
                (JLabel) _renderer.getListCellRendererComponent(
                    list,
                    value,
                    index,
                    isSelected,
                    cellHasFocus
                );

            if( value != null ) {
                // The clear-queries entry is drawn bold and italic to set it apart from stored
                // queries.
                if( value.equals( _i18n.getString( "clearQueries") ) ) {
                    component.setFont(
                        component.getFont().deriveFont( Font.BOLD | Font.ITALIC )
                    );
                }
            }
            return component;
        }
    }

    private class MyTableModelListener implements TableModelListener {
	public void tableChanged(TableModelEvent tme) {
	    TableModel hitsModel = _hitsTable.getModel();
	    // Reacts only to row inserts in a ResultTableModel while Stop is enabled, so grouping
	    // trees and stopped searches do not change the label.
	    if(hitsModel instanceof ResultTableModel && tme.getType() == tme.INSERT && _stopButton.isEnabled() == true)
	    {
		updateStatus();
	    }
	}
    }

/**
 * The stored map component goes into SearchSpec.cmc the next time a new search is built.
 */
public void setCMC(CMapComponent cmc) {
_searchCMC = cmc;
}
public CMapComponent getCMC() {
return _searchCMC;
}
}
