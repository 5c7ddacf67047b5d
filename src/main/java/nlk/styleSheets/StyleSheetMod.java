package nlk.styleSheets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import core.base.Core;
import core.base.Module;
import nlk.base.ExtColor;
import nlk.base.ExtIcon;
import nlk.base.ExtInsets;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.cmap.CMapChangedEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.FolderFetcher;

/**
 * The Styles window: the font (TextPanel), object (BoxPanel) and map (MapPanel) styles of the cmap
 * window in focus. On a focus change and on every CMapChangedEvt it shows the selection's values
 * (null where the selected entities differ); with no map the panels are disabled.
 */
public class StyleSheetMod extends Module {
	/** The map the styles apply to: the one of the cmap window last in focus, or null. */
	public CMapComponent _currentCMap;

	protected JFrame _frame;
	protected TextPanel _textPanel;
	protected BoxPanel _boxPanel;
	protected MapPanel _mapPanel;
	protected FolderFetcher _folderFetcher;

	protected WindowAdapter _mapWndListener = new WindowAdapter() {
		public void windowClosed(WindowEvent e) {
			if (_currentCMap != null && SwingUtilities.getWindowAncestor(_currentCMap) == e.getWindow())
				setCurrentCMap(null);
		}
	};

	public StyleSheetMod(Core core) {
		super(core);
		_folderFetcher = new FolderFetcher(core, this);
		core.registerForModuleEvt(this, new CMapChangedEvt(), this, "handleCMapChanged", 1);
		try {
			if (SwingUtilities.isEventDispatchThread())
				buildWindow();
			else
				SwingUtilities.invokeAndWait(() -> buildWindow());
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void buildWindow() {
		_frame = new JFrame(getI18N().getString("StylesTitle"));
		_coreWnd = _frame;
		_textPanel = new TextPanel(this);
		_boxPanel = new BoxPanel(this);
		_mapPanel = new MapPanel(this);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(getI18N().getString("FontTab"), _textPanel);
		tabs.addTab(getI18N().getString("ObjectTab"), _boxPanel);
		tabs.addTab(getI18N().getString("CMapTab"), _mapPanel);
		_frame.setContentPane(tabs);
		_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		_frame.pack();
		_frame.setSize(Math.max(_frame.getWidth(), 400), _frame.getHeight());
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		_frame.setLocation(screen.x + screen.width - _frame.getWidth(), screen.y);
		// follow the cmap window that becomes active
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("activeWindow", e -> {
			if (e.getNewValue() instanceof CMapComponentWndInterface)
				setCurrentCMap(((CMapComponentWndInterface) e.getNewValue()).getCMapComponentInFocus());
		});
		refresh();
	}

	/** The Styles window. */
	public JFrame getWindow() {
		return _frame;
	}

	/** Makes cmap the map the styles apply to (null: none), and shows its values. */
	public void setCurrentCMap(CMapComponent cmap) {
		if (cmap != _currentCMap) {
			_currentCMap = cmap;
			if (cmap != null) {
				Window w = SwingUtilities.getWindowAncestor(cmap);
				if (w != null) {
					w.removeWindowListener(_mapWndListener);
					w.addWindowListener(_mapWndListener);
				}
			}
		}
		refresh();
	}

	public CMapComponent getCurrentCMapComponent() {
		return _currentCMap;
	}

	public FolderFetcher getFolderFetcher() {
		return _folderFetcher;
	}

	/** The image resource as an icon, or null when it cannot be read. */
	public Icon getImage(ResourceInfo ri) {
		try {
			return new ExtIcon(_folderFetcher.getResourceBytes(ri));
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Every change of a map refreshes the panels. */
	public void handleCMapChanged(CMapChangedEvt evt) {
		refresh();
	}

	/**
	 * Shows the values of the current map and its selection in the three panels, after their own
	 * redisplay; with no map the panels are disabled, with nothing selected the font and object
	 * panels too.
	 */
	public void refresh() {
		final CMapComponent cmap = _currentCMap;
		if (_textPanel == null)
			return;
		if (cmap == null) {
			_textPanel.setEnabled(false);
			_boxPanel.setEnabled(false);
			_mapPanel.setEnabled(false);
			SwingUtilities.invokeLater(() -> _textPanel.setAttributes(null, null, null, null, null, null, null, null, null));
			return;
		}
		final Vector<GraphicalEntity> sel = getSelection();
		_textPanel.setEnabled(!sel.isEmpty());
		_boxPanel.setEnabled(!sel.isEmpty());
		_mapPanel.setEnabled(true);
		SwingUtilities.invokeLater(() -> {
			if (cmap != _currentCMap)
				return;
			_textPanel.setAttributes(toInteger(common(sel, "text.font.style")), toInteger(common(sel, "text.font.size")),
				(String) common(sel, "text.font.name"), toInteger(common(sel, "text.horizontal_alignment")),
				toInteger(common(sel, "text.vertical_alignment")), toColor(common(sel, "text.color")),
				toInsets(common(sel, "insets")), toFloat(common(sel, "text.blank.line.height")),
				toFloat(common(sel, "text.font.leading")));
			_boxPanel.setAttributes(toColor(common(sel, "background.color")), (Icon) common(sel, "background.bitmap"),
				toInteger(common(sel, "background.bitmap.draw_mode")), toInteger(common(sel, "background.bitmap.layout")),
				toColor(common(sel, "border.shadow.color")), toInteger(common(sel, "border.shape")),
				toFloat(common(sel, "text.max.width")), toFloat(common(sel, "border.shape.rrarc")));
			GraphicalConceptMap gcm = cmap.getGraphicalConceptMapRef();
			Object origin = gcm.getAttribute("background.bitmap.origin");
			Object scale = gcm.getAttribute("background.bitmap.ScaleHV");
			Point o = origin instanceof Point ? (Point) origin : new Point(0, 0);
			Dimension s = scale instanceof Dimension ? (Dimension) scale : new Dimension(100, 100);
			Integer w = toInteger(gcm.getAttribute(GraphicalConceptMap.WIDTH));
			Integer h = toInteger(gcm.getAttribute(GraphicalConceptMap.HEIGHT));
			_mapPanel.setAttributes(toColor(gcm.getAttribute("background.color")), (Icon) gcm.getAttribute("background.bitmap"),
				toInteger(gcm.getAttribute("background.bitmap.draw_mode")), o.x, o.y, s.width, s.height,
				w == null ? 0 : w.intValue(), h == null ? 0 : h.intValue());
		});
	}

	protected Vector<GraphicalEntity> getSelection() {
		Vector<GraphicalEntity> v = new Vector<GraphicalEntity>();
		if (_currentCMap != null)
			for (Enumeration e = _currentCMap.getSelectedGraphicalEntitys(); e.hasMoreElements();)
				v.add((GraphicalEntity) e.nextElement());
		return v;
	}

	/** The value all the entities share, or null when they differ (or none is selected). */
	protected static Object common(Vector<GraphicalEntity> sel, String name) {
		Object value = null;
		for (int i = 0; i < sel.size(); i++) {
			Object v = sel.get(i).getAttribute(name);
			if (i == 0)
				value = v;
			else if (value == null ? v != null : !value.equals(v))
				return null;
		}
		return value;
	}

	protected static Integer toInteger(Object v) {
		return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : null;
	}

	protected static Float toFloat(Object v) {
		return v instanceof Number ? Float.valueOf(((Number) v).floatValue()) : null;
	}

	protected static ExtColor toColor(Object v) {
		return v instanceof ExtColor ? (ExtColor) v : v instanceof Color ? new ExtColor((Color) v) : null;
	}

	protected static ExtInsets toInsets(Object v) {
		if (v instanceof ExtInsets || !(v instanceof Insets))
			return (ExtInsets) v;
		Insets i = (Insets) v;
		return new ExtInsets(i.top, i.left, i.bottom, i.right);
	}

	public void setSelectedEntitiesAttribute(String name, Object value) {
		setSelectedEntitiesAttribute(name, value, null);
	}

	/**
	 * Sets the attribute on every selected entity of the current map, repaints and posts a
	 * CMapChangedEvt; the text, padding, width and image attributes refit the nodes. A
	 * "text.font.style" value of the form 0xff00 | (mask << 4) | bits changes only the masked bits.
	 */
	public void setSelectedEntitiesAttribute(final String name, final Object value, ObjectId actionId) {
		runOnSwingThread(() -> {
			CMapComponent cmap = _currentCMap;
			if (name == null || cmap == null)
				return;
			for (GraphicalEntity ge : getSelection()) {
				Object v = value;
				if (name.equals("text.font.style") && value instanceof Integer && ((Integer) value).intValue() >= 0xff00) {
					int mask = (((Integer) value).intValue() >> 4) & 0xf;
					Integer old = toInteger(ge.getAttribute(name));
					v = Integer.valueOf(((old == null ? 0 : old.intValue()) & ~mask) | (((Integer) value).intValue() & mask));
				}
				ge.setAttribute(name, v);
				if (ge instanceof GraphicalNode && (name.startsWith("text.") || name.startsWith("background.bitmap")
					|| name.equals("insets") || name.equals("width")))
					cmap.fitNodeSize((GraphicalNode) ge);
			}
			mapChanged(cmap);
		});
	}

	/**
	 * Sets a map attribute, or runs one of the commands "background.bitmap.manualReposition",
	 * "background.bitmap.centerOnNodes" and "background.bitmap.scaleToNodes"; repaints and posts a
	 * CMapChangedEvt.
	 */
	public void setMapAttribute(final String name, final Object value, ObjectId actionId) {
		runOnSwingThread(() -> {
			CMapComponent cmap = _currentCMap;
			if (name == null || cmap == null)
				return;
			GraphicalConceptMap gcm = cmap.getGraphicalConceptMapRef();
			if (name.equals("background.bitmap.manualReposition"))
				cmap.bRepositioningBackground = true;
			else if (name.equals("background.bitmap.centerOnNodes") || name.equals("background.bitmap.scaleToNodes"))
				cmap.fitBackgroundToNodes(name.endsWith("scaleToNodes"), (Dimension) value);
			else if (value instanceof Point)
				gcm.setAttribute(name, new Point((Point) value));
			else if (value instanceof Dimension)
				gcm.setAttribute(name, new Dimension((Dimension) value));
			else
				gcm.setAttribute(name, value);
			mapChanged(cmap);
		});
	}

	protected void mapChanged(CMapComponent cmap) {
		cmap.revalidate();
		cmap.repaint();
		_core.postModuleEvt(new CMapChangedEvt(this));
	}

	/** Model changes run on the event thread, where the map paints; callers off it wait. */
	protected static void runOnSwingThread(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
