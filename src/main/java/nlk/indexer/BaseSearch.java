/*
 * Builds index query strings from the selections a subclass reports, runs a Search over them, and
 * shows the hits in a results panel. startSearch hands off to the event thread, which fills a
 * SearchSpec through generateQuery for the local, server and web targets. It then starts the
 * Search and shows its hits model. resumeUpdates schedules a TimerTask that flags running workers
 * and queues updateStatus on the event thread until no worker is running. Double-clicking a hit
 * opens it on a background thread through openResult and openCMap, which post events and wait for
 * replies. The popup menu swaps the scroll pane's view between the hits table and an id-map panel,
 * or shows the workers table.
 */
package nlk.indexer;

import core.base.Core;
import core.base.Module;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import edu.uwf.exception.GenericXcp;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.event.folderBrowser.NewFolderBrowserWndEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.findTool.FindToolMod;
import nlk.indexer.search.GenericSearchWorker;
import nlk.indexer.search.Search;
import nlk.resio.PrivServer;
import nlk.resourceViewers.externalViewer.ExternalViewer;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.GeneralUtils;

/**
 * Subclasses supply the query text, target choices and restrictions through the abstract methods.
 * This class owns the results table, workers table, card pane, popup menu and update timer.
 */
public abstract class BaseSearch extends JPanel {
	
	/**
	 * Holds the search most recently started. The timer task, updateStatus, stopSearch and the
	 * menu actions all read it, and each startSearch replaces it without stopping the previous
	 * one.
	 */
	public Search			_currentSearch;
	public ResultTable	_results;
	/**
	 * Built in the constructor but not installed on _results. The mouse handler, sortByPlace and
	 * checkForDuplicates reassign it to the table's current model, so updateStatus renames a
	 * column on whichever model it last held.
	 */
	public ResultTableModel	_rtm;
	public Core			_core;
	public Module			_module;
	public I18N				_i18n;
	public String			_rootWebQuery;
	public String			_encodedCm;
	/**
	 * Holds two cards, "hitsTable" (the _jsp scroll pane) and "workersTable"; showHits and
	 * showWorkers switch between them by these names.
	 */
	public CardPanel		displayPane;
	public JTable			workersTable;
	/**
	 * A TimerTask can be scheduled only once, so resumeUpdates cancels this task and replaces it
	 * with a new one before scheduling. heartbeatTimer keeps its one thread for every task.
	 */
	private TimerTask		doRequestUpdates = new DoRequestUpdates();
	private Timer			heartbeatTimer = new Timer();

	/**
	 * Target codes for generateQuery: WEB gets only the trimmed text, and LOCAL and SERVER differ
	 * only in how folder restrictions apply.
	 */
	private static final int LOCAL = 0;
	private static final int SERVER = 1;
	private static final int WEB = 2;

	private long			_elapsedTime;
	private int				_totalFound;
	/**
	 * Maps localized labels, as returned by the subclass restriction lists, to index field names.
	 * If two labels translate to the same text, the later put wins.
	 */
	private Hashtable		_fieldTransTable;
	JPopupMenu				_jpum;
	/**
	 * Stays null until sortByPlace, showIdMap or checkForDuplicates builds an id-map panel.
	 */
	IdMapPanel				_idmp= null;

	public abstract String getQuery();

	public abstract boolean setLocal( boolean selected );
	public abstract boolean setPlaces( boolean selected );
	public abstract boolean setWeb( boolean selected );
	public abstract boolean searchLocal();
	public abstract boolean searchPlaces();
	public abstract boolean searchWeb();
	public abstract boolean isSearchRestricted();
	public abstract Vector getRestrictedLocations();
	public abstract boolean isPlacesRestriction();
	public abstract boolean isMyCmapsRestriction();
	public abstract boolean isTypeRestricted();
	public abstract Vector getTypeRestrictions();
	public abstract boolean isFieldRestricted();
	public abstract Vector getFieldRestrictions();
	/**
	 * Returns null for a label not in the table, and generateQuery then writes "null:" before the
	 * term. The label for "sAll" maps to the empty string.
	 */
	public String getExternalFieldLabel( String fieldDescr ){
		return ( String ) _fieldTransTable.get( fieldDescr );
	}
	public abstract void setSearchMsg( String msg );
	public abstract void startProgress();
	public abstract void stopProgress();

	public BaseSearch( Core core, Module module ){
		super();
		_core = core;
		_module = module;
		// The I18N comes from the SearchMod module, not from the module argument.
		_i18n = ((SearchMod) SearchMod.getModule()).getI18N();
		_fieldTransTable = new Hashtable();
		_fieldTransTable.put( _i18n.getString("sAll"), "" );
		_fieldTransTable.put( _i18n.getString("sCMap"), "cmap" );
		_fieldTransTable.put( _i18n.getString("sImage"), "image" );
		_fieldTransTable.put( _i18n.getString("sSound"), "audio" );
		_fieldTransTable.put( _i18n.getString("sMovie"), "movie" );
		_fieldTransTable.put( _i18n.getString("sText"), "text" );
		_fieldTransTable.put( _i18n.getString("sMOM"), "mom" );
		_fieldTransTable.put( _i18n.getString("sDT"), "discussionThread" );
		_fieldTransTable.put( _i18n.getString("sProject"), "project" );
		_fieldTransTable.put( _i18n.getString("sKnowledgeModel"), "knowledgeModel" );
		_fieldTransTable.put( _i18n.getString("sKnowledgeSoup"), "soup" );
		_fieldTransTable.put( _i18n.getString("sConcept"), "concepts" );
		_fieldTransTable.put( _i18n.getString("sLinkingPhrase"), "links" );
		_fieldTransTable.put( _i18n.getString("sTitle"), "title" );
		_fieldTransTable.put( _i18n.getString("sDescription"), "desc" );
		_fieldTransTable.put( _i18n.getString("sKeyword"), "keyword" );
		_fieldTransTable.put( _i18n.getString("sDisplayedComment"), "dispComment" );
		_fieldTransTable.put( _i18n.getString("sHiddenComment"), "hidComment" );
		_fieldTransTable.put( _i18n.getString("sProp"), "cmProp" );
		workersTable = new JTable();
		// The same listener class serves both tables, so a right-click on either shows the popup.
		workersTable.addMouseListener(new MyMouseListener());
		displayPane = new CardPanel();
		_results = new ResultTable();
	    SearchResultDragGestureListener dragListener = new SearchResultDragGestureListener(_results);
	    _results.setUpDrag( dragListener);
		_results.setShowGrid(false);
		_results.setFont(GeneralUtils.FONT_TAHOMA_11);
		_results.addMouseListener( new MyMouseListener() );
		// Rows are tall enough for the multi-line CellTextArea cells that CellAreaRenderer draws.
		_results.setRowHeight(80);
		_results.setDefaultRenderer(CellTextArea.class, new CellAreaRenderer() );
		_rtm = new ResultTableModel( _i18n);
		// _jsp is declared at the end of the class, but its initializer runs before this
		// constructor body, so it already exists here.
		_jsp.setColumnHeaderView(null);
		_jsp.setColumnHeader(null);
		// The hits table starts as the viewport's view. Later, showIdMap and sortByScore swap the
		// id-map panel and the table in and out of this viewport.
		_jsp.getViewport().setView( _results );
		_results.setBounds(0, 0, 449, 0);
		displayPane.add( _jsp, "hitsTable");
		displayPane.add( new JScrollPane( workersTable ), "workersTable");
		// MenuActionListener picks the action by the end of each item's text, so renaming an item
		// here needs a matching change there.
		MenuActionListener mal = new MenuActionListener();
		_jpum = new JPopupMenu();
		JMenuItem spb = new JMenuItem("Sort by place");
		spb.addActionListener( mal );
		_jpum.add( spb );
		JMenuItem ssb = new JMenuItem("Sort by score");
		ssb.addActionListener( mal );
		_jpum.add( ssb );
		JMenuItem cfd = new JMenuItem("Check for duplicates");
		cfd.addActionListener( mal );
		_jpum.add( cfd );
		JMenuItem showWorkers = new JMenuItem("Show Workers");
		showWorkers.addActionListener( mal );
		_jpum.add( showWorkers );
	}

	// InnerClasses
	public class MyMouseListener extends MouseAdapter {

		/**
		 * A right-click on the results table, the id-map panel, its tree or the workers table
		 * shows the popup at the click point. Only a double left-click on the results table picks
		 * a hit, from the selected row. Other double-clicks leave sr null and do nothing.
		 */
		public void mouseReleased( MouseEvent e ){
	
			Object	obj = e.getSource();
			int	nModifiers = e.getModifiers();
			SearchResult sr = null;
			System.out.println("Modifiers are " + nModifiers );
	
			if( (obj == _results || obj == _idmp || obj == workersTable || obj == _idmp.getTree() ) && e.getButton() == MouseEvent.BUTTON3 ){
				_jpum.show( e.getComponent(), e.getX(), e.getY() );
			} else {
				if( e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 ) {
					if( obj == _results ){
						int row = _results.getSelectedRow();
						_rtm = ( ResultTableModel ) _results.getModel();
						sr = _rtm.getResult( row );
					}
					if( sr != null ) {
						if( sr instanceof ResourceSearchResult ) {
							ResourceSearchResult rsr = (ResourceSearchResult) sr;
							// A resource hit whose sid, pid and rid are all "0" has no location
							// and is neither opened nor shown.
							if( !rsr.getSid().equals("0") || !rsr.getPid().equals("0") || !rsr.getRid().equals("0") ) {
								// With these modifier values, a window shows the hit's index data
								// and score instead of opening the resource.
								if( nModifiers == 18 || nModifiers == 24 ) {
										IndexingDataFrame idf = new IndexingDataFrame();
										idf.titleLabel.setText("Indexing data for " + sr.getName() );
										// A newline goes before each occurrence of "tokenized" in
										// the original string, and offset counts the newlines
										// already inserted. For "xtokenizedytokenized",
										// occurrences at 1 and 11 get inserts at 1 and 12. The
										// score is appended at the end first, so the inserts don't
										// move it. If an occurrence sits at index 0, the loop ends
										// before any insert.
										String id = ((ResourceSearchResult)sr)._indexData;
										StringBuffer idbuf = new StringBuffer( id );
										idbuf.append( "Score: " + sr.getScore() );
										String tokenized = "tokenized";
										int loc = id.indexOf( tokenized );
										int offset = 0;
										while ( loc > 0 ) {
											idbuf.insert( loc + offset, "\n");
											offset ++;
											loc = id.indexOf( tokenized, loc + 1);
										}
										idbuf.append( "\n\nConceptResources\n\n");
										Enumeration e1 = ((ResourceSearchResult) sr).getConceptResources().elements();
										while( e1.hasMoreElements() ) {
											idbuf.append( e1.nextElement() + "\n" );
										}
										idf.textPane.setText( idbuf.toString() );
										idf.setVisible( true );
								} else {
									System.out.println( "Opening the resource...");
									openResult( sr );
								}
							}
						} else {
							openResult( sr );
						}
					}
				}
			}
		}
	}
	/**
	 * Gives callers a new listener bound to this panel, with the same popup and double-click
	 * behavior.
	 */
	public MyMouseListener generateMouseListener() {
		return new MyMouseListener();
	}
	protected void openResult( final SearchResult sr ) {
			// Runs on its own thread because the open methods block while waiting for event
			// replies. The progress dialog is shown first and disposed once the chosen open method
			// returns. A hit of any other type only flashes the dialog.
			new Thread("Indexer-BaseSearch") {
				public void run() {
						CoreProgressDialog progressDlg = new CoreProgressDialog(
								"Opening Result", "Opening " + sr.getName() + " ...", "", 
								1, false,
								0, 0, "Cancel", true);
						progressDlg.showDialog( 1, true );

						if ( sr instanceof ResourceSearchResult ){
							openRResult( ( ResourceSearchResult ) sr, progressDlg );
						} else {
							if ( sr instanceof WebSearchResult ) {
								openWResult( ( WebSearchResult ) sr, progressDlg );
							} else {
								if ( sr instanceof CBRSearchResult ) {
									openCResult( ( CBRSearchResult ) sr, progressDlg );
								}
							}
						}
						progressDlg.dispose();
				}
			}.start();
	}
	/**
	 * Opens a resource hit by passing its three id strings to openCMap.
	 */
	protected void openRResult( ResourceSearchResult rsr, CoreProgressDialog progressReporter ) {
		String sid = rsr.getSid();
		String pid = rsr.getPid();
		String rid = rsr.getRid();
		openCMap( sid, pid, rid, progressReporter );
	}

	/**
	 * Wraps the URL in a fixed text/html ResourceInfo for the external viewer. A bad URL or a
	 * GenericXcp shows the same error dialog and returns.
	 */
	protected void openWResult( WebSearchResult wsr, CoreProgressDialog progressReporter ) {
		ExternalViewer ev = new ExternalViewer(_core);
		try {
			ev.getWindowWithDisplayedResource( new URL( wsr.getUrl() ),
				new ResourceInfo("web page", "web page", "you", "web search", new MIMEType("text", "html")),
				progressReporter, "Web Result", null);
				
		} catch (MalformedURLException e) {
			System.out.println("Caught a malformed url exeception displaying search result " + e );
			JOptionPane.showMessageDialog(this, "Error accessing resource");
		} catch ( GenericXcp edu) {
			System.out.println("Caught a generic exeception displaying search result " + edu );
			JOptionPane.showMessageDialog(this, "Error accessing resource");
		}
	}
	/**
	 * Opening a CBR hit does nothing, so openResult just shows and then disposes its dialog.
	 */
	protected void openCResult( CBRSearchResult csr, CoreProgressDialog progressReporter ) {
	}
	/**
	 * Normalizes the server id and asks the resource manager for a reader, then opens a project in
	 * a folder browser or any other resource in a viewer window. Every exception is printed and
	 * swallowed, and the user sees a dialog only when the reader reply carries an exception.
	 */
	protected void openCMap( String sid, String pid, String rid, CoreProgressDialog progressReporter ) {
		try {
			System.out.println("           Opening " + sid + ", " + pid + ", " + rid );
			// The first letter stays and the second character becomes a colon, so "SXabc" becomes
			// "S:abc". An id starting with neither letter is left as is.
			if( sid.startsWith("S") ){
				sid = "S:" + sid.substring( 2 );
			} else {
				if( sid.startsWith("C") ) {
					sid = "C:" + sid.substring( 2 );
				}
			}
			System.out.println("Changed to Opening " + sid + ", " + pid + ", " + rid );
	
			ObjectId oidSid =new ObjectId(sid );
			ObjectId oidPid = new ObjectId(pid);
			ObjectId oidRid = new ObjectId( rid );
			ObjectId sidPriv =  PrivServer.getPrivServer().getServerId();
			// If an id starting with "C" names a different server than the local private server,
			// the local one is used instead. The log line suggests the index is out of date.
			if( sid.startsWith("C") && !oidSid.equals( sidPriv )  ) {		
				System.out.println("Server ID requested is " + oidSid.toString() + " and this id is " + sidPriv.toString() + 
				" resetting it. Probably means index needs to be rebuilt.");
				oidSid = sidPriv;
			}
			// The reader is requested with fixed guest credentials.
			GetResourceReaderEvt selEvt = new    
														GetResourceReaderEvt(_module, 
																							 oidSid, oidPid, oidRid,
																							 "guest", "guest", progressReporter);
												
			EventSynchronizer evtSync = new EventSynchronizer(_core, _module);
			evtSync.addEventToPost( selEvt);
			evtSync.addExpectedReplyEvent( new GetResourceReaderRepEvt() );
			evtSync.setNrExpectedReplies( 1 );
			evtSync.setTimeout( -1 );	//- infinite timeout
			evtSync.go( 0, 17 );

			// The reply is read right after go returns, with a timeout of -1 and one expected
			// reply.
			GetResourceReaderRepEvt selRepEvt = (GetResourceReaderRepEvt) evtSync.getReplyEvent();

			// A null reader with no exception means nothing was selected. Either way the method
			// returns without opening anything.
			if (selRepEvt._resourceReader == null) {
				if (selRepEvt._exception != null) {
					JOptionPane.showMessageDialog(this,
						"Error accessing resource");
					selRepEvt._exception.printStackTrace();
					System.out.println("code: " + selRepEvt._exception.getCode());
				}
				return; //- resource not selected
			}

			ResourceReader resReader = selRepEvt._resourceReader;
			
			// A major MIME type of "x-nlk-project" opens in a folder browser; any other type goes
			// to a viewer window.
			if (resReader.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-nlk-project")) {

				try {
					NewFolderBrowserWndEvt nFBrWndEvt = new
																NewFolderBrowserWndEvt(_module, oidSid, oidPid, oidRid);
					EventSynchronizer nFBrWndESync = new EventSynchronizer(_core, _module);
					nFBrWndESync.addEventToPost(nFBrWndEvt);
					nFBrWndESync.addExpectedReplyEvent(new NewFolderBrowserWndRepEvt());
					nFBrWndESync.setNrExpectedReplies(1);
					nFBrWndESync.setTimeout(-1);
					nFBrWndESync.go(0, 17);
					NewFolderBrowserWndRepEvt repEvt = (NewFolderBrowserWndRepEvt)nFBrWndESync.getReplyEvent();
					// A failure carried in the reply is rethrown so the catch below logs it and
					// returns.
					if (repEvt._xcp != null)
						throw repEvt._xcp;
				} catch (Exception e1) {
					System.out.println("stack trace #1 in CMIndexSearch::openCMap opening a folder" );
					e1.printStackTrace();
					return;
				}			
			} else {
				try
				{
					ShowResourceInWnd_ResReaderEvt showResEvt = new
						ShowResourceInWnd_ResReaderEvt(_module);
					showResEvt.resReader = resReader;		
					showResEvt.viewHints = "FolderBrowser";	
					showResEvt.progressReporter = progressReporter;
					showResEvt._bSetVisible = true;
					EventSynchronizer showResESync = new EventSynchronizer(_core, _module);
					showResESync.addEventToPost(showResEvt);
					showResESync.addExpectedReplyEvent(new ResourceWndShownEvt());
					showResESync.setNrExpectedReplies(1);
					showResESync.setTimeout(-1);
					showResESync.go(0, 17);
					ResourceWndShownEvt showResRepEvt = (ResourceWndShownEvt)showResESync.getReplyEvent();
					if( showResRepEvt.resWnd instanceof CMapComponentWndInterface )
					{
						FindToolMod ftm;
						// This waits a fixed three seconds on the openResult thread, then
						// highlights every match of getQuery() in the focused map. That is the
						// panel's current text, which may differ from the text that was searched.
						Thread.sleep( 3000 ); // Give the cmap time to render.
						CMapComponent cmc = ((CMapComponentWndInterface)showResRepEvt.resWnd).getCMapComponentInFocus();
						ftm = FindToolMod.getFindToolMod();
						ftm.findAll( cmc, getQuery() );
					}
				}
				catch ( Exception e1 )
				{
					System.out.println("stack trace #1 in CMIndexSearch::openCMap" );
					e1.printStackTrace();
					return;
				}
	
			}

		} catch  ( Exception e2 ) {
			System.out.println("stack trace #2 in CMIndexSearch::openResource" );
			e2.printStackTrace();
		}
	}
	public void startSearch( boolean addToExisting ){
		// getQuery runs on the caller's thread. The extra thread below only posts task, so
		// building the spec, starting the search, resumeUpdates and showHits all run on the event
		// thread.
		final String query = getQuery().trim();
		repaint();
		final Runnable task = 
			new Runnable () {
				public void run(){
					SearchSpec ss = new SearchSpec();
					// All three queries come from the same trimmed text. Since generateQuery may
					// call setWeb(false), searchWeb() is read after they are built.
					ss.localQuery = generateQuery( query, LOCAL);
					ss.serverQuery = generateQuery( query, SERVER );
					ss.webQuery = generateQuery( query, WEB );
					ss.searchLocal = searchLocal();
					ss.searchServer = searchPlaces();
					ss.searchWeb = searchWeb();
					ss.rootWebQuery = _rootWebQuery;
					ss.encodedCm = _encodedCm;
					// The web service search type depends only on whether an encoded map was set.
					if( _encodedCm != null ){
						ss.wsSearchType = "CMap Search";
					} else {
						ss.wsSearchType = "Selection Search";
					}
					ss.restrictSelected = isSearchRestricted();
					ss.restrictedLocations = getRestrictedLocations();
					ss.typeRestrictSelected = isTypeRestricted();
					ss.typeRestrictions = getTypeRestrictions();
					_currentSearch = new Search( ss );
					_currentSearch.start();
					// resumeUpdates starts polling only if some worker already has status 0 or 1
					// right after start.
					resumeUpdates();
					showHits(_currentSearch);
				}
			};
		final Runnable doSearch = 
			new Runnable() {
				public void run(){
					EventQueue.invokeLater( task) ;
				}
			};
		new Thread( doSearch, "Start search").start();
	}

	/**
	 * Puts a backslash before '+' or '-' unless it is the first character or follows a space. a-b
	 * becomes a\-b, while -b and a -b are left as operators. generateQuery escapes before it adds
	 * its parens, so -b becomes (-b).
	 */
	public String escapeSpecialCharacters( String basicquerystring ){
		StringBuffer qs = new StringBuffer();
		char[] sca = {'+', '-'};

		for( int i = 0; i < basicquerystring.length(); ++i ){
			for( int n =0; n < sca.length; ++n ){
				// A '+' or '-' at index 0 or just after a space stays bare, so it still works as
				// an operator. Any other one is escaped, even after another sign, so "a--b"
				// becomes "a\-\-b".
				if( basicquerystring.charAt(i) == sca[n] && i > 0 && basicquerystring.charAt( i-1 ) != ' '){
					qs.append( "\\" );
				}
			}
			qs.append( basicquerystring.charAt(i) );
		}
		return qs.toString();
	}
	
	/**
	 * Only trims. generateQuery calls this method, not addExplicitAnd2.
	 */
	public String addExplicitAnd( String basicquerystring ) {
		return basicquerystring.trim();
	}
	
	/**
	 * Returns delimiters as tokens. Quoted phrases are copied as they are, and each run of spaces
	 * becomes " AND " unless the next word is and/or in any case, which is uppercased. "cat dog or
	 * fish" becomes "cat AND dog OR fish". An unclosed quote, or input ending in AND or OR, makes
	 * nextToken throw NoSuchElementException.
	 */
	public String addExplicitAnd2( String basicquerystring ) {
		String expandedQuery = "";
		String nextToken = null;
		StringTokenizer q = new StringTokenizer( basicquerystring.trim(), " \"", true );
		// Keeps looping after the tokenizer is empty while a lookahead word from the space
		// handling is still held.
		while( q.hasMoreTokens() || ( !q.hasMoreTokens() && nextToken != null ) ){
			String token;
			if( nextToken == null ){
				token = q.nextToken();
			} else {
				token = nextToken;
				nextToken = null;
			}
			String subtoken;
			if( token.equals( "\"") ){
				expandedQuery = expandedQuery + token;
				while( !( subtoken = q.nextToken()).equals( "\"" ) ){
					expandedQuery = expandedQuery + subtoken;
				}
				expandedQuery = expandedQuery + subtoken;
			} else {
				if( token.equals( " ") ){
					nextToken = q.nextToken();
					while( nextToken.equals( " ") ){ // consume whitespace
						nextToken = q.nextToken();
					}
					if( !nextToken.equalsIgnoreCase("AND") && !nextToken.equalsIgnoreCase( "OR")){
						expandedQuery = expandedQuery + " AND ";
					} else {
						expandedQuery = expandedQuery + " " + nextToken.toUpperCase() + " ";
						// The word after AND/OR is fetched here, and after any spaces it is held
						// in nextToken, so the next pass appends it.
						nextToken = q.nextToken();	// get the next real token or name will disappear 
						while( nextToken != null && nextToken.equals(" ")){ // consume whitespace
							nextToken = q.nextToken();
						}
					}
				} else {
					expandedQuery = expandedQuery + token;
				}
			}
		}
		System.out.println("Explict ANDED querystring is "  + expandedQuery );			
		return expandedQuery ;
	}
	/**
	 * getFolders and getServers both return their argument unchanged. In generateQuery, the i-th
	 * folder and the i-th server label are both taken from the i-th restricted location.
	 */
	private Vector getFolders( Vector rl ){
		return rl;
	}
	private Vector getServers( Vector rl ){
		return rl;
	}
	/**
	 * Builds "+(terms)", then optionally " AND +(type:x OR ...)", then " AND +((parents:F AND
	 * sid:S ) OR ...)". For "a-b" with no field restriction and one type restriction whose label
	 * maps to "cmap", this gives "+((a\-b)) AND +(cmap:x)".
	 */
	public String generateQuery( String basicquerystring, int nSearchTarget ){

		// Special case special query
		boolean bSpecialQuery = false;
		// Empty text gives "" for every target. A lone "*" gets no parens and no "+(...)" wrapper,
		// and with any field restriction it gives "".
		if( basicquerystring.equals("") ) return "";
		if( basicquerystring.equals("*") ) {
			bSpecialQuery = true;
		}

		// The web query skips escaping and all restrictions.
		if( nSearchTarget == WEB ){
			System.out.println("Generated Query for Web is " + basicquerystring.trim() );				
			return basicquerystring.trim();
		}
		// Insert explicit AND's
		String workingQuery = addExplicitAnd( basicquerystring.trim() );
		workingQuery = escapeSpecialCharacters( workingQuery );
		// Add grouping parens unless there is just one lucene term quoted in
		// quotes (phrase search).
		if( !bSpecialQuery && ( (workingQuery.charAt(0) != '"') || (workingQuery.charAt( workingQuery.length() -1) != '"') ) ) {
			workingQuery  = "(" + workingQuery  +")";
		}
		// Get the restrictions out of the search selections.
		Vector typeRestrictions = getTypeRestrictions();
		Vector fieldRestrictions = getFieldRestrictions();
		Vector folders =  getFolders( getRestrictedLocations() );
		Vector servers = getServers( getRestrictedLocations() );
		StringBuffer querystring = new StringBuffer();
		if( !bSpecialQuery ) {
			querystring.append("+(");
		}
		// Don't need to AND in the field restrictions -- they REPLACE the search
		// fields
		if( fieldRestrictions.size() > 0 ){
			if( bSpecialQuery ) return "";
			System.out.println("There are " + fieldRestrictions.size() + " field restrictions.");
			for( int i = 0; i < fieldRestrictions.size(); i++ ){
				String extFieldLabel = getExternalFieldLabel( (String) fieldRestrictions.get(i) );
				if( i == 0 ) {
					querystring.append( extFieldLabel + ":" + workingQuery );
				} else {
					querystring.append( " OR " + extFieldLabel + ":" + workingQuery );
				}	 
			}
		} else {
			System.out.println("There are no field restrictions.");
			if( !bSpecialQuery ) querystring.append( workingQuery );
		}
		if( !bSpecialQuery ) querystring.append(")");
		
		if( typeRestrictions.size() > 0 ){
			// Any type restriction turns web search off as a side effect, once for each target
			// query built.
			setWeb( false );
			if( !bSpecialQuery ) querystring.append( " AND " );
			querystring.append("+(");
			System.out.println("There are " + typeRestrictions.size() + " type restrictions.");
			for( int i = 0; i < typeRestrictions.size(); i++ ){
				String extFieldLabel = getExternalFieldLabel( (String) typeRestrictions.get(i) );
				if( i == 0 ) {
					querystring.append( extFieldLabel + ":x" );	// Really want to search for all values non-null
				} else {
					querystring.append( " OR " + extFieldLabel + ":x" );
				}	 
			}
			querystring.append(")");
		} else {
			System.out.println("There are no type restrictions.");
		}
		
		// When folders are restricted, SERVER queries get the folder clause only under a places
		// restriction, and LOCAL queries only under a My Cmaps restriction. Otherwise they return
		// without it. Colons in the server label become 'a', so a location "S:12" gives
		// "(parents:S:12 AND sid:Sa12 )".
		if( folders.size() > 0 && isSearchRestricted() ) {
			if( !isPlacesRestriction() && nSearchTarget == SERVER ) {	// Don't restrict servers
				System.out.println("Server query is "  + querystring.toString() );			
				return querystring.toString();
			} else if( !isMyCmapsRestriction() && nSearchTarget == LOCAL ) {
				System.out.println("Server query is "  + querystring.toString() );			
				return querystring.toString();
			}
			querystring.append( " AND +(" );
			System.out.println("There are " + folders.size() + " folder restrictions.");
			for( int i = 0; i < folders.size(); i++ ){
				String extFieldLabel = (String) folders.get(i);
				String extServerLabel = ((String)servers.get(i)).replace( ':', 'a' );
				if( i == 0 ) {
					querystring.append( "(parents:" + extFieldLabel + " AND sid:" + extServerLabel +" )");
				} else {
					querystring.append( " OR (parents:" + extFieldLabel + " AND sid:"+ extServerLabel +" )");
				}	 
			}
			querystring.append(")");
		} else {
			System.out.println("There are no folder restrictions.");
		}
		
		return querystring.toString();	
	}
	/**
	 * A null search is ignored. Updates are suspended before the search is stopped.
	 */
	public void stopSearch( Search s ){
		if( s != null ){
			System.out.println("Stopping Search");
			suspendUpdates();
			s.stop();
		}
	}
	/**
	 * Waits once for 500 ms if the table is missing and does not check again. It then installs the
	 * search's own hits model, which later code casts to ResultTableModel.
	 */
	public void showHits( Search s ){
		// Wait for the table to be created.
		// The table is created by another thread -- there's got to be a better way of telling when its created
		if( _results == null ) {
			try {
				Thread.sleep(500);
			} catch ( InterruptedException ie ){
			}
		}
		if( s != null ){
			_results.setModel( s.getHitsTableModel() );
			displayPane.showCard("hitsTable");
		}
	}
	/**
	 * Cancels only the current task, so the timer thread stays alive. It also clears every
	 * worker's update flag.
	 */
	private void suspendUpdates(){
		if( _currentSearch != null ){
			doRequestUpdates.cancel();
			ListIterator li = _currentSearch.getWorkers().listIterator();
			while( li.hasNext() ){
				GenericSearchWorker wrkr = (GenericSearchWorker) li.next();
				wrkr.setUpdateNeeded( false );
			}
		}
	}
	/**
	 * As soon as one worker has status 0 or 1, polling is rescheduled and the method returns
	 * without repainting. If none do, it only repaints.
	 */
	private void resumeUpdates(){
		if( _currentSearch != null ){
			ListIterator li = _currentSearch.getWorkers().listIterator();
			while( li.hasNext() ){
				GenericSearchWorker wrkr = (GenericSearchWorker) li.next();
				switch( wrkr.getStatus() ){
					case 0:
					case 1:
						doRequestUpdates.cancel();
						doRequestUpdates = new DoRequestUpdates();
						// First run after 500 ms, then every 1000 ms. It runs on the Timer's
						// thread, not the event thread, and queues updateStatus to the event thread.
						heartbeatTimer.schedule( doRequestUpdates, 500, 1000 );
						return;
					default:
						break;
				}
			}
		}
		repaint();
	}
	/**
	 * Runs on the event thread. With 12 rows and 2500 ms elapsed, the message is the total label,
	 * " 12", the elapsed label, then "2.5s", with no space added before the elapsed label.
	 */
	private void updateStatus(){
		_elapsedTime = _currentSearch.getElapsedTime();
		_totalFound = _currentSearch.getHitsTableModel().getRowCount();
		String stats = _i18n.getString("searchTotalFound") + " " + _totalFound + _i18n.getString("searchElapsedTime") + _elapsedTime/1000.0 + "s";
		_rtm.setColumnName(0, stats);	
		setSearchMsg( stats );
		repaint();
		if( _currentSearch.isFinished() ){
			System.out.println( stats );
			stopProgress();
		} else {
			System.out.println("Current search is not finished");
		}
	}
	
    /**
     * Ends the whole JVM, not just this panel.
     */
    public void quit() {
        System.exit(0);
    }

	/**
	 * Each tick flags every worker with status 0 or 1 for an update. If no worker has those
	 * statuses, including when the list is empty or there is no search, it stops the progress
	 * display and cancels itself.
	 */
	private class DoRequestUpdates extends TimerTask {
		public void run(){
			boolean doneYet = true;
			if( _currentSearch != null ){
				ListIterator li = _currentSearch.getWorkers().listIterator();
				while( li.hasNext() ){
					GenericSearchWorker wrkr = (GenericSearchWorker) li.next();
					switch( wrkr.getStatus() ){
						case 0:
						case 1:
							wrkr.setUpdateNeeded( true );
							doneYet = false;
							break;
						default:
							break;
					}
					// Queued once per worker on every tick, not once per tick; it runs on the event
					// thread, which owns the models and components it changes.
					EventQueue.invokeLater( new Runnable() {
						public void run(){
							updateStatus();
						}
					});
				}
			}
			if( doneYet ){
				System.out.println("Canceling Search");
				stopProgress();
				cancel();
			}
		}
	}

	/**
	 * Returns the cell value itself as the renderer component after recoloring it, so it only
	 * works for columns whose values are CellTextArea. It is registered for that class in the
	 * constructor.
	 */
	public static class CellAreaRenderer extends DefaultTableCellRenderer {
		public CellAreaRenderer(){
			super();
		}
		public Component getTableCellRendererComponent(
                        JTable table, Object value,
                        boolean isSelected, boolean hasFocus,
                        int row, int column) {
				if( isSelected || hasFocus ) {
					((CellTextArea)value).setForeground(table.getSelectionForeground());
					((CellTextArea)value).setBackground(table.getSelectionBackground());
				}
				else {
					((CellTextArea)value).setForeground(table.getForeground());
					((CellTextArea)value).setBackground(table.getBackground());
				}
			return (CellTextArea) value;
		}
	}
	class MenuActionListener implements ActionListener{
		public void actionPerformed( ActionEvent ae ){
			Object obj = ae.getSource();
			// The four popup items are matched by the end of their text: "place", "score",
			// "duplicates" and "Workers".
			if( !( obj instanceof JMenuItem ) ) return;
			String lbl = ((JMenuItem)obj).getText();
			if( lbl.endsWith( "place" ) ){
				sortByPlace();
			}
			else if( lbl.endsWith( "score" ) ){
				sortByScore();
			}
			else if( lbl.endsWith ( "duplicates" ) ){
				checkForDuplicates();
			} else if( lbl.endsWith( "Workers" ) ){
				showWorkers(_currentSearch);
			}
		}
	}
	
	/**
	 * Does nothing until a search exists, then shows that search's workers model in the workers
	 * card.
	 */
	private void showWorkers( Search s ){
		if( s != null ){
			workersTable.setModel( s.getWorkersTableModel() );
			displayPane.showCard("workersTable");
		}
	}

	/**
	 * Groups resource and web hits by getServer() into vectors. Resource hits with all-zero ids
	 * and hits of other types are only logged. The grouping is shown through showIdMap, and then a
	 * second panel is built from the same table, which replaces _idmp in the viewport and scrolls
	 * to the top.
	 */
	public void sortByPlace() {
		System.out.println("Sorting by place");
		_rtm = (ResultTableModel) _results.getModel();
		Hashtable places = new Hashtable();
		for( int i = 0; i < _rtm.getRowCount(); i++ ) {
			SearchResult sr = _rtm.getResult(i);
			if( sr instanceof ResourceSearchResult ) {
				ResourceSearchResult rsr = (ResourceSearchResult) sr;
				if( rsr.getSid().equals("0") && rsr.getPid().equals("0") && rsr.getRid().equals("0") ) {
					System.out.println("Resource ID is 0 for row " + i );
				} else {
					Vector vec = (Vector) places.get( rsr.getServer() );
					if( vec != null ) {
						vec.add(rsr);
					} else {
						vec = new Vector();
						vec.add(rsr);
					}
					places.put( rsr.getServer() , vec );
				}
			} else if( sr instanceof WebSearchResult ) {
				WebSearchResult wsr = (WebSearchResult) sr;
					Vector vec = (Vector) places.get( wsr.getServer() );
					if( vec != null ) {
						vec.add(wsr);
					} else {
						vec = new Vector();
						vec.add(wsr);
					}
					places.put( wsr.getServer() , vec );
			} else {
				System.out.println("Not checking duplicates on non-resource results");
			}
		}
		showIdMap( places, "Sorting results by Server");
		
		IdMap idm = new IdMap( places, "Sorting results by Server");
		_idmp = new IdMapPanel( idm );
		_idmp.getTree().addMouseListener(new MyMouseListener());
		_idmp.addMouseListener(new MyMouseListener());
		_jsp.getViewport().add( _idmp );
		_idmp.setBounds(0, 0, 449, 0);
		_idmp.setVisible( true );
		_idmp.invalidate();

		Point p = new Point( 0, 0 );
		_jsp.getViewport().setViewPosition( p ) ;
	}
	/**
	 * A viewport holds one view, so adding the panel replaces whatever it showed. New listeners on
	 * the panel and its tree keep the right-click popup working in the id-map view.
	 */
	public void showIdMap( Hashtable source, String title ) {
		IdMap idm = new IdMap( source, title );
		_idmp = new IdMapPanel( idm );
		_idmp.getTree().addMouseListener(new MyMouseListener());
		_idmp.addMouseListener(new MyMouseListener());
		_jsp.remove( _results );
		_jsp.getViewport().add( _idmp );
		_idmp.setBounds(0, 0, 449, 0);
		_idmp.setVisible( true );
		_idmp.invalidate();

		Point p = new Point( 0, 0 );
		_jsp.getViewport().setViewPosition( p ) ;
	}
	/**
	 * Reinstalls the current search's hits model, moves the table back into the viewport if a
	 * panel was shown, and scrolls to the top. With no current search, the table keeps its model.
	 */
	public void sortByScore() {
		System.out.println("Sorting by score");
		showHits( _currentSearch );
		if( _idmp != null ) {
			_jsp.remove( _idmp );
			_jsp.getViewport().add( _results );
		}
		_results.setBounds(0, 0, 449, 0);
		_results.invalidate();

		Point p = new Point( 0, 0 );
		_jsp.getViewport().setViewPosition( p ) ;
	}
	/**
	 * Groups row indexes, as strings, by rid alone, so the same rid from different servers counts
	 * as a duplicate. nDups counts the rows after the first for each rid: rows 2, 5 and 9 with one
	 * rid give the vector ["2","5","9"] and add 2.
	 */
	public void checkForDuplicates() {
		System.out.println("Checking for duplicates in result set");
		_rtm = (ResultTableModel) _results.getModel();
		Hashtable duplicates = new Hashtable();
		int nDups = 0;
		for( int i = 0; i < _rtm.getRowCount(); i++ ) {
			SearchResult sr = _rtm.getResult(i);
			if( sr instanceof ResourceSearchResult ) {
				ResourceSearchResult rsr = (ResourceSearchResult) sr;
				if( rsr.getSid().equals("0") && rsr.getPid().equals("0") && rsr.getRid().equals("0") ) {
					System.out.println("Resource ID is 0 for row " + i );
				} else {
					Vector vec = (Vector) duplicates.get( rsr.getRid() );
					if( vec != null ) {
						System.out.println("Found a duplicate");
						nDups++;
						vec.add( Integer.toString(i) );
					} else {
						vec = new Vector();
						vec.add(Integer.toString(i));
					}
					duplicates.put( rsr.getRid(), vec );
				}
			} else {
				System.out.println("Not checking duplicates on non-resource results");
			}
		}
		// Keep only resources that appear in more than one row
		Enumeration ent = duplicates.keys();
		while( ent.hasMoreElements() ) {
			Object key = ent.nextElement();
			Vector vec = (Vector) duplicates.get(key);
			System.out.println("Size of vec is " + vec.size() );
			// Entries with one row are dropped, so the id map lists only rids found in two or more
			// rows.
			if( vec.size() <= 1 ) {
				duplicates.remove( key );
			}
		}
		showIdMap( duplicates, "Duplicate Resoruces");
		System.out.println("There were " + nDups +" duplicate records.");
	}
	/**
	 * Its initializer runs before the constructor body. Its viewport switches between _results and
	 * _idmp, and it is the "hitsTable" card.
	 */
	private JScrollPane _jsp= new JScrollPane();
}
